/*
 * Catalogues a quick archive record: it gives the records the archive covers archive numbers,
 * status, register data and expiry dates, then saves them and writes behavior logs. One instance
 * serves one QuickArchiveDto; the constructor derives the InspectInfo and loads the archive-org
 * map, and later calls reuse both. doArchiveNum() is the entry point. File records are paged in
 * groups of 1000 and followed to related bills, bank receipts and invoices, while volumes are
 * archived one at a time together with their files. Afterwards returnArchive resets the status of
 * records listed as failed, and any per-record numbering error clears the dto's success flag.
 */
package kd.eafc.collect.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBankReceiptConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 快速归档工具类
 */
public class QuickArchiveUtil {

    /**
     * Cache key handed to UUID.getNumber in initBillNo. It is protected, so subclasses in the
     * package tree can reuse the same key.
     */
    protected static final String BASEINFO_CACHE_KEY = "BaseinfoFormPluginNumber";
    /**
     * Static, so every instance shares the one distributed cache handle for the "eafc" region.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    private static final Log logger = LogFactory.getLog(QuickArchiveUtil.class);

    private String recordType = "";
    /**
     * The single input for a run. It supplies the record type, file, volume and fail id lists,
     * bill number and record date. It also receives setSuccess(false) whenever numbering one
     * record throws inside doArchiveNum.
     */
    private QuickArchiveDto archiveDto;
    /**
     * Built once in the constructor from the dto's record. Every numbering and volume step reads
     * the inspect user's display name from it.
     */
    private InspectInfo inspectInfo;
    /**
     * Per-instance cache of business type objects keyed by id, filled lazily by getBusinessById.
     * Repeated lookups for the same type within one run therefore load it only once.
     */
    private Map<Long, DynamicObject> businessAllMap = new HashMap<>();

    /**
     * Separator placed between the general archive number and the category part in
     * generatorArchiveNum.
     */
    public static final String VOLUME_ARCHIVE_DEX = "-";

    /**
     * Map of archive org id to general archive number, loaded once per instance. Lookups in
     * doArchiveNum use the Long id read from the bill's eafc_arcorg, and the value is cast to
     * String.
     */
    private Map<Object, Object> allArchiveOrg;
    /**
     * Builds a record bill number. The prefix is "DJ" followed by today's date as eight digits
     * (year, month, day, in the JVM's default time zone). That prefix, the cache key, the entity
     * "eafc_record_save" and the field "billno" are passed to UUID.getNumber, which produces the
     * final value.
     */
    public static String initBillNo() {
        String pre = "DJ";
        // A new formatter is created per call because SimpleDateFormat keeps internal state and
        // must not be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        return UUID.getNumber(pre + date, BASEINFO_CACHE_KEY, "eafc_record_save", "billno");
    }

    /**
     * Derives the inspection context from the dto's record. The record's billno becomes the batch
     * number, and the link is fixed to the archive link. The user is the localized name of the
     * record user, and org and book type come from the referenced objects' ids. Precondition: the
     * record and its eafc_record_user must be present, since both are dereferenced without checks.
     */
    public static InspectInfo getInspectInfo(QuickArchiveDto archiveDto) {
        DynamicObject baseInfo = archiveDto.getRecord();
        // 获取点验批次号
        String billno = baseInfo.getString("billno");

        // The record user reference; it is dereferenced immediately below, so an absent user
        // throws here rather than yielding an empty name.
        DynamicObject eafcRecordUser = baseInfo.getDynamicObject("eafc_record_user");
        InspectInfo isInfo = new InspectInfo();
        isInfo.setBatchNo(billno);
        isInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
        // The localized name object is converted with toString, so the stored inspect user is the
        // display text, not a user id.
        isInfo.setInspectUser(eafcRecordUser.getLocaleString("name").toString());
        // The dotted path reads the id of the referenced archive org directly from the record.
        isInfo.setOrg(baseInfo.getLong("eafc_arcorg.id"));
        isInfo.setBookTypeId(baseInfo.getLong("eafc_book_type.id"));
        return isInfo;
    }

    /**
     * The order of steps matters: the dto must be stored before getInspectInfo reads its record.
     * The archive-org map is loaded last and kept for all later numbering calls on this instance.
     */
    public QuickArchiveUtil(QuickArchiveDto archiveDto) {
        this.archiveDto = archiveDto;

        this.inspectInfo = QuickArchiveUtil.getInspectInfo(archiveDto);
        allArchiveOrg = ArchiveUtil.getAllArchiveOrg();
    }

