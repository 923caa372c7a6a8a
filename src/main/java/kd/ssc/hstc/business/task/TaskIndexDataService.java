/*
 * Builds the query filters and aggregate queries behind the task dashboard of a shared service
 * center. It covers indicator totals per name, counts of tasks in given pool and state
 * combinations, daily per-person processing numbers, efficiency data from task history, and
 * rounded chart axis maxima. The filter builders return a QFilter scoped to a center and to a
 * group selection; for a leader who is not an all-rights admin, that scope narrows to the groups
 * the current user manages. Callers pass these filters into the count and dataset methods. Methods
 * returning a DataSet leave closing to the caller, while the two map-returning queries close their
 * own datasets.
 */
package kd.ssc.hstc.business.task;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.util.DateUtils;

public class TaskIndexDataService {

    /**
     * 静态内部类方式实现单例
     */
    private static class InstanceHolder{
        /**
         * Created only when InstanceHolder is first loaded, which happens on the first getInstance
         * call; JVM class initialization makes that creation thread-safe without locking.
         */
        private static final TaskIndexDataService INSTANCE = new TaskIndexDataService();
    }

    public static TaskIndexDataService getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * 查询表【任务指标数据】的值，按指标名汇总。
     *
     * @param sscid 服务中心编码
     * @param groupId 组id
     * @return
     */
    public static Map<String, Long> getIndexData(Long sscid, String groupId, Set<Long> userGroupIdSet,boolean isSysAdminAndAllRight){
        Map<String, Long> dataMap = new HashMap<>();
        String entityName = "task_indexdata_update";
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // A groupId of "-1" or null means all groups; any other value must parse as a long, or
        // Long.parseLong throws NumberFormatException.
        if(groupId != null && !"-1".equals(groupId)){
            shareCenterFilter.and("usergroup.id", "=",  Long.parseLong(groupId));
        }else {
            // With no single group chosen, an all-rights admin sees the whole center, while anyone
            // else is limited to non-zero groups inside userGroupIdSet.
            if(!isSysAdminAndAllRight){
                // 普通用户只能看自己管理的组
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=",  0L);
                shareCenterFilter.and(leaderGroupFilter);
                shareCenterFilter.and(new QFilter("usergroup", "in", userGroupIdSet));
            }
        }
        DataSet dSet = QueryServiceHelper.queryDataSet("TaskIndexDataUtil.getIndexData()", entityName,
                "id,propname,propvalue,sscid,usergroup", new QFilter[]{shareCenterFilter}, null);
        try{
            // Summing propvalue grouped by propname merges the rows of every matching group, e.g.
            // "waitdeal" rows of 3 and 5 from two groups become one row of 8.
            dSet = dSet.select(new String[]{"id","propname","propvalue"}).groupBy(new String[]{"propname"}).sum("propvalue").finish();
            dSet = dSet.select(new String[]{"propname","propvalue"});
            for (Row row : dSet) {
                // After the groupBy each propname occurs once, so no map entry is overwritten.
                dataMap.put(row.getString("propname"), row.getLong("propvalue"));
            }
        }finally {
            // dSet was reassigned by the chained calls, so this closes the dataset held at this
            // point.
            if(dSet != null){
                dSet.close();
            }
        }
        return dataMap;
    }

    /**
     * Counts tasks in the to-be-distributed pool whose state is distribution exception; the
     * filters in the array are combined with AND on top of commonQFilter.
     */
    public static int getTaskNumAssignError(QFilter commonQFilter) {
        QFilter waitassignFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        QFilter stateFilter = new QFilter("state", "=", TaskStateEnum.DIS_EXCEPTION.getValue());
        return TaskRepository.getInstance().countTask(new QFilter[]{commonQFilter, waitassignFilter, stateFilter});
    }

    /**
     * Counts paused tasks in the processing pool.
     */
    public static int getTaskNumPending(QFilter commonQFilter) {
        QFilter waitassignFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateFilter = new QFilter("state", "=", TaskStateEnum.PAUSE.getValue());
        return TaskRepository.getInstance().countTask(new QFilter[]{commonQFilter, waitassignFilter, stateFilter});
    }

