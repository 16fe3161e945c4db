/*
 * Three unrelated static helpers share only a logger. The first turns an XML stream into an
 * XmlDocinfo by converting it to fastjson JSON and binding its "docinfo" member. The second copies
 * a fastjson object tree into plain maps and lists. The third builds a SOAP 1.1 or 1.2 request
 * string from a parameter map.
 */
package kd.eafc.collect.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.common.service.inspect.impl.ArchiveInpsect;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.util.XmltoJson;

public class XmlUtils {

    private static final Log logger = LogFactory.getLog(ArchiveInpsect.class);

    /**
     * Converts the whole stream through XmltoJson, re-serializes the "docinfo" member and binds it
     * with fastjson. Any exception is logged and yields null; a missing "docinfo" key also ends
     * there, because null.toString() throws. The stream is closed in every case, so callers cannot
     * reuse it.
     */
    public static XmlDocinfo dataConversion(InputStream inputStream){
        try {
            JSONObject voucherJson = XmltoJson.xmltoJson(inputStream);
            return JSON.parseObject(voucherJson.get("docinfo").toString(),XmlDocinfo.class);
        } catch (Exception e){
            logger.error("xml解析 异常:",e);
        } finally {
            if(null != inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when conversion or binding failed.
        return null;
    }

    /**
     * Recursively copies a fastjson object into HashMaps: nested objects become maps and arrays
     * become lists of maps. Array elements that are not JSON objects are dropped, so ["a",
     * {"k":1}] becomes the one-element list [{k=1}].
     */
    public static Map<String, Object> parseJson2Map(JSONObject json) {
        Map<String, Object> map = new HashMap<>();

        // 最里层可能存在json数组的情况
        json.entrySet();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                List<Map<String, Object>> list = new ArrayList<>();
                // 如果内层还是数组的话，继续解析
                Iterator<Object> it = ((JSONArray) value).iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof JSONObject) {
                        JSONObject childJson = (JSONObject) next;
                        list.add(parseJson2Map(childJson));
                    }
                }
                map.put(entry.getKey(), list);
            } else if (value instanceof JSONObject) {
                // 如果内层是json对象的话，继续解析
                map.put(entry.getKey(), parseJson2Map((JSONObject) value));
            } else {
                // A value whose string form is empty becomes null: {"a":""} gives a=null, while
                // {"a":0} keeps 0.
                map.put(entry.getKey(), "".equals(String.valueOf(value)) ? null : value);
            }
        }
        return map;
    }

    /**
     * A soapType of "1" selects the SOAP 1.1 envelope namespace; any other value, null included,
     * selects SOAP 1.2. method, namespace and keys are written exactly as given, so they must
     * already be valid XML, and paramMap must not be null.
     */
    public static String getSoapXml(Map<String, Object> paramMap, String soapType, String namespace, String method){
        //拼装xml
        StringBuilder soapXml = new StringBuilder();
        soapXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        if ("1".equals(soapType)) { // soap 1.1版本
            soapXml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
        } else { // soap 1.2版本
            soapXml.append(
                    "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\r\n");
        }
        soapXml.append("    <soap:Header/>\r\n    <soap:Body>\r\n        <")
                .append(method)
                .append(" xmlns=\"")
                .append(namespace)
                .append("\">\r\n");
        if (!paramMap.isEmpty()) {
            paramMap.forEach((key, value) -> {
                // Each entry becomes one child element named by its key, in the map's iteration
                // order. The value is written through its XML-escaped string form.
                soapXml.append("            <").append(key).append(">").append(escapeXmlText(String.valueOf(value))).append("</").append(key).append(">\r\n");
            });
        }
        soapXml.append("        </").append(method)
                .append(">\r\n    </soap:Body>\r\n</soap:Envelope>");
        return soapXml.toString();
    }

    /**
     * & is replaced first so the entities added for < and > are not escaped again; "a<b&c" becomes
     * "a&lt;b&amp;c".
     */
    private static String escapeXmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
