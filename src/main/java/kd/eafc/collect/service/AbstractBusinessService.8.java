package kd.eafc.collect.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.EafcUtil;

/**
 * Records relations between bills, vouchers and bank receipts, choosing the
 * target table and lock key from the document type and business type.
 */
public abstract class AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);

    /**
     * 新增单据关联关系接口，主要为单据和凭证两两，凭证和回单两两
     *
     * @param xmlRefbillDTO
     * @param xmlDataMap
     * @param paramMap
     */
    private void insertRelation(XmlRefbillDTO xmlRefbillDTO, Map<String, Object> xmlDataMap, Map<String, Object> paramMap) {
        // Routing depends on the document type and, for some types, on the business type's number
        // or numeric type. A document type that matches no branch saves nothing and logs nothing.
        // This cast runs before the try, so a value of the wrong type escapes as
        // ClassCastException. Every failure inside the try is only logged, and the caller gets no
        // signal.
        BusinessTypeDto businessTypeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
        try {
            // The key read here is lowercase "billid", separate from the "billId" tested below. If
            // it is absent, toString throws and the call ends in the catch with nothing saved. The
            // value is written back onto the DTO, so the caller sees it afterwards.
            xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
            //业务系统的凭证与回单之间建立关联关系
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                //业务单据回单凭证关联表
                if (null != xmlDataMap.get("billId")) {
                    // The lock key puts the voucher number first. The "srcVoucher" branch builds
                    // its key from the same two numbers in the same order. So one voucher-bill
                    // pair arriving from either side locks the same key, and the load-then-save
                    // below cannot run twice at once for it.
                    String lockKeyRefBill = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    DLock lockRefBill = DLock.create(lockKeyRefBill);
                    try {
                        lockRefBill.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        } else {
                            //不为空，且已接收失败数据补关联关系，只返回，不更新数据
                            if (xmlDataMap.containsKey("receiveFailSaveRelation")) {
                                // Only this branch honours "receiveFailSaveRelation": an existing
                                // row is left untouched. The return still passes through the
                                // finally, so the lock is released.
                                return;
                            }
                        }
                        // An existing row is updated in place. Resending a pair refreshes its
                        // batch number and source system rather than adding a second row.
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        // A null flag defaults to "1" and a null upstream number to an empty
                        // string, so neither column is saved as null.
                        dynamicObject.set("eafc_is_direct", xmlRefbillDTO.getIsDirect() != null ? xmlRefbillDTO.getIsDirect() : "1");
                        dynamicObject.set("eafc_upstream_bill_no", xmlRefbillDTO.getUpstreamBillNo() != null ? xmlRefbillDTO.getUpstreamBillNo() : "");
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        lockRefBill.unlock();
                    }
                    // Returning here means a "voucher" message carrying both "billId" and "bankId"
                    // records only the bill link. The receipt link below is not reached.
                    return;
                }
                //回单凭证关联表
                if (null != xmlDataMap.get("bankId")) {
                    // The voucher number comes first, matching the key the "bankReturn" branch
                    // builds for the same voucher-receipt pair.
                    String lockKeyBankReceipt = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    DLock lockBankReceipt = DLock.create(lockKeyBankReceipt);
                    try {
                        lockBankReceipt.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getBillid())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        lockBankReceipt.unlock();
                    }
                }
                //单据之间建立关联关系
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype()) && ("PZ".equals(businessTypeDto.getNumber()) || "HD".equals(businessTypeDto.getNumber()))) {
                //单据与业务单据关联关系，凭证生成单据关联表
                if (null != xmlDataMap.get("voucherId")) {
                    // Here the voucher number is the source id, so the arguments are swapped. This
                    // keeps the key identical to the one the "voucher" branch builds for the same
                    // pair.
                    String lockKeyVoucherBill = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    DLock lockVoucherBill = DLock.create(lockKeyVoucherBill);
                    try {
                        lockVoucherBill.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                        }
                        // When both "voucherId" and "bankId" are present, only this voucher-bill
                        // link is written. The else-if skips the receipt link.
                        dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        dynamicObject.set("eafc_is_direct", xmlRefbillDTO.getIsDirect() != null ? xmlRefbillDTO.getIsDirect() : "1");
                        dynamicObject.set("eafc_upstream_bill_no", xmlRefbillDTO.getUpstreamBillNo() != null ? xmlRefbillDTO.getUpstreamBillNo() : "");
                        SaveServiceHelper.saveOperate("eafc_voucher_bill", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bill_no:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockVoucherBill.unlock();
                    }
                } else if (null != xmlDataMap.get("bankId")) {
                    //单据与回单关联关系
                    String lockKeyBillRece = String.format("insertRelation-%s-%s", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    // The bill number comes first, as in the "bankReturn" branch, so both
                    // directions of a bill-receipt pair share one lock.
                    DLock lockBillRece = DLock.create(lockKeyBillRece);
                    try {
                        lockBillRece.lock();
                        QFilter filter = new QFilter("eafc_bankreceiptno", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bill_no", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject.set("eafc_bankreceiptid", xmlDataMap.get("bankId"));
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getBillid(), xmlRefbillDTO.getSrcBillId());
                    } finally {
                        lockBillRece.unlock();
                    }
                }
                //回单与业务建立关联关系
            } else if ("bankReturn".equals(xmlRefbillDTO.getDoctype())) {
                //凭证与回单之间的关联关系
                if (null != xmlDataMap.get("voucherId")) {
                    // The voucher number is the source id here. The swapped order gives the same
                    // key as the receipt case of the "voucher" branch.
                    String lockKeyVouRe = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    DLock lockVouRe = DLock.create(lockKeyVouRe);
                    try {
                        lockVouRe.lock();
                        QFilter filter = new QFilter("eafc_voucher_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        }
                        // "voucherId" takes priority: the bill-receipt link is written only when
                        // no voucher id is present.
                        dynamicObject.set("eafc_voucherid", xmlDataMap.get("voucherId"));
                        dynamicObject.set("eafc_voucher_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_voucher_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_voucher_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockVouRe.unlock();
                    }
                } else if (null != xmlDataMap.get("billId")) {
                    //单据与回单关联关系
                    String lockKeyBillRece = String.format("insertRelation-%s-%s", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    // The bill number is the source id here. The key matches the one "srcVoucher"
                    // builds for the same bill-receipt pair.
                    DLock lockBillRece = DLock.create(lockKeyBillRece);
                    try {
                        lockBillRece.lock();
                        QFilter filter = new QFilter("eafc_bill_no", "=", xmlRefbillDTO.getSrcBillId())
                                .and("eafc_bankreceiptno", "=", xmlRefbillDTO.getBillid());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), filter.toArray());
                        if (null == dynamicObject) {
                            //为空，新增单据关联数据
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                        }
                        dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                        dynamicObject.set("eafc_bill_no", xmlRefbillDTO.getSrcBillId());
                        dynamicObject.set("eafc_bankreceiptno", xmlRefbillDTO.getBillid());
                        dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                        dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                        SaveServiceHelper.saveOperate("eafc_bill_bank_receipt", new DynamicObject[]{dynamicObject}, OperateOption.create());
                        LOGGER.info("新增关联，eafc_bill_no：{}，eafc_bankreceiptno:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                    } finally {
                        lockBillRece.unlock();
                    }
                }
            } else if ("upperSrcVoucher".equals(xmlRefbillDTO.getDoctype()) && businessTypeDto.getBusinessType() >= 500) {
                //自定义类型与业务类型数据之间建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_org", "=", paramMap.get("orgId"));
                // The lookup filters eafc_org by paramMap "orgId", while the value saved into
                // eafc_org comes from "org". Both keys are read from paramMap.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_custom", EafcUtil.getAllFieldSql("eafc_bill_custom"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_custom");
                }
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_billid", xmlDataMap.get("customId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                // Creation date and creator are set on every save. An existing row therefore takes
                // the time and archivist of the latest call, not the first.
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增自定义单据与业务单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperSrcVoucher".equals(xmlRefbillDTO.getDoctype()) || "srcVoucher".equals(xmlRefbillDTO.getDoctype()) && "DY".equals(businessTypeDto.getNumber())) {
                //单据与单据建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                // Because && binds tighter than ||, this branch takes every "upperSrcVoucher"
                // whose numeric type is below 500. It takes "srcVoucher" only when the number is
                // "DY"; "PZ" and "HD" were taken by an earlier branch.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperVoucher".equals(xmlRefbillDTO.getDoctype())) {
                //凭证与凭证建立关联关系
                QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                        .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", EafcUtil.getAllFieldSql("eafc_bill_relation"), filter.toArray());
                if (null == dynamicObject) {
                    //为空，新增单据关联数据
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_relation");
                }
                dynamicObject.set("eafc_org", paramMap.get("org"));
                dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                // Voucher-to-voucher links share eafc_bill_relation with bill-to-bill links and
                // use the same lookup. Only eafc_billid differs, taking "voucherId" here instead
                // of "billId".
                dynamicObject.set("eafc_billid", xmlDataMap.get("voucherId"));
                dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_createdate", new Date());
                dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                SaveServiceHelper.saveOperate("eafc_bill_relation", new DynamicObject[]{dynamicObject}, OperateOption.create());
                LOGGER.info("新增关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
            } else if ("upperCustomBill".equals(xmlRefbillDTO.getDoctype())) {
                //自定义单据与自定义关联关系
                if (businessTypeDto.getBusinessType() >= 500) {
                    //自定义与自定义
                    QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                            .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                            .and("eafc_org", "=", paramMap.get("orgId"));
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_custom_custom", EafcUtil.getAllFieldSql("eafc_custom_custom"), filter.toArray());
                    if (null == dynamicObject) {
                        //为空，新增单据关联数据
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_custom_custom");
                    }
                    dynamicObject.set("eafc_org", paramMap.get("org"));
                    dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                    // Custom-to-custom rows store the id from "customId" in eafc_cusbillid, not
                    // eafc_billid.
                    dynamicObject.set("eafc_cusbillid", xmlDataMap.get("customId"));
                    dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                    dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                    dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                    dynamicObject.set("eafc_createdate", new Date());
                    dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                    SaveServiceHelper.saveOperate("eafc_custom_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                    LOGGER.info("新增自定义单据与自定义单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                } else if (businessTypeDto.getBusinessType() == 3) {
                    //业务类型与自定义
                    QFilter filter = new QFilter("eafc_uniqueid", "=", xmlRefbillDTO.getSrcBillId())
                            .and("eafc_upper_uniqueid", "=", xmlRefbillDTO.getBillid())
                            .and("eafc_org", "=", paramMap.get("orgId"));
                    // Numeric type 3 goes to the bill-custom table. Any other type below 500 saves
                    // nothing for "upperCustomBill".
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_custom", EafcUtil.getAllFieldSql("eafc_bill_custom"), filter.toArray());
                    if (null == dynamicObject) {
                        //为空，新增单据关联数据
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_custom");
                    }
                    dynamicObject.set("eafc_org", paramMap.get("org"));
                    dynamicObject.set("eafc_batchnum", paramMap.get("batchNumber"));
                    dynamicObject.set("eafc_billid", xmlDataMap.get("billId"));
                    dynamicObject.set("eafc_uniqueid", xmlRefbillDTO.getSrcBillId());
                    dynamicObject.set("eafc_upper_uniqueid", xmlRefbillDTO.getBillid());
                    dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
                    dynamicObject.set("eafc_createdate", new Date());
                    dynamicObject.set("eafc_creater", paramMap.get("archivist"));
                    SaveServiceHelper.saveOperate("eafc_bill_custom", new DynamicObject[]{dynamicObject}, OperateOption.create());
                    LOGGER.info("新增业务单据与自定义单据关联，eafc_uniqueid：{}，eafc_upper_uniqueid:{}", xmlRefbillDTO.getSrcBillId(), xmlRefbillDTO.getBillid());
                }
            }
        } catch (Exception e) {
            LOGGER.error("新增关联失败", e);
        }
    }

}
