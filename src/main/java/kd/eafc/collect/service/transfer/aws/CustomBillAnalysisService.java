/*
 * Builds a bill of a configured form from one transferred AWS file. It is driven by a mapping
 * table passed in requestParam under cusRelaListMap and keyed by the file's fpy_cusbilltypecode.
 * The first mapping row of the matching list decides which form to create. Every row that has an
 * AWS field path then copies one value from the decoded data map into the bill field it names,
 * converting it by the configured field type. Fixed fields such as business, register, time,
 * encryption and storage period are set before the mapped ones, so a mapping that names one of
 * them overwrites it.
 */
package kd.eafc.collect.service.transfer.aws;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.constant.collect.FpyAwsTransferCusrelaConstant;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 分析aws自定义单据结果
 */
public class CustomBillAnalysisService extends AbstractAnalysisService {

    private static final Log LOGGER = LogFactory.getLog(CustomBillAnalysisService.class);

    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> requestParam) {
        String base64Data = file.getString("fpy_data_tag");
        if (StringUtil.isNotEmpty(base64Data)) {
            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
            Object cusRelaListMapObj = requestParam.get("cusRelaListMap");
            // If the mapping table is absent, or has no entry for this file's bill type code, the
            // case is logged at info level and null is returned, so no bill is built.
            if (StringUtil.isEmpty(cusRelaListMapObj)) {
                LOGGER.info("未配置AWS档案移交自定义单据映射表");
                return null;
            }
            Map<String, List<DynamicObject>> cusRelaListMap = (Map<String, List<DynamicObject>>) cusRelaListMapObj;
            if (!cusRelaListMap.containsKey(file.getString("fpy_cusbilltypecode"))) {
                LOGGER.info("未配置AWS档案移交自定义单据映射表,自定义单据:{}", file.getString("fpy_cusbilltypecode"));
                return null;
            }
            long businessTypeId = file.getLong("fpy_businesstype");
            String billTypeCode = file.getString("fpy_cusbilltypecode");
            List<DynamicObject> cusRelaList = cusRelaListMap.get(billTypeCode);
            // Every row in the list is treated as sharing the form id read from the first row. The
            // list must hold at least one row.
            String formId = cusRelaList.get(0).getString("fpy_businesstype.eafc_billid");
            DynamicObject cusBill = BusinessDataServiceHelper.newDynamicObject(formId);
            setCommonField(cusBill, requestParam);
            cusBill.set("eafc_business", businessTypeId);
            // Unlike the fixed-type services, the unique id here is prefixed with the custom bill
            // type code rather than getBusinessType.
            cusBill.set("eafc_uniqueid", billTypeCode + MapPathQuery.getValueByPath(dataXmlMap, "ID"));
            cusBill.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "fcreater"));
            cusBill.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "fcreate_time")));
            cusBill.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));
            cusBill.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));
            for (DynamicObject cusRela : cusRelaList) {
                // Rows without an AWS field path are skipped, leaving their target field
                // untouched.
                if (StringUtil.isNotBlank(cusRela.getString("fpy_entryentity.fpy_awsfield"))) {
                    String filed = cusRela.getString("fpy_entryentity.fpy_xhfield");
                    String fieldType = cusRela.getString("fpy_entryentity.fpy_xhfieldtype");
                    String fieldValue = MapPathQuery.getValueByPath(dataXmlMap, cusRela.getString("fpy_entryentity.fpy_awsfield"));
                    if (FpyAwsTransferCusrelaConstant.FpyXhfieldtype.VAR_date.getValue().equals(fieldType)) {
                        cusBill.set(filed, DateUtils.parseDate(fieldValue));
                    } else if (FpyAwsTransferCusrelaConstant.FpyXhfieldtype.VAR_decimal.getValue().equals(fieldType)) {
                        if (StringUtil.isNotEmpty(fieldValue)) {
                            try {
                                // DecimalFormat uses the default locale's symbols, so with comma
                                // grouping "1,234.50" parses to 1234.5 and is stored as a double.
                                // A ParseException is only logged, and the field keeps whatever
                                // value it already had.
                                cusBill.set(filed, new DecimalFormat().parse(fieldValue).doubleValue());
                            } catch (ParseException e) {
                                LOGGER.error("DecimalFormat().parse error," + filed + ":" + fieldValue, e);
                            }
                        } else {
                            // An empty decimal value is stored as zero rather than left empty.
                            cusBill.set(filed, new BigDecimal(0));
                        }
                    } else {
                        // Any other field type is stored as the raw looked-up string.
                        cusBill.set(filed, fieldValue);
                    }
                }
            }
            return cusBill;
        }
        return null;
    }

    @Override
    protected String getBusinessType() {
        return AWSTransferBusinessTypeEnum.CUSTOMBILL.getAwsBusinessType();
    }
}
