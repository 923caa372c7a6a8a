/*
 * Tests ArtiCheckPointService: the bizcomm consumer, moving check point records from source tasks
 * to their history rows, choosing check points by bill type and conditions, and reading ticks from
 * form entries. Bill types are built with billType from a child saved by child, and form entries
 * are detached rows made by entry. Records are read back by task id through the service.
 */
package kd.ssc.hstc.business.service;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.TestData;

class ArtiCheckPointTest {

    /**
     * One shared instance, since getInstance returns a singleton.
     */
    private final ArtiCheckPointService service = ArtiCheckPointService.getInstance();

    @Test
    void consumerSavesCheckPointRecordsOnlyForAfterTaskHandled() {
        // isselected is true, and the record saved for the history row is expected to be ticked.
        long cp = id("task_articheckpoint", "name", "receipt", "isselected", true);
        long taskType = id("task_tasktype", "name", "audit");
        // The child has a single entry with no condition, so the point applies to every bill of
        // this type and task type.
        long bill = billType(taskType, child(cp, null));
        long source = id("task_task");
        // The history row points back to the source task and to a test_checkbill row, the kind of
        // bill that billType binds.
        long history = id("task_taskhistory", "sourcetaskid", source, "billtype", bill, "tasktypeid", taskType,
            "billlongid", id("test_checkbill", "amount", 1));
        // Clears the queue first, so the delivered, acked and denied counts below refer only to
        // these three messages.
        MessageQueue.clear();
        Map<String, Object> dataMap = new HashMap<>(Map.of("taskIds", List.of(source)));
        MessageQueue.publish("hstc_bizcomm_queue", new HashMap<>(Map.of("operation", "afterTaskHandled", "dataMap", dataMap)));
        // Another operation is expected to be acknowledged while saving nothing.
        MessageQueue.publish("hstc_bizcomm_queue", Map.of("operation", "other", "dataMap", Map.of("taskIds", List.of(source))));
        // A dataMap that is text rather than a map is expected to be denied.
        MessageQueue.publish("hstc_bizcomm_queue", Map.of("operation", "afterTaskHandled", "dataMap", "broken"));
        assertEquals(3, MessageQueue.deliverAll());
        assertEquals(2, MessageQueue.acked().size());
        assertEquals(1, MessageQueue.denied().size());
        // Read by the history id, not the source id, which is where the records of a handled task
        // are expected.
        DynamicObjectCollection records = service.queryArticheckpointrecordByTaskid(history);
        assertEquals(1, records.size());
        assertEquals(cp, records.get(0).getLong("articheckpointid"));
        assertEquals("receipt", records.get(0).getString("articheckpointname"));
        assertTrue(records.get(0).getBoolean("articheckpointselected"));
    }

    @Test
    void saveTaskArtiCheckPointMovesTheSourceTasksRecordsToItsHistory() {
        long cp = id("task_articheckpoint", "name", "stamp");
        long source = id("task_task");
        DynamicObject[] tasks = {TestData.save("task_taskhistory", "sourcetaskid", source, "billlongid", 1L)};
        // The record starts under the source task id as text, with createtime at the epoch.
        id("task_articheckpointrecord", "taskid", String.valueOf(source), "articheckpoint", cp, "createtime", new Date(0));
        // One second of slack allows for coarse clock steps between this line and the save.
        Date before = new Date(System.currentTimeMillis() - 1000);
        // List path: model is null and isFromList is true.
        service.saveTaskArtiCheckPoint(null, tasks, true, null);
        DynamicObject[] moved = BusinessDataServiceHelper.load("task_articheckpointrecord", "id,createtime",
            new QFilter[] {new QFilter("taskid", "=", tasks[0].getString("id"))});
        assertEquals(1, moved.length);
        // A createtime later than before shows that the record was written again during the move,
        // not only re-keyed.
        assertTrue(moved[0].getDate("createtime").after(before));

        long formSource = id("task_task");
        DynamicObject[] formTasks = {TestData.save("task_taskhistory", "sourcetaskid", formSource, "billlongid", 1L)};
        id("task_articheckpointrecord", "taskid", String.valueOf(formSource), "articheckpoint", cp);
        long ticked = id("task_articheckpoint", "name", "ticked");
        // Form path: a row for point "0", unticked, and a row for the ticked point. Only the
        // ticked point is expected to end up saved.
        DynamicObjectCollection rows = entries(entry("0", false), entry(String.valueOf(ticked), true));
        // The lambda stands for the model and answers only for entryentity.
        service.saveTaskArtiCheckPoint(key -> "entryentity".equals(key) ? rows : null, formTasks, false, null);
        // Nothing may stay under the source task once the records are under the history row.
        assertTrue(service.queryArticheckpointrecordByTaskid(formSource).isEmpty());
        DynamicObjectCollection records = service.queryArticheckpointrecordByTaskid(formTasks[0].getLong("id"));
        assertEquals(1, records.size());
        assertEquals(ticked, records.get(0).getLong("articheckpointid"));
        assertTrue(records.get(0).getBoolean("articheckpointselected"));
    }

