/*
 * Base for the pre-archive list tests. Before each test it empties the Store and saves one archive
 * org, a main book and four business types keyed PZ, DY, HD and FP, each naming its entity. file()
 * saves a pre-archived row wired to those rows, and list() opens a list the way the reception form
 * does, so subclasses only add their own rows and clicks.
 */
package kd.eafc.collect.formplugin.pre;

import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.save;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** Rows and views of the pre-archive list tests. */
abstract class PreListFixture {
    DynamicObject org;
    DynamicObject book;
    /**
     * Business types by number, refilled before each test; file() looks its busNum up here.
     */
    Map<String, DynamicObject> business = new HashMap<>();

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("eafc_arc_org", "number", "A01", "name", "甲", "enable", "1");
        book = save("eafc_book_type", "number", "defaul_main", "name", "主账簿");
        for (String[] b : new String[][]{{"PZ", "eafc_voucher"}, {"DY", "eafc_bill"}, {"HD", "eafc_bank_receipt"}, {"FP", "eafc_invoice"}}) {
            // An unknown busNum later gives a null eafc_business, because HashMap.get returns
            // null.
            business.put(b[0], save("eafc_business_type", "number", b[0], "name", b[0], "eafc_billid", b[1]));
        }
    }

    /** A pre-archived file of the business, as the collection saves it (manual, inspected, electronic). */
    DynamicObject file(String entity, String busNum, Object... more) {
        // nanoTime keeps eafc_file_code distinct between files saved in one test.
        Object[] base = {"eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business.get(busNum), "eafc_period", march(1),
                "eafc_data_stauts", "1", "eafc_inspect_status", "1", "eafc_entity_status", "1", "eafc_source_system", "手工",
                "eafc_file_code", "F" + System.nanoTime(), "eafc_manual_items", ""};
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        // The caller's pairs come after the base pairs, so a key given again, such as eafc_period
        // in the voucher sorting test, is set after the default.
        System.arraycopy(more, 0, all, base.length, more.length);
        return save(entity, all);
    }

    /** The list as the reception form shows it in its pre-archive tab of the business. */
    static FormView list(String formId, String busNum) {
        return list(formId, busNum, "eafc_tabpageap2");
    }

    /** The list as the reception form shows it in the tab of the business. */
    static FormView list(String formId, String busNum, String tab) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setCustomParam("CUS_TYPE", "VoucherTidyDyForm");
        // The cache id is built from the business number and the tab, for example
        // PRE_ARCHIVE_HD_eafc_tabpageap2 for list("…", "HD").
        p.setCustomParam("FILTER_UNIQUE_ID_CACHE", "PRE_ARCHIVE_" + busNum + "_" + tab);
        return Host.open(p, null);
    }

    static Object visible(FormView list, String column) {
        // Reads the visible entry of the column whose listFieldKey matches; get() throws
        // NoSuchElementException when no column has that key.
        return ((BillList) list.getControl("billlistap")).getListFieldsControlColumns().stream()
                .filter(c -> column.equals(c.get("listFieldKey"))).findFirst().get().get("visible");
    }

    /** A one-pixel PNG stored in the attachment service under the path. */
    static String png(String path) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encodes a 1x1 RGB image as PNG bytes and stores them through the common Rows.file,
        // returning what that returns.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return kd.eafc.collect.common.Rows.file(path, out.toByteArray());
    }
}
