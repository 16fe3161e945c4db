/*
 * Shows the files of one archive volume, or a historical snapshot of that volume, in a paged and
 * filterable tree grid, and lets the user split selected files out of the volume. On creation, the
 * header filters are filled from the volume or its log row. updateFilter then saves the filter
 * values in the page cache, and an AbstractEntryDataDto built from the view supplies the counts
 * and one page of rows, which updateEntry swaps into the grid. Paging buttons, the page-number
 * field and the page-size field all lead to updateEntryData, which clamps the page and reloads,
 * while queryData re-collects the filters and restarts at page one. A shared change-listener flag
 * is lowered around programmatic page writes so that propertyChanged does not reload a second
 * time. Splitting runs through batchSpiltClick, a confirmation dialog, confirmCallBack and the
 * volume service, and ends with queryData.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.dto.AbstractEntryDataDto;
import kd.eafc.collect.dto.EntryDataHisDto;
import kd.eafc.collect.dto.EntryDataVolDto;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @类名: VoucherTreeDyFormPlugin
 * @说明: 案卷管理翻页控制层--c动态
 **/
public class VoucherTreeDyFormPlugin extends AbstractCommonFormPlugin implements PagerClickListener, Consumer<PackageDataEvent>, BeforeF7SelectListener, SearchEnterListener, HyperLinkClickListener {

    //表格标识
    private static final String TREE_ENTRY_ENTITY = "eafc_treeentryentity";


    //总记录数文本标识
    private static final String TOTAL_COUNT_VAL = "eafc_total_count";
    //总页数文本标识
    private static final String TOTAL_PAGE_VAL = "eafc_total_page";
    //当前页标识
    private static final String CURRENT_PAGE_VAL = "eafc_current_page";
    //每页显示条数标识
    private static final String QUERY_SIZE_VAL = "eafc_query_size";

    private static final String HIDE_PAGE_VAL = "eafc_hide_page_no";

    //业务类型标识 下拉框
    private static final String BUSINESS_TYPE_F_VAL = "eafc_business_type_f";
    //类型标识 下拉框
    private static final String CATEGORY_TYPE_F_VAL = "eafc_category_type_f";
    //所属组织标识 下拉框
    private static final String ORG_F_VAL = "eafc_org_f";
    //实体状态标识 下拉框
    private static final String ENTITY_STATUS_F_VAL = "eafc_entity_status_f";
    //缓存上一页显示条数标识
    private static final String PREV_QUERY_SIZE_CACHE = "PREV_QUERY_SIZE_CACHE";

    // 首页翻页按钮标识
    private static final String FIRST_PAGE_BTN = "eafc_first_page";
    // 上一页翻页按钮标识
    private static final String PREV_PAGE_BTN = "eafc_prev_page";
    // 下一页翻页按钮标识
    private static final String NEXT_PAGE_BTN = "eafc_next_page";
    // 尾页翻页按钮标识
    private static final String LAST_PAGE_BTN = "eafc_last_page";
    // 查询按钮标识
    private static final String QUERY_PAGE_BTN = "eafc_query_btn";
    // 折叠控制标签
    private static final String FOLDING_FILTER_LAB = "eafc_folding_lab";
    // 折叠控制标签图标
    private static final String FOLDING_VECTORAP = "eafc_folding_vectorap";

    private static final String SEARCHAP = "eafc_searchap";

    //删除文件提示标识
    private static final String DELETE_FILE_CALLBACK_ID = "DELETE_FILE_CALLBACK_ID";


    // 缓存折叠过滤面板
    private static final String CACHE_IS_FOLDING_FILTER = "CACHE_IS_FOLDING_FILTER";


    /**
     * 获取分页按钮
     *
     * @return 分页按钮 id
     */
    private List<String> getPageBtn() {
        // Membership in this list is what sends a click into the paging branch of click; a new
        // paging button also needs its own branch there to move the page.
        return Arrays.asList(FIRST_PAGE_BTN, PREV_PAGE_BTN, NEXT_PAGE_BTN, LAST_PAGE_BTN);
    }

