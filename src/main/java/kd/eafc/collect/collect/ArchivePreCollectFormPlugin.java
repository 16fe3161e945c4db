package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.service.impl.ArchiveCollectSyncServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.query.QueryFilterReplaceField;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增和编辑档案采集
 */
public class ArchivePreCollectFormPlugin extends AbstractCommonFormPlugin {
    /**
     * Used by getNewBatchNo to log the most recent batch number it reads back from today's
     * collection records.
     */
    private final static Log logger = LogFactory.getLog(ArchivePreCollectFormPlugin.class);
    //采集信息表头修改的时候，会更新分录信息的字段
    private List<String> changeVolEntryPropertyList = Arrays.asList("eafc_org","eafc_book_type","eafc_account_year","eafc_account_month");
    //采集信息表头修改的时候,“年度”“月份”对应的字段修改
    private List<String> changeVolHeadPropertyList = Arrays.asList("eafc_account_year","eafc_account_month");

    //案卷级生成案卷号的缓存key
    private final static String CACHE_KEY_VOLUMENO_GENERATE = "CACHE_KEY_VOLUMENO_GENERATE";
    //档案采集实体
    private final static String ARCHIVE_COLLECT_ENTITY = "eafc_archive_info";
    //批次号缓存
    private final static String BATCH_NUM_CACHE = "batch_no_cache";

    //档案采集按钮
    private final static String COLLECT_BUTTON = "eafc_collect";
    //采集表单ID
    private final static String COLLECT_FORM_ID = "eafc_archive_collect";
    //凭证号起始
    private static final String VOUCHER_NUM_START = "eafc_voucher_start";
    //凭证号结束
    private static final String VOUCHER_NUM_END = "eafc_voucher_end";
    //引入按钮
    private static final String IMPORT_BUTTON = "eafc_import_data";

    private final static String EXIST_VOLUME_SET = "EXIST_VOLUME_SET";
    /**
     * 分类方案缓存Key
     */
    private final static String CATEGORY_SCHEME_CACHE_KEY = "CategoryScheme_CACHE_KEY";

    /**
     * Click events from the four keys registered here all go to click, which branches on the
     * control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The voucher start and end fields are registered as clickable so that clicking them opens
        // the voucher list picker through jumpToVoucherNumEditForm.
        addClickListeners(new String[]{COLLECT_BUTTON,VOUCHER_NUM_START,VOUCHER_NUM_END,IMPORT_BUTTON});
    }

    /**
     * 新增数据后
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String,Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        if (customParam != null && customParam.isEmpty()) {
        }
        //获取文档分类 businessType
        Long businessType = (Long)getView().getFormShowParameter().getCustomParam("businessType");
        //如果识别不到文档分类则使用会计凭证作为默认的文档分类
        if(businessType == null){
            // Falls back to the id that VolumeUtil returns for number "PZ" when the caller passed
            // no "businessType" custom parameter. The first element must be a Long, and an empty
            // result list throws IndexOutOfBoundsException.
            businessType = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"PZ"}).get(0);
        }
        Long businessId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"PZ"}).get(0);
        //默认编排维度
        getModel().setValue("eafc_collect_type_radio","2");
        //设置文档分类
        getModel().setValue("eafc_classification",businessType);
        // Runs after eafc_classification is set because setBatchNo builds the batch prefix from
        // that classification's number.
        this.setBatchNo();
    }

    /**
     * 加载数据后事务
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Enables or disables the arrangement dimension radio once data is bound, based on the
        // management standard's aggregation level.
        super.afterBindData(e);
        //锁定编排维度
        this.lockByManager();
    }

    private void addBatchEntry(){
        EntryGrid entryentity = this.getControl("eafc_entryentity");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("eafc_archive_pre_collect");
        EntryProp entryProp = (EntryProp) mainEntityType.getProperty("eafc_entryentity");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectType dynamicObjectType = entryProp.getDynamicCollectionItemPropertyType();
        for(int i = 0 ; i < 300000; i++){
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("eafc_case_no", i);
            dynamicObject.set("eafc_volume_no", i+"/"+i);
            dynamicObjects.add(dynamicObject);
        }
        this.getModel().batchInsertEntryRow(entryProp,0, dynamicObjects);
    }

    /**
     * 档案采集信息中新增记录时触发
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        // Sets each inserted row's eafc_account_month to the current calendar month.
        super.afterAddRow(e);
        String collectType = (String)getModel().getValue("eafc_collect_type_radio");
        RowDataEntity[] dataEntities = e.getRowDataEntities();
        //获取当前行索引
        int currentRowIdx = e.getInsertRow()[0];
        for(int i = 0; i < dataEntities.length;i++){
            RowDataEntity row = dataEntities[i];
            int rowIndex = row.getRowIndex();
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH is zero-based, so one is added, and the result is not zero-padded: in
            // March the row receives "3", not "03".
            String monthStr = (calendar.get(Calendar.MONTH) + 1) + "";
            this.getModel().setValue("eafc_account_month",monthStr, rowIndex);
        }
    }

    /**
     * 删除行后触发
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e){
        super.afterDeleteRow(e);
    }

    /**
     * 删除新建行前触发
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e){
        // Before entry rows are deleted, this passes the eafc_case_no value to the management
        // standard's removeCacheVolumeNum. The standard is found through the default scheme for
        // the eafc_org and eafc_book_type header values and the eafc_classification id.
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        String caseNo = (String)getModel().getValue("eafc_case_no");
        DynamicObject org = (DynamicObject)getModel().getValue("eafc_org");
        DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
        // If the organisation, classification or book type is not filled in, the method returns
        // without touching the management standard cache.
        if(org == null || businessType == null || bookType == null){
            return;
        }
        e.getEntryProp();
        CategoryManagerHelper helper = new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
        if(manager != null){
            manager.removeCacheVolumeNum(caseNo);
        }
    }

    /**
     * 触发事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Dispatches on the changed property name. Only the first entry of the change set is
        // examined.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        String collectType = (String)getModel().getValue("eafc_collect_type_radio");
        // Stops when the old and new values are the same reference, for example when both are
        // null.
        if(changeData.getNewValue() == changeData.getOldValue()){
            return;
        }
        // A new classification changes the batch number prefix, may change the aggregation level
        // that locks the dimension radio, and changes the scheme row used for book-number checks,
        // so all three are refreshed.
        if("eafc_classification".equals(propertyName)){
            this.setBatchNo();
            this.lockByManager();

            updateCategorySchemeCache();
        }else if("eafc_book_type".equals(propertyName) || "eafc_org".equals(propertyName)){
            this.lockByManager();
            updateCategorySchemeCache();
        }else if(VOUCHER_NUM_START.equals(propertyName) || VOUCHER_NUM_END.equals(propertyName)){
            // The change set row index identifies the entry row whose voucher number must be
            // checked for a trailing numeric sequence.
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            //校验凭证号
            this.validateVoucherNo(rowIndex,propertyName);
        }else if("eafc_collect_type_radio".equals(propertyName)){
            // Dimension "2" labels the start field with the single voucher-number caption. Every
            // other dimension uses the caption for the start of a range.
            TextEdit control = (TextEdit) this.getControl(VOUCHER_NUM_START);
            final String radio = (String) getModel().getValue("eafc_collect_type_radio");
            if("2".equals(radio)){
                control.setCaption(new LocaleString(ResManager.loadKDString("凭证号", "ArchivePreCollectFormPlugin_0", "eafc-collect", new Object[0])));
            }else {
                control.setCaption(new LocaleString(ResManager.loadKDString("凭证号（起始）", "ArchivePreCollectFormPlugin_1", "eafc-collect", new Object[0])));
            }
        }else if("eafc_case_no".equals(propertyName)){
            if("1".equals(collectType)){
            }
        }
        else if("eafc_book_no".equals(propertyName)){
            // Book numbers are checked for duplicates within the same period only when the
            // dimension is "1".
            if("1".equals(collectType)){
                //校验册号
                if(this.checkBookNumRepeat(e)){
                    return;
                }
            }
        }
        if(StringUtils.isNotBlank(propertyName) && changeVolEntryPropertyList.contains(propertyName)
            && "1".equals(collectType)){
        }
        if(StringUtils.isNotBlank(propertyName)
            && changeVolHeadPropertyList.contains(propertyName)){
        }
    }

    /**
     * Returns a new empty list on each call, so no custom listener keys are added.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * 校验册号不能重复
     * @param e
     * @return
     */
    private boolean checkBookNumRepeat(PropertyChangedArgs e){
        // Returns true when no check was made (book number 0, an empty grid or no scheme) and
        // false once the comparison has run, whether or not a duplicate was found.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Integer curBookNo = (Integer)getModel().getValue("eafc_book_no",rowIndex);
        // A book number of 0 means none has been assigned yet, so there is nothing to compare.
        if(curBookNo == 0){
            return true;
        }
        Date accountYear = (Date)getModel().getValue("eafc_account_year",rowIndex);
        String accountMonth = (String)getModel().getValue("eafc_account_month",rowIndex);
        DynamicObjectCollection entryCol = getModel().getEntryEntity("eafc_entryentity");
        if(entryCol == null || entryCol.isEmpty()){
            return true;
        }
        DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");

        Date[] startAndEnd = VolumeUtil.getDateYearStartAndEnd(accountYear);
        Date startDate = startAndEnd[0];
        Date endDate = startAndEnd[1];

        CategoryScheme categorySchemeCache = this.getCategorySchemeCache();
        if(categorySchemeCache == null){
            return true;
        }

        // Requires eafc_classification to be set. The scheme row for that classification decides
        // how periods are grouped.
        CategorySchemeRow categorySchemeRow = categorySchemeCache.getCategorySchemeRowByBusId(businessType.getLong("id"));

        // Narrows the period filter from the scheme row to entries that share the changed row's
        // book number.
        QFilter strFilter = categorySchemeRow.getCycleStrFilter(accountYear,accountMonth);
        strFilter.and("eafc_book_no", "=",curBookNo);
        // The period filter is written against the field names eafc_month and eafc_year. These are
        // mapped to the entry's field names so the filter can be evaluated in memory against grid
        // rows.
        List<QueryFilterReplaceField> queryFilterReplaceFields = Arrays.asList(
                new QueryFilterReplaceField("eafc_month","eafc_account_month")
                ,new QueryFilterReplaceField("eafc_year","eafc_account_year")
        );
        // detachFilters turns the filter array into a map that QueryUtil.filterDyObj can test
        // against each entry DynamicObject.
        Map<String,QFilter[]> detachFilterMap = QueryUtil.detachFilters(strFilter.toArray(),queryFilterReplaceFields);
        // seq is 1-based and rowIndex is 0-based, so the edited row is the one whose seq equals
        // rowIndex + 1. For example, row index 2 is excluded by skipping seq 3.
        List<DynamicObject> repeatEntrys = entryCol.stream()
                .filter(item -> item.getInt("seq") != rowIndex + 1)
                .filter(entry -> QueryUtil.filterDyObj(detachFilterMap, entry))
                .collect(Collectors.toList());

        if(repeatEntrys.size() > 0){
            this.getView().showTipNotification(ResManager.loadKDString("不允许存在相同时期的册号", "ArchivePreCollectFormPlugin_2", "eafc-collect", new Object[0]));
            // Resets the book number to 0, the "unassigned" value that this check skips.
            getModel().setValue("eafc_book_no",0,rowIndex);
        }
        return false;
    }

