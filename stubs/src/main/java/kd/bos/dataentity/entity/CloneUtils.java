// Stand-in of the host platform's data entity cloner: a deep copy of an object and its entries, the keys cleared
// when asked.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored and every value is copied, where the host's cloner then copies
        // only stored properties.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(e.getKey()))) {
                copy.set(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
