/*
 * Overdue state of a task, held as the code "2".
 */
package kd.ssc.hstc.common;

/**
 * 任务超期状态
 */
public enum ExpireStateEnum {
    /** 已超期 */
    OVERDUE("2");

    private final String value;

    ExpireStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
