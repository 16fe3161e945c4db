/*
 * Draws a histogram that compares current and previous-period bill counts for each archive
 * organization, and exports the same figures on request. On creation the page id goes into the
 * parent page cache, and initStatisticHistogram charts the current month for the resolved
 * organization. The donothing_export operation builds rows with getExportDataList and hands them
 * to EafcExportArchiveDataHelper, then shows a success or error notification. getExportDataList
 * prefers the organizations and period chosen on a filter view, found through the parent page
 * cache. If that view is not registered, it falls back to the chart's own defaults.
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
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.CustomChartDrawHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.collect.helper.EafcExportArchiveDataHelper;

public class EafcDataStatisticsHistogramFormPlugin extends AbstractFormPlugin {

	/**
	 * Parent page cache key that holds the filter view's page id; this class only reads it.
	 */
	public static final String EAFC_STATISTICS_FILTER_PAGE_ID = "eafc_statistics_filter_pageId";
	public static final String EAFC_STATISTICS_HISTOGRAM_PAGEID = "eafc_statistics_histogram_pageId";
	/**
	 * Operation key that triggers the export in afterDoOperation.
	 */
	public static final String DONOTHING_EXPORT = "donothing_export";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将当前view的pageid存入父页面
		String pageId = this.getView().getPageId();
		IFormView parentView = this.getView().getParentView();
		parentView.getPageCache().put(EAFC_STATISTICS_HISTOGRAM_PAGEID, pageId);
		// 加载柱状图
		initStatisticHistogram();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Any other operation key passes through with no action here.
		if (DONOTHING_EXPORT.equals(operateKey)) {
			List<EafcExportArchiveDataHelper.ArchiveDataRow> dataList = getExportDataList();
			// A null list means no organization or period could be determined, and that case gets
			// its own message asking the user to choose both.
			if (dataList != null) {
				// export processing
				boolean success = new EafcExportArchiveDataHelper().export(dataList);
				if (success) {
					this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "EafcDataStatisticsHistogramFormPlugin_1", "eafc-collect"));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("下载任务创建失败，请查看日志", "EafcDataStatisticsHistogramFormPlugin_2", "eafc-collect"));
				}
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("下载任务创建失败，请选择归档组织和属期之后再试。", "EafcDataStatisticsHistogramFormPlugin_3", "eafc-collect"));
			}
		}
	}

	/**
	 * Returns one row per organization id with its current and previous counts. Returns null when
	 * the organization list is empty or the period is missing.
	 */
	private List<EafcExportArchiveDataHelper.ArchiveDataRow> getExportDataList() {
		EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
		IFormView parentView = this.getView().getParentView();
		String statisticsFilterPageId = parentView.getPageCache().get(EAFC_STATISTICS_FILTER_PAGE_ID);
		List<Object> orgIds = new ArrayList<>(10);
		Date period = null;
		// With no filter view registered, the current month and the same default organization as
		// the chart are used.
		if (statisticsFilterPageId == null) {
			// 获取当月
			LocalDate currentDate = LocalDate.now();
			LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
			period = helper.convertLocalDateToDate(firstDayOfMonth);
			orgIds = getOrgIds();
		} else {
			IFormView view = this.getView().getView(statisticsFilterPageId);
			DynamicObjectCollection arcOrgCollection = (DynamicObjectCollection) view.getModel().getValue("arcorg");
			// The lambda needs an effectively final variable, and orgIds is reassigned in the
			// other branch. This alias therefore refers to the same list the lambda fills.
			List<Object> finalOrgIds = orgIds;
			// Each row of the multi-select arcorg field holds the selected organization under
			// fbasedataid.
			arcOrgCollection.stream().forEach(arcOrg -> finalOrgIds.add(arcOrg.getDynamicObject("fbasedataid").getLong("id")));
			period = (Date) view.getModel().getValue("period");
		}
		if (orgIds == null || orgIds.isEmpty() || period == null) {
			return null;
		}
		List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
		boolean isCurrentPeriod = true;
		// The same filter builder is called with true and then false to obtain the current-period
		// and previous-period queries.
		List<QFilter> filters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, null);
		Map<String, Integer> currentBaseBillOrgMap = helper.getBaseBillData(filters, "eafc_arcorg.id");
		List<QFilter> lastFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, null);
		Map<String, Integer> lastBaseBillOrgMap = helper.getBaseBillData(lastFilters, "eafc_arcorg.id");
		List<EafcExportArchiveDataHelper.ArchiveDataRow> dataList = new ArrayList<>();
		for (int i = 0; i < orgIds.size(); i++) {
			String orgKey = String.valueOf(orgIds.get(i));
			// Names are matched to ids by position. When the name list is shorter, the id string
			// is used as the name.
			String orgName = i < arcOrgNames.size() ? arcOrgNames.get(i) : orgKey;
			Integer currentCount = currentBaseBillOrgMap.get(orgKey);
			Integer lastCount = lastBaseBillOrgMap.get(orgKey);
			// Organizations without bills get 0. For example, ids 101 and 202 with current counts
			// {"101"=5} give current values 5 and 0.
			dataList.add(new EafcExportArchiveDataHelper.ArchiveDataRow(orgName, currentCount != null ? currentCount : 0, lastCount != null ? lastCount : 0));
		}
		return dataList;
	}

	/**
	 * 当前暂时只支持统计本月归档组织的数据
	 */
	private void initStatisticHistogram() {
		EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
		// 获取当月
		LocalDate currentDate = LocalDate.now();
		LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
		Date period = helper.convertLocalDateToDate(firstDayOfMonth);
		// 获取用户默认归档组织
		List<Object> orgIds = getOrgIds();
		List<String> arcOrgNames = helper.getArcOrgNamesById(orgIds);
		boolean isCurrentPeriod = true;
		// 当期相关数据集合
		List<QFilter> filters = helper.getQueryQFilters(orgIds, isCurrentPeriod, period, null);
		Map<String, Integer> currentBaseBillOrgMap = helper.getBaseBillData(filters, "eafc_arcorg.id");
		// 前期相关数据集合
		List<QFilter> lastFilters = helper.getQueryQFilters(orgIds, !isCurrentPeriod, period, null);
		Map<String, Integer> lastBaseBillOrgMap = helper.getBaseBillData(lastFilters, "eafc_arcorg.id");
		// 视图赋值
		initData(helper, orgIds, arcOrgNames, currentBaseBillOrgMap, lastBaseBillOrgMap);
	}

	/**
	 * Uses the form value first, then the archive organization linked to the user's default
	 * organization. Returns an empty list when neither exists.
	 */
	private List<Object> getOrgIds() {
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		List<Object> orgIds = new ArrayList<>();
		if (arcOrg != null) {
			orgIds.add(arcOrg.getLong("id"));
		} else {
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
			DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
					new QFilter[] { new QFilter("eafc_orgfield", "=", mainOrgId) });
			if (arcOrgObj != null) {
				orgIds.add(arcOrgObj.getLong("id"));
			}
		}
		return orgIds;
	}

	private void initData(EafcArchivedStatisticHelper helper, List<Object> orgIds, List<String> arcOrgNames, Map<String, Integer> currentBaseBillOrgMap, Map<String, Integer> lastBaseBillOrgMap) {
		// Both series are built against the same orgIds order as the names passed to drawChart for
		// the categories.
		List<Number> currentDrawCustomChartData = helper.getDrawCustomChartData(currentBaseBillOrgMap, orgIds);
		List<Number> lastDrawCustomChartData = helper.getDrawCustomChartData(lastBaseBillOrgMap, orgIds);
		IFormView histogramView = this.getView();
		HistogramChart customChart = histogramView.getControl("datacollectionchart");
		// The two series go to the chart in current-then-previous order, labelled with a localized
		// quantity-unit axis caption.
		CustomChartDrawHelper.drawChart(customChart, arcOrgNames, currentDrawCustomChartData, lastDrawCustomChartData, ResManager.loadKDString("数量(条)", "EafcDataStatisticsHistogramFormPlugin_0", "eafc-collect"));
	}
}
