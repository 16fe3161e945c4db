/*
 * Carries one chunk of a chunked file upload as an OpenAPI model: counts and positions as strings,
 * the chunk's raw bytes, and MD5 values for the chunk and the whole file. It converts to a
 * fastjson JSONObject and back, and to an fpy_upload_chunk DynamicObject. convertToDto reads the
 * byte field through parseBytes, which accepts three runtime forms and rejects any other. Nothing
 * here checks that the fields agree with one another, such as bytes against chunkMd5.
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ApiModel
public class UploadChunkDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(UploadChunkDto.class);

    /**
     * total, chunkSize and current are held as text; this class never parses them as numbers.
     */
    @ApiParam("total")
    private String total;

    @ApiParam("uploadId")
    private String uploadId;

    @ApiParam("chunkSize")
    private String chunkSize;

    @ApiParam("current")
    private String current;

    /**
     * The only field that toDynamicObject leaves out and that needs special parsing on the way in.
     */
    @ApiParam("bytes")
    private byte[] bytes;

    @ApiParam("chunkMd5")
    private String chunkMd5;

    @ApiParam("fileMd5")
    private String fileMd5;

    public UploadChunkDto() {
    }

    /**
     * Stores the given array reference as is; later changes to the caller's array show through
     * getBytes.
     */
    public UploadChunkDto(String total, String uploadId, String chunkSize, String current, byte[] bytes, String chunkMd5, String fileMd5) {
        this.total = total;
        this.uploadId = uploadId;
        this.chunkSize = chunkSize;
        this.current = current;
        this.bytes = bytes;
        this.chunkMd5 = chunkMd5;
        this.fileMd5 = fileMd5;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getChunkMd5() {
        return chunkMd5;
    }

    public void setChunkMd5(String chunkMd5) {
        this.chunkMd5 = chunkMd5;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    /**
     * Copies the six text fields into fpy_-prefixed properties and leaves out bytes, so the
     * resulting record carries chunk metadata only.
     */
    public DynamicObject toDynamicObject() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_upload_chunk");
        dynamicObject.set("fpy_total", this.getTotal());
        dynamicObject.set("fpy_uploadid", this.getUploadId());
        dynamicObject.set("fpy_chunksize", this.getChunkSize());
        dynamicObject.set("fpy_current", this.getCurrent());
        dynamicObject.set("fpy_chunkmd5", this.getChunkMd5());
        dynamicObject.set("fpy_filemd5", this.getFileMd5());
        return dynamicObject;
    }

    public JSONObject convertToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("total", this.getTotal());
        jsonObject.put("uploadId", this.getUploadId());
        jsonObject.put("chunkSize", this.getChunkSize());
        jsonObject.put("current", this.getCurrent());
        // The byte[] goes in as an object. When fastjson serializes it, parseBytes can read it
        // back through either its String or its byte[] branch.
        jsonObject.put("bytes", this.getBytes());
        jsonObject.put("chunkMd5", this.getChunkMd5());
        jsonObject.put("fileMd5", this.getFileMd5());
        return jsonObject;
    }

    /**
     * Missing keys come back as null from getString, so a partial JSON object yields a DTO with
     * null fields rather than an error.
     */
    public static UploadChunkDto convertToDto(JSONObject jsonObject) {
        String total = jsonObject.getString("total");
        String uploadId = jsonObject.getString("uploadId");
        String chunkSize = jsonObject.getString("chunkSize");
        String current = jsonObject.getString("current");
        byte[] bytes = parseBytes(jsonObject);
        String chunkMd5 = jsonObject.getString("chunkMd5");
        String fileMd5 = jsonObject.getString("fileMd5");
        return new UploadChunkDto(total, uploadId, chunkSize, current, bytes, chunkMd5, fileMd5);
    }

    /* 自定义字节数据字段解析逻辑，支持原始byte[]、JSONArray及Base64编码String三种形式 */
    private static byte[] parseBytes(JSONObject jsonObject) {
        // The checks below run in order: null, then byte[], then JSONArray, then String.
        Object bytesObj = jsonObject.get("bytes");
        log.info("parseBytes诊断: bytes字段运行时类型:{}", bytesObj == null ? "null" : bytesObj.getClass().getName());

        if (bytesObj == null) {
            log.info("parseBytes诊断: bytes为null, 返回null");
            return null;
        }

        if (bytesObj instanceof byte[]) {
            byte[] bytes = (byte[]) bytesObj;
            log.info("parseBytes诊断: 命中byte[]分支, 长度:{}字节", bytes.length);
            return bytes;
        }

        if (bytesObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) bytesObj;
            byte[] bytes = new byte[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                // Each element is cast down to a byte, so 255 becomes -1 and 256 becomes 0;
                // out-of-range values are wrapped, not rejected.
                bytes[i] = (byte) arr.getIntValue(i);
            }
            log.info("parseBytes诊断: 命中JSONArray分支, 元素数:{}, 转换byte[]长度:{}字节",
                    arr.size(), bytes.length);
            return bytes;
        }

        if (bytesObj instanceof String) {
            // Decoding is left to JSONObject.getBytes; if it yields null, the log reports length 0
            // and null is returned.
            byte[] bytes = jsonObject.getBytes("bytes");
            log.info("parseBytes诊断: 命中String(Base64)分支, 字符串长度:{}, 解码byte[]长度:{}字节",
                    ((String) bytesObj).length(), bytes == null ? 0 : bytes.length);
            return bytes;
        }

        // Any other type, such as a number or a nested JSONObject, is logged and then thrown as
        // IllegalArgumentException, which makes convertToDto fail.
        log.error("parseBytes诊断: 不支持的bytes类型:{}", bytesObj.getClass().getName());
        throw new IllegalArgumentException("unsupported bytes type: " + bytesObj.getClass().getName());
    }
}
