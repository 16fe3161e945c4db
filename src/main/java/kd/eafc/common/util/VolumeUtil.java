/*
 * Files archive records into volumes and takes them out again. relationFileAndVolume moves files
 * out of other volumes through splitFileAndBookNotSupport, numbers them within the target volume,
 * saves them through syncBaseBillData, and then has VolumeServiceImpl refresh the volume.
 * syncBaseBillData keeps each record's twin in step by reloading it and copying the record's
 * values onto it. The remaining helpers turn business and category numbers into ids, build cycle
 * filters and date ranges, derive volume numbers and file ranges, and collect everything related
 * to a volume's files.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.VolumeServiceImpl;

/**
 * Volumes (eafc_volume) and the archive files (eafc_base_bill) filed in them.
 * <p>
 * A file record lives twice: as eafc_base_bill and as the record of its business type's own
 * entity (eafc_business.eafc_billid, e.g. eafc_voucher), with the same id. syncBaseBillData saves
 * the given records and copies the values they hold onto the other record of the pair.
 * <p>
 * A volume covers one cycle of a year: the month for most business types, the quarter for
 * quarterly reports (JB), the half-year for half-yearly reports (BNB), the whole year for annual
 * reports (NB).
 */
public class VolumeUtil {

    private static final Log logger = LogFactory.getLog(VolumeUtil.class);

    private static final String BASE_BILL = "eafc_base_bill";

    private static final String VOLUME = "eafc_volume";

    /** Open volume, still being filled. */
    private static final String VOLUME_STATUS_OPEN = "1";

    /** Archived volume. */
    private static final String VOLUME_STATUS_ARCHIVED = "8";

    private VolumeUtil() {
    }

    // ------------------------------------------------------------------ saving file records

    public static List<Object> syncBaseBillData(DynamicObject[] objects) {
        // Returns the primary keys of the saved records, or an empty list when the save or a
        // mirror fails.
        List<Object> saved = new ArrayList<>();
        if (objects == null || objects.length == 0) {
            return saved;
        }
        try {
            Object[] pks = SaveServiceHelper.save(objects);
            if (pks != null) {
                for (Object pk : pks) {
                    // The save may return keys or objects, and both are turned into keys.
                    saved.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
                }
            }
            // Mirroring runs after the save, so the records have their keys and saved values
            // before they are copied to the twin.
            for (DynamicObject obj : objects) {
                mirror(obj);
            }
        } catch (RuntimeException e) {
            logger.error("save of archive files failed", e);
            saved.clear();
        }
        return saved;
    }

    public static List<Object> syncBaseBillData(List<DynamicObject> objects) {
        return syncBaseBillData(objects == null ? null : objects.toArray(new DynamicObject[0]));
    }

    /** Same as syncBaseBillData. */
    public static List<Object> syncBaseBillDataSave(DynamicObject[] objects) {
        return syncBaseBillData(objects);
    }

