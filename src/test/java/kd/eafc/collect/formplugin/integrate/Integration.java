/*
 * Saves into the store the chain of records a collection run needs, each one referring to rows
 * saved before it: org, book type allocated to that org, business type, a source system at the
 * address of the running SourceSystem, its list data source, a content and a project. Tests build
 * it after Store.reset, then extend it with source, authorised or voucher. period is fixed once,
 * at construction, and assertions compare against it.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.addRow;
import static kd.eafc.collect.formplugin.integrate.Rows.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import standin.SourceSystem;

/**
 * The rows of an integration: archive org O1 with book type B1, business type PZ (vouchers, XML template
 * integrate.ftl), system S1 at the source's address with its data sources, content C1 of S1 and project P1
 * collecting last month's C1 for O1/B1.
 */
public final class Integration {
    public final DynamicObject org;
    public final DynamicObject book;
    public final DynamicObject business;
    public final DynamicObject system;
    public final DynamicObject content;
    public final DynamicObject project;
    /**
     * This is one month back from now, formatted yyyy-MM; because it is computed once, every use
     * within a test sees the same month.
     */
    public final String period = DateUtils.format(DateUtils.addMonth(new java.util.Date(), -1), "yyyy-MM");

    public Integration(SourceSystem source) {
        // The archive org is linked to a bos_org row through eafc_orgfield.
        DynamicObject bosOrg = save("bos_org", "number", "O1", "name", "Org 1");
        org = save("eafc_arc_org", "number", "O1", "name", "Org 1", "enable", "1", "eafc_orgfield", bosOrg);
        book = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        Rows.set(book, "number", "B1", "name", "Book 1");
        // The entry row in eafc_allocate_org ties the book to the org; the book-type picker lists
        // a book for an org only through this link.
        book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", org);
        SaveServiceHelper.save(new DynamicObject[]{book});
        // The category is saved inline, before the business type that refers to it.
        business = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_businesscode", "PZ",
                "eafc_billid", "eafc_voucher", "eafc_fis_system", true, "eafc_category", save("eafc_category", "number", "KJ"),
                "fpy_im_template", "integrate.ftl");
        // Host and port are taken from the running source, so the project calls that server.
        system = save("eafc_im_system", "number", "S1", "name", new OrmLocaleValue("源系统"), "enable", "1",
                "eafc_http_protocol", "1", "eafc_ip", source.host(), "eafc_port", source.port());
        // The list source must be added after system is assigned, because source refers to it; it
        // uses data source type "2" at /list.
        source("2", "/list", "period", "currentPage", "pageSize");
        content = save("eafc_im_content", "number", "C1", "name", new OrmLocaleValue("凭证"), "group", system, "enable", "1",
                "eafc_business_type", business, "fpy_push_status", "1");
        project = BusinessDataServiceHelper.newDynamicObject("eafc_im_project");
        Rows.set(project, "number", "P1", "name", "方案1", "status", "C", "enable", "1", "fpy_ctrlstrategy", "1",
                "eafc_execute_type", "1", "eafc_period", "1");
        // Both entry rows are added before the project's single save.
        addRow(project, "eafc_entryentity_org", "eafc_arcorg", org, "eafc_book_type", book);
        addRow(project, "eafc_entryentity_content", "eafc_content", content);
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /** A JSON-over-HTTP data source of S1 of the type (number) at the path, sending the named parameters. */
    public DynamicObject source(String type, String path, String... params) {
        // An existing data source type with the number is reused, so repeated calls with the same
        // type do not save a second type row.
        DynamicObject dstype = BusinessDataServiceHelper.loadSingle("eafc_im_dstype", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", type)});
        DynamicObject ds = Rows.set(BusinessDataServiceHelper.newDynamicObject("eafc_im_ds"), "name", "ds" + type, "group", system,
                "eafc_im_dstype", dstype != null ? dstype : save("eafc_im_dstype", "number", type),
                "eafc_request_url", path, "eafc_interface_type", "1", "eafc_request_type", "2");
        for (String p : params) {
            // Parameter names that start with "current" or "page" get type "int" and all others
            // "1"; for example period gets "1" while currentPage and pageSize get "int".
            addRow(ds, "eafc_entryentity_in", "eafc_req_param_name", p, "eafc_req_param_type", p.startsWith("current") || p.startsWith("page") ? "int" : "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        return ds;
    }

    /** An auth data source on S1, the list sending its token: calls made after it carry the token. */
    public void authorised() {
        // This adds data source type "1" at /auth with no parameters, then finds the constructor's
        // /list source by its URL; loadSingle returns nothing if that source is absent.
        source("1", "/auth");
        DynamicObject list = BusinessDataServiceHelper.loadSingle("eafc_im_ds", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("eafc_request_url", "=", "/list")});
        // Marking the list source as needing auth and giving it an accessToken parameter is what
        // makes later list calls carry the token.
        list.set("eafc_need_auth", true);
        addRow(list, "eafc_entryentity_in", "eafc_req_param_name", "accessToken", "eafc_req_param_type", "1");
        SaveServiceHelper.save(new DynamicObject[]{list});
    }

    /** A source record of the period: a voucher with its main file at the source's file URL. */
    public static com.alibaba.fastjson.JSONObject voucher(SourceSystem source, String id, String period) {
        // The file's bytes are the id in UTF-8, registered under id.pdf so the download URL below
        // serves them.
        source.files.put(id + ".pdf", id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        com.alibaba.fastjson.JSONObject file = new com.alibaba.fastjson.JSONObject().fluentPut("fileName", id + ".pdf")
                .fluentPut("isMainFile", 1).fluentPut("download", source.fileUrl(id + ".pdf"));
        // JSONObject(true) keeps keys in insertion order; the record carries a single file, marked
        // as the main file.
        return new com.alibaba.fastjson.JSONObject(true).fluentPut("id", id).fluentPut("billid", id).fluentPut("billcode", "BC-" + id)
                .fluentPut("period", period).fluentPut("vouchertype", "记").fluentPut("vouchernum", 1)
                .fluentPut("file", new com.alibaba.fastjson.JSONArray().fluentAdd(file));
    }

}
