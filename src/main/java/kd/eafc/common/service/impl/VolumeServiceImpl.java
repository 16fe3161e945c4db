/*
 * Keeps volumes consistent with their member files in eafc_base_bill. It moves files out of
 * volumes, refreshes volume totals and serial order, gives volume numbers to whole batches, and
 * assigns book numbers within a period. updateVolumeInfo is the follow-up after membership
 * changes: it renumbers files from 1 and recomputes totals through fillFileInfo, which
 * updateVolumeFileInfo also uses. Volume numbers are delegated to CustomArcMetaGenImpl.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 案卷服务。
 */
public class VolumeServiceImpl implements IVolumeService {

    private static final String VOLUME = "eafc_volume";
    private static final String BASE_BILL = "eafc_base_bill";

    @Override
    public List<Object> splitFileAndBook(Collection<Long> fileIds) {
        // When no status is given, the default target status is DataStauts.VAR_2.
        return splitFileAndBook(fileIds, EafcBaseBillConstant.DataStauts.VAR_2.getValue());
    }

    /**
     * 在案卷中、未归档、所在案卷也未归档的文件移出案卷并置为给定状态；其余文件不动。移出后重排各案卷的卷内顺序号并刷新案卷信息
     */
    @Override
    public List<Object> splitFileAndBook(Collection<Long> fileIds, String dataStatus) {
        if (fileIds == null || fileIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter("id", "in", new ArrayList<>(fileIds)).toArray());
        // A relation id of 0 means the file is in no volume, so it is left out of the volume
        // lookup.
        Set<Long> volumeIds = Arrays.stream(files).map(file -> file.getLong("eafc_volume_relationid"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        Set<Long> archivedVolumeIds = new HashSet<>();
        if (!volumeIds.isEmpty()) {
            // Only referenced volumes in status VolumeStauts.VAR_8 are loaded; their files are
            // left in place.
            for (DynamicObject volume : BusinessDataServiceHelper.load(VOLUME, "id,eafc_volume_stauts", new QFilter[]{
                    new QFilter("id", "in", volumeIds),
                    new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue())})) {
                archivedVolumeIds.add(volume.getLong("id"));
            }
        }
        List<DynamicObject> splitFiles = new ArrayList<>();
        Set<Long> leftVolumeIds = new LinkedHashSet<>();
        for (DynamicObject file : files) {
            long volumeId = file.getLong("eafc_volume_relationid");
            // A file is skipped when it is in no volume, when its volume is in VAR_8, or when its
            // own status is DataStauts.VAR_5.
            if (volumeId == 0L || archivedVolumeIds.contains(volumeId)
                    || EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(file.getString("eafc_data_stauts"))) {
                continue;
            }
            VolumeUtil.clearFileVolumeInfo(file);
            file.set("eafc_data_stauts", dataStatus);
            splitFiles.add(file);
            // LinkedHashSet keeps the first-seen order of volumes and lists each volume once,
            // however many files leave it.
            leftVolumeIds.add(volumeId);
        }
        // The returned ids are those reported by syncBaseBillData, not the requested ids. Only
        // volumes that lost files are renumbered and refreshed.
        List<Object> successPkIds = VolumeUtil.syncBaseBillData(splitFiles);
        updateVolumeInfo(new ArrayList<>(leftVolumeIds));
        return successPkIds;
    }

    @Override
    public void updateVolumeFileInfo(CategoryScheme categoryScheme, DynamicObject[] fileObjs, DynamicObject volumeObj,
                                     DynamicObject arcOrgObj, DynamicObject bookTypeObj, DynamicObject businessObj) {
        // Standard defaults fill only blank fields, and the catalogue number is set only while it
        // is 0, so values already entered are kept.
        ManagementStandard standard = categoryScheme == null || businessObj == null ? null
                : categoryScheme.getManagementStandard(businessObj.getLong("id"));
        if (standard != null) {
            setIfBlank(volumeObj, "eafc_eafc_storage_period", standard.getStoragePeriod());
            setIfBlank(volumeObj, "eafc_eafc_encrypt_type", standard.getEncryptType());
            setIfBlank(volumeObj, "eafc_eafc_open_log", standard.getOpenLog());
            if (volumeObj.getLong("eafc_catalogue") == 0L) {
                volumeObj.set("eafc_catalogue", standard.getCatalogueNum());
            }
        }
        // When no files are given, the volume's current files are loaded by its primary key; a
        // given array is copied so sorting does not reorder the caller's array.
        List<DynamicObject> files = fileObjs != null ? new ArrayList<>(Arrays.asList(fileObjs)) : volumeFiles(volumeObj.getPkValue());
        files.sort(Comparator.comparingInt(file -> file.getInt("eafc_volume_serial_no")));
        fillFileInfo(volumeObj, files);
    }

    /**
     * 未编案卷号的案卷按归档组织、账簿、业务类型依次编号（同批已取的号不再使用）
     */
    @Override
    public void updateVolumesNumInfo(DynamicObject[] volumeObjs) {
        if (volumeObjs == null) {
            return;
        }
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // Each group's list holds every number used in this batch, existing ones included. If
        // volume A already has 0002 and B in the same group is blank, B is generated with 0002
        // marked as taken.
        Map<String, List<String>> takenNums = new LinkedHashMap<>();
        for (DynamicObject volumeObj : volumeObjs) {
            // Null parts appear as "null" in the key, so volumes missing the same field are still
            // grouped together.
            String groupKey = pk(volumeObj.get("eafc_arcorg")) + "_" + pk(volumeObj.get("eafc_eafc_book_type")) + "_"
                    + pk(volumeObj.get("eafc_eafc_business"));
            List<String> taken = takenNums.computeIfAbsent(groupKey, key -> new ArrayList<>());
            String volumeNum = volumeObj.getString("eafc_eafc_volume");
            if (StringUtil.isBlank(volumeNum)) {
                volumeNum = metaGen.generateVolumeNum(volumeObj, null, taken);
                volumeObj.set("eafc_eafc_volume", volumeNum);
            }
            taken.add(volumeNum);
        }
    }

    /**
     * 案卷所在期间（归档组织、账簿、业务类型、年度、月/季/半年）的各案卷：未填册号的补最小未用册号，总册数为期间内（作废外）的案卷数。
     * 同期间其他已存案卷随之保存；传入的案卷由调用方保存
     */
    @Override
    public void updateVolumesBookInfo(DynamicObject[] volumeObjs, boolean includeSelf) {
        if (volumeObjs == null || volumeObjs.length == 0) {
            return;
        }
        // The passed volumes' ids are excluded from the stored rows, so each passed volume is
        // counted once, in its in-memory form.
        Set<Object> givenIds = Arrays.stream(volumeObjs).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        Map<String, List<DynamicObject>> periodGroups = new LinkedHashMap<>();
        Map<String, QFilter> periodFilters = new LinkedHashMap<>();
        for (DynamicObject volumeObj : volumeObjs) {
            // Volumes with no year or business get no period filter and are neither numbered nor
            // counted.
            QFilter periodFilter = periodFilter(volumeObj);
            if (periodFilter == null) {
                continue;
            }
            // The filter's string form is the group key, so volumes with the same org, book,
            // business, year and cycle share one group.
            String key = periodFilter.toString();
            periodFilters.putIfAbsent(key, periodFilter);
            periodGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(volumeObj);
        }
        for (Map.Entry<String, QFilter> period : periodFilters.entrySet()) {
            List<DynamicObject> members = new ArrayList<>();
            List<DynamicObject> others = new ArrayList<>();
            for (DynamicObject stored : BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                    period.getValue().toArray(), "id")) {
                // Stored period volumes that were not passed in are loaded ordered by id; they are
                // both numbered and saved here.
                if (!givenIds.contains(stored.getPkValue())) {
                    members.add(stored);
                    others.add(stored);
                }
            }
            // When includeSelf is false, the passed volumes are neither numbered nor counted in
            // the total.
            if (includeSelf) {
                members.addAll(periodGroups.get(period.getKey()));
            }
            // Books already in use seed the set. Each blank volume takes the smallest unused book
            // and adds it to the set: with books 1 and 3 used, two blank volumes get 2 and then 4.
            Set<String> takenBooks = members.stream().filter(item -> item.getInt("eafc_book") != 0)
                    .map(item -> String.valueOf(item.getInt("eafc_book"))).collect(Collectors.toSet());
            // Total is the stored volumes plus, when includeSelf is set, the passed ones: 3 stored
            // plus 2 passed show 共5册.
            int total = members.size();
            for (DynamicObject member : members) {
                if (member.getInt("eafc_book") == 0) {
                    String book = CategoryManagerHelper.complementNumNoCover(takenBooks, 1);
                    takenBooks.add(book);
                    member.set("eafc_book", Integer.parseInt(book));
                }
                member.set("eafc_book_total", total);
                member.set("eafc_book_show", String.format(ResManager.loadKDString("第%s册", "VolumeServiceImpl_0", "eafc-common"),
                        member.getInt("eafc_book")));
                member.set("eafc_book_total_show", String.format(ResManager.loadKDString("共%s册", "VolumeServiceImpl_1", "eafc-common"),
                        total));
            }
            // Only the stored volumes are saved here; the passed volumes are changed in memory for
            // the caller to save.
            if (!others.isEmpty()) {
                SaveServiceHelper.save(others.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 案卷所在期间的已存案卷（作废外）：同归档组织、账簿、业务类型、年度，及业务的期间字段（月、季度或半年）
     */
    private static QFilter periodFilter(DynamicObject volumeObj) {
        Date year = volumeObj.getDate("eafc_year");
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", volumeObj.get("eafc_eafc_business"));
        if (year == null || business == null) {
            return null;
        }
        // Year bounds come from VolumeUtil, and volumes in status VolumeStauts.VAR_9 are excluded.
        Date[] range = VolumeUtil.getDateYearStartAndEnd(year);
        QFilter filter = new QFilter("eafc_arcorg", "=", pk(volumeObj.get("eafc_arcorg")))
                .and("eafc_eafc_book_type", "=", pk(volumeObj.get("eafc_eafc_book_type")))
                .and("eafc_eafc_business", "=", business.getPkValue())
                .and("eafc_volume_stauts", "!=", EafcVolumeConstant.VolumeStauts.VAR_9.getValue())
                .and("eafc_year", ">=", range[0]).and("eafc_year", "<=", range[1]);
        String cycleKey = CategoryManagerHelper.getCycleKey(business.getDynamicObject("eafc_category"), business);
        String cycleVal = volumeObj.getString(cycleKey);
        // The cycle condition is added only when the volume has a value in its cycle field;
        // otherwise the whole year counts as one period.
        if (StringUtil.isNotBlank(cycleVal)) {
            filter.and(cycleKey, "=", cycleVal);
        }
        return filter;
    }

    /**
     * 重排卷内顺序号（按原顺序从 1 起连续），并按卷内文件刷新案卷的件数、页数、起止日期与凭证号范围
     */
    @Override
    public void updateVolumeInfo(List<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter("id", "in", new ArrayList<>(volumeIds)).toArray());
        for (DynamicObject volume : volumes) {
            List<DynamicObject> files = volumeFiles(volume.getPkValue());
            // Files are sorted by their current serial and renumbered from 1: serials 1, 3, 4
            // become 1, 2, 3, and only files whose number changed are synced.
            files.sort(Comparator.comparingInt(file -> file.getInt("eafc_volume_serial_no")));
            List<DynamicObject> renumbered = new ArrayList<>();
            int serial = 0;
            for (DynamicObject file : files) {
                serial++;
                if (file.getInt("eafc_volume_serial_no") != serial) {
                    file.set("eafc_volume_serial_no", serial);
                    renumbered.add(file);
                }
            }
            VolumeUtil.syncBaseBillData(renumbered);
            fillFileInfo(volume, files);
        }
        // All volumes are saved once after the loop; a volume with no files ends with zero counts.
        SaveServiceHelper.save(volumes);
    }

    private static List<DynamicObject> volumeFiles(Object volumeId) {
        // A null or "0" id, as on a volume not yet saved, gives no files without querying.
        if (volumeId == null || "0".equals(volumeId.toString())) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter("eafc_volume_relationid", "=", volumeId).toArray())));
    }

