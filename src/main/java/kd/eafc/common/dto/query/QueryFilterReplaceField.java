/*
 * Pairs a filter property with the property it is evaluated against. An instance is either built
 * empty and filled through setters, or made in one step with both names.
 */
package kd.eafc.common.dto.query;

/**
 * A filter property and the property it is read from instead, e.g. a volume filter on
 * eafc_month evaluated against an entry's eafc_account_month.
 */
public class QueryFilterReplaceField {

    private String field;
    private String replaceField;

    /**
     * Leaves both names null until they are set.
     */
    public QueryFilterReplaceField() {
    }

    public QueryFilterReplaceField(String field, String replaceField) {
        this.field = field;
        this.replaceField = replaceField;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getReplaceField() {
        return replaceField;
    }

    public void setReplaceField(String replaceField) {
        this.replaceField = replaceField;
    }
}
