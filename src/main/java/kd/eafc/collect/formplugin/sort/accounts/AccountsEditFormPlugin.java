/*
 * Backs the edit form of collected accounting documents. It keeps an attachment panel in step with
 * stored files, using either the file entry collection "eafc_entryfile" or the single
 * download_url/file_name pair, depending on which one the model defines. Lifecycle handlers mark
 * required fields, replay stored files into the panel before binding, lock fields by data status
 * or source, and fill the base currency from the book type. Before save it checks required fields
 * for new or manual bills, blocks bills whose stored status is archiving or archived, and derives
 * period values. Uploads are copied from the temp cache into the attachment file service, and
 * removals delete matching entry rows and persist that at once; on the invoice sort form a toolbar
 * button sends the invoice fields to InvoiceSaveService.
 */
package kd.eafc.collect.formplugin.sort.accounts;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * @描述: 记账凭证单据插件
 */
public class AccountsEditFormPlugin extends AbstractSortEditFormPlugin implements UploadListener {

    private final static Log logger = LogFactory.getLog(AccountsEditFormPlugin.class);

    /**
     * Key of the attachment panel control; the same key is passed to
     * AttachmentServiceHelper.upload and to updateView/setEnable, so all three must keep matching
     * the form's panel.
     */
    private final String eafcAttachmentpanelap = "eafc_attachmentpanelap";
    /**
     * Shared temp file cache; uploadTempFile reads freshly uploaded files from it by their panel
     * url before moving them to the permanent file service.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Permanent attachment file service; the path returned by its upload is what the model stores
     * in eafc_fileurl or download_url.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Registers this plugin as the upload listener of the attachment panel so upload, afterUpload
     * and afterRemove fire. The toolbar click listener is added only on the eafc_invoice_sort
     * form, where itemClick's save-invoice button is handled.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        // Forms without the attachment panel simply get no upload callbacks.
        if (null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // 发票整理新增保存单据按钮
        if ("eafc_invoice_sort".equals(formId)) {
            Toolbar toolbar = this.getControl("eafc_toolbarap");
            if (toolbar != null) {
                toolbar.addItemClickListener(this);
            }
        }
    }

    /**
     * On a new bill the required marks are applied and the base currency is filled from the book
     * type, or from the default when the book type gives none.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setMustInput();
        this.initBaseCurrency();
    }

    /**
     * Returns a fresh empty list on every call, so this class adds no custom keys of its own.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * setMustInput runs here as well because loaded bills never pass afterCreateNewData; initView
     * fills the attachment panel before the view binds.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setMustInput();
        this.initView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 查询添加文件，如果是1从查询界面添加档案隐藏其他字段只显示文件字段
        Object eafcAddFile = this.getView().getFormShowParameter().getCustomParam("eafc_add_file");
        // Only the exact value "1" hides the three panels; a missing or different custom parameter
        // leaves the layout unchanged.
        if (null != eafcAddFile && StringUtil.isNotBlank(eafcAddFile.toString()) && eafcAddFile.toString().equals("1")) {
            this.getView().setVisible(false, "eafc_fieldsetpanelap1");
            this.getView().setVisible(false, "eafc_advconap");
            this.getView().setVisible(false, "eafc_fieldsetpanelap");
        }

        // The base currency field exists only on some forms; where the model lacks it, the lock
        // and the init are both skipped. initBaseCurrency keeps an already set non-zero value, so
        // rebinding does not overwrite it.
        if(this.getModel().getProperty("eafc_basecurrency") != null){
            // 锁定本位币字段，禁止手动填写
            this.getView().setEnable(false, "eafc_basecurrency");
            // 只有在本位币字段存在时才初始化
            this.initBaseCurrency();
        }
    }

    /**
     * @描述 设置附件控件对应字段的值
     */
    private void initView() {
        // Replays stored files into the attachment panel. Entry mode adds each stored file not yet
        // shown; field mode adds the single download_url file only when the panel is empty. The
        // status and source locks follow at the end.
        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        // getAttachmentData may give null, which is treated the same as an empty panel.
        List<Map<String, Object>> existedAttachmentData = attachmentPanel.getAttachmentData();
        boolean panelEmpty = existedAttachmentData == null || existedAttachmentData.isEmpty();
        // Names already shown in the panel; entry rows with these names are skipped so that
        // binding again does not duplicate files.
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
        // 存在文件分录时，从entry中回显数据
        boolean hasEntryfile = null != this.getView().getModel().getProperty("eafc_entryfile")
                && this.getView().getModel().getEntryEntity("eafc_entryfile").size() > 0;
        // Entry mode: each entry row with a file URL whose name is not yet in the panel becomes
        // one panel record. Rows without a URL are ignored.
        if (hasEntryfile) {
            DynamicObjectCollection entryfile = this.getView().getModel().getEntryEntity("eafc_entryfile");
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            for (DynamicObject file : entryfile) {
                if (StringUtil.isBlank(file.getString("eafc_fileurl"))) {
                    continue;
                }
                String fileName = file.getString("eafc_filename");
                if (existedFileName.contains(fileName)) {
                    // 面板中已存在同名文件就不回显了
                    continue;
                }
                Map<String, Object> map = Maps.newHashMap();
                map.put("url", file.getString("eafc_fileurl"));
                map.put("name", fileName);
                map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                String fileCode = file.getString("eafc_code");
                // eafc_code is reused as the panel uid so that afterRemove can match the row by
                // uid; a row without a code gets a random uid and can then be matched only by name
                // and size.
                map.put("uid", StringUtil.isEmpty(fileCode) ? UUID.randomUuid() : fileCode);
                map.put("entityNum", formId);
                map.put("billPkId", this.getModel().getValue("id"));
                Date fileUpdateTime1 = file.getDate("eafc_file_updatetime");
                map.put("lastModified", fileUpdateTime1 != null ? fileUpdateTime1.getTime() : null);
                map.put("status", "success");
                map.put("client", null);
                map.put("size", file.getInt("eafc_decimalfield"));
                map.put("uploadTime", file.getDate("eafc_file_updatetime"));
                attachmentData.add(map);
            }
            // The upload and refresh run only when at least one new record was built.
            if (!attachmentData.isEmpty()) {
                AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"), eafcAttachmentpanelap, attachmentData);
                this.getView().updateView(eafcAttachmentpanelap);
            }
        } else if (panelEmpty) {
            // A form without download_url, or with an empty value, returns here, and that also
            // skips the status and source locking below.
            if (this.getView().getModel().getProperty("download_url") == null ||
                    StringUtil.isEmpty(this.getView().getModel().getValue("download_url"))) {
                return;
            }
            Map<String, Object> map = Maps.newHashMap();
            String downloadUrl = this.getView().getModel().getValue("download_url").toString();
            // The resolved path is used to read the stream, to fall back for the name and to take
            // the extension, while the panel record keeps the raw model value as its url.
            downloadUrl = FileUtils.getRealPath(downloadUrl);
            Object fileName = this.getView().getModel().getValue("file_name");
            // A missing name falls back to the last path segment; for example ".../docs/a.pdf"
            // gives the name "a.pdf" and the type "pdf".
            if (fileName == null || StringUtil.isBlank(fileName.toString())) {
                fileName = StringUtil.substringAfterLast(downloadUrl, "/");
            }
            map.put("url", this.getView().getModel().getValue("download_url"));
            map.put("name", fileName);
            map.put("type", StringUtil.substringAfterLast(downloadUrl, "."));
            map.put("uid", UUID.randomUuid());
            map.put("entityNum", formId);
            map.put("billPkId", this.getModel().getValue("id"));
            Object fileUpdatetime1 = this.getView().getModel().getValue("modifytime");
            map.put("lastModified", fileUpdatetime1 != null ? ((Date) fileUpdatetime1).getTime() : null);
            map.put("status", "success");
            map.put("client", null);
            // Size comes from available() on the stored file's stream; if that throws, the map
            // gets no size entry. The finally block closes the stream either way.
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
            try {
                map.put("size", inputStream.available());
            } catch (IOException ioException) {
                logger.error("inputStream.available error");
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        logger.error("inputStream.close error");
                    }
                }
            }
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            attachmentData.add(map);
            AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"), eafcAttachmentpanelap, attachmentData);
            this.getView().updateView(eafcAttachmentpanelap);
        }

        // 归档和已归档状态锁定，信息来源为ERP的也要锁定
        if (null != this.getModel().getProperty("eafc_data_stauts") &&
                Arrays.asList("4", "5", "9")
                        .contains(String.valueOf(this.getModel().getValue("eafc_data_stauts")))) {
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_fieldsetpanelap", eafcAttachmentpanelap);
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap3")) {
                this.getView().setEnable(false, "eafc_fieldsetpanelap3");
            }
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap4")) {
                this.getView().setEnable(false, "eafc_fieldsetpanelap4");
            }
        } else if (StringUtil.equals("ERP", this.getModel().getValue("eafc_source_system"))) {
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", eafcAttachmentpanelap);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        String formId = this.getView().getFormShowParameter().getFormId();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isNew = OperationStatus.ADDNEW.equals(status);
        // The manual check compares the localized resource text for "手工" with the stored source
        // value, so it follows whatever that resource returns.
        boolean isManual = ResManager.loadKDString("手工", "AccountsEditFormPlugin_2", "eafc-collect", new Object[0])
                .equals(this.getModel().getValue("eafc_source_system"));
        // The required-field check runs only on save for new bills or manual sources and before super, so
        // a failed check cancels the operation without running the parent's checks.
        if ((isNew || isManual) && StringUtil.equals(((FormOperate) args.getSource()).getOperateKey(), "save")) {
            // validateRequiredFields has already shown the tip and cancelled the operation when it
            // returns false.
            if (!validateRequiredFields(formId, args)) {
                return;
            }
        }

        super.beforeDoOperation(args);
        // The operate key is read again here because the earlier read happened only inside the
        // required-field branch.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtil.equals(operateKey, "save")) {
            Long billId = (Long) this.getModel().getValue("id");
            //如果是文件需要设置存储方式
            if (!"eafc_invoice".equals(this.getView().getEntityId())) {
                DynamicObjectCollection entryfile = this.getModel().getEntryEntity("eafc_entryfile");
                if (entryfile != null && !entryfile.isEmpty()) {
                    entryfile.get(0).set("eafc_filetype", 1);
                }
            }
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            // Status is read from the database rather than from the model, so an archive that
            // started after the form opened still blocks the save. Unsaved bills with id 0 skip
            // this check.
            if (dataEntityType != null && billId != 0L) {
                DynamicObject query = QueryServiceHelper.queryOne(dataEntityType.getName(), "eafc_data_stauts", new QFilter("id", "=", billId).toArray());

                if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(query.getString("eafc_data_stauts"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前数据归档中,不可更改", "AccountsEditFormPlugin_0", "eafc-collect", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(query.getString("eafc_data_stauts"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前数据已归档,不可更改", "AccountsEditFormPlugin_1", "eafc-collect", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // 回单处理，手工的情况下，会计期间根据交易日期更新赋值
            if ("eafc_bank_receipt".equals(this.getView().getEntityId())) {
                Date tradeDate = (Date) this.getModel().getValue("eafc_tradedate_date");
                if (ResManager.loadKDString("手工", "AccountsEditFormPlugin_2", "eafc-collect", new Object[0]).equals(this.getModel().getValue("eafc_source_system"))
                        && tradeDate != null) {
                    // The period becomes the first day of the trade date's month, so any trade day
                    // within a month gives the same period.
                    this.getModel().setValue("eafc_period", DateUtils.getFirstDateOfMonth(tradeDate));
                }
            }

            //发票以外手工录入期间需要更新新字段
            if (!"eafc_invoice".equals(this.getView().getEntityId()) && ResManager.loadKDString("手工", "AccountsEditFormPlugin_2", "eafc-collect", new Object[0]).equals(this.getModel().getValue("eafc_source_system"))
                    && StringUtil.isNotEmpty(this.getModel().getValue("eafc_period"))) {
                // This runs after the bank receipt step, so a period just derived from the trade
                // date is the one formatted into eafc_period_new.
                this.getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) this.getModel().getValue("eafc_period")));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 处理发票保存单据按钮点击事件
        if ("eafc_save_invoice".equals(itemKey)) {
            // This key appears only on eafc_invoice_sort, the one form where registerListener adds
            // the toolbar listener.
            saveSingleInvoice();
        }
    }

    // 未以分录保存文件时只允许上传一个主文件
    @Override
    public void upload(UploadEvent evt) {
        // Field mode can hold only one file, so a second upload is cancelled with a tip;
        // entry-mode forms accept any number of files.
        if (null == this.getView().getModel().getProperty("eafc_entryfile")) {
            AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
            if (attachmentPanel.getAttachmentData().size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("只能上传一个发票主文件", "AccountsEditFormPlugin_6", "eafc-collect", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
        UploadListener.super.upload(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            // 数据以entry形式保存的
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);
            for (int i = 0; i < urls.length; i++) {
                // Each url element is the panel's map carrying name, url, size and uid.
                Map<String, Object> urlMap = (Map<String, Object>) urls[i];
                this.getModel().setValue("eafc_filetype", 2, rowIndex[i]);
                this.getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
                this.getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]);
                // The temp url is replaced by the permanent path from uploadTempFile, so the entry
                // row never keeps a temp cache address.
                this.getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()), rowIndex[i]);
                this.getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
                // Storing the panel uid in eafc_code lets a later removal find this row by uid.
                this.getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
                this.getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
                this.getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
                // Filetype 2 marks uploaded rows; save then sets the first row to 1.
                this.getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
            }
        } else {
            // 数据以字段形式保存的
            Map<String, Object> urlMap = (Map<String, Object>) urls[0];
            this.getModel().setValue("download_url", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()));
            this.getModel().setValue("file_name", urlMap.get("name"));
        }
    }

    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first removed file of the event is handled.
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            DynamicObjectCollection entryFiles = this.getModel().getEntryEntity("eafc_entryfile");

            List<Long> needDelFiles = new ArrayList<>();

            for (int i = 0; i < entryFiles.size(); i++) {
                // 移除与附件面板中被删除文件对应的分录行，并记录待从数据库删除的分录
                if (isMatchFile(entryFiles.get(i), urlMap)) {
                    needDelFiles.add(entryFiles.get(i).getLong("id"));
                    // The post-decrement makes up for the rows shifting after a delete; for
                    // example, if rows 0 and 1 both match, row 0 is deleted, i goes back to 0, and
                    // the former row 1 is checked next instead of being skipped.
                    this.getModel().deleteEntryRow("eafc_entryfile", i--);
                }
            }
            // 移除附件时同步删除数据库中的文件分录
            delEntryFileById(needDelFiles);
        } else {
            this.getModel().setValue("download_url", "");
            this.getModel().setValue("file_name", "");
        }
    }

    /**
     * Loads the stored bill, drops the entry rows whose ids are in the list and saves it, so only
     * database rows change, not the form model.
     */
    public void delEntryFileById(List<Long> needDelFiles) {
        Object pkId = this.getModel().getDataEntity().getPkValue();
        String entityId = this.getView().getEntityId();

        // Nothing is done when there is nothing to delete, when the bill has no saved id, or on
        // the eafc_invoice_sort entity.
        if (CollectionUtils.isEmpty(needDelFiles) || pkId == null || ((Long) pkId).longValue() == 0 || "eafc_invoice_sort".equals(entityId)) {
            // 没有要删除的文件、单据未保存或为发票整理页面时不处理
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isEmpty(fileCollection)) {
            return;
        }
        // Removing through the iterator lets the collection be filtered while it is being walked.
        Iterator<DynamicObject> iterator = fileCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (needDelFiles.contains(item.getLong("id"))) {
                iterator.remove();
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    // 判断单据体文件是否与附件面板的文件对应
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {
        // A uid match decides at once; otherwise both the name and the size must match.
        if (StringUtil.equals(file.getString("eafc_code"), urlMap.get("uid").toString())) {
            return true;
        } else {
            // For example, a stored row "a.pdf" of size 2048 matches a panel file "a.pdf" of size
            // 2048, but not "a.pdf" of size 1024.
            boolean fileNameMatch = StringUtil.equals(file.getString("eafc_filename"), urlMap.get("name").toString());
            boolean fileSizeMatch = false;
            BigDecimal fileSize = file.getBigDecimal("eafc_decimalfield");
            Integer fileSizeInt = (Integer) urlMap.get("size");
            // Sizes are compared as int values; a null on either side means no size match and so
            // no match at all.
            if (fileSize != null && fileSizeInt != null && fileSize.intValue() == fileSizeInt) {
                fileSizeMatch = true;
            }
            return fileNameMatch && fileSizeMatch;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // 金额&汇率联动
        if ("fpy_rate".equals(propertyName) || "eafc_amount".equals(propertyName)) {
            IDataEntityProperty fpyRate = this.getModel().getProperty("fpy_rate");
            IDataEntityProperty eafcAmount = this.getModel().getProperty("eafc_amount");
            // Forms that lack either field skip the link.
            if (Objects.isNull(fpyRate) || Objects.isNull(eafcAmount)) {
                return;
            }
            Object rate = this.getModel().getValue("fpy_rate");
            Object amount = this.getModel().getValue("eafc_amount");
            if (StringUtil.isNotEmpty(rate)) {
                // The local amount is rate times amount as a double, with no rounding here; for
                // example, rate 7.1 and amount 100 give 710.0. It is recomputed whenever either
                // field changes, and only while the rate is non-empty.
                this.getModel().setValue("eafc_amount_loc", Double.parseDouble(rate + "") * Double.parseDouble(amount + ""));
            }
        }
        // 账簿类型变更时更新本位币
        if ("eafc_book_type".equals(propertyName)) {
            if(this.getModel().getProperty("eafc_basecurrency") != null){
                // The value is cleared first because initBaseCurrency keeps any non-zero value;
                // clearing forces it to derive the currency from the new book type.
                this.getModel().setValue("eafc_basecurrency", null);
                this.initBaseCurrency();
            }
        }
    }

    /**
     * 功能描述: 设置必录单据项
     */
    private void setMustInput() {
        // Chooses which fields to mark as required for each form id. eafc_cash_sort_file has no
        // branch here, so it gets the long default marks, while getRequiredFieldsByFormId gives it
        // a shorter list.
        String formId = this.getView().getFormShowParameter().getFormId();

        if ("eafc_bank_sort_file".equals(formId) ||
                "eafc_ledger_sort_file".equals(formId) ||
                "eafc_subledger_sort_file".equals(formId)) {

            this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period");

        } else if ("eafc_bank_statement_sort".equals(formId)) {

            this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_account_name", "eafc_bank_account");

        } else if ("eafc_receipt_sort_file".equals(formId)) {

            this.setMustInput(true, "eafc_arcorg", "eafc_book_type");
        } else {
            // Names that are not on the current form are skipped by the overload, because it gets
            // a null control for them.
            this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_billno", "eafc_billname", "eafc_tradedate_date",
                    "eafc_subjcode", "eafc_subjname",
                    "eafc_assetscard_code", "eafc_assetscard_name", "eafc_type", "eafc_bank_account", "eafc_account_name", "eafc_year", "eafc_month", "eafc_half_year", "eafc_quarter");
        }
    }

    private String uploadTempFile(String name, String url) {
        // Reads the temp file by its panel url and uploads it under a new path built from the
        // name; callers store the returned path.
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);
        FileItem fileItem = new FileItem(name, getFileNewUrl(name), inputStream);
        return fileService.upload(fileItem);
    }

    /**
     * 功能描述: 设置控件必录
     * 入参 [isMust] 是否必录, [controlNames] 控件标识
     */
    private void setMustInput(boolean isMust, String... controlNames) {
        // Flags both the edit control and its model property. A name without a control is skipped
        // entirely, and a property that is neither FieldProp nor BasedataProp gets only the
        // control flag.
        String entityId = this.getView().getEntityId();
        for (String controlName : controlNames) {
            // eafc_amount is never marked required on the eafc_bill entity.
            if ("eafc_bill".equals(entityId) && "eafc_amount".equals(controlName)) {
                continue;
            }
            FieldEdit fieldEdit = this.getView().getControl(controlName);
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
     * 功能描述: 根据表单ID获取需要校验的必填字段
     *
     * @param formId 表单ID
     */
    private String[] getRequiredFieldsByFormId(String formId) {
        // Returns a new array on every call; any form id not listed here gets the long default
        // list.
        if ("eafc_bank_sort_file".equals(formId) ||
                "eafc_ledger_sort_file".equals(formId) ||
                "eafc_subledger_sort_file".equals(formId)) {

            return new String[]{"eafc_arcorg", "eafc_book_type", "eafc_period"};

        } else if ("eafc_bank_statement_sort".equals(formId)) {
            return new String[]{"eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_account_name", "eafc_bank_account"};
        } else if ("eafc_cash_sort_file".equals(formId)) {
            return new String[]{"eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_subjname", "eafc_subjcode"};
        } else if ("eafc_receipt_sort_file".equals(formId)) {
            return new String[]{"eafc_arcorg", "eafc_book_type"};
        } else {
            return new String[]{"eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_billno", "eafc_billname",
                    "eafc_tradedate_date",
                    "eafc_subjcode", "eafc_subjname", "eafc_assetscard_code", "eafc_assetscard_name",
                    "eafc_type", "eafc_bank_account", "eafc_account_name", "eafc_year", "eafc_month",
                    "eafc_half_year", "eafc_quarter"};
        }
    }

    /**
     * 功能描述: 验证表单必填字段是否完整
     *
     * @param formId 表单ID
     * @param args   表单操作参数
     * @return 是否验证通过
     */
    private boolean validateRequiredFields(String formId, BeforeDoOperationEventArgs args) {
        // Fields the model does not define are skipped. The check stops at the first empty field,
        // so if both the org and the period are empty, only the org's name is shown.
        String[] requiredFields = getRequiredFieldsByFormId(formId);

        for (String fieldName : requiredFields) {
            IDataEntityProperty property = this.getModel().getProperty(fieldName);
            if (property != null) {
                Object value = this.getModel().getValue(fieldName);
                // A value counts as empty when it is null or its string form is empty by
                // StringUtil.isEmpty.
                if (value == null || StringUtil.isEmpty(value.toString())) {
                    String displayName = property.getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(displayName +
                            ResManager.loadKDString("不能为空!", "AccountsEditFormPlugin_22", "eafc-collect", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 功能描述: 保存发票单据的处理方法
     * 该方法不影响其他类型单据的处理
     * 当发票字段有任何变动时，会将变动后的值同步更新到发票表中
     */
    private void saveSingleInvoice() {
        // 获取单据中的发票类型
        DynamicObject invoiceTypeObj = (DynamicObject) this.getModel().getValue("invoice_type");

        if (invoiceTypeObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("发票类型不能为空", "AccountsEditFormPlugin_7", "eafc-collect", new Object[0]));
            return;
        }

        Long invoiceType = invoiceTypeObj.getLong("id");
        // 获取当前发票类型对应的字段集合（GETIT字段，eafc_figure_invoice字段）
        Map<String, String> invoiceFields = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFields == null || invoiceFields.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到当前发票类型的字段", "AccountsEditFormPlugin_8", "eafc-collect", new Object[0]));
            return;
        }
        // Archive fields are merged in with putAll, so on a shared key they replace the
        // type-specific mapping.
        invoiceFields.putAll(InvoiceCollectField.getInvoiceFieldArchive());

        // 构建传给保存服务的JSON对象
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("invoice_type", invoiceType);

        invoiceJson.put("eafc_source_in_out", this.getModel().getValue("eafc_source_in_out"));

        // 遍历发票字段，构建JSON数据
        for (Map.Entry<String, String> entry : invoiceFields.entrySet()) {
            // GETIT字段：如果是多值，需拆分成多个key-value
            String keys = entry.getKey();
            // eafc_figure_invoice字段，发票中表字段
            String value = entry.getValue();
            // Mappings whose model field is not on this form are left out of the JSON.
            if (null != this.getModel().getProperty(value)) {
                // 检查并处理带有逗号的key
                if (keys.contains(",")) {
                    String[] keyArray = keys.split(",");
                    if (keyArray.length > 0) {
                        for (int i = 0; i < keyArray.length; i++) {
                            String key = keyArray[i];
                            invoiceJson.put(key, this.getModel().getValue(value));
                        }
                    }
                }
                invoiceJson.put(keys, this.getModel().getValue(value));
            }
        }
        invoiceJson.put("eafc_entity_status", this.getModel().getValue("eafc_entity_status"));

        // 初始化发票保存服务
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        Long invoiceId = (Long) this.getModel().getValue("id");
        // A match with another non-zero id means a different stored invoice already holds this
        // data; a match on this bill's own id may proceed.
        DynamicObject mainObj = invoiceSaveService.checkInvoiceExist("", invoiceJson);
        if (mainObj != null && mainObj.getLong("id") != 0L && !invoiceId.equals(mainObj.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在重复数据，不能更新", "AccountsEditFormPlugin_9", "eafc-collect", new Object[0]));
            return;
        }
        // 调用保存服务更新发票数据
        Object mainInvoice = invoiceSaveService.updateInvoice(invoiceId, invoiceJson);

        if (mainInvoice == null) {
            // 保存失败，显示错误提示
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "AccountsEditFormPlugin_10", "eafc-collect", new Object[0]));
        } else {
            // 保存成功，显示成功提示
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AccountsEditFormPlugin_11", "eafc-collect", new Object[0]));

            // 更新发票稽核信息
            AbstractFourInspect.startHandleInspect((DynamicObject) mainInvoice, null);
        }
    }

    /**
     * @描述 设置单据头的本位币字段
     */
    private void initBaseCurrency() {
        // Forms without the base currency field are left alone.
        if(this.getModel().getProperty("eafc_basecurrency") == null){
            return;
        }
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("eafc_basecurrency");
        // A currency that is already set with a non-zero id is kept.
        if(baseCurrency != null && baseCurrency.getLong("id") != 0L){
            return;
        }

        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
        if(bookType != null && bookType.getLong("id") != 0L){
            // The full book type record is loaded to read its basecurrency reference.
            DynamicObject bookTypeFull = BusinessDataServiceHelper.loadSingle(bookType.getPkValue(),"eafc_book_type");
            if(bookTypeFull != null){
                DynamicObject bookTypeBaseCurrency = bookTypeFull.getDynamicObject("basecurrency");
                if(bookTypeBaseCurrency != null && bookTypeBaseCurrency.getLong("id") != 0L){
                    this.getModel().setValue("eafc_basecurrency", bookTypeBaseCurrency.getPkValue());
                    this.getView().updateView("eafc_basecurrency");
                    return;
                }
            }
        }
        // 若无法从账簿类型获取本位币，则使用默认本位币
        this.getModel().setValue("eafc_basecurrency", 1L);
        this.getView().updateView("eafc_basecurrency");
    }
}
