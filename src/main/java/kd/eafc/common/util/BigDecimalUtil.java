/*
 * Reads an amount out of free text: transDecimal strips it down to digits, points and minus signs,
 * then parses it. transToPoint formats the parsed value, or returns the text unchanged when no
 * number is found.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount texts as numbers. Recognised amounts may carry grouping commas, a currency sign or
 * blanks ("¥1,234.50"); these are dropped before the number is read.
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /** The amount in the text, or null when it holds no number. */
    public static BigDecimal transDecimal(String amount) {
        if (StringUtil.isBlank(amount)) {
            return null;
        }
        // For example, "¥1,234.50" becomes "1234.50". A text such as "12-3" keeps its minus sign
        // in the middle, fails to parse and yields null.
        String clean = amount.replaceAll("[^0-9.\\-]", "");
        if (clean.isEmpty() || "-".equals(clean) || ".".equals(clean)) {
            return null;
        }
        try {
            return new BigDecimal(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The amount written with the given number of decimals, rounded half up ("12.5" with 2 gives
     * "12.50"). A text that holds no number is returned unchanged.
     */
    public static String transToPoint(String amount, int scale) {
        BigDecimal value = transDecimal(amount);
        if (value == null) {
            return amount;
        }
        // toPlainString avoids exponent notation. For example, "3.14159" with scale 2 gives
        // "3.14".
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
