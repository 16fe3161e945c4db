/*
 * Backs the edit form for a data-access content type. Changing the business type rebuilds the
 * parameter entry from the outbound parameters of the eafc_im_dstype record numbered "2" that
 * belong to that type, and clears the print template. The template picker requires a business type
 * and shows only templates whose bill form number matches that type's eafc_billid. Before save,
 * the plugin checks the main-file and attachment archive types and the fields each one needs.
 * After binding, both archive types default to "1" when empty.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 接入内容类型数据保存页面插件
 */
public class ContentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit printEdit = this.getControl("eafc_printtpl_new");
        // There is no null check here, so the form must contain this control; this listener is
        // what makes beforeF7Select run for the template field.
        printEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "eafc_business_type")) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change is read, so the new value is a single business type or null.
            DynamicObject newValue = ((DynamicObject) changeData[0].getNewValue());
            // 校验业务类型是否在对应接入外网配置表中存在记录，存在时找出外网接入参数的名称定义，并且将这些参数值带到“接口参数设置”中去。这里用BD代码查询即可
            QFilter qFilter = new QFilter("number", "=", "2");
            DynamicObject dstype = BusinessDataServiceHelper.loadSingleFromCache("eafc_im_dstype",
                    EafcUtil.getAllFieldSql("eafc_im_dstype"), qFilter.toArray());
            // The entry is cleared before refilling, so switching type discards any rows entered
            // by hand.
            this.getModel().deleteEntryData("eafc_entryentity");
            // 筛选当前业务类型的外网接入参数
            List<DynamicObject> params = dstype.getDynamicObjectCollection("eafc_entryentity_out")
                    .stream().filter(param-> newValue != null && param.getDynamicObject("eafc_res_businesstype").getLong("id") == newValue.getLong("id"))
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(params)){
                // The returned indexes pair the i-th parameter with the i-th new row, for example
                // 3 parameters give 3 rows, filled at index[0] to index[2].
                int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", params.size());
                int i = 0;
                for (DynamicObject param : params) {
                    this.getModel().setValue("eafc_res_param_name", param.get("eafc_res_param_name"), index[i]);
                    this.getModel().setValue("eafc_res_param_type", param.get("eafc_res_param_type"), index[i]);
                    this.getModel().setValue("eafc_res_param_desc", param.get("eafc_res_param_desc"), index[i]);
                    this.getModel().setValue("eafc_res_param_need", param.get("eafc_res_param_need"), index[i]);
                    // Every copied row is marked with sysset 1.
                    this.getModel().setValue("eafc_res_param_sysset", 1, index[i]);
                    i++;
                }
            }
            // The template filter depends on the business type, so a template chosen for the old
            // type is cleared.
            if(this.getModel().getValue("eafc_printtpl_new")!=null){
                this.getModel().setValue("eafc_printtpl_new", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("save".equals(operateKey)) {
            // 主文件归档方式为“直接/远程存储”时，文件服务器不允许为空。
            Object type = this.getModel().getValue("eafc_file_archivetype");
            if(StringUtil.isEmpty(type)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择主文件归档方式", "ContentFormPlugin_0", "eafc-collect"));
                args.setCancel(true);
            } else if (StringUtil.equals(type.toString(), "2") && this.getModel().getValue("eafc_printtpl_new")==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择套打模板", "ContentFormPlugin_1", "eafc-collect"));
                args.setCancel(true);
            }else if (StringUtil.equals(type.toString(), "3") && this.getModel().getValue("eafc_fs")==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择主文件文件服务器", "ContentFormPlugin_2", "eafc-collect"));
                args.setCancel(true);
            }
            // 附件归档方式为“直接/远程存储”时，文件服务器不允许为空。
            Object appendType = this.getModel().getValue("eafc_append_archivetype");
            if(StringUtil.isEmpty(appendType)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择附件归档方式", "ContentFormPlugin_3", "eafc-collect"));
                args.setCancel(true);
            }else if (StringUtil.equals(appendType.toString(), "3") && this.getModel().getValue("eafc_append_fs")==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择附件文件服务器", "ContentFormPlugin_4", "eafc-collect"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 新增默认值
        Object type = this.getModel().getValue("eafc_file_archivetype");
        // Defaults are set only when empty, so a record that already has values keeps them.
        if (StringUtil.isEmpty(type)) {
            this.getModel().setValue("eafc_file_archivetype", "1");
        }
        Object appendType = this.getModel().getValue("eafc_append_archivetype");
        if (StringUtil.isEmpty(appendType)) {
            this.getModel().setValue("eafc_append_archivetype", "1");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_printtpl_new".equals(key)) {
            //1、当业务类型为空时，提示用户“请选择内容类型”。
            if(this.getModel().getValue("eafc_business_type")==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择内容类型", "ContentFormPlugin_5", "eafc-collect"));
                evt.setCancel(true);
                return;
            }
            DynamicObject queryObj = (DynamicObject)this.getModel().getValue("eafc_business_type");
            // The business type is re-queried by id to read its eafc_billid, which becomes the
            // bill form number the template list must match.
            DynamicObject businessTypeObj = QueryServiceHelper.queryOne("eafc_business_type",
                    "eafc_billid", new QFilter[]{new QFilter("id", QCP.equals, queryObj.get("id"))});
            //2、只显示单据编码与当前业务类型业务单据编码一致的套打模板
            evt.getCustomQFilters().add(new QFilter("billformid.number",QCP.equals,businessTypeObj.get("eafc_billid")));
        }
    }

}
