/*
 * Checks PDF signatures without a CMS library. PDFBox supplies each signature's byte range, signed
 * bytes and CMS blob, and the small DER reader Der walks the CMS structure by position. verify
 * drives the loop and turns any exception into false, and verifySignature rejects partial
 * coverage. verifyCms collects the embedded certificates and signer infos. verifySigner compares
 * the messageDigest attribute with a fresh digest, then tries each certificate's key on the signed
 * attributes after changing their tag.
 */
package kd.eafc.common.util.pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks the digital signatures of a PDF. Each signature must cover the whole file (its byte
 * range starts at 0 and ends at the end of the file), the digest in its CMS signed attributes must
 * equal the digest of the signed bytes, and the signed attributes must verify with the public key
 * of one of the certificates it carries. Algorithms the JDK does not know (such as SM2/SM3) fail.
 */
public class PdfVerifyUtils {

    private static final Log logger = LogFactory.getLog(PdfVerifyUtils.class);

    /**
     * The PKCS #9 messageDigest attribute type, compared with the OID of each signed attribute.
     */
    private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    private PdfVerifyUtils() {
    }

    /**
     * True when every signature holds. A PDF without signatures passes only with withoutSign;
     * bytes that are no PDF fail.
     */
    public static Boolean verify(byte[] pdfBytes, boolean withoutSign) {
        try (PDDocument document = PDDocument.load(pdfBytes)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            if (signatures.isEmpty()) {
                return withoutSign;
            }
            for (PDSignature signature : signatures) {
                if (!verifySignature(signature, pdfBytes)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("PDF signature check failed", e);
            return false;
        }
    }

    private static boolean verifySignature(PDSignature signature, byte[] pdfBytes) throws IOException {
        int[] range = signature.getByteRange();
        // With a range of [0, a, b, c], the second segment must end at the end of the file. For a
        // 10000-byte file and a range of [0, 840, 9000, 1000], 9000 + 1000 = 10000 passes; bytes
        // appended after signing make the sum fall short and fail the check.
        if (range == null || range.length != 4 || range[0] != 0 || range[2] + range[3] != pdfBytes.length) {
            return false;
        }
        byte[] signedContent = signature.getSignedContent(pdfBytes);
        byte[] cms = signature.getContents(pdfBytes);
        try {
            return verifyCms(cms, signedContent);
        } catch (Exception e) {
            logger.error("CMS check failed", e);
            return false;
        }
    }

    /** Verifies a detached CMS SignedData over the content. */
    static boolean verifyCms(byte[] cms, byte[] content) throws Exception {
        Der contentInfo = Der.read(cms, 0);
        // ContentInfo is a SEQUENCE of contentType and an explicit [0] wrapper, so the only child
        // of child 1 is the SignedData SEQUENCE.
        Der signedData = contentInfo.children().get(1).children().get(0);
        List<Der> parts = signedData.children();
        List<Certificate> certificates = new ArrayList<>();
        Der signerInfos = null;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // SignedData starts with version, digestAlgorithms and encapContentInfo. From index 3 on,
        // an [0] tag (0xA0) holds the certificates and a SET tag (0x31) holds the signerInfos; any
        // other tag is passed over.
        for (int i = 3; i < parts.size(); i++) {
            Der part = parts.get(i);
            if (part.tag == 0xA0) {
                for (Der cert : part.children()) {
                    certificates.add(factory.generateCertificate(new ByteArrayInputStream(cert.encoded())));
                }
            } else if (part.tag == 0x31) {
                signerInfos = part;
            }
        }
        if (signerInfos == null || signerInfos.children().isEmpty()) {
            return false;
        }
        for (Der signerInfo : signerInfos.children()) {
            if (!verifySigner(signerInfo, content, certificates)) {
                return false;
            }
        }
        return true;
    }

    private static boolean verifySigner(Der signerInfo, byte[] content, List<Certificate> certificates) throws Exception {
        List<Der> fields = signerInfo.children();
        // SignerInfo fields are version, sid, digestAlgorithm and then the optional [0]
        // signedAttrs; the digest OID is the first child of field 2.
        String digestOid = fields.get(2).children().get(0).oid();
        String digestName = digestName(digestOid);
        // A signer without signed attributes is rejected, and so is a digest algorithm outside the
        // four that digestName knows.
        Der signedAttrs = fields.size() > 3 && fields.get(3).tag == 0xA0 ? fields.get(3) : null;
        if (signedAttrs == null || digestName == null) {
            return false;
        }
        byte[] expected = null;
        for (Der attribute : signedAttrs.children()) {
            List<Der> av = attribute.children();
            if (OID_MESSAGE_DIGEST.equals(av.get(0).oid())) {
                // The attribute value is a SET whose first element is the OCTET STRING digest; if
                // the attribute appears twice, the last one wins.
                expected = av.get(1).children().get(0).value();
            }
        }
        byte[] actual = MessageDigest.getInstance(digestName).digest(content);
        if (expected == null || !MessageDigest.isEqual(expected, actual)) {
            return false;
        }
        byte[] signedAttrsDer = signedAttrs.encoded();
        // The signature covers the signed attributes encoded as a SET OF, so the implicit [0] tag
        // 0xA0 is replaced by 0x31. encoded returns a fresh array, so the parsed CMS bytes are
        // left unchanged.
        signedAttrsDer[0] = 0x31;
        // Index 5 holds the signature value because signedAttrs sits at 3 and signatureAlgorithm
        // at 4; any unsigned attributes after it are ignored.
        byte[] signatureValue = fields.get(5).value();
        for (Certificate certificate : certificates) {
            String keyAlg = certificate.getPublicKey().getAlgorithm();
            // Builds a JCA name such as SHA256withRSA or SHA256withECDSA from the digest name
            // without its hyphen. If the name cannot be used, the exception is logged and the next
            // certificate is tried.
            String alg = digestName.replace("-", "") + "with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
            try {
                Signature verifier = Signature.getInstance(alg);
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(signedAttrsDer);
                if (verifier.verify(signatureValue)) {
                    return true;
                }
            } catch (Exception e) {
                logger.info("signature algorithm " + alg + " not usable: " + e.getMessage());
            }
        }
        return false;
    }

    private static String digestName(String oid) {
        switch (oid) {
            case "1.3.14.3.2.26":
                return "SHA-1";
            case "2.16.840.1.101.3.4.2.1":
                return "SHA-256";
            case "2.16.840.1.101.3.4.2.2":
                return "SHA-384";
            case "2.16.840.1.101.3.4.2.3":
                return "SHA-512";
            default:
                return null;
        }
    }

    /** One DER element: tag, where its value lies, and its whole encoding. */
    static final class Der {
        final int tag;
        final byte[] data;
        final int start;
        final int valueStart;
        final int end;

        private Der(int tag, byte[] data, int start, int valueStart, int end) {
            this.tag = tag;
            this.data = data;
            this.start = start;
            this.valueStart = valueStart;
            this.end = end;
        }

        /**
         * Reads one tag-length header at pos and handles only single-byte tags and definite
         * lengths. In short form, 0x45 means 69 value bytes follow. In long form, 0x82 0x01 0x2C
         * means a count of 2 and a length of 0x012C = 300, and the value starts after the two
         * length bytes.
         */
        static Der read(byte[] data, int pos) {
            int tag = data[pos] & 0xFF;
            int lenByte = data[pos + 1] & 0xFF;
            int valueStart = pos + 2;
            int length;
            if (lenByte < 0x80) {
                length = lenByte;
            } else {
                int count = lenByte & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[valueStart + i] & 0xFF);
                }
                valueStart += count;
            }
            return new Der(tag, data, pos, valueStart, valueStart + length);
        }

        /**
         * Parses the value as back-to-back elements, each starting where the previous one ends;
         * this fits constructed types only.
         */
        List<Der> children() {
            List<Der> list = new ArrayList<>();
            int pos = valueStart;
            while (pos < end) {
                Der child = read(data, pos);
                list.add(child);
                pos = child.end;
            }
            return list;
        }

        byte[] value() {
            return Arrays.copyOfRange(data, valueStart, end);
        }

        byte[] encoded() {
            return Arrays.copyOfRange(data, start, end);
        }

        String oid() {
            byte[] v = value();
            StringBuilder sb = new StringBuilder();
            // The first byte packs the first two arcs as 40 * X + Y, so 0x2A gives 1.2. Later arcs
            // are base 128 with the high bit marking continuation, so 0x86 0x48 gives 6 * 128 + 72
            // = 840.
            sb.append(v[0] / 40).append('.').append(v[0] % 40);
            long n = 0;
            for (int i = 1; i < v.length; i++) {
                n = (n << 7) | (v[i] & 0x7F);
                if ((v[i] & 0x80) == 0) {
                    sb.append('.').append(n);
                    n = 0;
                }
            }
            return sb.toString();
        }
    }
}
