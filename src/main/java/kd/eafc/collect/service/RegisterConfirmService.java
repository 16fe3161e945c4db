/*
 * Moves archive records (bills, vouchers, invoices) into or out of a registered state by rewriting
 * their eafc_data_stauts field, then carries the change over to their related records.
 * Confirmation loads the records and rejects the whole batch unless every record has inspect
 * status VAR_1. Vouchers and bills then go through a parallel gdj3_4 inspection on a shared pool;
 * failures are saved as VAR_0. Each remaining record gets a target status computed from its
 * business type and is saved, and syncRelatedBills is called per status and business-type group.
 * Cancellation returns VAR_2 and VAR_3 records to VAR_12 and links the change the same way.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.VolumeUtil;

/**
 * 登记确认/取消登记Service
 *
 * 登记确认：检测数据 → 有通过的更新数据状态 → 联动关联数据
 * 取消登记：更新数据状态 → 联动关联数据
 */
public class RegisterConfirmService {

    private static final Log logger = LogFactory.getLog(RegisterConfirmService.class);

    /**
     * One pool serves both checkVouchersGdj34 and checkBillsGdj34. Its size comes from the config
     * key handleInspect_threads, with 5 when the key is empty. It is parsed once at class
     * initialization, so a non-numeric value makes Integer.parseInt throw while the class loads.
     */
    private static final ExecutorService GDJ34_EXECUTOR = ThreadPools.newExecutorService(
            "registerConfirmGdj34",
            Integer.parseInt(ConfigHelper.getValueIfEmpty("handleInspect_threads", "5")));
    /**
     * Seconds that each check method waits on its latch before it counts still-unfinished
     * inspections as failed.
     */
    private static final int GDJ34_TIMEOUT = 300;

    /**
     * 检查系统参数eafc_register_confirm
     */
    public static boolean isRegisterConfirmEnabled() {
        // Returns the boolean system setting eafc_register_confirm as ConfigHelper reads it;
        // nothing else in this class consults it.
        return ConfigHelper.getSysConfig("eafc_register_confirm");
    }

    /**
     * Any entity other than eafc_bill returns true without a query. For eafc_bill it finds the
     * eafc_business_type row whose eafc_billid is eafc_bill. It then reports whether a category
     * edit record of type eafc_business_type for that id has eafc_isseparate set. A missing
     * business type row, or any exception from either query, yields false.
     */
    public static boolean isIndependentArchiveEnabled(String entityId) {
        if (!"eafc_bill".equals(entityId)) {
            return true;
        }
        try {
            DynamicObject businessType = QueryServiceHelper.queryOne(
                    "eafc_business_type", "id",
                    new QFilter[]{new QFilter("eafc_billid", "=", "eafc_bill")});
            if (businessType == null) {
                return false;
            }
            return QueryServiceHelper.exists(
                    "eafc_category_edit",
                    new QFilter[]{
                            new QFilter("eafc_category_type", "=", "eafc_business_type"),
                            new QFilter("eafc_category.id", "=", businessType.getLong("id")),
                            new QFilter("eafc_isseparate", "=", true)
                    });
        } catch (Exception e) {
            logger.error("检查独立归档开关异常", e);
            return false;
        }
    }

    // ==================== 登记确认 ====================

