/*
 * The start: does the host's part and no more. It sets the current user, saves a small data set
 * through the platform API, records an insert sync of the tasks (which publishes the batch number),
 * lets the stand-in's queue hand it to TaskDataSyncConsumer, then publishes an afterTaskHandled
 * message for HSTCBizCommConsumer and prints what the product's code saved. It fails (non-zero
 * exit) unless all went through.
 */
package kd.ssc.hstc.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.business.taskdatasync.record.TaskDataSyncRecordSaveService;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * Builds a small linked data set with the local save helper, feeding the id each call returns into
 * later rows: a user, an org with fisscc set, a view entity and its task-entity mapping, a pool, a
 * task type and a check point, then a task bill whose entry row points at a child bill holding
 * that check point. Three tasks of that bill go to the sync service; the queue is then drained,
 * and the sync record and view rows are read back by batch number and task ids. A history task and
 * an afterTaskHandled message then drive the second consumer, whose check point records are read
 * by the history task's id.
 */
public class HostExample {

    public static void main(String[] args) {
        long user = save("bos_user", "name", "Li Lei").getLong("id");
        // Set before any service or consumer call below, so each of them runs with this user as
        // the current user.
        RequestContext.get().setCurrUserId(user);
        long centre = save("bos_org", "name", "HR shared service centre", "fisscc", true).getLong("id");
        long view = save("bos_entityobject", "number", "example_taskview").getLong("id");
        save("hstc_biztaskentity", "number", "t_example_taskview", "taskentity", "example_taskview",
            "taskhistoryentity", "example_taskview", "enable", "1", "status", "C");
        // Both the main query and the history query of the pool point at the same view entity
        // saved above.
        long pool = save("task_taskpool", "mainquery", view, "mainqueryh", view).getLong("id");
        long taskType = save("task_tasktype", "name", "audit").getLong("id");
        long checkPoint = save("task_articheckpoint", "name", "Attachments complete", "isselected", true).getLong("id");
        // The child bill is saved first so it has an id before that id is written into the task
        // bill's entry row.
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("task_taskbill_child");
        addRow(child, "entryentityarticheck", "articheck", checkPoint);
        SaveServiceHelper.save(new DynamicObject[] {child});
        DynamicObject taskBill = BusinessDataServiceHelper.newDynamicObject("task_taskbill");
        taskBill.set("name", "Onboarding");
        taskBill.set("taskpool", pool);
        // addRow returns the new entry row, so childpkid can be set on that same row before the
        // bill is saved.
        addRow(taskBill, "entryentity", "tasktype", taskType).set("childpkid", child.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {taskBill});

        List<Long> taskIds = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // For i = 1..3 this gives bill numbers ONB-001..ONB-003 and billlongid 1001..1003;
            // billtype is given the saved task bill object itself, not its id.
            taskIds.add(save("task_task", "sscid", centre, "billtype", taskBill, "tasktypeid", taskType, "personid", user,
                "billnumber", "ONB-00" + i, "billlongid", 1000L + i, "pooltype", "1", "state", "3").getLong("id"));
        }

        TaskDataSyncRecordSaveService sync = new TaskDataSyncRecordSaveService.Builder().setTaskEntityNumber("task_task")
            .setDataChangeType(TaskRecordDataChangeTypeEnum.INSERT.getCode()).setIdList(taskIds).build();
        sync.execute("0");
        // Runs before the queries below, so they see whatever the delivered messages wrote.
        MessageQueue.deliverAll();
        DynamicObject record = QueryServiceHelper.queryOne("hstc_taskdatasyncrecord", "syncstatus,datacount",
            new QFilter[] {new QFilter("batchnumber", "=", sync.getBatchNumber())});
        // Ordered by billnumber, so rows print as ONB-001, ONB-002, ONB-003; person is read by
        // walking the personid ref to its name.
        DynamicObjectCollection targetRows = QueryServiceHelper.query("example_taskview", "id,billnumber,personid.name as person",
            new QFilter[] {new QFilter("id", "in", taskIds)}, "billnumber");
        System.out.println("sync record " + sync.getBatchNumber() + ": status " + record.getString("syncstatus")
            + ", tasks " + record.getInt("datacount"));
        targetRows.forEach(row -> System.out.println("  example_taskview " + row.getString("billnumber") + " of " + row.getString("person")));

        // The history row points back at the first task, and its billlongid of 1001 matches that
        // task's (1000 + 1).
        long handled = save("task_taskhistory", "sourcetaskid", taskIds.get(0), "sscid", centre, "billtype", taskBill,
            "tasktypeid", taskType, "personid", user, "billlongid", 1001L, "pooltype", "2").getLong("id");
        Map<String, Object> dataMap = new HashMap<>();
        // The message names only the first task id, the same task the history row points back to.
        dataMap.put("taskIds", List.of(taskIds.get(0)));
        Map<String, Object> message = new HashMap<>();
        message.put("operation", "afterTaskHandled");
        message.put("dataMap", dataMap);
        MessageQueue.publish("hstc_bizcomm_queue", message);
        MessageQueue.deliverAll();
        // Queried by the history row's own id, not by the id of the task it came from.
        DynamicObjectCollection checks = ArtiCheckPointService.getInstance().queryArticheckpointrecordByTaskid(handled);
        checks.forEach(row -> System.out.println("check point record of task " + handled + ": " + row.getString("articheckpointname")
            + ", ticked " + row.getBoolean("articheckpointselected")));

        // Passes only when isFinish accepts the record's status, there is one view row per task id
        // (three), exactly one check point record (one check point was saved on the child), no
        // denied message, and exactly two acknowledged messages.
        boolean ok = TaskRecordSyncStatusEnum.isFinish(record.getString("syncstatus")) && targetRows.size() == taskIds.size()
            && checks.size() == 1 && MessageQueue.denied().isEmpty() && MessageQueue.acked().size() == 2;
        System.out.println(ok ? "all went through" : "something did not go through");
        if (!ok) {
            // Left uncaught, this ends main with a non-zero exit status.
            throw new IllegalStateException("the example did not go through");
        }
    }

    /**
     * fieldValues alternate field name and value; an odd count fails at fieldValues[i + 1], and a
     * non-String name fails the cast. The first element of the saved array is returned, since the
     * later calls read its id.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }

    /**
     * Creates the row from the entry's own item type, sets one field, appends it to the owner's
     * entry and returns it so the caller can set more fields.
     */
    private static DynamicObject addRow(DynamicObject owner, String entry, String field, Object value) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
        DynamicObject row = (DynamicObject) rows.getDynamicObjectType().createInstance();
        row.set(field, value);
        rows.add(row);
        return row;
    }
}
