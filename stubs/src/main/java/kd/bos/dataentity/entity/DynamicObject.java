// Stand-in of the host platform's DynamicObject: a schemaless, map-backed data entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;
import standin.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** An object of no named entity (a row a plug-in builds for itself). */
    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.indexOf('.') > 0) {
            return Store.resolve(this, name);
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) != null) {
            return Values.idOf(values.get(name.substring(0, name.length() - 3)));
        }
        // the host matches field names without regard to case
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        if ("seq".equals(name) && parent != null) {
            // an entry row's seq is its place in its entry, counted from 1 as the host numbers rows
            for (Object v : parent.values.values()) {
                for (int i = 0; v instanceof DynamicObjectCollection && i < ((DynamicObjectCollection) v).size(); i++) {
                    if (((DynamicObjectCollection) v).get(i) == this) {
                        return i + 1;
                    }
                }
            }
        }
        // as the host does, a field that the entity has only in an entry is not read on the header
        if (type.getProperty(name) == null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType rowType = p instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) p).getItemType() : null;
                if (rowType != null && rowType.getProperty(name) != null) {
                    throw new kd.bos.dataentity.exception.ORMDesignException("", type.getName() + " has no property " + name + " on its header");
                }
            }
        }
        // A name that is neither set nor on an entry gives null in this stub, unlike the host's
        // DynamicObject, which throws for any property its type does not have.
        return null;
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return values.values().stream().skip(index).findFirst().orElse(null);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && !(values.get(name) instanceof DynamicObjectCollection)) {
            getDynamicObjectCollection(name).addAll((DynamicObjectCollection) value);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) values.get(name);
            if (col != value) {
                col.clear();
                col.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(name, value);
        // A new name is declared on the type instead of failing, unlike the host, which rejects
        // setting a property its type does not have.
        type.declare(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public String getString(String name) {
        // a date reads as the host writes it, yyyy-MM-dd HH:mm:ss
        Object v = get(name);
        return v instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : Values.toStr(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return Store.reference(type.getName(), name, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // the row type the entity's metadata declares for the entry, else a bare one
        kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType rowType = p instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) p).getItemType() != null
                ? ((kd.bos.entity.property.EntryProp) p).getItemType() : new DynamicObjectType(name);
        DynamicObjectCollection col = new DynamicObjectCollection(rowType, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                col.add(o instanceof DynamicObject ? (DynamicObject) o : Store.reference(type.getName(), name, o));
            }
        }
        values.put(name, col);
        type.declare(name);
        return col;
    }

    /** Objects of one entity with one id are equal, as the host's are; an object without an id equals itself alone. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        Object key = idKey();
        return o instanceof DynamicObject && key != null && key.equals(((DynamicObject) o).idKey())
                && java.util.Objects.equals(type.getName(), ((DynamicObject) o).type.getName());
    }

    @Override
    public int hashCode() {
        Object key = idKey();
        return key == null ? System.identityHashCode(this) : java.util.Objects.hash(type.getName(), key);
    }

    private Object idKey() {
        Object id = getPkValue();
        if (id instanceof Number) {
            id = ((Number) id).longValue();
        } else if (id instanceof String && ((String) id).matches("\\d{1,18}")) {
            id = Long.valueOf((String) id);
        }
        return id == null || "".equals(id) || Long.valueOf(0L).equals(id) ? null : id;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
