/*
 * Hosts three status tabs of a formal-archive form and embeds in each one a bos_list of
 * fpy_formal_archive bills, filtered by that tab's bill status and by operation type VAR_A. The
 * first tab is activated before data binding. When a tab is selected, its cached page id decides
 * what happens: either the list already embedded in the tab is refreshed, or a new list is opened
 * inside the tab's container and its page id is cached. Return data "close" from an embedded list
 * closes this form as well.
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
 * 正式归档
 */
public class FormalArchiveTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Prefix for page-cache keys. Joined with a tab key, for example formal_archive_page_id_cache
     * + fpy_tabpageap, it holds the page id of the list embedded in that tab.
     */
    public static final String FORM_PAGEID_CACHE = "formal_archive_page_id_cache";

    /**
     * Maps each tab key to the bill status its list shows. A tab key missing from this map yields
     * a null status for both the filter and the billstatus custom parameter.
     */
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String,String>(){
       {
           //待提交
           put("fpy_tabpageap", EafcFormalArchiveConstant.Billstatus.VAR_A.getValue());
           //待审核
           put("fpy_tabpageap1", EafcFormalArchiveConstant.Billstatus.VAR_B.getValue());
           //审核通过
           put("fpy_tabpageap2", EafcFormalArchiveConstant.Billstatus.VAR_C.getValue());
       }
    };


    /**
     * Returns a new empty list, so no custom listener keys are supplied.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // On a tab's first selection nothing is cached yet, so pageId is null, no view is found
        // below, and the code falls through to open a new list.
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);

        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            // A list is already embedded here, so the code switches to the tab and refreshes that
            // list instead of opening a second one.
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_formal_archive");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        // 数据过滤
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        //设置状态条件
        QFilter filter = new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey));
        //设置类型条件
        filter.and("optype", "=", EafcFormalArchiveConstant.OpType.VAR_A.getValue());
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        //添加状态参数
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        // Cached after showForm so that the next selection of this tab reuses the embedded list.
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        tab.activeTab("fpy_tabpageap");
    }

    /**
     * 弹框回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getReturnData()==null){
            return;
        }
        String returnData = (String) closedCallBackEvent.getReturnData();
        // The return data must be a String, and only "close" closes this form. The callback action
        // id is not checked.
        if(returnData.equals("close")){
            this.getView().close();
        }
    }

    private void refreshCurrentTab() {
        // Works on whichever tab is current. If that tab's list view is no longer found, it opens
        // a new one that carries the status custom parameter but has no ListFilterParameter.
        String currentTab = ((Tab) this.getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_formal_archive");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        //添加状态参数
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
        lsp.setCloseCallBack(new CloseCallBack(this, "FormalArchiveList"));
        this.getView().showForm(lsp);
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }
}
