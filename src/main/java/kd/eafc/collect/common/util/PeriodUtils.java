/*
 * Turns accounting-period strings such as "2021-01" or "2021-01T" into a Date or display text; in
 * formatPeriodNew a trailing "T" marks an adjustment period. Parse failures are logged and return
 * null instead of throwing.
 */
package kd.eafc.collect.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @description 期间工具
 */
public class PeriodUtils {

    private static final Log LOGGER = LogFactory.getLog(PeriodUtils.class);

    private static final String T = "T";

    /**
     * @param period 2021-01T
     * @return 2021-01
     */
    public static Date formatPeriod(String period) {
        try {
            // Keeps "yyyy-MM" and clamps months above 12, so "2021-13T" becomes "2021-12". Null or
            // shorter input throws, and the catch turns that into null.
            period = period.substring(0, 7);
            String[] split = period.split("-");
            if (Integer.parseInt(split[1]) > 12) {
                split[1] = "12";
            }
            return DateUtils.parseDate(StringUtil.join(split, "-"));
        } catch (Exception e) {
            LOGGER.error("formatPeriod error, period:" + period, e);
        }
        return null;
    }

    public static String formatPeriodNew(String period) {
        if (StringUtils.isEmpty(period)) {
            return null;
        }
        try {
            String[] split = period.split("-");
            // The first two characters after the dash are the month, so "2021-01T" gives year
            // 2021, period 01, adjusted. "2021-13T" fails the month test and shows as ordinary
            // period 13. "2021-1" throws in substring and returns null.
            if (split[1].endsWith(T) && Integer.parseInt(split[1].substring(0, 2)) <= 12) {
                return String.format(ResManager.loadKDString("%s年%s期(调整)", "PeriodUtils_1", "eafc-collect",new Object[0]), split[0], split[1].substring(0, 2));
            } else {
                return String.format(ResManager.loadKDString("%s年%s期", "PeriodUtils_0", "eafc-collect",new Object[0]), split[0], split[1].substring(0, 2));
            }
        } catch (Exception e) {
            LOGGER.error("formatPeriodNew error, period:" + period, e);
        }
        return null;
    }

    /**
     * 数据格式:yyyy-MM，中文环境下为yyyy年MM期
     */
    public static String formatPeriodNew(Date period) {
        String format="yyyy-MM";
        // Uses the localized pattern only for zh_CN and "yyyy-MM" for every other language;
        // RequestContext.get() must return a context.
        if(RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy年MM期",
                    "PeriodUtils_2",
                    "eafc-collect",
                    new Object[0]);
        }
        return DateUtils.format(period, format);
    }

}
