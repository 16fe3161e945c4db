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

    @Test
    void editFormShowsTheTypesFieldsAndSavesThemBack() {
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
            params.put("archiveId", report.getPkValue());
            params.put("collectInfoId", info.getPkValue());
            params.put("fileInfoId", file.getPkValue());
            FormShowParameter p = new FormShowParameter();
            p.setFormId(formId);
            p.setCustomParams(params);
            FormView form = Host.open(p, parent);

            assertEquals("月报", ((Label) form.getControl("eafc_labelap")).getText(), formId);
            assertEquals("合并", form.getModel().getValue("eafc_type"));
            assertEquals("2025", new java.text.SimpleDateFormat("yyyy").format((Date) form.getModel().getValue("eafc_year")));
            assertEquals(Boolean.FALSE, form.visible.get("eafc_subjcode"));
            assertNull(form.visible.get("eafc_month"));

            form.getModel().setValue("eafc_desc", "新说明");
            Host.click(form, "eafc_save_buttonap");
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getPkValue(), "eafc_report_month");
            assertEquals("新说明", saved.getString("eafc_desc"), formId);
            assertEquals("2025", saved.getString("eafc_year"));
            assertEquals("2025-03-01 00:00:00", saved.getString("eafc_period"));
            assertEquals("保存成功", parent.lastNotification());
        }
    }
}
