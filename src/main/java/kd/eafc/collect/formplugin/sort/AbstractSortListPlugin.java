/*
 * Runs an archive-sorting bill list on top of a VoucherTidyDyFormChildrenHandle: for most events a
 * fresh handle is built from the current view and model and called first, and this class then
 * adjusts filters, column visibility and cell text. Toolbar items and operations first check the
 * selected rows and then open a modal form or a confirm box (removal, manual, selected or new
 * volume, registration, reverse archive, scan, archived lists). The work is finished in
 * closedCallBack or confirmCallBack, which match on the callback-id constants. The page cache
 * carries state between these round trips: the column toggle, the hidden-column list, the
 * reverse-archive confirmation flag and the bill ids to skip when generating archived lists.
 * Subclasses supply the business and archive column keys that createColumnSetting and switchColumn
 * work from. Longer work runs elsewhere: archived lists go to a realtime schedule job and rechecks
 * go to a thread pool.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.collect.util.RandomUtil;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.FileVolumeRelEnum;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 整理列表插件基类
 */
public abstract class AbstractSortListPlugin extends AbstractCommonListPlugin {
    private static Log logger = LogFactory.getLog(AbstractSortListPlugin.class);
    /**
     * Page-cache key for the business-column visibility, stored as "0" or "63". afterCreateNewData
     * seeds it with "63" when it is blank, and getVisible flips it on each eafc_switch click.
     */
    protected static final String SHOW_OR_HIDE = "show_or_hide";
    /**
     * Callback id attached to the modal manual-volume form that the eafc_manual_vol toolbar item
     * opens.
     */
    protected static final String MANUAL_VOLUME_CLOSE_BACK = "MANUAL_VOLUME_CLOSE_BACK";
    //组卷弹框回调ID
    protected static final String CLOSE_BACK_VOLUME = "close_back_volume";
    /**
     * Callback id of the registration form opened by showRsProcessForm.
     */
    protected static final String RS_FORM_CLOSE_TAB = "RS_FORM_CLOSE_TAB";
    /**
     * Confirm id for the archive question that afterDoOperation shows for eafc_bar_archive. A Yes
     * answer in confirmCallBack invokes the quick_file_archive operation.
     */
    protected static final String TO_QUICK_ARCHIVE_QES_CALLBACK = "TO_QUICK_ARCHIVE_QES_CALLBACK";
    /**
     * Close-callback id of the removal confirmation form. When that form returns a non-empty
     * reason, closedCallBack writes the removal flag and the reason onto the selected rows.
     */
    protected static final String TO_REMOVE_QES_CALLBACK = "BACK_REMOVE_QES_CALLBACK";
    /**
     * Used both as the form id of the scan form and as its close-callback id.
     */
    protected static final String TO_SCAN_VOLUME = "eafc_scan_volume";
    private static final String REVERSE_DIALOG = "eafc_reverse_dialog";
    /**
     * Close-callback id of the reverse dialog. A "yes" answer makes closedCallBack set the
     * confirmation flag and invoke reverse_archive again.
     */
    private static final String CLOSE_CALLBACK_FILE_REVERSE = "CLOSE_CALLBACK_FILE_REVERSE";
    /**
     * Page-cache flag read in beforeDoOperation. "true" lets one reverse_archive run go through,
     * and that run resets the flag to "false" so the next run asks again.
     */
    private static final String CONFIRM_REVERSE_ARCHIVE_CACHE = "CONFIRM_REVERSE_ARCHIVE_CACHE";
    /**
     * Confirm id used when some selected bills already have archived lists; confirmCallBack then
     * generates lists for the rest.
     */
    private static final String SAVE_LIST_CALLBACK_ID = "SAVE_LIST_CALLBACK_ID";
    /**
     * Confirm id for deleting archived lists; the deletion itself runs in deleteArchivedList.
     */
    private static final String DELETE_LIST_CALLBACK_ID = "DELETE_LIST_CALLBACK_ID";
    /**
     * Page-cache key holding the comma-joined ids of bills that already have archived lists.
     * beforeDoOperation writes it and the SAVE_LIST_CALLBACK_ID branch reads it and removes it.
     */
    private static final String SKIP_BILL_IDS_CACHE = "skipBillIds";

