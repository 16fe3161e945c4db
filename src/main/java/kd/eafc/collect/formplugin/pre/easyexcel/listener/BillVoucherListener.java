/*
 * Imports spreadsheet rows that each pair a bill with an accounting voucher, and turns every valid
 * pair into a bill-voucher relation record. For each row, validate checks required fields and the
 * period format, and fills in default book types. saveBatch then passes the batch to
 * verifyBillAndVoucher. That method loads candidate bills and vouchers in bulk and matches rows to
 * them through composite keys from buildKey. It skips pairs that already exist or whose voucher is
 * formally archived, records per-row failures in errorMessages, and saves relations, relation logs
 * and the bills' linked flag in one transaction.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.BillVoucher;
import kd.eafc.collect.formplugin.pre.easyexcel.helper.ExcelArcUtil;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelListener;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;

/**
 * 单据-凭证 数据关联
 */
public class BillVoucherListener extends ExcelListener<BillVoucher> {
    /**
     * Receives the error raised when saving a batch fails, logged just before the transaction is
     * marked for rollback.
     */
    private static final Log logger = LogFactory.getLog(BillVoucherListener.class);

    @Override
    public List<BillVoucher> getExistsList() {
        return existList;
    }

    @Override
    public String getSorceObj() {
        // Localized label meaning "bill", returned as the name of this import's source object.
        return ResManager.loadKDString("单据","BillVoucherListener_1","eafc-collect");
    }

    @Override
    public Class<BillVoucher> getDataClass() {
        return BillVoucher.class;
    }

    @Override
    protected void validate(BillVoucher data, Integer rowIndex) throws Exception {
        // The row index is stored on the row first, so the per-row error messages in
        // verifyBillAndVoucher can cite it through getRowIndex.
        data.setRowIndex(rowIndex);
        // Required fields are checked before the format, so validateFormat only sees a non-blank
        // period; the first failing check throws and ends the row's validation.
        validateRequired(data, rowIndex);
        validateFormat(data, rowIndex);
    }

    @Override
    protected int saveBatch(List<BillVoucher> datalist) {
        // Returns the number of relation records created for the batch, which can be smaller than
        // the number of rows.
        return verifyBillAndVoucher(datalist);
    }

    @Override
    protected void handleException(BillVoucher data, Exception e) {
    }


