/*
 * Loads business objects by id and checks query filters against objects already in memory.
 * detachFilters copies QFilter objects with renamed properties and groups them by property.
 * filterDyObj then runs matches on every copy; matches evaluates each filter and its nested chain
 * through compare, which uses same and order for value equality and ordering. The remaining
 * helpers convert between multi-base-data row collections and plain object lists, and load objects
 * by ids while keeping the order of the ids. Everything is static and holds no state.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.query.QueryFilterReplaceField;

/**
 * Loading helpers and in-memory filter evaluation.
 */
public class QueryUtil {

    /** The property of a multi-base-data row that holds the referenced object. */
    private static final String MUL_BASEDATA_ID = "fbasedataid";

    private QueryUtil() {
    }

    /** The object itself when given one, else the object with the id loaded; null for no id. */
    public static DynamicObject getDynamicObjectOrId(String entityName, Object objOrId) {
        // Uses the object as given, without loading it again.
        return getDynamicObjectOrId(entityName, objOrId, false);
    }

    /**
     * As {@link #getDynamicObjectOrId(String, Object)}; with reload a given object is loaded again
     * in full by its key.
     */
    public static DynamicObject getDynamicObjectOrId(String entityName, Object objOrId, boolean reload) {
        // A passed object is returned unchanged unless reload is set. In that case it is loaded
        // again by its primary key, and the passed instance is not used.
        if (objOrId instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) objOrId;
            return reload ? BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entityName) : obj;
        }
        // Null, blank text and "0" all mean no id. The test runs on the text form, so a Long 0 and
        // the string "0" are both caught.
        if (objOrId == null || "0".equals(objOrId.toString()) || objOrId.toString().trim().isEmpty()) {
            return null;
        }
        // Numbers and numeric text become a Long key, so " 42 " loads id 42L because isLong trims.
        // Any other text is used as the key as it stands.
        Object pk = objOrId instanceof Number ? Long.valueOf(((Number) objOrId).longValue())
                : StringUtil.isLong(objOrId.toString()) ? (Object) Long.valueOf(objOrId.toString().trim()) : objOrId;
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The objects referenced by the rows of a multi-base-data collection. */
    public static List<DynamicObject> mulDynamicCollectionConvertDynamicObjectArr(DynamicObjectCollection collection) {
        List<DynamicObject> result = new ArrayList<>();
        if (collection == null) {
            return result;
        }
        // Rows without a referenced object are left out, so the list can be shorter than the
        // collection.
        for (DynamicObject row : collection) {
            DynamicObject ref = row.getDynamicObject(MUL_BASEDATA_ID);
            if (ref != null) {
                result.add(ref);
            }
        }
        return result;
    }

    /** Adds one multi-base-data row per object to the collection. */
    public static void dynamicObjectArrConvertMulDynamicCollection(DynamicObjectCollection collection, DynamicObject[] objs) {
        if (collection == null || objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            // Each new row gets both the object and its key under the "_id" property. Null entries
            // in the array add no row.
            DynamicObject row = collection.addNew();
            row.set(MUL_BASEDATA_ID, obj);
            row.set(MUL_BASEDATA_ID + "_id", obj.getPkValue());
        }
    }

    /** The objects with the ids, with the given fields, in the order of the ids. */
    public static List<DynamicObject> loadDynamicObjectListById(String entityName, String fields, Collection<?> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // The ids are converted to Longs, and those Longs drive both the query and the order of
        // the result.
        List<Long> pks = CollectionUtil.convertToLongList(ids);
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, fields, new QFilter("id", "in", pks).toArray());
        // The map by id lets the second loop rebuild the order of the ids. For ids [3, 1], the
        // result is [object 3, object 1] whatever order the load returned. Ids that found no
        // object are left out.
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            byId.put(obj.getLong("id"), obj);
        }
        for (Long pk : pks) {
            DynamicObject obj = byId.get(pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Same as loadDynamicObjectListById, as query rows (the field values only). */
    public static List<DynamicObject> getDynamicObjectListById(String entityName, String fields, Collection<?> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Unlike loadDynamicObjectListById, no reordering takes place, so rows come in the order
        // the query returns them.
        result.addAll(QueryServiceHelper.query(entityName, fields,
                new QFilter("id", "in", CollectionUtil.convertToLongList(ids)).toArray()));
        return result;
    }

    /** The distinct non-empty values of one field over the rows that match. */
    public static List<Object> queryId(String entityName, String field, QFilter[] filters) {
        // The first-seen order is kept. The duplicate check uses equals, through a linear
        // contains.
        List<Object> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, field, filters)) {
            Object value = row.get(field);
            // A reference field yields its primary key, and "0" counts as no value, the same way
            // the loaders treat "0" as no id.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !"0".equals(value.toString()) && !result.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Copies the filters with the properties renamed by the replace list, so they can be checked
     * against objects that hold the values under the other names. The result maps each filter's
     * (renamed) property to the copied filter with its and/or chain.
     */
    public static Map<String, QFilter[]> detachFilters(QFilter[] filters, List<QueryFilterReplaceField> replaceFields) {
        // Maps each original field to its replacement. If a field is listed twice, the later
        // replacement wins.
        Map<String, String> rename = new LinkedHashMap<>();
        if (replaceFields != null) {
            for (QueryFilterReplaceField f : replaceFields) {
                rename.put(f.getField(), f.getReplaceField());
            }
        }
        // Keys follow the order in which the (renamed) properties first appear among the filters.
        Map<String, QFilter[]> result = new LinkedHashMap<>();
        if (filters == null) {
            return result;
        }
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            QFilter copy = renamed(filter, rename);
            String key = copy.getProperty();
            QFilter[] old = result.get(key);
            // Filters on the same property are appended to one array. Two filters on "amount" give
            // the key "amount" mapped to [first copy, second copy].
            QFilter[] merged = old == null ? new QFilter[1] : java.util.Arrays.copyOf(old, old.length + 1);
            merged[merged.length - 1] = copy;
            result.put(key, merged);
        }
        return result;
    }

    /**
     * Copies recursively: the property is renamed when listed, while the comparison and value stay
     * the same. Each nested filter is renamed the same way and attached again with its operator,
     * and any operator other than "or" is treated as "and".
     */
    private static QFilter renamed(QFilter filter, Map<String, String> rename) {
        String property = filter.getProperty();
        String target = rename.getOrDefault(property, property);
        QFilter copy = new QFilter(target, filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter nested = renamed(nest.getFilter(), rename);
            if ("or".equalsIgnoreCase(nest.getOp())) {
                copy.or(nested);
            } else {
                copy.and(nested);
            }
        }
        return copy;
    }

    /** Whether the object meets every filter of the map. */
    public static boolean filterDyObj(Map<String, QFilter[]> filterMap, DynamicObject obj) {
        // A null map matches every object, and so does an empty one, because the loop never runs.
        if (filterMap == null) {
            return true;
        }
        // Every filter of every group must hold. The groups are joined by AND, and the first miss
        // ends the check.
        for (QFilter[] filters : filterMap.values()) {
            for (QFilter filter : filters) {
                if (!matches(filter, obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter with its and/or chain, read left to right, against the object's values. */
    static boolean matches(QFilter filter, DynamicObject obj) {
        // The value is read by the filter's property, so the object must hold that property, which
        // is why detachFilters renames properties first. Nests combine left to right with no
        // precedence: "a or b and c" is (a || b) && c, so true, false, false gives false.
        boolean result = compare(obj.get(filter.getProperty()), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = matches(nest.getFilter(), obj);
            result = "or".equalsIgnoreCase(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        // A reference value is compared by its primary key.
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        // A missing comparison means equality. The operator's case and surrounding spaces are
        // ignored.
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                // An empty text counts as null here, but a text of spaces does not.
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
            case "not in": {
                boolean found = false;
                // The expected value may be a collection, an array or a single value. See
                // asCollection.
                for (Object e : asCollection(expected)) {
                    if (same(actual, e)) {
                        found = true;
                        break;
                    }
                }
                // The membership result is flipped for "not in": "in" returns found, and "not in"
                // returns its negation.
                return "in".equals(op) == found;
            }
            case "like": {
                if (actual == null || expected == null) {
                    return false;
                }
                // The pattern is quoted between \Q and \E, and any \E in it is escaped so it
                // cannot end the quote early. Each % becomes .* and each _ becomes one character,
                // so "ab%" becomes \Qab\E.*\Q\E and matches "abc". The match covers the whole text
                // and is case-sensitive, so "b%" does not match "abc".
                String regex = "\\Q" + expected.toString().replace("\\E", "\\E\\\\E\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
                return actual.toString().matches(regex);
            }
            case "!=":
            case "<>":
                // A null against a non-null value counts as different.
                return !same(actual, expected);
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return order(actual, expected) < 0;
            case "<=":
                return order(actual, expected) <= 0;
            default:
                // "=" and any operator not listed above compare as equal values.
                return same(actual, expected);
        }
    }

    /**
     * A single value is wrapped in a list. A null expected value becomes a list holding null,
     * which "in" matches only against a null actual value.
     */
    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Numeric values, text included, compare by value with no regard to scale: 1, "1.0" and
        // "1.00" are all the same.
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        // Anything else compares by its text, so 5 (a Long) and "5" match.
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            // A null sorts before any value, and two nulls are equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Non-numeric text orders character by character: "b" is after "a10".
        return a.toString().compareTo(b.toString());
    }

    /**
     * Numeric text such as "12.50" counts as a number, which lets values read from the object
     * compare by value against filter values typed as text.
     */
    private static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(value.toString().trim());
            return !(value instanceof Date);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
