/*
 * Forwards each call unchanged to kd.eafc.common.util.FileUtils, except the file type, which comes
 * from StringUtil's extension lookup. Collect code can therefore reach these helpers under its own
 * package.
 */
package kd.eafc.collect.common.util;

import java.io.InputStream;

import kd.eafc.common.util.StringUtil;

/**
 * The collect module's name for the file helpers of kd.eafc.common.util.FileUtils: paths, bytes
 * and hashes of stored files, and the file type of a URL.
 */
public class FileUtils {

    private FileUtils() {
    }

    /** The file-service path of a file URL. */
    public static String getRealPath(String url) {
        return kd.eafc.common.util.FileUtils.getRealPath(url);
    }

    /** Every byte of the stream. */
    public static byte[] getByte(InputStream in) {
        return kd.eafc.common.util.FileUtils.getByte(in);
    }

    /** Lower-case hex SHA-256 of the stream's bytes. */
    public static String getSha256(InputStream in) {
        return kd.eafc.common.util.FileUtils.getSha256(in);
    }

    /** The stored attachment behind a file URL or path. */
    public static InputStream getAttachStream(String url) {
        return kd.eafc.common.util.FileUtils.getAttachStream(url);
    }

    /** The lower-case extension of the file the URL names, "" when it has none. */
    public static String getFileTypeByUrl(String url) {
        // The type comes from the URL's extension alone; the upload handler passes getRealPath's
        // result here.
        return StringUtil.getFileExt(url);
    }
}
