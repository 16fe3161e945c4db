/*
 * Handles toolbar actions on a list of custom business bills. Marking and unmarking set
 * eafc_entity_status to 2 or 1 on the selected eafc_base_bill records, sync them through
 * VolumeUtil and report full, partial or no success. Editing opens exactly one selected bill in a
 * modal window. The switch button shows or hides every non-header column, following a flag the
 * base class keeps in the page cache.
 */
package kd.eafc.collect.formplugin.custombus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

public class CustomSortListPlugin extends AbstractSortListPlugin {

    /**
     * 标识
     */
    private static final String eafc_identify_paper = "eafc_identify_paper";
    /**
     * 取消
     */
    private static final String eafc_cancel_paper = "eafc_cancel_paper";

    @Override
    protected List<String> getBussinessColumn() {
        return new ArrayList<String>();
    }

    @Override
    protected List<String> getArchiveColumn() {
        return new ArrayList<String>();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class runs first; the switch case below reads the show_or_hide value from the
        // page cache, which it expects the base class to have set.
        super.itemClick(evt);
        String key = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();

        String entityId = listView.getListModel().getEntityId();
        switch (key) {
            case "eafc_switch":
                // Follows the toggle that the base class has just flipped ("0" hides, "63" shows).
                showItem(Integer.parseInt(this.getPageCache().get("show_or_hide")));
                break;
            case eafc_identify_paper:
                // 标识
                // 选中实体记录
                updateEntityStatus(2, entityId);
                break;
            case eafc_cancel_paper:
                // 取消标识
                // 选中实体记录
                updateEntityStatus(1, entityId);

                break;
            case "eafc_bar_edit":
                // 编辑
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Editing needs exactly one selected row; none or several only show a tip.
                if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() == 1) {
                    BillShowParameter bsp = new BillShowParameter();
                    //设置当前单据主键
                    bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                    //设置当前单据的Id
                    bsp.setFormId(billFormId);
                    //设置当前单据的打开方式
                    bsp.getOpenStyle().setShowType(ShowType.Modal);
                    // 设置当前单据的状态为新增态
                    bsp.setStatus(OperationStatus.ADDNEW);
                    StyleCss styleCss = new StyleCss();
                    // The modal opens at a fixed 1366 by 768 size.
                    styleCss.setHeight("768");
                    styleCss.setWidth("1366");
                    bsp.getOpenStyle().setInlineStyleCss(styleCss);
                    //打开当前单据页面
                    this.getView().showForm(bsp);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "CustomSortListPlugin_0", "eafc-collect"));
                }
                break;
            case "eafc_bar_refresh":
                // 刷新
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected rows from eafc_base_bill with all of its fields, sets the new status on
     * each one, and lets VolumeUtil sync them, returning the keys that succeeded.
     */
    private void updateEntityStatus(int eafcEntityStatus, String entityName) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "CustomSortListPlugin_0", "eafc-collect"));
            return;
        }
        // 2：标识，其他：取消
        String mask = eafcEntityStatus == 2 ? ResManager.loadKDString("标识", "CustomSortListPlugin_1", "eafc-collect") : ResManager.loadKDString("取消", "CustomSortListPlugin_2", "eafc-collect");
        String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill"});
        // 查询选中的单据
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql, new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
        // If none of the selected keys load, no notification is shown at all.
        if (baseBills.length > 0) {
            Arrays.stream(baseBills).forEach(item -> {
                item.set("eafc_entity_status", eafcEntityStatus);
            });
            // 更新实体记录
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
            // The list is refreshed before the result is reported, so rows that succeeded already
            // show their new status.
            this.getView().updateView();
            if (successPkIds.size() == 0) {
                this.getView().showTipNotification(mask + ResManager.loadKDString("失败", "CustomSortListPlugin_3", "eafc-collect"));
            } else if (selectedRows.size() != successPkIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("部分数据", "CustomSortListPlugin_4", "eafc-collect") + mask + ResManager.loadKDString("失败", "CustomSortListPlugin_3", "eafc-collect"));
            } else {
                this.getView().showSuccessNotification(mask + ResManager.loadKDString("成功", "CustomSortListPlugin_5", "eafc-collect"));
            }

        }
    }


    /**
     * Only non-header columns take the given visibility, so header fields always stay in view; the
     * list control is then refreshed to apply it.
     */
    private void showItem(int visible) {
        BillList billList = (BillList) this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            // 设置非表头字段的可见性
            if (!column.isHeaderField()) {
                column.setVisible(visible);
            }
        }
        this.getView().updateView("billlistap");
    }

}
