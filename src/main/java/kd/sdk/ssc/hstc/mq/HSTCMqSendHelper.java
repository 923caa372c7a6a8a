/*
 * Holds the name of the task data sync queue and sends text messages to it through the platform
 * MessageQueue.
 */
package kd.sdk.ssc.hstc.mq;

import kd.bos.mq.MessageQueue;

/**
 * 共享任务消息发送
 */
public class HSTCMqSendHelper {

    /** 任务数据同步队列 */
    public static final String TASK_DATA_SYNC_QUEUE = "hstc_taskdatasync_queue";

    /**
     * Only static members, so no instances are made.
     */
    private HSTCMqSendHelper() {
    }

    /**
     * 发送消息到任务数据同步队列
     */
    public static void publishToTaskDataSyncQueue(String message) {
        MessageQueue.publish(TASK_DATA_SYNC_QUEUE, message);
    }
}
