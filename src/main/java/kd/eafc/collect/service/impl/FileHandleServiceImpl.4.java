package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.ArchiveLogStatusEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * description: 归档日志更新、归档后处理、检查并自动成卷及凭证/单据/银行/发票同步归档状态。
 */
public class FileHandleServiceImpl implements FileHandleService {

	private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

	public void updateDetailAndLog(Map<String, Object> paramMap) {
		// 批次汇总处理作为主日志
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"),
				"eafc_archive_log");
		dynamicObject.set("org", paramMap.get("org"));
		dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
		dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
		dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
		// The batch number is required here. A missing value throws on toString.
		dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
		// The main log period comes from "periodNew", while the detail rows below use "period".
		dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("periodNew") + ""));
		dynamicObject.set("eafc_total", 0);
		dynamicObject.set("eafc_fail", 0);
		dynamicObject.set("eafc_main_count", 0);
		dynamicObject.set("eafc_main_ok_count", 0);
		dynamicObject.set("eafc_main_fail_count", 0);
		dynamicObject.set("eafc_append_count", 0);
		dynamicObject.set("eafc_append_ok_count", 0);
		dynamicObject.set("eafc_append_fail_count", 0);
		dynamicObject.set("eafc_refbill_count", 0);
		dynamicObject.set("eafc_ref_ok_count", 0);
		dynamicObject.set("eafc_ref_fail_count", 0);
		dynamicObject.set("eafc_bytediffer_count", 0);
		dynamicObject.set("eafc_creator", paramMap.get("archivist"));
		// The "integrate" source is stored as "2". Every other source value is stored as given.
		dynamicObject.set("eafc_source_system",
				!"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
		dynamicObject.set("eafc_progress", "100%");
		dynamicObject.set("modifytime", new Date());

		// 根据上传xml数据生成日志附表
		DynamicObject[] xmlDynamicObjects = BusinessDataServiceHelper.load("eafc_upload_xml",
				"eafc_period,eafc_businesstype",
				new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).toArray());
		for (DynamicObject xmlDynamicObject : xmlDynamicObjects) {
			// 数据归档日志明细
			DynamicObject logDetailDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
			logDetailDynamicObject.set("org", paramMap.get("org"));
			logDetailDynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
			logDetailDynamicObject.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
			logDetailDynamicObject.set("eafc_book_type", dynamicObject.get("eafc_book_type"));
			logDetailDynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
			logDetailDynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
			logDetailDynamicObject.set("eafc_source_system", dynamicObject.get("eafc_source_system"));
			logDetailDynamicObject.set("createtime", dynamicObject.get("createtime"));
			logDetailDynamicObject.set("modifytime", dynamicObject.get("modifytime"));
			logDetailDynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
			logDetailDynamicObject.set("eafc_type", "1");
			logDetailDynamicObject.set("fpy_desc", "已封档，无法接收数据");
			String periodNew = PeriodUtils.formatPeriodNew(paramMap.get("period") + "");
			logDetailDynamicObject.set("fpy_desc_tag", "归档组织为：" + dynamicObject.get("eafc_arcorg.name")
					+ "，机构/问题为：" + paramMap.get("bookTypeName")
					+ "，属期为：" + periodNew
					+ "的数据已封档，无法接收数据");
			// 业务对象
			DynamicObject bookTypedynamicObject = BusinessDataServiceHelper.loadSingle("eafc_business_type",
					new QFilter("eafc_businesstype", "=", Integer.valueOf(xmlDynamicObject.getString("eafc_businesstype"))).toArray());
			logDetailDynamicObject.set("eafc_business", bookTypedynamicObject.getLong("id"));
			boolean exists = QueryServiceHelper.exists("fpy_upload_xml_data", new QFilter("fpy_xmlid", "=", Long.valueOf(xmlDynamicObject.getLong("id")))
					.and(new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"))).toArray());
			if (exists) {
				// Existing detail rows with the same batch and unique id are deleted before the
				// new row is saved. Running the batch again therefore replaces its rows instead of
				// duplicating them.
				DynamicObject xmlData = BusinessDataServiceHelper.loadSingle("fpy_upload_xml_data", new QFilter("fpy_xmlid", "=", Long.valueOf(xmlDynamicObject.getLong("id"))).and(new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"))).toArray());
				logDetailDynamicObject.set("eafc_uniqueid", xmlData.get("fpy_uniqueid"));
				// 删除同批次同唯一标识的已有日志明细
				QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
						.and(new QFilter("eafc_uniqueid", "=", xmlData.get("fpy_uniqueid")));
				if (QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray())) {
					DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { logDetailDynamicObject });
		}

		// 查询本批次日志明细
		QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
				qFilter1.toArray(), null, -1);

		List<DynamicObject> dynamicObjects = Lists.newArrayList();
		// 总主表数量-已归档个数
		dynamicObject.set("eafc_main_count", primaryKeys.size());
		dynamicObject.set("eafc_main_ok_count", primaryKeys.size());
		// Keys are queried in chunks of at most 10000 per "in" filter. A remainder under 10000 is
		// queried in one pass, which ends the loop. With 25000 keys the passes take 10000, then
		// 10000, then the last 5000.
		while (primaryKeys.size() > 0) {
			if (primaryKeys.size() < 10000) {
				dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
						"id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
						new QFilter[] { new QFilter("id", "in", primaryKeys) }));
				break;
			}
			List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
			dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log",
					"id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
					new QFilter[] { new QFilter("id", "in", subPrimaryKeys) }));
			primaryKeys.removeAll(subPrimaryKeys);
		}
		Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream()
				.filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")))
				.collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
		Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream()
				.filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status")))
				.collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
		StringBuilder descSb = new StringBuilder();
		// If any detail row has the failure status, the description lists only the failing
		// business types and the log takes the failed status. Otherwise it lists the archived
		// ones.
		if (failCollect.size() > 0) {
			// Rows grouped under business id 0 are left out, and types are listed by ascending id.
			// Two types with 3 and 2 rows give ",A[3件],B[2件]".
			List<Long> list = failCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
			for (Long key : list) {
				descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append("件]");
			}
			dynamicObject.set("eafc_status", ArchiveLogStatusEnum.VAR_3.getStatus());
		} else {
			List<Long> list = successCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
			for (Long key : list) {
				descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(successCollect.get(key).size()).append("件]");
			}
		}
		// Drops the leading comma. The description is empty when no type was listed.
		dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	/**
	 * Inspection and auto volume run on the calling thread. The wanted-data comparison and status
	 * push are handed to pools that carry the request context, so they may still be running when
	 * the finally block marks the task done.
	 */
	public void afterArchived(Map<String, Object> paramMap) {
		String batchNumber = (String) paramMap.get("batchNumber");
		try {
			LOGGER.info("接收文件结束,批次号：{}", batchNumber);

			// 执行四性检测并自动成卷
			startInspectAndAutoVolume(paramMap);

			// 待收数据对比
			ThreadPools.executeOnceIncludeRequestContext("ShouldCollectDataHelper",
					() -> ShouldCollectDataHelper.synToShouldDiff(batchNumber));

			// 推送数据接收情况
			ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
				// Works on a copy so that "process" = "2" is not written into the caller's map.
				Map<String, Object> newParamMap = Maps.newHashMap(paramMap);
				newParamMap.put("process", "2");

				if (!"integrate".equals(newParamMap.get("dataSource"))) {
					PushStatusService.pushStatus(newParamMap);
				} else {
					// 推送一体化
					PushStatusService.pushIntegrateStatus(newParamMap);
				}
			});
		} catch (Exception e) {
			LOGGER.error("解析完成后出错", e);
		} finally {
			// The task is always set to 100% and the finished status, even when an earlier step
			// threw.
			ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_9.getValue(), batchNumber, null);
			LOGGER.info("归档完成：" + batchNumber);
		}
	}

	/**
	 * Returns an error map when the batch number is empty or the org is not found. It returns an
	 * empty map when inspection throws. It reports success once inspection has finished, even if
	 * later steps inside the lock failed, because those failures are only logged.
	 */
	public Map<String, Object> startInspectAndAutoVolume(Map<String, Object> paramMap) {
		String batchNo = (String) paramMap.get("batchNumber");
		Map<String, Object> resultMap = new HashMap<>(2);
		if (StringUtils.isEmpty(batchNo)) {
			resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
			resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
			LOGGER.info("执行四性检测失败，批次号为空：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			return resultMap;
		}

		// 按账簿编号获取归档组织
		DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
		if (arcOrg == null) {
			resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
			resultMap.put("description", String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
			LOGGER.info("执行四性检测失败，组织编号为空：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			return resultMap;
		}
		Long arcOrgId = arcOrg.getLong("id");
		DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
		// These entries are read later by syncUpdateStatusTask through the same map, so they must
		// be set before that call.
		paramMap.put("orgId", org.getLong("id"));
		paramMap.put("arcOrgId", arcOrgId);

		try {
			// 检测封装数据
			InspectInfo inspectInfo = new InspectInfo();
			inspectInfo.setInspectUser(String.valueOf(paramMap.get("archivist")));
			inspectInfo.setBatchNo(batchNo);
			inspectInfo.setOrg(arcOrgId);
			inspectInfo.setLogId(paramMap.get("logId"));
			inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
			inspectInfo.setDataSource("1");
			inspectInfo.setBookTypeId((Long) paramMap.get("bookType"));

			//进行四性检测
			AbstractDoInspect.startInspect(inspectInfo);
		} catch (Exception e) {
			LOGGER.error("四性检测期间出错", e);
			return resultMap;
		}

		// One lock per archive org keeps auto volume and status sync for the same org from running
		// concurrently. It is released in the finally block.
		DLock dLock = DLock.create("EAFC_ORG:" + arcOrgId);
		dLock.lock();
		try {
			LOGGER.info("自动组卷开始：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			// 判断是否启用登记确认
			if (RegisterConfirmService.isRegisterConfirmEnabled()) {
				LOGGER.info("已启用登记确认参数，跳过自动组卷，批次号：{}", batchNo);
			} else {
				// 自动成卷
				autoVolume(paramMap);
			}
			LOGGER.info("自动组卷结束：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);

			// 判断是否启用【统一接入】参数
			if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
				LOGGER.info("同步文档中心开始：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
				// 向文档中心同步
				syncDocCenter(paramMap);
				LOGGER.info("同步文档中心结束：{},批次号：{}", DateUtils.format(new Date(), "HHmmssSSS"), batchNo);
			}

			// 同步更新状态任务启动
			syncUpdateStatusTask(paramMap);
			// A failure here is logged on its own and does not stop the success result.
			try {
				updateStatusToNormal(paramMap);
			} catch (Exception e) {
				LOGGER.error("将当前状态设置为正常方法出错", e);
			}
		} catch (Exception e) {
			LOGGER.error("自动组卷期间出错", e);
		} finally {
			dLock.unlock();
		}
		resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
		resultMap.put("description", ResManager.loadKDString("检测成功", "FileHandleServiceImpl_12", "eafc-collect", new Object[0]));
		return resultMap;
	}

	/**
	 * Covers only base bills of this batch, archive org and book type whose business number is in
	 * the voucher list. Failures are logged as warnings and never reach the caller.
	 */
	public void syncUpdateStatusTask(Map<String, Object> paramMap) {
		try {
			// 凭证关联的业务类型
			BusinessTypeDto pzBusNumDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
			List<String> relationBusNums = pzBusNumDto.getRelationBusNums();
			String batchNumber = (String) paramMap.get("batchNumber");
			LOGGER.info("更新文件的状态 批次号:{}", batchNumber);
			Long arcOrgId = (Long) paramMap.get("arcOrgId");
			Long bookTypeId = (Long) paramMap.get("bookType");
			QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
					.and("eafc_business", "is not null", null)
					.and(new QFilter("eafc_arcorg.id", "=", arcOrgId))
					.and(new QFilter("eafc_book_type.id", "=", bookTypeId))
					.and(new QFilter("eafc_business.number", "in", EafcCollectConstant.BUSINESS_TYPE_PZ_LIST));

			List<DynamicObject> baseList = QueryServiceHelper.query("eafc_base_bill", "id,eafc_business.number", fileFilter.toArray());
			List<DynamicObject> invoiceVouList = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());
			List<DynamicObject> invoiceBillList = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter("eafc_batchnum", "=", batchNumber).toArray());

			List<Long> voucherIds = new ArrayList<>();
			List<Long> billIds = new ArrayList<>();
			List<Long> bankIds = new ArrayList<>();
			List<Long> cusIds = new ArrayList<>();
			// A set, because the same invoice id can come from both the voucher-invoice and
			// bill-invoice tables.
			Set<Long> invoiceIds = new HashSet<>();
			if (!baseList.isEmpty()) {
				// Splits the bills into vouchers (PZ), bills (DY) and bank records (HD). The ids
				// of types related to PZ are collected separately and can overlap with these
				// lists.
				voucherIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("PZ")).map(item -> item.getLong("id")).collect(Collectors.toList());
				billIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("DY")).map(item -> item.getLong("id")).collect(Collectors.toList());
				bankIds = baseList.stream().filter(item -> item.getString("eafc_business.number").equals("HD")).map(item -> item.getLong("id")).collect(Collectors.toList());
				cusIds = baseList.stream().filter(item -> relationBusNums.contains(item.getString("eafc_business.number"))).map(item -> item.getLong("id")).collect(Collectors.toList());
			}

			if (!invoiceVouList.isEmpty()) {
				invoiceIds.addAll(invoiceVouList.stream().map(item -> item.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
			}
			if (!invoiceBillList.isEmpty()) {
				invoiceIds.addAll(invoiceBillList.stream().map(item -> item.getLong("eafc_invoiceid")).collect(Collectors.toSet()));
			}

			List<ArcBaseDto> baseDtoList = new ArrayList<>();
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("DY", billIds));
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("HD", bankIds));
			// Invoice ids are merged from both invoice tables before packaging, so each invoice is
			// handled once.
			baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("FP", new ArrayList<>(invoiceIds)));
			BusRelationHelper.syncVoucherRelStatus(baseDtoList);
			ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(invoiceIds), cusIds);
		} catch (Exception e) {
			LOGGER.warn("syncUpdateStatusTask方法执行出错! ", e);
		}
	}

}
