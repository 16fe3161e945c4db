package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    public void setCurrency(Map<String,Object> xmlDataMap) {
        if ((xmlDataMap.get("currency")!=null) && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            // The currency is matched by number or name after upper-casing. If nothing matches,
            // the original text stays in the map.
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
            if (currencyObject != null) {
                xmlDataMap.put("currency", currencyObject.get("id"));
            }
        }
    }

    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        // When no config row exists, "2" is returned.
        return "2";
    }

    /**
     * 根据账簿和组织获取分类
     */
    protected DynamicObject getCategoryDyObj(Long orgId, Long bookTypeId, Long businessTypeId) {
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(orgId, bookTypeId);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(businessTypeId);
    }

    protected String getErrorInfo(OperationResult result) {
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        String errMsg = "";
        // Returns an empty string when there are no errors; otherwise the messages are joined with
        // commas.
        if (validateInfos.size() > 0) {
            List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
            errMsg = StringUtil.join(collect, ",");
        }
        return errMsg;
    }

    protected boolean isPrintTpl(XmlHeaderDTO xmlHeaderDTO) {
        return StringUtil.isNotBlank(xmlHeaderDTO.getPrinttplnumber());
    }

    protected double strToDouble(String str) throws ParseException {
        // A blank string parses as 0. DecimalFormat uses the default locale and reads only the
        // leading number, so "12abc" gives 12. It throws only if no number starts the text.
        return (new DecimalFormat()).parse(StringUtil.defaultIfBlank(str, "0")).doubleValue();
    }

    private DynamicObject queryUploadAttachment(Map<String, Object> paramMap, String fileName) {
        // The lookup first tries the batch, business type and file name together, then falls back
        // to batch and file name only. Only one row is returned.
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_businesstype", "=", ((BusinessTypeDto)paramMap.get("businessTypeDto")).getBusinessType() + "").and("eafc_filename", "=", fileName);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray());
        if (dynamicObject == null) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_filename", "=", fileName);
            dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter1.toArray());
        }
        return dynamicObject;
    }

    protected QFilter getPeriodFilter(String period) {
        return new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(period));
    }

    /**
     * 获取影像编号
     */
    public String getImageNos(Object imageListData) {
        // Returns an empty string for empty input. When "image" is an array, only the first
        // image's number is used.
        if (StringUtil.isEmpty(imageListData)) {
            return "";
        }
        JSONObject imageListJsonObject = JSON.parseObject(JSON.toJSONString(imageListData));
        String result = "";
        if (StringUtil.isNotEmpty(imageListJsonObject) && imageListJsonObject.containsKey("image")) {
            if (imageListJsonObject.get("image") instanceof JSONArray) {
                JSONArray image = JSONObject.parseArray(imageListJsonObject.get("image").toString());
                result = image.getJSONObject(0).getString("imagenumber");

            } else if (imageListJsonObject.get("image") instanceof JSONObject) {
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(imageListJsonObject.get("image")));
                result = jsonObject.getString("imagenumber");
            }
        }
        return result;
    }

    /**
     * 根据影像编号同步
     *
     * @param billObj  凭证/单据
     * @param typeDto  业务类型
     * @param logString 日志
     */
    public void synByImageNo(DynamicObject billObj, BusinessTypeDto typeDto, StringBuilder logString) {
        if (billObj == null) {
            return;
        }
        String imageNo = billObj.getString("eafc_scanbillno");
        if (StringUtils.isEmpty(imageNo)) {
            LOGGER.info("synByImageNo 影像编码为空，id={}", billObj.getLong("id"));
            return;
        }
        JSONObject paramjson = new JSONObject();
        paramjson.put("billImageNo", imageNo);
        LOGGER.info("开始同步影像信息,影像编号:{}", imageNo);
        JSONObject jsonResult;
        try {
            jsonResult = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "queryImage", new Object[]{paramjson});
        } catch (Exception e) {
            // A failed service call is only logged; the bill is left unchanged.
            LOGGER.info("同步影像失败，请确认影像服务是否已经开启,{}", e);
            return;
        }
        LOGGER.info("同步影像结束,返回:{}", jsonResult);
        // On an unsuccessful response, nothing is appended and the data node is never read.
        boolean isSuccess = saveImageSynLog(jsonResult, billObj, typeDto);
        if (!isSuccess) {
            return;
        }
        JSONObject synData = jsonResult.getJSONObject("data");
        JSONArray attachments = synData.getJSONArray("attachment");
        JSONArray covers = synData.getJSONArray("cover");
        // Covers and attachments are appended with different attachment codes, "0" and "2".
        appendAttachInfo(billObj, covers, "0",logString);
        appendAttachInfo(billObj, attachments, "2",logString);
        // 添加发票
        JSONArray paperInvoice = synData.getJSONArray("paperInvoice");
        JSONArray electricInvoice = synData.getJSONArray("electronicInvoice");
        JSONArray invoiceArray = new JSONArray();
        if (paperInvoice != null && !paperInvoice.isEmpty()) {
            invoiceArray.addAll(paperInvoice);
        }
        if (electricInvoice != null && !electricInvoice.isEmpty()) {
            invoiceArray.addAll(electricInvoice);
        }
        if (!invoiceArray.isEmpty()) {
            // Invoices of type 0 are removed here and filed as ordinary attachments with code "2".
            // Only the remaining ones are saved as invoices.
            JSONArray invalidInvoices = removedInvalidInvoices(invoiceArray);
            if (CollectionUtils.isNotEmpty(invalidInvoices)) {
                LOGGER.info("包含invoiceType为0的数据，条数={}", invalidInvoices.size());
                appendAttachInfo(billObj, invalidInvoices, "2", logString);
            }
            appendInvoiceInfo(billObj, invoiceArray, typeDto);
        }
        // receiveBox runs only after a successful sync, once attachments and invoices have been
        // handled.
        receiveBox(jsonResult);
    }

    public JSONArray removedInvalidInvoices(JSONArray invoiceArray) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            // Returns null, not an empty array, for null or empty input.
            return null;
        }
        JSONArray invalidInvoices = new JSONArray();
        // The loop walks backwards so that remove(i) does not shift entries that are still
        // unvisited.
        for (int i = invoiceArray.size() - 1; i >= 0; i--) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            if (isInvalidInvoiceType(invoice)) {
                invalidInvoices.add(invoice);
                // The caller's array is changed in place, leaving only valid invoices. The
                // returned array holds the removed ones in reverse order.
                invoiceArray.remove(i);
            }
        }
        return invalidInvoices;
    }

    public static boolean isInvalidInvoiceType(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            // A null entry counts as invalid.
            return true;
        }
        // An invoice is invalid when its invoiceType maps to code 0.
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType")).longValue() == 0;
    }


    public void synAwsYXByImageNo(DynamicObject billObj, StringBuilder logString) {
        if (billObj == null) {
            return;
        }
        String scanBillNo = billObj.getString("eafc_scanbillno");
        if (StringUtils.isEmpty(scanBillNo)) {
            return;
        }
        LOGGER.info("synAwsYXByImageNo scanBillNo={}", scanBillNo);
        List<ScanBillInfo> scanBillInfoList = AwsInvoiceUtil.getScanBillInfo(scanBillNo);
        if (CollectionUtils.isEmpty(scanBillInfoList)) {
            LOGGER.error("synAwsYXByImageNo 获取影像信息失败");
            return;
        }
        List<ScanBillInfo> addList = new ArrayList<>(scanBillInfoList.size());
        // Measures the total time spent fetching file URLs for this scan bill.
        Long startTime = System.currentTimeMillis();
        for (ScanBillInfo scanBillInfo : scanBillInfoList) {
            String fileId = scanBillInfo.getFileId();
            String fileName = scanBillInfo.getFileName();
            Integer fileType = scanBillInfo.getFfileType();
            Integer scanType = scanBillInfo.getFscanType();
            String fileUrl = AwsInvoiceUtil.getScanFile(fileId, fileName, fileType, scanType, scanBillNo);
            // Files with no URL are noted in logString and skipped. Only files that resolved are
            // attached.
            if (StringUtils.isEmpty(fileUrl)) {
                logString.append(ResManager.loadKDString("aws影像附件获取失败:","AbstractBusinessService_18","eafc-collect",new Object[0])).append(fileName).append(";");
                continue;
            }
            scanBillInfo.setFileUrl(fileUrl);
            addList.add(scanBillInfo);
        }
        LOGGER.info("synAwsYXByImageNo 下载aws影像文件 耗时={}", (System.currentTimeMillis() - startTime));
        appendAwsAttachInfo(billObj, addList);
    }

    public void appendInvoiceInfo(DynamicObject billObj, JSONArray invoiceArray, BusinessTypeDto typeDto) {
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        // Null or empty input returns before any lookup.
        if (invoiceArray == null || invoiceArray.isEmpty()) {
            return;
        }
        JSONObject collectParam = new JSONObject();
        Long orgId = billObj.getDynamicObject("org").getLong("id");
        collectParam.put("orgId", orgId);
        collectParam.put("bookType",  billObj.getDynamicObject("eafc_book_type").getLong("id"));
        // The fallback archive org from the plain org is written only into collectParam.
        // invoicejson still receives arcOrg as loaded.
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(billObj.getDynamicObject("eafc_arcorg").get("id"), "eafc_arc_org");
        if (arcOrg != null) {
            collectParam.put("arcorg",arcOrg.getLong("id"));
        } else {
            DynamicObject arcorgObj = PageUtils.getArcorgByOrg(orgId);
            if(arcorgObj!=null){
                collectParam.put("arcorg",arcorgObj.getLong("id"));
            }
        }
        List<DynamicObject> saveInvoiceBillRelations = new ArrayList<>();
        List<DynamicObject> updateInvoiceBillRelations=new ArrayList<>();
        List<DynamicObject> invoices = new ArrayList<>(invoiceArray.size());
        List<JSONObject> invoiceJsons= Lists.newArrayList();
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoicejson = invoiceArray.getJSONObject(i);
            if (invoicejson == null || invoicejson.isEmpty()) {
                continue;
            }
            invoicejson.put("orgId", billObj.get("org"));
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            invoicejson.put("arcOrgId", arcOrg);
            invoicejson.put("generalOrg", generalOrg);
            invoicejson.put("bookType", billObj.get("eafc_book_type"));
            invoicejson.put("business", VolumeUtil.getBusinessIdByNumber("FP").get(0));
            invoicejson.put("period", billObj.get("eafc_period"));
            invoicejson.put("batchNumber", billObj.get("eafc_batchnum"));
            invoicejson.put("baseDataField", VolumeUtil.getBusinessIdByNumber("PZ"));
            invoicejson.put("sourceSystem", ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
            invoicejson.put("archiveUser", billObj.get("eafc_archive_user"));
            invoicejson.put("fileSource", "1");
            invoicejson.put("fileLabel", invoicejson.getString("fileLabels"));
            setInvoiceDefaultParam(invoicejson);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoicejson.getString("invoiceType"));
            // Codes are remapped before reDownloadInvoice because the file name is built from
            // invoiceCode and invoiceNo. For a train ticket, trainNum becomes the code and
            // printingSequenceNo becomes the number.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtil.isNotEmpty(invoicejson.get("trainNum"))) {
                    invoicejson.put("invoiceCode", invoicejson.get("trainNum"));
                }
                if (StringUtil.isNotEmpty(invoicejson.get("printingSequenceNo"))) {
                    invoicejson.put("invoiceNo", invoicejson.get("printingSequenceNo"));
                }
            }
            // For an air ticket, eticketNo replaces invoiceNo.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtil.isNotEmpty(invoicejson.get("eticketNo"))) {
                    invoicejson.put("invoiceNo", invoicejson.get("eticketNo"));
                }
            }
            // The raw type has already been used for the checks above, so it is overwritten here
            // with the mapped code.
            invoicejson.put("invoiceType", invoiceType);
            // 下载影像发票文件
            reDownloadInvoice(invoicejson);
            // A failed download only adds a message; the invoice is still passed on to be saved.
            if (StringUtil.isEmpty(invoicejson.getString("downloadUrl"))) {
                invoicejson.put("logString", ResManager.loadKDString("下载星瀚影像发票文件失败","AbstractBusinessService_19","eafc-collect",new Object[0]));
            }
            // This runs after the download, so the download directory is still based on the
            // original serialNo.
            if (StringUtil.isNotEmpty(invoicejson.getString("rimSerialNo"))) {
                invoicejson.put("serialNo", invoicejson.getString("rimSerialNo"));
            }
            Object invoiceId=null;
            try {
                invoiceId = invoiceSaveService.saveInsideInvoice(invoicejson, collectParam,true,true);
            } catch (Exception e) {
                invoicejson.put("logString", ResManager.loadKDString("下载星瀚影像发票文件失败","AbstractBusinessService_19","eafc-collect",new Object[0]));
                LOGGER.error("appendInvoiceInfo 保存发票信息异常，invoiceNo={}", invoicejson == null ? "" : invoicejson.getString("invoiceNo"), e);
            }
            // A failed save is stored as id 0 and still logged. No relation row or status update
            // is made for it.
            invoicejson.put("invoiceId", invoiceId != null ? invoiceId : 0L);
            invoiceJsons.add(invoicejson);
            if (invoiceId == null) {
                continue;
            }
            DynamicObject billInvoiceObj = null;
            // Type "PZ" links through the voucher relation and every other type through the bill
            // relation. An existing relation row is updated; otherwise a new one is created.
            if ("PZ".equals(typeDto.getNumber())) {
                billInvoiceObj = BusinessDataServiceHelper.loadSingle(
                        "eafc_voucher_invoice", new QFilter("eafc_voucherid", "=", billObj.getPkValue())
                        .and(new QFilter("eafc_invoiceid", "=", invoiceId)).toArray());
                if (null == billInvoiceObj) {
                    billInvoiceObj = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                    billInvoiceObj.set("eafc_voucherid", billObj.getPkValue());
                    saveInvoiceBillRelations.add(billInvoiceObj);
                } else {
                    updateInvoiceBillRelations.add(billInvoiceObj);
                }
            } else {
                billInvoiceObj = BusinessDataServiceHelper.loadSingle(
                        "eafc_bill_invoice", new QFilter("eafc_billid", "=", billObj.getPkValue())
                        .and(new QFilter("eafc_invoiceid", "=", invoiceId)).toArray());
                if (null == billInvoiceObj) {
                    billInvoiceObj = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                    billInvoiceObj.set("eafc_billid", billObj.getPkValue());
                    saveInvoiceBillRelations.add(billInvoiceObj);
                } else {
                    updateInvoiceBillRelations.add(billInvoiceObj);
                }
            }
            if(null!=billInvoiceObj){
                billInvoiceObj.set("eafc_invoiceid", invoiceId);
                billInvoiceObj.set("eafc_source_system",billObj.get("eafc_source_system"));
            }
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
            // Each linked invoice gets status "12" and an empty check result.
            invoiceObj.set("eafc_data_stauts", "12");
            invoiceObj.set("eafc_check_result", "");
            invoiceObj.set("eafc_collect_node", invoicejson.getString("fileCollectNode"));
            invoices.add(invoiceObj);
        }

        // Writes are batched after the loop: first new relations, then existing relations, then
        // invoices, and finally the detail log.
        if (!saveInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(saveInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if (!updateInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(updateInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if (!invoices.isEmpty()) {
            SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        }
        if (!invoiceJsons.isEmpty()) {
            saveInvoiceDetailLog(invoiceJsons);
        }
    }

    /**
     * 重新下载并保存影像发票文件到文件系统
     */
    private void reDownloadInvoice(JSONObject invoiceJson) {
        // 下载影像发票附件并保存文件信息和发票描述
        String relativePath = getInvoiceDir(invoiceJson.getString("serialNo"));
        String downloadUrl = invoiceJson.getString("downloadUrl");
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        String fileName = getInvoiceFileName(invoiceJson.getString("originalFileName"), invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"), invoiceJson.getString("serialNo"));
        // 下载发票附件
        if (StringUtil.isNotEmpty(downloadUrl)) {
            LOGGER.info("开始下载星瀚影像发票文件,下载地址:{}", downloadUrl);
            // The URL can arrive with its ampersands escaped as "&amp;", so they are turned back
            // into "&" before downloading. The local downloadUrl keeps this unescaped form, and
            // the snapshot check further down compares against it.
            downloadUrl = downloadUrl.replaceAll("&amp;", "&");
            String fileType = null;
            if (StringUtil.isNotEmpty(invoiceJson.getString("originalFileName"))) {
                fileType = StringUtil.substringAfterLast(invoiceJson.getString("originalFileName"), '.');
            }
            try {
                InvoiceService invoiceService = new InvoiceService();
                String download = invoiceService.download(downloadUrl, fileName, relativePath, fileType);
                // download returns "path;extension", so the text before the last ';' becomes the
                // stored URL and the text after it becomes the file suffix. For example,
                // "inv/2/a;pdf" gives downloadUrl "inv/2/a" and fileName "<name>.pdf".
                invoiceJson.put("downloadUrl", StringUtil.substringBeforeLast(download, ";"));
                invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(download, ";"));
                // If there is no snapshot URL, or it is the same file, the downloaded file is
                // reused as the snapshot. The second download below is then skipped.
                if (StringUtil.isEmpty(snapshotUrl) || snapshotUrl.equals(downloadUrl)) {
                    // 保存快照信息
                    invoiceJson.put("snapshotUrl", invoiceJson.getString("downloadUrl"));
                }
            } catch (Exception e) {
                LOGGER.error("下载星瀚影像发票文件失败",e);
                // Clearing downloadUrl on failure lets the snapshot branch use the snapshot as a
                // fallback. It also lets the caller record a failure message.
                invoiceJson.put("downloadUrl", "");
                invoiceJson.put("fileName", "");
            }
        }
        // 下载快照发票附件
        if (StringUtil.isNotEmpty(snapshotUrl) && !snapshotUrl.equals(downloadUrl)) {
            LOGGER.info("开始下载星瀚影像发票快照文件,下载地址:{}", snapshotUrl);
            // 保存快照信息
            try {
                InvoiceService invoiceService = new InvoiceService();
                String snapshot = invoiceService.download(snapshotUrl, fileName + ResManager.loadKDString("快照","AbstractBusinessService_20","eafc-collect",new Object[0]), relativePath, null);
                invoiceJson.put("snapshotUrl", StringUtil.substringBeforeLast(snapshot, ";"));
                // The snapshot stands in for the main file only when the main download was absent
                // or failed.
                if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    invoiceJson.put("downloadUrl", invoiceJson.getString("snapshotUrl"));
                    invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(snapshot, ";"));
                }
            } catch (Exception e) {
                LOGGER.error("下载星瀚影像发票快照文件失败",e);
                invoiceJson.put("snapshotUrl", "");
            }
        }
    }

}
