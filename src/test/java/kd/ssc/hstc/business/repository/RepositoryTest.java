/*
 * Tests the task, task bill and task history repositories and BosUserServiceHelper against rows
 * saved through TestData. Each test puts its own rows under a fresh organisation and filters on
 * that organisation's id as sscid, so the tests do not see each other's data. The expected numbers
 * come from the saved rows.
 */
package kd.ssc.hstc.business.repository;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.servicehelper.BosUserServiceHelper;

class RepositoryTest {

    @Test
    void taskReadsCountsAndBoundedMaxId() {
        long ssc = id("bos_org", "name", "centre");
        // The bill's name, expense, is what the billtype.name reads below must return.
        long bill = id("task_taskbill", "name", "expense");
        long first = 0;
        for (int i = 0; i < 5; i++) {
            long task = id("task_task", "sscid", ssc, "billtype", bill, "pooltype", "1", "billnumber", "B" + i);
            // Keeps the id of the first task saved. The max-id check below expects ids that follow
            // one another: first, first + 1, and so on.
            first = first == 0 ? task : first;
        }
        QFilter[] inCentre = {new QFilter("sscid", "=", ssc)};
        TaskRepository tasks = TaskRepository.getInstance();
        assertEquals("B0", tasks.queryTaskData(first, "billnumber").getString("billnumber"));
        // The test expects billtype.id to be readable from a row loaded with only id selected.
        assertEquals(bill, tasks.queryTaskData(first, "id").getLong("billtype.id"));
        assertEquals(5, tasks.queryTaskData("id,billtype.name", inCentre).length);
        // Sorted by id, so get(0) is the first task; the alias billname names the joined bill
        // name.
        assertEquals("expense", tasks.queryTaskData("id,billtype.name as billname", inCentre, "id").get(0).getString("billname"));
        assertEquals(5, tasks.countTask(inCentre));
        // A limit of 3 means the max is taken over the first three rows, giving first + 2 and not
        // first + 4, the max over all five.
        assertEquals(first + 2, tasks.queryMaxId(inCentre, 3));
        // With no matching row, the expected result is 0L, not null.
        assertEquals(0L, tasks.queryMaxId(new QFilter[] {new QFilter("sscid", "=", -1L)}, 3));
        // The limit caps the result at 2 of the 5 matching rows.
        assertEquals(2, tasks.queryTaskData("id", inCentre, "id desc", 2).size());
        // Ordered by id descending with a limit of 1, so the one loaded row is the last one saved,
        // B4.
        assertEquals("B4", tasks.loadTaskData("id", inCentre, "id desc", 1)[0].getString("billnumber"));
        // try-with-resources closes the DataSet even when the assertion fails.
        try (DataSet set = tasks.getTaskDataSet("billnumber", inCentre, "billnumber desc")) {
            assertEquals("B4", set.next().getString("billnumber"));
        }
        TaskbillRepository bills = TaskbillRepository.getInstance();
        assertEquals("expense", bills.queryTaskbillData(bill, "name").getString("name"));
        // The map is keyed by bill id; the test reads only the known id, so an unknown id like -1
        // must not break the query.
        assertEquals("expense", bills.queryTaskbillDatas(List.of(bill, -1L), "id,name").get(bill).getString("name"));
        assertEquals(1, bills.queryCollTaskbillData(bill, "id").size());
    }

    @Test
    void historyAggregationsFollowTheComments() {
        long ssc = id("bos_org", "name", "centre");
        long bill = id("task_taskbill", "name", "payroll");
        long anna = id("bos_user", "name", "anna");
        long ben = id("bos_user", "name", "ben");
        // Rows as (person, coefficient, costwaittime, firstcostwaittime): anna has "0", none, "10"
        // and "2", 4, "20"; ben has "1", 1, "5".
        history(ssc, bill, anna, "0", null, "10");
        history(ssc, bill, anna, "2", "4", "20");
        history(ssc, bill, ben, "1", "1", "5");
        QFilter[] inCentre = {new QFilter("sscid", "=", ssc)};
        TaskHistoryRepository histories = TaskHistoryRepository.getInstance();
        assertEquals(3, histories.countTaskHistory(inCentre));

        List<Tuple<Long, BigDecimal>> efficiency = histories.queryRankTaskEfficiency(inCentre, true, false);
        // The test expects anna first with 1.34 and the second entry, ben's, equal to 1. compareTo
        // is used so that scale differences such as 1.340 do not matter.
        assertEquals(anna, efficiency.get(0).item1);
        assertEquals(0, new BigDecimal("1.34").compareTo(efficiency.get(0).item2));
        assertEquals(0, BigDecimal.ONE.compareTo(efficiency.get(1).item2));

        List<Tuple<Long, BigDecimal>> amounts = histories.queryRankTaskAmount(inCentre, false);
        // ben, with one row, is expected ahead of anna, with two, and anna's amount is expected to
        // be 2. With false, the ranking therefore runs from low to high.
        assertEquals(Arrays.asList(ben, anna), Arrays.asList(amounts.get(0).item1, amounts.get(1).item1));
        assertEquals(0, new BigDecimal(2).compareTo(amounts.get(1).item2));

        List<Tuple<Long, BigDecimal>> costs = histories.queryCostTimeByBillType(inCentre, true);
        assertEquals(bill, costs.get(0).item1);
        // 35 is the sum of the firstcostwaittime values 10 + 20 + 5. The costwaittime values would
        // only add up to 5.
        assertEquals(0, new BigDecimal(35).compareTo(costs.get(0).item2));
    }

    @Test
    void maxIdOfTheFirstHundredOfAThousandRows() {
        long ssc = id("bos_org", "name", "max-id centre");
        for (long i = 1; i <= 1000; i++) {
            // Ids are set explicitly from 1 to 1000, so the first 100 rows by id end at 100.
            id("task_taskhistory", "id", i, "sscid", ssc);
        }
        assertEquals(100L, TaskHistoryRepository.getInstance().queryMaxId(new QFilter[] {new QFilter("sscid", "=", ssc)}, 100));
        // An empty match gives 0L, as in the task repository.
        assertEquals(0L, TaskHistoryRepository.getInstance().queryMaxId(new QFilter[] {new QFilter("sscid", "=", -1L)}, 100));
        assertEquals(7L, TaskHistoryRepository.getInstance().queryTaskHistoryData(7L, "id").getLong("id"));
    }

    @Test
    void bosUsersByIdWithNoneForUnknownIds() {
        long anna = id("bos_user", "name", "anna");
        Map<Long, DynamicObject> users = BosUserServiceHelper.queryBosUserInfos(Arrays.asList(anna, -5L), "name");
        assertEquals("anna", users.get(anna).getString("name"));
        // An unknown id is expected to have no entry, so get returns null.
        assertNull(users.get(-5L));
    }

    private static void history(long ssc, long bill, long person, String coefficient, String wait, String firstWait) {
        // A null wait is stored as a null BigDecimal rather than zero. firstWait is passed as
        // text.
        id("task_taskhistory", "sscid", ssc, "billtype", bill, "personid", person, "coefficient", coefficient,
            "costwaittime", wait == null ? null : new BigDecimal(wait), "firstcostwaittime", firstWait);
    }
}
