/*
 * Builds the two single-value equality filters used most often: one on id and one on sourcetaskid.
 */
package kd.ssc.hstc.util;

import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件
 */
public class QFilterCommonUtil {

    private QFilterCommonUtil() {
    }

    /**
     * A null id gives a filter comparing with null; nothing is checked here.
     */
    public static QFilter idFilter(Long id) {
        return new QFilter("id", "=", id);
    }

    public static QFilter sourceTaskIdFilter(Long id) {
        return new QFilter("sourcetaskid", "=", id);
    }
}
