package kd.eafc.collect.formplugin.pre.easyexcel.inter;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelDataConvertException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Excel处理监听器（支持批量插入和异常管理）
 **/
public abstract class ExcelListener<T> extends AnalysisEventListener<T> {

    //已经存在的数据
    protected List<T> existList = new ArrayList<>();

    //可以批量插入的ORM数据对象集合
    private List<T> successList = new ArrayList<>();
    //执行插入数据对象集合
    private LinkedHashSet<T> excuteSet = new LinkedHashSet<>();
    //批量插入的行数集合
    private List<Integer> successRows = new ArrayList<>();
    //错误的文件数据行数集合
    private List<Integer> failRows = new ArrayList<>();
    //每次保存的对象数量
    private static final int BATCH_SIZE = 1000;
    //保存完数据后的数量
    private int totalSavedCount = 0;
    //任务ID
    protected String taskId;

    /**
     * The row type that the subclass reads the sheet into.
     */
    public abstract Class<T> getDataClass();

    public abstract List<T> getExistsList();

    public List<T> getSuccessList(){
        return this.successList;
    }

    public void setTaskId(String taskId){
        this.taskId = taskId;
    }

    /**
     * TreeMap keeps messages ordered by row number. A second message for the same row replaces the
     * first.
     */
    public Map<Integer, String> errorMessages = new TreeMap<>();

    public List<Integer> getFailRows() {
        return this.failRows;
    }

    public List<Integer> getSuccessRows(){
        return this.successRows;
    }

    //获取原始数据
    public abstract String getSorceObj();

    //区分所有
    private final String uniqueCode = UUID.randomUUID().toString();

    /**
     * 逐行解析数据
     * @param data 解析后的对象
     * @param analysisContext 分析上下文
     */
    @Override
    public void invoke(T data, AnalysisContext analysisContext) {
        // 获取当前行号（从0开始，实际需+1）
        Integer rowIndex = analysisContext.readRowHolder().getRowIndex() + 1;
        // An exception from validate is recorded against this row, one from saveBatch against
        // every row of the batch, and parsing continues with the next row.
        try{
            // 执行数据校验（需由子类实现具体校验逻辑）
            validate(data, rowIndex);
            // LinkedHashSet.add returns false for a row equal to one already queued (by
            // equals/hashCode). Such a duplicate is neither saved again nor counted in
            // successRows. This only holds within the current, uncleared batch.
            if(excuteSet.add(data)){
                excuteSet.add(data);
                successRows.add(rowIndex);
            }
            // 达到批量大小时触发保存
            if (excuteSet.size() >= BATCH_SIZE) {
                saveQueued();
            }
        }catch(Exception e){
            errorMessages.put(rowIndex,e.getMessage());
            failRows.add(rowIndex);
        }
    }

    /**
     * 所有数据解析完成后的回调
     * @param analysisContext 分析上下文
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // Flushes the remainder below BATCH_SIZE. For example, 2,500 accepted rows are saved as
        // 1,000, 1,000 and 500.
        if (!excuteSet.isEmpty()) {
            saveQueued();
        }
    }

    /**
     * Saves the queued rows. When the save throws, every row of the batch moves from the
     * successful rows to the failed ones with the exception's message.
     */
    private void saveQueued() {
        List<T> batch = new ArrayList<>(excuteSet);
        // 清空缓存避免内存泄漏
        excuteSet.clear();
        try {
            int savedCount = saveBatch(batch);
            totalSavedCount += savedCount;
        } catch (Exception e) {
            List<Integer> batchRows = successRows.subList(successRows.size() - batch.size(), successRows.size());
            for (Integer row : batchRows) {
                errorMessages.put(row, e.getMessage());
                failRows.add(row);
            }
            batchRows.clear();
        }
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        // 获取当前行号（从0开始，实际需+1）
        Integer rowIndex = context.readRowHolder().getRowIndex() + 1;
        if (exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException e = (ExcelDataConvertException) exception;
        }
        // Conversion failures are listed in failRows but get no entry in errorMessages. The
        // inherited handler then rethrows, which stops the read.
        failRows.add(rowIndex);
        super.onException(exception, context);
    }

    /**
     * 批量保存数据（需由子类实现）
     * @param dataList 待保存数据
     * @return 成功保存的数量
     */
    protected abstract int saveBatch(List<T> dataList);

    /**
     * 数据校验方法（可由子类重写）
     * @param data 待校验数据
     * @param rowIndex 行号
     */
    protected void validate(T data, Integer rowIndex) throws Exception {
        // 默认不做校验
    }

    /**
     * 异常处理方法（需由子类实现）
     * @param data 问题数据
     * @param exception 异常信息
     */
    protected abstract void handleException(T data, Exception exception);

    /**
     * 获取保存成功总数
     * @return 总保存数量
     */
    public int getTotalSavedCount() {
        // This is the sum of what saveBatch reported, which can differ from successRows.size().
        return totalSavedCount;
    }

    /**
     * 获取所有错误信息
     * @return key: 行号, value: 错误描述
     */
    public Map<Integer, String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * A random value fixed per listener instance, used to tell concurrent imports apart.
     */
    public String getUniqueCode(){
        return this.uniqueCode;
    }
}
