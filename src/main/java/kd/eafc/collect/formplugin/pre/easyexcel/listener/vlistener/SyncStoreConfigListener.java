/*
 * Reads store configuration rows from an Excel sheet and groups them into header-plus-detail DTOs.
 * While the sheet is read, extra() records merge ranges that start in column 0 at row index 3 or
 * later. Meanwhile invoke() checks the column header on its first call and then caches each data
 * row by its row index. Only after the whole sheet is read does doAfterAllAnalysed() walk the
 * cache in read order. Rows covered by a recorded range become one DTO, with the header from the
 * range's first row and one body per non-empty row; any other row becomes a DTO with a single
 * body.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfig;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigBody;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigDTO;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigHeader;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;

import org.apache.poi.ss.util.CellRangeAddress;

public class SyncStoreConfigListener extends ExcelValidateListener<StoreConfig> {

    private static final Log LOGGER = LogFactory.getLog(SyncStoreConfigListener.class);

    // 固定常量
    private static final int DATA_START_ROW = 3;        // 数据开始行索引（从0计）
    /**
     * Merge ranges that begin in this column are the ones that tie several rows into one store
     * group.
     */
    private static final int HEADER_MERGE_COL = 0;      // 合并判断列（第0列）
    private static final String EXPECTED_HEADER_KEY = "eafc_store_config_header";
    private static final String RES_MODULE = "eafc-collect";
    private static final String HEADER_MISMATCH_KEY = "SyncStoreConfigListener_1";

    // 数据缓存
    private final Map<Integer, StoreConfig> rowDataCache = new LinkedHashMap<>();    // 行索引 -> 行数据
    /**
     * Maps every row covered by a recorded range to that range, so a row's group is found with one
     * lookup; a range over rows 3 to 5 adds keys 3, 4 and 5 pointing to the same object.
     */
    private final Map<Integer, CellRangeAddress> mergeRangeLookup = new HashMap<>(); // 行索引 -> 合并区域（快速查找）
    /**
     * Holds rows already consumed by a range or found empty, so the main loop skips the later rows
     * of a range once the range has been handled as a whole.
     */
    private final Set<Integer> processedRows = new HashSet<>();    // 已处理的行索引
    private final List<CellRangeAddress> allMergeRanges = new ArrayList<>();          // 所有发现的合并区域

    // 当前合并区域处理
    private StoreConfigHeader currentHeader;
    /**
     * Reused buffer for the range being built; archiveMergeRangeData copies it before clearing, so
     * DTOs never share this list.
     */
    private List<StoreConfigBody> currentBodyList = new ArrayList<>();
    private List<StoreConfigDTO> resultList = new ArrayList<>();

    // 状态标记
    private final AtomicBoolean headerChecked = new AtomicBoolean(false);
    private CellRangeAddress currentHeaderMergeRange;   // 当前处理的合并区域

    // 统计信息
    private int totalRows = 0;
    private int processedCount = 0;
    /**
     * Counts ranges recorded by extra(), not ranges that later yield a DTO.
     */
    private int mergeRangeCount = 0;
    private int singleRowCount = 0;
    private long startTime = 0;

    @Override
    public Class<StoreConfig> getDataClass() {
        return StoreConfig.class;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        // Start of the timing reported at the end of doAfterAllAnalysed.
        startTime = System.currentTimeMillis();
        super.invokeHead(headMap, context);
    }

    /**
     * 捕获合并信息 - 只捕获数据区域的合并单元格
     */
    public void extra(CellExtra extra, AnalysisContext context) {
        // EasyExcel delivers merge callbacks only when the read is built with extraRead for MERGE;
        // without them mergeRangeLookup stays empty and every row is handled as a single row.
        if (extra.getType() == CellExtraTypeEnum.MERGE) {
            int firstRow = extra.getFirstRowIndex();

            // 只捕获第0列的合并区域
            if (extra.getFirstColumnIndex() == HEADER_MERGE_COL && firstRow >= DATA_START_ROW) {
                // Only ranges starting in column 0 at row index 3 or later define groups. Ranges
                // starting in other columns are ignored without logging.
                CellRangeAddress mergeRange = new CellRangeAddress(
                        extra.getFirstRowIndex(),
                        extra.getLastRowIndex(),
                        extra.getFirstColumnIndex(),
                        extra.getLastColumnIndex()
                );

                allMergeRanges.add(mergeRange);
                mergeRangeCount++;

                // 为每个合并区域建立索引
                int startRow = mergeRange.getFirstRow();
                int endRow = mergeRange.getLastRow();
                int rangeSize = endRow - startRow + 1;

                for (int row = startRow; row <= endRow; row++) {
                    mergeRangeLookup.put(row, mergeRange);
                }

                LOGGER.debug("捕获第0列合并区域: 行[{}-{}], 共{}行",
                        startRow, endRow, rangeSize);
            } else if (firstRow < DATA_START_ROW && extra.getFirstColumnIndex() == HEADER_MERGE_COL) {
                // Column 0 merges that begin above the data rows lie in the header area and are
                // only logged, never used for grouping.
                LOGGER.debug("跳过表头合并区域: 行[{}-{}], 列[{}-{}]",
                        extra.getFirstRowIndex(), extra.getLastRowIndex(),
                        extra.getFirstColumnIndex(), extra.getLastColumnIndex());
            }
        }
    }

    @Override
    public void invoke(StoreConfig rowData, AnalysisContext context) {
        super.invoke(rowData, context);
        int currentRowIndex = context.readRowHolder().getRowIndex();

        // 第一行：表头校验
        if (!headerChecked.get()) {
            // On a mismatch validateHeader throws IllegalArgumentException, which leaves invoke
            // and stops the read before this row is cached; on success the row is cached without
            // the DATA_START_ROW check applied to later rows.
            validateHeader(context);
            // 首行数据同样存入缓存
            rowDataCache.put(currentRowIndex, rowData);
            totalRows++;
            return;
        }

        // 只缓存行索引为3及之后的数据（currentRowIndex 从0开始）
        if (currentRowIndex < DATA_START_ROW) {
            LOGGER.debug("跳过表头行，行号：{}", currentRowIndex);
            return;
        }

        // 缓存所有数据行
        rowDataCache.put(currentRowIndex, rowData);
        totalRows++;

        // 定期输出进度（仅debug模式）
        if (LOGGER.isDebugEnabled() && totalRows % 100 == 0) {
            LOGGER.debug("已缓存{}行数据", totalRows);
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        super.doAfterAllAnalysed(context);
        LOGGER.info("开始批量处理数据，共{}行缓存，{}个合并区域", rowDataCache.size(), allMergeRanges.size());

        // 按行号顺序处理数据
        for (Map.Entry<Integer, StoreConfig> entry : rowDataCache.entrySet()) {
            int rowIndex = entry.getKey();
            StoreConfig rowData = entry.getValue();

            // 如果该行已被处理（是其他合并区域的一部分），跳过
            if (processedRows.contains(rowIndex)) {
                continue;
            }

            // 检查是否为空行
            if (isEmptyRow(rowData)) {
                processedRows.add(rowIndex);
                continue;
            }

            // 检查该行是否属于某个合并区域
            CellRangeAddress mergeRange = mergeRangeLookup.get(rowIndex);

            if (mergeRange != null) {
                // 该行在合并区域中，处理整个合并区域
                processMergeRange(mergeRange);
                // processedCount rises once per range however many rows it spans, so a range over
                // rows 3 to 5 adds 1 here, not 3.
                processedCount++;
            } else {
                // 独立的单行数据
                processSingleRow(rowIndex, rowData);
                singleRowCount++;
                processedCount++;
            }
        }

        // 统计信息日志
        long endTime = System.currentTimeMillis();
        LOGGER.info("Excel解析完成统计：");
        LOGGER.info("  - 总行数: {}", totalRows);
        LOGGER.info("  - 处理行数: {}", processedCount);
        LOGGER.info("  - 合并范围: {}", mergeRangeCount);
        LOGGER.info("  - 单行数: {}", singleRowCount);
        LOGGER.info("  - 生成DTO: {}", resultList.size());
        LOGGER.info("  - 总耗时: {}ms", (endTime - startTime));
    }

    /**
     * 查找指定行所属的合并区域
     */
    private CellRangeAddress findMergeRangeForRow(int rowIndex) {
        return mergeRangeLookup.get(rowIndex);
    }

    /**
     * 处理合并区域的数据
     */
    private void processMergeRange(CellRangeAddress mergeRange) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("处理合并范围[{}-{}]", mergeRange.getFirstRow(), mergeRange.getLastRow());
        }

        // 重置当前数据
        currentHeader = null;
        currentBodyList.clear();
        currentHeaderMergeRange = mergeRange;

        // 处理合并区域内的所有行
        for (int rowIndex = mergeRange.getFirstRow(); rowIndex <= mergeRange.getLastRow(); rowIndex++) {
            StoreConfig rowData = rowDataCache.get(rowIndex);
            processedRows.add(rowIndex); // 标记为已处理

            // Rows inside the range that were never cached or are empty are still marked processed
            // but add no body.
            if (rowData == null || isEmptyRow(rowData)) {
                continue;
            }

            // Only the range's first row supplies the header; if that row is empty or uncached,
            // currentHeader stays null and archiveMergeRangeData adds no DTO for the range.
            if (rowIndex == mergeRange.getFirstRow()) {
                // 该行为第0列表头区域的第一个单元格 - 提取表头信息
                currentHeader = extractHeaderFromRow(rowIndex, rowData);
                // 同时也提取明细数据（该行第0列下的明细）
                StoreConfigBody body = extractBodyFromRow(rowIndex, rowData);
                currentBodyList.add(body);
            } else {
                // 该行为第0列表头区域后面的单元格 - 提取明细数据
                StoreConfigBody body = extractBodyFromRow(rowIndex, rowData);
                currentBodyList.add(body);
            }
        }

        // 立即归档这个合并区域的数据
        archiveMergeRangeData();
    }

    /**
     * 处理单行数据
     */
    private void processSingleRow(int rowIndex, StoreConfig rowData) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("处理单行数据，行号：{}", rowIndex);
        }

        processedRows.add(rowIndex); // 标记为已处理

        // Header and body both come from the same row, since an ungrouped row stands for a store
        // with one detail line.
        StoreConfigHeader header = extractHeaderFromRow(rowIndex, rowData);
        StoreConfigBody body = extractBodyFromRow(rowIndex, rowData);

        StoreConfigDTO dto = new StoreConfigDTO();
        dto.setHeader(header);
        // singletonList gives a fixed one-element body list, unlike the copied ArrayList used for
        // ranges.
        dto.setBodyList(Collections.singletonList(body));
        resultList.add(dto);
    }

    /**
     * 归档当前合并区域的数据
     */
    private void archiveMergeRangeData() {
        // A range yields a DTO only when it has a header and at least one body.
        if (currentHeader != null && !currentBodyList.isEmpty()) {
            StoreConfigDTO dto = new StoreConfigDTO();
            dto.setHeader(currentHeader);
            // The copy is needed because currentBodyList is cleared just below and reused for the
            // next range.
            dto.setBodyList(new ArrayList<>(currentBodyList));
            resultList.add(dto);
        }

        // 重置当前数据
        currentHeader = null;
        currentBodyList.clear();
        currentHeaderMergeRange = null;
    }

    /**
     * 验证表头是否匹配模板
     */
    private void validateHeader(AnalysisContext context) {
        // The head map is keyed by column index; only the first name of each column's head list is
        // used, trimmed, and joined in column order, so columns 0 and 1 headed "A " and "B" give
        // "A,B".
        Map<Integer, Head> headMap = context.readSheetHolder().getExcelReadHeadProperty().getHeadMap();

        // 构建实际表头字符串（按列索引排序）
        String actualHeader = headMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getValue().getHeadNameList().get(0).trim())
                .collect(Collectors.joining(","));

        // 获取预期表头字符串
        String expectedHeader = getExpectedHeaderString("eafc_store_config_base");

        // The match is exact and order-sensitive against the string returned by the inherited
        // getExpectedHeaderString for the given key.
        if (!actualHeader.equals(expectedHeader)) {
            String errorMsg = String.format(
                    "模板不匹配！实际表头：%s，预期表头：%s",
                    actualHeader, expectedHeader
            );
            LOGGER.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // Set only after a match, so a failed check leaves the flag false.
        headerChecked.set(true);
        LOGGER.info("表头校验通过");
    }

    /**
     * 从行数据中提取表头信息
     */
    private StoreConfigHeader extractHeaderFromRow(int rowIndex, StoreConfig rowData) {
        // Copies the store-level fields and records the source row index.
        StoreConfigHeader header = new StoreConfigHeader();
        header.setRowIndex(rowIndex);
        header.setNumber(rowData.getNumber());
        header.setName(rowData.getName());
        header.setShelfSerialBit(rowData.getShelfSerialBit());
        header.setShelfNum(rowData.getShelfNum());
        header.setArcOrgNum(rowData.getArcOrgNum());
        header.setStoreArea(rowData.getStoreArea());
        header.setArea(rowData.getArea());
        header.setAddress(rowData.getAddress());
        header.setManagerNum(rowData.getManagerNum());
        header.setTelephone(rowData.getTelephone());
        header.setDesc(rowData.getDesc());
        header.setAreaConfig(rowData.getAreaConfig());
        header.setArcTrlStrategy(rowData.getArcTrlStrategy());
        header.setArcorgPermission(rowData.getArcorgPermission());
        return header;
    }

    /**
     * 从行数据中提取明细信息
     */
    private StoreConfigBody extractBodyFromRow(Integer rowIndex, StoreConfig rowData) {
        // Copies the area and shelf detail fields of the row, keeping the same row index as the
        // header taken from that row.
        StoreConfigBody body = new StoreConfigBody();
        body.setRowIndex(rowIndex);
        body.setAreaNo(rowData.getAreaNo());
        body.setAreaName(rowData.getAreaName());
        body.setAreaShelfNum(rowData.getAreaShelfNum());
        body.setAreaArea(rowData.getAreaArea());
        body.setShelfStart(rowData.getShelfStart());
        body.setShelfEnd(rowData.getShelfEnd());
        body.setOneSide(rowData.getOneSide());
        body.setShelfSide(rowData.getShelfSide());
        body.setFloorNum(rowData.getFloorNum());
        body.setPartNum(rowData.getPartNum());
        body.setIsPreBoxNum(rowData.getIsPreBoxNum());
        body.setAreaStatus(rowData.getAreaStatus());
        body.setPartBoxNum(rowData.getPartBoxNum());
        body.setPartWidth(rowData.getPartWidth());
        body.setBoxStandard(rowData.getBoxStandard());

        return body;
    }

    /**
     * 判断是否为有效的明细行
     */
    private boolean isValidBody(StoreConfigBody body) {
        // True only when areaNo is non-null and holds at least one non-whitespace character.
        return body.getAreaNo() != null && !body.getAreaNo().trim().isEmpty();
    }

    /**
     * 判断是否为空行（编码、分区编号、分区名称均为空）
     */
    private boolean isEmptyRow(StoreConfig rowData) {
        // A row counts as empty only when all three fields are null; any other field set on the
        // row is ignored by this test.
        return rowData.getNumber() == null &&
                rowData.getAreaNo() == null &&
                rowData.getAreaName() == null;
    }

    /**
     * 获取解析后的数据列表
     */
    @Override
    public List<StoreConfigDTO> getResultList() {
        // 返回副本避免外部修改
        return new ArrayList<>(resultList);
    }

    /**
     * 获取统计信息
     */
    public ParseStatistics getStatistics() {
        // Takes a snapshot of the counters at call time, so it reflects the full parse only when
        // called after doAfterAllAnalysed.
        return new ParseStatistics(
                totalRows,
                processedCount,
                mergeRangeCount,
                singleRowCount,
                resultList.size()
        );
    }

    /**
     * 解析统计信息
     */
    public static class ParseStatistics {
        private final int totalRows;
        /**
         * Counts single rows plus whole ranges as handled in doAfterAllAnalysed, not individual
         * sheet rows.
         */
        private final int processedRows;
        private final int mergeRanges;
        private final int singleRows;
        private final int dtoCount;

        /**
         * Values are fixed at construction, and the class offers getters only.
         */
        public ParseStatistics(int totalRows, int processedRows,
                               int mergeRanges, int singleRows, int dtoCount) {
            this.totalRows = totalRows;
            this.processedRows = processedRows;
            this.mergeRanges = mergeRanges;
            this.singleRows = singleRows;
            this.dtoCount = dtoCount;
        }

        public int getTotalRows() {
            return totalRows;
        }

        public int getProcessedRows() {
            return processedRows;
        }

        public int getMergeRanges() {
            return mergeRanges;
        }

        public int getSingleRows() {
            return singleRows;
        }

        public int getDtoCount() {
            return dtoCount;
        }
    }
}
