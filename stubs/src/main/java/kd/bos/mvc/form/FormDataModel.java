// Stand-in of the host platform's FormDataModel: the model the stand-in view gives its plug-ins.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityName, Map<String, List<String>> entries) {
        super(entityName, entries);
    }
}
