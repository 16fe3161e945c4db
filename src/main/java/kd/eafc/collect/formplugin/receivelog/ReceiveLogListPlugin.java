/*
 * Backs the list view of eafc_archive_log receive logs. It hides row operations by status, shows
 * the period column as year and month, and opens a detail list when a batch number is clicked. It
 * also dispatches download jobs and drives the rerun, stop and resume operations. Each of those
 * operations first shows a confirmation, and the work runs in confirmCallBack under the
 * distributed lock "ArchiveRequestTask_lock". The shared state is the set of EAFC cache queues:
 * request_task_exec_list, request_task_wait_list and request_task_conflict_wait_list, plus the
 * conflict exec and wait sets. reRunSingle, removeCache and the resume branch move log ids between
 * these queues.
 */
package kd.eafc.collect.formplugin.receivelog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.lang.Lang;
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
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReceiveLogListPlugin extends AbstractCommonListPlugin {
    private static Log logger = LogFactory.getLog(ReceiveLogListPlugin.class);
    /**
     * Page-cache key under which the ids of every download job dispatched from this page
     * accumulate as one JSON array string.
     */
    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String name = args.getFieldName();
        if (StringUtils.equals(name, "eafc_batch_num")) {
            // Cancelling the default hyperlink handling means a batch-number click only opens the
            // detail list built by showDetail.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The clicked row is found among the selected rows by matching its row key to the
            // clicked row index. Its primary key becomes the rowId handed to the detail list.
            ListSelectedRow listSelectedRow = billList.getSelectedRows().stream()
                    .filter(o -> o.getRowKey() == args.getRowIndex())
                    .findFirst()
                    .get();
            getView().showForm(showDetail(listSelectedRow.getPrimaryKeyValue()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Every key except download only validates and shows a confirmation here; the actual state
        // changes happen in confirmCallBack under the matching callback id.
        switch (operateKey) {
            case "download":
                // Only the first id in the operation's success list is passed on, so one download
                // job is created per operation.
                download(args.getOperationResult().getSuccessPkIds().get(0));
                break;
            case "rerun":
                reRun();
                break;
            case "stop":
                stop();
                break;
            case "batchrerun":
                // 批量重新执行
                batchReRun();
                break;
            case "continue":
                // 恢复执行
                continueRun();
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // For operation-column cells the format value is the list of column items, and visibility
        // is decided per row from that row's data.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("rerun".equalsIgnoreCase(operationColItem.getOperationKey())) {//重新执行
                    // Rerun is hidden when the request type is "2" or the status is "9". Otherwise
                    // it is hidden only when the request type is empty. For example, type "1" with
                    // status "3" stays visible, and an empty type with status "3" is hidden.
                    if (!"2".equals(rowData.get("fpy_request_type")) && !"9".equals(rowData.get("eafc_status"))) {
                        if (StringUtil.isEmpty(rowData.get("fpy_request_type"))) {//兼容历史数据不支持重新执行
                            operationColItem.setVisible(false);
                            continue;
                        }
                    }else{
                        operationColItem.setVisible(false);
                        continue;
                    }
                }
                if ("download".equalsIgnoreCase(operationColItem.getOperationKey())) {//下载
                    // Appending "" turns the status into text, so a null status becomes "null" and
                    // keeps the download item visible. Status "5" hides the item; status "9"
                    // leaves it visible.
                    if (Arrays.asList("4", "5", "6", "12", "10", "1").contains(rowData.get("eafc_status") + "")) {
                        operationColItem.setVisible(false);
                        continue;
                    }
                }
            }
        }
        ColumnDesc column = (ColumnDesc) e.getSource();
        // For the period column, the first format value is parsed and reformatted as year and
        // month. zh_CN uses the localized pattern and every other language uses yyyy-MM. Values of
        // three characters or fewer, or null, are left untouched.
        if (column != null && org.apache.commons.lang3.StringUtils.equals("eafc_period", column.getFieldKey())) {
            Object[] values = (Object[]) e.getFormatValue();
            if (values[0] != null && values[0].toString().length() > 3) {
                String parseTime = values[0].toString();
                String format = "yyyy-MM";
                if (RequestContext.get().getLang() == Lang.zh_CN) {
                    format = ResManager.loadKDString("yyyy年MM月", "ReceiveLogListPlugin_0", "eafc-collect");
                }
                values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), new Object[]{format});
            }
        }
    }

    /**
     * Builds the parameters for the eafc_archive_detail_log list in a new main tab without a
     * title. The row id lets the detail list work from the clicked log, and the id of this list's
     * bill form is passed as HAS_RIGHT_PERM_ENTITY.
     */
    private ListShowParameter showDetail(Object rowId) {
        String entityId = ((BillList) this.getView().getControl("billlistap")).getBillFormId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setHasRight(true);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_archive_detail_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("rowId", rowId);
        listShowParameter.setCustomParam("CUS_IS_NO_USE_PERM", true);
        listShowParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityId);
        listShowParameter.setCustomParam("EAFC_NEW_FORM_IS_NOT_FOCUS_ORG", Boolean.TRUE.toString());
        listShowParameter.setShowTitle(false);
        return listShowParameter;
    }

    private void download(Object id) {
        // The success notification is shown right after dispatch; the returned job id is not
        // checked here.
        createExportFileTask(id);
        getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "ReceiveLogListPlugin_1", "eafc-collect"));
    }

    /**
     * Builds a realtime schedule job that runs as the current user and is routed to this form's
     * service app. Its parameters are the log id and the operator id. The job's task id is
     * returned and also recorded in the page cache.
     */
    private String createExportFileTask(Object id) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        // 构造task参数
        taskParams.put("PARAM_LOGID", id);
        //操作人
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        //获取路由服务
        String routeAppId = getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("receive_metadata_download_task");//固定单号
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(ReceiveMetadataDownloadTask.class.getName());
        // Concurrent running is enabled because every download job shares the fixed number
        // receive_metadata_download_task, and several may run together.
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        // This is a read-modify-write of the page cache: parse the existing array or start an
        // empty one, append the new id, and store the array again. A JSONArray is neither a String
        // nor a Map, so putCache serializes it through SerializationUtils.
        String cacheStr = getCache(CACHE_DOWNLOAD_TASK_IDS);
        JSONArray jsonArray = StringUtils.isBlank(cacheStr) ? new JSONArray() : JSONArray.parseArray(cacheStr);
        jsonArray.add(taskId);
        putCache(CACHE_DOWNLOAD_TASK_IDS, jsonArray);
        return taskId;
    }

    private void reRun() {
        // Only asks for confirmation. The "rerun_callback" branch reruns the row that is current
        // at the moment the user confirms.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("rerun_callback", this);
        this.getView().showConfirm(ResManager.loadKDString("重新执行适用于任务异常中断的的情况，请确认是否要重新执行？", "ReceiveLogListPlugin_2", "eafc-collect"), MessageBoxOptions.YesNo, callBackListener);
    }

    private void batchReRun() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        // 存在已完成或退回成功的记录时直接提示返回
        boolean exists = QueryServiceHelper.exists("eafc_archive_log", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_status", "in", Arrays.asList(EafcArchiveLogConstant.Status.VAR_9.getValue(), EafcArchiveLogConstant.Status.VAR_5.getValue()))});
        if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("不能选择接收状态为【已完成】或【退回成功】的记录", "ReceiveLogListPlugin_10", "eafc-collect"));
            return;
        }

        // A second check rejects the batch when any selected row has an empty request type,
        // matching the rule that hides rerun for such rows in packageData.
        exists = QueryServiceHelper.exists("eafc_archive_log", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("fpy_request_type", "=", "")});
        if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("历史数据不支持重新执行", "ReceiveLogListPlugin_11", "eafc-collect"));
            return;
        }

        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("batch_rerun_callback", this);
        this.getView().showConfirm(ResManager.loadKDString("重新执行适用于任务异常中断的的情况，请确认是否要重新执行？", "ReceiveLogListPlugin_12", "eafc-collect"), MessageBoxOptions.YesNo, callBackListener);
    }

    private void continueRun() {
        // An empty exec queue means nothing can be resumed, so no confirmation is shown.
        if(CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list") ==0){
            this.getView().showTipNotification(ResManager.loadKDString("没有需要恢复执行的任务", "ReceiveLogListPlugin_13", "eafc-collect"));
            return;
        }
        List<String> execList = Arrays.asList(CacheHelper.getList(CacheDbEnum.EAFC, "request_task_exec_list"));
        // Counts the logs in the exec queue that are still in status VAR_1, VAR_7 or VAR_4 and not
        // from source system "2". This is the same rule the "continue_run_callback" branch uses
        // when it rebuilds the queues.
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_archive_log","eafc_batch_num" ,new QFilter[]{new QFilter("id", "in", execList.stream().map(Long::parseLong).toArray()), new QFilter("eafc_status", "in", new String[]{EafcArchiveLogConstant.Status.VAR_1.getValue(), EafcArchiveLogConstant.Status.VAR_7.getValue(), EafcArchiveLogConstant.Status.VAR_4.getValue()}),new QFilter("eafc_source_system", "!=", "2")});
        if(query.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("没有需要恢复执行的任务", "ReceiveLogListPlugin_13", "eafc-collect"));
            return;
        }
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("continue_run_callback", this);
        // The message reads prefix, count, then suffix. The detail text lists one localized "batch
        // number" line per matching log, separated by blank lines.
        this.getView().showConfirm(ResManager.loadKDString("以下", "ReceiveLogListPlugin_14", "eafc-collect")+query.size()+ResManager.loadKDString("条任务将恢复执行，请确认是否要继续执行？", "ReceiveLogListPlugin_15", "eafc-collect"),query.stream().map(dynamicObject -> String.format(ResManager.loadKDString("任务批次号:%s", "ReceiveLogListPlugin_16", "eafc-collect"), dynamicObject.getString("eafc_batch_num"))).collect(Collectors.joining("\n\n")), MessageBoxOptions.YesNo, ConfirmTypes.Default,callBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if ("rerun_callback".equals(callBackId)) {//单条重新执行
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                try(DLock lock = DLock.create("ArchiveRequestTask_lock")){
                    if (lock.tryLock()) {
                        // Uses the current selected row of the list, so the single rerun targets
                        // one log even when several rows are selected.
                        ListSelectedRow currentSelectedRowInfo = ((IListView)this.getView()).getCurrentSelectedRowInfo();
                        this.reRunSingle(currentSelectedRowInfo.getPrimaryKeyValue());
                        this.getView().showSuccessNotification(ResManager.loadKDString("重新执行中", "ReceiveLogListPlugin_17", "eafc-collect"));
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("重新执行失败，请稍候再试", "ReceiveLogListPlugin_18", "eafc-collect"));
                    }
                }

            }
        }else if ("stop_callback".equals(callBackId)) {//终止任务
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                try(DLock lock = DLock.create("ArchiveRequestTask_lock")){
                    if (lock.tryLock()) {
                        // Every selected log is loaded and set to status VAR_11, and all of them
                        // are saved in one saveOperate call.
                        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                        List<DynamicObject> dynamicObjects = Lists.newArrayList();
                        for (ListSelectedRow selectedRow : selectedRows) {
                            Object pkValue = selectedRow.getPrimaryKeyValue();
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_log");
                            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_11.getValue());
                            dynamicObjects.add(dynamicObject);
                        }
                        OperationResult operationResult = SaveServiceHelper.saveOperate("eafc_archive_log", dynamicObjects.toArray(new DynamicObject[0]), OperateOption.create());
                        List<Object> successPkIds = operationResult.getSuccessPkIds();
                        // Only ids that saved successfully are taken out of the cache queues. If
                        // some saves fail, those ids stay queued, the list still refreshes, and
                        // the failure tip is shown because isSuccess is false.
                        for (Object pkId : successPkIds) {
                            removeCache(pkId);
                        }
                        BillList billlistap = this.getView().getControl("billlistap");
                        billlistap.refresh();
                        if (operationResult.isSuccess()) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("终止任务成功", "ReceiveLogListPlugin_19", "eafc-collect"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("终止任务失败，请稍候再试", "ReceiveLogListPlugin_20", "eafc-collect"));
                        }
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("终止任务失败，请稍候再试", "ReceiveLogListPlugin_20", "eafc-collect"));
                    }
                }
            }
        }else if ("batch_rerun_callback".equals(callBackId)) {//批量重新执行
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                try(DLock lock = DLock.create("ArchiveRequestTask_lock")){
                    if (lock.tryLock()) {
                        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                        // The selected ids are queried again ordered by id, so reruns go in
                        // ascending id order. Ids with no stored log are skipped.
                        DynamicObjectCollection query = QueryServiceHelper.query("eafc_archive_log","id" ,new QFilter[]{new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray())},"id",-1);
                        // Each reRunSingle call takes its own per-batch lock. A row whose batch is
                        // busy produces its own notice, and the loop carries on with the remaining
                        // rows.
                        query.forEach(obj ->this.reRunSingle(obj.get("id")));
                        this.getView().showSuccessNotification(ResManager.loadKDString("重新执行中", "ReceiveLogListPlugin_17", "eafc-collect"));
                        this.getView().updateView("billlistap");
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("重新执行失败，请稍候再试", "ReceiveLogListPlugin_18", "eafc-collect"));
                    }

                }

            }
        }else if("continue_run_callback".equals(callBackId)){//恢复任务执行 重新注册到等待队列中
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                try(DLock lock = DLock.create("ArchiveRequestTask_lock")){
                    if (lock.tryLock()) {
                        // The exec queue length is checked again inside the lock, because another
                        // node may have emptied it since the confirmation was shown.
                        if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list") > 0) {
                            //保存原始状态
                            String[] execSnapshot = CacheHelper.getList(CacheDbEnum.EAFC,
                                    "request_task_exec_list");
                            String[] conflictWaitSnapshot = CacheHelper.getList(CacheDbEnum.EAFC,
                                    "request_task_conflict_wait_list");
                            String[] waitSnapshot = CacheHelper.getList(CacheDbEnum.EAFC,
                                    "request_task_wait_list");
                            // All snapshots are taken before any queue is cleared, so the catch
                            // block can put back entries that were already removed when the
                            // failure happened.
                            try {
                                // The new wait list is built in this order: resumable exec ids,
                                // then the conflict-wait snapshot, then the old wait snapshot.
                                List<String> waitList = Lists.newArrayListWithExpectedSize(10);
                                List<String> execList = Lists.newArrayList(Arrays.asList(execSnapshot));
                                //状态不属于待恢复范围的不再入队列
                                execList.removeIf(logId -> QueryServiceHelper.exists("eafc_archive_log", new QFilter[]{new QFilter("id", "=", Long.parseLong(logId)), new QFilter("eafc_status", "not in", new String[]{EafcArchiveLogConstant.Status.VAR_1.getValue(), EafcArchiveLogConstant.Status.VAR_7.getValue(), EafcArchiveLogConstant.Status.VAR_4.getValue()})})
                                );
                                //如果是导入的 保持现在的状态不恢复执行
                                List<String> imExecList = execList.stream().filter(logId -> QueryServiceHelper.exists("eafc_archive_log", new QFilter[]{new QFilter("id", "=", Long.parseLong(logId)), new QFilter("eafc_source_system", "=", "2")})).collect(Collectors.toList());
                                execList.removeAll(imExecList);
                                waitList.addAll(execList);
                                if (conflictWaitSnapshot != null && conflictWaitSnapshot.length > 0) {
                                    waitList.addAll(Arrays.asList(conflictWaitSnapshot));
                                    // Each source list is cleared only after its contents have
                                    // been copied into waitList. The snapshots taken above still
                                    // hold them for the catch block.
                                    CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_conflict_wait_list");
                                }
                                if (waitSnapshot != null && waitSnapshot.length > 0) {
                                    waitList.addAll(Arrays.asList(waitSnapshot));
                                    CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
                                }
                                // ── 去重防护：防止重复logId重入队列 ──
                                LinkedHashSet<String> dedup = new LinkedHashSet<>(waitList);
                                if (dedup.size() < waitList.size()) {
                                    logger.warn("continue_run_callback重排时检测到重复logId,原size={},去重后size={}",
                                            waitList.size(), dedup.size());
                                }
                                if (dedup.size() > 0) {
                                    CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", dedup.toArray(new String[0]));

                                }
                                // Both conflict sets and the exec list are cleared. Afterwards the
                                // exec list and conflict exec set hold only the imported ids, and
                                // every resumable task sits in the wait list.
                                CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_wait_set");
                                CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_exec_list");
                                CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
                                if (imExecList.size() > 0) {
                                    CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", imExecList.toArray(new String[0]));
                                    // Each imported log is reloaded so that
                                    // ArchiveRequestTask.formatConflictValue can rebuild the
                                    // conflict-set entry removeCache would later remove.
                                    CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set", imExecList.stream().map(logId -> {
                                        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(logId), "eafc_archive_log");
                                        return ArchiveRequestTask.formatConflictValue(logObj);
                                    }).toArray(String[]::new));
                                }
                                this.getView().showSuccessNotification(ResManager.loadKDString("恢复执行中", "ReceiveLogListPlugin_21", "eafc-collect"));
                                this.getView().updateView("billlistap");
                            } catch (Exception t) {
                                // ── 回滚防护：防止异常导致任务丢失，按快照回灌队列 ──
                                logger.error("continue_run_callback 队列重排异常，开始回灌原始快照", t);
                                try {
                                    // 预加载WAIT_LIST当前内容
                                    String[] currentWait = CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list");
                                    // The wait list is read once here, refilled from its snapshot
                                    // if empty, and both diffs below are computed against the result.
                                    Set<String> waitSet = (currentWait == null) ? new HashSet<String>() : new HashSet<>(Arrays.asList(currentWait));
                                    if ((currentWait == null || currentWait.length == 0)
                                            && waitSnapshot != null && waitSnapshot.length > 0) {
                                        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", waitSnapshot);
                                        waitSet.addAll(Arrays.asList(waitSnapshot));
                                    }
                                    // The conflict-wait list is restored only if it is empty now,
                                    // and only with snapshot ids not in waitSet. Example: wait
                                    // snapshot [c] and conflict snapshot [b,c], with a failure
                                    // after both lists were cleared. The wait list is refilled
                                    // with [c], and only [b] goes back to conflict-wait.
                                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_conflict_wait_list") == 0
                                            && conflictWaitSnapshot != null && conflictWaitSnapshot.length > 0) {
                                        LinkedHashSet<String> diffSet = new LinkedHashSet<>();
                                        for (String id : conflictWaitSnapshot) {
                                            if (!waitSet.contains(id)) {
                                                diffSet.add(id);
                                            }
                                        }
                                        String[] diff = diffSet.toArray(new String[0]);
                                        if (diff.length > 0) {
                                            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_conflict_wait_list", diff);
                                            logger.warn("已回灌CONFLICT_WAIT_LIST差集,originSize={},skippedByWait={},回灌size(去重后)={},content={}",
                                                    conflictWaitSnapshot.length, conflictWaitSnapshot.length - diff.length, diff.length, Arrays.toString(diff));
                                        } else {
                                            logger.warn("CONFLICT_WAIT_LIST快照全部已在WAIT_LIST中，无需回灌,snapshot={}", Arrays.toString(conflictWaitSnapshot));
                                        }
                                    }
                                    // The exec list is restored under the same rule. An exec id
                                    // that the rebuild already moved into the wait list is not put
                                    // back into exec, so it never ends up in both queues.
                                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list") == 0
                                            && execSnapshot != null && execSnapshot.length > 0) {
                                        LinkedHashSet<String> diffSet = new LinkedHashSet<>();
                                        for (String id : execSnapshot) {
                                            if (!waitSet.contains(id)) {
                                                diffSet.add(id);
                                            }
                                        }
                                        String[] diff = diffSet.toArray(new String[0]);
                                        if (diff.length > 0) {
                                            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", diff);
                                            logger.warn("已回灌EXEC_LIST差集,originSize={},skippedByWait={},回灌size(去重后)={},content={}",
                                                    execSnapshot.length, execSnapshot.length - diff.length, diff.length, Arrays.toString(diff));
                                        } else {
                                            logger.warn("EXEC_LIST快照全部已在WAIT_LIST中，无需回灌,snapshot={}", Arrays.toString(execSnapshot));
                                        }
                                    }
                                } catch (Exception inner) {
                                    logger.error("队列快照回灌失败，建议人工介入", inner);
                                }
                                this.getView().showErrorNotification(
                                        ResManager.loadKDString("恢复执行失败，已回滚队列状态，请稍后重试或联系管理员", "ReceiveLogListPlugin_9", "eafc-collect"));
                            }
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("没有需要恢复执行的任务", "ReceiveLogListPlugin_13", "eafc-collect"));
                        }
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("恢复执行失败，请稍候再试", "ReceiveLogListPlugin_22", "eafc-collect"));
                    }

                }

            }
        }
    }

    /**
     * 重新执行　重新注册到等待队列中
     * @param id
     */
    private void reRunSingle(Object id) {
        // Persists the reset before any lock is tried. The new status is VAR_10 for request type
        // FpyRequestType VAR_1 and VAR_12 for any other type. Progress and description are reset
        // unless the old status was "7" or "8".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_archive_log");
        String logStatus = dynamicObject.getString("eafc_status");
        String requestType = dynamicObject.getString("fpy_request_type");
        dynamicObject.set("eafc_status",EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue().equals(requestType) ? EafcArchiveLogConstant.Status.VAR_10.getValue() : EafcArchiveLogConstant.Status.VAR_12.getValue());
        if(!"7".equals(logStatus) && !"8".equals(logStatus)){
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_desc", "");
        }
        String batchNo = dynamicObject.getString("eafc_batch_num");
        // The stored request parameters gain reRun=true. The display field keeps at most 100
        // characters plus "...": for example, a 130-character JSON string is stored as its first
        // 100 characters followed by "...", 103 in all. The tag field keeps the full JSON.
        Map<String, Object> paramMap =  SerializationUtils.fromJsonString(dynamicObject.getString("fpy_request_param_tag"), Map.class);
        paramMap.put("reRun", "true");
        String requestParam = SerializationUtils.toJsonString(paramMap);
        dynamicObject.set("fpy_request_param", requestParam.length() <=100 ? requestParam : requestParam.substring(0,100) + "...");
        dynamicObject.set("fpy_request_param_tag", requestParam);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // A per-batch lock keeps two reruns of the same batch from overlapping. When it is already
        // held, only a notice is shown, but the save above has already happened.
        DLock dLock = DLock.create("startAnalysis-" + batchNo);
        if (dLock.tryLock()) {
            try {
                logger.info("ReceiveLogListPlugin归档通知参数:{}", paramMap);
                FileHandleServiceImpl fileHandleService = new FileHandleServiceImpl();
                // Logs previously in status "7" or "8" rerun the post-archive step asynchronously
                // on a thread that carries the request context. Failures there are only logged.
                // The lock is released in finally right after the job is submitted, not when it
                // finishes.
                if("7".equals(logStatus) || "8".equals(logStatus)) {
                    ThreadPools.executeOnceIncludeRequestContext(getPluginName(), () -> {
                        logger.info("开始重新执行四性检测，批次：{}，参数：{}", batchNo, paramMap);
                        try {
                            fileHandleService.afterArchived(paramMap);
                        } catch (Exception e) {
                            logger.info("重新执行四性检测失败，批次：{}， 错误信息：{}", batchNo, e);
                        }
                    });
                }else{
                    // Any other log is first taken out of whichever queue currently holds it, then
                    // appended to the wait list, so the id appears in one queue only.
                    removeCache(id);
                    CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", id+"");
                }
            } finally {
                dLock.unlock();
            }
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("任务正在执行中，请勿重新执行", "ReceiveLogListPlugin_23", "eafc-collect"));
        }
    }

    private void stop() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        // Each selected log is loaded one by one. The first one in status VAR_5 or VAR_9 stops the
        // operation with a tip before any confirmation is shown.
        for (ListSelectedRow selectedRow : selectedRows) {
            Object pkValue = selectedRow.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_log");
            if (Arrays.asList(EafcArchiveLogConstant.Status.VAR_5.getValue(), EafcArchiveLogConstant.Status.VAR_9.getValue()).contains(dynamicObject.getString("eafc_status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("接收状态为【已完成】或【退回成功】的数据无法终止", "ReceiveLogListPlugin_24", "eafc-collect"));
                return;
            }
        }
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("stop_callback", this);
        this.getView().showConfirm(ResManager.loadKDString("终止后的任务不可恢复，请确认是否要终止任务？", "ReceiveLogListPlugin_8", "eafc-collect"), MessageBoxOptions.YesNo, callBackListener);
    }

    /**
     * A blank key yields "". Otherwise the page-cache value is returned, which may be null, and
     * callers test it with isBlank.
     */
    private String getCache(String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        } else {
            return this.getPageCache().get(key);
        }
    }

    /**
     * Strings are stored as they are, Maps go through fastjson, and anything else goes through
     * SerializationUtils. A blank key stores nothing.
     */
    private void putCache(String key, Object value) {
        if (StringUtils.isBlank(key)) {
            return;
        } else {
            if (value instanceof String) {
                this.getPageCache().put(key, (String) value);
            } else if (value instanceof Map) {
                this.getPageCache().put(key, JSONObject.toJSONString(value));
            } else {
                this.getPageCache().put(key, SerializationUtils.toJsonString(value));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        List<QFilter> periodFilters = filters.stream().filter(k -> org.apache.commons.lang3.StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            // Each period filter value is moved to day 1 of its month. Only the day field changes,
            // so the time of day carried by the value stays as it was.
            for (QFilter filterItem : periodFilters) {
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date firstDayOfMonth = calendar.getTime();
                filterItem.__setValue(firstDayOfMonth);
            }
        }
        // Every list query excludes source system "2" and, when eafc_im_system has any records
        // with a nonzero id, the names of all those systems.
        filters.add(new QFilter("eafc_source_system", "!=", "2"));
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache("eafc_im_system", new QFilter[]{new QFilter("id", "!=", 0L)});
        if (systemMap.size() > 0) {
            filters.add(new QFilter("eafc_source_system", "not in", systemMap.values().stream().map(system -> system.getString("name")).toArray()));
        }
    }

    /**
     * 从执行队列/等待队列中删除指定日志 id
     */
    public static void removeCache(Object pkId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_archive_log");
        // Only one queue is touched per call. It checks the exec list first, then the
        // conflict-wait list, and removes the matching conflict-set value. An id present in both
        // the exec and wait lists loses only its exec entry.
        if(CacheHelper.isListMember(CacheDbEnum.EAFC, "request_task_exec_list", pkId.toString())){
            // 从执行列表和执行set中删除
            CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_exec_list", pkId.toString());
            //冲突值也需要删除对应的冲突set
            CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(dynamicObject));
        }else if(CacheHelper.isListMember(CacheDbEnum.EAFC, "request_task_conflict_wait_list", pkId.toString())){
            CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_conflict_wait_list", pkId.toString());
            CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_wait_set", ArchiveRequestTask.formatConflictValue(dynamicObject));
        }else{
            // The wait-list removal is attempted without a membership check, and the log line is
            // written whether or not the id was present.
            CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_wait_list", pkId.toString());
            logger.info("ReceiveLogListPlugin从等待队列中删除任务：{}", pkId.toString());
        }
    }

}
