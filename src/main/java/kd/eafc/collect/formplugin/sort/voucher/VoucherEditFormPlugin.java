/*
 * Backs the edit page of a voucher sort document by keeping the file entry rows, the attachment
 * panel and the voucher amounts in step through one shared form model. On binding, the saved file
 * rows are pushed into the attachment panel, and input areas are locked according to the status
 * and source. Each panel upload becomes a new file row whose content is copied to the attachment
 * file service. Each panel removal deletes the matching rows from the form and from the stored
 * document. Rate and amount edits recompute the local-currency amounts and four totals, and the
 * base currency is filled in from the selected book type.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 凭证排序单详情插件
 */
public class VoucherEditFormPlugin extends AbstractSortEditFormPlugin implements UploadListener{
    /**
     * Shared by every instance of the plugin, like the two fields below it.
     */
    private static final Log LOGGER = LogFactory.getLog(VoucherEditFormPlugin.class);
    /**
     * Holds each freshly uploaded file under its temporary URL until uploadTempFile copies it into
     * FILE_SERVICE.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * Registers this plugin as the upload listener so that afterUpload and afterRemove fire; if
     * the panel control is absent, no upload events are handled.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getControl("eafc_attachmentpanelap");
        if (null != attachmentPanel){
            attachmentPanel.addUploadListener(this);
        }
    }

    /**
     * A new document gets the same base-currency default and required-field flags that initView
     * later applies on each bind.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化本位币
        initBaseCurrency();
        // 设置必录字段
        setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_voucher_type", "eafc_vouchernum");
    }

    /**
     * Returns a new empty list on every call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * When the custom parameter eafc_add_file is exactly "1", the two field-set panels and both
     * advanced containers are hidden, which leaves the attachment panel shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object eafcAddFile = getView().getFormShowParameter().getCustomParam("eafc_add_file");
        if (null != eafcAddFile && StringUtil.isNotBlank(eafcAddFile.toString()) && eafcAddFile.toString().equals("1")) {
            getView().setVisible(false, "eafc_fieldsetpanelap1");
            getView().setVisible(false, "eafc_advconap");
            getView().setVisible(false, "eafc_advconap1");
            getView().setVisible(false, "eafc_fieldsetpanelap");
        }
        // Runs again after binding so that a loaded document whose currency is still empty is also
        // filled in.
        getView().setEnable(false, "eafc_basecurrency"); // 本位币不准修改
        // 初始化本位币
        initBaseCurrency();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // initView runs before binding, so the panel entries and the enable and required flags are
        // in place when the data is shown.
        super.beforeBindData(e);
        //页面初始化
        initView();
    }

    /**
     * 页面初始化
     */
    private void initView(){
        //附件面板
        AttachmentPanel attachmentPanel = this.getControl("eafc_attachmentpanelap");
        // Records the names already shown in the panel; a file row is skipped when its name
        // appears here, so the match is by file name and not by code.
        List<Map<String, Object>> existedAttachmentData = attachmentPanel.getAttachmentData();
        Set<String> existedFileName = Sets.newHashSet();
        if (existedAttachmentData != null && !existedAttachmentData.isEmpty()){
            for (Map<String, Object> attachData : existedAttachmentData){
                if (attachData == null){
                    continue;
                }
                Object fileNameObj = attachData.get("name");
                if (fileNameObj == null){
                    continue;
                }
                existedFileName.add((String)fileNameObj);
            }
        }
        // Each file row with a URL becomes one panel entry; rows without a URL are skipped.
        List<DynamicObject> entryfile = this.getView().getModel().getEntryEntity("eafc_entryfile");
        if (entryfile != null && !entryfile.isEmpty()){
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            for (DynamicObject file : entryfile) {
                String fileUrl = file.getString("eafc_fileurl");
                if (StringUtil.isBlank(fileUrl)){
                    continue;
                }
                String fileName = file.getString("eafc_filename");

                Map<String, Object> map = Maps.newHashMap();
                // The map is built before this check, but a duplicate name discards it before it
                // is filled.
                if (existedFileName.contains(fileName)){
                    continue;
                }
                map.put("url", fileUrl);
                map.put("name", fileName);
                // The type is the text after the last dot of the file name; for example,
                // "scan.v2.pdf" gives "pdf".
                map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                String fileCode = file.getString("eafc_code");
                // The uid is the row's eafc_code when present, and isMatchFile later compares
                // against that same field; an empty code gets a fresh random uid instead.
                map.put("uid", StringUtil.isEmpty(fileCode) ? UUID.randomUuid() : fileCode);
                map.put("entityNum", "eafc_voucher_sort_file");
                map.put("billPkId", String.valueOf(this.getModel().getValue("id")));
                // Every row with a URL must carry an update time, because getTime() is called on
                // it directly.
                map.put("lastModified", file.getDate("eafc_file_updatetime").getTime());
                map.put("status", "success");
                map.put("client", "web");
                // The stored size is read back as an int for the panel.
                map.put("size", file.getInt("eafc_decimalfield"));
                map.put("uploadTime", file.getDate("eafc_file_updatetime"));
                attachmentData.add(map);
            }
            // Registers the collected entries against this entity and the current document id,
            // then refreshes the panel. This also runs when every row was skipped and the list is
            // empty.
            AttachmentServiceHelper.upload(this.getView().getEntityId(),this.getModel().getValue("id"),"eafc_attachmentpanelap",attachmentData);
            this.getView().updateView("eafc_attachmentpanelap");
        }
        // Statuses 4, 5 and 9 lock all four areas. An ERP source locks all except
        // eafc_fieldsetpanelap. An empty status or source locks nothing.
        if (Arrays.asList("4", "5", "9").contains(String.valueOf(this.getModel().getValue("eafc_data_stauts")))) {
            // The model value is turned into text first, so a null status becomes "null" and
            // matches none of the three codes.
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_attachmentpanelap", "eafc_fieldsetpanelap");
        } else if(StringUtil.equals("ERP", this.getModel().getValue("eafc_source_system"))){
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_attachmentpanelap");
        }
        // Repeated on every bind so that existing documents get the required flags too, not only
        // new ones from afterCreateNewData.
        setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_voucher_type", "eafc_vouchernum");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "save" operation is acted on here; every other key passes straight through.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //保存前置事件
        if (StringUtil.equals(operateKey, "save")){
            // Before saving, the first file row is marked with file type 1, while rows added
            // through afterUpload carry type 2.
            DynamicObjectCollection entryfile = this.getModel().getEntryEntity("eafc_entryfile");
            if (!entryfile.isEmpty()){
                entryfile.get(0).set("eafc_filetype", 1);
            }
            //手工来源时设置新期间
            if (ResManager.loadKDString("手工",
                    "VoucherEditFormPlugin_0", "eafc-collect", new Object[0])
                    .equals(this.getModel().getValue("eafc_source_system")) && StringUtil.isNotEmpty(this.getModel().getValue("eafc_period"))) {
                // For a manual source with a period set, eafc_period_new is derived from the
                // period date. The source is compared with the localized resource text, so it
                // follows the current language pack.
                this.getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) this.getModel().getValue("eafc_period")));
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded file maps to one new row, all created in one batch; rowIndex[i] is the row
        // for urls[i].
        Object[] urls = evt.getUrls();
        AttachmentPanel attachmentPanel = this.getControl("eafc_attachmentpanelap");
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);
        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> urlMap = (Map<String, Object>) urls[i];
            this.getModel().setValue("eafc_filetype", 2, rowIndex[i]);
            this.getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
            // The sign field is filled with the file name, the same as eafc_filename.
            this.getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]);
            // The content is copied from the temporary cache to the file service, and the row
            // stores the URL that the service returns, not the temporary one.
            this.getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()), rowIndex[i]);
            this.getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
            // The panel uid is kept as the row code, which is what isMatchFile and initView use to
            // link a row to a panel entry.
            this.getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
            // The create and update times are both set to now; initView later reads the update
            // time as lastModified.
            this.getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
            this.getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
            this.getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
        }
    }

    public void afterRemove(UploadEvent evt) {
        // 获取删除的文件信息
        Object[] urls = evt.getUrls();
        // Only the first entry of the event is used to decide which rows to remove.
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        DynamicObjectCollection entryFiles = this.getModel().getEntryEntity("eafc_entryfile");
        // 待删除的文件
        List<Long> needDelFiles = new ArrayList<>();
        // After a row is deleted, i is decremented so that the row shifting into position i is
        // checked too; without this, two adjacent matching rows would leave the second one in
        // place.
        for (int i = 0; i < entryFiles.size(); i++) {
            // 匹配文件信息
            if (this.isMatchFile(entryFiles.get(i), urlMap)) {
                // The id is captured before the deletion so that the stored copy can be cleaned by
                // delEntryFileById.
                needDelFiles.add(entryFiles.get(i).getLong("id"));
                this.getModel().deleteEntryRow("eafc_entryfile", i--);
            }
        }
        // 删除已暂存的附件信息
        this.delEntryFileById(needDelFiles);
    }
    /**
     * 根据附件ID删除分录中对应的数据
     *
     * @param needDelFiles 待删除的附件ID
     */
    public void delEntryFileById(List<Long> needDelFiles) {
        // Removes the given row ids from the saved document at once, independent of the user
        // saving the form.
        if (CollectionUtils.isEmpty(needDelFiles)) {
            return;
        }
        // 查询当前单据信息
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // 如果是新单据直接返回
        if (pkId == null || (long) pkId == 0) {
            return;
        }
        // The stored document is reloaded separately from the form model, so this save writes only
        // the loaded copy and none of the form's other unsaved edits.
        String entityId = this.getView().getEntityId();
        // 根据ID查询数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        // 获取附件分录
        DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        // 如果附件分录为  NULL
        if (CollectionUtils.isEmpty(fileCollection)) {
            return;
        }
        // The iterator's remove is used so that rows can be dropped from the collection while it
        // is being walked.
        Iterator<DynamicObject> iterator = fileCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (needDelFiles.contains(item.getLong("id"))) {
                // 如果需要删除的附件
                iterator.remove();
            }
        }
        // The save runs even if no stored id matched, and writes back the unchanged document in
        // that case.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 匹配文件信息
     */
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {
        // A row matches when its eafc_code equals the event uid as text; for example, code "abc"
        // matches uid "abc". The event map must contain a non-null uid.
        return StringUtil.equals(file.getString("eafc_code"), urlMap.get("uid").toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        //如果修改的是汇率栏，就修改本位币栏
        String propertyName = property.getName();
        // A per-row rate change recomputes only that row's local debit and credit, each as rate ×
        // amount at scale 10, half up; for example, 6.5 × 100 gives 650.0000000000.
        if("rate".equals(propertyName)){
            // Only the first entry of the change set is used, so a multi-row change updates just
            // one row.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object rate = this.getModel().getValue("rate", rowIndex);
            if (StringUtil.isNotEmpty(rate)) {
                BigDecimal rateVal = new BigDecimal(rate + "");
                Object debit = this.getModel().getValue("eafc_debit", rowIndex);
                Object credit = this.getModel().getValue("eafc_credit",rowIndex);
                if (StringUtil.isNotEmpty(debit)) {
                    this.getModel().setValue("eafc_debit_loc", rateVal.multiply(new BigDecimal(debit+"")).setScale(10, RoundingMode.HALF_UP), rowIndex);
                }
                if (StringUtil.isNotEmpty(credit)) {
                    this.getModel().setValue("eafc_credit_loc", rateVal.multiply(new BigDecimal(credit+"")).setScale(10,RoundingMode.HALF_UP), rowIndex);
                }
            }
            // Totals are recomputed even when the rate was cleared, so the sums follow the current
            // row values.
            this.recalcTotals();
        } else if ("fpy_rate".equals(propertyName)){
            // A header rate change applies the header rate to every voucher row, replacing local
            // amounts computed earlier from a row's own rate.
            Object rate = this.getModel().getValue("fpy_rate");
            // An empty header rate leaves the rows and totals untouched.
            if (StringUtil.isEmpty(rate)) {
                return;
            }

            BigDecimal rateVal = new BigDecimal(rate + "");

            int count = this.getModel().getEntryRowCount("eafc_entryentity");
            for (int rowIndex = 0; rowIndex < count; rowIndex++) {
                Object debit = this.getModel().getValue("eafc_debit", rowIndex);
                Object credit = this.getModel().getValue("eafc_credit",rowIndex);

                if (StringUtil.isNotEmpty(debit)) {
                    this.getModel().setValue("eafc_debit_loc", rateVal.multiply(new BigDecimal(debit+"")).setScale(10, RoundingMode.HALF_UP), rowIndex);
                }
                if (StringUtil.isNotEmpty(credit)) {
                    this.getModel().setValue("eafc_credit_loc", rateVal.multiply(new BigDecimal(credit+"")).setScale(10,RoundingMode.HALF_UP), rowIndex);
                }
            }

            this.recalcTotals();
        } else if("eafc_debit".equals(propertyName)){
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object debit = this.getModel().getValue("eafc_debit", rowIndex);
            Object rate = this.getModel().getValue("rate", rowIndex);
            // For a debit edit, the row rate is used, with the header rate as the fallback; for
            // example, an empty row rate, header rate 7 and debit 10 give 70.0000000000.
            if (StringUtil.isEmpty(rate)) {
                rate = this.getModel().getValue("fpy_rate");
            }
            if(StringUtil.isNotEmpty(rate) && StringUtil.isNotEmpty(debit)){
                this.getModel().setValue("eafc_debit_loc", new BigDecimal(rate+"").multiply(new BigDecimal(debit+"")).setScale(10,RoundingMode.HALF_UP), rowIndex);
            }

            // Without both a rate and a debit, the old local debit is kept, yet the totals are
            // still recomputed.
            this.recalcTotals();
        } else if("eafc_credit".equals(propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object credit = this.getModel().getValue("eafc_credit", rowIndex);
            Object rate = this.getModel().getValue("rate", rowIndex);
            // The credit path uses the same row-then-header fallback as the debit path above.
            if (StringUtil.isEmpty(rate)) {
                rate = this.getModel().getValue("fpy_rate");
            }
            if (StringUtil.isNotEmpty(rate) && StringUtil.isNotEmpty(credit)) {
                this.getModel().setValue("eafc_credit_loc", new BigDecimal(rate + "").multiply(new BigDecimal(credit + "")).setScale(10, RoundingMode.HALF_UP), rowIndex);
            }

            this.recalcTotals();
        } else if ("eafc_book_type".equals(propertyName)){
            // 选择账簿后改变本位币
            DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
            if (bookType != null){
                // The full book type is reloaded to read its base currency; unlike
                // initBaseCurrency, this overwrites any currency already set, using id 1 when the
                // book type has none. Clearing the book type changes nothing.
                DynamicObject bookTypeFull = BusinessDataServiceHelper.loadSingle(bookType.getPkValue(), "eafc_book_type");
                if (bookTypeFull != null){
                    DynamicObject baseCurrency = bookTypeFull.getDynamicObject("basecurrency");
                    if (baseCurrency != null){
                        this.getModel().setValue("eafc_basecurrency", baseCurrency.getPkValue());
                    }else {
                        this.getModel().setValue("eafc_basecurrency", 1L);
                    }
                }
            }
        }
    }

    /**
     * Sums the transaction and local debit and credit over every row, skipping empty cells; with
     * zero rows, all four totals are set to zero. For example, debits of 100 and an empty cell
     * give 100.
     */
    private void recalcTotals(){
        int count = this.getModel().getEntryRowCount("eafc_entryentity");
        BigDecimal totalDebitTra = BigDecimal.ZERO;
        BigDecimal totalDebitLoc = BigDecimal.ZERO;
        BigDecimal totalCreditTra = BigDecimal.ZERO;
        BigDecimal totalCreditLoc = BigDecimal.ZERO;
        for(int i = 0; i < count; i++){
            Object debit = this.getModel().getValue("eafc_debit", i);
            Object debitLoc = this.getModel().getValue("eafc_debit_loc", i);
            Object credit = this.getModel().getValue("eafc_credit", i);
            Object creditLoc = this.getModel().getValue("eafc_credit_loc", i);
            if (StringUtil.isNotEmpty(debit)) {
                totalDebitTra = totalDebitTra.add(new BigDecimal(debit+""));
            }
            if(StringUtil.isNotEmpty(debitLoc)){
                totalDebitLoc = totalDebitLoc.add(new BigDecimal(debitLoc+""));
            }
            if(StringUtil.isNotEmpty(credit)){
                totalCreditTra = totalCreditTra.add(new BigDecimal(credit+""));
            }
            if(StringUtil.isNotEmpty(creditLoc)){
                totalCreditLoc = totalCreditLoc.add(new BigDecimal(creditLoc+""));
            }
        }
        this.getModel().setValue("eafc_total_debit_tra", totalDebitTra);
        this.getModel().setValue("eafc_total_debit_loc", totalDebitLoc);
        this.getModel().setValue("eafc_total_credit_tra", totalCreditTra);
        this.getModel().setValue("eafc_total_credit_loc", totalCreditLoc);
    }

    /**
     * The temporary stream is looked up by its cache URL and stored under the path from
     * getFileNewUrl(name); the URL the file service returns is what the entry row keeps.
     */
    private String uploadTempFile(String name, String url) {
        // 获取临时文件
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);
        // 构造FileItem
        FileItem fileItem = new FileItem(name, getFileNewUrl(name), inputStream);
        // 通过FILE_SERVICE服务上传到服务器
        return FILE_SERVICE.upload(fileItem);
    }

    /**
     * 初始化本位币，优先从账簿类型中获取
     * 本位币为空时才处理
     */
    private void initBaseCurrency(){

        // Acts only when the currency is null or has id 0, so a currency that is already set is
        // never replaced here.
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("eafc_basecurrency");
        if (baseCurrency != null && baseCurrency.getLong("id") != 0){
            return; //本位币不为空，不用处理
        }

        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
        //账簿类型为空，使用默认本位币
        if (bookType == null || bookType.getLong("id") == 0){
            // With no book type selected, the currency falls back to id 1, which is the same
            // default used when the book type cannot be loaded or has no currency.
            this.getModel().setValue("eafc_basecurrency", 1L);
            this.getView().updateView("eafc_basecurrency");
            return;
        }
        //所属账簿类型
        DynamicObject bookTypeFull = BusinessDataServiceHelper.loadSingle(bookType.getPkValue(), "eafc_book_type");
        if (bookTypeFull == null){
            //找不到账簿类型，使用默认本位币
            this.getModel().setValue("eafc_basecurrency", 1L);
            this.getView().updateView("eafc_basecurrency");
            return;
        }
        //账簿类型中的本位币
        DynamicObject bookTypeBaseCurrency = bookTypeFull.getDynamicObject("basecurrency");
        if (bookTypeBaseCurrency == null || bookTypeBaseCurrency.getLong("id") == 0){
            //账簿类型中本位币为空，使用默认本位币
            this.getModel().setValue("eafc_basecurrency", 1L);
            this.getView().updateView("eafc_basecurrency");
            return;
        }

        // Each branch refreshes the view control after setting the value, so the disabled currency
        // field shows the new value.
        this.getModel().setValue("eafc_basecurrency", bookTypeBaseCurrency.getPkValue());
        this.getView().updateView("eafc_basecurrency");
    }

    /**
     * Sets the required flag on both the view control and the model property. If a control is
     * missing from the view, that field is skipped entirely, including its property, and
     * properties that are neither FieldProp nor BasedataProp get only the view flag.
     */
    private void setMustInput(boolean isMust, String... controlNames){
        for (String controlName : controlNames) {
            //视图控件
            FieldEdit fieldEdit = this.getView().getControl(controlName);
            if (null != fieldEdit){
                //设置视图控件样式
                fieldEdit.setMustInput(isMust);
                //设置模型控件样式
                IDataEntityProperty property = this.getView().getModel().getProperty(controlName);
                if(property instanceof FieldProp){
                    FieldProp fieldProp = (FieldProp) property;
                    fieldProp.setMustInput(isMust);
                } else if(property instanceof BasedataProp){
                    BasedataProp basedataProp = (BasedataProp) property;
                    basedataProp.setMustInput(isMust);
                }
            }
        }
    }
}
