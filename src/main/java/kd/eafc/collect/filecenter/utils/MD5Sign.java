/*
 * Computes lowercase hexadecimal MD5 digests of a string, a byte array or a stream through Commons
 * Codec, and turns encoding or read failures into a localized business exception.
 */
package kd.eafc.collect.filecenter.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Sign {
    /**
     * 针对字符串进行MD5计算
     */
    public static String md5(String inStr) {
        String outStr = null;
        try {
            // The string is hashed over its UTF-8 bytes, so the digest does not depend on the
            // platform default charset; a null input throws NullPointerException here.
            outStr = DigestUtils.md5Hex(inStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException x) {
            throw new KDBizException(ResManager.loadKDString("MD5签名过程当中出现错误", "MD5Sign_0", "eafc-collect"));
        }

        return outStr;
    }

    /**
     * 对字节数组进行MD5计算
     */
    public static String md5(byte[] data) {
        return DigestUtils.md5Hex(data);
    }

    /**
     * 对流进行MD5计算
     */
    public static String md5(InputStream data) {
        String outStr = null;
        try {
            outStr = DigestUtils.md5Hex(data);
        } catch (IOException x) {
            throw new KDBizException(ResManager.loadKDString("MD5签名过程当中出现错误", "MD5Sign_0", "eafc-collect"));
        }
        return outStr;
    }
}
