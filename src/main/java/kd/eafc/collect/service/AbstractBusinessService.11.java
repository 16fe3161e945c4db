package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

/**
 * This abstract base holds shared helpers for collection services. They cover attachment and
 * invoice storage paths, image sync logging, duplicate checks per batch, invoice linking and
 * automatic boxing.
 */
public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * 重新下载星瀚影像平台附件
     *
     * @param attachUrl 附件地址
     * @param fileName  文件名称
     * @return 下载结果，失败时为null
     */
    private String reDownloadAttachment(String attachUrl, String fileName) {
        try {
            //获取文件存储相对路径
            String relativePath = EafcUtil.getInvoiceDir("bds_attachment");
            // A fresh random subdirectory on each call keeps repeated downloads of the same file
            // name apart.
            String endDir = UUID.randomUuid();
            String result = relativePath + endDir + "/";
            LOGGER.info("星瀚影像上传地址：{}", result);
            InvoiceService invoiceService = new InvoiceService();
            // Any exception during download is logged and turned into a null return.
            return invoiceService.downloadAttachment(attachUrl, fileName, result);
        } catch (Exception e) {
            LOGGER.error("下载星瀚影像附件文件失败", e);
        }
        return null;
    }

    /**
     * 获取发票文件名称
     *
     * @param originalFileName 原始文件名称
     * @param invoiceCode      发票代码
     * @param invoiceNo        发票号码
     * @param serialNo         流水号
     * @return 不含扩展名的文件名称
     */
    private String getInvoiceFileName(String originalFileName, String invoiceCode, String invoiceNo, String serialNo) {
        if (StringUtils.isEmpty(originalFileName)) {
            // When there is no original name, the fallback order is invoiceCode_invoiceNo (both
            // required), then the serial number, then a random id.
            if (StringUtil.isNotEmpty(invoiceCode) && StringUtil.isNotEmpty(invoiceNo)) {
                return invoiceCode + "_" + invoiceNo;
            } else if (StringUtil.isNotEmpty(serialNo)) {
                return serialNo;
            }
            return UUID.randomUuid();
        }
        // Only the last extension is removed: "a.b.pdf" becomes "a.b". ".pdf" becomes an empty
        // string, and a name without a dot is returned unchanged.
        int lastDotIndex = originalFileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return originalFileName.substring(0, lastDotIndex);
        }
        return originalFileName;
    }


    /**
     * 获取发票文件目录
     *
     * @param serialNo 流水号
     * @return 发票文件目录
     */
    private String getInvoiceDir(String serialNo) {
        //获取文件存储相对路径
        String rootDir = EafcUtil.getInvoiceDir("bds_invoice");
        String endDir = "";
        // The same serial number always maps to the same directory. Without one, every call gets a
        // new random directory.
        if (StringUtil.isNotEmpty(serialNo)) {
            endDir = serialNo;//以流水号作为目录
        } else {
            endDir = UUID.randomUuid();
        }
        String result = rootDir + endDir + "/";
        LOGGER.info("星瀚影像上传地址：{}", result);
        return result;
    }

    /**
     * 保存影像同步日志
     *
     * @param synResult 影像接口返回结果
     * @param billObj   单据
     * @param typeDto   业务类型
     * @return 接口调用成功且返回数据非空时为true
     */
    private boolean saveImageSynLog(JSONObject synResult, DynamicObject billObj, BusinessTypeDto typeDto) {
        try {
            DynamicObject imageSynLog = BusinessDataServiceHelper.newDynamicObject("eafc_image_syn_log");
            imageSynLog.set("eafc_call_type", "2");// 接口类型
            imageSynLog.set("creator", RequestContext.get().getUserId());//操作人默认取当前操作人
            DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg");
            Long currentOrgId = RequestContext.get().getOrgId();
            if (arcOrg != null) {
                imageSynLog.set("eafc_arcorg", arcOrg);
            } else {
                imageSynLog.set("eafc_arcorg", PageUtils.getArcorgByOrg(currentOrgId));
            }
            DynamicObject org = billObj.getDynamicObject("org");
            if (org != null) {
                imageSynLog.set("org", org);
            } else {
                imageSynLog.set("org", BusinessDataServiceHelper.loadSingle(currentOrgId, "bos_org"));
            }
            imageSynLog.set("createtime", new Date());// 下载时间
            imageSynLog.set("modifytime", new Date());// 下载时间
            imageSynLog.set("eafc_system_name", billObj.getString("eafc_source_system"));//系统名称
            String billNo;
            // For voucher type "PZ" the log's bill number is the bill's primary key rather than
            // its eafc_billno field.
            if ("PZ".equals(typeDto.getNumber())) {
                billNo = String.valueOf(billObj.getPkValue());
            } else {
                billNo = billObj.getString("eafc_billno");
            }
            imageSynLog.set("billno", billNo);//当前单据号
            imageSynLog.set("eafc_image_no", billObj.getString("eafc_scanbillno"));//影像单据号
            imageSynLog.set("billstatus", "1");
            imageSynLog.set("eafc_attach_num", 0);//下载附件总数
            imageSynLog.set("eafc_invoice_num", 0);//下载发票总数
            // The log row is saved on every failure path, with billstatus "0". Only an errcode of
            // exactly "0000" together with non-empty data counts as success.
            if (synResult == null || !"0000".equals(synResult.getString("errcode"))) {
                //影像接口调用失败
                imageSynLog.set("billstatus", "0");
                if (synResult == null) {
                    imageSynLog.set("eafc_call_result", ResManager.loadKDString("影像接口调用失败", "AbstractBusinessService_21", "eafc-collect"));
                } else {
                    imageSynLog.set("eafc_call_result", synResult.getString("description"));
                }
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONObject data = synResult.getJSONObject("data");
            if (data == null || data.isEmpty()) {
                imageSynLog.set("billstatus", "0");
                //接口返回数据为空
                imageSynLog.set("eafc_call_result", ResManager.loadKDString("接口返回数据为空", "AbstractBusinessService_22", "eafc-collect"));
                SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
                return false;
            }
            JSONArray attachArrays = data.getJSONArray("attachment");
            JSONArray paperInvoiceArrays = data.getJSONArray("paperInvoice");
            JSONArray electronicInvoiceArrays = data.getJSONArray("electronicInvoice");
            if (attachArrays != null && !attachArrays.isEmpty()) {
                imageSynLog.set("eafc_attach_num", attachArrays.size());
            }
            int invoiceNum = 0;
            if (paperInvoiceArrays != null && !paperInvoiceArrays.isEmpty()) {
                invoiceNum = paperInvoiceArrays.size();
            }
            if (electronicInvoiceArrays != null && !electronicInvoiceArrays.isEmpty()) {
                // The invoice total is paper plus electronic, for example 2 + 3 = 5. Missing or
                // empty arrays count as 0.
                invoiceNum = invoiceNum + electronicInvoiceArrays.size();
            }
            imageSynLog.set("eafc_call_result", synResult.getString("description"));
            imageSynLog.set("eafc_invoice_num", invoiceNum);
            SaveServiceHelper.saveOperate("eafc_image_syn_log", new DynamicObject[]{imageSynLog}, OperateOption.create());
            return true;
        } catch (Exception e) {
            LOGGER.error("saveImageSynLog error", e);
        }
        return false;
    }

    /**
     * 凭证回传或者档案补录防重（使用缓存，一周内）
     *
     * @param xmlDataMap 单据数据
     * @param paramMap   参数
     * @return true 表示有重复
     */
    protected boolean checkRepeat(Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        // The key is built from the batch number, so duplicates are only detected within one
        // batch. A null batch number gives the key "archive_repeat_null".
        String key = "archive_repeat_" + paramMap.get("batchNumber");
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        if ("PZ".equals(typeDto.getNumber())) {
            //校验1：billid
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0
                    //校验2：组织、帐套、期间号、凭证字号、凭证号的组合去重
                    || CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{
                    String.format("%s_%s_%s_%s_%s", paramMap.get("arcOrgId"), paramMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("vouchertype"), xmlDataMap.get("vouchernum"))
            }, 7 * 24 * 60 * 60) == 0;
        } else if ("HD".equals(typeDto.getNumber())) {
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0;
        } else {
            return CacheHelper.addToSet(CacheDbEnum.EAFC, key, new String[]{xmlDataMap.get("billid") + ""}, 7 * 24 * 60 * 60) == 0;
        }
    }

    /**
     * 处理发票影像
     *
     * @param invoiceArray 发票数据
     * @param xmlDataMap   单据数据
     * @param paramMap     参数
     * @param typeDto      业务类型
     * @param logString    失败信息
     */
    private void handleInvoice(JSONArray invoiceArray, Map<String, Object> xmlDataMap, Map<String, Object> paramMap, BusinessTypeDto typeDto, StringBuilder logString) {
        List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
        List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
        List<JSONObject> invoiceJsons = Lists.newArrayList();
        invoiceArray.forEach(o -> {
            JSONObject invoiceJson = (JSONObject) o;
            try {
                //设置通用参数
                setInvoiceCommonParam(invoiceJson, xmlDataMap, paramMap);
                // 来源系统
                invoiceJson.put("sourceSystem", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect"));
                invoiceJson.put("sourceInOut", "1");//来源出入
                // The invoice is queued for the detail log before the relation is created, so an
                // invoice whose relation fails is still written to the detail log.
                invoiceJsons.add(invoiceJson);
                //创建或编辑发票与发票明细
                createInvoiceRelation(invoiceJson, typeDto, xmlDataMap, saveDynamicObjects, updateDynamicObjects);
            } catch (Exception ex) {
                LOGGER.error(typeDto.getName() + "保存关联关系出错", ex);
                logString.append(ResManager.loadKDString("关联发票失败", "AbstractBusinessService_11", "eafc-collect"));
                if (StringUtil.isNotBlank(invoiceJson.getString("serialNo"))) {
                    logString.append(ResManager.loadKDString(",流水号:", "AbstractBusinessService_12", "eafc-collect")).append(invoiceJson.getString("serialNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceNo"))) {
                    logString.append(ResManager.loadKDString(",发票号码:", "AbstractBusinessService_13", "eafc-collect")).append(invoiceJson.getString("invoiceNo"));
                }
                if (StringUtil.isNotBlank(invoiceJson.getString("invoiceCode"))) {
                    logString.append(ResManager.loadKDString(
                            ",发票代码:",
                            "AbstractBusinessService_14",
                            "eafc-collect"))
                            .append(invoiceJson.getString("invoiceCode"));
                }
            }
        });
        // New and updated objects are collected during the loop and saved in two batches
        // afterwards, so nothing is written until every invoice has been attempted.
        if (!saveDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[]{}));
        }
        if (!updateDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[]{}));
        }
        if (!invoiceJsons.isEmpty()) {
            saveInvoiceDetailLog(invoiceJsons);
        }
    }

    private void receiveBox(JSONObject jsonResult) {

        //根据分类编码eafc_category_code查询分类基础资料，分类编码为DY
        DynamicObject categoryDy = BusinessDataServiceHelper.loadSingle("eafc_category_edit", new QFilter[]{new QFilter(
                "eafc_category_code", "=", "DY")});
        //判断影像是否需要收单还是直接入库
        String eafcImageStatus = ConfigHelper.getValue("eafc_image_status");

        //判断是否开启上架自动装盒参数
        String eafcReceiveBox = ConfigHelper.getValue("eafc_receive_box");
        String aggregationLevel = categoryDy.getString("eafc_aggregation_level_g");
        String paperManage = categoryDy.getString("eafc_is_alone_box");
        LOGGER.info("收单机配置项：eafc_image_status={}, eafc_receive_box={}, eafc_aggregation_level_g={}, eafc_is_alone_box={}",
                eafcImageStatus, eafcReceiveBox, aggregationLevel, paperManage);
        // Automatic boxing runs only when all four settings match: image status "0", the
        // receive-box switch "true", aggregation level "2" and the alone-box flag "true". Any
        // other combination returns before the response is read.
        if (!("0".equals(eafcImageStatus) && "true".equals(eafcReceiveBox) && "2".equals(aggregationLevel) && "true".equals(paperManage))) {
            return;
        }
        String receiveBoxNumStr = jsonResult.getJSONObject("data").getString("receiveBoxNum");
        LOGGER.info("开始自动装盒, 盒号：{}", receiveBoxNumStr);
        if (StringUtils.isBlank(receiveBoxNumStr)) {
            return;
        }
        // 多盒流转：按逗号切割，去重并去空格，保持顺序（LinkedHashSet）
        Set<String> boxNumSet = Arrays.stream(receiveBoxNumStr.split(","))
                .map(String::trim)
                .filter(s -> !StringUtils.isBlank(s))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        DynamicObject scanBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill", new QFilter[]{new QFilter("eafc_scanbillno", "=",
                jsonResult.getJSONObject("data").getString("imageNo"))});
        if(scanBillObj == null) {
            LOGGER.error("未找到影像单据, imageNo={}", jsonResult.getJSONObject("data").getString("imageNo"));
            return;
        }
        String BillNo = scanBillObj.getString("eafc_billno");

        // 遍历所有盒号并处理，共享单据引用
        for (String receiveBoxNum : boxNumSet) {
            LOGGER.info("开始处理盒号：{}", receiveBoxNum);
            // The lock is keyed by box number, so two receipts for the same box cannot create or
            // fill it at the same time. Different boxes still run in parallel.
            String lockKey = "eafc_receive_box_" + receiveBoxNum;
            DLock lock = DLock.create(lockKey, "装盒并发控制");
            try {
                if (!lock.tryLock()) {
                    LOGGER.error("获取装盒锁超时，盒号：{}", receiveBoxNum);
                    continue;
                }
                try {
                    // 查询影像盒：已上架则将单据转入库房待整理文件；未上架则装入该盒；不存在则新建盒后装盒
                    IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
                    DynamicObject boxObj = BusinessDataServiceHelper.loadSingle("eafc_voucher_soft_box",
                            new QFilter[]{
                                    new QFilter(
                                            "eafc_box_num",
                                            "=",
                                            receiveBoxNum
                                    )
                            });
                    LOGGER.info("开始装盒, 盒子{}, 影像单据{}", boxObj, scanBillObj);
                    // A box that exists but has neither status VAR_1 nor VAR_2 falls through to
                    // the creation branch below, which creates another box with the same number.
                    if (boxObj != null && null != boxObj.get("id")) {
                        String boxStatus = boxObj.getString("eafc_box_status");
                        if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(boxStatus)) {
                            LOGGER.info("盒子{}已上架, 影像单据{}转入库房待整理文件", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));
                            // scanBillObj is shared by every box number in the loop, so this
                            // status change stays on it for the box numbers that follow. A shelved
                            // box gets no bill-box relation; only the bill's entity status is
                            // synced.
                            scanBillObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            VolumeUtil.syncBaseBillData(new DynamicObject[]{scanBillObj});
                            continue;
                        } else if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue().equals(boxStatus)) {
                            LOGGER.info("盒子{}未上架, 影像单据{}准备自动装盒", receiveBoxNum, scanBillObj.getString("eafc_scanbillno"));
                            // 检查关系是否已存在
                            QFilter relFilter = new QFilter("eafc_bill_uniid", "=", scanBillObj.getString("eafc_uniqueid"))
                                    .and("eafc_box_num", "=", receiveBoxNum);
                            DynamicObject[] existingRels = BusinessDataServiceHelper.load("eafc_bill_box",
                                    "id", relFilter.toArray());
                            // The relation check matches on unique id and box number, so a
                            // repeated receipt of the same bill does not load it into the box
                            // twice.
                            if (existingRels != null && existingRels.length > 0) {
                                LOGGER.info("单据唯一号:{} 与盒号:{} 已存在装盒关系，跳过重复装盒", scanBillObj.getString("eafc_uniqueid"), receiveBoxNum);
                                continue;
                            }
                            boxService.loadFileIntoBox(boxObj.getPkValue(), new Object[]{scanBillObj.getPkValue()}, false, false, true);
                            //更新影像箱来源
                            DynamicObject box = BusinessDataServiceHelper.loadSingle(boxObj.getPkValue(), "eafc_voucher_soft_box");
                            box.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());
                            SaveServiceHelper.update(box);
                            //同步影像单据状态
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                            bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                            continue;
                        }
                    }
                    //新增影像箱
                    LOGGER.info("新增盒{}", receiveBoxNum);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                    dynamicObject.set("eafc_box_num", receiveBoxNum);
                    dynamicObject.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue());
                    // 新增影像箱时设置帐套为默认帐套
                    dynamicObject.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(
                            "eafc_book_type",
                            "id",
                            new QFilter("number", "=", "defaul_main")
                                    .toArray()
                    ));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eafc_voucher_soft_box", new DynamicObject[]{dynamicObject});
                    if (!operationResult.isSuccess()) {
                        LOGGER.error("新增盒失败: {}", operationResult.getMessage());
                        continue;
                    }
                    // Only one object was saved, so the first success id is the new box's id.
                    LOGGER.info("新增盒成功, id={}", operationResult.getSuccessPkIds().get(0));
                    // 检查关系是否已存在
                    QFilter relFilter = new QFilter("eafc_bill_uniid", "=", scanBillObj.getString("eafc_uniqueid"))
                            .and("eafc_box_num", "=", receiveBoxNum);
                    DynamicObject[] existingRels = BusinessDataServiceHelper.load("eafc_bill_box",
                            "id", relFilter.toArray());
                    if (existingRels != null && existingRels.length > 0) {
                        LOGGER.info("单据唯一号:{} 与盒号:{} 已存在装盒关系，跳过重复装盒", scanBillObj.getString("eafc_uniqueid"), receiveBoxNum);
                        continue;
                    }
                    boxService.loadFileIntoBox(operationResult.getSuccessPkIds().get(0), new Object[]{scanBillObj.getPkValue()}, false, false, true);
                    //更新影像单据状态
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(scanBillObj.getPkValue(), "eafc_bill");
                    bill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                    //更新影像箱存储状态与来源
                    DynamicObject newBox = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
                    newBox.set("fpy_storage_status", "1");
                    newBox.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_1.getValue());
                    SaveServiceHelper.update(newBox);
                } catch (Exception e) {
                    // A failure on one box is logged and the loop moves on, so the remaining box
                    // numbers are still processed.
                    LOGGER.error("影像收单机装盒失败,盒号:{},单据编号:{}", receiveBoxNum, BillNo, e);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 清空值
     *
     * @param baseBillObj 影像基础单据
     */
    protected void clearValues(DynamicObject baseBillObj) {
        // The file code, sign and manual items are reset to empty strings, and the remove flag is
        // reset to false.
        baseBillObj.set("eafc_file_code", "");
        baseBillObj.set("eafc_file_sign", "");
        baseBillObj.set("eafc_remove_symbol", false);
        baseBillObj.set("eafc_manual_items", "");
    }

    public static DynamicObjectCollection generateEntryMultiPropValue(DynamicObject mainEntity, String entryPropName, String fileMarks) {
        DynamicObjectCollection collection = mainEntity.getDynamicObjectCollection(entryPropName);
        // 1. 处理输入参数
        Set<String> fileMarkSet = Arrays.stream(fileMarks.split(","))
                .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // 2. 批量查询 eafc_sign 数据
        DynamicObject[] signObjs = BusinessDataServiceHelper.load(
                "eafc_sign",
                "id,number,name",
                new QFilter[]{new QFilter("number", "in", fileMarkSet)}
        );
        // 3. 构建 number 到对象的映射（编码重复时保留首个）
        Map<String, DynamicObject> signMap = Arrays.stream(signObjs)
                .collect(Collectors.toMap(
                        obj -> obj.getString("number"),
                        obj -> obj,
                        (existing, replacement) -> existing
                ));
        // 4. 批量处理实体集合
        for (String fileMark : fileMarkSet) {
            DynamicObject sign = signMap.get(fileMark);
            // Marks with no matching eafc_sign record are skipped without error.
            if (null == sign) {
                continue;
            }
            // 使用 addNew 方法创建新元素
            DynamicObject newObj = collection.addNew();
            newObj.set("fbasedataid", sign);
            newObj.set("fbasedataid_id", sign.getPkValue());

        }

        return collection;
    }
}
