/*
 * Splits a recognised PDF page into one stored file per receipt and records each file in the OCR
 * result's JSON. splitSingleFileByOcr reads the receipts under "data". For a PDF page holding
 * several receipts, it calls cut with each receipt's position, uploads the bytes through the
 * attachment file service into the page's directory, and writes the uploaded location, name and
 * size back into that receipt. The ocrResult object is changed in place and nothing is returned. A
 * receipt whose cut or upload fails is logged and skipped, and the others go on.
 */
package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Cutting recognised pages into one file per receipt.
 */
public class PdfCutUtil {

    /**
     * Receives one error per receipt whose cut or upload failed, with the page name and the
     * receipt's 1-based number.
     */
    private static final Log logger = LogFactory.getLog(PdfCutUtil.class);

    private PdfCutUtil() {
    }

    /** The file name without its last extension ("a.b.pdf" gives "a.b"). */
    public static String getFileNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole, so ".pdf" stays ".pdf", and a
        // name without a dot comes back unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Gives each receipt recognised on a page (the entries of the result's "data") its own file.
     * A page holding one receipt hands it the page file itself (the result's itemUrl, itemFileName
     * and itemFileSize). With several receipts, each one that carries its region ("position": x,
     * y, width and height in PDF points from the page's top-left corner) gets the page cut to that
     * region, stored next to the page file as "<page>_<n>.pdf"; receipts without a region keep no
     * file of their own.
     */
    public static void splitSingleFileByOcr(File page, JSONObject ocrResult) {
        // No result or no receipts means there is nothing to split, and the JSON is left
        // untouched.
        if (ocrResult == null) {
            return;
        }
        JSONArray tickets = ocrResult.getJSONArray("data");
        if (tickets == null || tickets.isEmpty()) {
            return;
        }
        // A lone receipt needs no cut. It borrows the page's own file, but only when it has no
        // itemUrl yet, so a file it already carries is kept.
        if (tickets.size() == 1) {
            JSONObject ticket = tickets.getJSONObject(0);
            if (ticket != null && StringUtil.isBlank(ticket.getString("itemUrl"))) {
                ticket.put("itemUrl", ocrResult.get("itemUrl"));
                ticket.put("itemFileName", ocrResult.get("itemFileName"));
                ticket.put("itemFileSize", ocrResult.get("itemFileSize"));
            }
            return;
        }
        // Cutting needs a PDF page, judged by its extension in any case, and the page's stored
        // URL, because the cut files are stored beside it. Otherwise the receipts get no files.
        if (!page.getName().toLowerCase().endsWith(".pdf") || StringUtil.isBlank(ocrResult.getString("itemUrl"))) {
            return;
        }
        String pageUrl = ocrResult.getString("itemUrl");
        // Keeps everything up to and including the last '/', so "a/b/p.pdf" gives "a/b/". A URL
        // without a slash leaves the cut files with a bare name.
        String dir = pageUrl.contains("/") ? pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1) : "";
        String baseName = getFileNameWithoutExtension(page.getName());
        // File numbers come from the receipt's index in "data", not from a count of cut files.
        // Receipts 1 and 3 with positions and receipt 2 without give "_1" and "_3".
        for (int i = 0; i < tickets.size(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            JSONObject position = ticket == null ? null : ticket.getJSONObject("position");
            if (position == null) {
                continue;
            }
            try {
                byte[] cut = cut(page, position.getFloatValue("x"), position.getFloatValue("y"),
                        position.getFloatValue("width"), position.getFloatValue("height"));
                String name = baseName + "_" + (i + 1) + ".pdf";
                FileItem item = new FileItem(name, dir + name, new ByteArrayInputStream(cut));
                item.setCreateNewFileWhenExists(true);
                // The location returned by the upload becomes the receipt's itemUrl, and the size
                // is the byte count of the cut PDF.
                ticket.put("itemUrl", FileServiceFactory.getAttachmentFileService().upload(item));
                ticket.put("itemFileName", name);
                ticket.put("itemFileSize", cut.length);
            } catch (IOException | RuntimeException e) {
                logger.error("cutting receipt " + (i + 1) + " of " + page.getName() + " failed", e);
            }
        }
    }

    /** The first page of the PDF limited to the region (top-left origin) as a new PDF. */
    static byte[] cut(File pdf, float x, float y, float width, float height) throws IOException {
        // All three resources are closed even on failure. The save runs inside the block, while
        // the source is still open, because the imported page can still draw on the source's
        // resources.
        try (PDDocument source = PDDocument.load(pdf); PDDocument target = new PDDocument();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = target.importPage(source.getPage(0));
            PDRectangle media = page.getMediaBox();
            // PDF coordinates start at the bottom-left, so the top-left y is flipped. For a media
            // box 842 high, y 100 and height 200 give 842 - 100 - 200 = 542, a box from 542 to
            // 742, which is 100 to 300 points below the top.
            float lowerLeftY = media.getUpperRightY() - y - height;
            PDRectangle box = new PDRectangle(media.getLowerLeftX() + x, lowerLeftY, width, height);
            // Setting both boxes makes the page show only the region and also shrinks the page
            // size to it.
            page.setCropBox(box);
            page.setMediaBox(box);
            target.save(out);
            return out.toByteArray();
        }
    }
}
