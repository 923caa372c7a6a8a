/*
 * Tests the static filters and aggregations of TaskIndexDataService over rows seeded per test: a
 * centre, anna leading g1 and g2, and ben leading g3. Most checks take a QFilter from the service
 * and either count matching history through TaskHistoryRepository or sum columns of a returned
 * DataSet. The count or sum then shows the filter's scope. Leader variants choose between one
 * group id, a managed group set or the whole centre, and some read the current user from the
 * request context.
 */
package kd.ssc.hstc.business.task;

import static kd.ssc.hstc.TestData.id;
import static kd.ssc.hstc.business.task.TaskIndexDataService.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.util.DateUtils;

class TaskIndexDataServiceTest {
    // anna leads g1 (ben a member) and g2; ben leads g3
    final long ssc = id("bos_org", "name", "c"), anna = id("bos_user", "name", "anna"), ben = id("bos_user", "name", "ben");
    /**
     * JUnit creates a new instance for each test method by default, so these rows are saved again
     * for every test.
     */
    final long g1 = group(anna, ben), g2 = group(anna), g3 = group(ben), sample = id("task_qualitysamplelibrary", "name", "s");
    final Set<Long> managed = Set.of(g1, g2);

    @Test
    void indexDataTotalsPerNameForOneGroupAllOrManagedGroups() {
        for (Object[] r : new Object[][] {{g1, "wait", 3}, {g2, "wait", 5}, {g3, "wait", 7}, {g1, "done", 2}, {g3, "done", 4}}) {
            id("task_indexdata_update", "sscid", ssc, "usergroup", r[0], "propname", r[1], "propvalue", r[2]);
        }
        // One group id gives only that group's totals. "-1" with the all flag sums every group
        // (wait 3 + 5 + 7 = 15, done 2 + 4 = 6). A null id uses the given set, here anna's g1 and
        // g2 (wait 3 + 5 = 8).
        assertEquals(Map.of("wait", 3L, "done", 2L), getIndexData(ssc, "" + g1, null, false));
        assertEquals(Map.of("wait", 15L, "done", 6L), getIndexData(ssc, "-1", null, true));
        assertEquals(Map.of("wait", 8L, "done", 2L), getIndexData(ssc, null, UserGroupService.getManageGroup("" + ssc, "" + anna), false));
    }

    @Test
    void centreCountsOverLeaderAndCentreFilters() {
        task(g1, "0", "2", ""); task(g1, "1", "4", ""); task(g1, "1", "3", "2"); task(g1, "0", "1", "2");
        task(g2, "1", "3", ""); task(g3, "0", "1", "");
        // This g1 task matches the overdue one but is tied to a quality sample, and g1's counts
        // stay at 1, so such tasks are left out.
        id("task_task", "sscid", ssc, "usergroup", g1, "pooltype", "1", "state", "3", "expirestate", "2", "qualitysamplelibrary", sample);
        Date today = DateUtils.getTodayTruncate();
        // 86399000 ms is 23:59:59, still today, so ben's g3 row counts as done today, while the
        // row dated tomorrow does not.
        hist(g1, anna, today); hist(g3, ben, new Date(today.getTime() + 86399000)); hist(g1, anna, DateUtils.addDay(today, 1));
        // This quality-sample row in g2 is not counted as done, since mine still shows 1 done
        // today.
        hist(g2, anna, today, "qualitysamplelibrary", sample);
        // assign error, pending, wait deal, wait assign, overdue, done today
        int[] g1Only = {1, 1, 1, 1, 1, 1}, mine = {1, 1, 2, 1, 1, 1}, all = {1, 1, 2, 2, 1, 2};
        assertArrayEquals(g1Only, counts(getTaskQFilterForLeader(ssc, "" + g1, null, false)));
        assertArrayEquals(mine, counts(getTaskQFilterForLeader(ssc, "-1", managed, false)));
        assertArrayEquals(all, counts(getTaskQFilterForLeader(ssc, null, null, true)));
        // The multi form over g2 and g3 finds g2's wait-deal task, g3's wait-assign task and g3's
        // late completion today.
        assertArrayEquals(new int[] {0, 0, 1, 1, 0, 1}, counts(getTaskQFilterForLeaderMulti(ssc, Set.of(g2, g3), null, false)));
        // An empty group set falls back to the managed set, as "-1" does. A null set with the all
        // flag covers the whole centre, which getWaitDisTaskQFilter matches.
        assertArrayEquals(mine, counts(getTaskQFilterForLeaderMulti(ssc, Set.of(), managed, false)));
        assertArrayEquals(all, counts(getTaskQFilterForLeaderMulti(ssc, null, null, true)));
        assertArrayEquals(all, counts(getWaitDisTaskQFilter(ssc)));
    }

