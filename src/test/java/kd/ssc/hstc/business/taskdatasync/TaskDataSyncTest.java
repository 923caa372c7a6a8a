/*
 * Tests task data sync end to end against the in-memory store. Each test builds sync records with
 * TaskDataSyncRecordSaveService and runs them directly, through the service factory or through the
 * message queue. It then reloads the saved record and TARGET's rows to check the result. A
 * one-time setup ties a bill type to TARGET through a task pool's main query; every source task
 * made here uses that bill type, and the tests expect those tasks to land in TARGET.
 */
package kd.ssc.hstc.business.taskdatasync;

import static kd.ssc.hstc.TestData.id;
import static kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum.DELETE;
import static kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum.INSERT;
import static kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.ssc.hstc.mq.HSTCMqSendHelper;
import kd.ssc.hstc.business.taskdatasync.record.TaskDataSyncRecordSaveService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessServiceFactory;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum;

class TaskDataSyncTest {

    /**
     * TARGET's rows carry the id of their source task, which is how target(task) finds them.
     */
    private static final String TARGET = "test_synctarget";
    /**
     * Set once in registerTarget and read by task(), so it must be set before any test runs.
     */
    private static long bill;

    /**
     * The ids form a chain: TARGET's entity object, a pool whose main query is that entity, then a
     * bill in that pool.
     */
    @BeforeAll
    static void registerTarget() {
        long entity = id("bos_entityobject", "number", TARGET);
        bill = id("task_taskbill", "taskpool", id("task_taskpool", "mainquery", entity));
        // Both are registered as enabled with status C. Yet the shared table gets no sync entry
        // and counts as a blacklisted main query, so registering an entity does not by itself make
        // it a target.
        for (String target : new String[] {TARGET, "test_sharedtasktable"}) {
            id("hstc_biztaskentity", "number", target, "taskentity", target, "enable", "1", "status", "C");
        }
    }

    @Test
    void fullSyncEmptiesTheTargetAndRefillsItWithTheTasksOfItsMainQuery() {
        // No task backs this row, so the full sync must remove it.
        long stale = id(TARGET, "billnumber", "stale");
        long task = task("F1");
        TaskDataSyncRecordSaveService full = record(true, null);
        // execute("1") runs the sync at once. execute("0") only saves the record and leaves the
        // run to a later syncData call or a queue delivery, as the batch and consumer tests show.
        assertTrue(full.execute("1"));
        DynamicObject record = saved(full);
        // "1" marks a finished record; the failure checks below show "2" for a failed one.
        assertEquals("1", record.getString("syncstatus"));
        List<String> targets = record.getDynamicObjectCollection("entryentity").stream()
            .map(e -> e.getString("targetentitynumber")).collect(Collectors.toList());
        assertEquals(1, Collections.frequency(targets, TARGET));
        assertFalse(targets.contains("test_sharedtasktable"));
        DynamicObject entry = entry(record);
        assertEquals("1", entry.getString("targetsyncstatus"));
        // The count is every row TARGET holds after the run, including rows from other tests'
        // tasks, not just this test's task.
        assertEquals(QueryServiceHelper.query(TARGET, "id", new QFilter[0]).size(), entry.getInt("targetdatacount"));
        assertNull(target(stale));
        assertEquals("F1", target(task).getString("billnumber"));
        assertEquals(bill, target(task).getLong("billtype.id"));
        // task() creates sources with pooltype 7, but the copy holds 0, so pooltype is not carried
        // over as is.
        assertEquals(0, target(task).getInt("pooltype"));
    }

    @Test
    void batchInsertsUpdatesAndDeletesTheListedTasks() {
        long first = task("B1");
        long second = task("B2");
        // Each listed id becomes one subentry row of the TARGET entry.
        TaskDataSyncRecordSaveService insert = record(false, INSERT, first, second);
        assertTrue(insert.execute("1"));
        DynamicObject entry = entry(saved(insert));
        assertEquals(Set.of(first, second), entry.getDynamicObjectCollection("subentryentity").stream()
            .map(s -> s.getLong("taskid")).collect(Collectors.toSet()));
        assertEquals("B2", target(second).getString("billnumber"));
        assertEquals(0, target(second).getInt("pooltype"));

        // Changing the source after the insert has finished lets the rerun below show whether the
        // source is read again.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(first, "task_task");
        changed.set("billnumber", "B1*");
        SaveServiceHelper.update(changed);
        // a finished entry is not run again
        TaskDataSyncBusinessServiceFactory.createServiceByRecordId(saved(insert).getLong("id")).syncData();
        assertEquals("B1", target(first).getString("billnumber"));
        // an update also inserts a listed task that has no target row yet and skips one deleted before the run
        long third = task("B3");
        long gone = task("B4");
        // Saved with "0", so the deletion of gone on the next line happens before the run.
        TaskDataSyncRecordSaveService update = record(false, UPDATE, first, third, gone);
        assertTrue(update.execute("0"));
        DeleteServiceHelper.delete("task_task", new QFilter[] {new QFilter("id", "=", gone)});
        TaskDataSyncBusinessServiceFactory.createServiceByRecordId(saved(update).getLong("id")).syncData();
        // The record still counts as finished although one listed task no longer exists.
        assertEquals("1", saved(update).getString("syncstatus"));
        assertEquals("B1*", target(first).getString("billnumber"));
        assertEquals("B3", target(third).getString("billnumber"));

        assertTrue(record(false, DELETE, second).execute("1"));
        assertNull(target(second));
        assertNotNull(target(first));

        // -1 matches no task, so the run finishes with no entry at all.
        TaskDataSyncRecordSaveService none = record(false, INSERT, -1L);
        assertTrue(none.execute("1"));
        assertEquals("1", saved(none).getString("syncstatus"));
        assertTrue(saved(none).getDynamicObjectCollection("entryentity").isEmpty());
        // Turns an already finished record into a failed one with the given message.
        none.updateFailStatus("stopped");
        assertEquals("2", saved(none).getString("syncstatus"));
        assertEquals("stopped", saved(none).getString("syncmsg"));
    }

