// Stand-in of the host platform's compare types of a filter row; the stand-in's ids are the QFilter operators.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
