package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DynamicObjectUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

	private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

	/**
	 * 凭证/原始单据与关系表、发票关系表处理
	 *
	 * @param idList
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds
	 * @param paramMap
	 */
	private void deleteVoucherInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap) {
		// 要被删除的发票
		List<Object> delInvoiceIds = Lists.newArrayList();

		if (idList.isEmpty()) {
			return;
		}

		// 查询凭证发票关系表
		DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
			"id,eafc_invoiceid,eafc_source_system,eafc_voucherid",
			new QFilter[]{
				new QFilter("eafc_voucherid", "in", idList),
				new QFilter("eafc_invoiceid", "!=", 0L),
			});

		// The grouping key is the raw eafc_voucherid value, so the lookup by idList entries below
		// only hits when those entries have the same type and value.
		Map<Object, List<DynamicObject>> voucherInvoiceMap = Arrays.stream(voucherInvoices)
			.filter(item -> this.checkSourceSystem(item, (String) paramMap.get("dataSource")))
			// 按凭证分组
			.collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

		// An invoice linked to two vouchers in idList appears twice here. The 'in' queries below
		// still return each row once.
		List<Object> allInvoiceIds = new ArrayList<>();
		for (List<DynamicObject> voucherInvoiceList : voucherInvoiceMap.values()) {
			allInvoiceIds.addAll(voucherInvoiceList.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
		}
		// No relation rows are left after the source filter, so there is nothing to page through
		// or delete.
		if (allInvoiceIds.isEmpty()) {
			return;
		}

		// 查询手工源，快速逻辑校验源和主子关系
		Set<Object> manualSourceInvoiceIds = Sets.newHashSetWithExpectedSize(3);
		Set<Object> invoiceIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
		// Ids are queried in pages of 1000 so that no single 'in' filter grows with the input.
		// Both sets are filled for every page before the deletion loop reads them.
		DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allInvoiceIds, 1000, new HashMap<>());
		dataHelper.execProvidePager(new IDataPagerExec<Object>() {
			@Override
			public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
				DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_source_system", new QFilter[]{new QFilter("id", "in", batchIds)});
				manualSourceInvoiceIds.addAll(Arrays.stream(invoiceObjs).filter(invoice -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(invoice.getString("eafc_source_system"))).map(invoice -> invoice.get("id")).collect(Collectors.toSet()));

				// Only relations from vouchers outside idList, with a non-zero voucher, count as
				// other users. An invoice shared only among vouchers being deleted is still
				// cascaded.
				DynamicObject[] otherVoucherInvoiceRelations = BusinessDataServiceHelper.load("eafc_voucher_invoice",
					"eafc_voucherid,eafc_invoiceid",
					new QFilter[]{
						new QFilter("eafc_voucherid", "not in", idList),
						new QFilter("eafc_voucherid", "!=", 0L),
						new QFilter("eafc_invoiceid", "in", batchIds),
					});
				invoiceIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherInvoiceRelations).map(rel -> rel.get("eafc_invoiceid")).collect(Collectors.toSet()));
			}
		});

		// 删除关系表；发票仅在非手工源且未被其他凭证关联时级联删除
		for (Object id : idList) {
			List<DynamicObject> voucherReInvoices = voucherInvoiceMap.get(id);

			if (voucherReInvoices == null || voucherReInvoices.isEmpty()) {
				continue;
			}

			// 删除凭证与发票关系表
			DeleteServiceHelper.delete(voucherReInvoices.get(0).getDataEntityType(), voucherReInvoices.stream().map(voucherInvoice -> voucherInvoice.get("id")).toArray());

			// 判断凭证关联的发票有没有被其他凭证关联过，如果有那不能删除
			List<DynamicObject> voucherInvoiceObj = voucherReInvoices.stream()
				.filter(voucherInvoice -> !invoiceIdsWithOtherRelations.contains(voucherInvoice.get("eafc_invoiceid")) && !manualSourceInvoiceIds.contains(voucherInvoice.get("eafc_invoiceid")))
				.collect(Collectors.toList());
			List<Object> invoiceIds = voucherInvoiceObj.stream().map(voucherInvoice -> voucherInvoice.get("eafc_invoiceid")).collect(Collectors.toList());

			delInvoiceIds.addAll(invoiceIds);
		}

		// 级联删除发票
		if (delInvoiceIds.size() > 0) {
			// delInvoiceIds may hold duplicates. deleteInvoice loads by 'in', so each invoice is
			// handled once.
			this.deleteInvoice(delInvoiceIds, delObjs, attachmentPaths, relBoxIds);
		}
	}

	/**
	 * 删除原始单据与发票关系处理
	 *
	 * @param idList
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds
	 * @param paramMap
	 */
	private void deleteBillInvoiceRelation(List<Object> idList, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap) {
		// 要被删除的发票
		List<Object> delInvoiceIds = Lists.newArrayList();

		if (idList.isEmpty()) {
			return;
		}

		// 查询原始单据发票关系表
		DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
			"id,eafc_invoiceid,eafc_source_system,eafc_billid",
			new QFilter[]{
				new QFilter("eafc_billid", "in", idList),
				new QFilter("eafc_invoiceid", "!=", 0L),
			});

		// Same keying rule as the voucher path: idList entries must equal the loaded eafc_billid
		// values for the lookup below to match.
		Map<Object, List<DynamicObject>> billInvoiceMap = Arrays.stream(billInvoices)
			// 过滤同源数据
			.filter(item -> this.checkSourceSystem(item, (String) paramMap.get("dataSource")))
			// 按单据分组
			.collect(Collectors.groupingBy(item -> item.get("eafc_billid")));

		List<Object> allInvoiceIds = new ArrayList<>();
		for (List<DynamicObject> billInvoiceList : billInvoiceMap.values()) {
			allInvoiceIds.addAll(billInvoiceList.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList()));
		}
		if (allInvoiceIds.isEmpty()) {
			return;
		}

		// 查询手工源，快速逻辑校验源和主子关系
		Set<Object> manualSourceInvoiceIds = Sets.newHashSetWithExpectedSize(3);
		Set<Object> invoiceIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
		DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allInvoiceIds, 1000, new HashMap<>());
		dataHelper.execProvidePager(new IDataPagerExec<Object>() {
			@Override
			public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
				// 查询手工源单据
				DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_source_system", new QFilter[]{new QFilter("id", "in", batchIds)});
				manualSourceInvoiceIds.addAll(Arrays.stream(invoiceObjs).filter(invoice -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(invoice.getString("eafc_source_system"))).map(invoice -> invoice.get("id")).collect(Collectors.toSet()));

				// 查询其他数据发票是否有关联原始单据
				DynamicObject[] otherBillInvoiceRelations = BusinessDataServiceHelper.load("eafc_bill_invoice",
					"eafc_billid,eafc_invoiceid",
					new QFilter[]{
						new QFilter("eafc_billid", "not in", idList),
						new QFilter("eafc_billid", "!=", 0L),
						new QFilter("eafc_invoiceid", "in", batchIds),
					});
				// Relations from bills outside idList keep an invoice alive. A share among bills
				// in idList alone does not.
				invoiceIdsWithOtherRelations.addAll(Arrays.stream(otherBillInvoiceRelations).map(rel -> rel.get("eafc_invoiceid")).collect(Collectors.toSet()));
			}
		});

		// 删除关系表；发票仅在非手工源且未被其他原始单据关联时级联删除
		for (Object billId : idList) {
			List<DynamicObject> billReInvoices = billInvoiceMap.get(billId);

			if (billReInvoices == null || billReInvoices.isEmpty()) {
				continue;
			}

			// 删除单据与发票关系表
			DeleteServiceHelper.delete(billReInvoices.get(0).getDataEntityType(), billReInvoices.stream().map(billInvoice -> billInvoice.get("id")).toArray());

			// 判断单据关联的发票有没有被其他原始单据关联过，如果有那不能删除
			List<DynamicObject> billInvoiceObj = billReInvoices.stream()
				// 过滤未匹配的发票
				.filter(billInvoice -> {
					if (billInvoice.getLong("eafc_invoiceid") == 0L) {
						return false;
					}
					return !invoiceIdsWithOtherRelations.contains(billInvoice.get("eafc_invoiceid"))
						&& !manualSourceInvoiceIds.contains(billInvoice.get("eafc_invoiceid"));
				})
				.collect(Collectors.toList());

			List<Object> invoiceIds = billInvoiceObj.stream().map(billInvoice -> billInvoice.get("eafc_invoiceid")).collect(Collectors.toList());
			delInvoiceIds.addAll(invoiceIds);
		}

		// 级联删除发票
		if (delInvoiceIds.size() > 0) {
			this.deleteInvoice(delInvoiceIds, delObjs, attachmentPaths, relBoxIds);
		}

	}

	/**
	 * This detaches rather than deletes: the key field of the matching rows is set to 0 and saved.
	 * Nothing is written when getReObjs returns no rows.
	 */
	private void softDeleteBillRelation(String entityName, String key, Object[] values, Map<String, Object> paramMap) {
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, key + ",eafc_source_system", new QFilter[]{new QFilter(key, "in", values)});
		DynamicObject[] reDynamicObjects = this.getReObjs(paramMap, dynamicObjects);
		if (reDynamicObjects.length > 0) {
			Arrays.stream(reDynamicObjects).forEach(dynamicObject -> dynamicObject.set(key, 0L));
			SaveServiceHelper.update(reDynamicObjects);
		}
	}

	/**
	 * 删除发票
	 *
	 * @param delInvoiceIds
	 * @param delObjs
	 * @param attachmentPaths
	 * @param relBoxIds       影响的箱ID
	 */
	private void deleteInvoice(List<Object> delInvoiceIds, List<DynamicObject> delObjs, List<String> attachmentPaths, List<Long> relBoxIds) {
		// 查询发票
		DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", EafcUtil.getAllFieldSql("eafc_invoice"),
			new QFilter[]{new QFilter("id", "in", delInvoiceIds)});


		// Serial numbers are gathered while the invoices are still loaded, so the xbrl records can
		// be found by serialno afterwards.
		Set<String> invoiceSerialNoSet = new HashSet<>(invoices.length);
		Arrays.stream(invoices).forEach(invoice -> {
			JSONObject invoiceJson = new JSONObject();
			invoiceJson.put("invoiceNo", invoice.getString("invoice_no"));
			invoiceJson.put("invoiceCode", invoice.getString("invoice_code"));
			invoiceJson.put("invoiceType", InputInvoiceTypeEnum.getByCode(invoice.getLong("invoice_type.id")).getType());
			invoiceJson.put("serialNo", invoice.getString("serial_no"));

			invoiceSerialNoSet.add(invoice.getString("serial_no"));
			// 记录影响的箱ID
			if (invoice.getLong("eafc_box") != 0) {
				// A box id is added once per invoice, so relBoxIds can hold the same box several
				// times.
				relBoxIds.add(invoice.getLong("eafc_box"));
			}

			InvoiceService invoiceService = new InvoiceService();
			invoiceService.deleteInsideInvoice(invoiceJson);

			this.deleteInvoiceFile(invoice, attachmentPaths);
		});
		// delObjs receives the invoices as they were loaded. This method does not remove the
		// invoice rows itself.
		delObjs.addAll(Arrays.asList(invoices));

		LOGGER.info("删除发票" + invoices.length + "条");

		// 删除发票关联的xbrl文件
		if (!invoiceSerialNoSet.isEmpty()) {
			QFilter filter = new QFilter("serialno", "in", invoiceSerialNoSet);
			DynamicObjectCollection xbrlFiles = QueryServiceHelper.query("eafc_xbrlfile", "id,srcxbrlurl,xbrlurl",
				new QFilter[]{filter});

			// File paths are collected before the xbrl rows are deleted. After that delete they
			// can no longer be queried.
			xbrlFiles.forEach(xbrlFile -> {
				if (StringUtil.isNotBlank(xbrlFile.getString("srcxbrlurl"))) {
					attachmentPaths.add(xbrlFile.getString("srcxbrlurl"));
				}
				if (StringUtil.isNotBlank(xbrlFile.getString("xbrlurl"))) {
					attachmentPaths.add(xbrlFile.getString("xbrlurl"));
				}
			});

			// 删除xbrl文件
			int deleteCnt = DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{filter});
			LOGGER.info("删除发票的xbrl文件成功，共删除" + deleteCnt + "条");
		}
	}

	private void deleteBill(List<DynamicObject> billObjs, List<DynamicObject> delObjs, Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds) {


		// The deep copy is taken before the loop changes the objects, so delObjs keeps the state
		// from before the clearing.
		List<DynamicObject> copyBillObjs = DynamicObjectUtil.copy(billObjs, true);

		for (DynamicObject baseBillObj : billObjs) {
			// 更新箱信息，有箱就移出箱
			BoxUtil.emptyBox(baseBillObj, relBoxIds);
			// 更新关联数据，归档状态更新为已删除（重新归档数据）
			baseBillObj.set("eafc_data_stauts", "9");
			baseBillObj.set("eafc_file_code", "");
			baseBillObj.set("eafc_file_sign", "");
			baseBillObj.set("eafc_remove_symbol", false);
			baseBillObj.set("eafc_manual_items", "");
			// 清除原单归档信息
			VolumeUtil.clearFileVolumeInfo(baseBillObj);
			// 删除附件和关系表信息
			this.deleteEntry(baseBillObj, attachmentInterIdsMap, attachmentPaths);
		}

		// 保存单据状态
		if (billObjs.size() > 0) {
			// With an empty list, both the save and the copy registration are skipped.
			VolumeUtil.syncBaseBillDataSave(billObjs.toArray(new DynamicObject[0]));
			delObjs.addAll(copyBillObjs);
		}
	}

	private void deleteInvoiceFile(DynamicObject invoice, List<String> attachmentPaths) {
		if (StringUtil.isNotBlank(invoice.getString("download_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("download_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("snapshot_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("snapshot_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("open_xbrl"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("open_xbrl"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("receive_xbrl"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("receive_xbrl"), attachmentPaths);
		}

		// 版式文件
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_pdf_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_pdf_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_ofd_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_ofd_url"), attachmentPaths);
		}
		if (StringUtil.isNotBlank(invoice.getString("eafc_tax_xml_url"))) {
			deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("eafc_tax_xml_url"), attachmentPaths);
		}
	}

	private void deleteInvoiceFile(String fileCode, String url, List<String> attachmentPaths) {
		try {

			// A path is queued only if the file exists and lies under the archive directory. Any
			// failure is logged and swallowed, so one bad URL does not stop the other files or
			// invoices.
			if (!FileServiceFactory.getAttachmentFileService().exists(url)) {
				throw new Exception(ResManager.loadKDString("发票文件不存在,fileCode:", "InvoiceService_11", "eafc-collect") + fileCode + ",url:" + kd.eafc.common.util.FileUtils.getRealPath(url));
			}

			if (!EafcUtil.isArchiveDir(kd.eafc.common.util.FileUtils.getRealPath(url))) {
				throw new Exception(ResManager.loadKDString("文件路径不包含eafc,url:", "InvoiceService_12", "eafc-collect") + kd.eafc.common.util.FileUtils.getRealPath(url));
			}
			attachmentPaths.add(url);
		} catch (Exception e) {
			LOGGER.info("删除发票文件失败,fileCode:{},url:{}", fileCode, kd.eafc.common.util.FileUtils.getRealPath(url), e);
		}
	}

	/**
	 * Serial deletion errors are logged, not thrown. The business type lookup runs before the try,
	 * so a failure there propagates to the caller.
	 */
	private void afterDelete(List<DynamicObject> billObjs) {
		// 凭证数据源
		BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
		// 查询凭证有关联关系的业务类型
		List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
		try {
			Map<String, List<Long>> busDelMap = new HashMap<>();
			List<Long> voucherIds = new ArrayList<>();
			List<Long> billIds = new ArrayList<>();
			List<Long> bankIds = new ArrayList<>();
			List<Long> cusIds = new ArrayList<>();
			billObjs.forEach(dynamicObject -> {
				String number = dynamicObject.getString("eafc_business.number");
				// A business number missing from the entity map yields a null key, and that group
				// is skipped when serials are deleted. Every record is grouped for serial removal
				// regardless of its type.
				String entityId = (String) EafcCollectConstant.getEntityMap().get(number);
				List<Long> delSerialList = busDelMap.computeIfAbsent(entityId, k -> new ArrayList<>());
				long id = dynamicObject.getLong("id");
				delSerialList.add(id);
				// 凭证不删除
				if ("HD".equals(number)) {
					// HD is tested before DY and before the relation list, so a number that fits
					// more than one category only goes to the first match.
					bankIds.add(id);
				} else if ("DY".equals(number)) {
					billIds.add(id);
				} else if (relationBusNums.contains(number)) {
					cusIds.add(id);
				}
			});
			// 更新归档信息
			ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(), cusIds);
			// 删除流水号
			SerialHelper serialHelper = new SerialHelper(null);
			if (!busDelMap.isEmpty()) {
				busDelMap.forEach((k, v) -> {
					if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
						serialHelper.delSerial(k, v);
					}
				});
			}
		} catch (Exception e) {
			LOGGER.error("删除流水号失败", e);
		}
	}

	/**
	 * A null bill does nothing. The box id is recorded only when the bill was actually in a box,
	 * and then the box fields are reset.
	 */
	private void emptyBox(DynamicObject billObj, List<Long> relBoxIds) {
		if (billObj == null) {
			return;
		}
		long boxId = billObj.getLong("eafc_box");
		if (boxId != 0L) {
			billObj.set("eafc_box", 0L);
			billObj.set("eafc_box_no", "");
			billObj.set("eafc_box_status", "1");
			relBoxIds.add(boxId);
		}
	}

	/**
	 * 更新卷信息
	 *
	 * @param volumeIds
	 */
	@Override
	public void updateVolumeStatus(Set<Long> volumeIds) {
		if (!volumeIds.isEmpty()) {
			VolumeServiceImpl service = new VolumeServiceImpl();
			// Zero ids are dropped. A set that holds only zeros still calls updateVolumeInfo, with
			// an empty list.
			service.updateVolumeInfo(volumeIds.stream().filter(item -> item != 0).collect(Collectors.toList()));
		}
	}

	/**
	 * 删除缓存归档号信息
	 *
	 * @param paramMap
	 * @param businessType
	 */
	private void deleteArchiveNumKey(Map<String, Object> paramMap, String businessType) {
		// The key has the form orgId:bookType:period:businessType. A missing param is appended as
		// "null", so the key must be built the same way wherever the number is cached.
		StringBuilder archiveNumKey = new StringBuilder();
		archiveNumKey.append(paramMap.get("orgId")).append(":").append(paramMap.get("bookType")).append(":").append(paramMap.get("period")).append(":").append(businessType);
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc").remove(archiveNumKey.toString());
	}

}
