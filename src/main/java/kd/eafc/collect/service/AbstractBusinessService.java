package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.helper.ArchiveAttachmentHelper;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlJournalJelineDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.collections.CollectionUtils;

/**
 * 业务服务抽象类，主要提供一些公共方法
 */
public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);
    private static final String FILE_ENTITY_NAME = "eafc_entryfile";
    /**
     * The yyyyMMdd date is appended to this prefix, giving one serial counter per day.
     */
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";
    /**
     * 一周缓存时间
     */
    private static final int TIMEOUT = 7 * 24 * 60 * 60;

    /**
     * 主表保存
     *
     * @param xmlDataMap
     * @param paramMap
     * @param headerDTO  xml文件的包头信息
     */
    public abstract void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO headerDTO);

    /**
     * 更新归档号
     *
     * @param billObj
     */
    public abstract void updateArchiveNum(DynamicObject billObj);

    /**
     * 更新核验状态
     *
     * @param billObj
     */
    public abstract void updateCheckStatus(DynamicObject billObj);

    /**
     * 查询发票关联数量
     *
     * @param billObj
     */
    public abstract int getInoiveRloationCout(DynamicObject billObj);

    /**
     * 获取分录节点的列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public List<JSONObject> getJelineList(Map<String, Object> xmlDataMap) {
        List<JSONObject> jelineList = new ArrayList<>();
        // A missing or empty node gives an empty list, never null.
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            // XML-derived maps hold a single object when the node occurs once and an array when it
            // repeats. Both shapes are turned into a list here. Any other value type leaves the
            // list empty.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), JSONObject.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                jelineList.add(jsonObject.getJSONObject("jeline"));
            }
        }
        return jelineList;
    }

    /**
     * 获取分录节点的列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public List<XmlJournalJelineDTO> getJournalJelineList(Map<String, Object> xmlDataMap) {
        List<XmlJournalJelineDTO> jelineList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            return jelineList;
        }
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            // The same object-or-array handling as getJelineList, mapped to XmlJournalJelineDTO.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                XmlJournalJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlJournalJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }


    /**
     * 获取附件列表数据
     *
     * @param xmlDataMap
     * @return
     */
    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        List<XmlFileDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("file-list"))) {
            return fileList;
        }
        // 文件相关信息
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            // The first entry of the returned list is treated as the main file by insertAppend.
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }

    /**
     * Reads the refbill node under "refbill-list". Both a single object and an array are accepted,
     * and an empty or missing node gives an empty list.
     */
    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("refbill-list"))) {
            return fileList;
        }
        // 关联单据信息
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);
            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {
                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);
            }
        }
        // 业务单据ID为空的无需处理
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }

    /**
     * 附件插入
     *
     * @param xmlDataMap
     * @param paramMap
     * @param dynamicObject
     */
    public void insertAppend(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject, StringBuilder logString) {
        LOGGER.info(String.format("开始保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        // 更新附件面板数据
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        if (CollectionUtils.isNotEmpty(objectCollection)) {
            // 手工附件URL快照
            Set<String> manualUrls = new HashSet<>();
            for (DynamicObject fileEntry : objectCollection) {
                if ("2".equals(fileEntry.getString("fpy_collect_type"))) {
                    String url = fileEntry.getString("eafc_fileurl");
                    if (StringUtils.isNotEmpty(url)) {
                        manualUrls.add(url);
                    }
                }
            }
            // Old URLs of collected entries (type "1") are queued for cleanup before the entries
            // are dropped. A failure to queue is only logged and does not stop the attachment
            // update.
            try {
                List<DynamicObject> cleanList = new ArrayList<>();
                for (DynamicObject fileEntry : objectCollection) {
                    if ("1".equals(fileEntry.getString("fpy_collect_type"))) {
                        String oldUrl = fileEntry.getString("eafc_fileurl");
                        if (StringUtils.isNotEmpty(oldUrl)) {
                            DynamicObject cleanQueue = BusinessDataServiceHelper.newDynamicObject("eafc_file_clean_queue");
                            cleanQueue.set("eafc_file_url", oldUrl);
                            cleanQueue.set("eafc_source_billid", dynamicObject.getPkValue());
                            cleanQueue.set("eafc_batch_num", dynamicObject.getString("eafc_batchnum"));
                            cleanQueue.set("eafc_business_type", typeDto != null ? typeDto.getBusinessType() : "");
                            cleanQueue.set("eafc_status", "0");
                            cleanQueue.set("eafc_create_time", new java.util.Date());
                            cleanList.add(cleanQueue);
                        }
                    }
                }
                if (!cleanList.isEmpty()) {
                    SaveServiceHelper.save(cleanList.toArray(new DynamicObject[0]));
                    LOGGER.info("旧文件URL入队清理，数量：{}", cleanList.size());
                }
            } catch (Exception e) {
                LOGGER.error("记录旧文件URL到清理队列异常", e);
            }
            // The removal runs in its own transaction so it commits or rolls back apart from the
            // caller's. A failure here is logged and rolls back only this step, and the method
            // goes on to rebuild the entries.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 移除附件面板上的附件，排除手工附件的URL
                    ArchiveAttachmentHelper.removeAttachmentByPkIdExcludeUrls(dynamicObject.getDataEntityType().getName(), dynamicObject.getPkValue(), manualUrls);
                    LOGGER.info("删除附件面板上的非手工附件,FInterID:{},保留手工URL数:{}", dynamicObject.getPkValue(), manualUrls.size());
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：", e);
                }
            }
            // 只删除非手工附件
            objectCollection.removeIf(e -> !"2".equals(e.getString("fpy_collect_type")));
            for (DynamicObject keep : objectCollection) {
                keep.set("eafc_filetype", 2);
            }
        }
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        // 获取附件信息
        List<XmlFileDTO> fileList = getFileList(xmlDataMap);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
        DocUploadService docUploadService = new DocUploadService();
        // 列表第一个为主文件
        for (int i = 0; i < fileList.size(); i++) {
            try {
                // 查询附件信息
                DynamicObject uploadAttachment = queryUploadAttachment(paramMap, fileList.get(i).getName());
                if (uploadAttachment == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s附件文件%s找不到", "AbstractBusinessService_0", "eafc-collect", new Object[0]), typeDto.getName(), fileList.get(i).getName()));
                }
                DynamicObject fileDynamicObject = new DynamicObject(objectType);
                fileDynamicObject.set("eafc_filetype", i == 0 ? 1 : 2);
                fileDynamicObject.set("eafc_filename", fileList.get(i).getSrcName());
                fileDynamicObject.set("eafc_fileurl", uploadAttachment.getString("eafc_fileurl"));
                fileDynamicObject.set("eafc_file_createtime", new Date());
                fileDynamicObject.set("eafc_file_updatetime", new Date());
                fileDynamicObject.set("eafc_filehash", uploadAttachment.get("eafc_filehash"));
                fileDynamicObject.set("eafc_decimalfield", uploadAttachment.getBigDecimal("eafc_filesize"));
                // 是否启用统一接入
                if (StringUtil.equals(getUnifiedAccessSwitch(), "1")) {
                    String upload = docUploadService.docUpload(RequestContext.get().getTenantId(), fileList.get(i).getName(), FileServiceFactory.getAttachmentFileService().getInputStream(uploadAttachment.getString("eafc_fileurl")));
                    fileDynamicObject.set("eafc_doc_filefd", upload);
                }
                String createTimeStr = DateUtils.getDate("yyyyMMdd");
                // The counter is shared through the distributed cache and keyed per day, so codes
                // stay unique across threads and nodes within one day. Each increment resets the
                // expiry to 86400 seconds, one day.
                long serial = cache.incrBy(ATTACHMENT_SERIAL_KEY + createTimeStr, 1);
                cache.expireAfter(ATTACHMENT_SERIAL_KEY + createTimeStr, 86400);
                // Code format is "<category code>-ZX-<yyyyMMdd>-<serial>". For example, serial 42
                // gives "000042". %06d only sets a minimum width, so serial 1234567 prints all
                // seven digits.
                fileDynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s", ((DynamicObject) paramMap.get("businessType")).get("eafc_fcategory_code"), createTimeStr, String.format("%06d", serial)));
                // 附件签章
                fileDynamicObject.set("eafc_sign", fileList.get(i).getSrcName());
                fileDynamicObject.set("fpy_collect_type", "1");
                // 处理文件签章信息
                String fileMark = fileList.get(i).getFileMark();
                if (fileMark != null && !fileMark.isEmpty()) {
                    // 生成签章多选值并填充到sign字段
                    DynamicObjectCollection multiColl = generateEntryMultiPropValue(fileDynamicObject, "sign", fileMark);
                    fileDynamicObject.set("sign", multiColl);
                }
                objectCollection.add(fileDynamicObject);
            } catch (Exception e) {
                LOGGER.error(String.format("%s%s%s保存失败", typeDto.getName(), i == 0 ? "主文件" : "附件", fileList.get(i).getName()), e);
                logString.append(String.format(ResManager.loadKDString("下载地址/路径/文件名获取文件数据失败，%s%s缺失;", "AbstractBusinessService_1", "eafc-collect", new Object[0]), i == 0 ? ResManager.loadKDString("主文件", "AbstractBusinessService_2", "eafc-collect", new Object[0]) : ResManager.loadKDString("附件", "AbstractBusinessService_3", "eafc-collect", new Object[0]), fileList.get(i).getName()));
                // 如果是主文件失败，则直接退出，不再处理后续附件
                if (i == 0) {
                    break;
                }
            }
        }
        // The count includes the manual entries kept above and the entries added in this call.
        dynamicObject.set("eafc_filecount", objectCollection.size());
        setFilePageCount(dynamicObject);
        LOGGER.info(String.format("结束保存附件:%s,线程:%s,批次号:%s", xmlDataMap.get("billid"), Thread.currentThread().getName(), paramMap.get("batchNumber")));
    }

    /***
     * 插入行为数据
     * @param xmlDataMap
     * @param billObj
     * @param paramMap
     * @param behaviorList
     */
    public void insertBehaviorData(Map<String, Object> xmlDataMap, DynamicObject billObj, Map<String, Object> paramMap, List<JSONObject> behaviorList) {
        LOGGER.info("开始保存机构人员信息");
        Map<String, JSONObject> behaviorUserMap = insertBehaviorUserData(xmlDataMap);

        DynamicObjectCollection behaviorCollection = new DynamicObjectCollection();
        int index = 1;
        List<String> behaviorValueList = new ArrayList<>(behaviorList.size());
        for (JSONObject jsonObject : behaviorList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_behavior_log");
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            dynamicObject.set("eafc_business", xmlDataMap.get("business"));
            dynamicObject.set("eafc_bill_uniqueid", xmlDataMap.get("billid"));
            dynamicObject.set("eafc_behavior_source", xmlDataMap.get("sourceSystem"));
            dynamicObject.set("eafc_bill_relationid", billObj.getString("id"));
            dynamicObject.set("eafc_file_code", billObj.getString("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", billObj.getString("eafc_file_sign"));
            String bsIdentifier = jsonObject.getString("bsIdentifier");
            // 如果唯一标识为空，则按照顺序不重复
            if (StringUtils.isEmpty(bsIdentifier)) {
                String behaviorVal = jsonObject.getString("behaviorVal");
                String behavior = FpyBehaviorLogConstant.Behavior.getEnumByValue(behaviorVal).getName();
                bsIdentifier = behavior + index;
            }
            index++;
            dynamicObject.set("bsidentifier", bsIdentifier);
            dynamicObject.set("eafc_data_stauts", jsonObject.getString("dataStauts"));
            String behaviorVal = jsonObject.getString("behaviorVal");
            behaviorValueList.add(behaviorVal);
            dynamicObject.set("eafc_behavior", behaviorVal);
            dynamicObject.set("eafc_behavior_time", jsonObject.getDate("behaviorTime"));
            dynamicObject.set("description", jsonObject.getString("behaviorDec"));
            dynamicObject.set("behaviorbasis", jsonObject.getString("behaviorBasis"));
            String behaviorUserId = jsonObject.getString("behaviorUserId");
            // User name, org and position are filled only when the user id appears in the user
            // data read from the XML. Otherwise those fields stay unset.
            if (StringUtils.isNotEmpty(behaviorUserId)) {
                JSONObject behaviorUser = behaviorUserMap.get(behaviorUserId);
                if (behaviorUser != null) {
                    dynamicObject.set("eafc_user_name", behaviorUser.getString("userName"));
                    dynamicObject.set("eafc_userid", behaviorUserId);
                    dynamicObject.set("eafc_user_org", behaviorUser.getString("userOrg"));
                    dynamicObject.set("userposition", behaviorUser.getString("userPosition"));
                }
            }
            behaviorCollection.add(dynamicObject);
        }
        // Existing logs for this bill, book type, archive org and the incoming behavior values are
        // deleted before the new ones are saved. A re-import therefore replaces those behaviors
        // instead of duplicating them. Logs with other behavior values are left as they are.
        Set<Long> ids = queryBehaviorLogIds(billObj, paramMap, behaviorValueList);
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(FpyBehaviorLogConstant.DT, ids.toArray());
        }
        if (!behaviorCollection.isEmpty()) {
            SaveServiceHelper.save(behaviorCollection.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询用户及其主组织信息
     *
     * @param userIds
     * @return
     */
    private Map<String, Map<Long, DynamicObject>> getBosUser(Set<Long> userIds) {
        // There is one query for users and one for their main orgs. Users sharing a main org
        // collapse to one org id through the set. The result holds two maps under the keys
        // "bosUserMap" and "bosOrgMap".
        QFilter bosUserFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id,name,usertypes", new QFilter[]{bosUserFilter});
        Map<Long, DynamicObject> bosUserMap = new HashMap<>(userObjects.length);
        Set<Long> orgIds = new HashSet<>(userObjects.length);
        for (DynamicObject userObject : userObjects) {
            Long userId = userObject.getLong("id");
            bosUserMap.put(userId, userObject);
            Long orgId = UserServiceHelper.getUserMainOrgId(userId);
            orgIds.add(orgId);
        }
        QFilter bosOrgFilter = new QFilter("id", "in", orgIds);
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load("bos_org", "id,name,simplename", new QFilter[]{bosOrgFilter});
        Map<Long, DynamicObject> bosOrgMap = new HashMap<>(userObjects.length);
        for (DynamicObject orgObject : orgObjects) {
            bosOrgMap.put(orgObject.getLong("id"), orgObject);
        }
        Map<String, Map<Long, DynamicObject>> bosUserInfoMap = new HashMap<>();
        bosUserInfoMap.put("bosUserMap", bosUserMap);
        bosUserInfoMap.put("bosOrgMap", bosOrgMap);
        return bosUserInfoMap;
    }

    /**
     * 按单据、账簿类型、归档组织和行为查询已有日志表ID
     *
     * @param billObj
     * @param paramMap
     * @param behaviorValueList
     * @return
     */
    private static Set<Long> queryBehaviorLogIds(DynamicObject billObj, Map<String, Object> paramMap, List<String> behaviorValueList) {
        Object arcOrgId = paramMap.get("arcOrgId");
        Object bookType = paramMap.get("bookType");
        Long id = billObj.getLong("id");
        // Matches on bill id, book type, archive org and any of the given behavior values. All
        // four must match.
        QFilter filter = new QFilter("eafc_bill_relationid", "=", id);
        filter.and("eafc_book_type", "=", bookType);
        filter.and("eafc_arcorg", "=", arcOrgId);
        filter.and("eafc_behavior", "in", behaviorValueList);
        DynamicObjectCollection behaviorLogs = QueryServiceHelper.query("fpy_behavior_log", "id", new QFilter[]{filter});
        Set<Long> ids = behaviorLogs.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        return ids;
    }

}
