/*
 * Tests organisation-level access rules in PermService, AppHomeService and UserGroupService, using
 * organisations, app parameters, role grants, entity permissions and user groups saved with
 * TestData.id. The org helper builds a tree of parents and centres, and param stores one app
 * parameter row. The group and tree helpers save task_usergroup records with member and leader
 * rows. The expected answers depend on which centre turns on usegrouptl and who leads which group.
 */
package kd.ssc.hstc.business.task;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccessTest {

    /**
     * App id under which the usegrouptl parameters and one of the home page permissions are
     * stored.
     */
    private static final String HSTC = "40A+670S4LST";

    @Test
    void adminRolesAppParametersAndPermittedCentres() {
        // p and q are non-centre parents, with centres c and qc below them. off and none are
        // standalone centres whose usegrouptl is "0" or missing.
        long p = org(0, false), c = org(p, true), q = org(0, false), qc = org(q, true), off = org(0, true), none = org(0, true);
        for (long o : new long[] {p, c, q, qc}) {
            param(HSTC, o, "usegrouptl", "true");
        }
        param(HSTC, off, "usegrouptl", "0");
        param(HSTC, none, "other", "x");
        param("83bfebc8000020ac", c, "flag", "true");
        long u = id("bos_user", "name", "u"), sup = id("bos_user", "superuser", true), all = id("bos_user", "name", "all");
        id("perm_userrole", "user", u, "role", "r1", "org", p, "includesuborg", true);
        id("perm_userrole", "user", u, "role", "r1", "org", q, "includesuborg", false);
        // The grant on p includes sub-organisations, so c is added. The grant on q does not
        // include them, so qc is not added, and the unused role r9 adds nothing.
        assertEquals(Set.of(p, c, q), PermService.getOrgByUserAndRole(u, "r1", "r9"));

        PermService perm = PermService.getInstance();
        // c passes through the sub-organisation grant and qc fails. A superuser passes even on qc,
        // and off passes for u without any grant there because its usegrouptl is "0".
        assertTrue(perm.isAdminRole(String.valueOf(c), u, "r1"));
        assertTrue(perm.isAdminRole(String.valueOf(q), u, "r1"));
        assertFalse(perm.isAdminRole(String.valueOf(qc), u, "r1"));
        assertFalse(perm.isAdminRole(String.valueOf(c), u, "r2"));
        assertTrue(perm.isAdminRole(String.valueOf(qc), sup, "r1"));
        assertTrue(perm.isAdminRole(String.valueOf(off), u, "r1"));
        // The list form passes when any listed organisation passes the single-organisation rule.
        assertFalse(PermService.isAdminRole(List.of(qc), u, "r1"));
        assertTrue(PermService.isAdminRole(List.of(qc, c), u, "r1"));
        assertTrue(PermService.isAdminRole(List.of(qc, off), u, "r1"));
        assertTrue(PermService.isAdminRole(List.of(qc), sup, "r1"));

        // getBooleanParam reads the other app's parameter. q has no flag row, so the default true
        // comes back.
        assertTrue(PermService.getBooleanParam("flag", c, false));
        assertTrue(PermService.getBooleanParam("flag", q, true));
        assertFalse(perm.getBooleanParamHstc("usegrouptl", off, true));
        assertTrue(perm.getBooleanParamHstc("usegrouptl", none, true));
        // The batch read turns "true" into Boolean true but returns "0" as stored. It gives the
        // default "d" where the key or any parameter row is missing.
        long bare = org(0, false);
        assertEquals(Map.of(c, true, off, "0", none, "d", bare, "d"),
            perm.queryBatchAppParamHstc("usegrouptl", List.of(c, off, none, bare), "d"));

        id("perm_entityperm", "user", u, "app", "app1", "entity", "e1", "permitem", "47150e89000000ac", "org", p);
        id("perm_entityperm", "user", all, "app", "app1", "entity", "e1", "permitem", "47150e89000000ac", "allorg", true);
        // A permission on the non-centre p yields the centre below it, c, but neither p itself nor
        // qc under q.
        List<Long> mine = PermService.getAllPermSSC(u, "app1", "e1");
        assertTrue(mine.contains(c) && !mine.contains(p) && !mine.contains(qc));
        // A superuser and a user with allorg both get every centre seeded here, but not the
        // non-centre p.
        for (long user : new long[] {sup, all}) {
            List<Long> every = PermService.getAllPermSSC(user, "app1", "e1");
            assertTrue(every.containsAll(List.of(c, qc, off)) && !every.contains(p));
        }
    }

    @Test
    void homePageLeadersAndGroupIsolation() {
        long on = org(0, true), unset = org(0, true);
        param(HSTC, on, "usegrouptl", "true");
        long u = id("bos_user", "name", "u"), admin = id("bos_user", "name", "admin"), sup = id("bos_user", "superuser", true);
        id("perm_entityperm", "user", admin, "app", HSTC, "entity", "hstc_apphomeadmin", "permitem", "58YWIHE162IC");
        id("perm_entityperm", "user", admin, "app", "hstc", "entity", "hstc_apphomeadmin", "permitem", "47150e89000000ac", "org", on);
        group(on, "1", u, false, admin, true);

        // The leader mode is open where usegrouptl is true. unset has no parameter row, so it
        // stays closed.
        assertTrue(AppHomeService.isOpenTeamleader(String.valueOf(on)));
        assertFalse(AppHomeService.isOpenTeamleader(String.valueOf(unset)));
        // admin counts because it leads the group in on, while u is only a member of it.
        assertTrue(AppHomeService.isTeamleader(List.of(unset, on), admin));
        assertFalse(AppHomeService.isTeamleader(List.of(on), u));

        AppHomeService home = AppHomeService.getInstance();
        // The superuser sees the leader page. admin, holding the home-admin entity permissions,
        // sees it as current user, and u does not.
        assertTrue(home.ifShowLeaderHomePage(sup));
        RequestContext.get().setCurrUserId(admin);
        assertTrue(home.ifShowLeaderHomePage(admin));
        RequestContext.get().setCurrUserId(u);
        assertFalse(home.ifShowLeaderHomePage(u));

        // In unset, where leader mode is off, isolation lets both users through. In on, admin
        // passes and u, a plain member, does not.
        assertEquals(Map.of(on, false, unset, true), home.checkUserGroupIsolation(u, List.of(on, unset)));
        assertEquals(Map.of(on, true, unset, true), home.checkUserGroupIsolation(admin, List.of(on, unset)));
        assertFalse(home.checkUserGroupIsolation(u, on));
    }

    @Test
    void userGroupsMembersAndLeaderTree() {
        long s = org(0, true), s2 = org(0, true), t = org(0, true);
        long lead = id("bos_user", "name", "lead"), m = id("bos_user", "name", "m"), o = id("bos_user", "name", "o");
        long g1 = group(s, "1", lead, true, m, false);
        long g3 = group(s2, "0", lead, false, m, true);
        long g4 = group(s2, "1", o, false);
        String sId = String.valueOf(s);

        // g1 is enabled and led by lead in s. g3 in s2 is disabled (enable "0") yet still counts
        // as managed by m.
        assertEquals(Set.of(g1), UserGroupService.getManageGroup(sId, String.valueOf(lead)));
        assertEquals(Set.of(g3), UserGroupService.getManageGroup(String.valueOf(s2), String.valueOf(m)));
        assertTrue(UserGroupService.isGroupLeader(String.valueOf(lead), sId));
        assertFalse(UserGroupService.isGroupLeader(String.valueOf(m), sId));
        assertEquals(Set.of(sId), UserGroupService.getManageSsc(lead));
        assertEquals(List.of(g1), UserGroupService.getUsergroupIds(s, lead));
        // lead belongs in s2 only to the disabled g3, and o belongs to nothing in s. Both cases
        // give null, not an empty list.
        assertNull(UserGroupService.getUsergroupIds(s2, lead));
        assertEquals(List.of(g4), UserGroupService.getUsergroupIds(s2, o));
        assertNull(UserGroupService.getUsergroupIds(s, o));

        UserGroupService groups = UserGroupService.getInstance();
        // Member lists are joined group by group, so a user in two groups appears twice. The
        // centre form collects the members of both g3 and g4.
        assertEquals(sorted(List.of(lead, m, lead, m)), sorted(groups.getGroupBosUsers(Set.of(g1, g3))));
        assertEquals(sorted(List.of(lead, m, o)), sorted(groups.getGroupBosUsers(s2)));

        long a = tree(t, 0, lead), b = tree(t, a, lead), c = tree(t, 0, m), d = tree(t, c, lead);
        tree(t, c);
        // The expected order is a and d, the topmost groups lead heads in each branch, then b
        // under a. c and its leaderless child are not led by lead and stay out.
        assertEquals(List.of(a, d, b), groups.getLevelGroupIdsForLeader(t, lead));
    }

    /**
     * A parent of 0 is saved as no parent, and fisscc marks the organisation as a centre.
     */
    private static long org(long parent, boolean centre) {
        return id("bos_org", "parent", parent == 0 ? null : parent, "fisscc", centre);
    }

    private static void param(String app, long org, String key, String value) {
        id("bos_appparam", "app", app, "org", org, "paramkey", key, "paramvalue", value);
    }

    /**
     * The varargs come in user and leader-flag pairs, one entry row per pair, while enable is
     * stored as the given string.
     */
    private static long group(long org, String enable, Object... userAndLeader) {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("task_usergroup");
        g.set("createorg", org);
        g.set("enable", enable);
        DynamicObjectCollection rows = g.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < userAndLeader.length; i += 2) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("userfield", userAndLeader[i]);
            row.set("teamleader", userAndLeader[i + 1]);
            rows.add(row);
        }
        return SaveServiceHelper.save(new DynamicObject[] {g})[0].getLong("id");
    }

    /**
     * Saves one node of a group tree: isgroup "1", an optional parent (0 means none) and one
     * groupteamleader row per leader.
     */
    private static long tree(long org, long parent, long... leaders) {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("task_usergroup");
        g.set("createorg", org);
        g.set("isgroup", "1");
        g.set("parent", parent == 0 ? null : parent);
        DynamicObjectCollection rows = g.getDynamicObjectCollection("groupteamleader");
        for (long leader : leaders) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("fbasedataid", leader);
            rows.add(row);
        }
        return SaveServiceHelper.save(new DynamicObject[] {g})[0].getLong("id");
    }

    private static List<Long> sorted(List<Long> ids) {
        List<Long> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }
}