    /**
     * 校验案卷号不能重复
     * @param e
     * @return
     */
    private boolean checkVolumeRepeat(PropertyChangedArgs e){
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String volumeNo = (String)getModel().getValue("eafc_case_no",rowIndex);
        return false;
    }

    /**
     * 校验案卷号
     * @return
     */
    private String validateVolumeNo(int rowIndex,String volumeNo,List<String> caseNoList,Set<String> existVolumeSet){
        // Returns a code for the first conflict found: "1" when the number is already used earlier
        // on this page, "2" when it appears in a collection record whose status is not "3", and
        // "3" when it is in the management standard's set of existing volumes. A blank input or no
        // conflict returns an empty string.
        if(StringUtils.isNotBlank(volumeNo)){
            //当前页面已使用的案卷号中
            if(caseNoList.contains(volumeNo)){
                return "1";
            }
            //未归档表中的卷号
            QFilter commonArcFilter = new QFilter("eafc_arcorg","=",((DynamicObject)getModel().getValue("eafc_arcorg")).getPkValue())
                    .and(new QFilter("eafc_book_type","=",((DynamicObject)getModel().getValue("eafc_book_type")).getPkValue()))
                    .and(new QFilter("eafc_business_type.id","=",((DynamicObject)getModel().getValue("eafc_classification")).getPkValue()))
                    .and(new QFilter("eafc_archive_info_ent.eafc_case_no","=",volumeNo))
                    .and(new QFilter("eafc_task_status","!=", "3"));

            // The query selects collection records whose detail entry carries this case number,
            // for the same archive organisation, book type and classification.
            DynamicObjectCollection queryAchives = QueryServiceHelper.query(ARCHIVE_COLLECT_ENTITY
                    ,"billno,eafc_batch_no,eafc_archive_info_ent.eafc_case_no,eafc_task_status",commonArcFilter.toArray());
            if(queryAchives != null && queryAchives.size() > 0){
                // Confirms that a returned row carries exactly this case number before reporting
                // code "2".
                Optional<DynamicObject> queryVolumeOpt = queryAchives.stream().filter(item -> volumeNo.equals(item.getString("eafc_archive_info_ent.eafc_case_no"))).findFirst();
                if(queryVolumeOpt.isPresent()){
                    return "2";
                }
            }
            // Checked last, so a number that is both pending in a collection task and already an
            // existing volume is reported as "2".
            if(existVolumeSet.contains(volumeNo)){
                return "3";
            }
        }
        return "";
    }


    /**
     * 根据管理标准的组卷级别锁定或放开编排维度
     */
    private void lockByManager(){
        // Without a classification the method returns silently. Without an archive organisation or
        // book type it shows a tip instead.
        DynamicObject classification = (DynamicObject)getModel().getValue("eafc_classification");
        if(classification == null){
            return;
        }
        DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
        if(arcOrg != null && bookType != null) {
            CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            ManagementStandard manaStan = categoryScheme.getManagementStandard(classification.getLong("id"));
            if(manaStan == null){
                return;
            }
            // Aggregation level 1 lets the user choose the arrangement dimension. Level 2 locks
            // it. Any other level leaves the radio's enabled state unchanged.
            if(manaStan.getAggregLevel() == 1){
                this.getView().setEnable(Boolean.TRUE, "eafc_collect_type_radio"); //编排维度解除锁定
            }else if(manaStan.getAggregLevel() == 2){
                this.getView().setEnable(Boolean.FALSE, "eafc_collect_type_radio"); //编排维度锁定
            }
            return;
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有找到归档组织和机构问题", "ArchivePreCollectFormPlugin_7", "eafc-collect", new Object[0]));
        }
    }

