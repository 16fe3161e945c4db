/*
 * Mutable record of one invoice service call. It holds who the call was for (archive type, source
 * system, archive org name, batch), what was sent (request URL and parameters) and what came back
 * (result, status code, error message and success flag). Every field is set and read through plain
 * accessors with no checks, so any string field may be null.
 */
package kd.eafc.common.dto.invoice.log;

/**
 * One call to an invoice service, kept in the invoice log.
 */
public class InvoiceLogDto {

    private String archiveType;
    private String sourceSystem;
    private String arcOrgName;
    private String batchNum;
    private String requestUrl;
    private String requestParams;
    private String result;
    /**
     * Kept as a String, so status codes are stored and compared as text, not as numbers.
     */
    private String statusCode;
    private String errorMsg;
    /**
     * Primitive flag, so an entry whose success was never set reads as failed (false), not null.
     * It is set on its own and is not derived from statusCode or errorMsg.
     */
    private boolean success;

    public String getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(String archiveType) {
        this.archiveType = archiveType;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getArcOrgName() {
        return arcOrgName;
    }

    public void setArcOrgName(String arcOrgName) {
        this.arcOrgName = arcOrgName;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(String requestParams) {
        this.requestParams = requestParams;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
