/*
 * Runs archive quality inspection. It matches vouchers and bills against configured inspection
 * plans, checks their links to attachments, invoices, bank receipts and bills, and records or
 * returns the outcome. The batch entry point pages through registered records and checks each
 * page's vouchers with docheck. It writes one log row per record through saveInspectLog or
 * updateInspectLogResult, then totals the batch log into the batch list row with coutInspectInfo,
 * so the totals must come after every page. The single-item methods load one voucher, bill or
 * invoice and return a message string instead of writing logs; an empty string means the checks
 * passed. Both plan lookups return the same shape: a map from plan id to the plan rows loaded for
 * it.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the inspection step of AbstractDoInspect. Its only fields are static constants, and
 * every public call rebuilds the plan map it needs, so the public methods do not depend on each
 * other's call order.
 */
public class BusinessInspect extends AbstractDoInspect {

    private static final Log logger = LogFactory.getLog(BusinessInspect.class);

    /**
     * Attachment file service, used only by doInvoiceCheck to test whether the file behind an
     * invoice's chosen URL exists.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";

    /**
     * Batch entry point. It pages through eafc_record_save rows whose billno is the batch number,
     * ten at a time, inspects each page, then writes the batch totals. Paging is keyset style:
     * rows are ordered by eafc_file.eafc_file_pkid, and each next query asks for keys greater than
     * the last one seen. For example, a first page ending at key 5012 makes the next query use key
     * > 5012. The loop ends on the first empty page.
     */
    @Override
    public void doInsepect(InspectInfo inspectInfo) {
        //获取质检方案
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByVoucher(inspectInfo);
        //获取登记对象 凭证、电子档案、单据、发票
        QFilter qFilter = new QFilter("billno", "=", inspectInfo.getBatchNo());
        // Only the file key is read in the loop; it is the id later handed to the eafc_base_bill
        // and eafc_voucher loads.
        String selectProperties = "id,eafc_file.id,eafc_file.eafc_file_pkid";
        int pageIndex = 1;
        // Passed as the row limit of each query, so a page holds at most ten rows, and one private
        // doInsepect call loads at most ten records.
        int pageSize = 10;
        // Left unassigned here. The compiler accepts this because the for-update clause that reads
        // it runs only after the body has assigned it, so the first query uses the batch filter
        // alone.
        QFilter qFilter2;
        for (DynamicObjectCollection loadDetail = QueryServiceHelper.query("eafc_record_save", selectProperties, new QFilter[]{qFilter}, "eafc_file.eafc_file_pkid", pageSize); !loadDetail.isEmpty(); loadDetail = QueryServiceHelper.query("eafc_record_save", selectProperties, new QFilter[]{qFilter, qFilter2}, "eafc_file.eafc_file_pkid", pageSize)) {
            logger.info("登记质检开始处理第{}个批次", pageIndex);
            List<Object> fids = new ArrayList<>();
            //循环凭证数据，将选中的数据的档案id放在一个数组中
            for (DynamicObject dynamicObject : loadDetail) {
                Object fid = dynamicObject.get("eafc_file.eafc_file_pkid");
                fids.add(fid);
            }
            // The query orders by this key, so the last row holds the largest key of the page; it
            // becomes the lower bound of the next page.
            Object lastFid = loadDetail.get(loadDetail.size() - 1).get("eafc_file.eafc_file_pkid");
            // Each page is inspected on its own; the repeat-voucher tracking inside the private
            // doInsepect is local to that call and does not carry across pages.
            doInsepect(inspectInfo, inspectProjectMap, fids);
            pageIndex++;
            qFilter2 = new QFilter("eafc_file.eafc_file_pkid", ">", lastFid);
        }
        // Totals are read back from the log table, so this call must stay after the loop has
        // logged every page.
        coutInspectInfo(inspectInfo);
    }

