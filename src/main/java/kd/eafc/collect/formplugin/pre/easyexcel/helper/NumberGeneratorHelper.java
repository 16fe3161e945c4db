/*
 * Builds a 17-digit batch number from the current local time to the millisecond, so calls within
 * one millisecond collide.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NumberGeneratorHelper {
    /**
     * 生成批次编号
     * @return 批次编号（格式：年年年年月月日日时时分分秒秒毫秒毫秒毫秒）
     */
    public static String generateBatchNo() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return fmt.format(new Date());
    }
}
