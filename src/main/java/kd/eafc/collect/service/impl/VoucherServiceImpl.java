/*
 * Imports accounting vouchers from parsed XML data into the eafc_voucher entity and keeps the
 * linked records in step. saveMainData holds a distributed lock for one voucher while it works.
 * Depending on the request flag it deletes the voucher, adds it, or deletes and then re-adds it. A
 * re-add reuses the existing record when one is found. After a successful save it fills in file
 * codes and adds behaviour data, print templates, bill links, images, box assignment and invoices.
 * deleteVoucher marks an early-status voucher as status "9" and removes its link rows. The two
 * update methods write a few fields onto an existing voucher by id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.ReceiveBoxService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VoucherServiceImpl extends AbstractBusinessService{
	private static final Log LOGGER = LogFactory.getLog(VoucherServiceImpl.class);
	private static final String ENTITY_NAME = "eafc_voucher";				//凭证
	/**
	 * Used as the prefix of fieldRelation keys, so an entry property named p is looked up as
	 * "eafc_entryentity.p" in insertVoucherEntry.
	 */
	private static final String ENTRY_ENTITY_NAME = "eafc_entryentity";     //凭证分录

	/**
	 * Counts the eafc_voucher_invoice link rows whose eafc_voucherid equals the given voucher's
	 * id, giving 0 when none exist.
	 */
	@Override
	public int getInoiveRloationCout(DynamicObject dynamicObject) {
		QFilter qFilter = new QFilter("eafc_voucherid","=",dynamicObject.get("id"));
		DynamicObject [] invoices = BusinessDataServiceHelper.load("eafc_voucher_invoice", "id,eafc_invoiceid", new QFilter []{qFilter});
		return invoices.length;
	}

	/**
	 * The flag "delete" only deletes, "update" deletes and then re-adds, and "addnew" only adds;
	 * any other flag does nothing but unlock and write the detail log.
	 */
	@Override
	public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
		String rearchflag = xmlHeaderDTO.getRearchflag();
		StringBuilder logString = new StringBuilder();
		// The lock key is built from the archive org, book type, period filter, voucher type and
		// voucher number, so two imports of the same voucher run one after the other; xmlDataMap
		// must hold "period", because its toString is called before the try block.
		DLock dLock = DLock.create(String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"),
				getPeriodFilter(xmlDataMap.get("period").toString()), xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum")));
		// The lock is taken before the try and released in the finally, before the detail log is
		// saved.
		dLock.lock();
		try {
			if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
				deleteVoucher(xmlDataMap, paramMap, logString);
			}
			// Delete requests stop here after deleteVoucher; update requests fall through and
			// re-add the voucher just marked deleted.
			if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
				return;
			}
			//验证数据
			boolean repeat = this.checkRepeat(xmlDataMap, paramMap);
			DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
			xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
			xmlDataMap.put("business", businessType.get("id"));
			xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());

			QFilter qFilter;
			// The config defaults to "true", which matches an existing voucher either by its
			// unique bill id or by the same org, book type, period, type and number; any other
			// value matches by bill id alone.
			String addOr = ConfigHelper.getValueIfEmpty("eafc_add_or_condition", "true");
			LOGGER.info("saveMainData addOr={}", addOr);
			if ("true".equalsIgnoreCase(addOr)) {
				qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
						.or(new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"))
								.and("eafc_book_type", "=", paramMap.get("bookType"))
								.and(this.getPeriodFilter(xmlDataMap.get("period").toString()))
								.and("eafc_voucher_type", "=", xmlDataMap.get("vouchertype"))
								.and("eafc_vouchernum", "=", xmlDataMap.get("vouchernum")));
			} else {
				qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
			}

			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id", qFilter.toArray());
			if (dynamicObject != null) {
				dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "eafc_voucher");
				// For a repeat, the stored file code and sign are copied back and any referenced
				// bills are linked through a copy of the map carrying voucherId, so the original
				// map is left unchanged; nothing is saved.
				if (repeat) {
					xmlDataMap.put("fileCode", (Object) dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", (Object) dynamicObject.getString("eafc_file_sign"));
					logString.append(ResManager.loadKDString("数据重复归档;", "VoucherServiceImpl_0", "eafc-collect", new Object[0]));
					if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
						Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
						newXmlDataMap.put("voucherId", dynamicObject.get("id"));
						this.insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
					}
					return;
				}
				// An already archived voucher (status VAR_5) is handled the same way as a repeat:
				// report its file code, link the bills and return without saving.
				if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(
						dynamicObject.getString("eafc_data_stauts"))) {
					xmlDataMap.put("fileCode", (Object) dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", (Object) dynamicObject.getString("eafc_file_sign"));
					logString.append(ResManager.loadKDString("数据已归档;", "VoucherServiceImpl_1", "eafc-collect", new Object[0]));
					if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
						Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
						newXmlDataMap.put("voucherId", dynamicObject.get("id"));
						this.insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
					}
					return;
				}
				// The existing record is cleared and refilled in place, so the save keeps its id.
				this.clearValues(dynamicObject);
			} else {
				dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
			}

			dynamicObject.set("createtime", new Date());
			dynamicObject.set("modifytime", new Date());
			// The storage period defaults to the business type's value and is overridden by the
			// category configuration below when one is found.
			xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
			xmlDataMap.put("fileWay", 2);
			xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
			//币别
			this.setCurrency(xmlDataMap);
			// 从业务类型层更新配置
			DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
					Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
			if (null != categoryDyObj) {
				xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
				xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
				// An empty open-log setting on the category falls back to VAR_1.
				xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ?
						EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
			}
			xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
			xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
			Map<String, String> fieldRelation = (Map<String, String>) paramMap.get("fieldRelation");
			this.setDynamicObjectProperty(dynamicObject, xmlDataMap, fieldRelation);
			DynamicObject bookTypeDyObj = (DynamicObject) xmlDataMap.get("bookType");
			if (bookTypeDyObj != null) {
				DynamicObject baseCurrencyObj = bookTypeDyObj.getDynamicObject("basecurrency");
				if (baseCurrencyObj != null) {
					dynamicObject.set("eafc_basecurrency", baseCurrencyObj.getPkValue());
				}
			}

			// A rate left empty after field mapping defaults to 1.
			if(StringUtil.isEmpty(dynamicObject.get("fpy_rate"))){
				dynamicObject.set("fpy_rate",strToDouble("1"));							//票面汇率
			}

			this.insertVoucherEntry(xmlDataMap, dynamicObject, fieldRelation);
			// Outside print-template mode, a missing file-list is only noted in the log and the
			// voucher is still saved.
			if (!this.isPrintTpl(xmlHeaderDTO)) {
				if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
					this.insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
				} else {
					logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "VoucherServiceImpl_2", "eafc-collect", new Object[0]));
				}
			}

			String imageNo = this.getImageNos(xmlDataMap.get("image-list"));
			dynamicObject.set("eafc_scanbillno", imageNo);
			OperateOption operateOption = OperateOption.create();
			// The save operation receives EAFC_OP_METHOD=METHOD_ARCHIVING so its handlers can tell
			// an archiving save apart from a normal one.
			operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
			OperationResult result = SaveServiceHelper.saveOperate("eafc_voucher", new DynamicObject[]{dynamicObject}, operateOption);
			if (result.isSuccess()) {
				// Only the first success pk id is used; the later insert helpers read voucherId
				// and baseBillId from xmlDataMap.
				xmlDataMap.put("voucherId", result.getSuccessPkIds().get(0));
				xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
				LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
				dynamicObject.set("id", result.getSuccessPkIds().get(0));

				//获取当前凭证归档编码
				if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
					xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
				} else {
					LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
					DynamicObject queryOne = QueryServiceHelper.queryOne("eafc_voucher", "eafc_file_code,eafc_file_sign",
							new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
					xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
					dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
					dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
				}

				//源头报账单生成实操数据
				List<JSONObject> behaviorList = this.getPartDataList(xmlDataMap, "behavior-list", "behavior");
				// Without a behavior-list, behaviour records come from the upstream bill;
				// otherwise the supplied entries are inserted.
				if (CollectionUtils.isEmpty(behaviorList)) {
					BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
				} else {
					this.insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
				}
				//打印模板
				if (this.isPrintTpl(xmlHeaderDTO)) {
					this.insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
				}
				//关联单据
				if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
					this.insertBillVoucherRelation(xmlDataMap, paramMap, logString);
				}

				//同步影像信息
				if(ConfigHelper.getSysConfig("eafc_image_file")){
					synImage(dynamicObject, paramMap, logString);
				}
				// Both key spellings are accepted; String.valueOf(null) yields "null", so a
				// missing key counts as false.
				if("true".equalsIgnoreCase(String.valueOf(xmlDataMap.get("attachmentPool"))) || "true".equalsIgnoreCase(String.valueOf(xmlDataMap.get("attachmentpool")))){
					LOGGER.info("开始异构收单机自动装盒,billid:{}",xmlDataMap.get("billid"));
					ReceiveBoxService receiveBoxImpl = new ReceiveBoxServiceImpl();
					Object billUniqueId = xmlDataMap.get("billid");
					if(billUniqueId != null){
						receiveBoxImpl.receiveBoxAttachment(billUniqueId.toString());
					}

				}

				DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
				AtomicBoolean isSynAttByFp = new AtomicBoolean(false);
				// This compares exactly with "true", case-sensitive, unlike the attachmentPool
				// check; invoice-cloud filing also needs eafc_inv_status set to "true".
				if("true".equals(xmlDataMap.get("isFPYBill"))){
					//对接发票云归档
					if("true".equals(ConfigHelper.getValue("eafc_inv_status"))){
						this.insertExpenseInvoice(xmlDataMap, paramMap, logString);
					}
					else{
						logString.append(ResManager.loadKDString("接收失败，发票获取失败，未启用发票云授权配置","VoucherServiceImpl_3", "eafc-collect", new Object[0]));
					}
				}
				else if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
					this.insertInvoice(xmlDataMap, paramMap, logString, billObj, isSynAttByFp);
				}


				// XBRL invoice data is inserted whenever invoice-list is present, whichever
				// invoice branch ran above.
				if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
					insertInvoiceXbrl(xmlDataMap, paramMap, dynamicObject);
				}

				if (StringUtil.isNotEmpty(xmlDataMap.get("refInvoice-list"))) {
					insertInvoiceBySerialNo(xmlDataMap, paramMap, dynamicObject, "eafc_voucher_invoice");
				}
				if(isSynAttByFp.get()){
					SaveServiceHelper.saveOperate("eafc_voucher", new DynamicObject[] {billObj}, OperateOption.create());
				}
				if(!ConfigHelper.getSysConfig("eafc_image_file")){
					//同步影像信息
					synImage(dynamicObject, paramMap, logString);
				}
			} else {
				// A failed save is only recorded in the log text; no exception leaves this method.
				logString.append(String.format(ResManager.loadKDString("保存凭证失败:%s;", "VoucherServiceImpl_4", "eafc-collect", new Object[0]), getErrorInfo(result)));
			}
		} catch (Exception e) {
			LOGGER.error("保存凭证失败", e);
			logString.append(String.format(ResManager.loadKDString("保存凭证失败:%s;", "VoucherServiceImpl_4", "eafc-collect", new Object[0]), e.getMessage()));
		} finally {
			dLock.unlock();
			this.saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
		}
	}

	/**
	 * Only vouchers with status "1", "2" or "3" can be deleted; when none matches, the log says so
	 * and an update still goes on to add a new voucher.
	 */
	private void deleteVoucher(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString) {
		QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
		QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
				.or(new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"))
						.and("eafc_book_type", "=", paramMap.get("bookType"))
						.and(this.getPeriodFilter(xmlDataMap.get("period").toString()))
						.and("eafc_voucher_type", "=", xmlDataMap.get("vouchertype"))
						.and("eafc_vouchernum", "=", xmlDataMap.get("vouchernum")));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher",
				EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{statusFilter, qFilter});
		if (null != dynamicObject) {
			// Volume and file fields are copied into xmlDataMap before the change, so the caller's
			// later steps still have them.
			xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
			xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
			// This assumes the voucher has a business reference; a null one throws and is caught
			// by saveMainData.
			xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
			Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
			dynamicObject.set("eafc_data_stauts", "9");

			xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
			xmlDataMap.put("eafc_volume_relationid", dynamicObject.get("eafc_volume_relationid"));
			xmlDataMap.put("eafc_book_relationid", dynamicObject.get("eafc_book_relationid"));
			xmlDataMap.put("eafc_volume_serial_no", dynamicObject.get("eafc_volume_serial_no"));
			DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
			// Only file rows whose collect type is "2" are kept; for example, rows of types "1",
			// "2" and "3" leave just the "2" row.
			entryFiles.removeIf(entry -> !"2".equals(entry.getString("fpy_collect_type")));
			dynamicObject.getDynamicObjectCollection("eafc_entryentity").clear();

			OperationResult result = SaveServiceHelper.saveOperate("eafc_voucher", new DynamicObject[]{dynamicObject}, OperateOption.create());
			if (result.isSuccess()) {
				QFilter qFilter1 = new QFilter("eafc_voucherid", "=", dynamicObject.get("id"));
				// Link rows are removed only after the status change has saved.
				DeleteServiceHelper.delete("eafc_voucher_bill", qFilter1.toArray());
				DeleteServiceHelper.delete("eafc_voucher_bank_receipt", qFilter1.toArray());
				DeleteServiceHelper.delete("eafc_voucher_invoice", qFilter1.toArray());
				//卷内目录
				if(volumeId != 0){
					DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
					// Saving the volume again refreshes its table of contents after this voucher
					// has left it.
					SaveServiceHelper.saveOperate("eafc_volume",new DynamicObject[]{volume},OperateOption.create());
				}

			} else {
				logString.append(String.format(ResManager.loadKDString("删除凭证失败:%s;", "VoucherServiceImpl_5", "eafc-collect", new Object[0]), getErrorInfo(result)));
			}
		} else {
			logString.append(ResManager.loadKDString("数据不存在或已归档;", "VoucherServiceImpl_6", "eafc-collect", new Object[0]));
		}
	}
	/**
	 * Runs only when jeline-list is non-empty; it clears the entry rows and builds one new row per
	 * JSON line.
	 */
	private void insertVoucherEntry(Map<String, Object> xmlDataMap, DynamicObject dynamicObject, Map<String, String> fieldRelation) throws ParseException {
		if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
			LOGGER.info("新增凭证分录开始.... billid ={}", xmlDataMap.get("billid"));
			List<JSONObject> voucherEntryList = this.getJelineList(xmlDataMap);
			DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
			objectCollection.clear();
			DynamicObjectType objectType = objectCollection.getDynamicObjectType();

			for (JSONObject voucherEntry : voucherEntryList) {
				DynamicObject entryDynamicObject = new DynamicObject(objectType);
				entryDynamicObject.set("eafc_account_code", voucherEntry.get("accountcode"));
				entryDynamicObject.set("eafc_account_name", voucherEntry.get("accountname"));
				entryDynamicObject.set("eafc_abstract", voucherEntry.get("desc"));
				entryDynamicObject.set("eafc_cost_center", voucherEntry.get("costcenter"));
				// Amounts go through strToDouble and BigDecimal.valueOf(double), so "12.5" becomes
				// 12.5 and a missing dr or cr becomes zero.
				BigDecimal debit = StringUtil.isNotEmpty(voucherEntry.get("dr")) ? BigDecimal.valueOf((strToDouble(voucherEntry.getString("dr")))) : BigDecimal.ZERO;
				BigDecimal credit = StringUtil.isNotEmpty(voucherEntry.get("cr")) ? BigDecimal.valueOf(strToDouble(voucherEntry.getString("cr"))) : BigDecimal.ZERO;
				entryDynamicObject.set("eafc_debit", debit);
				entryDynamicObject.set("eafc_credit", credit);

				// The entry rate field is set only when "rate" is supplied; otherwise the property
				// stays unset.
				BigDecimal entryRate = BigDecimal.ONE;
				if (StringUtil.isNotEmpty(voucherEntry.get("rate"))) {
					entryRate = BigDecimal.valueOf(strToDouble(voucherEntry.getString("rate")));
					entryDynamicObject.set("rate", entryRate);
				}
				if (StringUtil.isNotEmpty(voucherEntry.get("currency"))) {
					// The code is upper-cased and matched against a currency's number or name;
					// with no match the row's currency is left unset.
					String currencyStr = voucherEntry.getString("currency").toUpperCase();
					DynamicObject currencyObj = QueryServiceHelper.queryOne("bd_currency", "id"
							, new QFilter("number", "=", currencyStr).or("name", "=", currencyStr).toArray());
					if (currencyObj != null) {
						entryDynamicObject.set("eafc_currency", currencyObj.get("id"));
					}
				}

				BigDecimal debitLoc = StringUtil.isNotEmpty(voucherEntry.get("drloc")) ? BigDecimal.valueOf(strToDouble(voucherEntry.getString("drloc"))) : BigDecimal.ZERO;
				BigDecimal creditLoc = StringUtil.isNotEmpty(voucherEntry.get("crloc")) ? BigDecimal.valueOf(strToDouble(voucherEntry.getString("crloc"))) : BigDecimal.ZERO;
				entryDynamicObject.set("eafc_debit_loc", debitLoc);
				entryDynamicObject.set("eafc_credit_loc", creditLoc);

				if (StringUtil.isNotEmpty(voucherEntry.get("accountdimensions"))) {
					// Text longer than 100 characters is cut to 100 and gets "..." added, so a
					// 150-character value is stored as 103 characters; the full text goes into the
					// _tag field.
					entryDynamicObject.set("eafc_account_dimensions", voucherEntry.getString("accountdimensions").length() <= 100 ? voucherEntry.get("accountdimensions") : voucherEntry.getString("accountdimensions").substring(0, 100) + "...");
					entryDynamicObject.set("eafc_account_dimensions_tag", voucherEntry.get("accountdimensions"));
				}
				// Generic mapping: fieldRelation gives the JSON key for each property, and dates
				// and decimals are converted. Because this runs after the fixed sets, a mapped
				// value overwrites one set above for the same property.
				DataEntityPropertyCollection properties = entryDynamicObject.getDynamicObjectType().getProperties();
				for (IDataEntityProperty prop : properties) {
					String name = fieldRelation.get(ENTRY_ENTITY_NAME + "." + prop.getName());
					if (voucherEntry.containsKey(name)) {
						if(prop instanceof DateTimeProp){
							entryDynamicObject.set(prop.getName(), DateUtils.parseDate(voucherEntry.get(name)));
						}
						else if(prop instanceof DecimalProp){
							entryDynamicObject.set(prop.getName(), strToDouble(voucherEntry.get(name)+""));
						}else {
							entryDynamicObject.set(prop.getName(), voucherEntry.get(name));
						}
					}
				}
				objectCollection.add(entryDynamicObject);
			}
			LOGGER.info("新增凭证分录完毕....");
		}
	}

	/**
	 * Reloads the voucher by id and returns with an error log if it is gone. The AWS image system
	 * takes precedence; otherwise the org's eafc_online_syn_image setting decides, using the
	 * request's org when the voucher has no org.
	 */
	private void synImage(DynamicObject dynamicObject, Map<String, Object> paramMap, StringBuilder logString) {
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
		if (billObj == null) {
			LOGGER.error("synImage 根据id获取单据对象失败");
			return;
		}
		boolean synAws = AwsInvoiceUtil.isAwsYXSys();
		if(synAws){
			LOGGER.info("同步影像信息:aws");
			this.synAwsYXByImageNo(billObj, logString);
			return;
		}

		long orgId = billObj.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : billObj.getDynamicObject("org").getLong("id");
		boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", Long.valueOf(orgId));
		if (synImage) {
			LOGGER.info("同步影像信息:星瞳，组织id={}", orgId);
			this.synByImageNo(billObj, (BusinessTypeDto) paramMap.get("businessTypeDto"), logString);
		} else {
			LOGGER.info("同步影像信息:不同步，组织id={}", orgId);
		}
	}


	/**
	 * Builds a new voucher object holding only the id, archive number and expiry time, and passes
	 * it to SaveServiceHelper.update.
	 */
	@Override
	public void updateArchiveNum(DynamicObject dynamicObject) {
		DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
		voucher.set("id", dynamicObject.get("id"));
		voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
		voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
		SaveServiceHelper.update(voucher);
	}
	/**
	 * The same pattern as updateArchiveNum, applied to the check result, inspect status and
	 * inspect detail.
	 */
	@Override
	public void updateCheckStatus(DynamicObject dynamicObject) {
		DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
		voucher.set("id", dynamicObject.get("id"));
		voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
		voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
		voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
		SaveServiceHelper.update(voucher);
	}
}
