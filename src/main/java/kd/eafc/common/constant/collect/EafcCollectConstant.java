/*
 * Maps each business-type number, such as PZ for vouchers, to the entity storing its collected
 * data, the entry holding its line details and its display name. It also groups the numbers into
 * lists that drive deletion by period, voucher-status handling and menu building. Preset types
 * come from static maps filled once at class load, and getEntityMapByBusNum falls back to the
 * business type settings for other numbers. The entity maps handed out are shared and read-only,
 * while the name and sort maps are built fresh on every call.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.helper.AutoVolumeHelper.SortDto;

/**
 * Business types of the collected data: their numbers, names, entities and the lists the collection code checks.
 */
public class EafcCollectConstant {

    /**
     * Source system stored on the data for a request's data source, where the two differ: data from the AWS
     * transfer is stored with the source "AWS档案".
     */
    public static final Map<String, String> SOURCE_TRANSFER = Collections.singletonMap("AWS", "AWS档案");

    /**
     * Business types whose data is deleted by unique id and period, because the same id is sent again for
     * each period: the account books and the reports.
     */
    public static final List<String> DELETE_PERIOD_FILTER = Collections.unmodifiableList(Arrays.asList(
            "ZZ", "MXZ", "XJRJZ", "CKRJZ", "GDZCKP", "GDZCQD", "YB", "JB", "BNB", "NB", "SWZL", "YETJB", "DZD"));

    /** Voucher and the business types whose status follows the voucher's. */
    public static final List<String> BUSINESS_TYPE_PZ_LIST = Collections.unmodifiableList(Arrays.asList("PZ", "DY", "HD"));

    /** Categories that are lists made by the archive management, never collected: no collection menu is built. */
    public static final List<String> DETAIL_LIST = Collections.unmodifiableList(Arrays.asList("YJQC", "BGQC", "XHQC", "JDYJS"));

    /** Business types that hang under a voucher. */
    private static final List<String> VOUCHER_RELATION = Arrays.asList("DY", "HD", "FP");

    /**
     * Entity of each preset business type, keyed by business number; filled once in the static
     * block and shared with every caller of getEntityMap.
     */
    private static final Map<String, String> ENTITY_MAP;

    /**
     * Entry name for the five types whose details sit on an entry; any other number, such as PZ,
     * gets null from get.
     */
    private static final Map<String, String> ENTITY_ITEM_MAP;

    static {
        // LinkedHashMap keeps insertion order, so iterating getEntityMap gives PZ, DY, HD, FP
        // first and DZD last, the same order getNameMap uses for these keys.
        Map<String, String> entityMap = new LinkedHashMap<>();
        entityMap.put("PZ", "eafc_voucher");
        entityMap.put("DY", "eafc_bill");
        entityMap.put("HD", "eafc_bank_receipt");
        entityMap.put("FP", "eafc_invoice");
        entityMap.put("ZZ", "eafc_ledger");
        entityMap.put("MXZ", "eafc_subledger");
        entityMap.put("XJRJZ", "eafc_journal_cash");
        entityMap.put("CKRJZ", "eafc_journal_deposit");
        entityMap.put("GDZCKP", "eafc_assetscard");
        entityMap.put("GDZCQD", "fpy_assetscard_list");
        entityMap.put("YB", "eafc_report_month");
        entityMap.put("JB", "eafc_report_quarter");
        entityMap.put("BNB", "eafc_report_half_year");
        entityMap.put("NB", "eafc_report_year");
        entityMap.put("SWZL", "eafc_tax_declaration");
        entityMap.put("YETJB", "eafc_bank_reconciliatio");
        entityMap.put("DZD", "eafc_bank_statement");
        // Wrapped read-only because this same map is handed out by getEntityMap; a put through it
        // throws UnsupportedOperationException.
        ENTITY_MAP = Collections.unmodifiableMap(entityMap);

        // the entry holding the archive details that are not on the header
        Map<String, String> itemMap = new HashMap<>();
        // ZZ, XJRJZ, CKRJZ and DZD share eafc_eafc_entryentity while MXZ uses eafc_entryentity, so
        // code must read the entry name from this map rather than assume one.
        itemMap.put("ZZ", "eafc_eafc_entryentity");
        itemMap.put("MXZ", "eafc_entryentity");
        itemMap.put("XJRJZ", "eafc_eafc_entryentity");
        itemMap.put("CKRJZ", "eafc_eafc_entryentity");
        itemMap.put("DZD", "eafc_eafc_entryentity");
        // Unlike ENTITY_MAP, this map's iteration order is not defined, since it is backed by a
        // plain HashMap.
        ENTITY_ITEM_MAP = Collections.unmodifiableMap(itemMap);
    }

    /** Entity of each business type, by business number. */
    public static Map<String, String> getEntityMap() {
        // Returns the shared read-only map, not a copy; a caller that needs to change it must copy
        // it first.
        return ENTITY_MAP;
    }

