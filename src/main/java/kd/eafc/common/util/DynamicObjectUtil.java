/*
 * Builds detached copies of DynamicObjects. For each property of the source's entity type it reads
 * the value and writes it onto a new object of the same type, then gives the copy the source's
 * primary key. Entry collections are filled row by row, either with the original rows or, when
 * deep, with recursive copies, so nested entries are copied at every depth.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies of DynamicObjects.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Copies each object with its primary key and every property value. With deep, entry rows are
     * copied as well, so later changes to the originals leave the copies as they were; referenced
     * base data objects are shared.
     */
    public static List<DynamicObject> copy(List<DynamicObject> objects, boolean deep) {
        // A null list gives an empty list; null elements become null entries, so positions still
        // match the input.
        List<DynamicObject> copies = new ArrayList<>(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (DynamicObject obj : objects) {
                copies.add(copy(obj, deep));
            }
        }
        return copies;
    }

    public static DynamicObject copy(DynamicObject source, boolean deep) {
        if (source == null) {
            return null;
        }
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            Object value = source.get(prop.getName());
            // Entry values are not set directly; their rows are added to the target's own
            // collection instead of replacing it.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(deep ? copy(row, true) : row);
                }
            } else {
                target.set(prop.getName(), value);
            }
        }
        // The copy keeps the source's id and does not get a new one.
        target.setPkValue(source.getPkValue());
        return target;
    }
}
