/*
 * Calls POST /archive/apiExecute through Host.callApi with a body naming period, org O1, book B1,
 * source system S1 and content entries. Each test starts a SourceSystem, builds an Integration on
 * it and saves a fpy_period row for its period, since the endpoint refuses a period it cannot
 * find; the source is closed afterwards.
 */
package kd.eafc.collect.service.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.await;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.collect.formplugin.integrate.Integration;
import standin.Host;
import standin.SourceSystem;
import standin.Store;

/** POST /archive/apiExecute: an outside caller starts the collection of a system's contents for an org and period. */
class ApiTriggerTest {
    private SourceSystem source;
    private Integration it;

    @BeforeEach
    void rows() {
        Store.reset();
        source = SourceSystem.start();
        it = new Integration(source);
        save("fpy_period", "fpy_number", it.period);
    }

    @AfterEach
    void stop() {
        source.close();
    }

    private JSONObject request(String contentType) {
        // The one content entry is C1 with the given contentType; PZ matches the category mounted
        // on C1, and any other type is refused.
        return new JSONObject().fluentPut("archivePeriod", it.period).fluentPut("orgCode", "O1").fluentPut("bookCode", "B1")
                .fluentPut("sourceSystem", "S1").fluentPut("contents", List.of(Map.of("contentCode", "C1", "contentType", contentType)));
    }

    private static CustomApiResult<?> call(JSONObject body) {
        return (CustomApiResult<?>) Host.callApi("/archive/apiExecute", body.toJSONString());
    }

    @Test
    void triggerCollectsWithTheSystemsTokenAndPushesTheBatchStatus() {
        it.authorised();
        // The status path carries the {{accessToken}} placeholder in place of a real token.
        it.source("5", "/status?token={{accessToken}}");
        source.records.add(Integration.voucher(source, "V1", it.period));

        CustomApiResult<?> result = call(request("PZ"));

        assertTrue(result.getStatus(), result.getMessage());
        String batch = ((Map<?, ?>) result.getData()).get("batchNumber").toString();
        // The status push arrives after the call has returned, so the test waits for it before
        // reading the log.
        await(() -> !source.pushed.isEmpty());
        DynamicObject log = Store.select("eafc_im_project_exec_log", null).get(0);
        assertEquals(batch, log.getString("eafc_batch_num"));
        assertEquals("API触发", log.getString("eafc_project_name"));
        // An API trigger has no project, so eafc_project stays empty and the project name is
        // API触发.
        assertNull(log.get("eafc_project"));
        assertEquals("0", log.getString("eafc_exec_status"));
        assertEquals(1, log.getInt("eafc_sucess_count"));
        assertEquals("V1", source.pushed.get(0).getJSONArray("request").getJSONObject(0).getString("billId"));
    }

    @Test
    void triggerRefusesMissingFieldsAndUnknownOrMismatchedContents() {
        JSONObject noBook = request("PZ");
        noBook.remove("bookCode");
        assertEquals("缺少必填字段: bookCode", call(noBook).getMessage());
        // call(noBook) runs again here, so the same body must be refused twice, with code 2001 for
        // the missing field.
        assertEquals("2001", call(noBook).getErrorCode());
        assertEquals("第1条分录的 contentType【DY】与内容编码【C1】挂载的三级门类编码【PZ】不一致", call(request("DY")).getMessage());
        // An unknown source system is refused with 2002, and none of these refusals may write an
        // exec log.
        assertEquals("2002", call(request("PZ").fluentPut("sourceSystem", "S9")).getErrorCode());
        assertEquals("归档期间【2000-01】在系统中不存在", call(request("PZ").fluentPut("archivePeriod", "2000-01")).getMessage());
        assertTrue(Store.select("eafc_im_project_exec_log", null).isEmpty());
    }
}
