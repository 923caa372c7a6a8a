/*
 * Drives the data sync for one sync record per message. The message body is parsed as a batch
 * number, and the matching row of hstc_taskdatasyncrecord is read. The sync runs only when that
 * record exists, is not finished and has a retrycount below MAX_RETRYCOUNT. After the sync,
 * doOnMessage republishes the same batch number while the updated record is still unfinished and
 * under the limit, so one batch may pass through this consumer several times. Each delivery is
 * acknowledged on every path, so repeats come only from that republish.
 */
package kd.ssc.hstc.business.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sdk.ssc.hstc.mq.HSTCMqSendHelper;
import kd.ssc.hstc.business.taskdatasync.service.BaseTaskDataSyncBusinessService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessServiceFactory;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * MQ消息--任务数据同步，消费者消费
 */
public class TaskDataSyncConsumer extends HRMessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(TaskDataSyncConsumer.class);
    /**
     * Bounds both the check before syncing and the republish test in doOnMessage. For example, a
     * record whose retrycount has reached 3 is acknowledged and left unsynced.
     */
    private static final int MAX_RETRYCOUNT = 3;

    @Override
    public void consumeMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        LOGGER.info("TaskDataSyncConsumer onMessage. message:{}, messageId:{}, isResend:{}", message, messageId, isResend);
        // Blank bodies are acknowledged at once, before the numeric parse below.
        if (StringUtils.isBlank(message + "")) {
            LOGGER.info("TaskDataSyncConsumer message is null.");
            messageAcker.ack(messageId);
            return;
        }
        Long batchNumber = Long.parseLong(String.valueOf(message));
        DynamicObject taskdatasyncRecordDy = QueryServiceHelper.queryOne("hstc_taskdatasyncrecord",
            "id,batchnumber,syncstatus,retrycount", new QFilter[] {new QFilter("batchnumber", "=", batchNumber)});
        if (taskdatasyncRecordDy == null) {
            LOGGER.info("TaskDataSyncConsumer taskdatasyncRecordDy is null.");
            messageAcker.ack(messageId);
            return;
        }
        String syncstatus = taskdatasyncRecordDy.getString("syncstatus");
        if (TaskRecordSyncStatusEnum.isFinish(syncstatus)) {
            LOGGER.info("TaskDataSyncConsumer ack syncstatus:{}.", syncstatus);
            messageAcker.ack(messageId);
            return;
        }
        int retrycount = taskdatasyncRecordDy.getInt("retrycount");
        if (retrycount >= MAX_RETRYCOUNT) {
            LOGGER.info("TaskDataSyncConsumer ack retrycount:{}.", retrycount);
            messageAcker.ack(messageId);
            return;
        }
        try {
            // 处理的消息
            Long recordId = taskdatasyncRecordDy.getLong("id");
            // The ack in finally also covers a sync that throws. The exception then leaves this
            // method, and no republish happens for that run.
            doOnMessage(recordId);
        } finally {
            messageAcker.ack(messageId);
        }
    }

    /**
     * 处理mq消息，未完成且未超过重试次数时重新发送消息
     * 
     * @param recordId 同步记录id
     */
    private static void doOnMessage(Long recordId) {
        BaseTaskDataSyncBusinessService service = TaskDataSyncBusinessServiceFactory.createService(recordId);
        DynamicObject updateRecordDy = service.syncData();
        String syncstatus = updateRecordDy.getString("syncstatus");
        int retrycount = updateRecordDy.getInt("retrycount");
        // This tests the record returned by syncData, not the one read in consumeMessage. For
        // example, an unfinished record with retrycount 2 is republished, while one with 3 is not.
        // This class never raises retrycount itself, so the repeats end when the sync reports
        // finish or the record reaches the limit.
        if (!TaskRecordSyncStatusEnum.isFinish(syncstatus) && retrycount < MAX_RETRYCOUNT) {
            String mqMessage = String.valueOf(updateRecordDy.getLong("batchnumber"));
            LOGGER.info("TaskDataSyncConsumer message done syncstatus:{}, retrycount:{}, retry sendMessage:{}.", syncstatus,
                retrycount, mqMessage);
            HSTCMqSendHelper.publishToTaskDataSyncQueue(mqMessage);
        }
    }

}
