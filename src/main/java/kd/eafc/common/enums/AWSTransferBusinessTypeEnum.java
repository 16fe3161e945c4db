/*
 * Maps each classification code used in an AWS transfer package to how a record of that class is
 * read and stored here. That covers the business type name, the target form, the path of the
 * record's file list inside a data XML file, and the business type number used at import. A caller
 * finds the constant by the package code, reads the XML paths to pull out the records and their
 * files, then asks for the business type id, which is queried on each call.
 */
package kd.eafc.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business types of an AWS archive transfer package: the classification code the package uses,
 * the form a record is saved in, where the records and their files sit in the data XML, and the
 * business type number the record takes here.
 */
public enum AWSTransferBusinessTypeEnum {
    /**
     * The first argument is the package code and the last is the number matched against
     * eafc_business_type.number. For example, a record coded ZB.ZZ is saved in eafc_ledger with
     * the business type numbered ZZ.
     */
    VOUCHER("PZ", "记账凭证", "eafc_voucher", "凭证信息/文件信息/文件详细信息", "PZ"),
    ASSETSCARD("ZC", "固定资产卡片", "eafc_assetscard", "文件信息/文件详细信息", "GDZCKP"),
    LEDGER("ZB.ZZ", "总账", "eafc_ledger", "文件信息/文件详细信息", "ZZ"),
    SUBLEDGER("ZB.MX", "明细账", "eafc_subledger", "文件信息/文件详细信息", "MXZ"),
    JOURNALDEPOSIT("ZB.CK", "银行存款日记账", "eafc_journal_deposit", "文件信息/文件详细信息", "CKRJZ"),
    JOURNALCASH("ZB.XJ", "现金日记账", "eafc_journal_cash", "文件信息/文件详细信息", "XJRJZ"),
    REPORTMONTH("BG.YB", "月报", "eafc_report_month", "文件信息/文件详细信息", "YB"),
    REPORTQUARTER("BG.JB", "季报", "eafc_report_quarter", "文件信息/文件详细信息", "JB"),
    REPORTHALFYEAR("BG.BN", "半年报", "eafc_report_half_year", "文件信息/文件详细信息", "BNB"),
    REPORYEAR("BG.NB", "年报", "eafc_report_year", "文件信息/文件详细信息", "NB"),
    TAXDECLARATION("QT.NS", "纳税申报表", "eafc_tax_declaration", "文件信息/文件详细信息", "SWZL"),
    BANKRECONCILIATION("QT.YE", "银行余额调节表", "eafc_bank_reconciliatio", "文件信息/文件详细信息", "YETJB"),
    BANKSTATEMENT("QT.DZ", "银行对账单", "eafc_bank_statement", "文件信息/文件详细信息", "DZD"),
    // A custom bill's form and business type come from the transfer's custom-bill mapping.
    CUSTOMBILL("ZDY", "自定义单据", null, "files/file", null);

    /** List of the records in a data XML file of the package. */
    private static final String XML_PATH = "归档数据";

    private final String awsBusinessType;
    private final String businessTypeName;
    private final String formId;
    private final String xmlFilePath;
    private final String xhBusinessNum;

    AWSTransferBusinessTypeEnum(String awsBusinessType, String businessTypeName, String formId, String xmlFilePath,
                                String xhBusinessNum) {
        this.awsBusinessType = awsBusinessType;
        this.businessTypeName = businessTypeName;
        this.formId = formId;
        this.xmlFilePath = xmlFilePath;
        this.xhBusinessNum = xhBusinessNum;
    }

    /**
     * Exact, case-sensitive comparison. An unknown or null code matches nothing and returns null,
     * so callers must check the result before reading any field.
     */
    public static AWSTransferBusinessTypeEnum getByAWSBusinessType(String awsBusinessType) {
        for (AWSTransferBusinessTypeEnum value : values()) {
            if (value.awsBusinessType.equals(awsBusinessType)) {
                return value;
            }
        }
        return null;
    }

    public String getAwsBusinessType() {
        return awsBusinessType;
    }

    public String getBusinessTypeName() {
        return businessTypeName;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * @return path of the record list in a data XML file
     */
    public String getXmlPath() {
        // The same for every constant; only the path of the file list within a record differs per
        // type.
        return XML_PATH;
    }

    /**
     * @return path of a record's file list within the record
     */
    public String getXmlFilePath() {
        return xmlFilePath;
    }

    /**
     * @return id of the business type (eafc_business_type) with this type's number, or null
     */
    public Long getXhBusinessTypeId() {
        // Custom bills have no number, so they get null without a query.
        if (xhBusinessNum == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eafc_business_type", "id",
                new QFilter[]{new QFilter("number", "=", xhBusinessNum)});
        // Null also when no business type has this number.
        return row == null ? null : row.getLong("id");
    }
}
