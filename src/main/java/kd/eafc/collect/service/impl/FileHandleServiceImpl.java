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
import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.filecenter.service.FileCenterService;
import kd.eafc.collect.helper.ArchiveAttachmentHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.constant.collect.EafcUploadXmlConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.enums.ArchiveLogStatusEnum;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DynamicObjectUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 文件上传处理服务：从路径、URL、base64文本或本地文件获取文件，存储后记录结果。
 */
public class FileHandleServiceImpl implements FileHandleService {

    
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 批次号校验缓存有效期（秒）
     */
    private static final int TIMEOUT = 604800;

    // 记录每个单据的手工附件URL,用于清理平台附件时避免误删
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
        JSONObject itemObj=item;
        paramMap.put("accountBookNo", itemObj.getString("tarOrgNum"));
        paramMap.put("accountBookName", itemObj.getString("tarOrgName"));
        paramMap.put("institutionIssuesNo", itemObj.getString("tarBookNum"));
        paramMap.put("institutionIssuesName", itemObj.getString("tarBookName"));
    }

    @Override
    public Map<String, Object> startAnalysis(Map<String, Object> paramMap) {
        String intervalTime = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_TIME", "0");
        String intervalCount = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_COUNT", "0");
        paramMap.put("intervalTime", intervalTime);
        paramMap.put("intervalCount", intervalCount);
        LOGGER.info("startAnalysis paramMap={}", paramMap);
        convertOrgAndBookType(paramMap);

        Map<String, Object> resultMap = new HashMap<>(16);

        if (paramMap == null || paramMap.isEmpty() || StringUtil.isEmpty(paramMap.get("accountBookNo"))
                || StringUtil.isEmpty(paramMap.get("period")) || StringUtil.isEmpty(paramMap.get("batchNumber"))
                || StringUtil.isEmpty(paramMap.get("dataSource"))) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("文件解析返回:{}", resultMap);
            return resultMap;
        }
        // Only one request per batch number may pass at a time; a concurrent one gets
        // ARCHIVE_START_END back.
        DLock batchDLock = DLock.create("startAnalysis-execute-" + paramMap.get("batchNumber"),
                ResManager.loadKDString("归档通知处理锁", "FileHandleServiceImpl_6", "eafc-collect", new Object[0]));
        if (!batchDLock.tryLock()) {
            resultMap.put("errcode", ErrorType.ARCHIVE_START_END.getErrcode());
            resultMap.put("description",
                    ResManager.loadKDString("该批次数据已经在处理，请勿重复请求", "FileHandleServiceImpl_8", "eafc-collect",
                            new Object[0]));
            // Only scheduled-task requests carry a task cache entry to drop.
            if ("true".equals(paramMap.get("requestTask"))) {
                removeTaskCache(paramMap.get("logId"));
            }
            return resultMap;
        }
        try {
            Map<String, Object> baseMap = buildArchiveBaseMap(paramMap, resultMap);
            if (baseMap == null) {
                if ("true".equals(paramMap.get("requestTask"))) {
                    removeTaskCache(paramMap.get("logId"));
                }
                return resultMap;
            }

            // 判断状态
            QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            DynamicObject logDynamicObject =
                    BusinessDataServiceHelper.loadSingle("eafc_archive_log", "id", qFilter.toArray());
            // With no archive log yet for this batch, the call only starts a task and
            // acknowledges; nothing is archived here.
            if (null == logDynamicObject) {
                // 没有归档日志时启动任务
                taskStart(paramMap);
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description", "接收成功");
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            // The log to update is loaded by logId; a request without one (not from the task) updates the log of its batch.
            DynamicObject updateLog = BusinessDataServiceHelper.loadSingle(
                    paramMap.getOrDefault("logId", logDynamicObject.getPkValue()), "eafc_archive_log");
            // Once a log exists, only requests flagged requestTask may proceed. Any other request
            // marks the log VAR_3 and is refused.
            if (!"true".equals(paramMap.get("requestTask"))) {
                // 非调度任务发起的请求，记录到日志
                resultMap.put("errcode", ErrorType.ARCHIVE_START_END.getErrcode());
                resultMap.put("description", "该批次请求不是归档请求调度任务发起");
                updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                updateLog.set("fpy_executedesc", "该批次请求不是归档请求调度任务发起");
                SaveServiceHelper.save(new DynamicObject[] {updateLog});
                // Logs whose source system is "2" also mirror their status into the integration
                // execution log.
                if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"),
                            EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), "该批次请求不是归档请求调度任务发起");
                }
                removeTaskCache(paramMap.get("logId"));
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            DynamicObject[] xmlDynamicObjects = queryUploadXml(paramMap, "2");
            // An empty batch still returns the success code, with the failure-formatted
            // description.
            if (xmlDynamicObjects.length == 0) {
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description",
                        String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), "没有要归档的数据"));
                updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                updateLog.set("fpy_executedesc", "没有要归档的数据");
                SaveServiceHelper.save(new DynamicObject[] {updateLog});
                if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"),
                            EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), "没有要归档的数据");
                }
                removeTaskCache(paramMap.get("logId"));
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            ExecutorService archiveExecutor =
                    ExecutorServiceUtil.getOrCreateExecutor("archiveProcess", "archive_process_threads", "10");
            // Processing runs on another thread, so the request lock is released as soon as this
            // hands off. executeArchiveProcessing takes its own batch lock to keep two runs of the
            // same batch apart.
            archiveExecutor.execute(() -> executeArchiveProcessing(xmlDynamicObjects, paramMap, baseMap, updateLog));

            resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
            resultMap.put("description",
                    ResManager.loadKDString("接收成功", "FileHandleServiceImpl_11", "eafc-collect", new Object[0]));
        } catch (Exception e) {
            LOGGER.info("文件解析失败：", e);
            resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
            resultMap.put("description", String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), e.getMessage()));
            if ("true".equals(paramMap.get("requestTask"))) {
                removeTaskCache(paramMap.get("logId"));
            }
        } finally {
            batchDLock.unlock();
        }

        LOGGER.info("文件解析返回:{}", resultMap);
        return resultMap;
    }

    /**
     * Returns null after writing the error into resultMap when the org or book type cannot be
     * found, or when the closure check stops the archive.
     */
    private Map<String, Object> buildArchiveBaseMap(Map<String, Object> paramMap, Map<String, Object> resultMap) {
        Map<String, Object> baseMap = Maps.newHashMap();
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
        if (arcOrg == null) {
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",
                    String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
            LOGGER.info("文件解析返回:{}", resultMap);
            return null;
        }
        DynamicObject bookType =
                BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String)paramMap.get("institutionIssuesNo"), (String)paramMap.get("institutionIssuesName"));
        if (bookType == null) {
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",
                    String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
            LOGGER.info("文件解析返回:{}", resultMap);
            return null;
        }
        DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);

        baseMap.put("arcOrgId", arcOrg.get("id"));
        baseMap.put("arcOrgName", arcOrg.get("name"));
        baseMap.put("arcOrg", arcOrg);
        if(null!=generalOrg){
            baseMap.put("generalOrg", generalOrg);
            paramMap.put("generalOrg", generalOrg);
        }
        baseMap.put("orgId", org.get("id"));
        baseMap.put("orgName", org.get("name"));
        baseMap.put("bookType", bookType.get("id"));
        baseMap.put("batchNum", paramMap.get("batchNumber"));
        baseMap.put("archiveUser", paramMap.get("archivist"));
        baseMap.put("dutyUser", arcOrg.get("name"));
        baseMap.put("archiveTime", DateUtils.getDateTime());
        baseMap.put("encryptType", "2");
        baseMap.put("openLog", "1");
        baseMap.put("fileStatus", "3");
        baseMap.put("entityStatus", "1");
        baseMap.put("billStatus", "C");

        paramMap.put("org", org);
        paramMap.put("orgId", baseMap.get("orgId"));
        paramMap.put("arcOrg", arcOrg);
        paramMap.put("arcOrgId", baseMap.get("arcOrgId"));
        paramMap.put("orgName", baseMap.get("orgName"));
        paramMap.put("bookType", baseMap.get("bookType"));
        paramMap.put("bookTypeName", bookType.get("name"));

        // 关账处理
        String value = ConfigHelper.getValue("eafc_archive_closure");
        // A non-null result from archiveClosure means archiving must stop; its details are
        // expected in resultMap.
        if (StringUtils.isNotBlank(value) && "1".equals(value)) {
            Map<String, Object> resultMap1 = archiveClosure(paramMap, resultMap, arcOrg, bookType);
            if (resultMap1 != null) {
                return null;
            }
        }
        return baseMap;
    }

    private void executeArchiveProcessing(DynamicObject[] xmlDynamicObjects, Map<String, Object> paramMap, Map<String, Object> baseMap, DynamicObject updateLog) {
        LOGGER.info("接收文件开始,批次号：{}", paramMap.get("batchNumber"));
        DLock batchLock = DLock.create("executeArchiveProcessing_" + paramMap.get("batchNumber"), ResManager.loadKDString("归档处理批次锁", "FileHandleServiceImpl_12", "eafc-collect", new Object[0]));
        // A second run of the same batch returns at once without touching the log or the task
        // cache.
        if (!batchLock.tryLock()) {
            LOGGER.info("未获取到批次归档处理锁,已有线程在执行,跳过本次执行,批次号：{}", paramMap.get("batchNumber"));
            return;
        }
        try {
            // 更新归档任务的状态和进度
            updateLog.set("eafc_progress",
                    EafcArchiveLogConstant.Status.VAR_10.getValue().equals(updateLog.get("eafc_status")) ? "0%" : updateLog.getString("eafc_progress"));
            updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_1.getValue());
            SaveServiceHelper.save(new DynamicObject[] {updateLog});
            if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"), EafcImProjectExecLogConstant.ExecStatus.VAR_13.getValue(), "");
            }
            LOGGER.info("更新任务状态为入库中,批次号：{}", paramMap.get("batchNumber"));
            // 分片大小
            int sliceSize = Integer.parseInt(ConfigHelper.getValueIfEmpty("archive_slice_size", "200"));
            // 批次总数量
            int dataCount = Arrays.stream(xmlDynamicObjects).mapToInt(obj -> obj.getInt("fpy_data_count")).sum();

            Map<String, DynamicObject> xmlFileMap = new HashMap<>(16);
            Map<String, Map<String, Object>> businessDetailInfo = new HashMap<>();
            for (DynamicObject xmlDynamicObject : xmlDynamicObjects) {
                xmlFileMap.put(xmlDynamicObject.get("id").toString(), xmlDynamicObject);
                XmlHeaderDTO header =
                        SerializationUtils.fromJsonString(xmlDynamicObject.getString("fpy_header"), XmlHeaderDTO.class);
                // An empty flag is treated as "addnew". paramMap keeps the flag of the last XML
                // record read, which is what the slice threads see.
                if (StringUtil.isEmpty(header.getRearchflag())) {
                    header.setRearchflag("addnew");
                }
                paramMap.put("rearchflag", header.getRearchflag());
                String business = xmlDynamicObject.getString("eafc_businesstype");

                // Business type details are built once per business type per batch and reused by
                // every row of that type.
                if (!businessDetailInfo.containsKey(business)) {
                    businessDetailInfo.put(business, buildBusinessDetailInfo(business));
                }
                Map<String, Object> businessDetail = businessDetailInfo.get(business);

                // Each XML record gets its own copy, so the business-specific keys do not leak
                // into the shared paramMap.
                Map<String, Object> newParamMap = new HashMap<>(paramMap);
                newParamMap.put("businessTypeDto", businessDetail.get("businessTypeDto"));
                newParamMap.put("businessType", businessDetail.get("businessType"));
                addInspectBatch(newParamMap, xmlDynamicObject, header.getRearchflag());
            }

            // 更新归档日志的开始时间
            updateArchiveLogStartTime(paramMap);

            // 异步执行单据数据入库操作
            ExecutorService sliceExecutor = ExecutorServiceUtil.getOrCreateExecutor("archiveSlice", "archive_slice_threads", "20");
            // 打印的总数量
            paramMap.put("newPrintCount", new AtomicInteger(0));
            // XML非终态(分片时只取非终态的数据，已完成的不在处理)
            QFilter batchFilter = new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"));
            QFilter statusFilter = null;
            // A single re-run picks up rows in status VAR_3; a normal run only takes rows in
            // VAR_1. Rows already finished are never reloaded.
            if ("true".equals(paramMap.get("reRunSingle"))) {
                statusFilter = new QFilter("fpy_status", "=", FpyUploadXmlDataConstant.FpyStatus.VAR_3.getValue());
            } else {
                statusFilter = new QFilter("fpy_status", "=", FpyUploadXmlDataConstant.FpyStatus.VAR_1.getValue());
            }

            // 循环分页处理
            while (!isStop(paramMap.get("logId"))) {
                DynamicObject[] xmlDataSlice = BusinessDataServiceHelper.load("fpy_upload_xml_data",
                        "id,fpy_uniqueid,fpy_data,fpy_data_tag,fpy_status,fpy_xmlid,fpy_xmlname,fpy_businesstype,fpy_batch_num",
                        new QFilter[] {batchFilter, statusFilter}, "id", sliceSize);
                // 没有数据
                if (xmlDataSlice == null || xmlDataSlice.length == 0) {
                    break;
                }
                LOGGER.info("分片处理,批次号：{},本批数量：{}", paramMap.get("batchNumber"), xmlDataSlice.length);
                // One count per row. countDown sits in a finally block so a failing row cannot
                // leave this thread waiting for the full timeout.
                CountDownLatch latch = new CountDownLatch(xmlDataSlice.length);
                for (DynamicObject xmlData : xmlDataSlice) {
                    sliceExecutor.execute(() -> {
                        try {
                            processSlice(xmlData, paramMap, baseMap, xmlFileMap, businessDetailInfo);
                        } finally {
                            latch.countDown();
                        }
                    });
                }
                try {
                    // 604800 seconds is seven days. A timeout is only logged; the loop then counts
                    // progress and loads the next slice anyway.
                    boolean finished = latch.await(TIMEOUT, TimeUnit.SECONDS);
                    if (!finished) {
                        LOGGER.warn("分片处理等待超时,批次号：{}", paramMap.get("batchNumber"));
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("分片处理等待超时,批次号：{}", paramMap.get("batchNumber"), e);
                    // Restores the interrupt flag so later blocking calls on this pool thread can
                    // see it.
                    Thread.currentThread().interrupt();
                }

                // 完成的条数
                QFilter doneFilter = new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber")).and(
                        "fpy_status", "in", new String[] {FpyUploadXmlDataConstant.FpyStatus.VAR_2.getValue(), FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue()});
                int doneCount = ORM.create().count(this.getClass().getName(), "fpy_upload_xml_data", new QFilter[] {doneFilter});
                // Progress is integer percent of finished rows across the whole batch, not just
                // this slice: 150 of 400 done gives "37%". When every row is done it reports
                // "99%", leaving completion to the post-processing step.
                String progress = doneCount != dataCount ? doneCount * 100 / dataCount + "%" : "99%";
                ArchiveUtil.taskUpdate(progress, EafcArchiveLogConstant.Status.VAR_1.getValue(), paramMap.get("batchNumber").toString(), null);
            }
            // This also runs when the loop ended because the task was stopped, not only when no
            // rows remain.
            executePostProcess(paramMap);
        } catch (Exception ex) {
            LOGGER.error("归档处理异常,批次号：{}", paramMap.get("batchNumber"), ex);
            markArchiveTaskFailed(paramMap, ex);
        } finally {
            // The nested finally releases the batch lock even if cleanup throws.
            try {
                cleanupAfterArchive(paramMap, null);
            } finally {
                batchLock.unlock();
            }
        }
    }

    private Map<String, Object> buildBusinessDetailInfo(String business) {

        Map<String, Object> info = new HashMap<>();

        BusinessTypeDto dto =
                new BusinessTypeConfig().getBusinessObjByBusType(Integer.parseInt(business));
        info.put("businessTypeDto", dto);

        DynamicObject bt = getBusinessType(Integer.valueOf(business));
        info.put("businessType", bt);

        info.put("businessService", BusinessFactory.getBusinessService(business));

        // Field relations are only built for known types whose number is not "FP".
        if (dto != null && !"FP".equals(dto.getNumber())) {
            info.put("fieldRelation", getFieldRelation(bt));
        }

        return info;
    }

    /**
     * Handles one uploaded XML data row. Every path sets fpy_status and saves the row: "2" on
     * success, VAR_4 on any failure, and only a failing save of that failure status is left as a
     * log entry.
     */
    private void processSlice(DynamicObject fpyXmlData, Map<String, Object> paramMap,
                              Map<String, Object> dynamicValues, Map<String, DynamicObject> fpyXmlfileDataMap,
                              Map<String, Map<String, Object>> btypeDetailInfoMap) {

        try {
            Object object = fpyXmlData.get("fpy_xmlid");
            // fpy_xmlid can arrive as a loaded reference object or as a raw id, so both become the
            // same string key. A null value throws here and the outer catch marks the row failed.
            String xmlid = object instanceof DynamicObject ? ((DynamicObject) object).get("id").toString() : object.toString();

            DynamicObject xmlFile = fpyXmlfileDataMap.get(xmlid);
            if (xmlFile == null) {
                LOGGER.info("未找到xmlData对应的xmlFile,xmlDataId:{},xmlFileId:{}", fpyXmlData.get("id"), xmlid);
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
                return;
            }
            String btype = xmlFile.getString("eafc_businesstype");

            Map<String, Object> btypeDetail = btypeDetailInfoMap.get(btype);
            BusinessTypeDto businessTypeDto = btypeDetail != null ? (BusinessTypeDto) btypeDetail.get("businessTypeDto") : null;
            if (businessTypeDto == null) {
                LOGGER.info("不支持的业务类型,business:{}", btype);
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
                return;
            }
            AbstractBusinessService businessService = (AbstractBusinessService) btypeDetail.get("businessService");
            DynamicObject dbBusinessType = (DynamicObject) btypeDetail.get("businessType");

            // Works on a copy so the business-type keys added below never reach the caller's
            // paramMap.
            Map<String, Object> newParamMap = new HashMap<>(paramMap);
            newParamMap.put("businessTypeDto", businessTypeDto);
            newParamMap.put("businessType", dbBusinessType);
            if (btypeDetail.containsKey("fieldRelation")) {
                newParamMap.put("fieldRelation", btypeDetail.get("fieldRelation"));
            }

            XmlHeaderDTO xmlHeader = SerializationUtils.fromJsonString(xmlFile.getString("fpy_header"), XmlHeaderDTO.class);
            if (StringUtil.isEmpty(xmlHeader.getRearchflag())) {
                xmlHeader.setRearchflag("addnew");
            }
            Map<String, Object> xmlDataMap = Maps.newHashMap();
            // Order matters: the row's own tag values are put after dynamicValues, so they win on
            // duplicate keys.
            xmlDataMap.putAll(dynamicValues);

            Map xmlDataValues = SerializationUtils.fromJsonString(fpyXmlData.getString("fpy_data_tag"), Map.class);
            xmlDataMap.putAll(xmlDataValues);

            // Runs before the lock key is built, so the key is read from the converted maps.
            convertData(xmlDataMap, newParamMap, xmlHeader);

            // Invoices are locked by their invoice identity, other types by period and bill id
            DLock dLock;
            // Invoices lock on their invoice identity, everything else on org, book type, period
            // and bill id. For example arcOrgId 1, bookType 2, period P1 and billid B7 give
            // "1_2_P1_B7". A missing value prints as "null", so rows lacking the same keys share
            // one lock.
            if (!"FP".equals(businessTypeDto.getNumber())) {
                dLock = DLock.create(String.format("%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("billid")));
            } else {
                dLock = DLock.create(String.format("%s_%s_%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("invoiceNo"), xmlDataMap.get("invoiceCode"), xmlDataMap.get("serialNo"), xmlDataMap.get("sourceInOut")));
            }
            // The lock is taken outside the try, so the finally unlock only runs once the lock is
            // held.
            dLock.lock();
            try {
                LOGGER.info("processSlice 开始保存，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName()});

                businessService.saveMainData(xmlDataMap, newParamMap, xmlHeader);

                // saveMainData reports a failed detail-log save through this flag, not an
                // exception. The row is then marked failed even though the main data was saved.
                if (Boolean.TRUE.equals(newParamMap.get("saveDetailLogFailed"))) {
                    LOGGER.error("processSlice 明细日志保存失败，标记xmlData为失败，批次号:{}，唯一id:{}", paramMap.get("batchNumber"), xmlDataMap.get("billid"));
                    fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                } else {
                    fpyXmlData.set("fpy_status", "2");
                }
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});

                LOGGER.info("processSlice 结束保存，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName()});

            } catch (Exception e) {
                LOGGER.error("processSlice 保存出错，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName(), e});
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
            } finally {
                dLock.unlock();
            }

        } catch (Exception e) {
            LOGGER.error("processSlice 出错,批次号：{}", paramMap.get("batchNumber"), e);
            // Nested so a failing status save is only logged and never escapes the slice.
            try {
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
            } catch (Exception ex) {
                LOGGER.error("processSlice 标记失败状态出错", ex);
            }
        }
    }

    /**
     * Stops early if the task was stopped or no batch record exists. In those cases taskEnd is not
     * called.
     */
    private void executePostProcess(Map<String, Object> paramMap) {
        if (isStop(paramMap.get("logId"))) {
            LOGGER.info("接收已停止-4,批次号：{}", paramMap.get("batchNumber"));
            return;
        }
        if (StringUtil.isEmpty(paramMap.get("rearchflag"))) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_inspect_batch", "eafc_xml_type", new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))});
            if (dynamicObject == null) {
                return;
            }
            // Batch xml type "1" means addnew and "2" means update. Any other value, including
            // empty, is treated as delete.
            paramMap.put("rearchflag", "1".equals(dynamicObject.getString("eafc_xml_type")) ? "addnew" : "2".equals(dynamicObject.getString("eafc_xml_type")) ? "update" : "delete");
        }

        // Delete batches skip the heartbeat, relation update and afterArchived. taskEnd runs for
        // every mode, after the relation update and before afterArchived.
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            refreshTaskHeartbeat(paramMap);
            updateRelation(paramMap);
        }
        taskEnd(paramMap);
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            afterArchived(paramMap);
        }
    }

    private void markArchiveTaskFailed(Map<String, Object> paramMap, Exception ex) {
        try {
            String errMsg = ex.getMessage();
            // Keeps only the first 200 characters of the message. A null message shows as "null"
            // in the description.
            if (errMsg != null && errMsg.length() > 200) {
                errMsg = errMsg.substring(0, 200);
            }
            String desc = ResManager.loadKDString("归档批次任务异常", "FileHandleServiceImpl_41", "eafc-collect") + ": " + errMsg;
            DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
            if (archiveLog != null) {
                archiveLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                archiveLog.set("fpy_executedesc", desc);
                SaveServiceHelper.save(new DynamicObject[]{archiveLog});
                // Source system "2" also gets its integration execution log set to failed with the
                // same description.
                if (StringUtil.equals(archiveLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(archiveLog.getString("eafc_batch_num"), EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), desc);
                }
            }
        } catch (Exception e2) {
            LOGGER.error("更新任务失败状态异常,批次号：{}", paramMap.get("batchNumber"), e2);
        }
    }

    private void cleanupAfterArchive(Map<String, Object> paramMap, Throwable ex) {
        if (ex != null) {
            LOGGER.error("解析完成后出错", ex);
        }
        // For example, batch number B001 gives the key "archive_repeat_B001". ex may be null on
        // the normal path.
        String key = "archive_repeat_" + paramMap.get("batchNumber");
        CacheHelper.remove(CacheDbEnum.EAFC, key);
        LOGGER.info("清除验重缓存成功,批次号：{}", paramMap.get("batchNumber"));
        //清除接受文件任务缓存
        removeTaskCache(paramMap.get("logId"));
    }

    /**
     * Heartbeat errors are only logged so post-processing continues.
     */
    private void refreshTaskHeartbeat(Map<String, Object> paramMap) {
        try {
            ArchiveUtil.taskUpdate(null, null, paramMap.get("batchNumber").toString(), null);
        } catch (Exception e) {
            LOGGER.error("刷新任务心跳失败,批次号:{}", paramMap.get("batchNumber"), e);
        }
    }

    /**
     * 登记归档月结记录；已封档时返回错误结果，否则返回 null
     */
    private Map<String, Object> archiveClosure(Map<String, Object> paramMap, Map<String, Object> resultMap, DynamicObject arcOrg, DynamicObject bookType) {
        try {
            // The period is normalised to "yyyy-MM" and stored as periodNew for later steps.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date period = parseSpecialDate(paramMap.get("period").toString());
            String periodNewString = sdf.format(period);
            paramMap.put("periodNew", periodNewString);

            Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
            // Both month bounds are inclusive, so any closure record in the same month for this
            // org and book type counts as a match.
            QFilter archivalQFilter = new QFilter("eafc_period", ">=", periodStartAndEnd[0])
                    .and("eafc_period", "<=", periodStartAndEnd[1])
                    .and("eafc_arcorg", "=", arcOrg.getLong("id"))
                    .and("eafc_book_type", "=", bookType.getLong("id"));
            boolean ifExist = QueryServiceHelper.exists("eafc_archive_closure", archivalQFilter.toArray());
            //不存在，新增一条归档月结数据
            if (!ifExist) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_closure");
                dynamicObject.set("eafc_arcorg", arcOrg.get("id"));
                dynamicObject.set("eafc_book_type", bookType.get("id"));
                dynamicObject.set("eafc_period", period);
                dynamicObject.set("eafc_archived_status", "0");
                dynamicObject.set("eafc_archive_time", new Date());
                // 保存修改后的值
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                return null;
            } else {
                //修改月结记录
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_closure", archivalQFilter.toArray());
                // Only status "1" blocks archiving. A new record is created with status "0".
                if (!"1".equals(dynamicObject.getString("eafc_archived_status"))) {
                    dynamicObject.set("eafc_archive_time", new Date());
                    // 保存修改后的值
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    return null;
                } else {
                    resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
                    resultMap.put("description", "数据已封档，无法进行归档操作！");
                    LOGGER.info("文件当前组织+机构+属期已封档，归档失败，返回:{}", resultMap);
                    return resultMap;
                }
            }
        } catch (Exception e) {
            //封档后生成日志失败
            LOGGER.info("封档后生成日志失败：", e);
            return null;
        }
    }

	public void updateDetailAndLog(Map<String, Object> paramMap) {
		// 批次汇总处理作为主日志
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"),
				"eafc_archive_log");
		dynamicObject.set("org", paramMap.get("org"));
		dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
		dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
		dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
		// The batch number is required here. A missing value throws on toString.
		dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
		// The main log period comes from "periodNew", while the detail rows below use "period".
		dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("periodNew") + ""));
		dynamicObject.set("eafc_total", 0);
		dynamicObject.set("eafc_fail", 0);
		dynamicObject.set("eafc_main_count", 0);
		dynamicObject.set("eafc_main_ok_count", 0);
		dynamicObject.set("eafc_main_fail_count", 0);
		dynamicObject.set("eafc_append_count", 0);
		dynamicObject.set("eafc_append_ok_count", 0);
		dynamicObject.set("eafc_append_fail_count", 0);
		dynamicObject.set("eafc_refbill_count", 0);
		dynamicObject.set("eafc_ref_ok_count", 0);
		dynamicObject.set("eafc_ref_fail_count", 0);
		dynamicObject.set("eafc_bytediffer_count", 0);
		dynamicObject.set("eafc_creator", paramMap.get("archivist"));
		// The "integrate" source is stored as "2". Every other source value is stored as given.
		dynamicObject.set("eafc_source_system",
				!"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
		dynamicObject.set("eafc_progress", "100%");
		dynamicObject.set("modifytime", new Date());

		// 根据上传xml数据生成日志附表
		DynamicObject[] xmlDynamicObjects = BusinessDataServiceHelper.load("eafc_upload_xml",
				"eafc_period,eafc_businesstype",
				new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).toArray());
		for (DynamicObject xmlDynamicObject : xmlDynamicObjects) {
			// 数据归档日志明细
			DynamicObject logDetailDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
			logDetailDynamicObject.set("org", paramMap.get("org"));
			logDetailDynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
			logDetailDynamicObject.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
			logDetailDynamicObject.set("eafc_book_type", dynamicObject.get("eafc_book_type"));
			logDetailDynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
			logDetailDynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
			logDetailDynamicObject.set("eafc_source_system", dynamicObject.get("eafc_source_system"));
			logDetailDynamicObject.set("createtime", dynamicObject.get("createtime"));
			logDetailDynamicObject.set("modifytime", dynamicObject.get("modifytime"));
			logDetailDynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
			logDetailDynamicObject.set("eafc_type", "1");
			logDetailDynamicObject.set("fpy_desc", "已封档，无法接收数据");
			String periodNew = PeriodUtils.formatPeriodNew(paramMap.get("period") + "");
			logDetailDynamicObject.set("fpy_desc_tag", "归档组织为：" + dynamicObject.get("eafc_arcorg.name")
					+ "，机构/问题为：" + paramMap.get("bookTypeName")
					+ "，属期为：" + periodNew
					+ "的数据已封档，无法接收数据");
			// 业务对象
			DynamicObject bookTypedynamicObject = BusinessDataServiceHelper.loadSingle("eafc_business_type",
					new QFilter("eafc_businesstype", "=", Integer.valueOf(xmlDynamicObject.getString("eafc_businesstype"))).toArray());
			logDetailDynamicObject.set("eafc_business", bookTypedynamicObject.getLong("id"));
			boolean exists = QueryServiceHelper.exists("fpy_upload_xml_data", new QFilter("fpy_xmlid", "=", Long.valueOf(xmlDynamicObject.getLong("id")))
					.and(new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"))).toArray());
			if (exists) {
				// Existing detail rows with the same batch and unique id are deleted before the
				// new row is saved. Running the batch again therefore replaces its rows instead of
				// duplicating them.
				DynamicObject xmlData = BusinessDataServiceHelper.loadSingle("fpy_upload_xml_data", new QFilter("fpy_xmlid", "=", Long.valueOf(xmlDynamicObject.getLong("id"))).and(new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"))).toArray());
				logDetailDynamicObject.set("eafc_uniqueid", xmlData.get("fpy_uniqueid"));
				// 删除同批次同唯一标识的已有日志明细
				QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
						.and(new QFilter("eafc_uniqueid", "=", xmlData.get("fpy_uniqueid")));
				if (QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray())) {
					DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { logDetailDynamicObject });
		}

		// 查询本批次日志明细
		QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
				qFilter1.toArray(), null, -1);

		List<DynamicObject> dynamicObjects = Lists.newArrayList();
		// 总主表数量-已归档个数
		dynamicObject.set("eafc_main_count", primaryKeys.size());
		dynamicObject.set("eafc_main_ok_count", primaryKeys.size());
		// Keys are queried in chunks of at most 10000 per "in" filter. A remainder under 10000 is
		// queried in one pass, which ends the loop. With 25000 keys the passes take 10000, then
		// 10000, then the last 5000.
		while (primaryKeys.size() > 0) {
			if (primaryKeys.size() < 10000) {
				dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
						"id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
						new QFilter[] { new QFilter("id", "in", primaryKeys) }));
				break;
			}
			List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
			dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
					"id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
					new QFilter[] { new QFilter("id", "in", subPrimaryKeys) }));
			primaryKeys.removeAll(subPrimaryKeys);
		}
		Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream()
				.filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")))
				.collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
		Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream()
				.filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status")))
				.collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
		StringBuilder descSb = new StringBuilder();
		// If any detail row has the failure status, the description lists only the failing
		// business types and the log takes the failed status. Otherwise it lists the archived
		// ones.
		if (failCollect.size() > 0) {
			// Rows grouped under business id 0 are left out, and types are listed by ascending id.
			// Two types with 3 and 2 rows give ",A[3件],B[2件]".
			List<Long> list = failCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
			for (Long key : list) {
				descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append("件]");
			}
			dynamicObject.set("eafc_status", ArchiveLogStatusEnum.VAR_3.getStatus());
		} else {
			List<Long> list = successCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
			for (Long key : list) {
				descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(successCollect.get(key).size()).append("件]");
			}
		}
		// Drops the leading comma. The description is empty when no type was listed.
		dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	/**
	 * Inspection and auto volume run on the calling thread. The wanted-data comparison and status
	 * push are handed to pools that carry the request context, so they may still be running when
	 * the finally block marks the task done.
	 */
	public void afterArchived(Map<String, Object> paramMap) {
		String batchNumber = (String) paramMap.get("batchNumber");
		try {
			LOGGER.info("接收文件结束,批次号：{}", batchNumber);

			// 执行四性检测并自动成卷
			startInspectAndAutoVolume(paramMap);

			// 待收数据对比
			ThreadPools.executeOnceIncludeRequestContext("ShouldCollectDataHelper",
					() -> ShouldCollectDataHelper.synToShouldDiff(batchNumber));

			// 推送数据接收情况
			ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
				// Works on a copy so that "process" = "2" is not written into the caller's map.
				Map<String, Object> newParamMap = Maps.newHashMap(paramMap);
				newParamMap.put("process", "2");

				if (!"integrate".equals(newParamMap.get("dataSource"))) {
					PushStatusService.pushStatus(newParamMap);
				} else {
					// 推送一体化
					PushStatusService.pushIntegrateStatus(newParamMap);
				}
			});
		} catch (Exception e) {
			LOGGER.error("解析完成后出错", e);
		} finally {
			// The task is always set to 100% and the finished status, even when an earlier step
			// threw.
			ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_9.getValue(), batchNumber, null);
			LOGGER.info("归档完成：" + batchNumber);
		}
	}

	/**
	 * Returns an error map when the batch number is empty or the org is not found. It returns an
	 * empty map when inspection throws. It reports success once inspection has finished, even if
	 * later steps inside the lock failed, because those failures are only logged.
	 */
	public Map<String, Object> startInspectAndAutoVolume(Map<String, Object> paramMap) {
		String batchNo = (String) paramMap.get("batchNumber");
		Map<String, Object> resultMap = new HashMap<>(2);
		if (StringUtils.isEmpty(batchNo)) {
			resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
			resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
			LOGGER.info("执行四性检测失败，批次号为空：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			return resultMap;
		}

		// 按账簿编号获取归档组织
		DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
		if (arcOrg == null) {
			resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
			resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
			LOGGER.info("执行四性检测失败，组织编号为空：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			return resultMap;
		}
		Long arcOrgId = arcOrg.getLong("id");
		DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
		// These entries are read later by syncUpdateStatusTask through the same map, so they must
		// be set before that call.
		paramMap.put("orgId", org.getLong("id"));
		paramMap.put("arcOrgId", arcOrgId);

		try {
			// 检测封装数据
			InspectInfo inspectInfo = new InspectInfo();
			inspectInfo.setInspectUser(String.valueOf(paramMap.get("archivist")));
			inspectInfo.setBatchNo(batchNo);
			inspectInfo.setOrg(arcOrgId);
			inspectInfo.setLogId(paramMap.get("logId"));
			inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
			inspectInfo.setDataSource("1");
			inspectInfo.setBookTypeId((Long) paramMap.get("bookType"));

			//进行四性检测
			AbstractDoInspect.startInspect(inspectInfo);
		} catch (Exception e) {
			LOGGER.error("四性检测期间出错", e);
			return resultMap;
		}

		// One lock per archive org keeps auto volume and status sync for the same org from running
		// concurrently. It is released in the finally block.
		DLock dLock = DLock.create("EAFC_ORG:" + arcOrgId);
		dLock.lock();
		try {
			LOGGER.info("自动组卷开始：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			// 判断是否启用登记确认
			if (RegisterConfirmService.isRegisterConfirmEnabled()) {
				LOGGER.info("已启用登记确认参数，跳过自动组卷，批次号：{}", batchNo);
			} else {
				// 自动成卷
				autoVolume(paramMap);
			}
			LOGGER.info("自动组卷结束：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);

			// 判断是否启用【统一接入】参数
			if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
				LOGGER.info("同步文档中心开始：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
				// 向文档中心同步
				syncDocCenter(paramMap);
				LOGGER.info("同步文档中心结束：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			}

			// 同步更新状态任务启动
			syncUpdateStatusTask(paramMap);
			// A failure here is logged on its own and does not stop the success result.
			try {
				updateStatusToNormal(paramMap);
			} catch (Exception e) {
				LOGGER.error("将当前状态设置为正常方法出错", e);
			}
		} catch (Exception e) {
			LOGGER.error("自动组卷期间出错", e);
		} finally {
			dLock.unlock();
		}
		resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
		resultMap.put("description", ResManager.loadKDString("检测成功", "FileHandleServiceImpl_12", "eafc-collect", new Object[0]));
		return resultMap;
	}

	/**
	 * Covers only base bills of this batch, archive org and book type whose business number is in
	 * the voucher list. Failures are logged as warnings and never reach the caller.
	 */
	public void syncUpdateStatusTask(Map<String, Object> paramMap) {
		try {
			// 凭证关联的业务类型
			BusinessTypeDto pzBusNumDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
			List<String> relationBusNums = pzBusNumDto.getRelationBusNums();
			String batchNumber = (String) paramMap.get("batchNumber");
			LOGGER.info("更新文件的状态 批次号:{}", batchNumber);
			Long arcOrgId = (Long) paramMap.get("arcOrgId");
			Long bookTypeId = (Long) paramMap.get("bookType");
			QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
					.and("eafc_business", "is not null", null)
					.and(new QFilter("eafc_arcorg.id", "=", arcOrgId))
					.and(new QFilter("eafc_book_type.id", "=", bookTypeId))
					.and(new QFilter("eafc_business.number", "in", EafcCollectConstant.BUSINESS_TYPE_PZ_LIST));

			List<DynamicObject> baseList = QueryServiceHelper.query("eafc_base_bill", "id,eafc_business.number", fileFilter.toArray());
			List<DynamicObject> invoiceVouList = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());
			List<DynamicObject> invoiceBillList = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());

			List<Long> voucherIds = new ArrayList<>();
			List<Long> billIds = new ArrayList<>();
			List<Long> bankIds = new ArrayList<>();
			List<Long> cusIds = new ArrayList<>();
			// A set, because the same invoice id can come from both the voucher-invoice and
			// bill-invoice tables.
			Set<Long> invoiceIds = new HashSet<>();
			if (!baseList.isEmpty()) {
				// Splits the bills into vouchers (PZ), bills (DY) and bank records (HD). The ids
				// of types related to PZ are collected separately and can overlap with these
				// lists.
				voucherIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("PZ")).map(item -> item.getLong("id")).collect(Collectors.toList());
				billIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("DY")).map(item -> item.getLong("id")).collect(Collectors.toList());
				bankIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("HD")).map(item -> item.getLong("id")).collect(Collectors.toList());
				cusIds = baseList.stream().filter(item -> relationBusNums.contains(item.getString("eafc_business.number"))).map(item -> item.getLong("id")).collect(Collectors.toList());
			}

			if (!invoiceVouList.isEmpty()) {
				invoiceIds.addAll(invoiceVouList.stream().map(item -> item.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
			}
			if (!invoiceBillList.isEmpty()) {
				invoiceIds.addAll(invoiceBillList.stream().map(item -> item.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
			}

			List<ArcBaseDto> baseDtoList = new ArrayList<>();
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("DY", billIds));
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("HD", bankIds));
			// Invoice ids are merged from both invoice tables before packaging, so each invoice is
			// handled once.
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("FP", new ArrayList<>(invoiceIds)));
			BusRelationHelper.syncVoucherRelStatus(baseDtoList);
			ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(invoiceIds), cusIds);
		} catch (Exception e) {
			LOGGER.warn("syncUpdateStatusTask方法执行出错! ", e);
		}
	}

  /**
   * Resets the inspection result of the batch's files to normal, marks files without a finished
   * check result as passed and syncs the updated file records page by page.
   */
  @Override
  public void updateStatusToNormal(Map<String, Object> paramMap) {
    ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
    String batchNumber = (String)paramMap.get("batchNumber");
    LOGGER.info("将当前状态设置为正常 批次号:{}", batchNumber);
    Long arcOrgId = (Long)paramMap.get("arcOrgId");
    ArchiveUtil.setDefaultInspectResult(batchNumber, arcOrgId, Boolean.TRUE);
    List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
    // Only files of this batch that have a business reference and are in data status VAR_12 are
    // selected.
    QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber).and("eafc_business", "is not null", null)
        .and("eafc_data_stauts", "in", filterDataStatus);
    List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
    // Ids are handled in pages of 10000, so each load and sync covers at most that many records.
    DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds, 10000, new HashMap<>());
    dataHelper.execProvidePager(new IDataPagerExec<Object>() {
      @Override
      public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
        DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill",
            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,"
                + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,"
                + "eafc_sign_status,eafc_entity_status",
            new QFilter[] {new QFilter("id", "in", idList)});
        // A page loads nothing if its records were removed after the id query, and then nothing is
        // synced.
        if (fileList.length == 0) {
          LOGGER.info("将当前状态设置为正常 批次号:{},文件数为0", batchNumber);
          return;
        }
        for (DynamicObject file : fileList) {
          String checkResult = file.getString("eafc_check_result");
          String inspectStatus = file.getString("eafc_inspect_status");
          LOGGER.info("四性检测检测结果描述:{},检测状态:{}", checkResult, inspectStatus);
          // Missing, blank, single-space and localized "in progress" results all count as passed.
          // The label is compared in the current language, so a value stored under another
          // language will not match.
          if (StringUtils.isEmpty(checkResult) || ResManager.loadKDString("检测中", "FileHandleServiceImpl_13",
              "eafc-collect", new Object[0]).equals(checkResult) || " ".equals(checkResult)) {
            file.set("eafc_check_result", ResManager.loadKDString("检测通过", "FileHandleServiceImpl_14", "eafc-collect",
                new Object[0]));
          }
        }
        if (fileList.length > 0) {
          VolumeUtil.syncBaseBillData(fileList);
        }
      }
    });
    // This count is of the ids queried, not of the files whose check result was changed.
    LOGGER.info("当前状态已设置为正常 批次号:{},文件数量:{}", batchNumber, fileIds.size());
  }

    /**
     * Reverse archive for one org, book and period. paramMap is filled in place with the resolved
     * org, book type and period values, which later steps read. The reply always carries errcode
     * and description, and a data list when some bills could not be deleted.
     */
    @Override
    public Map<String,Object> isRepeatArchive(Map<String,Object> paramMap) throws ParseException{
        // A batch number is generated only when the caller gives none. It tags the file-deletion
        // log lines.
        if (StringUtil.isEmpty(paramMap.get("batchNumber"))){
            paramMap.put("batchNumber", UUID.randomUuid());
        }
        LOGGER.info("开始反归档："+paramMap);
        // This runs before any lookup, so the org and book queries below see its result.
        convertOrgAndBookType(paramMap);
        Map<String,Object> resultMap = new HashMap<>();
        // 获取业务组织
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber( paramMap.get("accountBookNo").toString());
        if (arcOrg == null) {
            resultMap.put("errcode",ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }
        // 账簿
        DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String) paramMap.get("institutionIssuesNo"), (String) paramMap.get("institutionIssuesName"));
        // A missing book type returns the same error code and text as a missing org.
        if (bookType == null){
            resultMap.put("errcode",ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }

        DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
        paramMap.put("arcOrgId", arcOrg.get("id"));
        paramMap.put("arcOrgName", arcOrg.get("name"));
        paramMap.put("arcOrg", arcOrg);
        if (null != generalOrg){
            paramMap.put("generalOrg", generalOrg);
        }
        paramMap.put("org",org);
        paramMap.put("orgId", org.get("id"));
        paramMap.put("bookTypeObj",bookType);
        paramMap.put("bookType", bookType.get("id"));
        paramMap.put("bookTypeName", bookType.get("name"));

        // 封档后，不可删除
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date period = parseSpecialDate(paramMap.get("period").toString());
            String periodNewString = sdf.format(period);
            paramMap.put("periodNew",periodNewString);
            // The bounds cover the whole month of the given period, so any closure row stored with
            // a day inside that month matches.
            Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
            QFilter archivalQFilter = new QFilter("eafc_period", ">=", periodStartAndEnd[0])
                    .and("eafc_period", "<=", periodStartAndEnd[1])
                    .and("eafc_arcorg", "=", arcOrg.getLong("id"))
                    .and("eafc_book_type", "=", bookType.getLong("id"));
            boolean ifExist = QueryServiceHelper.exists("eafc_archive_closure", archivalQFilter.toArray());
            // If no closure row exists for this org, book and month, one is created with status
            // "0". Only status "1" on an existing row blocks the operation.
            if (!ifExist){
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_closure");
                dynamicObject.set("eafc_arcorg",arcOrg.get("id"));
                dynamicObject.set("eafc_book_type",bookType.get("id"));
                dynamicObject.set("eafc_period", period);
                dynamicObject.set("eafc_archived_status","0");
                dynamicObject.set("eafc_archive_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
            else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_closure", archivalQFilter.toArray());
                if ("1".equals(dynamicObject.getString("eafc_archived_status"))){
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description","数据已封档，无法进行反归档操作！");
                    LOGGER.info("文件当前组织+机构+属期已封档，反归档失败，返回:{}",resultMap);
                    return resultMap;
                }

            }
        }catch (Exception e){
            LOGGER.info("封档后生成日志失败：",e);
        }

        // The switch is read once, with false as the default. It decides between queued and
        // synchronous handling for the whole call.
        boolean queueSwitch = Boolean.parseBoolean(ConfigHelper.getValueIfEmpty("delete_task_queue_switch", "false"));
        // 若非请求任务，检测任务模式
        if (!("true".equals(paramMap.get("requestTask")))){
            if (!queueSwitch){
                // 判断组织+机构+属期下是否有正在归档的任务
                if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_wait_list") > 0){
                    String[] logIds = CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list");
                    Date[] periods = VolumeUtil.getDateMonthStartAndEnd(PeriodUtils.formatPeriod(paramMap.get("period") + ""));
                    if (QueryServiceHelper.exists("eafc_archive_log"
                            , new QFilter[]{new QFilter("id", "in", Arrays.stream(logIds).map(Long::parseLong)
                                    .toArray()), new QFilter("fpy_request_type", "=", EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue())
                                    , new QFilter("eafc_arcorg.id", "=", arcOrg.get("id")), new QFilter("eafc_book_type.id", "=", bookType.get("id")),
                                    new QFilter("eafc_period", ">=", periods[0]), new QFilter("eafc_period", "<=", periods[1])})){
                        resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description","该组织+机构+属期存在正在归档的任务，请稍候再执行");
                        LOGGER.info("该组织+机构+属期存在正在归档的任务，反归档失败，返回:{}",resultMap);
                        return resultMap;
                    }
                }

                // 并发控制检测
                String formatCheckConflictValue = String.format("%s_%s_%s_1", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", ""));
                if (CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_exec_set", formatCheckConflictValue) ||
                        CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_wait_set", formatCheckConflictValue)){
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description","该组织+机构+属期存在正在归档的任务，请稍候再执行");
                    LOGGER.info("该组织+机构+属期存在正在归档的任务，反归档失败，返回:{}",resultMap);
                    return resultMap;
                }
                // 增加至并发检测集合
                CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set", String.format("%s_%s_%s_2", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", "")));
            }

            // 记录任务开始
            deleteTaskStart(paramMap);
            // 增加至等待list
            if (queueSwitch){
                addTaskCache(paramMap.get("logId"));
                resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                resultMap.put("description","反归档成功");
                return resultMap;
            }
        }

        // The task runs on a pool of 10 threads. The map it returns is the same resultMap object
        // as the one filled above.
        Future<?> submit = ExecutorServiceUtil.getOrCreateExecutor("isRepeatArchiveThread", "isRepeatArchiveThread_threads", "10").submit(() -> {
            Object taskId = null;
            Set<Long> relVolumeIds = new HashSet<>();
            List<Long> relBoxIds = new ArrayList<>(16);
            Map<String, List<Object>> attachmentInterIdsMap = new HashMap<>(16);
            List<String> attachmentPaths = Lists.newArrayList();
            manualAttachUrlsMap = new HashMap<>(16);
            // A distributed lock keyed by archive org id serializes reverse archives of the same
            // org across nodes. It is held through deletion, volume update and attachment-panel
            // cleanup, and released in the outer finally even when the work throws.
            DLock dLock = DLock.create("EAFC_ORG_IS_REPEAT_ARCHIVE:" + arcOrg.getString("id"));
            dLock.lock();
            try {
                try {
                    // 需要改变绑定关系的单据集合
                    List<ArcBaseDto> relBaseDtoList = new ArrayList<>();
                    //记录删除任务
                    DynamicObject logObj = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
                    taskId = logObj.get("id");
                    // The log is saved as VAR_4 before any deletion, so the in-progress state is
                    // visible while the work runs. It ends as VAR_5 on success or VAR_6 on
                    // exception.
                    logObj.set("eafc_status", EafcArchiveLogConstant.Status.VAR_4.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{logObj});
                    List<DynamicObject> delObjs = Lists.newArrayList();
                    List<DynamicObject> delFailObjs = Lists.newArrayList();
                    List<DynamicObject> delFailResObjs = Lists.newArrayList();
                    Set<String> notExistBillIds = Sets.newHashSet();
                    // done is increased only by the voucher-by-period path. Other business types,
                    // and the billids mode, report 0.
                    int done = 0;
                    // There are two modes. With no billids, each comma-separated business type is
                    // deleted by period. With billids, only the listed unique ids of a single
                    // business type are deleted.
                    if (StringUtil.isEmpty(paramMap.get("billids"))) {
                        String businessTypes = paramMap.get("businessType").toString();
                        // A blank or non-numeric code throws here. The catch at 464 marks the task
                        // failed.
                        String[] split = businessTypes.split(",");
                        // 支持多个类型
                        for (String businessType : split) {
                            int business = Integer.parseInt(businessType);
                            // 2按1处理，4按3处理
                            if (business == 2 ) {
                                business = 1;
                            } else if (business == 4 ) {
                                business = 3;
                            }
                            DynamicObject businessTypeObject = getBusinessType(business);
                            // In period mode, types 3 and 13 are skipped entirely, and 15 is
                            // skipped at 281. Only type 1 takes the paged voucher path.
                            if (3 != business && 13 != business) {
                                if (1 == business){
                                    // Vouchers whose source system equals the localized "手工" text
                                    // are excluded, as are rows with data status "9".
                                    QFilter qFilter5 = new QFilter("eafc_period_new","=",PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                            .and("eafc_data_stauts","!=", "9")
                                            .and("eafc_arcorg.id","=",paramMap.get("arcOrgId"))
                                            .and("eafc_book_type","=",paramMap.get("bookType"))
                                            .and("eafc_source_system","!=",ResManager.loadKDString("手工","FileHandleServiceImpl_15","eafc-collect",new Object[0]));
                                    // 凭证
                                    List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", qFilter5.toArray(), null, -1);
                                    // An atomic counter is used because the anonymous pager class
                                    // cannot reassign a local int.
                                    AtomicInteger voucherIdCount = new AtomicInteger();
                                    if (voucherIds.size() > 0){
                                        // The voucher ids are processed in pages, with 1000 passed
                                        // as the page size. Each page loads, filters and deletes
                                        // only its own vouchers.
                                        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
                                        dataHelper.execProvidePager(new IDataPagerExec<Object>(){
                                            @Override
                                            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                                                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("eafc_voucher",
                                                        EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{new QFilter("id", "in", idList)});
                                                List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                                // 过滤已冲销、已确认、生效中的 或是已入库
                                                List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                                                        , EafcBaseBillConstant.DataStauts.VAR_3.getValue()).contains(item.getString("eafc_data_stauts"))
                                                        || item.getString("fpy_storage_status").equals("2")
                                                        || "3".equals(item.getString("eafc_box_status")))
                                                        .collect(Collectors.toList());
                                                delFailObjs.addAll(voucherFilterList);
                                                voucherList.removeAll(voucherFilterList);
                                                // filter掉非当前数据源删除的单据
                                                List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                                        && !item.getString("eafc_source_system").equalsIgnoreCase(EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                                        .collect(Collectors.toList());
                                                delFailResObjs.addAll(voucherReFilterList);
                                                voucherList.removeAll(voucherReFilterList);
                                                // Volume relation ids are gathered before deletion
                                                // so the affected volumes can be recomputed at 477.
                                                voucherList.forEach((Consumer<DynamicObject>) item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                                // 删除单据
                                                deleteBill(voucherList, delObjs, attachmentInterIdsMap, attachmentPaths,relBoxIds);
                                                voucherIdCount.addAndGet(voucherList.size());
                                                // The page's id list is narrowed to the vouchers
                                                // that were actually deleted. This way the relation
                                                // clean-up below touches nothing that was kept.
                                                idList = voucherList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                                                List<Long> voucherIds = CollectionUtil.convertToLongList(idList);
                                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                                // Relation data is collected page by page and synced
                                                // once, after all business types, at 433.
                                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                                // 删除凭证-单据关系
                                                deleteVoucherBillRelation(idList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                                // 删除单据-银行关系-银行回单
                                                deleteVoucherBankRelation(idList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                                // 恢复发票状态，删除单据-发票关系
                                                deleteVoucherInvoiceRelation(idList, delObjs, attachmentPaths, relBoxIds, paramMap);
                                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                                deleteBillRelation(idList, paramMap);
                                            }
                                        } );
                                    }
                                    done += voucherIdCount.get();
                                    LOGGER.info("删除凭证"+voucherIdCount.get()+"条");
                                    // The archive number key is cleared for this business type
                                    // even when no voucher was deleted.
                                    deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                                }else if (15 != business ) {
                                    // 查询业务类型对应实体的单据
                                    String entityName = businessTypeObject.getString("eafc_billid");
                                    QFilter qFilter7 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                            .and("eafc_data_stauts", "!=", "9")
                                            .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                            .and("eafc_book_type", "=", paramMap.get("bookType"));
                                    // 银行流水/支付回单/银行回单 反归档数据过滤
                                    if (Arrays.asList(10,11,12,14).contains(business)) {
                                        // 数据类型
                                        if (StringUtil.isNotEmpty(paramMap.get("reportType"))) {
                                            qFilter7.and("eafc_type","=",paramMap.get("reportType"));
                                        }
                                        // 币别
                                        if (StringUtil.isNotEmpty(paramMap.get("currency"))) {
                                            String currency = paramMap.get("currency").toString().toUpperCase();
                                            // The currency is matched by number or by name after
                                            // upper-casing. If nothing matches, no currency filter
                                            // is added and all currencies are deleted.
                                            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
                                            if (currencyObject != null){
                                                qFilter7.and("eafc_currency","=",currencyObject.get("id"));
                                            }
                                        }
                                    }
                                    DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(entityName,EafcUtil.getAllFieldSql(entityName)
                                            , qFilter7.toArray());
                                    List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                    // 过滤已冲销、已确认、生效中的 或是已入库
                                    List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue()
                                            ,EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_3.getValue())
                                            .contains(item.getString("eafc_data_stauts"))
                                            || item.getString("fpy_storage_status").equals("2")
                                            || "3".equals(item.getString("eafc_box_status")))
                                            .collect(Collectors.toList());
                                    delFailObjs.addAll(voucherFilterList);
                                    voucherList.removeAll(voucherFilterList);
                                    // filter掉非当前数据源删除的单据
                                    List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                            && !item.getString("eafc_source_system").equalsIgnoreCase(EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                            .collect(Collectors.toList());
                                    delFailResObjs.addAll(voucherReFilterList);
                                    voucherList.removeAll(voucherReFilterList);
                                    voucherList.forEach((Consumer<DynamicObject>) item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                    // 删除单据
                                    if(voucherList.size() > 0) {
                                        deleteBill(voucherList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
                                    }
                                    deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                                }
                            }
                        }
                    } else {
                        int business = Integer.parseInt(paramMap.get("businessType").toString());
                        // 2按1处理，4按3处理
                        if (business == 2 ) {
                            business = 1;
                        } else if (business == 4 ) {
                            business = 3;
                        }
                        String[] billids = paramMap.get("billids").toString().split(",");
                        DynamicObject businessType = getBusinessType(business);
                        // From here on, paramMap's businessType holds the business type
                        // DynamicObject, not the code string. Any helper called later in this
                        // branch reads the object.
                        paramMap.put("businessType",businessType);
                        // 非发票
                        if(!"FP".equals(businessType.getString("number"))){
                            // 接口查询的单据
                            QFilter qFilter = (new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId")))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("eafc_data_stauts", "!=", "9")
                                    .and("eafc_business.id", "=", businessType.get("id"))
                                    .and("eafc_uniqueid", "in", billids);
                            // 支持多种单据按属期删除
                            if (EafcCollectConstant.DELETE_PERIOD_FILTER.contains(businessType.getString("number"))){
                                qFilter.and("eafc_period_new","=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
                            }
                            DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), qFilter.toArray());
                            List<DynamicObject> baseBillList = Lists.newArrayList(baseBillObjs);
                            // 接口传入单据但是系统不存在的关联单据提示
                            List<String> totalBillIds = Lists.newArrayList(billids);
                            List<String> existBillIds = baseBillList.stream().map(item -> item.getString("eafc_uniqueid")).collect(Collectors.toList());
                            totalBillIds.removeAll(existBillIds);
                            notExistBillIds = Sets.newHashSet(totalBillIds);
                            // 过滤已冲销、已确认的 或是已入库
                            List<DynamicObject> baseBillFilterList = baseBillList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(),  EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                                    .contains(item.getString("eafc_data_stauts"))
                                    || item.getString("fpy_storage_status").equals("2")
                                    || "3".equals(item.getString("eafc_box_status")))
                                    .collect(Collectors.toList());
                            delFailObjs.addAll(baseBillFilterList);
                            baseBillList.removeAll(baseBillFilterList);
                            // filter掉非当前数据源删除的单据
                            List<DynamicObject> baseBillReFilterList = baseBillList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                    && !item.getString("eafc_source_system").equalsIgnoreCase(EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                    .collect(Collectors.toList());
                            delFailResObjs.addAll(baseBillReFilterList);
                            baseBillList.removeAll(baseBillReFilterList);
                            // 移除已组卷的凭证数据
                            removeVolumedVoucherData(business, baseBillList, delFailObjs);
                            baseBillList.forEach(item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                            // This array can be empty, and the relation helpers below are still
                            // called with it.
                            Object[] baseBillIds = baseBillList.stream().map(DataEntityBase::getPkValue).toArray();
                            // 凭证
                            if (1 == business) {
                                List<Long> voucherIds = CollectionUtil.convertToLongList(baseBillIds);
                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                // 删除凭证-单据关系
                                deleteVoucherBillRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据-银行关系-银行回单
                                deleteVoucherBankRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 恢复发票状态，删除单据-发票关系
                                deleteVoucherInvoiceRelation(Arrays.asList(baseBillIds), delObjs, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                deleteBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 结算单
                            else if (3 == business) {
                                // 删除单据-凭证关系
                                softDeleteBillRelation("eafc_voucher_bill", "eafc_billid", baseBillIds, paramMap);
                                // 删除实单发票-结算单关系
                                deleteBillInvoiceRelation(Arrays.asList(baseBillIds), delObjs, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据-银行关系-银行流水
                                deleteBillBankRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                deleteBillRelation(Arrays.asList(baseBillIds), paramMap);
                                // Settlement bills also drop their custom-bill links, not just the
                                // voucher, invoice and bank ones.
                                deleteCustomBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 银行回单
                            else if( 13 == business){
                                // 软删除回单与凭证、单据的关系
                                softDeleteBillRelation("eafc_voucher_bank_receipt", "eafc_bankreceiptid", baseBillIds, paramMap);
                                softDeleteBillRelation("eafc_bill_bank_receipt", "eafc_bankreceiptid", baseBillIds, paramMap);
                            } else if( business >= 500){
                                // 删除自定义单据关系
                                deleteCustomCustomRelation(Arrays.asList(baseBillIds), paramMap);
                                // 删除自定义单据关系
                                deleteCustomBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 删除单据
                            deleteBill(baseBillList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
                        } else {
                            // 发票
                            QFilter qFilter = (new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId")))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("serial_no", "in", billids);
                            List<Object> invoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice", qFilter.toArray(), null,-1);
                            if (!invoiceIds.isEmpty()) {
                                // 删除实单发票-凭证关系
                                DeleteServiceHelper.delete("eafc_voucher_invoice", (new QFilter("eafc_invoiceid", "in", invoiceIds)).toArray());
                                // 删除实单发票-结算单关系
                                DeleteServiceHelper.delete("eafc_bill_invoice", (new QFilter("eafc_invoiceid", "in", invoiceIds)).toArray());
                                // 删除发票
                                deleteInvoice(invoiceIds, delObjs, attachmentPaths, relBoxIds);
                            }
                        }
                    }
                    // The sync runs once with every relation gathered across types and pages.
                    BusRelationHelper.syncVoucherRelStatus(relBaseDtoList);
                    // 保存删除明细
                    saveDeleteDetailLog(delObjs, delFailObjs, notExistBillIds, paramMap, delFailResObjs);
                    // 删除单据日志记录
                    BehaviorSaveService.saveBehavior(delObjs.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_0.getValue());
                    // 删除后处理
                    afterDelete(delObjs);
                    // 影响盒子状态更新
                    BoxUtil.updateBoxNum(relBoxIds);
                    // 删除当期下的差异明细
                    deleteDiffDetail(paramMap, delObjs);
                    // 更新反归档任务状态
                    deleteTaskUpdate(paramMap, taskId,done, EafcArchiveLogConstant.Status.VAR_5.getValue(),"");
                    // 保存集成日志需要放在更新反归档任务状态后
                    saveIntegrateDeleteLog(paramMap);
                    resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                    resultMap.put("description","反归档成功");
                    // Only rows that were locked by status, storage or box go into delFailObjs,
                    // and they alone turn the reply into a partial failure listing each billid.
                    // Rows skipped for another data source sit in delFailResObjs and only reach
                    // the detail log.
                    if (delFailObjs.size() > 0){
                        List<Map<String,String>> failList = Lists.newArrayListWithExpectedSize(16);
                        for (DynamicObject failObj : delFailObjs) {
                            String desc = getDelArchiveFailDescription(failObj);
                            Map<String,String> failMap = Maps.newHashMap();
                            failMap.put("billid",failObj.getString("eafc_uniqueid"));
                            failMap.put("message",desc);
                            failList.add(failMap);
                        }
                        resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description","反归档部分失败。");
                        resultMap.put("data",failList);
                    }

                }catch (Exception e1){
                    LOGGER.info("反归档失败：",e1);
                    if (null != taskId) {
                        deleteTaskUpdate(paramMap, taskId,0, EafcArchiveLogConstant.Status.VAR_6.getValue(),e1.getMessage());
                    }
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description",String.format(ErrorType.DEAL_DELETE_FAIL.getDescription(),e1.getMessage()));
                }
                // This test must stay in step with the literals at 449 and 460. A partial failure
                // still counts as success here, so volume status and attachment-panel cleanup run
                // for the rows that were deleted. Only a caught exception, which rewrites the
                // description, turns cleanup off.
                boolean isSuccess = ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode")) ||
                        "反归档部分失败。".equals(resultMap.get("description"));
                if (isSuccess && relVolumeIds.size() > 0){
                    try{
                        LOGGER.info("开始更新案卷状态,relVolumeIds:{}",relVolumeIds);
                        // A failed volume update is only logged and does not change the reply.
                        updateVolumeStatus(relVolumeIds);
                    }catch(Exception e1){
                        LOGGER.info("更新案卷状态失败：",e1);
                    }
                }

                // 删除业务单据附件面板上的附件
                TXHandle tx = TX.requiresNew();
                try {
                    if (isSuccess && attachmentInterIdsMap.size() > 0){
                        for (Map.Entry<String, List<Object>> entry : attachmentInterIdsMap.entrySet()) {
                            String formId = entry.getKey();
                            List<Object> attachmentInterIds = entry.getValue();
                            if (CollectionUtils.isNotEmpty(attachmentInterIds)) {
                                for (Object pkId : attachmentInterIds) {
                                    // For each bill, the URLs recorded for manual attachments are
                                    // kept, and every other panel attachment is removed.
                                    Set<String> excludeUrls = manualAttachUrlsMap != null
                                            ? manualAttachUrlsMap.getOrDefault(pkId.toString(), Collections.emptySet())
                                            : Collections.emptySet();
                                    ArchiveAttachmentHelper.removeAttachmentByPkIdExcludeUrls(formId, pkId, excludeUrls);
                                }
                                LOGGER.info("删除附件面板上的附件数据(保留手工附件),formId:{},FInterID:{}", formId, attachmentInterIds);
                            }
                        }
                    }
                }catch (Exception e2){
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：",e2);
                }finally {
                    if (tx != null){
                        tx.close();
                    }
                }
                // 批量删除文件
                ThreadPools.executeOnceIncludeRequestContext("deleteFileThread", () -> {
                    if (attachmentPaths.size() > 0) {
                        LOGGER.info("开始删除文件,批次号:{},文件数量:{}", paramMap.get("batchNumber"), attachmentPaths.size());
                        // 使用CountDownLatch同步等待所有删除任务完成
                        CountDownLatch latch = new CountDownLatch(attachmentPaths.size());
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        // Each path is deleted on a separate pool named isRepeatArchive with 10
                        // threads. This keeps file I/O off the isRepeatArchiveThread pool that
                        // runs the main task.
                        attachmentPaths.forEach(path -> ExecutorServiceUtil.getOrCreateExecutor("isRepeatArchive", "isRepeatArchive_threads", "10").execute(() -> {
                            try {
                                attachmentFileService.delete(path);
                                LOGGER.info("删除文件成功,批次号:{},文件路径:{}",paramMap.get("batchNumber"),path);
                            } finally {
                                latch.countDown();
                            }
                        }));
                        // 等待所有文件删除任务完成（最长7天）
                        try {
                            // The wait is bounded to 7 days. A timeout is only logged, and deletes
                            // still in flight are not cancelled.
                            boolean finished = latch.await(7, TimeUnit.DAYS);
                            if (!finished) {
                                LOGGER.warn("删除文件等待超时,批次号:{}", paramMap.get("batchNumber"));
                            } else {
                                LOGGER.info("结束删除文件,批次号:{}", paramMap.get("batchNumber"));
                            }
                        } catch (InterruptedException e3) {
                            LOGGER.error("latch await fail", e3);
                            // Restores the interrupt flag that await cleared, so the pool thread
                            // can see it.
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }finally {
                // The lock is released, and in queue mode the task is taken off the cache list,
                // whether the work succeeded or threw.
                dLock.unlock();
                // 移除缓存中的任务
                if (queueSwitch){
                    removeTaskCache(paramMap.get("logId"));
                }
            }
        });
        // In queue mode the reply does not wait for the submitted task, so success here means only
        // that the work was handed off.
        if (queueSwitch){
            resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
            resultMap.put("description","反归档成功");
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        } else {
            try {
                // In synchronous mode the caller waits at most 86400 seconds, which is 24 hours.
                // On timeout or failure a failure reply is returned, but the submitted task is not
                // cancelled.
                Map<String,Object> result = (Map<String, Object>) submit.get(86400L, TimeUnit.SECONDS);
                LOGGER.info("反归档返回:{}",result);
                return result;
            } catch (Exception e) {
                LOGGER.error("获取反归档结果失败", e);
                resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                resultMap.put("description","获取反归档结果失败，请重新执行");
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }finally {
                // 移除并发检测集合中的任务
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", String.format("%s_%s_%s_2", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", "")));
            }
        }
    }

    private void removeVolumedVoucherData(int business, List<DynamicObject> baseBillList, List<DynamicObject> delFailObjs){

        // Business types 3 and 13 skip this filter, so their sealed rows stay in the list. For all
        // other types, rows whose data status is VAR_3 are moved into delFailObjs. They are added
        // there before being removed here, so the caller still sees which rows were refused.
        if(3 != business && 13 != business){
            // 已封档的数据，不允许进行删除
            List<DynamicObject> volumedFilterList = baseBillList.stream().filter(item ->
                    EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(item.getString("eafc_data_stauts"))
            ).collect(Collectors.toList());
            delFailObjs.addAll(volumedFilterList);
            // 剔除封档数据
            baseBillList.removeAll(volumedFilterList);
        }
    }

    /**
     * Takes the same distributed lock as addTaskCache, so the wait list, the execution list and
     * the conflict set are never changed at the same time.
     */
    private void removeTaskCache(Object logId) {
        //先移除执行队列
        DLock lock = DLock.create("ArchiveRequestTask_lock");
        lock.lock();
        try{
            CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_exec_list", logId+"");
            DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, "eafc_archive_log");
            // The conflict key is built from the log row. If the row is gone, only the
            // execution-list entry can be cleared.
            if(logObj != null){
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(logObj));
            }else{
                LOGGER.info("removeTaskCache: 归档日志不存在,logId:{},跳过冲突集合清理", logId);
            }
            LOGGER.info("从执行队列中移除成功,logId:{}", logId);
        }finally {
            lock.unlock();
        }

    }

    private void addTaskCache(Object logId) {
        DLock lock = DLock.create("ArchiveRequestTask_lock");
        lock.lock();
        try{
            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", logId+"");
            LOGGER.info("添加到待执行队列成功,logId:{}", logId);
        }finally {
            lock.unlock();
        }
    }

    /**
     * 将yyyy-MM格式的特殊日期解析为有效日期
     *
     * @param dateStr 输入的日期字符串，格式为yyyy-MM
     * @return 解析后的Date对象
     * @throws ParseException 当无法解析日期时抛出（如非数字格式）
     */
    public  Date parseSpecialDate(String dateStr) throws ParseException {
        // 1. 按"-"拆分，提取年份和月份
        String[] parts = dateStr.split("-");
        // Only the first two parts are read, so "2023-07-15" yields July and the day is ignored.
        if (parts.length < 2) {
            // 格式错误（如没有月份部分）
            throw new ParseException("Invalid date format. Expected yyyy-MM", 0);
        }

        String yearStr = parts[0];

        String monthStr = parts[1];

        // Non-digits are stripped from the month, so "2023-07abc" gives 7. A month with no digits
        // at all becomes an empty string, and the parse then fails.
        monthStr = monthStr.replaceAll("[^0-9]", "");

        // 2. 验证年份和月份是否为有效数字
        int year, month;
        try {
            year = Integer.parseInt(yearStr);
            month = Integer.parseInt(monthStr);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid number format in date", 0);
        }

        // The month is clamped instead of rejected: "2023-15" becomes December and "2023-00"
        // becomes January.
        if(month > 12) month = 12;

        if(month < 1) month = 1;

        // 4. 构造标准日期字符串（yyyy-MM-dd 00:00:00）
        String normalizedDate = String.format("%d-%02d-01 00:00:00", year, month);

        // 5. 使用SimpleDateFormat解析标准日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Always returns the first day of the month at midnight, in the default time zone.
        return sdf.parse(normalizedDate);
    }

    public  void updateDeleteDetailAndLog(Map<String, Object> paramMap, QFilter qFilter) {
        // The counters, status VAR_6 and progress are reset before any detail rows are written.
        // Later branches may overwrite the status.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("org", paramMap.get("org"));
        dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
        //机构/问题
        dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
        dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
        dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber").toString());
        dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("periodNew") + ""));
        dynamicObject.set("eafc_total", 0);
        dynamicObject.set("eafc_fail", 0);
        dynamicObject.set("eafc_main_count", 0);
        dynamicObject.set("eafc_main_ok_count", 0);
        dynamicObject.set("eafc_main_fail_count", 0);
        dynamicObject.set("eafc_append_count", 0);
        dynamicObject.set("eafc_append_ok_count", 0);
        dynamicObject.set("eafc_append_fail_count", 0);
        dynamicObject.set("eafc_refbill_count", 0);
        dynamicObject.set("eafc_ref_ok_count", 0);
        dynamicObject.set("eafc_ref_fail_count", 0);
        dynamicObject.set("eafc_bytediffer_count", 0);
        dynamicObject.set("eafc_creator", paramMap.get("archivist"));
        // The source "integrate" is stored as "2". Any other value is stored as given.
        dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
        dynamicObject.set("eafc_progress","100%");
        dynamicObject.set("modifytime",new Date());

        // 未指定单据id时，按业务类型逐个处理
        if(StringUtil.isEmpty(paramMap.get("billids"))){
            String businessTypes = paramMap.get("businessType").toString();
            String[] split = businessTypes.split(",");
            for (String businessType : split) {
                int business = Integer.parseInt(businessType);
                if (business == 2) {
                    business = 1;
                }else if(business == 4){
                    business = 3;
                }
                if(business == 99){
                    continue;
                }
                QFilter newQfilter = null;
                // The filter is copied on each pass so that one type's conditions do not carry
                // over into the next.
                newQfilter = qFilter.copy();
                newQfilter.and("eafc_business.eafc_businesstype", "=", business)
                        .and("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                        .and("eafc_data_stauts", "!=", "9");
                boolean baseBillExist = QueryServiceHelper.exists("eafc_base_bill", newQfilter.toArray());
                if(!baseBillExist){
                    LOGGER.info("当前组织+机构+属期+类型不存在数据");
                }else {
                    DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_business.id,eafc_uniqueid,eafc_file_code,eafc_file_sign", newQfilter.toArray());

                    for (DynamicObject baseBill : baseBills) {
                        updateInvoiceDeleteDetailAndLog(baseBill, paramMap, dynamicObject,true);
                    }
                }
            }
        }else {
            int business  = Integer.parseInt(paramMap.get("businessType").toString());
            if (business == 2) {
                business = 1;
            }else if(business == 4){
                business = 3;
            }
            String[] billids = paramMap.get("billids").toString().split(",");
            DynamicObject businessType = getBusinessType(business);
            // From here on, paramMap holds the business-type object instead of the numeric string.
            paramMap.put("businessType", businessType);
            // FP bills get no detail rows here. The run goes straight to the batch summary below.
            if (!"FP".equals(businessType.getString("number"))) {
                // This adds conditions to the caller's qFilter itself, not to a copy.
                qFilter.and("eafc_uniqueid", "in", billids).and("eafc_business.eafc_businesstype", "=", business).and("eafc_data_stauts", "!=", "9");
                boolean exists = QueryServiceHelper.exists("eafc_base_bill" , qFilter.toArray());
                if(!exists){
                    LOGGER.info("当前组织+机构+属期+类型+唯一id不存在数据");
                    // If no bill matches, the log is saved with status VAR_5 and the batch summary
                    // is skipped.
                    dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_5.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    return;
                }
                DynamicObject[] baseBills  = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_business.id,eafc_uniqueid,eafc_file_code,eafc_file_sign", qFilter.toArray());
                for (DynamicObject baseBill : baseBills) {
                    updateInvoiceDeleteDetailAndLog(baseBill, paramMap, dynamicObject, true);
                }
            }
        }
        // The summary counts every detail row of this batch, not only the rows written in this
        // call.
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        if(primaryKeys.size() == 0){
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_5.getValue());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return;
        }
        // The main count and the main success count are both set to the number of detail rows.
        dynamicObject.set("eafc_main_count",primaryKeys.size());
        dynamicObject.set("eafc_main_ok_count",primaryKeys.size());
        // Ids are queried in chunks of 10000. For example, 25000 ids give queries of 10000, 10000
        // and 5000.
        while (primaryKeys.size() > 0){
            if(primaryKeys.size() < 10000){
                dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name", new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            }
            List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
            dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name", new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
            primaryKeys.removeAll(subPrimaryKeys);
        }
        // Rows are grouped by business id. Only detail status VAR_3 counts as success and VAR_6 as
        // failure; all other statuses are left out of the description.
        Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        StringBuilder descSb = new StringBuilder();
        // If any failure exists, the description lists only the failures and the log status
        // becomes VAR_6. Otherwise it lists the successes.
        if(failCollect.size() > 0){
            // Business id 0 is left out. Ids are sorted so the description order stays the same
            // between runs.
            List<Long> list = failCollect.keySet().stream().filter(key1->key1!=0).sorted().collect(Collectors.toList());
            for (Long key : list) {
                descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append("件]");
            }
            dynamicObject.set("eafc_status", ArchiveLogStatusEnum.VAR_6.getStatus());
        }else{
            List<Long> list = successCollect.keySet().stream().filter(key1->key1!=0).sorted().collect(Collectors.toList());
            for (Long key : list) {
                descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name"))
                        .append("[").append(successCollect.get(key).size()).append("件]");
            }
        }
        // The leading comma is dropped, so a description reads like "A[3件],B[1件]".
        dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Writes one detail row per bill, with a fixed sealed-data message and type "3". Organisation,
     * book type, source and times are copied from the header log, so the caller must set those on
     * it first.
     */
    public  void updateInvoiceDeleteDetailAndLog(DynamicObject baseBill, Map<String, Object> paramMap, DynamicObject dynamicObject, boolean flag) {
        DynamicObject logDetailDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
        logDetailDynamicObject.set("org", paramMap.get("org"));
        logDetailDynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
        logDetailDynamicObject.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
        logDetailDynamicObject.set("eafc_book_type", dynamicObject.get("eafc_book_type"));
        logDetailDynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
        logDetailDynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
        logDetailDynamicObject.set("eafc_source_system", dynamicObject.get("eafc_source_system"));
        logDetailDynamicObject.set("createtime", dynamicObject.get("createtime"));
        logDetailDynamicObject.set("modifytime", dynamicObject.get("modifytime"));
        logDetailDynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
        logDetailDynamicObject.set("eafc_type", "3");
        logDetailDynamicObject.set("fpy_desc", "已封档，无法对数据进行反归档");
        String periodNew = PeriodUtils.formatPeriodNew(paramMap.get("period") + "");
        // This reads the archive organisation's name through the header log, which therefore needs
        // eafc_arcorg set as a reference.
        logDetailDynamicObject.set("fpy_desc_tag", "归档组织为："+dynamicObject.get("eafc_arcorg.name") +"，机构/问题为："+paramMap.get("bookTypeName")+"，属期为："+periodNew+"的数据已封档，无法对数据进行反归档");
        logDetailDynamicObject.set("eafc_business", baseBill.getLong("eafc_business.id"));
        logDetailDynamicObject.set("eafc_file_code", baseBill.get("eafc_file_code"));
        logDetailDynamicObject.set("eafc_file_sign", baseBill.get("eafc_file_sign"));
        // With flag set, any earlier row for the same batch and unique id is deleted before
        // saving. A rerun therefore keeps one row per bill. Without flag, no unique id is stored
        // and nothing is deleted.
        if (flag) {
            logDetailDynamicObject.set("eafc_uniqueid", baseBill.get("eafc_uniqueid"));
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_uniqueid", "=",baseBill.get("eafc_uniqueid"));
            if (QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray())) {
                DeleteServiceHelper.delete("eafc_archive_detail_log",logFilter.toArray());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{logDetailDynamicObject});
    }

    /**
     * 删除差异明细数据
     * 
     * @param paramMap 查询参数
     * @param delObjs 成功反归档的档案列表
     */
    void deleteDiffDetail(Map<String, Object> paramMap, List<DynamicObject> delObjs) {
        // Failures here are only logged, so the calling operation carries on whether or not the
        // diff rows were removed.
        try {
            if (delObjs == null || delObjs.isEmpty()) {
                LOGGER.info("无成功反归档的档案，跳过删除差异明细");
                return;
            }

            // Rows with no business, or with business DY, HD or FP, are excluded, and so are blank
            // unique ids.
            List<String> successUniqueIds = delObjs.stream()
                    .filter(obj -> {
                        // 只保留有业务类型且不是DY/HD/FP类型的记录
                        DynamicObject objBusiness = obj.getDynamicObject("eafc_business");
                        if (objBusiness == null) {
                            return false;
                        }
                        String objBusinessNumber = objBusiness.getString("number");
                        // 跳过DY/HD/FP类型
                        return !"DY".equals(objBusinessNumber) 
                                && !"HD".equals(objBusinessNumber) 
                                && !"FP".equals(objBusinessNumber);
                    })
                    .map(obj -> obj.getString("eafc_uniqueid"))
                    .filter(uid -> uid != null && !uid.isEmpty())
                    .collect(Collectors.toList());

            if (successUniqueIds.isEmpty()) {
                LOGGER.info("无有效的档案唯一ID，跳过删除差异明细");
                return;
            }

            // arcOrgId and bookType must be numeric. A missing or non-numeric value ends up in the
            // catch below.
            Long arcOrgId = Long.valueOf(paramMap.get("arcOrgId").toString());
            Long bookTypeId = Long.valueOf(paramMap.get("bookType").toString());
            String period = paramMap.get("period").toString();

            QFilter filter = new QFilter("eafc_arcorg", "=", arcOrgId);
            filter.and("eafc_book_type", "=", bookTypeId);
            // The raw period is compared with eafc_period without formatting, so the caller must
            // pass it in the stored form.
            filter.and("eafc_period", "=", period);
            filter.and("eafc_file_id", "in", successUniqueIds);
            DeleteServiceHelper.delete("fpy_eafc_diffdetail", new QFilter[]{filter});
            // This logs the number of ids requested, not the number of rows actually deleted.
            LOGGER.info("删除差异明细数据成功，删除记录数:{}", successUniqueIds.size());
        } catch (Exception e) {
            LOGGER.info("删除差异明细数据失败:{}", e);
        }
    }

    /**
     * 删除凭证与单据的关联关系，以及不再被其他凭证关联的非手工单据
     */
    private void deleteVoucherBillRelation(List<Object> idList, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        // This list can hold the same bill id more than once when two vouchers in idList share it.
        // The later "in" filter reads each id once either way.
        List<Object> delBillIds = Lists.newArrayList();
        if(idList.isEmpty()){
            return;
        }
        // 获取到所有的关联关系
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill", "id,eafc_billid,eafc_source_system,eafc_voucherid"
                , new QFilter[]{new QFilter("eafc_voucherid", "in", idList)});

        // Relations from another source system are dropped before grouping. A voucher whose
        // relations are all dropped gets no map entry and is skipped in the loop below, so nothing
        // of it is deleted.
        Map<Object, List<DynamicObject>> voucherBillMap = Arrays.stream(voucherBills)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

        // Bill id 0 marks a relation without a bill and is left out of both lookups.
        List<Object> allBillIds = new ArrayList<>();
        for (List<DynamicObject> voucherBillList : voucherBillMap.values()) {
            allBillIds.addAll(voucherBillList.stream()
                    .filter(voucherBill -> voucherBill.getLong("eafc_billid") != 0)
                    .map(voucherBill -> voucherBill.get("eafc_billid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的单据数据集合
        Set<Object> manualSourceBillIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他voucher是否存在关联需要删除的单据,如果关联直接跳过这个凭证的单据
        Set<Object> billIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBillIds.isEmpty()){
            // Bill ids are paged 1000 at a time so each "in" filter stays bounded. For example,
            // 2500 ids give pages of 1000, 1000 and 500. The two sets are filled across all pages
            // before any deletion starts.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBillIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询单据数据
                    DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});
                    // Bills collected or entered by hand are never deleted through a voucher, only
                    // unlinked from it.
                    manualSourceBillIds.addAll(Arrays.stream(billObjs)
                            .filter(bill -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bill.getString("eafc_source_system")))
                            .map(bill -> bill.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据单据的ids去查询凭证单据关联表是否还包含其他凭证的关联数据
                    DynamicObject[] otherVoucherBillRelations = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_voucherid,eafc_billid",
                            new QFilter[]{new QFilter("eafc_voucherid", "not in", idList),
                                    new QFilter("eafc_voucherid", "!=", 0L),new QFilter("eafc_billid", "in", batchIds)});
                    // A bill still linked to any voucher outside idList is kept, and only its
                    // relation to these vouchers is removed. Rows whose voucher id is 0 are not
                    // counted as another voucher. The check runs before any relation row is
                    // deleted and leaves out idList itself, so the deletions below cannot change
                    // its result.
                    billIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherBillRelations)
                            .map(rel -> rel.get("eafc_billid"))
                            .collect(Collectors.toSet()));
                }
            });
        }
        for (Object id : idList) {
            List<DynamicObject> voucherReBills = voucherBillMap.get(id);
            if(voucherReBills == null || voucherReBills.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(voucherReBills.get(0).getDataEntityType(),
                    voucherReBills.stream().map(voucherBill -> voucherBill.get("id")).toArray());

            // A bill is queued for deletion only when its id is non-zero, no voucher outside
            // idList still links to it, and its own source is not a manual one. In every other
            // case only the relation rows above are removed.
            List<DynamicObject> voucherBillObj = voucherReBills.stream()
                    .filter(voucherBill ->
                            voucherBill.getLong("eafc_billid") != 0 &&
                            !billIdsWithOtherRelations.contains(voucherBill.get("eafc_billid")) &&
                            !manualSourceBillIds.contains(voucherBill.get("eafc_billid"))
                    )
                    .collect(Collectors.toList());
            List<Object> billIds = voucherBillObj.stream()
                    .map(voucherBill -> voucherBill.get("eafc_billid"))
                    .collect(Collectors.toList());
            delBillIds.addAll(billIds);
        }

        // 过滤后为空则无需删除
        if(!delBillIds.isEmpty()){
            // 查询单据数据
            DynamicObject[] finalBillObjs = BusinessDataServiceHelper.load("eafc_bill", EafcUtil.getAllFieldSql("eafc_bill", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBillIds)});

            // 去除不符合数据来源的单据
            DynamicObject[] billReObjs = getReObjs(paramMap, finalBillObjs);

            List<Object> billReIds = Arrays.stream(billReObjs)
                    .map(bill -> bill.get("id"))
                    .collect(Collectors.toList());

            // Relation rows hanging off these bills are cleared before the bills themselves, so
            // none is left pointing at a deleted bill. deleteBillRelation is reached only with a
            // non-empty id list.
            if(!billReIds.isEmpty()){
                // 删除单据关联的发票关联关系
                deleteBillInvoiceRelation(billReIds, delObjs, attachmentPaths, relBoxIds, paramMap);
                // 删除单据回单关联关系
                deleteBillBankRelation(billReIds, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                // 删除单据关联关系
                deleteBillRelation(billReIds, paramMap);
                // 删除单据
                deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
            }
        }
    }

    /**
     * 需要删除存在回单关联的回单关联关系
     */
    private void deleteVoucherBankRelation(List<Object> idList, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        List<Object> delBankIds = Lists.newArrayList();
        if(idList.isEmpty()){
            return;
        }

        // 获取到所有的关联关系
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid,eafc_source_system,eafc_voucherid"
                , new QFilter[]{new QFilter("eafc_voucherid", "in", idList)});

        // Grouped by voucher after the same source filter as for bills. Vouchers without a
        // matching receipt relation are skipped.
        Map<Object, List<DynamicObject>> voucherBankMap = Arrays.stream(voucherBanks)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

        // Receipt id 0 marks a relation without a receipt and is never loaded or deleted.
        List<Object> allBankReceiptIds = new ArrayList<>();
        for (List<DynamicObject> voucherBankList : voucherBankMap.values()) {
            allBankReceiptIds.addAll(voucherBankList.stream()
                    .filter(voucherBank -> voucherBank.getLong("eafc_bankreceiptid") != 0)
                    .map(voucherBank -> voucherBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的回单的数据集合
        Set<Object> manualSourceBankReceiptIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他voucher是否存在关联需要删除的回单,如果关联直接跳过这个凭证的回单
        Set<Object> bankReceiptIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBankReceiptIds.isEmpty()){
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBankReceiptIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询回单数据
                    DynamicObject[] bankReceiptObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});

                    manualSourceBankReceiptIds.addAll(Arrays.stream(bankReceiptObjs)
                            .filter(bankReceipt -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankReceipt.getString("eafc_source_system")))
                            .map(bankReceipt -> bankReceipt.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据回单的ids去查询凭证回单关联表是否还包含其他凭证的关联数据
                    DynamicObject[] otherVoucherBankRelations = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "eafc_voucherid,eafc_bankreceiptid",
                            new QFilter[]{new QFilter("eafc_voucherid", "not in", idList),
                                    new QFilter("eafc_voucherid", "!=", 0L),new QFilter("eafc_bankreceiptid", "in", batchIds)});
                    // A receipt still linked to a voucher outside idList is kept, and only this
                    // voucher's relation row is removed.
                    bankReceiptIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherBankRelations)
                            .map(rel -> rel.get("eafc_bankreceiptid"))
                            .collect(Collectors.toSet()));
                }
            });
        }

        for (Object id : idList) {
            List<DynamicObject> voucherReBanks = voucherBankMap.get(id);
            if(voucherReBanks == null || voucherReBanks.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(voucherReBanks.get(0).getDataEntityType(),
                    voucherReBanks.stream().map(voucherBank -> voucherBank.get("id")).toArray());

            List<DynamicObject> voucherBankObj = voucherReBanks.stream()
                    .filter(voucherBank ->
                            voucherBank.getLong("eafc_bankreceiptid") != 0 &&
                            !bankReceiptIdsWithOtherRelations.contains(voucherBank.get("eafc_bankreceiptid")) &&
                            !manualSourceBankReceiptIds.contains(voucherBank.get("eafc_bankreceiptid"))
                    )
                    .collect(Collectors.toList());
            List<Object> bankReceiptIds = voucherBankObj.stream()
                    .map(voucherBank -> voucherBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList());
            delBankIds.addAll(bankReceiptIds);
        }

        // 过滤后为空则无需删除
        if(delBankIds.size() > 0){
            // 查询回单数据
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBankIds)});

            // 去除不符合数据来源的回单
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);

            // 删除回单
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);

            // Receipts are matched to eafc_xbrlfile rows by their eafc_uniqueid in bankuniqueno.
            // This runs only when at least one receipt passed the source filter.
            if(billReObjs.length > 0){
                // 删除回单之后,删除该回单在eafc_xbrlfile存在的数据
                Set<String> bankUniqueCodes = Arrays.stream(billReObjs).map(bank -> bank.getString("eafc_uniqueid")).collect(Collectors.toSet());
                QFilter filter = new QFilter("bankuniqueno", "in", bankUniqueCodes);
                // The count returned by the delete is logged, not checked.
                int deleteCnt = DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{filter});
                LOGGER.info("删除回单的xbrl文件成功，共删除" + deleteCnt + "条");
            }
        }
    }

    /**
     * 删除单据关联的回单关联数据
     */
    private void deleteBillBankRelation(List<Object> billIds, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        List<Object> delBankIds = Lists.newArrayList();
        if(billIds.isEmpty()){
            return;
        }

        // 获取到所有的关联关系
        DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "id,eafc_bankreceiptid,eafc_source_system,eafc_billid"
                , new QFilter[]{new QFilter("eafc_billid", "in", billIds)});

        // Same pattern with bills as the owner. A receipt stays when a bill outside billIds still
        // links to it, or when it comes from a manual source.
        Map<Object, List<DynamicObject>> billBankMap = Arrays.stream(billBanks)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_billid")));

        List<Object> allBankReceiptIds = new ArrayList<>();
        for (List<DynamicObject> billBankList : billBankMap.values()) {
            allBankReceiptIds.addAll(billBankList.stream()
                    .filter(billBank -> billBank.getLong("eafc_bankreceiptid") != 0)
                    .map(billBank -> billBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的回单的数据集合
        Set<Object> manualSourceBankReceiptIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他bill是否存在关联需要删除的回单,如果关联直接跳过这个单据的回单
        Set<Object> bankReceiptIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBankReceiptIds.isEmpty()){
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBankReceiptIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询回单数据
                    DynamicObject[] bankReceiptObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});

                    manualSourceBankReceiptIds.addAll(Arrays.stream(bankReceiptObjs)
                            .filter(bankReceipt -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankReceipt.getString("eafc_source_system")))
                            .map(bankReceipt -> bankReceipt.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据回单的ids去查询单据回单关联表是否还包含其他单据的关联数据
                    DynamicObject[] otherBillBankRelations = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "eafc_billid,eafc_bankreceiptid",
                            new QFilter[]{new QFilter("eafc_billid", "not in", billIds),
                                    new QFilter("eafc_billid", "!=", 0L),new QFilter("eafc_bankreceiptid", "in", batchIds)});
                    bankReceiptIdsWithOtherRelations.addAll(Arrays.stream(otherBillBankRelations)
                            .map(rel -> rel.get("eafc_bankreceiptid"))
                            .collect(Collectors.toSet()));
                }
            });
        }

        for (Object billId : billIds) {
            List<DynamicObject> billReBanks = billBankMap.get(billId);
            if(billReBanks == null || billReBanks.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(billReBanks.get(0).getDataEntityType(),
                    billReBanks.stream().map(billBank -> billBank.get("id")).toArray());

            List<DynamicObject> billBankObj = billReBanks.stream()
                    .filter(billBank ->
                            billBank.getLong("eafc_bankreceiptid") != 0 &&
                            !bankReceiptIdsWithOtherRelations.contains(billBank.get("eafc_bankreceiptid")) &&
                            !manualSourceBankReceiptIds.contains(billBank.get("eafc_bankreceiptid"))
                    )
                    .collect(Collectors.toList());
            List<Object> bankReceiptIds = billBankObj.stream()
                    .map(billBank -> billBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList());
            delBankIds.addAll(bankReceiptIds);
        }

        // 过滤后为空则无需删除
        if(delBankIds.size() > 0){
            // 查询回单数据
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBankIds)});

            // 去除不符合数据来源的回单
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);

            // 删除回单
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
        }
    }

    /**
     * 获取数据来源符合参数的单据数据
     */
    private DynamicObject[] getReObjs(Map<String, Object> paramMap, DynamicObject[] billObjs) {
        // This returns a new array holding only the objects whose source matches dataSource or its
        // transfer value. It may be empty.
        return Arrays.stream(billObjs)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 判断单据数据来源与参数值是否一致
     */
    private boolean checkSourceSystem(DynamicObject billObj, String sourceSystem) {
        // Case-insensitive match against the given source or its SOURCE_TRANSFER counterpart. When
        // the transfer map has no entry, the second test compares with null and is false, so only
        // the direct match counts.
        return billObj.getString("eafc_source_system").equalsIgnoreCase(sourceSystem) ||
            billObj.getString("eafc_source_system").equalsIgnoreCase(EafcCollectConstant.SOURCE_TRANSFER.get(sourceSystem));
    }

    /**
     * 删除单据关联数据
     */
    private void deleteBillRelation(List<Object> billIds, Map<String, Object> paramMap){
        // A relation row matches when the bill sits on either side, as the lower or the upper
        // bill.
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        // The database comparison is exact, unlike checkSourceSystem, so the stored value is
        // matched against dataSource as given and in upper and lower case. With dataSource "Abc",
        // stored values "Abc", "ABC" and "abc" match, but "aBc" does not.
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        // Only rows that touch the bills and also carry a matching source are deleted.
        DeleteServiceHelper.delete("eafc_bill_relation", qFilter.and(reFilter).toArray());
    }

    /**
     * 删除单据自定义关联数据
     */
    private void deleteCustomBillRelation(List<Object> billIds, Map<String, Object> paramMap){
        // A null or empty list returns before any filter is built, so nothing is deleted.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_bill_custom", qFilter.and(reFilter).toArray());
    }

    /**
     * 删除自定义单据之间的关联数据
     */
    private void deleteCustomCustomRelation(List<Object> cusBillIds, Map<String, Object> paramMap){
        // Custom bills are matched on either side of the relation through the cusbillid fields.
        if (cusBillIds == null || cusBillIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("eafc_cusbillid", "in", cusBillIds)
                .or("eafc_upper_cusbillid", "in", cusBillIds);
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_custom_custom", qFilter.and(reFilter).toArray());
    }

	/**
	 * 凭证/原始单据与关系表、发票关系表处理
	 *
	 * @param idList
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds
	 * @param paramMap
	 */
	private void deleteVoucherInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap) {
		// 要被删除的发票
		List<Object> delInvoiceIds = Lists.newArrayList();

		if (idList.isEmpty()) {
			return;
		}

		// 查询凭证发票关系表
		DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
			"id,eafc_invoiceid,eafc_source_system,eafc_voucherid",
			new QFilter[]{
				new QFilter("eafc_voucherid", "in", idList),
				new QFilter("eafc_invoiceid", "!=", 0L),
			});

		// The grouping key is the raw eafc_voucherid value, so the lookup by idList entries below
		// only hits when those entries have the same type and value.
		Map<Object, List<DynamicObject>> voucherInvoiceMap = Arrays.stream(voucherInvoices)
			.filter(item -> this.checkSourceSystem(item, (String) paramMap.get("dataSource")))
			// 按凭证分组
			.collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

		// An invoice linked to two vouchers in idList appears twice here. The 'in' queries below
		// still return each row once.
		List<Object> allInvoiceIds = new ArrayList<>();
		for (List<DynamicObject> voucherInvoiceList : voucherInvoiceMap.values()) {
			allInvoiceIds.addAll(voucherInvoiceList.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
		}
		// No relation rows are left after the source filter, so there is nothing to page through
		// or delete.
		if (allInvoiceIds.isEmpty()) {
			return;
		}

		// 查询手工源，快速逻辑校验源和主子关系
		Set<Object> manualSourceInvoiceIds = Sets.newHashSetWithExpectedSize(3);
		Set<Object> invoiceIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
		// Ids are queried in pages of 1000 so that no single 'in' filter grows with the input.
		// Both sets are filled for every page before the deletion loop reads them.
		DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allInvoiceIds, 1000, new HashMap<>());
		dataHelper.execProvidePager(new IDataPagerExec<Object>() {
			@Override
			public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
				DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_source_system", new QFilter[]{new QFilter("id", "in", batchIds)});
				manualSourceInvoiceIds.addAll(Arrays.stream(invoiceObjs).filter(invoice -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(invoice.getString("eafc_source_system"))).map(invoice -> invoice.get("id")).collect(Collectors.toSet()));

				// Only relations from vouchers outside idList, with a non-zero voucher, count as
				// other users. An invoice shared only among vouchers being deleted is still
				// cascaded.
				DynamicObject[] otherVoucherInvoiceRelations = BusinessDataServiceHelper.load("eafc_voucher_invoice",
					"eafc_voucherid,eafc_invoiceid",
					new QFilter[]{
						new QFilter("eafc_voucherid", "not in", idList),
						new QFilter("eafc_voucherid", "!=", 0L),
						new QFilter("eafc_invoiceid", "in", batchIds),
					});
				invoiceIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherInvoiceRelations).map(rel -> rel.get("eafc_invoiceid")).collect(Collectors.toSet()));
			}
		});

		// 删除关系表；发票仅在非手工源且未被其他凭证关联时级联删除
		for (Object id : idList) {
			List<DynamicObject> voucherReInvoices = voucherInvoiceMap.get(id);

			if (voucherReInvoices == null || voucherReInvoices.isEmpty()) {
				continue;
			}

			// 删除凭证与发票关系表
			DeleteServiceHelper.delete(voucherReInvoices.get(0).getDataEntityType(), voucherReInvoices.stream().map(voucherInvoice -> voucherInvoice.get("id")).toArray());

			// 判断凭证关联的发票有没有被其他凭证关联过，如果有那不能删除
			List<DynamicObject> voucherInvoiceObj = voucherReInvoices.stream()
				.filter(voucherInvoice -> !invoiceIdsWithOtherRelations.contains(voucherInvoice.get("eafc_invoiceid")) && !manualSourceInvoiceIds.contains(voucherInvoice.get("eafc_invoiceid")))
				.collect(Collectors.toList());
			List<Object> invoiceIds = voucherInvoiceObj.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList());

			delInvoiceIds.addAll(invoiceIds);
		}

		// 级联删除发票
		if (delInvoiceIds.size() > 0) {
			// delInvoiceIds may hold duplicates. deleteInvoice loads by 'in', so each invoice is
			// handled once.
			this.deleteInvoice(delInvoiceIds, delObjs, attachmentPaths, relBoxIds);
		}
	}

	/**
	 * 删除原始单据与发票关系处理
	 *
	 * @param idList
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds
	 * @param paramMap
	 */
	private void deleteBillInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap) {
		// 要被删除的发票
		List<Object> delInvoiceIds = Lists.newArrayList();

		if (idList.isEmpty()) {
			return;
		}

		// 查询原始单据发票关系表
		DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
			"id,eafc_invoiceid,eafc_source_system,eafc_billid",
			new QFilter[]{
				new QFilter("eafc_billid", "in", idList),
				new QFilter("eafc_invoiceid", "!=", 0L),
			});

		// Same keying rule as the voucher path: idList entries must equal the loaded eafc_billid
		// values for the lookup below to match.
		Map<Object, List<DynamicObject>> billInvoiceMap = Arrays.stream(billInvoices)
			// 过滤同源数据
			.filter(item -> this.checkSourceSystem(item, (String) paramMap.get("dataSource")))
			// 按单据分组
			.collect(Collectors.groupingBy(item -> item.get("eafc_billid")));

		List<Object> allInvoiceIds = new ArrayList<>();
		for (List<DynamicObject> billInvoiceList : billInvoiceMap.values()) {
			allInvoiceIds.addAll(billInvoiceList.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
		}
		if (allInvoiceIds.isEmpty()) {
			return;
		}

		// 查询手工源，快速逻辑校验源和主子关系
		Set<Object> manualSourceInvoiceIds = Sets.newHashSetWithExpectedSize(3);
		Set<Object> invoiceIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
		DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allInvoiceIds, 1000, new HashMap<>());
		dataHelper.execProvidePager(new IDataPagerExec<Object>() {
			@Override
			public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
				// 查询手工源单据
				DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_source_system", new QFilter[]{new QFilter("id", "in", batchIds)});
				manualSourceInvoiceIds.addAll(Arrays.stream(invoiceObjs).filter(invoice -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(invoice.getString("eafc_source_system"))).map(invoice -> invoice.get("id")).collect(Collectors.toSet()));

				// 查询其他数据发票是否有关联原始单据
				DynamicObject[] otherBillInvoiceRelations = BusinessDataServiceHelper.load("eafc_bill_invoice",
					"eafc_billid,eafc_invoiceid",
					new QFilter[]{
						new QFilter("eafc_billid", "not in", idList),
						new QFilter("eafc_billid", "!=", 0L),
						new QFilter("eafc_invoiceid", "in", batchIds),
					});
				// Relations from bills outside idList keep an invoice alive. A share among bills
				// in idList alone does not.
				invoiceIdsWithOtherRelations.addAll(Arrays.stream(otherBillInvoiceRelations).map(rel -> rel.get("eafc_invoiceid")).collect(Collectors.toSet()));
			}
		});

		// 删除关系表；发票仅在非手工源且未被其他原始单据关联时级联删除
		for (Object billId : idList) {
			List<DynamicObject> billReInvoices = billInvoiceMap.get(billId);

			if (billReInvoices == null || billReInvoices.isEmpty()) {
				continue;
			}

			// 删除单据与发票关系表
			DeleteServiceHelper.delete(billReInvoices.get(0).getDataEntityType(), billReInvoices.stream().map(billInvoice -> billInvoice.get("id")).toArray());

			// 判断单据关联的发票有没有被其他原始单据关联过，如果有那不能删除
			List<DynamicObject> billInvoiceObj = billReInvoices.stream()
				// 过滤未匹配的发票
				.filter(billInvoice -> {
					if (billInvoice.getLong("eafc_invoiceid") == 0L) {
						return false;
					}
					return !invoiceIdsWithOtherRelations.contains(billInvoice.get("eafc_invoiceid"))
						&& !manualSourceInvoiceIds.contains(billInvoice.get("eafc_invoiceid"));
				})
				.collect(Collectors.toList());

			List<Object> invoiceIds = billInvoiceObj.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList());
			delInvoiceIds.addAll(invoiceIds);
		}

		// 级联删除发票
		if (delInvoiceIds.size() > 0) {
			this.deleteInvoice(delInvoiceIds, delObjs, attachmentPaths, relBoxIds);
		}

	}

	/**
	 * This detaches rather than deletes: the key field of the matching rows is set to 0 and saved.
	 * Nothing is written when getReObjs returns no rows.
	 */
	private void softDeleteBillRelation(String entityName, String key, Object[] values, Map<String, Object> paramMap) {
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, key + ",eafc_source_system", new QFilter[]{new QFilter(key, "in", values)});
		DynamicObject[] reDynamicObjects = this.getReObjs(paramMap, dynamicObjects);
		if (reDynamicObjects.length > 0) {
			Arrays.stream(reDynamicObjects).forEach(dynamicObject -> dynamicObject.set(key, 0L));
			SaveServiceHelper.update(reDynamicObjects);
		}
	}

	/**
	 * 删除发票
	 *
	 * @param delInvoiceIds
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds       影响的箱ID
	 */
	private void deleteInvoice(List<Object> delInvoiceIds, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds) {
		// 查询发票
		DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", EafcUtil.getAllFieldSql("eafc_invoice"),
			new QFilter[]{new QFilter("id", "in", delInvoiceIds)});


		// Serial numbers are gathered while the invoices are still loaded, so the xbrl records can
		// be found by serialno afterwards.
		Set<String> invoiceSerialNoSet = new HashSet<>(invoices.length);
		Arrays.stream(invoices).forEach(invoice -> {
			JSONObject invoiceJson = new JSONObject();
			invoiceJson.put("invoiceNo", invoice.getString("invoice_no"));
			invoiceJson.put("invoiceCode", invoice.getString("invoice_code"));
			invoiceJson.put("invoiceType", InputInvoiceTypeEnum.getByCode(invoice.getLong("invoice_type.id")).getType());
			invoiceJson.put("serialNo", invoice.getString("serial_no"));

			invoiceSerialNoSet.add(invoice.getString("serial_no"));
			// 记录影响的箱ID
			if (invoice.getLong("eafc_box") != 0) {
				// A box id is added once per invoice, so relBoxIds can hold the same box several
				// times.
				relBoxIds.add(invoice.getLong("eafc_box"));
			}

			InvoiceService invoiceService = new InvoiceService();
			invoiceService.deleteInsideInvoice(invoiceJson);

			this.deleteInvoiceFile(invoice, attachmentPaths);
		});
		// delObjs receives the invoices as they were loaded. This method does not remove the
		// invoice rows itself.
		delObjs.addAll(Arrays.asList(invoices));

		LOGGER.info("删除发票" + invoices.length + "条");

		// 删除发票关联的xbrl文件
		if (!invoiceSerialNoSet.isEmpty()) {
			QFilter filter = new QFilter("serialno", "in", invoiceSerialNoSet);
			DynamicObjectCollection xbrlFiles = QueryServiceHelper.query("eafc_xbrlfile", "id,srcxbrlurl,xbrlurl",
				new QFilter[]{filter});

			// File paths are collected before the xbrl rows are deleted. After that delete they
			// can no longer be queried.
			xbrlFiles.forEach(xbrlFile -> {
				if (StringUtil.isNotBlank(xbrlFile.getString("srcxbrlurl"))) {
					attachmentPaths.add(xbrlFile.getString("srcxbrlurl"));
				}
				if (StringUtil.isNotBlank(xbrlFile.getString("xbrlurl"))) {
					attachmentPaths.add(xbrlFile.getString("xbrlurl"));
				}
			});

			// 删除xbrl文件
			int deleteCnt = DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{filter});
			LOGGER.info("删除发票的xbrl文件成功，共删除" + deleteCnt + "条");
		}
	}

	private void deleteBill(List<DynamicObject> billObjs, List<DynamicObject> delObjs, Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds) {


		// The deep copy is taken before the loop changes the objects, so delObjs keeps the state
		// from before the clearing.
		List<DynamicObject> copyBillObjs = DynamicObjectUtil.copy(billObjs, true);

		for (DynamicObject baseBillObj : billObjs) {
			// 更新箱信息，有箱就移出箱
			BoxUtil.emptyBox(baseBillObj, relBoxIds);
			// 更新关联数据，归档状态更新为已删除（重新归档数据）
			baseBillObj.set("eafc_data_stauts", "9");
			baseBillObj.set("eafc_file_code", "");
			baseBillObj.set("eafc_file_sign", "");
			baseBillObj.set("eafc_remove_symbol", false);
			baseBillObj.set("eafc_manual_items", "");
			// 清除原单归档信息
			VolumeUtil.clearFileVolumeInfo(baseBillObj);
			// 删除附件和关系表信息
			this.deleteEntry(baseBillObj, attachmentInterIdsMap, attachmentPaths);
		}

		// 保存单据状态
		if (billObjs.size() > 0) {
			// With an empty list, both the save and the copy registration are skipped.
			VolumeUtil.syncBaseBillDataSave(billObjs.toArray(new DynamicObject[0]));
			delObjs.addAll(copyBillObjs);
		}
	}

	private void deleteInvoiceFile(DynamicObject invoice, List<String> attachmentPaths) {
		if (StringUtil.isNotBlank(invoice.getString("download_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("download_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("snapshot_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("snapshot_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("open_xbrl"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("open_xbrl"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("receive_xbrl"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("receive_xbrl"), attachmentPaths);
		}

		// 版式文件
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_pdf_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_pdf_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_ofd_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_ofd_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_xml_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_xml_url"), attachmentPaths);
		}
	}

	private void deleteInvoiceFile(String fileCode, String url, List<String> attachmentPaths) {
		try {

			// A path is queued only if the file exists and lies under the archive directory. Any
			// failure is logged and swallowed, so one bad URL does not stop the other files or
			// invoices.
			if (!FileServiceFactory.getAttachmentFileService().exists(url)) {
				throw new Exception(ResManager.loadKDString("发票文件不存在,fileCode:", "InvoiceService_11", "eafc-collect") + fileCode + ",url:" + kd.eafc.common.util.FileUtils.getRealPath(url));
			}

			if (!EafcUtil.isArchiveDir(kd.eafc.common.util.FileUtils.getRealPath(url))) {
				throw new Exception(ResManager.loadKDString("文件路径不包含eafc,url:", "InvoiceService_12", "eafc-collect") + kd.eafc.common.util.FileUtils.getRealPath(url));
			}
			attachmentPaths.add(url);
		} catch (Exception e) {
			LOGGER.info("删除发票文件失败,fileCode:{},url:{}", fileCode, kd.eafc.common.util.FileUtils.getRealPath(url), e);
		}
	}

	/**
	 * Serial deletion errors are logged, not thrown. The business type lookup runs before the try,
	 * so a failure there propagates to the caller.
	 */
	private void afterDelete(List<DynamicObject> billObjs) {
		// 凭证数据源
		BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
		// 查询凭证有关联关系的业务类型
		List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
		try {
			Map<String, List<Long>> busDelMap = new HashMap<>();
			List<Long> voucherIds = new ArrayList<>();
			List<Long> billIds = new ArrayList<>();
			List<Long> bankIds = new ArrayList<>();
			List<Long> cusIds = new ArrayList<>();
			billObjs.forEach(dynamicObject -> {
				String number = dynamicObject.getString("eafc_business.number");
				// A business number missing from the entity map yields a null key, and that group
				// is skipped when serials are deleted. Every record is grouped for serial removal
				// regardless of its type.
				String entityId = EafcCollectConstant.getEntityMap().get(number);
				List<Long> delSerialList = busDelMap.computeIfAbsent(entityId, k -> new ArrayList<>());
				long id = dynamicObject.getLong("id");
				delSerialList.add(id);
				// 凭证不删除
				if ("HD".equals(number)) {
					// HD is tested before DY and before the relation list, so a number that fits
					// more than one category only goes to the first match.
					bankIds.add(id);
				} else if ("DY".equals(number)) {
					billIds.add(id);
				} else if (relationBusNums.contains(number)) {
					cusIds.add(id);
				}
			});
			// 更新归档信息
			ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(), cusIds);
			// 删除流水号
			SerialHelper serialHelper = new SerialHelper(null);
			if (!busDelMap.isEmpty()) {
				busDelMap.forEach((k, v) -> {
					if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
						serialHelper.delSerial(k, v);
					}
				});
			}
		} catch (Exception e) {
			LOGGER.error("删除流水号失败", e);
		}
	}

	/**
	 * A null bill does nothing. The box id is recorded only when the bill was actually in a box,
	 * and then the box fields are reset.
	 */
	private void emptyBox(DynamicObject billObj, List<Long> relBoxIds) {
		if (billObj == null) {
			return;
		}
		long boxId = billObj.getLong("eafc_box");
		if (boxId != 0L) {
			billObj.set("eafc_box", 0L);
			billObj.set("eafc_box_no", "");
			billObj.set("eafc_box_status", "1");
			relBoxIds.add(boxId);
		}
	}

	/**
	 * 更新卷信息
	 *
	 * @param volumeIds
	 */
	@Override
	public void updateVolumeStatus(Set<Long> volumeIds) {
		if (!volumeIds.isEmpty()) {
			VolumeServiceImpl service = new VolumeServiceImpl();
			// Zero ids are dropped. A set that holds only zeros still calls updateVolumeInfo, with
			// an empty list.
			service.updateVolumeInfo(volumeIds.stream().filter(item -> item != 0).collect(Collectors.toList()));
		}
	}

	/**
	 * 删除缓存归档号信息
	 *
	 * @param paramMap
	 * @param businessType
	 */
	private void deleteArchiveNumKey(Map<String, Object> paramMap, String businessType) {
		// The key has the form orgId:bookType:period:businessType. A missing param is appended as
		// "null", so the key must be built the same way wherever the number is cached.
		StringBuilder archiveNumKey = new StringBuilder();
		archiveNumKey.append(paramMap.get("orgId")).append(":").append(paramMap.get("bookType")).append(":").append(paramMap.get("period")).append(":").append(businessType);
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc").remove(archiveNumKey.toString());
	}

    /**
     * 同步文档中心
     * 一次导入单据XML时的链接关系创建
     *
     * @param paramMap 接收参数
     */
    public void syncDocCenter(Map<String, Object> paramMap) {
        LOGGER.info("开始同步文档中心,参数:{}", paramMap.get("batchNumber"));
        Stopwatch stopwatch = Stopwatch.createStarted();
        String tenantId = RequestContext.get().getTenantId();
        try {
            QFilter voucherFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"));
            // 筛选出，原始报文文件以及对应的凭证文件对象和文件id
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                    "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                    voucherFilter.toArray());
            for (DynamicObject voucher : vouchers) {
                Object voucherId = voucher.get("id");
                // Every link for this voucher, including its bills, bank receipts and invoices, is
                // filed under this one business number.
                String bizNo = StringUtil.join(new String[]{voucher.getString("eafc_file_sign"), "_", voucher.getString("eafc_file_code")});
                // 凭证主文件，必有
                DynamicObjectCollection voucherFiles = voucher.getDynamicObjectCollection("eafc_entryfile");
                DynamicObject voucherMainFile = voucherFiles.stream().filter(f ->
                        StringUtil.equals(f.getString("eafc_filetype"), "1")).findFirst().orElse(null);
                docSyncRelation(Collections.singletonList(voucherMainFile.getString("eafc_doc_filefd")), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("主文件", "FileHandleServiceImpl_20", "eafc-collect", new Object[0]));
                // 凭证附件，可空
                List<DynamicObject> voucherAppendFiles = voucherFiles.stream().filter(f ->
                        StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                docSyncRelation(voucherAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("附件", "FileHandleServiceImpl_21", "eafc-collect", new Object[0]));
                // 凭证关联银行回单
                docSyncRelation(getVoucherBankList(voucherId), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("银行回单", "FileHandleServiceImpl_22", "eafc-collect", new Object[0]));
                // 凭证关联发票
                docSyncRelation(getVoucherInvoiceList(voucherId), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("发票", "FileHandleServiceImpl_23", "eafc-collect", new Object[0]));

                // 明细文件
                DynamicObject[] bills = getVoucherBillList(voucherId);
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection billFiles = bill.getDynamicObjectCollection("eafc_entryfile");
                    DynamicObject billMainFile = billFiles.stream().filter(f ->
                            StringUtil.equals(f.getString("eafc_filetype"), "1")).findFirst().orElse(null);
                    // Bill files carry an extra "单据" level after "凭证" in the directory names. They
                    // still use the voucher's bizNo, not one of their own.
                    docSyncRelation(Collections.singletonList(billMainFile.getString("eafc_doc_filefd")), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("主文件", "FileHandleServiceImpl_20", "eafc-collect", new Object[0]));
                    // 明细附件，可空
                    List<DynamicObject> billAppendFiles = billFiles.stream().filter(f ->
                            StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                    docSyncRelation(billAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("附件", "FileHandleServiceImpl_21", "eafc-collect", new Object[0]));
                    // 明细关联发票
                    docSyncRelation(getBillInvoiceList(bill.get("id")), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("发票", "FileHandleServiceImpl_23", "eafc-collect", new Object[0]));
                }
            }

        } catch (Exception e) {
            // Any failure stops the whole sync and is only logged; it does not reach the caller.
            // Vouchers already processed keep their document centre links.
            LOGGER.error("同步文档中心失败", e);
            return;
        } finally {
            // This runs on both the normal and the failing path. elapsed(SECONDS) truncates, so a
            // run under one second logs 0.
            stopwatch.stop();
            LOGGER.info("结束同步文档中心,耗时:{}s", stopwatch.elapsed(TimeUnit.SECONDS));
        }
    }

    private List<String> getVoucherBankList(Object voucherId) {
        QFilter voucherBankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid", voucherBankFilter.toArray());
        // Receipts are loaded in two steps: first the link rows for the voucher, then the receipts
        // themselves ordered by createtime. The order of the returned ids follows that ordering.
        QFilter bankFilter = new QFilter("id", "in", Arrays.asList(voucherBanks).stream().map(o -> o.getString("eafc_bankreceiptid")).toArray());
        DynamicObject[] banks = BusinessDataServiceHelper.load("eafc_bank_receipt",
                "id,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                bankFilter.toArray(), "createtime");
        List<String> appendList = Lists.newArrayList();
        for (DynamicObject bank : banks) {
            DynamicObjectCollection files = bank.getDynamicObjectCollection("eafc_entryfile");
            // Unlike vouchers and bills, receipts are not filtered by eafc_filetype. Every entry
            // file of every receipt is linked.
            appendList.addAll(files.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()));
        }
        return appendList;
    }

    private List<String> getVoucherInvoiceList(Object voucherId) {
        QFilter voucherInvoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                "id,eafc_invoiceid", voucherInvoiceFilter.toArray());
        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(voucherInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                "id,eafc_doc_filefd",
                invoiceFilter.toArray(), "createtime");
        // Each invoice contributes exactly one file id, its own eafc_doc_filefd.
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());

    }

    private List<String> getBillInvoiceList(Object billId) {
        QFilter billInvoiceFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                "id,eafc_invoiceid", billInvoiceFilter.toArray());
        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(billInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                "id,eafc_doc_filefd",
                invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    private DynamicObject[] getVoucherBillList(Object voucherId) {
        QFilter voucherBillFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                "id,eafc_billid", voucherBillFilter.toArray());
        // Bills come back ordered by createtime, so their links are created in that order.
        QFilter billFilter = new QFilter("id", "in", Arrays.asList(voucherBills).stream().map(o -> o.getString("eafc_billid")).toArray());
        return BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                billFilter.toArray(), "createtime");
    }

    /**
     * 文档中心关联关系.
     *
     * @param fileFdList 源文件id
     * @param clientId   档案系统tenantid
     * @param bizNo      业务标识
     * @param bizType    业务类型
     * @param dirName    二级业务类型
     */
    private void docSyncRelation(List<String> fileFdList, String clientId, String bizNo, String bizType, String... dirName) {
        // A null or empty list makes no document centre call, which is why optional attachments
        // can be passed without a check.
        if (CollectionUtils.isNotEmpty(fileFdList)) {
            FileCenterService fileCenterService = new FileCenterService();
            fileCenterService.docCpBatchFile(fileFdList, clientId, bizNo, bizType, dirName);
        }
    }

    /**
     * 批次号 传过来
     * 批次号,xml文件 ，批次 插入一条信息,新增
     * 批次号,xml文件 ，批次 更新当前数据.更新
     */
    private void addInspectBatch(final Map<String, Object> paramMap, final DynamicObject xmlObj, final String rearchflag) {
        try {
            // One inspect batch row exists per batch number and XML id pair. A repeat call only
            // resets its status to "0" instead of inserting a second row.
            if (QueryServiceHelper.exists("eafc_inspect_batch",
                    new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")),
                            new QFilter("fpy_xmlid", "=", xmlObj.get("id"))})) {
                DynamicObject update = BusinessDataServiceHelper.loadSingle("eafc_inspect_batch", "id,eafc_inspect_status", new QFilter[]{
                        new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")),
                        new QFilter("fpy_xmlid", "=", xmlObj.get("id"))});
                update.set("eafc_inspect_status", "0");
                SaveServiceHelper.update(new DynamicObject[]{update});
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_batch");
                dynamicObject.set("org", paramMap.get("orgId"));
                dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
                dynamicObject.set("eafc_business", ((DynamicObject) paramMap.get("businessType")).get("id"));
                // "addnew" maps to "1" and "update" maps to "2". Any other flag, including null,
                // maps to "3".
                dynamicObject.set("eafc_xml_type", "addnew".equals(rearchflag) ? "1" : "update".equals(rearchflag) ? "2" : "3");
                dynamicObject.set("eafc_xml_path", xmlObj.getString("eafc_fileurl")); //数据地址.文件对象上
                dynamicObject.set("eafc_xml_name", xmlObj.getString("eafc_filename")); //文件名称.文件对象上
                dynamicObject.set("eafc_datasource", paramMap.get("dataSource"));
                dynamicObject.set("eafc_is_delete", "1");
                dynamicObject.set("fpy_xmlid", xmlObj.get("id"));
                SaveServiceHelper.saveOperate("eafc_inspect_batch", new DynamicObject[]{dynamicObject}, OperateOption.create());
            }
        } catch (Exception e) {
            LOGGER.error("插入质检批次失败", e);
        }
    }

    private String getGeneralCode(Long increment) {
        // Worked example: increment 1234 gives count 1 and remain 234, so the letter is 'B' (65 +
        // 1) and the digits are the last three of "000235", giving "B235". Increment 5 gives
        // "A005". The letter comes from the thousands, and the digits always keep exactly three
        // characters.
        int count = ((int) (increment / 1000));
        int remain = (int) (increment % 1000);
        char firstString = (char) (count + 65);
        String generalCode = "000" + (count + remain);
        return firstString + generalCode.substring(generalCode.length() - 3, generalCode.length());
    }

    private DynamicObject getBusinessType(Integer businessType) {
        QFilter qFilter = new QFilter("eafc_businesstype", "=", businessType);
        // The row is read through the cache, so changes to eafc_business_type may not show up
        // right away.
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
                EafcUtil.getAllFieldSql("eafc_business_type"), qFilter.toArray());
    }

    private void taskStart(final Map<String, Object> paramMap) throws Exception {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            long logId = DBServiceHelper.genLongIds("eafc_archive_log", 1)[0];
            // logId is put into paramMap before it is serialized below, so the stored request JSON
            // includes the log id. Callers also read logId back from the same map.
            paramMap.put("logId", logId);
            dynamicObject.set("id", logId);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_10.getValue()); //初始10保存
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);
            dynamicObject.set("eafc_main_count", 0);
            dynamicObject.set("eafc_main_ok_count", 0);
            dynamicObject.set("eafc_main_fail_count", 0);
            dynamicObject.set("eafc_append_count", 0);
            dynamicObject.set("eafc_append_ok_count", 0);
            dynamicObject.set("eafc_append_fail_count", 0);
            dynamicObject.set("eafc_refbill_count", 0);
            dynamicObject.set("eafc_ref_ok_count", 0);
            dynamicObject.set("eafc_ref_fail_count", 0);
            dynamicObject.set("eafc_bytediffer_count", 0);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            // The value "integrate" is stored as source system "2". Every other dataSource value,
            // including null, is stored as it is.
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("fpy_request_type", EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue());
            String requestParam = SerializationUtils.toJsonString(paramMap);
            // The column keeps at most the first 100 characters plus "..." for display. The full
            // JSON goes into fpy_request_param_tag on the next line.
            dynamicObject.set("fpy_request_param", requestParam.length() <= 100 ? requestParam : requestParam.substring(0, 100) + "...");
            dynamicObject.set("fpy_request_param_tag", requestParam);
            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{
                    dynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                // errMsg stays empty when the result failed without any error or validation info.
                // The exception is still thrown.
                throw new Exception(errMsg);
            }
            // The cache is registered only after the save succeeded. A failed save throws before
            // reaching this line.
            addTaskCache(logId);
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
            // The exception is logged and then rethrown, so the caller decides whether the import
            // continues.
            throw e;
        }
    }

    /**
     * 自动组卷(软件（不区分机构）)
     */
    public static void autoVolume(Map<String, Object> paramMap) {
        // 参数目前直接使用
        String batchNumber = (String) paramMap.get("batchNumber");
        // Precondition: orgId and bookType must be Long and period must be a String in paramMap.
        // Any other type fails these casts with ClassCastException.
        Long orgId = (Long) paramMap.get("orgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", paramMap.get("arcOrgId"));
        // With no archive organisation, the volume info update below is skipped as well, not just
        // the auto volume step.
        if (arcOrg == null) {
            LOGGER.info("业务组织没有对应的归档组织,自动组卷取消 批次号:{}", batchNumber);
            return;
        }
        long arcOrgId = arcOrg.getLong("id");
        // 配置为 true 时走旧的自动组卷逻辑
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        /************************更新组卷信息**********************************/
        LOGGER.info("进入更新组卷信息方法 批次号:{}", batchNumber);
        // Only bills of this batch that already have a non-zero volume relation id are used. Their
        // volume ids select which volumes get refreshed.
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_arcorg.id", "=", arcOrg.getPkValue())
                .and("eafc_volume_relationid", "!=", 0L)
                .and("eafc_volume_relationid", "is not null", 0L)
                .and("eafc_book_type.id", "=", bookTypeId);
        // 批次，归档组织，账簿定位到卷
        List<Long> volumeIds = CollectionUtil.convertToLongList(QueryUtil.queryId("eafc_base_bill", "eafc_volume_relationid",
                fileFilter.toArray()));
        IVolumeService volumeService = new VolumeServiceImpl();
        // The volume info update runs before the branch, so it happens on both the old and the new
        // path.
        volumeService.updateVolumeInfo(volumeIds);
        LOGGER.info("完成组卷信息更新 批次号:{}", batchNumber);
        // Only the text "true", in any case, selects the old logic. A missing or any other config
        // value uses the new path.
        if ("true".equalsIgnoreCase(autoVolumeWl)) {
            autoVolumeOld(paramMap);
        } else {
            LOGGER.info("进入自动组卷 批次号:{}", batchNumber);
            // 自动组卷
            QFilter beforeFilter = new QFilter("eafc_batchnum", "=", batchNumber);
            //判断验测是否通过
            QFilter inspectFailFilter = new QFilter("eafc_batchnum", "=", batchNumber).and(
                    "eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());

            // A single bill in the batch with inspect status VAR_0 cancels the new auto volume for
            // the whole batch. The old path is reached before this check.
            if (QueryServiceHelper.exists("eafc_base_bill", inspectFailFilter.toArray())) {
                LOGGER.info("自动组卷取消：批次号:{} 存在检测不通过的文件", batchNumber);
                return;
            }
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());

            // The three kinds run in this order: PZ, then MXZ, then ZZ. All three share the same
            // batch-only filter and volume mode VAR_1.
            helperPz.autoVolume(beforeFilter);
            helperMxz.autoVolume(beforeFilter);
            helperZz.autoVolume(beforeFilter);
            LOGGER.info("自动组卷完成 批次号:{}", batchNumber);
        }
    }

    /**
     * Static synchronized, so every run of this method holds the class lock. Two batches therefore
     * cannot interleave the find-or-create volume step in createVolumeOld.
     */
    private static synchronized void autoVolumeOld(Map<String, Object> paramMap) {
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("判断是否自动组卷 批次号:{}", batchNumber);
        Long orgId = (Long) paramMap.get("orgId");
        Long arcorgId = (Long) paramMap.get("arcOrgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        // Auto volume building is off unless the config value is "true" in any letter case. A
        // missing value also returns here.
        if (!"true".equalsIgnoreCase(autoVolumeWl)) {
            return;
        }
        AtomicBoolean havAutoVolume = new AtomicBoolean(false);

        LOGGER.info("进入组卷方法 批次号:{}", batchNumber);
        String[] filterBusinessList = new String[]{"PZ"};
        // 数据状态
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());

        // Selects only vouchers of business PZ in this batch, org and book type, with status
        // VAR_12, that are not yet in a volume. A relation id of 0 or null counts as unassigned.
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_business.number", "in", filterBusinessList)
                .and("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_data_stauts", "in", filterDataStatus)
                .and(new QFilter("eafc_volume_relationid", "=", Long.valueOf(0L))
                        .or("eafc_volume_relationid", "is null", Long.valueOf(0L)));

        List<DynamicObject> periodList = QueryServiceHelper.query("eafc_voucher",
                "id,eafc_period,eafc_business.id,eafc_data_stauts,eafc_voucher_type,eafc_source_system", fileFilter.toArray());

        if (periodList.isEmpty()) {
            return;
        }
        List<Long> voucherIds = periodList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // Marks the batch's archive task at "0%" with status VAR_8, 1000 voucher ids per call.
        DataPagerExecHelper<Long> vouDataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
        vouDataHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> paramMap, int start, int end) {
                ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_8.getValue(), batchNumber, null);
            }
        });

        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_category,eafc_fcategory_code,eafc_businessname,eafc_storage_period,eafc_frecords_code,eafc_fuseing,eafc_fis_system,eafc_billid,eafc_businesstype,eafc_identification,eafc_businesscode,eafc_radiogroupfield,eafc_archive,fpy_layout_pre,fpy_layout_file,fpy_layout_report,fpy_layout_cateview,fpy_im_template,fpy_layout_volume",
                new QFilter("number", "=", "PZ").toArray());
        // The PZ business type record's id selects the category scheme row and the management
        // standard used for every volume built here.
        Long busId = (Long) businessTypes[0].getPkValue();

        // Group key is "voucherType:sourceSystem:yyyy-MM", so each volume holds one type, one
        // system and one month.
        Map<String, List<DynamicObject>> groupTypeMap = periodList.stream().collect(Collectors.groupingBy(item ->
                item.getString("eafc_voucher_type") + ":" + item.getString("eafc_source_system") + ":" + DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")));
        // 类型+会计期间分组生成案卷
        for (Map.Entry<String, List<DynamicObject>> entry : groupTypeMap.entrySet()) {
            String typeSrc = entry.getKey();
            String[] voucherTypeSrc = typeSrc.split(":");
            String voucherType = voucherTypeSrc[0];
            String system = voucherTypeSrc[1];
            String periodStr = inputPeriod;
            // String.split drops trailing empty parts, so a key ending in ":" splits into only two
            // parts. In that case, or when the period part is blank, the period passed in paramMap
            // is used instead.
            if (voucherTypeSrc.length > 2 && StringUtil.isNotBlank(voucherTypeSrc[2])) {
                periodStr = voucherTypeSrc[2];
            }

            // periodStr is "yyyy" or "yyyy-MM". The first part is the year and the second part, if
            // present, is the month.
            String[] splitDate = periodStr.split("-");
            List<DynamicObject> typeList = entry.getValue();

            Map<String, Object> paramsMap = new HashMap<>();
            CategoryManagerHelper helper = new CategoryManagerHelper(orgId, bookTypeId);
            CategoryScheme categoryScheme = helper.defaultScheme();
            //创建组卷
            DynamicObject volumeObj = createVolumeOld(splitDate, categoryScheme, busId, orgId, arcorgId,
                    bookTypeId, voucherType, system);
            havAutoVolume.set(true);
            DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(typeList, 1000, paramsMap);
            dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                @Override
                public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> paramMap, int start, int end) {
                    List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    DynamicObject[] baseBillArr = BusinessDataServiceHelper.load(
                            "eafc_base_bill",
                            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                            new QFilter[]{
                                    new QFilter("id", "in", billIds)});
                    // Links each bill to the volume by id and volume number and moves it to status
                    // VAR_3.
                    Arrays.stream(baseBillArr).forEach(item -> {
                        item.set("eafc_volume_relationid", volumeObj.getPkValue());
                        item.set("eafc_volume", volumeObj.getString("eafc_eafc_volume"));
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                        // These flags are read again for every bill.
                        boolean autoSign = ConfigHelper.getSysConfig("eafc_auto_sign");
                        boolean openSign = ConfigHelper.getSysConfig("eafc_open_sign");
                        // 自动签名或未开启签名时按实体状态设置签名状态
                        if (autoSign || !openSign) {
                            if ("2".equals(item.getString("eafc_entity_status"))) {
                                item.set("eafc_sign_status", "1");
                            }
                            if ("1".equals(item.getString("eafc_entity_status")) && StringUtils.isEmpty(item.getString("eafc_sign_status"))) {
                                item.set("eafc_sign_status", "2");
                            }
                        }
                    });
                    // Writes the page of updated bills. The behavior log entry follows for the
                    // same page.
                    VolumeUtil.syncBaseBillData(baseBillArr);
                    // 记录行为日志
                    BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());
                }
            });
            // The volume gets status VAR_2 only after all its bills are linked. A reused volume is
            // saved again with this status.
            volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());

            OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volumeObj}, OperateOption.create());
            // On a failed save, every bill in the group goes back to unassigned: relation 0, no
            // volume number, status VAR_2 and an empty sign status. Bills whose sign status was
            // already set before linking also lose it.
            if (!volumeOpResult.isSuccess()) {
                List<IOperateInfo> validateInfos = volumeOpResult.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                LOGGER.warn("调用案卷保存操作失败,开始回滚文件状态! 原因:" + errMsg);
                // Reloads the bills by id in pages of 1000, the same way they were linked.
                dataHelper = new DataPagerExecHelper<>(typeList, 1000, new HashMap<>());
                dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                    @Override
                    public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> paramMap, int start, int end) {
                        List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                        DynamicObject[] baseBillArr = BusinessDataServiceHelper.load(
                                "eafc_base_bill",
                                "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                                new QFilter[]{
                                        new QFilter("id", "in", billIds)});
                        Arrays.stream(baseBillArr).forEach(item -> {
                            item.set("eafc_volume_relationid", 0L);
                            item.set("eafc_volume", null);
                            item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                            // 回滚签名状态
                            item.set("eafc_sign_status", "");
                        });
                        VolumeUtil.syncBaseBillData(baseBillArr);
                    }
                });
                LOGGER.warn("回滚文件状态成功! 批次号:{}", batchNumber);
            } else {
                LOGGER.info("成功组卷 批次号:{},卷号:{}", batchNumber, volumeObj.getString("eafc_eafc_volume"));
            }
        }
        if (havAutoVolume.get()) {
            LOGGER.warn("组卷结束,有进入组卷方法! 批次号:{}", batchNumber);
        } else {
            LOGGER.warn("组卷结束,没有进入组卷方法! 批次号:{}", batchNumber);
        }
    }

    /**
     * Finds the last volume that matches the cycle, org, book type, business, voucher type and
     * source system. If none exists, it creates and saves a new one. splitDate[0] must be a
     * numeric year.
     */
    private static DynamicObject createVolumeOld(String[] splitDate, CategoryScheme scheme, Long busId, Long orgId,
                                                 Long arcorgId, Long bookTypeId, String voucherType, String system) {
        CategorySchemeRow schemeRow = scheme.getCategorySchemeRowByBusId(busId);
        ManagementStandard manager = scheme.getManagementStandard(busId);
        DynamicObject busDyObj = schemeRow.getBusDyObj();
        Calendar yearCal = DateUtils.getCalendar(new Date());
        yearCal.set(Integer.parseInt(splitDate[0]), Calendar.JANUARY, 1, 1, 0);
        Date year = yearCal.getTime();
        // Month 0 means the period string had no month part. It is passed on to getCycleStr as 0.
        int month = 0;
        if (splitDate.length > 1 && StringUtil.isNotBlank(splitDate[1])) {
            month = Integer.parseInt(splitDate[1]);
        }
        // 编码
        String cateNum = busDyObj.getString("eafc_category.number");
        long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");

        String cycleVal = VolumeUtil.getCycleStr(cateNum, busNum, month);
        QFilter cycleFilter = VolumeUtil.getCycleFilter(busNum, year, cycleVal);

        List<DynamicObject> categoryVolumes = VolumeUtil.getSystemInputVolumesOld(new ArrayList<>(), cycleFilter, orgId, bookTypeId, busId, voucherType, system);

        DynamicObject volumeObject = null;
        if (!categoryVolumes.isEmpty()) {
            // When several volumes match, the last one in the returned list is reused.
            volumeObject = categoryVolumes.get(categoryVolumes.size() - 1);
        } else {
            // 构建一个新案卷
            String volumeNo = manager.getVolumeNum(null, null);
            SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);
            volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volumeObject.set("eafc_voucher_type", voucherType);
            volumeObject.set("eafc_source_system", system);
            volumeObject.set("eafc_org", orgId);
            volumeObject.set("eafc_arcorg", arcorgId);
            volumeObject.set("eafc_eafc_book_type", bookTypeId);
            volumeObject.set("eafc_eafc_business", busDyObj);
            Calendar periodCal = Calendar.getInstance();
            periodCal.setTime(year);
            // Calendar months are zero-based: month 3 becomes index 2. With month 0 the month from
            // the year calendar is kept.
            if (month != 0) {
                periodCal.set(Calendar.MONTH, month - 1);
            }
            volumeObject.set("eafc_eafc_period", periodCal.getTime());
            volumeObject.set("eafc_year", year);
            // The cycle value goes into the quarter field for JB, the half-year field for BNB and
            // the month field otherwise.
            if ("JB".equals(busNum)) {
                volumeObject.set("eafc_quarter", cycleVal);
            } else if ("BNB".equals(busNum)) {
                volumeObject.set("eafc_halfyear", cycleVal);
            } else {
                volumeObject.set("eafc_month", cycleVal);
            }
            volumeObject.set("eafc_eafc_basedatafield", categoryId);
            volumeObject.set("eafc_eafc_volume", volumeNo);
            volumeObject.set("eafc_book", bookNum.getBookNum());
            volumeObject.set("eafc_book_total", bookNum.getBookTotal());
            volumeObject.set("eafc_volume_stauts", "1");
            volumeObject.set("eafc_volume_time", new Date());
            volumeObject.set("eafc_volume_user", RequestContext.get().getUserName());
            volumeObject.set("eafc_eafc_encrypt_type", 2);
            volumeObject.set("eafc_eafc_eafc_entity_status", 1);
            volumeObject.set("eafc_eafc_open_log", 1);
            volumeObject.set("eafc_eafc_storage_period", busDyObj.get("eafc_storage_period"));
            volumeObject.set("billstatus", "A");
            // Saved right away so that the bills linked next can reference its primary key.
            EafcUtil.save(volumeObject);
        }
        return volumeObject;
    }

    /**
     * Finishes an archive log for a batch: sets progress to 100%, totals, per-business summary and
     * status. For non-delete runs it also fills the main, append and reference counts and an
     * execution summary.
     */
    private void taskEnd(Map<String, Object> paramMap) {
        Map<String, Integer> fileAndRefbillCount = getFileAndRefbillCount(paramMap);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("eafc_progress", "100%");
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        // Details are read at most 10000 ids per "in" filter, and the loop consumes primaryKeys as
        // it goes. For example, 23000 ids give queries of 10000, 10000 and 3000.
        while (primaryKeys.size() > 0) {
            if (primaryKeys.size() < 10000) {
                dynamicObjects.addAll(QueryServiceHelper
                        .query("eafc_archive_detail_log",
                                "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number,fpy_append_status,fpy_refbill_status,fpy_desc",
                                new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            } else {
                List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
                dynamicObjects.addAll(QueryServiceHelper
                        .query("eafc_archive_detail_log",
                                "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number,fpy_append_status,fpy_refbill_status,fpy_desc",
                                new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
                primaryKeys.removeAll(subPrimaryKeys);
            }
        }
        // Records whose status is neither VAR_3 nor VAR_6 count as successful. The same predicate
        // is repeated for successList below, so keep the two in step.
        Map<Long, List<DynamicObject>> collect = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status")))
                .collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        StringBuilder desc = new StringBuilder();
        // Business id 0 is left out of the summary, and the rest are listed in ascending id order.
        List<Long> list = collect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
        for (Long key : list) {
            //拼接成功的单据
            desc.append(",").append(collect.get(key).get(0).getString("eafc_business.name")).append("[").append(collect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
        }
        // Drops the leading comma. For example, ",A[3件],B[2件]" becomes "A[3件],B[2件]".
        dynamicObject.set("eafc_desc", (desc.length() > 0 ? desc.substring(1) : ""));
        dynamicObject.set("eafc_total", dynamicObjects.size());
        List<DynamicObject> successList = dynamicObjects.stream().filter(dynamicObject1 ->
                !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status"))
                        && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.toList());
        // Failed is the total minus the successful records. For example, 12 records with 9
        // successful give 3 failed.
        long failCount = dynamicObjects.size() - successList.size();
        dynamicObject.set("eafc_fail", failCount);
        // rearchflag must be present. A null value throws before any status is set.
        if ("delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            dynamicObject.set("eafc_status", (successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_5.getValue() : EafcArchiveLogConstant.Status.VAR_6.getValue()));

        } else {
            dynamicObject.set("eafc_status", (successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_2.getValue() : EafcArchiveLogConstant.Status.VAR_3.getValue()));
            // The base main count gets one extra for each detail whose business number is "FP".
            // The long count goes through a string into Integer.parseInt, so a count beyond int
            // range throws NumberFormatException.
            int mainCount = fileAndRefbillCount.get("mainCount") + Integer.parseInt(dynamicObjects.stream().filter(dynamicObject1 -> "FP".equals(dynamicObject1.getString("eafc_business.number"))).count() + "");
            dynamicObject.set("eafc_main_count", mainCount);
            dynamicObject.set("eafc_main_ok_count", successList.size());
            dynamicObject.set("eafc_main_fail_count", mainCount - successList.size());
            List<Long> billids = successList.stream().map(success -> success.getLong("eafc_billid")).collect(Collectors.toList());
            int appendOkCount = 0;
            // Same 10000-id paging as above, consuming billids. It counts successful bills that
            // have an entry file of type "2" whose file source is a single space.
            while (billids.size() > 0) {
                if (billids.size() < 10000) {
                    appendOkCount += ORM.create().queryDataSet(this.getClass().getName(), "eafc_base_bill", "id", new QFilter[]{new QFilter("id", "in", billids), new QFilter("eafc_entryfile.eafc_filetype", "=", "2"), new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}).count("id", false);
                    break;
                } else {
                    List<Long> subBillids = billids.subList(0, 10000);
                    appendOkCount += ORM.create().queryDataSet(this.getClass().getName(), "eafc_base_bill", "id", new QFilter[]{new QFilter("id", "in", subBillids), new QFilter("eafc_entryfile.eafc_filetype", "=", "2"), new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}).count("id", false);
                    billids.removeAll(subBillids);
                }
            }
            dynamicObject.set("eafc_append_ok_count", appendOkCount);
            // fileAndRefbillCount must hold "mainCount", "appendCount" and "refbillCount". A
            // missing key fails on unboxing.
            dynamicObject.set("eafc_append_fail_count", fileAndRefbillCount.get("appendCount") - appendOkCount);
            int voucherBillCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id", new QFilter[]{
                    new QFilter("eafc_voucherid", "!=", 0L),
                    new QFilter("eafc_billid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            int voucherBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id", new QFilter[]{
                    new QFilter("eafc_voucherid", "!=", 0L),
                    new QFilter("eafc_bankreceiptid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            int billBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id", new QFilter[]{
                    new QFilter("eafc_billid", "!=", 0L),
                    new QFilter("eafc_bankreceiptid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            // Successful references are the links in this batch, taken from the three link tables,
            // with both ids non-zero. The fail count is the expected refbillCount minus that sum.
            dynamicObject.set("eafc_ref_ok_count", voucherBillCount + voucherBankCount + billBankCount);
            dynamicObject.set("eafc_ref_fail_count", fileAndRefbillCount.get("refbillCount") - (voucherBillCount + voucherBankCount + billBankCount));

            StringBuilder executeDesc = new StringBuilder();
            // A value of "2" in the append or refbill status marks that part as missing on the
            // record.
            long appendStatusFail = dynamicObjects.stream().filter(t -> "2".equals(t.getString("fpy_append_status"))).count();
            long refbillStatusFail = dynamicObjects.stream().filter(t -> "2".equals(t.getString("fpy_refbill_status"))).count();
            if (dynamicObject.getLong("eafc_main_fail_count") > 0) {
                executeDesc.append("，接收失败").append(dynamicObject.getLong("eafc_main_fail_count"));
            }
            if (appendStatusFail > 0) {
                executeDesc.append("，附件缺失").append(appendStatusFail);
            }
            if (refbillStatusFail > 0) {
                executeDesc.append("，关联缺失").append(refbillStatusFail);
            }
            long duplicateArchivedCount = dynamicObjects.stream().filter(t -> {
                String fpy_desc = t.getString("fpy_desc");
                return StringUtil.isNotEmpty(fpy_desc) && fpy_desc.contains(ResManager.loadKDString("数据重复归档", "FileHandleServiceImpl_25_1", "eafc-collect"));
            }).count();
            if (duplicateArchivedCount > 0) {
                executeDesc.append("，数据重复归档").append(duplicateArchivedCount);
            }
            long alreadyArchivedCount = dynamicObjects.stream().filter(t -> {
                String fpy_desc = t.getString("fpy_desc");
                return StringUtil.isNotEmpty(fpy_desc) && fpy_desc.contains(ResManager.loadKDString("数据已归档", "FileHandleServiceImpl_25_2", "eafc-collect"));
            }).count();
            if (alreadyArchivedCount > 0) {
                executeDesc.append("，数据已归档").append(alreadyArchivedCount);
            }
            // Parts are joined with a full-width comma, and the first one is removed. With no
            // parts the record is reported as complete.
            dynamicObject.set("fpy_executedesc", (executeDesc.length() == 0 ? "数据完整" : executeDesc.toString().substring(1)));
        }
        dynamicObject.set("endtime", new Date());
        SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
        // Project exec logs are only closed out when the whole batch ended in VAR_3 and the log
        // came from source system "2", which deleteTaskStart stores for the "integrate" data
        // source.
        if (EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject.getString("eafc_status")) && StringUtil.equals(dynamicObject.getString("eafc_source_system"), "2")) {
            DynamicObject[] projectExecLogs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id,eafc_exec_progress,modifytime,eafc_exec_status,eafc_sucess_count", new QFilter[]{
                    new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
            });
            // Only exec logs not already in VAR_5 are moved to VAR_5, at 100% with a success count
            // of 0.
            SaveServiceHelper.update(Arrays.stream(projectExecLogs).filter(T -> !EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(T.getString("eafc_exec_status")))
                    .map(projectExecLog -> {
                        projectExecLog.set("modifytime", new Date());
                        projectExecLog.set("eafc_exec_progress", "100%");
                        projectExecLog.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue());
                        projectExecLog.set("eafc_sucess_count", 0);
                        return projectExecLog;
                    }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            List<Object> idObjectList1s = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).toArray(), null, -1);
            // With no detail logs in the batch there are no sub logs to update.
            if (idObjectList1s.isEmpty()) {
                return;
            }
            List<Long> pkValue1s = new ArrayList<>(idObjectList1s.size());
            for (Object idObj : idObjectList1s) {
                // Primary keys are cast to Long, so ids of any other type throw
                // ClassCastException.
                pkValue1s.add((Long) idObj);
            }
            // Detail ids are handed to the pager in pages of 10000.
            DataPagerExecHelper<Long> vouDataHelper1 = new DataPagerExecHelper(pkValue1s, 10000, new HashMap<>());
            // Copy for capture by the anonymous pager callback.
            DynamicObject[] finalProjectExecLogs = projectExecLogs;
            vouDataHelper1.execProvidePager(new IDataPagerExec<Long>() {
                @Override
                public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                    QFilter idFilter = new QFilter("id", "in", pageList);
                    DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log", "eafc_uniqueid,eafc_status,fpy_append_status,fpy_refbill_status,fpy_desc,fpy_desc_tag", idFilter.toArray());
                    List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(detailLogs.length);
                    for (DynamicObject detailLog : detailLogs) {
                        // One query per detail log: the sub log is matched by the detail's
                        // eafc_uniqueid against every exec log of this batch. A matching sub log
                        // has to exist, since execSubLog is used without a check.
                        DynamicObject execSubLog = BusinessDataServiceHelper.loadSingle("eafc_im_proj_exec_sub_log", new QFilter[]{
                                new QFilter("eafc_pro_logid", "in", Arrays.stream(finalProjectExecLogs).map(log -> log.get("id")).toArray()),
                                new QFilter("eafc_billid", "=", detailLog.getString("eafc_uniqueid"))
                        });
                        // Each sub log is marked "1" and takes its append, refbill and description
                        // fields from its detail log.
                        execSubLog.set("eafc_status", "1");
                        execSubLog.set("fpy_append_status", detailLog.getString("fpy_append_status"));
                        execSubLog.set("fpy_refbill_status", detailLog.getString("fpy_refbill_status"));
                        execSubLog.set("fpy_desc", detailLog.getString("fpy_desc"));
                        execSubLog.set("fpy_desc_tag", detailLog.getString("fpy_desc_tag"));
                        updateList.add(execSubLog);
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            });
        }
    }

    /**
     * Creates the log for a delete run with status VAR_12, a progress of "-" and zero counts. Its
     * id is left in paramMap.
     */
    private void deleteTaskStart(Map<String, Object> paramMap) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            // The id is generated before saving and put into paramMap so that later steps, such as
            // taskEnd reading "logId", address this log.
            long logId = DBServiceHelper.genLongIds("eafc_archive_log", 1)[0];
            paramMap.put("logId", logId);
            dynamicObject.set("id", logId);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookTypeObj"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_12.getValue());
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            // The data source "integrate" is stored as "2", and any other source is stored as
            // given.
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
            dynamicObject.set("fpy_request_type", EafcArchiveLogConstant.FpyRequestType.VAR_2.getValue());
            // Serialized after logId is added, so the stored request already carries the log id.
            String requestParam = SerializationUtils.toJsonString(paramMap);
            // The display field keeps the first 100 characters plus "..." and the tag field keeps
            // the full JSON. For example, a 250-character request shows 100 characters followed by
            // "...".
            dynamicObject.set("fpy_request_param", requestParam.length() <= 100 ? requestParam : requestParam.substring(0, 100) + "...");
            dynamicObject.set("fpy_request_param_tag", requestParam);
            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                // A failed save is only logged by the catch below. The caller is not told, and
                // paramMap still holds the unsaved logId.
                throw new Exception(errMsg);
            }
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
        }
    }

    /**
     * Closes a delete task's log at 100% with the given total and status.
     */
    private void deleteTaskUpdate(Map<String, Object> paramMap, Object taskId, int total, String status, String desc) {
        QFilter qFilter = new QFilter("id", "=", taskId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", EafcUtil.getAllFieldSql("eafc_archive_log", new String[0]), qFilter.toArray());
        dynamicObject.set("eafc_progress", "100%");
        dynamicObject.set("eafc_total", total);
        dynamicObject.set("eafc_status", status);
        // Only status VAR_5 recomputes counts and text from the batch's detail logs. Any other
        // status just stores the given desc.
        if (EafcArchiveLogConstant.Status.VAR_5.getValue().equals(status)) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
            List<DynamicObject> dynamicObjects = Lists.newArrayList();
            while (primaryKeys.size() > 0) {
                if (primaryKeys.size() < 10000) {
                    dynamicObjects.addAll(QueryServiceHelper
                            .query("eafc_archive_detail_log",
                                    "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                                    new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                    break;
                } else {
                    List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
                    dynamicObjects.addAll(QueryServiceHelper
                            .query("eafc_archive_detail_log",
                                    "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                                    new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
                    primaryKeys.removeAll(subPrimaryKeys);
                }
            }
            // Detail statuses come from the detail-log constants, not the archive-log ones used
            // for the log's own status.
            Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_5.getValue().equals(dynamicObject1.getString("eafc_status"))).
                collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).
                collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            StringBuilder descSb = new StringBuilder();
            if (failCollect.size() > 0) {
                List<Long> list = failCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    //拼接失败的单据
                    descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
                }
                // Any detail failure overrides the status set from the status argument, and the
                // description then lists only the failed businesses.
                dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
            } else {
                List<Long> list = successCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    //拼接成功的单据
                    descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(successCollect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
                }
            }
            dynamicObject.set("eafc_main_count", dynamicObjects.size());
            dynamicObject.set("eafc_main_ok_count", dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_5.getValue().equals(dynamicObject1.getString("eafc_status"))).count());
            // Everything not in VAR_5 counts as failed, not just VAR_6. For example, 10 details
            // with 7 VAR_5, 2 VAR_6 and 1 other give ok 7 and fail 3.
            dynamicObject.set("eafc_main_fail_count", dynamicObject.getLong("eafc_main_count") - dynamicObject.getLong("eafc_main_ok_count"));
            dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
            StringBuilder executeDesc = new StringBuilder();
            if (dynamicObject.getLong("eafc_main_ok_count") > 0) {
                executeDesc.append("，删除成功").append(dynamicObject.getLong("eafc_main_ok_count"));
            }
            if (dynamicObject.getLong("eafc_main_fail_count") > 0) {
                executeDesc.append("，删除失败").append(dynamicObject.getLong("eafc_main_fail_count"));
            }
            // Unlike taskEnd, no text is stored when there is nothing to report.
            dynamicObject.set("fpy_executedesc", (executeDesc.length() == 0 ? "" : executeDesc.toString().substring(1)));
        } else {
            dynamicObject.set("eafc_desc", desc);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 保存删除明细日志
     */
    private void saveDeleteDetailLog(List<DynamicObject> delObjs, List<DynamicObject> delFailObjs, Set<String> notExistBillIds, Map<String, Object> paramMap, List<DynamicObject> delReFailObjs) {
        // Builds every record first and saves them all in one call at the end. The cleanup deletes
        // inside the loops run immediately, so they happen even if that final save throws.
        LOGGER.info("开始保存反归档明细日志,批次号:{},delObjs:{},delFailObjs:{}", paramMap.get("batchNumber"), delObjs.size(), delFailObjs.size());

        // 已处理的数据ID，用于去重
        List<Object> delObjIds = new ArrayList<>(16);

        List<DynamicObject> dyObjList = new ArrayList<>(16);

        // Duplicates are removed within each input list only. A bill whose id is in both delObjs
        // and delFailObjs gets two detail logs.
        for (DynamicObject delObj : delObjs) {
            if (delObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delObjIds.add(delObj.get("id"));

            // eafc_business must be set on every input object; otherwise the getString call throws
            // NullPointerException. The same rule applies to the other two loops.
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            // Only non-"FP" records remove an earlier detail log with the same batch number and
            // uniqueid, so re-running a batch replaces them instead of adding more. "FP" records
            // are saved with a blank uniqueid and get no cleanup.
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            // For "FP" the organisation is read from eafc_org instead of org.
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            // Successful deletes get status "5" and failures get VAR_6. Type "3" is shared by all
            // four kinds of record built here.
            dynamicObject.set("eafc_status", "5");
            dynamicObject.set("eafc_type", "3");
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        List<Object> delFailObjIds = new ArrayList<>(16);
        for (DynamicObject delObj : delFailObjs) {
            if (delFailObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delFailObjIds.add(delObj.get("id"));

            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            // The same description goes into eafc_desc, fpy_desc and fpy_desc_tag.
            // saveIntegrateDeleteLog later copies fpy_desc and fpy_desc_tag onto the sub logs.
            String desc = getDelArchiveFailDescription(delObj);
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        List<Object> delReFailObjIds = new ArrayList<>(16);
        for (DynamicObject delObj : delReFailObjs) {
            if (delReFailObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delReFailObjIds.add(delObj.get("id"));

            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            // String.valueOf makes an absent dataSource show up as the text "null" at the start of
            // the message.
            String desc = String.valueOf(paramMap.get("dataSource")) + ResManager.loadKDString("数据已被删除或被其它来源系统的系统数据覆盖", "FileHandleServiceImpl_27", "eafc-collect");
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        // These bills have no source record, so organisation, book type and business come from
        // paramMap and eafc_billid stays unset. The id is stored as eafc_uniqueid so that the
        // cleanup filter matches it on a re-run. This cleanup runs regardless of business type.
        for (String billid : notExistBillIds) {
            // 判断明细日志中是否已经存在,存在则需删除
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    .and("eafc_uniqueid", "=", billid);
            boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
            if (exists) {
                DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
            }

            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_uniqueid", billid);
            dynamicObject.set("eafc_business", businessType);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookTypeObj"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            dynamicObject.set("eafc_desc", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("fpy_desc", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("fpy_desc_tag", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }

        SaveServiceHelper.save(dyObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 保存集成反归档日志
     */
    private void saveIntegrateDeleteLog(Map<String, Object> paramMap) {
        // Runs only for integration-triggered runs. Pending ("0") sub logs of the source run
        // (srcProjectLogId) are read, and new copies are saved under projectLogId. The source sub
        // logs are left unchanged.
        if (null == paramMap.get("projectLogId")) {
            return;
        }

        // 查询待处理的日志
        QFilter subLogFilter = new QFilter("eafc_pro_logid", "=", paramMap.get("srcProjectLogId"))
                .and("eafc_status", "=", "0");
        List<Object> subLogPkIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log", subLogFilter.toArray(), null, -1);
        // Sub logs are processed in pages of 500 ids, so the query and save size stays bounded for
        // large runs.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(subLogPkIds, 500, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObjectCollection subLogObjs = QueryServiceHelper.query("eafc_im_proj_exec_sub_log", "eafc_project.id,eafc_billid,eafc_content.id,eafc_content.eafc_business_type.eafc_businesstype," +
                                "eafc_content.group.name,eafc_arcorg.id,eafc_arcorg.number,eafc_arcorg.name," +
                                "eafc_book_type.number,eafc_book_type.id,eafc_book_type.name,eafc_period",
                        new QFilter[]{new QFilter("id", "in", idList)});

                // Looks up the detail logs written for this batch, matched on eafc_uniqueid equal
                // to the sub log's eafc_billid. Only the first log per bill is used below.
                DynamicObjectCollection detailLogs = QueryServiceHelper.query("eafc_archive_detail_log", "eafc_uniqueid,eafc_status,fpy_desc,fpy_desc_tag,eafc_file_code,eafc_file_sign",
                        new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")), new QFilter("eafc_uniqueid", "in", subLogObjs.stream().map(log -> log.getString("eafc_billid")).toArray())});
                Map<String, List<DynamicObject>> collect = detailLogs.stream().collect(Collectors.groupingBy(log -> log.getString("eafc_uniqueid")));

                // An exception in one page is logged and swallowed, so the remaining pages still
                // run. None of that page's copies are saved.
                try {
                    // 保存子日志
                    SaveServiceHelper.save(subLogObjs.stream()
                            .map(subLog -> {
                                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_proj_exec_sub_log");
                                dynamicObject.set("eafc_pro_logid", paramMap.get("projectLogId"));
                                dynamicObject.set("eafc_project", subLog.get("eafc_project.id"));
                                dynamicObject.set("eafc_content", subLog.get("eafc_content.id"));
                                // Loads the archive organisation once per sub log, which means one
                                // extra query per row.
                                dynamicObject.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(subLog.get("eafc_arcorg.id"), "eafc_arc_org"));
                                dynamicObject.set("eafc_book_type", subLog.get("eafc_book_type.id"));
                                dynamicObject.set("eafc_period", subLog.get("eafc_period"));
                                dynamicObject.set("eafc_billid", subLog.getString("eafc_billid"));
                                // Starts as pending and becomes "1" only when the matching detail
                                // log has status VAR_6.
                                dynamicObject.set("eafc_status", "0"); // 待处理
                                dynamicObject.set("creator", RequestContext.get().getUserId());
                                Date now = new Date();
                                dynamicObject.set("createtime", now);
                                dynamicObject.set("modifytime", now);

                                // Every sub log's billid needs a detail log in this batch. If one
                                // is missing, get returns null, the next line throws, and the
                                // whole page is skipped by the catch.
                                List<DynamicObject> detailLogList = collect.get(subLog.getString("eafc_billid"));
                                dynamicObject.set("fpy_file_code", detailLogList.get(0).getString("eafc_file_code"));
                                dynamicObject.set("fpy_file_sign", detailLogList.get(0).getString("eafc_file_sign"));
                                if (EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(detailLogList.get(0).getString("eafc_status"))) {
                                    dynamicObject.set("eafc_status", "1"); // 处理失败

                                    dynamicObject.set("fpy_desc", detailLogList.get(0).getString("fpy_desc"));
                                    dynamicObject.set("fpy_desc_tag", detailLogList.get(0).getString("fpy_desc_tag"));
                                }

                                return dynamicObject;
                            })
                            .collect(Collectors.toList())
                            .toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    LOGGER.error("保存反归档明细日志失败", e);
                }
            }
        });

        // 更新执行日志
        DynamicObject updateLogObj = BusinessDataServiceHelper.loadSingle(paramMap.get("projectLogId"), "eafc_im_project_exec_log");
        updateLogObj.set("eafc_exec_progress", "100%");
        // 失败的条数
        int failCount = ORM.create().count(this.getClass().getName(), "eafc_im_proj_exec_sub_log", new QFilter[]{
                new QFilter("eafc_pro_logid", "=", paramMap.get("projectLogId")),
                new QFilter("eafc_status", "=", "1")
        });
        // Success is derived from the stored total, not counted. For example, a total of 10 with
        // failCount 2 gives 8.
        updateLogObj.set("eafc_sucess_count", updateLogObj.getInt("eafc_total_count") - failCount);

        // VAR_11 is used only when nothing failed; otherwise VAR_10.
        updateLogObj.set("eafc_exec_status", failCount == 0 ? EafcImProjectExecLogConstant.ExecStatus.VAR_11.getValue() : EafcImProjectExecLogConstant.ExecStatus.VAR_10.getValue());
        StringBuilder executeDesc = new StringBuilder();
        // For example, 8 successes and 2 failures build "，删除成功8，删除失败2", and substring(1) drops the
        // leading full-width comma. If both counts are zero, the text is empty.
        if (updateLogObj.getLong("eafc_sucess_count") > 0) {
            executeDesc.append("，删除成功").append(updateLogObj.getLong("eafc_sucess_count"));
        }
        if (failCount > 0) {
            executeDesc.append("，删除失败").append(failCount);
        }
        updateLogObj.set("fpy_executedesc", executeDesc.length() != 0 ? executeDesc.toString().substring(1) : "");
        SaveServiceHelper.save(new DynamicObject[]{updateLogObj});

        // The status push runs asynchronously, only after the summary is saved. It uses a copy of
        // paramMap with process "3", so the caller's map is not modified.
        ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
            Map<String, Object> newParamMap = Maps.newHashMap(paramMap);
            newParamMap.put("process", "3");
            PushStatusService.pushIntegrateStatus(newParamMap);
        });
    }

    /**
     * 更新关系
     *
     */
    @Override
    public void updateRelation(Map<String, Object> paramMap) {
        // All phases run in this order inside one try. The first exception is logged and ends the
        // remaining phases, while pages already saved stay saved. The caller never sees the
        // exception. paramMap is expected to carry batchNumber, arcOrgId and dataSource.
        try {
            // 凭证与单据的关系
            LOGGER.info("开始更新凭证单据关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证id或单据id为空的凭证单据关系数据，给这些字段赋新值
            QFilter qFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_voucherid", "=", 0L)
                            .or(new QFilter("eafc_billid", "=", 0L)));
            // 分页批量处理凭证单据关系的数据
            List<Object> voucherBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherBillDataHelper = new DataPagerExecHelper<Object>(voucherBillIds
                    , 1000, new HashMap<>());
            voucherBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    // 加载凭证单据关系数据
                    DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                            "id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取凭证摘要与单据摘要，便于批量处理
                    Set<String> voucherNos = new HashSet<>();
                    Set<String> billNos = new HashSet<>();
                    for (DynamicObject voucherBill : voucherBills) {
                        // A row whose voucher id is 0 gets only its voucher id in this pass. Its
                        // bill id is looked up only when the voucher id is already set, so a row
                        // missing both keeps bill id 0 after this call.
                        if (voucherBill.getInt("eafc_voucherid") == 0) {
                            voucherNos.add(voucherBill.getString("eafc_voucher_no"));
                        } else {
                            billNos.add(voucherBill.getString("eafc_bill_no"));
                        }
                    }
                    //凭证-根据单号查询关联的信息列表
                    Map<String, Long> voucherMap = new HashMap<>();
                    if (!voucherNos.isEmpty()) {
                        // Records with eafc_data_stauts "9" are never matched. If two vouchers
                        // share a unique number, the one returned last wins.
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }
                    //单据
                    Map<String, List<DynamicObject>> billMap = new HashMap<>();
                    if (!billNos.isEmpty()) {
                        // Bills are grouped by unique number because several may share one. The
                        // choice among them is made below.
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill", "id,eafc_uniqueid,eafc_arcorg",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.computeIfAbsent(b.getString("eafc_uniqueid"), k -> new ArrayList<>()).add(b);
                        }
                    }
                    // arcOrgId must be present and numeric. A missing value becomes the text
                    // "null", Long.valueOf throws, and the outer catch ends the whole update here.
                    // It is parsed on every page, even when no bill needs it.
                    Long arcOrgId = Long.valueOf(paramMap.get("arcOrgId") + "");
                    List<DynamicObject> voucherBillList = Lists.newArrayList();
                    for (DynamicObject voucherBill : voucherBills) {
                        if (voucherBill.getInt("eafc_voucherid") == 0) {
                            // 对凭证摘要
                            Long voucherId = voucherMap.get(voucherBill.getString("eafc_voucher_no"));
                            // An unmatched number leaves the row as it was. It keeps 0 and matches
                            // this phase's filter again on a later call for the same batch.
                            if (voucherId != null) {
                                voucherBill.set("eafc_voucherid", voucherId);
                                voucherBillList.add(voucherBill);
                            }
                        } else {
                            // 对单据摘要
                            List<DynamicObject> bills = billMap.get(voucherBill.getString("eafc_bill_no"));
                            if (bills != null && bills.size() == 1) {
                                voucherBill.set("eafc_billid", bills.get(0).get("id"));
                                voucherBillList.add(voucherBill);
                            } else if (bills != null && bills.size() > 1) {
                                // When several bills share one unique number, take the first whose
                                // eafc_arcorg equals arcOrgId, else the first one returned.
                                // Example: bills with org 10 and 20 and arcOrgId 20 give the
                                // second bill's id.
                                Optional<DynamicObject> first = bills.stream().filter(bill -> arcOrgId.equals(bill.getLong("eafc_arcorg"))).findFirst();
                                voucherBill.set("eafc_billid", first.isPresent() ? first.get().get("id") : bills.get(0).get("id"));
                                voucherBillList.add(voucherBill);
                            }
                        }
                    }

                    // 保存更新好业务关联id的凭证单据关系数据& 刷新心跳
                    if (voucherBillList.size() > 0) {
                        // Only rows that received an id are saved.
                        SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[]{}));
                    }

                    // The heartbeat is refreshed once per page, even when nothing was saved.
                    refreshTaskHeartbeat(paramMap);
                }
            });
            // The logged count is the number of candidate rows, not the number updated.
            LOGGER.info("结束更新凭证单据关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBillIds.size());

            // This follows the voucher-bill pattern, but each receipt number maps to one id. If
            // records share a number, the one returned last wins.
            LOGGER.info("开始更新凭证回单关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证与回单的关系
            QFilter qFilter2 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_voucherid", "=", 0L)
                            .or(new QFilter("eafc_bankreceiptid", "=", 0L))); // 凭证id或回单id为空的凭证回单关系数据，给这些字段赋新值
            // 分页批量处理凭证回单关系的数据
            List<Object> voucherBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bank_receipt",
                    qFilter2.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherBankDataHelper = new DataPagerExecHelper<Object>(voucherBankIds
                    , 1000, new HashMap<>());
            voucherBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    // 加载凭证回单关系数据
                    DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                            "id,eafc_voucherid,eafc_bankreceiptid,eafc_voucher_no,eafc_bankreceiptno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取凭证摘要与回单摘要，便于批量处理
                    Set<String> voucherNos = new HashSet<>();
                    Set<String> bankNos = new HashSet<>();
                    for (DynamicObject voucherBank : voucherBanks) {
                        // As above, a row missing both ids gets only its voucher id in this pass.
                        if (voucherBank.getInt("eafc_voucherid") == 0) {
                            voucherNos.add(voucherBank.getString("eafc_voucher_no"));
                        } else {
                            bankNos.add(voucherBank.getString("eafc_bankreceiptno"));
                        }
                    }
                    //凭证-根据单号查询关联的信息列表
                    Map<String, Long> voucherMap = new HashMap<>();
                    if (!voucherNos.isEmpty()) {
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }
                    //回单
                    Map<String, Long> bankMap = new HashMap<>();
                    if (!bankNos.isEmpty()) {
                        DynamicObjectCollection bankColl = QueryServiceHelper.query("eafc_bank_receipt", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", bankNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : bankColl) {
                            bankMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }
                    List<DynamicObject> voucherBankList = Lists.newArrayList();
                    for (DynamicObject voucherBank : voucherBanks) {
                        if (voucherBank.getInt("eafc_voucherid") == 0) {
                            // 对凭证摘要
                            Long voucherId = voucherMap.get(voucherBank.getString("eafc_voucher_no"));
                            if (voucherId != null) {
                                voucherBank.set("eafc_voucherid", voucherId);
                                voucherBankList.add(voucherBank);
                            }
                        } else {
                            // 对回单摘要
                            Long bankId = bankMap.get(voucherBank.getString("eafc_bankreceiptno"));
                            if (bankId != null) {
                                voucherBank.set("eafc_bankreceiptid", bankId);
                                voucherBankList.add(voucherBank);
                            }
                        }
                    }

                    // 保存更新好业务关联id的凭证回单关系数据 & 刷新心跳
                    if (voucherBankList.size() > 0) {
                        SaveServiceHelper.save(voucherBankList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新凭证回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBankIds.size());

            // This follows the same pattern for bill-receipt rows. A row missing both ids gets
            // only its bill id in this pass.
            LOGGER.info("开始更新单据回单关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据与回单的关系
            QFilter qFilter9 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_billid", "=", 0L)
                            .or(new QFilter("eafc_bankreceiptid", "=", 0L)));
            // 分页批量处理单据回单关系的数据
            List<Object> billBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_bank_receipt",
                    qFilter9.toArray(), "id", -1);
            DataPagerExecHelper<Object> billBankDataHelper = new DataPagerExecHelper<Object>(billBankIds
                    , 1000, new HashMap<>());
            billBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                            "id,eafc_billid,eafc_bankreceiptid,eafc_bill_no,eafc_bankreceiptno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取单据摘要与回单摘要，便于批量处理
                    Set<String> billNos = new HashSet<>(billBanks.length);
                    Set<String> bankNos = new HashSet<>(billBanks.length);
                    for (DynamicObject billBank : billBanks) {
                        if (billBank.getInt("eafc_billid") == 0) {
                            billNos.add(billBank.getString("eafc_bill_no"));
                        } else {
                            bankNos.add(billBank.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 获取对应的单据和回单的id
                    Map<String, Long> billMap = new HashMap<>(billNos.size());
                    if (!billNos.isEmpty()) {
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }
                    Map<String, Long> bankMap = new HashMap<>(bankNos.size());
                    if (!bankNos.isEmpty()) {
                        DynamicObjectCollection bankColl = QueryServiceHelper.query("eafc_bank_receipt",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", bankNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : bankColl) {
                            bankMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billBankList = Lists.newArrayList();
                    for (DynamicObject billBank : billBanks) {
                        if (billBank.getInt("eafc_billid") == 0) {
                            // 对单据摘要
                            Long billId = billMap.get(billBank.getString("eafc_bill_no"));
                            if (billId != null) {
                                billBank.set("eafc_billid", billId);
                                billBankList.add(billBank);
                            }
                        } else {
                            // 对回单摘要
                            Long bankId = bankMap.get(billBank.getString("eafc_bankreceiptno"));
                            if (bankId != null) {
                                billBank.set("eafc_bankreceiptid", bankId);
                                billBankList.add(billBank);
                            }
                        }
                    }

                    // 保存更新好业务关联id的单据回单关系数据 & 刷新心跳
                    if (billBankList.size() > 0) {
                        SaveServiceHelper.save(billBankList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billBankIds.size());



            // Only the upstream side is filled in, and eafc_billid of these rows is not touched.
            // Upstream ids come from eafc_base_bill rather than eafc_bill.
            LOGGER.info("开始更新单据上下游关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据上下游关系
            QFilter qFilter3 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_billid", "=", 0L);
            // 分页批量处理单据上下游关系的数据
            List<Object> upperBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_relation",
                    qFilter3.toArray(), "id", -1);
            DataPagerExecHelper<Object> upperBillDataHelper = new DataPagerExecHelper<Object>(upperBillIds
                    , 1000, new HashMap<>());
            upperBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
                            "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(billRelations.length);
                    for (DynamicObject billRelation : billRelations) {
                        upperUniqueIds.add(billRelation.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billRelationList = Lists.newArrayList();
                    for (DynamicObject billRelation : billRelations) {
                        Long billId = baseBillMap.get(billRelation.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            billRelation.set("eafc_upper_billid", billId);
                            billRelationList.add(billRelation);
                        }
                    }

                    // 保存更新好业务关联id的单据上下游关系数据 & 刷新心跳
                    if (billRelationList.size() > 0) {
                        SaveServiceHelper.save(billRelationList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据上下游关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillIds.size());

            // The upstream bill id is resolved from eafc_base_bill by eafc_upper_uniqueid, as for
            // bill relations.
            LOGGER.info("开始更新自定义单据与业务单据关联关系,批次号：{}", paramMap.get("batchNumber"));
            // 自定义单据与业务单据关联关系
            QFilter qFilter4 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_billid", "=", 0L);
            // 分页批量处理自定义单据与业务单据关联关系
            List<Object> billCustomIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_custom",
                    qFilter4.toArray(), "id", -1);
            DataPagerExecHelper<Object> billCustomDataHelper = new DataPagerExecHelper<Object>(billCustomIds
                    , 1000, new HashMap<>());
            billCustomDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                            "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(billCustoms.length);
                    for (DynamicObject billCustom : billCustoms) {
                        upperUniqueIds.add(billCustom.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billCustomList = Lists.newArrayListWithCapacity(billCustoms.length);
                    for (DynamicObject billCustom : billCustoms) {
                        Long billId = baseBillMap.get(billCustom.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            billCustom.set("eafc_upper_billid", billId);
                            billCustomList.add(billCustom);
                        }
                    }

                    // 保存更新好业务关联id的自定义单据与业务单据关联关系数据 & 刷新心跳
                    if (billCustomList.size() > 0) {
                        SaveServiceHelper.save(billCustomList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新自定义单据与业务单据关联关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billCustomIds.size());

            // The resolved id goes into eafc_upper_cusbillid and is also taken from
            // eafc_base_bill.
            LOGGER.info("开始更新自定义单据与自定义单据关联关系,批次号：{}", paramMap.get("batchNumber"));
            // 自定义单据与自定义单据关联关系
            QFilter qFilter4c = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_cusbillid", "=", 0L);
            // 分页批量处理自定义单据与自定义单据关联关系
            List<Object> customCustomIds = QueryServiceHelper.queryPrimaryKeys("eafc_custom_custom",
                    qFilter4c.toArray(), "id", -1);
            DataPagerExecHelper<Object> customCustomDataHelper = new DataPagerExecHelper<Object>(customCustomIds
                    , 1000, new HashMap<>());
            customCustomDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] customCustoms = BusinessDataServiceHelper.load("eafc_custom_custom",
                            "id,eafc_cusbillid,eafc_upper_cusbillid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(customCustoms.length);
                    for (DynamicObject customCustom : customCustoms) {
                        upperUniqueIds.add(customCustom.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> customCustomList = Lists.newArrayListWithCapacity(customCustoms.length);
                    for (DynamicObject customCustom : customCustoms) {
                        Long billId = baseBillMap.get(customCustom.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            customCustom.set("eafc_upper_cusbillid", billId);
                            customCustomList.add(customCustom);
                        }
                    }

                    // 保存更新好业务关联id的自定义单据与自定义单据关联关系数据 & 刷新心跳
                    if (customCustomList.size() > 0) {
                        SaveServiceHelper.save(customCustomList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新自定义单据与自定义单据关联关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), customCustomIds.size());




            // This phase adds indirect links. For each row of this batch with both ids resolved,
            // the voucher is also linked to every upstream bill of its bill, as a new
            // eafc_voucher_bill row. The id list is read once before paging, so rows inserted by
            // this phase are not revisited by it.
            LOGGER.info("开始更新上游单据关联凭证关系,批次号：{}", paramMap.get("batchNumber"));
            // 更新上游单据关联凭证关系
            QFilter qFilter5 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_voucherid", "!=", 0L)
                    .and("eafc_billid", "!=", 0L);
            // 查询批次下已关联凭证和单据的凭证单据关系
            List<Object> upperBillVoucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill",
                    qFilter5.toArray(), "id", -1);

            DataPagerExecHelper<Object> upperBillVoucherDataHelper = new DataPagerExecHelper<Object>(upperBillVoucherIds
                    , 1000, new HashMap<>());
            upperBillVoucherDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                            "id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no",
                            new QFilter[] {new QFilter("id", "in", idList)});

                    // 批量预加载所有需要的数据，减少循环内查询
                    Set<Long> allBillIds = Arrays.stream(voucherBills)
                            .map(vb -> vb.getLong("eafc_billid"))
                            .collect(Collectors.toSet());
                    // Upstream relations are keyed by the id found in eafc_billid. Each entry
                    // supplies eafc_upper_billid and eafc_upper_uniqueid for the new row.
                    Map<Long, List<DynamicObject>> upperBillsMap =  batchGetUpperBills(allBillIds);

                    // 获取所有已存在的凭证单据关联关系，用于去重校验
                    Set<String> allVoucherNos = Arrays.stream(voucherBills)
                            .map(vb -> vb.getString("eafc_voucher_no"))
                            .collect(Collectors.toSet());
                    // These are keys already present, in the form upperUniqueId|voucherNo, tested
                    // before each new row is created.
                    Set<String> existingVBKeys = batchQueryExistingVoucherBillKeys(allVoucherNos);

                    List<DynamicObject> voucherBillList = Lists.newArrayList();
                    for (DynamicObject voucherBill : voucherBills) {
                        // 从缓存的Map中获取上游单据
                        List<DynamicObject> upperBillsList = upperBillsMap.getOrDefault(
                                voucherBill.getLong("eafc_billid"), Collections.emptyList());

                        // 去重关联关系数据，避免重复插入
                        List<DynamicObject> filteredUpperBills = new ArrayList<>(upperBillsList);
                        // upperBillsList is copied above before removeIf. Otherwise the list
                        // stored in upperBillsMap would lose entries for later rows with the same
                        // bill id.
                        filteredUpperBills.removeIf(ub ->
                                existingVBKeys.contains(ub.getString("eafc_upper_uniqueid") + "|"
                                        + voucherBill.getString("eafc_voucher_no")));

                        // 收集新的凭证单据关联关系数据
                        voucherBillList.addAll(filteredUpperBills.stream()
                                .map(upperBill -> {
                                    // This is a new row, not a copy. The voucher id and number
                                    // come from the source row, the bill id and number from the
                                    // upstream relation, and eafc_upstream_bill_no names the bill
                                    // whose upstream it is.
                                    DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                    voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                    voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                    voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                    voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                    voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));
                                    voucherBill1.set("eafc_source_system", paramMap.get("dataSource"));
                                    // Rows added here get eafc_is_direct "0" and this batch's
                                    // number. The difference pass later counts only rows of this
                                    // batch, so these count toward it.
                                    voucherBill1.set("eafc_is_direct", "0");
                                    // 记录上游单据是哪个下游单据的上游
                                    voucherBill1.set("eafc_upstream_bill_no", voucherBill.getString("eafc_bill_no"));
                                    return voucherBill1;
                                }).collect(Collectors.toList()));
                    }

                    // 保存新增的凭证单据关联关系数据 & 刷新心跳
                    if (voucherBillList.size() > 0) {
                        SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新上游单据关联凭证关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillVoucherIds.size());

            // Only the voucher side is resolved, and eafc_invoiceid is not touched here.
            LOGGER.info("开始更新凭证发票关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证与发票的关系
            QFilter qFilter6 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_voucherid", "=", 0L);
            // 分页批量处理凭证发票关系的数据
            List<Object> voucherInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
                    qFilter6.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherInvoiceDataHelper = new DataPagerExecHelper<Object>(voucherInvoiceIds
                    , 1000, new HashMap<>());
            voucherInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                            "id,eafc_voucherid,eafc_voucherno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> voucherNos = new HashSet<>(voucherInvoices.length);
                    for (DynamicObject voucherInvoice : voucherInvoices) {
                        voucherNos.add(voucherInvoice.getString("eafc_voucherno"));
                    }

                    Map<String, Long> voucherMap = new HashMap<>(voucherNos.size());
                    if (!voucherNos.isEmpty()) {
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }

                    List<DynamicObject> voucherInvoiceList = Lists.newArrayListWithCapacity(voucherInvoices.length);
                    for (DynamicObject voucherInvoice : voucherInvoices) {
                        Long voucherId = voucherMap.get(voucherInvoice.getString("eafc_voucherno"));
                        if (voucherId != null) {
                            voucherInvoice.set("eafc_voucherid", voucherId);
                            voucherInvoiceList.add(voucherInvoice);
                        }
                    }

                    // 保存更新好业务关联id的凭证发票关系数据 & 刷新心跳
                    if (voucherInvoiceList.size() > 0) {
                        SaveServiceHelper.save(voucherInvoiceList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新凭证发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherInvoiceIds.size());

            // Only the bill side is resolved, and eafc_invoiceid is not touched here.
            LOGGER.info("开始更新单据发票关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据与发票的关系
            QFilter qFilter7 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_billid", "=", 0L);
            // 单据与发票的关系
            List<Object> billInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice",
                    qFilter7.toArray(), "id", -1);
            // 分页批量处理单据发票关系的数据
            DataPagerExecHelper<Object> billInvoiceDataHelper = new DataPagerExecHelper<Object>(billInvoiceIds
                    , 1000, new HashMap<>());
            billInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                            "id,eafc_billid,eafc_textfield",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> billNos = new HashSet<>(billInvoices.length);
                    for (DynamicObject billInvoice : billInvoices) {
                        // On this entity the bill's unique number is kept in eafc_textfield.
                        billNos.add(billInvoice.getString("eafc_textfield"));
                    }

                    Map<String, Long> billMap = new HashMap<>(billNos.size());
                    if (!billNos.isEmpty()) {
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billInvoiceList = Lists.newArrayListWithCapacity(billInvoices.length);
                    for (DynamicObject billInvoice : billInvoices) {
                        Long billId = billMap.get(billInvoice.getString("eafc_textfield"));
                        if (billId != null) {
                            billInvoice.set("eafc_billid", billId);
                            billInvoiceList.add(billInvoice);
                        }
                    }

                    // 保存更新好业务关联id的单据发票关系数据 & 刷新心跳
                    if (billInvoiceList.size() > 0) {
                        SaveServiceHelper.save(billInvoiceList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billInvoiceIds.size());

            // Reverse pass. Records of this batch with business number PZ, DY or HD write their
            // own id into relation rows of other batches that name them by unique number but still
            // hold 0 for that id.
            LOGGER.info("开始更新非本批次关系,批次号：{}", paramMap.get("batchNumber"));
            // 获取所有的 凭证、单据、回单
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                            new QFilter("eafc_business.number", "in", Arrays.asList(new String[]{"PZ", "DY", "HD"}))}, "id", -1);
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds
                    , 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObjectCollection baseBills = QueryServiceHelper.query("eafc_base_bill",
                            "id,eafc_uniqueid,eafc_business.eafc_businesstype",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> type1UniqueIds = new HashSet<>(baseBills.size());
                    Set<String> type3UniqueIds = new HashSet<>(baseBills.size());
                    Set<String> type13UniqueIds = new HashSet<>(baseBills.size());
                    Map<String, DynamicObject> type1Map = new HashMap<>(baseBills.size());
                    Map<String, DynamicObject> type3Map = new HashMap<>(baseBills.size());
                    Map<String, DynamicObject> type13Map = new HashMap<>(baseBills.size());
                    for (DynamicObject baseBill : baseBills) {
                        int bizType = baseBill.getInt("eafc_business.eafc_businesstype");
                        String uniqueId = baseBill.getString("eafc_uniqueid");
                        if (bizType == 1) {
                            type1UniqueIds.add(uniqueId);
                            type1Map.put(uniqueId, baseBill);
                        } else if (bizType == 3) {
                            type3UniqueIds.add(uniqueId);
                            type3Map.put(uniqueId, baseBill);
                        } else  {
                            type13UniqueIds.add(uniqueId);
                            type13Map.put(uniqueId, baseBill);
                        }
                    }

                    // batchNumber must be non-null here because toString throws otherwise. The
                    // earlier QFilters only passed the raw value.
                    String batchNumber = paramMap.get("batchNumber").toString();
                    Object dataSource = paramMap.get("dataSource");


                    // 业务类型为 1-凭证,需要关联凭证单据关系,凭证回单关系
                    Map<String, List<DynamicObject>> type1VoucherBillMap = new HashMap<>(type1UniqueIds.size());
                    if (!type1UniqueIds.isEmpty()) {
                        // These are voucher-bill rows of other batches that name this voucher by
                        // number but lack its id.
                        DynamicObject[] allVoucherBills = partitionedLoad("eafc_voucher_bill",
                                EafcUtil.getAllFieldSql("eafc_voucher_bill"), "eafc_voucher_no", type1UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "=", 0L));
                        for (DynamicObject vb : allVoucherBills) {
                            type1VoucherBillMap.computeIfAbsent(vb.getString("eafc_voucher_no"), k -> new ArrayList<>()).add(vb);
                        }
                    }
                    Map<String, List<DynamicObject>> type1VoucherBankMap = new HashMap<>(type1UniqueIds.size());
                    if (!type1UniqueIds.isEmpty()) {
                        DynamicObject[] allVoucherBanks = partitionedLoad("eafc_voucher_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), "eafc_voucher_no", type1UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "=", 0L));
                        for (DynamicObject vbk : allVoucherBanks) {
                            type1VoucherBankMap.computeIfAbsent(vbk.getString("eafc_voucher_no"), k -> new ArrayList<>()).add(vbk);
                        }
                    }
                    // type1: 预查询上游单据-凭证关联关系,用于去重
                    Set<Long> type1BillIdsForUpper = new HashSet<>(type1VoucherBillMap.size());
                    for (List<DynamicObject> vbList : type1VoucherBillMap.values()) {
                        for (DynamicObject vb : vbList) {
                            long billId = vb.getLong("eafc_billid");
                            if (billId != 0) {
                                type1BillIdsForUpper.add(billId);
                            }
                        }
                    }
                    Map<Long, List<DynamicObject>> type1UpperBillsMap = batchGetUpperBills(type1BillIdsForUpper);
                    Set<String> type1UpperUniqueIds = new HashSet<>(type1UpperBillsMap.size());
                    for (List<DynamicObject> upList : type1UpperBillsMap.values()) {
                        for (DynamicObject up : upList) {
                            type1UpperUniqueIds.add(up.getString("eafc_upper_uniqueid"));
                        }
                    }
                    // Existing keys have the form upperUniqueId|voucherNo, the form tested at
                    // removeIf below.
                    Set<String> type1ExistingKeys = batchQueryExistingVoucherBillKeys(type1UpperUniqueIds);

                    for (Map.Entry<String, DynamicObject> entry : type1Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        List<DynamicObject> voucherBills = type1VoucherBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBills.isEmpty()) {
                            // 查询并赋值其上游单号
                            List<DynamicObject> relationList = Lists.newArrayList();
                            for (DynamicObject voucherBill : voucherBills) {
                                // Only eafc_voucherid is filled in. The loaded row keeps its own
                                // batch number and bill id.
                                voucherBill.set("eafc_voucherid", baseBill.get("id"));
                                relationList.add(voucherBill);

                                // 从预查询的Map中获取上游单据，减少循环内查询
                                long billId = voucherBill.getLong("eafc_billid");
                                // This is copied before removeIf so that the list held in
                                // type1UpperBillsMap stays whole for other rows pointing at the
                                // same bill.
                                List<DynamicObject> upperBills = Lists.newArrayList(
                                        type1UpperBillsMap.getOrDefault(billId, Collections.emptyList()));

                                // 去重关联关系数据，避免重复插入
                                String voucherNo = voucherBill.getString("eafc_voucher_no");
                                upperBills.removeIf(up -> type1ExistingKeys.contains(
                                        up.getString("eafc_upper_uniqueid") + "|" + voucherNo));

                                if (!upperBills.isEmpty()) {
                                    LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                            batchNumber, voucherBill.get("eafc_bill_no"), upperBills.size());
                                    // 若上游单据不为空,则在关联表中保存一份
                                    relationList.addAll(upperBills.stream()
                                            .map(upperBill -> {
                                                final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                                newVB.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                                newVB.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                                newVB.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                                newVB.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                                // Like the rows added in the upstream phase, these
                                                // take this batch's number and eafc_is_direct "0",
                                                // not the number of the row they derive from.
                                                newVB.set("eafc_batchnum", batchNumber);
                                                newVB.set("eafc_source_system", dataSource);
                                                newVB.set("eafc_is_direct", "0");
                                                // 记录上游单据是哪个下游单据的上游
                                                newVB.set("eafc_upstream_bill_no", voucherBill.getString("eafc_bill_no"));
                                                return newVB;
                                            })
                                            .collect(Collectors.toList()));
                                }
                            }
                            // There is one save per voucher, holding the updated rows and the new
                            // upstream rows together.
                            SaveServiceHelper.save(relationList.toArray(new DynamicObject[]{}));
                        }

                        // 更新凭证回单关系
                        voucherBills = type1VoucherBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBills.isEmpty()) {
                            for (DynamicObject voucherBill : voucherBills) {
                                voucherBill.set("eafc_voucherid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(voucherBills.toArray(new DynamicObject[]{}));
                        }
                    }


                    // 业务类型为 3-单据,需要关联单据上下游关系, 凭证单据关系, 单据回单关系
                    Map<String, List<DynamicObject>> type3UpRelationMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are relations of other batches in which this bill is the upstream
                        // side and its id is still 0.
                        DynamicObject[] allUpRelations = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_upper_uniqueid", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_upper_billid", "=", 0L));
                        for (DynamicObject rel : allUpRelations) {
                            type3UpRelationMap.computeIfAbsent(rel.getString("eafc_upper_uniqueid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    Map<String, List<DynamicObject>> type3DownRelationMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are relations of other batches in which this bill is the
                        // downstream side and its id is still 0.
                        DynamicObject[] allDownRelations = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_uniqueid", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject rel : allDownRelations) {
                            type3DownRelationMap.computeIfAbsent(rel.getString("eafc_uniqueid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    Map<String, List<DynamicObject>> type3VoucherBillMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are voucher-bill rows of other batches that name this bill by
                        // number without its id.
                        DynamicObject[] allVB = partitionedLoad("eafc_voucher_bill",
                                EafcUtil.getAllFieldSql("eafc_voucher_bill"), "eafc_bill_no", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject vb : allVB) {
                            type3VoucherBillMap.computeIfAbsent(vb.getString("eafc_bill_no"), k -> new ArrayList<>()).add(vb);
                        }
                    }
                    Map<String, List<DynamicObject>> type3BankBillMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are bill-receipt rows of other batches that name this bill by
                        // number without its id.
                        DynamicObject[] allBB = partitionedLoad("eafc_bill_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), "eafc_bill_no", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject bb : allBB) {
                            type3BankBillMap.computeIfAbsent(bb.getString("eafc_bill_no"), k -> new ArrayList<>()).add(bb);
                        }
                    }

                    // 收集 type3 单据id
                    Set<Long> type3BaseBillIds = new HashSet<>(type3Map.size());
                    for (DynamicObject bb : type3Map.values()) {
                        type3BaseBillIds.add(bb.getLong("id"));
                    }

                    // Upstream and downstream relations are saved before the loads further down.
                    // The eafc_upper_billid lookup for downstream bills therefore already sees the
                    // ids filled in by this loop.
                    for (Map.Entry<String, DynamicObject> entry : type3Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        // 根据单号查询关联的信息列表
                        List<DynamicObject> upRelations = type3UpRelationMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!upRelations.isEmpty()) {
                            for (DynamicObject billRelation : upRelations) {
                                billRelation.set("eafc_upper_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(upRelations.toArray(new DynamicObject[]{}));
                        }
                        List<DynamicObject> downRelations = type3DownRelationMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!downRelations.isEmpty()) {
                            for (DynamicObject billRelation : downRelations) {
                                billRelation.set("eafc_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(downRelations.toArray(new DynamicObject[]{}));
                        }
                    }
                    // 预加载type3的上游单据
                    Map<Long, List<DynamicObject>> type3UpperBillsMap = batchGetUpperBills(type3BaseBillIds);
                    // 批量预加载现有凭证单据关系的去重数据
                    Set<String> type3DedupUniqueIds = new HashSet<>(type3UniqueIds);
                    for (List<DynamicObject> upList : type3UpperBillsMap.values()) {
                        for (DynamicObject up : upList) {
                            type3DedupUniqueIds.add(up.getString("eafc_upper_uniqueid"));
                        }
                    }
                    Set<String> type3ExistingKeys = batchQueryExistingVoucherBillKeys(type3DedupUniqueIds);
                    // 预加载下游单据关系
                    Map<Long, List<DynamicObject>> type3DownBillsMap = new HashMap<>(type3BaseBillIds.size());
                    if (!type3BaseBillIds.isEmpty()) {
                        // This is keyed by eafc_upper_billid: relations of any batch in which this
                        // bill is the upstream bill and the downstream bill is already resolved.
                        DynamicObject[] allDownBills = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_upper_billid", type3BaseBillIds,
                                new QFilter("eafc_billid", "!=", 0L),
                                new QFilter("eafc_billid", "is not null", null));
                        for (DynamicObject rel : allDownBills) {
                            type3DownBillsMap.computeIfAbsent(rel.getLong("eafc_upper_billid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    // 预加载所有下游单据的凭证(关联已有凭证)
                    Set<Object> downBillIdsForVoucher = new HashSet<>(type3DownBillsMap.size());
                    for (List<DynamicObject> downList : type3DownBillsMap.values()) {
                        for (DynamicObject d : downList) {
                            downBillIdsForVoucher.add(d.get("eafc_billid"));
                        }
                    }
                    Map<Object, List<DynamicObject>> downBillVoucherMap = new HashMap<>(downBillIdsForVoucher.size());
                    if (!downBillIdsForVoucher.isEmpty()) {
                        // These are vouchers already linked to the downstream bills in other
                        // batches. Below they are copied onto this bill as indirect links.
                        List<DynamicObject> downVouchers = partitionedQuery("eafc_voucher_bill",
                                "eafc_billid,eafc_voucherid,eafc_voucher_no", "eafc_billid", downBillIdsForVoucher,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "!=", 0L));
                        for (DynamicObject dv : downVouchers) {
                            downBillVoucherMap.computeIfAbsent(dv.get("eafc_billid"), k -> new ArrayList<>()).add(dv);
                        }
                    }
                    // This is a second pass over the same bills. relationList gathers updated rows
                    // and new rows, so each bill is saved once.
                    for (Map.Entry<String, DynamicObject> entry : type3Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        List<DynamicObject> voucherBills = type3VoucherBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        List<DynamicObject> relationList = Lists.newArrayList();
                        if (!voucherBills.isEmpty()) {
                            // 从预加载的Map中获取上游单据(无需循环内查询)
                            long baseBillId = baseBill.getLong("id");
                            List<DynamicObject> upperBills = type3UpperBillsMap.getOrDefault(baseBillId, Collections.emptyList());

                            // 更新凭证单据关系
                            for (DynamicObject voucherBill : voucherBills) {
                                voucherBill.set("eafc_billid", baseBill.get("id"));
                                relationList.add(voucherBill);
                                // 使用预加载的集合去重
                                String voucherNo = voucherBill.getString("eafc_voucher_no");
                                // filter builds a new list, so upperBills in type3UpperBillsMap is
                                // not changed for the next voucher row.
                                List<DynamicObject> filteredUpperBills = upperBills.stream()
                                        .filter(up -> !type3ExistingKeys.contains(
                                                up.getString("eafc_upper_uniqueid") + "|" + voucherNo))
                                        .collect(Collectors.toList());
                                if (!filteredUpperBills.isEmpty()) {
                                    LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                            batchNumber, baseBill.get("eafc_uniqueid"), filteredUpperBills.size());
                                    // 单据所关联的上游单据,此单据关联过的凭证是否有所遗漏
                                    // 若上游单据不为空,则在关联凭证表中保存一份
                                    relationList.addAll(filteredUpperBills.stream()
                                            .map(upperBill -> {
                                                final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                                newVB.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                                newVB.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                                newVB.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                                newVB.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                                newVB.set("eafc_batchnum", batchNumber);
                                                newVB.set("eafc_source_system", dataSource);
                                                newVB.set("eafc_is_direct", "0");
                                                // 记录上游单据是哪个下游单据的上游
                                                newVB.set("eafc_upstream_bill_no", baseBill.getString("eafc_uniqueid"));
                                                return newVB;
                                            })
                                            .collect(Collectors.toList()));
                                }
                            }
                        }
                        // 更新下游单据所关联的凭证
                        // 找到引用该单据的单据
                        long baseBillId = baseBill.getLong("id");
                        List<DynamicObject> downBills = type3DownBillsMap.getOrDefault(baseBillId, Collections.emptyList());
                        if (!downBills.isEmpty()) {
                            // 从预加载的Map中获取下游单据的凭证
                            List<DynamicObject> downVouchers = new ArrayList<>();
                            Map<Object, String> downBillNoMap = new HashMap<>(downBills.size());
                            for (DynamicObject downBill : downBills) {
                                downBillNoMap.put(downBill.get("eafc_billid"), downBill.getString("eafc_uniqueid"));
                                List<DynamicObject> vouchers = downBillVoucherMap.getOrDefault(
                                        downBill.get("eafc_billid"), Collections.emptyList());
                                downVouchers.addAll(vouchers);
                            }
                            if (!downVouchers.isEmpty()) {
                                LOGGER.info("新增关联下游单据的凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                        batchNumber, baseBill.get("eafc_uniqueid"), downBills.size());
                                for (DynamicObject voucherObj : downVouchers) {
                                    String voucherNo = voucherObj.getString("eafc_voucher_no");
                                    // The key uses this bill's unique number and the voucher
                                    // number, the same upperUniqueId|voucherNo form as the
                                    // upstream keys. A voucher already linked to this bill is
                                    // therefore skipped.
                                    String dedupKey = uniqueId + "|" + voucherNo;
                                    // 使用本地Set去重
                                    if (type3ExistingKeys.contains(dedupKey)) {
                                        continue;
                                    }
                                    final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                    newVB.set("eafc_voucherid", voucherObj.get("eafc_voucherid"));
                                    newVB.set("eafc_voucher_no", voucherNo);
                                    newVB.set("eafc_billid", baseBill.get("id"));
                                    newVB.set("eafc_bill_no", uniqueId);
                                    newVB.set("eafc_batchnum", batchNumber);
                                    newVB.set("eafc_source_system", dataSource);
                                    newVB.set("eafc_is_direct", "0");
                                    // 记录上游单据是哪个下游单据的上游
                                    newVB.set("eafc_upstream_bill_no", downBillNoMap.getOrDefault(voucherObj.get("eafc_billid"), ""));
                                    // The key is added to type3ExistingKeys right after queuing. A
                                    // voucher reached through two downstream bills in this page is
                                    // then queued only once, and the set is shared by all type 3
                                    // bills of the page.
                                    relationList.add(newVB);
                                    // 标记已处理,防止同批次内重复插入
                                    type3ExistingKeys.add(dedupKey);
                                }
                            }
                        }
                        // Updated rows and new rows go into one save, and nothing is saved for a
                        // bill with neither.
                        if (!relationList.isEmpty()) {
                            SaveServiceHelper.save(relationList.toArray(new DynamicObject[]{}));
                        }
                        // 单据回单关系关联
                        List<DynamicObject> bankBills = type3BankBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!bankBills.isEmpty()) {
                            for (DynamicObject bankBill : bankBills) {
                                bankBill.set("eafc_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(bankBills.toArray(new DynamicObject[]{}));
                        }
                    }


                    // 业务类型为 13-回单,需要关联凭证回单关系,单据回单关系
                    // 预加载 type13 批量数据
                    Map<String, List<DynamicObject>> type13VoucherBankMap = new HashMap<>(type13UniqueIds.size());
                    if (!type13UniqueIds.isEmpty()) {
                        // These are voucher-receipt rows of other batches that name this receipt
                        // by number without its id.
                        DynamicObject[] allVBanks = partitionedLoad("eafc_voucher_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), "eafc_bankreceiptno", type13UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_bankreceiptid", "=", 0L));
                        for (DynamicObject vbk : allVBanks) {
                            type13VoucherBankMap.computeIfAbsent(vbk.getString("eafc_bankreceiptno"), k -> new ArrayList<>()).add(vbk);
                        }
                    }
                    Map<String, List<DynamicObject>> type13BillBankMap = new HashMap<>(type13UniqueIds.size());
                    if (!type13UniqueIds.isEmpty()) {
                        DynamicObject[] allBBanks = partitionedLoad("eafc_bill_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), "eafc_bankreceiptno", type13UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_bankreceiptid", "=", 0L));
                        for (DynamicObject bb : allBBanks) {
                            type13BillBankMap.computeIfAbsent(bb.getString("eafc_bankreceiptno"), k -> new ArrayList<>()).add(bb);
                        }
                    }

                    for (Map.Entry<String, DynamicObject> entry : type13Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        // 更新凭证回单关系
                        List<DynamicObject> voucherBanks = type13VoucherBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBanks.isEmpty()) {
                            for (DynamicObject voucherBank : voucherBanks) {
                                // Only eafc_bankreceiptid is set, and the row keeps its batch
                                // number and voucher id.
                                voucherBank.set("eafc_bankreceiptid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(voucherBanks.toArray(new DynamicObject[]{}));
                        }
                        // 更新单据回单关系
                        List<DynamicObject> billBanks = type13BillBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!billBanks.isEmpty()) {
                            for (DynamicObject billBank : billBanks) {
                                billBank.set("eafc_bankreceiptid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(billBanks.toArray(new DynamicObject[]{}));
                        }
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新非本批次关系,批次号:{}", paramMap.get("batchNumber"));

            LOGGER.info("开始更新关联文件差异数,批次号：{}", paramMap.get("batchNumber"));
            // 关联文件差异数
            QFilter qFilter8 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    // 关联文件个数不为0
                    .and("eafc_refbill_count", "!=", 0);
            List<Object> detailLogIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
                    qFilter8.toArray(), "id", -1);
            // 分批处理关联文件差异数数据
            DataPagerExecHelper<Object> detailLogDataHelper = new DataPagerExecHelper<Object>(detailLogIds
                    , 1000, new HashMap<>());
            detailLogDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log",
                            EafcUtil.getAllFieldSql("eafc_archive_detail_log"),
                            new QFilter[]{new QFilter("id", "in", idList)});
                    // 通过业务类型id 1,3,13 分类
                    Set<Object> type1BillIds = new HashSet<>();
                    Set<Object> type3BillIds = new HashSet<>();
                    Set<Object> type13BillIds = new HashSet<>();
                    for (DynamicObject detailLog : detailLogs) {
                        DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
                        // Every log must carry eafc_business, or getInt throws and the outer catch
                        // ends the update. Types other than 1, 3 and 13 join no group and keep
                        // their old difference.
                        int busType = businessType.getInt("eafc_businesstype");
                        if (busType == 1) {
                            // The log's eafc_billid holds a voucher id for type 1, a bill id for
                            // type 3 and a receipt id for type 13. The queries below match it
                            // against eafc_voucherid, eafc_billid or eafc_bankreceiptid to suit.
                            type1BillIds.add(detailLog.get("eafc_billid"));
                        } else if (busType == 3) {
                            type3BillIds.add(detailLog.get("eafc_billid"));
                        } else if (busType == 13) {
                            type13BillIds.add(detailLog.get("eafc_billid"));
                        }
                    }
                    String batchNumber = paramMap.get("batchNumber").toString();

                    // 业务类型为1
                    // 获取关联单据中的成功数
                    Map<Object, Integer> type1VBCount = new HashMap<>();
                    // 获取关联回单中的成功数
                    Map<Object, Integer> type1VBankCount = new HashMap<>();
                    // 获取关联单据中的失败摘要
                    Map<Object, List<String>> type1FailBillNos = new HashMap<>();
                    // 获取关联回单中的失败摘要
                    Map<Object, List<String>> type1FailBankNos = new HashMap<>();
                    // Success counts are grouped per voucher id. Failures are rows of this batch
                    // whose other id is still 0, listed by their unique number for the
                    // description.
                    if (!type1BillIds.isEmpty()) {
                        // 查询关联单据
                        DynamicObjectCollection vbSuccessColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_voucherid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_billid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_voucherid");
                        for (DynamicObject d : vbSuccessColl) type1VBCount.put(d.get("eafc_voucherid"), d.getInt("cnt"));

                        // 查询关联回单
                        DynamicObjectCollection vbrSuccessColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_voucherid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_bankreceiptid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_voucherid");
                        for (DynamicObject d : vbrSuccessColl) type1VBankCount.put(d.get("eafc_voucherid"), d.getInt("cnt"));

                        // 失败的关联单据摘要
                        DynamicObjectCollection vbFailColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_voucherid,eafc_bill_no",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_billid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbFailColl) {
                            type1FailBillNos.computeIfAbsent(d.get("eafc_voucherid"), k -> new ArrayList<>()).add(d.getString("eafc_bill_no"));
                        }

                        // 失败的关联回单摘要
                        DynamicObjectCollection vbrFailColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_voucherid,eafc_bankreceiptno",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_bankreceiptid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbrFailColl) {
                            type1FailBankNos.computeIfAbsent(d.get("eafc_voucherid"), k -> new ArrayList<>()).add(d.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 业务类型为3
                    Map<Object, Integer> type3VBCount = new HashMap<>();
                    Map<Object, Integer> type3BBankCount = new HashMap<>();
                    Map<Object, List<String>> type3FailVoucherNos = new HashMap<>();
                    Map<Object, List<String>> type3FailBankNos = new HashMap<>();
                    // For bills, successes are resolved voucher and receipt links. Failures list
                    // the voucher and receipt numbers that are still 0.
                    if (!type3BillIds.isEmpty()) {
                        DynamicObjectCollection vbSuccessColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_billid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_voucherid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_billid");
                        for (DynamicObject d : vbSuccessColl) type3VBCount.put(d.get("eafc_billid"), d.getInt("cnt"));

                        DynamicObjectCollection bbSuccessColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_billid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_bankreceiptid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_billid");
                        for (DynamicObject d : bbSuccessColl) type3BBankCount.put(d.get("eafc_billid"), d.getInt("cnt"));

                        DynamicObjectCollection vbFailColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_billid,eafc_voucher_no",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_voucherid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbFailColl) {
                            type3FailVoucherNos.computeIfAbsent(d.get("eafc_billid"), k -> new ArrayList<>()).add(d.getString("eafc_voucher_no"));
                        }

                        DynamicObjectCollection bbFailColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_billid,eafc_bankreceiptno",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_bankreceiptid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : bbFailColl) {
                            type3FailBankNos.computeIfAbsent(d.get("eafc_billid"), k -> new ArrayList<>()).add(d.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 业务类型为13
                    Map<Object, Integer> type13VBankCount = new HashMap<>();
                    Map<Object, Integer> type13BBankCount = new HashMap<>();
                    Map<Object, List<String>> type13FailVoucherNos = new HashMap<>();
                    Map<Object, List<String>> type13FailBillNos = new HashMap<>();
                    // For receipts, successes are resolved voucher and bill links. Failures list
                    // the voucher and bill numbers that are still 0.
                    if (!type13BillIds.isEmpty()) {
                        DynamicObjectCollection vbrSuccessColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_bankreceiptid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_voucherid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_bankreceiptid");
                        for (DynamicObject d : vbrSuccessColl) type13VBankCount.put(d.get("eafc_bankreceiptid"), d.getInt("cnt"));

                        DynamicObjectCollection bbSuccessColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_bankreceiptid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_billid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_bankreceiptid");
                        for (DynamicObject d : bbSuccessColl) type13BBankCount.put(d.get("eafc_bankreceiptid"), d.getInt("cnt"));

                        DynamicObjectCollection vbrFailColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_bankreceiptid,eafc_voucher_no",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_voucherid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbrFailColl) {
                            type13FailVoucherNos.computeIfAbsent(d.get("eafc_bankreceiptid"), k -> new ArrayList<>()).add(d.getString("eafc_voucher_no"));
                        }

                        DynamicObjectCollection bbFailColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_bankreceiptid,eafc_bill_no",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_billid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : bbFailColl) {
                            type13FailBillNos.computeIfAbsent(d.get("eafc_bankreceiptid"), k -> new ArrayList<>()).add(d.getString("eafc_bill_no"));
                        }
                    }

                    // 计算差异数并更新描述字段
                    String relBillLabel = ResManager.loadKDString("关联单据", "FileHandleServiceImpl_29", "eafc-collect");
                    String failLabel = ResManager.loadKDString("失败;", "FileHandleServiceImpl_30", "eafc-collect");
                    String relBankLabel = ResManager.loadKDString("关联回单", "FileHandleServiceImpl_31", "eafc-collect");
                    String relVoucherLabel = ResManager.loadKDString("关联凭证", "FileHandleServiceImpl_32", "eafc-collect");
                    for (DynamicObject detailLog : detailLogs) {
                        DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
                        int busType = businessType.getInt("eafc_businesstype");
                        Object billId = detailLog.get("eafc_billid");

                        if (busType == 1) {
                            // Only links carrying this batch's number count as successes. A
                            // relation that this batch resolved on a row of another batch does not
                            // lower the difference, but indirect rows added by this batch do.
                            // Example: eafc_refbill_count 5 with three bill links and one receipt
                            // link found gives 5 - 4 = 1. Seven links found would give -2, which
                            // Math.max turns into 0.
                            int successCount = type1VBCount.getOrDefault(billId, 0) + type1VBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            // When the difference is 0, fpy_refbill_status, fpy_desc and
                            // fpy_desc_tag keep their old values and only eafc_refbill_differ is
                            // written.
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                // The failure text is appended to whatever fpy_desc_tag already
                                // holds, so every call that still finds a difference adds the same
                                // failed numbers again. fpy_desc_tag keeps the full text. fpy_desc
                                // gets at most 100 characters plus "...": a 130-character text is
                                // stored as its first 100 characters and "...", 103 in all.
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type1FailBillNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBillLabel).append(no).append(failLabel);
                                }
                                for (String no : type1FailBankNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBankLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        } else if (busType == 3) {
                            int successCount = type3VBCount.getOrDefault(billId, 0) + type3BBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type3FailVoucherNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relVoucherLabel).append(no).append(failLabel);
                                }
                                for (String no : type3FailBankNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBankLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        } else if (busType == 13) {
                            int successCount = type13VBankCount.getOrDefault(billId, 0) + type13BBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type13FailVoucherNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relVoucherLabel).append(no).append(failLabel);
                                }
                                for (String no : type13FailBillNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBillLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        }
                    }

                    if (detailLogs.length > 0) {
                        // Every log of the page is saved, including those whose difference was not
                        // changed.
                        SaveServiceHelper.save(detailLogs);
                    }

                    // 刷新心跳
                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新关联文件差异数,批次号:{},更新个数:{}", paramMap.get("batchNumber"), detailLogIds.size());

            LOGGER.info("fpy_reverse_status:{}", ConfigHelper.getStringSysConfig("fpy_reverse_status"));
            String reverseStatus = ConfigHelper.getStringSysConfig("fpy_reverse_status");
            // The counter is an AtomicInteger because the anonymous pagers below must add to it,
            // and a plain local int cannot be changed from inside them.
            AtomicInteger count = new AtomicInteger(0);
            OperateOption operateOption = OperateOption.create();
            // The same option is passed to every saveOperate of the storage adjustment below.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            // The config value must not be null, or equals throws into the outer catch. Any value
            // other than "1" or "2" skips the adjustment.
            if(reverseStatus.equals("1")){
                // 依据发票存储形式调整凭证和单据存储形式
                LOGGER.info("开始依据发票存储形式自动调整单据、凭证存储形式,批次号:{}", paramMap.get("batchNumber"));
                // 获取本批次已关联凭证和发票的凭证发票关系
                List<Object> voucherInvoiceIdList = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_voucherid", "!=", 0L),
                                new QFilter("eafc_invoiceid", "!=", 0L)}, "id", -1);
                DataPagerExecHelper<Object> voucherInvoiceIdListDataHelper =
                        new DataPagerExecHelper<>(voucherInvoiceIdList, 1000, new HashMap<>());
                voucherInvoiceIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        // 批量加载凭证发票关系数据
                        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                                "eafc_voucherid,eafc_invoiceid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (voucherInvoices.length > 0) {
                            // 先筛选出发票实物存储形式的发票，再筛选出凭证
                            // 收集发票id
                            Set<Object> invoiceIds = Arrays.stream(voucherInvoices)
                                    .map(vi -> vi.get("eafc_invoiceid"))
                                    .collect(Collectors.toSet());
                            // 获取发票实物存储形式的发票id集合
                            Set<Object> physicalInvoiceIds = new HashSet<>();
                            // Only invoices with eafc_entity_status "2" drive the change.
                            // Relations to other invoices are dropped from this page.
                            DynamicObjectCollection invoiceColl = QueryServiceHelper.query("eafc_invoice", "id",
                                    new QFilter[] {new QFilter("id", "in", invoiceIds),
                                        new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : invoiceColl) {
                                physicalInvoiceIds.add(d.get("id"));
                            }
                            // 过滤出需要调整凭证存储形式的关系数据
                            List<DynamicObject> updateVoucherInvoices = Arrays.stream(voucherInvoices)
                                    .filter(vi -> physicalInvoiceIds.contains(vi.get("eafc_invoiceid")))
                                    .collect(Collectors.toList());

                            // Voucher ids may repeat when a voucher has several such invoices. The
                            // in-filter loads each voucher once.
                            if (!updateVoucherInvoices.isEmpty()) {
                                // 批量加载需要更新的凭证
                                Object[] voucherIds = updateVoucherInvoices.stream()
                                        .map(vi -> vi.get("eafc_voucherid"))
                                        .toArray();
                                DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                        EafcUtil.getAllFieldSql("eafc_voucher"),
                                        new QFilter[] {new QFilter("id", "in", voucherIds)
                                        });
                                // 更新凭证存储形式为实物
                                LOGGER.info("依据发票存储形式自动调整凭证存储形式,调整前:{}",
                                        Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject voucher : vouchers) {
                                    voucher.set("eafc_entity_status", "2");
                                }
                                // These are saved through saveOperate with the option above,
                                // unlike the relation rows. The count adds every voucher loaded,
                                // including those already at "2".
                                SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                count.addAndGet(vouchers.length);
                            }
                        }
                    }
                });

                // 处理单据发票关系
                List<Object> billInvoiceIdList = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_billid", "!=", 0L),
                                new QFilter("eafc_invoiceid", "!=", 0L)}, "id", -1);

                DataPagerExecHelper<Object> billInvoiceIdListDataHelper =
                        new DataPagerExecHelper<>(billInvoiceIdList , 1000, new HashMap<>());
                billInvoiceIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                                "eafc_billid,eafc_invoiceid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (billInvoices.length > 0) {
                            // 先筛选出发票实物存储形式的发票，再筛选出单据
                            // 收集发票id
                            Set<Object> invoiceIds = Arrays.stream(billInvoices)
                                    .map(bi -> bi.get("eafc_invoiceid"))
                                    .collect(Collectors.toSet());
                            // 批量查询出实物存储形式的发票id
                            Set<Object> physicalInvoiceIds = new HashSet<>();
                            DynamicObjectCollection invoiceColl = QueryServiceHelper.query("eafc_invoice", "id",
                                    new QFilter[] {new QFilter("id", "in", invoiceIds),
                                        new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : invoiceColl) {
                                physicalInvoiceIds.add(d.get("id"));
                            }

                            // 过滤出需要调整单据存储形式的关系数据
                            List<DynamicObject> updateBillInvoices = Arrays.stream(billInvoices)
                                    .filter(bi -> physicalInvoiceIds.contains(bi.get("eafc_invoiceid")))
                                    .collect(Collectors.toList());
                            if (!updateBillInvoices.isEmpty()) {
                                // 根据关系表数据中的单据id，批量查询单据
                                Object[] billIds = updateBillInvoices.stream()
                                        .map(bi -> bi.get("eafc_billid"))
                                        .toArray();
                                DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill",
                                        EafcUtil.getAllFieldSql("eafc_bill"),
                                        new QFilter[] {new QFilter("id", "in", billIds)
                                        });
                                // 更新单据存储形式为实物
                                LOGGER.info("依据发票存储形式自动调整单据存储形式,调整前:{}",
                                        Arrays.stream(bills).map(bill1 -> bill1.get("id") + "-" + bill1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject bill : bills) {
                                    bill.set("eafc_entity_status", "2");
                                }
                                SaveServiceHelper.saveOperate("eafc_bill", bills, operateOption);
                                count.addAndGet(bills.length);

                                // 单据存储形式更新后，批量更新关联的凭证存储形式
                                DynamicObjectCollection voucherBillsColl = QueryServiceHelper.query("eafc_voucher_bill",
                                        "eafc_voucherid",
                                        new QFilter[]{new QFilter("eafc_billid", "in",
                                                Arrays.stream(bills).map(bill1 -> bill1.get("id")).toArray()), // 只查询已更新为实物存储形式的单据
                                                new QFilter("eafc_voucherid", "!=", 0L)
                                        });

                                if (!voucherBillsColl.isEmpty()) {
                                    // 根据凭证id集合批量查询凭证数据，更新存储形式
                                    Object[] voucherIds = voucherBillsColl.stream()
                                            .map(vb -> vb.get("eafc_voucherid"))
                                            .toArray();
                                    DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                            EafcUtil.getAllFieldSql("eafc_voucher")
                                            , new QFilter[]{new QFilter("id", "in", voucherIds)});
                                    // 更新凭证存储形式为实物
                                    LOGGER.info("依据发票存储形式自动调整单据关联凭证存储形式,调整前:{}",
                                            Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                    .collect(Collectors.joining(";")));
                                    for (DynamicObject voucher : vouchers) {
                                        voucher.set("eafc_entity_status", "2");
                                    }
                                    SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                    count.addAndGet(vouchers.length);
                                }
                            }
                        }
                    }
                });
                // The count sums both invoice paths, so a voucher reached through its own invoice
                // and through a bill counts twice.
                LOGGER.info("结束依据发票存储形式自动调整单据、凭证存储形式,批次号:{},更新个数:{}", paramMap.get("batchNumber"), count.get());
            }else if(reverseStatus.equals("2")){
                // 依据单据存储形式调整凭证存储形式
                LOGGER.info("开始依据单据存储形式自动调整凭证存储形式,批次号:{}", paramMap.get("batchNumber"));
                // 获取凭证单据关系中已存在关联的单据
                List<Object> voucherBillIdList = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_voucherid", "!=", 0L),
                                new QFilter("eafc_billid", "!=", 0L)}, "id", -1);

                DataPagerExecHelper<Object> voucherBillIdListDataHelper =
                        new DataPagerExecHelper<>(voucherBillIdList , 1000, new HashMap<>());
                voucherBillIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                                "eafc_voucherid,eafc_billid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (voucherBills.length > 0) {
                            // 先筛选出单据实物存储形式的单据，再筛选出凭证
                            // 收集单据id
                            Set<Object> billIds = Arrays.stream(voucherBills)
                                    .map(vb -> vb.get("eafc_billid"))
                                    .collect(Collectors.toSet());
                            // 获取单据实物存储形式的单据id集合
                            Set<Object> physicalBillIds = new HashSet<>();
                            // Only bills already at eafc_entity_status "2" pass their status on to
                            // linked vouchers.
                            DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill", "id",
                                    new QFilter[] {new QFilter("id", "in", billIds),
                                            new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : billColl) {
                                physicalBillIds.add(d.get("id"));
                            }
                            // 过滤出需要调整凭证存储形式的关系数据
                            List<DynamicObject> updateVoucherBills = Arrays.stream(voucherBills)
                                    .filter(vb -> physicalBillIds.contains(vb.get("eafc_billid")))
                                    .collect(Collectors.toList());

                            if (!updateVoucherBills.isEmpty()) {
                                // 批量加载需要更新的凭证
                                Object[] voucherIds = updateVoucherBills.stream()
                                        .map(vb -> vb.get("eafc_voucherid"))
                                        .toArray();
                                DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                        EafcUtil.getAllFieldSql("eafc_voucher"),
                                        new QFilter[] {new QFilter("id", "in", voucherIds)
                                        });
                                // 更新凭证存储形式为实物
                                LOGGER.info("依据单据存储形式自动调整凭证存储形式,调整前:{}",
                                        Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject voucher : vouchers) {
                                    voucher.set("eafc_entity_status", "2");
                                }
                                SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                // This adds the number of vouchers loaded in this page. A voucher
                                // found in two pages is counted in each.
                                count.addAndGet(vouchers.length);
                            }
                        }
                    }
                });
                LOGGER.info("结束依据单据存储形式自动调整凭证存储形式,批次号:{},更新个数:{}", paramMap.get("batchNumber"), count.get());
            }

        } catch (Exception e) {
            // The error is logged with the batch number and swallowed, so the caller returns
            // normally after any failure.
            LOGGER.error("更新关系失败,批次号:" + paramMap.get("batchNumber"), e);
        }
    }

    /**
     * 递归向上查找所有关联单据
     *
     * @param upperBills 关联到的所有关联单据
     */
    private void getUpperBills(Long billid, List<DynamicObject> upperBills) {
        //获取上游单据
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).and("eafc_upper_billid", "!=", 0L).and("eafc_upper_billid", "is not null", null);
        // Loads only relations with a real upper bill, then recurses depth first on each one. An
        // ancestor reached through two paths is appended once per path.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            upperBills.addAll(Arrays.asList(billRelations));
            for (DynamicObject billRelation : billRelations) {
                getUpperBills(billRelation.getLong("eafc_upper_billid"), upperBills);
            }
        }
    }

    /**
     * 查找直接下游关联单据
     *
     * @param downBills 关联到的所有关联单据
     */
    private void getDownBills(Long billid, List<DynamicObject> downBills) {
        //获取下游单据
        QFilter qFilter = new QFilter("eafc_upper_billid", "=", billid).and("eafc_billid", "!=", 0L).and("eafc_billid", "is not null", null);
        // Goes one level only. These are the bills whose upper bill is the given id.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            downBills.addAll(Arrays.asList(billRelations));
        }
    }

    /**
     * 工具方法：将集合按指定大小分片
     * @param collection 原始集合
     * @param batchSize 每片大小
     * @return 分片后的列表
     */
    private <T> List<List<T>> partitionCollection(Collection<T> collection, int batchSize) {
        // Copies the input so the sublists are views over a stable list and keep the collection's
        // iteration order. batchSize must be positive, because with zero the index never advances.
        // For example, 2500 items with size 1000 give slices of 1000, 1000 and 500. An empty input
        // gives an empty list.
        List<T> list = new ArrayList<>(collection);
        List<List<T>> partitions = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i += batchSize) {
            partitions.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        return partitions;
    }

    /**
     * 分批次执行带in查询的原子方法
     * @param entityName 实体名
     * @param selectFields 查询字段
     * @param inField 批量查询的in字段
     * @param inValues 批量查询的值集合
     * @param extraFilters 额外的查询条件
     * @return 查询结果集
     */
    private List<DynamicObject> partitionedQuery(String entityName, String selectFields, String inField, Collection<?> inValues, QFilter... extraFilters) {
        List<DynamicObject> result = new ArrayList<>();
        // Null or empty values return an empty list without querying, since an empty IN clause is
        // never sent.
        if (inValues == null || inValues.isEmpty()) {
            return result;
        }
        // Splits the values into slices of 1000 so no single IN clause exceeds that size. Each
        // slice is queried with the extra filters ANDed on.
        List<? extends List<?>> partitions = partitionCollection(inValues, IN_BATCH_SIZE);
        for (List<?> partition : partitions) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(inField, "in", partition));
            filters.addAll(Arrays.asList(extraFilters));
            result.addAll(QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0])));
        }
        return result;
    }

    /**
     * 分批次执行带in查询的load方法
     */
    private DynamicObject[] partitionedLoad(String entityName, String selectFields, String inField, Collection<?> inValues, QFilter... extraFilters) {
        List<DynamicObject> result = new ArrayList<>();
        // Null or empty values return an empty array without loading anything.
        if (inValues == null || inValues.isEmpty()) {
            return new DynamicObject[0];
        }
        List<? extends List<?>> partitions = partitionCollection(inValues, IN_BATCH_SIZE);
        for (List<?> partition : partitions) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(inField, "in", partition));
            filters.addAll(Arrays.asList(extraFilters));
            DynamicObject[] loaded = BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]));
            result.addAll(Arrays.asList(loaded));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 批量查询所有上游单据
     * @return key为billid，value为上游单据列表
     */
    private Map<Long, List<DynamicObject>> batchGetUpperBills(Set<Long> billIds) {
        // Walks the relation graph one layer at a time instead of recursing per bill. Each loop
        // loads every relation whose bill is in the current layer, then the upper ids found become
        // the next layer. The result has a key for each requested id and also for every ancestor
        // reached along the way.
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        Set<Long> currentIds = new HashSet<>(billIds);
        Set<Long> visited = new HashSet<>();
        while (!currentIds.isEmpty()) {
            // Drops ids already queried so that a bill reached from two children, or reached again
            // through a loop, is never loaded twice. This is what makes the walk stop.
            currentIds.removeAll(visited);
            if (currentIds.isEmpty()) {
                break;
            }
            List<DynamicObject> allRelations = new ArrayList<>();
            // 分批查询，避免IN子句过大
            List<List<Long>> partitions = partitionCollection(currentIds, IN_BATCH_SIZE);
            for (List<Long> partition : partitions) {
                DynamicObject[] relations = BusinessDataServiceHelper.load(
                        "eafc_bill_relation",
                        "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                        new QFilter[]{
                                new QFilter("eafc_billid", "in", partition),
                                new QFilter("eafc_upper_billid", "!=", 0L),
                                new QFilter("eafc_upper_billid", "is not null", null)
                        }
                );
                allRelations.addAll(Arrays.asList(relations));
            }
            // Marks the whole layer as visited before building the next one, so ids met in this
            // layer are skipped if they come back later.
            visited.addAll(currentIds);
            // 组装本层关系，递归收集上游ID
            Set<Long> nextIds = new HashSet<>(16);
            for (DynamicObject rel : allRelations) {
                long billId = rel.getLong("eafc_billid");
                long upperBillId = rel.getLong("eafc_upper_billid");
                // 只为原始入参billIds的每个billid填充result
                for (Long origId : billIds) {
                    // 只要本层的billId为origId或为origId已收集到的上游，就归属于origId
                    if (origId.equals(billId) || (result.containsKey(origId) && result.get(origId).stream().anyMatch(r -> r.getLong("eafc_upper_billid") == billId))) {
                        result.computeIfAbsent(origId, k -> new ArrayList<>()).add(rel);
                    }
                }
                // 也要把每一层的billid自身也加到result（便于后续查找）
                result.computeIfAbsent(billId, k -> new ArrayList<>()).add(rel);
                // Relations with an upper id of 0 or null are filtered out by the query, so 0
                // never enters the next layer.
                nextIds.add(upperBillId);
            }
            currentIds = nextIds;
        }
        return result;
    }

    /**
     * 批量查询单据与凭证的存在性，返回存在的(bill_no, voucher_no)对集合，key为bill_no|voucher_no
     */
    private Set<String> batchQueryExistingVoucherBillKeys(Set<String> uniqueIds) {
        Set<String> existingKeys = new HashSet<>();
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            return existingKeys;
        }
        List<List<String>> partitions = partitionCollection(uniqueIds, IN_BATCH_SIZE);
        for (List<String> partition : partitions) {
            // Each id is matched both as a bill number and as a voucher number. A row found by
            // both queries collapses into one "bill|voucher" key in the set.
            DynamicObjectCollection coll1 = QueryServiceHelper.query("eafc_voucher_bill", "eafc_bill_no,eafc_voucher_no", new QFilter[]{
                    new QFilter("eafc_bill_no", "in", partition)
            });
            for (DynamicObject d : coll1) {
                existingKeys.add(d.getString("eafc_bill_no") + "|" + d.getString("eafc_voucher_no"));
            }
            DynamicObjectCollection coll2 = QueryServiceHelper.query("eafc_voucher_bill", "eafc_bill_no,eafc_voucher_no", new QFilter[]{
                    new QFilter("eafc_voucher_no", "in", partition)
            });
            for (DynamicObject d : coll2) {
                existingKeys.add(d.getString("eafc_bill_no") + "|" + d.getString("eafc_voucher_no"));
            }
        }
        return existingKeys;
    }

    @Override
    public String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        // Falls back to "2" when the global parameter row is absent.
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }

    /**
     * 解析实体字段与归档字段之间的映射关系
     */
    private Map<String, String> getFieldRelation(DynamicObject businessType) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(businessType.getString("eafc_billid")).getDynamicObjectType();
        // 获取单据模型下所有字段名
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // Starts with an identity mapping for every property of the bill model. The puts below
        // override these in order: defaults, then configured mappings, then the fixed mappings,
        // which win over any configuration. Collectors.toMap throws if two properties share a
        // name.
        map.putAll(properties.stream().collect(Collectors.toMap(property -> property.getName(), property -> property.getName()))
        );
        // 1、解析默认映射关系
        map.put("eafc_entity_status", "entityStatus");
        map.put("eafc_encrypt_type", "encryptType");
        map.put("eafc_file_way", "fileWay");
        map.put("eafc_storage_period", "storagePeriod");
        map.put("eafc_open_log", "openLog");
        map.put("eafc_currency", "currency");

        // 2、从字段配置表中查询字段映射关系
        QFilter qFilter = new QFilter("eafc_business_type.id", "=", businessType.get("id"));
        Map<Object, DynamicObject> fieldRelationMap = BusinessDataServiceHelper.loadFromCache("eafc_field_relation", EafcUtil.getAllFieldSql("eafc_field_relation"), qFilter.toArray());
        if (!fieldRelationMap.isEmpty()) {
            // Only the first cached configuration record's entry rows are applied.
            List<DynamicObject> values = Lists.newArrayList(fieldRelationMap.values());
            DynamicObjectCollection collection = values.get(0).getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject dynamicObject : collection) {
                map.put(dynamicObject.getString("eafc_entity_field"), dynamicObject.getString("eafc_archive_field"));
            }
        }

        // 3、解析新增字段映射
        map.put("eafc_arcorg", "arcOrg");
        map.put("eafc_duty_user", "dutyUser");
        map.put("billstatus", "billstatus");
        map.put("org", "orgId");
        map.put("eafc_batchnum", "batchNum");
        map.put("eafc_data_stauts", "dataStatus");
        map.put("eafc_uniqueid", "billid");
        map.put("eafc_book_type", "bookType");
        map.put("eafc_archive_user", "archiveUser");
        map.put("eafc_basedatafield", "baseDataField");
        map.put("eafc_file_code", "fileCode");
        map.put("eafc_file_sign", "fileSign");
        map.put("eafc_period_new", "period");
        map.put("eafc_archive_time", "archiveTime");
        map.put("eafc_business", "business");
        map.put("eafc_volume_relationid", "volumeRelationId");
        map.put("eafc_volume_serial_no", "volumeSerialNo");
        map.put("eafc_book_relationid", "bookRelationId");
        map.put("eafc_file_status", "fileStatus");
        map.put("eafc_source_system", "sourceSystem");
        map.put("eafc_general_org", "generalOrg");
        // Removed last so the primary key is never mapped, even if a configuration row names it.
        map.remove("id");
        LOGGER.info("查询到{}的实体字段与归档字段映射:{}", businessType.getString("name"), map);
        return map;
    }

    /**
     * 对xml数据进行数据处理
     */
    private void convertData(Map<String, Object> xmlDataMap, Map<String, Object> newParamMap, XmlHeaderDTO header) {
        // Maps "true" to "2" and "false" to "1". A missing or empty value becomes "1", and any
        // other value is kept as given.
        if (StringUtil.isNotEmpty(xmlDataMap.get("entityStatus"))) {
            if ("true".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "2");
            } else if ("false".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "1");
            }
        } else {
            xmlDataMap.put("entityStatus", "1");
        }
        // The period from the request fills in only when the XML row has none.
        if (StringUtil.isEmpty(xmlDataMap.get("period"))) {
            xmlDataMap.put("period", newParamMap.get("period"));
        }
        // 特殊场景数据处理
        if(header != null){
            // The creator field of the header is read as the source system. Conversion applies
            // only to these sources and only when the business type number is "PZ".
            String sourceSystem = header.getCreater();
            // 来源系统为EAS/苍穹/cloud时，凭证需转换分录借贷字段
            if((sourceSystem != null && (
                    "eas".equalsIgnoreCase(sourceSystem) ||
                            "苍穹".equals(sourceSystem) ||
                            "cangqiong".equalsIgnoreCase(sourceSystem) ||
                            "cloud".equalsIgnoreCase(sourceSystem)
            ))){
                BusinessTypeDto businessTypeDto = (BusinessTypeDto)newParamMap.get("businessTypeDto");
                // 单据类型：凭证
                if(businessTypeDto != null && "PZ".equals(businessTypeDto.getNumber())){
                    convertJelineForEasCq(xmlDataMap);
                }
            }
        }
    }

    /**
     * EAS/苍穹中台来源场景：原币借贷字段处理
     * 将 jeline-list 列表中每个 jeline 的 dr 和 cr 字段分别替换为 origdr 和 origcr 的值
     * @param xmlDataMap XML数据映射
     */
    private void convertJelineForEasCq(Map<String, Object> xmlDataMap) {
        LOGGER.info("EAS/苍穹来源系统分录字段转换开始, billid={}", xmlDataMap.get("billid"));
        
        // 检查jeline-list是否存在
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            LOGGER.info("jeline-list为空，跳过转换, billid={}", xmlDataMap.get("billid"));
            return;
        }
        
        try {
            // 解析jeline-list
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
            if (jsonObject == null || !jsonObject.containsKey("jeline")) {
                return;
            }
            
            // 处理jeline可能是数组或对象的情况
            List<JSONObject> jelineList;
            // XML to JSON yields an array for repeated jeline elements and a single object for one
            // element. Both are handled, and anything else is left untouched.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), JSONObject.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                jelineList = new ArrayList<>();
                jelineList.add(jsonObject.getJSONObject("jeline"));
            } else {
                return;
            }
            
            for (JSONObject jeline : jelineList) {
                Object dr = jeline.get("dr");
                Object cr = jeline.get("cr");
                // The original dr and cr move to drloc and crloc before being overwritten. A line
                // without origdr or origcr ends up with a null dr or cr.
                jeline.put("drloc", dr);
                jeline.put("crloc", cr);
                jeline.put("dr", jeline.get("origdr"));
                jeline.put("cr", jeline.get("origcr"));
            }
            
            // 回写jeline-list
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jsonObject.put("jeline", jelineList);
            } else {
                jsonObject.put("jeline", jelineList.get(0));
            }
            // The map is replaced only after every line converts. On any exception the map keeps
            // its unconverted data.
            xmlDataMap.put("jeline-list", jsonObject);
        } catch (Exception e) {
            LOGGER.error("EAS/苍穹来源系统分录字段转换异常", e);
        }
    }

    /**
     * 存储上传附件
     */
    private void saveUploadAttachment(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_attachment");
        dynamicObject.set("eafc_orgno", paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period", paramMap.get("period"));
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype", paramMap.get("businessType"));
        dynamicObject.set("eafc_filename", paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize", paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl", paramMap.get("fileUrl"));
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 根据文件hash值判断是否存在重复的文件
     */
    private DynamicObject getUploadAttachment(Map<String, Object> paramMap) {
        // 不校验文件是否重复，则直接放过
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        // 校验文件是否重复
        QFilter qFilter = new QFilter("eafc_filehash", "=", paramMap.get("fileHash"));
        // Takes only the newest record with the same hash.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        } else {
            // 文件存在则进行一次实际校验
            if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
                return null;
            }
        }
        return dynamicObjects.get(0);
    }

    /**
     * 存储上传的XML文件
     */
    private void saveUploadXml(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        // The id is generated before saving so the background parse can load this exact row after
        // the save commits.
        long id = DBServiceHelper.genLongIds("tk_eafc_upload_xml", 1)[0];
        dynamicObject.set("id", id);
        dynamicObject.set("eafc_orgno", paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period", paramMap.get("period"));
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype", paramMap.get("businessType"));
        dynamicObject.set("eafc_filename", paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize", paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl", paramMap.get("fileUrl"));
        // Starts in status VAR_1 with zero rows processed. The parse task moves it to VAR_2.
        dynamicObject.set("eafc_status", EafcUploadXmlConstant.Status.VAR_1.getValue());
        dynamicObject.set("eafc_current_data", 0);
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // Called after the save, because the task loads the row by id and would otherwise find
        // nothing.
        saveUploadXmlData(id, paramMap.get("batchNumber") + "");
    }

    /**
     * 处理上传的XML文件明细数据
     */
    private void saveUploadXmlData(Object uploadXmlId, String batchNum) {
        // 1. 获取或创建线程池
        ExecutorServiceUtil.getOrCreateExecutor(
                "uploadAnalysis",
                "uploadAnalysis_threads",
                "10"
        ).execute(() -> {
            LOGGER.info("saveUploadXmlData 开始文件解析，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
            DynamicObject uploadXmlObj = BusinessDataServiceHelper.loadSingle(uploadXmlId, "eafc_upload_xml");
            // When the row cannot be loaded, its status is left unchanged.
            if (uploadXmlObj == null) {
                LOGGER.error("saveUploadXmlData 文件不存在，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
                return;
            }
            try {
                String fileUrl = uploadXmlObj.getString("eafc_fileurl");
                String fileName = uploadXmlObj.getString("eafc_filename");

                // 获取XML解析重试次数配置，默认重试1次
                int retryCount = Integer.parseInt(ConfigHelper.getValueIfEmpty("xml_parse_retry", "1"));

                // 使用重试机制解析XML
                XmlDocinfo xmlDocinfo = parseXmlWithRetry(fileUrl, fileName, uploadXmlId, batchNum, retryCount);
                // parseXmlWithRetry returns null on failure. The return still passes through
                // finally, so the status becomes VAR_2 with no header or count set.
                if (xmlDocinfo == null) {
                    // 解析失败
                    return;
                }

                // 批量保存XML数据条目
                saveXmlDataEntries(xmlDocinfo, uploadXmlId, batchNum);

                // 更新xml_upload表的fpy_header和fpy_data_count
                uploadXmlObj.set("fpy_header", SerializationUtils.toJsonString(xmlDocinfo.getHeader()));
                uploadXmlObj.set("fpy_data_count", xmlDocinfo.getDataList().getData().size());
            } catch (Exception e) {
                LOGGER.error("saveUploadXmlData 文件解析失败，文件ID:" + uploadXmlId + "，批次号:" + batchNum, e);
            } finally {
                // Runs on success, parse failure and exception alike, so a file never stays in
                // VAR_1 once the task has loaded it.
                uploadXmlObj.set("eafc_status", EafcUploadXmlConstant.Status.VAR_2.getValue());
                SaveServiceHelper.save(new DynamicObject[]{uploadXmlObj});
            }
            LOGGER.info("saveUploadXmlData 结束文件解析，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
        });
    }

    /**
     * 使用重试机制解析XML文件
     * @param fileUrl 文件URL
     * @param fileName 文件名称（用于日志）
     * @param fileId 文件ID（用于日志）
     * @param batchNum 批次号（用于日志）
     * @param retryCount 重试次数
     * @return 解析成功返回XmlDocinfo，失败返回null
     */
    private XmlDocinfo parseXmlWithRetry(String fileUrl, String fileName, Object fileId, String batchNum, int retryCount) {
        // retryCount is the number of retries, not attempts, so 2 gives 3 attempts with waits of
        // 1s and 2s between them. A negative value skips the loop and returns null without any
        // attempt.
        int totalAttempts = retryCount + 1;  // 总尝试次数 = 重试次数 + 1次首次尝试
        Exception lastException = null;

        for (int attempt = 1; attempt <= totalAttempts; attempt++) {
            try {
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
                    if (inputStream == null) {
                        throw new KDBizException(String.format("文件流获取失败，文件:%s，URL:%s", fileName, fileUrl));
                    }
                    XmlDocinfo xmlDocinfo = XmlUtils.dataConversion(inputStream);
                    // An empty parse result is thrown as an exception so that it is retried like a
                    // read failure rather than returned.
                    if (xmlDocinfo == null || xmlDocinfo.getDataList() == null || xmlDocinfo.getDataList().getData() == null) {
                        throw new KDBizException(String.format("文件%s解析结果为空", fileName));
                    }
                    if (attempt > 1) {
                        LOGGER.info("文件解析第{}次尝试(第{}次重试)成功，文件ID:{}，批次号:{}", attempt, attempt - 1, fileId, batchNum);
                    }
                    return xmlDocinfo;
                }
            } catch (Exception e) {
                lastException = e;
                LOGGER.info("文件解析第{}次尝试失败，文件ID:{}，批次号:{}，错误:{}", attempt, fileId, batchNum, e.getMessage());
                if (attempt < totalAttempts) {
                    try {
                        // 线性退避: 1秒, 2秒, 3秒, ...
                        TimeUnit.MILLISECONDS.sleep(XML_PARSE_RETRY_DELAY_MS * attempt);
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag and give up at once instead of sleeping
                        // through the remaining attempts.
                        Thread.currentThread().interrupt();
                        LOGGER.error("重试等待被中断，文件ID:{}，批次号:{}", fileId, batchNum);
                        return null;
                    }
                }
            }
        }
        // 所有重试都失败，返回null
        LOGGER.error("文件解析失败，已重试{}次，文件ID:{}，批次号:{}", retryCount, fileId, batchNum, lastException);
        return null;
    }

    /**
     * 保存XML数据条目
     */
    private void saveXmlDataEntries(XmlDocinfo xmlDocinfo, Object xmlId, String batchNum) {
        List<?> dataList = xmlDocinfo.getDataList().getData();
        List<DynamicObject> xmlDataObjs =  Lists.newArrayListWithExpectedSize(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {

            // Each data element must be a JSONObject. Any other element type fails the cast and
            // aborts the whole save.
            Map<String, Object> xmlDataMap = XmlUtils.parseJson2Map((JSONObject) dataList.get(i));
            String dataJson = SerializationUtils.toJsonString(xmlDataMap);

            DynamicObject xmlDataObj = BusinessDataServiceHelper.newDynamicObject("fpy_upload_xml_data");
            xmlDataObj.set("fpy_uniqueid", xmlDataMap.get("billid"));
            // fpy_data keeps only a preview of the first 100 characters plus "...". The full JSON
            // is kept in fpy_data_tag, which is the field the counting code reads back.
            xmlDataObj.set("fpy_data", dataJson.length() <= 100 ? dataJson : dataJson.substring(0, 100) + "...");
            xmlDataObj.set("fpy_data_tag", dataJson);
            xmlDataObj.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_1.getValue());
            xmlDataObj.set("fpy_xmlid", xmlId);
            xmlDataObj.set("fpy_batch_num", batchNum);
            xmlDataObjs.add(xmlDataObj);
        }
        SaveServiceHelper.save(xmlDataObjs.toArray(new DynamicObject[0]));
    }
    private DynamicObject getUploadXml(Map<String, Object> paramMap) {
        // Reusing an earlier upload by file hash is switched off while this config value is empty.
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        QFilter qFilter = new QFilter("eafc_filehash", "=", paramMap.get("fileHash"));

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_xml",
                "id,eafc_orgno,eafc_period,eafc_batch_num,eafc_businesstype,eafc_filename,eafc_filesize,eafc_fileurl,eafc_createtime,eafc_status,eafc_current_data,eafc_filehash,fpy_header,fpy_data_count",
                qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }
        // The newest record with the same hash is returned only if its stored file still exists.
        // Otherwise the caller gets null, as if no earlier upload were found.
        if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }
        return dynamicObjects.get(0);
    }
    /**
     * 查询上传的xml
     */
    private DynamicObject[] queryUploadXml(Map<String, Object> paramMap, String status) {
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                .and("fpy_data_count", ">", 0);
        if(null != status){
            qFilter.and("eafc_status", "=", status);
        }
        return BusinessDataServiceHelper.load("eafc_upload_xml",
                "id,eafc_orgno,eafc_period,eafc_batch_num,eafc_businesstype,eafc_filename,eafc_filesize,eafc_fileurl,eafc_createtime,eafc_status,eafc_current_data,eafc_filehash,fpy_header,fpy_data_count",
                qFilter.toArray(), "id");
    }


    /**
     * 返回应归档总数、关联文件数，单据数量
     */
    private Map<String, Integer> getFileAndRefbillCount(Map<String, Object> paramMap) {
        LOGGER.info("开始获取应归总数和关联文件数,批次号：{}", paramMap.get("batchNumber"));

        Map<String, Integer> countMap = new HashMap<>(3);

        DynamicObject[] dynamicObjects = queryUploadXml(paramMap, null);
        // Records of business type "99" are left out of all three counts.
        List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> !"99".equals(dynamicObject.getString("eafc_businesstype")))
                .collect(Collectors.toList());
        AtomicInteger mainCount = new AtomicInteger(0);
        AtomicInteger appendCount = new AtomicInteger(0);
        AtomicInteger refbillCount = new AtomicInteger(0);

        // set去重关联单据
        String relationKey = paramMap.get("batchNumber") + "_refbill";
        // 计数关联单据
        String relationBillKey = paramMap.get("batchNumber") + "_refbill_";
        for (DynamicObject dynamicObject : dynamicObjectList) {
            XmlHeaderDTO header = SerializationUtils.fromJsonString(dynamicObject.getString("fpy_header"), XmlHeaderDTO.class);
            // 查询明细数据
            QFilter xmlDataFilter = new QFilter("fpy_xmlid", "=", dynamicObject.get("id"));
            DynamicObject[] xmlDataObjs = BusinessDataServiceHelper.load("fpy_upload_xml_data",
                    "id,fpy_uniqueid,fpy_data,fpy_data_tag,fpy_status,fpy_xmlid,fpy_xmlname,fpy_businesstype,fpy_batch_num",
                    xmlDataFilter.toArray());

            String printtplnumber = header.getPrinttplnumber();
            for (DynamicObject xmlData : xmlDataObjs) {
                Map<String, Object> xmlDataMap = SerializationUtils.fromJsonString(xmlData.getString("fpy_data_tag"), Map.class);
                List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                List<XmlRefbillDTO> refbillList = getRefBillList(xmlDataMap);
                // 主单个数
                mainCount.incrementAndGet();
                // 附件个数
                if (StringUtil.isNotEmpty(xmlDataMap.get("billid"))) {
                    if (!fileList.isEmpty()) {
                        // Without a print template, one file of the list is not counted as an
                        // attachment. For example, 3 files give 2 with no printtplnumber and 3
                        // with one.
                        appendCount.addAndGet(StringUtil.isEmpty(printtplnumber) ? fileList.size() - 1 : fileList.size());
                    }
                    for (XmlRefbillDTO xmlRefbillDTO : refbillList) {
                        xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
                        // 避免重复添加，正反两个方向的key都放进去
                        if (CacheHelper.addToSet(CacheDbEnum.EAFC, relationKey, new String[]{xmlRefbillDTO.getSrcBillId() + xmlRefbillDTO.getBillid(),
                                xmlRefbillDTO.getBillid() + xmlRefbillDTO.getSrcBillId()}, 3600 * 24 * 7) == 2) {
                            refbillCount.incrementAndGet();
                            // 按单据累计关联次数
                            CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getSrcBillId(), 3600 * 24 * 7);
                            CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getBillid(), 3600 * 24 * 7);
                        }
                    }
                } else {
                    // billid为空时，关联单据全部计入
                    refbillCount.addAndGet(refbillList.size());
                }
            }
        }
        // The dedup set is dropped after counting so that a later count of the same batch starts
        // empty and counts every relation again.
        CacheHelper.remove(CacheDbEnum.EAFC, relationKey);
        countMap.put("mainCount", mainCount.get());
        countMap.put("appendCount", appendCount.get());
        countMap.put("refbillCount", refbillCount.get());
        LOGGER.info("结束获取应归总数和关联文件数,批次号：{},countMap:{}", paramMap.get("batchNumber"), countMap);

        return countMap;
    }

    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        List<XmlFileDTO> fileList = new ArrayList<>();
        // "file-list" may hold one file as an object or several as an array, and both shapes are
        // turned into a list. Any other shape gives an empty list.
        if (StringUtil.isEmpty(xmlDataMap.get("file-list"))) {
            return fileList;
        }
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }

    /**
     * 获取关联单据信息
     */
    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("refbill-list"))) {
            return fileList;
        }
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);

            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {

                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);

            }
        }
        // Related bills without a billid are dropped, so callers never get a blank billid to build
        // keys from.
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }



    /**
     * 根据业务类型获取对应的线程池
     *
     * @param typeDto 业务类型DTO
     * @return 对应的线程池
     */
    private ExecutorService getAnalysisExecutor(BusinessTypeDto typeDto) {
        // Each business type gets its own named pool, so a large batch of one type does not wait
        // behind another type's tasks.
        if ("PZ".equals(typeDto.getNumber())) {
            // 凭证业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-voucher",
                    "analysis_voucher_threads",
                    "10"
            );
        } else if ("DY".equals(typeDto.getNumber())) {
            // 单据业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-bill",
                    "analysis_bill_threads",
                    "10"
            );
        } else if ("HD".equals(typeDto.getNumber())) {
            // 回单业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-bank",
                    "analysis_bank_threads",
                    "10"
            );
        } else {
            // 其他业务使用通用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-other",
                    "analysis_other_threads",
                    "10"
            );
        }
    }

    /**
     * 判断是否停止执行
     * @return true：停止执行, false：继续执行
     */
    private boolean isStop(Object logId) {
        // A null or zero logId counts as stop, so a call without a log never keeps running.
        if (logId == null) {
            LOGGER.error("isStop: logId 为空或为0，属于异常调用,终止当前任务,logId:{}", logId);
            return true;
        }
        if(logId instanceof Long && 0 == (long)logId){
            LOGGER.error("isStop: logId 为空或为0，属于异常调用,终止当前任务,logId:{}", logId);
            return true;
        }
        DynamicObject archiveLog = BusinessDataServiceHelper
                .loadSingleFromCache(logId, "eafc_archive_log", "eafc_status");
        if (archiveLog == null) {
            LOGGER.error("isStop: 归档日志不存在,logId:{}", logId);
            return true;
        } else {
            // Only status VAR_11 stops the task. Any other status lets it continue.
            return EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"));
        }
    }
    /**
     * 收集应删除的附件，并清空单据的分录数据
     *
     * @param dynamicObject             单据数据
     * @param attachmentInterIdsMap     附件对应的单据主键
     * @param attachmentPaths           应删除的附件路径
     */
    private void deleteEntry(DynamicObject dynamicObject,
                             Map<String, List<Object>> attachmentInterIdsMap,
                             List<String> attachmentPaths) {
        String entityName = getBusinessTypeFormId(dynamicObject);
        List<Object> attachmentInterIds = attachmentInterIdsMap.get(entityName);

        if (CollectionUtils.isEmpty(attachmentInterIds)) {
            attachmentInterIds = new ArrayList<>();

            if (StringUtils.isNotEmpty(entityName)) {
                attachmentInterIdsMap.put(entityName, attachmentInterIds);
            }
        }

        // The key is the business entity name, so base bills of different business types are
        // grouped apart.
        attachmentInterIds.add(dynamicObject.getPkValue() + "");

        // 待删除的附件信息
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");

        // 单据主键 -> 手工补扫的附件path
        String pkKey = dynamicObject.getPkValue() + "";
        Set<String> manualUrls = new HashSet<>();
        for (DynamicObject fileObj : collection) {
            // Collect type "2" marks manually re-scanned files. Their paths are recorded per bill
            // pk only while manualAttachUrlsMap is set.
            if ("2".equals(fileObj.getString("fpy_collect_type"))) {
                String url = fileObj.getString("eafc_fileurl");
                if (StringUtils.isNotEmpty(url)) {
                    manualUrls.add(url);
                }
            }
        }
        if (!manualUrls.isEmpty() && manualAttachUrlsMap != null) {
            manualAttachUrlsMap.put(pkKey, manualUrls);
        }

        // 其他分录中存在当前需要删除的附件信息的，无法进行文件删除
        DynamicObjectCollection query = QueryServiceHelper.query(
                dynamicObject.getDataEntityType().getName(),
                "eafc_entryfile.eafc_fileurl",
                new QFilter[]{new QFilter("eafc_entryfile.id", "not in",
                        collection.stream().map(fileObj -> fileObj.get("id")).toArray()),
                        new QFilter("eafc_entryfile.eafc_fileurl", "in",
                                collection.stream().map(fileObj -> fileObj.get("eafc_fileurl")).toArray())}
        );

        // 排除手工补扫的文件，不进行清理
        List<String> fileUrls = Lists.newArrayList(collection.stream()
                .filter(fileObj -> !"2".equals(fileObj.getString("fpy_collect_type")))
                .map(fileObj -> fileObj.getString("eafc_fileurl"))
                .collect(Collectors.toSet()));

        if (!query.isEmpty()) {
            fileUrls.removeAll(query.stream().map(fileObj -> fileObj.getString("eafc_entryfile.eafc_fileurl"))
                    .collect(Collectors.toSet()));
        }

        // Only urls that resolve into the archive directory are queued. Files stored elsewhere are
        // left alone.
        attachmentPaths.addAll(fileUrls.stream()
                .filter(fileUrl -> EafcUtil.isArchiveDir(FileUtils.getRealPath(fileUrl)))
                .collect(Collectors.toSet()));

        // 清空分录，附件分录只保留手工补扫的数据
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        // This must run after the urls are collected above, because it empties the collection they
        // were read from. Every entry is cleared except eafc_entryfile, which keeps only its
        // manual rows.
        dynamicObjectType.getProperties().stream()
                .filter(p -> p instanceof EntryProp)
                .forEach(p -> {
                    DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(p.getName());
                    if ("eafc_entryfile".equals(p.getName())) {
                        // 过滤掉非手工补扫的数据
                        entryCol.removeIf(entry -> !"2".equals(entry.getString("fpy_collect_type")));
                    } else {
                        entryCol.clear();
                    }
                });
    }

    /**
     * 获取单据对象的实体名称，基础单据取其业务类型对应的单据标识
     *
     * @param baseBill 单据对象
     * @return 单据对应实体名称
     */
    private String getBusinessTypeFormId(DynamicObject baseBill) {
        String entityName = baseBill.getDataEntityType().getName();

        // Only eafc_base_bill is mapped through its business type's eafc_billid. Every other
        // entity uses its own name.
        if (!entityName.equals("eafc_base_bill")) {
            return entityName;
        }

        // 获取业务类型
        Long businessTypeId = baseBill.getDynamicObject("eafc_business").getLong("id");
        DynamicObject businessType = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");

        return businessType.getString("eafc_billid");
    }

    /**
     * Removes, in place from the caller's list, every upper bill that is already linked to this
     * voucher number, so the same relation is not written twice.
     */
    private void checkUpperBillExist(List<DynamicObject> upperBills, DynamicObject voucherBill) {
        List<DynamicObject> existsBills = new ArrayList<>();
        for (DynamicObject upperBill : upperBills) {
            QFilter filter = new QFilter("eafc_bill_no", "=", upperBill.getString("eafc_upper_uniqueid"))
                    .and("eafc_voucher_no", "=", voucherBill.getString("eafc_voucher_no"));
            boolean exists = QueryServiceHelper.exists("eafc_voucher_bill", filter.toArray());
            if (exists) {
                existsBills.add(upperBill);
            }
        }
        if (!existsBills.isEmpty()) {
            upperBills.removeAll(existsBills);
            LOGGER.info("存在重复的上游单据与凭证关系 {}条", existsBills.size());
        }
    }

    private String getDelArchiveFailDescription(DynamicObject dataObj) {
        if (dataObj == null) {
            return "";
        }
        // Empty string means no blocking state matched, or no record given.
        String tips = "";
        String dataStauts = dataObj.getString("eafc_data_stauts");
        String stockStatus = dataObj.getString("fpy_storage_status");
        String boxStatus = dataObj.getString("eafc_box_status");
        // Checks run in priority order and only the first match is reported, so a record already
        // archived reports that even if it is also boxed or volumed.
        if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据正在归档中", "FileHandleServiceImpl_35", "eafc-collect");
        } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据已正式归档", "FileHandleServiceImpl_36", "eafc-collect");
        } else if (EafcBaseBillConstant.StockStatus.VAR_2.getValue().equals(stockStatus)) {
            tips = ResManager.loadKDString("数据正在出库中", "FileHandleServiceImpl_38", "eafc-collect");
        } else if (EafcBaseBillConstant.BoxStatus.VAR_3.getValue().equals(boxStatus)) {
            tips = ResManager.loadKDString("数据已装盒", "FileHandleServiceImpl_39", "eafc-collect");
        } else if (EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据已组卷", "FileHandleServiceImpl_40", "eafc-collect");
        }
        return tips;
    }

      private void updateIntegrateExecLogStatus(String batchNum, String status, String executedesc) {
        DynamicObject[] execLogObjs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id,modifytime,eafc_exec_status,fpy_executedesc", new QFilter[]{new QFilter("eafc_batch_num", "=", batchNum)});
        // Logs already in exec status VAR_5 are left untouched; every other log in the batch gets
        // the new status and time.
        SaveServiceHelper.update(Arrays.stream(execLogObjs).filter(t -> !EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(t.getString("eafc_exec_status"))).map(t -> {
                    t.set("modifytime", new Date());
                    t.set("eafc_exec_status", status);
                    // A blank description keeps the one already stored.
                    if (StringUtil.isNotBlank(executedesc)) {
                        t.set("fpy_executedesc", executedesc);
                    }
                    return t;
                }
        ).collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    private void updateArchiveLogStartTime(Map<String, Object> param) {
        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(param.get("logId"), "eafc_archive_log");
        // Only the first call sets the start time; later calls keep it.
        if (null == archiveLog.getDate("starttime")) {
            archiveLog.set("starttime", new Date());
        }
        SaveServiceHelper.update(archiveLog);
    }
}
