/*
 * Stand-in for the platform: a property read from the stand-in's schema files. kind is the schema
 * type (text, long, bigint, int, decimal, boolean, date, ref, mref, entry); refEntity names the
 * referenced entity of a ref or mref; itemType is the row type of an entry or multi-ref.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return isCollection() ? "" : name;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "long":
            case "bigint":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "ref":
                return DynamicObject.class;
            case "mref":
            case "entry":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "mref".equals(kind) || "entry".equals(kind);
    }

    /** 新对象的默认值 */
    public Object defaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "long":
            case "bigint":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "mref":
            case "entry":
                return new DynamicObjectCollection(itemType);
            default:
                return null;
        }
    }
}
