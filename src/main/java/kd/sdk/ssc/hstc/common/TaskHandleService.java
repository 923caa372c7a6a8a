/*
 * Saves manual check point records for tasks once they have been handled. The caller passes the
 * ids of the source tasks; history rows are found through their sourcetaskid, and the two options
 * in dataMap are passed on to ArtiCheckPointService together with those rows.
 */
package kd.sdk.ssc.hstc.common;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.ArtiCheckPointService;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 任务处理后的后续业务处理
 */
public class TaskHandleService {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialisation makes that happen exactly once.
     */
    private static class InstanceHolder {
        private static final TaskHandleService INSTANCE = new TaskHandleService();
    }

    public static TaskHandleService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 任务处理后保存人工检查项记录
     *
     * @param model 单据模型，列表处理时为null
     * @param taskIds 已处理任务id
     * @param dataMap 参数：isFromList 是否列表处理，operationResultType 处理结果类型
     */
    public void doSomethingsAfterHandled(IDataModel model, Collection<Long> taskIds, Map<String, Object> dataMap) {
        // taskIds are matched against sourcetaskid, so they are the ids of the original tasks, not
        // of history rows.
        DynamicObject[] tasks = TaskService.getInstance().queryTaskHistory("id,billtype,tasktypeid,billlongid,sourcetaskid",
            new QFilter[]{new QFilter("sourcetaskid", "in", taskIds)});
        // Returns with no work when no history row matches, and dataMap is not read at all in that
        // case.
        if (tasks == null || tasks.length == 0) {
            return;
        }
        // A missing isFromList counts as false, and a missing operationResultType is passed on as
        // null.
        boolean isFromList = ObjectUtils.getBooleanValOfObject(dataMap.get("isFromList"));
        String operationResultType = ObjectUtils.getStringValOfObject(dataMap.get("operationResultType"));
        ArtiCheckPointService.getInstance().saveTaskArtiCheckPoint(model, tasks, isFromList, operationResultType);
    }
}
