/*
 * Tests the two voucher match forms, eafc_voucher_match and eafc_voucher_match_old. Setup saves
 * five business types, one file per type with data status "12", and four links. Voucher–bill and
 * voucher–receipt are linked by hand (手工). Bill–invoice and voucher–contract, the latter through
 * fpy_business_relation, come from ERP. A form gets either voucherIds or businessType with fid,
 * and draws a JSON relation tree into its custom control. shape flattens that tree into one string
 * for comparison. Tree edits go through custom events and the page cache keys data_json_cache and
 * current_node_cache. Save rewrites the link rows, which sources reads back.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The voucher match form: the relation tree it shows and the links it saves from it. */
class VoucherMatchFormTest {
    private DynamicObject org;
    private DynamicObject voucher;
    private DynamicObject bill;
    private DynamicObject invoice;
    private DynamicObject receipt;

    @BeforeEach
    void rows() {
        Store.reset();
        org = save("eafc_arc_org", "number", "O1");
        // The arguments are number, eafc_businesstype code, name, bill entity and eafc_fis_system.
        // Only the contract type passes false.
        DynamicObject pz = type("PZ", "1", "凭证", "eafc_voucher", true);
        DynamicObject dy = type("DY", "3", "单据", "eafc_bill", true);
        DynamicObject fp = type("FP", "99", "发票", "eafc_invoice", true);
        DynamicObject hd = type("HD", "13", "回单", "eafc_bank_receipt", true);
        DynamicObject zd = type("ZD", "50", "合同", "fpy_custom_catebus", false);
        voucher = file("eafc_voucher", pz, "V-1", "ERP");
        bill = file("eafc_bill", dy, "B-1", "ERP");
        invoice = file("eafc_invoice", fp, "F-1", "ERP");
        receipt = file("eafc_bank_receipt", hd, "R-1", "ERP");
        DynamicObject contract = file("fpy_custom_catebus", zd, "C-1", "ERP");
        // The source of each link row decides what later tests may unlink. The source helper
        // changes it per test.
        save("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", bill.getPkValue(), "eafc_source_system", "手工");
        save("eafc_bill_invoice", "eafc_billid", bill.getPkValue(), "eafc_invoiceid", invoice.getPkValue(), "eafc_source_system", "ERP");
        save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(), "eafc_bankreceiptid", receipt.getPkValue(), "eafc_source_system", "手工");
        // The contract is linked only through fpy_business_relation, by business numbers PZ and
        // ZD. The older form leaves this link out of its tree.
        save("fpy_business_relation", "fpy_parent_busnum", "PZ", "fpy_parent_pk", voucher.getPkValue(), "fpy_child_busnum", "ZD",
                "fpy_child_pk", contract.getPkValue(), "fpy_source_system", "ERP");
    }

    private DynamicObject type(String number, String code, String name, String entity, boolean system) {
        return save("eafc_business_type", "number", number, "eafc_businesstype", code, "name", name, "eafc_businessname", name,
                "eafc_billid", entity, "eafc_fis_system", system);
    }

    private DynamicObject file(String entity, DynamicObject business, String code, String source) {
        return save(entity, "eafc_business", business, "eafc_arcorg", org, "eafc_file_code", code, "eafc_file_sign", "s",
                "eafc_source_system", source, "eafc_data_stauts", "12");
    }

    /**
     * The form opens on a one-element voucherIds list holding the setup voucher.
     */
    private FormView open(String formId) {
        Map<String, Object> params = new HashMap<>();
        params.put("voucherIds", List.of(voucher.getPkValue()));
        return Host.open(formId, params);
    }

    /** The tree as titles and tags, children in brackets. */
    private static String shape(JSONArray nodes) {
        StringBuilder s = new StringBuilder();
        for (Object o : nodes) {
            JSONObject n = (JSONObject) o;
            // Each node prints as title:tag, with nodes separated by commas and "_s" stripped from
            // the title. For example, a bill titled B-1_s with tag 2 and one invoice child prints
            // as B-1:2[F-1:1].
            s.append(s.length() == 0 ? "" : ",").append(n.getString("title").replace("_s", "")).append(':').append(n.getString("tag"));
            // Null or empty children add no brackets, so leaves print without them. An empty array
            // yields "".
            if (n.getJSONArray("children") != null && !n.getJSONArray("children").isEmpty()) {
                s.append('[').append(shape(n.getJSONArray("children"))).append(']');
            }
        }
        return s.toString();
    }

    private static JSONObject shown(FormView view) {
        return (JSONObject) ((CustomControl) view.getControl("eafc_customcontrolap")).getData();
    }

    @Test
    void opensWithTheVoucherRelationTreeInTheCustomControl() {
        FormView view = open("eafc_voucher_match");
        JSONObject data = shown(view);
        JSONArray tree = data.getJSONArray("treeData");
        // The voucher root has tag 1. Its bill has tag 2 and holds the invoice; the receipt has
        // tag 2 and the contract tag 1. The root is selected, the bill tab is current, the voucher
        // tab is hidden, and the fifth tab is the custom one for ZD.
        assertEquals("V-1:1[B-1:2[F-1:1],R-1:2,C-1:1]", shape(tree));
        assertEquals(tree.getJSONObject(0).getString("uid"), data.getString("selectedUid"));
        assertEquals("eafc_vm_bill", ((Tab) view.getControl("eafc_tabap")).getCurrentTab());
        assertEquals(false, view.visible.get("eafc_vm_voucher"));
        assertEquals("eafc_cb_vm_zd", ((Tab) view.getControl("eafc_tabap")).getItems().get(4).getKey());
    }

    @Test
    void saveRewritesTheManualLinksFromTheEditedTreeAndRaisesTheVoucherStatus() {
        // The config fpy_reverse_status "2" and the bill's entity status "2" are both set before
        // opening. After save, the voucher's entity status becomes "2" as well.
        Rows.config("fpy_reverse_status", "2");
        bill.set("eafc_entity_status", "2");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView view = open("eafc_voucher_match");
        // the receipt is dragged from the voucher to the bill
        JSONArray tree = JSON.parseArray(view.getPageCache().get("data_json_cache"));
        JSONArray children = tree.getJSONObject(0).getJSONArray("children");
        children.getJSONObject(0).getJSONArray("children").add(children.remove(1));
        Host.customEvent(view, "eafc_customcontrolap", "getNewTreeData", tree.toJSONString());
        assertEquals("V-1:1[B-1:2[F-1:1,R-1:2],C-1:1]", shape(shown(view).getJSONArray("treeData")));

        // Save deletes the voucher–receipt link and adds a manual bill–receipt link. The
        // voucher–bill and bill–invoice sources stay as they were, and the one relation row is
        // kept.
        Host.operate(view, "save", null);
        assertEquals(List.of("success:保存成功"), view.notifications);
        assertEquals(0, Store.select("eafc_voucher_bank_receipt", new QFilter[0]).size());
        assertEquals(List.of("手工"), sources("eafc_voucher_bill"));
        assertEquals(List.of("手工"), sources("eafc_bill_bank_receipt"));
        assertEquals(List.of("ERP"), sources("eafc_bill_invoice"));
        assertEquals(1, Store.select("fpy_business_relation", new QFilter[0]).size());
        assertEquals("2", Store.get("eafc_voucher", voucher.getPkValue()).getString("eafc_entity_status"));
    }

    @Test
    void aBillOpenedAloneShowsAndKeepsItsVoucherLinkOnSave() {
        Map<String, Object> params = new HashMap<>();
        // Opened on the bill alone, with fid as a string, the tree is rooted at the bill. The
        // voucher becomes a tag-2 child and the invoice tab is current.
        params.put("businessType", "DY");
        params.put("fid", String.valueOf(bill.getPkValue()));
        FormView view = Host.open("eafc_voucher_match", params);
        assertEquals("B-1:2[F-1:1,V-1:2]", shape(shown(view).getJSONArray("treeData")));
        assertEquals("eafc_vm_invoice", ((Tab) view.getControl("eafc_tabap")).getCurrentTab());

        Host.operate(view, "save", null);
        assertEquals(List.of("手工"), sources("eafc_voucher_bill"));
        assertEquals(List.of("ERP"), sources("eafc_bill_invoice"));
    }

    @Test
    void nodesAreRemovedAddedAndUnlinkedOnlyWhereTheLinksAreManual() {
        // B-2 is a second bill with no links, so it is the only candidate on the bill tab.
        DynamicObject other = file("eafc_bill", bill.getDynamicObject("eafc_business"), "B-2", "ERP");
        FormView view = open("eafc_voucher_match");
        // Nothing is selected yet, so removal targets the root and is refused.
        Host.operate(view, "remove", null);
        assertEquals("error:树根节点不允许删除", view.notifications.remove(0));
        // the receipt, linked by hand, is removed after the confirm
        JSONArray tree = shown(view).getJSONArray("treeData");
        // Selecting the receipt by uid (the root's second child) makes the next remove target it.
        // It goes only after the Yes answer.
        Host.customEvent(view, "eafc_customcontrolap", "getselectedUid", tree.getJSONObject(0).getJSONArray("children").getJSONObject(1).getString("uid"));
        Host.operate(view, "remove", null);
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("V-1:1[B-1:2[F-1:1],C-1:1]", shape(shown(view).getJSONArray("treeData")));

        // back on the voucher, the bill tab lists the bills not linked yet; one is added
        ListView list = (ListView) Host.openShown(view, "eafc_vm_bill");
        assertEquals(List.of(other.getPkValue()), list.rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Host.selectRows(list, other.getPkValue());
        Host.click(view, "fpy_relevancy_add");
        assertEquals("V-1:1[B-1:2[F-1:1],C-1:1,B-2:3]", shape(shown(view).getJSONArray("treeData")));

        // among the matched bills, one whose invoice came from a system stays; the added one goes
        Host.setValue(view, "eafc_matched", true);
        Host.refresh(list);
        assertEquals(2, list.rows.size());
        Host.selectRows(list, bill.getPkValue());
        Host.click(view, "fpy_relevancy_delete");
        assertEquals(List.of("error:B-1_s节点文件不允许删除"), view.notifications);
        Host.selectRows(list, other.getPkValue());
        Host.click(view, "fpy_relevancy_delete");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("V-1:1[B-1:2[F-1:1],C-1:1]", shape(JSON.parseArray(view.getPageCache().get("data_json_cache"))));
    }

    @Test
    void opensWithAnEmptyTreeWhenNoVoucherIdMatchesAVoucher() {
        Map<String, Object> params = new HashMap<>();
        // The id -1 matches no voucher, so both forms build an empty tree and shape gives "".
        params.put("voucherIds", List.of(-1L));
        FormView view = Host.open("eafc_voucher_match", params);
        assertEquals("", shape(shown(view).getJSONArray("treeData")));
        assertEquals("", shape(shown(Host.open("eafc_voucher_match_old", params)).getJSONArray("treeData")));
    }

    @Test
    void unlinkingBeforeTheTabListIsOpenIsReported() {
        FormView view = open("eafc_voucher_match");
        // Unlinking with no tab list opened gives a tip rather than an error.
        Host.click(view, "fpy_relevancy_delete");
        assertEquals(List.of("tip:没有需要关联的节点数据"), view.notifications);
    }

    @Test
    void aBillLinkedBySystemUnderTheVoucherAloneCannotBeUnlinked() {
        // Even with its invoice link made manual, B-1 stays refused while its own link to the
        // voucher came from ERP.
        source("eafc_voucher_bill", "ERP");
        source("eafc_bill_invoice", "手工");
        FormView view = open("eafc_voucher_match");
        Host.setValue(view, "eafc_matched", true);
        Host.selectRows(Host.openShown(view, "eafc_vm_bill"), bill.getPkValue());
        Host.click(view, "fpy_relevancy_delete");
        assertEquals(List.of("error:B-1_s节点文件不允许删除"), view.notifications);
    }

    @Test
    void afterUnlinkingTheNodeWhoseLinksWereRemovedStaysSelected() {
        // When every link of B-1 is manual, unlinking removes it together with its invoice. The
        // root uid stays selected in both the control data and current_node_cache.
        source("eafc_bill_invoice", "手工");
        FormView view = open("eafc_voucher_match");
        String root = shown(view).getJSONArray("treeData").getJSONObject(0).getString("uid");
        Host.setValue(view, "eafc_matched", true);
        Host.selectRows(Host.openShown(view, "eafc_vm_bill"), bill.getPkValue());
        Host.click(view, "fpy_relevancy_delete");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("V-1:1[R-1:2,C-1:1]", shape(shown(view).getJSONArray("treeData")));
        assertEquals(root, shown(view).getString("selectedUid"));
        assertEquals(root, view.getPageCache().get("current_node_cache"));
    }

    @Test
    void aBillWhoseInvoiceIsGoneIsLinkedAndUnlinkedWithoutIt() {
        DynamicObject other = file("eafc_bill", bill.getDynamicObject("eafc_business"), "B-2", "ERP");
        DynamicObject gone = file("eafc_invoice", invoice.getDynamicObject("eafc_business"), "F-2", "ERP");
        // B-2 is linked by hand to invoice F-2, and F-2 is then deleted. B-2 is therefore added
        // and later unlinked with no child node.
        save("eafc_bill_invoice", "eafc_billid", other.getPkValue(), "eafc_invoiceid", gone.getPkValue(), "eafc_source_system", "手工");
        DeleteServiceHelper.delete("eafc_invoice", new QFilter[]{new QFilter("id", "=", gone.getPkValue())});
        FormView view = open("eafc_voucher_match");
        Host.selectTab(view, "eafc_tabap", "eafc_vm_bill");
        ListView list = (ListView) Host.openShown(view, "eafc_vm_bill");
        Host.selectRows(list, other.getPkValue());
        Host.click(view, "fpy_relevancy_add");
        assertEquals("V-1:1[B-1:2[F-1:1],R-1:2,C-1:1,B-2:3]", shape(shown(view).getJSONArray("treeData")));

        Host.setValue(view, "eafc_matched", true);
        Host.refresh(list);
        Host.selectRows(list, other.getPkValue());
        Host.click(view, "fpy_relevancy_delete");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("V-1:1[B-1:2[F-1:1],R-1:2,C-1:1]", shape(JSON.parseArray(view.getPageCache().get("data_json_cache"))));
    }

    @Test
    void theOlderMatchFormShowsTheTreeAndSavesItsLinksAndTheVoucherStatus() {
        // The older form's tree has no contract node. Its save keeps the sources of all three
        // links and sets the voucher's eafc_data_stauts to "2".
        FormView view = open("eafc_voucher_match_old");
        assertEquals("V-1:1[B-1:2[F-1:1],R-1:2]", shape(shown(view).getJSONArray("treeData")));

        Host.operate(view, "save", null);
        assertEquals(List.of("success:保存成功"), view.notifications);
        assertEquals(List.of("手工"), sources("eafc_voucher_bill"));
        assertEquals(List.of("手工"), sources("eafc_voucher_bank_receipt"));
        assertEquals(List.of("ERP"), sources("eafc_bill_invoice"));
        assertEquals("2", Store.get("eafc_voucher", voucher.getPkValue()).getString("eafc_data_stauts"));
    }

    @Test
    void theOlderMatchFormSavesAManualInvoiceLinkOfASystemLinkedBillOnce() {
        // With the bill linked by ERP and its invoice link made manual, save must leave exactly
        // one bill–invoice row, still 手工.
        source("eafc_voucher_bill", "ERP");
        source("eafc_bill_invoice", "手工");
        Host.operate(open("eafc_voucher_match_old"), "save", null);
        assertEquals(List.of("手工"), sources("eafc_bill_invoice"));
    }

    private static void source(String entity, String source) {
        // Each link entity holds a single row after setup, so the first row is that link.
        DynamicObject link = Store.select(entity, new QFilter[0]).get(0);
        link.set("eafc_source_system", source);
        SaveServiceHelper.update(link);
    }

    private static List<String> sources(String entity) {
        // One source is returned per stored row, so a duplicated link shows up as an extra
        // element.
        return Store.select(entity, new QFilter[0]).stream().map(r -> r.getString("eafc_source_system")).collect(Collectors.toList());
    }
}
