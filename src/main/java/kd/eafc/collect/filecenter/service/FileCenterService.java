/*
 * Drives the directory side of the document service. Each public method builds a directory path
 * under the configured application name and wraps it with a request id and an epoch-millisecond
 * timestamp in a request object. It serializes that object with fastjson and posts it through
 * sendHttp to one endpoint. Paths take the form /applicationName/clientId/bizNo followed by one
 * segment per dirName entry, except the association calls, which send only the root and pass
 * sub-folders separately. sendHttp throws KDBizException when no body came back and otherwise
 * returns the parsed reply, whatever its status or errcode.
 */
package kd.eafc.collect.filecenter.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.filecenter.bo.Dir;
import kd.eafc.collect.filecenter.bo.DirAssBatchFile;
import kd.eafc.collect.filecenter.bo.DirAssFile;
import kd.eafc.collect.filecenter.bo.DirAssFileTree;
import kd.eafc.collect.filecenter.bo.DirAssFiles;
import kd.eafc.collect.filecenter.bo.DocDirOperation;
import kd.eafc.collect.filecenter.config.CustomConfiguration;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.filecenter.utils.MD5Sign;
import kd.eafc.collect.filecenter.vo.DocTreeVo;
import kd.eafc.collect.filecenter.vo.FileCenterResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class FileCenterService {

    protected final static Log log = LogFactory.getLog(FileCenterService.class);

    /* *
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNo:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */
    public FileCenterResult<String> destroyBizNo(String clientId, String bizNo, String... dirName) {
        log.info("destroyBizNo clientId:{} bizNo:{} dirName:{}", clientId, bizNo, dirName);
        // Example: applicationName app, clientId KD001, bizNo 42 and dirName dir1 give
        // /app/KD001/42/dir1; with no dirName the bizNo directory itself is the parent path.
        String parentDirPath = getAllDirPath(clientId, bizNo, dirName);
        long nowtime = System.currentTimeMillis();
        // The request id is the full path followed by the milliseconds, and the same milliseconds
        // are sent as the timestamp.
        String requestId = parentDirPath + nowtime;
        DocDirOperation docDirOperation = new DocDirOperation();
        docDirOperation.setRequestId(requestId);
        docDirOperation.setTimestamp(nowtime);
        docDirOperation.setParentDirPath(parentDirPath);
        log.info("destroyBizNo docDirOperation:{}", docDirOperation);
        // 使用fastjson 序列化
        String url = FileCenterConfig.docBaseUrl + "/directory/destroy/child";
        // Posted as a JSON body to the destroy/child endpoint; the reply is returned without any
        // check of its errcode.
        FileCenterResult result = sendHttp(url, JSONObject.toJSONString(docDirOperation), "application/json;charset=utf-8");
        log.info("destroyBizNo clientId:{} bizNo:{} parentDirPath:{} result:{}", clientId, bizNo, parentDirPath, result);
        return result;
    }
    
    /* *
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNoList:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */ 
    public FileCenterResult<String> batchDestroyBizNoList(String clientId, List<String> bizNoList, String... dirName) {
        log.info("batchDestroyBizNoList clientId:{} bizNoList:{} dirName:{}", clientId, bizNoList, dirName);
        // A null or empty list sends no request and returns a result with no fields set, so a
        // caller testing errcode sees null rather than a success code.
        if (null == bizNoList || bizNoList.size() == 0) {
            return new FileCenterResult<>();
        }

        // One full path per bizNo in list order, each with the same dirName suffix; the initial
        // capacity of 8 only presizes the list.
        List<String> parentDirPathList = new ArrayList<>(8);
        for (String bizNo : bizNoList) {
            String parentDirPath = getAllDirPath(clientId, bizNo, dirName);
            parentDirPathList.add(parentDirPath);
        }
        long nowtime = System.currentTimeMillis();
        // Only the first bizNo names the request id, so bizNoList [42, 43] gives 42 followed by
        // the milliseconds.
        String requestId = bizNoList.get(0) + nowtime;
        DocDirOperation docDirOperation = new DocDirOperation();
        docDirOperation.setRequestId(requestId);
        docDirOperation.setTimestamp(nowtime);
        docDirOperation.setParentDirPathList(parentDirPathList);
        log.info("batchDestroyBizNoList docDirOperation:{}", docDirOperation);
        // 使用fastjson 序列化
        String url = FileCenterConfig.docBaseUrl + "/directory/destroy/batchChild";
        FileCenterResult result = sendHttp(url, JSONObject.toJSONString(docDirOperation), "application/json;charset=utf-8");
        log.info("batchDestroyBizNoList clientId:{} bizNo:{} parentDirPath:{} result:{}", clientId, bizNoList, parentDirPathList, result);
        return result;
    }
    
    /* *
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNo:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<kd.eafc.collect.filecenter.vo.DocTreeVo>
     */ 
    public FileCenterResult<DocTreeVo> docTree(String clientId, String bizNo, String... dirName) {
        log.info("docTree clientId:{} bizNo:{} dirName：{}", clientId, bizNo, dirName);
        // The tree is requested for a single root, the full path including any dirName segments,
        // sent as a one-element rootFoldPath array.
        String allDirPath = getAllDirPath(clientId, bizNo, dirName);
        Dir dir = new Dir();
        dir.setRootFoldPath(new String[]{allDirPath});
        String url = FileCenterConfig.docBaseUrl + "/doc/tree/view";
        return sendHttp(url, JSONObject.toJSONString(dir), "application/json;charset=utf-8");
    }
    
    /* *
     * @param fileFdList:图片ID字符串列表 例如["1937757678188990464","1937757678188990464","1937757678188990464"]
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNo:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param bizType:配置的业务类型，使用业务类型目录名称，例如cat
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */ 
    public FileCenterResult<String> docCpBatchFile(List<String> fileFdList, String clientId, String bizNo, String bizType, String... dirName) {
        log.info("docCpBatchFile clientId:{} bizNo:{} fileFdList:{}", clientId, bizNo, fileFdList);
        // Unlike the remove and destroy calls, the path here stops at bizNo; dirName goes
        // separately as foldArr, together with bizType and bizNo.
        String dirPath = getRootDirPath(clientId, bizNo);
        long nowtime = System.currentTimeMillis();
        String requestId = dirPath + nowtime;

        DirAssBatchFile dirAssBatchFile = new DirAssBatchFile();
        dirAssBatchFile.setRequestId(requestId);
        dirAssBatchFile.setTimestamp(nowtime);
        dirAssBatchFile.setFileFdList(fileFdList);
        dirAssBatchFile.setRootDirPath(dirPath);
        dirAssBatchFile.setFoldArr(dirName);
        dirAssBatchFile.setBizType(bizType);
        dirAssBatchFile.setBizNo(bizNo);
        String url = FileCenterConfig.docBaseUrl + "/directory/associated/batch/file";
        return sendHttp(url, JSONObject.toJSONString(dirAssBatchFile), "application/json;charset=utf-8");
    }

    /* *
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNo:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param bizType:配置的业务类型，使用业务类型目录名称，例如cat
     * @param dirAssFilesList:传递一个列表 封装DirAssFiles对象
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */ 
    public FileCenterResult<String> docCpBatchFileTree(String clientId, String bizNo, String bizType, List<DirAssFiles> dirAssFilesList) {
        log.info("docCpBatchFileTree clientId:{} bizNo:{} dirAssFilesList:{}", clientId, bizNo, dirAssFilesList);
        // Uses the same root-only path as docCpBatchFile; folders and files are described only by
        // the DirAssFiles entries, which are serialized as given.
        String dirPath = getRootDirPath(clientId, bizNo);
        long nowtime = System.currentTimeMillis();
        String requestId = dirPath + nowtime;
        DirAssFileTree tree = new DirAssFileTree();
        tree.setRootDirPath(dirPath);
        tree.setBizNo(bizNo);
        tree.setBizType(bizType);
        tree.setDirAssFilesList(dirAssFilesList);
        tree.setRequestId(requestId);
        tree.setTimestamp(nowtime);
        String url = FileCenterConfig.docBaseUrl + "/directory/associated/fileTree";
        return sendHttp(url, JSONObject.toJSONString(tree), "application/json;charset=utf-8");
    }

    /* *
     * @param fileFdList:图片ID字符串列表 例如["1937757678188990464","1937757678188990464","1937757678188990464"]
     * @param clientId:自定义appGroup下的一级目录，例如KD001
     * @param bizNo:自定义appGroup下的clientId的二级目录，例如业务单据ID:1937559856706887680
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */ 
    public FileCenterResult<String> docRmFile(List<String> fileFdList, String clientId, String bizNo, String... dirName) {
        // The ids are sent with the full path, including every dirName segment, as their parent
        // directory.
        String dirPath = getAllDirPath(clientId, bizNo, dirName);
        log.info("docRmFile fileFdList:{} dirPath:{}", fileFdList, dirPath);
        DirAssFile dirAssFile = new DirAssFile();
        long nowtime = System.currentTimeMillis();
        String requestId = dirPath + nowtime;
        dirAssFile.setRequestId(requestId);
        dirAssFile.setTimestamp(nowtime);
        dirAssFile.setFileFdList(fileFdList);
        dirAssFile.setParentDirPath(dirPath);
        String url = FileCenterConfig.docBaseUrl + "/directory/file/batchRm";
        return sendHttp(url, JSONObject.toJSONString(dirAssFile), "application/json;charset=utf-8");
    }
    
    /* *
     * @param deleteFoldList:删除的文件夹名称字符串列表 例如["dir1","dir2","dir3"]，参考("业务单据ID目录名称")
     * @param clientId:自定义appGroup下的一级目录，例如KD001，业务单据ID：1937559856706887680
     * @param dirName:业务单据ID目录下创建多级子目录，例如["dir1"] 传递多个字符串创建多级目录例如["dir1","dir2"]
     * @return: kd.eafc.collect.filecenter.vo.FileCenterResult<java.lang.String>
     */ 
    public FileCenterResult<String> docRmDir(List<String> deleteFoldList, String clientId, String bizNo, String... dirName) {
        String dirPath = getAllDirPath(clientId, bizNo, dirName);
        log.info("docRmDir deleteFold:{} dirPath:{}", deleteFoldList, dirPath);
        DirAssFile dirAssFile = new DirAssFile();
        long nowtime = System.currentTimeMillis();;
        String requestId = dirPath + nowtime;
        dirAssFile.setRequestId(requestId);
        dirAssFile.setTimestamp(nowtime);
        // Same DirAssFile request type as docRmFile, but filled with foldList instead of
        // fileFdList and posted to the dir removal endpoint.
        dirAssFile.setFoldList(deleteFoldList);
        dirAssFile.setParentDirPath(dirPath);
        String url = FileCenterConfig.docBaseUrl + "/directory/dir/batchRm";
        return sendHttp(url, JSONObject.toJSONString(dirAssFile), "application/json;charset=utf-8");
    }

    /**
     * String concatenation turns a null clientId or bizNo into the text null in the path, and no
     * segment is escaped or checked for slashes.
     */
    private String getRootDirPath(String clientId, String bizNo) {
        return "/" + FileCenterConfig.applicationName + "/" + clientId + "/" + bizNo;
    }

    private String getAllDirPath(String clientId, String bizNo, String... dirName) {
        String rootFoldPath = getRootDirPath(clientId, bizNo);
        StringBuilder sb = new StringBuilder(rootFoldPath);
        // A null or empty dirName leaves the root path unchanged; each entry adds one level in
        // order, so [dir1, dir2] appends /dir1/dir2.
        if (null != dirName && dirName.length > 0) {
            for (int i = 0; i < dirName.length; i++) {
                sb.append("/").append(dirName[i]);
            }
        }
        return sb.toString();
    }

    private FileCenterResult sendHttp(String url, String json, String contentType) {
        // The MD5 of the body plus the milliseconds, written only to this method's log lines to
        // pair a request with its result; it is not put on the request.
        String requestId = MD5Sign.md5(json) + System.currentTimeMillis();
        log.info("sendHttp json:{},requestId:{},url:{}", json, requestId, url);
        String result = null;
        // A new client per call over the connection manager from CustomConfiguration, with retries
        // disabled so a POST such as a delete is sent once.
        CloseableHttpClient httpClient = HttpClients
                .custom()
                .setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
                .setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                .build();
        CloseableHttpResponse response = null;
        HttpPost httpPost = new HttpPost(url);
        try {
            // A null or blank JSON string posts no body at all; otherwise the body is UTF-8 text
            // with the caller's content type.
            if (json != null && json.trim().length() > 0) {
                StringEntity stringEntity = new StringEntity(json, "UTF-8");//解决中文乱码问题
                stringEntity.setContentType(contentType);
                httpPost.setEntity(stringEntity);
            }
            // The HTTP status is not inspected: any response body, whatever the status, goes on to
            // parsing.
            response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                result = EntityUtils.toString(responseEntity, Charset.forName("UTF-8"));
            }

        } catch (IOException e) {

            // Failures are logged and swallowed; result stays null, so the empty check below turns
            // them into a KDBizException that does not carry the original cause.
            log.error("httpToOssService IOException fail", e);
        } catch (Exception e) {
            log.error("httpToOssService Exception fail", e);
        }
        log.info("requestToOssService url:{},requestId:{} result:{}", url, requestId, result);
        // An empty body from a completed exchange ends the same way as a failed request.
        if (StringUtils.isEmpty(result)) {
            throw new KDBizException(ResManager.loadKDString("请求上传服务失败","FileCenterService_0","eafc-collect", new Object[0]));
        }
        // The reply is parsed with the raw FileCenterResult class and returned unchecked;
        // DocUploadService, for one, treats errcode 0000 as success.
        return JSONObject.parseObject(result, FileCenterResult.class);
    }
}
