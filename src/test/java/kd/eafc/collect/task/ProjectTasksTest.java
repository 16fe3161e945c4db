/*
 * Tests the scheduled project tasks against a SourceSystem server started for each test and an
 * Integration fixture built on it. The tests reuse the fixture's project, org, book, business,
 * period and content. Tasks run via Host.runTask. Results are read from execution logs, sub-logs,
 * archive requests and diff details in Store, with await where work finishes asynchronously.
 * AfterEach restores the RequestContext captured in setup and closes the server, so context
 * changes and open servers do not reach later tests.
 */
package kd.eafc.collect.task;

import static kd.eafc.collect.formplugin.integrate.Rows.await;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.formplugin.integrate.Integration;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.ShouldCountServer;
import standin.SourceSystem;
import standin.Store;

/** The scheduled tasks that run projects, start the archiving of collected batches and fetch the should-count. */
class ProjectTasksTest {
    private SourceSystem source;
    private Integration it;
    private RequestContext context;

    @BeforeEach
    void rows() {
        Store.reset();
        // Captured so stop() can put it back after a task has changed it.
        context = RequestContext.get();
        source = SourceSystem.start();
        it = new Integration(source);
    }

    @AfterEach
    void stop() {
        RequestContext.set(context);
        source.close();
    }

    private static List<DynamicObject> logs() {
        return Store.select("eafc_im_project_exec_log", null);
    }

    @Test
    void autoExecuteRunsTheNamedEnabledProjectsThatAreNotManual() {
        save("eafc_im_project", "number", "P2", "enable", "1", "eafc_execute_type", "2");
        save("eafc_im_project", "number", "P3", "enable", "0", "eafc_execute_type", "1");
        // Without parameters the task throws KDBizException.
        assertThrows(KDBizException.class, () -> Host.runTask(IntegrateProjectAutoExecuteTask.class.getName(), null));

        // Of the three numbers, only the fixture's project is expected to run. P2 has execute type
        // "2" and P3 is disabled.
        Host.runTask(IntegrateProjectAutoExecuteTask.class.getName(), Map.of("number", "P1,P2,P3"));

        assertEquals(1, logs().size());
        assertEquals(it.project.getPkValue(), logs().get(0).getDynamicObject("eafc_project").getPkValue());
        // Waits for the execution started by the task to reach status "5".
        await(() -> "5".equals(logs().get(0).getString("eafc_exec_status")));
    }

    /**
     * Saves an execution log with success count 1 for the fixture's org, period and content and
     * the given book. It also saves one sub-log with bill id "V" plus the batch, and a creator
     * with the context's user id.
     */
    private DynamicObject log(String batch, String status, DynamicObject book) {
        DynamicObject log = save("eafc_im_project_exec_log", "eafc_batch_num", batch, "eafc_exec_status", status, "eafc_sucess_count", 1,
                "eafc_arcorg", it.org, "eafc_book_type", book, "eafc_period", it.period, "eafc_content", it.content,
                "creator", save("bos_user", "id", Long.parseLong(context.getUserId()), "name", "Clerk"));
        save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", log.getPkValue(), "eafc_billid", "V" + batch, "eafc_status", "0");
        return log;
    }

