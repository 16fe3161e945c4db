/*
 * List plugin for relation tasks. Clicking the fpy_task_no hyperlink opens the fpy_relation_log
 * list in a new main tab, filtered to that task number. The view_result operation opens, as a
 * modal, the eafc_import_log record whose eafc_batchnum equals the task number. packageData hides
 * every operation-column item on rows whose eafc_type is not "1". Each navigation path reloads the
 * selected fpy_relation_task row by primary key and stops silently if it is no longer found.
 */
package kd.eafc.collect.formplugin.relation;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

public class RelationTaskListPlugin extends AbstractCommonListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if ("fpy_task_no".equals(fieldName)) {
            ListSelectedRow currentRow = ((ListView) getView()).getCurrentSelectedRowInfo();
            // Only checks that the task still exists; openLogListPage loads it again itself.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "fpy_relation_task");
            if(dynamicObject==null){
                return;
            }

            this.openLogListPage();
            // Cancelling prevents the framework's default hyperlink handling, so only the log list
            // opens.
            args.setCancel(true);
        }
    }

    private void openLogListPage(){
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "fpy_relation_task");
        if (dynamicObject == null) {
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_relation_log");
        ListFilterParameter listFilterParameter=new ListFilterParameter();
        // Filters the log list to rows whose fpy_task_no equals the selected task's number.
        listFilterParameter.setFilter(new QFilter("fpy_task_no", "=",dynamicObject.getString("fpy_task_no")));
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * Loads only ids of import logs whose batch number is the task number. The first match opens
     * as a modal, and no match shows a tip instead.
     */
    private void openImportLogListPage(String taskId) {
        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_import_log", "id", new QFilter("eafc_batchnum", "=", taskId).toArray());
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_import_log");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (load != null && load.length > 0) {
            parameter.setPkId(load[0].getPkValue());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到导入日志！", "RelationTaskListPlugin_1", "eafc-collect"));
            return;
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if(e.getSource() instanceof ListOperationColumnDesc){
            DynamicObject rowData=e.getRowData();
            String columnKey=((ListOperationColumnDesc) e.getSource()).getKey();
            List<OperationColItem> operationColItems=(List<OperationColItem>) e.getFormatValue();
            if(StringUtils.equals("fpy_listoperationcolumnap",columnKey)){
                String billType=rowData.getString("eafc_type");
                for (OperationColItem item : operationColItems) {
                    if(!"1".equals(billType)){
                        item.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        // view_result opens the import log for the selected task's number; a task that no longer
        // loads does nothing.
        if ("view_result".equals(key)) {
            ListSelectedRow currentRow = ((ListView) getView()).getCurrentSelectedRowInfo();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "fpy_relation_task");
            if (dynamicObject == null) {
                return;
            }
            this.openImportLogListPage(dynamicObject.getString("fpy_task_no"));
        }
    }
}
