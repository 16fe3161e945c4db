/*
 * Covers the relation view and the receipt-to-voucher dialog on shared seed data: each test starts
 * from an empty Store plus one org, one book type and business type PZ. Every voucher is saved
 * against these for period march(1). The relation view opens on one voucher's fid and is checked
 * for its upstream tab, its bill rows, the bill and add-relation dialogs and the delete of a link.
 * The receipt dialog opens on receipt ids, gets one row with period and voucher type, and is
 * confirmed with btnok before Store is read back.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.reload;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The relation view of a file (eafc_archival_relation) and the receipt-to-voucher dialog (eafc_relation_bankvoucher). */
class RelationViewsTest {
    /**
     * Rebuilt by reset before every test and used by both helpers, so all vouchers and receipts
     * share one org and book.
     */
    DynamicObject org;
    DynamicObject book;
    DynamicObject pz;

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("eafc_arc_org", "number", "A01", "name", "甲", "enable", "1");
        book = save("eafc_book_type", "number", "defaul_main", "name", "主账簿");
        pz = save("eafc_business_type", "number", "PZ", "name", "凭证", "eafc_billid", "eafc_voucher", "eafc_businesstype", 1);
    }

    private DynamicObject voucher(String number) {
        // Each voucher gets type 记, status "1" and unique id "U" plus its number, so voucher("7")
        // has U7.
        return save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_period", march(1),
                "eafc_voucher_type", "记", "eafc_vouchernum", number, "eafc_data_stauts", "1", "eafc_uniqueid", "U" + number);
    }

    @Test
    void relationViewListsTheLinksAndDeletesManualOnes() {
        DynamicObject voucher = voucher("1");
        DynamicObject upstream = voucher("2");
        DynamicObject bill = save("eafc_bill", "eafc_arcorg", org, "eafc_billname", "报销单");
        // upstream is stored as the upper bill of voucher and fills the third tab. The 手工
        // eafc_voucher_bill row fills the main entry.
        save("eafc_bill_relation", "eafc_billid", voucher.getPkValue(), "eafc_upper_billid", upstream.getPkValue());
        save("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", bill.getPkValue(), "eafc_source_system", "手工");
        Map<String, Object> params = new HashMap<>();
        params.put("fid", String.valueOf(voucher.getPkValue()));
        params.put("businessType", "PZ");
        FormView view = Host.open("eafc_archival_relation", params);

        assertEquals(1, view.getModel().getEntryRowCount("eafc_entryentity3"));
        assertEquals(upstream.getPkValue(), view.getModel().getValue("fid3", 0));
        assertEquals("2", view.getModel().getValue("eafc_vouchernum3", 0));
        // The tab title ends with its row count in brackets and is read from the zh_CN text in the
        // updated metadata.
        assertEquals("记账凭证(1)", ((Map<?, ?>) ((Map<?, ?>) view.updatedMetadata.get("eafc_tabpageap3")).get("text")).get("zh_CN"));
        assertEquals(1, view.getModel().getEntryRowCount("eafc_entryentity"));

        // The main tab is selected before the cell click. The shown form gets the bill id inside a
        // list under voucherId.
        Host.selectTab(view, "eafc_tabap", "eafc_tabpageap");
        Host.cellClick(view, "eafc_entryentity", "operation", 0);
        assertEquals(Collections.singletonList(bill.getPkValue()), view.lastShown().getCustomParam("voucherId"));

        Host.itemClick(view, "eafc_add_relation");
        assertEquals("eafc_voucher_match", view.lastShown().getFormId());
        DynamicObject other = save("eafc_bill", "eafc_arcorg", org, "eafc_billname", "付款单");
        // This link is written while the match dialog is open. Closing the dialog makes the view
        // re-query, so two rows show without reopening it.
        save("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", other.getPkValue(), "eafc_source_system", "auto");
        Host.closeShown(view, "eafc_voucher_match", null);
        assertEquals(2, view.getModel().getEntryRowCount("eafc_entryentity"));

        Host.cellClick(view, "eafc_entryentity", "operation4", 0);
        // The delete waits for the Yes answer, after which one link is left both in the table and
        // in the grid.
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("删除成功", view.lastNotification());
        assertEquals(1, rows("eafc_voucher_bill").size());
        assertEquals(1, view.getModel().getEntryRowCount("eafc_entryentity"));
    }

    private FormView receiptDialog(DynamicObject... receipts) {
        Map<String, Object> params = new HashMap<>();
        // Receipt ids go in as an Object array in the order passed, and the same org id serves as
        // arcOrgId and createrArcOrgId.
        params.put("bankKeyIds", java.util.Arrays.stream(receipts).map(DynamicObject::getPkValue).toArray());
        params.put("arcOrgId", org.getPkValue());
        params.put("bookTypeId", book.getPkValue());
        params.put("createrArcOrgId", org.getPkValue());
        FormView view = Host.open("eafc_relation_bankvoucher", params);
        view.getModel().createNewEntryRow("eafc_entryentity");
        // The row's period march(15) still matches vouchers saved for march(1), so each test only
        // has to set the voucher number.
        view.getModel().setValue("eafc_period", march(15), 0);
        view.getModel().setValue("eafc_voucher_type", "记", 0);
        return view;
    }

    @Test
    void receiptDialogLinksTheVoucherOfEachRowAndLogsTheTask() {
        DynamicObject voucher = voucher("7");
        DynamicObject receipt = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book, "eafc_uniqueid", "R1");
        FormView view = receiptDialog(receipt);
        view.getModel().setValue("eafc_vouchernum", "8", 0);
        Host.click(view, "btnok");
        // The message counts rows from one, so entry row 0 is reported as row 1.
        assertEquals("第1行未找到凭证(请检查凭证是否已归档或者是否需要跨组织)", view.lastNotification());

        view.getModel().setValue("eafc_vouchernum", "7", 0);
        Host.click(view, "btnok");
        // Voucher 7 is found. The link stores the voucher id plus the receipt's unique id as
        // receipt number, the receipt is flagged, and the voucher moves from status "1" to "2". A
        // GLRW_ task and a log row for the receipt are also written.
        assertEquals("success", view.returnedData);
        DynamicObject link = rows("eafc_voucher_bank_receipt").get(0);
        assertEquals(voucher.getPkValue(), link.getLong("eafc_voucherid"));
        assertEquals("R1", link.getString("eafc_bankreceiptno"));
        assertTrue(reload(receipt).getBoolean("eafc_isrel_voucher"));
        assertEquals("2", reload(voucher).getString("eafc_data_stauts"));
        assertTrue(rows("fpy_relation_task").get(0).getString("fpy_task_no").startsWith("GLRW_"));
        assertEquals(receipt.getPkValue(), rows("fpy_relation_log").get(0).getLong("fpy_id"));
    }

    @Test
    void receiptDialogHandlesAVoucherOnceForSeveralReceipts() {
        DynamicObject voucher = voucher("7");
        DynamicObject r1 = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book, "eafc_uniqueid", "R1");
        DynamicObject r2 = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book, "eafc_uniqueid", "R2");
        FormView view = receiptDialog(r1, r2);
        view.getModel().setValue("eafc_vouchernum", "7", 0);
        Host.click(view, "btnok");

        assertEquals("success", view.returnedData);
        // Two receipts give two links, yet the shared voucher gets one behavior log row, matched
        // by its id as a string.
        assertEquals(2, rows("eafc_voucher_bank_receipt").size());
        assertEquals(1, rows("fpy_behavior_log").stream()
                .filter(log -> String.valueOf(voucher.getPkValue()).equals(log.getString("eafc_bill_relationid"))).count());
    }
}
