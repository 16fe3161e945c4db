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
}
