package kd.eafc.collect.service.impl;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.integrate.PushStatusService;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;

/**
 * Writes the result logs of a reverse-archive (delete) run: one detail log per bill, and for
 * integration runs, copied sub logs plus a summary on the project execution log.
 */
public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 保存删除明细日志
     */
    private void saveDeleteDetailLog(List<DynamicObject> delObjs, List<DynamicObject> delFailObjs, Set<String> notExistBillIds, Map<String, Object> paramMap, List<DynamicObject> delReFailObjs) {
        // Builds every record first and saves them all in one call at the end. The cleanup deletes
        // inside the loops run immediately, so they happen even if that final save throws.
        LOGGER.info("开始保存反归档明细日志,批次号:{},delObjs:{},delFailObjs:{}", paramMap.get("batchNumber"), delObjs.size(), delFailObjs.size());

        // 已处理的数据ID，用于去重
        List<Object> delObjIds = new ArrayList<>(16);

        List<DynamicObject> dyObjList = new ArrayList<>(16);

        // Duplicates are removed within each input list only. A bill whose id is in both delObjs
        // and delFailObjs gets two detail logs.
        for (DynamicObject delObj : delObjs) {
            if (delObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delObjIds.add(delObj.get("id"));

            // eafc_business must be set on every input object; otherwise the getString call throws
            // NullPointerException. The same rule applies to the other two loops.
            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            // Only non-"FP" records remove an earlier detail log with the same batch number and
            // uniqueid, so re-running a batch replaces them instead of adding more. "FP" records
            // are saved with a blank uniqueid and get no cleanup.
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            // For "FP" the organisation is read from eafc_org instead of org.
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            // Successful deletes get status "5" and failures get VAR_6. Type "3" is shared by all
            // four kinds of record built here.
            dynamicObject.set("eafc_status", "5");
            dynamicObject.set("eafc_type", "3");
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        List<Object> delFailObjIds = new ArrayList<>(16);
        for (DynamicObject delObj : delFailObjs) {
            if (delFailObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delFailObjIds.add(delObj.get("id"));

            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            // The same description goes into eafc_desc, fpy_desc and fpy_desc_tag.
            // saveIntegrateDeleteLog later copies fpy_desc and fpy_desc_tag onto the sub logs.
            String desc = getDelArchiveFailDescription(delObj);
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        List<Object> delReFailObjIds = new ArrayList<>(16);
        for (DynamicObject delObj : delReFailObjs) {
            if (delReFailObjIds.contains(delObj.get("id"))) {
                continue;
            }

            delReFailObjIds.add(delObj.get("id"));

            DynamicObject businessType = (DynamicObject) delObj.get("eafc_business");
            if (!"FP".equals(businessType.getString("number"))) {
                // 判断明细日志中是否已经存在,存在则需删除
                QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                        .and("eafc_uniqueid", "=", delObj.get("eafc_uniqueid"));
                boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
                if (exists) {
                    DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
                }
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_billid", delObj.get("id"));
            dynamicObject.set("eafc_uniqueid", !"FP".equals(businessType.getString("number")) ? delObj.get("eafc_uniqueid") : "");
            dynamicObject.set("eafc_business", delObj.get("eafc_business"));
            dynamicObject.set("org", !"FP".equals(businessType.getString("number")) ? delObj.get("org") : delObj.get("eafc_org"));
            dynamicObject.set("eafc_arcorg", delObj.get("eafc_arcorg"));
            dynamicObject.set("eafc_general_org", delObj.get("eafc_general_org"));
            dynamicObject.set("eafc_book_type", delObj.get("eafc_book_type"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_file_code", delObj.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", delObj.get("eafc_file_sign"));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            // String.valueOf makes an absent dataSource show up as the text "null" at the start of
            // the message.
            String desc = String.valueOf(paramMap.get("dataSource")) + ResManager.loadKDString("数据已被删除或被其它来源系统的系统数据覆盖", "FileHandleServiceImpl_27", "eafc-collect");
            dynamicObject.set("eafc_desc", desc);
            dynamicObject.set("fpy_desc", desc);
            dynamicObject.set("fpy_desc_tag", desc);
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));

            dyObjList.add(dynamicObject);
        }

        // These bills have no source record, so organisation, book type and business come from
        // paramMap and eafc_billid stays unset. The id is stored as eafc_uniqueid so that the
        // cleanup filter matches it on a re-run. This cleanup runs regardless of business type.
        for (String billid : notExistBillIds) {
            // 判断明细日志中是否已经存在,存在则需删除
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    .and("eafc_uniqueid", "=", billid);
            boolean exists = QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray());
            if (exists) {
                DeleteServiceHelper.delete("eafc_archive_detail_log", logFilter.toArray());
            }

            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            dynamicObject.set("eafc_uniqueid", billid);
            dynamicObject.set("eafc_business", businessType);
            dynamicObject.set("org", paramMap.get("org"));
            dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_book_type", paramMap.get("bookTypeObj"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_6.getValue()); // 删除失败
            dynamicObject.set("eafc_type", "3");
            dynamicObject.set("eafc_desc", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("fpy_desc", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("fpy_desc_tag", ResManager.loadKDString("数据不存在", "FileHandleServiceImpl_28", "eafc-collect"));
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("eafc_source_system", paramMap.get("dataSource"));
            dyObjList.add(dynamicObject);
        }

        SaveServiceHelper.save(dyObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 保存集成反归档日志
     */
    private void saveIntegrateDeleteLog(Map<String, Object> paramMap) {
        // Runs only for integration-triggered runs. Pending ("0") sub logs of the source run
        // (srcProjectLogId) are read, and new copies are saved under projectLogId. The source sub
        // logs are left unchanged.
        if (null == paramMap.get("projectLogId")) {
            return;
        }

        // 查询待处理的日志
        QFilter subLogFilter = new QFilter("eafc_pro_logid", "=", paramMap.get("srcProjectLogId"))
                .and("eafc_status", "=", "0");
        List<Object> subLogPkIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log", subLogFilter.toArray(), null, -1);
        // Sub logs are processed in pages of 500 ids, so the query and save size stays bounded for
        // large runs.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(subLogPkIds, 500, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObjectCollection subLogObjs = QueryServiceHelper.query("eafc_im_proj_exec_sub_log", "eafc_project.id,eafc_billid,eafc_content.id,eafc_content.eafc_business_type.eafc_businesstype," +
                                "eafc_content.group.name,eafc_arcorg.id,eafc_arcorg.number,eafc_arcorg.name," +
                                "eafc_book_type.number,eafc_book_type.id,eafc_book_type.name,eafc_period",
                        new QFilter[]{new QFilter("id", "in", idList)});

                // Looks up the detail logs written for this batch, matched on eafc_uniqueid equal
                // to the sub log's eafc_billid. Only the first log per bill is used below.
                DynamicObjectCollection detailLogs = QueryServiceHelper.query("eafc_archive_detail_log", "eafc_uniqueid,eafc_status,fpy_desc,fpy_desc_tag,eafc_file_code,eafc_file_sign",
                        new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")), new QFilter("eafc_uniqueid", "in", subLogObjs.stream().map(log -> log.getString("eafc_billid")).toArray())});
                Map<String, List<DynamicObject>> collect = detailLogs.stream().collect(Collectors.groupingBy(log -> log.getString("eafc_uniqueid")));

                // An exception in one page is logged and swallowed, so the remaining pages still
                // run. None of that page's copies are saved.
                try {
                    // 保存子日志
                    SaveServiceHelper.save(subLogObjs.stream()
                            .map(subLog -> {
                                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_proj_exec_sub_log");
                                dynamicObject.set("eafc_pro_logid", paramMap.get("projectLogId"));
                                dynamicObject.set("eafc_project", subLog.get("eafc_project.id"));
                                dynamicObject.set("eafc_content", subLog.get("eafc_content.id"));
                                // Loads the archive organisation once per sub log, which means one
                                // extra query per row.
                                dynamicObject.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(subLog.get("eafc_arcorg.id"), "eafc_arc_org"));
                                dynamicObject.set("eafc_book_type", subLog.get("eafc_book_type.id"));
                                dynamicObject.set("eafc_period", subLog.get("eafc_period"));
                                dynamicObject.set("eafc_billid", subLog.getString("eafc_billid"));
                                // Starts as pending and becomes "1" only when the matching detail
                                // log has status VAR_6.
                                dynamicObject.set("eafc_status", "0"); // 待处理
                                dynamicObject.set("creator", RequestContext.get().getUserId());
                                Date now = new Date();
                                dynamicObject.set("createtime", now);
                                dynamicObject.set("modifytime", now);

                                // Every sub log's billid needs a detail log in this batch. If one
                                // is missing, get returns null, the next line throws, and the
                                // whole page is skipped by the catch.
                                List<DynamicObject> detailLogList = collect.get(subLog.getString("eafc_billid"));
                                dynamicObject.set("fpy_file_code", detailLogList.get(0).getString("eafc_file_code"));
                                dynamicObject.set("fpy_file_sign", detailLogList.get(0).getString("eafc_file_sign"));
                                if (EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(detailLogList.get(0).getString("eafc_status"))) {
                                    dynamicObject.set("eafc_status", "1"); // 处理失败

                                    dynamicObject.set("fpy_desc", detailLogList.get(0).getString("fpy_desc"));
                                    dynamicObject.set("fpy_desc_tag", detailLogList.get(0).getString("fpy_desc_tag"));
                                }

                                return dynamicObject;
                            })
                            .collect(Collectors.toList())
                            .toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    LOGGER.error("保存反归档明细日志失败", e);
                }
            }
        });

        // 更新执行日志
        DynamicObject updateLogObj = BusinessDataServiceHelper.loadSingle(paramMap.get("projectLogId"), "eafc_im_project_exec_log");
        updateLogObj.set("eafc_exec_progress", "100%");
        // 失败的条数
        int failCount = ORM.create().count(this.getClass().getName(), "eafc_im_proj_exec_sub_log", new QFilter[]{
                new QFilter("eafc_pro_logid", "=", paramMap.get("projectLogId")),
                new QFilter("eafc_status", "=", "1")
        });
        // Success is derived from the stored total, not counted. For example, a total of 10 with
        // failCount 2 gives 8.
        updateLogObj.set("eafc_sucess_count", updateLogObj.getInt("eafc_total_count") - failCount);

        // VAR_11 is used only when nothing failed; otherwise VAR_10.
        updateLogObj.set("eafc_exec_status", failCount == 0 ? EafcImProjectExecLogConstant.ExecStatus.VAR_11.getValue() : EafcImProjectExecLogConstant.ExecStatus.VAR_10.getValue());
        StringBuilder executeDesc = new StringBuilder();
        // For example, 8 successes and 2 failures build "，删除成功8，删除失败2", and substring(1) drops the
        // leading full-width comma. If both counts are zero, the text is empty.
        if (updateLogObj.getLong("eafc_sucess_count") > 0) {
            executeDesc.append("，删除成功").append(updateLogObj.getLong("eafc_sucess_count"));
        }
        if (failCount > 0) {
            executeDesc.append("，删除失败").append(failCount);
        }
        updateLogObj.set("fpy_executedesc", executeDesc.length() != 0 ? executeDesc.toString().substring(1) : "");
        SaveServiceHelper.save(new DynamicObject[]{updateLogObj});

        // The status push runs asynchronously, only after the summary is saved. It uses a copy of
        // paramMap with process "3", so the caller's map is not modified.
        ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
            Map<String, Object> newParamMap = Maps.newHashMap(paramMap);
            newParamMap.put("process", "3");
            PushStatusService.pushIntegrateStatus(newParamMap);
        });
    }
}
