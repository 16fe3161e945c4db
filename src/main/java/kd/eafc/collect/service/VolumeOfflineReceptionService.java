/*
 * Imports offline transfer packages into the archive. For each package row on a reception task it
 * downloads the zip from the attachment file service, extracts every entry to temporary files, and
 * reads a catalogue XML and the per-document .eep XML files into nested maps. The catalogue and
 * the volume-level eep give one volume reception record, checked for matching numbers, duplicates,
 * book type and archive organization, and each catalogue file row with an eep gives one file
 * reception record. A single new transaction then creates or reuses the volume, creates business
 * bills with uploaded attachments, runs the inspection and saves the reception records. Problems
 * are stored as joined descriptions with status "1" on records and "D" on the package row, any
 * thrown error marks the whole task failed, and temporary files are removed in finally blocks at
 * package and entry level.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.collect.util.XmlToMapConverter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcBusinessTypeConstant;
import kd.eafc.common.constant.base.EafcLedgerConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * 案卷离线接收服务
 * </p>
 **/
public class VolumeOfflineReceptionService {

    private static final Log logger = LogFactory.getLog(VolumeOfflineReceptionService.class);
    /**
     * Attachment file service shared by all instances; it serves both the download of incoming
     * packages in getFile and every upload of eep, preview and attachment files.
     */
    private final static FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Shared parser for the "yyyy-MM-dd HH:mm:ss" period strings built in saveBillDynList;
     * SimpleDateFormat is not thread-safe, so every parse goes through a synchronized block on
     * this instance.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 接收附件流水号
     */
    private static final String RECEPTION_ATTACHMENT_SERIAL_KEY = "reception_attachment_serial";
    /**
     * Distributed cache region "eafc"; it is used only for the daily attachment serial counter via
     * incrBy, so the counter is shared by every node that runs this service.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Base prefix for upload paths; each upload appends a random UUID directory and the file name,
     * so two files with the same name never get the same path.
     */
    private final String SAVE_PATH = EafcUtil.getInvoiceDir("RECEPTION");

