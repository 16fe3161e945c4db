/*
 * Adjusts the reverse-archive list toolbar to the bill status passed in the billstatus custom
 * parameter, and runs the parent form's close operation when the list closes.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 反归档接收单列表插件
 */
public class ReverseArchiveListPlugin extends AbstractCommonListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // With no status parameter nothing is hidden. VAR_A hides the approval items, VAR_B hides
        // submit and delete, and VAR_C hides all four editing items. Any other value leaves the
        // toolbar unchanged.
        if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_A.getValue())) {
            //隐藏审批按钮
            this.getView().setVisible(false, "tblcheck", "fpy_baritemap", "unsubmit");
        } else if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_B.getValue())) {
            this.getView().setVisible(false, "tblsubmit", "tbldel");
        } else if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_C.getValue())) {
            this.getView().setVisible(false, "tblsubmit", "tbldel", "tblcheck", "unsubmit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = getView().getParentView();
        // Invokes the parent's close operation and sends that action to the client, so the hosting
        // form reacts together with this list.
        parentView.invokeOperation("close");
        getView().sendFormAction(parentView);
    }
}
