/*
 * Copies task rows from the task entity named in a sync record into target report entities, then
 * writes the outcome back to that record. A subclass implements doSyncData and calls deleteData,
 * insertData or updateData. Each of these goes through splitData, so a target is handled in
 * batches of at most 1000 ids. syncData wraps the subclass work and ends in updateRecord. An
 * exception, or a subclass clearing syncStatus, makes updateRecord mark the record failed and
 * raise its retry count; otherwise the record is marked finished. The columns copied are the
 * target fields that the task entity also has, with an alias and the same property type, plus the
 * target primary key.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @program: SSC
 * @description: 待办复制数据业务逻辑 业务处理类
 */
public abstract class BaseTaskDataSyncBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BaseTaskDataSyncBusinessService.class);
    /**
     * Maximum number of ids passed to one call of the per-batch function; for 2500 ids, splitData
     * makes calls of 1000, 1000 and 500.
     */
    private static final Integer BATCH_COUNT = 1000;
    /**
     * 待办复制数据标识数据包
     */
    protected final DynamicObject taskdataSyncRecordDy;
    /**
     * 待办复制数据标识数据包子项
     */
    protected final DynamicObjectCollection taskdataSyncRecordEntryEntityDyColl;
    /**
     * 表头批次号
     */
    protected final Long batchNumber;
    /**
     * 表头 待办实体编码
     */
    protected final String taskEntityNumber;
    /**
     * 表头 数据变更类型
     */
    protected final String dataChangeType;
    /**
     * 表头 重试次数
     */
    protected final int retrycount;
    /**
     * 待办实体表是否为处理中表
     */
    protected final boolean ifProcssing;
    /**
     * Starts true and is cleared either by syncData on an exception or by a subclass when one
     * target fails. updateRecord reads it once at the end, so a single failed target marks the
     * whole record failed.
     */
    protected boolean syncStatus = true; // 待办同步状态

    /**
     * All header values are read once here into final fields. updateRecord therefore computes the
     * new retry count from the value captured now, not from the record's current field.
     */
    public BaseTaskDataSyncBusinessService(DynamicObject taskdataSyncRecordDy) {
        this.taskdataSyncRecordDy = taskdataSyncRecordDy;
        this.taskdataSyncRecordEntryEntityDyColl = taskdataSyncRecordDy.getDynamicObjectCollection("entryentity");
        this.batchNumber = taskdataSyncRecordDy.getLong("batchnumber");
        this.taskEntityNumber = taskdataSyncRecordDy.getString("taskentitynumber");
        this.dataChangeType = taskdataSyncRecordDy.getString("datachangetype");
        this.retrycount = taskdataSyncRecordDy.getInt("retrycount");
        // True only when the source entity number is exactly task_task; subclasses use it to
        // choose which task table or main query field to look at.
        this.ifProcssing = StringUtils.equals(this.taskEntityNumber, "task_task");
    }

    /**
     * 同步数据
     */
    public DynamicObject syncData() {
        // updateRecord runs in finally, so the record is saved whether or not doSyncData threw.
        // The exception is not rethrown, and callers learn the outcome only from the status on the
        // returned record.
        try {
            doSyncData();
        } catch (Exception e) {
            LOGGER.error(this.batchNumber + ": " + e.getMessage(), e);
            taskdataSyncRecordDy.set("syncmsg", "TaskData.syncData fail."); // 同步信息
            this.syncStatus = false;
        } finally {
            updateRecord();
        }
        return this.taskdataSyncRecordDy;
    }

    /**
     * 同步数据
     */
    public abstract void doSyncData();

    /**
     * 分批处理 argFunction
     * @param targetEntityNumber 目标报表实体编码
     * @param idList 待办id列表
     * @param function 目标function
     */
    protected void splitData(String targetEntityNumber, List<Long> idList, TaskDataSyncFunctionInterface function) {
        // Lists of 1000 ids or fewer go through in a single call; only longer lists are cut.
        if (idList.size() > BATCH_COUNT) {
            // 分批处理
            List<Long> splitList = new ArrayList<>(10);
            for (Long taskId : idList) {
                splitList.add(taskId);

                if (splitList.size() == BATCH_COUNT) {
                    // The same list instance is reused and cleared after each call, so the
                    // function must be done with it before returning.
                    function.apply(targetEntityNumber, splitList);
                    splitList.clear();
                }
            }
            // Sends the remainder; with 2001 ids this is a final batch holding one id.
            if (!splitList.isEmpty()) {
                function.apply(targetEntityNumber, splitList);
            }
        } else {
            function.apply(targetEntityNumber, idList);
        }
    }

    /**
     * 删除数据
     * @param targetEntityNumber 目标报表实体编码
     * @param idList 待办id列表
     */
    protected void deleteData(String targetEntityNumber, List<Long> idList) {
        splitData(targetEntityNumber, idList, this::doDeleteData);
    }

    /**
     * Deletes target rows whose primary keys equal the task ids, which relies on each target row
     * carrying the id of its source task.
     */
    protected void doDeleteData(String targetEntityNumber, List<Long> idList) {
        MainEntityType targetDataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityNumber);
        DeleteServiceHelper.delete(targetDataEntityType, idList.toArray(new Object[0]));
    }

    /**
     * 新增数据
     * @param targetEntityNumber 目标报表实体编码
     * @param idList 待办id列表
     */
    protected void insertData(String targetEntityNumber, List<Long> idList) {
        splitData(targetEntityNumber, idList, this::doSaveData);
    }

    /**
     * Upserts one batch. It loads the source tasks by id with only the shared fields, loads any
     * target rows that already exist under the same ids, copies each field onto the existing row
     * or a new one, and saves everything in one call.
     */
    protected void doSaveData(String targetEntityNumber, List<Long> idList) {
        // 查询待办表数据
        Set<String> selectPropertiesSet = getSelectProperty(targetEntityNumber);
        String selectProperties = String.join(",", selectPropertiesSet);
        DynamicObject[] taskDyArr = BusinessDataServiceHelper.load(this.taskEntityNumber, selectProperties, new QFilter[]{buildPrimaryQFilter(idList)});
        // 查询目标数据
        if (ArrayUtils.isNotEmpty(taskDyArr)) {
            try {
                DynamicObjectType targetDyType = BusinessDataServiceHelper.newDynamicObject(targetEntityNumber).getDynamicObjectType();
                DynamicObject[] targetDyArr = BusinessDataServiceHelper.load(idList.toArray(), targetDyType);
                Map<Long, DynamicObject> targetDyMap = ArrayUtils.isNotEmpty(taskDyArr) ? Arrays.stream(targetDyArr).collect(Collectors.toMap(targetDy -> targetDy.getLong("id"), targetDy -> targetDy, (oldValue, newValue) -> newValue)): new HashMap<>(10);
                // 赋值 赋值新增数据
                DynamicObject[] saveDyArr = Arrays.stream(taskDyArr).map(taskDy -> {
                    long taskId = taskDy.getLong("id");
                    // A task with no existing target row gets a fresh target object, which the
                    // save inserts; otherwise the loaded row is overwritten and saved again.
                    DynamicObject targetDy = targetDyMap.getOrDefault(taskId, BusinessDataServiceHelper.newDynamicObject(targetEntityNumber));
                    for (String field : selectPropertiesSet) {
                        targetDy.set(field, taskDy.get(field));
                    }
                    // Forcing the target id to the task id keeps both entities keyed alike, which
                    // later deletes and updates by task id depend on.
                    targetDy.set("id", taskId);

                    return targetDy;
                }).toArray(DynamicObject[]::new);
                // 保存
                SaveServiceHelper.save(saveDyArr);
            } catch (Exception e) {
                LOGGER.error(String.format("%s: sscsynctaskdata targetEntityNumber:%s save error! ", this.batchNumber, targetEntityNumber) + e.getMessage(), e);
                // Rethrown after logging, so the subclass's per-target handler can mark that
                // target failed.
                throw e;
            }
        }
    }

    /**
     * 更新数据
     * @param targetEntityNumber 目标报表实体编码
     * @param idList 待办id列表
     */
    protected void updateData(String targetEntityNumber, List<Long> idList) {
        splitData(targetEntityNumber, idList, this::doSaveData);
    }

    /**
     * Loads both sides by id with the shared fields and overwrites each existing target row from
     * the task with the same id. Tasks that have no target row are not inserted by this method.
     */
    protected void doUpdateData(String targetEntityNumber, List<Long> idList) {
        // 查询待办表数据
        Set<String> selectPropertiesSet = getSelectProperty(targetEntityNumber);
        String selectProperties = String.join(",", selectPropertiesSet);
        DynamicObject[] taskDyArr = BusinessDataServiceHelper.load(this.taskEntityNumber, selectProperties, new QFilter[]{buildPrimaryQFilter(idList)});
        // 查询目标数据
        DynamicObject[] targetDyArr = BusinessDataServiceHelper.load(targetEntityNumber, selectProperties, new QFilter[]{buildPrimaryQFilter(idList)});
        // 赋值 赋值跟新数据
        if (ArrayUtils.isNotEmpty(taskDyArr) && ArrayUtils.isNotEmpty(targetDyArr)) {
            Map<Long, DynamicObject> taskDyMap = Arrays.stream(taskDyArr).collect(Collectors.toMap(taskDy1 -> taskDy1.getLong("id"), taskDy1 -> taskDy1, (oldValue, newValue) -> newValue));
            for (DynamicObject targetDy : targetDyArr) {
                DynamicObject taskDy = taskDyMap.get(targetDy.getLong("id"));
                for (String field : selectPropertiesSet) {
                    targetDy.set(field, taskDy.get(field));
                }
                targetDy.set("id", taskDy.get("id"));
            }
            // 保存
            try {
                SaveServiceHelper.update(targetDyArr);
            } catch (Exception e) {
                LOGGER.error(String.format("%s: sscsynctaskdata targetEntityNumber:%s update error! ", this.batchNumber, targetEntityNumber) + e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * 获取需要查询的字段信息
     * @param targetEntityNumber 目标表编码
     * @return 字段
     */
    protected Set<String> getSelectProperty(String targetEntityNumber) {
        // 待办表
        MainEntityType taskEntityType = MetadataServiceHelper.getDataEntityType(taskEntityNumber);
        // 目标报表
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targetEntityNumber);
        // 查询属性，目标表和源表取交集
        Map<String, IDataEntityProperty> allFields = targetEntityType.getAllFields();
        // Walks the target's fields and removes any that cannot be copied. These are fields with
        // an empty alias, fields the task entity lacks, and fields whose property type simple
        // names differ, such as BigDecimal on the target against String on the task.
        for (Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, IDataEntityProperty> entry = iterator.next();
            String field = entry.getKey();
            IDataEntityProperty property = entry.getValue();
            // 判断字段标识
            if (StringUtils.isEmpty(property.getAlias())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: sscsynctaskdata not support alias field:{}, property:{}", this.batchNumber, field, property.getClass().getSimpleName());
                }
                iterator.remove();
                continue;
            }
            // 判断源实体是否有该字段
            DynamicProperty taskProperty = taskEntityType.getProperty(field);
            if (taskProperty == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: sscsynctaskdata getSelectProperty taskEntityNumber:{} has not field:{}. targetEntityNumber:{}", this.batchNumber, this.taskEntityNumber, field, targetEntityNumber);
                }
                iterator.remove();
                continue;
            }
            // 判断字段类型是否一致
            String targetType = property.getPropertyType().getSimpleName();
            String taskType = taskProperty.getPropertyType().getSimpleName();
            if (!StringUtils.equals(targetType, taskType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: sscsynctaskdata getSelectProperty taskEntityNumber:{} not match propertyType field:{}. targetEntityNumber:{}, targetType:{}, taskType:{}", this.batchNumber, this.taskEntityNumber, field, targetEntityNumber, targetType, taskType);
                }
                iterator.remove();
            }
        }

        // 增加需要查询的字段
        String primaryKey = targetEntityType.getPrimaryKey().getName();
        // The target primary key is added even if the filter removed it, because the loads and the
        // id lookup in doSaveData need it.
        Set<String> resultSet = new HashSet<>(allFields.keySet());
        resultSet.add(primaryKey);
        return resultSet;
    }

    /**
     * 构建主键 qFilter
     * @param idList 待办id列表
     * @return qFilter
     */
    protected QFilter buildPrimaryQFilter(List<Long> idList) {
        // Matches on id, so the list must hold primary keys of whichever entity is being loaded.
        return new QFilter("id", "in", idList);
    }

    /**
     * 更新记录状态
     */
    protected void updateRecord() {
        // On success the message is cleared and the finish time stamped. On failure the message
        // set earlier is kept and the retry count becomes the value read at construction plus one,
        // for example 2 becomes 3.
        if (this.syncStatus) {
            this.taskdataSyncRecordDy.set("syncstatus", TaskRecordSyncStatusEnum.FINISH.getCode());
            this.taskdataSyncRecordDy.set("taskfinishtime", new Date());
            this.taskdataSyncRecordDy.set("syncmsg", ""); // 同步信息
        } else {
            this.taskdataSyncRecordDy.set("syncstatus", TaskRecordSyncStatusEnum.FAIL.getCode());
            this.taskdataSyncRecordDy.set("retrycount", this.retrycount + 1); // 重试次数+1
        }
        SaveServiceHelper.update(this.taskdataSyncRecordDy);// 更新待办同步标识表
    }
}
