/*
 * A volume list plugin whose main job runs when the form is opened with custom param "menu" set to
 * "VolumeListMode": it limits the list to the volumes of one box, hides the filter pane and
 * several toolbar items, and opens a file list in the parent view when a row is clicked. The
 * "eafc_apart_volume" toolbar item runs in two steps. First confirmDelete checks the selection and
 * caches "boxId" and "boxVolumesSize" in the page cache. Then confirmCallBack reads those values
 * back and either removes the selected volumes from the box or, when every volume is selected,
 * deletes the box as well.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 案卷列表插件
 */
public class StoreVolumeListPlugin extends AbstractCommonListPlugin {

    /**
     * Used only to log a failed box unbinding in confirmCallBack.
     */
    private static final Log logger = LogFactory.getLog(StoreVolumeListPlugin.class);
    /**
     * Toolbar item keys that afterCreateNewData hides in VolumeListMode. REFRESH is declared here
     * but is not hidden there.
     */
    private final static String QUIT = "eafc_baritemap1";
    private static final String REFRESH = "eafc_baritemap";
    private static final String PUT_IN_STORGE = "eafc_baritemap2";
    private static final String EXPORT = "eafc_baritemap3";
    private static final String PUT_IN_APPRAISAL = "eafc_baritemap4";
    private static final String PUT_IN_OK = "eafc_baritemap5";

    //拆件确认回调ID
    private static final String DELETE_VOLUME_CALLBACK_ID = "DELETE_VOLUME_CALLBACK_ID";

    //删除盒子提示拆件
    private static final String DELETE_VOLUME_BOX_CALLBACK_ID = "DELETE_VOLUME_BOX_CALLBACK_ID";


