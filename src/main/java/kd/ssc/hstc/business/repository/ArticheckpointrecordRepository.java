/*
 * Reads manual check point records for one task through QueryServiceHelper, returning the fields
 * the caller names.
 */
package kd.ssc.hstc.business.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人工检查项记录表 查询类
 */

public class ArticheckpointrecordRepository {

    private static class InstanceHolder {
        private static final ArticheckpointrecordRepository INSTANCE = new ArticheckpointrecordRepository();
    }

    public static ArticheckpointrecordRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A null taskid becomes the text "null" through String.valueOf and is compared as that text.
     * For a record to be found, it must be stored under the task id written as decimal text, e.g.
     * 1001 as "1001".
     */
    public DynamicObjectCollection queryArticheckpointrecordByTaskid(Long taskid, String selectProperties) {
        // taskid 为文本字段，按任务id文本查询
        return QueryServiceHelper.query("task_articheckpointrecord", selectProperties,
            new QFilter[] { new QFilter("taskid", "=", String.valueOf(taskid)) });
    }
}
