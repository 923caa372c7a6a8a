/*
 * Serves as a stateless singleton facade over task data, used both for current tasks and for their
 * history copies. Most methods build QFilter conditions and hand them to TaskRepository,
 * TaskHistoryRepository, TaskbillRepository or the platform query helpers. A processTask or
 * isProcessTask flag picks the current-task source when true and the history source when false.
 * Other methods resolve the real business bill id for one task type and count the current user's
 * tasks. They also build person rankings and check task ownership and state before an operation.
 * The static methods look up decision-item settings for workflow nodes; only the logger and string
 * constants are shared.
 */
package kd.ssc.hstc.business.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.ssc.hstc.business.repository.TaskHistoryRepository;
import kd.ssc.hstc.business.repository.TaskRepository;
import kd.ssc.hstc.business.repository.TaskbillRepository;
import kd.ssc.hstc.business.servicehelper.BosUserServiceHelper;
import kd.ssc.hstc.common.ExpireStateEnum;
import kd.ssc.hstc.common.TaskPoolTypeEnum;
import kd.ssc.hstc.common.TaskStateEnum;
import kd.ssc.hstc.util.DateUtils;
import kd.ssc.hstc.util.ObjectUtils;
import kd.ssc.hstc.util.QFilterCommonUtil;

/**
 * <h1>任务 Service</h1>
 */
public class TaskService {
    private static final Log LOG = LogFactory.getLog(TaskService.class);
    /**
     * Algorithm key passed to ORM.queryDataSet by queryTaskDecisionItemReDataSet; it only labels
     * the query and does not change which rows are read.
     */
    private static final String ALGOKEY_GETDECISIONITEMID = "kd.ssc.hstc.business.service.WorkflowService.getDecisionItemId";
    private static final String ENTITY_DECISIONITEMRELATION = "task_decisionitem_re";
    /**
     * Algorithm key reused by queryTaskDataSet(String, QFilter[]) for every general read of
     * task_task, not only for approval checks.
     */
    private static final String ALGOKEY_BEFOREAPPROVALVALIDATE = "kd.ssc.hstc.business.service.WorkflowService.beforeApprovalValidate";



    /**
     * 任务 Service 单例获取
     */
    private static class InstanceHolder {
        /**
         * The holder idiom defers creating the instance until getInstance first loads this nested
         * class, and JVM class initialisation makes that creation happen once even under
         * concurrent callers.
         */
        private static final TaskService INSTANCE = new TaskService();
    }

    public static TaskService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Single-row read by primary id; the flag alone decides whether the current-task repository or
     * the history repository answers, so a history id passed with true (or the reverse) finds
     * nothing.
     */
    public DynamicObject queryTaskData(long id, String selectProperties, boolean processTask) {
        if (processTask) {
            return TaskRepository.getInstance().queryTaskData(id, selectProperties);
        } else {
            return TaskHistoryRepository.getInstance().queryTaskHistoryData(id, selectProperties);
        }

    }

    public DynamicObjectCollection queryTaskData(QFilter[] qFilters, String selectProperties, boolean processTask) {
        if (processTask) {
            return TaskRepository.getInstance().queryTaskData(selectProperties, qFilters, null);
        } else {
            return TaskHistoryRepository.getInstance().queryTaskHistoryData(selectProperties, qFilters, null);
        }
    }

    /**
     * The fixed "id asc" order makes the slice cut by limit repeatable between calls, which a
     * plain filter with a limit would not guarantee.
     */
    public DynamicObjectCollection queryTaskData(QFilter[] qFilters, String selectProperties, boolean processTask, int limit) {
        if (processTask) {
            return TaskRepository.getInstance().queryTaskData(selectProperties, qFilters, "id asc", limit);
        } else {
            return TaskHistoryRepository.getInstance().queryTaskHistoryData(selectProperties, qFilters, "id asc", limit);
        }
    }

    public Long queryMaxId(QFilter[] qFilters, int limit, boolean isProcessTask) {
        if (isProcessTask) {
            return TaskRepository.getInstance().queryMaxId(qFilters, limit);
        } else {
            return TaskHistoryRepository.getInstance().queryMaxId(qFilters, limit);
        }
    }

