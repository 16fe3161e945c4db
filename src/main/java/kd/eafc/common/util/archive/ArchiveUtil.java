/*
 * Static helpers for archive collection that load, change and save platform DynamicObjects through
 * the BOS service helpers. Long id lists are handled in pages through DataPagerExecHelper, which
 * calls pageProvideList once per slice. Base bills (eafc_base_bill) are always written through
 * VolumeUtil.syncBaseBillData. Record logs, difference details, invoices and book managers are
 * saved directly with SaveServiceHelper. Record-log lines are keyed by bill number plus the
 * record's id in eafc_pkid, and a missing line is created when the record is first updated.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordBilLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.syset.EafcGeneralArchiveBaseConstant;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * Archive-wide helpers: receive task progress, record logs, retention, inspection results and
 * duplicate checks.
 */
public class ArchiveUtil {

    private static final String BASE_BILL = "eafc_base_bill";

    /**
     * Field list used when base bills are loaded and then handed to VolumeUtil.syncBaseBillData;
     * updateVoucherFileWay appends eafc_file_way to it because setFileWay reads and writes that
     * field.
     */
    private static final String BASE_BILL_STATUS_FIELDS = "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,"
            + "eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,"
            + "eafc_sign_status,eafc_entity_status";

    private ArchiveUtil() {
    }

    // ------------------------------------------------------------------ receive task

    /**
     * Writes progress and status on the receive log (eafc_archive_log) of the batch; a non-null
     * description replaces eafc_desc.
     */
    public static void taskUpdate(String progress, String status, String batchNum, String desc) {
        // Every log carrying the batch number is updated, and an unknown batch loads nothing and
        // saves nothing.
        DynamicObject[] logs = BusinessDataServiceHelper.load("eafc_archive_log", "id,eafc_batch_num,eafc_progress,eafc_status,eafc_desc",
                new QFilter("eafc_batch_num", "=", batchNum).toArray());
        for (DynamicObject log : logs) {
            log.set("eafc_progress", progress);
            log.set("eafc_status", status);
            if (desc != null) {
                log.set("eafc_desc", desc);
            }
        }
        if (logs.length > 0) {
            SaveServiceHelper.save(logs);
        }
    }

    /** Whether the receive log was stopped by the user (status VAR_11). */
    public static boolean isStop(Object logId) {
        // A missing log gives null here and so counts as not stopped.
        DynamicObject log = QueryServiceHelper.queryOne("eafc_archive_log", "id,eafc_status",
                new QFilter("id", "=", logId).toArray());
        return log != null && EafcArchiveLogConstant.Status.VAR_11.getValue().equals(log.getString("eafc_status"));
    }

