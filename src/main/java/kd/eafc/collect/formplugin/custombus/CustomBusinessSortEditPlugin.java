/*
 * Backs the edit form for sorting a custom business record. Opening the form sets its caption from
 * the matching business type. Before data binding, initView fills the attachment panel from the
 * file entry rows, or from the single download_url field, then locks panels by data status or
 * source system and marks required fields. On save, required fields are checked and a blank file
 * code or title is generated. Panel uploads and removals become model rows or a download_url
 * value. On the invoice sort form, a toolbar button saves the current invoice after a duplicate
 * check.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

public class CustomBusinessSortEditPlugin extends AbstractSortEditFormPlugin implements UploadListener {

    private final static Log logger = LogFactory.getLog(CustomBusinessSortEditPlugin.class);
    /**
     * Key of the attachment panel that the upload, afterUpload and afterRemove callbacks of this
     * plugin are registered on.
     */
    private final String eafcAttachmentpanelap = "eafc_attachmentpanelap";
    /**
     * Holds the files just uploaded through the panel; uploadTempFile reads a file from it by its
     * temporary url.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Permanent attachment storage; uploadTempFile writes here and keeps the returned path in the
     * model.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        BusinessTypeConfig config = new BusinessTypeConfig();

        Optional<BusinessTypeDto> businessTypeDtoOpt = config.getBusinessDtoList().stream()
                .filter(item -> StringUtil.equals(showParameter.getFormId(), item.getLayoutFile())).findFirst();

        if (businessTypeDtoOpt.isPresent()) {
            BusinessTypeDto businessTypeDto = businessTypeDtoOpt.get();
            showParameter.setCaption(businessTypeDto.getName() + ResManager.loadKDString("整理", "CustomBusinessSortEditPlugin_0", "eafc-collect", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册附件面板监听
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(eafcAttachmentpanelap);
        if (null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("eafc_invoice_sort".equals(formId)) {
            Toolbar toolbar = this.getControl("eafc_toolbarap");
            if (toolbar != null) {
                toolbar.addItemClickListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Returns a new empty list on each call, so no custom keys are supplied.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    private void initView() {

        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        // 获取已存在的附件信息
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(eafcAttachmentpanelap);
        // Files already in the panel are collected by name, so binding again does not add the same
        // entry file twice.
        List<Map<String, Object>> existedAttachmentData = attachmentPanel.getAttachmentData();
        boolean panelEmpty = existedAttachmentData == null || existedAttachmentData.isEmpty();
        // 获取已存在附件的文件名，用于去重
        Set<String> existedFileName = new HashSet<>();
        if (!panelEmpty) {
            for (Map<String, Object> attachData : existedAttachmentData) {
                if (attachData == null) {
                    continue;
                }
                Object fileNameObj = attachData.get("name");
                if (fileNameObj != null) {
                    existedFileName.add(fileNameObj.toString());
                }
            }
        }

        // Forms with a file entry show each entry row that has a non-blank url. Forms without one
        // fall back to the single download_url field, and only while the panel is still empty.
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            DynamicObjectCollection entryfile = this.getView().getModel().getEntryEntity("eafc_entryfile");

            // 因为分录是集合，组装一下附件panel数据
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            for (DynamicObject file : entryfile) {
                if (StringUtil.isBlank(file.getString("eafc_fileurl"))) {
                    continue;
                }
                String fileName = file.getString("eafc_filename");
                if (existedFileName.contains(fileName)) {
                    continue;
                }
                Map<String, Object> map = Maps.newHashMap();
                map.put("url", file.getString("eafc_fileurl"));
                map.put("name", fileName);
                // Type is the text after the last dot, e.g. "report.pdf" gives "pdf".
                map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                // A new random uid is made on each binding and is not the row's eafc_code, so for
                // these items afterRemove matches rows by name and size, not by uid.
                map.put("uid", UUID.randomUuid());
                map.put("entityNum", formId);
                map.put("billPkId", this.getModel().getValue("id"));
                Date fileUpdateTime = file.getDate("eafc_file_updatetime");
                map.put("lastModified", (fileUpdateTime != null) ? fileUpdateTime.getTime() : null);
                map.put("status", "success");
                map.put("client", null);
                // Size comes from the eafc_decimalfield column, read as an int.
                map.put("size", file.getInt("eafc_decimalfield"));
                map.put("uploadTime", file.getDate("eafc_file_updatetime"));
                attachmentData.add(map);
            }
            // The batch upload and view refresh happen only when at least one row was not already
            // in the panel.
            if (!attachmentData.isEmpty()) {
                /*批量上传附件*/
                AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"),
                        "eafc_attachmentpanelap", attachmentData);
                this.getView().updateView("eafc_attachmentpanelap");
            }

        } else if (panelEmpty) {
            // 因为附件数据是dto，组装一下附件panel数据,附件数据有了不需要更新
            if (StringUtil.isEmpty(this.getView().getModel().getValue("download_url"))) {
                return;
            }
            Map<String, Object> map = Maps.newHashMap();
            String downloadUrl = this.getView().getModel().getValue("download_url").toString();
            // The resolved path gives the name, type and stream, while the raw value is kept as
            // url; e.g. a path ending in "/docs/c.pdf" gives name "c.pdf" and type "pdf".
            downloadUrl = FileUtils.getRealPath(downloadUrl);
            map.put("url", this.getView().getModel().getValue("download_url"));
            map.put("name", StringUtil.substringAfterLast(downloadUrl, "/"));
            map.put("type", StringUtil.substringAfterLast(downloadUrl, "."));
            map.put("uid", UUID.randomUuid());
            map.put("entityNum", formId);
            map.put("billPkId", this.getModel().getValue("id"));
            Object fileUpdatetime = this.getView().getModel().getValue("modifytime");
            map.put("lastModified", (fileUpdatetime != null) ? ((Date) fileUpdatetime).getTime() : null);
            map.put("status", "success");
            map.put("client", null);

            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
            try {
                // available() reports the bytes readable without blocking, and that count is taken
                // as the size. If it throws, the map gets no size entry and the error is only
                // logged.
                map.put("size", inputStream.available());
            } catch (IOException e) {
                logger.error("inputStream.available error");
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.error("inputStream.close error");
                    }
                }
            }
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            attachmentData.add(map);
            AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"), "eafc_attachmentpanelap",
                    attachmentData);
            this.getView().updateView("eafc_attachmentpanelap");
        }

        // 数据状态为4、5、9时详情不可编辑
        if (null != this.getModel().getProperty("eafc_data_stauts") && Arrays.asList("4", "5", "9").contains(String.valueOf(this.getModel().getValue("eafc_data_stauts")))) {
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_fieldsetpanelap", "fpy_eafc_fieldsetpanelap", "eafc_attachmentpanelap");
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap3")) {
                this.getView().setEnable(false, "eafc_fieldsetpanelap3");
            }
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap4")) {
                this.getView().setEnable(false, "eafc_fieldsetpanelap4");
            }
        } else if (StringUtil.equals("ERP", this.getModel().getValue("eafc_source_system"))) {
            // erp数据不能编辑文件信息
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_attachmentpanelap");
        }
        // 设置字段必填
        setMustInput();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // 校验必填
            boolean isComplete = checkMustInput();
            if (isComplete) {
                args.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(args);

        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryfile = this.getModel().getEntryEntity("eafc_entryfile");
            if (entryfile != null && !entryfile.isEmpty()) {
                // The first entry row is marked as file type 1; afterUpload gives every uploaded
                // row type 2.
                entryfile.get(0).set("eafc_filetype", 1);
            }
            // Only manually sourced records that have a period get eafc_period_new, formatted from
            // eafc_period.
            if (ResManager.loadKDString("手工", "CustomBusinessSortEditPlugin_1", "eafc-collect", new Object[0]).equals(this.getModel().getValue("eafc_source_system"))
                    && StringUtil.isNotEmpty(this.getModel().getValue("eafc_period"))) {
                this.getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) this.getModel().getValue("eafc_period")));
            }
            // 添加 文件编号、文件题名校验
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
            DynamicObject billObj = this.getModel().getDataEntity();
            String fileCode = billObj.getString("eafc_file_code");
            StringBuilder errMsg = new StringBuilder();

            // A blank code or title is filled by the generator, and the result is written even
            // when it is blank. A blank result adds a message, so with both blank the tip shows
            // both messages joined by one comma, and the trailing comma is cut off.
            if (StringUtil.isBlank(fileCode)) {
                String fileNumber = metaGen.generateFileNumber(billObj);
                billObj.set("eafc_file_code", fileNumber);
                if (StringUtil.isBlank(fileNumber)) {
                    errMsg.append(ResManager.loadKDString("自动生成的文件编码为空,请手工录入", "CustomBusinessSortEditPlugin_2", "eafc-collect", new Object[0])).append(",");
                }
            }

            String fileSign = billObj.getString("eafc_file_sign");
            if (StringUtil.isBlank(fileSign)) {
                String fileName = metaGen.generateFileName(billObj);
                billObj.set("eafc_file_sign", fileName);
                if (StringUtil.isBlank(fileName)) {
                    errMsg.append(ResManager.loadKDString("自动生成的文件题名为空,请手工录入", "CustomBusinessSortEditPlugin_3", "eafc-collect", new Object[0])).append(",");
                }
            }
            if (errMsg.length() > 0) {
                this.getView().showTipNotification(errMsg.substring(0, errMsg.length() - 1));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 检查是否填写必填项
     *
     * @return 存在未填写的必填项时返回 true
     */
    private boolean checkMustInput() {
        List<String> controlNames = this.getMustInputValue();
        this.getView().getEntityId();
        StringBuilder sbRet = new StringBuilder();
        // Only controls that are FieldEdit instances are checked. A null value or a blank string
        // counts as missing; any other non-null value, such as a date or basedata object, counts
        // as filled. Each missing field adds "<display name>不能为空", and the joined text loses its
        // trailing comma.
        for (String controlName : controlNames) {
            Control control = this.getView().getControl(controlName);
            Object value = this.getModel().getValue(controlName);

            if (control instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) control;
                IDataEntityProperty property = fieldEdit.getProperty();
                String displayName = property.getDisplayName().getLocaleValue();

                if (null == value) {
                    sbRet.append(displayName).append(ResManager.loadKDString("不能为空", "CustomBusinessSortEditPlugin_4", "eafc-collect", new Object[0])).append(",");
                }
                if (value instanceof String) {
                    String text = (String) value;
                    if (StringUtil.isBlank(text)) {
                        sbRet.append(displayName).append(ResManager.loadKDString("不能为空", "CustomBusinessSortEditPlugin_4", "eafc-collect", new Object[0])).append(",");
                    }
                }
            }
        }
        if (sbRet.length() > 0) {
            this.getView().showTipNotification(sbRet.substring(0, sbRet.length() - 1));
            return true;
        }
        return false;
    }

    private List<String> getMustInputValue() {
        // File code and title are not in this list; save generates them after this check when they
        // are blank.
        return Arrays.asList("eafc_arcorg", "eafc_book_type", "eafc_period");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the eafc_save_invoice item triggers an action here: it saves the current invoice.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_save_invoice".equals(itemKey)) {
            this.saveSingleInvoice();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // 没有文件分录时只允许上传一个主文件
        if (null == this.getView().getModel().getProperty("eafc_entryfile")) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(eafcAttachmentpanelap);
            if (attachmentPanel.getAttachmentData().size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("只能上传一个发票主文件", "CustomBusinessSortEditPlugin_5", "eafc-collect", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
        UploadListener.super.upload(evt);

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // With a file entry, one row per uploaded url is created in a single batch, and
        // rowIndex[i] pairs with urls[i]. Each file is copied from the temp cache to attachment
        // storage, and the stored path goes into eafc_fileurl. The panel uid is kept in eafc_code
        // so afterRemove can match the row. Without the entry only the first url is used; the
        // upload guard limits it to one.
        Object[] urls = evt.getUrls();

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(eafcAttachmentpanelap);
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);
            for (int i = 0; i < urls.length; i++) {
                Map<String, Object> urlMap = (Map<String, Object>) urls[i];

                // Type 2 marks rows added by upload; save sets the first row to type 1.
                this.getModel().setValue("eafc_filetype", 2, rowIndex[i]);
                this.getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
                this.getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]);
                this.getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(),
                        urlMap.get("url").toString()), rowIndex[i]);
                this.getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
                this.getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
                this.getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
                this.getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
                this.getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
            }
        } else {
            Map<String, Object> urlMap = (Map<String, Object>) urls[0];
            this.getModel().setValue("download_url", uploadTempFile(urlMap.get("name").toString(),
                    urlMap.get("url").toString()));
        }
    }

    public void afterRemove(UploadEvent evt) {
        // Only the first removed url is looked at. With a file entry, every row that matches it is
        // deleted; without one, download_url is cleared.
        Object[] urls = evt.getUrls();
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            DynamicObjectCollection entryFiles = this.getModel().getEntryEntity("eafc_entryfile");
            for (int i = 0; i < entryFiles.size(); i++) {
                DynamicObject file = entryFiles.get(i);
                if (isMatchFile(file, urlMap)) {
                    this.getModel().deleteEntryRow("eafc_entryfile", i);
                }
            }
        } else {
            this.getModel().setValue("download_url", "");
        }
    }

    /**
     * 通过文件uid，或文件名和大小匹配文件
     */
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {
        // 文件uid匹配
        if (StringUtil.equals(file.getString("eafc_code"), urlMap.get("uid").toString())) {
            return true;
        }

        // 文件名和大小匹配
        boolean fileNameMatch = StringUtil.equals(file.getString("eafc_filename"), urlMap.get("name").toString());

        // Sizes are compared as ints, e.g. a stored 2048 and a panel size of 2048 match. The panel
        // size must be an Integer for this cast to work, and both the name and the size must
        // match.
        boolean fileSizeMatch = false;
        BigDecimal fileSize = file.getBigDecimal("eafc_decimalfield");
        Integer fileSizeInt = (Integer) urlMap.get("size");
        if (null != fileSize && null != fileSizeInt && fileSize.intValue() == fileSizeInt.intValue()) {
            fileSizeMatch = true;
        }

        return fileNameMatch && fileSizeMatch;

    }

    private void setMustInput() {
        // Bank and ledger file forms require three fields. The bank statement form also requires
        // account name and bank account. Every other form also requires file code and title.
        String formId = this.getView().getFormShowParameter().getFormId();

        if ("eafc_bank_sort_file".equals(formId) || "eafc_ledger_sort_file".equals(formId)) {
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period");
        } else if ("eafc_bank_statement_sort".equals(formId)) {
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_account_name", "eafc_bank_account");
        } else {
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_file_code", "eafc_file_sign");
        }
    }

    private String uploadTempFile(String name, String url) {
        // The temp file is stored under the "manual" invoice directory plus the file name. The
        // path returned by the file service is what the model keeps.
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);
        FileItem fileItem = new FileItem(name, EafcUtil.getInvoiceDir("manual") + name, inputStream);
        return fileService.upload(fileItem);
    }

    private void setMustInput(final boolean isMust, final String... controlNames) {
        // On the eafc_bill entity, amount and period are never marked. A control that is not on
        // the view is skipped. The flag is set on the control and on the model property when that
        // is a FieldProp or BasedataProp; other property types change only the control.
        final String entityId = this.getView().getEntityId();
        for (String controlName : controlNames) {
            if ("eafc_bill".equals(entityId) && ("eafc_amount".equals(controlName) || "eafc_period".equals(controlName))) {
                continue;
            }
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(controlName);
            if (null != fieldEdit) {
                fieldEdit.setMustInput(isMust);

                IDataEntityProperty property = this.getView().getModel().getProperty(controlName);
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) property;
                    fieldProp.setMustInput(isMust);
                } else if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    basedataProp.setMustInput(isMust);
                }
            }
        }
    }

    /**
     * 保存当前发票
     */
    private void saveSingleInvoice() {

        // 1. 判断当前发票类型不能为空
        DynamicObject invoiceTypeObj = (DynamicObject) getModel().getValue("invoice_type");
        if (null == invoiceTypeObj) {
            this.getView().showTipNotification(ResManager.loadKDString("发票类型不能为空", "CustomBusinessSortEditPlugin_6", "eafc-collect", new Object[0]));
            return;
        }

        //获取发票类型
        Long invoiceType = invoiceTypeObj.getLong("id");
        Map<String, String> invoiceFields = InvoiceCollectField.getInvoiceField(invoiceType);
        if (null == invoiceFields || invoiceFields.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到当前发票类型的字段", "CustomBusinessSortEditPlugin_7", "eafc-collect", new Object[0]));
            return;
        }
        //合并发票字段以及归档字段
        invoiceFields.putAll(InvoiceCollectField.getInvoiceFieldArchive());

        //2. 构建发票对象
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("invoice_type", invoiceType);
        for (Map.Entry<String, String> entry : invoiceFields.entrySet()) {
            String keys = entry.getKey();
            String value = entry.getValue();
            // Only fields that exist in this model are copied. A key such as "a,b" puts the value
            // under "a", under "b", and also under "a,b" itself, since the put after the split
            // block always runs.
            if (null != getModel().getProperty(value)) {
                // 针对对应key为多个(以逗号分隔)的情况
                if (keys.contains(",")) {
                    String[] keyArray = keys.split(",");
                    if (keyArray.length > 0) {
                        for (int i = 0; i < keyArray.length; i++) {
                            String key = keyArray[i];
                            invoiceJson.put(key, getModel().getValue(value));
                        }
                    }
                }
                invoiceJson.put(keys, getModel().getValue(value));

            }
        }
        invoiceJson.put("eafc_entity_status", this.getModel().getValue("eafc_entity_status"));
        //3. 重复校验
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        // A found record with a non-zero id that differs from the current id is a duplicate; a
        // match on the same id is this record and is allowed.
        Long invoiceId = (Long)this.getModel().getValue("id");
        DynamicObject mainObj = invoiceSaveService.checkInvoiceExist("",invoiceJson);
        if(null != mainObj && 0 != mainObj.getLong("id") && !invoiceId.equals(mainObj.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在重复数据，不能更新", "CustomBusinessSortEditPlugin_8", "eafc-collect", new Object[0]));
            return;
        }

        //4. 保存并更新状态
        Object mainInvoice =  invoiceSaveService.updateInvoice(invoiceId, invoiceJson);
        if (mainInvoice == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "CustomBusinessSortEditPlugin_9", "eafc-collect", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CustomBusinessSortEditPlugin_10", "eafc-collect", new Object[0]));
            AbstractFourInspect.startHandleInspect((DynamicObject)mainInvoice,null);
        }
    }
}
