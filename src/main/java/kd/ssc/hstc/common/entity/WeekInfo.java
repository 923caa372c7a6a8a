/*
 * Immutable holder of the end date of a week.
 */
package kd.ssc.hstc.common.entity;

import java.util.Date;

/**
 * 周信息
 */
public class WeekInfo {

    /** 周结束日期 */
    private final Date endDate;

    /**
     * Stores the given Date reference as it is, without copying it.
     */
    public WeekInfo(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