    /**
     * Gives the batch's files (those with a business type) of one archive org their default check
     * result: before an inspection (inspected false) every file is cleared; after it (true) a file
     * whose result is empty, blank or "检测中" has passed and reads "检测通过", and a file that
     * failed keeps the result the inspection wrote.
     */
    public static void setDefaultInspectResult(String batchNumber, Long arcOrgId, Boolean inspected) {
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber).and("eafc_business", "is not null", null)
                .and("eafc_arcorg.id", "=", arcOrgId);
        // Only ids are fetched up front; the files themselves are loaded per page of 10000 ids, so
        // a large batch never has every file in memory at once.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys(BASE_BILL, fileFilter.toArray(), null, -1);
        new DataPagerExecHelper<>(fileIds, 10000, new HashMap<>()).execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, BASE_BILL_STATUS_FIELDS,
                        new QFilter("id", "in", idList).toArray());
                // after the inspection only the files that passed are written back
                String checking = ResManager.loadKDString("检测中", "ArchiveUtil_0", "eafc-common");
                // A null inspected flag behaves like false. With true, a file whose result is
                // blank becomes "检测通过", while a file holding a failure text is filtered out and is
                // not saved again.
                DynamicObject[] defaults = Arrays.stream(files).filter(file -> !Boolean.TRUE.equals(inspected)
                        || StringUtil.isBlank(file.getString("eafc_check_result"))
                        || checking.equals(file.getString("eafc_check_result"))).toArray(DynamicObject[]::new);
                String result = Boolean.TRUE.equals(inspected) ? ResManager.loadKDString("检测通过", "ArchiveUtil_1", "eafc-common") : "";
                for (DynamicObject file : defaults) {
                    file.set("eafc_check_result", result);
                }
                if (defaults.length > 0) {
                    VolumeUtil.syncBaseBillData(defaults);
                }
            }
        });
    }

    // ------------------------------------------------------------------ record logs

    /**
     * Sets the status of the volumes' lines in the archive record log of the bill number,
     * adding a line for a volume that has none, and refreshes the volume's number and name.
     */
    public static void updateVolumeLog(String billNo, List<Long> volumeIds, String status) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> logs = logsByPk("eafc_arc_record_vol_log", billNo, volumeIds);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
                "id,eafc_archivenum,eafc_volume_name,eafc_arcorg,eafc_eafc_book_type,eafc_eafc_business,eafc_eafc_basedatafield",
                new QFilter("id", "in", volumeIds).toArray());
        List<DynamicObject> save = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            // A volume without a line for this bill number gets a new one from newLog. Ids that
            // load no eafc_volume get no line at all, because the loop runs over the loaded
            // volumes.
            DynamicObject log = logs.computeIfAbsent(volume.getLong("id"), id -> newLog("eafc_arc_record_vol_log", billNo, id));
            log.set("eafc_status", status);
            log.set("eafc_volume", volume);
            log.set("eafc_archivenum", volume.get("eafc_archivenum"));
            log.set("eafc_volume_name", volume.get("eafc_volume_name"));
            log.set("eafc_arcorg", volume.get("eafc_arcorg"));
            // The volume fields carry an extra "eafc_" (eafc_eafc_book_type, eafc_eafc_business)
            // that the log fields do not, except eafc_eafc_basedatafield, which keeps its name on
            // both sides.
            log.set("eafc_book_type", volume.get("eafc_eafc_book_type"));
            log.set("eafc_business", volume.get("eafc_eafc_business"));
            log.set("eafc_eafc_basedatafield", volume.get("eafc_eafc_basedatafield"));
            log.set("modifytime", new Date());
            save.add(log);
        }
        if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sets the status of the files' lines in the archive record log of the bill number, adding a
     * line for a file that has none, and refreshes the file's code, sign and archive data.
     */
    public static void updateFilesLog(String billNo, List<Long> fileIds, String status) {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> logs = logsByPk("eafc_arc_record_bil_log", billNo, fileIds);
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL,
                "id,eafc_file_code,eafc_file_sign,eafc_archivenum,eafc_arcorg,eafc_book_type,eafc_business,eafc_basedatafield,"
                        + "eafc_period,eafc_storage_period,eafc_volume_relationid,eafc_volume_serial_no,eafc_entity_status,eafc_encrypt_type",
                new QFilter("id", "in", fileIds).toArray());
        List<DynamicObject> save = new ArrayList<>();
        for (DynamicObject file : files) {
            DynamicObject log = logs.computeIfAbsent(file.getLong("id"), id -> newLog("eafc_arc_record_bil_log", billNo, id));
            log.set("eafc_status", status);
            // The file's eafc_file_code is stored in the log's eafc_code; the fields in the loop
            // below have the same name on the file and on the log.
            log.set("eafc_code", file.get("eafc_file_code"));
            for (String field : new String[]{"eafc_file_sign", "eafc_archivenum", "eafc_arcorg", "eafc_book_type", "eafc_business",
                    "eafc_basedatafield", "eafc_period", "eafc_storage_period", "eafc_volume_serial_no", "eafc_entity_status",
                    "eafc_encrypt_type"}) {
                log.set(field, file.get(field));
            }
            log.set("eafc_rel_volume_id", file.getLong("eafc_volume_relationid"));
            log.set("modifytime", new Date());
            save.add(log);
        }
        if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps each record id (eafc_pkid) to its log line for one bill number. If two lines share an
     * id, the one loaded later replaces the earlier one, and only that line is updated and saved
     * by the callers.
     */
    private static Map<Long, DynamicObject> logsByPk(String entity, String billNo, List<Long> pks) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject[] logs = BusinessDataServiceHelper.load(entity, "id,billno,eafc_pkid,eafc_status",
                new QFilter("billno", "=", billNo).and("eafc_pkid", "in", pks).toArray());
        for (DynamicObject log : logs) {
            result.put(log.getLong("eafc_pkid"), log);
        }
        return result;
    }

    /**
     * Builds an unsaved line with billstatus "C" and a creation time; it is only stored when the
     * caller saves its list.
     */
    private static DynamicObject newLog(String entity, String billNo, Long pk) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("billno", billNo);
        log.set("eafc_pkid", pk);
        log.set("billstatus", "C");
        log.set("createtime", new Date());
        return log;
    }

    // ------------------------------------------------------------------ retention

    /**
     * The day a record's retention ends. Retention counts whole years from the year after the
     * record's period: with storage period "1" (10 years) a record of 2020 is kept until
     * 2030-12-31, with "2" (30 years) until 2050-12-31; a plain number is read as years.
     * Permanent ("3"), unknown or missing values give null.
     */
    public static Date getExpireTimeByStoragePeriod(Date period, String storagePeriod) {
        // Only the known constants and whole numbers above 3 give a date. For example "0" or "abc"
        // fall through to null, and "15" for a 2020 period gives 2035-12-31.
        if (period == null || StringUtil.isBlank(storagePeriod)) {
            return null;
        }
        int years;
        if (EafcArcRecordBilLogConstant.StoragePeriod.VAR_1.getValue().equals(storagePeriod)) {
            years = 10;
        } else if (EafcArcRecordBilLogConstant.StoragePeriod.VAR_2.getValue().equals(storagePeriod)) {
            years = 30;
        } else if (EafcArcRecordBilLogConstant.StoragePeriod.VAR_3.getValue().equals(storagePeriod)) {
            return null;
        } else if (StringUtil.isInteger(storagePeriod) && Integer.parseInt(storagePeriod.trim()) > 3) {
            years = Integer.parseInt(storagePeriod.trim());
        } else {
            return null;
        }
        // With period 2020-06-15 and "1", year becomes 2030. clear() resets the time fields, so
        // the result is 2030-12-31 at midnight in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(period);
        int year = calendar.get(Calendar.YEAR) + years;
        calendar.clear();
        calendar.set(year, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    // ------------------------------------------------------------------ archive orgs and types

    /** Archive org id -> number of its enabled general archive. */
    public static Map<Object, Object> getAllArchiveOrg() {
        Map<Object, Object> result = new HashMap<>();
        // Rows come ordered by id and putIfAbsent keeps the first one, so an org with several
        // enabled archives maps to the number of the one with the lowest id.
        DynamicObject[] rows = BusinessDataServiceHelper.load("eafc_general_archive_base", "id,number,eafc_org,enable",
                new QFilter("enable", "=", EafcGeneralArchiveBaseConstant.Enable.VAR_1.getValue()).toArray(), "id");
        for (DynamicObject row : rows) {
            DynamicObject org = row.getDynamicObject("eafc_org");
            if (org != null) {
                result.putIfAbsent(org.getPkValue(), row.getString("number"));
            }
        }
        return result;
    }

    /** Business type number -> id, for the given numbers or all types when null. */
    public static Map<String, Long> getBusinessNumMap(List<String> numbers) {
        // A null list means no filter and every business type is read; if a number repeats, the id
        // read last wins.
        QFilter[] filters = numbers == null ? new QFilter[0] : new QFilter("number", "in", numbers).toArray();
        Map<String, Long> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eafc_business_type", "id,number", filters)) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    /**
     * Makes sure the archive org and book type have a book manager entry (eafc_book_manager),
     * created with the current user as manager when missing.
     */
    public static void createBookManager(DynamicObject org, DynamicObject bookType) {
        if (org == null || bookType == null) {
            return;
        }
        QFilter filter = new QFilter("eafc_org", "=", org.getPkValue()).and("eafc_book_type", "=", bookType.getPkValue());
        // An existing entry is left as it is, so its manager is not replaced by the current user.
        if (QueryServiceHelper.exists("eafc_book_manager", filter.toArray())) {
            return;
        }
        DynamicObject manager = BusinessDataServiceHelper.newDynamicObject("eafc_book_manager");
        manager.set("eafc_org", org);
        manager.set("eafc_book_type", bookType);
        // The current user id from the request context is read as a string and converted, so the
        // manager is stored as a Long.
        manager.set("eafc_manager", Long.valueOf(RequestContext.get().getUserId()));
        manager.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{manager});
    }

    /**
     * Whether another live record (status not deleted, VAR_9) of the same entity, archive org and
     * book type has the same source unique id (eafc_uniqueid). A record without one repeats
     * nothing.
     */
    public static boolean checkBusinessRepeat(DynamicObject archive, Object pkValue) {
        String uniqueId = archive.getString("eafc_uniqueid");
        if (StringUtil.isBlank(uniqueId)) {
            return false;
        }
        // Records in status VAR_9 never count as repeats, so a deleted record does not block a new
        // one with the same unique id.
        QFilter filter = new QFilter("eafc_uniqueid", "=", uniqueId)
                .and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
        Object arcOrg = archive.get("eafc_arcorg");
        // Org and book type only narrow the search when they are set as objects; when either is
        // missing, records in any org or book type with that unique id match.
        if (arcOrg instanceof DynamicObject) {
            filter.and("eafc_arcorg", "=", ((DynamicObject) arcOrg).getPkValue());
        }
        Object bookType = archive.get("eafc_book_type");
        if (bookType instanceof DynamicObject) {
            filter.and("eafc_book_type", "=", ((DynamicObject) bookType).getPkValue());
        }
        // A null or "0" primary key stands for a record not yet saved, so there is no row of its
        // own to leave out.
        if (pkValue != null && !"0".equals(pkValue.toString())) {
            filter.and("id", "!=", pkValue);
        }
        // The search runs on the archive's own entity, not always on eafc_base_bill.
        return QueryServiceHelper.exists(archive.getDataEntityType().getName(), filter.toArray());
    }

    // ------------------------------------------------------------------ inspection

    /**
     * The four inspection results of one inspection detail row, by kind: realInspect,
     * completeInspect, usableInspect and safeInspect. A kind without results is absent.
     */
    public static Map<String, List<InspectResult>> getInspectResult(long inspectDetailId) {
        Map<String, List<InspectResult>> result = new HashMap<>();
        if (inspectDetailId == 0L) {
            return result;
        }
        // Loads the result headers whose detail entries contain the row, then scans those entries
        // for the matching id and returns at the first match, so only one row's tags are read.
        DynamicObject[] inspects = BusinessDataServiceHelper.load("eafc_four_inspect_result", "id,eafc_inspect_detail",
                new QFilter("eafc_inspect_detail.id", "=", inspectDetailId).toArray());
        for (DynamicObject inspect : inspects) {
            for (DynamicObject detail : inspect.getDynamicObjectCollection("eafc_inspect_detail")) {
                if (detail.getLong("id") != inspectDetailId) {
                    continue;
                }
                put(result, "realInspect", detail.getString("eafc_real_check_detail_tag"));
                put(result, "completeInspect", detail.getString("eafc_complete_detail_tag"));
                put(result, "usableInspect", detail.getString("eafc_usable_check_detail_tag"));
                put(result, "safeInspect", detail.getString("eafc_safe_check_detail_tag"));
                return result;
            }
        }
        return result;
    }

    /**
     * Blank tags are skipped, which is why a kind without results has no key in the map; a
     * non-blank tag is parsed as a JSON array of InspectResult.
     */
    private static void put(Map<String, List<InspectResult>> result, String key, String json) {
        if (StringUtil.isNotBlank(json)) {
            result.put(key, JSON.parseArray(json, InspectResult.class));
        }
    }

    // ------------------------------------------------------------------ related data

    /**
     * Marks the difference-detail rows (fpy_eafc_diffdetail) of the archived bills as archived:
     * a row matches a bill by archive org, book type, business type and file id (the bill's
     * eafc_uniqueid); only bills in status VAR_5 count.
     */
    public static void synToArchiveDiff(List<?> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        new DataPagerExecHelper<>(CollectionUtil.convertToLongList(billIds), 1000, new HashMap<>()).execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                List<DynamicObject> changed = new ArrayList<>();
                // Bills are queried one page of 1000 ids at a time; then one difference-detail
                // query runs for each bill that qualifies, and all changes of the page are saved
                // together.
                for (DynamicObject bill : QueryServiceHelper.query(BASE_BILL,
                        "id,eafc_uniqueid,eafc_data_stauts,eafc_arcorg.id,eafc_book_type.id,eafc_business.id",
                        new QFilter("id", "in", pageList).toArray())) {
                    if (!EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts"))
                            || StringUtil.isBlank(bill.getString("eafc_uniqueid"))) {
                        continue;
                    }
                    QFilter filter = new QFilter("eafc_file_id", "=", bill.getString("eafc_uniqueid"))
                            .and("eafc_arcorg.id", "=", bill.get("eafc_arcorg.id"))
                            .and("eafc_book_type.id", "=", bill.get("eafc_book_type.id"))
                            .and("eafc_business.id", "=", bill.get("eafc_business.id"))
                            .and("eafc_archive_status", "!=", "1");
                    for (DynamicObject detail : BusinessDataServiceHelper.load("fpy_eafc_diffdetail", "id,eafc_archive_status",
                            filter.toArray())) {
                        detail.set("eafc_archive_status", "1");
                        changed.add(detail);
                    }
                }
                if (!changed.isEmpty()) {
                    SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                }
            }
        });
    }

    /**
     * Recomputes the filing way (eafc_file_way) of the given vouchers and their related bills,
     * bank receipts, invoices and custom records: "2" when the record is marked as having paper
     * (eafc_entity_status "2"), else "1" (electronic only). Only changed records are saved.
     */
    public static void updateVoucherFileWay(List<?> voucherIds, List<?> billIds, List<?> bankIds,
                                            List<?> invoiceIds, List<?> cusIds) {
        List<Long> baseIds = new ArrayList<>();
        // Vouchers, bills, bank receipts and custom records are all eafc_base_bill rows and are
        // loaded in one query; invoices live in eafc_invoice and are handled separately below.
        for (List<?> ids : java.util.Arrays.asList(voucherIds, billIds, bankIds, cusIds)) {
            if (ids != null) {
                baseIds.addAll(CollectionUtil.convertToLongList(ids));
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        if (!baseIds.isEmpty()) {
            for (DynamicObject obj : BusinessDataServiceHelper.load(BASE_BILL, BASE_BILL_STATUS_FIELDS + ",eafc_file_way",
                    new QFilter("id", "in", baseIds).toArray())) {
                if (setFileWay(obj)) {
                    changed.add(obj);
                }
            }
        }
        if (!changed.isEmpty()) {
            // Only changed base bills go through syncBaseBillData; invoices are saved directly
            // with SaveServiceHelper.
            VolumeUtil.syncBaseBillData(changed.toArray(new DynamicObject[0]));
        }
        if (invoiceIds != null && !invoiceIds.isEmpty()) {
            List<DynamicObject> invoices = new ArrayList<>();
            for (DynamicObject obj : BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_entity_status,eafc_file_way",
                    new QFilter("id", "in", CollectionUtil.convertToLongList(invoiceIds)).toArray())) {
                if (setFileWay(obj)) {
                    invoices.add(obj);
                }
            }
            if (!invoices.isEmpty()) {
                SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Returns whether the value changed. For example, entity status "2" with file way "1" becomes
     * "2" and returns true, while a blank entity status with way "1" returns false and is not
     * saved.
     */
    private static boolean setFileWay(DynamicObject obj) {
        String way = "2".equals(obj.getString("eafc_entity_status")) ? "2" : "1";
        if (way.equals(obj.getString("eafc_file_way"))) {
            return false;
        }
        obj.set("eafc_file_way", way);
        return true;
    }
}
