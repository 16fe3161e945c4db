/*
 * Takes one archive package as two maps and writes what it carries into platform entities for the
 * subclasses that implement saveMainData and the other abstract hooks. xmlDataMap holds the parsed
 * XML nodes, and paramMap holds batch values such as batchNumber, businessTypeDto, period and
 * accountBookNo, which most helpers read, so the caller must fill them first. Some helpers only
 * change the bill passed in and leave saving to the caller; others save their own records, often
 * in batches gathered during a loop. Attachment codes from several methods share one per-day
 * counter in the distributed eafc cache. The eafc_inv_* and eafc_iss_* config values choose, per
 * call, which invoice lookup runs.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.helper.ArchiveAttachmentHelper;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlJournalJelineDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.collections.CollectionUtils;
import com.google.common.base.Stopwatch;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.pdf.PdfUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.fileservice.FileItem;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.url.UrlService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.NewPrintUtil;
import com.google.common.collect.Lists;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.util.VolumeUtil;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URL;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.HttpUtil;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import kd.bos.dlock.DLock;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.ORM;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.PageUtils;
import java.util.Arrays;
import java.util.LinkedHashSet;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.UUID;

/**
 * 业务服务抽象类，主要提供一些公共方法
 * This abstract base holds shared helpers for collection services. They cover attachment and
 * invoice storage paths, image sync logging, duplicate checks per batch, invoice linking and
 * automatic boxing.
 * Records relations between bills, vouchers and bank receipts, choosing the
 * target table and lock key from the document type and business type.
 */
