/*
 * Runs the data-security group of archive inspection items and returns only the results that carry
 * detail entries. doInspect skips data type "2" and every inspect link except 1, parses the JSON
 * inspection schema, and looks up each item's own block in it by the item key from getJsItems. Of
 * the nine items, only the js4_2 branch calls a check. inspectJs42 reads the enable, level and
 * selectedData settings from that block and builds an InspectResult whose single detail names a
 * deal operation. Each non-null result then goes through the inherited manualFilter before the
 * detail check decides whether it is kept.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据体检/数据安全类
 */
public class SafetyInspect extends AbstractFourInspect {

    private static final Log LOGGER = LogFactory.getLog(SafetyInspect.class);

    /**
     * Builds a new map on each call, keyed by item code, with each value a localized label loaded
     * from the eafc-collect resources under the ids SafetyInspect_0 to SafetyInspect_8;
     * inspectJs42 reuses it to label its result.
     */
    private static Map<String, String> getJsItems() {

        // 数据安全子项
        Map<String,String> jsItems = new HashMap<>(9);

        jsItems.put("js4_1",ResManager.loadKDString("系统环境中是否安装杀毒软件检测","SafetyInspect_0","eafc-collect"));
        jsItems.put("js4_2",ResManager.loadKDString("病毒感染检测","SafetyInspect_1","eafc-collect"));
        jsItems.put("js4_3",ResManager.loadKDString("载体中多余文件检测","SafetyInspect_2","eafc-collect"));
        jsItems.put("js4_4",ResManager.loadKDString("载体读取速度检测","SafetyInspect_3","eafc-collect"));
        jsItems.put("js4_5",ResManager.loadKDString("载体外观检测","SafetyInspect_4","eafc-collect"));
        jsItems.put("js4_6",ResManager.loadKDString("光盘合格性检测","SafetyInspect_5","eafc-collect"));
        jsItems.put("js4_7",ResManager.loadKDString("操作过程安全性检测","SafetyInspect_6","eafc-collect"));
        jsItems.put("js4_8",ResManager.loadKDString("软件系统安全漏洞检测","SafetyInspect_7","eafc-collect"));
        jsItems.put("js4_9",ResManager.loadKDString("载体保管环境安全性检测","SafetyInspect_8","eafc-collect"));

        return jsItems;
    }

    @Override
    public JSONArray doInspect(InspectInfo inspectInfo,DynamicObject baseBill) {

        // 获取要检测的数据
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        JSONArray inspectArray = new JSONArray();

        // 数据类型为2时不检测
        if(StringUtils.isNotEmpty(inspectInfo.getDataType())&&"2".equals(inspectInfo.getDataType())) {
            // Returns an empty array, so callers get no results rather than null.
            return inspectArray;
        }

        JSONObject inspectSchema = new JSONObject();
        JSONArray inspectResultArray = new JSONArray();
        // When the schema string is blank, the empty object stays in place, so every per-item
        // lookup below yields null and inspectJs42 returns null.
        if(StringUtil.isNotBlank(inspectSchemaStr)) {
            inspectSchema = JSON.parseObject(inspectSchemaStr);
        }

        // 判断检测环节信息 根据环节获取检测项
        Integer inspectLink = inspectInfo.getInspectLink();

        // 初始化项map
        Map<String,String> inspectLinkItems = new HashMap<>(9);

        // 进入不同的环节 组装检测项
        switch (inspectLink) {
            case 1:
                // Any other link value returns an empty array at the default branch, so this map
                // is the only source of items.
                inspectLinkItems = getJsItems();
                break;
            default:
                return inspectArray;
        }

        //检测项目根据检测项map,从检测数据中找到相关数据 执行检测
        for(Map.Entry<String, String> itemsEntry:inspectLinkItems.entrySet()) {

            // The map is a HashMap, so items are visited in hash order, not in js4_1 to js4_9
            // order, and the output array follows that order.
            if(StringUtil.isEmpty(itemsEntry)) {
                continue;
            }

            String itemKey = itemsEntry.getKey();
            JSONObject schemaDetail = new JSONObject();

            if(inspectSchema != null) {
                // getJSONObject gives null for an absent key; inspectJs42 treats that as having no
                // schema and skips the item.
                schemaDetail = inspectSchema.getJSONObject(itemKey);
            }

            InspectResult inspectResult = null;

            if("js4_1".equals(itemKey)) {
                // 系统环境中是否安装杀毒软件检测 人工
            }else if("js4_2".equals(itemKey)) {
                // 病毒感染检测
                inspectResult = inspectJs42(schemaDetail,baseBill,inspectInfo);
            }else if("js4_3".equals(itemKey)) {
                // 载体中多余文件检测
            }else if("js4_4".equals(itemKey)) {
                // 载体读取速度检测
            }else if("js4_5".equals(itemKey)) {
                // 载体外观检测  人工
            }else if("js4_6".equals(itemKey)) {
                // 光盘合格性检测
            }else if("js4_7".equals(itemKey)) {
                // 操作过程安全性检测
            }else if("js4_8".equals(itemKey)) {
                // 软件系统安全漏洞检测
            }else if("js4_9".equals(itemKey)) {
                // 载体保管环境安全性检测  人工
            }

            // The filter runs before the emptiness test, so that test sees the detail list as it
            // stands after filtering.
            if(inspectResult != null) {
                //人工过滤
                manualFilter(baseBill,inspectResult);
                if(inspectResult.getDetail() != null&&!inspectResult.getDetail().isEmpty()){
                    inspectResultArray.add(inspectResult);
                }
            }
        }

        return inspectResultArray;
    }

