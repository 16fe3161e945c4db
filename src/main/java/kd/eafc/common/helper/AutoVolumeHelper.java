/*
 * Groups the archive base bills (eafc_base_bill) of one archive organisation, book type and
 * business type into volumes. autoVolume finds the scheme with getScheme and checks that it fits
 * the volume mode. It then loads the files not yet in a volume and keeps those that pass the rule
 * conditions. The kept files are grouped by the text of their rule fields, each group is sorted
 * with fileOrder, and createVolume saves one volume per group. The constructor's values are shared
 * by every call, and the batch number only appears in log lines.
 */
package kd.eafc.common.helper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcAutovolumeSchemeConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VoucherNumParser;
import kd.eafc.common.util.VolumeUtil;

/**
 * Builds volumes from the auto volume scheme (eafc_autovolume_scheme) of an archive organisation
 * and business type. The scheme's rule rows (eafc_entryentity) name the file fields a volume's
 * files share (eafc_arch_field); a rule row may also restrict the values (eafc_arch_condition:
 * 1 any value, 2 one of the detail values, 3 none of them; the values are the sub rows of
 * eafc_subentryentity, each holding its value in the field named by eafc_auto_use_field). Rows
 * marked set_control_rule are the rules of automatic volume building (mode 1), rows marked
 * set_manual_rule those of the volume building a user starts (mode 2). The sort rows
 * (eafc_sort_entryentity, field eafc_so_field) give the order of the files in a volume.
 */
public class AutoVolumeHelper {

    private static final Log LOGGER = LogFactory.getLog(AutoVolumeHelper.class);

    public static final String SCHEME_ENTITY = "eafc_autovolume_scheme";

    /** Sort type of a plain field. */
    public static final String SORT_TYPE_FIELD = "1";
    /** Sort type of the voucher type followed by the voucher number. */
    public static final String SORT_TYPE_VOUCHER_TYPE_NUM = "2";

    /** A sort field offered for a business type and how it sorts. */
    public static class SortDto implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String field;
        private final String type;

        public SortDto(String field, String type) {
            this.field = field;
            this.type = type;
        }

        public String getField() {
            return field;
        }

