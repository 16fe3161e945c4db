/*
 * Exercises the data-source edit form eafc_im_ds. Choosing a data-source type copies that type's
 * parameter rows onto the form, save enforces how many sources of a type one system may have, and
 * the test operation opens the eafc_im_ds_test dialog filled from the form. The last test runs a
 * local SourceSystem and puts a token in the distributed cache.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.addRow;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.SourceSystem;
import standin.Store;

/** The data-source edit form: parameter rows of its type, the one-source-per-type rule and the test dialog. */
class DataSourceFormPluginTest {
    /**
     * The source system row has a protocol and ip; one test adds the port once the local server is
     * running.
     */
    private DynamicObject system;

    @BeforeEach
    void rows() {
        Store.reset();
        system = save("eafc_im_system", "number", "S1", "eafc_http_protocol", "1", "eafc_ip", "127.0.0.1");
    }

    /**
     * Each call saves a new type with one required request parameter, period (type "1"), and one
     * response parameter, data (type "3"), so two calls with the same number give two distinct
     * type rows.
     */
    private static DynamicObject type(String number) {
        DynamicObject type = Rows.set(new DynamicObject("eafc_im_dstype"), "number", number);
        addRow(type, "eafc_entryentity_in", "eafc_req_param_name", "period", "eafc_req_param_type", "1", "eafc_req_param_need", true);
        addRow(type, "eafc_entryentity_out", "eafc_res_param_name", "data", "eafc_res_param_type", "3");
        SaveServiceHelper.save(new DynamicObject[]{type});
        return type;
    }

    @Test
    void typeBringsItsRequestRowsAndItsResponseRowsExceptForLists() {
        FormView view = Host.open("eafc_im_ds");
        // For type "2" the request row is copied with sysset 1 but no response row is copied.
        Host.setValue(view, "eafc_im_dstype", type("2"));
        DynamicObjectCollection in = view.getModel().getEntryEntity("eafc_entryentity_in");
        assertEquals(1, in.size());
        assertEquals("period", in.get(0).getString("eafc_req_param_name"));
        assertEquals(1, in.get(0).getInt("eafc_req_param_sysset"));
        assertTrue(view.getModel().getEntryEntity("eafc_entryentity_out").isEmpty());

        // Switching to type "4" replaces the request rows, so there is still one rather than two,
        // and copies the response row data.
        Host.setValue(view, "eafc_im_dstype", type("4"));
        assertEquals(1, view.getModel().getEntryEntity("eafc_entryentity_in").size());
        assertEquals("data", view.getModel().getEntryEntity("eafc_entryentity_out").get(0).getString("eafc_res_param_name"));
    }

    /**
     * Each call opens a fresh form and saves, and the returned view lets the caller read the
     * refusal notification.
     */
    private FormView newSource(DynamicObject type) {
        FormView view = Host.open("eafc_im_ds");
        Host.setValue(view, "group", system);
        Host.setValue(view, "eafc_im_dstype", type);
        Host.operate(view, "save", OperateOption.create());
        return view;
    }

    @Test
    void aSystemHasOneSourceOfATypeAndAtMostTwoAuthSources() {
        // One system may hold one source of type "2" and two of type "1". The third attempt of
        // each is refused, leaving three saved rows.
        DynamicObject list = type("2");
        newSource(list);
        assertEquals("数据源类型已存在。", newSource(list).lastNotification());
        DynamicObject auth = type("1");
        newSource(auth);
        newSource(auth);
        assertEquals("数据源类型已存在。", newSource(auth).lastNotification());
        assertEquals(3, Store.select("eafc_im_ds", null).size());
    }