    @Test
    void consumerAcksEveryMessageAndRepublishesAFailingBatchUnderThreeRetries() throws SQLException {
        // Clears the queue so that messages left by earlier tests do not add to the delivery
        // count.
        MessageQueue.clear();
        long kept = task("C1");
        // Runs at once, before the table is renamed, so that kept already has a TARGET row.
        assertTrue(record(false, INSERT, kept).execute("1"));
        TaskDataSyncRecordSaveService update = record(false, UPDATE, kept);
        // Only saved, so this record runs during delivery, while the table is missing.
        assertTrue(update.execute("0"));
        TaskDataSyncRecordSaveService finished = record(false, INSERT, -1L);
        finished.execute("0");
        HSTCMqSendHelper.publishToTaskDataSyncQueue(String.valueOf(finished.getBatchNumber()));
        // An empty batch number is published too.
        HSTCMqSendHelper.publishToTaskDataSyncQueue("");

        // the target's table is gone while the queue is delivered, so each run of the batch fails
        renameTargetTable("t_test_synctarget", "t_test_synctarget_gone");
        try {
            // Five deliveries in all, including the two messages published by hand above.
            assertEquals(5, MessageQueue.deliverAll());
        } finally {
            renameTargetTable("t_test_synctarget_gone", "t_test_synctarget");
        }
        // Every message is acked, whether its batch failed, was already finished or was empty.
        assertEquals(5, MessageQueue.acked().size());
        DynamicObject record = saved(update);
        assertEquals("2", record.getString("syncstatus"));
        // Retries stop at 3 and leave the record failed.
        assertEquals(3, record.getInt("retrycount"));
        assertEquals("2", entry(record).getString("targetsyncstatus"));
    }

    @Test
    void mainQueryBlackListCoversListedSharedTableAndUnknownEntities() {
        assertTrue(BizTaskEntityUtil.isBlankMainQuery("task_taskhistory"));
        assertTrue(BizTaskEntityUtil.isBlankMainQuery("test_sharedtasktable"));
        assertTrue(BizTaskEntityUtil.isBlankMainQuery("no_such_entity"));
        assertFalse(BizTaskEntityUtil.isBlankMainQuery(TARGET));
        // The source entity task_task is not on the white list, while TARGET is.
        assertTrue(BizTaskEntityUtil.isWhiteMainQuery(TARGET));
        assertFalse(BizTaskEntityUtil.isWhiteMainQuery("task_task"));
    }

    /**
     * The quotes make H2 use the names exactly as written, so the lowercase names kept under
     * DATABASE_TO_LOWER still match.
     */
    private static void renameTargetTable(String from, String to) throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:kd;DATABASE_TO_LOWER=TRUE");
             Statement statement = conn.createStatement()) {
            statement.execute("alter table \"" + from + "\" rename to \"" + to + "\"");
        }
    }

    private static long task(String billnumber) {
        // pooltype 7 is set on purpose so the full-sync test can show the target does not copy it.
        return id("task_task", "billtype", bill, "billnumber", billnumber, "pooltype", "7");
    }

    /**
     * Every record uses task_task as its source. A null change is passed as a null code, as the
     * full sync requires. List.of throws on a null element, so ids must not contain null.
     */
    private static TaskDataSyncRecordSaveService record(boolean full, TaskRecordDataChangeTypeEnum change, Long... ids) {
        return new TaskDataSyncRecordSaveService.Builder().setTaskEntityNumber("task_task").setFullSync(full)
            .setDataChangeType(change == null ? null : change.getCode()).setIdList(List.of(ids)).build();
    }

    /**
     * Reloads by batch number on each call, so callers see the record as stored at that moment,
     * for example after updateFailStatus.
     */
    private static DynamicObject saved(TaskDataSyncRecordSaveService service) {
        return BusinessDataServiceHelper.loadSingle("hstc_taskdatasyncrecord", "id",
            new QFilter[] {new QFilter("batchnumber", "=", service.getBatchNumber())});
    }

    /**
     * orElseThrow fails the test when the record has no TARGET entry.
     */
    private static DynamicObject entry(DynamicObject record) {
        return record.getDynamicObjectCollection("entryentity").stream()
            .filter(e -> TARGET.equals(e.getString("targetentitynumber"))).findFirst().orElseThrow();
    }

    /**
     * Returns null when TARGET has no row with this id, which is how deletions are checked.
     */
    private static DynamicObject target(long id) {
        return BusinessDataServiceHelper.loadSingle(id, TARGET);
    }
}
