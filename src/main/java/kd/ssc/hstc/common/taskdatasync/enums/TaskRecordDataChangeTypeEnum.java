/*
 * Kinds of task data change, with codes "1" insert, "2" update and "3" delete, as sent to
 * TaskDataSyncRecordSaveService.
 */
package kd.ssc.hstc.common.taskdatasync.enums;

/**
 * 任务数据变更类型
 */
public enum TaskRecordDataChangeTypeEnum {
    /** 新增 */
    INSERT("1"),
    /** 修改 */
    UPDATE("2"),
    /** 删除 */
    DELETE("3");

    private final String code;

    TaskRecordDataChangeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
