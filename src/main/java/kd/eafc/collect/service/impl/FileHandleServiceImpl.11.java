package kd.eafc.collect.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * Static synchronized, so every run of this method holds the class lock. Two batches therefore
     * cannot interleave the find-or-create volume step in createVolumeOld.
     */
    private static synchronized void autoVolumeOld(Map<String, Object> paramMap) {
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("判断是否自动组卷 批次号:{}", batchNumber);
        Long orgId = (Long) paramMap.get("orgId");
        Long arcorgId = (Long) paramMap.get("arcorgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        // Auto volume building is off unless the config value is "true" in any letter case. A
        // missing value also returns here.
        if (!"true".equalsIgnoreCase(autoVolumeWl)) {
            return;
        }
        AtomicBoolean havAutoVolume = new AtomicBoolean(false);

        LOGGER.info("进入组卷方法 批次号:{}", batchNumber);
        String[] filterBusinessList = new String[]{"PZ"};
        // 数据状态
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());

        // Selects only vouchers of business PZ in this batch, org and book type, with status
        // VAR_12, that are not yet in a volume. A relation id of 0 or null counts as unassigned.
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_business.number", "in", filterBusinessList)
                .and("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_data_stauts", "in", filterDataStatus)
                .and(new QFilter("eafc_volume_relationid", "=", Long.valueOf(0L))
                        .or("eafc_volume_relationid", "is null", Long.valueOf(0L)));

        List<DynamicObject> periodList = QueryServiceHelper.query("eafc_voucher",
                "id,eafc_period,eafc_business.id,eafc_data_stauts,eafc_voucher_type,eafc_source_system", fileFilter.toArray());

        if (periodList.isEmpty()) {
            return;
        }
        List<Long> voucherIds = periodList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // Marks the batch's archive task at "0%" with status VAR_8, 1000 voucher ids per call.
        DataPagerExecHelper<Long> vouDataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
        vouDataHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> paramMap, int start, int end) {
                ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_8.getValue(), batchNumber, pageList);
            }
        });

        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_category,eafc_fcategory_code,eafc_businessname,eafc_storage_period,eafc_frecords_code,eafc_fuseing,eafc_fis_system,eafc_billid,eafc_businesstype,eafc_identification,eafc_businesscode,eafc_radiogroupfield,eafc_archive,fpy_layout_pre,fpy_layout_file,fpy_layout_report,fpy_layout_cateview,fpy_im_template,fpy_layout_volume",
                new QFilter("number", "=", "PZ").toArray());
        // The PZ business type record's id selects the category scheme row and the management
        // standard used for every volume built here.
        Long busId = (Long) businessTypes[0].getPkValue();

        // Group key is "voucherType:sourceSystem:yyyy-MM", so each volume holds one type, one
        // system and one month.
        Map<String, List<DynamicObject>> groupTypeMap = periodList.stream().collect(Collectors.groupingBy(item ->
                item.getString("eafc_voucher_type") + ":" + item.getString("eafc_source_system") + ":" + DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")));
        // 类型+会计期间分组生成案卷
        for (Map.Entry<String, List<DynamicObject>> entry : groupTypeMap.entrySet()) {
            String typeSrc = entry.getKey();
            String[] voucherTypeSrc = typeSrc.split(":");
            String voucherType = voucherTypeSrc[0];
            String system = voucherTypeSrc[1];
            String periodStr = inputPeriod;
            // String.split drops trailing empty parts, so a key ending in ":" splits into only two
            // parts. In that case, or when the period part is blank, the period passed in paramMap
            // is used instead.
            if (voucherTypeSrc.length > 2 && StringUtil.isNotBlank(voucherTypeSrc[2])) {
                periodStr = voucherTypeSrc[2];
            }

            // periodStr is "yyyy" or "yyyy-MM". The first part is the year and the second part, if
            // present, is the month.
            String[] splitDate = periodStr.split("-");
            List<DynamicObject> typeList = entry.getValue();

            Map<String, Object> paramsMap = new HashMap<>();
            CategoryManagerHelper helper = new CategoryManagerHelper(orgId, bookTypeId);
            CategoryScheme categoryScheme = helper.defaultScheme();
            //创建组卷
            DynamicObject volumeObj = createVolumeOld(splitDate, categoryScheme, busId, orgId, arcorgId,
                    bookTypeId, voucherType, system);
            havAutoVolume.set(true);
            DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(typeList, 1000, paramsMap);
            dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                @Override
                public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> paramMap, int start, int end) {
                    List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    DynamicObject[] baseBillArr = BusinessDataServiceHelper.load(
                            "eafc_base_bill",
                            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                            new QFilter[]{
                                    new QFilter("id", "in", billIds)});
                    // Links each bill to the volume by id and volume number and moves it to status
                    // VAR_3.
                    Arrays.stream(baseBillArr).forEach(item -> {
                        item.set("eafc_volume_relationid", volumeObj.getPkValue());
                        item.set("eafc_volume", volumeObj.getString("eafc_eafc_volume"));
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                        // These flags are read again for every bill.
                        boolean autoSign = ConfigHelper.getSysConfig("eafc_auto_sign");
                        boolean openSign = ConfigHelper.getSysConfig("eafc_open_sign");
                        // 自动签名或未开启签名时按实体状态设置签名状态
                        if (autoSign || !openSign) {
                            if ("2".equals(item.getString("eafc_entity_status"))) {
                                item.set("eafc_sign_status", "1");
                            }
                            if ("1".equals(item.getString("eafc_entity_status")) && StringUtils.isEmpty(item.getString("eafc_sign_status"))) {
                                item.set("eafc_sign_status", "2");
                            }
                        }
                    });
                    // Writes the page of updated bills. The behavior log entry follows for the
                    // same page.
                    VolumeUtil.syncBaseBillData(baseBillArr);
                    // 记录行为日志
                    BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());
                }
            });
            // The volume gets status VAR_2 only after all its bills are linked. A reused volume is
            // saved again with this status.
            volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());

            OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volumeObj}, OperateOption.create());
            // On a failed save, every bill in the group goes back to unassigned: relation 0, no
            // volume number, status VAR_2 and an empty sign status. Bills whose sign status was
            // already set before linking also lose it.
            if (!volumeOpResult.isSuccess()) {
                List<IOperateInfo> validateInfos = volumeOpResult.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                LOGGER.warn("调用案卷保存操作失败,开始回滚文件状态! 原因:" + errMsg);
                // Reloads the bills by id in pages of 1000, the same way they were linked.
                dataHelper = new DataPagerExecHelper<>(typeList, 1000, new HashMap<>());
                dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                    @Override
                    public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> paramMap, int start, int end) {
                        List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                        DynamicObject[] baseBillArr = BusinessDataServiceHelper.load(
                                "eafc_base_bill",
                                "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                                new QFilter[]{
                                        new QFilter("id", "in", billIds)});
                        Arrays.stream(baseBillArr).forEach(item -> {
                            item.set("eafc_volume_relationid", 0L);
                            item.set("eafc_volume", null);
                            item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                            // 回滚签名状态
                            item.set("eafc_sign_status", "");
                        });
                        VolumeUtil.syncBaseBillData(baseBillArr);
                    }
                });
                LOGGER.warn("回滚文件状态成功! 批次号:{}", batchNumber);
            } else {
                LOGGER.info("成功组卷 批次号:{},卷号:{}", batchNumber, volumeObj.getString("eafc_eafc_volume"));
            }
        }
        if (havAutoVolume.get()) {
            LOGGER.warn("组卷结束,有进入组卷方法! 批次号:{}", batchNumber);
        } else {
            LOGGER.warn("组卷结束,没有进入组卷方法! 批次号:{}", batchNumber);
        }
    }

    /**
     * Finds the last volume that matches the cycle, org, book type, business, voucher type and
     * source system. If none exists, it creates and saves a new one. splitDate[0] must be a
     * numeric year.
     */
    private static DynamicObject createVolumeOld(String[] splitDate, CategoryScheme scheme, Long busId, Long orgId,
                                                 Long arcorgId, Long bookTypeId, String voucherType, String system) {
        CategorySchemeRow schemeRow = scheme.getCategorySchemeRowByBusId(busId);
        ManagementStandard manager = scheme.getManagementStandard(busId);
        DynamicObject busDyObj = schemeRow.getBusDyObj();
        Calendar yearCal = DateUtils.getCalendar(new Date());
        yearCal.set(Integer.parseInt(splitDate[0]), 1, 1, 1, 0);
        Date year = yearCal.getTime();
        // Month 0 means the period string had no month part. It is passed on to getCycleStr as 0.
        int month = 0;
        if (splitDate.length > 1 && StringUtil.isNotBlank(splitDate[1])) {
            month = Integer.parseInt(splitDate[1]);
        }
        // 编码
        String cateNum = busDyObj.getString("eafc_category.number");
        long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");

        String cycleVal = VolumeUtil.getCycleStr(cateNum, busNum, month);
        QFilter cycleFilter = VolumeUtil.getCycleFilter(busNum, year, cycleVal);

        List<DynamicObject> categoryVolumes = VolumeUtil.getSystemInputVolumesOld(new ArrayList<>(), cycleFilter, orgId, bookTypeId, busId, voucherType, system);

        DynamicObject volumeObject = null;
        if (!categoryVolumes.isEmpty()) {
            // When several volumes match, the last one in the returned list is reused.
            volumeObject = categoryVolumes.get(categoryVolumes.size() - 1);
        } else {
            // 构建一个新案卷
            String volumeNo = manager.getVolumeNum(null, null);
            SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);
            volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volumeObject.set("eafc_voucher_type", voucherType);
            volumeObject.set("eafc_source_system", system);
            volumeObject.set("eafc_org", orgId);
            volumeObject.set("eafc_arcorg", arcorgId);
            volumeObject.set("eafc_eafc_book_type", bookTypeId);
            volumeObject.set("eafc_eafc_business", busDyObj);
            Calendar periodCal = Calendar.getInstance();
            periodCal.setTime(year);
            // Calendar months are zero-based: month 3 becomes index 2. With month 0 the month from
            // the year calendar is kept.
            if (month != 0) {
                periodCal.set(Calendar.MONTH, month - 1);
            }
            volumeObject.set("eafc_eafc_period", periodCal);
            volumeObject.set("eafc_year", year);
            // The cycle value goes into the quarter field for JB, the half-year field for BNB and
            // the month field otherwise.
            if ("JB".equals(busNum)) {
                volumeObject.set("eafc_quarter", cycleVal);
            } else if ("BNB".equals(busNum)) {
                volumeObject.set("eafc_halfyear", cycleVal);
            } else {
                volumeObject.set("eafc_month", cycleVal);
            }
            volumeObject.set("eafc_eafc_basedatafield", categoryId);
            volumeObject.set("eafc_eafc_volume", volumeNo);
            volumeObject.set("eafc_book", bookNum.getBookNum());
            volumeObject.set("eafc_book_total", bookNum.getBookTotal());
            volumeObject.set("eafc_volume_stauts", "1");
            volumeObject.set("eafc_volume_time", new Date());
            volumeObject.set("eafc_volume_user", RequestContext.get().getUserName());
            volumeObject.set("eafc_eafc_encrypt_type", 2);
            volumeObject.set("eafc_eafc_eafc_entity_status", 1);
            volumeObject.set("eafc_eafc_open_log", 1);
            volumeObject.set("eafc_eafc_storage_period", busDyObj.get("eafc_storage_period"));
            volumeObject.set("billstatus", "A");
            // Saved right away so that the bills linked next can reference its primary key.
            EafcUtil.save(volumeObject);
        }
        return volumeObject;
    }

}
