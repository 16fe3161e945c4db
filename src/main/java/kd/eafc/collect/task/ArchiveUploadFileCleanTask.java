/*
 * Scheduled job that deletes upload records older than a configured number of days and then, on a
 * background thread, deletes stored files listed in a cleanup queue. execute removes rows created
 * before the cutoff from two upload entities and logs the combined count. It then submits
 * cleanExpiredArchiveFiles to a thread pool, so the scheduler does not wait for the file work. The
 * cleanup reads queue records with status "0", oldest first, in pages of 500. For each record it
 * deletes the file through the attachment file service and sets status "1" with a clean time. A
 * failure on one record is logged and counted, and the rest still run.
 */
package kd.eafc.collect.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;

public class ArchiveUploadFileCleanTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(ArchiveUploadFileCleanTask.class);

    /**
     * 文件保存天数，默认30天
     */
    private static final int SAVE_DAYS = Integer.parseInt(
            ConfigHelper.getValueIfEmpty("archive_file_save_days", "30"));

    /**
     * 队列记录清理保留天数，默认30天
     */
    private static final int FILE_CLEAN_RETENTION_DAYS = Integer.parseInt(
            ConfigHelper.getValueIfEmpty("eafc_file_clean_retention_days", "30"));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("开始删除{}天前归档文件上传数据", SAVE_DAYS);

        // The cutoff is exactly SAVE_DAYS before the current instant. With the default 30, a row
        // created 30 days and one minute ago is deleted, and one created 29 days ago is kept.
        Date cutoffDate = DateUtils.addDay(new Date(), -SAVE_DAYS);
        QFilter qFilter = new QFilter("eafc_createtime", "<", cutoffDate);

        // The same filter serves both entities because both carry eafc_createtime. The two
        // returned counts are only added together for the log line.
        int attachmentCount = DeleteServiceHelper.delete("eafc_upload_attachment", qFilter.toArray());
        int xmlCount = DeleteServiceHelper.delete("eafc_upload_xml", qFilter.toArray());

        logger.info("结束删除{}天前归档文件上传数据,共删除{}条", SAVE_DAYS, (attachmentCount + xmlCount));

        // 异步清理归档旧文件（不阻塞主流程）
        ThreadPools.executeOnceIncludeRequestContext("cleanExpiredArchiveFiles", () -> {
            // The catch keeps an exception from escaping into the pool thread. It is only logged,
            // so the scheduled run never sees it.
            try {
                cleanExpiredArchiveFiles();
            } catch (Exception e) {
                logger.error("异步清理归档旧文件异常", e);
            }
        });
        logger.info("归档旧文件清理任务已异步提交");
    }

    /**
     * 清理过期的归档旧文件
     * 根据配置的保留天数，清理队列表中超过保留期的待清理记录
     */
    private void cleanExpiredArchiveFiles() {
        logger.info("开始清理{}天前的归档旧文件", FILE_CLEAN_RETENTION_DAYS);
        // The queue entity uses eafc_create_time, a different field name from the upload entities'
        // eafc_createtime, and has its own retention setting.
        QFilter timeFilter = new QFilter("eafc_create_time", "<",
                DateUtils.addDay(new Date(), -FILE_CLEAN_RETENTION_DAYS));
        // Only records still at status "0" are selected. Records set to "1" below are not picked
        // up again on later runs.
        QFilter statusFilter = new QFilter("eafc_status", "=", "0");

        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
                "eafc_file_clean_queue",
                new QFilter[]{timeFilter, statusFilter},
                "eafc_create_time asc",
                -1);

        // With nothing to clean, the method returns before building the pager, and the result log
        // below is not written.
        if (ids == null || ids.isEmpty()) {
            logger.info("归档旧文件清理完成，无待清理记录");
            return;
        }
        // Single-element arrays let the anonymous pager callback increment the counters, because
        // captured locals must be effectively final.
        final int[] cleanedCount = {0};
        final int[] failedCount = {0};
        // The ids are passed to the pager in chunks of 500. Each chunk is reloaded as records
        // holding the file url, status and clean time.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(ids, 500, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> paramVariable, int currentPage, int totalPage) {
                DynamicObject[] records = BusinessDataServiceHelper.load(
                        "eafc_file_clean_queue",
                        "id, eafc_file_url, eafc_status, eafc_clean_time",
                        new QFilter[]{new QFilter("id", "in", idList)});
                for (DynamicObject record : records) {
                    try {
                        String fileUrl = record.getString("eafc_file_url");
                        // The file is deleted before the status changes. If the delete throws, the
                        // record stays "0" and is tried again on the next run. If the update
                        // throws after a successful delete, the record also stays "0".
                        FileServiceFactory.getAttachmentFileService().delete(fileUrl);
                        record.set("eafc_status", "1");
                        record.set("eafc_clean_time", new Date());
                        // Each record is saved on its own. A failure affects only that record's
                        // counter and not the rest of the page.
                        SaveServiceHelper.update(record);
                        cleanedCount[0]++;
                    } catch (Exception e) {
                        logger.error("清理文件失败，fileUrl: {}", record.getString("eafc_file_url"), e);
                        failedCount[0]++;
                    }
                }
            }
        });

        logger.info("归档旧文件清理完成，成功：{}，失败：{}", cleanedCount[0], failedCount[0]);
    }
}
