/*
 * Maps each archive business type to its localized display name, numeric type code, path, URL and
 * id name strings, and .ftl template file. Constants are found by numeric code through
 * getBusinessXmlEnumByType, and the other members are plain accessors over per-constant fields.
 * Codes are neither contiguous nor declared in order (15 comes before 14), and several types share
 * one template file.
 */
package kd.eafc.collect.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务类型与XML模板对应枚举
 *
 */
public enum BusinessXmlEnum
{
    /**
     * 凭证
     */
    BUSINESS_VOUCHER(ResManager.loadKDString("凭证","BusinessXmlEnum_0","eafc-collect",new Object[0]),1,"voucher","rootVoucherUrl",
            "voucherId","voucher.ftl"),

    /**
     * 单据
     */
    BUSINESS_SRCVOUCHER(ResManager.loadKDString("单据","BusinessXmlEnum_1","eafc-collect",new Object[0]),3,"srcVoucher",
            "rootBillUrl","billId","srcVoucher.ftl"),
    /**
     * 固定资产
     */
    BUSINESS_ASSETSCARD(ResManager.loadKDString("固定资产","BusinessXmlEnum_2","eafc-collect",new Object[0]),7,"assetscard",
            "rootAssetscardUrl","assetscardId","assetscard.ftl"),
    /**
     * 总账
     */
    BUSINESS_LEDGER(ResManager.loadKDString("总账","BusinessXmlEnum_3","eafc-collect",new Object[0]),8,"ledger",
            "rootLedgerUrl","ledgerId","ledger.ftl"),
    /**
     * 明细账
     */
    BUSINESS_DETAIL(ResManager.loadKDString("明细账","BusinessXmlEnum_4","eafc-collect",new Object[0]),9,"detail",
            "rootDetailUrl","detailId","detail.ftl"),

    /**
     * Display names come from ResManager.loadKDString with a resource key and project name. They
     * are evaluated once when the enum class is initialised and stay fixed unless setBusinessName
     * is called.
     */
    BUSINESS_MONTH (ResManager.loadKDString("月报","BusinessXmlEnum_5","eafc-collect",new Object[0]),10,"month",
            "rootMonthUrl","monthId","monthReport.ftl"),
    BUSINESS_QUARTER(ResManager.loadKDString("季报","BusinessXmlEnum_6","eafc-collect",new Object[0]),11,"quarter",
            "rootQuarterUrl","quarterId","quarterReport.ftl"),
    BUSINESS_YEAR(ResManager.loadKDString("年报","BusinessXmlEnum_7","eafc-collect",new Object[0]),12,"annual",
            "rootAnnualUrl","annualId","yearReport.ftl"),
    BUSINESS_BANKRETURN(ResManager.loadKDString("银行回单","BusinessXmlEnum_8","eafc-collect",new Object[0]),13,
            "bankReturn","rootBankReturnUrl","bankReturnId",
            "bankReturn.ftl"),
    /**
     * The custom bill type (code 15) reuses the srcVoucher.ftl template of the bill type, and its
     * URL name has no root prefix, unlike the entries above it.
     */
    BUSINESS_CUSTOMBILL(ResManager.loadKDString("自定义单据","BusinessXmlEnum_9","eafc-collect",new Object[0]),15,"customBill",
            "customBillUrl","customBillId",
            "srcVoucher.ftl"),

    /**
     * Code 14 is declared after code 15, so ordinal order and code order differ from here on.
     */
    BUSINESS_HALFYEAR(ResManager.loadKDString("半年报","BusinessXmlEnum_10","eafc-collect",new Object[0]),14,"halfYear",
            "halfYearUrl","halfYearId",
            "halfYearReport.ftl"),
    BUSINESS_TAXREPORT(ResManager.loadKDString("纳税申报表","BusinessXmlEnum_11","eafc-collect",new Object[0]),16,"taxReport",
            "taxReportUrl","taxReportId",
            "taxReport.ftl"),
    /**
     * The bank deposit journal (17) and the cash journal (18) both render with cash.ftl.
     */
    BUSINESS_BANKDEPOSIT(ResManager.loadKDString("银行存款日记账","BusinessXmlEnum_12","eafc-collect",new Object[0]),17,"bankDeposit",
            "bankDepositUrl","bankDepositId",
            "cash.ftl"),
    BUSINESS_CASH(ResManager.loadKDString("现金日记账","BusinessXmlEnum_13","eafc-collect",new Object[0]),18,"cash",
            "cashUrl","cashId","cash.ftl"),
    BUSINESS_BANKBALANCE(ResManager.loadKDString("银行存款余额调节表","BusinessXmlEnum_14","eafc-collect",new Object[0]),19,"bankBalance",
            "bankBalanceUrl","bankBalanceId","bankBalance.ftl"),
    BUSINESS_BANKSTATEMENT(ResManager.loadKDString("银行对账单","BusinessXmlEnum_15","eafc-collect",new Object[0]),20,"bankStatement",
            "bankStatementUrl","bankStatementId","bankStatement.ftl"),
	/**
	 * Invoice uses code 99, outside the 1 to 20 range of the other entries. The lone semicolon
	 * below closes the constant list.
	 */
	BUSINESS_INVOICE(ResManager.loadKDString("发票","BusinessXmlEnum_16","eafc-collect",new Object[0]),99,"invoice",
			"invoiceUrl","invoiceId","invoice.ftl"),
	;

    /**
     * Fields are non-final and have setters. Each constant is a single JVM-wide instance, so
     * calling a setter changes the value for every user of that constant.
     */
    private String businessName;
    private Integer businesstype;
    private String businesPath;
    private String businesUrl;
    private String businesId;
    private String template;
    public String getBusinessName() {
        return this.businessName;
    }

    void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public Integer getBusinesstype() {
        return this.businesstype;
    }

    void setBusinesstype(Integer businesstype) {
        this.businesstype = businesstype;
    }

    public String getBusinesPath() {
        return this.businesPath;
    }

    void setBusinesPath(String businesPath) {
        this.businesPath = businesPath;
    }

    public String getBusinesUrl() {
        return this.businesUrl;
    }

    void setBusinesUrl(String businesUrl) {
        this.businesUrl = businesUrl;
    }

    /**
     * getBusinesId and all setters except setTemplate are package-private, so only classes in
     * kd.eafc.collect.util can call them.
     */
    String getBusinesId() {
        return this.businesId;
    }

    void setBusinesId(String businesId) {
        this.businesId = businesId;
    }

    public String getTemplate() {
        return this.template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
    /**
     * Arguments are stored in declaration order: name, code, path, URL, id, template.
     */
    BusinessXmlEnum(String businessName, Integer businesstype, String businesPath, String businesUrl, String businesId,
                    String template) {
        this.businessName = businessName;
        this.businesstype = businesstype;
        this.businesPath = businesPath;
        this.businesUrl = businesUrl;
        this.businesId = businesId;
        this.template = template;
    }

    /**
     * Scans all constants linearly and compares codes with Integer.equals, so boxed values match
     * by value, not by identity. For example, 14 returns BUSINESS_HALFYEAR. The declared codes are
     * distinct, so at most one constant matches, and a null or unknown code returns null.
     */
    public static BusinessXmlEnum getBusinessXmlEnumByType(Integer businesstype) {
        BusinessXmlEnum[] changeHandleEnums = values();
        for (BusinessXmlEnum changeHandleEnum : changeHandleEnums) {
            if (changeHandleEnum.getBusinesstype().equals(businesstype)) {
                return changeHandleEnum;
            }
        }
        return null;
    }
}