    /**
     * 查询匹配的单据数据
     */
    private Map<String, DynamicObject> queryBills(List<BillVoucher> datalist) {
        // Each filter is an "in" over the distinct non-null values of all rows, so the query can
        // return bills whose organization, number and book type come from different rows. The
        // exact per-row match happens later through the key built below.
        Set<String> orgCodes = datalist.stream().map(BillVoucher::getBillArcOrgNum).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> billNos = datalist.stream().map(BillVoucher::getBillNo).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> billBookTypes = datalist.stream().map(BillVoucher::getBillBookType).filter(Objects::nonNull).collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>();
        if (!orgCodes.isEmpty())
            filters.add(new QFilter("eafc_arcorg.number", "in", orgCodes.toArray()));
        if (!billNos.isEmpty())
            filters.add(new QFilter("eafc_billno", "in", billNos.toArray()));
        if (!billBookTypes.isEmpty())
            filters.add(new QFilter("eafc_book_type.number", "in", billBookTypes.toArray()));
        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_uniqueid,eafc_arcorg.number,eafc_arcorg.name,eafc_book_type.number,eafc_billname,eafc_billno",
                filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            // The key order (organization, bill number, book type) must match the billKey built in
            // verifyBillAndVoucher, or no row finds its bill; putIfAbsent keeps the first bill
            // loaded for a key.
            String key = buildKey(
                    bill.getString("eafc_arcorg.number"),
                    bill.getString("eafc_billno"),
                    bill.getString("eafc_book_type.number")
            );
            // 避免重复匹配，只取第一条
            result.putIfAbsent(key, bill);
        }
        return result;
    }

    /**
     * 查询匹配的凭证数据
     */
    private Map<String, DynamicObject> queryVouchers(List<BillVoucher> datalist) {
        // Uses the same per-field "in" approach as queryBills, over voucher organization, period,
        // voucher type, voucher number and voucher book type.
        Set<String> orgCodes = datalist.stream().map(BillVoucher::getArcOrgNum).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> periods = datalist.stream().map(BillVoucher::getPeriod).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> voucherType = datalist.stream().map(BillVoucher::getVoucherType).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> voucherNum = datalist.stream().map(BillVoucher::getVoucherNum).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> voucherBookType = datalist.stream().map(BillVoucher::getBookTypeNum).filter(Objects::nonNull).collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>();
        Set<Date> newPeriods=new HashSet<>(16);
        // The period filter compares against the stored period field, so each spreadsheet period
        // text is converted with PeriodUtils.formatPeriod first; the set drops periods that
        // convert to the same value.
        for (String period : periods) {
            Date date = PeriodUtils.formatPeriod(period);
            newPeriods.add(date);
        }
        if (!orgCodes.isEmpty())
            filters.add(new QFilter("eafc_arcorg.number", "in", orgCodes.toArray()));
        if (!periods.isEmpty())
            filters.add(new QFilter("eafc_period", "in", newPeriods.toArray()));
        if (!voucherType.isEmpty())
            filters.add(new QFilter("eafc_voucher_type", "in", voucherType.toArray()));
        if (!voucherNum.isEmpty())
            filters.add(new QFilter("eafc_vouchernum", "in", voucherNum.toArray()));
        if (!voucherBookType.isEmpty())
            filters.add(new QFilter("eafc_book_type.number", "in", voucherBookType.toArray()));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                "id,eafc_uniqueid,eafc_arcorg.number,eafc_arcorg.name,eafc_book_type.number,eafc_vouchernum,eafc_voucher_type,eafc_period,eafc_data_stauts",
                filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject voucher : vouchers) {
            // A null stored period becomes an empty string, so the prefix logic below needs no
            // null check.
            String voucherPeriod = "";
            if (voucher.getString("eafc_period") != null) {
                voucherPeriod = voucher.getString("eafc_period");
            }

            // Only the first seven characters of the stored period text enter the key, while the
            // row key in verifyBillAndVoucher uses the spreadsheet period unchanged; a row matches
            // only when its period text equals that prefix. The field order must match voucherKey.
            String key = buildKey(
                    voucher.getString("eafc_arcorg.number"),
                    voucherPeriod.length() >= 7 ? voucherPeriod.substring(0, 7) : voucherPeriod,
                    voucher.getString("eafc_voucher_type"),
                    voucher.getString("eafc_vouchernum"),
                    voucher.getString("eafc_book_type.number")
            );
            result.putIfAbsent(key, voucher);
        }
        return result;
    }

    /**
     * 校验单据和凭证并保存关联关系
     */
    public int verifyBillAndVoucher(List<BillVoucher> datalist) {
        // Both lookups run once per batch, and each row is then resolved by a map lookup rather
        // than its own query.
        Map<String, DynamicObject> billMap = queryBills(datalist);
        Map<String, DynamicObject> voucherMap = queryVouchers(datalist);
        List<DynamicObject> voucherBillList = new ArrayList<>();
        // taskId identifies this import run; it is stamped on every relation and, through
        // eafc_batchnum, on every relation log.
        String batchNum = taskId;
        // 一次性查出所有对应的凭证和单据ID，避免循环内反复查库
        Set<Long> allVouchersIds = new HashSet<>();
        Set<Long> allBillIds = new HashSet<>();

        // 提前加载库中已存在的关系（批量查出已存在的voucherId+billId）
        Set<String> dbExistsSet = new HashSet<>();
        Set<String> excelExistsSet = new HashSet<>();


        // First pass: collects the ids of every matched bill and voucher, so existing relations
        // can be fetched with a single query.
        for (BillVoucher bv : datalist) {
            String billKey = buildKey(bv.getBillArcOrgNum(), bv.getBillNo(), bv.getBillBookType());
            String voucherKey = buildKey(bv.getArcOrgNum(), bv.getPeriod(), bv.getVoucherType(), bv.getVoucherNum(), bv.getBookTypeNum());
            DynamicObject matchedBill = billMap.get(billKey);
            DynamicObject matchedVoucher = voucherMap.get(voucherKey);
            if (matchedBill != null && matchedVoucher != null) {
                String voucherId = matchedVoucher.getString("id");
                String billId = matchedBill.getString("id");
                allVouchersIds.add(Long.parseLong(voucherId));
                allBillIds.add(Long.parseLong(billId));
            }
        }
        // The query returns any stored relation whose voucher id and bill id both appear among the
        // batch's ids, which can include pairs that no row names. The exact "voucherId|billId"
        // lookup in the second pass decides per row.
        if (!allVouchersIds.isEmpty() && !allBillIds.isEmpty()) {
            // 批量查询已存在的关系
            QFilter qFilter = new QFilter("eafc_voucherid", "in", allVouchersIds.toArray())
                    .and("eafc_billid", "in", allBillIds.toArray());
            DynamicObject[] existsRelations = BusinessDataServiceHelper.load("eafc_voucher_bill",
                    "eafc_voucherid,eafc_billid", qFilter.toArray());
            for (DynamicObject obj : existsRelations) {
                String voucherId = obj.getString("eafc_voucherid");
                String billId = obj.getString("eafc_billid");
                // Uses the same "voucherId|billId" format as the key built in the second pass, so
                // contains can compare them.
                dbExistsSet.add(voucherId + "|" + billId);
            }

        }
        // The relation save, the log save and the bill flag update share this transaction; a
        // failure in any of them marks all three for rollback and rethrows to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                // Second pass: repeats the key building and lookup of the first pass, since the
                // first only gathered ids.
                for (BillVoucher bv : datalist) {
                    String billKey = buildKey(bv.getBillArcOrgNum(), bv.getBillNo(), bv.getBillBookType());
                    String voucherKey = buildKey(bv.getArcOrgNum(), bv.getPeriod(), bv.getVoucherType(), bv.getVoucherNum(), bv.getBookTypeNum());
                    DynamicObject matchedBill = billMap.get(billKey);
                    DynamicObject matchedVoucher = voucherMap.get(voucherKey);
                    if (matchedBill != null && matchedVoucher != null) {
                        String voucherId = matchedVoucher.getString("id");
                        String billId = matchedBill.getString("id");
                        String key = voucherId + "|" + billId;
                        // The check short-circuits: a pair already in the database is never added
                        // to excelExistsSet. Otherwise add returns false for the second row naming
                        // the same pair, so the first row wins. Example: rows 3 and 7 both resolve
                        // to voucher 10 and bill 20; row 3 adds "10|20", and row 7 is rejected.
                        if (dbExistsSet.contains(key) || !excelExistsSet.add(key)) {
                            // 已存在或Excel内重复
                            // 校验失败，记录行并加入原因
                            errorMessages.put(bv.getRowIndex(), String.format(
                                    ResManager.loadKDString("数据关联校验：第 %d 行，已存在关系，关联失败；", "BillVoucherListener_1", "eafc-collect"), bv.getRowIndex()));
                            continue;
                        }
                        // This check runs after the duplicate test, so an archived pair is already
                        // in excelExistsSet, and a later row with the same pair reports "already
                        // exists" rather than "archived". errorMessages.put replaces any earlier
                        // message for the same row index.
                        if (EafcVoucherConstant.DataStauts.VAR_5.getValue().equals(matchedVoucher.getString("eafc_data_stauts"))) {
                            errorMessages.put(bv.getRowIndex(), String.format(
                                    ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 已正式归档，关联失败；", "BillVoucherListener_2", "eafc-collect"),
                                    bv.getRowIndex(), bv.getArcOrgNum(), bv.getBookTypeNum(), bv.getVoucherType(), bv.getVoucherNum()));
                            continue;
                        }
                        // The unique ids of both sides are copied onto the relation; the source
                        // system is the localized "manual" label, and the link is marked direct
                        // with an empty upstream bill number.
                        DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        voucherBill.set("eafc_voucherid", matchedVoucher.getLong("id"));
                        voucherBill.set("eafc_voucher_no", matchedVoucher.get("eafc_uniqueid"));
                        voucherBill.set("eafc_billid", matchedBill.getLong("id"));
                        voucherBill.set("eafc_bill_no", matchedBill.get("eafc_uniqueid"));
                        voucherBill.set("eafc_batchnum", batchNum);
                        voucherBill.set("eafc_source_system", ResManager.loadKDString("手工", "BillVoucherListener_3", "eafc-collect"));
                        voucherBill.set("eafc_is_direct", "1");
                        voucherBill.set("eafc_upstream_bill_no", "");
                        voucherBillList.add(voucherBill);
                    } else {
                        // 没有找到凭证或单据，记录错误详情
                        String errorMsg;
                        // A missing bill is reported first, so a row missing both sides only gets
                        // the bill message. The other message names the voucher by organization,
                        // book type, voucher type and number.
                        if (matchedBill == null) {
                            errorMsg = String.format(
                                    ResManager.loadKDString("数据关联校验：第 %d 行，未找到来源单据，关联失败；", "BillVoucherListener_4", "eafc-collect"), bv.getRowIndex()
                            );
                        } else {
                            errorMsg = String.format(
                                    ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 未找到目标单据，关联失败；", "BillVoucherListener_5", "eafc-collect"),
                                    bv.getRowIndex(),
                                    bv.getArcOrgNum(),
                                    bv.getBookTypeNum(),
                                    bv.getVoucherType(),
                                    bv.getVoucherNum()
                            );
                        }
                        // 记录当前行号，INT类型
                        errorMessages.put(bv.getRowIndex(), errorMsg);
                    }
                }
                // Only rows that passed every check reach voucherBillList; saveRelationLog and
                // updateBills read their ids back from these same records.
                SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[0]));
                saveRelationLog(voucherBillList);
                // 后台置单据“已关联”标识
                updateBills(voucherBillList);
            } catch (Exception e) {
                logger.error("引入关联凭证单据关系失败", e);
                tx.markRollback();
                throw e;
            }
        }
        logger.info("保存了{}条凭证单据关系,批次号:{}", voucherBillList.size(), batchNum);
        return voucherBillList.size();
    }

    /**
     * 保存关联日志
     */
    private void saveRelationLog(List<DynamicObject> voucherBillList) {
        // An empty batch returns early, which also avoids building "in" filters with no values.
        if (voucherBillList.isEmpty()) {
            return;
        }

        // 1. 收集所有需要查询的ID
        Set<Long> billIds = voucherBillList.stream().map(v -> v.getLong("eafc_billid")).collect(Collectors.toSet());
        Set<Long> voucherIds = voucherBillList.stream().map(v -> v.getLong("eafc_voucherid")).collect(Collectors.toSet());

        // 2. 批量查询目标凭证
        Map<Long, DynamicObject> voucherMap = new HashMap<>();
        if (!voucherIds.isEmpty()) {
            QFilter voucherFilter = new QFilter("id", "in", voucherIds.toArray());
            DynamicObject[] vouchers = BusinessDataServiceHelper.load(
                    "eafc_voucher",
                    "id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
                    voucherFilter.toArray()
            );
            // Keyed by id so each relation can find its voucher below; ids loaded by primary key
            // are distinct, which Collectors.toMap requires.
            voucherMap = Arrays.stream(vouchers).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        }

        // 3. 批量查询来源单据
        Map<Long, DynamicObject> billMap = new HashMap<>();
        if (!billIds.isEmpty()) {
            QFilter billFilter = new QFilter("id", "in", billIds.toArray());
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    "eafc_bill",
                    "id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
                    billFilter.toArray()
            );
            billMap = Arrays.stream(bills).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        }

        List<DynamicObject> logList = new ArrayList<>(16);
        for (DynamicObject vb : voucherBillList) {
            Long voucherId = vb.getLong("eafc_voucherid");
            Long billId = vb.getLong("eafc_billid");

            DynamicObject voucher = voucherMap.get(voucherId);
            DynamicObject bill = billMap.get(billId);

            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");

            // Bill fields fill the source columns, and voucher fields fill the columns ending in
            // _tar.
            log.set("fpy_id", billId);
            log.set("fpy_book_type", bill.get("eafc_book_type"));
            log.set("eafc_arcorg", bill.get("eafc_arcorg"));
            log.set("fpy_business", bill.get("eafc_business"));
            log.set("fpy_file_code", bill.get("eafc_file_code"));
            log.set("fpy_file_sign", bill.get("eafc_file_sign"));
            log.set("fpy_id_tar", voucherId);
            log.set("fpy_book_type_tar", voucher.get("eafc_book_type"));
            log.set("fpy_arcorg_tar", voucher.get("eafc_arcorg"));
            log.set("fpy_business_tar", voucher.get("eafc_business"));
            log.set("fpy_file_code_tar", voucher.get("eafc_file_code"));
            log.set("fpy_file_sign_tar", voucher.get("eafc_file_sign"));
            // The task number comes from the relation's batch number, linking each log to the
            // import run.
            log.set("fpy_task_no", vb.getString("eafc_batchnum"));
            log.set("fpy_relation_mode", FpyRelationLogConstant.FpyRelationMode.VAR_4.getValue());
            log.set("fpy_relation_status", FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue());
            log.set("fpy_description", ResManager.loadKDString("关联成功", "BillVoucherListener_6", "eafc-collect"));
            // The operator is the user of the current request, and the creation time is when the
            // log object is built.
            log.set("fpy_operator", RequestContext.get().getUserId());
            log.set("fpy_createdate", new Date());

            logList.add(log);
        }

        if (!logList.isEmpty()) {
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }
    }


    private String buildKey(Object... values) {
        // Null parts become "_" and parts are joined with "|", so ("100", "B1", null) gives
        // "100|B1|_". Every caller must pass its fields in the same order for keys to meet.
        return Arrays.stream(values)
                .map(v -> v == null ? "_" : v.toString())
                .collect(Collectors.joining("|"));
    }

    private void validateRequired(BillVoucher data, Integer rowIndex) throws Exception {
        // The labels of all missing fields are gathered, so a single exception lists them all,
        // joined with the Chinese enumeration comma.
        List<String> missing = new ArrayList<>();

        if (isBlank(data.getBillNo())) missing.add(ResManager.loadKDString("单据编号","BillVoucherListener_7","eafc-collect"));
        if (isBlank(data.getBillArcOrgNum())) missing.add(ResManager.loadKDString("归档组织编码(单据)","BillVoucherListener_8","eafc-collect"));
        if (isBlank(data.getPeriod())) missing.add(ResManager.loadKDString("期属","BillVoucherListener_10","eafc-collect"));
        if (isBlank(data.getVoucherType())) missing.add(ResManager.loadKDString("凭证字","BillVoucherListener_11","eafc-collect"));
        if (isBlank(data.getVoucherNum())) missing.add(ResManager.loadKDString("凭证号","BillVoucherListener_12","eafc-collect"));
        if (isBlank(data.getArcOrgNum())) missing.add(ResManager.loadKDString("归档组织编码(凭证)","BillVoucherListener_13","eafc-collect"));

        // Blank book types are set to "defaul_main" before the missing-field check, so the row is
        // changed even when it is then rejected; the default then takes part in both lookup keys.
        if (isBlank(data.getBillBookType())) data.setBillBookType("defaul_main");
        if (isBlank(data.getBookTypeNum())) data.setBookTypeNum("defaul_main");

        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString(
                            "数据导入校验：第 %d 行，必填字段缺失：%s",
                            "BillVoucherListener_15",
                            "eafc-collect"),
                    rowIndex, String.join("、", missing)));
        }
    }

    private boolean isBlank(String str) {
        // Text made only of whitespace counts as blank.
        return str == null || str.trim().isEmpty();
    }

    private void validateFormat(BillVoucher data, Integer rowIndex) {
        List<String> missing = new ArrayList<>();
        //期属格式校验
        String period = data.getPeriod();
        // A false result from ExcelArcUtil.formatPeriod marks the period as badly formatted, and
        // the row is rejected with a format error.
        if(!ExcelArcUtil.formatPeriod(period)){
            missing.add(ResManager.loadKDString("期属","BillVoucherListener_16","eafc-collect"));
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString(
                            "数据导入校验：第 %d 行，格式错误：%s",
                            "BillVoucherListener_17",
                            "eafc-collect"),
                    rowIndex, String.join("、", missing)));
        }
    }

    /**
     * 后台置单据“已关联”标识
     */
    private void updateBills(List<DynamicObject> billVoucher){
        // Bill ids come straight from the saved relation records, so a bill linked by several rows
        // appears more than once in this list.
        List<Object> billIds = billVoucher.stream().map((voucher) -> voucher.get("eafc_billid")).collect(Collectors.toList());
        // Bills are loaded by primary key through the eafc_bill entity type, then flagged as
        // linked to a voucher and saved inside the caller's transaction.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bill"));
        for (DynamicObject bill : bills) {
            bill.set("eafc_isrel_voucher", true);
        }
        SaveServiceHelper.save(bills);
    }
}
