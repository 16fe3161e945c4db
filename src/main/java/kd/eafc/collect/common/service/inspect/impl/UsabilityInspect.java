/*
 * Runs the usability checks on one archive bill and returns the failed ones as a JSONArray of
 * InspectResult objects. doInspect first works out the JSON check schema, reads it from the
 * InspectInfo or, for a blank schema on an invoice of type 26 to 29, from the top-priority enabled
 * schema record. It then stops early for data type "2" or any inspection link other than 1. For
 * each item key it runs inspectJs32, inspectJs33 or inspectJs38 with that key's sub-schema. Each
 * result goes through the inherited manualFilter, and the result is kept only if it still carries
 * detail.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.util.FileUtils;

/**
 * 第三、可用性检测
 *
 */
public class UsabilityInspect extends AbstractFourInspect{

    /**
     * Shared attachment file service; checkInvoiceUrl uses it to check that a stored invoice file
     * really exists.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final Log LOGGER = LogFactory.getLog(UsabilityInspect.class);

    /**
     * Builds a new map on every call from item key to localized item name. It is both the set of
     * items doInspect walks and the source of each InspectResult's display name. Because it is a
     * HashMap, the order in which items are visited, and so the order of the returned array, is
     * not fixed.
     */
    private static Map<String,String> getJsItems() {
        Map<String,String> jsItems = new HashMap<>(16);
        // 可读性
        jsItems.put("js3_1",ResManager.loadKDString("信息包中元数据的可读性检测","UsabilityInspect_0","eafc-collect",new Object[0]));
        // 可访问性
        jsItems.put("js3_2",ResManager.loadKDString("目标数据库中的元数据可访问性检测","UsabilityInspect_1","eafc-collect",new Object[0]));
        jsItems.put("js3_3",ResManager.loadKDString("内容数据格式检测","UsabilityInspect_2","eafc-collect",new Object[0]));
        jsItems.put("js3_4",ResManager.loadKDString("内容数据的可读性检测","UsabilityInspect_3","eafc-collect",new Object[0]));
        jsItems.put("js3_5",ResManager.loadKDString("内容数据格式长期可用性检测","UsabilityInspect_4","eafc-collect",new Object[0]));
        jsItems.put("js3_6",ResManager.loadKDString("软硬件环境合规性检测","UsabilityInspect_5","eafc-collect",new Object[0]));
        jsItems.put("js3_7",ResManager.loadKDString("保存环境变化情况检测","UsabilityInspect_6","eafc-collect",new Object[0]));
        jsItems.put("js3_8",ResManager.loadKDString("信息包中包含的内容数据格式合规性检测","UsabilityInspect_7","eafc-collect",new Object[0]));
        jsItems.put("js3_9",ResManager.loadKDString("备份数据可恢复性检测","UsabilityInspect_8","eafc-collect",new Object[0]));
        return jsItems;
    }

