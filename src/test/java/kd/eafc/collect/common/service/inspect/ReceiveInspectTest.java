/*
 * Exercises the receive link end to end. Voucher XML goes in through the /archive/upload API and
 * is parsed, /archive/start queues the batch, and running ArchiveRequestTask inspects the vouchers
 * it created. Each step waits on a status in the store, the upload XML row reaching 2 and the
 * archive log reaching 9, because the work runs asynchronously. The tests then read the results
 * from the vouchers, the result row, the inspect batch row, the list log and the archive log.
 */
package kd.eafc.collect.common.service.inspect;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.service.impl.FileHandleServiceTest;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.Host;
import standin.Store;

/** The inspection of the receive link, as the open API's upload and start and the request task run it. */
class ReceiveInspectTest {

    @BeforeEach
    void rows() {
        Store.reset();
        // The wait list lives in the cache, not in the store, so Store.reset alone would leave
        // tasks queued by an earlier test.
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        FileHandleServiceTest.orgAndBook();
        // a missing listed file fails strictly, the other completeness items only remind
        save("eafc_inspect_schema", "name", "S1", "enable", "1", "eafc_priority_level", 1, "eafc_integrity_config_tag",
                "{\"js2_11\":{\"eafc_level\":\"1\"},\"js2_7\":{\"eafc_level\":\"3\"},\"js2_8\":{\"eafc_level\":\"3\"},\"gdj3_4\":{\"eafc_level\":\"3\"}}");
        Rows.config("fpy_reverse_status", "0");
    }

    /**
     * Adds the account book, institution, period and batch R1 that every call shares, overwriting
     * any keys of the same name. Returns the status of the API result. The body must be mutable,
     * which is why callers wrap Map.of in a HashMap: putAll on Map.of would throw.
     */
    private static boolean call(String path, Map<String, Object> body) {
        body.putAll(Map.of("accountBookNo", "O1", "institutionIssuesNo", "B1", "period", "2024-03", "batchNumber", "R1"));
        return ((CustomApiResult<?>) Host.callApi(path, JSON.toJSONString(body))).getStatus();
    }

    /**
     * Takes the first row with no filter. It is used only for entities that hold one row per run.
     */
    private static DynamicObject one(String entity) {
        return Store.select(entity, null).get(0);
    }

    /** Voucher V1 lists no file, V2 lists a file that was never uploaded. */
    private static final String TWO_VOUCHERS = "<data><billid>V1</billid><period>2024-03</period><vouchertype>记</vouchertype><vouchernum>1</vouchernum></data>"
            + "<data><billid>V2</billid><period>2024-03</period><vouchertype>记</vouchertype><vouchernum>2</vouchernum>"
            + "<file-list><file><name>a.pdf</name></file></file-list></data>";

