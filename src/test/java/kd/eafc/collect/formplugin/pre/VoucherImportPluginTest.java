/*
 * Runs the voucher import through Host.batchImport with a bos_importstart parameter that names the
 * eafc_voucher bill and the import plug-in class, then reads the stored vouchers back. reset
 * empties Store and seeds the archive org, business type and category that the imported rows refer
 * to by number. importStart builds the request, and row builds one JSON voucher row. Vouchers are
 * imported first in new mode and then in override mode.
 */
package kd.eafc.collect.formplugin.pre;

import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** The voucher import plug-in that the pre-collect form names for the host's import (bos_importstart). */
class VoucherImportPluginTest {
    /**
     * The seeded PZ business type, kept so its key can be compared with the voucher's
     * eafc_business.
     */
    DynamicObject business;

    @BeforeEach
    void reset() {
        Store.reset();
        save("eafc_arc_org", "number", "A01", "enable", "1");
        business = save("eafc_business_type", "number", "PZ", "name", "凭证", "eafc_billid", "eafc_voucher");
        save("eafc_category", "number", "PZ");
    }

    private static FormShowParameter importStart() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        p.setCustomParam("BillFormId", "eafc_voucher");
        p.setCustomParam("ImportPlugin", "kd.eafc.collect.formplugin.pre.excel.VoucherImportPlugin");
        return p;
    }

    /**
     * Exactly four strings are expected: first dimension name, its tag, second name, its tag.
     * Fewer than four throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject row(String... dimensions) {
        // The org is given as an importprop lookup by number A01, which must match the org seeded
        // in reset.
        JSONObject row = JSON.parseObject("{\"eafc_period\":\"2026-03-01\",\"eafc_voucher_type\":\"记\",\"eafc_vouchernum\":\"1\","
                + "\"eafc_arcorg\":{\"importprop\":\"number\",\"number\":\"A01\"},\"eafc_entryentity\":[{\"rowNum\":1}]}");
        JSONObject entry = row.getJSONArray("eafc_entryentity").getJSONObject(0);
        entry.put("eafc_account_dimensions", dimensions[0]);
        entry.put("eafc_account_dimensions_tag", dimensions[1]);
        entry.put("eafc_account_dimensions1", dimensions[2]);
        entry.put("eafc_account_dimensions1_tag", dimensions[3]);
        return row;
    }

    @Test
    void importedVouchersGetTheirDerivedFieldsAndOverrideReplacesTheEntries() {
        // Derived fields traced from the row: file code joins the voucher type and number as 记1,
        // file sign joins the period's year-month with the type, and the two dimension pairs
        // become name:tag joined by a comma.
        Host.batchImport(importStart(), "new", Collections.singletonList(row("客户", "C1", "部门", "D1")));
        DynamicObject voucher = rows("eafc_voucher").get(0);
        assertEquals("记1", voucher.getString("eafc_file_code"));
        assertEquals("2026-03记", voucher.getString("eafc_file_sign"));
        assertEquals("手工", voucher.getString("eafc_source_system"));
        assertEquals("12", voucher.getString("eafc_data_stauts"));
        assertEquals(business.getPkValue(), voucher.getDynamicObject("eafc_business").getPkValue());
        assertEquals("客户:C1,部门:D1", voucher.getDynamicObjectCollection("eafc_entryentity").get(0).getString("eafc_account_dimensions"));

        // a refused row (no voucher 2 is stored) does not hand its entries to the next voucher
        Host.batchImport(importStart(), "override", List.of(row("人员", "R2", "", "").fluentPut("eafc_vouchernum", "2"), row("项目", "P1", "", "")));
        // Override keeps one voucher and replaces its entries with the later row's single P1 pair.
        assertEquals(1, rows("eafc_voucher").size());
        voucher = rows("eafc_voucher").get(0);
        assertEquals(1, voucher.getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals("项目:P1", voucher.getDynamicObjectCollection("eafc_entryentity").get(0).getString("eafc_account_dimensions"));
    }
}
