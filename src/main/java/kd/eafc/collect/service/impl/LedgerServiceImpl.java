/*
 * Archives general-ledger records received from a source system into the eafc_ledger entity.
 * saveMainData first handles delete and update requests by moving the matching active record to
 * status "9", clearing its rows and re-saving its linked volume. For addnew and update it then
 * finds or creates the record and fills it from xmlDataMap and the category settings. It builds
 * entry rows from the jeline list, attaches files, saves with an archiving option and writes
 * fileCode, fileSign and baseBillId back into xmlDataMap for the caller. Messages collect in one
 * StringBuilder and reach saveDetailLog in the finally block on every path, early returns
 * included.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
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
 * 总账
 */
public class LedgerServiceImpl extends AbstractBusinessService {

    private final static Log LOGGER = LogFactory.getLog(LedgerServiceImpl.class);

    private static final String ENTITY_NAME = "eafc_ledger";

    /**
     * 分录
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
    /**
     * 电子附件
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * 保存实体主数据
     *
     * @param xmlDataMap
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // 是否重复归档
        boolean repeat = true;
        // The flag chooses the path: "delete" voids and then returns at the check below, "update"
        // voids and then archives again, "addnew" only archives, and any other value does neither
        // but still writes the detail log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Each message appended here ends with ";", so saveDetailLog receives one
        // semicolon-separated string.
        StringBuilder logString = new StringBuilder();
        try {
            // The old record is matched on bill id, archive org, book type and period, and only
            // while its status is "1", "2" or "3".
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 将以前的作废
                QFilter qFilter =
                    new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid")).and(
                        new QFilter("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId")))
                        .and(new QFilter("eafc_book_type", QCP.equals, paramMap.get("bookType"))).and(
                            getPeriodFilter(xmlDataMap.get("period").toString())).and("eafc_data_stauts", QCP.in,
                                Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                        EafcUtil.getAllFieldSql(ENTITY_NAME, new String[] {}),
                        qFilter.toArray());
                if (null != dynamicObject) {
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save, because the record and its link are written back
                    // below.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");

                    // Status "9" falls outside the "1"/"2"/"3" filter above, so a repeated delete
                    // or update will not match this record again.
                    dynamicObject.set("eafc_data_stauts", "9");

                    // Both child collections are emptied so the voided record is saved without
                    // entry rows or attached files.
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity").clear();
                    OperationResult saveResult = SaveServiceHelper.saveOperate(ENTITY_NAME,
                        new DynamicObject[] {dynamicObject}, OperateOption.create());
                    if (!saveResult.isSuccess()) {
                        logString.append(String.format(
                            ResManager.loadKDString("删除总账失败:%s;", "LedgerServiceImpl_0", "eafc-collect"),
                            this.getErrorInfo(saveResult)));
                    } else {
                        // getLong gives 0 when no volume is linked, so the volume is reloaded only
                        // when a link exists; it is then saved as loaded, with no field changed
                        // here.
                        if (volumeId != 0) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume",
                                new DynamicObject[] {volume}, OperateOption.create());
                        }
                    }
                } else {
                    // For "update" this message is logged, but the method still continues and
                    // archives the incoming data as a new record.
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "LedgerServiceImpl_1", "eafc-collect"));
                }
            }
            // A "delete" request ends here once the old record has been voided.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }
            // Computed before the lookup below, because a duplicate must stop the method before
            // any field is touched.
            repeat = this.checkRepeat(xmlDataMap, paramMap);
            // 档案类型
            DynamicObject businessType = (DynamicObject)paramMap.get("businessType");

            // The business type from paramMap replaces any category or business id that was set in
            // the void step above.
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));

            // This filter has no status condition, so voided, archived and active records can all
            // be found and reused.
            QFilter qFilter =
                new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid")).and(
                    new QFilter("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId")))
                    .and(new QFilter("eafc_book_type", QCP.equals, paramMap.get("bookType")))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));
            // Only the id is fetched here; the full record is then loaded by that id so that every
            // field and collection is present.
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
            if (dynamicObject != null) {
                dynamicObject =
                    BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "eafc_ledger");// 查询出一条数据，如果重复归档则退出不存
                // For a duplicate, the stored file code and sign are handed back and nothing is
                // saved.
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据重复归档;", "LedgerServiceImpl_2", "eafc-collect"));
                    return;
                }

                // A record already in status VAR_5 is reported as archived and left unchanged.
                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据已归档;", "LedgerServiceImpl_3", "eafc-collect"));
                    return;
                }

                // 清空字段
                this.clearValues(dynamicObject);
            } else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }

            // Both timestamps are reset each time, including on a reused record.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());

            // The serial key combines tenant id, the archive day as yyyyMMdd and the category
            // code, giving "serialNo:<tenant>:<yyyyMMdd>:<code>"; a parse or format failure goes
            // to the catch block.
            String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
            String serialNumberKeyPrefix = String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(),
                archiveTimeStr, businessType.get("eafc_fcategory_code"));
            UUID.getSerialNo(serialNumberKeyPrefix, 4, 1);

            // These defaults come from the business type; storagePeriod is replaced below when
            // category settings exist.
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

            // 设置币别
            this.setCurrency(xmlDataMap);
            // 按档案分类配置更新其他值
            DynamicObject dyObj = this.getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
            if (null != dyObj) {
                xmlDataMap.put("storagePeriod", dyObj.get("eafc_storage_period"));
                // 档案密级
                xmlDataMap.put("encryptType", dyObj.get("eafc_encrypt_type"));
                // An empty open-log setting falls back to VAR_1.
                xmlDataMap.put("openLog",
                    StringUtils.isEmpty(dyObj.getString("eafc_open_log"))
                        ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue()
                        : dyObj.getString("eafc_open_log"));
            }
            // 组织机构
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            // 账簿类型
            xmlDataMap.put("bookType",
                BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

            // Copies xmlDataMap values onto the record through the fieldRelation mapping supplied
            // in paramMap.
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map)paramMap.get("fieldRelation"));

            // With an empty or missing jeline-list the entry collection is not touched at all.
            if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {// 防止没有分录报错
                LOGGER.info("新增总账分录开始.... billid ={}", xmlDataMap.get("billid"));
                List<JSONObject> ledgeEntryList = this.getJelineList(xmlDataMap);
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity");
                // Cleared so that rebuilding a reused record does not append to its old rows.
                entryEntity.clear();
                DynamicObjectType entityEntityType = entryEntity.getDynamicObjectType();
                // 遍历分录
                for (JSONObject ledgeEntry : ledgeEntryList) {
                    DynamicObject entryDynamicObject = new DynamicObject(entityEntityType);

                    entryDynamicObject.set("eafc_subjcode", ledgeEntry.get("subjno"));
                    entryDynamicObject.set("eafc_subjname", ledgeEntry.get("subj"));
                    entryDynamicObject.set("eafc_abstract", ledgeEntry.get("desc"));
                    entryDynamicObject.set("eafc_tradetype", ledgeEntry.get("tradetype"));
                    // A missing or empty debit, credit or amount is passed to strToDouble as "",
                    // so all three fields take the same path.
                    entryDynamicObject
                        .set("eafc_debit",
                            this.strToDouble(
                                StringUtil.isNotEmpty(ledgeEntry.get("dr"))
                                    ? ledgeEntry.getString("dr") : ""));
                    entryDynamicObject
                        .set("eafc_credit",
                            this.strToDouble(
                                StringUtil.isNotEmpty(ledgeEntry.get("cr"))
                                    ? ledgeEntry.getString("cr") : ""));
                    entryDynamicObject
                        .set("eafc_amount",
                            this.strToDouble(
                                StringUtil.isNotEmpty(ledgeEntry.get("amount"))
                                    ? ledgeEntry.getString("amount") : ""));
                    entryEntity.add(entryDynamicObject);
                }
                LOGGER.info("新增总账分录完毕....");
            }

            // 印模归档时，不生成电子档
            if (!this.isPrintTpl(xmlHeaderDTO)) {
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    this.insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    // A missing file list is only logged; the record is still saved without a main
                    // file.
                    logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;",
                        "LedgerServiceImpl_4", "eafc-collect"));
                }
            }

            // 将主数据保存到数据库
            final OperateOption operateOption = OperateOption.create();
            // Marks this save as an archiving run for the save operation's handlers.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            OperationResult operationResult =
                SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, operateOption);
            if (operationResult.isSuccess()) {
                // The first saved primary key becomes the bill id that the caller receives.
                xmlDataMap.put("baseBillId", operationResult.getSuccessPkIds().get(0));
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", operationResult.getSuccessPkIds().get(0),
                    dynamicObject.get("id"));
                // Copying the key onto the object lets the behaviour insert below refer to the
                // saved record.
                dynamicObject.set("id", operationResult.getSuccessPkIds().get(0));
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    // When the saved object carries no file code, the stored values are queried by
                    // key so that the caller and the object still get them.
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", operationResult.getSuccessPkIds().get(0));
                    DynamicObject loadSingle = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign",
                        new QFilter[] {new QFilter("id", "=", operationResult.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode", loadSingle.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", loadSingle.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code", loadSingle.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", loadSingle.getString("eafc_file_sign"));
                }

                // 处理印模
                if (this.isPrintTpl(xmlHeaderDTO)) {
                    this.insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }

                // Behaviour rows come from the "behavior-list"/"behavior" part of the incoming
                // data.
                List<JSONObject> behaviorList = this.getPartDataList(xmlDataMap, "behavior-list", "behavior");

                // 无行为数据时保存上游行为数据
                if (CollectionUtils.isEmpty(behaviorList)) {
                    // With no incoming behaviour rows, the upstream behaviour is stored against
                    // the saved key.
                    BehaviorSaveService.saveUpstreamBehavior(operationResult.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    this.insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                }

            } else {
                logString.append(String.format(ResManager.loadKDString("保存总账失败:%s;", "LedgerServiceImpl_5", "eafc-collect"),
                    this.getErrorInfo(operationResult)));

            }
        } catch (Exception e) {
            // Any exception is logged and added to the message text but not rethrown, so a failure
            // shows up only in the detail log.
            LOGGER.error("保存总账失败", e);
            logString.append(String.format(ResManager.loadKDString("保存总账失败:%s;", "LedgerServiceImpl_5", "eafc-collect"),
                e.getMessage()));

        } finally {
            // Runs after every path, so each request leaves one detail log entry, including
            // duplicates, deletes and failures.
            this.saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    /**
     * Builds a new ledger object holding only the id, archive number and expiry time from the
     * given object, then writes it with SaveServiceHelper.update.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));

        SaveServiceHelper.update(voucher);
    }

    /**
     * Like updateArchiveNum, but copies the check result, inspection status and inspection detail
     * onto a fresh object that keeps the caller's id.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));

        SaveServiceHelper.update(voucher);
    }

    /**
     * Always returns 0 for a ledger record, whatever object is passed.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
