/*
 * Dialog plugin that, on opening, counts the volumes or bills passed in by the parent form and
 * lists the archive-list entries they belong to. afterCreateNewData reads the ids from the custom
 * parameters, and loadPage resolves them to distinct archive-list ids and fills two labels.
 * buildEntry then writes one entry row per archive list, and confirming returns "yes" to the
 * parent.
 */
package kd.eafc.collect.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReverseDialogFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // String.valueOf turns a missing type into "null", so any value other than "eafc_volume"
        // is treated as bills.
        String showType = String.valueOf(customParams.get("type"));
        Object[] ids;
        if ("eafc_volume".equals(showType)) {
            Object o = customParams.get("volumeIds");
            // The id list is rebuilt by parsing the parameter's string form as a JSON array.
            JSONArray volumeIdArray = JSONArray.parseArray(o.toString());
            ids = volumeIdArray.toArray();
        } else {
            Object o = customParams.get("billIds");
            JSONArray billIdArray = JSONArray.parseArray(o.toString());
            ids = billIdArray.toArray();
        }
        loadPage(ids, showType);
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the btnok operation answers the parent, with "yes", before the dialog closes; other
        // operations leave it open.
        if ("btnok".equals(e.getOperateKey())) {
            getView().returnDataToParent("yes");
            this.getView().close();
        }
    }

    /**
     * 加载顶部文本域参数
     *
     * @param pkArray
     * @param showType
     */
    private void loadPage(Object[] pkArray, String showType) {
        // With no ids nothing is loaded and the labels keep their default text.
        if (pkArray == null || pkArray.length == 0) {
            return;
        }
        Label label = this.getView().getControl("fpy_labelap");
        Label label1 = this.getView().getControl("fpy_labelap1");
        if ("eafc_volume".equals(showType)) {
            QFilter deleteQfilter = new QFilter("eafc_volumeid", "in", pkArray);
            DynamicObject[] voluminformationEntry = BusinessDataServiceHelper.load("eafc_archived_volume",
                    "eafc_archivedlistid", deleteQfilter.toArray());
            // Collecting into a set drops duplicates, so label1 counts distinct archive lists:
            // three volumes filed under two lists show 3 and 2.
            Set<Long> eafcArchivedlistid = Arrays.stream(voluminformationEntry).
                    map(item -> (item.getLong("eafc_archivedlistid"))).collect(Collectors.toSet());
            label.setText(String.valueOf(pkArray.length));
            label1.setText(String.valueOf(eafcArchivedlistid.size()));
            buildEntry(eafcArchivedlistid.toArray());
        } else {
            // Same lookup for bills, through eafc_archived_file keyed by eafc_billid.
            QFilter deleteQfilter = new QFilter("eafc_billid", "in", pkArray);
            DynamicObject[] voluminformationEntry = BusinessDataServiceHelper.load("eafc_archived_file",
                    "eafc_archivedlistid", deleteQfilter.toArray());
            Set<Long> eafcArchivedlistid = Arrays.stream(voluminformationEntry).
                    map(item -> (item.getLong("eafc_archivedlistid"))).collect(Collectors.toSet());
            label.setText(String.valueOf(pkArray.length));
            label1.setText(String.valueOf(eafcArchivedlistid.size()));
            buildEntry(eafcArchivedlistid.toArray());
        }
    }

    /**
     * 加载案卷内容信息分录
     */
    private void buildEntry(Object[] pkArray) {
        // Rows are loaded from fpy_archived_list by the distinct ids, reading only the archive
        // number and file sign fields.
        QFilter qFilter = new QFilter("id", "in", pkArray);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpy_archived_list",
                "eafc_file_sign,eafc_archivenum", qFilter.toArray());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("eafc_archive_num");
        setter.addField("eafc_name");
        // Values in each row must follow the addField order: archive number first, then file sign
        // into eafc_name.
        for (DynamicObject dynamicObject : dynamicObjects) {
            setter.addRow(new Object[]{dynamicObject.get("eafc_archivenum"),
                    dynamicObject.get("eafc_file_sign")});
        }
        // All rows are appended in one batch to fpy_entryentity.
        model.batchCreateNewEntryRow("fpy_entryentity", setter);
    }
}
