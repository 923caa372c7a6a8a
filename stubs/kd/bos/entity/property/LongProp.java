/* Stand-in for the platform: a long field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name) {
        super(name, "long", null);
    }
}
