/*
 * Links imported spreadsheet rows, each naming a bank receipt and an accounting voucher, to stored
 * records, and saves a voucher–receipt relation for each pair that resolves. validate checks each
 * row in turn: required voucher fields, a receipt identifier or the full fuzzy field set, and
 * formats. For a batch, saveBatch calls verifyBankAndVoucher. That method uses queryBanks and
 * queryVouchers to load candidates into maps, keyed by strings that buildBankKey and buildKey
 * rebuild from each row, so the two key formats must stay in step. It then drops pairs already
 * stored, repeated in the batch, or whose voucher is archived, and in one transaction saves the
 * relations, writes relation log entries and flags the matched receipts.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.listener;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import kd.eafc.collect.formplugin.pre.easyexcel.entity.BankVoucher;
import kd.eafc.collect.formplugin.pre.easyexcel.helper.ExcelArcUtil;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelListener;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;
import kd.eafc.common.util.DateUtils;

/**
 * @description： 银行回单导入监听器
 * 校验银行回单和凭证的匹配关系并保存关联
 */
public class BankVoucherListener extends ExcelListener<BankVoucher> {

	// 成功匹配的数据
	private final List<BankVoucher> successList = new ArrayList<>();

	// 日志记录器
	private static final Log logger = LogFactory.getLog(BankVoucherListener.class);

	@Override
	protected int saveBatch(List<BankVoucher> datalist) {
		// The returned count is the number of relations saved; rows that fail to match or are
		// rejected get a message in errorMessages instead, keyed by their row index.
		return verifyBankAndVoucher(datalist);
	}

	@Override
	protected void handleException(BankVoucher data, Exception e) {
	}


	@Override
	public Class<BankVoucher> getDataClass() {
		return BankVoucher.class;
	}

	@Override
	public List<BankVoucher> getSuccessList() {
		return successList;
	}

	@Override
	public List<BankVoucher> getExistsList() {
		return existList;
	}

	@Override
	public String getSorceObj() {
		return ResManager.loadKDString("银行回单", "BankVoucherListener_21", "eafc-collect");
	}

	private final Set<String> uniqueKeys = new HashSet<>();

	/**
	 * 校验数据
	 *
	 * @param data     数据
	 * @param rowIndex 行索引
	 */
	@Override
	protected void validate(BankVoucher data, Integer rowIndex) throws Exception {
		// The row index is set before any check so later messages can quote it. validateRequired
		// runs before the receipt checks because it fills default book type numbers, which
		// queryBanks needs non-null to query for a row.
		super.validate(data, rowIndex);
		// 设置行索引
		data.setRowIndex(rowIndex);
		// 校验数据是否合法
		validateRequired(data, rowIndex);
		// bankFiled
		validateBankFiled(data, rowIndex);

		// 校验格式
		validateFormat(data, rowIndex);

	}

