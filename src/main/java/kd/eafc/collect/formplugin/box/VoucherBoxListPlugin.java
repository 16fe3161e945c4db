/*
 * Backs the list from which the user picks one archive box and drops in the volumes, base bills or
 * vouchers handed over by the opening form. The form's custom parameters carry the kind of item in
 * boxAddType, plus the matching id array. beforeItemClick checks the submit click first: one box
 * must be selected and no item may be boxed already. If it is not cancelled, itemClick passes the
 * ids to the box service, numbers the items inside the box, notifies the parent view and closes.
 * Clicking a box name opens that box's edit form instead, and closing that form also closes this
 * list.
 */
package kd.eafc.collect.formplugin.box;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;

/**
 * @description:档案盒列表插件
 */
public class VoucherBoxListPlugin extends AbstractListPlugin {

    /**
     * 档案盒信息编辑界面
     **/
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

    /**
     * Hyperlink column intercepted by billListHyperLinkClick; links in any other column keep the
     * framework's default behaviour.
     */
    private static final String FILED_BOX_NAME = "eafc_box_name";

    /** 加入指定盒提交按钮 **/
    private static final String ITEM_SUBMIT = "eafc_submit";

    /**
     * 加入档案盒前校验，指定盒唯一、待选单据未装盒
     **/
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the submit item is validated; every other toolbar item passes through untouched.
        if (!ITEM_SUBMIT.equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Cancelling here keeps itemClick from running with no selection, so the later get(0)
        // calls always find a row.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中档案盒", "VoucherBoxListPlugin_0", "eafc-collect", new Object[] {}));
            evt.setCancel(true);
            return;
        }
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // More than one selected key is rejected, so exactly one box reaches itemClick. A null key
        // array is not rejected here.
        if (primaryKeyValues != null && primaryKeyValues.length > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("只允许加入一个档案盒", "VoucherBoxListPlugin_1", "eafc-collect", new Object[] {}));
            evt.setCancel(true);
            return;
        }
        // Any value other than the three handled ones, null included, skips every item check and
        // lets the click through.
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        if ("volume".equals(boxAddType)) {
            JSONArray volumeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeIds");
            DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_volume"));
            // A volume counts as boxed when eafc_box is non-null and non-zero. Their
            // eafc_eafc_volume values are joined into the message through the list's toString,
            // e.g. [A1, A2].
            List<Object> validateResult = Arrays.stream(volumes).filter(item -> item.get("eafc_box") != null && 0 != item.getLong("eafc_box"))
                .map(item -> item.get("eafc_eafc_volume")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(validateResult)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("档案号为", "VoucherBoxListPlugin_2", "eafc-collect", new Object[] {}) + validateResult
                        + ResManager.loadKDString("的案卷已装盒，请不要重复装盒", "VoucherBoxListPlugin_3", "eafc-collect", new Object[] {}));
                evt.setCancel(true);
            }
        } else if ("baseBill".equals(boxAddType)) {
            JSONArray baseBillIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            // Base bills are checked through eafc_bill_box link rows and only against the selected
            // box. A bill held in a different box does not cancel the click here.
            boolean existRepetitonBox = isExistRepetitonBox(baseBillIds.toArray(new Long[0]));
            if (existRepetitonBox) {
                this.getView().showTipNotification(ResManager.loadKDString("存在数据重复装盒", "VoucherBoxListPlugin_4", "eafc-collect", new Object[] {}));
                evt.setCancel(true);
            }
        } else if ("voucher".equals(boxAddType)) {
            JSONArray voucherIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("voucherIds");
            DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_voucher"));
            // Same boxed rule as for volumes, but the message lists eafc_vouchernum values.
            List<Object> validateResult = Arrays.stream(vouchers).filter(item -> item.get("eafc_box") != null && 0 != item.getLong("eafc_box"))
                .map(item -> item.get("eafc_vouchernum")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(validateResult)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("凭证号为", "VoucherBoxListPlugin_7", "eafc-collect", new Object[] {}) + validateResult
                        + ResManager.loadKDString("的凭证已装盒，请不要重复装盒", "VoucherBoxListPlugin_8", "eafc-collect", new Object[] {}));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 判断待选单据是否已装入选中的档案盒
     **/
    private boolean isExistRepetitonBox(Long[] billIds) {
        // Takes the first selected row, which beforeItemClick has already limited to exactly one.
        Object boxPkValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
        QFilter qFilter1 = new QFilter("eafc_boxid", "=", boxPkValue);
        QFilter qFilter2 = new QFilter("eafc_billid", "in", Arrays.asList(billIds));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        // True as soon as one link row matches both the box and any of the given bill ids.
        return QueryServiceHelper.exists("eafc_bill_box", qFilters.toArray(new QFilter[0]));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!ITEM_SUBMIT.equals(itemKey)) {
            return;
        }
        // 加入指定盒
        this.loadIntoSpecifiedBox();
        // 刷新上级列表界面
        IFormView parentView = this.getView().getParentView();
        // The success tip goes onto the parent view, and sendFormAction then pushes the pending
        // actions to it. Both must happen before this view closes.
        parentView.showSuccessNotification(ResManager.loadKDString("装盒成功", "VoucherBoxListPlugin_5", "eafc-collect", new Object[] {}));
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (!FILED_BOX_NAME.equals(fieldName)) {
            return;
        }
        // 取消默认行点进详情界面，改为弹出档案盒信息界面
        args.setCancel(true);
        showBoxInfo();
    }

    /**
     * 加入指定盒
     */
    private void loadIntoSpecifiedBox() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // The target box is the single selected row, as enforced in beforeItemClick.
        Object boxPkValue = selectedRows.get(0).getPrimaryKeyValue();

        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        // Both stay null when boxAddType matches no branch; requireNonNull below then throws a
        // NullPointerException.
        String entityType = null;
        JSONArray billIds = null;
        if ("volume".equals(boxAddType)) {
            JSONArray volumeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeIds");
            boxService.loadVolumeIntoBox(boxPkValue, volumeIds.toArray());
            billIds = volumeIds;
            entityType = "eafc_volume";
        } else if ("baseBill".equals(boxAddType)) {
            JSONArray baseBillIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            Boolean scanFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("isScan");
            // A missing isScan parameter is treated as false.
            boolean isScan = scanFlag != null && scanFlag;
            // Base bills go in with the third argument false; invoices go through the same call
            // with it true.
            boxService.loadFileIntoBox(boxPkValue, baseBillIds.toArray(), false, isScan);
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            if (invoiceIds != null && !invoiceIds.isEmpty()) {
                boxService.loadFileIntoBox(boxPkValue, invoiceIds.toArray(), true, isScan);
                // Appends the invoice ids to the JSONArray taken from the custom parameters, so
                // invoices are numbered along with the bills.
                baseBillIds.addAll(invoiceIds);
            }
            billIds = baseBillIds;
            entityType = "eafc_base_bill";
        } else if ("voucher".equals(boxAddType)) {
            JSONArray voucherIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("voucherIds");
            Boolean scanFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("isScan");
            boolean isScan = scanFlag != null && scanFlag;
            boxService.loadVoucherIntoBox(boxPkValue, voucherIds.toArray(), isScan);
            billIds = voucherIds;
            entityType = "eafc_voucher";
        }
        // Numbering runs after loading because the start number is derived from how many records
        // the box holds, including the ones just added.
        setSerialNo(Objects.requireNonNull(billIds).toArray(), entityType, boxPkValue);
    }

    /**
     * Base bills fall into the else branch and are numbered through their eafc_bill_box link rows
     * rather than on the bill records.
     */
    private void setSerialNo(Object[] billIds, String entityType, Object boxPkValue) {
        // 装盒操作后，设置盒内序号
        if ("eafc_volume".equals(entityType)) {
            setVolumeSerialNo(billIds, boxPkValue);
        } else if ("eafc_voucher".equals(entityType)) {
            setVoucherSerialNo(billIds, boxPkValue);
        } else {
            setBillSerialNo(billIds, boxPkValue);
        }
    }

    private void setVolumeSerialNo(Object[] volumeIds, Object boxPkValue) {
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds, EntityMetadataCache.getDataEntityType("eafc_volume"));
        // New volumes are numbered in ascending fpy_box_serial order.
        List<DynamicObject> sortedList =
            Arrays.stream(volumes).sorted(Comparator.comparing(x -> x.getLong("fpy_box_serial"))).collect(Collectors.toList());
        // 查询已装盒中的数据
        QFilter qFilter = new QFilter("eafc_box", "=", Long.parseLong(boxPkValue.toString()));
        // Loaded after loadVolumeIntoBox, so the count already includes the volumes just added.
        DynamicObject[] boxedVolumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_box_serialno", qFilter.toArray());
        // 从已装订的最大盒内序号递增（盒内序号从1开始）
        int index = boxedVolumes.length - volumes.length + 1;
        for (DynamicObject volume : sortedList) {
            volume.set("eafc_box_serialno", index);
            index++;
        }
        // Saves the original array; sortedList holds the same objects, so the numbers set above
        // are saved.
        SaveServiceHelper.save(volumes);
    }

    private void setVoucherSerialNo(Object[] voucherIds, Object boxPkValue) {
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds, EntityMetadataCache.getDataEntityType("eafc_voucher"));
        // Same scheme as setVolumeSerialNo: sort by fpy_box_serial and continue numbering after
        // the earlier vouchers in the box.
        List<DynamicObject> sortedList =
            Arrays.stream(vouchers).sorted(Comparator.comparing(x -> x.getLong("fpy_box_serial"))).collect(Collectors.toList());
        // 查询已装盒中的数据
        QFilter qFilter = new QFilter("eafc_box", "=", Long.parseLong(boxPkValue.toString()));
        DynamicObject[] boxedVouchers = BusinessDataServiceHelper.load("eafc_voucher", "id,eafc_box_serialno", qFilter.toArray());
        // 从已装订的最大盒内序号递增（盒内序号从1开始）
        int index = boxedVouchers.length - vouchers.length + 1;
        for (DynamicObject voucher : sortedList) {
            voucher.set("eafc_box_serialno", index);
            index++;
        }
        SaveServiceHelper.save(vouchers);
    }

    private void setBillSerialNo(Object[] billIds, Object boxPkValue) {
        // Loads every link row of the box, so the count includes the bills just added.
        QFilter qFilter = new QFilter("eafc_boxid", "=", Long.parseLong(boxPkValue.toString()));
        DynamicObject[] boxedBill = BusinessDataServiceHelper.load("eafc_bill_box", "id,eafc_billid,eafc_box_serialno", qFilter.toArray());
        // No link rows means nothing to number.
        if (boxedBill == null || boxedBill.length == 0) {
            return;
        }
        Set<Long> targetBillIds = new HashSet<>();
        for (Object obj : billIds) {
            if (obj != null) {
                // Ids are normalised to Long through toString, so JSON Integer or String values
                // match the Long returned by getLong.
                targetBillIds.add(Long.parseLong(obj.toString()));
            }
        }
        List<DynamicObject> toUpdateList = new ArrayList<>();
        for (DynamicObject bill : boxedBill) {
            Long billId = bill.getLong("eafc_billid");
            // Only link rows for the bills just added are renumbered; earlier rows keep their
            // numbers.
            if (billId != null && targetBillIds.contains(billId)) {
                toUpdateList.add(bill);
            }
        }
        // 计算起始序号：从已装盒的最大序号递增（序号从1开始）
        int startIndex = boxedBill.length - toUpdateList.size() + 1;
        // 为更新行批量设置递增序号
        int index = startIndex;
        // Example: 10 link rows, 4 of them new, so the new ones get 7 to 10 in the order the link
        // rows were loaded. No sort is applied here.
        for (DynamicObject bill : toUpdateList) {
            bill.set("eafc_box_serialno", index++);
        }
        // The save is skipped when none of the given ids has a link row in this box.
        if (!toUpdateList.isEmpty()) {
            SaveServiceHelper.save(toUpdateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 显示档案盒信息界面
     **/
    private void showBoxInfo() {
        // The primary key of the focused list row, which is opened in the box edit form.
        Object focusRowPkId = this.getFocusRowPkId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(BOX_INFO_FORM_ID);
        showParameter.setPkId(focusRowPkId);
        // The callback's action id is the form id, and closedCallBack matches on it.
        showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("编辑盒信息", "VoucherBoxListPlugin_6", "eafc-collect", new Object[] {}));
        // Opened in edit status so the box details can be changed.
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Callbacks from other forms are ignored.
        if (!BOX_INFO_FORM_ID.equals(closedCallBackEvent.getActionId())) {
            return;
        }
        // 关闭档案盒信息界面后关闭加入档案盒列表界面
        this.getView().invokeOperation("close");
    }
}
