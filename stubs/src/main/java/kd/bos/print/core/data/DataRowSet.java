// Stand-in of the host's print data row: the row's fields by key, in the order put.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public boolean containerKey(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
