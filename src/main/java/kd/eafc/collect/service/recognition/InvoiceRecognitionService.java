/*
 * Runs invoice recognition on stored image files and saves each recognized invoice. The batch
 * recognitionCheck loads the file records from eafc_collect_tree and sends each file's URL, name
 * and hash to the overload, which calls the remote RecognitionService. Each invoice that comes
 * back is passed to InvoiceSaveService. Results are keyed by file id, and a file whose call fails
 * or returns a non-success code maps to null, not to an empty list.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 发票识别
 */
public class InvoiceRecognitionService {

    private static final Log logger = LogFactory.getLog(InvoiceRecognitionService.class);

    /**
     * One saver instance is shared by all calls made on this service object.
     */
    private final InvoiceSaveService invoiceSaveService = new InvoiceSaveService();

    public Map<Long, List<Object>> recognitionCheck(List<Long> fileIds, JSONObject entityObject)
    {
        Map<Long, List<Object>> resultMap = new HashMap<>(8);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("eafc_collect_tree");
        // Only the records returned by load are visited, so the result map holds one entry per
        // loaded record.
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), mainEntityType);
        for(DynamicObject obj : objs){
            Long fileId = obj.getLong("id");
            List<Object> objects = Lists.newArrayList();
            try{
                String fileHash = obj.getString("eafc_file_hash");
                String fileUrl = obj.getString("eafc_original_file_url");
                String fileName = obj.getString("eafc_file_name");
                // Every file is sent with page 1 and notCheck set to "1".
                JSONObject jsonObject = this.recognitionCheck(fileUrl, fileName, fileHash, 1, "1");
                // Only errcode "0000" counts as success; any other code, including a missing one,
                // takes the else branch.
                if("0000".equals(jsonObject.getString("errcode"))){
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject invoice = array.getJSONObject(i);
                        // An invoice without its own localUrl falls back to the source file's URL,
                        // so the saved invoice still points at an image.
                        if(StringUtils.isEmpty(invoice.getString("localUrl"))){
                            invoice.put("localUrl", fileUrl);
                        }
                        Object oneInvoice = invoiceSaveService.saveInsideInvoiceFromRec(invoice, entityObject);
                        objects.add(oneInvoice);
                    }
                    resultMap.put(fileId, objects);
                } else {
                    resultMap.put(fileId, null);
                    logger.info("影像文件识别失败{},{},{}", fileId, jsonObject.getString("errcode"), jsonObject.getString("description"));
                }
            }catch (Exception e){
                // Any exception for one file, including a failed save, is logged and recorded as
                // null so the other files still run; invoices already saved for this file are then
                // not returned.
                resultMap.put(fileId, null);
                logger.error("影像文件识别失败", e);
            }
        }
        return resultMap;
    }

    /**
     * 识别发票
     * @param fileUrl 文件地址
     * @param fileName 文件名称
     * @param fileHash 文件hash
     * @param pageNo 页码
     * @param notCheck 不查验
     * @return 识别结果
     */
    public JSONObject recognitionCheck(String fileUrl, String fileName, String fileHash, int pageNo, String notCheck){
        // Builds the single map argument the remote method takes.
        Map<String, Object> map = new HashMap<>(5);
        map.put("fileUrl", fileUrl);
        map.put("fileName", fileName);
        map.put("fileHash", fileHash);
        map.put("pageNo", pageNo);
        map.put("notCheck", notCheck);
        long startMillis = System.currentTimeMillis();
        Object serviceResult = DispatchServiceHelper.invokeBizService
                ("imc", "rim",
                        "RecognitionService", "recognitionCheck",
                        new Object[]{map});
        logger.info("发票识别查验耗时：{}", System.currentTimeMillis() - startMillis);
        // The result is serialized to JSON and parsed back, so callers get a JSONObject whatever
        // type the service returned.
        String json = SerializationUtils.toJsonString(serviceResult);
        logger.info("发票识别文件名{},url:{},结果:{}",fileName, fileUrl, json);
        return JSONObject.parseObject(json);
    }
}
