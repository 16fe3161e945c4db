/*
 * Popup form for marking a voucher with a type and a message. Before binding, it sets a localized
 * title and prefills the radio group and text field from the caller's PARAMS_TYPE and PARAMS_MSG.
 * Clicking "btnok" maps the radio value back to a type text and returns the type and message to
 * the parent as JSON, then closes the popup.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class VoucherMaskPopFormPlugin extends AbstractFormPlugin {

    public final static String PARAMS_TYPE = "PARAMS_TYPE";
    public final static String PARAMS_MSG= "PARAMS_MSG";
    public final static String PARAMS_MASK_ID= "PARAMS_MASK_ID";


    /**
     *  表单绑定数据前调用
     **/
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LocaleString localeString  = new LocaleString();
        // Both Chinese locales take the same resource string, while English uses the fixed "Mask".
        localeString.setLocaleValue_zh_CN(ResManager.loadKDString("标记", "VoucherMaskPopFormPlugin_0", "eafc-collect"));
        localeString.setLocaleValue_zh_TW(ResManager.loadKDString("标记", "VoucherMaskPopFormPlugin_0", "eafc-collect"));
        localeString.setLocaleValue_en( "Mask");
        //设置表单标题（窗口标题）
        this.getView().setFormTitle(localeString);
        DynamicObject dataEntity = getModel().getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String msg = (String) formShowParameter.getCustomParam(PARAMS_MSG);
        String type = (String) formShowParameter.getCustomParam(PARAMS_TYPE);

        // The incoming type is matched against the localized text, so the caller must pass the
        // same resource string. A type that matches neither leaves the radio group at its default.
        if (ResManager.loadKDString("文件缺失", "VoucherMaskPopFormPlugin_1", "eafc-collect").equals(type)) {
            dataEntity.set("eafc_radiogroupfield", "1");
        } else if (ResManager.loadKDString("其他", "VoucherMaskPopFormPlugin_2", "eafc-collect").equals(type)) {
            dataEntity.set("eafc_radiogroupfield", "2");
        }
        // A blank message leaves the text field as it is.
        if (StringUtils.isNotBlank(msg)) {
            dataEntity.set("eafc_textfield", msg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click listener is registered only on "btnok", so click is reached from that button
        // here.
        Button btnok =this.getControl("btnok");
        btnok.addClickListener(this);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control)source;
            String key = control.getKey();
            if ("btnok".equals(key)) {
                Object eafcRadiogroupfield = this.getModel().getValue("eafc_radiogroupfield");
                String type=null;
                String msg= (String) this.getModel().getValue("eafc_textfield");
                // Any radio value other than "1", including null, is returned as the "其他" type.
                if ("1".equals(eafcRadiogroupfield)) {
                    type = ResManager.loadKDString("文件缺失", "VoucherMaskPopFormPlugin_1", "eafc-collect");
                } else {
                    type = ResManager.loadKDString("其他", "VoucherMaskPopFormPlugin_2", "eafc-collect");
                }

                JSONObject jsonObject = new JSONObject();
                // The JSON keys equal the PARAMS_TYPE and PARAMS_MSG constants, so the parent can
                // read the result with the same names it used to open the popup.
                jsonObject.put("PARAMS_TYPE", type);
                jsonObject.put("PARAMS_MSG", msg);
                this.getView().returnDataToParent(jsonObject);
                // The data is returned before closing so the parent receives it along with the
                // close.
                this.getView().close();
            } else if ("btncancel".equals(key)) {

            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Only delegates to the base class, adding no close checks.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

}
