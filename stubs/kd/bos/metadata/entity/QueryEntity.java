/* Stand-in for the platform: the root of a query entity's metadata. */
package kd.bos.metadata.entity;

public class QueryEntity {

    private final String entityName;

    public QueryEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