    /**
     * 件数、页数、附件数、业务起止日期、凭证号范围（文件按卷内顺序）
     */
    private static void fillFileInfo(DynamicObject volume, List<DynamicObject> files) {
        int pages = 0;
        int attachments = 0;
        for (DynamicObject file : files) {
            // Page and attachment counts are summed over the files; the bill number range and
            // start and end dates come from VolumeUtil.getBillRange over the files in the order
            // given.
            pages += file.getInt("eafc_pagecount");
            attachments += file.getInt("eafc_attachment_count");
        }
        volume.set("eafc_filecount", files.size());
        volume.set("eafc_pagecount", pages);
        volume.set("eafc_attachmentcount", attachments);
        JSONObject range = VolumeUtil.getBillRange(files.toArray(new DynamicObject[0]), false);
        volume.set("eafc_billnumrange", range.getString("billnumrange"));
        volume.set("eafc_billdatestart", range.getDate("startTime"));
        volume.set("eafc_billdateend", range.getDate("endTime"));
    }

    private static void setIfBlank(DynamicObject obj, String field, String value) {
        // The value is set only when the field is blank and the value is non-blank, so an existing
        // entry is never replaced.
        if (StringUtil.isBlank(obj.getString(field)) && StringUtil.isNotBlank(value)) {
            obj.set(field, value);
        }
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
