/*
 * Checks that a bill picked in the voucher-match list and added with the addmatch operation is
 * appended under the parent form's current tree node, with its linked invoices as children, and
 * then drops out of the list. The parent hands its state to the list only through model values and
 * page cache entries: the org id, the current node uid and the tree JSON. These must be set before
 * the list is opened. The result is read back from the same data_json_cache entry the test seeded.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class VoucherMatchTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void aBillAddedFromTheListJoinsTheTreeWithItsExistingInvoicesUnderIt() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        // Business type DY has kind 3 and names eafc_bill as its bill entity, which is why the
        // opened list later reports eafc_bill as its entityName.
        DynamicObject dy = save("eafc_business_type", "number", "DY", "eafc_businesstype", "3", "eafc_businessname", "单据", "eafc_billid", "eafc_bill");
        DynamicObject fp = save("eafc_business_type", "number", "FP", "eafc_businesstype", "2", "eafc_businessname", "发票");
        // Two bills share org, type and status, so the list first shows both, and picking one
        // leaves only the other.
        DynamicObject bill = save("eafc_bill", "eafc_arcorg", org, "eafc_business", dy, "eafc_data_stauts", "12",
                "eafc_file_code", "B-1", "eafc_file_sign", "s");
        DynamicObject other = save("eafc_bill", "eafc_arcorg", org, "eafc_business", dy, "eafc_data_stauts", "12",
                "eafc_file_code", "B-2", "eafc_file_sign", "s");
        DynamicObject invoice = save("eafc_invoice", "eafc_business", fp, "eafc_file_code", "F-1", "eafc_file_sign", "i");
        save("eafc_bill_invoice", "eafc_billid", bill.getPkValue(), "eafc_invoiceid", invoice.getPkValue(), "eafc_source_system", "ERP");
        // A link whose invoice no longer exists is passed over.
        save("eafc_bill_invoice", "eafc_billid", bill.getPkValue(), "eafc_invoiceid", -5L, "eafc_source_system", "ERP");

        FormView parent = Host.open("test_voucher_match_parent");
        parent.getModel().setValue("fpy_overorg", false);
        parent.getModel().setValue("eafc_matched", false);
        // The org id, the current node uid and the tree JSON must be in the parent's page cache
        // before the list opens; the added bill is expected under the node whose uid equals
        // current_node_cache.
        parent.getPageCache().put("page_id_cache_org", String.valueOf(org.getPkValue()));
        parent.getPageCache().put("current_node_cache", "root-uid");
        // The tree starts as a single root with uid root-uid and an empty children array, so the
        // first child read after addmatch is the added bill.
        parent.getPageCache().put("data_json_cache", "[{\"id\":1,\"uid\":\"root-uid\",\"type\":\"1\",\"children\":[]}]");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eafc_vm_bill");
        FormView list = Host.open(p, parent);
        assertEquals("eafc_bill", list.getPageCache().get("entityName"));
        // Both seeded bills are listed before anything is added.
        assertEquals(2, ((kd.bos.mvc.list.ListView) list).rows.size());

        Host.selectRows(list, bill.getPkValue());
        // addmatch acts on the selected row; the parent's tree is then parsed again from the same
        // cache key.
        Host.operate(list, "addmatch", null);
        JSONObject root = JSON.parseArray(parent.getPageCache().get("data_json_cache")).getJSONObject(0);
        JSONObject added = root.getJSONArray("children").getJSONObject(0);
        // Node titles join file code and file sign with an underscore: B-1 and s give B-1_s, and
        // F-1 and i give F-1_i.
        assertEquals("B-1_s", added.getString("title"));
        JSONArray invoices = added.getJSONArray("children");
        assertEquals("F-1_i", invoices.getJSONObject(0).getString("title"));
        // The invoice node points back to its bill: its puid equals the bill node's uid.
        assertEquals(added.getString("uid"), invoices.getJSONObject(0).getString("puid"));
        List<Object> shown = ((kd.bos.mvc.list.ListView) list).rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // After the add, the list holds only the bill that was not picked.
        assertEquals(List.of(other.getPkValue()), shown);
    }
}
