/*
 * Runs as a server-side operation plugin for volume (案卷) entities: it adds a validator, has the
 * bill's fields loaded, and then branches on the operation key at three stages. Inside the
 * transaction, save fills in defaults, references, name and period text, then regenerates volume
 * and book numbers. Delete releases box space, resets the volume's file cards and clears cached
 * volume numbers. Reverse archive first checks that every file is archived, then reverses per
 * archive org and business pair, while remove_box detaches volumes and their files from boxes and
 * writes one log per box. At transaction end, save stores volume numbers and delete renumbers book
 * orders and drops serials; after the transaction, save (only when the init flag is set) and
 * delete write rows to the operation log entity.
 */
package kd.eafc.collect.opplugin.sort;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.FpyVolumeOperateConstant;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.dto.category.VolumeGenDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.DoReverseArchiveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang.StringUtils;

public class VoucherVolumeOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(VoucherVolumeOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added for every operation this plugin is bound to, so it runs before
        // any of the branches below.
        e.addValidator(new VoucherVolumeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType billEntityType = this.billEntityType;
        // The handlers below read fields such as eafc_box, eafc_arcorg, eafc_year and
        // eafc_eafc_volume from each entity, so they rely on the properties requested here.
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Operation keys are matched as literal strings; any other key passes through this method
        // without extra work.
        if ("save".equals(optKey)) {
            //保存案卷逻辑处理
            doSave(dataEntities);
        } else if ("delete".equals(optKey)) {
            //删除案卷逻辑处理
            doDelete(dataEntities);
        } else if ("reverse_archive".equals(optKey)) {
            // 反归档主动校验
            for (DynamicObject volume : dataEntities) {
                // Every volume is checked before any reversal starts, so one volume holding a
                // non-archived file throws and stops the whole batch before anything is reversed.
                Long volumeId = volume.getLong("id");
                // 检查是否所有文件都处于已归档状态
                if (!ArchiveMgmtStatusServiceHelper.isAllFilesArchived(volumeId)) {
                    // 查询非归档文件档号并拼接
                    List<String> nonArchivedNums = ArchiveMgmtStatusServiceHelper.getNonArchivedFileNames(volumeId);
                    // When no file numbers come back, the hint is empty and the message ends with
                    // the generic advice only.
                    String hint = nonArchivedNums.isEmpty() ? "" :
                        "，非归档文件档号：" + String.join("、", nonArchivedNums);
                    throw new KDBizException("案卷内存在非已归档状态的文件，无法执行反归档操作" + hint
                        + "，请先完成相关审批流程后再操作。");
                }
            }

            // One service instance is shared by all groups of this call.
            DoReverseArchiveService service = new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_1);
            //先按归档组织和业务类型分组，再循环调反归档
            Map<Map.Entry<DynamicObject, DynamicObject>, List<DynamicObject>> grouped = Arrays.stream(dataEntities).collect(
                Collectors.groupingBy(volumeObj -> new AbstractMap.SimpleEntry<>(volumeObj.getDynamicObject("eafc_arcorg"), volumeObj.getDynamicObject("eafc_eafc_business"))));
            // Volumes were grouped by the pair (archive org, business type) held in a SimpleEntry,
            // so doReverse gets one array per pair; for example five volumes over two orgs with
            // one business each lead to two calls.
            grouped.forEach((groupKey, volumes) -> {
                service.doReverse(volumes.toArray(new DynamicObject[0]));
            });
        } else if ("four_inspect".equals(optKey)) {
            // All entities are handed over in one call; the inspection logic lives in
            // AbstractFourInspect.
            AbstractFourInspect.startHandleInspect(dataEntities);
        }else if ("remove_box".equals(optKey)){
            removeBox(dataEntities);
        }else if ("quick_reverse_archive".equals(optKey)){
            // Unlike reverse_archive, this path reloads the volumes by id from eafc_volume and
            // reverses them in a single call, with no archived-file check and no grouping; the Set
            // removes duplicate ids.
            Set<Long> ids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] validVolumes = BusinessDataServiceHelper.load(
                    ids.toArray(),EntityMetadataCache.getDataEntityType("eafc_volume")
            );
            // Guards against a null or empty load result, in which case nothing is reversed.
            if (validVolumes != null && validVolumes.length > 0){
                DoReverseArchiveService service = new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_1);
                service.doReverse(validVolumes);
            }
        }
    }

    /**
     * 移除关联的档案盒信息
     * @param dataEntities
     */
    private void removeBox(DynamicObject[] dataEntities) {
        // 处理volume数据
        // 存放 <档案盒pk,多个案卷数据>
        Map<Long, List<DynamicObject>> boxId2VolumeObjListMap = new HashMap<>();
        // Each volume goes through the same steps: it is recorded under its box id for logging,
        // its slot in the box is released, its box fields are cleared, and its files are reset.
        for (DynamicObject volumeObj : dataEntities) {
            Long boxId = volumeObj.getLong("eafc_box");
            // Volumes that share a box end up in one list, so the log step below writes one batch
            // per box.
            List<DynamicObject> dynamicObjectList = boxId2VolumeObjListMap.computeIfAbsent(boxId, k -> new ArrayList<>(16));
            dynamicObjectList.add(volumeObj);
            //处理盒案卷数据
            BoxUtil.updateBoxBeforeVolumeDel(boxId, volumeObj.getLong("id"));
            volumeObj.set("eafc_box", 0L);
            volumeObj.set("eafc_boxnumber"," ");
            volumeObj.set("eafc_boxcount",0L);
            volumeObj.set("fpy_box_user",null);
            volumeObj.set("fpy_box_date",null);
            volumeObj.set("fpy_box_serial",0);

            // Finds every file card whose eafc_volume_relationid points at this volume.
            QFilter filter = new QFilter("eafc_volume_relationid", "in", volumeObj.getPkValue());
            List<Long> fileIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    filter.toArray(), null, -1));

            QFilter qFilter = new QFilter("id","in",fileIds);
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                                EafcUtil.getAllFieldSql("eafc_base_bill"),
                            qFilter.toArray());
            // The file side of the unbinding: box link and box number are cleared and the box and
            // file status codes are set.
            Arrays.stream(baseBills).forEach(billObj -> {
                billObj.set("eafc_box",0L);
                billObj.set("eafc_box_no","");
                billObj.set("eafc_box_status","1");
                billObj.set("eafc_file_status","3");
            });
            // The changed file cards are written here, one volume at a time, while the volumes
            // themselves are saved once after the loop.
            VolumeUtil.syncBaseBillData(baseBills);
        }
        // One update call persists the cleared box fields of all volumes.
        SaveServiceHelper.update(dataEntities);
        //集合写一批日志
        boxId2VolumeObjListMap.forEach((boxId,dynamicObjects) -> {
            // The box id was captured before it was cleared, so the box can still be loaded here
            // and logged together with every volume that left it.
            DynamicObject boxObject = BusinessDataServiceHelper.loadSingleFromCache(boxId, "eafc_voucher_soft_box");
            PaperDocLogSaveHelper.batchSaveLog(boxObject,OrganizationWayEnum.UNBIND_BOX_NUMBER,dynamicObjects.toArray(new DynamicObject[0]));
        });
    }

    /**
     * 删除案卷
     * 1.释放关联档案盒内空间
     * 2.修改对应文件卡片的数据状态
     * @param dataEntities
     */
    private void doDelete(DynamicObject[] dataEntities) {
        // Each volume releases its box slot first and then reverts its file cards; cached volume
        // numbers are cleared for the whole batch afterwards.
        for (DynamicObject volumeDyObj : dataEntities) {
            Long boxId = volumeDyObj.getLong("eafc_box");
            // A box id of 0 means the volume sits in no box, so there is no space to release.
            if(boxId != 0){
                BoxUtil.updateBoxBeforeVolumeDel(boxId, volumeDyObj.getLong("id"));
            }
            QFilter filter = new QFilter("eafc_volume_relationid", "in", volumeDyObj.getPkValue());
            List<Long> fileIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    filter.toArray(), null, -1));
            // A volume with no related files skips the file update.
            if (!fileIds.isEmpty()) {
                try {
                    // EafcVolumeException is rethrown as KDBizException with the same message, so
                    // the delete fails with that text.
                    VolumeUtil.splitFileAndBookNotSupport(fileIds, EafcBaseBillConstant.DataStauts.VAR_2.getValue(),false);
                } catch (EafcVolumeException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // 清理案卷关联的流水号缓存
        removeVolumesNumInfo(dataEntities);

    }

    /**
     * 执行保存案卷操作
     *
     * @param dataEntities
     */
    private void doSave(DynamicObject[] dataEntities) {
        // The entity type is only used to turn combo values into their display text below.
        DynamicObjectType dt = EafcVolumeConstant.DT;
        // The operation option is read at the end of this method for the NO_UPDATE_BOOK_NUM
        // variable.
        OperateOption option = this.getOption();
        //默认分类方案ID为0L
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(0L, 0L);
        // The default category scheme is obtained once and shared by every volume in the batch.
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        IVolumeService volumeService = new VolumeServiceImpl();
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // Each volume is prepared on its own; serial numbers and book orders are then filled for
        // the whole batch after the loop.
        for (DynamicObject volumeObj : dataEntities) {
            String entityName = volumeObj.getDynamicObjectType().getName();
            Long volumeId = (Long) volumeObj.getPkValue();
            // Only volumes not yet in the database get the creator and creation time, so saving an
            // existing volume again keeps its original values.
            boolean billExists = QueryServiceHelper.exists(entityName, volumeId);
            if (!billExists) {
                volumeObj.set("eafc_volume_user", RequestContext.get().getUserName());
                volumeObj.set("eafc_volume_time", new Date());
            }
            // The status is read before any field is changed and decides later whether file info
            // is refreshed.
            String volumeStatus = volumeObj.getString("eafc_volume_stauts");

            // eafc_arcorg may hold an object or an id; QueryUtil turns it into an object either
            // way.
            DynamicObject arcOrgObj = QueryUtil.getDynamicObjectOrId("eafc_arc_org", volumeObj.get("eafc_arcorg"));
            new QFilter("eafc_arcorg", "=", arcOrgObj.getPkValue());

            Date yearDate = volumeObj.getDate("eafc_year");
            String weekYear = DateUtils.format(yearDate, "yyyy");
            //重置单据状态为暂存
            volumeObj.set("billstatus", "A");

            // The three references are resolved and written back so that name generation and the
            // volume service receive full objects instead of ids.
            DynamicObject bookTypeObj = QueryUtil.getDynamicObjectOrId("eafc_book_type", volumeObj.get("eafc_eafc_book_type"));
            DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", volumeObj.get("eafc_eafc_business"));
            DynamicObject orgObj = QueryUtil.getDynamicObjectOrId("eafc_arc_org", volumeObj.get("eafc_arcorg"));
            // The category comes from the business type and decides below which period field is
            // shown.
            DynamicObject category = businessObj.getDynamicObject("eafc_category");
            volumeObj.set("eafc_eafc_book_type", bookTypeObj);
            volumeObj.set("eafc_eafc_business", businessObj);
            volumeObj.set("eafc_arcorg", orgObj);
            volumeObj.set("eafc_eafc_basedatafield", category);

            String volumeName = volumeObj.getString("eafc_volume_name");
            String orgName = orgObj.get("name") != null ? orgObj.getString("name") : "";
            String busNum = businessObj.get("number") != null ? businessObj.getString("number") : "";
            String businessName = businessObj.get("name") != null ? businessObj.getString("name") : "";
            String monthStr = volumeObj.getString("eafc_month");
            String showPeriodStr = "";
            // For category BB the business number picks the field: YB uses the month, JB the
            // quarter, BNB the half-year; other BB businesses keep the raw month value. For
            // example, business JB stores the display text of eafc_quarter in eafc_showperiod.
            if ("BB".equals(category.getString("number"))) {
                //如果是财务核算类，需要根据业务分类取不同字段
                if ("YB".equals(busNum)) {
                    monthStr = EafcUtil.getComboItemProp(dt, "eafc_month", monthStr);
                } else if ("JB".equals(busNum)) {
                    String quarter = volumeObj.getString("eafc_quarter");
                    monthStr = EafcUtil.getComboItemProp(dt, "eafc_quarter", quarter);
                } else if ("BNB".equals(busNum)) {
                    String halfyear = volumeObj.getString("eafc_halfyear");
                    monthStr = EafcUtil.getComboItemProp(dt, "eafc_halfyear", halfyear);
                }
            } else {
                //非财务核算类全部取月的值
                monthStr = EafcUtil.getComboItemProp(dt, "eafc_month", monthStr);
            }
            String yearStr = weekYear + ResManager.loadKDString("年", "VoucherVolumeOpPlugin_0", "eafc-collect", new Object[0]);
            // A name is generated only when none was entered, so user-entered names are kept.
            if (StringUtils.isBlank(volumeName)) {
                DynamicObject billObj = QueryServiceHelper.queryOne("eafc_base_bill", "id", new QFilter[]{
                        new QFilter("eafc_volume_relationid", "=", volumeId)});
                // The id of one file in the volume is passed to the name generator, or 0 when the
                // volume has no files yet.
                Long billId = (billObj == null) ? 0L:billObj.getLong("id");

                //自动生成案卷名称
                volumeName = metaGen.generateVolumeName(volumeObj,billId);
                volumeObj.set("eafc_volume_name", volumeName);
            }
            volumeObj.set("eafc_showperiod", monthStr);

            // Volumes in status VAR_8 skip the file info refresh; all others have it rebuilt from
            // the scheme and the resolved references.
            if (!EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStatus)) {
                volumeService.updateVolumeFileInfo(categoryScheme,null,volumeObj,arcOrgObj,bookTypeObj,businessObj);

            }
        }
        // 自动生成案卷流水号
        volumeService.updateVolumesNumInfo(dataEntities);

        // Book order numbers are refilled unless the caller sets NO_UPDATE_BOOK_NUM to a value
        // other than "false"; for example "true" skips the refill.
        String noUpdateBookVar = option.getVariableValue("NO_UPDATE_BOOK_NUM", Boolean.FALSE.toString());
        if(Boolean.FALSE.toString().equals(noUpdateBookVar)){
            // 自动填充案卷内交接簿顺序号
            volumeService.updateVolumesBookInfo(dataEntities, true);
        }
    }

    /**
     * 清理删除案卷关联的流水号缓存数据
     *
     * @param volumeObjs
     */
    private void removeVolumesNumInfo(DynamicObject[] volumeObjs) {
        // One generator instance serves every group in this call.
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // 按归档组织+账簿类型，归集清理流水号缓存
        Map<String, List<DynamicObject>> orgBusGroup = Arrays.stream(volumeObjs).collect(Collectors.groupingBy(volumeObj -> {
            // Inside the grouping function the resolved objects are also written back onto each
            // volume, and the key is built from both primary keys as "orgPk_bookTypePk".
            DynamicObject arcOrgObj = QueryUtil.getDynamicObjectOrId("eafc_arc_org", volumeObj.get("eafc_arcorg"));
            DynamicObject bookTypeObj = QueryUtil.getDynamicObjectOrId("eafc_book_type", volumeObj.get("eafc_eafc_book_type"));
            volumeObj.set("eafc_arcorg", arcOrgObj);
            volumeObj.set("eafc_eafc_book_type", bookTypeObj);
            return arcOrgObj.getPkValue() + "_" + bookTypeObj.getPkValue();
        }));

        Collection<List<DynamicObject>> billObjVals = orgBusGroup.values();
        for (List<DynamicObject> billObjList : billObjVals) {
            // groupingBy never creates an empty list, so the first element always exists and
            // carries the org and book type shared by the whole group.
            DynamicObject billObjFirst = billObjList.get(0);
            DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", billObjFirst.get("eafc_arcorg"));
            DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", billObjFirst.get("eafc_eafc_book_type"));
            
            // 批量清理同一组织账簿下的流水号缓存
            for (DynamicObject billObj : billObjList) {
                // Business and year can differ within one group, so they are read from each
                // volume.
                long businessId = billObj.getLong("eafc_eafc_business.id");
                Date year = billObj.getDate("eafc_year");
                String volumeNum = billObj.getString("eafc_eafc_volume");
                // Volumes that never got a volume number have nothing in the cache to clear.
                if (StringUtils.isNotBlank(volumeNum)) {
                    VolumeGenDto genDto = new VolumeGenDto();
                    genDto.setBookTypeId(bookType.getLong("id"));
                    genDto.setOrgId(arcOrg.getLong("id"));
                    genDto.setBusinessId(businessId);
                    genDto.setYear(year);
                    // The cache entry is keyed by book type, org, business and year together with
                    // the number itself.
                    metaGen.removeCacheVolumeNum(genDto, volumeNum);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Volume numbers generated during save are stored here, one volume at a time, after the
        // transaction body has run.
        if ("save".equals(optKey)) {
            for (DynamicObject volumeObj : dataEntities) {
                ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
                arcMetaGen.saveVolumeNum(volumeObj);
            }
        } else if ("delete".equals(optKey)) {
            IVolumeService volumeService = new VolumeServiceImpl();
            // Passes false, where save passes true, to refresh the book order info of the deleted
            // volumes.
            volumeService.updateVolumesBookInfo(dataEntities, false);
            //删除对应序列号
            List<Long> dataPkIds = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
            SerialHelper serialHelper = new SerialHelper(null);
            serialHelper.delSerial("eafc_volume", dataPkIds);
        }
    }

    /**
     * Creates soft box records from the box numbers in the bill's entry rows, saves them, and
     * writes each new box's primary key back to its entry row.
     */
    private void updateAndWriteBox(DynamicObject billObj) {
        String scrEntryName = "eafc_volume";
        String targetEntryName = "eafc_voucher_soft_box";
        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("eafc_entryentity");
        Set<String> boxnumSet = new HashSet<>();
        int dataIndex = 0;
        List<DynamicObject> newBillObjs = new ArrayList<>();
        for (DynamicObject entry : entryentity) {
            // A copy is built for every row, but only rows that pass the check below are kept.
            DynamicObject newDyObj = copyVolumeToBox(billObj, entry);
            String boxnum = entry.getString("eafc_ent_boxnum");
            // Rows are skipped when the box number is blank, already used earlier in this call, or
            // already present for the same org; for example rows "B1", "B1", "B2" with "B2"
            // already stored create a single box "B1".
            if (StringUtils.isBlank(boxnum) || isBoxExist(boxnumSet, boxnum, ((Long)billObj.getDynamicObject("eafc_org").getPkValue()))) {
                continue;
            } else {
                newDyObj.set("eafc_box_num",boxnum);
                boxnumSet.add(boxnum);
                newBillObjs.add(newDyObj);
            }
        }
        if(newBillObjs.size() > 0){
            // The save runs through the operation service with a fresh default option, using the
            // entity name of the first new box.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", newBillObjs.get(0).getDataEntityType().getName(), newBillObjs.toArray(new DynamicObject[0]), OperateOption.create());
            //保存成功后更新档案盒关联字段
            List<Object> successPkIds = saveResult.getSuccessPkIds();
            // Only boxes that saved successfully are reloaded, so rows whose box failed to save
            // get no primary key.
            Object[] saveObjs = BusinessDataServiceHelper.load(successPkIds.toArray(new Object[0]), (IDataEntityType) newBillObjs.get(0).getDataEntityType());
            for (DynamicObject entry : entryentity) {
                String boxnum = entry.getString("eafc_ent_boxnum");
                if (StringUtils.isBlank(boxnum)) {
                    continue;
                }
                // Rows are matched to saved boxes by box number, taking the first match.
                Optional<Object> saveObjOpt = Arrays.stream(saveObjs).filter(item -> boxnum.equals(((DynamicObject) item).getString("eafc_box_num"))).findFirst();
                if(saveObjOpt.isPresent()){
                    // Only the entry row in memory is changed; this method does not save the bill.
                    entry.set("eafc_ent_box_pk",((DynamicObject) saveObjOpt.get()).getPkValue());
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        OperateOption option = this.getOption();

        DynamicObject[] entities = e.getDataEntities();
        if ("save".equals(optKey)) {
            // The default "false" means no log; the save log is written only when the caller sets
            // EAFC_IS_INIT_SAVE to another value.
            String isInitSave = option.getVariableValue("EAFC_IS_INIT_SAVE", Boolean.FALSE.toString());
            //不为非初始化保存，则记录案卷保存日志
            if (!Boolean.FALSE.toString().equals(isInitSave)) {
                log.info("开始保存组卷日志");
                saveOperationLog(entities, FpyVolumeOperateConstant.FpyOperationType.VAR_1.getValue());
            }
        } else if ("delete".equals(optKey)) {
            // Delete is always logged, using the entities as they were when the operation ran.
            saveOperationLog(entities, FpyVolumeOperateConstant.FpyOperationType.VAR_2.getValue());
        }
    }

    /**
     * 拷贝案卷数据到档案盒
     *
     * @param billObj
     * @return
     */
    private DynamicObject copyVolumeToBox(DynamicObject billObj, DynamicObject entry) {
        // The new box starts in status A, and the fields of the volume are copied onto it, with
        // the eafc_eafc_ names on the volume mapped to the shorter box field names.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
        //单据状态
        dynamicObject.set("billstatus", "A");
        //归档组织
        dynamicObject.set("eafc_org", billObj.get("eafc_org"));
        //账簿类型
        dynamicObject.set("eafc_book_type", billObj.get("eafc_eafc_book_type"));
        //保管期限
        dynamicObject.set("eafc_storage_period", billObj.get("eafc_eafc_storage_period"));
        //业务
        dynamicObject.set("eafc_business", billObj.get("eafc_eafc_business"));
        //年度
        dynamicObject.set("eafc_year", billObj.get("eafc_year"));
        //期间
        dynamicObject.set("eafc_month", billObj.get("eafc_month"));
        //加密类型
        dynamicObject.set("eafc_encrypt_type", billObj.get("eafc_eafc_encrypt_type"));
        // Keeps a link from the box back to the volume it was copied from.
        dynamicObject.set("eafc_volume_pk", billObj.getPkValue());
        return dynamicObject;
    }

    /**
     * The in-memory set catches duplicates within one batch without a query; only numbers not yet
     * seen are checked in the database for the given org.
     */
    private boolean isBoxExist(Set<String> boxnumSet, String boxnum, Long orgPk) {
        if (boxnumSet.contains(boxnum)) {
            return true;
        }
        return QueryServiceHelper.exists("eafc_voucher_soft_box", new QFilter("eafc_box_num", "=", boxnum)
                .and("eafc_org", "=", orgPk).toArray());
    }

    /**
     * 保存案卷操作日志
     * @param entities
     * @param optType
     */
    public void saveOperationLog(DynamicObject[] entities, String optType) {
        // A null or empty array writes nothing.
        if (entities == null || entities.length == 0) {
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>(entities.length);
        // One log row is built per volume, copying its org, book type, business, number, name and
        // mode, plus the current user's id.
        for (DynamicObject volumeObj : entities) {
            DynamicObject operationLog = BusinessDataServiceHelper.newDynamicObject("fpy_volume_operation");
            operationLog.set("eafc_arcorg", volumeObj.get("eafc_arcorg"));
            operationLog.set("eafc_book_type", volumeObj.get("eafc_eafc_book_type"));
            operationLog.set("eafc_business", volumeObj.get("eafc_eafc_business"));
            operationLog.set("fpy_volume", volumeObj.get("eafc_eafc_volume"));
            operationLog.set("fpy_volume_name", volumeObj.get("eafc_volume_name"));
            operationLog.set("fpy_volume_mode", volumeObj.get("fpy_volume_mode"));
            operationLog.set("fpy_operation_type", optType);
            operationLog.set("fpy_creater", RequestContext.get().getUserId());
            // The creator's archive org is looked up again for every row.
            operationLog.set("fpy_creater_arcorg", getDefaultArcOrg());
            saveList.add(operationLog);
        }
        // All log rows are saved in one call.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * 主要针对案卷操作日志表无法获取到案卷对象的默认档案组织，需要与列表保持一致
     * @return
     */
    public DynamicObject getDefaultArcOrg() {
        // Asks for the orgs the user may access for eafc_volume in the ecollect app under the
        // given permission item, and uses that result's default org.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("ecollect", "eafc_volume", "47150e89000000ac");
        if (permOrgResult != null && permOrgResult.getDefaultOrg() != null) {
            DynamicObject arcOrg = permOrgResult.getDefaultOrg();
            Long arcOrgId = arcOrg.getLong("id");
            // The org is returned resolved from eafc_arc_org only when the id is non-zero; in
            // every other case the method returns null.
            if (arcOrgId != 0) {
                return QueryUtil.getDynamicObjectOrId("eafc_arc_org", arcOrgId);
            }
        }
        return null;
    }
}
