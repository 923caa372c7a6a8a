/*
 * Stand-in for the platform: a data object. Values are kept by property name; a dotted name walks
 * refs, while a plain query row answers to its column name as selected. A ref holds an id until it
 * is walked, then the referenced object, loaded from the stand-in's store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.orm.h2.H2Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            values.put(property.getName(), property.defaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && values.containsKey(name)) {
            return values.get(name);
        }
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                return null;
            }
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object value = values.get(name);
        if ("ref".equals(property.getKind()) && value instanceof Long) {
            value = (Long) value == 0L ? null : H2Store.get().loadRef(property.getRefEntity(), (Long) value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && !values.containsKey(name)) {
            throw new KDException("unknown field " + name + " of " + type.getName());
        }
        values.put(name, property == null ? value : H2Store.convert(property.getKind(), value));
    }

    /** 已加载或读出的值，不加载引用 */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : (Long) H2Store.convert("long", value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : (Integer) H2Store.convert("int", value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) H2Store.convert("boolean", value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : (BigDecimal) H2Store.convert("decimal", value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
