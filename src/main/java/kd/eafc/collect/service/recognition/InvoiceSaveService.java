/*
 * Saves invoice data as a pair of records: a main "eafc_invoice" record and a sub record of the
 * entity chosen by the invoice type, linked through a shared serial_no. In saveInsideInvoice,
 * recognised input with external field names is first renamed to system names by
 * transferToUnderline, then checkInvoiceExist looks for an earlier copy. Either both records are
 * built (entries and sub record first, then the main record) or the existing pair is reloaded and
 * updated, and the stored main record is then passed to AbstractFourInspect.startHandleInspect.
 * setDynamicObjectProperty is the shared step that copies JSON values onto any record by property
 * name. Smaller helpers infer an invoice type from code and number, rename camelCase keys and
 * build a unique key string.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Has no instance fields; the only shared state is the static logger and the thread-local date
 * formatter.
 */
public class InvoiceSaveService {

    private final static Log LOGGER = LogFactory.getLog(InvoiceSaveService.class);
    /**
     * Pattern for date strings, one formatter per thread since SimpleDateFormat is not
     * thread-safe. Only the leading yyyy-MM-dd part is read, so any time part is dropped.
     */
    private final static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * 修改发票，传入的是下划线格式的发票字段
     */
    public Object updateInvoice(Long invoiceId, JSONObject newInvoiceJson) {
        // A null result covers three cases here: a null id, a missing main record, or a failed
        // main save.
        if (invoiceId == null) {
            return null;
        }
        // The new type picks the sub entity to write, and is compared below with the stored type
        // to decide whether the old sub record can be reused.
        Long newInvoiceType = newInvoiceJson.getLong("invoice_type");
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
        if (mainInvoice == null) {
            return null;
        }
        // serial_no is the only link between the main record and its sub record, so this filter is
        // used both to delete and to load the sub record.
        String serialNo = mainInvoice.getString("serial_no");
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        Long oldInvoiceType = mainInvoice.getLong("invoice_type.id");
        // Setting eafc_delete to "1" matters later: saveInsideInvoice deletes and recreates an
        // existing pair only when this flag is "0".
        mainInvoice.set("eafc_delete", "1");
        DynamicObject sonInvoice = null;
        String newEntityName = InputInvoiceTypeEnum.getEntity(newInvoiceType);
        // On a type change the old sub record is deleted and sonInvoice stays null, so a fresh
        // record of the new entity is built below; otherwise the current sub record is loaded for
        // update.
        if (!oldInvoiceType.equals(newInvoiceType)) {
            String oldEntityName = InputInvoiceTypeEnum.getEntity(oldInvoiceType);
            //类型改变则删除旧分表数据，后面新建分表数据
            DeleteServiceHelper.delete(oldEntityName, serialNoFilter.toArray());
        } else {
            //校验是否存在数据，更新数据并保存
            sonInvoice = BusinessDataServiceHelper.loadSingle(newEntityName, "id", serialNoFilter.toArray());
            if (sonInvoice != null) {
                // The first load fetched only the id; loading again by primary key brings every
                // property, so the later copy and save work on a complete object.
                sonInvoice = BusinessDataServiceHelper.loadSingle(sonInvoice.getPkValue(), newEntityName);
            }
        }
        // Covers both a changed type and a missing sub record; the serial number is copied so the
        // new record stays linked to the main one.
        if (sonInvoice == null) {
            sonInvoice = BusinessDataServiceHelper.newDynamicObject(newEntityName);
            sonInvoice.set("serial_no", serialNo);
        }
        mainInvoice.set("modifytime", new Date());
        sonInvoice.set("modifytime", new Date());
        mainInvoice.set("eafc_data_stauts", "2");
        // Both records get the same JSON, and each takes only the keys that match its own property
        // names.
        setDynamicObjectProperty(mainInvoice, newInvoiceJson);
        setDynamicObjectProperty(sonInvoice, newInvoiceJson);
        // The sub record is written first with a plain save, and the return value depends only on
        // the main save below.
        SaveServiceHelper.save(new DynamicObject[]{sonInvoice});
        String entityStatus = mainInvoice.getString("eafc_entity_status");
        // Sign status is filled only when empty. Entity status "2" with the localized manual
        // source label gives "1", "2" with any other source gives "0", and "1" gives "2". Example:
        // status "2", source "手工", empty sign status → "1". Any other combination leaves it
        // unchanged. setStoreForm applies the same rule.
        if ("2".equals(entityStatus) && ResManager.loadKDString("手工",
                "InvoiceSaveService_0", "eafc-collect", new Object[0])
                .equals(mainInvoice.getString("eafc_source_system")) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "1");
        } else if ("2".equals(entityStatus) && !ResManager.loadKDString("手工",
                "InvoiceSaveService_0", "eafc-collect", new Object[0])
                .equals(mainInvoice.getString("eafc_source_system")) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "0");
        } else if ("1".equals(entityStatus) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "2");
        }
        // Saved through the save operation so an OperationResult is returned; a failure yields
        // null and the changed main record is dropped.
        OperationResult mainSaveResult = SaveServiceHelper.saveOperate("eafc_invoice", new DynamicObject[]{mainInvoice}, OperateOption.create());
        if (!mainSaveResult.isSuccess()) {
            return null;
        }
        return mainInvoice;
    }

    /**
     * 保存识别得到的发票，并标记来源为识别
     */
    public Object saveInsideInvoiceFromRec(JSONObject invoiceJson, JSONObject collectParam) {
        // Changes the caller's collectParam. The fromRec flag makes saveInsideInvoice return
        // "repeat_" plus the id when the invoice already exists; recognition is on and online
        // image handling is off.
        collectParam.put("fromRec", true);
        return this.saveInsideInvoice(invoiceJson, collectParam, true, false);
    }

    /**
     * @param isRecog       是否自动识别
     * @param isImageOnline 是否在线影像
     */
    public Object saveInsideInvoice(JSONObject invoiceJson, JSONObject collectParam, Boolean isRecog, Boolean isImageOnline) {
        // sourceType comes from the raw input and later decides whether checkInvoiceExist may
        // match on serial number alone.
        LOGGER.info("开始保存发票,invoiceNo:{}", invoiceJson == null ? "" : invoiceJson.getString("invoiceNo"));
        String sourceType = "";
        if (invoiceJson != null) {
            sourceType = (String) invoiceJson.get("eafc_fp_source_type");
        }
        JSONObject newInvoiceJson = null;
        //自动识别OCR和查验自带发票url地址，需要存储到自己的文件库里
        if (isRecog) {
            new InvoiceService();
            // With recognition on, external keys are renamed to system field names. Otherwise the
            // input is used as is and must already carry system names.
            newInvoiceJson = transferToUnderline(invoiceJson);
            // Only when the renamed JSON has no download_url: an http or https localUrl is
            // uploaded into the invoice directory under its base file name and the returned URL is
            // stored. Any other localUrl, blank included, is stored unchanged.
            if (StringUtils.isEmpty(newInvoiceJson.getString("download_url"))) {
                String localUrl = invoiceJson.getString("localUrl");
                if (StringUtils.isNotBlank(localUrl) && (localUrl.startsWith("http:") || localUrl.startsWith("https:"))) {
                    String fileName = invoiceJson.getString("fileName");
                    //文件名为空时取url最后一段
                    if (StringUtils.isEmpty(fileName)) {
                        // Example: a localUrl ending in "/files/inv.pdf" with no fileName gives
                        // "inv.pdf".
                        fileName = StringUtil.substringAfterLast(localUrl, "/");
                    }
                    // Any directories left in the name are removed, so only the last segment is
                    // added to the invoice directory path.
                    fileName = toBaseFileName(fileName);
                    localUrl = UrlServiceUtils.uploadOutterUrl(localUrl, fileName, EafcUtil.getInvoiceDir("invoice") + fileName);
                }
                newInvoiceJson.put("download_url", localUrl);
            }
            Long invoiceType = newInvoiceJson.getLong("invoice_type");
            // Train tickets reuse train_num and sequence_no as invoice_code and invoice_no, and
            // air itineraries reuse eticket_no as invoice_no, each only when present. The
            // duplicate check and the unique key then find them under the common field names.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                //火车票的车次、序号分别作为发票代码、发票号码
                if (StringUtil.isNotEmpty(newInvoiceJson.getString("train_num"))) {
                    newInvoiceJson.put("invoice_code", newInvoiceJson.getString("train_num"));
                }
                if (StringUtil.isNotEmpty(newInvoiceJson.getString("sequence_no"))) {
                    newInvoiceJson.put("invoice_no", newInvoiceJson.getString("sequence_no"));
                }
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtils.isNotEmpty(newInvoiceJson.getString("eticket_no"))) {
                    newInvoiceJson.put("invoice_no", newInvoiceJson.getString("eticket_no"));
                }
            }
        } else {
            newInvoiceJson = invoiceJson;
        }
        // Defaults the source to the localized manual label, which setStoreForm and updateInvoice
        // compare against when filling sign status.
        if (StringUtils.isEmpty(newInvoiceJson.getString("eafc_source_system"))) {
            newInvoiceJson.put("eafc_source_system", ResManager.loadKDString("手工",
                    "InvoiceSaveService_0", "eafc-collect", new Object[0]));
        }
        // getLongValue yields 0 when the key is absent, so a missing bookType or arcorg is stored
        // as 0 here.
        newInvoiceJson.put("eafc_book_type", Long.valueOf(collectParam.getLongValue("bookType")));
        newInvoiceJson.put("eafc_arcorg", Long.valueOf(collectParam.getLongValue("arcorg")));
        newInvoiceJson.put("eafc_source_in_out", collectParam.getString("eafc_source_in_out"));
        //校验发票类型
        String invoiceType = newInvoiceJson.getString("invoice_type");
        // A missing type is inferred from code and number by checkInvoiceType. Long.valueOf then
        // needs a numeric string.
        if (StringUtil.isEmpty(invoiceType)) {
            invoiceType = this.checkInvoiceType(newInvoiceJson.getString("invoice_code"), newInvoiceJson.getString("invoice_no"));
        }
        Object invoiceId = null;
        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(Long.valueOf(invoiceType));
        // Replaces the type with the enum's own code, so later lookups and equality checks use the
        // Long form.
        newInvoiceJson.put("invoice_type", inputInvoiceTypeEnum.getCode());
        // A missing travel date falls back to the invoice date.
        if (newInvoiceJson.getDate("travel_date") == null) {
            newInvoiceJson.put("travel_date", newInvoiceJson.get("invoice_date"));
        }

        String serialNo = newInvoiceJson.getString("serial_no");
        //查询是否存在主表数据
        String allEntityName = "eafc_invoice";
        DynamicObject sonDynamicObject = null;
        // When an earlier copy is found, its serial number replaces the incoming one, so every
        // write below targets the existing pair.
        DynamicObject mainDynamicObject = this.checkInvoiceExist(sourceType, newInvoiceJson);
        if (mainDynamicObject != null && !StringUtils.isEmpty(mainDynamicObject.getString("serial_no"))) {
            serialNo = mainDynamicObject.getString("serial_no");
        }
        String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
        BiMap<String, String> fieldRelation = ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntityClazz());
        // A found record with eafc_delete "0" was flagged incomplete by an earlier save. Both
        // records under its serial number are deleted and the invoice is saved as new, reusing the
        // same serial number.
        if (mainDynamicObject != null && "0".equals(mainDynamicObject.getString("eafc_delete"))) {
            //如果存在已采集为否的数据，则先删除数据
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            DeleteServiceHelper.delete(allEntityName, serialNoFilter.toArray());
            DeleteServiceHelper.delete(sonEntityName, serialNoFilter.toArray());
            mainDynamicObject = null;
        }
        if (StringUtils.isEmpty(serialNo)) {
            // A serial number is generated only when neither the input nor an earlier copy
            // supplied one.
            serialNo = UUID.randomUuid();
            newInvoiceJson.put("serial_no", serialNo);
        }
        // Written back under the camelCase key, so the caller's original object carries the serial
        // number that was used.
        invoiceJson.put("serialNo", serialNo);
        //识别来源的已存在发票返回带repeat前缀的id
        Boolean fromRec = collectParam.getBoolean("fromRec");
        Object repeatInvoiceId = null;
        if (null == mainDynamicObject) {
            //新建分表数据
            sonDynamicObject = BusinessDataServiceHelper.newDynamicObject(sonEntityName);
            setDynamicObjectProperty(sonDynamicObject, newInvoiceJson);
            // Entry rows are built only when the type declares an entry class and the JSON holds a
            // non-empty array under the name the field relation maps "items1" to. Each element
            // becomes a new row of the collection's row type, filled by name and appended.
            // setDynamicObjectProperty skips these arrays, so this loop is the only source of
            // rows.
            if (inputInvoiceTypeEnum.getEntryClazz1() != null && CollectionUtils.isNotEmpty(newInvoiceJson.getJSONArray(fieldRelation.get("items1")))) {
                String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz1());
                DynamicObjectCollection objectCollection = sonDynamicObject.getDynamicObjectCollection(entryName);
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                newInvoiceJson.getJSONArray(fieldRelation.get("items1")).forEach(item -> {
                    JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                    DynamicObject itemDynamicObject = new DynamicObject(objectType);
                    setDynamicObjectProperty(itemDynamicObject, itemJson);
                    objectCollection.add(itemDynamicObject);
                });
            }
            // Same row building for the second entry class, under the name mapped from "items2".
            if (inputInvoiceTypeEnum.getEntryClazz2() != null && CollectionUtils.isNotEmpty(newInvoiceJson.getJSONArray(fieldRelation.get("items2")))) {
                String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz2());
                DynamicObjectCollection objectCollection = sonDynamicObject.getDynamicObjectCollection(entryName);
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();

                newInvoiceJson.getJSONArray(fieldRelation.get("items2")).forEach(item -> {
                    JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                    DynamicObject itemDynamicObject = new DynamicObject(objectType);
                    setDynamicObjectProperty(itemDynamicObject, itemJson);
                    objectCollection.add(itemDynamicObject);
                });
            }


            //新建主表数据
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(allEntityName);
            // Defaults are set first so JSON values override them for shared keys; eafc_arcorg is
            // then replaced by the loaded organisation record.
            setDefaultMainObj(mainDynamicObject, collectParam);
            setDynamicObjectProperty(mainDynamicObject, newInvoiceJson);
            mainDynamicObject.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(collectParam.getLongValue("arcorg"), "eafc_arc_org"));
            //校验录入后是否采集完整
            boolean isComplete = checkInvoiceComplete(mainDynamicObject, sonDynamicObject);
            if (isComplete) {
                mainDynamicObject.set("eafc_delete", "1");
                mainDynamicObject.set("eafc_data_stauts", "12");
            } else {
                mainDynamicObject.set("eafc_delete", "0");
                mainDynamicObject.set("eafc_data_stauts", "12");
                mainDynamicObject.set("eafc_inspect_status", "0");
            }

            // Runs after eafc_source_system has been copied onto the main record, because the sign
            // status it fills depends on that value.
            setStoreForm(mainDynamicObject, collectParam, invoiceType);
            // The sub record is saved first; if it fails, null is returned before the main record
            // is written.
            OperationResult result = SaveServiceHelper.saveOperate(sonEntityName, new DynamicObject[]{sonDynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                LOGGER.error("插入发票分表{}失败:{}", sonEntityName, result.getMessage());
                return null;
            }
            OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
            if (!allResult.isSuccess()) {
                LOGGER.error("插入发票主表{}失败:{}", allEntityName, allResult.getMessage());
                return null;
            }
            // The new main id is the first primary key the save reports.
            invoiceId = allResult.getSuccessPkIds().get(0);
        } else {
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            // Existing path: the sub record is found by serial number and reloaded in full, or a
            // new one with the same serial number is built when none exists.
            sonDynamicObject = BusinessDataServiceHelper.loadSingle(sonEntityName, "id", serialNoFilter.toArray());
            if (sonDynamicObject != null) {
                sonDynamicObject = BusinessDataServiceHelper.loadSingle(sonDynamicObject.getPkValue(), sonEntityName);
            } else {
                sonDynamicObject = BusinessDataServiceHelper.newDynamicObject(sonEntityName);
                sonDynamicObject.set("serial_no", serialNo);
            }
            // checkInvoiceExist loaded only selected columns, so the main record is reloaded in
            // full by id before it is changed and saved.
            invoiceId = mainDynamicObject.get("id");
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceId, allEntityName);
            // A recognised re-save does not copy recognised values onto the existing records. With
            // online images and the eafc_image_file setting on, only download_url and
            // eafc_file_source are updated; otherwise only storage form and sign status are
            // recalculated.
            if(isRecog){
                if (isImageOnline && ConfigHelper.getSysConfig("eafc_image_file")) {
                    mainDynamicObject.set("download_url", newInvoiceJson.getString("download_url"));
                    mainDynamicObject.set("eafc_file_source", newInvoiceJson.getString("eafc_file_source"));
                } else {
                    setStoreForm(mainDynamicObject, collectParam, invoiceType);
                }
                OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                if (!allResult.isSuccess()) {
                    LOGGER.error("发票主表{}数据更新失败:{}", allEntityName, allResult.getMessage());
                    return null;
                }
            }else{
                // Non-recognition path: the input overwrites both records and the main record is
                // marked collected. Only the main save result decides success.
                mainDynamicObject.set("modifytime", new Date());
                sonDynamicObject.set("modifytime", new Date());
                mainDynamicObject.set("eafc_delete", "1");
                setDynamicObjectProperty(mainDynamicObject, newInvoiceJson);
                setDynamicObjectProperty(sonDynamicObject, newInvoiceJson);
                OperationResult mainSaveResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                SaveServiceHelper.saveOperate(sonEntityName, new DynamicObject[]{sonDynamicObject}, OperateOption.create());
                if (mainSaveResult == null || !mainSaveResult.isSuccess()) {
                    return null;
                }
                invoiceId = mainDynamicObject.getPkValue();
            }
            // fromRec is set only by saveInsideInvoiceFromRec, so only that entry point gets the
            // prefix for an existing invoice, for example id 123 → "repeat_123". New invoices
            // return the plain id.
            if (fromRec != null && fromRec) {
                repeatInvoiceId = "repeat_" + invoiceId;
            }
        }
        //对保存后的主表数据进行四性检测
        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(invoiceId, allEntityName);
        if (baseBillObj != null) {
            LOGGER.info("在线发票，找到base表，对base表进行四性检测，invoiceId={}", invoiceId);
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }
        if (repeatInvoiceId != null) {
            return repeatInvoiceId;
        }
        return invoiceId;
    }

    /**
     * 仅保留文件名部分，去掉其中的目录
     */
    private static String toBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Keeps the text after the last '/' or '\'. When neither occurs, max(-1, -1) + 1 = 0 keeps
        // the whole name. Example: "a\\b/c.pdf" → "c.pdf".
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // "." and ".." are not used as file names; a random UUID string takes their place.
        if (".".equals(name) || "..".equals(name)) {
            return UUID.randomUuid();
        }
        return name;
    }

    /**
     * 设置主表部分数据
     */
    private void setDefaultMainObj(DynamicObject mainInvoiceObj, JSONObject param) {
        //单据分配默认值
        mainInvoiceObj.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[]{"PZ"}).get(0));
        // Each lookup is by a fixed number and takes the first id, so each must return at least
        // one.
        mainInvoiceObj.set("eafc_business", VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
        mainInvoiceObj.set("eafc_book_type", param.getLongValue("bookType"));
        mainInvoiceObj.set("eafc_org", param.getLongValue("orgId"));
        mainInvoiceObj.set("eafc_arcorg", param.getLongValue("arcorg"));
        // Archive user, tenant and times come from the current request context. The data status
        // set here is replaced with "12" later in saveInsideInvoice.
        mainInvoiceObj.set("eafc_archive_user", RequestContext.get().getUserName());
        mainInvoiceObj.set("eafc_archive_time", new Date());
        mainInvoiceObj.set("eafc_data_stauts", "2");
        mainInvoiceObj.set("eafc_check_result", ResManager.loadKDString("未与凭证或单据关联",
                "InvoiceSaveService_1", "eafc-collect", new Object[0]));
        mainInvoiceObj.set("createtime", new Date());
        mainInvoiceObj.set("modifytime", new Date());
        mainInvoiceObj.set("tenant_no", RequestContext.get().getTenantId());
    }

    /**
     * 将外部json转为系统字段json格式
     */
    public JSONObject transferToUnderline(JSONObject invoiceJson) {
        // Builds one name map from the main relation (type "0"), the sub-entity relation and any
        // entry relations. Later putAll calls win when two relations share a source key.
        JSONObject newInvoiceJson = new JSONObject();
        String invoiceType = invoiceJson.getString("invoiceType");
        if (StringUtil.isEmpty(invoiceType)) {
            invoiceType = this.checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
        }
        InputInvoiceTypeEnum mainInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
        BiMap<String, String> mainInvoice = ConvertFieldUtil.getFieldRelation(mainInvoiceTypeEnum.getEntityClazz());
        InputInvoiceTypeEnum sonInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(Long.valueOf(invoiceType));
        BiMap<String, String> sonInvoice = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntityClazz());
        Map<String, String> allFiledRelation = new HashMap<>(mainInvoice.size() + sonInvoice.size());
        allFiledRelation.putAll(mainInvoice);

        allFiledRelation.putAll(sonInvoice);
        //存在明细1
        if (sonInvoiceTypeEnum.getEntryClazz1() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(sonInvoice.get("items1")))) {
            BiMap<String, String> sonInvoiceItems1 = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntryClazz1());
            allFiledRelation.putAll(sonInvoiceItems1);

        }
        //存在明细2
        if (sonInvoiceTypeEnum.getEntryClazz2() != null && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(sonInvoice.get("items2")))) {
            BiMap<String, String> sonInvoiceItems2 = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntryClazz2());
            allFiledRelation.putAll(sonInvoiceItems2);

        }
        // 字段名映射
        for (java.util.Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
            // 非数组类型，直接映射字段名
            if (!(entry.getValue() instanceof JSONArray)) {
                // Scalar values are stored under the name the combined map gives their key.
                String newKey = allFiledRelation.get(entry.getKey());
                newInvoiceJson.put(newKey, entry.getValue());
            } else {
                // 处理集合类型字段
                JSONArray items = (JSONArray) entry.getValue();
                // Each array element is cast to JSONObject and its keys are renamed with the same
                // combined map. The array itself keeps its original key, so saveInsideInvoice
                // finds it under that same mapped name.
                JSONArray newItems = new JSONArray();

                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    JSONObject newItem = new JSONObject();

                    // 遍历集合内的每个字段
                    for (java.util.Map.Entry<String, Object> entryItem : item.entrySet()) {
                        String newKey = allFiledRelation.get(entryItem.getKey());
                        newItem.put(newKey, entryItem.getValue());
                    }
                    newItems.add(newItem);
                }
                newInvoiceJson.put(entry.getKey(), newItems);
            }
        }
        return newInvoiceJson;
    }

    //校验是否采集完整
    private boolean checkInvoiceComplete(DynamicObject mainDynamicObject, DynamicObject sonDynamicObject) {
        // Flattens main and then sub properties into one JSON by property name. Sub values
        // overwrite main values where names are shared, for example serial_no or modifytime.
        JSONObject allFieldJson = new JSONObject();
        DataEntityPropertyCollection mainProperties = mainDynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty prop : mainProperties) {
            allFieldJson.put(prop.getName(), mainDynamicObject.get(prop));
        }
        DataEntityPropertyCollection sonProperties = sonDynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : sonProperties) {
            allFieldJson.put(prop.getName(), sonDynamicObject.get(prop));
        }
        return checkInvoiceMustInput(allFieldJson);
    }

    private void setStoreForm(DynamicObject mainObj, JSONObject jsonParms, String invoiceType) {
        String entityStatus;
        // A non-empty storeForm parameter wins. Otherwise a type found in the paper type list
        // (compared as a string) gives "2" and any other type gives "1".
        if (StringUtils.isNotEmpty(jsonParms.getString("storeForm"))) {
            entityStatus = jsonParms.getString("storeForm");
        } else {
            if (InputInvoiceTypeEnum.getPaperTypes().contains(invoiceType)) {
                entityStatus = "2";//纸质
            } else {
                entityStatus = "1";//电子
            }
        }
        mainObj.set("eafc_entity_status", entityStatus);

        // Sign status rule, only when it is empty: "2" with the manual label → "1", "2" with
        // another source → "0", "1" → "2".
        if ("2".equals(entityStatus) && ResManager.loadKDString("手工",
                "InvoiceSaveService_0", "eafc-collect", new Object[0])
                .equals(mainObj.getString("eafc_source_system")) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "1");
        } else if ("2".equals(entityStatus) && !ResManager.loadKDString("手工",
                "InvoiceSaveService_0", "eafc-collect", new Object[0])
                .equals(mainObj.getString("eafc_source_system")) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "0");
        } else if ("1".equals(entityStatus) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "2");
        }
    }

    /**
     * 赋值给动态对象
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, JSONObject invoiceJson) {

        // Walks the target's properties rather than the JSON keys, so JSON keys without a matching
        // property are ignored and properties absent from the JSON keep their values.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (invoiceJson.containsKey(prop.getName())) {
                if (prop instanceof DateTimeProp) {
                    Object date = invoiceJson.get(prop.getName());
                    Date parse = null;
                    // A null or "" date leaves the property unchanged. Strings are parsed as
                    // yyyy-MM-dd, a Long is read as epoch milliseconds and a Date is used as is.
                    // Any other type, or a string that fails to parse (logged), sets null.
                    if (date != null && !"".equals(date)) {
                        if (date instanceof String) {
                            try {
                                parse = sdf.get().parse(String.valueOf(date));
                            } catch (ParseException e) {
                                LOGGER.error("日期转换异常", e);
                            }
                        } else {
                            if (date instanceof Long) {
                                parse = new Date((Long) date);
                            } else if (date instanceof Date) {
                                parse = (Date) date;
                            }
                        }
                        dynamicObject.set(prop.getName(), parse);
                    }
                } else if (prop instanceof EntryProp) {
                    String key = prop.getName();
                    Object o = invoiceJson.get(prop.getName());
                    // Entry arrays are skipped because saveInsideInvoice builds the entry rows
                    // itself.
                    if (o instanceof JSONArray) {
                        continue;
                    }
                    dynamicObject.set(prop.getName(), invoiceJson.get(prop.getName()));
                } else {
                    // Non-date values, null included, are copied unchanged when the key is
                    // present.
                    dynamicObject.set(prop.getName(), invoiceJson.get(prop.getName()));
                }
            } else if (prop.getName().endsWith("_i")) {
                // 以_i结尾的字段取去掉后缀后的同名字段值
                String prefix = prop.getName().substring(0, prop.getName().lastIndexOf("_i"));
                // A property whose name ends in "_i" and has no key of its own takes the value of
                // the name without that suffix, for example "x_i" takes "x", with the same date
                // handling. A property named exactly "_i" has an empty prefix and is skipped.
                if (StringUtil.isNotEmpty(prefix) && invoiceJson.containsKey(prefix)) {
                    if (prop instanceof DateTimeProp) {
                        Object date = invoiceJson.get(prefix);
                        Date parse = null;
                        if (date != null && !"".equals(date)) {
                            if (date instanceof String) {
                                try {
                                    parse = sdf.get().parse(String.valueOf(date));
                                } catch (ParseException e) {
                                    LOGGER.error("日期转换异常", e);
                                }
                            } else {
                                if (date instanceof Long) {
                                    parse = new Date((Long) date);
                                } else if (date instanceof Date) {
                                    parse = (Date) date;
                                }
                            }
                            dynamicObject.set(prop.getName(), parse);
                        }
                    } else {
                        dynamicObject.set(prop.getName(), invoiceJson.get(prefix));
                    }
                }
            }
        }
    }

    /**
     * 传入的全是系统的字段
     */
    public DynamicObject checkInvoiceExist(String sourceType, JSONObject invoiceJson) {
        //判断单据类型
        Long invoiceType = invoiceJson.getLong("invoice_type");
        // Runs up to three lookups and returns the first hit, or null. The first matches the main
        // entity on archive org, type, invoice_no and a non-blank invoice_code. The second matches
        // archive org and serial_no. The third matches type-specific numbers in the sub entity.
        // Without a field map for the type, nothing is queried.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        Map<String, String> fieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (fieldMap == null) {
            return null;
        }
        // The field map keys, each followed by a comma, come before the fixed column list appended
        // in each query below.
        String selectProps = "";
        for (String key : fieldMap.keySet()) {
            selectProps = selectProps.concat(key).concat(",");
        }
        // eafc_arcorg may hold a loaded record, whose id is used, or a raw id.
        QFilter orgFilter = new QFilter("eafc_arcorg", "=", invoiceJson.get("eafc_arcorg") instanceof DynamicObject ?
                ((DynamicObject) invoiceJson.get("eafc_arcorg")).get("id")
                : invoiceJson.get("eafc_arcorg"));
        List<QFilter> invoiceFilters = Lists.newArrayList(orgFilter,
                new QFilter("invoice_type", "=", invoiceType),
                new QFilter("invoice_no", "=", invoiceJson.getString("invoice_no")));
        if (StringUtil.isNotBlank(invoiceJson.getString("invoice_code"))) {
            invoiceFilters.add(new QFilter("invoice_code", "=", invoiceJson.getString("invoice_code")));
        }

        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("eafc_invoice", selectProps.concat("modifytime, createtime, id, serial_no, expense_status, eafc_delete,eafc_file_code," +
                        "eafc_file_sign,eafc_entity_status,eafc_business,eafc_book_type,eafc_arcorg,download_url"),
                invoiceFilters.toArray(new QFilter[0]));
        if (serialObject != null) {
            return serialObject;
        }
        // Matching on serial number is skipped when sourceType equals the localized archive
        // invoicing query label, so such input is matched only by its numbers.
        if (StringUtil.isNotBlank(invoiceJson.getString("serial_no")) && !ResManager.loadKDString("档案开票查询",
                "InvoiceSaveService_2", "eafc-collect", new Object[0]).equals(sourceType)) {
            serialObject = BusinessDataServiceHelper.loadSingle("eafc_invoice", selectProps.concat("modifytime, createtime, id, serial_no, expense_status, eafc_delete,eafc_file_code," +
                            "eafc_file_sign,eafc_entity_status,eafc_business,eafc_book_type,eafc_arcorg,download_url"),
                    new QFilter[]{orgFilter, new QFilter("serial_no", "=", invoiceJson.getString("serial_no"))});
            //根据流水号确认发票存在，则不进行后续查重
            if (serialObject != null) {
                return serialObject;
            }
        }
        QFilter noFilter = null;
        QFilter codeFilter = null;
        //校验发票查重

        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // Air itineraries match on eticket_no plus print_num and train tickets on train_num
            // plus sequence_no. The other listed types match on one number. Any type not listed
            // gets no filter and ends this lookup with null.
            codeFilter = new QFilter("eticket_no", "=", invoiceJson.getString("eticket_no"));
            noFilter = new QFilter("print_num", "=", invoiceJson.getString("print_num"));
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            codeFilter = new QFilter("train_num", "=", invoiceJson.getString("train_num"));
            noFilter = new QFilter("sequence_no", "=", invoiceJson.getString("sequence_no"));
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            noFilter = new QFilter("tax_paid_proof_no", "=", invoiceJson.getString("tax_paid_proof_no"));
        }
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            noFilter = new QFilter("number", "=", invoiceJson.getString("number"));
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            noFilter = new QFilter("custom_declaration_no", "=", invoiceJson.getString("custom_declaration_no"));
        }
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            noFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoice_no"));
        }
        if (codeFilter != null && noFilter != null) {
            // Reads only serial_no from the type's sub entity; the main record is then loaded by
            // that serial within the same archive org.
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{orgFilter, codeFilter, noFilter,});
        } else if (noFilter != null) {
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{orgFilter, noFilter});
        }
        DynamicObject mainObject = null;
        if (serialObject != null && StringUtils.isNotBlank(serialObject.getString("serial_no"))) {
            mainObject = BusinessDataServiceHelper.loadSingle("eafc_invoice", selectProps.concat("modifytime, createtime, id, serial_no, expense_status, eafc_delete,eafc_file_code," +
                    "eafc_file_sign,eafc_entity_status,eafc_business,eafc_book_type,eafc_arcorg,download_url"), new QFilter[]{orgFilter, new QFilter("serial_no", "=", serialObject.getString("serial_no"))});
        }
        return mainObject;
    }

    /**
     * 发票必须字段校验
     */
    private boolean checkInvoiceMustInput(JSONObject fieldJson) {
        // Returns false for type 0, for a type with no required field list, or when any required
        // field is null or "". Otherwise it returns true. Example: one required field null →
        // false, which leaves eafc_delete "0".
        Long invoiceType = fieldJson.getLong("invoice_type");
        Map<Long, List<String>> mustFieldMap = InvoiceCollectField.getAllMustField();
        if (invoiceType == 0L) {
            return false;
        }
        List<String> mustFields = mustFieldMap.get(invoiceType);
        if (mustFields == null || mustFields.isEmpty()) {
            return false;
        }
        for (String mustField : mustFields) {
            Object mustFieldValue = fieldJson.get(mustField);
            if (mustFieldValue == null || "".equals(mustFieldValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据发票代码、发票号码推断发票类型
     */
    private String checkInvoiceType(String invoiceCode, String invoiceNo) {
        String invoiceType = "";
        // A missing code or number gives "5" with no further checks.
        if (StringUtil.isEmpty(invoiceNo) || StringUtil.isEmpty(invoiceCode)) {
            invoiceType = "5";
            return invoiceType;
        }
        String endparam = null;
        String startparam = null;
        String eighth = null;
        String endStr = null;
        // 直接通过发票代码进行判断
        int invoiceCodelength = invoiceCode.length();
        // For 12-character codes the rules are tested in order and the first match wins. Example:
        // code "144031119000" (prefix 14403, ninth character 9) with an 8-digit number gives "1".
        // Code "050001700104" matches none of the earlier rules and ends in "04", so it gives "3".
        if (invoiceCodelength == 12) {
            // 取最后两位、首位和第8位
            endparam = invoiceCode.substring(invoiceCode.length() - 2);
            startparam = invoiceCode.substring(0, 1);
            // substring(7, 8) is the eighth character, and substring(8, 9) below is the ninth.
            eighth = invoiceCode.substring(7, 8);
            // 发票号码8位，代码前5位是14403且第9位为9
            if (invoiceNo.length() == 8 && "14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
                invoiceType = "1";
            }
            // 首位是1，且第8位是2
            else if ("1".equals(startparam) && "2".equals(eighth)) {
                invoiceType = "12";
            }
            // 最后两位是11，首位是0
            else if ("11".equals(endparam) && "0".equals(startparam)) {
                invoiceType = "1";
            }
            // 最后两位是12，首位是0
            else if ("12".equals(endparam) && "0".equals(startparam)) {
                invoiceType = "15";
            }
            // 最后两位是04/05
            else if ("04".equals(endparam) || "05".equals(endparam)) {
                invoiceType = "3";
            }
            // 最后两位是06/07
            else if ("06".equals(endparam) || "07".equals(endparam)) {
                invoiceType = "5";
            }
            // 最后两位是17，首位是0
            else if ("17".equals(endparam) && "0".equals(startparam)) {
                invoiceType = "13";
            }
            // 12位  其他
            else {
                invoiceType = "3";
            }
        } else if (invoiceCodelength == 10) {
            // For 10-character codes only the last three characters are checked; "130", "140",
            // "160" or "170" gives "4", anything else "3".
            endStr = invoiceCode.substring(invoiceCode.length() - 3);
            // 后三位是130/140/160/170
            if ("130".equals(endStr) || "140".equals(endStr) || "160".equals(endStr) || "170".equals(endStr)) {
                invoiceType = "4";
            }
            // 10位  其他
            else {
                invoiceType = "3";
            }
        } else {
            // 其他长度
            invoiceType = "3";
        }
        return invoiceType;
    }

    /**
     * 将驼峰命名的json对象转换为下划线
     */
    public JSONObject ConvertCameToSnake(JSONObject camelCaseJson) {
        // Null or empty input gives null. Only top-level keys are renamed; values, nested objects
        // included, are copied unchanged.
        if (StringUtil.isEmpty(camelCaseJson)) {
            return null;
        }
        JSONObject snakeCaseJson = new JSONObject();
        for (String key : camelCaseJson.keySet()) {
            String snakeKey = camelToSnake(key);
            snakeCaseJson.put(snakeKey, camelCaseJson.get(key));
        }
        return snakeCaseJson;
    }

    /**
     * 将驼峰命名转换为下划线命名
     */
    private static String camelToSnake(String camelCaseStr) {
        if (StringUtil.isEmpty(camelCaseStr)) {
            return camelCaseStr;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < camelCaseStr.length(); i++) {
            char c = camelCaseStr.charAt(i);
            // Each uppercase letter becomes "_" plus its lowercase form. Examples: "invoiceNo" →
            // "invoice_no", "InvoiceNo" → "_invoice_no", "downloadURL" → "download_u_r_l".
            if (Character.isUpperCase(c)) {
                result.append("_").append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * 组装发票唯一标识
     * 规则说明：
     * 有发票号码: 档案库id_发票类型_发票号码_发票代码
     * 无发票号码有流水号: 档案库id_发票类型_流水号
     * 否则按发票类型取特定字段，无特定字段时使用随机值
     */
    public String getInvoiceUniqueKey(JSONObject invoiceJson) {
        Long invoiceType = invoiceJson.getLong("invoice_type");
        // The archive org may be a loaded record (its id is used) or a raw id. When it is null the
        // key starts with the type.
        Object arcOrgId = invoiceJson.get("eafc_arcorg") instanceof DynamicObject ?
                ((DynamicObject) invoiceJson.get("eafc_arcorg")).get("id")
                : invoiceJson.get("eafc_arcorg");

        StringBuilder uniqueKey = new StringBuilder();

        // 添加档案库ID
        if (arcOrgId != null) {
            uniqueKey.append(arcOrgId).append("_");
        }

        // 添加发票类型
        uniqueKey.append(invoiceType);

        // 根据不同发票类型生成不同的唯一标识
        String invoiceNo = invoiceJson.getString("invoice_no");
        String invoiceCode = invoiceJson.getString("invoice_code");
        String serialNo = invoiceJson.getString("serial_no");
        // Example: org 100, type 1, number "123", code "456" → "100_1_123_456". With no number but
        // serial "s1" → "100_1_s1". With neither, a type-specific suffix is appended.
        if (StringUtils.isNotEmpty(invoiceNo)) {
            uniqueKey.append("_").append(invoiceNo);
            if (StringUtils.isNotEmpty(invoiceCode)) {
                uniqueKey.append("_").append(invoiceCode);
            }
        } else if (StringUtils.isNotEmpty(serialNo)) {
            uniqueKey.append("_").append(serialNo);
        } else {
            // 处理其他特殊发票类型
            uniqueKey.append(generateTypeSpecificKey(invoiceJson, invoiceType));
        }

        LOGGER.info("发票唯一标识：{}", uniqueKey);
        return uniqueKey.toString();
    }

    /**
     * 根据不同发票类型生成特定的唯一标识部分
     *
     * @param invoiceJson 发票对象
     * @param invoiceType 发票类型
     * @return 特定的唯一标识后缀
     */
    private String generateTypeSpecificKey(JSONObject invoiceJson, Long invoiceType) {
        //行程单
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // Air itineraries use eticket_no and print_num. When both are empty the suffix is "",
            // so the key is only org and type.
            String eticketNo = invoiceJson.getString("eticket_no");
            String printNum = invoiceJson.getString("print_num");
            return buildKeyPart(eticketNo, printNum);
        }
        // 火车票
        else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            String trainNum = invoiceJson.getString("train_num");
            String sequenceNo = invoiceJson.getString("sequence_no");
            return buildKeyPart(trainNum, sequenceNo);
        } // 完税证明
        else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            // Single-number types return "_" plus that number.
            String taxPaidProofNo = invoiceJson.getString("tax_paid_proof_no");
            return "_" + taxPaidProofNo;
        }
        else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            String number = invoiceJson.getString("number");
            return "_" + number;
        } // 海关缴款书
        else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            String customDeclarationNo = invoiceJson.getString("custom_declaration_no");
            return "_" + customDeclarationNo;
        } // 其他类型
        else {
            // 若以上发票类型无唯一标识，则默认每个发票都是唯一的
            return UUID.randomUuid();
        }
    }

    /**
     * 构建发票唯一标识的一部分，用下划线拼接非空字段
     *
     * @param fields 要拼接的字段
     * @return 拼接后的字符串
     */
    private String buildKeyPart(String... fields) {
        StringBuilder part = new StringBuilder();

        for (String field : fields) {
            // Empty fields are skipped and the rest are joined with "_", with one leading "_" when
            // any remain. Example: ("E1", null) → "_E1"; ("E1", "P2") → "_E1_P2"; all empty → "".
            if (StringUtils.isNotEmpty(field)) {
                if (part.length() > 0) {
                    part.append("_");
                }
                part.append(field);
            }
        }

        return part.length() > 0 ? "_" + part.toString() : "";
    }
}
