/*
 * Builds a field-mapping table for a chosen business type: when the business type changes, it
 * reads the bill form that type points to and writes one entry row per header field of that form.
 * The business type lookup is limited by an F7 filter registered at startup, and each row records
 * the field key, its display name and a coarse type.
 */
package kd.eafc.collect.formplugin.transfer;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;

public class AWSTransferCustomBillFieldRelationPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control control = this.getView().getControl("fpy_businesstype");
        // The listener is added only when the control is a base-data field, so a missing or
        // differently typed control is skipped without error.
        if(control instanceof BasedataEdit){
            BasedataEdit billTypeControl = (BasedataEdit) control;
            billTypeControl.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The lookup lists only business types whose code is above 500.
        evt.getCustomQFilters().add(new QFilter("eafc_businesstype", ">", 500));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("fpy_businesstype".equals(fieldKey)) {
            // Only the first change is read, which covers a single-row header field edit.
            ChangeData data = e.getChangeSet()[0];
            DynamicObject dynamicObject = (DynamicObject) data.getNewValue();
            // 业务类型被清空时不处理
            if (dynamicObject == null) {
                return;
            }
            // 单据类型实体标识
            DynamicObject businessType = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "eafc_business_type");
            // The business type record holds the form id of its bill, and that form's metadata
            // supplies the fields to map.
            String formId = businessType.getString("eafc_billid");
            // 单据类型元数据
            MainEntityType businessTypeEntityType = EntityMetadataCache.getDataEntityType(formId);
            DataEntityPropertyCollection props = businessTypeEntityType.getProperties();
            // 属性过滤 关联字段
            List<IDataEntityProperty> collect = props.stream().filter(
                    prop -> !(prop instanceof EntryProp) && StringUtil.isNotEmpty(prop.getDisplayName())
            ).collect(Collectors.toList());
            // 清除子表数据
            this.getModel().deleteEntryData("fpy_entryentity");
            // 批量新增行
            int[] entryIndex = getModel().batchCreateNewEntryRow("fpy_entryentity", collect.size());
            for (int i = 0; i < collect.size(); i++) {
                IDataEntityProperty prop = collect.get(i);
                // 结构化字段标识
                this.getModel().setValue("fpy_xhfield", prop.getName(), entryIndex[i]);
                // 结构化字段描述
                this.getModel().setValue("fpy_xhfielddesc", prop.getDisplayName(), entryIndex[i]);
                // 结构化字段类型
                this.getModel().setValue("fpy_xhfieldtype", prop instanceof DateTimeProp ?
                        "date" : prop instanceof DecimalProp ? "decimal" : "string", entryIndex[i]);
            }
        }
    }
}
