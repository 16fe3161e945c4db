/*
 * Cancels the list's default hyperlink handling and, for the eafc_request_no column, opens the
 * eafc_invoice_layout form modally in view status. The focused row's key is set as that form's
 * record key rather than passed as a custom parameter.
 */
package kd.eafc.collect.formplugin.receivelog.invoicelog;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class ReceiveInvoiceLogListPlugin extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // Cancelling before the field check suppresses the default link behaviour for every
        // column, including ones not handled below.
        e.setCancel(true);

        Object focusRowPkId = getFocusRowPkId();
        Long colId = Long.parseLong(focusRowPkId.toString());
        String fieldName = e.getFieldName();
        if ("eafc_request_no".equals(fieldName)) {
            openForm(colId);
        }
    }

    private void openForm(Long id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eafc_invoice_layout");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(id);
        this.getView().showForm(showParameter);
    }
}
