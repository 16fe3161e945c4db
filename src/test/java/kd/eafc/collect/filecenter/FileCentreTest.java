/*
 * Exercises the file-centre services against a DocCentreServer that each test starts and stops.
 * The server's URL goes into the static FileCenterConfig fields before any service is built.
 * DocUploadService returns a file id (fd), which the server records in fileInfo and links into
 * folder paths shaped /eafc/<bizNo>/<bill id>/.... FileCenterService then copies, removes and
 * destroys those links. The assertions read the server's folders map directly, so they check
 * exactly what the services sent.
 */
package kd.eafc.collect.filecenter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.eafc.collect.filecenter.bo.DirAssFiles;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.filecenter.service.DocUploadService;
import kd.eafc.collect.filecenter.service.FileCenterService;
import kd.eafc.collect.filecenter.vo.FileCenterResult;
import standin.DocCentreServer;

class FileCentreTest {
    private DocCentreServer centre;

    @BeforeEach
    void start() {
        // FileCenterConfig's fields are static and read by services created later, so they are
        // reset before each test to point at that test's own server.
        centre = new DocCentreServer();
        FileCenterConfig.docBaseUrl = centre.url();
        FileCenterConfig.applicationName = "eafc";
    }

    @AfterEach
    void stop() {
        // Stopping here lets the next test's new server start with empty folders.
        centre.stop();
    }

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void uploadedFileIsLinkedUnderItsBillAndReadBack() throws Exception {
        DocUploadService upload = new DocUploadService();
        // The folder path is built from the application name, the bizNo, the bill id and then the
        // year and month: eafc, KD001, 42, 2026 and 03 give /eafc/KD001/42/2026/03. The "voucher"
        // argument does not appear in the path.
        String fd = upload.docUploadStreamOnBizNo("KD001", "凭证.pdf", bytes("pdf-1"), "42", "voucher", "2026", "03");
        assertEquals(Set.of(fd), centre.folders.get("/eafc/KD001/42/2026/03"));
        assertEquals("凭证.pdf", centre.fileInfo.get(fd).getString("fileName"));
        try (InputStream in = upload.docDownload(fd)) {
            assertArrayEquals("pdf-1".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // An unknown fd downloads as null rather than throwing, and an upload with an empty file
        // name returns null instead of an fd.
        assertNull(upload.docDownload("missing"));
        assertNull(upload.docUpload("KD001", "", bytes("x")));
    }

    @Test
    void directoriesAreLinkedRemovedAndCleared() {
        DocUploadService upload = new DocUploadService();
        String a = upload.docUpload("KD001", "a.pdf", bytes("a"));
        String b = upload.docUpload("KD001", "b.pdf", bytes("b"));
        FileCenterService service = new FileCenterService();
        DirAssFiles sub = new DirAssFiles();
        sub.setFoldArr(new String[]{"bills"});
        sub.setFileFdList(Arrays.asList(a, b));
        // "0000" is the success code. The sub-directory's foldArr puts both a and b under
        // /eafc/KD001/7/bills.
        assertEquals("0000", service.docCpBatchFileTree("KD001", "7", "voucher", Collections.singletonList(sub)).getErrcode());
        // The trailing "scans" names the folder that a is linked into.
        assertEquals("0000", service.docCpBatchFile(Collections.singletonList(a), "KD001", "7", "voucher", "scans").getErrcode());

        service.docRmFile(Collections.singletonList(a), "KD001", "7", "bills");
        assertEquals(Set.of(b), centre.folders.get("/eafc/KD001/7/bills"));
        FileCenterResult<?> tree = service.docTree("KD001", "7");
        assertTrue(tree.getData().toString().contains("/eafc/KD001/7/scans"));

        service.docRmDir(Collections.singletonList("scans"), "KD001", "7");
        assertTrue(!centre.folders.containsKey("/eafc/KD001/7/scans"));
        // Destroying bill 7 removes every folder under /eafc/KD001/7/. A copy of the never-issued
        // fd "nofile" then answers C0003 rather than 0000.
        service.batchDestroyBizNoList("KD001", Collections.singletonList("7"));
        assertTrue(centre.folders.keySet().stream().noneMatch(p -> p.startsWith("/eafc/KD001/7/")));
        assertEquals("C0003", service.docCpBatchFile(Collections.singletonList("nofile"), "KD001", "7", "voucher").getErrcode());
    }
}
