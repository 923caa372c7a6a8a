/* Stand-in for the platform: the HR layer's data helper for one entity. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityNumber;

    public HRBaseServiceHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, select, filters);
    }
}
