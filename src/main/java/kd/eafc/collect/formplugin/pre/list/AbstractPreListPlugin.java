/*
 * Abstract list plugin for the pre-archive collection lists. Each lifecycle hook calls the base
 * class first, then a freshly built PreArchiveReceptChildrenHandle, and then applies this class's
 * own column, button and filter rules. Toolbar clicks arrive through itemClick and
 * afterDoOperation. These dispatch to private actions that check the current selection with exists
 * queries before they save records, delete records or open a modal form. Modal results come back
 * through closedCallBack and confirmCallBack, matched on the callback id each opener set. The page
 * cache key SHOW_OR_HIDE holds the column-switch state, and subclasses supply the two column lists
 * that switchColumn and createColumnSetting toggle between.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.formplugin.pre.service.BankMatchVoucherService;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.handle.PreArchiveReceptChildrenHandle;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预归档集合列表页面动态表单插件类
 */
public abstract class AbstractPreListPlugin extends AbstractCommonListPlugin {

    /**
     * Shared static logger. removeStorage, markPaper, signUpdate, switchColumn,
     * createColumnSetting, reCheck and the invoice deletion in confirmCallBack all write to it.
     */
    private static Log logger = LogFactory.getLog(AbstractPreListPlugin.class);

    /**
     * 识别视图表格标识
     */
    protected static final String SHOW_OR_HIDE = "show_or_hide";

    /**
     * 预归档集合详情页
     */
    private static final String PRE_COLLECT_FORM_ID = "eafc_archive_pre_collect";

    /**
     * Box form that loadingBox opens, either as a new bill or as a list of boxes to choose from.
     * The same string is the close-callback id, and closedCallBack answers it by refreshing the
     * list.
     */
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

    /**
     * Scan form used for every list entity except the two voucher ones. It is also the
     * close-callback id scanOnBox sets, and it appears as a key in itemClick's no-check set.
     */
    private static final String SCAN_ON_BOX_FORM_ID = "fpy_scan_box";

    /**
     * Scan form that scanOnBox uses instead when the list entity is eafc_voucher_pre or
     * eafc_voucher. closedCallBack treats its callback the same as SCAN_ON_BOX_FORM_ID.
     */
    private static final String SCAN_VOUCHER_BOX_FORM_ID = "eafc_scan_v_box";
    /**
     * Comma-joined image extensions. Both PDF converters test a file extension against this whole
     * string with String.contains, so "jpg" or "png" sends a file to the image-to-PDF path.
     */
    private static final String IMGEXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";

    /**
     * Callback id for the eafc_remove_confirm dialog that removeFile opens. closedCallBack reads
     * that dialog's return data as the removal reason for the selected rows.
     */
    protected static final String TO_REMOVE_QES_CALLBACK = "TO_REMOVE_QES_CALLBACK";

    /**
     * Status codes that listColumnCompareTypesSet removes from the column filter's status options.
     * The set is built once and matched against each combo item's value.
     */
    private static final Set<String> HIDDEN_DATA_STATUS_VALUES = new HashSet<>(
        Arrays.asList("1", "4", "5", "9", "11")
    );

