/*
 * Runs BankReceiptAnalysisService.saveBankReceipt on collected PDF files and checks the
 * eafc_bank_receipt rows it writes. Setup gives a fresh Store and a param holding archive org,
 * book type and org ids, plus voucher and receipt business types, CNY and a PZ category. Config
 * picks the path: fpy_status_bank switches recognition on or off, and fpy_type_bank is 2 for the
 * AWS cloud test and 3 for the host OCR test.
 */
package kd.eafc.collect.service.recognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.Rows;
import standin.AwsCloudServer;
import standin.Store;

class BankReceiptAnalysisServiceTest {
    private JSONObject param;

    @BeforeEach
    void rows() {
        Store.reset();
        param = new JSONObject();
        param.put("arcorg", Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1").getPkValue());
        param.put("bookType", Rows.save("eafc_book_type", "number", "B01", "name", "Book").getPkValue());
        param.put("orgId", Rows.save("bos_org", "number", "O1", "name", "Org 1").getPkValue());
        Rows.save("eafc_business_type", "number", "PZ", "name", "Voucher", "eafc_businesstype", 1, "eafc_billid", "eafc_voucher");
        Rows.save("eafc_business_type", "number", "HD", "name", "Receipt", "eafc_businesstype", 13, "eafc_billid", "eafc_bank_receipt");
        Rows.save("bd_currency", "number", "CNY", "name", "Yuan");
        Rows.save("eafc_category", "number", "PZ", "name", "Vouchers");
    }

    /**
     * Stores the content as a file under /collect/R/ and registers it as an eafc_collect_tree row
     * with name, URL, size and pdf suffix, returning the row id that saveBankReceipt takes.
     */
    private Long file(String name, byte[] content) {
        String path = Rows.file("/collect/R/" + name, content);
        return (Long) Rows.save("eafc_collect_tree", "eafc_file_name", name, "eafc_file_url", path,
                "eafc_file_size", content.length, "eafc_file_suffix", "pdf").getPkValue();
    }

    @Test
    void awsAnalyzerReceiptsAreSavedOnceAndRepeatsComeBackMarked() {
        Rows.config("fpy_status_bank", "true");
        AwsCloudServer aws = AwsCloudServer.get();
        aws.client("bank-client", "bank-secret", "bank-key-000001");
        Rows.config("fpy_type_bank", "2");
        Rows.config("fpy_url_bank", aws.url());
        Rows.config("fpy_clientid_bank", "bank-client");
        Rows.config("fpy_clientsecret_bank", "bank-secret");
        // Both files get the same page, so the second read yields the same receipt as the first.
        byte[] page = Rows.pdf("tradeId: A1\nrecieptNum: 88\namount: 1,200.00\ntradeDate: 2026-04-01\ncurrency: CNY\nsummary: rent");
        Long first = file("aws.pdf", page);
        Long again = file("aws-again.pdf", page);

        BankReceiptAnalysisService service = new BankReceiptAnalysisService();
        // Each file id maps to a list whose first element is the new receipt's id, or repeat_
        // followed by the existing receipt's id for a repeat.
        Map<Long, List<Object>> saved = service.saveBankReceipt(Collections.singletonList(first), param);
        Map<Long, List<Object>> repeated = service.saveBankReceipt(Collections.singletonList(again), param);

        DynamicObject receipt = Store.select("eafc_bank_receipt", new QFilter[0]).get(0);
        assertEquals(saved.get(first).get(0), receipt.getPkValue());
        assertEquals("repeat_" + receipt.getPkValue(), repeated.get(again).get(0));
        assertEquals(1, Store.select("eafc_bank_receipt", new QFilter[0]).size());
        // compareTo ignores scale, so 1200.00 matches a stored amount of any scale, and the comma
        // in 1,200.00 must not end up in the value.
        assertEquals(0, new java.math.BigDecimal("1200.00").compareTo(receipt.getBigDecimal("eafc_amount")));
        assertEquals("rent", receipt.getString("eafc_abstract"));
        // fpy_recognition_type keeps the configured type 2 on the receipt.
        assertEquals("2", receipt.getString("fpy_recognition_type"));
        assertEquals("PZ", receipt.getString("eafc_basedatafield.number"));
        // the saved receipt went through the four-property inspection
        assertTrue(receipt.getString("eafc_check_result") != null);
    }

    @Test
    void hostOcrAppReadsTheReceipt() {
        Rows.config("fpy_status_bank", "true");
        Rows.config("fpy_type_bank", "3");
        // The host OCR reads field names with an f prefix; fpaymentName lands in eafc_paymentname,
        // and eafc_file_sign is the trade date followed by 银行回单.
        Long id = file("cvp.pdf", Rows.pdf("ftradeId: V1\nfamount: 9.90\nftradeDate: 2026-05-02\nfpaymentName: Payer"));

        Map<Long, List<Object>> saved = new BankReceiptAnalysisService().saveBankReceipt(Collections.singletonList(id), param);

        DynamicObject receipt = Store.get("eafc_bank_receipt", saved.get(id).get(0));
        assertEquals("Payer", receipt.getString("eafc_paymentname"));
        assertEquals("2026-05-02银行回单", receipt.getString("eafc_file_sign"));
    }

    @Test
    void nothingIsReadWhileReceiptRecognitionIsOff() {
        Rows.config("fpy_status_bank", "false");
        Rows.config("fpy_type_bank", "3");
        Long id = file("off.pdf", Rows.pdf("ftradeId: X1\nfamount: 1\nftradeDate: 2026-05-02"));

        // With fpy_status_bank false the result is an empty map, even though a reader type is set.
        assertTrue(new BankReceiptAnalysisService().saveBankReceipt(Collections.singletonList(id), param).isEmpty());
    }
}
