/*
 * Builds a single-record print job from a template id and a form number and asks the print service
 * for a PDF in the temp file cache. The result is wrapped as an attachment detail whose path is
 * the part of the temp URL after "download.do?".
 */
package kd.eafc.common.util;

import java.util.Collections;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.PrintJob;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.PrintServiceHelper;

/**
 * Printing one record with a print template into a PDF in the temp file cache.
 * <p>
 * The record's form comes from the template number, which is the form number followed by a
 * "_prt..." suffix ("eafc_four_inspect_result_prtpl" prints eafc_four_inspect_result); for other
 * numbers the print service takes the form from the template itself.
 */
public class NewPrintUtil {

    private static final String DOWNLOAD_MARK = "download.do?";

    private NewPrintUtil() {
    }

    /** The id of the print template with the number, or null for a blank number. */
    public static String getTplId(String tplNumber) {
        if (StringUtil.isBlank(tplNumber)) {
            return null;
        }
        return MetadataDao.getIdByNumber(tplNumber, MetaCategory.Form);
    }

    /** Prints the record with the template of that number. */
    public static PrtAttach.AttachDetail newPrint(String tplNumber, Object pkValue) {
        return print(getTplId(tplNumber), formIdOf(tplNumber), pkValue);
    }

    /** Prints the record with the template of that id. */
    public static PrtAttach.AttachDetail newPrintById(String tplId, Object pkValue) {
        return print(tplId, formIdOf(tplId), pkValue);
    }

    private static PrtAttach.AttachDetail print(String tplId, String formId, Object pkValue) {
        PrintJob printJob = new PrintJob();
        printJob.setTemplateId(tplId);
        printJob.setFormId(formId);
        printJob.setBillIds(Collections.singletonList(pkValue));
        String tempUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        PrtAttach.AttachDetail detail = new PrtAttach.AttachDetail();
        detail.setFileName(".pdf");
        // The path is what follows the download mark, e.g. ".../download.do?id=abc" gives
        // "id=abc". A URL without the mark is kept whole, and a null URL leaves the path null.
        int at = tempUrl == null ? -1 : tempUrl.indexOf(DOWNLOAD_MARK);
        detail.setFilePath(at < 0 ? tempUrl : tempUrl.substring(at + DOWNLOAD_MARK.length()));
        return detail;
    }

    /** The form number a template number names ("x_prtpl" gives "x"), or null. */
    static String formIdOf(String tplNumber) {
        if (tplNumber == null) {
            return null;
        }
        // lastIndexOf takes the last "_prt", so "a_prt_b_prtpl" gives "a_prt_b". at > 0 rejects a
        // number that starts with "_prt", which gives null just like a number without it.
        int at = tplNumber.lastIndexOf("_prt");
        return at > 0 ? tplNumber.substring(0, at) : null;
    }
}
