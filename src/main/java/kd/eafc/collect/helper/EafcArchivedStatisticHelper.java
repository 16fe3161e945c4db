/*
 * Computes archive-collection statistics for dashboard-style views. It looks up business types and
 * their category settings to sort category ids into volume/file groups and paper-mode groups,
 * builds QFilter lists for organisation, business type and a monthly period, and runs grouped
 * count queries over base bills, volumes and soft boxes, each returning a map from the grouped
 * value to its count. Those maps feed chart series aligned by business type or by org id, and
 * progress calculators that write a count and a whole-number percentage onto an IDataModel.
 * calculateBoxedProgress expects the four-key map that splitBusinessType returns, and date ranges
 * use the system default time zone.
 */
package kd.eafc.collect.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.util.DateUtils;

public class EafcArchivedStatisticHelper {

    /**
     * Grouping column for base-bill counts by business type, so the resulting map keys are
     * business type numbers that can be matched against the codes in EafcCollectConstant's name
     * map.
     */
    public final static String EAFC_BUSINESS_NUMBER = "eafc_business.number";
    // 排除的业务类型编码
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC", "HD", "FP");

    /**
     * 拆分业务类型组
     *
     * @return
     */
    public Map<String, List<Long>> splitBusinessType() {
        // The name map's keys are the business type codes to report on; its values are used
        // elsewhere as chart axis labels.
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        Collection<String> businessNum = businessNumMap.keySet();
        // 查询业务类型
        DynamicObjectCollection businessTypeColl = queryBusinessType(businessNum, OTHER_LIST);
        // Ids of 0 are dropped and the set removes duplicates before the ids are used as the "in"
        // list for the category query.
        Set<Long> bsTypeIds = businessTypeColl.stream().filter(businessType -> businessType.getLong("id") != 0)
            .map(businessType -> (Long)businessType.getLong("id")).collect(Collectors.toSet());
        // 查询业务类型配置
        DynamicObjectCollection cateoryColl = queryCategory(bsTypeIds);
        // 案卷,卷内
        Map<String, List<Long>> businessTypeMap = new HashMap<>(4);
        // Each category row is added to exactly one list of each pair: volume or file by
        // aggregation level, and mode-volume or mode-file by paper manage mode. Any level or mode
        // other than VAR_1, including null, falls into the file-side list.
        List<Long> volumeBsTypeIds = new ArrayList<>(10);// 案卷整理
        List<Long> fileBsTypeIds = new ArrayList<>(10);// 文件整理
        List<Long> modeVolumeBsTypeIds = new ArrayList<>(10);//抱封操作--案卷按照卷封总数统计
        List<Long> modeFileBsTypeIds = new ArrayList<>(10);//抱封操作 ：文件按照件封总数统计
        long categoryId;
        String level;
        String manageMode;
        for (final DynamicObject dynamicObject : cateoryColl) {
            level = dynamicObject.getString("eafc_aggregation_level_g");
            categoryId = dynamicObject.getLong("eafc_category.id");
            if (EafcCategoryEditConstant.AggregationLevelG.VAR_1.getValue().equals(level)) {
                volumeBsTypeIds.add(categoryId);
            } else {
                fileBsTypeIds.add(categoryId);
            }
            manageMode = dynamicObject.getString("eafc_paper_manage_mode");
            if (EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(manageMode)) {
                modeVolumeBsTypeIds.add(categoryId);
            } else {
                modeFileBsTypeIds.add(categoryId);
            }
        }

        // Callers read the lists by these literal keys, so renaming a key here breaks lookups such
        // as calculateBoxedProgress's get("modeFileBsTypeIds"), which would then be null.
        businessTypeMap.put("volumeBsTypeIds", volumeBsTypeIds);
        businessTypeMap.put("fileBsTypeIds", fileBsTypeIds);
        businessTypeMap.put("modeVolumeBsTypeIds", modeVolumeBsTypeIds);
        businessTypeMap.put("modeFileBsTypeIds", modeFileBsTypeIds);
        return businessTypeMap;
    }

    /**
     * Returns midnight at the start of the given day in the JVM's default zone, so the same
     * LocalDate gives different instants on servers in different zones.
     */
    public Date convertLocalDateToDate(LocalDate localDate) {
        ZoneId zoneId = ZoneId.systemDefault();
        return Date.from(localDate.atStartOfDay(zoneId).toInstant());
    }


