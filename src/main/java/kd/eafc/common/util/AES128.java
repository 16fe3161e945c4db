/*
 * Encrypts and decrypts UTF-8 text with a key built by keySpec, and decrypt exactly reverses
 * encrypt. Encrypting runs UTF-8 bytes, then the cipher, then Base64 text; decrypting runs Base64
 * decoding, then the cipher, then UTF-8. Checked crypto failures are rethrown as
 * IllegalStateException.
 */
package kd.eafc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128-bit key (ECB, PKCS5 padding) for request bodies sent with header encType 2.
 * The key is the UTF-8 text of the configured key, cut or zero-padded to 16 bytes; the result is
 * Base64.
 */
public class AES128 {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AES128() {
    }

    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
            byte[] bytes = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which is not caught here.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(content));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }

    private static SecretKeySpec keySpec(String key) {
        if (key == null) {
            throw new IllegalArgumentException("AES key is not configured");
        }
        // Arrays.copyOf keeps the first 16 bytes of a longer key and pads a shorter one with zero
        // bytes. For example, a 20-byte key loses its last 4 bytes, and a 10-byte key gains 6 zero
        // bytes.
        return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }
}
