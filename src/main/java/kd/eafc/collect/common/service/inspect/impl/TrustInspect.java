/*
 * Runs authenticity checks on an archive bill and returns one JSON array of failed checks.
 * doInspect parses the JSON schema held by the InspectInfo and walks the item keys from
 * getJsItems. For keys js1_1 to js1_4 that the schema contains, it calls the matching check
 * method. Each check returns null when it is disabled, does not apply, or finds nothing wrong.
 * Otherwise it returns an InspectResult whose details hold one JSON object per failure, each with
 * a "result" message and a "deal" operation. The deal depends on whether the data source equals
 * the localized TrustInspect_15 label.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.util.FileUtils;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.util.pdf.PdfVerifyUtils;

/**
 * 真实性检测
 *
 */
public class TrustInspect extends AbstractFourInspect {

    public TrustInspect() {

    }

    /**
     * One attachment file service is shared by all instances; verifyPdf opens file streams through
     * it.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * A new map from item key to localized display name is built on every call. doInspect iterates
     * its entries to decide which checks exist, and each check reads its own display name from it
     * when building a result. Because it is a HashMap, items are visited, and results appended, in
     * hash order rather than js1_1, js1_2, … order.
     */
    private static Map<String, String> getJsItems() {
        Map<String, String> jsItems = new HashMap<>(16);
        jsItems.put("js1_1", ResManager.loadKDString("固化信息有效性检测", "TrustInspect_0", "eafc-collect"));
        jsItems.put("js1_2", ResManager.loadKDString("元数据项数据长度检测", "TrustInspect_1", "eafc-collect"));
        jsItems.put("js1_3", ResManager.loadKDString("元数据项数据、格式类型检测", "TrustInspect_2", "eafc-collect"));
        jsItems.put("js1_4", ResManager.loadKDString("设定值域的元数据项值域符合度检测", "TrustInspect_3", "eafc-collect"));
        jsItems.put("js1_5", ResManager.loadKDString("元数据项数据值的合理性检测", "TrustInspect_4", "eafc-collect"));
        // js1_6 is loaded from the same resource key as js1_1, so both items show the same display
        // name.
        jsItems.put("js1_6", ResManager.loadKDString("固化信息有效性检测", "TrustInspect_0", "eafc-collect"));
        jsItems.put("js1_7", ResManager.loadKDString("档号规范性检测", "TrustInspect_5", "eafc-collect"));
        jsItems.put("js1_8", ResManager.loadKDString("元数据项数据重复性检测", "TrustInspect_6", "eafc-collect"));
        jsItems.put("js1_9", ResManager.loadKDString("元数据项（全宗号、目录号、类别代码）与档案馆要求的一致性检测", "TrustInspect_7", "eafc-collect"));
        jsItems.put("js1_10", ResManager.loadKDString("内容数据的电子属性一致性检测", "TrustInspect_8", "eafc-collect"));
        jsItems.put("js1_11", ResManager.loadKDString("元数据是否关联内容检测", "TrustInspect_9", "eafc-collect"));
        jsItems.put("js1_12", ResManager.loadKDString("说明文件和目录文件规范性检测", "TrustInspect_10", "eafc-collect"));
        jsItems.put("js1_13", ResManager.loadKDString("息包目录结构规范性检测", "TrustInspect_11", "eafc-collect"));
        jsItems.put("js1_14", ResManager.loadKDString("信息包一致性检测", "TrustInspect_12", "eafc-collect"));
        jsItems.put("js1_15", ResManager.loadKDString("电子档案封装包规范性检测", "TrustInspect_13", "eafc-collect"));
        jsItems.put("js1_16", ResManager.loadKDString("电子档案封装包电子签名有效性检测", "TrustInspect_14", "eafc-collect"));
        return jsItems;
    }

