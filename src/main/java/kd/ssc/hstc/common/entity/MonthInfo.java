/*
 * Immutable pair of a year and a month within it, numbered 1 to 12.
 */
package kd.ssc.hstc.common.entity;

/**
 * 月份信息
 */
public class MonthInfo {

    /** 年份 */
    private final int year;

    /** 一年中的第几个月，1到12 */
    private final int monthSeqOfYear;

    /**
     * The month's range is not checked here, so callers must keep it between 1 and 12.
     */
    public MonthInfo(int year, int monthSeqOfYear) {
        this.year = year;
        this.monthSeqOfYear = monthSeqOfYear;
    }

    public int getYear() {
        return year;
    }

    public int getMonthSeqOfYear() {
        return monthSeqOfYear;
    }
}
