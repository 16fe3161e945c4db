/*
 * Builds trees of related archive records and keeps their voucher flag in step with the relation
 * tables. getArcCollectionData makes a node per root id. addChildren then queries the fixed
 * voucher and bill relation tables and the generic fpy_business_relation table, hanging a typed
 * node under its parent for each related id. A seen set shared through the recursion keeps each
 * record once when distinct is on. syncVoucherRelStatus works the other way, asking for each
 * business type which records a voucher reaches and writing eafc_isrel_voucher.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.VolumeUtil;

/**
 * The relations between archive records. A voucher (PZ) relates to bills (DY, eafc_voucher_bill),
 * bank receipts (HD, eafc_voucher_bank_receipt) and invoices (FP, eafc_voucher_invoice); a bill
 * relates to invoices (eafc_bill_invoice) and bank receipts (eafc_bill_bank_receipt); any record
 * relates to the records of other business types listed for it in fpy_business_relation (parent
 * business number and id to child business number and id).
 */
public class BusRelationHelper {

    private BusRelationHelper() {
    }

    /**
     * The records with the ids of the business type as roots, each with the records related to it
     * as children.
     *
     * @param distinct keep each record once in the whole tree, under the first record it relates to
     * @param deep     also hang the bills' own relations (invoices, receipts, ...) below the bills
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean distinct, boolean deep) {
        ArcCollectionDataDto data = new ArcCollectionDataDto();
        // Keys are the business number and the id, such as FP_42, so equal ids of different types
        // don't clash. The set is shared with addChildren, so a record already used as a root is
        // not added again as a child.
        Set<String> seen = new HashSet<>();
        List<ArcBaseDto> roots = packageBaseDtoById(busNum, ids);
        Map<Long, ArcBaseDto> byId = new LinkedHashMap<>();
        for (ArcBaseDto root : roots) {
            // With distinct off, every root is added, repeated ids included.
            if (!distinct || seen.add(busNum + "_" + root.getId())) {
                data.addRoot(root);
                byId.put(root.getId(), root);
            }
        }
        // Children are looked up for all roots in one pass, using the roots' business type.
        addChildren(new ArrayList<>(byId.values()), busNum, distinct, deep, seen);
        return data;
    }

    /** {@link #getArcCollectionData} for many roots at once, as the batch views read it. */
    public static ArcCollectionDataDto getArcCollectionDataBatchView(List<Long> ids, String busNum, boolean distinct, boolean deep) {
        return getArcCollectionData(ids, busNum, distinct, deep);
    }

    /** The bills (DY) with the ids and the records related to them. */
    public static ArcCollectionDataDto getBillRelatedData(List<Long> billIds, boolean distinct, boolean deep) {
        return getArcCollectionData(billIds, "DY", distinct, deep);
    }

    /** A tree node for each id, of the node class of the business type. */
    public static List<ArcBaseDto> packageBaseDtoById(String busNum, List<Long> ids) {
        List<ArcBaseDto> dtos = new ArrayList<>();
        if (ids == null) {
            return dtos;
        }
        // Null ids are skipped rather than producing an empty node, and a null list gives an empty
        // result.
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            ArcBaseDto dto = newDto(busNum);
            dto.setId(id);
            dto.setBusinessType(busNum);
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Sets eafc_isrel_voucher of each record (vouchers aside) to whether a voucher relates to it
     * now, directly or through a bill that a voucher relates to. Only changed records are saved.
     */
    public static void syncVoucherRelStatus(List<ArcBaseDto> dtos) {
        if (dtos == null || dtos.isEmpty()) {
            return;
        }
        Map<String, Set<Long>> idsByBus = new LinkedHashMap<>();
        for (ArcBaseDto dto : dtos) {
            // Vouchers and records without an id or business type are skipped. Ids are grouped by
            // business type, so each type costs one query per step.
            if (dto.getId() != null && dto.getBusinessType() != null && !"PZ".equals(dto.getBusinessType())) {
                idsByBus.computeIfAbsent(dto.getBusinessType(), k -> new HashSet<>()).add(dto.getId());
            }
        }
        for (Map.Entry<String, Set<Long>> entry : idsByBus.entrySet()) {
            String busNum = entry.getKey();
            String entity = entityOf(busNum);
            // Business types with no known entity are left unchanged.
            if (entity == null) {
                continue;
            }
            Set<Long> related = relatedToVoucher(busNum, entry.getValue());
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id,eafc_isrel_voucher",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(entry.getValue()))})) {
                boolean isRel = related.contains(record.getLong("id"));
                // A record whose flag is still null is written too, so it gets an explicit value.
                if (record.getBoolean("eafc_isrel_voucher") != isRel || record.get("eafc_isrel_voucher") == null) {
                    record.set("eafc_isrel_voucher", isRel);
                    changed.add(record);
                }
            }
            if (changed.isEmpty()) {
                continue;
            }
            // Invoices are written with SaveServiceHelper.update; records of other types go to
            // VolumeUtil.syncBaseBillData.
            if ("eafc_invoice".equals(entity)) {
                SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
            } else {
                VolumeUtil.syncBaseBillData(changed);
            }
        }
    }

