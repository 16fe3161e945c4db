/*
 * Accepts file chunks, checks each against its MD5, stores it in the attachment file service and
 * records it in fpy_file_chunk under its batch number. merge later reads a batch's records and
 * joins the stored chunks into a temporary file. It checks the whole file's MD5, uploads it, saves
 * an fpy_aws_transfer record and an eafc_handoveraccept record, then dispatches a realtime job for
 * the batch. Every chunk of a batch must therefore be uploaded before merge is called. Both public
 * methods report errors in the returned errcode/description map instead of throwing.
 */
package kd.eafc.collect.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.FpyAwsTransferConstant;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 文件分片服务
 */
public class FileChunkService {

    private final static Log LOGGER = LogFactory.getLog(FileChunkService.class);

    /**
     * One attachment file service shared by upload and merge, so the URL a chunk upload returns
     * can be read back during merge.
     */
    private final static FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * @param fbatchNum 批次号
     * @param chunkFileName 文件名
     * @param fileMD5 文件MD5
     * @param chunkFile 分片
     */
    public Map<String, Object> upload(String fbatchNum, String chunkFileName, String fileMD5, byte[] chunkFile) {
        Map<String, Object> resultMap = new HashMap<>();
        // The stream wraps the same bytes that are hashed, so the stored content is exactly what
        // passed the check.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(chunkFile)) {
            String md5 = this.getMD5(chunkFile);
            // getMD5 returns lowercase hex, and equals is case-sensitive, so an uppercase or null
            // fileMD5 fails here and the chunk is neither stored nor recorded.
            if(!md5.equals(fileMD5)){
                throw new Exception("分片文件MD5校验不通过");
            }
            // Throws for a name that resolves outside the chunk directory, such as "../a.zip",
            // which turns the call into a failure response.
            String uploadPath = this.getUploadPath(chunkFileName);
            FileItem fileItem = new FileItem(chunkFileName, uploadPath, inputStream);
            String fileUrl = FILE_SERVICE.upload(fileItem);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_file_chunk");
            dynamicObject.set("fpy_batchnum", fbatchNum);
            dynamicObject.set("fpy_chunk_filename", chunkFileName);
            dynamicObject.set("fpy_chunkmd5", fileMD5);
            dynamicObject.set("fpy_fileurl", fileUrl);

            // The record is saved only after the file upload has returned its URL, because merge
            // finds chunks through these records.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
            resultMap.put("description", ErrorType.SUCCESS.getDescription());
            LOGGER.info("上传文件返回:{}", resultMap);
        } catch (Exception e){
            LOGGER.error("上传文件出错", e);
            resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
            // The description is fixed text rather than the ErrorType description, for every kind
            // of failure.
            resultMap.put("description", "上传文件出错");
            LOGGER.info("上传文件返回:{}", resultMap);
        }
        return resultMap;
    }

    /**
     * @param fbatchNum 批次号
     * @param fileName 文件名
     * @param fileMD5 文件MD5
     */
    public Map<String, Object> merge(String fbatchNum, String fileName, String fileMD5) {
        Map<String, Object> resultMap = new HashMap<>();
        File tempFile = null;
        try {
            // The merged bytes go to a temporary file rather than memory while the chunks are
            // joined; the finally block removes it.
            tempFile = File.createTempFile("temp", ".zip");
            try (FileOutputStream fos = new FileOutputStream(tempFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                // 预处理查询所有分片符合条件的数据
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpy_file_chunk",
                        "fpy_chunk_filename,fpy_chunkmd5,fpy_fileurl",
                        new QFilter[]{new QFilter("fpy_batchnum", "=", fbatchNum)},"id");
                // A batch with no chunk records fails before anything is written or saved.
                if(CollectionUtils.isEmpty(dynamicObjects)){
                    throw new Exception("分片文件不存在,批次号:" + fbatchNum);
                }
                // 遍历所有的匹配的文件读取流
                Set<String> mergedChunkNames = new HashSet<>();
                for (DynamicObject obj : dynamicObjects) {
                    // Chunks are appended in the order of their record id, so the merged MD5
                    // matches only if the chunks were saved in file order. A chunk sent again
                    // under the same name, e.g. after a timeout, is appended once, where it first came.
                    if (!mergedChunkNames.add(obj.getString("fpy_chunk_filename"))) {
                        continue;
                    }
                    try (InputStream is = FILE_SERVICE.getInputStream(obj.getString("fpy_fileurl"));
                         BufferedInputStream bis = new BufferedInputStream(is)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = bis.read(buffer)) > 0) {
                            bos.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
            // 文件md5校验，不通过则停止入库
            String fileLength = tempFile.length() + "";
            // The size is taken before hashing as a decimal byte count string, e.g. "1048576", and
            // is stored later as zipsize. The whole merged file is then loaded into memory to
            // compute its MD5.
            String md5 = this.getMD5(this.fileToByteArray(tempFile));
            // A mismatch stops the merge before any upload or record is saved, so a partial or
            // out-of-order batch leaves no transfer or handover records.
            if(!md5.equals(fileMD5)){
                throw new Exception("合并文件MD5校验不通过");
            }

            // The final file name goes through the same directory check as chunk names.
            String uploadPath = this.getUploadPath(fileName);
            String fileUrl;
            try (InputStream inputStream = Files.newInputStream(tempFile.toPath())){
                FileItem fileItem = new FileItem(fileName, uploadPath, inputStream);
                fileUrl = FILE_SERVICE.upload(fileItem);
            } catch (Exception e) {
                throw new Exception("上传文件出错", e);
            }

            // 保存到AWS同步服务
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_aws_transfer");
            dynamicObject.set("fpy_batchnum", fbatchNum);
            // New transfer records start in status VAR_A, with creation and modification time both
            // set to now.
            dynamicObject.set("fpy_billstatus", FpyAwsTransferConstant.FpyBillstatus.VAR_A.getValue());
            dynamicObject.set("fpy_fileurl", fileUrl);
            dynamicObject.set("fpy_creater", RequestContext.get().getCurrUserId());
            dynamicObject.set("fpy_createdate", new Date());
            dynamicObject.set("fpy_modifydate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // 保存到交接接收单
            DynamicObject accept = BusinessDataServiceHelper.newDynamicObject("eafc_handoveraccept");
            accept.set("fileurl",fileUrl);
            accept.set("source","C");
            accept.set("lot",fbatchNum);
            accept.set("startdate", new Date());
            accept.set("status","A");
            // The handover record gets a single entry row that describes the merged zip: name, URL
            // and byte size.
            DynamicObjectCollection entryEntities = accept.getDynamicObjectCollection("entryentity");
            DynamicObject entityEntity = new DynamicObject(entryEntities.getDynamicObjectType());
            entityEntity.set("zipname", fileName);
            entityEntity.set("attachmenturl", fileUrl);
            entityEntity.set("zipsize", fileLength);
            entryEntities.add(entityEntity);
            SaveServiceHelper.save(new DynamicObject[]{accept});

            // 创建AWS文件迁移分析异步任务
            this.createTransferAnalysisTask(fbatchNum);
            // Success is reported only after both records are saved and the analysis job has been
            // dispatched.
            resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
            resultMap.put("description", ErrorType.SUCCESS.getDescription());
            LOGGER.info("合并文件返回:{}", resultMap);
        } catch (Exception e){
            LOGGER.error("合并文件出错", e);
            resultMap.put("errcode", ErrorType.UPLOAD_FILE_IS_FAIL.getErrcode());
            resultMap.put("description", "上传文件出错");
            LOGGER.info("合并文件返回:{}", resultMap);
        } finally {
            if(null != tempFile){
                // Runs on success and on failure, so no temporary file stays behind once the first
                // try block has created one.
                tempFile.delete();
            }
        }
        return resultMap;
    }

    /**
     * 生成文件存储路径，路径须位于分片目录内
     * @param name 文件名
     * @return 存储路径
     */
    private String getUploadPath(String name) throws Exception {
        String baseDir = EafcUtil.getInvoiceDir("filechunk");
        // The name is appended with no separator, so baseDir must end with one. For example, a
        // base ".../filechunk" and the name "a" would give ".../filechunka".
        String uploadPath = baseDir + name;
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(uploadPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements after normalization. "filechunka" therefore
        // does not start with "filechunk", and "/x/filechunk/../a.zip" becomes "/x/a.zip", which
        // is outside the base. Both are rejected.
        if (!target.startsWith(base)) {
            throw new Exception("文件名不合法:" + name);
        }
        return uploadPath;
    }

    /**
     * 计算字节数组的MD5
     * @param bytes
     * @return
     */
    private String getMD5(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, e.g. -1 & 0xff = 255 gives "ff", so
                // the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide MD5, so this is wrapped as unchecked
            // instead of being declared.
            throw new RuntimeException("MD5算法不可用", e);
        }
    }

    /**
     * 将文件转换为字节数组
     * @param file 文件对象
     * @return 字节数组
     */
    private byte[] fileToByteArray(File file) throws IOException {

        // Reads the whole file into a growing in-memory buffer, so the merged file size is limited
        // by available heap.
        try (FileInputStream fis = new FileInputStream(file)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; // 创建一个缓冲区
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead); // 将读取到的字节写入内存
                }
                return bos.toByteArray(); // 返回字节数组
            }
        }
    }

    /**
     * Builds a realtime scheduled job that carries the batch number as its only parameter. The job
     * runs as the current user and organization, so the analysis task can locate the records merge
     * has just saved.
     */
    private String createTransferAnalysisTask(String batchNum){
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("batchNum", batchNum);
        JobInfo jobInfo = new JobInfo();
        RequestContext context = RequestContext.get();
        // parseLong throws for a non-numeric user id. In merge that turns into a failure response
        // even though both records are already saved.
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setAppId("ecollect");
        jobInfo.setNumber("fpy_aws_transfer_analysis_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.collect.task.AWSTransferAnalysisTask");
        // Runs for different batches may execute at the same time.
        jobInfo.setRunConcurrently(true);
        // Returns the dispatch result, which merge does not use.
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}
