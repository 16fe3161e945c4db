/*
 * Builds a fixed-asset card bill from the transfer record's base64-serialized XML map. The shared
 * fields are set first, and then each card field is copied from the map by its key. The encryption
 * type and storage period are taken from the transfer record itself, not from the XML.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 跨境互通-AWS转档信息解析服务-固定资产卡片
 */
public class AssetscardAnalysisService extends AbstractAnalysisService {

    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) {
        String base64Data = file.getString("fpy_data_tag");
        // An empty data tag makes this method return null instead of a bill.
        if (StringUtil.isNotEmpty(base64Data)) {

            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);

            DynamicObject assetscard = BusinessDataServiceHelper.newDynamicObject("eafc_assetscard");
            setCommonField(assetscard, map);

            // The unique id is the AWS business-type code with the XML `ID` appended. The base
            // class checks this value for duplicates.
            assetscard.set("eafc_uniqueid", getBusinessType() + MapPathQuery.getValueByPath(dataXmlMap, "ID"));           // 唯一编码（业务类型 + XML数据里的ID）
            // The same `期属` value fills both period fields, formatted separately by the two
            // `PeriodUtils` methods.
            assetscard.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "期属")));      // 期间
            assetscard.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "期属"))); // 期间(新)
            assetscard.set("eafc_archivenum", MapPathQuery.getValueByPath(dataXmlMap, "档案号"));                          // 档案号
            assetscard.set("eafc_assetscard_code", MapPathQuery.getValueByPath(dataXmlMap, "资产编码"));                  // 资产编码
            assetscard.set("eafc_assetscard_name", MapPathQuery.getValueByPath(dataXmlMap, "资产名称"));                  // 资产名称
            assetscard.set("eafc_assetscard_category", MapPathQuery.getValueByPath(dataXmlMap, "资产类别"));              // 资产类别
            assetscard.set("eafc_user_department", MapPathQuery.getValueByPath(dataXmlMap, "使用部门"));                  // 使用部门
            // The start-of-use date is parsed into `createtime`.
            assetscard.set("createtime", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "开始使用时间")));    // 开始使用时间
            assetscard.set("eafc_depreciation_method", MapPathQuery.getValueByPath(dataXmlMap, "折旧方式"));               // 折旧方式
            // The original value is stored as the raw text from the map, without numeric
            // conversion.
            assetscard.set("eafc_original_value", MapPathQuery.getValueByPath(dataXmlMap, "原值"));                        // 原值
            assetscard.set("eafc_voucherorgname", MapPathQuery.getValueByPath(dataXmlMap, "核算单位名称"));                // 核算单位名称
            assetscard.set("eafc_voucherorgnumber", MapPathQuery.getValueByPath(dataXmlMap, "核算单位代码"));               // 核算单位代码
            // Holds the currency row found by code or name, or null when the input is blank.
            assetscard.set("eafc_currency", getCurrency(MapPathQuery.getValueByPath(dataXmlMap, "币种")));                 // 币种
            assetscard.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "归档人"));                            // 归档人
            assetscard.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "归档时间"))); // 归档时间
            // These map the record's classification and retention labels to codes, and they give
            // "" for labels they do not recognise.
            assetscard.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));                        // 加密类型
            assetscard.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));                  // 保存期限
            return assetscard;
        }
        return null;
    }

    @Override
    protected String getBusinessType() {
        // This code selects both the enum entry and the prefix of the unique id.
        return AWSTransferBusinessTypeEnum.ASSETSCARD.getAwsBusinessType();
    }
}
