// Part of the host stand-in: a form layout read from src/main/resources/forms/<formId>.json
// (entity, kind, plug-in classes in order, controls, operations with their plug-ins, entry fields).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Layout {
    public final String formId;
    public final String entity;
    public final String kind;
    public final List<String> plugins = new ArrayList<>();
    /** control key -> {type, items} */
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    /** operation key -> {type, plugins, validators} */
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();
    public final Map<String, List<String>> entries = new LinkedHashMap<>();
    /** The whole layout as written, for the keys only some kinds of form have (a report's "dataPlugin"...). */
    public final JSONObject json;

    private Layout(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
        this.entity = json.getString("entity") == null ? formId : json.getString("entity");
        this.kind = json.getString("type") == null ? "form" : json.getString("type");
        JSONArray p = json.getJSONArray("plugins");
        if (p != null) {
            p.forEach(c -> plugins.add(c.toString()));
        }
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (String key : c.keySet()) {
                Object spec = c.get(key);
                controls.put(key, spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec));
            }
        }
        JSONObject o = json.getJSONObject("operations");
        if (o != null) {
            for (String key : o.keySet()) {
                Object spec = o.get(key);
                operations.put(key, spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec));
            }
        }
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            for (String key : e.keySet()) {
                entries.put(key, e.getJSONArray(key).toJavaList(String.class));
            }
        }
    }

    /** The layout of a form, or null where none ships. */
    public static Layout of(String formId) {
        try (InputStream in = Layout.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return new Layout(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The operation's type ("save", "delete", "refresh", "donothing", ...): declared, else its key. */
    public String operationType(String key) {
        JSONObject spec = operations.get(key);
        return spec == null || spec.getString("type") == null ? key : spec.getString("type");
    }

    public List<String> operationList(String key, String what) {
        JSONObject spec = operations.get(key);
        JSONArray a = spec == null ? null : spec.getJSONArray(what);
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** The toolbar holding a bar item, or null. */
    public String toolbarOf(String itemKey) {
        for (Map.Entry<String, JSONObject> e : controls.entrySet()) {
            JSONArray items = e.getValue().getJSONArray("items");
            if (items != null && items.contains(itemKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The operation a bar item or button runs after its click, or null. */
    public String operationOf(String key) {
        JSONObject spec = controls.get(key);
        return spec == null ? null : spec.getString("operation");
    }
}