    /**
     * Returns a DataSet, which is AutoCloseable; the caller owns it and must close it, as
     * queryDecisionItemIds does with try-with-resources.
     */
    public DataSet queryTaskDataSet(QFilter[] qFilters, String selectProperties, String orderBy, boolean processTask) {

        if (processTask) {
            return TaskRepository.getInstance().getTaskDataSet(selectProperties, qFilters, orderBy);
        } else {
            return TaskHistoryRepository.getInstance().getTaskHistoryDataSet(selectProperties, qFilters, orderBy);
        }
    }
    public boolean isCancelState(Long id) {
        // History rows point back to their current task through sourcetaskid, so the argument is a
        // current-task id.
        QFilter qFilter = new QFilter("sourcetaskid", "=", id);
        DynamicObject taskHistoryDy = TaskHistoryRepository.getInstance().queryTaskHistoryData("state", new QFilter[]{qFilter});
        // A missing history row, or any state other than CANCEL, gives false.
        if (taskHistoryDy != null && StringUtils.equals(TaskStateEnum.CANCEL.getValue(), taskHistoryDy.getString("state"))) {
            return true;
        }
        return false;
    }


    /**
     * 查询任务单数据包含选择质检tab
     */
    public DynamicObject queryTaskDataForShowTaskApprove(Long id, boolean processTask) {
        // pendingopinions is a multi-valued field, so its fbasedataid column is aliased back to
        // the field name for callers reading "pendingopinions".
        String selectProperties = "id, sscid, sscid.id, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id,"
                + " imagenumber"
                + ",billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb"
                + ",bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id"
                + ",unpassreasondesc, pendingopinion,pendingopinions.fbasedataid as pendingopinions, rescanopinion";
        if (processTask) {
            // approveop and unpassreasondata are requested only from the current-task source; the
            // history variant omits them.
            selectProperties += ", approveop, unpassreasondata";
        }

        return queryTaskData(id, selectProperties, processTask);
    }

    /**
     * 查询任务单数据
     */
    public DynamicObject queryTaskDataForRealBill(Long id, boolean processTask) {
        // Selects exactly the fields queryRealBillId reads: billlongid, tasktypeid.qualityjudge
        // and billtype.id, plus a few more.
        return getInstance().queryTaskData(id,
                "procinstid,billtype.externalerp.number,billlongid,tasktypeid.id,tasktypeid.qualityjudge,billtype.id",
                processTask);
    }
    public String queryRealBillId(Long id, boolean processTask) {
        DynamicObject taskDy = queryTaskDataForRealBill(id, processTask);
        return queryRealBillId(taskDy);
    }
    /**
     * Starts from the task's billlongid and replaces it only for tasks whose type has qualityjudge
     * "4" and whose task bill config names a realbillnumber field of a suitable type. taskDy must
     * not be null.
     */
    public String queryRealBillId(DynamicObject taskDy) {
        // 质检任务要特殊处理
        Long realbillid = taskDy.getLong("billlongid");
        String qualityjudge = taskDy.getString("tasktypeid.qualityjudge");
        if (StringUtils.equals(qualityjudge, "4")) {
            long billtypeid = taskDy.getLong("billtype.id");
            // The task bill type config supplies the bound bill entity (bindbill.number) and the
            // name of the field on it that holds the real bill id (taskpool.realbillnumber).
            DynamicObject taskbillDy = TaskbillRepository.getInstance()
                    .queryTaskbillData(billtypeid, "bindbill.number,taskpool.realbillnumber");
            Long billlongid = taskDy.getLong("billlongid");
            String entityNumber = taskbillDy.getString("bindbill.number");
            String realbillnumber = taskbillDy.getString("taskpool.realbillnumber");
            LOG.info("realbillnumber value is :{}", realbillnumber);
            // With no realbillnumber configured, the result stays billlongid.
            if (StringUtils.isNotEmpty(realbillnumber)) {
                // The field's metadata type is checked below so that only basedata, long or bigint
                // fields are read as ids.
                DynamicProperty property = MetadataServiceHelper
                        .getDataEntityType(entityNumber).getProperty(realbillnumber);
                // Reads just that one field from the bound bill row whose id is the task's
                // billlongid.
                DynamicObject billDy = QueryServiceHelper.queryOne(entityNumber, realbillnumber,
                        new QFilter[] {QFilterCommonUtil.idFilter(billlongid)});
                if(billDy != null && property instanceof BasedataProp) {
                    // For a basedata field the flat query row holds the referenced id under the
                    // field name, so getLong yields it. Example: billlongid 1001 whose bound bill
                    // has that field pointing at record 2002 returns "2002".
                    realbillid = billDy.getLong(realbillnumber);
                } else if (billDy != null && (property instanceof LongProp || property instanceof BigIntProp)) {
                    realbillid = billDy.getLong(realbillnumber);
                } else {
                    // If the bill row is missing or the field has another type, the value stays
                    // billlongid and only the property type is logged.
                    LOG.info("realbillnumber property is not BasedataProp or LongProp :{}", property.getClass().getSimpleName());
                }
            }
        }
        // Always returns a decimal string, for example "1001", never null.
        return String.valueOf(realbillid);
    }

