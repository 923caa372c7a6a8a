/*
 * Rebuilds each target report entity from scratch. For every unfinished entry it deletes all
 * target rows, finds every task whose bill type's task-pool main query is that target, and inserts
 * copies of those tasks. Each entry runs in its own try, so a failing target sets only its own
 * status to failed and clears syncStatus. Task ids come from a query on task_taskbill followed by
 * a query on the task entity, using the main query field chosen by ifProcssing. The number of ids
 * handed to insertData for each successful target is summed into the record's datacount.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * @program: SSC
 * @description: 全量待办复制数据
 */
public class FullTaskDataSyncBusinessService extends BaseTaskDataSyncBusinessService{

    private static final Log LOG = LogFactory.getLog(FullTaskDataSyncBusinessService.class);

    public FullTaskDataSyncBusinessService(DynamicObject taskdataSyncRecordDy) {
        super(taskdataSyncRecordDy);
    }

    @Override
    public void doSyncData() {
        // Returning here leaves datacount unset and syncStatus true, so the record is marked
        // finished.
        if (this.taskdataSyncRecordEntryEntityDyColl.isEmpty()) {// 没有目标报表数据，无需同步任何数据
            LOG.info("{}: ssctasksyncdata FullTask.doSyncData taskdataSyncRecordEntryEntityDyColl is empty. taskEntityNumber：{} ", this.batchNumber, this.taskEntityNumber);
            return;
        }
        int dataCount = 0; // 处理待办数量
        // 流程记录 子项集合
        for (DynamicObject entryentity : this.taskdataSyncRecordEntryEntityDyColl) {
            String targetsyncstatus = entryentity.getString("targetsyncstatus");
            if (TaskRecordSyncStatusEnum.isFinish(targetsyncstatus)) { // 已成功不处理
                continue;
            }

            // 子项 目标表编码
            String targetEntityNumber = entryentity.getString("targetentitynumber");
            // A target without a usable main query is neither cleared nor counted. Only its
            // message is set, and its status is left as it was.
            if (BizTaskEntityUtil.isBlankMainQuery(targetEntityNumber)) { // 实体应用不存在
                LOG.info("{}: ssctasksyncdata FullTask.doFullSyncData isBlankMainQuery targetEntityNumber:{}.", this.batchNumber, targetEntityNumber);

                String tableName = BizTaskEntityService.getInstance().queryBizTaskTableNumberByTaskEntity(targetEntityNumber, this.ifProcssing);
                // 子项 目标同步信息
                entryentity.set("targetsyncmsg", String.format("isBlankMainQuery. tableName:%s", tableName));
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: ssctasksyncdata FullTask.doFullSyncData targetEntityNumber:{}.", this.batchNumber, targetEntityNumber);
                }

                // 执行全量复制
                dataCount += doFullSyncData(entryentity);
            }
        }
        // Counts only targets rebuilt in this run; entries skipped as finished, or that failed,
        // add nothing.
        this.taskdataSyncRecordDy.set("datacount", dataCount);
    }

    /**
     * Returns the number of ids handed to insertData for this target, or 0 on any failure. The
     * delete of every target row runs before the id lookup and insert, so if a later step throws,
     * the target stays emptied until a later run rebuilds it.
     */
    private int doFullSyncData(DynamicObject entryentity) {
        try {
            // 子项 目标表编码
            String targetEntityNumber = entryentity.getString("targetentitynumber");

            // 删除目标报表全部数据
            DeleteServiceHelper.delete(targetEntityNumber, new QFilter[]{QFilter.of("1 = 1")});
            // 根据目标表编码，拼接查询任务id列表
            List<Long> taskIdList = getTaskIdByTargetEntityNumber(targetEntityNumber);
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: ssctasksyncdata FullTask.doFullSaveSyncData,taskIdList.size:{}, targetEntityNumber:{}", this.batchNumber, taskIdList.size(), targetEntityNumber);
            }
            // 新增数据
            insertData(targetEntityNumber, taskIdList);

            // 目标数据数量
            int targetDataCount = taskIdList.size();
            // 同步成功
            // 子项 目标数据数量
            entryentity.set("targetdatacount", targetDataCount);
            // 子项 目标同步状态
            entryentity.set("targetsyncstatus", TaskRecordSyncStatusEnum.FINISH.getCode());
            // 子项 目标完成时间
            entryentity.set("targetfinishtime", new Date());
            // 子项 目标同步信息
            entryentity.set("targetsyncmsg", "");
            // This count is the number of ids handed to insertData, not the number of rows the
            // save reported.
            return targetDataCount;
        } catch (Exception e) {
            LOG.error(this.batchNumber + ": " + e.getMessage(), e);
            // 子项 目标同步状态
            entryentity.set("targetsyncstatus", TaskRecordSyncStatusEnum.FAIL.getCode());
            // 子项 目标同步信息
            entryentity.set("targetsyncmsg", "FullTask.doSyncData fail.");
            this.syncStatus = false;
            return 0;
        }
    }

    /**
     * 根据工作池主查询实体编码获取待办id列表
     * @param targetEntityNumber 目标实体编码
     * @return id列表
     */
    private List<Long> getTaskIdByTargetEntityNumber(String targetEntityNumber) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}: ssctasksyncdata FullTask.getTaskIdByTargetEntityNumber taskEntityNumber：{} , targetEntityNumber:{}", this.batchNumber, this.taskEntityNumber, targetEntityNumber);
        }

        // Uses mainquery for the task_task entity and mainqueryh for any other task entity.
        String taskpoolMainQueryField = this.ifProcssing ? "taskpool.mainquery.number" : "taskpool.mainqueryh.number"; // 工作池 主查询实体

        // 待办单据类型id
        DynamicObjectCollection taskbillDyColl = QueryServiceHelper.query("task_taskbill",
                "id," + taskpoolMainQueryField,
                new QFilter[]{new QFilter(taskpoolMainQueryField, "=", targetEntityNumber)});
        // No bill type points at this target, so after the delete the target stays empty and 0 is
        // reported.
        if (taskbillDyColl.isEmpty()) { // 未使用该实体编码不进行处理
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: ssctasksyncdata FullTask.getTaskIdByTargetEntityNumber taskbillDyColl is empty.", this.batchNumber);
            }
            return new ArrayList<>();
        }
        // 待办单据类型id列表
        List<Long> taskBillIdList = taskbillDyColl.stream().map(taskDy -> taskDy.getLong("id")).collect(Collectors.toList());

        // 待办任务id
        DynamicObjectCollection taskDyColl = QueryServiceHelper.query(this.taskEntityNumber, "id,billtype.id",
                new QFilter[]{new QFilter("billtype.id", "in", taskBillIdList)});
        // Bill types exist but have no tasks in this task entity, which also leaves the target
        // empty.
        if (taskDyColl.isEmpty()) { // 未配置待办不进行处理
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: ssctasksyncdata FullTask.getTaskIdByTargetEntityNumber taskDyColl is empty.", this.batchNumber);
            }
            return new ArrayList<>();
        }
        // Groups task ids by bill type, then concatenates the groups in the bill-type order of the
        // first query; bill types without tasks add nothing. For example, bill types [7, 9] with
        // tasks {9: [101], 7: [100, 102]} give [100, 102, 101].
        Map<Long, List<Long>> taskbillIdTaskIdListMap = taskDyColl.stream().collect(Collectors.groupingBy(taskDy -> taskDy.getLong("billtype.id"), Collectors.mapping(taskDy -> taskDy.getLong("id"), Collectors.toList())));
        List<Long> targetTaskIdList = new ArrayList<>();
        for (Long taskBillId : taskBillIdList) {
            List<Long> taskIdList = taskbillIdTaskIdListMap.getOrDefault(taskBillId, new ArrayList<>(10));
            targetTaskIdList.addAll(taskIdList);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("{}: ssctasksyncdata FullTask.getTaskIdByTargetEntityNumber init finish. targetEntityNumber:{}", this.batchNumber, targetEntityNumber);
        }
        return targetTaskIdList;
    }

}
