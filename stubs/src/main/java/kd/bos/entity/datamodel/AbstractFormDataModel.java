// Stand-in of the host platform's form data model: works over one DynamicObject and fires
// propertyChanged to the view's plug-ins as the host does.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean changed;

    protected AbstractFormDataModel(String entityName, Map<String, List<String>> entries) {
        this.type = Store.type(entityName);
        this.data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    fieldEntries.put(f.getName(), p.getName());
                }
            }
        }
        if (entries != null) {
            entries.forEach((entry, fields) -> fields.forEach(f -> fieldEntries.put(f, entry)));
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Puts a loaded or prepared object under the model (the host's load). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    private String entryOf(String key) {
        String entry = fieldEntries.get(key);
        if (entry != null) {
            return entry;
        }
        if ("id".equals(key)) {
            // "id" is the head's id; an entry row's id is read with a row index through the entry
            return null;
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if ("id".equals(key) && rowIndex < 0 && data.getPkValue() == null) {
            // new data has the id 0 until it is saved
            return 0L;
        }
        if (data.values().get(key) instanceof DynamicObjectCollection) {
            return data.values().get(key);
        }
        DynamicObject holder = holder(key, rowIndex);
        if (holder != null && holder.get(key) == null && holder.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            // a multi-select base-data field with nothing chosen holds an empty collection
            return holder.getDynamicObjectCollection(key);
        }
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        if (holder == null) {
            return;
        }
        Object v = toFieldValue(holder.getDataEntityType(), key, value);
        Object old = holder.get(key);
        if (old instanceof DynamicObjectCollection) {
            // set refills the live collection: the old value is a snapshot of its rows
            old = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), null, (DynamicObjectCollection) old);
        }
        holder.set(key, v);
        changed = true;
        if (initDepth == 0 && !Objects.equals(old, v)) {
            String entry = entryOf(key);
            int row = entry == null ? -1 : getEntryEntity(entry).indexOf(holder);
            IDataEntityProperty prop = holder.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop == null ? new DynamicProperty(key) : prop,
                    new ChangeData[]{new ChangeData(row, holder, old, v)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private Object toFieldValue(DynamicObjectType owner, String key, Object value) {
        IDataEntityProperty p = owner.getProperty(key);
        if (p == null && owner != type) {
            // a field of the head, or of an entry the metadata declares
            p = getProperty(key);
        }
        String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
        if (p instanceof kd.bos.entity.property.MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            // a multi-select base-data field: one row per chosen object, the object under "fbasedataid"
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object one : standin.Values.asCollection(value)) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", one instanceof DynamicObject || ref == null ? one : Store.get(ref, one));
                rows.add(row);
            }
            return rows;
        }
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            DynamicObject found = Store.get(ref, value);
            if (found == null) {
                found = new DynamicObject(Store.type(ref));
                found.setPkValue(value);
            }
            return found;
        }
        return value;
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        IDataEntityProperty p = type.getProperty(key);
        String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
        List<DynamicObject> found = ref == null ? new ArrayList<>()
                : Store.select(ref, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", number)});
        setValue(key, found.isEmpty() ? null : found.get(0));
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * This stub ignores includeEntry and always returns the same whole object with its entries,
     * while the host's model uses the flag to decide whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The type a plug-in gave the form in getEntityType (the host's open installs it before the data is made). */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null && entryOf(key) != null) {
            IDataEntityProperty entry = type.getProperty(entryOf(key));
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType() != null) {
                p = ((EntryProp) entry).getItemType().getProperty(key);
            }
        }
        return p;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getCount()];
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                String field = setter.getFields().get(f);
                fieldEntries.putIfAbsent(field, entryKey);
                row.set(field, toFieldValue(rows.getDynamicObjectType(), field, values[f]));
            }
            indexes[i] = rows.size() - 1;
        }
        changed = true;
        return indexes;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            int at = Math.min(Math.max(rowIndex, 0) + i, rows.size());
            rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = at;
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        // new data: its key is 0 until it is saved, and the declared text fields hold "" as the host's do
        data.values().put("id", 0L);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.TextProp) {
                data.values().put(p.getName(), "");
            }
            Object def = standin.Store.defaultOf(p);
            if (def != null) {
                data.values().put(p.getName(), def);
            }
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean isDataLoaded() {
        return data.getPkValue() != null && standin.Values.toLong(data.getPkValue()) != 0L;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }
}
