/*
 * Opens the inspection-detail dialog for an archive list row after loading the row to decide
 * whether there is anything to show. The dialog gets the detail id, the row key and the calling
 * page id as custom parameters, and the form named by INSPECT_DETAIL_TIPS reads its data from
 * them.
 */
package kd.eafc.common.util.formshow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opening the shared dialogs of the archive lists.
 */
public class FormShowUtil {

    /** The dialog that shows one inspection detail. */
    public static final String INSPECT_DETAIL_TIPS = "eafc_inspect_detail_tips";

    private FormShowUtil() {
    }

    /**
     * Shows the inspection detail of the record (entity and key) in a modal dialog. A record that
     * is gone gives a tip; one without a detail (it passed inspection) gives a success message.
     */
    public static void showInspectDetailTips(IFormView view, String entityId, Object pkValue) {
        // A null key skips the load and leads to the same not-found tip as a deleted record.
        DynamicObject record = pkValue == null ? null : BusinessDataServiceHelper.loadSingle(pkValue, entityId);
        if (record == null) {
            view.showTipNotification(ResManager.loadKDString("找不到当前单据信息", "FormShowUtil_0", "eafc-common"));
            return;
        }
        long detailId = record.getLong("eafc_inspect_detail");
        // A detail id of 0 means no detail is linked, so no dialog opens.
        if (detailId == 0L) {
            view.showSuccessNotification(ResManager.loadKDString("检测通过单据无详情展示", "FormShowUtil_1", "eafc-common"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(INSPECT_DETAIL_TIPS);
        parameter.setCustomParam("detailId", detailId);
        parameter.setCustomParam("rowId", pkValue);
        parameter.setCustomParam("preListPage", view.getPageId());
        // Only rows of eafc_invoice open the dialog in invoice mode; rows of every other entity
        // are shown as files.
        parameter.setCustomParam("fileType", "eafc_invoice".equals(entityId) ? "invoice" : "file");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
