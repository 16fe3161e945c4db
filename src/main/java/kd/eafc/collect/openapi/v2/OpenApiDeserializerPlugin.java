/*
 * Parses the request body as a JSON array and returns it in a new map under the single key "data".
 * The apiName argument is never read.
 */
package kd.eafc.collect.openapi.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;

/**
 * 统一请求体反序列化：接收 JSON 数组，将其包装为平台期望的 Map 并设置到 data。
 */
public class OpenApiDeserializerPlugin implements ApiDeserializerPlugin {

    @Override
    public Map<String, Object> deserializer(String body, String apiName) {
        JSONArray arr = JSON.parseArray(body);
        Map<String, Object> res = new HashMap<>();
        res.put("data", arr);
        return res;
    }
}