    /**
     * Hooks the tree grid's pager, row-packaging and item-click events to this plugin, so that
     * pagerClick, accept and itemClick receive them.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl(TREE_ENTRY_ENTITY);
        entryGrid.addPagerClickListener(this);
        entryGrid.addPackageDataListener(this);
        entryGrid.addItemClickListener(this);
        //新增自定义参数处理
        FormShowParameter showParameter = getView().getFormShowParameter();
        String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
    }

    /**
     * Toolbar item clicks go to itemClick, and clicks on the four paging vectors, the query button
     * and the fold label go to click. Hyperlink cells go to hyperLinkClick, and opening either F7
     * field goes to beforeF7Select, where only the business-type lookup gets an extra filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarap = getView().getControl("eafc_toolbarap");
        TreeEntryGrid entryGrid = getView().getControl(TREE_ENTRY_ENTITY);
        toolbarap.addItemClickListener(this);
        entryGrid.addHyperClickListener(this);
        Vector firstPageControl = this.getControl(FIRST_PAGE_BTN);
        Vector prevPageControl = this.getControl(PREV_PAGE_BTN);
        Vector nextPageControl = this.getControl(NEXT_PAGE_BTN);
        Vector lastPageControl = this.getControl(LAST_PAGE_BTN);
        Button queryPageControl = this.getControl(QUERY_PAGE_BTN);
        Button foldingFilterLab = this.getControl(FOLDING_FILTER_LAB);
        BasedataEdit businessTypeControl = this.getControl(BUSINESS_TYPE_F_VAL);
        BasedataEdit entityStatusControl = this.getControl(ENTITY_STATUS_F_VAL);

        firstPageControl.addClickListener(this);
        prevPageControl.addClickListener(this);
        nextPageControl.addClickListener(this);
        lastPageControl.addClickListener(this);

        queryPageControl.addClickListener(this);
        foldingFilterLab.addClickListener(this);

        businessTypeControl.addBeforeF7SelectListener(this);
        entityStatusControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass CUS_ID as a Long. The value 0 means no particular volume, which
        // leaves the filter fields at their defaults, but the grid is still loaded below.
        Long volumeId = (Long) this.getView().getFormShowParameter().getCustomParam("CUS_ID");
        FormShowParameter showParameter = getView().getFormShowParameter();
        getModel().setValue("eafc_title", showParameter.getCaption());
        if (volumeId != 0L) {
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) getModel().getValue(ORG_F_VAL);
            // History mode takes its filter values from the volume log row that matches both the
            // batch number and the volume id; live mode reads the current volume record.
            if (isHistory()) {
                String batchNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_BATCH_NUM");
                // Only the first returned log row is used, so the batch number together with the
                // volume id is treated as identifying a single snapshot.
                DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_arc_record_vol_log",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_archivenum,"
                                + "eafc_volume_name,eafc_volume,eafc_showperiod,"
                                + "eafc_catalogue,eafc_org,eafc_book_type,"
                                + "eafc_status,eafc_status_desc,eafc_pkid,"
                                + "eafc_eafc_basedatafield,eafc_business,eafc_arcorg",
                        new QFilter("billno", "=", batchNum).and("eafc_pkid", "=", volumeId).toArray());
                // With no log row, a tip is shown and the method returns before initEntryData, so
                // the grid stays empty and no filter map is cached for later paging.
                if (volumeDyObjs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到当前案卷的历史记录!", "VoucherTreeDyFormPlugin_0", "eafc-collect"));
                    return;
                }
                //存在历史数据
                DynamicObject volumeObj = volumeDyObjs[0];
                //设置所属组织
                QueryUtil.dynamicObjectArrConvertMulDynamicCollection(orgDyCol, new DynamicObject[]{volumeObj.getDynamicObject("eafc_arcorg")});
                //设置帐套
                getModel().setValue("eafc_book_type_f", volumeObj.getDynamicObject("eafc_book_type"));
                //设置业务类型
                DynamicObject businessObj = volumeObj.getDynamicObject("eafc_business");
                // The log row's business reference goes through QueryUtil.getDynamicObjectOrId
                // against eafc_business_type before its eafc_category is read for the category
                // filter.
                businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", businessObj, true);
                getModel().setValue(BUSINESS_TYPE_F_VAL, businessObj);
                //设置类型
                getModel().setValue(CATEGORY_TYPE_F_VAL, businessObj.getDynamicObject("eafc_category"));
            } else {
                //非历史查看,从案卷表中查询结果
                DynamicObject volumeObj = QueryUtil.getDynamicObjectOrId("eafc_volume", volumeId, true);
                //设置所属组织
                QueryUtil.dynamicObjectArrConvertMulDynamicCollection(orgDyCol, new DynamicObject[]{volumeObj.getDynamicObject("eafc_arcorg")});
                //设置帐套
                getModel().setValue("eafc_book_type_f", volumeObj.getDynamicObject("eafc_eafc_book_type"));
                //设置业务类型
                DynamicObject businessObj = volumeObj.getDynamicObject("eafc_eafc_business");
                // The live volume entity exposes its book type and business under the eafc_eafc_
                // property names, unlike the log entity. Both branches fill the same three filter
                // fields.
                getModel().setValue(BUSINESS_TYPE_F_VAL, businessObj);
                //设置类型
                getModel().setValue(CATEGORY_TYPE_F_VAL, businessObj.getDynamicObject("eafc_category"));
            }
        }
        // Runs for CUS_ID 0 and for both modes, so a newly opened form shows page one unless the
        // history lookup returned early.
        initEntryData();
    }


    /**
     * 初始化数据
     */
    private void initEntryData() {
        //初始化过滤条件
        updateFilter();
        //初始化每页显示条数
        int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
        //初始化分录数据
        AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
        //更新分页信息
        this.updatePageNum(dataDto);
        //更新分录数据(第一页)
        this.updateCurrentPageData(dataDto, 1);
    }