    /**
     * 更新册号
     * @param rowIndex 需要生成册号的行
     */
    private void updateBookNum(int rowIndex){
        DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
        DynamicObjectCollection entryCol = getModel().getEntryEntity("eafc_entryentity");
        if(entryCol.size() == 0){
            return;
        }

        CategoryScheme categorySchemeCache = this.getCategorySchemeCache();
        CategorySchemeRow schemeRow = null;
        if(Objects.nonNull(categorySchemeCache)){
            schemeRow = categorySchemeCache.getCategorySchemeRowByBusId(businessType.getLong("id"));
        }
        if(schemeRow == null){
            return;
        }

        //按期间分组
        CategorySchemeRow finalSchemeRow = schemeRow;
        Map<String,List<DynamicObject>> periodEntryMap = entryCol.stream().collect(Collectors.groupingBy(item->{
            Date year = item.getDate("eafc_account_year");
            String month = item.getString("eafc_account_month");
            QFilter cycleStrFilter1 = finalSchemeRow.getCycleStrFilter(year,month);
            return cycleStrFilter1.toString();
        }));

        for(Map.Entry<String,List<DynamicObject>> entry : periodEntryMap.entrySet()){
            List<DynamicObject> periodEntrys = entry.getValue();
            Set<String> periodBookNoSet = periodEntrys.stream().filter(item-> item.getInt("eafc_book_no") !=  0).map(item->item.getInt("eafc_book_no") +"").collect(Collectors.toSet());
            DynamicObject periodEntryFirst = periodEntrys.get(0);
            Date accountYear = (Date)periodEntryFirst.get("eafc_account_year");
            String accountMonth = (String)periodEntryFirst.get("eafc_account_month");

            QFilter cycleStrFilter = schemeRow.getCycleStrFilter(accountYear,accountMonth);

            QFilter qFilter = new QFilter("eafc_arcorg","=",arcOrg.getPkValue())
                    .and("eafc_eafc_book_type","=",bookType.getPkValue())
                    .and("eafc_eafc_business","=",businessType.getPkValue())
                    .and(cycleStrFilter);
            //已存在的号码
            Set<String> existNums = new HashSet<>();
            Map<Object, DynamicObject> volumeDyObjMap = BusinessDataServiceHelper.loadFromCache("eafc_volume", "eafc_eafc_volume,eafc_volume_stauts,eafc_book", qFilter.toArray());
            if(volumeDyObjMap != null && volumeDyObjMap.size() > 0){
                Set<String> bookSet = volumeDyObjMap.values().stream().map(item -> item.getString("eafc_book")).collect(Collectors.toSet());
                existNums.addAll(bookSet);
            }
            if(periodBookNoSet.size() > 0){
                existNums.addAll(periodBookNoSet);
            }

            //累计总册数
            int bookCount = 0;
            //当前编号
            int start = 1;

            if(volumeDyObjMap != null){
                bookCount = volumeDyObjMap.size();
            }
            bookCount += periodEntrys.size();

            for(int i = 0; i < periodEntrys.size(); i++){
                DynamicObject periodEntry = periodEntrys.get(i);
                int seq = periodEntry.getInt("seq");
                int index = seq -1;
                Integer eafcBookNo = (Integer)getModel().getValue("eafc_book_no",index);
                //当前行
                if(rowIndex == index && eafcBookNo == 0){
                    String num = CategoryManagerHelper.complementNumNoCover(existNums,4);
                    getModel().setValue("eafc_book_no",num,index);
                }
                //册数
                getModel().setValue("eafc_book_total",bookCount,index);
            }
        }
    }

    /**
     * 设置卷号
     * @return
     */
    private String setVolumeNo(){
        // Needs the archive organisation, classification and book type to be filled. If the
        // default scheme has no management standard for the classification, the user is told and a
        // single-space string is returned instead of a generated number.
        DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
        CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
        if(manager == null){
            this.getView().showTipNotification(ResManager.loadKDString("当前无管理标准模版,无法生成案卷号", "ArchivePreCollectFormPlugin_8", "eafc-collect", new Object[0]));
            return " ";
        }
        //生成卷号
        String volumeNo = this.getVolumeNo(categoryScheme);

        return volumeNo;
    }

    /**
     * 根据规则生成下一个卷号
     * @return
     */
    private String getVolumeNo(CategoryScheme categoryScheme){
        // Builds an unsaved eafc_volume object as input for generateVolumeNum. It takes the
        // organisation, book type and classification from the header, the current date as the
        // year, and the storage period of the classification's category.
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        DynamicObject dynamicObject = getModel().getDataEntity();

        DynamicObject volume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        //归档组织
        volume.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
        //档案分类
        volume.set("eafc_eafc_book_type", dynamicObject.get("eafc_book_type"));
        //文档分类
        volume.set("eafc_eafc_business", dynamicObject.get("eafc_classification"));
        //默认当前年
        volume.set("eafc_year", new Date());
        //保管期限
        DynamicObject catgegoryObj = categoryScheme.getCategoryDyObjByBusId(dynamicObject.getLong("eafc_classification.id"));
        // Dereferences the category object directly, so the classification must have a category
        // entry in the scheme.
        volume.set("eafc_eafc_storage_period",catgegoryObj.getString("eafc_storage_period"));

        return metaGen.generateVolumeNum(volume,null,null);
    }


