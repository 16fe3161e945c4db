/*
 * Answers three questions about the archives linked to vouchers: which archives each voucher links
 * to, with their inspection result text; what inspection result text each base bill shows; and how
 * many of a voucher's linked archives still exist. Every public method splits its input IDs into
 * batches of BATCH_SIZE for the IN filters, reads the link tables eafc_voucher_bill,
 * eafc_voucher_invoice and eafc_voucher_bank_receipt, then reads the archive rows from
 * eafc_base_bill or eafc_invoice. Failed archives that carry an inspect detail ID are first
 * grouped by that ID, and all of them are resolved in one later call to queryInspectResultMap.
 * That call joins the result texts found in four JSON tag fields. All methods are static, and
 * every map they build is local to one call.
 */
package kd.eafc.collect.formplugin.count;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异明细查询帮助类
 * <p>
 * 查询归档单据（单据/发票/银行回单）与凭证的关联关系，
 * 以及归档档案信息和四性检测结果。
 * </p>
 */
public class DiffDetailQueryHelper {

    /**
     * Used only when a detail tag JSON fails to parse.
     */
    private static final Log logger = LogFactory.getLog(DiffDetailQueryHelper.class);

    /**
     * Upper bound on the IDs in any single IN filter; for example, 2500 IDs become three queries
     * of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    /** 检测状态：通过 */
    private static final String INSPECT_STATUS_PASS = "1";
    /** 检测状态：未通过 */
    private static final String INSPECT_STATUS_FAIL = "0";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DiffDetailQueryHelper() {
    }

    // ==================== 差异明细查询 ====================

