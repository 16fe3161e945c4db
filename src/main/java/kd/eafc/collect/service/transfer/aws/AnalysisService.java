package kd.eafc.collect.service.transfer.aws;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;

/**
 * 跨境互通-AWS文件解析服务
 */
public interface AnalysisService {

    /**
     * 获取业务类型
     * @return
     */
    AWSTransferBusinessTypeEnum getBusinessTypeEnum();

    /**
     * 解析
     * @param file
     * @param map
     */
    DynamicObject analysis(DynamicObject file, Map<String, Object> map);
}
