package kd.eafc.collect.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test rows of this part: saves an object of the entity with the given field values. */
public final class Rows {
    private Rows() {
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A setting of the module (eafc_global_params). */
    public static void config(String key, String value) {
        save("eafc_global_params", "eafc_configkey", key, "eafc_configvalue", value);
    }

    /** Stores the bytes in the host's attachment file service under the path and gives the path back. */
    public static String file(String path, byte[] content) {
        return kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .upload(new kd.bos.fileservice.FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                        new java.io.ByteArrayInputStream(content)));
    }

    /** A one-page-per-text PDF holding the texts as lines (what the stand-in OCR reads). */
    public static byte[] pdf(String... pages) {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            for (String text : pages) {
                org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
                doc.addPage(page);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream cs = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 10);
                    cs.setLeading(14);
                    cs.newLineAtOffset(40, 750);
                    for (String line : text.split("\n")) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
