/*
 * Backs a dialog that edits rules pairing a source document's fields with a target document's
 * fields through a match relation. Opening is refused unless the caller passes source, target and
 * targetIndex parameters. After new data is created, the two field combos are filled from entity
 * metadata, the relation combo from RelationRuleEnum, and rows are preloaded from the JSON
 * rule_val parameter. Pressing btnok first runs beforeClick, which validates the rows and cancels
 * with a tip on failure, then click, which builds RelationRuleDTO objects and hands them back to
 * the parent with rowNum before closing. Combo values are full field names, and every later lookup
 * matches on those.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationRuleEnum;
import kd.eafc.common.license.LicenseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RelationRuleFormPlugin extends LicenseFormPlugin {

    /**
     * Field names dropped from both field combos; removeUselessField also drops fields whose name
     * is empty.
     */
    private static final Set<String> USELESS_FIELD_NAME=Collections.singleton("billno");

    /**
     * checkIndexData and returnDataToParent call contains on targetIndex without a null check, so
     * refusing to open here is what keeps them from failing.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter sp=e.getFormShowParameter();
        String srcEntityType=(String)sp.getCustomParam("source");
        String tarEntityType=(String)sp.getCustomParam("target");
        String targetIndex=(String)sp.getCustomParam("targetIndex");
        if(srcEntityType==null||tarEntityType==null||targetIndex==null){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("打开表单失败:来源单据或目标单据或目标单据索引不能为空。",
                    "RelationRuleFormPlugin_0", "eafc-collect"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.registerListener(e);
        // Registering btnok is what makes beforeClick and click fire for the OK button.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The tips are loaded before the parameter check, so the label is filled even when source
        // or target is missing.
        loadTips();

        FormShowParameter sp=getView().getFormShowParameter();
        String srcEntityType=(String)sp.getCustomParam("source");
        String tarEntityType=(String)sp.getCustomParam("target");
        if(srcEntityType==null||tarEntityType==null){
            return;
        }

        // 源单据字段
        fillEntityFieldCombo(srcEntityType,"fpy_srcfields");

        // 目标单据字段
        fillEntityFieldCombo(tarEntityType,"fpy_targetfields");

        // 匹配关系
        fillRelationCombo();

        // 自定义规则
        fillOriginData();
    }

    /**
     * Joins four localized hints, each ending in a newline, into the text of label fpy_labelap.
     */
    public void loadTips(){
        StringBuilder sb=new StringBuilder();
        sb.append(ResManager.loadKDString("1、如果来源或者目标单据通过在线归档方式带入了关系id，推荐优先使用该字段进行关联（id" +
                "对应字段：唯一编码）\n","RelationRuleFormPlugin_1","eafc-collect"));
        sb.append(ResManager.loadKDString("2、来源单据与目标单据关联字段中，至少设置一项包含索引字段，且为“等于”关系的条件\n","RelationRuleFormPlugin_2","eafc-collect"));
        sb.append(ResManager.loadKDString("3、关联设置多条规则时，关系为“且”取组合条件进行关联\n","RelationRuleFormPlugin_3","eafc-collect"));
        sb.append(ResManager.loadKDString("4、规则设置中的关联字段必须有值（具体字段是否赋值可查看预归档文件池）\n","RelationRuleFormPlugin_4","eafc-collect"));

        Label label=(Label) this.getControl("fpy_labelap");
        label.setText(sb.toString());
    }

    /**
     * Runs only when beforeClick did not cancel. An empty entry grid shows an error instead of
     * returning data.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control){
            String key=((Control) evt.getSource()).getKey();
            if("btnok".equals(key)) {
                DynamicObjectCollection entryList = this.getModel().getEntryEntity("fpy_entryentity");
                if(entryList.size()>0){
                    returnDataToParent();
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("请至少填写一行数据。"
                            ,"RelationRuleFormPlugin_5","eafc-collect"));
                }
            }
        }
    }

    /**
     * The source is cast to Control without a type check. A non-empty message from checkIndexData
     * is shown as a tip with a 10000 duration argument, and cancelling stops click from running.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String key=((Control)evt.getSource()).getKey();
        if("btnok".equals(key)){
            String tips = this.checkIndexData();
            if(StringUtils.isNotEmpty(tips)){
                this.getView().showTipNotification(tips,10000);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Each combo item shows the field caption and stores the full field name, which
     * findFieldPropName and findFieldPropType later match against.
     */
    private void fillEntityFieldCombo(String entityName,String comboPropName){
        ComboEdit combo = (ComboEdit) this.getControl(comboPropName);
        List<FilterField> fields=this.getEntityFields(entityName);
        removeUselessField(fields);
        List<ComboItem> items=fields.stream().map(o->new ComboItem(o.getCaption(),o.getFullFieldName()))
                .collect(Collectors.toList());
        combo.setComboItems(items);
    }

    /**
     * 删除一些没用的字段，比如billno
     */
    private void removeUselessField(List<FilterField> fields){
        if(CollectionUtils.isEmpty(fields)){
            return;
        }
        // Removes items from the list in place; getEntityFields returns a new list, so the list it
        // came from is not changed.
        fields.removeIf(field->StringUtils.isEmpty(field.getFieldName()) || USELESS_FIELD_NAME.contains(field.getFieldName()));
    }

    /**
     * Keeps only fields whose property alias is not empty. Metadata is read again on each call, so
     * checkIndexData and returnDataToParent rebuild the same list the combos were filled from.
     */
    private List<FilterField> getEntityFields(String entityName){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        return filterFields.stream().filter(o->!o.isFieldPropAliasEmpty()).collect(Collectors.toList());
    }

    private void fillRelationCombo(){
        ComboEdit combo = (ComboEdit) this.getControl("fpy_relation");
        List<ComboItem> comboItems=RelationRuleEnum.transToComboItems();
        combo.setComboItems(comboItems);
    }

    /**
     * 回写自定义规则原值
     */
    private void fillOriginData(){
        FormShowParameter sp=this.getView().getFormShowParameter();
        String configVal=(String)sp.getCustomParam("rule_val");
        List<RelationRuleDTO> configList=null;
        if(StringUtils.isNotEmpty(configVal)){
            // A missing or empty rule_val leaves configList null, and no rows are created.
            configList = JSON.parseArray(configVal, RelationRuleDTO.class);
        }
        if(configList!=null&&configList.size()>0){
            //回写数据
            AbstractFormDataModel model= (AbstractFormDataModel) this.getModel();
            TableValueSetter tv=new TableValueSetter();
            tv.addField("fpy_srcfields");
            tv.addField("fpy_relation");
            tv.addField("fpy_targetfields");

            for(RelationRuleDTO configBean:configList){
                // Values must follow the addField order: source field, relation, target field.
                tv.addRow(configBean.getSrcProp(),configBean.getRelation(),configBean.getTarProp());
            }
            //模型
            model.batchCreateNewEntryRow("fpy_entryentity",tv);

        }
    }
    /**
     * Returns the first error message found, or an empty string when all rows pass. Each row must
     * have all three cells filled, and its two fields must be either both date-time or both not.
     * At least one row must have a target field found in targetIndex with the EQUALS relation; if
     * none does, the scheme's target condition is checked instead.
     */
    private String checkIndexData(){
        DynamicObjectCollection entryList=this.getModel().getEntryEntity("fpy_entryentity");
        String targetIndexes=(String)this.getView().getFormShowParameter().getCustomParam("targetIndex");
        FormShowParameter sp=this.getView().getFormShowParameter();
        List<FilterField> srcEntityFieldList=this.getEntityFields((String)sp.getCustomParam("source"));
        List<FilterField> tarEntityFieldList=this.getEntityFields((String)sp.getCustomParam("target"));
        boolean existIndex=false;
        for(int i=0;i<entryList.size();i++){
            String tarProp=(String)this.getModel().getValue("fpy_targetfields",i);
            String relation=(String)this.getModel().getValue("fpy_relation",i);
            String srcProp=(String)this.getModel().getValue("fpy_srcfields",i);
            if(tarProp==null||relation==null||srcProp==null){
                return ResManager.loadKDString("源单字段、匹配关系、目标字段都不能为空",
                        "RelationRuleFormPlugin_6","eafc-collect");
            }
            // This is a substring test on the whole targetIndex string. For example, with
            // targetIndex "a.no,b.code", tarProp "b.code" and relation EQUALS, existIndex becomes
            // true.
            if(targetIndexes.contains(tarProp)&&relation.equals(RelationRuleEnum.EQUALS.getValue())){
                existIndex=true;
            }

            // A full name not found in the list gives a null type, which counts as not a date. It
            // also gives a null name, which String.format prints as "null".
            IDataEntityProperty srcPropType=this.findFieldPropType(srcEntityFieldList,srcProp);
            IDataEntityProperty tarPropType=this.findFieldPropType(tarEntityFieldList,tarProp);
            String srcPropName=this.findFieldPropName(srcEntityFieldList,srcProp);
            String tarPropName=this.findFieldPropName(tarEntityFieldList,tarProp);
            if(!this.checkDataType(srcPropType,tarPropType)){
                return String.format(ResManager.loadKDString("源字段和目标字段类型不一致，源字段：%s，目标字段：%s",
                        "RelationRuleFormPlugin_7","eafc-collect"),srcPropName,tarPropName);
            }
        }
        // The target condition handed in by the scheme may carry the index field instead.
        if(!existIndex&&!tarConditionContainIndex((String)sp.getCustomParam("tarConditionValue"),targetIndexes)){
            return ResManager.loadKDString("来源单据与目标单据关联字段中，至少设置一项包含索引字段，且为“等于”关系的条件",
                    "RelationRuleFormPlugin_8","eafc-collect");
        }
        return "";
    }

    /**
     * Deserializes the FilterCondition JSON and returns true at the first filter row whose field
     * name appears within targetIndexes and whose compare type is the EQUAL id. An empty condition
     * string returns false.
     */
    public boolean tarConditionContainIndex(String tarConditionValue,String targetIndexes){
        if(StringUtils.isNotEmpty(tarConditionValue)){
            FilterCondition filterCondition=SerializationUtils.fromJsonString(tarConditionValue, FilterCondition.class);
            List<SimpleFilterRow> simpleFilterRows=filterCondition.getFilterRow();
            for(SimpleFilterRow simpleFilterRow : simpleFilterRows){
                String compareType=simpleFilterRow.getCompareType();
                String fieldName=simpleFilterRow.getFieldName();
                if(targetIndexes.contains(fieldName)&&compareType.equals(CompareTypeEnum.EQUAL.getId())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验源字段和目标字段是否类型一致
     */
    private boolean checkDataType(IDataEntityProperty srcPropType,IDataEntityProperty tarPropType){
        // Example: a date-time source with a text target makes both allDate and noneDate false, so
        // the pair is rejected.
        boolean allDate=this.isDateTime(srcPropType)&&this.isDateTime(tarPropType);
        boolean noneDate=!this.isDateTime(srcPropType)&&!this.isDateTime(tarPropType);
        return allDate||noneDate;
    }

    /**
     * 是否为日期类型
     */
    private boolean isDateTime(IDataEntityProperty propType){
        return propType instanceof DateTimeProp;
    }

    /**
     * Maps full field names to captions for the given entity, skipping names that have no matching
     * field.
     */
    private List<String> getPropName(List<String> propList,String entityName){
        List<FilterField> srcEntityFieldList=this.getEntityFields(entityName);
        List<String> resultList=new ArrayList<>();
        for(String prop: propList){
            String propName=this.findFieldPropName(srcEntityFieldList,prop);
            if(StringUtils.isNotEmpty(propName)){
                resultList.add(propName);
            }
        }
        return resultList;
    }

    /**
     * Builds one RelationRuleDTO per distinct row, calling validate on each before adding it. The
     * result goes back to the parent under rule_val, with rowNum echoed from the caller's
     * parameter, and the dialog then closes.
     */
    private void returnDataToParent(){
        FormShowParameter sp=this.getView().getFormShowParameter();
        DynamicObjectCollection entryList=this.getModel().getEntryEntity("fpy_entryentity");
        List<RelationRuleDTO> configList = new ArrayList<>(entryList.size());
        List<FilterField> srcEntityFieldList=this.getEntityFields((String)sp.getCustomParam("source"));
        List<FilterField> tarEntityFieldList=this.getEntityFields((String)sp.getCustomParam("target"));
        String targetIndexes=(String)sp.getCustomParam("targetIndex");
        Set<String> propSet=new HashSet<>(8);
        for(int i=0;i<entryList.size();i++){
            RelationRuleDTO ruleDTO=new RelationRuleDTO();
            String srcProp=(String)this.getModel().getValue("fpy_srcfields",i);
            String tarProp=(String)this.getModel().getValue("fpy_targetfields",i);
            String relation=(String)this.getModel().getValue("fpy_relation",i);
            // The dedupe key is the three values concatenated. For example, two rows of a.no, =,
            // b.no give the same key, so the second row is skipped.
            String propStr=srcProp+tarProp+relation;
            if(!propSet.add(propStr)){
                continue;
            }
            ruleDTO.setSrcProp(srcProp);
            ruleDTO.setSrcPropName(findFieldPropName(srcEntityFieldList,srcProp));
            ruleDTO.setTarProp(tarProp);
            ruleDTO.setTarPropName(findFieldPropName(tarEntityFieldList,tarProp));
            ruleDTO.setRelation(relation);
            // The index flag follows the same substring-and-EQUALS rule that checkIndexData uses.
            if(targetIndexes.contains(tarProp)&&relation.equals(RelationRuleEnum.EQUALS.getValue())){
                ruleDTO.setIndexFlag(true);
            }
            ruleDTO.validate();
            configList.add(ruleDTO);
        }
        //返回
        Map<String, Object> configMap =new HashMap<>(4);
        configMap.put("rowNum",sp.getCustomParam("rowNum"));
        configMap.put("rule_val",configList);
        this.getView().returnDataToParent(configMap);
        this.getView().close();
    }

    /**
     * Returns the locale caption of the first field whose full name matches, or null if none does.
     */
    private String findFieldPropName(List<FilterField> filedList,String fullName){
        return filedList.stream().filter(o->o.getFullFieldName().equals(fullName))
                .map(o->o.getCaption().getLocaleValue()).findFirst().orElseGet(()->null);
    }

    /**
     * Returns the property of the first field whose full name matches, or null if none does.
     */
    private IDataEntityProperty findFieldPropType(List<FilterField> filedList, String fullName){
        return filedList.stream().filter(o->o.getFullFieldName().equals(fullName))
                .map(o->o.getFieldProp()).findFirst().orElseGet(()->null);
    }
}
