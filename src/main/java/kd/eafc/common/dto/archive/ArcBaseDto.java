/*
 * Models one node of a record-relation tree. Each node carries its record's id and business
 * number, a fresh node uuid and links to its parent, and addChild keeps these links consistent.
 * Display data is attached later by ArcCollectionDataDto, and the whole tree is serialisable so it
 * can be kept in the page cache.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

/**
 * One record in the tree of a voucher (or bill) and the records related to it. The record is
 * known by its id and business number; as a tree node it has its own uuid, so the same record
 * can appear under two parents. The parent's record id is {@code pid}, the parent's node uuid
 * is {@code parentId} (0 for a root).
 */
public class ArcBaseDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long pid = 0L;
    /**
     * A new uuid is drawn for every instance, so two nodes for the same record still have distinct
     * uuids; getRootByTree relies on this to find a node's root.
     */
    private Long uuid = ID.genLongId();
    private Long parentId = 0L;
    /** Business number, e.g. PZ, DY, HD, FP. */
    private String businessType;
    /** Text shown for the record in the tree. */
    private String text;
    /** Fields of the record read for display; not kept in the page cache. */
    private transient DynamicObject queryObj;
    private List<ArcBaseDto> children = new ArrayList<>();

    /**
     * Hangs a related record under this one.
     */
    public void addChild(ArcBaseDto child) {
        // The child takes the parent's id at the moment of the call, so set the parent's id before
        // adding children, or the child's pid becomes null. If the same child object is added to a
        // second parent, the later call overwrites both of its links.
        child.setPid(this.id);
        child.setParentId(this.uuid);
        children.add(child);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DynamicObject getQueryObj() {
        return queryObj;
    }

    public void setQueryObj(DynamicObject queryObj) {
        this.queryObj = queryObj;
    }

    public List<ArcBaseDto> getChildren() {
        return children;
    }

    /**
     * Unlike addChild, this replaces the list without setting pid or parentId on the new children.
     */
    public void setChildren(List<ArcBaseDto> children) {
        this.children = children;
    }
}
