/*
 * Checks the workbench task amount and time efficiency per week and per month, for one user and
 * for a leader, plus the current-month date range. Each test writes task history rows for the org,
 * users and groups made in the instance fields. It filters completed tasks with
 * TaskIndexDataService. It then compares both returned arrays as a single string, so BigDecimal
 * scale matters.
 */
package kd.ssc.hstc.business.workbench;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.*;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.task.TaskIndexDataService;
import kd.ssc.hstc.business.workbench.impl.WbTaskNumAndTimeEffDomainServiceImpl;
import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.WeekInfo;

class WorkbenchTest {
    final WbTaskNumAndTimeEffDomainServiceImpl wb = WbTaskNumAndTimeEffDomainServiceImpl.getInstance();
    final long ssc = id("bos_org", "name", "wb"), anna = id("bos_user", "name", "anna"), ben = id("bos_user", "name", "ben");
    final long g1 = id("task_usergroup", "createorg", ssc), g2 = id("task_usergroup", "createorg", ssc);

    @Test
    void weeklyAmountAndEfficiencyForOneUserAndForALeader() {
        // coefficient 0 counts 1; the user's efficiency uses costwaittime, the leader's firstcostwaittime
        hist(g1, anna, at(3, 1, 9), 0, 1, 2);
        hist(g1, anna, at(3, 5, 22), 3, 2, 0);
        hist(g2, ben, at(3, 14, 8), 1, 5, 4);
        QFilter done = TaskIndexDataService.getTaskHistoryQFilter(ssc, at(3, 1, 0), at(3, 19, 0));
        // 2023-03-05, 12 and 19 are Sundays. The expected arrays put March 1 and 5 in the first
        // bucket and March 14 in the third.
        List<WeekInfo> weeks = List.of(new WeekInfo(at(3, 5, 0)), new WeekInfo(at(3, 12, 0)), new WeekInfo(at(3, 19, 0)));
        // anna's amount is 1 (coefficient 0) + 3 = 4, and her efficiency is (1 + 2) / 4 = 0.75.
        check("[4, 0, 0][0.75, 0, 0]", wb.queryDataWithWeek(weeks, done, ssc, anna, false, null, false));
        // ben's row gives the third bucket an amount of 1 and an efficiency of firstcostwaittime 4
        // / 1 = 4.00. Nonzero leader values have two decimals; zeros print as 0.
        check("[4, 0, 1][0.51, 0, 4.00]", wb.queryDataWithWeek(weeks, done, ssc, null, true, List.of(g1, g2), false));
    }

    @Test
    void monthlyAmountAndEfficiencyForOneUserAndForALeader() {
        hist(g1, anna, at(1, 10, 9), 0, 1, 2);
        hist(g1, anna, at(1, 31, 22), 3, 2, 0);
        // The coefficient is 2 here, so March's leader efficiency is 4 / 2 = 2.00.
        hist(g2, ben, at(3, 14, 8), 2, 5, 4);
        QFilter done = TaskIndexDataService.getTaskHistoryQFilter(ssc, at(1, 1, 0), at(3, 31, 0));
        List<MonthInfo> months = List.of(new MonthInfo(2023, 1), new MonthInfo(2023, 2), new MonthInfo(2023, 3));
        // The row at 22:00 on January 31 still counts for January, giving 4 and 0.75 as in the
        // weekly test.
        check("[4, 0, 0][0.75, 0, 0]", wb.queryDataWithMonth(months, done, ssc, anna, false, null, false));
        // With no group list and the last flag true, the leader figures still include ben's g2
        // row.
        check("[4, 0, 2][0.51, 0, 2.00]", wb.queryDataWithMonth(months, done, ssc, null, true, null, true));
    }

    @Test
    void dateRangeIsTheCurrentMonth() {
        // Both ends are midnight in the system zone, on the first and the last day of the current
        // month.
        Tuple<Date, Date> range = wb.getDatarangeValue("month");
        LocalDate today = LocalDate.now();
        assertEquals(day(today.withDayOfMonth(1)), range.item1);
        assertEquals(day(today.withDayOfMonth(today.lengthOfMonth())), range.item2);
    }

    private static void check(String expected, Tuple<Integer[], BigDecimal[]> result) {
        // Joining the arrays as text makes "4.00" and "4" differ.
        assertEquals(expected, Arrays.toString(result.item1) + Arrays.toString(result.item2));
    }

    private void hist(long group, long person, Date done, int coefficient, int wait, int firstWait) {
        id("task_taskhistory", "sscid", ssc, "usergroup", group, "personid", person, "completetime", done, "pooltype", "2",
            "autoprocess", "0", "coefficient", coefficient, "costwaittime", wait, "firstcostwaittime", firstWait);
    }

    private static Date day(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date at(int month, int day, int hour) {
        // GregorianCalendar months start at 0, hence month - 1. The year is fixed at 2023 and the
        // time is in the default zone.
        return new GregorianCalendar(2023, month - 1, day, hour, 0).getTime();
    }
}
