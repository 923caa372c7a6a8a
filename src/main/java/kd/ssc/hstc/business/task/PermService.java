/*
 * Decides admin-role access to shared service orgs and reads hstc app parameters per org. Both
 * isAdminRole variants skip the role check when team-leader grouping is off for the org or the
 * user is a super user; otherwise the org must be among those getOrgByUserAndRole builds from
 * perm_userrole grants plus their subordinate orgs. Parameter reads go through the system
 * parameter cache, one org at a time or in a batch keyed by the org id as a string. getAllPermSSC
 * lists orgs flagged fisscc that the user may access for an entity.
 */
package kd.ssc.hstc.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;

public class PermService {

    /**
     * Same lazy holder pattern: INSTANCE is created once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final PermService INSTANCE = new PermService();
    }

    public static PermService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 判断是否拥有管理员角色
     * 
     * @param sscIds 组织
     * @param userId
     * @return
     */
    public static boolean isAdminRole(Collection<Long> sscIds, Long userId, String... roleId) {

        // Null or empty orgs, or no role ids at all, give false before any query runs.
        if (sscIds == null || sscIds.isEmpty()) {
            return false;
        }
        if (roleId.length == 0) {
            return false;
        }
        // SSC共享
        Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
        // Returns true at the first org whose grouping is off or whose user is a super user; a
        // grouping-on org counts only if it is in orgs, else the loop moves on. Example: [A, B], A
        // grouping on and not in orgs, B grouping off gives true at B; if every org has grouping
        // on and none is in orgs, the result is false.
        for (Long sscId : sscIds) {
            // 如果ssc未打开小组负责人或者是系统管理员，直接返回true
            if (AppHomeService.isOpenTeamleader(String.valueOf(sscId))
                && (!PermissionServiceHelper.isSuperUser(userId))) {
                // 已打开小组负责人，判断是否在用户的SSC共享列表中
                if (orgs.contains(sscId)) {
                    return true;
                }
                continue;
            }
            return true;
        }
        return false;

    }

    /**
     * 判断是否拥有管理员角色
     * 
     * @param sscId 组织
     * @param userId 用户ID
     * @return
     */
    public boolean isAdminRole(String sscId, Long userId, String... roleId) {

        if (sscId == null) {
            return false;
        }
        if (roleId.length == 0) {
            return false;
        }
        // 是否是系统管理员或者未打开小组负责人
        if (!AppHomeService.isOpenTeamleader(sscId) || PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }

        // The role lookup runs only when grouping is on and the user is not a super user.
        Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
        return orgs.contains(Long.valueOf(sscId));
    }

    /**
     * 获取参数
     * 
     * @param paramKey 参数ID
     * @param orgId 申请组织
     * @param defVal 默认值，没有获取到参数时返回的值
     * @return
     */
    public static boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {

        // A stored value must be a Boolean, since it is cast directly; no value gives defVal.
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        boolean result = defVal;
        if (null != params) {
            result = (Boolean)params;
        }
        return result;
    }

    /**
     * 获取参数
     * 
     * @param paramKey 参数ID
     * @param orgId 申请组织
     * @param defVal 默认值，没有获取到参数时返回的值
     * @return
     */
    public boolean getBooleanParamHstc(String paramKey, long orgId, boolean defVal) {

        // Same cached lookup under a different app id, but the value is converted through
        // ObjectUtils instead of cast; null still gives defVal.
        AppParam param = new AppParam("40A+670S4LST", "12", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        boolean result = defVal;
        if (null != params) {
            result = ObjectUtils.getBooleanValOfObject(params);
        }
        return result;
    }

    /**
     * 批量获取参数值
     * 
     * @param paramKey 参数ID
     * @param orgIds 申请组织
     * @param defVal 默认值，没有获取到参数时返回的值
     * @return 返回key为组织，value为参数值
     */
    public Map<Long, Object> queryBatchAppParamHstc(String paramKey, List<Long> orgIds, Object defVal) {

        // Null or empty orgIds return an empty map without touching the cache.
        if (ObjectUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        // Org 0 goes into the AppParam and the real orgs are passed separately; the returned map
        // is keyed by the org id as a string, hence String.valueOf below.
        AppParam appParam = new AppParam("40A+670S4LST", "12", 0L, 0L);
        Map<String, Map<String, Object>> paramsMap = SystemParamServiceHelper
            .loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        Map<Long, Object> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Map<String, Object> params = paramsMap.get(String.valueOf(orgId));
            // An org with no parameters, or with an empty value for paramKey, gets defVal, so
            // every org in orgIds gets an entry; duplicate ids collapse into one.
            if (ObjectUtils.isEmpty(params)) {
                result.put(orgId, defVal);
                continue;
            }
            Object val = params.get(paramKey);
            result.put(orgId, ObjectUtils.isEmpty(val) ? defVal : val);
        }
        return result;
    }

    /**
     * 配置了小组负责人的shared共享支持部门
     *
     * @param userId 用户ID
     *
     * @return
     */
    public static Set<Long> getOrgByUserAndRole(Long userId, String... roleId) {

        // User match and role membership are combined into a single filter.
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("user", "=", userId);
        filters[0].and(new QFilter("role", "in", roleId));

        DynamicObjectCollection collection =
            QueryServiceHelper.query("perm_userrole", "role,org,includesuborg", filters);

        // No grants give a new empty set, which callers may test with contains.
        if (collection == null || collection.isEmpty()) {
            return new HashSet<>();
        }
        // ssc共享集合
        Set<Long> resultSet = new HashSet<>(collection.size());
        // ssc子部门共享ID
        List<Long> orgIncludeSubOrg = new ArrayList<>();
        // 循环共享的组织 ，收集ssc和子部门
        for (DynamicObject obj : collection) {
            Long orgId = obj.getLong("org");
            // 组织加进去
            resultSet.add(orgId);
            // ssc收集需要计算子部门的share数据
            if (obj.getBoolean("includesuborg")) {
                orgIncludeSubOrg.add(orgId);
            }
        }
        // One call expands all flagged orgs together; the set removes orgs reached both directly
        // and as subordinates. Example: grants A with includesuborg and B without give {A, B} plus
        // A's subordinates.
        List<Long> allSubordinateOrgs =
            OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIncludeSubOrg, false);
        resultSet.addAll(allSubordinateOrgs);
        return resultSet;
    }

    /**
     * 获取用户有权限的SSC组织
     * 
     * @param userId 用户ID
     * @param appKey 应用
     * @param entityName bos实体
     * @return 返回组织
     */
    public static List<Long> getAllPermSSC(Long userId, String appKey, String entityName) {
        List<Long> sscList = new ArrayList<Long>(16);
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appKey, entityName,
            "47150e89000000ac", true);
        QFilter qFilter;
        // Super users, or users with all-org permission, get no id restriction; others are limited
        // to their permitted org ids.
        if (hasPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userId)) {
            qFilter = null;
        } else {
            Set<Long> hasPermOrgSet = hasPermOrgs.getHasPermOrgs();
            qFilter = new QFilter("id", "in", hasPermOrgSet);

        }
        // fisscc is compared with the character '1'.
        QFilter qFilter2 = new QFilter("fisscc", "=", '1');
        QFilter[] filters = new QFilter[] {qFilter, qFilter2};
        // 查询有权限的SSC组织
        try (DataSet orgDataSet =
            QueryServiceHelper.queryDataSet("getAllPermSSC", "bos_org", "id,name", filters, null);) {
            for (Row item : orgDataSet) {
                sscList.add(item.getLong(0));
            }
        }

        // No order is requested, so the list keeps whatever order the query returns.
        return sscList;
    }

}
