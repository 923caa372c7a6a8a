package kd.ssc.hstc.business.taskdatasync.service;

import java.util.List;

/**
 * 任务数据同步处理函数
 */
@FunctionalInterface
public interface TaskDataSyncFunctionInterface {

    /**
     * @param targetEntityNumber 目标报表实体编码
     * @param idList 待办id列表
     */
    void apply(String targetEntityNumber, List<Long> idList);
}
