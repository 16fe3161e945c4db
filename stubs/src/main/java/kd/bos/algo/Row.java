// Stand-in of the host platform's DataSet row: the values of one row, read by field name.
package kd.bos.algo;

import standin.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.fieldIndex(field)];
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    /** Numeric columns of the host's tables are never null (an unset number is 0), and so is a row's value. */
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return (int) Values.toLong(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
