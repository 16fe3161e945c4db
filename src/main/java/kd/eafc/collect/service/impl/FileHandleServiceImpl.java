package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * 文件上传处理服务：从路径、URL、base64文本或本地文件获取文件，存储后记录结果。
 */
public class FileHandleServiceImpl implements FileHandleService {

    
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 批次号校验缓存有效期（秒）
     */
    private static final int TIMEOUT = 604800;

    private Map<String, Set<String>> manualAttachUrlsMap;

    private static final long TIMEOUT_MS = 600000L;

    private static final long XML_PARSE_RETRY_DELAY_MS = 1000L;

    /**
     * XML解析最大重试次数配置项
     */
    private static final String  CONFIG_XML_PARSE_MAX_RETRY = "xml_parse_retry";

    private static final int IN_BATCH_SIZE = 1000;

    
    @Override
    public Map<String, Object> upload(Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<>();
        convertOrgAndBookType(paramMap);
        if(null == paramMap       || paramMap.isEmpty()                  || StringUtil.isEmpty(paramMap.get("accountBookNo"))
           || StringUtil.isEmpty(paramMap.get("period"))                 || StringUtil.isEmpty(paramMap.get("batchNumber")) 
           || StringUtil.isEmpty(paramMap.get("businessType"))           || StringUtil.isEmpty(paramMap.get("fileName"))      
           || (StringUtil.isEmpty(paramMap.get("filebase64"))
           && StringUtil.isEmpty(paramMap.get("filePath"))
           && StringUtil.isEmpty(paramMap.get("file")))) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("上传文件返回:{}", resultMap);
            return resultMap;
        }
        //校验账套
        if(StringUtil.isEmpty(CacheHelper.get(CacheDbEnum.EAFC, "upload-" + paramMap.get("batchNumber")))){
            DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
            if(null == arcOrg) {
                resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
                resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
                LOGGER.info("上传文件返回:{}", resultMap);
                return resultMap;
            }
            CacheHelper.put(CacheDbEnum.EAFC, "upload-" + paramMap.get("batchNumber"), "1", TIMEOUT);
        }
        

