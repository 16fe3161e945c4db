package kd.eafc.collect.service;

import java.text.ParseException;
import java.util.Map;

/**
 * 文件上传接口
 */
public interface FileHandleService {

    /**
     * 上传文件
     * @param params
     * @return
     */
    public Map<String, Object> upload(Map<String, Object> params);

    /**
     * 开始分析
     * @param params
     * @return
     */
    public Map<String, Object> startAnalysis(Map<String, Object> params);

    /**
     * 是否重复归档
     * @param params
     * @return
     */
    public Map<String, Object> isRepeatArchive(Map<String, Object> params) throws ParseException;

}
