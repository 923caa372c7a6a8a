/*
 * Turns a sync record of the hstc_taskdatasyncrecord entity into the service that processes it,
 * choosing the full-sync or batch-sync implementation from the record's fullsync flag. Both public
 * entry points end in createService, which loads the whole record. The message path first queries
 * a few fields and filters out records that need no more work.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * @Description 任务中心数据同步记录的业务服务工厂
 *
 **/
public class TaskDataSyncBusinessServiceFactory {

    private static final String ENTITY_NUMBER = "hstc_taskdatasyncrecord";

    /**
     * 通过recordId构建业务服务
     *
     * @param recordId
     * @return
     */
    public static BaseTaskDataSyncBusinessService createServiceByRecordId(Long recordId){
        return createService(recordId);
    }

    /**
     * 通过MQ消息构建对应任务视图数据同步记录的业务服务
     *
     * @param message
     * @return
     */
    public static BaseTaskDataSyncBusinessService createServiceByMessage(String message){

        // The message body is the record's batch number. A null or non-numeric message makes
        // parseLong throw NumberFormatException.
        Long batchNumber = Long.parseLong(String.valueOf(message));
        DynamicObject taskdatasyncRecordDy = QueryServiceHelper.queryOne(ENTITY_NUMBER, "id,batchnumber,syncstatus,retrycount", new QFilter[]{
                new QFilter("batchnumber", "=", batchNumber),
        });
        // Null means there is nothing to process: no record, a finished sync status, or three or
        // more retries already made.
        if (taskdatasyncRecordDy == null){
            return null;
        }
        String syncstatus = taskdatasyncRecordDy.getString("syncstatus");
        if (TaskRecordSyncStatusEnum.isFinish(syncstatus)){
            return null;
        }
        int retrycount = taskdatasyncRecordDy.getInt("retrycount");
        if (retrycount >= 3){
            return null;
        }
        Long recordId = taskdatasyncRecordDy.getLong("id");
        return createService(recordId);
    }

    /**
     * 通过recordId创建对应的处理服务
     *
     * @param recordId
     * @return
     */
    public static BaseTaskDataSyncBusinessService createService(Long recordId){

        // The query above reads only four fields, while the chosen service is handed this fully
        // loaded record.
        DynamicObject taskdatasyncRecordDy = BusinessDataServiceHelper.loadSingle(recordId, ENTITY_NUMBER);

        boolean isFullsync = taskdatasyncRecordDy.getBoolean("fullsync");

        if (isFullsync){
            // 全量同步
            return new FullTaskDataSyncBusinessService(taskdatasyncRecordDy);
        }else {
            // 批量同步
            return new BatchTaskDataSyncBusinessService(taskdatasyncRecordDy);
        }

    }

}
