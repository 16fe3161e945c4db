package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.HttpUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * 保存bank数据
     */
    private void executeSaveBankXbrlData(List<DynamicObject> insertBankXbrlList, String billid) {
        try (TXHandle requiresNew = TX.requiresNew();) {
            try {
                if (!billid.isEmpty()) {
                    QFilter deleteFilter = new QFilter("bankuniqueno", "=", billid);
                    DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{deleteFilter});
                }
                //如果可以插入数据则插入数据
                if (!insertBankXbrlList.isEmpty()) {
                    SaveServiceHelper.save(insertBankXbrlList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                requiresNew.markRollback();
                LOGGER.error("保存回单xbrl文件失败 : ", e);
            }
        }
    }

    /**
     * 构建银行xbrl data
     */
    private List<DynamicObject> buildBankXbrlData(List<JSONObject> bankXbrlList, Map<String, Object> paramMap, String billid, DynamicObject bankDyObj) throws Exception {

        List<DynamicObject> insertDataList = new ArrayList<>(bankXbrlList.size());
        for (JSONObject bankXbrl : bankXbrlList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_xbrlfile");
            dynamicObject.set("operatetype", '2');
            dynamicObject.set("fileid", bankDyObj == null ? 0 : bankDyObj.getLong("id"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
            dynamicObject.set("bankuniqueno", billid);
            // 凭证名称
            String xbrlName = bankXbrl.getString("receivexbrlname");

            if (StringUtils.isNotEmpty(xbrlName)) {
                dynamicObject.set("srcfilename", xbrlName);
                // 根据规则处理档案分类
                String classify = getClassify(xbrlName);
                dynamicObject.set("voucherclassify", classify);
            }
            dynamicObject.set("deallogic", "2");
            dynamicObject.set("archivedsource", '1');
            // 时间
            if (bankDyObj != null) {
                dynamicObject.set("createtime", bankDyObj.get("fpy_createtime"));
                dynamicObject.set("modifytime", bankDyObj.get("fpy_modifytime"));
                dynamicObject.set("preparer", bankDyObj.getString("fpy_creator"));
                dynamicObject.set("reviser", bankDyObj.getString("fpy_modifier"));
                dynamicObject.set("org", bankDyObj.get("org"));
            }
            String fileUrl = uploadXbrlFile(paramMap, bankXbrl, dynamicObject);
            dynamicObject.set("xbrlurl", fileUrl);
            insertDataList.add(dynamicObject);
        }
        return insertDataList;
    }

    public static String getClassify(String name) {
        // 根据规则处理档案分类
        int underscoreIndex = name.indexOf("_");
        if (underscoreIndex != -1) {
            return name.substring(0, underscoreIndex);
        }
        return name;
    }

    /**
     * 上传xbrl文件
     */
    private static String uploadXbrlFile(Map<String, Object> paramMap, JSONObject xbrl, DynamicObject xbrlObj) throws Exception {
        LOGGER.info("uploadXbrlFile文件参数, paramMap:{}", paramMap);
        InputStream inputStream = null;
        String fileUrl = "";
        try {
            byte[] buffer = getXbrlBuffer(paramMap, xbrl, xbrlObj);
            inputStream = new ByteArrayInputStream(buffer);
            int fileSize = inputStream.available();
            xbrlObj.set("eafc_file_size", fileSize);
            //获取档案分类对应的档案路径
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            if (typeDto != null) {
                //文件服务器的存储路径
                String path = EafcUtil.getArchiveDir(paramMap.get("batchNumber"), DateUtils.format(PeriodUtils.formatPeriod(paramMap.get("period") + ""), "yyyyMMdd"), paramMap.get("accountBookNo"), typeDto.getBusinessCode()) + EafcUtil.replaceSpeSymbol(xbrl.getString("receivexbrlname"));
                FileItem fileItem = new FileItem(xbrl.getString("receivexbrlname"), path, inputStream);
                fileUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            }
        } catch (Exception e) {
            LOGGER.error("上传xbrl文件失败", e);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("流关闭异常", e);
                }
            }
        }
        return fileUrl;
    }

    /**
     * 获取xbrl文件内容
     */
    private static byte[] getXbrlBuffer(Map<String, Object> paramMap, JSONObject bankXbrl, DynamicObject xbrlDynamicObject) throws Exception {
        byte[] buffer = new byte[0];
        String srcXbrlUrl = bankXbrl.getString("receivexbrlurl");
        if (StringUtils.isNotEmpty(srcXbrlUrl)) {
            LOGGER.info("开始上传xbrl文件,文件名:{},路径:{}", bankXbrl.get("receivexbrlname"), srcXbrlUrl);
            xbrlDynamicObject.set("srcxbrlurl", bankXbrl.get("receivexbrlurl"));
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            if (srcXbrlUrl.contains("configKey=") && tempFileCache.exists(srcXbrlUrl)) {
                buffer = FileUtils.getByte(tempFileCache.getInputStream(srcXbrlUrl));
                tempFileCache.remove(srcXbrlUrl);
            } else if (srcXbrlUrl.startsWith("http")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                URL url = new URL(srcXbrlUrl);
                DataInputStream dis = new DataInputStream(url.openStream());
                try {
                    IOUtils.copy(dis, bos);
                } finally {
                    dis.close();
                }
                buffer = bos.toByteArray();
            } else if (srcXbrlUrl.contains("tenantId=") && srcXbrlUrl.contains("accountId=")) {
                DynamicObject fsDynamicObject = BusinessDataServiceHelper.loadSingle("eafc_im_fs", new QFilter[]{new QFilter("eafc_fs_type", "=", "3")});
                if (fsDynamicObject == null) {
                    throw new Exception(ResManager.loadKDString("未在文件服务器中配置苍穹文件服务器", "FileHandleServiceImpl_1", "eafc-collect"));
                }
                Map<String, String> params = HttpUtil.extractParams(srcXbrlUrl);
                DynamicObjectCollection collection = fsDynamicObject.getDynamicObjectCollection("eafc_entryentity");
                List<DynamicObject> collect = collection.stream().filter(item -> params.get("tenantId").equals(item.getString("eafc_tenantid")) && params.get("accountId").equals(item.getString("eafc_accountid"))).collect(Collectors.toList());
                if (collect.isEmpty()) {
                    throw new Exception(ResManager.loadKDString("未在苍穹文件服务器的连接配置中配置该租户和数据中心,租户ID:", "FileHandleServiceImpl_2", "eafc-collect") + params.get("tenantId") + ResManager.loadKDString(",数据中心ID:", "FileHandleServiceImpl_3", "eafc-collect") + params.get("accountId"));
                }
                DynamicObject dynamicObject = collect.get(0);
                String downloadUrl;
                if (params.containsKey("configKey")) {
                    downloadUrl = String.format("%s/%s&access_token=%s", dynamicObject.getString("eafc_erpurl"), srcXbrlUrl, CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"), dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl")));
                } else {
                    downloadUrl = String.format("%s/attachment/download.do?path=%s&access_token=%s", dynamicObject.getString("eafc_erpurl"), srcXbrlUrl, CQAuthUtil.getAccessToken(dynamicObject.getString("eafc_tenantid"), dynamicObject.getString("eafc_accountid"), dynamicObject.getString("eafc_appid"), dynamicObject.getString("eafc_appsecret"), dynamicObject.getString("eafc_user"), dynamicObject.getString("eafc_usertype"), dynamicObject.getString("eafc_erpurl")));
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                URL url = new URL(downloadUrl);
                DataInputStream dis = new DataInputStream(url.openStream());
                try {
                    IOUtils.copy(dis, bos);
                } finally {
                    dis.close();
                }
                buffer = bos.toByteArray();
            } else {
                if (FileServiceFactory.getAttachmentFileService().exists(srcXbrlUrl)) {
                    //获取文件流转成byte
                    buffer = FileUtils.getByte(FileServiceFactory.getAttachmentFileService().getInputStream(srcXbrlUrl));
                } else {
                    LOGGER.info("文件不存在:" + srcXbrlUrl);
                    throw new Exception(ResManager.loadKDString("文件不存在:", "AbstractBusinessService_23", "eafc-collect") + srcXbrlUrl);
                }
            }
        } else if (StringUtil.isNotEmpty(paramMap.get("filebase64"))) {
            String filebase64 = bankXbrl.getString("filebase64");
            xbrlDynamicObject.set("base64", filebase64);
            buffer = Base64.decodeBase64(paramMap.get("filebase64").toString());
        }
        return buffer;
    }

    /**
     * receivexbrl-list 中的 receivexbrl，字段可能是对象或者数组，此方法可解析两种情况
     */
    private List<JSONObject> getBankXbrlList(Map<String, Object> xmlDataMap) {
        JSONObject receiveXbrlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("receivexbrl-list")));
        List<JSONObject> receiveXbrlList = new ArrayList<>(10);
        if (StringUtil.isNotEmpty(receiveXbrlJson) && receiveXbrlJson.containsKey("receivexbrl")) {
            if (receiveXbrlJson.get("receivexbrl") instanceof JSONArray) {
                receiveXbrlList = JSONObject.parseArray(JSON.toJSONString(receiveXbrlJson.get("receivexbrl")), JSONObject.class);
            } else if (receiveXbrlJson.get("receivexbrl") instanceof JSONObject) {
                JSONObject receiveXbrObj = receiveXbrlJson.getJSONObject("receivexbrl");
                receiveXbrlList.add(receiveXbrObj);
            }
        }
        return receiveXbrlList;
    }

    /**
     * 保存发票xbrl文件
     */
    public void insertInvoiceXbrl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject) {
        Set<String> serialNoSet = new HashSet<>(10);
        try {
            List<JSONObject> invoiceXmlList = getInvoiceXmlList(xmlDataMap);
            Map<String, DynamicObject> invoiceMap = getInvoiceMap(invoiceXmlList, serialNoSet);
            List<DynamicObject> insertData = buildInvoiceXbrlData(paramMap, invoiceXmlList, invoiceMap, dynamicObject);
            executeSaveInvoiceXbrlData(serialNoSet, insertData);
            LOGGER.info("保存发票xbrl文件成功");
        } catch (Exception e) {
            LOGGER.error("保存发票xbrl文件失败", e);
        }

    }

    /**
     * 构建发票xbrl data
     */
    private static List<DynamicObject> buildInvoiceXbrlData(Map<String, Object> paramMap, List<JSONObject> invoiceXmlList, Map<String, DynamicObject> invoiceMap, DynamicObject dynamicObject) throws Exception {
        List<DynamicObject> insertData = new ArrayList<>(10);
        for (JSONObject invoiceXml : invoiceXmlList) {
            if (StringUtil.isEmpty(invoiceXml.get("receivexbrl-list"))) {
                continue;
            }
            JSONObject receiveXbrlJson = JSONObject.parseObject(JSON.toJSONString(invoiceXml.get("receivexbrl-list")));
            List<JSONObject> receiveXbrlList = new ArrayList<>(10);
            if (StringUtil.isNotEmpty(receiveXbrlJson) && receiveXbrlJson.containsKey("receivexbrl")) {
                if (receiveXbrlJson.get("receivexbrl") instanceof JSONArray) {
                    receiveXbrlList = JSONObject.parseArray(JSON.toJSONString(receiveXbrlJson.get("receivexbrl")), JSONObject.class);
                } else if (receiveXbrlJson.get("receivexbrl") instanceof JSONObject) {
                    JSONObject receiveXbrObj = receiveXbrlJson.getJSONObject("receivexbrl");
                    receiveXbrlList.add(receiveXbrObj);
                }
            }
            String serialNo = StringUtil.defaultIfBlank(invoiceXml.getString("serialNo"), invoiceXml.getString("serialno"));
            if (StringUtil.isEmpty(serialNo)) {
                LOGGER.error("发票流水号不存在");
                continue;
            }
            DynamicObject invoiceData = invoiceMap.get(serialNo);
            for (JSONObject receiveXbrl : receiveXbrlList) {
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_xbrlfile");
                newDynamicObject.set("operatetype", '2');
                newDynamicObject.set("fileid", invoiceData == null ? 0 : invoiceData.getLong("id"));
                newDynamicObject.set("eafc_arcorg", paramMap.get("arcOrgId"));
                newDynamicObject.set("serialno", serialNo);
                // 凭证名称
                String xbrlName = receiveXbrl.getString("receivexbrlname");

                if (StringUtils.isNotEmpty(xbrlName)) {
                    newDynamicObject.set("srcfilename", xbrlName);
                    // 根据规则处理档案分类
                    String classify = getClassify(xbrlName);
                    newDynamicObject.set("voucherclassify", classify);
                }
                newDynamicObject.set("deallogic", "1");
                newDynamicObject.set("archivedsource", '1');
                // 时间
                newDynamicObject.set("createtime", dynamicObject.getDate("fpy_createtime"));
                newDynamicObject.set("modifytime", dynamicObject.getDate("fpy_modifytime"));
                newDynamicObject.set("preparer", dynamicObject.getString("fpy_creator"));
                newDynamicObject.set("reviser", dynamicObject.getString("fpy_modifier"));
                newDynamicObject.set("org", dynamicObject.get("org"));
                String fileUrl = uploadXbrlFile(paramMap, receiveXbrl, newDynamicObject);
                newDynamicObject.set("xbrlurl", fileUrl);
                insertData.add(newDynamicObject);
            }
        }
        return insertData;
    }

    /**
     * 引用发票流水号保存
     */
    public static void insertInvoiceBySerialNo(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject dynamicObject, String formId) {
        List<JSONObject> invoiceXmlList = new ArrayList<>();
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("refInvoice-list")));
        try {
            LOGGER.info("开始保存发票关联关系，refInvoice-list：{}", invoiceXmlJson);
            if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
                if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                    invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
                } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                    JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                    invoiceXmlList.add(xmlInvoiceListDTO);
                }
                Object billid = xmlDataMap.get("billid");
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                for (int j = 0; j < invoiceXmlList.size(); j++) {
                    JSONObject invoiceJson = invoiceXmlList.get(j);
                    String serialNo = StringUtil.defaultIfBlank(invoiceJson.getString("serialNo"), invoiceJson.getString("serialno"));
                    if (!StringUtil.isEmpty(serialNo)) {
                        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                        if ("eafc_voucher_invoice".equals(formId)) {
                            newDynamicObject.set("eafc_voucherid", dynamicObject.getLong("id"));
                            newDynamicObject.set("eafc_voucherno", billid != null ? billid.toString() : null);
                            newDynamicObject.set("eafc_invoice_serialno", serialNo);
                            newDynamicObject.set("eafc_createtime", new Date());
                            newDynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        } else if ("eafc_bill_invoice".equals(formId)) {
                            newDynamicObject.set("eafc_billid", dynamicObject.getLong("id"));
                            newDynamicObject.set("eafc_textfield", billid != null ? billid.toString() : null);
                            newDynamicObject.set("eafc_textfield1", serialNo);
                            newDynamicObject.set("eafc_timefield", new Date());
                            newDynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        }
                        boolean exists = QueryServiceHelper.exists("eafc_invoice", new QFilter("serial_no", "=", serialNo).toArray());
                        if (exists) {
                            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("eafc_invoice", "id", new QFilter("serial_no", "=", serialNo).toArray());
                            newDynamicObject.set("eafc_invoiceid", invoiceObj.getLong("id"));
                        }
                        dynamicObjects.add(newDynamicObject);
                    }
                }
                if (dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存发票关系表失败", e);
        }
    }

    /**
     * 获取发票Map
     */
    private static Map<String, DynamicObject> getInvoiceMap(List<JSONObject> invoiceXmlList, Set<String> serialNoSet) {
        Map<String, DynamicObject> invoiceMap = new HashMap<>(invoiceXmlList.size());
        if (!invoiceXmlList.isEmpty()) {
            for (JSONObject jsonObject : invoiceXmlList) {
                String serialNo = StringUtil.defaultIfBlank(jsonObject.getString("serialNo"), jsonObject.getString("serialno"));
                serialNoSet.add(serialNo);
            }
            QFilter filter = new QFilter("serial_no", "in", serialNoSet);
            DynamicObject[] invoiceDys = BusinessDataServiceHelper.load("eafc_invoice", "id, eafc_arcorg, serial_no", new QFilter[]{filter});
            if (invoiceDys != null) {
                for (DynamicObject invoiceDy : invoiceDys) {
                    invoiceMap.put(invoiceDy.getString("serial_no"), invoiceDy);
                }
            }
        }
        return invoiceMap;
    }
}
