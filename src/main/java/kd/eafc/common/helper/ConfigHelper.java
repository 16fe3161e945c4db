/*
 * Every lookup runs a fresh query on the parameter entity and scans the returned rows by key and
 * organisation id, where id 0 marks the shared row. The public getters all funnel into the private
 * getValue(key, orgId). The exception is getValueMap, which pulls every shared row whose key has
 * the prefix. Switch reads pass the text through isOn, so anything other than true or 1 reads as
 * off.
 */
package kd.eafc.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * Reads the module's settings: the rows of the global parameter entity (eafc_global_params), one
 * key (eafc_configkey) and its text value (eafc_configvalue) a row. A system setting is a row of
 * the same kind whose value reads as a switch; a row that names an organisation (eafc_org) holds
 * that organisation's own value and wins over the row without one. Nothing is cached, so a value
 * saved a moment ago is read back at once.
 */
public class ConfigHelper {

    public static final String ENTITY = "eafc_global_params";
    public static final String KEY = "eafc_configkey";
    public static final String VALUE = "eafc_configvalue";
    public static final String ORG = "eafc_org";

    private ConfigHelper() {
    }

    /** The value of a setting shared by all organisations, or null when it is not set. */
    public static String getValue(String key) {
        // A null organisation selects the row whose organisation id is 0, so an organisation's own
        // row never answers here.
        return getValue(key, null);
    }

    /** The value of a setting, or the default when it is not set or empty. */
    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = getValue(key);
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }

    /** Every shared setting whose key starts with the prefix, keyed by the whole key. */
    public static Map<String, String> getValueMap(String prefix) {
        Map<String, String> values = new LinkedHashMap<>();
        // The LIKE filter only narrows the query; the startsWith check below keeps true prefix
        // matches, e.g. when the prefix itself holds an underscore, which LIKE treats as a
        // wildcard.
        QFilter filter = new QFilter(KEY, "like", prefix + "%");
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, KEY + "," + VALUE + "," + ORG + ".id", filter.toArray())) {
            String key = row.getString(KEY);
            if (key != null && key.startsWith(prefix) && row.getLong(ORG + ".id") == 0L) {
                // Two shared rows with one key leave the later row's value, and keys keep the
                // order the query returns them in.
                values.put(key, row.getString(VALUE));
            }
        }
        return values;
    }

    /** A system switch: on only when its value is "true" (any letter case) or "1". */
    public static boolean getSysConfig(String key) {
        return isOn(getValue(key));
    }

    /** A system switch of one organisation; without an own value the shared one counts. */
    public static boolean getSysConfig(String key, Long orgId) {
        // An own row with an empty value still counts and reads as off; only a missing row falls
        // back to the shared value.
        String value = orgId == null ? null : getValue(key, orgId);
        return isOn(value == null ? getValue(key) : value);
    }

    /** The text of a system setting, or null when it is not set. */
    public static String getStringSysConfig(String key) {
        return getValue(key);
    }

    private static boolean isOn(String value) {
        // The value is trimmed before comparing, so " TRUE " is on, while "yes" or "01" is off.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** The value of the row with the key and the organisation (none: the shared row). */
    private static String getValue(String key, Long orgId) {
        if (key == null) {
            return null;
        }
        QFilter filter = new QFilter(KEY, "=", key);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, VALUE + "," + ORG + ".id", filter.toArray())) {
            long org = row.getLong(ORG + ".id");
            // With several matching rows, the first one the query returns wins.
            if (orgId == null ? org == 0L : org == orgId) {
                return row.getString(VALUE);
            }
        }
        return null;
    }
}
