/*
 * Backs the edit form of a relation-matching rule bill. It numbers new and copied bills from a
 * per-day counter in the shared cache. For each entry row it opens modal forms for the source
 * condition, the target condition and the relation rule, then writes their results back as
 * serialized values in hidden _TAG fields and as readable text in the visible fields. It limits
 * the F7 lookups for organization, source type and target type, and it rebuilds the entry rows
 * when the source or target type changes. Before save, every row must have a rule, and the rule or
 * the target condition must compare at least one target index field with equals.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.model.relation.RelationBusEnum;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationRuleEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联规则模板
 */
public class RelationMatchFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {
    /**
     * Action id of the rule form's close callback; the condition forms use their own control key
     * as the action id, so closedCallBack tells the three apart by this value.
     */
    private static final String ACTION_RULE = "relation_rule";
    /**
     * Distributed cache in the "eafc" region; because it is not tied to a session, every user
     * draws from the same daily counter.
     */
    private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Key prefix for the number counter; getRuleNo appends the date, so each day has its own
     * counter.
     */
    private static final String REDIS_KEY = "matchrelation:no";

    /**
     * Registers clicks for the rule and both condition columns. The F7 listener is attached only
     * when a control is a BasedataEdit, which is what lets beforeF7Select cast its event source to
     * BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("fpy_ruleconfig", "fpy_srccondition", "fpy_targetcondition");

        // 管理组织、来源单据、目标单据控件绑定事件
        Control arcOrgControl = this.getView().getControl("fpy_arcorg");
        if (arcOrgControl instanceof BasedataEdit) {
            ((BasedataEdit) arcOrgControl).addBeforeF7SelectListener(this);
        }
        Control businessSourceControl = this.getView().getControl("fpy_business_source");
        if (businessSourceControl instanceof BasedataEdit) {
            ((BasedataEdit) businessSourceControl).addBeforeF7SelectListener(this);
        }
        Control businessTargetControl = this.getView().getControl("fpy_business_target");
        if (businessTargetControl instanceof BasedataEdit) {
            ((BasedataEdit) businessTargetControl).addBeforeF7SelectListener(this);
        }
    }

    /**
     * Returns a fresh empty list each time, so no custom field keys are supplied to the base
     * plugin.
     */
    protected List<String> getListenerCustomKeys() {
        // 不监听任何自定义字段
        return new ArrayList<>();
    }

