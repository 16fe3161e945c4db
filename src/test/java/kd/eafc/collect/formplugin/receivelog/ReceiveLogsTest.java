/*
 * Drives the archive receive-log list, its detail-log list, the download action and the
 * invoice-log lists through Host, then checks both the stored rows and three EAFC cache queues.
 * Each test seeds rows with save, opens a list, selects rows and clicks an item. Where a confirm
 * box appears, the test answers it before asserting. Store rows and queue contents are shared by
 * all tests, so reset empties both first; otherwise ids left by one test would break another's
 * exact-list comparisons.
 */
package kd.eafc.collect.formplugin.receivelog;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.Host;
import standin.Store;

/** The receive-log lists, the metadata download task and the invoice-log forms. */
class ReceiveLogsTest {
    /**
     * The three cache lists a log id can sit in. Several tests compare a whole queue against an
     * exact list, so every one must start empty.
     */
    private static final String[] QUEUES = {"request_task_wait_list", "request_task_exec_list", "request_task_conflict_wait_list"};

    @BeforeEach
    void reset() {
        Store.reset();
        // Each queue is emptied by name, as well as the stored rows, so no id from an earlier test
        // survives into the next test's queue assertions.
        for (String q : QUEUES) {
            CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, q);
        }
    }

    /**
     * Builds an archive log for one batch with the given status and request type, and saves an org
     * numbered O1 and a book type BT that it references. The request-param JSON already carries
     * the batch number, so the rerun test can check that a reRun key is merged in beside it.
     * Progress starts at 50% so that a reset to "-" is visible.
     */
    private static DynamicObject log(String batch, String status, String requestType) {
        return save("eafc_archive_log", "eafc_batch_num", batch, "eafc_status", status, "fpy_request_type", requestType,
                "eafc_source_system", "1", "eafc_progress", "50%", "fpy_request_param_tag", "{\"batchNumber\":\"" + batch + "\"}",
                "eafc_arcorg", save("eafc_arc_org", "number", "O1"), "eafc_book_type", save("eafc_book_type", "number", "BT"));
    }

    /**
     * Returns a snapshot of one queue as an immutable list. List.of throws on a null array or a
     * null element, so a malformed queue fails here rather than comparing quietly.
     */
    private static List<String> queue(String name) {
        return List.of(CacheHelper.getList(CacheDbEnum.EAFC, name));
    }

    @Test
    void rerunRequeuesTheLogWithItsNewStatus() {
        // A status-3 log sits in the exec queue. A confirmed rerun must move the id rather than
        // copy it: it ends up only in the wait queue. The log gets status 10, progress "-" and
        // reRun "true" in its request params.
        DynamicObject log = log("B1", "3", "1");
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", String.valueOf(log.getPkValue()));
        ListView list = (ListView) Host.open("eafc_archive_log_list");
        Host.selectRows(list, log.getPkValue());
        Host.itemClick(list, "rerun");
        Host.answerConfirm(list, MessageBoxResult.Yes);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "eafc_archive_log");
        assertEquals("10", saved.getString("eafc_status"));
        assertEquals("-", saved.getString("eafc_progress"));
        assertTrue(saved.getString("fpy_request_param_tag").contains("\"reRun\":\"true\""));
        assertEquals(List.of(String.valueOf(log.getPkValue())), queue("request_task_wait_list"));
        assertTrue(queue("request_task_exec_list").isEmpty());
        assertEquals("重新执行中", list.lastNotification());
    }

    @Test
    void stopAndBatchRerunRefuseFinishedLogs() {
        // Selecting the log held as done (status 5) together with a running one makes both stop
        // and batch rerun refuse the whole selection with a message. No confirm box is shown, and
        // neither log changes.
        DynamicObject done = log("B2", "5", "1");
        DynamicObject running = log("B3", "4", "2");
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", String.valueOf(running.getPkValue()));
        ListView list = (ListView) Host.open("eafc_archive_log_list");

        Host.selectRows(list, done.getPkValue(), running.getPkValue());
        Host.itemClick(list, "stop");
        assertEquals("接收状态为【已完成】或【退回成功】的数据无法终止", list.lastNotification());
        Host.itemClick(list, "batchrerun");
        assertEquals("不能选择接收状态为【已完成】或【退回成功】的记录", list.lastNotification());

        // With only the running log selected, a confirmed stop sets status 11 and takes its id out
        // of the wait queue. A confirmed batch rerun then sets status 12 and queues the id again,
        // unlike the single rerun's status 10.
        Host.selectRows(list, running.getPkValue());
        Host.itemClick(list, "stop");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("11", BusinessDataServiceHelper.loadSingle(running.getPkValue(), "eafc_archive_log").getString("eafc_status"));
        assertTrue(queue("request_task_wait_list").isEmpty());

        Host.itemClick(list, "batchrerun");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("12", BusinessDataServiceHelper.loadSingle(running.getPkValue(), "eafc_archive_log").getString("eafc_status"));
        assertEquals(List.of(String.valueOf(running.getPkValue())), queue("request_task_wait_list"));
    }

    @Test
    void continueMovesResumableExecutingLogsToTheWaitList() {
        DynamicObject resumable = log("B4", "4", "1");
        DynamicObject stopped = log("B5", "11", "1");
        DynamicObject waiting = log("B6", "1", "1");
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", String.valueOf(waiting.getPkValue()));
        ListView list = (ListView) Host.open("eafc_archive_log_list");
        // The first click comes while the exec queue is still empty, so the list reports that
        // nothing needs resuming and no confirm box is shown.
        Host.itemClick(list, "continue");
        assertEquals("没有需要恢复执行的任务", list.lastNotification());

        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list",
                String.valueOf(resumable.getPkValue()), String.valueOf(stopped.getPkValue()));
        Host.itemClick(list, "continue");
        // The confirm text counts only resumable entries, so one status-4 entry plus one status-11
        // entry gives a count of 1.
        assertTrue(list.confirms.get(list.confirms.size() - 1).message.startsWith("以下1条任务"));
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // The resumed id goes before the id that was already waiting. The exec queue ends empty,
        // so the status-11 entry is dropped without being requeued.
        assertEquals(List.of(String.valueOf(resumable.getPkValue()), String.valueOf(waiting.getPkValue())), queue("request_task_wait_list"));
        assertTrue(queue("request_task_exec_list").isEmpty());
    }

    @Test
    void batchNumberLinkOpensTheBatchsDetailLogsAndTheirDescription() {
        DynamicObject log = log("B7", "5", "1");
        DynamicObject detail = save("eafc_archive_detail_log", "eafc_batch_num", "B7", "fpy_desc_tag", "第3行缺少凭证号");
        // This detail log belongs to batch B8, so the detail list opened from B7's link must hold
        // exactly one row.
        save("eafc_archive_detail_log", "eafc_batch_num", "B8");
        ListView list = (ListView) Host.open("eafc_archive_log_list");
        Host.hyperLinkClick(list, "billlistap", "eafc_batch_num", 0);

        ListView details = (ListView) Host.openShown(list, "eafc_archive_detail_log");
        assertEquals(1, details.rows.size());
        assertEquals(Boolean.TRUE, details.visible.get("fpy_batch_rerun"));
        Host.selectRows(details, detail.getPkValue());
        Host.itemClick(details, "viewdesc");
        FormView desc = Host.openShown(details, "fpy_view_log_desc");
        assertEquals("第3行缺少凭证号", desc.getModel().getValue("fpy_desc"));
        // The rowId parameter may come back as any Number type, so it is compared through
        // longValue against the log's key.
        assertEquals(log.getPkValue(), ((Number) details.getFormShowParameter().getCustomParam("rowId")).longValue());
    }

    @Test
    void detailBatchRerunResetsUploadsDeletesDetailsAndRequeuesTheLog() {
        // Calendar months are zero-based, so month 2 is March. The same Date goes into the
        // detail's period and the closure row so that they match on period, org and book type.
        Date march = new Calendar.Builder().setDate(2026, 2, 10).build().getTime();
        DynamicObject log = log("B9", "5", "1");
        DynamicObject org = log.getDynamicObject("eafc_arcorg");
        DynamicObject book = log.getDynamicObject("eafc_book_type");
        DynamicObject detail = save("eafc_archive_detail_log", "eafc_batch_num", "B9", "eafc_uniqueid", "U1",
                "eafc_period", march, "eafc_arcorg", org, "eafc_book_type", book);
        DynamicObject upload = save("fpy_upload_xml_data", "fpy_batch_num", "B9", "fpy_uniqueid", "U1", "fpy_status", "1");
        ListView details = (ListView) Host.open("eafc_archive_detail_log_list", Collections.singletonMap("rowId", log.getPkValue()));
        Host.selectRows(details, detail.getPkValue());

        // A closure row with archived status 1 for the detail's org, book type and period makes
        // the detail rerun refuse with the sealed-data message.
        save("eafc_archive_closure", "eafc_period", march, "eafc_arcorg", org, "eafc_book_type", book, "eafc_archived_status", "1");
        Host.itemClick(details, "fpy_batch_rerun");
        assertEquals("数据已封档，无法进行操作！", details.lastNotification());

        // Deleting every closure key lifts the block before the second click.
        Store.delete("eafc_archive_closure", QueryServiceHelper.queryPrimaryKeys("eafc_archive_closure", null, null, -1).toArray());
        Host.itemClick(details, "fpy_batch_rerun");
        // The second click needs no confirmation. It sets the upload with the same batch and
        // unique id to status 3, deletes all detail logs, sets the log to status 10 and queues its
        // id for waiting.
        assertEquals("3", BusinessDataServiceHelper.loadSingle(upload.getPkValue(), "fpy_upload_xml_data").getString("fpy_status"));
        assertTrue(QueryServiceHelper.query("eafc_archive_detail_log", "id", null).isEmpty());
        assertEquals("10", BusinessDataServiceHelper.loadSingle(log.getPkValue(), "eafc_archive_log").getString("eafc_status"));
        assertEquals(List.of(String.valueOf(log.getPkValue())), queue("request_task_wait_list"));
    }

    @Test
    void downloadZipsTheBatchsXmlsIntoADownloadRecord() throws Exception {
        DynamicObject log = log("B10", "3", "1");
        // Rows.file stores the XML bytes under a path; the inspect-batch row then points at that
        // path and name for the download to collect.
        String xml = kd.eafc.collect.common.Rows.file("/eafc/xml/B10/v1.xml", "<voucher/>".getBytes(StandardCharsets.UTF_8));
        save("eafc_inspect_batch", "eafc_batch_num", "B10", "eafc_xml_path", xml, "eafc_xml_name", "v1.xml");
        save("bos_user", "id", 1001L, "name", "张三");
        ListView list = (ListView) Host.open("eafc_archive_log_list");
        Host.selectRows(list, log.getPkValue());
        Host.itemClick(list, "download");

        // A download writes one eafc_download_mag record with task status 2 and a bill number. Its
        // URL leads to a zip whose first entry is v1.xml with the original bytes.
        DynamicObject record = QueryServiceHelper.queryOne("eafc_download_mag", "eafc_taskstatus,eafc_downloadurl,billno", null);
        assertEquals("2", record.getString("eafc_taskstatus"));
        assertTrue(!record.getString("billno").isEmpty());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(record.getString("eafc_downloadurl"));
             ZipInputStream zip = new ZipInputStream(in)) {
            assertEquals("v1.xml", zip.getNextEntry().getName());
            assertArrayEquals("<voucher/>".getBytes(StandardCharsets.UTF_8), zip.readAllBytes());
        }

        // Batch B11 has no inspect-batch rows. Its download is expected to leave exactly one
        // record with task status 3 beside the earlier status-2 one.
        DynamicObject empty = log("B11", "3", "1");
        Host.selectRows(list, empty.getPkValue());
        Host.itemClick(list, "download");
        assertEquals(1, QueryServiceHelper.query("eafc_download_mag", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("eafc_taskstatus", "=", "3")}).size());
    }

    @Test
    void invoiceLogLinksOpenTheLogDialogOrItsLayout() {
        // One invoice log serves both lists. On eafc_invoice_log_list the request-number link
        // opens a dialog filled from the log, with its result read from the _tag field. On
        // eafc_receive_invoice_log_list the same link shows a bill parameter carrying the log's
        // key, which opens as eafc_invoice_layout.
        DynamicObject log = save("eafc_invoice_log", "eafc_request_no", "R-1", "eafc_source_system", "XH", "eafc_request_url", "/api/x",
                "eafc_status_code", "200", "eafc_params", "{}", "eafc_request_result_tag", "{\"ok\":true}");
        ListView list = (ListView) Host.open("eafc_invoice_log_list");
        Host.hyperLinkClick(list, "billlistap", "eafc_request_no", 0);
        FormView dialog = Host.openShown(list, "eafc_invoice_dialog");
        assertEquals("{\"ok\":true}", dialog.getModel().getValue("eafc_request_result"));
        assertEquals("/api/x", dialog.getModel().getValue("eafc_request_url"));

        ListView receive = (ListView) Host.open("eafc_receive_invoice_log_list");
        Host.hyperLinkClick(receive, "billlistap", "eafc_request_no", 0);
        // Index 0 is the first form the receive list has shown, which here is the form opened by
        // the link.
        FormShowParameter shown = receive.shownForms.get(0);
        assertEquals(log.getPkValue(), ((BillShowParameter) shown).getPkId());
        assertEquals("R-1", Host.openShown(receive, "eafc_invoice_layout").getModel().getValue("eafc_request_no"));
    }
}
