/*
 * Exercises TaskService against rows seeded with TestData.id. It covers reads that switch between
 * the current task entity and task history by a boolean flag, the real bill id lookup, counts and
 * rankings of a user's work, ownership and state checks reported through a form view, and the
 * decision item relations behind reject-and-go-back. Each test builds its own centre, users and
 * tasks. Tests whose methods read the current user from the request context set it before calling.
 */
package kd.ssc.hstc.business.service;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.util.DateUtils;

class TaskServiceTest {

    private final TaskService service = TaskService.getInstance();

    @Test
    void readsTakeCurrentOrHistoryTasksByTheFlag() {
        long ssc = id("bos_org", "name", "reads");
        long opinion = id("task_pendingopinion", "name", "wait");
        DynamicObjectCollection opinions = BusinessDataServiceHelper.newDynamicObject("task_task").getDynamicObjectCollection("pendingopinions");
        DynamicObject row = new DynamicObject(opinions.getDynamicObjectType());
        row.set("fbasedataid", opinion);
        opinions.add(row);
        // The opinion row is typed from a fresh task_task object's pendingopinions collection, so
        // it matches the collection it is stored in with the task.
        long task = id("task_task", "sscid", ssc, "billnumber", "T1", "pendingopinions", opinions);
        long task2 = id("task_task", "sscid", ssc, "billnumber", "T2");
        // sourcetaskid links this history row back to task, which is how queryTaskHistory and
        // getTaskHistory find it below.
        long hist = id("task_taskhistory", "sscid", ssc, "billnumber", "H1", "sourcetaskid", task);
        QFilter[] inSsc = {new QFilter("sscid", "=", ssc)};

        // The flag selects the store: true reads task_task and false reads task_taskhistory, so
        // the same kind of lookup returns T1 or H1.
        assertEquals("T1", service.queryTaskData(task, "billnumber", true).getString("billnumber"));
        assertEquals("H1", service.queryTaskData(hist, "billnumber", false).getString("billnumber"));
        assertEquals(2, service.queryTaskData(inSsc, "id", true).size());
        assertEquals(hist, service.queryTaskData(inSsc, "id", false).get(0).getLong("id"));
        // A limit of 1 keeps only task of the two current rows, while a larger limit on history
        // still returns its single row.
        assertEquals(List.of(task), ids(service.queryTaskData(inSsc, "id", true, 1)));
        assertEquals(List.of(hist), ids(service.queryTaskData(inSsc, "id", false, 5)));
        assertEquals("T2", service.queryTaskById(null, task2, true).getString("billnumber"));
        assertEquals("H1", service.queryTaskById("", hist, false).getString("billnumber"));
        assertEquals("T1", service.getTaskById(null, task, true).getString("billnumber"));
        assertEquals("H1", service.getTaskById(null, hist, false).getString("billnumber"));
        // Given a current task id, the history lookups return the row whose sourcetaskid points
        // back to it.
        assertEquals(hist, service.queryTaskHistory(task, null).getLong("id"));
        assertEquals(hist, service.getTaskHistory(task, null).getLong("id"));
        assertEquals(2, service.queryTask("id", inSsc).length);
        assertEquals("H1", service.queryTaskHistory("id", inSsc)[0].getString("billnumber"));
        assertEquals("T2", service.queryCollTask("billnumber", inSsc, "billnumber desc").get(0).getString("billnumber"));
        // This read also loads the pendingopinions collection, carrying the opinion id set up
        // above.
        DynamicObject shown = service.queryTaskDataForShowTaskApprove(task, true);
        assertEquals(opinion, shown.getDynamicObjectCollection("pendingopinions").get(0).getLong("fbasedataid"));
        // The expected ids are task, the first seeded current task, and hist, the only history row
        // in the centre.
        assertEquals(task, service.queryMaxId(inSsc, 1, true));
        assertEquals(hist, service.queryMaxId(inSsc, 9, false));
        // The data sets sit in try-with-resources, so each is closed even when an assertion fails.
        try (DataSet current = service.queryTaskDataSet(inSsc, "billnumber", "billnumber desc", true);
             DataSet history = service.queryTaskDataSet(inSsc, "billnumber", null, false);
             DataSet plain = service.queryTaskDataSet("id", inSsc)) {
            assertEquals("T2", current.next().getString("billnumber"));
            assertEquals("H1", history.next().getString("billnumber"));
            assertEquals(task, plain.next().getLong("id"));
        }
    }