    /**
     *
     * 检测
     *
     * @param inspectInfo 检测项信息
     *
     * @param baseBill 检测对象
     *
     * @return JSONArray
     */
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        /**
         * 检测
         */
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        // This empty array is what every early exit returns, and also what any inspect link other
        // than 1 returns.
        JSONArray inspectArray = new JSONArray();
        if (StringUtils.isEmpty(inspectSchemaStr)) {
            return inspectArray;
        }
        // The null test covers a parse that yields no object; a string that is not JSON makes
        // fastjson throw instead of reaching this test.
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null) {
            return inspectArray;
        }
        // Bills whose data type is "2" are not inspected at all; the isNotEmpty test is already
        // implied by the equals test.
        if (StringUtils.isNotEmpty(inspectInfo.getDataType()) && "2".equals(inspectInfo.getDataType())) {
            return inspectArray;
        }
        Integer inspectLink = inspectInfo.getInspectLink();
        Map<String, String> inspectLinkItems = new HashMap<>(16);
        // Only link 1 has an item set; every other link value falls to the default branch and gets
        // the empty array.
        switch (inspectLink) {
            case 1:
                inspectLinkItems = getJsItems();
                String dataSource = inspectInfo.getDataSource();
                /**
                 * 保存结果集
                 */
                JSONArray inspectResultArray = new JSONArray();
                for (Map.Entry<String, String> itemsEntry : inspectLinkItems.entrySet()) {

                    if (itemsEntry == null) {
                        continue;
                    }
                    // 检验项key
                    String itemKey = itemsEntry.getKey();
                    // The schema is keyed by item key, so it decides which checks run. An item
                    // missing from the schema, or whose value is not a JSON object, is skipped.
                    JSONObject schemaDetail = inspectSchema.getJSONObject(itemKey);
                    if (schemaDetail == null) {
                        continue;
                    }
                    // This stays null unless one of the four check methods below returns a result,
                    // and a null result adds nothing to the output.
                    InspectResult inspectResult = null;
                    // js1_1 固化信息有效性
                    if ("js1_1".equalsIgnoreCase(itemKey)) {
                        inspectResult = inspectJs11(schemaDetail, baseBill, inspectInfo);
                    }
                    // js1_2 元数据项数据长度
                    else if ("js1_2".equals(itemKey)) {
                        inspectResult = inspectJs12(schemaDetail, baseBill, inspectInfo);
                    }
                    // js1_3 元数据项数据类型
                    else if ("js1_3".equals(itemKey)) {
                        inspectResult = inspectJs13(schemaDetail, baseBill, inspectInfo);
                    }
                    // js1_4 页数值域检测
                    else if ("js1_4".equals(itemKey)) {
                        inspectResult = inspectJs14(schemaDetail, baseBill, inspectInfo);
                    }
                    // js1_5 元数据合理性检测
                    else if ("js1_5".equals(itemKey)) {
                    }
                    // js1_6 固化信息有效性
                    else if ("js1_6".equals(itemKey)) {
                    }
                    // js1_7 档号规范性检测
                    else if ("js1_7".equals(itemKey)) {
                    }
                    // js1_8 元数据项数据重复性检测
                    else if ("js1_8".equals(itemKey)) {
                    }
                    // js1_9 档号规则一致性检测
                    else if ("js1_9".equals(itemKey)) {
                    }
                    // js1_10 电子属性一致性检测
                    else if ("js1_10".equals(itemKey)) {
                    }
                    // manualFilter, inherited from the parent class, gets the bill and the result
                    // before the emptiness test. Whatever detail it leaves behind decides whether
                    // the result is kept.
                    if (inspectResult != null) {
                        // 手工过滤下
                        manualFilter(baseBill, inspectResult);
                        if (inspectResult.getDetail() == null || inspectResult.getDetail().isEmpty()) {
                            continue;
                        }
                        inspectResultArray.add(inspectResult);
                    }
                }

                // The method returns from inside the case, so results for link 1 never reach the
                // break or the empty array below.
                return inspectResultArray;
            default:
                break;
        }
        return inspectArray;
    }

    /**
     * 方案要求规定的固化信息项是否完整有效
     *
     * @param baseBill bill
     *
     * @return InspectResult
     */
    private InspectResult inspectJs11(DynamicObject baseBill, InspectInfo inspectInfo) {
        String fileName = baseBill.getString("eafc_file_code");
        String fileSign = baseBill.getString("eafc_file_sign");
        Date filePeriod = baseBill.getDate("eafc_period");
        int fileCount = baseBill.getInt("eafc_filecount");
        return null;
    }

    /**
     * 固化信息有效性
     *
     * @param inspectSchema 检测配置项
     *
     * @param baseBill 档案包头
     *
     * @param inspectInfo
     * @return InspectResult
     */
    private InspectResult inspectJs11(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // A null or empty schema entry, or an explicit eafc_enable of false, disables the check. A
        // missing eafc_enable flag counts as enabled.
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        }
        String dataSource = inspectInfo.getDataSource();
        // getIntValue yields 0 when eafc_level is absent, so the result is then built with level
        // 0.
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;
        // access turns false at the first failing file and never turns back. details gets one
        // entry per failing file.
        List<JSONObject> details = new ArrayList<>(2);
        String reason = "";

        JSONObject resultJson;

        // The no-signature flag comes from the schema's selectedData and is passed unchanged to
        // PdfVerifyUtils.verify for every file checked here.
        boolean withoutSign = checkWithoutSign(inspectSchema);

        // Bills whose business number is "FP" carry a single file on the header, in download_url
        // and file_name. Other bills are checked per row of an eafc_entryfile entry when the
        // entity has one. Bills with neither pass without any file being read.
        if ("FP".equals(baseBill.getString("eafc_business.number")) ) {
            String fileUrl = baseBill.getString("download_url");
            if(StringUtils.isNotEmpty(fileUrl)){
                resultJson = new JSONObject();
                // An online-receive data source (the localized TrustInspect_15 label) gets deal
                // JS1_1_1; any other source gets JS1_1_0.
                if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                    resultJson.put("deal", InspectDealOperateEnum.JS1_1_1);
                }else{
                    resultJson.put("deal", InspectDealOperateEnum.JS1_1_0);
                }
                String fileName = baseBill.getString("file_name");
                Boolean checkResult = verifyPdf(fileUrl,fileName,withoutSign);
                // verifyPdf returns null when it cannot verify: the file is not a pdf, there is no
                // stream, or it has fewer than 100 bytes. Null counts as a pass here; only an
                // explicit false fails the file.
                if(checkResult != null && !checkResult){
                   access = false;
                   // The message is the data source, then the localized prefix, the file name and
                   // the localized suffix. For source S and file a.pdf it reads S + prefix +
                   // "a.pdf" + suffix.
                   String detail = dataSource.concat(ResManager.loadKDString("文件【","TrustInspect_16", "eafc-collect")+fileName + ResManager.loadKDString("】签名验证失败","TrustInspect_17", "eafc-collect"));
                   reason = reason.concat(detail).concat(";");
                   // Cloning the prepared object gives each failure its own "result" while all of
                   // them share the same deal value.
                   JSONObject newResult = resultJson.clone();
                   newResult.put("result", detail);
                   details.add(newResult);
                }
            }
        }else if(baseBill.getDataEntityType().getProperties().containsKey("eafc_entryfile")){
            resultJson = new JSONObject();
            if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                resultJson.put("deal", InspectDealOperateEnum.JS1_1_1);
            }else{
                resultJson.put("deal", InspectDealOperateEnum.JS1_1_0);
            }
            DynamicObjectCollection fileObjs = baseBill.getDynamicObjectCollection("eafc_entryfile");
            if(fileObjs != null && !fileObjs.isEmpty()){
                for(DynamicObject fileObj : fileObjs){
                    // 签名验证
                    String fileUrl = fileObj.getString("eafc_fileurl");
                    String fileName = fileObj.getString("eafc_filename");
                    Boolean checkResult = verifyPdf(fileUrl,fileName,withoutSign);
                    if(checkResult != null && !checkResult){
                        access = false;
                        String detail = dataSource.concat(ResManager.loadKDString("文件【","TrustInspect_16", "eafc-collect")+fileName + ResManager.loadKDString("】签名验证失败","TrustInspect_17", "eafc-collect"));
                        reason = reason.concat(detail).concat(";");
                        JSONObject newResult = resultJson.clone();
                        newResult.put("result", detail);
                        details.add(newResult);
                    }
                }
            }
        }
        // A passing check returns null, so doInspect adds nothing for it.
        if (access) {
            return null;
        }
        // The result carries the item key, its display name, the configured level, access (false
        // here), the messages joined with ";" and the per-file details.
        return new InspectResult("js1_1", getJsItems().get("js1_1"), level, access, reason, details);
    }

    /**
     * 是否无签名打包
     * @param schema
     * @return
     */
    private boolean checkWithoutSign(JSONObject schema) {
        // This returns true only when the schema's selectedData array contains the string
        // "eafc_nosign". A missing array means signatures are expected.
        JSONArray selectedData =  schema.getJSONArray("selectedData");
        if(selectedData == null){
            return false;
        }
        if(selectedData.contains("eafc_nosign")){
            return true;
        }
        return false;
    }

    public Boolean verifyPdf(String fileUrl,String fileName,boolean withoutSign){
        // A URL with no dot anywhere is treated as a relative path and resolved through
        // FileUtils.getRealPath before the type test and the stream lookup.
        if(!fileUrl.contains(".")){
            // 相对路径转url
            fileUrl = FileUtils.getRealPath(fileUrl);
        }
        // Both the URL and the file name must look like a pdf; otherwise the file is not verified
        // and null is returned.
        if(isPdfFile(fileUrl,fileName)) {
            InputStream is = FILE_SERVICE.getInputStream(fileUrl);
            // A missing stream also yields null, which callers count as a pass.
            if(is != null){
                try {
                    byte[] pdfBytes = FileUtils.getByte(is);
                    // 小于100字节的文件不是pdf
                    if (pdfBytes != null && pdfBytes.length >= 100) {
                        // verify gets the full file bytes plus the no-signature flag; its Boolean
                        // becomes the caller's pass or fail decision.
                        return PdfVerifyUtils.verify(pdfBytes, withoutSign);
                    }
                    return null;
                }finally {
                    try {
                        is.close();
                    } catch (IOException exception) {
                    }
                }
            }
        }
        return null;
    }

    private boolean isPdfFile(String fileUrl, String fileName) {
        // The suffix test is case-sensitive for all three letters. "a.pdf" and "a.PDF" match,
        // "a.Pdf" does not. Because no dot is required, a name ending in "xpdf" also matches.
        boolean urlType = fileUrl.endsWith("pdf") || fileUrl.endsWith("PDF");
        boolean nameType = fileName.endsWith("pdf") || fileName.endsWith("PDF");
        return urlType && nameType;
    }

    /**
     * 元数据项数据长度检测
     *
     * @param inspectSchema 检测配置项
     *
     * @param baseBill 档案包头
     *
     * @param inspectInfo
     * @return InspectResult
     */
    private InspectResult inspectJs12(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if(inspectSchema == null || inspectSchema.isEmpty()){
            return null;
        }
        if(inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")){
            return null;
        }
        String dataSource = inspectInfo.getDataSource();
        // js1_2 元数据项数据长度
        int level = inspectSchema.getIntValue("eafc_level");
        // access starts true and turns false on the first field that is empty or too long. Every
        // failing field adds one detail.
        boolean access = true;// true 通过验证
        List<JSONObject> details = new ArrayList<>(4);
        String reason = "";
        // Each multimap key is the field label used in messages. The first value is the bill
        // property to read. A second value, when present, is the schema key that holds the length
        // limit.
        ArrayListMultimap<String, String> inspectField = InspectCommonConstant.getInspectField1();
        for (String key : inspectField.keySet()) {
            List<String> values = inspectField.get(key);
            // For values [p] both the property and the schema key are p. For values [p, s] the
            // property is p and the limit is read from schema key s.
            String inspectSchemaKey = values.size() == 1 ? values.get(0) : values.get(1);
            // 包头没有的数据，不检测
            if(!baseBill.getDataEntityType().getProperties().containsKey(values.get(0))){
                continue;
            }
            // 配置项没有的，不检测
            if(!inspectSchema.containsKey(inspectSchemaKey)){
                continue;
            }
            // A schema value that is not a number makes getIntValue throw; an explicit null gives
            // a limit of 0.
            int limitLength = inspectSchema.getIntValue(inspectSchemaKey);
            Object dbData = baseBill.get(values.get(0));
            String detail = dataSource.concat("_");
            // An empty value fails whatever the limit is. This test comes before the eafc_period
            // skip, so an empty period is still reported.
            if(ObjectUtils.isEmpty(dbData)){
                detail  = detail + key +ResManager.loadKDString("长度为空，应小于等于","TrustInspect_18", "eafc-collect") + limitLength;
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", detail);
                if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                    resultJson.put("deal", InspectDealOperateEnum.JS1_2_1);
                }else{
                    resultJson.put("deal", InspectDealOperateEnum.JS1_2_0);
                }
                details.add(resultJson);
                access = false;
                reason = reason.concat(detail).concat(";");
                continue;
            }
            // eafc_period 不检测长度
            if("eafc_period".equals(values.get(0))){
                continue;
            }
            // 长度校验
            if(dbData.toString().length() > limitLength){
                detail  = detail + key + ResManager.loadKDString("长度为","TrustInspect_19", "eafc-collect") + dbData.toString().length()+
                        ResManager.loadKDString("，应小于等于","TrustInspect_20", "eafc-collect") + limitLength;
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", detail);
                if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                    resultJson.put("deal", InspectDealOperateEnum.JS1_2_1);
                }else{
                    resultJson.put("deal", InspectDealOperateEnum.JS1_2_0);
                }
                details.add(resultJson);
                reason = reason.concat(detail).concat(";");
                access = false;
            }else{
                continue;
            }
        }
        if (access) {
            return null;
        }
        return new InspectResult("js1_2", getJsItems().get("js1_2"), level, access, reason, details);
    }

    /**
     * 元数据项数据类型检测
     *
     * @param inspectSchema 检测配置项
     *
     * @param baseBill 档案包头
     *
     * @param inspectInfo
     * @return InspectResult
     */
    private InspectResult inspectJs13(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if(inspectSchema == null || inspectSchema.isEmpty()){
            return null;
        }
        if(inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")){
            return null;
        }
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;// true 通过验证
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(4);
        String reason = "";
        ArrayListMultimap<String, String> inspectField = InspectCommonConstant.getInspectField1();
        for (String key : inspectField.keySet()) {
            List<String> values = inspectField.get(key);
            String inspectSchemaKey = values.size() == 1 ? values.get(0) : values.get(1);
            // 配置项没有的，不检测
            if(!inspectSchema.containsKey(inspectSchemaKey)){
                continue;
            }
            // 包头没有的数据，不检测
            if(!baseBill.getDataEntityType().getProperties().containsKey(values.get(0))){
                continue;
            }
            // The schema value is a type code: "1" means character, "2" date and "3" number. Any
            // other code leaves the field unchecked.
            String limitType = inspectSchema.getString(inspectSchemaKey);
            Object dbData = baseBill.get(values.get(0));
            String detail = dataSource.concat("_");
            // One prepared object per field holds the deal, and it is cloned into each failure so
            // the shared "result" key is never overwritten.
            JSONObject resultJson = new JSONObject();
            if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                resultJson.put("deal", InspectDealOperateEnum.JS1_3_1);
            }else{
                resultJson.put("deal", InspectDealOperateEnum.JS1_3_0);
            }
            // 字符
            if("1".equals(limitType)){
                // 是否是字符串类型
                if (!(dbData instanceof CharSequence)) {
                    detail += key + ResManager.loadKDString("不符合字符格式类型","TrustInspect_21", "eafc-collect");
                    JSONObject newResultJson = resultJson.clone();
                    newResultJson.put("result", detail);
                    reason = reason.concat(detail).concat(";");
                    details.add(newResultJson);
                    access = false;
                }
            }
            // 日期
            else if("2".equals(limitType)){
                // 是否是日期类型
                if(!(dbData instanceof Date)){
                    detail += key + ResManager.loadKDString("不符合日期格式类型","TrustInspect_22", "eafc-collect");
                    JSONObject newResultJson = resultJson.clone();
                    newResultJson.put("result", detail);
                    reason = reason.concat(detail).concat(";");
                    details.add(newResultJson);
                    access = false;
                }
            }
            // 数字
            else if("3".equals(limitType)){
                // 必须是数字类型
                if(!(dbData instanceof Number)){
                    detail += key + ResManager.loadKDString("不符合数字格式类型","TrustInspect_23", "eafc-collect");
                    JSONObject newResultJson = resultJson.clone();
                    newResultJson.put("result", detail);
                    reason = reason.concat(detail).concat(";");
                    details.add(newResultJson);
                    access = false;
                }
            }
        }
        if (access) {
            return null;
        }
        return new InspectResult("js1_3", getJsItems().get("js1_3"), level, access, reason, details);
    }

    /**
     * 页数值域检测
     *
     * @param inspectSchema 检测配置项
     *
     * @param baseBill 档案包头
     *
     * @param inspectInfo
     * @return InspectResult
     */
    private InspectResult inspectJs14(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if(inspectSchema == null || inspectSchema.isEmpty()){
            return null;
        }
        if(inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")){
            return null;
        }
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;// true 通过验证
        // Bills whose business number is "FP" skip both the page and file-size tests; this happens
        // after the enable check and before any field is read.
        if ("FP".equals(baseBill.getString("eafc_business.number")) ) {
            return null;
        }
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(2);
        String reason = "";
        JSONObject resultJson = new JSONObject();
        if(inspectSchema.containsKey("eafc_pagesize")){
            int limitPageNo = inspectSchema.getIntValue("eafc_pagesize");
            // getInt reads the page count from the bill, and the comparison below uses it as is.
            int factPageNo = baseBill.getInt("eafc_pagecount");
            if(ResManager.loadKDString("在线接收","TrustInspect_15", "eafc-collect").equals(dataSource)){
                resultJson.put("deal", InspectDealOperateEnum.JS1_4_1);
            }else{
                resultJson.put("deal", InspectDealOperateEnum.JS1_4_0);
            }
            // The limit is exclusive. With eafc_pagesize 50, a bill of 49 pages passes, while 50
            // pages fails and is reported as 50 where the limit is 50.
            if(factPageNo >= limitPageNo){
                String detail = dataSource.concat(ResManager.loadKDString("_页数值域为","TrustInspect_24", "eafc-collect") + factPageNo +
                        ResManager.loadKDString(",应小于","TrustInspect_25", "eafc-collect") + limitPageNo);
                reason = reason.concat(detail).concat(";");
                resultJson.put("result", detail);
                details.add(resultJson);
                access = false;
            }
        }
        // The file-size test needs both a configured eafc_filesize and an eafc_entryfile entry on
        // the entity.
        if(inspectSchema.containsKey("eafc_filesize") && baseBill.getDataEntityType().getProperties().containsKey("eafc_entryfile")){
            DynamicObjectCollection fileObjs = baseBill.getDynamicObjectCollection("eafc_entryfile");
            if(fileObjs != null && !fileObjs.isEmpty()){
                int limitFileSize = inspectSchema.getIntValue("eafc_filesize");
                // 只记录第一个超出大小的文件
                for(DynamicObject fileObj : fileObjs){
                    BigDecimal fileSize = fileObj.getBigDecimal("eafc_decimalfield");
                    // The limit is exclusive here too. With a limit of 1024, a size of 1023 passes
                    // and 1024 fails. The limit is compared in whatever unit eafc_decimalfield
                    // stores.
                    if(fileSize.compareTo(new BigDecimal(limitFileSize)) >= 0){
                        access = false;
                        String fileName = fileObj.getString("eafc_filename");
                        String detail = dataSource.concat(ResManager.loadKDString("文件【","TrustInspect_16", "eafc-collect")+fileName +
                                ResManager.loadKDString("】大小值域为","TrustInspect_26", "eafc-collect")).concat(String.valueOf(fileSize.longValue()))
                                .concat(ResManager.loadKDString("，应小于","TrustInspect_27", "eafc-collect")).concat(String.valueOf(limitFileSize));
                        reason = reason.concat(detail).concat(";");
                        JSONObject newResult = resultJson.clone();
                        newResult.put("result", detail);
                        details.add(newResult);
                        // The loop stops at the first oversized file, so at most one file-size
                        // detail is added however many files exceed the limit.
                        break;
                    }
                }
            }
        }
        if (access) {
            return null;
        }
        return new InspectResult("js1_4", getJsItems().get("js1_4"), level, access, reason, details);
    }

    /**
     * 元数据项合理性
     *
     * @return InspectResult
     */
    private InspectResult inspectJs15() {
        return new InspectResult();
    }

    /**
     * 元数据项数据重复性检测
     */
    private InspectResult inspectJs18() {
        return new InspectResult();
    }


}
