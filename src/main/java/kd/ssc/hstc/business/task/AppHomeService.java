/*
 * Answers home-page visibility questions for a user: whether an org has team-leader grouping
 * switched on, whether the user leads a group, and how group isolation narrows what the user sees
 * per org. Grouping is read from the usegrouptl app parameter through PermService, and PermService
 * calls back into isOpenTeamleader for its admin checks, so the two classes share that parameter
 * as one switch. Instances are lazily created singletons.
 */
package kd.ssc.hstc.business.task;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;

public class AppHomeService {

    /**
     * The holder class is initialised on the first getInstance call, so INSTANCE is built once and
     * only when first needed.
     */
    private static class InstanceHolder {
        private static final AppHomeService INSTANCE = new AppHomeService();
    }

    public static AppHomeService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Set<Long> getHRShareOrgsLeader(long userId) {
        return new HashSet<>();
    }

    /**
     * 是否开启了小组维护
     * 
     * @param orgId
     * @return
     */
    public static boolean isOpenTeamleader(String orgId) {
        // orgId is parsed with Long.parseLong, so a non-numeric string throws
        // NumberFormatException; an org with no stored value counts as grouping off.
        return PermService.getInstance().getBooleanParamHstc("usegrouptl", Long.parseLong(orgId), false);
    }

    /**
     * 是否可以看到业务领导的普通框架首页*
     * 
     * @param userId
     * @return
     */
    public boolean ifShowLeaderHomePage(long userId) {
        // Super users pass at once without the share lookup.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        if (isSuperUser) {
            return true;
        } else {
            // Otherwise any org returned for hstc_apphomeadmin in hstc is enough; an empty set
            // means the page is hidden.
            Set<Long> shareOrgIds = ShareAuthService.getInstance().getHRShare("hstc_apphomeadmin", "hstc");
            if (shareOrgIds.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否小组负责人
     * 
     * @param orgIds 组织ID
     * @param userId 用户ID
     * @return
     */
    public static boolean isTeamleader(Collection<Long> orgIds, Long userId) {
        // 是否小组负责人
        QFilter qFilter = new QFilter("createorg", "in", orgIds);
        // All three conditions must hold; only id and name are loaded because just the existence
        // of a matching group matters.
        qFilter.and(new QFilter("entryentity.userfield", "=", userId));
        qFilter.and(new QFilter("entryentity.teamleader", "=", Boolean.TRUE));
        DynamicObject[] load =
            BusinessDataServiceHelper.load("task_usergroup", "id,name", new QFilter[] {qFilter});
        if (load == null || load.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 批量判断组织是否配置用户组隔离
     *
     * @param userId 用户ID
     * @param orgIds 组织ID
     * @return Map<组织, true：可看全部,false:只能看到自己>
     */
    public Map<Long, Boolean> checkUserGroupIsolation(Long userId, List<Long> orgIds) {
        // The permission is checked once for the whole batch; when granted, every org maps to TRUE
        // whatever its parameter says.
        boolean checkPermission = PermissionServiceHelper.checkPermission(userId, "40A+670S4LST", "hstc_apphomeadmin",
            "58YWIHE162IC");
        // Each org in orgIds gets an entry here, with false when no value is stored, so an
        // unconfigured org maps to TRUE. Example: orgs [1, 2], no permission, org 1 stored true,
        // org 2 unset gives {1: FALSE, 2: TRUE}.
        Map<Long, Object> paramValues = PermService.getInstance().queryBatchAppParamHstc("usegrouptl", orgIds, false);
        Map<Long, Boolean> result = new HashMap<>(paramValues.size());
        for (Map.Entry<Long, Object> entry : paramValues.entrySet()) {
            // 有管理权限或未配置小组隔离时为true，否则为false
            if (checkPermission) {
                result.put(entry.getKey(), Boolean.TRUE);
            } else {
                if (ObjectUtils.getBooleanValOfObject(entry.getValue())) {
                    result.put(entry.getKey(), Boolean.FALSE);
                } else {
                    result.put(entry.getKey(), Boolean.TRUE);
                }
            }
        }
        return result;
    }

    /**
     * 是否配置了用户组隔离
     * @param userId 用户ID
     * @param orgId 组织id
     * @return true：可看全部，false：只能看到自己
     */
    public Boolean checkUserGroupIsolation(Long userId, Long orgId) {
        // Delegates to the batch form with a one-element list and picks that org's entry, so the
        // same rules apply.
        return checkUserGroupIsolation(userId, Lists.newArrayList(orgId)).get(orgId);
    }

}
