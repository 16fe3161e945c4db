/*
 * Checks the custom-business tab of the voucher match form. The test saves a voucher and two
 * custom bills, opens the match form for the voucher, switches to the custom tab and reads the
 * embedded list. Adding a selected bill puts it under the voucher in the form's cached JSON tree
 * and removes it from the list.
 */
package kd.eafc.collect.formplugin.custombus;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The voucher match form's custom-business tab: the business's bills not yet matched to the chosen tree node. */
class CustomBusinessMatchTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void theCustomTabListsTheBusinessesBillsAndAddsTheChosenOneUnderTheVoucher() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "BT");
        // PZ is the voucher business and is marked as a financial system. ZD names
        // fpy_custom_catebus as its bill entity, which is where the custom tab looks for bills.
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "eafc_businesstype", "1", "eafc_billid", "eafc_voucher",
                "eafc_fis_system", true);
        DynamicObject zd = save("eafc_business_type", "number", "ZD", "name", "合同", "eafc_businesstype", "50", "eafc_businessname", "合同",
                "eafc_billid", "fpy_custom_catebus", "eafc_fis_system", false);
        DynamicObject voucher = save("eafc_voucher", "eafc_business", pz, "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_file_code", "V-1", "eafc_file_sign", "s", "eafc_data_stauts", "12");
        DynamicObject contract = save("fpy_custom_catebus", "eafc_business", zd, "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_data_stauts", "3", "eafc_file_code", "C-1", "eafc_file_sign", "采购合同");
        // This second bill has data status "5" instead of "3" and no file code. The test expects
        // it to be left out of the list.
        save("fpy_custom_catebus", "eafc_business", zd, "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "5");

        FormView match = Host.open("eafc_voucher_match", Map.of("voucherIds", List.of(voucher.getPkValue())));
        // Switching to the custom tab is what shows the fpy_custombus_vm_layout list, so this must
        // happen before openShown.
        Host.selectTab(match, "eafc_tabap", "eafc_cb_vm_zd");
        ListView list = (ListView) Host.openShown(match, "fpy_custombus_vm_layout");
        assertEquals(List.of(contract.getPkValue()), list.rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        Host.selectRows(list, contract.getPkValue());
        Host.itemClick(list, "addmatch");
        // The cache holds the match tree as a JSON array. Its first node is the voucher, and the
        // matched bill becomes that node's first child.
        JSONObject added = JSON.parseArray(match.getPageCache().get("data_json_cache")).getJSONObject(0).getJSONArray("children").getJSONObject(0);
        // The node title joins the file code and the file sign with an underscore: "C-1" and
        // "采购合同" give "C-1_采购合同".
        assertEquals("C-1_采购合同", added.getString("title"));
        assertEquals("合同", added.getString("typeName"));
        // Once matched, the bill no longer qualifies, so the reloaded list is empty.
        assertEquals(0, list.rows.size());
    }
}