    /**
     * 登记确认统一入口
     *
     * 流程：加载数据 → 校验检测状态（存在检测不通过的直接返回异常） → 执行检测 → 检测不通过的拦截 → 检测通过的更新eafc_data_stauts → 联动关联数据
     */
    public OperationResult doRegisterConfirm(List<Object> billIds, String entityId, IFormView view) {
        OperationResult result = new OperationResult();
        try {
            // Full records are loaded, not query rows, because later steps read and write fields
            // such as eafc_inspect_status, eafc_business and eafc_data_stauts and then save the
            // same objects.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    billIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));

            if (bills == null || bills.length == 0) {
                result.setSuccess(false);
                addError(result, ResManager.loadKDString("未找到对应数据", "RegisterConfirmService_0", "eafc-collect"));
                return result;
            }

            // All-or-nothing precheck: one record whose eafc_inspect_status is not
            // InspectStatus.VAR_1, including a null status, aborts the batch before anything is
            // inspected or saved.
            for (DynamicObject bill : bills) {
                String inspectStatus = bill.getString("eafc_inspect_status");
                if (!EafcBaseBillConstant.InspectStatus.VAR_1.getValue().equals(inspectStatus)) {
                    result.setSuccess(false);
                    addError(result, ResManager.loadKDString("存在检测不通过的数据，不可执行登记确认", "RegisterConfirmService_1", "eafc-collect"));
                    return result;
                }
            }

            // Records absent from the returned set have already had their status saved and their
            // related data linked by the time this returns.
            Set<Object> failedVoucherIds = doRegisterConfirmCore(bills, entityId);

            if (failedVoucherIds.isEmpty()) {
                result.setSuccess(true);
                return result;
            }

            StringBuilder failMsg = new StringBuilder();
            // Vouchers are listed by eafc_vouchernum, falling back to the primary key when the
            // number is null or blank; every other entity is listed by primary key only.
            if ("eafc_voucher".equals(entityId)) {
                failMsg.append(ResManager.loadKDString("以下凭证关联原始凭证检测不通过，已拦截在预归档：\n", "RegisterConfirmService_5", "eafc-collect"));
                for (DynamicObject bill : bills) {
                    if (failedVoucherIds.contains(bill.getPkValue())) {
                        String voucherNum = bill.getString("eafc_vouchernum");
                        if (voucherNum == null || voucherNum.trim().isEmpty()) {
                            voucherNum = String.valueOf(bill.getPkValue());
                        }
                        failMsg.append(voucherNum).append("\n");
                    }
                }
            } else {
                failMsg.append(ResManager.loadKDString("以下单据关联的回单或发票检测不通过，不允许登记确认：\n", "RegisterConfirmService_7", "eafc-collect"));
                for (DynamicObject bill : bills) {
                    if (failedVoucherIds.contains(bill.getPkValue())) {
                        failMsg.append(bill.getPkValue()).append("\n");
                    }
                }
            }

            // Partial success: with 5 records and 2 failed, success is true and the message names
            // the 2 and adds that the rest were confirmed. With 5 of 5 failed, success is false.
            // The message is attached as error info in both cases.
            if (failedVoucherIds.size() < bills.length) {
                result.setSuccess(true);
                failMsg.append(ResManager.loadKDString("\n检测通过的数据已完成登记确认", "RegisterConfirmService_6", "eafc-collect"));
            } else {
                result.setSuccess(false);
            }
            addError(result, failMsg.toString());
            return result;
        } catch (Exception e) {
            logger.error("登记确认异常", e);
            result.setSuccess(false);
            addError(result, ResManager.loadKDString("登记确认失败：", "RegisterConfirmService_2", "eafc-collect") + e.getMessage());
        }
        return result;
    }

    // ==================== 取消登记 ====================

    /**
     * 取消登记统一入口
     */
    public OperationResult cancelRegisterConfirm(List<Object> billIds, String entityId, IFormView view) {
        OperationResult result = new OperationResult();
        try {
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    billIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));

            if (bills == null || bills.length == 0) {
                result.setSuccess(false);
                addError(result, ResManager.loadKDString("未找到对应数据", "RegisterConfirmService_0", "eafc-collect"));
                return result;
            }

