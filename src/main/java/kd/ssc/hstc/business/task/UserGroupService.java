/*
 * Looks up the task user groups (entity task_usergroup) that belong to a shared service centre and
 * answers leadership and membership questions about them. The flat methods filter on the centre
 * (createorg) and on the rows of each group's member entry, where each row holds a user and a
 * team-leader flag. getLevelGroupIdsForLeader instead walks the group tree through parent ids to
 * find the groups a leader manages together with all their descendants. No state is shared between
 * calls; the singleton only serves the instance methods.
 */
package kd.ssc.hstc.business.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserGroupService {
    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this nested class, which
     * gives lazy, thread-safe initialisation without locking.
     */
    private static class InstanceHolder {
        private static final UserGroupService INSTANCE = new UserGroupService();
    }

    public static UserGroupService getInstance() {
        return UserGroupService.InstanceHolder.INSTANCE;
    }

    /**
     * 根据共享中心id获取管理的班组信息
     *
     * @param sscid SSC ID
     */
    public static Set<Long> getManageGroup(String sscid, String userId) {
        // sscid is parsed with Long.valueOf, so a non-numeric value throws NumberFormatException
        // before any query runs. A group id is collected only when one single entry row both names
        // this user and has teamleader set.
        QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));
        Set<Long> manageSet = new HashSet<>(16);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup",
                "id,entryentity.teamleader,entryentity.userfield", new QFilter[]{sscFilter});
        for (DynamicObject usergroup : userGroups) {
            DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
            Long userGroupID = usergroup.getLong("id");
            for (DynamicObject user : usergroupColl) {
                String userID = user.getString("userfield.id");
                boolean isLeader = user.getBoolean("teamleader");
                if (isLeader && userId.equals(userID)) {
                    manageSet.add(userGroupID);
                }
            }
        }
        return manageSet;
    }

    /**
     * True when the user leads at least one group of the centre; it runs the full scan in
     * getManageGroup.
     */
    public static boolean isGroupLeader(String userId, String sscId) {
        Set<Long> manageGroup = getManageGroup(sscId, userId);
        return !manageGroup.isEmpty();
    }

    public static Set<String> getManageSsc(Long userId) {
        Set<String> manageSscSet = new HashSet<>(16);
        // Both conditions are on entry fields, and each matching group contributes its centre id
        // as a string, so the set holds one element per distinct centre.
        QFilter filter1 = new QFilter("entryentity.teamleader", "=", "1");
        QFilter filter2 = new QFilter("entryentity.userfield.id", "=", userId);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup",
                "id,entryentity.teamleader,entryentity.userfield,createorg.id", new QFilter[]{filter1, filter2});
        for (DynamicObject usergroup : userGroups) {
            manageSscSet.add(usergroup.getString("createorg.id"));
        }
        return manageSscSet;
    }

    public static List<Long> getUsergroupIds(Long sscId, Long userId) {
        QFilter filter1 = new QFilter("createorg", "=", sscId);
        QFilter filter2 = new QFilter("entryentity.userfield.id", "=", userId);
        // Only enabled groups of the given centre that list the user as a member are returned.
        filter1.and("enable", "=", "1");
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup", "id",
                new QFilter[]{filter1, filter2});
        // When nothing matches, the result is null rather than an empty list, so callers must
        // check for null.
        if (userGroups != null && userGroups.length != 0) {
            return Stream.of(userGroups).map(userGroup -> userGroup.getLong("id"))
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 根据班组id列表获取班组成员列表
     *
     * @param groupIdSet 班组ID
     * @return 用户ID列表
     */
    public List<Long> getGroupBosUsers(Set<Long> groupIdSet) {
        // The query flattens the groups into one row per member entry, so a user who belongs to
        // two of the groups appears twice in the list.
        QFilter qFilter = new QFilter("id", "in", groupIdSet);
        DynamicObjectCollection userGroups = QueryServiceHelper.query("task_usergroup", "id,entryentity.userfield.id", new QFilter[]{qFilter});
        if (userGroups != null && userGroups.size() != 0) {
            return userGroups.stream().map(userGroup -> userGroup.getLong("entryentity.userfield.id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 根据共享中心获取所有班组员工
     *
     * @param sscid 共享中心ID
     * @return 用户ID列表
     */
    public List<Long> getGroupBosUsers(Long sscid) {
        // Same flattened query, but taken over every group of the centre instead of a given id
        // set.
        QFilter qFilter = new QFilter("createorg", "=", sscid);
        DynamicObjectCollection userGroups = QueryServiceHelper.query("task_usergroup", "id,entryentity.userfield.id",
                new QFilter[]{qFilter});
        if (userGroups != null && userGroups.size() != 0) {
            return userGroups.stream().map(userGroup -> userGroup.getLong("entryentity.userfield.id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }


    @SuppressWarnings("Duplicates")
    public List<Long> getLevelGroupIdsForLeader(Long sscId, Long userId) {
        QFilter qFilter = new QFilter("createorg", "=", sscId);
        qFilter.and("isgroup", "=", "1");
        DynamicObject[] userGroupDys = new HRBaseServiceHelper("task_usergroup").load("id,groupteamleader,parent", new QFilter[]{qFilter});
        if (userGroupDys == null || userGroupDys.length == 0) {
            return new ArrayList<>(0);
        }
        // Groups are indexed by parent id so that the children of any group can be looked up
        // directly; root groups have a parent id of 0.
        Map<Long, List<DynamicObject>> groupParentMap = Stream.of(userGroupDys).collect(Collectors.groupingBy(dy -> dy.getLong("parent.id")));
        List<Long> result = new ArrayList<>(userGroupDys.length);
        Queue<DynamicObject> queue = new LinkedList<>();
        // Only groups reachable from the roots (parent id 0) are ever visited.
        List<DynamicObject> firstLevelDys = groupParentMap.get(0L);
        if (firstLevelDys != null) {
            queue.addAll(firstLevelDys);
        }
        Queue<DynamicObject> ownQueue = new LinkedList<>();
        // First breadth-first pass: descent stops at the first group on each branch where the user
        // is a team leader, and that group is queued as owned. Example: root A led by the user
        // with child B, and root C not led with child D led; this pass yields owned A and D and
        // never visits B.
        while (!queue.isEmpty()) {
            DynamicObject current = queue.poll();
            Long currentId = current.getLong("id");
            DynamicObjectCollection users = current.getDynamicObjectCollection("groupteamleader");
            Set<Long> currentLeaderIds = users == null ? null : users.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if (currentLeaderIds != null && currentLeaderIds.contains(userId)) {
                ownQueue.add(current);
            } else {
                List<DynamicObject> children = groupParentMap.get(currentId);
                if (children != null) {
                    queue.addAll(children);
                }
            }
        }
        // Second breadth-first pass: each owned group and every descendant is added to the result.
        // Continuing the example, the result is [A, D, B]; groups the user leads below an owned
        // group are included through this pass.
        while (!ownQueue.isEmpty()) {
            DynamicObject current = ownQueue.poll();
            Long currentId = current.getLong("id");
            result.add(currentId);
            List<DynamicObject> children = groupParentMap.get(currentId);
            if (children != null) {
                ownQueue.addAll(children);
            }
        }
        return result;
    }


}
