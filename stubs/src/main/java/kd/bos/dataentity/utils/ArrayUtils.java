// Stand-in of the host's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A new array holding the first array's elements, then the second's. */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
