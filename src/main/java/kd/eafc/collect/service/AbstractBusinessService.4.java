package kd.eafc.collect.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);


    /**
     *   获取星瀚影像附件并追加到单据附件分录
     * @param xmlDataMap 业务数据map
     * @param paramMap 收票参数
     * @param dynamicObject 单据
     * @param logString 日志信息
     */
    public void appendBillAttach(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject,StringBuilder logString) {
        // billid must be present in the map, or this throws before any query is made.
        String billId = xmlDataMap.get("billid").toString();
        Map<String, Object> param = new HashMap<>();
        // The integrate source always takes bill number and entity from billcode and billtype,
        // ignoring billid.
        if("integrate".equals(paramMap.get("dataSource"))){
            param.put("billId", xmlDataMap.get("billcode").toString());
            param.put("entityId", xmlDataMap.get("billtype").toString());
        }else{
            // For example, "a_b_42" splits at the last underscore into entityId "a_b" and billId
            // "42". Without an underscore, the whole id is the bill id and the entity comes from
            // billtype.
            if (billId.contains("_")) {
                param.put("billId", StringUtil.substringAfterLast(billId, "_"));
                param.put("entityId", StringUtil.substringBeforeLast(billId, "_"));
            } else {
                param.put("billId", billId);
                param.put("entityId", xmlDataMap.get("billtype").toString());
            }
        }
        //获取星瀚影像附件
        JSONObject attachmentJson = XinghanInvUtil.getRimDYAttach(param);
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        // With an empty response nothing is appended. Otherwise data.cover must be present.
        if (!StringUtil.isEmpty(attachmentJson)) {
            //获取所有影像附件
            JSONArray coverArr = attachmentJson.getJSONObject("data").getJSONArray("cover");
            for (int i=0;i<coverArr.size();i++){
                try {
                    String localUrl = coverArr.getJSONObject(i).getString("localUrl");
                    String realPath = fileService.getFileServiceExt().getRealPath(localUrl);
                    DynamicObject fileDynamicObject = new DynamicObject(objectType);
                    String fileName = FileUtils.getFileName(fileService.getFileServiceExt().getRealPath(localUrl));
                    String path =
                            EafcUtil.getArchiveDir(paramMap.get("batchNumber"),
                                    DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period")+""), "yyyyMMdd"), paramMap.get("accountBookNo"),
                                    typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(fileName);
                    // The file is read into memory once. Hashing and uploading each get their own
                    // stream over the same bytes, because a single stream consumed by the hash
                    // would leave nothing to upload.
                    byte[] bytes;
                    try(InputStream in = fileService.getInputStream(realPath)){
                        bytes = FileUtils.getByte(in);
                    }
                    String sha256Code = null;
                    try(ByteArrayInputStream baisForHash = new ByteArrayInputStream(bytes)){
                        sha256Code = FileUtils.getSha256(baisForHash);
                    }
                    String fileUrl = null;
                    // 再次创建独立的流进行上传
                    try(ByteArrayInputStream baisForUpload = new ByteArrayInputStream(bytes)){
                        fileUrl = fileService.upload(new FileItem(fileName,path,baisForUpload));
                    }
                    fileDynamicObject.set("eafc_fileType", 2);
                    fileDynamicObject.set("eafc_filename",fileName);
                    fileDynamicObject.set("eafc_fileurl", fileUrl);
                    fileDynamicObject.set("eafc_file_createtime", new Date());
                    fileDynamicObject.set("eafc_file_updatetime", new Date());
                    fileDynamicObject.set("eafc_filehash", sha256Code);
                    fileDynamicObject.set("eafc_decimalfield",bytes.length);
                    fileDynamicObject.set("eafc_file_source",ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
                    String createTimeStr = DateUtils.getDate("yyyyMMdd");
                    // The counter key carries the day, so each day's serial starts again from 1.
                    // The expiry is reset to 86400 seconds on every increment.
                    long serial = cache.incrBy("attachment_serial"+createTimeStr, 1);
                    cache.expireAfter("attachment_serial"+createTimeStr,86400);
                    // The code is "<category code>-ZX-<yyyyMMdd>-<serial>". Serial 42 becomes
                    // "000042"; %06d only pads, so past 999999 the part just grows longer.
                    fileDynamicObject.set("eafc_code",String.format("%s-ZX-%s-%s",((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"),createTimeStr,String.format("%06d",serial)));
                    fileDynamicObject.set("fpy_collect_type","1");
                    objectCollection.add(fileDynamicObject);
                } catch (Exception e) {
                    LOGGER.error("星瀚收票附件保存失败,localUrl{}",coverArr.getJSONObject(i).getString("localUrl"),e);
                }

            }
            LOGGER.info(String.format("结束星瀚收票附件保存:%s,线程:%s,批次号:%s",xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
        }
    }

    /**
     * 查询星瀚开票发票并建立发票关联关系
     * @param xmlDataMap
     * @param paramMap
     */
    public void insertExpenseOutPutInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap,StringBuilder logString) {
        InvoiceLogService logService = new InvoiceLogService();
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        List<InvoiceLogDto> logDtoList = new ArrayList<>();
        try {
            String billid = xmlDataMap.get("billid").toString();
            String batchNumber = String.valueOf(paramMap.get("batchNumber"));
            String arcOrgName = xmlDataMap.get("arcOrgName")!=null ? xmlDataMap.get("arcOrgName").toString():null;
            Object sourceSystem = xmlDataMap.get("sourceSystem");
            InvoiceLogDto logDto = new InvoiceLogDto();
            logDto.setBatchNum(batchNumber);
            logDto.setArcOrgName(arcOrgName);
            logDto.setSourceSystem(sourceSystem!=null ? sourceSystem.toString():null);
            logDto.setArchiveType("issOuter");

            LOGGER.info("开始星瀚开票查询,billid:{}",billid);
            JSONObject resultJson = new JSONObject();
            //查询参数
            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
            String salerTaxNo = arcOrg.getString("eafc_company_tax");
            String billNo = String.valueOf(xmlDataMap.get("billcode"));
            String invoiceCode = String.valueOf(xmlDataMap.get("invoicecode"));
            String invoiceNo = String.valueOf(xmlDataMap.get("invoiceno"));
            //查询星瀚开票信息
            JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo,logDto);
            logDtoList.add(logDto);
            // An empty result goes to the outer catch. The query log added above is then not
            // batch-saved, because that save comes last in the try.
            if (null == invoices || invoices.size() == 0) {
                throw new Exception(ResManager.loadKDString("查询星瀚开票发票返回失败","AbstractBusinessService_10","eafc-collect",new Object[0]));
            }
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                //构建发票数据
                invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")) + "");
                invoice.put("sourceInOut", "2");
                String pdfUrl = invoice.getString("pdfurl");
                String snapshotUrl = invoice.getString("snapshotUrl");
                // Electronic invoices also keep the PDF address as the OFD address.
                if (this.isEleInvoice(invoice)) {
                    invoice.put("taxOfdUrl", pdfUrl);
                }
                // 默认下载pdf文件的地址
                if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                    invoice.put("downloadUrl", pdfUrl);
                    // The name keeps the slash: ".../x/a.pdf" gives "/a.pdf".
                    String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                    invoice.put("fileName", fileName);
                } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                    invoice.put("downloadUrl", snapshotUrl);
                    String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                    invoice.put("fileName", fileName);
                }
            }
            resultJson.put("data", invoices);
            LOGGER.info("开始星瀚开票查询,billid:{}",billid);

            if (resultJson.getJSONArray("data").isEmpty()) {
                LOGGER.info("查询不到发票,billid:{}",billid);
                return;
            }
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();
            // One invoice failing adds its serial number, invoice number and code (whichever are
            // set) to logString. The other invoices still go on.
            resultJson.getJSONArray("data").forEach(invoiceObj -> {
                JSONObject invoiceJson = (JSONObject) invoiceObj;
                try {
                    //构建发票数据
                    setInvoiceCommonParam(invoiceJson, xmlDataMap, paramMap);
                    // This must come after setInvoiceCommonParam, which sets sourceSystem from the
                    // business data first.
                    invoiceJson.put("sourceSystem",ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
                    // The invoice is queued for the detail log before its relation is built, so it
                    // is logged even if createInvoiceRelation throws.
                    invoiceJsons.add(invoiceJson);
                    createInvoiceRelation(invoiceJson, typeDto, xmlDataMap, saveDynamicObjects, updateDynamicObjects);
                } catch (Exception ex) {
                    LOGGER.error(typeDto.getName() + "保存关联关系出错", ex);
                    logString.append(ResManager.loadKDString("关联发票失败","AbstractBusinessService_11","eafc-collect",new Object[0]));
                    if (StringUtil.isNotBlank(invoiceJson.getString("serialNo"))) {
                        logString.append(ResManager.loadKDString(",流水号:","AbstractBusinessService_12","eafc-collect",new Object[0])).append(invoiceJson.getString("serialNo"));
                    }
                    if (StringUtil.isNotBlank(invoiceJson.getString("invoiceNo"))) {
                        logString.append(ResManager.loadKDString(",发票号码:","AbstractBusinessService_13","eafc-collect",new Object[0])).append(invoiceJson.getString("invoiceNo"));
                    }
                    if (StringUtil.isNotBlank(invoiceJson.getString("invoiceCode"))) {
                        logString.append(ResManager.loadKDString(",发票代码:","AbstractBusinessService_14","eafc-collect",new Object[0])).append(invoiceJson.getString("invoiceCode"));
                    }
                }
            });
            // New and changed records are saved in two separate calls, each skipped when empty.
            if(!saveDynamicObjects.isEmpty()){
                SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
            }
            if(!updateDynamicObjects.isEmpty()){
                SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            if(!invoiceJsons.isEmpty()){
                this.saveInvoiceDetailLog(invoiceJsons);
            }
            if(!logDtoList.isEmpty()){
                logService.batchSave(logDtoList);
            }
        } catch (Exception e) {
            LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
            logString.append(ResManager.loadKDString("关联发票失败;","AbstractBusinessService_8","eafc-collect",new Object[0]));
        }
    }


    /**
     * True only for the two electronic types, compared as strings against invoiceType.
     */
    protected boolean isEleInvoice(JSONObject invoice) {
        return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getType().equals(invoice.getString("invoiceType")) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getType().equals(invoice.getString("invoiceType"));
    }





    /**
     * 设置共有的参数
     * @param invoiceJson 流水json
     * @param xmlDataMap   影像数据map
     * @param paramMap  收票流程参数
     */
    public void setInvoiceCommonParam(JSONObject invoiceJson, Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        invoiceJson.put("orgId", xmlDataMap.get("orgId"));
        invoiceJson.put("arcOrgId", xmlDataMap.get("arcOrg"));
        invoiceJson.put("bookType", xmlDataMap.get("bookType"));
        invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
        invoiceJson.put("period", paramMap.get("period"));
        invoiceJson.put("batchNumber", paramMap.get("batchNumber"));
        invoiceJson.put("baseDataField", xmlDataMap.get("baseDataField"));
        invoiceJson.put("sourceSystem", xmlDataMap.get("sourceSystem"));
        invoiceJson.put("archiveUser", xmlDataMap.get("archiveUser"));
        setInvoiceDefaultParam(invoiceJson);
    }
    /**
     * 设置发票默认参数
     * @param invoiceJson  流水json
     */
    public void setInvoiceDefaultParam(JSONObject invoiceJson) {
        // Takes the first business id found for number "FP".
        invoiceJson.put("business",VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
        invoiceJson.put("archiveTime",new Date());
        invoiceJson.put("fileStatus","12");
        invoiceJson.put("eafcCheckStatus","1");
    }

}