    /**
     * Loads the category settings (aggregation level, paper manage mode, cycle) for the given
     * category ids; used only by splitBusinessType.
     */
    private DynamicObjectCollection queryCategory(Set<Long> bsTypeIds) {
        final String selectProperties = "eafc_category.id, eafc_aggregation_level_g, eafc_paper_manage_mode, eafc_cycle";
        QFilter filter = new QFilter("eafc_category.id", "in", bsTypeIds);
        return 
            QueryServiceHelper.query("eafc_category_edit", selectProperties, new QFilter[] {filter});
    }

    /**
     * 获取收集业务类型配置
     * @param businessNum：业务类型编码
     * @param otherList：非业务类型编码
     * @return
     */
    public static DynamicObjectCollection queryCategory(Collection<String> businessNum, List<String> otherList){
        // Unlike splitBusinessType, this overload does not drop zero ids or duplicates before
        // building the "in" filter.
        DynamicObjectCollection dynamicObjects = queryBusinessType(businessNum,otherList);
        List<Long> bsTypeIds = dynamicObjects.stream().map(obj ->obj.getLong("id")).collect(Collectors.toList());
        // 查询业务类型配置
        String selectProperties = "eafc_category.id, eafc_aggregation_level_g, eafc_paper_manage_mode, eafc_cycle";
        QFilter filter = new QFilter("eafc_category.id", "in", bsTypeIds);
        return 
                QueryServiceHelper.query("eafc_category_edit", selectProperties, new QFilter[] {filter});
    }
    /**
     * 获取收集业务类型信息
     * @param businessNum：业务类型编码
     * @param otherList：非业务类型编码
     * @return
     */
    public static DynamicObjectCollection queryBusinessType(Collection<String> businessNum, List<String> otherList) {
        // The code must be in businessNum; when otherList is given, codes in it are excluded even
        // if businessNum contains them. A null otherList applies no exclusion.
        final String selectProperties = "id, eafc_fcategory_code, eafc_radiogroupfield";
        QFilter filter = new QFilter("eafc_fcategory_code", "in", businessNum);
        if (otherList!=null) {
            filter.and("eafc_fcategory_code", "not in", otherList);//其他的归档业务类型 其他整理
        }
        return 
                QueryServiceHelper.query("eafc_business_type", selectProperties, new QFilter[] {filter});
    }

    /**
     * @function 获取gropBy分组结果集
     * @param orgIds
     * @param period
     * @param typeIdList
     * @return
     */
    public Map<String, Object> getDataStatisticsMap(final List<Object> orgIds, final Date period,
                                                    final List<Long> typeIdList) {
        // 获取收集数据统计数据
        boolean isCurrentPeriod = true;
        // Current and previous periods use the same org and type filters and differ only in the
        // month range built by getPeriodQfilter.
        List<QFilter> currentQfilters = getQueryQFilters(orgIds, isCurrentPeriod, period, typeIdList);
        // Both maps are keyed by business type number, which is what getBusinessTypeNumMap looks
        // up with the name map's codes.
        Map<String, Integer> currentBaseBillMap = getBaseBillData(currentQfilters, EAFC_BUSINESS_NUMBER);
        // 上一周期收集数据统计
        List<QFilter> lastFilters = getQueryQFilters(orgIds, !isCurrentPeriod, period, typeIdList);
        Map<String, Integer> lastBaseBillMap = getBaseBillData(lastFilters, EAFC_BUSINESS_NUMBER);
        // 获取当前周期和上一周期业务类型数据统计组数据
        Map<String, Object> businessTypeNumMap = getBusinessTypeNumMap(currentBaseBillMap, lastBaseBillMap, typeIdList);
        // These sizes count every business number that had at least one bill in the period,
        // whether or not it appears on the chart axis built above.
        businessTypeNumMap.put("currentBsTypeNum", currentBaseBillMap.size());
        businessTypeNumMap.put("lastBsTypeNum", lastBaseBillMap.size());
        return businessTypeNumMap;
    }

