/* Stand-in for the platform: one row of a DataSet, read by column name or index. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.h2.H2Store;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    /** 空值读作 null，与 Long 一致（按名、按序号皆然） */
    public Long getLong(String name) {
        return (Long) H2Store.convert("long", get(name));
    }

    public Long getLong(int index) {
        return (Long) H2Store.convert("long", get(index));
    }

    public Integer getInteger(String name) {
        return (Integer) H2Store.convert("int", orZero(get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) H2Store.convert("decimal", orZero(get(name)));
    }

    public Boolean getBoolean(String name) {
        return (Boolean) H2Store.convert("boolean", orZero(get(name)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    private static Object orZero(Object value) {
        return value == null ? 0 : value;
    }
}
