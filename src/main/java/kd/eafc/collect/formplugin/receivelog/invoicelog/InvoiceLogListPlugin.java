/*
 * Cancels the list's default hyperlink handling and, when the clicked column is eafc_request_no,
 * opens the eafc_invoice_dialog form as a modal window, passing the focused row's primary key as
 * the custom parameter pkId.
 */
package kd.eafc.collect.formplugin.receivelog.invoicelog;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class InvoiceLogListPlugin extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // 取消默认的超链接点击行为
        e.setCancel(true);

        // 获取所选行的数据
        Object focusRowPkId = getFocusRowPkId();
        // The key goes through its string form, so it must be a numeric value that fits in a long.
        Long colId = Long.parseLong(focusRowPkId.toString());
        // 获取当前点击的字段
        String fieldName = e.getFieldName();
        if ("eafc_request_no".equals(fieldName)) {
            openForm(colId);
        }
    }

    private void openForm(Long id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_invoice_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pkId", id);
        this.getView().showForm(parameter);
    }
}
