/*
 * Builds archive metadata strings from volume, box and bill objects: archive numbers, volume
 * numbers, volume and box names, box numbers, file codes and file titles. Shared helpers load the
 * business type from cache, resolve the fonds number from the archive organization, and format
 * year and period text. Sequential parts come from UUID.getNumber, which is given a cache key plus
 * the entity and field that hold existing values; removeArchiveBoxNums drops box counters. Volume
 * numbers come from the ManagementStandard found for the org, book type and business, or from
 * VolumeUtil when there is none. A number is taken with generateVolumeNum and given back through
 * saveVolumeNum or removeCacheVolumeNum.
 */
package kd.eafc.common.service.impl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.dto.category.VolumeGenDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 档案元数据生成。
 * <ul>
 * <li>档号前缀：全宗号-档案门类代码·分类代码·业务代码·年度·保管期限（1 为 D10，2 为 D30，其余 Y）；
 * 案卷档号为前缀·案卷号，卷内文件档号为案卷档号-卷内顺序号（4 位），不在案卷中的文件为前缀·流水号（4 位）。</li>
 * <li>案卷号：按归档组织、账簿、业务类型取最小的未用号（4 位），取得后占用至保存或释放。</li>
 * <li>案卷名称、档案盒名称：组织名称 + 年 + 期间 + 业务名称。</li>
 * <li>档案盒编号：全宗号-业务代码-年度-流水号（4 位）；文件编号：业务代码 + 年月 + 流水号（4 位）。</li>
 * </ul>
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    private static final String VOLUME = "eafc_volume";
    /**
     * Entity that is scanned for existing box numbers and queried when box counters are dropped.
     */
    private static final String BOX = "eafc_voucher_soft_box";
    private static final String BUSINESS = "eafc_business_type";
    /**
     * Used to look up an organization's number when the archive-org map has none, and to get
     * organization names.
     */
    private static final String ARC_ORG = "eafc_arc_org";

    /**
     * Each key is passed to UUID.getNumber as a namespace. The box key is also rebuilt in
     * removeArchiveBoxNums as "number:" + key + ":" + prefix, so renaming it means changing both
     * places together.
     */
    private static final String ARCHIVE_NUM_CACHE_KEY = "CustomArcMetaGenArchiveNum";
    private static final String BOX_NUM_CACHE_KEY = "CustomArcMetaGenBoxNum";
    private static final String FILE_NUM_CACHE_KEY = "CustomArcMetaGenFileNum";

    /** 档号中各代码之间的分隔符 */
    private static final String SEPARATOR = "·";
    /**
     * Separates the fonds number from the rest, a volume archive number from its in-volume serial,
     * and the parts of a box number.
     */
    private static final String DEX = "-";

    /**
     * Used by VolumeServiceImpl to generate volume numbers.
     */
    public CustomArcMetaGenImpl() {
    }

    /**
     * @param archiveType 归档方式（SD 手动、ZD 自动）：各编号规则与归档方式无关
     */
    public CustomArcMetaGenImpl(String archiveType) {
    }

    // ------------------------------------------------------------------ 档号

    @Override
    public String generateArchiveNumVolume(DynamicObject volume) {
        // Only the year of the period is used; eafc_eafc_period comes first and eafc_year is the
        // fallback. Example: fonds F01, archive type A, category KJ, business PZ, storage "2" and
        // volume 0003 give "F01-A·KJ·PZ·" + year + "·D30·0003".
        DynamicObject business = business(volume.get("eafc_eafc_business"));
        Date period = volume.getDate("eafc_eafc_period") != null ? volume.getDate("eafc_eafc_period") : volume.getDate("eafc_year");
        String storagePeriod = volume.getString("eafc_eafc_storage_period");
        if (StringUtil.isBlank(storagePeriod) && business != null) {
            storagePeriod = business.getString("eafc_storage_period");
        }
        String volumeNum = volume.getString("eafc_eafc_volume");
        // A volume number generated here is used only in the returned string; it is not set on the
        // volume.
        if (StringUtil.isBlank(volumeNum)) {
            volumeNum = generateVolumeNum(volume, null, null);
        }
        return archiveNumPrefix(volume.get("eafc_arcorg"), business, period, storagePeriod) + SEPARATOR + volumeNum;
    }

    @Override
    public String generateArchiveNumFile(String entityId, DynamicObject billObj) {
        // The prefix ends with the separator, so the sequence comes right after "·";
        // eafc_archivenum of the given entity is the field searched for earlier numbers under this
        // prefix.
        String prefix = fileArchiveNumPrefix(billObj) + SEPARATOR;
        return UUID.getNumber(prefix, ARCHIVE_NUM_CACHE_KEY, entityId, "eafc_archivenum");
    }

    @Override
    public void saveArchiveNumFile(String entityId, DynamicObject billObj) {
        // The stored row is reloaded and only eafc_archivenum is copied from billObj, so other
        // unsaved changes on billObj are not saved; if no stored row exists, nothing happens.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), entityId);
        if (stored != null) {
            stored.set("eafc_archivenum", billObj.getString("eafc_archivenum"));
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }

    @Override
    public String generateArchiveNumVolumeFile(DynamicObject volumeObj, DynamicObject billObj) {
        // An archive number already on the volume is reused; otherwise it is computed without
        // being stored. The serial is eafc_volume_serial_no padded to UUID.NUMBER_SERIAL_LENGTH,
        // so serial 7 becomes 0007 under the four-digit rule.
        String volumeArchiveNum = volumeObj.getString("eafc_archivenum");
        if (StringUtil.isBlank(volumeArchiveNum)) {
            volumeArchiveNum = generateArchiveNumVolume(volumeObj);
        }
        return volumeArchiveNum + DEX + UUID.getFixedNumber(billObj.getInt("eafc_volume_serial_no"), UUID.NUMBER_SERIAL_LENGTH);
    }

    private String fileArchiveNumPrefix(DynamicObject billObj) {
        DynamicObject business = business(billObj.get("eafc_business"));
        String storagePeriod = billObj.getString("eafc_storage_period");
        if (StringUtil.isBlank(storagePeriod) && business != null) {
            storagePeriod = business.getString("eafc_storage_period");
        }
        // Files fall back from eafc_period to createtime, while volumes fall back to eafc_year.
        Date period = billObj.getDate("eafc_period") != null ? billObj.getDate("eafc_period") : billObj.getDate("createtime");
        return archiveNumPrefix(billObj.get("eafc_arcorg"), business, period, storagePeriod);
    }

    private static String archiveNumPrefix(Object arcOrg, DynamicObject business, Date period, String storagePeriod) {
        // Any storage value other than "1" or "2", blank included, becomes Y.
        String storage = "1".equals(storagePeriod) ? "D10" : "2".equals(storagePeriod) ? "D30" : "Y";
        // With no business, all three code segments are empty but the separators stay, for example
        // "F01-···" + year + "·Y".
        String businessNum = business == null ? "" : StringUtil.defaultString(business.getString("number"));
        String categoryNum = business == null ? "" : StringUtil.defaultString(business.getString("eafc_category.number"));
        String archiveTypeNum = business == null ? ""
                : StringUtil.defaultString(business.getString("eafc_category.eafc_archivetype.number"));
        String year = period == null ? "" : DateUtils.format(period, "yyyy");
        return generalNum(arcOrg, null) + DEX + archiveTypeNum + SEPARATOR + categoryNum + SEPARATOR + businessNum
                + SEPARATOR + year + SEPARATOR + storage;
    }

    /**
     * 全宗号：给定全宗（或档案组织启用的全宗）的编号，没有全宗时为档案组织编号
     */
    private static String generalNum(Object arcOrg, Object generalOrg) {
        // The fonds is used only when a loaded object with a non-blank number is passed; a bare id
        // is ignored, and archive-number callers pass null.
        DynamicObject general = generalOrg instanceof DynamicObject ? (DynamicObject) generalOrg : null;
        if (general != null && StringUtil.isNotBlank(general.getString("number"))) {
            return general.getString("number");
        }
        Object orgId = pk(arcOrg);
        // The organization id is first looked up in the map from ArchiveUtil.getAllArchiveOrg().
        // If it is not there, eafc_arc_org is loaded for its number. With no organization the
        // result is an empty string.
        Object number = orgId == null ? null : ArchiveUtil.getAllArchiveOrg().get(orgId);
        if (number == null && orgId != null) {
            DynamicObject org = QueryUtil.getDynamicObjectOrId(ARC_ORG, orgId);
            number = org == null ? null : org.getString("number");
        }
        return number == null ? "" : number.toString();
    }

    // ------------------------------------------------------------------ 案卷号

    @Override
    public String generateVolumeNum(DynamicObject volume, String pageId, Collection<String> takenNums) {
        // takenNums and pageId are passed to the standard so numbers already handed out in the
        // same batch are not given again; VolumeServiceImpl passes its per-group list.
        ManagementStandard standard = standard(pk(volume.get("eafc_arcorg")), pk(volume.get("eafc_eafc_book_type")),
                pk(volume.get("eafc_eafc_business")));
        if (standard == null) {
            return VolumeUtil.getVolumeNo(this, volume);
        }
        return standard.getVolumeNum(pageId, takenNums);
    }

    @Override
    public void removeCacheVolumeNum(VolumeGenDto genDto, String volumeNum) {
        ManagementStandard standard = standard(genDto.getOrgId(), genDto.getBookTypeId(), genDto.getBusinessId());
        if (standard != null) {
            standard.removeCacheVolumeNum(volumeNum);
        }
    }

    @Override
    public void saveVolumeNum(DynamicObject volumeObj) {
        // The lookup keys match generateVolumeNum, so org, book type and business must not change
        // between taking and saving a number, or a different standard's cache is cleared.
        ManagementStandard standard = standard(pk(volumeObj.get("eafc_arcorg")), pk(volumeObj.get("eafc_eafc_book_type")),
                pk(volumeObj.get("eafc_eafc_business")));
        if (standard != null) {
            standard.removeCacheVolumeNum(volumeObj.getString("eafc_eafc_volume"));
        }
    }

    private static ManagementStandard standard(Object orgId, Object bookTypeId, Object businessId) {
        // A null or zero business id means no standard; org and book ids may parse to null and are
        // passed on as they are. A new helper and default scheme are built on every call.
        Long busId = StringUtil.safeParseLong(businessId);
        if (busId == null || busId == 0L) {
            return null;
        }
        return new CategoryManagerHelper(StringUtil.safeParseLong(orgId), StringUtil.safeParseLong(bookTypeId))
                .defaultScheme().getManagementStandard(busId);
    }

    // ------------------------------------------------------------------ 名称

    @Override
    public String generateVolumeName(DynamicObject volumeObj, Object billId) {
        DynamicObject bill = null;
        // An id of "0" is treated as no bill.
        if (billId != null && !"0".equals(billId.toString())) {
            bill = QueryUtil.getDynamicObjectOrId("eafc_base_bill", billId);
        }
        // The volume's own org and business win; the bill's are used only when the volume field is
        // null. The bill uses eafc_business where the volume uses eafc_eafc_business.
        Object arcOrg = volumeObj.get("eafc_arcorg") != null || bill == null ? volumeObj.get("eafc_arcorg") : bill.get("eafc_arcorg");
        Object businessObj = volumeObj.get("eafc_eafc_business") != null || bill == null
                ? volumeObj.get("eafc_eafc_business") : bill.get("eafc_business");
        DynamicObject business = business(businessObj);
        // Names prefer eafc_year over the period, the opposite order to archive numbers.
        Date year = volumeObj.getDate("eafc_year") != null ? volumeObj.getDate("eafc_year") : volumeObj.getDate("eafc_eafc_period");
        // The cycle key comes from the business category and names the volume field read for the
        // period value; with no business it is eafc_month. Example: organization name, year plus
        // 年, value 3 plus 月, then the business name.
        String cycleKey = business == null ? "eafc_month"
                : CategoryManagerHelper.getCycleKey(business.getDynamicObject("eafc_category"), business);
        return orgName(arcOrg) + yearText(year) + cycleText(cycleKey, volumeObj.getString(cycleKey)) + businessName(business);
    }

    @Override
    public String generateArchiveBoxName(DynamicObject boxObj, DynamicObject firstObj) {
        Object arcOrg = boxObj.get("eafc_arcorg");
        Object businessObj = boxObj.get("eafc_business");
        Date year = boxObj.getDate("eafc_year");
        String month = boxObj.getString("eafc_month");
        // The first object fills only what the box lacks; for business it tries the bill field
        // eafc_business and then the volume field eafc_eafc_business.
        if (firstObj != null) {
            arcOrg = arcOrg != null ? arcOrg : firstObj.get("eafc_arcorg");
            businessObj = businessObj != null ? businessObj
                    : firstObj.get("eafc_business") != null ? firstObj.get("eafc_business") : firstObj.get("eafc_eafc_business");
            Date period = firstObj.getDate("eafc_period") != null ? firstObj.getDate("eafc_period") : firstObj.getDate("eafc_eafc_period");
            if (year == null) {
                year = period;
            }
            if (StringUtil.isBlank(month) && period != null) {
                // A month is derived from the first object's period only when the box has no month
                // of its own.
                month = String.valueOf(DateUtils.getMonth(period) + 1);
            }
        }
        return orgName(arcOrg) + yearText(year) + cycleText("eafc_month", month) + businessName(business(businessObj));
    }

    private static String orgName(Object arcOrg) {
        DynamicObject org = QueryUtil.getDynamicObjectOrId(ARC_ORG, arcOrg);
        return org == null ? "" : StringUtil.defaultString(org.getString("name"));
    }

    private static String businessName(DynamicObject business) {
        return business == null ? "" : StringUtil.defaultString(business.getString("name"));
    }

    private static String yearText(Date year) {
        return year == null ? "" : DateUtils.format(year, "yyyy") + ResManager.loadKDString("年", "CustomArcMetaGenImpl_0", "eafc-common");
    }

    /**
     * 期间：月为“n月”，季度为“第n季度”，半年为“上半年/下半年”
     */
    private static String cycleText(String cycleKey, String value) {
        // A blank value gives no text. For a quarter, "2" becomes 第2季度. For a half year, "1"
        // becomes 上半年 and any other value becomes 下半年. Every other key, month included, appends 月.
        if (StringUtil.isBlank(value)) {
            return "";
        }
        if ("eafc_quarter".equals(cycleKey)) {
            return String.format(ResManager.loadKDString("第%s季度", "CustomArcMetaGenImpl_1", "eafc-common"), value);
        }
        if ("eafc_halfyear".equals(cycleKey)) {
            return "1".equals(value) ? ResManager.loadKDString("上半年", "CustomArcMetaGenImpl_2", "eafc-common")
                    : ResManager.loadKDString("下半年", "CustomArcMetaGenImpl_3", "eafc-common");
        }
        return value + ResManager.loadKDString("月", "CustomArcMetaGenImpl_4", "eafc-common");
    }

    // ------------------------------------------------------------------ 档案盒编号

    @Override
    public String generateArchiveBoxNum(DynamicObject boxObj, DynamicObject firstObj) {
        // The prefix ends with "-", and the sequence is counted against eafc_box_num of the box
        // entity.
        return UUID.getNumber(boxNumPrefix(boxObj, firstObj), BOX_NUM_CACHE_KEY, BOX, "eafc_box_num");
    }

    /**
     * 档案盒删除前调用：丢弃这些盒编号前缀的流水号计数，下次按已存的盒重新计数，删除的末尾编号可再次使用
     */
    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        if (boxIds == null || boxIds.isEmpty()) {
            return;
        }
        // A box number is taken as prefix plus a four-character serial. For "F01-PZ-" + year +
        // "-0012", the prefix is everything before 0012, and the counter under
        // "number:CustomArcMetaGenBoxNum:" plus that prefix is removed.
        for (DynamicObject box : QueryServiceHelper.query(BOX, "id,eafc_box_num", new QFilter("id", "in", boxIds).toArray())) {
            String boxNum = box.getString("eafc_box_num");
            // A null number gives -1, and numbers no longer than the serial give a prefix length
            // of zero or less; both are skipped, as are endings that are not numeric.
            int prefixLength = boxNum == null ? -1 : boxNum.length() - UUID.NUMBER_SERIAL_LENGTH;
            if (prefixLength > 0 && StringUtil.isLong(boxNum.substring(prefixLength))) {
                CacheHelper.remove(CacheDbEnum.EAFC, "number:" + BOX_NUM_CACHE_KEY + ":" + boxNum.substring(0, prefixLength));
            }
        }
    }

    private static String boxNumPrefix(DynamicObject boxObj, DynamicObject firstObj) {
        Object arcOrg = boxObj.get("eafc_arcorg");
        Object businessObj = boxObj.get("eafc_business");
        Date year = boxObj.getDate("eafc_year");
        if (firstObj != null) {
            arcOrg = arcOrg != null ? arcOrg : firstObj.get("eafc_arcorg");
            businessObj = businessObj != null ? businessObj
                    : firstObj.get("eafc_business") != null ? firstObj.get("eafc_business") : firstObj.get("eafc_eafc_business");
            // The year falls back from the box's eafc_year to the first object's eafc_year, then
            // to its eafc_period.
            year = year != null ? year : firstObj.getDate("eafc_year") != null ? firstObj.getDate("eafc_year") : firstObj.getDate("eafc_period");
        }
        DynamicObject business = business(businessObj);
        String businessNum = business == null ? "" : StringUtil.defaultString(business.getString("number"));
        String yearStr = year == null ? "" : DateUtils.format(year, "yyyy");
        // Unlike archive numbers, box numbers can take the fonds number from the box's
        // eafc_general_org.
        return generalNum(arcOrg, boxObj.get("eafc_general_org")) + DEX + businessNum + DEX + yearStr + DEX;
    }

    // ------------------------------------------------------------------ 文件编号与题名

    @Override
    public String generateFileNumber(DynamicObject billObj) {
        DynamicObject business = business(billObj.get("eafc_business"));
        // With no business, or a business with a blank number, the result is an empty code and no
        // counter is used.
        if (business == null || StringUtil.isBlank(business.getString("number"))) {
            return "";
        }
        // With no period the current date is used; the prefix is the business number followed by
        // yyyyMM, and the sequence is counted separately for each bill entity.
        Date period = billObj.getDate("eafc_period") != null ? billObj.getDate("eafc_period") : new Date();
        String prefix = business.getString("number") + DateUtils.format(period, "yyyyMM");
        return UUID.getNumber(prefix, FILE_NUM_CACHE_KEY, billObj.getDataEntityType().getName(), "eafc_file_code");
    }

    /**
     * 文件题名：组织名称 + 年 + 月 + 业务名称 + 文件编号
     */
    @Override
    public String generateFileName(DynamicObject billObj) {
        // With no business the title is empty. The title ends with eafc_file_code, so
        // generateFileNumber must be stored first for the code to appear.
        DynamicObject business = business(billObj.get("eafc_business"));
        if (business == null) {
            return "";
        }
        Date period = billObj.getDate("eafc_period");
        String month = period == null ? "" : String.valueOf(DateUtils.getMonth(period) + 1);
        return orgName(billObj.get("eafc_arcorg")) + yearText(period) + cycleText("eafc_month", month) + businessName(business)
                + StringUtil.defaultString(billObj.getString("eafc_file_code"));
    }

    // ------------------------------------------------------------------

    private static DynamicObject business(Object businessObj) {
        Object busId = pk(businessObj);
        // A null id, or an id of "0", gives null; other ids are read through the cache load.
        if (busId == null || "0".equals(busId.toString())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(busId, BUSINESS);
    }

    private static Object pk(Object value) {
        // Accepts either a loaded object or a bare id, so callers can pass a field value as it is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
