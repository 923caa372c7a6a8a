/* Stand-in for the platform: turns a FilterCondition into a QFilter on an entity. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    /** The flags of the constructor and of buildFilter change nothing in the stand-in. */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean flag) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean flag) {
        qFilter = QFilter.of("1 = 1");
        for (FilterCondition.FilterRow row : condition.getRows()) {
            if (entityType.getProperty(row.getField()) == null) {
                throw new KDException("Unknown field " + row.getField() + " of " + entityType.getName());
            }
            qFilter.and(row.getField(), row.getOperator(), row.getValue());
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
