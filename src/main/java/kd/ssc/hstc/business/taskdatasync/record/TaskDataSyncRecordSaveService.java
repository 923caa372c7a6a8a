/*
 * Records one batch of task data synchronisation in hstc_taskdatasyncrecord and then triggers the
 * sync itself. A Builder fills the task entity, change type, full-sync flag and id list and
 * assigns a fresh batch number. execute saves the record first, and then sendMessage either runs a
 * sync service in-process or publishes the batch number to the sync queue. The inner Parser reads
 * the outer fields to work out which business task entities each batch touches. The entity map it
 * returns is kept in a field so that getMqMessage can later decide whether there is anything to
 * send, so saving must come before sending.
 */
package kd.ssc.hstc.business.taskdatasync.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.ssc.hstc.mq.HSTCMqSendHelper;
import kd.ssc.hstc.business.taskdatasync.service.BaseTaskDataSyncBusinessService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessServiceFactory;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordDataChangeTypeEnum;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

public class TaskDataSyncRecordSaveService implements Serializable {

    private static final Log LOG = LogFactory.getLog(TaskDataSyncRecordSaveService.class);

    /**
     * When sendMessage receives this value, it runs the sync synchronously instead of publishing
     * to the queue.
     */
    private static final String SEND_SERVICE = "1";

    private String taskEntityNumber;
    private String dataChangeType;
    private Boolean isFullSync;
    private List<Long> idList;
    private Long batchNumber;
    /**
     * Set only by the batch save path; getMqMessage reads it, so in non-full mode that call must
     * come after saveTaskDataSyncRecord.
     */
    private Map<String, List<Long>> targetEntityTaskIdListMap;
    private boolean saveSuccess = true;

    public void saveTaskDataSyncRecord() {
        try {
            if (isFullSync) {
                // 全量
                saveFullTaskDataSyncRecord();
            } else {
                saveBatchTaskDataSyncRecord();
            }
        } catch (Exception e) {
            // Every row saved under this batch number is deleted before the exception is rethrown,
            // so a failed save leaves no partial record behind. Because the exception propagates,
            // execute only reaches its message step after a successful save.
            saveSuccess = false;
            LOG.error(e.getMessage(), e);
            deleteTaskDataSyncRecord();
            throw e;
        }
    }

    /**
     * 保存失败时删除本批次的同步记录
     */
    private void deleteTaskDataSyncRecord() {
        if (!saveSuccess) {
            LOG.info("TaskDataSyncRecordService save error. delete batchnumber:{}", batchNumber);
            DeleteServiceHelper.delete("hstc_taskdatasyncrecord", new QFilter[]{new QFilter("batchnumber", "=", batchNumber)});
        }
    }

    /**
     * Full sync writes one entry row for each enabled business task entity, with a count of 0 and
     * no task subentries. This save runs in the caller's transaction.
     */
    private void saveFullTaskDataSyncRecord() {
        DynamicObject taskdataSyncRecordDy = createNewRecordDy();
        DynamicObjectCollection entryentity = taskdataSyncRecordDy.getDynamicObjectCollection("entryentity");
        List<String> bizTaskEntityList = new Parser().getFullBizTaskEntityList();
        for (String bizTaskEntity : bizTaskEntityList) {
            DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
            DynamicObject row = (DynamicObject) entryentityType.createInstance();
            // 目标实体
            row.set("targetentitynumber", bizTaskEntity);
            row.set("targetdatacount", 0);
            // 目标实体同步状态 工作中
            row.set("targetsyncstatus", TaskRecordSyncStatusEnum.WORKING.getCode());
            entryentity.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{taskdataSyncRecordDy});
    }

