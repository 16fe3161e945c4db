/*
 * Builds one relation-log row from a source document, its matched target and the run's context.
 * Both toDTO factories first set the run-level fields through of, then fill each side through
 * fillSrc and fillTar. Those two read values by field name through a lookup function, so the same
 * mapping serves a loaded DynamicObject and a joined row map. On the way in, base-data references
 * are reduced to primary keys by idOf, ids are parsed to Long and text fields are turned into
 * strings, and null stays null throughout.
 */
package kd.eafc.collect.model.relation;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 关联日志（fpy_relation_log）：来源与目标单据（各自的 id、档案组织、账簿类型、业务类型、档号、档案标识、唯一标识）及关联结果
 */
public class RelationLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The joined row holds the target's columns under the source names plus this suffix; for
     * example, the target's file code is read under eafc_file_code_tar.
     */
    private static final String TARGET_SUFFIX = "_tar";

    private Long idSrc;
    /**
     * Typed Object because idOf passes anything that is not a DynamicObject through unchanged, so
     * these fields hold either a base-data primary key or the raw value that was read.
     */
    private Object arcorgSrc;
    private Object bookTypeSrc;
    private Object businessSrc;
    private String fileCodeSrc;
    private String fileSignSrc;
    private String uniqueIdSrc;
    private Long idTar;
    private Object arcorgTar;
    private Object bookTypeTar;
    private Object businessTar;
    private String fileCodeTar;
    private String fileSignTar;
    private String uniqueIdTar;
    private String taskNo;
    private String relationMode;
    private String relationStatus;
    private Long relationConfig;
    private String ruleName;
    private Long operator;
    private String description;

    /**
     * A log of a source document and its target; the target is null for a source that was not related.
     */
    public static RelationLogDTO toDTO(DynamicObject src, DynamicObject tar, String taskNo, String relationMode, RelationStatusEnum status,
                                       Long configId, Long creator, String ruleName) {
        // Each side is filled only when that document is present, so a null src or tar leaves all
        // seven of that side's fields null while the run-level fields are still set.
        RelationLogDTO dto = of(taskNo, relationMode, status, configId, creator, ruleName);
        if (src != null) {
            dto.fillSrc(src::get);
        }
        if (tar != null) {
            dto.fillTar(tar::get);
        }
        return dto;
    }

    /**
     * A log of a joined row: the source's fields under their names, the target's with the suffix _tar.
     */
    public static RelationLogDTO toDTO(Map<String, Object> row, String taskNo, String relationMode, RelationStatusEnum status,
                                       Long configId, Long creator, String ruleName) {
        RelationLogDTO dto = of(taskNo, relationMode, status, configId, creator, ruleName);
        // fillSrc reads the row's plain keys and fillTar the same names with _tar appended, for
        // example id_tar and eafc_arcorg_tar. A key the map lacks gives null, so a row without
        // target columns yields a log with empty target fields instead of failing.
        dto.fillSrc(row::get);
        dto.fillTar(field -> row.get(field + TARGET_SUFFIX));
        return dto;
    }

    /** The source document's fields, read by field name. */
    private void fillSrc(Function<String, Object> field) {
        // The id goes through toLong, so an id whose text is not a whole number throws
        // NumberFormatException and no log object is returned.
        setIdSrc(toLong(field.apply("id")));
        setArcorgSrc(idOf(field.apply("eafc_arcorg")));
        setBookTypeSrc(idOf(field.apply("eafc_book_type")));
        setBusinessSrc(idOf(field.apply("eafc_business")));
        setFileCodeSrc(toStr(field.apply("eafc_file_code")));
        setFileSignSrc(toStr(field.apply("eafc_file_sign")));
        setUniqueIdSrc(toStr(field.apply("eafc_uniqueid")));
    }

    /** The target document's fields, read by field name. */
    private void fillTar(Function<String, Object> field) {
        setIdTar(toLong(field.apply("id")));
        setArcorgTar(idOf(field.apply("eafc_arcorg")));
        setBookTypeTar(idOf(field.apply("eafc_book_type")));
        setBusinessTar(idOf(field.apply("eafc_business")));
        setFileCodeTar(toStr(field.apply("eafc_file_code")));
        setFileSignTar(toStr(field.apply("eafc_file_sign")));
        setUniqueIdTar(toStr(field.apply("eafc_uniqueid")));
    }

    /**
     * Holds the fields both factories share. One status supplies both the stored status code and
     * the description text, so the status must not be null or this throws NullPointerException.
     */
    private static RelationLogDTO of(String taskNo, String relationMode, RelationStatusEnum status, Long configId, Long creator, String ruleName) {
        RelationLogDTO dto = new RelationLogDTO();
        dto.setTaskNo(taskNo);
        dto.setRelationMode(relationMode);
        dto.setRelationStatus(status.getStatus());
        dto.setDescription(status.getDescription());
        dto.setRelationConfig(configId);
        dto.setOperator(creator);
        dto.setRuleName(ruleName);
        return dto;
    }

    /** A base-data value as its id. */
    private static Object idOf(Object value) {
        // A loaded base-data reference becomes its primary key; anything else, null included,
        // passes through unchanged. For example, an eafc_arcorg that is a DynamicObject with
        // primary key 1001 gives 1001, and a plain 1001 from a row map also gives 1001.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long toLong(Object value) {
        // Parses the value's text, so a Long, an Integer and the string "123" all become 123L;
        // text with letters or a decimal point throws NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static String toStr(Object value) {
        // Null stays null here instead of becoming the string "null".
        return value == null ? null : value.toString();
    }

    public Long getIdSrc() {
        return idSrc;
    }

    public void setIdSrc(Long idSrc) {
        this.idSrc = idSrc;
    }

    public Object getArcorgSrc() {
        return arcorgSrc;
    }

    public void setArcorgSrc(Object arcorgSrc) {
        this.arcorgSrc = arcorgSrc;
    }

    public Object getBookTypeSrc() {
        return bookTypeSrc;
    }

    public void setBookTypeSrc(Object bookTypeSrc) {
        this.bookTypeSrc = bookTypeSrc;
    }

    public Object getBusinessSrc() {
        return businessSrc;
    }

    public void setBusinessSrc(Object businessSrc) {
        this.businessSrc = businessSrc;
    }

    public String getFileCodeSrc() {
        return fileCodeSrc;
    }

    public void setFileCodeSrc(String fileCodeSrc) {
        this.fileCodeSrc = fileCodeSrc;
    }

    public String getFileSignSrc() {
        return fileSignSrc;
    }

    public void setFileSignSrc(String fileSignSrc) {
        this.fileSignSrc = fileSignSrc;
    }

    public String getUniqueIdSrc() {
        return uniqueIdSrc;
    }

    public void setUniqueIdSrc(String uniqueIdSrc) {
        this.uniqueIdSrc = uniqueIdSrc;
    }

    public Long getIdTar() {
        return idTar;
    }

    public void setIdTar(Long idTar) {
        this.idTar = idTar;
    }

    public Object getArcorgTar() {
        return arcorgTar;
    }

    public void setArcorgTar(Object arcorgTar) {
        this.arcorgTar = arcorgTar;
    }

    public Object getBookTypeTar() {
        return bookTypeTar;
    }

    public void setBookTypeTar(Object bookTypeTar) {
        this.bookTypeTar = bookTypeTar;
    }

    public Object getBusinessTar() {
        return businessTar;
    }

    public void setBusinessTar(Object businessTar) {
        this.businessTar = businessTar;
    }

    public String getFileCodeTar() {
        return fileCodeTar;
    }

    public void setFileCodeTar(String fileCodeTar) {
        this.fileCodeTar = fileCodeTar;
    }

    public String getFileSignTar() {
        return fileSignTar;
    }

    public void setFileSignTar(String fileSignTar) {
        this.fileSignTar = fileSignTar;
    }

    public String getUniqueIdTar() {
        return uniqueIdTar;
    }

    public void setUniqueIdTar(String uniqueIdTar) {
        this.uniqueIdTar = uniqueIdTar;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getRelationMode() {
        return relationMode;
    }

    public void setRelationMode(String relationMode) {
        this.relationMode = relationMode;
    }

    public String getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(String relationStatus) {
        this.relationStatus = relationStatus;
    }

    public Long getRelationConfig() {
        return relationConfig;
    }

    public void setRelationConfig(Long relationConfig) {
        this.relationConfig = relationConfig;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
