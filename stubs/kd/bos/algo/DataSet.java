/*
 * Stand-in for the platform: a data set, kept as SQL. select, groupBy, orderBy and executeSql wrap
 * it in an outer query over H2, so each step is SQL over SQL; the rows are read when iterated.
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.h2.H2Store;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String sql;
    private final List<Object> params;
    private Iterator<Row> cursor;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    String getSql() {
        return sql;
    }

    List<Object> getParams() {
        return params;
    }

    public DataSet select(String[] fields) {
        String items = Arrays.stream(fields).map(DataSet::translate).collect(Collectors.joining(", "));
        return new DataSet("select " + items + " from (" + sql + ") ds", params);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet orderBy(String[] fields) {
        return new DataSet("select * from (" + sql + ") ds order by " + String.join(", ", fields), params);
    }

    /** 如 "select max(id)"：对本数据集执行，聚合列沿用原列名 */
    public DataSet executeSql(String select) {
        String items = select.replaceAll("(?i)(\\w+)\\(\\s*(\\w+)\\s*\\)(?!\\s+as)", "$1($2) as $2");
        return new DataSet(items + " from (" + sql + ") ds", params);
    }

    /** 平台表达式转为 H2：TO_DATE(x, "格式") 取日期，cast 为 decimal 时保留小数 */
    private static String translate(String expression) {
        return expression.replaceAll("(?i)TO_DATE\\(\\s*(\\w+)\\s*,\\s*\"[^\"]*\"\\s*\\)", "CAST($1 AS DATE)")
            .replaceAll("(?i)as\\s+decimal\\s*\\)", "as decimal(30,10))");
    }

    @Override
    public Iterator<Row> iterator() {
        return H2Store.get().rows(sql, params).stream().map(Row::new).iterator();
    }

    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }

    @Override
    public void close() {
        cursor = null;
    }
}
