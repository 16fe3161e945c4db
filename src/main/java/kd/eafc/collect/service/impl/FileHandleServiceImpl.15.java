package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcUploadXmlConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.StringUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 递归向上查找所有关联单据
     *
     * @param upperBills 关联到的所有关联单据
     */
    private void getUpperBills(Long billid, List<DynamicObject> upperBills) {
        //获取上游单据
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).and("eafc_upper_billid", "!=", 0L).and("eafc_upper_billid", "is not null", null);
        // Loads only relations with a real upper bill, then recurses depth first on each one. An
        // ancestor reached through two paths is appended once per path.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            upperBills.addAll(Arrays.asList(billRelations));
            for (DynamicObject billRelation : billRelations) {
                getUpperBills(billRelation.getLong("eafc_upper_billid"), upperBills);
            }
        }
    }

    /**
     * 查找直接下游关联单据
     *
     * @param downBills 关联到的所有关联单据
     */
    private void getDownBills(Long billid, List<DynamicObject> downBills) {
        //获取下游单据
        QFilter qFilter = new QFilter("eafc_upper_billid", "=", billid).and("eafc_billid", "!=", 0L).and("eafc_billid", "is not null", null);
        // Goes one level only. These are the bills whose upper bill is the given id.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            downBills.addAll(Arrays.asList(billRelations));
        }
    }

    /**
     * 工具方法：将集合按指定大小分片
     * @param collection 原始集合
     * @param batchSize 每片大小
     * @return 分片后的列表
     */
    private <T> List<List<T>> partitionCollection(Collection<T> collection, int batchSize) {
        // Copies the input so the sublists are views over a stable list and keep the collection's
        // iteration order. batchSize must be positive, because with zero the index never advances.
        // For example, 2500 items with size 1000 give slices of 1000, 1000 and 500. An empty input
        // gives an empty list.
        List<T> list = new ArrayList<>(collection);
        List<List<T>> partitions = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i += batchSize) {
            partitions.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        return partitions;
    }

    /**
     * 分批次执行带in查询的原子方法
     * @param entityName 实体名
     * @param selectFields 查询字段
     * @param inField 批量查询的in字段
     * @param inValues 批量查询的值集合
     * @param extraFilters 额外的查询条件
     * @return 查询结果集
     */
    private List<DynamicObject> partitionedQuery(String entityName, String selectFields, String inField, Collection<?> inValues, QFilter... extraFilters) {
        List<DynamicObject> result = new ArrayList<>();
        // Null or empty values return an empty list without querying, since an empty IN clause is
        // never sent.
        if (inValues == null || inValues.isEmpty()) {
            return result;
        }
        // Splits the values into slices of 1000 so no single IN clause exceeds that size. Each
        // slice is queried with the extra filters ANDed on.
        List<? extends List<?>> partitions = partitionCollection(inValues, 1000);
        for (List<?> partition : partitions) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(inField, "in", partition));
            filters.addAll(Arrays.asList(extraFilters));
            result.addAll(QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0])));
        }
        return result;
    }

    /**
     * 分批次执行带in查询的load方法
     */
    private DynamicObject[] partitionedLoad(String entityName, String selectFields, String inField, Collection<?> inValues, QFilter... extraFilters) {
        List<DynamicObject> result = new ArrayList<>();
        // Null or empty values return an empty array without loading anything.
        if (inValues == null || inValues.isEmpty()) {
            return new DynamicObject[0];
        }
        List<? extends List<?>> partitions = partitionCollection(inValues, 1000);
        for (List<?> partition : partitions) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(inField, "in", partition));
            filters.addAll(Arrays.asList(extraFilters));
            DynamicObject[] loaded = BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]));
            result.addAll(Arrays.asList(loaded));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 批量查询所有上游单据
     * @return key为billid，value为上游单据列表
     */
    private Map<Long, List<DynamicObject>> batchGetUpperBills(Set<Long> billIds) {
        // Walks the relation graph one layer at a time instead of recursing per bill. Each loop
        // loads every relation whose bill is in the current layer, then the upper ids found become
        // the next layer. The result has a key for each requested id and also for every ancestor
        // reached along the way.
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        Set<Long> currentIds = new HashSet<>(billIds);
        Set<Long> visited = new HashSet<>();
        while (!currentIds.isEmpty()) {
            // Drops ids already queried so that a bill reached from two children, or reached again
            // through a loop, is never loaded twice. This is what makes the walk stop.
            currentIds.removeAll(visited);
            if (currentIds.isEmpty()) {
                break;
            }
            List<DynamicObject> allRelations = new ArrayList<>();
            // 分批查询，避免IN子句过大
            List<List<Long>> partitions = partitionCollection(currentIds, 1000);
            for (List<Long> partition : partitions) {
                DynamicObject[] relations = BusinessDataServiceHelper.load(
                        "eafc_bill_relation",
                        "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                        new QFilter[]{
                                new QFilter("eafc_billid", "in", partition),
                                new QFilter("eafc_upper_billid", "!=", 0L),
                                new QFilter("eafc_upper_billid", "is not null", null)
                        }
                );
                allRelations.addAll(Arrays.asList(relations));
            }
            // Marks the whole layer as visited before building the next one, so ids met in this
            // layer are skipped if they come back later.
            visited.addAll(currentIds);
            // 组装本层关系，递归收集上游ID
            Set<Long> nextIds = new HashSet<>(16);
            for (DynamicObject rel : allRelations) {
                long billId = rel.getLong("eafc_billid");
                long upperBillId = rel.getLong("eafc_upper_billid");
                // 只为原始入参billIds的每个billid填充result
                for (Long origId : billIds) {
                    // 只要本层的billId为origId或为origId已收集到的上游，就归属于origId
                    if (origId.equals(billId) || (result.containsKey(origId) && result.get(origId).stream().anyMatch(r -> r.getLong("eafc_upper_billid") == billId))) {
                        result.computeIfAbsent(origId, k -> new ArrayList<>()).add(rel);
                    }
                }
                // 也要把每一层的billid自身也加到result（便于后续查找）
                result.computeIfAbsent(billId, k -> new ArrayList<>()).add(rel);
                // Relations with an upper id of 0 or null are filtered out by the query, so 0
                // never enters the next layer.
                nextIds.add(upperBillId);
            }
            currentIds = nextIds;
        }
        return result;
    }

    /**
     * 批量查询单据与凭证的存在性，返回存在的(bill_no, voucher_no)对集合，key为bill_no|voucher_no
     */
    private Set<String> batchQueryExistingVoucherBillKeys(Set<String> uniqueIds) {
        Set<String> existingKeys = new HashSet<>();
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            return existingKeys;
        }
        List<List<String>> partitions = partitionCollection(uniqueIds, 1000);
        for (List<String> partition : partitions) {
            // Each id is matched both as a bill number and as a voucher number. A row found by
            // both queries collapses into one "bill|voucher" key in the set.
            DynamicObjectCollection coll1 = QueryServiceHelper.query("eafc_voucher_bill", "eafc_bill_no,eafc_voucher_no", new QFilter[]{
                    new QFilter("eafc_bill_no", "in", partition)
            });
            for (DynamicObject d : coll1) {
                existingKeys.add(d.getString("eafc_bill_no") + "|" + d.getString("eafc_voucher_no"));
            }
            DynamicObjectCollection coll2 = QueryServiceHelper.query("eafc_voucher_bill", "eafc_bill_no,eafc_voucher_no", new QFilter[]{
                    new QFilter("eafc_voucher_no", "in", partition)
            });
            for (DynamicObject d : coll2) {
                existingKeys.add(d.getString("eafc_bill_no") + "|" + d.getString("eafc_voucher_no"));
            }
        }
        return existingKeys;
    }

    @Override
    public String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        // Falls back to "2" when the global parameter row is absent.
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }

    /**
     * 解析实体字段与归档字段之间的映射关系
     */
    private Map<String, String> getFieldRelation(DynamicObject businessType) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(businessType.getString("eafc_billid")).getDynamicObjectType();
        // 获取单据模型下所有字段名
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // Starts with an identity mapping for every property of the bill model. The puts below
        // override these in order: defaults, then configured mappings, then the fixed mappings,
        // which win over any configuration. Collectors.toMap throws if two properties share a
        // name.
        map.putAll(properties.stream().collect(Collectors.toMap(property -> property.getName(), property -> property.getName()))
        );
        // 1、解析默认映射关系
        map.put("eafc_entity_status", "entityStatus");
        map.put("eafc_encrypt_type", "encryptType");
        map.put("eafc_file_way", "fileWay");
        map.put("eafc_storage_period", "storagePeriod");
        map.put("eafc_open_log", "openLog");
        map.put("eafc_currency", "currency");

        // 2、从字段配置表中查询字段映射关系
        QFilter qFilter = new QFilter("eafc_business_type.id", "=", businessType.get("id"));
        Map<Object, DynamicObject> fieldRelationMap = BusinessDataServiceHelper.loadFromCache("eafc_field_relation", EafcUtil.getAllFieldSql("eafc_field_relation"), qFilter.toArray());
        if (!fieldRelationMap.isEmpty()) {
            // Only the first cached configuration record's entry rows are applied.
            List<DynamicObject> values = Lists.newArrayList(fieldRelationMap.values());
            DynamicObjectCollection collection = values.get(0).getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject dynamicObject : collection) {
                map.put(dynamicObject.getString("eafc_entity_field"), dynamicObject.getString("eafc_archive_field"));
            }
        }

        // 3、解析新增字段映射
        map.put("eafc_arcorg", "arcOrg");
        map.put("eafc_duty_user", "dutyUser");
        map.put("billstatus", "billstatus");
        map.put("org", "orgId");
        map.put("eafc_batchnum", "batchNum");
        map.put("eafc_data_stauts", "dataStatus");
        map.put("eafc_uniqueid", "billid");
        map.put("eafc_book_type", "bookType");
        map.put("eafc_archive_user", "archiveUser");
        map.put("eafc_basedatafield", "baseDataField");
        map.put("eafc_file_code", "fileCode");
        map.put("eafc_file_sign", "fileSign");
        map.put("eafc_period_new", "period");
        map.put("eafc_archive_time", "archiveTime");
        map.put("eafc_business", "business");
        map.put("eafc_volume_relationid", "volumeRelationId");
        map.put("eafc_volume_serial_no", "volumeSerialNo");
        map.put("eafc_book_relationid", "bookRelationId");
        map.put("eafc_file_status", "fileStatus");
        map.put("eafc_source_system", "sourceSystem");
        map.put("eafc_general_org", "generalOrg");
        // Removed last so the primary key is never mapped, even if a configuration row names it.
        map.remove("id");
        LOGGER.info("查询到{}的实体字段与归档字段映射:{}", businessType.getString("name"), map);
        return map;
    }

    /**
     * 对xml数据进行数据处理
     */
    private void convertData(Map<String, Object> xmlDataMap, Map<String, Object> newParamMap, XmlHeaderDTO header) {
        // Maps "true" to "2" and "false" to "1". A missing or empty value becomes "1", and any
        // other value is kept as given.
        if (StringUtil.isNotEmpty(xmlDataMap.get("entityStatus"))) {
            if ("true".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "2");
            } else if ("false".equals(xmlDataMap.get("entityStatus"))) {
                xmlDataMap.put("entityStatus", "1");
            }
        } else {
            xmlDataMap.put("entityStatus", "1");
        }
        // The period from the request fills in only when the XML row has none.
        if (StringUtil.isEmpty(xmlDataMap.get("period"))) {
            xmlDataMap.put("period", newParamMap.get("period"));
        }
        // 特殊场景数据处理
        if(header != null){
            // The creator field of the header is read as the source system. Conversion applies
            // only to these sources and only when the business type number is "PZ".
            String sourceSystem = header.getCreater();
            // 来源系统为EAS/苍穹/cloud时，凭证需转换分录借贷字段
            if((sourceSystem != null && (
                    "eas".equalsIgnoreCase(sourceSystem) ||
                            "苍穹".equals(sourceSystem) ||
                            "cangqiong".equalsIgnoreCase(sourceSystem) ||
                            "cloud".equalsIgnoreCase(sourceSystem)
            ))){
                BusinessTypeDto businessTypeDto = (BusinessTypeDto)newParamMap.get("businessTypeDto");
                // 单据类型：凭证
                if(businessTypeDto != null && "PZ".equals(businessTypeDto.getNumber())){
                    convertJelineForEasCq(xmlDataMap);
                }
            }
        }
    }

    /**
     * EAS/苍穹中台来源场景：原币借贷字段处理
     * 将 jeline-list 列表中每个 jeline 的 dr 和 cr 字段分别替换为 origdr 和 origcr 的值
     * @param xmlDataMap XML数据映射
     */
    private void convertJelineForEasCq(Map<String, Object> xmlDataMap) {
        LOGGER.info("EAS/苍穹来源系统分录字段转换开始, billid={}", xmlDataMap.get("billid"));
        
        // 检查jeline-list是否存在
        if (StringUtil.isEmpty(xmlDataMap.get("jeline-list"))) {
            LOGGER.info("jeline-list为空，跳过转换, billid={}", xmlDataMap.get("billid"));
            return;
        }
        
        try {
            // 解析jeline-list
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
            if (jsonObject == null || !jsonObject.containsKey("jeline")) {
                return;
            }
            
            // 处理jeline可能是数组或对象的情况
            List<JSONObject> jelineList;
            // XML to JSON yields an array for repeated jeline elements and a single object for one
            // element. Both are handled, and anything else is left untouched.
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), JSONObject.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                jelineList = new ArrayList<>();
                jelineList.add(jsonObject.getJSONObject("jeline"));
            } else {
                return;
            }
            
            for (JSONObject jeline : jelineList) {
                Object dr = jeline.get("dr");
                Object cr = jeline.get("cr");
                // The original dr and cr move to drloc and crloc before being overwritten. A line
                // without origdr or origcr ends up with a null dr or cr.
                jeline.put("drloc", dr);
                jeline.put("crloc", cr);
                jeline.put("dr", jeline.get("origdr"));
                jeline.put("cr", jeline.get("origcr"));
            }
            
            // 回写jeline-list
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jsonObject.put("jeline", jelineList);
            } else {
                jsonObject.put("jeline", jelineList.get(0));
            }
            // The map is replaced only after every line converts. On any exception the map keeps
            // its unconverted data.
            xmlDataMap.put("jeline-list", jsonObject);
        } catch (Exception e) {
            LOGGER.error("EAS/苍穹来源系统分录字段转换异常", e);
        }
    }

    /**
     * 存储上传附件
     */
    private void saveUploadAttachment(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_attachment");
        dynamicObject.set("eafc_orgno", paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period", paramMap.get("period"));
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype", paramMap.get("businessType"));
        dynamicObject.set("eafc_filename", paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize", paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl", paramMap.get("fileUrl"));
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 根据文件hash值判断是否存在重复的文件
     */
    private DynamicObject getUploadAttachment(Map<String, Object> paramMap) {
        // 不校验文件是否重复，则直接放过
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        // 校验文件是否重复
        QFilter qFilter = new QFilter("eafc_filehash", "=", paramMap.get("fileHash"));
        // Takes only the newest record with the same hash.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment", EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        } else {
            // 文件存在则进行一次实际校验
            if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
                return null;
            }
        }
        return dynamicObjects.get(0);
    }

    /**
     * 存储上传的XML文件
     */
    private void saveUploadXml(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        // The id is generated before saving so the background parse can load this exact row after
        // the save commits.
        long id = DBServiceHelper.genLongIds("tk_eafc_upload_xml", 1)[0];
        dynamicObject.set("id", id);
        dynamicObject.set("eafc_orgno", paramMap.get("accountBookNo"));
        dynamicObject.set("eafc_period", paramMap.get("period"));
        dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
        dynamicObject.set("eafc_businesstype", paramMap.get("businessType"));
        dynamicObject.set("eafc_filename", paramMap.get("fileName"));
        dynamicObject.set("eafc_filesize", paramMap.get("fileSize"));
        dynamicObject.set("eafc_fileurl", paramMap.get("fileUrl"));
        // Starts in status VAR_1 with zero rows processed. The parse task moves it to VAR_2.
        dynamicObject.set("eafc_status", EafcUploadXmlConstant.Status.VAR_1.getValue());
        dynamicObject.set("eafc_current_data", 0);
        dynamicObject.set("eafc_createtime", new Date());
        dynamicObject.set("eafc_filehash", paramMap.get("fileHash"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // Called after the save, because the task loads the row by id and would otherwise find
        // nothing.
        saveUploadXmlData(id, paramMap.get("batchNumber") + "");
    }

    /**
     * 处理上传的XML文件明细数据
     */
    private void saveUploadXmlData(Object uploadXmlId, String batchNum) {
        // 1. 获取或创建线程池
        ExecutorServiceUtil.getOrCreateExecutor(
                "uploadAnalysis",
                "uploadAnalysis_threads",
                "10"
        ).execute(() -> {
            LOGGER.info("saveUploadXmlData 开始文件解析，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
            DynamicObject uploadXmlObj = BusinessDataServiceHelper.loadSingle(uploadXmlId, "eafc_upload_xml");
            // When the row cannot be loaded, its status is left unchanged.
            if (uploadXmlObj == null) {
                LOGGER.error("saveUploadXmlData 文件不存在，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
                return;
            }
            try {
                String fileUrl = uploadXmlObj.getString("eafc_fileurl");
                String fileName = uploadXmlObj.getString("eafc_filename");

                // 获取XML解析重试次数配置，默认重试1次
                int retryCount = Integer.parseInt(ConfigHelper.getValueIfEmpty("xml_parse_retry", "1"));

                // 使用重试机制解析XML
                XmlDocinfo xmlDocinfo = parseXmlWithRetry(fileUrl, fileName, uploadXmlId, batchNum, retryCount);
                // parseXmlWithRetry returns null on failure. The return still passes through
                // finally, so the status becomes VAR_2 with no header or count set.
                if (xmlDocinfo == null) {
                    // 解析失败
                    return;
                }

                // 批量保存XML数据条目
                saveXmlDataEntries(xmlDocinfo, uploadXmlId, batchNum);

                // 更新xml_upload表的fpy_header和fpy_data_count
                uploadXmlObj.set("fpy_header", SerializationUtils.toJsonString(xmlDocinfo.getHeader()));
                uploadXmlObj.set("fpy_data_count", xmlDocinfo.getDataList().getData().size());
            } catch (Exception e) {
                LOGGER.error("saveUploadXmlData 文件解析失败，文件ID:" + uploadXmlId + "，批次号:" + batchNum, e);
            } finally {
                // Runs on success, parse failure and exception alike, so a file never stays in
                // VAR_1 once the task has loaded it.
                uploadXmlObj.set("eafc_status", EafcUploadXmlConstant.Status.VAR_2.getValue());
                SaveServiceHelper.save(new DynamicObject[]{uploadXmlObj});
            }
            LOGGER.info("saveUploadXmlData 结束文件解析，文件ID:{}，批次号:{}", uploadXmlId, batchNum);
        });
    }

}
