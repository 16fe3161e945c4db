/*
 * Drives a form that totals and lists diff-detail records for one business type. setData reads the
 * filter fields on the form (status, month, archive organisations, book types) into instance
 * fields, and getQFilter turns them into QFilters. Those filters feed the per-status totals in
 * updateCountData, the embedded detail list opened by openDetailList, and the Excel export.
 * Changing a filter field or clicking refresh recomputes the totals, and the update button opens a
 * modal system picker whose callback fetches should-collect data and then refreshes. Export reads
 * the embedded list's selected rows through a page id held in the page cache, expands each row by
 * its related archives, merges the master columns across those rows, uploads the workbook and
 * downloads it. The opener's businessType and showShould show parameters decide the business
 * filter, the list bill form, and whether the should-status column, button and filter apply.
 */
package kd.eafc.collect.formplugin.count;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.write.merge.AbstractMergeStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Form plugin that also listens for the list control's bind event, which opens the detail list,
 * and for F7 selection on the two base-data fields, which narrows their choices.
 */
public class DiffDetailAnalysisPlugin extends AbstractFormPlugin implements BeforeBindDataListener, BeforeF7SelectListener{

    /**
     * Control key of the BillList; initialize registers this plugin on it as its before-bind-data
     * listener.
     */
    private static final String LIST_LABEL_NAME = "billlistap";
    /**
     * 缓存差异明细列表的页面id
     */
    private static final String DETAIL_LIST_PAGE_ID = "detail_list_page_id";

    /**
     * Model and control key of the multi-select archive-organisation field; the F7 filter,
     * getArcOrgIds, setArcOrgIds and updateData all read it by this key.
     */
    private static final String EAFC_ARCORG_KEY = "data_eafc_arcorg";

    /**
     * Key of the multi-select book-type field; its F7 picker refuses to open until an archive
     * organisation is selected.
     */
    private static final String EAFC_BOOK_TYPE = "data_eafc_book_type";

    /**
     * Page-cache key under which getOrgMap stores the Base64-serialized permission map, so the
     * permission lookup runs at most once per page while the cache holds it.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    /**
     * Directory name passed to EafcUtil.getInvoiceDir to build the upload path of exported
     * workbooks.
     */
    private static final String DIFF_DETAIL_EXPORT = "DIFF_DETAIL_EXPORT";

    /**
     * Shared attachment file service; buildDiffDetailExcel uploads the workbook through it and
     * uses the returned path in the download URL.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * Defaults to 1. afterCreateNewData replaces it with the businessType show parameter, which it
     * sets to this default when the opener passes none.
     */
    private Integer businessType = 1;

    /**
     * Value of data_status as last read by setData; "2" restricts the query to records with at
     * least one status of "0".
     */
    private String dataStatus;

    /**
     * Month of data_time formatted as yyyy-MM, or null when no date is chosen, in which case no
     * period filter is added.
     */
    private String dataPeriod;

    /**
     * Ids of the selected archive organisations, or null when none is selected; null or empty
     * means no organisation filter.
     */
    private List<Long> arcOrgIds;

    /**
     * Ids of the selected book types, or null when none is selected, which leaves book types
     * unfiltered.
     */
    private List<Long> bookTypeIds;

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations, toolbar clicks would not reach itemClick and F7 opens would
        // not reach beforeF7Select.
        super.registerListener(e);
        // Clicks on items of toolbar fpy_toolbarap are routed to itemClick by item key.
        this.addItemClickListeners("fpy_toolbarap");
        BasedataEdit fieldEditArgOrg = (BasedataEdit) this.getView().getControl(EAFC_ARCORG_KEY);
        // Both base-data fields share this listener, and beforeF7Select tells them apart by
        // control key.
        fieldEditArgOrg.addBeforeF7SelectListener(this);
        BasedataEdit fieldEditBookType = (BasedataEdit) this.getView().getControl(EAFC_BOOK_TYPE);
        fieldEditBookType.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Registering here is what makes beforeBindData, and so openDetailList, run when the list
        // control binds.
        BillList billList = getControl(LIST_LABEL_NAME);
        billList.addBeforeBindDataListener(this);

        // 设置日期格式为精确到月的格式，未设置type属性
        HashMap<String, Object> itemMap = new HashMap<>();
        // Only the display mask is changed; the control metadata keeps whatever type it already
        // has.
        itemMap.put("mask", "yyyy-MM");

