/*
 * Sets the period of a report-type volume bill from the year plus a month, quarter or half-year
 * picker, chosen by business type. On setup it takes the business type from a show parameter, or
 * YB when none is given, then the category from that type. Business numbers YB, JB and BNB show
 * the month, quarter or half-year picker. Changing the year or any picker recomputes
 * eafc_eafc_period, and changing the business type reapplies picker visibility.
 */
package kd.eafc.collect.formplugin.sort.report;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 整理案卷，报告类单据界面
 */
public class VoucherVolumeRepBillPlugin extends AbstractVoucherVolumeBillPlugin {
	private static final Log log = LogFactory.getLog(VoucherVolumeRepBillPlugin.class);
	
	/**
	 * Holds the keys of the three period pickers; all three are hidden first, then at most one is
	 * shown.
	 */
	private static final String hdieElements[] = new String[]{"eafc_halfyear", "eafc_quarter", "eafc_month"};
	
	@Override
	protected void setDefaultValue() {
		super.setDefaultValue();
		
		String filterBusiness = (String)this.getView().getFormShowParameter().getCustomParam(
				"PARAMS_INPUTBUSINESS");
		// A blank or missing PARAMS_INPUTBUSINESS falls back to the business type numbered YB.
		QFilter queryFilter = new QFilter("number", "=", StringUtil.isNotBlank(filterBusiness)?filterBusiness:"YB");
		DynamicObject[] businessTypes = BusinessDataServiceHelper
				.load("eafc_business_type",
			    "id,number,name,eafc_category.id,eafc_category.number,eafc_category.name", queryFilter.toArray());
		// When no business type matches, the business and category fields stay unset and
		// setValueByCategoryManager is not called.
		if (businessTypes.length > 0) {
			DynamicObject businessType = businessTypes[0];
		    this.getModel().setValue("eafc_eafc_business", businessType);
		    // 基础资料默认取值
		    this.getModel().setValue("eafc_eafc_basedatafield", businessType.get("eafc_category"));
		    
		    // 根据类别管理取值
		    this.setValueByCategoryManager(businessType.getLong("id"));
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			case "eafc_year":
			case "eafc_halfyear":
			case "eafc_quarter":
			case "eafc_month":
				this.setPeriod();
				break;
			case "eafc_eafc_business":
				setPeriodHide();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		log.info("进入 整理案卷_报告类单据插件");
		// Visibility is applied before data binds, so the right picker shows even when the
		// business came from the defaults rather than from a user change.
		setPeriodHide();
	}
	
	private void setPeriodHide() {
		DynamicObject businessObj = (DynamicObject)this.getModel().getValue("eafc_eafc_business");
		// Without a business type the pickers keep their current visibility; with an unrecognized
		// number all three end up hidden.
		if (businessObj == null) {
			return;
		}
		String busNum = businessObj.getString("number");
		String showElements[] = null;
		if ("YB".equals(busNum)) {
			showElements = new String[] {"eafc_month"};
		} else if ("JB".equals(busNum)) {
			showElements = new String[] {"eafc_quarter"};
		} else if ("BNB".equals(busNum)) {
			showElements = new String[] {"eafc_halfyear"};
		}
		
		this.getView().setVisible(false, VoucherVolumeRepBillPlugin.hdieElements);
		if (showElements != null) {
			this.getView().setVisible(true, showElements);
		}
	}
	
	/**
	 * 展示期间
	 */
	@Override
	protected void setPeriod() {
		Date yearDate = (Date)this.getModel().getValue("eafc_year");
		DynamicObject business = (DynamicObject)this.getModel().getValue("eafc_eafc_business");
		String halfYearStr = (String)this.getModel().getValue("eafc_halfyear");
		String quarterStr = (String)this.getModel().getValue("eafc_quarter");
		String monthStr = (String)this.getModel().getValue("eafc_month");
		
		if ( yearDate == null ) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择年度",
					"VoucherVolumeRepBillPlugin_0", "eafc-collect"));
			return;
		}
		if ( business == null ){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择类别",
					"VoucherVolumeRepBillPlugin_1", "eafc-collect"));
			return;
		}
		
		String busNum = business.getString("number");
		// The period is the first month of the chosen quarter (JB) or half-year (BNB), else the
		// chosen month.
		if ("JB".equals(busNum)) {
			// Quarter q maps to month 3q−2, so quarter 3 gives month 7; a non-integer quarter
			// leaves the month null.
			monthStr = StringUtil.isInteger(quarterStr) ? String.valueOf(Integer.parseInt(quarterStr.trim()) * 3 - 2) : null;
		} else if ("BNB".equals(busNum)) {
			// Half-year h maps to month 6h−5, so half-year 1 gives month 1 and half-year 2 gives
			// month 7.
			monthStr = StringUtil.isInteger(halfYearStr) ? String.valueOf(Integer.parseInt(halfYearStr.trim()) * 6 - 5) : null;
		}
		// For YB and any other business number, the month picker value is used as it is.
		Date period = VolumeUtil.getPeriodByYearAndMonth(yearDate, monthStr);
		
		this.getModel().setValue("eafc_eafc_period", period);
	}
	
	@Override
	protected String getInputFormType() {
		return "TYPE_BB";
	}
}
