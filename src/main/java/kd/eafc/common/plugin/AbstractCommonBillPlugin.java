package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 单据插件公共基类：注册子类声明的自定义监听控件。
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
        if (keys != null && !keys.isEmpty()) {
            String[] controlKeys = keys.toArray(new String[0]);
            this.addClickListeners(controlKeys);
            this.addItemClickListeners(controlKeys);
        }
    }
}
