/* Stand-in for the platform: the workflow task service. */
package kd.bos.workflow.engine;

public interface TaskService {

    boolean canAddSign(long assignId);
}
