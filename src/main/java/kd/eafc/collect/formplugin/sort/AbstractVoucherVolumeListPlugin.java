/*
 * Drives the list of voucher archive volumes: toolbar buttons, row operations, hyperlinks and
 * confirm or close callbacks for grouping, editing, registering, formal and reverse archiving,
 * boxing, printing, removing from storage, splitting volumes and building or deleting archived
 * lists. Most lifecycle events go first to a fresh VoucherTidyDyFormChildrenHandle, whose getIsRun
 * tells whether the list is embedded in the sorting form; setFilter can also defer to
 * ShelfOnOffFormChildrenHandle. Multi-step actions are split across beforeDoOperation (validate,
 * ask, cancel), confirmCallBack or closedCallBack (act on the answer) and afterDoOperation.
 * Page-cache keys carry state between those steps, such as the reverse-archive pass flag and the
 * volume IDs to skip. Subclasses supply the volume bill form ID and the input form type.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.service.CanArchivedService;
import kd.eafc.collect.servicehelper.CanArchivedFactory;
import kd.eafc.collect.servicehelper.FormalArchiveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.handle.ShelfOnOffFormChildrenHandle;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 凭证类档案选卷列表界面插件
 */
public abstract class AbstractVoucherVolumeListPlugin extends AbstractCommonListPlugin
                                                      implements BeforePackageDataListener, AfterBindDataListener {
    private static final Log log = LogFactory.getLog(AbstractVoucherVolumeListPlugin.class);
    /**
     * 卷列表tab打开标识
     */
    protected static final String VOLUME_LIST_OPEN_TAB = "VOLUME_LIST_OPEN_TAB";
    /**
     * 卷处理卷关闭标识
     */
    protected static final String VOLUME_DEAL_CLOSE_TAB = "VOLUME_DEAL_CLOSE_TAB";
    
    /**
     * 登记归档表单关闭标识
     */
    protected static final String RS_FORM_CLOSE_TAB = "RS_FORM_CLOSE_TAB";
    
    /**
     * 菜单过滤业务类型
     */
    public static final String MENU_FILTER_BUSINESS = "MENU_FILTER_BUSINESS";
    /**
     * Serves both as the form ID of the box editor and as the close-callback action ID of the box
     * forms. closedCallBack can therefore match it directly and refresh the list once either box
     * form closes.
     */
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";
    /**
     * Confirm ID set by confirmDelete for both of its prompts. A Yes answer in confirmCallBack
     * runs the platform delete operation on the selected volumes.
     */
    private static final String DELETE_VOLUME_CALLBACK_ID = "DELETE_VOLUME_CALLBACK_ID";
    private static final String CONFIRM_DELETE_ARCHIVE_CACHE = "CONFIRM_DELETE_ARCHIVE_CACHE";
    /**
     * Handled in confirmCallBack, where a Yes answer runs doReverseArchive.
     */
    private static final String REVERSE_ARCHIVE_CALLBACK_ID = "REVERSE_ARCHIVE_CALLBACK_ID";

    /**
     * 生成清册确认回调ID
     */
    private static final String SAVE_LIST_CALLBACK_ID = "SAVE_LIST_CALLBACK_ID";

    /**
     * 删除清册确认回调ID
     */
    private static final String DELETE_LIST_CALLBACK_ID = "DELETE_LIST_CALLBACK_ID";

    /**
     * 用于存储需要跳过的卷ID（逗号分隔）
     */
    private static final String SKIP_VOLUME_IDS_CACHE = "skipVolumeIds";
    
    /**
     * Page-cache flag that doReverseArchive sets to "true" just before it re-invokes
     * reverse_archive. The second pass through beforeDoOperation sees the flag, resets it to
     * "false" and lets the operation run instead of opening the dialog again.
     */
    private static final String CONFIRM_REVERSE_ARCHIVE_CACHE = "CONFIRM_REVERSE_ARCHIVE_CACHE";
    
    
    /**
     * Callback ID of the archive confirmation shown in afterDoOperation. confirmCallBack re-reads
     * the formal-archive config on Yes to choose between quick archive and a formal archive
     * application.
     */
    private static final String TO_QUICK_ARCHIVE_QES_CALLBACK = "TO_QUICK_ARCHIVE_QES_CALLBACK";
    
    /**
     * Callback ID of the OK-only failure box built by showCantArchiveInfo.
     */
    private static final String TO_QUICK_ARCHIVE_ERROR_CALLBACK = "TO_QUICK_ARCHIVE_ERROR_CALLBACK";
    
    /**
     * System config key read by doReverseArchive. When it is off, the platform reverse_archive
     * operation runs. When it is on, a formal archive application of type "reverseArchive" is
     * created instead.
     */
    public static final String EAFC_REVERSE_ARCHIVE = "eafc_reverse_archive";
    /**
     * Form ID of the modal reverse-archive dialog opened by showVolumeReverseForm. Its return data
     * "yes" lets closedCallBack continue.
     */
    private static final String REVERSE_DIALOG = "eafc_reverse_dialog";
    private static final String CLOSE_CALLBACK_VOLUME_REVERSE = "CLOSE_CALLBACK_VOLUME_REVERSE";
    /**
     * Dimension type passed to PermissionServiceHelper.checkPermission in checkReversePermission.
     */
    private static final String DIM_TYPE = "eafc_arc_org";
    

    /**
     * Passes the view to the static setView of VoucherTidyDyFormChildrenHandle as well as to the
     * superclass, so the handle's static entry points act on this list's view.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        VoucherTidyDyFormChildrenHandle.setView(formView);
    }

    /**
     * @description 单据级预处理事件，子界面界面标题显示
     * @history
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        VoucherTidyDyFormChildrenHandle.preOpenForm(e);
        // When the list is opened from a menu that carries a business type number, that type's
        // name is looked up and the caption becomes "整理案卷-" plus the name. A blank parameter or a
        // number with no matching row leaves the caption unchanged.
        String filterBusiness = (String)e.getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        if (StringUtil.isNotBlank(filterBusiness)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_business_type", "name",
                new QFilter("number", "=", filterBusiness).toArray());
            if (!query.isEmpty()) {
                e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("整理案卷-", "AbstractVoucherVolumeListPlugin_0", "eafc-collect")
                        + query.get(0).getString("name"));
            }
        }
    }

    /**
     * @description 单据级绑定数据前事件，重要显示过滤方法
     * @history
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The helper is built over the "TIDY_MENU" tree. It maps the unique ID passed by the
        // sorting form to a DTO that holds the tab key and the business number used below.
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[] {"TIDY_MENU"});

        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.beforeBindData(e);
        // Everything in this branch runs only when the handle reports that the list is hosted by
        // the sorting form. Otherwise the else branch trims buttons for the shelf on/off parent.
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            // 分拣+状态
            String uniqueId = (String)this.getView()
                .getFormShowParameter()
                .getShowParameter()
                .getCustomParam("FILTER_UNIQUE_ID_CACHE");
            PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE",
                Collections.singletonList("eafc_volume_stauts"));

            TidyMenuTreeCategoryDto enumByName = helper.getTidyMenuTreeTipEnumByName(uniqueId);
            String tabKey = enumByName.getTabKey();
            // The status column is always hidden. The list-generated column is hidden too unless
            // the tab is eafc_tabpageap3. For example, tab eafc_tabpageap2 hides both columns and
            // the eafc_ifgen_list control. This list overwrites the singleton written to the same
            // cache key just above.
            List<String> hideColumnList = new ArrayList<>();
            hideColumnList.add("eafc_volume_stauts");
            if (!"eafc_tabpageap3".equals(tabKey)) {
                hideColumnList.add("eafc_ifgen_list");
                this.getView().setVisible(false, "eafc_ifgen_list");
            }
            PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE",
                    hideColumnList);
            // 纸质管理模式为2时，隐藏“新装盒”和“解绑盒”按钮
            String filterBusiness = enumByName.getBusNum();
            // The paper management mode is resolved from the business number of the tab. Mode "2"
            // hides the new-box and unbind buttons here and the box number column in the loop
            // below.
            String paperManageMode = CategoryManagerHelper.getPaperManageMode(filterBusiness);
            if ("2".equals(paperManageMode)) {
                this.getView().setVisible(Boolean.FALSE, "eafc_load_new_box", "eafc_unbind_box");
            }

            // True when there is no parent view or it has no show parameter. It guards the formId
            // lookup that follows, so a list opened standalone keeps its buttons.
            boolean isHaveOneNull = Objects.isNull(getView().getParentView())
                || Objects.isNull(getView().getParentView().getFormShowParameter());
            // 分拣界面隐藏“装入盒”和“移除库房”按钮
            if (!isHaveOneNull
                && "eafc_voucher_tidy_dy_form".equals(getView().getParentView().getFormShowParameter().getFormId())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_load_new_box", "eafc_remove_storage"});
            }
            // 纸质管理模式为2时隐藏盒号列
            BillList billList = this.getView().getControl("billlistap");
            billList.getListFieldsControlColumns();
            // Walks only the columns currently shown. The box number column is hidden by
            // setVisible(0) when the paper mode is "2"; other columns are never touched.
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                String fieldName = column.getListFieldKey();
                if ("2".equals(paperManageMode)) {
                    if ("eafc_boxnumber".equals(fieldName)) {
                        column.setVisible(0);
                    }
                }
            }
            // 按清册生成方式决定是否显示生成归档清册按钮
            Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeIdByNumber(filterBusiness);
            DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();
            String custodyType = detailListSaveHelper.getArchivedGenerateType(businessTypeId);
            if ("2".equals(custodyType) || "0".equals(custodyType) || StringUtil.isBlank(custodyType)) {
                this.getView().setVisible(Boolean.FALSE, "eafc_save_archivelist");
            }
        } else if ("eafc_shelf_on_off".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            // 盒上下架不需要的按钮
            this.getView().setVisible(Boolean.FALSE, "eafc_quick_archive_qes", "eafc_print_box_cover",
                "eafc_bar_reverse_archive", "eafc_confirm_delete", "fpy_print_volume", "eafc_save_archivelist", "eafc_re_check");
        }
    }

    @SuppressWarnings("unused")
    private DynamicObject getBusinessType(String busNumber) {
        QFilter qFilter = new QFilter("number", "=", busNumber);
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
            EafcUtil.getAllFieldSql("eafc_business_type"), qFilter.toArray());
    }

    /**
     * @description 单据级绑定数据后事件
     * @history
     */
    @Override
    public void afterBindData(EventObject evt) {
        // Forwards the form-level after-bind event to a new handle. The list control's own
        // after-bind event goes to the AfterBindDataEvent overload further down.
        super.afterBindData(evt);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterBindData(evt);
    }

    /**
     * @description 单据级注册监听事件,关联逻辑处理主入口
     * @history
     */
    @Override
    public void registerListener(EventObject e) {
        // Forwards listener registration to a new handle so the sorting form's controls get their
        // listeners as well.
        super.registerListener(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.registerListener(e);
    }

    /**
     * @description 单据级工具栏事件监听
     * @history
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The handle sees every toolbar click first. The branches below then act on the keys this
        // list owns; the box, formal-archive and storage keys fall through to afterDoOperation.
        super.itemClick(evt);
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.itemClick(evt);

        String key = evt.getItemKey();
        String filterBusiness = (String)this.getView().getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        // 单据级工具栏事件监听
        if ("eafc_volume".equals(key)) {
            // Grouping needs exactly one selected row. No selection or more than one shows a tip
            // and stops; otherwise showVolumeForm opens the volume detail tab.
            ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择数据再组卷!", "AbstractVoucherVolumeListPlugin_1", "eafc-collect"));
                return;
            } else if (selectedRows.size() > 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("只能编辑一个卷!", "AbstractVoucherVolumeListPlugin_2", "eafc-collect"));
                return;
            } else {
                this.showVolumeForm(selectedRows);
            }
        } else if ("eafc_add".equals(key)) {
            // Opens the subclass volume form as a 1366x768 modal in add mode. It passes the
            // list-add input type and the menu business number, and its close callback
            // VOLUME_LIST_OPEN_TAB refreshes the list.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(getVolumeFormId());
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_list_add");
            billShowParameter.setCustomParam("PARAMS_INPUTBUSINESS", filterBusiness);
            // 宽高设置
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_LIST_OPEN_TAB));
            this.getView().showForm(billShowParameter);
        } else if ("eafc_edit".equals(key)) {
            // Editing also needs exactly one row. The primary key is cast to Long and
            // openVoucherVolume re-checks the volume status before opening it.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要编辑的数据", "AbstractVoucherVolumeListPlugin_3", "eafc-collect"));
                return;
            } else if (selectedRows.size() > 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条数据进行编辑", "AbstractVoucherVolumeListPlugin_4", "eafc-collect"));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long id = (Long)listSelectedRow.getPrimaryKeyValue();
            this.openVoucherVolume(id, OperationStatus.EDIT);
        } else if ("eafc_archive".equals(key)) {
            // Type 1 means registration, so showRsProcessForm runs the full registration checks.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            this.showRsProcessForm(selectedRows, 1);
        } else if ("eafc_load_new_box".equals(key) || "eafc_load_specified_box".equals(key)
            || "eafc_unbind_box".equals(key)) {
            // 装盒相关按钮在操作后处理
            return;
        } else if ("eafc_print_box_cover".equals(key)) {
            // 打印盒封皮
            printVolumeBox("eafc_volume_prt");
        } else if ("eafc_print_box_ridge".equals(key)) {
            // 打印盒脊
            printVolumeBox("eafc_volume_ridge_prt");
        } else if ("eafc_quick_archive_qes".equals(key)) {
            // 正式归档在操作后处理
        } else if ("eafc_remove_storage".equals(key)) {
            // 移除库房在操作后处理
        }
    }

    /**
     * 展示不能正式归档档案信息
     * 
     * @param volumeIds 案卷ID集合
     * @param result 归档数据集合
     * @return void
     */
    protected void showCantArchiveInfo(List<Object> volumeIds, JSONArray result) {
        // Volume numbers and names are queried for the IDs sent to the archive check. Each result
        // item is then matched back to a volume by its 1-based "seq".
        StringBuilder info = new StringBuilder();
        DynamicObjectCollection queryVolumeObjs =
            QueryServiceHelper.query("eafc_volume", "eafc_eafc_volume,eafc_volume_name", new QFilter[] {
                new QFilter("id", "in", volumeIds)});
        StringBuilder infoItemsSb = new StringBuilder();
        result.forEach(resultItem -> {
            JSONObject resultItemObj = (JSONObject)resultItem;
            // "seq" is 1-based, so an item with seq 2 picks queryVolumeObjs.get(1). Items whose
            // seq is below 1 or beyond the number of queried rows are skipped silently.
            Integer index = resultItemObj.getInteger("seq") - 1;
            if (index >= 0 && queryVolumeObjs.size() > index) {
                DynamicObject volumeObj = queryVolumeObjs.get(index);
                String volumeNo = volumeObj.getString("eafc_eafc_volume");
                String volumeName = volumeObj.getString("eafc_volume_name");
                String errorMsg = resultItemObj.getString("errorMsg");
                // Each line reads "<volume number>_<name>，<error message>；" and ends with a
                // newline. The lines form the detail text under the fixed headline.
                infoItemsSb.append(volumeNo).append("_").append(volumeName).append("，").append(errorMsg).append("；")
                    .append("\n");
            }
        });
        info.append(
            ResManager.loadKDString("很抱歉！ 以下数据无法正式归档，请先从来源系统重新执行归档操作或重新选择归档数据！",  "AbstractVoucherVolumeListPlugin_9", "eafc-collect"));
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_ERROR_CALLBACK, this);
        // Shows a Fail box with only an OK button. The headline asks the user to re-archive from
        // the source system, and the per-volume reasons appear as details.
        this.getView().showConfirm(info.toString(), infoItemsSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Fail,
            callBackListener);
    }

    /**
     * 移除案卷库房
     * 
     * @param rows 选择案卷数据
     */
    private void removeStorage(ListSelectedRowCollection rows) {
        // An empty selection only shows a tip. Nothing is loaded or changed.
        if (rows.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请勾选需要移除库房的数据", "AbstractVoucherVolumeListPlugin_10", "eafc-collect"));
            return;
        }

        // Primary keys are parsed through toString into Long, so keys of any numeric type become a
        // list of Long IDs for the filters below.
        List<Long> volumeIds =
            Arrays.stream(rows.getPrimaryKeyValues()).map(item -> Long.parseLong(item.toString())).collect(Collectors.toList());

        // 重置卷内文件的实体状态
        QFilter qFilterBill = new QFilter("eafc_volume_relationid", "in", volumeIds);
        // Every base bill filed in the selected volumes is loaded and its entity status is reset
        // to VAR_1. The bills are persisted through VolumeUtil.syncBaseBillData rather than a
        // plain save.
        DynamicObject[] volumeBills = BusinessDataServiceHelper.load("eafc_base_bill",
            "id,eafc_entity_status,id,eafc_data_stauts,eafc_file_status,eafc_file_code,"
                + "eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,"
                + "eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
            new QFilter[] {qFilterBill});
        Arrays.stream(volumeBills).forEach(item -> {
            item.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
        });
        log.info("set eafc_entity_status:1,volumeId:{}", volumeIds);
        VolumeUtil.syncBaseBillData(volumeBills);

        QFilter qFilterVolume = new QFilter("id", "in", volumeIds);
        // The volumes themselves get entity status VAR_1 and are saved with update. This runs
        // after the bills, so the bills are updated even if the volume save fails.
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
            "id,eafc_eafc_eafc_entity_status,eafc_box,eafc_arcorg,eafc_eafc_book_type,eafc_eafc_business,eafc_eafc_volume,eafc_volume_name",
            new QFilter[] {qFilterVolume});
        Arrays.stream(volumes).forEach(volume -> {
            volume.set("eafc_eafc_eafc_entity_status", EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue());
        });
        SaveServiceHelper.update(volumes);

        // Writes a storage-removal log for each updated volume with type "1". It runs before the
        // refresh and the success notice.
        PaperDocLogSaveHelper.batchSaveLogByRemoveStoreroom(volumes, "1");

        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("移除成功","AbstractVoucherVolumeListPlugin_11","eafc-collect"));
    }


    /**
     * Registers this plugin on billlistap as both the before-package-data and the after-bind-data
     * listener. Without this, beforePackageData and afterBindData(AfterBindDataEvent) would not be
     * called for the grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.initialize();
        BillList billlistap = (BillList)this.getControl("billlistap");
        billlistap.addBeforePackageDataListener(this);
        billlistap.addAfterBindDataListener(this);
    }

    /**
     * The handles are tried in order and the first one that claims the form sets the filter and
     * returns. Only a standalone menu list reaches the business filter at the end.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        if (VoucherTidyDyFormChildrenHandle.getIsRun(this.getView().getFormShowParameter())) {
            VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
                this.getView(), this.getModel());
            voucherTidyDyFormChildrenHandle.setFilter(e);
            return;
        }

        if (ShelfOnOffFormChildrenHandle.getIsRun(this.getView().getFormShowParameter())) {
            ShelfOnOffFormChildrenHandle shelfOnOffFormChildrenHandle = new ShelfOnOffFormChildrenHandle(this.getView(),
                this.getModel());
            shelfOnOffFormChildrenHandle.setFilter(e);
            return;
        }

        String filterBusiness = (String)this.getView().getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        if (StringUtil.isNotBlank(filterBusiness)) {
            // Restricts rows to the menu's business type number and excludes volume status "8". A
            // blank parameter adds no filter at all.
            e.addCustomQFilter(new QFilter("eafc_eafc_business.number", "=", filterBusiness)
                .and("eafc_volume_stauts", "not in", Collections.singletonList("8")));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterCreateNewData(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(
            this.getView(), this.getModel());

        voucherTidyDyFormChildrenHandle.filterContainerSearchClick(args);
    }

    @Override
    protected void reload() {
        super.reload();
    }

    /**
     * @description 展示登记归档处理表单
     * @history
     */
    protected void showRsProcessForm(ListSelectedRowCollection selectedRows, int type) {
        // checkRsProcess shows its own tip and returns an empty list on failure, so an empty
        // result just stops here.
        List<Object> volumeIds = checkRsProcess(selectedRows, type);
        if (CollectionUtils.isEmpty(volumeIds)) {
            return;
        }

        // IDS carries every base bill filed in the selected volumes, and VOLUME_IDS carries the
        // volumes. Both go to the eafc_rs_process form.
        QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[] {qFilter});
        List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        FormShowParameter fsp = new FormShowParameter();
        // Only the first selected volume is read, and only for its record key. In view mode (type
        // 2) a non-zero eafc_record_pk is passed as rsId so the form opens the existing record.
        DynamicObject volumeObj =
            BusinessDataServiceHelper.loadSingle(volumeIds.get(0), "eafc_volume", "eafc_record_pk");
        if (2 == type) {
            long recordPk = volumeObj.getLong("eafc_record_pk");
            if (recordPk != 0) {
                fsp.setCustomParam("rsId", recordPk);
            }
        }
        fsp.setCustomParam("IDS", ids);
        fsp.setCustomParam("VOLUME_IDS", volumeIds);
        fsp.setCustomParam("RECORD_TYPE", "RECORD_TYPE_VOLUME");
        fsp.setFormId("eafc_rs_process");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The registration form is modal. Its close callback RS_FORM_CLOSE_TAB refreshes the list
        // so the new statuses show.
        fsp.setCloseCallBack(new CloseCallBack(this, RS_FORM_CLOSE_TAB));
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);

        // 同步父页面
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 登记归档校验
     * 
     * @param selectedRows
     * @param type 1:登记归档 其他：查看登记归档
     * @return 校验通过的案卷ID，不通过返回空集合
     */
    private List<Object> checkRsProcess(ListSelectedRowCollection selectedRows, int type) {
        // Every failure returns a new empty list after showing a tip. Callers test emptiness,
        // never null, to decide whether to stop.
        List<Object> nullRet = new ArrayList<>();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择要登记归档的数据","AbstractVoucherVolumeListPlugin_12","eafc-collect"));
            return nullRet;
        }
        // Primary keys are kept as raw objects. The cast to Long below means the list's primary
        // keys must be Long values.
        List<Object> volumeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors
            .toList());

        // Registration (type 1) runs three checks in order and stops at the first failure: any
        // empty volume, any volume whose status is not "2" (pending archive), and any filed bill
        // with inspect status VAR_0. Every other type only requires status "3".
        if (1 == type) {
            // 选择的案卷存在空卷不可登记归档
            for (Object volumeId : volumeIds) {
                if (VolumeUtil.isEmptyVolume((Long)volumeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择案卷存在空卷,不可登记归档", "AbstractVoucherVolumeListPlugin_13", "eafc-collect"));
                    return nullRet;
                }
            }
            
            // 存在不是待归档状态的案卷
            String[] filterVolumeStatus = new String[] {"2"};
            // Uses a single exists query with "not in", so one out-of-state volume among many is
            // enough to reject the whole selection.
            if (ORM.create().exists("eafc_volume",
                new QFilter("id", "in", volumeIds).and("eafc_volume_stauts",
                    "not in", filterVolumeStatus).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待归档的案卷进行登记归档", "AbstractVoucherVolumeListPlugin_14", "eafc-collect"));
                return nullRet;
            }
            
            // 判断案卷内文件的检测结果
            if (QueryServiceHelper.exists("eafc_base_bill", new QFilter(
                    "eafc_volume_relationid", "in", volumeIds)
                .and("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())
                .toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractVoucherVolumeListPlugin_44", "eafc-collect"));
                return nullRet;
            }
        } else {
            String[] filterVolumeStatus = new String[] {"3"};
            // Viewing a registration requires every selected volume to be in status "3", which the
            // message describes as in-archiving; otherwise an error notification is shown.
            if (ORM.create().exists("eafc_volume",
                new QFilter("id", "in", volumeIds).and("eafc_volume_stauts",
                    "not in", filterVolumeStatus).toArray())) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在不是归档中状态的案卷", "AbstractVoucherVolumeListPlugin_15", "eafc-collect"));
                return nullRet;
            }
        }

        StringBuffer errorBuffer = new StringBuffer();

        return volumeIds;
    }

    /**
     * @description 按钮点击后处理
     * @history
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // These branches run after the platform operation has completed, so buttons that were left
        // to fall through in itemClick are acted on here.
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        // Reverse and quick archive run as platform operations, so this step only refreshes the
        // list to show the new statuses.
        if ("reverse_archive".equals(optKey)) {

            PageUtils.refreshList((IListView)this.getView());
        } else if ("quick_volume_archive".equals(optKey)) {
            PageUtils.refreshList((IListView)this.getView());
        } else if ("eafc_load_specified_box".equals(optKey)) {
            // 装入指定盒
            volumeLoadingBox("specified");
        } else if ("eafc_unbind_box".equals(optKey)) {
            // 解绑盒
            volumeUnbindBox();
        } else if ("eafc_on_box_volume".equals(optKey)) {
            // 装入新盒
            volumeLoadingBox("new");
        } else if ("eafc_remove_storage".equals(optKey)) {
            // 移除库房
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Storage removal uses the current selection. removeStorage checks for emptiness
            // itself.
            this.removeStorage(selectedRows);
        } else if ("eafc_quick_archive_qes".equals(optKey)) {
            // 正式归档
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Formal archiving reuses the registration checks (type 1), so every volume must be
            // pending, non-empty and free of failed inspections.
            List<Object> volumeIds = checkRsProcess(selectedRows, 1);
            if (volumeIds.isEmpty()) {
                return;
            }
            // When system config eafc_archive_check is on, an external archive-check service is
            // asked first. A null result means the call failed. A non-empty array lists volumes
            // that may not be archived and goes to showCantArchiveInfo. Only an empty array lets
            // the flow continue.
            if (ConfigHelper.getSysConfig("eafc_archive_check")) {
                CanArchivedService canArchivedService =
                    (CanArchivedService)CanArchivedFactory.getService("EAS");
                JSONArray result = canArchivedService.isCanArchived(volumeIds);
                if (null == result) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请求是否允许正式归档接口失败，请检查接口配置或者重试", "AbstractVoucherVolumeListPlugin_5", "eafc-collect"));
                    return;
                } else if (result.size() > 0) {
                    showCantArchiveInfo(volumeIds, result);
                    return;
                }
            }

            // Both prompts use the same callback ID, and confirmCallBack reads
            // fpy_eafc_formal_archive again to pick the route. For example, with three volumes and
            // the config off the text reads "已选择3份案卷，是否确认归档？".
            if (!ConfigHelper.getSysConfig("fpy_eafc_formal_archive")) {
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
                this.getView().showConfirm(
                    ResManager.loadKDString("已选择", "AbstractVoucherVolumeListPlugin_6", "eafc-collect") + volumeIds.size() + ResManager.loadKDString("份案卷，是否确认归档？", "AbstractVoucherVolumeListPlugin_7", "eafc-collect"),
                    MessageBoxOptions.YesNo, callBackListener);
            } else {
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
                this.getView().showConfirm(
                    ResManager.loadKDString("已选择", "AbstractVoucherVolumeListPlugin_6", "eafc-collect") + volumeIds.size() + ResManager.loadKDString(
                        "条数据进行归档，确认后系统将按照归档组织，机构问题，分类维度自动生成正式归档申请，请在【收集整理-正式归档处理-正式归档申请】中进行审核！",
                        "AbstractVoucherVolumeListPlugin_8", "eafc-collect"),
                    MessageBoxOptions.YesNo, callBackListener);
            }
        } else if ("eafc_re_check".equals(optKey)) {
            // 归档检测
            doArchiveRecheck();
        }
    }

    /**
     * 归档检测（批量刷新）- 异步执行
     * <p>
     * 对选中的案卷异步执行归档检测，检测通过且状态为"存在异常"的案卷流转为"待归档"。
     * 先给出成功提示，检测逻辑在后台线程中处理。
     * </p>
     */
    private void doArchiveRecheck() {
        // An empty selection shows the registration tip and stops before any load.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要登记归档的数据",
                    "AbstractVoucherVolumeListPlugin_12", "eafc-collect"));
            return;
        }

        // Copies the primary keys into an array because the load overload used below takes an
        // Object array plus the entity type.
        Object[] recheckIds = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            recheckIds[i] = selectedRows.get(i).getPrimaryKeyValue();
        }

        // Full volume objects are loaded on the request thread, and the background task captures
        // them. A selection whose rows no longer exist yields no objects and stops with the same
        // tip.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(recheckIds,
                EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (volumes == null || volumes.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要登记归档的数据",
                    "AbstractVoucherVolumeListPlugin_12", "eafc-collect"));
            return;
        }

        final int total = volumes.length;

        // 异步执行检测
        ThreadPools.executeOnceIncludeRequestContext("eafc_archive_recheck_volume", () -> {
            try {
                JSONObject param = new JSONObject();
                param.put("inspectIds", String.join(",", InspectDealOperateEnum.GD3_4_0.getInspectItem(), InspectDealOperateEnum.GD2_11_0.getInspectItem()));
                AbstractFourInspect.startHandleInspectWithParam(volumes, param);
                log.info("归档检测：案卷批量检测完成，数量={}", total);
                // 检测通过的案卷恢复为"待归档"
                recoverVolumeStatusIfPass(volumes);
            } catch (Exception e) {
                log.error("归档检测：案卷批量检测异常", e);
            }
        });

        // The success notice and the list refresh come right after the task is queued, without
        // waiting. Results appear only on a later refresh.
        this.getView().showSuccessNotification(ResManager.loadKDString(
                "已发起归档检测，请稍后刷新列表查看检测结果。", "AbstractVoucherVolumeListPlugin_46", "eafc-collect"));
        PageUtils.refreshList((IListView) this.getView());
    }

    /**
     * 归档检测通过后，将 eafc_eafc_check_status == '1' 且状态为"存在异常"(7) 的案卷
     * 回归为"待归档"(2)
     *
     * @param volumes 参与检测的案卷实体
     */
    private void recoverVolumeStatusIfPass(DynamicObject[] volumes) {
        // Collects only the volumes whose eafc_eafc_check_status is "1" and whose status is VAR_7
        // (exception). They move to VAR_2 (pending). Other volumes are left as loaded and are not
        // saved.
        java.util.List<DynamicObject> needUpdate = new java.util.ArrayList<>();
        for (DynamicObject volume : volumes) {
            if ("1".equals(volume.getString("eafc_eafc_check_status")) && EafcVolumeConstant.VolumeStauts.VAR_7.getValue().equals(volume.getString("eafc_volume_stauts"))) {
                volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
                needUpdate.add(volume);
            }
        }
        // Saves nothing when no volume qualifies, so a failed inspection leaves the statuses
        // untouched.
        if (!needUpdate.isEmpty()) {
            SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[0]));
            log.info("归档检测：{} 条案卷状态从'存在异常'流转为'待归档'", needUpdate.size());
        }
    }

    private String createArchivedListTask(Object[] pkValues) {
        // The business type is read from the first volume only. It is used for the whole batch
        // passed in pkValues.
        DynamicObject[] volumes =
            BusinessDataServiceHelper.load("eafc_volume", "eafc_eafc_business",
                new QFilter[] {new QFilter("id", "=", pkValues[0])});

        // 构建任务参数
        Map<String, Object> taskParams = new HashMap<>();
        // Task parameters are the volume IDs, the volume aggregation level and the business type
        // ID, which the TransferArchivedListTask class receives.
        taskParams.put("volumeIds", pkValues);
        taskParams.put("aggreration_level", ManagementStandard.AGGREG_LEVEL_BY_VOLUME);
        taskParams.put("businessTypeId",
            volumes[0].getDynamicObject("eafc_eafc_business").getLong("id"));

        // 创建实时任务
        RequestContext context = RequestContext.get();
        // Builds a realtime, concurrently runnable job under app "ecollect", run as the current
        // user and org. The user ID string is parsed to long. The dispatch result is returned as
        // the task ID, and callers show success only when it is non-empty.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setAppId("ecollect");
        jobInfo.setNumber("eafc_archived_list_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.collect.task.TransferArchivedListTask");
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * @description 展示卷处理明细表单
     * @history
     */
    protected void showVolumeForm(ListSelectedRowCollection selectedRows) {
        // Primary keys are cast to Long. Only the first ID decides whether a tab is already open,
        // but all IDs are passed on to the new form.
        List<Long> rsIds =
            selectedRows.stream().map(v -> (Long)v.getPrimaryKeyValue()).collect(Collectors.toList());
        String[] filterVolumeStatus =
            new String[] {"1", "2", "7"};
        QueryServiceHelper.exists("eafc_volume",
            new QFilter("id", "in", rsIds)
                .and("eafc_volume_stauts", "in", filterVolumeStatus).toArray());

        // 判断卷处理表单是不是打开过
        String volumeId = rsIds.get(0) + "";

        IFormView thisView = this.getView();
        IFormView parentView = thisView.getParentView();
        // Only when the parent is the eafc_collect_apphome page are its main tab pages scanned.
        // Each page's child view is fetched by the tab key, and its page cache is compared under
        // FORM_DEAL_VOLUME_ID with the first volume ID. A match returns without opening a second
        // tab for the same volume.
        if (parentView != null && "eafc_collect_apphome".equals(parentView.getEntityId())) {
            Tab submaintab = parentView.getControl("_submaintab_");
            List<Control> tabContList = submaintab.getItems();
            for (Control tabCont : tabContList) {
                TabPage tabPage = (TabPage)tabCont;
                String key = tabCont.getKey();
                IFormView view = thisView.getView(key);
                if (view != null) {
                    String tmpVolumeId = view.getPageCache().get("FORM_DEAL_VOLUME_ID");
                    String tmpPageName = view.getPageCache().get("FORM_DEAL_PAGE_NAME");
                    if (StringUtil.equals(volumeId, tmpVolumeId)) {
                        String currentTab = submaintab.getCurrentTab();
                        return;
                    }
                }
            }
        }

        // Reloads the selected volumes for name and business. If none are found, nothing opens.
        DynamicObject[] volumeDyObjs =
            BusinessDataServiceHelper.load("eafc_volume",
                "id,eafc_volume_name,eafc_eafc_business",
                new QFilter("id", "in", rsIds).toArray());
        if (volumeDyObjs == null || volumeDyObjs.length == 0) {
            return;
        }
        DynamicObject volumeDyObj = volumeDyObjs[0];
        // 没打开过案卷处理明细表单
        String volumeName = volumeDyObj.getString("eafc_volume_name");
        // A non-blank volume name is cached under FORM_DEAL_PAGE_NAME on this list's page and
        // becomes the caption. A blank name falls back to the caption "组卷" and is not cached.
        if (StringUtils.isNotBlank(volumeName)) {
            this.getView().getPageCache().put("FORM_DEAL_PAGE_NAME", volumeName + "");
        } else {
            volumeName = ResManager.loadKDString("组卷","AbstractVoucherVolumeListPlugin_16","eafc-collect");
        }

        // 新建一个组卷单
        // 设置标题
        FormShowParameter billShowParameter = new FormShowParameter();
        // Opens eafc_voucher_tree_dyform in a new main tab in edit mode. It passes all selected
        // IDs, the subclass input form type, the first volume's business number and its key as
        // CUS_ID. The close callback refreshes the list.
        billShowParameter.setFormId("eafc_voucher_tree_dyform");
        billShowParameter.setCaption(volumeName);

        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.setCustomParam("PARAMS_VOLUMEIDS", rsIds);
        billShowParameter.setCustomParam("PARAMS_INPUT_FORMTYPE",
            this.getInputFormType());
        billShowParameter.setCustomParam("bus_type",
            volumeDyObj.getString("eafc_eafc_business.number"));
        billShowParameter.setCustomParam("CUS_TYPE",
            "CUS_TYPE_TREE_VOLUME_EDIT");
        billShowParameter.setCustomParam("CUS_ID",
            volumeDyObj.getPkValue());

        billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_DEAL_CLOSE_TAB));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        BillList billList = this.getControl("billlistap");
        ListView view = (ListView)this.getView();
        String actionId = evt.getActionId();
        // Every known action refreshes the list. The reverse-archive dialog also runs
        // doReverseArchive first, but only when it returned "yes"; unknown actions are ignored.
        switch (actionId) {
            case VOLUME_LIST_OPEN_TAB:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case VOLUME_DEAL_CLOSE_TAB:
                // 刷新案卷列表
                PageUtils.refreshList((IListView)this.getView());
                break;
            case BOX_INFO_FORM_ID:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case RS_FORM_CLOSE_TAB:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case CLOSE_CALLBACK_VOLUME_REVERSE:
                if ("yes".equals(evt.getReturnData())) {
                    doReverseArchive();
                }
                PageUtils.refreshList((IListView)this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 单据级操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key picks the branch. Some branches only open forms and let the operation
        // continue, while delete and the first pass of reverse_archive cancel it.
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        switch (optKey) {
            case "zu_volume_opt":
                showVolumeForm(listSelectedData);
                break;
            case "view_volume_opt":
                // View and edit open only the first selected key, cast to Long. An empty selection
                // does nothing. Both go through openVoucherVolume, so its status check applies to
                // viewing too.
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                if (primaryKeyValues.length > 0) {
                    Long primaryKeyValue = (Long)primaryKeyValues[0];
                    this.openVoucherVolume(primaryKeyValue, OperationStatus.VIEW);
                }
                break;
            case "edit_volume_opt":
                Object[] primaryKeyValues1 = listSelectedData.getPrimaryKeyValues();
                if (primaryKeyValues1.length > 0) {
                    Long primaryKeyValue = (Long)primaryKeyValues1[0];
                    this.openVoucherVolume(primaryKeyValue, OperationStatus.EDIT);
                }
                break;
            case "file_volume_opt":
                showRsProcessForm(listSelectedData, 1);
                break;
            case "file_view_volume_opt":
                showRsProcessForm(listSelectedData, 2);
                break;
            case "reverse_archive":
                Object[] primaryKeyValues3 = listSelectedData.getPrimaryKeyValues();
                // Every selected volume must have status VAR_8 (archived). The first volume in
                // another status cancels the operation with a tip.
                DynamicObjectCollection queryDyObj =
                    QueryServiceHelper.query("eafc_volume", "eafc_volume_name,eafc_volume_stauts",
                        new QFilter("id", "in", primaryKeyValues3).toArray());
                if (queryDyObj == null || queryDyObj.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的数据不存在!","AbstractVoucherVolumeListPlugin_17","eafc-collect"));
                    return;
                }
                for (DynamicObject dy : queryDyObj) {
                    if (!EafcVolumeConstant.VolumeStauts.VAR_8.getValue()
                            .equals(String.valueOf(dy.get("eafc_volume_stauts")))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择已归档的案卷进行取消归档。", "AbstractVoucherVolumeListPlugin_18", "eafc-collect"));
                        args.setCancel(true);
                        return;
                    }
                }

                // 判断是否有反归档权限
                if (!checkReversePermission()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无基础数据-文件检索-删除权限！请联系管理员添加", "AbstractVoucherVolumeListPlugin_44", "eafc-collect"));
                    args.setCancel(true);
                    return;
                }

                // The first pass (flag not "true") runs checkReverseArchive, opens the reverse
                // dialog and cancels. A "yes" from the dialog leads to doReverseArchive, which,
                // with the config off, sets the flag and invokes reverse_archive again. This
                // second pass resets the flag to "false" and lets the platform operation run.
                String confirmReverse = this.getPageCache().get(CONFIRM_REVERSE_ARCHIVE_CACHE);
                if (!Boolean.TRUE.toString().equals(confirmReverse)) {
                    List<Object> checkedVolumeIds = checkReverseArchive(listSelectedData);
                    if (CollectionUtils.isEmpty(checkedVolumeIds)) {
                        args.setCancel(true);
                        return;
                    }
                    showVolumeReverseForm(primaryKeyValues3);
                    args.setCancel(true);
                    
                } else {
                    this.getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.FALSE.toString());
                }
                break;
            case "quick_volume_archive":
                break;
            // Splitting always cancels the platform delete here. The real delete runs later in
            // confirmCallBack under DELETE_VOLUME_CALLBACK_ID after the user confirms.
            case "delete":
                // 拆卷：确认后在回调中执行删除
                confirmDelete();
                args.setCancel(true);
                break;
            case "savelist":
                // 生成清册：检查是否存在已生成清册的数据
                Object[] selectVolumes = listSelectedData.getPrimaryKeyValues();
                if (selectVolumes == null || selectVolumes.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "AbstractVoucherVolumeListPlugin_46", "eafc-collect"));
                    break;
                }
                // Volumes that already have a list are cached as a comma string before asking. For
                // example, for selected 101, 102 and 103 where 102 has a list, "102" is cached,
                // and a Yes later creates the task for 101 and 103 only.
                Set<Object> existingIds = checkExistingArchivedList(selectVolumes);
                if (!existingIds.isEmpty()) {
                    String skipIdsStr = existingIds.stream().map(Object::toString).collect(Collectors.joining(","));
                    this.getPageCache().put(SKIP_VOLUME_IDS_CACHE, skipIdsStr);
                    String confirmTip = ResManager.loadKDString("存在已生成清册的数据，是否跳过已生成清册的数据继续生成？", "AbstractVoucherVolumeListPlugin_45", "eafc-collect");
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(SAVE_LIST_CALLBACK_ID, this);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
                } else {
                    // 没有已存在的数据，直接创建任务
                    String taskId = createArchivedListTask(selectVolumes);
                    if (StringUtil.isNotEmpty(taskId)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString(
                            "转存清册任务将在后台执行,请到档案检索中刷新数据查看", "AbstractVoucherVolumeListPlugin_22", "eafc-collect"));
                    }
                }
                break;
            case "deletelist":
                // 删除清册：弹出确认框
                Object[] selectVolumes1 = listSelectedData.getPrimaryKeyValues();
                if (selectVolumes1 == null || selectVolumes1.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "AbstractVoucherVolumeListPlugin_46", "eafc-collect"));
                    break;
                }
                // Deleting lists always asks first. deleteArchivedList then runs from
                // confirmCallBack on Yes, using the selection at that moment.
                String confirmTip = ResManager.loadKDString("关联该清册的数据会同步删除清册记录，是否继续操作？", "AbstractVoucherVolumeListPlugin_47", "eafc-collect");
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(DELETE_LIST_CALLBACK_ID, this);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // The reverse, quick-archive and volume-delete branches act only on a Yes result. The
        // list-delete and list-save blocks below check the result themselves.
        if (result.getValue() == MessageBoxResult.Yes.getValue()) {
            if (REVERSE_ARCHIVE_CALLBACK_ID.equals(callBackId)) {
                doReverseArchive();
            } else if (TO_QUICK_ARCHIVE_QES_CALLBACK.equals(callBackId)) {
                // The formal-archive config is read again at answer time. When it is off, the
                // quick_volume_archive operation is invoked, and afterDoOperation refreshes for
                // it. When it is on, the selection is re-validated and a formal archive
                // application of type "archive" is created.
                if (!ConfigHelper.getSysConfig("fpy_eafc_formal_archive")) {
                    // 正式归档配置关闭时，走快速归档操作
                    this.getView().invokeOperation("quick_volume_archive");
                } else {
                    ListSelectedRowCollection selectedRows = getSelectedRows();
                    List<Object> volumeIds = checkRsProcess(selectedRows, 1);
                    if (volumeIds.isEmpty()) {
                        return;
                    }
                    FormalArchiveServiceHelper formalArchiveServiceHelper = new FormalArchiveServiceHelper();
                    formalArchiveServiceHelper.createFormalArchive(RequestContext.get(), volumeIds, "archive");
                    // 刷新案卷列表
                    PageUtils.refreshList((IListView)this.getView());

                }
            } else if (DELETE_VOLUME_CALLBACK_ID.equals(callBackId)) {
                // Reloads the current selection and runs the platform "delete" operation on
                // eafc_volume. Success refreshes the list; failure shows all error and validation
                // texts after "拆卷失败:".
                ListSelectedRowCollection selectedRows = getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObject[] queryDyObj = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("eafc_volume"));
                OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete", "eafc_volume", queryDyObj, OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("拆卷成功","AbstractVoucherVolumeListPlugin_20","eafc-collect"));
                    // 刷新案卷列表
                    PageUtils.refreshList((IListView)this.getView());
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("拆卷失败:","AbstractVoucherVolumeListPlugin_21","eafc-collect") + operationResult.getAllErrorOrValidateInfo());
                }
            }
        }

        // 处理删除清册确认
        if (DELETE_LIST_CALLBACK_ID.equals(callBackId)) {
            if (result.getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            }
            // Uses the rows selected when the user answers, not those selected when the prompt
            // opened.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            deleteArchivedList(primaryKeyValues);
        }

        // 处理生成清册确认
        if (SAVE_LIST_CALLBACK_ID.equals(callBackId)) {
            if (result.getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            }
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // The cached IDs are compared with the selection through toString. The cache entry is
            // removed after use so a later save does not skip stale IDs.
            String skipVolumeIdsStr = this.getPageCache().get(SKIP_VOLUME_IDS_CACHE);
            if (StringUtil.isNotEmpty(skipVolumeIdsStr)) {
                // 过滤掉需要跳过的卷ID
                Set<String> skipVolumeIds = new HashSet<>(Arrays.asList(skipVolumeIdsStr.split(",")));
                primaryKeyValues = Arrays.stream(primaryKeyValues).filter(id -> !skipVolumeIds.contains(id.toString())).toArray();
                // 清除缓存
                this.getPageCache().remove(SKIP_VOLUME_IDS_CACHE);
            }
            // When every selected volume was skipped, a tip is shown and no task is created.
            if (primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "所有选中数据均已生成清册，无需重复生成", "AbstractVoucherVolumeListPlugin_48", "eafc-collect"));
                return;
            }
            String taskId = createArchivedListTask(primaryKeyValues);
            if (StringUtil.isNotEmpty(taskId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                    "转存清册任务将在后台执行,请到档案检索中刷新数据查看", "AbstractVoucherVolumeListPlugin_22", "eafc-collect"));
            }
        }

    }

    /**
     * 列表超链接点击事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // A click on the volume number opens the volume detail tab for that single row instead of
        // the platform default, which is cancelled.
        if ("eafc_eafc_volume".equals(fieldName)) {
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRow selectedRow = billlistap.getCurrentSelectedRowInfo();
            Long id = (Long)selectedRow.getPrimaryKeyValue();
            args.setCancel(true);
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            listSelectedRows.add(selectedRow);
            showVolumeForm(listSelectedRows);
        } else if ("eafc_check_result".equals(fieldName)) {
            // A click on the check result loads the focused volume. An eafc_inspect_detail of 0
            // means it passed with no detail to show. Otherwise the detail tips form opens modally
            // with the detail ID, row ID, this page ID and file type "volume".
            args.setCancel(true);
            Object pkValue = getFocusRowPkId();
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_volume");
            if (baseBill == null) {
                getView().showTipNotification(ResManager.loadKDString("找不到当前单据信息","AbstractVoucherVolumeListPlugin_23","eafc-collect"));
                return;
            }
            Long detailPkValue = baseBill.getLong("eafc_inspect_detail");
            if (detailPkValue == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("检测通过单据无详情展示","AbstractVoucherVolumeListPlugin_24","eafc-collect"));
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_inspect_detail_tips");
                formShowParameter.setCustomParam("detailId", detailPkValue);
                formShowParameter.setCustomParam("rowId", pkValue);
                formShowParameter.setCustomParam("preListPage", this.getView().getPageId());
                formShowParameter.setCustomParam("fileType", "volume");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * 单据级删除案卷提示处理方法
     */
    private void confirmDelete() {
        // Queries the box of each selected volume. An empty result shows a tip and no prompt.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection queryDyObj =
            QueryServiceHelper.query("eafc_volume", "eafc_volume_name, eafc_box",
                new QFilter("id", "in", primaryKeyValues).toArray());
        if (queryDyObj == null || queryDyObj.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据不存在!","AbstractVoucherVolumeListPlugin_17","eafc-collect"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_VOLUME_CALLBACK_ID, this);
        // A box ID of 0 means not boxed. The first boxed volume found switches to the warning
        // about unbinding boxes. Only when no volume is boxed is the plain delete warning shown.
        // Both prompts use the same callback.
        for (DynamicObject volume : queryDyObj) {
            long boxId = volume.getLong("eafc_box");
            if (boxId == 0) {
                continue;
            }
            this.getView().showConfirm(ResManager.loadKDString("存在已装盒案卷，是否继续拆卷并同步解绑盒号？", "AbstractVoucherVolumeListPlugin_25", "eafc-collect"),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("删除选中记录后将无法恢复，确定要删除该记录吗？", "AbstractVoucherVolumeListPlugin_26", "eafc-collect"), MessageBoxOptions.OKCancel,
            ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 打开案卷
     *
     * @param id 案卷ID
     * @param status 编辑状态
     */
    protected void openVoucherVolume(Long id, OperationStatus status) {
        FormMetadataCache.getFormConfig(getVolumeFormId());
        // Only volumes in status "1", "2" or "5" can be opened. Any other status, or a missing
        // volume, shows "当前案卷不可编辑" whatever the requested status.
        List<String> allowList = Arrays.asList("1", "2", "5");
        QFilter qFilter = new QFilter("id", "=", id).and("eafc_volume_stauts", "in", allowList);
        boolean exists = QueryServiceHelper.exists("eafc_volume", qFilter.toArray());
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前案卷不可编辑","AbstractVoucherVolumeListPlugin_27","eafc-collect"));
            return;

        }

        // Opens the subclass form modally at 1366x768 with the given status. The ID is passed both
        // as PARAMS_ID and as the primary key so the form loads that volume. Closing it refreshes
        // the list.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(getVolumeFormId());
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(status);
        billShowParameter.getCustomParams().put("PARAMS_INPUTTYPE",
            "eafc_voucher_volume_list_edit");
        billShowParameter.getCustomParams().put("PARAMS_ID", id);

        // 回显参数
        billShowParameter.setPkId(id);

        // 宽高设置
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_LIST_OPEN_TAB));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 分拣+状态
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        // The handle sets up its own filters first. The block below then only pre-fills default
        // values from a serialized filter passed in by the opener.
        handle.filterContainerInit(args);

        Object filter = this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            // The "filter" custom parameter is deserialized. If either its fast or its other
            // filter values are null, no defaults are applied.
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues.deSerialize(filter.toString());
            if (ffvOld.getFastFilterValues() == null || ffvOld.getOtherFilterValues() == null) {
                return;
            }
            ControlFilters controlFilters = new ControlFilters(ffvOld.getFastFilterValues(), ffvOld.getOtherFilterValues());

            // Each common filter column looks up values by its own field name. If none are found,
            // names containing "eafc_org" drop a leading "eafc_" (so "eafc_org" tries "org"), and
            // other names containing "org" gain the prefix ("org" tries "eafc_org"). Any non-null
            // result becomes the column's default.
            List<FilterColumn> fiList = args.getCommonFilterColumns();
            for (int i = 0; i < fiList.size(); i++) {
                FilterColumn com = fiList.get(i);
                String name = com.getFilterField().getFieldName();
                List<Object> list = controlFilters.getFilter(name);
                if (list == null || list.isEmpty()) {
                    if (StringUtils.contains(name, "eafc_org")) {
                        list = controlFilters.getFilter(name.replaceAll("^eafc_", ""));
                    } else if (!StringUtils.contains(name, "eafc_org") && StringUtils.contains(name, "org")) {
                        list = controlFilters.getFilter("eafc_" + name);
                    }
                }

                if (list != null) {
                    com.setDefaultValues(list);
                }
            }
        }

    }

    /**
     * Called for billlistap because initialize registered this plugin as its after-bind listener.
     * It runs alongside the form-level afterBindData(EventObject).
     */
    public void afterBindData(AfterBindDataEvent evt) {
        super.afterBindData(evt);
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(this.getView(), this.getModel());
        handle.afterBindData(evt);

        if (handle.getIsRun()) {
            TidyMenuTreeCategoryDto tipEnum = handle.getVoucherTidyTipEnum();
            // 根据展开按钮显示的内容改变过滤阀值
            String volumeStauts = "0";
            if ("eafc_tabpageap2".equals(tipEnum.getTabKey())) {
                volumeStauts = EafcVolumeConstant.VolumeStauts.VAR_2.getValue();
            } else if ("eafc_tabpageap3".equals(tipEnum.getTabKey())) {
                volumeStauts = EafcVolumeConstant.VolumeStauts.VAR_8.getValue();
            }

            if (tipEnum != null) {
                // Inside the sorting form the re-check button shows only on tab eafc_tabpageap2
                // and is hidden on every other tab.
                boolean recheckVisible = "eafc_tabpageap2".equals(tipEnum.getTabKey());
                this.getView().setVisible(recheckVisible, "eafc_re_check");
            }
            Control source = (Control)evt.getSource();
            String key = source.getKey();
            if ("billlistap".equals(key)) {

            }
        }
    }

    /**
     * Maps a status value to the operation keys shown for a row. Only "2" (pending archive) yields
     * file_volume_opt; every other value, including "1", "3", "5" and "7", gets an empty list. The
     * row index is not consulted.
     */
    protected List<String> getOpKeyShowList(int row, String value) {
        List<String> ret = new ArrayList<>();
        if ("1".equals(value)) {
            // 待整理
        } else if ("2".equals(value)) {
            // 待归档
            ret.add("file_volume_opt");
        } else if ("3".equals(value) || "7".equals(value) || "5".equals(value)) {
            // 暂不显示操作
        }
        return ret;
    }

    /**
     * 案卷装盒
     */
    private void volumeLoadingBox(String type) {
        // Loads full volume objects for the selection. No rows shows a tip.
        List<DynamicObject> volumes = getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(volumes)) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据", "AbstractVoucherVolumeListPlugin_28", "eafc-collect"));
            return;
        }
        // 已经装盒的、状态不是待归档或已归档的不能装载
        List<String> alreadyBoxed = new ArrayList<>(); // 收集已经装盒的卷
        List<String> invalidStatus = new ArrayList<>(); // 收集状态不是 待归档或已归档 的卷
        List<Long> outStock = new ArrayList<>(); // 收集状态为 已出库 的卷
        Set<String> periods = new HashSet<>(); // 收集所有不同的属期

        // One pass collects boxed, out-of-stock and wrong-status volumes. A second distinct yyyyMM
        // period stops at once, so the cross-month tip takes precedence over the others. For
        // example, periods 202401 and 202402 stop here. A volume with no period is not counted.
        for (DynamicObject volume : volumes) {
            String volumeCode = volume.getString("eafc_eafc_volume"); // 案卷编号
            // A box counts as set only when the field is non-null and its ID is non-zero.
            if (volume.get("eafc_box") != null
                && volume.getLong("eafc_box") != 0) {
                alreadyBoxed.add(volumeCode);
            }
            // 检测案卷出入库状态
            if (EafcVolumeConstant.StockStatus.VAR_2.getValue()
                .equals(volume.getString("fpy_storage_status"))) {
                outStock.add(volume.getLong("id"));
            }

            String status = volume.getString("eafc_volume_stauts"); // 案卷状态
            // Only statuses VAR_8 and VAR_2 may be boxed. Every other status is listed by volume
            // number in the tip, joined with "、".
            if (!EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(status)
                && !EafcVolumeConstant.VolumeStauts.VAR_2.getValue().equals(status)) {
                invalidStatus.add(volumeCode);
            }
            // 收集所有不同的属期
            Date period = volume.getDate("eafc_eafc_period");
            if (period != null) {
                String formattedPeriod = DateUtils.format(period, "yyyyMM");
                periods.add(formattedPeriod);

                // 检测不支持跨月装盒
                if (periods.size() > 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("不支持跨月装盒，请选择属期一致的数据", "AbstractVoucherVolumeListPlugin_29", "eafc-collect"));
                    return;
                }
            }
        }
        // 检测案卷出入库状态
        if (!outStock.isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("存在已出库未归还数据，无法执行该操作！", "AbstractVoucherVolumeListPlugin_30", "eafc-collect"));
            return;
        }

        if (!invalidStatus.isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("案卷号为 ", "AbstractVoucherVolumeListPlugin_31", "eafc-collect") + String.join("、", invalidStatus)
                    + ResManager.loadKDString(" 的案卷状态不是待归档或已归档，不支持装盒", "AbstractVoucherVolumeListPlugin_32", "eafc-collect"));
            return;
        }

        if (!alreadyBoxed.isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("案卷号为 ", "AbstractVoucherVolumeListPlugin_31", "eafc-collect") + String.join("、", alreadyBoxed)
                    + ResManager.loadKDString(" 的案卷已装盒，请不要重复装盒", "AbstractVoucherVolumeListPlugin_33", "eafc-collect"));
            return;
        }

        // A new box opens the box bill in add mode. It passes the volume IDs and the IDs of every
        // base bill filed in them, gathered with one query per volume.
        if ("new".equals(type)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("新增盒","AbstractVoucherVolumeListPlugin_34","eafc-collect"));
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("boxAddType", "volume");
            showParameter.setCustomParam("volumeIds", getSelectedRows().getPrimaryKeyValues());
            //传入案卷关联的文件ids：eafc_base_bill-->billListIds
            Object[] eafc_volume_relationids = getSelectedRows().getPrimaryKeyValues();
            List<Object> billListIds = new ArrayList<>();
            for(Object eafc_volume_relationid:eafc_volume_relationids){
                QFilter qFilter = new QFilter("eafc_volume_relationid", "=",(Long) eafc_volume_relationid);
                DynamicObjectCollection eafcBaseBills = QueryServiceHelper.query("eafc_base_bill", "id", qFilter.toArray());
                for (DynamicObject eafcBaseBill : eafcBaseBills) {
                    billListIds.add(eafcBaseBill.getLong("id"));
                }
            }
            Object[] eafc_base_billIds = billListIds.toArray();
            showParameter.setCustomParam("volumeRelationBillIds", eafc_base_billIds);
            showParameter.setCustomParam("method", "new");
            this.getView().showForm(showParameter);
        } else if ("specified".equals(type)) {
            // A specified box opens the box list filtered by the first volume's business, its arc
            // org, and the whole calendar year of its eafc_year. The boxes offered therefore match
            // that first volume only.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.setCaption(ResManager.loadKDString("装入指定盒","AbstractVoucherVolumeListPlugin_35","eafc-collect"));
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("boxAddType", "volume");
            showParameter.setCustomParam("volumeIds", getSelectedRows().getPrimaryKeyValues());
            showParameter.setCustomParam("method", "specified");
            ListFilterParameter filterParameter = new ListFilterParameter();
            DynamicObject dynamicObject = volumes.get(0);
            Date year = dynamicObject.getDate("eafc_year");
            // 获取该年的开始时间和结束时间
            Date[] startAndEnd = VolumeUtil.getDateYearStartAndEnd(year);
            QFilter filter = new QFilter("eafc_business", "=",
                dynamicObject.getDynamicObject("eafc_eafc_business").getPkValue())
                    .and(new QFilter("eafc_year", ">=", startAndEnd[0]))
                    .and(new QFilter("eafc_year", "<=", startAndEnd[1]))
                    .and(new QFilter("eafc_arcorg", "="
                        , dynamicObject.get("eafc_arcorg.id")));
            filterParameter.setFilter(filter);
            showParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
    }

    /**
     * 解绑盒
     */
    private void volumeUnbindBox() {
        // 选中案卷id
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        // The service returns a map. Only a Boolean TRUE under "success" refreshes the grid and
        // shows success; otherwise its "message" is shown as a tip.
        IVoucherVolumeBoxService voucherVolumeBoxService = new VoucherVolumeBoxServiceImpl();
        Map<String, Object> map = voucherVolumeBoxService.unbindVolumeBox(primaryKeyValues);
        if (Boolean.TRUE.equals(map.get("success"))) {
            BillList billlistap = (BillList)this.getControl("billlistap");
            billlistap.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("解绑档案盒成功","AbstractVoucherVolumeListPlugin_36","eafc-collect"));
        } else {
            getView().showTipNotification((String)map.get("message"));
        }

    }

    /**
     * 打印盒封皮/盒脊
     *
     */
    private void printVolumeBox(String printFormId) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AbstractVoucherVolumeListPlugin_37","eafc-collect"));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeyValues,
            EntityMetadataCache.getDataEntityType("eafc_volume"));
        // Collects the numbers of unboxed volumes, those with a box ID of 0. Only the ridge
        // template is blocked by them; a cover print goes ahead for all selected volumes.
        List<Object> validateResult = Arrays.stream(volumes).filter(item -> 0L == item.getLong("eafc_box"))
            .map(item -> item.get("eafc_eafc_volume")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(validateResult) && "eafc_volume_ridge_prt".equals(printFormId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("档案号为","AbstractVoucherVolumeListPlugin_38","eafc-collect") + validateResult + ResManager.loadKDString("的案卷未装盒，不能执行打印操作","AbstractVoucherVolumeListPlugin_39","eafc-collect"));
            return;
        }
        // One print job covers all selected volumes. The template ID is resolved from the print
        // form number, and the generated PDF URL is opened in the browser.
        PrintJob printJob = new PrintJob(this.getView().getPageId(), "eafc_volume");
        printJob.setBillIds(Arrays.asList(primaryKeyValues));
        printJob.setTemplateId(MetadataDao.getIdByNumber(printFormId, MetaCategory.Form));
        String pdfUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        this.getView().openUrl(pdfUrl);
    }

    /**
     * @return java.util.List
     * @description 获取选中行
     * @history
     */
    private List<DynamicObject> getSelectedRowsDataEntity() {
        // Loads full eafc_volume objects, not just selected columns, for the current selection so
        // that volumeLoadingBox can read any field it needs.
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeyValues,
            EntityMetadataCache.getDataEntityType("eafc_volume"));
        return Arrays.stream(volumes).collect(Collectors.toList());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        BillList billList = this.getView().getControl("billlistap");
    }

    /**
     * With the reverse config off, the flag is set and the reverse_archive operation is invoked so
     * beforeDoOperation lets it through. With the config on, the checks run again and a formal
     * archive application of type "reverseArchive" is created, followed by a refresh.
     */
    public void doReverseArchive() {
        if (!ConfigHelper.getSysConfig(EAFC_REVERSE_ARCHIVE)) {
            this.getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.TRUE.toString());
            this.getView().invokeOperation("reverse_archive");
        } else {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            List<Object> volumeIds = checkReverseArchive(selectedRows);
            if (CollectionUtils.isEmpty(volumeIds)) {
                return;
            }
            FormalArchiveServiceHelper formalArchiveServiceHelper = new FormalArchiveServiceHelper();
            formalArchiveServiceHelper.createFormalArchive(RequestContext.get(), volumeIds, "reverseArchive");
            PageUtils.refreshList((IListView)this.getView());
        }
    }

    /**
     * Each volume is checked in turn: pending approval intents, destruction bills, out-of-stock
     * status and borrow applications. The first failure shows a tip and returns null, which
     * callers treat as empty. Only when all pass are the IDs returned.
     */
    private List<Object> checkReverseArchive(ListSelectedRowCollection selectedRows) {
        List<Object> volumeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors
            .toList());
        for (Object volumeId : volumeIds) {
            Long billId = (Long)volumeId;
            // 是否存在审批中的单据
            IntentServiceHelper.ConflictInfo mgmtConflict =
                IntentServiceHelper.checkIntentConflictForVolumeAndFiles(billId, EafcArchiveIntentConstant.OpType.MGMT.getValue(), 0L);
            if (mgmtConflict.isConflict()) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("案卷或卷内文件存在审批中的单据（%s）（%s），不可取消归档！", "AbstractVoucherVolumeListPlugin_50_intent", "eafc-collect"),
                    mgmtConflict.getBillTypeName(), mgmtConflict.getBillNo()));
                return null;
            }

            // 是否存在销毁处置单
            DynamicObjectCollection destructionRows = QueryServiceHelper.query("eafc_destruction_info", "billno",
                new QFilter[] {new QFilter("eafc_entryentity.eafc_relation_fid", "=", billId.toString())});
            if (destructionRows != null && !destructionRows.isEmpty()) {
                // Up to five distinct non-blank destruction bill numbers are listed, joined with
                // ", ". When none are usable, the message without numbers is used.
                String destructionBillNos = destructionRows.stream()
                    .map(r -> r.getString("billno"))
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .limit(5)
                    .collect(Collectors.joining(", "));
                String destructionMsg = StringUtils.isNotBlank(destructionBillNos)
                    ? String.format(
                    ResManager.loadKDString("销毁处置单中存在该案卷（单号：%s），不可取消归档。", "AbstractVoucherVolumeListPlugin_41_billno", "eafc-collect"),
                    destructionBillNos)
                    : ResManager.loadKDString("销毁处置单中存在该案卷,不可取消归档。", "AbstractVoucherVolumeListPlugin_41", "eafc-collect");
                this.getView().showTipNotification(destructionMsg);
                return null;
            }

            // 是否已出库
            if (QueryServiceHelper.exists("eafc_volume",
                new QFilter[] {
                    new QFilter("id", "=", billId), new QFilter("fpy_storage_status", "=",
                        "2")})) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("该案卷已出库,不可反归档。", "AbstractVoucherVolumeListPlugin_42", "eafc-collect"));
                return null;
            }

            // 是否存在档案卷内文件已加入借阅申请单
            List<Object> volumeFileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[] {new QFilter("eafc_volume_relationid", "in", billId)}, null, -1);
            // The borrow checks run only when the volume has filed bills, including the
            // volume-level borrow query. A volume with no files skips all three.
            if (!volumeFileIds.isEmpty()) {
                List<String> volumeFileIdsStr = volumeFileIds.stream().map(Object::toString).collect(Collectors.toList());
                // Three borrow ways are queried, all limited to bill statuses "2", "3", "5" and
                // "7". Way VAR_1 matches file IDs in eafc_relation_fid1, way VAR_2 matches the
                // volume ID in eafc_relation_fid2, and way VAR_3 matches file IDs in
                // eafc_relation_fid_cb.
                DynamicObjectCollection queryBorrowApply =
                    QueryServiceHelper.query("eafc_aruse_borrow_apply", "billno,billstatus",
                        new QFilter[] {
                            new QFilter("eafc_entryentity.eafc_relation_fid1", "in",
                                volumeFileIdsStr),
                            new QFilter("eafc_borrow_way", "=",
                                EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue()),
                            new QFilter("billstatus", "in",
                                new String[] {"2", "3", "5", "7"})});

                // 查询案卷借阅申请单
                DynamicObjectCollection queryVolumeBorrowApply =
                    QueryServiceHelper.query("eafc_aruse_borrow_apply", "billno,billstatus",
                        new QFilter[] {
                            new QFilter("eafc_eafc_entryentity.eafc_relation_fid2",
                                "=", billId.toString()),
                            new QFilter("eafc_borrow_way", "=",
                                EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue()),
                            new QFilter("billstatus", "in",
                                new String[] {"2", "3", "5", "7"})});

                // 查询第三种借阅方式的借阅申请单
                DynamicObjectCollection queryBorrowFlApply =
                    QueryServiceHelper.query("eafc_aruse_borrow_apply", "billno,billstatus",
                        new QFilter[] {
                            new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "in",
                                volumeFileIdsStr),
                            new QFilter("eafc_borrow_way", "=",
                                EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue()),
                            new QFilter("billstatus", "in",
                                new String[] {"2", "3", "5", "7"})});

                // The three results are merged into the first collection so that the status and
                // number checks below scan them together.
                queryBorrowApply.addAll(queryVolumeBorrowApply);
                queryBorrowApply.addAll(queryBorrowFlApply);

                // Status names are appended in the fixed order 2, 3, 5, 7, each followed by "&",
                // and the trailing "&" is cut before formatting. For example, applies in statuses
                // 3 and 7 give "name3&name7".
                StringBuilder applyStatusSb = new StringBuilder();
                if (queryBorrowApply.stream()
                    .anyMatch(item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getValue()
                        .equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getName()).append("&");
                }
                if (queryBorrowApply.stream()
                    .anyMatch(item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue()
                        .equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getName()).append("&");
                }
                if (queryBorrowApply.stream()
                    .anyMatch(item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_5.getValue()
                        .equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_5.getName()).append("&");
                }
                if (queryBorrowApply.stream()
                    .anyMatch(item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue()
                        .equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getName()).append("&");
                }
                if (applyStatusSb.length() > 0) {
                    String borrowBillNos = queryBorrowApply.stream()
                            .map(r -> r.getString("billno"))
                            .filter(StringUtils::isNotBlank)
                            .distinct()
                            .limit(5)
                            .collect(Collectors.joining(", "));
                    String borrowMsg = StringUtils.isNotBlank(borrowBillNos)
                            ? String.format(
                            ResManager.loadKDString("案卷的文件存在于 %s 的借阅申请单中（单号：%s），不可取消归档", "AbstractVoucherVolumeListPlugin_43_billno", "eafc-collect"),
                            applyStatusSb.substring(0, applyStatusSb.length() - 1), borrowBillNos)
                            : String.format(
                            ResManager.loadKDString("案卷的文件存在于 %s 的借阅申请单中,不可取消归档", "AbstractVoucherVolumeListPlugin_43", "eafc-collect"),
                            applyStatusSb.substring(0, applyStatusSb.length() - 1));
                    this.getView().showTipNotification(borrowMsg);
                    return null;
                }
            }
        }
        return volumeIds;
    }

    /**
     * Opens the reverse dialog modally with type "eafc_volume" and the selected IDs.
     * closedCallBack continues only when it returns "yes".
     */
    private void showVolumeReverseForm(Object[] volumeIds) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("type", "eafc_volume");
        paramsMap.put("volumeIds", volumeIds);
        showParameter.setFormId(REVERSE_DIALOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_VOLUME_REVERSE));
        this.getView().showForm(showParameter);
    }

    /**
     * @description 权限控制
     * @history
     */
    private Boolean checkReversePermission() {
        // A user ID of "-1" or a blank ID is let through without a check.
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        if ("-1".equals(userId) || StringUtil.isBlank(userId)) {
            return true;
        }
        MainEntityType EntityType = MetadataServiceHelper.getDataEntityType("eafc_base_bill");
        String appId = EntityType.getAppId();
        // When permission item "QXX0004" does not exist, the check passes. Otherwise the user's
        // permission is checked for that item on eafc_base_bill, with the app ID taken from that
        // entity's metadata and the DIM_TYPE dimension.
        DynamicObjectCollection perDyObj = QueryServiceHelper.query("perm_permitem", "id",
            new QFilter("number", "=", "QXX0004").toArray());
        if (perDyObj == null || perDyObj.isEmpty()) {
            return true;
        }
        return PermissionServiceHelper.checkPermission(Long.parseLong(userId),
            DIM_TYPE, appId, "eafc_base_bill",
            perDyObj.get(0).getString("id"));
    }

    /**
     * 删除清册
     *
     * @param volumeIds 案卷ID数组
     */
    private void deleteArchivedList(Object[] volumeIds) {
        // Any exception is logged and shown with its message after "删除清册失败". Deletions completed
        // before the exception are not rolled back by this method.
        try {
            // 1. 通过案卷ID查找对应的清册ID
            QFilter volumeFilter = new QFilter("eafc_volumeid", "in", volumeIds);
            DynamicObject[] archivedVolumes = BusinessDataServiceHelper.load(
                    "eafc_archived_volume",
                    "eafc_archivedlistid", volumeFilter.toArray()
            );

            // 2. 获取所有清册ID（去重）
            Set<Long> archivedListIds = Arrays.stream(archivedVolumes)
                    .map(obj -> obj.getLong("eafc_archivedlistid"))
                    .collect(Collectors.toSet());

            if (archivedListIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关清册数据", "AbstractVoucherVolumeListPlugin_49", "eafc-collect"));
                return;
            }

            // 3. 获取清册关联的全部案卷ID
            QFilter allVolumeFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            // Every volume on the affected lists is collected before the relations are deleted,
            // because afterwards the rows linking them would be gone. For example, if list L holds
            // volumes 1 and 2 and only 1 is selected, both get their flag cleared.
            DynamicObject[] allRelations = BusinessDataServiceHelper.load(
                    "eafc_archived_volume",
                    "eafc_volumeid", allVolumeFilter.toArray()
            );
            Set<Long> allVolumeIds = Arrays.stream(allRelations)
                    .map(obj -> obj.getLong("eafc_volumeid"))
                    .collect(Collectors.toSet());

            // 4. 删除案卷档案关系实体数据
            QFilter volumeRelationFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            // Relations, file details and the list records are deleted in this order, all keyed by
            // the same list ID set.
            DeleteServiceHelper.delete(
                    "eafc_archived_volume",
                    volumeRelationFilter.toArray()
            );

            // 5. 删除档案明细实体数据
            QFilter fileFilter = new QFilter("eafc_archivedlistid", "in", archivedListIds.toArray());
            DeleteServiceHelper.delete(
                    "eafc_archived_file",
                    fileFilter.toArray()
            );

            // 6. 删除清册实体数据
            QFilter listFilter = new QFilter("id", "in", archivedListIds.toArray());
            DeleteServiceHelper.delete(
                    "fpy_archived_list",
                    listFilter.toArray()
            );

            // 7. 清除清册关联的全部案卷的清册标志位字段
            Object[] allVolumeIdArray = allVolumeIds.toArray();
            DynamicObject[] volumes = BusinessDataServiceHelper.load(
                    allVolumeIdArray,
                    EntityMetadataCache.getDataEntityType("eafc_volume")
            );
            // The generated-list flag is set to false on every volume collected in step 3,
            // including volumes that were not selected, and they are saved together.
            for (DynamicObject volume : volumes) {
                volume.set("eafc_ifgen_list", false);
            }
            SaveServiceHelper.save(volumes);

            this.getView().showSuccessNotification(ResManager.loadKDString("删除清册成功", "AbstractVoucherVolumeListPlugin_50", "eafc-collect"));
            PageUtils.refreshList((IListView) this.getView());
        } catch (Exception e) {
            log.error("删除清册失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("删除清册失败", "AbstractVoucherVolumeListPlugin_51", "eafc-collect") + ":" + e.getMessage());
        }
    }

    /**
     * 检查案卷是否已存在清册
     *
     * @param volumeIds 案卷ID数组
     * @return 已存在清册的案卷ID集合
     */
    private Set<Object> checkExistingArchivedList(Object[] volumeIds) {
        // Returns the raw eafc_volumeid values of existing relations as a set. The save-list
        // confirm path compares them with the selection through toString.
        QFilter filter = new QFilter("eafc_volumeid", "in", volumeIds);
        DynamicObject[] existingRelations = BusinessDataServiceHelper.load(
                "eafc_archived_volume",
                "eafc_volumeid", filter.toArray()
        );
        return Arrays.stream(existingRelations)
                .map(obj -> obj.get("eafc_volumeid"))
                .collect(Collectors.toSet());
    }

    /**
     * Bill form ID used to add, edit and view volumes from this list.
     */
    protected abstract String getVolumeFormId();

    /**
     * Value passed as PARAMS_INPUT_FORMTYPE to the volume detail tab opened by showVolumeForm.
     */
    protected abstract String getInputFormType();

}