    @Test
    void saleIndexDailyNumbersAndCountSets() {
        RequestContext.get().setCurrUserId(anna);
        id("task_saleindexdata_update", "sscid", ssc, "user", anna, "propname", "rank", "propvalue", 4);
        id("task_saleindexdata_update", "sscid", ssc, "user", ben, "propname", "rank", "propvalue", 9);
        assertEquals(Map.of("rank", 4), getSaleIndexData(anna, ssc));

        // Each row is user, day and hour, and quality flag. normalnum is 1 << i, so a sum shows
        // exactly which rows it took.
        Object[][] daily = {{anna, at(1, 0), false}, {anna, at(3, 23), false}, {anna, at(4, 0), false}, {anna, at(2, 0), true}, {ben, at(2, 0), false}};
        for (int i = 0; i < daily.length; i++) {
            id("task_saleindex_avgdaily", "sscid", ssc, "user", daily[i][0], "date", daily[i][1], "isquality", daily[i][2], "normalnum", 1 << i);
        }
        // The range compares whole days, so day 1 at 0h and day 3 at 23h fall in while day 4 falls
        // out, giving 1 + 2.
        assertEquals(1 + 2, sums(getTaskNumDaily(at(1, 12), at(3, 9), anna, ssc, false), "normalnum")[0]);
        // A null user adds ben's 16, and the quality flag alone picks the quality row, worth 8.
        assertEquals(1 + 2 + 16, sums(getTaskNumDaily(at(1, 12), at(3, 9), null, ssc, false), "normalnum")[0]);
        assertEquals(8, sums(getTaskNumDaily(at(1, 12), at(3, 9), anna, ssc, true), "normalnum")[0]);

        for (Object[] r : new Object[][] {{g1, anna, 1, 10, 1}, {g2, anna, 2, 30, 4}, {g3, ben, 5, 50, 5}}) {
            id("task_indexdata_update_ext", "sscid", ssc, "usergroup", r[0], "user", r[1], "taskcount", r[2], "taskamount", r[3],
                "costwaittime", r[4], "taskefficiency", 99);
        }
        String[] cols = {"taskcount", "taskamount", "taskefficiency"};
        // The stored taskefficiency of 99 never reaches these sums, so the set works that column
        // out itself. anna's set covers g1 and g2 (1 + 2 = 3 tasks, 10 + 30 = 40), and so does the
        // "-1" managed set.
        assertArrayEquals(new double[] {3, 40, 8}, sums(getTaskCountSet(ssc, anna), cols));
        assertArrayEquals(new double[] {3, 40, 8}, sums(getTaskCountSet(ssc, "-1", false), cols));
        assertArrayEquals(new double[] {5, 50, 10}, sums(getTaskCountSet(ssc, "" + g3, false), cols));
        assertArrayEquals(new double[] {8, 90, 18}, sums(getTaskCountSet(ssc, null, true), cols));
    }

    @Test
    void historyAndUserFiltersOnSavedHistory() {
        RequestContext.get().setCurrUserId(anna);
        hist(g1, anna, at(3, 18)); hist(g2, ben, at(1, 8)); hist(g3, ben, at(2, 0)); hist(g1, anna, at(4, 0));
        hist(g1, anna, at(2, 0), "autoprocess", "1"); hist(g1, anna, at(2, 0), "qualitysamplelibrary", sample);
        hist(g1, anna, at(2, 0), "ishandled", true); hist(g1, anna, at(2, 0), "pooltype", "1");
        // The bounds are whole days, so day 1 at 8h and day 3 at 18h stay in while day 4 drops
        // out. The day 2 rows marked autoprocess, quality sample, handled or pool 1 also drop,
        // leaving 3 of the 8 rows.
        QFilter h = getTaskHistoryQFilter(ssc, at(1, 12), at(3, 9));
        assertEquals(3, count(h));
        assertEquals(3, count(getTaskefficiencyQFilter(at(1, 12), at(3, 9), ssc)));
        // Without truncation the bounds are exact and inclusive: 8h to 18h keeps all three rows,
        // and 12h to 9h keeps only the day 2 row.
        assertEquals(3, count(getTaskHistoryQFilterNoTruncate(ssc, at(1, 8), at(3, 18))));
        assertEquals(1, count(getTaskHistoryQFilterNoTruncate(ssc, at(1, 12), at(3, 9))));
        assertEquals(7, count(getTaskQFilter(ssc)));

        // long form, then collection form: one group; managed groups; all (no filter); the user's own
        assertArrayEquals(new int[] {1, 2, 3, 1, 1, 2, 3, 1}, new int[] {count(h, getUserQFilter(ssc, g3, false, false)),
            count(h, getUserQFilter(ssc, -1L, true, false)), count(h, getUserQFilter(ssc, -1L, true, true)),
            count(h, getUserQFilter(ssc, -1L, false, false)), count(h, getUserQFilter(ssc, List.of(g3), false, false)),
            count(h, getUserQFilter(ssc, null, true, false)), count(h, getUserQFilter(ssc, List.of(), true, true)),
            count(h, getUserQFilter(ssc, null, false, false))});
        // last form: count and the users handed back
        users(h, 1, List.of(g3), true, false, ben);
        // With null groups and the leader flag, the members of anna's groups come back: anna twice
        // (g1, g2) and ben once.
        users(h, 2, null, true, false, anna, anna, ben);
        users(h, 3, null, true, true, anna, anna, ben, ben);
        // This form, with null groups and both flags false, counts all three rows and returns
        // every member entry, while the call without the list above counts 1.
        users(h, 3, null, false, false, anna, anna, ben, ben);
        users(h, 1, List.of(g2), false, false, anna);
    }