    @Test
    void analysisStartsTheArchiveOfBatchesWhoseLogsAreAllCollected() {
        // Batch B1 has logs at "0" and "5". B2 has one still at "3". B3 uses a book the fixture
        // does not know.
        DynamicObject collected = log("B1", "0", it.book);
        DynamicObject empty = log("B1", "5", it.book);
        DynamicObject waiting = log("B2", "0", it.book);
        log("B2", "3", it.book);
        DynamicObject unknownBook = log("B3", "0", save("eafc_book_type", "number", "X"));

        Host.runTask(IntegrateAnalysisTask.class.getName(), null);

        // B1's log moves from "0" to "12" and its "5" log is untouched. B2 is not started, because
        // one of its logs is still "3".
        assertEquals("12", Store.get("eafc_im_project_exec_log", collected.getPkValue()).getString("eafc_exec_status"));
        assertEquals("5", Store.get("eafc_im_project_exec_log", empty.getPkValue()).getString("eafc_exec_status"));
        assertEquals("0", Store.get("eafc_im_project_exec_log", waiting.getPkValue()).getString("eafc_exec_status"));
        // One archive request is expected, for batch B1, with source system "2".
        DynamicObject request = Store.select("eafc_archive_log", null).get(0);
        assertEquals("B1", request.getString("eafc_batch_num"));
        assertEquals("2", request.getString("eafc_source_system"));

        DynamicObject failed = Store.get("eafc_im_project_exec_log", unknownBook.getPkValue());
        // The B3 log fails with "15", its success count drops to 0, and its sub-log gets status
        // "1" with a nonempty reason.
        assertEquals("15", failed.getString("eafc_exec_status"));
        assertEquals(0, failed.getInt("eafc_sucess_count"));
        DynamicObject sub = Store.select("eafc_im_proj_exec_sub_log", null).stream()
                .filter(s -> "VB3".equals(s.getString("eafc_billid"))).findFirst().get();
        assertEquals("1", sub.getString("eafc_status"));
        assertTrue(sub.getString("fpy_desc_tag").length() > 0);
    }

    @Test
    void initDiffDetailRecordsTheOrgsCollectedBillsWithTheirArchiveStatus() {
        Date period = DateUtils.stringToDate(it.period, "yyyy-MM");
        save("eafc_base_bill", "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_business", it.business, "eafc_period", period,
                "eafc_uniqueid", "U1", "eafc_source_system", "GL", "eafc_data_stauts", "5");
        save("eafc_base_bill", "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_business", it.business, "eafc_period", period,
                "eafc_uniqueid", "U2", "eafc_source_system", "GL", "eafc_data_stauts", "4");
        // U3 comes from source 手工 and is expected to be left out. U1 and U2 carry archive status
        // "1" or "0" according to bill status "5" or "4".
        save("eafc_base_bill", "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_business", it.business, "eafc_period", period,
                "eafc_uniqueid", "U3", "eafc_source_system", "手工", "eafc_data_stauts", "5");

        Host.runTask(InitDiffDetailTask.class.getName(), Map.of("orgNo", "O1", "period", it.period));

        assertEquals(List.of("U1:1", "U2:0"), Store.select("fpy_eafc_diffdetail", null).stream()
                .map(d -> d.getString("eafc_file_id") + ":" + d.getString("eafc_archive_status")).sorted().collect(Collectors.toList()));
    }

    @Test
    void shouldCollectFetchAsksTheAccountingSystemAndTheCountSourcesForLastMonth() {
        // A count server for the should-count API. It is stopped in finally even when an assertion
        // fails.
        ShouldCountServer cq = new ShouldCountServer();
        try {
            // Each credential setting only needs a value, here "x".
            for (String key : new String[]{"user", "user_type", "tenant_id", "account_id", "app_id", "app_secret"}) {
                Rows.config("should_api_" + key, "x");
            }
            Rows.config("should_api_base_url", cq.url());
            // V1 is in the fixture's period and V2 in an old one. Only V1 is expected as a diff
            // detail.
            cq.addVoucher("V1", "O1", "B1", it.period);
            cq.addVoucher("V2", "O1", "B1", "2000-01");
            // Registers count source "4" at /count with parameters period, organizationNo and
            // bookNo.
            it.source("4", "/count", "period", "organizationNo", "bookNo");

            Host.runTask(ShouldCollectFetchTask.class.getName(), null);

            assertEquals(List.of("V1"), Store.select("fpy_eafc_diffdetail", null).stream()
                    .map(d -> d.getString("eafc_file_id")).collect(Collectors.toList()));
            // The source server records each request. A POST to /count carrying the period and
            // book B1 is expected, and the request list is shown on failure.
            assertTrue(source.requests.stream().anyMatch(r -> r.startsWith("POST /count") && r.contains(it.period) && r.contains("B1")),
                    source.requests.toString());
        } finally {
            cq.stop();
        }
    }
}