    /**
     * Runs the base class hook first, then the static pre-open hook of the children handle with
     * the same event arguments.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PreArchiveReceptChildrenHandle.preOpenForm(e);
    }

    /**
     * The view is handed to the base class before the children handle's static setView, so the
     * base plugin sees the view first.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        PreArchiveReceptChildrenHandle.setView(formView);
    }

    /**
     * A new PreArchiveReceptChildrenHandle is built in this hook and in most later ones from the
     * plugin and its model. No instance is kept in a field, so each call starts from what the
     * plugin and model hold at that moment.
     */
    @Override
    public void initialize() {
        super.initialize();
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The base class and the handle register their own listeners first. eafc_switch is added
        // here so that itemClick receives it and can toggle between the business and archive
        // column sets.
        super.registerListener(e);

        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.registerListener(e);
        //表头切换监听
        addItemClickListeners("eafc_switch");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Visibility changes apply only when the handle reports it is running. The column setup at
        // the end runs either way.
        super.afterCreateNewData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        if (childrenHandle.getIsRun()) {
            this.getView().setVisible(false, "eafc_archive_time");
            // The CUS_TYPE custom param is compared with BillTypeEnum names. The box on/off form
            // hides the operation column and data status and shows sign status. The voucher tidy
            // form hides sign status when the category's paper manage mode is "2".
            String cusType = (String)this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
            if(BillTypeEnum.BoxOnOffForm.getName().equals(cusType)){
                this.getView().setVisible(false, "eafc_listoperationcolumnap","eafc_data_stauts");
                this.getView().setVisible(true, "eafc_sign_status");
            }else if(BillTypeEnum.VoucherTidyDyForm.getName().equals(cusType)){
                TidyMenuTreeCategoryDto preTipEnum = childrenHandle.getVoucherTidyTipEnum();
                String paperMode = CategoryManagerHelper.getPaperManageMode(preTipEnum.getBusNum());
                if("2".equals(paperMode)){
                    //纸质管理模式为2时不显示签收状态
                    this.getView().setVisible(false, "eafc_sign_status");
                }
            }
            //判断是否开启签收
            boolean  openSign = ConfigHelper.getSysConfig("eafc_open_sign");
            // This runs after both branches, so a false eafc_open_sign config hides sign status
            // even after the box on/off branch has just shown it.
            if(!openSign){
                this.getView().setVisible(false, "eafc_sign_status");
            }
        }
        //动态控制列
        this.clearListSetting();
        // createColumnSetting builds and saves column settings only when the list control reports
        // no settings.
        this.createColumnSetting();
        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        // On first open nothing is cached, so "63" is stored. 63 is 0b111111, the same value
        // getVisible uses. switchColumn(63, false) then makes business columns visible (63) and
        // archive columns hidden (0), and it does not rebind because data binding comes later in
        // the lifecycle.
        if(StringUtils.isBlank(showOrHide)){
            showOrHide = "63";
            this.getPageCache().put(SHOW_OR_HIDE, showOrHide);
        }
        switchColumn(Integer.parseInt(showOrHide), false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The handle adjusts the form before the toolbar rule below. A missing parent view counts
        // as "not eafc_shelf_on_off", so a standalone list hides only storage removal.
        super.beforeBindData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.beforeBindData(e);
        // Inside an eafc_shelf_on_off parent, paper marking, file removal, relation import and
        // re-check are hidden. Elsewhere, storage removal is hidden.
        String parentFormId = this.getView().getParentView() == null ? null
            : this.getView().getParentView().getFormShowParameter().getFormId();
        if(!"eafc_shelf_on_off".equals(parentFormId)){
            this.getView().setVisible(Boolean.FALSE, "eafc_remove_storage");
        }
        if("eafc_shelf_on_off".equals(parentFormId)){
            this.getView().setVisible(Boolean.FALSE, "eafc_bar_paper",
                "eafc_bar_remove",
                "eafc_import_relations",
                "eafc_re_check");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Re-evaluated on every bind. The register-confirm button shows only when all three hold:
        // the list is not inside eafc_shelf_on_off, register confirm is enabled globally, and
        // independent archiving is enabled for this list's entity type. The && chain skips both
        // service calls when the parent is the shelf form.
        super.afterBindData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.afterBindData(e);

        // 判断是否启用登记确认功能
        boolean isParentInvalid = Objects.isNull(this.getView().getParentView()) ||
            Objects.isNull(this.getView().getParentView().getFormShowParameter());
        String parentFormId = isParentInvalid ? null : this.getView().getParentView().getFormShowParameter().getFormId();
        boolean isShelfOnOff = "eafc_shelf_on_off".equals(parentFormId);
        String entityId = ((ListView) getView()).getEntityTypeId();
        boolean showRegisterConfirm = !isShelfOnOff &&
            RegisterConfirmService.isRegisterConfirmEnabled() &&
            RegisterConfirmService.isIndependentArchiveEnabled(entityId);
        getView().setVisible(showRegisterConfirm, "eafc_register_confirm");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // After the base class and the handle, this narrows the status fast filter and presets
        // inspect status. Defaults then come either from a serialized "filter" param passed by the
        // opener, or, when there is none, from the org cleanup further down.
        super.filterContainerInit(args);

        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Only status items with values "2", "3" or "12" stay in the fast filter's combo. The
            // list column filter is trimmed separately in listColumnCompareTypesSet.
            if (StringUtils.equals(filterColumn.getFieldName(), "eafc_data_stauts")) {
                CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                List<ComboItem> comboItems = common.getComboItems().stream().filter(item ->
                    Arrays.asList("2", "3", "12").contains(item.getValue())
                ).collect(Collectors.toList());
                common.setComboItems(comboItems);
            } else if (StringUtils.equals(filterColumn.getFieldName(), "eafc_inspect_status")) {
                CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                // Inspect status is preselected with VAR_0, VAR_2 and VAR_3 each time the filter
                // container initialises.
                List<Object> defaultInspectValues = Arrays.asList(EafcBaseBillConstant.InspectStatus.VAR_0.getValue(),
                    EafcBaseBillConstant.InspectStatus.VAR_2.getValue(),
                    EafcBaseBillConstant.InspectStatus.VAR_3.getValue());

                common.setDefaultValues(defaultInspectValues);
            } else if(StringUtils.equals(filterColumn.getFieldName(), "eafc_book_type.name")){
                CommonFilterColumn column = (CommonFilterColumn)filterColumn;
            }
        }
        // The "filter" custom param is the opener's serialized FilterContainerFilterValues.
        // Defaults are applied only when both the fast values and the other values are present.
        Object filter = this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            // 按传入的过滤条件设置默认值
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues.deSerialize(filter.toString());
            if(ffvOld.getFastFilterValues() != null && ffvOld.getOtherFilterValues() != null) {
                ControlFilters controlFilters =
                    new ControlFilters(ffvOld.getFastFilterValues(), ffvOld.getOtherFilterValues());
                // 遍历设置默认值
                List<FilterColumn> fiList = args.getCommonFilterColumns();
                for (int i = 0; i < fiList.size(); i++) {
                    FilterColumn com = fiList.get(i);
                    String name = com.getFilterField().getFieldName();
                    // When a column finds no values under its own name, the opener's key is tried
                    // with or without the eafc_ prefix. This matches org filters between entities
                    // that name the field differently.
                    List<Object> list = controlFilters.getFilter(name);
                    if (list == null || list.isEmpty()) {
                        if (StringUtils.contains(name, "eafc_org")) {
                            // A name containing eafc_org loses a leading "eafc_", so "eafc_org.id"
                            // is looked up as "org.id". The ^ anchor leaves an inner occurrence
                            // untouched.
                            list = controlFilters.getFilter(name.replaceAll("^eafc_", ""));
                        } else if (!StringUtils.contains(name, "eafc_org") && StringUtils.contains(name, "org")) {
                            // A name containing "org" but not "eafc_org" gets the prefix, so
                            // "org.id" is looked up as "eafc_org.id". A name with neither gets no
                            // second lookup.
                            list = controlFilters.getFilter("eafc_" + name);
                        }
                    }
                    // Only a null result is skipped. An empty list found under either name still
                    // replaces the column's defaults.
                    if (list != null) {
                        com.setDefaultValues(list);
                    }
                }
            }
        } else {
            // 组织过滤框有可选项但没有默认值时，清空默认值
            for (FilterColumn filterColumn : commonFilterColumns) {
                // With no filter param, any column whose name contains "org" gets its default set
                // to null when it has options, no single default value and no default values list.
                if (filterColumn.getFieldName().contains("org") || filterColumn.getFieldName().contains("eafc_org")) {
                    CommonBaseDataFilterColumn common = (CommonBaseDataFilterColumn)filterColumn;
                    if (common.getDefValue() == null && common.getComboItems() != null &&
                        !common.getComboItems().isEmpty() && CollectionUtils.isEmpty(common.getDefaultValues())) {
                        common.setDefaultValue(null);
                    }
                }
            }
        }

        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        if (StringUtils.isBlank(showOrHide)) {
            showOrHide = "63";
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only the eafc_period column is reformatted. A null source or a null first value returns
        // at once, and other columns keep their formatted value.
        ColumnDesc column = (ColumnDesc)e.getSource();
        if(column == null) {
            return;
        }
        if (StringUtils.equals("eafc_period", column.getFieldKey())) {
            Object[] values = (Object[])e.getFormatValue();
            // A value of three characters or fewer is left as it is. Otherwise the string is
            // parsed as a date and written back into values[0] in place, which changes what the
            // cell shows: "yyyy-MM" in general, or the localized resource pattern when the request
            // language is zh_CN.
            if (values[0] == null || values[0].toString().length() <= 3) {
                return;
            }
            String parseTime = values[0].toString();
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "AbstractPreListPlugin_0", "eafc-collect");
            }
            values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), format);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs after the base filters. It moves each eafc_period filter to the first day of its
        // month and then adds either the handle's filters or a fixed status restriction.
        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();

        List<QFilter> periodFilters = filters.stream()
            .filter(k -> StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                // The filter value is cast to Date. Calendar changes only DAY_OF_MONTH, so a value
                // on the 17th becomes the 1st of the same month and keeps its time of day.
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH,1);
                Date firstDayOfMonth = calendar.getTime();
                filterItem.__setValue(firstDayOfMonth);
            }
        }

        // The static getIsRun check reads the show parameter. When it is true, the handle supplies
        // the filters. Otherwise the list is limited to data status 1, 2, 3, 4 or 9 through the
        // custom filters.
        if(PreArchiveReceptChildrenHandle.getIsRun(this.getView().getFormShowParameter())){
            PreArchiveReceptChildrenHandle handle = new PreArchiveReceptChildrenHandle(this, this.getModel());
            handle.setFilter(e);
        }else {
            e.getCustomQFilters().add(new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3", "4" , "9")));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On close the string "close" is returned to the parent view as return data.
        this.getView().returnDataToParent("close");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Base class first, then the children handle's own response to the search click.
        super.filterContainerSearchClick(args);

        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.filterContainerSearchClick(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys in noCheckItems return before the category lookup, the check and the handle, so
        // nothing in this method acts on them. Those keys, such as eafc_on_box,
        // eafc_remove_storage, eafc_bar_remove and manual_review, reach their logic through
        // afterDoOperation instead.
        String key = evt.getItemKey();

        // 在此添加不需要检测的检查项
        Set<String> noCheckItems = Sets.newHashSetWithExpectedSize(2);
        noCheckItems.add("eafc_appoint_box");
        noCheckItems.add(SCAN_ON_BOX_FORM_ID);
        noCheckItems.add("eafc_on_box");
        noCheckItems.add("eafc_remove_storage");
        noCheckItems.add("eafc_bar_remove");
        noCheckItems.add("manual_review");
        noCheckItems.add("eafc_add");

        if (noCheckItems.contains(key)) {
            return;
        }

        // FILTER_UNIQUE_ID_CACHE is read from the nested show parameter. The category it resolves
        // to gives busNum, passed to the auto-relation page, and tabKey, used by check.
        String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
            .getCustomParam("FILTER_UNIQUE_ID_CACHE");

        TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
        String busNum = shelfEnumByName.getBusNum();
        String tabKey = shelfEnumByName.getTabKey();

        // check returns true to stop. That happens on the restricted tab when nothing is selected,
        // or when a selected row still has data status VAR_12.
        if (this.check(key, tabKey)) {
            return;
        }

        // 集合上的按钮
        PreArchiveReceptChildrenHandle handle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        // The handle runs for every key that passes the check, before this class's switch. A key
        // known to both is therefore handled twice, handle first.
        handle.itemClick(evt);
        switch (key) {
            case "eafc_switch":
                // getVisible flips the cached state and returns the new business-column
                // visibility. switchColumn then applies it and rebinds the list.
                int buVisible = this.getVisible();
                this.switchColumn(buVisible, true);
                break;
            case "eafc_batch_add":
                this.openBatchAddForm();
                break;
            case "bar_check":
                this.openInspectResult();
                break;
            case "eafc_batch_view":
                this.batchView();
                break;
            case "eafc_sign":
                this.signOperate(true);
                break;
            case "eafc_cancel_sign":
                this.signOperate(false);
                break;
            case "eafc_bar_paper":
                this.markPaper(true);
                break;
            case "eafc_cancel_paper":
                this.markPaper(false);
                break;
            case "eafc_re_collect":
                this.reCollect();
                break;
            case "fpy_match_voucher":
                this.match();
                break;
            case "fpy_delete_inv":
                this.delInvoice();
                break;
            case "eafc_re_check":
                this.reCheck();
                break;
            case "fpy_auto_relation":
                this.openAutoRelationPage(busNum);
                break;
            case "eafc_change_pdf":
                this.changeFileToPdf();
                break;
            case "eafc_register_confirm":
                doRegisterConfirm();
                break;
            case "eafc_bar_remove":
                break;
            case "manual_review":
                break;
            default:
                break;
        }
    }

    /**
     * 列表状态字段过滤值
     */
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // The event's combo list is changed in place, which is how the trimmed options reach the
        // column filter. When register confirm is enabled, statuses 2 and 3 are removed as well,
        // so among "2", "3" and "12" only "12" remains.
        if ("eafc_data_stauts".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // 预归档列表不展示的状态
            comboItems.removeIf(item -> HIDDEN_DATA_STATUS_VALUES.contains(item.getValue()));
            // 启用登记确认功能时，隐藏状态2和3
            if (RegisterConfirmService.isRegisterConfirmEnabled()) {
                comboItems.removeIf(item ->
                    EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(item.getValue()) ||
                    EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(item.getValue()));
            }
        }
    }

    /**
     * 登记确认操作
     */
    private void doRegisterConfirm() {
        // The steps run in order and the first failure returns. An empty selection gives a tip, a
        // row not in status VAR_12 gives a tip, and a row not in inspect status VAR_1 gives a
        // message box. Only then does the service run.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择数据", "AbstractPreListPlugin_rc0", "eafc-collect"));
            return;
        }

        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        String entityId = ((ListView)this.getView()).getEntityTypeId();

        // 校验1：选择数据中存在非"已接收"状态的数据，不可操作"登记确认"
        boolean hasWrongStatus = QueryServiceHelper.exists(entityId,
            new QFilter[] {
                new QFilter("id", "in", selectedIds),
                new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_12.getValue())
            });
        // One exists query covers the whole selection, so a single row outside VAR_12 blocks the
        // entire batch.
        if (hasWrongStatus) {
            this.getView().showTipNotification(
                ResManager.loadKDString("选择数据中存在非已接收状态的数据，不可操作“登记确认”",
                    "AbstractPreListPlugin_rc1", "eafc-collect"));
            return;
        }

        // 校验2：选择数据中存在检测不通过的数据，不可操作"登记确认"
        boolean hasNotPass = QueryServiceHelper.exists(entityId,
            new QFilter[] {
                new QFilter("id", "in", selectedIds),
                new QFilter("eafc_inspect_status", "!=", EafcBaseBillConstant.InspectStatus.VAR_1.getValue())
            });
        if (hasNotPass) {
            this.getView().showMessage(
                ResManager.loadKDString("选择数据中存在检测不通过的数据，不可操作“登记确认”",
                    "AbstractPreListPlugin_rc2", "eafc-collect"));
            return;
        }

        // 执行登记确认
        RegisterConfirmService service = new RegisterConfirmService();
        // The primary key array is wrapped as a list, together with the list's entity type id and
        // the current view.
        OperationResult result = service.doRegisterConfirm(
            java.util.Arrays.asList(selectedIds), entityId, this.getView());

        if (result.isSuccess()) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("登记确认成功", "AbstractPreListPlugin_rc3", "eafc-collect"));
        } else {
            // A failure shows only the first error or validation message. A failure without any
            // info shows nothing, but the refresh below still runs.
            if (result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showErrorNotification(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * [eafc_batch_manual_review]
     * 人工复核
     */
    public void manualReview() {
        // Called from afterDoOperation for "manual_review". Every selected row must have inspect
        // status VAR_0, because any row with another value blocks through a single exists query.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要操作的数据！", "AbstractPreListPlugin_1", "eafc-collect"));
            return;
        }
        ListView parentView = (ListView)this.getView();
        String entityId = parentView.getEntityTypeId();
        // 判断是否是检测不通过
        boolean exists =
            QueryServiceHelper.exists(entityId, new QFilter[] {new QFilter("id", "in", primaryKeyValues),
                new QFilter("eafc_inspect_status", "!=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())});
        if (exists) {
            this.getView()
                .showMessage(ResManager.loadKDString("请选择检测状态为【检测不通过】的数据！", "AbstractPreListPlugin_64", "eafc-collect"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_batch_manual_review");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "close" callback id makes closedCallBack refresh the list when the review form
        // closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        // 区分是发票还是单据
        if ("eafc_invoice".equals(entityId)) {
            // 发票
            formShowParameter.setCustomParam("type", "1");
        } else {
            // 单据
            formShowParameter.setCustomParam("type", "0");
        }

        formShowParameter.setCustomParam("pkIds", primaryKeyValues);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 页签与按钮校验
     * 
     * @param key 按钮key
     * @param tabKey 页签key
     */
    private boolean check(String key, String tabKey) {
        // 限制操作
        List<String> forbidenOperations =
            Arrays.asList("bar_check", "eafc_batch_view", "eafc_sign", "eafc_cancel_sign", "eafc_on_box",
                "eafc_appoint_box", "eafc_bar_match", "eafc_del", "fpy_delete_inv", "fpy_match_voucher");
        // 判断待接收页签，具有限制的按钮是否可操作
        if ("eafc_tabpageap1".equals(tabKey) && forbidenOperations.contains(key)) {
            // Rows are loaded through getSelectedRowsDataEntity, so invoice lists load as
            // eafc_invoice and all others as eafc_base_bill. An empty selection returns true
            // without a message, and null rows are skipped.
            List<DynamicObject> selectedRows = this.getSelectedRowsDataEntity();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return true;
            }
            for (DynamicObject row : selectedRows) {
                if (row == null) {
                    continue;
                }
                String dataStatus = row.getString("eafc_data_stauts");
                if (EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(dataStatus)) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("请先等待检测完成之后再执行此操作", "AbstractPreListPlugin_2", "eafc-collect"));
                    return true;
                }
            }
        }
        // False means the caller goes on. That covers every other tab, every key outside the
        // restricted list, and a selection with no VAR_12 row.
        return false;
    }

    /**
     * 移除文件，业务逻辑同删除
     */
    private void removeFile() {
        // Reached from afterDoOperation for eafc_bar_remove. Nothing is changed here: once the
        // selection passes the checks, the confirm dialog opens, and the removal runs in
        // closedCallBack when that dialog returns a reason.
        Object[] rowsPk = this.getSelectedRows().getPrimaryKeyValues();
        if (rowsPk == null || rowsPk.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录", "AbstractPreListPlugin_3", "eafc-collect"));
            return;
        }
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        // Every selected row must have inspect status VAR_1. One row with any other value stops
        // the action with a message box.
        boolean exists =
            QueryServiceHelper.exists(entityId, new QFilter[] {new QFilter("id", "in", rowsPk),
                new QFilter("eafc_inspect_status", "!=", EafcBaseBillConstant.InspectStatus.VAR_1.getValue())});
        if (exists) {
            this.getView()
                .showMessage(ResManager.loadKDString("请选择检测状态为【检测通过】的数据！", "AbstractPreListPlugin_67", "eafc-collect"));
            return;
        }
        QFilter qFilter = new QFilter("id", "in", rowsPk);
        // The loaded rows only confirm that the selection exists in the list's entity; they are
        // not passed on.
        DynamicObject[] baseBills =
            BusinessDataServiceHelper.load(entityId, "eafc_source_system", new QFilter[] {qFilter});
        if (baseBills == null || baseBills.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到选中数据", "AbstractPreListPlugin_4", "eafc-collect"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_remove_confirm");
        // This callback id sends the dialog's return value to the removal branch of
        // closedCallBack, where an empty value only refreshes the list.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TO_REMOVE_QES_CALLBACK));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 转换文件为PDF，支持多种类型
     */
    protected void changeFileToPdf() {
        // Despite its name, baseBills holds primary keys. The selection must have 1 to 100 keys,
        // so 101 selected rows are rejected. The two lists are empty here and are filled by the
        // handler chosen by entity id.
        Object[] baseBills = this.getSelectedRows().getPrimaryKeyValues();
        if (baseBills.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "AbstractPreListPlugin_5", "eafc-collect"));
            return;
        }
        if (baseBills.length > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("选择数据不能超过一百条", "AbstractPreListPlugin_6", "eafc-collect"));
            return;
        }
        List<DynamicObject> allBaseBills = new ArrayList<>(8);
        List<DynamicObject> allInvoiceBills = new ArrayList<>(8);

        String entityId = ((ListView)this.getView()).getEntityTypeId();
        if ("eafc_invoice".equals(entityId)) {
            changeFileToPdfByInvoice(allInvoiceBills, baseBills);
        } else if ("eafc_voucher".equals(entityId)) {
            changeFileToPdfByVoucher(allBaseBills, allInvoiceBills, baseBills);
        } else if ("eafc_bill".equals(entityId)) {
            changeFileToPdfByBill(allBaseBills, allInvoiceBills, baseBills);
        } else {
            changeFileToPdfByOthers(allBaseBills, baseBills);
        }
    }

    /**
     * Used for any entity other than invoice, voucher or bill. Only the selected records, loaded
     * with EafcBaseBillConstant.DT, are converted; related objects are not gathered.
     */
    protected void changeFileToPdfByOthers(List<DynamicObject> allBaseBills, Object[] baseBills) {
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(baseBills, EafcBaseBillConstant.DT);
        allBaseBills.addAll(Arrays.asList(billObjs));
        int successBillNum = this.changeBillFileToPdf(allBaseBills);
        if (0 == successBillNum) {
            this.getView().showTipNotification(ResManager.loadKDString("没有支持转换的文件", "AbstractPreListPlugin_7", "eafc-collect"));
        } else {
            this.getView()
                .showSuccessNotification(
                    successBillNum + ResManager.loadKDString("份文件转换成功", "AbstractPreListPlugin_8", "eafc-collect"));
        }
    }

    /**
     * 转换发票文件为PDF
     */
    protected void changeFileToPdfByInvoice(List<DynamicObject> allInvoices, Object[] baseBills) {
        // 发票类型为文件类型，转换数据包括发票文件
        DynamicObject[] invoiceBillObjs = BusinessDataServiceHelper.load(baseBills, EafcInvoiceConstant.DT);
        // Only the selected invoices, loaded with EafcInvoiceConstant.DT, are converted. The count
        // shown is the number of invoices that received a PDF URL.
        allInvoices.addAll(Arrays.asList(invoiceBillObjs));
        int successInvoiceNum = this.changeInvoiceFileToPdf(allInvoices);
        if (0 == successInvoiceNum) {
            this.getView().showTipNotification(ResManager.loadKDString("没有支持转换的文件", "AbstractPreListPlugin_7", "eafc-collect"));
        } else {
            this.getView()
                .showSuccessNotification(
                    successInvoiceNum + ResManager.loadKDString("份文件转换成功", "AbstractPreListPlugin_8", "eafc-collect"));
        }
    }

    /**
     * 转换单据文件为PDF
     */
    protected void changeFileToPdfByBill(List<DynamicObject> allBaseBills, List<DynamicObject> allInvoices,
        Object[] baseBills) {
        // 表单类型为文件类型，转换数据包括单据文件，单据关联发票文件，单据关联银行回单文件
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(baseBills, EafcBaseBillConstant.DT);
        // Bank receipts linked to the selected bills are loaded with the same type as the bills
        // and added to allBaseBills, so they go through changeBillFileToPdf. The notification
        // shows bill and invoice successes added together.
        allBaseBills.addAll(Arrays.asList(billObjs));
        QFilter billIdFilter = new QFilter("eafc_billid", "in", baseBills);
        DynamicObjectCollection billInvoiceObjs =
            QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid", billIdFilter.toArray());
        // Invoice ids come from eafc_bill_invoice rows keyed by eafc_billid. Bills without invoice
        // links add nothing to the array.
        Object[] invoiceIds = billInvoiceObjs.stream().map(billInvoiceObj -> billInvoiceObj.get("eafc_invoiceid"))
            .toArray();
        DynamicObject[] invoiceBillObjs = BusinessDataServiceHelper.load(invoiceIds, EafcInvoiceConstant.DT);
        allInvoices.addAll(Arrays.asList(invoiceBillObjs));
        DynamicObjectCollection billBankObjs =
            QueryServiceHelper.query("eafc_bill_bank_receipt", "id,eafc_bankreceiptid", billIdFilter.toArray());
        Object[] bankreceiptIds = billBankObjs.stream().map(billBankObj -> billBankObj.get("eafc_bankreceiptid"))
            .toArray();
        DynamicObject[] bankBillObjs = BusinessDataServiceHelper.load(bankreceiptIds, EafcBaseBillConstant.DT);
        allBaseBills.addAll(Arrays.asList(bankBillObjs));

        int successBillNum = this.changeBillFileToPdf(allBaseBills);
        int successInvoiceNum = this.changeInvoiceFileToPdf(allInvoices);
        int successNum = successBillNum + successInvoiceNum;
        if (0 == successNum) {
            this.getView().showTipNotification(ResManager.loadKDString("没有支持转换的文件", "AbstractPreListPlugin_7", "eafc-collect"));
        } else {
            this.getView()
                .showSuccessNotification(successNum + ResManager.loadKDString("份文件转换成功", "AbstractPreListPlugin_8", "eafc-collect"));
        }
    }

    /**
     * 转换凭证文件为PDF
     */
    protected void changeFileToPdfByVoucher(List<DynamicObject> allBaseBills, List<DynamicObject> allInvoices,
        Object[] baseBills) {
        // 凭证类型为文件类型，转换数据包括凭证文件，凭证关联发票文件，凭证关联银行回单文件，凭证关联单据的单据文件、发票文件、银行回单文件
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(baseBills, EafcBaseBillConstant.DT);
        // The gathering order is: vouchers themselves, bills linked through eafc_voucher_bill with
        // those bills' invoices and bank receipts, then the voucher's own bank receipts and
        // invoices.
        allBaseBills.addAll(Arrays.asList(voucherObjs));
        // The same eafc_voucherid filter is reused for eafc_voucher_bill,
        // eafc_voucher_bank_receipt and eafc_voucher_invoice.
        QFilter voucherIdFilter = new QFilter("eafc_voucherid", "in", baseBills);
        DynamicObject[] relatedBillObjs =
            BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_billid", voucherIdFilter.toArray());
        Object[] billIds = Arrays.stream(relatedBillObjs).map(relatedBillObj -> relatedBillObj.get("eafc_billid"))
            .toArray();
        // The bill-level invoice and bank receipt queries run only when at least one selected
        // voucher links to a bill.
        if (billIds.length > 0) {
            DynamicObject[] billObjs = BusinessDataServiceHelper.load(billIds, EafcBaseBillConstant.DT);
            allBaseBills.addAll(Arrays.asList(billObjs));
            QFilter billIdFilter = new QFilter("eafc_billid", "in", billIds);
            DynamicObjectCollection billInvoiceObjs =
                QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid", billIdFilter.toArray());
            Object[] invoiceIds = billInvoiceObjs.stream().map(billInvoiceObj -> billInvoiceObj.get("eafc_invoiceid"))
                .toArray();
            DynamicObject[] invoiceBillObjs = BusinessDataServiceHelper.load(invoiceIds, EafcInvoiceConstant.DT);
            allInvoices.addAll(Arrays.asList(invoiceBillObjs));
            DynamicObjectCollection billBankObjs =
                QueryServiceHelper.query("eafc_bill_bank_receipt", "id,eafc_bankreceiptid", billIdFilter.toArray());
            Object[] bankreceiptIds = billBankObjs.stream().map(billBankObj -> billBankObj.get("eafc_bankreceiptid"))
                .toArray();
            DynamicObject[] bankBillObjs = BusinessDataServiceHelper.load(bankreceiptIds, EafcBaseBillConstant.DT);
            allBaseBills.addAll(Arrays.asList(bankBillObjs));
        }
        // Voucher-level bank receipts are queried whether or not any bills were found.
        DynamicObjectCollection billBankObjs =
            QueryServiceHelper.query("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid", voucherIdFilter.toArray());
        Object[] bankreceiptIds = billBankObjs.stream().map(billBankObj -> billBankObj.get("eafc_bankreceiptid"))
            .toArray();
        DynamicObject[] bankBillObjs = BusinessDataServiceHelper.load(bankreceiptIds, EafcBaseBillConstant.DT);
        allBaseBills.addAll(Arrays.asList(bankBillObjs));
        DynamicObjectCollection billInvoiceObjs =
            QueryServiceHelper.query("eafc_voucher_invoice", "id,eafc_invoiceid", voucherIdFilter.toArray());
        Object[] invoiceIds = billInvoiceObjs.stream().map(billInvoiceObj -> billInvoiceObj.get("eafc_invoiceid"))
            .toArray();
        DynamicObject[] invoiceBillObjs = BusinessDataServiceHelper.load(invoiceIds, EafcInvoiceConstant.DT);
        allInvoices.addAll(Arrays.asList(invoiceBillObjs));

        // Both converters run in turn and their counts are added. For example, 3 converted entry
        // files and 2 converted invoices give 5 in the success message.
        int successBillNum = this.changeBillFileToPdf(allBaseBills);
        int successInvoiceNum = this.changeInvoiceFileToPdf(allInvoices);
        int successNum = successBillNum + successInvoiceNum;
        if (0 == successNum) {
            this.getView().showTipNotification(ResManager.loadKDString("没有支持转换的文件", "AbstractPreListPlugin_7", "eafc-collect"));
        } else {
            this.getView()
                .showSuccessNotification(successNum + ResManager.loadKDString("份文件转换成功", "AbstractPreListPlugin_8", "eafc-collect"));
        }

    }

    /**
     * 发票转换为PDF
     */
    protected int changeInvoiceFileToPdf(List<DynamicObject> allInvoices) {
        // Counts invoices that received a PDF URL. Each success is saved on its own, so
        // conversions already saved remain even if a later invoice fails.
        int num = 0;
        for (DynamicObject invoice : allInvoices) {
            // An invoice is converted only when it has a source file name and no PDF file name
            // yet, so one that was converted before is skipped.
            if (StringUtil.isNotEmpty(invoice.getString("file_name"))
                // 判断是否转换过
                && StringUtil.isEmpty(invoice.getString("pdf_file_name"))) {
                String fileName = invoice.getString("file_name");
                String fileUrl = invoice.getString("download_url");
                String fileExt = kd.eafc.common.util.StringUtil.getFileExt(fileName);
                if ("ofd".equals(fileExt)) {
                    // For OFD, every "ofd" and "OFD" in the name becomes "pdf", so "inv.ofd"
                    // becomes "inv.pdf". An empty URL from the converter leaves the invoice
                    // unchanged and uncounted.
                    String fileNameNew = fileName.replace("ofd", "pdf").replace("OFD", "pdf");
                    String pdfUrl = FileUtils.ofdToPdfUrl(fileUrl, fileNameNew);
                    if (kd.eafc.common.util.StringUtil.isNotEmpty(pdfUrl)) {
                        invoice.set("pdf_file_name", fileNameNew);
                        invoice.set("pdf_download_url", pdfUrl);
                        SaveServiceHelper.save(new DynamicObject[] {invoice});
                        num++;
                    }
                } else if (IMGEXT.contains(fileExt)) {
                    // For images the extension after the last dot is replaced, so "scan.jpg"
                    // becomes "scan.pdf".
                    String fileNameNew = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
                    String pdfUrl = FileUtils.imgToPdfUrl(fileUrl, fileNameNew, fileName);
                    if (kd.eafc.common.util.StringUtil.isNotEmpty(pdfUrl)) {
                        invoice.set("pdf_file_name", fileNameNew);
                        invoice.set("pdf_download_url", pdfUrl);
                        SaveServiceHelper.save(new DynamicObject[] {invoice});
                        num++;
                    }
                }
            }
        }
        return num;
    }

    /**
     * 单据转换为PDF
     */
    protected int changeBillFileToPdf(List<DynamicObject> allBaseBills) {
        // Counts converted entry files, not bills. A bill with two convertible rows in
        // eafc_entryfile adds 2.
        int num = 0;
        for (DynamicObject bill : allBaseBills) {
            DynamicObjectCollection billFiles = bill.getDynamicObjectCollection("eafc_entryfile");
            for (DynamicObject billFile : billFiles) {
                if (StringUtil.isNotEmpty(billFile.getString("eafc_filename"))
                    && StringUtil.isEmpty(billFile.getString("eafc_pdf_filename"))) {
                    String fileName = billFile.getString("eafc_filename");
                    String fileUrl = billFile.getString("eafc_fileurl");
                    String fileExt = kd.eafc.common.util.StringUtil.getFileExt(fileName);
                    String urlExt = kd.eafc.common.util.StringUtil.getFileExt(fileUrl);
                    // A file counts as OFD when either the name or the URL ends in ofd. If the URL
                    // does, the new name is taken from the URL rather than from the file name.
                    if ("ofd".equals(fileExt) || "ofd".equals(urlExt)) {
                        String fileNameNew = fileName.replace("ofd", "pdf").replace("OFD", "pdf");
                        if ("ofd".equals(urlExt)) {
                            // The substring starts at the last "/", so a URL ending in "/a.ofd"
                            // gives "/a.pdf", with the slash kept.
                            fileNameNew = fileUrl.substring(fileUrl.lastIndexOf("/"), fileUrl.length())
                                .replace("ofd", "pdf").replace("OFD", "pdf");
                        }
                        String pdfUrl = FileUtils.ofdToPdfUrl(fileUrl, fileNameNew);
                        if (kd.eafc.common.util.StringUtil.isNotEmpty(pdfUrl)) {
                            billFile.set("eafc_pdf_filename", fileNameNew);
                            billFile.set("eafc_pdf_fileurl", pdfUrl);
                            // The entry row itself is passed to update, not its parent bill.
                            SaveServiceHelper.update(new DynamicObject[] {billFile});
                            num++;
                        }
                    } else if (IMGEXT.contains(fileExt)) {
                        String fileNameNew = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
                        String pdfUrl = FileUtils.imgToPdfUrl(fileUrl, fileNameNew, fileName);
                        if (kd.eafc.common.util.StringUtil.isNotEmpty(pdfUrl)) {
                            billFile.set("eafc_pdf_filename", fileNameNew);
                            billFile.set("eafc_pdf_fileurl", pdfUrl);
                            SaveServiceHelper.update(new DynamicObject[] {billFile});
                            num++;
                        }
                    }
                }
            }
        }
        return num;
    }

    /**
     * 移除库房
     */
    private void removeStorage() {
        // The first selected row alone decides the target entity. The business number "FP"
        // switches to eafc_invoice and adds the stock check; any other keeps eafc_base_bill. All
        // rows are assumed to share one business type.
        List<DynamicObject> basebills = this.getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(basebills)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要移除库房的数据", "AbstractPreListPlugin_9", "eafc-collect"));
            return;
        }
        String entityId = "eafc_base_bill";
        if ("FP".equals(basebills.get(0).getString("eafc_business.number"))) {
            entityId = "eafc_invoice";
            // The stock check applies only on the invoice path. Any row whose storage status is
            // VAR_2 blocks the whole removal.
            List<Long> outStock = new ArrayList<>();
            for (DynamicObject basebill : basebills) {
                if (EafcBaseBillConstant.StockStatus.VAR_2.getValue()
                    .equals(basebill.getString("fpy_storage_status"))) {
                    outStock.add(basebill.getLong("id"));
                }
            }
            if (!outStock.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("存在已出库未归还数据，无法执行该操作！", "AbstractPreListPlugin_10", "eafc-collect"));
                return;
            }
        }
        // Every row's entity status is set to VAR_1 and saved through saveOperate. A successful
        // save brings a notification and a refresh. The log below is written after the save
        // whatever its result, and any exception shows the removal-failed notification instead.
        try {
            basebills.stream().forEach(
                item -> item.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue()));
            logger.info("removeStorage;set eafc_entity_status->1, total:{}, billId:{}", basebills.size(),
                basebills.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
            OperationResult result =
                SaveServiceHelper.saveOperate(entityId, basebills.toArray(new DynamicObject[0]), OperateOption.create());
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("移除成功", "AbstractPreListPlugin_11", "eafc-collect"));
                this.getView().invokeOperation("refresh");
            }
            // The selection is reloaded as eafc_base_bill to write the removal log with type "2".
            final DynamicObject[] baseBillDnyArray = BusinessDataServiceHelper.load(this.getSelectedRows().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            PaperDocLogSaveHelper.batchSaveLogByRemoveStoreroom(baseBillDnyArray, "2");
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("移除失败", "AbstractPreListPlugin_12", "eafc-collect"));
        }
    }

    /**
     * 自动关联
     *
     * @param busNum 分类编码
     */
    public void openAutoRelationPage(String busNum) {
        // The selection must have 1 to 10000 rows. The transfer-received check runs only for
        // business number "PZ".
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要关联的数据！", "AbstractPreListPlugin_13", "eafc-collect"));
            return;
        }
        if (selectedRows.size() > 10000) {
            this.getView().showTipNotification(ResManager.loadKDString("勾选数据不能超过10000条！", "AbstractPreListPlugin_14", "eafc-collect"));
            return;
        }
        // 判断所选数据是否来自移交接收，若是则给出提示，终止操作
        if ("PZ".equals(busNum)) {
            DynamicObject[] voucherDynArray = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("eafc_voucher"));
            // The source system is compared with the localized "移交接收" label. Matching archive
            // numbers go into a set, so duplicates appear once, joined with "，" in the message.
            Set<String> volumeArchiveNumSet = Sets.newHashSetWithExpectedSize(voucherDynArray.length);
            for (DynamicObject volumeDyn : voucherDynArray) {
                String archiveNum = volumeDyn.getString("eafc_archivenum");
                String sourceSystem = volumeDyn.getString("eafc_source_system");
                if (ResManager.loadKDString("移交接收", "AbstractPreListPlugin_15","eafc-collect").equals(sourceSystem)) {
                    volumeArchiveNumSet.add(archiveNum);
                }
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(volumeArchiveNumSet)) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("该数据是从归档信息包导入：%s，", "AbstractPreListPlugin_16", "eafc-collect")
                        + ResManager.loadKDString("无法进行操作，可前往电子档案云>收集整理>移交接收，进行归档信息包移除操作，",
                        "AbstractPreListPlugin_17", "eafc-collect")
                        + ResManager.loadKDString("修复数据问题后重新导入。", "AbstractPreListPlugin_18", "eafc-collect"),
                        String.join("，", volumeArchiveNumSet)));
                return;
            }
        }

        // Opens a modal with the row ids and business number. Its callback id leads closedCallBack
        // to show the task-created message when "match_relation" comes back.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpy_relation_choice");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("rowIds", selectedRows.getPrimaryKeyValues());
        formShowParameter.setCustomParam("businessNumber", busNum);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fpy_relation_choice"));

        this.getView().showForm(formShowParameter);
    }

    private void scanOnBox(String key) {
        // The chosen form id also serves as the callback id, so closedCallBack can match either
        // scan form. The form opens at 1366x768 in add-new status, with the operation key passed
        // as "source".
        String formId = SCAN_ON_BOX_FORM_ID;
        ListView listview = (ListView)this.getView();
        String entityTypeId = listview.getEntityTypeId();
        if ("eafc_voucher_pre".equals(entityTypeId)
            || "eafc_voucher".equals(entityTypeId)) {
            formId = SCAN_VOUCHER_BOX_FORM_ID;
        }
        FormShowParameter scanParameter = new FormShowParameter();
        scanParameter.setFormId(formId);
        scanParameter.getOpenStyle().setShowType(ShowType.Modal);
        scanParameter.setStatus(OperationStatus.ADDNEW);
        scanParameter.setCloseCallBack(new CloseCallBack(this, formId));
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        scanParameter.getOpenStyle().setInlineStyleCss(scanCss);
        scanParameter.setCustomParam("source", key);
        this.getView().showForm(scanParameter);
    }

    /**
     * 删除发票
     */
    private void delInvoice() {
        // Nothing is deleted here. The confirm box states the row count, and the "deleteInvoice"
        // callback in confirmCallBack does the deletion only when the user answers Yes.
        ListView listview = (ListView)this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要匹配的数据", "AbstractPreListPlugin_19", "eafc-collect"));
            return;
        }
        ConfirmCallBackListener listener = new ConfirmCallBackListener("deleteInvoice", this);
        this.getView()
            .showConfirm(
                String.format(
                    ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "AbstractPreListPlugin_20", "eafc-collect"),
                    rows.size()),
                MessageBoxOptions.OKCancel, listener);

    }

    /**
     * 回单匹配凭证
     */
    private void match() {
        // Selected ids are loaded as eafc_bank_receipt and passed to BankMatchVoucherService. The
        // success notice and refresh follow as soon as that call returns.
        ListView listview = (ListView)this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要匹配的数据", "AbstractPreListPlugin_19", "eafc-collect"));
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pkIds.add(row.getPrimaryKeyValue());
        }
        // 后台服务,进行匹配
        DynamicObject[] bankReceipts = BusinessDataServiceHelper.load(pkIds.toArray(),
            EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
        if (bankReceipts == null || bankReceipts.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("获取回单数据失败", "AbstractPreListPlugin_21", "eafc-collect"));
            return;
        }
        BankMatchVoucherService service = new BankMatchVoucherService();
        service.bankMatchVoucher(bankReceipts);
        this.getView().showSuccessNotification(ResManager.loadKDString("匹配成功", "AbstractPreListPlugin_22", "eafc-collect"));
        // 运行结束刷新
        this.getView().invokeOperation("refresh");

    }

    // 批量调阅
    private void batchView() {
        // The maximum row count comes from the batch_view_max config, "500" when empty, so 501
        // selected rows are rejected with the default.
        ListView listview = (ListView)this.getView();
        listview.getEntityId();

        String entityTypeId = listview.getEntityTypeId();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "AbstractPreListPlugin_23", "eafc-collect"));
            return;
        }
        int selectedRowsCount = rows.size();
        //批量调阅配置最大查看数量
        String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
        if (selectedRowsCount > Integer.parseInt(maxSize)) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect"),
                    maxSize));
            return;
        }

        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pkIds.add(row.getPrimaryKeyValue());
        }

        // 批量查看页面打开
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("voucherId", pkIds);
        // isVoucherRelation is "1" for voucher, bill, bank receipt and invoice lists and "0" for
        // all others. sourceType 3 is set only for invoices. idPrePool is always "1".
        if (entityTypeId.equals("eafc_voucher") || entityTypeId.equals("eafc_bill") || entityTypeId.equals("eafc_bank_receipt")
            || entityTypeId.equals("eafc_invoice")) {
            billShowParameter.setCustomParam("isVoucherRelation", "1");
        } else {
            billShowParameter.setCustomParam("isVoucherRelation", "0");
        }

        billShowParameter.setCustomParam("idPrePool", "1");// 预归档集合标识
        if ("eafc_invoice".equals(entityTypeId)) {
            billShowParameter.setCustomParam("sourceType", 3);
        }
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the platform finishes an operation. The keys here include those that
        // itemClick lets through without checks, such as eafc_on_box, eafc_remove_storage,
        // eafc_bar_remove and manual_review.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "edit":
                String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
                    .getCustomParam("FILTER_UNIQUE_ID_CACHE");

                TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
                // The add form opens on the first successful primary key of the edit operation,
                // for the category given by FILTER_UNIQUE_ID_CACHE.
                this.openAddForm(shelfEnumByName.getBusNum(), args.getOperationResult().getSuccessPkIds().get(0));
                break;
            case "eafc_load_specified_box":
                String uniquetworkId = (String)this.getView().getFormShowParameter().getShowParameter()
                    .getCustomParam("FILTER_UNIQUE_ID_CACHE");

                TidyMenuTreeCategoryDto shelfEnumworkByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniquetworkId);
                // 页签与按钮校验
                if (this.check(operateKey, shelfEnumworkByName.getTabKey())) {
                    break;
                }
                // "specified" opens the list of existing boxes, filtered to the first row's
                // business and org.
                this.loadingBox("specified");
                break;
            case "scan_box":
                this.scanOnBox(operateKey);
                break;
            case "eafc_on_box":
                this.loadingBox("new");
                break;
            case "eafc_remove_storage":
                this.removeStorage();
                break;
            case "eafc_bar_remove":
                this.removeFile();
                break;
            case "manual_review":
                this.manualReview();
                break;
            case "import_relations":
                // The entity type name of billlistap is passed as billType to the relations
                // dialog, whose callback id is sync_import.
                BillList billList = (BillList)this.getControl("billlistap");
                String name = billList.getEntityType().getName();
                this.importRelations(name);
                break;
            case "viewxbrl":
                ListView listview = (ListView)this.getView();
                ListSelectedRowCollection rows = listview.getSelectedRows();
                Object[] primaryIds = rows.getPrimaryKeyValues();
                // Exactly one row must be selected. Its key is cast to Long for the xbrl lookup.
                if (primaryIds.length == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请勾选要查看的数据", "AbstractPreListPlugin_62", "eafc-collect"));
                    return;
                }
                if (primaryIds.length > 1) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("只能勾选一条数据查看", "AbstractPreListPlugin_63", "eafc-collect"));
                    return;
                }
                Object pkValue = primaryIds[0];
                // 判断是否存在xbrl文件
                if (!QueryServiceHelper.exists("eafc_xbrlfile",
                    new QFilter[] {new QFilter("fileid", "=", pkValue)})) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("xbrl文件不存在", "AbstractPreListPlugin_61", "eafc-collect"));
                    return;
                }
                this.showXbrlFileList((Long)pkValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Both handled fields cancel the default hyperlink action. eafc_check_result shows inspect
        // details for the focused row. eafc_file_code opens the focused row through openAddForm,
        // which decides between edit and view status.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("eafc_check_result".equals(fieldName)) {
            // 取消本次操作
            args.setCancel(true);
            // 获取选择行id
            Object pkValue = this.getFocusRowPkId();
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            String entityId = billList.getEntityId();

            FormShowUtil.showInspectDetailTips(this.getView(), entityId, pkValue);
        } else if ("eafc_file_code".equals(fieldName)) {
            // 取消本次操作
            args.setCancel(true);
            // 获取选择行id
            Long pkValue = (Long)this.getFocusRowPkId();
            String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
                .getCustomParam("FILTER_UNIQUE_ID_CACHE");

            TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
            this.openAddForm(shelfEnumByName.getBusNum(), pkValue);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        String fieldName = e.getKey();
        if ("".equals(fieldName)) {
            e.getColId();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 删除前校验
        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // When the eafc_online_allow_edit config is off, any selected row whose source system
            // is not the localized "手工" label blocks deletion. All three checks query
            // eafc_base_bill whatever entity the list shows.
            boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
            QFilter qFilter =
                new QFilter("id", "in", primaryKeyValues).and("eafc_source_system", "!=", ResManager.loadKDString("手工",
                    "AbstractPreListPlugin_24","eafc-collect"));
            if (!allowDeleteOnline && ORM.create().exists("eafc_base_bill", qFilter.toArray())) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("只能删除来源系统手工的文件", "AbstractPreListPlugin_25", "eafc-collect"));
                args.setCancel(true);
                return;
            }
            // A row with box status VAR_3 cancels the deletion.
            qFilter = new QFilter("id", "in", primaryKeyValues).and("eafc_box_status", "=",
                EafcBaseBillConstant.BoxStatus.VAR_3.getValue());
            if (ORM.create().exists("eafc_base_bill", qFilter.toArray())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("数据已装盒，不可执行该操作，请先到【电子档案系统】中执行解绑盒号！", "AbstractPreListPlugin_26", "eafc-collect"));
                args.setCancel(true);
                return;
            }
            // 校验数据状态是否变化
            qFilter =
                new QFilter("id", "in", primaryKeyValues).and("eafc_data_stauts", "in",
                    new String[] {EafcBaseBillConstant.DataStauts.VAR_5.getValue(),
                        EafcBaseBillConstant.DataStauts.VAR_4.getValue()});
            // A row now in data status VAR_5 or VAR_4 cancels the deletion and refreshes the list,
            // since what the user sees may no longer match the stored status.
            if (ORM.create().exists("eafc_base_bill", qFilter.toArray())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("选中数据的状态已更新,自动刷新界面!", "AbstractPreListPlugin_27", "eafc-collect"));
                args.setCancel(true);
                PageUtils.refreshList((IListView)this.getView());
            }
        } else if ("new".equals(operateKey)) {
            // 新增操作按分类进行跳转
            String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
                .getCustomParam("FILTER_UNIQUE_ID_CACHE");

            // "new" never runs the platform's own new operation. It opens the category's layout
            // through openAddForm and then cancels.
            TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
            String busNum = shelfEnumByName.getBusNum();
            this.openAddForm(busNum, null);
            args.setCancel(true);
        }
    }

    /**
     * 设置列固定
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The column maps are changed in place and collected into a new list. Map.replace updates
        // "fixed" only when the map already has that key, so an operation column without it stays
        // unfixed.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        List<Map<String, Object>> listcolumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listcolumn2 = new ArrayList<>(8);
        for (Map<String, Object> map : listcolumn) {
            String fieldkey = (String)map.get("listFieldKey");
            if ("eafc_listoperationcolumnap".equals(fieldkey) || "eafc_listoperationcolumnap1".equals(fieldkey)) {
                map.replace("fixed", true);
            }
            listcolumn2.add(map);
        }
        billList.setListFieldsControlColumns(listcolumn2);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the callback id. Every path falls through to the refreshList at the end,
        // except the two early returns in the removal branch.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IListView listView = (IListView)this.getView();
        // The entity id comes from the list model and decides whether the removal branch treats
        // the rows as invoices.
        String entityId = listView.getListModel().getEntityId();

        if (BOX_INFO_FORM_ID.equals(actionId)) {
            PageUtils.refreshList((IListView)this.getView());
        } else if (SCAN_ON_BOX_FORM_ID.equals(actionId) || SCAN_VOUCHER_BOX_FORM_ID.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null
                && "scan_on".equals(closedCallBackEvent.getReturnData().toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("装盒成功", "AbstractPreListPlugin_28", "eafc-collect"));
            }
            this.getView().invokeOperation("refresh");
        } else if (TO_REMOVE_QES_CALLBACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null or empty reason from the confirm dialog only refreshes the list. Otherwise
            // the reason is stored on each row.
            if (returnData == null || StringUtils.isEmpty((String) returnData)) {
                PageUtils.refreshList((IListView)this.getView());
                return;
            }
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The rows to remove are read from the current selection again.
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // 对发票做进一步处理
            if ("eafc_invoice".equals(entityId)) {
                DynamicObject[] invoices =
                    BusinessDataServiceHelper.load(entityId,
                        "id,eafc_data_stauts,eafc_manual_items,eafc_remove_symbol,eafc_remove_reason", qFilter.toArray());
                // Invoices get data status "9" before they are marked. The base bill branch does
                // not set data status itself and passes the rows to VolumeUtil.syncBaseBillData
                // instead.
                Arrays.stream(invoices)
                    .forEach(invoice1 -> invoice1.set("eafc_data_stauts", "9"));
                for (DynamicObject invoice : invoices) {
                    if (invoice == null) {
                        continue;
                    }
                    // 标识为手动移除
                    invoice.set("eafc_remove_symbol", true);
                    invoice.set("eafc_remove_reason", returnData);
                    // 清理保存的人工检查项
                    String manualChecks = invoice.getString("eafc_manual_items");
                    // The stored manual check ids are split on commas, and every id equal to the
                    // JS2_7_2 inspect id, case ignored, is dropped. "A,B,C" with B matching
                    // becomes "A,C".
                    String collect = Arrays.stream(manualChecks.split(","))
                        .filter(item -> !item.equalsIgnoreCase(InspectDealOperateEnum.JS2_7_2.getInspectId()))
                        .collect(Collectors.joining(","));
                    invoice.set("eafc_manual_items", collect);
                }
                SaveServiceHelper.save(invoices);
                // 立即刷新移除影响检查项
                AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), true);
            } else {
                DynamicObject[] baseBills = BusinessDataServiceHelper.load(entityId,
                    "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,"
                        + "eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,"
                        + "eafc_entity_status,eafc_manual_items",
                    qFilter.toArray());
                List<Long> needVolumeFileIds = new ArrayList<>(8);
                for (DynamicObject baseBill : baseBills) {
                    if (baseBill == null) {
                        continue;
                    }
                    baseBill.set("eafc_remove_symbol", true);
                    baseBill.set("eafc_remove_reason", returnData);
                    // 清理保存的人工检查项
                    String manualChecks = baseBill.getString("eafc_manual_items");
                    String collect = Arrays.stream(manualChecks.split(","))
                        .filter(item -> !item.equalsIgnoreCase(InspectDealOperateEnum.JS2_7_2.getInspectId()))
                        .collect(Collectors.joining(","));
                    baseBill.set("eafc_manual_items", collect);
                    // 已关联案卷的数据需要拆分
                    Long volumeRelationId = baseBill.getLong("eafc_volume_relationid");
                    // A volume relation id of 0 means no link. Linked rows whose eafc_volume
                    // record exists are collected and split from their volume after the sync.
                    if (volumeRelationId != 0
                        && QueryServiceHelper.exists("eafc_volume", volumeRelationId)) {
                        needVolumeFileIds.add(baseBill.getLong("id"));
                    }
                }
                VolumeUtil.syncBaseBillData(baseBills);
                VolumeServiceImpl volumeServiceImpl = new VolumeServiceImpl();
                volumeServiceImpl.splitFileAndBook(needVolumeFileIds);
                // 立即刷新移除影响检查项
                AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), false);
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("标识移除成功", "AbstractPreListPlugin_29", "eafc-collect"));
            // 移除批次数据
            DynamicObject[] data =
                BusinessDataServiceHelper.load(entityId, "eafc_uniqueid,eafc_source_system,eafc_batchnum",
                    qFilter.toArray());
            // 获取异构系统标识
            Map<Object, DynamicObject> systemMap =
                BusinessDataServiceHelper.loadFromCache("eafc_im_system", "name", new QFilter[] {new QFilter("enable", "=", "1")});
            // Names of enabled eafc_im_system records, loaded from cache, define which source
            // systems count as heterogeneous. Only rows from one of them have their removal pushed
            // back.
            Set<String> heterogeneousSystemNames =
                systemMap.values().stream().map(obj -> obj.getString("name")).collect(Collectors.toSet());
            List<DynamicObject> trueHeterogeneousData =
                Arrays.stream(data).filter(obj -> {
                    String sourceSystem = obj.getString("eafc_source_system");
                    return sourceSystem != null && heterogeneousSystemNames.contains(sourceSystem);
                }).collect(Collectors.toList());
            // When no row is heterogeneous, the method returns before the final refreshList. The
            // refresh operation above has already run.
            if (trueHeterogeneousData.isEmpty())
                return;
            // Rows are grouped by eafc_batchnum, and each batch is pushed as its own background
            // task.
            Map<String, List<DynamicObject>> groupedByBatchNum =
                trueHeterogeneousData.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("eafc_batchnum")));
            // 按批次号回传移除状态
            groupedByBatchNum.forEach((batchNum, dataList) -> {
                System.out.println("批次号：" + batchNum + "开始执行状态回传");
                // Each task keeps the request context and sends the batch number with the list of
                // eafc_uniqueid values. The callback does not wait for any push to finish.
                ThreadPools.executeOnceIncludeRequestContext("PushStatusService",  () -> {
                    Map<String, Object> newParamMap = Maps.newHashMap();
                    List<String> idList = dataList.stream().map(item -> item.getString("eafc_uniqueid")).collect(Collectors.toList());
                    newParamMap.put("batchNumber", batchNum);
                    newParamMap.put("idList", idList);
                    PushStatusService.pushRemoveStatus(newParamMap);
                });
            });
        } else if ("close".equals(actionId)) {
            // 刷新列表
            this.getView().invokeOperation("refresh");
        } else if ("sync_import".equals(actionId)) {
            // 表单回调返回类型
            Object Data = closedCallBackEvent.getReturnData();
            // sync_import shows its message only when the dialog returned "sync_relation". Any
            // other value just falls through to the refresh.
            if ("sync_relation".equals(Data)) {
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("开始执行引入关联任务，请在组件规则配置-组件任务监控中查看",
                        "AbstractPreListPlugin_55", "eafc-collect"));
            }
        } else if ("fpy_relation_choice".equals(actionId)) {
            // 表单回调返回类型
            Object Data = closedCallBackEvent.getReturnData();
            if ("match_relation".equals(Data)) {
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("组件任务创建成功，请到组件任务监控列表查看执行详情", "AbstractPreListPlugin_60", "eafc-collect"), 5000);
            }
        }
        // Reached by every other callback id as well, including the null id from showXbrlFileList
        // and PRE_COLLECT_FORM_ID from openVoucherPreCollect.
        PageUtils.refreshList((IListView)this.getView());
    }

    /**
     * 获取选中的数据行
     */
    private List<DynamicObject> getSelectedRowsDataEntity() {
        // Invoice lists load rows as eafc_invoice. Every other list loads them as eafc_base_bill,
        // so only that type's fields can be read from the rows.
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        DynamicObject[] baseBills = null;
        if ("eafc_invoice".equals(entityId)) {
            baseBills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_invoice"));
        } else {
            baseBills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        }
        return Arrays.stream(baseBills).collect(Collectors.toList());
    }

    private void loadingBox(String type) {
        // The first row's entity name decides which checks apply and which org field the box
        // filter uses. Invoice rows skip the stock and status checks.
        List<DynamicObject> baseBills = this.getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(baseBills)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "AbstractPreListPlugin_5", "eafc-collect"));
            return;
        }
        DynamicObject dynamicObject = baseBills.get(0);
        String entityName = dynamicObject.getDataEntityType().getName();
        List<Long> outStock = new ArrayList<>();
        if (!"eafc_invoice".equals(entityName)) {
            // Any row with data status VAR_4 stops at once. Rows with storage status VAR_2 are
            // collected and rejected together after the loop.
            for (DynamicObject baseBill : baseBills) {
                if (EafcBaseBillConstant.StockStatus.VAR_2.getValue()
                    .equals(baseBill.getString("fpy_storage_status"))) {
                    outStock.add(baseBill.getLong("id"));
                }
                if (EafcBaseBillConstant.DataStauts.VAR_4.getValue()
                    .equals(baseBill.getString("eafc_data_stauts"))) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("存在归档中数据,无法执行该操作", "AbstractPreListPlugin_30", "eafc-collect"));
                    return;
                }
            }
        }
        if (!outStock.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("存在已出库未归还数据，无法执行该操作！", "AbstractPreListPlugin_10", "eafc-collect"));
            return;
        }
        // "new" opens an add-new box bill and "specified" opens the box list. Any other type does
        // nothing once the checks pass.
        if ("new".equals(type)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("新增盒", "AbstractPreListPlugin_31", "eafc-collect"));
            showParameter.setStatus(OperationStatus.ADDNEW);
            // getVoucherRelatedBillIds is called once per param and re-reads the selection each
            // time. One of the two lists is always empty.
            showParameter.setCustomParam("baseBillIds", getVoucherRelatedBillIds().get("baseBill"));
            showParameter.setCustomParam("invoiceIds", getVoucherRelatedBillIds().get("invoice"));
            showParameter.setCustomParam("boxAddType", "baseBill");
            showParameter.setCustomParam("method", "new");
            this.getView().showForm(showParameter);
        } else if ("specified".equals(type)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.setCaption(ResManager.loadKDString("装入指定盒", "AbstractPreListPlugin_32", "eafc-collect"));
            // 宽高控制
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("baseBillIds", getVoucherRelatedBillIds().get("baseBill"));
            showParameter.setCustomParam("invoiceIds", getVoucherRelatedBillIds().get("invoice"));
            showParameter.setCustomParam("boxAddType", "baseBill");
            showParameter.setCustomParam("method", "specified");
            // 只列出同业务类型、同组织的盒
            ListFilterParameter filterParameter = new ListFilterParameter();
            // Boxes are limited to the first row's eafc_business. An invoice row adds its
            // eafc_org.id and a base bill row adds its org.id.
            QFilter filter =
                new QFilter("eafc_business", "=", dynamicObject.getDynamicObject("eafc_business").getPkValue());
            if ("eafc_invoice".equals(entityName)) {
                filter.and("eafc_org", "=", dynamicObject.get("eafc_org.id"));
            }
            if ("eafc_base_bill".equals(entityName)) {
                filter.and("eafc_org", "=", dynamicObject.get("org.id"));
            }
            filterParameter.setFilter(filter);
            showParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 将集合数据按类型组装
     *
     * @return Map<String,List<Object>>
     */
    private Map<String, List<Object>> getVoucherRelatedBillIds() {
        // The selected keys are split by list entity. Three selected invoices give {"invoice": [3
        // ids], "baseBill": []}. An empty selection returns an empty map, so get on either key
        // returns null.
        List<Object> baseBillIds = new ArrayList<>();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            baseBillIds.add(primaryKeyValue);
        }
        Object[] selectedVoucherIds = baseBillIds.toArray();
        if (selectedVoucherIds == null || selectedVoucherIds.length == 0) {
            return new HashMap<>(0);
        }
        List<Object> allBaseBillPkValues = new ArrayList<>(8);
        List<Object> allInvoiceBillPkValues = new ArrayList<>(8);
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        if ("eafc_invoice".equals(entityId)) {
            allInvoiceBillPkValues.addAll(Arrays.asList(selectedVoucherIds));
        } else {
            allBaseBillPkValues.addAll(Arrays.asList(selectedVoucherIds));
        }
        Map<String, List<Object>> relatedBillIds = new HashMap<>(2);
        relatedBillIds.put("invoice", allInvoiceBillPkValues);
        relatedBillIds.put("baseBill", allBaseBillPkValues);
        return relatedBillIds;
    }

    /**
     * eafc_bill_invoice is keyed by eafc_billid, and every other relation entity by
     * eafc_voucherid. The linked ids are then kept only when the status and box rules below allow.
     */
    private List<Long> getRelatedBillIds(Object[] selectedVoucherIds, String relatedEntityName, String entityIdProp) {
        List<Long> relatedBillIds = new ArrayList<>(8);
        QFilter voucherIdFilter;
        if ("eafc_bill_invoice".equals(relatedEntityName)) {
            voucherIdFilter = new QFilter("eafc_billid", "in", selectedVoucherIds);
        } else {
            voucherIdFilter = new QFilter("eafc_voucherid", "in", selectedVoucherIds);
        }
        final DynamicObject[] relatedIdObjs =
            BusinessDataServiceHelper.load(relatedEntityName, entityIdProp, voucherIdFilter.toArray());
        if (relatedIdObjs != null) {
            for (DynamicObject relatedIdObj : relatedIdObjs) {
                if (relatedIdObj == null) {
                    continue;
                }
                relatedBillIds.add(relatedIdObj.getLong(entityIdProp));
            }
            DynamicObjectCollection baseBillObjs = null;
            // 列表查询
            if ("eafc_invoiceid".equals(entityIdProp)) {
                // 发票
                baseBillObjs = QueryServiceHelper.query("eafc_invoice", "id, eafc_box, eafc_box_status, eafc_data_stauts",
                    new QFilter("id", "in", relatedBillIds).toArray());
            } else {
                // 非发票
                baseBillObjs = QueryServiceHelper.query("eafc_base_bill", "id, eafc_box, eafc_box_status, eafc_data_stauts",
                    new QFilter("id", "in", relatedBillIds).toArray());
            }
            // 只保留状态为4或5且未装盒的数据
            if (baseBillObjs != null && !baseBillObjs.isEmpty()) {
                // Ids missing from the status query stay in the list. For example, with [10, 11,
                // 12], 10 in VAR_4 with no box is kept, 11 in another status is removed, and 12
                // with box 7 is removed, leaving [10].
                for (DynamicObject invoiceObj : baseBillObjs) {
                    if (invoiceObj == null) {
                        continue;
                    }
                    if (!(EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(invoiceObj.getString("eafc_data_stauts"))
                        || EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(invoiceObj.getString("eafc_data_stauts"))
                    )) {
                        // 不可以入盒
                        relatedBillIds.remove(invoiceObj.getLong("id"));
                        continue;
                    }
                    // 已有盒号的不可以
                    if (invoiceObj.getLong("eafc_box") != 0) {
                        relatedBillIds.remove(invoiceObj.getLong("id"));
                    }
                }
            }
        }
        return relatedBillIds;
    }

    /**
     * 标识纸质与移除纸质
     *
     * @param isPaper - true:标识纸质,false:移除纸质
     */
    private void markPaper(boolean isPaper) {
        // 选中数据为空
        ListView listview = (ListView)this.getView();
        // The checks run in order and the first failure returns. They cover selection, inspect
        // status, storage form and box, and only then are the rows saved.
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            if (isPaper) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请勾选需要标识纸质的数据", "AbstractPreListPlugin_33", "eafc-collect"));
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请勾选需要取消标记纸质的数据", "AbstractPreListPlugin_34", "eafc-collect"));
            }
            return;
        }
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        // Every selected row must have inspect status VAR_1. One row with any other value stops
        // the action.
        final boolean exists = QueryServiceHelper.exists(entityId,
            new QFilter[] {new QFilter("id", "in", rows.getPrimaryKeyValues()),
                new QFilter("eafc_inspect_status", "!=", EafcBaseBillConstant.InspectStatus.VAR_1.getValue())});
        if (exists) {
            this.getView()
                .showMessage(ResManager.loadKDString("只可对检测通过的数据进行操作", "AbstractPreListPlugin_66", "eafc-collect"));
            return;
        }
        // 校验存储方式
        List<DynamicObject> rowEntities = this.getSelectedRowsDataEntity();
        for (DynamicObject rowEntity : rowEntities) {
            if (rowEntity == null) {
                continue;
            }
            // 电子存储形式
            if (isPaper && EafcBaseBillConstant.EntityStatus.VAR_2.getValue()
                .equals(rowEntity.getString("eafc_entity_status"))) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请选择电子存储形式的数据", "AbstractPreListPlugin_35", "eafc-collect"));
                return;
            }
            // 纸质存储形式
            if (!isPaper && !EafcBaseBillConstant.EntityStatus.VAR_2.getValue()
                .equals(rowEntity.getString("eafc_entity_status"))) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请选择电子+纸质存储形式的数据", "AbstractPreListPlugin_36", "eafc-collect"));
                return;
            }
            // 装盒数据判断
            if (!isPaper && kd.eafc.common.util.StringUtil.isNotEmpty((Object) rowEntity.getString("eafc_box"))
                && rowEntity.getLong("eafc_box") != 0) {
                final DynamicObject[] box = BusinessDataServiceHelper.load("eafc_voucher_soft_box", "eafc_box_status",
                    new QFilter[] {new QFilter("id", "=", rowEntity.getLong("eafc_box"))});
                if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()
                    .equals(box[0].getString("eafc_box_status"))) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("数据已上架,请在库房下架后解绑盒号再进行操作", "AbstractPreListPlugin_37", "eafc-collect"));
                } else {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("数据已装盒,请在库房解绑盒号后再进行操作", "AbstractPreListPlugin_38", "eafc-collect"));
                }
                return;
            }
        }
        String entityTypeId = listview.getEntityTypeId();
        Object[] pkValues = rows.getPrimaryKeyValues();
        // The rows are reloaded with the list's own entity type, which saveOperate needs, rather
        // than with the types used for the checks above.
        Object[] objs = BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType(entityTypeId));
        if (objs == null || objs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到数据", "AbstractPreListPlugin_39", "eafc-collect"));
            return;
        }
        List<DynamicObject> updatedObjs = new ArrayList<>(objs.length);
        for (Object obj : objs) {
            if (obj != null) {
                DynamicObject updatedObj = (DynamicObject)obj;
                if (isPaper) {
                    updatedObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    logger.info("标识纸质;set eafc_entity_status:2,billId{}", updatedObj.getString("id"));
                    // 判断是否需要纸质收文
                    String source = updatedObj.getString("eafc_source_system");
                    // Marking sets entity status VAR_2 and sets sign status "1" for the localized
                    // "手工" source or "0" for any other. Unmarking sets VAR_1 and sign status "2".
                    if (ResManager.loadKDString("手工", "AbstractPreListPlugin_24","eafc-collect").equals(source)) {
                        updatedObj.set("eafc_sign_status", "1");
                    } else {
                        updatedObj.set("eafc_sign_status", "0");
                    }
                } else {
                    updatedObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                    logger.info("标识纸质;set eafc_entity_status:1,billId{}", updatedObj.getString("id"));
                    updatedObj.set("eafc_sign_status", "2");
                }
                updatedObjs.add(updatedObj);
            }
        }
        final OperationResult result = SaveServiceHelper.saveOperate(entityTypeId, updatedObjs.toArray(new DynamicObject[0]),
            OperateOption.create());
        if (result != null && !result.isSuccess() && result.getAllErrorOrValidateInfo() != null
            && !result.getAllErrorOrValidateInfo().isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("保存失败，", "AbstractPreListPlugin_40","eafc-collect")
                    + result.getAllErrorOrValidateInfo().get(0).getMessage());
            return;
        }
        if (isPaper) {
            this.getView().showSuccessNotification(ResManager.loadKDString("标识为纸质成功", "AbstractPreListPlugin_41", "eafc-collect"));
        } else {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("取消标记纸质成功", "AbstractPreListPlugin_42", "eafc-collect"));
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 标识签收与取消签收
     *
     * @param sign - true:签收,false:取消签收
     */
    private void signOperate(boolean sign) {
        // 选中数据为空
        ListView listview = (ListView)this.getView();
        // Every selected row is tallied once, and a row can count in several tallies. For example,
        // three unsigned rows with one not in entity status "2" make signing open a confirm box
        // naming 1.
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            if (sign) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请勾选需要签收的数据", "AbstractPreListPlugin_43","eafc-collect"));
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请勾选需要取消签收的数据", "AbstractPreListPlugin_44", "eafc-collect"));
            }
            return;
        }
        // 统计存储形式与签收状态
        List<DynamicObject> rowEntities = this.getSelectedRowsDataEntity();
        int nonePaperSize = 0;
        int signedSize = 0;
        int unsignSize = 0;
        // 标记不需要签收不可操作
        int noNeedSignSize = 0;
        int unvolumedSize = 0;
        for (DynamicObject rowEntity : rowEntities) {
            if (rowEntity == null) {
                continue;
            }
            // A row whose entity status is anything but "2" adds to nonePaperSize.
            if (!"2".equals(rowEntity.getString("eafc_entity_status"))) {
                // 非纸质进行转化
                nonePaperSize += 1;
            }
            // 已签收
            if ("1".equals(rowEntity.getString("eafc_sign_status"))) {
                signedSize += 1;
            }
            // 未签收
            if (StringUtils.isEmpty(rowEntity.getString("eafc_sign_status"))
                || "0".equals(rowEntity.getString("eafc_sign_status"))) {
                unsignSize += 1;
            }
            if ("2".equals(rowEntity.getString("eafc_sign_status"))) {
                noNeedSignSize += 1;
            }
            if(!EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(rowEntity.getString("eafc_data_stauts"))) {
                unvolumedSize +=1;
            }
        }
        if (sign) {
            // Signing refuses a selection that has any row already at sign status "1".
            if (signedSize > 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择未签收的数据", "AbstractPreListPlugin_45","eafc-collect"));
                return;
            }
            // 包含非纸质数据给出提示
            if (nonePaperSize > 0) {
                // 转化为电子+纸质
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("sign_confirm_back", this);
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("存在", "AbstractPreListPlugin_46", "eafc-collect") + nonePaperSize
                            + ResManager.loadKDString("份电子文件，是否直接转化为电子+纸质存储形式文件，并进行签收",
                            "AbstractPreListPlugin_47", "eafc-collect"),
                        MessageBoxOptions.OKCancel, callBackListener);
                return;
            }
        } else {
            // Cancelling is refused when any row has an empty sign status, "0" or "2". It is also
            // refused when any row's data status is not VAR_2.
            if (unsignSize > 0 || noNeedSignSize > 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择已签收的数据", "AbstractPreListPlugin_48", "eafc-collect"));
                return;
            }
            if (unvolumedSize > 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("存在未拆卷数据，不能进行取消签收", "AbstractPreListPlugin_49", "eafc-collect"));
                return;
            }
        }
        // Signing reaches this line directly only when every row is already in entity status "2"
        // and none is signed.
        this.signUpdate(sign);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer acts, and the action depends on the callback id. Any other answer does
        // nothing beyond the base class.
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sign_confirm_back".equals(callBackId)
            && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.signUpdate(true);
        } else if ("deleteInvoice".equals(callBackId)
            && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            ListView listview = (ListView)this.getView();
            ListSelectedRowCollection rows = listview.getSelectedRows();
            List<Object> pkIds = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                pkIds.add(row.getPrimaryKeyValue());
            }
            Set<String> serialsNos = new HashSet<>();
            for (Object pkId : pkIds) {
                // Each selected invoice is loaded on its own, and missing ones are skipped. The
                // invoice type id picks an InputInvoiceTypeEnum, and its class gives the child
                // entity name.
                DynamicObject delObj = BusinessDataServiceHelper.loadSingle(pkId, "eafc_invoice");
                if (delObj != null) {
                    Long invoiceType = delObj.getDynamicObject("invoice_type").getLong("id");
                    Long arcOrg = delObj.getDynamicObject("eafc_arcorg").getLong("id");
                    String serialNo = delObj.getString("serial_no");
                    serialsNos.add(serialNo);
                    // 根据发票类型，获取 发票类型实体
                    InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(invoiceType);
                    String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
                    // 准备好子表删除条件
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    QFilter arcOrgFilter = new QFilter("eafc_arcorg", "=", arcOrg);
                    // The main record is deleted by primary key. Its child rows are deleted by the
                    // pair of serial_no and eafc_arcorg.
                    DeleteServiceHelper.delete(delObj.getDataEntityType(), new Object[] {pkId});
                    DeleteServiceHelper.delete(sonEntityName, new QFilter[] {serialNoFilter, arcOrgFilter});
                }
            }
            // Relation rows are deleted by invoice id for every selected key, including keys whose
            // invoice failed to load.
            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[] {new QFilter("eafc_invoiceid", "in", pkIds)});
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[] {new QFilter("eafc_invoiceid", "in", pkIds)});
            // 添加日志，方便追踪问题
            if (!serialsNos.isEmpty()) {
                logger.info("手动删除发票，流水号={}，操作人={}", serialsNos, RequestContext.get().getUserName());
            }
            // xbrl files are deleted by the serial numbers collected above.
            QFilter deleteFilter = new QFilter("serialno", "in", serialsNos);
            DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[] {deleteFilter});
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AbstractPreListPlugin_50",
                "eafc-collect"));
            // 刷新
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 标识签收/取消签收
     *
     * @param sign true:签收,false:取消签收
     */
    private void signUpdate(boolean sign) {
        // 选中进行标识签收/取消签收
        ListView listview = (ListView)this.getView();
        // The selection is re-read and reloaded with the list's entity type. Signing sets sign
        // status "1" and entity status "2". Cancelling sets only sign status "0" and leaves entity
        // status as it was.
        String entityTypeId = listview.getEntityTypeId();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据", "AbstractPreListPlugin_51", "eafc-collect"));
            return;
        }
        Object[] pkValues = rows.getPrimaryKeyValues();
        Object[] objs = BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType(entityTypeId));
        if (objs == null || objs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到数据", "AbstractPreListPlugin_39", "eafc-collect"));
            return;
        }
        List<DynamicObject> updatedObjs = new ArrayList<>(objs.length);
        for (Object obj : objs) {
            if (obj != null) {
                final DynamicObject updatedObj = (DynamicObject)obj;
                if (sign) {
                    // 转化为电子+纸质文件类型
                    updatedObj.set("eafc_sign_status", "1");
                    updatedObj.set("eafc_entity_status", "2");
                    logger.info("set eafc_entity_status:2,billId:{}", updatedObj.getString("id"));
                } else {
                    updatedObj.set("eafc_sign_status", "0");

                }
                updatedObjs.add(updatedObj);
            }
        }
        final OperationResult result = SaveServiceHelper.saveOperate(entityTypeId, updatedObjs.toArray(new DynamicObject[0]),
            OperateOption.create());
        if (result != null && !result.isSuccess() && result.getAllErrorOrValidateInfo() != null
            && !result.getAllErrorOrValidateInfo().isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("保存失败，", "AbstractPreListPlugin_40","eafc-collect")
                    + result.getAllErrorOrValidateInfo().get(0).getMessage());
            return;
        }
        if (sign) {
            this.getView().showSuccessNotification(ResManager.loadKDString("签收成功", "AbstractPreListPlugin_52", "eafc-collect"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消签收成功", "AbstractPreListPlugin_53", "eafc-collect"));
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 表单切换
     *
     * @param buVisible - 标识
     */
    protected void switchColumn(int buVisible, boolean isUpdateBind) {
        // Columns are matched by listFieldKey. Business columns get buVisible, archive columns get
        // 63 when buVisible is 0 and 0 otherwise, and config-hidden columns are set to 0 last, so
        // they stay hidden in either state.
        List<String> bussinessColumnList = getBussinessColumn();
        List<String> archiveColumnList = getArchiveColumn();
        List<String> hideColumnList = (List<String>) PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
        BillList billList = getControl("billlistap");
        // For example, buVisible 0 shows archive columns at 63, and buVisible 63 hides them.
        int arVisible = buVisible == 0 ? 63 : 0;
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        listFieldsControlColumns.stream().filter(item -> bussinessColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", buVisible));
        listFieldsControlColumns.stream().filter(item -> archiveColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", arVisible));
        listFieldsControlColumns.stream().filter(item -> hideColumnList.contains(item.get("listFieldKey"))).forEach(map -> map.put("visible", 0));
        // The settings are saved per user under the list-control key. A failure is only logged.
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
            // Only the toolbar path rebinds. afterCreateNewData passes false because the list
            // binds later anyway.
            billList.bindData(null);
        }
    }

    private void openAddForm(String busNum, Object id) {
        // 获取筛选条件所选的全宗数据
        Long arcOrgId = PageUtils.getViewFilterOrgId(this.getView());
        ListView listview = (ListView)this.getView();
        BusinessTypeConfig typeConfig = new BusinessTypeConfig();
        BusinessTypeDto businessTypeDto = typeConfig.getBusinessObjByBusNum(busNum);
        if (businessTypeDto == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法获取当前分类类型", "AbstractPreListPlugin_54", "eafc-collect"));
            return;
        }
        String entityTypeId = listview.getEntityTypeId();
        FormShowParameter bsp = null;
        // Invoice lists open a plain form and take pkValue from the focused row, not from id. All
        // other lists open a bill form with id as its primary key when one is given.
        if ("eafc_invoice".equals(entityTypeId)) {
            bsp = new FormShowParameter();
            Long pkValue = (Long)this.getFocusRowPkId();
            bsp.setCustomParam("pkValue", pkValue);
        } else {
            bsp = new BillShowParameter();
            if (null != id) {
                ((BillShowParameter)bsp).setPkId(id);
            }
        }
        bsp.setFormId(businessTypeDto.getLayoutFile());
        bsp.setHasRight(true);
        bsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityTypeId);
        bsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Status starts as add-new even when an id is given. The record check below switches to
        // view.
        bsp.setStatus(OperationStatus.ADDNEW);
        // 来源系统为移交接收时，以查看状态打开
        if (Objects.nonNull(id)) {
            // The record is loaded with the list's entity type. When its source system equals the
            // localized "移交接收" label, the form opens read-only.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityTypeId);
            if (Objects.nonNull(dynamicObject) && dynamicObject.containsProperty("eafc_source_system")) {
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                // 移交接收，不能更改
                if (ResManager.loadKDString("移交接收", "AbstractPreListPlugin_15", "eafc-collect").equals(sourceSystem)) {
                    bsp.setStatus(OperationStatus.VIEW);
                }
            }
        }
        bsp.setShowTitle(true);
        this.getView().showForm(bsp);

    }

    /**
     * 批量录入
     */
    private void openBatchAddForm() {
        // The list's bill form entity name is looked up as a value in EafcCollectConstant's entity
        // map, and its key is used as the business number. No match opens nothing, and if several
        // keys share the name, findAny picks one.
        ListView view = (ListView)this.getView();
        // 获取表单的编码
        String billFormId = view.getBillFormId();
        MainEntityType entity = MetadataUtil.getFormEntityType(billFormId);
        if (StringUtil.isNotEmpty(entity.getName())) {
            // 按实体名称反查业务类型编码
            Optional<String> optional = EafcCollectConstant.getEntityMap().entrySet().stream()
                .filter(item -> item.getValue().equals(entity.getName())).findAny().map(Map.Entry::getKey);
            optional.ifPresent(businessNumber -> openVoucherPreCollect(businessNumber));
        }

    }

    /**
     * 打开检测结果表单
     */
    private void openInspectResult() {
        // A modal list of eafc_four_inspect_result at 1100x800, with no filter and no callback.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("800");
        css.setWidth("1100");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setBillFormId("eafc_four_inspect_result");
        this.getView().showForm(showParameter);
    }

    public void openVoucherPreCollect(String businessNumber) {
        // 获取筛选条件所选的全宗数据
        Long arcOrgId = PageUtils.getViewFilterOrgId(this.getView());
        // 由业务类型编码获取业务类型的ID
        Long businessId = (Long)VolumeUtil.getBusinessIdByNumber(new String[] {businessNumber}).get(0);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        showParameter.setCustomParam("businessType", businessId);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY",
            EafcCollectConstant.getEntityMapByBusNum(businessNumber));
        showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
        showParameter.setFormId(PRE_COLLECT_FORM_ID);
        showParameter.setCloseCallBack(new CloseCallBack(this, PRE_COLLECT_FORM_ID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Flips the cached state. A cached "0" returns 63 and stores "63"; anything else returns 0 and
     * stores "0". Starting from the "63" that afterCreateNewData stores, the first eafc_switch
     * click hides business columns and the second shows them again.
     */
    private int getVisible() {
        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        int visible = StringUtils.equals(showOrHide, "0") ? 0b111111 : 0;
        showOrHide = Integer.toString(visible);
        this.getPageCache().put(SHOW_OR_HIDE, showOrHide);
        return visible;
    }

    /**
     * 获取需要默认显示的字段
     */
    protected abstract List<String> getBussinessColumn();

    /**
     * 获取默认不显示的字段
     */
    protected abstract List<String> getArchiveColumn();

    /**
     * Builds a new map on every call, pairing each of 16 pre-archive entity ids with a sort form
     * id. A caller changing the result does not affect later calls.
     */
    public static Map<String, String> getPreMap() {
        Map<String, String> preMap = Maps.newHashMap();
        preMap.put("eafc_voucher_pre", "eafc_voucher_sort_file");
        preMap.put("eafc_bill_pre", "eafc_bill_sort_file");
        preMap.put("eafc_bank_receipt_pre", "eafc_receipt_sort_file");
        preMap.put("eafc_invoice_pre", "eafc_invoice_sort");
        preMap.put("eafc_ledger_pre", "eafc_ledger_sort_file");
        preMap.put("eafc_subledger_pre", "eafc_subledger_sort_file");
        preMap.put("eafc_assetscard_pre", "eafc_assetscard_sort_file");
        preMap.put("eafc_journal_cash_pre", "eafc_cash_sort_file");
        preMap.put("eafc_journal_deposit_pre", "eafc_bank_sort_file");
        preMap.put("eafc_report_month_pre", "eafc_month_sort");
        preMap.put("eafc_report_quarter_pre", "eafc_quarter_sort");
        preMap.put("eafc_report_year_pre", "eafc_year_sort");
        preMap.put("eafc_report_half_year_pre", "eafc_half_year_sort_file");
        preMap.put("eafc_bank_reconciliat_pre", "eafc_reconciliation_sort");
        preMap.put("eafc_bank_statement_pre", "eafc_bank_statement_sort");
        preMap.put("eafc_tax_declaration_pre", "eafc_tax_declaration_sort");
        return preMap;
    }

    /**
     * 创建表字段设置
     */
    protected void createColumnSetting() {
        // Acts only when the control has no column settings. It builds them from the shown columns
        // in display order, numbering seq from 0.
        BillList billList = (BillList)this.getControl("billlistap");
        // 由控件获取列的设置信息
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<String> hideColumnList = (List<String>)PageUtils.getPageCacheSerOrElse(getView().getPageCache(),
            "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
        if (listFieldsControlColumns.size() == 0) {
            // 由模型获取列的信息
            List<Map<String, Object>> listColumns = new ArrayList<>(8);
            int i = 0;
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                // 列信息key值集
                Map<String, Object> listColumn = new HashMap<String, Object>();
                // 实体名称
                String entityName = column.getEntityName();
                column.getListFieldKey();
                // 设置key
                listColumn.put("class", column.getClass());
                listColumn.put("caption", column.getCaption().getLocaleValue());
                listColumn.put("listFieldKey", column.getListFieldKey());
                listColumn.put("textAlign", column.getTextAlign());
                // 列宽：
                listColumn.put("width", "");
                // Here the column's entity name, not its listFieldKey, is checked against the
                // lists. Business wins over archive, archive over config-hidden, and any other
                // column keeps its own visible value.
                if (this.getBussinessColumn().contains(entityName)) {
                    listColumn.put("visible", 63);
                } else if (this.getArchiveColumn().contains(entityName)) {
                    listColumn.put("visible", 0);
                } else if (hideColumnList.contains(entityName)) {
                    listColumn.put("visible", 0);
                } else {
                    int visible = column.getVisible();
                    listColumn.put("visible", visible);
                }
                listColumn.put("fixed", false);
                listColumn.put("seq", i++);
                listColumns.add(listColumn);
            }

            // The settings are saved for the current user first and then set on the control. An
            // exception while saving is logged, and in that case the control keeps no settings,
            // since both steps share the try.
            try {
                // 表头设置保存到用户配置
                String listFieldsControlKey = this.getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                        listFieldsControlKey, SerializationUtils.toJsonString(listColumns));
                }
                // 设置控件的列
                billList.setListFieldsControlColumns(listColumns);
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * 重新采集
     */
    private void reCollect() {
        // Every selected row must have inspect status VAR_0. Each row's source system must also be
        // the name of an enabled eafc_im_system record.
        final List<DynamicObject> selectedRows = this.getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "AbstractPreListPlugin_5", "eafc-collect"));
            return;
        }
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        final boolean exists = QueryServiceHelper.exists(entityId,
            new QFilter[] {new QFilter("id", "in",
                selectedRows.stream().map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList())),
                new QFilter("eafc_inspect_status", "!=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())});
        if (exists) {
            this.getView()
                .showMessage(ResManager.loadKDString("请选择检测状态为【检测不通过】的数据！", "AbstractPreListPlugin_64", "eafc-collect"));
            return;
        }
        // The enabled names are removed from the set of selected source systems. For example,
        // sources {A, 手工} with only A enabled leave {手工}, and the request is refused.
        Set<String> sourceSystems =
            selectedRows.stream().map(dynamicObject -> dynamicObject.getString("eafc_source_system")).collect(Collectors.toSet());
        Map<Object, DynamicObject> systemMap =
            BusinessDataServiceHelper.loadFromCache("eafc_im_system", "name", new QFilter[] {new QFilter("enable", "=", "1")});
        sourceSystems.removeAll(
            systemMap.values().stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
        if (!sourceSystems.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择从集成平台采集的数据", "AbstractPreListPlugin_55", "eafc-collect"));
            return;
        }
        // Selected ids are passed to ProjectService for re-execution. Progress is then followed in
        // the integration log the message names.
        ProjectService.getInstance()
            .reExecute(selectedRows.stream().map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList()));
        this.getView()
            .showSuccessNotification(
                ResManager.loadKDString(
                    "操作成功，请到系统设置->集成设置->方案执行日志页面中查看采集进度。", "AbstractPreListPlugin_56", "eafc-collect"));
    }

    /**
     * 重新四性检测
     */
    private void reCheck() {
        // 获取选中数据中的单据
        List<Object> fileIds = Arrays.asList(this.getSelectedRows().getPrimaryKeyValues());
        if (fileIds.isEmpty()) {
            QFilter fileFilter = new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())
                .and("eafc_arcorg", "is not null", null);
            fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
        }
        if (fileIds.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有重新四性检测数据！", "AbstractPreListPlugin_57", "eafc-collect"));
            return;
        }
        // The success message is shown before any work begins. The count is the number of ids
        // queued, not the number checked.
        this.getView().showSuccessNotification(
            ResManager.loadKDString("重新四性检测操作成功,共", "AbstractPreListPlugin_58", "eafc-collect") + fileIds.size()
                + ResManager.loadKDString("条凭证,操作将在后台执行！", "AbstractPreListPlugin_59", "eafc-collect"));
        // 使用多线程
        final List<Object> finalFileIds = fileIds;
        ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), new Runnable() {
            @Override
            public void run() {
                // The work runs on a thread pool with the request context. The ids go to
                // DataPagerExecHelper with page size 1000, and pageProvideList receives each
                // page's id list.
                DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(finalFileIds, 1000, new HashMap<String, Object>());
                dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(final List<Object> idList, Map<String, Object> params, final int start,
                        final int end) {
                        // Each page loads all fields of its base bills and splits them by whether
                        // the source system is the localized "手工" label. Online rows are sent with
                        // dataSource "1" and manual rows with "2", using the same JSON object
                        // overwritten between calls.
                        final JSONObject JsonParams = new JSONObject();
                        // 查询所有单据
                        final DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill",
                            EafcUtil.getAllFieldSql("eafc_base_bill"),
                            new QFilter[] {new QFilter("id", "in", idList)});
                        // 分为线上、线下两个集合
                        final List onlineFileList = Arrays.stream(fileList)
                            .filter(file -> !ResManager.loadKDString("手工", "AbstractPreListPlugin_24", "eafc-collect")
                                .equals(file.getString("eafc_source_system")))
                            .collect(Collectors.toList());
                        final List manualFileList = Arrays.stream(fileList)
                            .filter(file -> ResManager.loadKDString("手工", "AbstractPreListPlugin_24","eafc-collect")
                                .equals(file.getString("eafc_source_system")))
                            .collect(Collectors.toList());
                        // An exception in one page is logged and caught inside pageProvideList, so
                        // it does not leave the callback.
                        try {
                            if (!onlineFileList.isEmpty()) {
                                logger.info("四性检测在线项，条数：{}", onlineFileList.size());
                                JsonParams.put("dataSource", "1");
                                AbstractFourInspect.startHandleInspectWithParam(
                                    (DynamicObject[])onlineFileList.toArray(new DynamicObject[] {}),
                                    JsonParams);
                            }
                            if (!manualFileList.isEmpty()) {
                                logger.info("四性检测离线项，条数：{}", manualFileList.size());
                                JsonParams.put("dataSource", "2");
                                AbstractFourInspect.startHandleInspectWithParam(
                                    (DynamicObject[])manualFileList.toArray(new DynamicObject[] {}),
                                    JsonParams);
                            }
                        } catch (Exception e) {
                            logger.error("重新四性检测失败", e);
                        }
                    }
                });
                logger.info("结束重新四性检测");
            }
        });
    }

    /**
     * 引入关联关系
     *
     * @param billType 单据类型
     */
    private void importRelations(String billType) {
        // Opens the relations dialog with the entity type name. Its sync_import callback shows a
        // task message when "sync_relation" comes back.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_relations_dialog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("billType", billType);
        showParameter.setCloseCallBack(new CloseCallBack(this, "sync_import"));

        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        e.getSourceData();
        getModel().getDataEntity();
        super.afterImportData(e);
    }

    // 打开xbrl文件对话框
    public void showXbrlFileList(Long fileId) {
        // A modal list of eafc_xbrlfile filtered to this fileid, at 1200x800. Its callback id is
        // null, so closing it reaches only the final refresh in closedCallBack.
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_xbrlfile");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        // 设置过滤条件
        QFilter filter = new QFilter("fileid", "=", fileId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);

        this.getView().showForm(lsp);
    }
}
