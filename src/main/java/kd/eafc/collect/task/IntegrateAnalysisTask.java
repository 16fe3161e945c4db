/*
 * Scheduled job that starts archive analysis for a batch of project execution logs once every log
 * in that batch is at status VAR_0 or VAR_5. It collects the batch numbers of logs at VAR_0,
 * reloads every log in those batches and groups them by batch. For each qualifying batch it moves
 * the VAR_0 logs to VAR_12 and builds a request from the first log's organization, book type,
 * period and creator. It then creates a request context as that creator and organization and calls
 * IntegrateService.startAnalysis. A non-success errcode marks every log in the batch VAR_15 with
 * zero successes and writes the returned description to their sub-logs.
 */
package kd.eafc.collect.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.integrate.IntegrateService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;

/**
 * <p>类描述:归档定时任务</p>
 */
public class IntegrateAnalysisTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(IntegrateAnalysisTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // These values are read before any batch creates a new context, so every batch gets the
        // scheduler's tenant, account and language.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        Lang lang = RequestContext.get().getLang();
        String userId = RequestContext.get().getUserId();


        QFilter statusFilter = new QFilter("eafc_exec_status", "=", EafcImProjectExecLogConstant.ExecStatus.VAR_0.getValue());
        // The exists check skips all loading when no log is at VAR_0.
        if (ORM.create().exists("eafc_im_project_exec_log", statusFilter.toArray())) {
            // 查询需要归档的批次号
            DynamicObject[] execLogs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id, eafc_batch_num",
                    statusFilter.toArray());
            // A set removes duplicates, so several VAR_0 logs from the same batch yield one batch
            // number.
            Set<String> batchNums = Arrays.stream(execLogs)
                    .map(log -> log.getString("eafc_batch_num"))
                    .collect(Collectors.toSet());
            logger.info("IntegrateAnalysisTask 归档批次号:{}", batchNums);

            //按照批次号查询要归档的所有方案执行记录
            QFilter qFilter = new QFilter("eafc_batch_num", "in", batchNums);
            // Logs are reloaded by batch number, not by status, so logs at other statuses in the
            // same batch take part in the check below.
            DynamicObject[] projectExecLogs = BusinessDataServiceHelper.load("eafc_im_project_exec_log",
                    "id"
                            + "," + "eafc_batch_num"
                            + "," + "eafc_project"
                            + "," + "eafc_arcorg"
                            + "," + "eafc_book_type"
                            + "," + "eafc_period"
                            + "," + "eafc_exec_status"
                            + "," + "creator"
                            + "," + "eafc_sucess_count"
                            + "," + "eafc_exec_progress",
                    new QFilter[]{qFilter});
            //按照批次号分组
            Map<String, List<DynamicObject>> logListMap = Arrays.stream(projectExecLogs).collect(Collectors.groupingBy(log -> log.getString("eafc_batch_num")));
            logListMap.forEach((batchNum, logList) -> {
                // For example, statuses {VAR_0, VAR_5, VAR_0} qualify, while {VAR_0, VAR_12} are
                // skipped. Once a batch starts, its VAR_0 logs become VAR_12, so the same batch
                // does not qualify again on the next run.
                boolean noneMatchStart = logList.stream()
                        .noneMatch(log -> !EafcImProjectExecLogConstant.ExecStatus.VAR_0.getValue().equals(log.getString("eafc_exec_status")) &&
                                !EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(log.getString("eafc_exec_status")));
                //批次中所有记录状态均为VAR_0或VAR_5时才发起归档，并把VAR_0状态的记录置为VAR_12
                if (noneMatchStart) {
                    // The VAR_12 status is saved before the analysis call. If startAnalysis
                    // throws, the batch stays at VAR_12 and is not retried.
                    SaveServiceHelper.save(logList.stream()
                            .filter(log -> EafcImProjectExecLogConstant.ExecStatus.VAR_0.getValue().equals(log.getString("eafc_exec_status")))
                            .map(log -> {
                                log.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_12.getValue());
                                log.set("eafc_exec_progress", "-");
                                return log;
                            })
                            .collect(Collectors.toList()).toArray(new DynamicObject[0]));
                    //封装参数
                    Map<String, Object> paramMap = new HashMap<>();
                    // Organization, period and creator come from the first log only, so all logs
                    // in a batch are treated as sharing them.
                    paramMap.put("accountBookNo", logList.get(0).getDynamicObject("eafc_arcorg").getString("number"));
                    paramMap.put("accountBookName", logList.get(0).getDynamicObject("eafc_arcorg").getString("name"));


                    // Book type is optional. When it is absent, both institutionIssues keys are
                    // left out of the request.
                    if (null != logList.get(0).getDynamicObject("eafc_book_type")) {
                        paramMap.put("institutionIssuesNo", logList.get(0).getDynamicObject("eafc_book_type").getString("number"));
                        paramMap.put("institutionIssuesName", logList.get(0).getDynamicObject("eafc_book_type").getString("name"));
                    }
                    paramMap.put("period", logList.get(0).getString("eafc_period"));
                    paramMap.put("batchNumber", batchNum);
                    paramMap.put("archivist", logList.get(0).getString("creator.name"));
                    paramMap.put("dataSource", "integrate");
                    logger.info("IntegrateAnalysisTask归档通知参数:{}", paramMap);
                    //认证
                    DynamicObject[] log = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "creator,eafc_arcorg", new QFilter[]{new QFilter("eafc_batch_num", "=", batchNum)});
                    String logUserId = log[0].getString("creator.id");
                    String logOrgId = log[0].getString("eafc_arcorg.id");
                    logger.info("执行作业者id：userId{}，登陆人id：{}", userId, logUserId);
                    // 以执行记录创建人身份创建新的RequestContext
                    RequestContextCreator.createBatch(tenantId,
                            accountId,
                            logUserId,
                            Long.parseLong(logOrgId),
                            lang,
                            false);
                    IntegrateService integrateService = new IntegrateService();
                    Map<String, Object> resultMap = integrateService.startAnalysis(paramMap);
                    // The expected errcode is compared against the result, so a missing errcode
                    // also counts as a failure.
                    if (!ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode"))) {
                        for (DynamicObject logObj : logList) {
                            logObj.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue());
                            logObj.set("eafc_sucess_count", 0);
                            // A fresh list is built for each log, and its sub-logs are saved
                            // before moving to the next log.
                            List<DynamicObject> subLogs = Lists.newArrayListWithExpectedSize(logList.size());
                            DynamicObject[] subLogObjs = BusinessDataServiceHelper.load("eafc_im_proj_exec_sub_log", "eafc_status,fpy_desc,fpy_desc_tag", new QFilter[]{new QFilter("eafc_pro_logid", "=", logObj.get("id"))});
                            for (DynamicObject subLogObj : subLogObjs) {
                                subLogObj.set("eafc_status", "1");
                                subLogObj.set("fpy_desc", resultMap.get("description"));
                                subLogObj.set("fpy_desc_tag", resultMap.get("description"));
                                subLogs.add(subLogObj);
                            }
                            if (subLogs.size() > 0) {
                                SaveServiceHelper.save(subLogs.toArray(new DynamicObject[0]));
                            }
                        }
                        // Every log in the batch, including those at VAR_5 and the ones just set
                        // to VAR_12, is overwritten to VAR_15 and saved together.
                        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                    }
                }
            });
        }
    }
}
