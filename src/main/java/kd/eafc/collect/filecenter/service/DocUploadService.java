/*
 * Moves file bytes to and from a remote document service over HTTP. Every upload variant reads its
 * whole source into a byte array, posts it as a multipart form through httpToDocService, and takes
 * the file id from the data field of the parsed reply. The two OnBizNo variants then pass that id
 * to a shared FileCenterService to link it under a clientId/bizNo directory. They return the id
 * only when that call reports errcode 0000. docDownload sends a GET to the view endpoint and hands
 * back the live response body stream, and each call builds its own HTTP client with retries
 * switched off.
 */
package kd.eafc.collect.filecenter.service;

import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.filecenter.config.CustomConfiguration;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.filecenter.vo.FileCenterResult;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DocUploadService {

    protected final static Log log = LogFactory.getLog(DocUploadService.class);

    /**
     * Held statically, so every DocUploadService instance sends its directory-association calls
     * through this one FileCenterService.
     */
    private static FileCenterService fileCenterService = new FileCenterService();

    /**
     * Both paths are appended to FileCenterConfig.docBaseUrl as read at call time; the view path
     * also gets a slash and the file id.
     */
    private static final String DOC_UPLOAD_URL = "/file/upload";
    private static final String DOC_VIEW_URL = "/doc/fileInfo/view";


    public InputStream docDownload(String fileFd) {
        long nowStamp = System.currentTimeMillis();
        // The request id is the file id with the current epoch milliseconds appended, so file id
        // 42 gives 42 followed by the millisecond digits; download sends it as a header.
        String requestId = fileFd + nowStamp;
        log.info("ossView fileFd:{}, requestId:{}", fileFd,requestId);
        // Returns null when the download fails, so callers must null-check before reading.
        return download(fileFd,requestId);
    }

    /**
     * Reads the file at filePath, uploads it under its own file name and returns the reply's data
     * field; a non-200 reply yields a result with no data, so this returns null rather than
     * throwing.
     */
    public String docUpload(String clientId, String filePath) {
        log.info("docUpload clientId={}, filePath={}", clientId, filePath);
        InputStream fileInputStream = null;
        try {
            File file = FileUtils.createNewFile(filePath);
            fileInputStream = Files.newInputStream(file.toPath());
            String name = file.getName();
            byte[] bytes = IOUtils.toByteArray(fileInputStream);
            // 上传到第三方接口
            FileCenterResult result = httpToDocService(clientId, name, bytes);
            return (String) result.getData();
        } catch (Exception e) {
            String errMsg = EafcUtil.collectExceptionStackMsg(e);
            throw new KDBizException(ResManager.loadKDString("上传文件失败！","DocUploadService_0","eafc-collect", new Object[0]) + errMsg);
        } finally {
            // Runs on success and on failure; close skips a null stream, which is what is left
            // when opening the file threw.
            close(fileInputStream);
        }
    }

    /**
     * Same file read and upload as docUpload, followed by linking the new id into the directory
     * built from clientId, bizNo and dirName, with bizType attached.
     */
    public String docUploadFilePathOnBizNo(String clientId, String filePath, String bizNo, String bizType, String... dirName) {
        log.info("docUploadFilePathOnBizNo filePath clientId={}, filePath={}", clientId, filePath);
        InputStream fileInputStream = null;
        try {
            File file = FileUtils.createNewFile(filePath);
            fileInputStream = Files.newInputStream(file.toPath());
            String name = file.getName();
            byte[] bytes = IOUtils.toByteArray(fileInputStream);
            FileCenterResult result = httpToDocService(clientId, name, bytes);
            // A null data field covers both a non-200 upload and a reply without an id; only
            // IOException is caught below, so this KDBizException reaches the caller unwrapped.
            if (null == result.getData()) {
                throw new KDBizException("docUploadOnBizNo filePath fail");
            }
            String fd = (String) result.getData();
            FileCenterResult<String> stringFileCenterResult = fileCenterService.docCpBatchFile(Collections.singletonList(fd), clientId, bizNo, bizType, dirName);

            // If the association call fails, null is returned even though the upload itself
            // succeeded, so the uploaded id is not handed back in that case.
            if (null == stringFileCenterResult || !stringFileCenterResult.getErrcode().equals("0000")) {
                return null;
            }
            return fd;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("上传文件失败！\n","DocUploadService_1","eafc-collect", new Object[0]) + EafcUtil.collectExceptionStackMsg(e));
        } finally {
            close(fileInputStream);
        }
    }

    /**
     * Stream variant of docUploadFilePathOnBizNo; every path past the null check closes the
     * caller's stream in the finally block.
     */
    public String docUploadStreamOnBizNo(String clientId, String fileName, InputStream fileInputStream, String bizNo, String bizType, String... dirName) {
        log.info("docUploadStreamOnBizNo fileInputStream clientId={} fileName:{}", clientId, fileName);
        if (fileInputStream == null) {
            return null;
        }
        try {
            // The stream is consumed before the name is checked, so with a null or empty fileName
            // the content is still read and the stream closed, and null comes back without an
            // upload.
            byte[] bytes = IOUtils.toByteArray(fileInputStream);
            if (null == fileName || "".equals(fileName)) {
                return null;
            }
            // 上传到第三方接口
            FileCenterResult result = httpToDocService(clientId, fileName, bytes);
            if (null == result.getData()) {
                throw new KDBizException(ResManager.loadKDString("上传文件失败!","DocUploadService_2","eafc-collect", new Object[0]));
            }
            String fd = (String) result.getData();

            // Only the root clientId/bizNo path is built inside docCpBatchFile; dirName travels
            // separately as the folder array.
            FileCenterResult<String> stringFileCenterResult = fileCenterService.docCpBatchFile(Collections.singletonList(fd), clientId, bizNo, bizType, dirName);

            if (null == stringFileCenterResult || !stringFileCenterResult.getErrcode().equals("0000")) {
                return null;
            }
            return fd;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("上传文件失败！\n","DocUploadService_1","eafc-collect", new Object[0]) + EafcUtil.collectExceptionStackMsg(e));
        } finally {
            close(fileInputStream);
        }
    }

    /**
     * Stream upload without any directory link; returns null for a null stream or an empty name,
     * otherwise the id from the reply, which is null when the service answered with a non-200
     * status.
     */
    public String docUpload(String clientId, String fileName, InputStream fileInputStream) {
        log.info("docUpload fileInputStream clientId={}", clientId);
        if (fileInputStream == null) {
            return null;
        }
        try {
            byte[] bytes = IOUtils.toByteArray(fileInputStream);
            if (null == fileName || "".equals(fileName)) {
                return null;
            }
            // 上传到第三方接口
            FileCenterResult result = httpToDocService(clientId, fileName, bytes);
            return (String) result.getData();
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("上传文件失败！\n","DocUploadService_1","eafc-collect", new Object[0]) + EafcUtil.collectExceptionStackMsg(e));
        } finally {
            close(fileInputStream);
        }
    }


    /**
     * Maps every outcome to a FileCenterResult. A non-200 status or a thrown exception becomes
     * errcode C0001 with a description and no data, and an empty body throws KDBizException.
     * Anything else is parsed from the JSON body.
     */
    private FileCenterResult<String> httpToDocService(String user, String fileName, byte[] fileBytes) {
        // A random number from 10000 to 99998 (nextInt excludes the upper bound) followed by the
        // epoch milliseconds, for example 12345 then the millisecond digits; sent as the requestId
        // form field.
        String requestId = String.valueOf(RandomUtils.nextInt(10000, 99999)) + System.currentTimeMillis();
        String ossServiceUrl = FileCenterConfig.docBaseUrl + DOC_UPLOAD_URL;
        log.info("httpToDocService url:{},user:{},requestId:{}",ossServiceUrl,user,requestId);
        String result = null;
        // Retry count 0 with requestSentRetryEnabled false means a failed upload is sent only
        // once; pooling and timeouts come from CustomConfiguration.
        CloseableHttpClient httpClient = HttpClients
                .custom()
                .setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
                .setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                .build();
        CloseableHttpResponse response = null;
        HttpPost httpPost = new HttpPost(ossServiceUrl);
        try {
            String timestamp = System.currentTimeMillis() + "";
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(Charset.forName("UTF-8"));
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            //设置上传文件、表单参数
            builder.addBinaryBody("file", fileBytes, ContentType.DEFAULT_BINARY, fileName);
            builder.addPart("requestId", new StringBody(requestId, ContentType.create("text/plain", Consts.UTF_8)));
            builder.addPart("user", new StringBody(user, ContentType.create("text/plain", Consts.UTF_8)));
            builder.addPart("appGroup", new StringBody(FileCenterConfig.applicationName, ContentType.create("text/plain", Consts.UTF_8)));
            builder.addPart("timestamp", new StringBody(timestamp, ContentType.create("text/plain", Consts.UTF_8)));

            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
            // Any status other than 200 is reported through the returned result, not thrown; the
            // response is closed here because nothing else reads it on this return.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                FileCenterResult<String> stringFileCenterResult = new FileCenterResult<>();
                stringFileCenterResult.setErrcode("C0001");
                stringFileCenterResult.setDescription(ResManager.loadKDString("调用第三方服务出错","DocUploadService_3","eafc-collect", new Object[0]));
                close(response);
                return stringFileCenterResult;
            }
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                result = EntityUtils.toString(responseEntity, Charset.forName("UTF-8"));
            }

        } catch (IOException e) {

            // I/O failures are logged and returned as errcode C0001 carrying the exception
            // message; callers that look only at the data field see this as a null id.
            log.error("httpToDocService IOException fail", e);
            FileCenterResult<String> stringFileCenterResult = new FileCenterResult<>();
            stringFileCenterResult.setErrcode("C0001");
            stringFileCenterResult.setDescription(e.getMessage());
            return stringFileCenterResult;
        } catch (Exception e) {
            log.error("httpToDocService Exception fail", e);
            FileCenterResult<String> stringFileCenterResult = new FileCenterResult<>();
            stringFileCenterResult.setErrcode("C0001");
            stringFileCenterResult.setDescription(e.getMessage());
            return stringFileCenterResult;
        }
        log.info("requestToOssService url:{},user:{},requestId:{} result:{}",ossServiceUrl,user,requestId,result);
        // A 200 reply with no entity or an empty body ends in KDBizException, unlike the non-200
        // case, which returns a result.
        if (StringUtils.isEmpty(result)){
            throw new KDBizException(ResManager.loadKDString("请求上传服务失败","DocUploadService_4","eafc-collect", new Object[0]));
        }
        // Parsed with the raw FileCenterResult class; errcode is not examined here, so callers
        // decide what counts as success.
        return JSONObject.parseObject(result,FileCenterResult.class);
    }

    /**
     * 下载文件
     *
     * @param fileFd
     * @param requestId
     * @return
     */
    private InputStream download(String fileFd, String requestId) {
        // Built the same way as the upload client, with no retries, so a failed GET is not
        // repeated.
        CloseableHttpClient httpClient = HttpClients
                .custom()
                .setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
                .setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                .build();
        CloseableHttpResponse response = null;
        // The file id becomes the last path segment as given, without URL encoding.
        String ossServiceUrl = FileCenterConfig.docBaseUrl + DOC_VIEW_URL + "/" + fileFd;
        HttpGet httpGet = new HttpGet(ossServiceUrl);
        httpGet.addHeader("requestId", requestId);
        try {
            // 返回执行请求后的相应对象
            response = httpClient.execute(httpGet);
            // 获取服务器响应状态值
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // The content stream belongs to the still-open response, so the caller must read
                // and close it; closing the response here would cut the stream off.
                return response.getEntity().getContent();
            } else {
                log.error("下载文件失败：httpCode：{}", statusCode);
                close(response);
            }
        } catch (Exception e) {
            log.error("下载文件失败！", e);
        }
        // Reached on any non-200 status or exception; the failure is only logged, so null is the
        // single error signal to docDownload's caller.
        return null;
    }

    /**
     * A null argument is skipped and an IOException on close is logged instead of thrown, so
     * closing cannot replace the exception or value already leaving the caller.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            log.error("", ex);
        }
    }
}