            // No inspection precheck on this path. doRegisterConfirmCore is not involved, and
            // doCancelRegisterCore skips records whose status is not VAR_2 or VAR_3, so success
            // can be true even when nothing changed.
            doCancelRegisterCore(bills, entityId);
            result.setSuccess(true);
        } catch (Exception e) {
            logger.error("取消登记异常", e);
            result.setSuccess(false);
            addError(result, ResManager.loadKDString("取消登记失败：", "RegisterConfirmService_3", "eafc-collect") + e.getMessage());
        }
        return result;
    }

    // ==================== 登记确认核心逻辑 ====================

    /**
     * 登记确认核心逻辑
     *
     * 流程：预检→拦截不通过→设状态→联动
     *
     * @param bills 待登记确认的单据
     * @param entityId 实体类型（eafc_bill/eafc_voucher/eafc_invoice）
     * @return 检测不通过的数据ID集合
     */
    private Set<Object> doRegisterConfirmCore(DynamicObject[] bills, String entityId) {
        // Collects failed ids for vouchers and for bills alike; doRegisterConfirm reads it for
        // both to build its message and its partial-success count.
        Set<Object> failedVoucherIds = new HashSet<>();

        // Narrowed after each check removes failures; it starts as the full array, so invoices go
        // straight to the status update with no inspection.
        DynamicObject[] passedBills = bills;

        // 凭证类型登记确认前关联原始凭证检测(gdj3_4)，检测不通过则拦截在预归档
        if ("eafc_voucher".equals(entityId)) {
            List<Object> allBillIds = new ArrayList<>();
            for (DynamicObject bill : bills) {
                allBillIds.add(bill.getPkValue());
            }
            // checkVouchersGdj34 returns an empty set on its own exception, so an inspection error
            // lets every voucher through to the status update.
            failedVoucherIds = checkVouchersGdj34(allBillIds);
            if (!failedVoucherIds.isEmpty()) {
                List<DynamicObject> failedBillList = new ArrayList<>();
                List<DynamicObject> passedBillList = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    if (failedVoucherIds.contains(bill.getPkValue())) {
                        // Failed records get InspectStatus.VAR_0 and are saved at once, before the
                        // passed records are touched, so they stay marked even if a later step
                        // throws.
                        bill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
                        failedBillList.add(bill);
                    } else {
                        passedBillList.add(bill);
                    }
                }
                SaveServiceHelper.save(failedBillList.toArray(new DynamicObject[0]));
                logger.info("凭证关联数据gdj3_4检测不通过{}条，设置检测状态为检测不通过", failedBillList.size());
                // When every voucher failed, it returns early, and no status update or linking
                // happens.
                if (passedBillList.isEmpty()) {
                    return failedVoucherIds;
                }
                passedBills = passedBillList.toArray(new DynamicObject[0]);
            }
        }

        // 单据类型登记确认前关联数据gdj3_4检测，检测不通过则拦截
        if ("eafc_bill".equals(entityId)) {
            List<Object> allBillIds = new ArrayList<>();
            for (DynamicObject bill : passedBills) {
                allBillIds.add(bill.getPkValue());
            }
            Set<Object> failedBillGdj34Ids = checkBillsGdj34(allBillIds);
            if (!failedBillGdj34Ids.isEmpty()) {
                List<DynamicObject> failedBillList = new ArrayList<>();
                List<DynamicObject> passedBillList = new ArrayList<>();
                for (DynamicObject bill : passedBills) {
                    if (failedBillGdj34Ids.contains(bill.getPkValue())) {
                        bill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
                        failedBillList.add(bill);
                        // Bill failures go into the same set as voucher failures, so the caller's
                        // message and counts cover them.
                        failedVoucherIds.add(bill.getPkValue());
                    } else {
                        passedBillList.add(bill);
                    }
                }
                SaveServiceHelper.save(failedBillList.toArray(new DynamicObject[0]));
                logger.info("单据关联数据gdj3_4检测不通过{}条，设置检测状态为检测不通过", failedBillList.size());
                if (passedBillList.isEmpty()) {
                    return failedVoucherIds;
                }
                passedBills = passedBillList.toArray(new DynamicObject[0]);
            }
        }

        // 批量计算目标状态并设置
        List<DynamicObject> needUpdateList = new ArrayList<>();
        // Records without eafc_business are skipped. They keep their status, are not counted as
        // failed and are not linked, and doRegisterConfirm still reports them under success.
        for (DynamicObject bill : passedBills) {
            DynamicObject businessTypeObj = bill.getDynamicObject("eafc_business");
            if (businessTypeObj == null) continue;

            int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
            // Example: a business type code matching DY, HD or FP yields DataStauts.VAR_3; another
            // type whose default scheme aggregates by file also yields VAR_3; anything else yields
            // VAR_2.
            String targetStatus = calculateTargetStatus(businessTypeObj, businessTypeCode);
            bill.set("eafc_data_stauts", targetStatus);
            needUpdateList.add(bill);
        }

        if (!needUpdateList.isEmpty()) {
            // Invoices are written with SaveServiceHelper.update; bills and vouchers go through
            // VolumeUtil.syncBaseBillData. doCancelRegisterCore uses the same split.
            if ("eafc_invoice".equals(entityId)) {
                SaveServiceHelper.update(needUpdateList.toArray(new DynamicObject[0]));
            } else {
                VolumeUtil.syncBaseBillData(needUpdateList.toArray(new DynamicObject[0]));
            }
            logger.info("登记确认：更新{}条数据状态", needUpdateList.size());

            if ("eafc_voucher".equals(entityId) || "eafc_bill".equals(entityId)) {
                // Related data is linked per group of items sharing target status and business type.
                Map<List<String>, List<Object>> confirmedGroups = new HashMap<>();
                for (DynamicObject bill : needUpdateList) {
                    // The key is a two-element list [target status, business type], compared by
                    // value. Three bills at VAR_2 with business number X plus one at VAR_3 with X
                    // form two groups and two syncRelatedBills calls. Vouchers always use PZ as
                    // the business type.
                    List<String> groupKey = Arrays.asList(bill.getString("eafc_data_stauts"), resolveBusinessType(bill, entityId));
                    confirmedGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(bill.getPkValue());
                }
                for (Map.Entry<List<String>, List<Object>> group : confirmedGroups.entrySet()) {
                    syncRelatedBills(group.getValue(), group.getKey().get(0), group.getKey().get(1));
                }
            }
        }

        return failedVoucherIds;
    }

    /**
     * 批量检测凭证关联原始凭证一致性(gdj3_4)
     * 对所有待登记确认的凭证执行检测
     *
     * @param voucherIds 凭证ID列表
     * @return 检测不通过的凭证ID集合
     */
    private Set<Object> checkVouchersGdj34(List<Object> voucherIds) {
        // One params object with dataType 2 is shared by every task submitted below.
        try {
            JSONObject inspectParams = new JSONObject();
            inspectParams.put("dataType", "2");
            // Vouchers are reloaded by id, so the inspection tasks work on instances separate from
            // the ones doRegisterConfirmCore later edits and saves.
            DynamicObject[] freshVouchers = BusinessDataServiceHelper.load(
                    voucherIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));

            if (freshVouchers == null || freshVouchers.length == 0) {
                return Collections.emptySet();
            }

            // A result whose inspectResult differs from this localized text, including a missing
            // one, counts as failed. A null result counts as passed.
            String passResult = ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect");
            // Synchronized sets, because pool threads add to them concurrently while this thread
            // later reads them.
            Set<Object> failedVoucherIds = Collections.synchronizedSet(new HashSet<>());
            // The count equals the number of loaded vouchers. Each task counts down in finally, so
            // an exception inside the inspection still releases the wait; such a voucher is marked
            // done without being added to the failed set.
            CountDownLatch latch = new CountDownLatch(freshVouchers.length);
            Set<Object> doneVoucherIds = Collections.synchronizedSet(new HashSet<>());
            boolean finished = false;

            for (DynamicObject voucher : freshVouchers) {
                GDJ34_EXECUTOR.execute(() -> {
                    try {
                        JSONObject result = AbstractFourInspect.startHandleInspect(voucher, inspectParams);
                        if (result != null && !passResult.equals(result.getString("inspectResult"))) {
                            // The failed id is taken from the result's billId as a long, not from
                            // the voucher object.
                            failedVoucherIds.add(result.getLongValue("billId"));
                        }
                    } finally {
                        doneVoucherIds.add(voucher.getPkValue());
                        latch.countDown();
                    }
                });
            }
            try {
                // Waits at most GDJ34_TIMEOUT seconds (300). Inspections still running when the
                // wait ends are counted as failed.
                finished = latch.await(GDJ34_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. finished stays false, so every voucher not yet done
                // is counted as failed below.
                logger.error("等待gdj3_4检测完成时被中断", e);
                Thread.currentThread().interrupt();
            }
            // doneVoucherIds tells finished tasks from running ones after a timeout. Tasks still
            // running are not cancelled and keep going in the pool after this method returns.
            if (!finished) {
                for (DynamicObject voucher : freshVouchers) {
                    if (!doneVoucherIds.contains(voucher.getPkValue())) {
                        failedVoucherIds.add(voucher.getPkValue());
                    }
                }
            }

            logger.info("并行执行凭证gdj3_4检测{}条完成，失败{}条", freshVouchers.length, failedVoucherIds.size());
            return failedVoucherIds;
        } catch (Exception e) {
            logger.error("凭证关联性检测异常", e);
            // Any other exception yields an empty set, which doRegisterConfirmCore treats as all
            // vouchers passing.
            return Collections.emptySet();
        }
    }

    /**
     * 批量检测单据关联数据一致性(gdj3_4)
     * 对所有待登记确认的单据执行检测
     *
     * @param billIds 单据ID列表
     * @return 检测不通过的单据ID集合
     */
    private Set<Object> checkBillsGdj34(List<Object> billIds) {
        // Same parallel scheme as checkVouchersGdj34, applied to eafc_bill records: shared params
        // with dataType 2, a latch of the loaded count, and the same timeout and interrupt
        // handling. Unfinished bills count as failed, and an exception returns an empty set.
        try {
            JSONObject inspectParams = new JSONObject();
            inspectParams.put("dataType", "2");
            DynamicObject[] freshBills = BusinessDataServiceHelper.load(
                    billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bill"));

            if (freshBills == null || freshBills.length == 0) {
                return Collections.emptySet();
            }

            String passResult = ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect");
            Set<Object> failedBillIds = Collections.synchronizedSet(new HashSet<>());
            CountDownLatch latch = new CountDownLatch(freshBills.length);
            Set<Object> doneBillIds = Collections.synchronizedSet(new HashSet<>());
            boolean finished = false;

            for (DynamicObject bill : freshBills) {
                GDJ34_EXECUTOR.execute(() -> {
                    try {
                        JSONObject result = AbstractFourInspect.startHandleInspect(bill, inspectParams);
                        // Same rule as for vouchers: a null result passes, and any inspectResult
                        // other than the localized pass text fails, keyed by the result's billId.
                        if (result != null && !passResult.equals(result.getString("inspectResult"))) {
                            failedBillIds.add(result.getLongValue("billId"));
                        }
                    } finally {
                        doneBillIds.add(bill.getPkValue());
                        latch.countDown();
                    }
                });
            }
            try {
                finished = latch.await(GDJ34_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error("等待单据gdj3_4检测完成时被中断", e);
                Thread.currentThread().interrupt();
            }
            // After a timeout or interrupt, each bill absent from doneBillIds is added to the
            // failed set by its primary key.
            if (!finished) {
                for (DynamicObject bill : freshBills) {
                    if (!doneBillIds.contains(bill.getPkValue())) {
                        failedBillIds.add(bill.getPkValue());
                    }
                }
            }

            logger.info("并行执行单据gdj3_4检测{}条完成，失败{}条", freshBills.length, failedBillIds.size());
            return failedBillIds;
        } catch (Exception e) {
            logger.error("单据关联性检测异常", e);
            return Collections.emptySet();
        }
    }

    /**
     * 批量检测单据关联回单和发票的检测状态
     * 关联的回单或发票存在检测不通过的，则拦截对应单据
     *
     * @param bills 待登记确认的单据
     * @param entityId 实体类型
     * @return 关联了检测不通过回单或发票的单据ID集合
     */
    @SuppressWarnings("unused")
    private Set<Object> checkBillRelatedInspectStatus(DynamicObject[] bills, String entityId) {
        Set<Object> failedBillIds = new HashSet<>();
        String inspectFailed = EafcBaseBillConstant.InspectStatus.VAR_0.getValue();

        List<Long> billLongIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billLongIds.add(((Number) bill.getPkValue()).longValue());
        }

        // 通过关联单据表获取单据关联的回单和发票
        ArcCollectionDataDto dataDto = BusRelationHelper.getBillRelatedData(billLongIds, false, true);
        List<ArcBaseDto> relatedDtoList = dataDto.getFlagBaseDtoList();
        if (relatedDtoList == null || relatedDtoList.isEmpty()) {
            // 无关联回单/发票，可正常登记确认
            return failedBillIds;
        }

        // 批量收集关联回单和发票ID
        Set<Object> allReceiptIds = new HashSet<>();
        Set<Object> allInvoiceIds = new HashSet<>();
        Map<Long, Set<Long>> receiptToBillMap = new HashMap<>();
        Map<Long, Set<Long>> invoiceToBillMap = new HashMap<>();

        for (ArcBaseDto dto : relatedDtoList) {
            Long relatedId = dto.getId();
            Long billId = dto.getPid();
            if ("FP".equals(dto.getBusinessType())) {
                allInvoiceIds.add(relatedId);
                invoiceToBillMap.computeIfAbsent(relatedId, k -> new HashSet<>()).add(billId);
            } else if ("HD".equals(dto.getBusinessType())) {
                allReceiptIds.add(relatedId);
                receiptToBillMap.computeIfAbsent(relatedId, k -> new HashSet<>()).add(billId);
            }
        }

        // 批量查询回单检测状态，找出检测不通过的
        if (!allReceiptIds.isEmpty()) {
            DynamicObjectCollection failedReceipts = QueryServiceHelper.query(
                    "eafc_base_bill", "id",
                    new QFilter("id", "in", allReceiptIds)
                            .and("eafc_inspect_status", "=", inspectFailed)
                            .toArray());
            for (DynamicObject failedReceipt : failedReceipts) {
                Long failedId = failedReceipt.getLong("id");
                Set<Long> relatedBills = receiptToBillMap.get(failedId);
                if (relatedBills != null) {
                    failedBillIds.addAll(relatedBills);
                }
            }
        }

        // 批量查询发票检测状态，找出检测不通过的
        if (!allInvoiceIds.isEmpty()) {
            DynamicObjectCollection failedInvoices = QueryServiceHelper.query(
                    "eafc_invoice", "id",
                    new QFilter("id", "in", allInvoiceIds)
                            .and("eafc_inspect_status", "=", inspectFailed)
                            .toArray());
            for (DynamicObject failedInvoice : failedInvoices) {
                Long failedId = failedInvoice.getLong("id");
                Set<Long> relatedBills = invoiceToBillMap.get(failedId);
                if (relatedBills != null) {
                    failedBillIds.addAll(relatedBills);
                }
            }
        }

        return failedBillIds;
    }

    // ==================== 取消登记核心逻辑 ====================

    /**
     * 取消登记核心逻辑
     */
    private void doCancelRegisterCore(DynamicObject[] bills, String entityId) {
        // 批量过滤需要处理的数据并设置状态
        List<DynamicObject> needUpdateList = new ArrayList<>();
        // Only records currently at DataStauts.VAR_2 or VAR_3, the two values
        // calculateTargetStatus can return, are reverted to VAR_12. Others are left untouched and
        // are not linked.
        for (DynamicObject bill : bills) {
            String dataStatus = bill.getString("eafc_data_stauts");
            if (EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(dataStatus)
                    || EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(dataStatus)) {
                bill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                needUpdateList.add(bill);
            }
        }

        if (!needUpdateList.isEmpty()) {
            if ("eafc_invoice".equals(entityId)) {
                SaveServiceHelper.update(needUpdateList.toArray(new DynamicObject[0]));
            } else {
                VolumeUtil.syncBaseBillData(needUpdateList.toArray(new DynamicObject[0]));
            }
            // The log text says the data went back to received; the value written is
            // DataStauts.VAR_12.
            logger.info("取消登记：更新{}条数据状态回已接收", needUpdateList.size());

            // 联动更新关联数据
            // Linking applies only to bills and vouchers. Cancelling invoices updates just the
            // invoices themselves.
            if ("eafc_bill".equals(entityId)
                    || "eafc_voucher".equals(entityId)) {
                // Grouping is by business type only, since every group's target is VAR_12. All
                // vouchers share the key PZ, so a voucher batch needs one syncRelatedBills call.
                Map<String, List<Object>> cancelledGroups = new HashMap<>();
                for (DynamicObject bill : needUpdateList) {
                    cancelledGroups.computeIfAbsent(resolveBusinessType(bill, entityId), k -> new ArrayList<>()).add(bill.getPkValue());
                }
                for (Map.Entry<String, List<Object>> group : cancelledGroups.entrySet()) {
                    syncRelatedBills(group.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue(), group.getKey());
                }
            }
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 根据业务类型编码计算登记确认后的目标状态
     * DY/HD/FP或聚合层次为文件级别：DataStauts.VAR_3；其他：DataStauts.VAR_2
     */
    private String calculateTargetStatus(DynamicObject businessTypeObj, int businessTypeCode) {
        // A code matching DY, HD or FP is treated as an original voucher and gets VAR_3 without
        // any scheme lookup.
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        boolean isOriginalVoucher = businessTypeConfig.isMatch(businessTypeCode, "DY")
                || businessTypeConfig.isMatch(businessTypeCode, "HD")
                || businessTypeConfig.isMatch(businessTypeCode, "FP");

        // 检查默认分类方案下的聚合层次是否为文件级别
        boolean isFileLevel = false;
        // The default scheme lookup runs only for other types. A missing standard, or an exception
        // that is logged, leaves isFileLevel false, so the result falls back to VAR_2.
        if (!isOriginalVoucher) {
            try {
                CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
                CategoryScheme categoryScheme = cateHelper.defaultScheme();
                ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessTypeObj.getLong("id"));
                if (managementStandard != null) {
                    // Only AGGREG_LEVEL_BY_FILE counts as file level; any other aggregation level
                    // keeps VAR_2.
                    isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(managementStandard.getAggregLevel());
                }
            } catch (Exception e) {
                logger.error("获取聚合层次异常", e);
            }
        }

        if (!isOriginalVoucher && !isFileLevel) {
            return EafcBaseBillConstant.DataStauts.VAR_2.getValue();
        } else {
            return EafcBaseBillConstant.DataStauts.VAR_3.getValue();
        }
    }

    /**
     * 解析业务类型编码
     */
    private String resolveBusinessType(DynamicObject bill, String entityId) {
        // Vouchers map to the fixed code PZ whatever their content. Other entities use the number
        // of eafc_business, or null when it is missing, which makes syncRelatedBills return at
        // once.
        if ("eafc_voucher".equals(entityId)) {
            return "PZ";
        } else {
            DynamicObject businessObj = bill.getDynamicObject("eafc_business");
            if (businessObj != null) {
                return businessObj.getString("number");
            }
            return null;
        }
    }

    /**
     * 联动更新关联数据（原始凭证/回单/发票）的数据状态
     */
    private void syncRelatedBills(List<Object> billIds, String targetStatus, String businessType) {
        // A null business type means nothing to link, and it returns before any query.
        if (businessType == null) return;
        try {
            List<Long> billLongIds = new ArrayList<>();
            for (Object id : billIds) {
                // Ids are converted through toString to Long. A non-numeric key throws, and the
                // catch below logs it, so linking for the whole group is skipped.
                billLongIds.add(Long.valueOf(id.toString()));
            }
            // 通过关联单据表获取关联数据
            ArcCollectionDataDto dataDto;
            // DY groups look up related data with getBillRelatedData; every other code, including
            // PZ, uses getArcCollectionData with that code. Both calls pass the same two flags.
            if ("DY".equals(businessType)) {
                dataDto = BusRelationHelper.getBillRelatedData(billLongIds, false, true);
            } else {
                dataDto = BusRelationHelper.getArcCollectionData(billLongIds, businessType, false, true);
            }
            // 收集所有关联数据ID，发票单独分组，其余都存入eafc_base_bill
            List<ArcBaseDto> relatedDtoList = dataDto.getFlagBaseDtoList();
            if (relatedDtoList == null || relatedDtoList.isEmpty()) {
                return;
            }
            Set<Object> baseBillIdSet = new HashSet<>();
            Set<Object> invoiceIdSet = new HashSet<>();
            // FP entries go to the invoice set, and everything else, including HD, goes to
            // eafc_base_bill. The sets drop duplicates, so a record linked to several bills is
            // loaded and saved once.
            for (ArcBaseDto dto : relatedDtoList) {
                if ("FP".equals(dto.getBusinessType())) {
                    invoiceIdSet.add(dto.getId());
                } else {
                    baseBillIdSet.add(dto.getId());
                }
            }
            // 逐条加载关联数据并更新状态
            boolean isCancel = EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(targetStatus);
            List<DynamicObject> needUpdateBaseBills = new ArrayList<>();
            List<DynamicObject> needUpdateInvoices = new ArrayList<>();

            for (Object relatedBillId : baseBillIdSet) {
                // One load per related id; ids that return null are skipped without error.
                DynamicObject relBill = BusinessDataServiceHelper.loadSingle(relatedBillId, "eafc_base_bill");
                if (relBill == null) {
                    continue;
                }
                String currentStatus = relBill.getString("eafc_data_stauts");
                if (isCancel) {
                    // On cancel, every related base bill not at DataStauts.VAR_5 is set to VAR_12,
                    // whatever its current status.
                    if (!EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(currentStatus)) {
                        relBill.set("eafc_data_stauts", targetStatus);
                        needUpdateBaseBills.add(relBill);
                    }
                } else {
                    // 仅处理已接收且检测通过的关联数据
                    if (EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(currentStatus) && EafcBaseBillConstant.InspectStatus.VAR_1.getValue().equals(relBill.getString("eafc_inspect_status"))) {
                        // 按关联数据自身的业务类型计算目标状态
                        DynamicObject relBusinessType = relBill.getDynamicObject("eafc_business");
                        // The related record's own business type decides its status. A related HD
                        // receipt gets VAR_3 even when its bill got VAR_2, and one without
                        // eafc_business inherits the group's target.
                        String relTargetStatus = targetStatus;
                        if (relBusinessType != null) {
                            relTargetStatus = calculateTargetStatus(relBusinessType, relBusinessType.getInt("eafc_businesstype"));
                        }
                        relBill.set("eafc_data_stauts", relTargetStatus);
                        needUpdateBaseBills.add(relBill);
                    }
                }
            }
            for (Object invoiceId : invoiceIdSet) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
                if (invoice == null) {
                    continue;
                }
                String currentStatus = invoice.getString("eafc_data_stauts");
                if (isCancel) {
                    // Invoices are compared and set using EafcInvoiceConstant values, not
                    // EafcBaseBillConstant ones, on both the cancel and the confirm path.
                    if (!EafcInvoiceConstant.DataStauts.VAR_5.getValue().equals(currentStatus)) {
                        invoice.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_12.getValue());
                        needUpdateInvoices.add(invoice);
                    }
                } else {
                    // 仅处理已接收且检测通过的关联数据
                    if (EafcInvoiceConstant.DataStauts.VAR_12.getValue().equals(currentStatus)
                            && EafcInvoiceConstant.InspectStatus.VAR_1.getValue().equals(invoice.getString("eafc_inspect_status"))) {
                        // 发票直接设为DataStauts.VAR_3
                        invoice.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_3.getValue());
                        needUpdateInvoices.add(invoice);
                    }
                }
            }
            // Saves happen only after all loads, with each kind persisted the same way the core
            // methods persist that entity.
            if (!needUpdateBaseBills.isEmpty()) {
                VolumeUtil.syncBaseBillData(needUpdateBaseBills.toArray(new DynamicObject[0]));
                logger.info("联动更新关联原始凭证{}条", needUpdateBaseBills.size());
            }
            if (!needUpdateInvoices.isEmpty()) {
                SaveServiceHelper.update(needUpdateInvoices.toArray(new DynamicObject[0]));
                logger.info("联动更新关联发票{}条", needUpdateInvoices.size());
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the calling confirmation or cancellation
            // still reports success, and the primary records stay updated even if linking failed.
            logger.error("联动更新关联原始凭证异常", e);
        }
    }

    /**
     * Wraps msg in an OperateErrorInfo. doRegisterConfirm uses it both for failures and for the
     * partial-success notice, so error info alone does not mean success is false.
     */
    private void addError(OperationResult result, String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(msg);
        result.addErrorInfo(errorInfo);
    }
}
