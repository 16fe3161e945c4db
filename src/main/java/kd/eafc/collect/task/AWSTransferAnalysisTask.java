/*
 * Imports one batch of an archive transfer package, a zip stored in the attachment file service,
 * and turns it into stored records. execute loads the batch and its handover-accept record, copies
 * the zip to a temp file, uploads every entry and records it, and reads the description and
 * catalog XML. It then updates both records, saves one catalog row per archived document, and runs
 * the per-row analysis grouped by classification code. Each code gets its own thread pool, kept in
 * a field until execute shuts them all down. Success or failure is written back to the batch and
 * the accept record.
 */
package kd.eafc.collect.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.service.transfer.aws.AnalysisServiceFactory;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.collect.util.XmlToMapConverter;
import kd.eafc.common.constant.collect.FpyAwsTransferConstant;
import kd.eafc.common.constant.collect.FpyAwsTransferDirConstant;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * AWS移交解析任务
 */
public class AWSTransferAnalysisTask extends AbstractTask {

    /**
     * Shared logger for every step of the task, including the worker threads.
     */
    private static final Log LOGGER = LogFactory.getLog(AWSTransferAnalysisTask.class);

    /**
     * Attachment file service used to read the transfer zip and XML files, and to upload each
     * unpacked entry.
     */
    private final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * 业务类型线程池
     */
    private final Map<String, ExecutorService> businessTypeExecutors = new ConcurrentHashMap<>();

