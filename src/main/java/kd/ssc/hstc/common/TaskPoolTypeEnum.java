/*
 * Task pool codes: "0" for to be distributed, "1" for processing and "2" for completed, the values
 * tasks store in pooltype.
 */
package kd.ssc.hstc.common;

/**
 * 任务池类型
 */
public enum TaskPoolTypeEnum {
    /** 待分配 */
    TO_BE_DIS("0"),
    /** 处理中 */
    PROCESSING("1"),
    /** 已完成 */
    COMPLETE("2");

    private final String value;

    TaskPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
