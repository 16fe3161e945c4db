/*
 * Tests RegisterConfirmService.doRegisterConfirm and cancelRegisterConfirm, given record ids, the
 * entity name and null. Confirm moves a voucher from data status "12" to "2", and it moves an
 * invoice linked through eafc_voucher_invoice from "12" to "3". Cancel brings both back to "12".
 * Records are checked first: if any has eafc_inspect_status "0", the whole batch is refused and
 * nothing moves.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Store;

/** Register confirm ("eafc_register_confirm") and its cancel ("eafc_cancel_register") as the pre-archive and sort lists call them. */
class RegisterConfirmServiceTest {

    private DynamicObject voucherType;
    private DynamicObject invoiceType;

    @BeforeEach
    void rows() {
        Store.reset();
        voucherType = Rows.save("eafc_business_type", "number", "PZ", "eafc_businesstype", 1, "eafc_fis_system", true);
        invoiceType = Rows.save("eafc_business_type", "number", "FP", "eafc_businesstype", 99, "eafc_fis_system", true);
    }

    /**
     * Reloads by pk, so the status read is what the service stored, not the in-memory row.
     */
    private static String status(String entity, DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), entity).getString("eafc_data_stauts");
    }

    @Test
    void confirmedVouchersAndTheirCheckedInvoicesMoveOnAndCancelBringsThemBack() {
        DynamicObject voucher = Rows.save("eafc_voucher", "eafc_business", voucherType, "eafc_inspect_status", "1", "eafc_data_stauts", "12");
        // a voucher with its file passes the relation check that confirm runs
        voucher.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "v.pdf");
        // Saved again so the added file entry is stored before confirm reads it.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{voucher});
        DynamicObject invoice = Rows.save("eafc_invoice", "eafc_business", invoiceType, "eafc_inspect_status", "1", "eafc_data_stauts", "12");
        // This link row is how confirm finds the invoice that goes with the voucher.
        Rows.save("eafc_voucher_invoice", "eafc_voucherid", voucher.getPkValue(), "eafc_invoiceid", invoice.getPkValue());

        OperationResult result = new RegisterConfirmService().doRegisterConfirm(Arrays.asList(voucher.getPkValue()), "eafc_voucher", null);
        assertTrue(result.isSuccess());
        assertEquals("2", status("eafc_voucher", voucher));
        assertEquals("3", status("eafc_invoice", invoice));

        assertTrue(new RegisterConfirmService().cancelRegisterConfirm(Arrays.asList(voucher.getPkValue()), "eafc_voucher", null).isSuccess());
        assertEquals("12", status("eafc_voucher", voucher));
        assertEquals("12", status("eafc_invoice", invoice));
    }

    @Test
    void aBatchWithAnUncheckedRecordIsRefusedWhole() {
        DynamicObject checked = Rows.save("eafc_invoice", "eafc_business", invoiceType, "eafc_inspect_status", "1", "eafc_data_stauts", "12");
        DynamicObject failed = Rows.save("eafc_invoice", "eafc_business", invoiceType, "eafc_inspect_status", "0", "eafc_data_stauts", "12");

        // One record passed the check and one failed, in the same call.
        OperationResult result = new RegisterConfirmService().doRegisterConfirm(Arrays.asList(checked.getPkValue(), failed.getPkValue()), "eafc_invoice", null);
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().startsWith("存在检测不通过的数据"));
        // The checked invoice keeps "12", since one failure stops the whole batch.
        assertEquals("12", status("eafc_invoice", checked));
    }
}
