/*
 * Turns text typed into the search box into scan-result rows of eafc_scan_voucher for the current
 * page, then shows those rows in an embedded list. Depending on the fpy_radiogroupfield scan type,
 * the text is matched against original bills (bill number or scan bill number) or vouchers
 * (numeric id, unique id or scan bill number), limited to permitted archive organisations. Scanned
 * bills are expanded into their linked vouchers through eafc_voucher_bill, preferring direct
 * links. Rows are tied to this tab by eafc_page_id. eafc_billid holds the bill id for bill-derived
 * rows and a single space for scanned vouchers, which is how the list separates the two scan
 * types. A child form that returns "close" closes this page.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 判断输入内容获取业务数据【原始单据或凭证】
 * 若是业务单据，获取原始单据关联的凭证（多个），排除已组卷的凭证后，生成多条凭证扫码数据，展示在列表中；
 * 若是凭证，生成凭证扫码数据，展示在列表中
 *
 */
public class ScanVolumeFormPlugin extends AbstractCommonFormPlugin implements SearchEnterListener {

    private static final Log log = LogFactory.getLog(ScanVolumeFormPlugin.class);

    /**
     * Entity keys used for loading records; they are also passed to saveData as the sign that
     * selects its branch.
     */
    private static final String EAFC_BILL = "eafc_bill";
    private static final String EAFC_VOUCHER = "eafc_voucher";

