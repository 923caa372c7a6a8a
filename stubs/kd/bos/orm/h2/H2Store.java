/*
 * Stand-in for the platform: its data layer, handed to an in-process H2 database. Entities come
 * from the schema files on the classpath under schema/*.json; each main entity is a table, each
 * entry, sub-entry and multi-ref a child table keyed by pid. Values are bound as parameters.
 */
package kd.bos.orm.h2;

import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class H2Store {

    private static class InstanceHolder {
        private static final H2Store INSTANCE = new H2Store();
    }

    public static H2Store get() {
        return InstanceHolder.INSTANCE;
    }

    private final Connection conn;
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();

    private H2Store() {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            Enumeration<URL> dirs = H2Store.class.getClassLoader().getResources("schema");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if (!"file".equals(dir.getProtocol())) {
                    continue;
                }
                try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                        JSONObject entities = JSONObject.parseObject(Files.readString(file));
                        for (String number : entities.keySet()) {
                            JSONObject entity = entities.getJSONObject(number);
                            MainEntityType type = new MainEntityType(number, entity.getString("table"), entity);
                            addProperties(type, entity);
                            types.put(number, type);
                        }
                    }
                }
            }
            for (MainEntityType type : types.values()) {
                createTable(type, null);
            }
        } catch (Exception e) {
            throw new KDException("stand-in store failed to start: " + e.getMessage(), e);
        }
    }

    public Collection<MainEntityType> types() {
        return types.values();
    }

    public MainEntityType type(String number) {
        MainEntityType type = types.get(number);
        if (type == null) {
            throw new KDException("unknown entity " + number);
        }
        return type;
    }

    private void addProperties(DynamicObjectType type, JSONObject json) {
        type.addProperty(new LongProp("id"));
        JSONObject fields = json.getJSONObject("fields");
        for (String name : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            String spec = fields.getString(name);
            String ref = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            if (spec.startsWith("ref:")) {
                type.addProperty(new BasedataProp(name, ref));
            } else if (spec.startsWith("mref:")) {
                DynamicProperty property = new DynamicProperty(name, "mref", ref);
                DynamicObjectType rowType = new DynamicObjectType(name, type.getAlias() + "_" + name);
                rowType.addProperty(new BasedataProp("fbasedataid", ref));
                property.setItemType(rowType);
                type.addProperty(property);
            } else if ("long".equals(spec)) {
                type.addProperty(new LongProp(name));
            } else if ("bigint".equals(spec)) {
                type.addProperty(new BigIntProp(name));
            } else {
                type.addProperty(new DynamicProperty(name, spec, null));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        for (String name : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            DynamicProperty property = new DynamicProperty(name, "entry", null);
            DynamicObjectType rowType = new DynamicObjectType(name, type.getAlias() + "_" + name);
            addProperties(rowType, entries.getJSONObject(name));
            property.setItemType(rowType);
            type.addProperty(property);
        }
    }

    private void createTable(DynamicObjectType type, String parentKey) throws SQLException {
        execute("create table if not exists " + q(type.getAlias()) + " (" + q(parentKey == null ? "id" : parentKey) + " bigint)");
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                createTable(property.getItemType(), "pid");
                execute("alter table " + q(property.getItemType().getAlias()) + " add column if not exists \"seq\" int");
            } else {
                execute("alter table " + q(type.getAlias()) + " add column if not exists " + q(property.getName()) + " " + sqlType(property.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "bigint":
            case "ref":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(30,10)";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }

    static String q(String name) {
        return '"' + name + '"';
    }

    /** 把值转为字段类型的值 */
    public static Object convert(String kind, Object value) {
        if (value == null || "mref".equals(kind) || "entry".equals(kind)) {
            return value;
        }
        String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("id") : String.valueOf(value).trim();
        switch (kind) {
            case "ref":
                return value instanceof DynamicObject ? value : convert("long", value);
            case "long":
            case "bigint":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.valueOf(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.valueOf(text);
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value;
            default:
                return value instanceof DynamicObject ? text : String.valueOf(value);
        }
    }

    /** 转为 JDBC 参数 */
    static Object param(String kind, Object value) {
        Object converted = convert(kind, value);
        if (converted instanceof DynamicObject) {
            return ((DynamicObject) converted).getLong("id");
        }
        if (converted == null && "ref".equals(kind)) {
            return 0L;
        }
        return converted instanceof Date ? new Timestamp(((Date) converted).getTime()) : converted;
    }

    private void execute(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** 执行查询，列名为小写 */
    public synchronized List<Map<String, Object>> rows(String sql, List<Object> params) {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** 符合条件的主键，按 orderBy 排序、去重后取前 top 个 */
    public List<Long> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        SqlQuery query = new SqlQuery(type(entity));
        List<Long> ids = rows(query.sql("id", filters, orderBy, -1), query.params()).stream()
            .map(row -> (Long) row.get("id")).distinct().collect(Collectors.toList());
        return top > 0 && ids.size() > top ? ids.subList(0, top) : ids;
    }

    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        return loadByIds(type(entity), queryIds(entity, filters, orderBy, top));
    }

    public DynamicObject loadRef(String entity, long id) {
        List<DynamicObject> loaded = loadByIds(type(entity), Collections.singletonList(id));
        if (!loaded.isEmpty()) {
            return loaded.get(0);
        }
        DynamicObject shell = new DynamicObject(type(entity));
        shell.set("id", id);
        return shell;
    }

    public synchronized List<DynamicObject> loadByIds(MainEntityType type, List<Long> ids) {
        Map<Long, DynamicObject> loaded = new LinkedHashMap<>();
        for (Map<String, Object> row : childRows(type, "id", ids)) {
            loaded.put((Long) row.get("id"), fill(type, row));
        }
        return ids.stream().map(loaded::get).filter(o -> o != null).collect(Collectors.toList());
    }

    private List<Map<String, Object>> childRows(DynamicObjectType type, String key, List<Long> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String marks = ids.stream().map(id -> "?").collect(Collectors.joining(","));
        String order = "id".equals(key) ? "" : " order by \"seq\"";
        return rows("select * from " + q(type.getAlias()) + " where " + q(key) + " in (" + marks + ")" + order, new ArrayList<>(ids));
    }

    private DynamicObject fill(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            if (!property.isCollection()) {
                object.putRaw(property.getName(), row.get(property.getName()));
                continue;
            }
            DynamicObjectCollection collection = new DynamicObjectCollection(property.getItemType());
            for (Map<String, Object> child : childRows(property.getItemType(), "pid", Collections.singletonList((Long) row.get("id")))) {
                collection.add(fill(property.getItemType(), child));
            }
            object.putRaw(property.getName(), collection);
        }
        return object;
    }

    /** 新对象以新 id 插入，已有对象更新，分录整体替换 */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        try {
            conn.setAutoCommit(false);
            for (DynamicObject object : objects) {
                saveRow(object.getDynamicObjectType(), object, null, 0);
            }
            conn.commit();
            return objects;
        } catch (Exception e) {
            rollback();
            throw e instanceof KDException ? (KDException) e : new KDException(e.getMessage(), e);
        } finally {
            autoCommit();
        }
    }

    private void saveRow(DynamicObjectType type, DynamicObject object, Long pid, int seq) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        boolean hasId = type.getProperty("id") != null;
        if (hasId && object.getLong("id") == 0L) {
            object.set("id", ID.genLongId());
        }
        if (pid != null) {
            columns.add("pid");
            values.add(pid);
            columns.add("seq");
            values.add(seq);
        }
        for (DynamicProperty property : type.getProperties().values()) {
            if (!property.isCollection()) {
                columns.add(property.getName());
                values.add(param(property.getKind(), object.getRaw(property.getName())));
            }
        }
        String names = columns.stream().map(H2Store::q).collect(Collectors.joining(","));
        String marks = columns.stream().map(c -> "?").collect(Collectors.joining(","));
        execute((hasId ? "merge into " : "insert into ") + q(type.getAlias()) + " (" + names + ")" + (hasId ? " key(\"id\")" : "")
            + " values (" + marks + ")", values.toArray());
        if (!hasId) {
            return;
        }
        long id = object.getLong("id");
        deleteChildren(type, id);
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                int index = 0;
                for (DynamicObject row : (Collection<DynamicObject>) object.getRaw(property.getName())) {
                    saveRow(property.getItemType(), row, id, index++);
                }
            }
        }
    }

    private void deleteChildren(DynamicObjectType type, long id) throws SQLException {
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                DynamicObjectType rowType = property.getItemType();
                if (rowType.getProperty("id") != null) {
                    for (Map<String, Object> child : childRows(rowType, "pid", Collections.singletonList(id))) {
                        deleteChildren(rowType, (Long) child.get("id"));
                    }
                }
                execute("delete from " + q(rowType.getAlias()) + " where \"pid\" = ?", id);
            }
        }
    }

    public synchronized int delete(MainEntityType type, List<Long> ids) {
        try {
            conn.setAutoCommit(false);
            for (Long id : ids) {
                deleteChildren(type, id);
                execute("delete from " + q(type.getAlias()) + " where \"id\" = ?", id);
            }
            conn.commit();
            return ids.size();
        } catch (SQLException e) {
            rollback();
            throw new KDException(e.getMessage(), e);
        } finally {
            autoCommit();
        }
    }

    private void rollback() {
        try {
            conn.rollback();
        } catch (SQLException ignored) {
            // 回滚失败时保留原异常
        }
    }

    private void autoCommit() {
        try {
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
