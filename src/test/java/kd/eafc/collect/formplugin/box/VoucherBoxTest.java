/*
 * Drives the box edit form and the box picker, both opened under one box view, on bills, invoices
 * and volumes saved into a Store that is reset before each test. Saving a new box or submitting a
 * picked box writes eafc_bill_box rows with serial numbers, which serials() reads back in
 * ascending order. The tests cover defaults taken from the first file, refusal of volumes from
 * different months, numbering that continues after a box's existing contents, and refusal of a
 * second box or of duplicate items.
 */
package kd.eafc.collect.formplugin.box;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The box form (new box from files or volumes) and the box picker (join a chosen box), with their numbering. */
class VoucherBoxTest {
    private DynamicObject org;
    private DynamicObject business;
    /**
     * Both forms open under this view, which receives the success notification and is closed or
     * updated by them.
     */
    private FormView parent;

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("eafc_arc_org", "number", "O1", "name", "总部", "enable", "1");
        business = save("eafc_business_type", "number", "DY", "name", "单据");
        parent = Host.open("eafc_archive_box_view");
    }

    private static Date month(int m) {
        // Calendar months are zero-based, so month(3) is 1 March 2026 and month(1) is 1 January.
        return new Calendar.Builder().setDate(2026, m - 1, 1).build().getTime();
    }

    /**
     * The start lies above Integer.MAX_VALUE, so the ids cannot narrow to Integer on the way
     * through JSON. Each file() or invoice takes the next id.
     */
    private long nextId = 1_800_000_000_000L;

    /** A file with a 64-bit id, as the host's are (ids pass through JSON as Long). */
    private DynamicObject file(String code) {
        return save("eafc_base_bill", "id", nextId++, "eafc_file_code", code, "eafc_file_sign", "付款单" + code, "eafc_arcorg", org,
                "eafc_business", business, "eafc_arc_year", month(1), "eafc_arc_month", "3", "eafc_period", month(3));
    }

    private FormView open(String formId, Map<String, Object> params) {
        // The picker is a list and needs a ListShowParameter for Host.open to return a ListView.
        FormShowParameter p = "eafc_voucher_box_pick".equals(formId) ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return Host.open(p, parent);
    }

    private static List<Object> serials(Object boxId) {
        return QueryServiceHelper.query("eafc_bill_box", "eafc_box_serialno", new QFilter[]{new QFilter("eafc_boxid", "=", boxId)},
                "eafc_box_serialno").stream().map(r -> r.get("eafc_box_serialno")).collect(Collectors.toList());
    }

    @Test
    void newBoxTakesItsDefaultsFromTheFirstFileAndNumbersTheFilesAfterSave() {
        // F-02 is created before F-01, so a serial of 1 for b shows that the numbering follows
        // file code, not insertion order.
        DynamicObject a = file("F-02");
        DynamicObject b = file("F-01");
        DynamicObject invoice = save("eafc_invoice", "id", nextId++, "serial_no", "INV-2", "eafc_arcorg", org);
        Map<String, Object> params = new HashMap<>(Map.of("boxAddType", "baseBill", "method", "new",
                "baseBillIds", new Object[]{a.getPkValue(), b.getPkValue()}, "invoiceIds", new Object[]{invoice.getPkValue()}));
        FormView form = open("eafc_voucher_box_edit", params);
        // The org, a box name beginning with the org's name and a non-empty box number come from
        // the first file before anything is saved.
        assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("eafc_arcorg")).getPkValue());
        assertTrue(((String) form.getModel().getValue("eafc_box_name")).startsWith("总部"));
        assertFalse(((String) form.getModel().getValue("eafc_box_num")).isEmpty());

        Host.click(form, "btnsave");
        Object boxId = QueryServiceHelper.queryOne("eafc_voucher_soft_box", "id", null).get("id");
        assertEquals(List.of(1, 2, 3), serials(boxId));
        assertEquals(1, QueryServiceHelper.queryOne("eafc_bill_box", "eafc_box_serialno",
                new QFilter[]{new QFilter("eafc_billid", "=", b.getPkValue())}).getInt("eafc_box_serialno"), "sorted by file code");
        // Boxing two files and one invoice writes three eafc_paper_doc_log rows.
        assertEquals(3, QueryServiceHelper.query("eafc_paper_doc_log", "id", null).size());
        assertTrue(form.closed);
        assertEquals("装盒成功", parent.lastNotification());
    }

    @Test
    void volumesOfDifferentMonthsAreNotBoxedTogether() {
        // The field name eafc_eafc_period is used as it stands. March and April periods make the
        // save fail, and no box is written.
        DynamicObject v1 = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_period", month(3), "eafc_volume_name", "三月");
        DynamicObject v2 = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_period", month(4));
        FormView form = open("eafc_voucher_box_edit", new HashMap<>(Map.of("boxAddType", "volume", "method", "new",
                "volumeIds", new Object[]{v1.getPkValue(), v2.getPkValue()}, "volumeRelationBillIds", new Object[0])));
        // The box name comes from the first volume's name.
        assertEquals("三月", form.getModel().getValue("eafc_box_name"));
        Host.click(form, "btnsave");
        assertEquals("不支持跨月装盒，请选择属期一致的数据", form.lastNotification());
        assertTrue(QueryServiceHelper.query("eafc_voucher_soft_box", "id", null).isEmpty());
    }

    @Test
    void filesAndInvoicesJoiningAChosenBoxAreNumberedAfterItsContents() {
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_box_num", "BOX-9", "eafc_box_name", "九号盒", "eafc_arcorg", org);
        DynamicObject other = save("eafc_voucher_soft_box", "eafc_box_num", "BOX-8");
        DynamicObject old = file("F-00");
        DynamicObject a = file("F-05");
        DynamicObject invoice = save("eafc_invoice", "id", nextId++, "serial_no", "INV-1", "eafc_arcorg", org);
        ListView picker = (ListView) open("eafc_voucher_box_pick", new HashMap<>(Map.of("boxAddType", "baseBill",
                "baseBillIds", new Object[]{old.getPkValue()}, "invoiceIds", new Object[0])));
        Host.selectRows(picker, box.getPkValue());
        Host.itemClick(picker, "eafc_submit");
        // The first join on an empty box gives serial 1.
        assertEquals(List.of(1), serials(box.getPkValue()));

        picker = (ListView) open("eafc_voucher_box_pick", new HashMap<>(Map.of("boxAddType", "baseBill",
                "baseBillIds", new Object[]{a.getPkValue()}, "invoiceIds", new Object[]{invoice.getPkValue()})));
        Host.selectRows(picker, box.getPkValue(), other.getPkValue());
        Host.itemClick(picker, "eafc_submit");
        // Two selected boxes are refused before anything is written.
        assertEquals("只允许加入一个档案盒", picker.lastNotification());
        Host.selectRows(picker, box.getPkValue());
        Host.itemClick(picker, "eafc_submit");
        // a and the invoice are numbered 2 and 3, after the existing item.
        assertEquals(List.of(1, 2, 3), serials(box.getPkValue()));
        assertTrue(picker.closed);

        picker = (ListView) open("eafc_voucher_box_pick", new HashMap<>(Map.of("boxAddType", "baseBill",
                "baseBillIds", new Object[]{a.getPkValue()})));
        Host.selectRows(picker, box.getPkValue());
        Host.itemClick(picker, "eafc_submit");
        // Rejoining a file already in the box is refused.
        assertEquals("存在数据重复装盒", picker.lastNotification());
        // Row order is not fixed, so the box's index is looked up before its name link is clicked.
        int row = picker.rows.get(0).getPkValue().equals(box.getPkValue()) ? 0 : 1;
        Host.hyperLinkClick(picker, "billlistap", "eafc_box_name", row);
        assertEquals(box.getPkValue(), ((BillShowParameter) picker.shownForms.get(0)).getPkId());
    }
}
