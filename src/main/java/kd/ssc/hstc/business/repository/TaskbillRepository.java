/*
 * Reads task_taskbill through one shared, stateless instance. It offers single rows by id or by
 * filters, all rows matching one id as a collection, and a batch lookup that turns the rows for
 * many ids into a map keyed by id.
 */
package kd.ssc.hstc.business.repository;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.util.QFilterCommonUtil;

/**
 * 任务单据表 查询类
 */

public class TaskbillRepository {

    private static final Log  LOG = LogFactory.getLog(TaskbillRepository.class);

    private static class InstanceHolder {
        private static final TaskbillRepository INSTANCE = new TaskbillRepository();
    }

    public static TaskbillRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public DynamicObject queryTaskbillData(long id, String selectProperties) {
        // queryOne yields one row for the id; use queryCollTaskbillData when every matching row is
        // needed.
        return QueryServiceHelper.queryOne("task_taskbill", selectProperties, 
            new QFilter[] { QFilterCommonUtil.idFilter(id) });
    }

    public DynamicObject queryTaskbillData(String selectProperties, QFilter[] qFilters) {
        return QueryServiceHelper.queryOne("task_taskbill", selectProperties, qFilters);
    }

    /**
     * Returns every row the id filter matches, where queryTaskbillData(id) gives only one.
     */
    public DynamicObjectCollection queryCollTaskbillData(long id, String selectProperties) {
        return QueryServiceHelper.query("task_taskbill", selectProperties, 
            new QFilter[] { QFilterCommonUtil.idFilter(id) });
    }
    
    public Map<Long, DynamicObject> queryTaskbillDatas(Collection<Long> ids, String selectProperties) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // Rows are keyed by their id. When one id appears in several rows, the later row replaces
        // the earlier one, and ids with no row are absent from the map. No key order is promised.
        return QueryServiceHelper.query("task_taskbill", selectProperties, 
            new QFilter[] { qFilter }).stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
    }
}