    /**
     * 事件触发
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        final String collectType = (String) getModel().getValue("eafc_collect_type_radio");
        final DynamicObject classification = (DynamicObject) getModel().getValue("eafc_classification");
        // Every click path reads the classification number first, so eafc_classification must be
        // set before any registered control is clicked.
        final String classificationStr = classification.getString("number");
        String invoiceInOut = (String)getModel().getValue("eafc_source_in_out");
        //判断是否是档案采集按钮
        if(COLLECT_BUTTON.equals(key)){
            //生成采集任务后跳转到档案采集页面
            DynamicObject collectInfo = BusinessDataServiceHelper.newDynamicObject(ARCHIVE_COLLECT_ENTITY);
            // The header values are copied onto a new collection task, which is saved later in
            // this method.
            collectInfo.set("eafc_batch_no", getModel().getValue("eafc_batch_no"));//批次号
            collectInfo.set("eafc_org", getModel().getValue("eafc_org"));//组织
            collectInfo.set("eafc_arcorg", getModel().getValue("eafc_arcorg"));//归档组织
            collectInfo.set("eafc_book_type", getModel().getValue("eafc_book_type"));//档案分类
            collectInfo.set("eafc_business_type", getModel().getValue("eafc_classification"));//文档分类
            collectInfo.set("eafc_collect_dimension", collectType);//编排维度
            // A new task starts with status '0'. validateVolumeNo leaves out tasks with status "3"
            // when it looks for pending case numbers.
            collectInfo.set("eafc_task_status", '0');//任务状态
            collectInfo.set("creator", RequestContext.get().getUserId());
            collectInfo.set("createtime", new Date());
            collectInfo.set("modifytime", new Date());
            collectInfo.set("eafc_store_form", getModel().getValue("eafc_store_form"));//存储形式
            collectInfo.set("eafc_source_in_out", invoiceInOut);//存储来源
            boolean enableRecog = false;
            // Both recognition switches are evaluated before the classification is checked. Each
            // may read eafc_org from the model, so the organisation must be set whenever those
            // switches fall back to per-organisation configuration.
            boolean enableInvoiceRecog = this.enableInvoiceRecognition();
            boolean enableBankRecog = this.enableBankRecognition();
            // Recognition is turned on for "FP" classifications when invoice recognition is
            // enabled and for "HD" classifications when bank receipt recognition is enabled. Every
            // other classification leaves it off.
            if("FP".equals(classificationStr) && enableInvoiceRecog){
                enableRecog = true;
            }else if("HD".equals(classificationStr) && enableBankRecog){
                enableRecog = true;
            }

            //是否开启识别
            collectInfo.set("eafc_enable_recog", enableRecog);

            //采集明细分录
            DynamicObjectCollection archiveItems = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");

            //会计凭证(这里校验)
            if("PZ".equals(classificationStr) && !"3".equals(collectType)) {

                // Under dimension "1" this validates the existing case numbers and fills blank
                // ones with generated numbers. The blanks are filled even when an error message is
                // returned.
                String result = this.validateEntiyCaseNo(collectType);
                if(StringUtils.isNotBlank(result)){
                    this.getView().showTipNotification(result);
                    return;
                }

                //校验凭证号范围是否有重复
                ArchiveCollectSyncService syncService = new ArchiveCollectSyncServiceImpl();
                // A null account year stops the task with the tip asking for the voucher book
                // range.
                Date accountYear = (Date) getModel().getValue("eafc_account_year");
                if(accountYear == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请填入凭证册范围", "ArchivePreCollectFormPlugin_9", "eafc-collect", new Object[0]));
                    return;
                }
                //会计期间分录数据
                final DynamicObjectCollection archiveItemDatas = this.getView().getModel().getEntryEntity("eafc_entryentity");
                // An empty grid stops the task with the same tip, because at least one period row
                // is needed to build detail rows.
                if(archiveItemDatas == null || archiveItemDatas.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请填入凭证册范围", "ArchivePreCollectFormPlugin_9", "eafc-collect", new Object[0]));
                    return;
                }
                // Gathers one yyyyMM integer per row to build the period text after the loop.
                List<Integer> yearMonthList = new ArrayList(archiveItemDatas.size());
                //当前行号凭证开始
                List<String> voucherAlbumStartStrList = new ArrayList(8);
                // Holds year+month+word+start keys for the exact-duplicate check under dimension
                // "2". The companion list holds the same keys with the end appended, for dimension
                // "1".
                List<String> voucherNoStartStrList = new ArrayList(8);
                //分析凭证号范围
                Map<String,List<Map<String,Long>>> voucherNoRangeMap = new HashMap(8);
                for(int i = 0 ; i < archiveItemDatas.size() ; i++ ){
                    DynamicObject archiveItemData = archiveItemDatas.get(i);

                    // The detail row is added before the row is validated. An early return leaves
                    // the task unsaved, so rows added up to that point are dropped with it.
                    DynamicObject archiveItem = archiveItems.addNew();
                    Date yearDate = archiveItemData.getDate("eafc_account_year");
                    String monthStr = archiveItemData.getString("eafc_account_month");
                    String voucherWord = archiveItemData.getString("eafc_voucher_word");
                    String volumeNo = archiveItemData.getString("eafc_case_no");
                    Integer bookNo = archiveItemData.getInt("eafc_book_no");
                    archiveItem.set("eafc_account_year", yearDate);
                    archiveItem.set("eafc_account_month", monthStr);
                    archiveItem.set("eafc_voucher_word", voucherWord);
                    archiveItem.set("eafc_case_no", volumeNo);
                    archiveItem.set("eafc_book_no", bookNo);

                    // The range group key is the four-digit year, the unpadded month and the
                    // voucher word, so ranges are checked for overlap only against rows of the
                    // same period and voucher word.
                    String rangeKey = DateUtils.format(yearDate,"yyyy").concat(monthStr).concat(voucherWord);
                        //凭证号起始
                        final String voucherStart = archiveItemData.getString(VOUCHER_NUM_START);
                    //凭证号结束
                        final String voucherEnd = archiveItemData.getString(VOUCHER_NUM_END);

                        // Each row's start value must end in digits, and under dimension "1" so
                        // must its end value. Otherwise validateVoucherNo shows a tip and the task
                        // is abandoned.
                        boolean validateStartResult = this.validateVoucherNo(i,VOUCHER_NUM_START);
                        boolean validateEndResult = true;
                        if("1".equals(collectType)){
                            validateEndResult = this.validateVoucherNo(i,VOUCHER_NUM_END);

                        }
                        if(!validateStartResult || !validateEndResult){
                            return;
                        }
                        archiveItem.set("eafc_voucher_no_start", voucherStart);
                        archiveItem.set("eafc_voucher_no_end", voucherEnd);

                        if("1".equals(collectType)){
                            // The book total is copied only for dimension "1", which is also the
                            // only dimension that requires a case number.
                            final Integer bookTotal = archiveItemData.getInt("eafc_book_total");
                            // Blank case numbers should already have been filled by
                            // validateEntiyCaseNo. A value that is still blank stops the task.
                            if(StringUtils.isBlank(volumeNo)){
                                this.getView().showTipNotification(ResManager.loadKDString("案卷号不能为空", "ArchivePreCollectFormPlugin_10", "eafc-collect", new Object[0]));
                                return;
                            }
                            archiveItem.set("eafc_book_total", bookTotal);
                            Map<String,Long> voucherRangeMap = new HashMap(2);
                            Long voucherStartLong = null;
                            Long voucherEndLong = null;

                            // getVoucherNoStartIndex gives the position where the trailing numeric
                            // sequence starts. A result of -1 is treated as a value that does not
                            // end in digits.
                            final int voucherStartIndex = StringUtil.getVoucherNoStartIndex(voucherStart);
                            final int voucherEndIndex = StringUtil.getVoucherNoStartIndex(voucherEnd);
                            if(voucherStartIndex == -1){
                                this.getView().showTipNotification(ResManager.loadKDString("凭证号起始不符合规则，请以数字结尾作为序号", "ArchivePreCollectFormPlugin_11", "eafc-collect", new Object[0]));
                                return;
                            }
                            if(voucherEndIndex == -1){
                                this.getView().showTipNotification(ResManager.loadKDString("凭证号结束不符合规则，请以数字结尾作为序号", "ArchivePreCollectFormPlugin_12", "eafc-collect", new Object[0]));
                                return;
                            }
                            // 序号前的部分作为冠字前缀，加入分组key
                            String voucherNoPrefix = null;
                            // Text before the sequence in the start value is taken as a prefix and
                            // prepended to the group key. Ranges with different prefixes are
                            // therefore never compared. The end value's prefix is not used.
                            if(voucherStartIndex > 0) {
                                voucherNoPrefix = voucherStart.substring(0, voucherStartIndex);
                            }
                            if(voucherNoPrefix != null && StringUtils.isNotEmpty(voucherNoPrefix)){
                                rangeKey = voucherNoPrefix.concat(rangeKey);
                            }
                            // Only the trailing digits are parsed. A digit run longer than a long
                            // can hold throws NumberFormatException, which is not caught here.
                            voucherStartLong = Long.parseLong(voucherStart.substring(voucherStartIndex));
                            voucherEndLong = Long.parseLong(voucherEnd.substring(voucherEndIndex));
                            voucherRangeMap.put("start",voucherStartLong);
                            voucherRangeMap.put("end",voucherEndLong);
                            // Gets the range list for this group key, creating it when absent, and
                            // adds this row's start and end pair.
                            List<Map<String,Long>> rangeList = voucherNoRangeMap.get(rangeKey);
                            if(CollectionUtils.isEmpty(rangeList)){
                                rangeList = new ArrayList<>();
                            }
                            rangeList.add(voucherRangeMap);
                            voucherNoRangeMap.put(rangeKey,rangeList);
                        }
                        String yearStr = DateUtils.format(yearDate,"yyyy");
                        // Pads a one-digit month, so "3" becomes "03". This keeps the yyyyMM
                        // integer six digits long and lets it sort in period order.
                        if(monthStr.length() < 2){
                            //月份补零
                            monthStr = "0".concat(monthStr);
                        }
                        // The exact-match key is year+month+word+start value. The range key also
                        // appends the end value.
                        String voucherNoStr = yearStr.concat(monthStr).concat(voucherWord).concat(voucherStart);
                        String voucherAlbumStr = voucherNoStr.concat(voucherEnd);
                        //按凭证的情况下不能重复
                        if("2".equals(collectType) && voucherNoStartStrList.contains(voucherNoStr)){
                            this.getView().showTipNotification(ResManager.loadKDString("凭证范围不能重复", "ArchivePreCollectFormPlugin_13", "eafc-collect", new Object[0]));
                            return;
                        }
                        //按册的情况下
                        else if("1".equals(collectType) && voucherAlbumStartStrList.contains(voucherAlbumStr)){
                            this.getView().showTipNotification(ResManager.loadKDString("凭证范围不能重复", "ArchivePreCollectFormPlugin_13", "eafc-collect", new Object[0]));
                            return;
                        }
                        voucherNoStartStrList.add(voucherNoStr);
                        voucherAlbumStartStrList.add(voucherAlbumStr);
                        // The padded period is turned into an integer, so a four-digit year with
                        // month "03" gives a six-digit yyyyMM value that compares numerically in
                        // period order.
                        Integer yearMonth = Integer.parseInt(yearStr.concat(monthStr));
                        yearMonthList.add(yearMonth);

                        archiveItem.set("eafc_voucher_no_start", voucherStart);
                        archiveItem.set("eafc_voucher_no_end", voucherEnd);

                }
                // Each group of ranges sharing a prefix, period and voucher word must not overlap.
                // Any overlap stops the task with the duplicate-range tip.
                if(!voucherNoRangeMap.isEmpty()){
                    for(Map.Entry<String,List<Map<String,Long>>> entry : voucherNoRangeMap.entrySet()){
                        if(entry == null){
                            continue;
                        }
                        List<Map<String,Long>> rangeList = entry.getValue();
                        boolean validateSuccess = this.validateVoucherNoRange(rangeList);
                        if(!validateSuccess){
                            this.getView().showTipNotification(ResManager.loadKDString("凭证范围不能重复", "ArchivePreCollectFormPlugin_13", "eafc-collect", new Object[0]));
                            return;
                        }
                    }

                }


                //只有一个期间
                String datePeriod = "";
                // One row produces a single "year-month" text. More than one row produces
                // "earliest to latest" from the sorted list, even when every row is in the same
                // month.
                if(yearMonthList.size() == 1){
                    final Integer current = yearMonthList.get(0);
                    final String currentStr = String.valueOf(current);
                    datePeriod = currentStr.substring(0,4).concat(ResManager.loadKDString("年", "ArchivePreCollectFormPlugin_14", "eafc-collect", new Object[0]))
                            .concat(currentStr.substring(4,6)).concat(ResManager.loadKDString("月", "ArchivePreCollectFormPlugin_15", "eafc-collect", new Object[0]));
                }
                //多个期间，取起始和结束期间
                else if(yearMonthList.size() > 1){
                    Collections.sort(yearMonthList);
                    final Integer min = yearMonthList.get(0);
                    final String minStr = String.valueOf(min);

                    final Integer max = yearMonthList.get(yearMonthList.size() - 1);
                    final String maxStr = String.valueOf(max);
                    datePeriod = minStr.substring(0,4).concat(ResManager.loadKDString("年", "ArchivePreCollectFormPlugin_14", "eafc-collect", new Object[0]))
                            .concat(minStr.substring(4,6)).concat(ResManager.loadKDString("月至", "ArchivePreCollectFormPlugin_16", "eafc-collect", new Object[0]))
                            .concat(maxStr.substring(0,4).concat(ResManager.loadKDString("年", "ArchivePreCollectFormPlugin_14", "eafc-collect", new Object[0]))
                            .concat(maxStr.substring(4,6).concat(ResManager.loadKDString("月", "ArchivePreCollectFormPlugin_15", "eafc-collect", new Object[0]))));
                }
                //校验凭证是否重复，是案卷采集的话 创建案卷
                MsgDto msgDto = syncService.verifyVoucher(collectInfo);
                // The sync service checks the task's vouchers. A false flag shows the service's
                // message and the task is not saved.
                boolean flag = msgDto.isFlag();
                if(!flag){
                    this.getView().showTipNotification(msgDto.getMsg());
                    return;
                }
                //校验并生成案卷
                if("1".equals(collectType)){
                    // Under dimension "1" volume information is created from the task before the
                    // task itself is saved.
                    syncService.createVolumeInfo(collectInfo);
                }
                // Stores the period text built above. Classifications other than "PZ" and
                // dimension "3" skip the whole validation block and are saved without detail rows
                // or period text.
                collectInfo.set("eafc_data_period_str", datePeriod);
            }
            //任务名
            String taskName = EafcCollectConstant.getNameMap().get(classificationStr)
                    + ResManager.loadKDString("_0件_", "ArchivePreCollectFormPlugin_17", "eafc-collect", new Object[0])
                    + DateUtils.format(new Date(), "yyyyMMddHHmmss");
            // The task name is the display name mapped to the classification number, followed by
            // the localised count text and a yyyyMMddHHmmss timestamp of the current time.
            collectInfo.set("eafc_task_name", taskName);
            // SaveServiceHelper.save returns the saved objects, and the primary key of the first
            // one is passed to the collection form.
            Object[] savedCollectInfo = SaveServiceHelper.save(new DynamicObject[]{collectInfo});
            DynamicObject savedCollectInfoObj = (DynamicObject) savedCollectInfo[0];
            Object collectInfoPk = savedCollectInfoObj.getPkValue();

            // Opens the collection form modally for the saved task and passes on the list page id
            // this form received. The close callback id is COLLECT_FORM_ID, which closedCallBack
            // does not handle.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(COLLECT_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, COLLECT_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("collectInfoPk", collectInfoPk);
            showParameter.setCustomParam("close", "1");
            showParameter.setCustomParam("collectListPageId", getView().getFormShowParameter().getCustomParam("collectListPageId"));
            getView().showForm(showParameter);
        }else if(VOUCHER_NUM_START.equals(control.getKey()) || VOUCHER_NUM_END.equals(control.getKey())){
            // Clicking either voucher field opens the picker for the selected grid row.
            this.jumpToVoucherNumEditForm(control.getKey());
        }else if(IMPORT_BUTTON.equals(control.getKey())){
            // The import button opens the platform import start form for eafc_voucher, with the
            // voucher import template name and the VoucherImportPlugin class passed as custom
            // parameters.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            showParameter.setCustomParam("BillFormId", "eafc_voucher");
            showParameter.setCustomParam("ListName",
                ResManager.loadKDString("凭证引入模板", "ArchivePreCollectFormPlugin_18", "eafc-collect", new Object[0]));
            showParameter.setCustomParam("ImportPlugin", "kd.eafc.collect.formplugin.pre.excel.VoucherImportPlugin");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }


    /**
     * Only dimension "1" checks case numbers. Every other dimension returns an empty string. The
     * archive organisation, book type and classification must be set because their ids are read
     * without null checks.
     */
    private String validateEntiyCaseNo(String collectType){
        //按册时，校验案卷记录和生成案卷
        if("1".equals(collectType)){
            DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_arcorg");
            DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
            DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
            CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
            return this.validateIfSuccess(manager);

        }
        return "";
    }

