/*
 * Runs AbstractFourInspect over bills, volumes and plans in the store and checks what it writes
 * back. On the result row in eafc_four_inspect_result that is the summary, the file count and the
 * per-bill detail; on the bill it is the inspect status, check result and data status. Setup saves
 * one enabled schema whose JSON sets which real-check and integrity items run and at what level.
 * Inspection is started in three ways: with a bill loaded as eafc_base_bill, with an array of
 * primary keys plus a flag, or with volumes and a parameter object naming the items to run.
 */
package kd.eafc.collect.common.service.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Store;

class FourInspectTest {
    private DynamicObject arcOrg;
    private DynamicObject receiptType;

    @BeforeEach
    void rows() {
        Store.reset();
        arcOrg = Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1");
        receiptType = Rows.save("eafc_business_type", "number", "HD", "name", "Receipt", "eafc_businesstype", 13,
                "eafc_billid", "eafc_bank_receipt");
        // js1_2 carries an eafc_file_code value of 5 at level 1, and js2_7 runs at level 2. The
        // detail messages checked in the first test come from these two entries.
        Rows.save("eafc_inspect_schema", "name", "S1", "enable", "1", "eafc_priority_level", 1,
                "eafc_real_config_tag", "{\"js1_2\":{\"eafc_level\":\"1\",\"eafc_file_code\":5}}",
                "eafc_integrity_config_tag", "{\"js2_7\":{\"eafc_level\":\"2\"}}");
    }

    @Test
    void billFailingAStrictItemIsMarkedAndTheResultCountsOneFile() {
        // The code HD-2026-000123 has 14 characters, the length the real-check text reports below.
        // The bill has no file entry.
        DynamicObject bill = Rows.save("eafc_bank_receipt", "eafc_arcorg", arcOrg, "eafc_business", receiptType,
                "eafc_file_code", "HD-2026-000123", "eafc_period", new java.util.Date());

        // The bill is loaded as eafc_base_bill, not as eafc_bank_receipt. The returned JSON
        // carries batchNo, which is the billno of the result row.
        JSONObject out = AbstractFourInspect.startHandleInspect(
                BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill"), null);

        // This load reads only the id, by batch number. Loading again by primary key brings the
        // full row, including its entry collection.
        DynamicObject result = BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", "id",
                new kd.bos.orm.query.QFilter("billno", "=", out.getString("batchNo")).toArray());
        result = BusinessDataServiceHelper.loadSingle(result.getPkValue(), "eafc_four_inspect_result");
        // one file, counted once (not once per failed item)
        assertEquals("严格管控:1个未通过", result.getString("eafc_result"));
        assertEquals(1, result.getInt("eafc_file_count"));
        DynamicObject detail = result.getDynamicObjectCollection("eafc_inspect_detail").get(0);
        assertTrue(detail.getString("eafc_real_check").contains("长度为14"), detail.getString("eafc_real_check"));
        // no file uploaded (strict, no schema entry) and a must-input field empty (serious)
        assertTrue(detail.getString("eafc_complete_check").contains("未上传文件"));
        assertTrue(detail.getString("eafc_complete_check").contains("必填字段"));
        // The bill counts failed items, two strict and one serious, while the result row counts
        // files. That is why its summary differs from the one above.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_bank_receipt");
        assertEquals("0", saved.getString("eafc_inspect_status"));
        assertEquals("严格管控:2项未通过,重度提醒:1项,", saved.getString("eafc_check_result"));
    }

