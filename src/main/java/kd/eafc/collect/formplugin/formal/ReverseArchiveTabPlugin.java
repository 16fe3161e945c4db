/*
 * Hosts three status tabs for reverse-archive bills and embeds in each one a bos_list of
 * eafc_reverse_archive, filtered by that tab's bill status and by operation type VAR_B. The first
 * tab is activated before data binding. On each selection, the tab's cached page id decides
 * whether to refresh the list already embedded there or to open a new one and cache its page id. A
 * custom parameter named billstatus is also passed, which ReverseArchiveListPlugin reads to pick
 * the toolbar items to hide. Return data "close" from an embedded list closes this form.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * 反归档Tab
 */
public class ReverseArchiveTabPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Same prefix string as FormalArchiveTabFormPlugin. Entries live in this form's page cache,
     * one per tab key.
     */
    public static final String FORM_PAGEID_CACHE = "formal_archive_page_id_cache";

    /**
     * Maps each tab key to a bill status. Both tab plugins map the same three tab keys to the same
     * statuses.
     */
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {
        {
            //待提交
            put("fpy_tabpageap", EafcFormalArchiveConstant.Billstatus.VAR_A.getValue());
            //待审核
            put("fpy_tabpageap1", EafcFormalArchiveConstant.Billstatus.VAR_B.getValue());
            //审核通过
            put("fpy_tabpageap2", EafcFormalArchiveConstant.Billstatus.VAR_C.getValue());
        }
    };


    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("fpy_tabap");
        //注册tab页
        tab.addTabSelectListener(this);
    }

    /**
     * tab切换
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String pageId = this.getView().getPageCache().get(ReverseArchiveTabPlugin.FORM_PAGEID_CACHE + tabKey);
        // With no cached page id the lookup finds no view, so the first selection of a tab falls
        // through to opening a list.
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            // Activates the tab, then refreshes through refreshCurrentTab, which reads the
            // now-current tab.
            refreshCurrentTab();
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_reverse_archive");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        // 数据过滤
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        //设置状态条件
        QFilter filter = new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey));
        //设置类型条件
        filter.and("optype", "=", EafcFormalArchiveConstant.OpType.VAR_B.getValue());
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        //添加状态参数
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
        // closedCallBack ignores the action id, so only the return data decides whether this form
        // closes.
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        // Stored after showForm so later selections of this tab find and refresh this list.
        this.getView().getPageCache().put(ReverseArchiveTabPlugin.FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // Makes the first tab, which is mapped to status VAR_A, the active tab before data
        // binding.
        tab.activeTab("fpy_tabpageap");
    }

    /**
     * 弹框回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A null result or any value other than "close" leaves this form open. A non-String value
        // would fail the cast.
        if (returnData.equals("close")) {
            this.getView().close();
        }
    }

    /**
     * 刷新当前Tab
     */
    private void refreshCurrentTab() {
        // Refreshes the list in whichever tab is current and pushes the update with
        // sendFormAction. If that list is no longer found, it opens a new one with only the status
        // custom parameter and no ListFilterParameter.
        String currentTab = ((Tab) this.getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(ReverseArchiveTabPlugin.FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_reverse_archive");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        //添加状态参数
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
        lsp.setCloseCallBack(new CloseCallBack(this, "FormalArchiveList"));
        this.getView().showForm(lsp);
        // Caches the new page id under the current tab's key.
        this.getView().getPageCache().put(ReverseArchiveTabPlugin.FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }
}
