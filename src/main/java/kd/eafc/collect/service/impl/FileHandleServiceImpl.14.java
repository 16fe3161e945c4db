package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Links the relation rows of an import batch to record ids. It matches stored unique numbers
 * against eafc_voucher, eafc_bill, eafc_bank_receipt and eafc_base_bill. Throughout, an id of 0
 * means not linked yet.
 */
public class FileHandleServiceImpl implements FileHandleService{
    private static  final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 更新关系
     *
     */
    @Override
    public void updateRelation(Map<String, Object> paramMap) {
        // All phases run in this order inside one try. The first exception is logged and ends the
        // remaining phases, while pages already saved stay saved. The caller never sees the
        // exception. paramMap is expected to carry batchNumber, arcOrgId and dataSource.
        try {
            // 凭证与单据的关系
            LOGGER.info("开始更新凭证单据关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证id或单据id为空的凭证单据关系数据，给这些字段赋新值
            QFilter qFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_voucherid", "=", 0L)
                            .or(new QFilter("eafc_billid", "=", 0L)));
            // 分页批量处理凭证单据关系的数据
            List<Object> voucherBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherBillDataHelper = new DataPagerExecHelper<Object>(voucherBillIds
                    , 1000, new HashMap<>());
            voucherBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    // 加载凭证单据关系数据
                    DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                            "id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取凭证摘要与单据摘要，便于批量处理
                    Set<String> voucherNos = new HashSet<>();
                    Set<String> billNos = new HashSet<>();
                    for (DynamicObject voucherBill : voucherBills) {
                        // A row whose voucher id is 0 gets only its voucher id in this pass. Its
                        // bill id is looked up only when the voucher id is already set, so a row
                        // missing both keeps bill id 0 after this call.
                        if (voucherBill.getInt("eafc_voucherid") == 0) {
                            voucherNos.add(voucherBill.getString("eafc_voucher_no"));
                        } else {
                            billNos.add(voucherBill.getString("eafc_bill_no"));
                        }
                    }
                    //凭证-根据单号查询关联的信息列表
                    Map<String, Long> voucherMap = new HashMap<>();
                    if (!voucherNos.isEmpty()) {
                        // Records with eafc_data_stauts "9" are never matched. If two vouchers
                        // share a unique number, the one returned last wins.
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }
                    //单据
                    Map<String, List<DynamicObject>> billMap = new HashMap<>();
                    if (!billNos.isEmpty()) {
                        // Bills are grouped by unique number because several may share one. The
                        // choice among them is made below.
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill", "id,eafc_uniqueid,eafc_arcorg",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.computeIfAbsent(b.getString("eafc_uniqueid"), k -> new ArrayList<>()).add(b);
                        }
                    }
                    // arcOrgId must be present and numeric. A missing value becomes the text
                    // "null", Long.valueOf throws, and the outer catch ends the whole update here.
                    // It is parsed on every page, even when no bill needs it.
                    Long arcOrgId = Long.valueOf(paramMap.get("arcOrgId") + "");
                    List<DynamicObject> voucherBillList = Lists.newArrayList();
                    for (DynamicObject voucherBill : voucherBills) {
                        if (voucherBill.getInt("eafc_voucherid") == 0) {
                            // 对凭证摘要
                            Long voucherId = voucherMap.get(voucherBill.getString("eafc_voucher_no"));
                            // An unmatched number leaves the row as it was. It keeps 0 and matches
                            // this phase's filter again on a later call for the same batch.
                            if (voucherId != null) {
                                voucherBill.set("eafc_voucherid", voucherId);
                                voucherBillList.add(voucherBill);
                            }
                        } else {
                            // 对单据摘要
                            List<DynamicObject> bills = billMap.get(voucherBill.getString("eafc_bill_no"));
                            if (bills != null && bills.size() == 1) {
                                voucherBill.set("eafc_billid", bills.get(0).get("id"));
                                voucherBillList.add(voucherBill);
                            } else if (bills != null && bills.size() > 1) {
                                // When several bills share one unique number, take the first whose
                                // eafc_arcorg equals arcOrgId, else the first one returned.
                                // Example: bills with org 10 and 20 and arcOrgId 20 give the
                                // second bill's id.
                                Optional<DynamicObject> first = bills.stream().filter(bill -> arcOrgId.equals(bill.getLong("eafc_arcorg"))).findFirst();
                                voucherBill.set("eafc_billid", first.isPresent() ? first.get().get("id") : bills.get(0).get("id"));
                                voucherBillList.add(voucherBill);
                            }
                        }
                    }

                    // 保存更新好业务关联id的凭证单据关系数据& 刷新心跳
                    if (voucherBillList.size() > 0) {
                        // Only rows that received an id are saved.
                        SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[]{}));
                    }

                    // The heartbeat is refreshed once per page, even when nothing was saved.
                    refreshTaskHeartbeat(paramMap);
                }
            });
            // The logged count is the number of candidate rows, not the number updated.
            LOGGER.info("结束更新凭证单据关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBillIds.size());

            // This follows the voucher-bill pattern, but each receipt number maps to one id. If
            // records share a number, the one returned last wins.
            LOGGER.info("开始更新凭证回单关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证与回单的关系
            QFilter qFilter2 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_voucherid", "=", 0L)
                            .or(new QFilter("eafc_bankreceiptid", "=", 0L))); // 凭证id或回单id为空的凭证回单关系数据，给这些字段赋新值
            // 分页批量处理凭证回单关系的数据
            List<Object> voucherBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bank_receipt",
                    qFilter2.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherBankDataHelper = new DataPagerExecHelper<Object>(voucherBankIds
                    , 1000, new HashMap<>());
            voucherBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    // 加载凭证回单关系数据
                    DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                            "id,eafc_voucherid,eafc_bankreceiptid,eafc_voucher_no,eafc_bankreceiptno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取凭证摘要与回单摘要，便于批量处理
                    Set<String> voucherNos = new HashSet<>();
                    Set<String> bankNos = new HashSet<>();
                    for (DynamicObject voucherBank : voucherBanks) {
                        // As above, a row missing both ids gets only its voucher id in this pass.
                        if (voucherBank.getInt("eafc_voucherid") == 0) {
                            voucherNos.add(voucherBank.getString("eafc_voucher_no"));
                        } else {
                            bankNos.add(voucherBank.getString("eafc_bankreceiptno"));
                        }
                    }
                    //凭证-根据单号查询关联的信息列表
                    Map<String, Long> voucherMap = new HashMap<>();
                    if (!voucherNos.isEmpty()) {
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }
                    //回单
                    Map<String, Long> bankMap = new HashMap<>();
                    if (!bankNos.isEmpty()) {
                        DynamicObjectCollection bankColl = QueryServiceHelper.query("eafc_bank_receipt", "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", bankNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : bankColl) {
                            bankMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }
                    List<DynamicObject> voucherBankList = Lists.newArrayList();
                    for (DynamicObject voucherBank : voucherBanks) {
                        if (voucherBank.getInt("eafc_voucherid") == 0) {
                            // 对凭证摘要
                            Long voucherId = voucherMap.get(voucherBank.getString("eafc_voucher_no"));
                            if (voucherId != null) {
                                voucherBank.set("eafc_voucherid", voucherId);
                                voucherBankList.add(voucherBank);
                            }
                        } else {
                            // 对回单摘要
                            Long bankId = bankMap.get(voucherBank.getString("eafc_bankreceiptno"));
                            if (bankId != null) {
                                voucherBank.set("eafc_bankreceiptid", bankId);
                                voucherBankList.add(voucherBank);
                            }
                        }
                    }

                    // 保存更新好业务关联id的凭证回单关系数据 & 刷新心跳
                    if (voucherBankList.size() > 0) {
                        SaveServiceHelper.save(voucherBankList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新凭证回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBankIds.size());

            // This follows the same pattern for bill-receipt rows. A row missing both ids gets
            // only its bill id in this pass.
            LOGGER.info("开始更新单据回单关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据与回单的关系
            QFilter qFilter9 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and(new QFilter("eafc_billid", "=", 0L)
                            .or(new QFilter("eafc_bankreceiptid", "=", 0L)));
            // 分页批量处理单据回单关系的数据
            List<Object> billBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_bank_receipt",
                    qFilter9.toArray(), "id", -1);
            DataPagerExecHelper<Object> billBankDataHelper = new DataPagerExecHelper<Object>(billBankIds
                    , 1000, new HashMap<>());
            billBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                            "id,eafc_billid,eafc_bankreceiptid,eafc_bill_no,eafc_bankreceiptno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    // 分别获取单据摘要与回单摘要，便于批量处理
                    Set<String> billNos = new HashSet<>(billBanks.length);
                    Set<String> bankNos = new HashSet<>(billBanks.length);
                    for (DynamicObject billBank : billBanks) {
                        if (billBank.getInt("eafc_billid") == 0) {
                            billNos.add(billBank.getString("eafc_bill_no"));
                        } else {
                            bankNos.add(billBank.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 获取对应的单据和回单的id
                    Map<String, Long> billMap = new HashMap<>(billNos.size());
                    if (!billNos.isEmpty()) {
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }
                    Map<String, Long> bankMap = new HashMap<>(bankNos.size());
                    if (!bankNos.isEmpty()) {
                        DynamicObjectCollection bankColl = QueryServiceHelper.query("eafc_bank_receipt",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", bankNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : bankColl) {
                            bankMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billBankList = Lists.newArrayList();
                    for (DynamicObject billBank : billBanks) {
                        if (billBank.getInt("eafc_billid") == 0) {
                            // 对单据摘要
                            Long billId = billMap.get(billBank.getString("eafc_bill_no"));
                            if (billId != null) {
                                billBank.set("eafc_billid", billId);
                                billBankList.add(billBank);
                            }
                        } else {
                            // 对回单摘要
                            Long bankId = bankMap.get(billBank.getString("eafc_bankreceiptno"));
                            if (bankId != null) {
                                billBank.set("eafc_bankreceiptid", bankId);
                                billBankList.add(billBank);
                            }
                        }
                    }

                    // 保存更新好业务关联id的单据回单关系数据 & 刷新心跳
                    if (billBankList.size() > 0) {
                        SaveServiceHelper.save(billBankList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billBankIds.size());



            // Only the upstream side is filled in, and eafc_billid of these rows is not touched.
            // Upstream ids come from eafc_base_bill rather than eafc_bill.
            LOGGER.info("开始更新单据上下游关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据上下游关系
            QFilter qFilter3 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_billid", "=", 0L);
            // 分页批量处理单据上下游关系的数据
            List<Object> upperBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_relation",
                    qFilter3.toArray(), "id", -1);
            DataPagerExecHelper<Object> upperBillDataHelper = new DataPagerExecHelper<Object>(upperBillIds
                    , 1000, new HashMap<>());
            upperBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
                            "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(billRelations.length);
                    for (DynamicObject billRelation : billRelations) {
                        upperUniqueIds.add(billRelation.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billRelationList = Lists.newArrayList();
                    for (DynamicObject billRelation : billRelations) {
                        Long billId = baseBillMap.get(billRelation.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            billRelation.set("eafc_upper_billid", billId);
                            billRelationList.add(billRelation);
                        }
                    }

                    // 保存更新好业务关联id的单据上下游关系数据 & 刷新心跳
                    if (billRelationList.size() > 0) {
                        SaveServiceHelper.save(billRelationList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据上下游关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillIds.size());

            // The upstream bill id is resolved from eafc_base_bill by eafc_upper_uniqueid, as for
            // bill relations.
            LOGGER.info("开始更新自定义单据与业务单据关联关系,批次号：{}", paramMap.get("batchNumber"));
            // 自定义单据与业务单据关联关系
            QFilter qFilter4 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_billid", "=", 0L);
            // 分页批量处理自定义单据与业务单据关联关系
            List<Object> billCustomIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_custom",
                    qFilter4.toArray(), "id", -1);
            DataPagerExecHelper<Object> billCustomDataHelper = new DataPagerExecHelper<Object>(billCustomIds
                    , 1000, new HashMap<>());
            billCustomDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                            "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(billCustoms.length);
                    for (DynamicObject billCustom : billCustoms) {
                        upperUniqueIds.add(billCustom.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billCustomList = Lists.newArrayListWithCapacity(billCustoms.length);
                    for (DynamicObject billCustom : billCustoms) {
                        Long billId = baseBillMap.get(billCustom.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            billCustom.set("eafc_upper_billid", billId);
                            billCustomList.add(billCustom);
                        }
                    }

                    // 保存更新好业务关联id的自定义单据与业务单据关联关系数据 & 刷新心跳
                    if (billCustomList.size() > 0) {
                        SaveServiceHelper.save(billCustomList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新自定义单据与业务单据关联关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billCustomIds.size());

            // The resolved id goes into eafc_upper_cusbillid and is also taken from
            // eafc_base_bill.
            LOGGER.info("开始更新自定义单据与自定义单据关联关系,批次号：{}", paramMap.get("batchNumber"));
            // 自定义单据与自定义单据关联关系
            QFilter qFilter4c = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_upper_cusbillid", "=", 0L);
            // 分页批量处理自定义单据与自定义单据关联关系
            List<Object> customCustomIds = QueryServiceHelper.queryPrimaryKeys("eafc_custom_custom",
                    qFilter4c.toArray(), "id", -1);
            DataPagerExecHelper<Object> customCustomDataHelper = new DataPagerExecHelper<Object>(customCustomIds
                    , 1000, new HashMap<>());
            customCustomDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] customCustoms = BusinessDataServiceHelper.load("eafc_custom_custom",
                            "id,eafc_cusbillid,eafc_upper_cusbillid,eafc_uniqueid,eafc_upper_uniqueid",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> upperUniqueIds = new HashSet<>(customCustoms.length);
                    for (DynamicObject customCustom : customCustoms) {
                        upperUniqueIds.add(customCustom.getString("eafc_upper_uniqueid"));
                    }

                    Map<String, Long> baseBillMap = new HashMap<>(upperUniqueIds.size());
                    if (!upperUniqueIds.isEmpty()) {
                        DynamicObjectCollection baseBillColl = QueryServiceHelper.query("eafc_base_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", upperUniqueIds),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : baseBillColl) {
                            baseBillMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> customCustomList = Lists.newArrayListWithCapacity(customCustoms.length);
                    for (DynamicObject customCustom : customCustoms) {
                        Long billId = baseBillMap.get(customCustom.getString("eafc_upper_uniqueid"));
                        if (billId != null) {
                            customCustom.set("eafc_upper_cusbillid", billId);
                            customCustomList.add(customCustom);
                        }
                    }

                    // 保存更新好业务关联id的自定义单据与自定义单据关联关系数据 & 刷新心跳
                    if (customCustomList.size() > 0) {
                        SaveServiceHelper.save(customCustomList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新自定义单据与自定义单据关联关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), customCustomIds.size());




            // This phase adds indirect links. For each row of this batch with both ids resolved,
            // the voucher is also linked to every upstream bill of its bill, as a new
            // eafc_voucher_bill row. The id list is read once before paging, so rows inserted by
            // this phase are not revisited by it.
            LOGGER.info("开始更新上游单据关联凭证关系,批次号：{}", paramMap.get("batchNumber"));
            // 更新上游单据关联凭证关系
            QFilter qFilter5 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_voucherid", "!=", 0L)
                    .and("eafc_billid", "!=", 0L);
            // 查询批次下已关联凭证和单据的凭证单据关系
            List<Object> upperBillVoucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill",
                    qFilter5.toArray(), "id", -1);

            DataPagerExecHelper<Object> upperBillVoucherDataHelper = new DataPagerExecHelper<Object>(upperBillVoucherIds
                    , 1000, new HashMap<>());
            upperBillVoucherDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                            "id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no",
                            new QFilter[] {new QFilter("id", "in", idList)});

                    // 批量预加载所有需要的数据，减少循环内查询
                    Set<Long> allBillIds = Arrays.stream(voucherBills)
                            .map(vb -> vb.getLong("eafc_billid"))
                            .collect(Collectors.toSet());
                    // Upstream relations are keyed by the id found in eafc_billid. Each entry
                    // supplies eafc_upper_billid and eafc_upper_uniqueid for the new row.
                    Map<Long, List<DynamicObject>> upperBillsMap =  batchGetUpperBills(allBillIds);

                    // 获取所有已存在的凭证单据关联关系，用于去重校验
                    Set<String> allVoucherNos = Arrays.stream(voucherBills)
                            .map(vb -> vb.getString("eafc_voucher_no"))
                            .collect(Collectors.toSet());
                    // These are keys already present, in the form upperUniqueId|voucherNo, tested
                    // before each new row is created.
                    Set<String> existingVBKeys = batchQueryExistingVoucherBillKeys(allVoucherNos);

                    List<DynamicObject> voucherBillList = Lists.newArrayList();
                    for (DynamicObject voucherBill : voucherBills) {
                        // 从缓存的Map中获取上游单据
                        List<DynamicObject> upperBillsList = upperBillsMap.getOrDefault(
                                voucherBill.getLong("eafc_billid"), Collections.emptyList());

                        // 去重关联关系数据，避免重复插入
                        List<DynamicObject> filteredUpperBills = new ArrayList<>(upperBillsList);
                        // upperBillsList is copied above before removeIf. Otherwise the list
                        // stored in upperBillsMap would lose entries for later rows with the same
                        // bill id.
                        filteredUpperBills.removeIf(ub ->
                                existingVBKeys.contains(ub.getString("eafc_upper_uniqueid") + "|"
                                        + voucherBill.getString("eafc_voucher_no")));

                        // 收集新的凭证单据关联关系数据
                        voucherBillList.addAll(filteredUpperBills.stream()
                                .map(upperBill -> {
                                    // This is a new row, not a copy. The voucher id and number
                                    // come from the source row, the bill id and number from the
                                    // upstream relation, and eafc_upstream_bill_no names the bill
                                    // whose upstream it is.
                                    DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                    voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                    voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                    voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                    voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                    voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));
                                    voucherBill1.set("eafc_source_system", paramMap.get("dataSource"));
                                    // Rows added here get eafc_is_direct "0" and this batch's
                                    // number. The difference pass later counts only rows of this
                                    // batch, so these count toward it.
                                    voucherBill1.set("eafc_is_direct", "0");
                                    // 记录上游单据是哪个下游单据的上游
                                    voucherBill1.set("eafc_upstream_bill_no", voucherBill.getString("eafc_bill_no"));
                                    return voucherBill1;
                                }).collect(Collectors.toList()));
                    }

                    // 保存新增的凭证单据关联关系数据 & 刷新心跳
                    if (voucherBillList.size() > 0) {
                        SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新上游单据关联凭证关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillVoucherIds.size());

            // Only the voucher side is resolved, and eafc_invoiceid is not touched here.
            LOGGER.info("开始更新凭证发票关系,批次号：{}", paramMap.get("batchNumber"));
            // 凭证与发票的关系
            QFilter qFilter6 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_voucherid", "=", 0L);
            // 分页批量处理凭证发票关系的数据
            List<Object> voucherInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
                    qFilter6.toArray(), "id", -1);
            DataPagerExecHelper<Object> voucherInvoiceDataHelper = new DataPagerExecHelper<Object>(voucherInvoiceIds
                    , 1000, new HashMap<>());
            voucherInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                            "id,eafc_voucherid,eafc_voucherno",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> voucherNos = new HashSet<>(voucherInvoices.length);
                    for (DynamicObject voucherInvoice : voucherInvoices) {
                        voucherNos.add(voucherInvoice.getString("eafc_voucherno"));
                    }

                    Map<String, Long> voucherMap = new HashMap<>(voucherNos.size());
                    if (!voucherNos.isEmpty()) {
                        DynamicObjectCollection voucherColl = QueryServiceHelper.query("eafc_voucher",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", voucherNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject v : voucherColl) {
                            voucherMap.put(v.getString("eafc_uniqueid"), v.getLong("id"));
                        }
                    }

                    List<DynamicObject> voucherInvoiceList = Lists.newArrayListWithCapacity(voucherInvoices.length);
                    for (DynamicObject voucherInvoice : voucherInvoices) {
                        Long voucherId = voucherMap.get(voucherInvoice.getString("eafc_voucherno"));
                        if (voucherId != null) {
                            voucherInvoice.set("eafc_voucherid", voucherId);
                            voucherInvoiceList.add(voucherInvoice);
                        }
                    }

                    // 保存更新好业务关联id的凭证发票关系数据 & 刷新心跳
                    if (voucherInvoiceList.size() > 0) {
                        SaveServiceHelper.save(voucherInvoiceList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新凭证发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherInvoiceIds.size());

            // Only the bill side is resolved, and eafc_invoiceid is not touched here.
            LOGGER.info("开始更新单据发票关系,批次号：{}", paramMap.get("batchNumber"));
            // 单据与发票的关系
            QFilter qFilter7 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                    .and("eafc_billid", "=", 0L);
            // 单据与发票的关系
            List<Object> billInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice",
                    qFilter7.toArray(), "id", -1);
            // 分页批量处理单据发票关系的数据
            DataPagerExecHelper<Object> billInvoiceDataHelper = new DataPagerExecHelper<Object>(billInvoiceIds
                    , 1000, new HashMap<>());
            billInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                            "id,eafc_billid,eafc_textfield",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> billNos = new HashSet<>(billInvoices.length);
                    for (DynamicObject billInvoice : billInvoices) {
                        // On this entity the bill's unique number is kept in eafc_textfield.
                        billNos.add(billInvoice.getString("eafc_textfield"));
                    }

                    Map<String, Long> billMap = new HashMap<>(billNos.size());
                    if (!billNos.isEmpty()) {
                        DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill",
                                "id,eafc_uniqueid",
                                new QFilter[] {new QFilter("eafc_uniqueid", "in", billNos),
                                        new QFilter("eafc_data_stauts", "!=", "9")});
                        for (DynamicObject b : billColl) {
                            billMap.put(b.getString("eafc_uniqueid"), b.getLong("id"));
                        }
                    }

                    List<DynamicObject> billInvoiceList = Lists.newArrayListWithCapacity(billInvoices.length);
                    for (DynamicObject billInvoice : billInvoices) {
                        Long billId = billMap.get(billInvoice.getString("eafc_textfield"));
                        if (billId != null) {
                            billInvoice.set("eafc_billid", billId);
                            billInvoiceList.add(billInvoice);
                        }
                    }

                    // 保存更新好业务关联id的单据发票关系数据 & 刷新心跳
                    if (billInvoiceList.size() > 0) {
                        SaveServiceHelper.save(billInvoiceList.toArray(new DynamicObject[]{}));
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新单据发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billInvoiceIds.size());

            // Reverse pass. Records of this batch with business number PZ, DY or HD write their
            // own id into relation rows of other batches that name them by unique number but still
            // hold 0 for that id.
            LOGGER.info("开始更新非本批次关系,批次号：{}", paramMap.get("batchNumber"));
            // 获取所有的 凭证、单据、回单
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                            new QFilter("eafc_business.number", "in", Arrays.asList(new String[]{"PZ", "DY", "HD"}))}, "id", -1);
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds
                    , 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObjectCollection baseBills = QueryServiceHelper.query("eafc_base_bill",
                            "id,eafc_uniqueid,eafc_business.eafc_businesstype",
                            new QFilter[] {new QFilter("id", "in", idList)});
                    Set<String> type1UniqueIds = new HashSet<>(baseBills.size());
                    Set<String> type3UniqueIds = new HashSet<>(baseBills.size());
                    Set<String> type13UniqueIds = new HashSet<>(baseBills.size());
                    Map<String, DynamicObject> type1Map = new HashMap<>(baseBills.size());
                    Map<String, DynamicObject> type3Map = new HashMap<>(baseBills.size());
                    Map<String, DynamicObject> type13Map = new HashMap<>(baseBills.size());
                    for (DynamicObject baseBill : baseBills) {
                        int bizType = baseBill.getInt("eafc_business.eafc_businesstype");
                        String uniqueId = baseBill.getString("eafc_uniqueid");
                        if (bizType == 1) {
                            type1UniqueIds.add(uniqueId);
                            type1Map.put(uniqueId, baseBill);
                        } else if (bizType == 3) {
                            type3UniqueIds.add(uniqueId);
                            type3Map.put(uniqueId, baseBill);
                        } else  {
                            type13UniqueIds.add(uniqueId);
                            type13Map.put(uniqueId, baseBill);
                        }
                    }

                    // batchNumber must be non-null here because toString throws otherwise. The
                    // earlier QFilters only passed the raw value.
                    String batchNumber = paramMap.get("batchNumber").toString();
                    Object dataSource = paramMap.get("dataSource");


                    // 业务类型为 1-凭证,需要关联凭证单据关系,凭证回单关系
                    Map<String, List<DynamicObject>> type1VoucherBillMap = new HashMap<>(type1UniqueIds.size());
                    if (!type1UniqueIds.isEmpty()) {
                        // These are voucher-bill rows of other batches that name this voucher by
                        // number but lack its id.
                        DynamicObject[] allVoucherBills = partitionedLoad("eafc_voucher_bill",
                                EafcUtil.getAllFieldSql("eafc_voucher_bill"), "eafc_voucher_no", type1UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "=", 0L));
                        for (DynamicObject vb : allVoucherBills) {
                            type1VoucherBillMap.computeIfAbsent(vb.getString("eafc_voucher_no"), k -> new ArrayList<>()).add(vb);
                        }
                    }
                    Map<String, List<DynamicObject>> type1VoucherBankMap = new HashMap<>(type1UniqueIds.size());
                    if (!type1UniqueIds.isEmpty()) {
                        DynamicObject[] allVoucherBanks = partitionedLoad("eafc_voucher_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), "eafc_voucher_no", type1UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "=", 0L));
                        for (DynamicObject vbk : allVoucherBanks) {
                            type1VoucherBankMap.computeIfAbsent(vbk.getString("eafc_voucher_no"), k -> new ArrayList<>()).add(vbk);
                        }
                    }
                    // type1: 预查询上游单据-凭证关联关系,用于去重
                    Set<Long> type1BillIdsForUpper = new HashSet<>(type1VoucherBillMap.size());
                    for (List<DynamicObject> vbList : type1VoucherBillMap.values()) {
                        for (DynamicObject vb : vbList) {
                            long billId = vb.getLong("eafc_billid");
                            if (billId != 0) {
                                type1BillIdsForUpper.add(billId);
                            }
                        }
                    }
                    Map<Long, List<DynamicObject>> type1UpperBillsMap = batchGetUpperBills(type1BillIdsForUpper);
                    Set<String> type1UpperUniqueIds = new HashSet<>(type1UpperBillsMap.size());
                    for (List<DynamicObject> upList : type1UpperBillsMap.values()) {
                        for (DynamicObject up : upList) {
                            type1UpperUniqueIds.add(up.getString("eafc_upper_uniqueid"));
                        }
                    }
                    // Existing keys have the form upperUniqueId|voucherNo, the form tested at
                    // removeIf below.
                    Set<String> type1ExistingKeys = batchQueryExistingVoucherBillKeys(type1UpperUniqueIds);

                    for (Map.Entry<String, DynamicObject> entry : type1Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        List<DynamicObject> voucherBills = type1VoucherBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBills.isEmpty()) {
                            // 查询并赋值其上游单号
                            List<DynamicObject> relationList = Lists.newArrayList();
                            for (DynamicObject voucherBill : voucherBills) {
                                // Only eafc_voucherid is filled in. The loaded row keeps its own
                                // batch number and bill id.
                                voucherBill.set("eafc_voucherid", baseBill.get("id"));
                                relationList.add(voucherBill);

                                // 从预查询的Map中获取上游单据，减少循环内查询
                                long billId = voucherBill.getLong("eafc_billid");
                                // This is copied before removeIf so that the list held in
                                // type1UpperBillsMap stays whole for other rows pointing at the
                                // same bill.
                                List<DynamicObject> upperBills = Lists.newArrayList(
                                        type1UpperBillsMap.getOrDefault(billId, Collections.emptyList()));

                                // 去重关联关系数据，避免重复插入
                                String voucherNo = voucherBill.getString("eafc_voucher_no");
                                upperBills.removeIf(up -> type1ExistingKeys.contains(
                                        up.getString("eafc_upper_uniqueid") + "|" + voucherNo));

                                if (!upperBills.isEmpty()) {
                                    LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                            batchNumber, voucherBill.get("eafc_bill_no"), upperBills.size());
                                    // 若上游单据不为空,则在关联表中保存一份
                                    relationList.addAll(upperBills.stream()
                                            .map(upperBill -> {
                                                final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                                newVB.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                                newVB.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                                newVB.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                                newVB.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                                // Like the rows added in the upstream phase, these
                                                // take this batch's number and eafc_is_direct "0",
                                                // not the number of the row they derive from.
                                                newVB.set("eafc_batchnum", batchNumber);
                                                newVB.set("eafc_source_system", dataSource);
                                                newVB.set("eafc_is_direct", "0");
                                                // 记录上游单据是哪个下游单据的上游
                                                newVB.set("eafc_upstream_bill_no", voucherBill.getString("eafc_bill_no"));
                                                return newVB;
                                            })
                                            .collect(Collectors.toList()));
                                }
                            }
                            // There is one save per voucher, holding the updated rows and the new
                            // upstream rows together.
                            SaveServiceHelper.save(relationList.toArray(new DynamicObject[]{}));
                        }

                        // 更新凭证回单关系
                        voucherBills = type1VoucherBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBills.isEmpty()) {
                            for (DynamicObject voucherBill : voucherBills) {
                                voucherBill.set("eafc_voucherid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(voucherBills.toArray(new DynamicObject[]{}));
                        }
                    }


                    // 业务类型为 3-单据,需要关联单据上下游关系, 凭证单据关系, 单据回单关系
                    Map<String, List<DynamicObject>> type3UpRelationMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are relations of other batches in which this bill is the upstream
                        // side and its id is still 0.
                        DynamicObject[] allUpRelations = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_upper_uniqueid", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_upper_billid", "=", 0L));
                        for (DynamicObject rel : allUpRelations) {
                            type3UpRelationMap.computeIfAbsent(rel.getString("eafc_upper_uniqueid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    Map<String, List<DynamicObject>> type3DownRelationMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are relations of other batches in which this bill is the
                        // downstream side and its id is still 0.
                        DynamicObject[] allDownRelations = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_uniqueid", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject rel : allDownRelations) {
                            type3DownRelationMap.computeIfAbsent(rel.getString("eafc_uniqueid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    Map<String, List<DynamicObject>> type3VoucherBillMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are voucher-bill rows of other batches that name this bill by
                        // number without its id.
                        DynamicObject[] allVB = partitionedLoad("eafc_voucher_bill",
                                EafcUtil.getAllFieldSql("eafc_voucher_bill"), "eafc_bill_no", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject vb : allVB) {
                            type3VoucherBillMap.computeIfAbsent(vb.getString("eafc_bill_no"), k -> new ArrayList<>()).add(vb);
                        }
                    }
                    Map<String, List<DynamicObject>> type3BankBillMap = new HashMap<>(type3UniqueIds.size());
                    if (!type3UniqueIds.isEmpty()) {
                        // These are bill-receipt rows of other batches that name this bill by
                        // number without its id.
                        DynamicObject[] allBB = partitionedLoad("eafc_bill_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), "eafc_bill_no", type3UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_billid", "=", 0L));
                        for (DynamicObject bb : allBB) {
                            type3BankBillMap.computeIfAbsent(bb.getString("eafc_bill_no"), k -> new ArrayList<>()).add(bb);
                        }
                    }

                    // 收集 type3 单据id
                    Set<Long> type3BaseBillIds = new HashSet<>(type3Map.size());
                    for (DynamicObject bb : type3Map.values()) {
                        type3BaseBillIds.add(bb.getLong("id"));
                    }

                    // Upstream and downstream relations are saved before the loads further down.
                    // The eafc_upper_billid lookup for downstream bills therefore already sees the
                    // ids filled in by this loop.
                    for (Map.Entry<String, DynamicObject> entry : type3Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        // 根据单号查询关联的信息列表
                        List<DynamicObject> upRelations = type3UpRelationMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!upRelations.isEmpty()) {
                            for (DynamicObject billRelation : upRelations) {
                                billRelation.set("eafc_upper_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(upRelations.toArray(new DynamicObject[]{}));
                        }
                        List<DynamicObject> downRelations = type3DownRelationMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!downRelations.isEmpty()) {
                            for (DynamicObject billRelation : downRelations) {
                                billRelation.set("eafc_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(downRelations.toArray(new DynamicObject[]{}));
                        }
                    }
                    // 预加载type3的上游单据
                    Map<Long, List<DynamicObject>> type3UpperBillsMap = batchGetUpperBills(type3BaseBillIds);
                    // 批量预加载现有凭证单据关系的去重数据
                    Set<String> type3DedupUniqueIds = new HashSet<>(type3UniqueIds);
                    for (List<DynamicObject> upList : type3UpperBillsMap.values()) {
                        for (DynamicObject up : upList) {
                            type3DedupUniqueIds.add(up.getString("eafc_upper_uniqueid"));
                        }
                    }
                    Set<String> type3ExistingKeys = batchQueryExistingVoucherBillKeys(type3DedupUniqueIds);
                    // 预加载下游单据关系
                    Map<Long, List<DynamicObject>> type3DownBillsMap = new HashMap<>(type3BaseBillIds.size());
                    if (!type3BaseBillIds.isEmpty()) {
                        // This is keyed by eafc_upper_billid: relations of any batch in which this
                        // bill is the upstream bill and the downstream bill is already resolved.
                        DynamicObject[] allDownBills = partitionedLoad("eafc_bill_relation",
                                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
                                "eafc_upper_billid", type3BaseBillIds,
                                new QFilter("eafc_billid", "!=", 0L),
                                new QFilter("eafc_billid", "is not null", null));
                        for (DynamicObject rel : allDownBills) {
                            type3DownBillsMap.computeIfAbsent(rel.getLong("eafc_upper_billid"), k -> new ArrayList<>()).add(rel);
                        }
                    }
                    // 预加载所有下游单据的凭证(关联已有凭证)
                    Set<Object> downBillIdsForVoucher = new HashSet<>(type3DownBillsMap.size());
                    for (List<DynamicObject> downList : type3DownBillsMap.values()) {
                        for (DynamicObject d : downList) {
                            downBillIdsForVoucher.add(d.get("eafc_billid"));
                        }
                    }
                    Map<Object, List<DynamicObject>> downBillVoucherMap = new HashMap<>(downBillIdsForVoucher.size());
                    if (!downBillIdsForVoucher.isEmpty()) {
                        // These are vouchers already linked to the downstream bills in other
                        // batches. Below they are copied onto this bill as indirect links.
                        List<DynamicObject> downVouchers = partitionedQuery("eafc_voucher_bill",
                                "eafc_billid,eafc_voucherid,eafc_voucher_no", "eafc_billid", downBillIdsForVoucher,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_voucherid", "!=", 0L));
                        for (DynamicObject dv : downVouchers) {
                            downBillVoucherMap.computeIfAbsent(dv.get("eafc_billid"), k -> new ArrayList<>()).add(dv);
                        }
                    }
                    // This is a second pass over the same bills. relationList gathers updated rows
                    // and new rows, so each bill is saved once.
                    for (Map.Entry<String, DynamicObject> entry : type3Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        List<DynamicObject> voucherBills = type3VoucherBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        List<DynamicObject> relationList = Lists.newArrayList();
                        if (!voucherBills.isEmpty()) {
                            // 从预加载的Map中获取上游单据(无需循环内查询)
                            long baseBillId = baseBill.getLong("id");
                            List<DynamicObject> upperBills = type3UpperBillsMap.getOrDefault(baseBillId, Collections.emptyList());

                            // 更新凭证单据关系
                            for (DynamicObject voucherBill : voucherBills) {
                                voucherBill.set("eafc_billid", baseBill.get("id"));
                                relationList.add(voucherBill);
                                // 使用预加载的集合去重
                                String voucherNo = voucherBill.getString("eafc_voucher_no");
                                // filter builds a new list, so upperBills in type3UpperBillsMap is
                                // not changed for the next voucher row.
                                List<DynamicObject> filteredUpperBills = upperBills.stream()
                                        .filter(up -> !type3ExistingKeys.contains(
                                                up.getString("eafc_upper_uniqueid") + "|" + voucherNo))
                                        .collect(Collectors.toList());
                                if (!filteredUpperBills.isEmpty()) {
                                    LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                            batchNumber, baseBill.get("eafc_uniqueid"), filteredUpperBills.size());
                                    // 单据所关联的上游单据,此单据关联过的凭证是否有所遗漏
                                    // 若上游单据不为空,则在关联凭证表中保存一份
                                    relationList.addAll(filteredUpperBills.stream()
                                            .map(upperBill -> {
                                                final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                                newVB.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
                                                newVB.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
                                                newVB.set("eafc_billid", upperBill.get("eafc_upper_billid"));
                                                newVB.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));
                                                newVB.set("eafc_batchnum", batchNumber);
                                                newVB.set("eafc_source_system", dataSource);
                                                newVB.set("eafc_is_direct", "0");
                                                // 记录上游单据是哪个下游单据的上游
                                                newVB.set("eafc_upstream_bill_no", baseBill.getString("eafc_uniqueid"));
                                                return newVB;
                                            })
                                            .collect(Collectors.toList()));
                                }
                            }
                        }
                        // 更新下游单据所关联的凭证
                        // 找到引用该单据的单据
                        long baseBillId = baseBill.getLong("id");
                        List<DynamicObject> downBills = type3DownBillsMap.getOrDefault(baseBillId, Collections.emptyList());
                        if (!downBills.isEmpty()) {
                            // 从预加载的Map中获取下游单据的凭证
                            List<DynamicObject> downVouchers = new ArrayList<>();
                            Map<Object, String> downBillNoMap = new HashMap<>(downBills.size());
                            for (DynamicObject downBill : downBills) {
                                downBillNoMap.put(downBill.get("eafc_billid"), downBill.getString("eafc_uniqueid"));
                                List<DynamicObject> vouchers = downBillVoucherMap.getOrDefault(
                                        downBill.get("eafc_billid"), Collections.emptyList());
                                downVouchers.addAll(vouchers);
                            }
                            if (!downVouchers.isEmpty()) {
                                LOGGER.info("新增关联下游单据的凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
                                        batchNumber, baseBill.get("eafc_uniqueid"), downBills.size());
                                for (DynamicObject voucherObj : downVouchers) {
                                    String voucherNo = voucherObj.getString("eafc_voucher_no");
                                    // The key uses this bill's unique number and the voucher
                                    // number, the same upperUniqueId|voucherNo form as the
                                    // upstream keys. A voucher already linked to this bill is
                                    // therefore skipped.
                                    String dedupKey = uniqueId + "|" + voucherNo;
                                    // 使用本地Set去重
                                    if (type3ExistingKeys.contains(dedupKey)) {
                                        continue;
                                    }
                                    final DynamicObject newVB = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                    newVB.set("eafc_voucherid", voucherObj.get("eafc_voucherid"));
                                    newVB.set("eafc_voucher_no", voucherNo);
                                    newVB.set("eafc_billid", baseBill.get("id"));
                                    newVB.set("eafc_bill_no", uniqueId);
                                    newVB.set("eafc_batchnum", batchNumber);
                                    newVB.set("eafc_source_system", dataSource);
                                    newVB.set("eafc_is_direct", "0");
                                    // 记录上游单据是哪个下游单据的上游
                                    newVB.set("eafc_upstream_bill_no", downBillNoMap.getOrDefault(voucherObj.get("eafc_billid"), ""));
                                    // The key is added to type3ExistingKeys right after queuing. A
                                    // voucher reached through two downstream bills in this page is
                                    // then queued only once, and the set is shared by all type 3
                                    // bills of the page.
                                    relationList.add(newVB);
                                    // 标记已处理,防止同批次内重复插入
                                    type3ExistingKeys.add(dedupKey);
                                }
                            }
                        }
                        // Updated rows and new rows go into one save, and nothing is saved for a
                        // bill with neither.
                        if (!relationList.isEmpty()) {
                            SaveServiceHelper.save(relationList.toArray(new DynamicObject[]{}));
                        }
                        // 单据回单关系关联
                        List<DynamicObject> bankBills = type3BankBillMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!bankBills.isEmpty()) {
                            for (DynamicObject bankBill : bankBills) {
                                bankBill.set("eafc_billid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(bankBills.toArray(new DynamicObject[]{}));
                        }
                    }


                    // 业务类型为 13-回单,需要关联凭证回单关系,单据回单关系
                    // 预加载 type13 批量数据
                    Map<String, List<DynamicObject>> type13VoucherBankMap = new HashMap<>(type13UniqueIds.size());
                    if (!type13UniqueIds.isEmpty()) {
                        // These are voucher-receipt rows of other batches that name this receipt
                        // by number without its id.
                        DynamicObject[] allVBanks = partitionedLoad("eafc_voucher_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), "eafc_bankreceiptno", type13UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_bankreceiptid", "=", 0L));
                        for (DynamicObject vbk : allVBanks) {
                            type13VoucherBankMap.computeIfAbsent(vbk.getString("eafc_bankreceiptno"), k -> new ArrayList<>()).add(vbk);
                        }
                    }
                    Map<String, List<DynamicObject>> type13BillBankMap = new HashMap<>(type13UniqueIds.size());
                    if (!type13UniqueIds.isEmpty()) {
                        DynamicObject[] allBBanks = partitionedLoad("eafc_bill_bank_receipt",
                                EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), "eafc_bankreceiptno", type13UniqueIds,
                                new QFilter("eafc_batchnum", "!=", batchNumber),
                                new QFilter("eafc_bankreceiptid", "=", 0L));
                        for (DynamicObject bb : allBBanks) {
                            type13BillBankMap.computeIfAbsent(bb.getString("eafc_bankreceiptno"), k -> new ArrayList<>()).add(bb);
                        }
                    }

                    for (Map.Entry<String, DynamicObject> entry : type13Map.entrySet()) {
                        String uniqueId = entry.getKey();
                        DynamicObject baseBill = entry.getValue();
                        // 更新凭证回单关系
                        List<DynamicObject> voucherBanks = type13VoucherBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!voucherBanks.isEmpty()) {
                            for (DynamicObject voucherBank : voucherBanks) {
                                // Only eafc_bankreceiptid is set, and the row keeps its batch
                                // number and voucher id.
                                voucherBank.set("eafc_bankreceiptid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(voucherBanks.toArray(new DynamicObject[]{}));
                        }
                        // 更新单据回单关系
                        List<DynamicObject> billBanks = type13BillBankMap.getOrDefault(uniqueId, Collections.emptyList());
                        if (!billBanks.isEmpty()) {
                            for (DynamicObject billBank : billBanks) {
                                billBank.set("eafc_bankreceiptid", baseBill.get("id"));
                            }
                            SaveServiceHelper.save(billBanks.toArray(new DynamicObject[]{}));
                        }
                    }

                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新非本批次关系,批次号:{}", paramMap.get("batchNumber"));

            LOGGER.info("开始更新关联文件差异数,批次号：{}", paramMap.get("batchNumber"));
            // 关联文件差异数
            QFilter qFilter8 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    // 关联文件个数不为0
                    .and("eafc_refbill_count", "!=", 0);
            List<Object> detailLogIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
                    qFilter8.toArray(), "id", -1);
            // 分批处理关联文件差异数数据
            DataPagerExecHelper<Object> detailLogDataHelper = new DataPagerExecHelper<Object>(detailLogIds
                    , 1000, new HashMap<>());
            detailLogDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log",
                            EafcUtil.getAllFieldSql("eafc_archive_detail_log"),
                            new QFilter[]{new QFilter("id", "in", idList)});
                    // 通过业务类型id 1,3,13 分类
                    Set<Object> type1BillIds = new HashSet<>();
                    Set<Object> type3BillIds = new HashSet<>();
                    Set<Object> type13BillIds = new HashSet<>();
                    for (DynamicObject detailLog : detailLogs) {
                        DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
                        // Every log must carry eafc_business, or getInt throws and the outer catch
                        // ends the update. Types other than 1, 3 and 13 join no group and keep
                        // their old difference.
                        int busType = businessType.getInt("eafc_businesstype");
                        if (busType == 1) {
                            // The log's eafc_billid holds a voucher id for type 1, a bill id for
                            // type 3 and a receipt id for type 13. The queries below match it
                            // against eafc_voucherid, eafc_billid or eafc_bankreceiptid to suit.
                            type1BillIds.add(detailLog.get("eafc_billid"));
                        } else if (busType == 3) {
                            type3BillIds.add(detailLog.get("eafc_billid"));
                        } else if (busType == 13) {
                            type13BillIds.add(detailLog.get("eafc_billid"));
                        }
                    }
                    String batchNumber = paramMap.get("batchNumber").toString();

                    // 业务类型为1
                    // 获取关联单据中的成功数
                    Map<Object, Integer> type1VBCount = new HashMap<>();
                    // 获取关联回单中的成功数
                    Map<Object, Integer> type1VBankCount = new HashMap<>();
                    // 获取关联单据中的失败摘要
                    Map<Object, List<String>> type1FailBillNos = new HashMap<>();
                    // 获取关联回单中的失败摘要
                    Map<Object, List<String>> type1FailBankNos = new HashMap<>();
                    // Success counts are grouped per voucher id. Failures are rows of this batch
                    // whose other id is still 0, listed by their unique number for the
                    // description.
                    if (!type1BillIds.isEmpty()) {
                        // 查询关联单据
                        DynamicObjectCollection vbSuccessColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_voucherid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_billid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_voucherid");
                        for (DynamicObject d : vbSuccessColl) type1VBCount.put(d.get("eafc_voucherid"), d.getInt("cnt"));

                        // 查询关联回单
                        DynamicObjectCollection vbrSuccessColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_voucherid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_bankreceiptid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_voucherid");
                        for (DynamicObject d : vbrSuccessColl) type1VBankCount.put(d.get("eafc_voucherid"), d.getInt("cnt"));

                        // 失败的关联单据摘要
                        DynamicObjectCollection vbFailColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_voucherid,eafc_bill_no",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_billid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbFailColl) {
                            type1FailBillNos.computeIfAbsent(d.get("eafc_voucherid"), k -> new ArrayList<>()).add(d.getString("eafc_bill_no"));
                        }

                        // 失败的关联回单摘要
                        DynamicObjectCollection vbrFailColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_voucherid,eafc_bankreceiptno",
                                new QFilter[]{new QFilter("eafc_voucherid", "in", type1BillIds),
                                        new QFilter("eafc_bankreceiptid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbrFailColl) {
                            type1FailBankNos.computeIfAbsent(d.get("eafc_voucherid"), k -> new ArrayList<>()).add(d.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 业务类型为3
                    Map<Object, Integer> type3VBCount = new HashMap<>();
                    Map<Object, Integer> type3BBankCount = new HashMap<>();
                    Map<Object, List<String>> type3FailVoucherNos = new HashMap<>();
                    Map<Object, List<String>> type3FailBankNos = new HashMap<>();
                    // For bills, successes are resolved voucher and receipt links. Failures list
                    // the voucher and receipt numbers that are still 0.
                    if (!type3BillIds.isEmpty()) {
                        DynamicObjectCollection vbSuccessColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_billid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_voucherid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_billid");
                        for (DynamicObject d : vbSuccessColl) type3VBCount.put(d.get("eafc_billid"), d.getInt("cnt"));

                        DynamicObjectCollection bbSuccessColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_billid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_bankreceiptid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_billid");
                        for (DynamicObject d : bbSuccessColl) type3BBankCount.put(d.get("eafc_billid"), d.getInt("cnt"));

                        DynamicObjectCollection vbFailColl = QueryServiceHelper.query("eafc_voucher_bill",
                                "eafc_billid,eafc_voucher_no",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_voucherid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbFailColl) {
                            type3FailVoucherNos.computeIfAbsent(d.get("eafc_billid"), k -> new ArrayList<>()).add(d.getString("eafc_voucher_no"));
                        }

                        DynamicObjectCollection bbFailColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_billid,eafc_bankreceiptno",
                                new QFilter[]{new QFilter("eafc_billid", "in", type3BillIds),
                                        new QFilter("eafc_bankreceiptid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : bbFailColl) {
                            type3FailBankNos.computeIfAbsent(d.get("eafc_billid"), k -> new ArrayList<>()).add(d.getString("eafc_bankreceiptno"));
                        }
                    }

                    // 业务类型为13
                    Map<Object, Integer> type13VBankCount = new HashMap<>();
                    Map<Object, Integer> type13BBankCount = new HashMap<>();
                    Map<Object, List<String>> type13FailVoucherNos = new HashMap<>();
                    Map<Object, List<String>> type13FailBillNos = new HashMap<>();
                    // For receipts, successes are resolved voucher and bill links. Failures list
                    // the voucher and bill numbers that are still 0.
                    if (!type13BillIds.isEmpty()) {
                        DynamicObjectCollection vbrSuccessColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_bankreceiptid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_voucherid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_bankreceiptid");
                        for (DynamicObject d : vbrSuccessColl) type13VBankCount.put(d.get("eafc_bankreceiptid"), d.getInt("cnt"));

                        DynamicObjectCollection bbSuccessColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_bankreceiptid,count(id) as cnt",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_billid", "!=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)},
                                "eafc_bankreceiptid");
                        for (DynamicObject d : bbSuccessColl) type13BBankCount.put(d.get("eafc_bankreceiptid"), d.getInt("cnt"));

                        DynamicObjectCollection vbrFailColl = QueryServiceHelper.query("eafc_voucher_bank_receipt",
                                "eafc_bankreceiptid,eafc_voucher_no",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_voucherid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : vbrFailColl) {
                            type13FailVoucherNos.computeIfAbsent(d.get("eafc_bankreceiptid"), k -> new ArrayList<>()).add(d.getString("eafc_voucher_no"));
                        }

                        DynamicObjectCollection bbFailColl = QueryServiceHelper.query("eafc_bill_bank_receipt",
                                "eafc_bankreceiptid,eafc_bill_no",
                                new QFilter[]{new QFilter("eafc_bankreceiptid", "in", type13BillIds),
                                        new QFilter("eafc_billid", "=", 0L),
                                        new QFilter("eafc_batchnum", "=", batchNumber)});
                        for (DynamicObject d : bbFailColl) {
                            type13FailBillNos.computeIfAbsent(d.get("eafc_bankreceiptid"), k -> new ArrayList<>()).add(d.getString("eafc_bill_no"));
                        }
                    }

                    // 计算差异数并更新描述字段
                    String relBillLabel = ResManager.loadKDString("关联单据", "FileHandleServiceImpl_29", "eafc-collect");
                    String failLabel = ResManager.loadKDString("失败;", "FileHandleServiceImpl_30", "eafc-collect");
                    String relBankLabel = ResManager.loadKDString("关联回单", "FileHandleServiceImpl_31", "eafc-collect");
                    String relVoucherLabel = ResManager.loadKDString("关联凭证", "FileHandleServiceImpl_32", "eafc-collect");
                    for (DynamicObject detailLog : detailLogs) {
                        DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
                        int busType = businessType.getInt("eafc_businesstype");
                        Object billId = detailLog.get("eafc_billid");

                        if (busType == 1) {
                            // Only links carrying this batch's number count as successes. A
                            // relation that this batch resolved on a row of another batch does not
                            // lower the difference, but indirect rows added by this batch do.
                            // Example: eafc_refbill_count 5 with three bill links and one receipt
                            // link found gives 5 - 4 = 1. Seven links found would give -2, which
                            // Math.max turns into 0.
                            int successCount = type1VBCount.getOrDefault(billId, 0) + type1VBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            // When the difference is 0, fpy_refbill_status, fpy_desc and
                            // fpy_desc_tag keep their old values and only eafc_refbill_differ is
                            // written.
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                // The failure text is appended to whatever fpy_desc_tag already
                                // holds, so every call that still finds a difference adds the same
                                // failed numbers again. fpy_desc_tag keeps the full text. fpy_desc
                                // gets at most 100 characters plus "...": a 130-character text is
                                // stored as its first 100 characters and "...", 103 in all.
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type1FailBillNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBillLabel).append(no).append(failLabel);
                                }
                                for (String no : type1FailBankNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBankLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        } else if (busType == 3) {
                            int successCount = type3VBCount.getOrDefault(billId, 0) + type3BBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type3FailVoucherNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relVoucherLabel).append(no).append(failLabel);
                                }
                                for (String no : type3FailBankNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBankLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        } else if (busType == 13) {
                            int successCount = type13VBankCount.getOrDefault(billId, 0) + type13BBankCount.getOrDefault(billId, 0);
                            detailLog.set("eafc_refbill_differ", Math.max(detailLog.getInt("eafc_refbill_count") - successCount, 0));
                            if (detailLog.getInt("eafc_refbill_differ") != 0) {
                                StringBuilder desc = new StringBuilder(StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
                                for (String no : type13FailVoucherNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relVoucherLabel).append(no).append(failLabel);
                                }
                                for (String no : type13FailBillNos.getOrDefault(billId, Collections.emptyList())) {
                                    desc.append(relBillLabel).append(no).append(failLabel);
                                }
                                detailLog.set("fpy_refbill_status", "2");
                                detailLog.set("fpy_desc", desc.length() <= 100 ? desc.toString() : desc.substring(0, 100) + "...");
                                detailLog.set("fpy_desc_tag", desc.toString());
                            }
                        }
                    }

                    if (detailLogs.length > 0) {
                        // Every log of the page is saved, including those whose difference was not
                        // changed.
                        SaveServiceHelper.save(detailLogs);
                    }

                    // 刷新心跳
                    refreshTaskHeartbeat(paramMap);
                }
            });
            LOGGER.info("结束更新关联文件差异数,批次号:{},更新个数:{}", paramMap.get("batchNumber"), detailLogIds.size());

            LOGGER.info("fpy_reverse_status:{}", ConfigHelper.getStringSysConfig("fpy_reverse_status"));
            String reverseStatus = ConfigHelper.getStringSysConfig("fpy_reverse_status");
            // The counter is an AtomicInteger because the anonymous pagers below must add to it,
            // and a plain local int cannot be changed from inside them.
            AtomicInteger count = new AtomicInteger(0);
            OperateOption operateOption = OperateOption.create();
            // The same option is passed to every saveOperate of the storage adjustment below.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            // The config value must not be null, or equals throws into the outer catch. Any value
            // other than "1" or "2" skips the adjustment.
            if(reverseStatus.equals("1")){
                // 依据发票存储形式调整凭证和单据存储形式
                LOGGER.info("开始依据发票存储形式自动调整单据、凭证存储形式,批次号:{}", paramMap.get("batchNumber"));
                // 获取本批次已关联凭证和发票的凭证发票关系
                List<Object> voucherInvoiceIdList = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_voucherid", "!=", 0L),
                                new QFilter("eafc_invoiceid", "!=", 0L)}, "id", -1);
                DataPagerExecHelper<Object> voucherInvoiceIdListDataHelper =
                        new DataPagerExecHelper<>(voucherInvoiceIdList, 1000, new HashMap<>());
                voucherInvoiceIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        // 批量加载凭证发票关系数据
                        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                                "eafc_voucherid,eafc_invoiceid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (voucherInvoices.length > 0) {
                            // 先筛选出发票实物存储形式的发票，再筛选出凭证
                            // 收集发票id
                            Set<Object> invoiceIds = Arrays.stream(voucherInvoices)
                                    .map(vi -> vi.get("eafc_invoiceid"))
                                    .collect(Collectors.toSet());
                            // 获取发票实物存储形式的发票id集合
                            Set<Object> physicalInvoiceIds = new HashSet<>();
                            // Only invoices with eafc_entity_status "2" drive the change.
                            // Relations to other invoices are dropped from this page.
                            DynamicObjectCollection invoiceColl = QueryServiceHelper.query("eafc_invoice", "id",
                                    new QFilter[] {new QFilter("id", "in", invoiceIds),
                                        new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : invoiceColl) {
                                physicalInvoiceIds.add(d.get("id"));
                            }
                            // 过滤出需要调整凭证存储形式的关系数据
                            List<DynamicObject> updateVoucherInvoices = Arrays.stream(voucherInvoices)
                                    .filter(vi -> physicalInvoiceIds.contains(vi.get("eafc_invoiceid")))
                                    .collect(Collectors.toList());

                            // Voucher ids may repeat when a voucher has several such invoices. The
                            // in-filter loads each voucher once.
                            if (!updateVoucherInvoices.isEmpty()) {
                                // 批量加载需要更新的凭证
                                Object[] voucherIds = updateVoucherInvoices.stream()
                                        .map(vi -> vi.get("eafc_voucherid"))
                                        .toArray();
                                DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                        EafcUtil.getAllFieldSql("eafc_voucher"),
                                        new QFilter[] {new QFilter("id", "in", voucherIds)
                                        });
                                // 更新凭证存储形式为实物
                                LOGGER.info("依据发票存储形式自动调整凭证存储形式,调整前:{}",
                                        Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject voucher : vouchers) {
                                    voucher.set("eafc_entity_status", "2");
                                }
                                // These are saved through saveOperate with the option above,
                                // unlike the relation rows. The count adds every voucher loaded,
                                // including those already at "2".
                                SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                count.addAndGet(vouchers.length);
                            }
                        }
                    }
                });

                // 处理单据发票关系
                List<Object> billInvoiceIdList = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_billid", "!=", 0L),
                                new QFilter("eafc_invoiceid", "!=", 0L)}, "id", -1);

                DataPagerExecHelper<Object> billInvoiceIdListDataHelper =
                        new DataPagerExecHelper<>(billInvoiceIdList , 1000, new HashMap<>());
                billInvoiceIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                                "eafc_billid,eafc_invoiceid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (billInvoices.length > 0) {
                            // 先筛选出发票实物存储形式的发票，再筛选出单据
                            // 收集发票id
                            Set<Object> invoiceIds = Arrays.stream(billInvoices)
                                    .map(bi -> bi.get("eafc_invoiceid"))
                                    .collect(Collectors.toSet());
                            // 批量查询出实物存储形式的发票id
                            Set<Object> physicalInvoiceIds = new HashSet<>();
                            DynamicObjectCollection invoiceColl = QueryServiceHelper.query("eafc_invoice", "id",
                                    new QFilter[] {new QFilter("id", "in", invoiceIds),
                                        new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : invoiceColl) {
                                physicalInvoiceIds.add(d.get("id"));
                            }

                            // 过滤出需要调整单据存储形式的关系数据
                            List<DynamicObject> updateBillInvoices = Arrays.stream(billInvoices)
                                    .filter(bi -> physicalInvoiceIds.contains(bi.get("eafc_invoiceid")))
                                    .collect(Collectors.toList());
                            if (!updateBillInvoices.isEmpty()) {
                                // 根据关系表数据中的单据id，批量查询单据
                                Object[] billIds = updateBillInvoices.stream()
                                        .map(bi -> bi.get("eafc_billid"))
                                        .toArray();
                                DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill",
                                        EafcUtil.getAllFieldSql("eafc_bill"),
                                        new QFilter[] {new QFilter("id", "in", billIds)
                                        });
                                // 更新单据存储形式为实物
                                LOGGER.info("依据发票存储形式自动调整单据存储形式,调整前:{}",
                                        Arrays.stream(bills).map(bill1 -> bill1.get("id") + "-" + bill1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject bill : bills) {
                                    bill.set("eafc_entity_status", "2");
                                }
                                SaveServiceHelper.saveOperate("eafc_bill", bills, operateOption);
                                count.addAndGet(bills.length);

                                // 单据存储形式更新后，批量更新关联的凭证存储形式
                                DynamicObjectCollection voucherBillsColl = QueryServiceHelper.query("eafc_voucher_bill",
                                        "eafc_voucherid",
                                        new QFilter[]{new QFilter("eafc_billid", "in",
                                                Arrays.stream(bills).map(bill1 -> bill1.get("id")).toArray()), // 只查询已更新为实物存储形式的单据
                                                new QFilter("eafc_voucherid", "!=", 0L)
                                        });

                                if (!voucherBillsColl.isEmpty()) {
                                    // 根据凭证id集合批量查询凭证数据，更新存储形式
                                    Object[] voucherIds = voucherBillsColl.stream()
                                            .map(vb -> vb.get("eafc_voucherid"))
                                            .toArray();
                                    DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                            EafcUtil.getAllFieldSql("eafc_voucher")
                                            , new QFilter[]{new QFilter("id", "in", voucherIds)});
                                    // 更新凭证存储形式为实物
                                    LOGGER.info("依据发票存储形式自动调整单据关联凭证存储形式,调整前:{}",
                                            Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                    .collect(Collectors.joining(";")));
                                    for (DynamicObject voucher : vouchers) {
                                        voucher.set("eafc_entity_status", "2");
                                    }
                                    SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                    count.addAndGet(vouchers.length);
                                }
                            }
                        }
                    }
                });
                // The count sums both invoice paths, so a voucher reached through its own invoice
                // and through a bill counts twice.
                LOGGER.info("结束依据发票存储形式自动调整单据、凭证存储形式,批次号:{},更新个数:{}", paramMap.get("batchNumber"), count.get());
            }else if(reverseStatus.equals("2")){
                // 依据单据存储形式调整凭证存储形式
                LOGGER.info("开始依据单据存储形式自动调整凭证存储形式,批次号:{}", paramMap.get("batchNumber"));
                // 获取凭证单据关系中已存在关联的单据
                List<Object> voucherBillIdList = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill",
                        new QFilter[]{new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
                                new QFilter("eafc_voucherid", "!=", 0L),
                                new QFilter("eafc_billid", "!=", 0L)}, "id", -1);

                DataPagerExecHelper<Object> voucherBillIdListDataHelper =
                        new DataPagerExecHelper<>(voucherBillIdList , 1000, new HashMap<>());
                voucherBillIdListDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                                "eafc_voucherid,eafc_billid",
                                new QFilter[] {new QFilter("id", "in", idList)});
                        if (voucherBills.length > 0) {
                            // 先筛选出单据实物存储形式的单据，再筛选出凭证
                            // 收集单据id
                            Set<Object> billIds = Arrays.stream(voucherBills)
                                    .map(vb -> vb.get("eafc_billid"))
                                    .collect(Collectors.toSet());
                            // 获取单据实物存储形式的单据id集合
                            Set<Object> physicalBillIds = new HashSet<>();
                            // Only bills already at eafc_entity_status "2" pass their status on to
                            // linked vouchers.
                            DynamicObjectCollection billColl = QueryServiceHelper.query("eafc_bill", "id",
                                    new QFilter[] {new QFilter("id", "in", billIds),
                                            new QFilter("eafc_entity_status", "=", "2")});
                            for (DynamicObject d : billColl) {
                                physicalBillIds.add(d.get("id"));
                            }
                            // 过滤出需要调整凭证存储形式的关系数据
                            List<DynamicObject> updateVoucherBills = Arrays.stream(voucherBills)
                                    .filter(vb -> physicalBillIds.contains(vb.get("eafc_billid")))
                                    .collect(Collectors.toList());

                            if (!updateVoucherBills.isEmpty()) {
                                // 批量加载需要更新的凭证
                                Object[] voucherIds = updateVoucherBills.stream()
                                        .map(vb -> vb.get("eafc_voucherid"))
                                        .toArray();
                                DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                                        EafcUtil.getAllFieldSql("eafc_voucher"),
                                        new QFilter[] {new QFilter("id", "in", voucherIds)
                                        });
                                // 更新凭证存储形式为实物
                                LOGGER.info("依据单据存储形式自动调整凭证存储形式,调整前:{}",
                                        Arrays.stream(vouchers).map(voucher1 -> voucher1.get("id") + "-" + voucher1.get("eafc_entity_status"))
                                                .collect(Collectors.joining(";")));
                                for (DynamicObject voucher : vouchers) {
                                    voucher.set("eafc_entity_status", "2");
                                }
                                SaveServiceHelper.saveOperate("eafc_voucher", vouchers, operateOption);
                                // This adds the number of vouchers loaded in this page. A voucher
                                // found in two pages is counted in each.
                                count.addAndGet(vouchers.length);
                            }
                        }
                    }
                });
                LOGGER.info("结束依据单据存储形式自动调整凭证存储形式,批次号:{},更新个数:{}", paramMap.get("batchNumber"), count.get());
            }

        } catch (Exception e) {
            // The error is logged with the batch number and swallowed, so the caller returns
            // normally after any failure.
            LOGGER.error("更新关系失败,批次号:" + paramMap.get("batchNumber"), e);
        }
    }

}