    /**
     * 查询任务数据
     *
     * @param selectSql selectSql
     * @param filter    filter
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTask(String selectSql, QFilter[] filter) {
        LOG.info("TaskQueryService_getTask, selectProperties={}", selectSql);
        // Returns an array of current tasks only; history rows are not searched.
        return TaskRepository.getInstance().queryTaskData(selectSql, filter);
    }
    public DynamicObject[] queryTaskHistory(String selectSql, QFilter[] filter) {
        LOG.info("TaskQueryService_getTask, selectProperties={}", selectSql);
        // Same log tag as queryTask, so history reads cannot be told apart from current-task reads
        // in the log.
        return TaskHistoryRepository.getInstance().queryTaskHistory(selectSql, filter);
    }
    public DynamicObjectCollection queryCollTask(String selectSql, QFilter[] filter, String orderBy) {
        LOG.info("TaskQueryService_getTask, selectProperties={}", selectSql);
        return TaskRepository.getInstance().queryTaskData(selectSql, filter, orderBy);
    }



    /**
     * 根据id获取任务单
     *
     * @param selectProperties Properties
     * @param id               id
     * @param processTask      是否待办
     * @return DynamicObject
     */
    public DynamicObject queryTaskById(String selectProperties, long id, boolean processTask) {
        // A null or empty selection falls back to a default field list; the caller's own list is
        // used as given otherwise.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id,"
                    + " imagenumber"
                    + ",billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number,"
                    + " billtype.isstoredindb"
                    + ",bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id"
                    + ",unpassreasondesc, pendingopinion, rescanopinion";
        }