        HashMap<String, Object> filedMap = new HashMap<>();
        filedMap.put("item", itemMap);
        // Applies the mask to the data_time control so the month picker shows and edits year-month
        // only.
        this.getView().updateControlMetadata("data_time", filedMap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获得传递的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            // The opener may pass an organisation id and a yyyy-MM period to preselect; both are
            // used only when both are present.
            Long arcOrgId = (Long) formShowParameter.getCustomParam("arcOrgId");
            String dataPeriod = (String) formShowParameter.getCustomParam("dataPeriod");
            // When the opener passes no businessType, the field default is stored back into the
            // show parameter so getQFilter and openDetailList, which read the parameter, see a
            // value.
            if (formShowParameter.getCustomParam("businessType") == null) {
                formShowParameter.setCustomParam("businessType", businessType);
            }
            // Reloads the field from the parameter, so both always agree after this point.
            businessType = (Integer) formShowParameter.getCustomParam("businessType");
            // Without a true showShould parameter, the update button and the panel
            // fpy_flexpanelap7 are hidden, as the should-status column plays no part.
            if (!isShowShould()) {
                this.getView().setVisible(false, "baritem_update", "fpy_flexpanelap7");
            }
            // 若存在Id则进行填充，只填充一个
            if (arcOrgId != null && StringUtil.isNotEmpty(dataPeriod)) {
                // The period string is parsed back to a Date because data_time holds a Date that
                // setDataPeriod later formats again as yyyy-MM.
                this.getModel().setValue("data_time", DateUtils.stringToDate(dataPeriod, "yyyy-MM"));
                // The multi-select field is given a one-element id array, so only the passed
                // organisation is preselected.
                this.getModel().setValue("data_eafc_arcorg", new Long[] {arcOrgId});
            }
        }
        // Fills the totals once with the initial filters; later changes refresh them through
        // propertyChanged.
        updateCountData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The event source is the BasedataEdit that opened the picker; its key decides which
        // filter is added.
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        // 归档组织
        if (EAFC_ARCORG_KEY.equals(key)) {
            // 当前用户有权限的组织列表
            List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(this.getPageCache(), this.getView());
            // 追加组织id列表
            evt.getCustomQFilters().add(new QFilter("id", "in", currentUserAcrOrgList));
        }

