/*
 * Drives the execution-log screens through Host, working on rows in the Store, which each test
 * empties first. Each test saves log rows with Rows.save, opens a screen, and then reads back what
 * the screen did: the lists the monitor embeds in its tabs, the rows a list holds, or the text the
 * full-text form puts in its field. The two pks helpers turn either a show parameter's filters or
 * an opened list's rows into primary keys, so expected rows can be compared in save order.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The monitor, the sub-log list and the full-text viewer of an execution's logs. */
class ProjectLogViewsTest {

    @BeforeEach
    void reset() {
        // Rows from an earlier test would otherwise match the filters checked below.
        Store.reset();
    }

    @Test
    void monitorEmbedsTheArchiveAndTheDeleteLogsInTheirTabs() {
        // Three logs with distinct exec statuses; the assertions expect statuses 0 and 15 under
        // the archive tab and 6 under the delete tab.
        DynamicObject collected = save("eafc_im_project_exec_log", "eafc_exec_status", "0");
        DynamicObject failed = save("eafc_im_project_exec_log", "eafc_exec_status", "15");
        DynamicObject reversing = save("eafc_im_project_exec_log", "eafc_exec_status", "6");

        FormView monitor = Host.open("eafc_im_project_monitor");

        // The archive list is shown first and the delete list second; the casts fail if either is
        // not a list parameter.
        assertEquals(2, monitor.shownForms.size());
        ListShowParameter archive = (ListShowParameter) monitor.shownForms.get(0);
        ListShowParameter delete = (ListShowParameter) monitor.shownForms.get(1);
        assertEquals("fpy_tabpageap1", archive.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, archive.getOpenStyle().getShowType());
        assertEquals("ARCHIVE", archive.getCustomParam("LOG_TYPE"));
        assertEquals("fpy_tabpageap2", delete.getOpenStyle().getTargetKey());
        assertEquals("DELETE", delete.getCustomParam("LOG_TYPE"));

        // pks runs the shown list's own filters against the Store, so this checks the filter the
        // monitor built rather than rows a list rendered.
        assertEquals(List.of(collected.getPkValue(), failed.getPkValue()), pks(archive));
        assertEquals(List.of(reversing.getPkValue()), pks(delete));

        // Closing the embedded bos_list with null return data closes the monitor as well.
        Host.closeShown(monitor, "bos_list", null);
        assertTrue(monitor.closed);
    }

    @Test
    void subLogListShowsTheLogsRowsAndOpensTheirFullDataAndDescription() {
        // Only this row has eafc_pro_logid 11, so it alone must pass the logId filter; the row
        // with 12 must be left out.
        DynamicObject sub = save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", "11",
                "eafc_data_json_tag", "{\"id\":\"B1\",\"amount\":3}", "fpy_desc_tag", "接口返回的格式不对");
        save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", "12");
        Map<String, Object> params = new HashMap<>();
        // logId is passed as a Long, while the stored field was saved as the String "11"; the list
        // must still match them.
        params.put("logId", 11L);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("eafc_im_proj_exec_sub_log");
        p.setCustomParams(params);
        ListView list = (ListView) Host.open(p, null);
        assertEquals(List.of(sub.getPkValue()), pks(list));

        Host.selectRows(list, sub.getPkValue());
        // viewfulldata acts on the row selected just above.
        Host.operate(list, "viewfulldata", OperateOption.create());
        FormView full = Host.openShown(list, "eafc_im_ds_request_view");
        assertEquals("查看完整数据", full.title);
        // The stored JSON comes back pretty-printed with four-space indents and sorted keys, so
        // {"id":"B1","amount":3} lists amount before id.
        assertEquals("{\n    \"amount\":3,\n    \"id\":\"B1\"\n}", full.getModel().getValue("eafc_full_text"));

        // viewdesc uses the same selection, which is still set on the list.
        Host.operate(list, "viewdesc", OperateOption.create());
        assertEquals("接口返回的格式不对", Host.openShown(list, "fpy_view_log_desc").getModel().getValue("fpy_desc"));
    }

    @Test
    void requestViewShowsTheLoggedParameterOrResult() {
        DynamicObject log = save("eafc_im_ds_request_log", "eafc_request_param_tag", "{\"period\":\"2026-02\"}",
                "eafc_request_result_tag", "[1,2]");
        // Type 1 shows the logged request parameter, formatted the same way as the sub-log's full
        // data.
        assertEquals("{\n    \"period\":\"2026-02\"\n}", view(log, 1).getModel().getValue("eafc_full_text"));
        FormView result = view(log, 2);
        assertEquals("查看完整请求结果", result.title);
        // Type 2 shows the result, and the JSON array comes back as [1,2] without the indenting an
        // object gets.
        assertEquals("[1,2]", result.getModel().getValue("eafc_full_text"));
    }

    /**
     * Opens the request view for a log, passing its primary key as "id" and the type that picks
     * the field to show.
     */
    private static FormView view(DynamicObject log, int type) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eafc_im_ds_request_view");
        p.setCustomParam("id", log.getPkValue());
        p.setCustomParam("type", type);
        return Host.open(p, null);
    }

    /**
     * Reads the rows the parameter's filters would select, in Store order, and not rows an opened
     * list holds.
     */
    private static List<Object> pks(ListShowParameter p) {
        return Store.select(p.getBillFormId(), p.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads the rows the opened list actually holds.
     */
    private static List<Object> pks(ListView list) {
        return list.rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
