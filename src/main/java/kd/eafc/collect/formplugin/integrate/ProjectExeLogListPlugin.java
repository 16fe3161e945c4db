/*
 * List-view plugin for project execution log records that turns toolbar and row operations into
 * confirmed status changes, queue changes and background jobs. Each handler called from
 * afterDoOperation checks the selection and opens a confirm box tagged with a callback id; the
 * real work runs later in confirmCallBack, only when the user answers Yes. Stop, rerun and resume
 * share the EAFC cache lists and sets named request_task_* with a scheduling task, and change them
 * under the distributed lock "ArchiveRequestTask_lock". packageData hides row buttons by execution
 * status, and the download path dispatches realtime jobs whose ids are kept in the page cache.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.formplugin.receivelog.ReceiveMetadataDownloadTask;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 方案执行日志列表插件
 *
 */
public class ProjectExeLogListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(ProjectExeLogListPlugin.class);
    /**
     * Callback ids link each confirm box to its branch in confirmCallBack, so the constant passed
     * to ConfirmCallBackListener and the one compared there must stay the same.
     */
    private static final String EXEC_DELETE_CONFIRM_BACK = "EXEC_DELETE_CONFIRM_BACK";
    private static final String MARK_FAIL_CONFIRM_BACK = "MARK_FAIL_CONFIRM_BACK";
    private static final String STOP_TASK_CONFIRM_BACK = "STOP_TASK_CONFIRM_BACK";
    private static final String RERUN_CONFIRM_BACK = "RERUN_CONFIRM_BACK";
    /**
     * Page-cache key under which createExportFileTask keeps a JSON array of every download task id
     * dispatched from this page.
     */
    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

    /**
     * 页面加载之前事件(列表数据绑定之前触发此事件)
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        // Only the exact value "DELETE" hides the two controls; a missing parameter or any other
        // value leaves them visible.
        Object logType = fsp.getCustomParam("LOG_TYPE");
        if ("DELETE".equals(logType)) {
            getView().setVisible(false, "fpy_collect", "fpy_delete");
        }
    }

    /**
     * 操作操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the platform operation has finished. Each branch either opens a form or a
        // confirm box, or handles the result at once. Keys not listed here are ignored.
        String operateKey = args.getOperateKey();
        if (StringUtil.equals(operateKey, "viewsublog")) {
            // Takes the first successful primary key, so it relies on the operation reporting at
            // least one.
            this.getView().showForm(showDetail(args.getOperationResult().getSuccessPkIds().get(0)));
        } else if (StringUtil.equals(operateKey, "execdelete")) {
            execDelete(args);
        } else if (StringUtil.equals(operateKey, "markfail")) {
            markFail(args);
        } else if (StringUtil.equals(operateKey, "execcollect")) {
            openProjectExecPage();
        } else if (StringUtil.equals(operateKey, "stoptask")) {
            stopTask(args);
        } else if (StringUtil.equals(operateKey, "rerun")) {
            reRun(args);
        } else if (StringUtil.equals(operateKey, "download")) {
            download(args);
        } else if (StringUtil.equals(operateKey, "batchrerun")) {
            batchReRun();
        } else if (StringUtil.equals(operateKey, "continue")) {
            continueRun();
        }
    }

    /**
     * 点击超链接查看方案执行明细
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled for every field, but only eafc_batch_num gets
        // the replacement behaviour; clicks on other linked fields do nothing.
        args.setCancel(true);
        String name = args.getFieldName();
        if (StringUtils.equals(name,"eafc_batch_num")){
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            List<ListSelectedRow> select = billList.getSelectedRows();
            // Finds the selected row whose row key equals the clicked row index, and uses the
            // first match as the clicked record.
            List<ListSelectedRow> collect = select.stream().filter(o -> o.getRowKey() == args.getRowIndex()).collect(Collectors.toList());
            ListSelectedRow listSelectedRow = collect.get(0);
            // The detail list opens only when at least one sub-log row points back to this log
            // through eafc_pro_logid; otherwise the user gets a tip.
            if (QueryServiceHelper.exists("eafc_im_proj_exec_sub_log",new QFilter[]{new QFilter("eafc_pro_logid","=",listSelectedRow.getPrimaryKeyValue())})) {
                getView().showForm(showDetail(listSelectedRow.getPrimaryKeyValue()));
            } else {
                getView().showTipNotification(ResManager.loadKDString("无方案执行明细日志", "ProjectExeLogListPlugin_0", "eafc-collect"));
            }
        }
    }

    /**
     * 列表数据打包时，可以根据数据设置操作项的可见性和可用性
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only cells of the operation column are changed. The visibility of each row's buttons is
        // decided from that row's eafc_exec_status and eafc_sucess_count values.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewsublog".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    //无成功笔数不显示查看档案日志按钮
                    if (Integer.parseInt(rowData.get("eafc_sucess_count") + "") == 0
                            //部分执行状态下也不显示
                            || Arrays.asList("6","7","8","9","10").contains(rowData.get("eafc_exec_status"))) {
                        operationColItem.setVisible(false);
                    }
                }
                //标记失败仅在指定执行状态下显示
                if ("markfail".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Unlike the other checks, this one shows the button only for the listed
                    // statuses. For example, status "3" keeps mark-fail visible and "5" hides it.
                    if (!Arrays.asList("0", "3", "4", "6", "7").contains(rowData.get("eafc_exec_status"))) {
                        operationColItem.setVisible(false);
                    }
                }
                // 重新执行在以下执行状态下不显示
                if ("rerun".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // The status is turned into a string before the check, so numeric and string
                    // values match alike. "12" is not in the list, so rerun stays visible for it,
                    // while "5" hides it.
                    if (Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "15")
                            .contains(rowData.get("eafc_exec_status") + "")) {
                        operationColItem.setVisible(false);
                    }
                }
                // 下载在以下执行状态下不显示
                if ("download".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // "5" is absent from this list, so download stays visible for it, while "12"
                    // hides it.
                    if (Arrays.asList("0", "1", "2", "3", "4", "6", "7", "8", "9", "10", "11", "12", "13")
                            .contains(rowData.get("eafc_exec_status") + "")) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * 显示方案执行明细
     *
     * @param rowId
     * @return
     */
    private ListShowParameter showDetail(Object rowId) {
        // Builds, without showing, a generic list form over eafc_im_proj_exec_sub_log in a new
        // main tab, and passes the parent log id as custom parameter logId.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_im_proj_exec_sub_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("logId", rowId);
        listShowParameter.setShowTitle(false);
        return listShowParameter;
    }

    /**
     * 执行反归档
     *
     * @param args
     */
    private void execDelete(AfterDoOperationEventArgs args) {
        // Reads the selection from the list view, not from args. Three checks must pass before the
        // confirm box appears: something is selected, every selected log has status VAR_5, and
        // every selected log with successes has an archive log in status VAR_9.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "ProjectExeLogListPlugin_1", "eafc-collect"));
            return;
        }
        //判断所选数据是否都是已完成
        if (QueryServiceHelper.exists("eafc_im_project_exec_log", new QFilter[]{
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()),
                new QFilter("eafc_exec_status", "!=", EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue())})) {
            getView().showTipNotification(ResManager.loadKDString("只能选择“已完成”的执行日志！", "ProjectExeLogListPlugin_2", "eafc-collect"));
            return;
        }
        //判断反归档数据是否存在
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_im_project_exec_log",
                "eafc_batch_num",
                new QFilter[]{
                        new QFilter("id", "in", selectedRows.getPrimaryKeyValues()),
                        new QFilter("eafc_sucess_count", ">", 0)});
        if (dynamicObjects.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有要反归档的数据！", "ProjectExeLogListPlugin_3", "eafc-collect"));
            return;
        }
        // Each batch with successes needs an archive log in status VAR_9. The first batch without
        // one stops the check, and no confirm box is shown.
        for (DynamicObject dynamicObject : dynamicObjects) {
            QFilter qFilter = new QFilter("eafc_batch_num", "=", dynamicObject.get("eafc_batch_num"))
                    .and("eafc_status", "=", EafcArchiveLogConstant.Status.VAR_9.getValue());
            if (!QueryServiceHelper.exists("eafc_archive_log", qFilter.toArray())
                    ) {
                getView().showTipNotification(ResManager.loadKDString("没有要反归档的数据！", "ProjectExeLogListPlugin_3", "eafc-collect"));
                return;
            }
        }

        // The deletion runs in confirmCallBack and reads the selection again at that time, not the
        // rows checked here.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(EXEC_DELETE_CONFIRM_BACK, this);
        getView().showConfirm(ResManager.loadKDString("反归档后，会删除该归档任务的数据及文件，确认是否继续执行？", "ProjectExeLogListPlugin_4", "eafc-collect"),
                MessageBoxOptions.OKCancel, listener);
    }

    /**
     * 标记失败
     *
     * @param args
     */
    private void markFail(AfterDoOperationEventArgs args) {
        // Works only on the current row, not on every selected row. If the row's log is no longer
        // found, no message or confirm box is shown.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(MARK_FAIL_CONFIRM_BACK, this);
        ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_im_project_exec_log", "eafc_exec_status",
                new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
        if (null != dynamicObject) {
            String showMsg;
            // The confirm text depends on whether the status counts as an archive status. Within
            // that group, VAR_2 is rejected with an error before any confirm box opens.
            if (EafcImProjectExecLogConstant.ExecStatus.isArchive(dynamicObject.getString("eafc_exec_status"))) {
                showMsg = ResManager.loadKDString("终止后，任务将停止运行，是否继续执行终止操作？", "ProjectExeLogListPlugin_5", "eafc-collect");
                if (EafcImProjectExecLogConstant.ExecStatus.VAR_2.getValue().equals(dynamicObject.getString("eafc_exec_status"))) {
                    getView().showErrorNotification(ResManager.loadKDString("不只能执行“已解析”的集成任务！", "ProjectExeLogListPlugin_6", "eafc-collect"));
                    return;
                }
            } else {
                showMsg = ResManager.loadKDString("终止后，任务会继续执行但结果将标记失败，是否继续执行终止操作？", "ProjectExeLogListPlugin_7", "eafc-collect");
            }
            getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 终止任务
     *
     * @param args
     */
    private void stopTask(AfterDoOperationEventArgs args) {
        // Every selected row is checked. One row in status VAR_5 or VAR_11 blocks the whole stop
        // request.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(STOP_TASK_CONFIRM_BACK, this);
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "ProjectExeLogListPlugin_1", "eafc-collect"));
            return;
        }
        if (QueryServiceHelper.exists("eafc_im_project_exec_log", new QFilter[]{
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()),
                new QFilter("eafc_exec_status", "in", new String[]{
                        EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue(),
                        EafcImProjectExecLogConstant.ExecStatus.VAR_11.getValue()})})) {
            getView().showTipNotification(ResManager.loadKDString("不能选择“已完成”或“退回成功”的执行日志！", "ProjectExeLogListPlugin_8", "eafc-collect"));
            return;
        }
        getView().showConfirm(ResManager.loadKDString("终止后，任务将停止运行，是否继续执行终止操作？", "ProjectExeLogListPlugin_5", "eafc-collect"),
                MessageBoxOptions.OKCancel, listener);
    }

    /**
     * 重新执行
     *
     * @param args
     */
    private void reRun(AfterDoOperationEventArgs args) {
        // No status check happens here; checkReRun runs in the callback once the user confirms.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(RERUN_CONFIRM_BACK, this);
        getView().showConfirm(ResManager.loadKDString("重新执行适用于任务异常中断的情况，请确认是否要重新执行？", "ProjectExeLogListPlugin_9", "eafc-collect"),
                MessageBoxOptions.OKCancel, listener);
    }

    private void batchReRun() {
        // Same confirm text as the single rerun, but a separate callback id. In the callback,
        // every selected row is checked and rerun.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("batch_rerun_callback", this);
        getView().showConfirm(ResManager.loadKDString("重新执行适用于任务异常中断的情况，请确认是否要重新执行？", "ProjectExeLogListPlugin_9", "eafc-collect"),
                MessageBoxOptions.OKCancel, callBackListener);
    }

    /**
     * Gives a preview before resume. The cache list is read again in the callback, so the count
     * shown is an estimate and can differ from what is resumed.
     */
    private void continueRun() {
        if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list") == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("没有需要恢复执行的任务", "ProjectExeLogListPlugin_15", "eafc-collect"));
            return;
        }
        // Cache entries are archive log ids stored as strings and are parsed with Long.parseLong
        // for the query.
        List<String> execList = Arrays.asList(CacheHelper.getList(CacheDbEnum.EAFC, "request_task_exec_list"));
        // Counts only exec-list entries whose archive log has one of the three resumable statuses
        // and source system "2". Other entries are not listed, though they may still be moved in
        // the callback.
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_archive_log", "eafc_batch_num",
                new QFilter[]{new QFilter("id", "in", execList.stream().map(Long::parseLong).toArray()),
                        new QFilter("eafc_status", "in", new String[]{
                                EafcArchiveLogConstant.Status.VAR_1.getValue(),
                                EafcArchiveLogConstant.Status.VAR_7.getValue(), EafcArchiveLogConstant.Status.VAR_4.getValue()}),
                        new QFilter("eafc_source_system", "=", "2")});
        if (query.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("没有需要恢复执行的任务", "ProjectExeLogListPlugin_15", "eafc-collect"));
            return;
        }
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("continue_run_callback", this);
        // The message is built from two localized pieces around the count; for example, 3 matching
        // tasks give "以下3条任务将恢复执行…". The detail text lists one batch number per entry, with blank
        // lines between entries.
        getView().showConfirm(ResManager.loadKDString("以下", "ProjectExeLogListPlugin_16", "eafc-collect")
                        + query.size()
                        + ResManager.loadKDString("条任务将恢复执行，请确认是否要继续执行？", "ProjectExeLogListPlugin_17", "eafc-collect"),
                query.stream().map(obj -> String.format(ResManager.loadKDString("任务批次号:%s", "ProjectExeLogListPlugin_18",
                        "eafc-collect"), obj.getString("eafc_batch_num"))).collect(Collectors.joining("\n\n")),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener);
    }

    /**
     * 弹出框事件
     *
     * @param evt 关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Every branch acts only when the box result equals Yes. Any other answer leaves data and
        // queues unchanged.
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        if (EXEC_DELETE_CONFIRM_BACK.equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                // The service returns a map with errcode and description. The notification type
                // depends on whether errcode equals the SUCCESS code, and the list refreshes in
                // both cases.
                Map<String, String> resultMap = ProjectService.getInstance().executeDelete(selectedRows.getPrimaryKeyValues());
                if (ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode"))) {
                    getView().showSuccessNotification(resultMap.get("description"));
                } else {
                    getView().showErrorNotification(resultMap.get("description"));
                }
                getView().invokeOperation("refresh");
            }
        } else if (MARK_FAIL_CONFIRM_BACK.equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // The batch number of the current row is read first, because mark-fail acts on
                // every execution log sharing that batch, not only on the clicked row.
                ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
                DynamicObject currentObj = QueryServiceHelper.queryOne("eafc_im_project_exec_log",
                        "eafc_batch_num",
                        new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                if (null != currentObj) {
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                            "eafc_im_project_exec_log", EafcUtil.getAllFieldSql("eafc_im_project_exec_log"),
                            new QFilter[]{new QFilter("eafc_batch_num", "=", currentObj.getString("eafc_batch_num"))});
                    // Logs with an archive status go to VAR_1 and all others to VAR_10. Progress
                    // is cleared for each log before one save for the whole batch.
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String status = dynamicObject.getString("eafc_exec_status");
                        if (EafcImProjectExecLogConstant.ExecStatus.isArchive(status)) {
                            dynamicObject.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_1.getValue());
                        } else {
                            dynamicObject.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_10.getValue());
                        }
                        dynamicObject.set("eafc_exec_progress", "");
                    }
                    SaveServiceHelper.save(dynamicObjects);
                    BillList billlistap = this.getControl("billlistap");
                    billlistap.refresh();
                }
            }
        } else if (STOP_TASK_CONFIRM_BACK.equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // Selected rows are reduced to distinct batch numbers, and then every log in those
                // batches is loaded. A stop therefore also reaches unselected rows of the same
                // batch.
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                DynamicObjectCollection collection = QueryServiceHelper.query("eafc_im_project_exec_log",
                        "eafc_batch_num",
                        new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                if (CollectionUtils.isNotEmpty(collection)) {
                    Set<String> batchNumSet = collection.stream().map(dynamicObject -> dynamicObject.getString(
                            "eafc_batch_num")).collect(Collectors.toSet());
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                            "eafc_im_project_exec_log",
                            EafcUtil.getAllFieldSql("eafc_im_project_exec_log"),
                            new QFilter[]{new QFilter("eafc_batch_num", "in", batchNumSet)});
                    List<DynamicObject> archiveLogs = Lists.newArrayList();
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String status = dynamicObject.getString("eafc_exec_status");
                        // Three outcomes. Archive statuses VAR_4, VAR_3 and VAR_0 become VAR_5.
                        // Other archive statuses become VAR_16, and their batch's archive log is
                        // set to VAR_11. Non-archive statuses become VAR_11.
                        if (EafcImProjectExecLogConstant.ExecStatus.isArchive(status)) {
                            if (Arrays.asList(EafcImProjectExecLogConstant.ExecStatus.VAR_4.getValue(),
                                    EafcImProjectExecLogConstant.ExecStatus.VAR_3.getValue(),
                                    EafcImProjectExecLogConstant.ExecStatus.VAR_0.getValue()).contains(status)) {
                                dynamicObject.set("eafc_exec_status",
                                        EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue());
                            } else {
                                dynamicObject.set("eafc_exec_status",
                                        EafcImProjectExecLogConstant.ExecStatus.VAR_16.getValue());
                                // One archive log is assumed per batch. A batch without one
                                // changes only its execution log.
                                DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle("eafc_archive_log",
                                        new QFilter[]{new QFilter("eafc_batch_num", "=",
                                                dynamicObject.getString("eafc_batch_num"))});
                                if (null != archiveLog) {
                                    archiveLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_11.getValue());
                                    archiveLogs.add(archiveLog);
                                }
                            }
                        } else {
                            dynamicObject.set("eafc_exec_status",
                                    EafcImProjectExecLogConstant.ExecStatus.VAR_11.getValue());
                        }
                        dynamicObject.set("eafc_exec_progress", "");
                    }
                    // Execution logs are saved directly. Archive logs go through the save
                    // operation, and only the ids it reports as successful are removed from the
                    // queues below.
                    SaveServiceHelper.save(dynamicObjects);
                    if (archiveLogs.size() > 0) {
                        OperationResult operationResult = SaveServiceHelper.saveOperate("eafc_archive_log",
                                archiveLogs.toArray(new DynamicObject[0]),
                                OperateOption.create());
                        if (operationResult.isSuccess()) {
                            List<Object> successPkIds = operationResult.getSuccessPkIds();
                            // lock() waits, unlike the tryLock used by rerun and resume, so the
                            // stop always removes its ids once the lock is free. The lock is
                            // released when the try block closes.
                            try (DLock lock = DLock.create("ArchiveRequestTask_lock")) {
                                lock.lock();
                                for (Object pkId : successPkIds) {
                                    // The archive log is reloaded so formatConflictValue can
                                    // rebuild the set entry that was stored alongside the id when
                                    // it was queued.
                                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_archive_log");
                                    // Each id is taken out of only the first queue it is found in:
                                    // the exec list with its conflict exec set, then the conflict
                                    // wait list with its conflict wait set, and otherwise the
                                    // plain wait list.
                                    if (CacheHelper.isListMember(CacheDbEnum.EAFC, "request_task_exec_list", pkId.toString())) {
                                        CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_exec_list", pkId.toString());
                                        CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(dynamicObject));
                                    } else if (CacheHelper.isListMember(CacheDbEnum.EAFC, "request_task_conflict_wait_list", pkId.toString())) {
                                        CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_conflict_wait_list", pkId.toString());
                                        CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_wait_set", ArchiveRequestTask.formatConflictValue(dynamicObject));
                                    } else {
                                        CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_wait_list", pkId.toString());
                                        logger.info("ProjectExeLogListPlugin从等待队列中删除任务：{}", pkId.toString());
                                    }
                                }
                            }
                        }
                    }
                    BillList billlistap = this.getControl("billlistap");
                    billlistap.refresh();
                }
            }
        } else if (RERUN_CONFIRM_BACK.equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // Single rerun checks the current row's status again at confirm time, because it
                // may have changed since the confirm box opened.
                ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
                DynamicObject currentObj = QueryServiceHelper.queryOne("eafc_im_project_exec_log",
                        "eafc_batch_num,eafc_exec_status",
                        new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                if (null != currentObj) {
                    if (!checkReRun(currentObj)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前任务状态不支持重新执行", "ProjectExeLogListPlugin_19", "eafc-collect"));
                        return;
                    }
                    try (DLock lock = DLock.create("ArchiveRequestTask_lock")) {
                        // tryLock does not wait. If another holder owns the queue lock, the user
                        // is asked to retry and nothing is rerun.
                        if (lock.tryLock()) {
                            reRunSingle(currentObj.getString("eafc_batch_num"));
                            getView().showSuccessNotification(
                                    ResManager.loadKDString("重新执行中", "ProjectExeLogListPlugin_20", "eafc-collect"));
                        } else {
                            getView().showTipNotification(
                                    ResManager.loadKDString("重新执行失败，请稍候再试", "ProjectExeLogListPlugin_21", "eafc-collect"));
                        }
                    }
                }
            }
        } else if ("batch_rerun_callback".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                try (DLock lock = DLock.create("ArchiveRequestTask_lock")) {
                    if (lock.tryLock()) {
                        // The selection is read only after the lock is taken. Every row is
                        // validated before any rerun starts, so one row with an unsupported status
                        // stops the whole batch.
                        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                        DynamicObjectCollection currentObjs = QueryServiceHelper.query("eafc_im_project_exec_log",
                                "eafc_batch_num,eafc_exec_status",
                                new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                        for (DynamicObject currentObj : currentObjs) {
                            if (!checkReRun(currentObj)) {
                                getView().showTipNotification(
                                        ResManager.loadKDString("存在不支持重新执行的任务状态", "ProjectExeLogListPlugin_22",
                                                "eafc-collect"));
                                return;
                            }
                        }
                        // Grouping by batch number reruns each batch once; for example, three
                        // selected rows spread over two batches call reRunSingle twice.
                        currentObjs.stream().collect(
                                        Collectors.groupingBy(obj -> obj.getString("eafc_batch_num"))).keySet()
                                .forEach(this::reRunSingle);
                        getView().showSuccessNotification(
                                ResManager.loadKDString("重新执行中", "ProjectExeLogListPlugin_20", "eafc-collect"));
                    } else {
                        getView().showTipNotification(
                                ResManager.loadKDString("重新执行失败，请稍候再试", "ProjectExeLogListPlugin_21", "eafc-collect"));
                    }
                }
            }
        } else if ("continue_run_callback".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // Holding the queue lock keeps the scheduling task from changing the lists while
                // they are reordered here.
                try (DLock lock = DLock.create("ArchiveRequestTask_lock")) {
                    if (lock.tryLock()) {
                        if (CacheHelper.getListLength(CacheDbEnum.EAFC,
                                "request_task_exec_list") > 0) {
                            // Both lists are copied before any change, so the catch block can
                            // restore them if the reorder fails partway.
                            String[] execSnapshot = CacheHelper.getList(CacheDbEnum.EAFC,
                                    "request_task_exec_list");
                            String[] conflictWaitSnapshot = CacheHelper.getList(CacheDbEnum.EAFC,
                                    "request_task_conflict_wait_list");
                            try {
                                List<String> waitList = Lists.newArrayListWithExpectedSize(10);
                                // Copied into an ArrayList because the list from Arrays.asList has
                                // a fixed size and would reject removeIf and removeAll.
                                List<String> execList = Lists.newArrayList(Arrays.asList(execSnapshot));
                                // 移除状态不在可恢复范围内的日志
                                execList.removeIf(logId -> QueryServiceHelper.exists("eafc_archive_log", new QFilter[]{
                                        new QFilter("id", "=", Long.parseLong(logId)),
                                        new QFilter("eafc_status", "not in",
                                                new String[]{EafcArchiveLogConstant.Status.VAR_1.getValue(),
                                                        EafcArchiveLogConstant.Status.VAR_7.getValue(), EafcArchiveLogConstant.Status.VAR_4.getValue()})
                                }));
                                // 来源系统不为2的任务继续留在执行队列
                                List<String> erpExecList = execList.stream().filter(logId -> QueryServiceHelper.exists(
                                        "eafc_archive_log", new QFilter[]{new QFilter("id", "=",
                                                Long.parseLong(logId)), new QFilter("eafc_source_system", "!=",
                                                "2")})).collect(Collectors.toList());
                                execList.removeAll(erpExecList);
                                // New wait order: resumable exec ids first, then the conflict-wait
                                // snapshot, then the existing wait list. For example, exec [a,b]
                                // with b from another source, conflict-wait [c] and wait [d] give
                                // wait [a,c,d] and exec [b].
                                waitList.addAll(execList);
                                if (conflictWaitSnapshot != null && conflictWaitSnapshot.length > 0) {
                                    waitList.addAll(Arrays.asList(conflictWaitSnapshot));
                                    CacheHelper.removeAllListObjects(CacheDbEnum.EAFC,
                                            "request_task_conflict_wait_list");
                                }
                                // 合并等待队列中的数据后清空等待队列
                                if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_wait_list") > 0) {
                                    waitList.addAll(Arrays.asList(CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list")));
                                    CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
                                }
                                // 【防重】合并后去重，若原有数据重复则记录告警
                                LinkedHashSet<String> dedup = new LinkedHashSet<>(waitList);
                                if (dedup.size() < waitList.size()) {
                                    logger.warn("continue_run_callback重排时检测到重复logId,原size={},去重后size={}",
                                            waitList.size(), dedup.size());
                                }
                                if (dedup.size() > 0) {
                                    CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", dedup.toArray(new String[0]));
                                }
                                // All conflict sets and the exec list are cleared, then rebuilt
                                // only from the kept ids. Each conflict value is recomputed from a
                                // freshly loaded archive log.
                                CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_wait_set");
                                CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_exec_list");
                                CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
                                if (erpExecList.size() > 0) {
                                    CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", erpExecList.toArray(new String[0]));
                                    CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set",
                                            erpExecList.stream().map(logId -> ArchiveRequestTask.formatConflictValue(BusinessDataServiceHelper.loadSingle(Long.parseLong(logId), "eafc_archive_log"))).toArray(String[]::new));
                                }
                                getView().showSuccessNotification(
                                        ResManager.loadKDString("恢复执行中", "ProjectExeLogListPlugin_23", "eafc-collect"));
                                // Refreshes only the list control, so the statuses shown reflect
                                // the queues just rewritten.
                                this.getView().updateView("billlistap");
                            } catch (Exception t) {
                                // Rollback restores only the two lists from their snapshots.
                                // Wait-list contents and the conflict sets are left as the failed
                                // attempt left them.
                                logger.error("continue_run_callback 队列重排异常，开始回灌原始快照", t);
                                try {
                                    // 回灌原逻辑：输出明细并做差集过滤，避免与WAIT_LIST重复
                                    // 重新读取 WAIT_LIST 快照用于差集计算；若为空则用空集（所有 conflictWait/exec 均回灌）
                                    String[] currentWait = CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list");
                                    // Ids already in the current wait list are skipped during
                                    // restore, so no id ends up both waiting and restored.
                                    Set<String> waitSet = currentWait == null ? new HashSet<>() : new HashSet<>(Arrays.asList(currentWait));
                                    // 回灌 CONFLICT_WAIT_LIST，并过滤已在 WAIT_LIST 的
                                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_conflict_wait_list") == 0 && conflictWaitSnapshot != null && conflictWaitSnapshot.length > 0) {
                                        LinkedHashSet<String> diffSet = new LinkedHashSet<>();
                                        for (String id : conflictWaitSnapshot) {
                                            if (!waitSet.contains(id)) diffSet.add(id);
                                        }
                                        String[] diff = diffSet.toArray(new String[0]);
                                        if (diff.length > 0) {
                                            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_conflict_wait_list", diff);
                                            // skippedByWait is the snapshot length minus the
                                            // restored count, so it also counts duplicates inside
                                            // the snapshot. For example, 5 ids with one duplicate
                                            // and one id already waiting give skippedByWait=2 and
                                            // size 3.
                                            logger.warn("已回灌CONFLICT_WAIT_LIST差集,originSize={},skippedByWait={},回灌size(去重后)={},content={}",
                                                    conflictWaitSnapshot.length,
                                                    conflictWaitSnapshot.length - diff.length,
                                                    diff.length,
                                                    Arrays.toString(diff));
                                        } else {
                                            logger.warn("CONFLICT_WAIT_LIST快照全部已在WAIT_LIST中，无需回灌,snapshot={}", Arrays.toString(conflictWaitSnapshot));
                                        }
                                    }
                                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list") == 0 && execSnapshot != null && execSnapshot.length > 0) {
                                        LinkedHashSet<String> diffSet = new LinkedHashSet<>();
                                        for (String id : execSnapshot) {
                                            if (!waitSet.contains(id)) diffSet.add(id);
                                        }
                                        String[] diff = diffSet.toArray(new String[0]);
                                        if (diff.length > 0) {
                                            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", diff);
                                            logger.warn("已回灌EXEC_LIST差集,originSize={},skippedByWait={},回灌size(去重后)={},content={}",
                                                    execSnapshot.length,
                                                    execSnapshot.length - diff.length,
                                                    diff.length,
                                                    Arrays.toString(diff));
                                        } else {
                                            logger.warn("EXEC_LIST快照全部已在WAIT_LIST中，无需回灌,snapshot={}", Arrays.toString(execSnapshot));
                                        }
                                    }
                                } catch (Exception inner) {
                                    // A failure during restore is only logged. The user still sees
                                    // the rollback message below.
                                    logger.error("队列快照回灌失败，建议人工介入", inner);
                                }
                                getView().showErrorNotification(
                                        ResManager.loadKDString("恢复执行失败，已回滚队列状态，请稍后重试或联系管理员",
                                                "ProjectExeLogListPlugin_26", "eafc-collect"));
                            }
                        } else {
                            getView().showTipNotification(
                                    ResManager.loadKDString("没有需要恢复执行的任务", "ProjectExeLogListPlugin_15",
                                            "eafc-collect"));
                        }
                    } else {
                        getView().showTipNotification(
                                ResManager.loadKDString("恢复执行失败，请稍候再试", "ProjectExeLogListPlugin_24", "eafc-collect"));
                    }
                }
            }
        }
    }

    /**
     * Requeues or rechecks one archive log found by batch number. The status is captured before
     * VAR_11 is changed to VAR_10, so the branch below follows the stored status.
     */
    private void reRunSingle(String batchnum) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log",
                new QFilter[]{new QFilter("eafc_batch_num", "=", batchnum)});
        if (null != dynamicObject) {
            String logStatus = dynamicObject.getString("eafc_status");
            if (EafcArchiveLogConstant.Status.VAR_11.getValue().equals(logStatus)) {
                dynamicObject.set("eafc_status",
                        EafcArchiveLogConstant.Status.VAR_10.getValue());
            }
            String batchNo = dynamicObject.getString("eafc_batch_num");
            // The full request parameters come from fpy_request_param_tag as JSON. The reRun flag
            // is added as the string "true".
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(
                    dynamicObject.getString("fpy_request_param_tag"), Map.class);
            paramMap.put("reRun", "true");
            String requestParam = SerializationUtils.toJsonString(paramMap);
            // The display field keeps at most 100 characters plus "..."; for example, a
            // 150-character JSON becomes 103 characters, while the tag field keeps the full text.
            dynamicObject.set("fpy_request_param", requestParam.length() <= 100 ? requestParam :
                    requestParam.substring(0, 100) + "...");
            dynamicObject.set("fpy_request_param_tag", requestParam);
            // The record is saved before the batch lock is tried, so the flag and status change
            // persist even if the task is reported as still running.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // This lock is per batch and separate from the queue lock, so the same batch is not
            // started twice. It is released in the finally block only after it has been acquired.
            DLock dLock = DLock.create("startAnalysis-im-" + batchNo);
            if (dLock.tryLock()) {
                try {
                    logger.info("ProjectExeLogListPlugin归档通知参数:{}", paramMap);
                    FileHandleServiceImpl fileHandleService = new FileHandleServiceImpl();
                    // Statuses "7" and "8" rerun afterArchived on a pool thread that carries the
                    // request context, and failures there are only logged. Any other status is
                    // handed back to the scheduling task.
                    if ("7".equals(logStatus) || "8".equals(logStatus)) {
                        ThreadPools.executeOnceIncludeRequestContext(getPluginName(), () -> {
                            logger.info("开始重新执行四性检测，批次：{}，参数：{}", batchNo, paramMap);
                            try {
                                fileHandleService.afterArchived(paramMap);
                            } catch (Exception e) {
                                logger.info("重新执行四性检测失败，批次：{}， 错误信息：{}", batchNo, e);
                            }
                        });
                    } else {
                        // 从执行队列移除并加入等待队列，由定时任务重新调度
                        CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_exec_list",
                                dynamicObject.get("id") + "");
                        // 同时从冲突集合中移除
                        CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set",
                                ArchiveRequestTask.formatConflictValue(dynamicObject));
                        CacheHelper.addList(CacheDbEnum.EAFC,
                                "request_task_wait_list", dynamicObject.get("id") + "");
                    }
                } finally {
                    dLock.unlock();
                }
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("任务正在执行中，请勿重新执行", "ProjectExeLogListPlugin_25", "eafc-collect"));
            }
        }
    }

    /**
     * Rerun is allowed only for archive statuses other than VAR_4, VAR_3, VAR_0 and VAR_5. Any
     * non-archive status returns false.
     */
    private boolean checkReRun(DynamicObject dynamicObject) {
        return EafcImProjectExecLogConstant.ExecStatus.isArchive(dynamicObject.getString("eafc_exec_status")) &&
                !Arrays.asList(EafcImProjectExecLogConstant.ExecStatus.VAR_4.getValue(),
                        EafcImProjectExecLogConstant.ExecStatus.VAR_3.getValue(),
                        EafcImProjectExecLogConstant.ExecStatus.VAR_0.getValue(),
                        EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue())
                        .contains(dynamicObject.getString("eafc_exec_status"));
    }

    /**
     * 打开方案执行页面
     */
    private void openProjectExecPage() {
        // The form opens as a modal. Its close callback id routes the result to closedCallBack.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fpy_exec_collect");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(this, "project_exec_callback"));
        this.getView().showForm(fsp);
    }

    /**
     * 弹窗关闭回调事件
     *
     * @param e 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("project_exec_callback".equalsIgnoreCase(e.getActionId())) {
            // The list refreshes whether or not the form returned data. A null return only
            // refreshes; a map reports its description as success or error by errcode.
            this.getView().invokeOperation("refresh");
            Map<String, String> result = (Map<String, String>) e.getReturnData();
            if (null != result) {
                if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
                    getView().showSuccessNotification(result.get("description"));
                } else {
                    getView().showErrorNotification(result.get("description"));
                }
            }
        }
    }

    /**
     * 档案下载
     *
     * @param args
     */
    private void download(AfterDoOperationEventArgs args) {
        // Reads the first successful primary key, then finds the archive log by batch number. If
        // either lookup returns nothing, the user sees the failure message.
        DynamicObject currentObj = QueryServiceHelper.queryOne("eafc_im_project_exec_log",
                "eafc_batch_num",
                new QFilter[]{new QFilter("id", "=", args.getOperationResult().getSuccessPkIds().get(0))});
        if (null != currentObj) {
            DynamicObject archiveLog = QueryServiceHelper.queryOne("eafc_archive_log",
                    "id", new QFilter[]{new QFilter("eafc_batch_num", "=", currentObj.getString("eafc_batch_num"))});
            if (null != archiveLog) {
                createExportFileTask(archiveLog.get("id"));
                this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看",
                        "ProjectExeLogListPlugin_13", "eafc-collect"));
                return;
            }
        }
        this.getView().showErrorNotification(ResManager.loadKDString("下载元数据失败",
                "ProjectExeLogListPlugin_14", "eafc-collect"));
    }

    /**
     * Dispatches a realtime, concurrently runnable job as the current user under the page's
     * service app id. The job gets the archive log id and the operator id, and the returned task
     * id is appended to the page-cache list.
     */
    private String createExportFileTask(Object id) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_LOGID", id);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        String routeAppId = getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("receive_metadata_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(ReceiveMetadataDownloadTask.class.getName());
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        // Blank or missing cache text starts a new array; otherwise the stored JSON is parsed and
        // extended, so ids build up across downloads on the same page.
        String cacheStr = getCache(CACHE_DOWNLOAD_TASK_IDS);
        JSONArray jsonArray;
        if (StringUtils.isBlank(cacheStr)) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = JSONArray.parseArray(cacheStr);
        }
        jsonArray.add(taskId);
        putCache(CACHE_DOWNLOAD_TASK_IDS, jsonArray);
        return taskId;
    }

    /**
     * A blank key returns an empty string. A missing entry returns whatever the page cache yields,
     * which callers check with isBlank.
     */
    private String getCache(String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        }
        return this.getPageCache().get(key);
    }

    /**
     * Strings are stored as they are and Maps through fastjson. Anything else, including the
     * JSONArray from createExportFileTask (a List, not a Map), goes through SerializationUtils.
     */
    private void putCache(String key, Object value) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        if (value instanceof String) {
            getPageCache().put(key, (String) value);
        } else if (value instanceof Map) {
            getPageCache().put(key, JSONObject.toJSONString(value));
        } else {
            getPageCache().put(key, SerializationUtils.toJsonString(value));
        }
    }
}
