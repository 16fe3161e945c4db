/*
 * Holds a forest of relation trees and serves it in flat forms: the nested records only, the roots
 * with their records in depth-first order, or that order with each record kept once. It then fills
 * each node's display data by querying records by id. loadDtoData reads from the live entities,
 * queryHistoryData reads from one batch's record log, and both share one id-batched query. The
 * object is serialised whole to Base64, and because node data is transient it must be loaded again
 * after the object is read back.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The records asked for (the roots, e.g. the vouchers of a page) with the records related to
 * each of them as child nodes. Built by the relation helpers; kept in the page cache as Base64.
 */
public class ArcCollectionDataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each field list must contain the id field that is passed with it to fillQueryObj, because
     * the returned rows are keyed by that field.
     */
    private static final String BASE_FIELDS = "id,eafc_arcorg.name,eafc_arcorg.number,eafc_book_type.name,"
            + "eafc_book_type.number,eafc_volume_serial_no,eafc_file_code,eafc_file_sign,eafc_period,eafc_period_new,"
            + "eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_filecount,eafc_pagecount,eafc_duty_user,"
            + "eafc_open_log,eafc_source_system,eafc_business.number,eafc_inspect_status,eafc_check_result";

    private static final String INVOICE_FIELDS = "id,eafc_arcorg.name,eafc_arcorg.number,eafc_book_type.name,"
            + "eafc_book_type.number,eafc_file_code,eafc_file_sign,eafc_storage_period,eafc_encrypt_type,"
            + "eafc_entity_status,eafc_pagecount,eafc_duty_user,eafc_open_log,eafc_source_system,eafc_inspect_status,"
            + "eafc_check_result";

    private static final String HISTORY_FIELDS = "eafc_pkid,eafc_arcorg.name,eafc_arcorg.number,eafc_book_type.name,"
            + "eafc_book_type.number,eafc_volume_serial_no,eafc_code,eafc_file_sign,eafc_period,eafc_storage_period,"
            + "eafc_encrypt_type,eafc_entity_status,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_open_log,"
            + "eafc_source_system,eafc_business.number";

    private List<ArcBaseDto> rootDtoList = new ArrayList<>();

    /** Archive batch whose record logs hold the history data. */
    private String batchNum;

    public void addRoot(ArcBaseDto root) {
        rootDtoList.add(root);
    }

    public List<ArcBaseDto> getRootDtoList() {
        return rootDtoList;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    /**
     * @return the roots that are vouchers
     */
    public List<ArcVoucherDto> getVoucherDtoList() {
        // Keeps the order of the roots; roots of any other node type are dropped, not converted.
        return rootDtoList.stream().filter(dto -> dto instanceof ArcVoucherDto).map(dto -> (ArcVoucherDto) dto)
                .collect(Collectors.toList());
    }

    /**
     * @return every related record (all nodes below the roots), parents before children
     */
    public List<ArcBaseDto> getFlagBaseDtoList() {
        List<ArcBaseDto> list = new ArrayList<>();
        // The roots themselves are left out. Each subtree is walked depth-first, so a node comes
        // right before its own descendants.
        for (ArcBaseDto root : rootDtoList) {
            for (ArcBaseDto child : root.getChildren()) {
                flatten(child, list);
            }
        }
        return list;
    }

    /**
     * @param distinct true to keep each record (business number and id) once
     * @return the roots, each followed by the records below it
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean distinct) {
        List<ArcBaseDto> list = new ArrayList<>();
        for (ArcBaseDto root : rootDtoList) {
            flatten(root, list);
        }
        if (!distinct) {
            return list;
        }
        // The key is the business number plus the id, e.g. "PZ_10", and putIfAbsent keeps the
        // first occurrence in list order. Example: roots PZ 10 and PZ 11 that both hold FP 5
        // flatten to PZ 10, FP 5, PZ 11, FP 5, and come out as PZ 10, FP 5, PZ 11.
        Map<String, ArcBaseDto> byRecord = new LinkedHashMap<>();
        for (ArcBaseDto dto : list) {
            byRecord.putIfAbsent(dto.getBusinessType() + "_" + dto.getId(), dto);
        }
        return new ArrayList<>(byRecord.values());
    }

    /**
     * The tree of an archive batch, in the same order as {@link #getFlagVoucherDtoList(boolean)}.
     */
    public List<ArcBaseDto> getFlagHistoryVoucherDtoList(boolean distinct) {
        return getFlagVoucherDtoList(distinct);
    }

    /**
     * @return the nodes to show, roots each followed by the records below them
     */
    public List<ArcBaseDto> loadDto() {
        return getFlagVoucherDtoList(false);
    }

    /**
     * Reads the current fields of each node's record: invoices from eafc_invoice, every other
     * record from eafc_base_bill.
     */
    public void loadDtoData(List<ArcBaseDto> dtoList) {
        // Splits the nodes by type so that each group is read from its own entity in one query. A
        // node of any other type, whether root or child, is read from eafc_base_bill.
        List<ArcBaseDto> invoices = dtoList.stream().filter(dto -> dto instanceof ArcInvoiceDto).collect(Collectors.toList());
        List<ArcBaseDto> others = dtoList.stream().filter(dto -> !(dto instanceof ArcInvoiceDto)).collect(Collectors.toList());
        fillQueryObj(invoices, "eafc_invoice", INVOICE_FIELDS, "id", null);
        fillQueryObj(others, "eafc_base_bill", BASE_FIELDS, "id", null);
    }

    /**
     * Reads each node's record as it was logged in this batch (eafc_arc_record_bil_log).
     */
    public void queryHistoryData(List<ArcBaseDto> dtoList) {
        // When no batch number is set, no batch filter is passed, and the log rows of every batch
        // are candidates for each id.
        QFilter batchFilter = batchNum == null ? null : new QFilter("billno", "=", batchNum);
        fillQueryObj(dtoList, "eafc_arc_record_bil_log", HISTORY_FIELDS, "eafc_pkid", batchFilter);
    }

    /**
     * @param uuid node uuid of a tree row
     * @return the root the node belongs to, or null when no node has this uuid
     */
    public ArcBaseDto getRootByTree(Long uuid) {
        for (ArcBaseDto root : rootDtoList) {
            // Each root's subtree is flattened and searched in turn, so the cost grows with the
            // size of the whole forest; the first root that holds the uuid is returned.
            List<ArcBaseDto> nodes = new ArrayList<>();
            flatten(root, nodes);
            if (nodes.stream().anyMatch(node -> node.getUuid().equals(uuid))) {
                return root;
            }
        }
        return null;
    }

    /**
     * Serialises the roots, their children and the batch number together; the transient queryObj
     * fields are left out.
     */
    public String getCacheBase64() {
        return SerializationUtils.serializeToBase64(this);
    }

    /**
     * Walks the tree pre-order: the node first, then each child's subtree in list order.
     */
    private static void flatten(ArcBaseDto node, List<ArcBaseDto> list) {
        list.add(node);
        for (ArcBaseDto child : node.getChildren()) {
            flatten(child, list);
        }
    }

    private static void fillQueryObj(List<ArcBaseDto> dtoList, String entity, String fields, String idField, QFilter extra) {
        // An empty group needs no query, and returning here also means an empty in-filter is never
        // built.
        if (dtoList.isEmpty()) {
            return;
        }
        // An id that appears more than once, because a record is shown under several parents, is
        // queried only once; every node with that id then gets the same row object.
        List<Long> ids = dtoList.stream().map(ArcBaseDto::getId).distinct().collect(Collectors.toList());
        QFilter filter = new QFilter(idField, "in", ids);
        if (extra != null) {
            filter.and(extra);
        }
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filter.toArray())) {
            // When several rows share an id, for example a record that was logged twice, the first
            // row returned is kept.
            rows.putIfAbsent(row.getLong(idField), row);
        }
        for (ArcBaseDto dto : dtoList) {
            // A node whose record is not found gets null here, which replaces any data it held
            // before.
            dto.setQueryObj(rows.get(dto.getId()));
        }
    }
}