        LOGGER.info("开始上传文件,文件名:{},批次号:{}", paramMap.get("fileName"),paramMap.get("batchNumber"));
        if ("2".equals(paramMap.get("businessType").toString())) {
            paramMap.put("businessType", "1");
        }else if ("4".equals(paramMap.get("businessType").toString())){
            paramMap.put("businessType", "3");
        }
        //判断文件后缀
        String fileType = StringUtil.substringAfterLast(paramMap.get("fileName").toString(), ".");
        InputStream inputStream = null;
        ByteArrayOutputStream bos  = null;
        byte[] buffer = null;
        try {
            if (StringUtil.isNotEmpty(paramMap.get("filePath"))) {
                //获取文件二进制流
                String filePath = paramMap.get("filePath") + "";
                LOGGER.info("开始上传文件,文件名:{},路径:{}", paramMap.get("fileName"), filePath);
                if(filePath.contains("configKey=")  && CacheFactory.getCommonCacheFactory().getTempFileCache().exists(filePath)){
                    try(InputStream  tempIs =  CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath)) {
                        buffer = FileUtils.getByte(tempIs);
                    }
                } else if(filePath.startsWith("http")){
                    bos = new ByteArrayOutputStream();
                    URL url = new URL(filePath);
                    DataInputStream dis = new DataInputStream(url.openStream());
                    try {
                        IOUtils.copy(dis, bos);
                    } finally {
                        dis.close();
                    }
                    buffer = bos.toByteArray();
                }else if(filePath.contains("tenantId=") && filePath.contains("accountId=")){
                    //multi-tenancy
                    DynamicObject fsDynamicObject = BusinessDataServiceHelper.loadSingle("eafc_im_fs",new QFilter[]{new QFilter("eafc_fs_type","=","3")});
                    if(fsDynamicObject==null) {
                        throw  new Exception(ResManager.loadKDString("未在文件服务器中配置苍穹文件服务器", "FileHandleServiceImpl_1", "eafc-collect"));
                    }else {
                        Map<String, String> params = HttpUtil.extractParams(filePath);
                        DynamicObjectCollection collection = fsDynamicObject.getDynamicObjectCollection("eafc_entryentity");
                        List<DynamicObject> collect = collection.stream().filter(item -> params.get("tenantId").equals(item.getString("eafc_tenantid"))
                                && params.get("accountId").equals(item.getString("eafc_accountid"))).collect(Collectors.toList());
                        if(collect.isEmpty()) {
                            throw  new Exception(ResManager.loadKDString("未在苍穹文件服务器的连接配置中配置该租户和数据中心,租户ID:", "FileHandleServiceImpl_2", "eafc-collect") + params.get("tenantId") +  ResManager.loadKDString(",数据中心ID:", "FileHandleServiceImpl_3", "eafc-collect") + params.get("accountId"));
                        }else {
                            DynamicObject dynamicObject =  collect.get(0);
                            // 构建下载URL字符串
                            String downloadUrl;
                            if (filePath.contains("configKey=")) {
                                downloadUrl = String.format(
                                        "%s/%s&access_token=%s",
                                        dynamicObject.getString("eafc_erpurl"),
                                        filePath,
                                        CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"),dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl"))
                                );
                            }else{
                                downloadUrl = String.format(
                                        "%s/attachment/download.do?path=%s&access_token=%s",
                                        dynamicObject.getString("eafc_erpurl"),
                                        filePath,
                                        CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"),dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl"))
                                );
                            }
                            LOGGER.info("多租户下载地址:{}",StringUtil.substringBeforeLast(downloadUrl, "&"));
                            bos = new ByteArrayOutputStream();
                            URL url = new URL(downloadUrl);
                            DataInputStream dis = new DataInputStream(url.openStream());
                            try {
                                IOUtils.copy(dis, bos);
                            } finally {
                                dis.close();
                            }
                            buffer = bos.toByteArray();
                        }
                    }
                } else {
                    if (!FileServiceFactory.getAttachmentFileService().exists(filePath)) {
                        throw new Exception(ResManager.loadKDString("文件不存在:", "FileHandleServiceImpl_4", "eafc-collect")+filePath);
                    }
                    try(InputStream attachIs = FileServiceFactory.getAttachmentFileService().getInputStream(filePath);) {
                        buffer = FileUtils.getByte(attachIs);
                    }
                }
            } else if (StringUtil.isNotEmpty(paramMap.get("filebase64"))) {
                //base64编码文件
                buffer = Base64.decodeBase64(paramMap.get("filebase64").toString());
            } else {
                try(InputStream iis = Files.newInputStream(((File) paramMap.get("file")).toPath());){
                    buffer = FileUtils.getByte(iis);
                }
            }
            paramMap.put("fileHash",FileUtils.getSha256(new ByteArrayInputStream(buffer)));
            String copyStr = "";
            if ("xml".equalsIgnoreCase(fileType)) {
                //xml文件，仅读取文件头128个字节
                byte[] copy = new byte[128];
                if(buffer.length >= 128){
                    System.arraycopy(buffer, 0, copy, 0, 128);
                }
                copyStr = new String(copy, "utf-8");
            }
            //判断是否为xml文件，且具备"<docinfo>"头
            boolean isXml= "xml".equalsIgnoreCase(fileType) && copyStr.contains("<docinfo>");
            DynamicObject uploadFile = !isXml ? getUploadAttachment(paramMap): getUploadXml(paramMap);
            if (uploadFile == null) {
                inputStream = new ByteArrayInputStream(buffer);
                int fileSize = inputStream.available();
                //获取所需业务类型
                BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.parseInt(paramMap.get("businessType").toString()));
                String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period")+""), "yyyyMMdd"),paramMap.get("accountBookNo"), typeDto.getBusinessCode())+EafcUtil.replaceSpeSymbol(paramMap.get("fileName").toString());
                FileItem fileItem = new FileItem(paramMap.get("fileName").toString(), path, inputStream);
                String fileUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
                if(StringUtil.isEmpty(fileUrl)) {
                    resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
                    resultMap.put("description", ErrorType.UPLOAD_FILE_IS_FAIL.getDescription());
                    LOGGER.info("上传文件返回:{}", resultMap);
                    return resultMap;
                }
                paramMap.put("fileUrl", fileUrl);
                paramMap.put("fileSize",fileSize);
            } else {
                paramMap.put("fileUrl", uploadFile.get("eafc_fileurl"));
                paramMap.put("fileSize",uploadFile.get("eafc_filesize"));
            }
            if(!isXml){
                //非xml文件直接保存
                saveUploadAttachment(paramMap);
            }else{
                saveUploadXml(paramMap);
            }
            LOGGER.info("上传文件成功,文件名:{},批次号:{},地址:{}", paramMap.get("fileName"),paramMap.get("batchNumber"), paramMap.get("fileUrl"));
        } catch (Exception e) {
            LOGGER.error("上传文件出错", e);
            resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
            resultMap.put("description", ResManager.loadKDString("上传文件出错", "FileHandleServiceImpl_5", "eafc-collect") + e.getMessage());
            LOGGER.info("上传文件返回:{}", resultMap);
            return resultMap;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常");
                }
            }
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常");
                }
            }
            buffer = null;
        }
        resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
        resultMap.put("description", ErrorType.SUCCESS.getDescription());
        LOGGER.info("上传文件返回:{}", resultMap);
        return resultMap;
    }
    /**按组织映射将传入的accountBookNo等转换为对应的组织和账簿**/
    private static void convertOrgAndBookType(Map<String, Object> paramMap) {
        try {
            String inpOrgNo = (String) paramMap.get("accountBookNo");
            String inpOrgName = (String) paramMap.get("accountBookName");
            String inpInstitutionIssuesNo = (String) paramMap.get("institutionIssuesNo");
            String inpInstitutionIssuesName = (String) paramMap.get("institutionIssuesName");
            if (StringUtil.isBlank(inpOrgNo)) {return;}
            LOGGER.info(
                    "转换前 accountBookNo = {},accountBookName = {},institutionIssuesNo = {},institutionIssuesName = {}",
                    inpOrgNo, inpOrgName, inpInstitutionIssuesNo, inpInstitutionIssuesName);
            //优先从组织映射中拿
            QFilter filter = new QFilter("number", "=", inpOrgNo);
            boolean exists = QueryServiceHelper.exists("fpy_syset_orgmapp", filter.toArray());
            if (exists) {
                String localVal = (String) CacheHelper.getLocalVal("EAFC_LOCAL_SYSET_ORGMAPP_CACHE");
                JSONArray cacheArray = new JSONArray();
                if (StringUtil.isBlank(localVal)) {
                    synchronized (FileHandleServiceImpl.class) {
                        String tmpLocalVal = (String) CacheHelper.getLocalVal("EAFC_LOCAL_SYSET_ORGMAPP_CACHE");
                        if (StringUtil.isNotBlank(tmpLocalVal)) {
                            cacheArray = JSONArray.parseArray(tmpLocalVal);
                        }
                        DynamicObjectCollection query = QueryServiceHelper.query("fpy_syset_orgmapp",
                                "number,fpy_srcorgname,fpy_srcaccountnum," + "fpy_tarorg.number,fpy_tarorg.name,"
                                        + "fpy_taraccount.number,fpy_taraccount.name",
                                new QFilter[] {});
                        for (DynamicObject queryObj : query) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("srcOrgNum", queryObj.getString("number"));
                            jsonObj.put("srcOrgName", queryObj.getString("fpy_srcorgname"));
                            jsonObj.put("srcBookNumber", queryObj.getString("fpy_srcaccountnum"));

                            jsonObj.put("tarOrgNum", queryObj.getString("fpy_tarorg.number"));
                            jsonObj.put("tarOrgName", queryObj.getString("fpy_tarorg.name"));
                            jsonObj.put("tarBookNum", queryObj.getString("fpy_taraccount.number"));
                            jsonObj.put("tarBookName", queryObj.getString("fpy_taraccount.name"));
                            cacheArray.add(jsonObj);
                        }
                        CacheHelper.setLocalVal("EAFC_LOCAL_SYSET_ORGMAPP_CACHE",
                                cacheArray.toJSONString());
                    }

                } else {
                    localVal = (String) CacheHelper.getLocalVal("EAFC_LOCAL_SYSET_ORGMAPP_CACHE");
                    cacheArray = JSONArray.parseArray(localVal);
                }
                if(!cacheArray.isEmpty()){
                    if(StringUtil.isNotBlank(inpInstitutionIssuesNo)){
                        //institutionIssuesNo有值，先按照 accountBookNo + institutionIssuesNo 匹配
                        Optional<Object> firstOpt = cacheArray.stream().filter(item -> {
                            JSONObject son=(JSONObject)item;
                            return inpOrgNo.equals(son.getString("srcOrgNum")) && inpInstitutionIssuesNo.equals(son.getString("srcBookNumber"));
                        }).findFirst();
                        if (firstOpt.isPresent()) {
                            JSONObject itemObj = (JSONObject)firstOpt.get();
                            setAccountParams(paramMap, itemObj);				
                        } else {
                            //若无法匹配，按照 accountBookNo + institutionIssuesNo 匹配
                            Optional<Object> secondFirstOpt = cacheArray.stream().filter(item -> {
                                JSONObject son=(JSONObject)item;
                                return inpOrgNo.equals(son.getString("srcOrgNum")) && inpInstitutionIssuesNo.equals(son.getString("srcBookNumber"));
                            }).findFirst();
                            if(secondFirstOpt.isPresent()){
                                JSONObject itemObj = (JSONObject)secondFirstOpt.get();
                                setAccountParams(paramMap, itemObj);
                            }
                        }
                    }else{
                        //如果institutionIssuesNo为空，按照 accountBookNo + 空 institutionIssuesNo 匹配
                        Optional<Object> firstOpt = cacheArray.stream().filter(item -> {
                            JSONObject son=(JSONObject)item;
                            return inpOrgNo.equals(son.getString("srcOrgNum")) && StringUtil.isBlank(son.getString("srcBookNumber"));
                        }).findFirst();
                        if (firstOpt.isPresent()) {
                            JSONObject itemObj = (JSONObject)firstOpt.get();
                            setAccountParams(paramMap, itemObj);				
                        } 
                    }
                }
                String outOrgNo = (String) paramMap.get("accountBookNo");
                String outOrgName = (String) paramMap.get("accountBookName");
                String outInstitutionIssuesNo = (String) paramMap.get("institutionIssuesNo");
                String outInstitutionIssuesName = (String) paramMap.get("institutionIssuesName");
                LOGGER.info(
                        "转换后 accountBookNo = {},accountBookName = {},institutionIssuesNo = {},institutionIssuesName = {}",
                        outOrgNo, outOrgName, outInstitutionIssuesNo, outInstitutionIssuesName);
            }
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    private static void setAccountParams(Map<String, Object> paramMap, JSONObject item) {
        JSONObject itemObj=(JSONObject) item;
        paramMap.put("accountBookNo", itemObj.getString("tarOrgNum"));
        paramMap.put("accountBookName", itemObj.getString("tarOrgName"));
        paramMap.put("institutionIssuesNo", itemObj.getString("tarBookNum"));
        paramMap.put("institutionIssuesName", itemObj.getString("tarBookName"));
    }
}
