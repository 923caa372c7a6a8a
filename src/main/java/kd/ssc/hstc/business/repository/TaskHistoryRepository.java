/*
 * Reads task_taskhistory through one shared instance that holds no state beyond its logger. It
 * offers single-row and filtered lookups, a count, a bounded max id, and three aggregations. Each
 * aggregation groups history rows in a DataSet and returns (id, amount) tuples sorted by the
 * aggregated value. The aggregations return null when the query yields no DataSet, and otherwise a
 * list that may be empty. They close the DataSets they build, while getTaskHistoryDataSet hands
 * its open DataSet to the caller.
 */
package kd.ssc.hstc.business.repository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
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
 * 任务历史记录表 查询类
 */

public class TaskHistoryRepository {

	private static final Log LOG = LogFactory.getLog(TaskHistoryRepository.class);

	/**
	 * INSTANCE is created when getInstance first touches this holder class, and class
	 * initialisation makes it a single object.
	 */
	private static class InstanceHolder {
		private static final TaskHistoryRepository INSTANCE = new TaskHistoryRepository();
	}

	public static TaskHistoryRepository getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public DynamicObject queryTaskHistoryData(long id, String selectProperties) {
		// Goes through loadSingleFromCache with an id filter, unlike the queryOne overload below,
		// which takes arbitrary filters.
		return BusinessDataServiceHelper.loadSingleFromCache(
				"task_taskhistory", selectProperties, new QFilter[] { QFilterCommonUtil.idFilter(id) });
	}

	public DynamicObject queryTaskHistoryData(String selectProperties, QFilter[] qFilters) {
		return QueryServiceHelper.queryOne("task_taskhistory", selectProperties, qFilters);
	}

	public DynamicObject[] queryTaskHistory(String selectProperties, QFilter[] filters) {
		LOG.info("TaskQueryService_getTask, selectProperties={}", selectProperties);
		return BusinessDataServiceHelper.load("task_taskhistory", selectProperties, filters);
	}

	public int countTaskHistory(QFilter[] qFilters) {
		ORM orm = ORM.create();
		return orm.count("TaskHistoryRepository", "task_taskhistory", qFilters);
	}

	public DynamicObjectCollection queryTaskHistoryData(String selectProperties, QFilter[] qFilters, String orderBy) {

		return QueryServiceHelper.query("task_taskhistory", selectProperties, qFilters, orderBy);
	}
	
	/**
	 * top caps how many rows come back after ordering by orderBy.
	 */
	public DynamicObjectCollection queryTaskHistoryData(String selectProperties, QFilter[] qFilters, String orderBy, int top) {

		return QueryServiceHelper.query("task_taskhistory", selectProperties, qFilters, orderBy, top);
	}

