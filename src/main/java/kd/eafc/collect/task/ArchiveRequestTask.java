/*
 * Schedules archive requests held as log ids in cache lists, in a fixed order on each run. execute
 * first drops finished or stalled entries from the execution list. Under the distributed lock on
 * LOCK_KEY, it then moves ids from the wait list into the execution list up to a configured cap.
 * Ids that clash with running or parked work, or whose batch still has unparsed XML, go to a
 * conflict list, which is merged back ahead of the wait list. The chosen logs are finally sent to
 * a business service on a thread pool, and dispatch failures put the id back in the wait list.
 */
package kd.eafc.collect.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcUploadXmlConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.ExecutorServiceUtil;

/**
 * 归档请求任务调度
 *
 */
public class ArchiveRequestTask extends AbstractTask {

    /**
     * The five list and set keys below all live in the EAFC cache database and are shared by every
     * scheduler run, so any change to them must happen while LOCK_KEY is held.
     */
    private static final Log LOGGER = LogFactory.getLog(ArchiveRequestTask.class);
    /**
     * 等待执行列表缓存
     */
    public static final String REQUEST_TASK_WAIT_LIST = "request_task_wait_list";
    /**
     * 暂存的冲突任务缓存
     */
    public static final String REQUEST_TASK_CONFLICT_WAIT_LIST = "request_task_conflict_wait_list";
    /**
     * 暂存的冲突key-集合缓存
     */
    public static final String REQUEST_TASK_CONFLICT_WAIT_SET = "request_task_conflict_wait_set";
    /**
     * 正在执行的任务缓存
     */
    public static final String REQUEST_TASK_EXEC_LIST = "request_task_exec_list";
    /**
     * 正在执行的任务key-集合缓存
     */
    public static final String REQUEST_TASK_CONFLICT_EXEC_SET = "request_task_conflict_exec_set";
    /**
     * Distributed lock name used by scheduling, forceRemoveTask and forceRemoveAndRequeue, so
     * these steps never change the lists at the same time.
     */
    public static final String LOCK_KEY = "ArchiveRequestTask_lock";


    /**
     * Runs once per schedule trigger; the map argument is not read.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 0. 清理卡死的长时间运行任务（安全网）
        cleanStuckTasks();

        LOGGER.info("开始调度归档请求,等待队列大小:{},执行队列大小:{}",
            CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST), CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST));
        // 等待队列存在元素时开始调度
        if (CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST) > 0) {
            // 1. 获取请求上下文
            final String tenantId = RequestContext.get().getTenantId();
            // Context values are captured on the scheduler thread because dispatchTasks runs each
            // request on pool threads, which need a context built from them.
            final String accountId = RequestContext.get().getAccountId();
            final Lang lang = RequestContext.get().getLang();
            final String userId = RequestContext.get().getUserId();

            // 2. 取出可执行任务，并检查冲突、暂存
            List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
            // If another node holds the lock, tryLock fails, dynamicObjectList stays empty and
            // dispatchTasks then submits nothing on this run.
            try (final DLock lock = DLock.create(LOCK_KEY)) {
                if (lock.tryLock()) {
                    // 2.1 出队并依据冲突规则准备待执行任务
                    dequeueAndPrepare(dynamicObjectList);
                    // 2.2 检查冲突队列中的记录是否可以执行
                    requeueConflictTasks();
                }
            }

            // 3. 并发通过微服务将任务分发出去
            dispatchTasks(dynamicObjectList, tenantId, accountId, lang, userId);
        }
        LOGGER.info("结束调度归档请求");
    }

    /**
     * Cap on the length of the execution list, read on every loop check; an empty setting gives 5,
     * and a non-numeric one throws NumberFormatException.
     */
    private int getExecCount() {
        return Integer.parseInt(ConfigHelper.getValueIfEmpty("request_task_exec_count", "5"));
    }