    /**
     * Entity of the business type with the given number: a preset type's from the map above, a type defined by
     * users from its business type settings; null for an unknown number.
     */
    public static String getEntityMapByBusNum(String businessNumber) {
        // Preset types are checked first, so a number such as DY gives eafc_bill at once, and a
        // user-defined type reusing a preset number still resolves to the preset entity.
        String entity = ENTITY_MAP.get(businessNumber);
        if (entity != null) {
            return entity;
        }
        // Only numbers outside the preset map reach the business type settings, whose form id is
        // the entity; a missing setting yields null.
        BusinessTypeDto businessType = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNumber);
        return businessType == null ? null : businessType.getFormId();
    }

    /** Entry of each business type that holds the details not on the header, by business number. */
    public static Map<String, String> getEntityItemMap() {
        // Shared read-only map; only ZZ, MXZ, XJRJZ, CKRJZ and DZD have entries, so other numbers
        // give null.
        return ENTITY_ITEM_MAP;
    }

    /** Whether the business type hangs under a voucher. */
    public static boolean isVoucherRelation(String businessNumber) {
        // FP counts here but is not in BUSINESS_TYPE_PZ_LIST, so invoices hang under a voucher
        // without following its status; a null number gives false.
        return VOUCHER_RELATION.contains(businessNumber);
    }

    /** Name of each business type by business number, in display order; built per call in the current language. */
    public static Map<String, String> getNameMap() {
        // A new LinkedHashMap on each call, so a caller may change it without affecting others.
        // The first seventeen keys follow ENTITY_MAP's order, and the last four are the
        // DETAIL_LIST categories, which have no preset entity.
        Map<String, String> nameMap = new LinkedHashMap<>();
        // The second argument is the resource key that selects the translation; keys run
        // EafcCollectConstant_0 to _20 in the same order as the entries.
        nameMap.put("PZ", ResManager.loadKDString("记账凭证", "EafcCollectConstant_0", "eafc-common"));
        nameMap.put("DY", ResManager.loadKDString("单据", "EafcCollectConstant_1", "eafc-common"));
        nameMap.put("HD", ResManager.loadKDString("银行回单", "EafcCollectConstant_2", "eafc-common"));
        nameMap.put("FP", ResManager.loadKDString("发票", "EafcCollectConstant_3", "eafc-common"));
        nameMap.put("ZZ", ResManager.loadKDString("总账", "EafcCollectConstant_4", "eafc-common"));
        nameMap.put("MXZ", ResManager.loadKDString("明细账", "EafcCollectConstant_5", "eafc-common"));
        nameMap.put("XJRJZ", ResManager.loadKDString("现金日记账", "EafcCollectConstant_6", "eafc-common"));
        nameMap.put("CKRJZ", ResManager.loadKDString("银行存款日记账", "EafcCollectConstant_7", "eafc-common"));
        nameMap.put("GDZCKP", ResManager.loadKDString("固定资产卡片", "EafcCollectConstant_8", "eafc-common"));
        nameMap.put("GDZCQD", ResManager.loadKDString("固定资产清单", "EafcCollectConstant_9", "eafc-common"));
        nameMap.put("YB", ResManager.loadKDString("月报", "EafcCollectConstant_10", "eafc-common"));
        nameMap.put("JB", ResManager.loadKDString("季报", "EafcCollectConstant_11", "eafc-common"));
        nameMap.put("BNB", ResManager.loadKDString("半年报", "EafcCollectConstant_12", "eafc-common"));
        nameMap.put("NB", ResManager.loadKDString("年报", "EafcCollectConstant_13", "eafc-common"));
        nameMap.put("SWZL", ResManager.loadKDString("纳税申报表", "EafcCollectConstant_14", "eafc-common"));
        nameMap.put("YETJB", ResManager.loadKDString("银行存款余额调节表", "EafcCollectConstant_15", "eafc-common"));
        nameMap.put("DZD", ResManager.loadKDString("银行对账单", "EafcCollectConstant_16", "eafc-common"));
        // These four categories have no entry in ENTITY_MAP, so getEntityMapByBusNum resolves them
        // only through the business type settings.
        nameMap.put("YJQC", ResManager.loadKDString("移交清册", "EafcCollectConstant_17", "eafc-common"));
        nameMap.put("BGQC", ResManager.loadKDString("保管清册", "EafcCollectConstant_18", "eafc-common"));
        nameMap.put("XHQC", ResManager.loadKDString("销毁清册", "EafcCollectConstant_19", "eafc-common"));
        nameMap.put("JDYJS", ResManager.loadKDString("鉴定意见书", "EafcCollectConstant_20", "eafc-common"));
        return nameMap;
    }

    /**
     * Sort fields offered by the volume schemes, by business number, in a new map: year, period, the voucher type
     * with the voucher number (vouchers), source system, storage form, secrecy level and the subject (sub-ledgers).
     */
    public static Map<String, List<SortDto>> getAutoVolumeSortMap() {
        // Only PZ, MXZ and ZZ are filled, so a lookup for any other number gets null. Each list is
        // fixed-size from Arrays.asList, so add or remove on it throws.
        Map<String, List<SortDto>> sortMap = new HashMap<>();
        // The voucher type is the only entry not built by field: it carries
        // SORT_TYPE_VOUCHER_TYPE_NUM in place of SORT_TYPE_FIELD.
        sortMap.put("PZ", Arrays.asList(field("eafc_arc_year"), field("eafc_arc_month"),
                new SortDto("eafc_voucher_type", AutoVolumeHelper.SORT_TYPE_VOUCHER_TYPE_NUM),
                field("eafc_source_system"), field("eafc_entity_status"), field("eafc_encrypt_type")));
        // Sub-ledgers use the same five fields as ZZ and add the subject name and code at the end.
        sortMap.put("MXZ", Arrays.asList(field("eafc_arc_year"), field("eafc_arc_month"), field("eafc_source_system"),
                field("eafc_entity_status"), field("eafc_encrypt_type"), field("eafc_subjname"), field("eafc_subjcode")));
        sortMap.put("ZZ", Arrays.asList(field("eafc_arc_year"), field("eafc_arc_month"), field("eafc_source_system"),
                field("eafc_entity_status"), field("eafc_encrypt_type")));
        return sortMap;
    }

    /**
     * Wraps a field name as a SortDto of kind SORT_TYPE_FIELD, the plain sort on that field.
     */
    private static SortDto field(String field) {
        return new SortDto(field, AutoVolumeHelper.SORT_TYPE_FIELD);
    }
}
