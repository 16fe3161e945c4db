/*
 * Lets the user download an Excel template and upload a filled one. The template is chosen by a
 * bill type that the caller passes in as a custom show parameter. The bill type is kept in the
 * page cache when the form is created, and both the download and the upload read it back. A
 * store-config upload is handed to a service and reported at once. Every other type is first
 * checked with EasyExcel; the form then closes, and a pooled task re-reads the file, creates a
 * relation task, imports the rows, closes the task, writes an import log and deletes the uploaded
 * file.
 */
package kd.eafc.collect.formplugin.pre;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.formplugin.pre.easyexcel.factory.ExcelListenerFactory;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelListener;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;
import kd.eafc.collect.formplugin.pre.service.StroreConfigImportService;
import kd.eafc.common.constant.collect.FpyRelationTaskConstant;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.IOUtils;

/**
 * 引入关联
 */
public class ImportRelationsFormPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * The attachment file service publishes template bytes for download, and it opens and deletes
     * the uploaded import files.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    private static final int TIMEOUT = 3600;

    /**
     * Classpath resource paths returned by getTemplatePath. Each one is loaded through the class
     * loader, so a file with exactly this name must be packaged under templates/.
     */
    private static final String Bill_TEMPLATE_PATH = "templates/单据匹配凭证模板.xlsx";
    private static final String BANK_RETURN_TEMPLATE_PATH = "templates/银行回单匹配凭证模版.xlsx";
    private static final String INVOICE_TEMPLATE_PATH = "templates/发票匹配凭证模板.xlsx";
    private static final String STORE_TEMPLATE_PATH = "templates/库房设置导入模板.xlsx";

    /**
     * Runs the whole store-config import for the upload method and returns its row counts.
     */
    private final StroreConfigImportService storeConfigImportService = new StroreConfigImportService();
    /**
     * Static, so every plugin instance shares it. It maps a bill type to its validate listener and
     * to its import listener.
     */
    private static final ExcelListenerFactory listenerFactory = new ExcelListenerFactory();


    private static final Log logger  = LogFactory.getLog(ImportRelationsFormPlugin.class);

    private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(ImportRelationsFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both buttons get click listeners, but only fpy_buttonap acts in click. fpy_buttonap1
        // also gets this plugin as its upload listener, so its files arrive in upload.
        super.addClickListeners("fpy_buttonap","fpy_buttonap1");
        Button button1 = (Button)this.getControl("fpy_buttonap1");
        button1.addUploadListener(this);
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Caching the caller's bill type keeps it for later requests on this view. If no parameter
        // is passed, downloadTemplate finds no template path and returns without acting.
        String billType=(String)this.getView().getFormShowParameter().getCustomParam("billType");
        this.getPageCache().put("billType",billType);
        super.afterCreateNewData(e);

    }

    /**
     * 监听模板下载按钮
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        Object targetObj = evt.getSource();
        // Only button sources are dispatched by key. The upload button does nothing here because
        // its work happens in upload.
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            switch (key) {
                case "fpy_buttonap":
                    downloadTemplate();
                    break;
                case "fpy_buttonap1":
                    break;
                default:
                    break;
            }
        }
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
            super.afterDoOperation(afterDoOperationEventArgs);
    }


    /**
     * 下载excel模板
     */
    private void downloadTemplate() {
        // With an unknown or absent bill type, getTemplatePath gives an empty path and the
        // download is skipped without any message.
        String billType = this.getPageCache().get("billType");

        String templatePath = getTemplatePath(billType);

        if (StringUtil.isEmpty(templatePath)){
            return;
        }
        byte[] bytes;

        //1、获取并读取模板文件
        try (InputStream inputStream = ImportRelationsFormPlugin.class.getClassLoader().getResourceAsStream(templatePath)) {
            if (inputStream == null) {
                throw new RuntimeException("模板文件不存在");
            }
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException("模板文件不存在",e);
        }

        //2、使用读取的内容上传生成新的文件
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            // The copy is uploaded from the in-memory bytes. The path returned by the file service
            // is then appended to the attachment download URL, so the browser fetches that copy.
            FileItem fileItem = new FileItem(getTemplateNum(billType), templatePath, inputStream);
            String fileUrl = FILE_SERVICE.upload(fileItem);
            //3、下载文件
            this.getView().download("attachment/download.do?path=" + fileUrl);
        } catch (IOException e) {
            throw new RuntimeException("上传或下载模板失败", e);
        }
    }

    /**
     * 获取模板路径
     * @param billType 单据编码
     * @return 模板位置
     */
    private String getTemplatePath(String billType) {
        // Maps each of the four supported bill types to its template. Any other value, null
        // included, returns "", which downloadTemplate treats as nothing to download.
        String templatePath="";
        if ("eafc_bill".equals(billType)){
            templatePath = Bill_TEMPLATE_PATH;
        }else if ("eafc_bank_receipt".equals(billType)){
            templatePath = BANK_RETURN_TEMPLATE_PATH;
        }else if ("eafc_invoice".equals(billType)){
            templatePath = INVOICE_TEMPLATE_PATH;
        }else if("eafc_store_config_base".equals(billType)){
            templatePath = STORE_TEMPLATE_PATH;
        }
        return templatePath;
    }

    /**
     * 监听模板上传
     * @param evt 事件
     */
    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is processed.
        String billType = this.getPageCache().get("billType");
        Object[] urls = evt.getUrls();
        String fileUrl = (String) urls[0];
        // The store-config result list holds the total at index 0 and the erroneous rows at index
        // 1. For example, [12, 3] shows an error notice for 12 entries with 3 faulty, while [12,
        // 0] shows success. A null result shows no notice.
        if (billType.equals("eafc_store_config_base")){
            List<Integer> resultRows = storeConfigImportService.uploadStoreConfig(fileUrl, billType);
            if (resultRows!=null){
                Integer totalRows = resultRows.get(0);
                Integer errorRows = resultRows.get(1);
                if(errorRows>0){
                    this.getView().showErrorNotification(String.format("模板解析完成，共解析%d个库房信息，其中%d个库房信息存在错误",totalRows,errorRows));
                }else {
                    this.getView().showSuccessNotification(String.format("模板解析完成，共解析成功%d个库房信息",totalRows));
                }
            }
            UploadListener.super.upload(evt);
            return;

        }

        // For the other types, the validation pass runs on the request thread before any import
        // starts.
        this.getView().showSuccessNotification(ResManager.loadKDString("开始解析模板合规性,请稍候","ImportRelationsFormPlugin_1", "eafc-collect"));

        try (InputStream inputStream = FILE_SERVICE.getInputStream(fileUrl)) {
            ExcelValidateListener<?> excelValidator = listenerFactory.getValidateListener(billType);
            // headRowNumber(3) treats the first three rows as headers, so data starts at row four.
            // The validator counts the data rows and captures the archive org number for
            // createRelationTask.
            EasyExcel.read(inputStream, excelValidator.getDataClass(), excelValidator).sheet().headRowNumber(3).doRead();
            int totalRows = excelValidator.getCount().get();
            String arcOrgNum = excelValidator.getArcOrgNum();

            // Zero rows means the wrong template was uploaded. For example, 5000 rows pass and
            // 5001 are rejected. Both exceptions are caught below and shown as error notices, and
            // the form stays open.
            if (totalRows==0){
                throw new IllegalArgumentException(ResManager.loadKDString("模板不匹配！请上传正确的模板","ImportRelationsFormPlugin_2", "eafc-collect"));
            }else if (totalRows>5000){
                throw new IllegalArgumentException(ResManager.loadKDString("单次导入限制不超过5000行","ImportRelationsFormPlugin_3", "eafc-collect"));
            }
            // The flag is set before closing so that beforeClosed returns sync_relation to the
            // parent. Because the close comes before the import runs, the parent is told at the
            // start of the import, not at its end.
            getView().getPageCache().put("sync","true");
            this.getView().close();
            // The import runs in a pool thread that carries the request context, so
            // RequestContext.get() later sees the uploading user. The file is opened a second time
            // because validation used up the first stream. The finally block deletes the uploaded
            // file whether the import succeeds or throws.
            ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), () -> {
                try (InputStream is = FILE_SERVICE.getInputStream(fileUrl)) {
                    analysisExcel(is, billType,totalRows,arcOrgNum);
                } catch (IOException e) {
                    logger.error("引入关联失败",e);
                    throw new RuntimeException(ResManager.loadKDString("引入关联失败","ImportRelationsFormPlugin_4", "eafc-collect"),e);
                }finally {
                    FILE_SERVICE.delete(fileUrl);
                }

            });

        } catch (Exception e) {
            // Any failure in the validation phase, including a listener lookup or read error, is
            // shown as its message, and the superclass upload call is skipped.
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        UploadListener.super.upload(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);

    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
    }

    /**
     * 解析excel 上传到关联表中
     * @param inputStream 导入文件流
     */
    private void analysisExcel(InputStream inputStream, String billType,int total,String arcOrgNum) {

        // Declared outside the try so the error log can name the batch number if one was created.
        // It stays "" if the failure happens before the task exists.
        String taskId = "";
        try {
            ExcelListener<Object> excelListener = listenerFactory.getListener(billType);
            Class<Object> dataClass = excelListener.getDataClass();
            String sorceObj = excelListener.getSorceObj();
            //创建单据关联任务
            taskId = createRelationTask(sorceObj,arcOrgNum);
            logger.info("开始导入关系,任务批次号：{}",taskId);
            excelListener.setTaskId(taskId);
            EasyExcel.read(inputStream, dataClass, excelListener).sheet().headRowNumber(3).doRead();

            List<Integer> success = excelListener.getSuccessRows();
            List<Integer> failRows = excelListener.getFailRows();
            Map<Integer, String> errorMessages = excelListener.getErrorMessages();
            int savedCount = excelListener.getTotalSavedCount();
            // Counts rows that passed the listener's checks but were not saved. For example, 100
            // success rows with 95 saved gives 5.
            int failSaveCount = success.size()-savedCount;
            // The order matters. updateRelationTask stamps the end time that createImportTask
            // reads to compute the duration; swapping the calls would read the end time before it
            // is set.
            updateRelationTask(taskId,billType,savedCount,failSaveCount,failRows,errorMessages,total);
            createImportTask(taskId,billType,savedCount,failSaveCount,errorMessages,sorceObj,total);
        }catch (Exception e){
            logger.error("引入关联任务批次号：{}, 引入关联出错",taskId,e);
        }
    }


    /**
     * 更新任务监控
     * @param taskId 单据关联任务批次号
     */
    private void updateRelationTask(String taskId,String billType,int success,int failSaveCount, List<Integer> failRows, Map<Integer, String> failMessages,int total) {
        try {
            //更新任务监控的结束时间
            QFilter qFilter = new QFilter("fpy_task_no", "=", taskId);
            // Loads every task with this batch number; a fresh UUID normally matches one record.
            // Each match is marked status 2 with an end time and a summary.
            Map<Object, DynamicObject> DynamicObjectMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("fpy_relation_task"), qFilter.toArray());
            List<DynamicObject> list = new ArrayList<>(16);
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : DynamicObjectMap.entrySet()) {
                DynamicObject dynamicObject = objectDynamicObjectEntry.getValue();
                dynamicObject.set("fpy_end_time", new Date());
                dynamicObject.set("fpy_status", "2");
                // The summary joins localized fragments with the total and the saved count, for
                // example a total of 100 with 95 linked.
                dynamicObject.set("fpy_result_desc", ResManager.loadKDString("执行总数","ImportRelationsFormPlugin_5", "eafc-collect") + total + ResManager.loadKDString("条,","ImportRelationsFormPlugin_6", "eafc-collect") + ResManager.loadKDString("关联成功","ImportRelationsFormPlugin_7", "eafc-collect") + (success) + ResManager.loadKDString("条","ImportRelationsFormPlugin_8", "eafc-collect"));
                list.add(dynamicObject);
            }
            logger.info("更新任务监控成功,批次号：{}", taskId);
            // The success log line comes before the save. A failure in the save is caught below
            // and logged with the batch number.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.error("更新任务监控失败,批次号：{}", taskId,e);
        }
    }


    /**
     * 实现校验文件是否为xls或xlsx格式
     * @param fileUrl 文件路径
     */
    private static boolean isSupportedExcelFormat(String fileUrl) {
        // Null or blank input gives false. Otherwise the match is a case-insensitive suffix test
        // against "xls" or "xlsx", so "a.XLSX" gives true.
        if (fileUrl == null || fileUrl.trim().isEmpty()) {
            return false;
        }

        // 支持的Excel格式
        List<String> supportedExtensions = Arrays.asList("xls", "xlsx");

        String lowerFileUrl = fileUrl.toLowerCase();
        for (String ext : supportedExtensions) {
            if (lowerFileUrl.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建单据关联任务
     * @param type 来源
     * @return 任务批号
     */
    private String createRelationTask(String type,String arcOrgNum) {

        // The random UUID becomes the batch number that later lookups on fpy_task_no depend on.
        String uniqueCode = UUID.randomUUID().toString();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_relation_task");
        QFilter qFilter = new QFilter("number", "=", arcOrgNum);
        // The archive org is looked up by the number captured during validation. If none matches,
        // the field is left unset and the task is still saved.
        DynamicObject[] arc_orgs = BusinessDataServiceHelper.load("eafc_arc_org", "id",
                qFilter.toArray());
        if(arc_orgs.length>0){
            dynamicObject.set("eafc_arcorg",arc_orgs[0]);
        }
        dynamicObject.set("fpy_start_time", new Date());
        dynamicObject.set("fpy_task_no", uniqueCode);
        dynamicObject.set("fpy_source",type);
        dynamicObject.set("fpy_targets", ResManager.loadKDString("凭证","ImportRelationsFormPlugin_9", "eafc-collect"));
        // Status 1 marks a running task; updateRelationTask later moves it to 2.
        dynamicObject.set("fpy_status", "1");
        dynamicObject.set("eafc_type", FpyRelationTaskConstant.eafcType.VAR_1.getValue());
        // The creator comes from the request context, which the pool task carries over from the
        // upload request.
        dynamicObject.set("fpy_creater", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        return uniqueCode;
    }

    /**
     * 创建导入结果日志
     * @param taskId 单据关联任务批次号
     * @param billtype 单据编码
     * @param success 成功总数
     * @param failSaveCount 失败保存的数量
     * @param failMessages 失败信息
     * @param sourceObj 来源对象
     * @param total 总数
     */
    private void createImportTask(String taskId,String billtype,int success,int failSaveCount, Map<Integer, String> failMessages,String sourceObj,int total) {
        try{
            QFilter qFilter = new QFilter("fpy_task_no", "=", taskId);
            // Reads back the task written by createRelationTask and updated by updateRelationTask.
            // If no task is found, Ses[0] throws, the error is caught below, and no log is
            // written.
            DynamicObject[] Ses = BusinessDataServiceHelper.load("fpy_relation_task", "id,fpy_start_time,fpy_end_time",
                    qFilter.toArray());
            Date StartTime = Ses[0].getDate("fpy_start_time");
            Date EndTime = Ses[0].getDate("fpy_end_time");
            // The duration is in milliseconds and is stored as whole seconds by integer division,
            // so 2500 ms becomes 2.
            Long duration = EndTime.getTime() - StartTime.getTime();
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("eafc_import_log");
            result.set("eafc_batchnum", taskId);
            result.set("creator",RequestContext.get().getUserId());
            result.set("eafc_starttime", StartTime);// 开始时间
            result.set("eafc_endtime",  EndTime);// 结束时间
            result.set("eafc_consume_time", duration/1000L);// 耗时
            result.set("eafc_sourceobj", sourceObj);
            result.set("eafc_targetobj", ResManager.loadKDString("凭证","ImportRelationsFormPlugin_9", "eafc-collect"));
            result.set("eafc_type", "1");
            result.set("eafc_total", total);// 总数
            // The name comes from getTemplateName, which covers only the three voucher import
            // types. Store-config uploads return early in upload and never reach this method.
            result.set("eafc_template", getTemplateName(billtype));
            List<Integer> failRows = new ArrayList<>(16);
            DynamicObjectCollection dynamicObjectCollection = result.getDynamicObjectCollection("fpy_entryentity");
            // Adds one entry row per error message, keyed by row number. eafc_fails therefore
            // equals the number of rows in the error map, not failSaveCount.
            for (Map.Entry<Integer, String> integerStringEntry : failMessages.entrySet()) {
                DynamicObject entry = dynamicObjectCollection.addNew();
                entry.set("eafc_rows", integerStringEntry.getKey());
                entry.set("eafc_desc", integerStringEntry.getValue());
                //失败行数
                failRows.add(integerStringEntry.getKey());
            }
            result.set("eafc_fails",failRows.size());
            SaveServiceHelper.save(new DynamicObject[]{result});
        } catch (Exception e){
            logger.error("创建导入结果日志失败,批次号：{}", taskId,e);
        }
    }


    /**
     * 获取模板名称
     * @param billType 单据编码
     * @return 模板名称
     */
    private String getTemplateName(String billType){
        // Returns the download file name for the three voucher types. Any other type returns "".
        if("eafc_bank_receipt".equals(billType)){
            return "银行回单匹配凭证模版.xlsx";
        }else if ("eafc_invoice".equals(billType)){
            return "发票匹配凭证模板.xlsx";
        } else if ("eafc_bill".equals(billType)) {
            return "单据匹配凭证模板.xlsx";
        }
        return "";
    }

    /**
     * Gives the name used for the uploaded template copy in downloadTemplate. Any other type gets
     * "", but downloadTemplate has already returned for types without a template path.
     */
    private String getTemplateNum(String type){
        String num="";
        if("eafc_bill".equals(type)){
            num="billVoucherRelaitonTemplate";
        }else if ("eafc_invoice".equals(type)) {
            num="invoiceVoucherRelationTemplate";
        }else if ("eafc_bank_receipt".equals(type)) {
            num="bankReturnVoucherRelationTemplate";
        }else if("eafc_store_config_base".equals(type)){
            num="storeConfigTemplate";
        }
        return num;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent receives sync_relation only when an upload has passed validation and started
        // the pool import. Closing in any other case returns nothing.
        if ("true".equals(this.getView().getPageCache().get("sync"))){
            this.getView().returnDataToParent("sync_relation");
        }
    }
}