public abstract class AbstractBusinessService {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);
    /**
     * Entry collection on each bill that holds its file rows. Several methods below write the
     * literal "eafc_entryfile" instead of this constant, so renaming the entry means changing
     * both.
     */
    private static final String FILE_ENTITY_NAME = "eafc_entryfile";
    /**
     * Prefix of the per-day counter key in the distributed eafc cache; the current yyyyMMdd string
     * is appended. The other attachment methods build the same key from the literal
     * "attachment_serial", so insertAppend, appendAttachInfo, appendAwsAttachInfo,
     * appendBillAttach and getInvAttachment all draw numbers from one counter per day.
     */
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";
    /**
     * 一周缓存时间
     */
    private static final int TIMEOUT = 7 * 24 * 60 * 60;

    /**
     * 主表保存
     *
     * @param xmlDataMap
     * @param paramMap
     * @param headerDTO  xml文件的包头信息
     */
    public abstract void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO headerDTO);

    /**
     * 更新归档号
     *
     * @param billObj
     */
    public abstract void updateArchiveNum(DynamicObject billObj);

    /**
     * 更新核验状态
     *
     * @param billObj
     */
    public abstract void updateCheckStatus(DynamicObject billObj);

    /**
     * 查询发票关联数量
     *
     * @param billObj
     */
    public abstract int getInoiveRloationCout(DynamicObject billObj);

    /**
     * 获取分录节点的列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public List<JSONObject> getJelineList(Map<String, Object> xmlDataMap) {
        // Returns an empty list when jeline-list is missing or empty. The node is turned into JSON
        // text and parsed again, so whatever map type the XML parser produced becomes a fastjson
        // JSONObject before its children are read.
        List<JSONObject> jelineList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            // An XML element that appears once parses to an object and one that repeats parses to
            // an array, so both shapes are folded into one list. Any other shape, such as plain
            // text, leaves the list empty.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), JSONObject.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                jelineList.add(jsonObject.getJSONObject("jeline"));
            }
        }
        return jelineList;
    }

    /**
     * 获取分录节点的列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public List<XmlJournalJelineDTO> getJournalJelineList(Map<String, Object> xmlDataMap) {
        // Same parsing as getJelineList, but each jeline is bound to XmlJournalJelineDTO.
        List<XmlJournalJelineDTO> jelineList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                // A single jeline is bound through a JSON text round trip, so its fields map onto
                // the DTO the same way as the elements of the array case.
                XmlJournalJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }


    /**
     * 获取附件列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        // Static, so it can be called without an instance; insertPrintTpl and saveDetailLog also
        // use it. insertAppend treats index 0 of the result as the main file, so the order of the
        // file elements in the XML decides which file becomes main.
        List<XmlFileDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("file-list"))) {
            return fileList;
        }
        // 文件相关信息
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                // The array is turned back into text with toString here instead of
                // JSON.toJSONString; for a fastjson JSONArray both yield the same JSON text.
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }

    /**
     * Parses refbill-list/refbill into XmlRefbillDTO entries and then drops every entry whose
     * billid is blank, so insertRelation and insertInvoiceRelation only see references that name a
     * target bill. The returned list is a new list even when nothing was filtered out.
     */
    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("refbill-list"))) {
            return fileList;
        }
        // 关联单据信息
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);
            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {
                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);
            }
        }
        // 业务单据ID为空的无需处理
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }

    /**
     * 附件插入
     *
     * @param xmlDataMap
     * @param paramMap
     * @param dynamicObject
     */
    public void insertAppend(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject, StringBuilder logString) {
        // Rebuilds the bill's file entry from the package's file-list. Rows of collect type "2"
        // are kept, rows of type "1" are queued for storage cleanup and taken off the attachment
        // panel, and every row not of type "2" leaves the entry. Then one row per listed file is
        // added from this batch's eafc_upload_attachment record. The bill is only changed in
        // memory; the caller saves it. Per-file failures go to logString instead of being thrown.
        LOGGER.info(String.format("开始保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
        // typeDto is used for the cleanup queue and for error messages; a missing one only blanks
        // the queue's business type.
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // 更新附件面板数据
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        if (CollectionUtils.isNotEmpty(objectCollection)) {
            // 手工附件URL快照
            Set<String> manualUrls = new HashSet<>();
            // URLs of rows with collect type "2" are gathered before anything is removed, so the
            // panel cleanup below can keep the files those rows still point to.
            for (DynamicObject fileEntry : objectCollection) {
                if ("2".equals(fileEntry.getString("fpy_collect_type"))) {
                    String url = fileEntry.getString("eafc_fileurl");
                    if (StringUtils.isNotEmpty(url)) {
                        manualUrls.add(url);
                    }
                }
            }
            try {
                // Each old type "1" row that has a URL becomes an eafc_file_clean_queue record in
                // status "0", tagged with the bill id, batch and business type, and all are saved
                // in one call. A failure here is only logged, so the rebuild goes on even when
                // nothing could be queued.
                List<DynamicObject> cleanList = new ArrayList<>();
                for (DynamicObject fileEntry : objectCollection) {
                    if ("1".equals(fileEntry.getString("fpy_collect_type"))) {
                        String oldUrl = fileEntry.getString("eafc_fileurl");
                        if (StringUtils.isNotEmpty(oldUrl)) {
                            DynamicObject cleanQueue = BusinessDataServiceHelper.newDynamicObject("eafc_file_clean_queue");
                            cleanQueue.set("eafc_file_url", oldUrl);
                            cleanQueue.set("eafc_source_billid", dynamicObject.getPkValue());
                            cleanQueue.set("eafc_batch_num", dynamicObject.getString("eafc_batchnum"));
                            cleanQueue.set("eafc_business_type", typeDto != null ? typeDto.getBusinessType() : "");
                            cleanQueue.set("eafc_status", "0");
                            cleanQueue.set("eafc_create_time", new java.util.Date());
                            cleanList.add(cleanQueue);
                        }
                    }
                }
                if (!cleanList.isEmpty()) {
                    SaveServiceHelper.save(cleanList.toArray(new DynamicObject[0]));
                    LOGGER.info("旧文件URL入队清理，数量：{}", cleanList.size());
                }
            } catch (Exception e) {
                LOGGER.error("记录旧文件URL到清理队列异常", e);
            }
            // The panel removal runs in its own new transaction. On error it is marked for
            // rollback and only logged, so the caller's transaction and the entry rebuild that
            // follows are not affected.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 移除附件面板上的附件，排除手工附件的URL
                    ArchiveAttachmentHelper.removeAttachmentByPkIdExcludeUrls(dynamicObject.getDataEntityType().getName(), dynamicObject.getPkValue(), manualUrls);
                    LOGGER.info("删除附件面板上的非手工附件,FInterID:{},保留手工URL数:{}", dynamicObject.getPkValue(), manualUrls.size());
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：", e);
                }
            }
            // 只删除非手工附件
            objectCollection.removeIf(e -> !"2".equals(e.getString("fpy_collect_type")));
            // Every kept row is set to file type 2, so when the first listed file loads it is the
            // only type 1 row on the entry.
            for (DynamicObject keep : objectCollection) {
                keep.set("eafc_filetype", 2);
            }
        }
        // The row type is taken from the entry itself, so the new rows carry the same properties
        // as the rows already there.
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        // 获取附件信息
        List<XmlFileDTO> fileList = getFileList(xmlDataMap);
        // Shared cache that holds the per-day attachment counter.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        // 列表第一个为主文件
        for (int i = 0; i < fileList.size(); i++) {
            // Index 0 becomes file type 1 and every later file type 2. With files a, b, c where b
            // is missing: a is added as type 1, b is named in logString and skipped, c is added as
            // type 2. If a were missing, the loop would stop and no new row would be added.
            try {
                // 查询附件信息
                DynamicObject uploadAttachment = queryUploadAttachment(paramMap, fileList.get(i).getName());
                // queryUploadAttachment looks up by batch, business type and name, then by batch
                // and name alone; no match is turned into a KDBizException so it reaches the catch
                // below and its file-missing message.
                if (uploadAttachment == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s附件文件%s找不到", "AbstractBusinessService_0", "eafc-collect", new Object[0]), typeDto.getName(), fileList.get(i).getName()));
                }
                DynamicObject fileDynamicObject = new DynamicObject(objectType);
                // The row reuses the stored file's URL, hash and size from the upload record
                // rather than copying the file.
                fileDynamicObject.set("eafc_filetype", i == 0 ? 1 : 2);
                fileDynamicObject.set("eafc_filename", fileList.get(i).getSrcName());
                fileDynamicObject.set("eafc_fileurl", uploadAttachment.getString("eafc_fileurl"));
                fileDynamicObject.set("eafc_file_createtime", new Date());
                fileDynamicObject.set("eafc_file_updatetime", new Date());
                fileDynamicObject.set("eafc_filehash", uploadAttachment.get("eafc_filehash"));
                fileDynamicObject.set("eafc_decimalfield", uploadAttachment.getBigDecimal("eafc_filesize"));
                // 是否启用统一接入
                if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                    // When the unified-access switch reads "1", the stored file is also uploaded
                    // to the document service and the returned value kept in eafc_doc_filefd.
                    // getUnifiedAccessSwitch queries eafc_global_params again for every file.
                    String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), fileList.get(i).getName(), FileServiceFactory.getAttachmentFileService().getInputStream(uploadAttachment.getString("eafc_fileurl")));
                    fileDynamicObject.set("eafc_doc_filefd", upload);
                }
                // Codes follow <category code>-ZX-<yyyyMMdd>-<serial>. The serial is padded to six
                // digits but not cut, so the 42nd code of the day ends in 000042 and a seven-digit
                // count keeps all seven digits.
                String createTimeStr = DateUtils.getDate("yyyyMMdd");
                // incrBy returns the counter after adding one, so the first attachment of a day
                // gets 1. The expiry is reset to 86400 seconds after each use, keeping the key
                // alive while it is in use.
                long serial = cache.incrBy(ATTACHMENT_SERIAL_KEY + createTimeStr, 1);
                cache.expireAfter(ATTACHMENT_SERIAL_KEY + createTimeStr, 86400);
                fileDynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s", ((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"), createTimeStr, String.format("%06d", serial)));
                // 附件签章
                fileDynamicObject.set("eafc_sign", fileList.get(i).getSrcName());
                fileDynamicObject.set("fpy_collect_type", "1");
                // 处理文件签章信息
                String fileMark = fileList.get(i).getFileMark();
                // A non-empty fileMark is a comma-separated list of eafc_sign numbers;
                // generateEntryMultiPropValue adds one row for each number that exists, and the
                // filled collection is set back into the row's sign field.
                if (fileMark != null && !fileMark.isEmpty()) {
                    // 生成签章多选值并填充到sign字段
                    DynamicObjectCollection multiColl = generateEntryMultiPropValue(fileDynamicObject, "sign", fileMark);
                    fileDynamicObject.set("sign", multiColl);
                }
                objectCollection.add(fileDynamicObject);
            } catch (Exception e) {
                // The log and logString say whether the main file or an attachment failed, using
                // the file's stored name.
                LOGGER.error(String.format("%s%s%s保存失败", typeDto.getName(), i == 0 ? "主文件" : "附件", fileList.get(i).getName()), e);
                logString.append(String.format(ResManager.loadKDString("下载地址/路径/文件名获取文件数据失败，%s%s缺失;", "AbstractBusinessService_1", "eafc-collect", new Object[0]), i == 0 ? ResManager.loadKDString("主文件", "AbstractBusinessService_2", "eafc-collect", new Object[0]) : ResManager.loadKDString("附件", "AbstractBusinessService_3", "eafc-collect", new Object[0]), fileList.get(i).getName()));
                // 如果是主文件失败，则直接退出，不再处理后续附件
                if (i == 0) {
                    // Only a failed main file stops the loop; a failed attachment lets the next
                    // one be tried.
                    break;
                }
            }
        }
        // eafc_filecount counts every row now on the entry, kept manual rows included.
        dynamicObject.set("eafc_filecount", objectCollection.size());
        // setFilePageCount reads the first row of the entry to set eafc_pagecount.
        setFilePageCount(dynamicObject);
        LOGGER.info(String.format("结束保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
    }

    /***
     * 插入行为数据
     * @param xmlDataMap
     * @param billObj
     * @param paramMap
     * @param behaviorList
     */
    public void insertBehaviorData(Map<String, Object> xmlDataMap, DynamicObject billObj, Map<String, Object> paramMap, List<JSONObject> behaviorList) {
        // Writes one fpy_behavior_log record per element of behaviorList for this bill.
        // insertBehaviorUserData first refreshes the package's behaviour users and returns them
        // keyed by userId; these fill user name, org and position. Existing logs of this bill,
        // book type and archive org for the same behaviour values are deleted before the new ones
        // are saved, so archiving the bill again replaces its logs for those behaviours instead of
        // adding copies.
        LOGGER.info("开始保存机构人员信息");
        Map<String, JSONObject> behaviorUserMap = insertBehaviorUserData(xmlDataMap);

        // Records are gathered here and saved in one call after the old ones are deleted.
        DynamicObjectCollection behaviorCollection = new DynamicObjectCollection();
        // 1-based position of each element in behaviorList, used to build identifiers.
        int index = 1;
        List<String> behaviorValueList = new ArrayList<>(behaviorList.size());
        for (JSONObject jsonObject : behaviorList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_behavior_log");
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            dynamicObject.set("eafc_business", xmlDataMap.get("business"));
            dynamicObject.set("eafc_bill_uniqueid", xmlDataMap.get("billid"));
            dynamicObject.set("eafc_behavior_source", xmlDataMap.get("sourceSystem"));
            dynamicObject.set("eafc_bill_relationid", billObj.getString("id"));
            dynamicObject.set("eafc_file_code", billObj.getString("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", billObj.getString("eafc_file_sign"));
            // Identifier sent by the source system; when absent one is built below.
            String bsIdentifier = jsonObject.getString("bsIdentifier");
            // 如果唯一标识为空，则按照顺序不重复
            if (StringUtils.isEmpty(bsIdentifier)) {
                // The built identifier is the behaviour's enum name plus the element's position.
                // index rises for every element, not only the ones without an identifier, so the
                // third element with no identifier gets <name>3 even if the first two had their
                // own.
                String behaviorVal = jsonObject.getString("behaviorVal");
                String behavior = FpyBehaviorLogConstant.Behavior.getEnumByValue(behaviorVal).getName();
                bsIdentifier = behavior + index;
            }
            // Incremented after use, so the first element uses 1.
            index++;
            dynamicObject.set("bsidentifier", bsIdentifier);
            dynamicObject.set("eafc_data_stauts", jsonObject.getString("dataStauts"));
            String behaviorVal = jsonObject.getString("behaviorVal");
            behaviorValueList.add(behaviorVal);
            dynamicObject.set("eafc_behavior", behaviorVal);
            dynamicObject.set("eafc_behavior_time", jsonObject.getDate("behaviorTime"));
            dynamicObject.set("description", jsonObject.getString("behaviorDec"));
            dynamicObject.set("behaviorbasis", jsonObject.getString("behaviorBasis"));
            String behaviorUserId = jsonObject.getString("behaviorUserId");
            // Users are matched only against behavior_user-list of this package; an id not listed
            // there leaves the user fields empty.
            if (StringUtils.isNotEmpty(behaviorUserId)) {
                JSONObject behaviorUser = behaviorUserMap.get(behaviorUserId);
                if (behaviorUser != null) {
                    dynamicObject.set("eafc_user_name", behaviorUser.getString("userName"));
                    dynamicObject.set("eafc_userid", behaviorUserId);
                    dynamicObject.set("eafc_user_org", behaviorUser.getString("userOrg"));
                    dynamicObject.set("userposition", behaviorUser.getString("userPosition"));
                }
            }
            behaviorCollection.add(dynamicObject);
        }
        // The delete is limited to the behaviour values collected in this call, so logs of other
        // behaviours on the same bill survive.
        Set<Long> ids = queryBehaviorLogIds(billObj, paramMap, behaviorValueList);
        if (!ids.isEmpty()) {
            // Deleted through the log's data-entity type constant, while the records are created
            // by the entity name fpy_behavior_log.
            DeleteServiceHelper.delete(FpyBehaviorLogConstant.DT, ids.toArray());
        }
        if (!behaviorCollection.isEmpty()) {
            SaveServiceHelper.save(behaviorCollection.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询用户及其主组织信息
     *
     * @param userIds
     * @return
     */
    private Map<String, Map<Long, DynamicObject>> getBosUser(Set<Long> userIds) {
        // Loads the users by id, finds each user's main organisation through UserServiceHelper,
        // loads those organisations, and returns both maps keyed by id under the names bosUserMap
        // and bosOrgMap.
        QFilter bosUserFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id,name,usertypes", new QFilter[]{bosUserFilter});
        Map<Long, DynamicObject> bosUserMap = new HashMap<>(userObjects.length);
        Set<Long> orgIds = new HashSet<>(userObjects.length);
        for (DynamicObject userObject : userObjects) {
            Long userId = userObject.getLong("id");
            bosUserMap.put(userId, userObject);
            // Two users in the same organisation add one org id, because orgIds is a set.
            Long orgId = UserServiceHelper.getUserMainOrgId(userId);
            orgIds.add(orgId);
        }
        QFilter bosOrgFilter = new QFilter("id", "in", orgIds);
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load("bos_org", "id,name,simplename", new QFilter[]{bosOrgFilter});
        Map<Long, DynamicObject> bosOrgMap = new HashMap<>(userObjects.length);
        for (DynamicObject orgObject : orgObjects) {
            bosOrgMap.put(orgObject.getLong("id"), orgObject);
        }
        Map<String, Map<Long, DynamicObject>> bosUserInfoMap = new HashMap<>();
        bosUserInfoMap.put("bosUserMap", bosUserMap);
        bosUserInfoMap.put("bosOrgMap", bosOrgMap);
        return bosUserInfoMap;
    }

    /**
     * 按单据、账簿类型、归档组织和行为查询已有日志表ID
     *
     * @param billObj
     * @param paramMap
     * @param behaviorValueList
     * @return
     */
    private static Set<Long> queryBehaviorLogIds(DynamicObject billObj, Map<String, Object> paramMap, List<String> behaviorValueList) {
        // Matches logs by bill id, book type, archive org and any of the given behaviour values.
        // Only ids are read, since the result only feeds the delete in insertBehaviorData.
        Object arcOrgId = paramMap.get("arcOrgId");
        Object bookType = paramMap.get("bookType");
        Long id = billObj.getLong("id");
        QFilter filter = new QFilter("eafc_bill_relationid", "=", id);
        filter.and("eafc_book_type", "=", bookType);
        filter.and("eafc_arcorg", "=", arcOrgId);
        filter.and("eafc_behavior", "in", behaviorValueList);
        // Collected into a set, so duplicate ids collapse.
        DynamicObjectCollection behaviorLogs = QueryServiceHelper.query("fpy_behavior_log", "id", new QFilter[]{filter});
        return behaviorLogs.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * 更新行为人员库
     * */
    public Map<String, JSONObject> insertBehaviorUserData(Map<String, Object> xmlDataMap) {
        // Replaces the fpy_org_user rows of every user in behavior_user-list: rows with any of
        // those eafc_userid values are deleted, then one new row per list entry is saved. Returns
        // an empty map and touches nothing when the list is empty.
        DynamicObjectCollection behaviorUserCollection = new DynamicObjectCollection();
        List<JSONObject> behaviorUserList = getPartDataList(xmlDataMap, "behavior_user-list", "behavior_user");
        if (CollectionUtils.isEmpty(behaviorUserList)) {
            return new HashMap<>();
        }
        Set<Object> behaviorUserIds = new HashSet<>(behaviorUserList.size());
        Map<String, JSONObject> behaviorUserMap = new HashMap<>(behaviorUserList.size());
        // The returned map keys each entry by userId as text; when two entries share an id the
        // later one wins in the map, while both are saved as rows below.
        behaviorUserList.forEach(doc -> {
            behaviorUserIds.add(doc.get("userId"));
            behaviorUserMap.put(doc.getString("userId"), doc);
        });
        // The id set holds the raw userId values, so the query matches on them as sent.
        QFilter filter = new QFilter("eafc_userid", "in", behaviorUserIds);
        DynamicObjectCollection userObjects = QueryServiceHelper.query("fpy_org_user", "id", new QFilter[]{filter});
        Set<Long> deleteIds = userObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        if (!userObjects.isEmpty()) {
            // Deletion comes before the insert, so a user present in the package ends up with
            // exactly the rows built here.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fpy_org_user"), deleteIds.toArray());
        }
        for (JSONObject jsonObject : behaviorUserList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_org_user");
            dynamicObject.set("eafc_userid", jsonObject.get("userId"));
            dynamicObject.set("eafc_user_name", jsonObject.get("userName"));
            dynamicObject.set("eafc_user_type", jsonObject.get("userType"));
            dynamicObject.set("eafc_user_org", jsonObject.get("userOrg"));
            dynamicObject.set("userposition", jsonObject.get("userPosition"));
            behaviorUserCollection.add(dynamicObject);
        }
        if (!behaviorUserCollection.isEmpty()) {
            SaveServiceHelper.save(behaviorUserCollection.toArray(new DynamicObject[0]));
        }
        return behaviorUserMap;
    }

    /**
     * 获取XML报文中的数据List
     */
    public List<JSONObject> getPartDataList(Map<String, Object> xmlDataMap, String listKey, String partKey) {
        // General form of the list parsing: returns the partKey children of the listKey node as
        // JSONObjects, e.g. listKey behavior_user-list with partKey behavior_user. Empty when the
        // node is missing or holds neither an object nor an array.
        List<JSONObject> behaviorList = new ArrayList<>();
        // 检查列表对象是否存在
        if (StringUtil.isEmpty(xmlDataMap.get(listKey))) {
            return behaviorList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get(listKey)));
        // A single child arrives as an object and several as an array; both become a list.
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey(partKey)) {
            if (jsonObject.get(partKey) instanceof JSONArray) {
                behaviorList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get(partKey)), JSONObject.class);
            } else if (jsonObject.get(partKey) instanceof JSONObject) {
                behaviorList.add(jsonObject.getJSONObject(partKey));
            }
        }
        return behaviorList;
    }

    /**
     * Counts the pages of the file on the entry's first row and stores them in eafc_pagecount. It
     * does nothing unless config archive_file_page_count has a value, or when the entry is empty.
     * pdf is counted from a temp copy, ofd is first converted to pdf, docx uses the count kept in
     * its properties, and any other type or a failed count leaves the default of 1.
     */
    private void setFilePageCount(DynamicObject dynamicObject) {
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_page_count"))) return;

        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isNotEmpty(objectCollection)) {
            Stopwatch watch = Stopwatch.createStarted();
            // FileUtils.getRealPath turns the row's URL into the path used to open the file, and
            // the extension is read from that path.
            String realPath = FileUtils.getRealPath(objectCollection.get(0).getString("eafc_fileurl"));
            String fileType = StringUtil.substringAfterLast(realPath, ".");
            int pageCount = 1;
            // The outer test lets both pdf and ofd in; ofd is converted first so the same pdf
            // branch can count it.
            if ("pdf".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType)) {
                if ("ofd".equalsIgnoreCase(fileType)) {
                    String fileName = StringUtil.substringAfterLast(realPath, "/");
                    // replace acts on every "ofd" or "OFD" in the name, not only the extension,
                    // and leaves other casings such as "Ofd" untouched.
                    String fileNameNew = fileName.replace("ofd", "pdf").replace("OFD", "pdf");
                    // If conversion gives no URL, fileType stays ofd, the pdf branch below is
                    // skipped and the count stays 1.
                    String pdfUrl = FileUtils.ofdToPdfUrl(realPath, fileNameNew);
                    if (StringUtil.isNotEmpty(pdfUrl)) {
                        realPath = FileUtils.getRealPath(pdfUrl);
                        fileType = "pdf";
                    }
                }
                if ("pdf".equalsIgnoreCase(fileType)) {
                    File tempFile = null;
                    try {
                        // The page counter takes a file path, so the stored stream is copied to a
                        // temp file, which finally deletes whatever the outcome.
                        tempFile = File.createTempFile("temp", "." + fileType);
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(
                                FileServiceFactory.getAttachmentFileService().getInputStream(realPath), tempFile);
                        pageCount = PdfUtils.getPageCount(tempFile.getAbsolutePath());
                    } catch (Exception e) {
                        LOGGER.error("获取主文件页数失败", e);
                    } finally {
                        if (null != tempFile) {
                            tempFile.delete();
                        }
                    }
                }
            } else if ("docx".equalsIgnoreCase(fileType)) {
                // Both the stream and the document are opened in try-with-resources, so they close
                // on success and on failure.
                try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(realPath);
                     XWPFDocument document = new XWPFDocument(is);) {
                    // The count comes from the extended properties saved in the docx, not from
                    // laying the document out again.
                    pageCount = document.getProperties().getExtendedProperties().getUnderlyingProperties().getPages();
                } catch (IOException e) {
                    LOGGER.error("获取主文件页数失败", e);
                }
            } else {
                LOGGER.info("获取主文件页数失败,不支持的文件格式:" + fileType);
            }
            watch.stop();
            LOGGER.info("获取文件页数结束,耗时:{}ms,路径:{}", watch.elapsed(TimeUnit.MILLISECONDS), realPath);
            // Set after timing even when counting failed, so a failure records 1.
            dynamicObject.set("eafc_pagecount", pageCount);
        }
    }

    /**
     * Adds image-service attachments to the bill's file entry and saves the bill. Each item is
     * read once to get its SHA-256; items whose hash already sits on the entry are skipped, the
     * rest are copied into archive storage by reDownloadAttachment and added as new rows tagged
     * with scanType and file source "1". Items with no usable address are named in logString.
     * Returns without saving when the bill or the array is null or empty.
     */
    public void appendAttachInfo(DynamicObject dynamicObject, JSONArray attachObjs, String scanType, StringBuilder logString) {
        if (dynamicObject == null || attachObjs == null || attachObjs.isEmpty()) {
            return;
        }
        // New rows are added straight into this collection with addNew, so the save at the end
        // writes them with the bill.
        DynamicObjectCollection billFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");

        // 获取已有附件的hash值列表
        List<String> existedFileHashArray = new ArrayList<>(billFiles.size());
        // Only rows that already carry a hash take part in the duplicate check; rows without
        // eafc_filehash never block a new file.
        if (!billFiles.isEmpty()) {
            for (DynamicObject billFile : billFiles) {
                if (billFile == null) {
                    continue;
                }
                String fileHash = billFile.getString("eafc_filehash");
                if (StringUtils.isEmpty(fileHash)) {
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        // Shared services created once and reused for every item.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        for (int i = 0; i < attachObjs.size(); i++) {
            JSONObject attachInfo = attachObjs.getJSONObject(i);
            // Null or empty items are skipped without any message.
            if (attachInfo == null || attachInfo.isEmpty()) {
                continue;
            }

            // localUrl is preferred, and downloadUrl is used when localUrl is empty.
            String attachUrl = attachInfo.getString("localUrl");
            // 如果本地地址为空，则使用下载地址
            attachUrl = StringUtils.isEmpty(attachUrl) ? attachInfo.getString("downloadUrl") : attachUrl;
            if (StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：" + attachInfo.toJSONString());
                logString.append(ResManager.loadKDString("星瀚影像附件获取失败:", "AbstractBusinessService_4", "eafc-collect")).append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }

            // The stream is closed quietly in finally whether or not reading succeeds.
            InputStream inputStream = fileService.getInputStream(attachUrl);
            byte[] fileByte;
            try {
                fileByte = FileUtils.getByte(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            // The hash and eafc_decimalfield both come from the bytes read once from inputStream.
            String attachFileHash = FileUtils.getSha256(new ByteArrayInputStream(fileByte));
            // 如果附件已经存在，则不重复添加
            if (existedFileHashArray.contains(attachFileHash)) {
                // A duplicate is skipped silently; it is not named in logString.
                continue;
            }
            // The new row points at the copy made by reDownloadAttachment, not at the address read
            // above. That method returns null on any error, which skips the item with the same
            // message as a missing address.
            attachUrl = reDownloadAttachment(attachUrl, attachInfo.getString("originalFileName"));
            if (StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：" + attachInfo.toJSONString());
                logString.append(ResManager.loadKDString("星瀚影像附件获取失败:", "AbstractBusinessService_4", "eafc-collect")).append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }

            // A new row is a plain attachment by default.
            String fileType = "2"; // 附件
            // 如果目前既没有附件，也没有附件列表，则将该证据归档为主文件
            if (existedFileHashArray.isEmpty() && billFiles.isEmpty()) {
                // It becomes the main file only when the entry had no rows at all. billFiles grows
                // with each addNew, so only the first item added to an empty entry gets type "1".
                fileType = "1"; // 主文件
            }
            // Same per-day counter as insertAppend, but the code prefix here is always DY rather
            // than the business type's category code.
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            // 生成附件编码 （DY-ZX-年月日-六位流水号）
            long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
            // Size is the length of the bytes read above.
            int fileSize = fileByte.length;
            // addNew adds the row to the entry at once, before its fields are filled.
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", attachInfo.getString("originalFileName"));
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s",
                    "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", attachInfo.getString("originalFileName"));
            newBillFile.set("eafc_file_source", "1");
            newBillFile.set("eafc_scan_type", scanType);
            newBillFile.set("fpy_rotation_angle", attachInfo.getString("rotationAngle"));
            newBillFile.set("fpy_file_label", attachInfo.getString("fileLabels"));
            newBillFile.set("eafc_collect_node", attachInfo.getString("fileCollectNode"));

            // With unified access on, the document-service upload reads from the bytes already in
            // memory.
            if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                // 上传附件到文档服务
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), attachInfo.getString("originalFileName"), new ByteArrayInputStream(fileByte));
                newBillFile.set("eafc_doc_filefd", upload);
            }
            // Expiry is reset to one day after each code is drawn.
            cache.expireAfter("attachment_serial" + createTimeStr, 60 * 60 * 24);
        }
        // 保存附件
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Adds the files listed in ScanBillInfo entries with the same hash check, main-file rule and
     * codes as appendAttachInfo. Differences: the URL is stored as given with no second copy, rows
     * get file source "2", and each keeps its scan order number, rotation angle and a scan type
     * from getScanType. synAwsYXByImageNo fills each fileUrl before calling. The bill is saved
     * once when addList is non-empty, even if every file turns out to be a duplicate.
     */
    public void appendAwsAttachInfo(DynamicObject billObj, List<ScanBillInfo> addList) {
        if (billObj == null || CollectionUtils.isEmpty(addList)) {
            return;
        }
        // Start time for the total duration logged at the end.
        Long startTime = System.currentTimeMillis();
        DynamicObjectCollection billFiles = billObj.getDynamicObjectCollection("eafc_entryfile");

        // 获取已有附件的hash值列表
        List<String> existedFileHashArray = new ArrayList<>(billFiles.size());
        if (!billFiles.isEmpty()) {
            for (DynamicObject billFile : billFiles) {
                if (billFile == null) {
                    continue;
                }
                String fileHash = billFile.getString("eafc_filehash");
                if (StringUtils.isEmpty(fileHash)) {
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        // Each entry is expected to carry a fileUrl set by the caller.
        for (ScanBillInfo billInfo : addList) {
            String attachUrl = billInfo.getFileUrl();
            // The whole file is read into memory for hashing; with unified access on it is opened
            // a second time from the file service for the document upload.
            InputStream inputStream = fileService.getInputStream(attachUrl);
            byte[] fileByte;
            try {
                fileByte = FileUtils.getByte(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            int fileSize = fileByte.length;
            String attachFileHash = FileUtils.getSha256(new ByteArrayInputStream(fileByte));
            // 如果附件已经存在，则不重复添加
            if (existedFileHashArray.contains(attachFileHash)) {
                continue;
            }
            String fileType = "2"; // 附件
            // 如果目前既没有附件，也没有附件列表，则将该证据归档为主文件
            if (existedFileHashArray.isEmpty() && billFiles.isEmpty()) {
                fileType = "1"; // 主文件
            }
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            // 生成附件编码 （DY-ZX-年月日-六位流水号）
            long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", billInfo.getFileName());
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s",
                    "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", billInfo.getFileName());
            // Keeps the entry's position in the scanned batch.
            newBillFile.set("eafc_file_order", billInfo.getFscanOrderNo());
            newBillFile.set("eafc_file_source", "2");
            // 附件扫描类型由星瀚类型和星瀚单据位置确定
            newBillFile.set("eafc_scan_type", getScanType(billInfo.getFscanType(), billInfo.getFscanOrderNo()));
            // Rotation is copied as it came from the scan record.
            newBillFile.set("fpy_rotation_angle", billInfo.getFscanFileAngle());
            // The upload opens a fresh stream instead of reusing the bytes read above.
            if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                // 上传附件到文档服务
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), billInfo.getFileName(), fileService.getInputStream(attachUrl));
                newBillFile.set("eafc_doc_filefd", upload);
            }
            cache.expireAfter("attachment_serial" + createTimeStr, 60 * 60 * 24);
        }
        // 保存附件
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        LOGGER.info("appendAwsAttachInfo 总耗时={}", System.currentTimeMillis() - startTime);
    }

    /**
     * Maps a scan type and order number to the stored scan type: "" when either is null, "0" for
     * type 2 at order 0, otherwise the type as text. Examples: (2,0) gives "0", (2,3) gives "2",
     * (1,0) gives "1".
     */
    public String getScanType(Integer scanType, Integer scanOrderNo) {
        if (scanType == null || scanOrderNo == null) {
            return "";
        }
        // 星瀚类型为2且星瀚单据位置为0时取值0；否则取星瀚类型
        if (scanType == 2 && scanOrderNo == 0) {
            // Type 2 at order 0 is stored as "0", the same value appendAttachInfo uses for covers.
            return "0";
        } else {
            return scanType+"";
        }

    }

    /**
     * 生成套打文件并保存到单据的文件分录
     *
     * @param xmlDataMap 打印所需数据
     * @param paramMap   公共参数
     */
    public void insertPrintTpl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap,
                               String entityName, String printTplNumber, StringBuilder logString) {
        // Renders the base bill named by baseBillId to a PDF, uploads it to the batch archive
        // directory as <eafc_file_sign>_<eafc_file_code>.pdf, replaces the whole file entry with
        // it as the main row, then appends one type 2 row per listed file and saves the bill
        // through the save operation. Any failure, including an interrupted sleep, is logged and
        // reported in logString; the method does not throw.
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        InputStream inputStream = null;
        try {
            // baseBillId must name a saved record of entityName; the record is loaded here and
            // saved again at the end.
            Object id = xmlDataMap.get("baseBillId");
            
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityName);
            // The file name comes from the stored bill, so its sign and code must already be set.
            String filename = String.format("%s_%s.pdf", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
            
            // NewPrintUtil.getTplId looks up a template id for the template number; a blank id or
            // one with no print metadata selects the direct PDF path below.
            String tplId = NewPrintUtil.getTplId(printTplNumber);
            byte[] bytes;
            String hash = null;
            // A template id that resolves to print metadata uses the unified print path; otherwise
            // createSinglePdf renders with printTplNumber directly.
            if (StringUtil.isNotBlank(tplId) && MetadataUtil.getMetadata(tplId) != null) {
                
                //走统一打印规范 逻辑
                String intervalTime = (String) paramMap.get("intervalTime");
                // Both intervals arrive as text and are parsed only when throttling applies.
                String intervalCount = (String) paramMap.get("intervalCount");
                // Throttling runs only when both values are set and not "0". Both must parse as
                // integers, or the method ends in its catch.
                if (StringUtil.isNotBlank(intervalTime) && !"0".equals(intervalTime)
                        && StringUtil.isNotBlank(intervalCount) && !"0".equals(intervalCount)) {
                    // newPrintCount is one counter shared through paramMap by every bill printed
                    // in the batch, so it must be present whenever both intervals are set.
                    AtomicInteger newPrintCount = (AtomicInteger) paramMap.get("newPrintCount");
                    int printCount = newPrintCount.addAndGet(1);
                    
                    // Every intervalCount-th print sleeps intervalTime milliseconds: with count 50
                    // and time 2000, prints 50, 100 and 150 each pause two seconds.
                    if (printCount % Integer.parseInt(intervalCount) == 0) {
                        int inter = Integer.parseInt(intervalTime);
                        LOGGER.info("id号= {} 执行休眠,休眠时间 {} 毫秒 ", id, inter);
                        //进行单据休眠
                        Thread.sleep(inter);
                    }
                }
                
                // The print call returns a temp-file path, not the bytes.
                PrtAttach.AttachDetail attachDetail = NewPrintUtil.newPrintById(tplId, xmlDataMap.get("baseBillId"));
                String tempFilePath = attachDetail.getFilePath();
                
                // getTempFileDown turns the temp path into a tempfile download URL that the
                // temp-file cache can open.
                String downLoadFileUrl = getTempFileDown(tempFilePath);
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The cache is opened twice, once here for the upload and once below for the hash,
                // so hashing does not consume the upload stream.
                inputStream = tempFileCache.getInputStream(downLoadFileUrl);
                LOGGER.info("id号= {} 执行打印,打印后的文件路径 = {} ", id, downLoadFileUrl);
                // Hash of the printed file as stored in the temp cache.
                hash = FileUtils.getSha256(tempFileCache.getInputStream(downLoadFileUrl));
                
            } else {
                //按照原有的逻辑进去执行；
                bytes = PrintServiceHelper.createSinglePdf(null, entityName, printTplNumber, xmlDataMap.get("baseBillId"));
                // For the direct path the bytes are wrapped twice, one stream for the upload and
                // one for the hash.
                inputStream = new ByteArrayInputStream(bytes);
                hash = FileUtils.getSha256(new ByteArrayInputStream(bytes));
            }
            
            // available() is read before upload and stored as the size; for the byte-array stream
            // it is the full length.
            int filesize = inputStream.available();
            // 上传文件
            String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), paramMap.get("period"),
                    paramMap.get("accountBookNo"), businessTypeDto.getBusinessCode()) + filename;
            // The path combines batch, period, account book number and business code with the file
            // name.
            FileItem fileItemPdf = new FileItem(filename, path, inputStream);
            // The URL returned by the upload is what the main row stores.
            String url = FileServiceFactory.getAttachmentFileService().upload(fileItemPdf);
            DynamicObjectCollection prtFileCollection = dynamicObject
                    .getDynamicObjectCollection("eafc_entryfile");
            // clear() removes every existing row, manual ones included, before the printed PDF
            // becomes the only type 1 row.
            prtFileCollection.clear();
            //将打印文件存储为文件分录内容
            DynamicObjectType prtFileDentryType = prtFileCollection.getDynamicObjectType();
            DynamicObject prtFileRow = new DynamicObject(prtFileDentryType);
            
            // The printed PDF is always the main file here.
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
            // Created once and reused for every listed file.
            DocUploadService docUploadService = new DocUploadService();
            // Listed files become type 2 rows; as in insertAppend, a missing first file stops the
            // loop and later ones are still tried after any other failure.
            for (int i = 0; i < dtoList.size(); i++) {
                try {
                    // Besides the database lookup, the stored file must also exist in the file
                    // service.
                    DynamicObject queryOne = queryUploadAttachment(paramMap, dtoList.get(i).getName());
                    // Either check failing is turned into a KDBizException so the catch names the
                    // file in logString.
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
                    if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                        String fileFd = docUploadService
                                .docUpload(RequestContext.get().getTenantId(), dtoList.get(i).getName(), FileServiceFactory.getAttachmentFileService()
                                        .getInputStream(queryOne.getString("eafc_fileurl")));
                        upload.set("eafc_doc_filefd", fileFd);
                    }
                    // Marks the row as collected from the package, the type insertAppend later
                    // queues for cleanup.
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
            // Saved through the save operation, so the entity's save rules run on the bill.
            SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, option);
        } catch (Exception e) {
            LOGGER.error(String.format("%s生成套打失败", businessTypeDto.getName()), e);
            logString.append(String.format(ResManager.loadKDString("%s生成套打失败;",
                    "AbstractBusinessService_6", "eafc-collect"), businessTypeDto.getName()));
        } finally {
            // The stream opened in either path is closed here, after the upload that read it.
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
     * Builds <domain context URL>/tempfile/download.do?<path>, dropping one leading slash from the
     * path: "/abc" gives ".../tempfile/download.do?abc". Throws when the domain context URL is not
     * set.
     */
    private String getTempFileDown(String tempFilePath) {
        String pathRoot = UrlService.getDomainContextUrl();
        // Only one slash is removed, so "//abc" keeps one.
        if (tempFilePath.startsWith("/")) {
            tempFilePath = tempFilePath.substring(1);
        }
        // Checked after the slash is stripped; it only affects whether a URL can be built.
        if (pathRoot == null) {
            throw new RuntimeException("getDomainContextUrl is empty");
        }
        // The path becomes the whole query string of the download URL.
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
        // Calls insertRelation for each refbill of the package. insertRelation logs and swallows
        // its own errors inside its try, so this catch mostly sees failures in reading the refbill
        // list, which are reported as a failed voucher link in logString.
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // Entries with a blank billid are already removed by getRefBillList.
            List<XmlRefbillDTO> dtoList = getRefBillList(xmlDataMap);
            for (int j = 0; j < dtoList.size(); j++) {
                XmlRefbillDTO refbillDto = dtoList.get(j);
                insertRelation(refbillDto, xmlDataMap, paramMap);
            }
        } catch (Exception ex) {
            // Relations written before a failure stay saved; later refbills are not tried.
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
        // Same loop as insertBillVoucherRelation, but each refbill goes to insertInvoiceRelation,
        // which links it to the invoice named by serialNo and invoiceId in xmlDataMap.
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // All refbills are linked to the same invoice of this package.
            List<XmlRefbillDTO> dtoList = getRefBillList(xmlDataMap);
            for (int j = 0; j < dtoList.size(); j++) {
                XmlRefbillDTO refbillDto = dtoList.get(j);
                insertInvoiceRelation(refbillDto, xmlDataMap, paramMap);
            }
        } catch (Exception ex) {
            // The message is the same failed voucher link text used by insertBillVoucherRelation.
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
        // Looks up the invoices of the source bill through one channel chosen by eafc_inv_config,
        // used only when eafc_inv_status is "true": invOuter, invInner or invAws. Found invoices
        // go through handleInvoice, and the single InvoiceLogDto of the call is batch-saved. Any
        // other config, or a status other than "true", does nothing. Failures are caught and
        // reported as a failed invoice link.
        InvoiceLogService logService = new InvoiceLogService();
        InvoiceLogDto dto = new InvoiceLogDto();
        // Loads the invoice-service connection settings before any lookup.
        XinghanInvUtil.defaultSetting();
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // Both config values are read once for the whole call.
        String InvConfig = ConfigHelper.getValue("eafc_inv_config");
        String ConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        List<InvoiceLogDto> dtoList = new ArrayList<>();
        try {
            // billid is required; a missing one fails into the catch.
            String billid = xmlDataMap.get("billid").toString();
            Map<String, Object> param = new HashMap<>();
            // billid is taken as <entity>_<bill>: for abc_def_123 the bill id is 123 and the
            // entity id abc_def.
            param.put("billId", StringUtil.substringAfterLast(billid, "_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid, "_"));
            LOGGER.info("开始发票查询,billid:{}", billid);
            // 记录发票日志的批次号、归档组织和来源系统
            String batchNumber = String.valueOf(paramMap.get("batchNumber"));
            // Batch, archive org and source system are written on the log entry whatever channel
            // runs.
            Object sourceSystemObj = xmlDataMap.get("sourceSystem");
            String arcOrgName = xmlDataMap.get("arcOrgName") != null ? xmlDataMap.get("arcOrgName").toString() : null;
            dto.setBatchNum(batchNumber);
            dto.setArcOrgName(arcOrgName);
            dto.setSourceSystem(sourceSystemObj != null ? sourceSystemObj.toString() : null);
            JSONObject json = new JSONObject();
            Map<String, Object> data = new HashMap<>();
            // The channels are mutually exclusive, since eafc_inv_config holds one value.
            if ("invOuter".equals(InvConfig) && "true".equals(ConfigStatus)) {
                //开关为独立收票，且配置已启用
                dto.setArchiveType("invOuter");
                // The lookup fills parts of dto itself, which is then completed below.
                LOGGER.info("开始独立收票发票查询,billid:{}", billid);
                json = XinghanInvUtil.getXinghanInvOuter(param, dto);
                LOGGER.info("结束独立收票发票查询,billid:{}", billid);
                if (json != null) {
                    dto.setStatusCode(json.getString("errCode"));
                    // Success needs errCode "0000" and a non-empty data.invoice array; otherwise
                    // the entry is marked unsuccessful. A null response adds no log entry at all.
                    if ("0000".equals(json.getString("errCode")) && json.getJSONObject("data").getJSONArray("invoice") != null && !json.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                        dto.setSuccess(true);
                        //处理发票信息
                        handleInvoice(json.getJSONObject("data").getJSONArray("invoice"), xmlDataMap, paramMap, businessTypeDto, logString);

                    } else {
                        dto.setSuccess(false);
                        LOGGER.info("查询不到发票,billid:{}", billid);
                    }
                    // Added only when a response came back.
                    dtoList.add(dto);
                }


            } else if ("invInner".equals(InvConfig) && "true".equals(ConfigStatus)) {
                //开关为invInner，且配置已启用
                dto.setArchiveType("invInner");
                //调用收票服务查询发票
                data = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param});
                //无发票数据的情况下，使用完整的billid重新查询
                dto.setRequestParams(JSON.toJSONString(param));
                // The first query uses the split ids; only when its data array is empty is it
                // repeated with the whole billid and an empty entityId, and requestParams is
                // overwritten with the second request.
                if (((JSONObject) data).getJSONArray("data").isEmpty()) {
                    Map<String, Object> param1 = new HashMap<>();
                    param1.put("billId", billid);
                    param1.put("entityId", "");
                    dto.setRequestParams(JSON.toJSONString(param1));
                    data = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param1});
                }
                // The service result is used as a fastjson JSONObject; errcode is spelt in lower
                // case on this channel.
                json = (JSONObject) data;
                LOGGER.info("结束发票查询,billid:{}", billid);
                dto.setStatusCode(json.getString("errcode"));
                dto.setResult(json.toJSONString());
                // Success needs errcode "0000" and a non-empty data array.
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
                // This channel stores a different archive type, invAwsBill, on its log.
                dto.setArchiveType("invAwsBill");
                LOGGER.info("开始aws收票查询");
                // The lookup receives dto; this branch does not set success or status code itself.
                json = AwsInvoiceUtil.getInvoiceByBillId(billid, dto);
                if (json != null) {
                    //处理发票信息
                    handleInvoice(json.getJSONArray("invoice"), xmlDataMap, paramMap, businessTypeDto, logString);
                }
                // The log entry is added even when the lookup returned null.
                dtoList.add(dto);
            }

            // The log list holds at most the one entry of this call.
            if (!dtoList.isEmpty()) {
                logService.batchSave(dtoList);
            }

        } catch (Exception ex) {
            LOGGER.error(businessTypeDto.getName() + "保存关联关系出错", ex);
            logString.append(ResManager.loadKDString("关联发票失败;", "AbstractBusinessService_8", "eafc-collect"));
        }
    }

    /**
     *   获取星瀚影像附件并追加到单据附件分录
     * @param xmlDataMap 业务数据map
     * @param paramMap 收票参数
     * @param dynamicObject 单据
     * @param logString 日志信息
     */
    public void appendBillAttach(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject,StringBuilder logString) {
        // Fetches the image-service attachments of the source bill and copies each cover file into
        // the batch archive directory as a new type 2 row on the file entry, in memory only; the
        // caller saves the bill. A failing file is logged and skipped, and logString is not
        // written.
        String billId = xmlDataMap.get("billid").toString();
        Map<String, Object> param = new HashMap<>();
        // For an integrate data source the query uses billcode and billtype as sent.
        if("integrate".equals(paramMap.get("dataSource"))){
            param.put("billId", xmlDataMap.get("billcode").toString());
            param.put("entityId", xmlDataMap.get("billtype").toString());
        }else{
            // Otherwise billid is split at its last underscore into entity and bill id, or,
            // without an underscore, used whole with billtype as entity.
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
        // typeDto supplies the business code for the archive path.
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        // Nothing is added when the response is empty.
        if (!StringUtil.isEmpty(attachmentJson)) {
            //获取所有影像附件
            JSONArray coverArr = attachmentJson.getJSONObject("data").getJSONArray("cover");
            // Only the cover array of data is read here.
            for (int i=0;i<coverArr.size();i++){
                try {
                    String localUrl = coverArr.getJSONObject(i).getString("localUrl");
                    // realPath is what the file service opens; the file name is taken from it too.
                    String realPath = fileService.getFileServiceExt().getRealPath(localUrl);
                    DynamicObject fileDynamicObject = new DynamicObject(objectType);
                    String fileName = FileUtils.getFileName(fileService.getFileServiceExt().getRealPath(localUrl));
                    // Path is the batch archive directory built from batch, period as yyyyMMdd,
                    // account book number and business code, plus the file name with special
                    // characters replaced.
                    String path =
                            EafcUtil.getArchiveDir(paramMap.get("batchNumber"),
                                    DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period")+""), "yyyyMMdd"), paramMap.get("accountBookNo"),
                                    typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(fileName);
                    // The file is read once into memory; two separate streams over the bytes feed
                    // the hash and the upload, so neither consumes the other's data.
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
                        // The copy gets a new URL in the archive directory, which the row stores
                        // instead of the source URL.
                        fileUrl = fileService.upload(new FileItem(fileName,path,baisForUpload));
                    }
                    fileDynamicObject.set("eafc_fileType", 2);
                    fileDynamicObject.set("eafc_filename",fileName);
                    fileDynamicObject.set("eafc_fileurl", fileUrl);
                    fileDynamicObject.set("eafc_file_createtime", new Date());
                    fileDynamicObject.set("eafc_file_updatetime", new Date());
                    fileDynamicObject.set("eafc_filehash", sha256Code);
                    fileDynamicObject.set("eafc_decimalfield",bytes.length);
                    // File source is set to a fixed localised label, which saveDetailLog uses to
                    // leave these rows out of its attachment count.
                    fileDynamicObject.set("eafc_file_source",ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
                    // Same per-day counter and code format as insertAppend.
                    String createTimeStr = DateUtils.getDate("yyyyMMdd");
                    long serial = cache.incrBy("attachment_serial"+createTimeStr, 1);
                    cache.expireAfter("attachment_serial"+createTimeStr,86400);
                    fileDynamicObject.set("eafc_code",String.format("%s-ZX-%s-%s",((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"),createTimeStr,String.format("%06d",serial)));
                    // Collect type "1" puts these rows among those insertAppend queues for cleanup
                    // on a later rebuild.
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
        // Queries issued invoices by bill code, the archive org's tax number and the package's
        // invoice code and number, shapes each result for createInvoiceRelation and links it to
        // the bill. No result throws inside the try, so it is reported as a failed invoice link
        // and no log entry is saved. Per-invoice failures go to logString with whichever of serial
        // number, invoice number and code are present.
        InvoiceLogService logService = new InvoiceLogService();
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        List<InvoiceLogDto> logDtoList = new ArrayList<>();
        try {
            String billid = xmlDataMap.get("billid").toString();
            String batchNumber = String.valueOf(paramMap.get("batchNumber"));
            String arcOrgName = xmlDataMap.get("arcOrgName")!=null ? xmlDataMap.get("arcOrgName").toString():null;
            Object sourceSystem = xmlDataMap.get("sourceSystem");
            // One log entry describes the whole query.
            InvoiceLogDto logDto = new InvoiceLogDto();
            logDto.setBatchNum(batchNumber);
            logDto.setArcOrgName(arcOrgName);
            logDto.setSourceSystem(sourceSystem!=null ? sourceSystem.toString():null);
            logDto.setArchiveType("issOuter");

            LOGGER.info("开始星瀚开票查询,billid:{}",billid);
            JSONObject resultJson = new JSONObject();
            //查询参数
            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
            // paramMap must hold arcOrg as a record with eafc_company_tax; its tax number
            // identifies the seller.
            String salerTaxNo = arcOrg.getString("eafc_company_tax");
            // String.valueOf turns a missing value into the text "null", which is then passed to
            // the query as is.
            String billNo = String.valueOf(xmlDataMap.get("billcode"));
            String invoiceCode = String.valueOf(xmlDataMap.get("invoicecode"));
            String invoiceNo = String.valueOf(xmlDataMap.get("invoiceno"));
            //查询星瀚开票信息
            JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo,logDto);
            // Added before the result check, but only saved at the end, so the throw below
            // discards it.
            logDtoList.add(logDto);
            // An empty result is treated as a failure of this call, not as "no invoices".
            if (null == invoices || invoices.size() == 0) {
                throw new Exception(ResManager.loadKDString("查询星瀚开票发票返回失败","AbstractBusinessService_10","eafc-collect",new Object[0]));
            }
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                //构建发票数据
                invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")) + "");
                // "2" marks these as coming from the issuing side.
                invoice.put("sourceInOut", "2");
                String pdfUrl = invoice.getString("pdfurl");
                String snapshotUrl = invoice.getString("snapshotUrl");
                // Checked after the type mapping above, so it compares the mapped type.
                if (this.isEleInvoice(invoice)) {
                    invoice.put("taxOfdUrl", pdfUrl);
                }
                // 默认下载pdf文件的地址
                if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                    // pdfurl is preferred as the download source and snapshotUrl used only without
                    // it.
                    invoice.put("downloadUrl", pdfUrl);
                    // fileName keeps the leading slash because the substring starts at
                    // lastIndexOf("/"): ".../x/a.pdf" gives "/a.pdf".
                    String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                    invoice.put("fileName", fileName);
                } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                    invoice.put("downloadUrl", snapshotUrl);
                    String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                    invoice.put("fileName", fileName);
                }
            }
            // Wrapped in a data array so the loop below reads it like other channel results.
            resultJson.put("data", invoices);
            LOGGER.info("开始星瀚开票查询,billid:{}",billid);

            if (resultJson.getJSONArray("data").isEmpty()) {
                LOGGER.info("查询不到发票,billid:{}",billid);
                return;
            }
            // New and existing relation rows are kept apart and saved after the loop.
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();
            // Each invoice is linked on its own; one failing does not stop the rest.
            resultJson.getJSONArray("data").forEach(invoiceObj -> {
                JSONObject invoiceJson = (JSONObject) invoiceObj;
                try {
                    //构建发票数据
                    setInvoiceCommonParam(invoiceJson, xmlDataMap, paramMap);
                    // Overrides the package's sourceSystem set by setInvoiceCommonParam with a
                    // fixed localised label.
                    invoiceJson.put("sourceSystem",ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
                    invoiceJsons.add(invoiceJson);
                    // Adds relation rows to the two lists; the invoice record itself is saved
                    // inside createInvoiceRelation.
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
            // New rows are saved before updated ones, then detail logs and the channel log.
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
     * True when invoiceType equals the type of ELECTRIC_ORDINARY or ELECTRIC_SPECIAL in
     * InputInvoiceTypeEnum. It compares the raw string, so callers map channel types before
     * calling.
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
        // Copies org, archive org, book type, base data field, source system and archive user from
        // the package, and account book, period and batch from paramMap. Callers wanting another
        // sourceSystem set it after this call, as insertExpenseOutPutInvoice and handleInvoice do.
        invoiceJson.put("orgId", xmlDataMap.get("orgId"));
        invoiceJson.put("arcOrgId", xmlDataMap.get("arcOrg"));
        invoiceJson.put("bookType", xmlDataMap.get("bookType"));
        invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
        invoiceJson.put("period", paramMap.get("period"));
        invoiceJson.put("batchNumber", paramMap.get("batchNumber"));
        invoiceJson.put("baseDataField", xmlDataMap.get("baseDataField"));
        invoiceJson.put("sourceSystem", xmlDataMap.get("sourceSystem"));
        invoiceJson.put("archiveUser", xmlDataMap.get("archiveUser"));
        // The defaults are applied last and overwrite any earlier values for their keys.
        setInvoiceDefaultParam(invoiceJson);
    }

    /**
     * 设置发票默认参数
     * @param invoiceJson  流水json
     */
    public void setInvoiceDefaultParam(JSONObject invoiceJson) {
        // business is the first id returned for number FP; archiveTime is now, fileStatus "12" and
        // eafcCheckStatus "1".
        invoiceJson.put("business",VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
        invoiceJson.put("archiveTime",new Date());
        invoiceJson.put("fileStatus","12");
        invoiceJson.put("eafcCheckStatus","1");
    }

    /**
     * Links the invoices in the package's invoice-list to the bill. An entry with five or more
     * fields is used as sent; a shorter one only identifies an invoice by serial number, code or
     * number, and the full invoice is fetched from every enabled channel in turn, a later hit
     * replacing an earlier one. Each invoice then gets the common fields and goes through
     * createInvoiceRelation; relation rows, detail logs and channel logs are saved after the loop.
     */
    public void insertInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString, DynamicObject billObj,AtomicBoolean isSynAttByFp) {
        InvoiceLogService logService = new InvoiceLogService();
        String batchNumber = String.valueOf(paramMap.get("batchNumber"));
        // 行政组织id
        Object arcOrgId = xmlDataMap.get("arcOrgId");
        // Archive org name goes on each channel log.
        String arcOrgName = xmlDataMap.get("arcOrgName") == null ? null : xmlDataMap.get("arcOrgName").toString();
        //业务类型
        BusinessTypeDto businessDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // Business type number selects the matching rule in getInvoiceRecType.
        String busNum = businessDto.getNumber();
        // recType limits some channels: 0 allows all; 1 allows invOuter and invInner; 2 allows
        // issOuter. invAws and issAws ignore it.
        int recType = getInvoiceRecType(xmlDataMap, busNum);
        //初始化配置信息
        XinghanInvUtil.defaultSetting();
        //收票通道配置
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        //收票接入状态
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        //开票通道配置
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        //开票接入状态
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");
        // Same object as businessDto, read again under another name.
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        List<JSONObject> invoiceXmlList = new ArrayList<>();
        // Returns when both invoice-list and billcode are empty. With only billcode present the
        // parse below finds no invoice node and nothing happens.
        if (StringUtil.isEmpty(xmlDataMap.get("invoice-list")) && StringUtil.isEmpty(xmlDataMap.get("billcode"))) {
            return;
        }
        // A missing node serialises to "null", which parses to null and fails the check below.
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
        if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
            if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
            } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                invoiceXmlList.add(xmlInvoiceListDTO);
            }
            // Collected across all invoices and saved once after the loop.
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();

            List<InvoiceLogDto> logDtoList = Lists.newArrayList();

            // Built but not used further in this method.
            Map<String, Object> headParam = new HashMap<>();
            headParam.put("arcOrgId", StringUtil.safeParseLong(arcOrgId));
            headParam.put("batchNum", batchNumber);
            for (int j = 0; j < invoiceXmlList.size(); j++) {
                JSONObject invoiceJson = invoiceXmlList.get(j);
                // Each identifier accepts both key spellings, e.g. invoicecode or invoiceCode.
                String invoiceCode = StringUtil.defaultIfBlank(invoiceJson.getString("invoicecode"), invoiceJson.getString("invoiceCode"));
                String invoiceNo = StringUtil.defaultIfBlank(invoiceJson.getString("invoiceno"), invoiceJson.getString("invoiceNo"));
                String serialNo = StringUtil.defaultIfBlank(invoiceJson.getString("serialNo"), invoiceJson.getString("serialno"));
                JSONObject resultJSONObj = new JSONObject();
                // An entry is skipped when it is empty or has none of serial number, invoice
                // number and invoice code.
                if (StringUtil.isEmpty(invoiceJson) || (StringUtil.isEmpty(serialNo) && StringUtil.isEmpty(invoiceNo) && StringUtil.isEmpty(invoiceCode))) {
                    continue;
                }
                // Each invoice gets its own try, so one failure does not stop the others.
                try {
                    //字段数量少于5个时，去发票云查询完整数据
                    if (invoiceJson.size() < 5) {
                        // size() counts the entry's keys, so an entry with only invoicecode and
                        // invoiceno triggers a lookup. With neither status "true" the entry fails
                        // with a message the catch recognises and keeps out of logString.
                        if (!("true".equals(invConfigStatus) || "true".equals(issConfigStatus))) {
                            throw new Exception(ResManager.loadKDString("未配置发票云环境信息", "AbstractBusinessService_15", "eafc-collect", new Object[0]));
                        }
                        //收票渠道为AWS时
                        if ("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                            // Each channel builds its own log entry; one invoice can add several.
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invAws");
                            // This channel needs a serial number or both code and number.
                            // Otherwise the entry is skipped with no log, and continue leaves the
                            // try, so later channels are not tried for it.
                            if (StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))) {
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            // The lookup fills logDto itself.
                            JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNos(serialNo, invoiceCode, invoiceNo, logDto);
                            // An empty result adds no log entry for this channel.
                            if (!jsonArray.isEmpty()) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject invoice = jsonArray.getJSONObject(i);
                                    //数据来源1 表示收票
                                    invoice.put("sourceInOut", "1");
                                }
                                // Only the first returned invoice is used.
                                resultJSONObj = jsonArray.getJSONObject(0);
                                logDtoList.add(logDto);
                            }
                        }
                        //开票渠道为AWS时
                        if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                            // Same rules as the channel above, but asking the issuing side; its
                            // result is a single object.
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("issAws");
                            if (StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))) {
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            // The lookup fills logDto itself.
                            JSONObject data = AwsInvoiceUtil.getInvoiceBySerialNosOutput(serialNo, invoiceCode, invoiceNo, logDto);
                            // A non-empty result replaces any invoice found by an earlier channel.
                            if (!data.isEmpty()) {
                                //数据来源（1表示收票结果，2表示AWS开票）
                                data.put("sourceInOut", "2");
                                //现在从开票通道获取到数据
                                resultJSONObj = data;
                                logDtoList.add(logDto);
                            }
                        }
                        //开票渠道为星瀚开票时
                        if ("issOuter".equals(issConfig) && "true".equals(issConfigStatus) && (recType == 0 || recType == 2)) {
                            // Runs only when recType is 0 or 2.
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("issOuter");
                            JSONObject resultJson = new JSONObject();
                            //销方纳税人识别号
                            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                            // paramMap must hold arcOrg with eafc_company_tax.
                            String salerTaxNo = arcOrg.getString("eafc_company_tax");
                            String.valueOf(xmlDataMap.get("billcode"));
                            // Stays null when neither code nor number is present, and no log entry
                            // is added.
                            JSONArray invoices = null;
                            // Queried without a bill code, unlike insertExpenseOutPutInvoice.
                            if (StringUtil.isNotEmpty(invoiceCode) || StringUtil.isNotEmpty(invoiceNo)) {
                                invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(null, salerTaxNo, invoiceCode, invoiceNo, logDto);
                                logDtoList.add(logDto);
                            }
                            // StringUtil.isEmpty is used on the array to test for a null or empty
                            // result.
                            if (StringUtil.isEmpty(invoices)) {
                                LOGGER.info("查询星瀚开票发票返回失败");
                            } else {
                                for (int i = 0; i < invoices.size(); i++) {
                                    JSONObject invoice = invoices.getJSONObject(i);
                                    // Channel types are mapped to the stored type before
                                    // isEleInvoice checks them.
                                    invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                                    //数据来源（1表示收票，2表示AWS开票）
                                    invoice.put("sourceInOut", "2");
                                    String pdfUrl = invoice.getString("pdfurl");
                                    String snapshotUrl = invoice.getString("snapshotUrl");

                                    // Same download-address rules as insertExpenseOutPutInvoice.
                                    if (isEleInvoice(invoice)) {
                                        //电票时把PDF链接记为电票源文件地址
                                        invoice.put("taxOfdUrl", pdfUrl);
                                    }
                                    //优先用PDF链接，其次用影像链接作为下载地址
                                    if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                        invoice.put("downloadUrl", pdfUrl);
                                        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                        invoice.put("fileName", fileName);
                                    } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                        invoice.put("downloadUrl", snapshotUrl);
                                        String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                        invoice.put("fileName", fileName);
                                    }
                                }
                            }
                            // Only the first returned invoice is used.
                            if (StringUtil.isEmpty(invoices)) {
                                LOGGER.info("星瀚开票查询返回为空");
                            } else {
                                resultJson.put("data", invoices);
                                //现在从开票通道获取到数据
                                resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                            }
                        }
                        //收票渠道为星瀚独立收票时
                        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus) && (recType == 0 || recType == 1)) {
                            // Runs only when recType is 0 or 1.
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invOuter");
                            // Built but not sent; the lookups below take their arguments directly.
                            JSONObject param = new JSONObject();
                            if (StringUtil.isNotBlank(serialNo)) {
                                param.put("serialNos", Collections.singletonList(serialNo));
                            }
                            if (StringUtil.isNotBlank(invoiceNo)) {
                                param.put("invoiceNo", invoiceNo);
                            }
                            if (StringUtil.isNotBlank(invoiceCode)) {
                                param.put("invoiceCode", invoiceCode);
                            }
                            if (!ConfigHelper.getValue("eafc_inv_config").isEmpty()) {
                                JSONObject resultJson;
                                // Without a serial number the lookup is by code and number,
                                // otherwise by serial number. Either way the status, success and
                                // first returned invoice are taken, and getInvAttachment may add
                                // that invoice's attachments to billObj.
                                if (StringUtil.isEmpty(serialNo)) {
                                    // errorCode is spelt this way on this channel.
                                    resultJson = XinghanInvUtil.getInvoiceByInvocieCodeNo(invoiceCode, invoiceNo, logDto);
                                    logDto.setStatusCode(resultJson.getString("errorCode"));
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        logDto.setSuccess(true);
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            resultJSONObj.put("sourceInOut", "1");

                                            //尝试下载影像文件
                                            getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                        }
                                    }else{
                                        logDto.setSuccess(false);
                                    }
                                    logDtoList.add(logDto);
                                } else {
                                    resultJson = XinghanInvUtil.getInvoiceBySerialNos(Collections.singletonList(serialNo), logDto);
                                    logDto.setStatusCode(resultJson.getString("errorCode"));
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        logDto.setSuccess(true);
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            resultJSONObj.put("sourceInOut", "1");
                                            //尝试下载影像文件
                                            getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                        }
                                    }else{
                                        logDto.setSuccess(false);
                                    }
                                    logDtoList.add(logDto);
                                }
                                // An empty data array marks the log unsuccessful even when
                                // errorCode was "0000".
                                if (CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                                    logDto.setSuccess(false);
                                    LOGGER.info("星瀚独立收票发票查询返回为空");
                                }
                            } else {
                                LOGGER.info("未配置星瀚收票通道");
                                return;
                            }
                        }
                        //收票渠道为星瀚共同部署收票时
                        if ("invInner".equals(invConfig) && "true".equals(invConfigStatus) && (recType == 0 || recType == 1)) {
                            // Runs only when recType is 0 or 1; calls the invoice service in the
                            // same deployment.
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invInner");
                            LOGGER.info("星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{}", serialNo, invoiceCode, invoiceNo);
                            // Sent parameters include whichever identifiers are present.
                            JSONObject param = new JSONObject();
                            if (StringUtil.isNotBlank(serialNo)) {
                                param.put("serialNos", Collections.singletonList(serialNo));
                            }
                            if (StringUtil.isNotBlank(invoiceNo)) {
                                param.put("invoiceNo", invoiceNo);
                            }
                            if (StringUtil.isNotBlank(invoiceCode)) {
                                param.put("invoiceCode", invoiceCode);
                            }
                            //获取附件
                            param.put("queryAttach", "1");
                            // The request is logged before the call so a failing call still shows
                            // what was sent.
                            logDto.setRequestParams(param.toJSONString());
                            LOGGER.info("开始星瀚收票共同部署发票查询,param:{}", param.toJSONString());
                            // The result is later used as a fastjson JSONObject.
                            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                            LOGGER.info("结束星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{},返回:{}", serialNo, invoiceCode, invoiceNo, result);
                            logDto.setResult(JSON.toJSONString(result));
                            // Any non-empty result counts as success; errcode is only recorded.
                            if (!result.isEmpty()) {
                                logDto.setSuccess(true);

                                JSONObject resultJson = (JSONObject) result;
                                logDto.setStatusCode(resultJson.getString("errcode"));

                                // Every returned invoice is marked "1", but only the first is
                                // used.
                                JSONArray invoices = resultJson.getJSONArray("data");
                                if (invoices != null && invoices.size() > 0) {
                                    for (int i = 0; i < invoices.size(); i++) {
                                        JSONObject invoice = invoices.getJSONObject(i);
                                        //数据来源 除开票结果之外，均表示收票（1表示收票，2表示AWS开票）
                                        invoice.put("sourceInOut", "1");
                                    }

                                    // getInvAttachment copies this invoice's attachments onto
                                    // billObj when enabled.
                                    resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                                    // 附件保存
                                    getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                }
                            } else {
                                logDto.setSuccess(false);
                                LOGGER.info("星瀚收票共同部署发票查询返回为空");
                            }
                            logDtoList.add(logDto);
                        }
                        // No channel returning an invoice fails the entry with a not-found
                        // message, which does reach logString.
                        if (resultJSONObj.isEmpty()) {
                            throw new Exception(ResManager.loadKDString("未查询到发票信息", "AbstractBusinessService_16", "eafc-collect", new Object[0]));
                        }
                        // The fetched invoice replaces the package entry entirely.
                        invoiceJson = resultJSONObj;
                        // A fetched invoice gets the fixed localised source label; a package
                        // invoice keeps the package's sourceSystem.
                        invoiceJson.put("sourceSystem", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));

                    } else {
                        // Full invoices from the package are used as sent.
                        invoiceJson.put("sourceSystem", xmlDataMap.get("sourceSystem"));
                    }

                    // The same fields setInvoiceCommonParam and setInvoiceDefaultParam set, plus
                    // generalOrg, written inline.
                    invoiceJson.put("arcOrgId", xmlDataMap.get("arcOrg"));
                    invoiceJson.put("generalOrg", xmlDataMap.get("generalOrg"));
                    invoiceJson.put("orgId", xmlDataMap.get("orgId"));
                    invoiceJson.put("bookType", xmlDataMap.get("bookType"));
                    invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
                    invoiceJson.put("period", paramMap.get("period"));
                    invoiceJson.put("batchNumber", paramMap.get("batchNumber"));
                    invoiceJson.put("baseDataField", xmlDataMap.get("baseDataField"));
                    invoiceJson.put("business", VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
                    invoiceJson.put("archiveUser", xmlDataMap.get("archiveUser"));
                    invoiceJson.put("archiveTime", new Date());
                    invoiceJson.put("fileStatus", "12");
                    invoiceJson.put("eafcCheckStatus", "1");

                    // Saves the invoice and adds its relation row to the lists.
                    createInvoiceRelation(invoiceJson, typeDto, xmlDataMap, saveDynamicObjects, updateDynamicObjects);
                    invoiceJsons.add(invoiceJson);
                } catch (Exception e) {
                    // Logged for every failure, including the config-missing one.
                    LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
                    //未配置接入环境信息时不记录失败信息
                    if (e.getMessage() == null || !e.getMessage().contains(ResManager.loadKDString("未配置发票云环境信息", "AbstractBusinessService_15", "eafc-collect", new Object[0]))) {
                        // The config-missing message is recognised by comparing with the localised
                        // text, so both sides must load the same resource string.
                        logString.append(ResManager.loadKDString("关联发票失败", "AbstractBusinessService_11", "eafc-collect", new Object[0]));
                        //记录流水号
                        if (StringUtil.isNotBlank(serialNo)) {
                            logString.append(ResManager.loadKDString(",流水号:", "AbstractBusinessService_12", "eafc-collect", new Object[0])).append(serialNo);
                        }
                        //记录发票号码
                        if (StringUtil.isNotBlank(invoiceNo)) {
                            logString.append(ResManager.loadKDString(",发票号码:", "AbstractBusinessService_13", "eafc-collect", new Object[0])).append(invoiceNo);
                        }
                        //记录发票代码
                        if (StringUtil.isNotBlank(invoiceCode)) {
                            logString.append(ResManager.loadKDString(",发票代码:", "AbstractBusinessService_14", "eafc-collect", new Object[0])).append(invoiceCode);
                        }
                    }
                }
            }
            // Relation rows, then detail logs, then channel logs are saved only after all invoices
            // are processed.
            if (!saveDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!updateDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            //记录每一张发票的明细日志
            if (!invoiceJsons.isEmpty()) {
                // saveInvoiceDetailLog uses the batch of the first invoice for its cache key.
                saveInvoiceDetailLog(invoiceJsons);
            }
            // Channel logs are saved even when no invoice was linked.
            if (!logDtoList.isEmpty()) {
                //批量保存日志
                logService.batchSave(logDtoList);
            }
        }
    }

    /**
     * Stores each receivexbrl of the package as an eafc_xbrlfile record tied to the receipt
     * bankDyObj (fileid 0 when it is null) and keyed by bankuniqueno equal to billid. Every file
     * is uploaded first; then old records with that bankuniqueno are replaced in one new
     * transaction. A failed upload aborts the whole set, and any error is only logged.
     */
    public void insertBankXbrl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject bankDyObj) {
        // 保存回单xbrl文件
        try {
            // Either one receivexbrl object or an array of them is accepted.
            List<JSONObject> bankXbrlList = getBankXbrlList(xmlDataMap);
            String billid = (String) xmlDataMap.get("billid");
            // 构造回单xbrl数据
            List<DynamicObject> insertBankXbrlList = buildBankXbrlData(bankXbrlList, paramMap, billid, bankDyObj);
            // 保存回单xbrl数据
            executeSaveBankXbrlData(insertBankXbrlList, billid);
        } catch (Exception e) {
            // Nothing is deleted when building fails, since the delete only runs in
            // executeSaveBankXbrlData.
            LOGGER.error("保存回单xbrl文件失败", e);
        }
    }

    /**
     * 保存bank数据
     */
    private void executeSaveBankXbrlData(List<DynamicObject> insertBankXbrlList, String billid) {
        // Delete and insert share one new transaction, so a failed save rolls back the delete and
        // the old records stay.
        try (TXHandle requiresNew = TX.requiresNew();) {
            try {
                // An empty billid skips the delete, so the new records are added next to any old
                // ones.
                if (!billid.isEmpty()) {
                    QFilter deleteFilter = new QFilter("bankuniqueno", "=", billid);
                    DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{deleteFilter});
                }
                //如果可以插入数据则插入数据
                if (!insertBankXbrlList.isEmpty()) {
                    // Saved in one call after the delete.
                    SaveServiceHelper.save(insertBankXbrlList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // markRollback undoes the delete; closing the handle ends the transaction.
                requiresNew.markRollback();
                LOGGER.error("保存回单xbrl文件失败 : ", e);
            }
        }
    }

    /**
     * 构建银行xbrl data
     */
    private List<DynamicObject> buildBankXbrlData(List<JSONObject> bankXbrlList, Map<String, Object> paramMap, String billid, DynamicObject bankDyObj) throws Exception {

        // One record per receivexbrl entry.
        List<DynamicObject> insertDataList = new ArrayList<>(bankXbrlList.size());
        for (JSONObject bankXbrl : bankXbrlList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_xbrlfile");
            // operatetype and archivedsource are set as chars '2' and '1', while deallogic is the
            // string "2"; the invoice variant uses deallogic "1".
            dynamicObject.set("operatetype", '2');
            // fileid links the record to the receipt; 0 when no receipt is given.
            dynamicObject.set("fileid", bankDyObj == null ? 0 : bankDyObj.getLong("id"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
            dynamicObject.set("bankuniqueno", billid);
            // 凭证名称
            String xbrlName = bankXbrl.getString("receivexbrlname");

            // A nameless entry gets no source name or classify.
            if (StringUtils.isNotEmpty(xbrlName)) {
                dynamicObject.set("srcfilename", xbrlName);
                // 根据规则处理档案分类
                String classify = getClassify(xbrlName);
                dynamicObject.set("voucherclassify", classify);
            }
            // deallogic "2" separates receipt records from invoice records, which use "1".
            dynamicObject.set("deallogic", "2");
            dynamicObject.set("archivedsource", '1');
            // 时间
            if (bankDyObj != null) {
                // Times, people and org are copied from the receipt only when one is given.
                dynamicObject.set("createtime", bankDyObj.get("fpy_createtime"));
                dynamicObject.set("modifytime", bankDyObj.get("fpy_modifytime"));
                dynamicObject.set("preparer", bankDyObj.getString("fpy_creator"));
                dynamicObject.set("reviser", bankDyObj.getString("fpy_modifier"));
                dynamicObject.set("org", bankDyObj.get("org"));
            }
            // Uploads the file and also sets eafc_file_size on the record.
            String fileUrl = uploadXbrlFile(paramMap, bankXbrl, dynamicObject);
            dynamicObject.set("xbrlurl", fileUrl);
            insertDataList.add(dynamicObject);
        }
        return insertDataList;
    }

    /**
     * Returns the part of the name before the first underscore, or the whole name when it has
     * none: a_b_c.xml gives a, abc.xml gives abc.xml. name must not be null.
     */
    public static String getClassify(String name) {
        // 根据规则处理档案分类
        int underscoreIndex = name.indexOf("_");
        // The first underscore counts, not the last.
        if (underscoreIndex != -1) {
            return name.substring(0, underscoreIndex);
        }
        return name;
    }

    /**
     * 上传xbrl文件
     */
    private static String uploadXbrlFile(Map<String, Object> paramMap, JSONObject xbrl, DynamicObject xbrlObj) throws Exception {
        // Fetches the XBRL bytes with getXbrlBuffer, records their size on xbrlObj, and uploads
        // them to the batch archive directory under receivexbrlname. With no businessTypeDto in
        // paramMap nothing is uploaded and "" is returned. Errors are logged and rethrown, so
        // buildBankXbrlData and buildInvoiceXbrlData stop on the first failed file.
        LOGGER.info("uploadXbrlFile文件参数, paramMap:{}", paramMap);
        InputStream inputStream = null;
        String fileUrl = "";
        try {
            // May return an empty array when the entry has neither a URL nor base64 data.
            byte[] buffer = getXbrlBuffer(paramMap, xbrl, xbrlObj);
            inputStream = new ByteArrayInputStream(buffer);
            // available() of a byte-array stream is the full byte count, 0 for an empty buffer.
            int fileSize = inputStream.available();
            xbrlObj.set("eafc_file_size", fileSize);
            //获取档案分类对应的档案路径
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            // The archive path needs the business code, so no typeDto means no upload.
            if (typeDto != null) {
                //文件服务器的存储路径
                String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(xbrl.getString("receivexbrlname"));
                // The stored name is receivexbrlname as sent, while the path uses it with special
                // characters replaced.
                FileItem fileItem = new FileItem(xbrl.getString("receivexbrlname"), path, inputStream);
                fileUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            }
        } catch (Exception e) {
            LOGGER.error("上传xbrl文件失败", e);
            // Rethrown after logging so the caller's catch sees the failure.
            throw e;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常", e);
                }
            }
        }
        return fileUrl;
    }

    /**
     * 获取xbrl文件内容
     */
    private static byte[] getXbrlBuffer(Map<String, Object> paramMap, JSONObject bankXbrl, DynamicObject xbrlDynamicObject) throws Exception {
        // Resolves receivexbrlurl by its shape, checked in this order: a temp-file cache key
        // containing configKey= that exists in the cache; an http or https URL; a URL carrying
        // tenantId= and accountId=, fetched from the matching remote file server with an access
        // token; anything else, read from the attachment file service and required to exist. With
        // no URL, filebase64 is decoded and stored on the record. With neither, an empty array is
        // returned.
        byte[] buffer = new byte[0];
        // The source URL is also saved on the record as srcxbrlurl.
        String srcXbrlUrl = bankXbrl.getString("receivexbrlurl");
        if (StringUtils.isNotEmpty(srcXbrlUrl)) {
            LOGGER.info("开始上传xbrl文件,文件名:{},路径:{}", bankXbrl.get("receivexbrlname"), srcXbrlUrl);
            xbrlDynamicObject.set("srcxbrlurl", bankXbrl.get("receivexbrlurl"));
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The cache entry is removed after reading, so the same cache URL can be read only
            // once.
            if (srcXbrlUrl.contains("configKey=") && tempFileCache.exists(srcXbrlUrl)) {
                buffer = FileUtils.getByte(tempFileCache.getInputStream(srcXbrlUrl));
                tempFileCache.remove(srcXbrlUrl);
            } else if (srcXbrlUrl.startsWith("http")) {
                // The whole response is copied into memory.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                URL url = new URL(srcXbrlUrl);
                DataInputStream dis = new DataInputStream(url.openStream());
                try {
                    IOUtils.copy(dis, bos);
                } finally {
                    dis.close();
                }
                buffer = bos.toByteArray();
            } else if (srcXbrlUrl.contains("tenantId=") && srcXbrlUrl.contains("accountId=")) {
                // eafc_im_fs with eafc_fs_type "3" holds the remote server connections; a missing
                // one throws with a configuration message.
                DynamicObject fsDynamicObject = BusinessDataServiceHelper.loadSingle("eafc_im_fs", new QFilter[]{new QFilter("eafc_fs_type", "=", "3")});
                if (fsDynamicObject == null) {
                    throw new Exception(ResManager.loadKDString("未在文件服务器中配置苍穹文件服务器", "FileHandleServiceImpl_1", "eafc-collect"));
                }
                // tenantId and accountId are read from the URL's query parameters.
                Map<String, String> params = HttpUtil.extractParams(srcXbrlUrl);
                DynamicObjectCollection collection = fsDynamicObject.getDynamicObjectCollection("eafc_entryentity");
                // The first connection row whose tenant and account both match supplies the base
                // URL and the credentials for the token.
                List<DynamicObject> collect = collection.stream().filter(item -> params.get("tenantId").equals(item.getString("eafc_tenantid")) && params.get("accountId").equals(item.getString("eafc_accountid"))).collect(Collectors.toList());
                if (collect.isEmpty()) {
                    throw new Exception(ResManager.loadKDString("未在苍穹文件服务器的连接配置中配置该租户和数据中心,租户ID:", "FileHandleServiceImpl_2", "eafc-collect") + params.get("tenantId") + ResManager.loadKDString(",数据中心ID:", "FileHandleServiceImpl_3", "eafc-collect") + params.get("accountId"));
                }
                DynamicObject dynamicObject = collect.get(0);
                String downloadUrl;
                // A URL that has its own configKey is appended to the base URL as is; otherwise it
                // becomes the path parameter of attachment/download.do. Either way the token goes
                // in access_token.
                if (params.containsKey("configKey")) {
                    downloadUrl = String.format("%s/%s&access_token=%s", dynamicObject.getString("eafc_erpurl"), srcXbrlUrl, CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"), dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl")));
                } else {
                    downloadUrl = String.format("%s/attachment/download.do?path=%s&access_token=%s", dynamicObject.getString("eafc_erpurl"), srcXbrlUrl, CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"), dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl")));
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                URL url = new URL(downloadUrl);
                DataInputStream dis = new DataInputStream(url.openStream());
                try {
                    IOUtils.copy(dis, bos);
                } finally {
                    dis.close();
                }
                buffer = bos.toByteArray();
            } else {
                // Stored files must exist; a missing one throws with its path.
                if (FileServiceFactory.getAttachmentFileService().exists(srcXbrlUrl)) {
                    //获取文件流转成byte
                    buffer = FileUtils.getByte(FileServiceFactory.getAttachmentFileService().getInputStream(srcXbrlUrl));
                } else {
                    LOGGER.info("文件不存在:" + srcXbrlUrl);
                    throw new Exception(ResManager.loadKDString("文件不存在:", "AbstractBusinessService_23", "eafc-collect") + srcXbrlUrl);
                }
            }
        } else if (StringUtil.isNotEmpty(bankXbrl.get("filebase64"))) {
            // The base64 text is kept on the record as well as decoded.
            String filebase64 = bankXbrl.getString("filebase64");
            xbrlDynamicObject.set("base64", filebase64);
            // Base64.decodeBase64 from commons-codec decodes the text into the file bytes.
            buffer = Base64.decodeBase64(filebase64);
        }
        return buffer;
    }

    /**
     * receivexbrl-list 中的 receivexbrl，字段可能是对象或者数组，此方法可解析两种情况
     */
    private List<JSONObject> getBankXbrlList(Map<String, Object> xmlDataMap) {
        // A missing node serialises to "null" and parses to null, so the list stays empty.
        JSONObject receiveXbrlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("receivexbrl-list")));
        // One receivexbrl object or an array of them is accepted.
        List<JSONObject> receiveXbrlList = new ArrayList<>(10);
        // Any other shape leaves the list empty.
        if (StringUtil.isNotEmpty(receiveXbrlJson) && receiveXbrlJson.containsKey("receivexbrl")) {
            if (receiveXbrlJson.get("receivexbrl") instanceof JSONArray) {
                receiveXbrlList = JSONObject.parseArray(JSON.toJSONString(receiveXbrlJson.get("receivexbrl")), JSONObject.class);
            } else if (receiveXbrlJson.get("receivexbrl") instanceof JSONObject) {
                JSONObject receiveXbrObj = receiveXbrlJson.getJSONObject("receivexbrl");
                receiveXbrlList.add(receiveXbrObj);
            }
        }
        return receiveXbrlList;
    }

    /**
     * 保存发票xbrl文件
     */
    public void insertInvoiceXbrl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject) {
        // Stores the receivexbrl files nested under each invoice of invoice-list as eafc_xbrlfile
        // records with deallogic "1", linked by serial number to the eafc_invoice found for it.
        // Errors are logged only.
        Set<String> serialNoSet = new HashSet<>(10);
        try {
            // Invoice entries come from invoice-list, in either single or array form.
            List<JSONObject> invoiceXmlList = getInvoiceXmlList(xmlDataMap);
            // getInvoiceMap also fills serialNoSet, which later limits the delete.
            Map<String, DynamicObject> invoiceMap = getInvoiceMap(invoiceXmlList, serialNoSet);
            // Every file is uploaded before anything is deleted.
            List<DynamicObject> insertData = buildInvoiceXbrlData(paramMap, invoiceXmlList, invoiceMap, dynamicObject);
            // Old records matching the serial numbers and file names are replaced in one new
            // transaction.
            executeSaveInvoiceXbrlData(serialNoSet, insertData);
            LOGGER.info("保存发票xbrl文件成功");
        } catch (Exception e) {
            LOGGER.error("保存发票xbrl文件失败", e);
        }

    }

    /**
     * 构建发票xbrl data
     */
    private static List<DynamicObject> buildInvoiceXbrlData(Map<String, Object> paramMap, List<JSONObject> invoiceXmlList, Map<String, DynamicObject> invoiceMap, DynamicObject dynamicObject) throws Exception {
        // Invoices without a receivexbrl-list or without a serial number are skipped. An invoice
        // not yet in eafc_invoice still gets its records, with fileid 0. Times, people and org
        // come from dynamicObject, which must not be null.
        List<DynamicObject> insertData = new ArrayList<>(10);
        for (JSONObject invoiceXml : invoiceXmlList) {
            // Invoices without nested XBRL files add nothing.
            if (StringUtil.isEmpty(invoiceXml.get("receivexbrl-list"))) {
                continue;
            }
            JSONObject receiveXbrlJson = JSONObject.parseObject(JSON.toJSONString(invoiceXml.get("receivexbrl-list")));
            List<JSONObject> receiveXbrlList = new ArrayList<>(10);
            if (StringUtil.isNotEmpty(receiveXbrlJson) && receiveXbrlJson.containsKey("receivexbrl")) {
                if (receiveXbrlJson.get("receivexbrl") instanceof JSONArray) {
                    receiveXbrlList = JSONObject.parseArray(JSON.toJSONString(receiveXbrlJson.get("receivexbrl")), JSONObject.class);
                } else if (receiveXbrlJson.get("receivexbrl") instanceof JSONObject) {
                    JSONObject receiveXbrObj = receiveXbrlJson.getJSONObject("receivexbrl");
                    receiveXbrlList.add(receiveXbrObj);
                }
            }
            // Both key spellings of the serial number are accepted.
            String serialNo = StringUtil.defaultIfBlank(invoiceXml.getString("serialNo"), invoiceXml.getString("serialno"));
            if (StringUtil.isEmpty(serialNo)) {
                LOGGER.error("发票流水号不存在");
                continue;
            }
            // The record found by serial number in getInvoiceMap, or null.
            DynamicObject invoiceData = invoiceMap.get(serialNo);
            for (JSONObject receiveXbrl : receiveXbrlList) {
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_xbrlfile");
                newDynamicObject.set("operatetype", '2');
                // fileid ties the record to the invoice.
                newDynamicObject.set("fileid", invoiceData == null ? 0 : invoiceData.getLong("id"));
                newDynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
                newDynamicObject.set("serialno", serialNo);
                // 凭证名称
                String xbrlName = receiveXbrl.getString("receivexbrlname");

                if (StringUtils.isNotEmpty(xbrlName)) {
                    newDynamicObject.set("srcfilename", xbrlName);
                    // 根据规则处理档案分类
                    String classify = getClassify(xbrlName);
                    newDynamicObject.set("voucherclassify", classify);
                }
                // deallogic "1" separates invoice records from receipt records, which use "2".
                newDynamicObject.set("deallogic", "1");
                newDynamicObject.set("archivedsource", '1');
                // 时间
                newDynamicObject.set("createtime", dynamicObject.getDate("fpy_createtime"));
                // The time fields come from the bill, not from the invoice.
                newDynamicObject.set("modifytime", dynamicObject.getDate("fpy_modifytime"));
                newDynamicObject.set("preparer", dynamicObject.getString("fpy_creator"));
                newDynamicObject.set("reviser", dynamicObject.getString("fpy_modifier"));
                newDynamicObject.set("org", dynamicObject.get("org"));
                // A failed upload throws and ends the whole build.
                String fileUrl = uploadXbrlFile(paramMap, receiveXbrl, newDynamicObject);
                newDynamicObject.set("xbrlurl", fileUrl);
                insertData.add(newDynamicObject);
            }
        }
        return insertData;
    }

    /**
     * 引用发票流水号保存
     */
    public static void insertInvoiceBySerialNo(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject, String formId) {
        // Writes one relation row into formId for each refInvoice-list invoice that has a serial
        // number. Only eafc_voucher_invoice and eafc_bill_invoice get their fields set.
        // eafc_invoiceid is filled only when an invoice with that serial number already exists in
        // eafc_invoice. All rows are saved in one call; errors are logged only.
        List<JSONObject> invoiceXmlList = new ArrayList<>();
        // The list node is logged as parsed.
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("refInvoice-list")));
        try {
            LOGGER.info("开始保存发票关联关系，refInvoice-list：{}", invoiceXmlJson);
            if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
                if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                    invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
                } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                    JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                    invoiceXmlList.add(xmlInvoiceListDTO);
                }
                // The package's billid is stored as the voucher or bill number on each row.
                Object billid = xmlDataMap.get("billid");
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                for (int j = 0; j < invoiceXmlList.size(); j++) {
                    JSONObject invoiceJson = invoiceXmlList.get(j);
                    // Both key spellings of the serial number are accepted.
                    String serialNo = StringUtil.defaultIfBlank(invoiceJson.getString("serialNo"), invoiceJson.getString("serialno"));
                    if (!StringUtil.isEmpty(serialNo)) {
                        // The row is created for any formId, but only the two known forms get
                        // fields.
                        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                        // The two forms store the same facts in differently named fields.
                        if ("eafc_voucher_invoice".equals(formId)) {
                            newDynamicObject.set("eafc_voucherid", dynamicObject.getLong("id"));
                            newDynamicObject.set("eafc_voucherno", billid != null ? billid.toString() : null);
                            newDynamicObject.set("eafc_invoice_serialno", serialNo);
                            newDynamicObject.set("eafc_createtime", new Date());
                            newDynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        } else if ("eafc_bill_invoice".equals(formId)) {
                            newDynamicObject.set("eafc_billid", dynamicObject.getLong("id"));
                            newDynamicObject.set("eafc_textfield", billid != null ? billid.toString() : null);
                            newDynamicObject.set("eafc_textfield1", serialNo);
                            newDynamicObject.set("eafc_timefield", new Date());
                            newDynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        }
                        // An existence check comes before loading the invoice's id.
                        boolean exists = QueryServiceHelper.exists("eafc_invoice", new QFilter("serial_no", "=", serialNo).toArray());
                        if (exists) {
                            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("eafc_invoice", "id", new QFilter("serial_no", "=", serialNo).toArray());
                            newDynamicObject.set("eafc_invoiceid", invoiceObj.getLong("id"));
                        }
                        dynamicObjects.add(newDynamicObject);
                    }
                }
                // Saved in one call after the loop.
                if (dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存发票关系表失败", e);
        }
    }

    /**
     * 获取发票Map
     */
    private static Map<String, DynamicObject> getInvoiceMap(List<JSONObject> invoiceXmlList, Set<String> serialNoSet) {
        // Collects the serial number of each invoice (either key spelling) into serialNoSet, which
        // the caller reuses for the delete, and loads matching eafc_invoice records keyed by
        // serial_no. A serial number with no record is absent from the map; two records with one
        // serial number leave the last loaded.
        Map<String, DynamicObject> invoiceMap = new HashMap<>(invoiceXmlList.size());
        if (!invoiceXmlList.isEmpty()) {
            for (JSONObject jsonObject : invoiceXmlList) {
                // A blank serial number under both spellings adds the default value of
                // defaultIfBlank to the set.
                String serialNo = StringUtil.defaultIfBlank(jsonObject.getString("serialNo"), jsonObject.getString("serialno"));
                serialNoSet.add(serialNo);
            }
            // One query for all serial numbers.
            QFilter filter = new QFilter("serial_no", "in", serialNoSet);
            // Only id, archive org and serial number are loaded.
            DynamicObject[] invoiceDys = BusinessDataServiceHelper.load("eafc_invoice", "id, eafc_arcorg, serial_no", new QFilter[]{filter});
            if (invoiceDys != null) {
                for (DynamicObject invoiceDy : invoiceDys) {
                    invoiceMap.put(invoiceDy.getString("serial_no"), invoiceDy);
                }
            }
        }
        return invoiceMap;
    }

    /**
     * description 获取解析好的发票列表
     *
     * @param xmlDataMap 解析好的xml数据
     * @return java.util.List<com.alibaba.fastjson.JSONObject>
     */
    private static List<JSONObject> getInvoiceXmlList(Map<String, Object> xmlDataMap) {
        // Same single-or-array parsing used elsewhere, over invoice-list.
        List<JSONObject> invoiceXmlList = new ArrayList<>(10);
        // A missing node serialises to "null" and parses to null, so the list stays empty.
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
        if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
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
        // Runs in a new transaction that finally closes. Nothing is deleted or saved when
        // insertData is empty.
        TXHandle tx = TX.requiresNew();
        try {
            if (!insertData.isEmpty()) {
                // Names of the new files, used to limit the delete.
                Set<String> fileNameSet = insertData.stream().map(v -> v.getString("srcfilename")).collect(Collectors.toSet());
                if (!serialNoSet.isEmpty()) {
                    // Old records are deleted only where both serial number and source file name
                    // are in the new sets, so files of the same invoice with other names survive.
                    QFilter deleteFilter = new QFilter("serialno", "in", serialNoSet);
                    deleteFilter.and("srcfilename", "in", fileNameSet);
                    DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{deleteFilter});
                }
                // Saved in the same transaction as the delete.
                SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // The rollback undoes the delete when the save fails.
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

        // Copies the attachments listed in a fetched invoice into the batch archive directory and
        // adds them to billObj's file entry as type 2 rows, in memory only. Runs only when config
        // eafc_rim_attachment is "true" and no argument is null.
        if (!"true".equals(ConfigHelper.getValue("eafc_rim_attachment"))) {
            return;
        }
        // Without billObj or the flag nothing can be recorded, so nothing is copied.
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
                    // The flag is set to true as soon as an attachment is processed, and back to
                    // false below if any step fails; rows added before the failure stay and later
                    // attachments are skipped.
                    isSynAttByFp.set(true);
                    DynamicObject fileDynamicObject = new DynamicObject(objectType);
                    JSONObject attachObj = attachments.getJSONObject(i);
                    String localUrl = attachObj.getString("localUrl");
                    String attachName = attachObj.getString("attachName");
                    // realPath is what the file service opens; the stored file name is derived
                    // from it.
                    String realPath = fileService.getFileServiceExt().getRealPath(localUrl);
                    String fileName = FileUtils.getFileName(fileService.getFileServiceExt().getRealPath(localUrl));
                    // Path is the batch archive directory from batch, period as yyyyMMdd, account
                    // book number and business code, plus the cleaned file name.
                    String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(fileName);
                    String fileSign;
                    // The row name is attachName when present, otherwise the stored file name.
                    if (StringUtil.isNotBlank(attachName)) {
                        fileSign = attachName;
                    } else {
                        fileSign = fileName;
                    }
                    // Read once into memory; separate streams over the bytes feed the hash and the
                    // upload.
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
                    // Attachments of an invoice are never the main file.
                    fileDynamicObject.set("eafc_fileType", 2);
                    fileDynamicObject.set("eafc_filename", fileSign);
                    fileDynamicObject.set("eafc_fileurl", fileUrl);
                    fileDynamicObject.set("eafc_file_createtime", new Date());
                    fileDynamicObject.set("eafc_file_updatetime", new Date());
                    fileDynamicObject.set("eafc_filehash", sha256Code);
                    fileDynamicObject.set("eafc_decimalfield", bytes.length);
                    fileDynamicObject.set("eafc_file_source", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect"));
                    String createTimeStr = DateUtils.getDate("yyyyMMdd");
                    // Same per-day counter and code format as insertAppend.
                    long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
                    cache.expireAfter("attachment_serial" + createTimeStr, 86400);
                    fileDynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s", ((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"), createTimeStr, String.format("%06d", serial)));
                    fileDynamicObject.set("fpy_collect_type", "1");
                    objectCollection.add(fileDynamicObject);
                }
            }
        } catch (Exception e) {
            // Only logged, so the invoice itself is still linked by the caller.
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
        // eafc_inv_relbusconfig holds JSON with four parallel arrays: num, name, val and type. For
        // the first index i where num[i] equals busNum and the package field named name[i] equals
        // val[i], type[i] is returned as an int. Example: num [X], name [kind], val [out], type
        // [2] gives 2 for business X when the package's kind is "out". No config, no match or a
        // parse error gives 0.
        String relBusConfig = ConfigHelper.getValue("eafc_inv_relbusconfig");
        int type = 0;
        // No config allows every channel.
        if (StringUtil.isEmpty(relBusConfig)) {
            return type;
        }
        JSONObject relBusConfigJson = new JSONObject();
        try {
            relBusConfigJson = JSONObject.parseObject(relBusConfig);
            // The arrays are matched by index, so they must be the same length.
            JSONArray numArray = relBusConfigJson.getJSONArray("num");
            for (int i = 0; i < numArray.size(); i++) {
                String tmpBusNum = numArray.getString(i);
                // Several rules may share a business number; the first whose field matches wins.
                if (StringUtil.equals(busNum, tmpBusNum)) {
                    String tmpName = relBusConfigJson.getJSONArray("name").getString(i);
                    String tmpVal = relBusConfigJson.getJSONArray("val").getString(i);
                    String tmpType = relBusConfigJson.getJSONArray("type").getString(i);
                    // A rule with a blank name, value or type is ignored.
                    if (StringUtil.isNotBlank(tmpName) && StringUtil.isNotBlank(tmpVal) && StringUtil.isNotBlank(tmpType)) {
                        Object xmlTmpName = xmlDataMap.get(tmpName);
                        // The field value must equal val[i] as a String, so a non-text value never
                        // matches.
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
        // Saves or updates the invoice through InvoiceService.saveInsideInvoice and writes the
        // returned invoiceId back into invoiceJson. With a non-zero id it finds or creates the
        // relation row for PZ in eafc_voucher_invoice by voucherId, or for DY in eafc_bill_invoice
        // by billId, and sets its fields. Rows go into the caller's lists and are saved by the
        // caller. Other business type numbers, or an id of 0, get no relation row.
        InvoiceService invoiceService = new InvoiceService();
        // Saving the invoice happens here, before any relation row is saved.
        JSONObject saveInvoiceJson = invoiceService.saveInsideInvoice(invoiceJson);
        invoiceJson.put("invoiceId", saveInvoiceJson.get("invoiceId"));
        // getLongValue treats a missing id as 0, so no relation row is built.
        if (saveInvoiceJson.getLongValue("invoiceId") != 0) {
            QFilter qFilter = new QFilter("eafc_invoiceid", "=", saveInvoiceJson.get("invoiceId"));
            //凭证创建关联表数据
            if ("PZ".equals(typeDto.getNumber())) {
                // Existing rows are found by invoice and voucher id, so linking again updates the
                // same row.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),
                        new QFilter[]{qFilter, new QFilter("eafc_voucherid", "=", xmlDataMap.get("voucherId"))});
                // New rows go to the save list and found rows to the update list; both lists are
                // saved by the caller.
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
                // Existing rows are found by invoice and bill id.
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

    /**
     * 新增单据关联关系接口，主要为单据和凭证两两，凭证和回单两两
     *
     * @param xmlRefbillDTO
     * @param xmlDataMap
     * @param paramMap
     */
    private void insertRelation(XmlRefbillDTO xmlRefbillDTO, Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        // Writes one relation row for a refbill. The table is chosen from the refbill's doctype,
        // the business type number or businessType value, and which of billId, bankId, voucherId
        // or customId the package carries. Each branch looks up a row by the pair of numbers and
        // updates it, or creates one. The voucher, bill and receipt branches hold a distributed
        // lock around lookup and save so two threads linking the same pair cannot both insert; the
        // custom and relation branches take no lock. Errors are logged and swallowed.
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // The package's own billid becomes the source side of every row below.
            xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
            //业务系统的凭证与回单之间建立关联关系
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                //业务单据回单凭证关联表
                if (null != xmlDataMap.get("billId")) {
                    // Key is <voucher no>-<bill no>; the srcVoucher branch orders its key the same
                    // way, so linking a pair from either side takes the same lock.
                    String lockKeyRefBill = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    DLock lockRefBill = DLock.create(lockKeyRefBill);
                    try {
                        lockRefBill.lock();
                        // Looked up by voucher number and bill number.
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"), filter.toArray());
                        // A found row is updated in place below.
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        } else {
                            //不为空，且已接收失败数据补关联关系，只返回，不更新数据
                            if (xmlDataMap.containsKey("receiveFailSaveRelation")) {
                                // When the row exists and the package carries
                                // receiveFailSaveRelation, the existing link is left untouched;
                                // finally still releases the lock.
                                return;
                            }
                        }
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        // isDirect defaults to "1" and the upstream bill number to "" when not
                        // sent.
                        dynamicObject.set("eafc_is_direct", xmlRefbillDTO.getIsDirect() != null ? xmlRefbillDTO.getIsDirect() : "1");
                        dynamicObject.set("eafc_upstream_bill_no", xmlRefbillDTO.getUpstreamBillNo() != null ? xmlRefbillDTO.getUpstreamBillNo() : "");
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        // Released in finally, so an exception between lock and save cannot leave
                        // it held.
                        lockRefBill.unlock();
                    }
                    // A bill package ends here, so the bank branch below runs only when billId is
                    // absent.
                    return;
                }
                //回单凭证关联表
                if (null != xmlDataMap.get("bankId")) {
                    // Key is <voucher no>-<receipt no>, the same form the bankReturn branch builds
                    // from the other side.
                    String lockKeyBankReceipt = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    DLock lockBankReceipt = DLock.create(lockKeyBankReceipt);
                    try {
                        lockBankReceipt.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        lockBankReceipt.unlock();
                    }
                }
                //单据之间建立关联关系
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype()) && ("PZ".equals(businessTypeDto.getNumber()) || "HD".equals(businessTypeDto.getNumber()))) {
                //单据与业务单据关联关系，凭证生成单据关联表
                if (null != xmlDataMap.get("voucherId")) {
                    // Applies only to PZ or HD business types; for DY, srcVoucher falls to the
                    // eafc_bill_relation branch. Key is <voucher no>-<bill no>, matching the
                    // voucher branch.
                    String lockKeyVoucherBill = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    DLock lockVoucherBill = DLock.create(lockKeyVoucherBill);
                    try {
                        lockVoucherBill.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        }
                        dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        dynamicObject.set("eafc_is_direct", xmlRefbillDTO.getIsDirect() != null ? xmlRefbillDTO.getIsDirect() : "1");
                        dynamicObject.set("eafc_upstream_bill_no", xmlRefbillDTO.getUpstreamBillNo() != null ? xmlRefbillDTO.getUpstreamBillNo() : "");
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockVoucherBill.unlock();
                    }
                } else if (null != xmlDataMap.get("bankId")) {
                    //单据与回单关联关系
                    String lockKeyBillRece = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    // Key is <bill no>-<receipt no>, matching the bankReturn branch with billId.
                    DLock lockBillRece = DLock.create(lockKeyBillRece);
                    try {
                        lockBillRece.lock();
                        QFilter filter = new QFilter("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        lockBillRece.unlock();
                    }
                }
                //回单与业务建立关联关系
            } else if ("bankReturn".equals(xmlRefbillDTO.getDoctype())) {
                //凭证与回单之间的关联关系
                if (null != xmlDataMap.get("voucherId")) {
                    // Key is <voucher no>-<receipt no>, matching the voucher branch with bankId.
                    String lockKeyVouRe = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    DLock lockVouRe = DLock.create(lockKeyVouRe);
                    try {
                        lockVouRe.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockVouRe.unlock();
                    }
                } else if (null != xmlDataMap.get("billId")) {
                    //单据与回单关联关系
                    String lockKeyBillRece = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    // Key is <bill no>-<receipt no>, matching the srcVoucher branch with bankId.
                    DLock lockBillRece = DLock.create(lockKeyBillRece);
                    try {
                        lockBillRece.lock();
                        QFilter filter = new QFilter("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockBillRece.unlock();
                    }
                }
            } else if ("upperSrcVoucher".equals(xmlRefbillDTO.getDoctype()) && businessTypeDto.getBusinessType() >= 500) {
                //自定义类型与业务类型数据之间建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_org", "=", paramMap.get("orgId"));
                // Business types from 500 up use eafc_bill_custom, and the lookup also includes
                // the org id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_custom", EafcUtil.getAllFieldSql("eafc_bill_custom"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_custom");
                }
                // Written with paramMap's org value.
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_billid", xmlDataMap.get("customId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增自定义单据与业务单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperSrcVoucher".equals(xmlRefbillDTO.getDoctype()) || "srcVoucher".equals(xmlRefbillDTO.getDoctype()) && "DY".equals(businessTypeDto.getNumber())) {
                //单据与单据建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                // Because && binds tighter than ||, this branch takes every upperSrcVoucher not
                // caught above and srcVoucher only for DY.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperVoucher".equals(xmlRefbillDTO.getDoctype())) {
                //凭证与凭证建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                // Voucher-to-voucher links share eafc_bill_relation with bill links, storing the
                // voucher id as eafc_billid.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_billid", xmlDataMap.get("voucherId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperCustomBill".equals(xmlRefbillDTO.getDoctype())) {
                //自定义单据与自定义关联关系
                if (businessTypeDto.getBusinessType() >= 500) {
                    //自定义与自定义
                    QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                            .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                            .and("eafc_org", "=", paramMap.get("orgId"));
                    // Business types from 500 up link two custom bills in eafc_custom_custom; type
                    // 3 uses eafc_bill_custom; other values write nothing.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_custom_custom", EafcUtil.getAllFieldSql("eafc_custom_custom"), filter.toArray());
                    if (null == dynamicObject) {
                        //为空，新增单据关联数据
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_custom_custom");
                    }
                    dynamicObject.set("eafc_org", paramMap.get("org"));
                    dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                    dynamicObject.set("eafc_cusbillid", xmlDataMap.get("customId"));
                    dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                    dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                    dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                    dynamicObject.set("eafc_createdate", new Date());
                    dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                    SaveServiceHelper.saveOperate("eafc_custom_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                    LOGGER.info("新增自定义单据与自定义单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                } else if (businessTypeDto.getBusinessType() == 3) {
                    //业务类型与自定义
                    QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                            .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                            .and("eafc_org", "=", paramMap.get("orgId"));
                    // Business type 3 links a bill to a custom bill, storing billId.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_custom", EafcUtil.getAllFieldSql("eafc_bill_custom"), filter.toArray());
                    if (null == dynamicObject) {
                        //为空，新增单据关联数据
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_custom");
                    }
                    dynamicObject.set("eafc_org", paramMap.get("org"));
                    dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                    dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                    dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                    dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                    dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                    dynamicObject.set("eafc_createdate", new Date());
                    dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                    SaveServiceHelper.saveOperate("eafc_bill_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                    LOGGER.info("新增业务单据与自定义单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                }
            }
        } catch (Exception e) {
            // Every failure in a branch is logged here and not passed on.
            LOGGER.error("新增关联失败", e);
        }
    }

    /**
     * 新增关联发票
     */
    private void insertInvoiceRelation(XmlRefbillDTO xmlRefbillDTO, Map<String,Object> xmlDataMap,Map<String,Object> paramMap) {
        // Upserts a link between the refbill's billid and the package's serialNo and invoiceId.
        // doctype voucher writes eafc_voucher_invoice; srcVoucher writes eafc_bill_invoice, whose
        // eafc_textfield and eafc_textfield1 hold the bill number and serial number; other
        // doctypes write nothing. No lock is taken; errors are logged only.
        try {
            // The serial number comes from the package, so every refbill links to the same
            // invoice.
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                QFilter qFilter = new QFilter("eafc_voucherno", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_invoice_serialno", "=", xmlDataMap.get("serialNo"));

                // An existing row for the same voucher number and serial number is updated instead
                // of duplicated.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),qFilter.toArray());
                if(null == dynamicObject){
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                }
                dynamicObject.set("eafc_voucherno",xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_invoiceid",xmlDataMap.get("invoiceId"));
                dynamicObject.set("eafc_invoice_serialno", xmlDataMap.get("serialNo"));
                dynamicObject.set("eafc_source_system",xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum",paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_voucher_invoice", new DynamicObject[]{dynamicObject},OperateOption.create());
                LOGGER.info("新增关联，eafc_voucherno：{}，eafc_invoice_serialno:{}",xmlRefbillDTO.getBillid(),xmlDataMap.get("serialNo"));
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype())) {
                // In eafc_bill_invoice the bill number and serial number sit in text fields.
                QFilter qFilter = new QFilter("eafc_textfield", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_textfield1", "=", xmlDataMap.get("serialNo"));

                // An existing row for the same pair is updated.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"),qFilter.toArray());
                if(null == dynamicObject){
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                }
                dynamicObject.set("eafc_textfield",xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_invoiceid",xmlDataMap.get("invoiceId"));
                dynamicObject.set("eafc_textfield1", xmlDataMap.get("serialNo"));
                dynamicObject.set("eafc_source_system",xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum",paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_bill_invoice", new DynamicObject[]{dynamicObject},OperateOption.create());
                LOGGER.info("新增关联，eafc_textfield：{}，eafc_textfield1:{}",xmlRefbillDTO.getBillid(),xmlDataMap.get("serialNo"));
            }
        } catch (Exception ex){
            LOGGER.error("新增关联发票失败",ex);
        }
    }

    /**
     * 保存归档详细日志
     */
    public void saveDetailLog( Map<String,Object> xmlDataMap,
                               Map<String,Object> paramMap,
                               StringBuilder logString,
                               String rearchflag) {

        // Creates one eafc_archive_detail_log record for this package and saves it. Its outcome
        // fields come from rearchflag, the business type and the text gathered in logString. A
        // failure is logged and flagged by putting saveDetailLogFailed into paramMap instead of
        // throwing.
        try {

            // typeDto's number chooses which checks run below.
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            // A new record every call; earlier logs of the same bill are not updated.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            // 0 when the package has no base bill id.
            dynamicObject.set("eafc_billid", xmlDataMap.get("baseBillId") != null ? xmlDataMap.get("baseBillId"): 0L);
            dynamicObject.set("eafc_business",xmlDataMap.get("business"));
            dynamicObject.set("eafc_arcorg",xmlDataMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org",xmlDataMap.get("generalOrg"));
            dynamicObject.set("org",xmlDataMap.get("orgId"));
            dynamicObject.set("eafc_book_type",xmlDataMap.get("bookType"));
            dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period",PeriodUtils.formatPeriod(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_file_code",xmlDataMap.get("fileCode"));
            dynamicObject.set("eafc_file_sign",xmlDataMap.get("fileSign"));
            dynamicObject.set("eafc_uniqueid",xmlDataMap.get("billid"));
            dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
            // 非删除操作：判定归档情况
            if (!"delete".equalsIgnoreCase(rearchflag)) {
                // Non-delete runs start at status 3 with append and refbill status 1; the checks
                // below may lower the status to 2.
                dynamicObject.set("eafc_status", "3");
                dynamicObject.set("fpy_append_status","1");
                dynamicObject.set("fpy_refbill_status","1");
                // Any logString text containing the fixed literal used in the invoice-link failure
                // messages sets refbill status 2.
                if(logString.toString().contains("关联发票")){
                    dynamicObject.set("fpy_refbill_status","2");
                }
                // 主附类关联情况判定
                if (!"FP".equals(typeDto.getNumber())) {
                    // The number of files the package listed, compared with the rows on the stored
                    // bill.
                    List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                    // With a base bill the stored file rows are checked; without one only the log
                    // text decides.
                    if (StringUtil.isNotEmpty(xmlDataMap.get("baseBillId"))) {
                        DynamicObject baseBill = null;
                        // A failed load is logged and treated like a missing bill.
                        try {
                            baseBill = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("baseBillId"), "eafc_base_bill");
                        } catch (Exception e) {
                            LOGGER.error("saveDetailLog加载eafc_base_bill失败,baseBillId:" + xmlDataMap.get("baseBillId"), e);
                        }
                        // mainCount counts type 1 rows; appendCount counts type 2 rows with no
                        // eafc_file_source, so rows added by image or invoice sync are left out.
                        if (baseBill != null) {
                            //附件集合
                            DynamicObjectCollection dynamicObjectCollection=baseBill.getDynamicObjectCollection("eafc_entryfile");
                            //主附类数量
                            long mainCount = dynamicObjectCollection.stream().filter(bill -> "1".equals(bill.getString("eafc_filetype"))).count();
                            //附类数量，不含有文件来源的数据
                            long appendCount = dynamicObjectCollection.stream().filter(bill -> "2".equals(bill.getString("eafc_filetype"))
                                            && StringUtil.isBlank(bill.getString("eafc_file_source")))
                                    .count();
                            // 主附类数量=1表示正确
                            if (mainCount == 1) {
                                // Exactly one main row gives status 2; zero or several record a
                                // main difference.
                                dynamicObject.set("eafc_status", "2");
                            } else{
                                dynamicObject.set("eafc_main_differ", 1);
                            }
                            // 附件大于1需要判断是否缺失
                            if (fileList.size() > 1) {
                                // Only packages listing more than one file are checked, and the
                                // main file is not counted. Example: 4 listed files and 2 matching
                                // rows give a difference of 1 and append status 2.
                                dynamicObject.set("eafc_append_differ", (fileList.size() - 1) - appendCount);
                                // A negative difference, with more rows than listed, leaves append
                                // status at 1.
                                if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                    dynamicObject.set("fpy_append_status","2");
                                }
                            }
                            // The refbill count for this bill is read from the cache key
                            // <batchNumber>_refbill_<billid>, and the key is removed so it does
                            // not linger after the log is written.
                            String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                            // Stored in eafc_refbill_count here, but in eafc_refbill_differ when
                            // no base bill loads.
                            dynamicObject.set("eafc_refbill_count",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                            CacheHelper.remove(CacheDbEnum.EAFC, relationBillKey);
                        } else{
                            // No stored bill counts as a missing main file, and every listed
                            // attachment beyond the first is counted as missing.
                            dynamicObject.set("eafc_main_differ", 1);
                            // 附件大于1需要判断是否缺失
                            if (fileList.size() > 1) {
                                // Example: 3 listed files give 2.
                                dynamicObject.set("eafc_append_differ", fileList.size() - 1);
                                if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                    dynamicObject.set("fpy_append_status","2");
                                }
                            }
                            // The cached refbill value goes to eafc_refbill_differ in this case.
                            String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                            dynamicObject.set("eafc_refbill_differ",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                            CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                        }
                    } else if(!(logString.toString().contains(ResManager.loadKDString("数据重复归档","AbstractBusinessService_17",
                            "eafc-collect",new Object[0]))) && !(logString.toString().contains(ResManager.loadKDString("数据已归档","AbstractBusinessService_24",
                            "eafc-collect",new Object[0])))
                    ){
                        // Without a base bill id, any text other than the repeat or
                        // already-archived messages records a missing main file.
                        dynamicObject.set("eafc_main_differ", 1);
                        // 附件大于1需要判断是否缺失
                        if (fileList.size() > 1) {
                            dynamicObject.set("eafc_append_differ",fileList.size() - 1);
                            if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                dynamicObject.set("fpy_append_status","2");
                            }
                        }
                        String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                        dynamicObject.set("eafc_refbill_differ",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                        CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                    } else{
                        // 归档情况判断
                        dynamicObject.set("eafc_status", "2");
                        // Repeat or already-archived packages get status 2 with blank
                        // sub-statuses.
                        dynamicObject.set("fpy_append_status","");
                        dynamicObject.set("fpy_refbill_status","");
                    }
                } else if("FP".equals(typeDto.getNumber())){
                    // 发票归档情况判断
                    if(StringUtil.isNotEmpty(xmlDataMap.get("invoiceId") )){
                        // FP packages are checked by their invoice file instead of the file entry.
                        DynamicObject invoice = null;
                        try {
                            invoice = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("invoiceId"), "eafc_invoice");
                        } catch (Exception e) {
                            LOGGER.error("saveDetailLog加载eafc_invoice失败,invoiceId:" + xmlDataMap.get("invoiceId"), e);
                        }
                        // Status 2 only when the invoice has a download_url that exists in the
                        // file service.
                        if(invoice != null && StringUtil.isNotEmpty(invoice.get("download_url")) && FileServiceFactory.getAttachmentFileService().exists(invoice.getString("download_url"))){
                            dynamicObject.set("eafc_status", "2");
                        } else{
                            // An invoice that does not load, or whose file is missing, records a
                            // main difference.
                            dynamicObject.set("eafc_main_differ",1);
                        }
                    }else{
                        // An FP package with no invoice id also records a main difference.
                        dynamicObject.set("eafc_main_differ",1);
                    }

                }

            } else {
                // 删除操作
                dynamicObject.set("eafc_status", "6");

                // For FP the status becomes 5 only when an eafc_base_bill with this unique id,
                // org, book type and period exists with eafc_data_stauts 9; otherwise it stays 6.
                if("FP".equals(typeDto.getNumber())){
                    // period must be present in xmlDataMap for this delete check.
                    QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                            .and("org", "=", paramMap.get("orgId"))
                            .and("eafc_book_type", "=", paramMap.get("bookType"))
                            .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                            .and("eafc_data_stauts","=","9");
                    // ORM.exists only checks for a match without loading it.
                    boolean exists = ORM.create().exists("eafc_base_bill", new QFilter[]{qFilter});
                    if (exists){
                        dynamicObject.set("eafc_status","5");
                    }
                } else{
                    // Other business types always become 5 on delete.
                    dynamicObject.set("eafc_status", "5");
                }
            }

            // 状态为3或6时清空附件及关联状态
            if(EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject.getString("eafc_status")) || EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject.getString("eafc_status"))){
                // Whatever status the checks set, 3 and 6 clear both sub-statuses.
                dynamicObject.set("fpy_append_status", "");
                dynamicObject.set("fpy_refbill_status","");
            }
            // addnew gives 1, update gives 2, and any other flag, including delete, gives 3; case
            // is ignored.
            dynamicObject.set("eafc_type", "addnew".equalsIgnoreCase(rearchflag) ? "1" : "update".equalsIgnoreCase(rearchflag) ? "2" : "3");
            // fpy_desc keeps the first 100 characters plus "..." while fpy_desc_tag keeps the full
            // text.
            dynamicObject.set("fpy_desc", logString.toString().length() <= 100 ? logString.toString() : logString.toString().substring(0,100)+"...");
            dynamicObject.set("fpy_desc_tag",logString.toString());
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            // Plain save, without the save operation's rules.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }catch (Exception ex){
            LOGGER.error("保存详细日志失败,xmlDataMap:" + xmlDataMap,ex);
            // The flag lets the caller tell that no detail log was written.
            paramMap.put("saveDetailLogFailed", Boolean.TRUE);
        }
    }

    /**
     * 字段超长截取
     */
    public static String truncateString(String str, int n) {
        // Returns str unchanged when null or at most n characters, otherwise its first n
        // characters. A negative n throws for any non-null string.
        if(str == null || str.length() <= n) {
            return str;
        } else{
            return str.substring(0, n);
        }
    }

    /**
     * 保存发票详细日志
     */
    public void saveInvoiceDetailLog(List<JSONObject> invoiceJsons) {
        try {
            // Creates or updates one eafc_archive_detail_log per invoice, matched by batch number
            // and serial number. The cache set <batch>_invoice, named after the first invoice's
            // batch and kept for a week, remembers which invoices were already logged. Callers
            // pass a non-empty list, since get(0) needs one; any error is logged only.
            String invoiceKey = invoiceJsons.get(0).get("batchNumber") + "_invoice";
            List<DynamicObject> detailLogs = Lists.newArrayList();
            List<DynamicObject> updateDetailLogs = Lists.newArrayList();
            // Each invoice is handled on its own; new and updated logs are saved in two calls at
            // the end.
            for (JSONObject invoiceJson : invoiceJsons) {
                // Looks for a log of this batch whose unique id is the invoice's serial number.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_detail_log", new QFilter[]{
                        new QFilter("eafc_batch_num", "=", invoiceJson.get("batchNumber")),
                        new QFilter("eafc_uniqueid", "=", invoiceJson.get("serialNo"))});
                // Key is invoiceId_code_number_serial. The condition holds when the key was
                // already in the set (addToSet did not return 1) or a log exists; a repeated key
                // with no log does nothing.
                if (CacheHelper.addToSet(CacheDbEnum.EAFC, invoiceKey, new String[]{String.format("%s_%s_%s_%s", invoiceJson.get("invoiceId"), invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"), invoiceJson.getString("serialNo"))}, TIMEOUT) != 1 || dynamicObject != null) {
                    if (null != dynamicObject) {

                        // Only a log still in status 3 is changed; logs in other statuses are left
                        // as they are.
                        String oldStatus = dynamicObject.getString("eafc_status");
                        // An invoice with no logString counts as success (status 2), with text as
                        // failure (status 3).
                        String newStatus = StringUtil.isEmpty(invoiceJson.get("logString")) ? EafcArchiveDetailLogConstant.Status.VAR_2.getValue() : EafcArchiveDetailLogConstant.Status.VAR_3.getValue();
                        if (EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(oldStatus)) {
                            if (EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(newStatus)) {
                                // Another failure appends its text, and fpy_desc is recomputed
                                // from the longer text.
                                dynamicObject.set("fpy_desc_tag", dynamicObject.getString("fpy_desc_tag") + invoiceJson.get("logString"));
                                dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0, 100) + "...");
                            } else {
                                // Success copies the file code and sign from the invoice when it
                                // has a positive id, then clears the failure text and difference.
                                if (invoiceJson.getLongValue("invoiceId") > 0L) {
                                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{
                                            new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});
                                    if (null != invoiceObj) {
                                        dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                                        dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));
                                    }
                                }
                                // Moves the log from 3 to 2 once a later run links the invoice.
                                dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_2.getValue());
                                dynamicObject.set("eafc_main_differ", 0);
                                dynamicObject.set("fpy_desc_tag", "");
                                dynamicObject.set("fpy_desc", "");
                            }
                            updateDetailLogs.add(dynamicObject);
                        }
                    }
                } else {
                    // First sighting of this invoice in the batch creates a new log.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
                    dynamicObject.set("eafc_billid", invoiceJson.get("invoiceId"));
                    dynamicObject.set("eafc_business", invoiceJson.get("business"));
                    dynamicObject.set("eafc_arcorg", invoiceJson.get("arcOrgId"));
                    dynamicObject.set("eafc_general_org", invoiceJson.get("generalOrg"));
                    dynamicObject.set("org", invoiceJson.get("orgId"));
                    dynamicObject.set("eafc_book_type", invoiceJson.get("bookType"));
                    dynamicObject.set("eafc_batch_num", invoiceJson.get("batchNumber"));
                    dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(invoiceJson.get("period") +""));
                    dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(invoiceJson.get("period") +""));
                    // Code and sign come from the saved invoice when it has a positive id.
                    if (invoiceJson.getLongValue("invoiceId") > 0L) {
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{
                                new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});

                        if (null != invoiceObj) {

                            dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                            dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));

                        }
                    }
                    dynamicObject.set("eafc_source_system", invoiceJson.get("sourceSystem"));
                    // Failure text makes the new log status 3 with a main difference.
                    if (StringUtil.isEmpty(invoiceJson.get("logString"))) {
                        dynamicObject.set("eafc_status", "2");
                    } else {
                        dynamicObject.set("eafc_status", "3");
                        dynamicObject.set("eafc_main_differ", 1);
                    }
                    // New invoice logs are always type 1.
                    dynamicObject.set("eafc_type", "1");
                    dynamicObject.set("fpy_desc_tag", StringUtil.isEmpty(invoiceJson.get("logString")) ? "" : invoiceJson.get("logString"));
                    dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0, 100) + "...");
                    dynamicObject.set("eafc_creator", invoiceJson.get("archiveUser"));
                    dynamicObject.set("createtime", new Date());
                    // The serial number is the unique id later runs match on.
                    dynamicObject.set("eafc_uniqueid", invoiceJson.getString("serialNo"));
                    detailLogs.add(dynamicObject);
                }
            }
            // New logs use the save operation; updates use a plain update.
            if (detailLogs.size() > 0)
                SaveServiceHelper.saveOperate("eafc_archive_detail_log", detailLogs.toArray(new DynamicObject[0]), OperateOption.create());
            if (updateDetailLogs.size() > 0)
                SaveServiceHelper.update(updateDetailLogs.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            LOGGER.error("保存发票详细日志失败", ex);
        }
    }

    /**
     * Copies package fields into each property of dynamicObject whose mapped name in fieldRelation
     * is a key of xmlDataMap, skipping the three volume fields. Dates are parsed with
     * DateUtils.parseDate, decimals with DecimalFormat, and every other type is set as is. Then
     * period is written in both formats when present, and eafc_inspect_status defaults to
     * InspectStatus VAR_2 when empty.
     */
    public void setDynamicObjectProperty(DynamicObject dynamicObject,
                                         Map<String,Object> xmlDataMap ,
                                         Map<String,?> fieldRelation) {
        // Walks the entity's properties, so package fields with no matching property are ignored.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            // fieldRelation maps property name to package key; a property with no mapping is
            // skipped unless the package happens to hold that key.
            if (xmlDataMap.containsKey(fieldRelation.get(prop.getName()))
                    && !prop.getName().equals("eafc_volume_relationid")
                    && !prop.getName().equals("eafc_volume")
                    && !prop.getName().equals("eafc_volume_serial_no")) {
                // DateUtils.parseDate converts the package value to a date.
                if (prop instanceof DateTimeProp) {
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(xmlDataMap.get(fieldRelation.get(prop.getName()))));
                } else if (prop instanceof DecimalProp) {
                    // 金额字段类型转换
                    if(StringUtil.isNotEmpty(xmlDataMap.get(fieldRelation.get(prop.getName())))){
                        try {
                            // DecimalFormat in the default locale accepts grouping separators and
                            // stops at the first character it cannot read, so "1,234.5" gives
                            // 1234.5 and "12abc" gives 12. The value is set as a double.
                            dynamicObject.set(prop.getName(), new DecimalFormat().parse(xmlDataMap.get(fieldRelation.get(prop.getName())).toString()).doubleValue());
                        } catch (ParseException e) {
                            LOGGER.error("DecimalFormat().parse error,"+fieldRelation.get(prop.getName())+":"+xmlDataMap.get(fieldRelation.get(prop.getName())),e);
                        }
                    } else{
                        // An empty amount becomes 0; an unparsable one is only logged and leaves
                        // the property unchanged.
                        dynamicObject.set(prop.getName(), new BigDecimal(0));
                    }
                } else {
                    // Other types take the package value unconverted.
                    dynamicObject.set(prop.getName(),xmlDataMap.get (fieldRelation.get(prop.getName())));
                }
            }
        }

        // Period is written after the loop, overriding any mapped value.
        if(StringUtil.isNotEmpty(xmlDataMap.get("period"))){
            dynamicObject.set("eafc_period",PeriodUtils.formatPeriod(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(xmlDataMap.get("period") +""));
        }
        // Only an empty inspect status is defaulted, so a value already on the record is kept.
        if(StringUtils.isEmpty(dynamicObject.getString("eafc_inspect_status"))){
            dynamicObject.set("eafc_inspect_status",EafcBaseBillConstant.InspectStatus.VAR_2.getValue());
        }
    }

    /**
     * Replaces a currency code or name in the package with the id of the first bd_currency record
     * whose number or name equals it in upper case. Unknown or blank currencies are left as sent.
     */
    public void setCurrency(Map<String,Object> xmlDataMap) {
        if ((xmlDataMap.get("currency")!=null) && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            // Both number and name are compared with the upper-cased text.
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
            if (currencyObject != null) {
                xmlDataMap.put("currency", currencyObject.get("id"));
            }
        }
    }

    /**
     * Reads eafc_configvalue of the eafc_global_params row keyed unified_access_switch through
     * loadSingleFromCache, and returns "2" when no row exists; callers treat only "1" as on.
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        // "2" is the value used when the setting is absent.
        return "2";
    }

    /**
     * 根据账簿和组织获取分类
     */
    protected DynamicObject getCategoryDyObj(Long orgId, Long bookTypeId, Long businessTypeId) {
        // Builds the category manager for the org and book type and asks its default scheme for
        // the category of the business type.
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(orgId, bookTypeId);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(businessTypeId);
    }

    /**
     * Joins the messages of every error or validation entry with commas; "" when there are none.
     */
    protected String getErrorInfo(OperationResult result) {
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        String errMsg = "";
        if (validateInfos.size() > 0) {
            List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
            errMsg = StringUtil.join(collect, ",");
        }
        return errMsg;
    }

    /**
     * True when the package header names a print template number; false for null, empty or
     * whitespace.
     */
    protected boolean isPrintTpl(XmlHeaderDTO xmlHeaderDTO) {
        return StringUtil.isNotBlank(xmlHeaderDTO.getPrinttplnumber());
    }

    /**
     * Blank input becomes "0" and so 0.0. Same DecimalFormat rules as setDynamicObjectProperty:
     * grouping separators are accepted and parsing stops at the first unreadable character.
     */
    protected double strToDouble(String str) throws ParseException {
        return (new DecimalFormat()).parse(StringUtil.defaultIfBlank(str, "0")).doubleValue();
    }

    /**
     * First matches batch, business type as text and file name; if nothing matches, it retries
     * with only batch and file name, so a file uploaded under another business type in the same
     * batch is still found. Returns null when neither matches.
     */
    private DynamicObject queryUploadAttachment(Map<String, Object> paramMap, String fileName) {
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_businesstype", "=", ((BusinessTypeDto)paramMap.get("businessTypeDto")).getBusinessType() + "").and("eafc_filename", "=", fileName);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray());
        if (dynamicObject == null) {
            // The fallback may match a file of another business type; queryOne returns one of the
            // matches.
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_filename", "=", fileName);
            dynamicObject = QueryServiceHelper.queryOne("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter1.toArray());
        }
        return dynamicObject;
    }

    /**
     * Filters on eafc_period_new in the format PeriodUtils.formatPeriodNew produces.
     */
    protected QFilter getPeriodFilter(String period) {
        return new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(period));
    }

    /**
     * 获取影像编号
     */
    public String getImageNos(Object imageListData) {
        // Returns the imagenumber of the first image when image-list holds several, or of the only
        // one; "" when the node is missing. Only one number is returned.
        if (StringUtil.isEmpty(imageListData)) {
            return "";
        }
        JSONObject imageListJsonObject = JSON.parseObject(JSON.toJSONString(imageListData));
        String result = "";
        if (StringUtil.isNotEmpty(imageListJsonObject) && imageListJsonObject.containsKey("image")) {
            if (imageListJsonObject.get("image") instanceof JSONArray) {
                JSONArray image = JSONObject.parseArray(imageListJsonObject.get("image").toString());
                // Only index 0 is read.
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
        // Pulls the image record for the bill's eafc_scanbillno from the image service and applies
        // it: log the call with saveImageSynLog and stop on failure, add covers with scan type "0"
        // and attachments with "2", move invoices whose type maps to 0 into the attachments, save
        // the rest as invoices linked to the bill, then run receiveBox. A failed service call is
        // logged and ends the method.
        if (billObj == null) {
            return;
        }
        // No image number means nothing to sync.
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
            // A call failure returns before any log is written.
            jsonResult = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "queryImage", new Object[]{paramjson});
        } catch (Exception e) {
            LOGGER.info("同步影像失败，请确认影像服务是否已经开启,{}", e);
            return;
        }
        LOGGER.info("同步影像结束,返回:{}", jsonResult);
        // saveImageSynLog writes the log in every case and returns false for a null result, a
        // non-0000 errcode or empty data.
        boolean isSuccess = saveImageSynLog(jsonResult, billObj, typeDto);
        if (!isSuccess) {
            return;
        }
        // data is present here, since saveImageSynLog returned true only when it is non-empty.
        JSONObject synData = jsonResult.getJSONObject("data");
        JSONArray attachments = synData.getJSONArray("attachment");
        JSONArray covers = synData.getJSONArray("cover");
        // Covers are added first, so on a bill with no files the first cover becomes the main
        // file. Each call saves the bill.
        appendAttachInfo(billObj, covers, "0",logString);
        appendAttachInfo(billObj, attachments, "2",logString);
        // 添加发票
        JSONArray paperInvoice = synData.getJSONArray("paperInvoice");
        // Paper and electronic invoices are handled as one list.
        JSONArray electricInvoice = synData.getJSONArray("electronicInvoice");
        JSONArray invoiceArray = new JSONArray();
        if (paperInvoice != null && !paperInvoice.isEmpty()) {
            invoiceArray.addAll(paperInvoice);
        }
        if (electricInvoice != null && !electricInvoice.isEmpty()) {
            invoiceArray.addAll(electricInvoice);
        }
        if (!invoiceArray.isEmpty()) {
            // removedInvalidInvoices takes these entries out of invoiceArray in place, so
            // appendInvoiceInfo only sees the rest.
            JSONArray invalidInvoices = removedInvalidInvoices(invoiceArray);
            if (CollectionUtils.isNotEmpty(invalidInvoices)) {
                LOGGER.info("包含invoiceType为0的数据，条数={}", invalidInvoices.size());
                appendAttachInfo(billObj, invalidInvoices, "2", logString);
            }
            // Invoices are saved and linked after the attachments.
            appendInvoiceInfo(billObj, invoiceArray, typeDto);
        }
        // Boxing runs after a successful sync, even when no file or invoice was added.
        receiveBox(jsonResult);
    }

    /**
     * Walks from the end so removing an element does not shift those still to visit. Returns the
     * removed entries in reverse order, null for null or empty input, and leaves null elements in
     * place.
     */
    public JSONArray removedInvalidInvoices(JSONArray invoiceArray) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return null;
        }
        JSONArray invalidInvoices = new JSONArray();
        // Reverse order keeps index i valid after remove(i).
        for (int i = invoiceArray.size() - 1; i >= 0; i--) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            // Null invoices are skipped above, so only non-null entries reach this check.
            if (isInvalidInvoiceType(invoice)) {
                invalidInvoices.add(invoice);
                invoiceArray.remove(i);
            }
        }
        return invalidInvoices;
    }

    /**
     * True for null or for an invoiceType that InputInvoiceTypeEnum maps to 0.
     */
    public static boolean isInvalidInvoiceType(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return true;
        }
        // The mapped type is a Long; longValue compares it with 0.
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType")).longValue() == 0;
    }

    /**
     * Fetches the scan-bill file list for the bill's eafc_scanbillno, downloads each file to get
     * its URL, and passes those that downloaded to appendAwsAttachInfo. A file with no URL is
     * named in logString and skipped.
     */
    public void synAwsYXByImageNo(DynamicObject billObj, StringBuilder logString) {
        if (billObj == null) {
            return;
        }
        String scanBillNo = billObj.getString("eafc_scanbillno");
        if (StringUtils.isEmpty(scanBillNo)) {
            return;
        }
        LOGGER.info("synAwsYXByImageNo scanBillNo={}", scanBillNo);
        // An empty or null list is logged and ends the method.
        List<ScanBillInfo> scanBillInfoList = AwsInvoiceUtil.getScanBillInfo(scanBillNo);
        if (CollectionUtils.isEmpty(scanBillInfoList)) {
            LOGGER.error("synAwsYXByImageNo 获取影像信息失败");
            return;
        }
        List<ScanBillInfo> addList = new ArrayList<>(scanBillInfoList.size());
        Long startTime = System.currentTimeMillis();
        // Each file is downloaded before any row is added, so appendAwsAttachInfo gets only files
        // that have a URL.
        for (ScanBillInfo scanBillInfo : scanBillInfoList) {
            String fileId = scanBillInfo.getFileId();
            String fileName = scanBillInfo.getFileName();
            Integer fileType = scanBillInfo.getFfileType();
            Integer scanType = scanBillInfo.getFscanType();
            // The download returns the stored URL, or an empty value on failure.
            String fileUrl = AwsInvoiceUtil.getScanFile(fileId, fileName, fileType, scanType, scanBillNo);
            if (StringUtils.isEmpty(fileUrl)) {
                logString.append(ResManager.loadKDString("aws影像附件获取失败:","AbstractBusinessService_18","eafc-collect",new Object[0])).append(fileName).append(";");
                continue;
            }
            scanBillInfo.setFileUrl(fileUrl);
            addList.add(scanBillInfo);
        }
        LOGGER.info("synAwsYXByImageNo 下载aws影像文件 耗时={}", (System.currentTimeMillis() - startTime));
        // Adds the rows and saves the bill when the list is non-empty.
        appendAwsAttachInfo(billObj, addList);
    }

    /**
     * Saves each image-service invoice through InvoiceSaveService and links it to the bill: PZ
     * bills get an eafc_voucher_invoice row, every other type an eafc_bill_invoice row, found by
     * bill and invoice id or created. Each saved invoice is reloaded and set to data status "12"
     * with its check result cleared. Relations, invoices and detail logs are saved in batches
     * after the loop.
     */
    public void appendInvoiceInfo(DynamicObject billObj, JSONArray invoiceArray, BusinessTypeDto typeDto) {
        // Created before the empty check and reused for every invoice.
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        if (invoiceArray == null || invoiceArray.isEmpty()) {
            return;
        }
        JSONObject collectParam = new JSONObject();
        // The bill's org and book type must be set; their ids go into the collect parameters.
        Long orgId = billObj.getDynamicObject("org").getLong("id");
        collectParam.put("orgId", orgId);
        collectParam.put("bookType",  billObj.getDynamicObject("eafc_book_type").getLong("id"));
        // The archive org is loaded from the bill's reference; when it does not load, one is
        // looked up by the bill's org.
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(billObj.getDynamicObject("eafc_arcorg").get("id"), "eafc_arc_org");
        if (arcOrg != null) {
            collectParam.put("arcorg",arcOrg.getLong("id"));
        } else {
            DynamicObject arcorgObj = PageUtils.getArcorgByOrg(orgId);
            if(arcorgObj!=null){
                collectParam.put("arcorg",arcorgObj.getLong("id"));
            }
        }
        // New and existing relation rows are kept apart and saved after the loop.
        List<DynamicObject> saveInvoiceBillRelations = new ArrayList<>();
        List<DynamicObject> updateInvoiceBillRelations=new ArrayList<>();
        List<DynamicObject> invoices = new ArrayList<>(invoiceArray.size());
        List<JSONObject> invoiceJsons= Lists.newArrayList();
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoicejson = invoiceArray.getJSONObject(i);
            // Null or empty invoices are skipped without a log.
            if (invoicejson == null || invoicejson.isEmpty()) {
                continue;
            }
            invoicejson.put("orgId", billObj.get("org"));
            // arcOrg may be null when it did not load, and is then stored as null.
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            invoicejson.put("arcOrgId", arcOrg);
            invoicejson.put("generalOrg", generalOrg);
            invoicejson.put("bookType", billObj.get("eafc_book_type"));
            invoicejson.put("business", VolumeUtil.getBusinessIdByNumber("FP").get(0));
            invoicejson.put("period", billObj.get("eafc_period"));
            invoicejson.put("batchNumber", billObj.get("eafc_batchnum"));
            // baseDataField holds the result for number PZ as returned, not a single element.
            invoicejson.put("baseDataField", VolumeUtil.getBusinessIdByNumber("PZ"));
            invoicejson.put("sourceSystem", ResManager.loadKDString("发票云","AbstractBusinessService_9","eafc-collect",new Object[0]));
            invoicejson.put("archiveUser", billObj.get("eafc_archive_user"));
            invoicejson.put("fileSource", "1");
            invoicejson.put("fileLabel", invoicejson.getString("fileLabels"));
            setInvoiceDefaultParam(invoicejson);
            // The type is mapped before the key swaps. For TRAIN_INVOICE the train number and
            // printing sequence number become code and number; for AIR_INVOICE the e-ticket number
            // becomes the number.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoicejson.getString("invoiceType"));
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtil.isNotEmpty(invoicejson.get("trainNum"))) {
                    invoicejson.put("invoiceCode", invoicejson.get("trainNum"));
                }
                if (StringUtil.isNotEmpty(invoicejson.get("printingSequenceNo"))) {
                    invoicejson.put("invoiceNo", invoicejson.get("printingSequenceNo"));
                }
            }
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtil.isNotEmpty(invoicejson.get("eticketNo"))) {
                    invoicejson.put("invoiceNo", invoicejson.get("eticketNo"));
                }
            }
            // The mapped code replaces the channel type on the invoice.
            invoicejson.put("invoiceType", invoiceType);
            // 下载影像发票文件
            reDownloadInvoice(invoicejson);
            // A failed download leaves text in logString, which makes its detail log status 3.
            if (StringUtil.isEmpty(invoicejson.getString("downloadUrl"))) {
                invoicejson.put("logString", ResManager.loadKDString("下载星瀚影像发票文件失败","AbstractBusinessService_19","eafc-collect",new Object[0]));
            }
            // rimSerialNo overrides serialNo after the download folder was chosen from the old
            // value.
            if (StringUtil.isNotEmpty(invoicejson.getString("rimSerialNo"))) {
                invoicejson.put("serialNo", invoicejson.getString("rimSerialNo"));
            }
            Object invoiceId=null;
            try {
                // A save error leaves invoiceId null: the invoice is still logged with id 0 and
                // failure text, but gets no relation row.
                invoiceId = invoiceSaveService.saveInsideInvoice(invoicejson, collectParam,true,true);
            } catch (Exception e) {
                invoicejson.put("logString", ResManager.loadKDString("下载星瀚影像发票文件失败","AbstractBusinessService_19","eafc-collect",new Object[0]));
                LOGGER.error("appendInvoiceInfo 保存发票信息异常，invoiceNo={}", invoicejson == null ? "" : invoicejson.getString("invoiceNo"), e);
            }
            // 0 marks an unsaved invoice for saveInvoiceDetailLog.
            invoicejson.put("invoiceId", invoiceId != null ? invoiceId : 0L);
            invoiceJsons.add(invoicejson);
            // Only saved invoices get relation rows and a status update.
            if (invoiceId == null) {
                continue;
            }
            DynamicObject billInvoiceObj = null;
            // Existing rows are found by bill and invoice id, so a second sync updates rather than
            // duplicates.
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
            // The saved invoice is reloaded to set its status.
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
            invoiceObj.set("eafc_data_stauts", "12");
            invoiceObj.set("eafc_check_result", "");
            invoiceObj.set("eafc_collect_node", invoicejson.getString("fileCollectNode"));
            invoices.add(invoiceObj);
        }

        // Relation rows are saved before the invoices and logs.
        if (!saveInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(saveInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if (!updateInvoiceBillRelations.isEmpty()) {
            SaveServiceHelper.save(updateInvoiceBillRelations.toArray(new DynamicObject[0]));
        }
        if (!invoices.isEmpty()) {
            SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        }
        // Detail logs cover every processed invoice, saved or not.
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
        // Copies the invoice file and its snapshot into a folder named after the serial number.
        // InvoiceService.download returns <stored url>;<extension>, split into downloadUrl and
        // fileName. Without a separate snapshot the stored file doubles as the snapshot; a
        // distinct snapshot is downloaded too and becomes the download when the main file failed.
        // Failures clear the affected fields instead of throwing.
        String downloadUrl = invoiceJson.getString("downloadUrl");
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        // Base name without extension; the extension comes back from the download.
        String fileName = getInvoiceFileName(invoiceJson.getString("originalFileName"), invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"), invoiceJson.getString("serialNo"));
        // 下载发票附件
        if (StringUtil.isNotEmpty(downloadUrl)) {
            LOGGER.info("开始下载星瀚影像发票文件,下载地址:{}", downloadUrl);
            // The URL can arrive with its ampersands escaped as "&amp;", so they are turned back
            // into "&" before downloading. The local downloadUrl keeps this unescaped form, and
            // the snapshot check further down compares against it.
            downloadUrl = downloadUrl.replaceAll("&amp;", "&");
            String fileType = null;
            // The extension of the original name, when present, tells the download what type to
            // store.
            if (StringUtil.isNotEmpty(invoiceJson.getString("originalFileName"))) {
                fileType = StringUtil.substringAfterLast(invoiceJson.getString("originalFileName"), '.');
            }
            try {
                InvoiceService invoiceService = new InvoiceService();
                // e.g. a result x/inv.pdf;pdf gives downloadUrl x/inv.pdf and fileName <name>.pdf.
                String download = invoiceService.download(downloadUrl, fileName, relativePath, fileType);
                invoiceJson.put("downloadUrl", StringUtil.substringBeforeLast(download, ";"));
                invoiceJson.put("fileName", fileName + "." + StringUtil.substringAfterLast(download, ";"));
                // An empty snapshot, or one equal to the download URL, uses the stored file as the
                // snapshot.
                if (StringUtil.isEmpty(snapshotUrl) || snapshotUrl.equals(downloadUrl)) {
                    // 保存快照信息
                    invoiceJson.put("snapshotUrl", invoiceJson.getString("downloadUrl"));
                }
            } catch (Exception e) {
                LOGGER.error("下载星瀚影像发票文件失败",e);
                // A failed download blanks both fields, which appendInvoiceInfo reads as failure.
                invoiceJson.put("downloadUrl", "");
                invoiceJson.put("fileName", "");
            }
        }
        // 下载快照发票附件
        if (StringUtil.isNotEmpty(snapshotUrl) && !snapshotUrl.equals(downloadUrl)) {
            // Runs only for a distinct snapshot; the name gets a localised snapshot suffix.
            LOGGER.info("开始下载星瀚影像发票快照文件,下载地址:{}", snapshotUrl);
            // 保存快照信息
            try {
                InvoiceService invoiceService = new InvoiceService();
                // No file type is passed for the snapshot.
                String snapshot = invoiceService.download(snapshotUrl, fileName + ResManager.loadKDString("快照","AbstractBusinessService_20","eafc-collect",new Object[0]), relativePath, null);
                invoiceJson.put("snapshotUrl", StringUtil.substringBeforeLast(snapshot, ";"));
                // The snapshot stands in as the download when the main file failed.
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

    /**
     * 重新下载星瀚影像平台附件
     *
     * @param attachUrl 附件地址
     * @param fileName  文件名称
     * @return 下载结果，失败时为null
     */
    private String reDownloadAttachment(String attachUrl, String fileName) {
        // Stores the attachment under a new UUID folder of the bds_attachment directory so
        // same-named files do not overwrite each other, and returns the new location, or null
        // after logging any error.
        try {
            //获取文件存储相对路径
            String relativePath = EafcUtil.getInvoiceDir("bds_attachment");
            // A new folder for every attachment.
            String endDir = UUID.randomUuid();
            String result = relativePath + endDir + "/";
            LOGGER.info("星瀚影像上传地址：{}", result);
            InvoiceService invoiceService = new InvoiceService();
            // Returns the stored URL from the download.
            return invoiceService.downloadAttachment(attachUrl, fileName, result);
        } catch (Exception e) {
            LOGGER.error("下载星瀚影像附件文件失败", e);
        }
        return null;
    }

    /**
     * 获取发票文件名称
     *
     * @param originalFileName 原始文件名称
     * @param invoiceCode      发票代码
     * @param invoiceNo        发票号码
     * @param serialNo         流水号
     * @return 不含扩展名的文件名称
     */
    private String getInvoiceFileName(String originalFileName, String invoiceCode, String invoiceNo, String serialNo) {
        // Picks a name without extension, in this order: the original name minus its last
        // extension, code_number when both are set, the serial number, else a random UUID. a.b.pdf
        // gives a.b; code 1 and number 2 give 1_2.
        if (StringUtils.isEmpty(originalFileName)) {
            if (StringUtil.isNotEmpty(invoiceCode) && StringUtil.isNotEmpty(invoiceNo)) {
                return invoiceCode + "_" + invoiceNo;
            } else if (StringUtil.isNotEmpty(serialNo)) {
                return serialNo;
            }
            return UUID.randomUuid();
        }
        // Only the last dot counts, so inner dots stay in the name.
        int lastDotIndex = originalFileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return originalFileName.substring(0, lastDotIndex);
        }
        return originalFileName;
    }

    /**
     * 获取发票文件目录
     *
     * @param serialNo 流水号
     * @return 发票文件目录
     */
    private String getInvoiceDir(String serialNo) {
        //获取文件存储相对路径
        String rootDir = EafcUtil.getInvoiceDir("bds_invoice");
        // The serial number is the folder when present, otherwise a random UUID; the path ends
        // with a slash.
        String endDir = "";
        if (StringUtil.isNotEmpty(serialNo)) {
            // Invoices with the same serial number share one folder.
            endDir = serialNo;//以流水号作为目录
        } else {
            endDir = UUID.randomUuid();
        }
        String result = rootDir + endDir + "/";
        LOGGER.info("星瀚影像上传地址：{}", result);
        return result;
    }

    /**
     * 保存影像同步日志
     *
     * @param synResult 影像接口返回结果
     * @param billObj   单据
     * @param typeDto   业务类型
     * @return 接口调用成功且返回数据非空时为true
     */
    private boolean saveImageSynLog(JSONObject synResult, DynamicObject billObj, BusinessTypeDto typeDto) {
        // Saves one eafc_image_syn_log for the call and returns whether the caller may continue:
        // false for a null result, an errcode other than 0000, or empty data; true otherwise. An
        // exception is logged and returns false.
        try {
            DynamicObject imageSynLog = BusinessDataServiceHelper.newDynamicObject("eafc_image_syn_log");
            imageSynLog.set("eafc_call_type", "2");// 接口类型
            imageSynLog.set("creator", RequestContext.get().getUserId());//操作人默认取当前操作人
            // Archive org and org fall back to those of the current user's org when the bill lacks
            // them.
            DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg");
            Long currentOrgId = RequestContext.get().getOrgId();
            if (arcOrg != null) {
                imageSynLog.set("eafc_arcorg", arcOrg);
            } else {
                imageSynLog.set("eafc_arcorg", PageUtils.getArcorgByOrg(currentOrgId));
            }
            DynamicObject org = billObj.getDynamicObject("org");
            if (org != null) {
                imageSynLog.set("org", org);
            } else {
                imageSynLog.set("org", BusinessDataServiceHelper.loadSingle(currentOrgId, "bos_org"));
            }
            imageSynLog.set("createtime", new Date());// 下载时间
            imageSynLog.set("modifytime", new Date());// 下载时间
            imageSynLog.set("eafc_system_name", billObj.getString("eafc_source_system"));//系统名称
            String billNo;
            // PZ bills are recorded by primary key, others by bill number.
            if ("PZ".equals(typeDto.getNumber())) {
                billNo = String.valueOf(billObj.getPkValue());
            } else {
                billNo = billObj.getString("eafc_billno");
            }
            imageSynLog.set("billno", billNo);//当前单据号
            imageSynLog.set("eafc_image_no", billObj.getString("eafc_scanbillno"));//影像单据号
            imageSynLog.set("billstatus", "1");
            imageSynLog.set("eafc_attach_num", 0);//下载附件总数
            imageSynLog.set("eafc_invoice_num", 0);//下载发票总数
            // Counts stay 0 on failure.
            if (synResult == null || !"0000".equals(synResult.getString("errcode"))) {
                //影像接口调用失败
                imageSynLog.set("billstatus", "0");
                if (synResult == null) {
                    imageSynLog.set("eafc_call_result", ResManager.loadKDString("影像接口调用失败", "AbstractBusinessService_21", "eafc-collect"));
                } else {
                    imageSynLog.set("eafc_call_result", synResult.getString("description"));
                }
                // Saved through the save operation before returning false.
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONObject data = synResult.getJSONObject("data");
            // An empty data object is logged as failed.
            if (data == null || data.isEmpty()) {
                imageSynLog.set("billstatus", "0");
                //接口返回数据为空
                imageSynLog.set("eafc_call_result", ResManager.loadKDString("接口返回数据为空", "AbstractBusinessService_22", "eafc-collect"));
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONArray attachArrays = data.getJSONArray("attachment");
            JSONArray paperInvoiceArrays = data.getJSONArray("paperInvoice");
            JSONArray electronicInvoiceArrays = data.getJSONArray("electronicInvoice");
            // Only attachments are counted for eafc_attach_num; covers are not.
            if (attachArrays != null && !attachArrays.isEmpty()) {
                imageSynLog.set("eafc_attach_num", attachArrays.size());
            }
            // The invoice count is paper plus electronic invoices.
            int invoiceNum = 0;
            if (paperInvoiceArrays != null && !paperInvoiceArrays.isEmpty()) {
                invoiceNum = paperInvoiceArrays.size();
            }
            if (electronicInvoiceArrays != null && !electronicInvoiceArrays.isEmpty()) {
                invoiceNum = invoiceNum + electronicInvoiceArrays.size();
            }
            imageSynLog.set("eafc_call_result", synResult.getString("description"));
            imageSynLog.set("eafc_invoice_num", invoiceNum);
            // The success log is saved before returning true.
            SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
            return true;
        } catch (Exception e) {
            LOGGER.error("saveImageSynLog error", e);
        }
        return false;
    }

    /**
     * 凭证回传或者档案补录防重（使用缓存，一周内）
     *
     * @param xmlDataMap 单据数据
     * @param paramMap   参数
     * @return true 表示有重复
     */
    protected boolean checkRepeat(Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        // Adds the package to a cache set per batch that lives a week and reports a repeat when
        // the value was already there; a result of 0 from addToSet is treated as already present.
        // Every business type checks billid.
        String key = "archive_repeat_" + paramMap.get("batchNumber");
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // PZ also checks a second key of archive org, book type, period, voucher type and voucher
        // number, so the same voucher under a new billid is caught. Because || short-circuits,
        // that key is only added when the billid was new.
        if ("PZ".equals(typeDto.getNumber())) {
            //校验1：billid
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0
                    //校验2：组织、帐套、期间号、凭证字号、凭证号的组合去重
                    || CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{
                    String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum"))
            }, 7 * 24 * 60 * 60) == 0;
        } else if ("HD".equals(typeDto.getNumber())) {
            // HD and the remaining branch run the same billid check.
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0;
        } else {
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0;
        }
    }

    /**
     * 处理发票影像
     *
     * @param invoiceArray 发票数据
     * @param xmlDataMap   单据数据
     * @param paramMap     参数
     * @param typeDto      业务类型
     * @param logString    失败信息
     */
    private void handleInvoice(JSONArray invoiceArray, Map<String, Object> xmlDataMap, Map<String, Object> paramMap, BusinessTypeDto typeDto, StringBuilder logString) {
        // Links each invoice returned by insertExpenseInvoice's channels like
        // insertExpenseOutPutInvoice does, but with sourceInOut "1". A failing invoice is named in
        // logString and the rest continue. Relation rows and detail logs are saved after the loop.
        List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
        List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
        List<JSONObject> invoiceJsons = Lists.newArrayList();
        // Each invoice has its own try, so one failure does not stop the others.
        invoiceArray.forEach(o -> {
            JSONObject invoiceJson = (JSONObject) o;
            try {
                //设置通用参数
                setInvoiceCommonParam(invoiceJson, xmlDataMap, paramMap);
                // 来源系统
                invoiceJson.put("sourceSystem", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect"));
                // Set after setInvoiceCommonParam, overriding nothing it set.
                invoiceJson.put("sourceInOut", "1");//来源出入
                invoiceJsons.add(invoiceJson);
                //创建或编辑发票与发票明细
                createInvoiceRelation(invoiceJson, typeDto, xmlDataMap, saveDynamicObjects, updateDynamicObjects);
            } catch (Exception ex) {
                LOGGER.error(typeDto.getName() + "保存关联关系出错", ex);
                logString.append(ResManager.loadKDString("关联发票失败", "AbstractBusinessService_11", "eafc-collect"));
                if (StringUtil.isNotBlank(invoiceJson.getString("serialNo"))) {
                    logString.append(ResManager.loadKDString(",流水号:", "AbstractBusinessService_12", "eafc-collect")).append(invoiceJson.getString("serialNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceNo"))) {
                    logString.append(ResManager.loadKDString(",发票号码:", "AbstractBusinessService_13", "eafc-collect")).append(invoiceJson.getString("invoiceNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceCode"))) {
                    logString.append(ResManager.loadKDString(
                            ",发票代码:",
                            "AbstractBusinessService_14",
                            "eafc-collect"))
                            .append(invoiceJson.getString("invoiceCode"));
                }
            }
        });
        // New rows, then updated rows, then detail logs are saved.
        if (!saveDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[]{}));
        }
        if (!updateDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[]{}));
        }
        if (!invoiceJsons.isEmpty()) {
            saveInvoiceDetailLog(invoiceJsons);
        }
    }

    /**
     * Boxes the scanned bill into each box number the image result lists, only when
     * eafc_image_status is "0", eafc_receive_box is "true", and category DY, which must exist, has
     * aggregation level "2" and eafc_is_alone_box "true". Each box is handled under its own
     * distributed lock; a box already linked to the bill is skipped, and a failing box is logged
     * so the next one is tried.
     */
    private void receiveBox(JSONObject jsonResult) {

        //根据分类编码eafc_category_code查询分类基础资料，分类编码为DY
        DynamicObject categoryDy = BusinessDataServiceHelper.loadSingle("eafc_category_edit", new QFilter[]{new QFilter(
                "eafc_category_code", "=", "DY")});
        //判断影像是否需要收单还是直接入库
        String eafcImageStatus = ConfigHelper.getValue("eafc_image_status");

        //判断是否开启上架自动装盒参数
        String eafcReceiveBox = ConfigHelper.getValue("eafc_receive_box");
        // The DY category is the one named by its category code.
        String aggregationLevel = categoryDy.getString("eafc_aggregation_level_g");
        String paperManage = categoryDy.getString("eafc_is_alone_box");
        LOGGER.info("收单机配置项：eafc_image_status={}, eafc_receive_box={}, eafc_aggregation_level_g={}, eafc_is_alone_box={}",
                eafcImageStatus, eafcReceiveBox, aggregationLevel, paperManage);
        // All four settings must match, or nothing is boxed.
        if (!("0".equals(eafcImageStatus) && "true".equals(eafcReceiveBox) && "2".equals(aggregationLevel) && "true".equals(paperManage))) {
            return;
        }
        // Box numbers arrive as one comma-separated string; e.g. " a, b,a ,," gives a then b.
        String receiveBoxNumStr = jsonResult.getJSONObject("data").getString("receiveBoxNum");
        LOGGER.info("开始自动装盒, 盒号：{}", receiveBoxNumStr);
        if (StringUtils.isBlank(receiveBoxNumStr)) {
            return;
        }
        // 多盒流转：按逗号切割，去重并去空格，保持顺序（LinkedHashSet）
        Set<String> boxNumSet = Arrays.stream(receiveBoxNumStr.split(","))
                .map(String::trim)
                .filter(s -> !StringUtils.isBlank(s))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // The bill is found by the result's imageNo, not by the bill passed to synByImageNo.
        DynamicObject scanBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill", new QFilter[]{new QFilter("eafc_scanbillno", "=",
                jsonResult.getJSONObject("data").getString("imageNo"))});
        if(scanBillObj == null) {
            LOGGER.error("未找到影像单据, imageNo={}", jsonResult.getJSONObject("data").getString("imageNo"));
            return;
        }
        // Used only in the failure log.
        String BillNo = scanBillObj.getString("eafc_billno");

        // 遍历所有盒号并处理，共享单据引用
        for (String receiveBoxNum : boxNumSet) {
            // Boxes are processed in the order first listed.
            LOGGER.info("开始处理盒号：{}", receiveBoxNum);
            // One lock key per box number, so different boxes are filled in parallel.
            String lockKey = "eafc_receive_box_" + receiveBoxNum;
            // DLock.create with a description of the lock.
            DLock lock = DLock.create(lockKey, "装盒并发控制");
            try {
                // When the lock cannot be taken, the box is skipped and logged.
                if (!lock.tryLock()) {
                    LOGGER.error("获取装盒锁超时，盒号：{}", receiveBoxNum);
                    continue;
                }
                try {
                    // 查询影像盒：已上架则将单据转入库房待整理文件；未上架则装入该盒；不存在则新建盒后装盒
                    IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
                    // Box records are found by box number.
                    DynamicObject boxObj = BusinessDataServiceHelper.loadSingle("eafc_voucher_soft_box",
                            new QFilter[]{
                                    new QFilter(
                                            "eafc_box_num",
                                            "=",
                                            receiveBoxNum
                                    )
                            });
                    LOGGER.info("开始装盒, 盒子{}, 影像单据{}", boxObj, scanBillObj);
                    // A found box's status decides the path; a missing box goes to creation below.
                    if (boxObj != null && null != boxObj.get("id")) {
                        String boxStatus = boxObj.getString("eafc_box_status");
                        // A box in VAR_1 only moves the bill to entity status VAR_2 and syncs it;
                        // nothing is loaded into the box.
                        if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(boxStatus)) {
                            LOGGER.info("盒子{}已上架, 影像单据{}转入库房待整理文件", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));
                            scanBillObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            // syncBaseBillData writes the changed status onward.
                            VolumeUtil.syncBaseBillData(new DynamicObject[]{scanBillObj});
                            continue;
                        } else if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue().equals(boxStatus)) {
                            LOGGER.info("盒子{}未上架, 影像单据{}准备自动装盒", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));
                            // 检查关系是否已存在
                            QFilter relFilter = new QFilter("eafc_bill_uniid", "=", scanBillObj.getString("eafc_uniqueid"))
                                    .and("eafc_box_num", "=", receiveBoxNum);
                            DynamicObject[] existingRels = BusinessDataServiceHelper.load("eafc_bill_box",
                                    "id", relFilter.toArray());
                            // An existing eafc_bill_box link for this bill and box skips loading
                            // again.
                            if (existingRels != null && existingRels.length > 0) {
                                LOGGER.info("单据唯一号:{} 与盒号:{} 已存在装盒关系，跳过重复装盒", scanBillObj.getString("eafc_uniqueid"), receiveBoxNum);
                                continue;
                            }
                            // loadFileIntoBox is given the box id and the bill's id with three
                            // flags.
                            boxService.loadFileIntoBox(boxObj.getPkValue(), new Object[]{scanBillObj.getPkValue()}, false, false, true);
                            //更新影像箱来源
                            DynamicObject box = BusinessDataServiceHelper.loadSingle(boxObj.getPkValue(), "eafc_voucher_soft_box");
                            // The box is reloaded after loading so its source is set on the fresh
                            // record.
                            box.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());
                            SaveServiceHelper.update(box);
                            //同步影像单据状态
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                            bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                            continue;
                        }
                    }
                    //新增影像箱
                    LOGGER.info("新增盒{}", receiveBoxNum);
                    // New boxes start in status VAR_2.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                    dynamicObject.set("eafc_box_num", receiveBoxNum);
                    dynamicObject.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue());
                    // 新增影像箱时设置帐套为默认帐套
                    dynamicObject.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(
                            "eafc_book_type",
                            "id",
                            new QFilter("number", "=", "defaul_main")
                                    .toArray()
                    ));
                    // Saved through the save operation; a failed save skips this box.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eafc_voucher_soft_box", new DynamicObject[]{dynamicObject});
                    // The new box's id comes from getSuccessPkIds.
                    if (!operationResult.isSuccess()) {
                        LOGGER.error("新增盒失败: {}", operationResult.getMessage());
                        continue;
                    }
                    LOGGER.info("新增盒成功, id={}", operationResult.getSuccessPkIds().get(0));
                    // 检查关系是否已存在
                    QFilter relFilter = new QFilter("eafc_bill_uniid", "=", scanBillObj.getString("eafc_uniqueid"))
                            .and("eafc_box_num", "=", receiveBoxNum);
                    DynamicObject[] existingRels = BusinessDataServiceHelper.load("eafc_bill_box",
                            "id", relFilter.toArray());
                    // Same duplicate check as for an existing box.
                    if (existingRels != null && existingRels.length > 0) {
                        LOGGER.info("单据唯一号:{} 与盒号:{} 已存在装盒关系，跳过重复装盒", scanBillObj.getString("eafc_uniqueid"), receiveBoxNum);
                        continue;
                    }
                    // The bill goes into the new box by the saved id.
                    boxService.loadFileIntoBox(operationResult.getSuccessPkIds().get(0), new Object[]{scanBillObj.getPkValue()}, false, false, true);
                    //更新影像单据状态
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                    bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                    //更新影像箱存储状态与来源
                    DynamicObject newBox = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
                    // The new box also gets storage status "1" and its source set.
                    newBox.set("fpy_storage_status", "1");
                    newBox.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());
                    SaveServiceHelper.update(newBox);
                } catch (Exception e) {
                    LOGGER.error("影像收单机装盒失败,盒号:{},单据编号:{}", receiveBoxNum, BillNo, e);
                }
            } finally {
                // Released in finally after each box.
                lock.unlock();
            }
        }
    }

    /**
     * 清空值
     *
     * @param baseBillObj 影像基础单据
     */
    protected void clearValues(DynamicObject baseBillObj) {
        // Blanks file code, sign and manual items and clears the remove flag on the given bill; it
        // is not saved here.
        baseBillObj.set("eafc_file_code", "");
        baseBillObj.set("eafc_file_sign", "");
        baseBillObj.set("eafc_remove_symbol", false);
        baseBillObj.set("eafc_manual_items", "");
    }

    /**
     * Adds to mainEntity's entryPropName collection one row per distinct non-empty number in
     * fileMarks that exists in eafc_sign, with fbasedataid set to the sign and fbasedataid_id to
     * its id, and returns that same collection. Duplicate numbers are dropped by the set, the
     * added rows follow set order rather than input order, and existing rows are kept. Example:
     * "A,,A,B" looks up A and B and adds rows for those found.
     */
    public static DynamicObjectCollection generateEntryMultiPropValue(DynamicObject mainEntity, String entryPropName, String fileMarks) {
        DynamicObjectCollection collection = mainEntity.getDynamicObjectCollection(entryPropName);
        // 1. 处理输入参数
        Set<String> fileMarkSet = Arrays.stream(fileMarks.split(","))
                .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // 2. 批量查询 eafc_sign 数据
        DynamicObject[] signObjs = BusinessDataServiceHelper.load(
                "eafc_sign",
                "id,number,name",
                new QFilter[]{new QFilter("number", "in", fileMarkSet)}
        );
        // 3. 构建 number 到对象的映射（编码重复时保留首个）
        Map<String, DynamicObject> signMap = Arrays.stream(signObjs)
                .collect(Collectors.toMap(
                        obj -> obj.getString("number"),
                        obj -> obj,
                        (existing, replacement) -> existing
                ));
        // 4. 批量处理实体集合
        for (String fileMark : fileMarkSet) {
            // Numbers with no eafc_sign record are skipped.
            DynamicObject sign = signMap.get(fileMark);
            if (null == sign) {
                continue;
            }
            // 使用 addNew 方法创建新元素
            DynamicObject newObj = collection.addNew();
            // Both the record and its id are set on the new row.
            newObj.set("fbasedataid", sign);
            newObj.set("fbasedataid_id", sign.getPkValue());

        }

        // The returned collection is the entity's own, already holding the new rows.
        return collection;
    }
}
