/*
 * Static checks for two kinds of cell value: a year-month period string and an amount.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.helper;

public class ExcelArcUtil {
    /**
     * 校验 "yyyy-MM" 格式的时期字符串
     * @param period 时期字符串（格式：年份-月份）
     * @return 合法返回true，否则false
     */
    public static boolean formatPeriod(String period) {
        // 空值检查
        if (period == null || period.trim().isEmpty()) {
            return false;
        }

        // 格式校验（正则表达式验证）
        if (!period.matches("\\d{4}-\\d{2}")) {
            // The whole string must match, so "2024-3" and " 2024-03" fail. After this, the split
            // always yields two digit strings, so parseInt cannot throw.
            return false;
        }

        // 分割年月
        String[] parts = period.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);

        // 数值范围校验
        if (year < 1900 || year > 2100) {
            return false;
        }
        // For example, "2024-13" passes the pattern and the year range but fails here; "2024-00"
        // also fails.
        return month >= 1 && month <= 12;
    }
    /**
     * 金额校验工具方法
     * @param amount 待校验的金额值
     * @return 是否为有效金额
     */
    public static boolean isValidAmount(Double amount) {
        // 空值校验
        if (amount == null) {
            return false;
        }

        // 特殊值校验（NaN/Infinity）
        if (amount.isNaN() || amount.isInfinite()) {
            return false;
        }

        // 禁止负数
        if (amount < 0) {
            return false;
        }

        // Zero is accepted; only negatives, null, NaN and infinities are rejected.
        return true;
    }
}
