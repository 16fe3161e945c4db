/*
 * Runs the completeness group of archive checks on one record and returns a JSON array with one
 * InspectResult for each check that found problems. doInspect picks check codes from the inspect
 * link: link 1 builds the js2 set from the data type, and link 2 builds the set from the
 * comma-separated inspect ids. It sends each code to its own private method, which reads that
 * code's settings from the parsed schema JSON and returns null when nothing is wrong. A failing
 * check builds detail objects with a "result" text and a "deal" operation, usually chosen by
 * whether the data source equals the localized online-receipt label. The gd3_4 check splits the
 * files of a volume into batches, runs them on a shared static thread pool and adds up the
 * failures each batch reports.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.MustInputCheckService;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class CompletenessInspect extends AbstractFourInspect {
    private static final Log LOGGER = LogFactory.getLog(CompletenessInspect.class);

    /**
     * 定义固定的线程池（核心线程数从配置读取）
     */
    private static final ExecutorService INSPECT_GD34_EXECUTOR_SERVICE = ThreadPools.newExecutorService("inspectgd34",
            Integer.parseInt(ConfigHelper.getValueIfEmpty("inspectgd34_threads", "5")));

    /**
     * One week in seconds: 7 × 24 × 60 × 60 = 604800.
     */
    private static final int TIMEOUT = 7 * 24 * 60 * 60;

    /**
     * Maps each check code this class knows to its localized title; it is filled once in the
     * static block below and the shown code only reads it afterwards.
     */
    private final static Map<String, String> INSPECT_ITEMS = new HashMap<>(16);

    static {
        INSPECT_ITEMS.put("gdj3_4", ResManager.loadKDString("归档-件元数据项完整性检测",
                "CompletenessInspect_0", "eafc-collect"));
        INSPECT_ITEMS.put("js2_1", ResManager.loadKDString("总件数相符性检测",
                "CompletenessInspect_1", "eafc-collect"));
        INSPECT_ITEMS.put("js2_2", ResManager.loadKDString("总字节数相符性检测",
                "CompletenessInspect_2", "eafc-collect"));
        INSPECT_ITEMS.put("js2_3", ResManager.loadKDString("元数据项完整性检测",
                "CompletenessInspect_3", "eafc-collect"));
        INSPECT_ITEMS.put("js2_4", ResManager.loadKDString("元数据必填著录项目检测",
                "CompletenessInspect_4", "eafc-collect"));
        INSPECT_ITEMS.put("js2_5", ResManager.loadKDString("过程信息完整性检测",
                "CompletenessInspect_5", "eafc-collect"));
        INSPECT_ITEMS.put("js2_6", ResManager.loadKDString("连续性元数据项检测",
                "CompletenessInspect_6", "eafc-collect"));
        INSPECT_ITEMS.put("js2_7", ResManager.loadKDString("内容数据完整性检测",
                "CompletenessInspect_7", "eafc-collect"));
        INSPECT_ITEMS.put("js2_8", ResManager.loadKDString("附件数据完整性检测",
                "CompletenessInspect_8", "eafc-collect"));
        INSPECT_ITEMS.put("js2_9", ResManager.loadKDString("归档范围检测",
                "CompletenessInspect_9", "eafc-collect"));
        INSPECT_ITEMS.put("js2_10", ResManager.loadKDString("信息包元数据完整性检测",
                "CompletenessInspect_10", "eafc-collect"));
        // js2_10 and js2_11 share one resource key and title, and gd3_4 reuses the js2_3 title, so
        // a title alone does not identify a check.
        INSPECT_ITEMS.put("js2_11", ResManager.loadKDString("信息包元数据完整性检测",
                "CompletenessInspect_10", "eafc-collect"));
        INSPECT_ITEMS.put("gd3_4", ResManager.loadKDString("元数据项完整性检测",
                "CompletenessInspect_3", "eafc-collect"));
        INSPECT_ITEMS.put("gd2_11", ResManager.loadKDString("归档信息包完整性不通过",
                "CompletenessInspect_11", "eafc-collect"));
    }

    /**
     * Builds a new map on each call, so doInspect can add gdj3_4 to the result without changing
     * INSPECT_ITEMS. For dataType "2" the map holds only gdj3_4; for any other value, null
     * included, it holds the eleven codes js2_1 through js2_11.
     */
    private static Map<String, String> getJsItems(String dataType) {
        Map<String, String> jsItems = new HashMap<>(16);
        // 数据类型为2时只做件元数据项完整性检测
        if (StringUtils.isNotEmpty(dataType) && dataType.equals("2")) {
            jsItems.put("gdj3_4", INSPECT_ITEMS.get("gdj3_4"));
            return jsItems;
        }
        jsItems.put("js2_1", INSPECT_ITEMS.get("js2_1"));
        jsItems.put("js2_2", INSPECT_ITEMS.get("js2_2"));
        jsItems.put("js2_3", INSPECT_ITEMS.get("js2_3"));
        jsItems.put("js2_4", INSPECT_ITEMS.get("js2_4"));
        jsItems.put("js2_5", INSPECT_ITEMS.get("js2_5"));
        jsItems.put("js2_6", INSPECT_ITEMS.get("js2_6"));
        jsItems.put("js2_7", INSPECT_ITEMS.get("js2_7"));
        jsItems.put("js2_8", INSPECT_ITEMS.get("js2_8"));
        jsItems.put("js2_9", INSPECT_ITEMS.get("js2_9"));
        jsItems.put("js2_10", INSPECT_ITEMS.get("js2_10"));
        jsItems.put("js2_11", INSPECT_ITEMS.get("js2_11"));
        return jsItems;
    }

    /**
     * Turns a comma-separated id list into a map of id to title. Empty pieces are skipped, and ids
     * missing from INSPECT_ITEMS still become keys with a null title; for example "gd2_11,,gd3_4"
     * gives two entries. With a null or empty list the map holds only the default gd2_11.
     */
    private static Map<String, String> getJdItems(String inspectIds) {
        Map<String, String> jdItems = new HashMap<>(16);
        if (StringUtils.isNotEmpty(inspectIds)) {
            String[] inspectIdList = StringUtils.split(inspectIds, ",");
            for (String inspectId : inspectIdList) {
                if (StringUtils.isNotEmpty(inspectId)) {
                    jdItems.put(inspectId, INSPECT_ITEMS.get(inspectId));
                }
            }
            return jdItems;
        }
        jdItems.put("gd2_11", INSPECT_ITEMS.get("gd2_11"));
        return jdItems;
    }

    /**
     * Returns inspectResultArray, which holds only results whose detail list is non-empty. Links 3
     * and 4, and any other value, return the empty inspectArray at once without running any check.
     */
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        JSONArray inspectArray = new JSONArray();
        JSONObject inspectSchema = new JSONObject();
        if (StringUtils.isNotBlank(inspectSchemaStr)) {
            // A blank schema leaves an empty object, so every code reads a null schemaDetail and
            // each check falls back to its own disabled rule or default level.
            inspectSchema = JSON.parseObject(inspectSchemaStr);
        }
        JSONArray inspectResultArray = new JSONArray();
        Integer inspectLink = inspectInfo.getInspectLink();
        Map<String, String> inspectLinkItems = new HashMap<>(16);
        // inspectLink is unboxed by the switch, so it must not be null or a NullPointerException
        // is thrown here.
        switch (inspectLink) {
            case 1:
                // getJsItems returns a fresh map, so the put below only affects this call.
                inspectLinkItems = getJsItems(inspectInfo.getDataType());
                // 当基础数据的三级门类是记账凭证或单据时加上件元数据项完整性检测
                DynamicObject business = baseBill.getDynamicObject("eafc_business");
                // PZ and DY categories also get gdj3_4 even when dataType is not "2"; the number
                // comes from the linked eafc_business object, and a missing link adds nothing.
                if (business != null && ("PZ".equals(business.getString("number")) || "DY".equals(business.getString("number"))
                )) {
                    inspectLinkItems.put("gdj3_4", INSPECT_ITEMS.get("gdj3_4"));
                }
                break;
            case 2:
                inspectLinkItems = getJdItems(inspectInfo.getInspectIds());
                break;
            case 3:
            case 4:
            default:
                return inspectArray;
        }

        // Iteration follows HashMap order, so results are not in code order. Codes with no check
        // method here (js2_1, js2_2, js2_5, js2_6 and js2_9 to js2_11) leave inspectResult null
        // and are skipped.
        for (Map.Entry<String, String> itemsEntry : inspectLinkItems.entrySet()) {
            if (itemsEntry == null) {
                continue;
            }
            String itemKey = itemsEntry.getKey();
            JSONObject schemaDetail = new JSONObject();
            // getJSONObject gives null for a code that is absent from the schema, so every check
            // method must accept a null schemaDetail.
            if (inspectSchema != null) {
                schemaDetail = inspectSchema.getJSONObject(itemKey);
            }
            InspectResult inspectResult = null;
            if ("js2_1".equals(itemKey) || "js2_2".equals(itemKey)) {
                inspectResult = null;
            } else if ("js2_3".equals(itemKey)) {
                inspectResult = inspectjs23(schemaDetail, baseBill, inspectInfo);
            } else if ("js2_4".equals(itemKey)) {
                inspectResult = inspectjs24(schemaDetail, baseBill, inspectInfo);
            } else if ("js2_5".equals(itemKey) || "js2_6".equals(itemKey)) {
                inspectResult = null;
            } else if ("js2_7".equals(itemKey)) {
                inspectResult = inspectjs27(schemaDetail, baseBill, inspectInfo);
            } else if ("js2_8".equals(itemKey)) {
                inspectResult = inspectjs28(schemaDetail, baseBill, inspectInfo);
            } else if ("js2_9".equals(itemKey) || "js2_10".equals(itemKey) || "js2_11".equals(itemKey)) {
                inspectResult = null;
            } else if ("gd2_11".equals(itemKey)) {
                inspectResult = inspectgd211(schemaDetail, baseBill, inspectInfo);
            } else if ("gd3_4".equals(itemKey)) {
                inspectResult = inspectgd34(schemaDetail, baseBill, inspectInfo);
            } else if ("gdj3_4".equals(itemKey)) {
                inspectResult = inspectgdj34(schemaDetail, baseBill, inspectInfo);
            }
            // The emptiness test comes after manualFilter, so whether a result is kept depends on
            // its detail list as it stands after that call.
            if (inspectResult != null) {
                this.manualFilter(baseBill, inspectResult);
                // 检测结果集合为空，则标识该项检测未发现问题，不记录。
                if (inspectResult.getDetail() != null && !inspectResult.getDetail().isEmpty()) {
                    inspectResultArray.add(inspectResult);
                }
            }
        }
        return inspectResultArray;
    }

    // 总件数相符性检测
    private InspectResult inspectJs21(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // 暂未实现
        return null;
    }

    // 元数据项完整性检测
    private InspectResult inspectjs23(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // && binds tighter than ||, so this reads as: schema null, or empty, or (eafc_enable
        // present and false). A schema without eafc_enable therefore counts as enabled.
        if (inspectSchema == null || inspectSchema.isEmpty() || inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        } else {
            // getIntValue returns 0 when eafc_level is absent, and that 0 is passed on unchanged.
            int level = inspectSchema.getIntValue("eafc_level");
            boolean access = true;
            String dataSource = inspectInfo.getDataSource();
            // 检测结果详情
            List<JSONObject> details = new ArrayList<>(4);
            // 检测原因
            String reason = "";
            // inspectField maps bill property names to the labels used in messages. Properties
            // that the bill's entity type lacks are skipped, so one table serves entities with
            // different field sets.
            Map<String, String> inspectField = InspectCommonConstant.getInspectField();
            for (Map.Entry<String, String> fieldEntry : inspectField.entrySet()) {
                String key = fieldEntry.getKey();
                String value = fieldEntry.getValue();
                if (!baseBill.getDataEntityType().getProperties().containsKey(key)) {
                    continue;
                }
                // This test sits inside the loop, so a bill without eafc_business logs once for
                // each property it has, records no failures and returns null.
                if (baseBill.getDynamicObject("eafc_business") == null) {
                    LOGGER.info("四性检测获取不到文件的三级门类"
                            + baseBill.get("id"));
                    continue;
                }
                // 文件三级门类如果是合同，则不判断期间信息
                if ("HD".equals(baseBill.getDynamicObject("eafc_business").getString("number")) && "eafc_period".equals(key)) {
                    continue;
                }
                Object dbData = baseBill.get(key);
                String detail = dataSource.concat("_" + value);
                // Worked example: with data source S and an empty field labelled L, the detail is
                // "S_L", then the localized missing-field text, then L again. Each failing field
                // adds one detail object and appends its detail plus ";" to reason.
                if (ObjectUtils.isEmpty(dbData)) {
                    JSONObject resultJson = new JSONObject();
                    detail = detail.concat(ResManager.loadKDString("数据缺失个别必填字段_", "CompletenessInspect_15",
                            "eafc-collect") + value);
                    resultJson.put("result", detail);
                    // The deal depends only on whether dataSource equals the localized
                    // online-receipt label; any other source, null included, gets the _0 variant.
                    if (ResManager.loadKDString("在线接收",
                            "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
                        resultJson.put("deal", InspectDealOperateEnum.JS2_3_1);
                    } else {
                        resultJson.put("deal", InspectDealOperateEnum.JS2_3_0);
                    }
                    details.add(resultJson);
                    access = false;
                    reason = reason.concat(detail).concat(";");
                }
            }
            if (access) {
                return null;
            } else {
                // The title is looked up through getJsItems with the request's dataType; for
                // dataType "2" that map has no js2_3 entry, so the title is null.
                return new InspectResult("js2_3", getJsItems(inspectInfo.getDataType()).get("js2_3"), level, access, reason,
                        details);
            }
        }
    }

    // 元数据必填著录项目检测
    private InspectResult inspectjs24(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if (inspectSchema == null || inspectSchema.isEmpty() || inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        } else {
            int level = inspectSchema.getIntValue("eafc_level");
            boolean access = true;
            String dataSource = inspectInfo.getDataSource();
            // 检测结果详情
            List<JSONObject> details = new ArrayList<>(4);
            // 检测原因
            String reason = "";
            // getInspectField1 maps a message label to one or more names. The first name is always
            // the bill property that is read. The name matched against selectedData is that same
            // name when there is only one, and the second name when there are two or more.
            ArrayListMultimap<String, String> inspectField = InspectCommonConstant.getInspectField1();
            for (String key : inspectField.keySet()) {
                List<String> values = inspectField.get(key);
                String inspectSchemaKey = values.size() == 1 ? values.get(0) : values.get(1);
                // Only fields ticked in selectedData are checked, so a schema without selectedData
                // records no failures and returns null.
                if (inspectSchema.containsKey("selectedData")
                        && inspectSchema.getJSONArray("selectedData").contains(inspectSchemaKey)
                        && baseBill.getDataEntityType().getProperties().containsKey(values.get(0))) {
                    Object dbData = baseBill.get(values.get(0));
                    String detail = dataSource.concat("_");
                    // A value counts as not entered when it is empty, or when it is a Number whose
                    // string form is exactly "0". Integer or Long zero matches, while BigDecimal
                    // 0.00 prints as "0.00" and Double zero as "0.0", so those pass.
                    if (ObjectUtils.isEmpty(dbData) || (dbData instanceof Number && "0".equals(dbData + ""))) {
                        // 已勾选的字段为空
                        detail = detail.concat(key).concat(ResManager.loadKDString(
                                        "未著录", "CompletenessInspect_17",
                                "eafc-collect"));
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("result", detail);
                        if (ResManager.loadKDString("在线接收",
                                "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
                            resultJson.put("deal", InspectDealOperateEnum.JS2_4_1);
                        } else {
                            resultJson.put("deal", InspectDealOperateEnum.JS2_4_0);
                        }
                        details.add(resultJson);
                        access = false;
                        reason = reason.concat(detail).concat(";");
                    }
                }
            }
            if (access) {
                return null;
            } else {
                return new InspectResult("js2_4", getJsItems(inspectInfo.getDataType()).get("js2_4"), level, access, reason,
                        details);
            }
        }
    }

    // 内容数据完整性检测
    private InspectResult inspectjs27(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // Unlike js2_3 and js2_4, this check has no enable flag and runs whenever its code is
        // selected. Level is 1 only when the schema is null or empty; a schema without eafc_level
        // gives 0.
        int level = 1;
        if (inspectSchema != null && !inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        boolean removeSymbol = baseBill.getBoolean("eafc_remove_symbol");
        // true表示通过
        MustInputCheckService mustInputCheckService = new MustInputCheckService();
        // A true result means the required-field check passed; the whole check passes only when
        // that holds and the bill is not marked as removed.
        boolean mustInputFlag = mustInputCheckService.checkMustInput(baseBill);
        String dataSource = inspectInfo.getDataSource();
        if (mustInputFlag && !removeSymbol) {
            return null;
        }
        // 检测结果详情
        List<JSONObject> details = new ArrayList<>(4);
        // 检测原因
        String reason = "";
        // Only the missing-field branch fills reason, so a bill that fails only because it was
        // removed returns an empty reason and carries the removal text in its detail.
        if (!mustInputFlag) {
            reason = dataSource.concat(ResManager.loadKDString("_数据缺失个别必填字段",
                    "CompletenessInspect_18", "eafc-collect"));
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            if (ResManager.loadKDString("在线接收",
                    "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_1);
            } else {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_0);
            }
            details.add(resultJson);
        }
        // A bill that is both missing fields and removed gets two detail objects, one for each
        // cause.
        if (removeSymbol) {
            JSONObject removeResult = new JSONObject();
            // 移除原因
            String removeReason = baseBill.getString("eafc_remove_reason");
            removeResult.put("result", ResManager.loadKDString("移除原因_",
                    "CompletenessInspect_19", "eafc-collect").concat(removeReason));
            if (ResManager.loadKDString("在线接收",
                    "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
                removeResult.put("deal", InspectDealOperateEnum.JS2_7_3);
            } else {
                removeResult.put("deal", InspectDealOperateEnum.JS2_7_2);
            }
            details.add(removeResult);
        }
        // access is passed as false because every path that reaches this line has added at least
        // one detail.
        return new InspectResult("js2_7", getJsItems(inspectInfo.getDataType()).get("js2_7"), level, false, reason,
                details);
    }

    // 附件数据完整性检测
    private InspectResult inspectjs28(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        int level = 1;
        if (inspectSchema != null && !inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        String dataSource = inspectInfo.getDataSource();
        // 获取基础单据的三级门类
        String businessNumber = baseBill.getString("eafc_business.number");
        if (StringUtils.isEmpty(businessNumber)) {
            LOGGER.info("附件数据完整性检测-基础单据的三级门类为空");
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", ResManager.loadKDString(
                    "未找到单据的三级门类，请设置单据的三级门类", "CompletenessInspect_20",
                    "eafc-collect"));
            return new InspectResult("js2_8", getJsItems(inspectInfo.getDataType()).get("js2_8"), level, false, ResManager.loadKDString(
                    "未找到单据的三级门类，请设置单据的三级门类", "CompletenessInspect_20",
                    "eafc-collect"), Collections.singletonList(resultJson));
        }
        // 获取单据分录和附件
        DynamicObject sonObj = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(),
                EafcCollectConstant.getEntityMapByBusNum(businessNumber));

        // reason starts as the no-file message even when files exist. The PZ and DY branches below
        // replace it when no no-file detail was added and append to it otherwise; the FP branch
        // leaves it unchanged.
        String reason = dataSource.concat("_").concat(ResManager.loadKDString(
                "_未上传文件;", "CompletenessInspect_21",
                "eafc-collect"));
        // 检测结果详情
        List<JSONObject> reasonDetails = new ArrayList<>(2);
        // 发票文件不需要上传附件
        boolean noFile = sonObj == null ||
                (!"FP".equals(businessNumber) &&
                        (sonObj.getDynamicObjectCollection("eafc_entryfile") == null ||
                                sonObj.getDynamicObjectCollection("eafc_entryfile").isEmpty()));
        // noFile is true whenever sonObj could not be loaded, FP included. Otherwise only non-FP
        // records whose eafc_entryfile collection is null or empty count as having no files.
        if (noFile) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            if (ResManager.loadKDString("在线接收",
                    "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
                resultJson.put("deal", InspectDealOperateEnum.JS2_8_1);
            } else {
                resultJson.put("deal", InspectDealOperateEnum.JS2_8_0);
            }
            reasonDetails.add(resultJson);
        }

        // A single enum constant serves the PZ, DY and FP branches. Enum constants are single
        // shared instances, so setDealStep changes that constant for every later user, not only
        // for this result.
        InspectDealOperateEnum deal;
        if (ResManager.loadKDString("在线接收",
                "CompletenessInspect_16", "eafc-collect").equals(dataSource)) {
            deal = InspectDealOperateEnum.JS2_8_5;
        } else {
            deal = InspectDealOperateEnum.JS2_8_4;
        }
        // 当基础单据的三级门类是记账凭证时校验其关联文件
        if ("PZ".equals(businessNumber)) {
            // An empty or null text from doInspectSingle counts as a pass. Any other text becomes
            // a failure message, prefixed with the data source and "_" unless the data source is
            // blank.
            String result = new BusinessInspect().doInspectSingle(inspectInfo, baseBill.get("id"));
            if (StringUtil.isNotEmpty(result)) {
                String unrelatedVoucher;
                if (StringUtils.isBlank(dataSource)) {
                    unrelatedVoucher = result;
                } else {
                    unrelatedVoucher = dataSource.concat("_").concat(result);
                }
                if (!reasonDetails.isEmpty()) {
                    reason = reason.concat(";").concat(unrelatedVoucher);
                } else {
                    reason = unrelatedVoucher;
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", unrelatedVoucher);
                // 提取括号内的内容
                int startIndex = result.indexOf('(');
                int endIndex = result.indexOf(')');
                String content = "";
                if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
                    content = result.substring(startIndex + 1, endIndex);
                }
                // 检查条件1
                if (content.contains(ResManager.loadKDString("记账凭证的科目金额跟关联银行回单的金额不匹配；", "CompletenessInspect_33", "eafc-collect"))
                        && !content.equals(ResManager.loadKDString("记账凭证的科目金额跟关联银行回单的金额不匹配；", "CompletenessInspect_33", "eafc-collect"))) {
                    deal.setDealStep(ResManager.loadKDString("1.补充银行回单或关联银行回单 2.关联正确的的银行回单 3.重新识别银行回单 4.检查对应缺失类型文件是否已执行归档 5.如果已归档，可手工关联匹配缺失类型文件",
                            "CompletenessInspect_35", "eafc-collect"));
                    // 检查条件2
                } else if (content.equals(ResManager.loadKDString("记账凭证的科目金额跟关联银行回单的金额不匹配；", "CompletenessInspect_33", "eafc-collect"))) {
                    deal.setDealStep(ResManager.loadKDString("1.补充银行回单或关联银行回单 2.关联正确的的银行回单 3.重新识别银行回单",
                            "CompletenessInspect_34", "eafc-collect"));
                } else if (!content.contains(ResManager.loadKDString("记账凭证的科目金额跟关联银行回单的金额不匹配；", "CompletenessInspect_33", "eafc-collect"))) {
                    deal.setDealStep(ResManager.loadKDString("1.检查对应缺失类型文件是否已执行归档 2.如果已归档，可手工关联匹配缺失类型文件",
                            "CompletenessInspect_22", "eafc-collect"));
                }
                resultJson.put("deal", deal);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseBill.get("id"), result);
            }
        }

        // DY records get the same treatment, except that the message is always prefixed with
        // dataSource and "_" and the advice is always the two archive steps.
        if ("DY".equals(businessNumber)) {
            String result = new BusinessInspect().doBillSingle(inspectInfo, baseBill.get("id"));
            if (StringUtil.isNotEmpty(result)) {
                String unrelatedBill = dataSource.concat("_").concat(result);
                if (!reasonDetails.isEmpty()) {
                    reason = reason.concat(";").concat(unrelatedBill);
                } else {
                    reason = unrelatedBill;
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", unrelatedBill);
                deal.setDealStep(ResManager.loadKDString("1.检查对应缺失类型文件是否已执行归档 2.如果已归档，可手工关联匹配缺失类型文件",
                        "CompletenessInspect_22", "eafc-collect"));
                resultJson.put("deal", deal);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseBill.get("id"), result);
            }
        }

        // 如果基础单据的三级门类是发票时单独判断
        if ("FP".equals(businessNumber)) {
            String result = new BusinessInspect().doInvoiceSingle(inspectInfo, baseBill.get("id"));
            if (StringUtil.isNotEmpty(result)) {
                JSONObject resultJson = new JSONObject();
                String eafcSourceSystem = baseBill.getString("eafc_source_system");
                if (ResManager.loadKDString("手工", "CompletenessInspect_23", "eafc-collect").equals(eafcSourceSystem)) {
                    resultJson.put("result", ResManager.loadKDString(
                            "手工接收_", "CompletenessInspect_24",
                            "eafc-collect") + result);
                } else {
                    resultJson.put("result", ResManager.loadKDString(
                            "在线接收_", "CompletenessInspect_25",
                            "eafc-collect") + result);
                }
                deal.setDealStep(ResManager.loadKDString("1.请检查来源系统是否存在该文件或重新采集",
                        "CompletenessInspect_26", "eafc-collect"));
                resultJson.put("deal", InspectDealOperateEnum.JS2_8_1);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseBill.get("id"), result);
            }
        }
        // Null when no no-file detail was added and every category branch passed.
        if (reasonDetails.isEmpty()) {
            return null;
        } else {
            return new InspectResult("js2_8", getJsItems(inspectInfo.getDataType()).get("js2_8"), level, false, reason,
                    reasonDetails);
        }
    }

    // 件元数据项完整性检测
    private InspectResult inspectgdj34(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // Level defaults as in js2_7, with no enable flag.
        int level = 1;
        if (inspectSchema != null && !inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        // 获取基础单据的三级门类
        String businessNumber = baseBill.getString("eafc_business.number");
        if (StringUtils.isEmpty(businessNumber)) {
            LOGGER.info("归档件-完整性检测-基础单据的三级门类为空");
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", ResManager.loadKDString(
                    "未找到单据的三级门类，请设置单据的三级门类", "CompletenessInspect_20",
                    "eafc-collect"));
            // This title comes from getJsItems(dataType), which holds gdj3_4 only for dataType
            // "2"; the later return reads INSPECT_ITEMS directly.
            return new InspectResult("gdj3_4", getJsItems(inspectInfo.getDataType()).get("gdj3_4"), level, false, ResManager.loadKDString(
                    "未找到单据的三级门类，请设置单据的三级门类", "CompletenessInspect_20",
                    "eafc-collect"), Collections.singletonList(resultJson));
        }
        // 获取单据分录和附件
        DynamicObject sonObj = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(),
                EafcCollectConstant.getEntityMap().get(businessNumber));

        List<JSONObject> reasonDetails = new ArrayList<>(4);
        // Only PZ and DY records with a loadable sonObj are checked; every other record falls
        // through to the null at the end.
        if (sonObj != null && ("PZ".equals(businessNumber) || "DY".equals(businessNumber))) {
            String reason = "";
            // 记账凭证 单据单独判断是否有文件
            DynamicObjectCollection fileCollection = sonObj.getDynamicObjectCollection("eafc_entryfile");
            // CollectionUtils.isEmpty treats a null collection as empty, so a missing file entry
            // counts as no files.
            if (CollectionUtils.isEmpty(fileCollection)) {
                reason = ResManager.loadKDString("未上传文件；",
                        "CompletenessInspect_27", "eafc-collect");
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", reason);
                resultJson.put("deal", InspectDealOperateEnum.GDJ3_4_0);
                reasonDetails.add(resultJson);
            }
            // GDJ3_4_1 is used as it is, without setDealStep, for both the PZ and the DY findings.
            InspectDealOperateEnum deal = InspectDealOperateEnum.GDJ3_4_1;
            if ("PZ".equals(businessNumber)) {
                String result = new BusinessInspect().doInspectSingle(baseBill.get("id"));
                if (StringUtil.isNotEmpty(result)) {
                    // Messages are joined with no separator, so the no-file text and the check
                    // text run together in reason.
                    if (!reasonDetails.isEmpty()) {
                        reason = reason.concat(result);
                    } else {
                        reason = result;
                    }
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", result);
                    resultJson.put("deal", deal);
                    reasonDetails.add(resultJson);
                    LOGGER.info("{}凭证完整性校验完成，{}", baseBill.get("id"), result);
                }
            }

            if ("DY".equals(businessNumber)) {
                String result = new BusinessInspect().doInspectSingleBill(baseBill.get("id"));
                if (StringUtil.isNotEmpty(result)) {
                    if (!reasonDetails.isEmpty()) {
                        reason = reason.concat(result);
                    } else {
                        reason = result;
                    }
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", result);
                    resultJson.put("deal", deal);
                    reasonDetails.add(resultJson);
                    LOGGER.info("{}单据完整性校验完成，{}", baseBill.get("id"), result);
                }
            }
            if (reasonDetails.isEmpty()) {
                return null;
            } else {
                return new InspectResult("gdj3_4", INSPECT_ITEMS.get("gdj3_4"), level, false, reason,
                        reasonDetails);
            }
        }
        return null;
    }

    // 完整性检测
    private InspectResult inspectgd211(JSONObject inspectSchema, DynamicObject volumeObj, InspectInfo inspectInfo) {
        // Same enable rule as js2_3: absent eafc_enable means enabled, and a null or empty schema
        // means skipped.
        if (inspectSchema == null || inspectSchema.isEmpty()
                || inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        } else {
            int level = inspectSchema.getIntValue("eafc_level");
            // A missing or zero eafc_level becomes 2 here, while js2_3 and js2_4 keep 0.
            if (level == 0) {
                level = 2;
            }
            // 是否是记账凭证的案卷（只检测记账凭证的案卷）
            if (!"PZ".equals(volumeObj.getString("eafc_eafc_basedatafield.number"))) {
                return null;
            }
            IVoucherVolumeBoxService voucherVolumeBoxServiceImpl = new VoucherVolumeBoxServiceImpl();
            // 返回的结果集，其中错误原因的key为errStr
            JSONObject checkResult = new JSONObject();
            // 检测方式由eafc_item决定：1只检测当前案卷，2检测指定的全部案卷
            int item = inspectSchema.getIntValue("eafc_item");
            // eafc_item 1 checks this volume only. 2 checks the volumes listed in inspectInfo's
            // volume ids, or only this one when there are none. Any other value, including 0 for a
            // missing key, leaves checkResult empty, and the method returns null.
            if (item == 1) {
                checkResult = voucherVolumeBoxServiceImpl.checkBrokenNumber(new DynamicObject[]{volumeObj}, null);
            } else if (item == 2) {
                DynamicObject[] volumeObjs = new DynamicObject[]{volumeObj};
                if (inspectInfo != null && inspectInfo.getVolumeIds() != null) {
                    // 构建 QFilter 对象，指定过滤条件
                    QFilter filterVolume = new QFilter("id", "in", inspectInfo.getVolumeIds());
                    // The loaded volumes replace the current one, so the current volume is
                    // included only if its id is among getVolumeIds.
                    volumeObjs = BusinessDataServiceHelper.load("eafc_volume"
                            , EafcUtil.getAllFieldSql("eafc_volume"), filterVolume.toArray());
                }
                checkResult = voucherVolumeBoxServiceImpl.checkBrokenNumber1(volumeObjs, null);
            }
            if (checkResult == null || checkResult.isEmpty()) {
                return null;
            }
            // 获取错误原因
            String errContent = checkResult.getString("errStr");
            if (StringUtils.isEmpty(errContent)) {
                return null;
            }
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", errContent);
            // 处理办法直接是问题修复
            resultJson.put("deal", InspectDealOperateEnum.GD2_11_0);
            String inspectIds = inspectInfo != null ? inspectInfo.getInspectIds() : null;
            // gd2_11 reaches this method only from a getJdItems map, so rebuilding the map from
            // the same inspect ids always contains gd2_11 and yields its title.
            return new InspectResult("gd2_11", getJdItems(inspectIds).get("gd2_11"), level, false, "",
                    Collections.singletonList(resultJson));
        }
    }

    /**
     * 归档-元数据项完整性检测
     */
    private InspectResult inspectgd34(JSONObject inspectSchema, DynamicObject volumeObj, InspectInfo inspectInfo) {
        // Same level default as js2_7, and no enable flag, so a selected gd3_4 always runs for PZ
        // volumes.
        int level = 1;
        if (inspectSchema != null && !inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        // 是否是记账凭证的案卷
        if (!"PZ".equals(volumeObj.getString("eafc_eafc_basedatafield.number"))) {
            return null;
        }
        // Loads every base bill linked to this volume through eafc_volume_relationid; all of them
        // are held in memory before batching starts.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill"), new QFilter("eafc_volume_relationid", "=", volumeObj.getPkValue()).toArray()
        );
        // 分批检测案卷下的文件
        int totalFailNum = batchProcessGd34(baseBills, volumeObj);
        if (totalFailNum == 0) {
            return null;
        }
        JSONObject resultJson = new JSONObject();
        // %s renders the failure count into the localized message, for example 3 failed files give
        // a message containing 3. The result has an empty reason and a single detail.
        resultJson.put("result", String.format(ResManager.loadKDString("存在%s份凭证关联异常",
                "CompletenessInspect_29", "eafc-collect"), totalFailNum));
        resultJson.put("deal", InspectDealOperateEnum.GD3_4_0);
        // gd3_4 is not in the default getJdItems map, so it only reaches here from non-empty
        // inspect ids, and rebuilding that same map finds its title.
        return new InspectResult("gd3_4", getJdItems(inspectInfo.getInspectIds()).get("gd3_4"), level, false, "",
                Collections.singletonList(resultJson));
    }

    /**
     * 分批处理归档元数据项完整性inspectgd34规则
     */
    private int batchProcessGd34(DynamicObject[] baseBills, DynamicObject volumeObj) {
        // Returns how many files did not pass their own inspection; a null or empty array returns
        // 0 without using the pool.
        if (baseBills == null || baseBills.length == 0) {
            return 0;
        }
        List<DynamicObject> baseBillList = Arrays.asList(baseBills);
        JSONObject param = new JSONObject();
        // dataType "2" is the value that getJsItems maps to gdj3_4 alone; this object is the
        // common base, and processBatchGd34 adds dataSource for each file.
        param.put("dataType", "2");
        // 读取批量大小配置，提供默认值
        int batchSize = Integer.parseInt(ConfigHelper.getValueIfEmpty("inspectgd34_batch_size", "500"));
        LOGGER.info("inspectgd34 数据总数={}，批次大小={}", baseBillList.size(), batchSize);
        // 分批处理，创建子列表的时候用了 new ArrayList<>，创建了新的列表副本
        List<List<DynamicObject>> batches = new ArrayList<>();
        // 确保批次大小至少为1（避免死循环）
        int safeBatchSize = Math.max(batchSize, 1);
        // Worked example: 1203 files at size 500 give ranges [0,500), [500,1000) and [1000,1203),
        // so three batches of 500, 500 and 203. A configured size of 0 or less becomes 1.
        for (int i = 0; i < baseBillList.size(); i += safeBatchSize) {
            int end = Math.min(i + safeBatchSize, baseBillList.size());
            batches.add(new ArrayList<>(baseBillList.subList(i, end)));
        }
        // 每个批次异步提交到线程池处理
        List<CompletableFuture<Integer>> futures = batches.stream()
                .map(batch -> {
                    // Each batch runs on the static inspectgd34 pool, whose thread count was read
                    // once from inspectgd34_threads (default 5) when the class was loaded.
                    return CompletableFuture.supplyAsync(() -> {
                        LOGGER.info("inspectgd34 开始处理批次，长度={}", batch.size());
                        return processBatchGd34(batch, param, volumeObj);
                    }, INSPECT_GD34_EXECUTOR_SERVICE);
                })
                .collect(Collectors.toList());
        // 使用CompletableFuture.allOf等待所有批次完成，并设置总超时时间
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // 设置总超时时间（24小时）
        try {
            // The wait is bounded at 24 hours. An interrupt, a failed batch or the timeout is only
            // logged, and summing still goes ahead; the interrupt flag is set again so callers can
            // still see it.
            allOf.get(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            LOGGER.error("等待所有批次完成时被中断", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOGGER.error("处理批次时发生异常", e);
        } catch (TimeoutException e) {
            LOGGER.error("总处理时间超时", e);
        }
        // 汇总结果
        int totalFailNum = futures.stream()
                .mapToInt(future -> {
                    try {
                        // A batch whose future ended with an exception adds 0, so the total counts
                        // failures only from batches that completed normally.
                        return future.get();
                    } catch (Exception e) {
                        LOGGER.error("获取批次结果失败", e);
                        return 0;
                    }
                })
                .sum();
        return totalFailNum;
    }

    /**
     * 处理单个批次的数据
     */
    private int processBatchGd34(List<DynamicObject> batch, JSONObject commonParam, DynamicObject volumeObj) {
        // Each file's exception is caught and logged, so one bad file does not stop the rest of
        // the batch, and that file is not counted as a failure.
        int batchFailNum = 0;
        for (DynamicObject baseBill : batch) {
            JSONObject batchParam = new JSONObject(commonParam);
            // dataSource is "2" when eafc_source_system equals the localized manual label, and "1"
            // for anything else, null included.
            if (ResManager.loadKDString("手工", "CompletenessInspect_23",
                    "eafc-collect").equals(baseBill.getString("eafc_source_system"))) {
                batchParam.put("dataSource", "2");
            } else {
                batchParam.put("dataSource", "1");
            }
            try {
                JSONObject result = AbstractFourInspect.startHandleInspect(baseBill, batchParam);
                // Only inspectResult and batchNo are read from the returned object. A null
                // inspectResult or the localized pass text is not counted; any other text counts
                // as one failure.
                String inspectResult = result.getString("inspectResult");
                // 检测结果不为空且不是“检测通过”时计为失败
                if (inspectResult != null && !ResManager.loadKDString(
                        "检测通过", "CompletenessInspect_28", "eafc-collect").equals(inspectResult)) {
                    LOGGER.info("案卷下的文件检测不通过，案卷={}，文件={}, 批次号={}",
                            volumeObj.getLong("id"), baseBill.getLong("id"), result.getString("batchNo"));
                    batchFailNum++;
                }
            } catch (Exception e) {
                LOGGER.error("处理文件检测时发生异常，案卷={}，文件={}",
                        volumeObj.getLong("id"), baseBill.getLong("id"), e);
            }
        }
        return batchFailNum;
    }

}
