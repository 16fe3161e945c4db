/*
 * Opens each kind of pre-archive list over rows saved through the fixture and drives its toolbar
 * items and operations through Host. It then checks notifications, the form shown last, column
 * visibility and the rows left in the Store. Links between files are made by saving the relation
 * rows directly, so each list is tested only on how it reads them.
 */
package kd.eafc.collect.formplugin.pre;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;

/** What the bank receipt, invoice, voucher and bill pre-archive lists add to the common list. */
class PreListKindsTest extends PreListFixture {

    @Test
    void bankListRelatesReceiptsToVouchers() {
        // This test sets eafc_bank_match to 1 and expects fpy_match_voucher visible; the next test
        // leaves it unset and expects it hidden.
        config("eafc_bank_match", "1");
        DynamicObject voucher = file("eafc_voucher", "PZ");
        DynamicObject linked = file("eafc_bank_receipt", "HD", "eafc_tradeid", "T1", "eafc_isrel_voucher", true);
        DynamicObject free = file("eafc_bank_receipt", "HD", "eafc_tradeid", "T2");
        save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(), "eafc_bankreceiptid", linked.getPkValue(),
                "eafc_bankreceiptno", "T1", "eafc_source_system", "手工");
        FormView list = list("eafc_bank_receipt_pre", "HD");
        assertEquals(Boolean.TRUE, list.visible.get("fpy_match_voucher"));
        // Only the linked receipt's row gets the viewvoucher operation; the rows follow save
        // order.
        assertEquals(Arrays.asList(Collections.singletonList("viewvoucher"), Collections.emptyList()),
                Host.showColumn(list, "eafc_listoperationcolumnap"));

        Host.selectRows(list, free.getPkValue());
        Host.itemClick(list, "eafc_del");
        // Deleting a receipt with no voucher raises no notification, while the linked one is
        // refused below.
        assertTrue(list.notifications.isEmpty());
        Host.selectRows(list, linked.getPkValue());
        Host.itemClick(list, "check_relation");
        assertEquals("HD", list.lastShown().getCustomParam("businessType"));
        Host.itemClick(list, "eafc_del");
        assertEquals("存在回单已经关联凭证的情况", list.lastNotification());
        Host.operate(list, "viewvoucher", OperateOption.create());
        // voucherId is passed as a list of voucher primary keys, even for one voucher.
        assertEquals(Collections.singletonList(voucher.getPkValue()), list.lastShown().getCustomParam("voucherId"));
        Host.itemClick(list, "eafc_viewrelvoucher");
        FormView pop = Host.openShown(list, "eafc_voucher_bank_pop");
        assertEquals(1, pop.getModel().getEntryRowCount("entryentity"));

