/*
 * Splits a trimmed voucher number at the index that StringUtil.getVoucherNoStartIndex reports and
 * returns the text before it as the prefix and the rest, parsed as a long, as the serial.
 */
package kd.eafc.common.util;

/**
 * Splits a voucher number into its prefix and its trailing serial ("记-0012" gives "记-" and 12),
 * so that numbers sort by prefix first and then by serial value.
 */
public class VoucherNumParser {

    private VoucherNumParser() {
    }

    /** Null gives prefix "" and serial 0; a number without trailing digits has serial 0. */
    public static ParseResult parse(String voucherNum) {
        if (voucherNum == null) {
            return new ParseResult("", 0L);
        }
        // Surrounding whitespace is dropped first, so " 记-0012 " gives the same prefix and serial
        // as "记-0012".
        String text = voucherNum.trim();
        int index = StringUtil.getVoucherNoStartIndex(text);
        if (index < 0) {
            return new ParseResult(text, 0L);
        }
        String digits = text.substring(index);
        long seq;
        try {
            seq = Long.parseLong(digits);
        } catch (NumberFormatException e) {
            seq = Long.MAX_VALUE;
        }
        return new ParseResult(text.substring(0, index), seq);
    }

    public static class ParseResult {
        private final String prefix;
        private final long seq;

        public ParseResult(String prefix, long seq) {
            this.prefix = prefix;
            this.seq = seq;
        }

        public String getPrefix() {
            return prefix;
        }

        public long getSeq() {
            return seq;
        }
    }
}
