/*
 * Rebuilds the record tree of one archive batch as it was archived. getArcCollectionData takes the
 * full relation tree from BusRelationHelper and stamps it with the batch number. It then loads
 * every eafc_pkid logged under that batch number and prunes each root's subtree down to those
 * records. keepLogged recurses depth-first and drops a whole subtree as soon as its top node is
 * unlogged, so the logged descendants of an unlogged node are dropped too.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.helper.BusRelationHelper;

/**
 * The records of one archive batch as they were archived: the relation tree of the given roots,
 * keeping only the records logged in the batch's file record log (eafc_arc_record_bil_log with
 * billno = batch number), and the batch number for reading their logged data.
 */
public class VolumeBackLogHelper {

    private final String batchNum;

    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    public ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean distinct) {
        ArcCollectionDataDto data = BusRelationHelper.getArcCollectionData(ids, busNum, distinct, true);
        data.setBatchNum(batchNum);
        Set<Long> logged = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eafc_arc_record_bil_log", "eafc_pkid",
                new QFilter("billno", "=", batchNum).toArray())) {
            logged.add(row.getLong("eafc_pkid"));
        }
        for (ArcBaseDto root : data.getRootDtoList()) {
            keepLogged(root, logged);
        }
        return data;
    }

    /**
     * Roots themselves are never tested, only their descendants, so a batch with no log rows
     * leaves every root in place with an empty child list.
     */
    private static void keepLogged(ArcBaseDto node, Set<Long> logged) {
        List<ArcBaseDto> kept = new ArrayList<>();
        for (ArcBaseDto child : node.getChildren()) {
            if (logged.contains(child.getId())) {
                keepLogged(child, logged);
                kept.add(child);
            }
        }
        node.setChildren(kept);
    }
}
