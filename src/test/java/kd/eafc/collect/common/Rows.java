package kd.eafc.collect.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test rows of this part: saves an object of the entity with the given field values. */
public final class Rows {
    private Rows() {
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Opens the saved record on its form, as the host opens a list row. */
    public static kd.bos.mvc.form.FormView open(String formId, Object pk) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return standin.Host.open(p, null);
    }

    /** A collect batch (eafc_archive_info) of the business type; dimension "1" gives it one March album of voucher numbers start..end. */
    public static DynamicObject collectBatch(String business, String dimension, String start, String end) {
        DynamicObject collect = BusinessDataServiceHelper.newDynamicObject("eafc_archive_info");
        collect.set("eafc_business_type", save("eafc_business_type", "number", business, "name", business, "eafc_fis_system", true));
        collect.set("eafc_arcorg", save("eafc_arc_org", "name", "Arc"));
        collect.set("eafc_collect_dimension", dimension);
        collect.set("eafc_task_status", "2");
        if ("1".equals(dimension)) {
            DynamicObject album = collect.getDynamicObjectCollection("eafc_archive_info_ent").addNew();
            album.set("eafc_account_year", new java.util.Date());
            album.set("eafc_account_month", 3);
            album.set("eafc_voucher_word", "记");
            album.set("eafc_voucher_no_start", start);
            album.set("eafc_voucher_no_end", end);
        }
        SaveServiceHelper.save(new DynamicObject[]{collect});
        return collect;
    }

    /** A setting of the module (eafc_global_params). */
    public static void config(String key, String value) {
        save("eafc_global_params", "eafc_configkey", key, "eafc_configvalue", value);
    }

    /** Another tenant's file server for the tenant and account: its replacement started, and the eafc_im_fs row (type "3") naming it. */
    public static standin.TenantFileServer tenantFileServer(String tenantId, String accountId) {
        standin.TenantFileServer tenant = new standin.TenantFileServer("app2", "secret2");
        DynamicObject fs = BusinessDataServiceHelper.newDynamicObject("eafc_im_fs");
        fs.set("eafc_fs_type", "3");
        DynamicObject server = fs.getDynamicObjectCollection("eafc_entryentity").addNew();
        for (String[] kv : new String[][]{{"eafc_tenantid", tenantId}, {"eafc_accountid", accountId}, {"eafc_erpurl", tenant.url()},
                {"eafc_appid", "app2"}, {"eafc_appsecret", "secret2"}, {"eafc_user", "u2"}, {"eafc_usertype", "UserName"}}) {
            server.set(kv[0], kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{fs});
        return tenant;
    }

    /** Stores the bytes in the host's attachment file service under the path and gives the path back. */
    public static String file(String path, byte[] content) {
        return kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .upload(new kd.bos.fileservice.FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                        new java.io.ByteArrayInputStream(content)));
    }

    /** A one-page-per-text PDF holding the texts as lines (what the stand-in OCR reads). */
    public static byte[] pdf(String... pages) {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            for (String text : pages) {
                org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
                doc.addPage(page);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream cs = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 10);
                    cs.setLeading(14);
                    cs.newLineAtOffset(40, 750);
                    for (String line : text.split("\n")) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A licence-checked form: the view with its layout's controls and plug-ins, and the events that come after the (refused) open. */
    public static kd.bos.mvc.form.FormView behindTheLicenceCheck(kd.bos.form.FormShowParameter p) {
        kd.bos.mvc.form.FormView view = withPlugins(new kd.bos.mvc.form.FormView(p, standin.Layout.of(p.getFormId()), null));
        java.util.EventObject e = new java.util.EventObject(view);
        view.getModel().createNewData();
        view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        return view;
    }

    /** A licence-checked list of the entity: the view with its layout's controls and plug-ins, and the events after the (refused) open. */
    public static kd.bos.mvc.list.ListView behindTheLicenceCheck(String entity, java.util.Map<String, Object> params) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        if (params != null) {
            p.setCustomParams(params);
        }
        kd.bos.mvc.list.ListView view = withPlugins(new kd.bos.mvc.list.ListView(p, standin.Layout.of(entity + "_list"), null));
        java.util.EventObject e = new java.util.EventObject(view);
        standin.Host.refresh(view);
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        return view;
    }

    /** An entry column (eafc_entryfile.eafc_filename) added to the list, as the layout would add it. */
    public static kd.bos.list.ListColumn entryFileColumn(kd.bos.mvc.list.ListView list) {
        kd.bos.list.ListColumn fileName = new kd.bos.list.ListColumn("eafc_entryfile.eafc_filename") {
            @Override
            public boolean isHeaderField() {
                return false;
            }
        };
        list.columns.add(fileName);
        return fileName;
    }

    /** The view's controls and plug-ins from its layout, then initialize and registerListener. */
    private static <V extends kd.bos.mvc.form.FormView> V withPlugins(V view) {
        view.getLayout().controls.forEach((key, spec) -> {
            kd.bos.form.control.Control c = standin.Host.control(spec.getString("type"));
            c.setKey(key);
            c.setView(view);
            if (c instanceof kd.bos.form.control.Toolbar && spec.getJSONArray("items") != null) {
                ((kd.bos.form.control.Toolbar) c).getItems().addAll(spec.getJSONArray("items").toJavaList(String.class));
            }
            view.getControls().put(key, c);
        });
        for (String cls : view.getLayout().plugins) {
            kd.bos.form.plugin.AbstractFormPlugin plugin = standin.Host.instantiate(cls);
            plugin.setView(view);
            view.getPlugins().add(plugin);
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        }
        java.util.EventObject e = new java.util.EventObject(view);
        view.getPlugins().forEach(kd.bos.form.plugin.AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(e));
        return view;
    }
}
