/*
 * Manages the manual check items attached to tasks, stored as task_articheckpointrecord rows whose
 * taskid holds the task id as a string. Check items come from the child configuration of a task
 * bill type. They are chosen per task type and filtered per business bill by an optional JSON
 * condition. getArtiCheckPointByBillTypeId resolves them with meetCondition and analysisFilter,
 * and genArtiCheckPointWithTaskInfos turns the result into unsaved records. saveTaskArtiCheckPoint
 * moves, regenerates or rebuilds records for a batch of tasks, while saveArtiCheckPointRecord
 * updates one task's selections; the static checks validate the form entry's checkbox column.
 */
package kd.ssc.hstc.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.business.repository.ArticheckpointrecordRepository;

public class ArtiCheckPointService {
    private static final Log LOG = LogFactory.getLog(ArtiCheckPointService.class);

    /**
     * Holds no state besides the logger; the shared instance is created by this holder class the
     * first time getInstance is called.
     */
    private static class InstanceHolder {
        private static final ArtiCheckPointService INSTANCE = new ArtiCheckPointService();
    }

    public static ArtiCheckPointService getInstance() {
        return ArtiCheckPointService.InstanceHolder.INSTANCE;
    }

    public DynamicObjectCollection queryArticheckpointrecordByTaskid(Long taskid) {
        // Aliases the check item id, its name and the stored selection so callers read them as
        // articheckpointid, articheckpointname and articheckpointselected.
        return ArticheckpointrecordRepository.getInstance().queryArticheckpointrecordByTaskid(taskid, "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected");
    }

