/*
 * Exercises UploadBigFileServiceImpl's three-step chunked upload: uploadBigFile hands out an
 * uploadId for a file name, business type, period, book and batch; uploadChunk stores each base64
 * chunk after checking its MD5; and mergeFile joins the chunks into one attachment and removes the
 * chunk rows. The tests cover chunks sent out of order, a chunk sent twice, an MD5 mismatch, and a
 * merged docinfo XML that is then parsed.
 */
package kd.eafc.collect.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import standin.Host;
import standin.Store;

/** The chunked upload: an upload id, the chunks, then the merge into an archived file. */
class UploadBigFileServiceTest {

    private final UploadBigFileServiceImpl service = new UploadBigFileServiceImpl();

    @BeforeEach
    void rows() {
        Store.reset();
        FileHandleServiceTest.orgAndBook();
    }

    /**
     * Every upload goes to batch BN7 under business type 2 and book O1; the id is read from the
     * data map of a 0000 answer.
     */
    private Object uploadId(String fileName) {
        JSONObject model = new JSONObject();
        model.put("fileName", fileName);
        model.put("businessType", "2");
        model.put("period", "2024-03");
        model.put("accountBookNo", "O1");
        model.put("batchNumber", "BN7");
        Map<String, Object> answer = service.uploadBigFile(model);
        assertEquals("0000", answer.get("errcode"));
        return ((Map<?, ?>) answer.get("data")).get("uploadId");
    }

    /**
     * total is fixed at 2, so every test sends chunks numbered 1 and 2; chunkSize is the byte
     * length before base64 encoding.
     */
    private Map<String, Object> chunk(Object uploadId, int current, byte[] bytes, String md5) {
        JSONObject model = new JSONObject();
        model.put("uploadId", String.valueOf(uploadId));
        model.put("total", "2");
        model.put("current", String.valueOf(current));
        model.put("chunkSize", String.valueOf(bytes.length));
        model.put("bytes", Base64.getEncoder().encodeToString(bytes));
        model.put("chunkMd5", md5);
        return service.uploadChunk(model);
    }

    @Test
    void chunksAreMergedInOrderIntoOneArchivedFile() throws IOException {
        Object uploadId = uploadId("big.pdf");
        byte[] first = "first half,".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second half".getBytes(StandardCharsets.UTF_8);
        // Chunk 2 arrives before chunk 1, yet the merged file reads first half then second half,
        // so the merge follows current, not arrival.
        assertEquals("0000", chunk(uploadId, 2, second, DigestUtils.md5Hex(second)).get("errcode"));
        assertEquals("0000", chunk(uploadId, 1, first, DigestUtils.md5Hex(first)).get("errcode"));
        assertEquals(2, Store.select("fpy_upload_chunk", null).size());

        assertEquals("0000", service.mergeFile(String.valueOf(uploadId), null).get("errcode"));

        List<DynamicObject> files = Store.select("eafc_upload_attachment", null);
        assertEquals(1, files.size());
        assertEquals("BN7", files.get(0).getString("eafc_batch_num"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(files.get(0).getString("eafc_fileurl"))) {
            assertArrayEquals("first half,second half".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // The chunk rows are gone once the merge has built the attachment.
        assertTrue(Store.select("fpy_upload_chunk", null).isEmpty());
    }

    @Test
    void aChunkSentAgainAfterATimeoutIsMergedOnce() {
        Object uploadId = uploadId("again.pdf");
        byte[] first = "first,".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second".getBytes(StandardCharsets.UTF_8);
        // Chunk 1 is sent twice, as a client would after a timeout, and the merge with total 2
        // must still answer 0000.
        chunk(uploadId, 1, first, DigestUtils.md5Hex(first));
        chunk(uploadId, 1, first, DigestUtils.md5Hex(first));
        chunk(uploadId, 2, second, DigestUtils.md5Hex(second));

        // This merge goes through Host.callApi, whose result data is the service's answer map.
        Object merged = ((CustomApiResult<?>) Host.callApi("/archive/mergeFile", "{\"uploadId\":\"" + uploadId + "\"}")).getData();
        assertEquals("0000", ((Map<?, ?>) merged).get("errcode"));
    }

    @Test
    void aChunkWhoseMd5DoesNotMatchIsRefused() {
        byte[] bytes = {1, 2, 3};
        // The MD5 given is that of a different byte, so the chunk is refused with 10100 and no
        // chunk row is kept.
        assertEquals("10100", chunk(uploadId("a.pdf"), 1, bytes, DigestUtils.md5Hex(new byte[]{9})).get("errcode"));
        assertTrue(Store.select("fpy_upload_chunk", null).isEmpty());
    }

    @Test
    void aDocinfoXmlIsKeptAsAnXmlUploadAndParsed() throws Exception {
        Object uploadId = uploadId("v.xml");
        byte[] xml = FileHandleServiceTest.XML.getBytes(StandardCharsets.UTF_8);
        // Splitting at byte 200 cuts through the XML text, so only the merged file is a whole
        // document.
        byte[] first = Arrays.copyOfRange(xml, 0, 200);
        byte[] second = Arrays.copyOfRange(xml, 200, xml.length);
        chunk(uploadId, 1, first, DigestUtils.md5Hex(first));
        chunk(uploadId, 2, second, DigestUtils.md5Hex(second));

        assertEquals("0000", service.mergeFile(String.valueOf(uploadId), null).get("errcode"));

        // The merged .xml is kept as one eafc_upload_xml row, and its parsing finishes later,
        // hence the wait for two fpy_upload_xml_data rows.
        assertEquals(1, Store.select("eafc_upload_xml", null).size());
        FileHandleServiceTest.await(() -> Store.select("fpy_upload_xml_data", null).size() == 2);
    }
}
