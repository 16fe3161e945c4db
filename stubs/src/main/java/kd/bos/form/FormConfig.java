// Stand-in of the host platform's form configuration: the entity the form shows and, for a report, its model type.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;
    private String modelType;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