    @Test
    void realBillIdIsTheBillLongIdOrTheBoundBillsConfiguredField() {
        long entity = id("bos_entityobject", "number", "test_realbill");
        long refBill = id("task_taskbill", "bindbill", entity, "taskpool", id("task_taskpool", "realbillnumber", "reforder"));
        long longBill = id("task_taskbill", "bindbill", entity, "taskpool", id("task_taskpool", "realbillnumber", "longorder"));
        long quality = id("task_tasktype", "qualityjudge", "4");
        long bound = id("test_realbill", "reforder", 2002L, "longorder", 3003L);

        // Without a task type, the real bill id is just billlongid as text.
        long plain = id("task_task", "billlongid", bound, "billtype", refBill);
        assertEquals(String.valueOf(bound), service.queryRealBillId(plain, true));
        // Once the task type has qualityjudge 4, the id is read from the bound entity record
        // numbered billlongid. The field comes from the bill type's task pool realbillnumber, so
        // reforder gives 2002.
        long byRef = id("task_task", "billlongid", bound, "billtype", refBill, "tasktypeid", quality);
        assertEquals("2002", service.queryRealBillId(byRef, true));
        // The same lookup works on a history row with the false flag, where longorder gives 3003.
        long byLong = id("task_taskhistory", "billlongid", bound, "billtype", longBill, "tasktypeid", quality);
        assertEquals("3003", service.queryRealBillId(byLong, false));
    }

    @Test
    void countsOfTheCurrentUsersTasks() {
        long me = id("bos_user", "name", "me");
        RequestContext.get().setCurrUserId(me);
        long ssc = id("bos_org", "name", "counts");
        long type = id("task_tasktype", "name", "audit");
        // Only this task has expirestate 2, and a history row further down, in state 5, points
        // back to it.
        long overdue = id("task_task", "sscid", ssc, "personid", me, "pooltype", "1", "state", "3", "expirestate", "2", "tasktypeid", type);
        id("task_task", "sscid", ssc, "personid", me, "pooltype", "1", "state", "4");
        id("task_task", "sscid", ssc, "personid", me, "pooltype", "1", "qualitysamplelibrary", id("task_qualitysamplelibrary", "name", "q"));
        id("task_task", "sscid", ssc, "personid", id("bos_user", "name", "other"), "pooltype", "1");
        // Done counts split history by day around today's truncated date: one pool 2 row finished
        // today and one yesterday.
        Date today = DateUtils.getTodayTruncate();
        id("task_taskhistory", "sscid", ssc, "personid", me, "pooltype", "2", "completetime", today, "tasktypeid", type);
        id("task_taskhistory", "sscid", ssc, "personid", me, "pooltype", "2", "completetime", DateUtils.addDay(today, -1));
        id("task_taskhistory", "sscid", ssc, "personid", me, "pooltype", "1", "completetime", today);
        id("task_taskhistory", "sourcetaskid", overdue, "state", "5");
        QFilter ofType = new QFilter("tasktypeid", "=", type);

        // Of the current user's three pool 1 tasks here, two count as waiting. The tasktypeid
        // filter narrows that to the overdue task, the only one with that type.
        assertEquals(2, service.countTaskWaitdeal(ssc, null));
        assertEquals(1, service.countTaskWaitdeal(ssc, ofType));
        assertEquals(1, service.countTaskOuttime(ssc, null));
        assertEquals(1, service.countTaskPending(ssc, null));
        assertEquals(1, service.countTaskTodaydone(ssc, ofType));
        assertEquals(1, service.countTaskLastdaydone(ssc, null));
        // isCancelState is true for overdue because a history row with sourcetaskid overdue has
        // state 5, and false for the centre id, which has no such row.
        assertTrue(service.isCancelState(overdue));
        assertFalse(service.isCancelState(ssc));
    }

    @Test
    void costTimeAndRankingsNameTheirRows() {
        long ssc = id("bos_org", "name", "ranks");
        long small = id("task_taskbill", "name", "small");
        long big = id("task_taskbill", "name", "big");
        long anna = id("bos_user", "name", "anna");
        long ben = id("bos_user", "name", "ben");
        long cleo = id("bos_user", "name", "cleo");
        // Each row is bill, person, coefficient and wait. ben has two big rows, 2/10 and 1/5, and
        // anna one small row, 1/2.
        done(ssc, small, anna, "1", "2");
        done(ssc, big, ben, "2", "10");
        done(ssc, big, ben, "1", "5");
        QFilter inSsc = new QFilter("sscid", "=", ssc);
        List<Long> users = List.of(anna, ben, cleo);

        Tuple<String, BigDecimal>[] costs = service.queryCostTimeByBillType(inSsc, false);
        // Cost time sums costwaittime per bill type, largest first: big is 10 + 5 = 15 and small
        // is 2.
        assertEquals("big 15 small 2", text(List.of(costs)));
        // Amount sums coefficient per user: ben gets 2 + 1 = 3 and anna 1. cleo, who has no rows,
        // is still listed with 0.
        assertEquals("ben 3 anna 1 cleo 0", text(service.queryRankTaskAmount(inSsc.toArray(), true, users)));
        // Efficiency is total wait over total coefficient: ben gets 15 / 3 = 5 and anna 2 / 1 = 2.
        // cleo, without rows, is left out of this ranking.
        assertEquals("ben 5 anna 2", text(service.queryRankTaskEfficiency(inSsc.toArray(), true, false, users)));
        QFilter[] none = {new QFilter("sscid", "=", -1L)};
        // With no matching rows at all, the amount ranking still returns each requested user with
        // 0.
        assertEquals("cleo 0", text(service.queryRankTaskAmount(none, true, List.of(cleo))));
    }