    /**
     * With no management standard, the set of existing volumes is empty, so conflicts "3" cannot
     * occur.
     */
    private String validateIfSuccess(ManagementStandard manager){

        Set<String> existVolumeSet = manager == null ? new HashSet<>() : manager.getExistVolumeSet();
        List<String> caseNoList = new ArrayList<>();
        Map<String, String> errorMap = new HashMap<>();
        DynamicObjectCollection eafc_entryentity = getModel().getEntryEntity("eafc_entryentity");


        // The first occurrence of a case number is accepted into caseNoList, and later duplicates
        // get code "1". For example, rows "0001", "0001", "0001" give {"1": "0001"}, and the third
        // row adds nothing because insertIntoErrorMap skips numbers already listed.
        for(int i = 0; i < eafc_entryentity.size(); i++){
            DynamicObject dynamicObject = eafc_entryentity.get(i);
            if(StringUtils.isNotBlank(dynamicObject.getString("eafc_case_no"))){
                final String caseNo = dynamicObject.getString("eafc_case_no");
                final String validateCase = validateVolumeNo(i,caseNo,caseNoList,existVolumeSet);
                if(StringUtils.isBlank(validateCase)){
                    caseNoList.add(caseNo);
                }else{
                    if(!errorMap.containsKey(validateCase)){
                        errorMap.put(validateCase,caseNo);
                    }else {
                        insertIntoErrorMap(errorMap,caseNo,validateCase);
                    }
                }
            }
        }
        // Messages are joined in the order "1", "2", "3", with a newline between them. Each
        // message starts with the comma-separated case numbers for its code.
        String result = "";
        if(errorMap.containsKey("1")){
            result +=   errorMap.get("1") + ResManager.loadKDString("案卷号重复，请重新调整！", "ArchivePreCollectFormPlugin_26", "eafc-collect", new Object[0]);
        }
        if(errorMap.containsKey("2")){
            result += (StringUtils.isBlank(result) ? "" :"\n") + errorMap.get("2") + ResManager.loadKDString("案卷号存在于未提交的采集任务中，请重新调整！", "ArchivePreCollectFormPlugin_27", "eafc-collect", new Object[0]);
        }
        if(errorMap.containsKey("3")){
            result += (StringUtils.isBlank(result) ? "" :"\n") + errorMap.get("3") + ResManager.loadKDString("案卷号已存在，请重新调整！", "ArchivePreCollectFormPlugin_28", "eafc-collect", new Object[0]);
        }

        // One generated number seeds every blank row. It is incremented until it is absent from
        // both caseNoList and the existing volume set. For example, seed "0005" with "0005"
        // already used gives "0006" for the first blank row, and the next blank row then moves on
        // to "0007".
        String volumeNoFirst = this.setVolumeNo();
        for(int i = 0; i < eafc_entryentity.size(); i++){
            DynamicObject dynamicObject = eafc_entryentity.get(i);
            if(StringUtils.isBlank(dynamicObject.getString("eafc_case_no"))){
                while(caseNoList.contains(volumeNoFirst) || existVolumeSet.contains(volumeNoFirst)){
                    volumeNoFirst = addOneWithCaseNo(volumeNoFirst);
                }
                getModel().setValue("eafc_case_no", volumeNoFirst, i);
                caseNoList.add(volumeNoFirst);
            }

        }
        return result;
    }

