/* Stand-in for the platform: a main entity read from the stand-in's schema files. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final JSONObject schema;

    public MainEntityType(String name, String alias, JSONObject schema) {
        super(name, alias);
        this.schema = schema;
    }

    /** 字段（不含分录），每次返回新的 Map，调用方可删除 */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties().values()) {
            if (!"entry".equals(property.getKind())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /**
     * Every entity gets the same route key here, whereas the platform returns the route key set
     * for each entity.
     */
    public String getDBRouteKey() {
        return "hstc";
    }

    public JSONObject getSchema() {
        return schema;
    }
}
