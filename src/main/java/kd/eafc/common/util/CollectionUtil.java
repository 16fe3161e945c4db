/*
 * Turns a mixed collection of ids (numbers or numeric texts) into Longs, with an array overload
 * that wraps the array and delegates to the collection form.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Each id as a Long: numbers keep their value, texts are parsed; null entries are left out.
     */
    public static List<Long> convertToLongList(Collection<?> ids) {
        // A null input gives an empty, modifiable list, not null.
        List<Long> result = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids == null) {
            return result;
        }
        for (Object id : ids) {
            // Numbers are narrowed with longValue, so a fractional id such as 3.7 becomes 3.
            if (id instanceof Number) {
                result.add(((Number) id).longValue());
            } else if (id != null && !id.toString().trim().isEmpty()) {
                result.add(Long.valueOf(id.toString().trim()));
            }
        }
        return result;
    }

    public static List<Long> convertToLongList(Object[] ids) {
        return convertToLongList(ids == null ? null : java.util.Arrays.asList(ids));
    }
}
