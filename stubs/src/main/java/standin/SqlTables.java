// Part of the host stand-in: the in-process H2 database behind raw SQL (kd.bos.db.DB) and the one picture of the
// data it shares with the store. The tables are declared in src/main/resources/schema.sql, each with the entity it
// holds; before a statement the store's objects of the tables it names are written into them, and after a
// statement that changes data the tables are read back into the store.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class SqlTables {
    private static final Pattern ENTITY = Pattern.compile("^\\s*--\\s*entity:\\s*(\\S+)");
    private static final Pattern TABLE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN = Pattern.compile("^\\s*(\\w+)\\s+\\w+.*?(?:--\\s*field:\\s*(\\S+))?\\s*$");

    /** A declared table: its entity, each column's field and JDBC type. */
    private static final class Table {
        final String name;
        final String entity;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Integer> types = new HashMap<>();

        Table(String name, String entity) {
            this.name = name;
            this.entity = entity;
        }

        String idColumn() {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if ("id".equals(e.getValue())) {
                    return e.getKey();
                }
            }
            throw new IllegalStateException("table " + name + " has no id column");
        }
    }

    private static Connection connection;
    private static final Map<String, Table> TABLES = new LinkedHashMap<>();

    private SqlTables() {
    }

    /** The stand-in's H2 database, with the schema in place. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
                String schema = readSchema();
                try (Statement st = connection.createStatement()) {
                    // Line comments are stripped and the schema is cut at every semicolon, so each
                    // statement in schema.sql must end with one and must not hold a semicolon
                    // inside a string literal.
                    for (String sql : schema.replaceAll("--[^\\n]*", "").split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
                declare(schema);
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    private static String readSchema() throws IOException {
        try (InputStream in = SqlTables.class.getResourceAsStream("/schema.sql")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void declare(String schema) throws SQLException {
        String entity = null;
        Table table = null;
        for (String line : schema.split("\\r?\\n")) {
            Matcher m;
            if ((m = ENTITY.matcher(line)).find()) {
                entity = m.group(1);
            } else if ((m = TABLE.matcher(line)).find()) {
                table = new Table(m.group(1).toLowerCase(Locale.ROOT), entity);
                TABLES.put(table.name, table);
            } else if (table != null && line.trim().startsWith(")")) {
                table = null;
            } else if (table != null && (m = COLUMN.matcher(line)).find()) {
                String column = m.group(1).toLowerCase(Locale.ROOT);
                table.fields.put(column, m.group(2) != null ? m.group(2) : fieldOf(column));
            }
        }
        for (Table t : TABLES.values()) {
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, t.name.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    t.types.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
                }
            }
        }
    }

    /** The plain rule: fid -> id, fk_x -> x, fx -> x. */
    static String fieldOf(String column) {
        if ("fid".equals(column)) {
            return "id";
        }
        if (column.startsWith("fk_")) {
            return column.substring(3);
        }
        return column.startsWith("f") ? column.substring(1) : column;
    }

    /** The declared tables that a statement names. */
    private static List<Table> named(String sql) {
        List<Table> out = new ArrayList<>();
        String lower = sql.toLowerCase(Locale.ROOT);
        for (Table t : TABLES.values()) {
            if (Pattern.compile("\\b" + t.name + "\\b").matcher(lower).find()) {
                out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- store -> tables

    /** Writes the store's objects of the tables the statement names into them. */
    public static synchronized void push(String sql) {
        Connection c = connection();
        for (Table t : named(sql)) {
            List<String> columns = new ArrayList<>(t.fields.keySet());
            String insert = "INSERT INTO " + t.name + " (" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            try (Statement st = c.createStatement(); PreparedStatement ps = c.prepareStatement(insert)) {
                st.execute("DELETE FROM " + t.name);
                for (DynamicObject obj : Store.select(t.entity, null)) {
                    for (int i = 0; i < columns.size(); i++) {
                        ps.setObject(i + 1, toColumn(obj.get(t.fields.get(columns.get(i))), t.types.get(columns.get(i))));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException("writing " + t.entity + " into " + t.name + ": " + e.getMessage(), e);
            }
        }
    }

    private static Object toColumn(Object v, Integer type) {
        v = Values.idOf(v);
        switch (type == null ? Types.VARCHAR : type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return v == null || v.toString().trim().isEmpty() ? 0L : Values.toLong(v);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return Values.toDecimal(v);
            case Types.TIMESTAMP:
            case Types.DATE:
                java.util.Date d = Values.toDate(v);
                return d == null ? null : new Timestamp(d.getTime());
            case Types.BOOLEAN:
                return Values.toBool(v);
            default:
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                return Values.toStr(v);
        }
    }

    // ---------------------------------------------------------------- tables -> store

    /** Reads the tables the statement names back into the store: changed fields, new rows, gone rows. */
    public static synchronized void pull(String sql) {
        Connection c = connection();
        for (Table t : named(sql)) {
            String idColumn = t.idColumn();
            Set<Object> ids = new HashSet<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.name)) {
                while (rs.next()) {
                    long id = rs.getLong(idColumn);
                    ids.add(id);
                    DynamicObject stored = Store.get(t.entity, id);
                    DynamicObject obj = stored != null ? stored : new DynamicObject(Store.type(t.entity));
                    Map<String, Object> before = new HashMap<>(obj.values());
                    boolean changed = stored == null;
                    for (Map.Entry<String, String> col : t.fields.entrySet()) {
                        Object value = fromColumn(rs.getObject(col.getKey()));
                        Object old = before.get(col.getValue());
                        if (stored == null || !sameValue(old, value)) {
                            obj.set(col.getValue(), value);
                            changed = true;
                        }
                    }
                    if (changed) {
                        Store.save(new DynamicObject[]{obj});
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("reading " + t.name + " into " + t.entity + ": " + e.getMessage(), e);
            }
            List<Object> gone = new ArrayList<>();
            for (DynamicObject obj : Store.select(t.entity, null)) {
                if (!ids.contains(Values.toLong(obj.getPkValue()))) {
                    gone.add(obj.getPkValue());
                }
            }
            Store.delete(t.entity, gone.toArray());
        }
    }

    private static Object fromColumn(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** A column value that says what the store holds: a 0 or blank column stands for an unset field. */
    private static boolean sameValue(Object old, Object value) {
        if (old == null && (value instanceof Number && ((Number) value).longValue() == 0L
                || value instanceof String && ((String) value).trim().isEmpty())) {
            return true;
        }
        if (old instanceof Boolean && value instanceof String) {
            return (Boolean) old == "1".equals(value);
        }
        return Values.same(old, value);
    }
}
