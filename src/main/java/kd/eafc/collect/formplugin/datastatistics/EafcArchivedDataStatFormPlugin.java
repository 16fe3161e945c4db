/*
 * Shows and exports archived-record counts per archive org for the current period and the previous
 * one. When the form is created, it stores its own page id in the parent page's cache. It then
 * resolves the org from its own field or the user's default org and draws a two-series histogram
 * for the month containing today. On the export operation it rebuilds the same counts as rows and
 * passes them to the export helper. The org and period come from the filter page whose id the
 * parent cache holds under EAFC_STATISTICS_FILTER_PAGE_ID, or from the same defaults when that id
 * is absent.
 */
package kd.eafc.collect.formplugin.datastatistics;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.CustomChartDrawHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.collect.helper.EafcExportArchiveDataHelper;
import kd.eafc.collect.helper.EafcExportArchiveDataHelper.ArchiveDataRow;
import kd.eafc.common.constant.base.EafcBaseBillConstant;

/**
 * 已归档数据量统计表插件
 */
public class EafcArchivedDataStatFormPlugin extends AbstractFormPlugin {
    /**
     * 本页面pageId在父页面缓存中的键
     */
    public static final String EAFC_ARCHIVEDDATA_STAT_PAGEID = "eafc_archiveddata_stat_pageId";
    /**
     * 筛选控件
     ***/
    public static final String EAFC_STATISTICS_FILTER_PAGE_ID = "eafc_statistics_filter_pageId";
    /**
     * 导出按钮
     */
    public static final String DONOTHING_EXPORT = "donothing_export";

