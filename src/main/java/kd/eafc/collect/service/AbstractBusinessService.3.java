package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.NewPrintUtil;
import kd.eafc.common.util.StringUtil;

public abstract class AbstractBusinessService {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);
    
    
    /**
     * 生成套打文件并保存到单据的文件分录
     *
     * @param xmlDataMap 打印所需数据
     * @param paramMap   公共参数
     */
    public void insertPrintTpl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap,
                               String entityName, String printTplNumber, StringBuilder logString) {
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        InputStream inputStream = null;
        try {
            Object id = xmlDataMap.get("baseBillId");
            
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityName);
            // The file name is built from sign and code. For example, sign "A" and code "001" give
            // "A_001.pdf", and the same name ends the archive path.
            String filename = String.format("%s_%s.pdf", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
            
            String tplId = NewPrintUtil.getTplId(printTplNumber);
            byte[] bytes;
            String hash = null;
            // The print-template path is used only when the template id resolves and has metadata.
            // Otherwise the PDF is made by PrintServiceHelper from printTplNumber.
            if (StringUtil.isNotBlank(tplId) && MetadataUtil.getMetadata(tplId) != null) {
                
                //走统一打印规范 逻辑
                String intervalTime = (String) paramMap.get("intervalTime");
                String intervalCount = (String) paramMap.get("intervalCount");
                if (StringUtil.isNotBlank(intervalTime) && !"0".equals(intervalTime)
                        && StringUtil.isNotBlank(intervalCount) && !"0".equals(intervalCount)) {
                    AtomicInteger newPrintCount = (AtomicInteger) paramMap.get("newPrintCount");
                    int andadd = newPrintCount.addAndGet(1);
                    
                    // Throttle: when both settings are non-blank and not "0", every
                    // intervalCount-th print sleeps intervalTime milliseconds. For example, with
                    // intervalCount "5" and intervalTime "2000", calls 5, 10, 15 and so on each
                    // sleep 2 s. The AtomicInteger in paramMap is shared, so the count runs across
                    // every call that uses the same map. A non-numeric setting throws here and the
                    // whole print is reported as failed.
                    if (andadd % Integer.parseInt(intervalCount) == 0) {
                        int inter = Integer.parseInt(intervalTime);
                        LOGGER.info("id号= {} 执行休眠,休眠时间 {} 毫秒 ", id, inter);
                        //进行单据休眠
                        Thread.sleep(inter);
                    }
                }
                
                PrtAttach.AttachDetail attachDetail = NewPrintUtil.newPrintById(tplId, xmlDataMap.get("baseBillId"));
                String tempFilePath = attachDetail.getFilePath();
                
                String downLoadFileUrl = getTempFileDown(tempFilePath);
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                inputStream = tempFileCache.getInputStream(downLoadFileUrl);
                LOGGER.info("id号= {} 执行打印,打印后的文件路径 = {} ", id, downLoadFileUrl);
                // The hash is read from a second stream from the cache, so the stream in
                // inputStream stays unread for the upload.
                hash = FileUtils.getSha256(tempFileCache.getInputStream(downLoadFileUrl));
                
            } else {
                //按照原有的逻辑进去执行；
                bytes = PrintServiceHelper.createSinglePdf(null, entityName, printTplNumber, xmlDataMap.get("baseBillId"));
                inputStream = new ByteArrayInputStream(bytes);
                // The hash is read from a separate stream over the same bytes, so inputStream
                // stays at position 0 for the upload.
                hash = FileUtils.getSha256(new ByteArrayInputStream(bytes));
            }
            
            // The size must be taken before upload, because upload reads inputStream. For the
            // byte-array branch this equals bytes.length.
            int filesize = inputStream.available();
            // 上传文件
            String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), paramMap.get("period"),
                    paramMap.get("accountBookNo"), businessTypeDto.getBusinessCode()) + filename;
            FileItem fileItemPdf = new FileItem(filename, path, inputStream);
            String url = FileServiceFactory.getAttachmentFileService().upload(fileItemPdf);
            DynamicObjectCollection prtFileCollection = dynamicObject
                    .getDynamicObjectCollection("eafc_entryfile");
            // Existing file rows are dropped, so running this again replaces the entry's files
            // instead of adding duplicates.
            prtFileCollection.clear();
            //将打印文件存储为文件分录内容
            DynamicObjectType prtFileDentryType = prtFileCollection.getDynamicObjectType();
            DynamicObject prtFileRow = new DynamicObject(prtFileDentryType);
            
            // Filetype 1 marks the generated print PDF. Attachment rows below use 2.
            prtFileRow.set("eafc_filetype", 1);
            prtFileRow.set("eafc_filename", filename);
            prtFileRow.set("eafc_fileurl", url);
            prtFileRow.set("eafc_file_createtime", new Date());
            prtFileRow.set("eafc_file_updatetime", new Date());
            prtFileRow.set("eafc_filehash", hash);
            prtFileRow.set("eafc_decimalfield", filesize);
            prtFileCollection.add(prtFileRow);
            
            //追加附件分录
            List<XmlFileDTO> dtoList = getFileList(xmlDataMap);
            DocUploadService docUploadService = new DocUploadService();
            for (int i = 0; i < dtoList.size(); i++) {
                try {
                    DynamicObject queryOne = queryUploadAttachment(paramMap, dtoList.get(i).getName());
                    // A missing record or a URL the file service no longer has is raised here and
                    // handled by the per-attachment catch below. It never aborts the print row.
                    if (queryOne == null || !FileServiceFactory.getAttachmentFileService()
                            .exists(queryOne.getString("eafc_fileurl"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s附件文件%s找不到",
                                "AbstractBusinessService_0", "eafc-collect"), businessTypeDto.getName(), dtoList.get(i).getName()));
                    }
                    DynamicObject upload = new DynamicObject(prtFileDentryType);
                    upload.set("eafc_filetype", 2);
                    upload.set("eafc_filename", dtoList.get(i).getSrcName());
                    upload.set("eafc_fileurl", queryOne.getString("eafc_fileurl"));
                    upload.set("eafc_file_createtime", new Date());
                    upload.set("eafc_file_updatetime", new Date());
                    upload.set("eafc_filehash", queryOne.get("eafc_filehash"));
                    upload.set("eafc_decimalfield", queryOne.getBigDecimal("eafc_filesize"));
                    // A document-center file id is stored only when the unified access switch is
                    // "1".
                    if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                        String fileFd = docUploadService
                                .docUpload(RequestContext.get().getTenantId(), dtoList.get(i).getName(), FileServiceFactory.getAttachmentFileService()
                                        .getInputStream(queryOne.getString("eafc_fileurl")));
                        upload.set("eafc_doc_filefd", fileFd);
                    }
                    upload.set("fpy_collect_type", "1");
                    prtFileCollection.add(upload);
                } catch (Exception e) {
                    LOGGER.error(String.format("%s附件%s保存失败", businessTypeDto.getName(), dtoList.get(i).getName()), e);
                    logString.append(String.format(ResManager.loadKDString("下载地址/路径/文件名获取文件数据失败，附件%s缺失;",
                            "AbstractBusinessService_5", "eafc-collect"), dtoList.get(i).getName()));
                    // 第一个附件失败时不再处理后续附件
                    if (i == 0) {
                        break;
                    }
                }
            }
            //设置份数
            dynamicObject.set("eafc_filecount", 1 + dtoList.size());
            //设置页数
            setFilePageCount(dynamicObject);
            //保存PDF存储信息
            OperateOption option = OperateOption.create();
            SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, option);
        } catch (Exception e) {
            LOGGER.error(String.format("%s生成套打失败", businessTypeDto.getName()), e);
            logString.append(String.format(ResManager.loadKDString("%s生成套打失败;",
                    "AbstractBusinessService_6", "eafc-collect"), businessTypeDto.getName()));
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常", e);
                }
            }
        }
    }
    
    /**
     * Builds the temp-file download URL from the domain context root. For example, "/abc/x.pdf"
     * becomes "<root>/tempfile/download.do?abc/x.pdf". The leading slash is stripped so the query
     * does not start with "/".
     */
    private String getTempFileDown(String tempFilePath) {
        String pathRoot = UrlService.getDomainContextUrl();
        if (tempFilePath.startsWith("/")) {
            tempFilePath = tempFilePath.substring(1);
        }
        if (pathRoot == null) {
            throw new RuntimeException("getDomainContextUrl is empty");
        }
        tempFilePath = pathRoot + "/tempfile/download.do?" + tempFilePath;
        return tempFilePath;
    }
    
    /**
     * 保存关联凭证信息
     *
     * @param xmlDataMap    xml相关数据
     * @param paramMap      公共参数
     * @param logString     记录日志信息
     */
    public void insertBillVoucherRelation(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // One try wraps the whole loop, so the first ref bill that fails stops every later one.
        // Any that were inserted before it are kept.
        try {
            List<XmlRefbillDTO> dtoList = getRefBillList(xmlDataMap);
            for (int j = 0; j < dtoList.size(); j++) {
                XmlRefbillDTO refbillDto = dtoList.get(j);
                insertRelation(refbillDto, xmlDataMap, paramMap);
            }
        } catch (Exception ex) {
            LOGGER.error(businessTypeDto.getName() + "保存关联关系出错", ex);
            logString.append(ResManager.loadKDString("关联凭证失败;", "AbstractBusinessService_7", "eafc-collect"));
        }
    }

    /**
     * 保存关联凭证发票信息
     *
     * @param xmlDataMap    xml相关数据
     * @param paramMap      公共参数
     * @param logString     记录日志信息
     */
    public void insertBillVoucherInvoiceRelation(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // As above, the first failing ref bill ends the loop and only one failure message is
        // appended.
        try {
            List<XmlRefbillDTO> dtoList = getRefBillList(xmlDataMap);
            for (int j = 0; j < dtoList.size(); j++) {
                XmlRefbillDTO refbillDto = dtoList.get(j);
                insertInvoiceRelation(refbillDto, xmlDataMap, paramMap);
            }
        } catch (Exception ex) {
            LOGGER.error(businessTypeDto.getName() + "保存关联关系出错", ex);
            logString.append(ResManager.loadKDString("关联凭证失败;", "AbstractBusinessService_7", "eafc-collect"));
        }

    }

    /**
     * 查询和保存发票信息
     *
     * @param xmlDataMap    xml相关数据
     * @param paramMap      公共参数
     * @param logString     记录日志信息
     */
    public void insertExpenseInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
        InvoiceLogService logService = new InvoiceLogService();
        InvoiceLogDto dto = new InvoiceLogDto();
        XinghanInvUtil.defaultSetting();
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        String InvConfig = ConfigHelper.getValue("eafc_inv_config");
        String ConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        List<InvoiceLogDto> dtoList = new ArrayList<>();
        try {
            String billid = xmlDataMap.get("billid").toString();
            Map<String, Object> param = new HashMap<>();
            // billid has the form "<entity>_<id>" and is split on its last underscore. For
            // example, "ab_cd_123" gives billId "123" and entityId "ab_cd".
            param.put("billId", StringUtil.substringAfterLast(billid, "_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid, "_"));
            LOGGER.info("开始发票查询,billid:{}", billid);
            // 记录发票日志的批次号、归档组织和来源系统
            String batchNumber = String.valueOf(paramMap.get("batchNumber"));
            Object sourceSystemObj = xmlDataMap.get("sourceSystem");
            String arcOrgName = xmlDataMap.get("arcOrgName") != null ? xmlDataMap.get("arcOrgName").toString() : null;
            dto.setBatchNum(batchNumber);
            dto.setArcOrgName(arcOrgName);
            dto.setSourceSystem(sourceSystemObj != null ? sourceSystemObj.toString() : null);
            JSONObject json = new JSONObject();
            Map<String, Object> data = new HashMap<>();
            // The three modes exclude each other and apply only when the status is "true". With
            // any other setting no query is made and no invoice log is saved.
            if ("invOuter".equals(InvConfig) && "true".equals(ConfigStatus)) {
                //开关为独立收票，且配置已启用
                dto.setArchiveType("invOuter");
                LOGGER.info("开始独立收票发票查询,billid:{}", billid);
                json = XinghanInvUtil.getXinghanInvOuter(param, dto);
                LOGGER.info("结束独立收票发票查询,billid:{}", billid);
                // A null response adds no log record for this bill.
                if (json != null) {
                    dto.setStatusCode(json.getString("errCode"));
                    if ("0000".equals(json.getString("errCode")) && json.getJSONObject("data").getJSONArray("invoice") != null && !json.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                        dto.setSuccess(true);
                        //处理发票信息
                        handleInvoice(json.getJSONObject("data").getJSONArray("invoice"), xmlDataMap, paramMap, businessTypeDto, logString);

                    } else {
                        dto.setSuccess(false);
                        LOGGER.info("查询不到发票,billid:{}", billid);
                    }
                    dtoList.add(dto);
                }


            } else if ("invInner".equals(InvConfig) && "true".equals(ConfigStatus)) {
                //开关为invInner，且配置已启用
                dto.setArchiveType("invInner");
                //调用收票服务查询发票
                data = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param});
                //无发票数据的情况下，使用完整的billid重新查询
                dto.setRequestParams(JSON.toJSONString(param));
                // When the split query returns nothing, it is retried with the whole billid and an
                // empty entityId. requestParams is overwritten so the log shows the query that was
                // actually used.
                if (((JSONObject) data).getJSONArray("data").isEmpty()) {
                    Map<String, Object> param1 = new HashMap<>();
                    param1.put("billId", billid);
                    param1.put("entityId", "");
                    dto.setRequestParams(JSON.toJSONString(param1));
                    data = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param1});
                }
                json = (JSONObject) data;
                LOGGER.info("结束发票查询,billid:{}", billid);
                // This response is read with the key "errcode", while the invOuter response is
                // read with "errCode".
                dto.setStatusCode(json.getString("errcode"));
                dto.setResult(json.toJSONString());
                if ("0000".equals(json.getString("errcode")) && json.getJSONArray("data") != null && json.getJSONArray("data").size() != 0) {
                    dto.setSuccess(true);
                    //处理发票信息
                    handleInvoice(json.getJSONArray("data"), xmlDataMap, paramMap, businessTypeDto, logString);

                } else {
                    LOGGER.info("查询不到发票,billid:{}", billid);
                    dto.setSuccess(false);
                }
                dtoList.add(dto);

            } else if ("invAws".equals(InvConfig) && "true".equals(ConfigStatus)) {
                dto.setArchiveType("invAwsBill");
                LOGGER.info("开始aws收票查询");
                json = AwsInvoiceUtil.getInvoiceByBillId(billid, dto);
                // The log record is added even when the response is null. In that case success is
                // left as set by AwsInvoiceUtil, or unset.
                if (json != null) {
                    //处理发票信息
                    handleInvoice(json.getJSONArray("invoice"), xmlDataMap, paramMap, businessTypeDto, logString);
                }
                dtoList.add(dto);
            }

            // The log is saved only after every branch step succeeded. An exception before this
            // point means no log is written for the bill.
            if (!dtoList.isEmpty()) {
                logService.batchSave(dtoList);
            }

        } catch (Exception ex) {
            LOGGER.error(businessTypeDto.getName() + "保存关联关系出错", ex);
            logString.append(ResManager.loadKDString("关联发票失败;", "AbstractBusinessService_8", "eafc-collect"));
        }
    }

}