    /**
     * 更新当前显示页数据
     *
     * @param dataDto  数据源
     * @param curPage 当前页
     */
    private void updateCurrentPageData(AbstractEntryDataDto dataDto, int curPage) {
        // curPage is 1-based, and the rows come from the DTO. The paging paths clamp the page
        // against the DTO's totalPage before calling here.
        DynamicObjectCollection currentPageData = dataDto.getCurrentPageData(curPage);
        this.updateEntry(currentPageData);
    }


    /**
     * 更新分录数据
     *
     * @param dynamicObjectCollection 新分录数据
     */
    private void updateEntry(DynamicObjectCollection dynamicObjectCollection) {
        //dynamicObjectCollection 即为新的数据,清除原有分录数据,插入新数据
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // batchInsertEntryRow needs the EntryProp itself, so it is looked up on the header's type
        // by the entry key.
        DynamicObjectType headType = dataEntity.getDynamicObjectType();
        EntryProp entryProp = (EntryProp) headType.getProperty(TREE_ENTRY_ENTITY);
        // Clearing first means the model holds only the page being shown. Selection indexes,
        // getSelectEntryIds and the split checks therefore see the current page's rows only.
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        this.getModel().batchInsertEntryRow(entryProp, 0, dynamicObjectCollection);
    }


    private List<String> getFilterArea() {
        //以PZ为关键字
        List<String> filterArea = new ArrayList<>();
        filterArea.add("PZ");
        return filterArea;
    }

    /**
     * 更新分页信息
     *
     * @param dataDto 分页数据源
     */
    private void updatePageNum(AbstractEntryDataDto dataDto) {
        // Each label is built as a localised prefix, the number and a localised unit. For example,
        // a count of 45 becomes 共45条, and a total of 3 pages becomes 共3页.
        int count = dataDto.getEntryCount();
        getModel().setValue(TOTAL_COUNT_VAL, ResManager.loadKDString("共", "VoucherTreeDyFormPlugin_1", "eafc-collect",
                new Object[0]) + count + ResManager.loadKDString("条", "VoucherTreeDyFormPlugin_2", "eafc-collect", new Object[0]));
        getModel().setValue(TOTAL_PAGE_VAL, ResManager.loadKDString("共", "VoucherTreeDyFormPlugin_1", "eafc-collect", new Object[0])
                + dataDto.getTotalPage() + ResManager.loadKDString("页", "VoucherTreeDyFormPlugin_3", "eafc-collect", new Object[0]));
    }



    /**
     * 向分录插入一批测试数据
     */
    private void addBatchEntry() {
        // Builds 300 root rows, each with a fresh long id and random UUID text in eafc_textfield
        // through eafc_textfield16. It inserts them at row 0 above the existing rows without
        // clearing the grid, unlike updateEntry.
        TreeEntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectType headType = dataEntity.getDynamicObjectType();
        EntryProp entryProp = (EntryProp) headType.getProperty(TREE_ENTRY_ENTITY);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (int i = 0; i < 300; i++) {
            DynamicObject dynamicObject = new DynamicObject(entryType);
            // A pid of 0 places every generated row at the top level of the tree.
            dynamicObject.set("pid", 0L);
            dynamicObject.set("id", ID.genLongId());
            dynamicObject.set("eafc_textfield", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield1", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield2", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield3", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield4", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield5", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield6", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield7", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield8", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield9", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield10", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield11", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield12", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield13", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield14", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield15", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield16", UUID.randomUUID().toString());
            dynamicObjects.add(dynamicObject);
        }

        //在分录首行位置插入一批数据
        this.getModel().batchInsertEntryRow(entryProp, 0, dynamicObjects);
    }

