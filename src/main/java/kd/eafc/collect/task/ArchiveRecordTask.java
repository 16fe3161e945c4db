/*
 * Runs a scheduled one-click archiving job for one batch, identified by batch number, over either
 * a list of volumes or a list of files. execute drives a fixed order: createBaseInfo fills and
 * saves the archive record and marks volumes and files as archiving, checkRecord runs the
 * four-property inspection and collects failed volumes, and recordArchive generates archive
 * numbers. A single QuickArchiveDto carries the batch number, ids, record id, success flag and
 * failure lists between these steps. Later steps rely on the record id that createBaseInfo stores.
 * Afterwards the outcome is written back to the archive record and its handover-acceptance row; a
 * failed run triggers the stop-archive service and a successful one starts an asynchronous
 * archive-difference sync.
 */
package kd.eafc.collect.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.QuickArchiveUtil;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.DoReverseArchiveService;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Scheduler entry point; the instance holds only the detail-list helper, and all per-run state
 * travels in the dto passed between the methods.
 */
public class ArchiveRecordTask extends AbstractTask {

	/**
	 * Temporary-file cache and attachment file service used by recordTabArchive to read the
	 * generated PDF back and upload it.
	 */
	private final static TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
	private final static FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
	private final static Log LOGGER = LogFactory.getLog(ArchiveRecordTask.class);
	public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
	private static final String ARCHIVE_TYPE_SD = "SD";
	private static final String ARCHIVE_TYPE_KEY = "archiveType";
	/**
	 * Holds the current run's dto once its ids are known; execute removes it in its finally block
	 * so a reused scheduler thread does not keep the previous run's data.
	 */
	private static final ThreadLocal<QuickArchiveDto> dtoLocal = new ThreadLocal<>();
	DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

	/**
	 * Reads VOLUME_IDS or IDS (lists), RECORD_TYPE, which selects the list to use, and BATCH_NUM,
	 * which matches the archive record's billno. The dto starts as successful and is flipped to
	 * failure by any exception or by recordArchive. The finally block runs on every exit,
	 * including the early return for an unusable type.
	 */
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		QuickArchiveDto archiveDto = new QuickArchiveDto();
		archiveDto.setSuccess(true);
		try {
			LOGGER.info("开始执行一键归档任务");
			Object volumeIdsObj = map.get("VOLUME_IDS");
			Object idsObj = map.get("IDS");
			String recordType = (String) map.get("RECORD_TYPE");
			String batchNum = (String) map.get("BATCH_NUM");
			archiveDto.setBillNo(batchNum);
			String archiveType = ARCHIVE_TYPE_SD;
			// SD is only the default: when the archiveType key is present its value is used, even
			// if that value is null.
			if (map.containsKey(ARCHIVE_TYPE_KEY)) {
				archiveType = (String) map.get(ARCHIVE_TYPE_KEY);

			}
			archiveDto.setArchiveType(archiveType);

			// The business number of the record with this billno is needed later to create
			// archived details; no match throws, and the catch block turns that into a failed run.
			QFilter qfRecord = new QFilter("billno", "=", archiveDto.getBillNo());
			DynamicObjectCollection recordDyCol = QueryServiceHelper.query("eafc_record_save",
					"eafc_business.number", qfRecord.toArray());
			if (recordDyCol == null || recordDyCol.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("找不到归档记录!", "ArchiveRecordTask_0", "eafc-collect"));
			}
			String busNum = recordDyCol.get(0).getString("eafc_business.number");
			archiveDto.setRecordBusNum(busNum);

			List<Long> volumeIds = null;
			List<Long> fileIds = null;
			// Only one list is taken: volume ids for RECORD_TYPE_VOLUME, file ids for
			// RECORD_TYPE_FILE, each only when the parameter is a non-empty List; the other list
			// stays null.
			if ("RECORD_TYPE_VOLUME".equals(recordType) && volumeIdsObj instanceof List
					&& !((List<?>) volumeIdsObj).isEmpty()) {
				volumeIds = CollectionUtil.convertToLongList((List<Object>) volumeIdsObj);
			} else if ("RECORD_TYPE_FILE".equals(recordType) && idsObj instanceof List && !((List<?>) idsObj).isEmpty()) {
				fileIds = CollectionUtil.convertToLongList((List<Object>) idsObj);
			} else {
				LOGGER.info("传入类型不正确,无法归档");
				return;
			}
			archiveDto.setVolumeIds(volumeIds);
			archiveDto.setFileIds(fileIds);
			archiveDto.setRecordType(recordType);
			dtoLocal.set(archiveDto);
			// The order matters: createBaseInfo saves the record and stores its id, which
			// checkRecord and the write-back in finally load by, and checkRecord fills the
			// failed-volume list used below.
			createBaseInfo(archiveDto);
			checkRecord(archiveDto);
			recordArchive(archiveDto);

