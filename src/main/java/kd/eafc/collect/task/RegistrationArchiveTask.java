/*
 * Runs as a scheduled job that automatically registers and archives records. It reads three global
 * parameters: a per-query record limit (default 1000), the archive organisation numbers and the
 * business type numbers, and either of the last two may be "all". It loads the matching category
 * settings and skips invoice, bank receipt and unsplit voucher categories. For each remaining
 * category it picks volume or file archiving from the aggregation level. It loads the matching
 * volumes or bills first by id and then in full, and hands them to extractedVolumeArchive or
 * extractedFileArchive, which run the quick archive operation in batches of 1000.
 */
package kd.eafc.collect.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.helper.ConfigHelper;

/**
 * @description 自动登记归档任务调度计划
 */
public class RegistrationArchiveTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(RegistrationArchiveTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 归档的最大数量
        String ARCHIVE_NUM = ConfigHelper.getValue("eafc_archive_num");
        // 判断最大数量的全局参数是否为空，为空默认为1000条
        if (StringUtils.isBlank(ARCHIVE_NUM)) {
            // The value stays a string here and is parsed with Integer.valueOf only at each load,
            // so a non-numeric value fails inside the per-category try and is logged once for
            // every category.
            ARCHIVE_NUM = "1000";
        }
        // 标识启用自动登记归档并且能归档哪些组织的全局参数
        String archiveArcorg = ConfigHelper.getValue("eafc_archive_arcorg");
        if (StringUtils.isBlank(archiveArcorg)) {
            LOGGER.warn("全局参数eafc_archive_arcorg没有配置归档组织编码，请先进行配置");
            // A blank value ends the run before anything is queried; only the literal "all" lifts
            // the organisation filter.
            return;
        }
        // 可以进行自动归档的三级分类编码集合
        String archiveType = ConfigHelper.getValue("eafc_archive_type");
        if (StringUtils.isBlank(archiveType)) {
            LOGGER.warn("全局参数eafc_archive_type没有配置归档类型，请先进行配置");
            return;
        }
        List<String> orgNumbers = new ArrayList<>();
        boolean isAll = false;
        // The match is exact and case-sensitive, and any other value is split on commas without
        // trimming, so "A, B" yields "A" and " B".
        if (archiveArcorg.equals("all")) {
            isAll = true;
            LOGGER.info("自动登记归档任务调度计划开始执行，归档的最大数量为：{}", ARCHIVE_NUM);
        } else {
            orgNumbers = Arrays.stream(archiveArcorg.split(",")).collect(Collectors.toList());
            LOGGER.info("自动登记归档任务调度计划开始执行，归档的最大数量为：{}，归档的组织编码：{}", ARCHIVE_NUM, orgNumbers);
        }
        // Only category rows whose eafc_category_type is eafc_business_type are considered; the
        // configured type numbers may narrow them further below.
        QFilter typeFilter = new QFilter("eafc_category_type", "=", "eafc_business_type");
        if (!archiveType.equals("all")) {
            // 把字符串数组转成List集合String类型
            List<String> typeNumbers = Arrays.stream(archiveType.split(",")).collect(Collectors.toList());
            // Resolves the configured type numbers to eafc_business_type primary keys with no row
            // limit (-1), so categories can be matched on eafc_category.id.
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter("number", "in", typeNumbers).toArray(), null, -1);
            List<Long> ids = primaryKeys.stream().map(obj -> (Long) obj).collect(Collectors.toList());
            typeFilter.and("eafc_category.id", "in", ids);
        }
        DynamicObject[] categoryObjects = BusinessDataServiceHelper.load("eafc_category_edit", "eafc_category.id, eafc_category_code,eafc_aggregation_level_g,eafc_isseparate", typeFilter.toArray());
        for (DynamicObject categoryObject : categoryObjects) {
            try {
                // Despite the variable name, this holds the id of the linked business type, which
                // is used to load its bill form id and name.
                Long categoryCode = categoryObject.getLong("eafc_category.id");
                DynamicObject businessTypeObject = BusinessDataServiceHelper.loadSingle("eafc_business_type", "id,eafc_billid,name", new QFilter("id", "=", categoryCode).toArray());
                //三级分类对应的formId(业务类单据形态)
                String formId = businessTypeObject.getString("eafc_billid");
                //聚合级别
                String aggregationLevel = categoryObject.getString("eafc_aggregation_level_g");
                if (formId.equals("eafc_invoice") || formId.equals("eafc_bank_receipt") || (formId.equals("eafc_bill") && !categoryObject.getBoolean("eafc_isseparate"))) {
                    // 发票、银行回单和未分录分件的凭证不进行自动登记归档
                    continue;
                }
                LOGGER.info("归档的三级分类为：{}，归档类型为：{}", businessTypeObject.getString("name"), aggregationLevel.equals("1") ? "按卷归档" : "按件归档");
                // 按卷归档且不是凭证时按案卷处理，否则按件处理
                if (aggregationLevel.equals("1") && !formId.equals("eafc_bill")) {
                    // 汇总级别为按卷归档 查询表eafc_volume案卷信息
                    QFilter filter = new QFilter("eafc_eafc_business", "=", businessTypeObject.getLong("id")).and("eafc_volume_stauts", "=", "2");
                    // 判断是组织列表中是否包含全部
                    if (!isAll) {
                        // The same organisation filter is applied to volumes here and to bills in
                        // the file branch.
                        filter.and("eafc_arcorg.number", "in", orgNumbers);
                    }
                    // Only ids are loaded, and the cap applies per category rather than per run:
                    // with a limit of 1000 and three eligible categories, up to 3000 records can
                    // be archived in one run.
                    DynamicObject[] volumeDynamicObjects = BusinessDataServiceHelper.load("eafc_volume", "id", filter.toArray(), null, Integer.valueOf(ARCHIVE_NUM));
                    if (volumeDynamicObjects.length == 0) {
                        continue;
                    }

                    // The ids are collected into an Object array because the primary-key load
                    // below takes Object[]. That second load fetches the full volume objects that
                    // the archive operation receives.
                    Object[] pkArrays = Arrays.stream(volumeDynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList()).toArray();
                    LOGGER.info("查询的卷id集合为：{}", Arrays.toString(pkArrays));
                    DynamicObject[] volumes = BusinessDataServiceHelper.load(pkArrays, EntityMetadataCache.getDataEntityType("eafc_volume"));
                    // 登记归档功能 传递案卷数据
                    extractedVolumeArchive(volumes);
                } else {
                    // 汇总级别为按件归档
                    QFilter filter = new QFilter("eafc_business", "=", businessTypeObject.getLong("id")).and("eafc_data_stauts", "=", "2");
                    if (!isAll) {
                        filter.and("eafc_arcorg.number", "in", orgNumbers);
                    }
                    // The query runs against the business type's own bill form and filters on
                    // eafc_business and eafc_data_stauts instead of the volume fields.
                    DynamicObject[] fileDynamicObjects = BusinessDataServiceHelper.load(formId, "id", filter.toArray(), null, Integer.valueOf(ARCHIVE_NUM));
                    if (fileDynamicObjects.length == 0) {
                        continue;
                    }

                    Object[] pkArrays = Arrays.stream(fileDynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList()).toArray();
                    LOGGER.info("查询的文件id集合为：{}", Arrays.toString(pkArrays));
                    DynamicObject[] files = BusinessDataServiceHelper.load(pkArrays, EntityMetadataCache.getDataEntityType(formId));
                    // 登记归档功能 传递单据标识，单据数据
                    extractedFileArchive(formId, files);
                }
            } catch (Exception e) {
                // Each category has its own try, so a failure in one is logged and the loop moves
                // on to the next category. Such a failure can be a business type that cannot be
                // loaded or a non-numeric limit.
                LOGGER.error("自动登记归档任务调度计划执行异常：{}", e);
            }
        }
    }

    /**
     * 按卷登记归档
     * @param volumes 案卷
     */
    private static void extractedVolumeArchive(DynamicObject[] volumes) {
        final int BATCH_SIZE = 1000;
        int totalCount = volumes.length;
        // This is ceiling division: 2500 records give (2500 + 999) / 1000 = 3 batches, covering 0
        // to 1000, 1000 to 2000 and 2000 to 2500. An empty array gives 0 batches and no operation
        // call. Because the caller caps each load at the configured limit, more than one batch
        // occurs only when that limit exceeds 1000.
        int totalBatch = (totalCount + BATCH_SIZE - 1) / BATCH_SIZE;
        for (int batchNum = 0; batchNum < totalBatch; batchNum++) {
            int start = batchNum * BATCH_SIZE;
            int end = Math.min((batchNum + 1) * BATCH_SIZE, totalCount);
            DynamicObject[] batchVolumes = Arrays.copyOfRange(volumes, start, end);
            int currentBatchSize = batchVolumes.length;
            try {
                OperateOption option = OperateOption.create();
                // Every batch gets a fresh option that carries the archiveType variable "ZD" to
                // the quick_volume_archive operation.
                option.setVariableValue("archiveType", "ZD");
                OperationServiceHelper.executeOperate("quick_volume_archive", "eafc_volume", batchVolumes, option);
            } catch (Exception e) {
                // A failed batch is only logged, and the later batches still run.
                LOGGER.error("第{}批次归档失败，本批处理{}条，失败原因：", batchNum + 1, currentBatchSize, e);
            }
        }
    }

    /**
     * 按件登记归档
     * @param formId 表单
     * @param files 单据集合
     */
    private static void extractedFileArchive(String formId, DynamicObject[] files) {
        // Uses the same ceiling-division batching as extractedVolumeArchive, but
        // quick_file_archive runs against the given form instead of eafc_volume.
        final int BATCH_SIZE = 1000;
        int totalCount = files.length;
        int totalBatch = (totalCount + BATCH_SIZE - 1) / BATCH_SIZE;
        for (int batchNum = 0; batchNum < totalBatch; batchNum++) {
            int start = batchNum * BATCH_SIZE;
            int end = Math.min((batchNum + 1) * BATCH_SIZE, totalCount);
            DynamicObject[] batchFiles = Arrays.copyOfRange(files, start, end);
            int currentBatchSize = batchFiles.length;
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("archiveType", "ZD");
                OperationServiceHelper.executeOperate("quick_file_archive", formId, batchFiles, option);
            } catch (Exception e) {
                LOGGER.error("第{}批次归档失败，本批处理{}条，失败原因：", batchNum + 1, currentBatchSize, e);
            }
        }
    }
}