    /**
     * Counts tasks in the processing pool that are waiting for audit.
     */
    public static int getTaskNumWaitdeal(QFilter commonQFilter) {
        QFilter waitassignFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateFilter = new QFilter("state", "=", TaskStateEnum.TO_BE_AUDIT.getValue());
        return TaskRepository.getInstance().countTask(new QFilter[]{commonQFilter, waitassignFilter, stateFilter});
    }

    /**
     * Counts tasks still waiting in the to-be-distributed pool with state to-be-distributed.
     */
    public static int getTaskNumWaitAssign(QFilter commonQFilter) {
        QFilter waitassignFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        QFilter stateFilter = new QFilter("state", "=", TaskStateEnum.TO_BE_DIS.getValue());
        return TaskRepository.getInstance().countTask(new QFilter[]{commonQFilter, waitassignFilter, stateFilter});
    }

    /**
     * Counts overdue tasks in the processing pool in any state; no state filter is applied here.
     */
    public static int getTaskNumOutTime(QFilter commonQFilter) {
        QFilter outTimeFilter = new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue());
        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        return TaskRepository.getInstance().countTask(new QFilter[]{commonQFilter, outTimeFilter, pooltypeFilter});
    }

    /**
     * Reads completed tasks from task history over the half-open range from today's midnight to
     * tomorrow's midnight, so a task finished at 23:59 counts today and one at 00:00 the next day
     * does not.
     */
    public static int getTaskNumTodayDone(QFilter commonQFilter) {
        Date today = DateUtils.truncateDate(new Date());
        Date tomorrow = DateUtils.addDay(today, 1);
        QFilter completetimeFilter = new QFilter("completetime", ">=", today);
        completetimeFilter.and(new QFilter("completetime", "<", tomorrow));
        return TaskHistoryRepository.getInstance().countTaskHistory(new QFilter[]{commonQFilter, completetimeFilter});
    }

    /**
     * Same group scoping as getIndexData but on the "sscid" and "usergroup" fields of task
     * entities, and it always excludes quality-check sample tasks.
     */
    public static QFilter getTaskQFilterForLeader(Long sscid, String groupId, Set<Long> userGroupIdSet,boolean isSysAdminAndAllRight) {
        QFilter shareCenterFilter = new QFilter("sscid", "=", sscid);
        if(groupId != null && !"-1".equals(groupId)){
            shareCenterFilter.and("usergroup", "=", Long.parseLong(groupId));
        }else {
            if(!isSysAdminAndAllRight){
                // 普通用户只能看自己管理的组
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=",  0L);
                shareCenterFilter.and(leaderGroupFilter);
                shareCenterFilter.and(new QFilter("usergroup", "in", userGroupIdSet));
            }
        }
        // A qualitysamplelibrary of 0 marks a task that is not linked to a quality sample library,
        // which keeps sample tasks out of every count built on this filter.
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
        shareCenterFilter.and(notQuaCheckTask);
        return shareCenterFilter;
    }

    /**
     * A null or empty groupIdsSelect counts as "all groups" and falls through to the leader
     * restriction below.
     */
    public static QFilter getTaskQFilterForLeaderMulti(Long sscid, Set<Long> groupIdsSelect, Set<Long> userGroupIdSet,boolean isSysAdminAndAllRight) {
        QFilter shareCenterFilter = new QFilter("sscid", "=", sscid);
        if(ObjectUtils.isNotEmpty(groupIdsSelect)){
            shareCenterFilter.and("usergroup", "in", groupIdsSelect);
        }else {
            if(!isSysAdminAndAllRight){
                // 普通用户只能看自己管理的组
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=",  0L);
                shareCenterFilter.and(leaderGroupFilter);
                shareCenterFilter.and(new QFilter("usergroup", "in", userGroupIdSet));
            }
        }
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
        shareCenterFilter.and(notQuaCheckTask);
        return shareCenterFilter;
    }

    /**
     * Scopes only to the center and excludes quality sample tasks, with no group restriction for
     * any user.
     */
    public static QFilter getWaitDisTaskQFilter(Long sscid) {
        QFilter shareCenterFilter = new QFilter("sscid", "=", sscid);
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
        shareCenterFilter.and(notQuaCheckTask);
        return shareCenterFilter;
    }

    /**
     * Rows are not grouped here, so if the user has several rows with the same propname, the last
     * one read replaces earlier ones in the map.
     */
    public static Map<String, Integer> getSaleIndexData(Long userid, Long sscid){
        Map<String, Integer> dataMap = new HashMap<>();
        String entityName = "task_saleindexdata_update";
        QFilter shareCenterFilter = new QFilter("user.id", "=", userid);
        QFilter sscFilter =  new QFilter("sscid", "=", sscid);
        // try-with-resources closes the dataset even when reading a row fails.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("TaskIndexDataUtil.getIndexData()", entityName,
                "id,propname,propvalue,user", new QFilter[]{shareCenterFilter,sscFilter}, null)) {
            for (Row row : dSet) {
                dataMap.put(row.getString("propname"), row.getInteger("propvalue"));
            }
        }
        return dataMap;
    }

    /**
     * <b>查询每人日均处理的任务数。</b>
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param userID 任务被处理的人员，为null时表示查询所有人。
     * @param sscId 中心ID
     * @param isQuality 是否质检任务
     * @return 返回查询结果集。（id,user,normalnum,expirenum,date）
     * @throws KDException
     */
    public static DataSet getTaskNumDaily(Date startDate,Date endDate,Long userID,Long sscId, boolean isQuality) throws KDException {
        // The end day is moved to midnight of the following day and used with "<", so the whole
        // end day is included: an end of day D at 09:00 becomes midnight of D+1.
        startDate = DateUtils.truncateDate(startDate);
        endDate = DateUtils.truncateDate(DateUtils.addDay(endDate, 1));
        QFilter timeFilter = new QFilter("date", ">=", startDate);
        timeFilter.and(new QFilter("date", "<", endDate));
        QFilter sscFilter = new QFilter("sscid", "=", sscId);
        QFilter isQuaFilter;
        // isquality is compared with the char '1' or '0' rather than a boolean.
        if(isQuality){
            isQuaFilter = new QFilter("isquality", "=", '1');
        }else{
            isQuaFilter = new QFilter("isquality", "=", '0');
        }
        QFilter[] qFilters;
        // A null userID leaves out the user filter, so rows of every user in the center and range
        // are returned.
        if(userID==null){
            qFilters = new QFilter[]{timeFilter,isQuaFilter, sscFilter};
        }else{
            QFilter userFilter = new QFilter("user", "=", userID);
            qFilters = new QFilter[]{userFilter,timeFilter,isQuaFilter, sscFilter};
        }
        String algoKey = "TaskIndexDataUtil.getPersonTaskNumDaily()";
        String entityName = "task_saleindex_avgdaily";
        // The returned DataSet is open; the caller must close it.
        return QueryServiceHelper.queryDataSet(algoKey, entityName, "id,user,normalnum,expirenum,date", qFilters , null);
    }

    /**
     * <b>统计个人任务历史效率等过滤条件</b>
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    public static QFilter getTaskefficiencyQFilter(Date startDate,Date endDate,Long sscid) {
        // Delegates with the arguments reordered, so both names yield the same filter.
        return getTaskHistoryQFilter(sscid,startDate,endDate);
    }

    /**
     * <b>获取表[task_taskhistory]的通用过滤条件</b>
     */
    public static QFilter getTaskHistoryQFilter(Long sscid,Date startDate,Date endDate) {
        // Truncation plus one day turns the range into whole days, with the end day included
        // through the "<" bound below.
        startDate = DateUtils.truncateDate(startDate);
        endDate = DateUtils.truncateDate(DateUtils.addDay(endDate, 1));
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        QFilter receivetimeFilter = new QFilter("completetime", ">=", startDate);
        receivetimeFilter.and(new QFilter("completetime", "<", endDate));
        shareCenterFilter.and(receivetimeFilter);
        // Only completed tasks count; ishandled must be '0', quality sample tasks are excluded,
        // and auto-processed tasks are dropped below.
        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        shareCenterFilter.and(pooltypeFilter);
        QFilter ishandledFilter =new QFilter("ishandled", "=", '0');
        shareCenterFilter.and(ishandledFilter);
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
        shareCenterFilter.and(notQuaCheckTask);
        // 去除自动处理的
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        shareCenterFilter.and(notAutoProcess);
        return shareCenterFilter;
    }

    /**
     * <b>获取表[task_taskhistory]的通用过滤条件</b>
     */
    public static QFilter getTaskHistoryQFilterNoTruncate(Long sscid,Date startDate,Date endDate) {
        // Unlike getTaskHistoryQFilter, the given timestamps are used as they are and the end
        // bound is inclusive ("<="), so callers must pass exact instants.
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        QFilter receivetimeFilter = new QFilter("completetime", ">=", startDate);
        receivetimeFilter.and(new QFilter("completetime", "<=", endDate));
        shareCenterFilter.and(receivetimeFilter);
        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        shareCenterFilter.and(pooltypeFilter);
        QFilter ishandledFilter =new QFilter("ishandled", "=", '0');
        shareCenterFilter.and(ishandledFilter);
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", 0L);
        shareCenterFilter.and(notQuaCheckTask);
        // 去除自动处理的
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        shareCenterFilter.and(notAutoProcess);
        return shareCenterFilter;
    }

    /**
     * <b>获取表[task_taskhistory]的通用过滤条件</b>
     *
     */
    public static QFilter getTaskQFilter(Long sscid) {
        // Scopes only by center and drops auto-processed tasks, with no time, pool or
        // quality-sample condition.
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // 去除自动处理的
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        shareCenterFilter.and(notAutoProcess);
        return shareCenterFilter;
    }

    /**
     * 获取表用户任务数相关表的通用过滤条件
     *
     * @param sscid 中心ID
     * @param usergroupId 用户组ID, 当为-1时，表明选择全部的组
     * @param isShowForLeader 是否管理员权限
     * @param isSysAdminAndAllRight 是否系统管理员和所有组的管理员
     * @return
     */
    public static QFilter getUserQFilter(Long sscid, long usergroupId, boolean isShowForLeader, boolean isSysAdminAndAllRight) {
        // The result stays null when usergroupId is -1 and the caller is a leader with all rights;
        // callers must handle a null filter in that case.
        QFilter qFilterUser = null;
        if(usergroupId != -1){
            qFilterUser = new QFilter("usergroup", "=",  usergroupId);
        }else {
            if (isShowForLeader) {
                //如果是组长权限
                //非系统管理员且非所有组的管理员时，只查看自己管理的组
                if (!isSysAdminAndAllRight) {
                    // The "!= 0" condition excludes ungrouped records before the managed-group
                    // condition is added.
                    qFilterUser = new QFilter("usergroup", "!=", 0L);
                    String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                    // Looks up the groups the current user manages in this center; only records in
                    // those groups pass.
                    Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid),currUserId);
                    qFilterUser.and(new QFilter("usergroup", "in", manageGroupSet));
                }
            } else {
                // A non-leader with all groups selected sees only records whose personid is the
                // current user.
                qFilterUser = new QFilter("personid", "=",  RequestContext.getOrCreate().getCurrUserId());
            }
        }

        return qFilterUser;
    }

    /**
     * 获取表用户任务数相关表的通用过滤条件
     *
     * @param sscid 中心ID
     * @param usergroupIds 用户组IDs, 当不选时为null
     * @param isShowForLeader 是否管理员权限
     * @param isSysAdminAndAllRight 是否系统管理员和所有组的管理员
     * @return
     */
    public static QFilter getUserQFilter(Long sscid, Collection<Long> usergroupIds, boolean isShowForLeader, boolean isSysAdminAndAllRight) {
        // Same rules as the long-based overload, with a null or empty collection taking the place
        // of -1; the result is null for an all-rights leader with no groups chosen.
        QFilter qFilterUser = null;
        if(ObjectUtils.isNotEmpty(usergroupIds)){
            qFilterUser = new QFilter("usergroup", "in",  usergroupIds);
        }else {
            if (isShowForLeader) {
                //如果是组长权限
                //非系统管理员且非所有组的管理员时，只查看自己管理的组
                if (!isSysAdminAndAllRight) {
                    qFilterUser = new QFilter("usergroup", "!=", 0L);
                    String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                    Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid),currUserId);
                    qFilterUser.and(new QFilter("usergroup", "in", manageGroupSet));
                }
            } else {
                qFilterUser = new QFilter("personid", "=",  RequestContext.getOrCreate().getCurrUserId());
            }
        }

        return qFilterUser;
    }


    /**
     * 获取表用户任务数相关表的通用过滤条件
     *
     * @param sscid 中心ID
     * @param usergroupIds 用户组IDs, 当不选时为null
     * @param isShowForLeader 是否管理员权限
     * @param isSysAdminAndAllRight 是否系统管理员和所有组的管理员
     * @param userIdList 用户ID列表
     * @return
     */
    public static QFilter getUserQFilter(long sscid, Collection<Long> usergroupIds,
                                         boolean isShowForLeader, boolean isSysAdminAndAllRight,
                                         List<Long> userIdList) {
        // Starts from the always-true "1=1" so conditions can be appended with and(); unlike the
        // other overloads this never returns null.
        QFilter qFilterUser = QFilter.of("1=1");
        if (isShowForLeader) {
            if(ObjectUtils.isNotEmpty(usergroupIds)){
                QFilter groupFilter = new QFilter("usergroup", "in", usergroupIds);
                qFilterUser.and(groupFilter);
                // userIdList is an output parameter that receives the BOS users of the chosen
                // groups; it must be non-null and mutable.
                userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(Sets.newHashSet(usergroupIds)));
            }else {
                //非系统管理员且非所有组的管理员时，只查看自己管理的组
                if (!isSysAdminAndAllRight) {
                    String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                    Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid),currUserId);
                    // A leader without all rights is limited to the groups they manage, and
                    // userIdList receives those groups' users.
                    qFilterUser.and(new QFilter("usergroup", "in", manageGroupSet));

                    userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(manageGroupSet));

                    // 去掉未分组的用户
                    qFilterUser.and(new QFilter("usergroup", "!=", 0L));
                }else {
                    // An all-rights leader gets no group condition, and userIdList receives every
                    // user of the center.
                    userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(sscid));
                }
            }
        } else {
            if(ObjectUtils.isEmpty(usergroupIds)){
                userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(sscid));
                // The personid condition uses the whole list, so any ids the caller put into
                // userIdList beforehand are also allowed by the filter.
                qFilterUser.and(new QFilter("personid", "in",  userIdList));
            }else {
                userIdList.addAll(UserGroupService.getInstance().getGroupBosUsers(Sets.newHashSet(usergroupIds)));
                // With groups chosen, a non-leader is filtered by those groups rather than by
                // person, while userIdList still receives those groups' users.
                qFilterUser.and(new QFilter("usergroup", "in",  usergroupIds));
            }
        }
        return qFilterUser;
    }

    /**
     * 查询人的历史任务明细，用于统计效率。
     *
     * @param qFilter 任务历史的过滤条件
     * @param userId 人的id
     * @return 查询结果：personid, coefficient, completetime, costwaittime
     */
    public DataSet getTaskefficiencyDSet(QFilter qFilter, Long userId) {
        // Adds a filter on one person to the given history filter; the two are combined with AND.
        QFilter userFilter = new QFilter("personid.id", "=", userId);

        String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime, firstcostwaittime, completetime";
        DataSet taskefficiencyDs = QueryServiceHelper.queryDataSet("getTaskefficiencyDSet", "task_taskhistory",
                selectFields, new QFilter[] {userFilter, qFilter}, null);

        if (taskefficiencyDs != null) {
            // A zero coefficient is replaced by 1, and a null or zero wait time by 0.02, so no row
            // has a zero wait time or coefficient. pooltype and firstcostwaittime are read but
            // dropped by this select.
            taskefficiencyDs = taskefficiencyDs.select(new String[] { "personid",
                    "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                    "completetime",
                    "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime" });
        }

        return taskefficiencyDs;
    }

    /**
     * 查询人员历史任务统计
     *
     * @param qFilter 任务的过滤条件
     * @param usergroupIds 用户组
     * @return 查询结果集
     */
    public DataSet getTaskefficiencyDSet(QFilter qFilter, Long sscid, Collection<Long> usergroupIds,boolean isSysAdminAndAllRight) {

        // Unlike the single-user overload, this one covers many people through group filters and
        // measures wait time from firstcostwaittime.
        List<QFilter> qfList = new ArrayList<>(4);
        qfList.add(qFilter);
        if (ObjectUtils.isNotEmpty(usergroupIds)) {
            QFilter groupFilter = new QFilter("usergroup.id", "in", usergroupIds);
            qfList.add(groupFilter);
        } else {
            // An all-rights admin with no groups chosen adds nothing, so only the conditions
            // already in qFilter apply.
            if(!isSysAdminAndAllRight){
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
                String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid),currUserId);
                QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
                qfList.add(leaderGroupFilter);
                qfList.add(leaderGroupFilter2);
            }
        }


        // 查询字段
        String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime, firstcostwaittime, completetime";
        DataSet taskefficiencyDs = QueryServiceHelper.queryDataSet("getTaskefficiencyDSet", "task_taskhistory",
                selectFields, qfList.toArray(new QFilter[0]), null);

        if (taskefficiencyDs != null) {
            // firstcostwaittime is renamed to costwaittime so the columns match those of the
            // single-user overload, with the same 0.02 replacement for null or zero values.
            taskefficiencyDs = taskefficiencyDs.select(new String[] { "personid",
                    "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                    "completetime",
                    "(case when firstcostwaittime is null or firstcostwaittime = 0 then 0.02 else firstcostwaittime end) as costwaittime" });
        }

        return taskefficiencyDs;
    }

    /**
     * 查询人的既定任务数量统计表的结果集：taskcount, taskamount ,costwaittime
     *
     * @param sscid 中心ID
     * @param userId 查询人的编码
     * @return 结果集
     */
    public static DataSet getTaskCountSet(Long sscid, Long userId) {
        String algoKey = "TaskIndexDataUtil.getTaskCountSet()";
        String entityName = "task_indexdata_update_ext";
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        shareCenterFilter.and("user.id", "=",  userId);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName,
                "user.id as personid,taskcount,taskamount,costwaittime,taskefficiency", new QFilter[]{shareCenterFilter} , null);
        // Sums each person's rows; the stored taskefficiency column is discarded by the groupBy
        // and recomputed below from the sums.
        ds = ds.groupBy(new String[]{"personid"}).sum("taskcount").sum("taskamount").sum("costwaittime").finish();

        // Efficiency is computed from the totals, not averaged per row: amounts 10 and 30 with
        // wait times 1 and 4 give 40/5 = 8, while the per-row values are 10 and 7.5. The caller
        // must close the returned DataSet.
        return ds.select(new String[]{"personid","taskcount","taskamount", "(taskamount/costwaittime) as taskefficiency"});
    }

    /**
     * 查询人的既定任务数量统计表的结果集：taskcount, taskamount ,costwaittime
     *
     * @param sscid 中心ID
     * @param usergroupId 用户组ID
     * @return 结果集
     */
    public static DataSet getTaskCountSet(Long sscid, String usergroupId,boolean isSysAdminAndAllRight) {
        String algoKey = "TaskIndexDataUtil.getTaskCountSet()";
        String entityName = "task_indexdata_update_ext";
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // Group scoping follows getIndexData, except that the managed groups are looked up here
        // for the current user instead of being passed in.
        if(usergroupId != null && !"-1".equals(usergroupId)){
            shareCenterFilter.and("usergroup.id", "=",  Long.parseLong(usergroupId));
        }else {
            if(!isSysAdminAndAllRight){
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
                String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                Set<Long> manageGroupSet = UserGroupService.getManageGroup(String.valueOf(sscid),currUserId);
                QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
                shareCenterFilter.and(leaderGroupFilter);
                shareCenterFilter.and(leaderGroupFilter2);
            }
        }
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName,
                "user.id as personid,taskcount,taskamount,costwaittime,taskefficiency", new QFilter[]{shareCenterFilter} , null);

        // Groups by person across all matching groups, so a person in several groups ends up with
        // one combined row.
        ds = ds.groupBy(new String[]{"personid"}).sum("taskcount").sum("taskamount").sum("costwaittime").finish();
        return ds.select(new String[]{"personid","taskcount","taskamount", "(taskamount/costwaittime) as taskefficiency"});

    }

    /**
     * 获取Y轴的最大刻度值：
     * 按当前最大值所在区间选取基准值，若当前最大值不为0且能被基准值整除则直接返回，
     * 否则向上取为基准值的整数倍。
     */
    public static BigDecimal getBaseYMaxValue(BigDecimal currMaxValue) {
        BigDecimal baseParam; //基准参照
        // The band of the current maximum selects the step, e.g. 37 falls in the up-to-100 band
        // and uses 25.
        if (currMaxValue.floatValue() <= 1) {
            baseParam = new BigDecimal(1);
        } else if (currMaxValue.floatValue() <= 10) {
            baseParam = new BigDecimal(5);
        } else if (currMaxValue.floatValue() <= 20) {
            baseParam = new BigDecimal(10);
        } else if (currMaxValue.floatValue() <= 100) {
            baseParam = new BigDecimal("25.0");
        } else if (currMaxValue.floatValue() <= 500) {
            baseParam = new BigDecimal("50.0");
        } else if (currMaxValue.floatValue() <= 1000) {
            baseParam = new BigDecimal("100.0");
        } else if (currMaxValue.floatValue() <= 5000) {
            baseParam = new BigDecimal("500.0");
        } else if (currMaxValue.floatValue() <= 10000) {
            baseParam = new BigDecimal("1000.0");
        } else if (currMaxValue.floatValue() <= 50000) {
            baseParam = new BigDecimal("5000.0");
        } else if (currMaxValue.floatValue() <= 100000) {
            baseParam = new BigDecimal("10000.0");
        } else {
            baseParam = new BigDecimal("50000.0");
        }

        //判断curr_max_value 能否被基准值整除（按数值比较，忽略精度）:
        if (currMaxValue.compareTo(BigDecimal.ZERO) != 0 && currMaxValue.remainder(baseParam).compareTo(BigDecimal.ZERO) == 0) {
            return currMaxValue;
        } else {
            // Rounds up to the next multiple of the step: 37/25 = 1.48, intValue 1, plus 1 gives
            // 2, times 25 gives 50. An input of 0 gives (0+1)*1 = 1.
            return baseParam.multiply(new BigDecimal(currMaxValue.divide(baseParam,2, RoundingMode.HALF_UP).intValue()+1));
        }
    }

    /**
     * Integer variant without the 1 and 5 steps, so every value up to 20 uses step 10, e.g. 7
     * becomes 10.
     */
    public static int getBaseYMaxValue(int currMaxValue){
        int baseParam;
        if (currMaxValue <= 20) {
            baseParam = 10;
        } else if (currMaxValue <= 100) {
            baseParam = 25;
        } else if (currMaxValue <= 500) {
            baseParam = 50;
        } else if (currMaxValue <= 1000) {
            baseParam = 100;
        } else if (currMaxValue <= 5000) {
            baseParam = 500;
        } else if (currMaxValue <= 10000) {
            baseParam = 1000;
        } else if (currMaxValue <= 50000) {
            baseParam = 5000;
        } else if (currMaxValue <= 100000) {
            baseParam = 10000;
        } else {
            baseParam = 50000;
        }

        //判断curr_max_value 能否被基准值整除:
        if (currMaxValue != 0 && currMaxValue % baseParam == 0) {
            return currMaxValue;
        } else {
            // floorDiv rounds toward negative infinity: 37 gives (1+1)*25 = 50, and -5 gives
            // (-1+1)*10 = 0.
            return (Math.floorDiv(currMaxValue, baseParam) + 1) * baseParam;
        }
    }

}
