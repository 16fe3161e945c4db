// Stand-in of the host platform's TableValueSetter: fields and rows for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    /**
     * This stub drops the values and adds only the column; the host's setter takes them as that
     * field's values.
     */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        Object[] r = rows.get(row);
        int i = fields.indexOf(field);
        if (r.length <= i) {
            r = java.util.Arrays.copyOf(r, fields.size());
            rows.set(row, r);
        }
        r[i] = value;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }

    public void clear() {
        fields.clear();
        rows.clear();
    }
}
