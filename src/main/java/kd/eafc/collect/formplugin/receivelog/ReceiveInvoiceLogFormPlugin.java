/*
 * Fills a read-only form with one invoice interaction log record. When new data is created, the
 * form reads the "pkId" custom parameter, queries that record from eafc_invoice_log through
 * LogORM, and copies the source system, URL, status code, error, parameters and result into the
 * model.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 资料接收-接收日志-查看交互参数
 *
 */
public class ReceiveInvoiceLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //获取传递的日志id,查询交互记录并初始化页面
        Object pkId = formShowParameter.getCustomParam("pkId");
        // pkId is converted through its string form, so a missing or non-numeric value fails here.
        DynamicObject logObj = QueryLog(Long.parseLong(pkId.toString()));
        initForm(logObj);
    }

    /**
     * 根据id查询交互记录
     * @param id 交互记录id
     * @return 交互记录单据
     */
    private DynamicObject QueryLog(long id) {
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("id","=",id);
        // Only the first returned record is used.
        return (DynamicObject)logORM.query("eafc_invoice_log",
                "id,username,opname,opdesc,opdate,eafc_request_no,eafc_archive_type,eafc_params,eafc_status,eafc_error_info,eafc_batch_num,eafc_arcorg,eafc_source_system,eafc_request_url,eafc_status_code,eafc_request_result,eafc_request_result_tag", new QFilter[] { qFilter },
                1, 0).get(0);
    }

    /**
     * 初始化页面数据
     * @param logObj 单据对象
     */
    private void initForm(DynamicObject logObj){
        IDataModel model = this.getModel();
        model.setValue("eafc_source_system",logObj.getString("eafc_source_system"));
        model.setValue("eafc_request_url",logObj.getString("eafc_request_url"));
        model.setValue("eafc_status_code",logObj.getString("eafc_status_code"));
        model.setValue("eafc_error_info",logObj.getString("eafc_error_info"));
        model.setValue("eafc_params",logObj.getString("eafc_params"));
        // The form's result field is filled from the _tag column, not from eafc_request_result.
        model.setValue("eafc_request_result",logObj.getString("eafc_request_result_tag"));

    }
}
