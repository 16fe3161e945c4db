/*
 * Helpers shared by list plugins. Each one casts the view to IListView, so they only work on list
 * pages, and reads the selection, the focus row, the entity id or the default permitted
 * organization. clearListSetting and getListFieldsControlColumnsKey serve subclasses that rebuild
 * list columns and store them under a key for each list.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.eafc.common.util.PageUtils;

/**
 * 列表插件公共基类：子类共用的选中行、焦点行等取数方法。
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {

    /** 列表控件标识 */
    protected static final String BILL_LIST_KEY = "billlistap";

    /**
     * 列表当前勾选的行
     */
    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) this.getView()).getSelectedRows();
    }

    /**
     * 列表当前焦点行的主键
     */
    protected Object getFocusRowPkId() {
        return ((IListView) this.getView()).getFocusRowPkId();
    }

    /**
     * 列表的实体标识
     */
    protected String getEntityId() {
        return ((IListView) this.getView()).getBillFormId();
    }

    /**
     * 当前用户在本列表实体上的默认档案组织（有权限的组织中的默认组织），没有时为 null
     */
    protected DynamicObject getPermOrg() {
        return PageUtils.getPermOrg(this.getView());
    }

    /**
     * 清空列表控件的列设置，之后由子类按业务/档案字段重新生成
     */
    protected void clearListSetting() {
        BillList billList = this.getControl(BILL_LIST_KEY);
        // A list without the billlistap control is left alone.
        if (billList != null) {
            billList.setListFieldsControlColumns(new ArrayList<>());
        }
    }

    /**
     * 当前用户本列表列设置的保存键：列表实体加列表表单
     */
    protected String getListFieldsControlColumnsKey() {
        IListView listView = (IListView) this.getView();
        // Example: entity a shown in list form b gives listFieldsControlColumns_a_b.
        return "listFieldsControlColumns_" + listView.getBillFormId() + "_" + listView.getFormId();
    }
}
