/*
 * Puts volumes, files, invoices and vouchers into archive boxes, takes volumes back out of them,
 * orders ids for display inside a box, and checks voucher numbers for gaps. Every load method
 * first resolves the box through loadBox and returns a failure map when the box is absent. It then
 * stamps the rows through putInBox (volumes get the box fields set directly) and persists them.
 * BoxUtil.updateBoxNum runs last, after all saves, for each touched box. Files also get a row in
 * eafc_bill_box whose eafc_box_serialno continues the box's existing count. The two gap checks
 * share getBaseBillMap and brokenNumbers, and they return a JSONObject that stays empty when no
 * number is missing.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.VoucherNumParser;

/**
 * 档案盒服务。档案盒为 eafc_voucher_soft_box；装入盒的文件、案卷记下盒（eafc_box）与盒号，文件（发票）另有装盒关系
 * eafc_bill_box（含盒内序号）；文件的装盒状态为已装盒，盒已上架时为已上架。
 */
public class VoucherVolumeBoxServiceImpl implements IVoucherVolumeBoxService {

    /**
     * Entity names used in the loads, queries and filters below; eafc_bill_box holds one row per
     * file per box.
     */
    private static final String BOX = "eafc_voucher_soft_box";
    private static final String BILL_BOX = "eafc_bill_box";
    private static final String VOLUME = "eafc_volume";
    private static final String BASE_BILL = "eafc_base_bill";
    private static final String INVOICE = "eafc_invoice";
    private static final String VOUCHER = "eafc_voucher";

