/*
 * Tests the integration tasks that work on Store rows and on the EAFC cache lists and sets alone.
 * These are the diff-detail archive-status update, the upload cleaner, and the ArchiveRequestTask
 * scheduler, which moves archive-log ids between wait and exec lists. Setup resets Store and
 * empties the three request lists and both conflict sets, so queue state cannot pass from one test
 * to the next. Scheduler tests seed the cache themselves and use
 * ArchiveRequestTask.formatConflictValue to build the exact set members the task looks for.
 */
package kd.eafc.collect.task;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.formplugin.integrate.Rows;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.Store;

/** The scheduled tasks of the integration part that work on the store and the queues alone. */
class IntegrateTasksTest {

    @BeforeEach
    void reset() {
        Store.reset();
        // Cache lists and sets live outside Store, so Store.reset alone would leave them filled.
        for (String list : new String[]{"request_task_wait_list", "request_task_exec_list", "request_task_conflict_wait_list"}) {
            CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, list);
        }
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_wait_set");
    }

    @Test
    void diffDetailsOfArchivedBillsAreMarkedArchived() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "B1");
        DynamicObject business = save("eafc_business_type", "number", "PZ");
        // Two bills with the same org, book and business differ only by unique id and status, "5"
        // or "4".
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_uniqueid", "U1", "eafc_data_stauts", "5");
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_uniqueid", "U2", "eafc_data_stauts", "4");
        // Each detail's eafc_file_id holds a bill's unique id. Only the detail for the status "5"
        // bill is expected to become "1".
        DynamicObject archived = save("fpy_eafc_diffdetail", "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_business", business, "eafc_file_id", "U1", "eafc_archive_status", "0");
        DynamicObject pending = save("fpy_eafc_diffdetail", "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_business", business, "eafc_file_id", "U2", "eafc_archive_status", "0");

        Host.runTask(InitDiffDetailArchiveStatusTask.class.getName(), null);

        assertEquals("1", Store.get("fpy_eafc_diffdetail", archived.getPkValue()).getString("eafc_archive_status"));
        assertEquals("0", Store.get("fpy_eafc_diffdetail", pending.getPkValue()).getString("eafc_archive_status"));
    }

    @Test
    void cleanTaskDeletesOldUploadsAndQueuedFiles() {
        // Uploads created 31 days ago are expected to be deleted and the one created now kept.
        Date old = DateUtils.addDay(new Date(), -31);
        save("eafc_upload_xml", "eafc_createtime", old);
        DynamicObject recentXml = save("eafc_upload_xml", "eafc_createtime", new Date());
        save("eafc_upload_attachment", "eafc_createtime", old);
        FileService files = FileServiceFactory.getAttachmentFileService();
        // upload returns the stored path. The queue row and the final exists check use that path.
        String path = files.upload(new FileItem("a.pdf", "/eafc/old/a.pdf", new ByteArrayInputStream(new byte[]{1})));
        // A queued file with status "0" and an old creation time.
        DynamicObject queued = save("eafc_file_clean_queue", "eafc_file_url", path, "eafc_status", "0", "eafc_create_time", old);

        Host.runTask(ArchiveUploadFileCleanTask.class.getName(), null);

        assertEquals(1, Store.select("eafc_upload_xml", null).size());
        assertEquals(recentXml.getPkValue(), Store.select("eafc_upload_xml", null).get(0).getPkValue());
        assertTrue(Store.select("eafc_upload_attachment", null).isEmpty());
        // Waits because the queued file is cleaned asynchronously. The row then shows status "1",
        // a clean time, and the file gone.
        Rows.await(() -> "1".equals(Store.get("eafc_file_clean_queue", queued.getPkValue()).getString("eafc_status")));
        assertFalse(files.exists(path));
        assertTrue(Store.get("eafc_file_clean_queue", queued.getPkValue()).getDate("eafc_clean_time") != null);
    }

    /**
     * Each call saves a new org O1 and book B1 row and a log with a February period, the given
     * type, status and modify time, and a JSON parameter tag.
     */
    private static DynamicObject archiveLog(String requestType, String status, Date modified) {
        return save("eafc_archive_log", "eafc_arcorg", save("eafc_arc_org", "number", "O1"),
                "eafc_book_type", save("eafc_book_type", "number", "B1"), "eafc_period", DateUtils.stringToDate("2026-02", "yyyy-MM"),
                "fpy_request_type", requestType, "eafc_status", status, "modifytime", modified,
                "fpy_request_param_tag", "{\"batchNumber\":\"X\"}");
    }

    @Test
    void requestSchedulerParksARequestThatConflictsWithARunningOne() {
        // Two exec slots leave room, so the waiting request stays parked only because of its
        // conflict.
        config("request_task_exec_count", "2");
        // Request types "1" and "2" for the same org number, book number and period.
        DynamicObject running = archiveLog("1", "1", new Date());
        DynamicObject reverse = archiveLog("2", "1", new Date());
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", running.getPkValue().toString());
        // Marks the running request's conflict value as executing.
        CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(running));
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", reverse.getPkValue().toString());

        Host.runTask(ArchiveRequestTask.class.getName(), null);

        // The exec list keeps only the running request, the conflicting one stays in the wait
        // list, and nothing goes to the conflict wait list.
        assertArrayEquals(new String[]{running.getPkValue().toString()}, CacheHelper.getList(CacheDbEnum.EAFC, "request_task_exec_list"));
        assertArrayEquals(new String[]{reverse.getPkValue().toString()}, CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list"));
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_conflict_wait_list"));
    }

    @Test
    void requestSchedulerFreesTheSlotOfARequestWithoutParameters() {
        DynamicObject broken = archiveLog("1", "1", new Date());
        // The parameter tag is cleared and saved, so the task finds no parameters for this log.
        SaveServiceHelper.save(new DynamicObject[]{Rows.set(broken, "fpy_request_param_tag", null)});
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", broken.getPkValue().toString());

        Host.runTask(ArchiveRequestTask.class.getName(), null);

        // The request takes no exec slot and leaves no conflict member.
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list"));
        assertFalse(CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(broken)));
    }

    @Test
    void requestSchedulerRequeuesStuckTasksAndDropsFinishedOnes() {
        // Status "1" with a modify time 45 minutes ago. The finished log has status "9".
        DynamicObject stuck = archiveLog("1", "1", new Date(System.currentTimeMillis() - 45 * 60 * 1000L));
        DynamicObject finished = archiveLog("2", "9", new Date());
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_exec_list", stuck.getPkValue().toString(), finished.getPkValue().toString());
        CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(finished));
        // Zero exec slots, so nothing waiting is started in this run.
        config("request_task_exec_count", "0");

        Host.runTask(ArchiveRequestTask.class.getName(), null);

        // Both leave the exec list. The stuck one returns to the wait list with the 30-minute
        // message, and the finished one is dropped without a message and loses its conflict
        // member.
        assertEquals(0, CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_exec_list"));
        assertArrayEquals(new String[]{stuck.getPkValue().toString()}, CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list"));
        assertEquals("任务卡死超过30分钟，系统自动重新排队", Store.get("eafc_archive_log", stuck.getPkValue()).getString("fpy_executedesc"));
        assertNull(Store.get("eafc_archive_log", finished.getPkValue()).get("fpy_executedesc"));
        assertFalse(CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(finished)));
    }
}
