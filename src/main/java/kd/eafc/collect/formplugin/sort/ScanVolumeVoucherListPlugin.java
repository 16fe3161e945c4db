/*
 * List plugin for scanned voucher records that renumbers records after a delete and starts binding
 * selected records into a volume. Before a delete it caches the page id and scan type of the first
 * selected record; after a successful delete it reloads that page's remaining records, renumbers
 * those of the cached type by timestamp, and saves them. The "eafc_on_volume" toolbar button
 * checks that the selected records' linked vouchers share one archive org and book type and have
 * the required fields, then opens the volume form as a modal in add-new mode. When that modal
 * closes, the list is refreshed, and the list is ordered by "currenttime" newest first.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.MultiFieldsSortEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enums.FileVolumeRelEnum;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.EafcUtil;

public class ScanVolumeVoucherListPlugin extends LicenseListPlugin {

    /**
     * Action id that links the modal opened in loadVolumeBox to closedCallBack, where it is
     * compared without regard to case.
     */
    private final static String CLOSE_BACK_SCAN_VOLUME = "CLOSE_BACK_SCAN_VOLUME";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only pkIds[0] is read, so the cache holds the page and type of the first selected record
        // alone. The record must be loaded here, before the delete removes it, because
        // afterDoOperation reads these cache keys through refreshSerialNo.
        if (args.getSource() instanceof Delete) {
            // 删除的时候，需要把对应的页面编号存进缓存
            Object[] pkIds = args.getListSelectedData().getPrimaryKeyValues();
            DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(pkIds[0], "eafc_scan_voucher");
            IPageCache pageCache = getPageCache();
            pageCache.put("pageId", deleteObj.getString("eafc_page_id"));
            pageCache.put("type", deleteObj.getString("eafc_scan_type"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击工具条的按钮时触发
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_on_volume":
                this.loadVolumeBox();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Renumbering runs only when the operate key is "delete" and the operation succeeded, so a
        // failed delete leaves serial numbers unchanged.
        if (args.getOperateKey().equals("delete") && args.getOperationResult().isSuccess()) {
            this.refreshSerialNo();
        }
    }

    /**
     * Depends on "pageId" and "type" having been cached by beforeDoOperation. Records of the
     * cached type get serial numbers 1..n in ascending "eafc_time_millis". For example, remaining
     * times 300, 100, 200 sort to 100, 200, 300 and receive 1, 2, 3. Any cached type other than
     * "voucher" goes to the "bill" branch.
     */
    public void refreshSerialNo() {
        IPageCache pageCache = this.getPageCache();
        //根据序号表的页面编号筛选出对应的凭证列表
        QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageCache.get("pageId"));
        DynamicObject [] scanObj = BusinessDataServiceHelper.load("eafc_scan_voucher",
                EafcUtil.getAllFieldSql("eafc_scan_voucher"), new QFilter[] {qFilter});
        //判空
        if (scanObj == null || scanObj.length == 0){
            return;
        }
        Map<String, List<DynamicObject>> eafcScanType = Arrays.stream(scanObj).collect(Collectors.groupingBy(o -> o.getString("eafc_scan_type")));

        // An AtomicInteger is used as the counter because the forEach lambda cannot change a local
        // int. Numbering starts at 1.
        AtomicInteger index = new AtomicInteger(1);
        if ("voucher".equals(pageCache.get("type"))) {
            List<DynamicObject> voucherList = eafcScanType.getOrDefault("voucher", Collections.emptyList());
            if (!voucherList.isEmpty()) {
                //对其余的凭证重新设置序号
                voucherList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis")))
                        .forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
                // The whole loaded array is saved, so records of the other scan type are written
                // back with their values unchanged.
                SaveServiceHelper.update(scanObj);
            }
        } else {
            List<DynamicObject> billList = eafcScanType.getOrDefault("bill", Collections.emptyList());
            if (!billList.isEmpty()) {
                billList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis")))
                        .forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
                SaveServiceHelper.update(scanObj);
            }
        }
    }

    /**
     * 装订案卷
     */
    public void loadVolumeBox() {
        // Toolbar handler that validates the selection against the linked "eafc_voucher" records
        // before opening the volume form.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "ScanVolumeVoucherListPlugin_0", "eafc-collect"));
            return;
        }
        //校验凭证所属的归档组织和账簿类型
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        DynamicObject[] scanValues = BusinessDataServiceHelper.load("eafc_scan_voucher",
                EafcUtil.getAllFieldSql("eafc_scan_voucher"), new QFilter[] {qFilter});
        // Each selected scan record points to a voucher through "eafc_voucher_id". Those ids
        // select the vouchers that are validated below.
        List<Long> svIds = Arrays.stream(scanValues).map(o -> o.getLong("eafc_voucher_id")).collect(Collectors.toList());

        QFilter qFilter1 = new QFilter("id", QCP.in, svIds);
        DynamicObject[] values = BusinessDataServiceHelper.load("eafc_voucher",
                "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.number,eafc_business.id",
                new QFilter[] {qFilter1});

        // If none of the selected scan records links to a loaded voucher, the same tip is shown as
        // for an empty selection.
        if (values.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "ScanVolumeVoucherListPlugin_0", "eafc-collect"));
            return;
        }
        Set<String> dateSet =new HashSet<>(8);
        // The first voucher's archive org is the reference that every other voucher must match,
        // compared as strings.
        String arcorg = values[0].getString("eafc_arcorg.id");
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            String businessNumber = value.getString("eafc_business.number");
            if (!arcorg.equals(value.getString("eafc_arcorg.id"))){
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一组织内的凭证！", "ScanVolumeVoucherListPlugin_1", "eafc-collect"));
                return;
            }
            // A zero id is treated as a missing reference, so the voucher is rejected.
            if(arcOrgId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("归档组织不可为空！", "ScanVolumeVoucherListPlugin_2", "eafc-collect"));
                return ;
            }
            if(bookTypeId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不可为空！", "ScanVolumeVoucherListPlugin_3", "eafc-collect"));
                return ;
            }
            if(businessId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("三级类别不可为空！", "ScanVolumeVoucherListPlugin_4", "eafc-collect"));
                return ;
            }
            if(period==null){
                this.getView().showTipNotification(ResManager.loadKDString("期属不可为空！", "ScanVolumeVoucherListPlugin_5", "eafc-collect"));
                return ;
            }
            // The key joins archive org and book type, e.g. org 10 and book type 20 give "_10_20".
            // A second distinct key makes the set larger than one, and the loop stops.
            StringBuilder unique=new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            String sar =calendar.get(Calendar.YEAR) + "" + calendar.get(Calendar.MONTH);
            unique.append("_").append(arcOrgId).append("_").append(bookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("所选数据组织、账簿类型不一致！", "ScanVolumeVoucherListPlugin_6", "eafc-collect"));
                return;
            }
        }
        // The scan records are loaded again by the selected keys so their voucher ids can be
        // passed to the volume form.
        if (!(selectedRows.getPrimaryKeyValues() == null) && selectedRows.getPrimaryKeyValues().length > 0) {
            DynamicObject[] vouchers = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("eafc_scan_voucher"));
            //组装凭证id
            List<Long> voucherIds = new ArrayList<>(8);
            for (DynamicObject voucher : vouchers) {
                voucherIds.add(voucher.getLong("eafc_voucher_id"));
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            // The volume form id comes from the enum entry for "eafc_voucher", and its file form
            // id is passed as "entityNumber".
            FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId("eafc_voucher");
            billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            //custom
            billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add");
            billShowParameter.setCustomParam("PARAMS_IDS", voucherIds);
            // Besides the voucher ids, the scan record ids and the "scanVolume" flag are passed so
            // the opened form can tell this call came from the scan list.
            billShowParameter.setCustomParam("selectScanIds", selectedRows.getPrimaryKeyValues());
            billShowParameter.setCustomParam("scanVolume",true);
            billShowParameter.setCustomParam("entityNumber", volumeRelEnum.getFileFormId());
            // Registers this plugin to receive closedCallBack under CLOSE_BACK_SCAN_VOLUME.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_SCAN_VOLUME));
            this.getView().showForm(billShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！", "ScanVolumeVoucherListPlugin_0", "eafc-collect"));
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void setMultiSortFields(MultiFieldsSortEvent evt) {
        super.setMultiSortFields(evt);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Runs on list load after the base setup and overrides its order with "currenttime desc",
        // so the newest records appear first.
        super.filterColumnSetFilter(args);
        // 列表加载会触发此事件
        args.setOrderBy("currenttime desc");
    }

    /**
     * 弹窗页面关闭回调，刷新列表
     **/
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the volume modal opened by loadVolumeBox triggers the list refresh.
        if (CLOSE_BACK_SCAN_VOLUME.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
}
