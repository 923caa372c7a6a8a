/* Stand-in for the platform: a bigint field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

    public BigIntProp(String name) {
        super(name, "bigint", null);
    }
}
