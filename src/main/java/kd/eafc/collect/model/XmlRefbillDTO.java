/*
 * Plain mutable holder for one referenced bill's identifiers and flags, with getters and setters
 * only and no checks. Some ids are kept as String (billid, srcBillId) and others as Long (bookId,
 * originalBillId, voucherId, fbankId).
 */
package kd.eafc.collect.model;

/**
 * Every field is an object type, so any of them may be null until set.
 */
public class XmlRefbillDTO {
    /*单据唯一ID*/
    private String billid;
    /*源单据ID*/
    private String srcBillId;
    /*批次号*/
    private String batchNum;
    /*单据类型*/
    private String doctype;
    /*账套*/
    private Long bookId;
    /*原始单据ID*/
    private Long originalBillId;
    /*TenantNum*/
    private Long ftenantNum;
    /*凭证ID*/
    private Long voucherId;
    /*原银行账户*/
    private Long fbankId;
    /*纸质单据*/
    private Integer fisPaper;
    /**
     * isDirect is kept as a String, not a boolean; this class does not restrict its values.
     */
    private String isDirect;
    private String upstreamBillNo;

    public String getUpstreamBillNo() {
        return upstreamBillNo;
    }

    public void setUpstreamBillNo(String upstreamBillNo) {
        this.upstreamBillNo = upstreamBillNo;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    public String getDoctype() {
        return doctype;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getOriginalBillId() {
        return originalBillId;
    }

    public void setOriginalBillId(Long originalBillId) {
        this.originalBillId = originalBillId;
    }

    public Long getFtenantNum() {
        return ftenantNum;
    }

    public void setFtenantNum(Long ftenantNum) {
        this.ftenantNum = ftenantNum;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getFbankId() {
        return fbankId;
    }

    public void setFbankId(Long fbankId) {
        this.fbankId = fbankId;
    }

    public Integer getFisPaper() {
        return fisPaper;
    }

    /**
     * Stored as given; no range check is made on the paper flag.
     */
    public void setFisPaper(Integer fisPaper) {
        this.fisPaper = fisPaper;
    }

    public String getIsDirect() {
        return isDirect;
    }

    public void setIsDirect(String isDirect) {
        this.isDirect = isDirect;
    }
}
