/*
 * Customizes the pre-archive invoice list. It hands the base plugin the business and archive
 * column keys, hides each row's viewInvoice and viewvoucher actions according to invoice type and
 * voucher link, and opens the invoice detail, voucher detail and archival relation forms. Bulk
 * recapture takes over the invoice_recapture operation in beforeDoOperation and cancels the
 * platform's own run. It then checks the selection count against a configurable limit, loads the
 * invoices and splits them in classifyInvoices, sends the valid ones to
 * EafcInvoiceRecaptureHelper, and reports failures keyed by invoice id string. Voucher lookup
 * merges vouchers tied directly to the invoice with vouchers tied to business bills that reference
 * it.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.business.invoice.EafcInvoiceRecaptureHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 待归档发票列表插件
 */
public class InvoicePreListPlugin extends AbstractPreListPlugin {

    /** 发票重新捕获菜单操作Key */
    public static final String OP_INVOICE_RECAPTURE = "invoice_recapture";

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewInvoice".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Reads the number through the invoice type reference; a null number is not in
                    // the list, so the action is hidden for that row.
                    String invoiceType = rowData.getString("invoice_type.number"); // 发票类型
                    // Only these type numbers keep the detail link; showInvoiceItem then sends 28
                    // to the air form and every other number to the zzs form.
                    List<String> zzsList = Arrays.asList("1", "2", "3", "4", "5", "26", "27", "28", "72");