    @Test
    void checkPointsOfBillTypeFollowConditionsElseTheConfiguration() {
        long always = id("task_articheckpoint", "name", "always");
        long big = id("task_articheckpoint", "name", "big");
        long taskType = id("task_tasktype", "name", "pay");
        // always has no condition. big applies when the bill's amount is over 100.
        long bill = billType(taskType, child(always, null, big, "{\"rows\":[{\"field\":\"amount\",\"operator\":\">\",\"value\":\"100\"}]}"));
        long small = id("test_checkbill", "amount", 50);
        long large = id("test_checkbill", "amount", 200);
        Map<Long, DynamicObjectCollection> found = service.getArtiCheckPointByBillTypeId(bill, taskType, List.of(small, large));
        // A bill of 50 gets only always, and one of 200 gets always then big, in entry order.
        assertEquals(List.of(always), ids(found.get(small)));
        assertEquals(List.of(always, big), ids(found.get(large)));
        // A task type with no entry in the bill type gives an empty map.
        assertTrue(service.getArtiCheckPointByBillTypeId(bill, id("task_tasktype"), List.of(small)).isEmpty());

        // A condition that cannot be parsed as JSON, plus big set in articheckpointconfig. Both
        // bills are then expected to get only big, the configured points.
        DynamicObject broken = child(always, "not json");
        add(broken, "articheckpointconfig", "fbasedataid", big);
        long fallback = billType(taskType, broken);
        found = service.getArtiCheckPointByBillTypeId(fallback, taskType, List.of(small, large));
        assertEquals(List.of(big), ids(found.get(small)));
        assertEquals("big", found.get(large).get(0).getString("articheckpointname"));
    }

    @Test
    void saveArtiCheckPointRecordCreatesThenUpdatesTicks() {
        long a = id("task_articheckpoint", "name", "a");
        long b = id("task_articheckpoint", "name", "b");
        long task = id("task_taskhistory", "billlongid", 2L);
        service.saveArtiCheckPointRecord(List.of(a, b), Map.of(a, true, b, false), String.valueOf(task));
        // ticks collects with toMap, which throws on a duplicate key. This check would therefore
        // fail if a point had two records.
        assertEquals(Map.of(a, true, b, false), ticks(task));
        // The second call flips both ticks, and the test expects the existing records to be
        // updated rather than new ones added.
        service.saveArtiCheckPointRecord(List.of(a, b), Map.of(a, false, b, true), String.valueOf(task));
        assertEquals(Map.of(a, false, b, true), ticks(task));
    }

    @Test
    void checkPointsSelectedOnlyWhenEveryEntryIsTicked() {
        List<String> errors = new ArrayList<>();
        // Records only error notifications, so the test can count them.
        IFormView view = new IFormView() {
            public void showTipNotification(String msg) {
            }

            public void showErrorNotification(String msg) {
                errors.add(msg);
            }
        };
        DynamicObjectCollection ticked = entries(entry("7", true));
        DynamicObjectCollection unticked = entries(entry("7", true), entry("8", false));
        assertTrue(ArtiCheckPointService.isArtiCheckPointSelected(view, key -> "entryentity".equals(key) ? ticked : null));
        assertTrue(errors.isEmpty());
        assertFalse(ArtiCheckPointService.isArtiCheckPointSelected(view, key -> "entryentity".equals(key) ? unticked : null));
        // The unticked entry "8" yields exactly one error message.
        assertEquals(1, errors.size());

        // A row whose check point id is "0" is expected not to count, even when unticked.
        assertTrue(ArtiCheckPointService.isArtiCheckPointSelected(new DynamicObject[] {entry("0", false), entry("7", true)}));
        assertFalse(ArtiCheckPointService.isArtiCheckPointSelected(unticked.toArray(new DynamicObject[0])));
    }

    /** A child configuration with one check point entry per (check point, condition JSON or null) pair. */
    private static DynamicObject child(Object... checks) {
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("task_taskbill_child");
        // Arguments come in pairs. A null condition leaves checkcondition null; otherwise
        // checkcondition is set to "condition" and the JSON goes into checkconditionjson_tag.
        for (int i = 0; i < checks.length; i += 2) {
            add(child, "entryentityarticheck", "articheck", checks[i], "checkcondition", checks[i + 1] == null ? null : "condition",
                "checkconditionjson_tag", checks[i + 1]);
        }
        return child;
    }

    /** A bill type bound to test_checkbill whose entry for the task type points at the saved child. */
    private static long billType(long taskType, DynamicObject child) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("task_taskbill");
        // Binds the bill type to test_checkbill, so the billlongid values in the tests are ids of
        // test_checkbill rows.
        bill.set("bindbill", id("bos_entityobject", "number", "test_checkbill"));
        // The child is saved first, and its id is stored as childpkid on the entry row for the
        // task type.
        return save(add(bill, "entryentity", "tasktype", taskType, "childpkid", save(child)));
    }

    /**
     * Returns the owner rather than the new row, so calls can chain straight into save.
     */
    private static DynamicObject add(DynamicObject object, String entry, Object... fieldValues) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
        DynamicObject row = (DynamicObject) rows.getDynamicObjectType().createInstance();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        rows.add(row);
        return object;
    }

    private static long save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[] {object})[0].getLong("id");
    }

    /** A row of the form's check point entry. */
    private static DynamicObject entry(String checkPoint, boolean ticked) {
        // A detached row with raw values: the check point id is text and the tick is a boolean. It
        // is never saved.
        DynamicObject entry = new DynamicObject(new DynamicObjectType("entryentity", ""));
        entry.putRaw("articheckpointid", checkPoint);
        entry.putRaw("checkboxfield", ticked);
        return entry;
    }

    private static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(List.of(rows));
        return collection;
    }

    private static List<Long> ids(DynamicObjectCollection checkPoints) {
        // Ids are kept in collection order, so the list comparisons also check order.
        return checkPoints.stream().map(dy -> dy.getLong("articheckpointid")).collect(Collectors.toList());
    }

    private Map<Long, Boolean> ticks(long task) {
        // toMap throws IllegalStateException if a check point has more than one record for the
        // task.
        return service.queryArticheckpointrecordByTaskid(task).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("articheckpointid"), dy -> dy.getBoolean("articheckpointselected")));
    }
}
