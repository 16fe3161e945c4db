/*
 * Tests FileHandleServiceImpl's upload, startAnalysis, isRepeatArchive and afterArchived, called
 * directly or through Host's open API and ArchiveRequestTask. Before each test, Store and the
 * request task's two cache keys are cleared; orgAndBook, params and await are shared with the
 * other tests in this package. archive() is the common path: it uploads the two-voucher XML and
 * waits for its two data rows. It then starts the batch, which queues it with log status "10",
 * calls start again as the request task with the log id, and waits for status "9". Later tests
 * alter the archived rows or log and check delete and rerun.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.Host;
import standin.Store;

/** The receiving jobs of FileHandleServiceImpl, as the open API calls them: upload, start and delete. */
public class FileHandleServiceTest {

    /**
     * Two data elements, V1 and V2, vouchers of word 记 in 2024-03 numbered 1 and 2; archiving them
     * yields two fpy_upload_xml_data rows, then two vouchers.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag>"
            + "<creater>GL</creater></header><dataList>"
            + "<data><billid>V1</billid><billcode>BC1</billcode><period>2024-03</period><vouchertype>记</vouchertype><vouchernum>1</vouchernum></data>"
            + "<data><billid>V2</billid><billcode>BC2</billcode><period>2024-03</period><vouchertype>记</vouchertype><vouchernum>2</vouchernum></data>"
            + "</dataList></docinfo>";

    private final FileHandleServiceImpl service = new FileHandleServiceImpl();

    @BeforeEach
    void rows() {
        Store.reset();
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
        orgAndBook();
        config("fpy_reverse_status", "0");
    }

    /** Archive org O1 (host org O1), book type B1 allocated to it, business type PZ (code 1, vouchers). */
    public static void orgAndBook() {
        DynamicObject bosOrg = save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject org = save("eafc_arc_org", "number", "O1", "name", "Org 1", "enable", "1", "eafc_orgfield", bosOrg);
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        book.set("number", "B1");
        book.set("name", "Book 1");
        book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", org);
        SaveServiceHelper.save(new DynamicObject[]{book});
        save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_businesscode", "PZ",
                "eafc_billid", "eafc_voucher", "eafc_fis_system", true, "eafc_category", save("eafc_category", "number", "KJ"));
    }

    /**
     * The four fields every call here sends; the batch may be null, as the delete calls pass.
     */
    public static Map<String, Object> params(String batch) {
        Map<String, Object> p = new HashMap<>();
        p.put("accountBookNo", "O1");
        p.put("institutionIssuesNo", "B1");
        p.put("period", "2024-03");
        p.put("batchNumber", batch);
        return p;
    }

    private static Map<String, Object> file(String batch, String fileName, byte[] content) {
        Map<String, Object> p = params(batch);
        // Business type "2" is sent, yet the stored attachment row reads "1".
        p.put("businessType", "2");
        p.put("fileName", fileName);
        p.put("filebase64", Base64.getEncoder().encodeToString(content));
        return p;
    }

    /**
     * Polls every 50 ms up to 200 times, about 10 seconds, then asserts once more so that a
     * timeout fails the test instead of returning quietly.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void uploadStoresTheFileAndReusesOneWithTheSameHash() {
        // With hash checking on, a second upload of the same bytes {1,2,3} under another name gets
        // its own row but reuses the first row's file URL.
        config("archive_file_upload_check_hash", "1");
        assertEquals("0000", service.upload(file("BN1", "a.pdf", new byte[]{1, 2, 3})).get("errcode"));
        assertEquals("0000", service.upload(file("BN1", "b.pdf", new byte[]{1, 2, 3})).get("errcode"));

        List<DynamicObject> rows = Store.select("eafc_upload_attachment", null);
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(1).getString("eafc_businesstype"));
        assertEquals(rows.get(0).getString("eafc_fileurl"), rows.get(1).getString("eafc_fileurl"));
        // The path ends with org O1, the period 2024-03 as 20240301, business code PZ, the batch
        // and the first file's name.
        assertTrue(rows.get(0).getString("eafc_fileurl").endsWith("/O1/20240301/PZ/BN1/a.pdf"));
    }

    @Test
    void uploadRefusesMissingParametersAndUnknownOrgs() {
        Map<String, Object> noFile = file("BN1", "a.pdf", new byte[]{1});
        noFile.remove("filebase64");
        // Missing filebase64 gives 10110, and book number X gives 10108; neither call leaves an
        // attachment row.
        assertEquals("10110", service.upload(noFile).get("errcode"));
        Map<String, Object> otherOrg = file("BN9", "a.pdf", new byte[]{1});
        otherOrg.put("accountBookNo", "X");
        assertEquals("10108", service.upload(otherOrg).get("errcode"));
        assertTrue(Store.select("eafc_upload_attachment", null).isEmpty());
    }

    /** Uploads the XML package, then start queues the batch and the task call archives it. */
    static DynamicObject archive(FileHandleServiceImpl service, String batch) throws InterruptedException {
        Map<String, Object> xml = file(batch, "v.xml", XML.getBytes(StandardCharsets.UTF_8));
        assertEquals("0000", service.upload(xml).get("errcode"));
        // The XML is parsed asynchronously, so start is called only once both data rows exist.
        await(() -> Store.select("fpy_upload_xml_data", null).size() == 2);

        Map<String, Object> start = params(batch);
        start.put("dataSource", "GL");
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        DynamicObject log = Store.select("eafc_archive_log", null).get(0);
        assertEquals("10", log.getString("eafc_status"));
        assertTrue(CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_wait_list") > 0);

        // The request task takes the log off the wait list and calls start for it.
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        start.put("requestTask", "true");
        start.put("logId", log.getPkValue());
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        // Archiving runs in the background after start returns, hence the wait for status "9"
        // before the log is read again.
        await(() -> "9".equals(Store.get("eafc_archive_log", log.getPkValue()).getString("eafc_status")));
        return Store.get("eafc_archive_log", log.getPkValue());
    }

    @Test
    void startQueuesTheBatchThenTheTaskArchivesItsRows() throws Exception {
        DynamicObject log = archive(service, "BN2");

        assertEquals(2, log.getInt("eafc_total"));
        assertEquals("100%", log.getString("eafc_progress"));
        List<DynamicObject> vouchers = Store.select("eafc_voucher", null);
        assertEquals(2, vouchers.size());
        // Both archived vouchers are expected at data status "12", with one inspect batch for the
        // whole log.
        assertEquals("12", vouchers.get(0).getString("eafc_data_stauts"));
        assertEquals(1, Store.select("eafc_inspect_batch", null).size());
    }

    @Test
    void theRequestTaskArchivesTheBatchOfAnOrgWithoutAGeneralArchive() throws Exception {
        // Upload and start go through the open API, and a single ArchiveRequestTask run makes the
        // second start that archive() makes by hand.
        assertTrue(((CustomApiResult<?>) Host.callApi("/archive/upload", JSON.toJSONString(file("BN7", "v.xml", XML.getBytes(StandardCharsets.UTF_8))))).getStatus());
        await(() -> Store.select("fpy_upload_xml_data", null).size() == 2);
        Map<String, Object> start = params("BN7");
        start.put("dataSource", "GL");
        assertTrue(((CustomApiResult<?>) Host.callApi("/archive/start", JSON.toJSONString(start))).getStatus());

        Host.runTask(ArchiveRequestTask.class.getName(), null);

        await(() -> "9".equals(Store.select("eafc_archive_log", null).get(0).getString("eafc_status")));
        assertEquals(2, Store.select("eafc_voucher", null).size());
        // a repeated start from outside is refused with the code's own answer
        assertEquals("该批次请求不是归档请求调度任务发起", ((CustomApiResult<?>) Host.callApi("/archive/start", JSON.toJSONString(start))).getMessage());
    }

    @Test
    void startRefusesAnUnknownBookType() {
        Map<String, Object> start = params("BN3");
        start.put("dataSource", "GL");
        start.put("institutionIssuesNo", "X");
        assertEquals("10108", service.startAnalysis(start).get("errcode"));
        assertTrue(Store.select("eafc_archive_log", null).isEmpty());
    }

    @Test
    void deleteWithdrawsTheArchivedBillsOfThePeriod() throws Exception {
        archive(service, "BN4");

        // A null batch makes the delete cover the whole period for business type "1".
        Map<String, Object> delete = params(null);
        delete.put("businessType", "1");
        delete.put("dataSource", "GL");
        // The delete answers 0000 first, then withdraws in the background: every voucher reaches
        // data status "9", and a new log of request type "2" reaches status "5" counting both
        // vouchers.
        assertEquals("0000", service.isRepeatArchive(delete).get("errcode"));

        await(() -> Store.select("eafc_voucher", null).stream().allMatch(v -> "9".equals(v.getString("eafc_data_stauts"))));
        DynamicObject log = Store.select("eafc_archive_log", null).stream().filter(l -> "2".equals(l.getString("fpy_request_type"))).findFirst().get();
        await(() -> "5".equals(Store.get("eafc_archive_log", log.getPkValue()).getString("eafc_status")));
        assertEquals(2, Store.get("eafc_archive_log", log.getPkValue()).getInt("eafc_total"));
    }

    @Test
    void deleteKeepsBoxedBillsQueuesInQueueModeAndRefusesASealedPeriod() throws Exception {
        archive(service, "BN5");
        DynamicObject boxed = Store.select("eafc_voucher", null).get(0);
        boxed.set("eafc_box_status", "3");
        SaveServiceHelper.save(new DynamicObject[]{boxed});
        Map<String, Object> delete = params(null);
        delete.put("businessType", "1");
        delete.put("dataSource", "GL");

        // Each call gets a copy of the map, so all three start from the same parameters whatever
        // the service writes into its argument.
        Map<String, Object> partly = service.isRepeatArchive(new HashMap<>(delete));
        // The boxed voucher makes the delete answer 10106 with a data list naming that bill, and
        // its box status stays "3".
        assertEquals("10106", partly.get("errcode"));
        assertEquals("[{billid=" + boxed.getString("eafc_uniqueid") + ", message=数据已装盒}]", String.valueOf(partly.get("data")));
        assertEquals("3", Store.get("eafc_voucher", boxed.getPkValue()).getString("eafc_box_status"));

        // With the queue switch on, the delete answers 0000, and its newest log (reduce keeps the
        // last one) stays at status "12".
        config("delete_task_queue_switch", "true");
        assertEquals("0000", service.isRepeatArchive(new HashMap<>(delete)).get("errcode"));
        assertEquals("12", Store.select("eafc_archive_log", null).stream().filter(l -> "2".equals(l.getString("fpy_request_type")))
                .reduce((a, b) -> b).get().getString("eafc_status"));

        // The closure row made by archiving is marked archived status "1", after which the delete
        // is refused with the sealed-period description.
        DynamicObject closure = Store.select("eafc_archive_closure", null).get(0);
        closure.set("eafc_archived_status", "1");
        SaveServiceHelper.save(new DynamicObject[]{closure});
        assertEquals("数据已封档，无法进行反归档操作！", service.isRepeatArchive(new HashMap<>(delete)).get("description"));
    }

    @Test
    void rerunOfAnInspectingLogInspectsAgainAndFinishesIt() throws Exception {
        DynamicObject log = archive(service, "BN6");
        // Returns the finished log to status "7" at 0%, then reruns it with its own stored request
        // parameters plus reRun.
        log.set("eafc_status", "7");
        log.set("eafc_progress", "0%");
        SaveServiceHelper.save(new DynamicObject[]{log});
        Map<String, Object> rerun = JSON.parseObject(log.getString("fpy_request_param_tag"));
        rerun.put("reRun", "true");

        // afterArchived finishes before it returns, so the log is read without any await.
        service.afterArchived(rerun);

        DynamicObject after = Store.get("eafc_archive_log", log.getPkValue());
        assertEquals("9", after.getString("eafc_status"));
        assertEquals("100%", after.getString("eafc_progress"));
        // The rerun inspection leaves a non-empty check result on every voucher.
        Store.select("eafc_voucher", null).forEach(v -> assertTrue(v.getString("eafc_check_result").length() > 0));
    }
}