        if (processTask) {
            // Appended after the default is chosen, so these two fields are added to a
            // caller-supplied list as well.
            selectProperties += ", approveop, unpassreasondata";
            return TaskRepository.getInstance().queryTaskData(id, selectProperties);
        } else {
            // Unlike queryTaskHistory, this looks up the history row by its own id, not by
            // sourcetaskid.
            return TaskHistoryRepository.getInstance().queryTaskHistoryData(id, selectProperties);
        }
    }

    /**
     * 根据源任务id获取任务单历史记录
     *
     * @param historyTaskId historyTaskId
     * @param selectProperties Properties
     * @return DynamicObject
     */
    public DynamicObject queryTaskHistory(long historyTaskId, String selectProperties) {
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id,"
                    + " imagenumber"
                    + ",billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number,"
                    + " billtype.isstoredindb"
                    + ",bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id"
                    + ",unpassreasondesc, pendingopinion, rescanopinion";
        }
        // The filter comes from QFilterCommonUtil.sourceTaskIdFilter, so matching depends on that
        // helper rather than on the row id.
        QFilter idFilter = QFilterCommonUtil.sourceTaskIdFilter(historyTaskId);
        return TaskHistoryRepository.getInstance().queryTaskHistoryData(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据id获取任务单
     *
     * @param selectProperties Properties 查询字段
     * @param id               id
     * @param processTask      是否待办
     * @return DynamicObject
     */
    public DynamicObject getTaskById(String selectProperties, long id, boolean processTask) {
        // Same default fields as queryTaskById, but the row is loaded through
        // BusinessDataServiceHelper.loadSingle on entity task_task or task_taskhistory instead of
        // through the repositories.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id,"
                    + " imagenumber"
                    + ",billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number,"
                    + " billtype.isstoredindb"
                    + ",bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id"
                    + ",unpassreasondesc, pendingopinion, rescanopinion";
        }

        // History is the default entity; only processTask switches to task_task and adds the two
        // current-task-only fields.
        String entityName = "task_taskhistory";
        if (processTask) {
            entityName = "task_task";
            selectProperties += ", approveop, unpassreasondata";
        }
        QFilter idFilter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据源任务id获取任务单历史记录
     *
     * @param taskId           taskId
     * @param selectProperties Properties 查询字段
     * @return DynamicObject
     */
    public DynamicObject getTaskHistory(long taskId, String selectProperties) {
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id,"
                    + " imagenumber"
                    + ",billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number,"
                    + " billtype.isstoredindb"
                    + ",bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id"
                    + ",unpassreasondesc, pendingopinion, rescanopinion";
        }

        String entityName = "task_taskhistory";
        // Matches on sourcetaskid, so taskId is the current-task id and the result is its history
        // copy.
        QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, new QFilter[]{idFilter});
    }
    //待办、办结、正在处理的服务抽离
    public QFilter getCommonQFilter(long sscmid, long currUserId) {
        QFilter qFilter = new QFilter("personid", "=", currUserId);
        if (sscmid != 0) {
            qFilter.and(new QFilter("sscid", "=", sscmid));
        }
        qFilter.and(new QFilter("qualitysamplelibrary", "=", 0L));//剔除掉质检入库待办
        return qFilter;
    }
    /**
     * 待办任务数
     */
    public int countTaskWaitdeal(long sscmid, QFilter taskTypeFilter){
        // The user id comes from the request context, so counts are always for the signed-in user.
        // Only current-task rows with pooltype "1" are counted.
        QFilter qFilter = getCommonQFilter(sscmid, RequestContext.getOrCreate().getCurrUserId());
        if(taskTypeFilter != null) {
            qFilter.and(taskTypeFilter);
        }
        qFilter.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        return TaskRepository.getInstance().countTask(new QFilter[] {qFilter});
    }
    /**
     * 超时待办任务数
     */
    public int countTaskOuttime(long sscmid, QFilter taskTypeFilter){
        QFilter qFilter = getCommonQFilter(sscmid, RequestContext.getOrCreate().getCurrUserId());
        if(taskTypeFilter != null) {
            qFilter.and(taskTypeFilter);
        }
        qFilter.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        // Same as countTaskWaitdeal plus expirestate "2".
        qFilter.and(new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue()));
        return TaskRepository.getInstance().countTask(new QFilter[] {qFilter});
    }
    /**
     * 正在处理任务数
     *
     * @param orgId orgId
     * @param taskTypeFilter taskTypeFilter
     * @return 查询结果
     */
    public int countTaskPending(long orgId, QFilter taskTypeFilter) {
        // orgId is used in the sscid position of the common filter, so it is treated as a
        // shared-service center id.
        QFilter qFilter = getCommonQFilter(orgId, RequestContext.getOrCreate().getCurrUserId());
        if (taskTypeFilter != null) {
            qFilter.and(taskTypeFilter);
        }
        qFilter.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        // Same pooltype "1" base, narrowed to tasks in the PAUSE state.
        qFilter.and(new QFilter("state", "=", TaskStateEnum.PAUSE.getValue()));
        return TaskRepository.getInstance().countTask(new QFilter[] {qFilter});
    }
    /**
     * 当天办结任务数
     */
    public int countTaskTodaydone(long sscmid, QFilter taskTypeFilter){
        QFilter qFilter = getCommonQFilter(sscmid, RequestContext.getOrCreate().getCurrUserId());
        if(taskTypeFilter != null) {
            qFilter.and(taskTypeFilter);
        }
        // Counted from the history entity with pooltype "2", unlike the three counts above.
        qFilter.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
        Date today = DateUtils.getTodayTruncate();
        Date tomorrow = DateUtils.addDay(today, 1);
        // Half-open window [today 00:00, tomorrow 00:00), so a task completed exactly at midnight
        // belongs to the new day and is never counted twice.
        QFilter timeFilter = new QFilter("completetime", ">=", today);
        timeFilter.and("completetime", "<", tomorrow);
        return TaskHistoryRepository.getInstance().countTaskHistory(new QFilter[]{qFilter, timeFilter});
    }
    /**
     * 昨天办结任务数
     */
    public int countTaskLastdaydone(long sscmid, QFilter taskTypeFilter){
        QFilter qFilter = getCommonQFilter(sscmid, RequestContext.getOrCreate().getCurrUserId());
        if(taskTypeFilter != null) {
            qFilter.and(taskTypeFilter);
        }
        qFilter.and(new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
        Date today = DateUtils.getTodayTruncate();
        Date lastday = DateUtils.addDay(today, -1);
        // Window [yesterday 00:00, today 00:00), which sits right next to countTaskTodaydone's
        // window with no overlap.
        QFilter timeFilter = new QFilter("completetime", ">=", lastday);
        timeFilter.and("completetime", "<", today);
        return TaskHistoryRepository.getInstance().countTaskHistory(new QFilter[]{qFilter, timeFilter});
    }

    public DataSet queryTaskDataSet(String selectProperties, QFilter[] qFilters) {
        ORM orm = ORM.create();
        // Reads task_task only, whatever the caller's context; the returned DataSet must be closed
        // by the caller.
        return orm.queryDataSet(ALGOKEY_BEFOREAPPROVALVALIDATE, "task_task", selectProperties, qFilters);
    }


    public DataSet queryTaskDecisionItemReDataSet(String selectProperties, QFilter[] qFilters) {
        ORM orm = ORM.create();
        // Reads the decision-item relation entity through ORM; the caller closes the returned
        // DataSet.
        return orm.queryDataSet(ALGOKEY_GETDECISIONITEMID, ENTITY_DECISIONITEMRELATION, selectProperties, qFilters);
    }
    /**
     * 按单据类型查询平均耗时
     *
     * @param filter 过滤条件
     * @return 单据类型平均耗时
     */
    public Tuple<String, BigDecimal>[] queryCostTimeByBillType(QFilter filter, boolean ifShowForLeader) {
        // Repository rows pair a bill type id with its average time; their order is kept in the
        // returned array.
        List<Tuple<Long, BigDecimal>> costTimeList = TaskHistoryRepository.getInstance().queryCostTimeByBillType(new QFilter[]{filter}, ifShowForLeader);
        List<Long> billtypeIds = costTimeList.stream().map(data -> data.item1).collect(Collectors.toList());
        // Names for all bill types are fetched in one batch, not one query per row.
        Map<Long, DynamicObject> billtypeMap = TaskbillRepository.getInstance().queryTaskbillDatas(billtypeIds, "id,name");
        @SuppressWarnings("unchecked")
        Tuple<String, BigDecimal>[] tupleArr = new Tuple[costTimeList.size()];
        for (int i = 0; i < costTimeList.size(); i++) {
            Tuple<Long, BigDecimal> tuple = costTimeList.get(i);
            DynamicObject billtype = billtypeMap.get(tuple.item1);
            // A bill type id missing from the map leaves a null in its slot. Example: three rows
            // with the second id unknown give [ (name1, t1), null, (name3, t3) ].
            if (billtype != null) {
                tupleArr[i] = Tuple.create(billtype.getString("name"), tuple.item2);
            }
        }
        return tupleArr;
    }
    /**
     * 查询人员完成任务数排名
     *
     * @param filters 过滤条件
     * @param order 排名顺序 true-倒序/false-顺序
     * @param userIdList 人员Id
     * @return 人员完成任务排名信息
     */
    public List<Tuple<DynamicObject, BigDecimal>> queryRankTaskAmount(QFilter[] filters, boolean order, List<Long> userIdList) {
        // The result lists ranked persons in repository order, then every other requested user
        // with an amount of zero. Example: ranking [(A,5),(B,3)] with userIdList [A,B,C] gives
        // [(A,5),(B,3),(C,0)].
        List<Tuple<DynamicObject, BigDecimal>> nameAmountList = new ArrayList<>(userIdList.size());
        List<Tuple<Long, BigDecimal>> idAmountList = TaskHistoryRepository.getInstance().queryRankTaskAmount(filters, order);
        Map<Long, DynamicObject> personInfoMap;
        if(CollectionUtils.isNotEmpty(idAmountList)) {
            List<Long> personIds = idAmountList.stream().map(data -> data.item1).collect(Collectors.toList());
            // Ranked ids and requested ids go into one lookup, so names for both come from a
            // single call.
            personIds.addAll(userIdList);
            personInfoMap = BosUserServiceHelper.queryBosUserInfos(personIds, "name");
            for (Tuple<Long, BigDecimal> tuple : idAmountList) {
                Long personId = tuple.item1;
                DynamicObject personInfo = personInfoMap.get(personId);
                // A ranked person with no user info is dropped from the result.
                if (personInfo != null) {
                    nameAmountList.add(Tuple.create(personInfo, tuple.item2));
                }
                // Removing each ranked person here stops the zero-filling loop below from adding
                // them a second time.
                personInfoMap.remove(personId);
            }
        } else {
           // With no ranking rows, every requested user ends up with zero.
           personInfoMap = BosUserServiceHelper.queryBosUserInfos(userIdList, "name");
        }
        // Whatever is left in the map gets zero, including users from userIdList that had no
        // completed tasks.
        for (DynamicObject personInfo : personInfoMap.values()) {
            nameAmountList.add(Tuple.create(personInfo, BigDecimal.ZERO));
        }
        return nameAmountList;
    }

    /**
     * 查询人员任务处理时效排名
     *
     * @param filters 过滤条件
     * @param order 排名顺序 true-倒序/false-顺序
     * @param ifShowForLeader 是否按领导展示
     * @param userIdList 人员Id
     * @return 人员任务处理时效排名信息
     */
    public List<Tuple<DynamicObject, BigDecimal>> queryRankTaskEfficiency(QFilter[] filters, boolean order, boolean ifShowForLeader, List<Long> userIdList) {
        // Unlike queryRankTaskAmount, users without efficiency data are not added with zero. An
        // empty ranking returns an empty list.
        List<Tuple<DynamicObject,BigDecimal>> nameEfficiencyList = new ArrayList<>(userIdList.size());
        List<Tuple<Long, BigDecimal>> idEfficiencyList = TaskHistoryRepository.getInstance().queryRankTaskEfficiency(filters,order,ifShowForLeader);
        if(CollectionUtils.isNotEmpty(idEfficiencyList)) {
            List<Long> personIds = idEfficiencyList.stream().map(data -> data.item1).collect(Collectors.toList());
            personIds.addAll(userIdList);
            // Names for ranked and requested ids are fetched together; only ranked persons whose
            // info is found make it into the list.
            Map<Long, DynamicObject> personInfoMap = BosUserServiceHelper.queryBosUserInfos(personIds, "name");
            for (Tuple<Long, BigDecimal> tuple : idEfficiencyList) {
                Long personId = tuple.item1;
                DynamicObject personInfo = personInfoMap.get(personId);
                if (personInfo != null) {
                    nameEfficiencyList.add(Tuple.create(personInfo, tuple.item2));
                }
                personInfoMap.remove(personId);
            }
        }
        return nameEfficiencyList;
    }
    /**
     * 判断任务是否属于当前人员
     *
     * @param id 任务id
     * @return 是否属于当前人员
     */
    public boolean checkIfForCurrentPerson(Long id) {
        // True when no task in the one-element list belongs to someone else. A task missing from
        // the current-task entity also gives true, because only rows that are found are compared.
        Map<Long, Boolean> resultMap = checkIfForCurrentPerson(Lists.newArrayList(id));
        if(resultMap == null || resultMap.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 找出不属于当前人员的任务
     *
     * @param ids 任务id
     * @return Map<Long, Boolean> key: 不属于当前人员的任务id, value: false
     */
    public Map<Long, Boolean> checkIfForCurrentPerson(Collection<Long> ids) {
        // Returns only the ids that belong to another person, each mapped to FALSE; an empty map
        // means every task found is the current user's.
        Map<Long,Boolean> resultMap = new HashMap<>();
        long currentUserId = RequestContext.getOrCreate().getCurrUserId();
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only current tasks are read, so history rows and unknown ids never appear in the result.
        DynamicObject[] taskInfos = TaskRepository.getInstance().queryTaskData("id,personid", new QFilter[]{qFilter});
        for(DynamicObject taskInfo:taskInfos){
            // personid is converted to a long through ObjectUtils before the comparison, rather
            // than read with getLong.
            long personid = ObjectUtils.getLongValOfObject(taskInfo.get("personid"));
            // Example: current user 7, tasks {1: person 7, 2: person 9} gives {2=false}.
            if(personid != currentUserId){
                resultMap.put(taskInfo.getLong("id"), Boolean.FALSE);
            }
        }
        return resultMap;
    }

    public boolean opValidateTaskIsHandlingState(IFormView view, List<Long> taskIds) {
        LOG.info("opValidateTaskIsHandlingState, taskIds:{}", taskIds);
        // A null or empty list fails without showing any message.
        if (taskIds == null || taskIds.size() == 0) {
            return false;
        }
        // Only tasks owned by the current user are loaded, so reassigned or finished tasks drop
        // out of the count.
        DynamicObject[] tasks = queryTask("state", new QFilter[]{
                new QFilter("id", "in", taskIds),
                new QFilter("personid", "=", RequestContext.getOrCreate().getCurrUserId())
        });

        // 任务数与查询出来的不相等，表示有个任务状态已经变化，
        if (taskIds.size() != tasks.length) {
            view.showTipNotification(ResManager.loadKDString("当前任务状态已变化，不能进行该操作。", "TaskService_0",
                    "ssc-hstc-business", new Object[0]));
            return false;
        }

        for (DynamicObject task : tasks) {
            String state = task.getString("state");
            // Every task must be in TO_BE_AUDIT. The first task in another state shows that
            // state's name, or an empty name if the state is not a known enum value, and stops the
            // check.
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())) {
                TaskStateEnum taskStateEnum = TaskStateEnum.getTaskState(state);
                view.showTipNotification(String.format(
                        ResManager.loadKDString("%1$s任务不允许该操作。", "TaskService_1", "ssc-hstc-business",
                                new Object[0]),
                        Optional.ofNullable(taskStateEnum).map(TaskStateEnum::getName).orElse("")));
                return false;
            }
        }

        return true;
    }

    /**
     * 是否是流程版模型
     *
     * @param billTypeId billTypeId
     * @return boolean
     */
    public static boolean isWorkFlowModel(long billTypeId) {
        // Reads through the platform cache, so a recent change to createtaskmodel may not be
        // visible yet. A missing task bill gives false.
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "task_taskbill",
                "createtaskmodel");
        if (taskBill != null) {
            return StringUtils.equals("1", taskBill.getString("createtaskmodel"));
        }
        return false;
    }

    /**
     * 是否允许加签
     *
     * @param assignId assignId
     * @return boolean
     */
    public static boolean canAddSign(long assignId) {
        kd.bos.workflow.service.WorkflowService wfService = (kd.bos.workflow.service.WorkflowService) ServiceFactory
                .getService(kd.bos.workflow.service.WorkflowService.class);
        // A missing workflow service or task service is treated as not allowed rather than raising
        // an error.
        if (wfService == null || wfService.getTaskService() == null) {
            return false;
        }
        boolean flag = wfService.getTaskService().canAddSign(assignId);
        LOG.info("canAddSign: " + flag);
        return flag;
    }

    /**
     * 是否允许驳回
     *
     * @param customNodeProp customNodeProp
     * @param taskbillId     taskbillId
     * @param tasktypeId     tasktypeId
     * @param sscmId         sscmId
     */
    public static void setAllowRejectAndGoBack(Map<String, Object> customNodeProp, long taskbillId, long tasktypeId,
                                               long sscmId) {
        // The flag is stored under "allowRejectAndGoBack" in the caller's map, replacing any
        // earlier value.
        List<Long> ids = queryDecisionItemIds(taskbillId, tasktypeId, sscmId);
        customNodeProp.put("allowRejectAndGoBack", isExistRejectBack(ids));
    }

    /**
     * Collects the ids of decision items whose relation rows match the center, bill type and task
     * type and are enabled. All four conditions must hold together.
     */
    public static List<Long> queryDecisionItemIds(long billTypeId, long taskTypeId, long sscmId) {
        List<Long> ids = new ArrayList<>(8);
        QFilter q1 = new QFilter("ssccenter", "=", sscmId);
        QFilter q2 = new QFilter("billtypeid", "=", billTypeId);
        QFilter q3 = new QFilter("tasktypeid", "=", taskTypeId);
        QFilter q4 = new QFilter("enable", "=", true);
        // The -1 passed as the last argument places no row cap on the query, and
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "task_decisionitem_re",
                "decisionitem.id", new QFilter[]{q1, q2, q3, q4}, null, -1)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("decisionitem.id"));
            }
        }
        return ids;
    }

    /**
     * True when at least one of the given decision items has rejectbacktonode set; the items are
     * not loaded, only checked for existence.
     */
    public static boolean isExistRejectBack(List<Long> ids) {
        QFilter q1 = new QFilter("id", "in", ids);
        QFilter q2 = new QFilter("rejectbacktonode", "=", true);
        return QueryServiceHelper.exists("task_decisionitem", new QFilter[]{q1, q2});
    }


}
