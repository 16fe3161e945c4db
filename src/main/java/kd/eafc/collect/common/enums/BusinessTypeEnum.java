/*
 * Enumerates business document types, each pairing a string code with a localized name. The codes
 * are not contiguous: they run 1 to 4 and then 7 to 13, so 5 and 6 match no constant and code
 * order differs from ordinal order.
 */
package kd.eafc.collect.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * No lookup by code is defined, so mapping a code such as "10" back to MONTHLY_REPORT means
 * scanning values() and comparing getNumber() with equals.
 */
public enum BusinessTypeEnum {
    /**
     * 凭证主文件
     */
    VOUCHER_MASTER_FILE("1", ResManager.loadKDString("凭证主文件", "BusinessTypeEnum_0","eafc-collect")),
    /**
     * 凭证附件
     */
    VOUCHER_ATTACHMENT("2", ResManager.loadKDString("凭证附件", "BusinessTypeEnum_1","eafc-collect")),
    /**
     * 单据主文件
     */
    BILL_MASTER_FILE("3", ResManager.loadKDString("单据主文件", "BusinessTypeEnum_2","eafc-collect")),
    /**
     * 单据附件
     */
    BILL_ATTACHMENT("4", ResManager.loadKDString("单据附件", "BusinessTypeEnum_3","eafc-collect")),

    /**
     * 固定资产
     */
    FIXED_ASSETS("7", ResManager.loadKDString("固定资产", "BusinessTypeEnum_4","eafc-collect")),
    /**
     * 总账
     */
    GENERAL_LEDGER("8", ResManager.loadKDString("总账", "BusinessTypeEnum_5","eafc-collect")),
    /**
     * 明细帐
     */
    DETAIL_ACCOUNT("9", ResManager.loadKDString("明细帐", "BusinessTypeEnum_6","eafc-collect")),
    /**
     * 月报
     */
    MONTHLY_REPORT("10", ResManager.loadKDString("月报", "BusinessTypeEnum_7","eafc-collect")),
    /**
     * 季报
     */
    QUARTERLY_REPORT("11", ResManager.loadKDString("季报", "BusinessTypeEnum_8","eafc-collect")),
    /**
     * 年报
     */
    YEARLY_REPORT("12", ResManager.loadKDString("年报", "BusinessTypeEnum_9","eafc-collect")),
    /**
     * 银行回单
     */
    BANK_RECEIPT("13", ResManager.loadKDString("银行回单", "BusinessTypeEnum_10","eafc-collect"));


    /**
     * 业务类型
     */
    private String number;
    /**
     * 业务类型名称
     */
    private String name;

    /**
     * Each name is loaded once, when the enum class initializes, so it reflects the locale in
     * effect at that moment rather than at each getName call.
     */
    BusinessTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the code seen by every
     * caller in the same class loader.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
