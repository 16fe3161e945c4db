// Stand-in of the host platform's operation column of a list: its cells are lists of OperationColItem.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {
    public ListOperationColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    public String getKey() {
        return getFieldKey();
    }
}