    @Test
    void testSendsAParameterAndAHeaderLeftEmptyAsEmptyText() {
        FormView view = Host.open("eafc_im_ds");
        Host.setValue(view, "name", new OrmLocaleValue("清单"));
        Host.setValue(view, "group", system);
        Host.setValue(view, "eafc_interface_type", "1");
        Host.setValue(view, "eafc_request_type", "2");
        Host.setValue(view, "eafc_im_dstype", type("2"));
        // The header row is created empty and given a name only, so its value stays unset.
        view.getModel().createNewEntryRow("fpy_entryentity_header");
        view.getModel().setValue("fpy_req_header_name", "X-App", 0);
        Host.operate(view, "save", OperateOption.create());

        // The dialog shows the required parameter period and the header X-App with empty strings
        // as values, as JSON indented by four spaces.
        Host.operate(view, "test", OperateOption.create());
        FormView dialog = Host.openShown(view, "eafc_im_ds_test");
        assertEquals("{\n    \"period\":\"\"\n}", dialog.getModel().getValue("eafc_param"));
        assertEquals("{\n    \"X-App\":\"\"\n}", dialog.getModel().getValue("eafc_header"));
    }

    @Test
    void testSendsTheSourcesRequestWithTheCachedTokenThroughTheDialog() {
        // The try-with-resources block closes the local source system even when an assertion
        // fails.
        try (SourceSystem source = SourceSystem.start()) {
            source.records.add(new JSONObject().fluentPut("id", "B1"));
            system.set("eafc_port", source.port());
            SaveServiceHelper.save(new DynamicObject[]{system});
            // A real token is fetched from the source's /auth endpoint so the list call made from
            // the dialog can be accepted.
            String token = JSONObject.parseObject(kd.eafc.common.util.HttpClientUtil.doPost(
                    "http://127.0.0.1:" + source.port() + "/auth", "{}", "utf-8")).getString("accessToken");
            DynamicObject auth = save("eafc_im_ds", "group", system, "eafc_im_dstype", type("1"));
            // The key is "eafc:", then the tenant id, then ":im:token:", then the auth source's
            // pk. For tenant t and pk 42 that gives "eafc:t:im:token:42", which is where the test
            // operation reads the token for this system.
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc")
                    .put("eafc:" + RequestContext.get().getTenantId() + ":im:token:" + auth.getPkValue(), token);

            DynamicObject ds = Rows.set(new DynamicObject("eafc_im_ds"), "name", new OrmLocaleValue("清单"), "group", system,
                    "eafc_im_dstype", type("2"), "eafc_request_url", "/list", "eafc_interface_type", "1", "eafc_request_type", "2");
            // The default value {{accessToken}} is a placeholder filled from the cached token.
            addRow(ds, "eafc_entryentity_in", "eafc_req_param_name", "accessToken", "eafc_default_value", "{{accessToken}}");
            // Type int turns the default "10" into the JSON number 10, which is why the parameter
            // text contains "pageSize":10 without quotes.
            addRow(ds, "eafc_entryentity_in", "eafc_req_param_name", "pageSize", "eafc_req_param_type", "int", "eafc_default_value", "10");
            addRow(ds, "fpy_entryentity_header", "fpy_req_header_name", "X-App", "fpy_req_header_value", "arc");
            SaveServiceHelper.save(new DynamicObject[]{ds});
            FormView view = kd.eafc.collect.common.Rows.open("eafc_im_ds", ds.getPkValue());

            Host.operate(view, "test", OperateOption.create());
            FormView dialog = Host.openShown(view, "eafc_im_ds_test");
            // The dialog's url joins the system's protocol, ip and port with the source's path
            // /list.
            assertEquals("http://127.0.0.1:" + source.port() + "/list", dialog.getModel().getValue("eafc_request_url"));
            assertTrue(String.valueOf(dialog.getModel().getValue("eafc_param")).contains("\"pageSize\":10"));
            Host.click(dialog, "btnok");
            assertTrue(String.valueOf(dialog.getModel().getValue("eafc_result")).contains("\"B1\""), String.valueOf(dialog.getModel().getValue("eafc_result")));
        }
    }
}
