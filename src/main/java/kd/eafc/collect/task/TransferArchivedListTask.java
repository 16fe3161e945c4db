/*
 * Runs as a scheduled job that saves archived detail lists for a set of volumes or bills. The
 * parameter map chooses the level: when aggreration_level equals the volume constant the ids come
 * from volumeIds, and otherwise from billIds. The ids are converted to Long and the business type
 * is loaded from businessTypeId. processInBatches then passes slices of up to 10000 ids to
 * DetailListSaveHelper.batchSaveArchivedDetailsList together with the level constant. An
 * unsupported id type, an empty id list, a null businessTypeId or an unknown business type ends
 * the run with a log entry, while exceptions are logged and rethrown.
 */
package kd.eafc.collect.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.servicehelper.DetailListSaveHelper;

/**
 * @description 转存清册定时任务
 */
public class TransferArchivedListTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(TransferArchivedListTask.class);

    // 单批次最大处理数量
    private static final int BATCH_SIZE = 10000;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // The null check protects only this log line; with a null map the next get throws, and the
        // catch logs and rethrows the exception.
        log.info("转存清册任务开始执行, paramMap keys={}", paramMap != null ? paramMap.keySet() : "null");

        try {
            DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

            Object aggrerationLevel = paramMap.get("aggreration_level");
            Object rawBusinessTypeId = paramMap.get("businessTypeId");

            // equals on the constant is type-sensitive, so the parameter matches only an equal
            // value of the constant's own type. A null value or a value of another type falls
            // through to file level.
            boolean isVolumeLevel = ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggrerationLevel);

            log.info("转存清册参数: aggrerationLevel={}, businessTypeId={}, isVolumeLevel={}", aggrerationLevel, rawBusinessTypeId, isVolumeLevel);

            // 根据聚合级别选择ID参数key
            String idsKey = isVolumeLevel ? "volumeIds" : "billIds";

            // 确定聚合级别枚举，传递给 helper 用于设置正确的聚合级别字段
            Integer aggregationLevelEnum = isVolumeLevel ? ManagementStandard.AGGREG_LEVEL_BY_VOLUME : ManagementStandard.AGGREG_LEVEL_BY_FILE;

            Object raw = paramMap.get(idsKey);
            Object[] idArray;

            // Accepts an Object array or any Collection, and any other type, including null, stops
            // the run. A primitive long[] is not an Object[], so it is rejected too.
            if (raw instanceof Object[]) {
                idArray = (Object[]) raw;
            } else if (raw instanceof Collection) {
                idArray = ((Collection<?>) raw).toArray();
            } else {
                log.error("转存清册：ID参数类型不支持, type={}", raw != null ? raw.getClass().getName() : "null");
                return;
            }

            // An empty array or collection ends the run before the business type is loaded.
            if (idArray == null || idArray.length == 0) {
                log.info("转存清册：ID 列表为空，跳过处理, idsKey={}", idsKey);
                return;
            }

            log.info("开始转存清册, idsKey={}, 共{}份{}", idsKey, idArray.length, isVolumeLevel ? "案卷" : "文件");

            // 转换ID类型：通用支持Long/String/Number表示
            List<Long> idList = Arrays.stream(idArray).map(obj -> {
                // An Integer 5 becomes 5L, a Double 3.9 is truncated to 3L and the string "42" is
                // parsed to 42L. A non-numeric string throws NumberFormatException and a null
                // element throws NullPointerException, and both reach the outer catch.
                if (obj instanceof Long) {
                    return (Long) obj;
                } else if (obj instanceof Number) {
                    return ((Number) obj).longValue();
                } else {
                    return Long.parseLong(obj.toString());
                }
            }).collect(Collectors.toList());

            if (rawBusinessTypeId == null) {
                log.error("转存清册：businessTypeId为空");
                return;
            }
            // The cast needs an actual Long: an Integer or String value here throws
            // ClassCastException, unlike the ids, which are converted above.
            Long businessTypeId = (Long) rawBusinessTypeId;
            DynamicObject businessType = BusinessDataServiceHelper.loadSingle(businessTypeId, "eafc_business_type");
            if (businessType == null) {
                log.error("转存清册：根据businessTypeId={}加载业务类型失败", businessTypeId);
                return;
            }

            // 分批处理
            processInBatches(idList, businessType, aggregationLevelEnum, detailListSaveHelper);

            log.info("转存清册任务执行完成");
        } catch (Exception e) {
            log.error("转存清册任务执行异常", e);
            // Rethrowing after logging sends the failure out of execute to its caller instead of
            // letting the method end normally.
            throw e; // 重新抛出异常
        }
    }

    /**
     * 分批处理，每批BATCH_SIZE条，传递聚合级别
     */
    private void processInBatches(List<Long> idList, DynamicObject businessType, Integer aggregationLevel, DetailListSaveHelper helper) {
        // The slices are consecutive subList views, so 25000 ids give 0 to 10000, 10000 to 20000
        // and 20000 to 25000. There is no catch in this loop, so an exception from one batch skips
        // the remaining batches and reaches the catch in execute.
        for (int i = 0; i < idList.size(); i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, idList.size());
            List<Long> subList = idList.subList(i, end);
            // 调用批处理保存方法，传递聚合级别
            helper.batchSaveArchivedDetailsList(subList, businessType, aggregationLevel);
        }
    }
}
