package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.pdf.PdfUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * 更新行为人员库
     * */
    public Map<String, JSONObject> insertBehaviorUserData(Map<String, Object> xmlDataMap) {
        DynamicObjectCollection behaviorUserCollection = new DynamicObjectCollection();
        List<JSONObject> behaviorUserList = getPartDataList(xmlDataMap, "behavior_user-list", "behavior_user");
        // No userId list means no query, delete or save, and callers get an empty map.
        if (CollectionUtils.isEmpty(behaviorUserList)) {
            return new HashMap<>();
        }
        Set<Object> behaviorUserIds = new HashSet<>(behaviorUserList.size());
        Map<String, JSONObject> behaviorUserMap = new HashMap<>(behaviorUserList.size());
        behaviorUserList.forEach(doc -> {
            behaviorUserIds.add(doc.get("userId"));
            behaviorUserMap.put(doc.getString("userId"), doc);
        });
        // Matching users are deleted and then inserted again, so every call replaces rows rather
        // than updating them. A userId that appears twice produces two new rows, while the
        // returned map keeps only the last document for it.
        QFilter filter = new QFilter("eafc_userid", "in", behaviorUserIds);
        DynamicObjectCollection userObjects = QueryServiceHelper.query("fpy_org_user", "id", new QFilter[]{filter});
        Set<Long> deleteIds = userObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        // Delete runs only when the query found existing rows.
        if (!userObjects.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fpy_org_user"), deleteIds.toArray());
        }
        for (JSONObject jsonObject : behaviorUserList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_org_user");
            dynamicObject.set("eafc_userid", jsonObject.get("userId"));
            dynamicObject.set("eafc_user_name", jsonObject.get("userName"));
            dynamicObject.set("eafc_user_type", jsonObject.get("userType"));
            dynamicObject.set("eafc_user_org", jsonObject.get("userOrg"));
            dynamicObject.set("userposition", jsonObject.get("userPosition"));
            behaviorUserCollection.add(dynamicObject);
        }
        if (!behaviorUserCollection.isEmpty()) {
            SaveServiceHelper.save(behaviorUserCollection.toArray(new DynamicObject[0]));
        }
        return behaviorUserMap;
    }

    /**
     * 获取XML报文中的数据List
     */
    public List<JSONObject> getPartDataList(Map<String, Object> xmlDataMap, String listKey, String partKey) {
        List<JSONObject> behaviorList = new ArrayList<>();
        // 检查列表对象是否存在
        if (StringUtil.isEmpty(xmlDataMap.get(listKey))) {
            return behaviorList;
        }
        // Going through a JSON string turns whatever map type the XML parser produced into a
        // JSONObject.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get(listKey)));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey(partKey)) {
            // A part repeated in the XML arrives as an array, a single occurrence as an object.
            // Any other value type leaves the list empty.
            if (jsonObject.get(partKey) instanceof JSONArray) {
                behaviorList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get(partKey)), JSONObject.class);
            } else if (jsonObject.get(partKey) instanceof JSONObject) {
                behaviorList.add(jsonObject.getJSONObject(partKey));
            }
        }
        return behaviorList;
    }

    private void setFilePageCount(DynamicObject dynamicObject) {
        // Page counting runs only when archive_file_page_count is configured with a non-empty
        // value.
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_page_count"))) return;

        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isNotEmpty(objectCollection)) {
            Stopwatch watch = Stopwatch.createStarted();
            // Only the first file row is counted.
            String realPath = FileUtils.getRealPath(objectCollection.get(0).getString("eafc_fileurl"));
            String fileType = StringUtil.substringAfterLast(realPath, ".");
            // 1 is the fallback page count. It stays when the format is unsupported, conversion
            // returns nothing, or reading fails, and it is still written to eafc_pagecount.
            int pageCount = 1;
            if ("pdf".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType)) {
                if ("ofd".equalsIgnoreCase(fileType)) {
                    String fileName = StringUtil.substringAfterLast(realPath, "/");
                    String fileNameNew = fileName.replace("ofd", "pdf").replace("OFD", "pdf");
                    // If conversion gives no URL, fileType stays "ofd", the pdf branch below is
                    // skipped and the count stays 1.
                    String pdfUrl = FileUtils.ofdToPdfUrl(realPath, fileNameNew);
                    if (StringUtil.isNotEmpty(pdfUrl)) {
                        realPath = FileUtils.getRealPath(pdfUrl);
                        fileType = "pdf";
                    }
                }
                if ("pdf".equalsIgnoreCase(fileType)) {
                    File tempFile = null;
                    try {
                        // The PDF is copied to a local temp file because PdfUtils takes a path.
                        // The copy is deleted in finally whether counting succeeds or not.
                        tempFile = File.createTempFile("temp", "." + fileType);
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(
                                FileServiceFactory.getAttachmentFileService().getInputStream(realPath), tempFile);
                        pageCount = PdfUtils.getPageCount(tempFile.getAbsolutePath());
                    } catch (Exception e) {
                        LOGGER.error("获取主文件页数失败", e);
                    } finally {
                        if (null != tempFile) {
                            tempFile.delete();
                        }
                    }
                }
            } else if ("docx".equalsIgnoreCase(fileType)) {
                try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(realPath);
                     XWPFDocument document = new XWPFDocument(is);) {
                    // For docx the count comes from the document's extended properties as stored
                    // by the authoring application, not from a layout of the content.
                    pageCount = document.getProperties().getExtendedProperties().getUnderlyingProperties().getPages();
                } catch (IOException e) {
                    LOGGER.error("获取主文件页数失败", e);
                }
            } else {
                LOGGER.info("获取主文件页数失败,不支持的文件格式:" + fileType);
            }
            watch.stop();
            LOGGER.info("获取文件页数结束,耗时:{}ms,路径:{}", watch.elapsed(TimeUnit.MILLISECONDS), realPath);
            dynamicObject.set("eafc_pagecount", pageCount);
        }
    }

    public void appendAttachInfo(DynamicObject dynamicObject, JSONArray attachObjs, String scanType, StringBuilder logString) {
        // Nothing is saved when the bill is null or there are no attachments.
        if (dynamicObject == null || attachObjs == null || attachObjs.isEmpty()) {
            return;
        }
        DynamicObjectCollection billFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");

        // 获取已有附件的hash值列表
        List<String> existedFileHashArray = new ArrayList<>(billFiles.size());
        if (!billFiles.isEmpty()) {
            for (DynamicObject billFile : billFiles) {
                if (billFile == null) {
                    continue;
                }
                String fileHash = billFile.getString("eafc_filehash");
                if (StringUtils.isEmpty(fileHash)) {
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        for (int i = 0; i < attachObjs.size(); i++) {
            JSONObject attachInfo = attachObjs.getJSONObject(i);
            if (attachInfo == null || attachInfo.isEmpty()) {
                continue;
            }

            String attachUrl = attachInfo.getString("localUrl");
            // 如果本地地址为空，则使用下载地址
            attachUrl = StringUtils.isEmpty(attachUrl) ? attachInfo.getString("downloadUrl") : attachUrl;
            if (StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：" + attachInfo.toJSONString());
                logString.append(ResManager.loadKDString("星瀚影像附件获取失败:", "AbstractBusinessService_4", "eafc-collect")).append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }

            InputStream inputStream = fileService.getInputStream(attachUrl);
            // The hash is read from a second stream, so inputStream is still unread when its bytes
            // are counted for eafc_decimalfield.
            String attachFileHash = FileUtils.getSha256(fileService.getInputStream(attachUrl));
            // 如果附件已经存在，则不重复添加
            if (existedFileHashArray.contains(attachFileHash)) {
                continue;
            }
            // Re-download happens only after the duplicate check. If it returns no address, the
            // attachment is logged and skipped like one with no URL.
            attachUrl = reDownloadAttachment(attachUrl, attachInfo.getString("originalFileName"));
            if (StringUtils.isEmpty(attachUrl)) {
                LOGGER.info("找不到附件的地址，无法加入附件列表：" + attachInfo.toJSONString());
                logString.append(ResManager.loadKDString("星瀚影像附件获取失败:", "AbstractBusinessService_4", "eafc-collect")).append(attachInfo.getString("originalFileName")).append(";");
                continue;
            }

            String fileType = "2"; // 附件
            // 如果目前既没有附件，也没有附件列表，则将该证据归档为主文件
            if (existedFileHashArray.isEmpty() && billFiles.isEmpty()) {
                fileType = "1"; // 主文件
            }
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            // 生成附件编码 （DY-ZX-年月日-六位流水号）
            long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
            byte[] fileByte = FileUtils.getByte(inputStream);
            int fileSize = fileByte.length;
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", attachInfo.getString("originalFileName"));
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s",
                    "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", attachInfo.getString("originalFileName"));
            newBillFile.set("eafc_file_source", "1");
            newBillFile.set("eafc_scan_type", scanType);
            newBillFile.set("fpy_rotation_angle", attachInfo.getString("rotationAngle"));
            newBillFile.set("fpy_file_label", attachInfo.getString("fileLabels"));
            newBillFile.set("eafc_collect_node", attachInfo.getString("fileCollectNode"));

            // Upload to the document service happens only when the unified access switch is "1".
            // Otherwise eafc_doc_filefd is left unset.
            if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                // 上传附件到文档服务
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), attachInfo.getString("originalFileName"), inputStream);
                newBillFile.set("eafc_doc_filefd", upload);
            }
            // The expiry (60*60*24 = 86400) is reset after every increment, so the day's counter
            // key stays alive while attachments keep arriving.
            cache.expireAfter("attachment_serial" + createTimeStr, 60 * 60 * 24);
        }
        // 保存附件
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Same flow as appendAttachInfo, for scanned files. Entries are marked with source "2" and
     * keep the scan order, and the URL is used as given without a re-download.
     */
    public void appendAwsAttachInfo(DynamicObject billObj, List<ScanBillInfo> addList) {
        if (billObj == null || CollectionUtils.isEmpty(addList)) {
            return;
        }
        Long startTime = System.currentTimeMillis();
        DynamicObjectCollection billFiles = billObj.getDynamicObjectCollection("eafc_entryfile");

        // 获取已有附件的hash值列表
        List<String> existedFileHashArray = new ArrayList<>(billFiles.size());
        if (!billFiles.isEmpty()) {
            for (DynamicObject billFile : billFiles) {
                if (billFile == null) {
                    continue;
                }
                String fileHash = billFile.getString("eafc_filehash");
                if (StringUtils.isEmpty(fileHash)) {
                    continue;
                }
                existedFileHashArray.add(fileHash);
            }
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        for (ScanBillInfo billInfo : addList) {
            String attachUrl = billInfo.getFileUrl();
            InputStream inputStream = fileService.getInputStream(attachUrl);
            byte[] fileByte = FileUtils.getByte(inputStream);
            int fileSize = fileByte.length;
            // Size is taken before the duplicate check here, so duplicates are still read in full
            // once.
            String attachFileHash = FileUtils.getSha256(fileService.getInputStream(attachUrl));
            // 如果附件已经存在，则不重复添加
            if (existedFileHashArray.contains(attachFileHash)) {
                continue;
            }
            String fileType = "2"; // 附件
            // 如果目前既没有附件，也没有附件列表，则将该证据归档为主文件
            if (existedFileHashArray.isEmpty() && billFiles.isEmpty()) {
                fileType = "1"; // 主文件
            }
            String createTimeStr = DateUtils.getDate("yyyyMMdd");
            // 生成附件编码 （DY-ZX-年月日-六位流水号）
            long serial = cache.incrBy("attachment_serial" + createTimeStr, 1);
            DynamicObject newBillFile = billFiles.addNew();
            newBillFile.set("eafc_filetype", fileType);
            newBillFile.set("eafc_filename", billInfo.getFileName());
            newBillFile.set("eafc_fileurl", attachUrl);
            newBillFile.set("eafc_file_createtime", new Date());
            newBillFile.set("eafc_file_updatetime", new Date());
            newBillFile.set("eafc_filehash", attachFileHash);
            newBillFile.set("eafc_decimalfield", fileSize);
            newBillFile.set("eafc_code", String.format("%s-ZX-%s-%s",
                    "DY", createTimeStr, String.format("%06d", serial)));
            newBillFile.set("eafc_sign", billInfo.getFileName());
            newBillFile.set("eafc_file_order", billInfo.getFscanOrderNo());
            newBillFile.set("eafc_file_source", "2");
            // 附件扫描类型由星瀚类型和星瀚单据位置确定
            newBillFile.set("eafc_scan_type", getScanType(billInfo.getFscanType(), billInfo.getFscanOrderNo()));
            newBillFile.set("fpy_rotation_angle", billInfo.getFscanFileAngle());
            if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                // 上传附件到文档服务
                String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), billInfo.getFileName(), fileService.getInputStream(attachUrl));
                newBillFile.set("eafc_doc_filefd", upload);
            }
            cache.expireAfter("attachment_serial" + createTimeStr, 60 * 60 * 24);
        }
        // 保存附件
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        LOGGER.info("appendAwsAttachInfo 总耗时={}", System.currentTimeMillis() - startTime);
    }

    /**
     * A null type or order gives an empty string. Type 2 with order 0 gives "0", and type 2 with
     * order 3 gives "2".
     */
    public String getScanType(Integer scanType, Integer scanOrderNo) {
        if (scanType == null || scanOrderNo == null) {
            return "";
        }
        // 星瀚类型为2且星瀚单据位置为0时取值0；否则取星瀚类型
        if (scanType == 2 && scanOrderNo == 0) {
            return "0";
        } else {
            return scanType+"";
        }

    }

}