    /**
     * Makes this plugin the enter listener of the fpy_searchap search control, so pressing enter
     * runs search; forms without that control skip the registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getView().getControl("fpy_searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Supplies no custom listener keys.
     */
    protected List<String> getListenerCustomKeys() {
        return Collections.emptyList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 修改扫描类型，修改扫码结果列表的展示数据
        String fieldKey = e.getProperty().getName();
        // Only a change of the scan-type radio field reloads the list; other property changes just
        // reach the base class.
        if (StringUtil.equals("fpy_radiogroupfield", fieldKey)) {
            // 获取当前页面ID
            String pageId = this.getView().getPageId();
            // 根据扫描类型修改展示数据
            if (StringUtil.equals("bill", (String) this.getModel().getValue("fpy_radiogroupfield"))) {
                //显示原始单据相关扫码数据列表
                //创建一个普通列表过滤参数
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("eafc_page_id", "=", pageId);
                // Rows whose eafc_billid is not a single space were written by
                // getRelationVoucherId, so this shows only bill-derived voucher rows.
                QFilter billQFilter = new QFilter("eafc_billid", "!=", " ");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                qFilters.add(billQFilter);
                listFilterParameter.setQFilters(qFilters);
                showVoucherVolumeListForm(listFilterParameter);
            } else {
                //显示凭证相关扫码数据列表
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("eafc_page_id", "=", pageId);
                // A single space in eafc_billid marks rows created by the voucher branch of
                // saveData. Both branches open the same voucher list and differ only in this
                // filter.
                QFilter voucherQFilter = new QFilter("eafc_billid", "=", " ");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                qFilters.add(voucherQFilter);
                listFilterParameter.setQFilters(qFilters);
                showVoucherVolumeListForm(listFilterParameter);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        ((Control) searchEnterEvent.getSource()).getKey();
        // 获取搜索内容
        String text = searchEnterEvent.getText();
        //获取页面ID区分
        String pageId = this.getView().getPageId();
        // Empty input stops here with a tip, so no lookup or save runs.
        if (StringUtil.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容", "ScanVolumeFormPlugin_0", "eafc-collect", new Object[0]));
            return;
        }

        //判断当前页面扫码结果数据中是否已含有当前输入内容，如果存在不让重复操作
        QFilter tQFilter = new QFilter("eafc_coverno", "=", text);
        // Duplicate guard scoped to this page. Voucher scans store the typed text in eafc_coverno,
        // while bill scans store the voucher id there. The text is therefore compared against
        // those stored values.
        QFilter pQfilter = new QFilter("eafc_page_id", "=", pageId);
        List<QFilter> qFilters0 = new ArrayList<>();
        qFilters0.add(tQFilter);
        qFilters0.add(pQfilter);
        DynamicObject[] arr = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters0.toArray(new QFilter[0]));
        if (ArrayUtils.isNotEmpty(arr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿重复扫描数据", "ScanVolumeFormPlugin_1", "eafc-collect", new Object[0]));
            return;
        }

        // Organisation ids that restrict the lookups; when the list is empty, getBillIds and
        // getVoucherIds add no organisation filter.
        List<Long> permOrgIds = getPermOrgIds(false);
        List<Object> ids = new ArrayList<>();
        // In bill mode both lookups run and their ids are concatenated, so the text may match
        // either the bill number or the scan bill number.
        if ("bill".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            List<Object> billNoIds = getBillIds(permOrgIds, text, "eafc_billno");
            if (CollectionUtils.isNotEmpty(billNoIds)) {
                ids.addAll(billNoIds);
            }
            List<Object> scanNoIds = getBillIds(permOrgIds, text, "eafc_scanbillno");
            if (CollectionUtils.isNotEmpty(scanNoIds)) {
                ids.addAll(scanNoIds);
            }
        } else {
            // Only optionally signed all-digit text is tried as a primary key, and the unique id
            // is tried only when the key finds nothing. For example, "12345" goes to the id
            // lookup, while "ABC-1" skips straight to the scan bill number.
            if (text.matches("-?\\d+")) {
                List<Object> voucherIds = getVoucherIds(permOrgIds, text, "id");
                if (CollectionUtils.isNotEmpty(voucherIds)) {
                    ids.addAll(voucherIds);
                } else {
                    List<Object> uniqueNoIds = getVoucherIds(permOrgIds, text, "eafc_uniqueid");
                    if (CollectionUtils.isNotEmpty(uniqueNoIds)) {
                        ids.addAll(uniqueNoIds);
                    }
                }
            }
            // The scan bill number lookup runs for every voucher-mode text, numeric or not, and
            // its ids are appended to any found above.
            List<Object> scanNoIds = getVoucherIds(permOrgIds, text, "eafc_scanbillno");
            if (CollectionUtils.isNotEmpty(scanNoIds)) {
                ids.addAll(scanNoIds);
            }
        }

        // With no match nothing is saved and the list is not refreshed.
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到数据", "ScanVolumeFormPlugin_2", "eafc-collect", new Object[0]));
            return;
        }

        //原始单据数据展示到列表中
        if ("bill".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            //根据单据id获取所有数据
            DynamicObject[] billObjArray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EAFC_BILL));
            //存入扩展数据
            saveData(billObjArray, pageId, EAFC_BILL, text);
            //显示原始单据相关扫码数据列表
            //创建一个普通列表过滤参数
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("eafc_page_id", "=", pageId);
            QFilter billQFilter = new QFilter("eafc_billid", "!=", " ");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            qFilters.add(billQFilter);
            listFilterParameter.setQFilters(qFilters);
            showVoucherVolumeListForm(listFilterParameter);
        } else {
            //根据id获取所有数据
            DynamicObject[] voucherObjArray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EAFC_VOUCHER));
            //存入扩展数据
            saveData(voucherObjArray, pageId, EAFC_VOUCHER, text);
            //显示凭证相关扫码数据列表
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("eafc_page_id", "=", pageId);
            QFilter voucherQFilter = new QFilter("eafc_billid", "=", " ");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            qFilters.add(voucherQFilter);
            listFilterParameter.setQFilters(qFilters);
            showVoucherVolumeListForm(listFilterParameter);
        }
        //查询完强制清空输入框上次输入数据
        Search eafcRightSerch = this.getView().getControl("fpy_searchap");
        // The box is cleared and refreshed only after a successful scan; the early returns above
        // leave the typed text in place.
        eafcRightSerch.setSearchKey("");
        this.getView().updateView("fpy_searchap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //组卷成功后关闭标签页
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Any other return data, including null, leaves the page open.
        if ("close".equals(returnData)) {
            this.getView().close();
        }
    }

    /**
     * 保存扫码结果信息到扩展表
     *
     * @param objArray
     * @param pageId
     * @param sign
     * @param msg
     */
    public void saveData(DynamicObject[] objArray, String pageId, String sign, String msg) {
        List<DynamicObject> addList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();

        if (EAFC_BILL.equals(sign)) {
            //根据单据获取关联的凭证，保存到凭证扫码结果表中
            for (DynamicObject billObj : objArray) {
                //根据单据id获取关联的凭证（可能多条）
                getRelationVoucherId(billObj, pageId);
            }
        } else if (EAFC_VOUCHER.equals(sign)) {
            // setScanVoucherObj counts only saved voucher rows on the page, so every object in
            // this batch gets the same base number. batchIndex adds 0, 1, 2 and so on. For
            // example, with 3 saved rows and two new vouchers the serials become 4 and 5.
            int batchIndex = 0;
            for (DynamicObject voucherObj : objArray) {
                // 校验扫码结果信息中是否存在当前凭证
                QFilter qFilter = new QFilter("eafc_voucher_id", "=", voucherObj.getString("id"));
                DynamicObject scanVoucherObj = BusinessDataServiceHelper.loadSingle("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilter.toArray());
                if (StringUtil.isNotEmpty(scanVoucherObj)) {
                    // 存在则直接更新属性
                    DynamicObject updateObj = setScanVoucherObj(scanVoucherObj, voucherObj, pageId, msg, " ");
                    updateObj.set("eafc_volume_serial_no", updateObj.getInt("eafc_volume_serial_no") + batchIndex++);
                    updateList.add(updateObj);
                } else {
                    // 不存在,新增数据
                    DynamicObject newObj = setScanVoucherObj(BusinessDataServiceHelper.newDynamicObject("eafc_scan_voucher"), voucherObj, pageId, msg, " ");
                    newObj.set("eafc_volume_serial_no", newObj.getInt("eafc_volume_serial_no") + batchIndex++);
                    addList.add(newObj);
                }
            }
        }
        // Updated rows are written before new ones, and both are written in one call each after
        // the loop.
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * On first bind the list is filtered by page id only, so bill and voucher rows appear together
     * until the scan-type radio changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //创建一个普通列表过滤参数
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        //根据不同的页面ID获取相关数据，区分不同的页签
        String pageId = this.getView().getPageId();
        listFilterParameter.setFilter(new QFilter("eafc_page_id", "=", pageId));
        //显示列表
        showVoucherVolumeListForm(listFilterParameter);
    }

    /**
     * 加载展示原始单据相关扫码数据的列表
     */
    private void showBillVolumeListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");

        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_volume_data_list");

        Map<String, Object> params = new HashMap<>(4);
        params.put("page_source", this.getView().getFormShowParameter().getCustomParam("source"));

        // 数据表单ID, 报表列表单据ID一致
        lsp.setBillFormId("eafc_scan_bill");
        // 过滤条件
        lsp.setListFilterParameter(listFilterParameter);
        // 自定义参数
        lsp.setCustomParams(params);
        // 打开页面
        this.getView().showForm(lsp);
    }

    /**
     * 加载展示凭证相关扫码数据的列表
     */
    private void showVoucherVolumeListForm(ListFilterParameter listFilterParameter) {
        // Opens the standard bos_list form inside the eafc_volume_data_list container, listing
        // eafc_scan_voucher rows with the given filter. The form's "source" custom parameter is
        // passed on as page_source.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");

        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_volume_data_list");

        Map<String, Object> params = new HashMap<>(4);
        params.put("page_source", this.getView().getFormShowParameter().getCustomParam("source"));

        // 数据表单ID, 报表列表单据ID一致
        lsp.setBillFormId("eafc_scan_voucher");
        // 过滤条件
        lsp.setListFilterParameter(listFilterParameter);
        // 自定义参数
        lsp.setCustomParams(params);
        // 打开页面
        this.getView().showForm(lsp);
    }

    /**
     * 根据关键字查询原始单据
     *
     * @param property
     * @return
     */
    public List<Object> getBillIds(List<Long> permOrgIds, String text, String property) {

        List<QFilter> qFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(permOrgIds)) {
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", "in", permOrgIds);
            qFilters.add(arcOrgFilter);
        }
        QFilter billNoFilter = new QFilter(property, "=", text);
        // Status codes are compared as strings.
        QFilter statusFilter = new QFilter("eafc_data_stauts", "in", new String[]{"1", "2", "3"});
        QFilter relationVoucherFilter = new QFilter("eafc_isrel_voucher", "=", "1");
        qFilters.add(statusFilter);
        qFilters.add(billNoFilter);
        qFilters.add(relationVoucherFilter);
        DynamicObject[] billIdArray = BusinessDataServiceHelper.load(EAFC_BILL, "id", qFilters.toArray(new QFilter[0]));
        //把object转换为装id的list
        List<Object> billIdList = new ArrayList<>();

        if (ArrayUtils.isNotEmpty(billIdArray)) {
            List<Object> idList = Arrays.stream(billIdArray).map(item -> item.getPkValue()).collect(Collectors.toList());
            billIdList.addAll(idList);
        }
        return billIdList;
    }

    /**
     * 根据关键字查询凭证
     *
     * @param property
     * @return
     */
    public List<Object> getVoucherIds(List<Long> permOrgIds, String text, String property) {

        List<QFilter> qFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(permOrgIds)) {
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", "in", permOrgIds);
            qFilters.add(arcOrgFilter);
        }
        QFilter voucherFilter;
        if ("id".equals(property)) {
            voucherFilter = new QFilter(property, "=", Long.valueOf(text));
        } else {
            voucherFilter = new QFilter(property, "=", text);
        }
        QFilter statusFilter = new QFilter("eafc_data_stauts", "=", "2");
        qFilters.add(voucherFilter);
        qFilters.add(statusFilter);
        //把object转换为装id的list
        List<Object> voucherIdList;
        DynamicObject[] voucherIdArray = BusinessDataServiceHelper.load(EAFC_VOUCHER, "id", qFilters.toArray(new QFilter[0]));
        if (ArrayUtils.isNotEmpty(voucherIdArray)) {
            voucherIdList = Arrays.stream(voucherIdArray).map(item -> item.getPkValue()).collect(Collectors.toList());
        } else {
            // This empty list is immutable; callers only test it and addAll from it.
            voucherIdList = Collections.emptyList();
        }
        return voucherIdList;
    }

    /**
     * 赋值
     *
     * @param scanVoucher
     * @param voucherObj
     * @param pageId
     * @param msg
     * @param billId
     * @return
     */
    private DynamicObject setScanVoucherObj(DynamicObject scanVoucher, DynamicObject voucherObj, String pageId, String msg, String billId) {
        // 赋值
        scanVoucher.set("eafc_voucher_id", voucherObj.getString("id"));
        scanVoucher.set("eafc_arcorg", voucherObj.getDynamicObject("eafc_arcorg"));
        scanVoucher.set("eafc_book_type", voucherObj.getDynamicObject("eafc_book_type"));
        scanVoucher.set("eafc_period_new", voucherObj.getString("eafc_period_new"));
        scanVoucher.set("eafc_voucher_type", voucherObj.getString("eafc_voucher_type"));
        scanVoucher.set("eafc_vouchernum", voucherObj.getString("eafc_vouchernum"));
        scanVoucher.set("eafc_file_sign", voucherObj.getString("eafc_file_sign"));
        scanVoucher.set("eafc_billno", voucherObj.getString("eafc_file_code"));
        scanVoucher.set("eafc_coverno", msg);
        scanVoucher.set("eafc_page_id", pageId);
        scanVoucher.set("eafc_billid", billId);
        scanVoucher.set("currenttime", new Date());
        // The millisecond timestamp fixes the order in which getRelationVoucherId assigns serial
        // numbers.
        scanVoucher.set("eafc_time_millis", System.currentTimeMillis());
        scanVoucher.set("eafc_scan_type", this.getModel().getValue("fpy_radiogroupfield"));

        //判断查询是否有重复数据，赋值卷内流水号
        QFilter qFilter1 = new QFilter("eafc_page_id", "=", pageId);
        QFilter qFilter2 = new QFilter("eafc_scan_type", "=", "voucher");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        // This counts saved rows of scan type "voucher" on this page; rows built earlier in the
        // same batch are not yet saved and so are not counted.
        DynamicObject[] data = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters.toArray(new QFilter[0]));

        // A serial number is set here only in voucher mode, as count + 1, for example 1 on an
        // empty page. In bill mode the field is left for getRelationVoucherId to fill.
        if ("voucher".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            if (data != null && data.length != 0) {
                scanVoucher.set("eafc_volume_serial_no", data.length + 1);
            } else {
                scanVoucher.set("eafc_volume_serial_no", 1);
            }
        }
        return scanVoucher;
    }

    // 根据单据获取关联凭证，生成或更新扫码结果数据
    private void getRelationVoucherId(DynamicObject billObj, String pageId) {

        QFilter billIdFilter = new QFilter("eafc_billid", "=", billObj.getLong("id"));
        // A direct link is eafc_is_direct "1", null, empty or a single space; an indirect link is
        // "0".
        QFilter directFilter = new QFilter("eafc_is_direct", "=", "1").or(new QFilter("eafc_is_direct", "is null", "")).or(new QFilter("eafc_is_direct", "=", "")).or(new QFilter("eafc_is_direct", "=", " "));
        DynamicObject[] directRelations = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_voucherid", new QFilter[]{billIdFilter, directFilter});
        QFilter indirectFilter = new QFilter("eafc_is_direct", "=", "0");
        DynamicObject[] indirectRelations = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_voucherid", new QFilter[]{billIdFilter, indirectFilter});
        if (ArrayUtils.isEmpty(directRelations) && ArrayUtils.isEmpty(indirectRelations)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据未关联凭证", "ScanVolumeFormPlugin_7", "eafc-collect", new Object[0]));
            return;
        }

        // 优先取直接关联的凭证，没有时再取间接关联的凭证
        DynamicObject[] voucherObjArray = loadPendingVouchers(directRelations, billObj);
        if (ArrayUtils.isEmpty(voucherObjArray)) {
            voucherObjArray = loadPendingVouchers(indirectRelations, billObj);
        }
        if (ArrayUtils.isEmpty(voucherObjArray)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据所关联凭证都已组卷，请查看归档状态以及所属归档组织", "ScanVolumeFormPlugin_6", "eafc-collect", new Object[0]));
            return;
        }
        List<DynamicObject> updateList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        for (DynamicObject object : voucherObjArray) {
            // 校验扩展表中是否有对应凭证
            QFilter qFilter1 = new QFilter("eafc_voucher_id", "=", object.getString("id"));
            DynamicObject scanVoucher = BusinessDataServiceHelper.loadSingle("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilter1.toArray());
            if (StringUtil.isNotEmpty(scanVoucher)) {
                // 存在对应凭证
                if (pageId.equals(scanVoucher.getString("eafc_page_id"))) {
                    // 当前页面组卷存在对应凭证,阻断操作
                    String voucherNum = scanVoucher.getString("eafc_vouchernum");
                    String voucherType = scanVoucher.getString("eafc_voucher_type");
                    this.getView().showTipNotification(ResManager.loadKDString("该单据关联的凭证【凭证字】:", "ScanVolumeFormPlugin_3", "eafc-collect", new Object[0]) + voucherType + ResManager.loadKDString(" 【凭证号】:", "ScanVolumeFormPlugin_4", "eafc-collect", new Object[0]) + voucherNum + ResManager.loadKDString(" 已存在，请勿重复操作！如您存在该凭证的纸质附件，请线下将纸质附件提交并与该凭证进行绑定。", "ScanVolumeFormPlugin_5", "eafc-collect", new Object[0]));
                    return;
                } else {
                    // 其他页面组卷存在对应凭证,修改对应属性
                    // 存在则直接更新属性
                    DynamicObject updateObj = setScanVoucherObj(scanVoucher, object, pageId, object.getString("id"), billObj.getString("id"));
                    updateList.add(updateObj);
                }
            } else {
                // 不存在,新增数据
                DynamicObject newObj = setScanVoucherObj(BusinessDataServiceHelper.newDynamicObject("eafc_scan_voucher"), object, pageId, object.getString("id"), billObj.getString("id"));
                addList.add(newObj);
            }
        }
        //判断查询是否有重复数据，赋值卷内流水号
        if (CollectionUtils.isNotEmpty(addList) || CollectionUtils.isNotEmpty(updateList)) {
            // Added rows come first and updated rows after them. Each row's serial is the saved
            // bill-type row count plus its position in mergeList plus 1. The sort by
            // eafc_time_millis orders only the assignments, not the numbers. For example, 2 saved
            // rows and 3 merged rows give 3, 4 and 5.
            List<DynamicObject> mergeList = new ArrayList<>();
            mergeList.addAll(addList);
            mergeList.addAll(updateList);
            QFilter qFilter1 = new QFilter("eafc_page_id", "=", pageId);
            QFilter qFilter2 = new QFilter("eafc_scan_type", "=", "bill");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter1);
            qFilters.add(qFilter2);
            DynamicObject[] data = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters.toArray(new QFilter[0]));
            if (data != null && data.length != 0) {
                mergeList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis"))).forEach(o -> o.set("eafc_volume_serial_no", data.length + mergeList.indexOf(o) + 1));
            } else {
                mergeList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis"))).forEach(o -> o.set("eafc_volume_serial_no", mergeList.indexOf(o) + 1));
            }
        }

        // New rows are saved before updated ones.
        if (CollectionUtils.isNotEmpty(addList)) {
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    // 获取未组卷且单据对应的凭证
    private DynamicObject[] loadPendingVouchers(DynamicObject[] relationVoucherObj, DynamicObject billObj) {
        if (ArrayUtils.isEmpty(relationVoucherObj)) {
            return new DynamicObject[0];
        }
        // Relation rows hold the voucher id in eafc_voucherid; those ids feed the "in" filter
        // below.
        Object[] voucherIds = Arrays.stream(relationVoucherObj).map(item -> item.getLong("eafc_voucherid")).toArray();
        // 根据凭证id获取单据所属归档组织下的凭证
        List<QFilter> qfilters = new ArrayList<>();
        QFilter statusFilter = new QFilter("eafc_data_stauts", "=", "2");
        QFilter arcOrgFilter = new QFilter("eafc_arcorg", "=", billObj.getDynamicObject("eafc_arcorg").getPkValue());
        QFilter qFilter = new QFilter("id", "in", voucherIds);
        qfilters.add(statusFilter);
        qfilters.add(arcOrgFilter);
        qfilters.add(qFilter);
        return BusinessDataServiceHelper.load(EAFC_VOUCHER, EafcUtil.getAllFieldSql(EAFC_VOUCHER), qfilters.toArray(new QFilter[0]));
    }


}
