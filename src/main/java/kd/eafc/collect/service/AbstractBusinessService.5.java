package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * Links each invoice in xmlDataMap's invoice-list to the archive. Short entries are completed
     * from the configured invoice channels first. Per-invoice failures are appended to logString
     * instead of being thrown. Relation records are saved in batches once all entries have been
     * processed, followed by detail logs and channel query logs.
     */
    public void insertInvoice(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, StringBuilder logString, DynamicObject billObj,AtomicBoolean isSynAttByFp) {
        InvoiceLogService logService = new InvoiceLogService();
        String batchNumber = String.valueOf(paramMap.get("batchNumber"));
        // 行政组织id
        Object arcOrgId = xmlDataMap.get("arcOrgId");
        // Read null-safely because the name is optional. It only feeds the query log entries.
        String arcOrgName = xmlDataMap.get("arcOrgName") == null ? null : xmlDataMap.get("arcOrgName").toString();
        //业务类型
        BusinessTypeDto businessDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        String busNum = businessDto.getNumber();
        // Computed once per call and applied to every invoice in the list.
        int recType = getInvoiceRecType(xmlDataMap, busNum);
        //初始化配置信息
        XinghanInvUtil.defaultSetting();
        //收票通道配置
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        //收票接入状态
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        //开票通道配置
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        //开票接入状态
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");
        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        List<JSONObject> invoiceXmlList = new ArrayList<>();
        // When only billcode is present, invoice-list parses to null, the block below is skipped
        // and nothing is saved.
        if (StringUtil.isEmpty(xmlDataMap.get("invoice-list")) && StringUtil.isEmpty(xmlDataMap.get("billcode"))) {
            return;
        }
        JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
        if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
            // One invoice element arrives as an object and several arrive as an array. Both are
            // turned into a list here, and any other type leaves the list empty.
            if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                invoiceXmlList = JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), JSONObject.class);
            } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                JSONObject xmlInvoiceListDTO = invoiceXmlJson.getJSONObject("invoice");
                invoiceXmlList.add(xmlInvoiceListDTO);
            }
            List<DynamicObject> saveDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            List<JSONObject> invoiceJsons = Lists.newArrayList();

            List<InvoiceLogDto> logDtoList = Lists.newArrayList();

            Map<String, Object> headParam = new HashMap<>();
            headParam.put("arcOrgId", StringUtil.safeParseLong(arcOrgId));
            headParam.put("batchNum", batchNumber);
            for (int j = 0; j < invoiceXmlList.size(); j++) {
                JSONObject invoiceJson = invoiceXmlList.get(j);
                // Both lower-case and camel-case keys are accepted. For code and number the
                // lower-case key wins unless it is blank, while for the serial the camel-case key
                // wins.
                String invoiceCode = (String) StringUtil.defaultIfBlank(invoiceJson.getString("invoicecode"), invoiceJson.getString("invoiceCode"));
                String invoiceNo = (String) StringUtil.defaultIfBlank(invoiceJson.getString("invoiceno"), invoiceJson.getString("invoiceNo"));
                String serialNo = (String) StringUtil.defaultIfBlank(invoiceJson.getString("serialNo"), invoiceJson.getString("serialno"));
                JSONObject resultJSONObj = new JSONObject();
                // Entries with no serial, number or code are skipped silently and are not reported
                // in logString.
                if (StringUtil.isEmpty(invoiceJson) || (StringUtil.isEmpty(serialNo) && StringUtil.isEmpty(invoiceNo) && StringUtil.isEmpty(invoiceCode))) {
                    continue;
                }
                try {
                    //字段数量少于5个时，去发票云查询完整数据
                    if (invoiceJson.size() < 5) {
                        if (!("true".equals(invConfigStatus) || "true".equals(issConfigStatus))) {
                            throw new Exception(ResManager.loadKDString("未配置发票云环境信息", "AbstractBusinessService_15", "eafc-collect", new Object[0]));
                        }
                        //收票渠道为AWS时
                        if ("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invAws");
                            // AWS lookups need a serial number, or both code and number. Otherwise
                            // the entry is skipped with no failure added to logString, and no
                            // later channel is tried for it.
                            if (StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))) {
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNos(serialNo, invoiceCode, invoiceNo, logDto);
                            if (!jsonArray.isEmpty()) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject invoice = jsonArray.getJSONObject(i);
                                    //数据来源1 表示收票
                                    invoice.put("sourceInOut", "1");
                                }
                                // Every returned invoice is tagged, but only the first one is
                                // kept.
                                resultJSONObj = jsonArray.getJSONObject(0);
                                logDtoList.add(logDto);
                            }
                        }
                        //开票渠道为AWS时
                        if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("issAws");
                            if (StringUtil.isEmpty(serialNo) && (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo))) {
                                LOGGER.info("流水号为空且发票号码或发票代码为空");
                                continue;
                            }
                            JSONObject data = AwsInvoiceUtil.getInvoiceBySerialNosOutput(serialNo, invoiceCode, invoiceNo, logDto);
                            if (!data.isEmpty()) {
                                //数据来源（1表示收票结果，2表示AWS开票）
                                data.put("sourceInOut", "2");
                                //现在从开票通道获取到数据
                                resultJSONObj = data;
                                logDtoList.add(logDto);
                            }
                        }
                        //开票渠道为星瀚开票时
                        if ("issOuter".equals(issConfig) && "true".equals(issConfigStatus) && (recType == 0 || recType == 2)) {
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("issOuter");
                            JSONObject resultJson = new JSONObject();
                            //销方纳税人识别号
                            DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                            String salerTaxNo = arcOrg.getString("eafc_company_tax");
                            String.valueOf(xmlDataMap.get("billcode"));
                            JSONArray invoices = null;
                            // With only a serial number, this channel is not queried. invoices
                            // stays null and no log entry is recorded.
                            if (StringUtil.isNotEmpty(invoiceCode) || StringUtil.isNotEmpty(invoiceNo)) {
                                invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(null, salerTaxNo, invoiceCode, invoiceNo, logDto);
                                logDtoList.add(logDto);
                            }
                            if (StringUtil.isEmpty(invoices)) {
                                LOGGER.info("查询星瀚开票发票返回失败");
                            } else {
                                for (int i = 0; i < invoices.size(); i++) {
                                    JSONObject invoice = invoices.getJSONObject(i);
                                    invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                                    //数据来源（1表示收票，2表示AWS开票）
                                    invoice.put("sourceInOut", "2");
                                    String pdfUrl = invoice.getString("pdfurl");
                                    String snapshotUrl = invoice.getString("snapshotUrl");

                                    if (isEleInvoice(invoice)) {
                                        //电票时把PDF链接记为电票源文件地址
                                        invoice.put("taxOfdUrl", pdfUrl);
                                    }
                                    //优先用PDF链接，其次用影像链接作为下载地址
                                    if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                        invoice.put("downloadUrl", pdfUrl);
                                        // The file name keeps its leading slash, so "x/y/a.pdf"
                                        // gives "/a.pdf".
                                        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                        invoice.put("fileName", fileName);
                                    } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                        invoice.put("downloadUrl", snapshotUrl);
                                        String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                        invoice.put("fileName", fileName);
                                    }
                                }
                            }
                            if (StringUtil.isEmpty(invoices)) {
                                LOGGER.info("星瀚开票查询返回为空");
                            } else {
                                resultJson.put("data", invoices);
                                //现在从开票通道获取到数据
                                resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                            }
                        }
                        //收票渠道为星瀚独立收票时
                        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus) && (recType == 0 || recType == 1)) {
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invOuter");
                            JSONObject param = new JSONObject();
                            if (StringUtil.isNotBlank(serialNo)) {
                                param.put("serialNos", Collections.singletonList(serialNo));
                            }
                            if (StringUtil.isNotBlank(invoiceNo)) {
                                param.put("invoiceNo", invoiceNo);
                            }
                            if (StringUtil.isNotBlank(invoiceCode)) {
                                param.put("invoiceCode", invoiceCode);
                            }
                            if (!ConfigHelper.getValue("eafc_inv_config").isEmpty()) {
                                JSONObject resultJson;
                                // A serial number takes precedence. Code and number are only used
                                // when the serial is empty.
                                if (StringUtil.isEmpty(serialNo)) {
                                    resultJson = XinghanInvUtil.getInvoiceByInvocieCodeNo(invoiceCode, invoiceNo, logDto);
                                    logDto.setStatusCode(resultJson.getString("errorCode"));
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        logDto.setSuccess(true);
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            resultJSONObj.put("sourceInOut", "1");

                                            //尝试下载影像文件
                                            getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                        }
                                    }else{
                                        logDto.setSuccess(false);
                                    }
                                    logDtoList.add(logDto);
                                } else {
                                    resultJson = XinghanInvUtil.getInvoiceBySerialNos(Collections.singletonList(serialNo), logDto);
                                    logDto.setStatusCode(resultJson.getString("errorCode"));
                                    if ("0000".equals(resultJson.getString("errorCode"))) {
                                        logDto.setSuccess(true);
                                        JSONArray dataArray = resultJson.getJSONArray("data");
                                        if (dataArray != null && !dataArray.isEmpty()) {
                                            resultJSONObj = dataArray.getJSONObject(0);
                                            resultJSONObj.put("sourceInOut", "1");
                                            //尝试下载影像文件
                                            getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                        }
                                    }else{
                                        logDto.setSuccess(false);
                                    }
                                    logDtoList.add(logDto);
                                }
                                // This runs after the log entry was already added to logDtoList,
                                // which holds the same object. An empty data array therefore marks
                                // the entry failed even when errorCode was "0000".
                                if (CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                                    logDto.setSuccess(false);
                                    LOGGER.info("星瀚独立收票发票查询返回为空");
                                }
                            } else {
                                LOGGER.info("未配置星瀚收票通道");
                                return;
                            }
                        }
                        //收票渠道为星瀚共同部署收票时
                        if ("invInner".equals(invConfig) && "true".equals(invConfigStatus) && (recType == 0 || recType == 1)) {
                            InvoiceLogDto logDto = new InvoiceLogDto();
                            logDto.setSourceSystem(ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));
                            logDto.setArcOrgName(arcOrgName);
                            logDto.setBatchNum(batchNumber);
                            logDto.setArchiveType("invInner");
                            LOGGER.info("星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{}", serialNo, invoiceCode, invoiceNo);
                            JSONObject param = new JSONObject();
                            if (StringUtil.isNotBlank(serialNo)) {
                                param.put("serialNos", Collections.singletonList(serialNo));
                            }
                            if (StringUtil.isNotBlank(invoiceNo)) {
                                param.put("invoiceNo", invoiceNo);
                            }
                            if (StringUtil.isNotBlank(invoiceCode)) {
                                param.put("invoiceCode", invoiceCode);
                            }
                            //获取附件
                            param.put("queryAttach", "1");
                            logDto.setRequestParams(param.toJSONString());
                            LOGGER.info("开始星瀚收票共同部署发票查询,param:{}", param.toJSONString());
                            // The returned map is cast to JSONObject below, so the service must
                            // return a fastjson JSONObject. A non-empty map counts as success
                            // whatever errcode it carries.
                            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                            LOGGER.info("结束星瀚收票共同部署发票查询,serialNo:{},invoiceCode:{},invoiceNo:{},返回:{}", serialNo, invoiceCode, invoiceNo, result);
                            logDto.setResult(JSON.toJSONString(result));
                            if (!result.isEmpty()) {
                                logDto.setSuccess(true);

                                JSONObject resultJson = (JSONObject) result;
                                logDto.setStatusCode(resultJson.getString("errcode"));

                                JSONArray invoices = resultJson.getJSONArray("data");
                                if (invoices != null && invoices.size() > 0) {
                                    for (int i = 0; i < invoices.size(); i++) {
                                        JSONObject invoice = invoices.getJSONObject(i);
                                        //数据来源 除开票结果之外，均表示收票（1表示收票，2表示AWS开票）
                                        invoice.put("sourceInOut", "1");
                                    }

                                    resultJSONObj = resultJson.getJSONArray("data").getJSONObject(0);
                                    // 附件保存
                                    getInvAttachment(paramMap,isSynAttByFp, billObj, resultJSONObj);
                                }
                            } else {
                                logDto.setSuccess(false);
                                LOGGER.info("星瀚收票共同部署发票查询返回为空");
                            }
                            logDtoList.add(logDto);
                        }
                        // If no enabled channel returned data, the invoice is reported as failed
                        // in logString through the catch below.
                        if (resultJSONObj.isEmpty()) {
                            throw new Exception(ResManager.loadKDString("未查询到发票信息", "AbstractBusinessService_16", "eafc-collect", new Object[0]));
                        }
                        // The fetched record replaces the input entry, so only fields from the
                        // channel plus the shared fields below are saved.
                        invoiceJson = resultJSONObj;
                        invoiceJson.put("sourceSystem", ResManager.loadKDString("发票云", "AbstractBusinessService_9", "eafc-collect", new Object[0]));

                    } else {
                        invoiceJson.put("sourceSystem", xmlDataMap.get("sourceSystem"));
                    }

                    // These fields are set on every invoice, whether fetched or taken from the
                    // input. archiveTime is taken per invoice.
                    invoiceJson.put("arcOrgId", xmlDataMap.get("arcOrg"));
                    invoiceJson.put("generalOrg", xmlDataMap.get("generalOrg"));
                    invoiceJson.put("orgId", xmlDataMap.get("orgId"));
                    invoiceJson.put("bookType", xmlDataMap.get("bookType"));
                    invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
                    invoiceJson.put("period", paramMap.get("period"));
                    invoiceJson.put("batchNumber", paramMap.get("batchNumber"));
                    invoiceJson.put("baseDataField", xmlDataMap.get("baseDataField"));
                    // This assumes at least one business id exists for "FP", otherwise get(0)
                    // throws and the invoice fails.
                    invoiceJson.put("business", VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
                    invoiceJson.put("archiveUser", xmlDataMap.get("archiveUser"));
                    invoiceJson.put("archiveTime", new Date());
                    invoiceJson.put("fileStatus", "12");
                    invoiceJson.put("eafcCheckStatus", "1");

                    // Fills the save and update lists. Nothing is written until the loop ends, so
                    // one failing invoice does not stop the others.
                    createInvoiceRelation(invoiceJson, typeDto, xmlDataMap, saveDynamicObjects, updateDynamicObjects);
                    invoiceJsons.add(invoiceJson);
                } catch (Exception e) {
                    // Catches channel errors and relation errors alike, so the loop continues with
                    // the next invoice.
                    LOGGER.error(typeDto.getName() + "保存关联关系出错", e);
                    //未配置接入环境信息时不记录失败信息
                    if (e.getMessage() == null || !e.getMessage().contains(ResManager.loadKDString("未配置发票云环境信息", "AbstractBusinessService_15", "eafc-collect", new Object[0]))) {
                        logString.append(ResManager.loadKDString("关联发票失败", "AbstractBusinessService_11", "eafc-collect", new Object[0]));
                        //记录流水号
                        if (StringUtil.isNotBlank(serialNo)) {
                            logString.append(ResManager.loadKDString(",流水号:", "AbstractBusinessService_12", "eafc-collect", new Object[0])).append(serialNo);
                        }
                        //记录发票号码
                        if (StringUtil.isNotBlank(invoiceNo)) {
                            logString.append(ResManager.loadKDString(",发票号码:", "AbstractBusinessService_13", "eafc-collect", new Object[0])).append(invoiceNo);
                        }
                        //记录发票代码
                        if (StringUtil.isNotBlank(invoiceCode)) {
                            logString.append(ResManager.loadKDString(",发票代码:", "AbstractBusinessService_14", "eafc-collect", new Object[0])).append(invoiceCode);
                        }
                    }
                }
            }
            // New records are saved before updated ones, each list in one batch call.
            if (!saveDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!updateDynamicObjects.isEmpty()) {
                SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            //记录每一张发票的明细日志
            if (!invoiceJsons.isEmpty()) {
                // Only invoices that reached createInvoiceRelation get a detail log entry.
                saveInvoiceDetailLog(invoiceJsons);
            }
            if (!logDtoList.isEmpty()) {
                //批量保存日志
                logService.batchSave(logDtoList);
            }
        }
    }

    /**
     * Saves bank receipt XBRL data for one bill. Any exception, including a non-String billid, is
     * logged and swallowed, so the caller is not told about the failure.
     */
    public void insertBankXbrl(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, DynamicObject bankDyObj) {
        // 保存回单xbrl文件
        try {
            List<JSONObject> bankXbrlList = getBankXbrlList(xmlDataMap);
            String billid = (String) xmlDataMap.get("billid");
            // 构造回单xbrl数据
            List<DynamicObject> insertBankXbrlList = buildBankXbrlData(bankXbrlList, paramMap, billid, bankDyObj);
            // 保存回单xbrl数据
            executeSaveBankXbrlData(insertBankXbrlList, billid);
        } catch (Exception e) {
            LOGGER.error("保存回单xbrl文件失败", e);
        }
    }



}
