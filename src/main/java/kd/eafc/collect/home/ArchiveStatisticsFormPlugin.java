/*
 * Builds a statistics page that charts document counts per business type for a chosen date range,
 * archive organization and book type. Opening the page, clicking a date preset or changing any
 * field leads to initData. initData turns the model's fields into filters and runs four queries:
 * business bills and invoices, each counted once for archived status and once for pending
 * statuses. It then lines the counts up against the business name map and passes them to
 * drawCustomChart, which draws two overlapping bars per type. Organization and book type lookups
 * are limited to permitted organizations, which are computed once and kept in the page cache.
 */
package kd.eafc.collect.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * Listens for date-preset clicks on the listbox and for lookups on the organization and book type
 * fields, so both listener interfaces are needed for the two registrations below.
 */
public class ArchiveStatisticsFormPlugin extends AbstractCommonFormPlugin implements ListboxClickListener, BeforeF7SelectListener {

    // 今天
    private static final String TODAY = "1";
    // 昨日
    private static final String YESTERDAY = "2";
    // 最近30天
    private static final String LAST_30_DAYS = "3";
    /**
     * Page-cache key for the serialized permission map, so the permission lookup in getOrgMap runs
     * only once per page instance.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";
    // 图表上没有的业务类型
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC",
        "YJQC");

    @Override
    public void registerListener(EventObject event) {
        // Without these registrations listboxClick and beforeF7Select would never be called for
        // the date listbox and the two lookup fields.
        super.registerListener(event);
        Listbox box = this.getView().getControl("eafc_listboxap");
        box.addListboxClickListener(this);
        ((BasedataEdit) this.getView().getControl("eafc_arcorg")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getView().getControl("eafc_book_type")).addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 加载标签项
        addListBoxItem();
        // 初始化默认值
        Date currentStartDay = this.getStartDate();
        // The default range runs from today's midnight minus 30 days to today 23:59:59.999, which
        // covers 31 calendar days. It matches the LAST_30_DAYS item that addListBoxItem marks
        // active, so the list and the range agree when the page opens.
        Date currentEndDay = this.getEndDate(null);
        this.setDate(DateUtils.addDays(currentStartDay, -30), currentEndDay);
        // 加载数据
        this.initData();
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Item ids are the constants "1", "2" and "3". Any other id leaves the dates unchanged,
        // but the data is still reloaded.
        String key = listboxEvent.getItemId();
        Date currentStartDay = this.getStartDate();
        Date currentEndDay = this.getEndDate(null);
        if (TODAY.equals(key)) {
            this.setDate(currentStartDay, currentEndDay);
        } else if (YESTERDAY.equals(key)) {
            // Both bounds move back one day, so the range becomes yesterday 00:00:00.000 to
            // 23:59:59.999.
            this.setDate(DateUtils.addDays(currentStartDay, -1),
                DateUtils.addDays(currentEndDay, -1));
        } else if (LAST_30_DAYS.equals(key)) {
            this.setDate(DateUtils.addDays(currentStartDay, -30), currentEndDay);
        }
        this.initData();
    }

    private Date getStartDate() {
        // Returns midnight of the current day in the default time zone; this is the lower bound
        // every preset starts from.
        Calendar day = Calendar.getInstance();
        day.setTime(new Date());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    // date不传则默认当前日期
    private Date getEndDate(Date date) {
        // Keeps the calendar day of the given date, or of today when it is null, and moves it to
        // the last millisecond of that day. This lets an inclusive "<=" filter take in everything
        // created that day.
        Calendar day = Calendar.getInstance();
        if (null == date) {
            day.setTime(new Date());
        } else {
            day.setTime(date);
        }
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
        return day.getTime();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // No check is made on which property changed, so every field change reruns all four
        // queries and redraws the chart.
        super.propertyChanged(event);
        // 加载数据
        this.initData();
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Recomputes every chart value from the current model fields. It relies on getCurrentQfilter
     * for the shared org, book type and date conditions and adds only a status condition per query
     * pair.
     */
    private void initData() {
        // 封装查询条件
        List<QFilter> filters = getCurrentQfilter();
        // Archived means status VAR_5; the pending query further down uses VAR_1, VAR_2 and VAR_3,
        // so the two counts never overlap.
        QFilter archivedFilter =
            new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        List<QFilter> archivedFilters = new ArrayList<>(3);
        archivedFilters.addAll(filters);
        archivedFilters.add(archivedFilter);
        // 查询已归档文件，分组件数后返回 business_type：eafc_business.number as
        // business_type，字段设置成编码
        Map<String, Integer> archivedData;
        // Groups the bill rows by business number and counts them into archive_num, which gives
        // one row per business type. try-with-resources closes the DataSet even if reading it
        // fails.
        try (DataSet archivedDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "eafc_base_bill", "eafc_business.number as business_type",
            archivedFilters.toArray(new QFilter[0]), null).groupBy(new String[] {"business_type"})
            .count("archive_num").finish()) {
            archivedData = this.getArchiveStatusMap(archivedDataSet);
        }
        // 查询已归档发票
        int invoiceCount;
        // Invoices are counted with the same filter list, so the eafc_invoice entity is filtered
        // on the same field names as the bills.
        try (DataSet archivedInvoiceDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_invoice",
            "id", archivedFilters.toArray(new QFilter[0]), null)) {
            invoiceCount = archivedInvoiceDataSet.count("id", true);
        }
        // 将查询发票的结果加入业务结果集，统一处理
        archivedData.put("FP", invoiceCount);

        // 封装查询条件
        String[] archiveStatus = {EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_3.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_1.getValue()};
        QFilter preArchiveFilter = new QFilter("eafc_data_stauts", "in", archiveStatus);
        List<QFilter> preArchiveFilters = new ArrayList<>(3);
        preArchiveFilters.addAll(filters);
        preArchiveFilters.add(preArchiveFilter);
        // 查询待归档文件，分组件数
        Map<String, Integer> preArchiveMap;
        try (DataSet preArchiveDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "eafc_base_bill", "eafc_business.number as business_type",
            preArchiveFilters.toArray(new QFilter[0]), null).groupBy(new String[] {"business_type"})
            .count("archive_num").finish()) {
            // Same grouping as the archived query, but across the three pending statuses.
            preArchiveMap = this.getArchiveStatusMap(preArchiveDataSet);
        }
        // 查询待归档发票
        int invoicePreCount;
        try (DataSet preArchivedInvoiceDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_invoice", "id",
            preArchiveFilters.toArray(new QFilter[0]), null)) {
            invoicePreCount = preArchivedInvoiceDataSet.count("id", true);
        }
        // 将查询发票的结果加入业务结果集，统一处理
        preArchiveMap.put("FP", invoicePreCount);
        // Keys are business numbers and values are display names. The map's iteration order
        // decides the bar order. names, archivedNums and collectedNums stay aligned by index
        // because each kept entry adds exactly one element to each list.
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        List<Number> archivedNums = new ArrayList<>(businessNumMap.size());
        List<Number> collectedNums = new ArrayList<>(businessNumMap.size());
        List<String> names = new ArrayList<>(8);
        Iterator<Entry<String, String>> iterator = businessNumMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // number 为空的业务不要
            if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                continue;
            }
            if (OTHER_LIST.contains(key)) {
                continue;
            }
            names.add(value);
            // 已归档取业务单据归档件数
            Integer archivedNum = archivedData.get(key);
            // A type with no matching rows gets zero, so each category still has a bar value.
            if (archivedNum == null) {
                archivedNum = 0;
            }
            archivedNums.add(archivedNum);
            // 业务单据待归档件数
            Integer preArchiveNum = preArchiveMap.get(key);
            if (preArchiveNum == null) {
                preArchiveNum = 0;
            }
            // 已采集=已归档+待归档
            Integer collectNum = archivedNum + preArchiveNum;
            collectedNums.add(collectNum);
        }
        this.drawCustomChart(names, archivedNums, collectedNums);
    }

    /**
     * Writes the range into the model; getCurrentQfilter reads it back from there.
     */
    private void setDate(Date startDate, Date endDate) {
        this.getModel().setValue("eafc_startdate", startDate);
        this.getModel().setValue("eafc_enddate", endDate);
    }

    private void drawCustomChart(List<String> names, List<Number> archivedNums,
        List<Number> collectedNums) {
        // If the chart control is not on the form, a tip is shown and nothing is drawn; the
        // queries have already run.
        BarChart barChart = this.getControl("eafc_barchartap");
        if (ObjectUtils.isEmpty(barChart)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("找不到图表的标识",
                    "ArchiveStatisticsFormPlugin_0", "eafc-collect"));
            return;
        }
        // 清除旧的图表数据
        barChart.clearData();
        // 显示图例
        barChart.setShowLegend(true);
        // 提示,开启
        barChart.setShowTooltip(true);
        // 图例水平布局
        barChart.setLegendVertical(false);
        // 图表提示，如果不限制在特定范围内那会显示在图表外面
        barChart.addTooltip("confine", Boolean.TRUE);
        // 设置x轴
        Axis categoryAxis = this.createCategoryAxis("", true);
        // 坐标轴上的分类名称数组
        categoryAxis.setCategorys(names.toArray(new String[0]));

        // 设置y轴
        this.createValueAxis(barChart,
            ResManager.loadKDString("件", "ArchiveStatisticsFormPlugin_1", "eafc-collect"), false);

        BarSeries archivedBarSeries =
            barChart.createBarSeries(ResManager.loadKDString("已归档", "ArchiveStatisticsFormPlugin_2",
                "eafc-collect"));
        // Fixed color, a 2000 ms animation and a 48px width, matched by the collected series so
        // the overlapping bars line up.
        archivedBarSeries.setItemColor("#45DAD1");
        archivedBarSeries.setAnimationDuration(2000);
        archivedBarSeries.setData(archivedNums.toArray(new Number[0]));
        archivedBarSeries.setType(ChartType.bar);
        archivedBarSeries.setBarWidth("48px");
        Map<String, Object> emphasis = new HashMap<>(1);
        emphasis.put("focus", "series");
        // With focus set to series, hovering a bar highlights its whole series.
        archivedBarSeries.setPropValue("emphasis", emphasis);

        // 设置两个series重叠
        archivedBarSeries.setPropValue("barGap", "-100%");

        BarSeries collectedBarSeries =
            barChart.createBarSeries(ResManager.loadKDString("已采集", "ArchiveStatisticsFormPlugin_3",
                "eafc-collect"));
        collectedBarSeries.setItemColor("#40A9FF");
        collectedBarSeries.setAnimationDuration(2000);
        collectedBarSeries.setData(collectedNums.toArray(new Number[0]));
        collectedBarSeries.setType(ChartType.bar);
        collectedBarSeries.setBarWidth("48px");
        // Combined with the same barGap on the archived series, both bars of a category share one
        // slot. The shorter archived bar then shows against the collected total instead of
        // standing beside it. The z value below sets which series is drawn on top.
        collectedBarSeries.setPropValue("barGap", "-100%");
        // 设置普通状态下的2个series的堆叠方向
        collectedBarSeries.setPropValue("z", "1");

        // 鼠标放在坐标轴上会显示多层级的提示
        barChart.addTooltip("trigger", "axis");
        // 提示指示器，配合tooltip的trigger为axis使用
        Map<String, Object> axisPointer = new HashMap<>(1);
        // The shadow pointer shades the whole category under the cursor while the axis-triggered
        // tooltip lists both series.
        axisPointer.put("type", "shadow");// shadow,line
        barChart.addTooltip("axisPointer", axisPointer);

        // Pushes the rebuilt configuration to the client after clearData and the new series.
        this.getView().updateView("eafc_barchartap");
        barChart.refresh();
    }

    private Map<String, Integer> getArchiveStatusMap(DataSet dataSet) {
        // A null DataSet yields an empty map. Rows with an empty business number are dropped.
        // Because the input is grouped, each type appears once; a repeated type would overwrite
        // the earlier count.
        Map<String, Integer> archivedData = new HashMap<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            // 业务类型
            String businessType = row.getString("business_type");
            if (StringUtils.isEmpty(businessType)) {
                // 过滤掉number为空的业务
                continue;
            }
            // 业务单据归档件数
            Integer archivedCount = row.getInteger("archive_num");
            archivedData.put(businessType, archivedCount);
        }
        return archivedData;
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // The organization lookup is limited to the union of all permitted organization ids.
        // Permission checking is also turned on for the lookup form.
        if ("eafc_arcorg".equals(name)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            // Flattens the permission lists of every entity into one set, so an organization
            // permitted for any one entity is offered.
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(x -> x.stream())
                .collect(Collectors.toSet());
            // 过滤数据部门
            evt.addCustomQFilter(new QFilter("id", "in", orgSet));
        }
        // 档案种类
        if ("eafc_book_type".equals(name)) {
            // 获取组织字段
            DynamicObject curOrg =
                (DynamicObject) this.getModel().getValue("eafc_arcorg");
            // A book type depends on the organization, so the lookup is cancelled with a hint
            // until an organization is chosen.
            if (curOrg == null) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请选择归档组织", "ArchiveStatisticsFormPlugin_4", "eafc-collect"));
                evt.setCancel(true);
                return;
            }
            // 过滤数据部门
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(x -> x.stream())
                .collect(Collectors.toSet());
            // Asks BookTypeUtil for the book types permitted for the current organization within
            // the permitted set; the result becomes an "in" filter on the lookup.
            List<Long> bookTypeIds =
                BookTypeUtil.getPermBookTypeIds(orgSet, Collections.singletonList(curOrg.getLong("id")), -1);
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }

    private Map<String, List<Long>> getOrgMap() {
        // The first call computes the permission map for the "ecollect" app over every entity form
        // in EafcCollectConstant and stores it as base64 in the page cache. Later calls
        // deserialize that cached copy, so permission changes made while the page is open are not
        // seen.
        IPageCache pageCache = this.getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        if (StringUtil.isBlank(permCacheMapStr)) {
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect",
                EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS,
                SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            collectPermMap = SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

    private void addListBoxItem() {
        // Adds the three date presets and activates LAST_30_DAYS to match the default range set in
        // afterCreateNewData.
        Listbox listBox = this.getView().getControl("eafc_listboxap");
        ListboxItem listboxItem1 = new ListboxItem(TODAY,
            ResManager.loadKDString("今天", "ArchiveStatisticsFormPlugin_5", "eafc-collect"));
        ListboxItem listboxItem2 = new ListboxItem(YESTERDAY,
            ResManager.loadKDString("昨天", "ArchiveStatisticsFormPlugin_6", "eafc-collect"));
        ListboxItem listboxItem3 = new ListboxItem(LAST_30_DAYS,
            ResManager.loadKDString("最近30天", "ArchiveStatisticsFormPlugin_7", "eafc-collect"));
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(listboxItem1);
        itemlist.add(listboxItem2);
        itemlist.add(listboxItem3);
        listBox.addItems(itemlist);
        // 默认选中最近30天
        listBox.activeItem(LAST_30_DAYS);
    }

    private List<QFilter> getCurrentQfilter() {
        // 获取当前过滤条件 1.组织 2.档案种类 3.日期
        DynamicObject orgInfo =
            (DynamicObject) this.getModel().getValue("eafc_arcorg");
        DynamicObject bookTypeInfo =
            (DynamicObject) this.getModel().getValue("eafc_book_type");
        QFilter orgFilter = null;
        if (orgInfo != null) {
            orgFilter = new QFilter("eafc_arcorg", "=",
                orgInfo.getPkValue());
        }
        QFilter bookTypeFilter = null;
        if (bookTypeInfo != null) {
            bookTypeFilter =
                new QFilter("eafc_book_type", "=",
                    bookTypeInfo.getPkValue());
        }
        Date endDate = (Date) this.getModel().getValue("eafc_enddate");
        // 过滤到终止日期23:59:59，否则会漏数据
        Date endNewDate = this.getEndDate(endDate);
        QFilter dateFilter = new QFilter("createtime", ">=",
            this.getModel().getValue("eafc_startdate"))
                .and("createtime", "<=", endNewDate);
        // Holds at most three filters: organization, book type and the combined date range.
        List<QFilter> filters = new ArrayList<>(2);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (bookTypeFilter != null) {
            filters.add(bookTypeFilter);
        }
        filters.add(dateFilter);
        return filters;
    }

    /**
     * Builds a series on the chart control with the given color, a 2000 ms animation and the
     * values in list order.
     */
    private BarSeries createBarSeries(String name, List<Number> values, String color) {
        BarChart customChart = this.getControl("eafc_barchartap");
        BarSeries barSeries = customChart.createBarSeries(name);
        barSeries.setItemColor(color);
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[0]));
        return barSeries;
    }

    // x true 则为x轴 反之为y轴
    private Axis createCategoryAxis(String name, boolean isX) {
        // Creates a category axis on the chart control. Interval 0 on ticks and labels asks for
        // every category's tick and name, so crowded type names are not skipped.
        BarChart customChart = this.getControl("eafc_barchartap");
        Axis axis = null;
        if (isX) {
            axis = customChart.createXAxis(name, AxisType.category);
        } else {
            axis = customChart.createYAxis(name, AxisType.category);
        }
        // 设置刻度参数 时刻度始终显示
        Map<String, Object> axisTick = new HashMap<>(3);
        axisTick.put("interval", 0);
        // 设置标签参数 时标签始终显示
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", Boolean.TRUE);
        axisLabel.put("interval", 0);
        axisLabel.put("color", "black");
        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("axisLabel", axisLabel);
        // 设置坐标轴轴线
        setLineColor(axis, "#999999");
        return axis;
    }

    // x true 则为x轴 反之为y轴
    private Axis createValueAxis(Chart chart, String name, boolean isX) {
        // Creates a value axis that shows only dashed light-grey split lines; the axis line, ticks
        // and minor ticks are hidden.
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.value);
        } else {
            axis = chart.createYAxis(name, AxisType.value);
        }
        axis.setPropValue("show", Boolean.TRUE);
        // 隐藏坐标轴轴线，只留下网格线
        Map<String, Object> axisLine = new HashMap<>(3);
        axisLine.put("show", Boolean.FALSE);
        axis.setPropValue("axisLine", axisLine);
        // 设置刻度参数
        Map<String, Object> axisTick = new HashMap<>(3);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> minorTick = new HashMap<>(3);
        minorTick.put("show", Boolean.FALSE);
        axis.setPropValue("minorTick", minorTick);

        // 分割线
        Map<String, Object> splitLine = new HashMap<>(3);
        splitLine.put("show", Boolean.TRUE);
        // 设置lineStyle
        Map<String, Object> lineStyleMap = new HashMap<>(2);
        lineStyleMap.put("color", "#F0F0F0");
        lineStyleMap.put("type", "dashed");
        splitLine.put("lineStyle", lineStyleMap);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }

    private void setLineColor(Axis axix, String color) {
        // Replaces the axis's whole axisLine property with one that only sets the color, so any
        // earlier axisLine settings on the same axis are lost.
        Map<String, Object> axisLineMap = new HashMap<>(4);
        Map<String, Object> lineStyleMap = new HashMap<>(4);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

}
