/*
 * Lists project execution sub-log records. When opened with a "logId" custom parameter, it
 * restricts the rows to that log and sorts them newest first. After the "viewfulldata" or
 * "viewdesc" operation, it opens a modal form for the first successfully processed row's primary
 * key: a request view for the first, a description viewer for the second.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * @desc: eafc_im_proj_exec_sub_log 列表
 */
public class ProjectExeSubLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object logId = customParams.get("logId");
        // Without a logId parameter no filter or ordering is added, so the list shows all sub-log
        // rows in the default order.
        if (logId != null) {
            e.getQFilters().add(new QFilter("eafc_pro_logid", QCP.equals, logId));
            e.setOrderBy("createtime desc");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "viewfulldata":
                // Only the first successful primary key is used, so with several rows selected
                // only one view opens; the type value 3 is passed to the request view unchanged.
                openRequestView(args.getOperationResult().getSuccessPkIds().get(0), 3);
                break;
            case "viewdesc":
                openDescView(args.getOperationResult().getSuccessPkIds().get(0));
                break;
            default:
                break;
        }
    }

    private void openRequestView(Object id, int type) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eafc_im_ds_request_view");
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("type", type);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        getView().showForm(fsp);
    }

    private void openDescView(Object id) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fpy_view_log_desc");
        fsp.setCustomParam("id", id);
        // The entity name and field key travel as custom parameters next to the id, so the viewer
        // form receives which entity and field the id refers to.
        fsp.setCustomParam("entityName", "eafc_im_proj_exec_sub_log");
        fsp.setCustomParam("selectField", "fpy_desc_tag");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        getView().showForm(fsp);
    }
}