    /**
     * Keys of the map built by result; the MESSAGE key is only present when a message was given.
     */
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    /**
     * Boxes whole volumes: each volume gets the box id and number, and then every file whose
     * eafc_volume_relationid points at one of those volumes is stamped through putInBox with its
     * entity status overwritten; no eafc_bill_box rows are written here.
     */
    @Override
    public Map<String, Object> loadVolumeIntoBox(Object boxId, Object[] volumeIds) {
        DynamicObject box = loadBox(boxId);
        if (box == null) {
            return result(false, boxMissing());
        }
        // Ids that match no volume yield no row, so the loop only touches volumes that exist.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter("id", "in", Arrays.asList(volumeIds)).toArray());
        for (DynamicObject volume : volumes) {
            volume.set("eafc_box", box.getLong("id"));
            volume.set("eafc_boxnumber", box.getString("eafc_box_num"));
        }
        SaveServiceHelper.save(volumes);
        List<Object> volumePks = Arrays.stream(volumes).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Skipped when no volume was found, so no file query runs with an empty in-list.
        if (!volumePks.isEmpty()) {
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                    new QFilter("eafc_volume_relationid", "in", volumePks).toArray());
            for (DynamicObject file : files) {
                putInBox(file, box, false);
            }
            VolumeUtil.syncBaseBillData(files);
        }
        // Recomputes this box's count only after the volumes and files have been stored.
        BoxUtil.updateBoxNum(Collections.singletonList(box.getLong("id")));
        return result(true, null);
    }

    /**
     * Delegates with keepEntityStatus false, so putInBox overwrites each file's entity status.
     */
    @Override
    public Map<String, Object> loadFileIntoBox(Object boxId, Object[] fileIds, boolean isInvoice, boolean isScan) {
        return loadFileIntoBox(boxId, fileIds, isInvoice, isScan, false);
    }

    /**
     * 文件（或发票）装盒：每份建一条装盒关系（已在该盒的跳过），盒内序号接在盒内已有之后，扫码装盒按扫码顺序，否则按期间、文件编码
     */
    @Override
    public Map<String, Object> loadFileIntoBox(Object boxId, Object[] fileIds, boolean isInvoice, boolean isScan,
                                               boolean keepEntityStatus) {
        DynamicObject box = loadBox(boxId);
        if (box == null) {
            return result(false, boxMissing());
        }
        long boxPk = box.getLong("id");
        // The flag only switches the loaded entity and the field copied as the unique id; both
        // kinds go through the same ordering and relation logic.
        String entity = isInvoice ? INVOICE : BASE_BILL;
        List<Object> ids = Arrays.asList(fileIds);
        List<DynamicObject> files = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity,
                EafcUtil.getAllFieldSql(entity), new QFilter("id", "in", ids).toArray())));
        if (isScan) {
            // Scan order is the position of each pk in the caller's array, so the first scanned
            // file receives the next serial number.
            files.sort(Comparator.comparingInt(file -> ids.indexOf(file.getPkValue())));
        } else {
            files.sort(fileOrder());
        }
        // Serial numbers continue after the relations already in the box and are counted once,
        // before the loop: with 5 existing rows, the first new file gets 6 (the pre-increment
        // below), and the next gets 7.
        int serialNo = QueryServiceHelper.queryPrimaryKeys(BILL_BOX, new QFilter("eafc_boxid", "=", boxPk).toArray(), null, -1).size();
        // Each new link gets a distinct, increasing fpy_box_serial: starting at time T, three
        // links get T, T+1 and T+2, so their insert order stays sortable.
        long boxSerial = System.currentTimeMillis();
        Date now = new Date();
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject file : files) {
            // A file already linked to this box is skipped: it gets no new relation or serial and
            // is not re-stamped, so repeating the call adds no duplicates.
            if (QueryServiceHelper.exists(BILL_BOX, new QFilter[]{new QFilter("eafc_billid", "=", file.getPkValue()),
                    new QFilter("eafc_boxid", "=", boxPk)})) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BILL_BOX);
            link.set("eafc_billid", file.getLong("id"));
            link.set("eafc_business", file.get("eafc_business"));
            link.set("eafc_boxid", boxPk);
            link.set("eafc_bill_uniid", isInvoice ? file.getString("serial_no") : file.getString("eafc_uniqueid"));
            link.set("eafc_box_num", box.getString("eafc_box_num"));
            link.set("eafc_box_name", box.getString("eafc_box_name"));
            link.set("fpy_box_serial", boxSerial++);
            link.set("fpy_box_user", RequestContext.get().getUserId());
            link.set("fpy_box_date", now);
            link.set("eafc_box_serialno", ++serialNo);
            // The shelf location is copied only when the box has one; otherwise the relation field
            // stays unset.
            if (box.get("eafc_shelf_location_obj") != null) {
                link.set("eafc_shelf_location_obj", box.get("eafc_shelf_location_obj"));
            }
            links.add(link);
            putInBox(file, box, keepEntityStatus);
        }
        // Relations are saved in one batch, and only when at least one file was new.
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
        // Invoices are saved directly, while base bills go through VolumeUtil.syncBaseBillData;
        // all loaded files are passed on, including those skipped above.
        if (isInvoice) {
            SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
        } else {
            VolumeUtil.syncBaseBillData(files);
        }
        BoxUtil.updateBoxNum(Collections.singletonList(boxPk));
        return result(true, null);
    }

    /**
     * 凭证装盒：盒内序号记在凭证上，接在盒内已有凭证之后，扫码装盒按扫码顺序，否则按期间、凭证字、凭证号
     */
    @Override
    public Map<String, Object> loadVoucherIntoBox(Object boxId, Object[] voucherIds, boolean isScan) {
        DynamicObject box = loadBox(boxId);
        if (box == null) {
            return result(false, boxMissing());
        }
        long boxPk = box.getLong("id");
        List<Object> ids = Arrays.asList(voucherIds);
        List<DynamicObject> vouchers = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(VOUCHER,
                EafcUtil.getAllFieldSql(VOUCHER), new QFilter("id", "in", ids).toArray())));
        if (isScan) {
            vouchers.sort(Comparator.comparingInt(voucher -> ids.indexOf(voucher.getPkValue())));
        } else {
            vouchers.sort(voucherOrder());
        }
        // Serial numbers continue after the vouchers already pointing at this box: with 3 there,
        // the next boxed voucher gets 4.
        int serialNo = QueryServiceHelper.queryPrimaryKeys(VOUCHER, new QFilter("eafc_box", "=", boxPk).toArray(), null, -1).size();
        for (DynamicObject voucher : vouchers) {
            // A voucher already in this box keeps its box stamp and serial number and is not
            // counted again.
            if (voucher.getLong("eafc_box") == boxPk) {
                continue;
            }
            // A voucher moved here from another box is re-stamped and receives a fresh number in
            // this box.
            putInBox(voucher, box, false);
            voucher.set("eafc_box_serialno", ++serialNo);
        }
        // Vouchers are persisted through the same helper as base bills, not through
        // SaveServiceHelper.
        VolumeUtil.syncBaseBillData(vouchers);
        BoxUtil.updateBoxNum(Collections.singletonList(boxPk));
        return result(true, null);
    }

    /**
     * 盒内排序：案卷按案卷号，凭证按期间、凭证字、凭证号，其余文件按期间、文件编码；查不到的 id 排在最后
     */
    public Object[] sortInBox(Object[] billIds, String boxAddType) {
        // boxAddType selects the entity and the sort key; any other value, null included, falls
        // back to base bills ordered by fileOrder.
        String entity;
        Comparator<DynamicObject> order;
        if ("volume".equals(boxAddType)) {
            entity = VOLUME;
            // Volumes compare by the eafc_eafc_volume text, with a missing value treated as empty,
            // so it sorts first.
            order = Comparator.comparing(volume -> StringUtil.defaultString(volume.getString("eafc_eafc_volume")));
        } else if ("voucher".equals(boxAddType)) {
            entity = VOUCHER;
            order = voucherOrder();
        } else {
            entity = BASE_BILL;
            order = fileOrder();
        }
        List<Object> ids = Arrays.asList(billIds);
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity,
                EafcUtil.getAllFieldSql(entity), new QFilter("id", "in", ids).toArray())));
        rows.sort(order);
        List<Object> sorted = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Maps each sorted row back to the caller's own id object by comparing string forms. A
            // Long pk therefore still matches a String id, and the returned array keeps the
            // caller's id types; the pk itself is used when no id matches.
            sorted.add(ids.stream().filter(id -> String.valueOf(id).equals(String.valueOf(row.getPkValue()))).findFirst()
                    .orElse(row.getPkValue()));
        }
        // Ids that loaded no row are appended in input order: ids [a, b, c], where only c and a
        // exist and c sorts first, give [c, a, b].
        for (Object id : ids) {
            if (!sorted.contains(id)) {
                sorted.add(id);
            }
        }
        return sorted.toArray();
    }

    /**
     * 案卷解绑档案盒：案卷及卷内文件移出档案盒，删除卷内文件与该盒的装盒关系，重算盒的件数。已上架的盒不能解绑
     */
    @Override
    public Map<String, Object> unbindVolumeBox(Object[] volumeIds) {
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter("id", "in", Arrays.asList(volumeIds)).toArray());
        List<DynamicObject> boxedVolumes = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            long boxId = volume.getLong("eafc_box");
            // A zero box means the volume is not boxed; it is skipped, not reported.
            if (boxId == 0L) {
                continue;
            }
            DynamicObject box = loadBox(boxId);
            // The shelved check runs over every volume before anything changes, so one shelved box
            // rejects the whole request, naming that volume, and nothing is saved.
            if (box != null && EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(box.getString("eafc_box_status"))) {
                return result(false, String.format(ResManager.loadKDString("案卷%s所在的档案盒已上架，不能解绑",
                        "VoucherVolumeBoxServiceImpl_1", "eafc-common"), StringUtil.defaultString(volume.getString("eafc_volume_name"))));
            }
            boxedVolumes.add(volume);
        }
        // Fails when none of the volumes had a box, which includes the case where no id matched a
        // volume.
        if (boxedVolumes.isEmpty()) {
            return result(false, ResManager.loadKDString("所选案卷未装盒", "VoucherVolumeBoxServiceImpl_2", "eafc-common"));
        }
        List<Long> boxIds = new ArrayList<>();
        for (DynamicObject volume : boxedVolumes) {
            long boxId = volume.getLong("eafc_box");
            // Files are loaded per volume, with one query for each boxed volume.
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                    new QFilter("eafc_volume_relationid", "=", volume.getLong("id")).toArray());
            List<Long> fileIds = new ArrayList<>();
            for (DynamicObject file : files) {
                // Only files still in the volume's box are emptied and unlinked; a file that sits
                // in another box stays there.
                if (file.getLong("eafc_box") == boxId) {
                    BoxUtil.emptyBox(file, new ArrayList<>());
                    fileIds.add(file.getLong("id"));
                }
            }
            // All loaded files are passed back, whether changed or not.
            VolumeUtil.syncBaseBillData(files);
            if (!fileIds.isEmpty()) {
                // Removes only this box's relation rows for those files, leaving any links to
                // other boxes in place.
                DeleteServiceHelper.delete(BILL_BOX, new QFilter[]{new QFilter("eafc_billid", "in", fileIds),
                        new QFilter("eafc_boxid", "=", boxId)});
            }
            // The box fields are cleared in memory, and the volumes are saved in one batch after
            // the loop.
            volume.set("eafc_box", 0L);
            volume.set("eafc_boxnumber", "");
            boxIds.add(boxId);
        }
        SaveServiceHelper.save(boxedVolumes.toArray(new DynamicObject[0]));
        // Counts are recomputed for every box that lost a volume.
        BoxUtil.updateBoxNum(boxIds);
        return result(true, null);
    }

    /**
     * Groups the files of each volume in a single query by eafc_volume_relationid, keyed by volume
     * id.
     */
    @Override
    public Map<Long, DynamicObjectCollection> getBaseBillMap(DynamicObject[] volumeObjs) {
        // The linked map keeps the caller's volume order, and every volume gets an entry even when
        // it has no files.
        Map<Long, DynamicObjectCollection> baseBillMap = new LinkedHashMap<>();
        if (volumeObjs == null || volumeObjs.length == 0) {
            return baseBillMap;
        }
        List<Long> volumeIds = new ArrayList<>();
        for (DynamicObject volume : volumeObjs) {
            volumeIds.add(volume.getLong("id"));
            baseBillMap.put(volume.getLong("id"), new DynamicObjectCollection());
        }
        // Sorted by eafc_volume_serial_no, so each collection follows in-volume order; the
        // returned rows carry only the listed fields.
        DynamicObjectCollection files = QueryServiceHelper.query(BASE_BILL,
                "id,eafc_volume_relationid,eafc_volume_serial_no,eafc_vouchernum,eafc_voucher_type,eafc_file_code,eafc_period,"
                        + "eafc_data_stauts,eafc_entity_status,eafc_pagecount",
                new QFilter("eafc_volume_relationid", "in", volumeIds).toArray(), "eafc_volume_serial_no");
        for (DynamicObject file : files) {
            DynamicObjectCollection volumeFiles = baseBillMap.get(file.getLong("eafc_volume_relationid"));
            // A row is added only when its volume id is one of the keys.
            if (volumeFiles != null) {
                volumeFiles.add(file);
            }
        }
        return baseBillMap;
    }

    /**
     * 逐卷检测：卷内各凭证字的凭证号（数字部分）从最小到最大须连续。每卷的断号写入该卷的 eafc_errmsg（无断号为空）
     */
    @Override
    public JSONObject checkBrokenNumber(DynamicObject[] volumeObjs, Map<Long, DynamicObjectCollection> baseBillMap) {
        // An empty JSON means either that no volume was given or that no gap was found.
        JSONObject result = new JSONObject();
        if (volumeObjs == null || volumeObjs.length == 0) {
            return result;
        }
        // A map built by the caller is reused as is; otherwise the files are queried here.
        Map<Long, DynamicObjectCollection> filesMap = baseBillMap != null ? baseBillMap : getBaseBillMap(volumeObjs);
        StringBuilder errors = new StringBuilder();
        for (DynamicObject volume : volumeObjs) {
            DynamicObjectCollection files = filesMap.get(volume.getLong("id"));
            // A volume missing from the map is checked as having no files, which yields no gap.
            String error = brokenNumbers(files == null ? new ArrayList<>() : files);
            // Set on the passed objects only; nothing here saves them.
            volume.set("eafc_errmsg", error);
            if (!error.isEmpty()) {
                // Each volume with gaps adds one line, prefixed by its eafc_eafc_volume value.
                appendLine(errors, StringUtil.defaultString(volume.getString("eafc_eafc_volume")) + ": " + error);
            }
        }
        return errorResult(result, errors);
    }

    /**
     * 合并检测：各卷的卷内凭证合在一起，按凭证字检测凭证号是否连续（可查出卷与卷之间的断号）
     */
    @Override
    public JSONObject checkBrokenNumber1(DynamicObject[] volumeObjs, Map<Long, DynamicObjectCollection> baseBillMap) {
        JSONObject result = new JSONObject();
        if (volumeObjs == null || volumeObjs.length == 0) {
            return result;
        }
        Map<Long, DynamicObjectCollection> filesMap = baseBillMap != null ? baseBillMap : getBaseBillMap(volumeObjs);
        // Files of all volumes go into one list, so numbers in different volumes fill each other's
        // gaps: 1 and 2 in one volume and 4 in another report only 3.
        List<DynamicObject> allFiles = new ArrayList<>();
        for (DynamicObject volume : volumeObjs) {
            DynamicObjectCollection files = filesMap.get(volume.getLong("id"));
            if (files != null) {
                allFiles.addAll(files);
            }
        }
        StringBuilder errors = new StringBuilder();
        // Produces one combined line without a volume prefix; appendLine ignores it when it is
        // empty.
        appendLine(errors, brokenNumbers(allFiles));
        return errorResult(result, errors);
    }

    /**
     * 各凭证字缺少的凭证号，如“记: 3,4”；没有断号时为空串
     */
    private static String brokenNumbers(List<DynamicObject> files) {
        // For each voucher type, a TreeSet keeps the sequence numbers sorted and unique; the
        // linked map keeps types in first-seen order for the output.
        Map<String, TreeSet<Long>> numbersByType = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            String voucherNum = file.getString("eafc_vouchernum");
            if (StringUtil.isBlank(voucherNum)) {
                continue;
            }
            // Only the numeric sequence of the parsed voucher number is used; values of zero or
            // below are ignored.
            long seq = VoucherNumParser.parse(voucherNum).getSeq();
            if (seq > 0) {
                // A blank voucher type is grouped under an empty key.
                numbersByType.computeIfAbsent(StringUtil.defaultString(file.getString("eafc_voucher_type")), k -> new TreeSet<>()).add(seq);
            }
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, TreeSet<Long>> entry : numbersByType.entrySet()) {
            List<String> missing = new ArrayList<>();
            Long previous = null;
            // Walks the sorted numbers and lists every value between neighbours: for 1, 2 and 5,
            // the step from 2 to 5 adds 3 and 4.
            for (Long seq : entry.getValue()) {
                if (previous != null) {
                    for (long gap = previous + 1; gap < seq; gap++) {
                        missing.add(String.valueOf(gap));
                    }
                }
                previous = seq;
            }
            if (!missing.isEmpty()) {
                // Types are joined with "; ", each rendered through the localised text, which by
                // default reads like 凭证字记断号: 3,4.
                if (result.length() > 0) {
                    result.append("; ");
                }
                result.append(String.format(ResManager.loadKDString("凭证字%s断号: %s", "VoucherVolumeBoxServiceImpl_3", "eafc-common"),
                        entry.getKey(), String.join(",", missing)));
            }
        }
        return result.toString();
    }

    private static JSONObject errorResult(JSONObject result, StringBuilder errors) {
        // Leaves the JSON untouched when no error text was collected.
        if (errors.length() > 0) {
            // 断号原因：检测项读 errStr，整理界面读 errMsg
            result.put("errStr", errors.toString());
            result.put("errMsg", errors.toString());
        }
        return result;
    }

    private static void appendLine(StringBuilder sb, String line) {
        // Blank text is skipped, and lines are separated with a newline.
        if (StringUtil.isBlank(line)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(line);
    }

    /**
     * 文件记下档案盒：盒、盒号、装盒状态（盒已上架为已上架，否则已装盒），实物状态为纸质（keepEntityStatus 时不改）
     */
    private static void putInBox(DynamicObject file, DynamicObject box, boolean keepEntityStatus) {
        // Changes the object in memory only; every caller saves it afterwards.
        file.set("eafc_box", box.getLong("id"));
        file.set("eafc_box_no", box.getString("eafc_box_num"));
        // The file's box status follows the box's shelved state at the moment of boxing.
        boolean shelved = EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(box.getString("eafc_box_status"));
        file.set("eafc_box_status", shelved ? EafcBaseBillConstant.BoxStatus.VAR_2.getValue()
                : EafcBaseBillConstant.BoxStatus.VAR_3.getValue());
        if (!keepEntityStatus) {
            file.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
        }
    }

    private static Comparator<DynamicObject> fileOrder() {
        // Period ascending with null periods last, then file code as text with null treated as
        // empty.
        return Comparator.comparing((DynamicObject file) -> file.getDate("eafc_period"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(file -> StringUtil.defaultString(file.getString("eafc_file_code")));
    }

    private static Comparator<DynamicObject> voucherOrder() {
        // Period with nulls last, then voucher type text, then the parsed numeric sequence, so 10
        // sorts after 9 and not after 1.
        return Comparator.comparing((DynamicObject voucher) -> voucher.getDate("eafc_period"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(voucher -> StringUtil.defaultString(voucher.getString("eafc_voucher_type")))
                .thenComparingLong(voucher -> VoucherNumParser.parse(voucher.getString("eafc_vouchernum")).getSeq());
    }

    private static DynamicObject loadBox(Object boxId) {
        // A null id returns null without a query; callers treat null as a missing box.
        return boxId == null ? null : BusinessDataServiceHelper.loadSingle(boxId, BOX);
    }

    private static String boxMissing() {
        return ResManager.loadKDString("档案盒不存在", "VoucherVolumeBoxServiceImpl_0", "eafc-common");
    }

    private static Map<String, Object> result(boolean success, String message) {
        // success is always present; message is added only when non-null.
        Map<String, Object> result = new HashMap<>();
        result.put(SUCCESS, success);
        if (message != null) {
            result.put(MESSAGE, message);
        }
        return result;
    }
}
