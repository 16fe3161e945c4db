/*
 * Links existing invoices to existing accounting vouchers from imported spreadsheet rows. Each row
 * is first checked by validate, which requires the key fields, fills in default book types and
 * checks the period format. Each batch then goes through saveBatch to verifyInvoiceAndVoucher.
 * That method loads candidate invoices and vouchers in bulk, matches rows to them by pipe-joined
 * keys and skips pairs that are already linked or whose voucher is archived. Inside one
 * transaction it then saves the new relations, writes a relation log for each and flags the linked
 * invoices. Row errors go into the inherited errorMessages map, keyed by row index, and the
 * inherited taskId serves as the batch number.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.InvoiceVoucher;
import kd.eafc.collect.formplugin.pre.easyexcel.helper.ExcelArcUtil;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelListener;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;

public class InvoiceVoucherListener extends ExcelListener<InvoiceVoucher> {

	/**
	 * 成功列表
	 */
	private final List<InvoiceVoucher> successList = new ArrayList<>();

	/**
	 * 报错列表
	 */
	private final List<Integer> failRows = new ArrayList<>();
	/**
	 * 声明日志
	 */
	private static final Log logger = LogFactory.getLog(InvoiceVoucherListener.class);

	/**
	 * Per-batch entry point; the returned value is the number of voucher-invoice relations
	 * actually created, not the number of rows received.
	 */
	@Override
	protected int saveBatch(List<InvoiceVoucher> datalist) {
		return verifyInvoiceAndVoucher(datalist);
	}

	@Override
	protected void handleException(InvoiceVoucher data, Exception e) {

	}

	/**
	 * Tells the base listener that each spreadsheet row binds to InvoiceVoucher.
	 */
	@Override
	public Class<InvoiceVoucher> getDataClass() {
		return InvoiceVoucher.class;
	}

	@Override
	public List<InvoiceVoucher> getSuccessList() {
		return successList;
	}

	/**
	 * Returns the inherited existList; this class declares no list of its own for it.
	 */
	@Override
	public List<InvoiceVoucher> getExistsList() {
		return existList;
	}

	@Override
	public List<Integer> getFailRows() {
		return failRows;
	}

	/**
	 * Localized label naming invoices as the source document type of this import.
	 */
	@Override
	public String getSorceObj() {
		return ResManager.loadKDString("发票", "InvoiceVoucherListener_1",
				"eafc-collect");
	}

	/**
	 * 校验必填字段及格式
	 *
	 * @param data      单条数据实体
	 * @param rowIndex  行号
	 * @throws Exception 校验失败抛出异常
	 */
	@Override
	protected void validate(InvoiceVoucher data, Integer rowIndex) throws Exception {
		// 设置行号
		data.setRowIndex(rowIndex);
		// 校验必填字段
		validateRequired(data, rowIndex);
		// 校验格式
		validateFormat(data, rowIndex);
	}

	/**
	 * 批量查询发票数据
	 *
	 * @param datalist 数据列表
	 * @return Map<key, DynamicObject> key=发票号码|发票代码|组织编码|账簿类型，或发票号码|组织编码|账簿类型
	 */
	private Map<String, DynamicObject> queryInvoices(List<InvoiceVoucher> datalist) {
		// 提取所有查询条件
		Set<String> orgCodes = datalist.stream()
				.map(InvoiceVoucher::getInvoiceArcOrgNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> invoiceNos = datalist.stream()
				.map(InvoiceVoucher::getInvoiceNo)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> invoiceCodes = datalist.stream()
				.map(InvoiceVoucher::getInvoiceCode)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Set<String> bookTypes = datalist.stream()
				.map(InvoiceVoucher::getInvoiceBookTypeNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// 构建查询条件
		List<QFilter> filters = new ArrayList<>();

		// Each filter is an "in" over values gathered from every row, so the load can return
		// combinations no single row asked for; the later exact-key lookup discards those. A
		// filter is added only when its set is non-empty.
		if (!orgCodes.isEmpty()) {
			filters.add(new QFilter("eafc_arcorg.number", "in", orgCodes.toArray()));
		}
		if (!invoiceNos.isEmpty()) {
			filters.add(new QFilter("invoice_no", "in", invoiceNos.toArray()));
		}

		if (!bookTypes.isEmpty()) {
			filters.add(new QFilter("eafc_book_type.number", "in", bookTypes.toArray()));
		}

		// The code filter is added last, so when all four filters exist it sits at index 3, which
		// the second query below removes.
		if (!invoiceCodes.isEmpty()) {
			filters.add(new QFilter("invoice_code", "in", invoiceCodes.toArray()));
		}

		// 批量查询发票
		DynamicObject[] invoices = BusinessDataServiceHelper.load(
				"eafc_invoice",
				"id,serial_no,eafc_arcorg.number,eafc_arcorg.name," +
						"eafc_book_type.number,invoice_type.name,invoice_no,invoice_code,eafc_source_in_out",
				filters.toArray(new QFilter[0])
		);

		// 构建缓存Map
		Map<String, DynamicObject> result = new HashMap<>();
		// Keys are number|code|org|book type; a null code in the database becomes "_" through
		// buildKey, e.g. N|_|O|B.
		for (DynamicObject invoice : invoices) {
			String key = buildKey(
					invoice.getString("invoice_no"),
					invoice.getString("invoice_code"),
					invoice.getString("eafc_arcorg.number"),
			invoice.getString("eafc_book_type.number")
			);
			result.putIfAbsent(key, invoice); // 重复数据只取第一条
			// When no row in the batch carries a code, rows build three-part keys (number|org|book
			// type), so every invoice is also indexed that way.
			if (invoiceCodes.isEmpty()) {
				// 无发票代码时也按发票号码|组织编码|账簿类型建立索引
				result.putIfAbsent(buildKey(
						invoice.getString("invoice_no"),
						invoice.getString("eafc_arcorg.number"),
						invoice.getString("eafc_book_type.number")
				), invoice);
			}
		}

		// 去掉发票代码条件再查一次，供无发票代码的行匹配
		if (filters.size() == 4) {
			// If only some rows carry a code, the first query was narrowed to those codes, so rows
			// without one would find nothing. Dropping the code filter and reloading indexes
			// number|org|book type keys for them. putIfAbsent keeps any entry already added by the
			// first pass.
			filters.remove(3);
			DynamicObject[] invoices1 = BusinessDataServiceHelper.load(
					"eafc_invoice",
					"id,serial_no,eafc_arcorg.number,eafc_arcorg.name," +
							"eafc_book_type.number,invoice_type.name,invoice_no,invoice_code,eafc_source_in_out",
					filters.toArray(new QFilter[0])
			);
			for (DynamicObject invoice : invoices1) {
				String key = buildKey(
						invoice.getString("invoice_no"),
						invoice.getString("eafc_arcorg.number"),
						invoice.getString("eafc_book_type.number")
				);
				result.putIfAbsent(key, invoice); // 重复数据只取第一条
			}
		}

		return result;
	}

	/**
	 * 批量查询凭证数据
	 *
	 * @param datalist 数据列表
	 * @return Map<key, DynamicObject> key=组织编码|期间|凭证字|凭证号|账簿类型
	 */
	private Map<String, DynamicObject> queryVouchers(List<InvoiceVoucher> datalist) {
		// 提取所有查询条件
		Set<String> orgCodes = datalist.stream()
				.map(InvoiceVoucher::getArcOrgNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> periods = datalist.stream()
				.map(InvoiceVoucher::getPeriod)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> voucherTypes = datalist.stream()
				.map(InvoiceVoucher::getVoucherType)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> voucherNums = datalist.stream()
				.map(InvoiceVoucher::getVoucherNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Set<String> voucherBookTypes = datalist.stream()
				.map(InvoiceVoucher::getBookTypeNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// 构建查询条件
		List<QFilter> filters = new ArrayList<>();

		Set<Date> newPeriods = new HashSet<>(16);
		for (String period : periods) {
			// Row periods are text, but the voucher period field is filtered as dates, so each
			// distinct period is parsed once here.
			Date date = PeriodUtils.formatPeriod(period);
			newPeriods.add(date);
		}
		if (!orgCodes.isEmpty()) {
			filters.add(new QFilter("eafc_arcorg.number", "in", orgCodes.toArray()));
		}
		if (!periods.isEmpty()) {
			filters.add(new QFilter("eafc_period", "in", newPeriods.toArray()));
		}
		if (!voucherTypes.isEmpty()) {
			filters.add(new QFilter("eafc_voucher_type", "in", voucherTypes.toArray()));
		}
		if (!voucherNums.isEmpty()) {
			filters.add(new QFilter("eafc_vouchernum", "in", voucherNums.toArray()));
		}
		if (!voucherBookTypes.isEmpty()) {
			filters.add(new QFilter("eafc_book_type.number", "in", voucherBookTypes.toArray()));
		}

		// 批量查询凭证
		DynamicObject[] vouchers = BusinessDataServiceHelper.load(
				"eafc_voucher",
				"id,eafc_uniqueid,eafc_arcorg.number,eafc_arcorg.name," +
						"eafc_book_type.number,eafc_vouchernum,eafc_voucher_type,eafc_period,eafc_data_stauts",
				filters.toArray(new QFilter[0])
		);

		// 构建缓存Map
		Map<String, DynamicObject> result = new HashMap<>();
		for (DynamicObject voucher : vouchers) {
			// Guards against a null period so the substring below cannot fail; a missing period
			// yields an empty segment in the key.
			String voucherPeriod = "";
			if (voucher.getString("eafc_period") != null) {
				voucherPeriod = voucher.getString("eafc_period");
			}
			// Only the first seven characters of the stored period's string form go into the key.
			// A row matches only when its unchanged period text equals that prefix.
			String key = buildKey(
					voucher.getString("eafc_arcorg.number"),
					(voucherPeriod.length() >= 7 ? voucherPeriod.substring(0, 7) : voucherPeriod),
					voucher.getString("eafc_voucher_type"),
					voucher.getString("eafc_vouchernum"),
					voucher.getString("eafc_book_type.number")
			);
			// When several vouchers share one key, the first loaded wins and later ones are never
			// linked.
			result.putIfAbsent(key, voucher); // 重复数据只取第一条
		}

		return result;
	}

	/**
	 * 校验数据并保存
	 *
	 * @param datalist 待处理的数据列表
	 * @return 成功处理的数据量
	 */
	public int verifyInvoiceAndVoucher(List<InvoiceVoucher> datalist) {
		// 步骤1：批量查询发票和凭证数据
		Map<String, DynamicObject> invoiceMap = queryInvoices(datalist);
		Map<String, DynamicObject> voucherMap = queryVouchers(datalist);

		// 用于保存待保存的凭证发票关系数据
		List<DynamicObject> voucherInvoiceList = new ArrayList<>();
		// Stamped on every relation created in this call and copied into each log record as the
		// task number.
		String batchNum = taskId;

		// 预加载所有可能的凭证和发票ID（用于查询已存在关系）
		Set<Long> allVoucherIds = new HashSet<>();
		Set<Long> allInvoiceIds = new HashSet<>();
        Set<String> dbExistsSet = new HashSet<>();
		Set<String> excelExistsSet = new HashSet<>();

		// First pass: normalizes the source value and collects the ids of fully matched pairs so
		// existing relations can be loaded before the transaction starts.
		for (InvoiceVoucher iv : datalist) {

			// Only text equal to VAR_2's name maps to VAR_2's value; anything else, including
			// null, becomes VAR_1's value.
			if (EafcInvoiceConstant.SourceInOut.VAR_2.getName().equals(iv.getInvoiceSource())) {
				iv.setInvoiceSource(EafcInvoiceConstant.SourceInOut.VAR_2.getValue());
			} else {
				iv.setInvoiceSource(EafcInvoiceConstant.SourceInOut.VAR_1.getValue());
			}
			// 构造查询key
			List<Object> args = new ArrayList<>();
			// The code segment is left out when null, e.g. number N, org O, book B gives N|O|B,
			// while code C gives N|C|O|B, matching the two index shapes built in queryInvoices.
			args.add(iv.getInvoiceNo());
			if (iv.getInvoiceCode() != null) {
				args.add(iv.getInvoiceCode());
			}
			args.add(iv.getInvoiceArcOrgNum());
			args.add(iv.getInvoiceBookTypeNum());
			String invoiceKey = buildKey(args.toArray());
			// The row's period text is used unparsed, which is why queryVouchers trims stored
			// periods to seven characters.
			String voucherKey = buildKey(
					iv.getArcOrgNum(),
					iv.getPeriod(),
					iv.getVoucherType(),
					iv.getVoucherNum(),
					iv.getBookTypeNum()
			);

			DynamicObject matchedInvoice = invoiceMap.get(invoiceKey);
			DynamicObject matchedVoucher = voucherMap.get(voucherKey);

			// 只处理发票和凭证都存在的数据
			if (matchedInvoice != null && matchedVoucher != null) {
				String voucherId = matchedVoucher.getString("id");
				String invoiceId = matchedInvoice.getString("id");
				// 收集ID用于批量查询已存在关系
				allVoucherIds.add(Long.parseLong(voucherId));
				allInvoiceIds.add(Long.parseLong(invoiceId));
			}
		}

		// 步骤2：批量查询已存在的发票凭证关联关系（提前查询，减少事务内查询）
		if (!allVoucherIds.isEmpty() && !allInvoiceIds.isEmpty()) {
			// Both id sets are filtered independently, so cross pairs may come back; the exact
			// voucherId|invoiceId set lookup later keeps only real matches.
			QFilter qFilter = new QFilter("eafc_voucherid", "in", allVoucherIds.toArray())
					.and("eafc_invoiceid", "in", allInvoiceIds.toArray());
			DynamicObject[] existsRelations = BusinessDataServiceHelper.load(
					"eafc_voucher_invoice",
					"eafc_voucherid,eafc_invoiceid",
					qFilter.toArray()
			);
			for (DynamicObject obj : existsRelations) {
				String voucherId = obj.getString("eafc_voucherid");
				String invoiceId = obj.getString("eafc_invoiceid");
				// Must use the same voucherId|invoiceId format as the key built in the second
				// pass, or existing relations would not be detected.
				dbExistsSet.add(voucherId + "|" + invoiceId);
			}
		}

		// 步骤3：开启事务，处理数据映射
		try (TXHandle tx = TX.required()) {
			// Inner try so a failure can mark the transaction for rollback before rethrowing.
			try {
				// Second pass recomputes the same keys as the first pass, since nothing was stored
				// per row.
				for (InvoiceVoucher iv : datalist) {
					// 构造查询key
					List<Object> args = new ArrayList<>();
					args.add(iv.getInvoiceNo());
					if (iv.getInvoiceCode() != null) {
						args.add(iv.getInvoiceCode());
					}
					args.add(iv.getInvoiceArcOrgNum());
					args.add(iv.getInvoiceBookTypeNum());

					String invoiceKey = buildKey(args.toArray());
					String voucherKey = buildKey(
							iv.getArcOrgNum(),
							iv.getPeriod(),
							iv.getVoucherType(),
							iv.getVoucherNum(),
							iv.getBookTypeNum()
					);

					DynamicObject matchedInvoice = invoiceMap.get(invoiceKey);
					DynamicObject matchedVoucher = voucherMap.get(voucherKey);

					// 检查凭证和发票是否都存在
					if (matchedInvoice != null && matchedVoucher != null) {
						String voucherId = matchedVoucher.getString("id");
						String invoiceId = matchedInvoice.getString("id");
						// A pair already in the database is rejected without being added to
						// excelExistsSet. Otherwise add returns false on the second occurrence
						// within the batch, so only the first row with a given pair proceeds. The
						// pair is claimed before the archive check, so a repeat of an archived
						// pair reports the existing-relation message.
						String key = voucherId + "|" + invoiceId;

						// 检查凭证发票关系是否已存在
						if (dbExistsSet.contains(key) || !excelExistsSet.add(key)) {

							errorMessages.put(iv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，已存在关系，关联失败；", "InvoiceVoucherListener_2", "eafc-collect"),
									iv.getRowIndex()));

							continue;
						}

						// 检查凭证状态
						if (EafcVoucherConstant.DataStauts.VAR_5.getValue().equals(matchedVoucher.getString("eafc_data_stauts"))) {
							// Vouchers whose status equals DataStauts.VAR_5 are treated as
							// formally archived and cannot receive new links.
							errorMessages.put(iv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 已正式归档，关联失败；", "InvoiceVoucherListener_3", "eafc-collect"),
									iv.getRowIndex(), iv.getArcOrgNum(), iv.getBookTypeNum(), iv.getVoucherType(), iv.getVoucherNum()));
							continue;
						}

						// 创建凭证发票关系对象
						DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
						// The relation stores both ids plus the voucher's unique id and the
						// invoice's serial number, so it can be read without reloading either
						// record.
						voucherInvoice.set("eafc_voucherid", matchedVoucher.getLong("id"));
						voucherInvoice.set("eafc_voucherno", matchedVoucher.get("eafc_uniqueid"));
						voucherInvoice.set("eafc_invoiceid", matchedInvoice.getLong("id"));
						voucherInvoice.set("eafc_invoice_serialno", matchedInvoice.get("serial_no"));
						voucherInvoice.set("eafc_batchnum", batchNum);
						// Every relation from this import is tagged with the localized manual
						// source label.
						voucherInvoice.set("eafc_source_system", ResManager.loadKDString("手工", "InvoiceVoucherListener_4", "eafc-collect"));

						voucherInvoiceList.add(voucherInvoice);
					} else {
						// A missing invoice gets the generic message even when the voucher is also
						// missing; the voucher-specific message appears only when the invoice was
						// found.
						if (matchedInvoice == null) {
							// 发票缺失：通用提示
							errorMessages.put(iv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，未找到来源单据，关联失败；", "InvoiceVoucherListener_5", "eafc-collect"),
									iv.getRowIndex()));
						} else {
							// 凭证缺失：带凭证明细的提示
							errorMessages.put(iv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 未找到目标单据，关联失败；", "InvoiceVoucherListener_6", "eafc-collect"),
									iv.getRowIndex(), iv.getArcOrgNum(), iv.getBookTypeNum(), iv.getVoucherType(), iv.getVoucherNum()));
						}
					}
				}

				// 批量保存凭证发票关系
				SaveServiceHelper.save(voucherInvoiceList.toArray(new DynamicObject[0]));
				// 保存关联日志
				saveRelationLog(voucherInvoiceList);
				// 更新发票状态
				updateInvoices(voucherInvoiceList);
			} catch (Exception e) {
				// Saving relations, writing logs and flagging invoices all run inside this
				// transaction, so an exception in any of them rolls back all three and propagates
				// to the caller.
				logger.error("引入关联凭证发票关系失败", e);
				tx.markRollback();
				throw e;
			}
		}

		logger.info("保存了{}条凭证发票关系,批次号:{}", voucherInvoiceList.size(), batchNum);
		// Rows rejected above are excluded; only created relations are counted.
		return voucherInvoiceList.size();
	}

	/**
	 * Writes one relation log per new relation, with the invoice as the main side and the voucher
	 * as the target side. An empty list returns before any query.
	 */
	private void saveRelationLog(List<DynamicObject> voucherInvoiceList) {
		if (voucherInvoiceList.isEmpty()) {
			return;
		}
		// 1. 收集所有涉及的凭证ID和发票ID
		Set<Long> invoiceIds = voucherInvoiceList.stream()
				.map(v -> v.getLong("eafc_invoiceid"))
				.collect(Collectors.toSet());
		Set<Long> voucherIds = voucherInvoiceList.stream()
				.map(v -> v.getLong("eafc_voucherid"))
				.collect(Collectors.toSet());
		// 2. 查询凭证：id -> DynamicObject
		Map<Long, DynamicObject> voucherMap = new HashMap<>();
		if (!voucherIds.isEmpty()) {
			QFilter voucherFilter = new QFilter("id", "in", voucherIds.toArray());
			DynamicObject[] vouchers = BusinessDataServiceHelper.load(
					"eafc_voucher",
					"id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
					voucherFilter.toArray()
			);
			// Safe to map by id because the records were loaded by an id filter, giving one record
			// per id.
			voucherMap = Arrays.stream(vouchers)
					.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		}//发票
		Map<Long, DynamicObject> invoiceMap = new HashMap<>();
		if (!invoiceIds.isEmpty()) {
			QFilter invoiceFilter = new QFilter("id", "in", invoiceIds.toArray());
			DynamicObject[] invoices = BusinessDataServiceHelper.load(
					"eafc_invoice",
					"id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
					invoiceFilter.toArray()
			);
			invoiceMap = Arrays.stream(invoices)
					.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		}

		List<DynamicObject> logList = new ArrayList<>();
		// Pairs whose voucher or invoice did not reload are skipped, so the number of logs can be
		// smaller than the number of relations.
		for (DynamicObject vi : voucherInvoiceList) {
			Long voucherId = vi.getLong("eafc_voucherid");
			Long invoiceId = vi.getLong("eafc_invoiceid");

			DynamicObject voucher = voucherMap.get(voucherId);
			DynamicObject invoice = invoiceMap.get(invoiceId);

			// 只处理两边都存在的情况（避免空指针）
			if (voucher != null && invoice != null) {
				// 创建日志记录
				DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");

				// === 主表数据（来自发票）===
				log.set("fpy_id", invoiceId);
				// Book type, org and other values are copied as loaded from the invoice.
				log.set("fpy_book_type", invoice.get("eafc_book_type"));
				log.set("eafc_arcorg", invoice.get("eafc_arcorg"));
				log.set("fpy_business", invoice.get("eafc_business"));
				log.set("fpy_file_code", invoice.get("eafc_file_code"));
				log.set("fpy_file_sign", invoice.get("eafc_file_sign"));

				// === 关联单据数据（来自凭证）===
				log.set("fpy_id_tar", voucherId);
				// The same fields taken from the voucher fill the *_tar columns.
				log.set("fpy_book_type_tar", voucher.get("eafc_book_type"));
				log.set("fpy_arcorg_tar", voucher.get("eafc_arcorg"));
				log.set("fpy_business_tar", voucher.get("eafc_business"));
				log.set("fpy_file_code_tar", voucher.get("eafc_file_code"));
				log.set("fpy_file_sign_tar", voucher.get("eafc_file_sign"));

				// === 任务与模式 ===
				log.set("fpy_task_no", vi.getString("eafc_batchnum"));
				// Mode VAR_4 and status VAR_1 from FpyRelationLogConstant mark these logs as
				// coming from this import and as successful.
				log.set("fpy_relation_mode", FpyRelationLogConstant.FpyRelationMode.VAR_4.getValue());

				// === 系统状态 ===
				log.set("fpy_relation_status", FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue());
				log.set("fpy_description", ResManager.loadKDString("关联成功", "InvoiceVoucherListener_7", "eafc-collect"));
				// Operator is the current request's user, and the creation time is set when the
				// log is built.
				log.set("fpy_operator", RequestContext.get().getUserId());
				log.set("fpy_createdate", new Date());
				logList.add(log);
			}
		}
		// Avoids a save call when no pair produced a log.
		if (!logList.isEmpty()) {
			SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 构建缓存Key
	 */
	private String buildKey(Object... values) {
		// Joins values with "|", writing "_" for nulls; e.g. (A, null, B) gives A|_|B. Query maps
		// and row lookups must pass the same fields in the same order.
		return Arrays.stream(values)
				.map(v -> v == null ? "_" : v.toString())
				.collect(Collectors.joining("|"));
	}

	/**
	 * Collects every missing label before throwing, so one message lists all gaps in the row.
	 * Invoice code and both book types are optional.
	 */
	private void validateRequired(InvoiceVoucher data, Integer rowIndex) throws Exception {
		List<String> missing = new ArrayList<>();
		// 发票号码
		if (isBlank(data.getInvoiceNo())) {
			missing.add(ResManager.loadKDString("发票号码", "InvoiceVoucherListener_8", "eafc-collect"));
		}
		// 发票关联 - 发票归档组织编码
		if (isBlank(data.getInvoiceArcOrgNum())) {
			missing.add(ResManager.loadKDString("归档组织编码(发票)", "InvoiceVoucherListener_9", "eafc-collect"));
		}
		// 凭证关联 - 期属、凭证字、凭证号
		if (isBlank(data.getPeriod())) {
			missing.add(ResManager.loadKDString("期属", "InvoiceVoucherListener_11", "eafc-collect"));
		}
		if (isBlank(data.getVoucherType())) {
			missing.add(ResManager.loadKDString("凭证字", "InvoiceVoucherListener_12", "eafc-collect"));
		}
		if (isBlank(data.getVoucherNum())) {
			missing.add(ResManager.loadKDString("凭证号", "InvoiceVoucherListener_13", "eafc-collect"));
		}

		// 凭证关联 - 凭证归档组织编码
		if (isBlank(data.getArcOrgNum())) {
			missing.add(ResManager.loadKDString("归档组织编码(凭证)", "InvoiceVoucherListener_14", "eafc-collect"));
		}
		// 发票账簿类型
		if (isBlank(data.getInvoiceBookTypeNum())) {
			// A blank book type is replaced with "defaul_main" on the row itself. This happens
			// before the throw below, so it applies even to rows that fail.
			data.setInvoiceBookTypeNum("defaul_main");
		}

		// 凭证账簿类型
		if (isBlank(data.getBookTypeNum())) {
			data.setBookTypeNum("defaul_main");
		}

		// Fails the row with the localized message, listing missing labels separated by "、".
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据导入校验：第 %d 行，必填字段缺失：%s", "InvoiceVoucherListener_16", "eafc-collect"),
					rowIndex, String.join("、", missing)));
		}
	}

	/**
	 * Whitespace-only text counts as blank.
	 */
	private boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * Runs after validateRequired, so it only sees rows whose period is already non-blank;
	 * ExcelArcUtil.formatPeriod decides validity.
	 */
	private void validateFormat(InvoiceVoucher data, Integer rowIndex) {
		List<String> missing = new ArrayList<>();
		// 凭证关联 - 期属
		String period = data.getPeriod();
		if (!ExcelArcUtil.formatPeriod(period)) {
			missing.add(ResManager.loadKDString("期属", "InvoiceVoucherListener_17", "eafc-collect"));
		}
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据导入校验：第 %d 行，格式错误：%s", "InvoiceVoucherListener_18", "eafc-collect"),
					rowIndex, String.join("、", missing)));
		}
	}

	/**
	 * 更新发票状态
	 *
	 * @param invoiceVoucher 凭证发票关系
	 */
	private void updateInvoices(List<DynamicObject> invoiceVoucher) {
		// 更新发票为已关联状态
		List<Object> invoiceids = invoiceVoucher.stream()
				.map(v -> v.get("eafc_invoiceid"))
				.collect(Collectors.toList());

		// 批量更新关联状态
		DynamicObject[] invoices = BusinessDataServiceHelper.load(
				invoiceids.toArray(),
				EntityMetadataCache.getDataEntityType("eafc_invoice")
		);
		// Loads full invoice objects by id through the entity metadata, sets the related-voucher
		// flag and saves them in the surrounding transaction.
		for (DynamicObject invoice : invoices) {
			invoice.set("eafc_isrel_voucher", true);
		}
		SaveServiceHelper.save(invoices);
	}
}