    /**
     * @function 获取当前周期和上一周期业务类型数量组
     * @param currentBaseBillMap :当前周期业务类型收集数据数量集合
     * @param lastBaseBillMap:上一周期业务类型收集数据数量集合
     * @param typeIdList
     * @return
     */
    public Map<String, Object> getBusinessTypeNumMap(final Map<String, Integer> currentBaseBillMap,
                                                     final Map<String, Integer> lastBaseBillMap,
                                                     final List<Long> typeIdList) {
        // Builds three parallel lists in the name map's iteration order, so index i of the axis
        // names, current counts and previous counts always refers to the same business type.
        List<String> categoryAxisName;
        BigDecimal currentCollTotalNum;
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        Map<String, Object> businessTypeValueMap = new HashMap<>(16);
        categoryAxisName = new ArrayList<>(8);
        currentCollTotalNum = BigDecimal.ZERO;
        BigDecimal lastCollTotalNum;
        List<BigDecimal> currentCollNumList;
        List<BigDecimal> lastCollNumList;
        lastCollTotalNum = BigDecimal.ZERO;
        currentCollNumList = new ArrayList<>(businessNumMap.size());
        lastCollNumList = new ArrayList<>(businessNumMap.size());
        List<String> categoryCodeList = new ArrayList<>(10);
        // When a type filter is given, its ids are converted to category codes so they can be
        // compared with the name map's keys; otherwise categoryCodeList stays empty and all
        // non-excluded codes are shown.
        if (typeIdList != null && !typeIdList.isEmpty()) {
            DynamicObjectCollection collection = QueryServiceHelper.query("eafc_business_type",
                "eafc_fcategory_code", new QFilter[] {new QFilter("id", "in", typeIdList)});
            categoryCodeList =
                collection.stream().map(obj -> obj.getString("eafc_fcategory_code")).collect(Collectors.toList());
        }
        for (Map.Entry<String, String> entry : businessNumMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Evaluated as (filter given and code not selected) or code excluded, so codes in
            // OTHER_LIST are skipped even when selected explicitly.
            if (!categoryCodeList.isEmpty() && !categoryCodeList.contains(key) || OTHER_LIST.contains(key)) {
                continue;
            }
            // 业务类型名称
            categoryAxisName.add(value);
            // 当前周期归档业务类型数量获取
            Integer currentCollNum = currentBaseBillMap.get(key);
            // A type with no bills in the period still gets a slot so the lists stay aligned.
            // Example: current {A=3}, previous {A=1, B=2}, name map A then B gives current [3, 0]
            // total 3 and previous [1, 2] total 3.
            if (currentCollNum == null) {
                currentCollNum = 0;
            }
            currentCollNumList.add(BigDecimal.valueOf(currentCollNum));
            currentCollTotalNum = currentCollTotalNum.add(BigDecimal.valueOf(currentCollNum));
            // 上一周期归档业务类型数量获取
            Integer lastCollNum = lastBaseBillMap.get(key);
            if (lastCollNum == null) {
                lastCollNum = 0;
            }
            lastCollNumList.add(BigDecimal.valueOf(lastCollNum));
            lastCollTotalNum = lastCollTotalNum.add(BigDecimal.valueOf(lastCollNum));
        }
        // 业务类型名称组
        businessTypeValueMap.put("categoryAxisNameList", categoryAxisName);
        // 当前周期业务类型收集数量组
        businessTypeValueMap.put("currentCollNumList", currentCollNumList);
        // 当前周期收集总数
        businessTypeValueMap.put("currentCollTotalNum", currentCollTotalNum);
        // 上一周期业务类型收集数量组
        businessTypeValueMap.put("lastCollNumList", lastCollNumList);
        // 上一周期收集总数
        businessTypeValueMap.put("lastCollTotalNum", lastCollTotalNum);
        return businessTypeValueMap;
    }

    /**
     * Filters for the eafc_base_bill queries: explicit type ids replace the OTHER_LIST exclusion,
     * and period and org filters are added only when getPeriodQfilter and getArcOrgQFilters return
     * one.
     */
    public List<QFilter> getQueryQFilters(final List<Object> orgIds, final boolean isCurrentPeriod,
                                          final Date period, final List<Long> typeIdList) {
        // The returned list is a mutable ArrayList, so methods that append to it (getElecDocData)
        // change the caller's list.
        List<QFilter> filters = new ArrayList<>();
        if (typeIdList != null && !typeIdList.isEmpty()) {
            QFilter filter = new QFilter("eafc_business.id", "in", typeIdList);
            filters.add(filter);
        }else{
            QFilter filter = new QFilter("eafc_business.eafc_fcategory_code", "not in", OTHER_LIST);//排除其它
            filters.add(filter);
        }

        QFilter periodFilter = getPeriodQfilter(isCurrentPeriod, period);
        if (periodFilter != null) {
            filters.add(periodFilter);
        }
        QFilter arcOrgQFilter = getArcOrgQFilters(orgIds);
        if (arcOrgQFilter != null) {
            filters.add(arcOrgQFilter);
        }
        return filters;
    }

