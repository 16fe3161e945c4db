/*
 * Creates archived lists and their relation rows, and flags the volumes and files that were
 * listed. createArchivedDetailsList looks up the business type by number and only proceeds when
 * its category setting says to list on archiving. batchSaveArchivedDetailsList then drops ids
 * already in a list, saves one list header, saves relation rows that point at its pk, and finally
 * sets eafc_ifgen_list on the volumes and their files. The header must be saved before the
 * relations, because they need its pk.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

/**
 * Archived lists (fpy_archived_list): a list holds archived volumes (eafc_archived_volume:
 * eafc_archivedlistid, eafc_volumeid) or files (eafc_archived_file: eafc_archivedlistid,
 * eafc_billid); a volume list also holds the files of its volumes. A listed volume or file is
 * flagged eafc_ifgen_list. How a business type's lists come about is its category setting
 * eafc_custody_type: 0 or empty none, 1 by the user, 2 when archiving.
 */
public class DetailListSaveHelper {

    public static final String LIST_ENTITY = "fpy_archived_list";

    /** The list generation type of the business type ("" when it has no category settings). */
    public String getArchivedGenerateType(Long businessTypeId) {
        // Reads the business type's category from the default scheme.
        DynamicObject category = new CategoryManagerHelper(null, null).defaultScheme().getCategoryDyObjByBusId(businessTypeId);
        return category == null ? "" : category.getString("eafc_custody_type");
    }

    /** Lists the volumes or files just archived, when the business type lists on archiving (2). */
    public void createArchivedDetailsList(List<Long> ids, String busNum, Integer aggregLevel) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject business = QueryServiceHelper.queryOne("eafc_business_type", "id,number,name",
                new QFilter[]{new QFilter("number", "=", busNum)});
        // Nothing is listed when no business type has that number or when its setting is not 2.
        if (business != null && "2".equals(getArchivedGenerateType(business.getLong("id")))) {
            batchSaveArchivedDetailsList(ids, business, aggregLevel);
        }
    }

    /**
     * Saves one list of the business type with the volumes (level 1) or files (level 2) that are
     * in no list yet, and flags them.
     */
    public void batchSaveArchivedDetailsList(List<Long> ids, DynamicObject businessType, Integer aggregLevel) {
        // Only the by-volume level constant selects volumes; any other value, null included, is
        // treated as files.
        boolean byVolume = ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggregLevel);
        String relEntity = byVolume ? "eafc_archived_volume" : "eafc_archived_file";
        String relField = byVolume ? "eafc_volumeid" : "eafc_billid";
        Set<Long> listed = new HashSet<>();
        // Collects ids that already appear in relation rows of this kind in any list, so they are
        // not listed twice.
        for (DynamicObject row : QueryServiceHelper.query(relEntity, relField, new QFilter[]{new QFilter(relField, "in", ids)})) {
            listed.add(row.getLong(relField));
        }
        List<Long> newIds = new ArrayList<>();
        for (Long id : ids) {
            // Drops nulls, already listed ids and repeats while keeping input order: [1, 2, 2, 3]
            // with 3 already listed gives [1, 2].
            if (id != null && !listed.contains(id) && !newIds.contains(id)) {
                newIds.add(id);
            }
        }
        // No list header is created when nothing new remains.
        if (newIds.isEmpty()) {
            return;
        }
        String busNum = businessType.getString("number");
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject(LIST_ENTITY);
        // The number is built from the business number plus today's date in yyyyMMdd form and
        // passed to UUID.getNumber together with a per-business key.
        list.set("eafc_archivenum", UUID.getNumber(busNum + DateUtils.format(new Date(), "yyyyMMdd"),
                LIST_ENTITY + ":" + busNum, LIST_ENTITY, "eafc_archivenum"));
        list.set("eafc_file_sign", businessType.getString("name"));
        list.set("eafc_business", businessType.getPkValue());
        list.set("eafc_aggregation_level", String.valueOf(aggregLevel));
        list.set("createtime", new Date());
        // Saved alone first, so that getPkValue below returns the stored key for the relation
        // rows.
        SaveServiceHelper.save(new DynamicObject[]{list});
        Object listId = list.getPkValue();

        List<DynamicObject> rows = new ArrayList<>();
        List<Long> fileIds = new ArrayList<>();
        if (byVolume) {
            for (Long volumeId : newIds) {
                rows.add(relation("eafc_archived_volume", listId, "eafc_volumeid", volumeId));
            }
            // Every file of the new volumes gets a file relation, whether or not it was listed on
            // its own before.
            for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "in", newIds)})) {
                fileIds.add(file.getLong("id"));
            }
        } else {
            fileIds.addAll(newIds);
        }
        for (Long fileId : fileIds) {
            rows.add(relation("eafc_archived_file", listId, "eafc_billid", fileId));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Volumes are loaded with only the flag field and written with update; their files, or for
        // file lists the files themselves, are flagged through updateIfgenListFlag.
        if (byVolume) {
            DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_ifgen_list",
                    new QFilter[]{new QFilter("id", "in", newIds)});
            for (DynamicObject volume : volumes) {
                volume.set("eafc_ifgen_list", true);
            }
            SaveServiceHelper.update(volumes);
            updateIfgenListFlag(fileIds, true);
        } else {
            updateIfgenListFlag(newIds, true);
        }
    }

    /** Sets the listed flag (eafc_ifgen_list) of the files. */
    public static void updateIfgenListFlag(Collection<Long> billIds, boolean flag) {
        // Null or empty input does nothing.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_ifgen_list",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(billIds))});
        for (DynamicObject bill : bills) {
            bill.set("eafc_ifgen_list", flag);
        }
        // Flagged bills are stored through VolumeUtil.syncBaseBillData, not saved directly.
        VolumeUtil.syncBaseBillData(bills);
    }

    /**
     * Builds an unsaved relation row; the caller saves all rows in one batch.
     */
    private static DynamicObject relation(String entity, Object listId, String field, Long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("eafc_archivedlistid", listId);
        row.set(field, id);
        return row;
    }
}
