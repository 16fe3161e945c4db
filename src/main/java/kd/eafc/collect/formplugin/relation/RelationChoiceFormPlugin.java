/*
 * Runs a dialog that starts relation matching for records picked in a list. The caller passes the
 * record ids ("rowIds") and a business type number; the form keeps the matching business type as
 * the source and lets the user choose target types. On the "match_relation" operation,
 * beforeDoOperation loads the records and the enabled configs and checks coverage per org. When
 * the check passes, it stores the covering configs in the page cache. afterDoOperation reads them
 * back and hands the matching to a background thread, so the check must run before the cache is
 * read.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.collect.service.relation.RelationHandleHelper;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: RelationChoiceFormPlugin 比对列表中勾选的分录 单据
 */
public class RelationChoiceFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {

    /**
     * For each source business number, lists the two other numbers offered as targets;
     * beforeF7Select turns this into a number filter on the target picker.
     */
    public static final Map<String, List<String>> BUSINESS_MAP = new HashMap<String, List<String>>() {
        {
           put("PZ", Arrays.asList("HD", "DY"));
           put("HD", Arrays.asList("PZ", "DY"));
           put("DY", Arrays.asList("PZ", "HD"));
        }
    };

    /**
     * Page cache key for the JSON of org id to configs; checkRelationConfig writes it and
     * afterDoOperation reads it.
     */
    public static final String CACHE_KEY = "relation_config";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The instanceof check registers the listener only when fpy_targets is a basedata edit;
        // otherwise no filter is applied to target selection.
        Control targetsControl = this.getView().getControl("fpy_targets");
        if (targetsControl instanceof BasedataEdit) {
            ((BasedataEdit)targetsControl).addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter sp = e.getFormShowParameter();
        Object rowIds = sp.getCustomParam("rowIds");
        String businessNumber = (String) sp.getCustomParam("businessNumber");
        // Later steps cast rowIds and look up the business type by number, so the form is
        // cancelled here rather than opened without them.
        if(rowIds == null || StringUtils.isBlank(businessNumber)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("打开表单失败:id和分类代码不能为空。", "RelationChoiceFormPlugin_0", "eafc-collect"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String businessNumber = (String)this.getView().getFormShowParameter().getCustomParam("businessNumber");
        DynamicObject source = this.getBusinessType(businessNumber);
        // fpy_source is the source business type; later steps read its id, name and eafc_billid
        // from the model.
        this.getModel().setValue("fpy_source", source);
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList();
    }

    private DynamicObject getBusinessType(String businessNumber) {
        // Loads all fields of the business type whose number equals the given one, using the field
        // list built by EafcUtil.getAllFieldSql.
        return BusinessDataServiceHelper.loadSingle("eafc_business_type", EafcUtil.getAllFieldSql("eafc_business_type"), new QFilter[]{new QFilter("number", "=", businessNumber)});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 匹配关联关系启动任务
        if ("match_relation".equals(operate.getOperateKey())) {
            Object rowIds = this.getView().getFormShowParameter().getCustomParam("rowIds");
            // rowIds is expected to have been passed as a fastjson JSONArray; the size check then
            // caps a run at 10000 ids, so 10001 cancels with a tip.
            JSONArray idArray = (JSONArray) rowIds;
            if (idArray.size() > 10000){
                this.getView().showTipNotification(ResManager.loadKDString("勾选数量不能超过10000条", "RelationChoiceFormPlugin_1", "eafc-collect"));
                args.setCancel(true);
                return;
            }
            DynamicObject source = (DynamicObject)this.getModel().getValue("fpy_source");
            // eafc_billid names the entity of the source records, so the selected ids can be
            // loaded with that entity's full metadata.
            String entityName = source.getString("eafc_billid");
            String sourceName = source.getString("name");
            // 勾选单据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idArray.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            // Nothing loaded means none of the ids matched a record, so the operation is cancelled
            // with no message.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                args.setCancel(true);
                return;
            }
            // 现存组件方案
            Map<Long, List<RelationConfigDTO>> configMap = getExitConfigs();
            // 目标单据列表
            List<DynamicObject> targetList = getTargetList();
            // Joins the target names with commas, for example "A,B", for the message below.
            String targetNames = targetList.stream().map(target -> target.getString("name")).collect(Collectors.joining(","));
            // Null means no enabled config matches the source and any chosen target, so the check
            // is skipped and one general tip is shown.
            if (configMap == null) {
                // 不存在满足 业务类型为xxx单据，目标单据为xxx 的组件方案，请先配置
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("不存在来源单据为%s、目标单据为%s的组件方案，请先配置", "RelationChoiceFormPlugin_2", "eafc-collect"),
                        sourceName, targetNames));
                args.setCancel(true);
                return;
            }
            // Returns one message per uncovered org or target; when the list is empty, it has also
            // written the passing configs to the page cache.
            List<String> tipsList = checkRelationConfig(dynamicObjects, configMap, sourceName, targetList);
            if (CollectionUtils.isNotEmpty(tipsList)) {
                showMessage(tipsList, dynamicObjects.length);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("match_relation")) {
            String orgConfig = this.getPageCache().get(CACHE_KEY);
            // Rebuilds the org-to-config map from the JSON that checkRelationConfig stored.
            Map<Long, List<RelationConfigDTO>> orgConfigMap = JSON.parseObject(orgConfig, new TypeReference<Map<Long, List<RelationConfigDTO>>>() {});
            Object rowIds = this.getView().getFormShowParameter().getCustomParam("rowIds");
            JSONArray idArray = (JSONArray)rowIds;
            DynamicObject source = (DynamicObject)this.getModel().getValue("fpy_source");
            List<DynamicObject> targetList = getTargetList();
            String entityName = source.getString("eafc_billid");
            // 勾选单据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "id, eafc_arcorg", new QFilter[]{
                    new QFilter("id", "in", idArray)});
            DynamicObject arcorg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            // Matching runs asynchronously with the request context, and the dialog returns
            // "match_relation" to its parent right away without waiting for the result.
            ThreadPools.executeOnceIncludeRequestContext("relationAutoMatch", () -> {
                RelationHandleHelper.handle(dynamicObjects, source, targetList, orgConfigMap, arcorg);
            });
            this.getView().returnDataToParent("match_relation");
        }
    }

    /**
     * Groups the records by their eafc_arcorg id; the Set keeps each org only once. An org with no
     * config entry yields one message naming all targets. Otherwise each target whose number
     * equals no config's target number yields its own message. For example, if org 1's configs
     * cover only HD and the chosen targets are HD and DY, one message names DY.
     */
    public List<String> checkRelationConfig(DynamicObject[] dynamicObjects, Map<Long, List<RelationConfigDTO>> configMap, String sourceName, List<DynamicObject> targetList) {
        // 获取勾选单据的档案ID
        Set<Long> arcOrgSet = Arrays.stream(dynamicObjects).map(
                dynamicObject -> dynamicObject.getDynamicObject("eafc_arcorg").getLong("id"))
                .collect(Collectors.toSet());
        //获取 目标单据名称
        String targetNames = targetList.stream().map(target -> target.getString("name")).collect(Collectors.joining(","));
        // Despite the name, holds the message strings that are returned to the caller.
        List<String> nonExistingOrgs = new ArrayList<>();
        Map<Long, List<RelationConfigDTO>> resultMap = new HashMap<>();
        for (Long orgId : arcOrgSet) {
            // 档案名称
            String orgName = getArcOrgName(orgId);
            // 组织、来源单据为xxx、目标单位为xxx的组件方案
            if (!configMap.containsKey(orgId)) {
                nonExistingOrgs.add(
                        String.format(ResManager.loadKDString(
                                "组织：%s，不存在来源单据为%s、目标单据为%s的组件方案，请先配置",
                                "RelationChoiceFormPlugin_3", "eafc-collect"),
                                orgName, sourceName, targetNames));
            } else {
                List<RelationConfigDTO> configDTOS = configMap.get(orgId);
                for (DynamicObject target : targetList) {
                    boolean exists = configDTOS.stream().anyMatch(rule -> rule.getTargetNumber().equals(target.getString("number")));
                    if(!exists) {
                        nonExistingOrgs.add(
                                String.format(ResManager.loadKDString(
                                        "组织：%s，不存在来源单据为%s、目标单据为%s的组件方案，请先配置",
                                        "RelationChoiceFormPlugin_3", "eafc-collect"),
                                orgName, sourceName, target.getString("name")));
                    } else {
                        // Stores the org's whole config list once any target matches; repeated
                        // puts for later targets write the same value.
                        resultMap.put(orgId, configDTOS);
                    }
                }
            }
        }
        // The cache is written only when every org passes, so afterDoOperation sees configs only
        // from a passing check.
        if(CollectionUtils.isEmpty(nonExistingOrgs)) {
            this.getPageCache().put(CACHE_KEY, JSONObject.toJSONString(resultMap));
        }
        return nonExistingOrgs;
    }

    public String getArcOrgName(Long orgId) {
        // Loads the org record by primary key, one query per distinct org in checkRelationConfig.
        return BusinessDataServiceHelper.loadSingle(orgId, "eafc_arc_org").getString("name");
    }

    /**
     * 以操作结果形式展示提示信息
     *
     * @param messages
     * @param totalNum
     **/
    public void showMessage(List<String> messages, int totalNum) {
        // An empty list shows nothing.
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        String title = ResManager.loadKDString("操作提示", "RelationChoiceFormPlugin_4", "eafc-collect");
        // Sets the open style's show type to modal on this view's show parameter before the result
        // is shown.
        getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);

        OperationResult operationResult = new OperationResult();
        // Each message becomes a warning-level error entry on a failed result; the bill count is
        // the number of loaded records, not the number of messages.
        operationResult.setSuccess(false);
        operationResult.setMessage("");
        for (String msg : messages) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Warning);
            errorInfo.setMessage(msg);
            errorInfo.setTitle(title);
            operationResult.addErrorInfo(errorInfo);
        }
        operationResult.setShowMessage(false);
        operationResult.setBillCount(totalNum);
        getView().showOperationResult(operationResult, title);
    }


    /**
     * 获取已存在的组件方案，按组织分组
     *
     * @return 组织ID到组件方案的映射，不存在时返回null
     **/
    private Map<Long, List<RelationConfigDTO>> getExitConfigs() {
        DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_source");
        // Keeps configs whose source is fpy_source, whose target is one of the chosen target ids,
        // and whose enable flag equals the VAR_1 value.
        QFilter filter1 = new QFilter("fpy_business_source", "=", source.getLong("id"));
        List<Object> targetIds = getTargetList().stream().map(target -> target.getPkValue()).collect(Collectors.toList());
        QFilter filter2 = new QFilter("fpy_business_target", "in", targetIds);
        QFilter filter4 = new QFilter("enable", "=", FpyMatchRelateConfConstant.Enable.VAR_1.getValue());
        DynamicObject[] configObjs = BusinessDataServiceHelper.load("fpy_match_relation_conf",
                        EafcUtil.getAllFieldSql("fpy_match_relation_conf"),
                        new QFilter[]{filter1, filter2, filter4});
        if(configObjs != null && configObjs.length != 0) {
            List<RelationConfigDTO> configList = new ArrayList<>();
            for (DynamicObject dynamicObject : configObjs) {
                RelationConfigDTO dto = RelationConfigDTO.toDTO(dynamicObject);
                // Records that toDTO turns into null are dropped.
                if (dto != null) {
                    configList.add(dto);
                }
            }
            // Each config is listed under every org in its arcOrgList; a config with orgs [1, 2]
            // appears in both lists. The map can still be empty if no DTO carries an org, and
            // checkRelationConfig then reports every org.
            return configList.stream()
                    .flatMap(config -> config.getArcOrgList().stream()
                            .map(orgId -> new AbstractMap.SimpleEntry<>(orgId, config)))
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                    ));
        } else {
            // Null, not an empty map, signals that the query found nothing; beforeDoOperation
            // tests for it.
            return null;
        }
    }


    public List<DynamicObject> getTargetList() {
        // fpy_targets is a multi-select basedata field; each row's fbasedataid is the referenced
        // business type, and with no selection the list is empty.
        DynamicObjectCollection targets = (DynamicObjectCollection) this.getModel().getValue("fpy_targets");
        List<DynamicObject> targetsList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(targets)) {
            for(DynamicObject row : targets) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                targetsList.add(basedataObj);
            }
        }
        return targetsList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        if ("fpy_targets".equals(key)) {
            String sourceNumber = (String)this.getView().getFormShowParameter().getCustomParam("businessNumber");
            // A number missing from BUSINESS_MAP, or a null one, leaves the picker unfiltered. For
            // "PZ" the list is limited to numbers HD and DY.
            List<String> targetKeys = (List)BUSINESS_MAP.get(sourceNumber);
            if (CollectionUtils.isEmpty(targetKeys)) {
                return;
            }
            QFilter qFilter = new QFilter("number", "in", targetKeys);
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }
}
