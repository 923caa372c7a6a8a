/*
 * Reads task_task through one shared, stateless instance, following the same access pattern as the
 * task history reads. It offers single-row and filtered queries, a count, a bounded max id, a
 * top-N query, full object loads and a raw DataSet. The methods differ mainly in how rows come
 * back: a cached single load, plain query rows or collections, an array, or a DataSet the caller
 * must close.
 */
package kd.ssc.hstc.business.repository;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.hstc.util.QFilterCommonUtil;

/**
 * 任务表 查询类
 */

public class TaskRepository {

	private static final Log  LOG = LogFactory.getLog(TaskRepository.class);

	private static class InstanceHolder {
		private static final TaskRepository INSTANCE = new TaskRepository();
	}

	public static TaskRepository getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public DynamicObject queryTaskData(long id, String selectProperties) {
		return BusinessDataServiceHelper.loadSingleFromCache(
				"task_task", selectProperties, new QFilter[] { QFilterCommonUtil.idFilter(id) });
	}

	public DynamicObject[] queryTaskData(String selectProperties, QFilter[] filters) {
		List<DynamicObject> list = QueryServiceHelper.query("task_task", selectProperties, filters);
		// Converts the query result into an array, which has length zero when no rows match.
		return list.toArray(new DynamicObject[0]);
	}

	public DynamicObjectCollection queryTaskData(String selectProperties, QFilter[] filters, String orderBy) {
		return QueryServiceHelper.query("task_task", selectProperties, filters, orderBy);
	}

	public Long queryMaxId(QFilter[] qFilters, int top) {
		// The max is taken over at most top rows in ascending id order, so it is not the
		// table-wide maximum; 0 is returned when no rows match.
		Long maxId = 0L;
		try (DataSet rows = QueryServiceHelper.queryDataSet("queryMaxId", "task_task", "id",
				qFilters, "id asc", top).executeSql("select max(id)")) {
			while (rows.hasNext()) {
				Row row = rows.next();
				Long fid = row.getLong("id");
				if (fid != null && fid > maxId) {
					maxId = fid;
				}
			}
		}
		return maxId;
	}
	
	public int countTask(QFilter[] qFilters) {
		ORM orm = ORM.create();
		return orm.count("TaskRepository", "task_task", qFilters);
	}

	/**
	 * 按条件查询前top条数据
	 */
    public DynamicObjectCollection queryTaskData(String selectProperties, QFilter[] filters, String orderBy, int top) {
        ORM orm = ORM.create();
        // The DataSet is copied into a plain collection inside try-with-resources. It is closed
        // before the method returns, while the collection stays usable.
        try (DataSet dataset = orm.queryDataSet("TaskRepository", "task_task", 
        		selectProperties, filters, orderBy, top)) {
            return orm.toPlainDynamicObjectCollection(dataset);
        }
    }
    
    /**
     * 加载任务数据对象
     */
    public DynamicObject[] loadTaskData(String selectProperties, QFilter[] filters, String orderBy, int top) {
    	// Unlike the query methods, this loads through BusinessDataServiceHelper, ordered by
    	// orderBy and capped at top rows.
    	return BusinessDataServiceHelper.load( "task_task", selectProperties, filters, orderBy, top);
    }

    public DataSet getTaskDataSet(String selectProperties, QFilter[] qFilters, String orderBy) {
        // The caller owns the returned DataSet and must close it.
        return QueryServiceHelper.queryDataSet("getTaskDataSet", "task_task", selectProperties, qFilters, orderBy);
    }
}
