/*
 * Mutable holder for four header values as plain strings, with only getters and setters.
 */
package kd.eafc.collect.model;

/**
 * The "header" node of an archive XML (kept as JSON in fpy_header): the archive flag ("delete"
 * withdraws the data), the document type, the creating system and the print template number.
 */
public class XmlHeaderDTO {
    /**
     * Holds whatever text was read. This class never compares it with "delete", so any case or
     * spelling check belongs to the caller; for example, "DELETE" is kept as is.
     */
    private String rearchflag;
    private String doctype;
    private String creater;
    private String printtplnumber;

    public String getRearchflag() {
        return rearchflag;
    }

    public void setRearchflag(String rearchflag) {
        this.rearchflag = rearchflag;
    }

    public String getDoctype() {
        return doctype;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public String getCreater() {
        return creater;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public String getPrinttplnumber() {
        return printtplnumber;
    }

    public void setPrinttplnumber(String printtplnumber) {
        this.printtplnumber = printtplnumber;
    }
}
