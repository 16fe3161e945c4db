package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP calls to the outside systems whose addresses the callers read from the settings.
 * <p>
 * When {@link #httpProxyIp} is set for the calling thread, that thread's requests go through that
 * proxy on {@link #httpProxyPort}. Methods whose name ends in "Exception" throw IOException on a network
 * error or an error status (4xx/5xx); the others log the failure and return null.
 */
public class HttpClientUtil {

    private static final Log logger = LogFactory.getLog(HttpClientUtil.class);

    private static final int CONNECT_TIMEOUT = 30000;

    private static final int SOCKET_TIMEOUT = 60000;

    /** Proxy host for the calling thread's next requests, or null for a direct connection. */
    public static final ThreadLocal<String> httpProxyIp = new ThreadLocal<>();

    /** Proxy port used with {@link #httpProxyIp}. */
    public static final ThreadLocal<Integer> httpProxyPort = new ThreadLocal<>();

    private HttpClientUtil() {
    }

    private static RequestConfig requestConfig() {
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT);
        String proxyIp = httpProxyIp.get();
        Integer proxyPort = httpProxyPort.get();
        if (StringUtil.isNotBlank(proxyIp)) {
            builder.setProxy(new HttpHost(proxyIp, proxyPort == null ? 80 : proxyPort));
        }
        return builder.build();
    }

    /** One pooled client; the proxy and time-outs are set on each request. */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setMaxConnTotal(200).setMaxConnPerRoute(50).build();

    private static CloseableHttpResponse send(HttpRequestBase request) throws IOException {
        request.setConfig(requestConfig());
        return CLIENT.execute(request);
    }

    private static Charset charset(String charset) {
        return StringUtil.isBlank(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }

    private static void setHeaders(HttpRequestBase request, Map<String, ?> headers) {
        if (headers != null) {
            headers.forEach((k, v) -> request.setHeader(k, v == null ? "" : v.toString()));
        }
    }

    private static HttpPost jsonPost(String url, String body, Map<String, ?> headers, String charset) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json");
        setHeaders(post, headers);
        post.setEntity(new StringEntity(body == null ? "" : body,
                ContentType.APPLICATION_JSON.withCharset(charset(charset))));
        return post;
    }

    /** Sends the request and returns the body; an error status throws when strict. */
    private static String execute(HttpRequestBase request, String charset, boolean strict) throws IOException {
        try (CloseableHttpResponse response = send(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, charset(charset));
            if (strict && status >= 400) {
                throw new IOException("HTTP " + status + " from " + request.getURI() + ": " + body);
            }
            return body;
        }
    }

    /** Posts the JSON body; null on failure. */
    public static String doPost(String url, String body, String charset) {
        return doPost4(url, body, charset, null);
    }

    /** Posts the JSON body with the headers; null on failure. */
    public static String doPost4(String url, String body, String charset, Map<String, Object> headers) {
        try {
            return execute(jsonPost(url, body, headers, charset), charset, false);
        } catch (IOException | RuntimeException e) {
            logger.error("POST " + url + " failed", e);
            return null;
        }
    }

    /** Posts the JSON body with the headers; failures throw. */
    public static String doPostException(String url, String body, Map<String, String> headers, String charset)
            throws IOException {
        return execute(jsonPost(url, body, headers, charset), charset, true);
    }

    /** Posts the JSON body and hands back the open response; the caller reads and closes it. */
    public static CloseableHttpResponse doPostInputException(String url, String body, Map<String, String> headers)
            throws IOException {
        CloseableHttpResponse response = send(jsonPost(url, body, headers, "utf-8"));
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
            response.close();
            throw new IOException("HTTP " + status + " from " + url);
        }
        return response;
    }

    /** GETs the URL with the headers and returns the body; failures throw. */
    public static String doHttpsGetException(String url, Map<String, String> headers, String charset)
            throws IOException {
        HttpGet get = new HttpGet(url);
        setHeaders(get, headers);
        return execute(get, charset, true);
    }

    /** GETs the URL and hands back the open response (any status); the caller closes it. */
    public static CloseableHttpResponse doHttpsGetHttpEntity(String url, String charset) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept-Charset", charset(charset).name());
        return send(get);
    }

    /** GETs the URL and returns its body as a stream held in memory; failures throw. */
    public static InputStream getResourceByUrl(String url, Map<String, String> headers) throws IOException {
        HttpGet get = new HttpGet(url);
        setHeaders(get, headers);
        try (CloseableHttpResponse response = send(get)) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            HttpEntity entity = response.getEntity();
            return new ByteArrayInputStream(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
        }
    }

    /**
     * Posts a SOAP envelope. soapType "1" is SOAP 1.1 (text/xml with a SOAPAction header), any
     * other value SOAP 1.2 (application/soap+xml with the action in the content type). Returns the
     * response XML; failures throw.
     */
    public static String doPostSoap(String url, String soapXml, String soapType, String soapAction, String method,
                                    Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        setHeaders(post, headers);
        ContentType contentType;
        if ("1".equals(soapType)) {
            contentType = ContentType.create("text/xml", StandardCharsets.UTF_8);
            post.setHeader("SOAPAction", soapAction == null ? "" : soapAction);
        } else {
            contentType = ContentType.create("application/soap+xml", StandardCharsets.UTF_8);
            if (StringUtil.isNotBlank(soapAction)) {
                post.setHeader("Content-Type", contentType.toString() + ";action=\"" + soapAction + "\"");
            }
        }
        post.setEntity(new StringEntity(soapXml == null ? "" : soapXml, contentType));
        logger.info("SOAP " + method + " -> " + url);
        return execute(post, "utf-8", true);
    }

    /** Posts a multipart form of the given parts with the headers; null on failure. */
    public static String postMultiPartFile(Map<String, String> headers, String url, Map<String, ContentBody> parts) {
        HttpPost post = new HttpPost(url);
        setHeaders(post, headers);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(StandardCharsets.UTF_8);
        if (parts != null) {
            parts.forEach(builder::addPart);
        }
        post.setEntity(builder.build());
        try {
            return execute(post, "utf-8", false);
        } catch (IOException | RuntimeException e) {
            logger.error("multipart POST " + url + " failed", e);
            return null;
        }
    }
}
