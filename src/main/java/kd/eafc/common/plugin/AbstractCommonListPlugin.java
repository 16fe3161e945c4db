package kd.eafc.common.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件公共基类：子类共用的选中行、焦点行等取数方法。
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {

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
}
