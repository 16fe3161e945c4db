/*
 * Keeps box counts in line with what is stored. emptyBox only detaches a file in memory and
 * collects its box id. The caller must save the file before calling updateBoxNum, because recount
 * reads the database and would still see the file otherwise. updateBoxBeforeVolumeDel is used
 * while the volume and its files are still stored, so recount leaves them out explicitly.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Archive boxes (eafc_voucher_soft_box): the files (eafc_base_bill.eafc_box) and volumes
 * (eafc_volume.eafc_box) put in them, and the box's counts: eafc_billcount (files),
 * eafc_pagecount (their pages) and eafc_volume_pk (the volume ids, comma separated).
 */
public class BoxUtil {

    private static final String BOX = "eafc_voucher_soft_box";

    private BoxUtil() {
    }

    /**
     * Takes a file out of its box: box link, box number cleared, box status back to "1". The box
     * id is added to relBoxIds so the caller can recount the box afterwards.
     */
    public static void emptyBox(DynamicObject billObj, List<Long> relBoxIds) {
        if (billObj == null) {
            return;
        }
        // A box id of 0 means the file is not boxed; relBoxIds is then left unchanged.
        long boxId = billObj.getLong("eafc_box");
        if (boxId != 0L) {
            billObj.set("eafc_box", 0L);
            billObj.set("eafc_box_no", "");
            billObj.set("eafc_box_status", "1");
            relBoxIds.add(boxId);
        }
    }

    /** Recounts each box from what is still in it. */
    public static void updateBoxNum(List<Long> boxIds) {
        if (boxIds == null) {
            return;
        }
        // The LinkedHashSet recounts each box once, in first-seen order, even when the same id was
        // collected several times.
        for (Long boxId : new LinkedHashSet<>(boxIds)) {
            recount(boxId, null);
        }
    }

    /** Before a volume is deleted: recounts its box as if the volume and its files had left it. */
    public static void updateBoxBeforeVolumeDel(Long boxId, Long volumeId) {
        recount(boxId, volumeId);
    }

    private static void recount(Long boxId, Long leavingVolumeId) {
        // A null or 0 id, or a box that cannot be loaded, is ignored without saving anything.
        if (boxId == null || boxId == 0L) {
            return;
        }
        DynamicObject box = BusinessDataServiceHelper.loadSingle(boxId, BOX);
        if (box == null) {
            return;
        }
        QFilter fileFilter = new QFilter("eafc_box", "=", boxId);
        // Files of the leaving volume are left out. For example, a box holding two files of volume
        // 10 and one loose file counts 1 file when volume 10 leaves.
        if (leavingVolumeId != null) {
            fileFilter.and("eafc_volume_relationid", "!=", leavingVolumeId);
        }
        int files = 0;
        int pages = 0;
        for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id,eafc_pagecount", fileFilter.toArray())) {
            files++;
            pages += file.getInt("eafc_pagecount");
        }
        Set<String> volumes = new LinkedHashSet<>();
        // Volumes are matched by their own eafc_box, separately from the files.
        for (DynamicObject volume : QueryServiceHelper.query("eafc_volume", "id", new QFilter("eafc_box", "=", boxId).toArray())) {
            if (leavingVolumeId == null || volume.getLong("id") != leavingVolumeId) {
                volumes.add(String.valueOf(volume.getLong("id")));
            }
        }
        box.set("eafc_billcount", files);
        box.set("eafc_pagecount", pages);
        // The remaining volume ids are joined with commas, for example "11,12", or an empty text
        // when none remain.
        box.set("eafc_volume_pk", String.join(",", new ArrayList<>(volumes)));
        SaveServiceHelper.save(new DynamicObject[]{box});
    }
}
