/*
 * Automatically links records of a configured source business type to records of a target business
 * type, writing relation rows and a per-record outcome log. autoMatch drives the flow: it loads
 * the source records, then for each rule item narrows them by the item's source condition, pages
 * through target records that share the first index value, joins source to target on every index
 * field, filters the join with the item's rules and saves the matches. Records dropped at each
 * stage are logged as failures (Fail_1 outside the source condition, Fail_2 never matched), while
 * matches become Success or Fail_3 logs plus new relation objects. The task number and config
 * given to the constructor are shared by every step and stamped on each log, and successful logs
 * also produce behavior records. After all items, voucher relation status is synced for every
 * input record.
 */
package kd.eafc.collect.service.relation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.relation.RelationBusEnum;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.collect.model.relation.RelationConfigItemDTO;
import kd.eafc.collect.model.relation.RelationLogDTO;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationStatusEnum;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance is bound to one task number and one config; every query, relation object and log
 * it writes reads them.
 */
public class AutoMatchHelper {

    private static final Log LOGGER = LogFactory.getLog(AutoMatchHelper.class);

    /**
     * Fields added to both the source and target select lists whatever the rules name, so the join
     * always carries id and eafc_arcorg.id and the result rows always hold "id" and "id_tar".
     */
    private static final Set<String> SELECT_COMMON = Sets.newHashSet(
            "id", "eafc_arcorg", "eafc_book_type", "eafc_business", "eafc_file_code", "eafc_file_sign", "eafc_uniqueid", "eafc_arcorg.id");

    /**
     * Appended to every target column in the join result so target names never collide with source
     * names; saveRelationList relies on it by reading "id_tar".
     */
    private static final String TARGET_SUFFIX = "_tar";

    /**
     * Batch number written to each log and used by queryLogs to limit the duplicate-log lookup to
     * this run.
     */
    private String taskNo;

    /**
     * Supplies the rule items, the source and target business numbers, the relation entity, and
     * the config id and creator stamped on logs.
     */
    private RelationConfigDTO config;

    public AutoMatchHelper(String taskNo, RelationConfigDTO config) {

        this.taskNo = taskNo;
        this.config = config;
    }