    /**
     * Returns a closed range on eafc_period covering one calendar month: the month of period, or
     * the month before it when isCurrentPeriod is false.
     */
    public QFilter getPeriodQfilter(final boolean isCurrentPeriod, final Date period) {
        QFilter filter = null;
        // 如果工具栏的会计期间没有选择，则查询所有条件
        if (period == null) {
            // A null period returns null, and getQueryQFilters then adds no date restriction at
            // all.
            return filter;
        }
        Date startDate = null;
        Date endDate = null;
        if (isCurrentPeriod) {
            // 按月获取周期开始时间
            startDate = getFirstDayOfMonth(period);
            endDate = getLastDayOfMonth(period);
        } else {
            // The previous period is whatever month DateUtils.addMonth with -1 lands in; the range
            // is then widened to that whole month.
            Date lastPeriod = DateUtils.addMonth(period, -1);
            startDate = getFirstDayOfMonth(lastPeriod);
            endDate = getLastDayOfMonth(lastPeriod);
        }
        // Example: a period on the 15th of a month gives a range from the 1st at 00:00 to the last
        // day at 23:59:59.999, so the day of month inside period does not matter.
        filter = new QFilter("eafc_period", ">=", startDate);
        filter.and("eafc_period", "<=", endDate);
        return filter;
    }

