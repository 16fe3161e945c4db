package kd.eafc.collect.service.impl;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.filecenter.service.FileCenterService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.collections4.CollectionUtils;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 同步文档中心
     * 一次导入单据XML时的链接关系创建
     *
     * @param paramMap 接收参数
     */
    public void syncDocCenter(Map<String, Object> paramMap) {
        LOGGER.info("开始同步文档中心,参数:{}", paramMap.get("batchNumber"));
        Stopwatch stopwatch = Stopwatch.createStarted();
        String tenantId = RequestContext.get().getTenantId();
        try {
            QFilter voucherFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"));
            // 筛选出，原始报文文件以及对应的凭证文件对象和文件id
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                    "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                    voucherFilter.toArray());
            for (DynamicObject voucher : vouchers) {
                Object voucherId = voucher.get("id");
                // Every link for this voucher, including its bills, bank receipts and invoices, is
                // filed under this one business number.
                String bizNo = StringUtil.join(new String[]{voucher.getString("eafc_file_sign"), "_", voucher.getString("eafc_file_code")});
                // 凭证主文件，必有
                DynamicObjectCollection voucherFiles = voucher.getDynamicObjectCollection("eafc_entryfile");
                DynamicObject voucherMainFile = voucherFiles.stream().filter(f ->
                        StringUtil.equals(f.getString("eafc_filetype"), "1")).findFirst().orElse(null);
                docSyncRelation(Collections.singletonList(voucherMainFile.getString("eafc_doc_filefd")), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("主文件", "FileHandleServiceImpl_20", "eafc-collect", new Object[0]));
                // 凭证附件，可空
                List<DynamicObject> voucherAppendFiles = voucherFiles.stream().filter(f ->
                        StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                docSyncRelation(voucherAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("附件", "FileHandleServiceImpl_21", "eafc-collect", new Object[0]));
                // 凭证关联银行回单
                docSyncRelation(getVoucherBankList(voucherId), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("银行回单", "FileHandleServiceImpl_22", "eafc-collect", new Object[0]));
                // 凭证关联发票
                docSyncRelation(getVoucherInvoiceList(voucherId), tenantId, bizNo,
                        ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("发票", "FileHandleServiceImpl_23", "eafc-collect", new Object[0]));

                // 明细文件
                DynamicObject[] bills = getVoucherBillList(voucherId);
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection billFiles = bill.getDynamicObjectCollection("eafc_entryfile");
                    DynamicObject billMainFile = billFiles.stream().filter(f ->
                            StringUtil.equals(f.getString("eafc_filetype"), "1")).findFirst().orElse(null);
                    // Bill files carry an extra "单据" level after "凭证" in the directory names. They
                    // still use the voucher's bizNo, not one of their own.
                    docSyncRelation(Collections.singletonList(billMainFile.getString("eafc_doc_filefd")), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("主文件", "FileHandleServiceImpl_20", "eafc-collect", new Object[0]));
                    // 明细附件，可空
                    List<DynamicObject> billAppendFiles = billFiles.stream().filter(f ->
                            StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                    docSyncRelation(billAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("附件", "FileHandleServiceImpl_21", "eafc-collect", new Object[0]));
                    // 明细关联发票
                    docSyncRelation(getBillInvoiceList(bill.get("id")), tenantId, bizNo,
                            ResManager.loadKDString("凭证", "FileHandleServiceImpl_19", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("单据", "FileHandleServiceImpl_24", "eafc-collect", new Object[0]),
                            ResManager.loadKDString("发票", "FileHandleServiceImpl_23", "eafc-collect", new Object[0]));
                }
            }

        } catch (Exception e) {
            // Any failure stops the whole sync and is only logged; it does not reach the caller.
            // Vouchers already processed keep their document centre links.
            LOGGER.error("同步文档中心失败", e);
            return;
        } finally {
            // This runs on both the normal and the failing path. elapsed(SECONDS) truncates, so a
            // run under one second logs 0.
            stopwatch.stop();
            LOGGER.info("结束同步文档中心,耗时:{}s", stopwatch.elapsed(TimeUnit.SECONDS));
        }
    }

    private List<String> getVoucherBankList(Object voucherId) {
        QFilter voucherBankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid", voucherBankFilter.toArray());
        // Receipts are loaded in two steps: first the link rows for the voucher, then the receipts
        // themselves ordered by createtime. The order of the returned ids follows that ordering.
        QFilter bankFilter = new QFilter("id", "in", Arrays.asList(voucherBanks).stream().map(o -> o.getString("eafc_bankreceiptid")).toArray());
        DynamicObject[] banks = BusinessDataServiceHelper.load("eafc_bank_receipt",
                "id,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                bankFilter.toArray(), "createtime");
        List<String> appendList = Lists.newArrayList();
        for (DynamicObject bank : banks) {
            DynamicObjectCollection files = bank.getDynamicObjectCollection("eafc_entryfile");
            // Unlike vouchers and bills, receipts are not filtered by eafc_filetype. Every entry
            // file of every receipt is linked.
            appendList.addAll(files.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()));
        }
        return appendList;
    }

    private List<String> getVoucherInvoiceList(Object voucherId) {
        QFilter voucherInvoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                "id,eafc_invoiceid", voucherInvoiceFilter.toArray());
        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(voucherInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                "id,eafc_doc_filefd",
                invoiceFilter.toArray(), "createtime");
        // Each invoice contributes exactly one file id, its own eafc_doc_filefd.
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());

    }

    private List<String> getBillInvoiceList(Object billId) {
        QFilter billInvoiceFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
                "id,eafc_invoiceid", billInvoiceFilter.toArray());
        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(billInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                "id,eafc_doc_filefd",
                invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    private DynamicObject[] getVoucherBillList(Object voucherId) {
        QFilter voucherBillFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                "id,eafc_billid", voucherBillFilter.toArray());
        // Bills come back ordered by createtime, so their links are created in that order.
        QFilter billFilter = new QFilter("id", "in", Arrays.asList(voucherBills).stream().map(o -> o.getString("eafc_billid")).toArray());
        return BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                billFilter.toArray(), "createtime");
    }

    /**
     * 文档中心关联关系.
     *
     * @param fileFdList 源文件id
     * @param clientId   档案系统tenantid
     * @param bizNo      业务标识
     * @param bizType    业务类型
     * @param dirName    二级业务类型
     */
    private void docSyncRelation(List<String> fileFdList, String clientId, String bizNo, String bizType, String... dirName) {
        // A null or empty list makes no document centre call, which is why optional attachments
        // can be passed without a check.
        if (CollectionUtils.isNotEmpty(fileFdList)) {
            FileCenterService fileCenterService = new FileCenterService();
            fileCenterService.docCpBatchFile(fileFdList, clientId, bizNo, bizType, dirName);
        }
    }

    /**
     * 批次号 传过来
     * 批次号,xml文件 ，批次 插入一条信息,新增
     * 批次号,xml文件 ，批次 更新当前数据.更新
     */
    private void addInspectBatch(final Map<String, Object> paramMap, final DynamicObject xmlObj, final String rearchflag) {
        try {
            // One inspect batch row exists per batch number and XML id pair. A repeat call only
            // resets its status to "0" instead of inserting a second row.
            if (QueryServiceHelper.exists("eafc_inspect_batch",
                    new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")),
                            new QFilter("fpy_xmlid", "=", xmlObj.get("id"))})) {
                DynamicObject update = BusinessDataServiceHelper.loadSingle("eafc_inspect_batch", "id,eafc_inspect_status", new QFilter[]{
                        new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")),
                        new QFilter("fpy_xmlid", "=", xmlObj.get("id"))});
                update.set("eafc_inspect_status", "0");
                SaveServiceHelper.update(new DynamicObject[]{update});
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_batch");
                dynamicObject.set("org", paramMap.get("orgId"));
                dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
                dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
                dynamicObject.set("eafc_business", ((DynamicObject) paramMap.get("businessType")).get("id"));
                // "addnew" maps to "1" and "update" maps to "2". Any other flag, including null,
                // maps to "3".
                dynamicObject.set("eafc_xml_type", "addnew".equals(rearchflag) ? "1" : "update".equals(rearchflag) ? "2" : "3");
                dynamicObject.set("eafc_xml_path", xmlObj.getString("eafc_fileurl")); //数据地址.文件对象上
                dynamicObject.set("eafc_xml_name", xmlObj.getString("eafc_filename")); //文件名称.文件对象上
                dynamicObject.set("eafc_datasource", paramMap.get("dataSource"));
                dynamicObject.set("eafc_is_delete", "1");
                dynamicObject.set("fpy_xmlid", xmlObj.get("id"));
                SaveServiceHelper.saveOperate("eafc_inspect_batch", new DynamicObject[]{dynamicObject}, OperateOption.create());
            }
        } catch (Exception e) {
            LOGGER.error("插入质检批次失败", e);
        }
    }

    private String getGeneralCode(Long increment) {
        // Worked example: increment 1234 gives count 1 and remain 234, so the letter is 'B' (65 +
        // 1) and the digits are the last three of "000235", giving "B235". Increment 5 gives
        // "A005". The letter comes from the thousands, and the digits always keep exactly three
        // characters.
        int count = ((int) (increment / 1000));
        int remain = (int) (increment % 1000);
        char firstString = (char) (count + 65);
        String generalCode = "000" + (count + remain);
        return firstString + generalCode.substring(generalCode.length() - 3, generalCode.length());
    }

    private DynamicObject getBusinessType(Integer businessType) {
        QFilter qFilter = new QFilter("eafc_businesstype", "=", businessType);
        // The row is read through the cache, so changes to eafc_business_type may not show up
        // right away.
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
                EafcUtil.getAllFieldSql("eafc_business_type"), qFilter.toArray());
    }

    private void taskStart(final Map<String, Object> paramMap) throws Exception {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            long logId = DBServiceHelper.genLongIds("eafc_archive_log", 1)[0];
            // logId is put into paramMap before it is serialized below, so the stored request JSON
            // includes the log id. Callers also read logId back from the same map.
            paramMap.put("logId", logId);
            dynamicObject.set("id", logId);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_10.getValue()); //初始10保存
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);
            dynamicObject.set("eafc_main_count", 0);
            dynamicObject.set("eafc_main_ok_count", 0);
            dynamicObject.set("eafc_main_fail_count", 0);
            dynamicObject.set("eafc_append_count", 0);
            dynamicObject.set("eafc_append_ok_count", 0);
            dynamicObject.set("eafc_append_fail_count", 0);
            dynamicObject.set("eafc_refbill_count", 0);
            dynamicObject.set("eafc_ref_ok_count", 0);
            dynamicObject.set("eafc_ref_fail_count", 0);
            dynamicObject.set("eafc_bytediffer_count", 0);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            // The value "integrate" is stored as source system "2". Every other dataSource value,
            // including null, is stored as it is.
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("fpy_request_type", EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue());
            String requestParam = SerializationUtils.toJsonString(paramMap);
            // The column keeps at most the first 100 characters plus "..." for display. The full
            // JSON goes into fpy_request_param_tag on the next line.
            dynamicObject.set("fpy_request_param", requestParam.length() <= 100 ? requestParam : requestParam.substring(0, 100) + "...");
            dynamicObject.set("fpy_request_param_tag", requestParam);
            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{
                    dynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                // errMsg stays empty when the result failed without any error or validation info.
                // The exception is still thrown.
                throw new Exception(errMsg);
            }
            // The cache is registered only after the save succeeded. A failed save throws before
            // reaching this line.
            addTaskCache(logId);
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
            // The exception is logged and then rethrown, so the caller decides whether the import
            // continues.
            throw e;
        }
    }

    /**
     * 自动组卷(软件（不区分机构）)
     */
    public static void autoVolume(Map<String, Object> paramMap) {
        // 参数目前直接使用
        String batchNumber = (String) paramMap.get("batchNumber");
        // Precondition: orgId and bookType must be Long and period must be a String in paramMap.
        // Any other type fails these casts with ClassCastException.
        Long orgId = (Long) paramMap.get("orgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", paramMap.get("arcOrgId"));
        // With no archive organisation, the volume info update below is skipped as well, not just
        // the auto volume step.
        if (arcOrg == null) {
            LOGGER.info("业务组织没有对应的归档组织,自动组卷取消 批次号:{}", batchNumber);
            return;
        }
        long arcOrgId = arcOrg.getLong("id");
        // 配置为 true 时走旧的自动组卷逻辑
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        /************************更新组卷信息**********************************/
        LOGGER.info("进入更新组卷信息方法 批次号:{}", batchNumber);
        // Only bills of this batch that already have a non-zero volume relation id are used. Their
        // volume ids select which volumes get refreshed.
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_arcorg.id", "=", arcOrg.getPkValue())
                .and("eafc_volume_relationid", "!=", 0L)
                .and("eafc_volume_relationid", "is not null", 0L)
                .and("eafc_book_type.id", "=", bookTypeId);
        // 批次，归档组织，账簿定位到卷
        List<Long> volumeIds = CollectionUtil.convertToLongList(QueryUtil.queryId("eafc_base_bill", "eafc_volume_relationid",
                fileFilter.toArray()));
        IVolumeService volumeService = new VolumeServiceImpl();
        // The volume info update runs before the branch, so it happens on both the old and the new
        // path.
        volumeService.updateVolumeInfo(volumeIds);
        LOGGER.info("完成组卷信息更新 批次号:{}", batchNumber);
        // Only the text "true", in any case, selects the old logic. A missing or any other config
        // value uses the new path.
        if ("true".equalsIgnoreCase(autoVolumeWl)) {
            autoVolumeOld(paramMap);
        } else {
            LOGGER.info("进入自动组卷 批次号:{}", batchNumber);
            // 自动组卷
            QFilter beforeFilter = new QFilter("eafc_batchnum", "=", batchNumber);
            //判断验测是否通过
            QFilter inspectFailFilter = new QFilter("eafc_batchnum", "=", batchNumber).and(
                    "eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());

            // A single bill in the batch with inspect status VAR_0 cancels the new auto volume for
            // the whole batch. The old path is reached before this check.
            if (QueryServiceHelper.exists("eafc_base_bill", inspectFailFilter.toArray())) {
                LOGGER.info("自动组卷取消：批次号:{} 存在检测不通过的文件", batchNumber);
                return;
            }
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ",
                    batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());

            // The three kinds run in this order: PZ, then MXZ, then ZZ. All three share the same
            // batch-only filter and volume mode VAR_1.
            helperPz.autoVolume(beforeFilter);
            helperMxz.autoVolume(beforeFilter);
            helperZz.autoVolume(beforeFilter);
            LOGGER.info("自动组卷完成 批次号:{}", batchNumber);
        }
    }

}
