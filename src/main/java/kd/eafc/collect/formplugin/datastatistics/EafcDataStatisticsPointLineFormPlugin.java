/*
 * Draws a point-line trend chart of collected data for one archive organization, based on the
 * current month's statistics. afterCreateNewData stores the page id in the parent page cache. It
 * then runs initPointLineChart, which resolves the organization, fetches the same summary map the
 * statistics card uses, and hands the whole map to PointLineChartHelper.drawChart.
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
import kd.bos.form.IFormView;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.collect.helper.PointLineChartHelper;

/**
 * <h1>Eafc档案管理中心-待归档数据变化趋势</h1>
 *
 */
public class EafcDataStatisticsPointLineFormPlugin extends AbstractFormPlugin {

	/**
	 * Parent page cache key for this chart's page id.
	 */
	public static final String EAFC_STATISTICS_POINTLINE_PAGEID = "eafc_statistics_pointLine_pageId";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将当前view的pageid存入父页面
		String pageId = this.getView().getPageId();
		IFormView parentView = this.getView().getParentView();
		parentView.getPageCache().put(EAFC_STATISTICS_POINTLINE_PAGEID, pageId);
		initPointLineChart();
	}

	/**
	 * 当前暂时只支持统计本月归档组织的数据
	 */
	private void initPointLineChart() {
		// 获取当月
		LocalDate currentDate = LocalDate.now();
		LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
		EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
		Date period = helper.convertLocalDateToDate(firstDayOfMonth);
		// 获取用户默认归档组织
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		List<Object> orgIds = new ArrayList<>();
		// The form's eafc_arcorg value comes first. Otherwise the archive organization linked to
		// the user's default organization is used.
		if (arcOrg != null) {
			orgIds.add(arcOrg.getLong("id"));
		} else {
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
			DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
					new QFilter[] { new QFilter("eafc_orgfield", "=", mainOrgId) });
			// Without an archive organization the method returns and the chart control is left
			// undrawn.
			if (arcOrgObj == null) {
				return;
			}
			orgIds.add(arcOrgObj.getLong("id"));
		}
		Map<String, Object> businessTypeNumMap = helper.getDataStatisticsMap(orgIds, period, null);
		// 视图赋值
		IFormView pointLineView = this.getView();
		PointLineChart pointLineChart = pointLineView.getControl("pointlinechartap");
		// Which map entries become points is decided inside PointLineChartHelper; this class
		// passes the map as is.
		PointLineChartHelper.drawChart(pointLineChart, businessTypeNumMap);

	}
}