    /** Receives the vouchers' data in batch R1 and inspects them. */
    private static void receive(String vouchers) throws InterruptedException {
        // The vouchers are wrapped in a docinfo whose header marks them addnew and created by GL,
        // the same data source /archive/start is called with below.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag><creater>GL</creater></header><dataList>"
                + vouchers + "</dataList></docinfo>";
        assertTrue(call("/archive/upload", new HashMap<>(Map.of("businessType", "2", "fileName", "v.xml",
                "filebase64", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))))));
        // parsed: the request task leaves a batch with an unparsed XML for later
        FileHandleServiceTest.await(() -> "2".equals(one("eafc_upload_xml").getString("eafc_status")));
        assertTrue(call("/archive/start", new HashMap<>(Map.of("dataSource", "GL"))));
        // Starting only queues the batch. Running the task by class name performs the
        // parse-and-inspect pass that the wait below watches for.
        Host.runTask(ArchiveRequestTask.class.getName(), null);
        FileHandleServiceTest.await(() -> "9".equals(one("eafc_archive_log").getString("eafc_status")));
    }

    private static DynamicObject voucher(String billId) {
        // Vouchers are matched on eafc_uniqueid, which holds the billid given in the XML.
        return Store.select("eafc_voucher", null).stream().filter(v -> billId.equals(v.getString("eafc_uniqueid"))).findFirst().get();
    }

    @Test
    void eachBillKeepsTheResultOfItsInspection() throws Exception {
        receive(TWO_VOUCHERS);

        // V1 lists no file, so only the three reminder items fail and its inspect status is 1.
        assertEquals("轻度提醒:3项,", voucher("V1").getString("eafc_check_result"));
        assertEquals("1", voucher("V1").getString("eafc_inspect_status"));
        // awaiting confirmation and failed: not marked passed at the end
        DynamicObject failed = voucher("V2");
        assertEquals("12", failed.getString("eafc_data_stauts"));
        assertEquals("严格管控:1项未通过,轻度提醒:3项,", failed.getString("eafc_check_result"));
        // The result row counts files. Both vouchers are counted under reminders, and V2 is also
        // counted under strict.
        DynamicObject result = BusinessDataServiceHelper.loadSingle(one("eafc_four_inspect_result").getPkValue(), "eafc_four_inspect_result");
        assertEquals("R1", result.getString("billno"));
        assertEquals("严格管控:1个未通过,轻度提醒:2个", result.getString("eafc_result"));
        // The second detail row belongs to V2: one file expected, none stored.
        assertTrue(result.getDynamicObjectCollection("eafc_inspect_detail").get(1).getString("eafc_complete_detail_tag")
                .contains("应归文件数1,实际入库数:0"));
        assertEquals("1", one("eafc_inspect_batch").getString("eafc_inspect_status"));
        assertEquals("100%", one("eafc_archive_log").getString("eafc_progress"));
    }

    @Test
    void aBillThatPassesEveryItemReadsPassed() throws Exception {
        // a.pdf is uploaded before the data, so the file listed by V3 already exists when V3 is
        // received. With a fileSign and a srcName as well, no item fails.
        assertTrue(call("/archive/upload", new HashMap<>(Map.of("businessType", "2", "fileName", "a.pdf",
                "filebase64", Base64.getEncoder().encodeToString(Rows.pdf("page 1"))))));
        receive("<data><billid>V3</billid><period>2024-03</period><vouchertype>记</vouchertype><vouchernum>3</vouchernum><fileSign>记-3</fileSign>"
                + "<file-list><file><name>a.pdf</name><srcName>主文件.pdf</srcName></file></file-list></data>");

        assertEquals("1", voucher("V3").getString("eafc_inspect_status"));
        assertEquals("检测通过", voucher("V3").getString("eafc_check_result"));
    }

    @Test
    void theListLogCountsTheInspectedAndThePassedBills() throws Exception {
        receive(TWO_VOUCHERS);

        DynamicObject listLog = one("eafc_inspect_list_log");
        // The two vouchers of TWO_VOUCHERS split into one passed (V1, reminders only) and one
        // failed (V2, strict).
        assertEquals(2, listLog.getInt("eafc_inspectnum"));
        assertEquals(1, listLog.getInt("eafc_inspectpass"));
        assertEquals(1, listLog.getInt("eafc_inspectfail"));
        assertEquals("2", listLog.getString("eafc_inspectstatus"));
    }

    @Test
    void aRowHeldByAnotherWorkerDoesNotKeepTheRerunWaiting() throws Exception {
        receive(TWO_VOUCHERS);
        DynamicObject row = one("eafc_inspect_batch");
        // Putting the row back to 0 and the log to 7 gives the list's rerun a row to inspect
        // again.
        row.set("eafc_inspect_status", "0");
        DynamicObject log = one("eafc_archive_log");
        log.set("eafc_status", "7");
        SaveServiceHelper.save(new DynamicObject[]{row, log});
        ListView list = (ListView) Host.open("eafc_archive_log_list");
        Host.selectRows(list, log.getPkValue());

        // The test holds the row's AsynInspect lock for the whole rerun. assertTimeoutPreemptively
        // fails the test if the rerun waits on that lock instead of finishing the log at 9.
        try (DLock held = DLock.create("AsynInspect-" + row.getPkValue())) {
            held.lock();
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                Host.itemClick(list, "rerun");
                // The rerun first asks for confirmation; answering Yes is what starts it.
                Host.answerConfirm(list, MessageBoxResult.Yes);
                FileHandleServiceTest.await(() -> "9".equals(one("eafc_archive_log").getString("eafc_status")));
            });
        }
        // the row is left for a later run
        assertEquals("0", one("eafc_inspect_batch").getString("eafc_inspect_status"));
    }
}
