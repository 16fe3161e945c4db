// Stand-in of the host platform's print service: prints the jobs' bills from the stand-in store into one PDF
// (a page a bill: the template, then each field and value), kept as a temporary file whose URL it gives.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.PrintJob;
import standin.Store;

public class PrintServiceHelper {

    public static String createPdfUrl(List<PrintJob> jobs) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("print.pdf", new ByteArrayInputStream(pdf(jobs)), 7200);
    }

    /** One bill of the form printed with the print template of that number: the PDF's bytes. */
    public static byte[] createSinglePdf(String pageId, String formId, String templateNumber, Object billId) {
        PrintJob job = new PrintJob(pageId, formId);
        job.setTemplateId(templateNumber);
        job.setBillIds(java.util.Collections.singletonList(billId));
        return pdf(java.util.Collections.singletonList(job));
    }

    private static byte[] pdf(List<PrintJob> jobs) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (PrintJob job : jobs) {
                for (Object billId : job.getBillIds()) {
                    DynamicObject bill = Store.get(job.getFormId(), billId);
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                        text.beginText();
                        text.setFont(PDType1Font.HELVETICA, 10);
                        text.setLeading(14);
                        text.newLineAtOffset(40, 750);
                        text.showText(printable(job.getFormId() + " " + job.getTemplateId() + " " + billId));
                        if (bill != null) {
                            for (Map.Entry<String, Object> field : bill.values().entrySet()) {
                                text.newLine();
                                text.showText(printable(field.getKey() + ": " + field.getValue()));
                            }
                        }
                        text.endText();
                    }
                }
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The standard font holds Latin-1 only: other characters print as '?'. */
    private static String printable(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c >= 32 && c < 256 ? c : '?');
        }
        return b.toString();
    }
}