    /**
     * Returns at once when the config has no items or no records are given; otherwise each item
     * runs on its own over the same loaded source records, so one record can get logs from several
     * items.
     */
    public void autoMatch(List<DynamicObject> paramList) {

        List<RelationConfigItemDTO> configItemDTOList = config.getItemList();
        if(CollectionUtils.isEmpty(configItemDTOList) || CollectionUtils.isEmpty(paramList)){
            return;
        }

        // Both lookups throw KDBizException when a business number has no eafc_business_type row,
        // so a misconfigured scheme saves nothing.
        String srcBillId = getBusBillId(config.getSourceNumber());
        String targetBillId = getBusBillId(config.getTargetNumber());
        // Reloads the passed records by id as full objects of the source entity; later steps read
        // index values and log fields from these reloaded objects, not from the params.
        List<DynamicObject> dataList = getDataList(paramList, srcBillId);
        for (RelationConfigItemDTO itemDTO : configItemDTOList) {
            LOGGER.info("智能关联-批次号={}，方案编码={}，组件规则={}", taskNo, config.getNumber(), itemDTO.getRuleName());
            // The item's rules are stored as JSON; their source and target props decide the
            // selected columns, the join keys and the where filter.
            List<RelationRuleDTO> ruleList = SerializationUtils.fromJsonStringToList(itemDTO.getRuleConfigValue(), RelationRuleDTO.class);
            Pair<String, String> selectKeysPair = getSelectKeys(ruleList);

            //1-1 满足来源单据范围内单据
            try (DataSet srcDataSet = getPreDataSet(dataList, srcBillId, itemDTO.getSrcConditionValue(), selectKeysPair.getLeft(), Pair.of("id", "id"))) {
                //未关联到上
                List<DynamicObject> existDataList = handleSrcOutOfRangeData(dataList, srcDataSet, RelationStatusEnum.Fail_1, itemDTO.getRuleName());
                // existDataList keeps only records inside the item's source condition, the others
                // having just been logged Fail_1. The enclosing try closes srcDataSet after the
                // last page, while each page works on a copy of it.
                if (CollectionUtils.isEmpty(existDataList)) {
                    //未关联任何数据
                    LOGGER.info("智能关联-根据来源单据范围获取数据为空");
                    continue;
                }
                // Computed once per item because every page joins on the same pairs and pages the
                // target by the first of them.
                List<Pair<String, String>> indexFieldPairList = getIndexFieldList(ruleList);

                int pageNo = 1;
                // Page size comes from the relation_data_num setting, default 1000; a non-numeric
                // value makes parseInt throw and stops the run.
                int pageSize = Integer.parseInt(ConfigHelper.getValueIfEmpty("relation_data_num", "1000"));
                // Gathers matched source ids across all pages, so a record matched on any page
                // escapes the Fail_2 log below.
                Set<Long> resultSet = new HashSet<>(8);
                while (true) {
                    //1-2 获取目标单据分页数据
                    //1-3 匹配关联单据，获取关联成功数据
                    Pair<Integer, List<Map<String, Object>>> itemResult = relateDataByPage(pageNo, pageSize, srcDataSet, existDataList, targetBillId, itemDTO, selectKeysPair, indexFieldPairList, ruleList);
                    // count is the number of target rows read on this page, not the number of
                    // matches, so it alone decides whether another page exists.
                    int count = itemResult.getLeft();
                    List<Map<String, Object>> itemResultList = itemResult.getRight();
                    itemResultList.forEach(map -> resultSet.add((Long) map.get("id")));
                    //1-4 根据组件规则配置保存关联成功数据

                    handleRelatedData(itemResultList, itemDTO.getRuleType(), itemDTO.getRuleName());
                    // With pageSize 1000 and 2350 targets, pages hold 1000, 1000 and 350 rows and
                    // the third ends the loop; with exactly 2000, a third query returns 0 and ends
                    // it.
                    if (count < pageSize) {
                        break;
                    }
                    pageNo++;
                }
                // Logs Fail_2 for each in-range record whose id never appeared in a match; an
                // empty return only leads to the info log.
                List<DynamicObject> relationDataList = handleNotRelationData(existDataList, resultSet, RelationStatusEnum.Fail_2, itemDTO.getRuleName());
                if (CollectionUtils.isEmpty(relationDataList)) {
                    LOGGER.info("智能关联-未关联上任何数据，组件规则={}", itemDTO.getRuleName());
                }
            }
        }

        // Runs once after all items, over every input record whether matched or not.
        RelatedVoucherFlag(paramList);

    }

