/*
 * Hashes text with MD5 into lower-case hex, treating null like empty text so null never throws.
 */
package kd.eafc.common.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as used for request signatures.
 */
public class MD5 {

    private MD5() {
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5crypt(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text);
    }
}