    /**
     * Adds the case number to the comma-separated list stored under this code unless it is already
     * in the list. Entries are trimmed before they are compared.
     */
    private void insertIntoErrorMap(Map<String, String> errorMap,String caseNo,String validateCase){
        String errorMsg = errorMap.get(validateCase);
        String[] elements = errorMsg.split(",");
        Set<String> elementSet = new HashSet<>();
        for (String elem : elements) {
            if (elem != null && !elem.trim().isEmpty()) {
                elementSet.add(elem.trim());
            }
        }
        if(!elementSet.contains(caseNo)){
            errorMsg = errorMsg.concat(",").concat(caseNo);
            errorMap.put(validateCase, errorMsg);
        }
    }

    /**
     * Accepts digits only and keeps the original width through zero padding: "0099" becomes
     * "0100". "9999" becomes "10000", because the format does not truncate. More than eighteen
     * digits can overflow Long.parseLong.
     */
    public static String addOneWithCaseNo(String numStr) {
        if (numStr == null || numStr.isEmpty() || !numStr.matches("\\d+")) {
            throw new IllegalArgumentException("案卷号必须是纯数字字符串");
        }
        int length = numStr.length();
        long num = Long.parseLong(numStr) + 1;
        return String.format("%0" + length + "d", num);
    }

    /**
     * 开启发票识别
     * @return
     */
    public boolean enableInvoiceRecognition(){
        // A non-empty global setting decides the result through Boolean.parseBoolean, so any value
        // other than "true" (ignoring case) means off. Only an empty global setting falls back to
        // the per-organisation system setting, which reads eafc_org.
        final String status = ConfigHelper.getValue("fpy_status_inv");
        if(StringUtils.isNotEmpty(status)){
            return Boolean.parseBoolean(status);
        }
        return ConfigHelper.getSysConfig("eafc_handle_recog_invoice",((DynamicObject)getModel().getValue("eafc_org")).getLong("id"));
    }

    /**
     * 开启银行回单识别
     * @return
     */
    public boolean enableBankRecognition(){
        // Works the same way as the invoice switch, using the bank receipt setting keys.
        final String status = ConfigHelper.getValue("fpy_status_bank");
        if(StringUtils.isNotEmpty(status)){
            return Boolean.parseBoolean(status);
        }
        return ConfigHelper.getSysConfig("eafc_handle_recog_bank",((DynamicObject)getModel().getValue("eafc_org")).getLong("id"));
    }

