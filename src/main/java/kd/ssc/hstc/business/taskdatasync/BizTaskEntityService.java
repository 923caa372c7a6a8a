/*
 * Maps a task entity number to the number of its hstc_biztaskentity row, searching either the
 * processing field or the history field.
 */
package kd.ssc.hstc.business.taskdatasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务任务实体 查询服务
 */
public class BizTaskEntityService {

    private static class InstanceHolder {
        private static final BizTaskEntityService INSTANCE = new BizTaskEntityService();
    }

    public static BizTaskEntityService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 根据任务实体查询业务任务实体编码
     *
     * @param targetEntityNumber 任务实体编码
     * @param ifProcssing 是否处理中任务实体，是则按taskentity查，否则按taskhistoryentity查
     * @return 业务任务实体编码，没有时返回null
     */
    public String queryBizTaskTableNumberByTaskEntity(String targetEntityNumber, boolean ifProcssing) {
        // Example: the row saved by HostExample has taskentity and taskhistoryentity both set to
        // example_taskview. Then ("example_taskview", true) and ("example_taskview", false) both
        // return "t_example_taskview".
        String field = ifProcssing ? "taskentity" : "taskhistoryentity";
        DynamicObject bizTaskEntityDy = QueryServiceHelper.queryOne("hstc_biztaskentity", "number",
                new QFilter[]{new QFilter(field, "=", targetEntityNumber)});
        // Returns null rather than throwing when no row has the entity in the chosen field.
        return bizTaskEntityDy == null ? null : bizTaskEntityDy.getString("number");
    }
}
