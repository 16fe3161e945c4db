// Stand-in of the host platform's DynamicObject serialiser: objects of a type to a JSON text and back.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : objects) {
            rows.add(plain((DynamicObject) o));
        }
        return JSON.toJSONString(rows, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The object's values, a referenced object as its id, an entry as its rows. */
    private static Map<String, Object> plain(DynamicObject o) {
        Map<String, Object> row = new java.util.LinkedHashMap<>();
        o.values().forEach((k, v) -> {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(r -> rows.add(plain(r)));
                row.put(k, rows);
            } else {
                row.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return row;
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(text);
        Object[] objects = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = new DynamicObject(type.getName());
            rows.getJSONObject(i).forEach(o::set);
            objects[i] = o;
        }
        return objects;
    }
}
