/* Stand-in for the platform: entity metadata read from the stand-in's schema files. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.h2.H2Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return H2Store.get().type(entityName);
    }
}
