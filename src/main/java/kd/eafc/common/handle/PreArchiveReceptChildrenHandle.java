/*
 * Decides from a list's show parameters whether the pre-archive list is embedded in a parent form
 * and, if so, which tab entry it belongs to. The static getIsRun serves callers that have only the
 * parameters, and the instance overrides apply it to the handle's own view.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 归档接收（左树右页签）表单、盒上下架表单中内嵌的预归档列表的处理。
 */
public class PreArchiveReceptChildrenHandle extends TreeTabChildrenHandle {

    public PreArchiveReceptChildrenHandle(AbstractFormPlugin plugin, IDataModel model) {
        super(plugin.getView(), model);
    }

    /**
     * 列表是否内嵌在上级表单中：盒上下架表单打开，或归档接收表单在页签中打开（传入的页签名称能找到页签）
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        if (showParameter == null) {
            return false;
        }
        Object cusType = showParameter.getCustomParam(CUS_TYPE);
        // Opening from the box on/off form is enough on its own. The tree-tab form also needs a
        // tab name that resolves to a known tab, so a blank or unknown name means the list is not
        // embedded. A CUS_TYPE that is not one of these strings never matches.
        return BillTypeEnum.BoxOnOffForm.getName().equals(cusType)
                || (BillTypeEnum.VoucherTidyDyForm.getName().equals(cusType) && getTip(showParameter) != null);
    }

    private static TidyMenuTreeCategoryDto getTip(FormShowParameter showParameter) {
        String uniqueId = showParameter.getCustomParam(FILTER_UNIQUE_ID_CACHE);
        return StringUtil.isBlank(uniqueId) ? null : TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
    }

    /** 内嵌列表在打开前无需处理（标题等由上级表单设置） */
    public static void preOpenForm(PreOpenFormEventArgs e) {
    }

    /** 内嵌列表在视图设置时无需处理 */
    public static void setView(IFormView formView) {
    }

    @Override
    public boolean getIsRun() {
        return getIsRun(view.getFormShowParameter());
    }

    @Override
    public TidyMenuTreeCategoryDto getVoucherTidyTipEnum() {
        // Null when the list is not embedded. It can also be null for a box on/off opening that
        // passed no tab name.
        return getIsRun() ? getTip(view.getFormShowParameter()) : null;
    }
}