    /**
     * 执行入口
     *
     * @param offlineReceptionTaskId
     */
    public void execute(Object offlineReceptionTaskId) {
        //初始化接收任务对象
        DynamicObject receptionDyn = null;
        //离线接收文件列表
        List<File> fileList = Lists.newArrayListWithExpectedSize(16);
        //执行方法
        try {
            //初始化
            receptionDyn = BusinessDataServiceHelper.loadSingle(offlineReceptionTaskId, "eafc_handoveraccept");
            // With no task there is nothing to save a status on, so the method returns without
            // calling updateTaskFail.
            if (Objects.isNull(receptionDyn)) {
                logger.info(String.format("根据离线接收任务编号：%s，查询不到任务单", offlineReceptionTaskId));
                return;
            }
            // Each row of entryentity is one uploaded package; it carries the download URL in
            // attachmenturl and its own result in receivaestatus.
            DynamicObjectCollection entryEntity = receptionDyn.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                logger.info(String.format("根据离线接收任务编号：%s，查询不到文件数据", offlineReceptionTaskId));
                return;
            }
            // The timer starts before the loop, so taketime covers download, extraction, uploads
            // and saves of all packages; integer division truncates, e.g. 2999 ms gives "2".
            long startTime = System.currentTimeMillis();
            //遍历文件列表
            for (DynamicObject fileEntry : entryEntity) {
                String offlineReceptionFileUrl = fileEntry.getString("attachmenturl");
                //下载到临时文件
                File file = getFile(offlineReceptionFileUrl);
                // getFile returns null only for an empty URL; such a row is logged and skipped,
                // keeps its old status and adds nothing to fileList.
                if (Objects.isNull(file)) {
                    String format = String.format(ResManager.loadKDString("根据URL地址：%s，获取不到文件",
                            "VolumeOfflineReceptionService_0", "eafc-collect", new Object[0]), offlineReceptionFileUrl);
                    logger.info(format);
                    continue;
                }
                // The file is registered before any processing so the finally block deletes it
                // even when handleFile throws.
                fileList.add(file);
                //校验文件后缀是否被允许
                if (isNotAllowExtensionCheck(file)) {
                    fileEntry.set("receivaestatus","C");
                }
                // "B" is set before handling; handleFile, save and saveBillDynList overwrite it
                // with "D" whenever the package or one of its records fails a check or a save.
                fileEntry.set("receivaestatus", "B");
                // A KDBizException from handleFile leaves the loop, so later package rows are not
                // processed and the catch below marks the whole task failed.
                handleFile(file, receptionDyn, fileEntry, offlineReceptionTaskId);
            }
            //执行时长
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            // Success path only: status "C" and an empty desc replace any earlier failure reason,
            // and the save also writes the values set during processing such as filediff,
            // archivaldiff and check_status.
            receptionDyn.set("taketime", String.valueOf(seconds));
            receptionDyn.set("status", "C");
            receptionDyn.set("desc", "");
            SaveServiceHelper.save(new DynamicObject[]{receptionDyn});
        } catch (Exception ex) {
            // Any exception, including those rethrown by handleFile, lands here; receptionDyn is
            // null only when loading the task itself failed, which updateTaskFail tolerates.
            logger.error("案卷离线接收执行报错", ex);
            // The message is cut to at most 256 characters before it is stored in desc; a null
            // message passes through truncateString as null.
            updateTaskFail(receptionDyn,truncateString(ex.getMessage(),256));
            return;
        } finally {
            // Runs on success, failure and the early returns; only the downloaded packages are
            // deleted here, while extracted entries are removed inside handleFile.
            if (CollectionUtils.isNotEmpty(fileList)) {
                for (File file : fileList) {
                    // A failed delete is only logged and never raises, so cleanup cannot hide the
                    // original outcome.
                    if (file.delete()) {
                        logger.info("删除临时文件成功：{}", file.getAbsolutePath());
                    } else {
                        logger.error("删除临时文件失败：{}", file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * 处理单个文件
     *
     * @param fileEntry
     */
    private void handleFile(File file, DynamicObject receptionDyn, DynamicObject fileEntry, Object offlineReceptionTaskId) {
        //目录文件
        Map<String, Object> categoryXmlMap = Maps.newHashMapWithExpectedSize(16);
        //eep文件Map
        Map<String, Object> eepMap = Maps.newHashMapWithExpectedSize(16);
        //案卷离线接收单
        DynamicObject volumeReceiveDirDyn = BusinessDataServiceHelper.newDynamicObject("eafc_volume_receive_dir");
        // Maps each full zip entry path to its extracted temp file; getBillId2FileMap later looks
        // attachments up by these exact paths.
        Map<String, File> filePath2FileMap = Maps.newHashMapWithExpectedSize(16);
        // GBK is used to decode entry names so that non-ASCII names compare equal to the localized
        // names below; the archive is closed by try-with-resources after every entry has been
        // copied out.
        try (ZipFile zipFile = new ZipFile(file, Charset.forName("GBK"))) {
            //获取压缩包中的所有条目
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped; the three checks below are not exclusive, so one
                // entry can be parsed as eep, taken as catalogue, and copied to its own temp file.
                if (!entry.isDirectory()) {
                    //判断条目是否是eep文件
                    if (entry.getName().endsWith(".eep")) {
                        eepMap.put(entry.getName(), XmlToMapConverter.xmlToMap(zipFile.getInputStream(entry)));
                        File temp = File.createTempFile("temp", ".xml");
                        try (InputStream inputStream = zipFile.getInputStream(entry)) {
                            FileUtils.copyInputStreamToFile(inputStream, temp);
                            eepMap.put(entry.getName() + "_temp_file", temp);
                        }
                    }
                    // The catalogue is found only when the entry name exactly equals the localized
                    // catalogue name, i.e. at the archive root; without it categoryXmlMap stays
                    // the empty map created above.
                    if (ResManager.loadKDString("目录案卷.xml", "VolumeOfflineReceptionService_1", "eafc-collect", new Object[0]).equals(entry.getName())) {
                        try (InputStream inputStream = zipFile.getInputStream(entry)) {
                            categoryXmlMap = XmlToMapConverter.xmlToMap(inputStream);
                        }
                    }
                    // Every file entry, eep and catalogue included, gets its own fresh temp
                    // directory and keeps its base name, so entries with the same name in
                    // different folders do not overwrite each other.
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        File temp = new File(Files.createTempDirectory("temp").toFile(), FilenameUtils.getName(entry.getName()));
                        FileUtils.copyInputStreamToFile(inputStream, temp);
                        filePath2FileMap.put(entry.getName(), temp);
                    }
                }
            }

            // Stays empty when the volume eep is missing, which makes the catalogue number
            // comparison further down record a mismatch.
            String eppVolumeFileNo = "";
            String path = ResManager.loadKDString("案卷/顺序号", "VolumeOfflineReceptionService_2", "eafc-collect", new Object[0]);
            // The catalogue sequence number selects the volume eep: the lookup key is the
            // localized prefix joined to the sequence number, which must equal a full zip entry
            // name exactly.
            String sequenceNumber = MapPathQuery.getValueByPath(categoryXmlMap, path);
            Object volumeMap = eepMap.get(ResManager.loadKDString("电子档案", "VolumeOfflineReceptionService_3", "eafc-collect", new Object[0]) + sequenceNumber);
            //案卷文件
            Object xmlFile = eepMap.get(ResManager.loadKDString("电子档案", "VolumeOfflineReceptionService_3", "eafc-collect", new Object[0]) + sequenceNumber + "_temp_file");
            String signResult = null;
            //异常描述集合
            Set<String> volumeDescriptionSet = Sets.newHashSet();
            // Without a volume eep all checks in this block are skipped, and org, classify, year,
            // month and title stay unset on the volume record.
            if (Objects.nonNull(volumeMap)) {
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/案卷档号", "VolumeOfflineReceptionService_4", "eafc-collect", new Object[0]);
                eppVolumeFileNo = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/机构或问题", "VolumeOfflineReceptionService_5", "eafc-collect", new Object[0]);
                String bookTypeName = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_book_type", new QFilter[]{new QFilter("name", "=", bookTypeName)});
                //设置档案组织
                Set<String> allAllocateArcOrgNumberSet = Sets.newHashSetWithExpectedSize(16);
                //账簿类别不存在
                if (Objects.isNull(bookTypeDyn)) {
                    volumeDescriptionSet.add(ResManager.loadKDString("机构或问题名称查询不到", "VolumeOfflineReceptionService_6", "eafc-collect", new Object[0]));
                } else {
                    DynamicObjectCollection allocateOrgDynCollection = bookTypeDyn.getDynamicObjectCollection("eafc_allocate_org");
                    for (DynamicObject archiveOrgDyn : allocateOrgDynCollection) {
                        DynamicObject arcOrgDyn = archiveOrgDyn.getDynamicObject("eafc_arcorg");
                        String orgNumber = arcOrgDyn.getString("number");
                        allAllocateArcOrgNumberSet.add(orgNumber);
                    }
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/立档单位代码", "VolumeOfflineReceptionService_7", "eafc-collect", new Object[0]);
                String arcOrgNum = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                DynamicObject arcOrgDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_arc_org", new QFilter[]{new QFilter("number", "=", arcOrgNum)});
                // Either a missing organization or one not allocated to the book type records a
                // problem and marks the package row "D"; arorg is set only when both checks pass.
                if (Objects.isNull(arcOrgDyn)) {
                    volumeDescriptionSet.add(ResManager.loadKDString("归档组织不能为空", "VolumeOfflineReceptionService_8", "eafc-collect", new Object[0]));
                    fileEntry.set("receivaestatus", "D");
                } else {
                    if (!allAllocateArcOrgNumberSet.contains(arcOrgNum)) {
                        volumeDescriptionSet.add(ResManager.loadKDString("立档单位代码不在分配单位中", "VolumeOfflineReceptionService_9", "eafc-collect", new Object[0]));
                        fileEntry.set("receivaestatus", "D");
                    } else {
                        volumeReceiveDirDyn.set("arorg", arcOrgDyn);
                    }
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/档号/案卷号", "VolumeOfflineReceptionService_10", "eafc-collect", new Object[0]);
                String volumeNo = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                volumeReceiveDirDyn.set("volumeno", volumeNo);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/类别代码", "VolumeOfflineReceptionService_11", "eafc-collect", new Object[0]);
                String classificationNumber = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                // Classification is set only when the category code matches a business type; a
                // miss records no problem here.
                DynamicObject businessType = BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type", new QFilter[]{new QFilter("eafc_fcategory_code", "=", classificationNumber)});
                if (Objects.nonNull(businessType)) {
                    volumeReceiveDirDyn.set("classify", businessType);
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/年度", "VolumeOfflineReceptionService_12", "eafc-collect", new Object[0]);
                String year = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                volumeReceiveDirDyn.set("year", year);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/月份", "VolumeOfflineReceptionService_13", "eafc-collect", new Object[0]);
                String month = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                volumeReceiveDirDyn.set("month", month);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/案卷题名", "VolumeOfflineReceptionService_14", "eafc-collect", new Object[0]);
                String volumeTitle = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
                volumeReceiveDirDyn.set("volumetitle", volumeTitle);
                path = ResManager.loadKDString("电子签名块/电子签名/签名结果", "VolumeOfflineReceptionService_15", "eafc-collect", new Object[0]);
                // The signature result from the volume eep is read into signResult at this point.
                signResult = MapPathQuery.getValueByPath((Map<String, Object>) volumeMap, path);
            }
            path = ResManager.loadKDString("案卷/档号", "VolumeOfflineReceptionService_16", "eafc-collect", new Object[0]);
            // The catalogue's volume number is used for the duplicate lookup, the comparison with
            // the eep and the new volume's number.
            String volumeFileNo = MapPathQuery.getValueByPath(categoryXmlMap, path);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_volume", "id", new QFilter[]{new QFilter("eafc_archivenum", "=", volumeFileNo)});
            Object volumeId = null;
            // An existing volume records a problem but its id is kept, so save loads that volume
            // and links the new records to it instead of creating one.
            if (Objects.nonNull(dynamicObject)) {
                volumeId = dynamicObject.get("id");
                volumeDescriptionSet.add(String.format(ResManager.loadKDString("案卷档号：%s已存在", "VolumeOfflineReceptionService_17", "eafc-collect", new Object[0]), volumeFileNo));
                fileEntry.set("receivaestatus", "D");
            }
            // A mismatch covers both a differing number and a missing volume eep, since
            // eppVolumeFileNo is then the empty string.
            if (!volumeFileNo.equals(eppVolumeFileNo)) {
                volumeDescriptionSet.add(String.format(ResManager.loadKDString("案卷档号：%s未解析到案卷数据", "VolumeOfflineReceptionService_18", "eafc-collect", new Object[0]), volumeFileNo));
                fileEntry.set("receivaestatus", "D");
            }
            // The instanceof test already excludes null; when the temp copy exists, uploadFile
            // fills the rec_file and preview_file fields of the volume record.
            if (Objects.nonNull(xmlFile) && xmlFile instanceof File) {
                File volumeXmlFile = (File) xmlFile;
                uploadFile(volumeReceiveDirDyn, sequenceNumber, volumeXmlFile);
            }
            volumeReceiveDirDyn.set("receiveid", offlineReceptionTaskId);
            //业务对象
            Map<String, Map<String, Object>> billId2XmlMap = Maps.newLinkedHashMapWithExpectedSize(16);
            Map<String, Set<String>> billId2FilePathMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // Besides returning one record per catalogue row that has an eep, this call fills the
            // two maps above and sets filediff on the task.
            List<DynamicObject> fileReceiveDirDynList = getFileReceiveDirDynList(offlineReceptionTaskId, categoryXmlMap, eepMap, receptionDyn, billId2XmlMap, billId2FilePathMap);
            //包含电子文件映射
            Map<String, Set<File>> billId2FileMap = getBillId2FileMap(billId2FilePathMap, filePath2FileMap);
            // filenum counts only file records built, i.e. catalogue rows that had a matching eep,
            // not every catalogue row.
            volumeReceiveDirDyn.set("filenum", fileReceiveDirDynList.size());
            //有异常,设置为异常
            if (volumeDescriptionSet.size() > 0) {
                volumeReceiveDirDyn.set("warehousingstatus", "1");
                volumeReceiveDirDyn.set("description", String.join("；", volumeDescriptionSet));
            } else {
                volumeReceiveDirDyn.set("warehousingstatus", "2");
            }
            // archivaldiff is reset to 0 on the task for every package handled.
            receptionDyn.set("archivaldiff", 0);
            //保存数据
            save((Map<String, Object>) volumeMap, volumeFileNo, volumeId, volumeReceiveDirDyn, fileReceiveDirDynList, billId2XmlMap, billId2FileMap, fileEntry,receptionDyn);

        } catch (Exception ex) {
            // Any failure in extraction, checks or save marks the package row "D" and is rethrown
            // with its message so execute marks the task failed.
            fileEntry.set("receivaestatus", "D");
            throw new KDBizException(ex.getMessage());
        } finally {
            // Removes the temp .xml copies of eep entries; parsed map values are ignored by
            // deleteFile.
            for (Map.Entry<String, Object> map : eepMap.entrySet()) {
                Object value = map.getValue();
                deleteFile(value);
            }
            for (Map.Entry<String, File> map : filePath2FileMap.entrySet()) {
                File value = map.getValue();
                // The file is deleted first so its per-entry temp directory is empty and can then
                // be removed; a directory still holding a file stays behind.
                deleteFile(value);
                deleteFile(value.getParentFile());
            }
        }
    }

    /**
     * Used for both volume and file reception records: uploads the eep copy and records its id,
     * name, size and type, then uploads a .txt preview copy and records the same four values.
     */
    private void uploadFile(DynamicObject volumeReceiveDirDyn, String fileName, File xmlFile) throws IOException {
        // The stored file name is the temp file's own name, while rec_file_name below is derived
        // from the sequence number instead.
        String attachmentUrl = SAVE_PATH + UUID.randomUUID() + "/" + xmlFile.getName();
        try (FileInputStream fileInputStream = new FileInputStream(xmlFile)) {
            String fileId = fileService.upload(new FileItem(xmlFile.getName(), attachmentUrl, fileInputStream));
            volumeReceiveDirDyn.set("rec_file_id", fileId);
            // The record name is the last "/" segment of fileName, e.g. "a/b/0001.eep" gives
            // "0001.eep"; a name without a slash is kept whole, and "a/" splits to one part and
            // becomes "a".
            String[] fileNameSplit = fileName.split("/");
            String recFileName = "";
            if (fileNameSplit.length == 1) {
                recFileName = fileName.replace("/", "");
            } else {
                recFileName = fileNameSplit[fileNameSplit.length - 1].replace("/", "");
            }
            volumeReceiveDirDyn.set("rec_file_name", recFileName);
            volumeReceiveDirDyn.set("rec_file_size", xmlFile.length());
            // The type is the extension of the record name, so "0001.eep" gives "eep".
            volumeReceiveDirDyn.set("rec_file_type", FilenameUtils.getExtension(recFileName));
        }
        //预览文件上传
        File txtFile = xmlFile2TxtFile(xmlFile);
        try {
            attachmentUrl = SAVE_PATH + UUID.randomUUID() + "/" + txtFile.getName();
            try (FileInputStream fileInputStream = new FileInputStream(txtFile)) {
                String preViewFileId = fileService.upload(new FileItem(txtFile.getName(), attachmentUrl, fileInputStream));
                volumeReceiveDirDyn.set("preview_file_id", preViewFileId);
                // The preview name swaps ".eep" for ".txt" in the record name, e.g. "0001.eep"
                // becomes "0001.txt".
                String preViewFileName = volumeReceiveDirDyn.getString("rec_file_name").replace(".eep", ".txt");
                volumeReceiveDirDyn.set("preview_file_name", preViewFileName);
                volumeReceiveDirDyn.set("preview_file_size", txtFile.length());
                volumeReceiveDirDyn.set("preview_file_type", FilenameUtils.getExtension(preViewFileName));
            }
        } finally {
            // The preview temp file is removed whether or not its upload succeeded.
            deleteFile(txtFile);
        }
    }

    /**
     * xml文件转换成txt文件
     *
     * @param volumeXmlFile xml文件
     * @return txt文件
     */
    private File xmlFile2TxtFile(File volumeXmlFile) throws IOException {
        //转换文件
        File txtTempFile = File.createTempFile("temp", ".txt");
        // Bytes are copied unchanged in 4096-byte chunks, so the .txt file holds the same XML
        // content; only the file name differs.
        try {
            try (FileInputStream fis = new FileInputStream(volumeXmlFile); FileOutputStream fos = new FileOutputStream(txtTempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException ex) {
            // A copy error is only logged and the possibly partial temp file is still returned, so
            // the caller uploads whatever was written.
            logger.info("转换文件出错", ex);
        }
        return txtTempFile;
    }

    /**
     * Takes Object so mixed eepMap values can be passed straight in; non-File values are ignored
     * and a false return from delete is not reported.
     */
    private void deleteFile(Object value) {
        if (value instanceof File) {
            try {
                boolean delete = ((File) value).delete();
                if (delete) {
                    System.out.println("删除文件：" + ((File) value).getAbsolutePath());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 获取业务对象和文件关系
     *
     * @param billId2FilePathMap
     * @param filePath2FileMap
     * @return
     */
    private Map<String, Set<File>> getBillId2FileMap(Map<String, Set<String>> billId2FilePathMap, Map<String, File> filePath2FileMap) {
        // An immutable empty map is returned when either input is empty; callers only read from
        // the result.
        if (MapUtils.isEmpty(billId2FilePathMap) || MapUtils.isEmpty(filePath2FileMap)) {
            return Collections.emptyMap();
        }
        Map<String, Set<File>> billId2FileMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Map.Entry<String, Set<String>> map : billId2FilePathMap.entrySet()) {
            Set<String> filePathSet = map.getValue();
            // Bills whose catalogue row named no attachments get no entry, so saveBillDynList adds
            // no files for them.
            if (CollectionUtils.isEmpty(filePathSet)) {
                continue;
            }
            Set<File> fileSet = Sets.newHashSetWithExpectedSize(filePathSet.size());
            for (String filePath : filePathSet) {
                File file = filePath2FileMap.get(filePath);
                // Paths not present in the zip are dropped silently, e.g. bill B1 listing
                // "X/a.pdf" and "X/b.pdf" with only a.pdf in the zip maps to one file.
                if (Objects.nonNull(file)) {
                    fileSet.add(file);
                }
            }
            billId2FileMap.put(map.getKey(), fileSet);
        }
        return billId2FileMap;
    }

    /**
     * 保存数据
     *
     * @param volumeMap
     * @param volumeFileNo
     * @param volumeId
     * @param volumeReceiveDirDyn
     * @param fileReceiveDirDynList
     * @param billId2XmlMap
     * @param billId2FileMap
     */
    private void save(Map<String, Object> volumeMap, String volumeFileNo, Object volumeId,
                      DynamicObject volumeReceiveDirDyn, List<DynamicObject> fileReceiveDirDynList,
                      Map<String, Map<String, Object>> billId2XmlMap, Map<String, Set<File>> billId2FileMap,
                      DynamicObject fileDyn,DynamicObject receptionDyn) {
        // A new transaction independent of any caller's: the volume, business bills and reception
        // records of one package are committed together or rolled back together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject volumeObject = null;
                // With no existing volume one is created only on the normal path; with problems
                // volumeObject stays null and volumeId null, so bills and records get no volume
                // link.
                if (Objects.isNull(volumeId)) {
                    //入库状态为正常,则新增案卷信息
                    if ("2".equals(volumeReceiveDirDyn.getString("warehousingstatus"))) {
                        volumeObject = createVolumeDyn(volumeMap, volumeFileNo, volumeReceiveDirDyn);
                        // The save operation runs the entity's own operation logic; its first
                        // successful primary key becomes the volume id.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volumeObject}, OperateOption.create());
                        if (operationResult.isSuccess()) {
                            volumeId = operationResult.getSuccessPkIds().get(0);
                            // The id is written back so the update after saveBillDynList targets
                            // the row just created.
                            volumeObject.set("id", volumeId);
                        } else {
                            throw new KDBizException(operationResult.getMessage());
                        }
                    }
                } else {
                    volumeObject = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                }
                saveBillDynList(fileReceiveDirDynList, volumeReceiveDirDyn, billId2XmlMap, billId2FileMap, volumeId,fileDyn,receptionDyn,volumeObject);
                // saveBillDynList may change the volume status, so the volume is updated only
                // after all bills are processed.
                if (Objects.nonNull(volumeObject)) {
                    SaveServiceHelper.update(new DynamicObject[]{volumeObject});
                }
                // volumeid is set after the volume is known; it stays null when no volume was
                // created or found.
                volumeReceiveDirDyn.set("volumeid", volumeId);
                SaveServiceHelper.save(new DynamicObject[]{volumeReceiveDirDyn});
                if (CollectionUtils.isNotEmpty(fileReceiveDirDynList)) {
                    for (DynamicObject fileReceiveDirDyn : fileReceiveDirDynList) {
                        fileReceiveDirDyn.set("volumeid", volumeId);
                    }
                    SaveServiceHelper.save(fileReceiveDirDynList.toArray(new DynamicObject[0]));
                }
            } catch (Exception saveError) {
                // Rolling back discards every save made in this transaction; the package row is
                // marked "D" in memory and the error is rethrown to handleFile.
                tx.markRollback();
                fileDyn.set("receivaestatus","D");
                logger.error("保存接收数据失败：", saveError);
                throw new KDBizException(saveError.getMessage());
            }
        }
    }

    /**
     * 保存业务对象
     *
     * @param fileReceiveDirDynList
     * @param volumeReceiveDirDyn
     * @param billId2XmlMap
     * @param billId2FileMap
     * @param volumeId
     * @param fileDyn
     * @param volumeObject
     * @throws IOException
     * @throws ParseException
     */
    private void saveBillDynList(List<DynamicObject> fileReceiveDirDynList, DynamicObject volumeReceiveDirDyn,
                                 Map<String, Map<String, Object>> billId2XmlMap, Map<String, Set<File>> billId2FileMap,
                                 Object volumeId, DynamicObject fileDyn,DynamicObject receptionDyn,DynamicObject volumeObject) throws IOException, ParseException {
        // Each file record yields at most one business bill, whose entity name comes from the
        // business type's eafc_billid.
        for (DynamicObject fileReceiveDirDyn : fileReceiveDirDynList) {
            Object businessTypeObj = fileReceiveDirDyn.get("classify");
            // A record without classify, entity name or fileid is skipped without a message; it is
            // still saved later as a reception record.
            if (Objects.isNull(businessTypeObj)) {
                continue;
            }
            DynamicObject businessType = (DynamicObject) businessTypeObj;
            Object entityName = businessType.get("eafc_billid");
            if (Objects.isNull(entityName)) {
                continue;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName.toString());
            Object fileIdObj = fileReceiveDirDyn.get("fileid");
            if (Objects.isNull(fileIdObj)) {
                continue;
            }
            dynamicObject.set("eafc_archive_time", new Date());
            dynamicObject.set("eafc_update_time", new Date());
            // Bill data is found by the eep's electronic file number, while billId2XmlMap is keyed
            // by the catalogue's, so both numbers must agree for the fields below to be filled.
            Map<String, Object> xmlMap = billId2XmlMap.get(fileIdObj.toString());
            String path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/文件题名", "VolumeOfflineReceptionService_19", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_file_sign", MapPathQuery.getValueByPath(xmlMap, path));
            dynamicObject.set("eafc_business", businessType);
            //档号
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/文件档号", "VolumeOfflineReceptionService_20", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_archivenum", MapPathQuery.getValueByPath(xmlMap, path));
            //会计年度
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/会计年度", "VolumeOfflineReceptionService_21", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_arc_year", MapPathQuery.getValueByPath(xmlMap, path));
            //会计月份
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/会计月份", "VolumeOfflineReceptionService_22", "eafc-collect", new Object[0]);
            // The month name is mapped through the ArcMonth enum; an unknown name leaves
            // eafc_arc_month unset, which later fails the voucher period check.
            EafcLedgerConstant.ArcMonth enumByName = EafcLedgerConstant.ArcMonth.getEnumByName(MapPathQuery.getValueByPath(xmlMap, path));
            if (Objects.nonNull(enumByName)) {
                dynamicObject.set("eafc_arc_month", enumByName.getValue());
            }
            //备注
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/备注", "VolumeOfflineReceptionService_23", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_desc", MapPathQuery.getValueByPath(xmlMap, path));
            //归档人
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/归档人", "VolumeOfflineReceptionService_24", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_register", MapPathQuery.getValueByPath(xmlMap, path));
            //密级
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/密级", "VolumeOfflineReceptionService_25", "eafc-collect", new Object[0]);
            EafcDestructionInfoConstant.EncryptType encryptType = EafcDestructionInfoConstant.EncryptType.getEnumByName(MapPathQuery.getValueByPath(xmlMap, path));
            if (Objects.nonNull(encryptType)) {
                dynamicObject.set("eafc_encrypt_type", encryptType.getValue());
            }
            //开放标识
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/开放标识", "VolumeOfflineReceptionService_26", "eafc-collect", new Object[0]);
            EafcDestructionInfoConstant.Combofield comboField = EafcDestructionInfoConstant.Combofield.getEnumByName(MapPathQuery.getValueByPath(xmlMap, path));
            if (Objects.nonNull(comboField)) {
                dynamicObject.set("eafc_open_log", comboField.getValue());
            }
            dynamicObject.set("eafc_entity_status", 1);
            //所属案卷号
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/所属案卷号", "VolumeOfflineReceptionService_27", "eafc-collect", new Object[0]);
            dynamicObject.set("eafc_volume", MapPathQuery.getValueByPath(xmlMap, path));
            //设置案卷信息
            dynamicObject.set("eafc_volume_relationid", volumeId);
            dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
            // The base data field holds the id of the business type's category.
            dynamicObject.set("eafc_basedatafield", businessType.getDynamicObject("eafc_category").getLong("id"));
            //凭证
            if ("eafc_voucher".equals(entityName.toString())) {
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/凭证号", "VolumeOfflineReceptionService_28", "eafc-collect", new Object[0]);
                String voucherNum = MapPathQuery.getValueByPath(xmlMap, path);
                if (StringUtils.isEmpty(voucherNum)) {
                    // getDesc keeps earlier messages and drops duplicates before the new message
                    // is added and rejoined.
                    Set<String> desc = getDesc(fileReceiveDirDyn);
                    desc.add(ResManager.loadKDString("凭证号不能为空", "VolumeOfflineReceptionService_29", "eafc-collect", new Object[0]));
                    fileReceiveDirDyn.set("warehousingstatus", 1);
                    fileReceiveDirDyn.set("description", String.join("；", desc));
                } else {
                    dynamicObject.set("eafc_vouchernum", voucherNum);
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/会计年度", "VolumeOfflineReceptionService_21", "eafc-collect", new Object[0]);
                String year = MapPathQuery.getValueByPath(xmlMap, path);
                // The month is read back from the enum value set above, so it is empty whenever
                // the month name was unknown.
                String month = dynamicObject.getString("eafc_arc_month");
                if (StringUtils.isAnyEmpty(year, month)) {
                    Set<String> desc = getDesc(fileReceiveDirDyn);
                    desc.add(ResManager.loadKDString("属期不能为空", "VolumeOfflineReceptionService_30", "eafc-collect", new Object[0]));
                    fileReceiveDirDyn.set("warehousingstatus", 1);
                    fileReceiveDirDyn.set("description", String.join("；", desc));
                } else {
                    // The month is zero-padded, e.g. year Y and month "3" give "Y-03-01 00:00:00";
                    // a non-numeric month throws, which rolls back the whole package in save.
                    month = String.format("%02d", Integer.parseInt(month));
                    String dateStr = year + "-" + month + "-01 00:00:00";
                    Date date;
                    // Locks the shared formatter because several tasks may parse at once.
                    synchronized (sdf) {
                        date = sdf.parse(dateStr);
                    }
                    dynamicObject.set("eafc_period", date);
                    // The readable period joins year, the localized year word, the padded month
                    // and the localized period word.
                    dynamicObject.set("eafc_period_new", year + ResManager.loadKDString("年", "VolumeOfflineReceptionService_31", "eafc-collect", new Object[0]) + month + ResManager.loadKDString("期", "VolumeOfflineReceptionService_32", "eafc-collect", new Object[0]));
                }
                //凭证字
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/凭证字", "VolumeOfflineReceptionService_33", "eafc-collect", new Object[0]);
                String voucherType = MapPathQuery.getValueByPath(xmlMap, path);
                if (StringUtils.isEmpty(voucherType)) {
                    Set<String> desc = getDesc(fileReceiveDirDyn);
                    desc.add(ResManager.loadKDString("凭证字不能为空", "VolumeOfflineReceptionService_34", "eafc-collect", new Object[0]));
                    fileReceiveDirDyn.set("warehousingstatus", 1);
                    fileReceiveDirDyn.set("description", String.join("；", desc));
                } else {
                    dynamicObject.set("eafc_voucher_type", voucherType);
                }
            }
            //机构或问题
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/机构或问题名称", "VolumeOfflineReceptionService_35", "eafc-collect", new Object[0]);
            // The bill's book type is looked up by the full 机构或问题名称 path, while the volume uses
            // the shorter 机构或问题 path.
            String bookTypeName = MapPathQuery.getValueByPath(xmlMap, path);
            DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_book_type", new QFilter[]{new QFilter("name", "=", bookTypeName)});
            //账簿类别不存在
            if (Objects.isNull(bookTypeDyn)) {
                Set<String> desc = getDesc(fileReceiveDirDyn);
                desc.add(ResManager.loadKDString("机构或问题名称查询不到", "VolumeOfflineReceptionService_6", "eafc-collect", new Object[0]));
                fileReceiveDirDyn.set("warehousingstatus", 1);
                fileReceiveDirDyn.set("description", String.join("；", desc));
            } else {
                dynamicObject.set("eafc_book_type", bookTypeDyn);
            }

            //归档组织
            path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/立档单位代码", "VolumeOfflineReceptionService_7", "eafc-collect", new Object[0]);
            String arcOrgNum = MapPathQuery.getValueByPath(xmlMap, path);
            //设置档案组织
            Set<String> allAllocateArcOrgNumberSet = Sets.newHashSetWithExpectedSize(16);
            if (Objects.nonNull(bookTypeDyn)) {
                DynamicObjectCollection allocateOrgDynCollection = bookTypeDyn.getDynamicObjectCollection("eafc_allocate_org");
                for (DynamicObject archiveOrgDyn : allocateOrgDynCollection) {
                    DynamicObject arcOrgDyn = archiveOrgDyn.getDynamicObject("eafc_arcorg");
                    String orgNumber = arcOrgDyn.getString("number");
                    allAllocateArcOrgNumberSet.add(orgNumber);
                }
            }
            DynamicObject arcOrgDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_arc_org", new QFilter[]{new QFilter("number", "=", arcOrgNum)});
            // Not found and not allocated are reported with different messages; eafc_arcorg is set
            // only when the organization exists and is allocated.
            if (arcOrgDyn == null) {
                Set<String> desc = getDesc(fileReceiveDirDyn);
                desc.add(ResManager.loadKDString("归档组织不能为空", "VolumeOfflineReceptionService_8", "eafc-collect", new Object[0]));
                fileReceiveDirDyn.set("warehousingstatus", 1);
                fileReceiveDirDyn.set("description", String.join("；", desc));
            } else if (!allAllocateArcOrgNumberSet.contains(arcOrgNum)) {
                Set<String> desc = getDesc(fileReceiveDirDyn);
                desc.add(ResManager.loadKDString("机构问题未分配该归档组织", "VolumeOfflineReceptionService_36", "eafc-collect", new Object[0]));
                fileReceiveDirDyn.set("warehousingstatus", 1);
                fileReceiveDirDyn.set("description", String.join("；", desc));
            } else {
                dynamicObject.set("eafc_arcorg", arcOrgDyn);
            }
            dynamicObject.set("eafc_general_org", EafcOrgUtil.queryGeneralOrg(arcOrgDyn));
            // org is copied from the organization whenever it exists, even if it was not allocated
            // to the book type.
            if (arcOrgDyn!=null) {
                dynamicObject.set("org", arcOrgDyn.getDynamicObject("eafc_orgfield"));
            }
            //文件附件
            Set<File> fileSet = billId2FileMap.get(fileIdObj.toString());
            if (CollectionUtils.isNotEmpty(fileSet)) {
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                // Cleared so the entry holds only this package's files.
                objectCollection.clear();
                // The first file iterated gets file type 1 and all others 2; the order comes from
                // the HashSet built in getBillId2FileMap, not from the catalogue.
                int i = 0;
                for (File file : fileSet) {
                    DynamicObject entryDynamicObject = objectCollection.addNew();
                    entryDynamicObject.set("eafc_filename", file.getName());
                    String attachmentUrl = SAVE_PATH + UUID.randomUUID() + "/" + file.getName();
                    // Each attachment is opened twice, once for upload and once for hashing, with
                    // each stream closed by its own try block.
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        String upload = fileService.upload(new FileItem(file.getName(), attachmentUrl, fileInputStream));
                        entryDynamicObject.set("eafc_fileurl", upload);
                    }
                    entryDynamicObject.set("eafc_file_createtime", new Date());
                    entryDynamicObject.set("eafc_file_updatetime", new Date());
                    //获取SHA-256哈希值
                    String attachFileHash = "";
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        attachFileHash = kd.eafc.collect.common.util.FileUtils.getSha256(fileInputStream);
                    }
                    entryDynamicObject.set("eafc_filehash", attachFileHash);
                    String createTimeStr = DateUtils.getDate("yyyyMMdd");
                    // The counter key ends with the day as yyyyMMdd, so each day starts a new
                    // counter; incrBy is shared through the distributed cache, so nodes do not
                    // reuse a number on the same day.
                    long serial = CACHE.incrBy(RECEPTION_ATTACHMENT_SERIAL_KEY + createTimeStr, 1);
                    // Serial 42 gives "DY-ZX-<day>-000042"; %06d is a minimum width, so serials
                    // above 999999 simply grow to seven digits.
                    String code = String.format("%s-ZX-%s-%s", "DY", createTimeStr, String.format("%06d", serial));
                    entryDynamicObject.set("eafc_code", code);
                    entryDynamicObject.set("eafc_filetype", i == 0 ? 1 : 2);
                    i++;
                }
            }
            //入库结果正常
            if (!"1".equals(fileReceiveDirDyn.getString("warehousingstatus")) && !"1".equals(volumeReceiveDirDyn.getString("warehousingstatus"))) {
                dynamicObject.set("eafc_source_system", ResManager.loadKDString("移交接收", "VolumeOfflineReceptionService_37", "eafc-collect", new Object[0]));
                fileReceiveDirDyn.set("source_system", ResManager.loadKDString("移交接收", "VolumeOfflineReceptionService_37", "eafc-collect", new Object[0]));
                // A failed save is recorded on the file record and the loop moves on without
                // throwing, so other bills in the transaction still commit.
                OperationResult operationResult = SaveServiceHelper.saveOperate(String.valueOf(entityName), new DynamicObject[]{dynamicObject}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    Set<String> errorSet = getDesc(fileReceiveDirDyn);
                    errorSet.add(operationResult.getMessage());
                    fileReceiveDirDyn.set("description", String.join("；", errorSet));
                    fileReceiveDirDyn.set("warehousingstatus", 1);
                    continue;
                }
                Object id = operationResult.getSuccessPkIds().get(0);
                // The new bill is reloaded as eafc_base_bill, the form the inspection takes as
                // input.
                DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "eafc_base_bill");
                //关联业务对象
                fileReceiveDirDyn.set("base_bill_id",id.toString());
                //四性检测
                JSONObject jsonObject = AbstractFourInspect.startHandleInspect(dyn, null);
                //生成检测数据
                if (Objects.nonNull(jsonObject)) {
                    String inspectResult = jsonObject.getString("inspectResult");
                    if (!ResManager.loadKDString("检测通过", "VolumeOfflineReceptionService_38", "eafc-collect", new Object[0]).equals(inspectResult)) {
                        receptionDyn.set("check_status",2);
                        if (Objects.nonNull(volumeObject)) {
                            volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_7.getValue());
                        }
                    }
                    fileReceiveDirDyn.set("check_result",inspectResult);
                }
            } else {
                // A skipped bill marks the package row "D", the record abnormal, and an existing
                // volume VAR_7.
                fileDyn.set("receivaestatus", "D");
                fileReceiveDirDyn.set("warehousingstatus", "1");
                if (Objects.nonNull(volumeObject)) {
                    volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_7.getValue());
                }
            }
        }
    }

