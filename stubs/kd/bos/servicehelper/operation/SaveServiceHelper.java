/* Stand-in for the platform: saves data objects into the stand-in's store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.h2.H2Store;

public class SaveServiceHelper {

    /** 新对象以新 id 插入，已有对象更新，分录整体替换 */
    public static DynamicObject[] save(DynamicObject[] objects) {
        return H2Store.get().save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
