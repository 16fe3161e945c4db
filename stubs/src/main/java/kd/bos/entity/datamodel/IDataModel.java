// Stand-in of the host platform's form data model interface.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByNumber(String key, String number);

    void setItemValueByID(String key, Object id);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    int[] batchInsertEntryRow(String entryKey, int rowIndex, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void createNewData();

    void updateEntryCache(DynamicObjectCollection rows);

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    /** Inserts the given rows into the entry at the index, as the host's model does. */
    default int[] batchInsertEntryRow(kd.bos.entity.property.EntryProp entryProp, int rowIndex,
            kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection entry = getEntryEntity(entryProp.getName());
        int[] indexes = new int[rows.size()];
        int at = Math.min(Math.max(rowIndex, 0), entry.size());
        for (int i = 0; i < rows.size(); i++) {
            entry.add(at + i, rows.get(i));
            indexes[i] = at + i;
        }
        return indexes;
    }
}