        // 账簿类型基础资料
        if (EAFC_BOOK_TYPE.equals(key)) {
            // 当前选中的 归档组织id列表
            List<Object> arcOrgIds = this.getArcOrgIds();
            // 若未选中归档组织
            if (arcOrgIds == null || arcOrgIds.isEmpty()) {
                // With no organisation chosen, the book-type picker is cancelled, because the
                // permitted book types are looked up from the chosen organisations.
                this.getView().showTipNotification(ResManager.loadKDString("请选择归档组织", "DiffDetailAnalysisPlugin_0", "eafc-collect", new Object[0]));
                // 取消弹窗
                evt.setCancel(true);
                // Returns after cancelling so no book-type filter is added to a picker that does
                // not open.
                return;
            }
            // 先获取缓存，若无则查询并设置缓存
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // 根据当前有权限的组织列表
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, arcOrgIds, -1);
            // The id list narrows the picker on top of any filters it already has.
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }

    /**
     * Returns the raw fbasedataid_id values of the selected organisations, or an immutable empty
     * list when none are selected; callers must not add to it.
     */
    private List<Object> getArcOrgIds() {
        // A multi-select base-data value is a collection of link rows, each carrying the
        // referenced id in fbasedataid_id.
        DynamicObjectCollection arcorgs = (DynamicObjectCollection) this.getModel().getValue("data_eafc_arcorg");
        if (arcorgs != null && !arcorgs.isEmpty()) {
            return arcorgs.stream().map(v->v.get("fbasedataid_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Returns a map from key to permitted organisation ids, computed once per page and then read
     * from the page cache.
     */
    private Map<String, List<Long>> getOrgMap() {
        // The page cache holds only strings, so the map is stored Base64-serialized.
        IPageCache pageCache = this.getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        // A blank entry means nothing is cached yet, so the permission query runs and its result
        // is cached for later calls.
        if (StringUtil.isBlank(permCacheMapStr)) {
            // 当前用户有【档案模块】权限的【归档类组织】的归档类组织组合形成的模型
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect",
                EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                "47150e89000000ac");
            // Stored immediately so the next beforeF7Select or updateData skips the query.
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        }
        else {
            // Later calls deserialize the cached map instead of querying again.
            collectPermMap = (Map<String, List<Long>>)SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches on the toolbar item key; unknown keys are ignored.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baritem_update":
                // 更新应归数需要选择导入系统
                this.openShouldSystemSelectPage();
                break;
            case "baritem_export":
                this.showExportForm();
                break;
            case "baritem_refresh":
                this.refreshData();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return value means the modal was closed without a choice, so nothing is updated.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The action id matches the one given to CloseCallBack in openShouldSystemSelectPage.
        String actionId = closedCallBackEvent.getActionId();
        // 选择导入系统类型
        if (actionId.equals("shouldSystemSelect")) {
            // The modal returns the codes of the chosen systems, such as "cq" or "eas", which
            // updateData checks one by one.
            List<String> systemList = (List<String>) closedCallBackEvent.getReturnData();
            this.shouldSystemSelect(systemList);
        }
    }

    private void refreshData() {
        //刷新列表
        BillList billList = getControl(LIST_LABEL_NAME);
        // Re-renders the list control, then recomputes the totals with the current filters.
        this.getView().updateView(billList.getKey());
        this.updateCountData();
    }

    /**
     * Counts, under the current filters, how many records are normal for each status, writes the
     * four totals to the model, and colours and relabels the execute and receive totals by
     * comparing them.
     */
    private void updateCountData() {
        // Uses the same filters as the list, so the totals match the rows the list shows.
        List<QFilter> filters = this.getQFilter();
        // try-with-resources closes the DataSet after reading it.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DiffDetailAnalysisPlugin.countData",
            "fpy_eafc_diffdetail",
            "eafc_period,eafc_should_status,eafc_execute_status,eafc_receive_status,eafc_archive_status",
            filters.toArray(new QFilter[0]), null)
            .select("eafc_period,case when eafc_should_status='1' then 1 else 0 end eafc_should_status,case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status,case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status,case when eafc_archive_status='1' then 1 else 0 end eafc_archive_status")
            .groupBy(new String[]{"eafc_period"})
            .sum("eafc_should_status", "should_count")
            .sum("eafc_execute_status", "execute_count")
            .sum("eafc_receive_status", "receive_count")
            .sum("eafc_archive_status", "archive_count")
            .finish()) {
            // Totals stay 0 when the query returns no rows.
            Integer shouldCount = 0;
            Integer executeCount = 0;
            Integer receiveCount = 0;
            Integer archiveCount = 0;
            int index = 0;
            // Only the first group row is read; the break on the second pass keeps later groups
            // out of the totals.
            for (Row row : dataSet) {
                // 只执行一次
                if (index != 0) {
                    break;
                }
                shouldCount = row.getInteger("should_count");
                executeCount = row.getInteger("execute_count");
                receiveCount = row.getInteger("receive_count");
                archiveCount = row.getInteger("archive_count");
                index++;
            }
            this.getModel().setValue("should_count", shouldCount);
            this.getModel().setValue("execute_count", executeCount);
            this.getModel().setValue("receive_count", receiveCount);
            this.getModel().setValue("archive_count", archiveCount);

            // Grey by default; the execute total turns red only when should-status is shown and
            // the should and execute totals differ.
            String executeCountForeColor = "#666666";
            if (this.isShowShould() && !shouldCount.equals(executeCount)) {
                executeCountForeColor = "red";
            }
            // Receive is compared with execute, not with should, so this check applies whether or
            // not should-status is shown.
            String receiveCountForeColor = receiveCount.equals(executeCount) ? "#666666" : "red";

            HashMap<String, Object> executeFieldMap = new HashMap<>();
            // "fc" is the fore-colour metadata property of the field control.
            executeFieldMap.put("fc", executeCountForeColor);
            this.getView().updateControlMetadata("execute_count", executeFieldMap);

            HashMap<String, Object> receiveFieldMap = new HashMap<>();
            receiveFieldMap.put("fc", receiveCountForeColor);
            this.getView().updateControlMetadata("receive_count", receiveFieldMap);

            String executeCountTextForeColor = "执行总数（数据正常）";
            if (this.isShowShould()) {
                // Compares should with execute: equal is normal, should larger means missing,
                // smaller means surplus; e.g. should 5 and execute 3 gives the "missing" label.
                executeCountTextForeColor = shouldCount.equals(executeCount) ? "执行总数（数据正常）" : shouldCount.compareTo(executeCount) > 0 ? "执行总数（数据缺失）" : "执行总数（数据多余）";
            }
            // Same three-way choice for receive against execute; e.g. execute 4 and receive 6
            // gives the "surplus" label.
            String receiveCountTextForeColor = receiveCount.equals(executeCount) ? "接收总数（数据正常）" : executeCount.compareTo(receiveCount) > 0 ? "接收总数（数据缺失）" : "接收总数（数据多余）";
            // The label texts sit beside the count fields and change with each refresh.
            Label executeCountLabel = this.getView().getControl("execute_count_text");
            executeCountLabel.setText(executeCountTextForeColor);
            Label receiveCountLabel = this.getView().getControl("receive_count_text");
            receiveCountLabel.setText(receiveCountTextForeColor);
        }
    }

    /**
     * Validates the chosen systems and fetches should-collect data for the current month,
     * organisations and book types; returns true only when the fetch ran, which tells
     * shouldSystemSelect to refresh.
     */
    private boolean updateData(List<String> systemList) {
        // openShouldSystemSelectPage checks before opening the modal that the month and
        // organisations are set.
        Date dataTime = (Date)this.getModel().getValue("data_time");
        DynamicObjectCollection arcorgs = (DynamicObjectCollection)this.getModel().getValue("data_eafc_arcorg");
        // Re-reads businessType from the show parameter, where afterCreateNewData stored it.
        businessType = (Integer) this.getView().getFormShowParameter().getCustomParam("businessType");

        // Rejects the request when "cq" is the only system chosen and the business type is not 1;
        // if other systems are chosen too, the request goes on.
        if (businessType.intValue() != 1 && systemList.size() == 1 && systemList.contains("cq")) {
            this.getView().showTipNotification("“苍穹”系统仅支持凭证的应归数获取");
            return false;
        }

        // Each of "cq" and "eas" needs its own API configuration, and the check applies only to
        // the ones chosen.
        if (
            systemList.contains("cq") && !ShouldCollectDataHelper.checkCQAPIConfig()
                || systemList.contains("eas")  && !ShouldCollectDataHelper.checkEASAPIConfig()
        ) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置api的相关配置，请先到【开发平台-电子档案云-基础数据-服务配置中心-全局配置参数】中添加。", "DiffDetailAnalysisPlugin_9", "eafc-collect", new Object[0]));
            return false;
        }

        // Any code other than "cq" and "eas" is treated as an integration system group number.
        List<String> integrateSystems = systemList.stream().filter(system1 -> !Arrays.asList("cq", "eas").contains(system1)).collect(Collectors.toList());
        for (String system : integrateSystems) {
            // Each integration system needs a data-source record of the COUNT interface type; the
            // first one without it stops the update and names that code.
            if (!QueryServiceHelper.exists("eafc_im_ds", new QFilter[] {new QFilter("group.number", "=", system), new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.COUNT.getVal() + "")}))
            {
                this.getView().showTipNotification(String.format("编码为%s的集成系统未配置应归数接口。", system));
                return false;
            }
        }

        // The external fetch takes the period as a yyyy-MM string.
        String period = DateUtils.format(dataTime, "yyyy-MM");

        // Organisation numbers are collected alongside the ids from getArcOrgIds, and both go to
        // fetchData.
        Set<String> arcOrgNumbers = arcorgs.stream().map(v->v.getString("fbasedataid.number")).collect(Collectors.toSet());
        DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("data_eafc_book_type");
        // Stays empty when no book type is selected, so fetchData gets an empty set rather than
        // null.
        Set<String> bookTypeNumbers = new HashSet<>(1);
        if (bookTypes != null && !bookTypes.isEmpty()) {
           bookTypeNumbers = bookTypes.stream().map(v->v.getString("fbasedataid.number")).collect(Collectors.toSet());
        }
        // 先获取缓存，若无则查询并设置缓存，再转换为集合
        Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // This call does the actual fetch; any exception it throws propagates, and the success
        // message and true result are skipped.
        ShouldCollectDataHelper.fetchData(period, getArcOrgIds(), arcOrgNumbers, bookTypeNumbers, orgSet, businessType, systemList);
        this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "DiffDetailAnalysisPlugin_10", "eafc-collect", new Object[0]));
        return true;
    }

    /**
     * 导出差异明细 Excel
     * 按列表已选的 id 查询；同一凭证关联多条档案时，主文件列跨行合并。
     */
    private void showExportForm() {
        // 1. 从列表视图取选中行
        String pageId = this.getView().getPageCache().get(DETAIL_LIST_PAGE_ID);
        // The list page id is cached by openDetailList; with no cached id or a view that is not a
        // list, there is no selection to export.
        IFormView listView = pageId == null ? null : this.getView().getView(pageId);
        if (!(listView instanceof IListView)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要引出的数据。", "DiffDetailAnalysisPlugin_26", "eafc-collect", new Object[0]));
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView)listView).getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要引出的数据。", "DiffDetailAnalysisPlugin_26", "eafc-collect", new Object[0]));
            return;
        }
        // Primary keys of the selected rows become an id filter added to the current filters.
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();

        // 2. 当前筛选 + id in [...]
        List<QFilter> filters = this.getQFilter();
        // Adding is possible because getQFilter returns a new mutable list on each call; a
        // selected row outside the current filters is not exported.
        filters.add(new QFilter("id", "in", selectedIds));

        // Read once so the column count, head and row cells all use the same value.
        final boolean showShould = this.isShowShould();
        final String selectFields = "id,eafc_file_id,eafc_period,eafc_file_code,eafc_file_sign,eafc_arcorg.name,"
            + "eafc_book_type.name,eafc_business.name,eafc_should_status,eafc_execute_status,eafc_receive_status,eafc_archive_status";

        // Sorted by period, which sets the row order of the workbook.
        DynamicObjectCollection rows = QueryServiceHelper.query("fpy_eafc_diffdetail", selectFields,
            filters.toArray(new QFilter[0]), "eafc_period");
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可引出的数据。", "DiffDetailAnalysisPlugin_11", "eafc-collect", new Object[0]));
            return;
        }

        // 3. 构建 Excel 并上传
        String fileUrl = buildDiffDetailExcel(rows, showShould);

        // 4. 触发下载
        this.getView().download("attachment/download.do?path=" + fileUrl);
    }

    /**
     * 差异明细 Excel：
     *   - 每个 fileId 按其关联的档案条数输出多行，主文件列跨这些行合并；无档案则 1 行，档案列留空
     *   - 关联原始凭证数作为单独列放在主文件区
     *   - 末尾 6 列为档案明细
     * 返回上传后的文件路径。
     */
    private String buildDiffDetailExcel(DynamicObjectCollection rows, boolean showShould) {
        // 收集所有 fileId，批量查凭证 id 和关联档案
        Set<String> fileIds = new LinkedHashSet<>();
        // A LinkedHashSet drops duplicate and empty file ids while keeping row order for the batch
        // lookups.
        for (DynamicObject row : rows) {
            String fileId = row.getString("eafc_file_id");
            if (StringUtil.isNotEmpty(fileId)) {
                fileIds.add(fileId);
            }
        }

        // File ids with no matching base bill are missing from this map, and their rows get no
        // archive lines.
        Map<String, Long> fileIdToVoucherId = queryVoucherIdMap(fileIds);
        // Duplicate voucher ids are dropped before the batch queries, in first-seen order.
        List<Long> voucherIds = new ArrayList<>(new LinkedHashSet<>(fileIdToVoucherId.values()));
        Map<Long, List<DiffDetailQueryHelper.DiffDetailArchiveDto>> relatedMap =
            DiffDetailQueryHelper.queryRelatedArchives(voucherIds);

        // 凭证主文件的"检测异常原因"：按 voucher_id 批量取一次
        Map<Long, String> masterCheckResults = DiffDetailQueryHelper.queryFileInspectResults(voucherIds);

        // Counts the master columns buildMasterCols emits: 7 descriptive, an optional should
        // status, 3 statuses, the related count and the error message, giving 12 or 13; the merge
        // strategy merges exactly these.
        int masterColCount = showShould ? 13 : 12;

        // Each inner list is one sheet row under the header, in the column order of
        // buildExportHead.
        List<List<Object>> data = new ArrayList<>();
        // 行索引从 0（表头不占数据行）
        // 每组 = {startRow, rowCount} —— 同一个 fileId 连续多少行要合并主列
        List<int[]> mergeGroups = new ArrayList<>();

        // Tracks the data-row index where the next file's lines start, used as each merge group's
        // start row.
        int dataRowCursor = 0; // 数据行游标（不含表头行）
        // Example: A with 3 archives, B with none, C with 2 gives rows 0-2 for A with group {0,3},
        // row 3 for B, and rows 4-5 for C with group {4,2}.
        for (DynamicObject row : rows) {
            String fileId = row.getString("eafc_file_id");
            // A row with no file id or no matching voucher gets zero details and one line.
            Long voucherId = fileId == null ? null : fileIdToVoucherId.get(fileId);
            List<DiffDetailQueryHelper.DiffDetailArchiveDto> details = voucherId == null
                ? null : relatedMap.get(voucherId);
            int detailCount = details == null ? 0 : details.size();
            // A missing check result becomes an empty string, not null.
            String masterErrorMsg = voucherId == null ? "" : masterCheckResults.getOrDefault(voucherId, "");

            // Built once and copied into each line of the file, so merged cells hold the same
            // value on every row.
            List<Object> masterCols = buildMasterCols(row, showShould, detailCount, masterErrorMsg);

            if (detailCount == 0) {
                // 无档案：单行，主列 + 6 档案列均留空
                List<Object> line = new ArrayList<>(masterCols);
                // Six empty archive cells keep this row as wide as rows that have archives.
                for (int i = 0; i < 6; i++) {
                    line.add("");
                }
                data.add(line);
                dataRowCursor++;
            } else {
                // 每条档案一行，主列重复填充，多行时再合并主列
                for (DiffDetailQueryHelper.DiffDetailArchiveDto dto : details) {
                    List<Object> line = new ArrayList<>(masterCols);
                    // The six archive cells are appended after the master columns in the order of
                    // the last six headers.
                    line.add(safe(dto.getUniqueId()));                                      // 唯一ID
                    line.add(safe(dto.getFileCode()));                                      // 文件编码
                    line.add(safe(dto.getFileSign()));                                      // 文件题名
                    line.add(safe(dto.getBusinessName()));                                  // 类型
                    line.add(convertInspectStatusText(dto.getInspectStatus()));             // 检测状态
                    line.add(safe(dto.getCheckResult()));                                   // 检测异常原因
                    data.add(line);
                }
                // A single archive line needs no merge, so only groups of two or more lines are
                // recorded.
                if (detailCount > 1) {
                    mergeGroups.add(new int[] {dataRowCursor, detailCount});
                }
                // Advances by the number of lines written, so the next group starts right after
                // this one.
                dataRowCursor += detailCount;
            }
        }

        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String sheetName = ResManager.loadKDString("差异明细", "DiffDetailAnalysisPlugin_12", "eafc-collect", new Object[0]);
        String fileName = sheetName + "_" + timestamp + ".xlsx";
        // A random UUID folder under the export directory keeps exports with the same second-level
        // timestamp from sharing a path.
        String savePath = EafcUtil.getInvoiceDir(DIFF_DETAIL_EXPORT) + UUID.randomUUID() + "/" + fileName;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The head is a list of one-element lists, which EasyExcel writes as a single header
            // row above the data.
            EasyExcel.write(out)
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new MasterMergeStrategy(mergeGroups, masterColCount))
                .head(buildExportHead(showShould))
                .sheet(sheetName)
                .doWrite(data);
            byte[] bytes = out.toByteArray();
            FileItem fileItem = new FileItem(fileName, savePath, new ByteArrayInputStream(bytes));
            // Asks the file service to create a new file rather than reuse one already at the
            // path.
            fileItem.setCreateNewFileWhenExists(true);
            return FILE_SERVICE.upload(fileItem);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, with the original as its cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 按 eafc_base_bill.eafc_uniqueid 批量查 voucher_id。
     * 若一个 fileId 查到多条取第一条。
     */
    private Map<String, Long> queryVoucherIdMap(Set<String> fileIds) {
        // Returns an empty map when there are no file ids, skipping the query.
        Map<String, Long> map = new HashMap<>();
        if (fileIds == null || fileIds.isEmpty()) {
            return map;
        }
        // One query for all file ids instead of one per file.
        DynamicObjectCollection bills = QueryServiceHelper.query("eafc_base_bill",
            "id,eafc_uniqueid",
            new QFilter[] {new QFilter("eafc_uniqueid", "in", fileIds)});
        for (DynamicObject bill : bills) {
            String uid = bill.getString("eafc_uniqueid");
            Long id = bill.getLong("id");
            // Rows with an empty unique id or a null or zero id are skipped.
            if (StringUtil.isNotEmpty(uid) && id != null && id != 0L) {
                // putIfAbsent keeps the first id returned for a unique id and ignores later
                // duplicates.
                map.putIfAbsent(uid, id);
            }
        }
        return map;
    }

    /**
     * 主文件列
     * 顺序：唯一ID / 期间 / 文件编号 / 文件题名 / 归档组织 / 账簿类型 / 业务类型 / 应归(可选)、执行、接收、归档状态 / 关联原始凭证数 / 主文件检测异常原因
     */
    private List<Object> buildMasterCols(DynamicObject row, boolean showShould, int detailCount, String errorMsg) {
        // Must produce exactly masterColCount cells in the order of the first headers, or the
        // merge and the headers fall out of line with the data.
        List<Object> cols = new ArrayList<>();
        cols.add(row.getString("eafc_file_id"));
        cols.add(row.getString("eafc_period"));
        cols.add(row.getString("eafc_file_code"));
        cols.add(row.getString("eafc_file_sign"));
        cols.add(row.getString("eafc_arcorg.name"));
        cols.add(row.getString("eafc_book_type.name"));
        cols.add(row.getString("eafc_business.name"));
        // The should-status cell is added only when showShould is true, matching the optional
        // header.
        if (showShould) {
            cols.add(convertStatus(row.getString("eafc_should_status")));
        }
        cols.add(convertStatus(row.getString("eafc_execute_status")));
        cols.add(convertStatus(row.getString("eafc_receive_status")));
        cols.add(convertStatus(row.getString("eafc_archive_status")));
        // The related count is the number of archive lines this file gets, 0 when it has none.
        cols.add(detailCount);
        cols.add(safe(errorMsg));
        return cols;
    }

    /**
     * 构建导出 Excel 表头：单层表头，主文件列 + 档案明细列。
     */
    private List<List<String>> buildExportHead(boolean showShould) {
        // Capacity 19 is the column count with should-status shown: 13 master plus 6 archive
        // columns.
        List<List<String>> head = new ArrayList<>(19);
        head.add(Collections.singletonList(ResManager.loadKDString("唯一ID", "DiffDetailAnalysisPlugin_27", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("会计期间", "DiffDetailAnalysisPlugin_13", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("文件编号", "DiffDetailAnalysisPlugin_14", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("文件题名", "DiffDetailAnalysisPlugin_15", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("归档组织", "DiffDetailAnalysisPlugin_16", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("机构/问题", "DiffDetailAnalysisPlugin_17", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("三级门类", "DiffDetailAnalysisPlugin_18", "eafc-collect", new Object[0])));
        // Kept in step with buildMasterCols so the header and data columns line up.
        if (showShould) {
            head.add(Collections.singletonList(ResManager.loadKDString("应归", "DiffDetailAnalysisPlugin_19", "eafc-collect", new Object[0])));
        }
        head.add(Collections.singletonList(ResManager.loadKDString("执行", "DiffDetailAnalysisPlugin_20", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("接收", "DiffDetailAnalysisPlugin_21", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("归档", "DiffDetailAnalysisPlugin_22", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("关联原始凭证数", "DiffDetailAnalysisPlugin_28", "eafc-collect", new Object[0])));
        // 主文件的"检测异常原因"
        head.add(Collections.singletonList(ResManager.loadKDString("主文件检测异常原因", "DiffDetailAnalysisPlugin_39", "eafc-collect", new Object[0])));
        // 档案明细列（同一 fileId 多行，主列合并）
        head.add(Collections.singletonList(ResManager.loadKDString("ID", "DiffDetailAnalysisPlugin_29", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("文件编码", "DiffDetailAnalysisPlugin_30", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("文件题名", "DiffDetailAnalysisPlugin_31", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("类型", "DiffDetailAnalysisPlugin_32", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("检测状态", "DiffDetailAnalysisPlugin_33", "eafc-collect", new Object[0])));
        head.add(Collections.singletonList(ResManager.loadKDString("检测异常原因", "DiffDetailAnalysisPlugin_34", "eafc-collect", new Object[0])));
        return head;
    }

    /**
     * 将检测状态编码转成可读文本。
     * 0=检测不通过 / 1=检测通过 / 2=未检测 / 3=检测中
     */
    private String convertInspectStatusText(String inspectStatus) {
        // A null code gives an empty cell, as does any code outside 0-3.
        if (inspectStatus == null) {
            return "";
        }
        switch (inspectStatus) {
            case "0":
                return ResManager.loadKDString("检测不通过", "DiffDetailAnalysisPlugin_35", "eafc-collect", new Object[0]);
            case "1":
                return ResManager.loadKDString("检测通过", "DiffDetailAnalysisPlugin_36", "eafc-collect", new Object[0]);
            case "2":
                return ResManager.loadKDString("未检测", "DiffDetailAnalysisPlugin_37", "eafc-collect", new Object[0]);
            case "3":
                return ResManager.loadKDString("检测中", "DiffDetailAnalysisPlugin_38", "eafc-collect", new Object[0]);
            default:
                return "";
        }
    }

    private String safe(String value) {
        // Turns null into an empty string so no cell is written as null.
        return value == null ? "" : value;
    }

    /**
     * 主行合并策略：检测到主行（每个 fileId 首行）后，合并该行跨 group[1] 行范围内的主列（前 masterColCount 列）。
     */
    private static class MasterMergeStrategy extends AbstractMergeStrategy {
        /**
         * Each entry is {first data-row index relative to the header, row count}; only counts
         * above 1 are added.
         */
        private final List<int[]> groups;        // [{startDataRow, count}]
        private final int masterColCount;
        /**
         * Relative row indexes already merged, so a repeated callback for the same cell does not
         * add overlapping regions.
         */
        private final Set<Integer> handled = new HashSet<>();

        MasterMergeStrategy(List<int[]> groups, int masterColCount) {
            this.groups = groups;
            this.masterColCount = masterColCount;
        }

        @Override
        protected void merge(Sheet sheet, Cell cell, Head head, Integer relativeRowIndex) {
            // Acts once per row, on column 0 only; other cells return at once.
            if (cell.getColumnIndex() != 0 || relativeRowIndex == null) {
                return;
            }
            if (handled.contains(relativeRowIndex)) {
                return;
            }
            for (int[] g : groups) {
                // Finds the group starting at this data row; rows inside a group or single rows
                // match none and return without merging.
                if (g[0] != relativeRowIndex || g[1] <= 1) {
                    continue;
                }
                // The cell's own row index is absolute, header included; e.g. with one header row,
                // data row 0 is sheet row 1, and group {0,3} merges sheet rows 1-3.
                int absStart = cell.getRowIndex();
                int absEnd = absStart + g[1] - 1;
                // Merges each master column separately, so the archive columns after them stay one
                // cell per row.
                for (int col = 0; col < masterColCount; col++) {
                    // 不做重叠校验直接合并；handled 保证同一区域只合并一次
                    sheet.addMergedRegionUnsafe(new CellRangeAddress(absStart, absEnd, col, col));
                }
                // Recorded after merging so this group cannot be merged twice.
                handled.add(relativeRowIndex);
                return;
            }
        }
    }

    private String convertStatus(String status) {
        // Only "1" counts as normal; "0", null and anything else give the abnormal text.
        if ("1".equals(status)) {
            return ResManager.loadKDString("正常", "DiffDetailAnalysisPlugin_24", "eafc-collect", new Object[0]);
        }
        return ResManager.loadKDString("异常", "DiffDetailAnalysisPlugin_25", "eafc-collect", new Object[0]);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change entry is read, and a new value that is the same object as the old
        // one is ignored.
        ChangeData changeData = e.getChangeSet()[0];
        if (changeData.getNewValue() == changeData.getOldValue()) {
            return;
        }
        switch (propertyName) {
            case "data_status":
            case "data_time":
            case "data_eafc_arcorg":
            // Changing any of the four filter fields refreshes the list and recomputes the totals.
            case "data_eafc_book_type":
                this.refreshData();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // Runs each time the list control binds data, opening the detail list with the current
        // filters.
        this.openDetailList();
    }

    /**
     * 查询条件
     */
    private List<QFilter> getQFilter() {
        // Refreshes the filter fields from the model first, so the filters match what the form
        // shows now.
        this.setData();
        List<QFilter> filters = new ArrayList<>(3);
        // Status "2" keeps records where any checked status is "0"; should-status joins the OR
        // only when it is shown.
        if (StringUtil.isNotEmpty(dataStatus) && "2".equals(dataStatus)) {
            QFilter qFilter = new QFilter("eafc_execute_status", "=", "0");
            qFilter.or(new QFilter("eafc_receive_status", "=", "0"));
            qFilter.or(new QFilter("eafc_archive_status", "=", "0"));
            if (this.isShowShould()) {
                qFilter.or(new QFilter("eafc_should_status", "=", "0"));
            }
            filters.add(qFilter);
        }
        if (StringUtil.isNotEmpty(dataPeriod)) {
            QFilter qFilter = new QFilter("eafc_period", "=", dataPeriod);
            filters.add(qFilter);
        }
        if (arcOrgIds != null && !arcOrgIds.isEmpty()) {
            QFilter qFilter = new QFilter("eafc_arcorg.id", "in", arcOrgIds);
            filters.add(qFilter);
        }
        if (bookTypeIds != null && !bookTypeIds.isEmpty()) {
            QFilter qFilter = new QFilter("eafc_book_type.id", "in", bookTypeIds);
            filters.add(qFilter);
        }

        // 业务类型过滤
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer businessTypeNum = (Integer)formShowParameter.getCustomParam("businessType");
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(businessTypeNum);
        filters.add(new QFilter("eafc_business.id", "=", businessTypeId));

        // Drops records whose should and execute statuses are both "0"; the others pass.
        filters.add(new QFilter("eafc_should_status", "!=", "0").or("eafc_execute_status", "!=", "0"));
        // A new list is built on each call, so callers may add to it.
        return filters;
    }

    /**
     * 参数回填
     */
    private void setData() {
        // Each setter reads one model field into the matching instance field, so getQFilter sees
        // current values.
        this.setDataStatus();
        this.setDataPeriod();
        this.setArcOrgIds();
        this.setBookTypeIds();
    }

    public void setDataStatus() {
        // Stores the raw status value; getQFilter checks it only for "2".
        this.dataStatus = (String) this.getModel().getValue("data_status");
    }

    public void setDataPeriod() {
        Date time = (Date)this.getModel().getValue("data_time");
        if (time == null) {
            this.dataPeriod = null;
            return;
        }
        this.dataPeriod = DateUtils.format(time, "yyyy-MM");
    }

    public void setArcOrgIds() {
        DynamicObjectCollection arcorgs = (DynamicObjectCollection)this.getModel().getValue("data_eafc_arcorg");
        if (arcorgs != null && !arcorgs.isEmpty()) {
            // Reads the same fbasedataid_id as getArcOrgIds, but as Long for the "in" filter.
            this.arcOrgIds = arcorgs.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        } else {
            this.arcOrgIds = null;
        }
    }

    private void setBookTypeIds() {
        DynamicObjectCollection bookTypes = (DynamicObjectCollection)this.getModel().getValue("data_eafc_book_type");
        if (bookTypes != null && !bookTypes.isEmpty()) {
            this.bookTypeIds = bookTypes.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        } else {
            this.bookTypeIds = null;
        }
    }

    /**
     * 打开应归数系统选择
     */
    private void openShouldSystemSelectPage() {
        // 更新应归数据
        Date dataTime = (Date)this.getModel().getValue("data_time");
        // A month is required because updateData formats it as the period to fetch.
        if (dataTime == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择属期。", "DiffDetailAnalysisPlugin_7", "eafc-collect", new Object[0]));
            return;
        }
        DynamicObjectCollection arcorgs = (DynamicObjectCollection)this.getModel().getValue("data_eafc_arcorg");
        // Organisations are required too; the modal opens only when both checks pass.
        if (arcorgs == null || arcorgs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择归档组织。", "DiffDetailAnalysisPlugin_8", "eafc-collect", new Object[0]));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ecollect_should_system");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The "shouldSystemSelect" action id is how closedCallBack tells this modal's result
            // apart.
            fsp.setCloseCallBack(new CloseCallBack(this, "shouldSystemSelect"));
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 通过应归数系统选择页面回调
     */
    private void shouldSystemSelect(List<String> systemList) {
        // Refreshes only when updateData ran the fetch; a failed check leaves the totals and list
        // as they were.
        if (updateData(systemList)) {
            refreshData();
        }

    }

    /**
     * 是否显示应归栏目
     */
    private boolean isShowShould() {
        // Only a Boolean true enables should-status; a missing or non-Boolean parameter means
        // false.
        Object showShould = this.getView().getFormShowParameter().getCustomParam("showShould");
        return showShould instanceof Boolean && (Boolean)showShould;
    }

    /**
     * 初始化详情列表
     */
    private void openDetailList() {
        ListShowParameter showParameter = new ListShowParameter();
        // The list is embedded in the listpanelap container of this form rather than opened as a
        // separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listpanelap");
        showParameter.setFormId("eafc_nosearch_list");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer businessTypeNum = (Integer)formShowParameter.getCustomParam("businessType");
        // Business type 1 lists fpy_eafc_diffdetail; any other or missing value lists
        // eafc_diffdetail_other.
        String billFormId = businessTypeNum != null && businessTypeNum.intValue() == 1 ? "fpy_eafc_diffdetail" : "eafc_diffdetail_other";
        showParameter.setBillFormId(billFormId);
        showParameter.setLookUp(false);
        List<QFilter> filters = this.getQFilter();
        if (null != filters) {
            ListFilterParameter filterParams = showParameter.getListFilterParameter();
            // The list starts with the same filters used for the totals.
            filterParams.setQFilters(filters);
        }
        // Passes businessType on to the list page.
        showParameter.setCustomParam("businessType", businessTypeNum);
        this.getView().showForm(showParameter);
        // 缓存明细列表page id
        this.getView().getPageCache().put(DETAIL_LIST_PAGE_ID, showParameter.getPageId());
    }

    private QFilter getListQFilter() {
        return null;
    }


}
