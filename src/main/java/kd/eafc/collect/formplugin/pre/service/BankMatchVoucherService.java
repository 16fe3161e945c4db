/*
 * Links bank statement receipts to accounting vouchers by matching a receipt's trade id and bank
 * number against receipt numbers held on voucher relation rows. bankMatchVoucher runs
 * relateVoucherBank on each receipt, then asks BusRelationHelper to resync relation status for the
 * whole batch. relateVoucherBank loads candidate relation rows and keeps those whose voucher is in
 * the receipt's archive org, using getSameOrgRelation. It then saves a new relation row for each
 * voucher not yet linked to this receipt.
 */
package kd.eafc.collect.formplugin.pre.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 账户对账单匹配会计凭证(账户对账单关联会计凭证)
 */
public class BankMatchVoucherService {

    private static Log logger = LogFactory.getLog(BankMatchVoucherService.class);

    /**
     * 账户对账单绑定凭证
     * @param bankReceipt
     */

    public void bankMatchVoucher(DynamicObject[] bankReceipt){
        for(DynamicObject obj : bankReceipt){
            relateVoucherBank(obj);
        }
        // The status sync runs once, after all receipts are processed, and is skipped for an empty
        // array. It covers every receipt id under the "HD" code, including receipts that matched
        // nothing or failed.
        if(bankReceipt.length > 0){
            List<Long> collect = Arrays.stream(bankReceipt).map(item -> item.getLong("id")).collect(Collectors.toList());
            List<ArcBaseDto> baseDtoList = BusRelationHelper.packageBaseDtoById("HD", collect);
            BusRelationHelper.syncVoucherRelStatus(baseDtoList);
        }
    }

    /**
     * 根据凭证交易流水号、账户对账单电子回单号匹配会计凭证单据，匹配成功后插入会计凭证账户对账单关系表
     */
    public void relateVoucherBank(DynamicObject bankReceipt) {
        try {
            // Only non-empty values are searched. A receipt with neither a trade id nor a bank
            // number stops here without any query.
            List<String> paramList = getParamList(bankReceipt.getString("eafc_tradeid"), bankReceipt.getString("eafc_bank_no"));
            // 根据凭证交易流水号、账户对账单电子回单号匹配会计凭证单据
            if (CollectionUtils.isEmpty(paramList)) {
                return;
            }
            // Candidates are relation rows that carry one of these receipt numbers and already
            // point to a voucher, but to no receipt yet (receipt id 0).
            QFilter qFilter1 = new QFilter("eafc_bankreceiptno", "in", paramList);
            QFilter qFilter2 = new QFilter("eafc_voucherid", "!=", 0L);
            QFilter qFilter3 = new QFilter("eafc_bankreceiptid", "=", 0L);
            DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                    EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt", new String[]{}),
                    new QFilter[]{qFilter1, qFilter2, qFilter3});
            // 筛选同组织凭证
            List<DynamicObject> sameOrgList = getSameOrgRelation(relations, bankReceipt.getDynamicObject("eafc_arcorg").getPkValue());
            // getSameOrgRelation returns null rather than an empty list when nothing matches;
            // isEmpty treats both the same.
            if (CollectionUtils.isEmpty(sameOrgList)) {
                logger.info("没有可匹配的凭证");
                return;
            }
            List<DynamicObject> saveList = new ArrayList<>(sameOrgList.size());
            for (DynamicObject dynamicObject : sameOrgList) {
                // 判断此关系是否已经存在。存在就不做操作，避免重复，不存在就新建
                QFilter qFilter4 = new QFilter("eafc_voucherid", "=", dynamicObject.getLong("eafc_voucherid"));
                QFilter qFilter5 = new QFilter("eafc_bankreceiptid", "=", bankReceipt.getLong("id"));
                DynamicObject hisRelation = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt",
                        EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt", new String[]{}),
                        new QFilter[]{qFilter4, qFilter5});
                if(hisRelation != null){
                    continue;
                }
                // The new relation starts as a copy of the matched row. It then gets this
                // receipt's id, the receipt's unique id as its receipt number, a localized manual
                // source label and fresh timestamps.
                CloneUtils cloneUtils = new CloneUtils(false, true);
                DynamicObject newObj = (DynamicObject) cloneUtils.clone(dynamicObject);
                newObj.set("eafc_bankreceiptid", bankReceipt.getLong("id"));
                newObj.set("eafc_bankreceiptno", bankReceipt.getString("eafc_uniqueid"));
                newObj.set("eafc_source_system", ResManager.loadKDString("手工", "BankMatchVoucherService_0", "eafc-collect", new Object[0]));
                newObj.set("eafc_updatetime", new Date());
                newObj.set("eafc_createtime", new Date());
                saveList.add(newObj);
            }
            // All new relations for one receipt are written in a single save call. The call is
            // skipped when every candidate was already linked.
            if (!CollectionUtils.isEmpty(saveList)) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any exception is logged with the receipt id and not rethrown, so the loop in
            // bankMatchVoucher moves on to the next receipt.
            logger.error("智能匹配失败，回单id={}", bankReceipt.getLong("id"), e);
        }
    }

    /**
     * 筛选同组织的凭证会计凭证单据关系数据
     * @param relations 凭证账户对账单列表
     * @param arcOrg 组织
     * @return 同组织的凭证账户对账单列表
     */
    public List<DynamicObject> getSameOrgRelation(DynamicObject[] relations, Object arcOrg) {
        // Returns null, not an empty list, both when there are no relations and when no voucher
        // passes the filter.
        if (relations == null || relations.length == 0) {
            return null;
        }
        List<Long> voucherIds = Arrays.stream(relations).map(obj -> obj.getLong("eafc_voucherid")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(voucherIds)){
            return null;
        }
        // A voucher qualifies only if its id is among the candidates, its archive org equals
        // arcOrg, and its data status is not "9".
        QFilter voucherQf = new QFilter("id", "in", voucherIds).and("eafc_arcorg", "=", arcOrg).and("eafc_data_stauts", "!=", "9");
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher", new String[]{}),
                voucherQf.toArray());
        if(vouchers == null || vouchers.length == 0){
            return null;
        }
        // Relation rows keep their input order. For rows pointing at vouchers 11, 12 and 11, where
        // only voucher 11 passes the filter, both rows for 11 are returned and the row for 12 is
        // dropped.
        List<Long> sameOrgVoucherIds = Arrays.stream(vouchers).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> sameOrgList = new ArrayList<>();
        for(DynamicObject obj : relations){
            Long voucherId = obj.getLong("eafc_voucherid");
            if(sameOrgVoucherIds.contains(voucherId)){
                sameOrgList.add(obj);
            }
        }
        return sameOrgList;
    }

    /**
     * 获取参数
     * @param tradeId
     * @param bankNo
     * @return
     */
    public List<String> getParamList(String tradeId, String bankNo){
        // For example, trade id "T1" with an empty bank number gives ["T1"]. Two empty values give
        // an empty list, which makes relateVoucherBank return early.
        List<String> paramList = new ArrayList<>(4);
        if(StringUtils.isNotEmpty(tradeId)){
            paramList.add(tradeId);
        }
        if(StringUtils.isNotEmpty(bankNo)){
            paramList.add(bankNo);
        }
        return paramList;
    }
}
