/*
 * Runs one test call for a data source and reports the outcome to the form that opened it.
 * afterCreateNewData copies the name, url, body and headers from the custom params into editable
 * fields. The btnok operation then reads those fields back, substitutes auth variables, sends the
 * request by the route the params select and shows the response. Each run stores success or error
 * in the page cache, and beforeClosed returns the last stored value to the parent form.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.util.XmltoJson;
import kd.eafc.common.service.ConnectorAuthTokenService;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

public class DataSourceTestFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(DataSourceTestFormPlugin.class);

    /** 回传测试结果的页面缓存 key */
    private static final String CACHE_KEY_TEST_RESULT = "__ds_test_result__";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        if (null != params) {
            this.getModel().setValue("eafc_ds_name", params.get("name"));
            this.getModel().setValue("eafc_request_url", params.get("url"));
            // param and header are absent on some paths (GET sends neither, WebService no header),
            // so those fields keep their defaults.
            if (null != params.get("param")) {
                this.getModel().setValue("eafc_param", params.get("param"));
            }
            if (null != params.get("header")) {
                this.getModel().setValue("eafc_header", params.get("header"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only btnok triggers a call; it can be run repeatedly, and each run overwrites the result
        // field and the cached outcome.
        if (StringUtil.equals(operateKey, "btnok")) {
            doTest();
        }
    }

    /**
     * 获取调用结果
     */
    private void doTest() {
        try {
            // The route choices come from the fixed custom params, while url, body and headers
            // come from the fields, so edits made in the dialog are what gets sent.
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            String dsType = params.get("dsType").toString();
            String interfaceType = params.get("interfaceType").toString();

            // 页面参数
            String url = this.getModel().getValue("eafc_request_url").toString();
            String param = this.getModel().getValue("eafc_param").toString();
            String headerStr = this.getModel().getValue("eafc_header").toString();
            // 收到授权变量时，替换 url、入参、请求头中的占位符
            Object authVarsObj = params.get("authVars");
            LOGGER.info("[测试发送] 读取弹窗字段(应为模板原文): url={}, param={}, header={}; authVars是否收到={}",
                    url, param, headerStr, authVarsObj != null);
            // Placeholders are replaced only when auth variables were passed and parse to a
            // non-empty object; each value is turned into text, and the url, body and header text
            // all get the same substitution.
            if (authVarsObj != null) {
                Map<String, String> authVars = Maps.newLinkedHashMap();
                JSONObject avJson = JSON.parseObject(authVarsObj.toString());
                if (avJson != null) {
                    avJson.forEach((k, v) -> authVars.put(k, v + ""));
                }
                if (!authVars.isEmpty()) {
                    LOGGER.info("[测试发送] 替换前: url={}, param={}, header={}", url, param, headerStr);
                    url = ConnectorAuthTokenService.replaceVariables(url, authVars);
                    param = ConnectorAuthTokenService.replaceVariables(param, authVars);
                    headerStr = ConnectorAuthTokenService.replaceVariables(headerStr, authVars);
                    LOGGER.info("[测试发送] 使用授权变量 keys={} 替换完成", authVars.keySet());
                } else {
                    LOGGER.info("[测试发送] authVars 解析后为空，跳过替换");
                }
            } else {
                LOGGER.info("[测试发送] 未收到 authVars，按模板原文发送（不替换）");
            }

            // Headers are the header text parsed as a JSON object, with each value turned into
            // text; a null parse result leaves the map empty.
            Map<String, String> headerMap = Maps.newHashMap();
            JSONObject headerObj = JSON.parseObject(headerStr);
            if (null != headerObj) {
                headerObj.forEach((key, value) -> headerMap.put(key, value + ""));
            }

            String result = null;
            // Three routes: interface type "1" with any dsType but "3" uses the text-returning
            // helpers, interface type "1" with dsType "3" reads the raw response body, and every
            // other interface type goes the WebService way.
            if ("1".equals(interfaceType)) {
                if (!StringUtil.equals(dsType, "3")) {
                    String requestType = params.get("requestType").toString();
                    if (StringUtil.equals(requestType, "2")) {
                        // post 请求
                        result = HttpClientUtil.doPostException(url, param, headerMap, "utf-8");
                    } else {
                        // get 请求
                        result = HttpClientUtil.doHttpsGetException(url, headerMap, "utf-8");
                    }
                    // The response is reparsed as a JSON object and pretty-printed into the result
                    // field; if parsing throws, the catch below reports the failure. Success needs
                    // errcode "0000" in the raw text, with or without a space after the colon, and
                    // a null response counts as error.
                    if (null != result) {
                        this.getModel().setValue("eafc_result", JSON.toJSONString(JSON.parseObject(result)
                                , SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
                        if (result.contains("\"errcode\":\"0000\"") || result.contains("\"errcode\": \"0000\"")) {
                            this.getPageCache().put(CACHE_KEY_TEST_RESULT, "success");
                        } else {
                            this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
                        }
                    } else {
                        this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
                    }
                } else {
                    String requestType = params.get("requestType").toString();
                    if (StringUtil.equals(requestType, "2")) {
                        // post 请求
                        InputStream in = null;
                        ByteArrayOutputStream outputStream = null;
                        // The response is closed by try-with-resources and the streams in finally;
                        // the whole body is copied and decoded as UTF-8. A null response leaves
                        // result null, which is recorded as error.
                        try (CloseableHttpResponse httpResponse = HttpClientUtil.doPostInputException(url, param, headerMap)) {
                            if (null != httpResponse) {
                                in = httpResponse.getEntity().getContent();
                                outputStream = new ByteArrayOutputStream();
                                IOUtils.copy(in, outputStream);
                                result = new String(outputStream.toByteArray(), "utf-8");
                            }
                        } finally {
                            if (null != in) {
                                in.close();
                            }
                            if (null != outputStream) {
                                outputStream.close();
                            }
                        }
                    } else {
                        // get 请求
                        ByteArrayOutputStream outputStream = null;
                        try (InputStream in = HttpClientUtil.getResourceByUrl(url, headerMap)) {
                            outputStream = new ByteArrayOutputStream();
                            IOUtils.copy(in, outputStream);
                            result = new String(outputStream.toByteArray(), "utf-8");
                        } finally {
                            if (null != outputStream) {
                                outputStream.close();
                            }
                        }
                    }
                    // On this route the text is shown as received, and any non-null body counts as
                    // success with no errcode check.
                    if (null != result) {
                        this.getModel().setValue("eafc_result", result);
                        this.getPageCache().put(CACHE_KEY_TEST_RESULT, "success");
                    } else {
                        this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
                    }
                }
            } else {
                // web service
                String method = params.get("method").toString();
                // The SOAP action is the given soapAction when it is not empty, otherwise
                // namespace followed by method: namespace "urn:svc/" and method "query" give
                // "urn:svc/query". The XML reply is converted to JSON and only its Envelope's Body
                // is shown, while success is still tested on the raw XML text for errcode "0000".
                result = HttpClientUtil.doPostSoap(url, param, params.get("soapType").toString(), StringUtil.isNotEmpty(params.get("soapAction")) ? params.get("soapAction").toString() : (params.get("namespace") + method), method, headerMap);
                if (null != result) {
                    JSONObject jsonObject = XmltoJson.xml2Json(result);
                    this.getModel().setValue("eafc_result", jsonObject.getJSONObject("Envelope").get("Body"));
                    if (result.contains("\"errcode\":\"0000\"") || result.contains("\"errcode\": \"0000\"")) {
                        this.getPageCache().put(CACHE_KEY_TEST_RESULT, "success");
                    } else {
                        this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
                    }
                } else {
                    this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, the call or a missing param ends here: the message is
            // shown after the localized failure prefix, and error is cached.
            this.getModel().setValue("eafc_result", ResManager.loadKDString("请求失败:","DataSourceTestFormPlugin_0",  "eafc-collect") + e.getMessage());
            this.getPageCache().put(CACHE_KEY_TEST_RESULT, "error");
        }
    }

    /**
     * 将页面缓存中的测试结果回传调用方
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Nothing is returned to the parent when no test ran, since the cache key is then unset;
        // otherwise the last run's success or error goes back.
        String result = this.getPageCache().get(CACHE_KEY_TEST_RESULT);
        if (result != null && !result.isEmpty()) {
            getView().returnDataToParent(result);
        }
    }

}
