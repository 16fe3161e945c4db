/*
 * Limits a list embedded in the box shelving form to files that have a box. The opener's CUS_TYPE
 * parameter identifies the form, and setFilter adds the box filter only when it matches, so lists
 * opened elsewhere are left unfiltered.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.enums.BillTypeEnum;

/**
 * 盒上下架表单中内嵌的案卷列表的处理：只列出已装盒的案卷。
 */
public class ShelfOnOffFormChildrenHandle {

    private final IFormView view;

    public ShelfOnOffFormChildrenHandle(IFormView view, IDataModel model) {
        this.view = view;
    }

    /**
     * 列表是否由盒上下架表单打开
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        return showParameter != null
                && BillTypeEnum.BoxOnOffForm.getName().equals(showParameter.getCustomParam(TreeTabChildrenHandle.CUS_TYPE));
    }

    /**
     * 只列出已装盒（关联了档案盒）的案卷
     */
    public void setFilter(SetFilterEvent e) {
        if (getIsRun(view.getFormShowParameter())) {
            // Files whose eafc_box is 0 drop out, because the filter needs a value above zero.
            e.addCustomQFilter(new QFilter("eafc_box", ">", 0L));
        }
    }
}