    /**
     * Registering "toolbarap" is what routes its clicks to itemClick; without it the split-volume
     * button does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }


    /**
     * In VolumeListMode the period and archive-org filter columns get empty default values, so
     * they add no default condition. The whole filter container is then hidden because setFilter
     * scopes the list by box instead.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        Object selectdata = formShowParameter.getCustomParam("selectdata");
        Object archiveVolInitBo = formShowParameter.getCustomParam("orgId");

        if (null != menu && "VolumeListMode".equals(menu.toString())) {
            FilterColumn periodFilter = evt.getFilterColumn("eafc_eafc_period");
            periodFilter.setDefaultValue("");
            evt.addFilterColumn(periodFilter);

            FilterColumn arcOrgFilter = evt.getFilterColumn("eafc_arcorg.name");
            arcOrgFilter.setDefaultValue("");
            evt.addFilterColumn(arcOrgFilter);

            getView().setVisible(false, "filtercontainerap");
        }

    }

    /**
     * Adds query filters depending on custom params. Nothing is added when "menu" is absent, even
     * if "isStorageOut" is present.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Object menu = formShowParameter.getCustomParam("menu");
        if (null == menu) {
            return;
        }
        // Looks up the orgs the user may access for app "estore" and entity "eafc_base_bill" under
        // the given permission item. The result is used only in the VolumeListMode branch.
        HasEafcPermOrgResult PermOrgResult = PageUtils.hasPermOrgIds("estore", "eafc_base_bill", "47150e89000000ac");
        List<Long> PermOrgs = PermOrgResult.getHasPermOrgs();
        Object isStorageOut = formShowParameter.getCustomParam("isStorageOut");
        // With "isStorageOut" present, rows must have a storage status equal to that param's
        // string and an entity status in one of the two constant values.
        if (null != isStorageOut) {
            e.addCustomQFilter(new QFilter("fpy_storage_status", "=", isStorageOut.toString()));
            e.addCustomQFilter(new QFilter("eafc_eafc_eafc_entity_status", "in", Arrays.asList( EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue(), EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue())));
        }


        // In VolumeListMode "archiveBoxId" must be present and numeric, since Long.parseLong on
        // its string would fail otherwise. Rows are limited to that box and to permitted archive
        // orgs, newest box serial first.
        if ("VolumeListMode".equals(menu.toString())) {
            // 盒子ID
            Object archiveBoxId = formShowParameter.getCustomParam("archiveBoxId");
            DynamicObject archiveBox = BusinessDataServiceHelper.loadSingle(archiveBoxId, "eafc_voucher_soft_box");
            e.addCustomQFilter(new QFilter("eafc_box", "=", Long.parseLong(archiveBoxId.toString())));
            e.addCustomQFilter(new QFilter("eafc_arcorg.id", "in", PermOrgs));
            e.setOrderBy("fpy_box_serial desc");
        }

    }

    /**
     * Caches the box id under "boxId" so later events in this page can reload the box without the
     * show parameter. It also hides the five storage and export toolbar items in VolumeListMode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Object menu = formShowParameter.getCustomParam("menu");
        if (null == menu) {
            return;
        }
        if ("VolumeListMode".equals(menu.toString())) {
            Object archiveBoxId = getView().getFormShowParameter().getCustomParam("archiveBoxId");
            getPageCache().put("boxId", archiveBoxId.toString());
            getView().setVisible(false, PUT_IN_STORGE);
            getView().setVisible(false, QUIT);
            getView().setVisible(false, EXPORT);
            getView().setVisible(false, PUT_IN_APPRAISAL);
            getView().setVisible(false, PUT_IN_OK);

        }

    }

    /**
     * Only "eafc_apart_volume" is handled; every other key falls through to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_apart_volume":
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the clicked volume's files in the parent's "eafc_bill_layout" container. It relies on
     * "boxId" cached by afterCreateNewData or confirmDelete to load the box for its business type.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        Object menu = getView().getFormShowParameter().getCustomParam("menu");

        if (null != currentListSelectedRow && StringUtil.isNotEmpty(menu)
                && ("VolumeListMode".equals(menu.toString()))) {

            String boxId = getPageCache().get("boxId");
            DynamicObject box = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
            ListShowParameter lsp = new ListShowParameter();
            this.boxShowVolumeFile(lsp, currentListSelectedRow, box);
            // The form is shown through the parent view, so sendFormAction is needed to push the
            // parent's pending actions to the client in this response.
            this.getView().getParentView().showForm(lsp);
            getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Handles only the split confirmation and only a Yes result. Selected rows are read again
     * here, so the logic assumes the selection has not changed since confirmDelete cached
     * "boxVolumesSize".
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // 获取列表选择的数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 获取要操作主键的id
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (StoreVolumeListPlugin.DELETE_VOLUME_CALLBACK_ID.equals(callBackId)) {
            String boxId = this.getView().getPageCache().get("boxId");

            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                DynamicObject[] queryDyObj = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
                // Compares the selection size with the box's total cached by confirmDelete. For
                // example, 3 of 3 selected takes the whole-box branch, while 2 of 3 takes the
                // partial path below.
                if (selectedRows.size() == Long.parseLong(getView().getPageCache().get("boxVolumesSize"))) {
                    // Running the remove_box operation and the box deletion in one transaction
                    // means either both apply or, on an exception, both roll back through
                    // markRollback. The finally block ends the transaction.
                    TXHandle t = TX.required("deleteBox");
                    try {
                        OperationServiceHelper.executeOperate("remove_box", "eafc_volume", queryDyObj, OperateOption.create());
                        removeBox(Long.parseLong(boxId));
                        // The box no longer exists, so the parent is told data changed (true) and
                        // closed instead of being refreshed.
                        this.getView().getParentView().returnDataToParent(true);
                        this.getView().getParentView().close();
                        this.getView().sendFormAction(this.getView().getParentView());
                    } catch (Exception e) {
                        t.markRollback();
                        logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxId, e);
                        this.getView().showErrorNotification(ResManager.loadKDString("解绑盒号失败,", "StoreVolumeListPlugin_0", "eafc-collect") + e.getMessage());
                    } finally {
                        if (t != null) {
                            t.close();
                        }
                    }
                    // Stops here so the partial-removal steps below do not run against the deleted
                    // box.
                    return;
                }
                // The partial path runs without an explicit transaction. The box count is
                // recalculated before the result is checked, so it is rewritten even when the
                // operation fails.
                OperationResult operationResult = OperationServiceHelper.executeOperate("remove_box", "eafc_volume", queryDyObj, OperateOption.create());
                UpdateBoxVolumeBillCount(Long.valueOf(boxId));
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功", "StoreVolumeListPlugin_1", "eafc-collect"));
                    // Reloaded after the recount so the parent shows the new eafc_book value
                    // rather than the one it was opened with.
                    DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                    updateBoxInfo(this.getView().getParentView(), boxObj);
                    this.getView().sendFormAction(this.getView().getParentView());


                    // Refreshes this list so the removed volumes disappear from the box view.
                    PageUtils.refreshList((IListView) this.getView());
                    // The file pane is reset only once the volumes have left the box.
                    ListShowParameter lsp = new ListShowParameter();
                    // Same target container and list settings as boxShowVolumeFile, but with empty
                    // custom params, so no volumeId or bus_type is passed.
                    lsp.setFormId("bos_list");
                    lsp.setBillFormId("eafc_cataloguefil_str");
                    lsp.getOpenStyle().setShowType(ShowType.InContainer);
                    lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
                    Map<String, Object> stringObjectMap = new HashMap();
                    lsp.setCustomParams(stringObjectMap);
                    lsp.setShowTitle(false);
                    lsp.setHasRight(true);
                    lsp.setLookUp(true);
                    this.getView().getParentView().showForm(lsp);
                    getView().sendFormAction(this.getView().getParentView());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败:", "StoreVolumeListPlugin_2", "eafc-collect") + operationResult.getAllErrorOrValidateInfo());
                }
            }
        }
    }

    /**
     * Releases the archive box number through the meta generator, then deletes the box record by
     * id. The list only ever holds the single given id.
     */
    private void removeBox(Long boxId) {
        List<Long> boxIds = new ArrayList<>();
        boxIds.add(boxId);
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        metaGen.removeArchiveBoxNums(boxIds.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));
        DeleteServiceHelper.delete("eafc_voucher_soft_box", new QFilter[]{new QFilter("id", "in", boxIds.toArray())});

    }

    /**
     * Checks run in order and stop at the first failure: the selection must exist, no selected
     * volume may have storage status "2", and the box must have neither storage status "2" nor box
     * status "1". Only after these pass are the box id and the box's total volume count cached for
     * confirmCallBack.
     */
    private void confirmDelete() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection queryDyObj = QueryServiceHelper.query("eafc_volume", "eafc_volume_name, eafc_box", new QFilter("id", "in", primaryKeyValues).toArray());
        if (queryDyObj == null || queryDyObj.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据不存在!", "StoreVolumeListPlugin_3", "eafc-collect"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_VOLUME_CALLBACK_ID, this);
        // The box is taken from the first queried row only, so all selected volumes are treated as
        // belonging to that box.
        String boxObjId = queryDyObj.get(0).getString("eafc_box");

        DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
        for (DynamicObject volume : volumes) {
            if("2".equals(volume.get("fpy_storage_status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("存在案卷已出库，不允许拆件", "StoreVolumeListPlugin_4", "eafc-collect"));
                return;
            }
        }
        if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "=", Long.parseLong(boxObjId)).and("fpy_storage_status", "=", "2").toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已出库，不允许拆卷", "StoreVolumeListPlugin_5", "eafc-collect"));
            return;
        }
        if (ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "=", Long.parseLong(boxObjId)).and("eafc_box_status", "=", "1").toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已上架，不允许拆卷", "StoreVolumeListPlugin_6", "eafc-collect"));
            return;
        }

        this.getView().getPageCache().put("boxId", boxObjId);
        // Counts every volume currently linked to the box, not just the selected ones.
        DynamicObject[] boxVolumes = BusinessDataServiceHelper.load("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", "=", Long.parseLong(boxObjId))});
        this.getView().getPageCache().put("boxVolumesSize", String.valueOf(boxVolumes.length));
        // When every volume is selected the warning adds that the box number will be unbound. For
        // example, 4 of 4 selected shows this message, and 1 of 4 shows the shorter one below.
        if (boxVolumes.length == primaryKeyValues.length) {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将卷移出盒子,并自动解绑盒号，确定要执行吗？", "StoreVolumeListPlugin_7", "eafc-collect"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("此操作会将卷移出盒子,确定要执行吗？", "StoreVolumeListPlugin_8", "eafc-collect"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

    }

    /**
     * Only fills in the show parameter; the caller shows it. It passes the clicked row's key as
     * "volumeId", the box's business number as "bus_type" and a fixed mode, for a lookup list
     * shown inside "eafc_bill_layout" without a title.
     */
    private void boxShowVolumeFile(ListShowParameter lsp, ListSelectedRow currentListSelectedRow, DynamicObject boxObj) {
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefil_str");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
        Map<String, Object> stringObjectMap = new HashMap();

        stringObjectMap.put("volumeId", currentListSelectedRow.getPrimaryKeyValue());
        stringObjectMap.put("bus_type", boxObj.getString("eafc_business.number"));
        stringObjectMap.put("mode", "VOLUME_LIST_MODE");
        lsp.setCustomParams(stringObjectMap);
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
    }

    /**
     * Copies the box's saved eafc_book and eafc_billcount into the given view's model, which is
     * the parent form when called from confirmCallBack.
     */
    private void updateBoxInfo(IFormView view, DynamicObject boxObj) {
        view.getModel().setValue("eafc_book", Long.valueOf(boxObj.getLong("eafc_book")));
        view.getModel().setValue("eafc_billcount", Long.valueOf(boxObj.getLong("eafc_billcount")));
    }

    /**
     * Recounts the volumes still linked to the box after remove_box and saves that number as
     * eafc_book. For example, 5 volumes with 2 removed saves 3.
     */
    private void UpdateBoxVolumeBillCount(Long boxId) {
        DynamicObject[] boxvolume = BusinessDataServiceHelper.load("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId)});
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        boxObj.set("eafc_book", boxvolume.length);
        SaveServiceHelper.update(boxObj);
    }
}
