/*
 * Plain mutable holder for one archived file's identifiers and metadata: ids in several libraries,
 * names, PDF and source-file UUIDs, file type, MD5 and blockchain parameters. It has only getters
 * and setters, with no validation, defaults or conversion. The setters store values as given, and
 * the getters return them unchanged.
 */
package kd.eafc.collect.model;

public class XmlFileDTO {
    /**
     * All library id fields are boxed Long, so one that was never set reads back as null rather
     * than 0.
     */
    private Long bookId;
    /*凭证库ID*/
    private Long voucherId;
    /*单据库ID*/
    private Long billId;
    /*账簿库ID*/
    private Long ledgerId;
    /*分录库ID*/
    private Long detailId;
    /*账簿月结库ID*/
    private Long monthId;
    /*账簿季结库ID*/
    private Long quarterId;
    /*账簿年结库ID*/
    private Long annualId;
    /*资产卡片库ID*/
    private Long assetscardId;
    /*银行回单库ID*/
    private Long bankReturnId;
    /*报关单库ID*/
    private Long customBillId;
    /*银行流水库ID*/
    private Long bankStatementId;

    /**
     * Free-text fields with no format enforced here; exception is a String, not a Throwable.
     */
    private String name;
    private String srcName;
    private String exception;
    /*导出PDFUUID*/
    private String pdfFileId;
    /* 源文件UUID */
    private String fileSnapshotId;
    /*文件类型*/
    private int fileType;
    /*正文附件MD5值*/
    private String fileMd5;
    /*区块链参数 P1序列化次序*/
    private Long fchainOrder;
    /*区块链参数 P2交易哈希*/
    private String fchainHash;
    /*区块链参数 IU区块链集团号*/
    private Long ftenantNum;

    /**
     * fileMark has no restrictions on its content in this class.
     */
    private String fileMark;

    public String getFileMark() {
        return fileMark;
    }

    public void setFileMark(String fileMark) {
        this.fileMark = fileMark;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getLedgerId() {
        return ledgerId;
    }

    public void setLedgerId(Long ledgerId) {
        this.ledgerId = ledgerId;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public Long getMonthId() {
        return monthId;
    }

    public void setMonthId(Long monthId) {
        this.monthId = monthId;
    }

    public Long getQuarterId() {
        return quarterId;
    }

    public void setQuarterId(Long quarterId) {
        this.quarterId = quarterId;
    }

    public Long getAnnualId() {
        return annualId;
    }

    public void setAnnualId(Long annualId) {
        this.annualId = annualId;
    }

    public Long getAssetscardId() {
        return assetscardId;
    }

    public void setAssetscardId(Long assetscardId) {
        this.assetscardId = assetscardId;
    }

    public Long getBankReturnId() {
        return bankReturnId;
    }

    public void setBankReturnId(Long bankReturnId) {
        this.bankReturnId = bankReturnId;
    }

    public Long getCustomBillId() {
        return customBillId;
    }

    public void setCustomBillId(Long customBillId) {
        this.customBillId = customBillId;
    }

    public Long getBankStatementId() {
        return bankStatementId;
    }

    public void setBankStatementId(Long bankStatementId) {
        this.bankStatementId = bankStatementId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getPdfFileId() {
        return pdfFileId;
    }

    public void setPdfFileId(String pdfFileId) {
        this.pdfFileId = pdfFileId;
    }

    public String getFileSnapshotId() {
        return fileSnapshotId;
    }

    public void setFileSnapshotId(String fileSnapshotId) {
        this.fileSnapshotId = fileSnapshotId;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * The setter takes a primitive int, so callers cannot clear the file type back to an unset
     * state.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public Long getFchainOrder() {
        return fchainOrder;
    }

    public void setFchainOrder(Long fchainOrder) {
        this.fchainOrder = fchainOrder;
    }

    public String getFchainHash() {
        return fchainHash;
    }

    public void setFchainHash(String fchainHash) {
        this.fchainHash = fchainHash;
    }

    public Long getFtenantNum() {
        return ftenantNum;
    }

    public void setFtenantNum(Long ftenantNum) {
        this.ftenantNum = ftenantNum;
    }
}