    /**
     * 绑定数据前
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Resets the page's volume number record to an empty JSON object each time data is bound.
        super.beforeBindData(e);
        //初始化，用来记录界面上的卷号
        getPageCache().put(CACHE_KEY_VOLUMENO_GENERATE,new JSONObject().toJSONString());
    }

    /**
     * 关闭之前监听
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The first close attempt is cancelled and a Yes/No confirmation is shown instead. After
        // "Yes", confirmCallBack sets isQuit and closes the view again, and this method then lets
        // the close proceed.
        super.beforeClosed(e);

        //已确认退出，不再弹框提示
        final String isQuit = getPageCache().get("isQuit");
        if("1".equals(isQuit)){
            e.setCancel(false);
            clearPageVolumeNos();
            return;
        }

        ConfirmCallBackListener callBackListener  = new ConfirmCallBackListener("close_confirm_back", this);
        this.getView().showConfirm(ResManager.loadKDString("退出后本地采集任务将不会保存，是否继续退出？", "ArchivePreCollectFormPlugin_19", "eafc-collect", new Object[0]), MessageBoxOptions.YesNo, callBackListener);
        e.setCancel(true);
    }

    /**
     * 退出后清除缓存起来的卷号
     */
    private void clearPageVolumeNos(){
        // Releases the volume numbers that the management standard holds for this page id. Nothing
        // is released unless the organisation, classification and book type are all set.
        DynamicObject org = (DynamicObject)getModel().getValue("eafc_org");
        DynamicObject businessType = (DynamicObject)getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)getModel().getValue("eafc_book_type");
        if(org == null || businessType == null || bookType == null){
            return;
        }
        CategoryManagerHelper helper = new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
        if(manager != null){
            manager.removePageCacheVolume(this.getView().getPageId());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Acts on a "Yes" result from any confirmation dialog, not only the close confirmation. It
        // clears the cached volume numbers before closing, and beforeClosed clears them again when
        // the close goes through.
        super.confirmCallBack(evt);
        String result = evt.getResultValue();
        if("Yes".equals(result)){
            getPageCache().put("isQuit", "1");
            clearPageVolumeNos();
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the voucher picker's return is handled here. The collection form's close callback
        // is ignored.
        final String actionId = closedCallBackEvent.getActionId();
        if("eafc_vouchernum_interval".equals(actionId)){
            this.setVoucherNum(closedCallBackEvent);
        }
    }

    /**
     * 设置批次号
     */
    private void setBatchNo(){
        // An empty classification number shows a tip and leaves the batch number field unchanged.
        // When getNewBatchNo fails, the field is set to null.
        DynamicObject businessTypeObj = (DynamicObject)getModel().getValue("eafc_classification");
        String businessTypeObjNum = businessTypeObj == null ? "" : businessTypeObj.getString("number");
        if(StringUtils.isEmpty(businessTypeObjNum)){
            getView().showTipNotification(ResManager.loadKDString("找不到当前分类的三级类别编码，无法生成批次号。",
                "ArchivePreCollectFormPlugin_20", "eafc-collect", new Object[0]));
            return;
        }
        final String newBatchNo = getNewBatchNo(businessTypeObjNum);
        getModel().setValue("eafc_batch_no", newBatchNo);
    }


    /**
     * Reads both the start and end values of the row, whichever one changed. -2 marks a value that
     * is empty, and -1 marks a value that does not end in digits, which shows a tip and returns
     * false.
     */
    private boolean validateVoucherNo(int rowIndex,String propertyName){
        BigDecimal voucherStartNum = null;
        BigDecimal voucherEndNum = null;
        try{
            String voucherStartValue = (String) getModel().getValue(VOUCHER_NUM_START, rowIndex);
            String voucherEndValue = (String) getModel().getValue(VOUCHER_NUM_END, rowIndex);

            int voucherStartIndex = -2;
            int voucherEndIndex = -2;
            if(StringUtils.isNotEmpty(voucherStartValue)){
                voucherStartIndex = StringUtil.getVoucherNoStartIndex(voucherStartValue);
                if(voucherStartIndex == -1){
                    //不是以数字结尾
                    this.getView().showTipNotification(ResManager.loadKDString("凭证号只能以数字结尾", "ArchivePreCollectFormPlugin_21", "eafc-collect", new Object[0]));
                    return false;
                }
            }
            if(StringUtils.isNotEmpty(voucherEndValue)){
                voucherEndIndex = StringUtil.getVoucherNoStartIndex(voucherEndValue);
                if(voucherEndIndex == -1){
                    //不是数字结尾
                    this.getView().showTipNotification(ResManager.loadKDString("凭证号只能以数字结尾", "ArchivePreCollectFormPlugin_21", "eafc-collect", new Object[0]));
                    return false;
                }
            }

            String startStr = null;
            String endStr = null;
            //截取末尾的数字部分作为序号
            if(voucherStartIndex != -2){
                // Only the trailing numeric sequence is kept. For example, a value with a letter
                // prefix followed by "015" yields "015", which is parsed as 15.
                startStr = voucherStartValue.substring(voucherStartIndex);
            }
            if(voucherEndIndex != -2){
                endStr = voucherEndValue.substring(voucherEndIndex);
            }
            if(! StringUtils.isEmpty(startStr)){
                voucherStartNum = new BigDecimal(startStr);
            }
            if(! StringUtils.isEmpty(endStr)){
                voucherEndNum = new BigDecimal(endStr);
            }
        }catch (NumberFormatException e){
            //不校验凭证号的合法性
        }

        if(voucherStartNum != null && voucherEndNum != null){
            if(voucherStartNum.compareTo(voucherEndNum) > 0){
            }
        }
        return true;

    }

    /**
     * 校验凭证范围
     * @param dataRangeList
     * @return
     */
    private boolean validateVoucherNoRange(List<Map<String,Long>> dataRangeList){
        // Compares every pair of ranges. A pair overlaps if the inner start or end falls inside
        // the outer range, or if the inner range covers it. For example, [1,5] and [5,9] overlap
        // because they share 5, while [1,5] and [6,9] pass.
        if(dataRangeList == null || dataRangeList.isEmpty()){
            return true;
        }
        for(int i = 0; i < dataRangeList.size();i++){
            final Map<String,Long> outerRangeMap = dataRangeList.get(i);
            if(outerRangeMap == null){
                continue;
            }
            long outerStart = outerRangeMap.get("start");
            long outerEnd = outerRangeMap.get("end");
            for(int j = i + 1 ; j < dataRangeList.size() ; j++){
                //区间数据格式如 {"start":1, "end":5}
                final Map<String,Long> innerRangeMap = dataRangeList.get(j);
                if(innerRangeMap == null){
                    continue;
                }
                long innerStart = innerRangeMap.get("start");
                long innerEnd = innerRangeMap.get("end");
                if((innerStart >= outerStart && innerStart <= outerEnd) || (innerEnd <= outerEnd && innerEnd >= outerStart) || (innerStart <= outerStart && innerEnd >= outerEnd)){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * 三级类的编码+YYYYMMDD+四位流水号
     * @param businessTypeNum
     * @return
     */
    private String getNewBatchNo(final String businessTypeNum) {
        // Builds classification number + yyyyMMdd + a four-digit sequence. A sequence cached for
        // this page is reused, so later calls on the page keep the same suffix even if the
        // classification prefix changes.
        if (StringUtils.isEmpty(businessTypeNum)) {
            getView().showTipNotification(ResManager.loadKDString("找不到三级类别编码",
                "ArchivePreCollectFormPlugin_22", "eafc-collect", new Object[0]));
            return null;
        }

        final String todayStr = DateUtils.format(new Date(), "yyyyMMdd");
        //批次号缓存
        String newBatchNum = getPageCache().get(BATCH_NUM_CACHE);
        if(StringUtils.isNotEmpty(newBatchNum)){
            return businessTypeNum.concat(todayStr).concat(newBatchNum);
        }
        Date todayStart = DateUtils.getDayStart(new Date());
        QFilter todayFilter = new QFilter("createtime",">=",todayStart);
        // Reads the batch number of the most recently created collection record of today across
        // all classifications.
        DynamicObjectCollection todayArchiveInfo = QueryServiceHelper.query(ARCHIVE_COLLECT_ENTITY, "eafc_batch_no",
                todayFilter.toArray(), "createtime desc", 1);
        String newBatchNo = "";
        newBatchNum = DateUtils.format(new Date(), "HHmmssSSS");
        if(todayArchiveInfo == null || todayArchiveInfo.isEmpty()){
            // With no record today the sequence is "0001". This value is not cached, so the next
            // call queries again.
            newBatchNum = "0001";
        }else{
            String oldBatchNo = todayArchiveInfo.get(0).getString("eafc_batch_no");
            logger.info("文档与采集，旧的批次号:" + oldBatchNo);
            // The sequence comes from the last four characters of the previous batch number. For
            // example, a suffix of "0007" gives "0008". A previous number of four characters or
            // fewer keeps the HHmmssSSS time text as the suffix.
            if(!StringUtils.isEmpty(oldBatchNo) && oldBatchNo.length() > 4){
                String oldBatchNumberStr = oldBatchNo.substring(oldBatchNo.length() - 4);
                if(!StringUtils.isEmpty(oldBatchNumberStr)){
                    long oldBatchNumber = Long.parseLong(oldBatchNumberStr);
                    newBatchNum = UUID.getFixedNumber(oldBatchNumber + 1, 4);
                    // getFixedNumber returns empty when the next value does not fit in four
                    // digits. The user is shown the rejected value, and null is returned.
                    if(StringUtils.isEmpty(newBatchNum)){
                        getView().showTipNotification(ResManager.loadKDString("批次号生成失败，批次号超过四位数：",
                            "ArchivePreCollectFormPlugin_23", "eafc-collect", new Object[0]) + (oldBatchNumber + 1));
                        return null;
                    }
                    //缓存批次号
                    getPageCache().put(BATCH_NUM_CACHE, newBatchNum);
                }
            }
        }
        newBatchNo = businessTypeNum.concat(todayStr).concat(newBatchNum);
        return newBatchNo;
    }

    /**
     * 跳转到凭证编辑页
     */
    private void jumpToVoucherNumEditForm(String fieldName){
        // Exactly one grid row must be selected. The target field key and row index are stored in
        // the page cache so that setVoucherNum knows where to write the chosen voucher number.
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows == null || selectRows.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("选中错误", "ArchivePreCollectFormPlugin_24", "eafc-collect", new Object[0]));
            return;
        }
        int selectRow = selectRows[0];
        Map<String,String> params = new HashMap<>(3);
        params.put("eafc_entryentity_key", fieldName);
        params.put("eafc_entryentity_row", String.valueOf(selectRow));
        getPageCache().put(params);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("eafc_voucher_list");
        showParameter.setShowTitle(false);
        StyleCss styleCss = new StyleCss();

        styleCss.setHeight("600");
        styleCss.setWidth("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject dynamicObject = getModel().getEntryRowEntity("eafc_entryentity", selectRow);
        // The rows's account year must be set, because the period filter is derived from it. If it
        // is missing, the picker does not open, but the field and row already written to the cache
        // stay there.
        if(dynamicObject.get("eafc_account_year") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请输入会计年度", "ArchivePreCollectFormPlugin_25", "eafc-collect", new Object[0]));
            return;
        }
        final List<QFilter> filters = this.initVoucherFilterList(dynamicObject);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, "eafc_vouchernum"));

        showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_vouchernum_interval"));

        getView().showForm(showParameter);
    }

    /**
     * Filters the voucher list to unmatched vouchers in the row's accounting month, and also by
     * the voucher word when the row has one.
     */
    private List<QFilter> initVoucherFilterList(DynamicObject dynamicObject){
        List<QFilter> filters = new ArrayList<>(4);
        if(StringUtil.isNotEmpty(dynamicObject.getString("eafc_voucher_word"))){
            filters.add(new QFilter("eafc_voucher_type", "=", dynamicObject.getString("eafc_voucher_word")));
        }
        //未匹配
        filters.add(new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue()));
        //获取年份
        // 根据会计年度与月份获取期间;将会计年度和会计月份拼接成时间，从此时间和此时间所在的月份的最后一天作为过滤时间
        // 会计年度
        Calendar c = Calendar.getInstance();
        // Moves from the first day of the account year forward by month minus one. For month "3"
        // this lands in March, and EafcUtil supplies that month's first and last dates for the
        // eafc_period range. A blank month throws NumberFormatException.
        c.setTime(DateUtils.getFirstDateOfYear(dynamicObject.getDate("eafc_account_year")));
        // 会计月份
        c.add(Calendar.MONTH, Integer.parseInt(dynamicObject.getString("eafc_account_month"))-1);
        Date date = c.getTime();
        Date[] startAndEndDateByMonth = EafcUtil.getStartAndEndDateByMonth(date);
        filters.add(new QFilter("eafc_period", ">=", startAndEndDateByMonth[0]));
        filters.add(new QFilter("eafc_period", "<=", startAndEndDateByMonth[1]));
        return filters;
    }

    /**
     * Takes the first selected list row, loads its voucher number and writes it into the cached
     * field and row. A null return means the picker was closed without a selection, and nothing is
     * changed.
     */
    private void setVoucherNum(ClosedCallBackEvent closedCallBackEvent){
        final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if(null != returnData){
            ListSelectedRow selectedRow = returnData.get(0);
            final DynamicObject voucher = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "eafc_voucher", "eafc_vouchernum");
            Optional.ofNullable(voucher).ifPresent(item -> {
                final String filedKey = getPageCache().get("eafc_entryentity_key");
                final String selectRow = getPageCache().get("eafc_entryentity_row");
                getModel().setValue(filedKey,item.get("eafc_vouchernum"),Integer.parseInt(selectRow));
            });
        }
    }

