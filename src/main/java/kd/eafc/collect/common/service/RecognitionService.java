/*
 * Runs recognition for one collection batch: it loads the batch record and its tree files, sends
 * the ids of files not yet marked "0" to the invoice ("FP") or bank-receipt ("HD") recognizer, and
 * writes a per-file status and id tags back to the tree records. The batch record is updated along
 * the way with progress. At the end it gets a final task status and a summary. setFileEnableStatus
 * is called only when no file failed. It reads the comma-terminated id tags written here and marks
 * the recognized records with eafc_delete "1". When any file failed, the records are marked "2"
 * instead, except those already at "0".
 */
package kd.eafc.collect.common.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.recognition.BankReceiptAnalysisService;
import kd.eafc.collect.service.recognition.InvoiceRecognitionService;

public class RecognitionService {

	private static final Log logger = LogFactory.getLog(RecognitionService.class);


	/**
	 *
	 * 开启识别
	 *
	 * @param batchNo 采集批次号
	 */
	public void startRecognition(String batchNo){
		QFilter batchNoFilter = new QFilter("eafc_batch_no", "=", batchNo);
		DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle("eafc_archive_info", "id, eafc_task_status, eafc_status_describe, eafc_org, eafc_arcorg, eafc_book_type, eafc_business_type, eafc_source_in_out," +
				"eafc_collect_progress, eafc_store_form, eafc_end_date", batchNoFilter.toArray());
		if(collectInfo == null){
			return;
		}
		Long archiveId = collectInfo.getLong("id");
		if(archiveId == 0){
			// 无法找到采集批次号对应的数据
			return;
		}
		// 找到该批次的树形文件信息列表
		QFilter treeFileFilter = new QFilter("eafc_archive_batch_no", "=", batchNo);
		// Every tree row is loaded, including ones already recognized, because the save near the
		// end writes this whole array back.
		DynamicObject[] treeFiles = BusinessDataServiceHelper.load("eafc_collect_tree", "id, eafc_file_detail_id_tag, fpy_file_repeat_id_tag, eafc_file_url, eafc_file_status", treeFileFilter.toArray());
		if(treeFiles == null || treeFiles.length == 0){
			return;
		}

		// Only "FP" and "HD" start a recognizer; any other non-empty type leaves the result map
		// empty, so every pending file is counted as failed.
		String classificationType = collectInfo.getString("eafc_business_type.number");
		if(StringUtils.isEmpty(classificationType)){
			return;
		}

		//  遍历出所有的“文件路径”识别发票，然后找出重复的发票放入待删
		JSONObject collectInfoParam = new JSONObject();
		collectInfoParam.put("bookType", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
		collectInfoParam.put("orgId", collectInfo.getDynamicObject("eafc_org").getLong("id"));
		if(collectInfo.getDynamicObject("eafc_arcorg") != null){
			collectInfoParam.put("arcorg", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"));
		}
		collectInfoParam.put("storeForm", collectInfo.getString("eafc_store_form"));
		collectInfoParam.put("eafc_source_in_out", collectInfo.getString("eafc_source_in_out"));

		// 成功失败数量
		int successNum = 0;
		int failNum = 0;

		// 保存识别结果：key为eafc_collect_tree id, value 为识别结果eafc_invoice id列表
		Map<Long, List<Object>> recognitionResultMap = new HashMap<>(8);

		// 找到需要识别的文件的id
		List<Long> fileIds = new ArrayList<>(treeFiles.length);
		Map<Long, DynamicObject> fileTreeObjMaps = new HashMap<>(treeFiles.length);
		// Rows already at status "0" count as successes from an earlier run and are not sent
		// again. The id list and map hold only the pending rows.
		for (int i = 0; i < treeFiles.length; i++) {
			DynamicObject savedTreeObj = treeFiles[i];
			// 对未识别的文件进行识别
			if("0".equals(savedTreeObj.getString("eafc_file_status"))){
				successNum += 1;
				continue;
			}
			fileIds.add(savedTreeObj.getLong("id"));
			fileTreeObjMaps.put(savedTreeObj.getLong("id"), savedTreeObj);
		}

		// 判断采集的单据是发票还是回单，启用对应的识别接口
		if("FP".equals(classificationType)){
			InvoiceRecognitionService invoiceRecognitionService = new InvoiceRecognitionService();
			// 获取发票识别结果
			recognitionResultMap = invoiceRecognitionService.recognitionCheck(fileIds, collectInfoParam);
			logger.info("发票识别结果:" + recognitionResultMap.toString());
		}

		if("HD".equals(classificationType)){
			BankReceiptAnalysisService bankReceiptAnalysisService = new BankReceiptAnalysisService();
			recognitionResultMap = bankReceiptAnalysisService.saveBankReceipt(fileIds, collectInfoParam);
			logger.info("回单识别结果:" + recognitionResultMap.toString());
		}

		List<DynamicObject> allBaseDataObj = new ArrayList<>(8);
		List<DynamicObject> needUpdateTreeFiles = new ArrayList<>(treeFiles.length);

		Set<Long> validFileIds = new HashSet<>(8);

		// 保存识别结果到业务模型
		if(!recognitionResultMap.isEmpty() && treeFiles.length > 0){
			// 遍历更新树形表结果
			for (int j = 0; j < fileIds.size(); j++) {
				// Each pending row is added before its checks, so on the all-success path
				// setFileEnableStatus sees this run's rows only, not those skipped above.
				DynamicObject savedObj = fileTreeObjMaps.get(fileIds.get(j));
				needUpdateTreeFiles.add(savedObj);

				// // 默认为“成功”状态，失败的文件后续设置
				savedObj.set("eafc_file_status", "0");

				List<Object> fileInfoIds = recognitionResultMap.get(savedObj.getLong("id"));
				String fileInfoIdsStr = "";
				String repeatFileIdsStr = "";
				List<Object> newFileIds = new ArrayList<>();

				if(fileInfoIds != null && !fileInfoIds.isEmpty()){
					boolean containNullFile = false;
					boolean containRepeat = false;

					for (Object fileInfoId: fileInfoIds) {
						// A null, empty or literal "null" entry means one page of the file was not
						// recognized, which fails the whole file below.
						if(fileInfoId != null && !"".equals(fileInfoId) && !"null".equals(fileInfoId)){
							Long fileId = null;
							try{
								String fileInfoIdStr = fileInfoId.toString();
								// 判断是否为重复的发票，发票重复后fileInfoId会修改成 repeat_
								if(fileInfoIdStr.startsWith("repeat_")){
									containRepeat = true;
									fileInfoIdStr = fileInfoIdStr.substring("repeat_".length());
									fileId = Long.valueOf(fileInfoIdStr);
									repeatFileIdsStr = repeatFileIdsStr.concat(fileInfoId.toString()).concat(",");
								} else {
									fileId = Long.valueOf(fileInfoIdStr);
									validFileIds.add(fileId);
								}
							}catch (NumberFormatException e){
								containNullFile = true;
								continue;
							}
							newFileIds.add(fileId);
							fileInfoIdsStr = fileInfoIdsStr.concat(String.valueOf(fileId)).concat(",");
						}else {
							containNullFile = true;
						}
					}

					// 某张pdf取出的某张图识别发票，返回了null就整个pdf判断为识别失败
					if(containNullFile){
						failNum += 1;
						// 置为失败状态
						savedObj.set("eafc_file_status", "1");
						// Skipping ahead also skips the progress update and tag writing below, so
						// a failed row keeps its earlier tags.
						continue;
					}

					if(containRepeat){
						// 发票重复，状态置为识别重复
						savedObj.set("eafc_file_status", "2");
					}

					// 加载对应的识别出的单据
					DynamicObject[] mainInvoices;
					if("FP".equals(classificationType)){
						mainInvoices = BusinessDataServiceHelper.load(newFileIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("eafc_invoice"));
					}else {
						mainInvoices = BusinessDataServiceHelper.load(newFileIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
					}

					// Records are loaded from the entity matching the type; "FP" uses invoices,
					// anything else bank receipts.
					if(mainInvoices == null){
						failNum += 1;
						// 置为失败状态
						savedObj.set("eafc_file_status", "1");
					} else {
						allBaseDataObj.addAll(Arrays.asList(mainInvoices));
						boolean isComplete = true;
						for (DynamicObject mainInvoice: mainInvoices) {
							if(mainInvoice != null){
								// 判断发票所有的详细信息是否完整
								String invoiceDeletion = mainInvoice.getString("eafc_delete");
								// eafc_delete "0" marks a record whose details are incomplete. It
								// sets status "3" and drops the id from validFileIds, so the
								// summary count excludes it.
								if("0".equals(invoiceDeletion)){
									// 置为失败状态
									savedObj.set("eafc_file_status", "3");
									isComplete = false;
									Object pkValue = mainInvoice.getPkValue();
									if(validFileIds.contains(pkValue)){
										validFileIds.remove(pkValue);
									}
								}
							}
						}

						// 文件识别成功：所有对应的发票详细信息初始化,并且没有发票重复
						if(isComplete && !containRepeat){
							successNum += 1;
						}else {
							failNum += 1;
						}
					}

				}else{
					// 置为失败状态
					savedObj.set("eafc_file_status", "1");
					failNum += 1;
				}

				// This also catches the empty-result branch, which leaves the detail tag empty.
				if(StringUtils.isEmpty(fileInfoIdsStr)){
					savedObj.set("eafc_file_status", "1");
				}else{
					// 每识别成功5个修改对应批次信息的采集进度
					if (j % 5 == 0) {
						// Progress uses the position in the pending list, not a success count,
						// with integer division before scaling. Example: 12 files, j=5 gives
						// 6*100/12=50, stored as 0.50; 3 files, j=0 gives 33, stored as 0.33.
						BigDecimal currentProcess = new BigDecimal((j + 1) * 100 / (fileIds.size()));
						// 第三个参数 5 为舍入模式（ROUND_HALF_DOWN）
						collectInfo.set("eafc_collect_progress", currentProcess.divide(new BigDecimal(100), 2, 5));
						SaveServiceHelper.save(new DynamicObject[]{collectInfo});
					}
					// Tags keep a trailing comma, e.g. "123,456,"; setFileEnableStatus relies on
					// String.split dropping the trailing empty token.
					savedObj.set("eafc_file_detail_id_tag", fileInfoIdsStr);
					savedObj.set("fpy_file_repeat_id_tag", repeatFileIdsStr);
				}
			}
			// 识别结果保存到树形表
			SaveServiceHelper.save(treeFiles);
		} else {
			// 没有识别结果，未识别的文件全部计为失败
			failNum += fileIds.size();
		}

		// 存在失败的文件则把该批次中的所有采集文件置为未启用状态
		if(failNum > 0){
			for (DynamicObject baseObj : allBaseDataObj) {
				if (baseObj == null) {
					continue;
				}
				String eafc_delete = baseObj.getString("eafc_delete");
				if("0".equals(eafc_delete)){
					continue;
				}
				// 采集识别失败将该文件对应的单据eafc_delete置为非启用状态
				baseObj.set("eafc_delete", "2");
			}
			SaveServiceHelper.save(allBaseDataObj.toArray(new DynamicObject[0]));
			collectInfo.set("eafc_task_status", "5");
			collectInfo.set("eafc_status_describe", "识别完成,采集成功页数:" + successNum +"(共" + validFileIds.size() +"条数据),采集失败页数:" + failNum);
			collectInfo.set("eafc_collect_progress", new BigDecimal(1));
			collectInfo.set("eafc_end_date", new Date());
		}else {
			collectInfo.set("eafc_task_status", "3");
			collectInfo.set("eafc_status_describe", ResManager.loadKDString("识别完成,全部识别成功", "RecognitionService_2", "eafc-collect"));
			collectInfo.set("eafc_collect_progress", new BigDecimal(1));
			setFileEnableStatus(needUpdateTreeFiles.toArray(new DynamicObject[0]), classificationType);
			collectInfo.set("eafc_end_date", new Date());
		}

		SaveServiceHelper.save(new DynamicObject[]{collectInfo});
	}

	/**
	 * Collects every id from the trees' detail tags and loads them as invoices or bank receipts by
	 * the type code. It then sets eafc_delete to "1" and saves them. For a type other than "FP" or
	 * "HD", or when no tag holds ids, nothing is loaded or saved.
	 */
	public void setFileEnableStatus(DynamicObject[] treeFiles, String classificationStr){
		if(treeFiles == null || treeFiles.length <= 0){
			return;
		}
		List<Long> fileIds = new ArrayList<>(treeFiles.length);
		for (DynamicObject treeFile: treeFiles) {
			if(treeFile == null){
				continue;
			}
			// 标记该树形结构对应的所有的子文件集合
			String fileIdsStr = treeFile.getString("eafc_file_detail_id_tag");
			if(StringUtils.isEmpty(fileIdsStr)) {
				continue;
			}
			String[] fileIdsArray = fileIdsStr.split(",");
			if(fileIdsArray.length > 0) {
				for (int i = 0; i < fileIdsArray.length; i++) {
					fileIds.add(Long.valueOf(fileIdsArray[i]));
				}
			}
		}

		// 将筛选出来的可用的单据置为启用状态，
		if(fileIds.size() > 0){
			DynamicObject[] mainObjs = null;
			if("FP".equals(classificationStr)){
				mainObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("eafc_invoice"));
			} else if("HD".equals(classificationStr)){
				mainObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
			}
			if(mainObjs != null && mainObjs.length > 0){
				for (DynamicObject mainObj: mainObjs) {
					if(mainObj == null){
						continue;
					}
					mainObj.set("eafc_delete", "1");
				}
				SaveServiceHelper.save(mainObjs);
			}
		}

	}

}
