/*
 * Fills the entryentity rows of a form with the archives linked to one record when new data is
 * created. It reads a unique code from the parent page cache and resolves it through
 * eafc_base_bill to an ID. It passes that ID as a single-element list to
 * DiffDetailQueryHelper.queryRelatedArchives, then writes one entry row per returned DTO. Each
 * missing step ends the method with an info log and leaves the entry empty.
 */
package kd.eafc.collect.formplugin.count;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异明细详情-档案列表
 * <p>
 * 在分录entryentity中渲染该凭证关联的归档档案信息，插件仅负责填充分录数据。
 * </p>
 * <p>唯一编码经父页缓存传入本插件。</p>
 */
public class DiffDetailRelFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DiffDetailRelFormPlugin.class);

    /** 父页缓存：唯一编码 */
    private static final String PARAM_FILE_ID = "eafc_file_id";

    /** 分录标识 */
    private static final String ENTRY_KEY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Without a parent view there is no cache to read the code from.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            logger.info("DiffDetailRelFormPlugin afterCreateNewData: 父页面视图为空，跳过分录构建");
            return;
        }

        // 从父页缓存取唯一编码
        IPageCache pageCache = parentView.getPageCache();
        // Reads the code under the eafc_file_id key of the parent's cache.
        String fileId = pageCache.get(PARAM_FILE_ID);

        // 唯一编码 -> 凭证ID
        Long voucherId = queryVoucherId(fileId);
        if (voucherId == null) {
            logger.info("DiffDetailRelFormPlugin afterCreateNewData: 未找到唯一编码={} 对应的凭证", fileId);
            return;
        }

        // A single-element list keeps the query to one batch of three link-table lookups.
        Map<Long, List<DiffDetailQueryHelper.DiffDetailArchiveDto>> relatedMap =
                DiffDetailQueryHelper.queryRelatedArchives(Collections.singletonList(voucherId));
        // The helper omits vouchers without surviving archives, so null here means nothing to
        // show.
        List<DiffDetailQueryHelper.DiffDetailArchiveDto> relatedList = relatedMap.get(voucherId);

        if (relatedList == null || relatedList.isEmpty()) {
            logger.info("DiffDetailRelFormPlugin afterCreateNewData: voucherId={} 无关联档案", voucherId);
            return;
        }

        // 把档案数据填充到分录
        fillEntry(relatedList);
        logger.info("DiffDetailRelFormPlugin afterCreateNewData: voucherId={} 渲染分录 {} 行",
                voucherId, relatedList.size());
    }

    /**
     * 根据唯一编码（eafc_base_bill.eafc_uniqueid）查询凭证ID
     */
    private Long queryVoucherId(String fileId) {
        // Only the first row with a non-zero ID is used when several rows share the unique code;
        // null means no match.
        DynamicObjectCollection bills = QueryServiceHelper.query(
                "eafc_base_bill", "id,eafc_uniqueid",
                new QFilter[]{new QFilter("eafc_uniqueid", "=", fileId)});
        for (DynamicObject bill : bills) {
            Long id = bill.getLong("id");
            if (id != null && id != 0) {
                return id;
            }
        }
        return null;
    }

    /**
     * 把关联档案数据填充到分录中
     */
    private void fillEntry(List<DiffDetailQueryHelper.DiffDetailArchiveDto> relatedList) {
        IDataModel model = this.getModel();
        // 一次性批量新增分录行
        int count = relatedList.size();
        // The rows are created in one call, and the i-th DTO is written to rowIndexes[i].
        int[] rowIndexes = model.batchCreateNewEntryRow(ENTRY_KEY, count);
        for (int i = 0; i < count; i++) {
            DiffDetailQueryHelper.DiffDetailArchiveDto dto = relatedList.get(i);
            int rowIndex = rowIndexes[i];
            // 档案编码（唯一编码）
            model.setValue("dataid", safe(dto.getUniqueId()), rowIndex);
            model.setValue("filenum", safe(dto.getFileCode()), rowIndex);
            // 档案标识
            model.setValue("filesign", safe(dto.getFileSign()), rowIndex);
            // 业务名称
            model.setValue("businesstype", safe(dto.getBusinessName()), rowIndex);
            // 检测状态
            model.setValue("status", safe(dto.getInspectStatus()), rowIndex);
            // 检测结果
            model.setValue("result", safe(dto.getCheckResult()), rowIndex);
        }
    }

    /**
     * Converts null to an empty string so every cell receives a string value.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