    /**
     * Chooses the analysis service for each record by its business type in startAnalysis.
     */
    private final AnalysisServiceFactory analysisServiceFactory = new AnalysisServiceFactory();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LOGGER.info("开始执行AWS移交解析任务,批次号:{}", params.get("batchNum"));
        String batchNum = (String) params.get("batchNum");
        // The batch is looked up by its batch number. Both this record and the accept record are
        // required, and both are updated on success and on failure.
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle("fpy_aws_transfer", new QFilter[]{new QFilter("fpy_batchnum",
                "=", batchNum)});
        // If either record is missing, the method only logs and returns, so no status is written
        // anywhere.
        if (transfer == null) {
            LOGGER.info("移交批次记录不存在:{}", batchNum);
            return;
        }
        DynamicObject accept = BusinessDataServiceHelper.loadSingle("eafc_handoveraccept", new QFilter[]{new QFilter("lot",
                "=", batchNum)});
        if (accept == null) {
            LOGGER.info("移交接收记录不存在:{}", batchNum);
            return;
        }
        // The accept record's id travels in params, so the analysis services receive it through
        // the copies of params made in startAnalysis.
        params.put("acceptId", accept.get("id"));
        try {
            String fileUrl = transfer.getString("fpy_fileurl");
            if (!this.fileService.exists(fileUrl)) {
                throw new Exception("移交包文件不存在:" + fileUrl);
            }
            // getFile returns null only if the temporary file could not be created. A copy error
            // is only logged, and the file is still returned.
            File file = getFile(fileUrl);
            if (file == null) {
                throw new Exception("根据文件地址获取不到文件:" + fileUrl);
            }
            Map<String, Object> descXmlMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Object> categoryXmlMap = Maps.newHashMapWithExpectedSize(16);

            List<DynamicObject> fileObjList = Lists.newArrayListWithExpectedSize(16);
            // Entry names are decoded as GBK so that Chinese names such as 说明文件.xml can be matched
            // by suffix.
            try (ZipFile zipFile = new ZipFile(file, Charset.forName("GBK"))) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        // Matching is by name suffix, so the folder of the entry does not matter.
                        // If several entries match, the last one read replaces the earlier map.
                        if (entry.getName().endsWith("说明文件.xml")) {
                            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                                descXmlMap = XmlToMapConverter.xmlToMap(inputStream);
                            }
                        }
                        else if (entry.getName().endsWith("目录文件.xml")) {
                            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                                categoryXmlMap = XmlToMapConverter.xmlToMap(inputStream);
                            }
                        }
                        // This runs for every non-directory entry, including the two XML files
                        // above, so every entry is uploaded and gets a fpy_aws_transfer_file row.
                        try (InputStream inputStream = zipFile.getInputStream(entry)) {
                            String fileName = FilenameUtils.getName(entry.getName());
                            //上传文件
                            String filePath =
                                EafcUtil.getInvoiceDir("aws_transfer") + fileName;
                            // The target path keeps only the base name from the zip. The full
                            // in-zip path is stored separately as fpy_zipfilepath, which
                            // getFileData later matches by prefix.
                            FileItem fileItem = new FileItem(FilenameUtils.getName(entry.getName()), filePath, inputStream);
                            String upload = this.fileService.upload(fileItem);
                            //保存文件信息
                            DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("fpy_aws_transfer_file");
                            fileObj.set("fpy_batchnum", batchNum);
                            fileObj.set("fpy_zipfilepath", entry.getName());
                            fileObj.set("fpy_filepath", upload);
                            fileObj.set("fpy_filetype", FilenameUtils.getExtension(entry.getName()));
                            fileObjList.add(fileObj);
                            //分批保存
                            if (fileObjList.size() == 1000) {
                                SaveServiceHelper.save(fileObjList.toArray(new DynamicObject[0]));
                                fileObjList.clear();
                            }
                        }
                    }
                }
            } finally {
                // The temporary copy is deleted whether reading the zip succeeds or fails.
                Files.deleteIfExists(file.toPath());
            }
            // The remaining rows must be saved before the catalog loop, because getFileData
            // queries fpy_aws_transfer_file for the XML of each document.
            if (fileObjList.size() > 0) {
                SaveServiceHelper.save(fileObjList.toArray(new DynamicObject[0]));
            }
            // An empty catalog fails the whole batch. The book code of the first catalog entry
            // alone decides the archive organisation for the batch.
            List<Map<String, Object>> categoryMapList = MapPathQuery.getListByPath(categoryXmlMap, "归档文件");
            if (categoryMapList.size() == 0) {
                throw new Exception("目录文件中不存在归档文件");
            }
            String orgNo = MapPathQuery.getValueByPath(categoryMapList.get(0), "账簿编码");
            if (StringUtil.isBlank(orgNo)) {
                throw new Exception("归档组织为空");
            }
            // Only an organisation with this number and the enabled flag is accepted.
            DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter[]{
                new QFilter("number", "=", orgNo),
                new QFilter("enable", "=", EafcArcOrgConstant.Enable.VAR_1.getValue())
            });
            if (arcOrg == null) {
                throw new Exception("归档组织不存在或被禁用:" + orgNo);
            }
            // arcOrg and bookType are added to params for the analysis services.
            params.put("arcOrg", arcOrg);
            params.put("bookType", BookTypeUtil.getDefaultBookType());

            //更新移交批次
            transfer.set("fpy_number", MapPathQuery.getValueByPath(descXmlMap, "载体编号"));
            transfer.set("fpy_type", MapPathQuery.getValueByPath(descXmlMap, "载体类型"));
            transfer.set("fpy_generationtime", MapPathQuery.getValueByPath(descXmlMap, "制作时间"));
            transfer.set("fpy_filesize", MapPathQuery.getValueByPath(descXmlMap, "文件容量"));
            transfer.set("fpy_companyname", MapPathQuery.getValueByPath(descXmlMap, "立档单位名称"));
            transfer.set("fpy_year", MapPathQuery.getValueByPath(descXmlMap, "年度"));
            transfer.set("fpy_filecount", MapPathQuery.getValueByPath(descXmlMap, "归档文件数量"));
            transfer.set("fpy_archivetype", MapPathQuery.getValueByPath(descXmlMap, "归档类型"));
            transfer.set("fpy_startseq", MapPathQuery.getValueByPath(descXmlMap, "起始件号"));
            transfer.set("fpy_endseq", MapPathQuery.getValueByPath(descXmlMap, "截至件号"));
            transfer.set("fpy_systemname", MapPathQuery.getValueByPath(descXmlMap, "信息系统名称"));
            transfer.set("fpy_modifydate", new Date());
            SaveServiceHelper.update(new DynamicObject[]{transfer});
            LOGGER.info("结束更新移交批次表");

            //更新移交接收记录
            accept.set("arc_org", arcOrg);
            SaveServiceHelper.update(new DynamicObject[]{accept});

            //保存移交目录
            List<DynamicObject> transferDirList = Lists.newArrayListWithExpectedSize(categoryMapList.size());
            Set<String> businessTypeSet = Sets.newHashSetWithExpectedSize(8);
            // One row in status A is saved per catalog entry. startAnalysis later selects only
            // status A rows of this batch.
            for (Map<String, Object> categoryMap : categoryMapList) {
                DynamicObject transferDir = BusinessDataServiceHelper.newDynamicObject("fpy_aws_transfer_dir");
                transferDir.set("fpy_batchnum", batchNum);
                transferDir.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_A.getValue());
                transferDir.set("fpy_archivenum", MapPathQuery.getValueByPath(categoryMap, "档号"));
                transferDir.set("fpy_companyname", MapPathQuery.getValueByPath(categoryMap, "立档单位名称"));
                transferDir.set("fpy_dutyuser", MapPathQuery.getValueByPath(categoryMap, "责任者"));
                transferDir.set("fpy_businesstype", MapPathQuery.getValueByPath(categoryMap, "分类代码"));
                transferDir.set("fpy_businesstypedesc", MapPathQuery.getValueByPath(categoryMap, "分类描述"));
                transferDir.set("fpy_filesign", MapPathQuery.getValueByPath(categoryMap, "题名"));
                transferDir.set("fpy_filecode", MapPathQuery.getValueByPath(categoryMap, "文件编号"));
                transferDir.set("fpy_generationtime", MapPathQuery.getValueByPath(categoryMap, "成文日期"));
                transferDir.set("fpy_pagecount", MapPathQuery.getValueByPath(categoryMap, "页数"));
                transferDir.set("fpy_year", MapPathQuery.getValueByPath(categoryMap, "年度"));
                transferDir.set("fpy_month", MapPathQuery.getValueByPath(categoryMap, "月度"));
                transferDir.set("fpy_encrypttype", MapPathQuery.getValueByPath(categoryMap, "密级"));
                transferDir.set("fpy_storageperiod", MapPathQuery.getValueByPath(categoryMap, "保管期限"));
                transferDir.set("fpy_cusbilltypecode", MapPathQuery.getValueByPath(categoryMap, "业务单据编码"));
                // fpy_data_tag holds the Base64-serialised XML node that describes this document,
                // or null if no node is found.
                transferDir.set("fpy_data_tag", getFileData(batchNum, MapPathQuery.getValueByPath(categoryMap, "分类代码"),
                    MapPathQuery.getValueByPath(categoryMap, "文件路径"), MapPathQuery.getValueByPath(categoryMap, "档号")));
                transferDirList.add(transferDir);
                // The set collects each distinct classification code. Each code leads to one
                // paging task in analysis.
                businessTypeSet.add(MapPathQuery.getValueByPath(categoryMap, "分类代码"));
                //分批保存
                if (transferDirList.size() == 1000) {
                    SaveServiceHelper.save(transferDirList.toArray(new DynamicObject[0]));
                    transferDirList.clear();
                }
            }
            if (transferDirList.size() > 0) {
                SaveServiceHelper.save(transferDirList.toArray(new DynamicObject[0]));
            }
            params.put("businessTypeSet", businessTypeSet);
            LOGGER.info("结束保存移交目录表");

            //查询关联的单据类型
            DynamicObjectCollection cusRelaList = QueryServiceHelper.query("fpy_aws_transfer_cusrela",
                "id,fpy_billtypecode,fpy_businesstype,fpy_businesstype.eafc_billid," +
                    "fpy_entryentity.id,fpy_entryentity.fpy_xhfield,fpy_entryentity.fpy_awsfield," +
                    "fpy_entryentity.fpy_xhfielddesc,fpy_entryentity.fpy_xhfieldtype", new QFilter[]{new QFilter("id",
                    ">", 0L)});
            // The rows are grouped by bill type code and given to the analysis services through
            // params.
            Map<String, List<DynamicObject>> cusRelaListMap = cusRelaList.stream().collect(Collectors.groupingBy(cusRela -> cusRela.getString("fpy_billtypecode")));
            params.put("cusRelaListMap", cusRelaListMap);

            //分批异步解析移交目录表
            analysis(params);

            //更新移交批次
            transfer.set("fpy_billstatus", FpyAwsTransferConstant.FpyBillstatus.VAR_B.getValue());
            SaveServiceHelper.update(new DynamicObject[]{transfer});

            //更新移交接收记录
            accept.set("status", "C");
            // taketime is the elapsed time in whole seconds as a string. A start 90,500 ms earlier
            // gives 90500 / 1000 = 90, so "90".
            accept.set("taketime", ((new Date().getTime() - accept.getDate("startdate").getTime()) / 1000) + "");
            // The two counts are the volume and file receive rows linked to this accept record.
            // Both difference counts are the literal 0.
            accept.set("desc", String.format("案卷数%d，差异数%d；文件数%d，差异数%d",
                ORM.create().count(this.getClass().getName(),"eafc_volume_receive_dir", new QFilter[]{new QFilter("receiveid", "=", accept.get("id"))}), 0,
                ORM.create().count(this.getClass().getName(),"eafc_file_receive_dir", new QFilter[]{new QFilter("receiveid", "=", accept.get("id"))}), 0));
            SaveServiceHelper.update(new DynamicObject[]{accept});
            LOGGER.info("结束分批解析移交文件表");
        } catch (Exception e) {
            LOGGER.error("执行AWS移交解析任务失败", e);
            // On any failure after the records are loaded, the batch gets status C and the
            // exception message. The accept record gets status B, the elapsed time and the same
            // message.
            transfer.set("fpy_billstatus", FpyAwsTransferConstant.FpyBillstatus.VAR_C.getValue());
            transfer.set("fpy_desc", e.getMessage());
            SaveServiceHelper.update(new DynamicObject[]{transfer});

            accept.set("status", "B");
            accept.set("taketime", ((new Date().getTime() - accept.getDate("startdate").getTime()) / 1000) + "");
            accept.set("desc", e.getMessage());
            SaveServiceHelper.update(new DynamicObject[]{accept});
        } finally {
            // Runs on success and on failure, so the pools created by this run stop accepting new
            // work.
            this.businessTypeExecutors.values().forEach(ExecutorService::shutdown);
        }

        LOGGER.info("结束执行AWS移交解析任务,批次号:{}", params.get("batchNum"));
    }

    /**
     * 分批异步解析移交目录表
     */
    private void analysis(Map<String, Object> params) throws Exception {
        // Reads the codes saved by execute. The cast relies on execute having put a Set<String>
        // under this key.
        Set<String> businessTypeSet = (Set<String>) params.get("businessTypeSet");
        List<Future<?>> futures = Lists.newArrayListWithExpectedSize(businessTypeSet.size());
        businessTypeSet.forEach(businessType -> {
            // The pool for a code is created once and reused if the same code is seen again.
            ExecutorService businessTypeExecutor = this.businessTypeExecutors.computeIfAbsent(businessType,
                this::createBusinessTypeExecutor);
            Future<?> future = startAnalysis(params, businessType, businessTypeExecutor);
            futures.add(future);
        });
        // Waits for every business type to finish. A failure in one type is logged and, once all
        // have finished, thrown, so the batch and the accept record are marked failed.
        Exception failure = null;
        // Each future is waited on in turn. Only the last exception caught is kept and rethrown.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                LOGGER.error("获取结果异常", e);
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Submits one paging task for a business type to that type's pool. The returned Future
     * completes when all its pages are done.
     */
    private Future<?> startAnalysis(Map<String, Object> params, String businessType,
        ExecutorService businessTypeExecutor) {
        // The paging task runs on a thread of this pool and waits there while the per-record tasks
        // use the pool's other threads.
        return businessTypeExecutor.submit(() -> {
            LOGGER.info("开始结束解析{},线程:{}", AWSTransferBusinessTypeEnum.getByAWSBusinessType(businessType).getBusinessTypeName(),
                Thread.currentThread().getName());
            // Selects the ids of this batch and type that are still in status A.
            List<Object> fileIds =QueryServiceHelper.queryPrimaryKeys("fpy_aws_transfer_dir",
                new QFilter[]{new QFilter("fpy_batchnum", "=", params.get("batchNum")),
                    new QFilter("fpy_businesstype", "=", businessType),
                    new QFilter("fpy_billstatus", "=",FpyAwsTransferDirConstant.FpyBillstatus.VAR_A.getValue())
                }, "id", -1);
            // Ids are handed to the callback 1000 at a time.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> param, int beginIndex, int size) {
                    // Loads the whole rows for one page of ids, with the fields the analysis
                    // services read or set.
                    DynamicObject[] fileList = BusinessDataServiceHelper.load("fpy_aws_transfer_dir",
                        "id,fpy_batchnum,fpy_billstatus,fpy_desc,fpy_archivenum,fpy_companyname,fpy_dutyuser," +
                            "fpy_businesstype,fpy_businesstypedesc,fpy_filesign,fpy_filecode," +
                            "fpy_encrypttype,fpy_storageperiod,fpy_data,fpy_data_tag," +
                            "fpy_generationtime,fpy_month,fpy_year,fpy_pagecount,fpy_cusbilltypecode",
                        new QFilter[]{new QFilter("id", "in", idList)});
                    List<CompletableFuture<DynamicObject>> futures = Lists.newArrayListWithExpectedSize(fileList.length);
                    for (DynamicObject file : fileList) {
                        // Each row is analysed on the type's pool with its own shallow copy of
                        // params. A service that adds keys to its copy does not change the shared
                        // map or other records.
                        CompletableFuture<DynamicObject> future = CompletableFuture.supplyAsync(() ->
                                        analysisServiceFactory.getAnalysisServiceByBusinessType(businessType)
                                            .analysis(file, Maps.newHashMap(params)),
                                businessTypeExecutor);
                        futures.add(future);
                    }
                    // Waits until every record of the page is analysed. If any analysis throws,
                    // join throws a CompletionException.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    List<DynamicObject> updateFiles = Lists.newArrayListWithExpectedSize(fileList.length);
                    // The rows returned by the analysis services are collected and saved in one
                    // update for the page.
                    for (CompletableFuture<DynamicObject> future : futures) {
                        try {
                            DynamicObject file = future.get();
                            updateFiles.add(file);
                        } catch (Exception e) {
                            LOGGER.error("获取解析结果异常", e);
                        }
                    }
                    SaveServiceHelper.update(updateFiles.toArray(new DynamicObject[0]));
                }
            });
        });
    }

    /**
     * Copies the stored zip into a new local temp file with the suffix .zip, using an 8 KB buffer,
     * because ZipFile needs a file on disk.
     */
    private File getFile(String fileUrl) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", ".zip");
            try (BufferedInputStream bin = new BufferedInputStream(this.fileService.getInputStream(fileUrl));
                 OutputStream outputStream = Files.newOutputStream(tempFile.toPath());
                 BufferedOutputStream bout = new BufferedOutputStream(outputStream)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = bin.read(buffer)) != -1) {
                    bout.write(buffer, 0, len);
                }
            } catch (IOException e) {
                LOGGER.error("处理流异常", e);
            }
        } catch (IOException e) {
            LOGGER.error("处理流异常", e);
        }
        return tempFile;
    }

    /**
     * Finds the document's own XML among the uploaded entries and returns the matching node as a
     * Base64 string. It returns null when the file row, the stored file or the node is missing, or
     * when parsing fails.
     */
    private String getFileData(String batchNum, String businessType, String filePath, String archiveNum) {
        // The like filter with a trailing % matches by prefix. For example, a catalog path "A//B/"
        // becomes "A/B/" and matches an entry stored as "A/B/x.xml". Only the first XML row found
        // is used.
        DynamicObject fileObj = QueryServiceHelper.queryOne("fpy_aws_transfer_file", "fpy_filepath",
            new QFilter[]{new QFilter("fpy_batchnum", "=", batchNum),
                new QFilter("fpy_zipfilepath", "like", filePath.replace("//", "/") + "%"),
                new QFilter("fpy_filetype", "=", "xml")}
        );
        if (null == fileObj || !this.fileService.exists(fileObj.getString("fpy_filepath"))) {
            return null;
        }
        try {
            Map<String, Object> fileXmlMap = XmlToMapConverter.xmlToMap(this.fileService.getInputStream(fileObj.getString("fpy_filepath")));
            // The list inside the XML is read at the path given by the business type's enum entry.
            List<Map<String, Object>> fileMapList = MapPathQuery.getListByPath(fileXmlMap,
                AWSTransferBusinessTypeEnum.getByAWSBusinessType(businessType).getXmlPath());
            // The element holding the archive number depends on the type. PZ uses 凭证信息/档案号, ZDY
            // uses farchive_num, and every other type uses 档案号. The first node equal to archiveNum
            // is taken.
            Optional<Map<String, Object>> first = fileMapList.stream().filter(fileMap -> archiveNum.equals(MapPathQuery.getValueByPath(fileMap,
                "PZ".equals(businessType) ? "凭证信息/档案号" :
                    "ZDY".equals(businessType) ? "farchive_num" :
                        "档案号"))).findFirst();
            if (!first.isPresent()) {
                return null;
            }
            return SerializationUtils.serializeToBase64(first.get());
        } catch (Exception e) {
            LOGGER.error("处理流异常");
            return null;
        }
    }

    /**
     * Each pool's name contains the code and the creation time in milliseconds. Its thread count
     * is read from the config key transferAnalysisTask_threads_ followed by the code, and is 10
     * when that key is empty. A value that is not a number makes parseInt throw.
     */
    private ExecutorService createBusinessTypeExecutor(String businessType) {
        return ThreadPools.newExecutorService("transferAnalysisTask-" + businessType + "-" + System.currentTimeMillis(),
            Integer.parseInt(ConfigHelper.getValueIfEmpty("transferAnalysisTask_threads_" + businessType, "10")));
    }

}
