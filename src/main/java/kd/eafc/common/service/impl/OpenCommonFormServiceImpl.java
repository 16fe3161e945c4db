/*
 * Opens, as a modal view-only form on the calling plugin's view, the object referenced by an
 * archive's shelf-location field. A null archive or an empty field opens nothing.
 */
package kd.eafc.common.service.impl;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.OpenCommonFormService;

/**
 * 打开公共表单。
 */
public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    private static final String SHELF_LOCATION_FIELD = "eafc_shelf_location_obj";

    /**
     * 以查看状态弹出档案所在的架位（档案的存放位置字段所引用的对象）；没有存放位置时不打开
     */
    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveObj) {
        DynamicObject shelfLocation = archiveObj == null ? null : archiveObj.getDynamicObject(SHELF_LOCATION_FIELD);
        if (shelfLocation == null) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // The form id is the entity name of the referenced object, so the form follows whatever
        // entity the field points to.
        showParameter.setFormId(shelfLocation.getDataEntityType().getName());
        showParameter.setPkId(shelfLocation.getPkValue());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
