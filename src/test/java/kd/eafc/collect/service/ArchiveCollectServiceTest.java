/*
 * Drives the eafc_archive_collect form through Host. Each test makes a collect batch and saves
 * eafc_collect_tree rows under the batch's first album. It then opens the form with the batch pk
 * as collectInfoPk and clicks tree nodes and toolbar items. The tests check both the stored rows
 * and the tree the form rebuilds. A row names its parent through eafc_parentid as the parent id in
 * string form, blank at top level, and eafc_file_upload_seq orders siblings. In these tests
 * archive type "2" is a voucher, "3" an attachment, "1" a cover and "5" a bill.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The collect form eafc_archive_collect: its tree built on open, its buttons and its submit confirm. */
class ArchiveCollectServiceTest {

    private static final String TREE = "eafc_collect_tree";

    /**
     * Set by collect() and read by file() and open(), so every test calls collect first.
     */
    private DynamicObject collect;
    private Object albumId;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private void collect(String business, String start, String end) {
        // Arguments are the business type code, "1", and the first and last voucher numbers of the
        // range that submit checks against.
        collect = Rows.collectBatch(business, "1", start, end);
        albumId = collect.getDynamicObjectCollection("eafc_archive_info_ent").get(0).getPkValue();
    }

    /**
     * Node name and file name are both the given name. A null parentId becomes "", a top-level
     * row, and any other parent becomes its id as a string, matching the string filters the tests
     * run on eafc_parentid.
     */
    private DynamicObject file(String name, String archiveType, int seq, Object parentId) {
        return Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", archiveType, "eafc_node_name", name,
                "eafc_file_name", name, "eafc_file_upload_seq", seq, "eafc_parentid", parentId == null ? "" : String.valueOf(parentId),
                "eafc_file_status", "0");
    }

    private FormView open() {
        Map<String, Object> params = new HashMap<>();
        params.put("collectInfoPk", collect.getPkValue());
        return Host.open("eafc_archive_collect", params);
    }

    /**
     * Results are ordered by upload seq, so list assertions check order as well as membership.
     */
    private static List<String> names(QFilter filter) {
        return QueryServiceHelper.query(TREE, "eafc_node_name", filter.toArray(), "eafc_file_upload_seq").stream()
                .map(r -> r.getString("eafc_node_name")).collect(Collectors.toList());
    }

    @Test
    void setVoucherTurnsTheFocusedAttachmentIntoAVoucherHoldingTheFollowingOnes() {
        collect("PZ", "001", "001");
        DynamicObject a = file("a.pdf", "3", 1, null);
        DynamicObject b = file("b.pdf", "3", 2, null);
        file("c.pdf", "3", 3, null);
        FormView view = open();
        // a is the first of three attachments. Setting it as voucher creates a type-2 row named
        // "凭证-a.pdf", and b.pdf and c.pdf end up under that row in seq order.
        Host.treeNodeClick(view, "eafc_treeviewap", a.getString("id"));
        Host.itemClick(view, "eafc_voucher_set");

        DynamicObject voucher = QueryServiceHelper.queryOne(TREE, "id,eafc_node_name", new QFilter("eafc_archive_type", "=", "2").toArray());
        assertEquals("凭证-a.pdf", voucher.getString("eafc_node_name"));
        assertEquals(Arrays.asList("b.pdf", "c.pdf"), names(new QFilter("eafc_parentid", "=", voucher.getString("id"))));
        // Neither a's nor b's original row id is left in the tree.
        assertFalse(QueryServiceHelper.exists(TREE, a.getPkValue()) || QueryServiceHelper.exists(TREE, b.getPkValue()));
        // The path runs from the root to its first child and then that child's second child, the
        // file catalog. Its text counts 1 voucher and 2 attachments, and its first child, the
        // voucher, holds 2 nodes.
        TreeNode fileCatalog = ((TreeView) view.getControl("eafc_treeviewap")).getRoot().getChildren().get(0).getChildren().get(1);
        assertEquals("文件(凭证1份，附件2份)", fileCatalog.getText());
        assertEquals(2, fileCatalog.getChildren().get(0).getChildren().size());
    }

    @Test
    void setAttachMakesAVoucherAnAttachmentOfThePreviousVoucher() {
        collect("PZ", "001", "002");
        DynamicObject first = file("v1.pdf", "2", 1, null);
        DynamicObject second = file("v2.pdf", "2", 2, null);
        file("v2-1.pdf", "3", 3, second.getPkValue());
        FormView view = open();
        // v2 is the second voucher and has its own attachment v2-1. Setting v2 as attachment makes
        // it type 3, and v2 and v2-1 both move under v1, kept in seq order 2 then 3.
        Host.treeNodeClick(view, "eafc_treeviewap", second.getString("id"));
        Host.itemClick(view, "eafc_attach_set");

        assertEquals(Arrays.asList("v2.pdf", "v2-1.pdf"), names(new QFilter("eafc_parentid", "=", first.getString("id"))));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(second.getPkValue(), TREE).getString("eafc_archive_type"));
    }

    @Test
    void setCoverSplitsABillAtTheFocusedAttachment() {
        collect("DY", "001", "001");
        DynamicObject bill = file("IMG_001", "5", 1, null);
        file("cover.pdf", "1", 2, bill.getPkValue());
        DynamicObject a1 = file("a1.pdf", "3", 3, bill.getPkValue());
        DynamicObject a2 = file("a2.pdf", "3", 4, bill.getPkValue());
        FormView view = open();
        // a1 is the first attachment after bill IMG_001's cover. Setting it as cover makes it type
        // 1 under a new type-5 bill, and a2, which follows it, moves to that bill as well.
        Host.treeNodeClick(view, "eafc_treeviewap", a1.getString("id"));
        Host.itemClick(view, "eafc_cover_set");

        DynamicObject cover = BusinessDataServiceHelper.loadSingle(a1.getPkValue(), TREE);
        assertEquals("1", cover.getString("eafc_archive_type"));
        String newBill = cover.getString("eafc_parentid");
        // eafc_parentid holds the new bill id as a string, so it is parsed to Long before loading.
        assertEquals("5", BusinessDataServiceHelper.loadSingle(Long.valueOf(newBill), TREE).getString("eafc_archive_type"));
        assertEquals(newBill, BusinessDataServiceHelper.loadSingle(a2.getPkValue(), TREE).getString("eafc_parentid"));
        List<TreeNode> bills = ((TreeView) view.getControl("eafc_treeviewap")).getRoot().getChildren().get(0).getChildren();
        // The root's first child then holds two bills: the original and the one split off.
        assertEquals(2, bills.size());
    }

    @Test
    void submitWithEveryVoucherNumberedAsksAndYesLeavesTheTaskReadyToSubmit() {
        // The range 记001..记002 expects two vouchers and two are present. Submit numbers them in
        // upload order, v1 as 记001 and v2 as 记002, and then asks for confirmation.
        collect("PZ", "记001", "记002");
        DynamicObject v1 = file("v1.pdf", "2", 1, null);
        DynamicObject v2 = file("v2.pdf", "2", 2, null);
        FormView view = open();
        Host.itemClick(view, "eafc_submit");

        assertTrue(view.confirms.get(0).message.startsWith("本次已采集【凭证册】数2"));
        assertEquals("记002", BusinessDataServiceHelper.loadSingle(v2.getPkValue(), TREE).getString("eafc_voucher_no"));
        assertEquals("记001", BusinessDataServiceHelper.loadSingle(v1.getPkValue(), TREE).getString("eafc_voucher_no"));
        // Only the Yes answer sets the stored batch's eafc_task_status to "1" and closes the form.
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(collect.getPkValue(), "eafc_archive_info").getString("eafc_task_status"));
        assertTrue(view.closed);
    }

    @Test
    void missingVouchersAreReportedOnSubmitAndRecordedOnTempSave() {
        // The range 001..003 expects three vouchers but one was collected. The confirm reports the
        // shortfall, 2, and the form stays open.
        collect("PZ", "001", "003");
        file("v1.pdf", "2", 1, null);
        FormView view = open();
        Host.itemClick(view, "eafc_submit");
        assertTrue(view.confirms.get(0).message.contains("采集凭证数量小于设置的凭证数量2"));
        assertFalse(view.closed);

        // Temp save still goes through: it stores status "2" with the same shortfall text in
        // eafc_status_describe, then closes the form.
        Host.itemClick(view, "eafc_temp_save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(collect.getPkValue(), "eafc_archive_info");
        assertEquals("2", saved.getString("eafc_task_status"));
        assertTrue(saved.getString("eafc_status_describe").contains("采集凭证数量小于设置的凭证数量2"));
        assertTrue(view.closed);
    }

    @Test
    void tooManyVouchersNameTheExcess() {
        // The range 001..001 expects one voucher but two were collected, so the message speaks of
        // too many.
        collect("PZ", "001", "001");
        file("v1.pdf", "2", 1, null);
        file("v2.pdf", "2", 2, null);
        FormView view = open();
        Host.itemClick(view, "eafc_submit");
        assertTrue(view.confirms.get(0).message.contains("采集的凭证数大于设置的凭证数量1"));
    }

    @Test
    void synImageOpensTheImageBillPickerForTheFirstAlbumAndSavesThePickedBills() {
        collect("PZ", "001", "001");
        // A business type DY with eafc_fis_system true must exist; the picked bill later takes it
        // as eafc_business.
        Rows.save("eafc_business_type", "number", "DY", "name", "DY", "eafc_fis_system", true);
        FormView view = open();
        // The sync item opens eafc_syn_bill_image and passes the first album's id, as a string, in
        // voucherAlbumId.
        Host.itemClick(view, "eafc_syn_bds_bill");
        assertEquals("eafc_syn_bill_image", view.shownForms.get(0).getFormId());
        assertEquals(String.valueOf(albumId), view.shownForms.get(0).getCustomParam("voucherAlbumId"));

        // One row as the picker returns it, with relatedFileArray listing its files. It is copied
        // into a HashMap because Map.of gives an immutable map.
        Map<String, Object> picked = new HashMap<>(Map.of("eafc_billno", "BX-1", "eafc_bill_type", "报销单", "eafc_image_no", "IMG-1",
                "eafc_org", Rows.save("bos_org", "number", "O1").getPkValue(), "eafc_arcorg", collect.getDynamicObject("eafc_arcorg").getPkValue(),
                "relatedFileArray", List.of(Map.of("eafc_filetype", "1", "eafc_file_name", "bx.pdf", "eafc_file_url", "/files/bx.pdf", "eafc_file_hash", "H2"))));
        // Closing the picker with this row saves one eafc_bill whose bill no, name, scan no,
        // business type and first file row come from the map.
        Host.closeShown(view, "eafc_syn_bill_image", List.of(picked));
        DynamicObject bill = Store.select("eafc_bill", new QFilter[0]).get(0);
        assertEquals(Arrays.asList("BX-1", "报销单", "IMG-1", "DY", "bx.pdf", "H2"), Arrays.asList(bill.getString("eafc_billno"),
                bill.getString("eafc_billname"), bill.getString("eafc_scanbillno"), bill.getDynamicObject("eafc_business").getString("number"),
                bill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"),
                bill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filehash")));
    }
}