    private void saveBatchTaskDataSyncRecord() {
        DynamicObject taskdataSyncRecordDy = createNewRecordDy();
        // datacount is the size of the incoming id list, which can be larger than the number of
        // task ids that end up in subentries, because ids that match no target entity are dropped.
        taskdataSyncRecordDy.set("datacount", idList.size());
        DynamicObjectCollection entryentity = taskdataSyncRecordDy.getDynamicObjectCollection("entryentity");
        Map<String, List<Long>> targetEntityTaskIdListMap = setAndGetTargetEntityMap();
        // An empty map means no id matched a target entity. The record is then saved as already
        // finished, and getMqMessage returns an empty string, so no message is sent.
        if (targetEntityTaskIdListMap.isEmpty()) {
            // 没有需要同步的数据，直接置为完成
            taskdataSyncRecordDy.set("syncstatus", TaskRecordSyncStatusEnum.FINISH.getCode());
            taskdataSyncRecordDy.set("syncmsg", "not data need sync.");
            taskdataSyncRecordDy.set("taskfinishtime", new Date());
        } else {

            for (Map.Entry<String, List<Long>> targetEntityEntry : targetEntityTaskIdListMap.entrySet()) {
                String targetEntity = targetEntityEntry.getKey();
                List<Long> taskIdList = targetEntityEntry.getValue();
                DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
                DynamicObject row = (DynamicObject) entryentityType.createInstance();
                // 目标实体
                row.set("targetentitynumber", targetEntity);
                row.set("targetdatacount", taskIdList.size());
                // 目标实体同步状态 工作中
                row.set("targetsyncstatus", TaskRecordSyncStatusEnum.WORKING.getCode());
                entryentity.add(row);
                DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                DynamicObjectType subentryentityType = subentryentity.getDynamicObjectType();
                // Each target entity row gets one subentry per task id mapped to it, and
                // targetdatacount equals the number of those subentries.
                for (Long taskId : taskIdList) {
                    DynamicObject subRow = (DynamicObject) subentryentityType.createInstance();
                    subRow.set("taskid", taskId);
                    subentryentity.add(subRow);
                }

            }
        }
        // 独立事务保存
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{taskdataSyncRecordDy});
            } catch (Exception exception) {
                LOG.error("TaskDataSyncRecordSaveService.saveBatchTaskDataSyncRecord ", exception);
                txHandle.markRollback();
                // 回滚后继续向外抛出
                throw exception;
            }
        }

    }

    private Map<String, List<Long>> setAndGetTargetEntityMap() {
        // The map is returned and also cached in the field used by getMqMessage.
        Map<String, List<Long>> targetEntityTaskIdListMap = new Parser().getBatchTargetEntityMap();
        this.targetEntityTaskIdListMap = targetEntityTaskIdListMap;
        return targetEntityTaskIdListMap;
    }

    /**
     * Fills the header fields shared by both modes; status starts as working and the retry count
     * starts at 0.
     */
    private DynamicObject createNewRecordDy() {
        DynamicObject taskdataSyncRecordDy = BusinessDataServiceHelper.newDynamicObject("hstc_taskdatasyncrecord");
        taskdataSyncRecordDy.set("batchnumber", batchNumber);
        // 任务处理实体
        taskdataSyncRecordDy.set("taskentitynumber", taskEntityNumber);
        // 是否全量
        taskdataSyncRecordDy.set("fullsync", isFullSync);
        // 数据变更方式
        taskdataSyncRecordDy.set("datachangetype", dataChangeType);
        // 同步状态
        taskdataSyncRecordDy.set("syncstatus", TaskRecordSyncStatusEnum.WORKING.getCode());
        // 任务开始时间
        taskdataSyncRecordDy.set("taskstarttime", new Date());
        // 重试次数
        taskdataSyncRecordDy.set("retrycount", 0);
        setCreatAndUpdate(taskdataSyncRecordDy);
        return taskdataSyncRecordDy;
    }

    private void setCreatAndUpdate(DynamicObject taskdataSyncRecordDy) {
        taskdataSyncRecordDy.set("creator", RequestContext.get().getCurrUserId());
        taskdataSyncRecordDy.set("modifier", RequestContext.get().getCurrUserId());
        taskdataSyncRecordDy.set("createtime", new Date());
        taskdataSyncRecordDy.set("modifytime", new Date());
    }

    public void updateFailStatus(String errMsg) {
        // The record is found through its batch number, and nothing happens if no record exists
        // for it.
        DynamicObject updateDy = BusinessDataServiceHelper.loadSingle("hstc_taskdatasyncrecord", "id,syncstatus,syncmsg", new QFilter[]{new QFilter("batchnumber", "=", batchNumber)});
        if (updateDy != null) {
            updateDy.set("syncstatus", TaskRecordSyncStatusEnum.FAIL.getCode());
            updateDy.set("syncmsg", errMsg);
            SaveServiceHelper.update(updateDy);
        }
    }

    /**
     * @return 如果为空，就是非全量，且没有数据需要同步
     */
    public String getMqMessage() {
        // The batch number, rendered as a string, is the message body; an empty string means there
        // is nothing to sync.
        if (!isFullSync && targetEntityTaskIdListMap.isEmpty()) {
            return "";
        }
        return getBatchNumber() + "";
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    @Override
    public String toString() {
        // Leaves out the target entity map and the save flag.
        return "TaskDataSyncDTO{"
                + "taskEntityNumber='" + taskEntityNumber + '\''
                + ", dataChangeType='" + dataChangeType + '\''
                + ", isFullSync=" + isFullSync
                + ", idList=" + idList
                + ", batchNumber=" + batchNumber
                + '}';
    }

    public boolean isSaveSuccess() {
        return saveSuccess;
    }

    public boolean execute(String sendToService) {
        Long batchNumber = getBatchNumber();
        LOG.info("SSCTaskSyncDataServiceImpl syncData batchNumber:{}", batchNumber);
        // 1. 记录日志
        saveTaskDataSyncRecord();
        if (isSaveSuccess()) {
            // 2.发队列消息
            return sendMessage(sendToService);
        }
        return false;
    }


    private boolean sendMessage(String sendToService) {
        String mqMessage = getMqMessage();
        if (StringUtils.isEmpty(mqMessage)) {
            // 没有数据需要同步
            return true;
        }
        // The in-process path is taken only when the factory returns a service for the message. It
        // then reports whether the returned record's syncstatus counts as finished. In every other
        // case the message is published and true is returned.
        if (StringUtils.equals(SEND_SERVICE, sendToService)) {
            // 按调用服务处理
            BaseTaskDataSyncBusinessService service = TaskDataSyncBusinessServiceFactory.createServiceByMessage(mqMessage);
            if (service != null) {
                DynamicObject updateRecordDy = service.syncData();
                String syncstatus = updateRecordDy.getString("syncstatus");
                return TaskRecordSyncStatusEnum.isFinish(syncstatus);
            }
        }
        // 默认发消息
        HSTCMqSendHelper.publishToTaskDataSyncQueue(mqMessage);
        return true;
    }


    public static class Builder {
        private String taskEntityNumber;
        private String dataChangeType;
        private Boolean isFullSync;
        private List<Long> idList;

        public Builder setTaskEntityNumber(String taskEntityNumber) {
            this.taskEntityNumber = taskEntityNumber;
            return this;
        }

        public Builder setDataChangeType(String dataChangeType) {
            this.dataChangeType = dataChangeType;
            return this;
        }

        public Builder setFullSync(Boolean fullSync) {
            isFullSync = fullSync;
            return this;
        }

        public Builder setIdList(List<Long> idList) {
            this.idList = idList;
            return this;
        }

        /**
         * build
         *
         * @return TaskDataSyncRecordSaveService
         */
        public TaskDataSyncRecordSaveService build() {
            TaskDataSyncRecordSaveService dto = new TaskDataSyncRecordSaveService();
            dto.taskEntityNumber = this.taskEntityNumber;
            // 数据变更方式
            dto.dataChangeType = this.dataChangeType;
            // 是否全量同步
            dto.isFullSync = isFullSync == null ? false : this.isFullSync;
            // 本次同步数据ID列表
            dto.idList = this.idList == null ? new ArrayList<Long>(10) : this.idList;
            // 此次同步批号
            dto.batchNumber = ID.genLongId();
            return dto;
        }
    }

    /**
     * 根据任务实体解析需要同步的业务实体
     */
    private class Parser {
        /**
         * 是否为处理中任务实体 task_task
         */
        protected boolean ifProcssing;

        public Parser() {
            // Chooses which field set the lookups read: taskentity and mainquery for task_task, or
            // taskhistoryentity and mainqueryh for any other task entity.
            this.ifProcssing = StringUtils.equals(taskEntityNumber, "task_task");
        }


        /**
         * 获取全部已启用的业务任务实体
         */
        private List<String> getFullBizTaskEntityList() {
            String bizTaskEntityField = ifProcssing ? "taskentity" : "taskhistoryentity";
            // Only business task entities that are enabled and in status C are considered;
            // BizTaskEntityUtil.isWhiteMainQuery then filters the entity numbers further.
            DynamicObjectCollection bizTaskEntityDyColl = QueryServiceHelper.query("hstc_biztaskentity", bizTaskEntityField, new QFilter[]{
                    new QFilter("enable", "=", "1"),
                    new QFilter("status", "=", "C"),
            });

            if (bizTaskEntityDyColl.isEmpty()) {
                LOG.info("{}: ssctasksyncdata getFullBizTaskEntityList is empty.", batchNumber);
                return new ArrayList<>();
            }
            List<String> bizTaskEntityList = bizTaskEntityDyColl.stream().filter(bizTaskEntityDy ->
                    BizTaskEntityUtil.isWhiteMainQuery(bizTaskEntityDy.getString(bizTaskEntityField))

            ).map(
                    bizTaskEntityDy ->
                            bizTaskEntityDy.getString(bizTaskEntityField)
            ).collect(Collectors.toList());
            if (bizTaskEntityList.isEmpty()) {
                LOG.info("{}: ssctasksyncdata getFullBizTaskEntityList is empty. taskEntityNumber：{} ", batchNumber, taskEntityNumber);
                return new ArrayList<>();
            }
            return bizTaskEntityList;
        }

        /**
         * 根据id列表和数据变更类型获取目标实体列表 按业务实体分组
         */
        public Map<String, List<Long>> getBatchTargetEntityMap() {
            Map<String, List<Long>> targetEntityNumberMap = new HashMap<>(16);
            // Any change type other than DELETE takes the insert/update path.
            if (StringUtils.equals(TaskRecordDataChangeTypeEnum.DELETE.getCode(), dataChangeType)) {
                // 删除时ID无法直接在任务表中查询到有哪些任务删除了 只能遍历出含有这些ID的业务实体
                getDeleteBatchTargetEntityMap(targetEntityNumberMap);
            } else {
                // 新增和更新
                getInsertOrUpdateBatchTargetEntityMap(targetEntityNumberMap);
            }
            LOG.info("{}: ssctasksyncdata targetEntityNumberMap.keySet:{}", batchNumber, targetEntityNumberMap.keySet());
            return targetEntityNumberMap;
        }

        /**
         * 新增和更新时，根据业务单据id，及单据类型，来更新业务实体
         */
        private void getInsertOrUpdateBatchTargetEntityMap(Map<String, List<Long>> targetEntityNumberMap) {
            // Tasks are looked up by id in the task entity itself; ids that are not found there
            // add nothing. Task ids are then grouped by the id of their bill type.
            DynamicObjectCollection taskDyColl = QueryServiceHelper.query(taskEntityNumber, "id,billtype.id", new QFilter[]{
                    new QFilter("id", "in", idList)
            });
            // 按业务单据分组
            Map<Long, List<Long>> taskbillDyTaskIdListMap = taskDyColl.stream().collect(Collectors.groupingBy(
                    taskDy -> taskDy.getLong("billtype.id"), Collectors.mapping(taskDy -> taskDy.getLong("id"), Collectors.toList()))
            );
            // 拿到所有的业务类型
            Set<Long> billtypeIdSet = taskbillDyTaskIdListMap.keySet();

            //实体地址 mainqueryh/mainquery
            String targetEntityField = ifProcssing ? "taskpool.mainquery.number" : "taskpool.mainqueryh.number";
            // 拿到所有业务类型中的业务实体
            DynamicObjectCollection taskbillDyColl = QueryServiceHelper.query("task_taskbill", "id," + targetEntityField, new QFilter[]{
                    new QFilter("id", "in", billtypeIdSet)
            });

            // 按业务实体分组，找到需要更新的实体及其相关联的所有任务id
            Map<String, List<Long>> targetEntityNumberTaskBillIdListMap = taskbillDyColl.stream().filter(taskDy ->
                    BizTaskEntityUtil.isWhiteMainQuery(taskDy.getString(targetEntityField))

            ).collect(Collectors.groupingBy(taskDy -> taskDy.getString(
                    targetEntityField), Collectors.mapping(taskDy -> taskDy.getLong("id"), Collectors.toList())));
            // 现在数据是按业务实体编号关联业务单据id关联任务ID
            // 目标是需要知道业务实体是与哪些任务ID相关联
            for (Map.Entry<String, List<Long>> entry : targetEntityNumberTaskBillIdListMap.entrySet()) {
                String targetEntityNumber = entry.getKey();
                List<Long> targetTaskIdList = targetEntityNumberMap.get(targetEntityNumber);
                if (CollectionUtils.isEmpty(targetTaskIdList)) {
                    targetTaskIdList = new ArrayList<>();
                }
                List<Long> taskBillIdList = entry.getValue();
                // 根据业务单据id，找到该业务实体所关联的任务ID
                for (Long taskBillId : taskBillIdList) {
                    List<Long> taskIdList = taskbillDyTaskIdListMap.get(taskBillId);
                    targetTaskIdList.addAll(taskIdList);
                }
                targetEntityNumberMap.put(targetEntityNumber, targetTaskIdList);
            }
        }

        /**
         * 根据ID从所有业务实体中找包含的业务实体
         */
        private void getDeleteBatchTargetEntityMap(Map<String, List<Long>> targetEntityNumberMap) {
            // Each business entity is queried for the ids in turn. Found ids are removed from the
            // pending set, and the loop stops once none remain. Example: pending {1, 2, 3}; entity
            // A holds 1 and 2, giving A -> [1, 2] with {3} left; entity B holds 3, giving B ->
            // [3], and the loop stops.
            List<String> bizTaskEntityList = getFullBizTaskEntityList();
            Set<Long> idListSet = new HashSet<>(idList);
            // 根据id到业务实体查询，找包括该id的实体把他保存下来
            for (String bizTaskEntity : bizTaskEntityList) {
                DynamicObjectCollection bizTaskEntityDyColl = null;
                try {
                    bizTaskEntityDyColl = QueryServiceHelper.query(bizTaskEntity, "id", new QFilter[]{new QFilter("id", "in", idListSet)});
                } catch (Exception e) {
                    LOG.warn("{}: ssctasksyncdata getDeleteBatchTargetEntityMap query bizTaskEntity:{} error. {}",
                            batchNumber, bizTaskEntity, e);
                    // 查询失败时跳过该实体
                    continue;
                }
                if (bizTaskEntityDyColl.isEmpty()) {
                    continue;
                }
                List<Long> bizTaskIdList = bizTaskEntityDyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                targetEntityNumberMap.put(bizTaskEntity, bizTaskIdList);
                bizTaskIdList.forEach(idListSet::remove);
                if (idListSet.isEmpty()) {
                    break;
                }
            }
            // Ids that no entity held are only logged and are not recorded anywhere.
            if (!idListSet.isEmpty()) {
                LOG.info("{}: ssctasksyncdata getDeleteBatchTargetEntityMap not match idList:{} ",
                        batchNumber, idListSet);
            }
        }
    }


}
