/*
 * Stand-in for the platform: builds the SQL of one query on an entity. A dotted path becomes left
 * joins (a ref joins its entity, an entry or multi-ref its child table), shared by the selection,
 * the filters and the order; a selected or filtered entry field gives one row per entry row.
 */
package kd.bos.orm.h2;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class SqlQuery {

    private final MainEntityType type;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, Object[]> nodes = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    public SqlQuery(MainEntityType type) {
        this.type = type;
    }

    public List<Object> params() {
        return params;
    }

    /** select 语句：选择项可写 a.b.c as x，orderBy 如 "id asc"，top 小于 1 表示不限 */
    public String sql(String select, QFilter[] filters, String orderBy, int top) {
        List<String> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            columns.add(resolve(parts[0])[0] + " as " + H2Store.q(parts.length > 1 ? parts[1].trim() : parts[0].trim()));
        }
        String where = where(filters);
        String order = orderBy(orderBy);
        return "select " + String.join(", ", columns) + " from " + H2Store.q(type.getAlias()) + " t0" + joins + where + order
            + (top > 0 ? " limit " + top : "");
    }

    public String count(QFilter[] filters) {
        String where = where(filters);
        return "select count(distinct t0.\"id\") as cnt from " + H2Store.q(type.getAlias()) + " t0" + joins + where;
    }

    private String where(QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(condition(filter));
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            items.add(resolve(parts[0])[0] + (parts.length > 1 ? " " + parts[1] : ""));
        }
        return " order by " + String.join(", ", items);
    }

    private String condition(QFilter filter) {
        String sql;
        if (filter.getExpression() != null) {
            sql = filter.getExpression();
        } else {
            Object[] resolved = resolve(filter.getProperty());
            String column = (String) resolved[0];
            String kind = ((DynamicProperty) resolved[1]).getKind();
            String cp = filter.getCP().trim().toLowerCase();
            Object value = filter.getValue();
            if ("is not null".equals(cp) || "is null".equals(cp)) {
                sql = column + " " + cp;
            } else if ("in".equals(cp) || "not in".equals(cp)) {
                List<Object> values = values(value);
                values.forEach(v -> params.add(H2Store.param(kind, v)));
                String marks = values.stream().map(v -> "?").collect(Collectors.joining(","));
                sql = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1") : column + " " + cp + " (" + marks + ")";
            } else if (value == null) {
                sql = column + ("=".equals(cp) ? " is null" : " is not null");
            } else {
                params.add(H2Store.param(kind, value));
                sql = column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            }
        }
        for (QFilter and : filter.getAnds()) {
            sql = sql + " and " + condition(and);
        }
        return "(" + sql + ")";
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
            return values;
        }
        return value == null ? values : new ArrayList<>(Collections.singletonList(value));
    }

    /** 路径 → {列表达式, 字段} */
    private Object[] resolve(String path) {
        String[] segments = path.trim().toLowerCase().split("\\.");
        String alias = "t0";
        DynamicObjectType current = type;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            DynamicProperty property = current.getProperty(segments[i]);
            if (property == null) {
                throw new KDException("unknown field " + path + " of " + type.getName());
            }
            boolean last = i == segments.length - 1;
            boolean ref = "ref".equals(property.getKind());
            if (!property.isCollection() && (!ref || last || i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                return new Object[] {alias + "." + H2Store.q(segments[i]), property};
            }
            prefix = prefix + segments[i] + ".";
            Object[] node = nodes.get(prefix);
            if (node == null) {
                String nodeAlias = "t" + (nodes.size() + 1);
                DynamicObjectType nodeType = ref ? H2Store.get().type(property.getRefEntity()) : property.getItemType();
                joins.append(" left join ").append(H2Store.q(nodeType.getAlias())).append(' ').append(nodeAlias).append(" on ")
                    .append(ref ? nodeAlias + ".\"id\" = " + alias + "." + H2Store.q(segments[i]) : nodeAlias + ".\"pid\" = " + alias + ".\"id\"");
                node = new Object[] {nodeAlias, nodeType};
                nodes.put(prefix, node);
            }
            alias = (String) node[0];
            current = (DynamicObjectType) node[1];
            if (last) {
                String key = "mref".equals(property.getKind()) ? "fbasedataid" : "id";
                return new Object[] {alias + "." + H2Store.q(key), current.getProperty(key)};
            }
        }
        throw new KDException("unknown field " + path);
    }
}