                    // 只有列表中的发票类型才能详情查看
                    if (!zzsList.contains(invoiceType)) {
                        operationColItem.setVisible(false);
                    }
                }
                if ("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Same rule as the voucher link on the bill list: rows without
                    // eafc_isrel_voucher set lose the viewvoucher action.
                    if (!rowData.getBoolean("eafc_isrel_voucher")) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * 业务字段
     */
    @Override
    protected List<String> getBussinessColumn() {
        // Business-side keys for the base plugin; invoice_type.name reads the name through the
        // invoice type reference rather than a field on the invoice itself.
        return Lists.newArrayList("invoice_type.name", "serial_no", "invoice_code",
            "invoice_no", "invoice_date", "eafc_listoperationcolumnap", "saler_tax_no", "saler_name",
            "buyer_tax_no", "buyer_name", "total_amount", "invoice_amount", "total_tax_amount");
    }

    /**
     * 档案字段
     */
    @Override
    protected List<String> getArchiveColumn() {
        // Only two archive-side keys, fewer than the bill list passes.
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to reach its key; any other key falls to the
        // empty default branch.
        FormOperate operateKey = (FormOperate)args.getSource();
        String opKey = operateKey.getOperateKey();
        switch (opKey) {
            case OP_INVOICE_RECAPTURE:
                // 发票重新捕获
                this.handleInvoiceRecapture(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtil.equals(operateKey, "viewinvoice")) {
            // Reloads only id, serial_no and the type number for the first successful key, which
            // is all showInvoiceItem needs.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(args.getOperationResult().getSuccessPkIds().get(0), "eafc_invoice", "id,serial_no,invoice_type.number");
            showInvoiceItem(dynamicObject.getString("serial_no"), dynamicObject.getString("invoice_type.number"));
        } else if (StringUtil.equals(operateKey, "viewvoucher")) {
            // Same flow as the bill list, but queryVoucher here also follows links through
            // business bills.
            viewVoucher(args.getOperationResult().getSuccessPkIds().get(0));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 查看关联关系
        if ("check_relation".equals(key)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                // A null selection and an empty one share one prompt, and the null test keeps
                // size() from being called on null.
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "InvoicePreListPlugin_13", "eafc-collect"));
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看关系", "InvoicePreListPlugin_14", "eafc-collect"));
                return;
            }

            Object pkId = selectedRows.get(0).getPrimaryKeyValue();
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("eafc_archival_relation");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParam.setCustomParam("fid", String.valueOf(pkId));
            // FP marks the request as coming from the invoice list; the bill list sends DY to the
            // same form.
            showParam.setCustomParam("businessType", "FP");
            this.getView().showForm(showParam);
        }
    }

    /**
     * 展示发票详情
     */
    private void showInvoiceItem(String serialNo, String invoiceType) {
        FormShowParameter billShowParameter = new FormShowParameter();
        // Type 28 opens the air detail form, and every other number opens eafc_invoice_detail_zzs.
        // Both branches open modally with the same serialNo and invoiceType parameters.
        if ("28".equals(invoiceType)) {
            billShowParameter.setFormId("eafc_invoice_detail_air");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        } else {
            billShowParameter.setFormId("eafc_invoice_detail_zzs");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        // Only delegates to the base class; no invoice-specific link handling happens here.
        super.hyperLinkClick(e);

    }

    /**
     * 查看凭证
     */
    private void viewVoucher(Object id) {
        List<Object> voucherIds = queryVoucher(id);
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("voucherId", voucherIds);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 查询凭证
     */
    private List<Object> queryVoucher(Object id) {
        // A set merges ids reached through both paths, so a voucher linked both directly and
        // through a bill appears once. The returned list follows set iteration order, not query
        // order.
        Set<Object> voucherIds = Sets.newHashSet();

        // 查询凭证发票分录
        QFilter qFilter = new QFilter("eafc_invoiceid", "=", id)
                .and("eafc_voucherid", "!=", 0L);
        // Direct path: voucher-invoice link rows for this invoice, leaving out rows whose
        // eafc_voucherid is 0.
        Map<Object, DynamicObject> voucherInvoices = BusinessDataServiceHelper.loadFromCache("eafc_voucher_invoice", "id,eafc_voucherid", qFilter.toArray());
        voucherIds.addAll(voucherInvoices.values().stream().map(voucherInvoice -> voucherInvoice.get("eafc_voucherid")).collect(Collectors.toList()));

        // 查询发票业务单据
        QFilter qFilter1 = new QFilter("eafc_invoiceid", "=", id)
                .and("eafc_billid", "!=", 0L);
        Map<Object, DynamicObject> billInvoices = BusinessDataServiceHelper.loadFromCache("eafc_bill_invoice", "id,eafc_billid",  qFilter1.toArray());
        // When no bill references the invoice, only the direct vouchers are returned and the
        // in-query with an empty list is never built.
        if(billInvoices.isEmpty()){
            return Lists.newArrayList(voucherIds);
        }

        // 通过业务单据从凭证业务单据中查询保存的凭证ID
        QFilter qFilter2 = new QFilter("eafc_billid", "in", billInvoices.values().stream().map(billInvoice -> billInvoice.get("eafc_billid")).collect(Collectors.toList()))
                .and("eafc_voucherid", "!=", 0L);
        Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill", "id,eafc_voucherid", qFilter2.toArray());
        voucherIds.addAll(voucherBills.values().stream().map(voucherBill -> voucherBill.get("eafc_voucherid")).collect(Collectors.toList()));

        return Lists.newArrayList(voucherIds);
    }

    private void handleInvoiceRecapture(BeforeDoOperationEventArgs args) {
        // Cancelling comes first, so on every return path below the platform's own
        // invoice_recapture never runs, and this method shows the result itself.
        args.setCancel(true);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        int recaptureLimit = getRecaptureLimit();
        // With a limit of 20, selecting 21 rows shows the tip and stops, while exactly 20
        // proceeds.
        if (listSelectedData.size() > recaptureLimit) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("单次触发“重新捕获”数量不超过%d", "InvoicePreListPlugin_01", "eafc-collect"), recaptureLimit));
            return;
        }

        // The selected rows' primary keys are the invoice ids used in the in filter.
        Object[] invoiceIds = listSelectedData.getBillListSelectedRowCollection().getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", invoiceIds);
        // The long field list is loaded so the objects handed to EafcInvoiceRecaptureHelper carry
        // all of these fields.
        DynamicObject[] allInvoiceObjs = BusinessDataServiceHelper.load("eafc_invoice",
            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url",
            new QFilter[] {filter});
        // When no invoice loads for the selection, the user sees the source-system message and
        // nothing is recaptured.
        if (allInvoiceObjs == null || allInvoiceObjs.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("所选数据的来源系统不符合重新获取的条件，只有来源系统为发票云的数据才可以进行操作。", "InvoicePreListPlugin_03", "eafc-collect"));
            return;
        }

        InvoiceClassification classification = classifyInvoices(allInvoiceObjs);
        try {
            // The LinkedHashMap copy keeps pre-check failures first and recapture failures after
            // them. If the helper returns a key that is already present, that key keeps its first
            // position but takes the helper's message.
            Map<String, String> failMap = new LinkedHashMap<>(classification.preCheckFailMap);

            // The helper is called only when at least one invoice passed pre-check.
            if (!classification.validList.isEmpty()) {
                DynamicObject[] invoiceObjs = classification.validList.toArray(new DynamicObject[0]);
                // Failures are merged by key, and collectSuccessPkIds matches them against
                // String.valueOf of each invoice's long id, so the helper's keys must use that
                // same format.
                Map<String, String> recaptureFailMap = EafcInvoiceRecaptureHelper.recapture(invoiceObjs);
                failMap.putAll(recaptureFailMap);
            }

            // Success means a valid invoice with no failure entry; pre-check failures are never in
            // validList, so they can never count as successes.
            List<Object> successPkIds = collectSuccessPkIds(classification.validList, failMap);
            showRecaptureResult(allInvoiceObjs, failMap, successPkIds);

        } catch (RuntimeException e) {
            // A runtime failure from the helper or from building the result shows only its
            // message, and no success or partial result is displayed.
            getView().showErrorNotification(e.getMessage());
        }
    }

    /** 返回单次触发"重新捕获"数量上限，取自配置，默认20 */
    private int getRecaptureLimit() {
        // Stays 20 when the config is missing, empty or not an integer: "abc" or " 50" gives 20,
        // while "50" gives 50. A parsed 0 or a negative value makes any non-empty selection exceed
        // the limit.
        int recaptureLimit = 20;
        String limitStr = ConfigHelper.getValue("eafc_invoice_recapture_limit");
        if (limitStr != null && !limitStr.isEmpty()) {
            try {
                recaptureLimit = Integer.parseInt(limitStr);
            } catch (NumberFormatException ignored) {
                // 配置值非法，使用默认值
            }
        }
        return recaptureLimit;
    }

    /**
     * 对发票集合进行前置校验，将失败记录分离出来
     */
    private InvoiceClassification classifyInvoices(DynamicObject[] allInvoiceObjs) {
        List<DynamicObject> validList = new ArrayList<>();
        Map<String, String> manualFailMap = new LinkedHashMap<>();
        for (DynamicObject obj : allInvoiceObjs) {
            // Keys use String.valueOf of the long id, the same format collectSuccessPkIds looks
            // up.
            String key = String.valueOf(obj.getLong("id"));
            // The checks run in order, manual source first and then a blank eafc_source_in_out, so
            // an invoice failing both is reported only with the manual-source reason.
            if ("手工".equals(obj.getString("eafc_source_system"))) {
                String originalMsg = ResManager.loadKDString("来源系统为手工，不支持重新捕获", "InvoicePreListPlugin_09", "eafc-collect");
                manualFailMap.put(key, buildClassifyFailMessage(obj, originalMsg));
            } else if (StringUtils.isBlank(obj.getString("eafc_source_in_out"))) {
                String originalMsg = ResManager.loadKDString("未标记销方/购方，不支持重新捕获", "InvoicePreListPlugin_10", "eafc-collect");
                manualFailMap.put(key, buildClassifyFailMessage(obj, originalMsg));
            } else {
                validList.add(obj);
            }
        }
        return new InvoiceClassification(validList, manualFailMap);
    }

    /**
     * 从 validList 中收集执行成功（不在 failMap 中）的记录 ID
     */
    private List<Object> collectSuccessPkIds(List<DynamicObject> validList, Map<String, String> failMap) {
        List<Object> successPkIds = new ArrayList<>();
        for (DynamicObject obj : validList) {
            String invoiceId = String.valueOf(obj.getLong("id"));
            if (!failMap.containsKey(invoiceId)) {
                // The raw id object is collected, not the string key used for the lookup.
                successPkIds.add(obj.get("id"));
            }
        }
        return successPkIds;
    }

    /**
     * 根据失败集合是否为空，展示操作结果
     */
    private void showRecaptureResult(DynamicObject[] allInvoiceObjs, Map<String, String> failMap, List<Object> successPkIds) {
        // The total counts every loaded invoice, including those rejected at pre-check.
        int totalCount = allInvoiceObjs.length;
        int failCount = failMap.size();

        // The all-success message appears only when neither pre-check nor the helper produced a
        // failure.
        if (failCount == 0) {
            this.getView().showSuccessNotification(String.format(
                ResManager.loadKDString("共%d条发票进行重新捕获，全部执行成功。", "InvoicePreListPlugin_04", "eafc-collect"), totalCount));
        } else {
            OperationResult operationResult = new OperationResult();
            operationResult.setShowMessage(true);
            operationResult.setSuccess(false);
            // The result carries the full count, the successful ids and one Error-level entry per
            // failed invoice, holding its formatted message.
            operationResult.setBillCount(totalCount);
            operationResult.setSuccessPkIds(successPkIds);
            for (Map.Entry<String, String> entry : failMap.entrySet()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(entry.getValue());
                operationResult.addErrorInfo(errorInfo);
            }
            this.getView().showOperationResult(operationResult,
                ResManager.loadKDString("发票重新捕获", "InvoicePreListPlugin_08", "eafc-collect"));
        }
    }

    /**
     * 构建分类校验阶段的统一失败消息格式
     */
    private String buildClassifyFailMessage(DynamicObject obj, String originalMsg) {
        String serialNo = obj.getString("serial_no");
        // The archive org name is prefixed only when the reference is loaded and its name is not
        // blank; otherwise the message starts with the serial number, and a null serial_no prints
        // as "null".
        DynamicObject arcOrg = obj.getDynamicObject("eafc_arcorg");
        if (arcOrg != null && StringUtils.isNotBlank(arcOrg.getString("name"))) {
            return String.format(ResManager.loadKDString("归档组织:%s,流水号:%s,原因:%s", "InvoicePreListPlugin_11", "eafc-collect"), arcOrg.getString("name"), serialNo, originalMsg);
        }
        return String.format(ResManager.loadKDString("流水号:%s,原因:%s", "InvoicePreListPlugin_12", "eafc-collect"), serialNo, originalMsg);
    }

    /** 前置校验分类结果：可执行集合和前置失败映射 */
    private static class InvoiceClassification {
        /**
         * Invoices that passed pre-check, in load order, which are the ones sent to the helper.
         */
        final List<DynamicObject> validList;
        /**
         * Invoice id string to user-facing reason for each invoice rejected before recapture.
         */
        final Map<String, String> preCheckFailMap;

        InvoiceClassification(List<DynamicObject> validList, Map<String, String> preCheckFailMap) {
            // Stores the given list and map references as they are; handleInvoiceRecapture copies
            // the map before adding to it.
            this.validList = validList;
            this.preCheckFailMap = preCheckFailMap;
        }
    }

}