    /** The ids among the records of the business type that a voucher relates to. */
    private static Set<Long> relatedToVoucher(String busNum, Set<Long> ids) {
        List<Long> idList = new ArrayList<>(ids);
        Set<Long> related = new HashSet<>();
        switch (busNum) {
            // A bill counts only through a direct voucher link.
            case "DY":
                related.addAll(column("eafc_voucher_bill", "eafc_billid", new QFilter("eafc_billid", "in", idList)));
                break;
            // A receipt counts when a voucher links it directly, or links a bill that links it.
            case "HD":
                related.addAll(column("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter("eafc_bankreceiptid", "in", idList)));
                related.addAll(throughVoucherBills("eafc_bill_bank_receipt", "eafc_bankreceiptid", idList));
                break;
            // An invoice counts when a voucher links it directly, or links a bill that links it.
            case "FP":
                related.addAll(column("eafc_voucher_invoice", "eafc_invoiceid", new QFilter("eafc_invoiceid", "in", idList)));
                related.addAll(throughVoucherBills("eafc_bill_invoice", "eafc_invoiceid", idList));
                break;
            // Other business types count when fpy_business_relation lists them as the child of a
            // voucher.
            default:
                related.addAll(column("fpy_business_relation", "fpy_child_pk", new QFilter("fpy_parent_busnum", "=", "PZ")
                        .and("fpy_child_pk", "in", idList)));
        }
        return related;
    }

    /** The records among the ids that a bill relates to, where a voucher relates to that bill. */
    private static Set<Long> throughVoucherBills(String relEntity, String field, List<Long> ids) {
        Set<Long> result = new HashSet<>();
        Map<Long, List<Long>> billsOf = new HashMap<>();
        // Maps each bill to the records among the ids that it links, for example bill 3 to
        // invoices 7 and 8.
        for (DynamicObject row : QueryServiceHelper.query(relEntity, "eafc_billid," + field, new QFilter[]{new QFilter(field, "in", ids)})) {
            billsOf.computeIfAbsent(row.getLong("eafc_billid"), k -> new ArrayList<>()).add(row.getLong(field));
        }
        // When no bill links any of the ids, the voucher query is skipped.
        if (billsOf.isEmpty()) {
            return result;
        }
        // For each bill a voucher links, its records count; in the example, a voucher row for bill
        // 3 marks 7 and 8. A bill listed by several vouchers adds the same ids again, and the set
        // absorbs the repeats.
        for (Long bill : column("eafc_voucher_bill", "eafc_billid", new QFilter("eafc_billid", "in", new ArrayList<>(billsOf.keySet())))) {
            result.addAll(billsOf.get(bill));
        }
        return result;
    }

    private static List<Long> column(String entity, String field, QFilter filter) {
        List<Long> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{filter})) {
            values.add(row.getLong(field));
        }
        return values;
    }

