/*
 * Carries the outcome of one inspect item as a plain bean whose properties mirror the stored JSON
 * keys. The full constructor fills every field at once when a result is produced. The no-argument
 * constructor, together with the setters, is used when the JSON is read back, and any field not
 * set keeps its default.
 */
package kd.eafc.common.dto.archive;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * Result of one inspect item. Stored as JSON in the inspect detail (number, name, level,
 * access, reason, detail) and read back from there.
 */
public class InspectResult {

    /** Inspect item, e.g. "js1_1". */
    private String number;
    private String name;
    /** Level of the item: 1 strict, 2 serious, 3 mild. */
    private int level;
    /** Whether the item passed. */
    private boolean access;
    private String reason;
    /** One entry per fault: "result" text and the "deal" to take. */
    private List<JSONObject> detail;

    /**
     * Leaves level at 0, access false and detail null until the setters run, so a stored result
     * that lacks those keys reads back as a failed item with no detail.
     */
    public InspectResult() {
    }

    public InspectResult(String number, String name, int level, boolean access, String reason, List<JSONObject> detail) {
        this.number = number;
        this.name = name;
        this.level = level;
        this.access = access;
        this.reason = reason;
        // Keeps the caller's list itself, so later changes to that list show in this result.
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<JSONObject> getDetail() {
        return detail;
    }

    public void setDetail(List<JSONObject> detail) {
        this.detail = detail;
    }
}
