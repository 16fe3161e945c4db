package kd.eafc.collect.formplugin.custombus;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The custom-business match list: bills of the business not yet matched to the chosen tree node. */
class CustomBusinessMatchTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void addedBillAndItsInvoicesHangUnderEveryCopyOfTheNode() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "BT");
        DynamicObject billType = save("eafc_business_type", "number", "DY", "eafc_businesstype", "2", "eafc_businessname", "单据");
        DynamicObject invoiceType = save("eafc_business_type", "number", "FP", "eafc_businesstype", "6", "eafc_businessname", "发票");
        DynamicObject b1 = save("eafc_bill", "eafc_business", billType, "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_data_stauts", "3", "eafc_file_code", "D1", "eafc_file_sign", "报销单");
        DynamicObject b2 = save("eafc_bill", "eafc_business", billType, "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "12");
        save("eafc_bill", "eafc_business", billType, "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "5");
        DynamicObject invoice = save("eafc_invoice", "eafc_business", invoiceType, "eafc_file_code", "I1", "eafc_file_sign", "发票一");
        save("eafc_bill_invoice", "eafc_billid", b1.getPkValue(), "eafc_invoiceid", invoice.getPkValue(), "eafc_source_system", "手工");

        FormView host = Host.open("eafc_custombus_match_host");
        host.getModel().setValue("eafc_matched", false);
        host.getPageCache().put("page_id_cache_org", String.valueOf(org.getPkValue()));
        host.getPageCache().put("page_id_cache_booktype", String.valueOf(book.getPkValue()));
        host.getPageCache().put("data_json_cache", "[{\"id\":9,\"uid\":\"n1\",\"type\":\"1\",\"children\":[]},"
                + "{\"id\":7,\"uid\":\"n0\",\"type\":\"1\",\"children\":[{\"id\":9,\"uid\":\"n2\",\"type\":\"1\"}]}]");
        host.getPageCache().put("current_node_cache", "n1");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("eafc_custombus_match");
        p.setCustomParams(Collections.singletonMap("CUS_TYPE_BUSINESS_NUM", "DY"));
        ListView list = (ListView) Host.open(p, host);
        assertEquals(2, list.rows.size());

        Host.selectRows(list, b1.getPkValue());
        Host.itemClick(list, "addmatch");
        JSONArray tree = JSON.parseArray(host.getPageCache().get("data_json_cache"));
        JSONObject first = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        JSONObject second = tree.getJSONObject(1).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("D1_报销单", first.getString("title"));
        assertEquals("n1", first.getString("puid"));
        assertEquals("n2", second.getString("puid"));
        JSONObject invoiceNode = first.getJSONArray("children").getJSONObject(0);
        assertEquals("I1_发票一", invoiceNode.getString("title"));
        assertEquals(first.getString("uid"), invoiceNode.getString("puid"));
        assertNotEquals(invoiceNode.getString("uid"), second.getJSONArray("children").getJSONObject(0).getString("uid"));
        assertEquals("n1", ((JSONObject) ((CustomControl) host.getControl("eafc_customcontrolap")).getData()).getString("selectedUid"));
        assertEquals(1, list.rows.size());
        assertEquals(b2.getPkValue(), list.rows.get(0).getPkValue());
    }
}
