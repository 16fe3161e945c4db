/*
 * Reads one business type's management settings from its category row and hands out volume
 * numbers. getVolumeNum, under a class-wide lock, merges stored volume numbers, numbers held in
 * the EAFC cache and numbers the caller passes, then picks the lowest free one. It records the
 * number in three cache sets: one for the scheme's organisation, book type and business, one for
 * the page, and an owner set per held number. removeCacheVolumeNum undoes these records from the
 * number's side, and removePageCacheVolume from the page's side.
 */
package kd.eafc.common.category;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.StringUtil;

/**
 * The management standard of one business type in a category scheme: how its records are
 * aggregated (by volume or by file), their defaults, and the volume numbers in use for the
 * scheme's organisation and book type. A volume number handed out is held in the shared cache
 * until it is released, so that two pages never hand out the same number.
 */
public class ManagementStandard {

    /** Aggregation level (eafc_aggregation_level_g) 1: records are archived in volumes. */
    public static final Integer AGGREG_LEVEL_BY_VOLUME = 1;
    /** Aggregation level (eafc_aggregation_level_g) 2: records are archived one by one. */
    public static final Integer AGGREG_LEVEL_BY_FILE = 2;

    /** Width of a volume number: 1 gives "0001". */
    private static final int VOLUME_NUM_LENGTH = 4;

    private final CategoryScheme scheme;
    private final DynamicObject row;
    private final Long busId;

    /**
     * Package-private: CategoryScheme builds it.
     */
    ManagementStandard(CategoryScheme scheme, DynamicObject row, Long busId) {
        this.scheme = scheme;
        this.row = row;
        this.busId = busId;
    }

    /** 1 by volume, 2 by file, 0 when the category sets neither. */
    public Integer getAggregLevel() {
        // Compared as text with "1" and "2"; null or any other value gives 0.
        String level = row.getString("eafc_aggregation_level_g");
        if (AGGREG_LEVEL_BY_VOLUME.toString().equals(level)) {
            return AGGREG_LEVEL_BY_VOLUME;
        }
        if (AGGREG_LEVEL_BY_FILE.toString().equals(level)) {
            return AGGREG_LEVEL_BY_FILE;
        }
        return 0;
    }

    public String getStoragePeriod() {
        return row.getString("eafc_storage_period");
    }

    public String getEncryptType() {
        return row.getString("eafc_encrypt_type");
    }

    public String getOpenLog() {
        return row.getString("eafc_open_log");
    }

    /** Whether the business type has its own node beside the vouchers. */
    public boolean getIsseparate() {
        return row.getBoolean("eafc_isseparate");
    }

    /** Catalogue number of the business type's volumes (eafc_catalogue), 1 when unset. */
    public Long getCatalogueNum() {
        long catalogue = row.getLong("eafc_catalogue");
        // A stored 0 becomes 1.
        return catalogue == 0L ? 1L : catalogue;
    }

    /**
     * Volume numbers in use: those of the stored volumes of the organisation, book type and
     * business type (void volumes aside) and those handed out and not yet released.
     */
    public Set<String> getExistVolumeSet() {
        // Uses the same organisation and book type rules as CategorySchemeRow.getBookNum but no
        // period condition, so numbers are counted across all years.
        QFilter filter = new QFilter("eafc_eafc_business", "=", busId)
                .and("eafc_volume_stauts", "!=", EafcVolumeConstant.VolumeStauts.VAR_9.getValue());
        if (scheme.getOrgId() != null && scheme.getOrgId() != 0L) {
            filter.and(new QFilter("eafc_arcorg", "=", scheme.getOrgId()).or("eafc_org", "=", scheme.getOrgId()));
        }
        if (scheme.getBookTypeId() != null && scheme.getBookTypeId() != 0L) {
            filter.and("eafc_eafc_book_type", "=", scheme.getBookTypeId());
        }
        Set<String> nums = new HashSet<>();
        for (DynamicObject volume : QueryServiceHelper.query("eafc_volume", "eafc_eafc_volume", filter.toArray())) {
            // Blank volume numbers do not count as in use.
            if (StringUtil.isNotBlank(volume.getString("eafc_eafc_volume"))) {
                nums.add(volume.getString("eafc_eafc_volume"));
            }
        }
        // Numbers held in the cache count as used even though no volume stores them yet.
        for (String held : CacheHelper.getSetValues(CacheDbEnum.EAFC, cacheKey())) {
            nums.add(held);
        }
        // A fresh mutable set, which holdVolumeNum extends with the caller's numbers.
        return nums;
    }

