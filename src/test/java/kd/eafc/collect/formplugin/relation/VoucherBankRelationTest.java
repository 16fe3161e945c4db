/*
 * Exercises the pop-up eafc_voucher_bank_pop, which lists the voucher links of the receipts whose
 * ids it gets as a Base64-serialized array under bankIds. Each test saves receipts flagged
 * eafc_isrel_voucher and links each to a voucher numbered 7 through eafc_voucher_bank_receipt with
 * a given source. It then selects grid rows and clicks deleterelations; nothing is removed until
 * the confirm is answered Yes. The tests check which sources may be unlinked, that a receipt's
 * flag clears once its link is gone, and that two views confirming in turn under different users
 * each remove their own selection.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.reload;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class VoucherBankRelationTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The pop-up on one receipt linked to a voucher by a relation of the given source. */
    private static FormView popup(DynamicObject bank, String source) {
        // Each call saves a new voucher numbered 7, so calling popup twice gives two vouchers with
        // the same number, one per receipt.
        DynamicObject voucher = save("eafc_voucher", "eafc_period", march(1), "eafc_voucher_type", "记", "eafc_vouchernum", "7");
        save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(), "eafc_bankreceiptid", bank.getPkValue(),
                "eafc_source_system", source);
        Map<String, Object> params = new HashMap<>();
        // The single id goes in as a one-element Object array serialized to a Base64 string.
        params.put("bankIds", SerializationUtils.serializeToBase64(new Object[]{bank.getPkValue()}));
        return Host.open("eafc_voucher_bank_pop", params);
    }

    @Test
    void confirmedDeleteRemovesTheLinkAndClearsTheReceiptFlag() {
        DynamicObject bank = save("eafc_bank_receipt", "eafc_tradeid", "T1", "eafc_isrel_voucher", true);
        FormView view = popup(bank, "手工");
        assertEquals("7", view.getModel().getValue("vouchernum", 0));

        // The hyperlink on the voucher number opens eafc_voucher_sort_file as a bill form, the
        // first form this view has shown.
        Host.gridHyperLinkClick(view, "entryentity", "vouchernum", 0);
        BillShowParameter shown = (BillShowParameter) view.shownForms.get(0);
        assertEquals("eafc_voucher_sort_file", shown.getFormId());

        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        Host.click(view, "deleterelations");
        // The click only raises the confirm; the link is still stored until Yes is answered.
        assertEquals(1, rows("eafc_voucher_bank_receipt").size());
        Host.answerConfirm(view, MessageBoxResult.Yes);

        assertTrue(rows("eafc_voucher_bank_receipt").isEmpty());
        assertFalse(reload(bank).getBoolean("eafc_isrel_voucher"));
        // After Yes, the grid drops the row as well as the stored link, so the view needs no
        // reopening.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void onlyManualAndAutoLinksMayBeRemoved() {
        DynamicObject bank = save("eafc_bank_receipt", "eafc_tradeid", "T1", "eafc_isrel_voucher", true);
        // Source SAP is neither 手工 nor auto, so even after Yes the link stays and the message
        // names the two sources that may be unlinked.
        FormView view = popup(bank, "SAP");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        Host.click(view, "deleterelations");
        Host.answerConfirm(view, MessageBoxResult.Yes);

        assertEquals(1, rows("eafc_voucher_bank_receipt").size());
        assertTrue(view.lastNotification().contains("仅可对来源为手工和auto方式的回单进行拆除关系"));
    }

    @Test
    void twoUsersRemovingLinksAtOnceEachRemoveTheirOwn() {
        DynamicObject bankA = save("eafc_bank_receipt", "eafc_tradeid", "T1", "eafc_isrel_voucher", true);
        DynamicObject bankB = save("eafc_bank_receipt", "eafc_tradeid", "T2", "eafc_isrel_voucher", true);
        FormView viewA = popup(bankA, "手工");
        FormView viewB = popup(bankB, "手工");
        // The current user id is kept and put back in finally, so code after this block runs as
        // the original user even when a call or assertion fails.
        long user = RequestContext.get().getCurrUserId();
        try {
            ((EntryGrid) viewA.getControl("entryentity")).selectRows(0);
            Host.click(viewA, "deleterelations");
            // The second user clicks delete on view B while A's confirm is still open. Each then
            // answers under their own id, A first, so two pending deletes are open at once and
            // neither takes the other's selection.
            RequestContext.get().setCurrUserId(user + 1);
            ((EntryGrid) viewB.getControl("entryentity")).selectRows(0);
            Host.click(viewB, "deleterelations");
            RequestContext.get().setCurrUserId(user);
            Host.answerConfirm(viewA, MessageBoxResult.Yes);
            RequestContext.get().setCurrUserId(user + 1);
            Host.answerConfirm(viewB, MessageBoxResult.Yes);
        } finally {
            RequestContext.get().setCurrUserId(user);
        }

        // Both pending deletes took effect: no link remains and both receipts lost their flag.
        assertTrue(rows("eafc_voucher_bank_receipt").isEmpty());
        assertFalse(reload(bankA).getBoolean("eafc_isrel_voucher"));
        assertFalse(reload(bankB).getBoolean("eafc_isrel_voucher"));
    }

    @Test
    void removingTheOnlyLinkOfOneOfTwoReceiptsClearsThatReceiptsFlag() {
        DynamicObject bankA = save("eafc_bank_receipt", "eafc_tradeid", "T1", "eafc_isrel_voucher", true);
        DynamicObject bankB = save("eafc_bank_receipt", "eafc_tradeid", "T2", "eafc_isrel_voucher", true);
        // Each receipt gets its own voucher and manual link, so removing A's link leaves B's in
        // place.
        for (DynamicObject bank : new DynamicObject[]{bankA, bankB}) {
            DynamicObject voucher = save("eafc_voucher", "eafc_period", march(1), "eafc_voucher_type", "记", "eafc_vouchernum", "7");
            save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(), "eafc_bankreceiptid", bank.getPkValue(),
                    "eafc_source_system", "手工");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bankIds", SerializationUtils.serializeToBase64(new Object[]{bankA.getPkValue(), bankB.getPkValue()}));
        FormView view = Host.open("eafc_voucher_bank_pop", params);
        // A's row is found by comparing row 0's bankid with A's id, so the test does not rely on
        // the grid listing receipts in save order.
        int rowA = bankA.getPkValue().equals(view.getModel().getValue("bankid", 0)) ? 0 : 1;
        ((EntryGrid) view.getControl("entryentity")).selectRows(rowA);
        Host.click(view, "deleterelations");
        Host.answerConfirm(view, MessageBoxResult.Yes);

        // B's row remains, and B keeps its flag because its link still exists.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(reload(bankA).getBoolean("eafc_isrel_voucher"));
        assertTrue(reload(bankB).getBoolean("eafc_isrel_voucher"));
    }
}
