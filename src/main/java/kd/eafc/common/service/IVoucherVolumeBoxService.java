package kd.eafc.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 档案盒服务：案卷、文件、发票、凭证装盒与解绑，案卷凭证断号检测。
 */
public interface IVoucherVolumeBoxService {

    /**
     * 案卷装盒
     */
    Map<String, Object> loadVolumeIntoBox(Object boxId, Object[] volumeIds);

    /**
     * 文件（或发票）装盒
     */
    Map<String, Object> loadFileIntoBox(Object boxId, Object[] fileIds, boolean isInvoice, boolean isScan);

    /**
     * 文件（或发票）装盒
     *
     * @param keepEntityStatus true 时不改文件的实物状态（由调用方处理）
     */
    Map<String, Object> loadFileIntoBox(Object boxId, Object[] fileIds, boolean isInvoice, boolean isScan,
                                        boolean keepEntityStatus);

    /**
     * 凭证装盒
     */
    Map<String, Object> loadVoucherIntoBox(Object boxId, Object[] voucherIds, boolean isScan);

    /**
     * 案卷解绑档案盒，结果含 success 与 message
     */
    Map<String, Object> unbindVolumeBox(Object[] volumeIds);

    /**
     * 各案卷的卷内文件，按卷内顺序号
     */
    Map<Long, DynamicObjectCollection> getBaseBillMap(DynamicObject[] volumeObjs);

    /**
     * 逐卷检测卷内凭证号是否连续，断号原因在 errStr（同 errMsg）中
     */
    JSONObject checkBrokenNumber(DynamicObject[] volumeObjs, Map<Long, DynamicObjectCollection> baseBillMap);

    /**
     * 把案卷合起来检测凭证号是否连续（同组织、账簿、期间、凭证字的案卷衔接检测），断号原因在 errStr（同 errMsg）中
     */
    JSONObject checkBrokenNumber1(DynamicObject[] volumeObjs, Map<Long, DynamicObjectCollection> baseBillMap);
}