    /**
     * The next free volume number: the lowest one neither in use nor among the numbers the caller
     * already took, four digits wide. It is held for the page (none: until released by number).
     */
    public String getVolumeNum(String pageId, Collection<String> takenNums) {
        // The lock is on the class, so within one JVM calls for every business type wait on each
        // other, and the read of used numbers and the write of the new one happen together.
        synchronized (ManagementStandard.class) {
            return holdVolumeNum(pageId, takenNums);
        }
    }

    private String holdVolumeNum(String pageId, Collection<String> takenNums) {
        Set<String> used = getExistVolumeSet();
        if (takenNums != null) {
            used.addAll(takenNums);
        }
        // For example, stored {"0001", "0002"}, held {"0003"} and the caller's {"0004"} give
        // "0005".
        String num = CategoryManagerHelper.complementNumNoCover(used, VOLUME_NUM_LENGTH);
        // Recorded before the page links, so the number is held even when no page is given.
        CacheHelper.addToSet(CacheDbEnum.EAFC, cacheKey(), num);
        if (StringUtil.isNotBlank(pageId)) {
            // The page set stores the full key and number, such as "volume_num:100_200_300|0005",
            // so one page can hold numbers of several business types. The owner set under that
            // same text lists the pages that hold it.
            CacheHelper.addToSet(CacheDbEnum.EAFC, pageKey(pageId), cacheKey() + "|" + num);
            CacheHelper.addToSet(CacheDbEnum.EAFC, ownerKey(cacheKey() + "|" + num), pageId);
        }
        return num;
    }

    /** Releases one held volume number. */
    public void removeCacheVolumeNum(String volumeNum) {
        if (StringUtil.isNotBlank(volumeNum)) {
            String held = cacheKey() + "|" + volumeNum;
            // Owners are read before their set is cleared, so each owning page's link is removed
            // first.
            for (String pageId : CacheHelper.getSetValues(CacheDbEnum.EAFC, ownerKey(held))) {
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, pageKey(pageId), held);
            }
            CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, ownerKey(held));
            CacheHelper.removeSetValue(CacheDbEnum.EAFC, cacheKey(), volumeNum);
        }
    }

    /** Releases every volume number held for the page. */
    public void removePageCacheVolume(String pageId) {
        if (StringUtil.isBlank(pageId)) {
            return;
        }
        for (String held : CacheHelper.getSetValues(CacheDbEnum.EAFC, pageKey(pageId))) {
            // Each entry was written as cacheKey + "|" + number, and the key part contains no "|",
            // so the last "|" splits it: "volume_num:100_200_300|0005" frees "0005" from the set
            // "volume_num:100_200_300". The key comes from the entry, not from this object, so
            // numbers of other business types held by the page are freed too.
            int split = held.lastIndexOf('|');
            CacheHelper.removeSetValue(CacheDbEnum.EAFC, held.substring(0, split), held.substring(split + 1));
            CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, ownerKey(held));
        }
        // The page's own set goes last, after every number it listed has been released.
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, pageKey(pageId));
    }

    private String cacheKey() {
        // With a null organisation or book type the key holds the text "null", which is a separate
        // key from one holding "0".
        return "volume_num:" + scheme.getOrgId() + "_" + scheme.getBookTypeId() + "_" + busId;
    }

    private static String pageKey(String pageId) {
        return "volume_num_page:" + pageId;
    }

    private static String ownerKey(String held) {
        return "volume_num_owner:" + held;
    }
}
