// Stand-in of the host platform's list view interface.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    Object getFocusRowPkId();

    String getBillFormId();

    String getListName();

    void clearSelection();

    /** The list's model: the entity it shows. */
    default IListModel getListModel() {
        return this::getBillFormId;
    }

    /** The values of the list's filter panel. */
    kd.bos.entity.filter.ControlFilters getControlFilters();
}
