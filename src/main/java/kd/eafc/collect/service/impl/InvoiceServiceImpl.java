/*
 * Archives one invoice from an incoming message, driven by the header's rearchflag. A delete or
 * update first unlinks the existing invoice from its bills and vouchers. An addnew or update then
 * builds the invoice JSON, either from the message itself or, when the message has no invoice
 * data, from a configured external or internal lookup. It then adds items and saves through
 * InvoiceService, creating bill relations when the message asks for them. The message and
 * parameter maps are shared state: later steps read values written into xmlDataMap by earlier
 * ones, and a detail log is always written at the end.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票数据接入业务类
 */
public class InvoiceServiceImpl extends AbstractBusinessService {

    private static final Log logger = LogFactory.getLog(InvoiceServiceImpl.class);

    /**
     * One InvoiceService per business-service object serves both the delete of an old invoice and
     * the save of the new one in the same call.
     */
    private InvoiceService invoiceService = new InvoiceService();

    /**
     * Enriches the message map with business type, bill id and archive org, then runs the delete
     * and save blocks by rearchflag. Every outcome ends in saveDetailLog, including early returns
     * and caught exceptions, with logString carrying the reasons. Exceptions before the try are
     * the exception: they propagate and write no log.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        QFilter qFilter1 = new QFilter("eafc_configkey", "=", "eafc_inv_config");
        BusinessDataServiceHelper.load("eafc_global_params", "eafc_configkey,eafc_configvalue", qFilter1.toArray());
        // rearchflag picks the work: "delete" only unlinks, "addnew" only saves, "update" does
        // both in that order. Any other value runs neither block, but the detail log is still
        // written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        // paramMap must hold a businessType object. A missing one throws here, before the try, so
        // no detail log is written.
        DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
        xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
        xmlDataMap.put("business", businessType.get("id"));
        xmlDataMap.put("billid", xmlDataMap.get("id"));
        xmlDataMap.put("arcOrgId", QueryUtil.getDynamicObjectOrId("eafc_arc_org", xmlDataMap.get("arcOrgId")));
        JSONObject invoiceJson = new JSONObject(xmlDataMap);
        //设置发票参数
        XinghanInvUtil.defaultSetting();
        //从配置项获取配置信息
        //查询发票的
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        //发票启用标记
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        //进销项的
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        //进销项启用标记
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");
        BusinessTypeDto typeDto = (BusinessTypeDto) (paramMap.get("businessTypeDto"));
        try {
            // For delete and update, the invoice found by deleteInsideInvoice has its file code
            // and sign copied into the message map. All rows with that invoice id are then removed
            // from both the voucher-invoice and bill-invoice relation tables. If no invoice id
            // comes back, only a note is logged, and an update still goes on to save.
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                //删除发票与单据数据、凭证数据关系表，反关联
                JSONObject jsonObject = invoiceService.deleteInsideInvoice(invoiceJson);
                if (null != jsonObject.get("invoiceId")) {
                    xmlDataMap.put("fileCode", jsonObject.get("fileCode"));
                    xmlDataMap.put("fileSign", jsonObject.get("fileSign"));
                    QFilter qFilter = new QFilter("eafc_invoiceid", "=", jsonObject.get("invoiceId"));
                    DeleteServiceHelper.delete("eafc_voucher_invoice", qFilter.toArray());
                    DeleteServiceHelper.delete("eafc_bill_invoice", qFilter.toArray());
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档", "InvoiceServiceImpl_0", "eafc-collect"));
                }
            }
            // For addnew and update the log list collects lookup records. It is saved as a batch
            // before the invoice save, so lookup logs are kept even when the save fails.
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                InvoiceLogService logService = new InvoiceLogService();
                List<InvoiceLogDto> logDtoList = new ArrayList<>();
                // A message with neither invoice type nor invoice number carries no invoice data,
                // so the invoice is fetched from the configured source. The first enabled branch
                // wins, in this order: AWS input, AWS output, outer output, then the local services.
                if (StringUtil.isEmpty(invoiceJson.get("invoiceType")) && StringUtil.isEmpty(invoiceJson.get("invoiceNo"))) {//无数据
                    // One log record per message; the AWS branches pass it to their lookups but do
                    // not add it to logDtoList, so only the outer and inner branches save it.
                    InvoiceLogDto logDto = new InvoiceLogDto();
                    logDto.setArcOrgName(xmlDataMap.get("arcOrgName") != null ? xmlDataMap.get("arcOrgName").toString() : null);
                    //来源系统：发票云
                    logDto.setSourceSystem(ResManager.loadKDString("发票云","AbstractBusinessService_9", "eafc-collect"));
                    // The code and number used for lookups come from the lower-case keys
                    // invoicecode and invoiceno.
                    String invoiceCode = invoiceJson.getString("invoicecode");
                    String invoiceNo = invoiceJson.getString("invoiceno");
                    if ("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                        logDto.setArchiveType("invAwsData");
                        //判断流水号，或者发票代码，发票号码不为空
                        if (StringUtil.isEmpty(invoiceJson.getString("serialNo")) && (StringUtil.isEmpty(invoiceCode)
                                || StringUtil.isEmpty(invoiceNo))) {
                            logString.append(ResManager.loadKDString("发票流水号或发票号码、代码为空;", "InvoiceServiceImpl_1", "eafc-collect"));
                            return;
                        }
                        JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNos(
                                invoiceJson.getString("serialNo"),
                                invoiceCode,
                                invoiceNo,
                                logDto);
                        // 若未查到数据，再按流水号查询开票数据
                        if (CollectionUtils.isEmpty(jsonArray) && "issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                            JSONObject data = AwsInvoiceUtil.getInvoiceBySerialNosOutput(
                                    invoiceJson.getString("serialNo"),
                                    invoiceCode,
                                    invoiceNo,
                                    logDto);
                            // 若该发票不存在，记录日志
                            if (data.isEmpty()) {
                                logString.append(ResManager.loadKDString("查询aws发票失败，流水号：", "InvoiceServiceImpl_2", "eafc-collect"))
                                        .append(invoiceJson.getString("serialNo"))
                                        .append(ResManager.loadKDString("， 发票号码：", "InvoiceServiceImpl_3", "eafc-collect"))
                                        .append(invoiceNo)
                                        .append(ResManager.loadKDString("， 发票代码：", "InvoiceServiceImpl_4", "eafc-collect"))
                                        .append(invoiceCode);
                                return;
                            }
                            // The single output invoice is wrapped in an array so the shared line
                            // below can take element 0 for both lookups.
                            jsonArray = new JSONArray();
                            jsonArray.add(data);
                        }
                        invoiceJson = jsonArray.getJSONObject(0);
                    }else if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                        logDto.setArchiveType("issAwsData");
                        //判断流水号，或者发票代码，发票号码不为空
                        if (StringUtil.isEmpty(invoiceJson.getString("serialNo")) && (StringUtil.isEmpty(invoiceCode)
                                || StringUtil.isEmpty(invoiceNo))) {
                            // Unlike the input branch, missing keys here are only logged and the
                            // output lookup still runs.
                            logger.info("流水号为空且发票号码或发票代码为空");
                        }
                        JSONObject data = AwsInvoiceUtil.getInvoiceBySerialNosOutput(
                                invoiceJson.getString("serialNo"),
                                invoiceCode,
                                invoiceNo,
                                logDto);
                        if (!data.isEmpty()) {
                            // "2" marks the invoice as output-side, as the non-empty result came
                            // from the output lookup.
                            data.put("sourceInOut", "2");//Aws 出项
                        }
                        // 若该发票不存在
                        if (data.isEmpty()) {
                            // The thrown Exception is caught below, and its message ends up in the
                            // detail log as a save failure.
                            throw new Exception(ResManager.loadKDString("aws开票查询返回为空", "InvoiceServiceImpl_5", "eafc-collect"));
                        }
                        invoiceJson =  data;
                    }else if ("issOuter".equals(issConfig) && "true".equals(issConfigStatus)) {
                        logDto.setArchiveType("issOuterData");
                        JSONObject resultJson = new JSONObject();
                        // This branch requires an arcOrg object in paramMap, whose company tax
                        // number is the seller tax number for the query.
                        DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                        //查出销方税号
                        String salerTaxNo = arcOrg.getString("eafc_company_tax");
                        //单据编号入参
                        String billNo = String.valueOf(xmlDataMap.get("billcode"));
                        //调用星瀚发票云查询开票
                        JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(
                                billNo,
                                salerTaxNo,
                                invoiceCode,
                                invoiceNo,
                                logDto);
                        logDtoList.add(logDto);
                        if (null == invoices || invoices.size() == 0) {
                            throw new Exception(ResManager.loadKDString("查询星瀚开票发票返回失败", "InvoiceServiceImpl_6", "eafc-collect"));
                        }
                        //遍历发票数据
                        for (int i = 0; i < invoices.size(); i++) {
                            JSONObject invoice = invoices.getJSONObject(i);
                            //发票类型码转换
                            invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                            //出项
                            invoice.put("sourceInOut", "2");
                            String pdfUrl = invoice.getString("pdfurl");
                            String snapshotUrl = invoice.getString("snapshotUrl");
                            if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                //下载地址
                                invoice.put("downloadUrl", pdfUrl);
                                String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                invoice.put("fileName", fileName);
                            } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                invoice.put("downloadUrl", snapshotUrl);
                                String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                invoice.put("fileName", fileName);
                            }
                        }
                        resultJson.put("data", invoices);
                        // All invoices are prepared, but only the first one is archived.
                        invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                    } else {//发票和进销项查询均为本地服务
                        // The serial list always has one element, which is null when the message
                        // has no serialNo.
                        List<String> serialNos = Collections.singletonList(invoiceJson.getString("serialNo"));
                        JSONObject param = new JSONObject();
                        param.put("serialNos", serialNos);//流水号
                        param.put("invoiceCode", invoiceCode);//发票代码
                        param.put("invoiceNo", invoiceNo);//发票号码
                        // With no serial number the outer lookup goes by code and number,
                        // otherwise by serial. Either way the log is marked successful and the
                        // first element of data is taken.
                        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {// 发票走外部系统
                            logDto.setArchiveType("invOuterData");
                            if (StringUtil.isEmpty(invoiceJson.getString("serialNo"))) {
                                JSONObject resultJson = XinghanInvUtil.getInvoiceByInvocieCodeNo(invoiceCode, invoiceNo, logDto);
                                logDto.setSuccess(true);
                                invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                            } else {
                                JSONObject resultJson = XinghanInvUtil.getInvoiceBySerialNos(serialNos, logDto);
                                logDto.setSuccess(true);
                                invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                            }
                            logDtoList.add(logDto);
                        } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {// 发票走内部服务
                            logDto.setArchiveType("invInnerData");
                            // Calls the imc/rim InputService queryInvoice service with serials,
                            // code and number; the returned map is treated as a JSONObject.
                            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                            JSONObject resultJson = (JSONObject) (Object) result;
                            // Any errcode other than "0000", or an empty data array, switches to
                            // the seller-side query. Its prepared invoices replace data. Unlike
                            // the issOuter branch, these are not given sourceInOut "2".
                            if (!"0000".equals(resultJson.getString("errcode")) || resultJson.getJSONArray("data").size() == 0) {
                                //调用星瀚发票云查询开票
                                DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                                //查出销方税号
                                String salerTaxNo = arcOrg.getString("eafc_company_tax");
                                //单据编号入参
                                String billNo = String.valueOf(xmlDataMap.get("billcode"));
                                JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(
                                        billNo,
                                        salerTaxNo,
                                        invoiceCode,
                                        invoiceNo,
                                        logDto);
                                logDtoList.add(logDto);
                                if (null == invoices || invoices.size() == 0) {
                                    // With no invoice from either source, the method logs the
                                    // reason and returns; the finally block still writes the
                                    // detail log.
                                    logString.append(ResManager.loadKDString("查询不到发票;", "InvoiceServiceImpl_7", "eafc-collect"));
                                    return;
                                }
                                for (int i = 0; i < invoices.size(); i++) {
                                    JSONObject invoice = invoices.getJSONObject(i);
                                    invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                                    String pdfUrl = invoice.getString("pdfurl");
                                    String snapshotUrl = invoice.getString("snapshotUrl");
                                    if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                        //下载地址
                                        invoice.put("downloadUrl", pdfUrl);
                                        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                        invoice.put("fileName", fileName);
                                    } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                        invoice.put("downloadUrl", snapshotUrl);
                                        String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                        invoice.put("fileName", fileName);
                                    }
                                }
                                resultJson.put("data", invoices);
                            }
                            invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                        }
                    }
                    // The fetched invoice keeps the message's archive values it lacks (org, book, category, business).
                    xmlDataMap.forEach(invoiceJson::putIfAbsent);
                }

                //保存内部发票关系
                invoiceJson.put("eafcCheckStatus", "1");
                invoiceJson.put("delete", "1");
                //来源系统取创建方
                invoiceJson.put("sourceSystem", xmlHeaderDTO.getCreater());
                // 保存账簿、期间信息
                invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
                invoiceJson.put("period", paramMap.get("period"));
                // 报文带有明细时，发票明细取自报文
                if (StringUtil.isNotEmpty(xmlDataMap.get("item-list"))) {
                    insertInvoiceItems(xmlDataMap, invoiceJson);
                }
                if (!logDtoList.isEmpty()) {
                    logService.batchSave(logDtoList);
                }
                invoiceJson.put("filemark", xmlDataMap.get("filemark"));
                // A non-zero invoiceId means success. The id and the file code and sign are then
                // written back to the message map for the relation step and the detail log.
                JSONObject saveInvoiceJson = invoiceService.saveInsideInvoice(invoiceJson);
                if (saveInvoiceJson.getLongValue("invoiceId") != 0) {
                    xmlDataMap.put("invoiceId", saveInvoiceJson.getLongValue("invoiceId"));
                    xmlDataMap.put("fileCode", invoiceJson.get("fileCode"));
                    xmlDataMap.put("fileSign", invoiceJson.get("fileSign"));
                    //是否需要发票关系对象
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        insertBillVoucherInvoiceRelation(xmlDataMap, paramMap, logString);
                    }
                } else {
                    //保存失败
                    throw new Exception(invoiceJson.getString("logString"));
                }
            }
        } catch (
                Exception e) {
            logger.error("保存发票失败", e);
            // The exception message is appended after any earlier notes, such as the missing-data
            // note from the delete step.
            logString.append(String.format(ResManager.loadKDString("保存发票失败:%s;", "InvoiceServiceImpl_8", "eafc-collect"), e.getMessage()));
        } finally {

            // Runs after normal completion, early returns and caught failures alike, so every
            // message gets a detail log entry.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Invoices keep no archive count, so this step does nothing for them.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        //发票无需更新归档数量
    }

    /**
     * Invoices have no check status to update here.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        //发票无需更新核算状态
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Always reports zero related invoices for an invoice record.
        return 0;
    }

    /**
     * Converts the message's item-list into a list under "items" on the invoice. Round-tripping
     * through a JSON string gives a JSONObject whatever map type the message holds. The "item"
     * entry may be an array of items or a single object, for example {"item":{...}} becomes a
     * one-element list. With no "item" key, or any other type, "items" is set to an empty list.
     */
    private void insertInvoiceItems(Map<String, Object> xmlDataMap, JSONObject invoiceJson) {
        List<JSONObject> itemList = new ArrayList<>();
        JSONObject itemJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("item-list")));
        if (StringUtil.isNotEmpty(itemJson) && itemJson.containsKey("item")) {
            if (itemJson.get("item") instanceof JSONArray) {
                itemList = JSONObject.parseArray(itemJson.get("item").toString(), JSONObject.class);
            } else if (itemJson.get("item") instanceof JSONObject) {
                JSONObject item = JSONObject.parseObject(JSON.toJSONString(itemJson.get("item")), JSONObject.class);
                itemList.add(item);
            }
        }
        invoiceJson.put("items", itemList);
    }
}
