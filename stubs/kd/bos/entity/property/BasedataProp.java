/* Stand-in for the platform: a ref (basedata) field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, "ref", refEntity);
    }
}
