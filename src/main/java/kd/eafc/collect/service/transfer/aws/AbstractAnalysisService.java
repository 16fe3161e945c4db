/*
 * Turns one AWS transfer record into an archive bill and reports the outcome on that record.
 * `analysis` runs a fixed sequence. The subclass's `doAnalysis` builds the bill from the record's
 * serialized XML map. The bill is then rejected if its unique id is taken, gets its attachment
 * rows from `insertAppend`, and is saved under the form id from the business-type enum. After that
 * the `doAfterAnalysis` hook runs, the record's status is set, and a receive-log entry is written.
 * Any exception along the way is caught and written onto the record's status and description
 * instead of being thrown. The protected helpers set shared bill fields and map source text to the
 * codes the bill fields take.
 */
package kd.eafc.collect.service.transfer.aws;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordBilLogConstant;
import kd.eafc.common.constant.collect.FpyAwsTransferDirConstant;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 跨境互通-AWS文件解析服务
 */
public abstract class AbstractAnalysisService implements AnalysisService {

    private static final Log LOGGER = LogFactory.getLog(AbstractAnalysisService.class);

    /**
     * The transfer record is changed only in memory and returned in both the success and failure
     * cases; this method never saves it, and it never throws.
     */
    @Override
    public DynamicObject analysis(DynamicObject file, Map<String, Object> map) {
        // Declared outside the try so the catch block can still write a failure log when the bill
        // was built but a later step failed.
        DynamicObject billObj = null;
        try {
            billObj = doAnalysis(file, map);

            // 校验ID是否重复
            if (StringUtil.isNotBlank(billObj.getString("eafc_uniqueid")) && QueryServiceHelper.exists("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_uniqueid", "=", billObj.getString("eafc_uniqueid")), new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue())})) {
                // Reached only when the id is non-blank and a base bill with the same id exists in
                // any data status other than VAR_9. Throwing here lands in the catch below, so
                // nothing is saved and the record is marked failed.
                throw new Exception("唯一ID重复:" + billObj.getString("eafc_uniqueid"));
            }
            // 解析附件信息
            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(file.getString("fpy_data_tag"));
            // The attachment rows are added before the save, so a missing or absent main file
            // stops the bill from being saved at all. The XML path for the attachment list comes
            // from the business-type enum.
            insertAppend(billObj, MapPathQuery.getListByPath(dataXmlMap, getBusinessTypeEnum().getXmlFilePath()), map);

            OperationResult result = SaveServiceHelper.saveOperate(getBusinessTypeEnum().getFormId(), new DynamicObject[]{ billObj }, OperateOption.create());
            // On failure, the validation messages are both logged and carried in the exception
            // text, which ends up in `fpy_desc`.
            if (!result.isSuccess()) {
                LOGGER.info("保存{}失败:{}", getBusinessTypeEnum().getBusinessTypeName(), getErrorInfo(result));
                throw new Exception("保存失败:" + getErrorInfo(result));
            }

            // 其他后续操作
            doAfterAnalysis(file, map, result.getSuccessPkIds().get(0));

            // 更新中间表状态
            file.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_B.getValue());

            // 保存归档日志
            saveFileLog(billObj, map, "");
        } catch (Exception e) {
            // The failure path sets status VAR_C and a description built from the type name and
            // the exception message. The log entry is written only if `doAnalysis` returned, and
            // because its description is non-blank it records status VAR_3.
            LOGGER.error("保存{}失败", getBusinessTypeEnum().getBusinessTypeName(), e);
            file.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_C.getValue());
            file.set("fpy_desc", "保存" + getBusinessTypeEnum().getBusinessTypeName() +  "失败:" + e.getMessage());
            if (null != billObj) {
                // 保存归档日志
                saveFileLog(billObj, map, e.getMessage());
            }
        }
        return file;
    }

    /**
     * 获取业务类型
     */
    @Override
    public AWSTransferBusinessTypeEnum getBusinessTypeEnum() {
        // Resolves the enum from the subclass's AWS business-type code. Every other enum-driven
        // value (form id, XML path, type name) depends on this lookup.
        return AWSTransferBusinessTypeEnum.getByAWSBusinessType(getBusinessType());
    }

    /**
     * 解析
     */
    protected abstract DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) throws Exception;

    /**
     * 解析后操作
     */
    protected void doAfterAnalysis(DynamicObject file, Map<String, Object> map, Object billId) {
        // 空方法
    }

    /**
     * 获取AWS的业务类型
     */
    protected abstract String getBusinessType();

    /**
     * 保存附件信息
     */
    protected void insertAppend(DynamicObject billObj, List<Map<String, Object>> appendXmlList, Map<String, Object> map) throws Exception{
        // An empty attachment list fails with the same "missing main file" message as a list that
        // has no main-file entry.
        if (appendXmlList.size() == 0) {
            throw new Exception("缺少主文件");
        }

        // Requires at least one entry whose type is "主文件" or "1". The Chinese-keyed field is read
        // first, and `ffile_type` is used when it is blank. Only after this check does every
        // entry, main or not, get its own row.
        if (appendXmlList.stream().filter(appendXml -> Arrays.asList("主文件", "1").contains(StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(appendXml, "文件类型"), MapPathQuery.getValueByPath(appendXml, "ffile_type")))).findFirst().isPresent()) {
            // New rows are appended to the bill's existing `eafc_entryfile` collection and typed
            // from it, so rows that `doAnalysis` already added are kept.
            DynamicObjectCollection billAppends = billObj.getDynamicObjectCollection("eafc_entryfile");
            DynamicObjectType appendObjectType = billAppends.getDynamicObjectType();

            // 附件
            for (Map<String, Object> appendXml : appendXmlList) {
                DynamicObject billAppend = new DynamicObject(appendObjectType);
                billAppend.set("eafc_filename", StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(appendXml, "文件名称"), MapPathQuery.getValueByPath(appendXml, "ffile_name")));
                // The type is normalised to two codes: "1" for a main file and "2" for any other
                // value, including blank.
                String fileType = Arrays.asList("主文件", "1").contains(StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(appendXml, "文件类型"), MapPathQuery.getValueByPath(appendXml, "ffile_type"))) ? "1" : "2";
                // Doubled slashes are collapsed in a single non-overlapping pass. For example,
                // "a//b.pdf" becomes "a/b.pdf", but "a///b.pdf" becomes "a//b.pdf".
                String fileUrl = StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(appendXml, "文件路径"), MapPathQuery.getValueByPath(appendXml, "ffile_url")).replace("//", "/");

                // 根据批次号和压缩包内文件路径查中间表获取文件路径
                DynamicObject fileObj = QueryServiceHelper.queryOne("fpy_aws_transfer_file", "fpy_filepath",
                        new QFilter[] {new QFilter("fpy_batchnum", "=", map.get("batchNum")),
                                new QFilter("fpy_zipfilepath", "=", fileUrl)});
                // When the transfer-file table has a row for this batch number and in-zip path,
                // its stored path is used. Otherwise the in-zip path gets a leading slash, so
                // "dir/x.pdf" becomes "/dir/x.pdf".
                if (null != fileObj) {
                    fileUrl = fileObj.getString("fpy_filepath");
                } else {
                    fileUrl = "/" + fileUrl;
                }

                // 检查主文件是否存在
                if ("1".equals(fileType) && !FileServiceFactory.getAttachmentFileService().exists(fileUrl)) {
                    throw new Exception("主文件不存在:" + fileUrl);
                }
                billAppend.set("eafc_fileurl", fileUrl);
                billAppend.set("eafc_filetype", fileType);
                billAppend.set("eafc_filehash", StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(appendXml, "文件MD5"), MapPathQuery.getValueByPath(appendXml, "fchain_hash")));
                billAppends.add(billAppend);
            }
        } else {
            throw new Exception("缺少主文件");
        }
    }

    /**
     * 保存归档日志
     */
    protected void saveFileLog(DynamicObject billObj, Map<String, Object> map, String desc) {
        // The status is VAR_2 when `desc` is blank and VAR_3 otherwise. The bill's check result is
        // copied only on success and left empty on failure.
        DynamicObject fileLog = BusinessDataServiceHelper.newDynamicObject("eafc_file_receive_dir");
        fileLog.set("warehousingstatus", StringUtil.isBlank(desc) ? EafcArcRecordBilLogConstant.Status.VAR_2.getValue() : EafcArcRecordBilLogConstant.Status.VAR_3.getValue());       // 入库状态
        fileLog.set("fileid", billObj.getString("eafc_uniqueid"));      // 归档条目ID（唯一ID）
        fileLog.set("filetitle", billObj.getString("eafc_file_sign"));  // 标题（文件号，电子凭证原始号）
        fileLog.set("fileno", billObj.getString("eafc_file_code"));     // 文件编号
        // The year is formatted as four digits from the bill's `eafc_arc_year` date.
        fileLog.set("year", DateUtils.format(billObj.getDate("eafc_arc_year"), "yyyy"));      // 年度
        fileLog.set("month", billObj.getString("eafc_arc_month"));      // 月份

        fileLog.set("arorg", billObj.get("eafc_arcorg"));           // 归档机构
        fileLog.set("receiveid", map.get("acceptId"));  // 受理单id
        fileLog.set("base_bill_id", billObj.getString("id"));     // 归档单id
        fileLog.set("check_result", StringUtil.isBlank(desc) ? billObj.getString("eafc_check_result") : "");   // 检查结果
        fileLog.set("classify", billObj.get("eafc_business"));      // 类别，即【业务类型(AWS)】
        fileLog.set("description", desc);   // 描述
        fileLog.set("source_system", billObj.getString("eafc_source_system"));  // 来源系统

        // Saved on its own, separately from the bill's save operation.
        SaveServiceHelper.save(new DynamicObject[] {fileLog});
    }

    /**
     * 保存发票的归档日志
     */
    protected void saveInvoiceFileLog(DynamicObject invoiceObj, Map<String, Object> map, String desc) {
        // Writes the same log entity as `saveFileLog` with the same status rule. It differs in
        // three ways: the entry id comes from `serial_no`, the check result comes from
        // `check_result`, and no year or month is set.
        DynamicObject fileLog = BusinessDataServiceHelper.newDynamicObject("eafc_file_receive_dir");
        fileLog.set("warehousingstatus", StringUtil.isBlank(desc) ? EafcArcRecordBilLogConstant.Status.VAR_2.getValue() : EafcArcRecordBilLogConstant.Status.VAR_3.getValue());       // 入库状态
        fileLog.set("fileid", invoiceObj.getString("serial_no"));      // 归档条目ID（唯一ID）
        fileLog.set("filetitle", invoiceObj.getString("eafc_file_sign"));  // 标题（文件号，电子凭证原始号）
        fileLog.set("fileno", invoiceObj.getString("eafc_file_code"));     // 文件编号

        fileLog.set("arorg", invoiceObj.get("eafc_arcorg"));           // 归档机构
        fileLog.set("receiveid", map.get("acceptId"));  // 受理单id
        fileLog.set("base_bill_id", invoiceObj.getString("id"));     // 归档单id
        fileLog.set("check_result", StringUtil.isBlank(desc) ? invoiceObj.getString("check_result") : "");   // 检查结果
        fileLog.set("classify", invoiceObj.get("eafc_business"));      // 类别，即【业务类型(AWS)】
        fileLog.set("description", desc);   // 描述
        fileLog.set("source_system", invoiceObj.getString("eafc_source_system"));  // 来源系统

        SaveServiceHelper.save(new DynamicObject[] {fileLog});
    }

    /**
     *  设置归档单公共字段
     * @param billObj
     */
    protected void setCommonField(DynamicObject billObj, Map<String, Object> map) {
        // Subclasses call this first, before setting their own fields. The batch, organisation and
        // book come from the caller's map under the keys `batchNum`, `arcOrg` and `bookType`. The
        // data status is fixed at VAR_5, and the source system and check result are fixed texts.
        billObj.set("eafc_batchnum", map.get("batchNum"));  // 批次号 （AWS跨境传输表单中的单据编号）
        billObj.set("eafc_arcorg", map.get("arcOrg"));      // 归档机构（AWS跨境传输表单中的业务主体）
        billObj.set("eafc_book_type", map.get("bookType")); // 账套   （AWS跨境传输表单中的账套）
        billObj.set("eafc_business", getBusinessTypeEnum().getXhBusinessTypeId());   // 业务类型
        billObj.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue()); // 数据状态
        billObj.set("eafc_source_system", "AWS档案");   // 来源系统
        billObj.set("eafc_check_result", "检测通过");   // 检查结果
    }

    /**
     * 获取保存校验信息
     * @param result
     * @return
     */
    protected String getErrorInfo(OperationResult result) {
        // Joins the messages of every error or validation entry with commas, and returns "" when
        // there are none.
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        String errMsg = "";
        if (validateInfos.size() > 0) {
            List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
            errMsg = StringUtil.join(collect, ",");
        }
        return errMsg;
    }

    /**
     * 字符串转数字
     * @param str
     * @return
     */
    protected double strToDouble(String str) {
        try {
            // Blank input becomes "0" and so 0.0. Parsing uses the default locale's symbols and
            // stops at the first character it cannot use. In a comma-grouping locale, "1,234.50"
            // gives 1234.5 and "12abc" gives 12.0. Text that cannot start a number raises a
            // `ParseException`, which is logged and returns 0.0.
            return new DecimalFormat().parse(StringUtil.defaultIfBlank(str, "0")).doubleValue();
        } catch (ParseException e) {
            LOGGER.error("strToDouble fail", e);
            return 0.0;
        }
    }

    /**
     * 获取币别
     * @param currency
     * @return
     */
    protected DynamicObject getCurrency(String currency) {
        if (StringUtil.isNotBlank(currency)) {
            // The input is upper-cased and matched against either the currency number or the
            // currency name. Only the `id` field is selected. Blank input returns null without a
            // query.
            return QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency.toUpperCase()).or("name", "=", currency.toUpperCase()).toArray());
        }
        return null;
    }

    /**
     * 获取实体载体
     * @param entityStatus
     * @return
     */
    protected String getEntityStatus(String entityStatus) {
        if (StringUtil.isNotBlank(entityStatus)) {
            // "电子" maps to VAR_1, and any other non-blank text maps to VAR_2. Blank input also
            // defaults to VAR_1.
            return "电子".equals(entityStatus) ? EafcBaseBillConstant.EntityStatus.VAR_1.getValue() : EafcBaseBillConstant.EntityStatus.VAR_2.getValue();
        }
        return EafcBaseBillConstant.EntityStatus.VAR_1.getValue();
    }

    /**
     * 获取加密类型
     * @param awsEncryptType
     * @return
     */
    protected String getEncryptType(String awsEncryptType) {
        // The four labels map to "1" through "4". Any other value, including null, gives ""
        // because each comparison is made on the literal.
        if ("公开".equals(awsEncryptType)) {
            return "1";
        } else if ("秘密".equals(awsEncryptType)) {
            return "2";
        } else if ("机密".equals(awsEncryptType)) {
            return "3";
        } else if ("绝密".equals(awsEncryptType)) {
            return "4";
        }
        return "";
    }

    /**
     * 获取保存期限
     * @param awsStoragePeriod
     * @return
     */
    protected String getStoragePeriod(String awsStoragePeriod) {
        // The three labels map to "1" through "3". Any other value, including null, gives "".
        if ("10年".equals(awsStoragePeriod)) {
            return "1";
        } else if ("30年".equals(awsStoragePeriod)) {
            return "2";
        } else if ("永久".equals(awsStoragePeriod)) {
            return "3";
        }
        return "";
    }
}
