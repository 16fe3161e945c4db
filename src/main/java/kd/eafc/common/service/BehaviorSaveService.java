/*
 * Writes and removes rows in fpy_behavior_log. saveBehavior builds one row per non-null document
 * and copies the document's organization, book type, business and identifying fields into it. It
 * numbers each row by how many rows that document already has for the behavior, then saves all
 * rows in one call. deleteBehavior removes every row of one behavior for the given documents, and
 * saveUpstreamBehavior loads one saved document and logs it through saveBehavior.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;

/**
 * 档案行为日志（fpy_behavior_log）：每份档案每次采集、检测、关联、组卷、归档、删除各记一条。
 */
public class BehaviorSaveService {

    private static final String ENTITY = "fpy_behavior_log";

    /**
     * The class has static methods only and is never instantiated.
     */
    private BehaviorSaveService() {
    }

    /**
     * 为每份档案记录一条行为，经办人为当前用户
     *
     * @param bills    档案（eafc_base_bill 或其业务实体）
     * @param behavior 行为，见 FpyBehaviorLogConstant.Behavior
     */
    public static void saveBehavior(DynamicObject[] bills, String behavior) {
        if (bills == null || bills.length == 0) {
            return;
        }
        FpyBehaviorLogConstant.Behavior behaviorEnum = FpyBehaviorLogConstant.Behavior.getEnumByValue(behavior);
        // A value that matches no enum entry is used as its own display name.
        String behaviorName = behaviorEnum == null ? behavior : behaviorEnum.getName();
        RequestContext context = RequestContext.get();
        // One timestamp is shared by every row written in the call.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            String billId = bill.getString("id");
            // 同一档案同一行为的第 n 条记录，标识为“行为名称 n”
            int seq = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{
                    new QFilter("eafc_bill_relationid", "=", billId), new QFilter("eafc_behavior", "=", behavior)}, null, -1).size();
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Documents without eafc_arcorg fall back to their org field.
            Object arcOrg = bill.get("eafc_arcorg") != null ? bill.get("eafc_arcorg") : bill.get("org");
            log.set("eafc_arcorg", arcOrg);
            log.set("eafc_book_type", bill.get("eafc_book_type"));
            log.set("eafc_business", bill.get("eafc_business"));
            log.set("eafc_bill_uniqueid", bill.getString("eafc_uniqueid"));
            log.set("eafc_behavior_source", bill.getString("eafc_source_system"));
            // The id is stored as a string, which is what the seq query and deleteBehavior match
            // on.
            log.set("eafc_bill_relationid", billId);
            log.set("eafc_file_code", bill.getString("eafc_file_code"));
            log.set("eafc_file_sign", bill.getString("eafc_file_sign"));
            log.set("bsidentifier", behaviorName + (seq + 1));
            log.set("eafc_data_stauts", bill.getString("eafc_data_stauts"));
            log.set("eafc_behavior", behavior);
            log.set("eafc_behavior_time", now);
            log.set("description", behaviorName);
            log.set("eafc_user_name", context.getUserName());
            log.set("eafc_userid", context.getUserId());
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除档案的某一行为记录（如反归档时删除归档行为）
     */
    public static void deleteBehavior(DynamicObject[] bills, String behavior) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Null documents are dropped. Every remaining id is matched regardless of sequence number,
        // so all rows of that behavior are deleted.
        List<String> billIds = Arrays.stream(bills).filter(Objects::nonNull).map(bill -> bill.getString("id"))
                .collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("eafc_bill_relationid", "in", billIds),
                new QFilter("eafc_behavior", "=", behavior)});
    }

    /**
     * 上游系统未传行为数据时，按刚保存的档案记录一条采集行为
     *
     * @param pkId       档案主键
     * @param entityName 档案实体
     */
    public static void saveUpstreamBehavior(Object pkId, String entityName) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityName);
        // A key that loads nothing writes no log.
        if (bill != null) {
            saveBehavior(new DynamicObject[]{bill}, FpyBehaviorLogConstant.Behavior.VAR_1.getValue());
        }
    }
}
