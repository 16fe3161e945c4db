/*
 * Builds rows of the paper document log and saves each batch with a single save call. newLog fills
 * the fields common to every row: archive id, entity, type, number, operator and time. The callers
 * then add either the box and organisation way, or the storeroom removal. batchSaveLogByIds only
 * loads the box and the archives, then hands them to batchSaveLog. A null or empty input never
 * reaches the save.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.store.OrganizationWayEnum;
import kd.eafc.common.util.StringUtil;

/**
 * Writes the paper document log (eafc_paper_doc_log): one row for each volume or file a paper
 * operation touched, with the archive (eafc_archive_id, eafc_archive_type 1 volume / 2 file,
 * eafc_archive_entity, eafc_archive_num), the box (eafc_box, eafc_box_num), the organisation way
 * (eafc_organization_way, see OrganizationWayEnum) or the removal from the storeroom
 * (eafc_remove_storeroom), and who did it when (eafc_operator, eafc_operate_time).
 */
public class PaperDocLogSaveHelper {

    /**
     * The log entity that newLog creates rows of.
     */
    public static final String ENTITY = "eafc_paper_doc_log";

    private PaperDocLogSaveHelper() {
    }

    /** Logs the box operation for each archive (volumes or files, as the objects' entity says). */
    public static void batchSaveLog(DynamicObject box, OrganizationWayEnum way, DynamicObject[] archives) {
        if (archives == null || archives.length == 0) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject archive : archives) {
            DynamicObject log = newLog(archive);
            // Without a box, the box fields of the log are left unset.
            if (box != null) {
                log.set("eafc_box", box.getPkValue());
                log.set("eafc_box_num", box.getString("eafc_box_num"));
            }
            // A null way stores null rather than skipping the field.
            log.set("eafc_organization_way", way == null ? null : way.getValue());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** {@link #batchSaveLog} for the records of the entity with the ids and the box with the id. */
    public static void batchSaveLogByIds(Object boxId, OrganizationWayEnum way, Object[] ids, String entityName) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // Only the id and eafc_box_num are loaded, because those are the only box fields
        // batchSaveLog reads.
        DynamicObject box = boxId == null ? null
                : BusinessDataServiceHelper.loadSingle("eafc_voucher_soft_box", "id,eafc_box_num", new QFilter[]{new QFilter("id", "=", boxId)});
        // The fields must cover what newLog reads: eafc_archivenum, plus the fallback code field,
        // which is eafc_eafc_volume for volumes and eafc_file_code for any other entity name.
        String fields = "eafc_volume".equals(entityName) ? "id,eafc_archivenum,eafc_eafc_volume" : "id,eafc_archivenum,eafc_file_code";
        // Ids with no record are simply absent from the result, so only the records found get a
        // log row.
        DynamicObject[] archives = BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{new QFilter("id", "in", ids)});
        batchSaveLog(box, way, archives);
    }

    /** Logs the removal from the storeroom of each archive of the type (1 volume, 2 file). */
    public static void batchSaveLogByRemoveStoreroom(DynamicObject[] archives, String archiveType) {
        if (archives == null || archives.length == 0) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject archive : archives) {
            DynamicObject log = newLog(archive);
            // Overrides the type that newLog derived from the entity name with the type the caller
            // gives.
            log.set("eafc_archive_type", archiveType);
            // The box is copied from the archive object, so the archives passed in must carry
            // eafc_box.
            log.set("eafc_box", archive.get("eafc_box"));
            log.set("eafc_remove_storeroom", true);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newLog(DynamicObject archive) {
        // The entity name alone decides volume or file: anything other than eafc_volume is logged
        // as a file.
        String entity = archive.getDataEntityType().getName();
        boolean volume = "eafc_volume".equals(entity);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("eafc_archive_id", archive.getPkValue());
        log.set("eafc_archive_entity", entity);
        log.set("eafc_archive_type", volume ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                : EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        // A blank archive number falls back to the code field. For example, a volume whose
        // eafc_archivenum is blank is logged under its eafc_eafc_volume value.
        String num = archive.getString("eafc_archivenum");
        if (StringUtil.isBlank(num)) {
            num = archive.getString(volume ? "eafc_eafc_volume" : "eafc_file_code");
        }
        log.set("eafc_archive_num", num);
        // The operator comes from the current request context, and the time from the server clock
        // when each row is built.
        log.set("eafc_operator", RequestContext.get().getUserName());
        log.set("eafc_operate_time", new Date());
        return log;
    }
}