	/**
	 * 查询银行回单记录
	 *
	 * @param datalist 导入数据列表
	 * @return 银行回单列表
	 */
	private Map<String, DynamicObject> queryBanks(List<BankVoucher> datalist) {

		// Distinct organisation and book type numbers across the batch become shared IN filters,
		// so each identifier kind needs one query rather than one per row.
		Set<String> orgNums = new HashSet<>(16);
		Set<String> bookTypeNums = new HashSet<>(16);
		Set<String> bankNos = new HashSet<>();
		Set<String> tradeIds = new HashSet<>();
		List<BankVoucher> fuzzyRows = new ArrayList<>();

		// Each row is routed to exactly one lookup kind, tried in the order trade id, receipt
		// number, then the fuzzy field set. This must be the same order buildBankKey uses, or the
		// row's key points at a map entry that was never filled.
		for (BankVoucher row : datalist) {
			String orgNum = row.getBankArcOrgNum();
			String bookTypeNum = row.getBankBookTypeNum();
			// A row without a receipt organisation adds nothing. A row with an organisation but no
			// book type still widens the organisation filter, but it is not looked up.
			if (orgNum == null) continue;
			orgNums.add(orgNum);
			if (bookTypeNum == null) continue;
			bookTypeNums.add(bookTypeNum);

			if (row.getBankTradeId() != null) {
				tradeIds.add(row.getBankTradeId());
			} else if (row.getBankNo() != null) {
				bankNos.add(row.getBankNo());
			} else if (isFuzzyFieldsValid(row)) {
				fuzzyRows.add(row);
			}
		}

		// With several rows, the two IN filters match any combination of the listed organisations
		// and book types. This is harmless because the result key carries both numbers, so a row
		// only ever finds a receipt with its own pair.
		List<QFilter> exactFilters = new ArrayList<>();
		if (!orgNums.isEmpty() && !bookTypeNums.isEmpty()) {
			exactFilters.add(new QFilter("eafc_arcorg.number", "in", orgNums.toArray()));
			exactFilters.add(new QFilter("eafc_book_type.number", "in", bookTypeNums.toArray()));
		}

		// Each identifier query gets its own copy of the shared base filters, so adding the trade
		// id filter does not leak into the receipt number query.
		List<QFilter> tradeIdFilters = new ArrayList<>(exactFilters);
		List<QFilter> bankNoFilters = new ArrayList<>(exactFilters);
		if (!tradeIds.isEmpty()) {
			tradeIdFilters.add(new QFilter("eafc_tradeid", "in", tradeIds.toArray()));
		}
		if (!bankNos.isEmpty()) {
			bankNoFilters.add(new QFilter("eafc_bank_no", "in", bankNos.toArray()));
		}

		Map<String, DynamicObject> result = new HashMap<>();

		if (!tradeIds.isEmpty()) {
			DynamicObject[] tradeBanks = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_uniqueid," +
							"eafc_arcorg.number," +
							"eafc_arcorg.name," +
							"eafc_book_type.number," +
							"eafc_bank_type," +
							"eafc_bank_no," +
							"eafc_tradeid," +
							"eafc_tradedate_date",
					tradeIdFilters.toArray(new QFilter[0]));
			for (DynamicObject bank : tradeBanks) {
				String orgNum = bank.getString("eafc_arcorg.number");
				String bookTypeNum = bank.getString("eafc_book_type.number");
				String tradeId = bank.getString("eafc_tradeid");
				String key = "tradeId_" + orgNum + "_" + bookTypeNum + "_" + tradeId;
				// If several stored receipts share a key, the first one loaded is kept and later
				// ones are ignored.
				result.putIfAbsent(key, bank);
			}
		}

