// Part of the host stand-in: the one in-memory store of all entities, keyed by entity name, with the
// filter evaluation and path resolution that the query and load helpers use.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** A saved reference to another entity's object: read back fresh from the store when loaded. */
    static final class Ref {
        final String entity;
        final Object id;
        final DynamicObject snapshot;

        Ref(String entity, Object id, DynamicObject snapshot) {
            this.entity = entity;
            this.id = id;
            this.snapshot = snapshot;
        }
    }

    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** Sub-entity -> the base entity whose table it shares (entity metadata "base"). */
    private static final Map<String, String> BASES = new ConcurrentHashMap<>();
    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    private Store() {
    }

    /** Empties the store and every in-process host service that keeps state (tests start here). */
    public static synchronized void reset() {
        // All rows live only in these static maps of the running JVM, so a reset or the end of the
        // process loses every saved object; BASES and FORM_TABLES are not cleared here.
        DATA.clear();
        TYPES.clear();
        RESET_HOOKS.forEach(Runnable::run);
    }

    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    // ---------------------------------------------------------------- metadata

    /** The entity's type: the fields declared in entities/<name>.json, plus those seen on its objects. */
    public static MainEntityType type(String entityName) {
        return TYPES.computeIfAbsent(entityName, Store::readType);
    }

    public static boolean hasMetadata(String entityName) {
        return Store.class.getResource("/entities/" + entityName + ".json") != null;
    }

    private static MainEntityType readType(String entityName) {
        MainEntityType type = new MainEntityType(entityName);
        try (InputStream in = Store.class.getResourceAsStream("/entities/" + entityName + ".json")) {
            if (in != null) {
                JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                type.setDisplayName(json.getString("name"));
                if (json.getString("base") != null) {
                    // a sub-entity has its base entity's fields, then its own
                    BASES.put(entityName, json.getString("base"));
                    try (InputStream base = Store.class.getResourceAsStream("/entities/" + json.getString("base") + ".json")) {
                        if (base != null) {
                            declareFields(type, JSON.parseObject(new String(base.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("fields"));
                        }
                    }
                }
                declareFields(type, json.getJSONObject("fields"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return type;
    }

    /**
     * A field's default value ("default" in the metadata): "today" for a date field is the current date, and a
     * base-data field's default given by number ({"number": ...}) is the referenced row with that number, or none.
     */
    public static Object defaultOf(IDataEntityProperty p) {
        Object def = p instanceof kd.bos.entity.property.FieldProp ? ((kd.bos.entity.property.FieldProp) p).getDefaultValue() : null;
        if (def instanceof Map && p instanceof BasedataProp) {
            List<DynamicObject> rows = select(((BasedataProp) p).getRefEntity(),
                    new QFilter[]{new QFilter("number", "=", ((Map<?, ?>) def).get("number"))});
            return rows.isEmpty() ? null : rows.get(0);
        }
        return "today".equals(def) && p instanceof DateTimeProp ? new Date() : def;
    }

    /** Gives the new object (or entry row) the default value of each field its type declares with one. */
    public static void fillDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object def = defaultOf(p);
            if (def != null) {
                obj.set(p.getName(), def);
            }
        }
    }

    private static void declareFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof String ? (String) spec : o.getString("type");
            DynamicProperty p = newProperty(kind);
            p.setName(name);
            p.setRefEntity(o.getString("ref"));
            if (p instanceof kd.bos.entity.property.FieldProp) {
                ((kd.bos.entity.property.FieldProp) p).setMustInput(o.getBooleanValue("mustInput"));
                ((kd.bos.entity.property.FieldProp) p).setDefaultValue(o.get("default"));
            }
            if (p instanceof ComboProp && o.getJSONObject("items") != null) {
                o.getJSONObject("items").forEach((value, caption) -> ((ComboProp) p).getComboItems().add(
                        new kd.bos.entity.ValueMapItem(null, value, new kd.bos.dataentity.entity.LocaleString(String.valueOf(caption)))));
            }
            if (o.getString("name") != null) {
                p.setDisplayName(new kd.bos.dataentity.entity.LocaleString(o.getString("name")));
            }
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = new kd.bos.entity.EntryType(name);
                declareFields(rowType, o.getJSONObject("fields"));
                ((EntryProp) p).setItemType(rowType);
            }
            type.addProperty(p);
        }
    }

    private static DynamicProperty newProperty(String kind) {
        switch (kind == null ? "" : kind) {
            case "DateTimeProp":
                return new DateTimeProp();
            case "DecimalProp":
                return new DecimalProp();
            case "IntegerProp":
                return new IntegerProp();
            case "ComboProp":
                return new ComboProp();
            case "BasedataProp":
                return new BasedataProp();
            case "MulBasedataProp":
                return new kd.bos.entity.property.MulBasedataProp();
            case "EntryProp":
                return new EntryProp();
            case "BooleanProp":
                return new kd.bos.entity.property.BooleanProp();
            default:
                return new TextProp();
        }
    }

    private static String refEntityOf(String entityName, String field) {
        IDataEntityProperty p = type(entityName).getProperty(field);
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
    }

    // ---------------------------------------------------------------- writing

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            assignIds(obj);
            DynamicObject stored = toStored(obj, entity);
            DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), stored);
            share(entity, stored);
        }
        return objects;
    }

    /**
     * A sub-entity's row and its base entity's row are one row of the base's table: saving either
     * writes the fields the base entity declares onto the other (the base row is created for a new
     * sub-entity row).
     */
    private static void share(String entity, DynamicObject stored) {
        type(entity);
        String base = BASES.get(entity);
        if (base != null) {
            copyShared(base, stored, base, true);
        }
        for (Map.Entry<String, String> e : BASES.entrySet()) {
            if (e.getValue().equals(entity)) {
                copyShared(e.getKey(), stored, entity, false);
            }
        }
    }

    private static void copyShared(String target, DynamicObject from, String base, boolean create) {
        Map<Object, DynamicObject> rows = DATA.computeIfAbsent(target, k -> new LinkedHashMap<>());
        DynamicObject row = rows.get(key(from.getPkValue()));
        if (row == null) {
            if (!create) {
                return;
            }
            row = new DynamicObject(type(target));
            row.values().put("id", from.getPkValue());
            rows.put(key(from.getPkValue()), row);
        }
        for (IDataEntityProperty p : type(base).getProperties()) {
            if (from.values().containsKey(p.getName())) {
                row.values().put(p.getName(), from.values().get(p.getName()));
            }
        }
    }

    /** Writes the fields the objects hold over their stored rows (a row not stored yet is saved whole). */
    public static synchronized DynamicObject[] update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (updateEntryRow(obj)) {
                continue;
            }
            String entity = obj.getDataEntityType().getName();
            DynamicObject stored = obj.getPkValue() == null ? null : get(entity, obj.getPkValue());
            if (stored == null) {
                save(new DynamicObject[]{obj});
                continue;
            }
            stored.values().putAll(obj.values());
            save(new DynamicObject[]{stored});
        }
        return objects;
    }

    /** An entry row of a stored object: its fields are written over the stored row with its key. */
    private static boolean updateEntryRow(DynamicObject row) {
        DynamicObject parent = row.getParent();
        DynamicObject stored = parent == null || parent.getPkValue() == null || row.getPkValue() == null ? null
                : get(parent.getDataEntityType().getName(), parent.getPkValue());
        if (stored == null) {
            return false;
        }
        for (Object v : stored.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject storedRow : (DynamicObjectCollection) v) {
                    if (Values.same(storedRow.getPkValue(), row.getPkValue())) {
                        for (Map.Entry<String, Object> e : row.values().entrySet()) {
                            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                                storedRow.values().put(e.getKey(), e.getValue());
                            }
                        }
                        save(new DynamicObject[]{stored});
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Values.toLong(pk) == 0L) {
            obj.setPkValue(ID.genLongId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject toStored(DynamicObject obj, String entity) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection stored = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    stored.add(toStored(row, entity));
                }
                v = stored;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = new Ref(ref.getDataEntityType().getName(), ref.getPkValue(), toStored(ref, ref.getDataEntityType().getName()));
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.values().put(e.getKey(), v);
        }
        return copy;
    }

    /**
     * Deletes the rows. A sub-entity's row and its base row are one row of the base's table, so the row goes from the
     * base entity and from each of its sub-entities as well.
     */
    public static synchronized int delete(String entity, Object[] pks) {
        type(entity);
        String base = BASES.getOrDefault(entity, entity);
        int n = 0;
        for (Object pk : pks) {
            if (remove(entity, pk)) {
                n++;
            }
            remove(base, pk);
            BASES.forEach((sub, itsBase) -> {
                if (itsBase.equals(base)) {
                    remove(sub, pk);
                }
            });
        }
        return n;
    }

    private static boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(entity);
        return rows != null && rows.remove(key(pk)) != null;
    }

    /**
     * What the host's save does to the entities that have the fields: a row saved without a createtime gets the
     * current time, and each save sets modifytime, except where the caller set a modifytime of its own.
     */
    public static synchronized void stamp(DynamicObject[] objects) {
        Date now = new Date();
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            MainEntityType type = type(entity);
            if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
                obj.set("createtime", now);
            }
            if (type.getProperty("modifytime") != null) {
                DynamicObject stored = stored(tableOf(entity), obj.getPkValue());
                Object modified = obj.get("modifytime");
                if (modified == null || stored != null && java.util.Objects.equals(modified, stored.get("modifytime"))) {
                    obj.set("modifytime", now);
                }
            }
        }
    }

    private static Object key(Object pk) {
        Object id = Values.idOf(pk);
        return Values.isNumeric(id) ? (Object) Values.toLong(id) : id;
    }

    // ---------------------------------------------------------------- reading

    /** Form id -> the entity its layout names (forms/<formId>.json "entity"), for the forms of another entity's table. */
    private static final Map<String, String> FORM_TABLES = new ConcurrentHashMap<>();

    /**
     * The entity whose rows a name reads: a bill form that its layout binds to another entity (the volume forms of
     * eafc_volume) and that holds no rows of its own reads that entity's rows; any other name is itself.
     */
    public static String tableOf(String entity) {
        if (entity == null || DATA.containsKey(entity)) {
            return entity;
        }
        return FORM_TABLES.computeIfAbsent(entity, name -> {
            Layout layout = Layout.of(name);
            return layout != null && "form".equals(layout.kind) ? layout.entity : name;
        });
    }

    /** Copies of the stored objects of an entity that pass every filter, in saving order. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        entity = tableOf(entity);
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> rows = DATA.get(entity);
        if (rows == null) {
            return out;
        }
        for (DynamicObject stored : rows.values()) {
            if (matchesAll(stored, filters)) {
                out.add(toLive(stored, entity, 0));
            }
        }
        return out;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        entity = tableOf(entity);
        DynamicObject stored = stored(entity, pk);
        return stored == null ? null : toLive(stored, entity, 0);
    }

    /** The row as it is stored (not a loaded copy), or null. */
    private static DynamicObject stored(String table, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(table);
        return rows == null || pk == null ? null : rows.get(key(pk));
    }

    /** Every entity that holds an object with this id (used where the caller does not name the entity). */
    public static synchronized String entityOf(Object pk) {
        for (Map.Entry<String, Map<Object, DynamicObject>> e : DATA.entrySet()) {
            if (e.getValue().containsKey(key(pk))) {
                return e.getKey();
            }
        }
        return null;
    }

    private static DynamicObject toLive(DynamicObject stored, String entity, int depth) {
        DynamicObject live = new DynamicObject(stored.getDataEntityType());
        for (Map.Entry<String, Object> e : stored.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection col = new DynamicObjectCollection(rows.getDynamicObjectType(), live);
                for (DynamicObject row : rows) {
                    col.add(toLive(row, entity, depth));
                }
                v = col;
            } else if (v instanceof Ref) {
                v = materialize((Ref) v, depth);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof Long && depth < 3) {
                // a basedata field set by its id is loaded as the object it references, as the host loads it
                String ref = refEntityOf(entity, e.getKey());
                DynamicObject referenced = ref != null && DATA.containsKey(ref) ? DATA.get(ref).get(key(v)) : null;
                v = referenced == null ? v : toLive(referenced, ref, depth + 1);
            }
            live.values().put(e.getKey(), v);
        }
        return live;
    }

    private static DynamicObject materialize(Ref ref, int depth) {
        Map<Object, DynamicObject> rows = DATA.get(ref.entity);
        DynamicObject fresh = rows == null || ref.id == null ? null : rows.get(key(ref.id));
        if (fresh != null && depth < 3) {
            return toLive(fresh, ref.entity, depth + 1);
        }
        return toLive(ref.snapshot, ref.entity, depth + 1);
    }

    /** A reference field that holds a bare id: the referenced object, from the store where the field's entity is known. */
    public static DynamicObject reference(String entity, String field, Object id) {
        String ref = refEntityOf(entity, field);
        DynamicObject found = ref == null ? null : get(ref, id);
        if (found != null) {
            return found;
        }
        DynamicObject obj = new DynamicObject(ref == null ? new DynamicObjectType(field) : type(ref));
        obj.setPkValue(id);
        return obj;
    }

    // ---------------------------------------------------------------- filters and paths

    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter filter) {
        boolean result = test(obj, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean other = matches(obj, nest.getFilter());
            result = "or".equalsIgnoreCase(nest.getOp()) ? result || other : result && other;
        }
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter f) {
        String prop = f.getProperty();
        if (prop == null) {
            return true;
        }
        Object actual = Values.isNumeric(prop) ? prop : resolve(obj, prop);
        String cp = f.getCP().trim().toLowerCase();
        if (actual instanceof Collection && !cp.startsWith("not") && !cp.equals("!=") && !cp.equals("<>")) {
            for (Object one : (Collection<?>) actual) {
                if (compareOne(one, cp, f.getValue())) {
                    return true;
                }
            }
            return cp.equals("is null") && ((Collection<?>) actual).isEmpty();
        }
        if (actual instanceof Collection) {
            for (Object one : (Collection<?>) actual) {
                if (!compareOne(one, cp, f.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return compareOne(actual, cp, f.getValue());
    }

    private static boolean compareOne(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return Values.same(actual, expected);
            case "!=":
            case "<>":
                return !Values.same(actual, expected);
            case ">":
                return actual != null && Values.compare(actual, expected) > 0;
            case ">=":
                return actual != null && Values.compare(actual, expected) >= 0;
            case "<":
                return actual != null && Values.compare(actual, expected) < 0;
            case "<=":
                return actual != null && Values.compare(actual, expected) <= 0;
            case "in":
                return Values.asCollection(expected).stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return Values.asCollection(expected).stream().noneMatch(v -> Values.same(actual, v));
            case "like":
            case "ftlike":
                return actual != null && like(Values.toStr(actual), Values.toStr(expected));
            case "not like":
                return actual == null || !like(Values.toStr(actual), Values.toStr(expected));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        // A pattern with neither % nor _ is matched anywhere in the text, as if it were wrapped in
        // %, whereas SQL LIKE without wildcards matches only the whole value; for example, "abc"
        // matches "xabcx" here but not under SQL LIKE.
        if (!pattern.contains("%") && !pattern.contains("_")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The value at a dotted path: reference fields are followed, entry fields give one value per row. */
    public static Object resolve(DynamicObject obj, String path) {
        if (obj.values().containsKey(path)) {
            return live(obj.values().get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.values().get(head);
        if (v == null && head.endsWith("_id")) {
            return Values.idOf(live(obj.values().get(head.substring(0, head.length() - 3))));
        }
        if (v == null && !obj.values().containsKey(head)) {
            // the host matches field names without regard to case
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (e.getKey().equalsIgnoreCase(head)) {
                    v = e.getValue();
                }
            }
        }
        if (dot < 0) {
            return live(v);
        }
        String rest = path.substring(dot + 1);
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object one = resolve(row, rest);
                if (one instanceof Collection) {
                    all.addAll((Collection<?>) one);
                } else {
                    all.add(one);
                }
            }
            return all;
        }
        if (v instanceof Ref) {
            v = materialize((Ref) v, 1);
        }
        if (v instanceof DynamicObject) {
            return resolve((DynamicObject) v, rest);
        }
        if (v != null && "id".equals(rest)) {
            return v;
        }
        if (v != null) {
            return resolve(reference(obj.getDataEntityType().getName(), head, v), rest);
        }
        return null;
    }

    private static Object live(Object v) {
        return v instanceof Ref ? materialize((Ref) v, 1) : v;
    }
}
