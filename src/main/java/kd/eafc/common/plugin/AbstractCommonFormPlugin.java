/*
 * Base class for this module's form plugins. It registers click and item-click listeners for the
 * keys a subclass lists, fills defaults when a new record is created, and reports which archive
 * organizations the user may view. Opening forms steer it through custom parameters: a book type
 * id, a focus organization and an alternative permission entity. afterCreateNewData sets the book
 * type first, then computes the permitted organizations through PermCollection, passing this
 * plugin as the IHasPermControl, and hands them to setDefaultArcOrg. Subclasses toggle the
 * changeDataListener flag around values they set in code.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.interfaces.IHasPermControl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 表单插件公共基类：自定义监听控件的注册、当前用户有权限的档案组织，以及新建数据时的默认档案组织。
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin implements IHasPermControl {

    /** 打开方传入的权限实体：按该实体校验组织权限（缺省为本表单的实体）。 */
    public static final String HAS_RIGHT_PERM_ENTITY = "HAS_RIGHT_PERM_ENTITY";

    /** 打开方传入的聚焦组织：新建数据时作为默认档案组织（须在有权限的组织内）。 */
    public static final String NEW_FORM_FOCUS_ORG = "NEW_FORM_FOCUS_ORG";

    /** 权限项：查看。 */
    protected static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** 档案组织字段。 */
    protected static final String ARC_ORG_FIELD = "eafc_arcorg";

    /**
     * Entity number used to load the chosen archive organization; it differs from the field key
     * ARC_ORG_FIELD.
     */
    private static final String ARC_ORG_ENTITY = "eafc_arc_org";

    /** 账簿字段；打开方以“账簿字段.id”传入账簿（0 为未传）。 */
    private static final String BOOK_TYPE_FIELD = "eafc_book_type";

    /** 为 false 时，子类在代码赋值期间跳过值更新的联动处理。 */
    private boolean changeDataListener = true;

    /**
     * 需要由本基类注册点击监听的控件（按钮、工具栏）标识。
     */
    protected abstract List<String> getListenerCustomKeys();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        if (keys != null && !keys.isEmpty()) {
            // Both listener kinds get the same keys, so a key may name a plain button or a
            // toolbar; a null or empty list registers nothing.
            String[] controlKeys = keys.toArray(new String[0]);
            this.addClickListeners(controlKeys);
            this.addItemClickListeners(controlKeys);
        }
    }

    /**
     * 新建数据后设置默认值：先取打开方传入的账簿（不触发联动，档案组织的联动要用到它），再设默认档案组织。
     * 档案组织仅作用于带档案组织字段的表单，或打开方传入了聚焦组织的表单。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The parameter key is the field key plus ".id". A null or 0 result leaves the book type
        // unset, and so does a form without that field.
        Long bookTypeId = StringUtil.safeParseLong(showParameter.getCustomParam(BOOK_TYPE_FIELD + ".id"));
        if (bookTypeId != null && bookTypeId != 0L && this.getModel().getProperty(BOOK_TYPE_FIELD) != null) {
            this.getModel().beginInit();
            // The field key also serves as the entity number passed to loadSingle.
            this.getModel().setValue(BOOK_TYPE_FIELD, BusinessDataServiceHelper.loadSingle(bookTypeId, BOOK_TYPE_FIELD));
            this.getModel().endInit();
        }
        boolean hasOrgField = this.getModel().getProperty(ARC_ORG_FIELD) != null;
        // When the form has neither the org field nor a focus org parameter, no default is
        // computed and the permission lookup is skipped.
        if (!hasOrgField && !showParameter.getCustomParams().containsKey(NEW_FORM_FOCUS_ORG)) {
            return;
        }
        // true forces the permitted organizations to be recomputed instead of read from the page
        // cache.
        setDefaultArcOrg(this.getModel(), showParameter, PermCollection.getInstance(this.getPageCache(), this, true).getPermOrgResult());
    }

    /**
     * 新建数据的默认档案组织：打开方传入的聚焦组织有权限时用它，否则用有权限组织中的默认组织。
     */
    static void setDefaultArcOrg(IDataModel model, FormShowParameter showParameter, HasEafcPermOrgResult permOrgResult) {
        List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
        Long focusOrgId = StringUtil.safeParseLong(showParameter.getCustomParam(NEW_FORM_FOCUS_ORG));
        Long orgId = null;
        // Example: focus 100 with permitted [200, 300] and no default org falls through to the
        // first permitted id, 200; a focus of 300 would be used as is.
        if (focusOrgId != null && permOrgIds.contains(focusOrgId)) {
            orgId = focusOrgId;
        } else if (permOrgResult.getDefaultOrg() != null) {
            orgId = permOrgResult.getDefaultOrg().getLong("id");
        } else if (!permOrgIds.isEmpty()) {
            orgId = permOrgIds.get(0);
        }
        // When no organization qualifies, the field keeps whatever value it already had.
        if (orgId != null) {
            DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(orgId, ARC_ORG_ENTITY);
            model.setValue(ARC_ORG_FIELD, arcOrg);
        }
    }

    /**
     * 当前用户在本表单（或打开方指定的权限实体）上有查看权限的档案组织。
     *
     * @param refresh true 时重新计算，否则优先取页面缓存
     */
    protected List<Long> getPermOrgIds(boolean refresh) {
        return PermCollection.getInstance(this.getPageCache(), this, refresh).getPermOrgResult().getHasPermOrgs();
    }

    @Override
    public HasEafcPermOrgResult getHasEafcPermOrgResult() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String permEntity = showParameter.getCustomParam(HAS_RIGHT_PERM_ENTITY);
        // A blank parameter falls back to this view's own entity, so a page opened without the
        // parameter checks its own permission.
        if (StringUtil.isBlank(permEntity)) {
            permEntity = this.getView().getEntityId();
        }
        return PageUtils.hasPermOrgIds(showParameter.getAppId(), permEntity, PERM_ITEM_VIEW);
    }

    protected boolean isChangeDataListener() {
        return changeDataListener;
    }

    protected void setIsChangeDataListener(boolean changeDataListener) {
        this.changeDataListener = changeDataListener;
    }
}
