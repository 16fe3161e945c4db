// Part of the stand-ins of the recognition services (the host's OCR and invoice apps, the outside OCR
// servers): reads a document the way their recognition does here. A PDF's text (all pages) or a plain
// text file is read as "field: value" lines, one field a line; each block of lines separated by a line
// "---" is one recognised item (receipt, invoice).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public final class Ocr {
    private Ocr() {
    }

    /** The document's text: PDF text through PDFBox, anything else as UTF-8. */
    public static String text(byte[] document) {
        if (document.length > 4 && new String(document, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
            // A PDF whose pages hold only images has no text for PDFBox, so it gives no items
            // here, whereas an OCR service reads the image itself.
            try (PDDocument pdf = PDDocument.load(document)) {
                return new PDFTextStripper().getText(pdf);
            } catch (IOException e) {
                return "";
            }
        }
        return new String(document, StandardCharsets.UTF_8);
    }

    /** The recognised items of the document; none when it holds no "field: value" line. */
    public static List<JSONObject> items(byte[] document) {
        List<JSONObject> items = new ArrayList<>();
        JSONObject item = new JSONObject(true);
        for (String line : text(document).split("\\r?\\n")) {
            if (line.trim().equals("---")) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
                item = new JSONObject(true);
                continue;
            }
            int i = line.indexOf(':');
            if (i > 0) {
                item.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        if (!item.isEmpty()) {
            items.add(item);
        }
        return items;
    }
}
