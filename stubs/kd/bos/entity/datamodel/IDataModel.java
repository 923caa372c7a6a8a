/* Stand-in for the platform: the form data model the host hands in. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);
}
