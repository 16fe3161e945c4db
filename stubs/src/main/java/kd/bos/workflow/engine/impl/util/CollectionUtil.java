// Stand-in of the host platform's collection helper (kd.bos.workflow.engine.impl.util.CollectionUtil).
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