    @Test
    void ownershipAndHandlingStateChecks() {
        long me = id("bos_user", "name", "me");
        RequestContext.get().setCurrUserId(me);
        long mine = id("task_task", "personid", me, "state", "3");
        long paused = id("task_task", "personid", me, "state", "4");
        long theirs = id("task_task", "personid", id("bos_user", "name", "other"), "state", "3");
        assertTrue(service.checkIfForCurrentPerson(mine));
        assertFalse(service.checkIfForCurrentPerson(theirs));
        // The list form maps only the tasks not held by the current user, so mine and the unknown
        // id -1 are both absent.
        assertEquals(Map.of(theirs, false), service.checkIfForCurrentPerson(List.of(mine, theirs, -1L)));

        List<String> tips = new ArrayList<>();
        // This view stub records tip notifications and ignores errors, so the test can see which
        // tips the validation raised.
        IFormView view = new IFormView() {
            public void showTipNotification(String msg) {
                tips.add(msg);
            }

            public void showErrorNotification(String msg) {
            }
        };
        assertTrue(service.opValidateTaskIsHandlingState(view, List.of(mine)));
        assertFalse(service.opValidateTaskIsHandlingState(view, List.of()));
        assertEquals(List.of(), tips);
        // Each failing call adds one tip. Another user's task yields the first message below, and
        // a paused task (state 4) yields the second. An empty list fails without any tip.
        assertFalse(service.opValidateTaskIsHandlingState(view, List.of(mine, theirs)));
        assertFalse(service.opValidateTaskIsHandlingState(view, List.of(mine, paused)));
        assertEquals(List.of("当前任务状态已变化，不能进行该操作。", "暂挂任务不允许该操作。"), tips);
    }

    @Test
    void workflowModelAddSignAndRejectBack() {
        // Workflow mode means createtaskmodel 1, and add-sign follows the assignment's canaddsign
        // flag.
        assertTrue(TaskService.isWorkFlowModel(id("task_taskbill", "createtaskmodel", "1")));
        assertFalse(TaskService.isWorkFlowModel(id("task_taskbill", "createtaskmodel", "0")));
        assertTrue(TaskService.canAddSign(id("wf_assignment", "canaddsign", true)));
        assertFalse(TaskService.canAddSign(id("wf_assignment", "canaddsign", false)));

        long ssc = id("bos_org", "name", "flow");
        long bill = id("task_taskbill", "name", "flow");
        long type = id("task_tasktype", "name", "flow");
        long pass = id("task_decisionitem", "rejectbacktonode", false);
        long reject = id("task_decisionitem", "rejectbacktonode", true);
        relation(ssc, bill, type, pass, true);
        relation(ssc, bill, type, reject, false);
        Map<String, Object> props = new HashMap<>();
        // The reject item's only relation is disabled, so just the pass item counts and the flag
        // comes out false.
        TaskService.setAllowRejectAndGoBack(props, bill, type, ssc);
        assertEquals(false, props.get("allowRejectAndGoBack"));
        // A second, enabled relation row for the reject item turns the flag true.
        relation(ssc, bill, type, reject, true);
        TaskService.setAllowRejectAndGoBack(props, bill, type, ssc);
        assertEquals(true, props.get("allowRejectAndGoBack"));
        // The reject item appears once, after pass, although two relation rows name it.
        assertEquals(List.of(pass, reject), TaskService.queryDecisionItemIds(bill, type, ssc));
        try (DataSet rows = service.queryTaskDecisionItemReDataSet("decisionitem", new QFilter("billtypeid", "=", bill).toArray())) {
            assertEquals(pass, rows.next().getLong("decisionitem"));
        }
    }

    private static void done(long ssc, long bill, long person, String coefficient, String wait) {
        id("task_taskhistory", "sscid", ssc, "billtype", bill, "personid", person, "coefficient", coefficient, "costwaittime", wait);
    }

    /**
     * Each call saves one relation row linking a centre, bill type, task type and decision item,
     * with its enable flag.
     */
    private static void relation(long ssc, long bill, long type, long item, boolean enable) {
        id("task_decisionitem_re", "ssccenter", ssc, "billtypeid", bill, "tasktypeid", type, "decisionitem", item, "enable", enable);
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Renders ranking tuples as name-value pairs. A DynamicObject key gives its name, and the
     * number is printed plain without trailing zeros, so 15.00 prints as 15.
     */
    private static String text(List<? extends Tuple<?, BigDecimal>> rows) {
        return rows.stream().map(t -> (t.item1 instanceof DynamicObject ? ((DynamicObject) t.item1).getString("name") : t.item1)
            + " " + t.item2.stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }
}
