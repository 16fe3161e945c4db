/*
 * Embeds two read-only lists of project execution log records (eafc_im_project_exec_log) into two
 * tab containers of this form before data binding. Each list is filtered to its own set of
 * execution status codes. Each list carries a LOG_TYPE custom parameter, ARCHIVE or DELETE, chosen
 * by the tab it lands in. Both lists register the same close callback, so closing either embedded
 * list closes this whole form.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ProjectMonitorFormPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(ProjectMonitorFormPlugin.class);

    /**
     * Action id shared by both embedded lists, so closedCallBack cannot tell which list was
     * closed.
     */
    private static final String CLOSE_BACK_ACTION_ID = "CLOSE_BACK_ACTION_ID";

    /**
     * Key under which the log type is put into the embedded list's custom parameters.
     */
    public static final String LOG_TYPE = "LOG_TYPE";

    public static final String LOG_TYPE_ARCHIVE = "ARCHIVE";

    public static final String LOG_TYPE_DELETE = "DELETE";

    public static final String TAB_ARCHIVE = "fpy_tabpageap1";

    public static final String TAB_DELETE = "fpy_tabpageap2";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The two status sets do not overlap, so a log record appears in at most one tab.
        showRecord(TAB_ARCHIVE, new String[] {"0", "1", "2", "3", "4", "5", "12", "13", "14", "15", "16"});
        showRecord(TAB_DELETE, new String[] {"6", "7", "8", "9", "10", "11"});
    }

    /**
     * tipNum is the tab key and also the target container; any key other than TAB_ARCHIVE is
     * tagged DELETE.
     */
    private void showRecord(String tipNum, String[] statusArr) {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss css = new StyleCss();
        css.setMarginLeft("-10px");
        css.setMarginRight("-10px");
        // Negative side margins and InContainer display make the list fill the tab instead of
        // opening as a separate window.
        lsp.getOpenStyle().setInlineStyleCss(css);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setFormId("bos_list");
        lsp.setShowTitle(false);
        lsp.setShowQuickFilter(false);
        lsp.setLookUp(false);// 不支持查询
        lsp.setBillFormId("eafc_im_project_exec_log");

        ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Only records whose eafc_exec_status is one of the given codes are listed.
        qFilters.add(new QFilter("eafc_exec_status", "in", statusArr));

        lsp.setCaption("");
        Map<String, Object> params = lsp.getCustomParams();
        if (TAB_ARCHIVE.equals(tipNum)) {
            params.put(LOG_TYPE, LOG_TYPE_ARCHIVE);
        } else {
            params.put(LOG_TYPE, LOG_TYPE_DELETE);
        }
        // The list is shown inside the container whose key is tipNum.
        lsp.getOpenStyle().setTargetKey(tipNum);
        lsp.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_ACTION_ID)); //关闭回调
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Other callbacks reach super only and leave the form open.
        if (CLOSE_BACK_ACTION_ID.equals(actionId)) {
            this.getView().close();
        }
    }
}
