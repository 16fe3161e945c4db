/*
 * Fills archive records from parsed document data and builds their file rows. setCurrency and
 * setDynamicObjectProperty turn an XML value map into field values. insertAppend walks a file tree
 * and, through the two addNewFileTypeCollection overloads, appends one row per matched node to the
 * eafc_entryfile collection. Each row gets a per-day serial code from a counter in the shared
 * "eafc" distributed cache, so numbering is shared by every caller that reaches this cache.
 */
package kd.eafc.collect.service;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @description： 定义抽象方法
 */
public abstract class AbstractArcBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractArcBusinessService.class);

    /**
     * The distributed cache holds the day-keyed attachment counters, so every process using the
     * "eafc" cache draws from the same sequence.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final String FILE_ENTITY_NAME = "eafc_entryfile";
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";


    /**
     * Subclasses supply the save, numbering and check-status steps; nothing in this class calls
     * them.
     */
    public abstract List<DynamicObject> arcPackageSaveData(DynamicObject rec, DynamicObject file, TreeNode fileNode, Integer spIndex);

    public abstract DynamicObject saveMainData(DynamicObject rec, Map<String, Object> paramMap, ICustomArcMetaGen fileMetaGen);

    public abstract void updateArchiveNum(DynamicObject dynamicObject);

    public abstract void updateCheckStatus(DynamicObject dynamicObject);

    public abstract int getInoiveRloationCout(DynamicObject dynamicObject);

    /**
     * 币别
     *
     * @param xmlDataMap 单据数据
     */
    public void setCurrency(Map<String, Object> xmlDataMap) {
        // Does nothing when the value is absent or blank, and leaves the original string in place
        // when no currency matches.
        if (xmlDataMap.get("currency") != null && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            //获取币别
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            //查询币别id
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
            if (currencyObject != null) {
                // On a match the map value changes from the text code to the currency id, so later
                // mapping writes the id.
                xmlDataMap.put("currency", currencyObject.get("id"));
            }
        }
    }

    /**
     * 设置属性
     *
     * @param dynamicObject 单据体
     * @param xmlDataMap    XML数据
     * @param fieldRelation 字段映射
     */
    public void setDynamicObjectProperty(DynamicObject dynamicObject, Map<String, Object> xmlDataMap, BiMap<String, String> fieldRelation) {

        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty prop : properties) {


            // fieldRelation maps XML key to property name, so its inverse finds the XML key for
            // each property; properties whose key is missing from the map are left untouched.
            if (xmlDataMap.containsKey(fieldRelation.inverse().get(prop.getName()))) {

                if (!(prop instanceof DateTimeProp)) {
                    dynamicObject.set(prop.getName(), xmlDataMap.get(fieldRelation.inverse().get(prop.getName())));
                } else {
                    // Date-time properties are parsed with DateUtils.parseDate; all other values
                    // are stored exactly as they come from the map.
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(xmlDataMap.get(fieldRelation.inverse().get(prop.getName()))));
                }

            }
        }
    }

    public void insertAppend(Map<String, Object> paramMap
            , DynamicObject dynamicObject
            , StringBuilder logString) {

        TreeNode fileNode = (TreeNode) paramMap.get("file-list");
        DynamicObjectCollection queryTree = (DynamicObjectCollection) paramMap.get("queryTree");

        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        objectCollection.getDynamicObjectType();

        // With no tree or no children, no rows are added and the method simply returns.
        if (fileNode == null || fileNode.getChildren() == null) {
            return;
        }

        //主档
        TreeNode mainFileNode = fileNode.getChildren().get(0);
        List<TreeNode> mainChilds = mainFileNode.getChildren();
        if (mainChilds != null && mainChilds.size() > 0) {
            TreeNode node = mainChilds.get(0);
            // Only the first main-file node becomes a row, with file type "1".
            addNewFileTypeCollection(objectCollection, paramMap, queryTree, node, "1");
        }

        //附档
        TreeNode attachmentNode = fileNode.getChildren().get(1);
        List<TreeNode> attachChilds = attachmentNode.getChildren();
        if (attachChilds != null && attachChilds.size() > 0) {
            for (TreeNode node : attachChilds) {
                // Every attachment node becomes its own row with file type "2", in tree order.
                addNewFileTypeCollection(objectCollection, paramMap, queryTree, node, "2");
            }
        }

    }

    private void addNewFileTypeCollection(DynamicObjectCollection objectCollection, Map<String, Object> paramMap
            , DynamicObjectCollection queryTree
            , TreeNode inputNode, String fileType) {
        // A node gets a row only if queryTree has an entry whose string id equals the node id;
        // unmatched nodes are skipped silently.
        Optional<DynamicObject> queryOpt = queryTree.stream()
                .filter(dynamicObject -> dynamicObject.getString("id").equals(inputNode.getId()))
                .findFirst();

        if (!queryOpt.isPresent()) {
            return;
        }

        DynamicObject treeInfo = queryOpt.get();
        // The business type code becomes the first segment of the generated eafc_code.
        String businessType = ((DynamicObject) paramMap.get("businessType")).getString("eafc_fcategory_code");

        addNewFileTypeCollection(objectCollection, treeInfo, fileType, businessType);
    }

    public void addNewFileTypeCollection(DynamicObjectCollection objectCollection, DynamicObject treeInfo, String fileType, String businessType) {
        String srcName = treeInfo.getString("eafc_file_name");

        // addNew appends the row to the collection itself, so the caller sees it without a
        // separate save.
        DynamicObject dynamicObject = objectCollection.addNew();

        // 直接维护，不需要保存
        dynamicObject.set("eafc_filetype", fileType);
        dynamicObject.set("eafc_filename", srcName);
        // 文件下载地址
        dynamicObject.set("eafc_fileurl", treeInfo.getString("eafc_file_url"));
        // The stored size is the integer file size wrapped in a BigDecimal.
        dynamicObject.set("eafc_decimalfield", new BigDecimal(treeInfo.getInt("eafc_file_size")));
        dynamicObject.set("eafc_filehash", treeInfo.getString("eafc_file_hash"));
        dynamicObject.set("eafc_file_createtime", new Date());
        dynamicObject.set("eafc_file_updatetime", new Date());
        dynamicObject.set("fpy_collect_type", "2");

        String createTimeStr = DateUtils.getDate("yyyyMMdd");
        // The counter key carries the current yyyyMMdd, so numbering starts at 1 each day; the
        // 24-hour expiry is reset on every increment, so a key lasts a day past its last use.
        long serial = CACHE.incrBy(ATTACHMENT_SERIAL_KEY + createTimeStr, 1);
        CACHE.expireAfter(ATTACHMENT_SERIAL_KEY + createTimeStr, 24 * 60 * 60);

        // For serial 7 the code is "<businessType>-ZX-<yyyyMMdd>-000007"; a serial beyond 999999
        // simply grows wider than six digits.
        dynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s", businessType, createTimeStr, String.format("%06d", serial)));

        // The sign field repeats the source file name, the same value stored in eafc_filename.
        dynamicObject.set("eafc_sign", srcName);
    }
}
