/*
 * Enumerates the directed relation types among three business kinds, coded PZ, DY and HD, with
 * each pair present in both directions. A constant holds its source and target codes, the
 * comma-separated index fields of each side, the relation entity that stores the links, and the
 * two comma-separated id columns in that entity. The static lookups scan values() in declaration
 * order and compare codes with equals, so a null or unknown code finds nothing. Constants of
 * opposite direction share one relation entity and list its id columns in swapped order.
 */
package kd.eafc.collect.model.relation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 关联单据属性枚举
 **/
public enum RelationBusEnum {

    // 凭证-单据
    PZ_DY("PZ", "DY", "", "customize_a,eafc_billno", "eafc_voucher_bill", "eafc_voucherid,eafc_billid"),
    // 单据-凭证
    DY_PZ("DY", "PZ", "", "eafc_uniqueid,eafc_voucher_type,eafc_vouchernum,eafc_entryentity.eafc_account_code", "eafc_voucher_bill", "eafc_billid,eafc_voucherid"),
    // 凭证-回单
    PZ_HD("PZ", "HD", "eafc_uniqueid,eafc_voucher_type,eafc_vouchernum,eafc_entryentity.eafc_account_code", "eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount,eafc_tradedate_date", "eafc_voucher_bank_receipt", "eafc_voucherid,eafc_bankreceiptid"),
    // 回单-凭证
    HD_PZ("HD", "PZ", "eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount,eafc_tradedate_date", "eafc_uniqueid,eafc_voucher_type,eafc_vouchernum,eafc_entryentity.eafc_account_code", "eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_voucherid"),
    // 单据-回单
    DY_HD("DY", "HD", "eafc_uniqueid,eafc_billno,eafc_billname,eafc_scanbillno", "eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount,eafc_tradedate_date", "eafc_bill_bank_receipt", "eafc_billid,eafc_bankreceiptid"),
    // 回单-单据
    HD_DY("HD", "DY", "eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount,eafc_tradedate_date", "eafc_uniqueid,eafc_billno,eafc_billname,eafc_scanbillno", "eafc_bill_bank_receipt", "eafc_bankreceiptid,eafc_billid");

    private final String srcBusNum;
    private final String tarBusNum;
    /**
     * Comma-separated field lists; PZ_DY is the only constant whose source list is empty.
     */
    private final String srcIndexField;
    private final String tarIndexField;
    private final String relationEntity;
    /**
     * Two id columns of relationEntity, source side first: PZ_DY gives eafc_voucherid,eafc_billid
     * and DY_PZ the reverse.
     */
    private final String relationIdField;


    /**
     * 构造器
     * @param srcBusNum 来源唯一干标
     * @param tarBusNum 目标唯一标识
     * @param relationEntity 关联单据
     * @param relationIdField 关联字段
     */
    RelationBusEnum(String srcBusNum, String tarBusNum, String  srcIndexField, String tarIndexField,String relationEntity, String relationIdField) {
        this.srcBusNum = srcBusNum;
        this.tarBusNum = tarBusNum;
        this.srcIndexField = srcIndexField;
        this.tarIndexField = tarIndexField;
        this.relationEntity = relationEntity;
        this.relationIdField = relationIdField;
    }

    public String getSrcBusNum() {
        return srcBusNum;
    }

    public String getTarBusNum() {
        return tarBusNum;
    }

    public String getSrcIndexField() {
        return srcIndexField;
    }

    public String getTarIndexField() {
        return tarIndexField;
    }

    public String getRelationEntity() {
        return relationEntity;
    }

    public String getRelationIdField() {
        return relationIdField;
    }

    /**
     * 通过源唯一编码，获取到枚举信息
     * @param srcBusNum 源单据唯一干标
     * @return
     */
    public static RelationBusEnum getEnumBySrcNum(String srcBusNum) {
        // Returns the first constant with this source code, not every match: "PZ" yields PZ_DY
        // because it is declared before PZ_HD, so reordering the constants changes the result;
        // null or an unknown code returns null.
        RelationBusEnum[] tmpEnums =  RelationBusEnum.values();
        for(RelationBusEnum tmpEnum : tmpEnums) {
            if (tmpEnum.getSrcBusNum().equals(srcBusNum)) {
                return tmpEnum;
            }
        }
        return null;
    }

    /**
     * 通过源唯一编码、目标唯一编码，获取到枚举信息
     * @param srcBusNum 源单据唯一干标
     * @param tarBusNum 目标单据唯一干标
     * @return RelationBusEnum 枚举信息
     */
    public static RelationBusEnum getEnumByBusNum(String srcBusNum, String tarBusNum) {
        // Matches both codes, so the result is unique among the current constants: ("HD", "DY")
        // gives HD_DY, while a pair with no constant, such as ("PZ", "PZ"), returns null.
        RelationBusEnum[] tmpEnums =  RelationBusEnum.values();
        for(RelationBusEnum tmpEnum : tmpEnums) {
            if (tmpEnum.getSrcBusNum().equals(srcBusNum) && tmpEnum.getTarBusNum().equals(tarBusNum)) {
                return tmpEnum;
            }
        }
        return null;
    }


    /**
     * 获取所有单据来源唯一干标
     * @return List<String>
     */
    public static List<String> getAllSrcBusNum() {
        // The set removes repeats, so the six constants yield three codes, PZ, DY and HD; their
        // order in the returned list follows HashSet iteration, not declaration order.
        Set<String> srcBusNumList = new HashSet<>(8);
        for (RelationBusEnum relationBusEnum : RelationBusEnum.values()) {
            srcBusNumList.add(relationBusEnum.getSrcBusNum());
        }
        return new ArrayList<>(srcBusNumList);
    }



    /**
     * 获取所有单据目标单据唯一干标
     * @return List<String>
     */
    public static  List<String> getAllTarBusNum() {
        // Same deduplication as for source codes, here over target codes, again giving three
        // entries in hash order.
        Set<String> tarBusNumList = new HashSet<>(8);
        for (RelationBusEnum relationBusEnum : RelationBusEnum.values()) {
            tarBusNumList.add(relationBusEnum.getTarBusNum());
        }
        return new ArrayList<>(tarBusNumList);
    }


    /**
     * 通过目标单据唯一干标获取来源单据唯一干标
     * @return List<String>
     */
    public static  List<String> getSrcBusNumByTar(String tarBusNum) {
        // Collects every source code that links to the given target: "PZ" yields DY and HD, and an
        // unknown or null target yields an empty list rather than null.
        Set<String> resultBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum : RelationBusEnum.values()) {
            if (relationBusEnum.getTarBusNum().equals(tarBusNum)) {
                resultBusNumList.add(relationBusEnum.getSrcBusNum());
            }
        }
        return new ArrayList<>(resultBusNumList);
    }


    /**
     * 通过来源单据唯一干标获取目标单据唯一干标
     * @return List<String>
     */
    public static  List<String> getTarBusNumBySrc(String srcBusNum) {
        // Mirror of the previous lookup: "HD" yields PZ and DY, in hash order.
        Set<String> resultBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum : RelationBusEnum.values()) {
            if (relationBusEnum.getSrcBusNum().equals(srcBusNum)) {
                resultBusNumList.add(relationBusEnum.getTarBusNum());
            }
        }
        return new ArrayList<>(resultBusNumList);
    }


}
