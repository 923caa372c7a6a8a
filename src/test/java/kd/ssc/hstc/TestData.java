package kd.ssc.hstc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves rows through the platform API for the tests: save("task_task", "pooltype", "1", ...) gives
 * the saved object with its id.
 */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }

    public static long id(String entity, Object... fieldValues) {
        return save(entity, fieldValues).getLong("id");
    }
}
