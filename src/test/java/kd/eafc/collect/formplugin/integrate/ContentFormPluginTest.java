/*
 * Exercises the content form eafc_im_content. Setup saves two business types and a data-source
 * type whose output rows tie parameters to those business types. Choosing a business type on the
 * form copies its rows into the form's entry, and the print-template picker and the save checks
 * depend on that choice and on the archive types.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.addRow;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

class ContentFormPluginTest {
    private DynamicObject voucher;

    @BeforeEach
    void rows() {
        Store.reset();
        // The voucher business type is kept in a field because several tests choose it on the
        // form.
        voucher = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher");
        DynamicObject bill = save("eafc_business_type", "number", "DJ", "eafc_billid", "eafc_bill");
        DynamicObject dstype = Rows.set(new DynamicObject("eafc_im_dstype"), "number", "2");
        // Two output rows, one per business type. The voucher row carries a description and is
        // required; the bill row has only a name.
        addRow(dstype, "eafc_entryentity_out", "eafc_res_businesstype", voucher, "eafc_res_param_name", "voucherNo",
                "eafc_res_param_type", "1", "eafc_res_param_desc", "凭证号", "eafc_res_param_need", true);
        addRow(dstype, "eafc_entryentity_out", "eafc_res_businesstype", bill, "eafc_res_param_name", "billNo");
        SaveServiceHelper.save(new DynamicObject[]{dstype});
    }

    @Test
    void businessTypeBringsItsAccessParametersAndClearsTheTemplate() {
        FormView view = Host.open("eafc_im_content");
        // A new form starts with both archive types at "1".
        assertEquals("1", view.getModel().getValue("eafc_file_archivetype"));
        assertEquals("1", view.getModel().getValue("eafc_append_archivetype"));
        // A template is set before the business type so the test can show that choosing a business
        // type clears it.
        Host.setValue(view, "eafc_printtpl_new", save("bos_printtpl", "number", "T0"));

        // Only the voucher row is copied: its name and description come across, sysset is set to 1
        // and the template is cleared.
        Host.setValue(view, "eafc_business_type", voucher);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("eafc_entryentity");
        assertEquals(1, rows.size());
        assertEquals("voucherNo", rows.get(0).getString("eafc_res_param_name"));
        assertEquals("凭证号", rows.get(0).getString("eafc_res_param_desc"));
        assertEquals(1, rows.get(0).getInt("eafc_res_param_sysset"));
        assertNull(view.getModel().getValue("eafc_printtpl_new"));
    }

    @Test
    void templatePickerListsTheTemplatesOfTheBusinessTypesBill() {
        DynamicObject voucherForm = save("bos_formmeta", "number", "eafc_voucher");
        DynamicObject billForm = save("bos_formmeta", "number", "eafc_bill");
        DynamicObject t1 = save("bos_printtpl", "number", "T1", "billformid", voucherForm);
        save("bos_printtpl", "number", "T2", "billformid", billForm);
        FormView view = Host.open("eafc_im_content");

        // Without a business type the picker returns null and asks for a content type first.
        assertNull(Host.f7Select(view, "eafc_printtpl_new"));
        assertEquals("请选择内容类型", view.lastNotification());

        Host.setValue(view, "eafc_business_type", voucher);
        // Only T1 is offered, because its billformid has the number eafc_voucher, the voucher
        // type's eafc_billid; T2 belongs to eafc_bill.
        List<DynamicObject> shown = Host.f7Select(view, "eafc_printtpl_new");
        assertEquals(1, shown.size());
        assertEquals(t1.getPkValue(), shown.get(0).getPkValue());
    }

    @Test
    void saveNeedsTheTemplateOrFileServersTheArchiveTypesAskFor() {
        FormView view = Host.open("eafc_im_content");
        // File archive type "2" requires a print template and attachment archive type "3" requires
        // an attachment file server. Both errors are reported in that order from one save.
        Host.setValue(view, "eafc_file_archivetype", "2");
        Host.setValue(view, "eafc_append_archivetype", "3");
        Host.operate(view, "save", OperateOption.create());
        assertEquals(List.of("error:请选择套打模板", "error:请选择附件文件服务器"), view.notifications);

        // With the attachment server set, type "3" for the main file now requires a main file
        // server, and nothing is saved until it is given.
        Host.setValue(view, "eafc_file_archivetype", "3");
        Host.setValue(view, "eafc_append_fs", save("eafc_im_fs", "number", "FS"));
        Host.operate(view, "save", OperateOption.create());
        assertEquals("请选择主文件文件服务器", view.lastNotification());
        assertTrue(Store.select("eafc_im_content", null).isEmpty());

        Host.setValue(view, "eafc_fs", save("eafc_im_fs", "number", "FS2"));
        Host.operate(view, "save", OperateOption.create());
        assertEquals(1, Store.select("eafc_im_content", null).size());
    }
}
