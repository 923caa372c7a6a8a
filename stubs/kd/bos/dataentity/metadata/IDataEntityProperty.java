/* Stand-in for the platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** 存储列名，未存储的字段为空 */
    String getAlias();

    Class<?> getPropertyType();
}
