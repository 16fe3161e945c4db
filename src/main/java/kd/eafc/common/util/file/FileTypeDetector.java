/*
 * Classifies a file by its first 16 bytes at most, read through FileConvertUtil.open, so that a
 * misnamed upload is still judged by its content. detect tests the signatures in a fixed order,
 * and the first match wins. Any read failure is logged and reported as the unknown type "".
 */
package kd.eafc.common.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The real type of a file from its first bytes, whatever its name says.
 */
public class FileTypeDetector {

    private static final Log logger = LogFactory.getLog(FileTypeDetector.class);

    /**
     * The type of the file behind the URL (http(s) or a file-service path): "zip" (which includes
     * OFD packages), "pdf", "xml", "png", "jpg", "gif", or "" when unknown or unreadable.
     */
    public static String getFileTypeFromUrl(String url) {
        try (InputStream in = FileConvertUtil.open(url)) {
            byte[] head = new byte[16];
            // One read may return fewer than 16 bytes, or -1 on an empty stream; clamping the
            // count to 0 lets detect see an empty prefix and answer "".
            int n = in.read(head);
            return detect(head, Math.max(n, 0));
        } catch (IOException | RuntimeException e) {
            logger.error("reading the type of " + url + " failed", e);
            return "";
        }
    }

    static String detect(byte[] head, int length) {
        if (length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return "zip";
        }
        String text = new String(head, 0, length, StandardCharsets.ISO_8859_1);
        if (text.startsWith("%PDF")) {
            return "pdf";
        }
        // ISO-8859-1 maps each byte to one char, so a UTF-8 byte-order mark shows up as three
        // chars; it is removed together with U+FEFF before trimming.
        String trimmed = text.replace("\uFEFF", "").replace("ï»¿", "").trim();
        // Any leading '<' counts as XML, so this test must stay ahead of the binary signatures,
        // none of which starts with '<'.
        if (trimmed.startsWith("<?xml") || trimmed.startsWith("<")) {
            return "xml";
        }
        if (length >= 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        if (length >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return "jpg";
        }
        if (text.startsWith("GIF8")) {
            return "gif";
        }
        return "";
    }
}