		if (!bankNos.isEmpty()) {
			DynamicObject[] noBanks = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_uniqueid," +
							"eafc_arcorg.number," +
							"eafc_arcorg.name," +
							"eafc_book_type.number," +
							"eafc_bank_type," +
							"eafc_bank_no," +
							"eafc_tradeid," +
							"eafc_bank_no," +
							"eafc_tradedate_date",
					bankNoFilters.toArray(new QFilter[0]));
			for (DynamicObject bank : noBanks) {
				String orgNum = bank.getString("eafc_arcorg.number");
				String bookTypeNum = bank.getString("eafc_book_type.number");
				String bankNo = bank.getString("eafc_bank_no");
				String key = "bankNo_" + orgNum + "_" + bookTypeNum + "_" + bankNo;
				result.putIfAbsent(key, bank);
			}
		}

		// Fuzzy rows are queried one by one with equality filters, because the six fields must
		// match together and cannot be expressed as independent IN lists.
		if (!fuzzyRows.isEmpty()) {
			logger.info("处理回单模糊匹配,共{}条数据", fuzzyRows.size());
			for (BankVoucher row : fuzzyRows) {
				List<QFilter> fuzzyFilters = new ArrayList<>();
				fuzzyFilters.add(new QFilter("eafc_arcorg.number", "=", row.getBankArcOrgNum()));
				fuzzyFilters.add(new QFilter("eafc_book_type.number", "=", row.getBankBookTypeNum()));
				addFuzzyFilters(fuzzyFilters, row);

				DynamicObject[] fuzzyBanks = BusinessDataServiceHelper.load("eafc_bank_receipt", "id," +
								"eafc_uniqueid," +
								"eafc_arcorg.number," +
								"eafc_arcorg.name," +
								"eafc_book_type.number," +
								"eafc_bank_type," +
								"eafc_bank_no," +
								"eafc_tradeid," +
								"eafc_amount," +
								"eafc_tradedate," +
								"eafc_paymentname," +
								"eafc_paymentaccount," +
								"eafc_payeename," +
								"eafc_payeeaccount," +
								"eafc_tradedate_date",
						fuzzyFilters.toArray(new QFilter[0]));
				for (DynamicObject bank : fuzzyBanks) {
					String orgNum = bank.getString("eafc_arcorg.number");
					String bookTypeNum = bank.getString("eafc_book_type.number");
					// The stored amount is turned into a double so its text matches
					// Double.toString of the row amount in buildBankKey. For example, a stored
					// 100.50 becomes 100.5, the same text a row amount of 100.5 prints.
					double amount = bank.getBigDecimal("eafc_amount").doubleValue();
					// The trade date is written as a local date in the system zone, the same
					// formatting buildBankKey applies to the parsed row date.
					String date = formatDateToStr(bank.getDate("eafc_tradedate_date"));
					String paymentName = bank.getString("eafc_paymentname");
					String paymentAccount = bank.getString("eafc_paymentaccount");
					String payeeName = bank.getString("eafc_payeename");
					String payeeAccount = bank.getString("eafc_payeeaccount");
					// The fields are concatenated in the exact order buildBankKey uses for the
					// fuzzy case. Reordering either side breaks every fuzzy match.
					String key = "fuzzy_" + orgNum + "_" + bookTypeNum + "_" + amount + "_" + date + "_" + paymentName + "_" + paymentAccount + "_" + payeeName + "_" + payeeAccount;
					logger.info("模糊匹配结果：{}", key);
					result.putIfAbsent(key, bank);
				}
			}
		}
		return result;
	}

	/**
	 * 查询凭证记录
	 *
	 * @param datalist 导入数据列表
	 * @return 凭证列表
	 */
	private Map<String, DynamicObject> queryVouchers(List<BankVoucher> datalist) {
		// Each filter value set skips nulls, so a missing column in some rows narrows nothing for
		// those rows.
		Set<String> orgCodes = datalist.stream()
				.map(BankVoucher::getArcOrgNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Set<String> periods = datalist.stream()
				.map(BankVoucher::getPeriod)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Set<String> voucherTypes = datalist.stream()
				.map(BankVoucher::getVoucherType)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Set<String> voucherNums = datalist.stream()
				.map(BankVoucher::getVoucherNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Set<String> voucherBookTypes = datalist.stream()
				.map(BankVoucher::getBookTypeNum)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());


		List<QFilter> filters = new ArrayList<>();
		Set<Date> newPeriods = new HashSet<>(16);
		// Period texts are converted to Date values with PeriodUtils.formatPeriod, because the
		// eafc_period filter compares against dates, not strings.
		for (String period : periods) {
			Date date = PeriodUtils.formatPeriod(period);
			newPeriods.add(date);
		}
		// A filter is added only when its value set is non-empty, so an empty set never produces
		// an empty IN list.
		if (!orgCodes.isEmpty())
			filters.add(new QFilter("eafc_arcorg.number", "in", orgCodes.toArray()));
		if (!periods.isEmpty())
			filters.add(new QFilter("eafc_period", "in", newPeriods.toArray()));
		if (!voucherTypes.isEmpty())
			filters.add(new QFilter("eafc_voucher_type", "in", voucherTypes.toArray()));
		if (!voucherNums.isEmpty())
			filters.add(new QFilter("eafc_vouchernum", "in", voucherNums.toArray()));
		if (!voucherBookTypes.isEmpty())
			filters.add(new QFilter("eafc_book_type.number", "in", voucherBookTypes.toArray()));

		DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
				"id," +
						"eafc_uniqueid," +
						"eafc_arcorg.number," +
						"eafc_arcorg.name," +
						"eafc_book_type.number," +
						"eafc_vouchernum," +
						"eafc_voucher_type," +
						"eafc_period," +
						"eafc_data_stauts",
				filters.toArray(new QFilter[0]));

		Map<String, DynamicObject> result = new HashMap<>();
		for (DynamicObject voucher : vouchers) {
			// A null stored period becomes an empty string so the length check and substring below
			// cannot fail.
			String period = "";
			if (voucher.getString("eafc_period") != null) {
				period = voucher.getString("eafc_period");
			}
			// Only the first seven characters of the stored period text enter the key, so the
			// row's period matches only if it equals that prefix. The field order must match the
			// buildKey call in verifyBankAndVoucher: organisation, period, voucher type, voucher
			// number, book type.
			String key = buildKey(
					voucher.getString("eafc_arcorg.number"),
					period.length() >= 7 ? period.substring(0, 7) : period,
					voucher.getString("eafc_voucher_type"),
					voucher.getString("eafc_vouchernum"),
					voucher.getString("eafc_book_type.number")
			);
			result.putIfAbsent(key, voucher);
		}
		return result;
	}

	/**
	 * 校验并保存银行回单和凭证
	 *
	 * @param datalist 导入数据列表
	 * @return 保存的关联关系条数
	 */
	public int verifyBankAndVoucher(List<BankVoucher> datalist) {
		// 建立查询索引
		Map<String, DynamicObject> bankMap = queryBanks(datalist);
		// Both lookup maps are built before any save, so all reads for the batch happen outside
		// the transaction below.
		Map<String, DynamicObject> voucherMap = queryVouchers(datalist);

		// 3.关联关系
		List<DynamicObject> voucherBankList = new ArrayList<>();

		// The task id is the batch number; it is stored on every relation and copied into each log
		// entry as its task number.
		String batchNum = this.taskId;
		// 分批Set，容器
		Set<Long> allVoucherIds = new HashSet<>();
		Set<Long> allBankIds = new HashSet<>();
		Set<String> dbExistsSet = new HashSet<>(); // 存在的key
		Set<String> excelExistsSet = new HashSet<>(); // 存储的key

		// bulid set
		for (BankVoucher bv : datalist) {
			// This first pass only gathers the ids of matched pairs, so that existing relations
			// can be checked with one query instead of one per row.
			String bankKey = buildBankKey(bv);
			String voucherKey = buildKey(bv.getArcOrgNum(), bv.getPeriod(), bv.getVoucherType(), bv.getVoucherNum(), bv.getBookTypeNum());
			DynamicObject matchedBank = bankMap.get(bankKey);
			DynamicObject matchedVoucher = voucherMap.get(voucherKey);
			if (matchedBank != null && matchedVoucher != null) {
				String voucherId = matchedVoucher.getString("id");
				String bankId = matchedBank.getString("id");
				allVoucherIds.add(Long.parseLong(voucherId));
				allBankIds.add(Long.parseLong(bankId));
			}
		}

		// 批量查询DB
		if (!allVoucherIds.isEmpty() && !allBankIds.isEmpty()) {
			// The filter returns any stored relation whose voucher and receipt are both in the
			// sets, which can include combinations no row asked for. The later lookup tests the
			// exact id pair, so these extra rows are never mistaken for a match.
			QFilter qFilter = new QFilter("eafc_voucherid", "in", allVoucherIds.toArray())
					.and("eafc_bankreceiptid", "in", allBankIds.toArray());
			DynamicObject[] existsRelations = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "eafc_voucherid,eafc_bankreceiptid", qFilter.toArray());
			for (DynamicObject obj : existsRelations) {
				String voucherId = obj.getString("eafc_voucherid");
				String bankId = obj.getString("eafc_bankreceiptid");
				dbExistsSet.add(voucherId + "|" + bankId);
			}
		}

		// 4. 在事务主体逻辑中，遍历 datalist，进行校验和关联
		try (TXHandle tx = TX.required()) {
			// Match resolution is repeated here from the same maps, so both passes see the same
			// pairs.
			try {
				for (BankVoucher bv : datalist) {
					String bankKey = buildBankKey(bv);
					String voucherKey = buildKey(bv.getArcOrgNum(), bv.getPeriod(), bv.getVoucherType(), bv.getVoucherNum(), bv.getBookTypeNum());
					DynamicObject matchedBank = bankMap.get(bankKey);
					DynamicObject matchedVoucher = voucherMap.get(voucherKey);
					if (matchedBank != null && matchedVoucher != null) {
						// 取当前凭证和回单 Id 组成 key
						String voucherId = matchedVoucher.getString("id");
						String bankId = matchedBank.getString("id");
						String key = voucherId + "|" + bankId;

						// dbExists and excelExists
						if (dbExistsSet.contains(key) || !excelExistsSet.add(key)) {
							errorMessages.put(bv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，已存在关系，关联失败；", "BankVoucherListener_1", "eafc-collect"), bv.getRowIndex()));
							continue;
						}

						// 业务规则校验：凭证已归档不允许关联银行回单
						if (EafcVoucherConstant.DataStauts.VAR_5.getValue().equals(matchedVoucher.getString("eafc_data_stauts"))) {
							errorMessages.put(bv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 已正式归档，关联失败；", "BankVoucherListener_2", "eafc-collect"), bv.getRowIndex(), bv.getArcOrgNum(), bv.getBookTypeNum(), bv.getVoucherType(), bv.getVoucherNum()));
							continue;
						}

						// 自动创建关联关系
						DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
						voucherBank.set("eafc_voucherid", matchedVoucher.getLong("id"));
						voucherBank.set("eafc_voucher_no", matchedVoucher.get("eafc_uniqueid"));
						voucherBank.set("eafc_bankreceiptid", matchedBank.getLong("id"));
						voucherBank.set("eafc_bankreceiptno", matchedBank.get("eafc_uniqueid"));
						voucherBank.set("eafc_batchnum", batchNum);
						voucherBank.set("eafc_source_system", ResManager.loadKDString("手工", "BankVoucherListener_22", "eafc-collect"));
						voucherBankList.add(voucherBank);
					} else {
						// 关联失败逻辑
						if (matchedBank == null) {
							// When the receipt is missing, the source-not-found message is used
							// even if the voucher is missing too. The target message appears only
							// when the receipt matched but the voucher did not.
							errorMessages.put(bv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，未找到来源单据，关联失败；", "BankVoucherListener_3", "eafc-collect"), bv.getRowIndex()));
						} else {
							errorMessages.put(bv.getRowIndex(), String.format(ResManager.loadKDString("数据关联校验：第 %d 行，%s_%s_%s_%s 未找到目标单据，关联失败；", "BankVoucherListener_4", "eafc-collect"), bv.getRowIndex(), bv.getArcOrgNum(), bv.getBookTypeNum(), bv.getVoucherType(), bv.getVoucherNum()));
						}
					}
				}
				// 保存关联关系
				SaveServiceHelper.save(voucherBankList.toArray(new DynamicObject[0]));
				// 保存日志
				saveRelationLog(voucherBankList);
				// 更新银行回单
				updateBankReceipts(voucherBankList);
			} catch (Exception e) {
				logger.error("引入关联凭证回单关系失败", e);
				// Any failure rolls back the relations, logs and flags together and rethrows, so
				// the caller sees the exception and no count is returned.
				tx.markRollback();
				throw e;
			}
		}

		logger.info("保存了{}条凭证回单关系,批次号:{}", voucherBankList.size(), batchNum);
		// The size counts relations built and saved in this batch only. Rejected rows are not
		// counted.
		return voucherBankList.size();

	}

	/**
	 * 保存关联关系日志
	 *
	 * @param voucherBankList 已保存的凭证回单关联关系
	 */
	private void saveRelationLog(List<DynamicObject> voucherBankList) {
		// An empty list returns early, so no query is built with an empty id set.
		if (voucherBankList.isEmpty()) {
			return;
		}
		// 提取银行回单 ID
		Set<Long> bankIds = voucherBankList.stream()
				.map(v -> v.getLong("eafc_bankreceiptid"))
				.collect(Collectors.toSet());
		// 提取凭证 ID
		Set<Long> voucherIds = voucherBankList.stream()
				.map(v -> v.getLong("eafc_voucherid"))
				.collect(Collectors.toSet());
		// 查询凭证
		Map<Long, DynamicObject> voucherMap = new HashMap<>();
		if (!voucherIds.isEmpty()) {
			QFilter voucherFilter = new QFilter("id", "in", voucherIds.toArray());
			DynamicObject[] vouchers = BusinessDataServiceHelper.load(
					"eafc_voucher",
					"id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
					voucherFilter.toArray()
			);
			// Records are loaded by primary key, so each id appears at most once and toMap sees no
			// duplicate keys.
			voucherMap = Arrays.stream(vouchers)
					.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		}
		// 查询银行回单
		Map<Long, DynamicObject> bankMap = new HashMap<>();
		if (!bankIds.isEmpty()) {
			QFilter bankFilter = new QFilter("id", "in", bankIds.toArray());
			DynamicObject[] banks = BusinessDataServiceHelper.load(
					"eafc_bank_receipt",
					"id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_sign,eafc_file_code",
					bankFilter.toArray()
			);
			bankMap = Arrays.stream(banks)
					.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		}
		List<DynamicObject> logList = new ArrayList<>();
		for (DynamicObject vb : voucherBankList) {
			Long voucherId = vb.getLong("eafc_voucherid");
			Long bankId = vb.getLong("eafc_bankreceiptid");
			DynamicObject voucher = voucherMap.get(voucherId);
			DynamicObject bank = bankMap.get(bankId);
			// A log entry is written only when both the voucher and the receipt can be reloaded. A
			// pair missing either side is silently skipped.
			if (voucher != null && bank != null) {
				DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");
				// 银行回单
				log.set("fpy_id", bankId);
				log.set("fpy_book_type", bank.get("eafc_book_type"));
				log.set("eafc_arcorg", bank.get("eafc_arcorg"));
				log.set("fpy_business", bank.get("eafc_business"));
				log.set("fpy_file_code", bank.get("eafc_file_code"));
				log.set("fpy_file_sign", bank.get("eafc_file_sign"));
				// 凭证
				log.set("fpy_id_tar", voucherId);
				log.set("fpy_book_type_tar", voucher.get("eafc_book_type"));
				log.set("fpy_arcorg_tar", voucher.get("eafc_arcorg"));
				log.set("fpy_business_tar", voucher.get("eafc_business"));
				log.set("fpy_file_code_tar", voucher.get("eafc_file_code"));
				log.set("fpy_file_sign_tar", voucher.get("eafc_file_sign"));
				log.set("fpy_task_no", vb.getString("eafc_batchnum"));
				log.set("fpy_relation_mode", FpyRelationLogConstant.FpyRelationMode.VAR_4.getValue()); //  引入关联
				log.set("fpy_relation_status", FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue());
				log.set("fpy_description", ResManager.loadKDString("关联成功", "BankVoucherListener_5", "eafc-collect"));
				log.set("fpy_operator", RequestContext.get().getUserId());
				log.set("fpy_createdate", new Date());
				logList.add(log);
			}
		}
		if (!logList.isEmpty()) {
			SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 构建银行回单匹配键
	 */
	private String buildBankKey(BankVoucher row) {
		// The branch order must match the routing in queryBanks: trade id first, then receipt
		// number, then the fuzzy fields.
		if (row.getBankTradeId() != null) {
			return "tradeId_" + row.getBankArcOrgNum() + "_" + row.getBankBookTypeNum() + "_" + row.getBankTradeId();
		} else if (row.getBankNo() != null) {
			return "bankNo_" + row.getBankArcOrgNum() + "_" + row.getBankBookTypeNum() + "_" + row.getBankNo();
		} else {
			// Must build the same string as the fuzzy key in queryBanks. A null field prints as
			// "null", and the trade date is parsed as the filter parses it and written like
			// formatDateToStr output, e.g. 2024-03-05.
			return "fuzzy_" + row.getBankArcOrgNum() + "_" + row.getBankBookTypeNum() + "_" + row.getAmount() + "_" + formatDateToStr(DateUtils.parseDate(row.getTradeDate())) + "_" + row.getPaymentName() + "_" + row.getPaymentAccount() + "_" + row.getPayeeName() + "_" + row.getPayeeAccount();
		}
	}

	/**
	 * 判断模糊匹配字段是否都填写
	 */
	private boolean isFuzzyFieldsValid(BankVoucher row) {
		// Only nulls are checked here. A row with any fuzzy field null is not queried in
		// queryBanks, so its key finds nothing and the row is reported as source not found.
		return row.getAmount() != null && row.getTradeDate() != null && row.getPaymentName() != null && row.getPayeeName() != null && row.getPaymentAccount() != null && row.getPayeeAccount() != null;
	}

	/**
	 * 添加模糊匹配字段过滤条件
	 */
	private void addFuzzyFilters(List<QFilter> filters, BankVoucher row) {
		// BigDecimal.valueOf uses the double's shortest text form, so 100.5 is compared as 100.5,
		// not as a long binary expansion.
		filters.add(new QFilter("eafc_amount", "=", BigDecimal.valueOf(row.getAmount())));
		// The date is parsed with the same DateUtils.parseDate call buildBankKey uses, so the
		// queried date and the keyed date agree.
		filters.add(new QFilter("eafc_tradedate_date", "=", DateUtils.parseDate(row.getTradeDate())));
		filters.add(new QFilter("eafc_paymentname", "=", row.getPaymentName()));
		filters.add(new QFilter("eafc_payeename", "=", row.getPayeeName()));
		filters.add(new QFilter("eafc_paymentaccount", "=", row.getPaymentAccount()));
		filters.add(new QFilter("eafc_payeeaccount", "=", row.getPayeeAccount()));
	}

	/**
	 * 构建通用键
	 */
	private String buildKey(Object... values) {
		// A null value becomes "_" and the values are joined with "|". For example ("A01",
		// "2024-03", null, "12", "main") yields "A01|2024-03|_|12|main".
		return Arrays.stream(values)
				.map(v -> v == null ? "_" : v.toString())
				.collect(Collectors.joining("|"));
	}

	/**
	 * 更新银行回单的是否关联凭证字段
	 *
	 * @param bankVoucher 已保存的凭证回单关联关系
	 */
	private void updateBankReceipts(List<DynamicObject> bankVoucher) {
		// 提取银行回单 ID 集合
		List<Object> bankIds = bankVoucher.stream()
				.map(v -> v.get("eafc_bankreceiptid"))
				.collect(Collectors.toList());

		// 查询银行回单对象
		DynamicObject[] banks = BusinessDataServiceHelper.load(
				bankIds.toArray(), // 主键集合
				EntityMetadataCache.getDataEntityType("eafc_bank_receipt") // 银行回单实体类型
		);

		// 更新银行回单的 isrelvoucher 字段
		for (DynamicObject bank : banks) {
			// Only receipts returned by the primary key load are flagged and saved. Ids that no
			// longer resolve are skipped.
			bank.set("eafc_isrel_voucher", true);
		}

		// 批量保存银行回单
		SaveServiceHelper.save(banks);
	}

	/**
	 * All missing fields are collected before throwing, so a single message lists every gap in the
	 * row, joined with "、".
	 */
	private void validateRequired(BankVoucher data, Integer rowIndex) throws Exception {
		List<String> missing = new ArrayList<>();
		if (isBlank(data.getBankArcOrgNum())) missing.add(ResManager.loadKDString("归档组织编码(回单)", "BankVoucherListener_6", "eafc-collect"));
		if (isBlank(data.getPeriod())) missing.add(ResManager.loadKDString("期属", "BankVoucherListener_8", "eafc-collect"));
		if (isBlank(data.getVoucherType())) missing.add(ResManager.loadKDString("凭证字", "BankVoucherListener_9", "eafc-collect"));
		if (isBlank(data.getVoucherNum())) missing.add(ResManager.loadKDString("凭证号", "BankVoucherListener_10", "eafc-collect"));
		if (isBlank(data.getArcOrgNum())) missing.add(ResManager.loadKDString("归档组织编码(凭证)", "BankVoucherListener_11", "eafc-collect"));
		// A blank book type is replaced with "defaul_main" rather than reported. The receipt and
		// voucher sides are defaulted independently.
		if (isBlank(data.getBankBookTypeNum())) data.setBankBookTypeNum("defaul_main");
		if (isBlank(data.getBookTypeNum())) data.setBookTypeNum("defaul_main");

		if (!missing.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据导入校验：第 %d 行，必填字段缺失：%s", "BankVoucherListener_13", "eafc-collect"), rowIndex, String.join("、", missing)));
		}
	}

	private void validateBankFiled(BankVoucher data, Integer rowIndex) {
		// This check applies only when both the trade id and the receipt number are blank. Either
		// one alone is enough to skip the fuzzy checks.
		if (isBlank(data.getBankTradeId()) && isBlank(data.getBankNo())) {
			boolean amountOk = data.getAmount() != null;
			boolean tradeDateOk = !isBlank(data.getTradeDate());
			boolean paymentNameOk = !isBlank(data.getPaymentName());
			boolean payeeNameOk = !isBlank(data.getPayeeName());
			boolean paymentAccountOk = !isBlank(data.getPaymentAccount());
			boolean payeeAccountOk = !isBlank(data.getPayeeAccount());

			List<String> missing = new ArrayList<>();

			// If all six fuzzy fields are empty, the message asks for a trade id or receipt
			// number. If only some are filled, for example only the amount and trade date, it asks
			// for the full six-field combination instead.
			if (!amountOk && !tradeDateOk && !paymentNameOk && !payeeNameOk && !paymentAccountOk && !payeeAccountOk) {
				missing.add(ResManager.loadKDString("银行流水号或回单编号", "BankVoucherListener_14", "eafc-collect"));
			} else if (!amountOk || !tradeDateOk || !paymentNameOk || !payeeNameOk || !paymentAccountOk || !payeeAccountOk) {
				missing.add(ResManager.loadKDString("交易金额+交易日期+付款人户名+付款人账号+收款人户名+收款人账号组合信息", "BankVoucherListener_15", "eafc-collect"));
			}

			if (!missing.isEmpty()) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据导入校验：第 %d 行，%s 未填写", "BankVoucherListener_16", "eafc-collect"), rowIndex, String.join("、", missing)));
			}
		}
	}


	/**
	 * Whitespace-only text counts as blank, so a cell holding spaces is treated as empty.
	 */
	private boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}


	private void validateFormat(BankVoucher data, Integer rowIndex) {
		List<String> missing = new ArrayList<>();
		String period = data.getPeriod();
		// The amount is validated only when present; a missing amount is handled by
		// validateBankFiled.
		Double amount = data.getAmount();
		// 校验期属格式
		if (!ExcelArcUtil.formatPeriod(period)) {
			missing.add(ResManager.loadKDString("期属", "BankVoucherListener_17", "eafc-collect"));
		}
		// 校验交易金额
		if (data.getAmount() != null && !ExcelArcUtil.isValidAmount(amount)) {
			missing.add(ResManager.loadKDString("交易金额", "BankVoucherListener_18", "eafc-collect"));
		}
		// 校验交易日期
		if (ExcelArcUtil.formatPeriod(data.getTradeDate())) {
			missing.add(ResManager.loadKDString("交易日期", "BankVoucherListener_19", "eafc-collect"));
		}

		// All format errors found in the row are reported together in one exception.
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据导入校验：第 %d 行，格式错误：%s", "BankVoucherListener_20", "eafc-collect"), rowIndex, String.join("、", missing)));
		}
	}

	public static String formatDateToStr(Date date) {
		// A null date yields null, so the fuzzy key then contains the text "null" in place of the
		// date.
		if (date == null) return null;
		LocalDate localDate = date.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
		// ISO_LOCAL_DATE writes the date in the system default zone as year-month-day, for example
		// 2024-03-05.
		return localDate.format(DateTimeFormatter.ISO_LOCAL_DATE);


	}

}
