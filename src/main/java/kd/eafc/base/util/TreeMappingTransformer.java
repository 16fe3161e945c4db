/*
 * Reshapes an interface answer in two passes. The first pass splits the rows under interfaceJson's
 * entryEntities into one main-body path and a map from target key to source path. The second pass
 * copies the answer's top-level values, except the main path's first segment and "data", and maps
 * each record found at the main path into a new "data" list. read walks a dot path and steps into
 * the first element of any list on the way. mapRecord copies a record and overlays every mapped
 * key whose path yields a non-null value. Key order follows the answer and the rows, because every
 * result is backed by a LinkedHashMap.
 */
package kd.eafc.base.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Maps a nested interface answer onto the flat list the collector reads ({"data": [rows]}), as
 * the response-parameter rows of a content (eafc_entryentity) describe it: each row maps a source
 * path (eafc_res_ds_param_name, dot separated) to a target key (eafc_res_param_name).
 * <p>
 * The main-body row is the one whose target key is "data": its source path points at the list
 * (or single object) of records in the answer. The other rows' paths are read inside each record.
 */
public class TreeMappingTransformer {

    /**
     * This is both the target key that marks the main-body row and the result key that holds the
     * mapped records.
     */
    public static final String MAIN_BODY_KEY = "data";

    private TreeMappingTransformer() {
    }

    /** Whether the row maps the answer's record list (target "data", a source path given). */
    public static boolean isMainBodyRow(DynamicObject row) {
        // A "data" row with a blank source path is not treated as the main body; the caller
        // handles it as an ordinary field row instead.
        String source = row.getString("eafc_res_ds_param_name");
        return MAIN_BODY_KEY.equals(row.getString("eafc_res_param_name")) && source != null && !source.trim().isEmpty();
    }

    /**
     * The answer reshaped: "data" holds one object per record found at the main-body path, with
     * the mapped keys; the answer's other top-level values are kept. Without a main-body row or
     * records the "data" list is empty.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject transformByTreeMapping(JSONObject infoJson, JSONObject interfaceJson) {
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        JSONArray data = new JSONArray();
        // A null answer still yields {"data": []}, never null.
        if (infoJson == null) {
            result.put(MAIN_BODY_KEY, data);
            return result;
        }
        String mainPath = null;
        Map<String, String> fieldPaths = new LinkedHashMap<>();
        // If interfaceJson is null or its entryEntities is not a Collection, there are no paths.
        // In that case only the top-level copy happens and data stays empty.
        Object rows = interfaceJson == null ? null : interfaceJson.get("entryEntities");
        if (rows instanceof Collection) {
            for (Object item : (Collection<Object>) rows) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject row = (DynamicObject) item;
                // If several rows qualify as the main body, the last one wins.
                if (isMainBodyRow(row)) {
                    mainPath = row.getString("eafc_res_ds_param_name").trim();
                } else if (row.getString("eafc_res_ds_param_name") != null && row.getString("eafc_res_param_name") != null) {
                    // For duplicate target keys, the last row's path is kept.
                    fieldPaths.put(row.getString("eafc_res_param_name"), row.getString("eafc_res_ds_param_name").trim());
                }
            }
        }
        // Example: the main path "result.list" gives root "result". The wrapper "result" is
        // dropped from the copied top level, while a sibling such as "code" is kept.
        String root = mainPath == null ? null : mainPath.split("\\.")[0];
        for (Map.Entry<String, Object> entry : infoJson.entrySet()) {
            // The incoming "data" is always replaced by the mapped list, so it is never copied.
            if (!entry.getKey().equals(root) && !MAIN_BODY_KEY.equals(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        Object body = mainPath == null ? null : read(infoJson, mainPath);
        // A list yields one mapped object per element and skips elements that are not objects. A
        // single object yields one entry. Anything else, including null, leaves data empty.
        if (body instanceof JSONArray) {
            for (Object record : (JSONArray) body) {
                if (record instanceof JSONObject) {
                    data.add(mapRecord((JSONObject) record, fieldPaths));
                }
            }
        } else if (body instanceof JSONObject) {
            data.add(mapRecord((JSONObject) body, fieldPaths));
        }
        result.put(MAIN_BODY_KEY, data);
        return result;
    }

    /** The record with every mapped target key set from its source path; unmapped keys stay. */
    private static JSONObject mapRecord(JSONObject record, Map<String, String> fieldPaths) {
        JSONObject mapped = new JSONObject(new LinkedHashMap<>());
        // Starting from a full copy keeps unmapped keys; a mapped key overwrites a source key of
        // the same name.
        mapped.putAll(record);
        for (Map.Entry<String, String> field : fieldPaths.entrySet()) {
            Object value = read(record, field.getValue());
            // A path that finds nothing leaves the record's own value under that key in place
            // instead of writing null.
            if (value != null) {
                mapped.put(field.getKey(), value);
            }
        }
        return mapped;
    }

    /** The value at a dot-separated path; through a list, the first element's value. */
    static Object read(Object node, String path) {
        Object current = node;
        // Example: path "a.b" on {"a":[{"b":1},{"b":2}]} steps into the first element under "a"
        // and returns 1. An empty list stops the stepping and then fails the object test, giving
        // null. The last value is returned as found, so a path ending on a list returns the whole
        // list; that is how the main-body path yields a JSONArray.
        for (String part : path.split("\\.")) {
            while (current instanceof JSONArray && !((JSONArray) current).isEmpty()) {
                current = ((JSONArray) current).get(0);
            }
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).get(part);
        }
        return current;
    }
}
