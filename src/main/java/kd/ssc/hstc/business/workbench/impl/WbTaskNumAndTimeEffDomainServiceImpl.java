/*
 * Computes the task amount and average wait-time efficiency per period for a workbench card, in
 * weekly or monthly buckets. Both queries take the completed-task data set from
 * TaskIndexDataService. On the leader home page it covers a service center and its user groups;
 * otherwise it covers one user. Each query normalises coefficient and wait time, groups rows by
 * completion day or month, and folds the sorted rows into arrays aligned with the given period
 * list. Periods without data stay at 0, and the result pairs the amount array with the efficiency
 * array.
 */
package kd.ssc.hstc.business.workbench.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.business.workbench.IWbTaskNumAndTimeEffDomainService;
import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.WeekInfo;
import kd.ssc.hstc.util.DateUtils;

/**
 * 任务量和实效性领域模型服务实现类
 */
public class WbTaskNumAndTimeEffDomainServiceImpl implements IWbTaskNumAndTimeEffDomainService {

    private static final Log LOG = LogFactory.getLog(WbTaskNumAndTimeEffDomainServiceImpl.class);

    private static class InstanceHolder{
        private static final WbTaskNumAndTimeEffDomainServiceImpl INSTANCE =
                new WbTaskNumAndTimeEffDomainServiceImpl();
    }
    /**
     * The holder class is loaded, and INSTANCE built, only on the first getInstance call. JVM
     * class initialisation guarantees that the instance is created once.
     */
    public static WbTaskNumAndTimeEffDomainServiceImpl getInstance(){
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Tuple<Date, Date> getDatarangeValue(String currentTab) {
        Date firstDayOfCurrentMonth = DateUtils.getFirstDayOfCurrentMonth();
        Date lastDayOfCurrentMonth = DateUtils.getLastDayOfCurrentMonth();
        return new Tuple<>(firstDayOfCurrentMonth, lastDayOfCurrentMonth);
    }

    @Override
    public Tuple<Integer[], BigDecimal[]> queryDataWithWeek(List<WeekInfo> weekInfos, QFilter qFilterDone,
            Long sscId, Long userId, boolean showLeaderHomePage, Collection<Long> usergroupIds, boolean sysAdminAndAllRight) {
        // Each array has one slot per week, in weekInfos order, pre-filled with zeros so that
        // weeks without completed tasks report 0.
        int size = weekInfos.size();
        Integer[] taskamountAvg = new Integer[size];
        Arrays.fill(taskamountAvg, 0);
        BigDecimal[] taskefficiencyAvg = new BigDecimal[size];
        Arrays.fill(taskefficiencyAvg, BigDecimal.ZERO);

        // Summed wait time per week is kept apart so that the average can be computed once all
        // rows are in.
        BigDecimal[] costwaittimeArr = new BigDecimal[size];
        Arrays.fill(costwaittimeArr, BigDecimal.ZERO);

        DataSet taskefficiencyDs =
                showLeaderHomePage ?
                        TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilterDone, sscId, usergroupIds, sysAdminAndAllRight)
                        :
                        TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilterDone, userId);

        LOG.info("---start-queryDataWithWeek---");
        // With no data set, both arrays return as all zeros.
        if (taskefficiencyDs != null) {
            // A zero coefficient counts as 1, and a null or zero wait time counts as 0.02, so each
            // task weighs at least 1 and adds at least 0.02. Rows are grouped per completion day,
            // with coefficients summed into taskamount, and sorted ascending so that the week
            // index only moves forward.
            taskefficiencyDs = taskefficiencyDs.select(
                            new String[]{"(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                                    "TO_DATE(completetime, \"yyyy-MM-dd\") as completetime",
                                    "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime"})
                    .groupBy(new String[]{"completetime"})
                    .count("taskcount").sum("coefficient", "taskamount").sum("costwaittime")
                    .finish()
                    .orderBy(new String[]{"completetime asc"});
            LOG.info("---queryDataWithWeek-groupBy end---");
            try {
                // Starts at the first week. weekInfos must hold at least one entry and be ordered
                // by end date, because the index never goes back.
                int index = 0;
                WeekInfo weekInfo = weekInfos.get(index);
                Date weekEndDate = weekInfo.getEndDate();
                for (Row row : taskefficiencyDs) {
                    Date date = row.getDate("completetime");
                    // 按完成日期推进到所属的周
                    while (weekEndDate.compareTo(date) < 0) {
                        index = index + 1;
                        if (index < size) {
                            weekInfo = weekInfos.get(index);
                            weekEndDate = weekInfo.getEndDate();
                        } else {
                            break;
                        }
                    }
                    taskamountAvg[index] = taskamountAvg[index] + row.getInteger("taskamount");
                    costwaittimeArr[index] = costwaittimeArr[index].add(row.getBigDecimal("costwaittime"));
                }
            } finally {
                // Closes the data set even when reading a row throws.
                taskefficiencyDs.close();
            }
            LOG.info("---queryDataWithWeek-size:{}---",size);
            for (int index = 0; index < size; index++) {
                // Efficiency is the week's summed wait time divided by its summed task amount,
                // rounded half-up to two places; for example, 3.00 over 4 gives 0.75. Weeks with a
                // zero amount keep 0, so there is no division by zero.
                if (taskamountAvg[index] != 0 && !costwaittimeArr[index].equals(BigDecimal.ZERO)) {
                    taskefficiencyAvg[index] = costwaittimeArr[index].divide(new BigDecimal(taskamountAvg[index]), 2, RoundingMode.HALF_UP);
                }
            }
            LOG.info("---end-queryDataWithWeek---");
        }
        return Tuple.create(taskamountAvg, taskefficiencyAvg);
    }

