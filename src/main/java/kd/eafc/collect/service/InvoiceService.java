/*
 * Stores invoice data received as JSON into a per-type sub entity and a shared main invoice
 * entity, and copies the invoice's files into attachment storage. saveInsideInvoice and
 * updateInvoice both start from buildInvoiceContext and take a distributed lock on the invoice's
 * unique key. They then write records through setDynamicObjectProperty and call uploadInvoiceImage
 * or setFileUrl, which send every file through download. The incoming JSONObject is changed
 * throughout and also carries results back: stored file paths, fileCode, fileSign and logString
 * are written into it. Replaced file URLs are queued for cleanup, and successful writes end by
 * starting four-inspect handling for the main record.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.HttpUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.file.FileConvertUtil;
import kd.eafc.common.util.file.FileTypeDetector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

public class InvoiceService {
    private static final Log logger = LogFactory.getLog(InvoiceService.class);
    /**
     * Maximum wait for the per-invoice lock, in milliseconds: 600000 ms is ten minutes. If tryLock
     * does not succeed within it, save and update log the failure and return without touching any
     * data.
     */
    private static final long TIMEOUT_MS = 600000L;
    /**
     * Used only by uploadInvoiceImage, and only when the unified access switch is "1".
     */
    private DocUploadService docUploadService = new DocUploadService();
    private FileConvertUtil fileConvertUtil = new FileConvertUtil();
    private FileTypeDetector fileTypeDetector = new FileTypeDetector();

    /**
     * Creates the invoice when no record matches its unique key, otherwise reuses the existing
     * one. Returns JSON with invoiceId, which is 0 when any step throws, absent when the lock was
     * not obtained, and the whole result is null when the reuse-branch update fails. Further
     * details reach the caller through invoiceJson.
     */
    public JSONObject saveInsideInvoice(JSONObject invoiceJson) {
        logger.info("开始保存发票,invoiceNo:{}", invoiceJson.getString("invoiceNo"));

        JSONObject resultJson = new JSONObject();
        InvoiceContext ctx = this.buildInvoiceContext(invoiceJson);
        String serialNo = invoiceJson.getString("serialNo");

        // The lock name is this method's prefix plus the unique key, so concurrent saves of the
        // same invoice run one at a time. updateInvoice uses a different prefix and therefore
        // takes a separate lock for the same key.
        DLock invoiceDLock = DLock.create("saveInsideInvoice-" + ctx.invoiceUniqueKey);
        if (invoiceDLock.tryLock(TIMEOUT_MS)) {
            try {
                // Looks up an existing main record by source type and the underscore-keyed JSON.
                // The result decides between the create branch and the reuse branch below.
                DynamicObject mainDynamicObject = ctx.invoiceSaveService.checkInvoiceExist(ctx.sourceType, ctx.newInvoiceJson);
                // When the existing record carries a serial number, no new one is generated below,
                // even if the input has none.
                if (mainDynamicObject != null && StringUtil.isNotEmpty(mainDynamicObject.getString("serial_no"))) {
                    serialNo = mainDynamicObject.getString("serial_no");
                }

                // A missing serial number is replaced with a random UUID and written into
                // invoiceJson before any record is filled. Any field mapped from serialNo
                // therefore picks up the generated value.
                if (StringUtil.isEmpty(serialNo)) {
                    serialNo = UUID.randomUuid();
                    invoiceJson.put("serialNo", serialNo);
                }

                // Create branch: the per-type sub record is saved first, then the main record. A
                // save result that is not successful is turned into an exception so the catch
                // block reports it.
                if (null == mainDynamicObject) {
                    //子表
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ctx.entityName);
                    this.setDynamicObjectProperty(dynamicObject, invoiceJson, ctx.fieldRelation);
                    //批量插入明细
                    if (ctx.inputInvoiceTypeEnum.getEntryClazz1() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(ctx.fieldRelation.get("items1")))) {
                        String entryName = ConvertFieldUtil.getDataEntity(ctx.inputInvoiceTypeEnum.getEntryClazz1());
                        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryName);
                        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                        invoiceJson.getJSONArray(ctx.fieldRelation.get("items1")).forEach(item -> {
                            JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                            DynamicObject itemDynamicObject = new DynamicObject(objectType);
                            this.setDynamicObjectProperty(itemDynamicObject, itemJson, ConvertFieldUtil.getFieldRelation(ctx.inputInvoiceTypeEnum.getEntryClazz1()));
                            objectCollection.add(itemDynamicObject);
                        });
                    }
                    // Same handling as the first entry collection, using the type's second entry
                    // class and the items2 array.
                    if (ctx.inputInvoiceTypeEnum.getEntryClazz2() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(ctx.fieldRelation.get("items2")))) {
                        String entryName = ConvertFieldUtil.getDataEntity(ctx.inputInvoiceTypeEnum.getEntryClazz2());
                        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryName);
                        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                        invoiceJson.getJSONArray(ctx.fieldRelation.get("items2")).forEach(item -> {
                            JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                            DynamicObject itemDynamicObject = new DynamicObject(objectType);
                            this.setDynamicObjectProperty(itemDynamicObject, itemJson, ConvertFieldUtil.getFieldRelation(ctx.inputInvoiceTypeEnum.getEntryClazz2()));
                            objectCollection.add(itemDynamicObject);
                        });
                    }
                    // saveOperate runs the platform save operation. Failure is detected by
                    // checking its result, not by catching an exception.
                    OperationResult result = SaveServiceHelper.saveOperate(ctx.entityName, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logger.error("插入发票分表{}失败:{}", ctx.entityName, result.getMessage());
                        throw new Exception(ResManager.loadKDString("插入发票分表", "InvoiceService_0", "eafc-collect") + ctx.entityName + ResManager.loadKDString("失败:", "InvoiceService_1", "eafc-collect") + result.getMessage());
                    }
                    //创建主表信息
                    mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(ctx.allEntityName);
                    // Creation and modification times are both set to the current time, and every
                    // newly created main record gets the same fixed status value.
                    mainDynamicObject.set("createtime", new Date());
                    mainDynamicObject.set("modifytime", new Date());
                    mainDynamicObject.set("eafc_data_stauts", "12");
                    //下载并上传发票附件文件
                    this.uploadInvoiceImage(invoiceJson);
                     // An empty downloadUrl after uploading means no source URL was given or the
                     // download failed. The message names sourceSystem twice and goes back to the
                     // caller in logString.
                     if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                        String sourceSystem = invoiceJson.getString("sourceSystem");
                        invoiceJson.put("logString", String.format(ResManager.loadKDString("【%s】未返回文件下载地址，请到【%s】中确认问题原因", "InvoiceService_11", "eafc-collect"), sourceSystem, sourceSystem));
                    }
                    // Main record fields come from the main type's entity class mapping. It reads
                    // the same invoiceJson that the sub record used, now with the rewritten file
                    // URLs.
                    this.setDynamicObjectProperty(mainDynamicObject, invoiceJson, ConvertFieldUtil.getFieldRelation(ctx.allInputInvoiceTypeEnum.getEntityClazz()));
                    // 【初始化签名字段】
                    String fileMarkForNew = invoiceJson.getString("filemark");
                    // When a filemark is supplied, the sign multi-value field is built from it
                    // through AbstractBusinessService before the main save.
                    if (StringUtil.isNotEmpty(fileMarkForNew)) {
                        DynamicObjectCollection multiColl = AbstractBusinessService.generateEntryMultiPropValue(mainDynamicObject, "sign", fileMarkForNew);
                        mainDynamicObject.set("sign", multiColl);
                    }
                    OperationResult allResult = SaveServiceHelper.saveOperate(ctx.allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                    if (!allResult.isSuccess()) {
                        logger.error("插入发票主表{}失败:{}", ctx.allEntityName, allResult.getMessage());
                        throw new Exception(ResManager.loadKDString("插入发票主表", "InvoiceService_3", "eafc-collect") + ctx.allEntityName + ResManager.loadKDString("失败:", "InvoiceService_1", "eafc-collect") + allResult.getMessage());
                    }
                    // The returned id is the first primary key reported for the single saved
                    // object.
                    resultJson.put("invoiceId", allResult.getSuccessPkIds().get(0));
                    // fileCode and fileSign are passed back in invoiceJson. If the in-memory
                    // object has no file code after saving, both values are read back from the
                    // stored record by id and also copied onto the object.
                    if (StringUtil.isNotEmpty(mainDynamicObject.get("eafc_file_code"))) {
                        invoiceJson.put("fileCode", mainDynamicObject.get("eafc_file_code"));
                        invoiceJson.put("fileSign", mainDynamicObject.get("eafc_file_sign"));
                    } else {
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ctx.allEntityName, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", allResult.getSuccessPkIds().get(0))});
                        invoiceJson.put("fileCode", queryOne.get("eafc_file_code"));
                        invoiceJson.put("fileSign", queryOne.get("eafc_file_sign"));
                        mainDynamicObject.set("eafc_file_code", queryOne.get("eafc_file_code"));
                        mainDynamicObject.set("eafc_file_sign", queryOne.get("eafc_file_sign"));
                    }
                } else {
                    // Reuse branch: the existing id and file identifiers are returned. Stored
                    // fields are not changed from invoiceJson, and the invoice's main files are
                    // not downloaded.
                    resultJson.put("invoiceId", mainDynamicObject.get("id"));
                    invoiceJson.put("fileCode", mainDynamicObject.get("eafc_file_code"));
                    invoiceJson.put("fileSign", mainDynamicObject.get("eafc_file_sign"));
                    //已有发票的下载链接为空时，记录提示信息
                    if (StringUtil.isEmpty(mainDynamicObject.getString("download_url"))) {
                        String sourceSystem = invoiceJson.getString("sourceSystem");
                        invoiceJson.put("logString", String.format(ResManager.loadKDString("【%s】未返回文件下载地址，请到【%s】中确认问题原因", "InvoiceService_11", "eafc-collect"), sourceSystem, sourceSystem));
                    }
                    //如果开启了图片文件化，处理更新操作
                    if (ConfigHelper.getSysConfig("eafc_image_file")) {
                        Object invoiceId = mainDynamicObject.get("id");
                        mainDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceId, ctx.allEntityName);
                        this.setFileUrl(mainDynamicObject, invoiceJson);
                        OperationResult allResult = SaveServiceHelper.saveOperate(ctx.allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                        if (!allResult.isSuccess()) {
                            logger.error("发票主表{}数据更新失败:{}", ctx.allEntityName, allResult.getMessage());
                            return null;
                        }
                    }
                }
                logger.info("结束保存发票,invoiceNo:{},invoiceId:{}", invoiceJson.getString("invoiceNo"), resultJson.get("invoiceId"));
                //触发相关四审核
                this.triggerFourInspect(resultJson);
            }catch (Exception e){
                logger.error("保存发票失败", e);
                resultJson.put("invoiceId", 0L);
                invoiceJson.put("logString", e.getMessage());
            } finally {
                // Reached only after tryLock succeeded, including after the early null return.
                invoiceDLock.unlock();
            }
        }else {
            // When the lock cannot be obtained within the timeout, resultJson is returned empty,
            // with no invoiceId key.
            logger.error("发票正在保存中", ctx.invoiceUniqueKey);
        }
        return resultJson;
    }

    /**
     * Rewrites an invoice that is already stored. New files are stored, replaced file URLs are
     * queued for cleanup, and the main record and its matching sub record are updated. The result
     * follows the same invoiceId conventions as saveInsideInvoice.
     */
    public JSONObject updateInvoice(JSONObject invoiceJson) {
        logger.info("开始更新发票,invoiceNo:{}", invoiceJson.getString("invoiceNo"));
        JSONObject resultJson = new JSONObject();
        InvoiceContext ctx = buildInvoiceContext(invoiceJson);

        DLock invoiceDLock = DLock.create("updateInvoice-" + ctx.invoiceUniqueKey);
        if (invoiceDLock.tryLock(TIMEOUT_MS)) {
            try {
                DynamicObject mainDynamicObject = ctx.invoiceSaveService.checkInvoiceExist(ctx.sourceType, ctx.newInvoiceJson);
                // Unlike saving, updating never creates a record. A missing invoice goes to the
                // catch block and yields invoiceId 0.
                if (mainDynamicObject == null) {
                    throw new Exception(ResManager.loadKDString("发票不存在，无法更新", "InvoiceService_update_0", "eafc-collect"));
                }
                resultJson.put("invoiceId", mainDynamicObject.get("id"));
                invoiceJson.put("fileCode", mainDynamicObject.get("eafc_file_code"));
                invoiceJson.put("fileSign", mainDynamicObject.get("eafc_file_sign"));

                // fileCode and fileSign were taken from the looked-up object; the record is then
                // reloaded by id before it is changed.
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(mainDynamicObject.get("id"), ctx.allEntityName);
                mainDynamicObject.set("modifytime", new Date());
                // The archive organization is required because its number becomes accountBookNo,
                // which setFileUrl and uploadInvoiceImage use to build the storage directory.
                DynamicObject arcOrg = mainDynamicObject.getDynamicObject("eafc_arcorg");
                if (arcOrg == null) {
                    throw new Exception(ResManager.loadKDString("发票归档组织为空，无法更新", "InvoiceService_update_1", "eafc-collect"));
                }
                invoiceJson.put("accountBookNo", arcOrg.getString("number"));

                // setFileUrl writes into a new, unsaved object. This lets the new tax file paths
                // be compared with the stored ones before the real record changes.
                DynamicObject fileUrlObject = BusinessDataServiceHelper.newDynamicObject(ctx.allEntityName);
                this.setFileUrl(fileUrlObject, invoiceJson);

                // Must run before the loop below copies the new values, because it reads the old
                // URLs from mainDynamicObject. An old non-empty URL is queued only when a
                // different non-empty new one arrives.
                this.recordInvoiceOldFilesToCleanQueue(
                    mainDynamicObject,
                    "eafc_tax_pdf_url", fileUrlObject.getString("eafc_tax_pdf_url"),
                    "eafc_tax_ofd_url", fileUrlObject.getString("eafc_tax_ofd_url"),
                    "eafc_tax_xml_url", fileUrlObject.getString("eafc_tax_xml_url"));

                // Only tax file fields that received a new path are overwritten. A failed or
                // absent download keeps the stored URL.
                for (String fileField : new String[]{"eafc_tax_pdf_url", "eafc_tax_ofd_url", "eafc_tax_xml_url"}) {
                    if (StringUtils.isNotEmpty(fileUrlObject.getString(fileField))) {
                        mainDynamicObject.set(fileField, fileUrlObject.getString(fileField));
                    }
                }

                this.uploadInvoiceImage(invoiceJson);
                if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    String sourceSystem = invoiceJson.getString("sourceSystem");
                    invoiceJson.put("logString", String.format(ResManager.loadKDString("【%s】未返回文件下载地址，请到【%s】中确认问题原因", "InvoiceService_11", "eafc-collect"), sourceSystem, sourceSystem));
                }

                // Runs after uploadInvoiceImage has replaced the JSON URLs with stored paths, and
                // before setDynamicObjectProperty writes them onto the record, so the old values
                // can still be read here.
                this.recordInvoiceOldFilesToCleanQueue(
                    mainDynamicObject,
                    "download_url", invoiceJson.getString("downloadUrl"),
                    "snapshot_url", invoiceJson.getString("snapshotUrl"),
                    "open_xbrl", invoiceJson.getString("openXbrl"),
                    "receive_xbrl", invoiceJson.getString("receiveXbrl"));

                // Every mapped key present in invoiceJson overwrites the main record. Keys that
                // uploadInvoiceImage cleared to an empty string after a failed download are
                // present too, so plain properties receive the empty value.
                this.setDynamicObjectProperty(mainDynamicObject, invoiceJson, ConvertFieldUtil.getFieldRelation(ctx.allInputInvoiceTypeEnum.getEntityClazz()));

                // update is used here instead of saveOperate, and no operation result is
                // inspected, so only exceptions reach the catch block.
                SaveServiceHelper.update(new DynamicObject[]{mainDynamicObject});
                // The sub record is found by the serial_no of the underscore-keyed JSON. If none
                // matches, only the main record is updated.
                QFilter serialNoFilter = new QFilter("serial_no", "=", ctx.newInvoiceJson.getString("serial_no"));
                DynamicObject subDynamicObject = BusinessDataServiceHelper.loadSingle(ctx.entityName, EafcUtil.getAllFieldSql(ctx.entityName), new QFilter[]{serialNoFilter});
                if (subDynamicObject != null) {
                    this.setDynamicObjectProperty(subDynamicObject, invoiceJson, ctx.fieldRelation);
                    SaveServiceHelper.update(new DynamicObject[]{subDynamicObject});
                }
                logger.info("结束更新发票,invoiceNo:{},invoiceId:{}", invoiceJson.getString("invoiceNo"), resultJson.get("invoiceId"));
                this.triggerFourInspect(resultJson);
            } catch (Exception e) {
                logger.error("更新发票失败", e);
                resultJson.put("invoiceId", 0L);
                invoiceJson.put("logString", e.getMessage());
            } finally {
                invoiceDLock.unlock();
            }
        } else {
            logger.error("发票正在更新中", ctx.invoiceUniqueKey);
        }

        return resultJson;
    }

    /**
     * Collects everything both write paths need. It changes invoiceJson (the resolved invoiceType
     * and normalized fields) before transferToUnderline is called, so the unique key and the
     * lookups see the normalized values. The sub entity comes from the resolved type; the main
     * entity always comes from type "0".
     */
    private InvoiceContext buildInvoiceContext(JSONObject invoiceJson) {
        InvoiceContext ctx = new InvoiceContext();
        ctx.sourceType = this.getSourceType(invoiceJson);
        ctx.inputInvoiceTypeEnum = this.resolveInvoiceType(invoiceJson);
        this.normalizeInvoiceFields(invoiceJson, ctx.inputInvoiceTypeEnum);

        ctx.entityName = ConvertFieldUtil.getDataEntity(ctx.inputInvoiceTypeEnum.getEntityClazz());
        ctx.fieldRelation = ConvertFieldUtil.getFieldRelation(ctx.inputInvoiceTypeEnum.getEntityClazz());
        ctx.allInputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
        ctx.allEntityName = ConvertFieldUtil.getDataEntity(ctx.allInputInvoiceTypeEnum.getEntityClazz());
        ctx.invoiceSaveService = new InvoiceSaveService();
        ctx.newInvoiceJson = ctx.invoiceSaveService.transferToUnderline(invoiceJson);
        ctx.invoiceUniqueKey = ctx.invoiceSaveService.getInvoiceUniqueKey(ctx.newInvoiceJson);
        return ctx;
    }

    /**
     * Takes alternating field names and new URLs; e.g. ("a", "/new", "b", "") checks only field a.
     * A trailing unpaired name is ignored because the loop stops at length - 1. Each queue row has
     * status "0" and records the old URL with the invoice's id, batch number and type. All rows
     * are saved together. Any exception is logged and swallowed, so cleanup never stops the
     * update.
     */
    private void recordInvoiceOldFilesToCleanQueue(DynamicObject invoice, String... fieldAndNewUrls) {
        if (fieldAndNewUrls != null && fieldAndNewUrls.length >= 2) {
            try {
                List<DynamicObject> cleanList = new ArrayList<>();

                for (int i = 0; i < fieldAndNewUrls.length - 1; i += 2) {
                    String fieldName = fieldAndNewUrls[i];
                    String newUrl = fieldAndNewUrls[i + 1];
                    if (!StringUtils.isEmpty(newUrl)) {
                        String oldUrl = invoice.getString(fieldName);
                        if (StringUtils.isNotEmpty(oldUrl) && !oldUrl.equals(newUrl)) {
                            DynamicObject cleanQueue = BusinessDataServiceHelper.newDynamicObject("eafc_file_clean_queue");
                            cleanQueue.set("eafc_file_url", oldUrl);
                            cleanQueue.set("eafc_source_billid", invoice.getPkValue());
                            cleanQueue.set("eafc_batch_num", invoice.getString("eafc_batchnum"));
                            cleanQueue.set("eafc_business_type", invoice.getString("eafc_invoicetype"));
                            cleanQueue.set("eafc_status", "0");
                            cleanQueue.set("eafc_create_time", new Date());
                            cleanList.add(cleanQueue);
                        }
                    }
                }

                if (!cleanList.isEmpty()) {
                    SaveServiceHelper.save(cleanList.toArray(new DynamicObject[0]));
                    logger.info("发票旧文件URL入队清理，数量：{}", cleanList.size());
                }
            } catch (Exception e) {
                logger.error("记录发票旧文件URL到清理队列异常", e);
            }

        }
    }

    /**
     * Loads the eafc_invoice record named by resultJson's invoiceId and starts four-inspect
     * handling with a null second argument. Nothing happens when no record is found.
     */
    private void triggerFourInspect(JSONObject resultJson) {
        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(resultJson.get("invoiceId"), "eafc_invoice");
        if (baseBillObj != null) {
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }

    }

    /**
     * Stores the tax-authority PDF, OFD and XML files for an existing record and writes their
     * paths onto the given object. Unlike uploadInvoiceImage, the directory always uses a fresh
     * UUID rather than batchNumber, and invoiceJson is not changed. A failed download only logs
     * and leaves that field unset.
     */
    private void setFileUrl(DynamicObject mainDynamicObject, JSONObject invoiceJson) {
        String relativePath = EafcUtil.getArchiveDir(UUID.randomUuid(), DateUtils.format(DateUtils.parseDate(invoiceJson.get("period")), "yyyyMMdd"), invoiceJson.get("accountBookNo"), "invoice");
        String fileName;
        // Base file name preference: code_number, then code alone, then number alone, then
        // serialNo, then a random UUID. For example, code A1 and number B2 give A1_B2.
        // uploadInvoiceImage uses the same chain.
        if (StringUtil.isNotEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isNotEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceCode") + "_" + invoiceJson.getString("invoiceNo");
        } else if (StringUtil.isNotEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceCode");
        } else if (StringUtil.isEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isNotEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceNo");
        } else if (StringUtil.isNotEmpty(invoiceJson.getString("serialNo"))) {
            fileName = invoiceJson.getString("serialNo");
        } else {
            fileName = UUID.randomUuid();
        }

        String taxPdfUrl = invoiceJson.getString("taxPdfUrl");
        if (StringUtil.isNotEmpty(taxPdfUrl)) {
            logger.info("开始下载税局数电票PDF文件,下载地址:{}", taxPdfUrl);

            try {
                String taxPdf = this.download(taxPdfUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                // download returns path;type, and only the part before the last semicolon is
                // stored.
                mainDynamicObject.set("eafc_tax_pdf_url", StringUtil.substringBeforeLast(taxPdf, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票PDF文件失败", e);

            }
        }

        String taxOfdUrl = invoiceJson.getString("taxOfdUrl");
        if (StringUtil.isNotEmpty(taxOfdUrl)) {
            logger.info("开始下载税局数电票OFD文件,下载地址:{}", taxOfdUrl);

            try {
                String taxOfd = this.download(taxOfdUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                mainDynamicObject.set("eafc_tax_ofd_url", StringUtil.substringBeforeLast(taxOfd, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票OFD文件失败", e);
            }
        }

        String taxXmlUrl = invoiceJson.getString("taxXmlUrl");
        if (StringUtil.isNotEmpty(taxXmlUrl)) {
            try {
                taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
                // && binds tighter than ||, so this reads: the URL ends in zip, or it ends in xml
                // and the detector reports zip content. The !endsWith("zip") test is always true
                // in the second part.
                if (taxXmlUrl.toLowerCase().endsWith("zip") || !taxXmlUrl.toLowerCase().endsWith("zip") && taxXmlUrl.toLowerCase().endsWith("xml") && FileTypeDetector.getFileTypeFromUrl(taxXmlUrl).equals("zip")) {
                    logger.info("检测到ZIP文件，开始解压提取XML，原地址为：{}", taxXmlUrl);
                    // The archive is unpacked and the URL of its xml entry is resolved again. If
                    // any step throws, the catch logs it and the download below uses whatever URL
                    // was last assigned.
                    taxXmlUrl = FileConvertUtil.unzipAndGetFileUrl(taxXmlUrl, "xml");
                    taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
                    logger.info("XML提取成功，新地址为：{}", taxXmlUrl);
                }
            } catch (Exception e) {
                logger.error("ZIP文件解压提取XML失败", e);
            }

            logger.info("开始下载税局数电票XML文件,下载地址:{}", taxXmlUrl);

            try {
                String taxXml = this.download(taxXmlUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                mainDynamicObject.set("eafc_tax_xml_url", StringUtil.substringBeforeLast(taxXml, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票XML文件失败", e);
            }
        }

    }

    /**
     * Deletes the per-type sub record matched by serial number. Only if at least one was deleted
     * does it delete the main record matched by the same filter. The result carries the main
     * record's id, fileCode and fileSign, or is empty when nothing matched.
     */
    public JSONObject deleteInsideInvoice(JSONObject invoiceJson) {
        logger.info("开始删除发票,invoiceNo:{}", invoiceJson.getString("invoiceNo"));
        String invoiceType = invoiceJson.getString("invoiceType");
        // Type resolution matches resolveInvoiceType but skips normalizeInvoiceFields. The
        // resolved code is written back into invoiceJson.
        if (StringUtil.isEmpty(invoiceType)) {
            invoiceType = this.checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
        }

        JSONObject resultJson = new JSONObject();

        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType(invoiceType);
        invoiceJson.put("invoiceType", inputInvoiceTypeEnum.getCode());
        String entityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
        ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntityClazz());
        QFilter qFilter = new QFilter("serial_no", "=", invoiceJson.getString("serialNo"));
        boolean exist = QueryServiceHelper.exists(entityName, qFilter.toArray());
        // When no sub record has the raw serialNo, the filter switches to the serial_no of the
        // underscore-converted JSON, provided it is non-empty. Otherwise the original filter is
        // kept.
        if (!exist) {
            InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
            JSONObject newInvoiceJson = invoiceSaveService.transferToUnderline(invoiceJson);
            if (newInvoiceJson != null && StringUtil.isNotEmpty(newInvoiceJson.getString("serial_no"))) {
                qFilter = new QFilter("serial_no", "=", newInvoiceJson.getString("serial_no"));
            }
        }

        int delCount = DeleteServiceHelper.delete(entityName, qFilter.toArray());
        if (delCount > 0) {
            InputInvoiceTypeEnum allInputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
            String allEntityName = ConvertFieldUtil.getDataEntity(allInputInvoiceTypeEnum.getEntityClazz());
            // The main record is looked up with the same serial_no filter after the sub delete,
            // then deleted by id through its entity type.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(allEntityName, EafcUtil.getAllFieldSql(allEntityName), qFilter.toArray());
            if (null != invoice) {
                resultJson.put("invoiceId", invoice.get("id"));
                resultJson.put("fileCode", invoice.get("eafc_file_code"));
                resultJson.put("fileSign", invoice.get("eafc_file_sign"));
                DeleteServiceHelper.delete(invoice.getDataEntityType(), new Object[]{invoice.get("id")});
            }
        }

        return resultJson;
    }

    /**
     * Stores the main file, the snapshot, the issuer and receiver xbrl files and the tax-authority
     * PDF, OFD and XML files under one archive directory. Each URL in invoiceJson is replaced with
     * the stored path, or with an empty string when that download fails. Each download's failure
     * is caught separately, so one failure does not stop the rest.
     */
    public void uploadInvoiceImage(JSONObject invoiceJson) {
        // The directory uses batchNumber when present, else a random UUID, plus the period
        // formatted as yyyyMMdd and accountBookNo.
        String relativePath = EafcUtil.getArchiveDir(StringUtil.defaultIfEmpty(invoiceJson.getString("batchNumber"), UUID.randomUuid()), DateUtils.format(DateUtils.parseDate(invoiceJson.get("period")), "yyyyMMdd"), invoiceJson.get("accountBookNo"), "invoice");
        String fileName;
        if (StringUtil.isNotEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isNotEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceCode") + "_" + invoiceJson.getString("invoiceNo");
        } else if (StringUtil.isNotEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceCode");
        } else if (StringUtil.isEmpty(invoiceJson.getString("invoiceCode")) && StringUtil.isNotEmpty(invoiceJson.getString("invoiceNo"))) {
            fileName = invoiceJson.getString("invoiceNo");
        } else if (StringUtil.isNotEmpty(invoiceJson.getString("serialNo"))) {
            fileName = invoiceJson.getString("serialNo");
        } else {
            fileName = UUID.randomUuid();
        }

        // The main file source is the first non-empty value of downloadUrl, kdcloudUrl, pdfurl and
        // wxCardBagUrl.
        String downloadUrl = invoiceJson.getString("downloadUrl");
        if (StringUtil.isEmpty(downloadUrl)) {
            downloadUrl = invoiceJson.getString("kdcloudUrl");
            if (StringUtil.isEmpty(downloadUrl)) {
                downloadUrl = invoiceJson.getString("pdfurl");
                if (StringUtil.isEmpty(downloadUrl)) {
                    downloadUrl = invoiceJson.getString("wxCardBagUrl");
                }
            }
        }

        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        if (StringUtil.isNotEmpty(downloadUrl)) {
            // HTML-escaped ampersands are restored, then characters that java.net.URI rejects are
            // percent-encoded so the new URI call below can parse the URL.
            downloadUrl = downloadUrl.replaceAll("&amp;", "&");
            downloadUrl = this.encodeUrlForUri(downloadUrl);
            logger.info("开始下载发票文件,下载地址:{}", downloadUrl);

            try {
                // For http URLs the file type comes from the supplied fileName, then the URL path,
                // then a fileName query parameter. A path suffix that ContentTypeEnum does not
                // know is discarded, so download falls back to the response content type.
                String fileType = null;
                if (StringUtil.isNotEmpty(invoiceJson.getString("fileName"))) {
                    fileType = StringUtil.substringAfterLast(invoiceJson.getString("fileName"), 46);
                }

                if (StringUtil.isEmpty(fileType) && downloadUrl.startsWith("http")) {
                    fileType = StringUtil.substringAfterLast((new URI(downloadUrl)).getPath(), 46);
                    if (StringUtil.isEmpty(fileType)) {
                        Map<String, String> params = HttpUtil.getParams(downloadUrl);
                        if (params.containsKey("fileName")) {
                            fileType = StringUtil.substringAfterLast(params.get("fileName"), 46);
                        }
                    } else if (ContentTypeEnum.getByExtension(fileType) == null) {
                        fileType = "";
                    }
                }

                // download returns path;type. For example, "<path>;pdf" gives downloadUrl <path>
                // and fileName A1_B2.pdf.
                String download = this.download(downloadUrl, fileName, relativePath, fileType);
                invoiceJson.put("downloadUrl", StringUtil.substringBeforeLast(download, ";"));
                invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(download, ";"));
                // When there is no separate snapshot URL, or it equals the rewritten downloadUrl,
                // the snapshot points to the stored main file.
                if (StringUtil.isEmpty(snapshotUrl) || snapshotUrl.equals(downloadUrl)) {
                    invoiceJson.put("snapshotUrl", invoiceJson.getString("downloadUrl"));
                }
            } catch (Exception e) {
                logger.error("下载发票文件失败", e);
                invoiceJson.put("downloadUrl", "");
                invoiceJson.put("fileName", "");
            }
        }

        // A distinct snapshot is stored under a suffixed name. If the main file produced nothing,
        // the snapshot also becomes the download file and supplies fileName.
        if (StringUtil.isNotEmpty(snapshotUrl) && !snapshotUrl.equals(downloadUrl)) {
            logger.info("开始下载发票快照文件,下载地址:{}", snapshotUrl);

            try {
                String snapshot = this.download(snapshotUrl, fileName + ResManager.loadKDString("快照", "InvoiceService_4", "eafc-collect"), relativePath, null);
                invoiceJson.put("snapshotUrl", StringUtil.substringBeforeLast(snapshot, ";"));
                if (StringUtil.isEmpty(invoiceJson.getString("downloadUrl"))) {
                    invoiceJson.put("downloadUrl", invoiceJson.getString("snapshotUrl"));
                    invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(snapshot, ";"));
                }
            } catch (Exception e) {
                logger.error("下载发票快照文件失败", e);
                invoiceJson.put("snapshotUrl", "");
            }
        }

        // With the unified access switch at "1", the stored main file is read back from attachment
        // storage and sent to docUploadService. This call is outside any try, so its exceptions
        // reach the caller.
        if (StringUtil.equals(this.getUnifiedAccessSwitch(), "1")) {
            String upload = this.docUploadService.docUpload(RequestContext.get().getTenantId(), invoiceJson.getString("fileName"), FileServiceFactory.getAttachmentFileService().getInputStream(invoiceJson.getString("downloadUrl")));
            invoiceJson.put("eafc_doc_filefd", upload);
        }

        String xbrlUrl = invoiceJson.getString("xbrlUrl");
        if (StringUtil.isNotEmpty(xbrlUrl)) {
            logger.info("开始下载发票开具端xbrl文件,下载地址:{}", xbrlUrl);
            String xbrlName = invoiceJson.getString("xbrlName");
            if (StringUtil.isEmpty(xbrlName)) {
                xbrlName = this.getFplsh();
            }

            // The pattern is a regular expression, so the leading dot matches any character before
            // xml. This strips the .xml that getFplsh appends.
            xbrlName = xbrlName.replaceAll(".xml", "");

            try {
                String xbrl = this.download(xbrlUrl, xbrlName, relativePath, null);
                invoiceJson.put("openXbrl", StringUtil.substringBeforeLast(xbrl, ";"));
            } catch (Exception e) {
                logger.error("下载发票开具端xbrl文件失败", e);
                invoiceJson.put("openXbrl", "");
            }
        }

        String receiveXbrlUrl = invoiceJson.getString("receiveXbrlUrl");
        if (StringUtil.isNotEmpty(receiveXbrlUrl)) {
            logger.info("开始下载发票接收端xbrl文件,下载地址:{}", receiveXbrlUrl);
            String receiveXbrlName = invoiceJson.getString("receiveXbrlName");
            if (StringUtil.isEmpty(receiveXbrlName)) {
                receiveXbrlName = this.getFplsh();
            }

            receiveXbrlName = receiveXbrlName.replaceAll(".xml", "");

            try {
                String receiveXbrl = this.download(receiveXbrlUrl, receiveXbrlName, relativePath, null);
                invoiceJson.put("receiveXbrl", StringUtil.substringBeforeLast(receiveXbrl, ";"));
            } catch (Exception e) {
                logger.error("下载发票接收端xbrl文件失败", e);
                invoiceJson.put("receiveXbrl", "");
            }
        }

        // Unlike setFileUrl, these tax file results replace their own JSON keys, and a failure
        // clears the key to an empty string.
        String taxPdfUrl = invoiceJson.getString("taxPdfUrl");
        if (StringUtil.isNotEmpty(taxPdfUrl)) {
            logger.info("开始下载税局数电票PDF文件,下载地址:{}", taxPdfUrl);

            try {
                String taxPdf = this.download(taxPdfUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                invoiceJson.put("taxPdfUrl", StringUtil.substringBeforeLast(taxPdf, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票PDF文件失败", e);
                invoiceJson.put("taxPdfUrl", "");
            }
        }

        String taxOfdUrl = invoiceJson.getString("taxOfdUrl");
        if (StringUtil.isNotEmpty(taxOfdUrl)) {
            logger.info("开始下载税局数电票OFD文件,下载地址:{}", taxOfdUrl);

            try {
                String taxOfd = this.download(taxOfdUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                invoiceJson.put("taxOfdUrl", StringUtil.substringBeforeLast(taxOfd, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票OFD文件失败", e);
                invoiceJson.put("taxOfdUrl", "");
            }
        }

        // Zip handling matches setFileUrl: a zip URL, or an xml URL whose content is detected as
        // zip, is unpacked to its xml entry before download.
        String taxXmlUrl = invoiceJson.getString("taxXmlUrl");
        if (StringUtil.isNotEmpty(taxXmlUrl)) {
            try {
                taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
                if (taxXmlUrl.toLowerCase().endsWith("zip") || !taxXmlUrl.toLowerCase().endsWith("zip") && taxXmlUrl.toLowerCase().endsWith("xml") && FileTypeDetector.getFileTypeFromUrl(taxXmlUrl).equals("zip")) {
                    logger.info("检测到ZIP文件，开始解压提取XML，原地址为：{}", taxXmlUrl);
                    taxXmlUrl = FileConvertUtil.unzipAndGetFileUrl(taxXmlUrl, "xml");
                    taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
                    logger.info("XML提取成功，新地址为：{}", taxXmlUrl);
                }
            } catch (Exception e) {
                logger.error("ZIP文件解压提取XML失败", e);
            }

            logger.info("开始下载税局数电票XML文件,下载地址:{}", taxXmlUrl);

            try {
                String taxXml = this.download(taxXmlUrl, fileName + ResManager.loadKDString("税局数电票", "InvoiceService_5", "eafc-collect"), relativePath, null);
                invoiceJson.put("taxXmlUrl", StringUtil.substringBeforeLast(taxXml, ";"));
            } catch (Exception e) {
                logger.error("下载税局数电票XML文件失败", e);
                invoiceJson.put("taxXmlUrl", "");
            }
        }

    }

    /**
     * Reads the unified access switch from the cached global parameters. With no configuration row
     * it reports "2", which leaves the extra upload off.
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        return null != dynamicObject ? dynamicObject.getString("eafc_configvalue") : "2";
    }

    /**
     * Copies values from invoiceJson onto each property of the object's type that has a JSON key;
     * the inverse of the BiMap gives the JSON key for a property name. Date-time values are parsed
     * and empty ones skipped. Empty integers and decimals default to 0, and other properties get
     * the raw value. A value that fails to parse is logged and leaves the property unchanged.
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, JSONObject invoiceJson, BiMap<String, String> fieldRelation) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty prop : properties) {
            if (invoiceJson.containsKey(fieldRelation.inverse().get(prop.getName()))) {
                if (prop instanceof DateTimeProp) {
                    if (StringUtil.isNotEmpty(invoiceJson.get(fieldRelation.inverse().get(prop.getName())))) {
                        try {
                            dynamicObject.set(prop.getName(), DateUtils.parseDate(invoiceJson.get(fieldRelation.inverse().get(prop.getName()))));
                        } catch (Exception e) {
                            logger.error("DateUtils.parseDate error," + fieldRelation.get(prop.getName()) + ":" + invoiceJson.get(fieldRelation.inverse().get(prop.getName())), e);
                        }
                    }
                } else if (prop instanceof IntegerProp) {
                    if (StringUtil.isNotEmpty(invoiceJson.get(fieldRelation.inverse().get(prop.getName())))) {
                        try {
                            // Integer.parseInt rejects decimal text, so a value such as 3.0 is
                            // logged and the property keeps its prior value.
                            dynamicObject.set(prop.getName(), Integer.parseInt(invoiceJson.get(fieldRelation.inverse().get(prop.getName())).toString()));
                        } catch (Exception e) {
                            logger.error("Integer.parseInt error," + fieldRelation.get(prop.getName()) + ":" + invoiceJson.get(fieldRelation.inverse().get(prop.getName())), e);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), 0);
                    }
                } else if (prop instanceof DecimalProp) {
                    if (StringUtil.isNotEmpty(invoiceJson.get(fieldRelation.inverse().get(prop.getName())))) {
                        try {
                            // DecimalFormat uses the default locale and stops at the first
                            // character it cannot use. Where the comma groups digits, 1,234.50
                            // gives 1234.5 and 12abc gives 12.
                            dynamicObject.set(prop.getName(), (new DecimalFormat()).parse(invoiceJson.get(fieldRelation.inverse().get(prop.getName())).toString()).doubleValue());
                        } catch (ParseException e) {
                            logger.error("DecimalFormat().parse error," + fieldRelation.get(prop.getName()) + ":" + invoiceJson.get(fieldRelation.inverse().get(prop.getName())), e);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), new BigDecimal(0));
                    }
                } else {
                    dynamicObject.set(prop.getName(), invoiceJson.get(fieldRelation.inverse().get(prop.getName())));
                }
            }
        }

    }

    /**
     * Returns eafc_fp_source_type as text, or an empty string when the key is absent or null.
     */
    private String getSourceType(JSONObject invoiceJson) {
        return null != invoiceJson.get("eafc_fp_source_type") ? invoiceJson.getString("eafc_fp_source_type") : "";
    }

    /**
     * An explicit invoiceType wins; otherwise the type is inferred from code and number. The
     * enum's code is written back into invoiceJson so later mappings store the resolved type.
     */
    private InputInvoiceTypeEnum resolveInvoiceType(JSONObject invoiceJson) {
        String invoiceType = invoiceJson.getString("invoiceType");
        if (StringUtil.isEmpty(invoiceType)) {
            invoiceType = this.checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
        }

        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType(invoiceType);
        logger.info("开始保存发票类型1,type:{}", invoiceType);
        logger.info("开始保存发票类型1,code:{}", inputInvoiceTypeEnum.getCode());
        invoiceJson.put("invoiceType", inputInvoiceTypeEnum.getCode());
        return inputInvoiceTypeEnum;
    }

    /**
     * Fills generic fields from type-specific ones, in place. Train tickets use trainNum and
     * printingSequenceNo as code and number, air tickets use electronicTicketNum as number, and
     * overseas types look up the currency name from currencyId. Empty invoiceAmount and
     * totalTaxAmount fall back to amount and taxAmount.
     */
    private void normalizeInvoiceFields(JSONObject invoiceJson, InputInvoiceTypeEnum inputInvoiceTypeEnum) {
        if (InputInvoiceTypeEnum.TRAIN_INVOICE == inputInvoiceTypeEnum) {
            if (StringUtil.isNotEmpty(invoiceJson.get("trainNum"))) {
                invoiceJson.put("invoiceCode", invoiceJson.get("trainNum"));
            }

            if (StringUtil.isNotEmpty(invoiceJson.get("printingSequenceNo"))) {
                invoiceJson.put("invoiceNo", invoiceJson.get("printingSequenceNo"));
            }
        }

        if (InputInvoiceTypeEnum.AIR_INVOICE == inputInvoiceTypeEnum && StringUtil.isNotEmpty(invoiceJson.get("electronicTicketNum"))) {
            invoiceJson.put("invoiceNo", invoiceJson.get("electronicTicketNum"));
        }

        if (InputInvoiceTypeEnum.OVERSEAS_INVOICE == inputInvoiceTypeEnum || InputInvoiceTypeEnum.OVERSEAS_RECEIPT == inputInvoiceTypeEnum) {
            Long currencyId = invoiceJson.getLong("currencyId");
            if (currencyId != null) {
                this.setCurrency(currencyId, invoiceJson);
            }
        }

        if (StringUtil.isEmpty(invoiceJson.get("invoiceAmount"))) {
            invoiceJson.put("invoiceAmount", invoiceJson.get("amount"));
        }

        if (StringUtil.isEmpty(invoiceJson.get("totalTaxAmount"))) {
            invoiceJson.put("totalTaxAmount", invoiceJson.get("taxAmount"));
        }

        // isElectricInvoice equal to 1, as text or number, sets entityStatus to "1"; any other
        // non-empty value sets it to "2".
        if (StringUtil.isNotEmpty(invoiceJson.get("isElectricInvoice"))) {
            invoiceJson.put("entityStatus", "1".equals(invoiceJson.get("isElectricInvoice") + "") ? "1" : "2");
        }

    }

    //根据发票代码和发票号码推断发票类型
    private String checkInvoiceType(String invoiceCode, String invoiceNo) {
        // Both code and number are needed; if either is empty the result is "5".
        if (!StringUtil.isEmpty(invoiceNo) && !StringUtil.isEmpty(invoiceCode)) {
            int invoiceCodelength = invoiceCode.length();
            String endparam;
            // For 12-character codes the checks run in order and the first match wins. They use
            // the last two characters, the first character and the eighth character (index 7). For
            // example, 012345678911 starts with 0 and ends with 11, so it returns "1". A code
            // starting with 1 whose eighth character is 2 returns "12" whatever its ending.
            if (invoiceCodelength == 12) {
                endparam = invoiceCode.substring(invoiceCode.length() - 2);
                String startparam = invoiceCode.substring(0, 1);
                String eighth = invoiceCode.substring(7, 8);
                // Checked first: prefix 14403, ninth character 9 and an 8-character number give
                // "1".
                if (invoiceCode.length() == 12 && invoiceNo.length() == 8 && "14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
                    return "1";
                }
                if ("1".equals(startparam) && "2".equals(eighth)) {
                    return "12";
                }
                if ("11".equals(endparam) && "0".equals(startparam)) {
                    return "1";
                }
                if ("12".equals(endparam) && "0".equals(startparam)) {
                    return "15";
                }
                // Remaining endings: 04 or 05 give "3", 06 or 07 give "5", 17 with a leading 0
                // gives "13", and anything else gives "3".
                if (!"04".equals(endparam) && !"05".equals(endparam)) {
                    if (!"06".equals(endparam) && !"07".equals(endparam)) {
                        if ("17".equals(endparam) && "0".equals(startparam)) {
                            return "13";
                        }
                        return "3";
                    }
                    return "5";
                }
                return "3";
            } else if (invoiceCodelength == 10) {
                endparam = invoiceCode.substring(invoiceCode.length() - 3);
                return !"130".equals(endparam) && !"140".equals(endparam) && !"160".equals(endparam) && !"170".equals(endparam) ? "3" : "4";
            } else {
                return "3";
            }
        } else {
            return "5";
        }
    }

    /**
     * Builds a fallback xbrl name: an integer from 10000 to 99999, the current time as
     * yyyyMMddHHmmss, then .xml. The integer comes from nextDouble in [0,1), scaled to
     * [10000,100000) and truncated.
     */
    private String getFplsh() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SecureRandom random = new SecureRandom();
        int num1 = (int)(random.nextDouble() * 90000.0 + 10000.0);
        return num1 + sdf.format(new Date()) + ".xml";
    }

    /**
     * Stores one file under relativePath and returns the stored path joined to the file type by a
     * semicolon, which every caller splits. Non-http URLs are treated as attachment-storage paths
     * and copied; http URLs are fetched and streamed into storage. fileName comes without an
     * extension, which is appended here. Throws when the source is missing, the status is not 200,
     * or no type can be found.
     */
    public String download(String downloadUrl, String fileName, String relativePath, String fileType) throws Exception {
        logger.info("开始下载发票文件,下载地址:{},fileName:{},fileType:{}", new Object[]{downloadUrl, fileName, fileType});
        InputStream inputStream = null;

        String result;
        try {
            // For stored files, the extension of the resolved path always overrides the fileType
            // argument.
            if (!downloadUrl.startsWith("http")) {
                downloadUrl = FileUtils.getRealPath(downloadUrl);
                if (!FileServiceFactory.getAttachmentFileService().exists(downloadUrl)) {
                    throw new KDBizException(ResManager.loadKDString("文件不存在:", "InvoiceService_6", "eafc-collect") + downloadUrl);
                }

                fileType = StringUtil.substringAfterLast(downloadUrl, ".");
                fileName = fileName + "." + fileType;
                inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
                FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);
                return FileServiceFactory.getAttachmentFileService().upload(fileItem) + ";" + fileType;
            }

            // Plus signs and spaces become %20 before the request, e.g. a+b c becomes a%20b%20c.
            downloadUrl = downloadUrl.replace("+", "%20").replace(" ", "%20");
            CloseableHttpResponse httpResponse = HttpClientUtil.doHttpsGetHttpEntity(downloadUrl, "utf-8");
            Throwable primary = null;

            try {
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new KDBizException(ResManager.loadKDString("下载请求返回异常,返回码:", "InvoiceService_7", "eafc-collect") + httpResponse.getStatusLine().getStatusCode());
                }

                HttpEntity entity = httpResponse.getEntity();
                // A caller-supplied fileType skips detection; otherwise ContentTypeEnum maps the
                // Content-Type header to an extension.
                if (StringUtil.isEmpty(fileType)) {
                    String contentType = entity.getContentType().getValue();
                    fileType = ContentTypeEnum.getExtension(contentType);
                    // For generic binary responses the extension comes from the first
                    // Content-Disposition header: the text after its last dot, with quotes removed
                    // and trimmed. For example, attachment; filename="x.pdf" gives pdf.
                    if ("bin".equals(fileType) && contentType.contains("octet-stream")) {
                        Header[] headers = httpResponse.getHeaders("content-disposition");
                        if (headers != null && headers.length > 0) {
                            fileType = headers[0].getValue().substring(headers[0].getValue().lastIndexOf(".") + 1).replace("\"", "").trim();
                        }
                    }

                    if (StringUtil.isEmpty(fileType)) {
                        logger.error("未识别到下载文件的的ContentType，下载地址为：" + downloadUrl + "，返回的contentType为：" + contentType);
                        throw new Exception(ResManager.loadKDString("未识别到下载文件的的ContentType，下载地址为：", "InvoiceService_8", "eafc-collect") + downloadUrl + ResManager.loadKDString("，返回的contentType为：", "InvoiceService_9", "eafc-collect") + contentType);
                    }
                }

                fileName = fileName + "." + fileType;
                inputStream = entity.getContent();
                FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);
                result = FileServiceFactory.getAttachmentFileService().upload(fileItem) + ";" + fileType;
            } catch (Throwable e) {
                primary = e;
                throw e;
            } finally {
                if (httpResponse != null) {
                    if (primary != null) {
                        try {
                            httpResponse.close();
                        } catch (Throwable closeError) {
                            primary.addSuppressed(closeError);
                        }
                    } else {
                        httpResponse.close();
                    }
                }

            }
        } finally {
            // The source stream is closed here on every path, after the response handling
            // finishes.
            this.closeInputStream(inputStream);
        }

        return result;
    }

    /**
     * Copies a file already in attachment storage to relativePath under the exact fileName given,
     * which must include any extension. Returns the stored path alone, without the ;type suffix
     * that download adds. An empty URL or name throws before any lookup.
     */
    public String downloadAttachment(String downloadUrl, String fileName, String relativePath) throws Exception {
            logger.info("开始下载附件文件,下载地址:{},fileName:{}", downloadUrl, fileName);
            if (!StringUtils.isEmpty(downloadUrl) && !StringUtils.isEmpty(fileName)) {
                InputStream inputStream = null;

                String result;
                try {
                    downloadUrl = FileUtils.getRealPath(downloadUrl);
                    if (!FileServiceFactory.getAttachmentFileService().exists(downloadUrl)) {
                        throw new KDBizException(ResManager.loadKDString("文件不存在:", "InvoiceService_6", "eafc-collect") + downloadUrl);
                    }

                    inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
                    FileItem fileItem = new FileItem(fileName, relativePath + fileName, inputStream);
                    result = FileServiceFactory.getAttachmentFileService().upload(fileItem);
                } finally {
                    this.closeInputStream(inputStream);
                }

                return result;
            } else {
                throw new KDBizException(ResManager.loadKDString("附件下载地址或者附件名为空", "InvoiceService_10", "eafc-collect"));
            }
    }

    /**
     * Close errors are printed and ignored, so they never mask the caller's result or exception.
     */
    private void closeInputStream(InputStream inputStream) {
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up the bd_currency record by id and, when found, puts its name into invoiceJson as
     * currency. An unknown id leaves the key untouched.
     */
    private void setCurrency(Long currencyId, JSONObject invoiceJson) {
        if (currencyId != null) {
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id,name", (new QFilter("id", "=", currencyId)).toArray());
            if (currencyObject != null) {
                invoiceJson.put("currency", currencyObject.getString("name"));
            }
        }

    }

    /**
     * Percent-encodes only characters that java.net.URI does not accept, e.g. a b[1] becomes
     * a%20b%5B1%5D. The percent sign itself is left alone, so existing escapes survive.
     */
    private String encodeUrlForUri(String url) {
        return StringUtil.isEmpty(url) ? url : url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("{", "%7B").replace("}", "%7D").replace("|", "%7C").replace("\\", "%5C").replace("^", "%5E").replace("<", "%3C").replace(">", "%3E").replace("\"", "%22").replace("`", "%60");
    }

    /**
     * Per-call bundle filled by buildInvoiceContext. It holds the resolved per-type enum with its
     * sub entity and field mapping, and the type "0" enum with its main entity. It also holds the
     * InvoiceSaveService instance, the underscore-keyed JSON used for lookups, and the unique key
     * that names the lock.
     */
    private static class InvoiceContext {
        String sourceType;
        InputInvoiceTypeEnum inputInvoiceTypeEnum;
        String entityName;
        BiMap<String, String> fieldRelation;
        InputInvoiceTypeEnum allInputInvoiceTypeEnum;
        String allEntityName;
        InvoiceSaveService invoiceSaveService;
        JSONObject newInvoiceJson;
        String invoiceUniqueKey;

    }

}
