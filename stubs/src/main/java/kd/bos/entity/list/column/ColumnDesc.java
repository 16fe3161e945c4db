// Stand-in of the host platform's list column description: the field a list column shows.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private String fieldKey;

    public ColumnDesc() {
    }

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