    @Override
    public Tuple<Integer[], BigDecimal[]> queryDataWithMonth(List<MonthInfo> monthInfos,
            QFilter qFilterDone, Long sscId, Long userId,
            boolean showLeaderHomePage,
            Collection<Long> usergroupIds,boolean sysAdminAndAllRight) {

        // Same layout as the weekly query, one slot per month in monthInfos order, but the
        // division happens inside the data set instead of in Java.
        int size = monthInfos.size();

        Integer[] taskamountAvg = new Integer[size];
        Arrays.fill(taskamountAvg, 0);

        BigDecimal[] taskefficiencyAvg = new BigDecimal[size];
        Arrays.fill(taskefficiencyAvg, BigDecimal.ZERO);

        DataSet taskefficiencyDs = showLeaderHomePage ? TaskIndexDataService.getInstance()
                .getTaskefficiencyDSet(qFilterDone, sscId, usergroupIds, sysAdminAndAllRight)
                        : TaskIndexDataService.getInstance().getTaskefficiencyDSet(qFilterDone, userId);
        if (taskefficiencyDs != null) {
            // completetime becomes a year*100+month number, so grouping yields one row per month.
            // The coefficient and wait-time defaults match the weekly query.
            taskefficiencyDs = taskefficiencyDs.select(
                            new String[]{
                                    "personid",
                                    "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                                    "(cast(year(completetime) as integer)*100+cast(month(completetime) as integer)) as completetime",
                                    "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime"})
                    .groupBy(new String[]{"completetime"})
                    .count("taskcount").sum("coefficient", "taskamount").sum("costwaittime")
                    .finish().orderBy(new String[]{"completetime asc"});
            // Adds taskefficiency as summed wait time over summed task amount for each month, with
            // 0 when taskcount is zero.
            taskefficiencyDs = taskefficiencyDs.select(new String[]{
                    "taskcount",
                    "taskamount",
                    "costwaittime",
                    "completetime",
                    "cast(case when taskcount=0 then 0 else costwaittime/taskamount end as decimal) as taskefficiency"
            });

            try {
                int index = 0;
                int year, month;
                for (Row row : taskefficiencyDs) {
                    // completetime 形如 年*100+月
                    year = row.getInteger("completetime") / 100;
                    month = row.getInteger("completetime") % 100;

                    // Walks monthInfos forward from the current index, with index advancing in
                    // step with monthInfoIndex. Months that do not match are passed over and keep
                    // their zeros. A matching month takes the row's values, and the next, later
                    // row resumes just past it.
                    for (int monthInfoIndex = index; monthInfoIndex < monthInfos.size();monthInfoIndex ++){
                        MonthInfo monthInfo = monthInfos.get(index);
                        int monthInfoYear = monthInfo.getYear();
                        int seqMonth = monthInfo.getMonthSeqOfYear();
                        if (year == monthInfoYear && month == seqMonth){
                            taskamountAvg[index] = row.getInteger("taskamount");
                            // The slot is assigned instead of added to, because grouping already
                            // gives one row per month. The efficiency is rounded half-up to two
                            // places.
                            taskefficiencyAvg[index] = row.getBigDecimal("taskefficiency").setScale(2, RoundingMode.HALF_UP);
                            index ++;
                            break;
                        }
                        index++;
                    }
                }
            } finally {
                taskefficiencyDs.close();
            }
        }
        return Tuple.create(taskamountAvg, taskefficiencyAvg);
    }
}
