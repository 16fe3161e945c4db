// Stand-in of the host platform's login string helper (kd.bos.login.utils.StringUtils).
package kd.bos.login.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
