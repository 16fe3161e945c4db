/*
 * Null tests and a null fallback for any object; defaultIfNull returns the default unchanged, even
 * when it is null too.
 */
package kd.eafc.common.util;

/**
 * Null helpers for plain objects.
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    /** The value, or the default when the value is null. */
    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
