/*
 * Fills a statistics card with collected-data counts for one archive organization, using the
 * current month as the period. afterCreateNewData stores the card's page id in the parent page
 * cache. It then runs initDataStatistic, which resolves the organization, asks
 * EafcArchivedStatisticHelper.getDataStatisticsMap for a summary map, and copies four of its
 * entries (current and last totals and business-type counts) into model fields.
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;

import org.apache.commons.collections.MapUtils;

/**
 * <h1>Eafc档案管理中心-待归档数据统计</h1>
 *
 */
public class EafcDataStatFormPlugin extends AbstractFormPlugin {

	/**
	 * Key under which the parent page cache holds this card's page id.
	 */
	public static final String EAFC_DATASTAT_CARD_PAGEID = "eafc_datastat_card_pageId";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将当前view的pageid存入父页面
		String pageId = this.getView().getPageId();
		IFormView parentView = this.getView().getParentView();
		parentView.getPageCache().put(EAFC_DATASTAT_CARD_PAGEID, pageId);
		initDataStatistic();
	}

	/**
	 * 当前暂时只支持统计本月归档组织的数据
	 */
	private void initDataStatistic() {
		// 获取当月
		LocalDate currentDate = LocalDate.now();
		LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
		EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
		Date period = helper.convertLocalDateToDate(firstDayOfMonth);
		// 获取用户默认归档组织
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		List<Object> orgIds = new ArrayList<>();
		// Resolution is the same as in the other cards: the form's eafc_arcorg value comes first.
		// Otherwise the archive organization linked to the user's default organization is used.
		if (arcOrg != null) {
			orgIds.add(arcOrg.getLong("id"));
		} else {
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
			DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
					new QFilter[] { new QFilter("eafc_orgfield", "=", mainOrgId) });
			// No archive organization means no query and no field updates; the four fields keep
			// their existing values.
			if (arcOrgObj == null) {
				return;
			}
			orgIds.add(arcOrgObj.getLong("id"));
		}
		Map<String, Object> businessTypeNumMap = helper.getDataStatisticsMap(orgIds, period, null);

		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// MapUtils.getInteger yields null for a missing or non-numeric entry, so a field can be
		// set to null rather than to zero.
		model.setValue("currentdatacnt", MapUtils.getInteger(businessTypeNumMap, "currentCollTotalNum"));
		model.setValue("lastdatacnt", MapUtils.getInteger(businessTypeNumMap, "lastCollTotalNum"));
		model.setValue("currentdatatypecnt", MapUtils.getInteger(businessTypeNumMap, "currentBsTypeNum"));
		model.setValue("lastdatatypecnt", MapUtils.getInteger(businessTypeNumMap, "lastBsTypeNum"));
	}
}
