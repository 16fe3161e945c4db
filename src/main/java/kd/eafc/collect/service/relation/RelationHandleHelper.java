/*
 * Runs a bulk relation job over source records and tracks its progress in one fpy_relation_task
 * row. handle first saves the task under a batch number taken from a daily counter in the
 * distributed cache, then groups the records by their eafc_arcorg id and splits each group into
 * batches of up to 1000. Each batch goes to the pool as one job that runs AutoMatchHelper for
 * every config of that org. A CountDownLatch sized to the batch count lets handle wait for the
 * jobs. The task is then updated with an end time, a status and either per-status counts from
 * fpy_relation_log or an error text.
 */
package kd.eafc.collect.service.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;
import kd.eafc.common.constant.collect.FpyRelationTaskConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

/**
 * 智能关联工具类
 */
public class RelationHandleHelper {

    private static final Log LOGGER = LogFactory.getLog(RelationHandleHelper.class);
    /**
     * Used by getTaskNo, which keeps one counter per day under REDIS_TASK_KEY plus the date.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final String REDIS_TASK_KEY = "relation:task:";
    private static final int BATCH_SIZE = 1000; // 每个线程处理的数据量

    /**
     * Pool size comes from the relationhandle_threads setting and defaults to 5; the pool is
     * static, so concurrent handle calls compete for the same threads.
     */
    private static final ExecutorService executeService = ThreadPools.newExecutorService(
            "RelationHandleHelper",
            Integer.parseInt(ConfigHelper.getValueIfEmpty("relationhandle_threads", "5")));

    /**
     * Upper bound, in seconds, that handle waits on the latch.
     */
    private static final int TIMEOUT = 86400;// 1天 24*60*60



    /**
     * 关联业务处理
     */
    public static void handle(DynamicObject[] srcDynamicObjects, DynamicObject source,List<DynamicObject> targets, Map<Long, List<RelationConfigDTO>> orgConfigMap, DynamicObject arcOrg){

        // 创建关联任务
        String taskNo = createRelationTask(source, targets, arcOrg);

        // 按组织维度分组
        Map<Long, List<DynamicObject>> arcOrgMap = Arrays.stream(srcDynamicObjects)
                .collect(Collectors.groupingBy(obj ->
                        obj.getDynamicObject("eafc_arcorg").getLong("id")));

        // 计算任务总数
        int totalTasks = arcOrgMap.values().stream()
                .mapToInt(dataList ->  (int)Math.ceil(dataList.size() / (double)BATCH_SIZE))
                .sum();

        // 使用CountDownLatch等待任务完成，AtomicBoolean记录是否出错
        CountDownLatch latch = new CountDownLatch(totalTasks);
        // Set by any failed batch and read only after the wait, so a single failed batch gives the
        // whole task the error status.
        AtomicBoolean hasError = new AtomicBoolean(false);


        String status;
        String resultDesc;
        try {
            Long startTime = System.currentTimeMillis();
            LOGGER.info("智能关联-开始关联，批次号={}，任务总数={}，", taskNo, totalTasks);
            for (Map.Entry<Long, List<DynamicObject>> entry : arcOrgMap.entrySet()) {
                Long orgId = entry.getKey();
                List<DynamicObject> dataList = entry.getValue();
                List<RelationConfigDTO> configList = orgConfigMap.get(orgId);

                // 分页处理
                List<List<DynamicObject>> partitionedData = partitionList(dataList, BATCH_SIZE);

                // Each partition becomes one submitted job, so the number of submissions equals
                // totalTasks. For example, 2500 records in one org give batches of 1000, 1000 and
                // 500, which is 3 latch counts. If the two numbers differed, the await below would
                // last until TIMEOUT.
                for (List<DynamicObject> pageData : partitionedData) {
                    executeService.submit(() -> {
                        try {
                            // If orgConfigMap has no entry for this org, configList is null, the
                            // loop throws, and the catch records an error for this batch.
                            for (RelationConfigDTO config : configList) {
                                LOGGER.info("智能关联-关联方案名称={}， 批次号={}", config.getName(), taskNo);
                                // A new AutoMatchHelper is made per config and per batch, so no
                                // matcher instance is shared between threads.
                                AutoMatchHelper autoMatchHelper = new AutoMatchHelper(taskNo, config);
                                autoMatchHelper.autoMatch(pageData);
                            }
                        } catch (Exception e) {
                            LOGGER.error("智能关联-分页处理失败，组织ID={}，批次号={}", orgId, taskNo, e);
                            hasError.set(true);
                        } finally {
                            // Counting down in finally means a failed batch still releases its
                            // latch count.
                            latch.countDown();
                        }
                    });
                }
            }

            // 等待所有任务完成
            try {
                // Returns when every batch has counted down or after TIMEOUT seconds, whichever
                // comes first.
                latch.await(TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("智能关联-RelationHandleHelper thread interrupted", e);
                // Restores the interrupt flag for callers; processing then goes on to the status
                // update.
                Thread.currentThread().interrupt();
            }
            LOGGER.info("智能关联-结束关联，批次号={}，耗时={}，", taskNo, System.currentTimeMillis() - startTime);

            if(hasError.get()){
                status = FpyRelationTaskConstant.FpyStatus.VAR_3.getValue();
                resultDesc = ResManager.loadKDString("数据关联异常，可通过任务批次号到monitor日志平台中查询相关日志，并提供给开发人员排查",
                        "RelationHandleHelper_0", "eafc-collect");
            } else {
                status = FpyRelationTaskConstant.FpyStatus.VAR_2.getValue();
                // With no batch errors, the description sums up the fpy_relation_log counts for
                // this batch number.
                resultDesc = getCompleteDesc(taskNo);
            }
        }catch (Exception e){
            LOGGER.error("智能关联-关联失败，批次号={}", taskNo, e);
            status = FpyRelationTaskConstant.FpyStatus.VAR_3.getValue();
            resultDesc = getExceptionDesc(e);
        }
        // Reached from both the normal path and the catch, so the task gets an end time and a
        // final status in either case.
        updateRelationTask(taskNo, status, resultDesc);
    }

    /**
     * 将列表按指定大小分割为多个子列表
     *
     * @param list 原始列表
     * @param size 每个子列表的大小
     * @return 返回分割后的嵌套列表
     */
    private static List<List<DynamicObject>> partitionList(List<DynamicObject> list, int size) {
        List<List<DynamicObject>> partitions = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i += size) {
            // subList returns views of dataList, not copies, so dataList must not be structurally
            // changed while the jobs run.
            partitions.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return partitions;
    }

    /**
     * 获取异常信息
     * @param e 异常
     * @return 异常信息
     */
    private static String getExceptionDesc(Exception e) {
        // The stack text is capped at 800 characters before it is stored as the task description.
        return truncateString(EafcUtil.collectExceptionStackMsg(e), 800);
    }

    /**
     * 获取完成信息
     * @param taskNo 任务批次号
     * @return 完成信息
     */
    private static String getCompleteDesc(String taskNo) {
        // Selects this batch's log rows, which are then grouped by fpy_relation_status and counted
        // per group.
        QFilter filter = new QFilter("fpy_task_no", "=", taskNo);
        // 查询完成的关联数据
        try(DataSet groupDataSet = QueryServiceHelper.queryDataSet(RelationHandleHelper.class.getName(), "fpy_relation_log", "id, fpy_relation_status", new QFilter[]{filter}, "fpy_relation_status")
                .groupBy(new String[]{"fpy_relation_status"})
                .count("count")
                .finish()) {
            StringBuilder sb = new StringBuilder();
            Iterator<Row> iterator = groupDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int count = row.getInteger("count");
                String status = row.getString("fpy_relation_status");
                // Only the two matched statuses are reported; groups with any other status are
                // left out of the text.
                if(status.equals(FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue())){
                    sb.append(ResManager.loadKDString("关联成功：", "RelationHandleHelper_1", "eafc-collect") ).append(count).append(ResManager.loadKDString("条；", "RelationHandleHelper_2", "eafc-collect"));
                } else if (status.equals(FpyRelationLogConstant.FpyRelationStatus.VAR_2.getValue())) {
                    sb.append(ResManager.loadKDString("关联失败：", "RelationHandleHelper_3", "eafc-collect")).append(count).append(ResManager.loadKDString("条；", "RelationHandleHelper_2", "eafc-collect"));
                }
            }
            if(sb.length() == 0){
                return "";
            }
            // Drops the last character, the separator after the final entry; e.g. 5 successes and
            // 2 failures give "关联成功：5条；关联失败：2条".
            return sb.substring(0, sb.length() - 1);
        }
    }

