/*
 * Fills, validates and locks the archive classification and sort edit forms, branching on the
 * view's entity id, with eafc_invoice_sort handled as eafc_invoice. For new records it copies
 * storage rules from the default category scheme's business type; for invoices it also copies
 * recognized invoice fields and the invoice file into the attachment panel. Attachment panel items
 * and eafc_entryfile rows are linked by panel uid equal to eafc_code, so names edited in the panel
 * are copied onto the entry rows at bind time, after each save and before close. Save is validated
 * only for records whose source system is the manual label. After a successful save it splits
 * removed records out of their volume, logs an upload behavior, starts inspection and then
 * recomputes which controls are locked.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.RandomUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * No abstract methods are declared here; concrete forms differ only through the entity id that
 * every branch below checks.
 */
public abstract class AbstractSortEditFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Shared temp-file cache that hosts invoice files pulled in for the attachment panel; static,
     * so every form instance uses the same handle.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment file service used to read invoice files whose download url is a storage path
     * rather than an http address.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    private static final Log LOGGER = LogFactory.getLog(AbstractSortEditFormPlugin.class);


    /**
     * The invoice id arrives in the pkValue custom parameter and is written into "id", so the form
     * edits that invoice instead of getting a new key. The business type is the first
     * BusinessTypeConfig entry whose form id equals the normalized entity id, and a missing match
     * throws KDBizException. Storage period, encrypt type, open-log flag, business and category
     * are copied only when the scheme has a management standard for that business type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityId = this.getView().getEntityId();
        // Both invoice ids collapse to eafc_invoice, so a form opened as eafc_invoice_sort
        // searches the config for form id eafc_invoice and takes the invoice branch below.
        if ("eafc_invoice_sort".equals(entityId) || "eafc_invoice".equals(entityId)) {
            entityId = "eafc_invoice";
            this.getModel().setValue("id", this.getView().getFormShowParameter().getCustomParam("pkValue"));
        }
        // Copied into a final local so the filter lambda can capture it, since entityId is
        // reassigned above.
        final String finalEntityId = entityId;
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        BusinessTypeConfig config = new BusinessTypeConfig();
        Optional<BusinessTypeDto> firstBusinessDtoOpt = config.getBusinessDtoList().stream().filter(item ->
                finalEntityId.equals(item.getFormId())).findFirst();
        if(!firstBusinessDtoOpt.isPresent()){
            throw new KDBizException(
                    ResManager.loadKDString("找不到分类对应的布局,请检查分类设置的维护是否正确","AbstractSortEditFormPlugin_0","eafc-collect"));
        }
        BusinessTypeDto businessTypeDto = firstBusinessDtoOpt.get();
        // The DTO keeps the business type id as a string; it is parsed to long for both the scheme
        // lookup and the query, so a non-numeric id throws NumberFormatException here.
        ManagementStandard managerStandard = categoryScheme.getManagementStandard(Long.parseLong(businessTypeDto.getId()));
        // Loaded with its eafc_category so the category can be written to eafc_basedatafield
        // alongside the business itself.
        DynamicObject business = BusinessDataServiceHelper.loadSingle("eafc_business_type",
                "id,number,name,eafc_category", new QFilter[]{new QFilter("id", "=", Long.parseLong(businessTypeDto.getId()))});
        if ("eafc_invoice".equals(finalEntityId)) {
            // Setting the manual source label matters later: beforeDoOperation runs its save
            // checks only when eafc_source_system equals this label, and the lock logic leaves
            // manual records editable.
            this.getModel().setValue("eafc_source_system", ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect"));
            // New records start with data status VAR_12 and the signed-in user as the responsible
            // user.
            this.getModel().setValue("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            this.getModel().setValue("eafc_duty_user", RequestContext.get().getUserName());
            if (managerStandard != null) {
                this.getModel().setValue("eafc_storage_period", managerStandard.getStoragePeriod());
                this.getModel().setValue("eafc_encrypt_type", managerStandard.getEncryptType());
                this.getModel().setValue("eafc_open_log", managerStandard.getOpenLog());
                this.getModel().setValue("eafc_business", business);
                this.getModel().setValue("eafc_basedatafield", business.getDynamicObject("eafc_category"));
            }
            // Invoice content and its file come from the recognition service, not from entry rows.
            initInvoiceData();
        } else {
            // Non-invoice records start with an empty file entry and a fresh unique id, then get
            // the same defaults as the invoice branch.
            this.getModel().getEntryEntity("eafc_entryfile").clear();
            this.getModel().setValue("eafc_uniqueid", UUID.randomUuid());
            this.getModel().setValue("eafc_source_system", ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect"));
            this.getModel().setValue("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            this.getModel().setValue("eafc_duty_user", RequestContext.get().getUserName());
            if (managerStandard != null) {
                this.getModel().setValue("eafc_storage_period", managerStandard.getStoragePeriod());
                this.getModel().setValue("eafc_encrypt_type", managerStandard.getEncryptType());
                this.getModel().setValue("eafc_open_log", managerStandard.getOpenLog());
                this.getModel().setValue("eafc_business", business);
                this.getModel().setValue("eafc_basedatafield", business.getDynamicObject("eafc_category"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Acts only on the save operation.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        args.getSource();
        // The cast requires a Long primary key; a record never saved reports 0 here.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if ("save".equals(operate.getOperateKey())) {
            String sourceSystem = this.getModel().getDataEntity().getString("eafc_source_system");
            String entityId = this.getView().getEntityId();
            // 当实体为银行回单时需要回写eafc_tradedate_date的数据到eafc_tradedate的文本字段上
            if ("eafc_bank_receipt".equals(entityId)) {
                // Writes the date field back into the text field on every save, whatever the
                // source; updateTradeDate does the reverse when a saved record is shown.
                this.getModel().getDataEntity().set("eafc_tradedate",
                        DateUtils.format(this.getModel().getDataEntity().getDate("eafc_tradedate_date")));
            }
            // Records from any other source skip the removal, duplicate and sign-status steps
            // below.
            if (!ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect").equals(sourceSystem)) {
                return;
            }
            // A record marked as removed must carry a reason; both null and empty text cancel the
            // save.
            boolean removeSymbol = (boolean) this.getModel().getValue("eafc_remove_symbol");
            if (removeSymbol
                    && (this.getModel().getValue("eafc_remove_reason") == null
                    || StringUtils.isEmpty((String) this.getModel().getValue("eafc_remove_reason")))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("移除原因不能为空","AbstractSortEditFormPlugin_2","eafc-collect"));
                return;
            }
            /*（获取组织和账簿类型，check数据重复）
                校验规则：当前组织在该账簿类型下已经存在相同的文件编码，则提示当前组织和账簿类型下存在相同的文件编码
            （排除自身）*/
            if (pkValue.longValue() == 0 && (entityId.equals("eafc_invoice_sort") || entityId.equals("eafc_invoice"))) {
                pkValue = (Long) this.getModel().getValue("id");
            }
            DynamicObject arcorg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
            String fileCode = (String) this.getModel().getValue("eafc_file_code");
            String fileSign = (String) this.getModel().getValue("eafc_file_sign");
            // The file-code check runs only when a code is entered; org and book type then have to
            // be filled, since their pk values are read directly.
            if (StringUtils.isNotEmpty(fileCode)) {
                boolean isExist = false;
                // Two records clash when they share org, book type, file code and file sign within
                // the same entity.
                QFilter filter = new QFilter("eafc_arcorg", "=", arcorg.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_file_code", "=", fileCode)
                        .and("eafc_file_sign", "=", fileSign);
                DynamicObjectCollection query = QueryServiceHelper.query(this.getView().getEntityId(), "id", filter.toArray());
                if (query != null && !query.isEmpty()) {
                    for (DynamicObject queryObj : query) {
                        // Rows with the current key are the record itself; editing record 100
                        // passes when the query returns only 100, but a result of 100 and 205
                        // cancels the save.
                        if (queryObj != null && !pkValue.equals(queryObj.getLong("id"))) {
                            isExist = true;
                            break;
                        }
                    }
                }
                if (isExist) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织和账簿类型下存在相同的文件编码","AbstractSortEditFormPlugin_3","eafc-collect"));
                    return;
                }
            }
            DynamicObject billObj = this.getModel().getDataEntity();
            // Business-level duplicate detection is delegated to ArchiveUtil with the current
            // entity and its key.
            boolean repeatFlag = ArchiveUtil.checkBusinessRepeat(this.getModel().getDataEntity(), this.getModel().getDataEntity().getPkValue());
            if (repeatFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在重复数据，不能新增","AbstractSortEditFormPlugin_4","eafc-collect"));
                args.setCancel(true);
            }
            // Sign status follows entity status: VAR_1 maps to sign status VAR_2, and any other
            // value, null included, maps to VAR_1.
            String entityStatus = billObj.getString("eafc_entity_status");
            if (ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect").equals(sourceSystem)) {
                if (EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(entityStatus)) {
                    this.getModel().getDataEntity().set("eafc_sign_status", EafcBaseBillConstant.SignStatus.VAR_2.getValue());
                } else {
                    this.getModel().getDataEntity().set("eafc_sign_status", EafcBaseBillConstant.SignStatus.VAR_1.getValue());
                }
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The general org field is read-only on every form using this plugin.
        this.getView().setEnable(false, new String[]{"eafc_general_org"});
        // 在绑定时将分录中的文件名重置为附件面板中的文件名
        this.resetFileName();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both steps below read loaded data, so they run after binding; updateTradeDate may also
        // write a model value.
        super.afterBindData(e);
        // 设置控件的可用性
        updateControlEnable();
        // 更新银行回单的交易日期到eafc_tradedate_date字段
        this.updateTradeDate();
    }

    /**
     * 更新银行回单交易日期字段：将文本格式化为日期类型
     *
     */
    private void updateTradeDate() {
        // Fills eafc_tradedate_date from the text only for saved bank receipts whose text is
        // non-empty and whose date is still empty, so an existing date is never overwritten.
        String entityId = this.getView().getEntityId();
        // 当实体为银行回单时需要将eafc_tradedate文本字段的数据回写到eafc_tradedate_date上
        if ("eafc_bank_receipt".equals(entityId)) {
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || pkValue == 0) {
                return;
            }
            String tradeDateStr = this.getModel().getDataEntity().getString("eafc_tradedate");
            if (StringUtils.isEmpty(tradeDateStr)) {
                return;
            }
            Date date = this.getModel().getDataEntity().getDate("eafc_tradedate_date");
            if (date != null) {
                return;
            }
            // 只有eafc_tradedate_date没有设置的情况，使用eafc_tradedate文本字段的值格式化为date日期
            Date tradeDate = DateUtils.getTradeDate(tradeDateStr);
            // When DateUtils cannot parse the text, the raw text is shown in the tip and the date
            // field stays empty.
            if (tradeDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("无法格式化日期","AbstractSortEditFormPlugin_5","eafc-collect") + tradeDateStr +
                        ResManager.loadKDString("，请联系管理员配置该日期格式。","AbstractSortEditFormPlugin_6","eafc-collect"));
            } else {
                this.getModel().setValue("eafc_tradedate_date", tradeDate);
            }
        }
    }

    /**
     * 设置控件是否可修改
     */
    private void updateControlEnable() {
        // Sort-form invoices are judged by the stored invoice's source system. For other entities,
        // unsaved records stay editable; records in inspection status VAR_2 or VAR_3 lose their
        // toolbar and info panel; bills and vouchers apply the shorter lock list below; the rest
        // go through setEnable.
        String entityId = this.getView().getEntityId();
        String sourceSys = "";
        if ("eafc_invoice_sort".equals(entityId)) {
            entityId = "eafc_invoice";
            // The invoice id comes from the pkValue parameter, not from this form's own key; a
            // missing invoice leaves everything editable.
            Object pkValue = this.getView().getFormShowParameter().getCustomParam("pkValue");
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(pkValue, entityId);
            if(invoiceObj==null){
                return;
            }
            sourceSys = invoiceObj.getString("eafc_source_system");
            this.setEnable(sourceSys, entityId, pkValue);
        }else{
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if(pkValue==null || pkValue==0){
                return;
            }
            sourceSys = this.getModel().getDataEntity().getString("eafc_source_system");
            //送检中和送检完成的数据，分类、排序界面不允许对数据进行编辑
            String inspectStatus  = this.getModel().getDataEntity().getString("eafc_inspect_status");
            // Inspection status is checked first, so it locks the form even for manual records and
            // even when the system config allows editing.
            if (EafcBaseBillConstant.InspectStatus.VAR_2.getValue().equals(inspectStatus) || EafcBaseBillConstant.InspectStatus.VAR_3.getValue().equals(inspectStatus)) {
                this.getView().setEnable(false, "eafc_toolbarap","eafc_info_flex");
                return;
            }
            //获取系统参数，当系统参数设置的是可编辑时，直接退出，不设置为灰色
            if ("eafc_bill".equals(entityId) || "eafc_voucher".equals(entityId)) {
                // Locking applies only when config eafc_online_allow_edit is false and the record
                // did not come from manual entry.
                boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
                if (!allowDeleteOnline && !ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect").equals(sourceSys)) {
                    this.getView().setEnable(
                            Boolean.FALSE,
                            "eafc_tab_archive",
                            "eafc_fieldsetpanelap1",
                            "eafc_advconap",
                            "eafc_advconap1");
                    AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("eafc_attachmentpanelap");
                    if (attachmentPanel == null) {
                        return;
                    }

                    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                    if (attachmentData == null || attachmentData.isEmpty()) {
                        return;
                    }

                    //获取单据附件采集类型映射关系
                    Map<String, String> collectMap = this.getFileCollectTypeMap(pkValue);
                    // Each panel item gets a four-digit visible code for preview, download, rename
                    // and delete; the first two are always 1 and the last two follow
                    // visibleDeleteBtn, so a manually uploaded file yields "1111" and an
                    // auto-collected one "1100".
                    for (Map<String, Object> attachmentMap : attachmentData) {
                        String modifyFlag;
                        //附件visible按照预览、下载、重命名、删除四个按钮顺序控制可见状态，1可见，0不可见
                        String visiablePreview, visiableDownload;
                        String visiableDelete, visiableRename;
                        visiablePreview = "1";
                        visiableDownload = "1";
                        modifyFlag = this.visibleDeleteBtn(attachmentMap.get("uid"), collectMap);
                        visiableDelete = modifyFlag;
                        visiableRename = modifyFlag;
                        attachmentMap.put("visible", "" + visiablePreview + visiableDownload + visiableRename + visiableDelete);
                    }
                    // The edited list is pushed to the client as property "v" of the panel; the
                    // panel itself is re-enabled after its containers were disabled.
                    IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.setFieldProperty("eafc_attachmentpanelap", "v", attachmentData);
                    this.getView().setEnable(Boolean.TRUE, "eafc_attachmentpanelap"); //附件项要保持可用
                }

            }else{
                this.setEnable(sourceSys, entityId, pkValue);
            }
        }
    
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the save operation is handled; an empty success key list is reported as a failed
        // save and stops all later steps.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        final FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        if ("save".equals(operateKey)) {
           List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if(successPkIds==null || successPkIds.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败","AbstractSortEditFormPlugin_7","eafc-collect"));
                return;
            }
            // 保存后设置对应的文件名：附件名称改变后，单据的文件名也需要更新
            this.updateFileNameByAttachment();

            String entityId = formOperate.getEntityId();
            // Invoices have no volume link, so the split step is skipped for them.
            if(!"eafc_invoice".equals(entityId)){
                // 已移除且关联了卷的数据，将文件从卷中拆分出来
                boolean removeSymbol = (boolean) this.getModel().getValue("eafc_remove_symbol");
                if(removeSymbol){
                    long volumeRelationId = getModel().getDataEntity().getLong("eafc_volume_relationid");
                    // Splitting runs only for removed records whose relation id is non-zero and
                    // whose volume still exists; the saved keys are passed with data status
                    // VAR_11.
                    if(volumeRelationId!=0 && QueryServiceHelper.exists("eafc_volume", volumeRelationId)){
                        IVolumeService volumeService = new VolumeServiceImpl();
                        volumeService.splitFileAndBook(CollectionUtil.convertToLongList(successPkIds), EafcBaseBillConstant.DataStauts.VAR_11.getValue());
                    }
                }
            }

            // 保存上传采集行为记录表
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The data entity's type name picks the field list: invoices load all fields, other
            // forms also load the eafc_entryfile entry.
            String formName = dataEntity.getDynamicObjectType().getName();
            long billId = dataEntity.getLong("id");
            DynamicObject[] dynamicObjects = null;
            if ("eafc_invoice".equals(formName)) {
                dynamicObjects = BusinessDataServiceHelper.load(formName, EafcUtil.getAllFieldSql(formName), new QFilter("id", "=", billId).toArray());
            } else {
                dynamicObjects = BusinessDataServiceHelper.load(formName, EafcUtil.getAllFieldSql(formName,"eafc_entryfile"), new QFilter("id", "=", billId).toArray());
            }
            BehaviorSaveService.saveBehavior(dynamicObjects, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            // Inspection starts for the first loaded record only and is skipped when the load
            // returns nothing.
            if(dynamicObjects.length>0){
                AbstractFourInspect.startHandleInspect(dynamicObjects[0],null);
            }
            // Recomputed because the save may have assigned a key, which changes the lock state
            // for records that were new.
            updateControlEnable();
        }
    }

    /**
     * 设置界面是否可编辑
     */
    private void setEnable(String sourceSys, String entityId, Object pkValue) {
        // Locks only when config eafc_online_allow_edit is false and the source is not manual.
        // Invoices lose toolbar, save button, a bar item and the info panel without per-file
        // flags; other entities lose the archive tab and field panels and then get per-attachment
        // rename and delete flags as in updateControlEnable.
        boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
        if(!allowDeleteOnline && !ResManager.loadKDString("手工","AbstractSortEditFormPlugin_1","eafc-collect").equals(sourceSys)){
            if (entityId.equals("eafc_invoice")) {
                this.getView().setEnable(false, "eafc_toolbarap", "eafc_save_invoice", "eafc_baritemap1", "eafc_info_flex");
            } else {
                this.getView().setEnable(
                        Boolean.FALSE,
                        "eafc_tab_archive",
                        "eafc_fieldsetpanelap1",
                        "eafc_advconap",
                        "eafc_advconap1",
                        "eafc_fieldsetpanelap3",
                        "eafc_fieldsetpanelap4",
                        "eafc_eafc_fieldsetpanelap1",
                        "eafc_eafc_advconap",
                        "eafc_eafc_fieldsetpanelap");
                AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("eafc_attachmentpanelap");
                if (attachmentPanel == null) {
                    return;
                }

                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (attachmentData == null || attachmentData.isEmpty()) {
                    return;
                }

                //获取单据附件采集类型映射关系
                Map<String, String> collectMap = this.getFileCollectTypeMap(pkValue);
                for (Map<String, Object> attachmentMap : attachmentData) {
                    String modifyFlag;
                    //附件visible按照预览、下载、重命名、删除四个按钮顺序控制可见状态，1可见，0不可见
                    String visiablePreview, visiableDownload;
                    String visiableDelete, visiableRename;
                    visiablePreview = "1";
                    visiableDownload = "1";
                    modifyFlag = this.visibleDeleteBtn(attachmentMap.get("uid"), collectMap);
                    visiableDelete = modifyFlag;
                    visiableRename = modifyFlag;
                    attachmentMap.put("visible", "" + visiablePreview + visiableDownload + visiableRename + visiableDelete);
                }
                IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setFieldProperty("eafc_attachmentpanelap", "v", attachmentData);
                this.getView().setEnable(Boolean.TRUE, "eafc_attachmentpanelap"); //附件项要保持可用
            }
        }

    }

    /**
     * 设置附件删除按钮
     * 只有采集类型是"手工上传"，操作人才可以删除
     */
    public String visibleDeleteBtn(Object uid, Map<String, String> collectMap) {
        // Returns "1" only when the uid names an entry file whose collect type is "2"; a null uid,
        // an unknown uid or any other type gives "0". The uid must be a String because it is cast
        // before the lookup.
        if (uid != null && collectMap.get((String)uid) != null && collectMap.get((String)uid).equals("2")) {
            return "1";
        }
        return "0";
    }

    /**
     * 获取单据附件采集类型映射关系
     */
    public Map<String, String> getFileCollectTypeMap(Object pkValue) {
        // The record is always loaded through eafc_base_bill whatever the form's entity, and keyed
        // by eafc_code, which matches the panel uid. Rows with an empty code are skipped; a
        // missing record or empty entry yields an empty map, so every attachment then gets "0"
        // flags.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
        if (dynamicObject != null) {
            DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isNotEmpty(fileCollection)) {
                Map<String, String> fileCollectTypeMap = new HashMap<>();
                for (DynamicObject file : fileCollection) {
                    String fileCode = file.getString("eafc_code");
                    String fileUrl = file.getString("eafc_fileurl");
                    String fileCollectType = file.getString("fpy_collect_type");
                    if (StringUtils.isNotEmpty(fileCode)) {
                        fileCollectTypeMap.put(fileCode, this.getDefaultCollectType(fileCollectType, fileUrl));
                    }
                }
                return fileCollectTypeMap;
            }
        }
        return new HashMap<>();
    }

    /**
     * 获取采集类型默认值，若为空，则通过url判断（目前只有上传、自动采集）
     */
    public String getDefaultCollectType(String fileCollectType, String fileUrl) {
        // An explicit collect type wins; otherwise a url containing eafc/manual means "2" and
        // anything else "1". The url must be non-null when the type is empty; for example an empty
        // type with url .../eafc/manual/a.pdf gives "2".
        if (StringUtils.isNotEmpty(fileCollectType)) {
            return fileCollectType;
        } else {
            if (fileUrl.contains("eafc/manual")) {
                return "2";
            }
            return "1";
        }
    }

    private void initInvoiceData() {
        // The id must be a Long; a missing id or an empty query result only shows a tip and leaves
        // the defaults already set.
        Object pkValue = this.getView().getFormShowParameter().getCustomParam("pkValue");
        if (pkValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("发票的id为空","AbstractSortEditFormPlugin_8","eafc-collect"));
            return;
        }
        RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
        JSONObject invoiceJson = recognitionQueryService.queryInvoiceById((Long) pkValue);
        if (invoiceJson == null || invoiceJson.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到发票信息","AbstractSortEditFormPlugin_9","eafc-collect"));
            return;
        }
        // Invoice type chooses the base field map; archive fields are then merged in, replacing
        // any entry with the same key.
        Long invoiceType = invoiceJson.getLong("invoice_type");
        this.getModel().setValue("invoice_type", invoiceType);
        this.getModel().setValue("eafc_org", invoiceJson.getLong("eafc_org"));
        this.getModel().setValue("eafc_source_in_out", invoiceJson.getLong("eafc_source_in_out"));
        // 加载发票信息
        //  key: 发票返回的字段key,value: 页面控件key，获取发票返回的值并设置到控件上
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        invoiceFieldMap.putAll(InvoiceCollectField.getInvoiceFieldArchive());
        List<String> amountField = InvoiceCollectField.getAmountField();
        for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
            // Mapped fields whose target control is absent from this form are skipped.
            if (null != this.getControl(invoiceField.getValue())) {
                // Encryption is decided per target control, so every value written to that control
                // is encrypted or none is.
                Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), true);

                // 存在多个发票字段（以逗号分隔）设置到同一个控件的情况
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    for (String valueKey : valueKeys) {
                        String fieldValue = invoiceJson.getString(valueKey);
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue)) {
                            // Amount values are rounded to two decimal places before being
                            // written.
                            if (amountField.contains(valueKey)) {
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                            this.getModel().setValue(
                                    invoiceField.getValue(),
                                    encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue);
                        }
                    }
                } else {
                    String fieldValue = invoiceJson.getString(invoiceField.getKey());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }
                    Control control = this.getControl(invoiceField.getValue());
                    // Date controls take the parsed date straight from the JSON without
                    // encryption; every other control takes the string value, possibly encrypted.
                    if (control instanceof DateEdit) {
                        this.getModel().setValue(invoiceField.getValue(), invoiceJson.getDate(invoiceField.getKey()));
                    } else {
                        this.getModel().setValue(invoiceField.getValue(),
                                encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue);
                    }
                }
            }
        }

        // The file is added only after all fields are set.
        initInvoiceAttachment(invoiceJson);
    }

    private void initInvoiceAttachment(JSONObject invoiceJson) {
        // If the panel already holds files nothing is added, so reopening an invoice adds no
        // second copy; download_url is preferred and snapshot_url is the fallback, and with
        // neither no file is shown.
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("eafc_attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        InputStream inputStream = null;

        if (attachmentData != null && !attachmentData.isEmpty()) {
            return;
        } else {
            // 获取发票附件，并把附件显示在页面上的附件控件上
            String downloadUrl = invoiceJson.getString("download_url");
            if (StringUtils.isEmpty(downloadUrl)) {
                downloadUrl = invoiceJson.getString("snapshot_url");
            }
            if (StringUtils.isEmpty(downloadUrl)) {
                return;
            }
            attachmentData = new ArrayList<>(1);
            String fileName = invoiceJson.getString("file_name");
            Map<String, Object> map = Maps.newHashMap();
            int fileSize = 0;
            String tempUrl;
            // http addresses are fetched into the temp cache by FileUtils; an empty temp url
            // aborts, otherwise the cached stream is read once only to learn the byte size.
            if (downloadUrl.startsWith("http")) {
                tempUrl = FileUtils.outSideUrlToTempUrl(downloadUrl, fileName);
                if (StringUtils.isEmpty(tempUrl)) {
                    return;
                }

                InputStream tempInputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
                byte[] fileByte = FileUtils.getByte(tempInputStream);
                fileSize = fileByte.length;
                try {
                    tempInputStream.close();
                } catch (IOException e) {
                    // A failed close here is only logged and the attachment is still added.
                    LOGGER.info("FileUtils.outSideUrlTotempUrl：关闭文件流失败，文件地址：" + downloadUrl);
                }
            } else {
                // Any other url is treated as a file-service path: a copy goes into the temp cache
                // with timeout 7200, and a second stream from FileUtils is read to get the size.
                tempUrl = TEMP_FILE_CACHE.saveAsUrl(fileName, new BufferedInputStream(FILE_SERVICE.getInputStream(downloadUrl)), 7200);
                inputStream = FileUtils.getAttachStream(downloadUrl);
                byte[] fileByte = FileUtils.getByte(inputStream);
                fileSize = fileByte.length;

                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Unlike the http branch, a failed close here aborts before the attachment is
                    // added.
                    this.getView().showTipNotification(ResManager.loadKDString("关闭文件流失败","AbstractSortEditFormPlugin_10","eafc-collect"));
                    return;
                }
            }
            // Builds the single panel item: temp url, name, extension as type, a fresh uid, entity
            // number, billPkId "0", modify time in milliseconds or null, success status and byte
            // size.
            map.put("url", tempUrl);
            map.put("name", fileName);
            map.put("type", StringUtil.substringAfterLast(fileName, "."));
            map.put("uid", UUID.randomUuid());
            map.put("entityNum", this.getView().getEntityId());
            map.put("billPkId", "0");
            Date fileUpdateTime = invoiceJson.getDate("modifytime");
            map.put("lastModified", (fileUpdateTime != null ? fileUpdateTime.getTime() : null));
            map.put("status", "success");
            map.put("client", null);
            map.put("size", fileSize);
            attachmentData.add(map);
            // The upload is followed by a view refresh so the panel shows the new file at once.
            attachmentPanel.upload(attachmentData);
            this.getView().updateView("eafc_attachmentpanelap");
        }
    }

    public String getFileNewUrl(String fileName) {
        // The suffix kept is whatever follows the base name; for a name with no usable dot, such
        // as "readme" or "notes.", the base is the whole name and nothing is appended.
        String tempName = getFileNameWithOutExtension(fileName);
        // Only the file's base name is replaced by a 10-character random string; the directory and
        // the extension stay: "inv.pdf" becomes "<dir>/Xa81Kd02Lm.pdf".
        return EafcUtil.getInvoiceDir("manual") + RandomUtil.generateString(10) + fileName.substring(tempName.length());
    }

    public String getFileNameWithOutExtension(String fileName) {
        // A dot counts only after the first and before the last character: "a.b.pdf" gives "a.b",
        // while ".env" and "a." are returned whole.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(0, lastDotIndex);
        } else {
            return fileName;
        }
    }
    /**
     * 更新附件名称为单据文件名
     */
    public void updateFileNameByAttachment(){
        // For invoices, the first panel item's name is written to the invoice's file_name and
        // saved when it differs. For other forms, the stored record is reloaded, its entry rows
        // are matched by eafc_code against panel uids, and one save runs only if a name changed.
        String entityId = this.getView().getEntityId();
        //区分发票实体和其他单据实体
        if ("eafc_invoice_sort".equals(entityId) || "eafc_invoice".equals(entityId)) {
            Object invoiceId = this.getView().getFormShowParameter().getCustomParam("pkValue");
            // An invoice that was never saved has id null or 0 and is left alone.
            if (invoiceId == null || (((Long) invoiceId).longValue() == 0)) {
                return;
            }
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
            if (invoiceObj == null) {
                return;
            }
            AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("eafc_attachmentpanelap");
            List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
            if (CollectionUtils.isEmpty(attachmentDataList)) {
                return;
            }
            Map<String, Object> map = attachmentDataList.get(0);
            Object fileName = map.get("name");
            String invoiceFileName = invoiceObj.getString("file_name");
            if(fileName != null && !invoiceFileName.equals(fileName)){
                invoiceObj.set("file_name", fileName);
                SaveServiceHelper.save(new DynamicObject[]{invoiceObj});
            }
        } else {
            Object pkId = this.getModel().getDataEntity().getPkValue();
            if (pkId == null || (((Long) pkId).longValue() == 0)) {
                return;
            }
            // Working on a freshly loaded copy means only the file names are written by this save,
            // not other unsaved edits on the form.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            if (dynamicObject == null) {
                return;
            }
            DynamicObjectCollection files = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isEmpty(files)) {
                return;
            }
            Map<String, String> fileMapping = getFileNameMapping();
            if(fileMapping == null || fileMapping.isEmpty()){
                return;
            }
            boolean saveFlag = false;
            for (DynamicObject file : files) {
                String fileCode = file.getString("eafc_code");
                String fileName = file.getString("eafc_filename");
                String newFileName = fileMapping.get(fileCode);
                // Blank panel names never overwrite; eafc_sign follows the new name too unless the
                // file type is "1".
                if(StringUtils.isNotBlank(newFileName) && !fileName.equals(newFileName)){
                    file.set("eafc_filename", newFileName);
                    if(!"1".equals(file.getString("eafc_filetype"))){
                        file.set("eafc_sign", newFileName);
                    }
                    saveFlag = true;
                }
            }
            if(saveFlag){
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }

    /**
     * 将附件uid和文件名称映射
     * @return Map<String, String>
     */
    public Map<String, String> getFileNameMapping(){
        // Returns null for an empty panel, and callers check for both null and empty. Items
        // missing a name or uid are skipped, and a repeated uid keeps the last name.
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("eafc_attachmentpanelap");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentDataList)) {
            return null;
        }
        Map<String, String> result = new HashMap<>(8);
        for(Map<String, Object> attachData : attachmentDataList){
            if(attachData == null){
                continue;
            }
            Object fileNameObj = attachData.get("name");
            Object uid = attachData.get("uid");
            if(fileNameObj==null || uid == null){
                continue;
            }
            result.put((String) uid, (String) fileNameObj);
        }
        return result;
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Syncing on close persists names changed in the panel after the last save, since
        // updateFileNameByAttachment saves directly.
        this.updateFileNameByAttachment();
    }

    /**
     * 重置文件显示的名称
     */
    public void resetFileName(){
        // Uses the same uid-to-code matching as updateFileNameByAttachment but changes the model's
        // entry rows in memory without saving; invoice entities are skipped because they have no
        // file entry.
        String entityId = this.getView().getEntityId();
        //发票实体不做处理
        if (!("eafc_invoice_sort".equals(entityId) || "eafc_invoice".equals(entityId))) {
            DynamicObjectCollection files = this.getView().getModel().getEntryEntity("eafc_entryfile");
            if (CollectionUtils.isEmpty(files)) {
                return;
            }
            Map<String, String> fileMapping = getFileNameMapping();
            if(fileMapping == null || fileMapping.isEmpty()){
                return;
            }
            for (DynamicObject file : files) {
                String fileCode = file.getString("eafc_code");
                String fileName = file.getString("eafc_filename");
                String newFileName = fileMapping.get(fileCode);
                if(StringUtils.isNotBlank(newFileName) && !fileName.equals(newFileName)){
                    file.set("eafc_filename", newFileName);
                    if(!"1".equals(file.getString("eafc_filetype"))){
                        file.set("eafc_sign", newFileName);
                    }
                }
            }
        }
    }
}
