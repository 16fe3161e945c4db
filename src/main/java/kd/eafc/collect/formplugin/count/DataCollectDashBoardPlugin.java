/*
 * Runs an archive-collection dashboard form: it charts per-month counts for one year and lists
 * per-organization counts for one chosen month. Creating the form, or changing data_year or
 * data_type, runs initData, which groups fpy_eafc_diffdetail records by period and draws a 12-bar
 * chart. Clicking a bar writes that period into data_month, whose change event runs initEntityData
 * to fill the eafc_second_org_entity grid, its totals and a summary label. Grid hyperlinks open a
 * difference-detail tab, and the batch-update button opens a modal whose callback refreshes
 * should-counts and then reloads the grid. The isShowShould config flag decides which chart,
 * columns and description rules are used, and the page cache keeps the permitted-organization map
 * between calls.
 */
package kd.eafc.collect.formplugin.count;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.helper.CustomChartDrawHelper;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 数据采集看板
 *
 */
public class DataCollectDashBoardPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener {

    /**
     * Two chart controls share the dashboard, and isShowShould decides which one is visible: this
     * one when the flag is on, the other when it is off.
     */
    private final static String BAR_CHART_LABEL_NAME = "data_collect_barchart";
    private final static String BAR_CHART_LABEL_NAME_OTHER = "fpy_data_collect_barchart";
    private final static BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    /**
     * Page-cache key under which getOrgMap keeps the Base64-serialized map of permitted
     * organizations, so the permission lookup is only done once per page.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";
    @Override
    public void registerListener(EventObject e) {
        // Both chart keys are registered so a bar click reaches click() whichever chart is
        // visible; the two button keys drive batch update and refresh.
        this.addClickListeners(new String[]{BAR_CHART_LABEL_NAME});
        this.addClickListeners(new String[]{BAR_CHART_LABEL_NAME_OTHER});
        this.addClickListeners(new String[]{"fpy_batch_update"});
        this.addClickListeners(new String[]{"fpy_refresh"});
        // 应归数、执行数、接收数的跳转
        EntryGrid list = this.getControl("eafc_second_org_entity");
        // The grid's hyperlink cells route to hyperLinkClick so a row can open its difference
        // details.
        if (list != null) {
            list.addHyperClickListener(this);
        }
    }

    protected List<String> getListenerCustomKeys() {
        return Collections.emptyList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // Skips the change when old and new values are the same reference, for example both null,
        // so no query runs for a no-op.
        if(changeData.getNewValue() == changeData.getOldValue()){
            return;
        }
        switch (propertyName) {
            case "data_year":
            case "data_type":
                // Year or business type changes invalidate the whole chart, so it is rebuilt and
                // the grid is cleared.
                initData();
                break;
            case "data_month":
                // A month change reloads only the per-organization grid, using the "yyyy-MM" text
                // that matches stored eafc_period values.
                initEntityData(DateUtils.format((Date) changeData.getNewValue(), "yyyy-MM"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // A chart click event's name is the bar's category label, which getNames built as a
        // "yyyy-MM" period.
        if(key.equals(BAR_CHART_LABEL_NAME) || key.equals(BAR_CHART_LABEL_NAME_OTHER)) {
            ChartClickEvent e = (ChartClickEvent) evt;
            String period = e.getName();
            if (StringUtil.isEmpty(period)) {
                return;
            }
            FormDataModel model = (FormDataModel) this.getModel();
            // Setting data_month here fires propertyChanged, which loads that month's grid; no
            // direct reload call is needed.
            model.setValue("data_month", DateUtils.stringToDate(period,
                    "yyyy-MM"));
        } else if (key.equals("fpy_batch_update")) {
            // 选择系统
            this.openShouldSystemSelectPage();
        } else if (key.equals("fpy_refresh")) {
            // 刷新
            initData();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg", rowIndex);
        if(arcOrg == null){
            return;
        }
        // The arc organization, the selected month and the two counts are read from the model
        // because the link event only carries the row index.
        long arcOrgId = arcOrg.getLong("id");
        Date dataMonth = (Date) this.getModel().getValue("data_month");
        if (dataMonth == null) {
            return;
        }
        int rowExecuteCount = (int) this.getModel().getValue("row_execute_count", rowIndex);
        int rowShouldCount = (int) this.getModel().getValue("row_should_count", rowIndex);
        // 应归、执行都为空的不用跳转
        if (rowExecuteCount == 0 && rowShouldCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有差异明细数据。",
                    "DataCollectDashBoardPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        String businessTypeStr = (String) this.getModel().getValue("data_type");
        // Defaults to business type 1 when data_type is empty; otherwise the stored text is parsed
        // as an integer.
        Integer businessType = 1;
        if (StringUtil.isNotEmpty(businessTypeStr)) {
            businessType = Integer.valueOf(businessTypeStr);
        }
        this.showDiffAnalysis(arcOrgId,  DateUtils.format(dataMonth, "yyyy-MM"), businessType);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the modal was closed without a selection, so nothing is updated.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack registered in openShouldSystemSelectPage.
        if(actionId.equals("shouldSystemSelect")){
            List<String> systemList = (List<String>) closedCallBackEvent.getReturnData();
            this.shouldSystemSelect(systemList);
        }
    }

    /**
     * 差异分析页面
     *
     * @param arcOrgId     档案组织主键
     * @param dataPeriod   月份
     * @param businessType 业务类型
     */
    private void showDiffAnalysis(Long arcOrgId, String dataPeriod, Integer businessType) {
        // Opens the difference-detail form in a new main tab and passes organization, period and
        // business type as custom parameters for it to filter on.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpy_eafc_diff_detail_aly");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("arcOrgId", arcOrgId);
        showParameter.setCustomParam("dataPeriod", dataPeriod);
        showParameter.setCustomParam("businessType", businessType);
        // 显示应归
        showParameter.setCustomParam("showShould",  this.isShowShould());
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the twelve chart categories year + "-01" through year + "-12"; they must match the
     * eafc_period text in the query so the map lookups in initData find their groups.
     */
    private List<String> getNames(String year) {
        List<String> names = new ArrayList<>(12);
        names.add(year + "-01");
        names.add(year + "-02");
        names.add(year + "-03");
        names.add(year + "-04");
        names.add(year + "-05");
        names.add(year + "-06");
        names.add(year + "-07");
        names.add(year + "-08");
        names.add(year + "-09");
        names.add(year + "-10");
        names.add(year + "-11");
        names.add(year + "-12");
        return names;
    }

    /**
     * Rebuilds the yearly chart: reads year and type, toggles the controls for the config mode,
     * queries and aggregates the year's records, fills all twelve months, redraws the active
     * chart, then clears the month grid.
     */
    private void initData() {
        Date date = (Date) this.getModel().getValue("data_year");
        // Without a year there is nothing to query, so the chart is left unchanged.
        if (date == null) {
            return;
        }
        String year = DateUtils.format(date, "yyyy");
        String dataType = this.getModel().getValue("data_type").toString();
        boolean showShould = this.isShowShould();
        // In should mode the should column, its panel, the batch-update button and the first chart
        // are shown; otherwise only the alternate chart is visible.
        this.getView().setVisible(showShould, "fpy_flexpanelap72", "row_should_count", "fpy_batch_update", BAR_CHART_LABEL_NAME);
        this.getView().setVisible(!showShould, BAR_CHART_LABEL_NAME_OTHER);
        DateEdit month = (DateEdit) this.getView().getControl("data_month");
        // Limits the month picker to the selected year, using DateUtils offsets 0 and 11 from the
        // year date.
        month.setMinDate(DateUtils.getStartDate(date, 0));
        month.setMaxDate(DateUtils.getEndDate(date, 11));
        // 分组查询每个期间的应归数、执行数、接收数、归档数
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(dataType);
        List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(this.getPageCache(), this.getView());
        // Each status column becomes 1 when it equals '1' and 0 otherwise, so summing per period
        // counts matching records; for example three records with should statuses '1','1','0' give
        // should_count 2. Only records of this year, this business type and the user's arc
        // organizations are counted.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataCollectDashBoardPlugin.initData", "fpy_eafc_diffdetail", "eafc_period,eafc_should_status,eafc_execute_status,eafc_receive_status,eafc_archive_status",
                new QFilter[]{new QFilter("eafc_period_year", "=", year), new QFilter("eafc_business.id", "=", businessTypeId), new QFilter("eafc_arcorg.id", "in", currentUserAcrOrgList)}, null)
                .select("eafc_period,case when eafc_should_status='1' then 1 else 0 end eafc_should_status,case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status,case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status,case when eafc_archive_status='1' then 1 else 0 end eafc_archive_status")
                .groupBy(new String[]{"eafc_period"}).sum("eafc_should_status", "should_count")
                .sum("eafc_execute_status", "execute_count")
                .sum("eafc_receive_status", "receive_count")
                .sum("eafc_archive_status", "archive_count").finish()) {
            List<String> names = this.getNames(year);
            Map<String, List<Integer>> rowData = new HashMap<>(12);
            for (Row row : dataSet) {
                String period = row.getString("eafc_period");
                Integer receiveCount = row.getInteger("receive_count");
                Integer shouldCount = row.getInteger("should_count");
                Integer executeCount = row.getInteger("execute_count");
                Integer archiveCount = row.getInteger("archive_count");
                // List positions are receive, should, execute, archive; the indexes read below
                // depend on this order.
                rowData.put(period, Arrays.asList(receiveCount, shouldCount, executeCount, archiveCount));
            }
            List<Number> receiveNums = new ArrayList<>(12);
            List<Number> shouldNums = new ArrayList<>(12);
            List<Number> executeNums = new ArrayList<>(12);
            List<Number> archiveNums = new ArrayList<>(12);
            for (String name : names) {
                List<Integer> counts = rowData.get(name);
                // A month with no records still gets zeros so every series has exactly twelve
                // points aligned with the names.
                if (counts == null) {
                    receiveNums.add(0);
                    shouldNums.add(0);
                    executeNums.add(0);
                    archiveNums.add(0);
                    continue;
                }
                receiveNums.add(counts.get(0));
                shouldNums.add(counts.get(1));
                executeNums.add(counts.get(2));
                archiveNums.add(counts.get(3));
            }
            CustomChart customChart = showShould ? this.getControl(BAR_CHART_LABEL_NAME) : this.getControl(BAR_CHART_LABEL_NAME_OTHER);
            CustomChartDrawHelper.drawCustomChart(customChart, names, receiveNums, shouldNums, executeNums, archiveNums, showShould);
            // 重绘图形
            this.getView().updateView(showShould ? BAR_CHART_LABEL_NAME : BAR_CHART_LABEL_NAME_OTHER);
            // Clearing after drawing leaves the grid empty until a bar or month is picked for the
            // new year or type.
            this.clearEntityData();
        }
    }

    private void clearEntityData() {
        IDataModel model = this.getModel();
        model.deleteEntryData("eafc_second_org_entity");
        model.setValue("should_count", 0);
        model.setValue("execute_count", 0);
        model.setValue("receive_count", 0);
        model.setValue("archive_count", 0);
        // Resetting data_month also clears the month selection, so a previously chosen month is
        // not shown against a new year.
        model.setValue("data_month", null);
    }

    /**
     * Fills the organization grid for one "yyyy-MM" period: groups that month's records by arc
     * organization, adds one row per organization with its counts, receive ratio and description,
     * pads missing permitted organizations with zero rows, and writes the totals and the summary
     * label.
     */
    private void initEntityData(String period) {
        FormDataModel model = (FormDataModel) this.getModel();
        this.getView().updateView("data_month");
        // Existing rows are removed first so reloading the same month does not duplicate
        // organizations.
        model.deleteEntryData("eafc_second_org_entity");
        // 分组查询每个组织的应归数、执行数、接收数、归档数
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(this.getModel().getValue("data_type").toString());
        List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(this.getPageCache(), this.getView());
        // Same status-to-1/0 conversion as initData, but grouped by organization and filtered to a
        // single period.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataCollectDashBoardPlugin.initEntityData", "fpy_eafc_diffdetail", "eafc_arcorg.id,eafc_should_status,eafc_execute_status,eafc_receive_status,eafc_archive_status",
                new QFilter[]{new QFilter("eafc_period", "=", period), new QFilter("eafc_business.id", "=", businessTypeId), new QFilter("eafc_arcorg.id", "in", currentUserAcrOrgList)}, null)
                .select("eafc_arcorg.id,case when eafc_should_status='1' then 1 else 0 end eafc_should_status,case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status,case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status,case when eafc_archive_status='1' then 1 else 0 end eafc_archive_status")
                .groupBy(new String[]{"eafc_arcorg.id"})
                .sum("eafc_should_status", "should_count")
                .sum("eafc_execute_status", "execute_count")
                .sum("eafc_receive_status", "receive_count")
                .sum("eafc_archive_status", "archive_count")
                .finish()) {
            Integer shouldCount = 0;
            Integer executeCount = 0;
            Integer receiveCount = 0;
            Integer archiveCount = 0;
            // 分录行数据
            TableValueSetter vs = getTableValueSetter();
            List<Long> arcOrgIds = Lists.newArrayListWithExpectedSize(10);
            for (Row row : dataSet) {
                Long arcOrgId = row.getLong("eafc_arcorg.id");;
                arcOrgIds.add(arcOrgId);
                Integer rowShouldCount = row.getInteger("should_count");
                Integer rowExecuteCount = row.getInteger("execute_count");
                Integer rowReceiveCount = row.getInteger("receive_count");
                Integer rowArchiveCount = row.getInteger("archive_count");
                // 接收率
                double receiveRatioValue = 0;
                // Ratio is receive divided by should, rounded half-up to four decimals, then times
                // 100; for example 6 of 8 gives 0.7500, which becomes 75.0 and "75.0%", and 1 of 3
                // gives 33.33. A zero should or receive count leaves it at 0.
                if (rowShouldCount != 0 && rowReceiveCount != 0) {
                    receiveRatioValue = BigDecimal.valueOf(rowReceiveCount)
                            .divide(BigDecimal.valueOf(rowShouldCount), 4, RoundingMode.HALF_UP)
                            .multiply(ONE_HUNDRED).doubleValue();
                }
                String receiveRatio = receiveRatioValue + "%";
                // Values follow the field order set in getTableValueSetter; changing one list
                // requires changing the other.
                vs.addRow(new Object[]{arcOrgId, rowShouldCount, rowExecuteCount, rowReceiveCount, rowArchiveCount, receiveRatioValue, receiveRatio, getDescribe(rowShouldCount, rowExecuteCount, rowReceiveCount, rowArchiveCount)});
                // 每行累加
                shouldCount += rowShouldCount;
                executeCount += rowExecuteCount;
                receiveCount += rowReceiveCount;
                archiveCount += rowArchiveCount;
            }
            // Zero rows for permitted organizations without records are only added when at least
            // one organization had data; if none did, the grid stays empty and the label shows 0
            // of 0.
            if(!arcOrgIds.isEmpty()){
                List<Long> collect = currentUserAcrOrgList.stream().filter(f ->  !arcOrgIds.contains(f)).collect(Collectors.toList());
                collect.forEach(f-> vs.addRow(new Object[]{f, 0, 0, 0, 0, 0.0, "0%",  ResManager.loadKDString("未采集数据",
                        "DataCollectDashBoardPlugin_19", "eafc-collect", new Object[0])}));
            }
            // Rows are created in bulk inside the model's init mode, then the grid control is
            // refreshed so they appear.
            model.beginInit();
            model.batchCreateNewEntryRow("eafc_second_org_entity", vs);
            model.endInit();
            this.getView().updateView("eafc_second_org_entity");
            this.getModel().setValue("should_count", shouldCount);
            this.getModel().setValue("execute_count", executeCount);
            this.getModel().setValue("receive_count", receiveCount);
            this.getModel().setValue("archive_count", archiveCount);
            Label label = this.getControl("fpy_labelap");
            // The first number counts organizations that had records this month, and the second
            // counts all grid rows, including padded zero rows.
            label.setText(String.format(ResManager.loadKDString("本期归档组织数%d/组织总数%d", "DataCollectDashBoardPlugin_1", "eafc-collect", new Object[0]), arcOrgIds.size(), vs.getCount()));
        }
    }

    /**
     * Declares the entry fields in the exact column order used by the Object arrays passed to
     * addRow.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter tvs = new TableValueSetter();
        // 明细表字段
        tvs.addField("eafc_arcorg");
        tvs.addField("row_should_count");
        tvs.addField("row_execute_count");
        tvs.addField("row_receive_count");
        tvs.addField("row_archive_count");
        tvs.addField("eafc_receive_ratio_value");
        tvs.addField("eafc_receive_ratio");
        tvs.addField("fpy_describle");
        return tvs;
    }

    /*
     * 批量更新应归数
     * @param systemList
     * */
    private boolean batchUpdateShould(List<String> systemList) {
        // 仅选择苍穹时只支持凭证
        if (!"1".equals(this.getModel().getValue("data_type")) &&
                systemList.size() == 1
                && systemList.contains("cq")) {
            this.getView().showTipNotification(ResManager.loadKDString("“苍穹”系统仅支持凭证的应归数获取",
                    "DataCollectDashBoardPlugin_2", "eafc-collect", new Object[0]));
            return false;
        }
        // 苍穹、eas是否已配置
        if (systemList.contains("cq") && !ShouldCollectDataHelper.checkCQAPIConfig()
                || systemList.contains("eas") && !ShouldCollectDataHelper.checkEASAPIConfig()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置api的相关配置，请先到【开发平台-电子档案云-基础数据-服务配置中心-全局配置参数】中添加。",
                    "DataCollectDashBoardPlugin_3", "eafc-collect", new Object[0]));
            return false;
        }
        // 集成获取方式的系统是否配置了应归数接口
        List<String> integrateSystems = systemList.stream().filter(system -> !Arrays.asList("cq", "eas").contains(system)).collect(Collectors.toList());
        for (String system : integrateSystems) {
            if (!QueryServiceHelper.exists("eafc_im_ds", new QFilter[]{new QFilter("group.number", "=", system),
                    new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.COUNT.getVal() + "")})) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的集成系统未配置应归数接口。",
                        "DataCollectDashBoardPlugin_4", "eafc-collect", new Object[0]), system));
                return false;
            }
        }
        // 期间修改组织对应的应归数量
        Date dataTime = (Date) this.getModel().getValue("data_month");
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("eafc_second_org_entity");
        String period = DateUtils.format(dataTime, "yyyy-MM");
        // Organization ids and numbers come from the current grid rows, so only organizations
        // listed for the selected month are updated.
        List<Object> arcOrgIds = orgEntity.stream().map(v -> v.get("eafc_arcorg.id")).collect(Collectors.toList());
        Set<String> arcOrgNumbers = orgEntity.stream().map(v -> v.getString("eafc_arcorg.number")).collect(Collectors.toSet());
        // Permitted organization ids from every form in the cached map are merged into one set,
        // with duplicates removed.
        Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        ShouldCollectDataHelper.fetchData(period, arcOrgIds, arcOrgNumbers, null, orgSet,  Integer.valueOf((String) this.getModel().getValue("data_type")), systemList);
        this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "DataCollectDashBoardPlugin_5", "eafc-collect", new Object[0]));
        return true;
    }

    /**
     * Returns the permitted-organization map, keyed as PageUtils returns it; the first call
     * queries permissions for every entity form in EafcCollectConstant and stores the result in
     * the page cache, and later calls deserialize the cached copy.
     */
    private Map<String, List<Long>> getOrgMap() {
        IPageCache pageCache = this.getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        if (StringUtil.isBlank(permCacheMapStr)) {
            // 获取权限控制的组织
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect",
                    EafcCollectConstant.getEntityMap().values().toArray(new String[0]),"47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            collectPermMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

    /**
     * 描述不一致的原因
     *
     * @param shouldCount  应归数
     * @param executeCount 执行数
     * @param receiveCount 接收数
     * @param archiveCount 归档数
     */
    private String getDescribe(int shouldCount, int executeCount, int receiveCount, int archiveCount) {
        // Each message starts with "；" and the leading separator is dropped at the end, so several
        // findings join into one line. In should mode, should=10, execute=10, receive=8, archive=8
        // adds only the execute/receive mismatch. Should=3, execute=3, receive=5, archive=5
        // matches no rule, so the system-error text is returned.
        String businessType = this.getModel().getValue("data_type").toString();
        StringBuilder describe = new StringBuilder();
        // Should mode compares should-count with execute-count first; the other mode only checks
        // execute, receive and archive for agreement or a zero execute-count.
        if (this.isShowShould()) {
            if (shouldCount != 0 && shouldCount == executeCount && executeCount == receiveCount && receiveCount == archiveCount) {
                describe.append(ResManager.loadKDString("；数据一致", "DataCollectDashBoardPlugin_6", "eafc-collect", new Object[0]));
            } else if (shouldCount == 0 && executeCount == 0) {
                describe.append(ResManager.loadKDString("；未采集数据", "DataCollectDashBoardPlugin_7", "eafc-collect", new Object[0]));
            } else if (shouldCount == 0 && executeCount != 0) {
                describe.append(ResManager.loadKDString("；未获取到应归数，检查应归数接口配置", "DataCollectDashBoardPlugin_8", "eafc-collect", new Object[0]));
            } else if (shouldCount != 0 && executeCount == 0) {
                describe.append(ResManager.loadKDString("；待采集数据", "DataCollectDashBoardPlugin_9", "eafc-collect", new Object[0]));
            } else if (shouldCount != 0 && executeCount != 0) {
                if (shouldCount > executeCount) {
                    describe.append(ResManager.loadKDString("；【应归】【执行】数据不一致，归档来源方提供的数据缺失", "DataCollectDashBoardPlugin_10", "eafc-collect", new Object[0]));
                } else if (shouldCount < executeCount) {
                    describe.append(ResManager.loadKDString("；【应归】【执行】数据不一致，请重新获取应归数", "DataCollectDashBoardPlugin_11", "eafc-collect", new Object[0]));
                }
            }
        } else {
            if (executeCount != 0 && executeCount == receiveCount && receiveCount == archiveCount) {
                describe.append(ResManager.loadKDString("；数据一致", "DataCollectDashBoardPlugin_6", "eafc-collect", new Object[0]));
            } else if (executeCount == 0) {
                describe.append(ResManager.loadKDString("；待采集数据", "DataCollectDashBoardPlugin_9", "eafc-collect", new Object[0]));
            }
        }
        // The execute/receive and receive/archive checks run in both modes and may append to an
        // earlier message.
        if (executeCount > receiveCount) {
            describe.append(ResManager.loadKDString("；【执行】【接收】数据不一致，存在接收失败或接收中数据，请检查在线收集任务或预归档中的异常数据", "DataCollectDashBoardPlugin_12", "eafc-collect", new Object[0]));
        }
        if (receiveCount > archiveCount) {
            describe.append(ResManager.loadKDString("；【接收】【归档】数据不一致，存在待整理、待归档中数据，请先完成数据整理归档", "DataCollectDashBoardPlugin_13", "eafc-collect", new Object[0]));
        }
        // The fallback guarantees at least one message, so substring(1) always has a separator to
        // remove.
        if (describe.length() == 0) {
            describe.append(ResManager.loadKDString("；存在系统异常，请联系厂商工程师", "DataCollectDashBoardPlugin_14", "eafc-collect", new Object[0]));
        }
        return describe.toString().substring(1);
    }

    /** 打开应归系统选择页面。*/
    private void openShouldSystemSelectPage() {
        // A month and a non-empty grid are both required because batchUpdateShould reads
        // data_month and the grid's organizations.
        if (null == this.getModel().getValue("data_month")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择时间范围",
                    "DataCollectDashBoardPlugin_17", "eafc-collect", new Object[0]));
            return;
        }
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("eafc_second_org_entity");
        if (orgEntity == null || orgEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要更新的归档组织。",
                    "DataCollectDashBoardPlugin_18", "eafc-collect", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ecollect_should_system");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id routes the modal's returned system list to shouldSystemSelect through
        // closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "shouldSystemSelect"));
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
    }

    /** 选择应归系统后回调。*/
    private void shouldSystemSelect(List<String> systemList) {
        // The grid is reloaded only after a successful update, so a rejected selection leaves the
        // current rows untouched.
        if (this.batchUpdateShould(systemList)) {
            this.initEntityData(DateUtils.format((Date) this.getModel().getValue("data_month"), "yyyy-MM"));
        }
    }

    private boolean isShowShould() {
        // Only the exact config text "true" turns should mode on; a missing value falls back to
        // "false".
        return "true".equals(ConfigHelper.getValueIfEmpty("isShowShould", "false"));
    }

}
