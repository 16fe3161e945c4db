// Stand-in of the host platform's collection helper (kd.bos.entity.plugin.support.util.CollectionUtils).
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
