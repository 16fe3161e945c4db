/*
 * When the form opens, queries one row by id from the entity named in entityName and shows its
 * selectField value in fpy_desc.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档查看文件描述
 */
public class ViewDetailLogDescFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        String entityName = (String)formShowParameter.getCustomParam("entityName");
        String selectField = (String)formShowParameter.getCustomParam("selectField");

        // All three values come from the caller's custom parameters; selectField names both the
        // queried column and the value read back.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName,selectField,new QFilter[]{new QFilter("id","=",id)});
        this.getModel().setValue("fpy_desc",dynamicObject.getString(selectField));
    }
}
