/*
 * Drives the "eafc_im_project_exec_log" list through Host and checks what its operations do to
 * saved execution logs, archive logs and the cache lists WAIT and EXEC. Every test starts with an
 * empty Store, empty request lists, and a fresh SourceSystem and Integration; @AfterEach clears
 * the hold and closes the source. log and archiveLog save rows that share a batch number, which is
 * how an operation on an execution log reaches the archive logs of that batch. status reads the
 * stored row again instead of the object the test still holds.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.common.Rows.behindTheLicenceCheck;
import static kd.eafc.collect.formplugin.integrate.Rows.await;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.Host;
import standin.SourceSystem;
import standin.Store;

/** The execution-log list of the integration monitor and what its operations do to the logs and the request queues. */
class ProjectExeLogListTest {
    /**
     * These are cache list names shared with the code under test; request entries are stored in
     * them as primary keys in string form.
     */
    private static final String WAIT = "request_task_wait_list";
    private static final String EXEC = "request_task_exec_list";
    private SourceSystem source;
    private Integration it;

    @BeforeEach
    void rows() {
        Store.reset();
        // The conflict wait list is cleared as well, so all three lists start empty in every test.
        for (String list : new String[]{WAIT, EXEC, "request_task_conflict_wait_list"}) {
            CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, list);
        }
        source = SourceSystem.start();
        it = new Integration(source);
    }

    @AfterEach
    void stop() {
        // The latch set by the stop-task test is dropped before the source is closed.
        source.hold = null;
        source.close();
    }

    private DynamicObject log(String batch, String status, int success) {
        // Every log shares the integration's project, content, org, book and period; only the
        // batch, status and success count differ.
        return save("eafc_im_project_exec_log", "eafc_batch_num", batch, "eafc_exec_status", status, "eafc_sucess_count", success,
                "eafc_project", it.project, "eafc_content", it.content, "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_period", it.period);
    }

    private DynamicObject archiveLog(String batch, String status) {
        // The request tag carries the batch as JSON; for batch "B1" it is {"batchNumber":"B1"},
        // which is how the operations find the archive logs of a batch.
        return save("eafc_archive_log", "eafc_batch_num", batch, "eafc_status", status, "eafc_source_system", "2",
                "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_period", new java.util.Date(),
                "fpy_request_param_tag", "{\"batchNumber\":\"" + batch + "\"}");
    }

    private static ListView list(Object... selected) {
        // A null parameter map opens the plain list, with no LOG_TYPE.
        ListView list = behindTheLicenceCheck("eafc_im_project_exec_log", null);
        Host.selectRows(list, selected);
        return list;
    }

    private static ListView confirmed(String operation, Object... selected) {
        ListView list = list(selected);
        Host.operate(list, operation, OperateOption.create());
        // Yes is answered after the operation, for operations that ask before acting.
        Host.answerConfirm(list, MessageBoxResult.Yes);
        return list;
    }

    private static String status(DynamicObject log) {
        // The status lives in eafc_status on archive logs and in eafc_exec_status on execution
        // logs, so the field is chosen by entity name.
        return Store.get(log.getDataEntityType().getName(), log.getPkValue()).getString(
                log.getDataEntityType().getName().equals("eafc_archive_log") ? "eafc_status" : "eafc_exec_status");
    }

    @Test
    void deleteLogsHideCollectAndEachRowShowsTheOperationsOfItsStatus() {
        log("B1", "0", 2);
        log("B2", "14", 0);
        // With LOG_TYPE DELETE the collect and delete buttons are hidden.
        ListView list = behindTheLicenceCheck("eafc_im_project_exec_log", Map.of("LOG_TYPE", "DELETE"));
        assertFalse(list.visible.get("fpy_collect"));
        assertFalse(list.visible.get("fpy_delete"));
        // Each row gets its own operations: the status "0" row shows viewsublog and markfail, and
        // the status "14" row shows rerun and download.
        assertEquals(List.of(List.of("viewsublog", "markfail"), List.of("rerun", "download")), Host.showColumn(list, "operationcolumnap"));
    }

    @Test
    void batchLinkAndViewSubLogOpenTheSubLogsOfTheRow() {
        DynamicObject log = log("B1", "0", 1);
        ListView list = list();
        // The log has no sub logs yet, so the batch link only gives a message.
        Host.hyperLinkClick(list, "billlistap", "eafc_batch_num", 0);
        assertEquals("无方案执行明细日志", list.lastNotification());

        // A sub log belongs to its log through eafc_pro_logid holding the log's key.
        save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", log.getPkValue(), "eafc_billid", "V1");
        Host.hyperLinkClick(list, "billlistap", "eafc_batch_num", 0);
        Host.operate(list, "viewsublog", OperateOption.create());
        // The batch link and viewsublog each show a form, so there are two; the second is the
        // sub-log list, which holds one row.
        assertEquals(2, list.shownForms.size());
        ListShowParameter shown = (ListShowParameter) list.shownForms.get(1);
        assertEquals("eafc_im_proj_exec_sub_log", shown.getBillFormId());
        assertEquals(1, ((ListView) Host.openShown(list, "eafc_im_proj_exec_sub_log")).rows.size());
    }

    @Test
    void execDeleteReversesTheArchivedBatchOfADoneLog() {
        DynamicObject open = log("B0", "0", 1);
        DynamicObject done = log("B1", "5", 1);
        save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", done.getPkValue(), "eafc_project", it.project, "eafc_content", it.content,
                "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_period", it.period, "eafc_billid", "V1", "eafc_status", "0");
        ListView list = list(open.getPkValue());
        Host.operate(list, "execdelete", OperateOption.create());
        // A log at status "0" is refused by execdelete.
        assertEquals("只能选择“已完成”的执行日志！", list.lastNotification());
        Host.selectRows(list, done.getPkValue());
        Host.operate(list, "execdelete", OperateOption.create());
        // A log at status "5" is accepted, but batch B1 has no archive log yet, so there is
        // nothing to reverse.
        assertEquals("没有要反归档的数据！", list.lastNotification());

        // An archive log of batch B1 at status "9" is what gives execdelete something to reverse.
        archiveLog("B1", "9");
        list = confirmed("execdelete", done.getPkValue());
        assertEquals("操作成功", list.lastNotification());
        // Index 2 is the reverse log the operation created, after the logs saved as open and done.
        DynamicObject reverse = Store.select("eafc_im_project_exec_log", null).get(2);
        assertEquals(1, reverse.getInt("eafc_total_count"));
        // The reverse run may already have moved on, so status 6, 10 or 11 is accepted, and the
        // actual value is shown on failure.
        assertTrue(List.of("6", "10", "11").contains(reverse.getString("eafc_exec_status")), reverse.getString("eafc_exec_status"));
        // The second archive log is the reverse request, with request type "2".
        assertEquals("2", Store.select("eafc_archive_log", null).get(1).getString("fpy_request_type"));
    }

    @Test
    void markFailStopsTheArchiveLogsOfTheBatchAndFailsItsReverseLogs() {
        DynamicObject parsed = log("B0", "2", 0);
        // markfail on the B0 log at status "2" is never confirmed; the final assertion shows the
        // log keeps that status.
        Host.operate(list(parsed.getPkValue()), "markfail", OperateOption.create());
        DynamicObject collecting = log("B1", "3", 0);
        DynamicObject reversing = log("B1", "7", 0);
        ListView list = list(collecting.getPkValue());
        // markfail on the B1 log asks first; after Yes that log becomes "1" and the other B1 log,
        // at status "7", becomes "10", while B0 is untouched.
        Host.operate(list, "markfail", OperateOption.create());
        assertEquals("终止后，任务将停止运行，是否继续执行终止操作？", list.confirms.get(0).message);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("1", status(collecting));
        assertEquals("10", status(reversing));
        assertEquals("2", status(parsed));
    }

    @Test
    void stopTaskStopsAnArchivingBatchAndTakesItsRequestOffTheQueue() {
        DynamicObject done = log("B0", "5", 0);
        ListView refused = list(done.getPkValue());
        // A log at status "5" is refused by stoptask.
        Host.operate(refused, "stoptask", OperateOption.create());
        assertEquals("不能选择“已完成”或“退回成功”的执行日志！", refused.lastNotification());

        DynamicObject archiving = log("B1", "13", 1);
        DynamicObject request = archiveLog("B1", "1");
        // The request is queued in WAIT by its key; stoptask must take it off the queue and set
        // the archive log to "11" and the execution log to "16".
        CacheHelper.addList(CacheDbEnum.EAFC, WAIT, request.getPkValue().toString());
        confirmed("stoptask", archiving.getPkValue());
        assertEquals("16", status(archiving));
        assertEquals("11", status(request));
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, WAIT));
    }

    @Test
    void stopTaskStopsARunningCollectionAfterItsCurrentPage() {
        // A page size of 1 makes each list call return a single record, putting a page boundary
        // between V1 and V2.
        kd.eafc.collect.common.Rows.config("integrate_request_page_size", "1");
        it.source("5", "/status");
        source.records.add(Integration.voucher(source, "V1", it.period));
        source.records.add(Integration.voucher(source, "V2", it.period));
        // The latch makes the source hold its list call until it is counted down.
        source.hold = new CountDownLatch(1);
        // The test's request context is captured here and set in the new thread, so the run
        // executes under the same context.
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        new Thread(() -> {
            // the run goes on while the source holds its list call, whether the host pools run tasks apart or in line
            kd.bos.context.RequestContext.set(context);
            ProjectService.getInstance().execute(it.project.getPkValue());
        }).start();
        // One request having arrived means the run is blocked inside its first page.
        await(() -> source.requests.size() == 1);

        DynamicObject log = Store.select("eafc_im_project_exec_log", null).get(0);
        // The stop is confirmed while the first page is held, and the page is released only
        // afterwards.
        confirmed("stoptask", log.getPkValue());
        source.hold.countDown();

        await(() -> !source.pushed.isEmpty());
        assertEquals("5", status(log));
        // Only one list call was made, so the run stopped after its current page and never fetched
        // V2.
        assertEquals(1, source.requests.stream().filter(r -> r.startsWith("POST /list")).count());
        // The push back to the source reports V1 with reverseStatus 2002.
        assertEquals("V1", source.pushed.get(0).getJSONArray("request").getJSONObject(0).getString("billId"));
        assertEquals("2002", source.pushed.get(0).getJSONArray("request").getJSONObject(0).getString("reverseStatus"));
    }

    @Test
    void rerunRequeuesTheBatchesArchiveRequest() {
        DynamicObject collecting = log("B0", "3", 0);
        // batchrerun refuses the log at status "3" even after confirming.
        ListView refused = confirmed("batchrerun", collecting.getPkValue());
        assertEquals("存在不支持重新执行的任务状态", refused.lastNotification());

        DynamicObject stopped = log("B1", "16", 1);
        DynamicObject request = archiveLog("B1", "11");
        // The request sits in EXEC; rerun must remove it from EXEC, put it into WAIT, set it to
        // "10" and add "reRun":"true" to its tag.
        CacheHelper.addList(CacheDbEnum.EAFC, EXEC, request.getPkValue().toString());
        assertEquals("重新执行中", confirmed("rerun", stopped.getPkValue()).lastNotification());
        assertEquals("10", status(request));
        assertTrue(Store.get("eafc_archive_log", request.getPkValue()).getString("fpy_request_param_tag").contains("\"reRun\":\"true\""));
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, EXEC));
        assertArrayEquals(new String[]{request.getPkValue().toString()}, CacheHelper.getList(CacheDbEnum.EAFC, WAIT));
    }

    @Test
    void continueMovesTheIntegrationRequestsOfTheExecQueueBackToWaiting() {
        ListView list = list();
        // With EXEC empty there is nothing to resume, so only a message is shown.
        Host.operate(list, "continue", OperateOption.create());
        assertEquals("没有需要恢复执行的任务", list.lastNotification());

        DynamicObject request = archiveLog("B1", "1");
        CacheHelper.addList(CacheDbEnum.EAFC, EXEC, request.getPkValue().toString());
        // WAIT already holds "7"; the resumed request goes in ahead of it, so WAIT ends as the
        // request's key followed by "7".
        CacheHelper.addList(CacheDbEnum.EAFC, WAIT, "7");
        Host.operate(list, "continue", OperateOption.create());
        // The confirmation counts one task, which is the single request in EXEC.
        assertTrue(list.confirms.get(0).message.startsWith("以下1条任务将恢复执行"));
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("恢复执行中", list.lastNotification());
        assertArrayEquals(new String[]{request.getPkValue().toString(), "7"}, CacheHelper.getList(CacheDbEnum.EAFC, WAIT));
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, EXEC));
    }

    @Test
    void downloadDispatchesTheMetadataDownloadOfTheBatch() {
        DynamicObject log = log("B1", "14", 1);
        ListView list = list(log.getPkValue());
        Host.operate(list, "download", OperateOption.create());
        // Batch B1 has no archive log yet, so the metadata download fails.
        assertEquals("下载元数据失败", list.lastNotification());

        DynamicObject request = archiveLog("B1", "9");
        Host.operate(list, "download", OperateOption.create());
        assertEquals("下载任务创建成功，用户可进入档案管理-下载管理下可查看", list.lastNotification());
        // The dispatched job receives the archive log's key as PARAM_LOGID.
        assertEquals(request.getPkValue(), ScheduleServiceHelper.dispatched().get(0).getParams().get("PARAM_LOGID"));
    }

    @Test
    void execCollectRunsTheChosenProjectsForTheChosenOrgsAndPeriods() {
        // A monthly period for the current month lets the dialog default its end period to it.
        DynamicObject type = save("fpy_periodtype", "number", "M");
        String month = kd.eafc.common.util.DateUtils.format(new java.util.Date(), "yyyy-MM");
        save("fpy_period", "fpy_number", month, "fpy_periodtype", type);
        // The project is switched to execute type "2" and strategy "2" and saved before the dialog
        // lists it.
        it.project.set("eafc_execute_type", "2");
        it.project.set("fpy_ctrlstrategy", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{it.project});
        // O2 has no book allocated, so the confirmation names it by number and name and the run
        // creates a log only for O1.
        DynamicObject other = save("eafc_arc_org", "number", "O2", "name", "Org 2", "enable", "1");
        ListView list = list();
        Host.operate(list, "execcollect", OperateOption.create());
        FormView dialog = Host.openShown(list, "fpy_exec_collect");
        assertEquals(it.book.getPkValue(), ((DynamicObject) dialog.getModel().getValue("fpy_book_type")).getPkValue());
        assertEquals(month, ((DynamicObject) dialog.getModel().getValue("fpy_period_end")).getString("fpy_number"));
        assertEquals(List.of(it.project.getPkValue()), Host.f7Select(dialog, "fpy_project").stream().map(DynamicObject::getPkValue)
                .collect(java.util.stream.Collectors.toList()));

        Host.setValue(dialog, "fpy_project", new Object[]{it.project.getPkValue()});
        Host.setValue(dialog, "fpy_arc_org", new Object[]{it.org.getPkValue(), other.getPkValue()});
        Host.click(dialog, "btnok");
        assertTrue(dialog.confirms.get(0).message.contains("组织编码_组织名称:O2_Org 2"));
        Host.answerConfirm(dialog, MessageBoxResult.Yes);

        assertTrue(dialog.closed);
        assertEquals("操作成功", list.lastNotification());
        List<DynamicObject> logs = Store.select("eafc_im_project_exec_log", null);
        // One log results, for O1 and the current month only.
        assertEquals(1, logs.size());
        assertEquals(month, logs.get(0).getString("eafc_period"));
        assertEquals(it.org.getPkValue(), logs.get(0).getDynamicObject("eafc_arcorg").getPkValue());
    }
}
