/*
 * Shows two embedded lists of received directory records, volume-level and file-level, each in its
 * own tab container and filtered to one receive batch. The volume list loads once data is bound,
 * and selecting either tab loads that tab's list again. The batch id comes from the "lot" custom
 * parameter of the form that opened this page.
 */
package kd.eafc.collect.formplugin.transfer;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class TransferReceiveDirFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private final static Log logger = LogFactory.getLog(TransferReceiveDirFormPlugin.class);
    private final static String TABAP = "tabap";
    private final static String VOLUMEDIR_TAB = "volumedir_tab";
    private final static String FILEDIR_TAB = "filedir_tab";
    private final static String FLEX_VOLUMEDIRLIST = "volumedirlist";
    private final static String FLEX_FILEDIRLIST = "filedirlist";
    private final static String EAFC_VOLUME_RECEIVE_DIR = "eafc_volume_receive_dir";
    private final static String EAFC_FILE_RECEIVE_DIR = "eafc_file_receive_dir";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加tab激活事件监听
        Tab tab = this.getControl(TABAP);
        // Without this listener, switching tabs would not load the file list at all.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 首次组件加载事件
        loadArchivesDirList();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case VOLUMEDIR_TAB: {
                loadArchivesDirList();
                break;
            }
            case FILEDIR_TAB: {
                loadFileDirList();
                break;
            }
            default: {

            }
        }
    }

    private void loadArchivesDirList() {
        loadTransferDirList(EAFC_VOLUME_RECEIVE_DIR, FLEX_VOLUMEDIRLIST);
    }

    private void loadFileDirList() {
        loadTransferDirList(EAFC_FILE_RECEIVE_DIR, FLEX_FILEDIRLIST);
    }

    /**
     * Opens the list form inside the given container, showing only rows whose receive id matches
     * the batch; "lot" must hold a numeric string, because Long.valueOf throws on null or
     * non-numeric text.
     */
    private void loadTransferDirList(String sourceFormId, String targetTabel) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String lot = (String) formShowParameter.getCustomParam("lot");
        QFilter filter = new QFilter("receiveid", "=", Long.valueOf(lot));
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(sourceFormId);
        listShowParameter.getOpenStyle().setTargetKey(targetTabel);
        // InContainer embeds the list in the target panel instead of opening a new page, so each
        // call replaces the list shown there.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getListFilterParameter().setFilter(filter);
        this.getView().showForm(listShowParameter);
        IFormView listView = this.getView().getView(listShowParameter.getPageId());
        if (null != listView) {
            // The child list's actions are pushed with this response so it renders in the
            // container right away; if the child view is not found, nothing is sent.
            this.getView().sendFormAction(listView);
        }
    }
}
