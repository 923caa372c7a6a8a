/*
 * Stand-in for the platform: a filter condition. The stand-in's query builder turns it into SQL
 * with its values bound as parameters, converted to the field's type.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** 表达式条件，原样作为 SQL 条件 */
    public static QFilter of(String expression) {
        // The expression goes into the SQL WHERE clause as written and cannot carry values, unlike
        // the platform's QFilter.of, which also takes values for the expression's ? marks.
        return new QFilter(null, null, null, expression);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public List<QFilter> getAnds() {
        return ands;
    }

    @Override
    public String toString() {
        return (expression != null ? expression : property + " " + cp + " " + value) + (ands.isEmpty() ? "" : " and " + ands);
    }
}
