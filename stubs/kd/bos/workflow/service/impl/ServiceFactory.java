/*
 * Stand-in for the platform: hands out the workflow service, which answers canAddSign from the
 * stand-in's store (entity wf_assignment: the row with that id exists and has canaddsign true).
 */
package kd.bos.workflow.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;

public final class ServiceFactory {

    private static final TaskService TASK_SERVICE = assignId -> {
        DynamicObject assignment = QueryServiceHelper.queryOne("wf_assignment", "canaddsign",
                new QFilter[]{new QFilter("id", "=", assignId)});
        return assignment != null && assignment.getBoolean("canaddsign");
    };

    private static final WorkflowService WORKFLOW_SERVICE = () -> TASK_SERVICE;

    private ServiceFactory() {
    }

    public static Object getService(Class<?> clazz) {
        return clazz == WorkflowService.class ? WORKFLOW_SERVICE : null;
    }
}
