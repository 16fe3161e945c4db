/*
 * Reads and clears rows of eafc_archive_mgmt_status for volumes and files, where a row with a
 * non-null status marks the archive as under management. The volume checks first collect the
 * volume's file ids from eafc_base_bill and then look up file-type status rows for them through
 * managedFileIds. A volume with no files therefore always counts as fully archived.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.util.StringUtil;

/**
 * The management status of archived volumes and files (eafc_archive_mgmt_status: eafc_archive_id,
 * eafc_archive_type 1 volume / 2 file, eafc_mgmt_status, see EafcArchiveMgmtStatusConstant).
 * An archive with no status row is plainly archived.
 */
public class ArchiveMgmtStatusServiceHelper {

    public static final String ENTITY = "eafc_archive_mgmt_status";

    private ArchiveMgmtStatusServiceHelper() {
    }

    /** The management status of the archive, or null when it is plainly archived. */
    public static String getMgmtStatus(Long archiveId, String archiveType) {
        // Rows whose status is null are filtered out, so such a row reads as plainly archived.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "eafc_mgmt_status", new QFilter[]{
                new QFilter("eafc_archive_id", "=", archiveId), new QFilter("eafc_archive_type", "=", archiveType),
                new QFilter("eafc_mgmt_status", "is not null", null)});
        return row == null ? null : row.getString("eafc_mgmt_status");
    }

    /** Whether every file of the volume is plainly archived. */
    public static boolean isAllFilesArchived(Long volumeId) {
        // Also true when the volume has no files.
        return managedFileIds(volumeId).isEmpty();
    }

    /** Archive numbers (file codes where none is set) of the volume's files that have a management status. */
    public static List<String> getNonArchivedFileNames(Long volumeId) {
        List<String> names = new ArrayList<>();
        Set<Long> managed = managedFileIds(volumeId);
        if (managed.isEmpty()) {
            return names;
        }
        for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id,eafc_archivenum,eafc_file_code",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(managed))})) {
            // Uses the archive number first and the file code when the number is blank; files with
            // neither are left out.
            String name = StringUtil.isNotBlank(file.getString("eafc_archivenum")) ? file.getString("eafc_archivenum")
                    : file.getString("eafc_file_code");
            if (StringUtil.isNotBlank(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Puts the archive back to plainly archived. */
    public static void resetToArchived(Long archiveId, String archiveType) {
        // Deletes every row for the archive and type, whatever its status; nothing happens when
        // none exists.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("eafc_archive_id", "=", archiveId),
                new QFilter("eafc_archive_type", "=", archiveType)});
    }

    private static Set<Long> managedFileIds(Long volumeId) {
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)})) {
            fileIds.add(file.getLong("id"));
        }
        Set<Long> managed = new HashSet<>();
        // Returns early so that no status query runs with an empty id list.
        if (fileIds.isEmpty()) {
            return managed;
        }
        // Only file-type rows with a status count; volume-type rows with the same id are ignored.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "eafc_archive_id", new QFilter[]{
                new QFilter("eafc_archive_id", "in", fileIds),
                new QFilter("eafc_archive_type", "=", EafcArchiveIntentConstant.ArchiveType.FILE.getValue()),
                new QFilter("eafc_mgmt_status", "is not null", null)})) {
            managed.add(row.getLong("eafc_archive_id"));
        }
        return managed;
    }
}
