/*
 * Fills a card with this month's archiving progress for one archive organization. When new data is
 * created, afterCreateNewData records the card's page id in the parent page cache and then runs
 * initArchivedProgressData. That method resolves the organization, queries per-status bill counts
 * through EafcArchivedStatisticHelper, and writes the archived count, the total and a percentage
 * into the model. The period is always the first day of the current month.
 */
package kd.eafc.collect.formplugin.datastatistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;

public class EafcArchivedProgressFormPlugin extends AbstractFormPlugin {

	/**
	 * Key under which the parent page cache holds this card's page id.
	 */
	public static final String EAFC_ARCHIVE_PROGRESS_PAGEID = "eafc_archive_progress_pageId";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将当前view的pageid存入父页面
		String pageId = this.getView().getPageId();
		IFormView parentView = this.getView().getParentView();
		parentView.getPageCache().put(EAFC_ARCHIVE_PROGRESS_PAGEID, pageId);
		initArchivedProgressData();
	}

	/**
	 * 当前暂时只支持统计本月归档组织的数据
	 */
	private void initArchivedProgressData() {
		// 获取当月
		LocalDate currentDate = LocalDate.now();
		// The period handed to the helper is the first day of the current month, so any day of the
		// month maps to the 1st.
		LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
		EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
		Date period = helper.convertLocalDateToDate(firstDayOfMonth);
		// 获取用户默认归档组织
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		List<Object> orgIds = new ArrayList<>();
		// An organization chosen on the form wins. Otherwise the archive organization whose
		// eafc_orgfield equals the current user's default organization is used.
		if (arcOrg != null) {
			orgIds.add(arcOrg.getLong("id"));
		} else {
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
			DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
					new QFilter[] { new QFilter("eafc_orgfield", "=", mainOrgId) });
			// With no matching archive organization the method ends before any field is set, so
			// the three fields keep whatever the model already holds.
			if (arcOrgObj == null) {
				return;
			}
			orgIds.add(arcOrgObj.getLong("id"));
		}
		List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds, Boolean.TRUE, period, null);
		// The map is read as counts keyed by data status value. A status absent from the map, or
		// with a null count, is treated as zero below.
		Map<String, Integer> baseBillDataMap = helper.getBaseBillData(queryQFilters, "eafc_data_stauts");
		BigDecimal archivedCnt = baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null ? BigDecimal.ZERO : BigDecimal.valueOf(baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()).intValue());
		BigDecimal sum = BigDecimal.ZERO;
		// The total adds every status in the map, including the archived one, so archivedCnt is
		// always part of sum.
		for (String key : baseBillDataMap.keySet()) {
			BigDecimal value = baseBillDataMap.get(key) == null ? BigDecimal.ZERO : BigDecimal.valueOf(baseBillDataMap.get(key));
			sum = sum.add(value);
		}
		// When sum is zero, because there are no bills this month, progress shows 100.
		BigDecimal progress = BigDecimal.valueOf(100L);
		if (sum.compareTo(BigDecimal.ZERO) > 0) {
			// The ratio is rounded to two decimals before it is scaled, so progress is a whole
			// percent. For example, 1 archived of 3 gives 0.33, then 33.00, then 33. Likewise, 2
			// of 3 gives 0.67 and then 67.
			progress = archivedCnt.divide(sum, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_UP);
		}

		IFormView progressView = this.getView();
		IDataModel model = progressView.getModel();
		model.setValue("archivedcnt", archivedCnt);
		model.setValue("statisticcnt", sum);
		model.setValue("archiveprogress", progress);
	}
}
