package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * This deletes relation rows, and the vouchers' related bills and bank receipts, only when their
 * source system matches paramMap's "dataSource". Bills and receipts from manual sources, or still
 * linked from elsewhere, are kept.
 */
public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 删除凭证与单据的关联关系，以及不再被其他凭证关联的非手工单据
     */
    private void deleteVoucherBillRelation(List<Object> idList, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        // This list can hold the same bill id more than once when two vouchers in idList share it.
        // The later "in" filter reads each id once either way.
        List<Object> delBillIds = Lists.newArrayList();
        if(idList.isEmpty()){
            return;
        }
        // 获取到所有的关联关系
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill", "id,eafc_billid,eafc_source_system,eafc_voucherid"
                , new QFilter[]{new QFilter("eafc_voucherid", "in", idList)});

        // Relations from another source system are dropped before grouping. A voucher whose
        // relations are all dropped gets no map entry and is skipped in the loop below, so nothing
        // of it is deleted.
        Map<Object, List<DynamicObject>> voucherBillMap = Arrays.stream(voucherBills)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

        // Bill id 0 marks a relation without a bill and is left out of both lookups.
        List<Object> allBillIds = new ArrayList<>();
        for (List<DynamicObject> voucherBillList : voucherBillMap.values()) {
            allBillIds.addAll(voucherBillList.stream()
                    .filter(voucherBill -> voucherBill.getLong("eafc_billid") != 0)
                    .map(voucherBill -> voucherBill.get("eafc_billid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的单据数据集合
        Set<Object> manualSourceBillIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他voucher是否存在关联需要删除的单据,如果关联直接跳过这个凭证的单据
        Set<Object> billIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBillIds.isEmpty()){
            // Bill ids are paged 1000 at a time so each "in" filter stays bounded. For example,
            // 2500 ids give pages of 1000, 1000 and 500. The two sets are filled across all pages
            // before any deletion starts.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBillIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询单据数据
                    DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bill", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});
                    // Bills collected or entered by hand are never deleted through a voucher, only
                    // unlinked from it.
                    manualSourceBillIds.addAll(Arrays.stream(billObjs)
                            .filter(bill -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bill.getString("eafc_source_system")))
                            .map(bill -> bill.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据单据的ids去查询凭证单据关联表是否还包含其他凭证的关联数据
                    DynamicObject[] otherVoucherBillRelations = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_voucherid,eafc_billid",
                            new QFilter[]{new QFilter("eafc_voucherid", "not in", idList),
                                    new QFilter("eafc_voucherid", "!=", 0L),new QFilter("eafc_billid", "in", batchIds)});
                    // A bill still linked to any voucher outside idList is kept, and only its
                    // relation to these vouchers is removed. Rows whose voucher id is 0 are not
                    // counted as another voucher. The check runs before any relation row is
                    // deleted and leaves out idList itself, so the deletions below cannot change
                    // its result.
                    billIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherBillRelations)
                            .map(rel -> rel.get("eafc_billid"))
                            .collect(Collectors.toSet()));
                }
            });
        }
        for (Object id : idList) {
            List<DynamicObject> voucherReBills = voucherBillMap.get(id);
            if(voucherReBills == null || voucherReBills.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(voucherReBills.get(0).getDataEntityType(),
                    voucherReBills.stream().map(voucherBill -> voucherBill.get("id")).toArray());

            // A bill is queued for deletion only when its id is non-zero, no voucher outside
            // idList still links to it, and its own source is not a manual one. In every other
            // case only the relation rows above are removed.
            List<DynamicObject> voucherBillObj = voucherReBills.stream()
                    .filter(voucherBill ->
                            voucherBill.getLong("eafc_billid") != 0 &&
                            !billIdsWithOtherRelations.contains(voucherBill.get("eafc_billid")) &&
                            !manualSourceBillIds.contains(voucherBill.get("eafc_billid"))
                    )
                    .collect(Collectors.toList());
            List<Object> billIds = voucherBillObj.stream()
                    .map(voucherBill -> voucherBill.get("eafc_billid"))
                    .collect(Collectors.toList());
            delBillIds.addAll(billIds);
        }

        // 过滤后为空则无需删除
        if(!delBillIds.isEmpty()){
            // 查询单据数据
            DynamicObject[] finalBillObjs = BusinessDataServiceHelper.load("eafc_bill", EafcUtil.getAllFieldSql("eafc_bill", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBillIds)});

            // 去除不符合数据来源的单据
            DynamicObject[] billReObjs = getReObjs(paramMap, finalBillObjs);

            List<Object> billReIds = Arrays.stream(billReObjs)
                    .map(bill -> bill.get("id"))
                    .collect(Collectors.toList());

            // Relation rows hanging off these bills are cleared before the bills themselves, so
            // none is left pointing at a deleted bill. deleteBillRelation is reached only with a
            // non-empty id list.
            if(!billReIds.isEmpty()){
                // 删除单据关联的发票关联关系
                deleteBillInvoiceRelation(billReIds, delObjs, attachmentPaths, relBoxIds, paramMap);
                // 删除单据回单关联关系
                deleteBillBankRelation(billReIds, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                // 删除单据关联关系
                deleteBillRelation(billReIds, paramMap);
                // 删除单据
                deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
            }
        }
    }

    /**
     * 需要删除存在回单关联的回单关联关系
     */
    private void deleteVoucherBankRelation(List<Object> idList, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        List<Object> delBankIds = Lists.newArrayList();
        if(idList.isEmpty()){
            return;
        }

        // 获取到所有的关联关系
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid,eafc_source_system,eafc_voucherid"
                , new QFilter[]{new QFilter("eafc_voucherid", "in", idList)});

        // Grouped by voucher after the same source filter as for bills. Vouchers without a
        // matching receipt relation are skipped.
        Map<Object, List<DynamicObject>> voucherBankMap = Arrays.stream(voucherBanks)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_voucherid")));

        // Receipt id 0 marks a relation without a receipt and is never loaded or deleted.
        List<Object> allBankReceiptIds = new ArrayList<>();
        for (List<DynamicObject> voucherBankList : voucherBankMap.values()) {
            allBankReceiptIds.addAll(voucherBankList.stream()
                    .filter(voucherBank -> voucherBank.getLong("eafc_bankreceiptid") != 0)
                    .map(voucherBank -> voucherBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的回单的数据集合
        Set<Object> manualSourceBankReceiptIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他voucher是否存在关联需要删除的回单,如果关联直接跳过这个凭证的回单
        Set<Object> bankReceiptIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBankReceiptIds.isEmpty()){
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBankReceiptIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询回单数据
                    DynamicObject[] bankReceiptObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});

                    manualSourceBankReceiptIds.addAll(Arrays.stream(bankReceiptObjs)
                            .filter(bankReceipt -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankReceipt.getString("eafc_source_system")))
                            .map(bankReceipt -> bankReceipt.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据回单的ids去查询凭证回单关联表是否还包含其他凭证的关联数据
                    DynamicObject[] otherVoucherBankRelations = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "eafc_voucherid,eafc_bankreceiptid",
                            new QFilter[]{new QFilter("eafc_voucherid", "not in", idList),
                                    new QFilter("eafc_voucherid", "!=", 0L),new QFilter("eafc_bankreceiptid", "in", batchIds)});
                    // A receipt still linked to a voucher outside idList is kept, and only this
                    // voucher's relation row is removed.
                    bankReceiptIdsWithOtherRelations.addAll(Arrays.stream(otherVoucherBankRelations)
                            .map(rel -> rel.get("eafc_bankreceiptid"))
                            .collect(Collectors.toSet()));
                }
            });
        }

        for (Object id : idList) {
            List<DynamicObject> voucherReBanks = voucherBankMap.get(id);
            if(voucherReBanks == null || voucherReBanks.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(voucherReBanks.get(0).getDataEntityType(),
                    voucherReBanks.stream().map(voucherBank -> voucherBank.get("id")).toArray());

            List<DynamicObject> voucherBankObj = voucherReBanks.stream()
                    .filter(voucherBank ->
                            voucherBank.getLong("eafc_bankreceiptid") != 0 &&
                            !bankReceiptIdsWithOtherRelations.contains(voucherBank.get("eafc_bankreceiptid")) &&
                            !manualSourceBankReceiptIds.contains(voucherBank.get("eafc_bankreceiptid"))
                    )
                    .collect(Collectors.toList());
            List<Object> bankReceiptIds = voucherBankObj.stream()
                    .map(voucherBank -> voucherBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList());
            delBankIds.addAll(bankReceiptIds);
        }

        // 过滤后为空则无需删除
        if(delBankIds.size() > 0){
            // 查询回单数据
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBankIds)});

            // 去除不符合数据来源的回单
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);

            // 删除回单
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);

            // Receipts are matched to eafc_xbrlfile rows by their eafc_uniqueid in bankuniqueno.
            // This runs only when at least one receipt passed the source filter.
            if(billReObjs.length > 0){
                // 删除回单之后,删除该回单在eafc_xbrlfile存在的数据
                Set<String> bankUniqueCodes = Arrays.stream(billReObjs).map(bank -> bank.getString("eafc_uniqueid")).collect(Collectors.toSet());
                QFilter filter = new QFilter("bankuniqueno", "in", bankUniqueCodes);
                // The count returned by the delete is logged, not checked.
                int deleteCnt = DeleteServiceHelper.delete("eafc_xbrlfile", new QFilter[]{filter});
                LOGGER.info("删除回单的xbrl文件成功，共删除" + deleteCnt + "条");
            }
        }
    }

    /**
     * 删除单据关联的回单关联数据
     */
    private void deleteBillBankRelation(List<Object> billIds, List<DynamicObject> delObjs
            , Map<String, List<Object>> attachmentInterIdsMap, List<String> attachmentPaths, List<Long> relBoxIds, Map<String, Object> paramMap){
        List<Object> delBankIds = Lists.newArrayList();
        if(billIds.isEmpty()){
            return;
        }

        // 获取到所有的关联关系
        DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "id,eafc_bankreceiptid,eafc_source_system,eafc_billid"
                , new QFilter[]{new QFilter("eafc_billid", "in", billIds)});

        // Same pattern with bills as the owner. A receipt stays when a bill outside billIds still
        // links to it, or when it comes from a manual source.
        Map<Object, List<DynamicObject>> billBankMap = Arrays.stream(billBanks)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .collect(Collectors.groupingBy(item -> item.get("eafc_billid")));

        List<Object> allBankReceiptIds = new ArrayList<>();
        for (List<DynamicObject> billBankList : billBankMap.values()) {
            allBankReceiptIds.addAll(billBankList.stream()
                    .filter(billBank -> billBank.getLong("eafc_bankreceiptid") != 0)
                    .map(billBank -> billBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList()));
        }
        // 手工采集或手工录入的回单的数据集合
        Set<Object> manualSourceBankReceiptIds = Sets.newHashSetWithExpectedSize(3);
        //检查其他bill是否存在关联需要删除的回单,如果关联直接跳过这个单据的回单
        Set<Object> bankReceiptIdsWithOtherRelations = Sets.newHashSetWithExpectedSize(3);
        if(!allBankReceiptIds.isEmpty()){
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(allBankReceiptIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> batchIds, Map<String, Object> params, int start, int end) {
                    // 查询回单数据
                    DynamicObject[] bankReceiptObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_source_system"
                            , new QFilter[]{new QFilter("id", "in", batchIds)});

                    manualSourceBankReceiptIds.addAll(Arrays.stream(bankReceiptObjs)
                            .filter(bankReceipt -> FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankReceipt.getString("eafc_source_system")))
                            .map(bankReceipt -> bankReceipt.get("id"))
                            .collect(Collectors.toSet()));

                    // 根据回单的ids去查询单据回单关联表是否还包含其他单据的关联数据
                    DynamicObject[] otherBillBankRelations = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "eafc_billid,eafc_bankreceiptid",
                            new QFilter[]{new QFilter("eafc_billid", "not in", billIds),
                                    new QFilter("eafc_billid", "!=", 0L),new QFilter("eafc_bankreceiptid", "in", batchIds)});
                    bankReceiptIdsWithOtherRelations.addAll(Arrays.stream(otherBillBankRelations)
                            .map(rel -> rel.get("eafc_bankreceiptid"))
                            .collect(Collectors.toSet()));
                }
            });
        }

        for (Object billId : billIds) {
            List<DynamicObject> billReBanks = billBankMap.get(billId);
            if(billReBanks == null || billReBanks.isEmpty()){
                continue;
            }
            // 删除此条关联关系
            DeleteServiceHelper.delete(billReBanks.get(0).getDataEntityType(),
                    billReBanks.stream().map(billBank -> billBank.get("id")).toArray());

            List<DynamicObject> billBankObj = billReBanks.stream()
                    .filter(billBank ->
                            billBank.getLong("eafc_bankreceiptid") != 0 &&
                            !bankReceiptIdsWithOtherRelations.contains(billBank.get("eafc_bankreceiptid")) &&
                            !manualSourceBankReceiptIds.contains(billBank.get("eafc_bankreceiptid"))
                    )
                    .collect(Collectors.toList());
            List<Object> bankReceiptIds = billBankObj.stream()
                    .map(billBank -> billBank.get("eafc_bankreceiptid"))
                    .collect(Collectors.toList());
            delBankIds.addAll(bankReceiptIds);
        }

        // 过滤后为空则无需删除
        if(delBankIds.size() > 0){
            // 查询回单数据
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt", new String[0])
                    , new QFilter[]{new QFilter("id", "in", delBankIds)});

            // 去除不符合数据来源的回单
            DynamicObject[] billReObjs = getReObjs(paramMap, billObjs);

            // 删除回单
            deleteBill(Arrays.asList(billReObjs), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
        }
    }

    /**
     * 获取数据来源符合参数的单据数据
     */
    private DynamicObject[] getReObjs(Map<String, Object> paramMap, DynamicObject[] billObjs) {
        // This returns a new array holding only the objects whose source matches dataSource or its
        // transfer value. It may be empty.
        return Arrays.stream(billObjs)
                .filter(item -> checkSourceSystem(item, (String) paramMap.get("dataSource")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 判断单据数据来源与参数值是否一致
     */
    private boolean checkSourceSystem(DynamicObject billObj, String sourceSystem) {
        // Case-insensitive match against the given source or its SOURCE_TRANSFER counterpart. When
        // the transfer map has no entry, the second test compares with null and is false, so only
        // the direct match counts.
        return billObj.getString("eafc_source_system").equalsIgnoreCase(sourceSystem) ||
            billObj.getString("eafc_source_system").equalsIgnoreCase((String) EafcCollectConstant.SOURCE_TRANSFER.get(sourceSystem));
    }

    /**
     * 删除单据关联数据
     */
    private void deleteBillRelation(List<Object> billIds, Map<String, Object> paramMap){
        // A relation row matches when the bill sits on either side, as the lower or the upper
        // bill.
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        // The database comparison is exact, unlike checkSourceSystem, so the stored value is
        // matched against dataSource as given and in upper and lower case. With dataSource "Abc",
        // stored values "Abc", "ABC" and "abc" match, but "aBc" does not.
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        // Only rows that touch the bills and also carry a matching source are deleted.
        DeleteServiceHelper.delete("eafc_bill_relation", qFilter.and(reFilter).toArray());
    }

    /**
     * 删除单据自定义关联数据
     */
    private void deleteCustomBillRelation(List<Object> billIds, Map<String, Object> paramMap){
        // A null or empty list returns before any filter is built, so nothing is deleted.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds)
                .or("eafc_upper_billid", "in", billIds);
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_bill_custom", qFilter.and(reFilter).toArray());
    }

    /**
     * 删除自定义单据之间的关联数据
     */
    private void deleteCustomCustomRelation(List<Object> cusBillIds, Map<String, Object> paramMap){
        // Custom bills are matched on either side of the relation through the cusbillid fields.
        if (cusBillIds == null || cusBillIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("eafc_cusbillid", "in", cusBillIds)
                .or("eafc_upper_cusbillid", "in", cusBillIds);
        QFilter reFilter = new QFilter("eafc_source_system", "=", paramMap.get("dataSource"))
                // 按原值、大写、小写及转换后的数据来源进行匹配
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toUpperCase())
                .or("eafc_source_system", "=", paramMap.get("dataSource").toString().toLowerCase())
                .or("eafc_source_system", "=", EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource")));
        DeleteServiceHelper.delete("eafc_custom_custom", qFilter.and(reFilter).toArray());
    }
}
