/*
 * Builds archive volumes by hand from vouchers of one archive organisation and book type that are
 * in data status VAR_2 and not yet bound to a volume (relation id 0). When the form opens, or when
 * the org or book type changes, the entry grid is refilled with one row per month and voucher
 * type. Each row holds that group's lowest and highest voucher number by parsed order. The user
 * can then edit rows through picker dialogs; their results come back in closedCallBack and are
 * checked in propertyChanged. The page cache holds, per year, 1-based month and voucher type, the
 * string-largest voucher number: the prefill and edit paths write it, and createVolume reads it as
 * the database upper bound. Pressing btnok checks required fields, overlapping ranges, the
 * category standard and inspection status, then calls createVolume for each row in its own
 * transaction to bind the vouchers and save an eafc_volume record.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.collect.helper.CheckVolumeSchemeHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.VoucherNumParser;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 录入组卷表单插件
 */
public class ManualVolumeFormPlugin extends AbstractCommonFormPlugin implements CellClickListener {

    /**
     * 录入组卷弹窗选择凭证字 返回key
     */
    private static final String MANUAL_VOUCHER_TYPE_CLOSE_BACK = "MANUAL_VOUCHER_TYPE_CLOSE_BACK";
    /**
     * 录入组卷弹窗选择凭证号(起始) 返回key
     */
    private static final String MANUAL_VOUCHER_NUM_START_CLOSE_BACK = "MANUAL_VOUCHER_NUM_START_CLOSE_BACK";
    /**
     * 录入组卷弹窗选择凭证号(结束) 返回key
     */
    private static final String MANUAL_VOUCHER_NUM_END_CLOSE_BACK = "MANUAL_VOUCHER_NUM_END_CLOSE_BACK";

    /**
     * 单据体
     */
    private static final String ENTRYENTITY = "eafc_entryentity";

    /**
     * 单据体字段:  会计年度
     */
    private static final String ACCOUNT_YEAR = "eafc_account_year";

    /**
     * 单据体字段:  会计月度
     */
    private static final String ACCOUNT_MONTH = "eafc_account_month";

    /**
     * 单据体字段:  凭证字
     */
    private static final String VOUCHER_TYPE = "eafc_voucher_type";
    /**
     * 单据体字段: 凭证号(起始)
     */
    private static final String VOUCHER_START = "eafc_voucher_start";
    /**
     * 单据体字段: 凭证号(结束)
     */
    private static final String VOUCHER_END = "eafc_voucher_end";
    /**
     * 单据体字段: 案卷号
     */
    private static final String CASE_NO = "eafc_case_no";

    /**
     * 缓存key
     */
    private static final String EXIST_VOLUME_SET = "EXIST_VOLUME_SET";

    /**
     * 凭证号最大值缓存key前缀
     */
    private static final String STRING_MAX_CACHE_PREFIX = "VOUCHER_STRING_MAX_";

    /**
     * Used only by createVolume, to record the errors of a failed volume save.
     */
    private static final Log log = LogFactory.getLog(ManualVolumeFormPlugin.class);

    /**
     * Returns a new empty list on each call, so no custom keys are reported to the base class.
     */
    protected List<String> getListenerCustomKeys() {
        List<String> result = new ArrayList<>();

        return result;
    }

