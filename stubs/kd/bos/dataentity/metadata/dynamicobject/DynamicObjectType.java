/*
 * Stand-in for the platform: the type of a DynamicObject, a main entity, an entry row, a multi-ref
 * row or a plain query row. alias is the table that stores it (empty for a query row).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