    /**
     * 通过日期加自增长，生成编码，存入缓存
     *
     * @return {@link String}
     */
    private String getRuleNo() {
        // Builds the bill number as GL_ plus the date plus a counter padded to at least three
        // digits. For a date string D and a counter of 7 the result is GL_D007; a counter of 1234
        // gives GL_D1234, because %03d only pads and never truncates.
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the counter after the increment, so concurrent callers on the same day
        // get distinct values.
        long incr = CACHE.incrBy(REDIS_KEY + date, 1);
        // The 86400-second expiry is reset on every call, so the day's key lives until 24 hours
        // after the last number issued on it.
        CACHE.expireAfter(REDIS_KEY + date, 24 * 60 * 60);
        return String.format("GL_%s%03d", date, incr);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only the three keys registered in registerListener reach the cases; any other source
        // falls through to default.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "fpy_ruleconfig":
                // 关联规则
                int row = this.getModel().getEntryCurrentRowIndex("fpy_entryentity");
                String ruleConfigVal = (String) this.getModel().getValue("fpy_ruleconfigval_TAG", row);
                String tarConditionValue = (String) this.getModel().getValue("fpy_targetcondition_val_TAG", row);
                showRuleForm(row, ruleConfigVal, tarConditionValue);
                break;
            case "fpy_srccondition":
            case "fpy_targetcondition":
                // 源单/目标单条件
                handleConditionForm(key);
                break;
            default:
                break;
        }
    }

    /**
     * 处理条件表单
     *
     * @param key {@link String}
     */
    private void handleConditionForm(String key) {
        // Builds the hidden field name from the clicked key, for example fpy_srccondition gives
        // fpy_srccondition_val_TAG, and looks up the bill entity whose fields the condition form
        // will filter on.
        int row = this.getModel().getEntryCurrentRowIndex("fpy_entryentity");
        String conditionVal = (String) this.getModel().getValue(key + "_val_TAG", row);
        String entityNumber = getEntityNumber(key);
        showConditionForm(row, conditionVal, entityNumber, key);
    }

    /**
     * 获取实体编号
     *
     * @param key {@link String}
     * @return {@link String}
     */
    private String getEntityNumber(String key) {
        // Any key other than fpy_srccondition maps to the target type. If no type is selected yet,
        // the method returns an empty string.
        String businessKey = key.equals("fpy_srccondition") ? "fpy_business_source" : "fpy_business_target";
        final DynamicObject businessType = (DynamicObject) this.getModel().getValue(businessKey);
        return businessType != null ? businessType.getString("eafc_billid") : "";
    }

    /**
     * 显示条件表单
     *
     * @param row          行号
     * @param conditionVal 条件值 {@link String}
     * @param entityNumber 单据Number {@link String}
     * @param actionKey    {@link String}
     */
    private void showConditionForm(int row, String conditionVal, String entityNumber, String actionKey) {
        // Opens the condition form as a modal. The callback's action id is the clicked column key,
        // and rowNum is passed along so the returned value lands on the row that was current at
        // click time.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("fpy_relation_condition");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        sp.setCloseCallBack(new CloseCallBack(this, actionKey));
        sp.setCustomParam("rowNum", row);
        sp.setCustomParam("entitynumber", entityNumber);
        sp.setCustomParam("condition_value", conditionVal);
        this.getView().showForm(sp);
    }

    /**
     * 显示规则表单
     *
     * @param row               行号
     * @param configVal         {@link String}
     * @param tarConditionValue {@link String}
     */
    private void showRuleForm(int row, String configVal, String tarConditionValue) {
        // Opens the rule form only when both source and target types are chosen; otherwise it
        // shows an error. The form receives both entity ids, the target index fields for this
        // source and target pair, the current rule JSON and the target condition.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("fpy_relation_rule");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        sp.setCloseCallBack(new CloseCallBack(this, ACTION_RULE));
        sp.setCustomParam("rowNum", row);
        final DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_business_source");
        final DynamicObject target = (DynamicObject) this.getModel().getValue("fpy_business_target");
        if (source != null && target != null) {
            sp.setCustomParam("source", source.getString("eafc_billid"));
            sp.setCustomParam("target", target.getString("eafc_billid"));
            // The index field list comes from the RelationBusEnum entry matched by the source and
            // target type numbers, and the result of getEnumByBusNum is used directly.
            sp.setCustomParam("targetIndex", RelationBusEnum.getEnumByBusNum(source.getString("number"), target.getString("number")).getTarIndexField());
            sp.setCustomParam("rule_val", configVal);
            sp.setCustomParam("tarConditionValue", tarConditionValue);
            this.getView().showForm(sp);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择源单与目标单类型。",
                    "RelationMatchFormPlugin_0", "eafc-collect"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // A null return data, for example from a form closed without confirming, leaves the model
        // unchanged on every branch.
        String actionId = closedCallBackEvent.getActionId();

        if (ACTION_RULE.equals(actionId)) {
            // 关联规则
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnDataMap != null) {
                handleRuleReturnData(returnDataMap);
            }
        } else if ("fpy_srccondition".equals(actionId) || "fpy_targetcondition".equals(actionId)) {
            // 源单条件/目标单条件
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnDataMap != null) {
                handleConditionReturnData(returnDataMap, actionId);
            }
        }
    }

    /**
     * 处理规则返回数据
     *
     * @param dataMap {@link Map<String, Object>}
     */
    private void handleRuleReturnData(Map<String, Object> dataMap) {
        // The returned map must hold rowNum as an Integer and rule_val as a list of
        // RelationRuleDTO. The list is kept as JSON in the hidden tag field and shown through
        // printList in the visible field.
        int row = (int) dataMap.get("rowNum");
        List<RelationRuleDTO> ruleList = (List<RelationRuleDTO>) dataMap.get("rule_val");

        // 存tag字段
        this.getModel().setValue("fpy_ruleconfigval_TAG", JSON.toJSONString(ruleList), row);
        String rulePrintVal = RelationRuleDTO.printList(ruleList, false);
        this.getModel().setValue("fpy_ruleconfig", rulePrintVal, row);
    }

    /**
     * 处理条件返回数据
     *
     * @param dataMap {@link Map<String, Object>}
     * @param actionId {@link String}
     */
    private void handleConditionReturnData(Map<String, Object> dataMap, String actionId) {
        // A blank condition_value leaves the row untouched, so clearing a condition happens only
        // through propertyChanged on the visible field.
        int row = (int) dataMap.get("rowNum");
        String conditionVal = (String) dataMap.get("condition_value");
        if (StringUtils.isNotBlank(conditionVal)) {
            this.getModel().setValue(actionId + "_val_TAG", conditionVal, row);
            // The returned string is stored unchanged in the tag field, then parsed again to build
            // a readable description against the metadata of the matching source or target entity.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionVal, FilterCondition.class);
            String entityNumber = getEntityNumber(actionId);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            String desc = "";
            // With no filter rows, desc stays empty and the visible field is set to an empty
            // string. Otherwise element 1 of buildFilterScript is used as the description when it
            // is not blank.
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                String[] scripts = filterBuilder.buildFilterScript();
                if (StringUtils.isNotBlank(scripts[1])) {
                    desc = scripts[1];
                }
            }
            // Caps the description at 1024 characters; a 1500-character description keeps only its
            // first 1024.
            if (desc.length() > 1024) {
                desc = desc.substring(0, 1024);
            }
            this.getModel().setValue(actionId, desc, row);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Each new bill takes a fresh number. The relation entity is filled only when both types
        // already have values, for example from defaults.
        String ruleNo = this.getRuleNo();
        this.getModel().setValue("number", ruleNo);

        DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_business_source");
        DynamicObject target = (DynamicObject) this.getModel().getValue("fpy_business_target");
        if (source != null && target != null) {
            this.getModel().setValue("fpy_relation_entity", RelationBusEnum.getEnumByBusNum(source.getString("number"), target.getString("number")).getRelationEntity());
        }
        this.loadNotice();
    }

    /**
     * Sets the hint label to the captions of the target index fields. When both types are set but
     * no caption resolves, the label keeps its previous text; it is cleared only when a type is
     * missing.
     */
    public void loadNotice() {
        DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_business_source");
        DynamicObject target = (DynamicObject) this.getModel().getValue("fpy_business_target");
        Label label = (Label) this.getControl("fpy_labelap");
        if (source != null && target != null){
            String targetIndexes = RelationBusEnum.getEnumByBusNum(source.getString("number"), target.getString("number")).getTarIndexField();
            String targetIndexesName = getTargetIndexName (targetIndexes, target);
            if(StringUtils.isNotEmpty(targetIndexesName)) {
                String notice = String.format(ResManager.loadKDString("目标单据索引字段：%s", "RelationMatchFormPlugin_1", "eafc-collect"), targetIndexesName);
                label.setText(notice);
            }
        } else {
            label.setText("");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // A copy gets a new number from the daily counter instead of keeping the source bill's
        // number.
        String ruleNo = this.getRuleNo();
        this.getModel().setValue("number", ruleNo);

        // 在名称后自动追加“_副本”后缀
        final String suffix = ResManager.loadKDString("_副本", "RelationMatchFormPlugin_5",
                "eafc-collect");
        // 当前名称为空时，从复制来源单据读取名称
        String currentName = resolveNameValue(this.getModel().getDataEntity(true).get("name"));
        if (StringUtils.isBlank(currentName)) {
            // When the copied name is blank, the name is reloaded from the stored bill whose pk
            // the copy was opened with. This applies only when the form was shown through a
            // BillShowParameter.
            FormShowParameter showParam = this.getView().getFormShowParameter();
            if (showParam instanceof BillShowParameter) {
                BillShowParameter billParam = (BillShowParameter) showParam;
                Object pkId = billParam.getPkId();
                if (pkId != null) {
                    DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(pkId,
                            this.getView().getEntityId(), "name");
                    if (sourceObj != null) {
                        currentName = resolveNameValue(sourceObj.get("name"));
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(currentName)) {
            // The suffix is added only to a non-blank name: a name N becomes N followed by the
            // localized suffix, and a name that stays blank is left as is.
            this.getModel().setValue("name", currentName + suffix);
        }

        // 若存在当前用户无权限的管理组织，则删除整个组织分录
        filterCopyOrgByPerm();
    }

    /**
     * 解析名称为字符串：OrmLocaleValue 取当前语言值，String 直接返回，其他类型取 toString，null 返回空串
     *
     * @param nameValue 实体 name 字段值
     */
    private String resolveNameValue(Object nameValue) {
        // Turns a name value into text: the current-language value of an OrmLocaleValue, a String
        // as is, toString for any other object, and an empty string for null.
        if (nameValue instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) nameValue).getLocaleValue();
        }
        if (nameValue instanceof String) {
            return (String) nameValue;
        }
        return nameValue != null ? nameValue.toString() : "";
    }

    /**
     * 复制后处理：若当前用户无任何组织权限，或存在无权限的来源组织，则删除整个组织分录。
     */
    private void filterCopyOrgByPerm() {
        // The check is all or nothing: if the user has no permitted organizations, or any copied
        // row's organization is missing or not permitted, the whole organization entry is deleted;
        // otherwise every row stays.
        DynamicObjectCollection orgEntries = this.getModel().getEntryEntity("fpy_entryentityorg");
        if (orgEntries == null || orgEntries.isEmpty()) {
            return;
        }
        List<Long> permOrgIds = this.getPermOrgIds(false);
        if (permOrgIds == null || permOrgIds.isEmpty()) {
            this.getModel().deleteEntryData("fpy_entryentityorg");
            return;
        }
        Set<Long> permOrgSet = new HashSet<>(permOrgIds);
        boolean hasNoPermOrg = false;
        for (DynamicObject orgEntry : orgEntries) {
            DynamicObject arcOrg = orgEntry.getDynamicObject("fpy_arcorg");
            // A row with no organization counts as unpermitted and triggers deletion of the whole
            // entry.
            if (arcOrg == null || !permOrgSet.contains(arcOrg.getLong("id"))) {
                hasNoPermOrg = true;
                break;
            }
        }
        // 若存在无权限来源组织则整分录删除；否则保留原有来源组织
        if (hasNoPermOrg) {
            this.getModel().deleteEntryData("fpy_entryentityorg");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the change set is read, both for the new value and for the row
        // index used by the condition cases.
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        switch (key) {
            // Clearing the target here fires this handler again for fpy_business_target with a
            // null value, which stops at its early break. The entry rows are then reset to one
            // blank row and the hint label is refreshed.
            case "fpy_business_source":
                // 源单修改后需要置空目标单
                this.getModel().setValue("fpy_business_target", null);
                // 清空条目
                this.getModel().deleteEntryData("fpy_entryentity");
                // 自动创建一行
                this.getModel().createNewEntryRow("fpy_entryentity");
                this.loadNotice ();
                break;
            case "fpy_business_target":
                // A cleared target leaves the entry rows, the relation entity and the hint label
                // as they are.
                if (newValue == null || "".equals(newValue)) {
                    break;
                }

                // The relation entity is set only when a source type is present, and each valid
                // target change again resets the entry rows to one blank row.
                final DynamicObject targetObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                final DynamicObject sourceObj = (DynamicObject) this.getModel().getValue("fpy_business_source");
                if (sourceObj != null) {
                    this.getModel().setValue("fpy_relation_entity", RelationBusEnum.getEnumByBusNum(sourceObj.getString("number"), targetObj.getString("number")).getRelationEntity());
                }
                // 清空条目
                this.getModel().deleteEntryData("fpy_entryentity");
                // 自动创建一行
                this.getModel().createNewEntryRow("fpy_entryentity");
                this.loadNotice ();
                break;
            // Emptying the visible condition text also clears that row's value field and its
            // hidden tag, so no stale condition JSON is saved.
            case "fpy_srccondition":
                if (newValue == null || "".equals(newValue)) {
                    this.getModel().setValue("fpy_srccondition_val", null, rowIndex);
                    this.getModel().setValue("fpy_srccondition_val_TAG", null, rowIndex);
                }
                break;
            case "fpy_targetcondition":
                if (newValue == null || "".equals(newValue)) {
                    this.getModel().setValue("fpy_targetcondition_val", null, rowIndex);
                    this.getModel().setValue("fpy_targetcondition_val_TAG", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The cast holds because this listener is registered only on BasedataEdit controls.
        final BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        // 区分不同控件过滤
        if ("fpy_arcorg".equals(key)) {
            // 设置表单显示参数
            FormShowParameter showParameter = evt.getFormShowParameter();
            // The organization lookup is limited to the ids returned by getPermOrgIds(false).
            showParameter.setHasRight(true);

            // 管理组织权限
            List<Long> permOrgIds = this.getPermOrgIds(false);
            // 权限+过滤
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        } else if ("fpy_business_source".equals(key)) {
            // The source type list is limited to the source type numbers known to RelationBusEnum.
            QFilter qFilter = new QFilter("number", "in", RelationBusEnum.getAllSrcBusNum());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("fpy_business_target".equals(key)) {
            // With no source chosen, every known target type number is offered; with a source
            // chosen, only the targets paired with that source's number are offered.
            QFilter qFilter;
            final DynamicObject sourceObj = (DynamicObject) this.getModel().getValue("fpy_business_source");
            if (sourceObj == null) {
                // 如果源单单据空则过滤所有目标单
                qFilter = new QFilter("number", "in", RelationBusEnum.getAllTarBusNum());
            } else {
                // 源单有值时则过滤对应目标单
                qFilter = new QFilter("number", "in", RelationBusEnum.getTarBusNumBySrc(sourceObj.getString("number")));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Validation runs only for the save operation; any failed check cancels the save and shows
        // a tip.
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {

            final DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_business_source");
            final DynamicObject target = (DynamicObject) this.getModel().getValue("fpy_business_target");
            if (source == null || target == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择源单与目标单类型。",
                        "RelationMatchFormPlugin_0", "eafc-collect"));
                args.setCancel(true);
                return;
            }

            // 获取目标单的索引
            String targetIndexes = RelationBusEnum.getEnumByBusNum(source.getString("number"),
                    target.getString("number")).getTarIndexField();

            // 判断分录内容
            final DynamicObjectCollection entryList = this.getModel().getEntryEntity("fpy_entryentity");
            // An entry with no rows is rejected before the per-row checks.
            if (entryList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写自动组件规则",
                        "RelationMatchFormPlugin_2", "eafc-collect"));
                args.setCancel(true);
                return;
            }

            for (final DynamicObject entry : entryList) {
                // 目标单条件值
                String targetConditionValue = entry.getString("fpy_targetcondition_val_TAG");
                // 关联规则值
                String ruleConfigValue = entry.getString("fpy_ruleconfigval_TAG");
                // 行号
                int seq = entry.getInt("seq");

                // The row is reported by its seq value, and checking stops at the first invalid
                // row.
                if (StringUtils.isEmpty(ruleConfigValue)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行关联规则值不能为空",
                            "RelationMatchFormPlugin_3", "eafc-collect"), seq));
                    args.setCancel(true);
                    return;
                }

                // 判断是否包含目标单索引字段
                boolean conditionContainIndex = tarConditionContainIndex(targetConditionValue, targetIndexes);
                boolean ruleContainIndex = tarRuleContainIndex(ruleConfigValue, targetIndexes);

                if (!conditionContainIndex && !ruleContainIndex) {
                    String propNameStr = getTargetIndexName (targetIndexes, target);
                    String tips = String.format(ResManager.loadKDString("第%s行目标单据类型的【关联规则】或【目标单据适用条件】中必须包含至少一个索引字段且关系为等于，索引字段：%s",
                            "RelationMatchFormPlugin_4", "eafc-collect"), seq, propNameStr);
                    // This tip stays on screen for 10000 milliseconds and lists the index field
                    // captions so the user knows which fields qualify.
                    this.getView().showTipNotification(tips, 10000);
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**获取目标单索引字段名称，以逗号拼接*/
    public String getTargetIndexName (String targetIndexes, DynamicObject target){
        // Splits the comma-separated index field names, maps each to its caption in the target
        // bill's metadata and joins the captions with commas. Names with no matching field are
        // dropped, and empty input returns an empty string.
        String billId = target.getString("eafc_billid");
        if (StringUtils.isNotEmpty(targetIndexes)) {
            List<String> propNameList = getPropName(Arrays.asList(targetIndexes.split(",")), billId);
            return StringUtils.join(propNameList, ",");
        }
        return "";
    }

    /**目标单条件是否包含索引字段，且关系为等于*/
    public boolean tarConditionContainIndex (String tarConditionValue, String targetIndexes) {
        // An empty condition returns false. Otherwise it returns true on the first filter row
        // whose field name is found by String.contains in the comma-joined index list and whose
        // compare type is EQUAL.
        if (StringUtils.isNotEmpty(tarConditionValue)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(tarConditionValue, FilterCondition.class);
            List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
            //判断目标单据类型的【目标单据适用条件】中是否包含至少一个索引字段且关系为等于
            for (SimpleFilterRow simpleFilterRow : simpleFilterRows) {
                String compareType = simpleFilterRow.getCompareType();
                String fieldNum = simpleFilterRow.getFieldName();
                // The match is a substring test on the whole index string, not a comparison
                // against each split field name.
                if (targetIndexes.contains(fieldNum)) {
                    if (compareType.equals(CompareTypeEnum.EQUAL.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**目标单规则是否包含索引字段，且关系为等于*/
    public boolean tarRuleContainIndex (String ruleConfigValue, String targetIndexes) {
        // Parses the rule JSON into RelationRuleDTO objects. It returns true on the first rule
        // whose target property is found by String.contains in the index list and whose relation
        // is EQUALS, and false if no rule qualifies.
        List<RelationRuleDTO> ruleList = SerializationUtils.fromJsonStringToList(ruleConfigValue, RelationRuleDTO.class);
        //判断目标单据类型的【关联规则】中是否包含至少一个索引字段且关系为等于
        for(RelationRuleDTO rule : ruleList) {
            String tarProp = rule.getTarProp();
            String relation = rule.getRelation();
            if (targetIndexes.contains(tarProp)) {
                if (relation.equals(RelationRuleEnum.EQUALS.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the captions in the order of propList and skips names whose caption lookup returns
     * null or empty.
     */
    private List<String> getPropName(List<String> propList, String entityName) {
        List<FilterField> srcEntityFieldList = getEntityFields(entityName);
        List<String> resultList = new ArrayList<>();
        for (String prop : propList) {
            String propName = findFieldPropName(srcEntityFieldList, prop);
            if (StringUtils.isNotEmpty(propName)) {
                resultList.add(propName);
            }
        }
        return resultList;
    }
    private List<FilterField> getEntityFields(String entityName) {
        // Collects the filter fields of the entity's metadata and keeps only those with a
        // non-empty prop alias, so fields without an alias never get a caption.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        return filterFields.stream().filter(o -> !o.isFieldPropAliasEmpty()).collect(Collectors.toList());
    }
    private String findFieldPropName(List<FilterField> filedList, String fullName) {
        // Returns the current-language caption of the first field whose full field name equals
        // fullName, or null when none matches.
        return filedList.stream()
                .filter(o -> o.getFullFieldName().equals(fullName))
                .map(o -> o.getCaption().getLocaleValue())
                .findFirst()
                .orElseGet(() -> null);
    }
}