        Host.selectRows(list, linked.getPkValue(), free.getPkValue());
        Host.itemClick(list, "associated_voucher");
        assertEquals("eafc_relation_bankvoucher", list.lastShown().getFormId());
        // arcOrgId is compared as a long because the type of the passed number is not fixed.
        assertEquals(org.getPkValue(), ((Number) list.lastShown().getCustomParam("arcOrgId")).longValue());
        Host.closeShown(list, "eafc_relation_bankvoucher", "success");
        assertEquals("回单关联凭证匹配成功！", list.lastNotification());
    }

    @Test
    void bankListMatchesReceiptsToTheVouchersWaitingForThem() {
        DynamicObject voucher = file("eafc_voucher", "PZ");
        DynamicObject receipt = file("eafc_bank_receipt", "HD", "eafc_tradeid", "T9");
        // The link waits with bankreceiptid 0 and the receipt's trade number T9. Matching must
        // fill in the receipt's key.
        save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(), "eafc_bankreceiptid", 0L, "eafc_bankreceiptno", "T9");
        FormView list = list("eafc_bank_receipt_pre", "HD");
        assertEquals(Boolean.FALSE, list.visible.get("fpy_match_voucher"));
        Host.selectRows(list, receipt.getPkValue());
        Host.itemClick(list, "fpy_match_voucher");
        assertEquals("匹配成功", list.lastNotification());
        // After matching, exactly one link carries this receipt's primary key.
        assertEquals(1, rows("eafc_voucher_bank_receipt", new kd.bos.orm.query.QFilter("eafc_bankreceiptid", "=", receipt.getPkValue())).size());
    }

    @Test
    void invoiceListShowsDetailsDeletesAndRefusesManualRecapture() {
        // Invoice type 28 on b makes viewinvoice open the air detail form.
        DynamicObject vat = save("eafc_invoice_type", "id", 1L, "number", "1");
        DynamicObject air = save("eafc_invoice_type", "id", 28L, "number", "28");
        DynamicObject a = file("eafc_invoice", "FP", "invoice_type", vat, "serial_no", "S1");
        DynamicObject b = file("eafc_invoice", "FP", "invoice_type", air, "serial_no", "S2");
        save("eafc_invoice_detail_zzs", "serial_no", "S1", "eafc_arcorg", org);
        // Invoice a is linked to voucher 5 and has a zzs detail through serial S1; deleting a must
        // remove both.
        save("eafc_voucher_invoice", "eafc_voucherid", 5L, "eafc_invoiceid", a.getPkValue());
        FormView list = list("eafc_invoice_pre", "FP");

        Host.selectRows(list, b.getPkValue());
        Host.operate(list, "viewinvoice", OperateOption.create());
        assertEquals("eafc_invoice_detail_air", list.lastShown().getFormId());
        Host.itemClick(list, "eafc_recapture");
        // The fixture saves every file with source system 手工, so recapture is refused with this
        // message. The second argument prints all messages if the check fails.
        assertTrue(list.messages.get(list.messages.size() - 1).contains("来源系统为手工，不支持重新捕获"), list.messages.toString());
        // With the limit set to 0, even a one-row selection is over it, and the limit notice is
        // shown instead.
        config("eafc_invoice_recapture_limit", "0");
        Host.itemClick(list, "eafc_recapture");
        assertEquals("单次触发“重新捕获”数量不超过0", list.lastNotification());

        Host.selectRows(list, a.getPkValue());
        Host.itemClick(list, "check_relation");
        assertEquals("FP", list.lastShown().getCustomParam("businessType"));
        Host.itemClick(list, "fpy_delete_inv");
        // The delete only goes ahead after Yes is given on the confirmation.
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("删除成功", list.lastNotification());
        assertEquals(Collections.singletonList(b.getPkValue()), Arrays.asList(((ListView) list).getCurrentListAllRowCollection().getPrimaryKeyValues()));
        assertTrue(rows("eafc_invoice_detail_zzs").isEmpty() && rows("eafc_voucher_invoice").isEmpty());
    }

    @Test
    void voucherListSortsByPeriodAndShowsOrHidesColumns() {
        // The periods are march(1) and march(20), and the list is expected to show the later one
        // first.
        DynamicObject early = file("eafc_voucher", "PZ", "eafc_period", march(1));
        DynamicObject late = file("eafc_voucher", "PZ", "eafc_period", march(20));
        FormView list = list("eafc_voucher_pre", "PZ");
        assertEquals(Arrays.asList(late.getPkValue(), early.getPkValue()),
                Arrays.asList(((ListView) list).getCurrentListAllRowCollection().getPrimaryKeyValues()));
        Host.itemClick(list, "eafc_show_item");
        // Showing the items sets the column's visible value to 63, and hiding them sets it to 0.
        assertEquals(63, visible(list, "eafc_file_code"));
        Host.itemClick(list, "eafc_hide_item");
        assertEquals(0, visible(list, "eafc_file_code"));
        Host.selectRows(list, late.getPkValue());
        Host.itemClick(list, "check_relation");
        assertEquals("PZ", list.lastShown().getCustomParam("businessType"));
    }

    @Test
    void billListShowsItsVouchers() {
        DynamicObject bill = file("eafc_bill", "DY", "eafc_isrel_voucher", true);
        // Voucher 7 is never saved; the link row alone decides what viewvoucher passes.
        save("eafc_voucher_bill", "eafc_voucherid", 7L, "eafc_billid", bill.getPkValue());
        FormView list = list("eafc_bill_pre", "DY");
        Host.selectRows(list, bill.getPkValue());
        Host.itemClick(list, "check_relation");
        assertEquals("DY", list.lastShown().getCustomParam("businessType"));
        Host.operate(list, "viewvoucher", OperateOption.create());
        assertEquals(Collections.singletonList(7L), list.lastShown().getCustomParam("voucherId"));
    }
}
