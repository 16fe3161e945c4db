// Stand-in of the host platform's form metadata cache: a form's configuration from its stand-in layout.
package kd.bos.form;

import standin.Layout;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Layout layout = Layout.of(formId);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(layout == null ? formId : layout.entity);
        // only a report layout says what kind of form it is
        config.setModelType(layout != null && "report".equals(layout.kind) ? "ReportFormModel" : null);
        return config;
    }
}
