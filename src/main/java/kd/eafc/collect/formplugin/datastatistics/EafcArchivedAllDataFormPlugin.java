/*
 * Builds a month-by-business summary of archiving status for one archive organisation and shows it
 * in an embedded child form. The initial load, changes to the dates or organisation, and the four
 * quick-range buttons all run the same pipeline. It generates month labels for the range, queries
 * base bill rows with a period filter and an optional organisation filter, and reduces their
 * statuses to one label per business number and month. The resulting table is serialized into the
 * page cache under "entryData", and the child form is then opened with the month labels as a
 * parameter.
 */
package kd.eafc.collect.formplugin.datastatistics;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 工作台全宗档案汇总 Form Plugin
 */
public class EafcArchivedAllDataFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key for the serialized permission organisation map, so getOrgMap computes it only
     * once per page.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    /**
     * Custom parameter name carrying the month labels to the child form; the labels use the same
     * format as the month columns of the cached table.
     */
    public static final String COLUMNS = "columns";
    /**
     * Form id of the child page that is opened into the archiveentryentity container.
     */
    public static final String EAFC_ALLDATA_PAGE = "eafc_alldata_page";

    /**
     * Four category codes passed to queryCategory when deciding whether volume assembly is
     * configured.
     */
    private static final List<String> OTHER_LIST = Arrays.asList(
            new String[]{"BGQC", "JDYJS", "XHQC", "YJQC"});


    @Override
    public void registerListener(EventObject e) {
        // The four button keys registered here are exactly the keys the click handler branches on;
        // the F7 listener is attached only when the organisation control is a base-data editor, so
        // beforeF7Select runs only in that case.
        super.registerListener(e);
        Button year = this.getView().getControl("year");
        year.addClickListener(this);
        Button halfYear = this.getView().getControl("halfyear");
        halfYear.addClickListener(this);
        Button lastMonth = this.getView().getControl("lastmonth");
        lastMonth.addClickListener(this);
        Button month = this.getView().getControl("month");
        month.addClickListener(this);
        Control arcOrgControl = this.getView().getControl("eafc_arcorg");
        if (arcOrgControl instanceof BasedataEdit) {
            ((BasedataEdit)arcOrgControl).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理默认的时间范围为本年度
        LocalDate currentDate = LocalDate.now();

        // The default range is the whole current calendar year, from its first to its last day, so
        // getMonthsBetween later yields twelve labels.
        LocalDate firstDayOfYear = currentDate.with(TemporalAdjusters.firstDayOfYear());
        EafcArchivedStatisticHelper  helper = new EafcArchivedStatisticHelper();
        Date startDate = helper.convertLocalDateToDate(firstDayOfYear);

        LocalDate lastDayOfYear = currentDate.with(TemporalAdjusters.lastDayOfYear());
        Date endDate = helper.convertLocalDateToDate(lastDayOfYear);

        // Both dates and the default organisation are written between beginInit and endInit; the
        // summary itself is built by the explicit genEntryData call at the end of this method.
        getModel().beginInit();
        getModel().setValue("eafc_startdate", startDate);
        getModel().setValue("eafc_enddate", helper.convertLocalDateToDate(lastDayOfYear));
        // 设置归档范围，默认为登录人主组织，关联的【卷库】为归档范围数据
        DynamicObject arcOrgDy = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        // Only when no organisation is preset is the archive organisation looked up whose
        // eafc_orgfield equals the user's default organisation; if the field stays empty,
        // getArcOrgQFilter adds no organisation condition.
        if (arcOrgDy == null) {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter[]{new QFilter("eafc_orgfield", "=", mainOrgId)});
            this.getModel().setValue("eafc_arcorg", arcOrg);
        }
        getModel().endInit();


        // 提前判断是否配置的业务存在组卷；存在组卷要显示组卷列
        boolean isContainsVolume = isContainsVolume();

        // 控制显示/隐藏组卷列
        if (!isContainsVolume) {
            // Hides the volume-assembly column when no configured category uses volume
            // aggregation; in that case getShowDataMap takes the branch that never produces that
            // label.
            this.getView().setVisible(false, new String[]{"volumeing"});
        }

        // The dates are already the first and last days of the year, so no month widening is
        // needed here, unlike in propertyChanged.
        genEntryData(startDate,endDate,isContainsVolume);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if ("eafc_arcorg".equals(name)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            // Selectable organisations are limited to the union of all permitted organisation ids
            // across the collected entity forms; duplicates collapse in the set.
            showParameter.setHasRight(true);
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            evt.addCustomQFilter(new QFilter("id", "in", orgSet));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Any change to the range or the organisation regenerates the summary; with no start date
        // only a tip is shown, and with no end date nothing is refreshed.
        switch (key) {
            case "eafc_startdate":
            case "eafc_enddate":
            case "eafc_arcorg":
                // 处理时间范围的开始和结束日期
                final Date startDate = (Date) this.getModel().getValue("eafc_startdate");
                final Date endDate = (Date) this.getModel().getValue("eafc_enddate");
                if (null == startDate) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择时间范围。", "EafcArchivedAllDataFormPlugin_0", "eafc-collect"));
                    return;
                }
                if (null != endDate) {
                    // 1 获取给定日期的月份的第一天
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startDate);
                    // 2 获取给定日期的月份的最后一天
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(endDate);

                    // 提前判断是否配置的业务存在组卷；存在组卷要显示组卷列
                    boolean isContainsVolume = isContainsVolume();
                    // The widened dates also feed the period filter, so records from the whole
                    // first and last months are counted even if mid-month days were picked.
                    genEntryData(firstDateOfMonth,lastDateOfMonth,isContainsVolume);
                }
                break;
        }
    }

    /**
     * 展示近12个月，近6个月，上个月，本月数据
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button source = (Button)evt.getSource();
            String key = source.getKey();

            LocalDate currentDate = LocalDate.now();
            LocalDate startDate = LocalDate.now();
            LocalDate endDate = LocalDate.now();
            // currentMonthOfLastDay is the last day of this month; the year and half-year ranges
            // end there and start on the first day of the month 11 or 5 months earlier. For
            // example, in May the year range runs from June 1st of the previous year to May 31st
            // (12 labels), and the half-year range from December 1st to May 31st (6 labels).
            LocalDate currentMonthOfLastDay = currentDate.withDayOfMonth(currentDate.lengthOfMonth());
            if ("year".equals(key)) {
                startDate = currentMonthOfLastDay.minusMonths(12).plusMonths(1).withDayOfMonth(1);
                endDate = currentMonthOfLastDay;
            } else if ("halfyear".equals(key)) {
                startDate = currentMonthOfLastDay.minusMonths(6).plusMonths(1).withDayOfMonth(1);
                endDate = currentMonthOfLastDay;
            } else if ("lastmonth".equals(key)) {
                // lastmonth covers the whole previous month using that month's own length, so in
                // March it ends on 28 or 29 February; any other button key leaves both dates at
                // today, which gives one month label.
                startDate = currentDate.minusMonths(1).withDayOfMonth(1);
                endDate = currentDate.minusMonths(1).withDayOfMonth(currentDate.minusMonths(1).lengthOfMonth());
            } else if ("month".equals(key)) {
                startDate = currentDate.withDayOfMonth(1);
                endDate = currentMonthOfLastDay;
            }

            // Builds the same filters and cache entry as genEntryData but does not apply its
            // 24-month limit, and does not write the range back to eafc_startdate or eafc_enddate.
            EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
            List<QFilter> filters = new ArrayList<>(10);
            // 月份范围，查询条件只对时间进行过滤
            QFilter archivedDataQFilters = this.getArchivedDataQFilters(helper.convertLocalDateToDate(startDate), helper.convertLocalDateToDate(endDate));
            filters.add(archivedDataQFilters);
            // 归档范围
            QFilter arcOrgQFilter = getArcOrgQFilter();
            if(null!=arcOrgQFilter) {
                filters.add(arcOrgQFilter);
            }
            List<String> monthsBetween = getMonthsBetween(helper.convertLocalDateToDate(startDate), helper.convertLocalDateToDate(endDate));

            // 提前判断是否配置的业务存在组卷；存在组卷要显示组卷列
            boolean isContainsVolume = isContainsVolume();
            Table<String,String,String> baseBillData = this.getBaseBillData(filters, isContainsVolume);

            IPageCache pageCache = this.getView().getPageCache();
            // Replaces any previous entryData entry with the table serialized to Base64.
            pageCache.put("entryData", SerializationUtils.serializeToBase64(baseBillData));

            this.openArchiveAllDataStatus(monthsBetween);
        }
    }

    private void genEntryData(Date startDate,Date endDate,boolean isContainsVolume) {
        List<String> monthsBetween = getMonthsBetween(startDate, endDate);
        // More than 24 month labels aborts with an error; no query runs, and the previously cached
        // table and shown form stay as they were.
        if (monthsBetween.size() > 24) {
            this.getView().showErrorNotification(ResManager.loadKDString("日期范围最大不超过24个月。", "EafcArchivedAllDataFormPlugin_1", "eafc-collect"));
            return;
        }

        List<QFilter> filters = new ArrayList<>(10);
        // 月份范围
        QFilter archivedDataQFilters = this.getArchivedDataQFilters(startDate,endDate);
        filters.add(archivedDataQFilters);
        // 归档范围
        QFilter arcOrgQFilter = getArcOrgQFilter();
        if(null!=arcOrgQFilter) {
            filters.add(arcOrgQFilter);
        }
        // 获取统计数据
        Table<String, String, String> baseBillData = getBaseBillData(filters, isContainsVolume);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("entryData", SerializationUtils.serializeToBase64(baseBillData));

        // 弹出单据体展示页面
        this.openArchiveAllDataStatus(monthsBetween);
    }

    /**
     * 弹出单据体展示页面
     * @param monthsBetween 日期范围所包含的月份
     */
    private void openArchiveAllDataStatus(List<String> monthsBetween) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EAFC_ALLDATA_PAGE);
        // Makes this page the parent of the child form; the month list is Base64-serialized into
        // the COLUMNS custom parameter.
        formShowParameter.setParentFormId(this.getView().getPageId());
        formShowParameter.setCustomParam(COLUMNS, SerializationUtils.serializeToBase64(monthsBetween));
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setTargetKey("archiveentryentity");
        // The child form is shown inside the archiveentryentity container of this form, and each
        // refresh shows it there again.
        openStyle.setShowType(ShowType.InContainer);
        this.getView().showForm(formShowParameter);

    }

    private static List<String> getMonthsBetween(Date startDate, Date endDate) {
        List<String> months = new ArrayList<>();
        String format = "yyyy-MM";
        // Chinese sessions use a localized resource pattern; getBaseBillData and getShowDataMap
        // make the same choice, so these labels match the table's column keys.
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy年MM月", "EafcArchivedAllDataFormPlugin_2", "eafc-collect");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        // Steps one month at a time from startDate while not past endDate, keeping startDate's day
        // of month; if startDate is after endDate, the list is empty.
        while (calendar.getTime().compareTo(endDate) <= 0) {
            months.add(sdf.format(calendar.getTime()));
            calendar.add(Calendar.MONTH, 1);
        }
        return months;
    }

    /**
     * 获取基础表数据
     *
     * @param filters
     * @param isContainsVolume 是否包含组卷卷内业务
     * @return
     */
    private Table<String, String, String> getBaseBillData(List<QFilter> filters, boolean isContainsVolume) {
        // The filters are applied together, so rows must match the period range and, when one is
        // set, the organisation; rows without a period are skipped below.
        DynamicObjectCollection baseBillDataColl = QueryServiceHelper
                .query(this.getClass().getName(),"eafc_base_bill", "id, eafc_business.number, eafc_arcorg.id, eafc_period, eafc_data_stauts", filters.toArray(new QFilter[0]), null);

        // 业务编码+月份 -> [归档状态列表]
        Map<String, List<String>> map = new HashMap<>(baseBillDataColl.size());
        List<String> statusList = null;
        List<String> businessNumberList = new ArrayList<>(baseBillDataColl.size());
        for (DynamicObject dynamicObject : baseBillDataColl) {
            String bsNumber = dynamicObject.getString("eafc_business.number");
            Date eafcPeriod = dynamicObject.getDate("eafc_period");
            if (eafcPeriod != null) {
                String format = "yyyy-MM";
                if (RequestContext.get().getLang() == Lang.zh_CN) {
                    format = ResManager.loadKDString("yyyy年MM月", "EafcArchivedAllDataFormPlugin_2", "eafc-collect");
                }
                String formatPeriod = DateFormatUtils.format(eafcPeriod, format);
                String dataStauts = dynamicObject.getString("eafc_data_stauts");

                // Statuses are grouped under the business number concatenated with the month
                // label, so several bills of one business and month share one list; for example,
                // two bills with VAR_2 and VAR_5 give one list holding both.
                String key = bsNumber + formatPeriod;
                statusList = map.getOrDefault(key, new ArrayList<>());
                statusList.add(dataStauts);
                map.put(key, statusList);
                // 业务编码列表
                businessNumberList.add(bsNumber);
            }
        }

        // A second pass over the same rows turns each grouped status list into a single label.
        Table<String, String, String> table = this.getShowDataMap(isContainsVolume, baseBillDataColl, map);

        return table;
    }

    /**
     * 按业务编码和月份生成展示的归档状态
     */
    private Table<String, String, String> getShowDataMap(boolean isContainsVolume, DynamicObjectCollection baseBillDataColl, Map<String, List<String>> map) {
        // Row key is the business number, column key is the month label and the value is the
        // status label; cells exist only for business-month pairs that have at least one row with
        // a period.
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject dynamicObject : baseBillDataColl) {
            String bsNumber = dynamicObject.getString("eafc_business.number");
            Date eafcPeriod = dynamicObject.getDate("eafc_period");
            if (eafcPeriod != null) {
                String format = "yyyy-MM";
                if (RequestContext.get().getLang() == Lang.zh_CN) {
                    format = ResManager.loadKDString("yyyy年MM月", "EafcArchivedAllDataFormPlugin_2", "eafc-collect");
                }
                String formatPeriod = DateFormatUtils.format(eafcPeriod, format);
                String key = bsNumber + formatPeriod;
                // Every row of the same key finds the same list and so puts the same label again.
                List<String> list = map.get(key);
                String rs = "-";
                if (list == null) {
                    table.put(bsNumber, formatPeriod, rs);
                } else {
                    // 组卷中>归档中>已归档
                    if (isContainsVolume) {
                        // The highest status wins: with volume assembly, any VAR_2 gives the
                        // volume-assembly label, otherwise VAR_3 or VAR_4 gives archiving,
                        // otherwise VAR_5 gives archived. A list such as [VAR_5, VAR_3] therefore
                        // shows archiving, and a list that matches none of these leaves the cell
                        // unset.
                        if (list.contains(EafcBaseBillConstant.DataStauts.VAR_2.getValue())) {
                            rs = ResManager.loadKDString("组卷中", "EafcArchivedAllDataFormPlugin_5", "eafc-collect");
                            table.put(bsNumber, formatPeriod, rs);
                        } else if (list.contains(EafcBaseBillConstant.DataStauts.VAR_3.getValue()) || list.contains(EafcBaseBillConstant.DataStauts.VAR_4.getValue())) {
                            rs = ResManager.loadKDString("归档中", "EafcArchivedAllDataFormPlugin_4", "eafc-collect");
                            table.put(bsNumber, formatPeriod, rs);
                        } else if (list.contains(EafcBaseBillConstant.DataStauts.VAR_5.getValue())) {
                            rs = ResManager.loadKDString("已归档", "EafcArchivedAllDataFormPlugin_3", "eafc-collect");
                            table.put(bsNumber, formatPeriod, rs);
                        }
                    } else {
                        // Without volume assembly, VAR_2 counts as archiving together with VAR_4,
                        // VAR_3 is not checked, and VAR_5 gives archived.
                        if (list.contains(EafcBaseBillConstant.DataStauts.VAR_2.getValue()) || list.contains(EafcBaseBillConstant.DataStauts.VAR_4.getValue())) {
                            rs = ResManager.loadKDString("归档中", "EafcArchivedAllDataFormPlugin_4", "eafc-collect");
                            table.put(bsNumber, formatPeriod, rs);
                        } else if (list.contains(EafcBaseBillConstant.DataStauts.VAR_5.getValue())) {
                            rs = ResManager.loadKDString("已归档", "EafcArchivedAllDataFormPlugin_3", "eafc-collect");
                            table.put(bsNumber, formatPeriod, rs);
                        }
                    }
                }
            }
        }

        return table;
    }

    /**
     * 提前判断是否配置的业务存在组卷：true-包含 false-不包含
     *
     * @return
     */
    private boolean isContainsVolume() {

        // The keys of the name map are the business numbers whose categories are looked up.
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        Collection<String> businessNum = businessNumMap.keySet();
        DynamicObjectCollection businessObjs = EafcArchivedStatisticHelper.queryCategory(businessNum, OTHER_LIST);
        // 存在组卷：true-存在 false-不存在
        boolean isContainsVolume = false;

        for (DynamicObject businessObj : businessObjs) {
            final String radioValue =  businessObj.getString("eafc_aggregation_level_g");

            // Returns true at the first category whose eafc_aggregation_level_g is "1"; an empty
            // result gives false.
            if (radioValue != null && "1".equals(radioValue)) {
                isContainsVolume = true;
                break;
            }
        }

        return isContainsVolume;
    }

    /**
     * 归档范围
     *
     * @return
     */
    private QFilter getArcOrgQFilter() {
        DynamicObject arcOrgDy = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // With no organisation selected, callers add no organisation condition and filter on
        // period only.
        if (arcOrgDy == null) {
            return null;
        }
        return new QFilter("eafc_arcorg", "=", arcOrgDy.getLong("id"));
    }

    /**
     * 期间范围过滤条件。
     *
     * @return 期间范围过滤条件。
     */
    private QFilter getArchivedDataQFilters(Date startDate,Date endDate) {
        Calendar calendar = Calendar.getInstance(); // 获取Calendar实例
        calendar.setTime(endDate); // 设置当前日期时间为给定的Date对象
        // Moving the end to 23:59:59.999 of its day makes the upper bound include any period time
        // on the last day; the start is used exactly as given.
        calendar.set(Calendar.HOUR_OF_DAY, 23); // 设置时间为23点
        calendar.set(Calendar.MINUTE, 59); // 设置分钟为59
        calendar.set(Calendar.SECOND, 59); // 设置秒为59
        calendar.set(Calendar.MILLISECOND, 999); // 设置毫秒为999

        QFilter filter = new QFilter("eafc_period", ">=", startDate);
        filter.and("eafc_period", "<=", calendar.getTime());
        return filter;
    }

    /**
     * 权限组织
     *
     * @return 权限组织。
     */
    private Map<String, List<Long>> getOrgMap() {
        final IPageCache pageCache = this.getView().getPageCache();
        final String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;

        // The permission map is computed once per page through PageUtils for the collected entity
        // forms and the given permission item, then served from the serialized page-cache copy.
        if (StringUtil.isBlank(permCacheMapStr)) {
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect", EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                    "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            collectPermMap = (Map<String, List<Long>>)SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

}
