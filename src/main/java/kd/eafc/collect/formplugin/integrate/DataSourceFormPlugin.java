/*
 * Keeps a data source record consistent with its type and business system. Choosing a type copies
 * that type's request and response parameter templates into the form's entries. Saving is
 * cancelled when checkDuplicate finds a clash with stored data sources. The test operation is
 * allowed only on a saved record and opens a modal dialog, which buildTestParams feeds with the
 * form's current values, the business system's address and its auth variables as custom params
 * that DataSourceTestFormPlugin reads back.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.common.service.ConnectorAuthTokenService;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class DataSourceFormPlugin extends AbstractFormPlugin {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the type field is handled; clearing it returns early, so the existing rows stay as
        // they were.
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "eafc_im_dstype")) {
            ChangeData[] changeData = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            if (newValue == null) {
                return;
            }
            // The templates come from the stored type record, loaded from cache by the chosen key.
            DynamicObject dstype = BusinessDataServiceHelper.loadSingleFromCache(newValue.getPkValue(), "eafc_im_dstype");
            // Rows are cleared before refilling so a previous type's rows never mix with the new
            // ones; a type without input templates leaves the entry empty.
            this.getModel().deleteEntryData("eafc_entryentity_in");
            DynamicObjectCollection inParams = dstype.getDynamicObjectCollection("eafc_entryentity_in");
            if (CollectionUtils.isNotEmpty(inParams)) {
                //获取明细批量新增行索引
                int[] inIndex = this.getModel().batchCreateNewEntryRow("eafc_entryentity_in", inParams.size());
                // batchCreateNewEntryRow gives one new row index per template, in order, so i
                // walks inIndex in step with the loop; e.g. three templates fill the three new
                // rows first to last, and each row is marked with sysset 1.
                int i = 0;
                for (DynamicObject param : inParams) {
                    this.getModel().setValue("eafc_req_param_name", param.get("eafc_req_param_name"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_type", param.get("eafc_req_param_type"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_desc", param.get("eafc_req_param_desc"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_need", param.get("eafc_req_param_need"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_sysset", 1, inIndex[i]);
                    i++;
                }
            }
            // The output entry is cleared for every type but refilled only when the type number is
            // not "2", so type "2" ends with no output rows.
            this.getModel().deleteEntryData("eafc_entryentity_out");
            if (!StringUtil.equals(dstype.getString("number"), "2")) {
                DynamicObjectCollection outParams = dstype.getDynamicObjectCollection("eafc_entryentity_out");
                if (CollectionUtils.isNotEmpty(outParams)) {
                    //获取明细批量新增行索引
                    int[] outIndex = this.getModel().batchCreateNewEntryRow("eafc_entryentity_out", outParams.size());
                    int j = 0;
                    for (DynamicObject param : outParams) {
                        this.getModel().setValue("eafc_res_param_name", param.get("eafc_res_param_name"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_type", param.get("eafc_res_param_type"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_desc", param.get("eafc_res_param_desc"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_need", param.get("eafc_res_param_need"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_sysset", 1, outIndex[j]);
                        j++;
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                if (checkDuplicate()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据源类型已存在。", "DataSourceFormPlugin_0", "eafc-collect"));
                    args.setCancel(true);
                }
                break;
            case "test":
                // An id of 0L marks an unsaved record; cancelling here means afterDoOperation
                // never opens the test dialog for it.
                if (this.getModel().getValue("id").equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "DataSourceFormPlugin_1", "eafc-collect"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 测试
        switch (operateKey) {
            case "test":
                this.openDataSourceTestPage();
                break;
            default:
                break;
        }
    }

    /**
     * 校验业务系统与数据源类型的唯一性
     *
     * @return boolean
     */
    private boolean checkDuplicate() {
        // Returns true on a clash. A stored record whose type matches its stored copy, by
        // reference or by primary key, skips the query, so re-saving it never clashes with itself.
        Object id = this.getModel().getValue("id");
        if (!id.equals(0L)) {
            // 修改
            DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(id, "eafc_im_ds");
            DynamicObject oldType = (DynamicObject) ds.get("eafc_im_dstype");
            DynamicObject newType = (DynamicObject) this.getModel().getValue("eafc_im_dstype");
            if (oldType == newType || (oldType != null && newType != null && Objects.equals(oldType.getPkValue(), newType.getPkValue()))) {
                // 未变动数据源类型
                return false;
            }
        }
        // 业务系统
        QFilter systemFilter = new QFilter("group", "=", ((DynamicObject) this.getModel().getValue("group")).get("id"));
        // 数据源类型
        QFilter dsTypeFilter = new QFilter("eafc_im_dstype", "=", ((DynamicObject) this.getModel().getValue("eafc_im_dstype")).get("id"));
        // The group and type fields must be filled, because their ids are read directly. For type
        // numbers other than "1", any stored data source with the same group and type is a clash.
        // For "1" the stored matches are counted: one match gives 1 and the save goes ahead, while
        // two give 2 > 1 and a third is refused.
        if (!StringUtil.equals(((DynamicObject) this.getModel().getValue("eafc_im_dstype")).getString("number"), "1")) {
            // 数据源类型编码不为 1 时，业务系统与数据源类型不可重复
            return ORM.create().exists("eafc_im_ds", new QFilter[]{systemFilter, dsTypeFilter});
        } else {
            // 编码为 1 时可重复，但最多只有两个
            return ORM.create().count(this.getClass().getName(), "eafc_im_ds", new QFilter[]{systemFilter, dsTypeFilter}) > 1;
        }
    }

    /**
     * 弹出数据源测试页面
     */
    private void openDataSourceTestPage() {
        FormShowParameter fsp = new FormShowParameter();
        // The map reaches the dialog as custom params, and the modal dialog shows its title.
        fsp.setCustomParams(this.buildTestParams());
        fsp.setFormId("eafc_im_ds_test");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
    }

    /**
     * 构建参数
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> buildTestParams() {
        // The test dialog reads these keys back: name, url, param, header, interfaceType,
        // requestType, soapType, namespace, method, soapAction, dsType and authVars.
        Map<String, Object> params = Maps.newHashMap();
        params.put("name", ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue());
        DynamicObject system = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("group")).getPkValue(), "eafc_im_system");
        String url = String.format("%s://%s%s%s"
                , "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https"
                , system.getString("eafc_ip")
                , system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : ""
                , this.getModel().getValue("eafc_request_url")
        );
        DynamicObjectCollection entity = this.getModel().getEntryEntity("eafc_entryentity_in");
        DynamicObjectCollection headerEntity = this.getModel().getEntryEntity("fpy_entryentity_header");
        // 接口类型
        Object interfaceType = this.getModel().getValue("eafc_interface_type");
        params.put("interfaceType", interfaceType);
        // Interface type "1" takes the HTTP branch, split by request type "2" (POST) or anything
        // else (GET); every other interface type is built as WebService.
        if ("1".equals(interfaceType)) {
            Object requestType = this.getModel().getValue("eafc_request_type");
            params.put("requestType", requestType);
            if (StringUtil.equals(requestType.toString(), "2")) {
                // post 请求
                String param = JSON.toJSONString(entity.stream()
                        .collect(Collectors.toMap(
                                p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name"))
                                , p -> ("int".equals(p.getString("eafc_req_param_type")) || "2".equals(p.getString("eafc_req_param_type"))) ? p.getInt("eafc_default_value") : p.getString("eafc_default_value")
                        ))
                        , SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
                // The body maps each input row's name (its ds param name, or its param name when
                // that is blank) to its default value, as an int when the type is "int" or "2" and
                // as text otherwise: rows age/int/30 and city/string/X give {"age":30,"city":"X"}.
                // Tabs from pretty printing become four spaces. Two rows resolving to the same
                // name make toMap throw IllegalStateException.
                params.put("param", param);
                String header = JSON.toJSONString(headerEntity.stream()
                        .collect(Collectors.toMap(
                                p -> p.getString("fpy_req_header_name")
                                , p -> p.getString("fpy_req_header_value")
                        ))
                        , SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
                // Headers are passed only on the POST branch, as a JSON object of name to value.
                params.put("header", header);
            } else {
                // get 请求
                url = url + "?" + entity.stream()
                        .map(p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")) + "=" + p.getString("eafc_default_value"))
                        .collect(Collectors.joining("&"));
            }
        } else {
            // WebService
            Object soapType = this.getModel().getValue("eafc_soap_type");
            // The SOAP body is built from the input rows with values kept as text; namespace and
            // method go through string concatenation, so a null field arrives as the text "null".
            params.put("soapType", soapType);
            params.put("namespace", this.getModel().getValue("eafc_ws_namespace"));
            params.put("method", this.getModel().getValue("eafc_ws_method"));
            params.put("soapAction", this.getModel().getValue("eafc_soap_action"));
            Map<String, Object> paramMap = entity.stream()
                    .collect(Collectors.toMap(p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")), p -> p.getString("eafc_default_value")));
            params.put("param", XmlUtils.getSoapXml(paramMap, soapType + "", this.getModel().getValue("eafc_ws_namespace") + "", this.getModel().getValue("eafc_ws_method") + ""));
        }
        // The url is stored last because the GET branch appends the query string to it.
        params.put("url", url);
        // dsType carries the type's number, which the dialog uses to pick how a response is read.
        params.put("dsType", ((DynamicObject) this.getModel().getValue("eafc_im_dstype")).getString("number"));
        // The dialog fills "{{name}}" templates from the system's auth variables (its cached token).
        params.put("authVars", JSON.toJSONString(ConnectorAuthTokenService.getInstance().getAuthVariables(system.getPkValue(), null)));
        return params;
    }

}
