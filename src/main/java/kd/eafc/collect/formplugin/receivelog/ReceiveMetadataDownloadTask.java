/*
 * Runs as a scheduled task that collects the XML files of every inspect batch sharing an archive
 * log's batch number, zips them and uploads the zip to the attachment file service. execute first
 * saves an eafc_download_mag record marked as in progress, then calls saveFile. Its finally block
 * reloads that record by downMagId and marks it either done, with the upload path, or failed, with
 * the error message. The downloadAtom flag is set on each run and carries the outcome from the
 * try/catch to the finally. saveFile works in a per-run temporary directory under the user home
 * and deletes it afterwards.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.ZipUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 导出元数据
 *
 */
public class ReceiveMetadataDownloadTask extends AbstractTask {


    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Read from the current request context when the task object is built, not from the context
     * passed to execute; it becomes part of the local temp path.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    // 生成账号文件夹名称
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";

    // 文件生成目录
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator
            + BIZ_APPNUMBER + File.separator + "METADATA_DOWNLOAD";

    // 存放地址
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("METADATA_DOWNLOAD");

    // 临时文件存放地址
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";
    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(ReceiveMetadataDownloadTask.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    public static final String PARAM_LOGID = "PARAM_LOGID";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
    public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";

    //文件表单字段
    public static final String FILE_URL = "FILE_URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ENTRY_FILE = "eafc_entryfile";

    private final static String DOWNLOAD_MAG = "eafc_download_mag";

    //下载管理表单id
    private String downMagId;

    private AtomicBoolean downloadAtom;

    //操作人信息
    private DynamicObject userOptDyObj;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String tmpFileZip = null;
        String errMsg = null;
        try {
            // Reset to true on each run; any exception below sets it to false, and the finally
            // block uses it to choose between the success and failure updates.
            downloadAtom = new AtomicBoolean(true);
            Object logId = map.get(PARAM_LOGID);
            String userOptId = (String) map.get(PARAM_OPTUSERID);
            // The operator id is optional and arrives as a string; a non-numeric value makes
            // parseLong throw, so the run ends in the catch block. If no user row matches,
            // userOptDyObj keeps its previous value.
            if(StringUtils.isNotEmpty(userOptId)){
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user",
                        "id,name,number",new QFilter("id","=",userOptIdLong).toArray());
                if(tmpObjs != null && tmpObjs.length > 0){
                    this.userOptDyObj = tmpObjs[0];
                }
            }
            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date,"yyyy-MM-dd");
            // Milliseconds elapsed since midnight UTC, which keeps task names apart within one
            // day; for example, a run at 01:00:00.500 UTC gives 3600500, so the name ends with
            // _3600500.
            long dayTime = date.getTime() % (1000 * 60 * 60 * 24);
            String rootName = ResManager.loadKDString("归档元数据下载", "ReceiveMetadataDownloadTask_0", "eafc-collect");
            String taskName = rootName + "_" + nowDateStr + "_" + dayTime;
            /*创建下载管理信息*/
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
            magDyObj.set("billno",taskId);
            magDyObj.set("eafc_name", taskName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user",userOptDyObj);
            // Status codes as used in this class: 1 while generating, 2 once the file is uploaded,
            // 3 on failure; progress goes from 0% straight to 100% in the finally block.
            magDyObj.set("eafc_taskprocess","0%");
            magDyObj.set("eafc_taskstatus","1");
            magDyObj.set("eafc_operation_time",1);
            magDyObj.set("eafc_des_status",ResManager.loadKDString("文件生成中", "ReceiveMetadataDownloadTask_1", "eafc-collect"));
            // Saved before any other work so the record gets an id, which the finally block uses
            // through downMagId to reload it.
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
            downMagId = magDyObj.getString("id");

            DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(logId, "eafc_archive_log");
            // Loads all fields of every inspect batch with the log's batch number; these rows
            // supply the XML paths to pack.
            DynamicObject[] inspectBatch = BusinessDataServiceHelper.load("eafc_inspect_batch",
                    EafcUtil.getAllFieldSql("eafc_inspect_batch"),
                    new QFilter[]{new QFilter("eafc_batch_num", "=", archiveLog.get("eafc_batch_num"))});
            // With no batches there is nothing to zip; the exception reaches the catch and the
            // record is marked failed with this message.
            if (inspectBatch.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有可下载的元数据", "ReceiveMetadataDownloadTask_2", "eafc-collect"));
            }
            logger.info("开始保存文件,batch:{}", archiveLog.get("eafc_batch_num"));
            tmpFileZip = saveFile(inspectBatch);
        } catch (Exception e) {
            downloadAtom.set(false);
            logger.error("下载元数据失败", e);
            errMsg = e.getMessage();
        }finally {
            // Errors while updating the record are only logged, so execute does not throw from
            // here.
            try{
                /*更新下载管理信息*/
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG);
                downloadMag.set("eafc_taskprocess","100%");
                if(downloadAtom.get()){
                    //下载成功
                    downloadMag.set("eafc_downloadurl",tmpFileZip);
                    downloadMag.set("eafc_taskstatus","2");
                    downloadMag.set("eafc_des_status",ResManager.loadKDString("文件已生成", "ReceiveMetadataDownloadTask_3", "eafc-collect"));
                }else{
                    downloadMag.set("eafc_errmsg",errMsg);
                    downloadMag.set("eafc_taskstatus","3");
                    downloadMag.set("eafc_des_status",ResManager.loadKDString("文件生成失败", "ReceiveMetadataDownloadTask_4", "eafc-collect"));
                }
                SaveServiceHelper.save(new DynamicObject[]{downloadMag});
            }catch (Exception e1){
                String eMsg = EafcUtil.collectExceptionStackMsg(e1);
                logger.info(eMsg);
            }
        }
    }

    /**
     * zip生成 + 读取文件/文件夹路径
     * @return 上传后的文件地址
     */
    private String saveFile(DynamicObject[] inspectBatch) throws Exception {
        // A fresh UUID directory keeps separate runs for the same tenant from sharing temp files.
        String uuid = UUID.randomUUID().toString();
        // inspectBatch is never empty here, because execute rejects an empty result; all rows
        // share one batch number, so the zip is named after it, for example B001.zip.
        String fileName = inspectBatch[0].getString("eafc_batch_num") + ".zip";
        //生成zip目录
        String tmpDirPath = APP_NUMBERPATH + File.separator + uuid;
        //TEMP_FILE_PATH文件目录
        String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
        File tempFilePathDir = FileUtils.createNewFile(tempFilePath);
        tempFilePathDir.mkdirs();
        //TEMP_ZIP_PATH文件目录
        String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;
        File tempZipPathDir = FileUtils.createNewFile(tempZipPath);
        tempZipPathDir.mkdirs();
        //临时根目录
        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        // 文件输入流
        InputStream zipIn = null;
        try {
            for (DynamicObject batch : inspectBatch) {
                // Batches whose XML path is absent from the file service are skipped without
                // error, so the zip may hold fewer files than there are rows.
                if (fileService.exists(batch.getString("eafc_xml_path"))) {
                    String xmlName = batch.getString("eafc_xml_name");
                    // Without a stored name, the file name is the text after the last '/' of the
                    // resolved path, so a/b/c.xml gives c.xml; rows with the same name share one
                    // temp file, and the later copy overwrites the earlier one.
                    if (StringUtil.isEmpty(xmlName)) {
                        xmlName = StringUtil.substringAfterLast(FileUtils.getRealPath(batch.getString("eafc_xml_path")), "/");
                    }
                    File tempFile = new File(tempFilePathDir, xmlName);
                    tempFile.createNewFile();
                    try (InputStream inputStream = fileService.getInputStream(batch.getString("eafc_xml_path"))) {
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);
                    }
                }
            }
            //生成zip文件
            String zipFilePath = tempZipPath + File.separator + fileName;
            // Zips the contents of TEMP_FILE_PATH into TEMP_ZIP_PATH; the two folders are
            // siblings, so the zip is never written inside the folder being zipped.
            ZipUtils.zipFiles(tempFilePathDir.getAbsolutePath(), zipFilePath);
            File zipFile = FileUtils.createNewFile(zipFilePath);
            // 获取上传文件大小限制
            long maxUploadSize = fileService.maxUploadSize();
            if (!zipFile.exists()) {
                throw new EafcFileException(ResManager.loadKDString("zip 生成失败", "ReceiveMetadataDownloadTask_5", "eafc-collect"));
            }
            // Both sizes are in bytes; a zip over the service limit fails the run instead of being
            // uploaded.
            if (zipFile.length() > maxUploadSize) {
                throw new EafcFileException(ResManager.loadKDString("最大上传文件大小为:", "ReceiveMetadataDownloadTask_6", "eafc-collect") + maxUploadSize
                        + ResManager.loadKDString(" b,不能超过该大小,建议分批上传!", "ReceiveMetadataDownloadTask_7", "eafc-collect"));
            }
            zipIn = Files.newInputStream(zipFile.toPath());
            // A random path segment keeps repeated uploads of the same batch from landing on one
            // URL.
            String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            // 上传文件
            return fileService.upload(fileItem);
        } finally {
            // Runs on success and on failure: the stream is closed first, then the whole UUID
            // directory is deleted, including both temp folders and the zip.
            if (zipIn != null) {
                zipIn.close();
            }
            if (tmpDir.exists()) {
                // 删除文件夹和文件
                org.apache.commons.io.FileUtils.deleteDirectory(tmpDir);
            }
        }
    }

}
