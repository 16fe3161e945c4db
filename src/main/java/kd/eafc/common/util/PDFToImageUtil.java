/*
 * Splits a multi-page PDF on disk into one PDF file per page in the same folder. It checks the
 * file's header bytes, not its name, to decide whether the file is a PDF.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Splitting multi-page PDFs into single pages for page-by-page recognition.
 */
public class PDFToImageUtil {

    private PDFToImageUtil() {
    }

    /**
     * For a PDF of two or more pages, one single-page PDF per page ("<name>_1.pdf", ...) next to
     * it, in page order. Anything else (a one-page PDF, an image, an OFD) gives an empty list, so
     * the caller uses the file itself. The list can be added to.
     */
    public static List<File> pdfSplitPages(File file) throws IOException {
        List<File> pages = new ArrayList<>();
        if (file == null || !file.isFile() || !isPdf(file)) {
            return pages;
        }
        // The source stays open while pages are imported and saved, and the try closes it on every
        // path, the one-page return included.
        try (PDDocument document = PDDocument.load(file)) {
            int count = document.getNumberOfPages();
            if (count < 2) {
                return pages;
            }
            String baseName = PdfCutUtil.getFileNameWithoutExtension(file.getName());
            for (int i = 0; i < count; i++) {
                // Page numbers start at 1: three pages give <name>_1.pdf, <name>_2.pdf and
                // <name>_3.pdf, and an existing file of that name is overwritten.
                File pageFile = new File(file.getParentFile(), baseName + "_" + (i + 1) + ".pdf");
                try (PDDocument single = new PDDocument()) {
                    single.importPage(document.getPage(i));
                    single.save(pageFile);
                }
                pages.add(pageFile);
            }
        }
        return pages;
    }

    private static boolean isPdf(File file) throws IOException {
        byte[] head = new byte[5];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Only the first five bytes are read. A file shorter than five bytes, or one not
            // starting with "%PDF-", is not a PDF.
            return in.read(head) == 5 && "%PDF-".equals(new String(head, java.nio.charset.StandardCharsets.US_ASCII));
        }
    }
}
