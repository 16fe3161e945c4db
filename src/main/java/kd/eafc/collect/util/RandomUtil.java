/*
 * Builds random text by drawing one character at a time from a 62-character alphabet with a shared
 * SecureRandom.
 */
package kd.eafc.collect.util;

import java.security.SecureRandom;

public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random string of letters and digits of the given length. */
    public static String generateString(int length) {
        // A length of 0 returns the empty string; a negative length throws
        // NegativeArraySizeException from the StringBuilder capacity.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
