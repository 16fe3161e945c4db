/*
 * Looks up and removes the archive intents stored in eafc_archive_intent. Both conflict checks go
 * through firstConflict, which filters by archive ids, archive type and operation type, can leave
 * out the caller's own bill, and turns the first matching row into a ConflictInfo. The
 * volume-and-files check tests the volume first and queries its files only when the volume is
 * free, so a conflict on the volume always wins over one on a file. unregisterIntentsByArchive
 * deletes by archive alone, whatever the operation type or bill.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;

/**
 * The intents registered on archives (eafc_archive_intent): a bill under approval (a borrow,
 * appraisal or destruction application) that means to act on a volume or file. One row an
 * intent: the archive (eafc_archive_id, eafc_archive_type: 1 volume, 2 file), the operation type
 * (eafc_op_type) and the bill (eafc_bill_id, eafc_bill_no, eafc_bill_type: its type's name).
 * While an intent is registered, other operations of the same type on the archive conflict.
 */
public class IntentServiceHelper {

    /**
     * The entity that the conflict queries read and that unregisterIntentsByArchive deletes from.
     */
    public static final String ENTITY = "eafc_archive_intent";

    /** Whether an intent conflicts, and the bill that holds it. */
    public static class ConflictInfo {
        /**
         * When this is false, firstConflict leaves billTypeName and billNo null.
         */
        private final boolean conflict;
        private final String billTypeName;
        private final String billNo;

        public ConflictInfo(boolean conflict, String billTypeName, String billNo) {
            this.conflict = conflict;
            this.billTypeName = billTypeName;
            this.billNo = billNo;
        }

        public boolean isConflict() {
            return conflict;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public String getBillNo() {
            return billNo;
        }
    }

    private IntentServiceHelper() {
    }

    /**
     * The first intent of the operation type on the archive held by another bill than the one
     * given (0: any bill).
     */
    public static ConflictInfo checkIntentConflict(Long archiveId, String archiveType, String opType, Long selfBillId) {
        List<Long> ids = new ArrayList<>();
        ids.add(archiveId);
        return firstConflict(ids, archiveType, opType, selfBillId);
    }

    /** {@link #checkIntentConflict} on the volume, then on the files in it (eafc_base_bill). */
    public static ConflictInfo checkIntentConflictForVolumeAndFiles(Long volumeId, String opType, Long selfBillId) {
        ConflictInfo volume = checkIntentConflict(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(), opType, selfBillId);
        if (volume.isConflict()) {
            return volume;
        }
        List<Long> fileIds = new ArrayList<>();
        // The files of the volume are the eafc_base_bill rows whose eafc_volume_relationid equals
        // the volume id.
        for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)})) {
            fileIds.add(file.getLong("id"));
        }
        // When the volume has no files, the volume result is returned, and at this point it always
        // holds no conflict.
        return fileIds.isEmpty() ? volume
                : firstConflict(fileIds, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), opType, selfBillId);
    }

    /** Drops every intent registered on the archive. */
    public static void unregisterIntentsByArchive(Long archiveId, String archiveType) {
        // Filters only on archive id and type, so intents of every operation type and every bill
        // on that archive are removed.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("eafc_archive_id", "=", archiveId),
                new QFilter("eafc_archive_type", "=", archiveType)});
    }

    private static ConflictInfo firstConflict(List<Long> archiveIds, String archiveType, String opType, Long selfBillId) {
        QFilter filter = new QFilter("eafc_archive_id", "in", archiveIds).and("eafc_archive_type", "=", archiveType)
                .and("eafc_op_type", "=", opType);
        // A null or 0 id means no exclusion. For example, selfBillId 42 skips the intents of bill
        // 42, so a bill re-checking its own archive does not conflict with itself.
        if (selfBillId != null && selfBillId != 0L) {
            filter.and("eafc_bill_id", "!=", selfBillId);
        }
        // No order is requested, so with several matching intents the reported bill is whichever
        // row the query yields.
        DynamicObject intent = QueryServiceHelper.queryOne(ENTITY, "eafc_bill_type,eafc_bill_no", filter.toArray());
        return intent == null ? new ConflictInfo(false, null, null)
                : new ConflictInfo(true, intent.getString("eafc_bill_type"), intent.getString("eafc_bill_no"));
    }
}
