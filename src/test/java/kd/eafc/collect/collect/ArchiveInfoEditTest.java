/*
 * Checks two edit forms, eafc_archive_info_edit and eafc_custombus_info_edit, each opened from a
 * box-view parent with type, archiveId, collectInfoId and fileInfoId parameters. The type number
 * picks the record entity: YB reads and writes eafc_report_month, while ZZ writes eafc_ledger with
 * a subject entry row. Without archiveId a save creates a record; with it the record is loaded and
 * updated. Either way the parent, not the edit form, shows the success notification. Loops run the
 * same steps for both form ids so they are held to the same behaviour.
 */
package kd.eafc.collect.collect;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** The archive-info edit form and its twin, the custom-business info edit form. */
class ArchiveInfoEditTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The edit form opened from the parent with the parameters. */
    private static FormView edit(String formId, Map<String, Object> params, FormView parent) {
        // Builds the show parameter by hand so Host.open can tie the edit form to its parent; the
        // parent later receives the notification.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return Host.open(p, parent);
    }

    @Test
    void editFormShowsTheTypesFieldsAndSavesThemBack() {
        // Both form ids go through the same steps; Store.reset inside the loop keeps the second
        // pass from seeing rows from the first.
        for (String formId : new String[]{"eafc_archive_info_edit", "eafc_custombus_info_edit"}) {
            Store.reset();
            DynamicObject type = save("eafc_business_type", "number", "YB", "name", "月报");
            DynamicObject report = save("eafc_report_month", "eafc_year", "2025", "eafc_month", "3", "eafc_type", "合并", "eafc_desc", "旧",
                    "eafc_arcorg", save("eafc_arc_org", "number", "O1"), "eafc_book_type", save("eafc_book_type", "number", "BT"));
            DynamicObject info = save("eafc_archive_info", "eafc_business_type", type, "eafc_batch_no", "C1");
            DynamicObject file = save("eafc_collect_tree", "eafc_file_name", "yb.pdf");
            FormView parent = Host.open("eafc_archive_box_view");
            Map<String, Object> params = new HashMap<>();
            params.put("type", "YB");
            // archiveId points at an existing report, so the save below updates that row instead
            // of creating one.
            params.put("archiveId", report.getPkValue());
            params.put("collectInfoId", info.getPkValue());
            params.put("fileInfoId", file.getPkValue());
            FormView form = edit(formId, params, parent);

            // The label shows the business type's name; the form id as message tells which pass
            // failed.
            assertEquals("月报", ((Label) form.getControl("eafc_labelap")).getText(), formId);
            assertEquals("合并", form.getModel().getValue("eafc_type"));
            // The form holds eafc_year as a Date while the record stores the string "2025", so
            // only its year is compared.
            assertEquals("2025", new java.text.SimpleDateFormat("yyyy").format((Date) form.getModel().getValue("eafc_year")));
            // For YB the subject field is hidden explicitly, while month has no visibility entry
            // at all.
            assertEquals(Boolean.FALSE, form.visible.get("eafc_subjcode"));
            assertNull(form.visible.get("eafc_month"));

            form.getModel().setValue("eafc_desc", "新说明");
            Host.click(form, "eafc_save_buttonap");
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getPkValue(), "eafc_report_month");
            assertEquals("新说明", saved.getString("eafc_desc"), formId);
            assertEquals("2025", saved.getString("eafc_year"));
            // The period is derived from year and month: "2025" and "3" give 2025-03-01 00:00:00.
            assertEquals("2025-03-01 00:00:00", saved.getString("eafc_period"));
            assertEquals("保存成功", parent.lastNotification());
        }
    }

    @Test
    void aNewRecordGetsTheArchiveOrgOfItsCollectionAndASecondClickUpdatesIt() {
        DynamicObject arcOrg = save("eafc_arc_org", "number", "O1");
        save("eafc_category", "number", "ZB");
        DynamicObject info = save("eafc_archive_info", "eafc_business_type", save("eafc_business_type", "number", "ZZ", "name", "总账"),
                "eafc_arcorg", arcOrg, "eafc_org", save("bos_org", "number", "O1"), "eafc_book_type", save("eafc_book_type", "number", "BT"));
        FormView parent = Host.open("eafc_archive_box_view");
        FormView form = edit("eafc_archive_info_edit", new HashMap<>(Map.of("type", "ZZ", "collectInfoId", info.getPkValue(),
                "fileInfoId", save("eafc_collect_tree", "eafc_file_name", "zz.pdf").getPkValue())), parent);
        form.getModel().setValue("eafc_period", new Date());

        Host.click(form, "eafc_save_buttonap");
        Host.click(form, "eafc_save_buttonap");

        // The second click updates the ledger created by the first, so there is still one row.
        assertEquals(1, Store.select("eafc_ledger", null).size());
        assertEquals(arcOrg.getPkValue(), Store.select("eafc_ledger", null).get(0).getDynamicObject("eafc_arcorg").getPkValue());
        assertEquals("保存成功", parent.lastNotification());
    }

    @Test
    void aNewReportAndANewLedgerKeepTheirTypedFields() {
        save("eafc_category", "number", "BB");
        save("eafc_category", "number", "ZB");
        // Kept from the last pass, the ZZ one, for the reopen below.
        DynamicObject info = null;
        for (String type : new String[]{"YB", "ZZ"}) {
            info = save("eafc_archive_info", "eafc_business_type", save("eafc_business_type", "number", type),
                    "eafc_org", save("bos_org", "number", "O1"), "eafc_book_type", save("eafc_book_type", "number", "BT"));
            FormView form = edit("eafc_archive_info_edit", new HashMap<>(Map.of("type", type, "collectInfoId", info.getPkValue(),
                    "fileInfoId", save("eafc_collect_tree", "eafc_file_name", "f.pdf").getPkValue())), Host.open("eafc_archive_box_view"));
            for (String[] kv : new String[][]{{"eafc_month", "3"}, {"eafc_type", "合并"}, {"eafc_subjcode", "1001"}, {"eafc_subjname", "现金"}}) {
                form.getModel().setValue(kv[0], kv[1]);
            }
            // The year is given as a Date, and the report stores only its year string.
            form.getModel().setValue("eafc_year", new java.util.GregorianCalendar(2025, 0, 1).getTime());
            form.getModel().setValue("eafc_period", new Date());
            Host.click(form, "eafc_save_buttonap");
        }
        DynamicObject report = Store.select("eafc_report_month", null).get(0);
        assertEquals("2025 3 合并", report.getString("eafc_year") + " " + report.getString("eafc_month") + " " + report.getString("eafc_type"));
        DynamicObject ledger = Store.select("eafc_ledger", null).get(0);
        DynamicObject line = ledger.getDynamicObjectCollection("eafc_eafc_entryentity").get(0);
        assertEquals("1001 现金", line.getString("eafc_subjcode") + " " + line.getString("eafc_subjname"));

        // reopened, the ledger shows the subject its entry holds
        for (String formId : new String[]{"eafc_archive_info_edit", "eafc_custombus_info_edit"}) {
            // Reopened with archiveId, both forms read the subject back from the ledger's entry
            // row.
            FormView form = edit(formId, new HashMap<>(Map.of("type", "ZZ", "archiveId", ledger.getPkValue(), "collectInfoId", info.getPkValue(),
                    "fileInfoId", save("eafc_collect_tree", "eafc_file_name", "f.pdf").getPkValue())), Host.open("eafc_archive_box_view"));
            assertEquals("1001 现金", form.getModel().getValue("eafc_subjcode") + " " + form.getModel().getValue("eafc_subjname"), formId);
        }
    }
}
