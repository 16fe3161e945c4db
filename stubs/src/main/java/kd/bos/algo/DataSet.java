// Stand-in of the host platform's DataSet: a forward-only set of rows. Reading rows, counting, joining, grouping,
// selecting, filtering and ordering consume what is left of it, as in the host; copy() does not. Expressions
// (select, where) are evaluated by the stand-in's in-process H2 database over the rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.SqlTables;
import standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_.]*");
    private static final Pattern ALIAS = Pattern.compile("^(.*\\S)\\s+(?:as\\s+)?([A-Za-z_][\\w.]*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final AtomicLong TEMP = new AtomicLong();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    /** A DataSet over flat query rows (keyed by the selected field strings), with the given field names. */
    public static DataSet of(List<String> fieldNames, List<DynamicObject> flatRows) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : flatRows) {
            Object[] values = new Object[fieldNames.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.values().get(fieldNames.get(i));
            }
            rows.add(values);
        }
        return new DataSet(fieldNames.toArray(new String[0]), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The rows not read yet; they are consumed. */
    List<Object[]> takeRest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    int indexOf(String field) {
        return meta.fieldIndex(field);
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** The number of rows whose field is set; with distinct, of different values. */
    public int count(String field, boolean distinct) {
        int i = indexOf(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : takeRest()) {
            if (row[i] != null && (!distinct || seen.add(Values.toStr(row[i])))) {
                n++;
            }
        }
        return n;
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Orders the rows by "field [asc|desc]" items; unset values come first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] words = item.trim().split("\\s+");
            int i = indexOf(words[0]);
            Comparator<Object[]> one = (a, b) -> Values.compare(a[i], b[i]);
            cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        List<Object[]> sorted = takeRest();
        sorted.sort(cmp);
        return new DataSet(meta.getFieldNames(), sorted);
    }

    /** Computes each comma-separated "expression [as] name" item over the rows. */
    public DataSet select(String selectExprs) {
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : splitTopLevel(selectExprs)) {
            Matcher m = ALIAS.matcher(item.trim());
            boolean aliased = m.matches() && !"end".equalsIgnoreCase(m.group(2));
            exprs.add(aliased ? m.group(1) : item.trim());
            names.add(aliased ? m.group(2) : item.trim());
        }
        List<Object[]> rest = takeRest();
        List<Object[]> out = evaluate(rest, "SELECT " + String.join(", ", quote(exprs)) + " FROM {table} ORDER BY \"__i\"", exprs.size());
        return new DataSet(names.toArray(new String[0]), out);
    }

    /** The rows for which the condition holds. */
    public DataSet where(String condition) {
        List<Object[]> rest = takeRest();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] index : evaluate(rest, "SELECT \"__i\" FROM {table} WHERE " + quote(List.of(condition)).get(0) + " ORDER BY \"__i\"", 1)) {
            kept.add(rest.get(((Number) index[0]).intValue()));
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The expressions with every name of a field of these rows written as a quoted column. */
    private List<String> quote(List<String> exprs) {
        List<String> out = new ArrayList<>();
        String[] fields = meta.getFieldNames();
        for (String expr : exprs) {
            Matcher m = TOKEN.matcher(expr);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String token = m.group();
                int i = token.startsWith("'") || token.startsWith("\"") ? -1 : meta.indexOf(token);
                m.appendReplacement(sb, Matcher.quoteReplacement(i < 0 ? token : "\"" + fields[i] + "\""));
            }
            m.appendTail(sb);
            out.add(sb.toString());
        }
        return out;
    }

    /** Runs a query (its table written as {table}) over the rows in a temporary table; each row numbered in "__i". */
    private List<Object[]> evaluate(List<Object[]> rest, String query, int width) {
        String[] fields = meta.getFieldNames();
        String table = "ds_" + TEMP.incrementAndGet();
        String[] types = new String[fields.length];
        StringBuilder create = new StringBuilder("CREATE LOCAL TEMPORARY TABLE " + table + " (\"__i\" INT");
        for (int i = 0; i < fields.length; i++) {
            types[i] = sqlType(rest, i);
            create.append(", \"").append(fields[i]).append("\" ").append(types[i]);
        }
        create.append(")");
        List<Object[]> out = new ArrayList<>();
        synchronized (SqlTables.class) {
            Connection c = SqlTables.connection();
            try (Statement st = c.createStatement()) {
                st.execute(create.toString());
                try {
                    String[] marks = new String[fields.length + 1];
                    Arrays.fill(marks, "?");
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + String.join(",", marks) + ")")) {
                        for (int r = 0; r < rest.size(); r++) {
                            ps.setInt(1, r);
                            for (int i = 0; i < fields.length; i++) {
                                ps.setObject(i + 2, toSql(rest.get(r)[i], types[i]));
                            }
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                    try (ResultSet rs = st.executeQuery(query.replace("{table}", table))) {
                        while (rs.next()) {
                            Object[] row = new Object[width];
                            for (int i = 0; i < width; i++) {
                                Object v = rs.getObject(i + 1);
                                row[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
                            }
                            out.add(row);
                        }
                    }
                } finally {
                    st.execute("DROP TABLE " + table);
                }
            } catch (SQLException e) {
                throw new IllegalArgumentException("DataSet expression " + query + ": " + e.getMessage(), e);
            }
        }
        return out;
    }

    private static String sqlType(List<Object[]> rows, int i) {
        String type = null;
        for (Object[] row : rows) {
            Object v = row[i];
            if (v == null) {
                continue;
            }
            String one = v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte ? "BIGINT"
                    : v instanceof Number ? "DECFLOAT"
                    : v instanceof Date ? "TIMESTAMP"
                    : v instanceof Boolean ? "BOOLEAN" : "VARCHAR";
            if (type == null || type.equals(one)) {
                type = one;
            } else {
                type = type.matches("BIGINT|DECFLOAT") && one.matches("BIGINT|DECFLOAT") ? "DECFLOAT" : "VARCHAR";
            }
        }
        return type == null ? "VARCHAR" : type;
    }

    private static Object toSql(Object v, String type) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "BIGINT":
                return Values.toLong(v);
            case "DECFLOAT":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "TIMESTAMP":
                return new Timestamp(((Date) v).getTime());
            case "BOOLEAN":
                return v;
            default:
                return Values.toStr(v);
        }
    }
}
