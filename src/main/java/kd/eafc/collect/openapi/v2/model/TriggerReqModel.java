/*
 * Holds the request body for an archive collection trigger: the archive period, organization,
 * book, source system and a list of content entries, each naming a content code and a category
 * code. The @ApiModel and @ApiParam annotations describe the fields to the platform's open API
 * layer. The javax.validation annotations mark which values must be present, and @Valid on the
 * list carries validation into each nested entry. Both classes are plain serializable beans with
 * getters and setters. Their toString methods leave out the name fields.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TriggerReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "归档期间，格式 YYYY-MM", required = true)
    private String archivePeriod;

    /**
     * Optional, with no constraint. It is also left out of toString.
     */
    @ApiParam("归档组织名称")
    private String orgName;

    @NotBlank
    @ApiParam(value = "归档组织编码", required = true)
    private String orgCode;
    /**
     * 账簿名称
     */
    @ApiParam("账簿名称")
    private String bookName;

    /**
     * The code is required, while bookName above is optional and carries no constraint.
     */
    @NotBlank
    @ApiParam(value = "机构问题编码，对应 eafc_book_type.number", required = true)
    private String bookCode;

    @NotBlank
    @ApiParam(value = "来源系统标识", required = true)
    private String sourceSystem;

    @NotEmpty
    @Valid
    @ApiParam(value = "内容分录列表", required = true)
    private List<ContentEntry> contents;

    public String getArchivePeriod() { return archivePeriod; }
    public void setArchivePeriod(String archivePeriod) { this.archivePeriod = archivePeriod; }
    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public String getOrgCode() { return orgCode; }
    public void setOrgCode(String orgCode) { this.orgCode = orgCode; }
    
    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
    public String getBookCode() { return bookCode; }
    public void setBookCode(String bookCode) { this.bookCode = bookCode; }
    public String getSourceSystem() { return sourceSystem; }
    public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }
    public List<ContentEntry> getContents() { return contents; }
    public void setContents(List<ContentEntry> contents) { this.contents = contents; }

    /**
     * Prints orgName and bookName nowhere. Each entry in contents is printed through
     * ContentEntry.toString.
     */
    @Override
    public String toString() {
        return "TriggerReqModel{" +
                "archivePeriod='" + archivePeriod + '\'' +
                ", orgCode='" + orgCode + '\'' +
                ", bookCode='" + bookCode + '\'' +
                ", sourceSystem='" + sourceSystem + '\'' +
                ", contents=" + contents +
                '}';
    }

    /**
     * 三级内容列表
     */
    @ApiModel
    public static class ContentEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Required. contentName below is optional.
         */
        @NotBlank
        @ApiParam(value = "内容编码，对应 eafc_im_content.number", required = true)
        private String contentCode;

        @ApiParam("内容名称")
        private String contentName;

        /**
         * Required. It holds a category code, as distinct from contentCode.
         */
        @NotBlank
        @ApiParam(value = "三级门类编码，对应 eafc_business_type.number（如 PZ、DY、FP 等）", required = true)
        private String contentType;


        public String getContentCode() { return contentCode; }
        public void setContentCode(String contentCode) { this.contentCode = contentCode; }
        
        public String getContentName() {
            return contentName;
        }

        public void setContentName(String contentName) {
            this.contentName = contentName;
        }
        public String getContentType() { return contentType; }
        public void setContentType(String contentType) { this.contentType = contentType; }

        /**
         * Prints only the two required codes and omits contentName.
         */
        @Override
        public String toString() {
            return "ContentEntry{" +
                    "contentCode='" + contentCode + '\'' +
                    ", contentType='" + contentType + '\'' +
                    '}';
        }
    }
}