    /**
     * eafc_bartest2 is ignored on purpose, the split button starts the check-and-confirm flow, and
     * refresh re-collects the filters and reloads from page one.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_bartest2".equals(itemKey)) {
            //测试按钮不做处理
        } else if ("eafc_batch_spilt_btn".equals(itemKey)) {
            this.batchSpiltClick();
        } else if ("eafc_refresh_btn".equals(itemKey)) {
            this.queryData();
        }
    }


    /**
     * 批量拆件点击执行
     */
    protected void batchSpiltClick() {
        //根据选中行获取所有选中的凭证id
        List<Long> selectBillIds = this.getSelectEntryIds();
        // An empty selection stops here, before any database lookup or confirmation dialog.
        if (null == selectBillIds || selectBillIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择执行数据。", "VoucherTreeDyFormPlugin_4", "eafc-collect",
                    new Object[0]));
            return;
        }
        //提示
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        // One callback id serves both confirmation texts below, so confirmCallBack handles the
        // whole-volume and partial cases the same way.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_FILE_CALLBACK_ID, this);
        // 业务类型
        String busType = (String) this.getView().getFormShowParameter().getCustomParam("bus_type");
        // 选中的对应业务类型分录
        List<DynamicObject> insertRows = entryEntity.getInsertRows();
        // Keeps the selected rows whose business number equals the bus_type parameter. bus_type
        // must be supplied whenever there are inserted rows, because equals is called on it.
        List<DynamicObject> selectedRowsObj = insertRows.stream().filter(item -> busType.equals(item.getString("eafc_business_number") ) && selectBillIds.contains(item.getLong("id"))).collect(Collectors.toList());
        // When no selected row matches the business type, both the source-system check and the
        // boxed-volume check are skipped and the flow goes straight to confirmation.
        if(!selectedRowsObj.isEmpty()) {
            List<Long> selectRows = selectedRowsObj.stream().map(row -> row.getLong("eafc_base_pk")).collect(Collectors.toList());
            DynamicObject[] baseBill = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_volume_relationid, "
                    + "eafc_source_system, eafc_file_code", new QFilter[]{new QFilter("id", "in", selectRows)});
            // Collects the file codes of every selected bill whose source system equals the
            // localised 移交接收 text. A single such bill blocks the whole split, and the tip lists
            // all such codes joined by a full-width comma.
            Set<String> sourceSystemSet = new HashSet<>();
            for (DynamicObject baseBillDyn : baseBill) {
                String sourceSystem = baseBillDyn.getString("eafc_source_system");
                if(ResManager.loadKDString("移交接收", "VoucherTreeDyFormPlugin_5", "eafc-collect",
                    new Object[0]).equals(sourceSystem)){
                    sourceSystemSet.add(baseBillDyn.getString("eafc_file_code"));
                }
            }
            if(CollectionUtils.isNotEmpty(sourceSystemSet)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件编号：%s，系统来源为移交接收，不可拆卷。",
                        "VoucherTreeDyFormPlugin_6", "eafc-collect"),String.join("，", sourceSystemSet)));//提示，不可拆卷
                return;
            }
            //当前案卷已装盒时,校验剩余文件的存储形式
            Long relationVolumeId = baseBill[0].getLong("eafc_volume_relationid");
            DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "eafc_boxnumber", new QFilter[]{new QFilter("id", "=", relationVolumeId)});
            // A non-empty box number marks the volume as boxed, and only a boxed volume has its
            // remaining files checked.
            if(StringUtil.isNotEmpty(volumes[0].getString("eafc_boxnumber"))){
                DynamicObject[] volumeBill = BusinessDataServiceHelper.load("eafc_base_bill","id,eafc_entity_status", new QFilter[]{new QFilter("eafc_volume_relationid", "=",relationVolumeId).and("eafc_business.number", "=", busType)});
                // The remaining files are this volume's bills of the same business type whose ids
                // are not among the selected base pks.
                List<DynamicObject> remainingFiles = Arrays.stream(volumeBill).filter(obj -> !selectRows.contains(obj.getLong("id"))).collect(Collectors.toList());
                //是否存在除勾选外的文件且是否都是电子文件，如果都是电子则不允许拆卷
                boolean eafcEntityStatus = !remainingFiles.isEmpty() && !remainingFiles.stream().anyMatch(item ->
                        !EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(item.getString("eafc_entity_status")));
                if(eafcEntityStatus) {
                    this.getView().showTipNotification(ResManager.loadKDString("该案卷已装盒，卷内文件存储形式不可全为【电子】，请先解绑盒号后再拆件！",
                            "VoucherTreeDyFormPlugin_7", "eafc-collect"));
                    return;
                }
            }
        }
        // The whole-volume warning is chosen when the selection covers every row in the entry
        // collection, which after updateEntry is the page being shown.
        if (entryEntity.size() == selectBillIds.size()) {
            //当前案卷全部选中,拆件时提示
            this.getView().showConfirm(ResManager.loadKDString("卷内文件全部删除后，该案卷会自动删除且同时解绑盒号，确定要继续拆件？", "VoucherTreeDyFormPlugin_8", "eafc-collect",
                            new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks);
        } else {
            //提示
            this.getView().showConfirm(ResManager.loadKDString("删除选中记录后将无法恢复，确定要删除改记录么？", "VoucherTreeDyFormPlugin_9", "eafc-collect",
                            new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks);
        }
    }


    /**
     * 获取分路表格选中行真实id (非分录index)
     *
     * @return 分录id集合
     */
    protected List<Long> getSelectEntryIds() {
        EntryGrid entryGrid = this.getView().getControl(TREE_ENTRY_ENTITY);
        // Grid indexes line up with the model collection because updateEntry always inserts from
        // row 0 after clearing. The returned values are the rows' id field, which confirmCallBack
        // resolves through the cached tree, not base-bill ids.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        List<Long> billIds = new ArrayList<>(8);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject entryObj = entryEntity.get(rowIndex);
            Long entryId = entryObj.getLong("id");
            billIds.add(entryId);
        }
        return billIds;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Vector firstPageControl = this.getControl(FIRST_PAGE_BTN);
        Vector prevPageControl = this.getControl(PREV_PAGE_BTN);
        Vector nextPageControl = this.getControl(NEXT_PAGE_BTN);
        Vector lastPageControl = this.getControl(LAST_PAGE_BTN);
        // true marks the filter panel as folded; click reads this cache value and flips it, so the
        // first click on the fold label unfolds the panel.
        this.getView().getPageCache().put(CACHE_IS_FOLDING_FILTER, Boolean.TRUE.toString());
        Vector foldingVec = this.getControl(FOLDING_VECTORAP);
        foldingVec.setFontClass("kdfont kdfont-xiala");
        firstPageControl.setFontClass("kdicon kdicon-first");
        prevPageControl.setFontClass("kdicon kdicon-arrow-left");
        nextPageControl.setFontClass("kdicon kdicon-arrow-right");
        lastPageControl.setFontClass("kdicon kdicon-last");
        firstPageControl.addClickListener(this);
        prevPageControl.addClickListener(this);
        nextPageControl.addClickListener(this);
        lastPageControl.addClickListener(this);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long volumeId = (Long) showParameter.getCustomParam("CUS_ID");
        String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
        //如果不存在则不处理自定义参数,走默认模式
        if (volumeId != 0L) {
            Set<String> hideBtn = new HashSet<>();
            // Only live mode loads the volume. A status equal to VAR_8 hides the split button, and
            // history views skip this lookup.
            if (!isHistory()) {
                //根据当前案卷状态决定是否隐藏拆件按钮
                DynamicObject volumeObj = QueryUtil.getDynamicObjectOrId("eafc_volume", volumeId, true);
                String volumeStauts = volumeObj.getString("eafc_volume_stauts");
                if (EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStauts)) {
                    hideBtn.add("eafc_batch_spilt_btn");
                }
            }
            // Both the history view type and the plain view type hide the two flex panels.
            if (("CUS_TYPE_TREE_VOLUME_HISTORY_VIEW".equals(cusType)) || ("CUS_TYPE_TREE_VOLUME_VIEW").equals(cusType)) {
                hideBtn.add("eafc_flexpanelap7");
                hideBtn.add("eafc_flexpanelap6");
                TreeEntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
                entryGrid.getEntryData();
                AbstractGrid.GridState entryState = entryGrid.getEntryState();
                entryState.getState();
            }
            // Called even when hideBtn is empty, in which case no keys are passed.
            this.getView().setVisible(false, hideBtn.toArray(new String[0]));
            //案卷类型和所属组织改为只读
            this.getView().setEnable(false, CATEGORY_TYPE_F_VAL, ORG_F_VAL);
        }

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The page-size field holds its value as a string, so it is parsed on every click, even
        // for non-paging controls.
        int currentPage = (int) this.getModel().getValue(CURRENT_PAGE_VAL);
        int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
        if (this.getPageBtn().contains(key)) {
            // A fresh DTO is built here just to learn totalPage, which the NEXT and LAST branches
            // need for clamping.
            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            int totalPage = dataDto.getTotalPage();
            if (FIRST_PAGE_BTN.equals(key)) {
                currentPage = 1;
            } else if (PREV_PAGE_BTN.equals(key)) {
                currentPage -= 1;
                if (currentPage < 1) {
                    currentPage = 1;
                }
            } else if (NEXT_PAGE_BTN.equals(key)) {
                currentPage += 1;
                // For example, on page 3 of 3, NEXT gives 4, which is clamped back to 3;
                // updateEntryData then sees old and new pages equal and does not reload.
                if (currentPage > totalPage) {
                    currentPage = totalPage;
                }
            } else if (LAST_PAGE_BTN.equals(key)) {
                currentPage = totalPage;
            }
            // The field has not been written yet, so oldPage is the page now on screen, or 0 when
            // the field is empty.
            Object oldValue = this.getModel().getValue(CURRENT_PAGE_VAL);
            int oldPage = oldValue == null ? 0 : (int) oldValue;
            try {
                // Lowering the flag before setValue keeps propertyChanged from starting a second
                // reload for this write. The finally block raises it again even if loading throws.
                setIsChangeDataListener(false);
                this.getModel().setValue(CURRENT_PAGE_VAL,currentPage);
                this.updateEntryData(querySize, oldPage, currentPage);
            } finally {
                setIsChangeDataListener(true);
            }
        } else if (QUERY_PAGE_BTN.equals(key)) {
            this.queryData();
        } else if (FOLDING_FILTER_LAB.equals(key)) {
            String foldingCache = this.getView().getPageCache().get(CACHE_IS_FOLDING_FILTER);
            Vector foldingVec = this.getControl(FOLDING_VECTORAP);
            Label filterLab = this.getControl(FOLDING_FILTER_LAB);
            //如果当前显示,则收起,如果当前隐藏,则显示
            if (!StringUtil.isBlank(foldingCache) && !Boolean.FALSE.toString().equals(foldingCache)) {
                foldingCache = Boolean.FALSE.toString();
                foldingVec.setFontClass("kdfont kdfont-shangla");
                filterLab.setText(ResManager.loadKDString("收起过滤", "VoucherTreeDyFormPlugin_11", "eafc-collect",
                        new Object[0]));
                this.getView().setVisible(true, "eafc_flexpanelap4");
            } else {
                foldingCache = Boolean.TRUE.toString();
                foldingVec.setFontClass("kdfont kdfont-xiala");
                filterLab.setText(ResManager.loadKDString("展开过滤", "VoucherTreeDyFormPlugin_10", "eafc-collect",
                        new Object[0]));
                this.getView().setVisible(false, "eafc_flexpanelap4");
            }
            // Saving the new state lets the next click flip it back.
            this.getView().getPageCache().put(CACHE_IS_FOLDING_FILTER, foldingCache);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Proceeds only for the split confirmation with the Yes result; any other answer leaves
        // the volume and the grid unchanged.
        if (DELETE_FILE_CALLBACK_ID.equals(callBackId) && result.getValue() == MessageBoxResult.Yes.getValue()) {
            //直接执行删除数据，用户已选择
            List<Long> selectBillIds = getSelectEntryIds();

            // The cached tree maps each selected row id to its root node, and the root's id is
            // what the service splits. Rows with no root in the cache are dropped silently, and
            // the set removes duplicate roots.
            ArcCollectionDataDto cacheDataDto = AbstractEntryDataDto.getCacheArcCollectionDataDto(this.getView());
            //根据uuid获取真实的pkid

            Set<Long> voucherIds = new HashSet<>(8);

            for (int i = 0; i < selectBillIds.size(); i++) {
                Long uuid = selectBillIds.get(i);
                //根据uuid获取真实的id
                ArcBaseDto baseDto = cacheDataDto.getRootByTree(uuid);
                if (baseDto != null) {
                    voucherIds.add(baseDto.getId());
                }
            }
            IVolumeService volumeService = new VolumeServiceImpl();
            // The service returns the ids it actually split, and comparing counts picks the
            // message. For example, 3 requested and 2 returned shows the partial-failure tip; an
            // empty set sent in and an empty result shows the failure tip.
            List<Object> successPkIds = volumeService.splitFileAndBook(voucherIds);//拆件
            if (successPkIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("移除失败", "VoucherTreeDyFormPlugin_12", "eafc-collect"));
            } else if (voucherIds.size() != successPkIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("部分数据移除失败", "VoucherTreeDyFormPlugin_13", "eafc-collect"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已从案卷中删除",
                        "VoucherTreeDyFormPlugin_14", "eafc-collect"));
            }
            //重新加载分选选择的数据
            this.queryData();
        }
    }


    //查询数据
    private void queryData() {
        //收集过滤条件并存入缓存
        updateFilter();
        try {
            setIsChangeDataListener(false);
            int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
            // The page is forced to 1 while the flag is down, and updateEntryData is given 0 as
            // the old page, so its equal-page shortcut never skips this reload.
            this.getModel().setValue(CURRENT_PAGE_VAL,1);
            this.updateEntryData(querySize, 0, 1);
        } finally {
            setIsChangeDataListener(true);
        }
    }

    /**
     * 更新过滤条件
     */
    private void updateFilter() {
        // Only non-empty values are added, except the two period dates, which are stored even when
        // null. The map is serialised into the page cache under CACHE_FILTER_SER_TAB.
        Long volumeId = (Long) this.getView().getFormShowParameter().getCustomParam("CUS_ID");
        Map<String, Object> filterMap = new HashMap<>();
        //新增所属案卷过滤条件
        if (volumeId != null && volumeId != 0L) {
            //案卷不为空,设置对应过滤条件
            filterMap.put("eafc_volume_relationid_f", volumeId);
        }
        String fileCode = (String) getModel().getValue("eafc_file_code_f");
        if (StringUtil.isNotBlank(fileCode)) {
            //如果档号不为空,设置对应过滤条件
            filterMap.put("eafc_file_code_f", fileCode);
        }
        String fileSign = (String) getModel().getValue("eafc_file_sign_f");
        if (StringUtil.isNotBlank(fileSign)) {
            //如果文件标识不为空,设置对应过滤条件
            filterMap.put("eafc_file_sign_f", fileSign);
        }
        DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue(ORG_F_VAL);
        if (orgCol != null && !orgCol.isEmpty()) {
            // The multi-select organisation values are unwrapped to base-data objects and reduced
            // to a list of their ids.
            List<DynamicObject> orgList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(orgCol);
            //设置组织过滤条件
            filterMap.put(ORG_F_VAL, orgList.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        }
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type_f");
        if (bookType != null) {
            //帐套不为空,设置对应过滤条件
            filterMap.put("eafc_book_type_f", bookType.getLong("id"));
        }
        DynamicObject businessType = (DynamicObject) getModel().getValue(BUSINESS_TYPE_F_VAL);
        // Business type and entity status are filtered by number rather than by id, unlike the
        // organisation and book-type filters.
        if (businessType != null) {
            //业务类型
            filterMap.put(BUSINESS_TYPE_F_VAL, businessType.getString("number"));
        }
        DynamicObject entityStatus = (DynamicObject) getModel().getValue(ENTITY_STATUS_F_VAL);
        if (entityStatus != null) {
            //实体类型
            filterMap.put(ENTITY_STATUS_F_VAL, entityStatus.getString("number"));
        }
        filterMap.put("eafc_period_f_startdate", getModel().getValue("eafc_period_f_startdate"));
        filterMap.put("eafc_period_f_enddate", getModel().getValue("eafc_period_f_enddate"));
        // Paging clicks and page-size changes do not call this method, so they keep using the
        // filters saved by the last query or by the initial load.
        PageUtils.putPageCacheSer(this.getView().getPageCache(), "CACHE_FILTER_SER_TAB", filterMap);

    }




    private void getPageDataLimit(int start, int end) {

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("eafc_current_page".equals(name) && this.isChangeDataListener()) {
        } else if (QUERY_SIZE_VAL.equals(name)) {
        }
    }

    /**
     * A new DTO is built on every call from the grid's row type and the page size. History mode
     * gets EntryDataHisDto with the CUS_BATCH_NUM parameter; every other mode gets
     * EntryDataVolDto.
     */
    protected AbstractEntryDataDto getEntryDataDto(int querySize) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        String batchNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_BATCH_NUM");
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        if (isHistory()) {
            return new EntryDataHisDto(this.getView(), entryType, querySize, batchNum);
        } else {
            return new EntryDataVolDto(this.getView(), entryType, querySize);
        }
    }

    /**
     * History mode depends only on CUS_TYPE. CUS_TYPE_TREE_VOLUME_VIEW, a missing value and any
     * other value count as live.
     */
    protected boolean isHistory() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
        return "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW".equals(type);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        String name = property.getName();
        // Page-number changes reload only while the listener flag is up. Programmatic writes made
        // with the flag lowered fall through without a second load.
        if ("eafc_current_page".equals(name) && this.isChangeDataListener()) {
            ChangeData changeData = changeSet[0];
            int currentPage = (int) changeData.getNewValue();
            int oldPage = changeData.getOldValue() == null ? 0 : (int) changeData.getOldValue();
            int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
            this.updateEntryData(querySize, oldPage, currentPage);
        } else if (QUERY_SIZE_VAL.equals(name)) {
            // A new page size caches the previous size, refreshes the totals and resets the page
            // to 1. When the page was already 1, the rows are reloaded here directly; otherwise
            // the reset goes through the page-number branch above when the flag is up. For
            // example, going from 20 to 50 on page 4 reloads via updateEntryData(50, 4, 1).
            ChangeData changeData = changeSet[0];
            int currentPage = (int) this.getModel().getValue(CURRENT_PAGE_VAL);
            int querySize = Integer.parseInt((String) changeData.getNewValue());
            this.getModel().setValue(CURRENT_PAGE_VAL,1);
            // A missing old size is cached as 0.
            Integer prevValue = changeData.getOldValue() == null ? 0 : Integer.parseInt((String) changeData.getOldValue());
            PageUtils.putPageCacheSer(getPageCache(), PREV_QUERY_SIZE_CACHE, prevValue);
            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            this.updatePageNum(dataDto);
            if (currentPage == 1) {
                this.updateCurrentPageData(dataDto, currentPage);
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    private void updateEntryData(int querySize, int oldPage, int currentPage) {
        try {
            // The loading mask appears even when the early return below fires, and the finally
            // block hides it in every case.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载数据中...", "VoucherTreeDyFormPlugin_15", "eafc-collect",
                    new Object[0])));
            //动态调整分录后,切记关闭悬浮刷新监听
            setIsChangeDataListener(false);
            // The same page means nothing to reload; queryData passes 0 as the old page to bypass
            // this check.
            if (currentPage == oldPage) {
                return;
            }
            // Totals are recomputed on every real page change, so the count labels follow the
            // current data and filters.
            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            int totalPage = dataDto.getTotalPage();
            this.updatePageNum(dataDto);
            // Out-of-range pages are clamped and written back while the flag is down, so the write
            // does not loop into propertyChanged. For example, page 7 of 5 becomes 5, and page 0
            // becomes 1.
            if (currentPage < 1) {
                currentPage = 1;
                getModel().setValue(CURRENT_PAGE_VAL, currentPage);
            } else if (currentPage > totalPage) {
                currentPage = totalPage;
                getModel().setValue(CURRENT_PAGE_VAL, currentPage);
            }
            this.updateCurrentPageData(dataDto, currentPage);
        } finally {
            // The flag is raised on exit whatever its state was on entry. click and queryData also
            // raise it in their own finally blocks.
            setIsChangeDataListener(true);
            this.getView().hideLoading();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        Object newValue = e.getValue();
        if (source instanceof DecimalEdit) {
            DecimalEdit field = (DecimalEdit) source;
            String key = field.getKey();
            if (CURRENT_PAGE_VAL.equals(key)) {
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void pagerClick(PagerClickEvent evt) {
        Object source = evt.getSource();
    }

    @Override
    public void accept(PackageDataEvent evt) {
        Object rowData = evt.getRowData();
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String propName = property.getName();
        // The business-type picker is limited to types whose eafc_category number equals the
        // chosen category, and no category means no extra filter. Entity-status lookups reach this
        // method but are left unchanged.
        if (BUSINESS_TYPE_F_VAL.equals(propName)) {
            //过滤类型
            DynamicObject category = (DynamicObject) this.getModel().getValue(CATEGORY_TYPE_F_VAL);
            if (category != null) {
                String categoryNum = category.getString("number");
                //添加过滤条件
                evt.getCustomQFilters().add(new QFilter("eafc_category.number", "=", categoryNum));
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        evt.getFieldNames();//查询字段
        evt.getSearchFields();//查询范围
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        try {
            // Links are turned off only when CUS_VOLUME_LINE_VISIT is the string false. A missing
            // parameter or any other value allows them, and any exception while reading it is
            // ignored.
            Object lineVisit = showParameter.getCustomParam("CUS_VOLUME_LINE_VISIT");
            if (Boolean.FALSE.toString().equals(lineVisit)) {
                return;
            }
        } catch (Exception e) {

        }

        //点击文件编号展示明细页面
        if ("eafc_file_code".equals(fieldName)) {
            // Opens eafc_voucher_details in view mode in a new main tab for this row's base pk,
            // forwarding the watermark and batch view/download parameters as received.
            String isBatchViewDownload = (String) showParameter.getCustomParam("HAS_BATCH_VIEW_DOWNLOAD");

            String remark = (String) showParameter.getCustomParam("PARAM_WATERMASK_REMARK");
            Long userId = (Long) showParameter.getCustomParam("PARAM_WATERMASK_USER");
            String pkId = (String) this.getModel().getValue("eafc_base_pk", rowIndex);
            String busNum = (String) this.getModel().getValue("eafc_business_number", rowIndex);
            // A row without a base pk opens nothing.
            if (StringUtil.isBlank(pkId)) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eafc_voucher_details");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCustomParam("voucherId", Collections.singletonList(pkId));
            parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
            parameter.setCustomParam("PARAM_WATERMASK_USER", userId);
            parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isBatchViewDownload);
            // Rows whose business number is FP also send sourceType 3 to the detail form.
            if ("FP".equals(busNum)) {
                parameter.setCustomParam("sourceType", "3");
            }
            this.getView().showForm(parameter);
        } else if ("eafc_check_result".equals(fieldName)) {
            String pkId = (String) this.getModel().getValue("eafc_base_pk", rowIndex);
            if (StringUtil.isBlank(pkId)) {
                return;
            }
            String busNum = (String) this.getModel().getValue("eafc_business_number", rowIndex);
            // Check-result links show inspection tips against eafc_invoice for FP rows and
            // eafc_base_bill otherwise. The row's base pk must parse as a long.
            String entityId = "FP".equals(busNum) ? "eafc_invoice" : "eafc_base_bill";
            FormShowUtil.showInspectDetailTips(this.getView(), entityId, Long.parseLong(pkId));
        }
    }
}