    /** Copies the non-null field values of the record onto the other record of its pair. */
    private static void mirror(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        // A base bill's twin is its business type's entity, and any other record's twin is the
        // base bill.
        String twinEntity = BASE_BILL.equals(entity) ? businessEntity(obj) : BASE_BILL;
        // No twin applies for an unknown business type, a record of the twin's own entity, or a
        // record without a key.
        if (StringUtil.isBlank(twinEntity) || twinEntity.equals(entity) || obj.getPkValue() == null) {
            return;
        }
        DynamicObject twin = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), twinEntity);
        if (twin == null) {
            return;
        }
        boolean changed = false;
        // Properties of the record's own type are set on the twin by name. Null values, entry
        // collections and id are skipped, so a value cleared to null on the record stays on the
        // twin.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = obj.get(name);
            if (value == null || value instanceof DynamicObjectCollection || "id".equals(name)) {
                continue;
            }
            twin.set(name, value);
            changed = true;
        }
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{twin});
        }
    }

    /** The own entity of a base bill's business type, or null. */
    private static String businessEntity(DynamicObject baseBill) {
        Object business = baseBill.get("eafc_business");
        // Accepts either a reference or a bare key.
        Object businessId = business instanceof DynamicObject ? ((DynamicObject) business).getPkValue() : business;
        if (businessId == null) {
            return null;
        }
        DynamicObject type = QueryServiceHelper.queryOne("eafc_business_type", "id,eafc_billid",
                new QFilter("id", "=", businessId).toArray());
        // The business type's eafc_billid holds the twin's entity name.
        return type == null ? null : type.getString("eafc_billid");
    }

    // ------------------------------------------------------------------ types and categories

    /** Ids of the business types with the numbers, in the order of the numbers. */
    public static List<Object> getBusinessIdByNumber(String... numbers) {
        return idsByNumber("eafc_business_type", numbers);
    }

    /** Ids of the categories with the numbers, in the order of the numbers. */
    public static List<Object> getCategoryIdByNumber(String[] numbers) {
        return idsByNumber("eafc_category", numbers);
    }

    private static List<Object> idsByNumber(String entity, String[] numbers) {
        List<Object> ids = new ArrayList<>();
        if (numbers == null || numbers.length == 0) {
            return ids;
        }
        Map<String, Object> byNumber = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter("number", "in", numbers).toArray())) {
            // If a number appears on several rows, the first row's id is kept. The second loop
            // returns ids in the order of the numbers and leaves out unknown numbers.
            byNumber.putIfAbsent(row.getString("number"), row.getLong("id"));
        }
        for (String number : numbers) {
            Object id = byNumber.get(number);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Extra fields the files of a business type are sorted by inside a volume. */
    public static List<String> getBusinessSortField(String busNum) {
        // Vouchers (PZ) sort by voucher type and then voucher number, and every other type sorts
        // by eafc_file_sign.
        if ("PZ".equals(busNum)) {
            return Arrays.asList("eafc_voucher_type", "eafc_vouchernum");
        }
        return Arrays.asList("eafc_file_sign");
    }

    /** The serial of a voucher number (its trailing digits), or 0 without one. */
    public static Long getPzNum(DynamicObject voucher) {
        return VoucherNumParser.parse(voucher.getString("eafc_vouchernum")).getSeq();
    }

    // ------------------------------------------------------------------ periods and cycles

    /** First and last moment of the date's year. */
    public static Date[] getDateYearStartAndEnd(Date date) {
        // Calendar months count from 0, so January and December give the whole year.
        return DateUtils.getStartAndEndDate(DateUtils.getYear(date), Calendar.JANUARY, Calendar.DECEMBER);
    }

    /** First and last moment of the date's month. */
    public static Date[] getDateMonthStartAndEnd(Date date) {
        return DateUtils.getStartAndEndDateMonth(date);
    }

    /** The first day of the month (1 to 12, as text) of the date's year; a blank month is January. */
    public static Date getPeriodByYearAndMonth(Date year, String month) {
        // Month "3" gives m = 3 and month index 2, which is the first moment of March in the
        // date's year.
        int m = StringUtil.isInteger(month) ? Integer.parseInt(month.trim()) : 1;
        return DateUtils.getStartAndEndDate(DateUtils.getYear(year), m - 1, m - 1)[0];
    }

    /**
     * The cycle a month (1 to 12) falls in for the business type: the quarter (1-4) for JB, the
     * half-year (1-2) for BNB, nothing for NB, the month itself for every other type (and for
     * categories other than financial reports, BB). Month 0 (no month) gives "".
     */
    public static String getCycleStr(String cateNum, String busNum, int month) {
        // For JB, month 8 gives (8 - 1) / 3 + 1 = 3, and for BNB, month 7 gives "2".
        if (month <= 0) {
            return "";
        }
        if ("BB".equals(cateNum)) {
            if ("JB".equals(busNum)) {
                return String.valueOf((month - 1) / 3 + 1);
            }
            if ("BNB".equals(busNum)) {
                return month <= 6 ? "1" : "2";
            }
            if ("NB".equals(busNum)) {
                return "";
            }
        }
        // This also covers categories other than BB, and BB with any other business type.
        return String.valueOf(month);
    }

    /** The volume field that holds the cycle of the business type. */
    private static String cycleField(String busNum) {
        if ("JB".equals(busNum)) {
            return "eafc_quarter";
        }
        if ("BNB".equals(busNum)) {
            return "eafc_halfyear";
        }
        return "eafc_month";
    }

    /** Volumes of the year (eafc_year) and, when given, of the cycle. */
    public static QFilter getCycleFilter(String busNum, Date year, String cycleVal) {
        Date[] range = getDateYearStartAndEnd(year);
        // Matches volumes whose eafc_year falls in the date's year. The cycle is narrowed only
        // when a value is given.
        QFilter filter = new QFilter("eafc_year", ">=", range[0]).and("eafc_year", "<=", range[1]);
        if (StringUtil.isNotBlank(cycleVal)) {
            // The field is chosen by business type. NB would get eafc_month, but getCycleStr gives
            // "" for NB, so no cycle filter is added for it.
            filter.and(cycleField(busNum), "=", cycleVal);
        }
        return filter;
    }

    /**
     * The open volumes (status 1) made by the system for the cycle, org, book type, business type,
     * voucher type and source system, oldest first, added to the given list.
     */
    public static List<DynamicObject> getSystemInputVolumesOld(List<DynamicObject> result, QFilter cycleFilter, Long orgId,
                                                               Long bookTypeId, Long busId, String voucherType, String system) {
        // A copy is used so the caller's filter is left unchanged and can be reused for other
        // searches.
        QFilter filter = cycleFilter.copy()
                .and("eafc_org", "=", orgId)
                .and("eafc_eafc_book_type", "=", bookTypeId)
                .and("eafc_eafc_business", "=", busId)
                .and("eafc_volume_stauts", "=", VOLUME_STATUS_OPEN);
        // Only null skips the voucher-type and source-system conditions. An empty string filters
        // on "".
        if (voucherType != null) {
            filter.and("eafc_voucher_type", "=", voucherType);
        }
        if (system != null) {
            filter.and("eafc_source_system", "=", system);
        }
        // Rows are ordered by ascending id.
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME), filter.toArray(), "id")));
        return result;
    }

    /**
     * The first and last moment a volume row covers: its year (eafc_year) narrowed to its cycle
     * (month, quarter or half-year, by the business number eafc_eafc_business.number). The form
     * type does not change the range.
     */
    public static Date[] getVolumeStartAndEnd(DynamicObject volume, String formType) {
        int year = DateUtils.getYear(volume.getDate("eafc_year"));
        String busNum = volume.getString("eafc_eafc_business.number");
        String quarter = volume.getString("eafc_quarter");
        String half = volume.getString("eafc_halfyear");
        String month = volume.getString("eafc_month");
        if ("JB".equals(busNum) && StringUtil.isInteger(quarter)) {
            int q = Integer.parseInt(quarter.trim());
            // Quarter 2 gives months 3 to 5, April to June.
            return DateUtils.getStartAndEndDate(year, (q - 1) * 3, (q - 1) * 3 + 2);
        }
        if ("BNB".equals(busNum) && StringUtil.isInteger(half)) {
            int h = Integer.parseInt(half.trim());
            // Half-year 2 gives months 6 to 11, July to December.
            return DateUtils.getStartAndEndDate(year, (h - 1) * 6, (h - 1) * 6 + 5);
        }
        // NB, or a volume without a usable cycle value, covers the whole year.
        if (!"NB".equals(busNum) && StringUtil.isInteger(month)) {
            int m = Integer.parseInt(month.trim());
            return DateUtils.getStartAndEndDate(year, m - 1, m - 1);
        }
        return DateUtils.getStartAndEndDate(year, Calendar.JANUARY, Calendar.DECEMBER);
    }

    // ------------------------------------------------------------------ volume numbers and ranges

    /**
     * The next volume number for the volume's archive org, book type, business type and year: one
     * more than the highest number used there, four digits ("0001").
     */
    public static String getVolumeNo(ICustomArcMetaGen metaGen, DynamicObject volume) {
        // pk accepts references or keys, so both loaded volumes and volumes set by id work. The
        // year narrows the numbering only when eafc_year is set.
        QFilter filter = new QFilter("eafc_arcorg", "=", pk(volume.get("eafc_arcorg")))
                .and("eafc_eafc_book_type", "=", pk(volume.get("eafc_eafc_book_type")))
                .and("eafc_eafc_business", "=", pk(volume.get("eafc_eafc_business")));
        Date year = volume.getDate("eafc_year");
        if (year != null) {
            Date[] range = getDateYearStartAndEnd(year);
            filter.and("eafc_year", ">=", range[0]).and("eafc_year", "<=", range[1]);
        }
        long max = 0L;
        for (DynamicObject row : QueryServiceHelper.query(VOLUME, "id,eafc_eafc_volume", filter.toArray())) {
            String no = row.getString("eafc_eafc_volume");
            // Numbers that are not numeric are ignored. With "0007" and "0012" in use the result
            // is "0013", and past 9999 it becomes the plain digits.
            if (StringUtil.isLong(no)) {
                max = Math.max(max, Long.parseLong(no.trim()));
            }
        }
        String fixed = UUID.getFixedNumber(max + 1, 4);
        return fixed.isEmpty() ? String.valueOf(max + 1) : fixed;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The range of the files in the order given: billnumrange "first-last" of their voucher
     * numbers (file codes for other types; one value when they are equal), and startTime/endTime,
     * the earliest and latest period. With byCreateTime the dates come from createtime instead.
     */
    public static JSONObject getBillRange(DynamicObject[] bills, boolean byCreateTime) {
        JSONObject range = new JSONObject();
        if (bills == null || bills.length == 0) {
            return range;
        }
        // Only the first and last bills of the array set the number range, so callers must pass
        // them in sorted order.
        String first = billNum(bills[0]);
        String last = billNum(bills[bills.length - 1]);
        range.put("billnumrange", StringUtil.equals(first, last) ? StringUtil.defaultString(first) :
                StringUtil.defaultString(first) + "-" + StringUtil.defaultString(last));
        Date start = null;
        Date end = null;
        // The dates, by contrast, come from every bill, and null dates are skipped.
        for (DynamicObject bill : bills) {
            Date date = bill.getDate(byCreateTime ? "createtime" : "eafc_period");
            if (date != null) {
                start = start == null || date.before(start) ? date : start;
                end = end == null || date.after(end) ? date : end;
            }
        }
        range.put("startTime", start);
        range.put("endTime", end);
        return range;
    }

    private static String billNum(DynamicObject bill) {
        String no = bill.getString("eafc_vouchernum");
        // A blank voucher number falls back to the file code, one bill at a time.
        return StringUtil.isNotBlank(no) ? no : bill.getString("eafc_file_code");
    }

    // ------------------------------------------------------------------ files in volumes

    /** Whether no file is filed in the volume. */
    public static boolean isEmptyVolume(Long volumeId) {
        return !QueryServiceHelper.exists(BASE_BILL, new QFilter("eafc_volume_relationid", "=", volumeId).toArray());
    }

    /** Takes the file out of its volume: link, volume number, serial and volume check are cleared. */
    public static void clearFileVolumeInfo(DynamicObject baseBill) {
        // 0 and "" mean that no volume is linked. Nothing is saved here, so callers save
        // afterwards.
        baseBill.set("eafc_volume_relationid", 0L);
        baseBill.set("eafc_volume", "");
        baseBill.set("eafc_volume_serial_no", 0);
        baseBill.set("eafc_book_relationid", 0L);
        baseBill.set("eafc_volcheck_status", "");
        baseBill.set("eafc_volcheck_result", "");
    }

    /**
     * Files the records in the volume: each gets the volume link and number, the next serial
     * numbers after those already in the volume, and status VAR_3; the volume's counts, number
     * range and dates are refreshed from its files. Files are numbered in period and file-code
     * order, or in the order given for scanned volumes. A file of another volume leaves it first;
     * a missing volume, or a file that cannot leave its volume (archived), throws
     * EafcVolumeException and changes nothing. True when every file was saved.
     */
    public static boolean relationFileAndVolume(List<Long> fileIds, Object volumeId, boolean scanOrder) {
        // A missing volume throws before the file list is even checked.
        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, VOLUME);
        if (volume == null) {
            throw new EafcVolumeException("volume not found: " + volumeId);
        }
        if (fileIds == null || fileIds.isEmpty()) {
            return true;
        }
        long volumePk = volume.getLong("id");
        // Ids that match no record are dropped, and the final count check compares against the
        // records actually loaded.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL, BASE_BILL),
                new QFilter("id", "in", fileIds).toArray());
        List<DynamicObject> files = new ArrayList<>(Arrays.asList(loaded));
        List<Long> moving = new ArrayList<>();
        // Files already in this volume are kept. Files of other volumes are cleared in memory
        // here, and their ids go to the split.
        for (DynamicObject file : files) {
            long rel = file.getLong("eafc_volume_relationid");
            if (rel != 0L && rel != volumePk) {
                moving.add(file.getLong("id"));
                clearFileVolumeInfo(file);
            }
        }
        // files of another volume move (the volume deal form's "other volume"): they leave it first
        splitFileAndBookNotSupport(moving, EafcBaseBillConstant.DataStauts.VAR_2.getValue(), true);
        if (scanOrder) {
            // Scan order follows each file's position in fileIds.
            files.sort(Comparator.comparingInt(f -> fileIds.indexOf(f.getLong("id"))));
        } else {
            // Files without a period sort last, and a null file code counts as "".
            files.sort(Comparator.comparing((DynamicObject f) -> f.getDate("eafc_period"), Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(f -> StringUtil.defaultString(f.getString("eafc_file_code"))));
        }
        int serial = 0;
        // The highest serial already used in the volume is the starting point for the new ones.
        for (DynamicObject row : QueryServiceHelper.query(BASE_BILL, "id,eafc_volume_serial_no",
                new QFilter("eafc_volume_relationid", "=", volumePk).toArray())) {
            serial = Math.max(serial, row.getInt("eafc_volume_serial_no"));
        }
        for (DynamicObject file : files) {
            // Files already numbered in this volume keep their serial and status. If the volume
            // holds serials 1 to 5, two new files get 6 and 7.
            if (file.getLong("eafc_volume_relationid") == volumePk && file.getInt("eafc_volume_serial_no") > 0) {
                continue;
            }
            file.set("eafc_volume_relationid", volumePk);
            file.set("eafc_volume", volume.getString("eafc_eafc_volume"));
            file.set("eafc_volume_serial_no", ++serial);
            file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
        }
        List<Object> saved = syncBaseBillData(files);
        // the volume's counts, number range and dates are those of the files it now holds
        new VolumeServiceImpl().updateVolumeInfo(Collections.singletonList(volumePk));
        // A failed save returns an empty list and therefore false, but the volume is refreshed all
        // the same.
        return saved.size() == files.size();
    }

    public static boolean relationFileAndVolume(List<Long> fileIds, Object volumeId) {
        // Files are numbered in period and file-code order.
        return relationFileAndVolume(fileIds, volumeId, false);
    }

    /**
     * Takes the files out of their volumes and gives them the status. Archived files (VAR_5) or
     * files of an archived volume cannot leave it: EafcVolumeException, nothing changed. With
     * updateVolume the file counts of the volumes they left are recounted.
     */
    public static void splitFileAndBookNotSupport(List<Long> fileIds, String dataStatus, boolean updateVolume) {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        // Every file is checked before any is changed, so a single archived file stops the whole
        // call.
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL, BASE_BILL),
                new QFilter("id", "in", fileIds).toArray());
        Set<Long> volumeIds = new LinkedHashSet<>();
        for (DynamicObject file : files) {
            if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(file.getString("eafc_data_stauts"))) {
                throw new EafcVolumeException("file " + file.getString("eafc_file_code") + " is archived and cannot leave its volume");
            }
            long rel = file.getLong("eafc_volume_relationid");
            // Collects the volumes the files currently sit in, which are needed for the archived
            // check and the recount.
            if (rel != 0L) {
                volumeIds.add(rel);
            }
        }
        if (!volumeIds.isEmpty() && QueryServiceHelper.exists(VOLUME, new QFilter("id", "in", volumeIds)
                .and("eafc_volume_stauts", "=", VOLUME_STATUS_ARCHIVED).toArray())) {
            throw new EafcVolumeException("an archived volume cannot be split");
        }
        // Every loaded file gets the status, including files that were in no volume.
        for (DynamicObject file : files) {
            clearFileVolumeInfo(file);
            file.set("eafc_data_stauts", dataStatus);
        }
        syncBaseBillData(files);
        // The recount runs after the save, so the files that left are no longer counted.
        if (updateVolume) {
            for (DynamicObject volume : BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                    new QFilter("id", "in", volumeIds).toArray())) {
                updateVolumeFileCount(volume);
            }
        }
    }

    private static void updateVolumeFileCount(DynamicObject volume) {
        // Counts the files whose link points to the volume and writes the count onto it.
        int count = QueryServiceHelper.queryPrimaryKeys(BASE_BILL,
                new QFilter("eafc_volume_relationid", "=", volume.getLong("id")).toArray(), null, -1).size();
        volume.set("eafc_filecount", count);
        SaveServiceHelper.save(new DynamicObject[]{volume});
    }

    /**
     * The files of a volume and what relates to them: the volume's files (vouchers, or the files
     * of a non-voucher volume), the bills and bank receipts related to them, the invoices related
     * to those files or bills, and the custom business records related to the files or bills.
     */
    public static ArchiveRelationFileDto getVolumeArchiveRelationFiles(Long volumeId) {
        ArchiveRelationFileDto dto = new ArchiveRelationFileDto();
        // The dto's own set is filled directly, so the volume's file ids end up in it.
        Set<Object> fileIds = dto.getVoucherOrOtherIds();
        fileIds.addAll(QueryServiceHelper.queryPrimaryKeys(BASE_BILL,
                new QFilter("eafc_volume_relationid", "=", volumeId).toArray(), null, -1));
        if (fileIds.isEmpty()) {
            return dto;
        }
        List<Object> files = new ArrayList<>(fileIds);
        dto.getBillIds().addAll(related("eafc_voucher_bill", "eafc_voucherid", files, "eafc_billid"));
        // Ids that are volume files themselves are removed, so each file id appears in only one
        // group.
        dto.getBillIds().removeAll(fileIds);
        List<Object> filesAndBills = new ArrayList<>(files);
        filesAndBills.addAll(dto.getBillIds());
        // Bank receipts are found through both the volume files and their bills.
        dto.getBankIds().addAll(related("eafc_voucher_bank_receipt", "eafc_voucherid", files, "eafc_bankreceiptid"));
        dto.getBankIds().addAll(related("eafc_bill_bank_receipt", "eafc_billid", filesAndBills, "eafc_bankreceiptid"));
        // Only the bank group excludes volume files; the invoice and custom groups are not
        // filtered this way.
        dto.getBankIds().removeAll(fileIds);
        dto.getInvoiceIds().addAll(related("eafc_voucher_invoice", "eafc_voucherid", files, "eafc_invoiceid"));
        dto.getInvoiceIds().addAll(related("eafc_bill_invoice", "eafc_billid", filesAndBills, "eafc_invoiceid"));
        dto.getCusBusIds().addAll(related("eafc_bill_custom", "eafc_billid", filesAndBills, "eafc_cusbillid"));
        return dto;
    }

    /** Values of one field of the relation rows whose key field is one of the ids. */
    private static Set<Object> related(String entity, String keyField, Collection<Object> ids, String valueField) {
        Set<Object> result = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, keyField + "," + valueField,
                new QFilter(keyField, "in", ids).toArray())) {
            // References yield their key, and null or "0" counts as no link. Numbers become Long,
            // so Integer and Long keys collapse in the set.
            Object value = pk(row.get(valueField));
            if (value != null && !"0".equals(value.toString())) {
                result.add(value instanceof Number ? (Object) ((Number) value).longValue() : value);
            }
        }
        return result;
    }
}
