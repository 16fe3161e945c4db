// Stand-in of the host platform's event after entry rows are added: the entry and the new rows.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final DynamicObject[] rowDataEntities;
    private final int[] insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, DynamicObject[] rowDataEntities, int[] insertRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** The new rows, each with its index in the entry. */
    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        kd.bos.entity.datamodel.RowDataEntity[] rows = new kd.bos.entity.datamodel.RowDataEntity[rowDataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new kd.bos.entity.datamodel.RowDataEntity(insertRow != null && i < insertRow.length ? insertRow[i] : i, rowDataEntities[i]);
        }
        return rows;
    }

    public int[] getInsertRow() {
        return insertRow;
    }
}
