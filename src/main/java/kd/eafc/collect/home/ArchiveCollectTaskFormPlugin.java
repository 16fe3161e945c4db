/*
 * Fills a task grid with this month's receive-log records and collect-task records when the form
 * is created, and turns a hyperlink click on a grid row into navigation to the matching record.
 * afterCreateNewData queries both entities by the current month's start and end dates and appends
 * receive rows before collect rows, each group newest first. registerListener attaches the plugin
 * to the grid so that hyperLinkClick runs. That handler looks up the row's batch number in the
 * receive log first and falls back to the collect-task entity only when no log matches, then opens
 * a detail list or a modal collect form.
 */
package kd.eafc.collect.home;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.DateUtils;

/**
 * 档案收集和收取任务表单插件
 */
public class ArchiveCollectTaskFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 当前月份的起止时间
        Date[] startEndDay = DateUtils.getStartAndEndDateMonth(new Date());
        // 获取收取日志的任务状态
        QFilter receiveStatusFilter = new QFilter("eafc_status", QCP.in, new String[]{ "1", "3" }).and("createtime", QCP.large_equals, startEndDay[0]).and("createtime", QCP.less_equals, startEndDay[1]);
        // 获取收集任务的任务状态
        QFilter collectStatusFilter = new QFilter("eafc_task_status", QCP.equals, "2").and("createtime", QCP.large_equals, startEndDay[0]).and("createtime", QCP.less_equals, startEndDay[1]);
        // 查询当前系统时间对应月份的数据
        DynamicObjectCollection receiveDatas = QueryServiceHelper.query("eafc_archive_log", "eafc_batch_num, org, eafc_book_type,eafc_status, eafc_source_system, createtime,eafc_desc", receiveStatusFilter.toArray(), "createtime desc");
        // eafc_business_type.name reads the name of the referenced business type, so the grid gets
        // display text instead of a reference.
        DynamicObjectCollection collectDatas = QueryServiceHelper.query("eafc_archive_info", "eafc_batch_no, eafc_org, eafc_arcorg, eafc_book_type,eafc_task_status, eafc_business_type.name, createtime, eafc_end_date", collectStatusFilter.toArray(), "createtime desc");

        // 先放收取的信息
        if (receiveDatas != null && !receiveDatas.isEmpty()) {
            for (DynamicObject receiveData : receiveDatas) {
                if (receiveData == null){
                    continue;
                }
                // createNewEntryRow returns the index of the appended row, and each setValue below
                // targets that index so all values land in the same row.
                int rowIndex = this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("eafc_batch_no", receiveData.get("eafc_batch_num"), rowIndex);
                this.getModel().setValue("eafc_org", receiveData.get("org"), rowIndex);
                this.getModel().setValue("eafc_book_type", receiveData.get("eafc_book_type"), rowIndex);
                this.getModel().setValue("eafc_task_status", receiveData.get("eafc_status"), rowIndex);
                // Receive rows have no business type, so the log's eafc_desc text fills that
                // column. eafc_arcorg and eafc_end_date stay unset for these rows.
                this.getModel().setValue("eafc_business_type", receiveData.get("eafc_desc"), rowIndex);
                this.getModel().setValue("eafc_source_system", receiveData.get("eafc_source_system"), rowIndex);
                this.getModel().setValue("eafc_createtime", receiveData.get("createtime"), rowIndex);
            }
        }

        // 放收集的信息
        if (collectDatas != null && !collectDatas.isEmpty()) {
            for (DynamicObject collectData : collectDatas) {
                if (collectData == null){
                    continue;
                }
                int rowIndex = this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("eafc_batch_no", collectData.get("eafc_batch_no"), rowIndex);
                this.getModel().setValue("eafc_org", collectData.get("eafc_org"), rowIndex);
                this.getModel().setValue("eafc_arcorg", collectData.get("eafc_arcorg"), rowIndex);
                this.getModel().setValue("eafc_book_type", collectData.get("eafc_book_type"), rowIndex);
                this.getModel().setValue("eafc_task_status", collectData.get("eafc_task_status"), rowIndex);
                this.getModel().setValue("eafc_business_type", collectData.get("eafc_business_type.name"), rowIndex);
                // Collect records carry no source system, so every collect row gets the same
                // localized text from resource key ArchiveCollectTaskFormPlugin_0.
                this.getModel().setValue("eafc_source_system", ResManager.loadKDString("手工", "ArchiveCollectTaskFormPlugin_0", "eafc-collect", new Object[0]), rowIndex);
                this.getModel().setValue("eafc_createtime", collectData.get("createtime"), rowIndex);
                this.getModel().setValue("eafc_end_date", collectData.get("eafc_end_date"), rowIndex);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            // Without this registration hyperLinkClick never fires. The null check skips
            // registration when the form has no such grid control.
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String batchNo = (String)this.getModel().getValue("eafc_batch_no", rowIndex);
        if (StringUtils.isEmpty(batchNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("批次号为空，无法跳转", "ArchiveCollectTaskFormPlugin_1", "eafc-collect", new Object[0]));
            return;
        }
        // The log is searched first, so a batch number that exists in both entities always opens
        // the log detail and never the collect form.
        QFilter batchNumFilter = new QFilter("eafc_batch_num", QCP.equals, batchNo);
        // 先从收取的日志里查找
        DynamicObject archiveLogObj = QueryServiceHelper.queryOne("eafc_archive_log", "id", batchNumFilter.toArray());
        if (archiveLogObj != null) {
            this.showLogDetail(archiveLogObj.getLong("id"));
            return;
        }
        // 从收集者查看界面打开
        QFilter batchNoFilter = new QFilter("eafc_batch_no", QCP.equals, batchNo);
        // 获取收集任务的id
        DynamicObject collectInfoObj = QueryServiceHelper.queryOne("eafc_archive_info", "id", batchNoFilter.toArray());
        if (collectInfoObj != null) {
            this.showCollectView(collectInfoObj.getLong("id"));
            return;
        }

        // Reached only when neither entity has a record with this batch number.
        this.getView().showTipNotification(ResManager.loadKDString("找不到任务的id", "ArchiveCollectTaskFormPlugin_2", "eafc-collect", new Object[0]));
    }

    /**
     * Opens the generic bos_list form listing eafc_archive_detail_log in a new main tab. The log
     * id is passed as custom parameter "rowId" for the opened list to read.
     */
    private void showLogDetail(Object rowId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_archive_detail_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("rowId", rowId);
        listShowParameter.setShowTitle(true);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens eafc_archive_collect modally, passing the task id as "collectInfoPk" and this page's
     * id as "collectListPageId". The close callback tagged "eafc_archive_collect" routes the
     * modal's closing back to this plugin.
     */
    private void showCollectView(Object pkValue) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_archive_collect");
        showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_archive_collect"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("collectInfoPk", pkValue);
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        this.getView().showForm(showParameter);
    }
}