    public static boolean isArtiCheckPointSelected(IFormView view, IDataModel model) {
        // A missing or empty entry passes. The first row whose checkboxfield is false shows an
        // error notification on the view and fails the check. Unlike the array overload, rows
        // whose articheckpointid is "0" are not skipped here.
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if(CollectionUtils.isEmpty(entryentity)){
            return true;
        }

        for (DynamicObject entry : entryentity) {
            if(!entry.getBoolean("checkboxfield")){
                view.showErrorNotification(ResManager.loadKDString("人工检查项没有检查通过，请先检查通过后并勾选。", "ArtiCheckPointService_0", "ssc-hstc-business", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 稽查项是否都勾选
     * @param entryEntity
     * @return 返回True时，都已勾选，返回False，有未勾选
     */
    public static boolean isArtiCheckPointSelected(DynamicObject[] entryEntity) {
        if(entryEntity == null || entryEntity.length == 0){
            return true;
        }
        for (DynamicObject entry : entryEntity) {
            // Rows whose articheckpointid is "0" are ignored, as in saveTaskArtiCheckPoint, which
            // writes no record for them, so an unticked row of that kind does not fail the check.
            if (!StringUtils.equals("0", entry.getString("articheckpointid"))) {
                if (!entry.getBoolean("checkboxfield")) {
                    return false;
                }
            }
        }
        return true;
    }


    public void saveTaskArtiCheckPoint(IDataModel model, DynamicObject[] taskDys, boolean isFromList, String operationResultType) {
        // From a list, records already stored under each task's sourcetaskid are re-pointed to the
        // task's own id. If there are none, fresh records are generated from configuration. From a
        // form, records under those ids are deleted and rebuilt from the model's entry rows. Any
        // exception is logged at info level and swallowed, so callers receive no failure signal.
        try {
            // Keyed by sourcetaskid; when two tasks share one, the later task in the array wins,
            // so only that task receives the moved records.
            Map<Long, DynamicObject> sourceTaskIdMap = Stream.of(taskDys).collect(Collectors.toMap(dy -> dy.getLong("sourcetaskid"), dy -> dy, (oldValue,newValue) ->newValue));
            // Record taskid values are written as strings (see the record builders below), so the
            // filter compares against the string forms of the keys.
            List<String> taskids = sourceTaskIdMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
            // One timestamp is shared by every record written in this call.
            Date nowDate = new Date();

            if(isFromList){
                QFilter filter = new QFilter("taskid", "in", taskids);
                DynamicObject[] articheckpointrecords = BusinessDataServiceHelper.load("task_articheckpointrecord","id,taskid,createtime",new QFilter[]{filter});
                if(articheckpointrecords != null && articheckpointrecords.length > 0){
                    for (DynamicObject articheckpointrecord : articheckpointrecords) {
                        // The stored taskid is a source task id; it leads back to the task whose
                        // own id becomes the record's new owner, and createtime is refreshed to
                        // now.
                        long taskId = ObjectUtils.getLongValOfObject(articheckpointrecord.get("taskid"));
                        articheckpointrecord.set("taskid",sourceTaskIdMap.get(taskId).get("id"));
                        articheckpointrecord.set("createtime",nowDate);
                    }
                    SaveServiceHelper.save(articheckpointrecords);
                } else {
                    List<DynamicObject> articheckpointlist = new ArrayList<>();
                    // Configuration is resolved per pair of bill type and task type, so tasks are
                    // grouped twice and each group is resolved in one call. For example, bill type
                    // 10 with task types 1 and 2 causes two lookups.
                    Map<Long, List<DynamicObject>> billtypeMap = Stream.of(taskDys).collect(Collectors.groupingBy(dy -> dy.getLong("billtype.id")));
                    for (Map.Entry<Long, List<DynamicObject>> billtypeEntry : billtypeMap.entrySet()) {
                        Long billTypeId = billtypeEntry.getKey();
                        //按任务类型分组
                        Map<Long, List<DynamicObject>> tasktypeidMap = billtypeEntry.getValue().stream().collect(Collectors.groupingBy(dy -> dy.getLong("tasktypeid.id")));
                        for (Map.Entry<Long, List<DynamicObject>> tasktypeEntry : tasktypeidMap.entrySet()) {
                            Long taskTypeId = tasktypeEntry.getKey();
                            articheckpointlist.addAll(getInstance().genArtiCheckPointWithTaskInfos(billTypeId, taskTypeId, tasktypeEntry.getValue(), operationResultType));
                        }
                    }
                    SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
                }
            }
            else{
                // The form branch depends on the model's entry rows; without a model nothing is
                // deleted or written.
                if(model == null){
                    return;
                }
                QFilter filter = new QFilter("taskid", "in", taskids);
                DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                        "id as articheckpointid,articheckpoint as articheckpointname,iscontented as articheckpointselected",
                        new QFilter[]{filter});

                if(articheckpointrecords != null && articheckpointrecords.size() > 0){
                    // Existing records for these tasks are removed first, so the saved set mirrors
                    // the current entry rows.
                    DeleteServiceHelper.delete("task_articheckpointrecord", new QFilter[]{filter});
                }
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("task_articheckpointrecord");
                List<DynamicObject> articheckpointlist = new ArrayList<>();
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                // An empty entry leaves the tasks with no records at all, because the delete above
                // has already run.
                if(entryentity == null || entryentity.size() == 0){
                    return;
                }
                // Builds the cross product of tasks and entry rows, each record carrying the row's
                // checkbox value: 3 tasks and 4 rows with real ids give 12 records.
                for(DynamicObject taskHistoryDy: taskDys){
                    for (DynamicObject entry : entryentity) {
                        DynamicObject articheckpointitem = new DynamicObject(dt);
                        if ("0".equals(entry.getString("articheckpointid"))) {
                            continue;
                        }
                        articheckpointitem.set("taskid",taskHistoryDy.getString("id"));
                        articheckpointitem.set("articheckpoint",entry.getString("articheckpointid"));
                        articheckpointitem.set("createtime",nowDate);
                        articheckpointitem.set("iscontented",entry.get("checkboxfield"));
                        articheckpointlist.add(articheckpointitem);
                    }
                }
                SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
            }

        } catch (Exception exception) {
            LOG.info("ArtiCheckPointService error :", exception);
        }
    }


    /**
     * 获取根据条件过滤后的稽查项
     * @param billTypeId 单据类型
     * @param taskTypeId 任务类型
     * @param billIds 票据id
     */
    public Map<Long, DynamicObjectCollection> getArtiCheckPointByBillTypeId(Long billTypeId,
                                                                            Long taskTypeId,
                                                                            Collection<Long> billIds){
        // Maps each bill id to the check items that apply to it. The task_taskbill row matching
        // billTypeId, with an entry for taskTypeId, supplies the child configuration id and the
        // bound bill entity. An unmatched bill type gives an empty map, and a bill matched by no
        // item is absent from the map.
        Map<Long, DynamicObjectCollection> resultMap = new HashMap<>(billIds.size());

        String entityName = "task_taskbill";
        String selectFields = "id,entryentity.childpkid as childpkid,bindbill.number as bindbillnumber";
        QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
        QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeId);
        DynamicObject taskBillDy = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{billTypeFilter, taskTypeFilter});
        if (taskBillDy == null) {
            return resultMap;
        }
        Long childpkid = taskBillDy.getLong("childpkid");
        QFilter filter = new QFilter("id", "=", childpkid);
        try {
            // Check item rows with a null or zero id are excluded.
            QFilter filter1 = QFilter.isNotNull("entryentityarticheck.articheck.id").and("entryentityarticheck.articheck.id", "!=", 0L);
            DynamicObjectCollection articheckpointCollection = QueryServiceHelper.query("task_taskbill_child",
                    "entryentityarticheck.articheck.id as articheckpointid,entryentityarticheck.articheck.name as articheckpointname,entryentityarticheck.articheck.isselected as articheckpointselected," +
                            "entryentityarticheck.checkconditionjson_tag as checkconditionjson,entryentityarticheck.checkcondition as checkcondition",
                    new QFilter[]{filter, filter1});

            // 子表数据为空返回空
            if (articheckpointCollection == null || articheckpointCollection.size() == 0) {
                return resultMap;
            }

            // Items accumulate per bill. With bills 1 and 2, an item without a condition, and a
            // second item whose condition matches only bill 2, the result is 1 -> [first] and 2 ->
            // [first, second].
            for (DynamicObject dyo : articheckpointCollection) {
                // 当前检查项命中的单据id
                List<Long> matchBillIds = new ArrayList<>(billIds.size());

                // 检查项没有配置表达式
                if (StringUtils.isBlank(dyo.getString("checkcondition"))) {
                    matchBillIds.addAll(billIds);
                } else {
                    // The condition is evaluated against data of the bound bill entity, so only
                    // bills that satisfy it receive this item.
                    matchBillIds = meetCondition(taskBillDy.getString("bindbillnumber"), dyo.getString("checkconditionjson"), billIds);
                }
                for (Long billId : matchBillIds) {
                    DynamicObjectCollection collection = resultMap.get(billId);
                    if (collection == null) {
                        collection = new DynamicObjectCollection();
                    }
                    collection.add(dyo);
                    resultMap.put(
                            billId,
                            collection
                    );
                }
            }
        } catch (Throwable throwable) {
            // Any failure in the condition-based query or evaluation falls back to the child's
            // articheckpointconfig field. The fallback applies no conditions and gives every bill
            // the full list.
            LOG.error(throwable);

            QFilter filter1 = QFilter.isNotNull("articheckpointconfig.FBasedataId");
            DynamicObjectCollection articheckpointCollection = QueryServiceHelper.query("task_taskbill_child",
                    "articheckpointconfig.FBasedataId as articheckpointid,articheckpointconfig.FBasedataId.name as articheckpointname,articheckpointconfig.FBasedataId.isselected as articheckpointselected",
                    new QFilter[]{filter, filter1});

            // 子表数据为空返回空
            if (articheckpointCollection == null || articheckpointCollection.size() == 0) {
                return resultMap;
            }

            // Every bill is mapped to the same collection instance, so a change made through one
            // map value shows in all of them.
            for(Long billId : billIds){
                resultMap.put(billId, articheckpointCollection);
            }
        }

        return resultMap;
    }

    /**
     * 校验单据是否符合条件
     * @param bindEntityNumber  单据所属实体
     */
    private List<Long> meetCondition(String bindEntityNumber, String conditionJson, Collection<Long> billIds){
        // Keeps only the ids that exist in the bound entity and also satisfy the parsed condition.
        // When none match, the result is an empty list rather than null.
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(analysisFilter(bindEntityNumber, conditionJson));

        DynamicObjectCollection collection = QueryServiceHelper.query(
                bindEntityNumber,
                "id",
                qFilter.toArray());

        if(collection == null || collection.isEmpty()){
            return new ArrayList<Long>();
        }
        return collection.stream().map((dy) -> dy.getLong("id")).collect(Collectors.toList());
    }

    private QFilter analysisFilter(String entityNumber, String conditionJson) {

        // Deserializes the stored condition JSON and builds a QFilter against the entity's
        // metadata, so field references in the condition resolve on that entity.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils
                .fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 根据任务信息生成稽查项记录（未保存）
     * @param billTypeId 单据类型
     * @param taskTypeId 任务类型
     * @param tasks 任务
     * @param operationResultType 处理结果类型
     * @return 每个任务按其单据命中的稽查项各生成一条记录，勾选取稽查项的默认勾选
     */
    public List<DynamicObject> genArtiCheckPointWithTaskInfos(Long billTypeId, Long taskTypeId,
                                                              List<DynamicObject> tasks, String operationResultType) {
        // Distinct bill ids, so each bill is evaluated once even when several tasks point to it.
        List<Long> billIds = tasks.stream().map(task -> task.getLong("billlongid")).distinct().collect(Collectors.toList());
        Map<Long, DynamicObjectCollection> artiCheckPointMap = getArtiCheckPointByBillTypeId(billTypeId, taskTypeId, billIds);
        Date nowDate = new Date();
        List<DynamicObject> articheckpointlist = new ArrayList<>();
        for (DynamicObject task : tasks) {
            DynamicObjectCollection artiCheckPoints = artiCheckPointMap.get(task.getLong("billlongid"));
            // Tasks whose bill matched no check item get no records.
            if (artiCheckPoints == null) {
                continue;
            }
            for (DynamicObject artiCheckPoint : artiCheckPoints) {
                DynamicObject articheckpointitem = BusinessDataServiceHelper.newDynamicObject("task_articheckpointrecord");
                // taskid is written as the string form of the task id, the same form that
                // saveTaskArtiCheckPoint filters on.
                articheckpointitem.set("taskid", String.valueOf(task.getLong("id")));
                articheckpointitem.set("articheckpoint", artiCheckPoint.get("articheckpointid"));
                articheckpointitem.set("iscontented", artiCheckPoint.get("articheckpointselected"));
                articheckpointitem.set("createtime", nowDate);
                articheckpointlist.add(articheckpointitem);
            }
        }
        return articheckpointlist;
    }

    /**
     *  根据启用的稽查项，保存稽查项勾选
     * @param artiCheckMap key, 启用的稽查项id
     * @param taskId 任务id
     */
    public void saveArtiCheckPointRecord(List<Long> ids, Map<Long, Boolean> artiCheckMap, String taskId) {
        // Records already linked to this task and to any of the ids are updated with the map's
        // value. New records, one per id, are created only when the query finds none at all. An id
        // missing from artiCheckMap stores null as its selection. A null or empty id list writes
        // nothing.
        if (ids == null || ids.size() == 0){
            return ;
        }
        QFilter filter = new QFilter("articheckpoint.id", "in", ids);
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] artiCheckPointRecordArr = BusinessDataServiceHelper.load("task_articheckpointrecord", "id,taskid,articheckpoint.id,iscontented,createtime",
                new QFilter[]{filter,taskFilter});
        if (artiCheckPointRecordArr != null && artiCheckPointRecordArr.length > 0) {
            for (DynamicObject artiCheckPointRecord : artiCheckPointRecordArr) {
                artiCheckPointRecord.set("iscontented", artiCheckMap.get(artiCheckPointRecord.getLong("articheckpoint.id")));
            }
        } else {
            List<DynamicObject> artiCheckPointRecordList = new ArrayList<>(16);
            for (int i = 0; i < ids.size(); i++) {
                DynamicObject artiCheckPointRecord = BusinessDataServiceHelper.newDynamicObject("task_articheckpointrecord");
                artiCheckPointRecord.set("taskid", taskId);
                artiCheckPointRecord.set("articheckpoint", ids.get(i));
                artiCheckPointRecord.set("iscontented", artiCheckMap.get(ids.get(i)));
                artiCheckPointRecordList.add(artiCheckPointRecord);
            }
            artiCheckPointRecordArr = artiCheckPointRecordList.toArray(new DynamicObject[0]);
        }
        SaveServiceHelper.save(artiCheckPointRecordArr);
    }
}
