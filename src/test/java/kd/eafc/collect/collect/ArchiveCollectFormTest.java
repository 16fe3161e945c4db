/*
 * Drives the collect form eafc_archive_collect through Host and checks the rows it writes to
 * eafc_collect_tree and the tree and preview controls it draws. Each test first calls open, which
 * saves a collect batch and records the batch and the album id that file rows hang from. It then
 * fires uploads, clicks and confirm answers in the order a user would. The helpers names and
 * albums read the results back: names gives file names in upload order from the tree table, and
 * albums gives the album nodes of the tree view.
 */
package kd.eafc.collect.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The collect form eafc_archive_collect: uploads, node preview and delete, scanner, refresh and the image-bill modal. */
class ArchiveCollectFormTest {
    /**
     * Entity holding one row per uploaded file or tree node; the assertions query it directly
     * instead of going through the form.
     */
    private static final String TREE = "eafc_collect_tree";

    /**
     * Set by open; tests read its pk for the submit check and the modal's parameter.
     */
    private DynamicObject collect;
    /**
     * Key that file rows carry in eafc_archive_entryid; tests use it to save rows and filter
     * queries for the album the form shows.
     */
    private Object albumId;

    @BeforeEach
    void reset() {
        // Each test starts from Store.reset, so a query such as the type "5" lookup finds only
        // that test's rows.
        Store.reset();
    }

    /** A collect batch of the business type; dimension "1" has one album 001-001, dimension "2" is its own album. */
    private FormView open(String business, String dimension) {
        // The voucher range "001".."001" gives a dimension "1" batch an album of exactly one
        // number.
        collect = Rows.collectBatch(business, dimension, "001", "001");
        // With dimension "1" the album is the first eafc_archive_info_ent row; any other dimension
        // has no entry row, so the batch's own pk serves as the album id.
        albumId = "1".equals(dimension) ? collect.getDynamicObjectCollection("eafc_archive_info_ent").get(0).getPkValue() : collect.getPkValue();
        Map<String, Object> params = new HashMap<>();
        // The form finds its batch only through collectInfoPk, so this parameter must be set
        // before opening.
        params.put("collectInfoPk", collect.getPkValue());
        return Host.open("eafc_archive_collect", params);
    }

    /**
     * Ordered by eafc_file_upload_seq, so expected lists follow upload order: once.pdf before
     * two.pdf's pages.
     */
    private static List<String> names(QFilter filter) {
        return QueryServiceHelper.query(TREE, "eafc_file_name", filter.toArray(), "eafc_file_upload_seq").stream()
                .map(r -> r.getString("eafc_file_name")).collect(Collectors.toList());
    }

    private static List<TreeNode> albums(FormView view) {
        // The root's children are album nodes; tests index into their children, with 0 holding
        // bills or catalogs and 1 holding the files node.
        return ((TreeView) view.getControl("eafc_treeviewap")).getRoot().getChildren();
    }

