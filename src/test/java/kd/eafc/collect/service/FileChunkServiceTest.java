/*
 * Calls FileChunkService upload and merge the way the open API controller does. Each chunk is
 * uploaded under a batch number with a name and the MD5 hex of its bytes. Merge joins the batch's
 * chunks and compares the digest of the whole. A good merge creates an eafc_handoveraccept bill
 * with the zip stored as an attachment, adds an fpy_aws_transfer row and dispatches an analysis
 * job. Replies are maps whose errcode is "0000" on success and "10120" on every failure tested.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Store;

/** POST /file/chunk/upload and /file/chunk/merge: the service the open API controller calls. */
class FileChunkServiceTest {

    private final FileChunkService service = new FileChunkService();

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void chunksMergeIntoAHandoverAcceptBillAndStartTheAnalysis() throws Exception {
        byte[] first = "PK-first-half-".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second-half".getBytes(StandardCharsets.UTF_8);
        // Chunks are named after the merged file with a numeric suffix, pack.zip.1 and pack.zip.2.
        assertEquals("0000", service.upload("B1", "pack.zip.1", DigestUtils.md5Hex(first), first).get("errcode"));
        assertEquals("0000", service.upload("B1", "pack.zip.2", DigestUtils.md5Hex(second), second).get("errcode"));

        // The expected whole is first then second, so the merge must join the chunks in suffix
        // order.
        byte[] whole = (new String(first, StandardCharsets.UTF_8) + new String(second, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        assertEquals("0000", service.merge("B1", "pack.zip", DigestUtils.md5Hex(whole)).get("errcode"));

        DynamicObject accept = BusinessDataServiceHelper.loadSingle("eafc_handoveraccept", new QFilter("lot", "=", "B1").toArray());
        assertEquals("C", accept.getString("source"));
        DynamicObject entry = accept.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("pack.zip", entry.getString("zipname"));
        // zipsize is the byte count as a string: 14 bytes of "PK-first-half-" plus 11 of
        // "second-half" gives "25".
        assertEquals(String.valueOf(whole.length), entry.getString("zipsize"));
        assertArrayEquals(whole, IOUtils.toByteArray(FileServiceFactory.getAttachmentFileService().getInputStream(entry.getString("attachmenturl"))));
        assertTrue(QueryServiceHelper.exists("fpy_aws_transfer", new QFilter("fpy_batchnum", "=", "B1").toArray()));
        // The job runs AWSTransferAnalysisTask with batchNum B1 as its parameter.
        JobInfo job = ScheduleServiceHelper.dispatched().get(0);
        assertEquals("kd.eafc.collect.task.AWSTransferAnalysisTask", job.getTaskClassname());
        assertEquals("B1", job.getParams().get("batchNum"));
    }

    @Test
    void wrongDigestsUnsafeNamesAndMissingChunksFail() {
        byte[] chunk = "data".getBytes(StandardCharsets.UTF_8);
        // The digest "0000" doesn't match the chunk, so the upload is refused.
        assertEquals("10120", service.upload("B2", "c1", "0000", chunk).get("errcode"));
        // A name containing "../" is refused even with a correct digest; neither refusal stores an
        // fpy_file_chunk row.
        assertEquals("10120", service.upload("B2", "../c1", DigestUtils.md5Hex(chunk), chunk).get("errcode"));
        assertEquals(0, QueryServiceHelper.query("fpy_file_chunk", "id", null).size());

        // A merge with no chunks for B2 fails.
        assertEquals("10120", service.merge("B2", "pack.zip", DigestUtils.md5Hex(chunk)).get("errcode"));
        assertEquals("0000", service.upload("B2", "c1", DigestUtils.md5Hex(chunk), chunk).get("errcode"));
        // With one good chunk stored, a whole digest that doesn't match fails. No accept bill is
        // made and no job is dispatched.
        assertEquals("10120", service.merge("B2", "pack.zip", DigestUtils.md5Hex("other")).get("errcode"));
        assertEquals(0, QueryServiceHelper.query("eafc_handoveraccept", "id", null).size());
        assertTrue(ScheduleServiceHelper.dispatched().isEmpty());
    }
}
