/*
 * Archives bills into the eafc_bill entity, either from records pushed by a source system or from
 * a form where a user enters them by hand. For a received record, saveMainData first re-resolves
 * the archive organisation from the voucher organisation number. Depending on the rearch flag, it
 * then retires the existing bill and removes its voucher and invoice links, or creates or
 * refreshes the bill with its entries, files, print template, relations, images, invoices and
 * behaviours, or does both. Messages from each branch build up in one StringBuilder, which is
 * written out in the finally block. saveBillInfo handles the manual path, and the small update
 * methods write selected fields back by id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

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
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.ReceiveBoxService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Bill-specific business service. checkRepeat, setDynamicObjectProperty, insertAppend, the insert
 * methods and saveDetailLog are not defined here; they are inherited from AbstractBusinessService.
 */
public class BillServiceImpl extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(BillServiceImpl.class);

    /**
     * Entity key used for most bill loads and saves here; several saves pass the same key as a
     * literal instead.
     */
    private static final String ENTITY_NAME = "eafc_bill";

    /**
     * Processes one received bill record. xmlDataMap is changed in place: ids, archive codes and
     * loaded objects are added for later steps and for saveDetailLog. paramMap supplies the
     * business type, the field mapping and the org and book type ids. Exceptions are caught,
     * logged and added to the log text rather than thrown, so a caller learns of a failure only
     * through the detail log.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag selects the path. delete runs only the first block and addnew only the second.
        // update runs both in that order, so the old bill is retired before the new data is saved.
        // Any other value only writes the log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // The archive organisation is re-resolved only when a voucher organisation number is
            // given and differs from the account book number; otherwise the arcOrgId, orgId and
            // bookType already in the map are kept. paramMap must hold accountBookNo here, or
            // toString throws and control goes to the catch block.
            if (StringUtil.isNotEmpty(xmlDataMap.get("voucherorgnumber")) && !paramMap.get("accountBookNo").toString().equals(xmlDataMap.get("voucherorgnumber"))) {
                DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(xmlDataMap.get("voucherorgnumber") + "");
                // When no organisation matches the number, the map is left unchanged, and the
                // filters below use whatever arcOrgId it already held.
                if (arcOrg != null) {
                    DynamicObject orgField = arcOrg.getDynamicObject("eafc_orgfield");
                    xmlDataMap.put("arcOrgId", arcOrg.get("id"));
                    xmlDataMap.put("arcOrgName", arcOrg.get("name"));
                    xmlDataMap.put("arcOrg", arcOrg);
                    DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
                    xmlDataMap.put("generalOrg", generalOrg);
                    xmlDataMap.put("orgId", orgField.get("id"));
                    xmlDataMap.put("orgName", orgField.get("name"));
                    // The book type is looked up from the voucher organisation number alone, with
                    // both other arguments null.
                    xmlDataMap.put("bookType", BookTypeUtil.getBookType(xmlDataMap.get("voucherorgnumber") + "", null, null));
                }
            }
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Finds the live bill for this source id within the archive organisation, limited
                // to data status 1, 2 or 3. A bill in any other status is reported as missing or
                // already archived.
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", xmlDataMap.get("arcOrgId"));
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), new QFilter[]{orgFilter, statusFilter, qFilter});
                if (null != dynamicObject) {
                    // The old bill's archive code, sign and business id are put into the map, so
                    // later steps and the detail log can see them even when no new bill is saved.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", (dynamicObject.getDynamicObject("eafc_business")).get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 replaces the live status, so the row stays in the table but no
                    // longer passes the 1/2/3 filter above.
                    dynamicObject.set("eafc_data_stauts", "9");
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    // Only file entries whose collect type is 2 are kept; every other file row is
                    // dropped by this save.
                    dynamicObjectCollection.removeIf(obj -> !"2".equals(obj.getString("fpy_collect_type")));

                    OperationResult result = SaveServiceHelper.saveOperate("eafc_bill", new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (result.isSuccess()) {
                        // Voucher links and invoice links keyed by the bill id are deleted only
                        // after the status save succeeds, so a failed save leaves them in place.
                        QFilter billIdFilter = new QFilter("eafc_billid", "=", dynamicObject.get("id"));
                        DeleteServiceHelper.delete("eafc_voucher_bill", billIdFilter.toArray());
                        DeleteServiceHelper.delete("eafc_bill_invoice", billIdFilter.toArray());
                        // A zero volume id means the bill has no linked volume, so no volume is
                        // loaded or saved.
                        if (volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    } else {
                        logString.append(String.format(ResManager.loadKDString("删除单据失败:%s;", "BillServiceImpl_0", "eafc-collect", new Object[0]), getErrorInfo(result)));
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "BillServiceImpl_1", "eafc-collect", new Object[0]));
                }
            }
            // Runs for addnew, and for update after the block above has retired the previous bill.
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // The repeat check runs before anything is written. Its result matters only when a
                // bill with the same source id already exists in this organisation.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                DynamicObject dynamicObject;
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", xmlDataMap.get("arcOrgId"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                // Unlike the lookup in the delete block, this one ignores data status. On the
                // update path it therefore finds the bill just set to 9, which is then reused and
                // refilled rather than duplicated.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", new QFilter[]{orgFilter, qFilter});
                if (bill != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(bill.get("id"), ENTITY_NAME);
                    // For a duplicate, the existing archive codes are returned. If reference bills
                    // are listed, the bill-voucher relation is still created. The method then
                    // returns without saving the bill; the finally block still writes the log.
                    if (repeat) {
                        //如果存在，则返回归档号
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "BillServiceImpl_2", "eafc-collect", new Object[0]));
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            // A copy of the map is used, so billId and the relation flag set here
                            // stay out of the map that saveDetailLog later reads.
                            Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                            newXmlDataMap.put("billId", dynamicObject.get("id"));
                            //重复归档的单据也可以再次创建单据和凭证的关联
                            newXmlDataMap.put("receiveFailSaveRelation", "1");
                            insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                        }
                        return;
                    }
                    // A bill already in data status VAR_5 is treated like a duplicate: its codes
                    // are returned, the relation is added if reference bills are listed, and
                    // nothing is saved.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(
                            dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "BillServiceImpl_3", "eafc-collect", new Object[0]));
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                            newXmlDataMap.put("billId", dynamicObject.get("id"));
                            newXmlDataMap.put("receiveFailSaveRelation", "1");
                            insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                        }
                        return;
                    }
                    // Any other existing bill is reset with clearValues and then refilled below
                    // from the map.
                    clearValues(dynamicObject);

                } else {
                    LOGGER.info("去重查询查不到数据，归档组织ID：{}, 单据id：{}", xmlDataMap.get("arcOrgId"), xmlDataMap.get("billid"));
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                // The storage period defaults to the business type's value. It is replaced below
                // when a category row exists for this org, book type and business type.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                // New or refreshed bills start with data status VAR_12 and file way 2, and
                // setDynamicObjectProperty applies these values from the map.
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                setCurrency(xmlDataMap);
                // These ids come from paramMap, not from the values re-resolved into xmlDataMap.
                // They must be numeric strings, or parseLong throws into the catch block.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty open-log setting on the category falls back to OpenLog VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log"))
                            ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue()
                            : categoryDyObj.getString("eafc_open_log"));
                }
                // orgId is replaced by the loaded bos_org object, and bookType by its
                // eafc_book_type object unless it already is one. setDynamicObjectProperty
                // therefore receives objects for these reference fields, and the base currency
                // lookup below can read bookType.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                if (!(xmlDataMap.get("bookType") instanceof DynamicObject)) {
                    xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                }
                // fieldRelation maps bill property names to keys in the source data; entry fields
                // use the form entry.property.
                Map<String, String> fieldRelation = (Map<String, String>) paramMap.get("fieldRelation");
                setDynamicObjectProperty(dynamicObject, xmlDataMap, fieldRelation);
                DynamicObject bookTypeDyObj = (DynamicObject) xmlDataMap.get("bookType");
                if (bookTypeDyObj != null) {
                    DynamicObject baseCurrencyObj = bookTypeDyObj.getDynamicObject("basecurrency");
                    if (baseCurrencyObj != null) {
                        dynamicObject.set("eafc_basecurrency", baseCurrencyObj.getPkValue());
                    }
                }
                // With no exchange rate supplied, rate 1 is used and the local-currency amount is
                // copied from the original amount. For example, eafc_amount 250.00 gives
                // eafc_amount_loc 250.00.
                if (StringUtil.isEmpty(dynamicObject.get("fpy_rate"))) {
                    dynamicObject.set("fpy_rate", strToDouble("1"));
                    dynamicObject.set("eafc_amount_loc", dynamicObject.get("eafc_amount"));
                }
                //单据分录保存
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    // The entry entity is named by the part before the dot in the first mapping
                    // key that contains a dot. With keys lines.amount and lines.date, the entry is
                    // lines. Only one entry entity is filled. If several prefixes exist, the
                    // choice follows the key set's iteration order.
                    Optional<String> keyFirst = fieldRelation.keySet().stream()
                            .filter(key -> key.indexOf(".") != -1).findFirst();
                    if (keyFirst.isPresent()) {
                        String key = keyFirst.get();
                        String entryEntityExt = key.substring(0, key.indexOf("."));
                        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                        // The prefix must name an EntryProp of the bill; otherwise the jeline-list
                        // lines are ignored.
                        Optional<IDataEntityProperty> first = properties.stream()
                                .filter(p -> p.getName().equals(entryEntityExt) && p instanceof EntryProp)
                                .findFirst();
                        if (first.isPresent()) {
                            DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(entryEntityExt);
                            LOGGER.info("新增单据分录开始.... billid ={}", xmlDataMap.get("billid"));
                            List<JSONObject> voucherEntryList = getJelineList(xmlDataMap);
                            // Existing rows are cleared first, so a reused bill does not keep
                            // lines from an earlier save.
                            objectCollection.clear();
                            DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                            for (JSONObject voucherEntry : voucherEntryList) {
                                DynamicObject entryDynamicObject = new DynamicObject(objectType);
                                DataEntityPropertyCollection entryProperties = entryDynamicObject.getDynamicObjectType().getProperties();
                                // Each entry property is looked up as entry.property in the
                                // mapping. A property whose mapped key is absent from the line
                                // stays unset.
                                for (IDataEntityProperty prop : entryProperties) {
                                    String name = fieldRelation.get(entryEntityExt + "." + prop.getName());
                                    if (voucherEntry.containsKey(name)) {
                                        // Date and decimal properties are converted from the
                                        // source value. Every other property type receives the raw
                                        // JSON value.
                                        if (prop instanceof DateTimeProp) {
                                            entryDynamicObject.set(prop.getName(), DateUtils.parseDate(voucherEntry.get(name)));
                                        } else if (prop instanceof DecimalProp) {
                                            entryDynamicObject.set(prop.getName(), strToDouble(voucherEntry.get(name) + ""));
                                        } else {
                                            entryDynamicObject.set(prop.getName(), voucherEntry.get(name));
                                        }
                                    }
                                }
                                objectCollection.add(entryDynamicObject);
                            }
                            LOGGER.info("新增单据分录完毕....");
                        }
                    }
                }
                //打印模板优先级最高,如果没有打印模板再存在attachmentPoolUrl
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                        boolean synFptAtt = "true".equals(ConfigHelper.getValue("eafc_rim_attachment"))
                                && "true".equals(ConfigHelper.getValue("eafc_inv_status"));
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "BillServiceImpl_4", "eafc-collect", new Object[0]));
                    }
                }
                //影像
                String imageNo = getImageNos(xmlDataMap.get("image-list"));
                // Image numbers from image-list are stored on the bill before the save.
                dynamicObject.set("eafc_scanbillno", imageNo);
                OperateOption operateOption = OperateOption.create();
                // Unlike the save in saveBillInfo, this save carries the archiving method variable
                // in its option.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");//标识归档
                OperationResult result = SaveServiceHelper.saveOperate("eafc_bill", new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // The first successful primary key becomes both billId and baseBillId in the
                    // map. It is also written onto the object, so later loads by id find the saved
                    // record.
                    xmlDataMap.put("billId", result.getSuccessPkIds().get(0));
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));

                    // If the save left no archive code on the in-memory object, the code and sign
                    // are re-read from the database by id and copied to both the map and the
                    // object.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }

                    // The print template is inserted only now, when billId is already in the map.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, "eafc_bill", xmlHeaderDTO.getPrinttplnumber(), logString);
                        boolean synFptAtt = "true".equals(ConfigHelper.getValue("eafc_rim_attachment"))
                                && "true".equals(ConfigHelper.getValue("eafc_inv_status"));
                    }

                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                    }
                    // Image sync runs once per successful save: here when the eafc_image_file
                    // switch is on, and after the invoice steps when it is off.
                    if (ConfigHelper.getSysConfig("eafc_image_file")){
                        synImage(dynamicObject, paramMap, logString);
                    }
                    //行业使用的异构收单机自动装盒
                    if ("true".equalsIgnoreCase(String.valueOf(xmlDataMap.get("attachmentPool"))) || "true".equalsIgnoreCase(String.valueOf(xmlDataMap.get("attachmentpool")))) {
                        LOGGER.info("开始异构收单机自动装盒,billid:{}", xmlDataMap.get("billid"));
                        ReceiveBoxService receiveBoxImpl = new ReceiveBoxServiceImpl();
                        Object billUniqueId = xmlDataMap.get("billid");
                        if (billUniqueId != null) {
                            receiveBoxImpl.receiveBoxAttachment(billUniqueId.toString());
                        }
                    }
                    // billObj is a fresh copy loaded after the save. isSynAttByFp starts false and
                    // is passed only to insertInvoice; if it ends up true, billObj is saved again
                    // below.
                    DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
                    AtomicBoolean isSynAttByFp = new AtomicBoolean(false);
                    // There are three invoice sources. A received-invoice bill (isFPYBill true, no
                    // isFPYSIM) needs eafc_inv_status set to true. An output-invoice bill (both
                    // flags true) needs eafc_iss_config set to issOuter and eafc_iss_status set to
                    // true. Any other bill imports invoice-list directly. When a switch is
                    // missing, only a log message is added, and the bill stays saved.
                    if ("true".equals(xmlDataMap.get("isFPYBill")) && StringUtil.isEmpty(xmlDataMap.get("isFPYSIM"))) {
                        LOGGER.info("获取收票发票信息");
                        if ("true".equals(ConfigHelper.getValue("eafc_inv_status"))) {
                            insertExpenseInvoice(xmlDataMap, paramMap, logString);
                        } else {
                            logString.append(ResManager.loadKDString("接收失败，发票获取失败，未启用发票云授权配置", "BillServiceImpl_5", "eafc-collect", new Object[0]));
                        }
                    } else if ("true".equals(xmlDataMap.get("isFPYBill")) && "true".equals(xmlDataMap.get("isFPYSIM"))) {
                        if ("issOuter".equals(ConfigHelper.getValue("eafc_iss_config")) && "true".equals(ConfigHelper.getValue("eafc_iss_status"))) {
                            insertExpenseOutPutInvoice(xmlDataMap, paramMap, logString);
                        } else {
                            logString.append(ResManager.loadKDString("接收失败，发票获取失败，未启用发票云授权配置", "BillServiceImpl_5", "eafc-collect", new Object[0]));
                        }
                    } else {
                        if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
                            insertInvoice(xmlDataMap, paramMap, logString, billObj, isSynAttByFp);
                        }
                    }

                    // XBRL data from invoice-list and links by serial number from refInvoice-list
                    // are added whichever invoice branch ran.
                    if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
                        insertInvoiceXbrl(xmlDataMap, paramMap, dynamicObject);
                    }
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refInvoice-list"))) {
                        insertInvoiceBySerialNo(xmlDataMap, paramMap, dynamicObject, "eafc_bill_invoice");
                    }
                    if (isSynAttByFp.get()) {
                        SaveServiceHelper.saveOperate("eafc_bill", new DynamicObject[]{billObj}, OperateOption.create());
                    }
                    if (!ConfigHelper.getSysConfig("eafc_image_file")){
                        synImage(dynamicObject, paramMap, logString);
                    }
                    // When the source sends no behaviour records, upstream behaviour is saved
                    // against the new bill id instead.
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    LOGGER.info("开始保存行为信息，behaviorList：{}", behaviorList );
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        //保存上游行为
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    } else {
                        insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }
                } else {
                    logString.append(String.format(ResManager.loadKDString("保存单据失败:%s;", "BillServiceImpl_6", "eafc-collect", new Object[0]), getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // The catch covers every step in the try block. A failure after a successful save
            // therefore leaves the bill saved while the log reports a save failure.
            LOGGER.error("保存单据失败", e);
            logString.append(String.format(ResManager.loadKDString("保存单据失败:%s;", "BillServiceImpl_6", "eafc-collect", new Object[0]), e.getMessage()));
        } finally {
            // The detail log is written on every outcome, including the early returns for
            // duplicates and archived bills, because return passes through finally.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * 同步影像信息
     *
     * @param dynamicObject 单据id 、影像id
     * @param paramMap
     * @param logString
     */
    private void synImage(DynamicObject dynamicObject, Map<String, Object> paramMap, StringBuilder logString) {
        //同步影像, 查询单据信息 存在同步征文信息
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
        // The bill is reloaded by id, so image sync works from the stored record. If no record is
        // found, sync stops and only an error is logged.
        if (billObj == null) {
            LOGGER.error("synImage 根据id获取单据对象失败");
            return;
        }
        // The AWS image system takes precedence; when it is active, the organisation switch is not
        // checked.
        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        if (synAws) {
            LOGGER.info("同步影像信息:aws");
            synAwsYXByImageNo(billObj, logString);
            return;
        }
        // The organisation used for the config lookup is the bill's org, or the current request's
        // org when the bill has none.
        long orgId = billObj.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : billObj.getDynamicObject("org").getLong("id");
        boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", orgId);
        if (synImage) {
            LOGGER.info("同步影像信息:星瀚，组织id={}", orgId);
            synByImageNo(billObj, (BusinessTypeDto) paramMap.get("businessTypeDto"), logString);
        } else {
            LOGGER.info("同步影像信息:不同步，组织id={}", orgId);
        }
    }


    /**
     * Builds a new bill object that holds only the given id, archive number and expiry time, and
     * passes it to update.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        bill.set("id", dynamicObject.get("id"));
        bill.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        bill.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(bill);
    }

    /**
     * Counts the bill-invoice link rows whose bill id matches the given object's id; the result is
     * 0 when none exist.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        QFilter qFilter = new QFilter("eafc_billid", "=", dynamicObject.get("id"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_bill_invoice", "id,eafc_invoiceid", new QFilter[]{qFilter});
        return invoices.length;
    }

    /**
     * Builds a new bill object with the given id and copies the check result, inspection status
     * and inspection detail onto it for update.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        bill.set("id", dynamicObject.get("id"));
        bill.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        bill.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        bill.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(bill);
    }

    /**
     * Creates or updates a manually entered bill, keyed by bill number. Returns a one-element
     * array holding the saved bill, or an empty array when a new bill has no org or the save
     * fails.
     */
    public Object[] saveBillInfo(CategoryScheme categoryScheme, JSONObject saveParam, AbstractFormPlugin plugin) {
        String billNo = saveParam.getString("eafc_billno");
        DynamicObject billObj = null;
        // With an empty bill number there is no lookup, so a new bill is always created.
        if (!StringUtils.isEmpty(billNo)) {
            QFilter billNoFilter = new QFilter("eafc_billno", "=", billNo);
            // The lookup by number is followed by a full load by primary key, so the reused object
            // carries all of its fields.
            billObj = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "", billNoFilter.toArray());
            if (billObj != null) {
                billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), ENTITY_NAME);
            }
        }
        String billType = saveParam.getString("eafc_bill_type");
        if (billObj == null) {
            billObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            // Defaults are applied before the org check. When the org is missing, the new object
            // is discarded along with them.
            setDefaultParam(billObj);

            Long org = saveParam.getLong("eafc_org");
            if (org == null) {
                return new Object[0];
            }
            billObj.set("org", QueryUtil.getDynamicObjectOrId("bos_org", saveParam.getLong("eafc_org")));
            billObj.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(saveParam.getLong("eafc_arcorg"), "eafc_arc_org"));
            billObj.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(saveParam.getLong("eafc_book_type"), "eafc_book_type"));

            // Manual bills get a random unique id in place of a source bill id.
            billObj.set("eafc_uniqueid", UUID.randomUuid());
            billObj.set("eafc_billno", billNo);
            billObj.set("eafc_batchnum", saveParam.getString("eafc_batch_no"));
            billObj.set("createtime", new Date());
            billObj.set("modifytime", new Date());
            billObj.set("eafc_billtime", new Date());
            // This creator value is overwritten by the eafc_creater from saveParam two steps
            // later, and that overwrite applies to new and existing bills alike.
            billObj.set("eafc_creater", RequestContext.get().getUserName());
            billObj.set("eafc_amount", BigDecimal.ZERO);
        }
        billObj.set("eafc_creater", saveParam.getString("eafc_creater"));
        billObj.set("eafc_billname", billType);
        billObj.set("eafc_scanbillno", saveParam.getString("eafc_image_no"));
        // When no entity status is sent, status 1 is used, so an existing bill's status is reset
        // to 1.
        if (!StringUtils.isEmpty(saveParam.getString("eafc_entity_status"))) {
            billObj.set("eafc_entity_status", saveParam.getString("eafc_entity_status"));
            LOGGER.info("set eafc_entity_status{}", saveParam.getString("eafc_entity_status"));
        } else {
            billObj.set("eafc_entity_status", "1");
        }

        // For a new bill, eafc_business is the DY business type set by setDefaultParam; for an
        // existing bill, it is whatever the record holds. The matching management standard then
        // supplies encryption, storage period and open log.
        DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", billObj.get("eafc_business"));
        if (businessObj != null) {
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessObj.getLong("id"));
            if (managementStandard != null) {
                billObj.set("eafc_encrypt_type", managementStandard.getEncryptType());
                billObj.set("eafc_storage_period", managementStandard.getStoragePeriod());
                // An empty open log in the standard falls back to OpenLog VAR_1.
                billObj.set("eafc_open_log", StringUtils.isEmpty(managementStandard.getOpenLog()) ? EafcBaseBillConstant.OpenLog.VAR_1.getValue() : managementStandard.getOpenLog());
            }
        }

        DynamicObjectCollection billObjs = billObj.getDynamicObjectCollection("eafc_entryfile");
        // 电子凭证支持多附件，所以不能用id去判断。每次都清空，重新加
        billObjs.clear();
        // Each non-null entry of relatedFileArray becomes one file row, and null entries are
        // skipped. An absent or empty array leaves the bill with no file rows after the clear
        // above.
        JSONArray relatedFileArray = saveParam.getJSONArray("relatedFileArray");
        if (relatedFileArray != null && !relatedFileArray.isEmpty()) {
            for (int i = 0; i < relatedFileArray.size(); i++) {
                JSONObject relatedFile = relatedFileArray.getJSONObject(i);
                if (relatedFile == null) {
                    continue;
                }

                DynamicObject newFileObj = billObjs.addNew();
                newFileObj.set("eafc_filetype", relatedFile.getString("eafc_filetype"));
                newFileObj.set("eafc_filename", relatedFile.getString("eafc_file_name"));
                newFileObj.set("eafc_fileurl", relatedFile.getString("eafc_file_url"));
                newFileObj.set("eafc_file_createtime", relatedFile.getDate("createtime"));
                newFileObj.set("eafc_file_updatetime", relatedFile.getDate("modifytime"));
                newFileObj.set("eafc_filehash", relatedFile.getString("eafc_file_hash"));
                // The file size from the source is stored in the entry's decimal field.
                newFileObj.set("eafc_decimalfield", relatedFile.getBigDecimal("eafc_file_size"));
            }
        }

        OperationResult operationResult = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{billObj}, OperateOption.create());
        if (operationResult != null && operationResult.isSuccess()) {
            // After a successful save, the same id is loaded as eafc_base_bill and passed to the
            // AbstractFourInspect handling. If that load finds nothing, the inspection is skipped
            // but the bill is still returned.
            DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "eafc_base_bill");
            if (baseBillObj != null) {
                AbstractFourInspect.startHandleInspect(baseBillObj, null);
            }
            return new DynamicObject[]{billObj};
        }

        return new Object[0];
    }

    /**
     * 设置默认参数
     * @param billObj
     */
    private void setDefaultParam(DynamicObject billObj) {
        // The first id returned for business number PZ becomes the category field, and the first
        // for DY becomes the business type. An empty result makes get(0) throw.
        billObj.set("eafc_basedatafield", VolumeUtil.getBusinessIdByNumber(new String[]{"PZ"}).get(0));
        billObj.set("eafc_business", VolumeUtil.getBusinessIdByNumber(new String[]{"DY"}).get(0));
        billObj.set("eafc_archive_user", RequestContext.get().getUserName());
        billObj.set("eafc_archive_time", new Date());
        billObj.set("eafc_update_time", new Date());
        billObj.set("creator", RequestContext.get().getUserId());
        // Manual bills start with data status 2, storage period 1 and entity status 1. Archive
        // user and times come from the current request, and the source system is the localised
        // text for manual entry.
        billObj.set("eafc_data_stauts", "2");
        billObj.set("eafc_storage_period", "1");
        billObj.set("eafc_entity_status", "1");
        billObj.set("eafc_source_system", ResManager.loadKDString("手工", "BillServiceImpl_7", "eafc-collect", new Object[0]));
    }
}
