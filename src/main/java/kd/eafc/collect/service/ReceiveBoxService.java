package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 接收盒
 */
public interface ReceiveBoxService {
    /**
     * 获取接收盒token
     * @return
     */
    public JSONObject getAuthInfo();

    /**
     * 获取兴汉网络接收盒token
     * @return
     */
    public JSONObject getXingHanAuthInfo();

    /**
     * 获取卷档附件信息
     * @param token
     * @param urlType
     * @return
     */
    public JSONArray getReceiveBoxAttaInfo(JSONObject token, String urlType);

    /**
     * 保存卷档附件信息
     * @param attaInfo
     */
    public void saveReceiveBoxAttaInfo(JSONObject attaInfo);

    /**
     * 兴汉附件查询接口
     * @param token
     * @param urlType
     * @return
     */
    public JSONArray xingHanGetReceiveBoxAttaInfo(JSONObject token, String urlType);
    /**
     * 遍历接收盒
     * @param urlType
     */
    public void receiveBoxAttachment(String urlType);
}
