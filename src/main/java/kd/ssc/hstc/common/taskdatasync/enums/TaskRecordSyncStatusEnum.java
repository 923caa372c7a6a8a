/*
 * Status codes of a task data sync record: "0" working, "1" finished and "2" failed.
 */
package kd.ssc.hstc.common.taskdatasync.enums;

/**
 * 任务数据同步状态
 */
public enum TaskRecordSyncStatusEnum {
    /** 同步中 */
    WORKING("0"),
    /** 已完成 */
    FINISH("1"),
    /** 失败 */
    FAIL("2");

    private final String code;

    TaskRecordSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 是否已完成
     */
    public static boolean isFinish(String code) {
        // Called on FINISH's code, so a null status gives false instead of throwing.
        return FINISH.code.equals(code);
    }
}