        public String getType() {
            return type;
        }
    }

    /** The value fields of a rule's detail sub row, one for each kind of file field. */
    public enum FieldRelationEnum {
        TEXT("eafc_text_value"),
        COMBO("eafc_combo_value"),
        BASEDATA("eafc_basedata_value"),
        DATE("eafc_date_value");

        private final String key;

        FieldRelationEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * This is the archive organisation of the files and of the new volumes. When it is null,
     * getScheme finds no scheme.
     */
    private final Long arcOrgId;
    private final Long bookTypeId;
    /**
     * This is the business type number. business() looks the business type up by it, and the file
     * query matches eafc_business.number to it.
     */
    private final String busNum;
    private final String batchNumber;
    /**
     * The value of VolumeMode.VAR_1 selects the set_control_rule rows and needs
     * eafc_is_auto_pack_vol; any other value selects the set_manual_rule rows. The mode is also
     * stored on each new volume as fpy_volume_mode.
     */
    private final String volumeMode;

    public AutoVolumeHelper(Long arcOrgId, Long bookTypeId, String busNum, String batchNumber, String volumeMode) {
        this.arcOrgId = arcOrgId;
        this.bookTypeId = bookTypeId;
        this.busNum = busNum;
        this.batchNumber = batchNumber;
        this.volumeMode = volumeMode;
    }

    /**
     * The enabled scheme of the business type that applies to the archive organisation: one
     * allocated to it (control strategy 8), else its own, else the globally shared one (5).
     */
    public static DynamicObject getSchemes(long arcOrgId, long businessTypeId) {
        // Only enabled schemes of the business type are read. They are loaded whole so that the
        // allocation rows are present.
        DynamicObject[] schemes = loadAll(SCHEME_ENTITY, new QFilter[]{
                new QFilter("eafc_business_type", "=", businessTypeId), new QFilter("enable", "=", "1")});
        DynamicObject own = null;
        DynamicObject shared = null;
        // Schemes are taken in load order. An allocated scheme listing the organisation wins at
        // once; otherwise the first scheme the organisation owns is used, else the first shared
        // one. A strategy 8 scheme that does not list the organisation is never used as own or
        // shared. A strategy 5 scheme the organisation owns counts as its own.
        for (DynamicObject scheme : schemes) {
            String strategy = scheme.getString("ctrlstrategy");
            if ("8".equals(strategy)) {
                for (DynamicObject row : scheme.getDynamicObjectCollection("allo_arcorg_entryentity")) {
                    if (row.getLong("arc_org.id") == arcOrgId) {
                        return scheme;
                    }
                }
            } else if (own == null && scheme.getLong("eafc_arcorg.id") == arcOrgId) {
                own = scheme;
            } else if (shared == null && "5".equals(strategy)) {
                shared = scheme;
            }
        }
        return own != null ? own : shared;
    }

    /** The scheme of this helper's archive organisation and business type, or null. */
    public DynamicObject getScheme() {
        DynamicObject business = business();
        // Without a business type for busNum, or without an organisation, there is no scheme, and
        // autoVolume treats that as unfit.
        return business == null || arcOrgId == null ? null : getSchemes(arcOrgId, business.getLong("id"));
    }

    /**
     * Whether the scheme can build volumes in the mode: automatic building (1) needs the scheme's
     * eafc_is_auto_pack_vol and a rule row marked set_control_rule, user building (2) a rule row
     * marked set_manual_rule.
     */
    public static boolean checkAutoVolumeScheme(DynamicObject scheme, String volumeMode) {
        if (scheme == null) {
            return false;
        }
        // Any mode other than VAR_1 is handled as user building and needs no auto pack flag.
        boolean auto = EafcVolumeConstant.VolumeMode.VAR_1.getValue().equals(volumeMode);
        if (auto && !scheme.getBoolean("eafc_is_auto_pack_vol")) {
            return false;
        }
        // Rule rows with a blank eafc_arch_field don't count, so a scheme whose marked rows are
        // all blank is unfit.
        return !ruleRows(scheme, volumeMode).isEmpty();
    }

    /**
     * The text of a detail value of a file field: a base data's name (its number when it has none),
     * a date's year, else the value itself.
     */
    public static String convertValue(IDataEntityType entityType, String useField, String archField, Object value) {
        if (value == null) {
            return "";
        }
        // Unlike the grouping text, base data shows here by name or number rather than by id, so
        // this text can't be compared with groupValue's.
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return StringUtil.isNotBlank(obj.getString("name")) ? obj.getString("name") : obj.getString("number");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy").format((Date) value);
        }
        return value.toString();
    }

    /**
     * Puts the business type's files that pass the filter and are in no volume yet into new
     * volumes, one for each set of values of the scheme's rule fields, the files of a volume
     * numbered in the scheme's sort order. Files a rule's values exclude stay out. Without a
     * scheme fit for the mode nothing happens.
     */
    public void autoVolume(QFilter filter) {
        DynamicObject scheme = getScheme();
        // Returning here also covers a missing business type, since getScheme gives null then. So
        // business below is never null.
        if (!checkAutoVolumeScheme(scheme, volumeMode)) {
            LOGGER.info("没有可用的组卷方案, 业务类型:{}, 批次号:{}", busNum, batchNumber);
            return;
        }
        DynamicObject business = business();
        // Files must belong to the business type, organisation and book type, be in data status
        // VAR_2, and not yet be in a volume (relation id 0 or null). The caller's filter only
        // narrows this further.
        QFilter fileFilter = new QFilter("eafc_business.number", "=", busNum)
                .and("eafc_arcorg", "=", arcOrgId)
                .and("eafc_book_type", "=", bookTypeId)
                .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())
                .and(new QFilter("eafc_volume_relationid", "=", 0L).or("eafc_volume_relationid", "is null", null));
        List<QFilter> filters = new ArrayList<>();
        filters.add(fileFilter);
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObject[] files = loadAll("eafc_base_bill", filters.toArray(new QFilter[0]));
        List<DynamicObject> rules = ruleRows(scheme, volumeMode);
        // Insertion order keeps the volumes in the order in which their first file was loaded.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            if (passes(file, rules)) {
                StringBuilder key = new StringBuilder();
                for (DynamicObject rule : rules) {
                    // The key joins the text of each rule field, with base data given by id and a
                    // '|' after each part. For example, voucher type id 101 and text value X give
                    // "101|X|". Files with equal keys share a volume, and since the rules are
                    // non-empty here, every key has at least one part.
                    key.append(groupValue(file, rule.getString("eafc_arch_field"))).append('|');
                }
                groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(file);
            }
        }
        // The organisation's default category scheme is looked up once and shared by every volume
        // of this run.
        CategoryScheme categoryScheme = new CategoryManagerHelper(arcOrgId, bookTypeId).defaultScheme();
        for (List<DynamicObject> group : groups.values()) {
            // Sorting must come before createVolume, because the list order becomes the files'
            // serial numbers in the volume.
            group.sort(fileOrder(scheme));
            createVolume(business, categoryScheme, group);
        }
        LOGGER.info("组卷完成, 业务类型:{}, 批次号:{}, 案卷数:{}", busNum, batchNumber, groups.size());
    }

    /** The base bills with the ids (and the filter), in the order of the file times. */
    public DynamicObject[] sortInVolumeTime(QFilter filter, List<?> ids, String selectFields) {
        DynamicObject[] files = loadFiles(filter, ids, selectFields);
        // Files without createtime sort last, and equal times fall back to id order.
        Arrays.sort(files, Comparator.comparing((DynamicObject f) -> f.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(f -> f.getLong("id")));
        return files;
    }

    /** The base bills with the ids (and the filter), in the file order of the scheme. */
    public DynamicObject[] sortInVolumeFile(QFilter filter, List<?> ids, String selectFields) {
        DynamicObject[] files = loadFiles(filter, ids, selectFields);
        // Without a scheme, fileOrder has no sort rows, so the files come back in id order.
        Arrays.sort(files, fileOrder(getScheme()));
        return files;
    }

    private DynamicObject[] loadFiles(QFilter filter, List<?> ids, String selectFields) {
        List<QFilter> filters = new ArrayList<>();
        // With ids null, only the filter limits the rows. The id list is copied into the filter.
        if (ids != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(ids)));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return BusinessDataServiceHelper.load("eafc_base_bill", selectFields, filters.toArray(new QFilter[0]));
    }

    /** The whole objects of the entity that pass the filters. */
    private static DynamicObject[] loadAll(String entity, QFilter[] filters) {
        // Ids are read first, and the objects are then loaded by primary key with the entity's
        // full type, so every field and entry row is present.
        Object[] pks = Arrays.stream(BusinessDataServiceHelper.load(entity, "id", filters)).map(DynamicObject::getPkValue).toArray();
        return BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
    }

    private DynamicObject business() {
        // Returns null when no business type has the number busNum.
        return QueryServiceHelper.queryOne("eafc_business_type", "id,number,eafc_billid,eafc_category.id",
                new QFilter[]{new QFilter("number", "=", busNum)});
    }

    private static List<DynamicObject> ruleRows(DynamicObject scheme, String volumeMode) {
        // Uses the same mode test as checkAutoVolumeScheme, so the check and the grouping see the
        // same rows.
        String flag = EafcVolumeConstant.VolumeMode.VAR_1.getValue().equals(volumeMode) ? "set_control_rule" : "set_manual_rule";
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("eafc_entryentity")) {
            if (row.getBoolean(flag) && StringUtil.isNotBlank(row.getString("eafc_arch_field"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether the file's values meet every rule's condition. */
    private static boolean passes(DynamicObject file, List<DynamicObject> rules) {
        for (DynamicObject rule : rules) {
            String condition = rule.getString("eafc_arch_condition");
            // A blank condition or condition 1 accepts any value, so such a rule only groups
            // files.
            if (StringUtil.isBlank(condition) || EafcAutovolumeSchemeConstant.ArchCondition.VAR_1.getValue().equals(condition)) {
                continue;
            }
            String field = rule.getString("eafc_arch_field");
            String value = groupValue(file, field);
            Set<String> details = new HashSet<>();
            // The detail values go through the same text conversion as the file value, with the
            // rule's field deciding the date format. So a base data detail matches by id, and a
            // date matches by year for eafc_arc_year or by day otherwise. Sub rows with no
            // eafc_auto_use_field are ignored.
            for (DynamicObject sub : rule.getDynamicObjectCollection("eafc_subentryentity")) {
                String useField = sub.getString("eafc_auto_use_field");
                if (StringUtil.isNotBlank(useField)) {
                    details.add(text(sub.get(useField), field));
                }
            }
            boolean in = details.contains(value);
            // Condition 2 needs the value among the details; any other condition needs it absent.
            // For example, with details {A, B}, a file with C fails under 2 and a file with A
            // fails under 3. With no details, condition 2 rejects every file.
            if ("2".equals(condition) != in) {
                return false;
            }
        }
        return true;
    }

    /** The value of a file field as grouping text: a base data's id, a date's year, else its text. */
    private static String groupValue(DynamicObject file, String field) {
        return text(file.get(field), field);
    }

    private static String text(Object value, String field) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // Base data compares by primary key, so records with equal names but different ids
            // stay apart.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            // Only eafc_arc_year is cut to its year. Other dates keep the day, so files on
            // different days group apart.
            return "eafc_arc_year".equals(field) ? new SimpleDateFormat("yyyy").format((Date) value)
                    : new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    /**
     * The order of the scheme's sort rows; the voucher type sorts with the voucher number after
     * it (prefix, then serial). Ties keep the id order.
     */
    private static Comparator<DynamicObject> fileOrder(DynamicObject scheme) {
        // Starts from a comparator that ties everything, so each sort row adds one more key in the
        // scheme's row order.
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (scheme != null) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("eafc_sort_entryentity")) {
                String field = row.getString("eafc_so_field");
                if (StringUtil.isBlank(field)) {
                    continue;
                }
                // The field compares by its grouping text, as strings.
                order = order.thenComparing(f -> text(f.get(field), field));
                if ("eafc_voucher_type".equals(field)) {
                    // The voucher number is parsed on each comparison. The prefix compares first,
                    // then the serial as a long, so serial 9 comes before 10.
                    order = order.thenComparing(f -> VoucherNumParser.parse(f.getString("eafc_vouchernum")).getPrefix())
                            .thenComparingLong(f -> VoucherNumParser.parse(f.getString("eafc_vouchernum")).getSeq());
                }
            }
        }
        // The id comes last, so the order is total and the same on every run.
        return order.thenComparingLong(f -> f.getLong("id"));
    }

    /** Saves a new volume holding the files and links the files to it in their order. */
    private void createVolume(DynamicObject business, CategoryScheme categoryScheme, List<DynamicObject> files) {
        // The first file of the sorted group supplies the volume's year, month and period. The
        // list is never empty, because a group exists only once a file has been added to it.
        DynamicObject first = files.get(0);
        Long busId = business.getLong("id");
        // The year falls back to eafc_period when eafc_arc_year is empty.
        Date year = first.getDate("eafc_arc_year") != null ? first.getDate("eafc_arc_year") : first.getDate("eafc_period");
        Date period = first.getDate("eafc_period");
        String month = first.getString("eafc_arc_month");
        if (StringUtil.isBlank(month) && period != null) {
            // Without eafc_arc_month, the month is DateUtils.getMonth of the period plus one; for
            // example, 4 gives "5".
            month = String.valueOf(DateUtils.getMonth(period) + 1);
        }
        DynamicObject arcOrg = QueryServiceHelper.queryOne("eafc_arc_org", "id,eafc_orgfield.id", new QFilter[]{new QFilter("id", "=", arcOrgId)});

        DynamicObject volume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        // The id is set before saving so that the files can be linked to it below.
        volume.set("id", ID.genLongId());
        volume.set("eafc_arcorg", arcOrgId);
        // The organisation field is filled only when the archive organisation has a non-zero
        // eafc_orgfield.
        if (arcOrg != null && arcOrg.getLong("eafc_orgfield.id") != 0L) {
            volume.set("eafc_org", arcOrg.getLong("eafc_orgfield.id"));
        }
        volume.set("eafc_eafc_book_type", bookTypeId);
        volume.set("eafc_eafc_business", busId);
        volume.set("eafc_eafc_basedatafield", business.getLong("eafc_category.id"));
        volume.set("eafc_year", year);
        volume.set("eafc_month", month);
        volume.set("eafc_eafc_period", period);
        volume.set("eafc_filecount", files.size());
        volume.set("fpy_volume_mode", volumeMode);
        volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
        volume.set("eafc_volume_time", new Date());
        volume.set("eafc_volume_user", RequestContext.get().getUserName());
        volume.set("eafc_eafc_eafc_entity_status", 1);
        volume.set("billstatus", "A");
        volume.set("createtime", new Date());
        // The category of the business type supplies the encryption type, storage period and open
        // log. Without a category they stay unset.
        DynamicObject category = categoryScheme.getCategoryDyObjByBusId(busId);
        if (category != null) {
            volume.set("eafc_eafc_encrypt_type", category.getString("eafc_encrypt_type"));
            volume.set("eafc_eafc_storage_period", category.getString("eafc_storage_period"));
            volume.set("eafc_eafc_open_log", category.getString("eafc_open_log"));
        }
        ManagementStandard standard = categoryScheme.getManagementStandard(busId);
        // Without a management standard the volume has no number, and the files get null in
        // eafc_volume.
        String volumeNum = standard == null ? null : standard.getVolumeNum(null, null);
        volume.set("eafc_eafc_volume", volumeNum);
        CategorySchemeRow schemeRow = categoryScheme.getCategorySchemeRowByBusId(busId);
        // Book number and total are set only when there is a year, because getBookNum takes it.
        if (schemeRow != null && year != null) {
            SchemeBookDto book = schemeRow.getBookNum(year, month, null);
            volume.set("eafc_book", book.getBookNum());
            volume.set("eafc_book_total", book.getBookTotal());
        }
        SaveServiceHelper.save(new DynamicObject[]{volume});
        if (standard != null) {
            // the saved volume holds the number now
            standard.removeCacheVolumeNum(volumeNum);
        }
        // Serials start at 1 and follow the sorted order. Each file gets the volume's id and
        // number and moves to data status VAR_3.
        int serial = 1;
        for (DynamicObject file : files) {
            file.set("eafc_volume_relationid", volume.getLong("id"));
            file.set("eafc_volume", volumeNum);
            file.set("eafc_volume_serial_no", serial++);
            file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
        }
        // The changed files are handed to VolumeUtil.syncBaseBillData in one array; this method
        // doesn't save them itself.
        VolumeUtil.syncBaseBillData(files.toArray(new DynamicObject[0]));
    }
}
