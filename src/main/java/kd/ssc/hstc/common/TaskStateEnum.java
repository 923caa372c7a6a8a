/*
 * Task states, each with a code and a display name. getTaskState maps a stored code back to its
 * constant.
 */
package kd.ssc.hstc.common;

/**
 * 任务状态
 */
public enum TaskStateEnum {
    TO_BE_DIS("1", "待分配"),
    DIS_EXCEPTION("2", "分配异常"),
    TO_BE_AUDIT("3", "待审核"),
    PAUSE("4", "暂挂"),
    CANCEL("5", "已撤销");

    private final String value;

    private final String name;

    TaskStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据状态编码获取任务状态，未知编码返回null
     */
    public static TaskStateEnum getTaskState(String code) {
        // Linear scan over the five constants. A null code or one with no match, such as "9",
        // falls through to null, because value.equals(null) is false.
        for (TaskStateEnum state : values()) {
            if (state.value.equals(code)) {
                return state;
            }
        }
        return null;
    }
}
