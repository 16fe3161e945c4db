// Stand-in of the host platform's field control: keeps its caption and the entry it belongs to.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private String entryKey;
    private String fieldKey;
    private IDataModel model;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The data-model property the field edits (the view's property of its field key). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return view == null ? null : view.getModel().getProperty(getFieldKey());
    }
}
