/*
 * Stand-in for the platform: loads whole data objects (all fields, entries and multi-refs; each
 * object once, whatever entry rows the filters matched) from the stand-in's store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.h2.H2Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    /**
     * The selectProperties argument is ignored in this stub, so every field is loaded, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return H2Store.get().load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<Long> ids = Arrays.stream(pkArray).map(id -> (Long) H2Store.convert("long", id)).collect(Collectors.toList());
        return H2Store.get().loadByIds((MainEntityType) type, ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] loaded = load(new Object[] {pk}, H2Store.get().type(entityName));
        return loaded.length == 0 ? null : loaded[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] loaded = load(entityName, selectProperties, filters, null, 1);
        return loaded.length == 0 ? null : loaded[0];
    }

    /**
     * This stub has no cache and always queries the store, unlike the platform, which serves
     * repeat lookups from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * The selectProperties argument is ignored here as well, and there is no cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(H2Store.get().type(entityName));
    }
}