    /**
     * Loads the PDF, puts a JS entry holding a script string on the first page's dictionary, and
     * saves it to bytes. The file stays a valid PDF, so the upload's script check is the only
     * thing that can refuse it.
     */
    private static byte[] withScript(byte[] pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.getPage(0).getCOSObject().setItem(COSName.getPDFName("JS"), new COSString("app.alert(1)"));
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void scannedPdfsAreSplitCheckedForDuplicatesAndScriptAndTheBatchIsSubmitted() throws Exception {
        // One single upload and one multi upload: two.pdf has two pages, again.pdf repeats
        // once.pdf's bytes, and script.pdf carries the JS entry.
        FormView view = open("PZ", "1");
        byte[] once = Rows.pdf("v1");
        Host.upload(view, "eafc_upload", Rows.file("/scan/once.pdf", once));
        Host.upload(view, "eafc_upload_multi", Rows.file("/scan/two.pdf", Rows.pdf("p1", "p2")),
                Rows.file("/scan/again.pdf", once), Rows.file("/scan/script.pdf", withScript(Rows.pdf("s"))));

        // One notification counts both refusals, one script file and one duplicate, and neither
        // refused file is stored.
        assertEquals("1份文件包含脚本、1份文件与已采集文件重复，未上传", view.lastNotification());
        // once.pdf keeps its name, while two.pdf is split per page into two_1.pdf and two_2.pdf,
        // in upload order.
        assertEquals(Arrays.asList("once.pdf", "two_1.pdf", "two_2.pdf"), names(new QFilter("eafc_archive_entryid", "=", albumId)));
        DynamicObject page = QueryServiceHelper.queryOne(TREE, "eafc_archive_type,eafc_original_file_url,eafc_file_hash",
                new QFilter("eafc_file_name", "=", "two_2.pdf").toArray());
        // A split page is stored as archive type "3", yet its original url still points at the
        // whole upload under /collect/.
        assertEquals("3", page.getString("eafc_archive_type"));
        assertTrue(page.getString("eafc_original_file_url").endsWith("/collect/two.pdf"));
        TreeNode files = albums(view).get(0).getChildren().get(1);
        // The files node counts 0 vouchers and 3 attachments: once.pdf plus the two split pages.
        assertEquals("文件(凭证0份，附件3份)", files.getText());

        // Submit waits for a confirmation; only the Yes answer sets the task status to "1" and
        // closes the form.
        Host.itemClick(view, "eafc_submit");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(collect.getPkValue(), "eafc_archive_info").getString("eafc_task_status"));
        assertTrue(view.closed);
    }

    @Test
    void aBillGetsItsCoverFromTheUploadAndTakesMoreCoversAndAttachments() {
        // Dimension "2", so the batch itself is the album.
        FormView view = open("DY", "2");
        Host.upload(view, "eafc_upload_cover", Rows.file("/scan/c0.pdf", Rows.pdf("c0")));
        // No node is selected yet, so the cover upload is refused and c0.pdf is never stored.
        assertEquals("请选中要上传文件的记账册或单据", view.lastNotification());

        Host.upload(view, "eafc_import_local", Rows.file("/scan/bill.pdf", Rows.pdf("bill")));
        // The local import creates the only type "5" row, so queryOne finds the bill.
        DynamicObject bill = QueryServiceHelper.queryOne(TREE, "id", new QFilter("eafc_archive_type", "=", "5").toArray());
        Host.treeNodeClick(view, "eafc_treeviewap", bill.getString("id"));
        Host.upload(view, "eafc_upload_cover", Rows.file("/scan/c2.pdf", Rows.pdf("c2")));
        Host.upload(view, "eafc_upload_attach", Rows.file("/scan/a1.pdf", Rows.pdf("a1")));

        String id = bill.getString("id");
        // The imported bill.pdf is kept under the bill as a type "1" cover next to c2.pdf.
        assertEquals(Arrays.asList("bill.pdf", "c2.pdf"), names(new QFilter("eafc_parentid", "=", id).and("eafc_archive_type", "=", "1")));
        assertEquals(Arrays.asList("a1.pdf"), names(new QFilter("eafc_parentid", "=", id).and("eafc_archive_type", "=", "3")));
        List<TreeNode> catalogs = albums(view).get(0).getChildren().get(0).getChildren();
        // The album's first child has two catalogs, with 2 covers and 1 attachment.
        assertEquals(Arrays.asList(2, 1), catalogs.stream().map(c -> c.getChildren().size()).collect(Collectors.toList()));
    }

