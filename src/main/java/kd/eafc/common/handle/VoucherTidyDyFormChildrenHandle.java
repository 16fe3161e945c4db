/*
 * Ties the tab handling to the archive tidy form. A list counts as run from that form when
 * CUS_TYPE names VoucherTidyDyForm and FILTER_UNIQUE_ID_CACHE names a tab that the TIDY_MENU
 * category helper can find; that tab then drives the inherited filter handling. The static
 * getIsRun lets a plugin check a show parameter before any handle exists.
 */
package kd.eafc.common.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 整理归档（左树右页签）表单中内嵌的文件、案卷列表的处理。
 */
public class VoucherTidyDyFormChildrenHandle extends TreeTabChildrenHandle {

    public VoucherTidyDyFormChildrenHandle(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * 列表是否由整理归档表单在页签中打开：打开方为整理归档表单，且传入的页签名称能找到页签
     */
    public static boolean getIsRun(FormShowParameter showParameter) {
        return showParameter != null
                && BillTypeEnum.VoucherTidyDyForm.getName().equals(showParameter.getCustomParam(CUS_TYPE))
                && getTip(showParameter) != null;
    }

    private static TidyMenuTreeCategoryDto getTip(FormShowParameter showParameter) {
        // A blank tab name gives no tab, so getIsRun is false.
        String uniqueId = showParameter.getCustomParam(FILTER_UNIQUE_ID_CACHE);
        if (StringUtil.isBlank(uniqueId)) {
            return null;
        }
        return new TidyMenuTreeCategoryHelper(TidyMenuTreeCategoryHelper.TIDY_MENU).getTidyMenuTreeTipEnumByName(uniqueId);
    }

    /** 页签列表在打开前无需处理（页签标题等由整理归档表单设置） */
    public static void preOpenForm(PreOpenFormEventArgs e) {
    }

    /** 页签列表在视图设置时无需处理 */
    public static void setView(IFormView formView) {
    }

    @Override
    public boolean getIsRun() {
        return getIsRun(view.getFormShowParameter());
    }

    @Override
    public TidyMenuTreeCategoryDto getVoucherTidyTipEnum() {
        // getIsRun already looks the tab up once, and getTip looks it up again to return it. The
        // result is null when the list is not in a tab.
        return getIsRun() ? getTip(view.getFormShowParameter()) : null;
    }
}