    /**
     * Entry point. It resolves the manager field scheme and default category scheme, then
     * dispatches on the record type. "RECORD_TYPE_FILE" runs file cataloguing and
     * "RECORD_TYPE_VOLUME" runs volume cataloguing. Any other value runs neither branch, but
     * returnArchive still executes afterwards.
     */
    public void doArchiveNum() {
        // 获取档案管理字段方案
        QFilter managerFilter = new QFilter("eafc_combofield", "=", "1");
        DynamicObject managerType = BusinessDataServiceHelper.loadSingle("eafc_archive_manager_type", "id,number",
                new QFilter[] {managerFilter});
        managerType.getString("number");
        // 获取管理字段配置
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        managerHelper.defaultScheme();

        // 判断如果是文件归档
        if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
            // 文件归档
            updateFileArchiveNum(inspectInfo);
        } else if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
            // 案卷归档
            updateVolumeArchiveNum(inspectInfo);
        }

        // 归档后，数据退回
        returnArchive();

    }

    /**
     * Rolls back records that failed during this archive. When failed volumes exist, it reverts
     * volume status and then collects the base bills whose volume relation id points at a failed
     * volume. Otherwise it uses the dto's failed file ids. Those ids are processed in pages of
     * 1000, adjusting each file's data status and removing its behavior log entries.
     */
    private void returnArchive() {
        List<Long> failFileIds = new ArrayList<>();
        // The volume branch runs only when the failed volume list is non-null and non-empty. A
        // null or empty list goes straight to the file fallback below.
        if (archiveDto.getFailVolumeIds() != null && !archiveDto.getFailVolumeIds().isEmpty()) {
            //修改案卷状态
            DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume",
                "id,eafc_volume_stauts,modifytime", new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
            if (volumesLoad.length > 0) {
                // Only volumes whose status equals VAR_3 are changed, to VAR_2, with a fresh
                // modifytime. Volumes in any other status are passed to the update unchanged.
                Arrays.stream(volumesLoad).forEach(item -> {
                    if (EafcVolumeConstant.VolumeStauts.VAR_3.getValue()
                        .equals(item.get("eafc_volume_stauts"))) {
                        item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
                        item.set("modifytime", new Date());
                    }
                });
                SaveServiceHelper.update(volumesLoad);
                // 失败案卷id
                QFilter filterFile = new QFilter("eafc_volume_relationid", "in", archiveDto.getFailVolumeIds());
                // Replaces the empty list with the ids of every base bill whose
                // eafc_volume_relationid is one of the failed volumes. The limit -1 passed to
                // queryPrimaryKeys is combined with no ordering.
                failFileIds = CollectionUtil
                    .convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filterFile.toArray(), null, -1));
            }
        }
        // Fallback when the volume path produced nothing. For example, if no volume failed, or the
        // failed volumes hold no base bills, the dto's own failed file list is processed instead.
        // The two sources are never merged.
        if (failFileIds.isEmpty()) {
            failFileIds = archiveDto.getFailFileIds();
        }
        Map<String, Object> execParams = new HashMap<>();
        // Pages the ids 1000 at a time. The same params map is passed to every page, so values put
        // into it persist across pages.
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(failFileIds, 1000, execParams);
        execHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                // 文件
                String selectClumn = "id,eafc_file_code,eafc_volume_relationid,eafc_file_sign,eafc_basedatafield,eafc_book_type,org,eafc_uniqueid,"
                    + "eafc_business,eafc_entity_status,eafc_pagecount,eafc_data_stauts";
                // Loads only the columns the status decision and the later sync and behavior calls
                // need, not the full entity.
                QFilter idQf = new QFilter("id", "in", pageList);
                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill", selectClumn, idQf.toArray());

                // A page whose ids match no stored files is skipped without touching status or
                // logs.
                if (fileInfos == null || fileInfos.length <= 0) {
                    return;
                }
                // putIfAbsent keeps the first file of the first non-empty page. Later pages do not
                // overwrite it.
                execParams.putIfAbsent("first_file_obj", fileInfos[0]);
                // Both helpers are created once per page and reused for every file in it, rather
                // than once per file.
                BusinessTypeConfig btConfig = new BusinessTypeConfig();
                CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);

                for (DynamicObject file : fileInfos) {
                    long relVolumeId = file.getLong("eafc_volume_relationid");
                    // Only files currently in status VAR_4 are changed. Files in any other status
                    // are still synced and have their behavior removed, but their status stays as
                    // loaded.
                    if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(file.get("eafc_data_stauts"))) {
                        // A file still attached to a volume (non-zero relation id) is set to VAR_3
                        // without consulting its business type.
                        if (relVolumeId != 0) {
                            file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                        } else {
                            boolean isFileLevel = false;
                            DynamicObject businessTypeObj = file.getDynamicObject("eafc_business");
                            if (businessTypeObj != null) {
                                int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                                // Business type codes matching "DY", "HD" or "FP" in
                                // BusinessTypeConfig count as file-level without a scheme lookup.
                                isFileLevel = btConfig.isMatch(businessTypeCode, "DY") || btConfig.isMatch(businessTypeCode, "HD")
                                    || btConfig.isMatch(businessTypeCode, "FP");
                                if (!isFileLevel) {
                                    try {
                                        // For other types, the default category scheme's
                                        // management standard decides. An aggregation level equal
                                        // to AGGREG_LEVEL_BY_FILE makes the file file-level. A
                                        // missing standard, or a lookup that throws, leaves
                                        // isFileLevel false.
                                        ManagementStandard ms = cateHelper.defaultScheme()
                                            .getManagementStandard(businessTypeObj.getLong("id"));
                                        if (ms != null) {
                                            isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE
                                                .equals(ms.getAggregLevel());
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // File-level files go to VAR_3, others to VAR_2. For example, a
                            // detached file with no business type skips both checks above and ends
                            // as VAR_2.
                            file.set("eafc_data_stauts",
                                isFileLevel ? EafcBaseBillConstant.DataStauts.VAR_3.getValue()
                                    : EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                        }
                    }
                }
                // 更新凭证相关单据状态
                VolumeUtil.syncBaseBillData(fileInfos);
                // 删除行为日志
                BehaviorSaveService.deleteBehavior(fileInfos, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            }
        });
    }

    /**
     * Assigns archive numbers to a batch of records. Records are grouped by the key
     * org:book:business, and each new key marks that business type as in use. Each record then
     * gets its archive number, an expiry date derived from its storage period, and the inspect
     * user as register. Each group is synced once all its records are processed. A failure on one
     * record is logged and clears the dto's success flag, but the loop carries on with the next
     * record.
     */
    public void doArchiveNum(InspectInfo inspectInfo, DynamicObject volume, DynamicObject[] archiveObjs) {
        // 按照组织、账套、三级门类进行拆分
        Map<String, List<DynamicObject>> busMap = new HashMap<>();

        // The generator is built from the dto's archive type on every call. A caller that pages a
        // volume's files therefore creates one generator per page.
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl(archiveDto.getArchiveType());
        if (volume != null) {
            // The volume's own number is regenerated and set in memory each time this runs with a
            // volume. It is persisted only when volumeArchive finally updates the volume.
            String volumeArchiveNum = metaGen.generateArchiveNumVolume(volume);
            volume.set("eafc_archivenum", volumeArchiveNum);
        }

        // Grouping happens outside the try block. A record missing eafc_arcorg, eafc_book_type or
        // eafc_business therefore fails the whole call instead of only that record.
        for (DynamicObject dynamicObject : archiveObjs) {
            String orgId = ((DynamicObject)dynamicObject.get("eafc_arcorg")).getString("id");
            String bookId = ((DynamicObject)dynamicObject.get("eafc_book_type")).getString("id");
            DynamicObject businessType = (DynamicObject)dynamicObject.get("eafc_business");
            StringBuilder archiveNumKey = new StringBuilder();
            // Key example: org id 11, book id 22 and business type id 33 give "11:22:33". Records
            // sharing all three ids land in one list and are synced together.
            archiveNumKey.append(orgId).append(":").append(bookId).append(":").append(businessType.get("id"));
            List<DynamicObject> dynamicObjects = busMap.get(archiveNumKey.toString());
            if (null == dynamicObjects) {
                dynamicObjects = new ArrayList<>();
                dynamicObjects.add(dynamicObject);
                busMap.put(archiveNumKey.toString(), dynamicObjects);
                //更新三级门类使用数据
                updateBusinessTypeToUse(businessType);
            } else {
                dynamicObjects.add(dynamicObject);
            }
        }

        // 更新单据 相关单据及凭证数据
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : busMap.entrySet()) {
            List<DynamicObject> value = stringListEntry.getValue();
            DynamicObject firstValue = value.get(0);
            Long orgId = ((DynamicObject)firstValue.get("eafc_arcorg")).getLong("id");
            Long bookId = ((DynamicObject)firstValue.get("eafc_book_type")).getLong("id");
            Long businessId = ((DynamicObject)firstValue.get("eafc_business")).getLong("id");

            for (DynamicObject billObj : value) {
                try {
                    // 获取公共档号
                    String generalNum = (String)allArchiveOrg.get(billObj.getLong("eafc_arcorg.id"));
                    Long billId = billObj.getLong("id");

                    String period = null;
                    // When numbering inside a volume, every record uses the volume's period.
                    // Otherwise each record's own eafc_period is formatted as yyyy-MM.
                    if (volume != null) {
                        // 使用案卷 会计期间
                        period = DateUtils.format(volume.getDate("eafc_eafc_period"), "yyyy-MM");
                    } else {
                        // 单据 会计期间
                        period = DateUtils.format(billObj.getDate("eafc_period"), "yyyy-MM");
                    }
                    // 三级门类
                    DynamicObject businessType = (DynamicObject)billObj.get("eafc_business");
                    // A missing business type is raised as a business exception, which the catch
                    // below turns into a logged failure for this record only.
                    if (businessType == null) {
                        throw new KDBizException("billId:" + billId + ResManager.loadKDString(" 的三级门类为空", "QuickArchiveUtil_0",
                            "eafc-collect", new Object[0]));
                    }
                    // Re-reads the business type through the per-instance cache, so the full
                    // object with eafc_storage_period is available. An id of 0 yields null and
                    // fails the next step, which the catch absorbs.
                    businessType = getBusinessById(businessType.getLong("id"));

                    // 单据
                    String archiveNum = writeNum(volume, billObj, metaGen);
                    billObj.set("eafc_archivenum", archiveNum);

                    // 计算失效日期
                    Date fexpireTime = null;
                    // The period "YYYY-MM" becomes "YYYY-MM-01". Storage period "1" adds 10 years
                    // and "2" adds 30, so "1" with "YYYY-05" expires on the first of May ten years
                    // later. Any other value, such as a permanent period, leaves the expiry null.
                    if ("1".equals(businessType.get("eafc_storage_period").toString())) {
                        fexpireTime = getDateAfterYear(period + "-01", 10);
                    } else if ("2".equals(businessType.get("eafc_storage_period").toString())) {
                        fexpireTime = getDateAfterYear(period + "-01", 30);
                    }
                    // Always written, so a null result clears any expiry the record carried
                    // before.
                    billObj.set("eafc_fexpire_time", fexpireTime);

                    // 登记人
                    billObj.set("eafc_register", inspectInfo.getInspectUser());

                } catch (Exception e) {
                    // Logs at info level with the exception attached and continues. Only the
                    // shared success flag records that something failed.
                    logger.info("编目失败，", e);
                    archiveDto.setSuccess(false);
                }
            }

            //保存单据
            VolumeUtil.syncBaseBillData(value);

        }
    }

    /**
     * 获取用于归档的日期
     */
    private Date getPeriodDate(DynamicObject billObj) {
        // Picks the date the expiry is computed from. It returns null when the record or its
        // business type is absent, and otherwise prefers the record's own eafc_period. For
        // voucher-related business numbers, it takes the accounting period of the first linked
        // voucher. In every other case, it falls back to the creation time.
        if (null == billObj || null == billObj.getDynamicObject("eafc_business")) {
            return null;
        }
        Date period = billObj.getDate("eafc_period");
        if (null != period) {
            return period;
        }
        String busNum = billObj.getDynamicObject("eafc_business").getString("number");
        DynamicObject[] voucherBills = null;
        // isVoucherRelation decides whether to search for a linked voucher at all. Numbers it
        // rejects go straight to createtime.
        if (busNum != null && EafcCollectConstant.isVoucherRelation(busNum)) {
            // "DY" records are linked through eafc_voucher_bill by eafc_billid, and "HD" records
            // through eafc_voucher_bank_receipt by eafc_bankreceiptid. Both exclude links whose
            // voucher id is 0.
            if (busNum.equals("DY")) {
                QFilter qFilter = new QFilter("eafc_billid", "=", billObj.get("id"))
                    .and("eafc_voucherid", "!=", 0L);
                voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                    "id,eafc_voucherid", qFilter.toArray());
            } else if (busNum.equals("HD")) {
                QFilter qFilter = new QFilter("eafc_bankreceiptid", "=", billObj.get("id"))
                    .and("eafc_voucherid", "!=", 0L);
                voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                    "id,eafc_voucherid", qFilter.toArray());
            }
            // Covers voucher-related numbers other than "DY" and "HD", which leave voucherBills
            // null, as well as records with no voucher link.
            if (voucherBills == null || voucherBills.length == 0) {
                return billObj.getDate("createtime");
            }
            // Only the first link is used. When a record has several, the voucher depends on the
            // order the load returns.
            DynamicObject voucherBill = voucherBills[0];
            if (voucherBill == null || voucherBill.get("eafc_voucherid") == null) {
                return billObj.getDate("createtime");
            }
            // Loads the voucher by the stored id, and its eafc_period becomes the base date for
            // the expiry.
            DynamicObject voucherObj = BusinessDataServiceHelper
                .loadSingle(voucherBill.get("eafc_voucherid"), "eafc_voucher");
            return voucherObj.getDate("eafc_period");
        } else {
            return billObj.getDate("createtime");
        }
    }

    /**
     * 文件 逻辑编目
     */
    private void updateFileArchiveNum(InspectInfo inspectInfo) {
        String baseBillTable = "tk_eafc_base_bill";
        DynamicObjectType dt = EafcBaseBillConstant.DT;
        dt.getDBRouteKey();

        // The entity to load is resolved from the record's business number through the cached
        // business type config. The returned form id is reused for every page and as the
        // related-archive entity marker.
        String recordBusNum = archiveDto.getRecordBusNum();
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(recordBusNum);
        String recordEntity = businessTypeDto.getFormId();

        // The select string listing every field of the entity is computed once and reused for each
        // page load.
        String allFieldSql = EafcUtil.getAllFieldSql(recordEntity);

        Map<String, Object> paramMap = new HashMap<>();
        // File ids are processed 1000 per page. Every page runs the full sequence below
        // independently.
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(archiveDto.getFileIds(), 1000, paramMap);
        execHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] billObjArr = BusinessDataServiceHelper.load(recordEntity, allFieldSql,
                    new QFilter("id", "in", pageList).toArray());
                // Wrapped as a list so that failed ids can be filtered out and the rest handed on
                // as an array.
                List<DynamicObject> billObjs = Arrays.asList(billObjArr);
                if (billObjs.isEmpty()) {
                    return;
                }

                // These sets are recreated per page, so related records are collected and archived
                // only for the current page's files.
                Set<Long> relBillIds = new HashSet<>();
                Set<Long> relBankIds = new HashSet<>();
                Set<Long> relInvoiceIds = new HashSet<>();
                // Marks every failed file in the record log with VAR_3. This runs on each page
                // with the full failed list, so the same rows are written once per page.
                ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), archiveDto.getFailFileIds(),
                    EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
                // Removes failed files from this page, so only the remaining ones are numbered,
                // logged as VAR_2 and used for relation lookups.
                if (!archiveDto.getFailFileIds().isEmpty()) {
                    billObjs = billObjs.stream()
                        .filter(item -> !archiveDto.getFailFileIds().contains(item.getLong("id")))
                        .collect(Collectors.toList());
                }
                // The ids left after filtering. They drive both the VAR_2 log update and the
                // related-record lookup below.
                Long[] billIds = billObjs.stream().map(item -> item.getLong("id")).toArray(Long[]::new);
                ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), CollectionUtil.convertToLongList(billIds),
                    EafcArcRecordVolLogConstant.Status.VAR_2.getValue());
                if (!billObjs.isEmpty()) {
                    // Numbering runs first and syncs each group. The block below then sets status
                    // VAR_5, register time and register, recomputes the expiry from getPeriodDate,
                    // and syncs again. The register and expiry saved are therefore the values set
                    // here, not the ones doArchiveNum wrote.
                    doArchiveNum(inspectInfo, null, billObjs.toArray(new DynamicObject[0]));
                    // 更新状态及凭证相关单据数据
                    billObjs.forEach(item -> {
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", archiveDto.getRecordDate());
                        item.set("eafc_register", RequestContext.get().getUserName());
                        // Only entities whose type defines fpy_rel_archiveent get the marker.
                        // Setting a property the type lacks is avoided this way.
                        if (item.getDynamicObjectType().getProperty("fpy_rel_archiveent") != null) {
                            item.set("fpy_rel_archiveent", recordEntity);
                        }
                        String storagePeriod = item.getString("eafc_storage_period");
                        Date period = getPeriodDate(item);
                        item.set("eafc_fexpire_time",
                            ArchiveUtil.getExpireTimeByStoragePeriod(period, storagePeriod));
                    });
                    //保存单据
                    VolumeUtil.syncBaseBillData(billObjs);

                    // 保存行为日志
                    BehaviorSaveService.saveBehavior(billObjs.toArray(new DynamicObject[0]),
                        FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }
                // A voucher record ("PZ") pulls in related "DY" bills, "HD" bank receipts and "FP"
                // invoices. A "DY" record pulls in "FP" and "HD". Any other business number
                // collects nothing, so the three blocks below are skipped.
                if ("PZ".equals(recordBusNum)) {
                    ArcCollectionDataDto dataDto = BusRelationHelper
                        .getArcCollectionDataBatchView(Arrays.asList(billIds), "PZ", true, false);
                    List<ArcBaseDto> flagBaseDtoList = dataDto.getFlagBaseDtoList();
                    relBillIds.addAll(flagBaseDtoList.stream().filter(item -> "DY".equals(item.getBusinessType()))
                        .map(item -> item.getId()).collect(Collectors.toSet()));
                    relBankIds.addAll(flagBaseDtoList.stream().filter(item -> "HD".equals(item.getBusinessType()))
                        .map(item -> item.getId()).collect(Collectors.toSet()));
                    relInvoiceIds.addAll(flagBaseDtoList.stream()
                        .filter(item -> "FP".equals(item.getBusinessType())).map(item -> item.getId())
                        .collect(Collectors.toSet()));
                } else if ("DY".equals(recordBusNum)) {
                    ArcCollectionDataDto dataDto = BusRelationHelper
                        .getArcCollectionDataBatchView(Arrays.asList(billIds), "DY", true, false);
                    List<ArcBaseDto> flagBaseDtoList = dataDto.getFlagBaseDtoList();
                    relInvoiceIds.addAll(flagBaseDtoList.stream()
                        .filter(item -> "FP".equals(item.getBusinessType())).map(item -> item.getId())
                        .collect(Collectors.toSet()));
                    relBankIds.addAll(flagBaseDtoList.stream()
                        .filter(item -> "HD".equals(item.getBusinessType())).map(item -> item.getId())
                        .collect(Collectors.toSet()));
                }
                // Related bills are numbered through doArchiveNum without a volume, then given
                // VAR_5 status, register data, an expiry from getPeriodDate and the record entity
                // marker.
                if (!relBillIds.isEmpty()) {
                    DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,"
                            + "eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                            + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,"
                            + "eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                            + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,"
                            + "eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_billno,eafc_billname,eafc_scanbillno,eafc_amount,eafc_voucherorgnumber,eafc_voucherorgname,"
                            + "eafc_creater,eafc_settlementno,eafc_billtime,eafc_isrel_voucher,fpy_rel_archiveent",
                        new QFilter[] {new QFilter("id", "in", relBillIds)});
                    doArchiveNum(inspectInfo, null, billDyObjs);
                    Arrays.stream(billDyObjs).forEach(item -> {
                        item.set("eafc_data_stauts", EafcBillConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", archiveDto.getRecordDate());
                        item.set("eafc_register", RequestContext.get().getUserName());
                        String storagePeriod = item.getString("eafc_storage_period");
                        Date period = getPeriodDate(item);
                        item.set("eafc_fexpire_time",
                            ArchiveUtil.getExpireTimeByStoragePeriod(period, storagePeriod));
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
                    // 更新凭证相关单据数据
                    VolumeUtil.syncBaseBillData(billDyObjs);
                    // 保存行为日志
                    BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }
                // Related bank receipts get status, register data, expiry and the marker. Unlike
                // bills, they are not passed through doArchiveNum here, so this step gives them no
                // new archive number.
                if (!relBankIds.isEmpty()) {
                    DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,"
                            + "eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                            + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,"
                            + "eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                            + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,"
                            + "eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_bank_no,eafc_payeename,eafc_payeeaccount,eafc_payeebank,eafc_paymentname,eafc_paymentaccount,"
                            + "eafc_paymentbank,eafc_tradedate,eafc_tradetype,eafc_currencyfield,eafc_amount,eafc_abstract,eafc_tradeid,eafc_creditcode,eafc_delete,eafc_eafc_import_format,eafc_tradedate_date,fpy_recognition_type,eafc_isrel_voucher,fpy_rel_archiveent",
                        new QFilter[] {new QFilter("id", "in", relBankIds)});
                    Arrays.stream(billDyObjs).forEach(item -> {
                        item.set("eafc_data_stauts", EafcBankReceiptConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", archiveDto.getRecordDate());
                        item.set("eafc_register", RequestContext.get().getUserName());
                        String storagePeriod = item.getString("eafc_storage_period");
                        Date period = getPeriodDate(item);
                        item.set("eafc_fexpire_time",
                            ArchiveUtil.getExpireTimeByStoragePeriod(period, storagePeriod));
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
                    // 更新凭证相关单据数据
                    VolumeUtil.syncBaseBillData(billDyObjs);
                    // 保存行为日志
                    BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }
                // Related invoices get status, register data and the marker only. No expiry is
                // set, and they are written with a plain update instead of syncBaseBillData.
                if (!relInvoiceIds.isEmpty()) {
                    DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_"
                            + "amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,"
                            + "deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,"
                            + "invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_"
                            + "flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,"
                            + "eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,"
                            + "eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,"
                            + "eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,"
                            + "eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url",
                        new QFilter[] {new QFilter("id", "in", relInvoiceIds)});
                    Arrays.stream(billDyObjs).forEach(item -> {
                        item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", archiveDto.getRecordDate());
                        item.set("eafc_register", RequestContext.get().getUserName());
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
                    SaveServiceHelper.update(billDyObjs);
                    // 保存行为日志
                    BehaviorSaveService.saveBehavior(billDyObjs,
                        FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }

            }
        });
    }

    /**
     * 案卷类型批量编目
     */
    private void updateVolumeArchiveNum(InspectInfo inspectInfo) {
        // 点验记录
        ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(), archiveDto.getFailVolumeIds(),
            EafcArcRecordVolLogConstant.Status.VAR_3.getValue());

        // Each volume not on the failed list is archived on its own and logged as VAR_2 right
        // after. If volumeArchive throws, the loop stops, and later volumes are neither archived
        // nor logged.
        for (Long volumeId : archiveDto.getVolumeIds()) {
            if (archiveDto.getFailVolumeIds().contains(volumeId)) {
                continue;
            }
            volumeArchive(inspectInfo, volumeId);
            ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(), Collections.singletonList(volumeId),
                EafcArcRecordVolLogConstant.Status.VAR_2.getValue());
        }
    }

    /**
     * Archives a single volume. It loads the volume, sets its status to VAR_8 with recorder,
     * times, expiry and record number, and numbers its files page by page. It then processes the
     * related bills, bank receipts, custom category records and invoices, and saves the volume
     * last. A volume id that no longer exists is skipped silently.
     */
    private void volumeArchive(InspectInfo inspectInfo, Long volumeId) {
        String volumeFields = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,"
            + "eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,"
            + "eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,"
            + "eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,"
            + "eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,"
            + "eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,"
            + "eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode";

        DynamicObject[] volumeLoad = BusinessDataServiceHelper.load("eafc_volume", volumeFields, new QFilter("id", "=", volumeId).toArray());

        if (volumeLoad == null || volumeLoad.length == 0) {
            return;
        }
        DynamicObject volume = volumeLoad[0];

        // The volume's eafc_eafc_volume value is copied onto every base bill in it, as their
        // eafc_volume.
        String finalVolumeNum = volume.getString("eafc_eafc_volume");
        String storagePeriod = volume.getString("eafc_eafc_storage_period");

        // 二级门类 三级门类
        DynamicObject businessType3 = volume.getDynamicObject("eafc_eafc_business");
        DynamicObject bookType = volume.getDynamicObject("eafc_eafc_book_type");
        DynamicObject orgId = volume.getDynamicObject("eafc_arcorg");
        String recordBusNum = this.archiveDto.getRecordBusNum();
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(recordBusNum);
        // Falls back to an empty string when no business type config matches. Records below are
        // then marked with "" as their related-archive entity.
        String recordEntity = businessTypeDto == null ? "" : businessTypeDto.getFormId();

        // 获取案卷的时间
        Date period = volume.getDate("eafc_eafc_period");

        // 设置失效日期
        Date expireTime = ArchiveUtil.getExpireTimeByStoragePeriod(period, storagePeriod);

        // 设置案卷状态为 已归档
        volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        // Recorder is the inspect user's display name, while the register below is the current
        // request user.
        volume.set("eafc_record_person", inspectInfo.getInspectUser());
        volume.set("eafc_record_time", this.archiveDto.getRecordDate());
        volume.set("eafc_expire_time", expireTime);
        volume.set("eafc_record_no", this.archiveDto.getBillNo());// 记录点验号

        volume.set("eafc_register_time", this.archiveDto.getRecordDate());
        volume.set("eafc_register", RequestContext.get().getUserName());


        // 获取归档的档案
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);

        EafcUtil.getAllFieldSql(recordEntity);

        // Within this method, archiveDto names the local ArchiveRelationFileDto that shadows the
        // field. The field is reached as this.archiveDto, or QuickArchiveUtil.this.archiveDto
        // inside the anonymous class.
        List<Object> voucherOrOtherIds = new ArrayList<>(archiveDto.getVoucherOrOtherIds());
        Map<String, Object> paramMap = new HashMap<>();
        // The volume's related base bill ids are paged 1000 at a time. Each page is numbered
        // against this volume, so doArchiveNum uses the volume's period and
        // generateArchiveNumVolumeFile.
        DataPagerExecHelper<Object> execHelper = new DataPagerExecHelper<>(voucherOrOtherIds, 1000, paramMap);
        execHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start,
                int end) {
                DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"),
                    new QFilter("id", "in", pageList).toArray());
                if (baseBillDyObjs.length > 0) {
                    // 编目
                    doArchiveNum(inspectInfo, volume, baseBillDyObjs);
                    // Keeps the latest page's first record in the shared params map. Each page
                    // overwrites it.
                    params.put("first", baseBillDyObjs[0]);
                    // eafc_data_stauts 案卷状态批量数据更改状态
                    Arrays.stream(baseBillDyObjs).forEach(item -> {
                        item.set("eafc_data_stauts",
                            EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", QuickArchiveUtil.this.archiveDto.getRecordDate());
                        String storagePeriod1 = item.getString("eafc_storage_period");
                        Date period1 = getPeriodDate(item);
                        // Overwrites the expiry doArchiveNum derived from the volume's period with
                        // one based on getPeriodDate and the record's own storage period.
                        item.set("eafc_fexpire_time",
                            ArchiveUtil.getExpireTimeByStoragePeriod(period1, storagePeriod1));
                        item.set("eafc_register", RequestContext.get().getUserName());
                        item.set("eafc_volume", finalVolumeNum);
                    });
                    // 更新凭证相关单据数据
                    VolumeUtil.syncBaseBillData(baseBillDyObjs);
                    // 保存行为日志
                    DynamicObject[] finalBaseBillDyObjs = baseBillDyObjs;
                    // The behavior log is written on a pool thread that carries the request
                    // context, so it can finish after this method returns. The page start offset
                    // in the task name gives each page a distinct name.
                    ThreadPools.executeOnceIncludeRequestContext("volumeArchiveBehaviorLog_base_" + start, () -> {
                        BehaviorSaveService.saveBehavior(finalBaseBillDyObjs,
                            FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                    });
                }
            }
        });

        // Related bills are numbered without the volume, so they get file-style archive numbers,
        // unlike the base bills above.
        if (!archiveDto.getBillIds().isEmpty()) {
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,"
                    + "eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                    + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,"
                    + "eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                    + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,"
                    + "eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_billno,eafc_billname,eafc_scanbillno,eafc_amount,eafc_voucherorgnumber,eafc_voucherorgname,"
                    + "eafc_creater,eafc_settlementno,eafc_billtime,eafc_isrel_voucher,fpy_rel_archiveent",
                new QFilter[] {new QFilter("id", "in", archiveDto.getBillIds())});
            // Sync and status changes follow numbering. The expiry set below replaces the one
            // doArchiveNum computed.
            doArchiveNum(inspectInfo, null, billDyObjs);
            Arrays.stream(billDyObjs).forEach(item -> {
                item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", this.archiveDto.getRecordDate());
                String billStoragePeriod = item.getString("eafc_storage_period");
                Date billPeriod = getPeriodDate(item);
                item.set("eafc_fexpire_time",
                    ArchiveUtil.getExpireTimeByStoragePeriod(billPeriod, billStoragePeriod));
                item.set("eafc_register", RequestContext.get().getUserName());
                item.set("fpy_rel_archiveent", recordEntity);
            });
            // 更新凭证相关单据数据
            VolumeUtil.syncBaseBillData(billDyObjs);
            // 保存行为日志
            ThreadPools.executeOnceIncludeRequestContext("volumeArchiveBehaviorLog_bill", () -> {
                BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            });
        }
        // Related bank receipts get status, register data, expiry and the marker, but no archive
        // number in this step.
        if (!archiveDto.getBankIds().isEmpty()) {
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,"
                    + "eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                    + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,"
                    + "eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                    + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,"
                    + "eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_bank_no,eafc_payeename,eafc_payeeaccount,eafc_payeebank,eafc_paymentname,eafc_paymentaccount,"
                    + "eafc_paymentbank,eafc_tradedate,eafc_tradetype,eafc_currencyfield,eafc_amount,eafc_abstract,eafc_tradeid,eafc_creditcode,eafc_delete,eafc_eafc_import_format,eafc_tradedate_date,fpy_recognition_type,eafc_isrel_voucher,fpy_rel_archiveent",
                new QFilter[] {new QFilter("id", "in", archiveDto.getBankIds())});
            Arrays.stream(billDyObjs).forEach(item -> {
                item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", this.archiveDto.getRecordDate());
                String bankStoragePeriod = item.getString("eafc_storage_period");
                Date bankPeriod = getPeriodDate(item);
                item.set("eafc_fexpire_time",
                    ArchiveUtil.getExpireTimeByStoragePeriod(bankPeriod, bankStoragePeriod));
                item.set("eafc_register", RequestContext.get().getUserName());
                item.set("fpy_rel_archiveent", recordEntity);
            });
            // 更新凭证相关单据数据
            VolumeUtil.syncBaseBillData(billDyObjs);
            // 保存行为日志
            ThreadPools.executeOnceIncludeRequestContext("volumeArchiveBehaviorLog_bank", () -> {
                BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            });
        }
        // Records of the custom category entity are handled like bank receipts: status, register
        // data, expiry and marker, with no numbering.
        if (!archiveDto.getCusBusIds().isEmpty()) {
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("fpy_custom_catebus",
            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,"
                    + "eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,"
                    + "eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,"
                    + "eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,"
                    + "eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,"
                    + "eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,"
                    + "eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_currency,eafc_amount,eafc_billno,eafc_billname,fpy_rel_archiveent",
                new QFilter[] {new QFilter("id", "in", archiveDto.getCusBusIds())});
            Arrays.stream(billDyObjs).forEach(item -> {
                item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", this.archiveDto.getRecordDate());
                String cusStoragePeriod = item.getString("eafc_storage_period");
                Date cusPeriod = getPeriodDate(item);
                item.set("eafc_fexpire_time",
                    ArchiveUtil.getExpireTimeByStoragePeriod(cusPeriod, cusStoragePeriod));
                item.set("eafc_register", RequestContext.get().getUserName());
                item.set("fpy_rel_archiveent", recordEntity);
            });
            // 更新凭证相关单据数据
            VolumeUtil.syncBaseBillData(billDyObjs);
            // 保存行为日志
            ThreadPools.executeOnceIncludeRequestContext("volumeArchiveBehaviorLog_cusBus", () -> {
                BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            });
        }

        // Invoices get only status, register data and the marker, and are written with a plain
        // update instead of syncBaseBillData.
        if (!archiveDto.getInvoiceIds().isEmpty()) {
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice",
            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,"
                    + "buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,"
                    + "check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,"
                    + "receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,"
                    + "eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,"
                    + "eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,"
                    + "eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,"
                    + "fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url",
                new QFilter[] {new QFilter("id", "in", archiveDto.getInvoiceIds())});
            Arrays.stream(billDyObjs).forEach(item -> {
                item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", this.archiveDto.getRecordDate());
                item.set("eafc_register", RequestContext.get().getUserName());
                item.set("fpy_rel_archiveent", recordEntity);
            });
            SaveServiceHelper.update(billDyObjs);
            // 保存行为日志
            ThreadPools.executeOnceIncludeRequestContext("volumeArchiveBehaviorLog_invoice", () -> {
                BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            });
        }
        // The volume is saved after all related records. If an earlier step throws, its new
        // status, expiry and archive number are never persisted.
        SaveServiceHelper.update(volume);

    }

    /**
     * Writes one row to the numbering result table for a record, keyed by its unique id and the
     * inspection batch. A null exception stores status "1" with the success text. Otherwise it
     * stores status "2" with the exception's toString. Archive number, file code, file sign,
     * creation time and inspection org are copied in as well.
     */
    private void saveArchiveNumFail(InspectInfo inspectInfo, DynamicObject dynamicObject, Exception e) {
        // 保存到异常表
        DynamicObject failObject = BusinessDataServiceHelper.newDynamicObject("eafc_archivenum_fail");
        failObject.set("eafc_uniqueid", dynamicObject.get("eafc_uniqueid"));
        failObject.set("eafc_batchno", inspectInfo.getBatchNo());
        if (null == e) {
            failObject.set("eafc_result_status", "1");
            failObject.set("eafc_result_desc",
                ResManager.loadKDString("编目成功", "QuickArchiveUtil_1", "eafc-collect", new Object[0]));
        } else {
            failObject.set("eafc_result_status", "2");
            failObject.set("eafc_result_desc", e.toString());
        }
        failObject.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        failObject.set("eafc_file_code", dynamicObject.get("eafc_file_code"));
        failObject.set("eafc_file_sign", dynamicObject.get("eafc_file_sign"));
        failObject.set("createtime", new Date());
        failObject.set("org", inspectInfo.getOrg());

        SaveServiceHelper.save(new DynamicObject[] {failObject});
    }

    /**
     * Marks a business type as in use by setting eafc_fuseing to "1" and saving it. It reloads and
     * saves even when the flag is already set.
     */
    private static void updateBusinessTypeToUse(DynamicObject businessType) {
        QFilter qFilter = new QFilter("id", "=", businessType.get("id"));
        DynamicObject updateBusinessType = BusinessDataServiceHelper.loadSingle("eafc_business_type",
            "id,eafc_fuseing", new QFilter[] {qFilter});
        updateBusinessType.set("eafc_fuseing", "1");
        SaveServiceHelper.save(new DynamicObject[] {updateBusinessType});

    }

    /**
     * 写入档号 长归档号
     */
    public String writeNum(DynamicObject volumeObj, DynamicObject billObj, ICustomArcMetaGen metaGen) {
        // With no volume, the generator keys the number by the record's entity name. The number is
        // written onto the record before saveArchiveNumFile receives it. With a volume, the number
        // is only computed, and the caller sets it on the record.
        String archiveNum = null;
        // 没有案卷
        if (volumeObj == null) {
            String entityId = billObj.getDataEntityType().getName();
            // 生成档案自定义的档案编号
            archiveNum = metaGen.generateArchiveNumFile(entityId, billObj);
            // 设置回填档号
            billObj.set("eafc_archivenum", archiveNum);
            // 保存档号
            metaGen.saveArchiveNumFile(entityId, billObj);
        } else {
            // 档号
            archiveNum = metaGen.generateArchiveNumVolumeFile(volumeObj, billObj);
        }
        return archiveNum;
    }

    /**
     * Builds a long archive number as generalNum, then "-", then archive type, category and
     * business numbers, year and retention code joined by "·". Storage period "1" gives D10, "2"
     * gives D30 and anything else gives Y. For example, general "G01", type "K", category "C1",
     * business "PZ", period "YYYY-MM" and storage "1" give "G01-K·C1·PZ·YYYY·D10".
     */
    private static StringBuilder generatorArchiveNum(String storagePeriod, DynamicObject businessType,
        String generalNum, String period) {
        StringBuilder archiveNum = new StringBuilder(generalNum);
        if ("1".equals(storagePeriod)) {
            storagePeriod = "D10";
        } else if ("2".equals(storagePeriod)) {
            storagePeriod = "D30";
        } else {
            storagePeriod = "Y";
        }
        String businessNum = businessType.getString("number");
        String categoryNum = businessType.getString("eafc_category.number");
        String archiveTypeNum = businessType.getString("eafc_category.eafc_archivetype.number");
        // The year is the first four characters of the period, so the period must be at least four
        // characters long.
        String year = period.substring(0, 4);
        String arcNum = archiveTypeNum + "·" + categoryNum + "·" + businessNum;
        archiveNum.append(VOLUME_ARCHIVE_DEX).append(arcNum).append("·").append(year).append("·")
            .append(storagePeriod);
        return archiveNum;
    }

    /**
     * Parses a yyyy-MM-dd string and adds the given number of years by setting the calendar year
     * field. The lenient calendar rolls an invalid day forward. For example, the 29th of February
     * plus 10 years into a non-leap year becomes the 1st of March. Unparseable input is logged and
     * returns null.
     */
    public static Date getDateAfterYear(String date, int year) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date parse;
        try {
            Calendar now = Calendar.getInstance();
            parse = sdf.parse(date);
            now.setTime(parse);
            now.set(Calendar.YEAR, now.get(Calendar.YEAR) + year);
            return now.getTime();
        } catch (ParseException e) {
            logger.error("getDateAfterYear error", e);
        }
        return null;
    }

    /**
     * Returns null for id 0 without a lookup. Other ids are loaded from the platform cache once
     * and then served from businessAllMap. A null load result is not stored, so the next call
     * tries again. A null id throws, because comparing it with 0 unboxes it.
     */
    protected DynamicObject getBusinessById(Long id) {
        if (id == 0) {
            return null;
        }

        return businessAllMap.computeIfAbsent(id,
            k -> BusinessDataServiceHelper.loadSingleFromCache(id, "eafc_business_type"));
    }

}