    @Test
    void clickingAnInvoiceFileShowsItsPreviewWithTheInvoiceRegions() {
        String url = Rows.file("/scan/inv.pdf", Rows.pdf("inv"));
        // Invoice with rotation 90 and a region string; the preview should pass both through
        // unchanged.
        DynamicObject invoice = Rows.save("eafc_invoice", "eafc_rotation_angle", 90, "eafc_region", "1,2,30,40", "eafc_pixel", "800");
        FormView view = open("FP", "2");
        // A type "4" file row names its invoices in eafc_file_detail_id_tag as ids each followed
        // by a comma.
        DynamicObject file = Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", "4", "eafc_node_name", "inv.pdf",
                "eafc_file_url", url, "eafc_file_detail_id_tag", invoice.getPkValue() + ",");
        // The file row was saved after the form opened, so the tree has no node for it until the
        // refresh.
        Host.itemClick(view, "eafc_refresh");
        Host.treeNodeClick(view, "eafc_treeviewap", file.getString("id"));

        // Preview data is a list with one map per invoice in the tag.
        List<Map<String, Object>> shown = (List<Map<String, Object>>) ((CustomControl) view.getControl("eafc_previewap")).getData();
        assertEquals(1, shown.size());
        assertEquals(90, shown.get(0).get("rotateDeg"));
        assertEquals("1,2,30,40", shown.get(0).get("region"));
        // The preview url carries the file path url-encoded: /scan/inv.pdf becomes
        // %2Fscan%2Finv.pdf.
        assertTrue(shown.get(0).get("previewurl").toString().endsWith("preview.do?path=%2Fscan%2Finv.pdf"));
    }

    @Test
    void deletingAVoucherNodeDeletesItsAttachmentsToo() {
        FormView view = open("PZ", "1");
        // A type "2" voucher, a type "3" attachment whose eafc_parentid is the voucher, and a
        // loose type "3" file.
        DynamicObject voucher = Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", "2", "eafc_node_name", "v.pdf",
                "eafc_file_name", "v.pdf", "eafc_file_upload_seq", 1);
        Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", "3", "eafc_parentid", voucher.getString("id"),
                "eafc_file_name", "v-1.pdf", "eafc_file_upload_seq", 2);
        Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", "3", "eafc_file_name", "a.pdf", "eafc_file_upload_seq", 3);
        Host.itemClick(view, "eafc_refresh");
        Host.treeNodeClick(view, "eafc_treeviewap", voucher.getString("id"));
        Host.itemClick(view, "eafc_delete_node");

        // Deleting the voucher also removes its child v-1.pdf, while a.pdf, which has no parent,
        // stays.
        assertEquals(Arrays.asList("a.pdf"), names(new QFilter("eafc_archive_entryid", "=", albumId)));
        assertEquals(1, albums(view).get(0).getChildren().get(1).getChildren().size());
    }

    @Test
    void theScannerIsSetUpOnOpenAndStartedByItsButton() {
        FormView view = open("PZ", "1");
        // On open the scanner control's data holds an init entry; the button click replaces it.
        CustomControl scanner = view.getControl("eafc_custom_scanner");
        assertEquals("init", ((Map<?, ?>) scanner.getData()).get("init"));
        Host.itemClick(view, "eafc_scanner_button");
        Map<?, ?> data = (Map<?, ?>) scanner.getData();
        assertEquals("attach", data.get("operate"));
        // The save path ends with the page id, so each open form scans into its own folder.
        assertTrue(data.get("savePath").toString().endsWith("/attach/" + view.getPageId()));
    }

    @Test
    void closingTheImageBillModalRedrawsTheTree() {
        FormView view = open("DY", "2");
        // The button opens eafc_syn_bill_image as a modal that gets the batch pk as a string in
        // voucherAlbumId.
        Host.itemClick(view, "eafc_syn_bds_bill");
        FormView modal = Host.openShown(view, "eafc_syn_bill_image");
        assertEquals(String.valueOf(collect.getPkValue()), modal.getFormShowParameter().getCustomParam("voucherAlbumId"));
        // Saved while the modal is open, so the node shows only if closing the modal redraws the
        // tree.
        Rows.save(TREE, "eafc_archive_entryid", albumId, "eafc_archive_type", "5", "eafc_node_name", "IMG_1");
        Host.close(modal);
        assertEquals("IMG_1", albums(view).get(0).getChildren().get(0).getText());
    }
}
