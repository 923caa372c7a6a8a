/* Stand-in for the platform: metadata read from the schema's optional keys (formid, app, query). */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.h2.H2Store;

/**
 * Each method here ignores the category argument and finds the entity through the schema's formid
 * key, whereas the platform reads form or entity metadata as the category asks.
 */
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        try {
            return EntityMetadataCache.getDataEntityType(number).getSchema().getString("formid");
        } catch (KDException e) {
            return null;
        }
    }

    /** The root entity is a QueryEntity for a query entity, else the entity's MainEntityType. */
    public static EntityMetadata readMeta(String formId, MetaCategory category) {
        MainEntityType type = byFormId(formId);
        if (type == null) {
            return null;
        }
        JSONObject schema = type.getSchema();
        return new EntityMetadata(schema.getBooleanValue("query") ? new QueryEntity(type.getName()) : type);
    }

    public static FormMetadata readRuntimeMeta(String formId, MetaCategory category) {
        MainEntityType type = byFormId(formId);
        return type == null ? null : new FormMetadata(type.getSchema().getString("app"));
    }

    private static MainEntityType byFormId(String formId) {
        return H2Store.get().types().stream().filter(t -> formId != null && formId.equals(t.getSchema().getString("formid")))
            .findFirst().orElse(null);
    }
}
