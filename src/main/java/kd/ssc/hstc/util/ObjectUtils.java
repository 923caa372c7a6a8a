/*
 * Null-tolerant checks and conversions for loosely typed values such as dataMap entries. isEmpty
 * covers text, collections, maps and arrays, and getLongValOfObject relies on it for blank input.
 */
package kd.ssc.hstc.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象工具类
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * 是否为空：null、空白文本、空集合、空Map、空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text such as "  " counts as empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, including the number 0 or Boolean.FALSE, is not empty.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static String getStringValOfObject(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * Boolean取其值，文本"true"或"1"为true，其余为false
     */
    public static boolean getBooleanValOfObject(Object obj) {
        if (obj instanceof Boolean) {
            // A Boolean is unboxed directly; a null never gets here, since instanceof is false for
            // null.
            return (Boolean) obj;
        }
        if (obj == null) {
            return false;
        }
        String text = obj.toString().trim();
        // Example: " TRUE " gives true, Integer 1 gives true through its text "1", and "yes" or
        // "2" give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 数字或数字文本转long，null或空白为0
     */
    public static long getLongValOfObject(Object obj) {
        if (obj instanceof Number) {
            // Fractions are cut off, e.g. Double 3.9 gives 3.
            return ((Number) obj).longValue();
        }
        if (isEmpty(obj)) {
            // null or blank text such as " " gives 0.
            return 0L;
        }
        // Text that is not a whole number, such as "3.5" or "12a", throws NumberFormatException.
        return Long.parseLong(obj.toString().trim());
    }
}
