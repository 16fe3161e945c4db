/*
 * Adds voucher-specific toolbar actions to the sort list inherited from AbstractSortListPlugin.
 * Toolbar clicks route through itemClick: edit opens a single voucher in a modal sort form, match
 * opens a matching page for the chosen vouchers, and the paper buttons rewrite an entity-status
 * code on the base bill records behind the selection. setFilter fixes the row order, and
 * afterDoOperation opens the match page after a successful add-match operation. Each action reads
 * the list's current selection and stops with a tip when nothing is selected.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

public class VoucherSortListPlugin extends AbstractSortListPlugin {
    /**
     * Callback id attached to the match page opened from the toolbar, so its close event can be
     * told apart from other forms closing.
     */
    protected static final String BAR_MATCH_CALLBACK = "BAR_MATCH_CALLBACK";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four items get a listener here; the other keys handled in itemClick depend on
        // whatever the parent registers.
        addItemClickListeners("eafc_show_item", "eafc_hide_item", "eafc_bar_paper", "eafc_cancel_paper");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_bar_refresh":
            case "eafc_switch": {
                String showOrHide = this.getPageCache().get("show_or_hide");
                // The show item is visible only when the cached value equals this exact flag, so a
                // missing cache entry hides it.
                Boolean visible = StringUtils.equals(showOrHide, "63");
                this.getView().setVisible(visible, new String[]{"eafc_show_item"});
                break;
            }
            case "eafc_bar_edit": {
                //整理
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Editing needs exactly one row, because the sort form is opened for a single
                // primary key; zero or several rows both give the same tip.
                if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "VoucherSortListPlugin_0", "eafc-collect", new Object[0]));
                    return;
                } else {
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                    bsp.setFormId("eafc_voucher_sort_file");
                    bsp.getOpenStyle().setShowType(ShowType.Modal);
                    // The form opens in add-new status even though a primary key is set, sized
                    // 1366 by 768 as a modal dialog.
                    bsp.setStatus(OperationStatus.ADDNEW);
                    StyleCss styleCss = new StyleCss();
                    styleCss.setHeight("768");
                    styleCss.setWidth("1366");
                    bsp.getOpenStyle().setInlineStyleCss(styleCss);
                    this.getView().showForm(bsp);
                }
                break;
            }
            case "eafc_bar_match": {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "VoucherSortListPlugin_0", "eafc-collect", new Object[0]));
                    return;
                }
                // The selected keys are loaded as full voucher objects so their source system and
                // archive number can be checked before matching.
                DynamicObject[] voucherDynArray = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
                Set<String> volumeArchiveNumSet = Sets.newHashSetWithExpectedSize(voucherDynArray.length);
                for (DynamicObject volumeDyn : voucherDynArray) {
                    String archiveNum = volumeDyn.getString("eafc_archivenum");
                    String sourceSystem = volumeDyn.getString("eafc_source_system");
                    // Source system is compared with the localized label, so a voucher counts as
                    // imported only when its stored value equals that label text.
                    if (ResManager.loadKDString("移交接收", "VoucherSortListPlugin_1", "eafc-collect", new Object[0]).equals(sourceSystem)) {
                        volumeArchiveNumSet.add(archiveNum);
                    }
                }
                // Any imported voucher blocks the whole match; for example, two imported rows with
                // archive numbers A and B give one tip listing "A，B", and nothing opens.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(volumeArchiveNumSet)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该数据是从归档信息包导入：%s，", "VoucherSortListPlugin_2", "eafc-collect", new Object[0])
                                    + ResManager.loadKDString("无法进行操作，可前往电子档案云>收集整理>移交接收，进行归档信息包移除操作，", "VoucherSortListPlugin_3", "eafc-collect", new Object[0])
                                    + ResManager.loadKDString("修复数据问题后重新导入。", "VoucherSortListPlugin_4", "eafc-collect", new Object[0])
                            , String.join("，", volumeArchiveNumSet)));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_voucher_match");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // All selected keys are passed, not only the first, and the close callback lets
                // this list react when the match tab closes.
                formShowParameter.setCustomParam("voucherIds", selectedRows.getPrimaryKeyValues());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_MATCH_CALLBACK));
                this.getView().showForm(formShowParameter);
                break;
            }
            case "eafc_bar_paper": {// 标识
                // 行操作-标识纸质
                updateEntityStatus(2);
                break;
            }
            case "eafc_cancel_paper": { // 取消
                // Code 1 clears the paper mark.
                updateEntityStatus(1);
                break;
            }
            case "eafc_show_item":
            case "eafc_hide_item":
            default:
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows sort by archive organization, then newest period first, then voucher type, prefix
        // and sequence, so vouchers of one period stay grouped in numbering order.
        e.setOrderBy("eafc_arcorg,eafc_period desc,eafc_voucher_type,eafc_voucher_prefix,eafc_voucher_seq");
    }

    /**
     * Writes the given status code onto the base bill records with the selected ids, syncs them,
     * then reports full, partial or no success; the tip label is "mark" for 2 and "cancel" for any
     * other code.
     */
    private void updateEntityStatus(int eafcEntityStatus) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "VoucherSortListPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        String mask = eafcEntityStatus == 2 ?
                ResManager.loadKDString("标识", "VoucherSortListPlugin_5", "eafc-collect", new Object[0]):
                ResManager.loadKDString("取消", "VoucherSortListPlugin_6", "eafc-collect", new Object[0]);
        String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill"});
        // The base bill records are loaded by the same primary keys as the list rows, with every
        // field of the base bill entity.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql,
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
        // If no base bill matches the selection, nothing is written and no message is shown.
        if (baseBills.length > 0) {

            //标识修改数据
            Arrays.stream(baseBills).forEach(item -> item.set("eafc_entity_status", String.valueOf(eafcEntityStatus)));
            // The sync returns the keys it saved; the count compared below depends on this list.
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);

            BillList billList = (BillList) this.getControl("billlistap");
            // Selection is cleared and the view refreshed before the tip, so the list shows the
            // new status whatever the outcome.
            billList.clearSelection();
            this.getView().updateView();

            if (successPkIds.size() == 0) {
                this.getView().showTipNotification(mask + ResManager.loadKDString("失败", "VoucherSortListPlugin_7", "eafc-collect", new Object[0]));
            } else {
                // The check compares against the number of selected rows, not loaded bills: with
                // three rows selected and two saved, a partial-failure tip is shown.
                if (selectedRows.getPrimaryKeyValues().length != successPkIds.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("部分数据", "VoucherSortListPlugin_8", "eafc-collect", new Object[0]) + mask + ResManager.loadKDString("失败", "VoucherSortListPlugin_7", "eafc-collect", new Object[0]));
                } else {
                    this.getView().showSuccessNotification(mask + ResManager.loadKDString("成功", "VoucherSortListPlugin_9", "eafc-collect", new Object[0]));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        evt.getCallBackId();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "addmatch": {
                // A failed add-match yields no keys, and then nothing opens.
                if (args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_voucher_match");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Only the first successful key is passed, and no close callback is set, unlike
                // the toolbar match.
                formShowParameter.setCustomParam("voucherIds", new Object[]{args.getOperationResult().getSuccessPkIds().get(0)});
                this.getView().showForm(formShowParameter);
                break;
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    private void showItem(int visible) {
        BillList billList = (BillList) this.getControl("billlistap");

        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            if (!column.isHeaderField()) {
                column.setVisible(visible);
            }
        }
        this.getView().updateView("billlistap");
    }

    @Override
    protected List<String> getBussinessColumn() {
        // Field keys for the voucher business columns, handed to the parent list plugin.
        return Lists.newArrayList("eafc_voucher_type", "eafc_vouchernum", "eafc_account_date",
                "eafc_creater", "eafc_auditing", "eafc_posting", "eafc_review", "eafc_accounter");
    }

    @Override
    protected List<String> getArchiveColumn() {
        // Field keys for the archive management columns, handed to the parent list plugin.
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign",
                "eafc_storage_period", "eafc_encrypt_type", "eafc_file_way", "eafc_entity_status",
                "eafc_filecount", "eafc_pagecount", "eafc_duty_user", "eafc_open_log");

    }
}