    /**
     * 从等待队列中选择可执行任务进入执行队列
     *
     * @param dynamicObjectList 输出参数，接收待分发的归档任务
     */
    private void dequeueAndPrepare(List<DynamicObject> dynamicObjectList) {
        // Only admitted tasks grow the execution list, so parked ids do not count toward the cap
        // and the loop may drain the whole wait list. Example: cap 5 with 3 running lets at most 2
        // new tasks in, while any number can be parked.
        while (CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST) > 0
            && CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST) < getExecCount()) {
            try {
                // Peeks at the head and then removes index 0; this is only a safe pop because the
                // lock keeps other nodes from taking the same head.
                final String waitLogId = CacheHelper.getListObject(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST, 0);
                LOGGER.info("从待执行列表中取出一个请求，请求ID:{}", waitLogId);
                // 从等待队列中取出任务
                CacheHelper.removeListObject(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST, 0);
                final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(waitLogId),
                    "eafc_archive_log");
                // isConflict checks for the key of the opposite request type, so a task is parked
                // only when the same org, book type and month has the other kind of request
                // running. Its own key is added to the conflict wait set so that later
                // opposite-type requests also wait behind it.
                if (isConflict(dynamicObject, REQUEST_TASK_CONFLICT_EXEC_SET)) {
                    // 与正在执行队列中的任务冲突,暂存
                    LOGGER.info("与正在执行的请求冲突,稍后执行，请求ID:{}", waitLogId);
                    CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST,
                        waitLogId);
                    CacheHelper.addToSet(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_SET,
                        formatConflictValue(dynamicObject));
                    continue;
                }
                // Conflict with a task parked earlier in this run keeps the original order; no new
                // key is added here.
                if (isConflict(dynamicObject, REQUEST_TASK_CONFLICT_WAIT_SET)) {
                    // 与暂存的任务冲突,暂存
                    LOGGER.info("与暂存的请求冲突,稍后执行，请求ID:{}", waitLogId);
                    CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST,
                        waitLogId);
                    continue;
                }
                // For requests of type VAR_1 only, a batch that still has upload XML rows in
                // status VAR_1 is parked and retried on a later run.
                if (EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue().equals(dynamicObject.getString("fpy_request_type"))
                    && checkXmlData(dynamicObject.getString("eafc_batch_num"))) {
                    // 检查是否有未解析的xml，如果有的话，稍后执行
                    LOGGER.info("存在未解析的XML,请求ID:{},请求批次:{}", waitLogId, dynamicObject.getString("eafc_batch_num"));
                    CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST,
                        waitLogId);
                    continue;
                }
                // 进入执行队列
                CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST, waitLogId);
                // Adding the own-type key lets later requests of the opposite type for the same
                // org, book and month detect this running task.
                CacheHelper.addToSet(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_EXEC_SET, formatConflictValue(dynamicObject));
                // Only admitted logs are returned for dispatch; parked ones stay in the cache
                // only.
                dynamicObjectList.add(dynamicObject);
            } catch (Exception e) {
                // Errors are logged per id and the loop moves on to the next head.
                LOGGER.error("执行归档请求失败", e);
            }
        }
    }

    /**
     * 查看是否有暂存的请求可以执行
     */
    private void requeueConflictTasks() {
        // 开始把暂存的任务再按顺序放回去
        if (CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST) > 0) {
            LOGGER.info("开始把暂存的任务再按顺序放回去，暂存列表大小：{}",
                CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST));
            // Both snapshots are taken before either list is cleared, so the catch block below can
            // restore them.
            String[] conflictSnapshot = CacheHelper.getList(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST);
            String[] waitSnapshot = CacheHelper.getList(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST);
            try {
                // 出队 - 使用ArrayList支持直接修改
                List<String> waitList = Lists.newArrayList(Arrays.asList(conflictSnapshot));
                LOGGER.info("暂存列表：{}", waitList);
                // 出队
                CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST);
                LOGGER.info("清空暂存列表");

                // Parked ids come first and then the remaining wait ids, so requests held back
                // keep priority over newer ones. Example: conflict [7, 9] and wait [9, 12] become
                // [7, 9, 12] after the LinkedHashSet keeps each first occurrence.
                if (waitSnapshot != null && waitSnapshot.length > 0) {
                    List<String> waitExecList = Lists.newArrayList(Arrays.asList(waitSnapshot));
                    LOGGER.info("等待任务列表：{}", waitExecList);
                    waitList.addAll(waitExecList);
                    LOGGER.info("增加等待任务后暂存列表：{}", waitList);
                    CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST);
                    LOGGER.info("清空等待任务列表");
                }

                // 先去重再入队，使用LinkedHashSet保持原有顺序
                LinkedHashSet<String> dedup = new LinkedHashSet<>(waitList);
                // 仅当检测到重复logId时输出WARN级别日志
                if (dedup.size() < waitList.size()) {
                    // A duplicate arises when the same id is both parked and waiting, as with 9 in
                    // the example above.
                    LOGGER.warn("重排时检测到重复logId,原size={},去重后size={}",
                        waitList.size(), dedup.size());
                }
                // 入队
                CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST, dedup.toArray(new String[0]));
                // The merged, deduplicated list replaces the wait list as one addList call.
                LOGGER.info("结束把暂存的任务再按顺序放回去，等待任务列表：{}", dedup);
            } catch (Exception e) {
                // 写日志，不阻断
                LOGGER.error("队列重排异常，开始回灌原始快照", e);
                // 兜底：将 CONFLICT_WAIT_LIST 与 WAIT_LIST 的快照尽量写回（仅在目标为空时回灌，避免重复覆盖）
                try {
                    // 如果CONFLICT_WAIT_LIST还没恢复（当前为空），把之前的快照稍加去重后再写回
                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST) == 0 && conflictSnapshot != null
                        && conflictSnapshot.length > 0) {
                        // 简单去重，保持返回顺序
                        LinkedHashSet<String> conflictDedup = new LinkedHashSet<>(Arrays.asList(conflictSnapshot));
                        // Restores only into lists that are still empty, so entries already
                        // written back are not doubled.
                        String[] dedupArr = conflictDedup.toArray(new String[0]);
                        // 回写快照，保持原始顺序
                        CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_LIST, dedupArr);
                        LOGGER.warn("已回灌CONFLICT_WAIT_LIST快照,originSize={},dedupSize={},content={}", conflictSnapshot.length,
                            dedupArr.length, Arrays.toString(dedupArr));
                    }
                    // 同理，如果WAIT_LIST还没恢复，回写原等待队列
                    if (CacheHelper.getListLength(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST) == 0 && waitSnapshot != null
                        && waitSnapshot.length > 0) {
                        LinkedHashSet<String> waitDedup = new LinkedHashSet<>(Arrays.asList(waitSnapshot));
                        String[] dedupArr = waitDedup.toArray(new String[0]);
                        // 回写快照，保持原始顺序
                        CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST, dedupArr);
                        LOGGER.warn("已回灌WAIT_LIST快照,originSize={},dedupSize={},content={}", waitSnapshot.length,
                            dedupArr.length, Arrays.toString(dedupArr));
                    }
                } catch (Exception ex2) {
                    LOGGER.error("队列快照回灌失败，建议人工介入", ex2);
                }
                // The early return skips clearing the conflict wait set; on the normal path,
                // including when nothing was parked, the set is emptied so the next run rebuilds
                // it from scratch.
                return;
            }
        }
        // 清空冲突key集合,冲突key集合会经常变动，直接清空
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_WAIT_SET);
    }

    /**
     * 并发通过微服务将任务分发出去
     *
     * @param dynamicObjectList 待执行的归档日志集合
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param lang 语言上下文
     * @param userId 作业者ID
     */
    private void dispatchTasks(List<DynamicObject> dynamicObjectList,
        final String tenantId,
        final String accountId,
        final Lang lang,
        final String userId) {
        // The pool is looked up by name and sized by the archive_dispatch_threads setting, default
        // 10, so tasks from consecutive runs share it.
        final ExecutorService dispatcher = ExecutorServiceUtil.getOrCreateExecutor("archiveDispatch", "archive_dispatch_threads", "10");
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Map<String, Object> paramMap;
            try {
                // fpy_request_param_tag holds the request parameters as JSON; a parse failure
                // removes the id from the execution list without requeueing it.
                paramMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(dynamicObject.getString("fpy_request_param_tag"), Map.class);
                // Entries with a null key or value are dropped because the concurrent map built by
                // toConcurrentMap rejects nulls. The result is also a mutable map, which the put
                // of requestTask below needs.
                paramMap = paramMap.entrySet().stream().filter(e -> e.getKey() != null && e.getValue() != null)
                    .collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue));
            } catch (Exception e) {
                LOGGER.error("请求参数解析失败,请求ID:{}", dynamicObject.get("id"), e);
                forceRemoveTask(dynamicObject.get("id").toString());
                continue;
            }
            // 标识是请求调度
            paramMap.put("requestTask", "true");
            // Values are read into final locals before submission so the lambda does not touch the
            // DynamicObject from a pool thread.
            final String logUserId = dynamicObject.getString("creator.id");
            final String logOrgId = dynamicObject.getString("org.id");
            final String logId = dynamicObject.get("id").toString();
            final String batchNum = dynamicObject.getString("eafc_batch_num");
            final String requestType = dynamicObject.getString("fpy_request_type");
            final Map<String, Object> finalParamMap = paramMap;
            // Submission returns at once. A successful call leaves the id in the execution list,
            // and within this class only cleanStuckTasks, forceRemoveTask and
            // forceRemoveAndRequeue take it out.
            dispatcher.execute(() -> {
                try {
                    LOGGER.info("执行作业者id：{}，登陆人id：{}", userId, logUserId);
                    // The pool thread gets a context for the log's creator and org rather than the
                    // scheduler user, who is only logged.
                    RequestContextCreator.createBatch(tenantId, accountId, logUserId, Long.parseLong(logOrgId), lang, false);
                    // 微服务分发
                    LOGGER.info("开始执行归档请求,请求ID:{},请求批次:{}", logId, batchNum);
                    // VAR_1 requests call startAnalysis and every other type calls
                    // isRepeatArchive, both with the single parameter map.
                    if (EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue().equals(requestType)) {
                        DispatchServiceHelper.invokeBizService("eafc", "ecollect", "FileHandleService", "startAnalysis",
                            new Object[] {finalParamMap});
                    } else {
                        DispatchServiceHelper.invokeBizService("eafc", "ecollect", "FileHandleService", "isRepeatArchive",
                            new Object[] {finalParamMap});
                    }
                } catch (Exception e) {
                    // Any exception in context setup or the service call moves the id from the
                    // execution list back to the tail of the wait list.
                    LOGGER.error("微服务分发失败,请求ID:{}", logId, e);
                    // 微服务分发失败,直接从执行队列中移除，重新放入等待队列
                    forceRemoveAndRequeue(logId);
                }
            });
        }
    }

    /**
     * 检查是否存在未解析的xml数据
     *
     * @return true:存在未解析的xml数据，不执行，false:可执行
     */
    private boolean checkXmlData(Object batchNum) {
        // Returns true when at least one upload XML row of the batch is still in status VAR_1,
        // meaning the request must wait.
        return QueryServiceHelper.exists("eafc_upload_xml",
            new QFilter[] {new QFilter("eafc_batch_num", "=", batchNum),
                new QFilter("eafc_status", "=", EafcUploadXmlConstant.Status.VAR_1.getValue())});
    }

    /**
     * 是否冲突
     */
    private boolean isConflict(DynamicObject dynamicObject, String conflictKey) {
        return CacheHelper.isSetMember(CacheDbEnum.EAFC, conflictKey, formatCheckConflictValue(dynamicObject));
    }

    /**
     * 生成冲突key
     * 规则：归档组织+账簿类型+期间+请求类型
     */
    public static String formatConflictValue(DynamicObject dynamicObject) {
        // Key format is arcorg number, book type number, period as yyyyMM and request type, joined
        // by underscores, so any dates in the same month share a key. A missing org or book type
        // throws here, and the dequeue loop only logs it.
        return String.format("%s_%s_%s_%s", dynamicObject.getDynamicObject("eafc_arcorg").getString("number"),
            dynamicObject.getDynamicObject("eafc_book_type").getString("number"),
            DateUtils.format(dynamicObject.getDate("eafc_period"), "yyyyMM"),
            dynamicObject.getString("fpy_request_type")
        );
    }


    /**
     * 格式化检查冲突值，根据请求类型返回不同的格式化字符串
     *
     * @param dynamicObject 动态对象 包含归档相关信息 eafc_arcorg => 归档机构 eafc_book_type
     *            => 账簿类型 eafc_period => 期间 fpy_request_type => 请求类型
     *
     * @return 格式化后的冲突值字符串
     *         如果请求类型为VAR_1，返回归档机构编码_账簿类型编码_期间(yyyyMM)_VAR_2，
     *         否则返回归档机构编码_账簿类型编码_期间(yyyyMM)_VAR_1，
     */
    private String formatCheckConflictValue(DynamicObject dynamicObject) {
        // Same layout as formatConflictValue but with the request type swapped: VAR_1 maps to
        // VAR_2 and every other type maps to VAR_1.
        return String.format("%s_%s_%s_%s", dynamicObject.getDynamicObject("eafc_arcorg").getString("number"),
            dynamicObject.getDynamicObject("eafc_book_type").getString("number"),
            DateUtils.format(dynamicObject.getDate("eafc_period"), "yyyyMM"),
            EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue().equals(dynamicObject.getString("fpy_request_type")) ?
                EafcArchiveLogConstant.FpyRequestType.VAR_2.getValue() : EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue()
        );
    }

    /**
     * 清理卡死的归档任务 扫描执行队列中处于执行中状态超过阈值时间的任务 将超时任务放回等待队列重试
     */
    private void cleanStuckTasks() {
        final int staleMinutes = Integer
            .parseInt(ConfigHelper.getValueIfEmpty("request_task_stale_minutes", "30"));
        final int requeueMaxDays = Integer
            .parseInt(ConfigHelper.getValueIfEmpty("request_task_requeue_max_days", "15"));
        // Widened to long before multiplying so large day settings do not overflow; the default 15
        // days gives 21600 minutes.
        final long requeueMaxMinutes = (long)requeueMaxDays * 24 * 60;
        final String[] execList = CacheHelper.getList(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST);


        if (execList == null || execList.length == 0) {
            return;
        }
        // Iterates over a snapshot, so removals made by forceRemoveTask or forceRemoveAndRequeue
        // during the loop do not disturb it.
        for (String logId : execList) {
            try {
                final DynamicObject logObj = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(logId), "eafc_archive_log");
                if (logObj == null) {
                    LOGGER.info("活跃度检测: 归档日志不存在,logId:{},从执行队列移除", logId);
                    forceRemoveTask(logId);
                    continue;
                }
                // 非执行中状态的任务，只清理已进入终态的
                String status = logObj.getString("eafc_status");
                // VAR_1 and VAR_10 count as still running. Of the others, only the terminal
                // statuses are removed, and any other status stays in the execution list
                // untouched.
                if (!EafcArchiveLogConstant.Status.VAR_1.getValue().equals(status)
                    && !EafcArchiveLogConstant.Status.VAR_10.getValue().equals(status)) {
                    if (isTerminalStatus(status)) {
                        LOGGER.info("活跃度检测: 任务已进入终态但仍在执行队列中,logId:{},status:{},执行清理", logId, status);
                        forceRemoveTask(logId);
                    }
                    continue;
                }
                // 检查是否超时
                final Date modifyTime = logObj.getDate("modifytime");
                // A log with no modify time cannot be aged, so it stays queued.
                if (modifyTime == null) {
                    continue;
                }
                // Integer division truncates, so 30 minutes 59 seconds counts as 30 and does not
                // yet exceed the default threshold of 30.
                final long elapsedMinutes =
                    (System.currentTimeMillis() - modifyTime.getTime()) / (60 * 1000);
                // Tasks idle beyond the maximum are left in the execution list, where they keep
                // holding a slot and their conflict key.
                if (elapsedMinutes > requeueMaxMinutes) {
                    // 超过最大重排时间，不再加入重排范围
                    LOGGER.info("活跃度检测: 任务停滞超过{}天,logId:{},status:{},modifytime:{},跳过不处理", requeueMaxDays, logId, status,
                        modifyTime);
                    continue;
                }
                // Example with defaults: modified 45 minutes ago gives 45 > 30 and 45 ≤ 21600, so
                // the task is requeued.
                if (elapsedMinutes > staleMinutes) {
                    // 超过阈值但未超过最大重排时间，放回等待队列重试
                    LOGGER.info("活跃度检测: 任务卡死超过{}分钟,logId:{},status:{},modifytime:{},放回等待队列重试", staleMinutes, logId,
                        status, modifyTime);
                    logObj.set("fpy_executedesc",
                        String.format(ResManager.loadKDString("任务卡死超过%d分钟，系统自动重新排队", "ArchiveRequestTask_1", "eafc-collect"),
                            staleMinutes));
                    // The message is saved before requeueing, so it is kept even when the lock
                    // below cannot be taken.
                    SaveServiceHelper.save(new DynamicObject[] {logObj});
                    forceRemoveAndRequeue(logId);
                }
            } catch (Exception e) {
                LOGGER.error("活跃度检测异常,logId:{}", logId, e);
            }
        }
    }

    /**
     * 判断是否属于终态，即不再继续执行
     */
    private boolean isTerminalStatus(String status) {
        return EafcArchiveLogConstant.Status.VAR_3.getValue().equals(status)
            || EafcArchiveLogConstant.Status.VAR_9.getValue().equals(status)
            || EafcArchiveLogConstant.Status.VAR_11.getValue().equals(status);
    }

    /**
     * 获取分布式锁并从执行队列中强制移除任务和对应的冲突key
     */
    private void forceRemoveTask(String logId) {
        final DLock lock = DLock.create(LOCK_KEY);
        // This is a blocking lock, unlike forceRemoveAndRequeue. It is called from
        // cleanStuckTasks, before execute takes the scheduler lock, and from dispatchTasks,
        // after that lock is released.
        lock.lock();
        try {
            // Removes the entry by value rather than by index.
            CacheHelper.removeListObject(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST, logId);
            final DynamicObject logObj = BusinessDataServiceHelper.loadSingle(
                Long.parseLong(logId), "eafc_archive_log");
            // The key is rebuilt from the stored log; if the log is gone, its key stays in the
            // execution set.
            if (logObj != null) {
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_EXEC_SET,
                    formatConflictValue(logObj));
            }
            LOGGER.info("强制从执行队列中移除成功,logId:{}", logId);
        } catch (Exception e) {
            LOGGER.error("forceRemoveTask异常,logId:{}", logId, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 强制将任务从执行队列中移除并放回等待队列，仅适用于非正常执行
     */
    private void forceRemoveAndRequeue(String logId) {
        try (final DLock lock = DLock.create(LOCK_KEY)) {
            // Unlike forceRemoveTask this does not wait, so inside the try-with-resources block
            // the lists are changed only when the lock is free.
            if (lock.tryLock()) {
                CacheHelper.removeListObject(CacheDbEnum.EAFC, REQUEST_TASK_EXEC_LIST, logId);
                final DynamicObject logObj = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(logId), "eafc_archive_log");
                if (logObj != null) {
                    CacheHelper.removeSetValue(CacheDbEnum.EAFC, REQUEST_TASK_CONFLICT_EXEC_SET,
                        formatConflictValue(logObj));
                }
                // The id goes to the tail of the wait list, behind requests already waiting.
                CacheHelper.addList(CacheDbEnum.EAFC, REQUEST_TASK_WAIT_LIST, logId);
                LOGGER.info("任务移除并重新排队,logId:{}", logId);
            } else {
                // On lock failure nothing changes: the id stays in the execution list, and a
                // running-status log is picked up again by cleanStuckTasks on a later run.
                LOGGER.error("forceRemoveAndRequeue获取锁失败,稍后重试,logId:{}", logId);
            }
        } catch (Exception e) {
            LOGGER.error("forceRemoveAndRequeue异常,logId:{}", logId, e);
        }
    }

}