    /** Hangs the related records under each parent (all of one business type). */
    private static void addChildren(List<ArcBaseDto> parents, String busNum, boolean distinct, boolean deep, Set<String> seen) {
        if (parents.isEmpty()) {
            return;
        }
        // Parents are indexed by id, so the relation rows, which carry only the parent id, can
        // find their node.
        Map<Long, ArcBaseDto> byId = new LinkedHashMap<>();
        for (ArcBaseDto parent : parents) {
            byId.put(parent.getId(), parent);
        }
        List<Long> parentIds = new ArrayList<>(byId.keySet());
        // Each link holds the relation entity, the parent field, the child field and the child
        // business number. Only vouchers and bills have fixed links; other types rely on
        // fpy_business_relation alone.
        List<String[]> links = new ArrayList<>();
        if ("PZ".equals(busNum)) {
            links.add(new String[]{"eafc_voucher_bill", "eafc_voucherid", "eafc_billid", "DY"});
            links.add(new String[]{"eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", "HD"});
            links.add(new String[]{"eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", "FP"});
        } else if ("DY".equals(busNum)) {
            links.add(new String[]{"eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", "FP"});
            links.add(new String[]{"eafc_bill_bank_receipt", "eafc_billid", "eafc_bankreceiptid", "HD"});
        }
        List<ArcBaseDto> bills = new ArrayList<>();
        for (String[] link : links) {
            for (DynamicObject row : QueryServiceHelper.query(link[0], link[1] + "," + link[2],
                    new QFilter[]{new QFilter(link[1], "in", parentIds)})) {
                ArcBaseDto child = child(byId.get(row.getLong(link[1])), link[3], row.getLong(link[2]), distinct, seen);
                // Only bill children found through the voucher-to-bill link are collected for the
                // deeper level. Bills reached through fpy_business_relation are not.
                if (child != null && "DY".equals(link[3])) {
                    bills.add(child);
                }
            }
        }
        // The generic relation adds children of whatever business type the row names.
        for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_parent_pk,fpy_child_busnum,fpy_child_pk",
                new QFilter[]{new QFilter("fpy_parent_busnum", "=", busNum), new QFilter("fpy_parent_pk", "in", parentIds)})) {
            child(byId.get(row.getLong("fpy_parent_pk")), row.getString("fpy_child_busnum"), row.getLong("fpy_child_pk"), distinct, seen);
        }
        if (deep && !bills.isEmpty()) {
            // The recursion runs for bills with deep off, so the tree stops one level below the
            // bills. With bills as parents there is no DY link, so it would not recurse again
            // anyway.
            addChildren(bills, "DY", distinct, false, seen);
        }
    }

    private static ArcBaseDto child(ArcBaseDto parent, String busNum, long id, boolean distinct, Set<String> seen) {
        // No node is made for an unknown parent, an id of 0, a missing business number or, with
        // distinct on, a record already in the tree. The seen.add call also marks the record as
        // used.
        if (parent == null || id == 0L || busNum == null || (distinct && !seen.add(busNum + "_" + id))) {
            return null;
        }
        ArcBaseDto child = newDto(busNum);
        child.setId(id);
        child.setBusinessType(busNum);
        parent.addChild(child);
        return child;
    }

    /**
     * Only PZ, DY, HD and FP get their own node class; any other number gets a plain ArcBaseDto.
     */
    private static ArcBaseDto newDto(String busNum) {
        if ("PZ".equals(busNum)) {
            return new ArcVoucherDto();
        }
        if ("DY".equals(busNum)) {
            return new ArcBillDto();
        }
        if ("HD".equals(busNum)) {
            return new ArcBankDto();
        }
        if ("FP".equals(busNum)) {
            return new ArcInvoiceDto();
        }
        return new ArcBaseDto();
    }

    /** The entity holding the records of the business type. */
    private static String entityOf(String busNum) {
        // The fixed entity map is tried first. Business types outside it use the form id of their
        // cached configuration, and null means neither source knows the type.
        String entity = EafcCollectConstant.getEntityMapByBusNum(busNum);
        if (entity != null) {
            return entity;
        }
        BusinessTypeDto dto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        return dto == null ? null : dto.getFormId();
    }
}
