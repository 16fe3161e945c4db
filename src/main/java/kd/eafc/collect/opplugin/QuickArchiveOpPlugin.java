/*
 * Operation plugin that turns selected volumes or files into archive registrations. For
 * quick_volume_archive and quick_file_archive it acts after the operation transaction;
 * eafc_data_sync only syncs base bill data inside it. Selected entities are grouped by archive
 * organisation and a book type field, and each group goes through the same steps in order. First,
 * createArchiveLog saves an eafc_record_save registration in its own new transaction, updates
 * volume or file states and returns the bill number. Next, createReceiveLog stores an
 * eafc_handoveraccept entry with that number as its lot. Last, a realtime ArchiveRecordTask job is
 * dispatched with the ids and that number as BATCH_NUM.
 */
package kd.eafc.collect.opplugin;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.collect.util.QuickArchiveUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 快捷归档操作插件
 */
public class QuickArchiveOpPlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(QuickArchiveOpPlugin.class);

    /**
     * Configuration key read by both task builders when the operation option carries no
     * archiveType; DEFAULT_ARCHIVE_TYPE is the value used when that key is empty.
     */
    private static final String ARCHIVE_TYPE_CONFIG_KEY = "archived_type";
    private static final String DEFAULT_ARCHIVE_TYPE = "SD";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // QuickArchiveValidator runs in the validation phase, before any of the transaction events
        // below.
        super.onAddValidators(e);
        e.addValidator(new QuickArchiveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        if ("quick_volume_archive".equals(optKey)){
            // 卷归档在此不作处理
        }else if ("quick_file_archive".equals(optKey)){
            // 件归档在此不作处理
        }else if ("eafc_data_sync".equals(optKey)){
            DynamicObject[] fileDyObjs = e.getDataEntities();
            VolumeUtil.syncBaseBillData(fileDyObjs);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        // quick_volume_archive -卷归档；quick_file_archive -件归档
        if ("quick_volume_archive".equals(optKey)){
            DynamicObject[] volumes = e.getDataEntities();
            // 按档案组织、案卷档案类型分组
            Map<Map.Entry<DynamicObject, DynamicObject>, List<DynamicObject>> grouped = Arrays.stream(volumes)
                    .collect(Collectors.groupingBy(volume -> new AbstractMap.SimpleEntry<>(
                            volume.getDynamicObject("eafc_arcorg"),
                            volume.getDynamicObject("eafc_eafc_book_type") )
                    ));

            grouped.forEach((key,value) -> {
                // The registration must exist before the task is dispatched, because the task
                // receives its bill number as BATCH_NUM.
                String batchNum = beforeArchiveVolume(value.toArray(new DynamicObject[0]));
                afterArchiveVolume(value.toArray(new DynamicObject[0]), batchNum);

            });
        }else if ("quick_file_archive".equals(optKey)){
            DynamicObject[] files = e.getDataEntities();
            // 按档案组织、账簿类型分组
            Map<Map.Entry<DynamicObject,DynamicObject>, List<DynamicObject>> grouped = Arrays.stream(files)
                    .collect(Collectors.groupingBy(baseBill -> new AbstractMap.SimpleEntry<>(
                            baseBill.getDynamicObject("eafc_arcorg"),
                            baseBill.getDynamicObject("eafc_book_type")
                    )));

            grouped.forEach((key,value) -> {
                String batchNum = beforeArchiveFile(value.toArray(new DynamicObject[0]));
                afterArchiveFile(value.toArray(new DynamicObject[0]),batchNum);
            });


        }
    }


    protected String beforeArchiveFile(DynamicObject[] files){
        // The current request context supplies the user and organisation recorded on the
        // registration.
        RequestContext context = RequestContext.get();
        // 创建归档登记
        String batchNum = createArchiveLog(context,files,"RECORD_TYPE_FILE");
        // 创建移交接收登记
        createReceiveLog(batchNum,files);
        return batchNum;
    }


    protected void afterArchiveFile(DynamicObject[] files, String batchNum){

        // A blank batch number skips dispatching. The ids sent to the task are those of the
        // group's entities, not the ids reloaded inside createArchiveLog.
        if (StringUtil.isNotBlank(batchNum)){
            List<Long> fileIds = Arrays.stream(files).map(item -> item.getLong("id")).collect(Collectors.toList());
            // 创建导出文件任务
            createExportFileTask(batchNum, fileIds);
        }

    }


    protected String beforeArchiveVolume(DynamicObject[] volumes){
        // Same sequence as the file path, with the registration typed as volume.
        String batchNum = createArchiveLog(RequestContext.get(),volumes,"RECORD_TYPE_VOLUME");
        // 创建交接登记
        createReceiveLog(batchNum,volumes);
        return batchNum;
    }

    public DynamicObject[] getValidVolumes(DynamicObject[] volumes) {
        // Reloads the volumes by id with the full eafc_volume entity type and keeps those whose
        // eafc_volume_stauts is not "7". It returns null, not an empty array, when the load yields
        // nothing.
        List<Long> ids = Arrays.stream(volumes).map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] validVolumes = BusinessDataServiceHelper.load(
                ids.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_volume")
        );

        if (validVolumes != null && validVolumes.length > 0){
            return Arrays.stream(validVolumes).filter(item -> !item.getString("eafc_volume_stauts").equals("7")).toArray(DynamicObject[]::new);
        }

        return null;

    }

    protected void afterArchiveVolume(DynamicObject[] volumes,String batchNum){
        // The task receives the volume ids; the files related to them are resolved inside
        // createArchiveLog, not passed here.
        if (StringUtil.isNotBlank(batchNum)){
            List<Long> volumeIds = Arrays.stream(volumes).map(item -> item.getLong("id")).collect(Collectors.toList());
            // 创建导出文件任务
            createExportVolumeTask(batchNum, volumeIds);

        }
    }

    /**
     * 创建登记并修改状态
     * @return 登记单号
     */
    private String createArchiveLog(RequestContext context, DynamicObject[] volumeOrFile,String type) {
        // All registration work runs in a TX.requiresNew transaction, separate from the
        // operation's transaction. Any exception inside marks it for rollback and is rethrown as a
        // KDBizException with a generic message; the cause is only logged.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 案卷记录登记
                QuickArchiveDto archiveDto = new QuickArchiveDto();
                // 登记号
                archiveDto.setBillNo(QuickArchiveUtil.initBillNo());
                // 归档类型 卷/件
                archiveDto.setRecordType(type);
                // 登记时间
                archiveDto.setRecordDate(new Date());
                // 登记保存数据
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eafc_record_save");
                // 登记单号
                record.set("billno", archiveDto.getBillNo());
                // 登记用户
                record.set("eafc_record_user", QueryUtil.getDynamicObjectOrId("bos_user", Long.valueOf(Long.parseLong(context.getUserId()))));
                // 登记组织
                record.set("eafc_record_org", QueryUtil.getDynamicObjectOrId("bos_org", Long.valueOf(context.getOrgId())));

                RequestContext.get().getUserId();
                log.info("当前登记用户userid：{}，组织orgid：{}，用户名称username：{}",context.getUserId(),context.getOrgId(),context.getUserName());
                // 登记用户
                record.set("eafc_record_user", QueryUtil.getDynamicObjectOrId("bos_user", Long.valueOf(Long.parseLong(context.getUserId()))));
                // 登记组织
                record.set("eafc_record_org", QueryUtil.getDynamicObjectOrId("bos_org", Long.valueOf(context.getOrgId())));

                // Volume mode: ids equal to 0 are dropped. The record name fills five %s
                // placeholders with the first volume's org name, its eafc_eafc_basedatafield name,
                // the number of volumes, the sum of eafc_filecount and today as yyyyMMdd. For
                // example, two volumes holding 3 and 5 files give the counts 2 and 8.
                if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
                    // 按卷归档获取选中的卷
                    archiveDto.setVolumeIds(Arrays.stream(volumeOrFile).filter(item->item.getLong("id") != 0).map(item -> item.getLong("id")).collect(Collectors.toList()));

                    // 登记名称
                    String recordName = String.format(ResManager.loadKDString("%s%s%s卷%s件%s", "QuickArchiveOpPlugin_0", "eafc-collect",
                                    new Object[0]),
                            volumeOrFile[0].getString("eafc_arcorg.name"),
                            volumeOrFile[0].getString("eafc_eafc_basedatafield.name"),
                            volumeOrFile.length,
                            Arrays.stream(volumeOrFile).mapToInt(o1 -> o1.getInt("eafc_filecount")).sum(),
                            DateUtils.format(new Date(), "yyyyMMdd"));


                    // 查询案卷相关的档案信息
                    QFilter filterFile = new QFilter("eafc_volume_relationid", "in", archiveDto.getVolumeIds());
                    record.set("eafc_record_name",recordName);

                    // Collects every eafc_base_bill whose eafc_volume_relationid is one of the
                    // selected volumes, with no ordering and -1 as the row limit. These become the
                    // registration's file ids.
                    List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys(
                            "eafc_base_bill",
                            filterFile.toArray(),
                            null,
                            -1
                    );
                    // With no related files, the file id list keeps its default. The later
                    // first-file lookup is then skipped and the registration fails at the null
                    // check.
                    if (!fileIds.isEmpty()) {
                        archiveDto.setFileIds(CollectionUtil.convertToLongList(fileIds));
                    }

                }else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())){
                    // 按件归档获取选中的档件
                    archiveDto.setFileIds(Arrays.stream(volumeOrFile).filter(item->item.getLong("id") != 0).map(item -> item.getLong("id")).collect(Collectors.toList()));

                    // 登记名称【档案组织_账簿类型_开始日期-结束日期】
                    DynamicObject baseBillFirst = volumeOrFile[0];
                    // File mode names the record from the first file's archive org and book type,
                    // resolved through getDynamicObjectOrId.
                    DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", baseBillFirst.get("eafc_arcorg"));
                    QueryUtil.getDynamicObjectOrId("eafc_category", baseBillFirst.get("eafc_basedatafield"));
                    DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", baseBillFirst.get("eafc_book_type"));

                    String orgName = arcOrg.getString("name");
                    String bookTypeName = bookType.getString("name");
                    Date startTime = null;
                    Date endTime = null;
                    String timeRangeStr = null;

                    StringBuilder sb = new StringBuilder();
                    // The date range comes from the files with the lowest and highest
                    // VolumeUtil.getPzNum, not from the earliest and latest eafc_period.
                    Integer voucherCount = volumeOrFile.length;  // 凭证数量
                    if (voucherCount > 1){
                        // With several files, the name becomes org_bookType_start-end, with both
                        // dates formatted yyyy-MM-dd.
                        List<DynamicObject> sortFiles = Arrays.stream(volumeOrFile).sorted(Comparator.comparing(VolumeUtil::getPzNum)).collect(Collectors.toList());
                        DynamicObject firstPz = sortFiles.get(0);
                        DynamicObject endPz = sortFiles.get(sortFiles.size() - 1);
                        startTime = firstPz.getDate("eafc_period");
                        endTime = endPz.getDate("eafc_period");
                        timeRangeStr = DateUtils.format(startTime,"yyyy-MM-dd") + "-" + DateUtils.format(endTime,"yyyy-MM-dd");
                    }else if (voucherCount == 1){
                        startTime = volumeOrFile[0].getDate("eafc_period");
                        timeRangeStr = DateUtils.format(startTime,"yyyy-MM-dd");
                    }
                    sb.append(orgName).append("_").append(bookTypeName).append("_").append(timeRangeStr);

                    record.set("eafc_record_name",sb.toString());

                }

                // In volume mode, the selected volumes are reloaded with only id, status and
                // modifytime, then moved to status VAR_3 with a fresh modify time.
                // SaveServiceHelper.update writes just these entities, without running a save
                // operation.
                if (!archiveDto.getVolumeIds().isEmpty()) {
                    // 修改案卷状态
                    DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_volume_stauts,modifytime", new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
                    if (volumesLoad.length>0){
                        Arrays.stream(volumesLoad).forEach(item -> {
                            item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
                            item.set("modifytime", new Date());
                        });
                        SaveServiceHelper.update(volumesLoad);
                    }
                }

                // 分页任务共享参数
                Map<String,Object> execParams = new HashMap<>();
                // These two holders are written by the paging callback and read after it.
                // execParams also carries the first file loaded in volume mode.
                Set<String> entityStatusSet = new HashSet<>();

                // Column list for every eafc_base_bill load below; it includes the fields copied
                // onto the registration and eafc_entity_status.
                String selectFileClumn = "id,eafc_file_code,eafc_file_sign,eafc_basedatafield,eafc_book_type,org,eafc_arcorg,eafc_uniqueid,eafc_business,eafc_entity_status,eafc_pagecount,eafc_data_stauts";

                // 修改档件归档状态
                if (!archiveDto.getFileIds().isEmpty()) {
                    // Only file mode changes file states. In volume mode, just the first related
                    // file is loaded, to supply the organisation, book type and business fields
                    // for the registration.
                    if ("RECORD_TYPE_FILE".equals(type)){
                        // 分页处理
                        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(archiveDto.getFileIds(), 1000,execParams);
                        // File ids are processed in pages of 1000 through DataPagerExecHelper, so
                        // one IN filter never exceeds that size.
                        execHelper.execProvidePager(new IDataPagerExec<Long>() {

                            @Override
                            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                                QFilter idQf = new QFilter("id","in",pageList);
                                // Each page is loaded, and each file on it has its entity status
                                // collected and its data status set to VAR_4.
                                // VolumeUtil.syncBaseBillData then receives the modified objects.
                                // putIfAbsent keeps the first file of the first non-empty page.
                                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill",selectFileClumn,idQf.toArray());
                                if (fileInfos != null && fileInfos.length>0){
                                    execParams.putIfAbsent("first_file_obj",fileInfos[0]);
                                    for (DynamicObject file : fileInfos) {
                                        entityStatusSet.add(file.getString("eafc_entity_status"));
                                        // 归档状态更新
                                        file.set("eafc_data_stauts",EafcBaseBillConstant.DataStauts.VAR_4.getValue());
                                    }
                                    // 同步信息
                                    VolumeUtil.syncBaseBillData(fileInfos);
                                }

                            }
                        });

                    }else{
                        // 取第一个档件
                        execParams.putIfAbsent("first_file_obj",BusinessDataServiceHelper.loadSingle(archiveDto.getFileIds().get(0),"eafc_base_bill",selectFileClumn));
                    }
                }

                // 第一个档案信息
                DynamicObject fileDyObj = (DynamicObject) execParams.get("first_file_obj");
                // Worked cases: statuses {VAR_1} give electronic, {VAR_2} give physical, and
                // {VAR_1, VAR_2} give mixed. An empty set, which is always the case in volume mode
                // because only the file callback fills it, makes both allMatch calls true. The
                // electronic branch then wins.
                boolean isAllDz = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(v));
                boolean isAllSw = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(v));

                // Each branch sets eafc_format and eafc_line_type to the same code: 1 electronic,
                // 2 physical, 3 mixed.
                if (isAllDz){
                    // 电子
                    record.set("eafc_format","1");
                    // 联机
                    record.set("eafc_online","1");
                    record.set("eafc_line_type","1");
                }else if(isAllSw){
                    // 实物
                    record.set("eafc_format","2");
                    // 联机
                    record.set("eafc_online","1");
                    record.set("eafc_line_type","2");
                }else{

                    // 联机
                    record.set("eafc_online","1");
                    // 脱机
                    record.set("eafc_outline","1");
                    // 混合
                    record.set("eafc_format","3");
                    record.set("eafc_line_type","3");
                }


                // Reached when no file was loaded: the file pages were empty, or volume mode found
                // no related base bill. Since this is inside the try block, it rolls back the
                // volume status update and is rethrown with the QuickArchiveOpPlugin_2 message.
                if (fileDyObj == null){
                    throw new KDBizException(ResManager.loadKDString("登记归档失败,详情请查看日志","QuickArchiveOpPlugin_1","eafc-collect",new Object[0]));
                }


                // 档案类型
                DynamicObject basedataField = fileDyObj.getDynamicObject("eafc_basedatafield");
                // The archive type is taken from the first file's category through its
                // eafc_archivetype, and only when that category is set.
                if (basedataField != null){
                    record.set("eafc_archive_type", basedataField.getDynamicObject("eafc_archivetype"));
                }

                // 业务组件
                record.set("eafc_business", fileDyObj.getDynamicObject("eafc_business"));
                // 账簿类型
                record.set("eafc_book_type", fileDyObj.getDynamicObject("eafc_book_type"));
                // 所属组织
                record.set("eafc_org", fileDyObj.getDynamicObject("org"));
                // 立档组织
                record.set("eafc_arcorg", fileDyObj.getDynamicObject("eafc_arcorg"));

                // 归档维度
                if (archiveDto.getVolumeIds() != null && !archiveDto.getVolumeIds().isEmpty()) {
                    record.set("eafc_volume_count", archiveDto.getVolumeIds().size());
                    record.set("eafc_dimension", "1");
                } else {
                    // 按件归档
                    record.set("eafc_dimension", "2");
                }

                // In volume mode this is the number of related base bills, not of volumes.
                // eafc_count below receives the same number.
                record.set("eafc_file_count", archiveDto.getFileIds().size());


                // 归档日期
                record.set("eafc_record_date", archiveDto.getRecordDate());

                // 凭证数量
                record.set("eafc_count", archiveDto.getFileIds().size());

                // 状态
                record.set("eafc_status", EafcRecordSaveConstant.Status.VAR_1.getValue());
                // 张页量
                record.set("eafc_pagecount",1);

                // The record id is read after this save, then reused by the DTO.
                SaveServiceHelper.save(new DynamicObject[]{record});

                archiveDto.setRecordId(record.getLong("id"));
                archiveDto.setRecord(record);
                // 同步归档登记信息
                if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
                    // 更新已选择案卷的登记状态
                    ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(), archiveDto.getVolumeIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
                } else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
                    // 按件归档操作档件
                    ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), archiveDto.getFileIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
                }

                // The bill number is the batch number shared by the handover entry and the
                // dispatched job.
                return archiveDto.getBillNo();
            } catch (Exception e) {
                tx.markRollback();
                log.error("归档记录创建失败",e);
                throw new KDBizException(ResManager.loadKDString("登记归档失败,详情请查看日志","QuickArchiveOpPlugin_2","eafc-collect",new Object[0]));
            }
        }
    }


    /**
     * 导出件任务
     *
     * @param rsIds 档件ID
     * @return 任务ID
     */
    private String createExportFileTask(String batchNum, List<Long> rsIds) {
        // The job gets IDS, BATCH_NUM, archiveType and RECORD_TYPE. The archiveType option on this
        // operation wins when not blank; otherwise the archived_type configuration is used, with
        // "SD" as its default.
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>(); // 任务参数
        taskParams.put("IDS", rsIds);
        taskParams.put("BATCH_NUM",batchNum);
        // 任务参数添加归档类型
        OperateOption option =  getOption();
        String archiveType = option.getVariableValue("archiveType","");
        if (StringUtil.isBlank(archiveType)){
            // 配置文件中获取
            archiveType = ConfigHelper.getValueIfEmpty(ARCHIVE_TYPE_CONFIG_KEY, DEFAULT_ARCHIVE_TYPE);
        }
        taskParams.put("archiveType",archiveType);
        RequestContext context = RequestContext.get();
        // 登记类型（卷、件）
        taskParams.put("RECORD_TYPE", "RECORD_TYPE_FILE");

        JobInfo jobInfo = new JobInfo();
        // The job runs as the requesting user and organisation; the user id string is parsed to a
        // long.
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        // 应用ID
        jobInfo.setAppId("ecollect");
        // 任务ID
        jobInfo.setNumber("eafc_archive_file_task");
        // A realtime job that may run concurrently, so several groups from one operation can be
        // processed in parallel. The result is the id returned by ScheduleServiceHelper.dispatch.
        jobInfo.setJobType(JobType.REALTIME);
        // 传入参数
        jobInfo.setParams(taskParams);
        //执行任务类
        jobInfo.setTaskClassname("kd.eafc.collect.task.ArchiveRecordTask");
        //设置允许同时执行的任务
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;

    }

    /**
     * 导出卷任务
     *
     * @param rsIds 案卷ID
     * @return 任务ID
     */
    private String createExportVolumeTask(String batchNum,List<Long> rsIds) {
        // Builds the same job as the file task, except that the ids go under VOLUME_IDS,
        // RECORD_TYPE is RECORD_TYPE_VOLUME and the job number is eafc_archive_volume_task; both
        // use ArchiveRecordTask.
        log.info("创建归档任务");
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>(); // 任务参数
        taskParams.put("VOLUME_IDS", rsIds);
        RequestContext context = RequestContext.get();
        // 登记类型（卷、件）
        taskParams.put("RECORD_TYPE", "RECORD_TYPE_VOLUME");
        taskParams.put("BATCH_NUM",batchNum);
        // 任务参数添加归档类型
        OperateOption option =  getOption();
        String archiveType = option.getVariableValue("archiveType","");
        if (StringUtil.isBlank(archiveType)){
            // 配置文件中获取
            archiveType = ConfigHelper.getValueIfEmpty(ARCHIVE_TYPE_CONFIG_KEY, DEFAULT_ARCHIVE_TYPE);
        }
        taskParams.put("archiveType",archiveType);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        // 应用ID
        jobInfo.setAppId("ecollect");
        // 任务ID
        jobInfo.setNumber("eafc_archive_volume_task");
        jobInfo.setJobType(JobType.REALTIME);
        // 传入参数
        jobInfo.setParams(taskParams);
        //执行任务类
        jobInfo.setTaskClassname("kd.eafc.collect.task.ArchiveRecordTask");
        //设置允许同时执行的任务
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;

    }


    /**
     * The archive organisation is taken from the first entity, so files must not be empty; groups
     * built by groupingBy always hold at least one element. The entry is saved through the save
     * operation with a fresh OperateOption, so that operation's own plugins and validators apply.
     */
    private void createReceiveLog(String batchNum,DynamicObject[] files) {
        // 创建移交接收登记
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_handoveraccept");
        dynamicObject.set("arc_org",files[0].get("eafc_arcorg"));

        // 交接方式
        dynamicObject.set("source", "B");
        // The registration bill number is stored as lot, linking this handover entry to the
        // registration and the dispatched job.
        dynamicObject.set("lot",batchNum);
        dynamicObject.set("startdate",new Date());
        // 状态
        dynamicObject.set("status","A");
        SaveServiceHelper.saveOperate("eafc_handoveraccept", new DynamicObject[]{dynamicObject}, OperateOption.create());
    }


}