    /**
     * Deserialises the Base64 scheme stored in the page cache. If nothing is stored, it builds and
     * stores a scheme now, which gives null when the organisation, classification or book type is
     * missing.
     */
    private CategoryScheme getCategorySchemeCache() {
        String categorySchemeRowJson = this.getView().getPageCache().get(CATEGORY_SCHEME_CACHE_KEY);
        if(StringUtils.isNotBlank(categorySchemeRowJson)){
            return CategoryManagerHelper.deserializeToBase64Scheme(categorySchemeRowJson);
        }
        CategoryScheme categoryScheme = this.updateCategorySchemeCache();
        if(categoryScheme != null){
            return categoryScheme;
        }
        return null;
    }

    /**
     * Builds the default scheme for eafc_org and eafc_book_type and stores its Base64 form in the
     * page cache, where getCategorySchemeCache reads it. It returns the scheme object it built,
     * not a copy deserialised from the cache.
     */
    private CategoryScheme updateCategorySchemeCache() {
        DynamicObject org = (DynamicObject) getModel().getValue("eafc_org");
        DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
        if(org == null || businessType == null || bookType == null){
            return null;
        }
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        String base64Scheme = CategoryManagerHelper.serializeToBase64Scheme(categoryScheme);
        this.getView().getPageCache().put(CATEGORY_SCHEME_CACHE_KEY, base64Scheme);
        return categoryScheme;
    }
}
