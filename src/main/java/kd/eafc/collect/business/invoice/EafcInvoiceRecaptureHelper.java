/*
 * Re-fetches invoice records that were already collected, from AWS or XINGHAN invoice sources, and
 * saves the refreshed data through InvoiceService, reporting problems per record instead of
 * aborting. recapture groups the selection by source system, which depends on configuration and
 * each record's in/out value. It then runs four handlers in a fixed order: XINGHAN inbound,
 * XINGHAN outbound, AWS inbound and AWS outbound. Each handler fetches invoice JSON, stamps it
 * with the record's organization and archive fields and with the record id as delId, and hands it
 * to doUpdateInvoice. All handlers write into one shared failure map keyed by record id, or by
 * serial number when no record matches, so a later put for the same key replaces an earlier
 * reason.
 */
package kd.eafc.collect.business.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票数据重新捕获处理器
 *
 */
public class EafcInvoiceRecaptureHelper {

    private static final Log log = LogFactory.getLog(EafcInvoiceRecaptureHelper.class);

    /**
     * Row keys of the grouping table; getSrcSystem returns the same literals, so both must change
     * together or recapture's lookups miss those groups.
     */
    public static final String SRC_AWS = "AWS";
    public static final String SRC_XINGHAN = "XINGHAN";

    /**
     * 重新捕获发票数据
     *
     * @param invoiceObjs 发票数据数组
     * @return 失败信息Map，key=发票ID（无匹配发票时为流水号），value=失败原因
     */
    public static Map<String, String> recapture(DynamicObject[] invoiceObjs) {
        // LinkedHashMap keeps failures in the order they were recorded; a later put for the same
        // key replaces the earlier reason, which the fallback loop below avoids by checking
        // containsKey first.
        Map<String, String> failMap = new LinkedHashMap<>();
        // A null or empty selection ends in a localized KDBizException, not in an empty map.
        if (invoiceObjs == null || invoiceObjs.length == 0) {
            log.info("recapture: invoiceObjs为空，跳过处理");
            throw new KDBizException(ResManager.loadKDString("未选择有效的发票数据", "EafcInvoiceRecaptureHelper_01", "eafc-collect", new Object[0]));
        }
        log.info("recapture: 开始重新捕获发票，共{}条", invoiceObjs.length);
        // One log DTO is shared by every remote call in this run and passed down to the invoice
        // utilities.
        InvoiceLogDto logDto = new InvoiceLogDto();
        // Rows are source systems and columns are the raw eafc_source_in_out values, so each
        // lookup below returns null when no record fell into that cell.
        HashBasedTable<String, String, List<DynamicObject>> invoiceTable = getInvoiceGroupTable(invoiceObjs);

        // 1. 星汉进项
        List<DynamicObject> invoiceList = invoiceTable.get(SRC_XINGHAN, EafcInvoiceConstant.SourceInOut.VAR_1.getValue());
        log.info("recapture: 处理发票云-购方发票，共{}条", invoiceList != null ? invoiceList.size() : 0);
        if (invoiceList != null && !invoiceList.isEmpty()) {
            // Inbound XINGHAN runs first; if its batch response yields no invoice list it throws,
            // and that exception leaves recapture before the remaining groups run.
            recaptureXingHanIn(invoiceList, logDto, failMap);
        }

        // 2. 星汉销项
        List<DynamicObject> invoiceOutList = invoiceTable.get(SRC_XINGHAN, EafcInvoiceConstant.SourceInOut.VAR_2.getValue());
        log.info("recapture: 处理发票云-销方发票，共{}条", invoiceOutList != null ? invoiceOutList.size() : 0);
        if (invoiceOutList != null && !invoiceOutList.isEmpty()) {
            recaptureXingHanOut(invoiceOutList, logDto, failMap);
        }

        // 3. AWS进项
        List<DynamicObject> awsInvoiceInList = invoiceTable.get(SRC_AWS, EafcInvoiceConstant.SourceInOut.VAR_1.getValue());
        log.info("recapture: 处理AWS-购方发票，共{}条", awsInvoiceInList != null ? awsInvoiceInList.size() : 0);
        if (awsInvoiceInList != null && !awsInvoiceInList.isEmpty()) {
            recaptureAwsIn(awsInvoiceInList, logDto, failMap);
        }

        // 4. AWS销项
        List<DynamicObject> awsInvoiceOutList = invoiceTable.get(SRC_AWS, EafcInvoiceConstant.SourceInOut.VAR_2.getValue());
        log.info("recapture: 处理AWS-销方发票，共{}条", awsInvoiceOutList != null ? awsInvoiceOutList.size() : 0);
        if (awsInvoiceOutList != null && !awsInvoiceOutList.isEmpty()) {
            recaptureAwsOut(awsInvoiceOutList, logDto, failMap);
        }

        // 5. 兜底：来源系统未配置的单据（getInvoiceGroupTable中key=""），补失败信息
        for (Map.Entry<String, Map<String, List<DynamicObject>>> rowEntry : invoiceTable.rowMap().entrySet()) {
            String sourceSystem= rowEntry.getKey();
            if ("".equals(sourceSystem)) {
                for (Map.Entry<String, List<DynamicObject>> colEntry : rowEntry.getValue().entrySet()) {
                    for (DynamicObject inv : colEntry.getValue()) {
                        String invoiceId = String.valueOf(inv.getLong("id"));
                        if (!failMap.containsKey(invoiceId)) {
                            failMap.put(invoiceId, buildFailMessage(inv, inv.getString("serial_no"),
                                    ResManager.loadKDString("发票来源系统未配置，无法重新获取", "EafcInvoiceRecaptureHelper_20", "eafc-collect", new Object[0])));
                        }
                    }
                }
            }
        }
        log.info("recapture: 发票重新捕获完成，总{}条，失败{}条", invoiceObjs.length, failMap.size());
        return failMap;
    }