    @Test
    void efficiencyRowsForOnePersonAndForCentreGroups() {
        RequestContext.get().setCurrUserId(anna);
        hist(g1, anna, at(2, 0), "coefficient", 0, "costwaittime", null, "firstcostwaittime", 5);
        hist(g2, anna, at(2, 0), "coefficient", 2, "costwaittime", 4);
        hist(g3, ben, at(2, 0), "coefficient", 3, "costwaittime", 1, "firstcostwaittime", 1);
        QFilter h = getTaskHistoryQFilter(ssc, at(1, 0), at(3, 0));
        TaskIndexDataService service = TaskIndexDataService.getInstance();
        String[] cols = {"coefficient", "costwaittime"};
        // anna's rows hold coefficients 0 and 2 and one null costwaittime, yet they sum to 3 and
        // 4.02, so the set fills those values rather than reading them raw.
        assertArrayEquals(new double[] {3, 4.02}, sums(service.getTaskefficiencyDSet(h, anna), cols), 1e-9);
        assertArrayEquals(new double[] {3, 1}, sums(service.getTaskefficiencyDSet(h, ssc, List.of(g3), false), cols), 1e-9);
        assertArrayEquals(new double[] {3, 5.02}, sums(service.getTaskefficiencyDSet(h, ssc, null, false), cols), 1e-9);
        assertArrayEquals(new double[] {6, 6.02}, sums(service.getTaskefficiencyDSet(h, ssc, List.of(), true), cols), 1e-9);
    }

    @Test
    void axisMaximumRoundsUpToTheBandStep() {
        // Decimal maxima round up to a band step: 37 becomes 50, 7 becomes 10 and 1200 becomes
        // 1500. 0 and 0.4 give 1, and an exact 50 stays.
        assertEquals("[50, 1, 1, 10, 50, 1500]", Stream.of("37", "0", "0.4", "7", "50", "1200")
            .map(v -> getBaseYMaxValue(new BigDecimal(v)).stripTrailingZeros().toPlainString()).toList().toString());
        // The int overload keeps 20, maps -5 to 0 and rounds 7 and 37 like the decimal one.
        assertArrayEquals(new int[] {10, 50, 20, 0}, Stream.of(7, 37, 20, -5).mapToInt(TaskIndexDataService::getBaseYMaxValue).toArray());
    }

    private void users(QFilter h, int n, Collection<Long> groups, boolean leader, boolean all, Long... expected) {
        List<Long> got = new ArrayList<>();
        assertEquals(n, count(h, getUserQFilter(ssc, groups, leader, all, got)));
        assertEquals(Stream.of(expected).sorted().toList(), got.stream().sorted().toList());
    }

    /**
     * The first entry row is the leader with teamleader true, followed by one row per member, so
     * the loop runs members.length + 1 times.
     */
    private long group(long leader, long... members) {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("task_usergroup");
        g.set("createorg", ssc);
        DynamicObjectCollection rows = g.getDynamicObjectCollection("entryentity");
        for (int i = 0; i <= members.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("userfield", i == 0 ? leader : members[i - 1]);
            row.set("teamleader", i == 0);
            rows.add(row);
        }
        return SaveServiceHelper.save(new DynamicObject[] {g})[0].getLong("id");
    }

    private void task(long group, String pool, String state, String expire) {
        id("task_task", "sscid", ssc, "usergroup", group, "pooltype", pool, "state", state, "expirestate", expire);
    }

    /**
     * The defaults put the row in pool 2 with autoprocess 0. Extra pairs come after them, so a
     * test can override either value.
     */
    private void hist(long group, long person, Date done, Object... more) {
        id("task_taskhistory", Stream.concat(Stream.of("sscid", ssc, "usergroup", group, "personid", person, "completetime", done,
            "pooltype", "2", "autoprocess", "0"), Stream.of(more)).toArray());
    }

    private static int count(QFilter... filters) {
        return TaskHistoryRepository.getInstance().countTaskHistory(filters);
    }

    private static double[] sums(DataSet ds, String... cols) {
        double[] s = new double[cols.length];
        try (ds) {
            for (Row r : ds) {
                for (int i = 0; i < cols.length; i++) {
                    s[i] += r.getBigDecimal(cols[i]).doubleValue();
                }
            }
        }
        return s;
    }

    private static int[] counts(QFilter f) {
        return new int[] {getTaskNumAssignError(f), getTaskNumPending(f), getTaskNumWaitdeal(f), getTaskNumWaitAssign(f),
            getTaskNumOutTime(f), getTaskNumTodayDone(f)};
    }

    /**
     * Calendar months are zero-based, so 2 is the third month, and day and hour fix the timestamp
     * within it.
     */
    static Date at(int day, int hour) {
        return new GregorianCalendar(2023, 2, day, hour, 0).getTime();
    }
}
