/*
 * Results come back as generic maps whose keys are set by the implementation. mergeFile needs the
 * upload id from the first step and the whole file's MD5.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Upload of a large file in chunks: get an upload id, send the chunks, then merge them.
 */
public interface UploadBigFileService {

    Map<String, Object> uploadBigFile(JSONObject getFileIdModel);

    Map<String, Object> uploadChunk(JSONObject uploadChunkModel);

    Map<String, Object> mergeFile(String uploadId, String fileMd5);
}
