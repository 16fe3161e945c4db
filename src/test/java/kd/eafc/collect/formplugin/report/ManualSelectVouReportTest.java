/*
 * Drives the manual voucher-number selection report and checks what it lists, searches and
 * returns. setUp saves one org, one book type and five vouchers that differ in type, status and
 * period. parameter builds the show parameter a calling form passes, and shown reads one column
 * back from the report list's model rows in their order. A direct Host.open is refused with an
 * error notification, while behindTheLicenceCheck opens the report. Host.query has to run before
 * rows are asserted; search then narrows them, and OK returns the selected row's value and closes
 * the report.
 */
package kd.eafc.collect.formplugin.report;

import static kd.eafc.collect.common.Rows.behindTheLicenceCheck;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.Store;

/** The manual voucher-select report. It is licence-checked, so the tries begin behind the check. */
class ManualSelectVouReportTest {
    DynamicObject org;
    DynamicObject book;

    @BeforeEach
    void setUp() {
        Store.reset();
        org = save("eafc_arc_org", "number", "A01");
        book = save("eafc_book_type", "number", "BK1");
        // Each voucher is built to be dropped by one filter. With type 记, status "2" and March
        // 2026, only 记-001 and 记-002 pass: 收-001 fails on type, 记-003 on status "5" and 记-004 on
        // its April period.
        for (Object[] v : new Object[][]{{"记-001", "记", "2", "2026-03-05"}, {"记-002", "记", "2", "2026-03-20"},
                {"收-001", "收", "2", "2026-03-07"}, {"记-003", "记", "5", "2026-03-08"}, {"记-004", "记", "2", "2026-04-01"}}) {
            save("eafc_voucher", "eafc_vouchernum", v[0], "eafc_voucher_type", v[1], "eafc_data_stauts", v[2],
                    "eafc_period", DateUtils.stringToDate((String) v[3]), "eafc_arcorg", org, "eafc_book_type", book);
        }
    }

    /** The report as the voucher volume form asks for it. */
    FormShowParameter parameter(String cusType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eafc_manual_select_vou");
        p.setCaption("选择凭证号");
        // CUS_TYPE names the field the report lists. With eafc_vouchernum it gives one row per
        // voucher; with eafc_voucher_type it gives each type once and hides the number column.
        p.setCustomParam("CUS_TYPE", cusType);
        p.setCustomParam("type", "记");
        p.setCustomParam("eafc_arcorg", org.getPkValue());
        p.setCustomParam("eafc_book_type", book.getPkValue());
        // The period is a first-of-month string, yet vouchers dated 5 and 20 March both match
        // while 1 April does not, so the report matches by month.
        p.setCustomParam("eafc_period", "2026-03-01");
        return p;
    }

    static List<Object> shown(FormView view, String field) {
        return ((ReportList) view.getControl("reportlistap")).getReportModel().getRows().stream().map(r -> r.get(field))
                .collect(Collectors.toList());
    }

    @Test
    void theLicenceCheckRefusesTheOpen() {
        // With no licence-checked opening, the form never opens and the first notification carries
        // the "error:" prefix.
        FormView refused = Host.open(parameter("eafc_vouchernum"), null);
        assertFalse(refused.opened);
        assertTrue(refused.notifications.get(0).startsWith("error:"));
    }

    @Test
    void listsTheSortableVouchersOfTheMonthSearchesThemAndReturnsTheChosenNumber() {
        FormView view = behindTheLicenceCheck(parameter("eafc_vouchernum"));
        assertEquals("选择凭证号", view.getModel().getValue("eafc_title"));
        // The caption is copied into eafc_title, and the filter container is explicitly set
        // hidden.
        assertEquals(Boolean.FALSE, view.visible.get("filtercontainerap"));

        Host.query(view);
        assertEquals(Arrays.asList("记-001", "记-002"), shown(view, "eafc_vouchernum"));
        // Searching eafc_vouchernum for 记-002 cuts the two queried rows to one, so row 0 below is
        // 记-002.
        Host.search(view, "eafc_searchap", "记-002", Collections.singletonList("eafc_vouchernum"));
        assertEquals(Collections.singletonList("记-002"), shown(view, "eafc_vouchernum"));

        ((ReportList) view.getControl("reportlistap")).getEntryState().setSelectedRows(0);
        // OK returns the selected row as a map keyed by field name and closes the view.
        Host.click(view, "eafc_btn_ok");
        assertEquals("记-002", ((Map<?, ?>) view.returnedData).get("eafc_vouchernum"));
        assertTrue(view.closed);
    }

    @Test
    void listsEachVoucherTypeOnceWithoutTheNumberColumn() {
        FormShowParameter p = parameter("eafc_voucher_type");
        // Clearing "type" lifts the type filter. The three March status-"2" vouchers then collapse
        // to 收 and 记, with 记 listed once even though two 记 vouchers qualify.
        p.setCustomParam("type", null);
        FormView view = behindTheLicenceCheck(p);
        Host.query(view);

        assertEquals(Arrays.asList("收", "记"), shown(view, "eafc_voucher_type"));
        // The number column is still among the report's columns, only marked hidden.
        assertTrue(((ReportList) view.getControl("reportlistap")).getColumns().stream()
                .anyMatch(c -> "eafc_vouchernum".equals(((ReportColumn) c).getFieldKey()) && ((ReportColumn) c).isHide()));
    }
}
