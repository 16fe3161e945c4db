/*
 * When this form closes, its parent view is closed too and the parent's pending actions are sent
 * along with the reply.
 */
package kd.eafc.collect.formplugin.transfer;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TransferReceiveDirClosePlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        if(parentView != null) {
            parentView.invokeOperation("close");
            // The parent's close command is sent with this form's response, so the parent closes
            // in the same round trip.
            this.getView().sendFormAction(parentView);
        }
    }
}
