/*
 * Subclasses list control keys and get click listeners on them at registration. Each new record
 * then gets a default archive organisation drawn from the organisations the view permission
 * allows.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.eafc.common.util.PageUtils;

/**
 * 单据插件公共基类：注册子类声明的自定义监听控件，新建数据时的默认档案组织。
 */
public abstract class AbstractCommonBillPlugin extends AbstractBillPlugIn {

    /**
     * 需要由本基类注册点击监听的控件（按钮、工具栏）标识。
     */
    protected abstract List<String> getListenerCustomKeys();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        // A null or empty list registers nothing.
        if (keys != null && !keys.isEmpty()) {
            String[] controlKeys = keys.toArray(new String[0]);
            // Each key gets both a click and an item click listener, so it works whether it is a
            // button or a toolbar.
            this.addClickListeners(controlKeys);
            this.addItemClickListeners(controlKeys);
        }
    }

    /**
     * 新建数据后设置默认档案组织，同表单插件公共基类。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The permitted organisations are looked up for this view's app and entity with the view
        // permission item, then passed to the shared form-plugin helper.
        AbstractCommonFormPlugin.setDefaultArcOrg(this.getModel(), showParameter,
                PageUtils.hasPermOrgIds(showParameter.getAppId(), this.getView().getEntityId(), AbstractCommonFormPlugin.PERM_ITEM_VIEW));
    }
}