    /**
     * 病毒感染检测
     */
    private InspectResult inspectJs42(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // 1、若没有检测方案，不检测
        if(inspectSchema == null || inspectSchema.isEmpty()) {
            return  null;
        }

        // 2、关闭检测，不检测
        if( inspectSchema.containsKey("eafc_enable") && !inspectSchema.getBoolean("eafc_enable")) {
            // Only an explicit false disables the item; a missing eafc_enable key leaves it
            // enabled.
            return null;
        }

        // 检测项开启，如有配置检测方案时，一定有检测到信息
        String resultDesc;
        // 记录处理方式
        String detailResult;

        // 问题级别
        int level = inspectSchema.getIntValue("eafc_level");

        // 检测项是否选中
        Boolean isChecked = false;
        // The item runs only if selectedData lists the string "eafc_virus"; without that key
        // isChecked stays false. For example, {"eafc_level":2,"selectedData":["eafc_virus"]}
        // passes with level 2, and eafc_level defaults to 0 when absent.
        if(inspectSchema.containsKey("selectedData")) {
            JSONArray checkedArray = inspectSchema.getJSONArray("selectedData");
            isChecked = checkedArray.contains("eafc_virus");
        }
        // 设定的值
        int danger = inspectSchema.getIntValue("eafc_virus");

        // 3、是否检测
        if(!isChecked) {
            return null;
        }

        // 4、接收环节：判断病毒感染
        String dataSource = inspectInfo.getDataSource();
        boolean result = false;
        // The description starts with the data source text, so a null source gives the text "null"
        // at its start.
        resultDesc = dataSource + ResManager.loadKDString("_人工初始检测未安装杀毒软件","SafetyInspect_9","eafc-collect");
        JSONObject resultJson = new JSONObject();
        resultJson.put("result",resultDesc);
        // If the data source equals the localized online-receive label, the code is JS4_2_1; any
        // other value, null included, gives JS4_2_0.
        detailResult = ResManager.loadKDString("在线接收","SafetyInspect_10","eafc-collect").equals(dataSource)?"JS4_2_1":"JS4_2_0";
        resultJson.put("deal",ResManager.loadKDString("在线接收","SafetyInspect_10","eafc-collect").equals(dataSource)?InspectDealOperateEnum.JS4_2_1:InspectDealOperateEnum.JS4_2_0);
        List<JSONObject> details = new ArrayList<>(4);
        details.add(resultJson);
        // The pass flag is false and the detail list holds the one entry built above, so the
        // caller's non-empty detail check keeps the result unless the filter empties it.
        return  new InspectResult("js4_2",getJsItems().get("js4_2"),level, result, resultDesc , details);

    }

}
