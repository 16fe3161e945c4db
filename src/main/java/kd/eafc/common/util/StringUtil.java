/*
 * Null-tolerant emptiness tests, defaults, number checks and file-name helpers, mostly thin
 * wrappers over commons-lang StringUtils. The other utilities here rely on isBlank, isLong and
 * isInteger to decide whether a value can be parsed or used. The class is stateless and holds only
 * static methods.
 */
package kd.eafc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers shared by the plug-ins.
 * <p>
 * isEmpty/isNotEmpty take any value: null, a blank text, an empty collection, map or array count as
 * empty. A text of blanks only (such as the " " that scan rows store) is empty as well.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Text is trimmed before the test, so a text of spaces only is empty.
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Covers arrays of every component type, primitive ones included, through reflection.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Any other non-null value, such as a number or a date, is never empty.
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        // Tests the text form of any object, so unlike isEmpty, an empty list, whose text is "[]",
        // is not blank.
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** Null-safe text equality; null equals only null. */
    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Compares the text forms, so the Integer 1 equals "1".
        return a.toString().equals(b.toString());
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    public static String defaultString(Object str) {
        return str == null ? "" : str.toString();
    }

    public static String defaultString(Object str, String defaultStr) {
        return str == null ? defaultStr : str.toString();
    }

    public static String defaultIfBlank(String str, String defaultStr) {
        return isBlank(str) ? defaultStr : str;
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        // Unlike defaultIfBlank, " " is kept here.
        return str == null || str.isEmpty() ? defaultStr : str;
    }

    public static String substringAfterLast(String str, String separator) {
        return StringUtils.substringAfterLast(str, separator);
    }

    /** The text after the last occurrence of the character given by its code. */
    public static String substringAfterLast(String str, int separator) {
        return StringUtils.substringAfterLast(str, separator);
    }

    /** The lower-case extension of a file name or path ("a/b.PDF" gives "pdf"), or "" without one. */
    public static String getFileExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName;
        // A dot counts only in the last path segment: "a.b/c" gives "" because its dot comes
        // before the slash, and a name without a dot gives "".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot + 1).toLowerCase() : "";
    }

    public static String substringBeforeLast(String str, String separator) {
        return StringUtils.substringBeforeLast(str, separator);
    }

    public static String[] split(String str, String separator) {
        return StringUtils.split(str, separator);
    }

    public static String join(Object[] array, String separator) {
        return StringUtils.join(array, separator);
    }

    /** The items written one after the other, without separator. */
    public static String join(Object[] array) {
        return join(array, "");
    }

    /** The items written one after the other, without separator. */
    public static String join(Iterable<?> iterable) {
        return join(iterable, "");
    }

    public static String join(Iterable<?> iterable, String separator) {
        if (iterable == null) {
            return null;
        }
        Iterator<?> it = iterable.iterator();
        // A null iterable gives null, and an empty one gives "".
        return StringUtils.join(it, separator);
    }

    public static boolean isLong(String str) {
        if (isBlank(str)) {
            return false;
        }
        try {
            // The text is trimmed first, so " 12 " passes. A number beyond the long range, such as
            // one of 20 digits, fails.
            Long.parseLong(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String str) {
        if (isBlank(str)) {
            return false;
        }
        try {
            // The same check as isLong, within the int range.
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The value as a Long, or null when it is empty or not a whole number. */
    public static Long safeParseLong(Object value) {
        if (value instanceof Number) {
            // A Number is cut to its whole part, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        // Other values must be text that isLong accepts. Trimming makes " 7 " give 7, and "7.0"
        // gives null.
        return isLong(value == null ? null : value.toString()) ? Long.valueOf(value.toString().trim()) : null;
    }

    /**
     * Index where the trailing run of digits of a voucher number starts ("记-0012" gives 2), or -1
     * when the text does not end with a digit.
     */
    public static int getVoucherNoStartIndex(String voucherNo) {
        // A text that does not end in a digit has no serial.
        if (voucherNo == null || voucherNo.isEmpty() || !Character.isDigit(voucherNo.charAt(voucherNo.length() - 1))) {
            return -1;
        }
        int i = voucherNo.length() - 1;
        // Walks back while the previous character is a digit. For "记-0012", i starts at 5, passes
        // the digits at 4, 3 and 2, and stops before the '-' at 1, giving 2. An all-digit text
        // gives 0.
        while (i > 0 && Character.isDigit(voucherNo.charAt(i - 1))) {
            i--;
        }
        return i;
    }
}
