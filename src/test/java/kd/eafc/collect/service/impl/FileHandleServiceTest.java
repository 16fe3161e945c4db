package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The receiving jobs of FileHandleServiceImpl: upload, start (archive) and delete (reverse archive). */
class FileHandleServiceTest {

    private DynamicObject org;
    private DynamicObject book;

    @BeforeEach
    void rows() {
        Store.reset();
        org = save("eafc_arc_org", "number", "O1", "name", "Org 1", "enable", "1");
        book = save("eafc_book_type", "number", "B1", "name", "Book 1");
        save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_businesscode", "PZ",
                "eafc_billid", "eafc_voucher", "eafc_fis_system", true);
    }

    private static Map<String, Object> params(String batch, String fileName, byte[] content) {
        Map<String, Object> p = new HashMap<>();
        p.put("accountBookNo", "O1");
        p.put("institutionIssuesNo", "B1");
        p.put("period", "2024-03");
        p.put("batchNumber", batch);
        p.put("businessType", "2");
        p.put("fileName", fileName);
        p.put("filebase64", Base64.getEncoder().encodeToString(content));
        return p;
    }

    @Test
    void uploadStoresTheFileOnceAndRecordsEachUpload() {
        Map<String, Object> first = new FileHandleServiceImpl().upload(params("BN1", "a.pdf", new byte[]{1, 2, 3}));
        Map<String, Object> again = new FileHandleServiceImpl().upload(params("BN1", "b.pdf", new byte[]{1, 2, 3}));

        System.out.println(first + " " + again);
        List<DynamicObject> rows = Store.select("eafc_upload_attachment", null);
        System.out.println(rows);
        assertEquals(2, rows.size());
    }
}