			//归档完成后,为归档成功的案卷和文件生成已归档明细
			List<Long> failVolumeIds = archiveDto.getFailVolumeIds();
			List<Long> failFileIds = archiveDto.getFailFileIds();
			// In volume mode the local fileIds stays null even though createBaseInfo put the
			// volumes' files into the dto, so only volume-level details are created; for example,
			// volumes 1, 2 and 3 with 2 failing inspection give details for 1 and 3.
			if (CollectionUtils.isNotEmpty(volumeIds)) {
				volumeIds.removeAll(failVolumeIds);
				detailListSaveHelper.createArchivedDetailsList(volumeIds, busNum,
						ManagementStandard.AGGREG_LEVEL_BY_VOLUME);
			}
			if (CollectionUtils.isNotEmpty(fileIds)) {
				fileIds.removeAll(failFileIds);
				detailListSaveHelper.createArchivedDetailsList(fileIds, busNum,
						ManagementStandard.AGGREG_LEVEL_BY_FILE);
			}
		} catch (Exception e) {
			// Any exception from the steps marks the run failed instead of propagating to the
			// scheduler.
			archiveDto.setSuccess(false);
			LOGGER.info("一键归档任务执行出现异常:" + EafcUtil.collectExceptionStackMsg(e));
		} finally {
			//归档完成后的处理，

			if (archiveDto.isSuccess()) {
				LOGGER.info("一键归档任务执行完成,批次号:{}", archiveDto.getBillNo());
				//异步同步归档差异
				ThreadPools.executeOnceIncludeRequestContext("SyncArchiveDiffThread", () -> {
					Set<Object> billIds = Sets.newHashSetWithExpectedSize(12);
					if (CollectionUtils.isNotEmpty(archiveDto.getVolumeIds())) {
						for (Long volumeId : archiveDto.getVolumeIds()) {
							ArchiveRelationFileDto fileDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
							billIds.addAll(fileDto.getVoucherOrOtherIds());
						}
					} else {
						billIds.addAll(archiveDto.getFileIds());
					}
					ArchiveUtil.synToArchiveDiff(Lists.newArrayList(billIds));
				});
			} else {
				LOGGER.info("一键归档任务执行失败,批次号:{}", archiveDto.getBillNo());
			}
			Long recordId = archiveDto.getRecordId();
			// The record id is set only after createBaseInfo has saved the record; without it,
			// both the status write-back and the stop-archive step are skipped.
			if (recordId != 0) {
				// 反写归档状态
				DynamicObject record = null;
				// Errors in this write-back are logged and swallowed; if the record itself loaded,
				// it stays assigned so the stop-archive step below can still run for a failed run.
				try {
					String selectSql = "id,eafc_status,eafc_dimension,eafc_file.eafc_file_pkid";
					record = BusinessDataServiceHelper.loadSingle(recordId, "eafc_record_save", selectSql);
					// The record status becomes VAR_2 on success and VAR_3 on failure.
					String status = archiveDto.isSuccess() ? EafcRecordSaveConstant.Status.VAR_2.getValue() :
							EafcRecordSaveConstant.Status.VAR_3.getValue();
					record.set("eafc_status", status);

					SaveServiceHelper.update(new DynamicObject[] {record});

					DynamicObject accept = BusinessDataServiceHelper.loadSingle("eafc_handoveraccept",
							"id,status,startdate,taketime,desc", new QFilter[] {new QFilter("lot", "=",
									archiveDto.getBillNo())});
					// The acceptance status is C on success and B on failure.
					accept.set("status", archiveDto.isSuccess() ? "C" : "B");
					// taketime holds whole seconds since startdate, so 90,700 ms elapsed gives
					// "90" through long division. The description counts the volume and file
					// receive-dir rows linked to this acceptance id.
					accept.set("taketime",
							(new Date().getTime() - accept.getDate("startdate").getTime()) / 1000L + "");
					// 差异数固定为0
					accept.set("desc", String.format("案卷数%d，差异数%d；文件数%d，差异数%d",
							ORM.create().count(this.getClass().getName(), "eafc_volume_receive_dir",
									new QFilter[] {new QFilter("receiveid", "=", accept.get("id"))}), 0,
							ORM.create().count(this.getClass().getName(), "eafc_file_receive_dir",
									new QFilter[] {new QFilter("receiveid", "=", accept.get("id"))}), 0));
					SaveServiceHelper.update(new DynamicObject[] {accept});

				} catch (Exception e) {
					LOGGER.info("反写归档状态错误，批次：{}， 错误信息：{}", archiveDto.getBillNo(), e);
				}

				// 如果失败，调用停止归档服务
				try {
					// Runs only for a failed run whose record loaded; the record's eafc_dimension
					// picks the DoReverseArchiveService variant that stops the archive.
					if (!archiveDto.isSuccess() && record != null) {
						String dimensionVal = record.getString("eafc_dimension");
						EafcRecordSaveConstant.Dimension dimension = EafcRecordSaveConstant.Dimension.getEnumByValue(dimensionVal);
						DoReverseArchiveService service = new DoReverseArchiveService(dimension);
						service.doStopArchive(record);
					}
				} catch (Exception e) {
					LOGGER.info("停止归档错误，批次：{}， 错误信息：{}", archiveDto.getBillNo(), e);
				}
			}
			dtoLocal.remove();
		}
	}

	/**
	 * Produces the record's printable PDF at most once. It does nothing on a failed run or when
	 * eafc_recordtab_url already has a value, so repeated calls keep the first upload.
	 */
	protected void recordTabArchive(QuickArchiveDto archiveDto) {
		if (!archiveDto.isSuccess()) {
			return;
		}
		String selectSql = "id,eafc_recordtab_url";
		DynamicObject record = BusinessDataServiceHelper.loadSingle(archiveDto.getRecordId(),
				"eafc_record_save", selectSql);
		String src = record.getString("eafc_recordtab_url");
		if (StringUtil.isEmpty(src)) {
			PrintJob printJob = new PrintJob();
			// Prints this single record from the eafc_record_save_prt form template; createPdfUrl
			// returns a temp-cache key, which is then read back as a stream.
			String tplId = MetadataDao.getIdByNumber("eafc_record_save_prt", MetaCategory.Form);
			printJob.setTemplateId(tplId);
			printJob.setFormId("eafc_record_save");
			printJob.setBillIds(Collections.singletonList(record.getLong("id")));
			printJob.setSample(true);
			String tempUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));

			InputStream inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
			// The file is stored as <billno>.pdf under the "record" invoice directory, and the
			// path returned by the upload becomes eafc_recordtab_url.
			FileItem fileItem = new FileItem(archiveDto.getBillNo() + ".pdf",
					EafcUtil.getInvoiceDir("record") + archiveDto.getBillNo() + ".pdf", inputStream);
			src = FILE_SERVICE.upload(fileItem);
			record.set("eafc_recordtab_url", src);
			SaveServiceHelper.update(new DynamicObject[] {record});
		}
	}

	/**
	 * Runs archive-number generation as the last step. An exception here is logged and turned into
	 * a failed run rather than rethrown, so execute's finally block still writes VAR_3 and starts
	 * stop-archive.
	 */
	protected void recordArchive(QuickArchiveDto archiveDto) {
		String billno = archiveDto.getBillNo();
		LOGGER.info("开始生成 档案号，批次：{}", billno);
		try{
			QuickArchiveUtil quickArchive = new QuickArchiveUtil(archiveDto);
			quickArchive.doArchiveNum();
			LOGGER.info("生成档案号结束，批次：{}", billno);
		}catch (Exception e){
			archiveDto.setSuccess(false);

			LOGGER.info("生成档案号错误，批次：{}， 错误信息：{}",billno, e);
		}
	}

	/**
	 * Precondition: the dto's record id points to the record saved by createBaseInfo. The check
	 * time is saved before any inspection runs.
	 */
	protected void checkRecord(QuickArchiveDto archiveDto) {
		String selectSql = EafcUtil.getAllFieldSql("eafc_record_save");
		DynamicObject record = BusinessDataServiceHelper.loadSingle(archiveDto.getRecordId(),
				"eafc_record_save", selectSql);
		record.set("eafc_checktime", new Date());
		SaveServiceHelper.update(new DynamicObject[] {record});

        InspectRet inspectRet = new InspectRet();
        List<Map<String,  List<InspectResult>>> inspectList = new ArrayList<>();
		if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
			// 对案卷进行四性检测
			QFilter filterVolume = new QFilter("id", "in", archiveDto.getVolumeIds());
			DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume",
					EafcUtil.getAllFieldSql("eafc_volume"), filterVolume.toArray());

			// 指定检测项后执行四性检测
			JSONObject param = new JSONObject();
			// Only the two inspect items from GD3_4_0 and GD2_11_0 are run, passed comma-joined
			// under inspectIds.
			param.put("inspectIds", String.join(",", InspectDealOperateEnum.GD3_4_0.getInspectItem(),
					InspectDealOperateEnum.GD2_11_0.getInspectItem()));
			// The filter below reads eafc_inspect_detail from these same loaded volume objects
			// after this call.
			AbstractFourInspect.startHandleInspectWithParam(volumeDyObjs, param);

			// Only volumes that have an inspect detail id are looked at. A volume failing any
			// check goes into failVolumeIds, which execute later removes from the archived-detail
			// list; its failed categories are marked on the record's summary.
			inspectList.addAll(Arrays.stream(volumeDyObjs).filter(item -> item.getLong("eafc_inspect_detail") != 0)
					.map(item -> {
						long inspectDetailId = item.getLong("eafc_inspect_detail");
						Map<String, List<InspectResult>> inspectResult =
								ArchiveUtil.getInspectResult(inspectDetailId);
						// inspectRet is shared by all volumes, so a category set to VAR_2 by one
						// volume stays failed for the whole record.
						boolean tmpFourRet = getFourInspectRet(inspectResult,inspectRet);
						if(!tmpFourRet){
							archiveDto.getFailVolumeIds().add(item.getLong("id"));
						}
						return inspectResult;
					}).collect(Collectors.toList()));
		} else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
			// 文件维度不做四性检测
		}


		// The overall result passes only when no volume failed. In file mode the list stays empty
		// here, so the record always passes and every category keeps VAR_1.
		AtomicBoolean fourBoolean = new AtomicBoolean(archiveDto.getFailVolumeIds().isEmpty());
		// 四性检测结果写入归档记录
		record.set("eafc_inspect_form",EafcRecordSaveConstant.InspectForm.VAR_1.getValue());
		record.set("eafc_inspect_virus",EafcRecordSaveConstant.InspectVirus.VAR_1.getValue());
		record.set("eafc_inspect_trust",inspectRet.getInspectTrust());
		record.set("eafc_inspect_completeness",inspectRet.getInspectCompleteness());
		record.set("eafc_inspect_safety",inspectRet.getInspectSafety());
		record.set("eafc_inspect_usability", inspectRet.getInspectUsability());
		record.set("eafc_inspect", fourBoolean.get() ? EafcRecordSaveConstant.Inspect.VAR_1.getValue() : EafcRecordSaveConstant.Inspect.VAR_2.getValue());

		SaveServiceHelper.update(new DynamicObject[] {record});

		DynamicObject accept = BusinessDataServiceHelper.loadSingle("eafc_handoveraccept", "id,check_status",
				new QFilter[] {new QFilter("lot", "=", archiveDto.getBillNo())});
		// check_status is "1" when every inspected volume passed and "2" otherwise.
		accept.set("check_status", fourBoolean.get() ? "1" : "2");
		SaveServiceHelper.update(new DynamicObject[] {accept});
	}

	/**
	 * Per-category inspection outcome for one record. Each category starts at VAR_1 and is
	 * switched to VAR_2 by getFourInspectRet when it fails.
	 */
	class InspectRet {
		String inspectTrust = EafcRecordSaveConstant.InspectTrust.VAR_1.getValue();
		String inspectCompleteness = EafcRecordSaveConstant.InspectCompleteness.VAR_1.getValue();
		String inspectSafety = EafcRecordSaveConstant.InspectSafety.VAR_1.getValue();
		String inspectUsability = EafcRecordSaveConstant.InspectUsability.VAR_1.getValue();

		public String getInspectTrust() {
			return inspectTrust;
		}

		public void setInspectTrust(String inspectTrust) {
			this.inspectTrust = inspectTrust;
		}

		public String getInspectCompleteness() {
			return inspectCompleteness;
		}

		public void setInspectCompleteness(String inspectCompleteness) {
			this.inspectCompleteness = inspectCompleteness;
		}

		public String getInspectSafety() {
			return inspectSafety;
		}

		public void setInspectSafety(String inspectSafety) {
			this.inspectSafety = inspectSafety;
		}

		public String getInspectUsability() {
			return inspectUsability;
		}

		public void setInspectUsability(String inspectUsability) {
			this.inspectUsability = inspectUsability;
		}
	}

	/**
	 * Returns false if any of the four lists (realInspect for trust, completeInspect for
	 * completeness, usableInspect for usability, safeInspect for safety) holds an item at level 1
	 * whose isAccess is false. Failures at other levels, and missing or empty lists, count as
	 * passing. All four lists are checked even after a failure, so every failed category gets
	 * marked. Example: realInspect with a level-2 failure and a level-1 pass leaves trust at
	 * VAR_1.
	 */
	private static boolean getFourInspectRet(Map<String, List<InspectResult>> map, InspectRet inspectRet) {
		AtomicBoolean fourBoolean = new AtomicBoolean(true);

		List<InspectResult> realInspect = map.get("realInspect");
		if (realInspect != null && !realInspect.isEmpty() &&
				realInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())) {
			inspectRet.setInspectTrust(EafcRecordSaveConstant.InspectTrust.VAR_2.getValue());
			fourBoolean.set(false);
		}

		List<InspectResult> completeInspect = map.get("completeInspect");
		if (completeInspect != null && !completeInspect.isEmpty() &&
				completeInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())) {
			inspectRet.setInspectCompleteness(EafcRecordSaveConstant.InspectCompleteness.VAR_2.getValue());
			fourBoolean.set(false);
		}

		List<InspectResult> usableInspect = map.get("usableInspect");
		if (usableInspect != null && !usableInspect.isEmpty() &&
				usableInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())) {
			inspectRet.setInspectUsability(EafcRecordSaveConstant.InspectUsability.VAR_2.getValue());
			fourBoolean.set(false);
		}

		List<InspectResult> safeInspect = map.get("safeInspect");
		if (safeInspect != null && !safeInspect.isEmpty() &&
				safeInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())) {
			inspectRet.setInspectSafety(EafcRecordSaveConstant.InspectSafety.VAR_2.getValue());
			fourBoolean.set(false);
		}
		return fourBoolean.get();
	}

	/**
	 * Loads the record by batch number together with its eafc_file entries, fills summary fields
	 * and file rows, and marks volumes and files as archiving. It then saves through the save
	 * operation and stores the id and record in the dto. It throws if no record has this billno.
	 */
	protected void createBaseInfo(QuickArchiveDto archiveDto) {

		List<Long> volumeIds = archiveDto.getVolumeIds();
		QFilter qfRecord = new QFilter("billno", "=", archiveDto.getBillNo());
		DynamicObject record = BusinessDataServiceHelper.loadSingle("eafc_record_save",
				EafcUtil.getAllFieldSql("eafc_record_save", "eafc_file"),
				qfRecord.toArray());
		if (record == null) {
			throw new KDBizException(ResManager.loadKDString("找不到归档记录!", "ArchiveRecordTask_0", "eafc-collect"));
		}
		archiveDto.setRecordDate(record.getDate("eafc_record_date"));
		if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
			// In volume mode the files are the base bills linked to the volumes through
			// eafc_volume_relationid; if there are none, the dto's file ids are left unchanged.
			QFilter filterFile = new QFilter("eafc_volume_relationid", "in", volumeIds);
			List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
					filterFile.toArray(), null, -1);
			if (!fileIds.isEmpty()) {
				archiveDto.setFileIds(CollectionUtil.convertToLongList(fileIds));
			}

		} else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
			List<Long> fileIds = archiveDto.getFileIds();
			QFilter qFilter = new QFilter("id", "in", fileIds);
			DynamicObjectCollection baseBillCol = QueryServiceHelper.query("eafc_base_bill",
					"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
					qFilter.toArray());
			// In file mode the record is named org_booktype_timerange from the first returned
			// bill's archive org and book type. The query must return at least one bill, because
			// get(0) throws on an empty result.
			DynamicObject baseBillFirst = baseBillCol.get(0);
			DynamicObject bosOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org",
					baseBillFirst.get("eafc_arcorg"));
			DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type",
					baseBillFirst.get("eafc_book_type"));
			String orgName = bosOrg.getString("name");
			String bookTypeName = bookType.getString("name");
			Date startTime = null;
			Date endTime = null;

			String timeRangeStr = null;
			StringBuilder sb = new StringBuilder();
			Integer voucherCount = baseBillCol.size();
			if(voucherCount > 1){
				// Bills are ordered by VolumeUtil.getPzNum, not by period. The range runs from the
				// first bill's period to the last bill's, both formatted yyyy-MM-dd and joined by
				// "-"; a single bill gives only its own period.
				List<DynamicObject> sortFiles = baseBillCol.stream().sorted(
						Comparator
							.comparing(dynamicObject -> VolumeUtil.getPzNum(dynamicObject))
				).collect(Collectors.toList());

				DynamicObject firstPz = sortFiles.get(0);
				DynamicObject endPz = sortFiles.get(sortFiles.size() -1);
				startTime = firstPz.getDate("eafc_period");
				endTime = endPz.getDate("eafc_period");
				timeRangeStr = DateUtils.format(startTime,"yyyy-MM-dd") + "-" + DateUtils.format(endTime,"yyyy-MM-dd");
			}else if(voucherCount == 1){
				startTime = baseBillCol.get(0).getDate("eafc_period");
				timeRangeStr =  DateUtils.format(startTime,"yyyy-MM-dd");
			}
			sb.append(orgName).append("_").append(bookTypeName).append("_").append(timeRangeStr);
			record.set("eafc_record_name", sb.toString());
		}
		// 状态变为归档中
		if (archiveDto.getVolumeIds() != null && !archiveDto.getVolumeIds().isEmpty()) {
			// Each listed volume gets status VAR_3 and a fresh modify time.
			DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume",
					"id,eafc_volume_stauts,modifytime",
					new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
			if (volumesLoad.length > 0) {
				Arrays.stream(volumesLoad).forEach(item -> {
					item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
					item.set("modifytime", new Date());
				});
				SaveServiceHelper.update(volumesLoad);
			}
		}

		//保存归档记录并且修改案卷和文件状态
		Map<String, Object> execParams = new HashMap<>();
		Set<String> entityStatusSet = new HashSet<>();
		Set<String> lineTypeSet = new HashSet<>();
		// File ids are processed in pages of at most 1000; 2,500 ids give pages of 1000, 1000 and
		// 500. All pages append to the same in-memory record, which is saved only once further
		// down.
		DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(archiveDto.getFileIds(), 1000, execParams);
		execHelper.execProvidePager(new IDataPagerExec<Long>() {
			@Override
			public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
				String selectClumn = "id,eafc_file_code,eafc_file_sign,eafc_basedatafield,eafc_book_type,org,eafc_arcorg,eafc_uniqueid,eafc_business,eafc_entity_status,eafc_pagecount,eafc_data_stauts,eafc_source_system";
				QFilter idqf = new QFilter("id", "in", pageList);
				DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill",
						selectClumn, idqf.toArray());
				if (fileInfos != null && fileInfos.length > 0) {
					//记录第一个文件，用于回填归档记录基础信息
					execParams.putIfAbsent("first_file_obj",fileInfos[0]);
					DynamicObjectCollection fileEntrys = record.getDynamicObjectCollection("eafc_file");
					for (DynamicObject file : fileInfos) {
						DynamicObject dyObj = new DynamicObject(fileEntrys.getDynamicObjectType());
						// The entity statuses and source systems gathered across all pages decide
						// the format and line-type flags below.
						entityStatusSet.add( file.getString("eafc_entity_status"));
						lineTypeSet.add(file.getString("eafc_source_system"));
						// Each file becomes an eafc_file entry row holding its id as a string, and
						// its data status is set to VAR_4 before syncBaseBillData is called with
						// the whole page.
						dyObj.set("eafc_file_pkid", file.getLong("id") + "");
						fileEntrys.add(dyObj);
						//档案明细归档中
						file.set("eafc_data_stauts",
								EafcBaseBillConstant.DataStauts.VAR_4.getValue());
					}
					VolumeUtil.syncBaseBillData(fileInfos);
				}
			}
		});
		DynamicObject fileDyObj = (DynamicObject) execParams.get("first_file_obj");
		// allMatch is true on an empty set, so with no files both isAllDz and onlineType hold.
		boolean isAllDz = entityStatusSet.stream().allMatch(v-> EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(v));
		boolean isAllSw = entityStatusSet.stream().allMatch(v-> EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(v));
		// A source system equal to the localized manual label counts as offline. No offline files
		// gives VAR_1, all offline gives VAR_2, and a mix gives VAR_3; online is tested first, so
		// an empty set yields VAR_1.
		boolean offlineType = lineTypeSet.stream().allMatch(v->ResManager.loadKDString("手工", "ArchiveRecordTask_1", "eafc-collect").equals(v));
		boolean onlineType = lineTypeSet.stream().allMatch(v->!ResManager.loadKDString("手工", "ArchiveRecordTask_1", "eafc-collect").equals(v) );
		if(onlineType){
			record.set("eafc_line_type",EafcRecordSaveConstant.LineType.VAR_1.getValue());
		}
		else if(offlineType){
			record.set("eafc_line_type",EafcRecordSaveConstant.LineType.VAR_2.getValue());
		}else {
			record.set("eafc_line_type",EafcRecordSaveConstant.LineType.VAR_3.getValue());
		}

		// All entity statuses VAR_1 give format "1", and all VAR_2 give "2". Any mix, including
		// null statuses, gives format "3" with both the online and outline flags set.
		if(isAllDz){
			record.set("eafc_format","1");
			record.set("eafc_online","1");
		}else if(isAllSw){
			record.set("eafc_format","2");
			record.set("eafc_online","1");
		}else {
			record.set("eafc_online","1");
			record.set("eafc_outline","1");
			record.set("eafc_format","3");
		}

		// If no file was loaded, nothing below runs: the record is not saved and the dto's record
		// id stays unset.
		if (fileDyObj != null) {
			DynamicObject basedataField = fileDyObj.getDynamicObject("eafc_basedatafield");
			// Archive type, business, book type and orgs are copied from the first file only when
			// that file has eafc_basedatafield.
			if (basedataField != null) {
				record.set("eafc_archive_type", basedataField.getDynamicObject(
						"eafc_archivetype"));
				record.set("eafc_business", fileDyObj.getDynamicObject(
						"eafc_business"));
				record.set("eafc_book_type", fileDyObj.getDynamicObject(
						"eafc_book_type"));
				record.set("eafc_org", fileDyObj.getDynamicObject("org"));
				record.set("eafc_arcorg", fileDyObj.getDynamicObject(
						"eafc_arcorg"));
			}

			// Volume count and dimension "1" are set only in volume mode, where volumeIds is
			// non-null.
			if (volumeIds != null) {
				record.set("eafc_volume_count", volumeIds.size());
				record.set("eafc_dimension","1");
			}
			record.set("eafc_file_count",archiveDto.getFileIds().size());
			// Writes back the record date that was captured when the record was loaded.
			record.set("eafc_record_date",archiveDto.getRecordDate());
			record.set("eafc_count",archiveDto.getFileIds().size());
			record.set("eafc_status",EafcRecordSaveConstant.Status.VAR_1.getValue());
			//页数固定为1
			record.set("eafc_pagecount",1);
			OperateOption option = OperateOption.create();
			// The record is saved through the save operation rather than a direct update, and its
			// id is read afterwards so the dto gets the saved record's id.
			OperationServiceHelper.executeOperate("save", "eafc_record_save",
					new DynamicObject[] {record}, option);
			archiveDto.setRecordId(record.getLong("id"));
			archiveDto.setRecord(record);
			//更新归档记录
			if("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())){
				ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(),archiveDto.getVolumeIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
			}else if("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())){
				ArchiveUtil.updateFilesLog(archiveDto.getBillNo(),archiveDto.getFileIds(),EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
			}
		}
	}
}