    /**
     * 分页查询目标单据，并与来源数据按索引字段匹配
     * @param pageNo 页码
     * @param pageSize 每页大小
     * @param srcDataSet 第一级来源数据
     * @param existDataList 第一级来源DO数据
     * @param targetBillId 目标单据id
     * @param itemDTO 组件规则
     * @param selectKeysPair 查询字段key
     * @param indexFieldPairList 索引字段
     * @param ruleList 规则配置
     * @return 本页目标单据数量及关联成功数据
     */
    public Pair<Integer, List<Map<String, Object>>> relateDataByPage(int pageNo, int pageSize, DataSet srcDataSet, List<DynamicObject> existDataList, String targetBillId, RelationConfigItemDTO itemDTO, Pair<String, String> selectKeysPair, List<Pair<String, String>> indexFieldPairList, List<RelationRuleDTO> ruleList) {

        //1-3 获取匹配目标单据数据DataSet
        DataSet targetDataSet = getPreDataSetByPage(existDataList, targetBillId, itemDTO.getTargetConditionValue(), selectKeysPair.getRight(), indexFieldPairList.get(0), pageSize, pageNo);
        // Counts on a copy so targetDataSet itself stays unread and can still be joined below.
        int count = targetDataSet.copy().count("id", false);
        // An empty page returns count 0, which is below any positive pageSize, so the caller's
        // loop ends.
        if (count == 0) {
            return Pair.of(0, Collections.emptyList());
        }

        // Joins a copy so the shared source DataSet can serve every later page.
        DataSet srcHandleDataSet = srcDataSet.copy();
        JoinDataSet joinDataSet = srcHandleDataSet.join(targetDataSet);
        // Every index pair becomes an equality join key, including the organization pair and the
        // pair already used to narrow the target query.
        for (Pair<String, String> indexPair : indexFieldPairList) {
            joinDataSet.on(indexPair.getLeft(), indexPair.getRight());
        }
        //2.1 数据过滤
        String[] leftKeys = getReNameSelectKey(selectKeysPair.getLeft(), null);
        String[] rightKeys = getReNameSelectKey(selectKeysPair.getRight(), TARGET_SUFFIX);
        DataSet dataSet = joinDataSet.select(leftKeys, rightKeys).finish();
        // Rows surviving the join are further filtered by an expression built from the whole rule
        // list, so non-index rules take effect here.
        DataSet resultDataSet = dataSet.where(RelationRuleDTO.printList(ruleList, true));

        // Each remaining row becomes one match map holding both the source and the renamed target
        // fields.
        List<Map<String, Object>> itemResultList = changeDataSet(resultDataSet);

        LOGGER.info("智能关联-页数={}，目标单据数量={}，关联成功数量={}", pageNo, count, itemResultList.size());

        return Pair.of(count, itemResultList);

    }


    /**
     * Collects the ids of all given records, packs them as base DTOs of the source business number
     * and asks BusRelationHelper to sync their voucher relation status.
     */
    public void RelatedVoucherFlag(List<DynamicObject> dataList){
        LOGGER.info("智能关联-标记关联凭证，数量={}", dataList.size());
        List<Long> collect = dataList.stream()
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());