    /**
     * 可用性检测主方法
     *
     * @param inspectInfo 检测信息
     * @param baseBill 待检测单据
     * @return 处理结果到InspectResult bean，最后以jsonArray的格式返回
     */
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchemaStr={}】",baseBill.getPkValue(),inspectSchemaStr);
        if(StringUtils.isBlank(inspectSchemaStr)){
            LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchemaStr为空】",baseBill.getPkValue());
            // The fallback below only applies to bills whose entity is eafc_invoice; other bills
            // keep a blank schema.
            String name = baseBill.getDynamicObjectType().getName();
            if(StringUtils.equals("eafc_invoice",name)){ // 发票
                // Reloads only id and invoice_type from storage so the type number can be read
                // through the invoice_type reference.
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(), name, "id, invoice_type");
                String invoiceTypeNum = invoice.getDynamicObject("invoice_type").getString("number");
                if(StringUtils.equals("26",invoiceTypeNum) || StringUtils.equals("27",invoiceTypeNum) || StringUtils.equals("28",invoiceTypeNum) || StringUtils.equals("29",invoiceTypeNum)){ // 是数电票
                    LOGGER.info("【可用性检测 baseBill_ID={}， 为数电票】",baseBill.getPkValue());
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter[] filters = {enableFilter};
                    // Takes just one enabled eafc_inspect_schema record, sorted by
                    // eafc_priority_level ascending, so the lowest level value wins. If none is
                    // enabled, the schema stays blank.
                    DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("eafc_inspect_schema", "eafc_usable_config_tag", filters,"eafc_priority_level asc",1);
                    if(null != schemaObjs && schemaObjs.length>0){
                        inspectSchemaStr = schemaObjs[0].getString("eafc_usable_config_tag");
                        LOGGER.info("【可用性检测 baseBill_ID={}， 再次查询检测表inspectSchemaStr={}】",baseBill.getPkValue(),inspectSchemaStr);
                    }
                }
            }
        }
        // Starts as an empty object so the isEmpty checks below work when no schema text was
        // found.
        JSONObject inspectSchema = new JSONObject();
        if (!StringUtils.isEmpty(inspectSchemaStr)){
            inspectSchema =  JSON.parseObject(inspectSchemaStr);
        }
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchema={}】",baseBill.getPkValue(),inspectSchema.toString());
        String dataSource = inspectInfo.getDataSource();
        Integer inspectLink = inspectInfo.getInspectLink();
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectLink={}】",baseBill.getPkValue(),inspectLink);
        JSONArray inspectResultArray = new JSONArray();

        // Data type "2" returns the empty array before any item is checked.
        if (StringUtils.isNotEmpty(inspectInfo.getDataType())) {
            if ("2".equals(inspectInfo.getDataType())) {
                // 数据类型为2时不做可用性检测
                return inspectResultArray;
            }
        }

        Map<String,String> inspectLinkItems = new HashMap<>(16);
        // Only link 1 loads the check items; any other link leaves the map empty, so the loop does
        // nothing and an empty array is returned.
        switch (inspectLink) {
            case 1:
                inspectLinkItems = getJsItems();
                break;
            // 其他检测环节不做可用性检测
            default:
                break;
        }
        for (Map.Entry<String, String> itemsEntry : inspectLinkItems.entrySet()) {
            if (itemsEntry == null) {
                continue;
            }
            String itemKey = itemsEntry.getKey();
            JSONObject schemaDetail = new JSONObject();
            // With a non-empty schema, schemaDetail is null when the schema has no entry for this
            // key. Each inspector below treats null the same as empty.
            if (inspectSchema != null && !inspectSchema.isEmpty()) {
                schemaDetail = inspectSchema.getJSONObject(itemKey);
            }
            // Items with no branch, or a branch that does nothing, leave this null and add nothing
            // to the output.
            InspectResult inspectResult = null;
            if ("js3_1".equals(itemKey)) {
                // 暂不检测
            } else if ("js3_2".equals(itemKey)) {
                inspectResult = inspectJs32(schemaDetail, baseBill, inspectInfo);
            } else if ("js3_3".equals(itemKey)) {
                LOGGER.info("【js3_3检测 schemaDetail={}, baseBill_ID={}】", String.valueOf(schemaDetail), baseBill.getPkValue());
                inspectResult = inspectJs33(schemaDetail, baseBill, inspectInfo);
            } else if ("js3_4".equals(itemKey)) {
                // 暂不检测
            } else if ("js3_5".equals(itemKey)) {
                // 暂不检测
            } else if ("js3_6".equals(itemKey)) {
                // 暂不检测
            } else if ("js3_7".equals(itemKey)) {
                // 暂不检测
            } else if ("js3_8".equals(itemKey)) {
                inspectResult = inspectJs38(schemaDetail, baseBill, inspectInfo);
            } else if ("js3_9".equals(itemKey) || "js3_10".equals(itemKey) || "js3_11".equals(itemKey)) {
                // 此处不检测
            }
            if (inspectResult != null) {
                // A result is first passed through the inherited manualFilter. It is added only if
                // its detail is still non-null and non-empty afterwards.
                manualFilter(baseBill, inspectResult);
                if (null != inspectResult.getDetail() && !inspectResult.getDetail().isEmpty()) {
                    inspectResultArray.add(inspectResult);
                }
            }
        }
        return inspectResultArray;
    }

    /**
     * 目标数据库中的元数据可访问性检测（js3_2）
     * 单据上所有检测字段均为空时，检测不通过。
     */
    private InspectResult inspectJs32(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // Level 1 applies only when there is no sub-schema. A sub-schema without eafc_level gives
        // 0, because fastjson getIntValue returns 0 for a missing key.
        int level = 1;
        if (inspectSchema != null && !inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        boolean access = false;
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(4);
        // The check passes as soon as one configured field that exists on the bill's entity type
        // has a non-empty value. For example, with fields a and b, an empty a and b = "X" returns
        // null, so there is no failure.
        for (Map.Entry<String, String> fieldEntry : InspectCommonConstant.getInspectField().entrySet()) {
            String key = fieldEntry.getKey();
            if (baseBill.getDataEntityType().getProperties().containsKey(key)) {
                Object dbData = baseBill.get(key);
                if (!ObjectUtils.isEmpty(dbData)) {
                    access = true;
                    break;
                }
            }
        }
        if (access) {
            return null;
        }
        // Reached only when every configured field is missing or empty. The message is the data
        // source name followed by the localized suffix.
        String detail = dataSource.concat(ResManager.loadKDString("_元数据不可访问", "UsabilityInspect_9", "eafc-collect", new Object[0]));
        JSONObject resultJson = new JSONObject();
        resultJson.put("result",detail);
        // The handling option depends on whether the data source equals the localized
        // online-receive label: JS3_2_1 if it does, JS3_2_0 otherwise.
        if (ResManager.loadKDString("在线接收", "UsabilityInspect_10", "eafc-collect",new Object[0]).equals(dataSource)) {
            resultJson.put("deal", InspectDealOperateEnum.JS3_2_1);
        }else{
            resultJson.put("deal", InspectDealOperateEnum.JS3_2_0);
        }
        details.add(resultJson);
        return new InspectResult("js3_2", getJsItems().get("js3_2"), level, access, detail, details);
    }

    /**
     * 内容数据格式检测（js3_3）
     * 非手工来源的数电票缺失配置的原文件格式时，检测不通过。
     */
    private InspectResult inspectJs33(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {

        // 只校验发票中类型编码为26、27、28、29的数电票
        String name = baseBill.getDynamicObjectType().getName();
        LOGGER.info("【inspectJs33】name={}",name);
        if(StringUtils.equals("eafc_invoice",name)) { // 发票
            // Reloads the invoice to read the source system and type. The file URLs are still read
            // from baseBill in checkInvoiceUrl.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(), name, "id, invoice_type, eafc_source_system");
            LOGGER.info("【inspectJs33】发票id={}, 且发票存在。", baseBill.getPkValue());
            String eafcSourceSystem = invoice.getString("eafc_source_system");
            // Invoices whose source system equals the localized manual label are never checked.
            if(ResManager.loadKDString("手工", "UsabilityInspect_11", "eafc-collect", new Object[0]).equals(eafcSourceSystem)){
                return null;
            }
            String invoiceTypeNum = invoice.getDynamicObject("invoice_type").getString("number");
            LOGGER.info("【inspectJs33】发票id={}, 且发票类型={}", baseBill.getPkValue(), invoiceTypeNum);
            // Only type numbers 26, 27, 28 and 29 are checked; any other invoice type returns
            // null.
            if (StringUtils.equals("26", invoiceTypeNum) || StringUtils.equals("27", invoiceTypeNum) || StringUtils.equals("28", invoiceTypeNum) || StringUtils.equals("29", invoiceTypeNum)) { // 是数电票
                String dataSource = inspectInfo.getDataSource();
                int level = 1;
                if (inspectSchema != null && !inspectSchema.isEmpty()) {
                    level = inspectSchema.getIntValue("eafc_level");
                }
                boolean access = false; // 缺失原文件格式即检测不通过
                // 校验文件是否存在
                String format = checkInvoiceUrl(inspectSchema, baseBill);
                // A blank result means every required format has a file, so the item passes.
                if (StringUtils.isBlank(format)) {
                    return null;
                }
                // checkInvoiceUrl ends each format with "、", so the last character is cut off. For
                // example, "PDF、OFD、" becomes "PDF、OFD" in the message.
                String err = String.format(ResManager.loadKDString("_数电发票缺失%s原文件格式;", "UsabilityInspect_12",
                    "eafc-collect", new Object[0]), format.substring(0, format.length() - 1));
                String detail = dataSource.concat(err);
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", detail);
                resultJson.put("deal", InspectDealOperateEnum.JS3_3_1);
                List<JSONObject> details = new ArrayList<>(4);
                details.add(resultJson);
                return new InspectResult("js3_3", getJsItems().get("js3_3"), level, access, detail,
                    details);

            }
        }
        return null;
    }

    /**
     * Returns the required formats whose file is missing, each followed by "、", or an empty string
     * when nothing is missing or no formats are configured.
     */
    private String checkInvoiceUrl(JSONObject inspectSchema, DynamicObject baseBill){
        StringBuilder taxFormat = new StringBuilder();
        // Only eafc_file_format1 lists the formats the invoice must have.
        String fileFormats = inspectSchema == null ? null : (String) inspectSchema.get("eafc_file_format1");
        LOGGER.info("【checkInvoiceUrl】发票id={}, 且fileFormats={}", baseBill.getPkValue(), fileFormats);
        if (StringUtils.isNotBlank(fileFormats)) {
            // Tokens are compared exactly, so a token with spaces or in lower case matches none of
            // PDF, OFD or XML and is skipped.
            String[] formats = fileFormats.split(",");
            for(String format:formats) {
                if (StringUtils.isBlank(format)) {
                    continue;
                }
                // Each format counts as missing if its URL field is blank, or if the URL, after
                // FileUtils.getRealPath, names no file in the attachment file service. For
                // example, "PDF,XML" with a blank PDF URL and an existing XML file gives "PDF、".
                if ("PDF".equals(format)) {
                    String eafcTaxPdfUrl = baseBill.getString("eafc_tax_pdf_url");
                    if (StringUtils.isBlank(eafcTaxPdfUrl)) {
                        taxFormat.append("PDF、");
                    } else {
                        // The stored URL is turned into a file-service path before the existence
                        // check.
                        String downloadUrl = FileUtils.getRealPath(eafcTaxPdfUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("PDF、");
                        }
                    }
                } else if ("OFD".equals(format)) {
                    String eafcTaxOfdUrl = baseBill.getString("eafc_tax_ofd_url");
                    if (StringUtils.isBlank(eafcTaxOfdUrl)) {
                        taxFormat.append("OFD、");
                    } else {
                        String downloadUrl = FileUtils.getRealPath(eafcTaxOfdUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("OFD、");
                        }
                    }
                } else if ("XML".equals(format)) {
                    String eafcTaxXmlUrl = baseBill.getString("eafc_tax_xml_url");
                    if (StringUtils.isBlank(eafcTaxXmlUrl)) {
                        taxFormat.append("XML、");
                    } else {
                        String downloadUrl = FileUtils.getRealPath(eafcTaxXmlUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("XML、");
                        }
                    }
                }
            }
        }
        return taxFormat.toString();
    }

    /**
     * 信息包中包含的内容数据格式合规性检测（js3_8）
     * 附件为空、文件名为空或文件后缀不在允许的格式中时，检测不通过。
     */
    private InspectResult inspectJs38(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // With no sub-schema this item is skipped completely, unlike js3_2, which falls back to
        // level 1.
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        // The check is turned off only when eafc_enable is present and false; if it is missing,
        // the check stays on.
        if (inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        }
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;
        // Bills whose business type number is "FP" are not checked.
        if ("FP".equals(baseBill.getString("eafc_business.number"))) {
            return null;
        }
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(4);
        String detail = "";
        String reason = "";
        // Collects the tokens from all four format fields, in order, duplicates included.
        List<String> limitFileSuffix = new ArrayList<>(16);
        // 允许的文件格式1，逗号分隔
        String fileFormat1Str = inspectSchema.getString("eafc_file_format1");
        getLimitFileSuffix(fileFormat1Str, limitFileSuffix);
        // 允许的文件格式2，逗号分隔
        String fileFormat2Str = inspectSchema.getString("eafc_file_format2");
        getLimitFileSuffix(fileFormat2Str, limitFileSuffix);
        // 允许的文件格式3，逗号分隔
        String fileFormat3Str = inspectSchema.getString("eafc_file_format3");
        getLimitFileSuffix(fileFormat3Str, limitFileSuffix);
        // 允许的文件格式4，逗号分隔
        String fileFormat4Str = inspectSchema.getString("eafc_file_format4");
        getLimitFileSuffix(fileFormat4Str, limitFileSuffix);
        // The handling option is chosen once here: JS3_8_1 for the online-receive source, JS3_8_0
        // for any other. The branches below copy it into each detail entry.
        JSONObject resultJson = new JSONObject();
        if (ResManager.loadKDString("在线接收", "UsabilityInspect_10", "eafc-collect",
            new Object[0]).equals(dataSource)) {
            resultJson.put("deal", InspectDealOperateEnum.JS3_8_1);
        }else{
            resultJson.put("deal", InspectDealOperateEnum.JS3_8_0);
        }
        DynamicObjectCollection fileObjs = baseBill.getDynamicObjectCollection("eafc_entryfile");
        // Four cases follow. With no formats configured and some files present, it fails. With no
        // formats and no files, it passes. With formats and files, each file is checked. With
        // formats but no files, it fails.
        if(limitFileSuffix.size() == 0 && (null != fileObjs && !fileObjs.isEmpty())){
            detail = dataSource.concat(ResManager.loadKDString("_存在不符合的文件格式：未配置文件格式", "UsabilityInspect_13", "eafc-collect", new Object[0]));
            resultJson.put("result", detail);
            details.add(resultJson);
            reason = reason.concat(detail).concat(";");
            access = false;
        } else if (limitFileSuffix.size() == 0) {
            return null;
        } else if (null != fileObjs && !fileObjs.isEmpty()) {
            // The loop stops at the first file that fails, so details never has more than one
            // entry.
            for (DynamicObject fileObj : fileObjs) {
                String fileName = fileObj.getString("eafc_filename");
                if (StringUtils.isEmpty(fileName)) {
                    detail = dataSource.concat(ResManager.loadKDString("_存在不符合的文件格式:文件名为空", "UsabilityInspect_15", "eafc-collect", new Object[0]));
                    JSONObject newJsonResult = resultJson.clone();
                    newJsonResult.put("result", detail);
                    details.add(newJsonResult);
                    reason = reason.concat(detail).concat(";");
                    access = false;
                    break;
                }
                // This is true only when the name ends with a dot. For example, "a." has length 2
                // and lastIndexOf 1, so 2 <= 2 and the suffix is empty. A name with no dot gives 0
                // on the right and does not match.
                if (fileName.length() <= (fileName.lastIndexOf(".") + 1)) {
                    String suffix = fileName.substring((fileName.lastIndexOf(".") + 1));
                    detail = dataSource.concat(ResManager.loadKDString("_存在不符合的文件格式:", "UsabilityInspect_16", "eafc-collect", new Object[0])).concat(suffix);
                    JSONObject newJsonResult = resultJson.clone();
                    newJsonResult.put("result", detail);
                    details.add(newJsonResult);
                    reason = reason.concat(detail).concat(";");
                    access = false;
                    break;
                }
                // The suffix is upper-cased, but the configured tokens are compared as stored, so
                // only upper-case entries can match. For "scan.pdf" the value tested is "PDF". A
                // name with no dot, such as "readme", is tested as "README".
                if (!limitFileSuffix.contains(fileName.substring((fileName.lastIndexOf(".") + 1)).toUpperCase())){
                    String suffix = fileName.substring((fileName.lastIndexOf(".") + 1)).toUpperCase();
                    detail = dataSource.concat(ResManager.loadKDString("_存在不符合的文件格式:", "UsabilityInspect_16", "eafc-collect", new Object[0])).concat(suffix);
                    JSONObject newJsonResult = resultJson.clone();
                    newJsonResult.put("result", detail);
                    details.add(newJsonResult);
                    reason = reason.concat(detail).concat(";");
                    access = false;
                    break;
                }
            }
        } else{
            // Formats are configured but the bill has no file entries, so the check fails.
            detail = dataSource.concat(ResManager.loadKDString("_存在不符合的文件格式:文件为空", "UsabilityInspect_14", "eafc-collect", new Object[0]));
            JSONObject newJsonResult = resultJson.clone();
            newJsonResult.put("result", detail);
            details.add(newJsonResult);
            reason = reason.concat(detail).concat(";");
            access = false;
        }
        if (access) {
            return null;
        }
        // The failure reason is each message followed by ";". The level comes straight from
        // eafc_level, so it is 0 when that key is missing.
        return new InspectResult("js3_8", getJsItems().get("js3_8"), level, access, reason, details);
    }

    /**
     * Adds every comma-separated token to the list. Empty tokens between commas are kept, but
     * trailing ones are dropped by String.split. A string made only of commas adds nothing, so the
     * list can stay empty.
     */
    private void getLimitFileSuffix(String fileFormatStr, List<String> limitFileSuffix) {
        if(StringUtils.isNotEmpty(fileFormatStr)){
            String[] fileFormat1 = fileFormatStr.split(",");
            if(fileFormat1.length > 0){
                limitFileSuffix.addAll(Arrays.asList(fileFormat1));
            }
        }
    }
}
