/*
 * Drives the archive open APIs through Host.callApi with JSON bodies and checks the
 * CustomApiResult they return. Bad parameters are checked by error code, and success by the saved
 * attachment rows and the bytes stored under their urls. The chunked flow needs three steps in
 * order: getuploadId returns an id, numbered chunks are sent with their MD5s, and mergeFile joins
 * them and removes the chunk rows. Transfer packages use a second chunk path keyed by fbatchNum.
 * Its merge checks the whole file's MD5, writes an eafc_handoveraccept row and dispatches a job
 * for the batch.
 */
package kd.eafc.collect.openapi;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The archive open APIs (upload, start, delete, the chunked upload) and the bill web API for deleting. */
class ArchiveOpenApiTest {

    @BeforeEach
    void reset() {
        Store.reset();
        // O1 is the account book number the calls use; NOPE matches no org, which is how the
        // org-not-found replies are produced.
        save("eafc_arc_org", "number", "O1", "name", "总部", "enable", "1");
        save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_businesscode", "PZ");
    }

    private static CustomApiResult<?> call(String path, Object body) {
        // A String body is sent unchanged so raw JSON such as an array can be passed; any other
        // body is serialized with fastjson first.
        return (CustomApiResult<?>) Host.callApi(path, body instanceof String ? (String) body : JSONObject.toJSONString(body));
    }

    /**
     * Reads the whole stored file back through the attachment file service by the url kept on the
     * row, closing the stream afterwards.
     */
    private static byte[] stored(String url) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    @Test
    void uploadStoresTheFileOfTheBatch() throws Exception {
        // Copied into a HashMap because Map.of is immutable and filebase64 is added after the
        // first call.
        Map<String, Object> body = new HashMap<>(Map.of("accountBookNo", "O1", "period", "2026-03", "batchNumber", "B1",
                "businessType", "1", "fileName", "a.pdf"));
        // Without filebase64 the upload fails with 10110; the same body with it succeeds.
        assertEquals("10110", call("/archive/upload", body).getErrorCode());
        body.put("filebase64", Base64.getEncoder().encodeToString("pdf-a".getBytes(StandardCharsets.UTF_8)));
        CustomApiResult<?> result = call("/archive/upload", body);
        assertTrue(result.getStatus(), result.getMessage());
        // An unfiltered queryOne finds this attachment because the store was reset and only one
        // upload succeeded.
        DynamicObject attachment = QueryServiceHelper.queryOne("eafc_upload_attachment", "eafc_fileurl,eafc_batch_num", null);
        assertEquals("B1", attachment.getString("eafc_batch_num"));
        assertArrayEquals("pdf-a".getBytes(StandardCharsets.UTF_8), stored(attachment.getString("eafc_fileurl")));
    }

    @Test
    void startAndDeleteCheckTheirParametersAndTheArchiveOrg() {
        // A body with only accountBookNo is not enough for start.
        assertEquals("10110", call("/archive/start", Map.of("accountBookNo", "O1")).getErrorCode());
        // an array body reaches the API through the app's deserializer, under "data"
        assertEquals("10110", call("/archive/start", "[{\"accountBookNo\":\"O1\"}]").getErrorCode());
        // The parameters are complete but org NOPE is unknown, so the code is 10108 rather than
        // 10110.
        CustomApiResult<?> delete = call("/archive/delete", Map.of("accountBookNo", "NOPE", "businessType", "PZ", "period", "2026-03"));
        assertFalse(delete.getStatus());
        assertEquals("10108", delete.getErrorCode());

        // The web API eafc_archive_delete uses the same codes: 10110 for missing parameters and
        // 10108 for an unknown org.
        ApiResult web = Host.callWebApi("eafc_archive_delete", Map.of("accountBookNo", "O1"));
        assertFalse(web.getSuccess());
        assertEquals("10110", web.getErrorCode());
        web = Host.callWebApi("eafc_archive_delete", Map.of("accountBookNo", "NOPE", "billids", "1,2"));
        assertEquals("10108", web.getErrorCode());
    }

