/*
 * Counts the pages of a PDF on the local file system with PDFBox, loading the whole document and
 * closing it before returning.
 */
package kd.eafc.common.util.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDF facts.
 */
public class PdfUtils {

    private PdfUtils() {
    }

    /** Number of pages of the PDF file at the path. */
    public static int getPageCount(String path) throws IOException {
        try (PDDocument document = PDDocument.load(new File(path))) {
            return document.getNumberOfPages();
        }
    }
}
