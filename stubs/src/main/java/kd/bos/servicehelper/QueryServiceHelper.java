// Stand-in of the host platform's query service: flat rows keyed by the selected field strings,
// computed over the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        out.addAll(flatRows(entityName, selectFields, filters, orderBys, top));
        return out;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = flatRows(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : flatRows(entityName, "id", filters, orderBys, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    /**
     * The host's query: one flat row per object (or per entry row, where an entry field is selected),
     * keyed by each selected field string or its alias, ordered and cut to top rows (top < 0: all).
     */
    public static List<DynamicObject> flatRows(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> fields = parseFields(selectFields);
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject obj : Store.select(entityName, null)) {
            String entry = entryOf(obj, fields);
            if (entry == null) {
                if (Store.matchesAll(obj, filters)) {
                    views.add(obj);
                }
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            List<DynamicObject> each = new ArrayList<>(rows);
            if (each.isEmpty()) {
                each.add(null);
            }
            for (DynamicObject row : each) {
                DynamicObject view = new DynamicObject(obj.getDataEntityType());
                view.values().putAll(obj.values());
                DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
                if (row != null) {
                    one.add(row);
                }
                view.values().put(entry, one);
                if (Store.matchesAll(view, filters)) {
                    views.add(view);
                }
            }
        }
        sort(views, orderBys);
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (DynamicObject view : views) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : selectFields == null || selectFields.trim().isEmpty() ? allFields(view) : fields) {
                row.set(f[1], flatValue(Store.resolve(view, f[0])));
            }
            out.add(row);
        }
        return out;
    }

    /** An empty selection is every field of the object (its entries aside). */
    private static List<String[]> allFields(DynamicObject obj) {
        List<String[]> fields = new ArrayList<>();
        obj.values().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection)) {
                fields.add(new String[]{k, k});
            }
        });
        return fields;
    }

    private static Object flatValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            return list.isEmpty() ? null : flatValue(list.get(0));
        }
        return v;
    }

    /** Each selected field as {path, key}: "a.b as c" and "a.b c" give the key c. */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            fields.add(new String[]{"id", "id"});
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            String path = words[0];
            String key = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : path;
            fields.add(new String[]{path, key});
        }
        return fields;
    }

    private static String entryOf(DynamicObject obj, List<String[]> fields) {
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            if (dot > 0 && obj.values().get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return f[0].substring(0, dot);
            }
        }
        return null;
    }

    /** Orders objects by an "a desc, b asc" string, resolving each path on the object. */
    public static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> Values.compare(flatValue(Store.resolve(a, path)), flatValue(Store.resolve(b, path)));
            if (desc) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    static List<DynamicObject> list(DynamicObject[] a) {
        return new ArrayList<>(Arrays.asList(a));
    }
}
