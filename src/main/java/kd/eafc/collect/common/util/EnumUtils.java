/*
 * Finds an enum constant's description from its integer code by reflection: it calls getVal on
 * each constant of the given class and returns getDesc of the first one that matches.
 */
package kd.eafc.collect.common.util;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 枚举工具类
 */
public class EnumUtils {
    private static final Log log = LogFactory.getLog(EnumUtils.class);

    /**
     * 通过枚举编码获取枚举描述
     * @param val 枚举值
     * @return 枚举描述
     */
    public static String getEnumValue(int val, Class<?> clazz) {
        Object[] enumConstants = clazz.getEnumConstants();
        try {
            Method getCode = clazz.getMethod("getVal");
            Method value = clazz.getMethod("getDesc");
            for (Object enumConstant : enumConstants) {
                // getVal's result is cast to Integer and unboxed. Missing methods, non-enum
                // classes and failed calls are logged and yield null, as does no match. A null
                // description comes back as the text "null".
                if (val == (Integer) getCode.invoke(enumConstant)) {
                    return value.invoke(enumConstant) + "";
                }
            }
        } catch (Exception e) {
            log.error("enum error! val :{}, clazz :{}, Exp:{}", val, clazz.getCanonicalName(), e);
        }
        return null;
    }
}