    /**
     * 将字符串截断为指定的字符长度
     *
     * @param str 字符串
     * @param n 字符长度
     * @return 截断后的字符串
     */
    public static String truncateString(String str, int n) {
        // 如果字符串为空或长度小于等于n，直接返回原字符串
        if (str == null || str.length() <= n) {
            // null and strings of n characters or fewer are returned unchanged.
            return str;
        }
        // 否则，返回前n个字符
        return str.substring(0, n);
    }

    /**
     * 创建关联任务
     *
     * @param source source
     * @param targets targets
     * @param orcOrg orcOrg
     * @return 任务批次号
     */
    private static String createRelationTask(DynamicObject source, List<DynamicObject> targets , DynamicObject orcOrg) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("fpy_relation_task");
        // Target names are joined with commas into one field.
        String targetNames = targets.stream().map(t -> t.getString("name")).collect(Collectors.joining(","));
        String taskNo = getTaskNo();
        task.set("fpy_task_no", taskNo);
        task.set("fpy_source", source.getString("name"));
        task.set("fpy_targets", targetNames);
        task.set("fpy_start_time", new Date());
        task.set("fpy_status", FpyRelationTaskConstant.FpyStatus.VAR_1.getValue());
        RequestContext context = RequestContext.get();
        // The creator is the user of the current request context.
        task.set("fpy_creater", context.getUserId());
        task.set("fpy_createdate", new Date());
        task.set("eafc_arcorg", orcOrg);
        task.set("eafc_type", FpyRelationTaskConstant.eafcType.VAR_3.getValue());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return taskNo;
    }

    /**
     * 更新关联任务
     * @param taskNo 任务批次号
     * @param status 状态
     * @param resultDesc 结果描述
     */
    private static void updateRelationTask(String taskNo, String status, String resultDesc) {
        QFilter qFilter = new QFilter("fpy_task_no", "=", taskNo);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("fpy_relation_task", EafcUtil.getAllFieldSql("fpy_relation_task"), new QFilter[]{qFilter});
        task.set("fpy_end_time", new Date());
        task.set("fpy_status", status);
        task.set("fpy_result_desc", resultDesc);
        // loadSingle is expected to find the row that createRelationTask saved under the same
        // batch number.
        SaveServiceHelper.update(new DynamicObject[]{task});
    }

    /**
     * 获取任务批次号
     * @return 批次号
     */
    private static String getTaskNo() {
        // The counter key includes today's date, so numbering restarts each day.
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        // Expiry is reset to one day on every call, so the key lives until a day after its last
        // use.
        CACHE.expireAfter(REDIS_TASK_KEY + date, 24*60*60);
        // The count is zero-padded to six digits; e.g. the 42nd task of a day ends in 000042.
        return String.format("GLRW_%s%06d", date, incr);
    }

}
