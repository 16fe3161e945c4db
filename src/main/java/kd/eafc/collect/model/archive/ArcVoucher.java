/*
 * Describes an archived voucher as a set of private fields, each bound by DataEntityProperty to
 * one property key of the entity eafc_voucher named in DataEntity. Besides the header data
 * (period, number, voucher word and type, accounting organization, entry date, attachment count,
 * currencies), it carries four BigDecimal totals: debit and credit, each in original and in base
 * currency. The entry date and attachment count are held as Strings, so any date or number parsing
 * is left to the code that reads them. Voucher in the business package declares the same fields
 * with the same keys.
 */
package kd.eafc.collect.model.archive;

import java.math.BigDecimal;

import kd.eafc.collect.model.business.Base;
import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * @Description 档案凭证管理VO
 */
@DataEntity("eafc_voucher")
public class ArcVoucher extends Base {

    /**
     * 期间
     */
    @DataEntityProperty("eafc_period")
    private String period;

    /**
     * 凭证编号
     */
    @DataEntityProperty("eafc_vouchernum")
    private String vouchernum;

    /**
     * 凭证字
     */
    @DataEntityProperty("eafc_title")
    private String title;

    /**
     * 凭证类型
     */
    @DataEntityProperty("eafc_voucher_type")
    private String vouchertype;


    /**
     * 核算组织编号
     */
    @DataEntityProperty("eafc_org_no")
    private String voucherorgnumber;

    /**
     * 核算组织名称
     */
    @DataEntityProperty("eafc_org_name")
    private String voucherorgname;

    /**
     * 入账日期
     */
    @DataEntityProperty("eafc_account_date")
    private String accountdate;

    /**
     * 附件数量
     */
    @DataEntityProperty("eafc_attach_num")
    private String attachnum;

    /**
     * 币别
     */
    @DataEntityProperty("eafc_currencyfield")
    private String currency;

    /**
     * 本位币
     */
    @DataEntityProperty("eafc_basecurrency")
    private String basecurrency;

    /**
     * 原币借方合计
     */
    @DataEntityProperty("eafc_total_debit_tra")
    private BigDecimal totaldebittra;

    /**
     * 本位币借方合计
     */
    @DataEntityProperty("eafc_total_debit_loc")
    private BigDecimal totaldebitloc;

    /**
     * 原币贷方合计
     */
    @DataEntityProperty("eafc_total_credit_tra")
    private BigDecimal totalcredittra;

    /**
     * 本位币贷方合计
     */
    @DataEntityProperty("eafc_total_credit_loc")
    private BigDecimal totalcreditloc;

    /**
     * From here the String fields have no Javadoc and are tied to the entity only through their
     * keys; keep each key identical to the one in Voucher if both classes are to read the same
     * property.
     */
    @DataEntityProperty("eafc_approval")
    private String approval;

    @DataEntityProperty("eafc_posting")
    private String posting;

    @DataEntityProperty("eafc_auditing")
    private String auditing;

    @DataEntityProperty("eafc_review")
    private String review;

    @DataEntityProperty("eafc_creater")
    private String creater;

    @DataEntityProperty("eafc_operator")
    private String operator;

    @DataEntityProperty("eafc_cashier")
    private String cashier;

    @DataEntityProperty("eafc_accounter")
    private String accounter;

}