    /**
     * 按质检方案校验单个凭证，返回违反方案的说明
     *
     * @param inspectInfo
     * @param pkValue
     * @return
     */
    public String doInspectSingle(InspectInfo inspectInfo, Object pkValue) {
        //获取质检方案
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByVoucher(inspectInfo);
        String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code,eafc_file_sign,eafc_volume," +
                "eafc_archivenum,eafc_vouchernum,eafc_voucher_type,eafc_account_date,eafc_entryentity.eafc_account_code," +
                "eafc_entryentity.eafc_account_name,eafc_entryentity.eafc_abstract,eafc_entryentity.eafc_cost_center," +
                "eafc_entryentity.eafc_debit,eafc_entryentity.eafc_credit,eafc_entryentity.eafc_account_dimensions," +
                "eafc_check_status,eafc_creater,eafc_source_system";

        // Loads the whole voucher by primary key through its entity type. A key that no longer
        // loads skips everything and the method returns null.
        DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType("eafc_voucher"));
        if (null != voucherObject) {
            Long voucherId = voucherObject.getLong("id");
            String voucherNum = voucherObject.getString("eafc_vouchernum");
            String voucherType = voucherObject.getString("eafc_voucher_type");
            //需要质检的方案业务单据id
            List<Long> rangeProjectIds = getRangeProjectIds(voucherObject, inspectProjectMap);
            // The voucher is checked against every plan whose range rows all accept it. With no
            // such plan the voucher is out of scope and the method returns null rather than an
            // empty string.
            if (rangeProjectIds.size() > 0) {
                logger.info("开始处理凭证{}，{}，{}", voucherId, voucherType, voucherNum);
                // The result is the failing plans' messages joined by '|'. Passing plans map to
                // null and are filtered out, so when every selected plan passes the result is the
                // empty string, not null. For example, plan P1 failing and plan P2 passing give
                // one message that names P1.
                return rangeProjectIds.stream().map(rangeProjectId -> {
                    // The voucher plan map is built from BusinessDataServiceHelper.load, one
                    // object per plan id, so the first element is the plan with its range rows.
                    DynamicObject inspectProject = inspectProjectMap.get(rangeProjectId).get(0);
                    String result = docheck(voucherObject, inspectProject);
                    // docheck returns null in the any-check-passes mode and empty text when
                    // nothing failed; both count as a pass here.
                    if (StringUtil.isNotBlank(result)) {
                        return String.format(ResManager.loadKDString("违反%s质检方案校验(%s)", "BusinessInspect_0", "eafc-collect", new Object[0]), inspectProject.getString("eafc_plannum"), result);
                    }
                    return null;
                }).filter(StringUtils::isNotEmpty).collect(Collectors.joining("|"));
            } else {
                logger.info("数据不在质检范围内{},{}", voucherType, voucherNum);
            }
        }
        return null;
    }

    /**
     * Checks one invoice's files. Unlike the voucher and bill paths it applies no plan and ignores
     * inspectInfo. Returns the deleted-invoice message when the key no longer loads, otherwise the
     * doInvoiceCheck text, which is empty on success.
     */
    public String doInvoiceSingle(InspectInfo inspectInfo, Object pkValue) {
        String properties = "id,eafc_file_code,eafc_file_sign,file_name, download_url,snapshot_url,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,pdf_download_url";
        // Only these fields are loaded, and doInvoiceCheck and getInvoiceFileUrl read just them,
        // so any new URL field read there must also be listed here.
        DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_invoice", properties);
        if (null != invoiceObject) {
            Long invoiceId = invoiceObject.getLong("id");
            String invoiceCode = invoiceObject.getString("eafc_file_code");
            String invoiceSign = invoiceObject.getString("eafc_file_sign");
            logger.info("开始处理发票{}，{}，{}", invoiceId, invoiceCode, invoiceSign);
            return doInvoiceCheck(invoiceObject);
        }
        return ResManager.loadKDString("发票已被删除。", "BusinessInspect_1", "eafc-collect", new Object[0]);
    }

    /**
     * Bill counterpart of doInspectSingle. It uses plans of class 'bill', selects them with
     * getBillProjectIds and checks each with doBillCheck. Returns null for a bill that no longer
     * loads or is outside every plan, the empty string when all selected plans pass, otherwise the
     * failing plans' messages joined by '|'.
     */
    public String doBillSingle(InspectInfo inspectInfo, Object pkValue) {
        //获取质检方案
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByBill(inspectInfo);
        DynamicObject eafcBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_bill");
        if (null != eafcBill) {
            Long billId = eafcBill.getLong("id");
            String uniqueid = eafcBill.getString("eafc_uniqueid");
            String billno = eafcBill.getString("eafc_billno");
            String billname = eafcBill.getString("eafc_billname");
            //需要质检的方案业务单据id
            List<Long> rangeProjectIds = getBillProjectIds(eafcBill, inspectProjectMap);
            if (rangeProjectIds.size() > 0) {
                logger.info("开始处理单据{}，{}，{}, {}", billId, uniqueid, billno, billname);
                return rangeProjectIds.stream().map(rangeProjectId -> {
                    // The bill plan map holds one flat query row per range line. The check flags
                    // are plan header fields, so every row of a group carries them and the first
                    // row is enough.
                    DynamicObject inspectProject = inspectProjectMap.get(rangeProjectId).get(0);
                    String result = doBillCheck(eafcBill, inspectProject);
                    if (StringUtil.isNotBlank(result)) {
                        // The message names the plan by eafc_plannum, followed by the concatenated
                        // messages from doBillCheck.
                        return String.format(ResManager.loadKDString("违反%s质检方案校验:%s", "BusinessInspect_2", "eafc-collect", new Object[0]), inspectProject.getString("eafc_plannum"), result);
                    }
                    return null;
                }).filter(StringUtils::isNotEmpty).collect(Collectors.joining("|"));
            } else {
                logger.info("数据不在质检范围内{},{}", billno, billname);
            }
        }
        return null;
    }

    //统计质检数据
    private void coutInspectInfo(InspectInfo inspectInfo) {
        // Writes the batch totals. Total is the number of log rows for the batch, passed is those
        // whose completeness flag is '1', and failed is the difference. For example, 25 logged and
        // 20 passed give failed 5. The batch list row is then given status '2' and saved.
        String selectProperties = "id";
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "eafc_standard_inspect_log", selectProperties, new QFilter[]{qFilter}, "id");
        // This try/catch/finally closes the DataSet the way try-with-resources would: a close
        // failure after an earlier error is attached to that error as suppressed, and otherwise it
        // propagates.
        Throwable e = null;
        int count;
        try {
            count = dataSet.count("id", true);
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        selectProperties = "id,eafc_inspect_completeness";
        // Adds completeness '1' to the batch filter. saveInspectLog writes '1' for any empty check
        // result, so this count includes records that passed their plan, fell outside every plan,
        // or were not vouchers.
        QFilter qFilter2 = new QFilter("eafc_inspect_completeness", "=", "1");
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(getClass().getName(), "eafc_standard_inspect_log", selectProperties, new QFilter[]{qFilter, qFilter2}, "id");
        Throwable e1 = null;
        int pass;
        try {
            pass = dataSet2.count("id", true);
        } catch (Throwable e2) {
            e1 = e2;
            throw e2;
        } finally {
            if (dataSet2 != null) {
                if (e1 != null) {
                    try {
                        dataSet2.close();
                    } catch (Throwable e2) {
                        e1.addSuppressed(e2);
                    }
                } else {
                    dataSet2.close();
                }
            }
        }
        selectProperties = "id,eafc_inspect_batchno,eafc_inspectnum,eafc_inspectpass,eafc_inspectfail,eafc_inspectstatus";
        QFilter qFilter3 = new QFilter("eafc_inspect_batchno", "=", inspectInfo.getBatchNo());
        // The list row is found by eafc_inspect_batchno, a different field name from the log's
        // eafc_batchno. The row must already exist for the batch, since the set calls below use it
        // directly.
        DynamicObject inspectList = BusinessDataServiceHelper.loadSingle("eafc_inspect_list_log", selectProperties, new QFilter[]{qFilter3});
        inspectList.set("eafc_inspectnum", count);
        inspectList.set("eafc_inspectpass", pass);
        inspectList.set("eafc_inspectfail", count - pass);
        inspectList.set("eafc_inspectstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{inspectList});
    }

    //执行登记质检，判断每一条登记的数据，与质检方案比对，并给出登记质检结果
    private void doInsepect(InspectInfo inspectInfo, Map<Object, List<DynamicObject>> inspectProjectMap, List<Object> fids) {
        // The first key decides the business type for the whole page. When that type is 1, every
        // record of the page is treated as a voucher; otherwise all of them are logged as passed
        // without any plan check.
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(fids.get(0), "eafc_base_bill");
        int businessType = baseBill.getDynamicObject("eafc_business").getInt("eafc_businesstype");
        if (businessType == 1) {

            String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code,eafc_file_sign,eafc_volume," +
                    "eafc_archivenum,eafc_vouchernum,eafc_voucher_type,eafc_account_date,eafc_entryentity.eafc_account_code," +
                    "eafc_entryentity.eafc_account_name,eafc_entryentity.eafc_abstract,eafc_entryentity.eafc_cost_center," +
                    "eafc_entryentity.eafc_debit,eafc_entryentity.eafc_credit,eafc_entryentity.eafc_account_dimensions," +
                    "eafc_check_status,eafc_creater,eafc_source_system";
            // Loads all vouchers of the page in one call by their keys, as full eafc_voucher
            // objects.
            DynamicObject[] query = BusinessDataServiceHelper.load(fids.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));

            // These remember the last voucher checked and the plan it was checked against, so a
            // voucher met again within this page is not logged twice. They are locals, so each
            // page starts without any remembered voucher.
            Long currentVoucher = null;
            Long lastRangeProjectId = null;
            for (DynamicObject voucherObject : query) {
                Long voucherId = voucherObject.getLong("id");
                String voucherNum = voucherObject.getString("eafc_vouchernum");
                String voucherType = voucherObject.getString("eafc_voucher_type");
                Boolean isLastVoucher = false;
                // A voucher whose id equals the last checked one counts as a repeat; any other
                // voucher clears the remembered plan id.
                if (voucherObject.get("id").equals(currentVoucher)) {
                    isLastVoucher = true;
                } else {
                    isLastVoucher = false;
                    lastRangeProjectId = null;
                }
                //需要质检的方案业务单据id
                List<Long> rangeProjectIds = getRangeProjectIds(voucherObject, inspectProjectMap);
                if (rangeProjectIds.size() > 0) {
                    // Only the first in-range plan is applied in this batch path, whereas
                    // doInspectSingle applies all of them. Which plan is first depends on the
                    // iteration order of the plan map.
                    Long rangeProjectId = rangeProjectIds.get(0);
                    // A repeat whose first plan id is not above the remembered one is skipped with
                    // a log line. With the same plan map, a repeat's first plan id equals the
                    // remembered id, so an immediate repeat of a checked voucher is skipped.
                    if (isLastVoucher && lastRangeProjectId <= Long.parseLong(String.valueOf(rangeProjectId))) {
                        logger.info("该凭证已处理{}，{}", voucherType, voucherNum);
                    } else {
                        logger.info("开始处理凭证{}，{}，{}", voucherId, voucherType, voucherNum);
                        String checkResult = docheck(voucherObject, inspectProjectMap.get(rangeProjectId).get(0));
                        // A repeat that reaches this point appends its result to the log row
                        // already saved. A voucher met for the first time gets a new log row and
                        // has its check status updated.
                        if (isLastVoucher) {
                            updateInspectLogResult(inspectInfo, voucherObject, checkResult);
                        } else {
                            saveInspectLog(inspectInfo, voucherObject, checkResult);
                        }
                        lastRangeProjectId = rangeProjectId;
                        currentVoucher = voucherId;
                    }
                } else {
                    logger.info("数据不在质检范围内{},{}", voucherType, voucherNum);
                    // Vouchers outside every plan are still logged. They get an empty result,
                    // which saveInspectLog records as passed.
                    saveInspectLog(inspectInfo, voucherObject, "");
                }
            }
        } else {
            logger.info("{}数据不进行质检", baseBill.getDynamicObject("eafc_business").get("eafc_businessname"));
            // Non-voucher records are loaded from eafc_base_bill with the fields saveInspectLog
            // reads, including eafc_check_status, which it sets and saves. Keys are converted to
            // Long for the in filter, and each record gets a passed log row.
            String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code,eafc_file_sign,eafc_volume," +
                    "eafc_archivenum,eafc_check_status";
            DynamicObject[] query = BusinessDataServiceHelper.load("eafc_base_bill", properties, new QFilter[]{new QFilter("id", "in", fids.stream().map(id -> {
                return Long.valueOf(id.toString());
            }).collect(Collectors.toList()))}, "id");
            for (DynamicObject voucherObject : query) {
                saveInspectLog(inspectInfo, voucherObject, "");
            }
        }
    }

    //更新登记质检方案校验日志
    private void updateInspectLogResult(InspectInfo inspectInfo, DynamicObject voucherObject, String checkResult) {
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        inspectLog.set("eafc_uniqueid", voucherObject.get("eafc_uniqueid"));
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());
        QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherObject.get("eafc_uniqueid"));
        QFilter qFilter2 = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        // Finds the row saved earlier for this record in this batch by unique id and batch number.
        // Only the description changes, so the completeness flag and the record's check status
        // keep their first values.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_standard_inspect_log", "id,eafc_completeness_desc", new QFilter[]{qFilter, qFilter2});
        // The new result is concatenated straight after the old text, with no separator added
        // here.
        dynamicObject.set("eafc_completeness_desc", dynamicObject.get("eafc_completeness_desc") + checkResult);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    //保存登记质检方案校验日志
    private void saveInspectLog(InspectInfo inspectInfo, DynamicObject voucherObject, String checkResult) {
        // Writes one log row per record, then copies the outcome to the record itself. A non-empty
        // check result sets completeness '2' and stores the text as the description; an empty one
        // sets '1'. The trust, safety and usability flags are always written as '1'.
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        inspectLog.set("eafc_uniqueid", voucherObject.get("eafc_uniqueid"));
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());
        inspectLog.set("eafc_base_data_type", voucherObject.get("eafc_business"));
        if (StringUtils.isNotEmpty(checkResult)) {
            inspectLog.set("eafc_inspect_completeness", "2");
            inspectLog.set("eafc_completeness_desc", checkResult);
        } else {
            inspectLog.set("eafc_inspect_completeness", "1");
        }
        inspectLog.set("eafc_inspect_trust", "1");
        inspectLog.set("eafc_inspect_safety", "1");
        inspectLog.set("eafc_inspect_usability", "1");
        inspectLog.set("eafc_inspect_link", inspectInfo.getInspectLink());
        inspectLog.set("eafc_file_code", voucherObject.get("eafc_file_code"));
        inspectLog.set("eafc_file_sign", voucherObject.get("eafc_file_sign"));
        SaveServiceHelper.save(new DynamicObject[]{inspectLog});
        // The record's check status is taken from the log row just saved, so both carry the same
        // flag; the record object is then saved.
        voucherObject.set("eafc_check_status", inspectLog.get("eafc_inspect_completeness"));
        SaveServiceHelper.save(new DynamicObject[]{voucherObject});
        // A bare eafc_base_bill object holding only the id and the status is sent through update,
        // so the same flag also reaches the base-bill row with that id.
        DynamicObject eafcBaseBill = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        eafcBaseBill.set("eafc_check_status", inspectLog.get("eafc_inspect_completeness"));
        eafcBaseBill.set("id", voucherObject.get("id"));
        SaveServiceHelper.update(new DynamicObject[]{eafcBaseBill});
    }

    //判断该条凭证是否满足质检方案
    private String docheck(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Runs the plan's enabled checks in a fixed order: attachments, invoice, bank receipt,
        // bill, custom bill, field. Each failing check adds its message. When eafc_radiogroupfield
        // is '2', the first enabled check that passes returns null at once, so one present link is
        // enough. For example, a missing attachment followed by a present invoice yields null. In
        // any other mode the messages accumulate, and an empty string means pass.
        StringBuilder result = new StringBuilder();
        String isContentAll = dynamicObject.getString("eafc_radiogroupfield");
        String isVoucherAttchment = dynamicObject.getString("eafc_voucher_att");
        String isBillAttachment = dynamicObject.getString("eafc_bill_att");
        if (dynamicObject.getBoolean("eafc_contain_appendix")) {
            //需要检查 关联附件
            String checkVoucherAppend = checkVoucherAppend(voucherObject);
            String checkVoucherAttachment = "";
            if (StringUtil.isEmpty(checkVoucherAppend)) {
                if (!StringUtil.isEmpty(isVoucherAttchment)) {
                    //存在校验
                    checkVoucherAttachment = checkVoucherAttchment(voucherObject, isVoucherAttchment);
                }
            }
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherAppend) && StringUtils.isEmpty(checkVoucherAttachment)) {
                return null;
            }
            result.append(checkVoucherAppend);
            result.append(checkVoucherAttachment);
        }
        if (dynamicObject.getBoolean("eafc_contain_invoice")) {
            //需要检查 关联发票
            String checkVoucherInoivce = checkVoucherInvoice(voucherObject);
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherInoivce)) {
                return null;
            }
            result.append(checkVoucherInoivce);
        }
        if (dynamicObject.getBoolean("eafc_contain_bank")) {
            //需要检查 关联回单
            String checkVoucherBank = checkVoucherBank(voucherObject);
            // The amount comparison needs a linked receipt; without one, only the missing-link
            // message is added. When it runs, its message is appended before the link message,
            // which is empty in that case.
            String checkVouhcerAmountWithBank = "";
            //判断是否存在凭证金额与回单金额校验
            //若不存在回单关联则无需进行校验
            if (StringUtils.isEmpty(checkVoucherBank)) {
                if (dynamicObject.getBoolean("eafc_amount_verify")) {
                    checkVouhcerAmountWithBank = checkVouhcerAmountWithBank(voucherObject, dynamicObject);
                    if (StringUtil.isNotBlank(checkVouhcerAmountWithBank)) {
                        result.append(checkVouhcerAmountWithBank);
                    }
                }
            }
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherBank) && StringUtils.isEmpty(checkVouhcerAmountWithBank)) {
                return null;
            }
            result.append(checkVoucherBank);
        }
        if (dynamicObject.getBoolean("eafc_contain_bill")) {
            //需要检查 关联单据
            String checkVoucherBill = checkVoucherBill(voucherObject, dynamicObject);
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherBill)) {
                return null;
            }
            result.append(checkVoucherBill);
        }
        if (dynamicObject.getBoolean("eafc_contain_custombill")) {
            //需要检查 关联自定义单据
            String checkVoucherCustomBill = checkVoucherCustomBill(voucherObject, dynamicObject);
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherCustomBill)) {
                return null;
            }
            result.append(checkVoucherCustomBill);
        }
        if (dynamicObject.getBoolean("eafc_contain_field_ol")) {
            // 需要校验的字段
            String voucherFieldValue = dynamicObject.getString("eafc_contain_field");
            //需要检查 指定字段不能为空
            String checkVoucherField = checkVoucherField(voucherObject, voucherFieldValue);
            if ("2".equals(isContentAll) && StringUtils.isEmpty(checkVoucherField)) {
                return null;
            }
            result.append(StringUtils.defaultString(checkVoucherField));
        }
        return result.toString();
    }

    /**
     * 判断凭证科目金额与关联回单金额是否一致
     *
     * @param voucherObject
     * @param dynamicObject
     * @return
     */
    private String checkVouhcerAmountWithBank(DynamicObject voucherObject, DynamicObject dynamicObject) {
        String result = "";
        //凭证与回单误差
        Object roundDifferences = dynamicObject.get("eafc_round_difference");
        // Tolerance comes from eafc_round_difference. A null or blank value means zero; otherwise
        // the value is cut to ten decimals without rounding.
        BigDecimal roundDifference;
        if (roundDifferences == null || StringUtil.isBlank(roundDifferences.toString()))
            roundDifference = BigDecimal.ZERO;
        else {
            roundDifference = new BigDecimal(roundDifferences.toString()).setScale(10, RoundingMode.DOWN);
        }
        //凭证校验字段
        String checkFields = dynamicObject.get("eafc_check_fields").toString();
        // Only the account-code field is supported. Any other eafc_check_fields value leaves the
        // result empty, which counts as a pass.
        if (checkFields.equals("eafc_account_code")) {
            //科目
            String checkCondition = dynamicObject.get("eafc_check_condition").toString();
            String checkValue = dynamicObject.get("eafc_check_value").toString();
            // eafc_check_side chooses what to sum from matching entry lines: '0' debits, '1'
            // credits, '2' both. Any other value adds nothing, so the voucher total stays zero.
            String checkSide = dynamicObject.get("eafc_check_side").toString();
            DynamicObjectCollection eafcEntryentitys = voucherObject.getDynamicObjectCollection("eafc_entryentity");
            BigDecimal totalVoucherAmount = BigDecimal.ZERO;
            if (eafcEntryentitys != null && eafcEntryentitys.size() > 0) {
                for (DynamicObject eafcEntryentity : eafcEntryentitys) {
                    Object accountCode = eafcEntryentity.get("eafc_account_code");
                    // ifAddVouhcerAmount decides for each line whether its account code meets the
                    // plan's condition and value.
                    boolean ifAddMount = ifAddVouhcerAmount(accountCode.toString(), checkCondition, checkValue);
                    if (ifAddMount) {
                        //加入进金额配比的统计
                        if (checkSide.equals("0")) {
                            //借方金额
                            if (eafcEntryentity.get("eafc_debit") != null && StringUtil.isNotBlank(eafcEntryentity.get("eafc_debit").toString())
                                    && !eafcEntryentity.get("eafc_debit").toString().equals("0")
                                    && !eafcEntryentity.get("eafc_debit").toString().startsWith("0E")
                                    && !eafcEntryentity.get("eafc_debit").toString().startsWith("0e")) {
                                // Values that are null, blank, '0' or start with '0E' or '0e' (a
                                // zero in scientific form such as 0E-10) are skipped. The rest are
                                // added as absolute values cut to ten decimals, so a line of -50
                                // adds 50.
                                totalVoucherAmount = totalVoucherAmount.add(new BigDecimal(eafcEntryentity.get("eafc_debit").toString()).abs().setScale(10, RoundingMode.DOWN));
                            }
                        } else if (checkSide.equals("1")) {
                            if (eafcEntryentity.get("eafc_credit") != null && StringUtil.isNotBlank(eafcEntryentity.get("eafc_credit").toString())
                                    && !eafcEntryentity.get("eafc_credit").toString().equals("0")
                                    && !eafcEntryentity.get("eafc_credit").toString().startsWith("0E")
                                    && !eafcEntryentity.get("eafc_credit").toString().startsWith("0e")) {
                                totalVoucherAmount = totalVoucherAmount.add(new BigDecimal(eafcEntryentity.get("eafc_credit").toString()).abs().setScale(10, RoundingMode.DOWN));
                            }
                        } else if (checkSide.equals("2")) {
                            if (eafcEntryentity.get("eafc_debit") != null && StringUtil.isNotBlank(eafcEntryentity.get("eafc_debit").toString())
                                    && !eafcEntryentity.get("eafc_debit").toString().equals("0")
                                    && !eafcEntryentity.get("eafc_debit").toString().startsWith("0E")
                                    && !eafcEntryentity.get("eafc_debit").toString().startsWith("0e")) {
                                totalVoucherAmount = totalVoucherAmount.add(new BigDecimal(eafcEntryentity.get("eafc_debit").toString()).abs().setScale(10, RoundingMode.DOWN));
                            }
                            if (eafcEntryentity.get("eafc_credit") != null && StringUtil.isNotBlank(eafcEntryentity.get("eafc_credit").toString())
                                    && !eafcEntryentity.get("eafc_credit").toString().equals("0")
                                    && !eafcEntryentity.get("eafc_credit").toString().startsWith("0E")
                                    && !eafcEntryentity.get("eafc_credit").toString().startsWith("0e")) {
                                totalVoucherAmount = totalVoucherAmount.add(new BigDecimal(eafcEntryentity.get("eafc_credit").toString()).abs().setScale(10, RoundingMode.DOWN));
                            }
                        }
                    }
                }
            }
            logger.info("凭证金额总和：{}", totalVoucherAmount);
            //回单
            BigDecimal totalBankAmount = BigDecimal.ZERO;
            // Receipt amounts come from every voucher-receipt relation row of this voucher. Each
            // receipt is loaded by its id, and its non-zero amounts are summed as absolute values
            // in the same way.
            QFilter qFilter = new QFilter("eafc_voucherid", "=", voucherObject.get("id"));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                    "eafc_bankreceiptid",
                    qFilter.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject1 : dynamicObjects) {
                    DynamicObject bankObject = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "eafc_amount", new QFilter[]{new QFilter("id", "=", dynamicObject1.get("eafc_bankreceiptid"))});
                    Object eafcAmountLoc = bankObject.get("eafc_amount");
                    if (eafcAmountLoc != null && StringUtil.isNotBlank(eafcAmountLoc.toString())
                            && !eafcAmountLoc.toString().equals("0")
                            && !eafcAmountLoc.toString().startsWith("0E")
                            && !eafcAmountLoc.toString().startsWith("0e")) {
                        BigDecimal bankAmount = new BigDecimal(eafcAmountLoc.toString()).abs().setScale(10, RoundingMode.DOWN);
                        logger.info("回单金额：{}", bankAmount);
                        totalBankAmount = totalBankAmount.add(bankAmount);
                    }
                }
            }
            logger.info("回单金额总和：{}", totalBankAmount);
            // Example: lines summing to 150.00 against receipts of 149.99 give diff 0.01. With
            // tolerance 0.01 this passes, because only a strictly larger difference fails, while
            // tolerance 0 fails it.
            BigDecimal diff = totalVoucherAmount.subtract(totalBankAmount).abs();
            if (diff.compareTo(roundDifference) > 0) {
                result = ResManager.loadKDString("记账凭证的科目金额跟关联银行回单的金额不匹配；", "BusinessInspect_32", "eafc-collect", new Object[0]);
            }
        }
        return result;
    }

    /**
     * Tests one account code against the plan's condition. '=' and '!=' compare text exactly; '>'
     * and '<' compare as decimals, so both sides must parse as numbers or BigDecimal throws.
     * 'contain' is true when the code appears inside the configured value, e.g. 1002 within
     * '1001,1002'. 'in' is true when the value appears inside the code, e.g. 1002 within 100201,
     * and 'noin' is its negation. Any other condition returns false.
     */
    private boolean ifAddVouhcerAmount(String accountCode, String checkCondition, String checkValue) {
        if (checkCondition.equals("=")) {
            if (accountCode.equals(checkValue))
                return true;
        } else if (checkCondition.equals(">")) {
            if (new BigDecimal(accountCode).compareTo(new BigDecimal(checkValue)) > 0)
                return true;
        } else if (checkCondition.equals("<")) {
            if (new BigDecimal(accountCode).compareTo(new BigDecimal(checkValue)) < 0)
                return true;
        } else if (checkCondition.equals("!=")) {
            if (!accountCode.equals(checkValue))
                return true;
        } else if (checkCondition.equals("contain")) {
            if (checkValue.contains(accountCode))
                return true;
        } else if (checkCondition.equals("in")) {
            if (accountCode.contains(checkValue))
                return true;
        } else if (checkCondition.equals("noin")) {
            if (!accountCode.contains(checkValue))
                return true;
        }
        return false;
    }

    //判断本条凭证是否有指定类型的附件
    private String checkVoucherAttchment(DynamicObject voucherObject, String isVoucherAttchment) {
        // Checks that the voucher's attachment entries cover every configured name, matching each
        // name as a substring of the file name. Returns the empty string on success, or a message
        // listing the missing names.
        String result = "";
        // 获取凭证数据
        long id = voucherObject.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        QFilter qFilter1 = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");

        String selectProperties = "id,eafc_entryfile,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename";
        // The file-type filter keeps the voucher only if some entry has type '2'; with no result,
        // the voucher-not-found message is returned.
        DynamicObject[] voucher = BusinessDataServiceHelper.load("eafc_voucher", selectProperties, new QFilter[]{qFilter, qFilter1});
        if (voucher == null || voucher.length == 0) {
            return ResManager.loadKDString("未找到相关凭证", "BusinessInspect_3", "eafc-collect", new Object[0]);
        }

        DynamicObjectCollection attachments = voucher[0].getDynamicObjectCollection("eafc_entryfile");
        if (attachments == null || attachments.isEmpty()) {
            return ResManager.loadKDString("未找到任何附件", "BusinessInspect_4", "eafc-collect", new Object[0]);
        }

        // 解析必需的附件名，支持中英文逗号分隔
        String[] requiredAttachmentNames = Arrays.stream(isVoucherAttchment.split("[,，]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);

        // Names are split on ASCII or full-width commas, trimmed, and empty ones dropped. Example:
        // 'contract, receipt' becomes {contract, receipt}; a single file 'contract_01.pdf' matches
        // contract only, so the message names receipt. A value of only commas yields no names, and
        // the method returns the empty string.
        Set<String> requiredSet = new HashSet<>(Arrays.asList(requiredAttachmentNames));
        Set<String> matchedAtt = new HashSet<>();

        for (DynamicObject attchment : attachments) {
            String attName = attchment.getString("eafc_filename");

            // 使用循环检查每个附件是否包含必须的附件名
            for (String requiredName : requiredAttachmentNames) {
                if (attName.contains(requiredName)) {
                    // 添加匹配到的附件名
                    matchedAtt.add(requiredName);
                }
                // 如果已找到所有必需的附件名，可提前终止循环
                if (matchedAtt.size() == requiredAttachmentNames.length) {
                    // The early return compares against the array length, so repeated names such
                    // as 'a,a' never trigger it. The loop then finishes, the missing set is empty,
                    // and the result is the same empty string.
                    return result;
                }
            }
        }

        // 确定缺少的附件名
        Set<String> missingAtt = new HashSet<>(requiredSet);
        missingAtt.removeAll(matchedAtt);

        if (!missingAtt.isEmpty()) {
            // Missing names are joined with '、', and the message ends with '; '. They come from a
            // HashSet, so their order is not defined.
            result = ResManager.loadKDString("校验不通过，凭证缺少以下附件类型：", "BusinessInspect_5", "eafc-collect", new Object[0]) + String.join("、", missingAtt) + "; ";
        }

        return result;
    }

    //判断本条单据是否满足质检方案
    private String doBillCheck(DynamicObject eafcBill, DynamicObject dynamicObject) {
        // Bill plans use fpy_ flags and concatenate the messages of each enabled check:
        // attachment, invoice, bank receipt, image. There is no any-check-passes mode, so an empty
        // result means every enabled check passed.
        StringBuilder result = new StringBuilder();
        if (dynamicObject.getBoolean("fpy_contain_bill_appendix")) {
            //需要检查 关联附件
            String checkVoucherAppend = checkBillAppend(eafcBill);
            result.append(checkVoucherAppend);
        }
        if (dynamicObject.getBoolean("fpy_contain_bill_invoice")) {
            //需要检查 关联发票
            String checkVoucherInoivce = checkBillInvoice(eafcBill);
            result.append(checkVoucherInoivce);
        }
        if (dynamicObject.getBoolean("fpy_contain_bank")) {
            //需要检查 关联回单
            String checkVoucherBank = checkBillBank(eafcBill);
            result.append(checkVoucherBank);
        }
        if (dynamicObject.getBoolean("fpy_contain_bill_image")) {
            //需要检查影像
            String checkVoucherAppend = checkBillImage(eafcBill);
            result.append(checkVoucherAppend);
        }

        return result.toString();
    }

    //判断本条发票是否满足质检方案
    private String doInvoiceCheck(DynamicObject invoice) {
        // An invoice fails when all six URL fields are blank. Otherwise the highest-priority
        // non-empty URL is mapped through FileUtils.getRealPath and must exist in the attachment
        // file service. Only one of the two messages can appear.
        StringBuilder result = new StringBuilder();
        String filename = invoice.getString("file_name");

        String[] urls = {invoice.getString("download_url"), invoice.getString("snapshot_url"),
                invoice.getString("eafc_tax_pdf_url"), invoice.getString("eafc_tax_ofd_url"),
                invoice.getString("eafc_tax_xml_url"), invoice.getString("pdf_download_url")};

        if (Arrays.stream(urls).allMatch(StringUtils::isBlank)) {
            result.append(ResManager.loadKDString("该发票下载地址为空；", "BusinessInspect_6", "eafc-collect", new Object[0]));
        } else {
            String downloadUrl = getInvoiceFileUrl(invoice);
            downloadUrl = FileUtils.getRealPath(downloadUrl);
            if (!fileService.exists(downloadUrl)) {
                result.append(ResManager.loadKDString("未上传文件；", "BusinessInspect_7", "eafc-collect", new Object[0]));
            }
        }
        return result.toString();
    }

    /**
     * Priority order is pdf_download_url, then tax PDF, tax OFD, download_url, snapshot and tax
     * XML. Returns the first non-empty value, or the empty string when all are empty.
     */
    private String getInvoiceFileUrl(DynamicObject fileObject) {
        List<String> priorityUrls = Arrays.asList("pdf_download_url", "eafc_tax_pdf_url",
                "eafc_tax_ofd_url", "download_url",
                "snapshot_url", "eafc_tax_xml_url");

        return priorityUrls.stream()
                .map(fileObject::getString)
                .filter(StringUtils::isNotEmpty)
                .findFirst()
                .orElse("");
    }

    //判断本条凭证是否有指定主体类型参数，并且存在关联的自定义单据
    private String checkVoucherCustomBill(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Looks for relation rows whose parent is this voucher under bus number "PZ". When the
        // plan lists business types, the child must be of one of them. Fails only when no row is
        // found.
        StringBuilder reslut = new StringBuilder();
        long id = voucherObject.getLong("id");
        // The plan's eafc_contain_mulbusiness collection is turned into a list and reduced to its
        // number values. These become the allowed child business numbers; an empty selection
        // allows any child.
        List<DynamicObject> mulBusinessDyCol = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(dynamicObject.getDynamicObjectCollection("eafc_contain_mulbusiness"));
        List<String> containBusNums = mulBusinessDyCol.stream().map(item -> item.getString("number")).collect(Collectors.toList());
        QFilter qFilter = null;
        if (containBusNums.isEmpty()) {
            qFilter = new QFilter("fpy_parent_pk", "=", id).and("fpy_parent_busnum", "=", "PZ");
        } else {
            qFilter = new QFilter("fpy_parent_pk", "=", id).and("fpy_parent_busnum", "=", "PZ").and("fpy_child_busnum", "in", containBusNums);
        }
        DynamicObject[] billObjs = BusinessDataServiceHelper.load("fpy_business_relation", "fpy_child_pk", new QFilter[]{qFilter});
        if (0 == billObjs.length) {
            reslut.append(ResManager.loadKDString("该凭证没有关联自定义单据;", "BusinessInspect_8", "eafc-collect", new Object[0]));
            return reslut.toString();
        }
        return reslut.toString();
    }

    // 判断本条凭证数据是否指定字段有值
    private String checkVoucherField(DynamicObject voucherObject, String voucherFieldValue) {
        // Only null counts as missing. A blank field name passes with null, and so does an empty
        // string value. The message embeds the field key itself, not a display name.
        if (StringUtils.isEmpty(voucherFieldValue)) {
            return null;
        }
        Object o = voucherObject.get(voucherFieldValue);
        if (null == o) {
            return ResManager.loadKDString("该凭证的字段", "BusinessInspect_9", "eafc-collect", new Object[0])
                    + voucherFieldValue + ResManager.loadKDString("没有值", "BusinessInspect_10", "eafc-collect", new Object[0]);
        }
        return null;
    }

    //判断本条凭证是否有指定单据类型参数
    private String checkVoucherBill(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Starts from voucher-bill relation rows with a non-zero bill id; having none is a
        // failure. The bill-name, attachment and invoice checks below run only when
        // eafc_contain_bill_content lists names; with no names listed, any linked bill passes.
        StringBuilder reslut = new StringBuilder();
        long id = voucherObject.getLong("id");
        QFilter qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_billid", "!=", 0L);
        DynamicObject[] billIds = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_billid", new QFilter[]{qFilter});
        if (0 == billIds.length) {
            reslut.append(ResManager.loadKDString("该凭证没有关联单据；", "BusinessInspect_11", "eafc-collect", new Object[0]));
            return reslut.toString();
        } else {
            Long[] fids = new Long[billIds.length];
            for (int i = 0; i < billIds.length; i++) {
                fids[i] = billIds[i].getLong("eafc_billid");
            }
            String voucherBillName = dynamicObject.getString("eafc_contain_bill_content");
            if (StringUtils.isNotEmpty(voucherBillName)) {
                // Names are split on ASCII commas only, unlike the attachment lists. They are
                // matched exactly against eafc_billname among the linked bills.
                String[] split = voucherBillName.split(",");
                QFilter qFilter1 = new QFilter("id", "in", fids);
                QFilter qFilter2 = new QFilter("eafc_billname", "in", split);
                String selectProperties = "id,eafc_entryfile.eafc_filetype";
                DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill", selectProperties, new QFilter[]{qFilter1, qFilter2});
                if (0 == bills.length) {
                    // Example: names 'A,B' with no linked bill of either name give the message
                    // followed by A and B joined with the localized 'or', then a semicolon.
                    reslut.append(ResManager.loadKDString("该凭证没有关联；", "BusinessInspect_12", "eafc-collect", new Object[0])).append(StringUtil.join(split, ResManager.loadKDString("或", "BusinessInspect_13", "eafc-collect", new Object[0]))).append(";");
                    return reslut.toString();
                }
                //判断关联单据是否需要包含附件
                boolean isHaveFj = true;
                // With eafc_contain_bill_fj set, every matched bill must have an entry of file
                // type '2'. The first bill lacking one stops the loop, and the message is added
                // once.
                if (dynamicObject.getBoolean("eafc_contain_bill_fj")) {
                    isHaveFj = true;
                    String checkBillAttachment = "";
                    for (DynamicObject bill : bills) {
                        // 检查是否有 filetype 为 "2" 的附件
                        boolean hasFileType = false;
                        DynamicObjectCollection attachments = bill.getDynamicObjectCollection("eafc_entryfile");
                        for (DynamicObject attachment : attachments) {
                            if ("2".equals(attachment.getString("eafc_filetype"))) {
                                hasFileType = true;
                                break; // 找到一个即可，无需继续检查
                            }
                        }
                        if (!hasFileType) {
                            isHaveFj = false;
                            break; // 如果有一个 bill 没有，整个结果就是 false
                        }
                    }
                    if (!isHaveFj) {
                        reslut.append(ResManager.loadKDString("该凭证关联的单据没有关联附件；", "BusinessInspect_14", "eafc-collect", new Object[0]));
                    }

                    //判断指定类型附件
                    String billAttStr = dynamicObject.getString("eafc_bill_att");
                    if (!StringUtil.isEmpty(dynamicObject.getString("eafc_bill_att"))) {
                        checkBillAttachment = checkBillAttachment(bills, billAttStr);
                        reslut.append(checkBillAttachment);
                    }
                }

                //ids转换
                List<Long> conditionsIds = Arrays.stream(bills).map(item -> item.getLong("id")).collect(Collectors.toList());
                Long[] conditionsBillIds = conditionsIds.toArray(new Long[0]);
                QFilter qFilter3 = new QFilter("eafc_billid", "in", conditionsBillIds);
                //判断是否包含发票
                if (dynamicObject.getBoolean("eafc_contain_bill_iv")) {
                    // Mode '1' needs one bill-invoice row for any of the matched bills. Mode '2'
                    // needs one for each bill, and the first bill without one adds the message and
                    // stops the loop. Other mode values add nothing.
                    if (dynamicObject.getString("eafc_bill_relation_iv").equals("1")) {
                        //只要存在一张单据-发票关联关系即算发票存在
                        String selectProperties3 = "id,eafc_invoiceid";
                        DynamicObject invoiceIds = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", selectProperties3, new QFilter[]{qFilter3});
                        if (null == invoiceIds) {
                            reslut.append(ResManager.loadKDString("该凭证关联的单据没有关联发票；", "BusinessInspect_15", "eafc-collect", new Object[0]));
                        }
                    }
                    if (dynamicObject.getString("eafc_bill_relation_iv").equals("2")) {
                        //每张单据都应存在单据-发票关联关系记录
                        for (Long billId : conditionsBillIds) {
                            QFilter qFilter4 = new QFilter("eafc_billid", "=", billId);
                            String selectProperties4 = "id,eafc_invoiceid";
                            DynamicObject invoiceId = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", selectProperties4, new QFilter[]{qFilter4});
                            if (null == invoiceId) {
                                reslut.append(ResManager.loadKDString("该凭证关联的单据没有关联发票；", "BusinessInspect_15", "eafc-collect", new Object[0]));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return reslut.toString();
    }

    //判断本条单据是否有指定类型的附件
    private String checkBillAttachment(DynamicObject[] billObj, String isBillAttchment) {
        // 检查是否有关联单据
        if (billObj == null || billObj.length == 0) {
            return ResManager.loadKDString("未找到相关单据", "BusinessInspect_16", "eafc-collect", new Object[0]);
        }

        String result = "";

        // 解析必需的附件名，支持中英文逗号分隔
        String[] requiredAttachmentNames = Arrays.stream(isBillAttchment.split("[,，]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);

        Set<String> requiredSet = new HashSet<>(Arrays.asList(requiredAttachmentNames));
        Set<String> matchedAtt = new HashSet<>();

        for (DynamicObject bill : billObj) {
            long id = bill.getLong("id");
            QFilter qFilter = new QFilter("id", "=", id);
            QFilter qFilter1 = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");

            String selectProperties = "id,eafc_entryfile,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename";
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill", selectProperties, new QFilter[]{qFilter, qFilter1});

            if (bills == null || bills.length == 0) {
                continue;
            }

            DynamicObjectCollection attachments = bills[0].getDynamicObjectCollection("eafc_entryfile");
            if (attachments == null || attachments.isEmpty()) {
                continue;
            }

            // 只保留文件类型为附件的分录
            List<DynamicObject> attachmentList = attachments.stream()
                    .filter(attachment -> "2".equals(attachment.getString("eafc_filetype")))
                    .collect(Collectors.toList());

            for (DynamicObject attachment : attachmentList) {
                String attName = attachment.getString("eafc_filename");
                for (String requiredName : requiredAttachmentNames) {
                    if (attName.contains(requiredName)) {
                        matchedAtt.add(requiredName);
                    }
                    // 如果已找到所有必需的附件名，可提前终止
                    if (matchedAtt.size() == requiredSet.size()) {
                        return result;
                    }
                }
            }
        }
        Set<String> missingAtt = new HashSet<>(requiredSet);
        missingAtt.removeAll(matchedAtt);
        if (!missingAtt.isEmpty()) {
            result = ResManager.loadKDString("校验不通过，单据缺少以下附件类型：", "BusinessInspect_17", "eafc-collect", new Object[0]) + String.join("、", missingAtt) + "; ";
        }
        return result;
    }

    //判断本条单据是否对应了凭证
    public String checkBillVoucher(DynamicObject billObj) {
        // Passes when some voucher-bill relation row references this bill's id; otherwise returns
        // the no-voucher message.
        long id = billObj.getLong("id");
        QFilter qFilter = new QFilter("eafc_billid", "=", id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", "id", new QFilter[]{qFilter});
        if (null == dynamicObject) {
            return ResManager.loadKDString("该单据没有关联凭证；", "BusinessInspect_18", "eafc-collect", new Object[0]);
        }

        return "";
    }

    //判断本条凭证是否对应了回单
    public String checkVoucherBank(DynamicObject obj) {
        // Works from either side of the voucher-receipt relation: for a voucher it looks for a row
        // with a non-zero receipt id, and for a bank receipt a row with a non-zero voucher id. Any
        // other entity returns the empty string. The failure message always refers to a voucher.
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        if ("eafc_voucher".equals(entityName)) {
            qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_bankreceiptid", "!=", 0L);
        } else if ("eafc_bank_receipt".equals(entityName)) {
            qFilter = new QFilter("eafc_bankreceiptid", "=", id).and("eafc_voucherid", "!=", 0L);
        } else {
            return reslut;
        }
        String selectProperties = "id";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", selectProperties, new QFilter[]{qFilter});
        if (null == dynamicObject) {
            reslut = ResManager.loadKDString("该凭证没有关联回单；", "BusinessInspect_19", "eafc-collect", new Object[0]);
        }
        return reslut;
    }

    public String checkBillBank(DynamicObject obj) {
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        // A relation row alone is not enough: its receipt id must also exist in eafc_bank_receipt.
        // A missing row and an id with no receipt behind it give the same message.
        qFilter = new QFilter("eafc_billid", "=", id).and("eafc_bankreceiptid", "!=", 0L);

        String selectProperties = "id, eafc_bankreceiptid";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", selectProperties, new QFilter[]{qFilter});
        if (null != dynamicObject) {
            // 验证回单是否存在
            String bankreceiptid = dynamicObject.getString("eafc_bankreceiptid");
            boolean exists = QueryServiceHelper.exists("eafc_bank_receipt",bankreceiptid);
            if(!exists){
                reslut =  ResManager.loadKDString("该单据没有关联银行回单；", "BusinessInspect_20", "eafc-collect", new Object[0]);
            }
        }else {
            reslut =  ResManager.loadKDString("该单据没有关联银行回单；", "BusinessInspect_20", "eafc-collect", new Object[0]);
        }
        return reslut;
    }

    //判断本条凭证是否对关联了发票
    public String checkVoucherInvoice(DynamicObject obj) {
        // For a voucher, it passes when a voucher-invoice row has a non-zero invoice id. For an
        // invoice, it passes at once when a bill-invoice row links it to a non-zero bill;
        // otherwise that same filter (this invoice id and a non-zero bill id) is run against
        // eafc_voucher_invoice. Other entities return the empty string.
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        if ("eafc_voucher".equals(entityName)) {
            qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_invoiceid", "!=", 0L);
        } else if ("eafc_invoice".equals(entityName)) {
            qFilter = new QFilter("eafc_invoiceid", "=", id).and("eafc_billid", "!=", 0L);
            DynamicObject invoiceBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", "id", new QFilter[]{qFilter});
            if (invoiceBillObj != null) {
                return reslut;
            }
        } else {
            return reslut;
        }
        String selectProperties = "id";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", selectProperties, new QFilter[]{qFilter});
        if (null == dynamicObject) {
            reslut = ResManager.loadKDString("该凭证没有关联发票；", "BusinessInspect_21", "eafc-collect", new Object[0]);
        }
        return reslut;
    }

    //判断本条单据是否关联了发票
    public String checkBillInvoice(DynamicObject eafcBill) {
        // Like checkBillBank: a bill-invoice row must exist, and its invoice id must exist in
        // eafc_invoice. Either gap gives the same message.
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = null;
        qFilter = new QFilter("eafc_billid", "=", id).and("eafc_invoiceid", "!=", 0L);
        String selectProperties = "id, eafc_invoiceid";
        DynamicObject invoiceBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", selectProperties, new QFilter[]{qFilter});
        if (invoiceBillObj != null) {
            //判断数据库中是否存在该发票数据
            String invoiceid = invoiceBillObj.getString("eafc_invoiceid");
            boolean exists = QueryServiceHelper.exists("eafc_invoice", invoiceid);
            if(exists){
                return reslut;
            }
            reslut = ResManager.loadKDString("该单据没有关联发票；", "BusinessInspect_22", "eafc-collect", new Object[0]);
        }else {
            reslut = ResManager.loadKDString("该单据没有关联发票；", "BusinessInspect_22", "eafc-collect", new Object[0]);
        }
        return reslut;
    }

    public String checkVoucherInvoiceRelation(DynamicObject obj) {
        // Reports linked invoices whose files are flagged faulty. Returns null when the voucher
        // has no invoice links, otherwise a count-and-list message or the empty string. Invoices
        // with eafc_data_stauts '9' are left out, and those with eafc_inspect_status '0' are
        // counted and listed.
        long id = obj.getLong("id");

        QFilter qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_invoiceid", "!=", 0L);
        String selectProperties = "eafc_invoiceid";

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_invoice", selectProperties, new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        List<Long> invoiceIds = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid"))
                .collect(Collectors.toList());

        List<Long> validInvoiceIds = invoiceIds.stream()
                .filter(invoiceId -> !invoiceId.equals(0L))
                .collect(Collectors.toList());

        long missingRelationCount = invoiceIds.size() - validInvoiceIds.size();
        long missingFileCount = 0;
        String inspectMsg = "";
        if (CollectionUtils.isNotEmpty(validInvoiceIds)) {
            QFilter invoiceQFilter = new QFilter("id", "in", validInvoiceIds).and("eafc_data_stauts", "!=", "9");
            String invoiceProperties = "id, download_url, eafc_data_stauts, eafc_inspect_status, eafc_file_code, eafc_file_sign";

            DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", invoiceProperties, new QFilter[]{invoiceQFilter});

            if (invoices == null || invoices.length == 0) {
                missingRelationCount += validInvoiceIds.size();
            } else {
                List<DynamicObject> exceptionInvoices = Arrays.stream(invoices)
                        .filter(invoice -> "0".equals(invoice.getString("eafc_inspect_status")))
                        .collect(Collectors.toList());

                missingFileCount = exceptionInvoices.size();
                inspectMsg = generateInspectMsg(exceptionInvoices);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            // Example: two linked invoices, one with inspect status '0', code F01 and sign S7,
            // give count 1 and the list 'F01_S7'.
            sb.append(String.format(ResManager.loadKDString("【发票】%s份：%s；", "BusinessInspect_23", "eafc-collect", new Object[0]), missingFileCount, inspectMsg));
        }

        return sb.toString();
    }

    public String checkVoucherBankRelation(DynamicObject obj) {
        // Same as the invoice version but for bank receipts. Receipt ids first pass through
        // generateBankIds, so duplicate receipt numbers with zero ids collapse before zeros are
        // dropped.
        long id = obj.getLong("id");

        QFilter qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_bankreceiptid", "!=", 0L);
        String selectProperties = "eafc_bankreceiptno, eafc_bankreceiptid";

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", selectProperties, new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        List<Long> bankIds = generateBankIds(dynamicObjects);

        List<Long> validBankIds = bankIds.stream()
                .filter(bankId -> !bankId.equals(0L))
                .collect(Collectors.toList());

        long missingRelationCount = bankIds.size() - validBankIds.size();
        long missingFileCount = 0;
        String inspectMsg = "";
        if (CollectionUtils.isNotEmpty(validBankIds)) {
            QFilter qFilter1 = new QFilter("id", "in", validBankIds).and("eafc_data_stauts", "!=", "9");
            String bankProperties = "id, eafc_data_stauts, eafc_inspect_status, eafc_file_code, eafc_file_sign";

            DynamicObject[] banks = BusinessDataServiceHelper.load("eafc_bank_receipt", bankProperties, new QFilter[]{qFilter1});

            if (banks == null || banks.length == 0) {
                missingRelationCount += validBankIds.size();
            } else {
                List<DynamicObject> exceptionBanks = Arrays.stream(banks)
                        .filter(bankDynamicObject -> "0".equals(bankDynamicObject.getString("eafc_inspect_status")))
                        .collect(Collectors.toList());

                missingFileCount = exceptionBanks.size();
                inspectMsg = generateInspectMsg(exceptionBanks);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            // The message appears only when at least one faulty receipt was found; otherwise the
            // empty string is returned.
            sb.append(String.format(ResManager.loadKDString("【回单】%s份：%s；", "BusinessInspect_24", "eafc-collect", new Object[0]), missingFileCount, inspectMsg));
        }

        return sb.toString();
    }

    public String generateInspectMsg(List<DynamicObject> dynamicObjects) {
        // Joins each object's code and sign with '_' and the pairs with ',', with no trailing
        // comma; e.g. (A,1) and (B,2) give 'A_1,B_2'. A null or empty list gives the empty string.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String fileCode = dynamicObject.getString("eafc_file_code");
            String fileSign = dynamicObject.getString("eafc_file_sign");
            String combinedString = fileCode + "_" + fileSign;

            if (i == dynamicObjects.size() - 1) {
                sb.append(combinedString);
            } else {
                sb.append(combinedString).append(",");
            }
        }
        return sb.toString();
    }

    public List<Long> generateBankIds(DynamicObject[] dynamicObjects) {
        // Keeps every non-zero receipt id, duplicates included, and keeps a zero id only for the
        // first row with its receipt number. Example: rows (R1,5), (R1,5), (R1,0), (R2,0) give
        // [5,5,0]; the caller then drops the zeros.
        List<Long> bankIds = new ArrayList<>(dynamicObjects.length);
        Set<String> bankNoSet = new HashSet<>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String bankNo = dynamicObject.getString("eafc_bankreceiptno");
            Long bankId = dynamicObject.getLong("eafc_bankreceiptid");

            if (bankNoSet.add(bankNo) || !bankId.equals(0L)) {
                bankIds.add(bankId);
            }
        }

        return bankIds;
    }

    private String checkVoucherBillRelation(DynamicObject voucherObject) {
        // Reports linked bills flagged faulty, then faults one level down: invoices and bank
        // receipts linked to any loaded bill. Returns null with no bill links. Otherwise the
        // result has sections for bills, bill-invoices and bill-receipts, in that order, each
        // present only when it found something.
        long id = voucherObject.getLong("id");

        QFilter qFilter = new QFilter("eafc_voucherid", "=", id).and("eafc_billid", "!=", 0L);
        String selectProperties = "eafc_billid";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_bill", selectProperties, new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        List<Long> billIds = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong("eafc_billid"))
                .collect(Collectors.toList());

        List<Long> validIds = billIds.stream()
                .filter(billId -> !billId.equals(0L))
                .collect(Collectors.toList());

        long missingRelationCount = billIds.size() - validIds.size();
        long missingFileCount = 0;
        String inspectMsg = "";

        // 单据关联发票、回单的检查结果
        StringBuilder billInvoiceNotice = new StringBuilder();
        StringBuilder billBankNotice = new StringBuilder();

        if (CollectionUtils.isNotEmpty(validIds)) {
            // Bills with eafc_data_stauts '9' are left out; the same exclusion is applied to the
            // invoices and receipts loaded below.
            QFilter qFilter1 = new QFilter("id", "in", validIds).and("eafc_data_stauts", "!=", "9");
            String billProperties = "id, eafc_data_stauts, eafc_inspect_status, eafc_file_code, eafc_file_sign";

            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill", billProperties, new QFilter[]{qFilter1});

            if (bills == null || bills.length == 0) {
                missingRelationCount += validIds.size();
            } else {
                List<DynamicObject> exceptionBills = Arrays.stream(bills)
                        .filter(billDynamicObject -> "0".equals(billDynamicObject.getString("eafc_inspect_status")))
                        .collect(Collectors.toList());
                missingFileCount = exceptionBills.size();
                inspectMsg = generateInspectMsg(exceptionBills);

                // 检查单据-发票关联
                List<Long> loadedBillIds = Arrays.stream(bills)
                        .map(b -> b.getLong("id"))
                        .collect(Collectors.toList());

                QFilter billInvFilter = new QFilter("eafc_billid", "in", loadedBillIds)
                        .and("eafc_invoiceid", "!=", 0L);

                DynamicObject[] billInvRelations = BusinessDataServiceHelper.load(
                        "eafc_bill_invoice",
                        "eafc_invoiceid",
                        new QFilter[]{billInvFilter});

                if (billInvRelations != null && billInvRelations.length > 0) {
                    List<Long> relatedInvoiceIds = Arrays.stream(billInvRelations)
                            .map(d -> d.getLong("eafc_invoiceid"))
                            .filter(invId -> !invId.equals(0L))
                            .distinct()
                            .collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(relatedInvoiceIds)) {
                        QFilter invFilter = new QFilter("id", "in", relatedInvoiceIds)
                                .and("eafc_data_stauts", "!=", "9");

                        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                                "eafc_invoice",
                                "id, eafc_data_stauts, eafc_inspect_status, eafc_file_code, eafc_file_sign",
                                new QFilter[]{invFilter});

                        if (invoices != null && invoices.length > 0) {
                            List<DynamicObject> exceptionInvoices = Arrays.stream(invoices)
                                    .filter(inv -> "0".equals(inv.getString("eafc_inspect_status")))
                                    .collect(Collectors.toList());

                            if (!exceptionInvoices.isEmpty()) {
                                billInvoiceNotice.append(String.format(
                                        ResManager.loadKDString("【单据-发票】%s份：%s；", "BusinessInspect_32",
                                                "eafc-collect", new Object[0]),
                                        exceptionInvoices.size(),
                                        generateInspectMsg(exceptionInvoices)));
                            }
                        }
                    }
                }

                // 检查单据-回单关联
                QFilter billBankFilter = new QFilter("eafc_billid", "in", loadedBillIds)
                        .and("eafc_bankreceiptid", "!=", 0L);

                DynamicObject[] billBankRelations = BusinessDataServiceHelper.load(
                        "eafc_bill_bank_receipt",
                        "eafc_bankreceiptid",
                        new QFilter[]{billBankFilter});

                if (billBankRelations != null && billBankRelations.length > 0) {
                    List<Long> relatedBankIds = Arrays.stream(billBankRelations)
                            .map(d -> d.getLong("eafc_bankreceiptid"))
                            .filter(bankId -> !bankId.equals(0L))
                            .distinct()
                            .collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(relatedBankIds)) {
                        QFilter bankFilter = new QFilter("id", "in", relatedBankIds)
                                .and("eafc_data_stauts", "!=", "9");

                        DynamicObject[] banks = BusinessDataServiceHelper.load(
                                "eafc_bank_receipt",
                                "id, eafc_data_stauts, eafc_inspect_status, eafc_file_code, eafc_file_sign",
                                new QFilter[]{bankFilter});

                        if (banks != null && banks.length > 0) {
                            List<DynamicObject> exceptionBanks = Arrays.stream(banks)
                                    .filter(bank -> "0".equals(bank.getString("eafc_inspect_status")))
                                    .collect(Collectors.toList());

                            if (!exceptionBanks.isEmpty()) {
                                billBankNotice.append(String.format(
                                        ResManager.loadKDString("【单据-回单】%s份：%s；", "BusinessInspect_33",
                                                "eafc-collect", new Object[0]),
                                        exceptionBanks.size(),
                                        generateInspectMsg(exceptionBanks)));
                            }
                        }
                    }
                }
            }
        }

        // With no faulty bill, invoice or receipt, this stays empty and the method returns the
        // empty string.
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format(ResManager.loadKDString("【单据】%s份：%s；", "BusinessInspect_25", "eafc-collect", new Object[0]), missingFileCount, inspectMsg));
        }
        // 追加单据关联发票、回单的检查结果
        if (billInvoiceNotice.length() > 0) {
            sb.append(billInvoiceNotice);
        }
        if (billBankNotice.length() > 0) {
            sb.append(billBankNotice);
        }

        return sb.toString();
    }

    private String checkBillInvoiceRelation(DynamicObject billObject) {
        // Counts linked invoices whose download_url is empty and reports only that number; inspect
        // status is not consulted here. Returns null with no links, and the empty string when
        // every loaded invoice has a URL.
        long id = billObject.getLong("id");

        QFilter qFilter = new QFilter("eafc_billid", "=", id).and("eafc_invoiceid", "!=", 0L);
        String selectProperties = EafcUtil.getAllFieldSql("eafc_bill_invoice");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_bill_invoice", selectProperties, new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        List<Long> invoiceIds = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid"))
                .collect(Collectors.toList());

        List<Long> validInvoiceIds = invoiceIds.stream()
                .filter(invoiceId -> !invoiceId.equals(0L))
                .collect(Collectors.toList());

        long missingRelationCount = invoiceIds.size() - validInvoiceIds.size();
        long missingFileCount = 0;

        if (CollectionUtils.isNotEmpty(validInvoiceIds)) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load(validInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));

            if (invoices == null || invoices.length == 0) {
                missingRelationCount += validInvoiceIds.size();
            } else {
                missingFileCount = Arrays.stream(invoices)
                        .filter(invoice -> StringUtils.isEmpty(invoice.getString("download_url")))
                        .count();
            }
        }

        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format(ResManager.loadKDString("【单据-发票】%s；", "BusinessInspect_26", "eafc-collect", new Object[0]), missingFileCount));
        }

        return sb.toString();
    }

    public String checkBillBankRelation(DynamicObject obj) {
        // Counts linked receipts whose eafc_entryfile collection is empty and reports only that
        // number. Returns null with no links, and the empty string when every loaded receipt has
        // entries.
        long id = obj.getLong("id");

        QFilter qFilter = new QFilter("eafc_billid", "=", id).and("eafc_bankreceiptid", "!=", 0L);
        String selectProperties = EafcUtil.getAllFieldSql("eafc_bill_bank_receipt");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", selectProperties, new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        List<Long> bankIds = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong("eafc_bankreceiptid"))
                .collect(Collectors.toList());

        List<Long> validBankIds = bankIds.stream()
                .filter(bankId -> !bankId.equals(0L))
                .collect(Collectors.toList());

        long missingRelationCount = bankIds.size() - validBankIds.size();
        long missingFileCount = 0;

        if (CollectionUtils.isNotEmpty(validBankIds)) {
            DynamicObject[] banks = BusinessDataServiceHelper.load(validBankIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));

            if (banks == null || banks.length == 0) {
                missingRelationCount += validBankIds.size();
            } else {
                missingFileCount = Arrays.stream(banks)
                        .filter(bankDynamicObject -> CollectionUtils.isEmpty(bankDynamicObject.getDynamicObjectCollection("eafc_entryfile")))
                        .count();
            }
        }

        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format(ResManager.loadKDString("【单据-回单】%s；", "BusinessInspect_27", "eafc-collect", new Object[0]), missingFileCount));
        }

        return sb.toString();
    }

    //判断本条凭证是否有关联的附件
    public String checkVoucherAppend(DynamicObject voucherObject) {
        // Passes when the voucher has at least one entry of file type '2'; the filtered query
        // returns the voucher only in that case.
        String reslut = "";
        long id = voucherObject.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");
        String selectProperties = "id";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher", selectProperties, new QFilter[]{qFilter, qFilter2});
        if (null == dynamicObject) {
            reslut = ResManager.loadKDString("该凭证没有关联附件；", "BusinessInspect_28", "eafc-collect", new Object[0]);
        }
        return reslut;
    }

    public String checkBillAppend(DynamicObject eafcBill) {
        // Same test as checkVoucherAppend, applied to a bill through an in-list holding only '2'.
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        //查找文件类型为附件的分录
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_filetype", "in", new String[]{"2"});
        String selectProperties = "id";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill", selectProperties, new QFilter[]{qFilter, qFilter2});
        if (null == dynamicObject) {
            reslut = ResManager.loadKDString("该单据没有关联附件；", "BusinessInspect_29", "eafc-collect", new Object[0]);
            return reslut;
        }
        return reslut;
    }

    //判断本条单据是否有关联的影像
    public String checkBillImage(DynamicObject eafcBill) {
        // An image here is any entry whose eafc_file_source is '1' or '2'; the file type is not
        // consulted.
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_file_source", "in", new String[]{"1", "2"});
        String selectProperties = "id";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill", selectProperties, new QFilter[]{qFilter, qFilter2});
        if (null == dynamicObject) {
            reslut = ResManager.loadKDString("该单据没有关联影像；", "BusinessInspect_30", "eafc-collect", new Object[0]);
            return reslut;
        }
        return reslut;
    }

    //获取该条凭证数据需要执行的质检方案
    private List<Long> getRangeProjectIds(DynamicObject voucherObject, Map<Object, List<DynamicObject>> inspectProjectMap) {
        // Selects plans whose range rows all accept the voucher. Rows with an empty field or value
        // are ignored, so a plan without usable rows covers every voucher, and an unknown
        // condition excludes nothing. Each flag below is true when the voucher fails that row.
        List<Long> projectIds = Lists.newArrayList();
        for (Map.Entry<Object, List<DynamicObject>> objectListEntry : inspectProjectMap.entrySet()) {
            // Range rows come from the first element of the group, the loaded plan object with its
            // entry collection.
            List<DynamicObject> rangeObjects = objectListEntry.getValue().get(0).getDynamicObjectCollection("eafc_entryentity");
            Long key = Long.valueOf(objectListEntry.getKey().toString());
            Boolean rangeFlage = true;
            for (DynamicObject rangeObject : rangeObjects) {
                String field = rangeObject.getString("eafc_filed");
                String condition = rangeObject.getString("eafc_condition");
                String rangeValue = rangeObject.getString("eafc_content");
                if (StringUtils.isEmpty(field) || StringUtils.isEmpty(rangeValue)) {
                    continue;
                }
                List<String> voucherValues = new ArrayList<>();
                // For an entry-level field, the value of every voucher line is collected using the
                // part after the last '.', so any one line can meet the condition. A header field
                // gives a single value.
                if (field.startsWith("eafc_entryentity")) {
                    DynamicObjectCollection entryentity = voucherObject.getDynamicObjectCollection("eafc_entryentity");
                    voucherValues.addAll(entryentity.stream().map(o -> o.getString(StringUtil.substringAfterLast(field, "."))).collect(Collectors.toList()));
                } else {
                    voucherValues.add(voucherObject.getString(field));
                }
                // Failure tests: '=' needs some value equal; '!=' needs no value equal; '>' and
                // '<' need some value greater or less as decimals; 'in' needs some value
                // containing the range text; 'contain' needs some value contained in it; 'noin'
                // needs no value containing it. Example: 'in' with 1002 and line codes 100201 and
                // 6602 keeps the plan.
                boolean equalFlag = ("=".equals(condition)) && !voucherValues.contains(rangeValue);
                boolean notEqualFlag = ("!=".equals(condition)) && voucherValues.contains(rangeValue);
                boolean largeFlag = (">".equals(condition)) && voucherValues.stream().filter(voucherValue -> new BigDecimal(String.valueOf(voucherValue)).compareTo(new BigDecimal(rangeValue)) > 0).count() == 0;
                boolean lessFlag = ("<".equals(condition)) && voucherValues.stream().filter(voucherValue -> new BigDecimal(String.valueOf(voucherValue)).compareTo(new BigDecimal(rangeValue)) < 0).count() == 0;
                boolean inFlag = ("in".equals(condition)) && voucherValues.stream().noneMatch(voucherValue -> voucherValue.contains(rangeValue));
                boolean containFlag = ("contain".equals(condition)) && voucherValues.stream().noneMatch(voucherValue -> rangeValue.contains(voucherValue));
                boolean noinFlag = ("noin".equals(condition)) && voucherValues.stream().anyMatch(voucherValue -> voucherValue.contains(rangeValue));
                //判断是否满足质检范围
                if (equalFlag || notEqualFlag || largeFlag || lessFlag || inFlag || containFlag || noinFlag) {
                    rangeFlage = false;
                    break;
                }
            }
            if (rangeFlage) {
                projectIds.add(key);
            }
        }
        return projectIds;
    }

    private List<Long> getBillProjectIds(DynamicObject eafcBill, Map<Object, List<DynamicObject>> inspectProjectMap) {
        // Same selection for bills, but each list element is a flat query row carrying one range
        // line, so every row of the group is walked. Conditions compare the bill's header field as
        // text. Here '!=' fails when the value contains the range text, not only when it is equal;
        // '>' and '<' are not handled and exclude nothing.
        List<Long> projectIds = Lists.newArrayList();
        for (Map.Entry<Object, List<DynamicObject>> objectListEntry : inspectProjectMap.entrySet()) {
            List<DynamicObject> rangeObjects = objectListEntry.getValue();
            Long key = Long.valueOf(objectListEntry.getKey().toString());
            Boolean rangeFlage = true;
            for (DynamicObject rangeObject : rangeObjects) {
                String field = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_filed");
                String condition = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_condition");
                String rangeValue = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_content");
                if (StringUtils.isEmpty(field) || StringUtils.isEmpty(rangeValue)) {
                    continue;
                }
                boolean inFlag = ("in".equals(condition)) && !eafcBill.getString(field).contains(rangeValue);
                boolean equalFlag = ("=".equals(condition)) && !StringUtils.equals(eafcBill.getString(field), rangeValue);
                boolean notEqualFlag = ("!=".equals(condition)) && eafcBill.getString(field).contains(rangeValue);
                boolean containFlag = ("contain".equals(condition)) && !rangeValue.contains(eafcBill.getString(field));
                boolean noinFlag = ("noin".equals(condition)) && eafcBill.getString(field).contains(rangeValue);
                if (inFlag || equalFlag || notEqualFlag || containFlag || noinFlag) {
                    rangeFlage = false;
                    break;
                }
            }
            if (rangeFlage) {
                projectIds.add(key);
            }
        }
        return projectIds;
    }

    //获取该批次需要质检的所有凭证质检方案
    private Map<Object, List<DynamicObject>> getInspectProjectMapByVoucher(InspectInfo inspectInfo) {
        // Selects voucher plans with billstatus '1' for the batch's book type and archive orgs,
        // with plan class voucher or unset. The fields listed are the ones docheck,
        // getRangeProjectIds and the amount check read, so a new plan setting must be added here
        // before it can be read.
        String[] fields = {"id", "eafc_plannum", "eafc_radiogroupfield", "eafc_contain_appendix", "eafc_contain_invoice", "eafc_contain_bank",
                "eafc_contain_bill", "eafc_contain_bill_content", "eafc_contain_custombill", "eafc_contain_mulbusiness",
                "eafc_contain_bill_fj", "eafc_contain_bill_iv",
                "eafc_contain_field_ol", "eafc_contain_field", "eafc_entryentity.eafc_obj", "eafc_bill_relation_iv",
                "eafc_entryentity.eafc_filed", "eafc_entryentity.eafc_condition", "eafc_entryentity.eafc_content,eafc_orgs",
                "eafc_voucher_att", "eafc_bill_att",
                "eafc_amount_verify", "eafc_round_difference", "eafc_check_fields", "eafc_check_condition", "eafc_check_value", "eafc_check_side"};
        String selectFileds = StringUtils.join(fields, ",");
        QFilter qFilter = new QFilter("billstatus", "=", "1");
        QFilter qFilter1 = new QFilter("eafc_book_type", "=", inspectInfo.getBookTypeId());
        QFilter qFilter2 = new QFilter("eafc_arcorg.fbasedataid", "in", inspectInfo.getOrg());
        QFilter qFilter3 = new QFilter("fpy_planclass", "=", "voucher").or("fpy_planclass", "is null", null);
        //从未指定类型和明确指定为voucher两种类型中筛选
        QFilter[] filter = {qFilter, qFilter1, qFilter2, qFilter3};
        DynamicObject[] plans = BusinessDataServiceHelper.load("eafc_inspect_plan", selectFileds, filter);
        DynamicObjectCollection inspectPlans = new DynamicObjectCollection();
        if (null != plans && plans.length > 0) {
            for (int i = 0; i < plans.length; i++) {
                inspectPlans.add(plans[i]);
            }
        }
        // Grouping by id gives one list per plan. groupingBy builds a HashMap by default, so
        // iteration order is not tied to plan ids.
        return inspectPlans.stream().collect(Collectors.groupingBy(a -> a.get("id")));
    }

    //获取该批次需要质检的所有单据质检方案
    private Map<Object, List<DynamicObject>> getInspectProjectMapByBill(InspectInfo inspectInfo) {
        // Bill plans use the same status, book type and org filters, but only plan class 'bill'.
        // QueryServiceHelper.query returns flat rows, one per range line, so each grouped list can
        // hold several rows for one plan.
        String[] fields = {"id", "eafc_plannum", "fpy_planclass", "fpy_eafc_entryentity.fpy_eafc_obj", "fpy_eafc_entryentity.fpy_eafc_filed",
                "fpy_eafc_entryentity.fpy_eafc_condition", "fpy_eafc_entryentity.fpy_eafc_content",
                "fpy_contain_bill_appendix", "fpy_contain_bill_invoice", "fpy_contain_bank",
                "fpy_contain_bill_image"};
        String selectFileds = StringUtils.join(fields, ",");
        QFilter qFilter = new QFilter("billstatus", "=", "1");
        QFilter qFilter1 = new QFilter("eafc_book_type", "=", inspectInfo.getBookTypeId());
        QFilter qFilter2 = new QFilter("eafc_arcorg.fbasedataid", "in", inspectInfo.getOrg());
        QFilter qFilter3 = new QFilter("fpy_planclass", "=", "bill");
        //只明确指定为bill的类型进行质检
        QFilter[] filter = {qFilter, qFilter1, qFilter2, qFilter3};
        DynamicObjectCollection inspectPlans = QueryServiceHelper.query("eafc_inspect_plan", selectFileds, filter);
        return inspectPlans.stream().collect(Collectors.groupingBy(a -> a.get("id")));
    }

    /**
     * 单个单据处理，检查单据关联的发票、回单是否存在异常文件
     *
     * @param pkValue
     * @return
     */
    public String doInspectSingleBill(Object pkValue) {
        // Returns null when the bill no longer loads and the empty string when neither link check
        // reports anything. Otherwise it returns the prefixed invoice and receipt messages, in
        // that order.
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_bill");
        if (null != billObject) {
            Long billId = billObject.getLong("id");
            logger.info("doInspectSingleBill 开始处理单据{}", billId);
            StringBuilder result = new StringBuilder();
            String checkBillInvRelation = checkBillInvoiceRelation(billObject);
            if (StringUtils.isNotEmpty(checkBillInvRelation)) {
                result.append(checkBillInvRelation);
            }
            String checkBillBankRel = checkBillBankRelation(billObject);
            if (StringUtils.isNotEmpty(checkBillBankRel)) {
                result.append(checkBillBankRel);
            }
            if (result.length() > 0) {
                return ResManager.loadKDString("关联异常文件：", "BusinessInspect_31", "eafc-collect", new Object[0]) + result;
            } else {
                return result.toString();
            }
        }
        return null;
    }

    /**
     * 单个凭证处理，检查凭证关联的发票、回单、单据是否存在异常文件
     *
     * @param pkValue
     * @return
     */
    public String doInspectSingle(Object pkValue) {
        // Returns null when the voucher no longer loads and the empty string when no link check
        // reports anything. Otherwise it returns the prefixed invoice, receipt and bill messages,
        // in that order.
        DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_voucher");
        if (null != voucherObject) {
            Long voucherId = voucherObject.getLong("id");
            logger.info("doInspectSingle 开始处理凭证{}", voucherId);
            StringBuilder result = new StringBuilder();
            String checkVoucherInvRelation = checkVoucherInvoiceRelation(voucherObject);
            if (StringUtils.isNotEmpty(checkVoucherInvRelation)) {
                result.append(checkVoucherInvRelation);
            }
            String checkVoucherBankRelation = checkVoucherBankRelation(voucherObject);
            if (StringUtils.isNotEmpty(checkVoucherBankRelation)) {
                result.append(checkVoucherBankRelation);
            }
            String checkVoucherBillRelation = checkVoucherBillRelation(voucherObject);
            if (StringUtils.isNotEmpty(checkVoucherBillRelation)) {
                result.append(checkVoucherBillRelation);
            }
            if (result.length() > 0) {
                return ResManager.loadKDString("关联异常文件：", "BusinessInspect_31", "eafc-collect", new Object[0]) + result;
            } else {
                return result.toString();
            }
        }
        return null;
    }

}
