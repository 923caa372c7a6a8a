/* Stand-in for the platform: deletes data objects, with their entries, from the stand-in's store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.h2.H2Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return H2Store.get().delete(H2Store.get().type(entityName), H2Store.get().queryIds(entityName, filters, null, -1));
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return H2Store.get().delete(type, Arrays.stream(pks).map(pk -> (Long) H2Store.convert("long", pk)).collect(Collectors.toList()));
    }
}