    @Test
    void chunkedUploadIsMergedIntoOneAttachment() throws Exception {
        // The id is nested twice: getData() holds a map whose data entry holds uploadId.
        Map<?, ?> data = (Map<?, ?>) call("/archive/getuploadId", Map.of("fileName", "big.pdf", "businessType", "1",
                "period", "2026-03", "accountBookNo", "O1", "batchNumber", "B2")).getData();
        String uploadId = String.valueOf(((Map<?, ?>) data.get("data")).get("uploadId"));
        // Two chunks of 6 and 5 bytes; each is sent with total 2 and chunkSize 6, and current
        // counts from 1.
        byte[][] parts = {"hello ".getBytes(StandardCharsets.UTF_8), "world".getBytes(StandardCharsets.UTF_8)};
        for (int i = 0; i < parts.length; i++) {
            Map<String, Object> chunk = new HashMap<>(Map.of("total", "2", "uploadId", uploadId, "chunkSize", "6",
                    "current", String.valueOf(i + 1), "bytes", Base64.getEncoder().encodeToString(parts[i]),
                    "chunkMd5", DigestUtils.md5Hex(parts[i])));
            assertEquals("0000", ((Map<?, ?>) call("/archive/uploadChunk", chunk).getData()).get("errcode"));
        }
        // A third chunk for an upload declared as two parts, with an MD5 that does not match, is
        // refused with 10100.
        Map<String, Object> bad = Map.of("uploadId", uploadId, "current", "3", "bytes", "AAAA", "chunkMd5", "x");
        assertEquals("10100", ((Map<?, ?>) call("/archive/uploadChunk", bad).getData()).get("errcode"));

        // The merge joins the chunks in order, so hello plus a space and world become hello world
        // under the file name big.pdf.
        Map<?, ?> merged = (Map<?, ?>) call("/archive/mergeFile", Map.of("uploadId", uploadId, "fileMd5", "")).getData();
        assertEquals("0000", merged.get("errcode"));
        DynamicObject attachment = QueryServiceHelper.queryOne("eafc_upload_attachment", "eafc_fileurl,eafc_filename", null);
        assertEquals("big.pdf", attachment.getString("eafc_filename"));
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), stored(attachment.getString("eafc_fileurl")));
        // No fpy_upload_chunk rows remain after the merge.
        assertTrue(QueryServiceHelper.query("fpy_upload_chunk", "id", null).isEmpty());
    }

    @Test
    void transferPackageChunksAreMergedIntoAHandoverRecord() throws Exception {
        // The two parts concatenate to PK-part1-part2, whose MD5 the merge is checked against.
        byte[][] parts = {"PK-part1".getBytes(StandardCharsets.UTF_8), "-part2".getBytes(StandardCharsets.UTF_8)};
        for (int i = 0; i < parts.length; i++) {
            Map<String, Object> file = Map.of("fileName", "p" + i, "contentType", "application/zip",
                    "fileData", Base64.getEncoder().encodeToString(parts[i]));
            assertTrue(call("/file/chunk/upload", Map.of("fbatchNum", "T1", "chunkFileName", "p" + i + ".part",
                    "fileMD5", DigestUtils.md5Hex(parts[i]), "chunkFile", file)).getStatus());
        }
        // A merge without fileMd5 fails with 10103 and an HTTP status of 406; a wrong fileMd5 also
        // fails.
        assertEquals("10103", call("/file/chunk/merge", Map.of("fbatchNum", "T1", "fileName", "t1.zip")).getErrorCode());
        assertEquals(406, standin.OpenApi.status());
        assertFalse(call("/file/chunk/merge", Map.of("fbatchNum", "T1", "fileName", "t1.zip", "fileMd5", "bad")).getStatus());

        CustomApiResult<?> merged = call("/file/chunk/merge", Map.of("fbatchNum", "T1", "fileName", "t1.zip",
                "fileMd5", DigestUtils.md5Hex("PK-part1-part2")));
        assertTrue(merged.getStatus(), merged.getMessage());
        // The handover row takes lot T1 and source C, and one dispatched job carries batchNum T1.
        DynamicObject accept = QueryServiceHelper.queryOne("eafc_handoveraccept", "fileurl,lot,source,status", null);
        assertEquals("T1", accept.getString("lot"));
        assertEquals("C", accept.getString("source"));
        assertArrayEquals("PK-part1-part2".getBytes(StandardCharsets.UTF_8), stored(accept.getString("fileurl")));
        assertTrue(kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatched().stream()
                .anyMatch(job -> "T1".equals(job.getParams().get("batchNum"))));
    }

    @Test
    void aTransferPackageChunkSentAgainAfterATimeoutIsMergedOnce() throws Exception {
        byte[][] parts = {"PK-part1".getBytes(StandardCharsets.UTF_8), "-part2".getBytes(StandardCharsets.UTF_8)};
        // Chunk 0 is sent twice, as after a timeout, before chunk 1; the merged file must still
        // contain each part once.
        for (int i : new int[]{0, 0, 1}) {
            Map<String, Object> file = Map.of("fileName", "p" + i, "contentType", "application/zip",
                    "fileData", Base64.getEncoder().encodeToString(parts[i]));
            assertTrue(call("/file/chunk/upload", Map.of("fbatchNum", "T2", "chunkFileName", "p" + i + ".part",
                    "fileMD5", DigestUtils.md5Hex(parts[i]), "chunkFile", file)).getStatus());
        }
        CustomApiResult<?> merged = call("/file/chunk/merge", Map.of("fbatchNum", "T2", "fileName", "t2.zip",
                "fileMd5", DigestUtils.md5Hex("PK-part1-part2")));
        assertTrue(merged.getStatus(), merged.getMessage());
        DynamicObject accept = QueryServiceHelper.queryOne("eafc_handoveraccept", "fileurl", null);
        assertArrayEquals("PK-part1-part2".getBytes(StandardCharsets.UTF_8), stored(accept.getString("fileurl")));
    }

    @Test
    void apiExecuteChecksTheRequestAndItsSourceSystem() {
        // Missing orgCode, bookCode and sourceSystem are all named in a single message with code
        // 2001; an unknown sourceSystem gives 2002.
        CustomApiResult<?> missing = call("/archive/apiExecute", Map.of("archivePeriod", "2026-03",
                "contents", java.util.List.of(Map.of("contentCode", "C1", "contentType", "PZ"))));
        assertEquals("2001", missing.getErrorCode());
        assertEquals("缺少必填字段: orgCode, bookCode, sourceSystem", missing.getMessage());
        CustomApiResult<?> unknown = call("/archive/apiExecute", Map.of("archivePeriod", "2026-03", "orgCode", "O1",
                "bookCode", "BT", "sourceSystem", "NOPE", "contents", java.util.List.of(Map.of("contentCode", "C1", "contentType", "PZ"))));
        assertEquals("2002", unknown.getErrorCode());
    }
}
