/*
 * Implements a three-step chunked upload. uploadBigFile saves a file-description record and
 * returns its primary key as the uploadId. uploadChunk checks each chunk's MD5, stores the chunk
 * through the attachment file service and saves a row pointing at the stored copy. mergeFile loads
 * those rows, downloads and joins them in chunk order, then either reuses an already stored file
 * with the same SHA-256 or uploads the result under an archive path; it records it as an
 * attachment or an XML upload and deletes the chunk rows and files. XML files whose first 128
 * bytes contain <docinfo> are also parsed on a background executor into per-record rows, and each
 * public entry reports any Exception as errcode 10100 rather than throwing it.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.GetFileIdDto;
import kd.eafc.collect.model.UploadChunkDto;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.service.UploadBigFileService;
import kd.eafc.common.constant.collect.EafcUploadXmlConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; the only state the three upload steps share lives in the file-id and
 * chunk tables and in the attachment file service.
 */
public class UploadBigFileServiceImpl implements UploadBigFileService, Serializable {

    private static final Log log = LogFactory.getLog(UploadBigFileServiceImpl.class);

    /**
     * 获取文件ID
     * @param getFileIdModel 文件上传信息
     * @return map
     */
    @Override
    public Map<String, Object> uploadBigFile(JSONObject getFileIdModel) {
        Map<String, Object> result = new HashMap<>();
        long startTime = System.currentTimeMillis();
        log.info("uploadBigFile开始, getFileIdModel:{}", getFileIdModel);
        try {
            // The JSON is converted to a DTO and then to a data entity; an exception from either
            // step or from the save falls into the catch and yields 10100 with no uploadId.
            GetFileIdDto getFileIdDto = GetFileIdDto.convertToDto(getFileIdModel);

            DynamicObject getFileIdDynObj = getFileIdDto.toDynamicObject();
            DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{getFileIdDynObj});
            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("上传成功","UploadBigFileServiceImpl_0",
                    "eafc-collect"));
            Map<String, Object> data = new HashMap<>();
            // mergeFile later takes this value from the chunk rows and passes it to loadSingle on
            // fpy_get_file_id_model to read the file's name, period, account book, batch number
            // and business type.
            data.put("uploadId", save[0].getPkValue());
            result.put("data", data);
            log.info("uploadBigFile全部完成, 总耗时:{}ms, 返回结果:{}", System.currentTimeMillis() - startTime, result);
            return result;
        } catch (Exception e) {
            log.error("uploadBigFile上传失败, 已耗时:" + (System.currentTimeMillis() - startTime) + "ms", e);
            result.put("errcode", "10100");
            result.put("description", ResManager.loadKDString("上传失败","UploadBigFileServiceImpl_1",
                    "eafc-collect"));
            log.info("uploadBigFile返回结果(失败):{}", result);
            return result;
        }
    }

    /**
     * 上传分片
     * @param uploadChunkModel 分片信息
     * @return map
     */
    @Override
    public Map<String, Object> uploadChunk(JSONObject uploadChunkModel) {
        Map<String, Object> result = new HashMap<>();
        long startTime = System.currentTimeMillis();
        long stepTime = startTime;
        try {
            UploadChunkDto uploadChunkDto = UploadChunkDto.convertToDto(uploadChunkModel);
            String chunkMd5 = uploadChunkDto.getChunkMd5();
            byte[] bytes = uploadChunkDto.getBytes();
            log.info("uploadChunk开始, uploadId:{}, current:{}, 分块大小:{}字节",
                    uploadChunkDto.getUploadId(), uploadChunkDto.getCurrent(),
                    bytes == null ? 0 : bytes.length);

            // The MD5 of the raw chunk bytes is compared as lowercase hex; a mismatch becomes an
            // exception, so the chunk is neither stored nor recorded and the caller gets 10100.
            if (!checkFileMd5(bytes, chunkMd5)) {
                throw new RuntimeException("md5校验失败");
            }
            log.info("uploadChunk分块md5校验通过, 耗时:{}ms", System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            // The stored name is only the current millisecond time with a .txt suffix and carries
            // no chunk identity; the chunk's link to its upload lives in the saved row, which
            // keeps the stored path in fpy_server_url.
            String fileName = System.currentTimeMillis() + ".txt";
            String path;
            // FileItem is given a stream over a temporary copy of the bytes; closing the stream at
            // the end of this try-with-resources also deletes that copy.
            try (FileInputStream fis = bytesToFis(bytes, fileName)) {
                String uploadPath = (EafcUtil.getInvoiceDir("bigFile") + fileName);
                FileItem fi = new FileItem(fileName, uploadPath, fis);
                fi.setCreateNewFileWhenExists(true);
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // The path returned by the file service, not uploadPath, is stored; mergeFile
                // reads it back to fetch the bytes and later deletes the file at that path.
                path = fs.upload(fi);
            }
            log.info("uploadChunk分块文件上传完成, path:{}, 耗时:{}ms", path, System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            System.getProperty("domain.contextUrl");
            DynamicObject uploadChunkDynObj = uploadChunkDto.toDynamicObject();
            uploadChunkDynObj.set("fpy_server_url", path);
            // If this save fails, the uploaded chunk file stays in the file service and the caller
            // gets 10100; resending the chunk uploads another copy under a new time-based name.
            SaveServiceHelper.save(new DynamicObject[]{uploadChunkDynObj});
            log.info("uploadChunk入库完成, 耗时:{}ms", System.currentTimeMillis() - stepTime);
            log.info("uploadChunk全部完成, uploadId:{}, current:{}, 总耗时:{}ms",
                    uploadChunkDto.getUploadId(), uploadChunkDto.getCurrent(), System.currentTimeMillis() - startTime);

            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("上传成功","UploadBigFileServiceImpl_0",
                    "eafc-collect"));
            log.info("uploadChunk返回结果:{}", result);
            return result;
        } catch (Exception e) {
            log.error("分片上传文件失败, 已耗时:" + (System.currentTimeMillis() - startTime) + "ms", e);
            result.put("errcode", "10100");
            result.put("description", ResManager.loadKDString("上传失败","UploadBigFileServiceImpl_1",
                    "eafc-collect"));
            log.info("uploadChunk返回结果(失败):{}", result);
            return result;
        }
    }

    /**
     * 合并并分类保存文件
     * @param uploadId uploadId
     * @param fileMd5 fileMd5
     * @return map
     */
    @Override
    public Map<String, Object> mergeFile(String uploadId, String fileMd5) {
        Map<String, Object> result = new HashMap<>();
        long startTime = System.currentTimeMillis();
        long stepTime = startTime;
        log.info("mergeFile开始, uploadId:{}, fileMd5:{}", uploadId, fileMd5);
        try {
            // Chunk rows are found by uploadId when one is given, otherwise by the whole-file MD5.
            String selectFiled = String.join(",", "fpy_total", "fpy_uploadid", "fpy_chunksize", "fpy_current",
                    "fpy_bytes", "fpy_bytes_tag", "fpy_chunkmd5", "fpy_filemd5", "fpy_server_url", "id");
            QFilter filter = null;
            if (StringUtils.isNotEmpty(uploadId)) {
                filter = new QFilter("fpy_uploadid", "=", uploadId);
            } else {
                filter = new QFilter("fpy_filemd5", "=", fileMd5);
            }
            DynamicObject[] chunks = BusinessDataServiceHelper.load("fpy_upload_chunk", selectFiled, filter.toArray());
            log.info("mergeFile查询分块完成, 分块数:{}, 耗时:{}ms", chunks.length, System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            // Zero matching rows is reported as success because a completed merge deletes its
            // chunk rows, so a repeated merge call returns 0000 without redoing work; an uploadId
            // that never had chunks gets the same reply.
            if (chunks.length == 0) {
                log.info("mergeFile分块数为0(之前已合并成功), uploadId:{}, fileMd5:{}, 总耗时:{}ms", uploadId, fileMd5, System.currentTimeMillis() - startTime);
                result.put("errcode", "0000");
                result.put("description", ResManager.loadKDString("合并成功","UploadBigFileServiceImpl_2",
                        "eafc-collect"));
                log.info("mergeFile返回结果(已合并):{}", result);
                return result;
            }
            // When the lookup was by MD5, the uploadId for the file-id record is taken from the
            // first loaded row.
            uploadId = chunks[0].getString("fpy_uploadid");

            List<byte[]> chunkList = new ArrayList<>();
            // Chunks must be numbered 1 to N with no gaps, where N is the fpy_total of the stored
            // chunk rows, or the number of distinct chunk numbers when no total was sent. The bytes
            // are concatenated in that order, not in load order. If any number is
            // missing, get() throws, and the merge returns 10100 with the chunk rows left in
            // place.
            String totalStr = chunks[0].getString("fpy_total");
            // For example, fpy_total "3" with rows numbered 1, 2 and 3 fetches three files in that
            // order, while a non-numeric total with rows numbered 1, 2, 2 and 3 counts three
            // distinct numbers.
            int total = StringUtils.isNumeric(totalStr) ? Integer.parseInt(totalStr)
                    : (int) Arrays.stream(chunks).map(k -> k.getString("fpy_current")).distinct().count();
            for (int i = 1; i < total + 1; i++) {
                int finalI = i;
                // Each pass scans all loaded rows; when two rows share a number, the first one in
                // load order is used.
                DynamicObject curChunk = Arrays.stream(chunks).filter(k -> StringUtils.equals(String.valueOf(finalI), k.getString("fpy_current"))).findFirst().get();
                String serverUrl = curChunk.getString("fpy_server_url");

                // Each chunk is read fully into memory and then copied once more into one merged
                // array, so the whole file sits in the heap at least twice during the merge.
                chunkList.add(urlTobyte(serverUrl));
            }
            byte[] fileByte = mergeByteArrays(chunkList);
            log.info("mergeFile下载并合并分块完成, 分块数:{}, 合并大小:{}字节, 耗时:{}ms",
                    chunks.length, fileByte.length, System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            // The file-id record supplies the name and archive attributes; without it the merge
            // ends in 10100 and the chunk rows stay in place for another attempt.
            DynamicObject file = BusinessDataServiceHelper.loadSingle(uploadId, "fpy_get_file_id_model");
            if (file == null) {
                log.error("根据uploadId获取到的文件为空!");
                throw new RuntimeException();
            }
            String fileName = file.getString("fpy_filename");
            log.info("fileName:{}", fileName);
            boolean isXml;
            String fileHash;
            String fileUrl;
            // The temporary copy is opened here but only read when a new upload is needed; leaving
            // the block deletes it in either case.
            try (FileInputStream fis = bytesToFis(fileByte, fileName)) {
                String copyStr = "";
                String fileType = StringUtil.substringAfterLast(fileName, ".");
                if ("xml".equalsIgnoreCase(fileType)) {
                    // Only the first 128 bytes are decoded as UTF-8 to look for <docinfo>; when
                    // the merged file is shorter than 128 bytes the buffer stays zero-filled, the
                    // tag cannot be found and the file is handled as a plain attachment.
                    byte[] copy = new byte[128];

                    if (fileByte.length >= 128) {
                        System.arraycopy(fileByte, 0, copy, 0, 128);
                    }

                    copyStr = new String(copy, "utf-8");
                }

                // A file with an .xml extension but no <docinfo> in its head is stored as an
                // attachment, not as an XML upload.
                isXml = ("xml".equalsIgnoreCase(fileType) && copyStr.contains("<docinfo>"));
                // The SHA-256 of the merged bytes is the deduplication key; the lookup returns
                // null unless the archive_file_upload_check_hash setting is non-empty, a row with
                // this hash exists and its stored file still exists.
                fileHash = FileUtils.getSha256(new ByteArrayInputStream(fileByte));
                DynamicObject uploadFile = !isXml ? this.getUploadAttachment(fileHash) : this.getUploadXml(fileHash);
                fileUrl = "";
                if (uploadFile == null) {
                    log.info("businessType:{}", file.get("fpy_businesstype"));
                    String businesstype = file.getString("fpy_businesstype");
                    // Business types 2 and 4 are folded into 1 and 3 before the archive category
                    // is chosen, the same mapping the save methods apply to the stored row; a null
                    // or non-numeric type ends in an exception and a 10100 reply.
                    if (businesstype.equals("2")) {
                        businesstype = "1";
                    }
                    if (businesstype.equals("4")) {
                        businesstype = "3";
                    }
                    BusinessTypeDto typeDto = (new BusinessTypeConfig()).getBusinessObjByBusType(Integer.parseInt(businesstype));
                    log.info("typeDto:{}", typeDto);
                    Object period = file.get("fpy_period");
                    log.info("period:{}", period);
                    Object accountbookno = file.get("fpy_accountbookno");
                    log.info("accountbookno:{}", accountbookno);

                    // The archive directory is built from a fresh random id, the period formatted
                    // as yyyyMMdd, the account book and the category's business code, so repeat
                    // uploads with the same name land in distinct directories.
                    String prefix = EafcUtil.getArchiveDir(UUID.randomUuid(), DateUtils.format(PeriodUtils.formatPeriod(period + ""), "yyyyMMdd"), accountbookno, typeDto.getBusinessCode());
                    // Only the last path segment of the client-supplied name is appended to the
                    // prefix, so a name like a/b/c.xml becomes c.xml.
                    String path = prefix + fileNameOnly(fileName);
                    log.info("path:{}", path);

                    FileItem fi = new FileItem(fileName, path, fis);
                    fi.setCreateNewFileWhenExists(true);
                    fileUrl = FileServiceFactory.getAttachmentFileService().upload(fi);
                } else {
                    // A duplicate reuses the existing stored URL, and a new record pointing at
                    // that same file is still saved below.
                    fileUrl = uploadFile.getString("eafc_fileurl");
                }
            }
            log.info("mergeFile文件处理(去重/上传)完成, isXml:{}, fileUrl:{}, 耗时:{}ms",
                    isXml, fileUrl, System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            if (!isXml) {
                saveUploadAttachment(file, fileByte.length, fileUrl, fileHash);
            } else if (isXml) {
                saveUploadXml(file, fileByte.length, fileUrl, fileHash);
            }
            log.info("mergeFile入库完成, isXml:{}, 耗时:{}ms",
                    isXml, System.currentTimeMillis() - stepTime);
            stepTime = System.currentTimeMillis();

            // Ids and stored paths are collected from every loaded row, including
            // duplicate-numbered rows or rows beyond the total that were not merged, so all of
            // them are removed.
            List<String> chunkUrls = new ArrayList<>(chunks.length);
            List<Object> chunkIds = new ArrayList<>(chunks.length);
            for (DynamicObject chunk : chunks) {
                chunkUrls.add(chunk.getString("fpy_server_url"));
                chunkIds.add(chunk.get("id"));
            }

            // Rows are deleted only after the merged file is recorded, so a failure at any earlier
            // step leaves the chunks in place for another merge attempt.
            DeleteServiceHelper.delete("fpy_upload_chunk", new QFilter[]{new QFilter("id", "in", chunkIds)});
            log.info("mergeFile删除分块库记录完成, 删除数:{}, 耗时:{}ms",
                    chunkIds.size(), System.currentTimeMillis() - stepTime);

            // Chunk files are deleted on a background executor after their rows are gone; a failed
            // file delete is only logged and does not change the 0000 result.
            asyncDeleteChunkFiles(chunkUrls);

            log.info("mergeFile全部完成, uploadId:{}, 总耗时:{}ms", uploadId, System.currentTimeMillis() - startTime);
            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("合并成功","UploadBigFileServiceImpl_2",
                    "eafc-collect"));
            log.info("mergeFile返回结果:{}", result);
            return result;
        } catch (Exception e) {
            log.error("mergeFile合并失败, uploadId:" + uploadId + ", 已耗时:" + (System.currentTimeMillis() - startTime) + "ms", e);
            result.put("errcode", "10100");
            result.put("description", ResManager.loadKDString("合并失败","UploadBigFileServiceImpl_3",
                    "eafc-collect"));
            log.info("mergeFile返回结果(失败):{}", result);
            return result;
        }
    }

    /**
     * Keeps the text after the last / or \, so dir\x/report.pdf gives report.pdf; an empty result,
     * . or .. raises KDBizException, and a null name becomes the text null through String.valueOf
     * and passes.
     */
    private static String fileNameOnly(String fileName) {
        String name = String.valueOf(fileName);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new KDBizException(String.format("文件名%s不合法", fileName));
        }
        return name;
    }

    /**
     * Writes the bytes to a new temporary file and returns a stream over it; the caller owns the
     * stream and must close it, as both callers do with try-with-resources, or the temporary file
     * stays on disk.
     */
    private FileInputStream bytesToFis(byte[] bytes, String fileName) throws IOException {
        Path tempPath = Files.createTempFile("temp", ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tempPath.toFile())) {
            fos.write(bytes);
        }
        // the temp file is removed once the returned stream is closed
        return new FileInputStream(tempPath.toFile()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    try {
                        Files.deleteIfExists(tempPath);
                    } catch (IOException e) {
                        log.warn("删除临时文件失败: {}", tempPath, e);
                    }
                }
            }
        };
    }

    /**
     * Sizes the result from the sum of chunk lengths, then copies each chunk at a running offset;
     * lengths 3, 5 and 2 give a 10-byte array with chunks starting at 0, 3 and 8, and an empty
     * list gives an empty array; the summed length must fit in an int.
     */
    public byte[] mergeByteArrays(List<byte[]> byteArrayChunks) {
        int totalLength = 0;
        for (byte[] chunk : byteArrayChunks) {
            totalLength += chunk.length;
        }

        byte[] mergedArray = new byte[totalLength];
        int currentIndex = 0;

        for (byte[] chunk : byteArrayChunks) {
            System.arraycopy(chunk, 0, mergedArray, currentIndex, chunk.length);
            currentIndex += chunk.length;
        }

        return mergedArray;
    }

    /**
     * Reads the stored file through the attachment file service in reads of up to 1024 bytes until
     * end of stream and returns all bytes; the stream is closed even when a read fails, and the
     * IOException reaches mergeFile's catch.
     */
    public byte[] urlTobyte(String urlStr) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fs.getInputStream(urlStr)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Hex-encodes the MD5 digest as two lowercase digits per byte and compares case-sensitively,
     * so only a 32-character lowercase expected value can match; an uppercase hex string fails.
     */
    public boolean checkFileMd5(byte[] bytes, String md5) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();

            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
        }
        if (md5.contentEquals(sb)) {
            return true;
        } else {
            log.error("分块文件/合并后文件md5校验失败!");
            return false;
        }
    }

    /**
     * Deduplication is off unless archive_file_upload_check_hash has a non-empty value; then the
     * newest row by id with the same hash is returned only if its stored file still exists, so a
     * row whose file was removed leads to a fresh upload.
     */
    private DynamicObject getUploadAttachment(String fileHash) {
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }

        QFilter qFilter = new QFilter("eafc_filehash", "=", fileHash);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment", new String[0]), qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }

        if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }

        return dynamicObjects.get(0);
    }

    /**
     * Same lookup against eafc_upload_xml rows: the newest row with the hash is reused only while
     * its stored file exists.
     */
    private DynamicObject getUploadXml(String fileHash) {
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }

        QFilter qFilter = new QFilter("eafc_filehash", "=", fileHash);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_xml", EafcUtil.getAllFieldSql("eafc_upload_attachment", new String[0]), qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }

        if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }

        return dynamicObjects.get(0);
    }

    /**
     * Copies the descriptive fields from the file-id record into a new eafc_upload_attachment row,
     * together with the merged size, URL, hash and current time.
     */
    private void saveUploadAttachment(DynamicObject object, int fileSize, String fileUrl, String fileHash) {
        String businesstype = object.getString("fpy_businesstype");
        if (businesstype.equals("2")) {
            businesstype = "1";
        } else if (businesstype.equals("4")) {
            businesstype = "3";
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_attachment");
        dynamicObject.set("eafc_orgno", object.get("fpy_accountbookno"));
        dynamicObject.set("eafc_period", object.get("fpy_period"));
        dynamicObject.set("eafc_batch_num", object.get("fpy_batchnumber"));
        dynamicObject.set("eafc_businesstype", businesstype);
        dynamicObject.set("eafc_filename", object.get("fpy_filename"));
        dynamicObject.set("eafc_filesize", fileSize);
        dynamicObject.set("eafc_fileurl", fileUrl);
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", fileHash);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void saveUploadXml(DynamicObject object, int fileSize, String fileUrl, String fileHash) {
        String businesstype = object.getString("fpy_businesstype");
        if (businesstype.equals("2")) {
            businesstype = "1";
        } else if (businesstype.equals("4")) {
            businesstype = "3";
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        // The id is drawn from the tk_eafc_upload_xml sequence before saving because the
        // background parser needs it to reload this row and to tag each parsed record.
        long id = DBServiceHelper.genLongIds("tk_eafc_upload_xml", 1)[0];
        dynamicObject.set("id", id);
        dynamicObject.set("eafc_orgno", object.get("fpy_accountbookno"));
        dynamicObject.set("eafc_period", object.get("fpy_period"));
        dynamicObject.set("eafc_batch_num", object.get("fpy_batchnumber"));
        dynamicObject.set("eafc_businesstype", businesstype);
        dynamicObject.set("eafc_filename", object.get("fpy_filename"));
        dynamicObject.set("eafc_filesize", fileSize);
        dynamicObject.set("eafc_fileurl", fileUrl);
        // The row starts with status 1 and a zero counter; the background parser replaces the
        // status when it finishes.
        dynamicObject.set("eafc_status", "1");
        dynamicObject.set("eafc_current_data", 0);
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", fileHash);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // Parsing is only queued here, so mergeFile can return 0000 before parsing finishes, and
        // parse failures never reach its result.
        saveUploadXmlData(id, object.get("fpy_batchnumber") + "");
    }

    /**
     * Runs on the uploadAnalysis executor: it reloads the saved XML row, parses its stored file
     * and saves one fpy_upload_xml_data row per data element.
     */
    private void saveUploadXmlData(Object id, final String batchNum) {
        ExecutorServiceUtil.getOrCreateExecutor("uploadAnalysis", "uploadAnalysis_threads", "10")
                .execute(() -> {
                    log.info("开始文件解析，文件ID:{}，批次号:{}", id, batchNum);
                    // The row is reloaded by id; if it is gone, nothing is parsed and no status is
                    // changed.
                    DynamicObject uploadXmlObj = BusinessDataServiceHelper.loadSingle(id, "eafc_upload_xml");
                    if (uploadXmlObj == null) {
                        log.error("文件不存在，文件ID:{}，批次号:{}", id, batchNum);
                        return;
                    }
                    try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(uploadXmlObj.getString("eafc_fileurl"))) {
                        if (inputStream == null) {
                            throw new KDBizException(String.format("文件%s找不到%s", uploadXmlObj.getString("eafc_filename"), uploadXmlObj.getString("eafc_fileurl")));
                        }
                        XmlDocinfo xmlDocinfo = XmlUtils.dataConversion(inputStream);
                        // A missing stream, an unparsable document or one without a data list
                        // raises KDBizException, which the catch only logs.
                        if (null == xmlDocinfo || null == xmlDocinfo.getDataList() || null == xmlDocinfo.getDataList().getData()) {
                            throw new KDBizException(String.format("文件%s解析出错%s", uploadXmlObj.getString("eafc_filename"), uploadXmlObj.getString("eafc_fileurl")));
                        }
                        List<?> dataList = xmlDocinfo.getDataList().getData();

                        List<DynamicObject> xmlDataObjs = Lists.newArrayListWithExpectedSize(dataList.size());
                        for (int y=0; y<dataList.size(); y++) {
                            // Each element must be a JSONObject; a failed cast skips the whole
                            // batch, since no data row is saved until the loop ends.
                            Map<String, Object> xmlDataMap = XmlUtils.parseJson2Map((JSONObject) dataList.get(y));
                            String dataJson = SerializationUtils.toJsonString(xmlDataMap);

                            DynamicObject xmlDataObj = BusinessDataServiceHelper.newDynamicObject("fpy_upload_xml_data");
                            xmlDataObj.set("fpy_uniqueid", xmlDataMap.get("billid"));
                            // fpy_data holds a preview: JSON of up to 100 characters as is, longer
                            // JSON cut to its first 100 characters plus ..., so a 250-character
                            // string becomes 103 characters; the full text goes to fpy_data_tag.
                            xmlDataObj.set("fpy_data", dataJson.length() <= 100 ? dataJson : dataJson.substring(0, 100) + "...");
                            xmlDataObj.set("fpy_data_tag", dataJson);
                            xmlDataObj.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_1.getValue());
                            xmlDataObj.set("fpy_xmlid", id);
                            xmlDataObj.set("fpy_batch_num", batchNum);
                            xmlDataObjs.add(xmlDataObj);
                        }
                        // All data rows are saved in one call before the header and count are set
                        // on the XML row; those two values are persisted by the save in finally.
                        SaveServiceHelper.save(xmlDataObjs.toArray(new DynamicObject[0]));
                        uploadXmlObj.set("fpy_header", SerializationUtils.toJsonString(xmlDocinfo.getHeader()));
                        uploadXmlObj.set("fpy_data_count", dataList.size());
                    } catch (Exception e) {
                        log.error("文件解析失败，文件ID:" + id + "，批次号:" + batchNum, e);
                    } finally {
                        // The row is marked with the VAR_2 status and saved whether parsing worked
                        // or not; when parsing failed before the header and count were set, those
                        // fields stay unset and the log holds the error.
                        uploadXmlObj.set("eafc_status", EafcUploadXmlConstant.Status.VAR_2.getValue());
                        SaveServiceHelper.save(new DynamicObject[]{uploadXmlObj});
                    }
                    log.info("结束文件解析，文件ID:{}，批次号:{}", id, batchNum);
                });
    }

    /**
     * Deletes each chunk file independently on the uploadChunkClean executor; a failure is logged
     * and the loop moves on, leaving that file in the file service with no row referring to it.
     */
    private void asyncDeleteChunkFiles(final List<String> chunkUrls) {
        ExecutorServiceUtil.getOrCreateExecutor("uploadChunkClean", "uploadChunkClean_threads", "10")
                .execute(() -> {
                    log.info("开始异步清理上传分块文件，分块数:{}", chunkUrls.size());
                    FileService fs = FileServiceFactory.getAttachmentFileService();
                    for (String url : chunkUrls) {
                        try {
                            fs.delete(url);
                        } catch (Exception e) {
                            log.error("删除分块文件失败:" + url, e);
                        }
                    }
                    log.info("结束异步清理上传分块文件，分块数:{}", chunkUrls.size());
                });
    }
}