        List<ArcBaseDto> baseDtoList = BusRelationHelper.packageBaseDtoById(config.getSourceNumber(), collect);
        BusRelationHelper.syncVoucherRelStatus(baseDtoList);
    }



    /**
     * Turns a DataSet into one map per row keyed by column name, e.g. {"id": 5, "id_tar": 9, ...}.
     * The count runs on a copy so an empty set returns an empty list without consuming the
     * iteration below.
     */
    public List<Map<String, Object>> changeDataSet(DataSet dataSet){
        List<Map<String, Object>> result = new ArrayList<>();
        int count = dataSet.copy().count("id",false);
        if(count == 0){
            return result;
        }
        String[] selectKeys = dataSet.getRowMeta().getFieldNames();
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map<String, Object> map = new HashMap<>(8);
            for (String key : selectKeys){
                map.put(key, row.get(key));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Chooses which matches to save: for rule type VAR_1 one row per source id, otherwise every
     * row. Called once per page, so grouping only spans that page's matches.
     */
    public void handleRelatedData(List<Map<String, Object>> result, String ruleType, String ruleName) {
        if(CollectionUtils.isEmpty(result)){
            return;
        }
        List<Map<String, Object>> finalResult = new ArrayList<>();
        // Groups match rows by source id and keeps the first row of each group after sorting,
        // leaving a single target per source record on this page.
        if(ruleType.equals(FpyMatchRelateConfConstant.FpyRuletype.VAR_1.getValue())) {
            Map<Object, List<Map<String, Object>>> groupedResult = result.stream()
                    .collect(Collectors.groupingBy(map -> map.get("id")));

            for (Map.Entry<Object, List<Map<String, Object>>> entry : groupedResult.entrySet()) {
                List<Map<String, Object>> sortedList = entry.getValue().stream()
                        .sorted(Comparator.comparing(map -> (Long)map.get("id")))
                        .collect(Collectors.toList());
                if(!sortedList.isEmpty()) {
                    finalResult.add(sortedList.get(0));
                }
            }
        } else {
            // Other rule types keep every match, so one source record may link to several targets.
            finalResult.addAll(result);
        }

        // Handing an empty list to saveRelationList performs no save and writes no logs.
        saveRelationList(finalResult, ruleName);
    }

    /**
     * Reads the ids present in the given DataSet from a copy, so the caller can still use the
     * original, then logs every record of dataList outside that set with the given status and
     * returns the rest.
     */
    public List<DynamicObject> handleSrcOutOfRangeData(List<DynamicObject> dataList, DataSet dataSet, RelationStatusEnum status, String ruleName) {
        Set<Long> resultSet = new HashSet<>();
        try (DataSet handleDataSet = dataSet.copy()) {
            for (Row row : handleDataSet) {
                resultSet.add(row.getLong("id"));
            }
        }
        return handleNotRelationData(dataList, resultSet, status, ruleName);
    }

    /**
     * 不在结果集中的数据记录为未关联日志，返回结果集中的数据
     * @param dataList
     * @param resultSet
     * @param status
     * @param ruleName 规则名称
     * @return
     */
    public List<DynamicObject> handleNotRelationData(List<DynamicObject> dataList, Set<Long> resultSet, RelationStatusEnum status, String ruleName) {
        List<DynamicObject> resultList = new ArrayList<>();
        List<RelationLogDTO> relationLogList = new ArrayList<>();
        for (DynamicObject dynamicObject : dataList) {
            // Ids are compared as Long; records keep their input order in the returned list.
            if (!resultSet.contains(dynamicObject.getLong("id"))) {
                relationLogList.add(RelationLogDTO.toDTO(dynamicObject, null, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), status, config.getConfigId(), config.getCreator(), ruleName));
            } else {
                resultList.add(dynamicObject);
            }
        }
        // Logs are written before returning; an empty log list is skipped inside saveRelationLogs.
        saveRelationLogs(relationLogList);
        return resultList;
    }

    /**
     * Splits a comma-joined key list and, when a suffix is given, aliases each key, e.g.
     * "id,eafc_uniqueid" with "_tar" gives "id as id_tar" and "eafc_uniqueid as
     * eafc_uniqueid_tar".
     */
    public String[] getReNameSelectKey(String selectKeys, String suffix){
        String[] selectKeysArr = selectKeys.split(",");
        if(StringUtils.isEmpty(suffix)){
            return selectKeysArr;
        }
        String[] resultArr = new String[selectKeysArr.length];
        for(int i=0;i<selectKeysArr.length;i++){
            String key = selectKeysArr[i];
            resultArr[i] = String.format("%s as %s", key, key+suffix);
        }
        return resultArr;
    }

    /**
     * 一级查询，按索引字段查询数据集
     * @param dataList 一级数据
     * @param entityName 一级实体
     * @param condition 条件
     * @param selectKeys 查询字段
     * @param indexField 索引字段
     * @return
     */
    public DataSet getPreDataSet(List<DynamicObject> dataList, String entityName, String condition, String selectKeys, Pair<String, String> indexField) {
        List<QFilter> conditionFilters = getConditionFilter(entityName, condition);
        // Index values are read from the source-side field of the pair; nulls, values whose string
        // form is empty and values equal to the integer 0 are left out of the IN list.
        List<Object> indexFiledList = dataList.stream().map(dynamicObject->dynamicObject.get(indexField.getLeft())).filter(item -> item != null && !item.toString().isEmpty() && !item.equals(0)).collect(Collectors.toList());
        QFilter idFilter = new QFilter(indexField.getRight(), "in", indexFiledList);
        conditionFilters.add(idFilter);
        // Unpaged query: every matching row of the entity is returned in one DataSet.
        return QueryServiceHelper.queryDataSet(RelationHandleHelper.class.getName(), entityName, selectKeys, conditionFilters.toArray(new QFilter[0]), null);
    }

    /**
     * 按索引字段分页查询
     * @param dataList 一级数据
     * @param entityName 查询实体
     * @param condition 条件
     * @param selectKeys 查询字段
     * @param indexField 索引字段
     * @param pageSize 页大小
     * @param pageNo 页号
     * @return
     */
    public DataSet getPreDataSetByPage(List<DynamicObject> dataList, String entityName, String condition, String selectKeys, Pair<String, String> indexField, int pageSize, int pageNo) {
        List<QFilter> conditionFilters = getConditionFilter(entityName, condition);
        // Same value extraction as getPreDataSet; the IN list restricts target rows to those
        // sharing a first index value with some in-range source record.
        List<Object> indexFiledList = dataList.stream().map(dynamicObject->dynamicObject.get(indexField.getLeft())).filter(item -> item != null && !item.toString().isEmpty() && !item.equals(0)).collect(Collectors.toList());
        QFilter idFilter = new QFilter(indexField.getRight(), "in", indexFiledList);
        conditionFilters.add(idFilter);

        // Converts the 1-based page number to a row offset, e.g. page 3 of size 1000 starts at row
        // 2000.
        int from = (pageNo - 1) * pageSize;
        // Ordering by id lets consecutive offsets walk the target rows in a fixed order.
        return ORM.create().queryDataSet(RelationHandleHelper.class.getName(), entityName, selectKeys, conditionFilters.toArray(new QFilter[0]), "id", from, pageSize);
    }

    /**
     * 获取索引字段，eafc_uniqueid优先
     * @param ruleList
     * @return
     */
    private List<Pair<String, String>> getIndexFieldList(List<RelationRuleDTO> ruleList) {
        List<Pair<String, String>> indexFieldList = new ArrayList<>();
        //默认组织
        indexFieldList.add(Pair.of("eafc_arcorg.id", "eafc_arcorg.id"));
        // Holds the first indexed rule whose target prop is eafc_uniqueid; it is moved to the
        // front so the paged target query filters on unique ids instead of organizations.
        Pair<String, String> fistIndexField = null;
        for (RelationRuleDTO ruleDTO : ruleList) {
            Boolean indexFlag = ruleDTO.getIndexFlag();
            // Rules without a true index flag only take part in the where filter, not the join.
            if (indexFlag == null || !indexFlag) {
                continue;
            }
            // Only the first eafc_uniqueid rule goes to the front; later ones are appended like
            // other index pairs. Example: rules [A→B indexed, X→eafc_uniqueid indexed] give [(X,
            // eafc_uniqueid), (eafc_arcorg.id, eafc_arcorg.id), (A, B)].
            if ("eafc_uniqueid".equals(ruleDTO.getTarProp()) && fistIndexField == null) {
                fistIndexField = Pair.of(ruleDTO.getSrcProp(), ruleDTO.getTarProp());
            } else {
                indexFieldList.add(Pair.of(ruleDTO.getSrcProp(), ruleDTO.getTarProp()));
            }
        }
        if (fistIndexField != null) {
            indexFieldList.add(0, fistIndexField);
        }
        if (CollectionUtils.isEmpty(indexFieldList)) {
            throw new KDBizException(ResManager.loadKDString("智能组件-目标单据关联条件未配置索引字段", "AutoMatchHelper_0", "eafc-collect"));
        }
        return indexFieldList;
    }

    /**
     * Returns a mutable list, empty when no condition is set or it parses to nothing, so callers
     * can add their IN filter to it.
     */
    public List<QFilter> getConditionFilter(String entityName, String conditionValue){
        List<QFilter> filters = new ArrayList<>();
        if(StringUtils.isNotEmpty(conditionValue)){
            //过滤条件
            QFilter srcConditionQFilter = changeQFilter(entityName, conditionValue);
            if (srcConditionQFilter != null) {
                filters.add(srcConditionQFilter);
            }
        }
        return filters;
    }

    /**
     * Parses the stored JSON filter and builds a QFilter against the entity's metadata; a JSON
     * null gives null, while any parse or build error is logged and rethrown as KDBizException,
     * stopping the run.
     */
    public QFilter changeQFilter(String entityName, String conditionValue) {
        try {
            FilterCondition condition = SerializationUtils.fromJsonString(conditionValue, FilterCondition.class);
            if(condition == null){
                return null;
            }
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        } catch (Exception exception) {
            LOGGER.error("changeQFilter error", exception);
            throw new KDBizException(ResManager.loadKDString("获取过滤条件失败", "AutoMatchHelper_1", "eafc-collect"));
        }
    }

    /**
     * Builds comma-joined select lists for source and target from the rule props plus
     * SELECT_COMMON; the sets drop duplicate names, so field order is not fixed.
     */
    public Pair<String, String> getSelectKeys(List<RelationRuleDTO> ruleList) {
        Set<String> srcRuleKeys = ruleList.stream().map(rule -> rule.getSrcProp()).collect(Collectors.toSet());
        Set<String> targetRuleKeys = ruleList.stream().map(rule -> rule.getTarProp()).collect(Collectors.toSet());
        srcRuleKeys.addAll(SELECT_COMMON);
        targetRuleKeys.addAll(SELECT_COMMON);
        return Pair.of(StringUtils.join(srcRuleKeys, ","), StringUtils.join(targetRuleKeys, ","));
    }



    /**
     * Maps a business number to its bill entity via eafc_business_type; throws KDBizException when
     * no row has that number.
     */
    public String getBusBillId(String businessNum){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_business_type", "id,eafc_billid", new QFilter[]{new QFilter("number", "=", businessNum)});
        if(dynamicObject == null){
            throw new KDBizException(ResManager.loadKDString("智能组件-未找到三级类别", "AutoMatchHelper_2", "eafc-collect"));
        }
        return dynamicObject.getString("eafc_billid");
    }

    /**
     * Copies each log DTO onto a new fpy_relation_log object, source values on the plain fields
     * and target values on the _tar fields, stamps the current time, saves them together and then
     * records behavior.
     */
    public static void saveRelationLogs(List<RelationLogDTO> relationLogs) {
        if (CollectionUtils.isEmpty(relationLogs)) {
            return;
        }
        List<DynamicObject> relationLogsDO = new ArrayList<>(8);
        for (RelationLogDTO relationLog : relationLogs) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");
            log.set("fpy_task_no", relationLog.getTaskNo());
            log.set("fpy_relation_mode", relationLog.getRelationMode());
            log.set("fpy_relation_status", relationLog.getRelationStatus());
            log.set("fpy_relation_conf", relationLog.getRelationConfig());
            log.set("fpy_rule_name", relationLog.getRuleName());
            log.set("fpy_operator", relationLog.getOperator());
            log.set("fpy_createdate", new Date());
            log.set("eafc_arcorg", relationLog.getArcorgSrc());
            log.set("fpy_arcorg_tar", relationLog.getArcorgTar());
            log.set("fpy_book_type", relationLog.getBookTypeSrc());
            log.set("fpy_book_type_tar", relationLog.getBookTypeTar());
            log.set("fpy_business", relationLog.getBusinessSrc());
            log.set("fpy_business_tar", relationLog.getBusinessTar());
            log.set("fpy_file_code", relationLog.getFileCodeSrc());
            log.set("fpy_file_code_tar", relationLog.getFileCodeTar());
            log.set("fpy_file_sign", relationLog.getFileSignSrc());
            log.set("fpy_file_sign_tar", relationLog.getFileSignTar());
            log.set("fpy_id", relationLog.getIdSrc());
            log.set("fpy_id_tar", relationLog.getIdTar());
            log.set("fpy_description", relationLog.getDescription());
            relationLogsDO.add(log);
        }
        if (CollectionUtils.isNotEmpty(relationLogsDO)) {
            SaveServiceHelper.save(relationLogsDO.toArray(new DynamicObject[0]));
        }
        saveBehavior(relationLogsDO);
    }

    /**
     * Records a behavior entry for both sides of each Success log, splitting ids into invoices and
     * other bills by whether their business equals the FP business id.
     */
    private static void saveBehavior(List<DynamicObject> relationLogsDO) {
        List<Long> billIds = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        try {
            // Takes the first id returned for business number FP; fpy_business values are compared
            // to it with equals.
            Long businessFpid = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0);
            for (DynamicObject relationLog : relationLogsDO) {
                // Only Success logs produce behavior entries; failure logs are skipped.
                if (RelationStatusEnum.Success.getStatus().equals(relationLog.getString("fpy_relation_status"))) {
                    if (businessFpid.equals(relationLog.get("fpy_business"))) {
                        invoiceIds.add((Long) relationLog.get("fpy_id"));
                    } else {
                        billIds.add((Long) relationLog.get("fpy_id"));
                    }
                    if (businessFpid.equals(relationLog.get("fpy_business_tar"))) {
                        invoiceIds.add((Long) relationLog.get("fpy_id_tar"));
                    } else {
                        billIds.add((Long) relationLog.get("fpy_id_tar"));
                    }
                }
            }
            if (invoiceIds.size() > 0) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds.toArray(), EafcInvoiceConstant.DT);
                BehaviorSaveService.saveBehavior(invoices, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            }
            if (billIds.size() > 0) {
                DynamicObject[] baseBillls = BusinessDataServiceHelper.load(billIds.toArray(), EafcBaseBillConstant.DT);
                BehaviorSaveService.saveBehavior(baseBillls, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            }
        } catch (Throwable e) {
            // Any error here is only logged, so the logs already saved by saveRelationLogs stay in
            // place.
            LOGGER.error("智能关联行为日志出错", e.getMessage());
        }
    }

    /**
     * For each match pair: no relation row yet means a new relation object and a Success log; an
     * existing relation without a log in this task gets a Fail_3 log; an existing relation that
     * already has a log in this task adds nothing.
     */
    public void saveRelationList(List<Map<String, Object>> dataList, String ruleName) {
        List<RelationLogDTO> relationLogList = new ArrayList<>();
        List<DynamicObject> saveList = new ArrayList<>();

        for (Map<String, Object> map : dataList) {
            Long srcId = (Long) map.get("id");
            Long targetId = (Long) map.get("id_tar");
            // Relation objects are saved only after the loop, so this lookup sees relations from
            // earlier pages and items but not those queued in this call.
            DynamicObject relation = queryRelation(srcId, targetId);
            RelationLogDTO logDTO = null;
            // 存在关联关系
            if (relation != null) {
                // A log for the same pair and task means this run already recorded the pair, e.g.
                // matched on an earlier page, so no second log is written.
                DynamicObject log = queryLogs(srcId, targetId);
                // 关联关系不存在关联日志
                if (log == null) {
                    // 重复关联
                    logDTO = RelationLogDTO.toDTO(map, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), RelationStatusEnum.Fail_3, config.getConfigId(), config.getCreator(), ruleName);
                }
            } else {
                logDTO = RelationLogDTO.toDTO(map, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), RelationStatusEnum.Success, config.getConfigId(), config.getCreator(), ruleName);
                // Builds the relation from the log DTO so the relation row and the Success log
                // carry the same ids and unique ids.
                saveList.add(createRelationObj(logDTO));
            }
            if(logDTO != null) {
                relationLogList.add(logDTO);
            }
        }
        // Relations are saved before their logs.
        if(CollectionUtils.isNotEmpty(saveList)) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
        saveRelationLogs(relationLogList);
    }

    public List<DynamicObject> getDataList(List<DynamicObject> paramList, String entityName) {
        // Keeps the params' order and ids as given; the returned array comes from the load and is
        // wrapped in a fixed-size list.
        List<Object> idList = paramList.stream().map(param -> param.get("id")).collect(Collectors.toList());
        DynamicObject[] dataList = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        return Arrays.asList(dataList);
    }

    public DynamicObject queryRelation(Long srcId, Long targetId) {
        String entityName = config.getRelationEntity();
        // The enum for this source/target pair names the relation's two id fields as
        // "sourceField,targetField"; the first is matched to srcId and the second to targetId.
        String relationIdField = RelationBusEnum.getEnumByBusNum(config.getSourceNumber(), config.getTargetNumber())
                .getRelationIdField();
        String[] fields = relationIdField.split(",");
        QFilter qFilter = new QFilter(fields[0], "=", srcId).and(fields[1], "=", targetId);
        return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{qFilter});
    }

    public DynamicObject queryLogs(Long id, Long idTar) {
        // Limited to the current taskNo, so logs from earlier runs do not count.
        QFilter qFilter = new QFilter("fpy_id", "=", id)
                .and("fpy_id_tar", "=", idTar)
                .and("fpy_task_no", "=", taskNo);
        return BusinessDataServiceHelper.loadSingle("fpy_relation_log", "id", new QFilter[]{qFilter});

    }

    /**
     * Fills a new relation object of the configured relation entity, placing source and target ids
     * and unique ids by role: the source number (PZ, or DY for bill/bank receipt) decides which
     * side is the voucher or bill.
     */
    public DynamicObject createRelationObj(RelationLogDTO relationLog) {
        String entityName = config.getRelationEntity();
        String sourceNumber = config.getSourceNumber();
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(entityName);
        switch (entityName) {
            case "eafc_voucher_bank_receipt":
                // When the source is PZ, the source side fills the voucher fields; otherwise
                // source and target swap roles.
                if ("PZ".equals(sourceNumber)) {
                    relation.set("eafc_voucherid", relationLog.getIdSrc());
                    relation.set("eafc_bankreceiptid", relationLog.getIdTar());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdTar());
                } else {
                    relation.set("eafc_bankreceiptid", relationLog.getIdSrc());
                    relation.set("eafc_voucherid", relationLog.getIdTar());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdSrc());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_updatetime", new Date());
                relation.set("eafc_createtime", new Date());
                break;
            case "eafc_voucher_bill":
                if ("PZ".equals(sourceNumber)) {
                    relation.set("eafc_voucherid", relationLog.getIdSrc());
                    relation.set("eafc_billid", relationLog.getIdTar());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdTar());
                } else {
                    relation.set("eafc_billid", relationLog.getIdSrc());
                    relation.set("eafc_voucherid", relationLog.getIdTar());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_updatetime", new Date());
                relation.set("eafc_createtime", new Date());
                relation.set("eafc_is_direct", "1");
                relation.set("eafc_upstream_bill_no", "");
                break;
            case "eafc_bill_bank_receipt":
                // In the bill/bank-receipt relation, a DY source fills the bill fields; any other
                // source fills the bank receipt fields.
                if ("DY".equals(sourceNumber)) {
                    relation.set("eafc_billid", relationLog.getIdSrc());
                    relation.set("eafc_bankreceiptid", relationLog.getIdTar());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdTar());
                } else {
                    relation.set("eafc_bankreceiptid", relationLog.getIdSrc());
                    relation.set("eafc_billid", relationLog.getIdTar());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_modifydate", new Date());
                relation.set("eafc_createdate", new Date());
                break;
            // Any other relation entity is rejected with KDBizException, which stops
            // saveRelationList before anything of that page is saved.
            default:
                throw new KDBizException(ResManager.loadKDString("智能关联-不支持的关联关系", "AutoMatchHelper_3", "eafc-collect"));
        }
        // Marks every relation created here as coming from the automatic match.
        relation.set("eafc_source_system", "auto");
        return relation;
    }

    /**
     * Only the PZ business number reaches the load of eafc_voucher records for the given ids;
     * other numbers return without any query.
     */
    public static void deleteRelation(List<Object> idList, String busNum){
        if (busNum.equals("PZ")){
            new QFilter("eafc_voucherid", "in", idList);
            BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        }
    }
}
