// Stand-in for an OFD-to-PDF converter: no package served here converts OFD, so this plain one does.
// It reads the OFD package (a zip: OFD.xml -> Document.xml -> Pages/*/Content.xml), makes one PDF page
// per OFD page with the page's physical size, and writes each text object at its place. Fonts,
// images and paths are not rendered; characters the built-in font lacks are written as '?'.
package converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class OfdToPdf {

    /** OFD lengths are millimetres; PDF user space is 1/72 inch. */
    private static final float MM = 72f / 25.4f;

    private OfdToPdf() {
    }

    /** The PDF bytes of the OFD package read from the stream; IOException when it is no OFD. */
    public static byte[] convert(InputStream ofd) throws IOException {
        Map<String, byte[]> entries = unzip(ofd);
        byte[] root = entries.get("OFD.xml");
        if (root == null) {
            throw new IOException("not an OFD package: OFD.xml missing");
        }
        String docRootPath = text(read(root).getRootElement(), "DocBody/DocRoot");
        if (docRootPath == null) {
            throw new IOException("not an OFD package: DocRoot missing");
        }
        docRootPath = strip(docRootPath);
        String docDir = docRootPath.contains("/") ? docRootPath.substring(0, docRootPath.lastIndexOf('/') + 1) : "";
        Element document = read(require(entries, docRootPath)).getRootElement();
        float[] defaultBox = box(text(document, "CommonData/PageArea/PhysicalBox"), new float[]{0, 0, 210, 297});

        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font = PDType1Font.HELVETICA;
            Element pages = child(document, "Pages");
            if (pages != null) {
                for (Element page : children(pages, "Page")) {
                    String loc = strip(page.attributeValue("BaseLoc"));
                    byte[] content = entries.get(docDir + loc);
                    Element pageXml = content == null ? null : read(content).getRootElement();
                    float[] pageBox = pageXml == null ? defaultBox : box(text(pageXml, "Area/PhysicalBox"), defaultBox);
                    PDPage pdfPage = new PDPage(new PDRectangle(pageBox[2] * MM, pageBox[3] * MM));
                    pdf.addPage(pdfPage);
                    if (pageXml != null) {
                        try (PDPageContentStream cs = new PDPageContentStream(pdf, pdfPage)) {
                            drawTexts(cs, font, pageXml, pageBox[3]);
                        }
                    }
                }
            }
            if (pdf.getNumberOfPages() == 0) {
                pdf.addPage(new PDPage(new PDRectangle(defaultBox[2] * MM, defaultBox[3] * MM)));
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    private static void drawTexts(PDPageContentStream cs, PDFont font, Element element, float pageHeight) throws IOException {
        for (Element child : children(element, null)) {
            if ("TextObject".equals(child.getName())) {
                float[] boundary = box(child.attributeValue("Boundary"), new float[]{0, 0, 0, 0});
                float size = parse(child.attributeValue("Size"), 3.5f);
                for (Element code : children(child, "TextCode")) {
                    float x = boundary[0] + parse(code.attributeValue("X"), 0);
                    float y = boundary[1] + parse(code.attributeValue("Y"), size);
                    cs.beginText();
                    cs.setFont(font, size * MM);
                    cs.newLineAtOffset(x * MM, (pageHeight - y) * MM);
                    cs.showText(encodable(font, code.getText()));
                    cs.endText();
                }
            } else {
                drawTexts(cs, font, child, pageHeight);
            }
        }
    }

    private static String encodable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(strip(entry.getName()), zip.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static byte[] require(Map<String, byte[]> entries, String name) throws IOException {
        byte[] bytes = entries.get(name);
        if (bytes == null) {
            throw new IOException("OFD part missing: " + name);
        }
        return bytes;
    }

    private static Document read(byte[] xml) throws IOException {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return reader.read(new ByteArrayInputStream(xml));
        } catch (DocumentException | org.xml.sax.SAXException e) {
            throw new IOException("bad OFD xml", e);
        }
    }

    private static String strip(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        return p.startsWith("/") ? p.substring(1) : p;
    }

    /** Child elements by local name (any name for null), ignoring the ofd: namespace. */
    private static List<Element> children(Element parent, String name) {
        List<Element> all = new ArrayList<>(parent.elements());
        if (name == null) {
            return all;
        }
        all.removeIf(e -> !name.equals(e.getName()));
        return all;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String path) {
        Element e = parent;
        for (String part : path.split("/")) {
            e = e == null ? null : child(e, part);
        }
        return e == null ? null : e.getTextTrim();
    }

    private static float[] box(String text, float[] fallback) {
        if (text == null) {
            return fallback;
        }
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 4) {
            return fallback;
        }
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) {
            result[i] = parse(parts[i], fallback[i]);
        }
        return result;
    }

    private static float parse(String text, float fallback) {
        try {
            return text == null ? fallback : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
