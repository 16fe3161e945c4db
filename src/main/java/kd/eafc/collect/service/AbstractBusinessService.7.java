package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;

public abstract class AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * description 获取解析好的发票列表
     *
     * @param xmlDataMap 解析好的xml数据
     * @return java.util.List<com.alibaba.fastjson.JSONObject>
     */
    private static List<JSONObject> getInvoiceXmlList(Map<String, Object> xmlDataMap) {
        List<JSONObject> invoiceXmlList = new ArrayList<>(10);
        // The JSON round trip turns the parsed map into a JSONObject. When "invoice-list" or its
        // "invoice" key is missing, an empty list is returned, never null.
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
        if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
            // One invoice arrives as an object and several arrive as an array; both end up as a
            // list.
            if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
            } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                invoiceXmlList.add(xmlInvoiceListDTO);
            }
        }
        return invoiceXmlList;
    }

    /**
     * description 执行保存发票xbrl文件
     *
     * @param insertData 发票xbrl文件实体数据
     * @return void
     */
    private static void executeSaveInvoiceXbrlData(Set<String> serialNoSet, List<DynamicObject> insertData) {
        // Runs in its own transaction, so a failed delete or save rolls back only this work and
        // never reaches the caller; errors are logged, not thrown.
        TXHandle tx = TX.requiresNew();
        try {
            if (!insertData.isEmpty()) {
                Set<String> fileNameSet = insertData.stream().map(v -> v.getString("srcfilename")).collect(Collectors.toSet());
                if (!serialNoSet.isEmpty()) {
                    // Old rows are deleted only when they match both a given serial number and a
                    // file name being inserted, so re-saving the same files replaces them instead
                    // of duplicating them.
                    QFilter deleteFilter = new QFilter("serialno", "in", serialNoSet);
                    deleteFilter.and("srcfilename", "in", fileNameSet);
                    DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{deleteFilter});
                }
                SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("保存发票xbrl文件失败 : ", e);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * description 获取发票附件，上传至文件服务并添加到单据附件分录
     *
     * @param paramMap      参数
     * @param resultJSONObj 接口完整返回参数
     * @return void
     */
    private void getInvAttachment(Map<String, Object> paramMap, AtomicBoolean isSynAttByFp, DynamicObject billObj, JSONObject resultJSONObj) {

        // Attachments are fetched only when the config value is exactly "true".
        if (!"true".equals(ConfigHelper.getValue("eafc_rim_attachment"))) {
            return;
        }
        if (billObj == null || isSynAttByFp == null || resultJSONObj == null) {
            return;
        }
        DynamicObjectCollection objectCollection;
        try {
            objectCollection = billObj.getDynamicObjectCollection("eafc_entryfile");
            DynamicObjectType objectType = objectCollection.getDynamicObjectType();
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            // 附件
            JSONArray attachments = resultJSONObj.getJSONArray("attachment");
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
            if (attachments != null) {
                for (int i = 0; i < attachments.size(); i++) {
                    // Entries added before an exception stay in the collection, but the catch
                    // block resets this flag to false.
                    isSynAttByFp.set(true);
                    DynamicObject fileDynamicObject = new DynamicObject(objectType);
                    JSONObject attachObj = attachments.getJSONObject(i);
                    String localUrl = attachObj.getString("localUrl");
                    String attachName = attachObj.getString("attachName");
                    String realPath = fileService.getFileServiceExt().getRealPath(localUrl);
                    String fileName = FileUtils.getFileName(fileService.getFileServiceExt().getRealPath(localUrl));
                    String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(fileName);
                    String fileSign;
                    // The display name prefers the attachment name and falls back to the file
                    // name.
                    if (StringUtil.isNotBlank(attachName)) {
                        fileSign = attachName;
                    } else {
                        fileSign = fileName;
                    }
                    // The file is read into memory once so that the hash, the upload and the
                    // stored size all describe the same bytes; each consumer gets its own stream
                    // because a stream can be read only once.
                    byte[] bytes;
                    try (InputStream in = fileService.getInputStream(realPath)) {
                        bytes = FileUtils.getByte(in);
                    }
                    String sha256Code;
                    try (ByteArrayInputStream baisForHash = new ByteArrayInputStream(bytes)) {
                        sha256Code = FileUtils.getSha256(baisForHash);
                    }
                    String fileUrl;
                    try (ByteArrayInputStream baisForUpload = new ByteArrayInputStream(bytes)) {
                        fileUrl = fileService.upload(new FileItem(fileName, path, baisForUpload));
                    }
                    fileDynamicObject.set("eafc_fileType", 2);
                    fileDynamicObject.set("eafc_filename", fileSign);
                    fileDynamicObject.set("eafc_fileurl", fileUrl);
                    fileDynamicObject.set("eafc_file_createtime", new Date());
                    fileDynamicObject.set("eafc_file_updatetime", new Date());
                    fileDynamicObject.set("eafc_filehash", sha256Code);
                    // Size in bytes of the downloaded content.
                    fileDynamicObject.set("eafc_decimalfield", bytes.length);
                    fileDynamicObject.set("eafc_file_source", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect"));
                    String createTimeStr = DateUtils.getDate("yyyyMMdd");
                    // The counter lives in the shared cache, so serials stay unique across nodes
                    // for one day. The key carries the yyyyMMdd date, so each day starts again at
                    // 1. The expiry is renewed on every increment, so a key lasts one day after
                    // its last use.
                    long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
                    cache.expireAfter("attachment_serial" + createTimeStr, 86400);
                    // Example: category code C01 and serial 7 give "C01-ZX-yyyyMMdd-000007"; %06d
                    // pads to six digits and widens past 999999.
                    fileDynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s", ((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"), createTimeStr, String.format("%06d", serial)));
                    fileDynamicObject.set("fpy_collect_type", "1");
                    objectCollection.add(fileDynamicObject);
                }
            }
        } catch (Exception e) {
            isSynAttByFp.set(false);
            LOGGER.info("星瑚收票发票附件获取出错", e);
        }
    }

    /**
     * description 获取发票记录类型
     *
     * @param xmlDataMap xml数据
     * @param busNum     业务单代码
     * @return java.lang.Integer
     */
    private static Integer getInvoiceRecType(Map<String, Object> xmlDataMap, String busNum) {
        // The config holds parallel arrays num, name, val and type read at the same index. The
        // first entry whose num matches and whose XML field equals val wins. With no config, no
        // match, or a parse error, the result is 0.
        String relBusConfig = ConfigHelper.getValue("eafc_inv_relbusconfig");
        int type = 0;
        if (StringUtil.isEmpty(relBusConfig)) {
            return type;
        }
        JSONObject relBusConfigJson = new JSONObject();
        try {
            relBusConfigJson = JSONObject.parseObject(relBusConfig);
            JSONArray numArray = relBusConfigJson.getJSONArray("num");
            for (int i = 0; i < numArray.size(); i++) {
                String tmpBusNum = numArray.getString(i);
                if (StringUtil.equals(busNum, tmpBusNum)) {
                    String tmpName = relBusConfigJson.getJSONArray("name").getString(i);
                    String tmpVal = relBusConfigJson.getJSONArray("val").getString(i);
                    String tmpType = relBusConfigJson.getJSONArray("type").getString(i);
                    if (StringUtil.isNotBlank(tmpName) && StringUtil.isNotBlank(tmpVal) && StringUtil.isNotBlank(tmpType)) {
                        Object xmlTmpName = xmlDataMap.get(tmpName);
                        // The XML value must be a String with the same text; a value of any other
                        // type never matches.
                        if (tmpVal.equals(xmlTmpName)) {
                            type = Integer.parseInt(tmpType);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("发票字段配置解析出错", e);
        }

        return type;
    }

    /**
     * description 创建发票单据与发票关系
     *
     * @param invoiceJson           发票单据信息
     * @param typeDto               业务事项信息
     * @param xmlDataMap            调用发票云收票的参数
     * @param saveDynamicObjects    需要保存的单据信息
     * @param updateDynamicObjects  需要修改的单据信息
     * @return void
     */
    private void createInvoiceRelation(JSONObject invoiceJson, BusinessTypeDto typeDto, Map<String, Object> xmlDataMap, List<DynamicObject> saveDynamicObjects, List<DynamicObject> updateDynamicObjects) {
        InvoiceService invoiceService = new InvoiceService();
        JSONObject saveInvoiceJson = invoiceService.saveInsideInvoice(invoiceJson);
        invoiceJson.put("invoiceId", saveInvoiceJson.get("invoiceId"));
        // A missing or zero invoiceId is read as 0, and no relation is created.
        if (saveInvoiceJson.getLongValue("invoiceId") != 0) {
            QFilter qFilter = new QFilter("eafc_invoiceid", "=", saveInvoiceJson.get("invoiceId"));
            //凭证创建关联表数据
            if ("PZ".equals(typeDto.getNumber())) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),
                        new QFilter[]{qFilter, new QFilter("eafc_voucherid", "=", xmlDataMap.get("voucherId"))});
                if (null == dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                    saveDynamicObjects.add(dynamicObject);
                } else {
                    updateDynamicObjects.add(dynamicObject);
                }
                dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                dynamicObject.set("eafc_invoiceid", saveInvoiceJson.get("invoiceId"));
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum", invoiceJson.get("batchNumber"));
            } else if ("DY".equals(typeDto.getNumber())) {  //单元创建关联表数据
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"),
                        new QFilter[]{qFilter, new QFilter("eafc_billid", "=", xmlDataMap.get("billId"))});
                if (null == dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                    saveDynamicObjects.add(dynamicObject);
                } else {
                    updateDynamicObjects.add(dynamicObject);
                }
                dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                dynamicObject.set("eafc_invoiceid", saveInvoiceJson.get("invoiceId"));
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum", invoiceJson.get("batchNumber"));
            }
        }
    }

}
