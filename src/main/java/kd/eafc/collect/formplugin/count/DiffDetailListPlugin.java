/*
 * Drives the difference-detail list from parameters passed by the opening page and fills two
 * calculated columns. setFilter turns those parameters into query filters, and
 * beforeCreateListColumns hides a status column for other business types.
 * beforeCreateListDataProvider installs the inner provider. Its getData loads each page, registers
 * the relfilecnt and errormsg properties if they are missing, and maps each row's file id to an
 * eafc_base_bill id in one query. It then fills both columns from DiffDetailQueryHelper lookups.
 * Expanding a row looks up that row's file id and stores it in the page cache for later reads.
 */
package kd.eafc.collect.formplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Features;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;

/**
 * 差异明细列表插件 - 核心功能：虚拟列回填
 *   - relfilecnt  关联原始凭证数：通过 eafc_file_id 关联 eafc_base_bill 后统计
 *   - errormsg    检测异常原因：通过 eafc_file_id 关联 eafc_base_bill 后取检测结果
 */
public class DiffDetailListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(DiffDetailListPlugin.class);

    /**
     * Entity read by queryFileId to find the file id of an expanded row.
     */
    private static final String DIFF_DETAIL_ENTITY = "fpy_eafc_diffdetail";

    /**
     * Page-cache key under which expandClick stores the expanded row's file id.
     */
    private static final String PARAM_FILE_ID = "eafc_file_id";

    /**
     * Names of the two calculated columns; enrichRows registers them on the row type when absent
     * and then fills them.
     */
    private static final String FIELD_REL_FILE_CNT = "relfilecnt";
    private static final String FIELD_INSPECT_DESC = "errormsg";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //业务类型区分，业务类型为 1 时显示 eafc_should_status 列，其他的业务类型: 不显示
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer businessType = (Integer) formShowParameter.getCustomParam("businessType");
        // Example: businessType 2 hides eafc_should_status, while null or 1 keep it shown, which
        // matches setFilter's default of 1.
        if (null != businessType && businessType != 1) {
            args.getListColumn("eafc_should_status").setVisible(ListVisible.NOT.getVisible());
        }
    }


    /**
     * 初始化查询区
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            //对单据组织进行处理不需要默认值
            if ("org.id".equals(fieldName)) {
                // Only the org.id common filter loses its default value, so that filter opens
                // empty; other columns keep their defaults.
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 获取传递过来的作业状态
        String dataStatus = (String) showParameter.getCustomParam("dataStatus");
        // With dataStatus "2", the three status checks are OR-ed inside one filter, so a row whose
        // only "0" is eafc_receive_status still qualifies.
        if (dataStatus != null && "2".equals(dataStatus)) {
            QFilter qFilter = new QFilter("eafc_should_status", "=", "0");
            qFilter.or(new QFilter("eafc_execute_status", "=", "0"));
            qFilter.or(new QFilter("eafc_receive_status", "=", "0"));
            e.addCustomQFilter(qFilter);
        }

        // 获取传递过来的期间
        String dataTime = (String) showParameter.getCustomParam("dataTime");
        if (dataTime != null) {
            // Exact match on eafc_period using the string as passed.
            QFilter qFilter = new QFilter("eafc_period", "=", dataTime);
            e.addCustomQFilter(qFilter);
        }

        // 获取传递过来的归集核算单元
        String arcOrgIdStr = (String) showParameter.getCustomParam("arcOrgIds");
        if (arcOrgIdStr != null) {
            // IDs arrive joined by underscores, e.g. "101_202" becomes [101, 202]; a non-numeric
            // part makes Long.valueOf throw NumberFormatException out of setFilter.
            String[] arcOrgIds = arcOrgIdStr.split("_");
            List<Long> ids = Arrays.stream(arcOrgIds)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("eafc_arcorg.id", "in", ids);
            e.addCustomQFilter(qFilter);
        }

        // 获取传递过来的账簿类型
        String bookTypeIdStr = (String) showParameter.getCustomParam("bookTypeIds");
        if (bookTypeIdStr != null) {
            // Uses the same underscore-separated format as arcOrgIds, here matched against
            // eafc_book_type.id.
            String[] bookTypeIds = bookTypeIdStr.split("_");
            List<Long> ids = Arrays.stream(bookTypeIds)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("eafc_book_type.id", "in", ids);
            e.addCustomQFilter(qFilter);
        }

        // The business-type filter is always added, so rows are limited to one business type even
        // when the opener passes none.
        Integer businessType = (Integer) showParameter.getCustomParam("businessType");
        if (businessType == null) {
            businessType = 1; //默认业务类型为 1
        }
        // EafcBusinessTypeHelper turns the numeric type into the id that eafc_business.id must
        // equal.
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        // 添加业务类型的筛选条件
        QFilter qFilter = new QFilter("eafc_business.id", "=", businessTypeId);
        e.addCustomQFilter(qFilter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page load goes through DiffDetailListDataProvider, which is where the two
        // calculated columns get their values.
        args.setListDataProvider(new DiffDetailListDataProvider());
    }

    /**
     * 自定义 ListDataProvider：数据加载完成且尚未返回前，回填两个虚拟列
     */
    private class DiffDetailListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            if (data == null || data.isEmpty()) {
                logger.info("差异明细列表 DataProvider: 当前页无数据，跳过虚拟列回填");
                return data;
            }
            logger.info("差异明细列表 DataProvider: 开始回填虚拟列，行数={}", data.size());
            // Errors during filling are only logged, so a failed lookup still returns the page
            // with its loaded columns intact.
            try {
                enrichRows(data);
            } catch (Exception ex) {
                logger.warn("差异明细列表回填关联凭证数/检测异常原因失败：" + ex.getMessage(), ex);
            }
            return data;
        }

        /**
         * 批量回填两个虚拟列
         * 方案：
         *   1) 一次性收集当前页 eafc_file_id 集合
         *   2) 1 次查 eafc_base_bill 拿到 fileId -> voucherId
         *   3) 关联凭证数
         *   4) 检测异常原因
         */
        private void enrichRows(DynamicObjectCollection data) {
            // 动态注册两个虚拟列到当前动态对象类型（dbIgnore=true，不参与持久化）
            ensureVirtualProperties(data.getDynamicObjectType());

            // 当前 DynamicObject 类型如果不包含这两个字段，跳过
            boolean hasRelCnt = hasProperty(data.getDynamicObjectType(), FIELD_REL_FILE_CNT);
            // Both flags are probed after ensureVirtualProperties because its failures are only
            // logged; each later step for a column runs only when that column's flag is true.
            boolean hasErrMsg = hasProperty(data.getDynamicObjectType(), FIELD_INSPECT_DESC);
            logger.info("差异明细列表 DataProvider: 列属性探测 {}={}, {}={}",
                    FIELD_REL_FILE_CNT, hasRelCnt,
                    FIELD_INSPECT_DESC, hasErrMsg);
            // Returns early only when both columns are absent; when just one is present, the other
            // is skipped.
            if (!hasRelCnt && !hasErrMsg) {
                logger.warn("差异明细列表 DataProvider: 两个虚拟列均未在 DynamicObjectType 中声明，请确认元数据是否包含 {} / {}",
                        FIELD_REL_FILE_CNT, FIELD_INSPECT_DESC);
                return;
            }

            // 1) 收集当前页 eafc_file_id 集合
            Set<String> fileIds = new HashSet<>(data.size());
            // Blank or unreadable file ids are dropped, and the set collapses duplicates so each
            // file is queried once.
            for (DynamicObject row : data) {
                String fid = safeGetString(row, "eafc_file_id");
                if (StringUtils.isNotBlank(fid)) {
                    fileIds.add(fid);
                }
            }
            // With no file ids there is nothing to look up, and no row is written by this method.
            if (fileIds.isEmpty()) {
                return;
            }

            // 2) 批量查 eafc_base_bill：fileId -> voucherId
            Map<String, Long> fileIdToVoucherId = new HashMap<>(fileIds.size());
            // One query covers the whole page, matching eafc_base_bill rows whose eafc_uniqueid
            // equals a collected file id; the bill id then serves as the voucher id for both
            // lookups.
            DynamicObjectCollection bills = QueryServiceHelper.query(
                    "eafc_base_bill",
                    "id,eafc_uniqueid",
                    new QFilter[]{new QFilter("eafc_uniqueid", "in", fileIds)});
            for (DynamicObject bill : bills) {
                String fid = bill.getString("eafc_uniqueid");
                Long id = bill.getLong("id");
                // Blank keys and null or zero ids are skipped; if two bills share a uniqueid, the
                // later one in the result replaces the earlier one.
                if (StringUtils.isNotBlank(fid) && id != null && id != 0L) {
                    fileIdToVoucherId.put(fid, id);
                }
            }
            // When nothing matches, every row's relfilecnt is set to 0 and errormsg is left as it
            // was.
            if (fileIdToVoucherId.isEmpty()) {
                logger.info("差异明细列表 DataProvider: eafc_file_id 未匹配到任何 eafc_base_bill 记录，仅清空 relfilecnt");
                if (hasRelCnt) {
                    for (DynamicObject row : data) {
                        safeSet(row, FIELD_REL_FILE_CNT, 0);
                    }
                }
                return;
            }
            List<Long> voucherIdList = new ArrayList<>(fileIdToVoucherId.values());

            // 3) 关联凭证数
            Map<Long, Integer> relCntMap = hasRelCnt
                    ? DiffDetailQueryHelper.queryRelatedArchiveCounts(voucherIdList)
                    : Collections.<Long, Integer>emptyMap();

            // 4) 检测异常原因
            Map<Long, String> voucherCheckResults = hasErrMsg
                    ? DiffDetailQueryHelper.queryFileInspectResults(voucherIdList)
                    : Collections.<Long, String>emptyMap();

            // 5) 内存分配回填到行
            int filledCnt = 0;
            int filledMsg = 0;
            for (DynamicObject row : data) {
                String fid = safeGetString(row, "eafc_file_id");
                // Rows whose file id matched no bill, or had no file id, get a null voucherId
                // here.
                Long voucherId = fileIdToVoucherId.get(fid);

                if (hasRelCnt) {
                    // A missing voucher or a missing count both become 0, e.g. a row whose file id
                    // matched no bill shows relfilecnt 0.
                    Integer cnt = voucherId == null ? null : relCntMap.get(voucherId);
                    // filledCnt counts only successful writes; safeSet logs each failed row and
                    // returns false without stopping the loop.
                    if (safeSet(row, FIELD_REL_FILE_CNT,
                            cnt == null ? 0 : cnt.intValue())) {
                        filledCnt++;
                    }
                }
                // errormsg is written only when a non-blank result exists, so other rows keep
                // their current value.
                if (hasErrMsg && voucherId != null) {
                    String text = voucherCheckResults.get(voucherId);
                    if (StringUtils.isNotBlank(text)) {
                        if (safeSet(row, FIELD_INSPECT_DESC, text)) {
                            filledMsg++;
                        }
                    }
                }
            }
            logger.info("差异明细列表 DataProvider: 回填完成 {} 行数={}, {} 行数={}",
                    FIELD_REL_FILE_CNT, filledCnt, FIELD_INSPECT_DESC, filledMsg);
        }

        /**
         * 防御式注册两个虚拟列对应的动态属性。
         * - relfilecnt：IntegerProp + dbIgnore=true，默认值 0
         * - errormsg：TextProp + dbIgnore=true，默认值 ""
         */
        private void ensureVirtualProperties(DynamicObjectType type) {
            // With a null type nothing is registered, and the later hasProperty probes report both
            // columns as absent.
            if (type == null) {
                return;
            }
            // Each property is registered inside its own try, so a failure on relfilecnt does not
            // stop errormsg from being registered.
            try {
                // The hasProperty guard skips registration when the type already declares the
                // column, e.g. through metadata.
                if (!hasProperty(type, FIELD_REL_FILE_CNT)) {
                    IntegerProp intProp = new IntegerProp();
                    intProp.setName(FIELD_REL_FILE_CNT);
                    intProp.setDisplayName(new LocaleString(
                            ResManager.loadKDString("关联原始凭证数", "DiffDetailListPlugin_0", "eafc-collect")));
                    intProp.setDefaultValue(0);
                    // dbIgnore keeps the column out of persistence, so its value exists only on
                    // the loaded rows.
                    intProp.setDbIgnore(true);
                    intProp.setAlias(null);
                    intProp.setEnableNull(true);
                    // 使用默认 feature
                    intProp.setFeatures(new Features().getValue());
                    type.registerSimpleProperty(intProp);
                }
            } catch (Exception ex) {
                logger.warn("差异明细列表 DataProvider: 动态注册 {} 属性失败：{}", FIELD_REL_FILE_CNT, ex.getMessage());
            }
            try {
                if (!hasProperty(type, FIELD_INSPECT_DESC)) {
                    TextProp textProp = new TextProp();
                    textProp.setName(FIELD_INSPECT_DESC);
                    textProp.setDisplayName(new LocaleString(
                            ResManager.loadKDString("检测异常原因", "DiffDetailListPlugin_1", "eafc-collect")));
                    textProp.setDefaultValue("");
                    textProp.setDbIgnore(true);
                    textProp.setAlias(null);
                    // Result text longer than 2000 characters exceeds this property's declared
                    // maximum.
                    textProp.setMaxLenth(2000);
                    textProp.setEnableNull(true);
                    textProp.setFeatures(new Features().getValue());
                    type.registerSimpleProperty(textProp);
                }
            } catch (Exception ex) {
                logger.warn("差异明细列表 DataProvider: 动态注册 {} 属性失败：{}", FIELD_INSPECT_DESC, ex.getMessage());
            }
        }

        /**
         * 判断 DynamicObjectType 是否已声明指定属性
         */
        private boolean hasProperty(DynamicObjectType type, String key) {
            // A blank key or a null type counts as absent, and an exception from getProperty is
            // also read as absent instead of being thrown.
            if (type == null || StringUtils.isBlank(key)) {
                return false;
            }
            try {
                IDataEntityProperty prop = type.getProperty(key);
                return prop != null;
            } catch (Exception ignore) {
                return false;
            }
        }

        /**
         * 安全 set 虚拟字段：单行失败不影响整批
         */
        private boolean safeSet(DynamicObject row, String key, Object value) {
            try {
                row.set(key, value);
                return true;
            } catch (Exception ex) {
                logger.warn("差异明细列表 DataProvider: 设置字段 {} 失败：{}", key, ex.getMessage());
                return false;
            }
        }

        /**
         * Returns null when the read throws, e.g. if the row type lacks the key; callers then
         * treat the row as having no file id.
         */
        private String safeGetString(DynamicObject row, String key) {
            try {
                return row.getString(key);
            } catch (Exception ex) {
                return null;
            }
        }

    }

    /**
     * 监听差异明细列表行展开事件
     * 通过当前 pkId 在 fpy_eafc_diffdetail 中查 eafc_file_id，缓存到 pageCache
     */
    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
        Object pkId = e.getPkId();
        // Expand events without a primary key are ignored.
        if (pkId == null) {
            return;
        }
        String fileId = queryFileId(pkId);
        if (StringUtils.isBlank(fileId)) {
            logger.info("展开差异明细行 pkId={} 未找到 eafc_file_id，跳过传参", pkId);
            return;
        }
        // A later expand overwrites the cached value, while a failed lookup returns early and
        // leaves the previous value in place.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(PARAM_FILE_ID, fileId);
        logger.info("展开差异明细行 pkId={}, 传递 eafc_file_id={}", pkId, fileId);
    }

    /**
     * 根据差异明细单据 pkId 查 eafc_file_id
     */
    private String queryFileId(Object pkId) {
        // Converting first lets a pkId that is not numeric end quietly with null instead of
        // reaching the query.
        Long id = toLong(pkId);
        if (id == null) {
            logger.info("展开差异明细行 pkId={} 无法转换为 Long，跳过查询", pkId);
            return null;
        }
        // Reads at most one row by primary key; a missing row gives null.
        DynamicObject row = QueryServiceHelper.queryOne(DIFF_DETAIL_ENTITY,
                "eafc_file_id",
                new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("eafc_file_id");
    }

    /**
     * pkId must be non-null, since expandClick checks that before calling and toString below would
     * fail on null.
     */
    private Long toLong(Object pkId) {
        if (pkId instanceof Long) {
            return (Long) pkId;
        }
        // Other Number types are narrowed through longValue, e.g. 12.9 becomes 12.
        if (pkId instanceof Number) {
            return ((Number) pkId).longValue();
        }
        // Anything else is parsed from its trimmed text, so " 42 " gives 42, while blank or
        // non-numeric text gives null.
        String text = pkId.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
