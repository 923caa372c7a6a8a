/*
 * Calendar-based date helpers in the JVM's default time zone. truncateDate resets a date to local
 * midnight, and the month helpers start from today truncated, so they also return midnight.
 */
package kd.ssc.hstc.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 截取到当天零点
     */
    public static Date truncateDate(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so the same instant can
        // truncate to different days on hosts in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The day is added with rollover into the next month, e.g. 31 January plus 1 gives 1
        // February. Negative days move back in time.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getTodayTruncate() {
        return truncateDate(new Date());
    }

    /**
     * 本月第一天零点
     */
    public static Date getFirstDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        // Starts from today at midnight, so the result is midnight on the first day of the month.
        calendar.setTime(getTodayTruncate());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 本月最后一天零点
     */
    public static Date getLastDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTodayTruncate());
        // getActualMaximum gives the month's real length, e.g. 29 in a leap-year February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }
}
