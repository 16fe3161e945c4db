/*
 * Saves report archive records (monthly, quarterly, half-yearly, yearly) from parsed XML data into
 * one entity, chosen by the type code given to the constructor. saveMainData acts on the header's
 * rearchflag. "delete" and "update" mark the matching record as status "9", clear its file entries
 * and re-save its linked volume. "addnew" and "update" then load or create the record, add derived
 * values to xmlDataMap, copy them onto the record, attach files or a print template, save it and
 * store behaviour data. Results return to the caller through xmlDataMap, and messages gather in a
 * buffer that the finally block always writes.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @classname ReportServiceImpl
 * @description 报表（月报、季报、半年报、年报）保存类
 */
public class ReportServiceImpl extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(ReportServiceImpl.class);

    /**
     * Set once from type in the constructor; every load, save and update in this class uses this
     * entity.
     */
    private String entityName;

    /**
     * Entry collection on the report entity that holds attached files; it is emptied when a record
     * is deleted.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * Type code "10", "11", "12" or "14"; besides the entity, it decides which period field
     * saveMainData derives.
     */
    private String type;

    public ReportServiceImpl(String type) {
        // The type must be set before the entity lookup; an unrecognised code falls through to the
        // half-year entity.
        this.type = type;
        this.entityName = getEntityNameByType(type);
    }

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {

        // The flag is compared case-insensitively. "update" runs the delete block and then the add
        // block, so an update is a soft delete followed by a fresh save. Any other value saves
        // nothing and only writes the detail log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Matches on unique id, archive org, book type and period, but only in statuses 1,
                // 2 or 3. A record in any other status is not touched, and the "missing or already
                // archived" message is logged instead.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, EafcUtil.getAllFieldSql(entityName), qFilter.toArray());
                if (null != dynamicObject) {
                    // The existing file code, sign and business id go into xmlDataMap before the
                    // record changes, so the log and the add step can still read them.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // The volume id is read before the save, because the volume is refreshed only
                    // after the deletion succeeds.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Deletion is a status change to "9" plus clearing the file entries; the row
                    // itself stays.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(
                                ResManager.loadKDString("删除报表失败:%s;", "ReportServiceImpl_0", "eafc-collect",
                                        new Object[0]), getErrorInfo(result)));
                    } else {
                        // A zero id means no volume is linked, so no volume is re-saved.
                        if (volumeId != 0) {
                            //重新更新卷内数据
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "ReportServiceImpl_1", "eafc-collect",
                            new Object[0]));
                }
            }

            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {

                // The repeat check runs before the lookup; a hit leads to an early return further
                // down.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject)paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                DynamicObject dynamicObject;

                // Same key as the delete lookup but with no status filter. During an update it
                // finds the record just set to "9" and reuses it.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is queried first; the full object is then loaded by that id.
                dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityName);
                    // 重复归档处理
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "ReportServiceImpl_2", "eafc-collect",
                                new Object[0]));
                        // Returning here still runs the finally block, so the repeat message is
                        // logged.
                        return;
                    } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "ReportServiceImpl_3", "eafc-collect",
                                new Object[0]));
                        return;
                    } else {
                        // An existing, unarchived record is cleared and rewritten in place,
                        // keeping its id.
                        clearValues(dynamicObject);
                    }
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                }

                // createtime is reset on every save, including rewrites of an existing record.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                // 生成流水号
                String seqId = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // The serial key is scoped to tenant, archive day (yyyyMMdd) and category code.
                UUID.getSerialNo(String
                                .format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), seqId,
                                        businessType.get("eafc_fcategory_code")),
                        4, 1);
                // Default storage period from the business type; a category configuration found
                // below overrides it.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                // The period is split on "-": the first part is the year, and the second, with any
                // "T" removed, is parsed as a number. For a second part of "07": type 10 gives
                // month "7", type 11 gives quarter "3", type 14 gives half-year "2". Type 12 sets
                // only the year. A period with no dash fails here and is reported through the
                // catch block.
                String[] period = StringUtil.split(xmlDataMap.get("period").toString(), "-");
                xmlDataMap.put("year", period[0]);
                int month = Integer.parseInt(period[1].replace("T", ""));
                if ("10".equals(type)) {
                    // Month numbers above 12 are capped at 12.
                    xmlDataMap.put("month", Math.min(month, 12) + "");
                } else if ("11".equals(type)) {
                    xmlDataMap.put("quarter", month < 4 ? "1" : month < 7 ? "2" : month < 10 ? "3" : "4");
                } else if ("14".equals(type)) {
                    xmlDataMap.put("halfyear", month < 7 ? "1" : "2");
                }
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                // 币别金额处理
                this.setCurrency(xmlDataMap);
                // 配置字段赋值
                DynamicObject categoryDyObj = this.getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                // Category configuration is looked up by org, book type and business type. When
                // found, it sets the storage period and encryption type, and sets the open-log
                // flag, which defaults to VAR_1 when empty.
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log"))
                            ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }
                // 基础资料赋值
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

                this.setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map)paramMap.get("fieldRelation"));   // 调用公用方法，给动态对象赋值

                // Only non-print-template imports need a file list. Without one, a
                // missing-main-file message is logged but the record is still saved.
                if (!this.isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {   // 存在正文文件（基础资料上的正文附件信息导入）
                        this.insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "ReportServiceImpl_4",
                                "eafc-collect", new Object[0]));
                    }
                }

                OperateOption operateOption = OperateOption.create();
                // The save is flagged with EAFC_OP_METHOD = METHOD_ARCHIVING in the operation
                // options.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // Only one object is saved, so the first success id is this record's id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0)); // ID
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // The saved id is written back so that dynamicObject carries it into
                    // insertBehaviorData.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    if (StringUtil.isNotBlank((dynamicObject.getString("eafc_file_code")))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));// 档号
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        // If the in-memory object has no file code after saving, the code and sign
                        // are read again from the database by id and copied to both the map and
                        // the object.
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(entityName, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }

                    // The print template is inserted only after a successful save, once baseBillId
                    // and fileCode are in xmlDataMap.
                    if (this.isPrintTpl(xmlHeaderDTO)) {
                        this.insertPrintTpl(xmlDataMap, paramMap, this.entityName, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }

                    // With no behaviour entries from the source, upstream behaviour is saved from
                    // the record id; otherwise the supplied entries are stored.
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), entityName);
                    } else {
                        insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }

                } else {
                    logString.append(String.format(ResManager.loadKDString("保存报表失败:%s;", "ReportServiceImpl_5",
                            "eafc-collect", new Object[0]), getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // Any exception goes into the same message buffer and the error log; it is not
            // rethrown.
            logString.append(String.format(ResManager.loadKDString("保存报表失败:%s;", "ReportServiceImpl_5",
                    "eafc-collect", new Object[0]), e.getMessage()));
            LOGGER.error("保存失败", e);
        } finally {
            // Always runs, including after the early returns, so every call leaves a detail log.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * 更新归档卷号和文件保管期限到业务数据
     *
     * @param dynamicObject 业务动态对象
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {

        // A fresh object holding only the id and the two archive fields is passed to
        // SaveServiceHelper.update, so only those values are written for that id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(this.entityName);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * 更新检测状态到业务数据
     *
     * @param dynamicObject 业务动态对象
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {

        // Same approach as updateArchiveNum, carrying the three inspection fields.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(this.entityName);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Reports always report a count of zero.
        return 0;
    }

    private String getEntityNameByType(String type) {

        // "12" maps to the year entity; "14" and any unlisted code map to the half-year entity.
        switch (type) {
            case "10":
                return "eafc_report_month";
            case "11":
                return "eafc_report_quarter";
            case "12":
                return "eafc_report_year";
            case "14":
            default:
                return "eafc_report_half_year";

        }
    }
}
