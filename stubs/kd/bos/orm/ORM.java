/* Stand-in for the platform: the ORM entry, handing its queries to the stand-in's store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.h2.H2Store;
import kd.bos.orm.h2.SqlQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        SqlQuery query = new SqlQuery(H2Store.get().type(entityName));
        String sql = query.count(filters);
        return ((Number) H2Store.get().rows(sql, query.params()).get(0).get("cnt")).intValue();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        SqlQuery query = new SqlQuery(H2Store.get().type(entityName));
        String sql = query.sql(selectFields, filters, orderBy, top);
        return new DataSet(sql, query.params());
    }

    /** 数据集的行转为普通数据对象，按列名取值 */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType rowType = new DynamicObjectType("row", "");
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(rowType);
            row.values().forEach(object::putRaw);
            collection.add(object);
        }
        return collection;
    }
}