    /**
     * Splits the current description on the full-width semicolon into a new set, e.g. "A；B" gives
     * {A, B}; adding "A" again changes nothing, and order is not kept when rejoined.
     */
    private Set<String> getDesc(DynamicObject fileReceiveDirDyn) {
        Object descObj = fileReceiveDirDyn.get("description");
        Set<String> errorSet = Sets.newHashSetWithExpectedSize(1);
        if (Objects.nonNull(descObj) && StringUtils.isNotEmpty(descObj.toString())) {
            String[] split = descObj.toString().split("；");
            errorSet = new HashSet<>(Arrays.asList(split));
        }
        return errorSet;
    }

    /**
     * 生成案卷对象
     *
     * @param volumeMap
     * @param volumeFileNo
     * @param volumeReceiveDirDyn
     * @return
     */
    private DynamicObject createVolumeDyn(Map<String, Object> volumeMap, String volumeFileNo, DynamicObject volumeReceiveDirDyn) {
        // Builds an unsaved volume from the volume eep map and the fields already checked onto the
        // volume reception record; save persists it.
        DynamicObject volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        Object arcOrgObject = volumeReceiveDirDyn.get("arorg");
        // The organization fields are filled only when arorg was set, i.e. the organization passed
        // both checks in handleFile.
        if (Objects.nonNull(arcOrgObject) && arcOrgObject instanceof DynamicObject) {
            DynamicObject arcOrgDyn = (DynamicObject) arcOrgObject;
            volumeObject.set("eafc_arcorg", arcOrgDyn);
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrgDyn);
            volumeObject.set("eafc_general_org", generalOrg);
            volumeObject.set("eafc_org",arcOrgDyn.getDynamicObject("eafc_orgfield"));
        }
        volumeObject.set("eafc_archivenum", volumeFileNo);
        String path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/机构或问题", "VolumeOfflineReceptionService_5", "eafc-collect", new Object[0]);
        String bookTypeName = MapPathQuery.getValueByPath(volumeMap, path);
        if (StringUtils.isNotEmpty(bookTypeName)) {
            DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_book_type", new QFilter[]{new QFilter("name", "=", bookTypeName)});
            if (Objects.nonNull(bookTypeDyn)) {
                volumeObject.set("eafc_eafc_book_type", bookTypeDyn);
            }
        }
        Object classify = volumeReceiveDirDyn.get("classify");
        if (classify instanceof DynamicObject) {
            volumeObject.set("eafc_eafc_business", classify);
        }
        volumeObject.set("eafc_year", volumeReceiveDirDyn.get("year"));
        // A null month becomes an empty name, which the enum lookup is expected not to match,
        // leaving eafc_month unset.
        String monthName = volumeReceiveDirDyn.get("month")==null ? "" :volumeReceiveDirDyn.get("month").toString();
        EafcLedgerConstant.ArcMonth arcMonthEnum = EafcLedgerConstant.ArcMonth.getEnumByName(monthName);
        if (Objects.nonNull(arcMonthEnum)) {
            volumeObject.set("eafc_month", arcMonthEnum.getValue());
        }
        // The volume number here comes from the content description path, not from the archive
        // number path used for the reception record's volumeno.
        path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/案卷号", "VolumeOfflineReceptionService_39", "eafc-collect", new Object[0]);
        String volumeNo = MapPathQuery.getValueByPath(volumeMap, path);
        volumeObject.set("eafc_eafc_volume", volumeNo);
        // New volumes start in VAR_8; saveBillDynList may later switch them to VAR_7.
        volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        volumeObject.set("eafc_volume_time", new Date());
        path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/移交人", "VolumeOfflineReceptionService_40", "eafc-collect", new Object[0]);
        String volumeUser = MapPathQuery.getValueByPath(volumeMap, path);
        volumeObject.set("eafc_volume_user", volumeUser);
        //密级
        path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/密级", "VolumeOfflineReceptionService_25", "eafc-collect", new Object[0]);
        String encryptTypeName = MapPathQuery.getValueByPath(volumeMap, path);
        if (StringUtils.isNotEmpty(encryptTypeName)) {
            EafcDestructionInfoConstant.EncryptType enumByName = EafcDestructionInfoConstant.EncryptType.getEnumByName(encryptTypeName);
            if (Objects.nonNull(enumByName)) {
                volumeObject.set("eafc_eafc_encrypt_type", enumByName.getValue());
            }
        }
        // Entity status and open flag are fixed to 1 for every received volume.
        volumeObject.set("eafc_eafc_eafc_entity_status", 1);
        volumeObject.set("eafc_eafc_open_log", 1);
        path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/保管期限", "VolumeOfflineReceptionService_41", "eafc-collect", new Object[0]);
        String storagePeriod = MapPathQuery.getValueByPath(volumeMap, path);
        if (StringUtils.isNotEmpty(storagePeriod)) {
            // An unknown storage period name leaves the field unset instead of failing.
            EafcBusinessTypeConstant.StoragePeriod enumByName = EafcBusinessTypeConstant.StoragePeriod.getEnumByName(storagePeriod);
            if (Objects.nonNull(enumByName)) {
                volumeObject.set("eafc_eafc_storage_period", enumByName.getValue());
            }
        }
        volumeObject.set("billstatus", "A");
        volumeObject.set("createtime", new Date());
        volumeObject.set("eafc_eafc_update_time", new Date());
        volumeObject.set("eafc_volume_name", volumeReceiveDirDyn.get("volumetitle"));
        volumeObject.set("eafc_source_system", ResManager.loadKDString("移交接收", "VolumeOfflineReceptionService_37", "eafc-collect", new Object[0]));
        return volumeObject;
    }

    private List<DynamicObject> getFileReceiveDirDynList(Object offlineReceptionTaskId, Map<String, Object> categoryXmlMap, Map<String, Object> eepMap, DynamicObject receptionDyn, Map<String, Map<String, Object>> billId2XmlMap, Map<String, Set<String>> billId2FilePathMap) throws IOException {
        // Catalogue file rows under the volume; only rows whose eep exists in the zip produce a
        // record.
        String path = ResManager.loadKDString("案卷/文件", "VolumeOfflineReceptionService_42", "eafc-collect", new Object[0]);
        List<Map<String, Object>> fileList = MapPathQuery.getListValueByPath(categoryXmlMap, path);
        List<DynamicObject> fileReceiveDirDynList = Lists.newArrayListWithCapacity(fileList.size());
        int eepFileCnt = 0;
        for (Map<String, Object> fileMap : fileList) {
            String fileNo = getValueByKey(fileMap, ResManager.loadKDString("档号", "VolumeOfflineReceptionService_43", "eafc-collect", new Object[0]));
            String fileWareHousingStatus = "2";
            Set<String> fileDescriptionSet = Sets.newHashSet();
            // A file number that already exists on a base bill makes the record abnormal but it is
            // still built.
            if (StringUtils.isNotEmpty(fileNo) && QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{new QFilter("eafc_archivenum", "=", fileNo)})) {
                fileWareHousingStatus = "1";
                fileDescriptionSet.add(String.format(ResManager.loadKDString("文件档号：%s已存在", "VolumeOfflineReceptionService_44", "eafc-collect", new Object[0]), fileNo));
            }
            String sequenceNumber = getValueByKey(fileMap, ResManager.loadKDString("顺序号", "VolumeOfflineReceptionService_45", "eafc-collect", new Object[0]));
            // The row's sequence number picks its eep the same way the volume eep is picked.
            Object object = eepMap.get(ResManager.loadKDString("电子档案", "VolumeOfflineReceptionService_3", "eafc-collect", new Object[0]) + sequenceNumber);
            if (Objects.nonNull(object)) {
                eepFileCnt++;
                String billId = getValueByKey(fileMap, ResManager.loadKDString("电子文件号", "VolumeOfflineReceptionService_46", "eafc-collect", new Object[0]));
                // Attachments live in a folder named after the sequence number, e.g. "0001.eep"
                // gives the prefix plus "0001/".
                String filePath = ResManager.loadKDString("电子档案", "VolumeOfflineReceptionService_3", "eafc-collect", new Object[0]) + sequenceNumber.replace(".eep", "/");
                // Without an electronic file number the row gets no bill data and no attachment
                // paths, so saveBillDynList later finds neither.
                if (StringUtils.isNotEmpty(billId)) {
                    billId2XmlMap.put(billId, (Map<String, Object>) object);
                    String fileNameArray = getValueByKey(fileMap, ResManager.loadKDString("电子档案名称", "VolumeOfflineReceptionService_47", "eafc-collect", new Object[0]));
                    if (StringUtils.isNotEmpty(fileNameArray)) {
                        // Attachment names are separated by "|", e.g. "a.pdf|b.pdf" gives the
                        // folder path plus each name; these must equal zip entry paths to be found
                        // in filePath2FileMap.
                        String[] split = fileNameArray.split("\\|");
                        Set<String> fileNameSet = Sets.newHashSetWithExpectedSize(split.length);
                        for (String fileName : split) {
                            fileNameSet.add(filePath + fileName);
                        }
                        billId2FilePathMap.put(billId, fileNameSet);
                    }
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/文件档号", "VolumeOfflineReceptionService_20", "eafc-collect", new Object[0]);
                String eppFileNo = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                // The eep's file number must equal the catalogue's; a mismatch marks the record
                // abnormal.
                if (!eppFileNo.equals(fileNo)) {
                    fileWareHousingStatus = "1";
                    fileDescriptionSet.add(String.format(ResManager.loadKDString("文件档号：%s未解析到文件数据", "VolumeOfflineReceptionService_48", "eafc-collect", new Object[0]), fileNo));
                }
                path = ResManager.loadKDString("电子签名块/电子签名/签名结果", "VolumeOfflineReceptionService_15", "eafc-collect", new Object[0]);
                MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                Object xmlFile = eepMap.get(ResManager.loadKDString("电子档案", "VolumeOfflineReceptionService_3", "eafc-collect", new Object[0]) + sequenceNumber + "_temp_file");
                DynamicObject fileReceiveDirDyn = BusinessDataServiceHelper.newDynamicObject("eafc_file_receive_dir");
                //上传eep文件及预览文件
                if (Objects.nonNull(xmlFile) && xmlFile instanceof File) {
                    File fileXmlFile = (File) xmlFile;
                    // Uploads this file's eep and its preview onto the file reception record.
                    uploadFile(fileReceiveDirDyn, sequenceNumber, fileXmlFile);
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/电子文件号", "VolumeOfflineReceptionService_49", "eafc-collect", new Object[0]);
                String fileId = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                fileReceiveDirDyn.set("fileid", fileId);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/立档单位代码", "VolumeOfflineReceptionService_7", "eafc-collect", new Object[0]);
                String arcOrgNum = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                DynamicObject arcOrgDyn = BusinessDataServiceHelper.loadSingleFromCache("eafc_arc_org", new QFilter[]{new QFilter("number", "=", arcOrgNum)});
                if (Objects.nonNull(arcOrgDyn)) {
                    fileReceiveDirDyn.set("arorg", arcOrgDyn);
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/文件编号", "VolumeOfflineReceptionService_50", "eafc-collect", new Object[0]);
                String fileNumber = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                fileReceiveDirDyn.set("fileno", fileNumber);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/文件题名", "VolumeOfflineReceptionService_19", "eafc-collect", new Object[0]);
                String fileTitle = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                fileReceiveDirDyn.set("filetitle", fileTitle);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/类别代码", "VolumeOfflineReceptionService_11", "eafc-collect", new Object[0]);
                String classificationNumber = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                DynamicObject businessType = BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type", new QFilter[]{new QFilter("eafc_fcategory_code", "=", classificationNumber)});
                if (Objects.nonNull(businessType)) {
                    fileReceiveDirDyn.set("classify", businessType);
                }
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/年度", "VolumeOfflineReceptionService_12", "eafc-collect", new Object[0]);
                String year = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                fileReceiveDirDyn.set("year", year);
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/会计月份", "VolumeOfflineReceptionService_22", "eafc-collect", new Object[0]);
                String month = MapPathQuery.getValueByPath((Map<String, Object>) object, path);
                fileReceiveDirDyn.set("month", month);
                fileReceiveDirDyn.set("receiveid", offlineReceptionTaskId);
                // The status carries the duplicate and mismatch checks above; saveBillDynList may
                // still turn it abnormal.
                fileReceiveDirDyn.set("warehousingstatus", fileWareHousingStatus);
                if (fileDescriptionSet.size() > 0) {
                    fileReceiveDirDyn.set("description", String.join("；", fileDescriptionSet));
                }
                //接收部门
                path = ResManager.loadKDString("被签名对象/封装内容/文件实体块/文件实体/内容描述/接收方部门", "VolumeOfflineReceptionService_51", "eafc-collect", new Object[0]);
                fileReceiveDirDyn.set("receivedept", MapPathQuery.getValueByPath((Map<String, Object>) object, path));
                fileReceiveDirDynList.add(fileReceiveDirDyn);
            }
        }
        //目录中文件数与eep文件数的差异
        receptionDyn.set("filediff", fileList.size() - eepFileCnt);
        return fileReceiveDirDynList;
    }

    /**
     * 根据key获取值
     *
     * @param fileMap 数据map
     * @param key     键值
     * @return
     */
    private String getValueByKey(Map<String, Object> fileMap, String key) {
        // Expects the parsed XML shape where the value under key is itself a map holding the same
        // key, e.g. {"顺序号": {"顺序号": "0001.eep"}} gives "0001.eep"; a missing or non-map value
        // gives "".
        Object sequenceNumberObject = fileMap.get(key);
        if (Objects.isNull(sequenceNumberObject)) {
            return "";
        }
        if (!(sequenceNumberObject instanceof Map)) {
            return "";
        }
        Map<String, Object> sequenceNumberMap = (Map<String, Object>) sequenceNumberObject;
        return sequenceNumberMap.getOrDefault(key, "").toString();
    }

    /**
     * 获取签名结果
     *
     * @param xmlFile 签名结果xml
     * @return value 签名结果
     */
    private static String getSignResult(File xmlFile) {
        // Parses the eep with external general entities, parameter entities and external DTD
        // loading turned off; any parse or lookup error returns "".
        try {
            // 创建SAXReader对象
            SAXReader eepReader = new SAXReader();
            // 禁止加载外部实体
            eepReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            eepReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            eepReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // 解析XML文件
            Document eepDoc = eepReader.read(xmlFile);
            // 定义命名空间映射
            Map<String, String> namespaceUris = new HashMap<>();
            // Binds the erm prefix so the XPath can select the namespaced element.
            namespaceUris.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");
            // 使用XPath表达式定位<被签名对象>节点
            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceUris);

            // 执行XPath表达式进行节点选择
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);
            if (signElement == null) {
                return "";
            }
            // 定义一个StringBuilder来保存拼接后的字符串
            StringBuilder signContentBuilder = new StringBuilder();
            // 递归遍历所有子节点，并获取文本内容
            extractTextRecursively(signElement, signContentBuilder);
            // 去除空格后的内容
            String signContent = signContentBuilder.toString().replaceAll("\\s+", "");
            // 输出结果
            return DigestUtils.md5Hex(signContent);
        } catch (Exception ex) {
            return "";
        }
    }

    // 递归函数，用于遍历节点并获取文本内容
    private static void extractTextRecursively(Element element, StringBuilder customStringBuilder) {
        // Depth-first pre-order: each child's trimmed own text is appended before its descendants;
        // text placed directly in the starting element is not included.
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element child = it.next();
            customStringBuilder.append(child.getTextTrim());
            extractTextRecursively(child, customStringBuilder);
        }
    }

    /**
     * 校验文件后缀是否不被允许
     *
     * @param file 接收文件
     * @return value 校验结果 true:不允许 false：允许
     */
    private boolean isNotAllowExtensionCheck(File file) {
        // A null file counts as not allowed.
        if (Objects.isNull(file)) {
            return true;
        }
        //允许的文件后缀
        Set<String> allowExtensions = Sets.newHashSetWithExpectedSize(2);
        allowExtensions.add("zip");
        allowExtensions.add("asip");
        String fileName = file.getName();
        // The comparison is case-sensitive and needs an exact match, so "ZIP" or a name with no
        // extension gives true.
        String extension = FilenameUtils.getExtension(fileName);
        if (!allowExtensions.contains(extension)) {
            return true;
        }
        return false;
    }


    /**
     * 根据文件地址下载到临时文件
     *
     * @param fileUrl 文件地址
     * @return value 临时文件
     */
    private File getFile(String fileUrl) {
        // Returns null only for an empty URL; otherwise a temp file is always returned once it
        // could be created.
        if (StringUtils.isEmpty(fileUrl)) {
            return null;
        }
        File tempFile = null;
        try {
            // The temp file exists before the download starts; a stream error is logged and the
            // possibly empty or partial file is still returned, so the failure surfaces later when
            // it is opened as a zip.
            tempFile = File.createTempFile("temp", ".zip");
            try (BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl));
                 OutputStream outputStream = Files.newOutputStream(tempFile.toPath());
                 BufferedOutputStream bout = new BufferedOutputStream(outputStream)
            ) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = bin.read(buffer)) != -1) {
                    bout.write(buffer, 0, len);
                }
            } catch (IOException ex) {
                logger.error("处理流异常", ex);
            }
        } catch (IOException ex) {
            // Reached when the temp file itself cannot be created, in which case null is returned.
            logger.error("处理流异常", ex);
        }
        return tempFile;
    }

    /**
     * 截取指定字符长度的字符串
     *
     * @param str
     * @param n
     * @return
     */
    public static String truncateString(String str, int n) {
        // Counts UTF-16 chars, e.g. a 300-char message keeps its first 256; null and short strings
        // come back unchanged.
        if (str != null && str.length() > n) {
            return str.substring(0, n);
        } else {
            return str;
        }
    }

    /**
     * 更新任务为失败状态
     */
    public void updateTaskFail(DynamicObject offlineReceptionDyn, String reason) {
        // The task may be null when loading it failed, so there is nothing to mark.
        if (Objects.isNull(offlineReceptionDyn)) {
            return;
        }
        // 更新为失败状态
        offlineReceptionDyn.set("status", "B");
        offlineReceptionDyn.set("desc", reason);
        SaveServiceHelper.save(new DynamicObject[]{offlineReceptionDyn});
    }
}