    /**
     * Handles AWS outbound records one at a time, so one failure never stops the others. Each
     * record is fetched by serial number, invoice code and number, stamped with the common fields
     * and its own id as delId, then saved via updateInvoiceData; any exception becomes a failure
     * keyed by the record id.
     */
    private static void recaptureAwsOut(List<DynamicObject> awsInvoiceOutList, InvoiceLogDto logDto, Map<String, String> failMap) {
        for (DynamicObject invoice : awsInvoiceOutList) {
            String serialNo = invoice.getString("serial_no");
            try {
                log.info("recapture: AWS-销方 serial_no={}, invoice_code={}, invoice_no={}", serialNo,
                        invoice.getString("invoice_code"), invoice.getString("invoice_no"));
                JSONObject invoiceObj = AwsInvoiceUtil.getInvoiceBySerialNosOutput(
                        serialNo, invoice.getString("invoice_code"), invoice.getString("invoice_no"), logDto);
                log.info("recapture: AWS-销方接口返回结果: {}", invoiceObj != null ? "有数据" : "空");
                // Throwing inside the try sends an empty response into the same catch, which gives
                // a failure reason that names the serial number.
                if (invoiceObj == null || invoiceObj.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("销方发票获取失败，流水号：%s", "EafcInvoiceRecaptureHelper_06", "eafc-collect", new Object[0]), serialNo));
                }
                setInvoiceCommonParam(invoiceObj, invoice);
                invoiceObj.put("delId", invoice.getLong("id"));
                updateInvoiceData(invoiceObj);
            } catch (Exception e) {
                log.info("recapture: AWS-销方发票处理失败,serial_no={}", serialNo, e);
                failMap.put(String.valueOf(invoice.getLong("id")), buildFailMessage(invoice, serialNo,
                        e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("销方发票处理异常", "EafcInvoiceRecaptureHelper_21", "eafc-collect", new Object[0])));
            }
        }
    }

    /**
     * Handles AWS inbound records one by one; one serial number can return several invoices, and
     * updateInvoicesData saves each of them under the same record. An exception from any of them
     * stops the rest of that record's invoices and is recorded against the record id.
     */
    private static void recaptureAwsIn(List<DynamicObject> awsInvoiceInList, InvoiceLogDto logDto, Map<String, String> failMap) {
        for (DynamicObject invoiceObj : awsInvoiceInList) {
            String serialNo = invoiceObj.getString("serial_no");
            try {
                log.info("recapture: AWS-购方 serial_no={}, invoice_code={}, invoice_no={}", serialNo,
                        invoiceObj.getString("invoice_code"), invoiceObj.getString("invoice_no"));
                JSONArray invoices = AwsInvoiceUtil.getInvoiceBySerialNos(
                        serialNo, invoiceObj.getString("invoice_code"), invoiceObj.getString("invoice_no"), logDto);
                log.info("recapture: AWS-购方接口返回{}条发票", invoices != null ? invoices.size() : 0);
                if (invoices == null || invoices.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("购方发票获取失败，流水号：%s", "EafcInvoiceRecaptureHelper_05", "eafc-collect", new Object[0]), serialNo));
                }
                // An empty array (the utility's answer on any error) fails the record as well.
                updateInvoicesData(invoiceObj, invoices);
            } catch (Exception e) {
                log.info("recapture: AWS-购方发票处理失败,serial_no={}", serialNo, e);
                failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                        e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("购方发票处理异常", "EafcInvoiceRecaptureHelper_22", "eafc-collect", new Object[0])));
            }
        }
    }

    /**
     * Fetches XINGHAN outbound invoices per record and then saves the batch of successes. Failures
     * are recorded in three stages: fetch errors inside getInvoiceByFpyOutput, save errors per
     * returned invoice, and a final pass for records whose serial number never appeared in the
     * batch.
     */
    private static void recaptureXingHanOut(List<DynamicObject> invoiceOutList, InvoiceLogDto logDto, Map<String, String> failMap) {
        // Maps each serial number to every record that carries it; blank serial numbers are left
        // out, so those records can only be reported by the final pass.
        Map<String, List<DynamicObject>> serialNoToInvoices = new HashMap<>();
        for (DynamicObject inv : invoiceOutList) {
            String sn = inv.getString("serial_no");
            if (StringUtils.isNotBlank(sn)) {
                serialNoToInvoices.computeIfAbsent(sn, k -> new ArrayList<>()).add(inv);
            }
        }

        JSONArray invoices;
        try {
            // getInvoiceByFpyOutput already stores per-record fetch failures in failMap and
            // returns only the successes.
            invoices = getInvoiceByFpyOutput(invoiceOutList, logDto, failMap);
            log.info("recapture: 发票云-销方接口返回{}条发票", invoices != null ? invoices.size() : 0);
            // An empty batch is thrown into the catch below, which overwrites the entry of every
            // outbound record with one reason. Example: three records that all lack a tax number
            // first get the tax-number reason, then all three get the interface-configuration
            // reason.
            if (invoices == null || invoices.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("发票云-销方发票获取失败，请检查接口配置", "EafcInvoiceRecaptureHelper_04", "eafc-collect", new Object[0]));
            }
        } catch (Exception e) {
            log.info("recapture: 发票云-销方接口调用失败", e);
            for (DynamicObject invoice : invoiceOutList) {
                failMap.put(String.valueOf(invoice.getLong("id")), buildFailMessage(invoice, invoice.getString("serial_no"),
                        e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("接口调用失败", "EafcInvoiceRecaptureHelper_23", "eafc-collect", new Object[0])));
            }
            return;
        }
        Set<String> processedSerialNos = new HashSet<>();
        for (Object obj : invoices) {
            JSONObject newInvoice = (JSONObject) obj;
            // Matching uses the serialNo carried in the response JSON; setInvoiceCommonParam does
            // not add it.
            String serialNo = newInvoice.getString("serialNo");
            processedSerialNos.add(serialNo);
            try {
                // doUpdateInvoice rethrows every error as KDBizException, carrying the service's
                // text or its own localized fallback.
                doUpdateInvoice(newInvoice);
            } catch (Exception e) {
                log.info("recapture: 发票云-销方发票更新失败,serialNo={}", serialNo, e);
                List<DynamicObject> matchedInvoices = serialNoToInvoices.getOrDefault(serialNo, Collections.emptyList());
                for (DynamicObject matchedInv : matchedInvoices) {
                    failMap.put(String.valueOf(matchedInv.getLong("id")), buildFailMessage(matchedInv, serialNo,
                            e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("销方发票更新失败", "EafcInvoiceRecaptureHelper_24", "eafc-collect", new Object[0])));
                }
                // A response serial number that matches no selected record is keyed by the serial
                // number itself, and its reason has no archive organization.
                if (matchedInvoices.isEmpty()) {
                    failMap.put(serialNo, buildFailMessage(null, serialNo,
                            e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("销方发票更新失败", "EafcInvoiceRecaptureHelper_24", "eafc-collect", new Object[0])));
                }
            }
        }
        // Records whose serial number is not in the response and that have no failure yet get the
        // not-found reason. Example: record A with S1 and record B with S2, and a response holding
        // only S1 that saves: B is added as not found, and A gets no entry.
        for (DynamicObject invoice : invoiceOutList) {
            String serialNo = invoice.getString("serial_no");
            String invoiceId = String.valueOf(invoice.getLong("id"));
            if (!processedSerialNos.contains(serialNo) && !failMap.containsKey(invoiceId)) {
                failMap.put(invoiceId, buildFailMessage(invoice, serialNo,
                        ResManager.loadKDString("发票未在接口返回中找到", "EafcInvoiceRecaptureHelper_19", "eafc-collect", new Object[0])));
            }
        }
    }

    /**
     * Queries the XINGHAN invoice service once per outbound record by seller tax number, invoice
     * code and number, keeping only the first invoice returned. Each kept invoice gets the common
     * fields, a converted invoice type and the record id as delId. Every failure goes straight
     * into failMap and the loop continues, so the returned array holds successes only and may be
     * empty.
     */
    private static JSONArray getInvoiceByFpyOutput(List<DynamicObject> invoiceOutList, InvoiceLogDto logDto,  Map<String, String> failMap) {
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject invoiceObj : invoiceOutList) {
            String serialNo = invoiceObj.getString("serial_no");
            try {
                String salerTaxNo = invoiceObj.getString("saler_tax_no");
                // isEmpty rejects only a null or empty tax number; a whitespace-only value still
                // reaches the remote call.
                if(StringUtils.isEmpty(salerTaxNo)){
                    log.error("无法获取星瀚开票数据，归档组织未配置税号！serial_no={}", serialNo);
                    failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                            ResManager.loadKDString("销方发票获取失败（归档组织未配置税号）", "EafcInvoiceRecaptureHelper_15", "eafc-collect", new Object[0])));
                    continue;
                }
                JSONArray jsonArrayData = XingHanInvoiceUtil.getInvoiceXingHanFpy(null, salerTaxNo, invoiceObj.getString("invoice_code"), invoiceObj.getString("invoice_no"), logDto);
                if (jsonArrayData != null && !jsonArrayData.isEmpty()) {
                    Object invoice = jsonArrayData.get(0);
                    if(invoice == null){
                        failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                                ResManager.loadKDString("销方发票数据获取异常", "EafcInvoiceRecaptureHelper_17", "eafc-collect", new Object[0])));
                        continue;
                    }
                    // A first element that is not a JSONObject fails this cast, and the catch
                    // below records that as this record's failure.
                    JSONObject invoiceJson = (JSONObject) invoice;
                    setInvoiceCommonParam(invoiceJson, invoiceObj);
                    // The type code from the response is replaced by the string form of
                    // getAWSInoviceType's result before saving.
                    String invoiceType = String.valueOf(XinghanInvoiceTypeEnum.getAWSInoviceType(invoiceJson.getString("invoiceType")));
                    invoiceJson.put("invoiceType", invoiceType);
                    invoiceJson.put("delId", invoiceObj.getLong("id"));
                    jsonArray.add(invoiceJson);
                } else {
                    failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                            ResManager.loadKDString("销方发票获取失败（返回为空）", "EafcInvoiceRecaptureHelper_16", "eafc-collect", new Object[0])));
                }
            } catch (Exception e) {
                log.error("获取星瀚发票数据异常,serial_no={}:{}", serialNo,e);
                failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                        e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("销方发票处理异常", "EafcInvoiceRecaptureHelper_18", "eafc-collect", new Object[0])));
            }
        }
        return jsonArray;
    }

    /**
     * Handles XINGHAN inbound records in one of two modes, chosen by the same eafc_inv_config and
     * eafc_inv_status values that getSrcSystem used to group them. invOuter sends all serial
     * numbers in one batch request, and invInner calls the queryInvoice business service once per
     * record. Both collect the invoices into one array, and the closing loop saves them, recording
     * save errors by record id or serial number.
     */
    private static void recaptureXingHanIn(List<DynamicObject> invoiceList, InvoiceLogDto logDto, Map<String, String> failMap) {
        Map<String, List<DynamicObject>> serialNoToInvoices = new HashMap<>();
        for (DynamicObject inv : invoiceList) {
            String sn = inv.getString("serial_no");
            if (StringUtils.isNotBlank(sn)) {
                serialNoToInvoices.computeIfAbsent(sn, k -> new ArrayList<>()).add(inv);
            }
        }

        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        JSONArray invoices = new JSONArray();

        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
            // 发票云
            List<String> serialNoList = invoiceList.stream()
                    .filter(invoice -> StringUtils.isNotBlank(invoice.getString("serial_no")))
                    .map(invoice -> invoice.getString("serial_no")).collect(Collectors.toList());
            log.info("recapture: 发票云-购方发票流水号列表={}", serialNoList);
            // Duplicate serial numbers stay in the list, so a number shared by two records is sent
            // twice. With no usable serial number at all, each record is failed and no request is
            // sent.
            if (serialNoList.isEmpty()) {
                for (DynamicObject inv : invoiceList) {
                    failMap.put(String.valueOf(inv.getLong("id")), buildFailMessage(inv, inv.getString("serial_no"),
                            ResManager.loadKDString("发票云-购方发票获取失败：流水号为空", "EafcInvoiceRecaptureHelper_02", "eafc-collect", new Object[0])));
                }
                return;
            }
            try {
                // For a duplicated serial number only the first record is kept, so the returned
                // invoice is stamped with that record's fields and id.
                Map<String, DynamicObject> serialNoObjMap = invoiceList.stream()
                        .filter(inv -> StringUtils.isNotBlank(inv.getString("serial_no")))
                        .collect(Collectors.toMap(inv -> inv.getString("serial_no"), inv -> inv, (a, b) -> a));

                JSONObject invoiceObjet = XinghanInvUtil.getInvoiceBySerialNos(serialNoList, logDto);
                // A null response fails every record behind each requested serial number and
                // returns before the save loop.
                if (invoiceObjet == null) {
                    for (String sn : serialNoList) {
                        List<DynamicObject> snInvoices = serialNoToInvoices.getOrDefault(sn, Collections.emptyList());
                        for (DynamicObject snInv : snInvoices) {
                            failMap.put(String.valueOf(snInv.getLong("id")), buildFailMessage(snInv, sn,
                                    ResManager.loadKDString("发票云-购方发票获取失败：接口返回为空，请检查接口配置", "EafcInvoiceRecaptureHelper_11", "eafc-collect", new Object[0])));
                        }
                        if (snInvoices.isEmpty()) {
                            failMap.put(sn, buildFailMessage(null, sn,
                                    ResManager.loadKDString("发票云-购方发票获取失败：接口返回为空，请检查接口配置", "EafcInvoiceRecaptureHelper_11", "eafc-collect", new Object[0])));
                        }
                    }
                    return;
                }
                // The batch payload sits under "data"; when it cannot be read as an array, its
                // string form is parsed instead.
                invoices = invoiceObjet.getJSONArray("data");
                if (invoices == null) {
                    String dataStr = invoiceObjet.getString("data");
                    if (StringUtils.isNotBlank(dataStr)) {
                        invoices = new JSONArray();
                        for (Object invoiceObj : JSONArray.parseArray(dataStr)) {
                            JSONObject invoice = (JSONObject) invoiceObj;
                            // Type codes are converted only on this string path; invoices read
                            // directly as an array keep the type the service returned.
                            String invoiceType = String.valueOf(XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                            invoice.put("invoiceType", invoiceType);
                            invoices.add(invoice);
                        }
                    }
                }
                if (invoices != null) {
                    for (Object obj : invoices) {
                        JSONObject invoice = (JSONObject) obj;
                        String serialNo = invoice.getString("serialNo");
                        // An unmatched invoice is only logged; it stays in the array and is still
                        // saved below without the common fields or delId.
                        DynamicObject origObj = serialNoObjMap.get(serialNo);
                        if (origObj != null) {
                            setInvoiceCommonParam(invoice, origObj);
                            invoice.put("delId", origObj.getLong("id"));
                        } else {
                            log.info("recapture: invOuter 未找到匹配的原始发票对象,serialNo={}", serialNo);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the batch path fails every record that has no reason yet, and
                // skips the save loop.
                log.info("recapture: invOuter 发票云-购方接口调用异常", e);
                for (DynamicObject inv : invoiceList) {
                    String sn = inv.getString("serial_no");
                    String invId = String.valueOf(inv.getLong("id"));
                    if (!failMap.containsKey(invId)) {
                        failMap.put(invId, buildFailMessage(inv, sn,
                                e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("发票云-购方接口调用异常", "EafcInvoiceRecaptureHelper_12", "eafc-collect", new Object[0])));
                    }
                }
                return;
            }
        } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
            // 微服务（星瀚发票查询接口：imc-rim-InputService.queryInvoice）
            for (DynamicObject invoiceObj : invoiceList) {
                String serialNo = invoiceObj.getString("serial_no");
                try {
                    String invoiceCode = invoiceObj.getString("invoice_code");
                    String invoiceNo = invoiceObj.getString("invoice_no");
                    JSONObject param = new JSONObject();
                    // Each call sends one serial number as a one-element list, with the record's
                    // invoice code and number and queryAttach set to "1".
                    param.put("serialNos", Collections.singletonList(serialNo));
                    param.put("invoiceCode", invoiceCode);
                    param.put("invoiceNo", invoiceNo);
                    param.put("queryAttach", "1");
                    log.info("开始共同部署，苍穹发票查询,param:{}", param);
                    java.util.Map result = (java.util.Map) DispatchServiceHelper.invokeBizService(
                            "imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                    log.info("结束共同部署，苍穹发票查询,serialNo:{},invoiceCode:{},invoiceNo:{},返回:{}", serialNo, invoiceCode, invoiceNo, result);
                    // The dispatched result is cast to a fastjson JSONObject; a result of another
                    // type makes the cast throw, and this record is failed through the catch.
                    com.alibaba.fastjson.JSONObject resultJson = (com.alibaba.fastjson.JSONObject) result;
                    String errcode = resultJson.getString("errcode");
                    JSONArray dataArr = resultJson.getJSONArray("data");
                    // Three outcomes: errcode "0000" with data saves the first invoice; another
                    // errcode fails the record with the service description, or a fallback text
                    // followed by the code; "0000" with no data fails the record with its own
                    // reason.
                    if ("0000".equals(errcode) && dataArr != null && dataArr.size() > 0) {
                        JSONObject invoiceJson = dataArr.getJSONObject(0);
                        setInvoiceCommonParam(invoiceJson, invoiceObj);
                        invoiceJson.put("delId", invoiceObj.getLong("id"));
                        invoices.add(invoiceJson);
                    } else if (!"0000".equals(errcode)) {
                        String errMsg = resultJson.getString("description");
                        failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                                StringUtils.isNotBlank(errMsg) ? errMsg : ResManager.loadKDString("微服务返回错误码:", "EafcInvoiceRecaptureHelper_13", "eafc-collect", new Object[0]) + errcode));
                    } else {
                        failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                                ResManager.loadKDString("接口请求成功但未返回发票数据，请检查发票信息是否正确", "EafcInvoiceRecaptureHelper_26", "eafc-collect", new Object[0])));
                    }
                } catch (Exception e) {
                    log.info("recapture: invInner 微服务调用失败,serialNo={}", serialNo, e);
                    failMap.put(String.valueOf(invoiceObj.getLong("id")), buildFailMessage(invoiceObj, serialNo,
                            e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("微服务调用失败", "EafcInvoiceRecaptureHelper_14", "eafc-collect", new Object[0])));
                }
            }
        }

        log.info("recapture: 发票云-购方接口返回{}条发票", invoices != null ? invoices.size() : 0);
        // invoices can only be null here on the invOuter path, when "data" yields neither an array
        // nor a non-blank string; the KDBizException thrown then is not caught in recapture.
        if (invoices == null) {
            throw new KDBizException(ResManager.loadKDString("发票云-购方发票获取失败，请检查接口配置", "EafcInvoiceRecaptureHelper_03", "eafc-collect", new Object[0]));
        }

        // Each collected invoice is saved on its own, so one failed save does not stop the rest.
        for (Object obj : invoices) {
            JSONObject newInvoice = (JSONObject) obj;
            String serialNo = newInvoice.getString("serialNo");
            try {
                doUpdateInvoice(newInvoice);
            } catch (Exception e) {
                log.info("recapture: 发票云-购方发票更新失败,serialNo={}", serialNo, e);
                List<DynamicObject> matchedList = serialNoToInvoices.getOrDefault(serialNo, Collections.emptyList());
                for (DynamicObject matched : matchedList) {
                    failMap.put(String.valueOf(matched.getLong("id")), buildFailMessage(matched, serialNo,
                            e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("购方发票更新失败", "EafcInvoiceRecaptureHelper_25", "eafc-collect", new Object[0])));
                }
                if (matchedList.isEmpty()) {
                    failMap.put(serialNo, buildFailMessage(null, serialNo,
                            e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("购方发票更新失败", "EafcInvoiceRecaptureHelper_25", "eafc-collect", new Object[0])));
                }
            }
        }
    }

    /**
     * Copies the record's organization, archive organization, book type, file code and file sign
     * onto the invoice JSON. It also sets the business id found for number "FP", the current time
     * as archiveTime, and fixed fileStatus and eafcCheckStatus values. Every path applies it
     * before saving, except invOuter invoices that match no record.
     */
    private static void setInvoiceCommonParam(JSONObject invoiceJson, DynamicObject invoiceObj) {
        invoiceJson.put("orgId", invoiceObj.get("org.id"));
        invoiceJson.put("arcOrgId", invoiceObj.get("eafc_arcorg.id"));
        invoiceJson.put("bookType", invoiceObj.get("eafc_book_type.id"));
        invoiceJson.put("fileCode", invoiceObj.get("eafc_file_code"));
        invoiceJson.put("fileSign", invoiceObj.get("eafc_file_sign"));
        invoiceJson.put("business", VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0));
        invoiceJson.put("archiveTime", new Date());
        invoiceJson.put("fileStatus", "12");
        invoiceJson.put("eafcCheckStatus", "1");
    }

    /**
     * Saves one AWS outbound invoice only after confirming that an eafc_invoice row with the same
     * invoice number exists; the loaded fields serve only that check. A missing row throws with
     * the invoice number in the message, and the caller records that as the failure.
     */
    private static void updateInvoiceData(JSONObject newInvoice) {
        // A blank invoiceNo returns without error, so the AWS outbound caller records no failure
        // for it (an empty response is reported by the caller).
        if (null == newInvoice || newInvoice.isEmpty()) return;
        String invoiceNo = (String) newInvoice.get("invoiceNo");
        if (StringUtils.isBlank(invoiceNo)) return;
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle(
                "eafc_invoice", "id,serial_no,invoice_type", new QFilter("invoice_no", "=", invoiceNo).toArray());
        if (mainInvoice == null) {
            String errMsg = String.format(ResManager.loadKDString("重新获取发票失败：找不到对应发票记录,invoiceNo:%s", "EafcInvoiceRecaptureHelper_07", "eafc-collect", new Object[0]), invoiceNo);
            log.info(errMsg);
            throw new KDBizException(errMsg);
        }
        doUpdateInvoice(newInvoice);
    }

    /**
     * Saves every non-null invoice returned for one AWS inbound record, each stamped with that
     * record's fields and with its id as delId. A null or empty array returns without work; a save
     * error propagates and leaves the remaining invoices unsaved.
     */
    private static void updateInvoicesData(DynamicObject invoiceObj, JSONArray invoices) {
        if (null == invoices || invoices.size() == 0) return;
        for (Object invoice : invoices) {
            if (invoice == null) continue;
            JSONObject newInvoice = (JSONObject) invoice;
            setInvoiceCommonParam(newInvoice, invoiceObj);
            newInvoice.put("delId", invoiceObj.getLong("id"));
            doUpdateInvoice(newInvoice);
        }
    }

    /**
     * Creates a new InvoiceService for each call and treats a null reply or an invoiceId of 0 as
     * failure; getLongValue also gives 0 when invoiceId is absent. The catch also takes that
     * exception and any other, rethrowing a KDBizException with the original message or a
     * localized fallback.
     */
    private static void doUpdateInvoice(JSONObject newInvoice) {
        try {
            InvoiceService invoiceService = new InvoiceService();
            com.alibaba.fastjson.JSONObject saveInvoiceJson = invoiceService.updateInvoice(newInvoice);
            if (saveInvoiceJson == null || (saveInvoiceJson != null && saveInvoiceJson.getLongValue("invoiceId") == 0)) {
                String errMsg = String.format(ResManager.loadKDString("更新发票失败,invoiceType:%s", "EafcInvoiceRecaptureHelper_09", "eafc-collect", new Object[0]), newInvoice.getString("invoiceType"));
                log.info(errMsg);
                throw new KDBizException(errMsg);
            }
            log.info("重新获取发票成功,invoiceId:{},invoiceType:{}", saveInvoiceJson.getLongValue("invoiceId"), newInvoice.getString("invoiceType"));
        } catch (Exception e) {
            String errMsg = e.getMessage() != null ? e.getMessage() : ResManager.loadKDString("重新获取发票失败", "EafcInvoiceRecaptureHelper_10", "eafc-collect", new Object[0]);
            log.info("重新获取发票失败：", e);
            throw new KDBizException(errMsg);
        }
    }

    /**
     * Groups the selection into a Guava table keyed by source system and by the raw
     * eafc_source_in_out value, keeping input order within each cell. getSrcSystem re-reads the
     * configuration for every record. HashBasedTable rejects null keys on put, so each record
     * needs a non-null eafc_source_in_out.
     */
    private static HashBasedTable<String, String, List<DynamicObject>> getInvoiceGroupTable(DynamicObject[] invoiceObjs) {
        HashBasedTable<String, String, List<DynamicObject>> invoiceTable = HashBasedTable.create();
        List<DynamicObject> invoiceObjList = null;
        for (DynamicObject invoiceObj : invoiceObjs) {
            final String sourceInOut = invoiceObj.getString("eafc_source_in_out");
            final String sourceSystem = getSrcSystem(sourceInOut);
            log.info("getInvoiceGroupTable: serial_no={}, sourceInOut={}, sourceSystem={}", invoiceObj.getString("serial_no"), sourceInOut, sourceSystem);
            // A cell's list is created on first use and then reused, so records with the same pair
            // share one list.
            invoiceObjList = invoiceTable.get(sourceSystem, sourceInOut);
            if (invoiceObjList == null) {
                invoiceObjList = new ArrayList<>();
                invoiceTable.put(sourceSystem, sourceInOut, invoiceObjList);
            }
            invoiceObjList.add(invoiceObj);
        }
        return invoiceTable;
    }

    /**
     * 构建失败信息，包含归档组织+流水号+原因
     */
    private static String buildFailMessage(DynamicObject invoiceObj, String serialNo, String message) {
        // The archive organization name is added only when a record is given and that name is not
        // blank; serial-keyed failures pass null and get the shorter form. Example: name N, serial
        // S1 and reason R give the archive organization, the serial number and the reason, in that
        // order.
        if (invoiceObj != null) {
            DynamicObject arcOrg = invoiceObj.getDynamicObject("eafc_arcorg");
            if (arcOrg != null && StringUtils.isNotBlank(arcOrg.getString("name"))) {
                return String.format(
                        ResManager.loadKDString("归档组织:%s,流水号:%s,原因:%s", "EafcInvoiceRecaptureHelper_27", "eafc-collect", new Object[0]),
                        arcOrg.getString("name"), serialNo, message);
            }
        }
        return String.format(
                ResManager.loadKDString("流水号:%s,原因:%s", "EafcInvoiceRecaptureHelper_28", "eafc-collect", new Object[0]),
                serialNo, message);
    }

    /**
     * 根据进销项类型及配置判断发票来源系统
     */
    private static String getSrcSystem(String sourceInOut) {
        // Inbound records (VAR_1) follow the eafc_inv settings, and every other value, including
        // null, follows the eafc_iss settings; a setting counts only when its status is exactly
        // "true". Example: eafc_inv_config invInner with status true gives XINGHAN, while status
        // false gives "", which recapture reports as not configured. For outbound records only
        // issAws and issOuter are recognised.
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");
        String sourceSystem = "";
        if (EafcInvoiceConstant.SourceInOut.VAR_1.getValue().equals(sourceInOut)) {
            if ("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                sourceSystem = "AWS";
            } else if (("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) || ("invInner".equals(invConfig) && "true".equals(invConfigStatus))) {
                sourceSystem = "XINGHAN";
            }
        } else {
            if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                sourceSystem = "AWS";
            } else if ("issOuter".equals(issConfig) && "true".equals(issConfigStatus)) {
                sourceSystem = "XINGHAN";
            }
        }
        return sourceSystem;
    }
}
