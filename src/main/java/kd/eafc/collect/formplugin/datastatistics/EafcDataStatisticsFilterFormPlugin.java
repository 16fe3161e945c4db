/*
 * Implements the filter panel of an archive data-statistics dashboard: it fills in default filter
 * values and, when Search is clicked, refreshes every sibling dashboard page it can find. Those
 * sibling pages are found by page ids read from the parent view's page cache. When a new form is
 * created it defaults the archive organization and the period, then records its own page id in
 * that parent cache. On search it reads the period, the selected organization ids and the selected
 * category ids, and passes them to EafcArchivedStatisticHelper queries for each page whose id is
 * cached. It writes the results into that page's model or chart and pushes the changes with
 * sendFormAction. The permitted organization map that restricts the organization picker is
 * computed once and then reused from this page's own cache as a Base64 string.
 */
package kd.eafc.collect.formplugin.datastatistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.CustomChartDrawHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.collect.helper.PointLineChartHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 数据统计-筛选插件
 *
 */
public class EafcDataStatisticsFilterFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 页面缓存的管理组织权限 */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    public static final String EAFC_BUSINESS_NUMBER = "eafc_business.number";
    /**
     * Key under which afterCreateNewData stores this filter page's id in the parent view's page
     * cache.
     */
    public static final String EAFC_STATISTICS_FILTER_PAGE_ID = "eafc_statistics_filter_pageId";
    /**
     * Keys read from the parent view's page cache by setDataAndGenChart to locate each dashboard
     * page; when a key has no value, that page's section is skipped.
     */
    public static final String EAFC_STATISTICS_POINTLINE_PAGEID = "eafc_statistics_pointLine_pageId";
    public static final String EAFC_STATISTICS_HISTOGRAM_PAGEID = "eafc_statistics_histogram_pageId";

    public static final String EAFC_ARCHIVEDDATA_STAT_PAGEID = "eafc_archiveddata_stat_pageId";
    public static final String EAFC_DATASTAT_CARD_PAGEID = "eafc_datastat_card_pageId";
    public static final String EAFC_ARCHIVE_PROGRESS_PAGEID = "eafc_archive_progress_pageId";
    public static final String EAFC_ARCHIVE_TODO_PAGEID = "eafc_archive_todo_pageId";
    public static final String EAFC_ARCHIVED_CURRPERIOD_PAGEID = "eafc_archived_currperiod_pageId";

    /**
     * Category codes hidden from the "type" picker through a "not in" filter on
     * eafc_fcategory_code in beforeF7Select.
     */
    public static final String[] OTHER_LIST = {"BGQC", "YJQC", "XHQC", "JDYJS", "HD", "FP"};

    @Override
    public void registerListener(EventObject e) {
        // Wires the search button to click and, when the controls are multi-select base-data
        // fields, both pickers to beforeF7Select.
        super.registerListener(e);
        Button button = this.getView().getControl("search");
        button.addClickListener(this);

        // 注册档案立档单位F7选择的监听
        Control arcOrgControl = this.getView().getControl("arcorg");
        // The instanceof check means a control of any other type gets no listener, so its picker
        // is shown without the custom filters.
        if (arcOrgControl instanceof MulBasedataEdit) {
            ((MulBasedataEdit) arcOrgControl).addBeforeF7SelectListener(this);
        }

        // 注册多档案分类F7选择的监听
        Control typeControl = this.getView().getControl("type");
        if (typeControl instanceof MulBasedataEdit) {
            ((MulBasedataEdit) typeControl).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the field name, so one listener serves both the arcorg and the type
        // pickers.
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if ("arcorg".equals(name)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            // Both branches enable permission checking on the picker before adding their own
            // filter.
            showParameter.setHasRight(true);

            // Flattens every id list in the permission map into one set, so duplicates collapse;
            // for example {a:[1,2], b:[2,3]} gives {1,2,3}, and the picker then shows only those
            // organizations.
            Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

            // 档案立档单位过滤
            evt.addCustomQFilter(new QFilter("id", "in", orgSet));
        }else if("type".equals(name)){
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            evt.addCustomQFilter(new QFilter("eafc_fcategory_code", "not in", OTHER_LIST));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the organization filter from the single eafc_arcorg field, or else from the
        // archive organization bound to the user's default organization. It then defaults the
        // period and registers this page in the parent cache.
        super.afterCreateNewData(e);

        String pageId = getView().getPageId();
        // 如果当前登录用户已绑定档案立档单位，则回显档案立档单位
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        List<Long> ids = new ArrayList<>(10);
        if (arcOrg != null) {
            ids.add(arcOrg.getLong("id"));
            this.getModel().setValue("arcorg", ids.toArray(new Object[0]));
        } else {
            // Otherwise the current user's default organization is used to find an eafc_arc_org
            // record whose eafc_orgfield matches it.
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            // 根据用户的主组织，查询能否找到对应的档案立档单位主组织
            DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
                    new QFilter[]{new QFilter("eafc_orgfield", "=", mainOrgId)});
            // With no matching archive organization the method ends here, so neither the default
            // period nor this page's id in the parent cache is set.
            if (arcOrgObj == null) {
                return;
            }
            // Both the single field and the multi-select field are filled, so they hold the same
            // organization.
            this.getModel().setValue("eafc_arcorg", arcOrgObj.get("id"));

            ids.add(arcOrgObj.getLong("id"));
            this.getModel().setValue("arcorg", ids.toArray(new Object[0]));
        }

        // 属期默认为“本月初”
        LocalDate currentDate = LocalDate.now();
        // The period is set to the first day of the current month, converted to a Date by the
        // helper.
        LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        this.getModel().setValue("period", helper.convertLocalDateToDate(firstDayOfMonth));

        IFormView parentView = this.getView().getParentView();
        // Publishes this filter page's id so it can be found from the parent view.
        parentView.getPageCache().put(EAFC_STATISTICS_FILTER_PAGE_ID, pageId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only a Button with the key "search" triggers a refresh; other sources are ignored.
        if (evt.getSource() instanceof Button) {
            Button source = (Button) evt.getSource();
            String key = source.getKey();
            if ("search".equals(key)) {
                setDataAndGenChart();
            }
        }
    }

    /**
     * Collects the filter values once and refreshes each dashboard page whose id is present in the
     * parent cache; every block is independent and queries its own data.
     */
    private void setDataAndGenChart() {
        // 属期
        Date period = (Date) this.getModel().getValue("period");
        // A period is required by every query below, so without one the user is notified and
        // nothing is refreshed.
        if (period == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择属期。", "EafcDataStatisticsFilterFormPlugin_0", "eafc-collect"));
            return;
        }

        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();

        // Splits business types into groups; the keys "volumeBsTypeIds" and "fileBsTypeIds" are
        // read below for the volume-level and case-level counts.
        Map<String, List<Long>> splitBusinessTypeMap = helper.splitBusinessType();

        // 档案立档单位从多选基础资料选择页面返回的值类型为DynamicObjectCollection
        List<Object> orgIds = getArcOrgIds();

        // 档案分类
        IFormView parentView = this.getView().getParentView();
        // typeIdList stays null when no category is selected, which the helper methods take as no
        // category restriction.
        DynamicObjectCollection typeColls = (DynamicObjectCollection) this.getModel().getValue("type");
        List<Long> typeIdList = null;
        if (!typeColls.isEmpty()) {
            // Each selected row carries the category id under fbasedataid.id.
            typeIdList = typeColls.stream().map(type -> type.getLong("fbasedataid.id")).collect(Collectors.toList());
        }
        // 初始化看板卡片走势
        String dataStatCardPageId = parentView.getPageCache().get(EAFC_DATASTAT_CARD_PAGEID);
        if (StringUtils.isNotEmpty(dataStatCardPageId)) {
            // Card figures and point-line figures are built from the same statistics map shape,
            // but each block fetches its own copy.
            Map<String, Object> businessTypeNumMap = helper.getDataStatisticsMap(orgIds, period, typeIdList);
            initCollectionProgress(businessTypeNumMap, dataStatCardPageId);
        }

        // 初始化点线图数据
        String pointLinePageId = parentView.getPageCache().get(EAFC_STATISTICS_POINTLINE_PAGEID);
        if (StringUtils.isNotEmpty(pointLinePageId)) {
            Map<String, Object> businessTypeNumMap = helper.getDataStatisticsMap(orgIds, period, typeIdList);
            initPonitLineData(businessTypeNumMap, pointLinePageId);
        }

        // 初始化直方图数据
        String histogramPageId = parentView.getPageCache().get(EAFC_STATISTICS_HISTOGRAM_PAGEID);
        if (StringUtils.isNotEmpty(histogramPageId)) {
            // Organization names label the x axis, while orgIds drive the per-organization counts.
            List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
            initHistogramData(orgIds, histogramPageId, arcOrgNames, period, typeIdList);
        }

        // 初始化归档进度
        String archivedProgressPageId = parentView.getPageCache().get(EAFC_ARCHIVE_PROGRESS_PAGEID);
        if (StringUtils.isNotEmpty(archivedProgressPageId)) {
            // Boolean.TRUE selects the current period in getQueryQFilters; the progress card
            // counts the records per eafc_data_stauts value.
            List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds, Boolean.TRUE, period, typeIdList);
            Map<String, Integer> baseBillDataMap = helper.getBaseBillData(queryQFilters, "eafc_data_stauts");
            initArchivedProgress(archivedProgressPageId, baseBillDataMap);
        }

        // 初始化待办事项
        String archivedTodoPageId = parentView.getPageCache().get(EAFC_ARCHIVE_TODO_PAGEID);
        if (StringUtils.isNotEmpty(archivedTodoPageId)) {
            // The to-do card gets the same current-period filters and status counts, plus the raw
            // inputs it needs for its volume and box queries.
            List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds, Boolean.TRUE, period, typeIdList);
            Map<String, Integer> baseBillDataMap = helper.getBaseBillData(queryQFilters, "eafc_data_stauts");
            initArchivedTodoCard(archivedTodoPageId, baseBillDataMap, splitBusinessTypeMap, queryQFilters, orgIds,
                    period, typeIdList);
        }

        // 初始化分类当期
        String archivedCurrPeriodPageId = parentView.getPageCache().get(EAFC_ARCHIVED_CURRPERIOD_PAGEID);
        if (StringUtils.isNotEmpty(archivedCurrPeriodPageId)) {
            // The current-period card combines four separate counts: volumes, cases, electronic
            // documents and boxes on shelves.
            List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds, Boolean.TRUE, period, typeIdList);
            // 1.案件卷次当期归档数量
            List<Long> volumeBsTypeIds = splitBusinessTypeMap.get("volumeBsTypeIds");
            Map<String, Integer> volumeDataMap = helper.queryVolumeData(orgIds, volumeBsTypeIds, "eafc_volume_stauts",
                    period, typeIdList);
            // 2.案件当期归档数量
            List<Long> fileBsTypeIds = splitBusinessTypeMap.get("fileBsTypeIds");
            Map<String, Integer> fileDataMap = helper.getFilesData(queryQFilters, fileBsTypeIds, "eafc_data_stauts");
            // 3.电子文档当期
            Map<String, Integer> baseBillData = helper.getElecDocData(queryQFilters, "eafc_data_stauts");
            // 4.盒子上架当期
            Map<String, Integer> shelfLocationData = helper.getBoxPutOnShelves(orgIds, "eafc_box_status", period,
                    typeIdList);
            initArchivedCurrPeriodCard(archivedCurrPeriodPageId, fileDataMap, volumeDataMap, baseBillData,
                    shelfLocationData);
        }

        // 档案列表-已归档数据分析
        String archivedPageId = parentView.getPageCache().get(EAFC_ARCHIVEDDATA_STAT_PAGEID);
        if (StringUtils.isNotEmpty(archivedPageId)) {
            // The archived-data histogram differs from the plain histogram above only in counting
            // archived records and drawing into a different chart control.
            List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
            initArchivedHistogramData(orgIds, archivedPageId, arcOrgNames, period, typeIdList);
        }

    }

    /**
     * 初始化待办事项
     *
     * baseBillDataMap - key-状态的值，value-单据数量
     * splitBusinessTypeMap - key-业务类型，value-业务类型ID集合
     * queryQFilters - 案件数据层的基础查询条件
     * orgIds - 档案立档单位ID集合
     * period - 属期日期
     * typeIdList - 档案分类基础资料id集合，未选择档案分类时为null
     */
    private void initArchivedTodoCard(String pageId, Map<String, Integer> baseBillDataMap,
                                      Map<String, List<Long>> splitBusinessTypeMap, List<QFilter> queryQFilters, List<Object> orgIds, Date period, List<Long> typeIdList) {
        // Builds the to-do progress bars from status counts. Status maps have string keys and
        // Integer values, and a null value is treated as zero.
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        // 卷次维度的相关统计
        List<Long> volumeBsTypeIds = splitBusinessTypeMap.get("volumeBsTypeIds");
        Map<String, Integer> volumeDataMap = helper.queryVolumeData(orgIds, volumeBsTypeIds, "eafc_volume_stauts", period, typeIdList);
        // 案件维度的相关统计
        List<Long> fileBsTypeIds = splitBusinessTypeMap.get("fileBsTypeIds");
        Map<String, Integer> fileDataMap = helper.getFilesData(queryQFilters, fileBsTypeIds, "eafc_data_stauts");

        // 卷次类数据层各维度数量，key-状态，value-单据数量
        Map<String, Integer> volumeBaseBillDataMap = helper.getVolumeBaseBillData(queryQFilters, volumeBsTypeIds, "eafc_data_stauts");
        // 无效数据数量
        BigDecimal errorCnt = BigDecimal.ZERO;

        // 卷次分类数量
        BigDecimal volumedCnt = BigDecimal.ZERO;

        BigDecimal volumeTotalCnt = BigDecimal.ZERO;

        BigDecimal archiveCnt = BigDecimal.ZERO;
        BigDecimal archiveTotalCnt = BigDecimal.ZERO;
        BigDecimal totalFileCnt = BigDecimal.ZERO;
        BigDecimal totalCnt = BigDecimal.ZERO;
        // 进度一--识别分类
        for (String key : baseBillDataMap.keySet()) {
            BigDecimal value = baseBillDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(baseBillDataMap.get(key));
            totalCnt = totalCnt.add(value);
            if (EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(key)
                    || EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(key)) {

                errorCnt = errorCnt.add(value);
            }
        }

        // 卷次，按状态统计
        for (String key : volumeBaseBillDataMap.keySet()) {
            BigDecimal value = volumeBaseBillDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(volumeBaseBillDataMap.get(key));

            //待处理事项 系统处理
            if (EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)) {
                volumeTotalCnt = volumeTotalCnt.add(value);
            }
            //待处理事项 卷次分类
            if (EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(key)) {
                volumedCnt = volumedCnt.add(value);
                volumeTotalCnt = volumeTotalCnt.add(value);
            }
        }

        // 案件归档进度统计
        for (String key : fileDataMap.keySet()) {
            BigDecimal cnt = fileDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(fileDataMap.get(key));
            totalFileCnt = totalFileCnt.add(cnt);
            if (EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)) {
                archiveCnt = archiveCnt.add(cnt);
            }
            if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(key)
                    || EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)
                    || EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(key)) {
                archiveTotalCnt = archiveTotalCnt.add(cnt);
            }
        }
        // 卷次归档进度统计
        for (String key : volumeDataMap.keySet()) {
            BigDecimal cnt = volumeDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(volumeDataMap.get(key));

            if (EafcVolumeConstant.VolumeStauts.VAR_2.getValue().equals(key)) {
                archiveCnt = archiveCnt.add(cnt);
            }
            if (!EafcVolumeConstant.VolumeStauts.VAR_9.getValue().equals(key)) {
                archiveTotalCnt = archiveTotalCnt.add(cnt);
            }
        }

        // The child view is looked up by the cached page id, and its model receives all the
        // progress values set below.
        IFormView progressView = this.getView().getView(pageId);
        IDataModel model = progressView.getModel();
        // 处理无效数据
        helper.calculateErrorProgress(errorCnt, totalCnt, model);
        // 卷次分类
        helper.calculateVolumeProgress(volumeTotalCnt, volumedCnt, model);

        // 归档进度
        helper.calculateArchiveProgress(archiveTotalCnt, archiveCnt, model);
        // 装盒进度
        helper.calculateBoxedProgress(orgIds, splitBusinessTypeMap, queryQFilters, model, period);
        // 盒子上架进度
        helper.calculateBoxPutOnShelvesProgress(orgIds, model, period, helper, typeIdList);
        // 发送前端刷新数值
        this.getView().sendFormAction(progressView);
    }

    /**
     * 初始化分类当期
     *
     * fileDataMap -key为状态值，value为当期的数量
     * volumeDataMap -key为状态值，value为当期的数量
     * baseBillDataMap -key为状态值，value为当期的数量
     * shelfLocationData -key为状态值，value为当期的盒子上架数量
     */
    private void initArchivedCurrPeriodCard(String pageId, Map<String, Integer> fileDataMap,
                                            Map<String, Integer> volumeDataMap, Map<String, Integer> baseBillDataMap, Map<String, Integer> shelfLocationData) {
        // 已归档卷次
        IFormView progressView = this.getView().getView(pageId);
        // Each count defaults to 0 when its status key is missing, which also keeps the unboxing
        // into int from failing.
        IDataModel model = progressView.getModel();
        // Archived volumes use VolumeStauts VAR_8, while archived cases and electronic documents
        // both use DataStauts VAR_5 from their own maps.
        int archivedVolumeCnt = volumeDataMap.get(EafcVolumeConstant.VolumeStauts.VAR_8.getValue()) == null ? 0
                : volumeDataMap.get(EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        model.setValue("archivedvolumecnt", archivedVolumeCnt);

        // 已归档案件
        int archivedCasesCnt = fileDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null ? 0
                : fileDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        model.setValue("archivedcasescnt", archivedCasesCnt);

        // 已归档电子文档
        int archivedFileCnt = baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null ? 0
                : baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        model.setValue("archivedfilecnt", archivedFileCnt);

        // 已上架盒子
        int boxShelfLocationCnt = shelfLocationData.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()) == null ? 0
                : shelfLocationData.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue());
        model.setValue("archivedboxcnt", boxShelfLocationCnt);

        // 发送前端刷新
        this.getView().sendFormAction(progressView);
    }

    /**
     * 初始化归档进度
     *
     * key为status,value为当前status的案件数量
     */
    private void initArchivedProgress(String pageId, Map<String, Integer> baseBillDataMap) {
        // archivedCnt is the VAR_5 count and sum is the count over all statuses, with null values
        // treated as zero.
        BigDecimal archivedCnt = baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null ? BigDecimal.ZERO
                : BigDecimal.valueOf(baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()));

        // 案件总数
        BigDecimal sum = BigDecimal.ZERO;
        for (String key : baseBillDataMap.keySet()) {
            BigDecimal value = baseBillDataMap.get(key) == null ? BigDecimal.ZERO : BigDecimal.valueOf(baseBillDataMap.get(key));
            sum = sum.add(value);
        }
        // When there are no records at all, the progress shows 100.
        BigDecimal progress = BigDecimal.valueOf(100);
        if (sum.compareTo(BigDecimal.ZERO) > 0) {
            // The ratio is rounded to two decimals before scaling, so 1 of 3 gives 0.33 and then
            // 33, and 2 of 3 gives 0.67 and then 67.
            progress = archivedCnt.divide(sum,2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP);
        }
        // 赋值给归档统计看板的字段
        IFormView progressView = this.getView().getView(pageId);
        IDataModel model = progressView.getModel();
        // The target fields receive BigDecimal values, including the whole-number percentage.
        model.setValue("archivedcnt", archivedCnt);  // 已归档数量
        model.setValue("statisticcnt", sum); // 总计
        model.setValue("archiveprogress", progress); // 归档进度百分比

        // 发送前端刷新
        this.getView().sendFormAction(progressView);

    }

    /**
     * 档案列表-已归档数据分析-直方图数据获取
     */
    private void initArchivedHistogramData(List<Object> orgIds, String pageId, List<String> arcOrgNames, Date period, List<Long> typeIdList) {
        // Counts records per archive organization for the chosen period and for the preceding
        // period, then draws them side by side as two series.
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();

        // 先获取本期的案件单据数据,并按照档案立档单位统计，key为orgId；value为案件数量
        QFilter filter = new QFilter("eafc_data_stauts", "=",
                EafcBaseBillConstant.DataStauts.VAR_5.getValue());

        boolean isCurrentPeriod = true;
        List<QFilter> currentQFilters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, typeIdList);
        currentQFilters.add(filter);
        // Grouping by eafc_arcorg.id yields a map from organization id to record count, which
        // getDrawCustomChartData turns into a series for orgIds.
        Map<String, Integer> currentBaseBillOrgMap = helper.getBaseBillData(currentQFilters, "eafc_arcorg.id");
        List<Number> currentDrawCustomChartData = helper.getDrawCustomChartData(currentBaseBillOrgMap, orgIds);

        // 再获取上期的案件单据数据,并按照档案立档单位统计，key为orgId；value为案件数量

        List<QFilter> lastQFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, typeIdList);
        lastQFilters.add(filter);
        Map<String, Integer> lastBaseBillOrgMap = helper.getBaseBillData(lastQFilters, "eafc_arcorg.id");
        List<Number> lastDrawCustomChartData = helper.getDrawCustomChartData(lastBaseBillOrgMap, orgIds);

        // 绘制自定义直方图
        IFormView histogramView = this.getView().getView(pageId);
        // This chart control is histogramchartap; the other histogram draws into
        // datacollectionchart.
        HistogramChart customChart = histogramView.getControl("histogramchartap");
        CustomChartDrawHelper.drawChart(customChart, arcOrgNames, currentDrawCustomChartData, lastDrawCustomChartData,
                ResManager.loadKDString("数量(条)", "EafcDataStatisticsFilterFormPlugin_1", "eafc-collect"));

        // 发送前端刷新
        this.getView().sendFormAction(histogramView);
    }

    /**
     * 初始化直方图数据
     */
    private void initHistogramData(List<Object> orgIds, String pageId, List<String> arcOrgNames, Date period, List<Long> typeIdList) {
        // Same two-period, per-organization comparison as initArchivedHistogramData, but counting
        // records in every status.
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();

        // 先获取本期的案件单据数据,并按照档案立档单位统计，key为orgId；value为案件数量
        boolean isCurrentPeriod = true;
        List<QFilter> filters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, typeIdList);
        Map<String, Integer> currentBaseBillOrgMap = helper.getBaseBillData(filters, "eafc_arcorg.id");
        List<Number> currentDrawCustomChartData = helper.getDrawCustomChartData(currentBaseBillOrgMap, orgIds);

        // 再获取上期的案件单据数据,并按照档案立档单位统计，key为orgId；value为案件数量
        List<QFilter> lastFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, typeIdList);
        Map<String, Integer> lastBaseBillOrgMap = helper.getBaseBillData(lastFilters, "eafc_arcorg.id");
        List<Number> lastDrawCustomChartData = helper.getDrawCustomChartData(lastBaseBillOrgMap, orgIds);

        // 绘制自定义直方图
        IFormView histogramView = this.getView().getView(pageId);
        HistogramChart customChart = histogramView.getControl("datacollectionchart");
        // The localized axis label is shared by both histograms.
        CustomChartDrawHelper.drawChart(customChart, arcOrgNames, currentDrawCustomChartData, lastDrawCustomChartData,
                ResManager.loadKDString("数量(条)", "EafcDataStatisticsFilterFormPlugin_1", "eafc-collect"));

        // 发送前端刷新
        this.getView().sendFormAction(histogramView);
    }

    /**
     * 初始化点线图数据
     */
    private void initPonitLineData(Map<String, Object> businessTypeNumMap, String pageId) {
        // 绘制点线图
        IFormView pointLineView = this.getView().getView(pageId);
        // The chart helper reads the series it needs from the statistics map returned by
        // getDataStatisticsMap.
        PointLineChart pointLineChart = pointLineView.getControl("pointlinechartap");
        PointLineChartHelper.drawChart(pointLineChart, businessTypeNumMap);
        // 发送前端刷新
        this.getView().sendFormAction(pointLineView);
    }

    /**
     * 获取选中的档案立档单位ID集合
     */
    private List<Object> getArcOrgIds() {
        // Each row of the multi-select field points to the chosen organization through
        // fbasedataid, and its primary key is collected.
        DynamicObjectCollection orgInfoColl = (DynamicObjectCollection) this.getModel().getValue("arcorg");
        List<Object> orgIds = new ArrayList<>(orgInfoColl.size());
        // An empty selection yields an empty list, which is then passed to every helper query.
        if (!CollectionUtils.isEmpty(orgInfoColl)) {
            for (DynamicObject orgInfo : orgInfoColl) {
                Object fbasedataid = orgInfo.getDynamicObject("fbasedataid").getPkValue();
                orgIds.add(fbasedataid);
            }
        }
        return orgIds;
    }

    /**
     * 初始化归档统计看板卡片
     *
     * currentCollTotalNum
     * currentBsTypeNum
     * lastCollTotalNum
     * lastBsTypeNum
     */
    private void initCollectionProgress(Map<String, Object> businessTypeNumMap, String pageId) {
        // Copies the four counters from the statistics map into the card's fields.
        IFormView view = this.getView().getView(pageId);
        // 本期数据采集数量
        IDataModel model = view.getModel();
        // MapUtils.getInteger returns null for a missing key, so an absent figure leaves the field
        // empty rather than zero.
        model.setValue("currentdatacnt", MapUtils.getInteger(businessTypeNumMap, "currentCollTotalNum"));
        // 上期数据采集数量
        model.setValue("lastdatacnt", MapUtils.getInteger(businessTypeNumMap, "lastCollTotalNum"));
        // 本期数据类型数量
        model.setValue("currentdatatypecnt", MapUtils.getInteger(businessTypeNumMap, "currentBsTypeNum"));
        // 上期数据类型数量
        model.setValue("lastdatatypecnt", MapUtils.getInteger(businessTypeNumMap, "lastBsTypeNum"));
        this.getView().sendFormAction(view);
    }

    /**
     * 获取用户立档单位组织
     */
    private Map<String, List<Long> > getOrgMap() {
        // Reads the permitted organization map from this page's cache; only the first call, or one
        // that finds the cached value blank, queries permissions.
        IPageCache pageCache = this.getView().getPageCache();
        //页面缓存有权缓存或者页面缓存失效则重新取值
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long> > collectPermMap = null;
        if (StringUtil.isBlank(permCacheMapStr)) {
            //用于获取有权限的组织映射
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect",
                EafcCollectConstant.getEntityMap().values().stream()
                    .collect(Collectors.toList()).toArray(new String[0]), "47150e89000000ac");
            //将拥有的管理组织权限的组织集合缓存入页面缓存
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            // The cast is unchecked; it relies on the cache entry having been written by the
            // branch above.
            collectPermMap = (Map<String, List<Long>>)SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }
}
