/*
 * Customizes the pre-archive list for business documents. It hands the base list plugin the
 * business and archive column keys, and opens the archival relation form when exactly one row is
 * selected. It hides each row's voucher action unless that row is linked to a voucher. After a
 * successful viewvoucher operation, control runs afterDoOperation, then viewVoucher, then
 * queryVoucher, which collects the voucher ids on eafc_voucher_bill rows that point at the bill
 * and opens them in a voucher detail tab.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务单据Pre列表插件
 */
public class BillPreListPlugin extends AbstractPreListPlugin {

    @Override
    protected List<String> getBussinessColumn() {
        // Business-side field keys returned to AbstractPreListPlugin; the archive-side keys come
        // from getArchiveColumn below.
        return Lists.newArrayList("eafc_billname", "eafc_billno", "eafc_amount", "eafc_creater", "eafc_currency", "eafc_amount_loc", "fpy_rate");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_pagecount","eafc_open_log");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 查看关联关系
        if ("check_relation".equals(key)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // A null selection and an empty one get the same prompt, and the null test keeps
            // size() from being called on null.
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BillPreListPlugin_0", "eafc-collect"));
                return;
            }
            // The relation form takes a single fid, so a multi-row selection is refused instead of
            // silently using the first row.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看关系", "BillPreListPlugin_8", "eafc-collect"));
                return;
            }
            Object pkId = selectedRows.get(0).getPrimaryKeyValue();
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("eafc_archival_relation");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The primary key is passed as a string; businessType DY separates this list from the
            // invoice list, which sends FP to the same relation form.
            showParam.setCustomParam("fid", String.valueOf(pkId));
            showParam.setCustomParam("businessType", "DY");
            this.getView().showForm(showParam);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the operation column's formatted value is changed; every other column keeps what
        // super.packageData produced.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Rows whose eafc_isrel_voucher flag is false lose the viewvoucher link, while
                    // the other actions in the column keep their visibility.
                    if (!rowData.getBoolean("eafc_isrel_voucher")) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "viewvoucher":
                // Only the first successful primary key is used, since the action starts from one
                // row's link; an empty success list makes get(0) throw.
                viewVoucher(args.getOperationResult().getSuccessPkIds().get(0));
                break;
            default:
                break;
        }
    }

    /**
     * 查看凭证
     */
    private void viewVoucher(Object id) {
        // The id list may be empty, and it is still passed as the voucherId parameter.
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
        // Matches link rows for this bill, leaving out rows whose eafc_voucherid is 0.
        QFilter qFilter = new QFilter("eafc_billid", "=", id)
                .and("eafc_voucherid", "!=", 0L);
        Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill", "id,eafc_voucherid", qFilter.toArray());
        // One id per link row, with no de-duplication, so a voucher reached through two link rows
        // appears twice.
        return voucherBills.values().stream().map(voucherBill -> voucherBill.get("eafc_voucherid")).collect(Collectors.toList());

    }
}