    /**
     * Registers click handling for the confirm button and the three voucher fields of the grid;
     * click() branches on these same keys, so a key left out here never reaches it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btnok", VOUCHER_TYPE, VOUCHER_START, VOUCHER_END);
    }

    /**
     * Copies the storage period, encryption type and open-log setting of the business
     * classification from the default category scheme, stamps the current user and time, then
     * lists the unbound vouchers as rows. When no org is available it stops after the error and
     * leaves the grid and header untouched. The custom parameter eafc_book_type.id is parsed as a
     * long: 0 keeps the book type already in the model, and any other id replaces it with the
     * loaded record.
     */
    @Override
    /**
     * 动态表单初始化监听
     */
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        RequestContext context = RequestContext.get();
        String appId = getView().getFormShowParameter().getAppId();
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if(arcOrg==null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前不存在有权限的组织!", "ManualVolumeFormPlugin_0", "eafc-collect"));
            return;
        }
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
        Long bookTypeId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("eafc_book_type.id").toString());
        if (bookTypeId != 0) {
            // 传入了账簿时使用传入的账簿
            bookType = BusinessDataServiceHelper.loadSingle("eafc_book_type", "name", new QFilter[] { new QFilter("id", "=", bookTypeId)});

            // The record loaded above carries only its id and name field, and it replaces the book
            // type the model had by default.
            this.getModel().setValue("eafc_book_type", bookType);
        }

        DynamicObject business = (DynamicObject) this.getModel().getValue("eafc_classification");
        // The scheme lookup needs both ids, so it relies on a book type being present, either from
        // the model default or from the parameter above.
        CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        // busDyObj is null when the scheme has no category for this business; the three settings
        // then fall back to null, except the open log, which becomes VAR_1 below.
        DynamicObject busDyObj = categoryScheme.getCategoryDyObjByBusId(business.getLong("id"));

        String stPeriod = busDyObj == null ? null : busDyObj.getString("eafc_storage_period");
        String encryptType = busDyObj == null ? null : busDyObj.getString("eafc_encrypt_type");
        String openLog = busDyObj == null ? null : busDyObj.getString("eafc_open_log");

        this.getModel().setValue("eafc_encrypt_type",encryptType);
        this.getModel().setValue("eafc_storage_period",stPeriod);
        this.getModel().setValue("eafc_open_log",StringUtils.isEmpty(openLog) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue():openLog);
        this.getModel().setValue("eafc_volume_user",context.getUserName());
        this.getModel().setValue("eafc_volume_time",new Date());
        this.getModel().setValue("eafc_catalogue",1L);

        // 构建查询条件
        QFilter filter = new QFilter("eafc_arcorg", "=", arcOrg.getLong("id"))
                .and("eafc_book_type", "=", bookType.getLong("id"))
                .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())
                .and("eafc_volume_relationid","=",0L)
                ;

        // Only vouchers with relation id 0 are listed, so vouchers already placed in a volume
        // never appear as prefilled rows.
        DynamicObjectCollection queryVou = QueryServiceHelper.query("eafc_voucher",
                "id,eafc_period,eafc_voucher_type,eafc_vouchernum",
                filter.toArray());
        // 将凭证按期间分组（使用月份格式化，如 "2024-01"）
        Map<String, List<DynamicObject>> periodMap = queryVou.stream()
                .collect(Collectors.groupingBy(
                        item -> DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")
                ));

        // The rows built when the default org and book type were set are replaced, not doubled.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // 按期间从小到大对 map 的键（"yyyy-MM" 字符串）排序
        List<String> periodList = new ArrayList<>(periodMap.keySet()).stream().sorted().collect(Collectors.toList());
        ManagementStandard manager = getManagementStandard();
        // The "yyyy-MM" keys sort as strings, which for four-digit years matches chronological
        // order, so rows come out oldest month first; e.g. "2023-12" precedes "2024-01".
        for (String key : periodList) {
            List<DynamicObject> dyList = periodMap.getOrDefault(key,new ArrayList<>());
            if(dyList.isEmpty()) {
                continue;
            }
            // 在同一期间内，再根据凭证字分组
            Map<String, List<DynamicObject>> voucherTypeMap = dyList.stream()
                    .collect(Collectors.groupingBy(item -> item.getString("eafc_voucher_type")));

            // groupingBy builds a HashMap, so within one month the rows for different voucher
            // types follow the map's iteration order, not an alphabetical one.
            voucherTypeMap.entrySet().forEach(vouItem -> {
                // 按凭证号使用 VoucherNumParser 排序（先比较前缀，再比较序号）
                List<DynamicObject> dyList2 = vouItem.getValue();
                if (dyList2.isEmpty()) {
                    return;
                }
                // Sorting with the parsed comparator makes first and end the lowest and highest
                // numbers by sequence; e.g. numbers "1", "2" and "10" give start "1" and end "10",
                // whereas a plain string sort would end at "2".
                dyList2 = dyList2.stream()
                        .sorted((o1, o2) -> {
                            VoucherNumParser.ParseResult r1 = VoucherNumParser.parse(o1.getString("eafc_vouchernum"));
                            VoucherNumParser.ParseResult r2 = VoucherNumParser.parse(o2.getString("eafc_vouchernum"));
                            int cmp = r1.getPrefix().compareTo(r2.getPrefix());
                            if (cmp != 0) {
                                return cmp;
                            }
                            return Long.compare(r1.getSeq(), r2.getSeq());
                        })
                        .collect(Collectors.toList());
                DynamicObject first, end;
                first = dyList2.get(0);
                end = dyList2.get(dyList2.size() - 1);
                Date period = first.getDate("eafc_period");
                String voucherType = first.getString("eafc_voucher_type");
                // One is added to getMonth's result both for the row's month text and for the
                // cache key. This gives the same 1-based form that createVolume parses and then
                // lowers by one again for Calendar.MONTH.
                int month = DateUtils.getMonth(period);
                // 找到同年同月同凭证字下字符串形式最大的凭证号
                String stringMax = dyList2.stream()
                        .map(o -> o.getString("eafc_vouchernum"))
                        .max(String::compareTo).orElse("");
                // 缓存该范围内最大的字符串形式凭证号（区分年月）
                String cacheKey = STRING_MAX_CACHE_PREFIX + DateUtils.getYear(period) + "_" + (month + 1) + "_" + voucherType;
                // For "1", "2" and "10" the string maximum is "2", cached under a key such as
                // VOUCHER_STRING_MAX_2024_3_X. createVolume uses it as the database upper bound,
                // and "10" is not cut off because it sorts below "2" as a string. put overwrites
                // any value left under the same key.
                this.getPageCache().put(cacheKey, stringMax);


                DynamicObject entry = entryEntity.addNew();
                entry.set(ACCOUNT_YEAR, period);
                entry.set(ACCOUNT_MONTH, String.valueOf(month+1));
                entry.set(VOUCHER_TYPE, voucherType);
                entry.set(VOUCHER_START, first.getString("eafc_vouchernum"));
                // first and end are the same object only when the group holds a single voucher.
                // The end field is then left empty, which hasIntersection, the inspection check
                // and createVolume all read as a range of that one number.
                if(first != end) {
                    entry.set(VOUCHER_END, end.getString("eafc_vouchernum"));
                }

            });
        }
        // The header takes its year and month from the last row and its date range from the first
        // and last rows' ACCOUNT_YEAR; with no rows, all five header fields are cleared.
        int rowCount = entryEntity.getRowCount();
        if(rowCount > 0) {
            Date year = entryEntity.get(rowCount - 1).getDate(ACCOUNT_YEAR);
            this.getModel().setValue("eafc_year",year);
            this.getModel().setValue("eafc_month",DateUtils.getMonth(year) + 1);
            this.getModel().setValue("eafc_filecount",rowCount);
            this.getModel().setValue("eafc_billdaterange_startdate",entryEntity.get(0).get(ACCOUNT_YEAR));
            this.getModel().setValue("eafc_billdaterange_enddate",entryEntity.get(rowCount - 1).get(ACCOUNT_YEAR));
        }else {
            this.getModel().setValue("eafc_year",null);
            this.getModel().setValue("eafc_month",null);
            this.getModel().setValue("eafc_filecount",null);
            this.getModel().setValue("eafc_billdaterange_startdate",null);
            this.getModel().setValue("eafc_billdaterange_enddate",null);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();

        //获取当前选中行，-1为没有选中
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String operateKey = formOperate.getOperateKey();
        // The current row index is -1 when no entry row is selected, so a copy without a selection
        // is stopped here with a tip before afterDoOperation can copy anything.
        if ("insertcopyentry".equals(operateKey) && rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据后复制", "ManualVolumeFormPlugin_1", "eafc-collect"));
            args.setCancel(true);
            return;
        }

    }

    /**
     * After insertcopyentry, copies six fields from the row below the current one into the current
     * row. After any operation that leaves rows, it refreshes the header summary the same way
     * afterCreateNewData does and redraws the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("insertcopyentry".equals(operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            // The source row is taken at rowIndex + 1, the row just below the current one after
            // the insert; e.g. with current row 2, the values come from row 3.
            int beforeIndex = rowIndex + 1;
            try {
                // Switching the listener off keeps propertyChanged from reacting to these writes,
                // so the copied type does not clear the row's numbers and no per-field checks or
                // queries run. The finally block switches it back on even when a read or cast
                // fails.
                this.setIsChangeDataListener(false);
                // 获取选中行的值
                Date year = (Date)this.getModel().getValue(ACCOUNT_YEAR, beforeIndex);
                String month = (String)this.getModel().getValue(ACCOUNT_MONTH, beforeIndex);
                String voucherType = (String)this.getModel().getValue(VOUCHER_TYPE, beforeIndex);
                String voucherStart = (String)this.getModel().getValue(VOUCHER_START, beforeIndex);
                String voucherEnd = (String)this.getModel().getValue(VOUCHER_END, beforeIndex);
                String caseNo = (String)this.getModel().getValue(CASE_NO, beforeIndex);

                this.getModel().setValue(ACCOUNT_YEAR, year, rowIndex);
                this.getModel().setValue(ACCOUNT_MONTH, month, rowIndex);
                this.getModel().setValue(VOUCHER_TYPE, voucherType, rowIndex);
                this.getModel().setValue(VOUCHER_START, voucherStart, rowIndex);
                this.getModel().setValue(VOUCHER_END, voucherEnd, rowIndex);
                this.getModel().setValue(CASE_NO, caseNo, rowIndex);

            } finally {
                this.setIsChangeDataListener(true);
            }
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int rowCount = entryEntity.getRowCount();
        if(rowCount > 0) {
            //新增分录行时,最后一行的会计月度默认为当前月份
            if("newentry".equals(operateKey)) {
                // The last row, taken to be the new one, gets the current calendar month (1 to 12)
                // as text; e.g. an entry added in March gets "3".
                this.getModel().setValue(ACCOUNT_MONTH,String.valueOf(LocalDate.now().getMonthValue()),rowCount - 1);
            }
            Date year = entryEntity.get(rowCount - 1).getDate(ACCOUNT_YEAR);
            this.getModel().setValue("eafc_year",year);
            this.getModel().setValue("eafc_month",DateUtils.getMonth(year) + 1);
            this.getModel().setValue("eafc_filecount",rowCount);
            this.getModel().setValue("eafc_billdaterange_startdate",entryEntity.get(0).get(ACCOUNT_YEAR));
            this.getModel().setValue("eafc_billdaterange_enddate",entryEntity.get(rowCount - 1).get(ACCOUNT_YEAR));
            this.getView().updateView(ENTRYENTITY);

        }
    }

    /**
     * Acts on edits only while the change listener flag is on. A voucher type change clears the
     * row's numbers, and a number change is validated against the vouchers of the row's month. A
     * case number change is checked for duplicates, and an org or book type change rebuilds the
     * whole grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 获取属性变化后的值
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // The flag is checked after the property is read, so writes made while afterDoOperation
        // has it switched off end here with no effect.
        if(!this.isChangeDataListener()) {
            return;
        }

        // 业务逻辑处理
        if(ACCOUNT_YEAR.equals(name) || ACCOUNT_MONTH.equals(name)) {
        }else if (VOUCHER_TYPE.equals(name)) {
            ChangeData changeData = changeSet[0];
            String voucherNum = (String)changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // Start and end belong to one voucher type, so both are cleared; the change events
            // this causes carry blank values and stop at the blank check in the next branch.
            this.getModel().setValue(VOUCHER_START, null, rowIndex);
            this.getModel().setValue(VOUCHER_END, null, rowIndex);
        }else if (VOUCHER_START.equals(name) || VOUCHER_END.equals(name)) {
            ChangeData changeData = changeSet[0];
            String voucherNum = (String)changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // Blank values pass with no checks; this is also how the clearing writes made
            // elsewhere in this method end without further work.
            if (StringUtil.isBlank(voucherNum)) {
                return;
            }
            Date year = (Date)this.getModel().getValue(ACCOUNT_YEAR, rowIndex);
            String month = (String)this.getModel().getValue(ACCOUNT_MONTH, rowIndex);
            String voucherType = (String)this.getModel().getValue(VOUCHER_TYPE, rowIndex);
            // When name is VOUCHER_START, this already reads the new value, so the order check
            // below compares the start just entered against the stored end.
            String voucherStart = (String)this.getModel().getValue(VOUCHER_START, rowIndex);
            DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
            // 必填字段未录入时清空当前凭证号
            if(mustFieldCheck(year, month, voucherType, voucherStart, name)){
                this.getModel().setValue(name, null, rowIndex);
                return;
            }
            // The row's 1-based month minus one is passed as both start and end month, giving the
            // bounds of that single month for the voucher queries below; e.g. year 2024 with month
            // "3" passes 2024, 2, 2.
            Date[] startEndDateArr = DateUtils.getStartAndEndDate(DateUtils.getYear(year),
                    Integer.parseInt(month) - 1, Integer.parseInt(month) - 1);
            // 校验凭证号在当前期间是否存在
            QFilter filter = new QFilter("eafc_vouchernum", "=", voucherNum)
                    .and("eafc_data_stauts", "=", EafcVoucherConstant.DataStauts.VAR_2.getValue())
                    .and("eafc_voucher_type", "=", voucherType)
                    .and("eafc_arcorg", "=", org.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_period", ">=", startEndDateArr[0])
                    .and("eafc_period", "<=", startEndDateArr[1]);
            // The exact string must exist in data status VAR_2 for this type, org, book type and
            // month; a number that is not found is cleared with a tip.
            if(!QueryServiceHelper.exists("eafc_voucher", filter.toArray())){
                this.getView().showTipNotification(ResManager.loadKDString("凭证号不存在", "ManualVolumeFormPlugin_2", "eafc-collect"));
                this.getModel().setValue(name, null, rowIndex);
                return;
            }
            String voucherEnd = (String)this.getModel().getValue(VOUCHER_END, rowIndex);
            // Parsed order is used, so start "9" with end "10" passes even though "10" sorts first
            // as a string. When the rule fails, the field just edited is cleared, not the other
            // one.
            if(StringUtil.isNotBlank(voucherStart) && StringUtil.isNotBlank(voucherEnd)
                    && compareVoucherNum(voucherEnd, voucherStart) < 0){
                this.getView().showTipNotification(ResManager.loadKDString("凭证号(起始) 不能大于 凭证号(结束)", "ManualVolumeFormPlugin_3", "eafc-collect"));
                this.getModel().setValue(name, null, rowIndex);
                return;
            }
            // 录入凭证号(结束)后缓存范围内字符串形式最大的凭证号
            if(VOUCHER_END.equals(name) && StringUtil.isNotBlank(voucherStart)
                    && StringUtil.isNotBlank(voucherEnd)){
                QFilter rangeFilter = new QFilter("eafc_data_stauts", "=", EafcVoucherConstant.DataStauts.VAR_2.getValue())
                        .and("eafc_voucher_type", "=", voucherType)
                        .and("eafc_arcorg", "=", org.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_volume_relationid", "=", 0L)
                        .and("eafc_period", ">=", startEndDateArr[0])
                        .and("eafc_period", "<=", startEndDateArr[1]);
                DynamicObjectCollection vouNums = QueryServiceHelper.query("eafc_voucher", "eafc_vouchernum",
                        rangeFilter.toArray());
                // Candidates are narrowed with the parsed order, then the maximum is taken by
                // plain string order; so for range "8" to "10" over vouchers 8, 9 and 10, the
                // value cached is "9".
                String stringMax = vouNums.stream()
                        .map(o -> o.getString("eafc_vouchernum"))
                        .filter(num -> compareVoucherNum(num, voucherStart) >= 0
                                && compareVoucherNum(num, voucherEnd) <= 0)
                        .max(String::compareTo).orElse("");
                if(StringUtil.isNotBlank(stringMax)){
                    int monthInt = Integer.parseInt(month);
                    // The key uses the row's month text parsed to an int, the same form
                    // afterCreateNewData writes as month + 1, so both paths land on one key such
                    // as VOUCHER_STRING_MAX_2024_3_X.
                    String cacheKey = STRING_MAX_CACHE_PREFIX + DateUtils.getYear(year) + "_" + monthInt + "_" + voucherType;
                    String cachedMax = this.getPageCache().get(cacheKey);
                    // The cached value only grows. A smaller maximum from a narrower row of the
                    // same month and type does not replace it; e.g. a cached "9" stays when the
                    // new maximum is "12", and "12" still passes a string bound of "9".
                    if (StringUtil.isBlank(cachedMax) || stringMax.compareTo(cachedMax) > 0) {
                        this.getPageCache().put(cacheKey, stringMax);
                    }
                }
            }
        } else if(CASE_NO.equals(name)){
            // checkVolumeRepeat clears a repeated case number itself; the nested change event then
            // sees a blank value and passes.
            if(checkVolumeRepeat(e)){
                return;
            }
        }else if("eafc_arcorg".equals(name) || "eafc_book_type".equals(name)){
            // A new org or book type invalidates every row, so the grid is emptied before it is
            // rebuilt with the same grouping as afterCreateNewData.
            this.getModel().deleteEntryData(ENTRYENTITY);

            DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            if(arcOrg==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前不存在有权限的组织!", "ManualVolumeFormPlugin_0", "eafc-collect"));
                return;
            }
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
            DynamicObject business = (DynamicObject)this.getModel().getValue("eafc_classification");
            CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"),
                    bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            DynamicObject busDyObj = categoryScheme.getCategoryDyObjByBusId(business.getLong("id"));

            String stPeriod = busDyObj == null ? null : busDyObj.getString("eafc_storage_period");
            String encryptType = busDyObj == null ? null : busDyObj.getString("eafc_encrypt_type");
            String openLog = busDyObj == null ? null : busDyObj.getString("eafc_open_log");

            this.getModel().setValue("eafc_volume_time",new Date());

            // 构建查询条件
            QFilter filter = new QFilter("eafc_arcorg", "=", arcOrg.getLong("id"))
                    .and("eafc_book_type", "=", bookType.getLong("id"))
                    .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue())
                    .and("eafc_volume_relationid","=",0L)
                    ;

            DynamicObjectCollection queryVou = QueryServiceHelper.query("eafc_voucher",
                    "id,eafc_period,eafc_voucher_type,eafc_vouchernum",
                    filter.toArray());
            // 将凭证按期间分组（使用月份格式化，如 "2024-01"）
            Map<String, List<DynamicObject>> periodMap = queryVou.stream()
                    .collect(Collectors.groupingBy(
                            item -> DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")
                    ));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // 按期间从小到大对 map 的键（"yyyy-MM" 字符串）排序
            List<String> periodList = new ArrayList<>(periodMap.keySet()).stream().sorted().collect(Collectors.toList());
            ManagementStandard manager = getManagementStandard();
            // This loop matches the one in afterCreateNewData step for step, including the
            // page-cache writes; any change to how rows are built has to be made in both places.
            for (String key : periodList) {
                List<DynamicObject> dyList = periodMap.getOrDefault(key,new ArrayList<>());
                if(dyList.isEmpty()) {
                    continue;
                }
                // 在同一期间内，再根据凭证字分组
                Map<String, List<DynamicObject>> voucherTypeMap = dyList.stream()
                        .collect(Collectors.groupingBy(item -> item.getString("eafc_voucher_type")));

                voucherTypeMap.entrySet().forEach(vouItem -> {
                    // 按凭证号使用 VoucherNumParser 排序（先比较前缀，再比较序号）
                    List<DynamicObject> dyList2 = vouItem.getValue();
                    if (dyList2.isEmpty()) {
                        return;
                    }
                    dyList2 = dyList2.stream()
                            .sorted((o1, o2) -> {
                                VoucherNumParser.ParseResult r1 = VoucherNumParser.parse(o1.getString("eafc_vouchernum"));
                                VoucherNumParser.ParseResult r2 = VoucherNumParser.parse(o2.getString("eafc_vouchernum"));
                                int cmp = r1.getPrefix().compareTo(r2.getPrefix());
                                if (cmp != 0) {
                                    return cmp;
                                }
                                return Long.compare(r1.getSeq(), r2.getSeq());
                            })
                            .collect(Collectors.toList());
                    DynamicObject first, end;
                    first = dyList2.get(0);
                    end = dyList2.get(dyList2.size() - 1);
                    Date period = first.getDate("eafc_period");
                    String voucherType1 = first.getString("eafc_voucher_type");
                    int month1 = DateUtils.getMonth(period);
                    // 找到同年同月同凭证字下字符串形式最大的凭证号
                    String stringMax = dyList2.stream()
                            .map(o -> o.getString("eafc_vouchernum"))
                            .max(String::compareTo).orElse("");
                    // 缓存该范围内最大的字符串形式凭证号（区分年月）
                    String cacheKey = STRING_MAX_CACHE_PREFIX + DateUtils.getYear(period) + "_" + (month1 + 1) + "_" + voucherType1;
                    this.getPageCache().put(cacheKey, stringMax);


                    DynamicObject entry = entryEntity.addNew();
                    entry.set(ACCOUNT_YEAR, period);
                    entry.set(ACCOUNT_MONTH, String.valueOf(month1+1));
                    entry.set(VOUCHER_TYPE, voucherType1);
                    entry.set(VOUCHER_START, first.getString("eafc_vouchernum"));
                    if(first != end) {
                        entry.set(VOUCHER_END, end.getString("eafc_vouchernum"));
                    }

                });
            }
            int rowCount = entryEntity.getRowCount();
            if(rowCount > 0) {
                Date year = entryEntity.get(rowCount - 1).getDate(ACCOUNT_YEAR);
                this.getModel().setValue("eafc_year",year);
                this.getModel().setValue("eafc_month",DateUtils.getMonth(year) + 1);
                this.getModel().setValue("eafc_filecount",rowCount);
                this.getModel().setValue("eafc_billdaterange_startdate",entryEntity.get(0).get(ACCOUNT_YEAR));
                this.getModel().setValue("eafc_billdaterange_enddate",entryEntity.get(rowCount - 1).get(ACCOUNT_YEAR));
            }else {
                this.getModel().setValue("eafc_year",null);
                this.getModel().setValue("eafc_month",null);
                this.getModel().setValue("eafc_filecount",null);
                this.getModel().setValue("eafc_billdaterange_startdate",null);
                this.getModel().setValue("eafc_billdaterange_enddate",null);
            }

            // Rows were added directly to the collection with addNew, so the entry cache and the
            // grid view are refreshed explicitly with them.
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Forwards the added-row event to the base class; no row values are set here.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        super.afterAddRow(e);

        int[] insertIndexs = e.getInsertRow();

    }

    /**
     * Returns the case-number manager for the current business classification from the default
     * scheme. It returns null when the org or book type is missing or the scheme gives none, and
     * btnok refuses to build volumes on null.
     */
    private ManagementStandard getManagementStandard() {
        // 当前方案
        CategoryScheme categoryScheme = this.getCategoryScheme();
        DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
        ManagementStandard manager = null;
        // 如果当前方案不为空，则通过分类方案拿到案卷号管理器
        if (categoryScheme != null) {
            manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
        }
        return manager;
    }

    /**
     * 获取当前方案
     *
     * @return
     */
    private CategoryScheme getCategoryScheme() {
        DynamicObject org = (DynamicObject) getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
        // 如果档案组织和账簿类型都不为空时，
        // 再通过分类方案管理器，得到默认方案
        CategoryScheme categoryScheme = null;
        if (org != null && bookType != null) {
            CategoryManagerHelper helper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
            categoryScheme = helper.defaultScheme();
        } else {
            return null;
        }
        return categoryScheme;
    }

    /**
     * Before the page closes, the case numbers this page registered with the manager are released
     * under its page id.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.clearPageVolumeNos();
    }

    /**
     * 案卷号输入重复校验
     *
     * @param e
     * @return
     */
    private boolean checkVolumeRepeat(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String volumeNo = (String) getModel().getValue(CASE_NO, rowIndex);
        // 案卷号不为空才进行校验
        if (StringUtils.isNotBlank(volumeNo)) {
            DynamicObject org1 = (DynamicObject) getModel().getValue("eafc_arcorg");
            DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
            DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
            CategoryManagerHelper helper = new CategoryManagerHelper(org1.getLong("id"),
                    bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
            // A missing manager yields an empty set, so in that case only duplicates within the
            // grid are caught.
            Set<String> existVolumeSet = manager == null ? new HashSet<>() : manager.getExistVolumeSet();
            // 第一步校验录入案卷号是否重复
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryCol.size(); i++) {
                String caseNo = entryCol.get(i).getString(CASE_NO);
                // 判断用户输入的案卷号是否在其他分录行中存在
                if (i != rowIndex && volumeNo.equals(caseNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("列表中存在重复案卷号,请重新输入!", "ManualVolumeFormPlugin_5", "eafc-collect"));
                    // Writing "" triggers propertyChanged again; the blank check at the top of
                    // this method then returns false without a second tip.
                    this.getModel().setValue(CASE_NO, "", rowIndex);
                    return true;
                }
            }
            // 第二步校验依据该方案设置已归档的案卷号是否重复
            if (existVolumeSet.contains(volumeNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在已归档的案卷号,请重新输入!", "ManualVolumeFormPlugin_6", "eafc-collect"));
                this.getModel().setValue(CASE_NO, "", rowIndex);
                return true;
            }
        }

        return false;
    }


    /**
     * 关闭页面时清除页面案卷集合
     */
    private void clearPageVolumeNos() {
        DynamicObject org = (DynamicObject) getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
        ManagementStandard manager = null;
        if(org!=null && businessType!=null && bookType!=null) {
            CategoryManagerHelper helper =new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
            // 分类方案
            CategoryScheme categoryScheme = helper.defaultScheme();
            // 案卷号管理器
            manager = categoryScheme == null ? null : categoryScheme.getManagementStandard(businessType.getLong("id"));

            if (manager != null) {
                manager.removePageCacheVolume(this.getView().getPageId());
            }
        }
    }


    @Override
    /**
     * 表格删除事件beforeDeleteRow
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        super.beforeDeleteRow(e);

        e.getRowIndexs();
        String caseNo=(String)this.getModel().getValue(CASE_NO);
        DynamicObject org = (DynamicObject) getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
        if(org!=null && businessType!=null && bookType!=null) {
            e.getEntryProp();

            CategoryManagerHelper helper =new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
            // 分类方案
            CategoryScheme categoryScheme = helper.defaultScheme();
            // 案卷号管理器
            ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
            if (manager != null) {
                manager.removeCacheVolumeNum(caseNo);
            }
        }

    }


    /**
     * Collects the labels of missing inputs for the field named by name, shows them in one tip and
     * returns true when any is missing. Year and month are always required; the voucher type is
     * required unless name is the type field itself; the start is required only when name is the
     * end field. Example: checking the end with month and start blank shows 请录入 followed by
     * 月份,凭证号(起始).
     */
    private boolean mustFieldCheck(Date year,String month,String voucherType,String voucherStart,String name) {
        List<String> mustList = new ArrayList<>();
        // 年月字段校验
        if(year == null){
            mustList.add(ResManager.loadKDString("年度", "ManualVolumeFormPlugin_7", "eafc-collect"));
        }
        if (StringUtil.isBlank(month)) {
            mustList.add(ResManager.loadKDString("月份", "ManualVolumeFormPlugin_8", "eafc-collect"));
        }
        if(StringUtil.isBlank(voucherType) && !name.equals(VOUCHER_TYPE)){
            mustList.add(ResManager.loadKDString("凭证字", "ManualVolumeFormPlugin_9", "eafc-collect"));
        }
        if(VOUCHER_END.equals(name) && StringUtil.isBlank(voucherStart)){
            mustList.add(ResManager.loadKDString("凭证号(起始)", "ManualVolumeFormPlugin_10", "eafc-collect"));
        }
        // 是否必填字段未录入
        if(!mustList.isEmpty()){
            String mustStr = String.join(",", mustList);
            this.getView().showTipNotification(ResManager.loadKDString("请录入", "ManualVolumeFormPlugin_11", "eafc-collect") + mustStr);
            return true;
        }
        return false;
    }

    /**
     * Forwards toolbar clicks to the base class; no item key is handled here.
     */
    @Override
    /**
     * 工具栏点击事件
     */
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String itemKey = evt.getItemKey();

    }

    @Override
    /**
     * 控件(这里主要指基础资料和按钮)点击事件
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if(VOUCHER_TYPE.equals(key) ||VOUCHER_START.equals(key)||VOUCHER_END.equals(key)){
            // The current row index picks whose inputs are used here, and closedCallBack later
            // writes to the row that is current when the dialog closes.
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            Date year = (Date)this.getModel().getValue(ACCOUNT_YEAR, selectRow);
            String month = (String)this.getModel().getValue(ACCOUNT_MONTH, selectRow);
            String voucherType = (String)this.getModel().getValue(VOUCHER_TYPE, selectRow);
            String voucherStart = (String)this.getModel().getValue(VOUCHER_START, selectRow);
            DynamicObject org = (DynamicObject) getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
            if(mustFieldCheck(year, month, voucherType, voucherStart, key)){
                return;
            }
            // The picker's period is the row's year date with its month replaced by the row's
            // month; e.g. month "3" sets Calendar.MONTH to 2, which is March.
            Calendar calendar = DateUtils.getCalendar(year);
            calendar.set(Calendar.MONTH,Integer.parseInt(month) - 1);

            ReportShowParameter showParameter = new ReportShowParameter();
            // 指定需要展示的表单标识
            showParameter.setFormId("eafc_manual_select_vou");
            showParameter.setCustomParam("eafc_arcorg",org.getLong("id"));
            showParameter.setCustomParam("eafc_book_type",bookType.getLong("id"));
            showParameter.setCustomParam("eafc_period",DateUtils.format(calendar.getTime()));

            if(VOUCHER_TYPE.equals(key)){
                // 设置弹出页面被关闭时的回调
                showParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_VOUCHER_TYPE_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE",VOUCHER_TYPE);
                showParameter.setCaption(ResManager.loadKDString("凭证字", "ManualVolumeFormPlugin_9", "eafc-collect"));

                // 弹出单据选择页面
                getView().showForm(showParameter);
            }else if(VOUCHER_START.equals(key)){
                String value = (String)this.getModel().getValue(VOUCHER_END, selectRow);
                String type = (String)this.getModel().getValue(VOUCHER_TYPE, selectRow);
                if(StringUtil.isBlank(type)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择凭证字", "ManualVolumeFormPlugin_12", "eafc-collect"));
                    return;
                }
                // 设置弹出页面被关闭时的回调
                showParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_VOUCHER_NUM_START_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE","eafc_vouchernum");
                // The start picker receives only the voucher type; the end picker also receives
                // the chosen start as startnum.
                showParameter.setCustomParam("type",type);
                showParameter.setCaption(ResManager.loadKDString("凭证号", "ManualVolumeFormPlugin_13", "eafc-collect"));

                // 弹出单据选择页面
                getView().showForm(showParameter);

            }else if(VOUCHER_END.equals(key)){
                String value = (String)this.getModel().getValue(VOUCHER_START, selectRow);
                String type = (String)this.getModel().getValue(VOUCHER_TYPE, selectRow);
                if(StringUtil.isBlank(value)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择凭证号(起始)", "ManualVolumeFormPlugin_14", "eafc-collect"));
                    return;
                }
                if(StringUtil.isBlank(type)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择凭证字", "ManualVolumeFormPlugin_12", "eafc-collect"));
                    return;
                }
                // 设置弹出页面被关闭时的回调
                showParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_VOUCHER_NUM_END_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE","eafc_vouchernum");
                showParameter.setCustomParam("startnum",value);
                showParameter.setCustomParam("type",type);
                showParameter.setCaption(ResManager.loadKDString("凭证号", "ManualVolumeFormPlugin_13", "eafc-collect"));

                // 弹出单据选择页面
                getView().showForm(showParameter);

            }
        }else if("btnok".equals(key)) {

            EntryGrid entryGrid = this.getControl("eafc_entryentity");
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Rows missing start, type, month or year are reported by 1-based row number, e.g.
            // "1,3" in front of the tip for the first and third rows, and nothing is built.
            List<String> isNullList = entryEntity.stream()
                    .filter(item -> StringUtil.isBlank(item.getString(VOUCHER_START))
                            || StringUtil.isBlank(item.getString(VOUCHER_TYPE))
                            || StringUtil.isBlank(item.getString(ACCOUNT_MONTH))
                            || item.getDate(ACCOUNT_YEAR) == null
                    ).map(item -> (entryEntity.indexOf(item) + 1)+"")
                    .collect(Collectors.toList());

            // 必填字段是否为空
            if(!isNullList.isEmpty()){
                String join = String.join(",", isNullList);
                this.getView().showTipNotification(join + ResManager.loadKDString("行必填字段不能为空", "ManualVolumeFormPlugin_15", "eafc-collect"));
                return;
            }

            // 按会计年、会计月、凭证字分组
            Map<String, List<DynamicObject>> collectMap = entryEntity.stream()
                    .collect(Collectors.groupingBy(item -> DateUtils.getYear(item.getDate(ACCOUNT_YEAR)) + "-" + item.getString(ACCOUNT_MONTH) + "-" + item.getString(VOUCHER_TYPE)));
            // 凭证号范围存在交集的行号
            List<String> intersectionRows = new ArrayList<>();
            collectMap.entrySet().stream().forEach(collect -> {
                List<DynamicObject> typeList = collect.getValue();

                // Every row in a group that overlaps any other row in it is reported, so one
                // overlap lists both rows; each group with overlaps shows its own tip, and any
                // overlap stops the build.
                List<DynamicObject> intersectionList = typeList.stream()
                        .filter(entry -> hasIntersection(typeList, entry))
                        .collect(Collectors.toList());

                List<String> reportRows = new ArrayList<>();
                intersectionList.forEach(item -> {
                    reportRows.add((entryEntity.indexOf(item) + 1)+"");
                });

                intersectionRows.addAll(reportRows);
                if (!reportRows.isEmpty()) {
                    this.getView().showTipNotification(reportRows.stream().distinct().collect(Collectors.joining(",")) + ResManager.loadKDString("行在相同会计期间和凭证字下凭证号范围存在交集 ,请检查", "ManualVolumeFormPlugin_16", "eafc-collect"));
                }
            });
            if(!intersectionRows.isEmpty()) {
                return;
            }

            // With no case-number manager there is no category standard to build under, so the
            // build stops before any voucher is queried.
            ManagementStandard manager = getManagementStandard();
            if (manager == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前分类标准不存在,无法组卷", "ManualVolumeFormPlugin_17", "eafc-collect"));
                return;
            }

            DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            arcOrg = BusinessDataServiceHelper.loadSingle(arcOrg.getPkValue(),"eafc_arc_org");
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");

            // Before anything is written, each row is checked for a voucher of its month and type
            // whose inspect status is VAR_0; one hit stops the whole build. This check filters on
            // neither data status nor relation id.
            for (DynamicObject entry : entryEntity) {
                String voucherType = entry.getString(VOUCHER_TYPE);
                String voucherStart = entry.getString(VOUCHER_START);
                String voucherEnd = entry.getString(VOUCHER_END);
                Date year = entry.getDate(ACCOUNT_YEAR);
                int month = Integer.parseInt(entry.getString(ACCOUNT_MONTH));
                Date[] startEndDateArr = DateUtils.getStartAndEndDate(DateUtils.getYear(year), month - 1, month - 1);

                QFilter inspectFilter = new QFilter("eafc_voucher_type", "=", voucherType)
                        .and("eafc_arcorg", "=", arcOrg.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_period", ">=", startEndDateArr[0])
                        .and("eafc_period", "<=", startEndDateArr[1])
                        .and("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());

                boolean inspectFailed;
                // A row with no end checks only its start number; otherwise all matching vouchers
                // of the month and type are fetched and matched against the parsed range in
                // memory.
                if(StringUtil.isBlank(voucherEnd)){
                    inspectFilter.and("eafc_vouchernum", "=", voucherStart);
                    inspectFailed = QueryServiceHelper.exists("eafc_voucher", inspectFilter.toArray());
                }else{
                    // The range is checked with the parsed comparison used elsewhere, not as a
                    // plain string range in the database.
                    inspectFailed = QueryServiceHelper.query("eafc_voucher", "eafc_vouchernum", inspectFilter.toArray())
                            .stream()
                            .map(o -> o.getString("eafc_vouchernum"))
                            .anyMatch(num -> compareVoucherNum(num, voucherStart) >= 0
                                    && compareVoucherNum(num, voucherEnd) <= 0);
                }

                if(inspectFailed){
                    this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "ManualVolumeFormPlugin_25", "eafc-collect"));
                    return;
                }
            }

            CategoryScheme categoryScheme = this.getCategoryScheme();
            // Each row runs in its own required transaction. A KDBizException from createVolume
            // marks that row's transaction for rollback, shows the message and clears the flag,
            // while later rows still go ahead; other exception types are not caught here and end
            // the loop.
            AtomicBoolean volumeFlag = new AtomicBoolean(true);
            entryEntity.forEach(entry -> {
                try (TXHandle tx = TX.required()){
                    try {
                        createVolume(metaGen, categoryScheme, entry);
                    } catch (KDBizException e1) {
                        tx.markRollback();
                        this.getView().showErrorNotification(e1.getMessage());
                        volumeFlag.set(false);
                    }
                }
            });
            // The form closes only when no row failed; otherwise it stays open with the error
            // notices shown.
            if (volumeFlag.get()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("组卷完成", "ManualVolumeFormPlugin_18", "eafc-collect"));
                this.getView().close();
            }
        }
    }

    /**
     * Builds and saves one eafc_volume for a single grid row: fills its header from the form and
     * the row, selects the row's unbound vouchers, checks them with CheckVolumeSchemeHelper, binds
     * them page by page and saves the volume. Failures are raised as KDBizException, so the caller
     * marks this row's transaction for rollback.
     */
    private void createVolume(ICustomArcMetaGen metaGen, CategoryScheme categoryScheme, DynamicObject entry) {

        // 获取表单录入信息
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        arcOrg = BusinessDataServiceHelper.loadSingle(arcOrg.getPkValue(), "eafc_arc_org");
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        DynamicObject busDyObj = (DynamicObject)this.getModel().getValue("eafc_classification");
        CategorySchemeRow schemeRow = categoryScheme.getCategorySchemeRowByBusId(busDyObj.getLong("id"));

        // 获取单行分录信息
        String caseNo = entry.getString(CASE_NO);
        Date year = entry.getDate(ACCOUNT_YEAR);
        String voucherType = entry.getString(VOUCHER_TYPE);
        String voucherStart = entry.getString(VOUCHER_START);
        String voucherEnd = entry.getString(VOUCHER_END);
        int month = Integer.parseInt(entry.getString(ACCOUNT_MONTH));

        String cateNum = busDyObj.getString("eafc_category.number");
        long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");
        // The cycle string built from the category number, business number and 1-based month is
        // passed with the year to getBookNum, whose result supplies eafc_book and eafc_book_total.
        String cycleVal = VolumeUtil.getCycleStr(cateNum,busNum, month);
        SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);

        DynamicObject volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        // The id is generated before saving because the bound vouchers store it as their relation
        // id during paging, which runs before the save.
        Long genLongId = DBServiceHelper.genLongIds("tk_eafc_volume", 1)[0];
        volumeObject.set("id",genLongId);

        volumeObject.set("eafc_org", arcOrg.getDynamicObject("eafc_orgfield"));
        // Type "1" takes the general org stored on the archive org, type "2" uses the archive org
        // itself, and any other type leaves eafc_general_org unset.
        if(arcOrg.getString("eafc_type").equals("1")){
            volumeObject.set("eafc_general_org", arcOrg.getDynamicObject("eafc_general_org"));
        }else if(arcOrg.getString("eafc_type").equals("2")){
            volumeObject.set("eafc_general_org", arcOrg);
        }
        volumeObject.set("eafc_catalogue",1L);
        volumeObject.set("eafc_arcorg", arcOrg);
        volumeObject.set("eafc_eafc_book_type", bookType);
        volumeObject.set("eafc_eafc_business", busDyObj);
        Calendar periodCal = Calendar.getInstance();
        periodCal.setTime(year);
        // With month 0 the date keeps its own month; otherwise Calendar.MONTH becomes month - 1,
        // e.g. "3" gives index 2, March.
        if (month != 0) {
            periodCal.set(Calendar.MONTH, month - 1);
        }
        volumeObject.set("eafc_eafc_period", periodCal.getTime());
        volumeObject.set("eafc_year", year);
        volumeObject.set("eafc_month", entry.getString("eafc_account_month"));
        volumeObject.set("eafc_eafc_basedatafield", categoryId);

        // 案卷号为空时自动生成
        if(StringUtil.isBlank(caseNo)){
            // The generator is called after the org, catalogue, book type, business, period, year,
            // month and category are set on the volumeObject it receives; a field moved below this
            // call would still be unset when it runs.
            caseNo = VolumeUtil.getVolumeNo(metaGen, volumeObject);
        }
        volumeObject.set("eafc_eafc_volume", caseNo);
        volumeObject.set("eafc_book", bookNum.getBookNum());
        volumeObject.set("eafc_book_total", bookNum.getBookTotal());

        Date accountYear = entry.getDate(ACCOUNT_YEAR);
        // 创建 SimpleDateFormat 实例
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        // 提取年份
        String yearStr = yearFormat.format(accountYear);
        String accountMonth = entry.getString("eafc_account_month");
        DynamicObject arcorg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        String name = arcorg.getString("name");

        // 卷名: 组织名称 + 年 + 月 + 记账凭证
        String volumeName = name + yearStr + ResManager.loadKDString("年", "ManualVolumeFormPlugin_19", "eafc-collect") + accountMonth + ResManager.loadKDString("月", "ManualVolumeFormPlugin_20", "eafc-collect") + ResManager.loadKDString("记账凭证", "ManualVolumeFormPlugin_21", "eafc-collect");
        volumeObject.set("eafc_volume_name", volumeName);
        // The volume starts at status VAR_1 and is switched to VAR_2 after its vouchers are bound,
        // before the single save.
        volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_1.getValue());
        Date volumeTime = (Date)this.getModel().getValue("eafc_volume_time");
        // A blank time or user on the form falls back to the current time or current user, so the
        // volume always gets both.
        if(volumeTime == null){
            volumeTime = new Date();
        }
        volumeObject.set("eafc_volume_time",volumeTime);
        String volumeUser = (String)this.getModel().getValue("eafc_volume_user");
        if(StringUtil.isBlank(volumeUser)){
            volumeUser = RequestContext.get().getUserName();
        }
        volumeObject.set("eafc_volume_user",volumeUser);
        volumeObject.set("eafc_eafc_encrypt_type", this.getModel().getValue("eafc_encrypt_type"));
        volumeObject.set("eafc_eafc_eafc_entity_status", 1);
        volumeObject.set("eafc_eafc_open_log", this.getModel().getValue("eafc_open_log"));
        volumeObject.set("eafc_eafc_storage_period", this.getModel().getValue("eafc_storage_period"));
        volumeObject.set("billstatus", "A");
        volumeObject.set("createtime", new Date());

        // 选择凭证
        // 文件过滤条件拼接
        Date[] startEndDateArr = DateUtils.getStartAndEndDate(DateUtils.getYear(year), month - 1, month - 1);
        QFilter fileFilter = new QFilter("eafc_data_stauts", "=", EafcVoucherConstant.DataStauts.VAR_2.getValue())
                .and("eafc_voucher_type", "=", voucherType)
                .and("eafc_arcorg", "=", arcOrg.getPkValue())
                .and("eafc_book_type", "=", bookType.getPkValue())
                .and("eafc_volume_relationid","=",0L)
                .and("eafc_period", ">=", startEndDateArr[0])
                .and("eafc_period", "<=", startEndDateArr[1]);
        // 凭证号(起始) 不为空  凭证号(结束) 为空 (凭证号起始到凭证号起始)
        if(StringUtil.isBlank(voucherEnd)){
            fileFilter.and("eafc_vouchernum", "=", voucherStart);
        }
        // 凭证号(起始) 不为空  凭证号(结束) 不为空 (凭证号起始到凭证号结束)
        else{
            // The database compares voucher numbers as strings, so the upper bound here is the
            // string-largest number cached for this year, 1-based month and voucher type, not
            // voucherEnd itself. The key must be built exactly as it is in afterCreateNewData and
            // propertyChanged, or the lookup misses and no string upper bound is applied.
            String cacheKey = STRING_MAX_CACHE_PREFIX + DateUtils.getYear(year) + "_" + month + "_" + voucherType;
            String stringMax = this.getPageCache().get(cacheKey);
            // No string lower bound: start "9" would drop "10"; the parsed filter below applies it.
            if (StringUtil.isNotBlank(stringMax)) {
                fileFilter.and("eafc_vouchernum", "<=",stringMax);
            }
        }

        // The database result can be a superset of the range, and the parsed filter below trims it
        // to start through end. E.g. with start "8", end "10" and cached bound "9", the query also
        // returns "1" and "100", since both are at most "9" as strings, and the filter drops them.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("eafc_voucher", "id,eafc_vouchernum", fileFilter.toArray());

        // 将查询结果通过VoucherNumParser解析筛选凭证号(起始和结束范围内)
        List<DynamicObject> filteredFileList;
        if(StringUtil.isNotBlank(voucherEnd)){
            filteredFileList = queryResult.stream()
                    .filter(item -> {
                        String num = item.getString("eafc_vouchernum");
                        return compareVoucherNum(num, voucherStart) >= 0 && compareVoucherNum(num, voucherEnd) <= 0;
                    })
                    .collect(Collectors.toList());
        }else{
            // With no end, the query already matched the start exactly, so its result is used as
            // it is.
            filteredFileList = new ArrayList<>(queryResult);
        }

        // 卷内文件一致性检查
        if(CollectionUtils.isNotEmpty(filteredFileList)) {
            Set<Long> voucherIdSet = filteredFileList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            // A non-empty message from the consistency check aborts this row before any voucher is
            // bound.
            String errorMsg = CheckVolumeSchemeHelper.checkVolumeScheme(arcOrg, busDyObj, voucherIdSet);
            if (StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }

        List<DynamicObject> fileIds = filteredFileList;

        // The selection is handed to DataPagerExecHelper with 1000. For each page it provides, the
        // matching eafc_base_bill records are loaded, pointed at the new volume id and number,
        // moved to data status VAR_3, synced, and logged with behaviour VAR_4.
        DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(fileIds, 1000, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
            @Override
            public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {
                List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        new QFilter[]{new QFilter("id", "in", billIds)});
                Arrays.stream(baseBillArr).forEach(item -> {
                    // The volume's id and number were set above, so every bound bill carries the
                    // same values the volume is saved with.
                    item.set("eafc_volume_relationid", volumeObject.getLong("id"));
                    item.set("eafc_volume", volumeObject.getString("eafc_eafc_volume"));
                    item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                });
                VolumeUtil.syncBaseBillData(baseBillArr);
                BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());
            }
        });

        volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
        volumeObject.set("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_2.getValue());

        // 保存案卷
        OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save",
                "eafc_volume", new DynamicObject[]{volumeObject}, OperateOption.create());

        // 组卷结果信息提示
        if (!volumeOpResult.isSuccess()) {
            String msg = ResManager.loadKDString("卷号:", "ManualVolumeFormPlugin_22", "eafc-collect") + volumeObject.getString("eafc_eafc_volume")
                    + ResManager.loadKDString(" 组卷失败", "ManualVolumeFormPlugin_23", "eafc-collect");
            log.warn("失败原因:" + volumeOpResult.getAllErrorOrValidateInfo());
            this.getView().showTipNotification(msg);
            throw new KDBizException(msg);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("卷号:", "ManualVolumeFormPlugin_22", "eafc-collect") + volumeObject.getString("eafc_eafc_volume")
                    + ResManager.loadKDString(" 组卷成功", "ManualVolumeFormPlugin_24", "eafc-collect"));
        }
    }

    /**
     * 判断当前行与同组其他行的凭证号范围是否有交集
     *
     * @param typeList 行数据集合
     * @param row 当前行
     * @return
     */
    private static boolean hasIntersection(List<DynamicObject> typeList,DynamicObject row) {

        String oplStart = row.getString(VOUCHER_START);
        String oplEnd = row.getString(VOUCHER_END);
        for (DynamicObject dyObj : typeList) {
            if(dyObj == row){
                continue;
            }

            String start = dyObj.getString(VOUCHER_START);
            String end = dyObj.getString(VOUCHER_END);

            if(hasIntersection(oplStart,oplEnd,start,end)){
                return true;
            }
        }
        return false;

    }

    /**
     * 给定两个范围
     * 判断这两个范围是否有交集
     * @param oplStart
     * @param oplEnd
     * @param start
     * @param end
     * @return
     */
    private static boolean hasIntersection(String oplStart,String oplEnd, String start, String end) {
        // 范围结尾为空时 默认范围包含1个num
        if(StringUtil.isBlank(end)){
            end = start;
        }
        if(StringUtil.isBlank(oplEnd)){
            oplEnd = oplStart;
        }

        // 无交集只有两种情况:
        // 情况1：oplEnd < start，例如 00001-00008 和 00009-00015
        // 情况2：oplStart > end，例如 00009-00015 和 00001-00008
        // 两种情况都不满足时两个范围有交集
        if(compareVoucherNum(oplEnd, start) < 0) {
            return false;
        }

        if(compareVoucherNum(oplStart, end) > 0){
            return false;
        }
        return true;
    }

    /**
     * 比较两个凭证号: 先比较前缀, 前缀相同再比较序号
     *
     * @param num1 凭证号1
     * @param num2 凭证号2
     * @return 比较结果
     */
    private static int compareVoucherNum(String num1,String num2) {
        VoucherNumParser.ParseResult r1 = VoucherNumParser.parse(num1);
        VoucherNumParser.ParseResult r2 = VoucherNumParser.parse(num2);
        int prefixCompare = r1.getPrefix().compareTo(r2.getPrefix());
        if (prefixCompare != 0) {
            return prefixCompare;
        }
        return Long.compare(r1.getSeq(), r2.getSeq());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();

        String actionId = evt.getActionId();

        // 这个 getReturnData 获取的是这个弹出页面调用了 VIEW.close(参数) 关闭页面时传入的参数（参数需要序列化 一般使用JSONArray/JSONObject）
        if (returnData != null) {
            // The value is read under eafc_vouchernum for the two number pickers and under
            // eafc_voucher_type for the type picker.
            JSONObject obj = (JSONObject)returnData;
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);

            if(MANUAL_VOUCHER_NUM_START_CLOSE_BACK.equals(actionId)) {
                this.getModel().setValue(VOUCHER_START, obj.get("eafc_vouchernum"), selectRow);
            }else if(MANUAL_VOUCHER_NUM_END_CLOSE_BACK.equals(actionId)) {
                this.getModel().setValue(VOUCHER_END, obj.get("eafc_vouchernum"), selectRow);
            }else if(MANUAL_VOUCHER_TYPE_CLOSE_BACK.equals(actionId)) {
                this.getModel().setValue(VOUCHER_TYPE, obj.get("eafc_voucher_type"), selectRow);
            }
        }
    }


    @Override
    /**
     * 实体表格单元格点击事件
     */
    public void cellClick(CellClickEvent evt) {

        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();

    }

    @Override
    /**
     * 实体表格单元格双击事件
     */
    public void cellDoubleClick(CellClickEvent evt) {

        int row = evt.getRow();

    }


}