    /**
     * 获取案卷和卷内数据
     *
     * @param filters
     * @param volumeBsTypeIds
     * @return
     */
    public Map<String, Integer> getVolumeBaseBillData(final List<QFilter> filters, final List<Long> volumeBsTypeIds,
                                                      final String field) {
        // The caller's filters are copied so the business-type filter does not leak into their
        // list.
        List<QFilter> allFilters = new ArrayList<>(10);
        allFilters.addAll(filters);
        // Unlike getFilesData, this filter is added even when volumeBsTypeIds is empty.
        QFilter filter = new QFilter("eafc_business", "in", volumeBsTypeIds);
        allFilters.add(filter);
        // The query groups on field and counts rows per group as archive_num; try-with-resources
        // closes the DataSet after getBaseBillDataMap has read every row.
        try (DataSet baseBillData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
            "id, eafc_business.number, eafc_arcorg.id, eafc_data_stauts, eafc_box_status",
            allFilters.toArray(new QFilter[0]), null).groupBy(new String[] {field}).count("archive_num").finish()) {
            return getBaseBillDataMap(baseBillData, field);
        }
    }

    /**
     * 获取电子归档数据
     * @param filters
     * @param field
     * @return
     */
    public Map<String, Integer> getElecDocData(List<QFilter> filters,final String field){
        // Keeps only bills with entity status VAR_1 and data status VAR_5 on top of the caller's
        // filters.
        QFilter filter = new QFilter("eafc_entity_status", "=", EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // Appends to the given list itself rather than a copy, so the caller's list keeps this
        // filter afterwards.
        filters.add(filter);
        try (DataSet baseBillData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                "id, eafc_business.number, eafc_arcorg.id, eafc_data_stauts, eafc_box_status",
                filters.toArray(new QFilter[0]), null).groupBy(new String[] {field}).count("archive_num").finish()) {
            return getBaseBillDataMap(baseBillData, field);
        }
    }

    /**
     * @param filters
     * @param field
     * @return java.util.Map<java.lang.String, java.lang.Integer>
     * @function 获取基础收集数据
     */
    public Map<String, Integer> getBaseBillData(final List<QFilter> filters, final String field) {
        // Shared grouped-count query: one row per distinct value of field, with the row count in
        // archive_num, turned into a map by getBaseBillDataMap.
        try (DataSet baseBillData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
            "id, eafc_business.number, eafc_arcorg.id, eafc_data_stauts, eafc_box_status",
            filters.toArray(new QFilter[0]), null).groupBy(new String[] {field}).count("archive_num").finish()) {
            return getBaseBillDataMap(baseBillData, field);
        }
    }

    /**
     * Reads a grouped DataSet into value-to-count pairs; a null DataSet gives an empty map. The
     * key is read as a string, so numeric group columns such as eafc_arcorg.id become their text
     * form.
     */
    public Map<String, Integer> getBaseBillDataMap(final DataSet dataSet, final String field) {
        Map<String, Integer> dataMap = new HashMap<>(16);

        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String key = row.getString(field);
            Integer collectionCount = row.getInteger("archive_num");
            // Each group appears once, so no count is overwritten; a null group value is stored
            // under a null key.
            dataMap.put(key, collectionCount);
        }
        return dataMap;
    }

    /**
     * A null or empty org list returns null, meaning no org restriction, and every caller checks
     * for null before adding it.
     */
    public QFilter getArcOrgQFilters(final List<Object> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        return new QFilter("eafc_arcorg", "in", orgIds);
    }

    /**
     * 上架：按所选会计期间的年份及月份统计
     * @param orgIds
     * @param field
     * @param period
     * @param typeIdList
     * @return
     */
    public Map<String, Integer> getBoxPutOnShelves(final List<Object> orgIds, final String field, final Date period,
        final List<Long> typeIdList) {
        List<QFilter> filters = new ArrayList<>(10);
        QFilter arcOrgQFilters = getArcOrgQFilters(orgIds);
        if (null != arcOrgQFilters) {
            filters.add(arcOrgQFilters);
        }
        if (typeIdList != null && !typeIdList.isEmpty()) {
            QFilter filter = new QFilter("eafc_business.id", "in", typeIdList);
            filters.add(filter);
        }
        // period must not be null, since the year helpers call date.toInstant(). The range covers
        // the whole calendar year of period.
        Date firstDayOfYear = getFirstDayOfYear(period);
        Date lastDayOfYear = getLastDayOfYear(period);
        QFilter filter = new QFilter("eafc_year", ">=", firstDayOfYear);
        filter.and("eafc_year", "<=", lastDayOfYear);
        // 指定上架月份数据
        int month = DateUtils.getMonth(period) + 1;
        filter.and("eafc_month", "=", String.valueOf(month));
        filters.add(filter);
        // Counts soft boxes on eafc_voucher_soft_box rather than base bills, grouped by the
        // requested field.
        try (DataSet dateSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_voucher_soft_box",
                "id, eafc_box_status, eafc_arcorg, eafc_year, eafc_month", filters.toArray(new QFilter[0]), null)
            .groupBy(new String[] {field}).count("archive_num").finish()) {
            return getBaseBillDataMap(dateSet, field);
        }
    }

    /**
     * 获取文件数据
     * @param filters
     * @param fileBsTypeIds
     * @param field
     * @return
     */
    public Map<String, Integer> getFilesData(final List<QFilter> filters, final List<Long> fileBsTypeIds,
        final String field) {
        // An empty or null fileBsTypeIds adds no type filter, so all business types matching the
        // caller's filters are counted.
        List<QFilter> qFilters = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(fileBsTypeIds)) {
            QFilter filter = new QFilter("eafc_business", "in", fileBsTypeIds);
            qFilters.add(filter);
        }
        qFilters.addAll(filters);
        return getBaseBillData(qFilters, field);
    }

    /**
     *
     * @param orgIds 机构组
     * @param volumeBsTypeIds 案卷业务类型组
     * @param field 分组列
     * @param period
     * @param typeIdList
     * @return
     */
    public Map<String, Integer> queryVolumeData(final List<Object> orgIds, final List<Long> volumeBsTypeIds, final String field,
                                                final Date period, final List<Long> typeIdList) {
        // 查询过滤器组
        List<QFilter> qFilters = new ArrayList<>(10);
        // 按周期查询过滤器
        QFilter periodFilter = getVolumePeriodQfilter(period);
        // getVolumePeriodQfilter never returns null, so this check always passes; a null period
        // fails earlier inside it.
        if (periodFilter != null) {
            qFilters.add(periodFilter);
        }
        // 按机构查询过滤器
        QFilter arcOrgQFilter = getArcOrgQFilters(orgIds);
        if (arcOrgQFilter != null) {
            qFilters.add(arcOrgQFilter);
        }

        // A non-null typeIdList wins even when empty; volumeBsTypeIds is used only when typeIdList
        // is null and the list has entries. calculateBoxedProgress passes null here so its volume
        // ids apply.
        if(typeIdList!=null){
            QFilter filter = new QFilter("eafc_eafc_business.id", "in", typeIdList);
            qFilters.add(filter);
        }else if (!CollectionUtils.isEmpty(volumeBsTypeIds)){
            QFilter filter = new QFilter("eafc_eafc_business.id", "in", volumeBsTypeIds);
            qFilters.add(filter);
        }
        // 按指定列分组查询
        try (DataSet dateSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume",
            "id, eafc_eafc_business.number, eafc_arcorg.id, eafc_volume_stauts, eafc_box", qFilters.toArray(new QFilter[0]),
            null).groupBy(new String[] {field}).count("archive_num").finish()) {
            return getBaseBillDataMap(dateSet, field);
        }
    }

    /**
     *
     * @param startDate 指定会计期间
     * @return
     */
    private QFilter getVolumePeriodQfilter(final Date startDate) {
        // The range starts at startDate exactly, not at the first of its month, and ends at the
        // last instant of that month. A period mid-month therefore excludes volumes dated earlier
        // in the same month.
        Date endDate = getLastDayOfMonth(startDate);
        QFilter filter = null;
        filter = new QFilter("eafc_eafc_period", ">=", startDate);
        filter.and("eafc_eafc_period", "<=", endDate);
        return filter;
    }

    /**
     * 纠错进度
     * @param errorCnt 需要纠错卷数
     * @param totalCnt 案卷总数
     * @param model
     */
    public void calculateErrorProgress(final BigDecimal errorCnt, final BigDecimal totalCnt, final IDataModel model) {
        // 1.纠错进度
        BigDecimal progress = BigDecimal.valueOf(100);
        // With no volumes the progress stays at 100. The ratio is rounded to two decimals before
        // scaling, so progress moves in whole percent. Example: errorCnt 1, totalCnt 3 gives 0.33,
        // then 1 − 0.33 = 0.67, shown as 67.
        if (totalCnt.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal subtractRe = BigDecimal.ONE.subtract(errorCnt.divide(totalCnt, 2, RoundingMode.HALF_UP));
            progress = subtractRe.multiply(BigDecimal.valueOf(100)).setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        // The model receives the raw error count and the percentage; both field names must exist
        // on the model.
        model.setValue("errorcnt", errorCnt);
        model.setValue("errordealprogress", progress);
    }

    /**
     * 案卷整理进度
     * @param volumeTotalCnt 需要整理案卷总数
     * @param volumedCnt 已整理案卷数
     * @param model
     */
    public void calculateVolumeProgress(final BigDecimal volumeTotalCnt, final BigDecimal volumedCnt,
                                        final IDataModel model) {
        // The count written to the model is what is still left to organise, while progress is the
        // done share. Example: total 3, done 2 gives volumecnt 1 and 2/3 = 0.67, shown as 67.
        BigDecimal needVolumeCnt = volumeTotalCnt.subtract(volumedCnt);
        BigDecimal progress = BigDecimal.valueOf(100);
        if (volumeTotalCnt.compareTo(BigDecimal.ZERO) > 0) {
            progress = volumedCnt.divide(volumeTotalCnt, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                .setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        model.setValue("volumecnt", needVolumeCnt);
        model.setValue("volumeprogress", progress);
    }

    /**
     * 归档进度
     * @param archiveTotalCnt 需要归档总数据总数
     * @param needArchiveCnt 待归档数据总数
     * @param model
     */
    public void calculateArchiveProgress(final BigDecimal archiveTotalCnt, final BigDecimal needArchiveCnt,
                                         final IDataModel model) {
        // Archived is derived as total minus pending. Example: total 8, pending 2 gives 6/8 =
        // 0.75, so archivedprogress 75 and archivecnt 2. A zero total keeps progress at 100.
        BigDecimal archived = archiveTotalCnt.subtract(needArchiveCnt);
        BigDecimal progress = BigDecimal.valueOf(100);
        if (archiveTotalCnt.compareTo(BigDecimal.ZERO) > 0) {
            progress = archived.divide(archiveTotalCnt, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                .setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        model.setValue("archivecnt", needArchiveCnt);
        model.setValue("archivedprogress", progress);
    }

    /**
     * 抱封进度
     * @param orgIds 机构组
     * @param splitBusinessTypeMap 区分业务类型组
     * @param queryQFilters 查询条件组
     * @param model
     * @param period
     */
    public void calculateBoxedProgress(List<Object> orgIds,Map<String, List<Long>> splitBusinessTypeMap,
                                       List<QFilter> queryQFilters,IDataModel model,Date period) {
        // 抱封进度
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        // Totals combine file counts from base bills and volume counts from eafc_volume into one
        // ratio.
        BigDecimal totalCnt = BigDecimal.ZERO;
        BigDecimal boxedCnt = BigDecimal.ZERO;

        // The map must contain this key with a non-null list, as splitBusinessType's map does;
        // otherwise isEmpty throws.
        List<Long> fileBsTypeIds = splitBusinessTypeMap.get("modeFileBsTypeIds");
        if (!fileBsTypeIds.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.addAll(queryQFilters);
            // Restricts to bills with entity status VAR_2 in the file-mode business types, then
            // groups them by box status.
            QFilter filter =
                new QFilter("eafc_entity_status", "=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            if (!CollectionUtils.isEmpty(fileBsTypeIds)) {
                filter.and("eafc_business.id", "in", fileBsTypeIds);
            }
            filters.add(filter);
            Map<String, Integer> baseBillData = helper.getBaseBillData(filters, "eafc_box_status");
            // Every box status adds to the total; only statuses VAR_2 and VAR_3 count as boxed.
            for (String key : baseBillData.keySet()) {
                BigDecimal cnt = baseBillData.get(key) == null ? BigDecimal.ZERO : BigDecimal.valueOf(baseBillData.get(key));
                totalCnt = totalCnt.add(cnt);
                // 计算已抱封、已上架状态文件数量
                if (EafcBaseBillConstant.BoxStatus.VAR_2.getValue().equals(key)
                    || EafcBaseBillConstant.BoxStatus.VAR_3.getValue().equals(key)) {
                    boxedCnt = boxedCnt.add(cnt);
                }
            }
        }

        List<Long> volumeBsTypeIds = splitBusinessTypeMap.get("modeVolumeBsTypeIds");
        // Volumes are grouped by their box column; a volume counts as boxed when that value is
        // non-empty and not "0". Example: files {VAR_1=4, VAR_2=3, VAR_3=1} plus volumes {"0"=2,
        // "12"=2} give total 12, boxed 6, progress 0.50 → 50, boxcnt 6.
        if (!volumeBsTypeIds.isEmpty()) {
            // period must not be null here, since queryVolumeData builds its month range from it.
            Map<String, Integer> volumeData = helper.queryVolumeData(orgIds, volumeBsTypeIds, "eafc_box",period,null);
            for (String key : volumeData.keySet()) {
                BigDecimal cnt = volumeData.get(key) == null ? BigDecimal.ZERO : BigDecimal.valueOf(volumeData.get(key));
                totalCnt = totalCnt.add(cnt);
                // 计算案卷下的卷盒号数量
                if (StringUtils.isNotEmpty(key) && !"0".equals(key)) {
                    boxedCnt = boxedCnt.add(cnt);
                }
            }
        }

        BigDecimal boxedProgress = BigDecimal.valueOf(100);
        if (totalCnt.compareTo(BigDecimal.ZERO) > 0) {
            boxedProgress =
                boxedCnt.divide(totalCnt, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(0,
                    BigDecimal.ROUND_HALF_UP);
        }
        // boxcnt is the number not yet boxed, while boxprogress is the boxed share; a zero total
        // keeps progress at 100.
        model.setValue("boxcnt", totalCnt.subtract(boxedCnt));
        model.setValue("boxprogress", boxedProgress);
    }

    /**
     *  上架进度
     * @param orgIds 机构组
     * @param model
     * @param period
     * @param helper
     * @param typeIdList
     */
    public void calculateBoxPutOnShelvesProgress(final List<Object> orgIds, final IDataModel model,
                                                 final Date period, final EafcArchivedStatisticHelper helper,
                                                 final List<Long> typeIdList) {
        // 上架进度
        Map<String, Integer> boxPutOnShelvesMap = helper.getBoxPutOnShelves(orgIds, "eafc_box_status",period,typeIdList);
        // Only soft-box statuses VAR_1 (on shelf) and VAR_2 (not on shelf) enter the total; any
        // other status is ignored. Example: 3 and 1 give 3/4 = 0.75, so shelfprogress 75 and
        // shelfcnt 1.
        BigDecimal putOnShelvesCnt =
            boxPutOnShelvesMap.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()) == null
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(boxPutOnShelvesMap.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()));
        BigDecimal unPutOnShelvesCnt = boxPutOnShelvesMap.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue()) == null
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(boxPutOnShelvesMap.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue()));
        BigDecimal total = putOnShelvesCnt.add(unPutOnShelvesCnt);
        BigDecimal progress = BigDecimal.valueOf(100);
        if (total.compareTo(BigDecimal.ZERO) > 0) {
            progress = putOnShelvesCnt.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                .setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        model.setValue("shelfcnt", unPutOnShelvesCnt);
        model.setValue("shelfprogress", progress);
    }

    /**
     * 根据机构id获取机构名称
     * @param orgIds 机构组
     * @return
     */
    public List<String> getArcOrgNamesById(List<Object> orgIds) {
        String selectProperties = "id,number,name";
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection arcOrgs =
            QueryServiceHelper.query("eafc_arc_org", selectProperties, new QFilter[] {filter});
        // Keys are the id as text so that String.valueOf of each requested org id matches,
        // whatever numeric type the caller passed.
        Map<String, String> arcOrgMap = new HashMap<>(arcOrgs.size());
        for (DynamicObject arcOrg : arcOrgs) {
            arcOrgMap.put(arcOrg.getString("id"), arcOrg.getString("name"));
        }
        // Names follow the order of orgIds, one per id, so callers can pair them by index. An
        // unknown id or an empty name is shown as the id text.
        List<String> arcOrgNames = new ArrayList<>(orgIds.size());
        for (Object orgId : orgIds) {
            String orgKey = String.valueOf(orgId);
            String orgName = arcOrgMap.get(orgKey);
            arcOrgNames.add(StringUtils.isNotEmpty(orgName) ? orgName : orgKey);
        }
        return arcOrgNames;
    }

    /**
     * 获取归档机构数量组
     * @param baseBillOrgMap
     * @param orgIds
     * @return
     */
    public List<Number> getDrawCustomChartData(final Map<String, Integer> baseBillOrgMap, final List<Object> orgIds) {
        // Produces one value per org id in the same order as getArcOrgNamesById, so names and
        // counts pair by index. Map keys must be the id text, as getBaseBillDataMap yields when
        // grouping on eafc_arcorg.id.
        List<Number> collectNums = new ArrayList<>(orgIds.size());
        for (Object orgId : orgIds) {
            String orgKey = String.valueOf(orgId);
            // An org with no bills gets a null entry, not 0, so the list length always equals
            // orgIds.size().
            collectNums.add(baseBillOrgMap.get(orgKey));
        }
        return collectNums;
    }

    /**
     * Midnight on the first of the month in the default zone; the input's time of day is
     * discarded.
     */
    public static Date getFirstDayOfMonth(final Date date) {
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate firstDay = localDate.with(TemporalAdjusters.firstDayOfMonth());
        return Date.from(firstDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Sets the last day of the month at 23:59:59.999999999, but Date keeps only milliseconds, so
     * the result ends at .999 and "<=" filters include the whole final day.
     */
    public static Date getLastDayOfMonth(final Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        LocalDateTime lastDayOfMonth = localDateTime.with(TemporalAdjusters.lastDayOfMonth()).withHour(23).withMinute(59)
            .withSecond(59).withNano(999999999);
        return Date.from(lastDayOfMonth.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * First instant of 1 January of the date's year in the default zone; paired with
     * getLastDayOfYear for the soft-box year range.
     */
    public static Date getFirstDayOfYear(final Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        LocalDateTime firstDay = localDateTime.with(TemporalAdjusters.firstDayOfYear()).withHour(0).withMinute(0)
            .withSecond(0).withNano(0);
        return Date.from(firstDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Last instant of 31 December of the date's year, truncated to milliseconds when converted to
     * Date.
     */
    public static Date getLastDayOfYear(final Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        LocalDateTime lastDay = localDateTime.with(TemporalAdjusters.lastDayOfYear()).withHour(23).withMinute(59)
            .withSecond(59).withNano(999999999);
        return Date.from(lastDay.atZone(ZoneId.systemDefault()).toInstant());
    }
}
