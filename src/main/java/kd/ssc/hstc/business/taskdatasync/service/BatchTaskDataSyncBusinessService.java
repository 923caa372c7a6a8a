/*
 * Runs a sync record that carries explicit task ids. Each entry names a target entity and holds
 * sub-rows of task ids, and the record's change type decides whether those ids are deleted,
 * inserted or updated in the target. doSyncData picks one action from the change type and hands it
 * to a private loop, which applies it to every entry not yet finished and records that entry's
 * status, time and message. A failure on one entry is caught and marks only that entry failed,
 * while the remaining entries still run. It also clears syncStatus, so the base class marks the
 * whole record failed.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * @program: SSC
 * @description: 批量待办复制数据
 */
public class BatchTaskDataSyncBusinessService extends BaseTaskDataSyncBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BatchTaskDataSyncBusinessService.class);

    public BatchTaskDataSyncBusinessService(DynamicObject taskdataSyncRecordDy) {
        super(taskdataSyncRecordDy);
    }

    @Override
    public void doSyncData() {
        // An empty entry list returns without error, so syncStatus stays true and the record is
        // marked finished.
        if (CollectionUtils.isEmpty(this.taskdataSyncRecordEntryEntityDyColl)) {
            LOGGER.info("{}: ssctasksyncdata BatchTask.doSyncData taskdataSyncRecordEntryEntityDyColl isEmpty.", this.batchNumber);
            return;
        }

        if (StringUtils.equals(TaskRecordDataChangeTypeEnum.DELETE.getCode(), this.dataChangeType)) { // 删除批次任务
            doSyncData((targetEntityNumber, taskIdList) -> {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: ssctasksyncdata BatchTask.deleteDataBatch. taskId:{}, dataChangeType:{}, targetEntityNumber:{}", this.batchNumber, taskIdList, this.dataChangeType, targetEntityNumber);
                }
                deleteData(targetEntityNumber, taskIdList);
            });
        } else if (StringUtils.equals(TaskRecordDataChangeTypeEnum.INSERT.getCode(), this.dataChangeType)) { // 新增批次任务
            doSyncData((targetEntityNumber, taskIdList) -> {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: ssctasksyncdata BatchTask.insertDataBatch. taskId:{}, dataChangeType:{}, targetEntityNumber:{}", this.batchNumber, taskIdList, this.dataChangeType, targetEntityNumber);
                }
                insertData(targetEntityNumber, taskIdList);
            });
        } else if (StringUtils.equals(TaskRecordDataChangeTypeEnum.UPDATE.getCode(), this.dataChangeType)) { // 修改批次任务
            doSyncData((targetEntityNumber, taskIdList) -> {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: ssctasksyncdata BatchTask.updateDataBatch. taskId:{}, dataChangeType:{}, targetEntityNumber:{}", this.batchNumber, taskIdList, this.dataChangeType, targetEntityNumber);
                }
                updateData(targetEntityNumber, taskIdList);
            });
        } else {
            // An unknown change type is only logged: nothing is synced and the record still ends
            // as finished.
            LOGGER.info("{}: ssctasksyncdata BatchTask.doSyncData not support dataChangeType:{}", this.batchNumber, this.dataChangeType);
        }
    }

    /**
     * 复制数据业务逻辑处理方法
     * @param function 函数
     */
    private void doSyncData(TaskDataSyncFunctionInterface function) {
        // 流程记录 子项集合
        for (DynamicObject entryentity : this.taskdataSyncRecordEntryEntityDyColl) {
            // 子项 目标表编码
            String targetEntityNumber = entryentity.getString("targetentitynumber");
            // 子项 子项id列表
            List<Long> taskIdList = entryentity.getDynamicObjectCollection("subentryentity").stream().map(subDy -> subDy.getLong("taskid")).collect(Collectors.toList());
            // 子项 目标同步状态
            String targetsyncstatus = entryentity.getString("targetsyncstatus");
            // Entries already finished are skipped, so running a failed record again redoes only
            // the targets that are not finished.
            if (TaskRecordSyncStatusEnum.isFinish(targetsyncstatus)) { // 已成功不处理
                continue;
            }

            // When the target has no usable main query, the entry gets a message naming the table.
            // Its status is left unchanged and syncStatus is not cleared.
            if (BizTaskEntityUtil.isBlankMainQuery(targetEntityNumber)) { // 实体应用不存在
                String tableName = BizTaskEntityService.getInstance().queryBizTaskTableNumberByTaskEntity(targetEntityNumber, this.ifProcssing);
                // 子项 目标同步信息
                entryentity.set("targetsyncmsg", String.format("isBlankMainQuery. tableName:%s", tableName));
            } else {
                try {
                    // Any exception from the chosen action, including one rethrown by doSaveData,
                    // is caught below and recorded on this entry only.
                    function.apply(targetEntityNumber, taskIdList);
                    // 子项 目标同步状态
                    entryentity.set("targetsyncstatus", TaskRecordSyncStatusEnum.FINISH.getCode());
                    // 子项 目标完成时间
                    entryentity.set("targetfinishtime", new Date());
                    // 子项 目标同步信息
                    entryentity.set("targetsyncmsg", "");
                } catch (Exception e) {
                    LOGGER.error(this.batchNumber + ": " + e.getMessage(), e);
                    // 子项 目标同步状态
                    entryentity.set("targetsyncstatus", TaskRecordSyncStatusEnum.FAIL.getCode());
                    // 子项 目标同步信息
                    entryentity.set("targetsyncmsg", "BatchTask.doSyncData fail.");
                    // Clearing the shared flag makes updateRecord mark the whole record failed
                    // even though the other entries went on.
                    this.syncStatus = false;
                }
            }
        }
    }
}