	public Long queryMaxId(QFilter[] qFilters, int top) {
		Long maxId = 0L;
		// At most top rows are read in ascending id order, and max(id) is taken over them. The
		// result is therefore the largest id among those first top rows: for example, ids 1 to
		// 1000 with top 100 give 100. Because maxId starts at 0, no matching rows yields 0.
		try (DataSet rows = QueryServiceHelper.queryDataSet("queryMaxId", "task_taskhistory", "id",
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

	public List<Tuple<Long, BigDecimal>> queryCostTimeByBillType(QFilter[] filters, boolean ifShowForLeader) {
		String selectFields = "billtype, costwaittime, firstcostwaittime";
		List<Tuple<Long, BigDecimal>> costTimeList = null;
		String amountFieldName = "costwaittime";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCostTimeByBillType",
				"task_taskhistory", selectFields, filters, null)) {
			if (dataSet == null) {
				return costTimeList;
			}
			// The leader view reads firstcostwaittime and aliases it to costwaittime below, so the
			// grouping, sum and ordering work the same for either field.
			if(ifShowForLeader) {
				amountFieldName = "firstcostwaittime"; 
			}
			costTimeList  = new ArrayList<>();
			// Sums wait time per billtype and sorts by that total, largest first. For example, two
			// rows of one bill type with 10 and 20 give (billtype, 30).
			try(DataSet dataSetGroup=dataSet
					.select(new String[] { "billtype", amountFieldName + " as costwaittime" })
					.groupBy(new String[] { "billtype"})
					.sum("costwaittime")
					.finish()
					.orderBy(new String[] { "costwaittime desc" })
					){
				for (Row row : dataSetGroup) {
					costTimeList.add(Tuple.create(row.getLong("billtype"), row.getBigDecimal("costwaittime")));
				}
			}
		}
		return costTimeList;
	}
	
	public List<Tuple<Long, BigDecimal>> queryRankTaskAmount(QFilter[] filters, boolean ifOrderDesc) {
		String selectFields = "personid.id as personid, coefficient";
		List<Tuple<Long, BigDecimal>> taskamountList = null;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryRankTaskAmount",
				"task_taskhistory", selectFields, filters, null)) {
			if (dataSet == null) {
				return taskamountList;
			}
			taskamountList  = new ArrayList<>();
			// Declared outside the try so that finally can close it. The null check covers a
			// failure while the pipeline is still being built.
			DataSet dataSetGroup=null;
			try {
				// The two branches differ only in sort direction. In both, a person's taskamount
				// is the sum of their coefficient values.
				if(ifOrderDesc) {
					dataSetGroup = dataSet
							.select(new String[] { "personid", "coefficient" })
							.groupBy(new String[] { "personid"})
							.sum("coefficient", "taskamount")
							.finish()
							.orderBy(new String[] { "taskamount desc" });
				}else {
					dataSetGroup = dataSet
							.select(new String[] { "personid", "coefficient" })
							.groupBy(new String[] { "personid"})
							.sum("coefficient", "taskamount")
							.finish()
							.orderBy(new String[] { "taskamount asc" });
				}
				for (Row row : dataSetGroup) {
					taskamountList.add(Tuple.create(row.getLong("personid"), row.getBigDecimal("taskamount")));
				}
			}finally {
				if(dataSetGroup!=null) {
					dataSetGroup.close();
				}
			}
		}
		return taskamountList;
	}
	
	public List<Tuple<Long, BigDecimal>> queryRankTaskEfficiency(QFilter[] filters, boolean ifOrderDesc, boolean ifShowForLeader) {
		String selectFields = "personid.id as personid, coefficient, costwaittime, firstcostwaittime";
		List<Tuple<Long, BigDecimal>> taskefficiencyList = null;
		String amountFieldName = "costwaittime";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryRankTaskEfficiency",
				"task_taskhistory", selectFields, filters, null)) {
			if (dataSet == null) {
				return taskefficiencyList;
			}
			if(ifShowForLeader) {
				amountFieldName = "firstcostwaittime"; 
			}
			// A coefficient of 0 counts as 1, and a null or zero wait time counts as 0.02. Per
			// person, rows are then counted as taskcount, coefficients are summed as taskamount
			// and wait times are summed as costwaittime.
			try(DataSet dataSet1 = dataSet
					.select(new String[] { "personid","(case when coefficient = 0 then 1 else coefficient end) as coefficient", 
							"(case when "+amountFieldName+" is null or "+amountFieldName+" = 0 then 0.02 else "+amountFieldName+" end) as costwaittime" })
					.groupBy(new String[] { "personid"})
					.count("taskcount")
					.sum("coefficient", "taskamount")
					.sum("costwaittime")
					.finish()){
				// taskefficiency is total wait time divided by taskamount, cast to decimal. For
				// example, two tasks with coefficients 0 and 2 and wait times null and 4 give
				// taskamount 3, costwaittime 4.02 and taskefficiency 1.34.
				try(DataSet dataSet2 =ifOrderDesc?
						dataSet1.select(new String[] { "personid", "taskcount", "taskamount", "costwaittime","cast(case when taskcount=0 then 0 else "
								+ " costwaittime/taskamount end as decimal) as taskefficiency" })
						.orderBy(new String[] { "taskefficiency desc" }):
							dataSet1.select(new String[] { "personid", "taskcount", "taskamount", "costwaittime","cast(case when taskcount=0 then 0 else "
													+ " costwaittime/taskamount end as decimal) as taskefficiency" })
											.orderBy(new String[] { "taskefficiency asc" });
									) {
					taskefficiencyList  = new ArrayList<>();
					try {
						for (Row row : dataSet2) {
							taskefficiencyList.add(Tuple.create(row.getLong("personid"), row.getBigDecimal("taskefficiency")));
						}
					}finally {
						dataSet.close();
					}
					
				}
			}
		}
		return taskefficiencyList;
	}
	
    /**
     * The returned DataSet is still open, and the caller must close it.
     */
    public DataSet getTaskHistoryDataSet(String selectProperties, QFilter[] qFilters, String orderBy) {
        return QueryServiceHelper.queryDataSet("getTaskHistoryDataSet", "task_taskhistory", selectProperties, qFilters, orderBy);
    }
    
}
