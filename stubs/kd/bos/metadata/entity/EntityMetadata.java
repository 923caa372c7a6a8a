/* Stand-in for the platform: an entity's metadata, holding its root entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final Object rootEntity;

    public EntityMetadata(Object rootEntity) {
        this.rootEntity = rootEntity;
    }

    public Object getRootEntity() {
        return rootEntity;
    }
}
