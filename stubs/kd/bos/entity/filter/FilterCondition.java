/*
 * Stand-in for the platform: a filter condition in the stand-in's own JSON shape,
 * {"rows":[{"field":"amount","operator":">","value":"100"}, ...]}, rows ANDed.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's condition holds SimpleFilterRow items, each with a compare type and a list of
 * values; here a row has one operator and one value.
 */
public class FilterCondition {

    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows;
    }

    public static class FilterRow {

        private String field;
        private String operator;
        private String value;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