    @Test
    void passedReceiptAwaitingConfirmationMovesToArchiveManagementUnlessConfirmationIsOn() {
        // Both receipts start at data status 12. eafc_register_confirm is switched on only between
        // the two runs, so the first receipt shows the branch with confirmation off and the second
        // the branch with it on.
        DynamicObject first = passingReceipt("R1");
        DynamicObject second = passingReceipt("R2");

        AbstractFourInspect.startHandleInspect(new Object[]{first.getPkValue()}, false);
        Rows.config("eafc_register_confirm", "true");
        AbstractFourInspect.startHandleInspect(new Object[]{second.getPkValue()}, false);

        DynamicObject moved = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "eafc_base_bill");
        assertEquals("检测通过", moved.getString("eafc_check_result"));
        assertEquals("1", moved.getString("eafc_inspect_status"));
        // With confirmation off, a passed receipt moves from 12 to 3. With it on, the second
        // receipt stays at 12.
        assertEquals("3", moved.getString("eafc_data_stauts"));
        assertEquals("12", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "eafc_base_bill").getString("eafc_data_stauts"));
    }

    @Test
    void handledItemsOfTheBillAreNotCountedAgain() {
        DynamicObject bill = passingReceipt("R1");
        // Without files the bill would fail a completeness item. eafc_manual_items lists JS2_8_0
        // as already handled, and the test expects that entry to keep the bill at passed.
        bill.getDynamicObjectCollection("eafc_entryfile").clear();
        bill.set("eafc_manual_items", "JS2_8_0");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});

        AbstractFourInspect.startHandleInspect(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill"), null);

        assertEquals("检测通过", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill").getString("eafc_check_result"));
    }

    @Test
    void strictFailureOfAVoucherMarksItsVolumeAbnormal() {
        DynamicObject voucherType = Rows.save("eafc_business_type", "number", "PZ", "name", "Voucher", "eafc_businesstype", 1,
                "eafc_billid", "eafc_voucher");
        // The volume starts at status 2. The voucher points to it by primary key through
        // eafc_volume_relationid and has no files, so a strict failure on the voucher should carry
        // over to the volume as 7.
        DynamicObject volume = Rows.save("eafc_volume", "eafc_volume_stauts", "2");
        DynamicObject voucher = Rows.save("eafc_voucher", "eafc_arcorg", arcOrg, "eafc_business", voucherType,
                "eafc_file_code", "PZ-2026-0001", "eafc_volume_relationid", volume.getPkValue());

        AbstractFourInspect.startHandleInspect(BusinessDataServiceHelper.loadSingle(voucher.getPkValue(), "eafc_base_bill"), null);

        assertEquals("7", BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume").getString("eafc_volume_stauts"));
    }

    /**
     * Builds a receipt with a file sign, a period and one file entry, starting at data status 12
     * so the confirmation branch applies. The short codes used here (R1, R9) pass the checks that
     * the first test's 14-character code fails.
     */
    private DynamicObject passingReceipt(String code) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");
        bill.set("eafc_arcorg", arcOrg);
        bill.set("eafc_business", receiptType);
        bill.set("eafc_file_code", code);
        bill.set("eafc_file_sign", "Receipt " + code);
        bill.set("eafc_period", new java.util.Date());
        bill.set("eafc_data_stauts", "12");
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", code + ".pdf");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void volumeHoldingAFailingVoucherFailsTheArchiveLink() {
        DynamicObject voucherType = Rows.save("eafc_business_type", "number", "PZ", "name", "Voucher", "eafc_businesstype", 1,
                "eafc_billid", "eafc_voucher");
        DynamicObject category = Rows.save("eafc_category", "number", "PZ", "name", "Vouchers");
        // The volume links to the PZ category and the archive org, and the voucher below points to
        // it through eafc_volume_relationid.
        DynamicObject volume = Rows.save("eafc_volume", "eafc_arcorg", arcOrg, "eafc_eafc_basedatafield", category,
                "eafc_volume_stauts", "2");
        Rows.save("eafc_voucher", "eafc_arcorg", arcOrg, "eafc_business", voucherType, "eafc_file_code", "V1",
                "eafc_volume_relationid", volume.getPkValue());
        JSONObject param = new JSONObject();
        // inspectIds limits the run to gd3_4, so the volume's check result names exactly one
        // strict failure.
        param.put("inspectIds", "gd3_4");

        AbstractFourInspect.startHandleInspectWithParam(new DynamicObject[]{
                BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume")}, param);

        DynamicObject checked = BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume");
        assertEquals("2", checked.getString("eafc_eafc_check_status"));
        assertEquals("严格管控:1项未通过,", checked.getString("eafc_check_result"));
    }

    @Test
    void voucherHoldingTheFieldAPlanAsksForPassesThatPlan() {
        DynamicObject voucherType = Rows.save("eafc_business_type", "number", "PZ", "name", "Voucher", "eafc_businesstype", 1,
                "eafc_billid", "eafc_voucher");
        DynamicObject book = Rows.save("eafc_book_type", "number", "B01");
        // The plan covers book type B01 and the archive org, the org added through the plan's
        // multi-base entry. With eafc_contain_field_ol on, it asks for eafc_vouchernum. The
        // voucher below fills that field, so P1 must not appear in the complete-check text, while
        // the missing file still does.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_plan");
        plan.set("eafc_plannum", "P1");
        plan.set("billstatus", "1");
        plan.set("eafc_book_type", book);
        plan.set("eafc_radiogroupfield", "1");
        plan.set("eafc_contain_field_ol", true);
        plan.set("eafc_contain_field", "eafc_vouchernum");
        plan.getDynamicObjectCollection("eafc_arcorg").addNew().set("fbasedataid", arcOrg);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{plan});
        DynamicObject voucher = Rows.save("eafc_voucher", "eafc_arcorg", arcOrg, "eafc_book_type", book,
                "eafc_business", voucherType, "eafc_file_code", "V1", "eafc_vouchernum", "0001");

        AbstractFourInspect.startHandleInspect(BusinessDataServiceHelper.loadSingle(voucher.getPkValue(), "eafc_base_bill"), null);

        // Reads the detail column through the entry path, with no filter, because this test writes
        // a single result row.
        String checked = BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", "eafc_inspect_detail.eafc_complete_check",
                new kd.bos.orm.query.QFilter[0]).getString("eafc_inspect_detail.eafc_complete_check");
        assertTrue(checked.contains("未上传文件") && !checked.contains("P1"), checked);
    }

    @Test
    void reportIsPrintedIntoTheResultWhenAskedFor() throws Exception {
        // With generateInspectReport at 1 the run prints a report and stores the file path in
        // fpy_report.
        Rows.config("generateInspectReport", "1");
        DynamicObject bill = passingReceipt("R9");

        JSONObject out = AbstractFourInspect.startHandleInspect(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill"), null);

        String report = BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", "fpy_report",
                new kd.bos.orm.query.QFilter("billno", "=", out.getString("batchNo")).toArray()).getString("fpy_report");
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(report)) {
            // The printed file is read back as text; the template names in it show which print
            // template produced it.
            assertTrue(standin.Ocr.text(in.readAllBytes()).contains("eafc_four_inspect_result eafc_four_inspect_result_prtpl"));
        }
    }
}
