/*
 * Resolves slash-separated key paths against nested Map<String, Object> structures in three ways:
 * as a List stored under the final key, as a string value, and as a list of non-blank maps. Each
 * public method splits the path and hands the keys to a private recursive walker that moves one
 * key deeper per call. Unresolvable paths end in an empty list, an empty string or null instead of
 * an exception.
 */
package kd.eafc.collect.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MapPathQuery {

	/**
	 * 获得Map 给定路径下的 List
	 * @param map  map
	 * @param path 路径
	 * @return 返回List
	 */
	public static List getListValueByPath(Map<String, Object> map, String path) {
		// String.split drops trailing empty parts, so "a/b/" walks the same keys as "a/b", while
		// "a//b" looks up an empty key.
		String[] keys = path.split("/"); // 路径使用斜杠分隔
		return getListValueByKeys(map, keys, 0);
	}

	/**
	 * Every key before the last must map to a Map, and the last must map to a List, which is
	 * returned as the stored object itself. For example, {a:{b:[1,2]}} with "a/b" gives [1,2]. Any
	 * other shape gives an immutable empty list.
	 */
	private static List getListValueByKeys(Map<String, Object> currentMap, String[] keys, int index) {
		if (index >= keys.length) {
			return Collections.emptyList(); // 路径超出Map层次
		}

		String key = keys[index];
		Object value = currentMap.get(key);

		if (index == keys.length - 1) { // 最后一个键
			if (value instanceof List) { // 检查值是否为List
				return (List) value;
			}
			return Collections.emptyList(); // 最后的值不是List
		}

		if (value instanceof Map) { // 继续遍历
			return getListValueByKeys((Map<String, Object>) value, keys, index + 1);
		}
		return Collections.emptyList(); // 路径无效
	}

	/**
	 * 获得MAP 给定路径下的 值
	 * @param map  map
	 * @param path 路径
	 * @return 返回值
	 */
	public static String getValueByPath(Map<String, Object> map, String path) {
		String[] keys = path.split("/"); // 路径使用斜杠分隔
		return getValueByKeys(map, keys, 0);
	}

	private static String getValueByKeys(Map<String, Object> currentMap, String[] keys, int index) {
		if (index >= keys.length) {
			return "";
		}

		String key = keys[index];
		Object value = currentMap.get(key);
		if (index == keys.length - 1) { // 最后一个键
			// If the final value is itself a HashMap, the same key is read again inside it. For
			// example, path "a/b" over {a:{b:{b:"x"}}} returns "x", and a HashMap without that key
			// yields "".
			if (value != null && value instanceof HashMap) {
				return ((HashMap) value).get(key) == null ? "" : ((HashMap) value).get(key).toString();
			} else {
				return value != null ? value.toString() : "";
			}
		}

		if (value instanceof Map) { // 继续遍历
			return getValueByKeys((Map<String, Object>) value, keys, index + 1);
		} else if (value instanceof List) {
			return ((List<?>) value).stream()
					.map(obj -> {
						if (obj instanceof Map) {
							return getValueByKeys((Map<String, Object>) obj, keys, index + 1);
						}
						return obj != null ? obj.toString() : "";
					})
					.collect(Collectors.joining(", "));
		}
		return "";
	}

	/**
	 * 获取指定路径下的列表数据
	 * @param map Map节点
	 * @param path 路径
	 * @return 返回值
	 */
	public static List<Map<String, Object>> getListByPath(Map<String, Object> map, String path) {
		String[] keys = path.split("/");
		Object value = getRawValueByKeys(map, keys, 0);
		return convertToList(value);
	}

	/**
	 * A List keeps only its Map elements that are not blank single-entry maps, and a lone Map is
	 * wrapped in a list unless it is blank. Anything else, including null or a scalar, becomes an
	 * empty list.
	 */
	private static List<Map<String, Object>> convertToList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}

		if (value instanceof List) {
			List<?> list = (List<?>) value;
			return list.stream()
					.filter(item -> item instanceof Map)
					.map(item -> (Map<String, Object>) item)
					.filter(MapPathQuery::isNonEmptyMap) // 过滤空值Map
					.collect(Collectors.toList());
		}

		if (value instanceof Map) {
			Map<String, Object> mapValue = (Map<String, Object>) value;
			if (isEmptyValueMap(mapValue)) {
				return Collections.emptyList();
			}
			return Collections.singletonList(mapValue);
		}

		return Collections.emptyList();
	}

	/**
	 * True only for a map with exactly one entry whose value is a String that is blank after trim,
	 * such as {text:" \n "}. Any other size or value type counts as non-empty.
	 */
	private static boolean isEmptyValueMap(Map<String, Object> map) {
		if (map.size() != 1) {
			return false;
		}
		Object singleValue = map.values().iterator().next();
		if (singleValue instanceof String) {
			String strValue = ((String) singleValue).trim();
			return strValue.isEmpty() || strValue.equals("\n") || strValue.equals("\r") || strValue.equals("\r\n") || strValue.equals("\n\r");
		}
		return false;
	}

	// 过滤非空Map
	private static boolean isNonEmptyMap(Map<String, Object> map) {
		return !isEmptyValueMap(map);
	}

	private static Object getRawValueByKeys(Map<String, Object> currentMap, String[] keys, int index) {
		if (index >= keys.length || currentMap == null) {
			return null;
		}

		// Keys are trimmed, so "a / b" matches keys a and b. A key left empty, as a leading slash
		// produces, stops the walk with null.
		String key = keys[index].trim(); // 自动清理路径空格
		if (key.isEmpty()) {
			return null;
		}

		Object value = currentMap.get(key);

		if (index == keys.length - 1) {
			return value; // 返回原始值
		}

		if (value instanceof Map) {
			return getRawValueByKeys((Map<String, Object>) value, keys, index + 1);
		}

		// 处理路径穿过列表的情况
		if (value instanceof List) {
			// When the path crosses a List, only its first element is followed, and only if it is
			// a Map. Later elements are ignored, unlike in getValueByPath, which visits all of
			// them.
			List<?> list = (List<?>) value;
			if (!list.isEmpty() && list.get(0) instanceof Map) {
				return getRawValueByKeys((Map<String, Object>) list.get(0), keys, index + 1);
			}
		}

		return null;
	}
}
