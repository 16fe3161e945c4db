package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public class FileHandleServiceImpl implements FileHandleService {


    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);


    /**
     * Finishes an archive log for a batch: sets progress to 100%, totals, per-business summary and
     * status. For non-delete runs it also fills the main, append and reference counts and an
     * execution summary.
     */
    private void taskEnd(Map<String, Object> paramMap) {
        Map<String, Integer> fileAndRefbillCount = getFileAndRefbillCount(paramMap);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("eafc_progress", "100%");
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        // Details are read at most 10000 ids per "in" filter, and the loop consumes primaryKeys as
        // it goes. For example, 23000 ids give queries of 10000, 10000 and 3000.
        while (primaryKeys.size() > 0) {
            if (primaryKeys.size() < 10000) {
                dynamicObjects.addAll(QueryServiceHelper
                        .query("eafc_archive_detail_log",
                                "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number,fpy_append_status,fpy_refbill_status,fpy_desc",
                                new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            } else {
                List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
                dynamicObjects.addAll(QueryServiceHelper
                        .query("eafc_archive_detail_log",
                                "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number,fpy_append_status,fpy_refbill_status,fpy_desc",
                                new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
                primaryKeys.removeAll(subPrimaryKeys);
            }
        }
        // Records whose status is neither VAR_3 nor VAR_6 count as successful. The same predicate
        // is repeated for successList below, so keep the two in step.
        Map<Long, List<DynamicObject>> collect = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status")))
                .collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        StringBuilder desc = new StringBuilder();
        // Business id 0 is left out of the summary, and the rest are listed in ascending id order.
        List<Long> list = collect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
        for (Long key : list) {
            //拼接成功的单据
            desc.append(",").append(collect.get(key).get(0).getString("eafc_business.name")).append("[").append(collect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
        }
        // Drops the leading comma. For example, ",A[3件],B[2件]" becomes "A[3件],B[2件]".
        dynamicObject.set("eafc_desc", (desc.length() > 0 ? desc.substring(1) : ""));
        dynamicObject.set("eafc_total", dynamicObjects.size());
        List<DynamicObject> successList = dynamicObjects.stream().filter(dynamicObject1 ->
                !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status"))
                        && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.toList());
        // Failed is the total minus the successful records. For example, 12 records with 9
        // successful give 3 failed.
        long failCount = dynamicObjects.size() - successList.size();
        dynamicObject.set("eafc_fail", failCount);
        // rearchflag must be present. A null value throws before any status is set.
        if ("delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            dynamicObject.set("eafc_status", (successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_5.getValue() : EafcArchiveLogConstant.Status.VAR_6.getValue()));

        } else {
            dynamicObject.set("eafc_status", (successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_2.getValue() : EafcArchiveLogConstant.Status.VAR_3.getValue()));
            // The base main count gets one extra for each detail whose business number is "FP".
            // The long count goes through a string into Integer.parseInt, so a count beyond int
            // range throws NumberFormatException.
            int mainCount = fileAndRefbillCount.get("mainCount") + Integer.parseInt(dynamicObjects.stream().filter(dynamicObject1 -> "FP".equals(dynamicObject1.getString("eafc_business.number"))).count() + "");
            dynamicObject.set("eafc_main_count", mainCount);
            dynamicObject.set("eafc_main_ok_count", successList.size());
            dynamicObject.set("eafc_main_fail_count", mainCount - successList.size());
            List<Long> billids = successList.stream().map(success -> success.getLong("eafc_billid")).collect(Collectors.toList());
            int appendOkCount = 0;
            // Same 10000-id paging as above, consuming billids. It counts successful bills that
            // have an entry file of type "2" whose file source is a single space.
            while (billids.size() > 0) {
                if (billids.size() < 10000) {
                    appendOkCount += (int) ORM.create().queryDataSet(this.getClass().getName(), "eafc_base_bill", "id", new QFilter[]{new QFilter("id", "in", billids), new QFilter("eafc_entryfile.eafc_filetype", "=", "2"), new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}).count("id", false);
                    break;
                } else {
                    List<Long> subBillids = billids.subList(0, 10000);
                    appendOkCount += (int) ORM.create().queryDataSet(this.getClass().getName(), "eafc_base_bill", "id", new QFilter[]{new QFilter("id", "in", subBillids), new QFilter("eafc_entryfile.eafc_filetype", "=", "2"), new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}).count("id", false);
                    billids.removeAll(subBillids);
                }
            }
            dynamicObject.set("eafc_append_ok_count", appendOkCount);
            // fileAndRefbillCount must hold "mainCount", "appendCount" and "refbillCount". A
            // missing key fails on unboxing.
            dynamicObject.set("eafc_append_fail_count", fileAndRefbillCount.get("appendCount") - appendOkCount);
            int voucherBillCount = (int) ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id", new QFilter[]{
                    new QFilter("eafc_voucherid", "!=", 0L),
                    new QFilter("eafc_billid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            int voucherBankCount = (int) ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id", new QFilter[]{
                    new QFilter("eafc_voucherid", "!=", 0L),
                    new QFilter("eafc_bankreceiptid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            int billBankCount = (int) ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id", new QFilter[]{
                    new QFilter("eafc_billid", "!=", 0L),
                    new QFilter("eafc_bankreceiptid", "!=", 0L),
                    new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
            }).count("id", false);
            // Successful references are the links in this batch, taken from the three link tables,
            // with both ids non-zero. The fail count is the expected refbillCount minus that sum.
            dynamicObject.set("eafc_ref_ok_count", voucherBillCount + voucherBankCount + billBankCount);
            dynamicObject.set("eafc_ref_fail_count", fileAndRefbillCount.get("refbillCount") - (voucherBillCount + voucherBankCount + billBankCount));

            StringBuilder executeDesc = new StringBuilder();
            // A value of "2" in the append or refbill status marks that part as missing on the
            // record.
            long appendStatusFail = dynamicObjects.stream().filter(t -> "2".equals(t.getString("fpy_append_status"))).count();
            long refbillStatusFail = dynamicObjects.stream().filter(t -> "2".equals(t.getString("fpy_refbill_status"))).count();
            if (dynamicObject.getLong("eafc_main_fail_count") > 0) {
                executeDesc.append("，接收失败").append(dynamicObject.getLong("eafc_main_fail_count"));
            }
            if (appendStatusFail > 0) {
                executeDesc.append("，附件缺失").append(appendStatusFail);
            }
            if (refbillStatusFail > 0) {
                executeDesc.append("，关联缺失").append(refbillStatusFail);
            }
            long countat = dynamicObjects.stream().filter(t -> {
                String fpy_desc = t.getString("fpy_desc");
                return StringUtil.isNotEmpty(fpy_desc) && fpy_desc.contains(ResManager.loadKDString("数据重复归档", "FileHandleServiceImpl_25_1", "eafc-collect"));
            }).count();
            if (countat > 0) {
                executeDesc.append("，数据重复归档").append(countat);
            }
            long countar = dynamicObjects.stream().filter(t -> {
                String fpy_desc = t.getString("fpy_desc");
                return StringUtil.isNotEmpty(fpy_desc) && fpy_desc.contains(ResManager.loadKDString("数据已归档", "FileHandleServiceImpl_25_2", "eafc-collect"));
            }).count();
            if (countar > 0) {
                executeDesc.append("，数据已归档").append(countar);
            }
            // Parts are joined with a full-width comma, and the first one is removed. With no
            // parts the record is reported as complete.
            dynamicObject.set("fpy_executedesc", (executeDesc.length() == 0 ? "数据完整" : executeDesc.toString().substring(1)));
        }
        dynamicObject.set("endtime", new Date());
        SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
        // Project exec logs are only closed out when the whole batch ended in VAR_3 and the log
        // came from source system "2", which deleteTaskStart stores for the "integrate" data
        // source.
        if (EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject.getString("eafc_status")) && StringUtil.equals(dynamicObject.getString("eafc_source_system"), "2")) {
            DynamicObject[] projectExecLogs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id,eafc_exec_progress,modifytime,eafc_exec_status,eafc_sucess_count", new QFilter[]{
                    new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
            });
            // Only exec logs not already in VAR_5 are moved to VAR_5, at 100% with a success count
            // of 0.
            SaveServiceHelper.update(Arrays.stream(projectExecLogs).filter(T -> !EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(T.getString("eafc_exec_status")))
                    .map(projectExecLog -> {
                        projectExecLog.set("modifytime", new Date());
                        projectExecLog.set("eafc_exec_progress", "100%");
                        projectExecLog.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue());
                        projectExecLog.set("eafc_sucess_count", 0);
                        return projectExecLog;
                    }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            List<Object> idObjectList1s = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).toArray(), null, -1);
            // With no detail logs in the batch there are no sub logs to update.
            if (idObjectList1s.isEmpty()) {
                return;
            }
            List<Long> pkValue1s = new ArrayList<>(idObjectList1s.size());
            for (Object idObj : idObjectList1s) {
                // Primary keys are cast to Long, so ids of any other type throw
                // ClassCastException.
                pkValue1s.add((Long) idObj);
            }
            // Detail ids are handed to the pager in pages of 10000.
            DataPagerExecHelper<Long> vouDataHelper1 = new DataPagerExecHelper(pkValue1s, 10000, new HashMap<>());
            // Copy for capture by the anonymous pager callback.
            DynamicObject[] finalProjectExecLogs = projectExecLogs;
            vouDataHelper1.execProvidePager(new IDataPagerExec<Long>() {
                @Override
                public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                    QFilter idFilter = new QFilter("id", "in", pageList);
                    DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log", "eafc_uniqueid,eafc_status,fpy_append_status,fpy_refbill_status,fpy_desc,fpy_desc_tag", idFilter.toArray());
                    List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(detailLogs.length);
                    for (DynamicObject detailLog : detailLogs) {
                        // One query per detail log: the sub log is matched by the detail's
                        // eafc_uniqueid against every exec log of this batch. A matching sub log
                        // has to exist, since execSubLog is used without a check.
                        DynamicObject execSubLog = BusinessDataServiceHelper.loadSingle("eafc_im_proj_exec_sub_log", new QFilter[]{
                                new QFilter("eafc_pro_logid", "in", Arrays.stream(finalProjectExecLogs).map(log -> log.get("id")).toArray()),
                                new QFilter("eafc_billid", "=", detailLog.getString("eafc_uniqueid"))
                        });
                        // Each sub log is marked "1" and takes its append, refbill and description
                        // fields from its detail log.
                        execSubLog.set("eafc_status", "1");
                        execSubLog.set("fpy_append_status", detailLog.getString("fpy_append_status"));
                        execSubLog.set("fpy_refbill_status", detailLog.getString("fpy_refbill_status"));
                        execSubLog.set("fpy_desc", detailLog.getString("fpy_desc"));
                        execSubLog.set("fpy_desc_tag", detailLog.getString("fpy_desc_tag"));
                        updateList.add(execSubLog);
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            });
        }
    }

    /**
     * Creates the log for a delete run with status VAR_12, a progress of "-" and zero counts. Its
     * id is left in paramMap.
     */
    private void deleteTaskStart(Map<String, Object> paramMap) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            // The id is generated before saving and put into paramMap so that later steps, such as
            // taskEnd reading "logId", address this log.
            long logId = DBServiceHelper.genLongIds("eafc_archive_log", 1)[0];
            paramMap.put("logId", logId);
            dynamicObject.set("id", logId);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookTypeObj"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_12.getValue());
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            // The data source "integrate" is stored as "2", and any other source is stored as
            // given.
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
            dynamicObject.set("fpy_request_type", EafcArchiveLogConstant.FpyRequestType.VAR_2.getValue());
            // Serialized after logId is added, so the stored request already carries the log id.
            String requestParam = SerializationUtils.toJsonString(paramMap);
            // The display field keeps the first 100 characters plus "..." and the tag field keeps
            // the full JSON. For example, a 250-character request shows 100 characters followed by
            // "...".
            dynamicObject.set("fpy_request_param", requestParam.length() <= 100 ? requestParam : requestParam.substring(0, 100) + "...");
            dynamicObject.set("fpy_request_param_tag", requestParam);
            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                // A failed save is only logged by the catch below. The caller is not told, and
                // paramMap still holds the unsaved logId.
                throw new Exception(errMsg);
            }
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
        }
    }

    /**
     * Closes a delete task's log at 100% with the given total and status.
     */
    private void deleteTaskUpdate(Map<String, Object> paramMap, Object taskId, int total, String status, String desc) {
        QFilter qFilter = new QFilter("id", "=", taskId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", EafcUtil.getAllFieldSql("eafc_archive_log", new String[0]), qFilter.toArray());
        dynamicObject.set("eafc_progress", "100%");
        dynamicObject.set("eafc_total", total);
        dynamicObject.set("eafc_status", status);
        // Only status VAR_5 recomputes counts and text from the batch's detail logs. Any other
        // status just stores the given desc.
        if (EafcArchiveLogConstant.Status.VAR_5.getValue().equals(status)) {
            QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
            List<DynamicObject> dynamicObjects = Lists.newArrayList();
            while (primaryKeys.size() > 0) {
                if (primaryKeys.size() < 10000) {
                    dynamicObjects.addAll(QueryServiceHelper
                            .query("eafc_archive_detail_log",
                                    "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                                    new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                    break;
                } else {
                    List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
                    dynamicObjects.addAll(QueryServiceHelper
                            .query("eafc_archive_detail_log",
                                    "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name",
                                    new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
                    primaryKeys.removeAll(subPrimaryKeys);
                }
            }
            // Detail statuses come from the detail-log constants, not the archive-log ones used
            // for the log's own status.
            Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_5.getValue().equals(dynamicObject1.getString("eafc_status"))).
                collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).
                collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
            StringBuilder descSb = new StringBuilder();
            if (failCollect.size() > 0) {
                List<Long> list = failCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    //拼接失败的单据
                    descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
                }
                // Any detail failure overrides the status set from the status argument, and the
                // description then lists only the failed businesses.
                dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
            } else {
                List<Long> list = successCollect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
                for (Long key : list) {
                    //拼接成功的单据
                    descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(successCollect.get(key).size()).append(ResManager.loadKDString("件]", "FileHandleServiceImpl_25", "eafc-collect"));
                }
            }
            dynamicObject.set("eafc_main_count", dynamicObjects.size());
            dynamicObject.set("eafc_main_ok_count", dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_5.getValue().equals(dynamicObject1.getString("eafc_status"))).count());
            // Everything not in VAR_5 counts as failed, not just VAR_6. For example, 10 details
            // with 7 VAR_5, 2 VAR_6 and 1 other give ok 7 and fail 3.
            dynamicObject.set("eafc_main_fail_count", dynamicObject.getLong("eafc_main_count") - dynamicObject.getLong("eafc_main_ok_count"));
            dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
            StringBuilder executeDesc = new StringBuilder();
            if (dynamicObject.getLong("eafc_main_ok_count") > 0) {
                executeDesc.append("，删除成功").append(dynamicObject.getLong("eafc_main_ok_count"));
            }
            if (dynamicObject.getLong("eafc_main_fail_count") > 0) {
                executeDesc.append("，删除失败").append(dynamicObject.getLong("eafc_main_fail_count"));
            }
            // Unlike taskEnd, no text is stored when there is nothing to report.
            dynamicObject.set("fpy_executedesc", (executeDesc.length() == 0 ? "" : executeDesc.toString().substring(1)));
        } else {
            dynamicObject.set("eafc_desc", desc);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