    /**
     * Publishes this page's id before drawing, so code that holds the parent view can reach this
     * page with getView(pageId); the chart itself needs nothing from the cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache;
        String pageId = this.getView().getPageId();
        IFormView parentView = this.getView().getParentView();
        pageCache = parentView.getPageCache();
        pageCache.put(EAFC_ARCHIVEDDATA_STAT_PAGEID, pageId);
        this.initArchivedDataStat();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key only runs the base handling.
        if (DONOTHING_EXPORT.equals(operateKey)) {
            // 获取组织和期间数据，如果获取不到则提示不支持下载
            List<ArchiveDataRow> dataList = this.getExportDataList();
            // orgIds is never null inside getExportDataList, so a null here means the period was
            // null. An empty org list is not null and passes on as an empty row list.
            if (dataList == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("下载任务创建失败，请选择归档组织和属期之后再试。", "EafcArchivedDataStatFormPlugin_3", "eafc-collect", new Object[]{}));
                return;
            }
            // 创建下载任务
            boolean success = new EafcExportArchiveDataHelper().export(dataList);
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "EafcArchivedDataStatFormPlugin_1", "eafc-collect", new Object[]{}));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("下载任务创建失败，请查看日志", "EafcArchivedDataStatFormPlugin_2", "eafc-collect", new Object[]{}));
            }
        }
    }

    /**
     * 获取导出数据
     */
    private List<ArchiveDataRow> getExportDataList() {
        // Builds one row per org id, in orgIds order, holding the org name and its archived counts
        // for the chosen period and the period before it. Both queries add the same
        // DataStauts.VAR_5 status filter.
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        IFormView parentView = this.getView().getParentView();
        String statisticsFilterPageId = parentView.getPageCache().get(EAFC_STATISTICS_FILTER_PAGE_ID);
        List<Object> orgIds = new ArrayList<>(10);
        Date period = null;
        // Without a filter page id, it uses the same defaults as initArchivedDataStat: the first
        // day of today's month and the single org from getOrgIds.
        if (statisticsFilterPageId == null) {
            // 获取当前用户进行列表初始化
            // 当前月
            LocalDate currentDate = LocalDate.now();
            LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
            period = helper.convertLocalDateToDate(firstDayOfMonth);
            orgIds = this.getOrgIds();
        } else {
            // 获取筛选组件数据
            IFormView view = this.getView().getView(statisticsFilterPageId);
            DynamicObjectCollection arcOrgCollection = (DynamicObjectCollection) view.getModel().getValue("arcorg");
            // This is the same list object as orgIds, copied into a local the lambda can capture,
            // so ids added here end up in orgIds.
            List<Object> finalOrgIds = orgIds;
            // Each selected row of the multi-select arcorg value holds its base data under
            // fbasedataid; only its id is kept, as a Long.
            arcOrgCollection.stream().forEach(arcOrg -> finalOrgIds.add(arcOrg.getDynamicObject("fbasedataid").getLong("id")));
            period = (Date) view.getModel().getValue("period");
        }
        if (orgIds == null || period == null) {
            // 任一条件为空，不支持导出
            return null;
        }
        List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
        QFilter archivedFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // 查询当前期间、上期的单据数据量，条件：单据状态为已归档
        boolean isCurrentPeriod = true;
        List<QFilter> currentQFilters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, null);/* 当前期间 */
        currentQFilters.add(archivedFilter);
        // The map is keyed by the id as a string, so the lookups below convert each Long id with
        // String.valueOf. For example, id 1001 becomes the key "1001", and a key absent from the
        // map gives a count of 0.
        Map<String, Integer> currentArchiveOrgMap = helper.getBaseBillData(currentQFilters, "eafc_arcorg.id");//当前期间已归档数据量(map)
        // Same helper call with the flag inverted, so this filter set targets the period before
        // the one the current-period filter set targets.
        List<QFilter> lastQFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, null); /* 上期 */
        lastQFilters.add(archivedFilter);
        Map<String, Integer> lastArchiveOrgMap = helper.getBaseBillData(lastQFilters, "eafc_arcorg.id");//上期已归档(map)

        List<ArchiveDataRow> dataList = new ArrayList<>();
        // 根据组织id遍历取出组织本期和上期的已归档数据量
        for (int i = 0; i < orgIds.size(); i++) {
            String orgKey = String.valueOf(orgIds.get(i));
            String orgName = i < arcOrgNames.size() ? arcOrgNames.get(i) : orgKey;
            Integer currentArchiveCount = currentArchiveOrgMap.get(orgKey);
            Integer lastArchiveCount = lastArchiveOrgMap.get(orgKey);
            dataList.add(new ArchiveDataRow(orgName, currentArchiveCount != null ? currentArchiveCount : 0, lastArchiveCount != null ? lastArchiveCount : 0));
        }
        return dataList;
    }

    /**
     * Returns at most one id. The form's eafc_arcorg value wins; otherwise the user's default org
     * is matched to an eafc_arc_org record through eafc_orgfield. The list is empty when neither
     * gives a record.
     */
    private List<Object> getOrgIds() {
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        List<Object> orgIds = new ArrayList<>();
        if (arcOrg != null) {
            orgIds.add(arcOrg.getLong("id"));
        } else {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            DynamicObject arcOrgObj = BusinessDataServiceHelper
                    .loadSingle("eafc_arc_org", new QFilter[]{new QFilter("eafc_orgfield", "=", mainOrgId)});
            if (arcOrgObj == null) {
                return orgIds;
            }
            orgIds.add(arcOrgObj.getLong("id"));
        }
        return orgIds;
    }

    /**
     * Draws the chart for the month that contains today. With no resolvable org it returns before
     * any query, leaving the chart untouched.
     */
    private void initArchivedDataStat() {
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        // 当前月
        LocalDate currentDate = LocalDate.now();
        LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
        Date period = helper.convertLocalDateToDate(firstDayOfMonth);
        List<Object> orgIds = this.getOrgIds();
        if (orgIds.isEmpty()) {
            return;
        }
        List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
        QFilter filter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // 查询当前期间、上期的已归档数据量
        boolean isCurrentPeriod = true;
        List<QFilter> currentQFilters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, null);/* 当前期间 */
        currentQFilters.add(filter);
        Map<String, Integer> currentBaseBillOrgMap = helper.getBaseBillData(currentQFilters, "eafc_arcorg.id");
        List<Number> currentDrawCustomChartData = helper.getDrawCustomChartData(currentBaseBillOrgMap, orgIds);
        List<QFilter> lastQFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, null); /* 上期 */
        lastQFilters.add(filter);
        Map<String, Integer> lastBaseBillOrgMap = helper.getBaseBillData(lastQFilters, "eafc_arcorg.id");
        List<Number> lastDrawCustomChartData = helper.getDrawCustomChartData(lastBaseBillOrgMap, orgIds);
        IFormView histogramView = this.getView();
        HistogramChart customChart = histogramView.getControl("histogramchartap");
        // The current-period series is passed before the previous-period series, with a localized
        // axis caption.
        CustomChartDrawHelper.drawChart(customChart, arcOrgNames, currentDrawCustomChartData, lastDrawCustomChartData, ResManager.loadKDString("数量(条)", "EafcArchivedDataStatFormPlugin_0", "eafc-collect", new Object[]{}));
    }
}
