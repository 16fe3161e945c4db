// Stand-in of the host's open-API SDK: posts the parameters as JSON to the API address and reads
// the answer ({status, errorCode, message, data}) into an OpenApiResult.
package kd.bos.openapi.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiSdkUtil {

    public static OpenApiResult invoke(String url, Map<String, Object> params) {
        OpenApiResult result = new OpenApiResult();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params), StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            JSONObject body = JSON.parseObject(response.body());
            result.setStatus(body.getBooleanValue("status"));
            result.setErrorCode(body.getString("errorCode"));
            result.setMessage(body.getString("message"));
            result.setData(body.get("data"));
        } catch (Exception e) {
            result.setStatus(false);
            result.setErrorCode("500");
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