    public static final String FILTER_UNIQUE_ID_FORM_CACHE = "FILTER_UNIQUE_ID_CACHE";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The handle is a local built per call, so no handle is kept in a field between events;
        // the same pattern repeats in the other event methods.
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.registerListener(e);
        // Subscribes to the eafc_switch toolbar item, which itemClick turns into a column
        // visibility toggle.
        this.addItemClickListeners("eafc_switch");

    }
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The handle sees the search only after the base class has processed it.
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.filterContainerSearchClick(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The handle sets up the filter container first; the status options and default values
        // below are applied on top of what it leaves.
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Only options with value "1" or "2" stay in the eafc_data_stauts combo; these are the
            // same two values that setFilter uses for its default status filter.
            if (StringUtil.equals(filterColumn.getFieldName(), "eafc_data_stauts")) {
                // The cast assumes the common filter column for this field is a
                // CommonFilterColumn; any other column type would throw ClassCastException here.
                CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                List<ComboItem> comboItems = common.getComboItems().stream()
                        .filter(item -> Arrays.asList("1","2").contains(item.getValue()))
                        .collect(Collectors.toList());
                common.setComboItems(comboItems);
            }
        }

        //按传入的过滤条件回填常用过滤的默认值
        Object filter = getView().getFormShowParameter().getCustomParam("filter");
        // Without a "filter" custom parameter the common filter columns keep their configured
        // defaults.
        if(filter != null){
            // The parameter holds serialized FilterContainerFilterValues, as they are produced
            // when a list hands its current filter to another view.
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues.deSerialize((filter.toString()));
            // ControlFilters needs both the fast and the other filter values, so the method
            // returns without setting any defaults if either is null.
            if (ffvOld.getFastFilterValues() == null || ffvOld.getOtherFilterValues() == null) {
                return;
            }
            ControlFilters controlFilters = new ControlFilters(ffvOld.getFastFilterValues(), ffvOld.getOtherFilterValues());
            List<FilterColumn> fiList = args.getCommonFilterColumns();
            // Each common filter column takes its default from the passed filter under the same
            // field name.
            for (int i = 0; i < fiList.size(); i++) {
                FilterColumn com = fiList.get(i);
                String name = com.getFilterField().getFieldName();
                List<Object> list = controlFilters.getFilter(name);
                // When the exact name finds nothing, the org fields try the other naming: a name
                // containing eafc_org is looked up without its leading eafc_, and any other name
                // containing org is looked up with eafc_ added, e.g. column eafc_org reads the org
                // values and column org reads the eafc_org values.
                if (list == null || list.isEmpty()){
                    if (StringUtils.contains(name,"eafc_org")){
                        list = controlFilters.getFilter(name.replaceAll("^eafc_",""));
                    }else if (!StringUtils.contains(name,"eafc_org") && StringUtils.contains(name,"org")){
                        list = controlFilters.getFilter("eafc_" + name);
                    }
                }
                // An empty list still replaces the defaults; only a null list leaves the column as
                // configured.
                if (list != null) {
                    com.setDefaultValues(list);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterCreateNewData(e);
        // getIsRun decides whether the handle's layout applies. Only then are the status and
        // operation columns recorded as hidden in HIDE_COLUME_BY_CONFIG_CACHE, which
        // createColumnSetting, switchColumn and beforeBindData read.
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            List<String> hideColumnList = new ArrayList<>(Arrays.asList("eafc_data_stauts", "eafc_listoperationcolumnap"));
            // eafc_ifgen_list 仅在 eafc_tabpageap5 页签可见
            TidyMenuTreeCategoryDto tipEnum = voucherTidyDyFormChildrenHandle.getVoucherTidyTipEnum();
            // With a null tip enum the eafc_ifgen_list column is neither cached as hidden nor made
            // invisible here.
            if(tipEnum != null && !"eafc_tabpageap5".equals(tipEnum.getTabKey())){
                hideColumnList.add("eafc_ifgen_list");
                getView().setVisible(false, "eafc_ifgen_list");
            }
            // The cache is written before createColumnSetting runs below, so the first column
            // setting it builds already treats these columns as hidden.
            PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", hideColumnList);
            // eafc_bar_remove is hidden along with the two columns, so the removal toolbar item is
            // not offered in the handle's layout.
            getView().setVisible(false, "eafc_data_stauts", "eafc_listoperationcolumnap", "eafc_bar_remove");
        }

        // createColumnSetting writes a new setting only while billlistap reports no field-control
        // columns, so it runs after clearListSetting.
        clearListSetting();
        createColumnSetting();

        // 新加载页面时默认显示非关键字段
        String showOrHide = getPageCache().get(SHOW_OR_HIDE);
        // The first load stores "63", so business columns start visible and the first eafc_switch
        // click turns them off (getVisible maps "63" to 0).
        if (StringUtils.isBlank(showOrHide)) {
            showOrHide = "63";
            getPageCache().put(SHOW_OR_HIDE, showOrHide);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.beforeBindData(e);
        // The eafc_ifgen_list rule is applied again on each bind, because the tip enum can point
        // to a different tab than it did in afterCreateNewData.
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            // eafc_ifgen_list 仅在 eafc_tabpageap5 页签可见
            TidyMenuTreeCategoryDto tipEnum = voucherTidyDyFormChildrenHandle.getVoucherTidyTipEnum();
            if(tipEnum != null && !"eafc_tabpageap5".equals(tipEnum.getTabKey())){
                //同步隐藏列缓存并隐藏该列
                List<String> hideColumnList = (List<String>) PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
                // The key is added to the cached hide list only once, so repeated binds do not add
                // duplicate entries.
                if(!hideColumnList.contains("eafc_ifgen_list")){
                    hideColumnList.add("eafc_ifgen_list");
                    PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", hideColumnList);
                }
                getView().setVisible(false, "eafc_ifgen_list");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterBindData(e);
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            TidyMenuTreeCategoryDto tipEnum = voucherTidyDyFormChildrenHandle.getVoucherTidyTipEnum();
            // The cancel-register button needs both a tip enum and
            // RegisterConfirmService.isRegisterConfirmEnabled(); if either is missing it is
            // hidden. For example, tab eafc_tabpageap2 shows it for bus number DY and hides it for
            // PZ.
            if (tipEnum != null && RegisterConfirmService.isRegisterConfirmEnabled()) {
                String tabKey = tipEnum.getTabKey();
                // eafc_tabpageap1、eafc_tabpageap4 页签，或 DY 业务的 eafc_tabpageap2 页签：显示取消登记按钮
                boolean visible = "eafc_tabpageap1".equals(tabKey)
                        || "eafc_tabpageap4".equals(tabKey)
                        || ("DY".equals(tipEnum.getBusNum()) && "eafc_tabpageap2".equals(tabKey));
                this.getView().setVisible(visible, "eafc_cancel_register");
            } else {
                this.getView().setVisible(false, "eafc_cancel_register");
            }

            // The recheck button depends only on the tab and bus number, not on the register
            // switch. With a null tip enum, eafc_re_check keeps whatever visibility it already
            // had.
            if (tipEnum != null) {
                String recheckTabKey = tipEnum.getTabKey();
                boolean recheckVisible = "eafc_tabpageap4".equals(recheckTabKey)
                        || ("DY".equals(tipEnum.getBusNum()) && "eafc_tabpageap2".equals(recheckTabKey));
                this.getView().setVisible(recheckVisible, "eafc_re_check");
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Uses the handle's static method, which works from the event alone and needs no handle
        // instance.
        VoucherTidyDyFormChildrenHandle.preOpenForm(e);
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
    }




    @Override
    public void initialize() {
        super.initialize();
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        // The handle initializes after the base class, as in the other event methods.
        voucherTidyDyFormChildrenHandle.initialize();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // The event source is cast to ColumnDesc. Only the formatted display value of the matching
        // columns is rewritten; the model data is not touched.
        ColumnDesc column = (ColumnDesc) e.getSource();
        if (column != null) {
            if (StringUtils.equals("eafc_period", column.getFieldKey())) {
                // For eafc_period the formatted value is an array whose first element holds the
                // date text. That element is rewritten in place, so no setFormatValue call is
                // needed.
                Object[] values = (Object[]) e.getFormatValue();
                // Values of three characters or fewer, and null values, are shown unchanged.
                if (values[0] != null && values[0].toString().length() > 3) {
                    String parseTime = values[0].toString();
                    String format = "yyyy-MM";
                    // Under zh_CN the month pattern comes from the resource bundle (key
                    // AbstractSortListPlugin_0); in every other language the plain yyyy-MM pattern
                    // is used.
                    if (RequestContext.get().getLang() == Lang.zh_CN) {
                        format = ResManager.loadKDString("yyyy年MM月", "AbstractSortListPlugin_0", "eafc-collect");
                    }
                    values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), format);
                }
            } else if (StringUtils.equals("eafc_month", column.getFieldKey())) {
                // The month number is placed into the localized "%s" pattern, so a value of 3
                // becomes that pattern with 3 filled in.
                e.setFormatValue(String.format(ResManager.loadKDString("%s月", "AbstractSortListPlugin_1", "eafc-collect"), e.getFormatValue()));
            } else if (StringUtils.equals("eafc_quarter", column.getFieldKey())) {
                String value = (String) e.getFormatValue();
                // "1", "2" and "3" map to their own localized quarter words. Any other value,
                // including null, falls through to the fourth-quarter word.
                e.setFormatValue(String.format(ResManager.loadKDString("第%s季度", "AbstractSortListPlugin_2", "eafc-collect"),
                        "1".equals(value) ? ResManager.loadKDString("一", "AbstractSortListPlugin_3", "eafc-collect") : "2".equals(value) ? ResManager.loadKDString("二", "AbstractSortListPlugin_4", "eafc-collect") : "3".equals(value) ? ResManager.loadKDString("三", "AbstractSortListPlugin_5", "eafc-collect") : ResManager.loadKDString("四", "AbstractSortListPlugin_6", "eafc-collect")));
            } else if (StringUtils.equals("eafc_halfyear", column.getFieldKey())) {
                // The value is parsed as an integer: 6 or below picks the first-half word and 7 or
                // above the second. A non-numeric value throws NumberFormatException.
                e.setFormatValue(String.format(ResManager.loadKDString("%s半年", "AbstractSortListPlugin_7", "eafc-collect"), Integer.parseInt(e.getFormatValue().toString()) < 7 ? ResManager.loadKDString("上", "AbstractSortListPlugin_8", "eafc-collect") : ResManager.loadKDString("下", "AbstractSortListPlugin_9", "eafc-collect")));
            } else if (StringUtils.equals("eafc_year", column.getFieldKey())) {
                // The year value is placed into the localized year pattern unchanged.
                e.setFormatValue(String.format(ResManager.loadKDString("%s年", "AbstractSortListPlugin_10", "eafc-collect"), e.getFormatValue()));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Only filters on the eafc_period property are normalized; all other filters pass through
        // as they are.
        List<QFilter> periodFilters = filters.stream().filter(k -> StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                // Each period value is cast to Date and moved to day 1 of its month, keeping the
                // time of day, e.g. a value on the 17th becomes the 1st of the same month. A null
                // or non-Date value would throw here.
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date firstDayOfMonth = calendar.getTime();
                filterItem.__setValue(firstDayOfMonth);
            }
        }
        // The static getIsRun reads the show parameter, so the branch is chosen before any handle
        // is built; only in the handle branch does the handle set the filters.
        if (VoucherTidyDyFormChildrenHandle.getIsRun(this.getView().getFormShowParameter())) {
            VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
            voucherTidyDyFormChildrenHandle.setFilter(e);
        } else {
            IListView listView = (IListView) this.getView();
            String invoiceSortFileFormId = listView.getBillFormId();
            // Outside the handle layout, rows are limited to statuses "1" and "2" on every list
            // except the eafc_invoice_sort_file form.
            if (!StringUtils.equals("eafc_invoice_sort_file", invoiceSortFileFormId)) {
                e.addCustomQFilter(new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2")));
            }
            // Rows are sorted by status and then by id, whether or not the status filter was
            // added.
            e.setOrderBy("eafc_data_stauts,id");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Sends the string "close" to the parent view each time this list is about to close.
        this.getView().returnDataToParent("close");
    }


    /**
     * 功能描述: 点击事件
     *
     * @param [evt]
     * @return void
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        // The handle processes the click before this class does its own switch on the item key.
        handle.itemClick(evt);
        String key = evt.getItemKey();
        IListView listView = (IListView) getView();
        // The list's entity id is read once here; only smartVolume uses it.
        String entityId = listView.getListModel().getEntityId();
        switch (key) {
            case "eafc_switch": {
                // Flips the cached toggle and shows or hides the business and archive columns.
                switchColumn(getVisible(), true);
            }
            break;
            case "eafc_bar_remove": {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Removal needs at least one selected row; the check uses the ORM CollectionUtils,
                // which also accepts a null collection.
                if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录！", "AbstractSortListPlugin_13", "eafc-collect"));
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
                //查询来源系统
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_source_system", new QFilter[]{qFilter});
                if (baseBills == null || baseBills.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到选中数据", "AbstractSortListPlugin_14", "eafc-collect"));
                    return;
                }

                for (DynamicObject baseBill : baseBills) {
                    // Each loaded bill must have the localized manual value as its source system,
                    // so the stored text has to match that resource string. The first bill with a
                    // different source stops the check with a tip.
                    if (!ResManager.loadKDString("手工", "AbstractSortListPlugin_15", "eafc-collect").equals(baseBill.getString("eafc_source_system"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择数据中存在在线接收数据，不可移除。", "AbstractSortListPlugin_16", "eafc-collect"));
                        return;
                    }
                }

                // 打开标识移除确认窗口
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_remove_confirm");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, TO_REMOVE_QES_CALLBACK));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
            break;
            case "eafc_manual_vol": {
                // 跳转手工组卷
                Long arcOrgId = PageUtils.getViewFilterOrgId(this.getView());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eafc_manual_volume");
                showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
                ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();

                // The first value of the eafc_book_type.id filter is passed as a Long when it is
                // present and not blank, e.g. a filter value "123" becomes 123L; otherwise 0L is
                // passed. The String cast assumes the filter values are strings.
                if (controlFilters.getFilter("eafc_book_type.id").size() > 0 && StringUtil.isNotBlank((String) controlFilters.getFilter("eafc_book_type.id").get(0))) {
                    Long bookTypeId = Long.valueOf((String) controlFilters.getFilter("eafc_book_type.id").get(0));
                    showParameter.setCustomParam("eafc_book_type.id", bookTypeId);
                } else {
                    showParameter.setCustomParam("eafc_book_type.id", 0L);
                }

                showParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_VOLUME_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
            break;
            case "fpy_smart_vol": {
                // Smart volume works on the list's own entity, read above from the list model.
                smartVolume(entityId);
            }
            break;
            case "eafc_scan_vol": {
                // The clicked item key is passed on as the scan form's "source" parameter.
                scanVolume(key);
            }
            break;
            case "eafc_cancel_register": {
                // Cancel registration runs right away, with no confirm box.
                doCancelRegister();
            }
            break;

            case "eafc_bar_archive":{}break;


        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // 快速归档
        if (TO_QUICK_ARCHIVE_QES_CALLBACK.equals(callBackId)) {
            // Any answer other than Yes ends here. Yes invokes quick_file_archive, and
            // afterDoOperation refreshes the list once that operation is done.
            if (result.getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            } else {
                //执行快速归档操作
                this.getView().invokeOperation("quick_file_archive");
            }

            // 标识移除的结果在 closedCallBack 中处理
        } else if (TO_REMOVE_QES_CALLBACK.equals(callBackId)) {

        } else if (SAVE_LIST_CALLBACK_ID.equals(callBackId)) {
            if (result.getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            }

            // 执行生成清册操作
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();

            // 从缓存中获取需要跳过的单据ID
            String skipBillIdsStr = this.getPageCache().get(SKIP_BILL_IDS_CACHE);
            if (StringUtil.isNotEmpty(skipBillIdsStr)) {
                Set<String> skipBillIds = new HashSet<>(Arrays.asList(skipBillIdsStr.split(",")));
                primaryKeyValues = Arrays.stream(primaryKeyValues)
                        .filter(id -> !skipBillIds.contains(id.toString()))
                        .toArray();
                this.getPageCache().remove(SKIP_BILL_IDS_CACHE);
            }

            // If every selected bill was skipped, a tip is shown and no task is created.
            if (primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所有选中数据均已生成清册，无需重复生成", "AbstractSortListPlugin_41", "eafc-collect"));
                return;
            }

            // A success note appears only when the scheduler returns a non-empty task id; an empty
            // id shows nothing.
            String taskId = createArchivedListTask(primaryKeyValues);
            if (StringUtil.isNotEmpty(taskId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("转存清册任务将在后台执行,请到档案检索中刷新数据查看", "AbstractSortListPlugin_37", "eafc-collect"));
            }

        } else if (DELETE_LIST_CALLBACK_ID.equals(callBackId)) {
            if (result.getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            }


            // 执行删除清册操作
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            deleteArchivedList(primaryKeyValues);

        }
    }

    /**
     * 创建转存清册任务
     */
    private String createArchivedListTask(Object[] pkValues) {
        // The business type comes from the first id only, so pkValues must not be empty, and the
        // first id must load with eafc_business set, or the indexing or getDynamicObject call
        // fails.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_business", new QFilter[]{new QFilter("id", "=", pkValues[0])});
        Map<String, Object> taskParams = new HashMap<>();
        // Every id, not just the first, goes to the job as billIds, together with the file-level
        // aggregation level and the business type id.
        taskParams.put("billIds", pkValues);
        taskParams.put("aggreration_level", ManagementStandard.AGGREG_LEVEL_BY_FILE);
        taskParams.put("businessTypeId", baseBills[0].getDynamicObject("eafc_business").getLong("id"));
        RequestContext context = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        // The job runs as the current user and org; the user id string is parsed to a long.
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setAppId("ecollect");
        jobInfo.setNumber("eafc_archived_list_task");
        // REALTIME dispatch, with concurrent runs allowed below, so several generation tasks can
        // be in flight at the same time.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.collect.task.TransferArchivedListTask");
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 功能描述: 校验文件是否可以走流程弹出窗口
     *
     * @param [selectedRows]
     * @return List<Object> 可登记归档的文件ID，校验不通过时为空
     */
    protected List<Object> checkRsProcess(ListSelectedRowCollection selectedRows) {
        // The empty list stands for rejection; callers such as the eafc_bar_archive branch of
        // afterDoOperation test it with isEmpty.
        List<Object> nullRet = new ArrayList<>();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要登记归档的数据", "AbstractSortListPlugin_17", "eafc-collect"));
            return nullRet;
        }

        List<Object> fileIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 只要存在状态（eafc_data_stauts）既不是"2"也不是"3"的文件，就返回空
        String[] filterFileStatus = new String[]{EafcBaseBillConstant.DataStauts.VAR_2.getValue(), EafcBaseBillConstant.DataStauts.VAR_3.getValue()};
        // The selection is rejected if any selected file has a status outside VAR_2 and VAR_3.
        boolean exists = ORM.create().exists("eafc_base_bill", new QFilter("id", "in", fileIds).and("eafc_data_stauts", "not in", filterFileStatus).toArray());
        if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("选择文件的状态在归档中,不可登记归档", "AbstractSortListPlugin_18", "eafc-collect"));
            return nullRet;
        }
        // 检测不能通过的文件不能执行归档操作
        if (ORM.create().exists("eafc_base_bill", new QFilter("id", "in", fileIds).and("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue()).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractSortListPlugin_38", "eafc-collect"));
            return nullRet;
        }
        // PZ、DY 业务的文件在归档前进行关联性检测

        DynamicObjectCollection billFileCollection = QueryServiceHelper.query("eafc_base_bill", "id", new QFilter("id", "in", fileIds).and("eafc_business.number","in", Arrays.asList("PZ", "DY")).toArray());
        if (!billFileCollection.isEmpty()) {
            List<Object> billIds = billFileCollection.stream().map((d) -> d.get("id")).collect(Collectors.toList());
            // 查询出来执行检测操作
            DynamicObject[] billFiles = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (billFiles != null && billFiles.length > 0) {
                JSONObject inspectParams = new JSONObject();
                // Every inspected bill gets the same params object with dataType "2".
                inspectParams.put("dataType", "2");
                // A result counts as passing only when its inspectResult text equals this
                // localized resource string exactly.
                String passResult = ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect");
                List<DynamicObject> failedBills = new ArrayList<>();
                for (DynamicObject bill : billFiles) {
                    try {
                        JSONObject result = AbstractFourInspect.startHandleInspect(bill, inspectParams);
                        // A null result or an exception leaves that bill out of failedBills.
                        // Exceptions are logged per bill and the loop moves on to the next one.
                        if (result != null) {
                            String inspectResult = result.getString("inspectResult");
                            if (!passResult.equals(inspectResult)) {
                                // 关联性检测不通过，设置检测状态为检测不通过
                                bill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
                                failedBills.add(bill);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("gdj3_4关联性检测异常，文件ID={}", bill.getPkValue(), e);
                    }
                }
                if (!failedBills.isEmpty()) {
                    // Failed bills are saved with inspect status VAR_0, so the inspect-status
                    // check above also rejects them on later attempts, and the list is refreshed
                    // to show the new status.
                    SaveServiceHelper.save(failedBills.toArray(new DynamicObject[0]));
                    logger.info("移交归档：关联检测不通过{}条，设置检测状态为检测不通过", failedBills.size());
                    // 刷新列表
                    PageUtils.refreshList((IListView) this.getView());
                    this.getView().showTipNotification(ResManager.loadKDString("存在关联检测不通过的文件。", "AbstractSortListPlugin_42", "eafc-collect"));
                    return nullRet;
                }
            }
        }
        // On success the selected primary keys are returned in selection order.
        return fileIds;
    }

    /**
     * 功能描述: 显示登记归档窗口
     *
     * @param [selectedRows]
     * @param type
     * @return void
     */
    protected void showRsProcessForm(ListSelectedRowCollection selectedRows, int type) {
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要登记归档的数据", "AbstractSortListPlugin_17", "eafc-collect"));
            return;
        }
        List<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Only the literal status "2" passes here, which is narrower than checkRsProcess, where
        // VAR_2 and VAR_3 both pass.
        String[] filterFileStatus = new String[]{"2"};
        boolean recordExistOfIllegalStatus = ORM.create().exists("eafc_base_bill", new QFilter("id", "in", billIds).and("eafc_data_stauts", "not in", filterFileStatus).toArray());
        if (recordExistOfIllegalStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("选择数据的状态在归档中,不可登记归档", "AbstractSortListPlugin_19", "eafc-collect"));
            return;
        }

        QFilter qFilter = new QFilter("id", "in", billIds);

        // The ids are reloaded from eafc_base_bill, so selected ids that do not exist in that
        // entity are dropped before being passed as IDS.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
                "id",
                new QFilter[]{qFilter});

        List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("IDS", ids);
        // RECORD_TYPE_FILE tells the registration form that the ids are files.
        fsp.setCustomParam("RECORD_TYPE", "RECORD_TYPE_FILE");
        fsp.setFormId("eafc_rs_process");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The form closes back to this plugin under RS_FORM_CLOSE_TAB.
        fsp.setCloseCallBack(new CloseCallBack(this, RS_FORM_CLOSE_TAB));
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
        // The parent view's pending actions are sent together with this one.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 功能描述: 指定卷盒/卷
     *
     * @param [entityName]
     * @return void
     */
    protected void selVolume(String entityName) {
        // Shared first half of selVolume, barVolume and smartVolume: there must be a selection,
        // every id must exist in eafc_base_bill, status must be VAR_2 and no file may have inspect
        // status VAR_0.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "AbstractSortListPlugin_20", "eafc-collect"));
            return;
        }
        // 根据pkId查询字段值
        int dataCount = ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        // The count must match the number of selected ids; for example 3 selected and 2 found
        // shows the incomplete-data tip.
        if (dataCount != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification(ResManager.loadKDString("该记录数据不完整!", "AbstractSortListPlugin_21", "eafc-collect"));
            return;
        }

        // 归档状态
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())})) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("存在不是%s的记录！", "AbstractSortListPlugin_22", "eafc-collect"), EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }


        if (ORM.create().exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())})) {
            this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractSortListPlugin_39", "eafc-collect"));
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        // Only the fields needed for the checks below are loaded.
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName, "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.id", new QFilter[]{qFilter});
        Set<String> dateSet = new HashSet<>(8);
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            // A value of 0 from getLong stands for an empty reference, so each of the three
            // references must be set and the period must be present.
            if (arcOrgId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("归档组织不可为空！", "AbstractSortListPlugin_23", "eafc-collect"));
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不可为空！", "AbstractSortListPlugin_24", "eafc-collect"));
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("三级类别不可为空！", "AbstractSortListPlugin_25", "eafc-collect"));
                return;
            }
            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("期属不可为空！", "AbstractSortListPlugin_26", "eafc-collect"));
                return;
            }
            StringBuilder unique = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            long eafcBookTypeId = value.getLong("eafc_book_type.id");
            // Rows are grouped by archive org and book type only; for example org 1 with book 5
            // gives "_1_5", and a second row with book 6 adds "_1_6", which makes the set size 2
            // and stops with a tip.
            unique.append("_").append(arcOrgId).append("_").append(eafcBookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据组织、账簿类型不一致！", "AbstractSortListPlugin_27", "eafc-collect"));
                return;
            }
        }

        // The mapping comes from the CUS_TYPE_BUSINESS_NUM custom parameter; without a mapping
        // nothing opens.
        BusinessTypeDto currentBusinessDto = getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification(ResManager.loadKDString("映射关系不存在！", "AbstractSortListPlugin_28", "eafc-collect"));
            return;
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        // System business types take the volume form from FileVolumeRelEnum for this file entity;
        // other types use their own layout volume form.
        if (currentBusinessDto.isSystem()) {
            FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId(entityName);
            billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
        } else {
            billShowParameter.setFormId(currentBusinessDto.getLayoutVolume());
        }
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // The select_list input type marks this as adding files to an existing volume, unlike
        // barVolume's select_add.
        billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_list");
        // Ids are passed as Longs parsed from their string form, in selection order.
        billShowParameter.setCustomParam("PARAMS_IDS", Arrays.stream(selectedRows.getPrimaryKeyValues()).map((id) -> Long.valueOf(id.toString())).collect(Collectors.toList()));
        StyleCss styleCss = new StyleCss();
        // The modal gets the fixed 1366 by 768 size, as scanVolume's form does.
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // CLOSE_BACK_VOLUME is shared with barVolume.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_VOLUME));
        billShowParameter.setCustomParam("entityNumber", entityName);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 单据详情
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // Only eafc_check_result links are taken over: the default handling is cancelled and the
        // inspection details for the focused row are shown for the list entity.
        if ("eafc_check_result".equals(fieldName)) {
            args.setCancel(true);
            Object pkValue = getFocusRowPkId();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String entityId = billList.getEntityId();
            FormShowUtil.showInspectDetailTips(getView(), entityId, pkValue);
        }
    }

    /**
     * 功能描述: 切换字段显隐
     *
     * @param buVisible 业务列是否可见，0：不可见，63：可见
     */
    protected void switchColumn(int buVisible, boolean isUpdateBind) {
        List<String> bussinessColumnList = getBussinessColumn();
        List<String> archiveColumnList = getArchiveColumn();
        // Cached hidden columns are forced to 0 after the business and archive passes, so they
        // stay hidden whatever buVisible is.
        List<String> hideColumnList = (List<String>) PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
        BillList billList = getControl("billlistap");
        // The selection is cleared before the visibility changes and the rebind below.
        billList.clearSelection();
        billList.getListUserOption();

        // Archive columns get the opposite visibility, e.g. buVisible 63 gives archive 0, and
        // buVisible 0 gives archive 63.
        int arVisible = buVisible == 0 ? 63 : 0;

        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();

        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            column.getEntityName();
            column.getListFieldKey();
            // Setting maps are matched by their listFieldKey. Later passes overwrite earlier ones,
            // so a key in both lists follows the archive value, and a cached hidden key ends at 0.
            listFieldsControlColumns.stream().filter(item -> bussinessColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", buVisible));
            listFieldsControlColumns.stream().filter(item -> archiveColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", arVisible));
            listFieldsControlColumns.stream().filter(item -> hideColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", 0));
        }
        // The updated maps are saved to the current user's config under the list's control key
        // when that key is not blank. A save failure is only logged, and the in-place changes are
        // still bound below.
        if (!listFieldsControlColumns.isEmpty()) {
            try {
                String listFieldsControlKey = getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey, SerializationUtils.toJsonString(listFieldsControlColumns));
                }
            } catch (Exception e) {
                logger.warn(e);
            }
        }
        if (isUpdateBind) {
            // itemClick passes true so the list is rebound at once with the new visibility.
            billList.bindData(null);
        }
    }

    private int getVisible() {
        String showOrHide = getPageCache().get(SHOW_OR_HIDE);
        // Flips the cached toggle: cache "0" gives 63, and anything else, including blank, gives
        // 0. The result is written back as a string, so calls starting from "63" return 0, 63, 0
        // and so on.
        int visible = StringUtils.equals(showOrHide, "0") ? 63 : 0;
        showOrHide = Integer.toString(visible);
        getPageCache().put(SHOW_OR_HIDE, showOrHide);
        return visible;
    }

    /**
     * 功能描述: 创建列配置
     * 实现逻辑: 业务配置栏位默认可见，归档配置栏位默认不可见，其他配置看当前的可见性
     *
     */
    protected void createColumnSetting() {
        BillList billList = getControl("billlistap");
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<String> hideColumnList = (List<String>) PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
        // A setting is built only when the list has no field-control columns yet; an existing
        // setting is left untouched.
        if (listFieldsControlColumns.size() == 0) {
            List<Map<String, Object>> listColumns = new ArrayList<>(8);
            int i = 0;
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                Map<String, Object> listColumn = new HashMap<>();
                String fieldKey = column.getListFieldKey();
                // Each map stores the column's runtime class, its localized caption, key and
                // alignment, and an empty width.
                listColumn.put("class", column.getClass());
                listColumn.put("caption", column.getCaption().getLocaleValue());
                listColumn.put("listFieldKey", column.getListFieldKey());
                listColumn.put("textAlign", column.getTextAlign());
                listColumn.put("width", "");

                // Precedence is business columns visible, then archive columns hidden, then cached
                // hidden columns hidden, else the column's own visibility. Matching is on the
                // column's field key, as in switchColumn.
                if (getBussinessColumn().contains(fieldKey)) {
                    listColumn.put("visible", 63);
                } else if (getArchiveColumn().contains(fieldKey)) {
                    listColumn.put("visible", 0);
                } else if (hideColumnList.contains(fieldKey)) {
                    listColumn.put("visible", 0);
                } else {
                    listColumn.put("visible", column.getVisible());
                }
                // Columns start unfixed, and seq follows show-column order from 0.
                listColumn.put("fixed", false);
                listColumn.put("seq", i++);
                listColumns.add(listColumn);
            }
            try {
                String listFieldsControlKey = getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    // A failure in the user-setting write also skips setListFieldsControlColumns,
                    // since both calls are in the same try block.
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey, SerializationUtils.toJsonString(listColumns));
                }
                billList.setListFieldsControlColumns(listColumns);
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * @param [entityName]
     * @description: VOLUME：箱/盒
     * @return: void
     */
    public void barVolume(String entityName) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "AbstractSortListPlugin_20", "eafc-collect"));
            return;
        }
        // 根据pkId查询字段值
        int dataCount = ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (dataCount != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification(ResManager.loadKDString("该记录数据不完整!", "AbstractSortListPlugin_21", "eafc-collect"));
            return;
        }

        // 归档状态
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())})) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("存在不是%s的记录！", "AbstractSortListPlugin_22", "eafc-collect"), EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }


        if (ORM.create().exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())})) {
            this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractSortListPlugin_39", "eafc-collect"));
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        String selectSqlAppend = "";


        // Half-year and quarter report entities also load their half-year or quarter field.
        if ("eafc_report_half_year".equals(entityName)) {
            // 查询半年字段
            selectSqlAppend = ",eafc_half_year";
        } else if ("eafc_report_quarter".equals(entityName)) {
            // 查询季度字段
            selectSqlAppend = ",eafc_quarter";
        }


        // eafc_business.number is loaded here so the first row after sorting can supply
        // PARAMS_INPUTBUSINESS.
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName, "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.number,eafc_business.id" + selectSqlAppend, new QFilter[]{qFilter});
        Set<String> dateSet = new HashSet<>(8);

        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");

            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            // 三级
            Long businessId = value.getLong("eafc_business.id");
            value.getString("eafc_business.number");

            if (arcOrgId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("归档组织不可为空！", "AbstractSortListPlugin_23", "eafc-collect"));
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不可为空！", "AbstractSortListPlugin_24", "eafc-collect"));
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("三级类别不可为空！", "AbstractSortListPlugin_25", "eafc-collect"));
                return;
            }
            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("期属不可为空！", "AbstractSortListPlugin_26", "eafc-collect"));
                return;
            }
            StringBuilder unique = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            String periodKey = StringUtils.EMPTY;

            if ("eafc_report_year".equals(entityName)) {
                periodKey = calendar.getWeekYear() + "";
            } else if ("eafc_report_half_year".equals(entityName)) {
                periodKey = calendar.getWeekYear() + value.getString("eafc_half_year");
            } else if ("eafc_report_quarter".equals(entityName)) {
                periodKey = calendar.getWeekYear() + value.getString("eafc_quarter");
            } else {
                periodKey = calendar.getWeekYear() + "" + calendar.get(Calendar.MONTH);
            }
            // Uniqueness is keyed on archive org and book type, as in selVolume.
            unique.append("_").append(arcOrgId).append("_").append(bookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据组织、账簿类型不一致！", "AbstractSortListPlugin_27", "eafc-collect"));
                return;
            }
        }

        BusinessTypeDto currentBusinessDto = getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification(ResManager.loadKDString("映射关系不存在！", "AbstractSortListPlugin_28", "eafc-collect"));
            return;
        }

        // 打开档案卷组卷
        BillShowParameter billShowParameter = new BillShowParameter();
        if (currentBusinessDto.isSystem()) {
            FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId(entityName);
            billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
        } else {
            billShowParameter.setFormId(currentBusinessDto.getLayoutVolume());
        }

        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add");

        // 勾选数据按期间倒序排序

        Arrays.sort(values, (o1, o2) -> {
            return o2.getDate("eafc_period").compareTo(o1.getDate("eafc_period"));
        });
        billShowParameter.setCustomParam("PARAMS_IDS", Arrays.stream(values).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList()));

        billShowParameter.setCustomParam("entityNumber", entityName);
        // The business number comes from the newest row after sorting.
        if (values.length > 0) {
            String busNum = values[0].getString("eafc_business.number");
            billShowParameter.setCustomParam("PARAMS_INPUTBUSINESS", busNum);
        }
        billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_VOLUME));
        this.getView().showForm(billShowParameter);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        // The list is refreshed after a quick archive so the new statuses show.
        if ("quick_file_archive".equals(optKey)) {
            PageUtils.refreshList((IListView) this.getView());
        }
        if ("reverse_archive".equals(optKey)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反归档成功", "AbstractSortListPlugin_29", "eafc-collect"));
            PageUtils.refreshList((IListView) this.getView());
        }

        // The volume and appoint_volume operations only open their forms once the platform
        // operation has run, through barVolume and selVolume with the list entity.
        if ("volume".equals(optKey)) {
            IListView listView = (IListView) getView();
            String entityId = listView.getListModel().getEntityId();
            // 调用卷盒
            barVolume(entityId);
        } else if ("appoint_volume".equals(optKey)) { // 指定卷盒
            IListView listView = (IListView) getView();
            String entityId = listView.getListModel().getEntityId();
            // 调用指定卷盒方法
            selVolume(entityId);
        } else if ("eafc_bar_archive".equals(optKey)) {
            // 归档操作之前，校验所选文件，通过后弹出确认框
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Checks are done after the operation, and only a passing selection leads to the
            // confirm box; a Yes answer then invokes quick_file_archive in confirmCallBack.
            List<Object> fileIds = checkRsProcess(selectedRows);
            if (fileIds.isEmpty()) {
                return;
            }

            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
            // The count in the question is the number of ids returned by checkRsProcess, e.g. 4
            // files that pass give "4" in the message.
            this.getView().showConfirm(ResManager.loadKDString("已选择", "AbstractSortListPlugin_11", "eafc-collect") + fileIds.size() + ResManager.loadKDString("份文件，是否确认归档？", "AbstractSortListPlugin_12", "eafc-collect"), MessageBoxOptions.YesNo, callBackListener);


        } else if ("eafc_re_check".equals(optKey)) {
            // 重新检测
            doArchiveRecheck();
        }

    }

    /**
     * 归档检测
     */
    private void doArchiveRecheck() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录！", "AbstractSortListPlugin_13", "eafc-collect"));
            return;
        }
        // Ids are taken from the selection in order and loaded with the full eafc_base_bill type,
        // which the inspection needs.
        Object[] recheckIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        DynamicObject[] bills = BusinessDataServiceHelper.load(
                recheckIds,
                EntityMetadataCache.getDataEntityType("eafc_base_bill")
        );
        if (bills == null || bills.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录！", "AbstractSortListPlugin_13", "eafc-collect"));
            return;
        }

        // The count is taken before the hand-off so the background log line can report it.
        int total = bills.length;
        // The inspection runs once on a pool thread that carries the request context. It can still
        // be running when the refresh below happens, which is why the note asks the user to
        // refresh later.
        ThreadPools.executeOnceIncludeRequestContext("eafc_archive_recheck_bill", () -> {
            try {
                JSONObject param = new JSONObject();
                // An empty parameter object is passed, and failures are only logged, so the user
                // sees no error from this run.
                AbstractFourInspect.startHandleInspectWithParam(bills, param);
                logger.info("归档检测：文件批量检测完成，数量={}", total);
            } catch (Exception e) {
                logger.error("归档检测：文件批量检测异常", e);
            }
        });

        this.getView().showSuccessNotification(ResManager.loadKDString("已发起归档检测，请稍后刷新列表查看检测结果。", "AbstractSortListPlugin_44", "eafc-collect"));
        PageUtils.refreshList((IListView) this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 通过按钮的标识来判断哪个按钮触发了回调
        String operateKey = formOperate.getOperateKey();
        if ("reverse_archive".equals(operateKey)) {
            IListView listView = (IListView) getView();
            String entityId = listView.getListModel().getEntityId();
            // 查询选中文件
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            String confirmReverse = getPageCache().get(CONFIRM_REVERSE_ARCHIVE_CACHE);
            // For eafc_bill lists with a selection, any link to an archived voucher cancels the
            // reversal before other checks run.
            if ("eafc_bill".equals(entityId) && primaryKeyValues.length > 0 && hasArchivedVoucher(entityId, selectedRows.getPrimaryKeyValues())) {
                this.getView().showTipNotification(ResManager.loadKDString("存在关联已归档凭证数据，不可执行取消归档，需通过凭证执行取消归档操作", "AbstractSortListPlugin_34", "eafc-collect"));
                args.setCancel(true);
                return;
            }
            // First pass: the checks pass, the flag is not "true", and the dialog opens while the
            // operation is cancelled. After "yes", closedCallBack sets the flag and invokes the
            // operation again. On that second pass the checks run again and the flag is reset so
            // the operation proceeds.
            if (checkReverseArchive()) {
                if (!Boolean.TRUE.toString().equals(confirmReverse)) {
                    showFileReverseForm(primaryKeyValues);
                    args.setCancel(true);
                } else {
                    getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.FALSE.toString());
                }
            } else {
                // A failed check has already shown its own tip, so the operation is only cancelled
                // here.
                args.setCancel(true);
            }
        } else if ("quick_file_archive".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityTypeNoCache("eafc_base_bill"));
            OperateOption.create();

        } else if ("savelist".equals(operateKey)) {
            // 查询选中文件
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // savelist and deletelist take their ids from the operation's selected data.
            Object[] selectBills = listSelectedData.getPrimaryKeyValues();

            if (selectBills == null || selectBills.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "AbstractSortListPlugin_39", "eafc-collect"));
                return;
            }

            // 检测选中的数据是否已生成清册
            Set<Object> existingIds = checkExistingArchivedList(selectBills);
            if (!existingIds.isEmpty()) {
                // 将需要跳过的ID存入缓存
                String skipIdsStr = existingIds.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","));
                this.getPageCache().put(SKIP_BILL_IDS_CACHE, skipIdsStr);

                String confirmTip = ResManager.loadKDString("存在已生成清册的数据，是否跳过已生成清册的数据继续生成？", "AbstractSortListPlugin_38", "eafc-collect");
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
                        SAVE_LIST_CALLBACK_ID, this);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBack);
            } else {
                String taskId = createArchivedListTask(selectBills);
                if (StringUtil.isNotEmpty(taskId)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("转存清册任务将在后台执行,请到档案检索中刷新数据查看", "AbstractSortListPlugin_37", "eafc-collect"));
                }
            }
        } else if ("deletelist".equals(operateKey)) {
            // 查询选中文件
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] selectBills = listSelectedData.getPrimaryKeyValues();

            if (selectBills == null || selectBills.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "AbstractSortListPlugin_39", "eafc-collect"));
                return;
            }

            // Only the question is shown here; deleteArchivedList runs in confirmCallBack after a
            // Yes.
            String confirmTip = ResManager.loadKDString("关联该清册的数据会同步删除清册记录，是否继续操作？", "AbstractSortListPlugin_40", "eafc-collect");
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
                    DELETE_LIST_CALLBACK_ID, this);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBack);
        }
    }

    /**
     * 功能描述: 显示文件反归档确认窗口
     *
     * @return void
     */
    private void showFileReverseForm(Object[] billIds) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap<>();
        // The dialog receives the entity type and the bill ids. closedCallBack restarts
        // reverse_archive only when it returns "yes".
        paramsMap.put("type", "eafc_base_bill");
        paramsMap.put("billIds", billIds);
        showParameter.setFormId(REVERSE_DIALOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_FILE_REVERSE));
        this.getView().showForm(showParameter);
    }

    /**
     * 校验所选数据是否可以反归档：管理状态、所属案卷及文件本身的审批中单据、来源系统
     *
     * @return 可反归档时为 true
     */
    private boolean checkReverseArchive() {
        // Four checks run in order, and the first failure shows a tip and returns false. Primary
        // keys must parse as longs.
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条要反归档的数据！", "AbstractSortListPlugin_34", "eafc-collect"));
            return false;
        }

        for (Object pk : primaryKeyValues) {
            Long archiveId = Long.parseLong(String.valueOf(pk));
            String status = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId,
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            // Any management status on a file blocks the reversal. The tip names the status, or
            // the raw value when no enum matches, plus up to five occupying bill numbers if they
            // can be found.
            if (status != null) {
                EafcArchiveMgmtStatusConstant.MgmtStatus mgmtStatus = EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(status);
                String statusName = mgmtStatus != null ? mgmtStatus.getName() : status;
                String relatedBillNos = findOccupyingApplyBillNos(archiveId, status);
                String tip;
                if (StringUtil.isNotEmpty(relatedBillNos)) {
                    tip = String.format(
                            ResManager.loadKDString(
                                    "存在'%1$s'状态数据（关联申请单：%2$s），不可执行取消归档！",
                                    "AbstractSortListPlugin_35_billno",
                                    "eafc-collect"),
                            statusName,
                            relatedBillNos
                    );
                } else {
                    tip = String.format(
                            ResManager.loadKDString(
                                    "存在'%s'状态数据，不可执行取消归档！",
                                    "AbstractSortListPlugin_35_new",
                                    "eafc-collect"),
                            statusName
                    );
                }
                this.getView().showTipNotification(tip);
                return false;
            }
        }

        // 所选文件所属案卷存在审批中的单据时不可取消归档
        for (Object pk : primaryKeyValues) {
            Long archiveId = Long.parseLong(String.valueOf(pk));
            DynamicObject baseBill = QueryServiceHelper.queryOne(
                    "eafc_base_bill",
                    "eafc_volume_relationid",
                    new QFilter[]{new QFilter("id", "=", archiveId)}
            );
            if (baseBill != null) {
                // Only files linked to a volume (id not null and not 0) check that volume for a
                // conflicting management intent.
                Long volumeId = baseBill.getLong("eafc_volume_relationid");
                if (volumeId != null && volumeId != 0L) {
                    IntentServiceHelper.ConflictInfo volumeConflict =
                            IntentServiceHelper.checkIntentConflict(
                                    volumeId,
                                    EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                                    EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                                    0L);
                    if (volumeConflict.isConflict()) {
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString(
                                        "文件所属案卷存在审批中的单据（%s）（%s），不可执行取消归档！",
                                        "AbstractSortListPlugin_36_volume",
                                        "eafc-collect"),
                                volumeConflict.getBillTypeName(),
                                volumeConflict.getBillNo()));
                        return false;
                    }
                }
            }
        }

        // 文件本身存在审批中的单据时不可取消归档
        for (Object pk : primaryKeyValues) {
            Long archiveId = Long.parseLong(String.valueOf(pk));
            // The file itself is then checked for a conflicting management intent in the same way.
            IntentServiceHelper.ConflictInfo conflict =
                    IntentServiceHelper.checkIntentConflict(
                            archiveId,
                            EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                            EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                            0L);
            if (conflict.isConflict()) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString(
                                "存在审批中的单据（%s）（%s），不可执行取消归档！",
                                "AbstractSortListPlugin_36_new",
                                "eafc-collect"),
                        conflict.getBillTypeName(),
                        conflict.getBillNo()));
                return false;
            }
        }


        // 来源系统为“AWS档案”的数据不可反归档
        boolean recordExistOfWeb = ORM.create().exists("eafc_base_bill", new QFilter("id", "in", primaryKeyValues).and("eafc_source_system", "=", "AWS档案").toArray());
        // A literal source-system value is checked in both eafc_base_bill and eafc_invoice, and a
        // match in either blocks the reversal.
        if (recordExistOfWeb || ORM.create().exists("eafc_invoice", new QFilter("id", "in", primaryKeyValues).and("eafc_source_system", "=", "AWS档案").toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("存在来源系统为AWS档案的数据,不可反归档", "AbstractSortListPlugin_36", "eafc-collect"));
            return false;
        }

        return true;
    }

    /**
     * 根据档案ID和管理状态，查找占用该档案的申请单单据编号。
     * 最多返回5个单号，用逗号分隔；查不到或出错时返回空串。
     */
    private String findOccupyingApplyBillNos(Long archiveId, String mgmtStatusValue) {
        // Null, zero or negative ids and a blank status return the empty string without querying.
        if (archiveId == null || archiveId <= 0 || StringUtil.isEmpty(mgmtStatusValue)) {
            return StringUtils.EMPTY;
        }

        String fid = String.valueOf(archiveId);
        String entityFullName = this.getClass().getName();

        QFilter relFilter;
        QFilter statusFilter;
        String targetEntity;

        if (EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatusValue)) {
            // 借用申请
            relFilter = new QFilter("eafc_entryentity.eafc_relation_fid1", "=", fid)
                    .or(new QFilter("eafc_eafc_entryentity.eafc_relation_fid2", "=", fid))
                    .or(new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "=", fid));
            statusFilter = new QFilter("billstatus", "in", Arrays.asList("1", "2", "3"));
            targetEntity = "eafc_aruse_borrow_apply";
        } else if (EafcArchiveMgmtStatusConstant.MgmtStatus.PENDING_DISPOSAL.getValue().equals(mgmtStatusValue)) {
            // 待处置：单据状态=C
            relFilter = new QFilter("eafc_entryentity.eafc_relation_fid", "=", fid);
            statusFilter = new QFilter("billstatus", "=", "C");
            targetEntity = "eafc_appraise_info";
        } else if (EafcArchiveMgmtStatusConstant.MgmtStatus.DESTROYED.getValue().equals(mgmtStatusValue)) {
            // 销毁：单据状态=C
            relFilter = new QFilter("eafc_entryentity.eafc_relation_fid", "=", fid);
            statusFilter = new QFilter("billstatus", "=", "C");
            targetEntity = "eafc_destruction_info";
        } else {
            return StringUtils.EMPTY;
        }

        try {
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    entityFullName + "#findOccupyingApplyBillNos",
                    targetEntity,
                    "billno",
                    new QFilter[]{relFilter, statusFilter},
                    null
            );
            if (rows == null || rows.isEmpty()) {
                return StringUtils.EMPTY;
            }
            // Blank numbers are dropped and duplicates merged before the limit, e.g. rows A, A and
            // B give "A, B".
            return rows.stream()
                    .map(row -> row.getString("billno"))
                    .filter(StringUtils::isNotEmpty)
                    .distinct()
                    .limit(5)
                    .collect(Collectors.joining(", "));
        } catch (Exception e) {
            // 安全降级：不阻断主流程
            logger.warn("findOccupyingApplyBillNos failed, archiveId={}, status={}, err={}",
                    archiveId, mgmtStatusValue, e.getMessage());
            // Query failures are logged as a warning and give an empty string, so the caller shows
            // its tip without bill numbers.
            return StringUtils.EMPTY;
        }
    }

    /**
     * 校验所选单据是否关联了已归档的凭证
     *
     * @param entityId
     * @param pk
     * @return
     */
    private boolean hasArchivedVoucher(String entityId, Object[] pk) {
        QFilter qFilter = new QFilter("id", "in", pk);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "id,eafc_data_stauts,eafc_isrel_voucher,eafc_arcorg", qFilter.toArray());
        // The archive org is taken from the first loaded bill. When no bill loads, nothing is
        // linked; when that bill has no archive org, vouchers of any org are checked.
        if (bills.length == 0) {
            return false;
        }
        DynamicObject arcOrg = bills[0].getDynamicObject("eafc_arcorg");
        List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        String relationFormId = "";
        if ("eafc_bill".equals(entityId)) {
            // Links are followed through eafc_voucher_bill from bill id to voucher id. The result
            // is true if any of those vouchers has status VAR_5, restricted to the first bill's
            // archive org when it has one.
            QFilter relVoucherFilter = new QFilter("eafc_billid", "in", billIds);
            relationFormId = "eafc_voucher_bill";
            DynamicObject[] relVoucherIdsObj = BusinessDataServiceHelper.load(relationFormId, "eafc_voucherid", relVoucherFilter.toArray());
            List<Long> voucherIds = Arrays.stream(relVoucherIdsObj).map(relVoucher -> relVoucher.getLong("eafc_voucherid")).collect(Collectors.toList());
            QFilter voucherFilter = new QFilter("id", "in", voucherIds).and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
            if (arcOrg != null) {
                voucherFilter = voucherFilter.and("eafc_arcorg", "=", arcOrg.getLong("id"));
            }
            return QueryServiceHelper.exists("eafc_base_bill", voucherFilter.toArray());
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        IListView listView = (IListView) getView();
        // The entity id chooses between the invoice branch and the general branch below.
        String entityId = listView.getListModel().getEntityId();

        // 标识移除确认窗口关闭后，回写移除标识与原因
        if (TO_REMOVE_QES_CALLBACK.equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // A null or empty return means the dialog closed without a reason, and nothing is
            // written.
            if (returnData != null && StringUtils.isNotEmpty((String) returnData)) {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());

                // Invoices get status "9" as well as the removal flag and reason, are saved, and
                // are then inspected with the true flag.
                if ("eafc_invoice".equals(entityId)) {
                    DynamicObject[] invoices = BusinessDataServiceHelper.load(entityId, "id,eafc_data_stauts", qFilter.toArray());
                    Arrays.stream(invoices).forEach(invoiceItem -> {
                        invoiceItem.set("eafc_data_stauts", "9");
                    });
                    for (DynamicObject invoice : invoices) {
                        if (invoice != null) {
                            invoice.set("eafc_remove_symbol", true);
                            invoice.set("eafc_remove_reason", returnData);
                        }
                    }
                    // 数据落库
                    SaveServiceHelper.save(invoices);
                    AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), true);
                } else {
                    DynamicObject[] vouchers = BusinessDataServiceHelper.load(entityId, "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", qFilter.toArray());
                    List<Long> needVolumeFileIds = new ArrayList<Long>(8);
                    for (DynamicObject voucher : vouchers) {
                        if (voucher != null) {
                            voucher.set("eafc_remove_symbol", true);
                            voucher.set("eafc_remove_reason", returnData);
                            // Only rows whose volume relation id is set and still exists in
                            // eafc_volume are passed to the split, so rows without a volume are
                            // only flagged.
                            Long volumeRelationId = voucher.getLong("eafc_volume_relationid");
                            if (volumeRelationId != 0 && QueryServiceHelper.exists("eafc_volume", volumeRelationId)) {
                                needVolumeFileIds.add(voucher.getLong("id"));
                            }
                        }
                    }

                    // Other entities do not call SaveServiceHelper here; the flagged rows are
                    // passed to VolumeUtil.syncBaseBillData, and the split then uses status
                    // VAR_11.
                    VolumeUtil.syncBaseBillData(vouchers);
                    // 标识移除影响案卷拆分
                    IVolumeService volumeService = new VolumeServiceImpl();
                    volumeService.splitFileAndBook(needVolumeFileIds, EafcBaseBillConstant.DataStauts.VAR_11.getValue());
                    AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), false);
                }
                // The refresh operation runs before the success note; the shared refresh at the
                // end of the method runs as well.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("标识移除成功", "AbstractSortListPlugin_30", "eafc-collect"));
            }
        } else if (CLOSE_CALLBACK_FILE_REVERSE.equals(evt.getActionId())) {
            // Only a "yes" return arms the flag and re-runs reverse_archive; any other return
            // leaves the reversal undone.
            if ("yes".equals(evt.getReturnData())) {
                getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.TRUE.toString());
                getView().invokeOperation("reverse_archive");
            }
        }
        // 重新加载列表
        PageUtils.refreshList((IListView) this.getView());
    }

    /**
     * 功能描述: 业务列
     *
     * @return List<String>
     */
    protected abstract List<String> getBussinessColumn();

    /**
     * 功能描述: 归档列
     *
     * @return List<String>
     */
    protected abstract List<String> getArchiveColumn();

    /**
     * 功能描述: 获取当前页面映射关系
     *
     * @return BusinessTypeDto
     */
    protected BusinessTypeDto getCurrentBusinessDto() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Returns null when the show parameter has no mapping for that business number; every
        // caller shows the mapping tip in that case.
        String busNum = (String) showParameter.getCustomParam("CUS_TYPE_BUSINESS_NUM");
        return BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
    }

    /**
     * 功能描述: 按照管理属性，智能组卷
     *
     * @param entityName
     * @return void
     */
    protected void smartVolume(String entityName) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "AbstractSortListPlugin_20", "eafc-collect"));
            return;
        }
        // 根据pkId查询字段值
        int dataCount = ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (dataCount != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification(ResManager.loadKDString("该记录数据不完整!", "AbstractSortListPlugin_21", "eafc-collect"));
            return;
        }
        // 归档状态
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())})) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("存在不是%s的记录！", "AbstractSortListPlugin_22", "eafc-collect"), EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }

        if (ORM.create().exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())})) {
            this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractSortListPlugin_37", "eafc-collect"));
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName, "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.id", new QFilter[]{qFilter});
        Set<String> dateSet = new HashSet<>(8);
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            if (arcOrgId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("归档组织不可为空！", "AbstractSortListPlugin_23", "eafc-collect"));
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不可为空！", "AbstractSortListPlugin_24", "eafc-collect"));
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("三级类别不可为空！", "AbstractSortListPlugin_25", "eafc-collect"));
                return;
            }
            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("期属不可为空！", "AbstractSortListPlugin_26", "eafc-collect"));
                return;
            }
            StringBuilder unique = new StringBuilder();
            long eafcBookTypeId = value.getLong("eafc_book_type.id");
            unique.append("_").append(arcOrgId).append("_").append(eafcBookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据组织、机构问题不一致！", "AbstractSortListPlugin_31", "eafc-collect"));
                return;
            }
        }

        BusinessTypeDto currentBusinessDto = getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification(ResManager.loadKDString("映射关系不存在！", "AbstractSortListPlugin_28", "eafc-collect"));
            return;
        }

        final long startTime = System.currentTimeMillis();
        // A random batch number tags the start and end log lines, which also report the elapsed
        // milliseconds.
        String batchNumber = "smartvol_" + RandomUtil.generateString(10);
        logger.info("智能组卷开始，批次号:{}", batchNumber);
        // The org and book type come from the first row; the loop above guarantees that every row
        // shares them.
        long arcOrgId = values[0].getLong("eafc_arcorg.id");
        long bookTypeId = values[0].getLong("eafc_book_type.id");
        // PZ, MXZ and ZZ each build a helper in VolumeMode VAR_2 and stop with a tip when no
        // matching scheme exists. For any other business number no volume helper runs.
        if ("PZ".equals(currentBusinessDto.getNumber())) {
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            // 判断是否有符合的方案
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperPz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的组卷规则，请先进行配置", "AbstractSortListPlugin_32", "eafc-collect"));
                return;
            }
            // The helper receives the same id filter that loaded the rows, so it volumes exactly
            // the selected records.
            helperPz.autoVolume(qFilter);
        } else if ("MXZ".equals(currentBusinessDto.getNumber())) {
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            // 判断是否有符合的方案
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperMxz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的组卷规则，请先进行配置", "AbstractSortListPlugin_32", "eafc-collect"));
                return;
            }
            helperMxz.autoVolume(qFilter);
        } else if ("ZZ".equals(currentBusinessDto.getNumber())) {
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            // 判断是否有符合的方案
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperZz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的组卷规则，请先进行配置", "AbstractSortListPlugin_32", "eafc-collect"));
                return;
            }
            helperZz.autoVolume(qFilter);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AbstractSortListPlugin_33", "eafc-collect"));
        this.getView().invokeOperation("refresh");
        logger.info("智能组卷结束，批次号:{}，耗时:{}", batchNumber, System.currentTimeMillis() - startTime);
    }

    /**
     * 功能描述: 删除清册
     *
     * @param billIds 单据ID数组
     * @return void
     */
    private void deleteArchivedList(Object[] billIds) {
        try {
            // 1. 查询中间关联表，找到关联的清册ID
            QFilter billFilter = new QFilter("eafc_billid", "in", billIds);
            // Steps 3 to 7 run only when at least one selected bill has an archived list.
            DynamicObject[] archivedFiles = BusinessDataServiceHelper.load("eafc_archived_file",
                    "eafc_archivedlistid",
                    billFilter.toArray());

            // 2. 获取所有清册ID
            Set<Long> archivedListIds = Arrays.stream(archivedFiles)
                    .map(file -> file.getLong("eafc_archivedlistid"))
                    .collect(Collectors.toSet());

            if (archivedListIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关清册数据", "AbstractSortListPlugin_42", "eafc-collect"));
                return;
            }

            // 3. 获取清册关联的所有单据ID
            QFilter allBillFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            DynamicObject[] allRelations = BusinessDataServiceHelper.load("eafc_archived_file",
                    "eafc_billid",
                    allBillFilter.toArray());
            // All bills on the affected lists are collected, not just the selected ones. For
            // example, selecting bill 1 of a list that holds bills 1 and 2 clears the flag on
            // both. They must be read before step 4 deletes those relations.
            Set<Long> allBillIds = Arrays.stream(allRelations)
                    .map(rel -> rel.getLong("eafc_billid"))
                    .collect(Collectors.toSet());

            // 4. 删除中间关联表数据
            QFilter fileRelationFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            DeleteServiceHelper.delete("eafc_archived_file", fileRelationFilter.toArray());

            // 5. 删除卷关联表数据
            QFilter volumeFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            DeleteServiceHelper.delete("eafc_archived_volume", volumeFilter.toArray());

            // 6. 删除清册数据
            QFilter listFilter = new QFilter("id", "in", archivedListIds.toArray());
            // The list records themselves are deleted from fpy_archived_list by id.
            DeleteServiceHelper.delete("fpy_archived_list", listFilter.toArray());

            // 7. 更新相关单据的清册标记
            DetailListSaveHelper.updateIfgenListFlag(allBillIds, false);

            this.getView().showSuccessNotification(ResManager.loadKDString("删除清册成功", "AbstractSortListPlugin_43", "eafc-collect"));
            PageUtils.refreshList((IListView) this.getView());

        } catch (Exception e) {
            logger.error("删除清册失败", e);
            // Any failure in these steps is logged and shown with the exception message; steps
            // completed before the failure are not undone here.
            this.getView().showErrorNotification(ResManager.loadKDString("删除清册失败", "AbstractSortListPlugin_44", "eafc-collect") + ":" + e.getMessage());
        }
    }

    /**
     * 功能描述: 检查选中的数据是否已生成清册
     *
     * @param billIds 单据ID数组
     * @return Set<Object> 已生成清册的单据ID集合
     */
    private Set<Object> checkExistingArchivedList(Object[] billIds) {
        QFilter filter = new QFilter("eafc_billid", "in", billIds);
        DynamicObject[] existingRelations = BusinessDataServiceHelper.load("eafc_archived_file",
                "eafc_billid",
                filter.toArray());
        // The raw eafc_billid values are returned as loaded; confirmCallBack compares them by
        // string form, so their type does not have to match the selected keys.
        return Arrays.stream(existingRelations)
                .map(obj -> obj.get("eafc_billid"))
                .collect(Collectors.toSet());
    }

    /**
     * 功能描述: 操作“扫描装盒”
     *
     * @param key
     * @return void
     */
    private void scanVolume(String key) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TO_SCAN_VOLUME);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The scan form opens in add-new mode as a fixed-size modal, and the source key tells it
        // which item opened it.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, TO_SCAN_VOLUME));
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        showParameter.getOpenStyle().setInlineStyleCss(scanCss);
        showParameter.setCustomParam("source", key);
        this.getView().showForm(showParameter);
    }


    private void doCancelRegister() {
        // The method reads the list control and its entity directly, not through IListView, and
        // returns quietly when billlistap is absent.
        BillList billList = this.getView().getControl("billlistap");
        if (billList == null) {
            return;
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消登记的数据", "AbstractSortListPlugin_cr0", "eafc-collect"));
            return;
        }

        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        String entityId = billList.getEntityId();

        // 校验：单据状态不是 2、3 的数据不可操作
        boolean hasWrongStatus = QueryServiceHelper.exists(entityId,
                new QFilter[]{
                        new QFilter("id", "in", selectedIds),
                        new QFilter("eafc_data_stauts", "not in", Arrays.asList(
                                EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
                                EafcBaseBillConstant.DataStauts.VAR_3.getValue()))
                });
        if (hasWrongStatus) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择数据中存在非待组卷/待归档状态的数据，不可操作“取消登记”", "AbstractSortListPlugin_cr1", "eafc-collect"));
            return;
        }

        // 校验：已装盒的数据不可操作
        boolean hasBoxed = QueryServiceHelper.exists(entityId,
                new QFilter[]{
                        new QFilter("id", "in", selectedIds),
                        new QFilter("eafc_box_status", "=", EafcBaseBillConstant.BoxStatus.VAR_3.getValue())
                });
        if (hasBoxed) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择数据中存在已装盒数据，不可操作取消登记", "AbstractSortListPlugin_cr3", "eafc-collect"));
            return;
        }

        RegisterConfirmService service = new RegisterConfirmService();
        // The service gets the ids as a list, the entity id and this view.
        OperationResult result = service.cancelRegisterConfirm(
                Arrays.asList(selectedIds), entityId, this.getView());

        if (result.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消登记成功", "AbstractSortListPlugin_cr2", "eafc-collect"));
            PageUtils.refreshList((IListView) this.getView());
        } else {
            // On failure only the first error or validation message is shown; a failure with no
            // messages shows nothing.
            if (result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showErrorNotification(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }


}
