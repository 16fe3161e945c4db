/*
 * Exercises the test dialog eafc_im_ds_test by opening it directly with custom parameters against
 * a local SourceSystem, which is started before and closed after every test. The send helper
 * clicks OK, closes the dialog and returns what the dialog handed back, "success" or "error",
 * while the response text stays in eafc_result. The parameters cover plain HTTP POST and GET, raw
 * file download, SOAP, and auth variables that fill {{...}} templates.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.SourceSystem;
import standin.Store;

class DataSourceTestFormPluginTest {
    private SourceSystem system;

    @BeforeEach
    void start() {
        Store.reset();
        system = SourceSystem.start();
        // The source serves one record, B1, and one file, a.txt, whose content is the UTF-8 text
        // hello.
        system.records.add(new JSONObject().fluentPut("id", "B1").fluentPut("period", "2026-02"));
        system.files.put("a.txt", "hello".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        system.close();
    }

    /**
     * The url is built from the running system's host and port plus the given path. The SOAP
     * namespace and method are always set, but the tests use them only with interface type "2".
     */
    private FormView dialog(String path, String interfaceType, String requestType, String dsType, String param, String header) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "清单");
        params.put("url", "http://" + system.host() + ":" + system.port() + path);
        params.put("param", param);
        params.put("header", header);
        params.put("interfaceType", interfaceType);
        params.put("requestType", requestType);
        params.put("dsType", dsType);
        params.put("soapType", "1");
        params.put("namespace", "urn:arc/");
        params.put("method", "list");
        return Host.open("eafc_im_ds_test", params);
    }

    /**
     * returnedData is read after close, so it holds the value the dialog handed back on closing.
     */
    private static String send(FormView view) {
        Host.click(view, "btnok");
        Host.close(view);
        return (String) view.returnedData;
    }

    @Test
    void postSendsTheDialogsBodyAndShowsTheAnswer() {
        // Interface type "1" with request type "2" sends the body as a POST, which the recorded
        // request line confirms.
        FormView view = dialog("/list", "1", "2", "2", "{\"period\":\"2026-02\",\"pageSize\":10}", "{\"X-App\":\"arc\"}");
        assertEquals("清单", view.getModel().getValue("eafc_ds_name"));

        assertEquals("success", send(view));
        JSONObject answer = JSONObject.parseObject((String) view.getModel().getValue("eafc_result"));
        assertEquals("B1", answer.getJSONArray("data").getJSONObject(0).getString("id"));
        assertTrue(system.requests.get(0).startsWith("POST /list "));
    }

    @Test
    void getAndRawDownloadAndSoapCallsAnswerToo() {
        // Request type "1" sends a GET, and the echoed answer contains the query string.
        FormView get = dialog("/ping?period=2026-02", "1", "1", "2", null, "{}");
        assertEquals("success", send(get));
        assertTrue(((String) get.getModel().getValue("eafc_result")).contains("period=2026-02"));

        // Data-source type "3" downloads the named file and shows its content, hello, as the
        // result.
        FormView download = dialog("/download", "1", "2", "3", "{\"fileName\":\"a.txt\"}", "{}");
        assertEquals("success", send(download));
        assertEquals("hello", download.getModel().getValue("eafc_result"));

        String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><list xmlns=\"urn:arc/\"><period>2026-02</period></list></soap:Body></soap:Envelope>";
        // Interface type "2" posts the given SOAP envelope and needs no request type.
        FormView ws = dialog("/soap", "2", null, "2", soap, "{}");
        assertEquals("success", send(ws));
        assertTrue(String.valueOf(ws.getModel().getValue("eafc_result")).contains("B1"));
    }

    @Test
    void authVariablesFillTheTemplatesAndARefusedCallIsAnError() {
        // Type "1" calls /auth, and the accessToken in its answer is reused below.
        FormView auth = dialog("/auth", "1", "2", "1", "{}", "{}");
        assertEquals("success", send(auth));
        String token = JSONObject.parseObject((String) auth.getModel().getValue("eafc_result")).getString("accessToken");

        // Without authVars the {{token}} placeholder is not filled, the call is refused, and the
        // result starts with the request-failed prefix.
        FormView refused = dialog("/list", "1", "2", "2", "{\"accessToken\":\"{{token}}\"}", "{}");
        assertEquals("error", send(refused));
        assertTrue(((String) refused.getModel().getValue("eafc_result")).startsWith("请求失败:"));

        FormView list = dialog("/list", "1", "2", "2", "{\"accessToken\":\"{{token}}\"}", "{}");
        // authVars maps token to the real value, so the same request now succeeds.
        list.getFormShowParameter().setCustomParam("authVars", "{\"token\":\"" + token + "\"}");
        assertEquals("success", send(list));
    }
}
