/*
 * Builds a storage box for archive records picked elsewhere: volumes, base bills with their
 * invoices, or vouchers, chosen by the boxAddType show parameter. When the form opens it loads the
 * picked records and fills the box name, organization, business, year, month and box number from
 * the first one. Save is cancelled when nothing is picked, and for volumes when they span more
 * than one month. After a successful save the records are put into the new box and given box
 * serial numbers, boxing logs are written, the parent view is told, and the form closes. The page
 * cache key result set to "1" lets the form close without the unsaved-data prompt, and boxVolumeId
 * lets the box number be rebuilt after a book type or organization change.
 */
package kd.eafc.collect.formplugin.box;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.servicehelper.PaperDocLogSaveHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;

/**
 * Each hook reads the picked ids from the form's show parameters, not from the model, so the
 * caller must pass boxAddType, the matching id array and, for saving, method.
 */
public class VoucherBoxFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Operation key checked in beforeDoOperation and afterDoOperation; any other operation passes
     * through both hooks unchanged.
     */
    private static final String OPERATE_SAVE = "save";
    @Override
    public void afterCreateNewData(EventObject e) {
        // One generator builds both the default box name and the default box number below.
        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
        super.afterCreateNewData(e);
        // volume reads volumeIds, baseBill reads baseBillIds and falls back to invoiceIds, and
        // voucher reads voucherIds; any other value leaves the new box empty.
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        String billEntity = "";
        List<DynamicObject> billObjs = new ArrayList<>();
        JSONArray entityIds;
        if ("volume".equals(boxAddType)) {
            billEntity = "eafc_volume";
            String billName = "eafc_volume_name";
            entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeIds");
            // volumeIds must name at least one existing volume, because the first record is read
            // straight away for the box name.
            billObjs = QueryUtil.loadDynamicObjectListById(billEntity, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode", entityIds);
            this.getModel().setValue("eafc_box_name", billObjs.get(0).getString(billName));
        } else if ("baseBill".equals(boxAddType)) {
            billEntity = "eafc_base_bill";
            String billName = "eafc_file_sign";
            entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            billObjs = QueryUtil.loadDynamicObjectListById(billEntity, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", entityIds);
            // With no base bill ids the branch switches to invoices, so billEntity becomes
            // eafc_invoice and the field copy further down takes the invoice case.
            if (CollectionUtils.isEmpty(entityIds)) {//增加选项票装盒的情况
                billEntity = "eafc_invoice";
                entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
                billObjs = QueryUtil.loadDynamicObjectListById(billEntity, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum", entityIds);
            }
            this.getModel().setValue("eafc_box_name", arcMetaGen.generateArchiveBoxName(this.getModel().getDataEntity(),billObjs.get(0)));
        }else if ("voucher".equals(boxAddType)){//凭证装盒
            billEntity = "eafc_voucher";
            entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("voucherIds");
            // Vouchers load every field of the entity, and the name is set only when at least one
            // voucher came back.
            billObjs = QueryUtil.loadDynamicObjectListById(billEntity, EafcUtil.getAllFieldSql(billEntity, new String[0]), entityIds);
            if(!billObjs.isEmpty()) {
                //默认名称数据取第一张凭证信息
                this.getModel().setValue("eafc_box_name", arcMetaGen.generateArchiveBoxName(this.getModel().getDataEntity(),billObjs.get(0)));
            }
        }else {
            return;
        }

        // An empty or missing id array, including an empty invoiceIds after the fallback, stops
        // the prefill here.
        if(CollectionUtils.isEmpty(entityIds)){
            return;
        }
        //取第一条档案信息
        JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
        // If the main load found nothing, invoices named by invoiceIds are tried, loading only
        // eafc_file_sign.
        if(billObjs.isEmpty() && invoiceIds != null && !invoiceIds.isEmpty()){
            billObjs = QueryUtil.getDynamicObjectListById("eafc_invoice","eafc_file_sign",invoiceIds);
        }
        // With no records at all, a tip is shown and no further defaults are set.
        if(billObjs.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("案卷不存在!","VoucherBoxFormPlugin_0","eafc-collect",new Object[0]));
            return;
        }
        DynamicObject billObj = billObjs.get(0);
        DynamicObject firstVolume = null;
        // Organization is copied for every type. The other fields depend on the entity because
        // they are stored under different names: business is eafc_eafc_business on volumes but
        // eafc_business elsewhere, and year comes from eafc_year, eafc_arc_year or eafc_period.
        this.getModel().setValue("eafc_arcorg", billObj.getDynamicObject("eafc_arcorg"));
        if("eafc_volume".equals(billEntity)){//卷内单据处理
            this.getModel().setValue("eafc_business", billObj.getDynamicObject("eafc_eafc_business"));
            this.getModel().setValue("eafc_year", billObj.getDate("eafc_year"));
            this.getModel().setValue("eafc_month", billObj.getString("eafc_month"));
            firstVolume = billObj;
            // Only the first volume's id is kept, as a string, so that reGenerateBoxNum can reload
            // it later without the show parameters.
            this.getPageCache().put("boxVolumeId",billObj.get("id").toString());
        }else if("eafc_base_bill".equals(billEntity)){//作业单据处理
            this.getModel().setValue("eafc_business", billObj.getDynamicObject("eafc_business"));
            this.getModel().setValue("eafc_year", billObj.getDate("eafc_arc_year"));
            this.getModel().setValue("eafc_month", billObj.getString("eafc_arc_month"));
        }else if("eafc_invoice".equals(billEntity)){//票表单据处理
            this.getModel().setValue("eafc_business", billObj.getDynamicObject("eafc_business"));
        }else if("eafc_voucher".equals(billEntity)){//凭证装盒，默认带入第一条凭证的业务类型，年份（会计期间）
            this.getModel().setValue("eafc_business", billObj.getDynamicObject("eafc_business"));
            this.getModel().setValue("eafc_year", billObj.getDate("eafc_period"));
        }
        DynamicObject firstBill = billObjs.get(0);
        // The box number is generated last, after the model fields above are set, so the data
        // entity passed to the generator already holds them.
        this.getModel().setValue("eafc_box_num",arcMetaGen.generateArchiveBoxNum(this.getModel().getDataEntity(),billObjs.get(0)));
    }

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This hook runs for every operation, but only save is checked.
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey =  operate.getOperateKey();
        if (OPERATE_SAVE.equals(operationKey)) {
            String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
            String billEntity = "";
            String fileName;
            JSONArray entityIds;
            String periodPropName;
            // fileName and periodPropName are picked per type, and periodPropName is used only in
            // the volume month check.
            if ("volume".equals(boxAddType)) {
                billEntity = "eafc_volume";
                fileName = "eafc_volume_name";
                entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeIds");
                periodPropName = "eafc_eafc_period";
            } else if ("baseBill".equals(boxAddType)) {
                billEntity = "eafc_base_bill";
                fileName = "eafc_file_sign";
                entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("baseBillIds");
                periodPropName = "eafc_period";
            }else if ("voucher".equals(boxAddType)){
                billEntity = "eafc_voucher";
                fileName = "eafc_voucher_type";
                entityIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("voucherIds");
                periodPropName = "eafc_period";
            } else {
                return;
            }
            //id为空时取消操作
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            // For types other than voucher, invoice ids stand in when the main array is empty, so
            // a box holding only invoices still passes the empty check.
            if(!"voucher".equals(boxAddType) && CollectionUtils.isEmpty(entityIds) && invoiceIds != null && !invoiceIds.isEmpty()){
                entityIds = invoiceIds;
            }
            // With nothing to box, the save is cancelled without a message.
            if(CollectionUtils.isEmpty(entityIds)) {
                args.setCancel(true);
                return;
            }
            DynamicObject[] volumes = BusinessDataServiceHelper.load(entityIds.toArray(), EntityMetadataCache.getDataEntityType(billEntity));
            // Invoices are added to the loaded array so that the array covers every picked item.
            if(!"voucher".equals(boxAddType) && invoiceIds != null){//增加票表单据
                DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
                if(invoices != null && invoices.length > 0) {
                    volumes = ArrayUtils.addAll(volumes,invoices);
                }
            }
            List<Object> validateResult = Arrays.stream(volumes).filter(item -> 0L != item.getLong("eafc_box")).map(item -> item.get(fileName)).collect(Collectors.toList());
            // 案卷校验，装入盒中的案卷会计期间必须一致
            if("volume".equals(boxAddType)) {
                // The grouping key is the period formatted as yyyyMM. Two volumes from the same
                // month give one key and the save goes on; volumes from two different months give
                // two keys, so the save is cancelled. Base bills and vouchers are not checked.
                Map<String, List<DynamicObject>> map = Arrays.stream(volumes).collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate(periodPropName), "yyyyMM")));
                if (map.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持跨月装盒，请选择属期一致的数据", "VoucherBoxFormPlugin_1", "eafc-collect",new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing is blocked until result is "1". confirmCallBack sets it on Yes and
        // afterSaveOperation sets it after boxing, and both then close again, which passes this
        // check.
        if (!"1".equals(this.getPageCache().get("result"))) {
            // The callback id exit_confirm_back is what confirmCallBack matches.
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的数据","VoucherBoxFormPlugin_2","eafc-collect",new Object[0]).concat(ResManager.loadKDString("，是否确认退出","VoucherBoxFormPlugin_3","eafc-collect",new Object[0])), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_confirm_back", this));
            e.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(OPERATE_SAVE.equals(operateKey)){
            // Only save is followed up here; the result is handed over even when it failed, and
            // afterSaveOperation checks it.
            afterSaveOperation(afterDoOperationEventArgs.getOperationResult());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void afterSaveOperation(OperationResult result){
        List<Object> successPkIds = result.getSuccessPkIds();
        // A failed save, or one with no primary keys, leaves the records out of any box and the
        // form open.
        if (!result.isSuccess() || CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        // The first successful primary key is taken as the new box id; setSerialNo parses it as a
        // long, so it must be numeric.
        Object boxPkValue = successPkIds.get(0);
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        // method is read with toString, so it must be present for every successful save. "new" and
        // "specified" decide how serial numbers are given.
        String method = this.getView().getFormShowParameter().getCustomParam("method").toString();
        if("volume".equals(boxAddType)){
            JSONArray volumeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeIds");
            // Records go into the box before they are numbered, because setSerialNo counts what
            // the box already holds, these records included.
            boxService.loadVolumeIntoBox(boxPkValue, volumeIds.toArray());
            //装箱更新案卷序号
            updateFileBoxSerialNo(volumeIds,boxPkValue,method,boxAddType);
            PaperDocLogSaveHelper.batchSaveLogByIds(boxPkValue, OrganizationWayEnum.BOXING,volumeIds.toArray(),"eafc_volume");

            // volumeRelationBillIds must also be passed for volume boxes. These bills are numbered
            // as baseBill, so their serial numbers go on the eafc_bill_box link rows.
            JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("volumeRelationBillIds");
            // The third argument is true only where invoice ids are passed, and the fourth carries
            // the scan flag, so the related bills go in as non-invoice and non-scan.
            boxService.loadFileIntoBox(boxPkValue, billIds.toArray(),false,false);
            //装箱更新案卷序号
            updateFileBoxSerialNo(billIds,boxPkValue,method,"baseBill");
            PaperDocLogSaveHelper.batchSaveLogByIds(boxPkValue, OrganizationWayEnum.BOXING,billIds.toArray(), "eafc_base_bill");
        } else if("baseBill".equals(boxAddType)){
            Boolean scanFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("isScan");
            // isScan defaults to false when the parameter is absent.
            boolean isScan = scanFlag != null ? scanFlag : false;
            JSONArray volumeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            // Base bills and invoices each run only when their array is non-empty, and both go
            // into the same box.
            if(volumeIds != null && !volumeIds.isEmpty()) {
                boxService.loadFileIntoBox(boxPkValue, volumeIds.toArray(), false, isScan);
                //装箱更新案卷序号
                updateFileBoxSerialNo(volumeIds, boxPkValue, method, boxAddType);
                PaperDocLogSaveHelper.batchSaveLogByIds(boxPkValue, OrganizationWayEnum.BOXING,volumeIds.toArray(), "eafc_base_bill");
            }
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            if(invoiceIds != null && !invoiceIds.isEmpty()) {
                boxService.loadFileIntoBox(boxPkValue, invoiceIds.toArray(), true, isScan);
                //装箱更新案卷序号
                updateFileBoxSerialNo(invoiceIds, boxPkValue, method, boxAddType);
                PaperDocLogSaveHelper.batchSaveLogByIds(boxPkValue, OrganizationWayEnum.BOXING,invoiceIds.toArray(), "eafc_invoice");
            }
        }else if("voucher".equals(boxAddType)){
            Boolean scanFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("isScan");
            boolean isScan = scanFlag != null ? scanFlag : false;
            JSONArray voucherIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("voucherIds");
            if(voucherIds != null && !voucherIds.isEmpty()) {
                // Vouchers are loaded and numbered, but this branch writes no boxing log.
                boxService.loadVoucherIntoBox(boxPkValue, voucherIds.toArray(), isScan);
                updateFileBoxSerialNo(voucherIds,boxPkValue,method,boxAddType);
            }
        }else {
            return;
        }
        // On success the parent shows the message and receives the form actions; result is then
        // marked before close so beforeClosed lets the close go through.
        IFormView parentView = this.getView().getParentView();
        parentView.showSuccessNotification(ResManager.loadKDString("装盒成功","VoucherBoxFormPlugin_4","eafc-collect",new Object[0]));
        this.getView().sendFormAction(parentView);
        this.getPageCache().put("result", "1");
        this.getView().close();
    }

    private void updateFileBoxSerialNo(JSONArray billIds,Object boxPkValue,String method,String boxAddType){
        VoucherVolumeBoxServiceImpl boxService = new VoucherVolumeBoxServiceImpl();
        // "new" orders the ids with sortInBox before numbering, and "specified" passes them as
        // given; any other method value skips numbering.
        if("new".equals(method)) {
            //先排序
            Object[] sortBillIds = boxService.sortInBox(billIds.toArray(), boxAddType);
            setSerialNo(sortBillIds, boxPkValue, method, boxAddType);
        }else if("specified".equals(method)){
            setSerialNo(billIds.toArray(new Object[0]), boxPkValue, method, boxAddType);
        }
    }

    /**
     * Gives box serial numbers to one batch of records that is already in the box.
     */
    private void setSerialNo(Object[] billIds,Object boxPkValue,String method,String boxAddType){
        String entityType = "";
        List<QFilter> qFilters = new ArrayList<>();
        // Volumes and vouchers are numbered on their own rows. Anything else, such as base bills
        // and invoices, is numbered on the eafc_bill_box link rows for these bill ids and this
        // box.
        if ("volume".equals(boxAddType)) {
            entityType = "eafc_volume";
            qFilters.add(new QFilter("id", "in", billIds));
        } else if ("voucher".equals(boxAddType)) {
            entityType = "eafc_voucher";
            qFilters.add(new QFilter("id", "in", billIds));
        } else {
            entityType = "eafc_bill_box";
            qFilters.add(new QFilter("eafc_billid", "in", billIds));
            qFilters.add(new QFilter("eafc_boxid","=",Long.parseLong(boxPkValue.toString())));

        }
        // Loads the batch's rows with all fields so that the save below writes them back whole.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(entityType, EafcUtil.getAllFieldSql(entityType, new String[0]), qFilters.toArray(new QFilter[0]));
        //指定盒 序号从盒中已有数量之后开始
        // numbers follow what the box held before these items (the box's links count them once loaded)
        QFilter qFilter = new QFilter("eafc_bill_box".equals(entityType) ? "eafc_boxid" : "eafc_box", "=", Long.parseLong(boxPkValue.toString()));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityType, "id,eafc_box_serialno", qFilter.toArray());
        // Example: a box that held 5 items gets 3 more, so bills has 8 rows and baseBills has 3;
        // index = 8 - 3 + 1 = 6, and the new rows get 6, 7 and 8. For an empty box that gets 3
        // items, index = 3 - 3 + 1 = 1.
        int index = bills.length - baseBills.length + 1;
        // Numbers follow fpy_box_serial in ascending order, not the order of billIds passed in.
        List<DynamicObject> sortedList = Arrays.stream(baseBills).sorted(Comparator.comparing(item -> item.getLong("fpy_box_serial"))).collect(Collectors.toList());
        for (DynamicObject baseBill : sortedList) {
            baseBill.set("eafc_box_serialno", index++);
        }
        // All renumbered rows of the batch are saved in one call.
        SaveServiceHelper.save(baseBills);
    }

    /**
     * 退出确认框回调
     * @param messageBoxClosedEvent 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("exit_confirm_back".equals(messageBoxClosedEvent.getCallBackId())){
            //确认退出
            String resultValue = messageBoxClosedEvent.getResultValue();
            // Any answer other than Yes leaves the form open and result unchanged, so the next
            // close prompts again.
            if("Yes".equals(resultValue)){
                this.getPageCache().put("result", "1");
                this.getView().close();
            }
        }
    }

    /**
     * 属性值更新事件
     * @param e 入参
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any other property change goes only to the base class.
        String key = e.getProperty().getName();
        //档案类型或档案组织改变后刷新盒号默认值
        if("eafc_book_type".equals(key) || "eafc_arcorg".equals(key)){
            reGenerateBoxNum();
        }
    }

    /**
     * 重新刷新盒号
     */
    public void reGenerateBoxNum(){
        // Volume boxes need the first volume, reloaded from the id cached when the form opened. If
        // no id is cached or the volume is gone, the box number stays as it is.
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        DynamicObject firstVolume = null;
        if("volume".equals(boxAddType)) {
            String id = this.getPageCache().get("boxVolumeId");
            if(id == null){
                return;
            }
            firstVolume = BusinessDataServiceHelper.loadSingle(id, "eafc_volume");
            if(firstVolume == null){
                return;
            }
        }
        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
        // For types other than volume, null is passed as the reference record, so the number is
        // built from the data entity alone.
        this.getModel().setValue("eafc_box_num",arcMetaGen.generateArchiveBoxNum(this.getModel().getDataEntity(),firstVolume));
    }
}