    /**
     * 批量查询凭证关联的归档单据列表（凭证关联单据+发票+银行回单，按批次查询）
     * <p>
     * 四性检测规则：
     * <ul>
     *   <li>检测通过（状态=1）：结果为空</li>
     *   <li>检测未通过（状态=0）且有检测详情：结果=检测详情中的结果，无检测详情时为空</li>
     *   <li>其他状态：结果=单据实际记录的四性检测结果</li>
     * </ul>
     * </p>
     *
     * @param voucherIds 凭证ID列表
     * @return key=凭证ID, value=归档档案DTO列表
     */
    public static Map<Long, List<DiffDetailArchiveDto>> queryRelatedArchives(List<Long> voucherIds) {
        // Returns an immutable empty map for null or empty input, so callers must not add to it.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Key is the archive ID and the value is {voucher ID, type code}, where 0 is bill, 1 is
        // invoice and 2 is bank receipt. Because the key is the archive ID, an archive linked to
        // several vouchers keeps only the pair written last.
        Map<Long, long[]> arcIdToVoucherMap = new HashMap<>();
        List<List<Long>> batches = partition(voucherIds, BATCH_SIZE);

        // Each batch runs three link-table queries, so 2500 vouchers cost 3 × 3 = 9 queries.
        for (List<Long> batch : batches) {
            collectBillArcIds(batch, arcIdToVoucherMap);
            collectInvoiceArcIds(batch, arcIdToVoucherMap);
            collectBankArcIds(batch, arcIdToVoucherMap);
        }

        // No links were found at all, so the archive queries are skipped.
        if (arcIdToVoucherMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // Only archive rows that still exist get a DTO, so links to missing rows are dropped by
        // the null check below.
        Map<Long, DiffDetailArchiveDto> arcIdToDtoMap = queryBillInfoWithInspect(arcIdToVoucherMap);

        Map<Long, List<DiffDetailArchiveDto>> result = new HashMap<>();
        for (Map.Entry<Long, long[]> entry : arcIdToVoucherMap.entrySet()) {
            Long arcId = entry.getKey();
            long[] meta = entry.getValue();
            Long voucherId = meta[0];
            // Code 0 maps to DY, 1 maps to FP, and any other code (here only 2) maps to HD.
            String businessType = meta[1] == 0 ? "DY" : (meta[1] == 1 ? "FP" : "HD");

            DiffDetailArchiveDto dto = arcIdToDtoMap.get(arcId);
            if (dto == null) {
                continue;
            }
            dto.setVoucherId(voucherId);
            dto.setBusinessType(businessType);

            // A voucher whose archives were all dropped gets no key, so callers see null from get
            // rather than an empty list.
            result.computeIfAbsent(voucherId, k -> new ArrayList<>()).add(dto);
        }

        return result;
    }

    /**
     * 批量查询归档单据的四性检测结果（供列表列渲染使用）
     * <p>
     * 规则：
     * <ul>
     *   <li>单据检测通过（状态=1 或 结果为"检测通过"）：不写入结果</li>
     *   <li>单据未通过且有已保存的检测结果：写入单据实际记录的四性检测结果（eafc_check_result）</li>
     *   <li>单据状态为未通过且有检测详情：用检测详情中的结果覆盖</li>
     * </ul>
     * </p>
     *
     * @param baseBillIds 归档单据ID列表
     * @return key=单据id, value=检测结果字符串
     */
    public static Map<Long, String> queryFileInspectResults(List<Long> baseBillIds) {
        if (baseBillIds == null || baseBillIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, String> resultMap = new HashMap<>(baseBillIds.size());
        // 检测详情ID -> 关联的单据ID列表（同一条检测详情只查询一次）
        Map<Long, List<Long>> failDetailIdToBillIds = new HashMap<>();
        // A bill whose saved result equals this localized text, after trimming, counts as passed
        // even when its status is not "1".
        String passText = ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect");

        List<List<Long>> batches = partition(baseBillIds, BATCH_SIZE);
        for (List<Long> batch : batches) {
            // One query per batch, reading only the columns needed for the three rules below.
            DynamicObjectCollection bills = QueryServiceHelper.query(
                    "eafc_base_bill",
                    "id,eafc_inspect_status,eafc_check_result,eafc_inspect_detail",
                    new QFilter[]{new QFilter("id", "in", batch)}
            );

            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                // Rows with a null or zero ID are ignored and never appear in the result.
                if (billId == null || billId == 0) {
                    continue;
                }

                String inspectStatus = bill.getString("eafc_inspect_status");
                String checkResult = bill.getString("eafc_check_result");
                Long inspectDetailId = bill.getLong("eafc_inspect_detail");

                // 检测通过：不写入结果
                if (INSPECT_STATUS_PASS.equals(inspectStatus)
                        || (checkResult != null && passText.equals(checkResult.trim()))) {
                    // A passed bill gets no entry at all, so callers must treat a missing key as
                    // passed or unknown.
                    continue;
                }

                // 非通过 + 已保存文字结果：直接使用
                if (StringUtils.isNotBlank(checkResult)) {
                    // Any non-passed bill with non-blank saved text gets that text, including
                    // status "0"; the detail step below may replace it.
                    resultMap.put(billId, checkResult);
                }

                // 未通过 + 有检测详情：记录待批量查询检测详情结果
                if (INSPECT_STATUS_FAIL.equals(inspectStatus)
                        && inspectDetailId != null && inspectDetailId != 0) {
                    // Grouping by detail ID means a detail shared by several bills is looked up
                    // once and its text copied to each bill.
                    failDetailIdToBillIds.computeIfAbsent(inspectDetailId, k -> new ArrayList<>()).add(billId);
                }
            }
        }

        // Runs after all batches. For example, a bill with status "0", saved text X and a detail
        // resolving to "a,b" ends with "a,b", while a blank detail result leaves X in place.
        if (!failDetailIdToBillIds.isEmpty()) {
            Map<Long, String> detailToResult = queryInspectResultMap(failDetailIdToBillIds.keySet());
            for (Map.Entry<Long, List<Long>> entry : failDetailIdToBillIds.entrySet()) {
                String detail = detailToResult.get(entry.getKey());
                if (StringUtils.isNotBlank(detail)) {
                    for (Long billId : entry.getValue()) {
                        resultMap.put(billId, detail);
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * 批量查询凭证下关联且实际存在的归档档案数量
     * <p>查询 eafc_voucher_bill/eafc_voucher_invoice/eafc_voucher_bank_receipt 三个关联表，
     * 单据和银行回单在 eafc_base_bill 中校验存在，发票在 eafc_invoice 中校验存在。</p>
     *
     * @param voucherIds 凭证ID列表
     * @return key=凭证ID, value=关联档案数量
     */
    public static Map<Long, Integer> queryRelatedArchiveCounts(List<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // key=凭证ID, value=关联的档案ID集合
        Map<Long, Set<Long>> voucherToArcIds = new HashMap<>(16);
        // 按关联类型分别收集关联表中的档案ID，用于校验档案是否存在（过滤脏数据）
        Set<Long> baseBillArcIds = new HashSet<>();
        // Invoice IDs are checked against eafc_invoice, while bill and bank-receipt IDs share
        // baseBillArcIds because both live in eafc_base_bill.
        Set<Long> invoiceArcIds = new HashSet<>();
        List<List<Long>> batches = partition(voucherIds, BATCH_SIZE);

        for (List<Long> batch : batches) {
            // The per-voucher set removes duplicates, so an archive linked twice to one voucher is
            // counted once.
            collectRelArcIds(batch, "eafc_voucher_bill", "eafc_billid", voucherToArcIds, baseBillArcIds);
            collectRelArcIds(batch, "eafc_voucher_invoice", "eafc_invoiceid", voucherToArcIds, invoiceArcIds);
            collectRelArcIds(batch, "eafc_voucher_bank_receipt", "eafc_bankreceiptid", voucherToArcIds,
                    baseBillArcIds);
        }

        if (voucherToArcIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Both existence results go into one set, and the count below looks IDs up in that union.
        Set<Long> existingArcIds = new HashSet<>();
        existingArcIds.addAll(queryExistingIds("eafc_base_bill", baseBillArcIds));
        existingArcIds.addAll(queryExistingIds("eafc_invoice", invoiceArcIds));

        Map<Long, Integer> result = new HashMap<>(voucherToArcIds.size());
        for (Map.Entry<Long, Set<Long>> entry : voucherToArcIds.entrySet()) {
            int cnt = 0;
            for (Long arcId : entry.getValue()) {
                if (existingArcIds.contains(arcId)) {
                    cnt++;
                }
            }
            // A voucher that has links but no existing archive gets 0, while a voucher with no
            // valid link rows is absent from the map.
            result.put(entry.getKey(), cnt);
        }
        return result;
    }

    /**
     * 从某个关联表收集凭证->关联档案ID 关系
     *
     * @param voucherIds      当前批次的凭证ID列表
     * @param relEntity       关联表实体
     * @param arcField        关联表中指向档案的字段（eafc_billid/eafc_invoiceid/eafc_bankreceiptid）
     * @param voucherToArcIds 输出：凭证ID -> 关联档案ID集合
     * @param typeArcIds      输出：该关联表涉及的档案ID集合（用于后续校验档案是否存在）
     */
    private static void collectRelArcIds(List<Long> voucherIds, String relEntity, String arcField,
                                         Map<Long, Set<Long>> voucherToArcIds, Set<Long> typeArcIds) {
        // One query per link table per batch; arcField is both selected and read back by that
        // name.
        DynamicObjectCollection rel = QueryServiceHelper.query(relEntity,
                "eafc_voucherid," + arcField,
                new QFilter[]{new QFilter("eafc_voucherid", "in", voucherIds)});
        for (DynamicObject r : rel) {
            Long voucherId = r.getLong("eafc_voucherid");
            Long arcId = r.getLong(arcField);
            // Link rows missing either ID are skipped, so they affect neither the per-voucher sets
            // nor the existence check.
            if (voucherId == null || voucherId == 0 || arcId == null || arcId == 0) {
                continue;
            }
            voucherToArcIds.computeIfAbsent(voucherId, k -> new HashSet<>()).add(arcId);
            typeArcIds.add(arcId);
        }
    }

    /**
     * 校验关联表中的档案ID在主实体中是否存在（过滤脏数据）
     *
     * @param entityName 档案主实体（eafc_base_bill/eafc_invoice）
     * @param arcIds     关联表中的档案ID集合
     * @return 实际存在的档案ID集合
     */
    private static Set<Long> queryExistingIds(String entityName, Set<Long> arcIds) {
        // Always returns a mutable set, which is empty when there is nothing to check.
        Set<Long> existing = new HashSet<>(10);
        if (arcIds == null || arcIds.isEmpty()) {
            return existing;
        }
        // The set is copied into a list because partition works on lists.
        List<List<Long>> batches = partition(new ArrayList<>(arcIds), BATCH_SIZE);
        for (List<Long> batch : batches) {
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id",
                    new QFilter[]{new QFilter("id", "in", batch)});
            for (DynamicObject bill : bills) {
                Long id = bill.getLong("id");
                if (id != null && id != 0) {
                    existing.add(id);
                }
            }
        }
        return existing;
    }

    /**
     * 查询凭证关联的单据
     */
    private static void collectBillArcIds(List<Long> voucherIds,
                                          Map<Long, long[]> arcIdToVoucherMap) {
        DynamicObjectCollection rel = QueryServiceHelper.query(
                "eafc_voucher_bill",
                "eafc_voucherid,eafc_billid",
                new QFilter[]{new QFilter("eafc_voucherid", "in", voucherIds)}
        );
        for (DynamicObject r : rel) {
            Long arcId = r.getLong("eafc_billid");
            Long voucherId = r.getLong("eafc_voucherid");
            if (arcId != null && arcId != 0 && voucherId != null && voucherId != 0) {
                // put replaces any earlier entry for the same archive ID, including one written in
                // an earlier batch.
                arcIdToVoucherMap.put(arcId, new long[]{voucherId, 0});
            }
        }
    }

    /**
     * 查询凭证关联的发票
     */
    private static void collectInvoiceArcIds(List<Long> voucherIds,
                                             Map<Long, long[]> arcIdToVoucherMap) {
        DynamicObjectCollection rel = QueryServiceHelper.query(
                "eafc_voucher_invoice",
                "eafc_voucherid,eafc_invoiceid",
                new QFilter[]{new QFilter("eafc_voucherid", "in", voucherIds)}
        );
        for (DynamicObject r : rel) {
            Long arcId = r.getLong("eafc_invoiceid");
            Long voucherId = r.getLong("eafc_voucherid");
            if (arcId != null && arcId != 0 && voucherId != null && voucherId != 0) {
                // Type 1 is the only code that queryBillInfoWithInspect routes to eafc_invoice.
                arcIdToVoucherMap.put(arcId, new long[]{voucherId, 1});
            }
        }
    }

    /**
     * 查询凭证关联的银行回单
     */
    private static void collectBankArcIds(List<Long> voucherIds,
                                          Map<Long, long[]> arcIdToVoucherMap) {
        DynamicObjectCollection rel = QueryServiceHelper.query(
                "eafc_voucher_bank_receipt",
                "eafc_voucherid,eafc_bankreceiptid",
                new QFilter[]{new QFilter("eafc_voucherid", "in", voucherIds)}
        );
        for (DynamicObject r : rel) {
            Long arcId = r.getLong("eafc_bankreceiptid");
            Long voucherId = r.getLong("eafc_voucherid");
            if (arcId != null && arcId != 0 && voucherId != null && voucherId != 0) {
                // Type 2 rows are read from eafc_base_bill together with the type 0 bills.
                arcIdToVoucherMap.put(arcId, new long[]{voucherId, 2});
            }
        }
    }

    /**
     * 批量查询归档单据/发票信息及四性检测结果
     */
    private static Map<Long, DiffDetailArchiveDto> queryBillInfoWithInspect(Map<Long, long[]> arcIdToVoucherMap) {
        Map<Long, DiffDetailArchiveDto> dtoMap = new HashMap<>(16);
        // 检测详情ID -> 关联的单据DTO列表（同一条检测详情只查询一次）
        Map<Long, List<DiffDetailArchiveDto>> failDetailIdToDtos = new HashMap<>();

        List<Long> baseBillIds = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        for (Map.Entry<Long, long[]> entry : arcIdToVoucherMap.entrySet()) {
            // Code 1 goes to the invoice list; codes 0 and 2 go to the base-bill list.
            if (entry.getValue()[1] == 1) {
                invoiceIds.add(entry.getKey());
            } else {
                baseBillIds.add(entry.getKey());
            }
        }

        // 第一次批查：基础单据 eafc_base_bill（含银行回单）
        List<List<Long>> baseBillBatches = partition(baseBillIds, BATCH_SIZE);
        for (List<Long> batch : baseBillBatches) {
            // eafc_business.name reads the name of the referenced business object in the same
            // query.
            DynamicObjectCollection bills = QueryServiceHelper.query(
                    "eafc_base_bill",
                    "id,eafc_uniqueid,eafc_file_code,eafc_file_sign,eafc_business.name,"
                    + "eafc_inspect_status,eafc_check_result,eafc_inspect_detail",
                    new QFilter[]{new QFilter("id", "in", batch)}
            );
            for (DynamicObject bill : bills) {
                // Base bills use eafc_uniqueid as their archive code, while invoices below use
                // serial_no.
                collectArchiveDto(bill, "eafc_uniqueid", dtoMap, failDetailIdToDtos);
            }
        }

        // 第二次批查：发票实体 eafc_invoice，使用serial_no作为档案编码
        List<List<Long>> invoiceBatches = partition(invoiceIds, BATCH_SIZE);
        for (List<Long> batch : invoiceBatches) {
            DynamicObjectCollection invoices = QueryServiceHelper.query(
                    "eafc_invoice",
                    "id,serial_no,eafc_file_code,eafc_file_sign,eafc_business.name,"
                    + "eafc_inspect_status,eafc_check_result,eafc_inspect_detail",
                    new QFilter[]{new QFilter("id", "in", batch)}
            );
            for (DynamicObject invoice : invoices) {
                collectArchiveDto(invoice, "serial_no", dtoMap, failDetailIdToDtos);
            }
        }

        // 批查检测详情：检测未通过+有检测详情，填充具体结果文字
        if (!failDetailIdToDtos.isEmpty()) {
            // Filled only after both entity passes, so a detail shared by a bill and an invoice is
            // resolved once.
            Map<Long, String> detailToResult = queryInspectResultMap(failDetailIdToDtos.keySet());
            for (Map.Entry<Long, List<DiffDetailArchiveDto>> entry : failDetailIdToDtos.entrySet()) {
                // A failed archive whose detail yields no text keeps the empty string set in
                // collectArchiveDto. For example, a detail resolving to "a,b" gives every DTO in
                // its list the check result "a,b".
                String result = detailToResult.getOrDefault(entry.getKey(), "");
                for (DiffDetailArchiveDto dto : entry.getValue()) {
                    dto.setCheckResult(result);
                }
            }
        }
        
        return dtoMap;
    }

    /**
     * 构建单个档案DTO，并记录需要查询的检测详情
     *
     * @param bill           查询到的单据/发票对象
     * @param uniqueIdField  档案编码(唯一ID)字段名，基础单据用eafc_uniqueid，发票用serial_no
     * @param dtoMap         输出：档案ID -> DTO
     * @param failDetailIdToDtos 输出：检测详情ID -> 待填充结果的DTO列表
     */
    private static void collectArchiveDto(DynamicObject bill, String uniqueIdField,
                                          Map<Long, DiffDetailArchiveDto> dtoMap,
                                          Map<Long, List<DiffDetailArchiveDto>> failDetailIdToDtos) {
        DiffDetailArchiveDto dto = new DiffDetailArchiveDto();
        dto.setArcId(bill.getLong("id"));
        dto.setUniqueId(bill.getString(uniqueIdField));
        dto.setFileCode(bill.getString("eafc_file_code"));
        dto.setFileSign(bill.getString("eafc_file_sign"));
        dto.setBusinessName(bill.getString("eafc_business.name"));

        // The status is kept as a string and compared against "1" and "0".
        String inspectStatus = bill.getString("eafc_inspect_status");
        dto.setInspectStatus(inspectStatus);

        Long inspectDetailId = bill.getLong("eafc_inspect_detail");
        dto.setInspectDetailId(inspectDetailId);

        // 1. 通过：检测结果为空
        // 2. 未通过：先置空，有检测详情时后续批量填充
        // 3. 其他状态：使用已保存的检测结果文字
        if (INSPECT_STATUS_PASS.equals(inspectStatus)) {
            // Passed archives show an empty result, and any saved text is ignored.
            dto.setCheckResult("");
        } else if (INSPECT_STATUS_FAIL.equals(inspectStatus)) {
            dto.setCheckResult("");
            // A failed archive without a detail ID keeps the empty result.
            if (inspectDetailId != null && inspectDetailId != 0) {
                // 有检测详情：记录待批量查询
                failDetailIdToDtos.computeIfAbsent(inspectDetailId, k -> new ArrayList<>()).add(dto);
            }
        } else {
            // Any other status, including null, shows the saved text, which may itself be null.
            dto.setCheckResult(bill.getString("eafc_check_result"));
        }

        // Bills and invoices share this map, so a later row with the same ID replaces the earlier
        // DTO.
        dtoMap.put(dto.getArcId(), dto);
    }

    /**
     * 批量查询检测详情结果Map（key=检测详情ID, value=逗号拼接的结果文字）
     */
    private static Map<Long, String> queryInspectResultMap(Set<Long> detailIds) {
        Map<Long, String> map = new HashMap<>();
        // Returns an empty mutable map when there are no detail IDs, so no query is run.
        if (detailIds == null || detailIds.isEmpty()) {
            return map;
        }

        // 关联查询四性各自的检测详情字段
        DynamicObjectCollection results = QueryServiceHelper.query(
                "eafc_four_inspect_result",
                "eafc_inspect_detail.id,eafc_inspect_detail.eafc_real_check_detail_tag,"
                + "eafc_inspect_detail.eafc_complete_detail_tag,eafc_inspect_detail.eafc_usable_check_detail_tag,"
                + "eafc_inspect_detail.eafc_safe_check_detail_tag",
                new QFilter[]{new QFilter("eafc_inspect_detail.id", "in", detailIds)}
        );

        // Each row carries the four tag JSON strings of one referenced inspect detail.
        for (DynamicObject result : results) {
            Long detailId = result.getLong("eafc_inspect_detail.id");
            if (detailId == null || detailId == 0) {
                continue;
            }
            // 四性逐个解析detail的result取结果，按逗号分隔拼接
            List<String> resultTexts = new ArrayList<>();
            // The texts are collected in a fixed order of real, complete, usable and safe, and the
            // joined string keeps that order.
            collectResultTexts(result.getString("eafc_inspect_detail.eafc_real_check_detail_tag"), resultTexts);
            collectResultTexts(result.getString("eafc_inspect_detail.eafc_complete_detail_tag"), resultTexts);
            collectResultTexts(result.getString("eafc_inspect_detail.eafc_usable_check_detail_tag"), resultTexts);
            collectResultTexts(result.getString("eafc_inspect_detail.eafc_safe_check_detail_tag"), resultTexts);
            // A detail with no text is left out of the map, so callers fall back to their own
            // default.
            if (resultTexts.isEmpty()) {
                continue;
            }
            // For example, tags giving ["a"], [], ["b","c"] and [] produce "a,b,c". If two rows
            // share a detail ID, the later row replaces the earlier one.
            map.put(detailId, String.join(",", resultTexts));
        }
        return map;
    }

    /**
     * 从某个四性字段的detail JSON中提取每个二级指标的{result}，追加到结果集
     * <p>
     * JSON结构：[{"detail":[{"result":"检测结果1"},{"result":"检测结果2"}]}]
     * （detail中的元素也可以是直接的字符串）
     * </p>
     *
     * @param tagJson 4字段之一的detail JSON
     * @param collector 收集每个result文本的结果集
     */
    private static void collectResultTexts(String tagJson, List<String> collector) {
        // Null or empty JSON adds nothing.
        if (StringUtils.isEmpty(tagJson)) {
            return;
        }
        try {
            JSONArray levels = JSON.parseArray(tagJson);
            if (levels == null || levels.isEmpty()) {
                return;
            }
            for (int i = 0; i < levels.size(); i++) {
                JSONObject levelObj = levels.getJSONObject(i);
                if (levelObj == null) {
                    continue;
                }
                JSONArray details = levelObj.getJSONArray("detail");
                if (details == null || details.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < details.size(); j++) {
                    Object item = details.get(j);
                    String resultText;
                    // An object element contributes its "result" field, and any other element
                    // contributes its own string form.
                    if (item instanceof JSONObject) {
                        resultText = ((JSONObject) item).getString("result");
                    } else {
                        resultText = details.getString(j);
                    }
                    // Empty texts are skipped so that the join never produces empty segments.
                    if (!StringUtils.isEmpty(resultText)) {
                        collector.add(resultText);
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged and parsing of this one field stops. Texts already added
            // stay in the collector, and the caller still parses the other three fields.
            logger.warn("解析检测详情JSON标签失败：{}", e.getMessage());
        }
    }

    /**
     * 将列表按批次分组
     */
    private static <T> List<List<T>> partition(List<T> list, int size) {
        // For example, 2500 items with size 1000 give capacity (2500 + 999) / 1000 = 3 and the
        // ranges [0,1000), [1000,2000) and [2000,2500). size must be positive, and empty input
        // gives an empty list. The batches are subList views of the input, so the input must not
        // be structurally changed while they are in use.
        List<List<T>> result = new ArrayList<>((list.size() + size - 1) / size);
        for (int i = 0; i < list.size(); i += size) {
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

    // ==================== 内部DTO ====================

    /**
     * 差异明细关联档案DTO
     */
    public static class DiffDetailArchiveDto {
        /** 凭证ID */
        private Long voucherId;
        /** 档案ID */
        private Long arcId;
        /** 档案编码（唯一ID） */
        private String uniqueId;
        /** 档案编号 */
        private String fileCode;
        /** 档案标识 */
        private String fileSign;
        /** 业务类型代码（DY/FP/HD） */
        private String businessType;
        /** 业务名称 */
        private String businessName;
        /**
         * 检测状态：
         * 0-检测未通过
         * 1-检测通过
         */
        private String inspectStatus;
        /**
         * 检测结果
         * 检测通过时为空，其余情况下为检测详情或单据实际记录的结果
         */
        private String checkResult;
        /** 检测详情ID（关联eafc_four_inspect_result） */
        private Long inspectDetailId;

        /**
         * voucherId and businessType stay null after collectArchiveDto and are set only in
         * queryRelatedArchives, so DTOs built elsewhere carry neither.
         */
        public Long getVoucherId() {
            return voucherId;
        }

        public void setVoucherId(Long voucherId) {
            this.voucherId = voucherId;
        }

        public Long getArcId() {
            return arcId;
        }

        public void setArcId(Long arcId) {
            this.arcId = arcId;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public void setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public String getFileCode() {
            return fileCode;
        }

        public void setFileCode(String fileCode) {
            this.fileCode = fileCode;
        }

        public String getFileSign() {
            return fileSign;
        }

        public void setFileSign(String fileSign) {
            this.fileSign = fileSign;
        }

        public String getBusinessType() {
            return businessType;
        }

        public void setBusinessType(String businessType) {
            this.businessType = businessType;
        }

        public String getBusinessName() {
            return businessName;
        }

        public void setBusinessName(String businessName) {
            this.businessName = businessName;
        }

        public String getInspectStatus() {
            return inspectStatus;
        }

        public void setInspectStatus(String inspectStatus) {
            this.inspectStatus = inspectStatus;
        }

        public String getCheckResult() {
            return checkResult;
        }

        public void setCheckResult(String checkResult) {
            this.checkResult = checkResult;
        }

        public Long getInspectDetailId() {
            return inspectDetailId;
        }

        public void setInspectDetailId(Long inspectDetailId) {
            this.inspectDetailId = inspectDetailId;
        }
    }
}
