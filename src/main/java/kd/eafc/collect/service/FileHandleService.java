package kd.eafc.collect.service;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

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

    /**
     * 将批次文件状态设置为正常
     * @param params
     */
    public void updateStatusToNormal(Map<String, Object> params);

    /**
     * 更新案卷状态
     * @param volumeIds
     */
    public void updateVolumeStatus(Set<Long> volumeIds);

    /**
     * 更新关联关系
     * @param params
     */
    public void updateRelation(Map<String, Object> params);

    /**
     * 统一接入开关
     * @return
     */
    public String getUnifiedAccessSwitch();

}
