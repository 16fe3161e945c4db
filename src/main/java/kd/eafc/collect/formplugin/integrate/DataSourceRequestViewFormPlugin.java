/*
 * Shows the full text of one log entry. The opener passes a record id and a type: type 1 or 2
 * reads the request parameters or the result of a data source request log, and any other type
 * reads the data JSON of a project execution sub-log. The title follows the type, and the text is
 * pretty-printed when it is a JSON object.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;

public class DataSourceRequestViewFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        // type must be present and hold an integer, because it is cast to int.
        int type = (int) formShowParameter.getCustomParam("type");
        String jsonStr;
        if (type == 1 || type == 2) {
            // 请求参数、请求结果
            this.getView().setFormTitle(new LocaleString(type == 1 ? ResManager.loadKDString("查看完整请求参数","DataSourceRequestViewFormPlugin_0",  "eafc-collect") : ResManager.loadKDString("查看完整请求结果","DataSourceRequestViewFormPlugin_1",  "eafc-collect")));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_im_ds_request_log");
            jsonStr = dynamicObject.getString(type == 1 ? "eafc_request_param_tag" : "eafc_request_result_tag");
        } else {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("查看完整数据","DataSourceRequestViewFormPlugin_2",  "eafc-collect")));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_im_proj_exec_sub_log");
            jsonStr = dynamicObject.getString("eafc_data_json_tag");

        }
        // 设置字段数据，并格式化
        this.getModel().setValue("eafc_full_text", this.formatJson(jsonStr));
    }

    /**
     * 根据需要格式化 json 数据
     *
     * @param result 参数或结果
     * @return String
     */
    private String formatJson(String result) {
        if (StringUtil.isBlank(result)) {
            return "";
        }
        // Only text that starts with { and ends with } is parsed and reformatted with four-space
        // indents; JSON arrays and other text come back unchanged, and blank or null text becomes
        // an empty string.
        if (result.startsWith("{") && result.endsWith("}")) {
            return JSON.toJSONString(JSON.parseObject(result)
                    , SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        } else {
            return result;
        }
    }

}
