/*
 * Backs a volume form that a parent view opens for a set of selected files, either to build a new
 * volume or to attach the files to an existing one. Custom parameters decide the mode: input type,
 * file ids, entity number and a scan flag. afterCreateNewData fills fields from the first selected
 * file. beforeBindData sets title, tab and status and applies a list filter that is kept
 * Base64-serialized in the page cache. Saving is checked in beforeDoOperation; afterDoOperation
 * then links the files to the saved volume, returns its id to the parent and may update scan
 * records. A page-cache flag lets programmatic closes skip the unsaved-data prompt.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.eafc.collect.helper.CheckVolumeSchemeHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base for the volume forms. Subclasses must supply getInputFormType and may override
 * setBoxInfo; all other behaviour is shared and driven by the PARAMS_INPUTTYPE custom parameter.
 */
public abstract class AbstractVoucherVolumeBillPlugin extends AbstractCommonBillPlugin
        implements BeforeF7SelectListener, CellClickListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(AbstractVoucherVolumeBillPlugin.class);

    //缓存
    public static final String PARAMS_INPUTTYPE = "PARAMS_INPUTTYPE";
    public static final String PARAMS_INPUTBUSINESS = "PARAMS_INPUTBUSINESS";
    /**
     * Key under which the chosen or newly saved volume id is handed back to the parent view
     * through returnDataToParent.
     */
    public static final String PARAMS_ID = "PARAMS_ID";
    /**
     * Key of a JSONArray of selected file ids. Its first element drives every default value, and
     * the code casts elements to Long, so the parent must put Long values in it.
     */
    public static final String PARAMS_IDS = "PARAMS_IDS";
    /**
     * Close-callback id for the mask popup; closedCallBack compares the action id against this
     * same literal text.
     */
    public static final String VOLUME_MASK_TAB = "VOLUME_MASK_TAB";
    public static final String VOLUME_SHOW_BOOK_CACHE_KEY = "VOLUME_SHOW_BOOK_CACHE_KEY";
    /**
     * Page-cache key for the default list filter, stored as a Base64 string. initInfoValueByParent
     * and initInfoByParent both write it, the later write wins, and defaultFilter reads it.
     */
    public static final String DEFAULT_FILTER_CACHE_KEY = "DEFAULT_FILTER_CACHE_KEY";
    /**
     * Set to "TRUE" just before every programmatic close so that beforeClosed turns off the
     * data-change check and no unsaved-changes prompt appears.
     */
    public static final String CACHE_CLOSE_NO_TIP = "CACHE_CLOSE_NO_TIP";

    /**
     * 绑定数据前事件
     *
     * @param e
     */

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("进入整理案卷抽象插件 beforeBindData方法");
        Tab tabap = this.getControl("eafc_tabap");

        FormShowParameter params = this.getView().getFormShowParameter();
        IFormView listView = getView().getParentView();
        // An input type that matches none of the branches below leaves the form with its default
        // title, tab and status; only the mask field still gets disabled.
        String inputType = (String) params.getCustomParam(PARAMS_INPUTTYPE);

        Map<String, Object> customParams = params.getCustomParams();
        if (customParams == null) {
            log.info("beforeBindData方法, customParams:= null");
        } else {
            log.info("beforeBindData方法, customParams:= " + customParams.toString());
        }
        // The mask text is never typed in directly; it changes only through the mask popup
        // callback and the cancel-mask button.
        this.getView().setEnable(false, new String[]{"eafc_maskmsg"});

        // The list-add and list-edit branches are identical: they use the bill tab, hide the
        // navigation and open in edit status.
        if ("eafc_voucher_volume_list_add".equals(inputType)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增/编辑案卷", "AbstractVoucherVolumeBillPlugin_0", "eafc-collect", new Object[0])));
            this.showAndHideByTab("eafc_tabbillpage");
            this.hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("eafc_voucher_volume_list_edit".equals(inputType)) {//编辑案卷
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增/编辑案卷", "AbstractVoucherVolumeBillPlugin_0", "eafc-collect", new Object[0])));
            this.showAndHideByTab("eafc_tabbillpage");
            this.hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("eafc_voucher_volume_deal_edit".equals(inputType)) {//整理案卷编辑
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("编辑案卷", "AbstractVoucherVolumeBillPlugin_1", "eafc-collect", new Object[0])));
            this.showAndHideByTab("eafc_tabbillpage");
            this.hideTab();
            getView().setVisible(false, new String[]{"eafc_volume_btn"});
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("eafc_voucher_volume_select_list".equals(inputType)) {//选择案卷 列表
            this.initInfoByParent();
            this.showAndHideByTab("eafc_tablistpage");
            this.hideTab();
            this.defaultFilter();
        } else if ("eafc_voucher_volume_select_add".equals(inputType)) {// 选择案卷 新增页
            this.initInfoByParent();
            this.showAndHideByTab("eafc_tabbillpage");
            this.hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
            getView().setVisible(false,new String[]{"eafc_volume_btn", "eafc_mask_btn"});
            this.defaultFilter();
        }
        log.info("整理案卷抽象插件 beforeBindData方法执行完成");

    }
    /**
     * Fills the file-derived summary fields of a new volume: file count, encryption type and bill
     * number and date range. It dereferences arc org, book type, business and PARAMS_IDS without
     * null checks, so it must run after initInfoValueByParent has set them, as afterCreateNewData
     * does.
     */
    protected void initAddInfoByParent() {
        CategoryScheme categoryScheme = getCategorySchemeCache();
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_eafc_book_type");
        DynamicObject business = (DynamicObject) getModel().getValue("eafc_eafc_business");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        AutoVolumeHelper helper = new AutoVolumeHelper(arcOrg.getLong("id"), bookType.getLong("id"), business.getString("number"), null, null);
        // The business-specific sort fields are appended to the fixed select list. For example,
        // sort fields a and b give "...,eafc_entity_status,a,b", so the loaded objects carry the
        // columns the helper sorts by.
        String sortSql = String.join(",", VolumeUtil.getBusinessSortField(business.getString("number")));
        DynamicObject[] baseArr =null;
        Object scanVolumeParam = parameter.getCustomParam("scanVolume");
        // Only a Boolean TRUE scanVolume parameter selects time ordering. Any other value,
        // including a string, falls through to file ordering.
        if(Boolean.TRUE.equals(scanVolumeParam)){ //扫码
                baseArr = helper.sortInVolumeTime(null, paramIds,"id,eafc_volume,eafc_book_relationid,eafc_file_code,eafc_period,eafc_business,eafc_volume_serial_no,createtime,eafc_encrypt_type,eafc_entity_status," + sortSql);
        }else{ //费用票据
            baseArr = helper.sortInVolumeFile(null, paramIds,"id,eafc_volume,eafc_book_relationid,eafc_file_code,eafc_period,eafc_business,eafc_volume_serial_no,createtime,eafc_encrypt_type,eafc_entity_status," + sortSql);
        }
        // getBillRange reads the sorted array and yields the billnumrange, startTime and endTime
        // keys that are copied into the model below.
        JSONObject billRangeRet = VolumeUtil.getBillRange(baseArr, false);
        // The file count is the number of ids passed in, not the number of objects the helper
        // returned.
        getModel().setValue("eafc_filecount", paramIds.size());
        if (categoryScheme != null) {
            CategorySchemeRow categorySchemeRow = categoryScheme.getCategorySchemeRowByBusId(business.getLong("id"));
            if (categorySchemeRow != null) {
                getModel().setValue("eafc_eafc_encrypt_type", categorySchemeRow.getEncryptType());
            }
        }
        getModel().setValue("eafc_billnumrange", billRangeRet.get("billnumrange"));
        getModel().setValue("eafc_billdatestart", billRangeRet.get("startTime"));
        getModel().setValue("eafc_billdateend", billRangeRet.get("endTime"));
        // Setting the fields above can change inputs to the book number, so it is recomputed last.
        updateBookNum();


    }

    /**
     * Fills a new volume from the first selected file. It checks that the file has an arc org,
     * book type and business, copies them into the model and derives year, month and period. It
     * then caches a default filter for same-month volumes and, when an archive scheme applies,
     * generates catalogue, volume number, name and box information.
     */
    protected void initInfoValueByParent() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        Object inputType1 = parameter.getCustomParam("PARAMS_INPUTTYPE");
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        BillList billList = this.getControl("eafc_billlistap");
        // The first id picks the file whose org, book type, business and date stand for the whole
        // selection.
        Long firstParamId = (Long) paramIds.get(0);
        Object entityNumber = parameter.getCustomParam("entityNumber");

        // The entityNumber parameter must be present, because toString is called on it directly.
        // It names the entity type the file is loaded from.
        DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId(entityNumber.toString(), firstParamId);
        DynamicObject arcOrg = inputBaseBill.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = inputBaseBill.getDynamicObject("eafc_book_type");
        DynamicObject business = inputBaseBill.getDynamicObject("eafc_business");

        if (arcOrg == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的归档组织不存在,请确认组织再重新进入", "AbstractVoucherVolumeBillPlugin_2", "eafc-collect", new Object[0]));
        }
        if (bookType == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的账簿类型不存在,请确认账簿类型再重新进入", "AbstractVoucherVolumeBillPlugin_3", "eafc-collect", new Object[0]));
        }
        if (business == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的三级门类不存在,请确认三级门类再重新进入", "AbstractVoucherVolumeBillPlugin_4", "eafc-collect", new Object[0]));
        }
        //获取对象.
        arcOrg = BusinessDataServiceHelper.loadSingle(arcOrg.getPkValue(), "eafc_arc_org");
        this.getModel().setValue("eafc_arcorg", arcOrg);
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
        this.getModel().setValue("eafc_general_org", generalOrg);
        this.getModel().setValue("eafc_eafc_book_type", bookType);
        this.getModel().setValue("eafc_eafc_business", business);

        // The date that stands for the period depends on the business number: FP reads
        // invoice_date, HD reads eafc_tradedate_date, and every other business reads eafc_period.
        String businessNum = business.getString("number");
        Date perioddDate_temp;
        if ("FP".equals(businessNum)) {
            perioddDate_temp = inputBaseBill.getDate("invoice_date");
        } else if ("HD".equals(businessNum)) {
            perioddDate_temp = inputBaseBill.getDate("eafc_tradedate_date");
        } else {
            perioddDate_temp = inputBaseBill.getDate("eafc_period");
        }

        // When the file has no date, the calendar keeps the current time, so the current year and
        // month drive the filter and month fields.
        Calendar calendar = Calendar.getInstance();
        if (perioddDate_temp != null) {
            calendar.setTime(perioddDate_temp);
        }
        // Builds the year bounds. A date in May of year Y gives at least January 1 of Y at
        // 00:00:00.000 and at most December 31 of Y at 23:59:59.
        Calendar startYearCal = Calendar.getInstance();
        startYearCal.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        startYearCal.set(Calendar.MILLISECOND, 0);
        Calendar endYearCal = Calendar.getInstance();
        endYearCal.set(calendar.get(Calendar.YEAR), 11, 31, 23, 59, 59);
        QFilter qFilterDate = new QFilter("eafc_year", ">=", startYearCal.getTime()).and(
                "eafc_year", "<=", endYearCal.getTime());


        // Volumes qualify when org, book type, business, year and month match and the source
        // system differs from the localized text under key AbstractVoucherVolumeBillPlugin_5. The
        // month is Calendar.MONTH plus one, since Calendar counts from 0, so May becomes "5".
        QFilter listFilter = (new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())).and(new QFilter("eafc_eafc_book_type", "=", bookType.getPkValue()))
                .and(new QFilter("eafc_eafc_business", "=", business.getPkValue())).and(qFilterDate)
                .and("eafc_month", "=", String.valueOf(calendar.get(Calendar.MONTH) + 1))
                .and("eafc_source_system", "!=", ResManager.loadKDString("移交接收", "AbstractVoucherVolumeBillPlugin_5", "eafc-collect", new Object[0]));
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(listFilter);
        // The filter is serialized to Base64 because the page cache holds only strings;
        // defaultFilter reverses this.
        String filterBase64 = SerializationUtils.serializeToBase64(filterParameter);
        getView().getPageCache().put(DEFAULT_FILTER_CACHE_KEY, filterBase64);


        String monthStr = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        // eafc_year receives the full file date, not a year-start date. The month is stored as its
        // string form.
        this.getModel().setValue("eafc_year", perioddDate_temp);
        this.getModel().setValue("eafc_month", monthStr);

        // The accounting period is derived from the same year date and month string that were just
        // written.
        Date period = VolumeUtil.getPeriodByYearAndMonth(perioddDate_temp, monthStr);
        this.getModel().setValue("eafc_eafc_period", period);
        // These fields are locked because they come from the selected files; changing them would
        // separate the volume from its files.
        this.getView().setEnable(false, new String[]{"eafc_org", "eafc_eafc_book_type", "eafc_eafc_business", "eafc_eafc_eafc_entity_status"});
        //归档方案
        CategoryScheme categoryScheme = getCategorySchemeCache();
        // The scheme lookup reads the model values set above. Without a default scheme, or without
        // a management standard for the business, catalogue, volume number, name and box fields
        // stay unset.
        if (categoryScheme != null) {
            ManagementStandard standard = categoryScheme.getManagementStandard(business.getLong("id"));
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
            if (standard != null) {
                Date year = (Date) getModel().getValue("eafc_year");
                this.getModel().setValue("eafc_catalogue", standard.getCatalogueNum());//目录号
                DynamicObject currentVolumeObj = this.getModel().getDataEntity();
                // The catalogue number is set first, so the entity handed to the volume number
                // generator already carries it.
                this.getModel().setValue("eafc_eafc_volume", metaGen.generateVolumeNum(currentVolumeObj, null, null));//生成案卷号
                // The volume name is generated from the current volume entity together with the
                // first selected file id.
                String volumeName = metaGen.generateVolumeName(getModel().getDataEntity(), firstParamId);
                this.getModel().setValue("eafc_volume_name", volumeName);//案卷名称
                DynamicObject creator = (DynamicObject) getModel().getValue("creator");
                if (creator != null) {
                    this.getModel().setValue("eafc_volume_user", creator.getString("name"));
                }
                // Paper manage mode "2" hides the box information panel. The box fields below are
                // still computed either way.
                if ("2".equals(CategoryManagerHelper.getPaperManageMode(business.getString("number")))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_box_info"});
                }
                Object[] idArr = paramIds.toArray();//前端选择的文件
                // The volume's entity status is derived from all selected files, not only the
                // first. The same call also writes it into the model.
                String volumeEntityStatus = setEafcEntityStatus(idArr, inputBaseBill);
                // For status VAR_1 no box is generated and the box fields are locked. Every other
                // status builds an unsaved box object that carries the volume's attributes.
                if (EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue().equals(volumeEntityStatus)) {
                    //档案盒编号、名称、宽度均不可编辑
                    this.getView().setEnable(false, new String[]{"eafc_box_num"});
                    this.getView().setEnable(false, new String[]{"eafc_box_name"});
                    this.getView().setEnable(false, new String[]{"eafc_box_width"});
                } else {
                    ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
                    DynamicObject boxObj = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                    boxObj.set("eafc_arcorg", arcOrg);
                    boxObj.set("eafc_business", business);
                    boxObj.set("eafc_box_name", volumeName);
                    // generateVolumeNum is called a second time with the same volume entity to
                    // fill the box's volume field.
                    boxObj.set("eafc_volume", metaGen.generateVolumeNum(currentVolumeObj, null, null));//案卷号
                    boxObj.set("eafc_year", year);
                    boxObj.set("eafc_month", monthStr);
                    boxObj.set("eafc_general_org", generalOrg);
                    boxObj.set("eafc_book_type", bookType);
                    // The box number is generated from the box object together with the volume
                    // entity, so every field set above is in place before this call.
                    String boxNum = arcMetaGen.generateArchiveBoxNum(boxObj, getModel().getDataEntity());
                    String boxName = volumeName;
                    boxObj.set("eafc_box_num", boxNum);
                    boxObj.set("eafc_box_name", boxName);
                    DynamicObject[] dynamicObjects = new DynamicObject[]{boxObj};
                    // The unsaved box is serialized with its type and kept in the page cache under
                    // "boxObj", so it can be rebuilt from that string later.
                    String serializedString = DynamicObjectSerializeUtil.serialize(dynamicObjects, boxObj.getDynamicObjectType());
                    this.getPageCache().put("boxObj", serializedString);
                    this.getModel().setValue("eafc_box_num", boxNum);
                    this.getModel().setValue("eafc_box_name", boxName);


                }

            }
        }
    }

    /**
     * Derives the volume entity status and writes it to eafc_eafc_eafc_entity_status. Scan mode
     * always gives VAR_2. Otherwise, file statuses containing both base-bill VAR_1 and VAR_2 give
     * VAR_3, only VAR_1 gives VAR_1, and only VAR_2 gives VAR_2. No files, or no matching status,
     * falls back to "1". Example: files with VAR_1, VAR_1 and VAR_2 give VAR_3.
     */
    private String setEafcEntityStatus(Object[] idArr, DynamicObject dynamicObject) {
        String res = null;
        // All ids are loaded with the first file's entity type, so every selected id must belong
        // to that same type.
        DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load(idArr, dynamicObject.getDynamicObjectType());
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object scanVolume = parameter.getCustomParam("scanVolume");
        if (scanVolume != null && Boolean.TRUE.equals(scanVolume)) {
            res = EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue();
        } else {
            List<String> eafcEntityStatus = Arrays.stream(baseBillObjs).map(obj -> obj.getString("eafc_entity_status")).collect(Collectors.toList());
            if (!eafcEntityStatus.isEmpty()) {
                if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_1.getValue()) && eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_2.getValue())) {
                    res = EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue();
                } else if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_1.getValue())) {
                    res = EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue();
                } else if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_2.getValue())) {
                    res = EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue();
                }
            }
        }
        if(res == null){
            res = "1";
        }
        this.getModel().setValue("eafc_eafc_eafc_entity_status", res);
        return res;
    }


    /**
     * Builds the filter for picking an existing volume. It uses the first file's org, book type
     * and business, volume status VAR_2 and the file's year. Unlike initInfoValueByParent there is
     * no month condition and no source-system exclusion, and no model fields are set.
     */
    protected void initInfoByParent() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        Object entityNumber = parameter.getCustomParam("entityNumber");
        // The raw first element is passed here without a Long cast.
        DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId(entityNumber.toString(), paramIds.get(0));
        DynamicObject org = inputBaseBill.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = inputBaseBill.getDynamicObject("eafc_book_type");
        DynamicObject business = inputBaseBill.getDynamicObject("eafc_business");

        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的组织不存在,请确认组织再重新进入", "AbstractVoucherVolumeBillPlugin_6", "eafc-collect", new Object[0]));
        }
        if (bookType == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的账簿类型不存在,请确认账簿类型再重新进入", "AbstractVoucherVolumeBillPlugin_3", "eafc-collect", new Object[0]));
        }
        if (business == null) {
            throw new KDBizException(ResManager.loadKDString("当前选择数据的三级门类不存在,请确认三级门类再重新进入", "AbstractVoucherVolumeBillPlugin_4", "eafc-collect", new Object[0]));
        }
        //获取对象.
        String businessNum = business.getString("number");
        Date perioddDate_temp;
        // Uses the same business-number rule as initInfoValueByParent to choose which date field
        // gives the year.
        if ("FP".equals(businessNum)) {
            perioddDate_temp = inputBaseBill.getDate("invoice_date");
        } else if ("HD".equals(businessNum)) {
            perioddDate_temp = inputBaseBill.getDate("eafc_tradedate_date");
        } else {
            perioddDate_temp = inputBaseBill.getDate("eafc_period");
        }
        // A missing date again falls back to the current year.
        Calendar calendar = Calendar.getInstance();
        if (perioddDate_temp != null) {
            calendar.setTime(perioddDate_temp);
        }
        Calendar startYearCal = Calendar.getInstance();
        startYearCal.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        startYearCal.set(Calendar.MILLISECOND, 0);
        Calendar endYearCal = Calendar.getInstance();
        endYearCal.set(calendar.get(Calendar.YEAR), 11, 31, 23, 59, 59);
        QFilter qFilterDate = new QFilter("eafc_year", ">=", startYearCal.getTime()).and(
                "eafc_year", "<=", endYearCal.getTime());

        QFilter listFilter = (new QFilter("eafc_arcorg", "=", org.getPkValue())).and(new QFilter("eafc_eafc_book_type", "=", bookType.getPkValue()))
                .and(new QFilter("eafc_eafc_business", "=", business.getPkValue())).and("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_2.getValue()).and(qFilterDate);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(listFilter);
        String filterBase64 = SerializationUtils.serializeToBase64(filterParameter);
        // Overwrites any filter cached earlier by initInfoValueByParent.
        getView().getPageCache().put(DEFAULT_FILTER_CACHE_KEY, filterBase64);


    }

    /**
     * 默认过滤
     */
    protected void defaultFilter() {
        // With no cached filter the method returns early and the bill list keeps its own default
        // query.
        String filterBase64 = getView().getPageCache().get(DEFAULT_FILTER_CACHE_KEY);
        if ("".equals(filterBase64) || filterBase64 == null) {
            return;
        }
        FilterParameter filterParameter = (FilterParameter) SerializationUtils.deSerializeFromBase64(filterBase64);
        BillList billList = this.getControl("eafc_billlistap");
        billList.setQueryFilterParameter(filterParameter);
    }

    /**
     * Hides the tab header, so tabs change only through the add and select buttons or
     * showAndHideByTab.
     */
    protected void hideTab() {
        Map<String, Object> data = new HashMap(2);
        data.put("hideNav", true);
        this.getView().updateControlMetadata("eafc_tabap", data);
    }

    /**
     * 绑定数据后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 提示框确认回调方法
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
    }

    /**
     * 工具栏点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Marks the close as intentional before closing, so beforeClosed skips the
            // unsaved-changes prompt.
            case "eafc_close_btn":
                this.getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;
            // Opens the mask popup in a new main tab, prefilled from the current mask text. The
            // result comes back through closedCallBack under VOLUME_MASK_TAB.
            case "eafc_mask_btn":
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_mask_pop");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.EDIT);
                String maskmsg = (String) this.getModel().getValue("eafc_maskmsg");
                if (StringUtils.isNotBlank(maskmsg)) {
                    // The text is split on the full-width colon that closedCallBack writes. "A：B"
                    // passes type A and message B. "A：B：C" passes only B as the message.
                    String[] split = maskmsg.split("：");
                    if (split.length > 0) {
                        billShowParameter.setCustomParam("PARAMS_TYPE", split[0]);
                    }
                    if (split.length > 1) {
                        billShowParameter.setCustomParam("PARAMS_MSG", split[1]);
                    }
                }

                billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_MASK_TAB));
                this.getView().showForm(billShowParameter);
                break;
            case "eafc_cancelmask_btn":
                this.getModel().setValue("eafc_maskmsg", "");
                break;
            // Opening the organise dialog needs a saved record, because it receives this volume's
            // primary key as a one-element list.
            case "eafc_volume_btn":
                if (!exist()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存好数据再组卷!", "AbstractVoucherVolumeBillPlugin_7", "eafc-collect", new Object[0]));
                    return;
                }
                Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
                List<Long> rsIds = Collections.singletonList(pkValue);
                FormShowParameter billShowParameter2 = new FormShowParameter();

                billShowParameter2.setFormId("eafc_voucher_deal");
                billShowParameter2.setStatus(OperationStatus.EDIT);
                OpenStyle openStyle = billShowParameter2.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                billShowParameter2.setCustomParam("PARAMS_VOLUMEIDS", rsIds);
                // The subclass's form type tells the organise dialog which kind of page opened it.
                billShowParameter2.setCustomParam("PARAMS_INPUT_FORMTYPE", getInputFormType());
                this.getView().showForm(billShowParameter2);
                IFormView parentView = getView().getParentView();
                parentView.getPageCache();
                break;
            // Attaches the selected files to one volume picked from the list. It needs PARAMS_IDS
            // present and holding Long values.
            case "eafc_savevolume_btn":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // 当前执行页面 传递过来的Id.
                JSONArray paramsIds = (JSONArray) formShowParameter.getCustomParam("PARAMS_IDS");
                List<Long> paramsIdList = paramsIds.stream().map(item -> (Long) item).collect(Collectors.toList());
                // 列表中选择的值

                formShowParameter.getCacheExpireTime();
                BillList billList = this.getControl("eafc_billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // No selected row shows a tip and stops; more than one selected row is rejected
                // further down, so exactly one target volume is allowed.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择卷", "AbstractVoucherVolumeBillPlugin_8", "eafc-collect", new Object[0]));
                    return;
                }


                String showBookVal = this.getView().getPageCache().get(VOLUME_SHOW_BOOK_CACHE_KEY);
                Boolean.parseBoolean(showBookVal);

                //目标案卷Id
                Object[] primaryPks = selectedRows.getPrimaryKeyValues();
                if (primaryPks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一个卷", "AbstractVoucherVolumeBillPlugin_9", "eafc-collect", new Object[0]));
                    return;
                }

                //保存前校验
                //当前组织存在组织或其上级组织的主方案
                DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
                DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
                Set<Long> idSet = new HashSet<>(paramsIds.toJavaList(Long.class));
                String errorMsg = CheckVolumeSchemeHelper.checkVolumeScheme(arcOrg, businessType, idSet);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
                // Any selected file whose inspect status is VAR_0 blocks the link.
                boolean exists = QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", idSet.toArray()), new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())});
                if (exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractVoucherVolumeBillPlugin_14", "eafc-collect", new Object[0]));
                    return;
                }

                // Links the files to the chosen volume. A failure shows the exception message and
                // keeps this form open.
                try {
                    VolumeUtil.relationFileAndVolume(paramsIdList, primaryPks[0]);
                } catch (EafcVolumeException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("已保存", "AbstractVoucherVolumeBillPlugin_10", "eafc-collect", new Object[0]));
                JSONObject jsonObject = new JSONObject();
                // The selected primary-key array goes back to the parent under PARAMS_ID, and the
                // form then closes without the unsaved-changes prompt.
                jsonObject.put(PARAMS_ID, selectedRows.getPrimaryKeyValues());
                this.getView().returnDataToParent(jsonObject);
                getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;

            // Same intentional close as the close button, for the list toolbar.
            case "eafc_volumeclose_btn":
                this.getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the exact text "TRUE" turns off the data-change check; any other close still
        // prompts when data changed.
        String closeNoTip = this.getView().getPageCache().get(CACHE_CLOSE_NO_TIP);
        if ("TRUE".equals(closeNoTip)) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * True only when the model has a data entity with a non-null primary key and a database query
     * finds that key for the entity's type. It guards actions that need a saved volume.
     */
    public boolean exist() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return false;
        }
        Object pkValue = dataEntity.getPkValue();
        if (pkValue == null) {
            return false;
        }
        return QueryServiceHelper.exists(dataEntity.getDynamicObjectType().getName(), pkValue);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The bill tab shows the add toolbar; any other tab shows the list toolbar, so each page's
        // buttons appear only with it.
        String tabKey = evt.getTabKey();
        if ("eafc_tabbillpage".equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_toolbarap_list"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_toolbarap_add"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_toolbarap_list"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_toolbarap_add"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // These buttons stand in for the hidden tab header.
        switch (key) {
            case "eafc_addvol_btn":
                this.showAndHideByTab("eafc_tabbillpage");
                break;

            case "eafc_selectvol_btn":
                this.showAndHideByTab("eafc_tablistpage");
                break;
        }
    }

    protected void showAndHideByTab(String tab) {
        Tab tabap = this.getControl("eafc_tabap");
        // Any key other than the two known tabs leaves the active tab unchanged.
        if ("eafc_tabbillpage".equals(tab)) {
            tabap.activeTab("eafc_tabbillpage");
        } else if ("eafc_tablistpage".equals(tab)) {
            tabap.activeTab("eafc_tablistpage");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Matches the id registered when the mask popup was opened.
        if ("VOLUME_MASK_TAB".equals(actionId)) {
            JSONObject returnData = (JSONObject) evt.getReturnData();
            // A popup closed without returning data leaves the mask text as it was.
            if (returnData != null) {
                String type = returnData.getString("PARAMS_TYPE");
                String msg = returnData.getString("PARAMS_MSG");
                // Rejoins type and message with the full-width colon so the mask button can split
                // them again. A missing key joins as the text null through string concatenation.
                this.getModel().setValue("eafc_maskmsg", type + "：" + msg);
            }

        }
    }

    /**
     * 注册事件/添加各种监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds listeners for the two tab-switch buttons and for both toolbars, whose items are
        // handled in itemClick.
        this.addClickListeners(new String[]{"eafc_addvol_btn", "eafc_selectvol_btn"});
        this.addItemClickListeners(new String[]{"eafc_toolbarap_add", "eafc_toolbarap_list"});
        //业务 f7查询过滤条件.
        BasedataEdit businessField = this.getControl("eafc_eafc_business");
        businessField.addBeforeF7SelectListener(this);
        Tab tabap = this.getControl("eafc_tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * 单据操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save, checks the archive scheme for the arc org, business and passed file ids, and
        // rejects files whose inspect status is VAR_0. Each failing check shows its own tip and
        // cancels the save. The second check runs even after the first one cancelled.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String optKey = operate.getOperateKey();
        if ("save".equals(optKey)) {
            //保存前校验
            //当前组织存在组织或其上级组织的主方案
            DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
            DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            JSONArray paramsIds = (JSONArray) formShowParameter.getCustomParam("PARAMS_IDS");
            // list_add/list_edit/deal_edit open the form without files: no files to check
            Set<Long> idSet = paramsIds == null ? new HashSet<>() : new HashSet<>(paramsIds.toJavaList(Long.class));
            String errorMsg = CheckVolumeSchemeHelper.checkVolumeScheme(arcOrg, businessType,idSet);
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
                args.setCancel(true);
            }
            boolean exists = QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", idSet.toArray()), new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue())});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("存在检测不通过的文件。", "AbstractVoucherVolumeBillPlugin_14", "eafc-collect", new Object[0]));
                args.setCancel(true);
            }
            OperateOption option = operate.getOption();
            // Sets the operation variable EAFC_IS_INIT_SAVE to "true" for every save, cancelled or
            // not, so the save operation can read it.
            option.setVariableValue("EAFC_IS_INIT_SAVE", Boolean.TRUE.toString());
        }
    }

    /**
     * 单据操作后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("save".equals(optKey)) {

            FormShowParameter params = this.getView().getFormShowParameter();
            Object inputType = params.getCustomParam(PARAMS_INPUTTYPE);
            Object scanVolume = params.getCustomParam("scanVolume");
            // Only select-add links files after saving. The new volume's id is the first
            // successful primary key of the operation.
            if ("eafc_voucher_volume_select_add".equals(inputType)) {
                // 获取影响数据的Id..
                OperationResult operationResult = args.getOperationResult();
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("保存失败,找不到操作行id", "AbstractVoucherVolumeBillPlugin_11", "eafc-collect", new Object[0]));
                    return;
                }
                Object volumeId = successPkIds.get(0);


                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                JSONArray paramsIds = (JSONArray) formShowParameter.getCustomParam("PARAMS_IDS");
                // The ids are cast to Long, so the parent must pass Long elements.
                List<Long> paramsIdList = paramsIds.stream().map(item -> (Long) item).collect(Collectors.toList());
                try {
                    // Any scanVolume value that StringUtil.isNotEmpty accepts selects the
                    // three-argument link call. initAddInfoByParent requires Boolean TRUE for its
                    // scan ordering.
                    if(StringUtil.isNotEmpty(scanVolume)){
                        VolumeUtil.relationFileAndVolume(paramsIdList, volumeId,true);
                    }else{
                        VolumeUtil.relationFileAndVolume(paramsIdList, volumeId);
                    }
                } catch (EafcVolumeException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                // The new volume id goes back to the parent as a one-element list under PARAMS_ID.
                jsonObject.put(PARAMS_ID, Collections.singletonList(volumeId));
                this.getView().returnDataToParent(jsonObject);
                // Loads the first file from eafc_base_bill with all fields to read its business
                // number; the file must exist for bill[0] to be read.
                DynamicObject [] bill= BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), new QFilter[]{new QFilter("id", "=", paramsIdList.get(0))});
                String busNum = bill[0].getString("eafc_business.number");
                // Box and scan records are updated only in paper manage mode "1" and only when the
                // saved volume's entity status is VAR_2 or VAR_3.
                if("1".equals(CategoryManagerHelper.getPaperManageMode(busNum))){
                    DynamicObject volumeObj = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                    if(EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue().equals(volumeObj.getString("eafc_eafc_eafc_entity_status")) || EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue().equals(volumeObj.getString("eafc_eafc_eafc_entity_status"))){
                        saveBox(Collections.singletonList(volumeId));
                    }

                }
                // Success is shown on the parent view, because this form closes right after.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "AbstractVoucherVolumeBillPlugin_12", "eafc-collect", new Object[0]));
                this.getView().close();


            } else if ("eafc_voucher_volume_deal_edit".equals(inputType)) {
                // 案卷列表的
                // 获取影响数据的Id..
                OperationResult operationResult = args.getOperationResult();
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("保存失败,找不到操作行id", "AbstractVoucherVolumeBillPlugin_11", "eafc-collect", new Object[0]));
                    return;
                }
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "AbstractVoucherVolumeBillPlugin_12", "eafc-collect", new Object[0]));
                this.getView().close();

            }
        }
    }

    /**
     * 创建新数据后事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        IFormView listView = getView().getParentView();
        String inputType = (String) params.getCustomParam(PARAMS_INPUTTYPE);
        // 将默认值设置进去.
        setDefaultValue();
        if ("eafc_voucher_volume_select_list".equals(inputType)) {
            initInfoValueByParent();
        } else if ("eafc_voucher_volume_select_add".equals(inputType)) {
            //案卷信息和档案盒信息都要 设置值.
            initInfoValueByParent();
            initAddInfoByParent();
        }
    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        e.getRowDataEntities();


    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();

    }

    /**
     * 设置会计期间
     */
    protected void setPeriod() {
        Date yearDate = (Date) this.getModel().getValue("eafc_year");
        String monthStr = (String) this.getModel().getValue("eafc_month");
        if (yearDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择年度", "AbstractVoucherVolumeBillPlugin_13", "eafc-collect", new Object[0]));
            return;
        }
        Date period = VolumeUtil.getPeriodByYearAndMonth(yearDate, monthStr);
        this.getModel().setValue("eafc_eafc_period", period);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();

        // Restricts the business picker to businesses whose category matches
        // eafc_eafc_basedatafield. With that field empty, the picker is not restricted.
        if ("eafc_eafc_business".equals(key)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("eafc_eafc_basedatafield");
            if (basedatafield != null) {
                evt.getCustomQFilters().add(new QFilter("eafc_category.id", "=", basedatafield.getPkValue()));
            }
        }


    }

    @Override
    public void cellClick(CellClickEvent evt) {
        evt.getFieldKey();
        evt.getRow();
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        evt.getFieldKey();
        evt.getRow();
    }

    /**
     * 属性值改变后事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();

        // A change to any of these fields can change the book number. The list names eafc_org,
        // while updateBookNum reads eafc_arcorg.
        List<String> bookChangePropertys = Arrays.asList("eafc_org", "eafc_eafc_book_type", "eafc_eafc_business", "eafc_year",
                "eafc_month");

        if (bookChangePropertys.contains(propertyName)) {
            updateBookNum();
        }

    }

    /**
     * 更新当前册号字段
     */
    protected void updateBookNum() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        if (org == null || bookType == null || businessType == null) {
            return;
        }
        String busNum = businessType.getString("number");
        // The cycle field depends on the business number: BNB uses eafc_halfyear, JB uses
        // eafc_quarter, and every other business uses eafc_month.
        String cycleKey = "eafc_month";
        if ("BNB".equals(busNum)) {
            cycleKey = "eafc_halfyear";
        } else if ("JB".equals(busNum)) {
            cycleKey = "eafc_quarter";
        }
        Date yearDate = (Date) this.getModel().getValue("eafc_year");
        String cycleVal = (String) this.getModel().getValue(cycleKey);
        if (yearDate == null || StringUtil.isBlank(cycleVal)) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(yearDate);
        //更新册号
        CategoryScheme schemeCache = getCategorySchemeCache();
        if (schemeCache != null) {
            CategorySchemeRow schemeRow = schemeCache.getCategorySchemeRowByBusId(businessType.getLong("id"));
            if (schemeRow != null) {
                // The book number is derived from the year date and the cycle value, scoped to
                // this page id.
                SchemeBookDto bookDto = schemeRow.getBookNum(yearDate, cycleVal, this.getView().getPageId());
                this.getModel().setValue("eafc_book_total", bookDto.getBookTotal());
                this.getModel().setValue("eafc_book", bookDto.getBookNum());
            }
        }
    }

    /**
     * Returns the default scheme for the model's arc org and book type, or null when org, business
     * or book type is missing. Each call builds a new CategoryManagerHelper; this method keeps no
     * copy of the result.
     */
    private CategoryScheme getCategorySchemeCache() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        if (org == null || businessType == null || bookType == null) {
            return null;
        }
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
        return managerHelper.defaultScheme();
    }

    /**
     * 设置一些默认值
     */
    protected void setDefaultValue() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        Object scanVolume = parameter.getCustomParam("scanVolume");
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        Long firstParamId = (Long) paramIds.get(0);
        DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId("eafc_base_bill", firstParamId);

        DynamicObject arcOrg = inputBaseBill.getDynamicObject("eafc_arcorg");
        DynamicObject org = inputBaseBill.getDynamicObject("org");
        this.getModel().setValue("eafc_arcorg", arcOrg);
        this.getModel().setValue("eafc_eafc_book_type", inputBaseBill.getDynamicObject("eafc_book_type"));
        // When the file has no org, the current request's org is loaded from bos_org instead.
        if (org == null) {
            long orgId = RequestContext.get().getOrgId();
            org = QueryUtil.getDynamicObjectOrId("bos_org", orgId);
            this.getModel().setValue("eafc_org", org);
        } else {
            this.getModel().setValue("eafc_org", org);
        }
        // Scan mode sets volume mode VAR_3; any other opening sets VAR_2.
        if(StringUtil.isNotEmpty(scanVolume)){
            this.getModel().setValue("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_3.getValue());
        }else{
            this.getModel().setValue("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_2.getValue());

        }

        setBoxInfo(paramIds);

    }

    /**
     * Hook for subclasses to fill box fields from the selected file ids. By default it does
     * nothing.
     */
    public void setBoxInfo(JSONArray paramIds) {
    }

    /**
     * Copies encrypt type, storage period and open-log values from the default scheme's category
     * for the given business id. It needs arc org and book type set, a default scheme, and a
     * category for busId, because none of these is null-checked.
     */
    protected void setValueByCategoryManager(Long busId) {
        DynamicObject eafcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        DynamicObject eafcBookType = (DynamicObject)this.getModel().getValue("eafc_eafc_book_type");
        DynamicObject eafcBusiness = (DynamicObject)this.getModel().getValue("eafc_eafc_business");
        CategoryManagerHelper helper = new CategoryManagerHelper(eafcOrg.getLong("id"),eafcBookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        DynamicObject categoryObj = categoryScheme.getCategoryDyObjByBusId(busId);
        this.getModel().setValue("eafc_eafc_encrypt_type",categoryObj.getString("eafc_encrypt_type"));
        this.getModel().setValue("eafc_eafc_storage_period",categoryObj.getString("eafc_storage_period"));
        this.getModel().setValue("eafc_eafc_open_log",categoryObj.getString("eafc_open_log"));



    }

    /**
     * Passed to the organise dialog as PARAMS_INPUT_FORMTYPE.
     */
    protected abstract String getInputFormType();

    /**
     * 获取子类需要实现的监听按钮
     *
     * @return
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList();
    }

    /**
     * 扫码组卷后清除扫描页标识、刷新序号并同步实物状态
     *
     * @param volumeIds 案卷
     */
    private void saveBox(List<Object> volumeIds) {
        String billEntity = "eafc_volume";
        String fileName = "eafc_volume_name";
        String periodPropName = "eafc_eafc_period";
        Object[] entityIds = volumeIds.toArray();

        // Ids chosen on the invoice page, read from the form parameters.
        JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");//发票选中数据的内码
        DynamicObject[] volumes = BusinessDataServiceHelper.load(entityIds, EntityMetadataCache.getDataEntityType(billEntity));
        // Collects the names of loaded volumes whose eafc_box value is not 0.
        List<Object> validateResult = Arrays.stream(volumes).filter(item -> 0L != item.getLong("eafc_box")).map(item -> item.get(fileName)).collect(Collectors.toList());

        JSONArray selectScanIdArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("selectScanIds");//扫码选中数据的内码
        if (selectScanIdArr != null && !selectScanIdArr.isEmpty()) {
            Long[] selectScanIds = selectScanIdArr.toJavaList(Long.class).toArray(new Long[0]);
            if (StringUtil.isNotEmpty(selectScanIds)) {
                DynamicObject[] scanVoucher = BusinessDataServiceHelper.load(selectScanIds, EntityMetadataCache.getDataEntityType("eafc_scan_voucher"));
                // The page id is read from the first scan record before the loop blanks it;
                // refreshSerialNo later renumbers that page.
                String scanPageId = scanVoucher[0].getString("eafc_page_id");
                List<DynamicObject> voucherList = new ArrayList<>();
                List<DynamicObject> billList = new ArrayList<>();
                for (DynamicObject sc : scanVoucher) {
                    sc.set("eafc_page_id", "");
                    // A record with a bill id updates the bill. A record without a bill id but
                    // with a voucher id updates the voucher. The bill id takes precedence when
                    // both are set.
                    if (StringUtil.isEmpty((Object) sc.getString("eafc_billid")) && StringUtil.isNotEmpty(Long.valueOf(sc.getLong("eafc_voucher_id")))) {
                        DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "eafc_entity_status", new QFilter[]{new QFilter("id", "=", sc.getLong("eafc_voucher_id"))});
                        voucher.set("eafc_entity_status", "2");
                        log.info("扫码组卷;set eafc_entity_status:2,billId:{}", voucher.getString("id"));
                        voucherList.add(voucher);
                    } else if (StringUtil.isNotEmpty((Object) sc.getString("eafc_billid"))) {
                        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "eafc_entity_status", new QFilter[]{new QFilter("id", "=", sc.getLong("eafc_billid"))});
                        bill.set("eafc_entity_status", "2");
                        log.info("扫码组卷;set eafc_entity_status:2,billId:{}", bill.getString("id"));
                        billList.add(bill);
                    }
                }
                // The blanked page ids are saved before renumbering, so the released records no
                // longer match the page query and drop out of the new numbering.
                SaveServiceHelper.update(scanVoucher);
                refreshSerialNo(scanPageId);
                if (!CollectionUtils.isEmpty(voucherList)) {
                    VolumeUtil.syncBaseBillData(voucherList.toArray(new DynamicObject[0]));
                }
                if (!CollectionUtils.isEmpty(billList)) {
                    VolumeUtil.syncBaseBillData(billList.toArray(new DynamicObject[0]));
                }

            }
        }

    }

    /**
     * 刷新电子凭证序号
     */
    private void refreshSerialNo(String pageId) {
        // Renumbers the scan records still on the page from 1 upward, in ascending
        // eafc_time_millis order. An AtomicInteger serves as the counter because a lambda cannot
        // change a local int. Example: millis 300, 100 and 200 receive serial numbers 3, 1 and 2.
        DynamicObject[] scanVoucher = BusinessDataServiceHelper.load("eafc_scan_voucher", "eafc_volume_serial_no,eafc_time_millis", new QFilter[]{new QFilter("eafc_page_id", "=", pageId)});
        if (scanVoucher.length == 0) {
            SaveServiceHelper.update(scanVoucher);
            return;
        }
        AtomicInteger index = new AtomicInteger(1);
        Arrays.stream(scanVoucher).sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis"))).forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
        SaveServiceHelper.update(scanVoucher);
    }


}
