/*
 * Form plugin for viewing and saving one custom business archive record, whose kind comes from the
 * "type" show parameter. After new data is created, it sets the title label, hides every panel
 * field not mapped for that type, and copies org and book type parameters into the model. When an
 * "archiveId" parameter is present, it also loads that record and fills the mapped fields.
 * Clicking save gathers the mapped fields into a JSON keyed by column name and passes it to
 * ArchiveOperateService.save. It then caches the returned id in the page cache, so later saves on
 * the same page send that id instead of the show parameter's.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.common.constant.ArchiveCommonField;
import kd.eafc.collect.service.ArchiveOperateService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 自定义业务信息编辑插件
 */
public class CustomBusinessInfoEditFormPlugin extends AbstractFormPlugin {
    /**
     * Key of the save button, registered in registerListener and matched again in click.
     */
    private static final String SAVE_BUTTON = "eafc_save_buttonap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{SAVE_BUTTON});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The type is read once here and shared by the label and model setup.
        String archiveInfoType = this.getArchiveInfoType();
        this.initLabelText(archiveInfoType);
        this.initModelValue(archiveInfoType);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // 判断触发操作是否是保存
        if (SAVE_BUTTON.equals(source.getKey())) {
            saveBusinessObject();
        }
    }

    /**
     * 获取到归档类别信息
     */
    private String getArchiveInfoType() {
        // The cast requires the "type" custom parameter to be a String.
        return (String) this.getView().getFormShowParameter().getCustomParam("type");
    }

    /**
     * 设置编辑页面标题
     */
    private void initLabelText(String type) {
        Label label = (Label) this.getView().getControl("eafc_labelap");
        // The title comes from the name map keyed by type; a type missing from that map gives a
        // null text.
        label.setText(EafcCollectConstant.getNameMap().get(type));
    }

    /**
     * 初始化模型数据
     */
    private void initModelValue(String type) {
        // 获取归档信息及对应的页面name
        Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(type);
        // fieldMap maps a stored column name to the key of the form field that shows it.
        if (fieldMap == null || fieldMap.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到类型对应的属性", "CustomBusinessInfoEditFormPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        // 隐藏不属于该类型的字段
        Container container = (Container) this.getView().getControl("eafc_flexpanelap");
        // Collects the keys of every control in the panel, then removes the mapped field keys,
        // leaving only those to hide; e.g. panel keys a, b, c with mapped keys a and c hide only
        // b.
        List<String> itemKeyList = container.getItems().stream().map(Control::getKey).collect(Collectors.toList());
        itemKeyList.removeAll(fieldMap.values());
        for (String key : itemKeyList) {
            this.getView().setVisible(Boolean.FALSE, new String[] {key});
        }
        // 带入字段值
        this.getModel().setValue("eafc_arcorg", this.getView().getFormShowParameter().getCustomParam("eafc_arcorg"));
        this.getModel().setValue("eafc_org", this.getView().getFormShowParameter().getCustomParam("eafc_org"));
        this.getModel().setValue("eafc_book_type", this.getView().getFormShowParameter().getCustomParam("eafc_book_type"));
        // 获取归档信息id
        Long archiveId = (Long) this.getView().getFormShowParameter().getCustomParam("archiveId");
        // Without an archiveId the form is a new record and the mapped fields stay empty.
        if (null == archiveId) {
            return;
        }
        // 查询关联的信息数据
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        DynamicObject dynamicObject = archiveSaveService.getArchiveInfoById(type, archiveId);
        if (dynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询单据错误", "CustomBusinessInfoEditFormPlugin_1", "eafc-collect", new Object[0]));
            return;
        }
        // Each mapped column is read from the loaded record and written to its form field.
        fieldMap.forEach((columnName, showName) -> {
            try {
                // The year is read as a string and parsed with pattern "yyyy" into a date before
                // it is set.
                if ("eafc_year".equals(columnName)) {
                    this.getModel().setValue(showName, DateUtils.stringToDate(dynamicObject.getString(columnName), "yyyy"));
                } else {
                    this.getModel().setValue(showName, dynamicObject.get(columnName));
                }
            } catch (ORMDesignException e) {
                // When reading the column from the record header throws ORMDesignException, the
                // value is taken from the first row of the entry collection named for this type in
                // getEntityItemMap.
                this.getModel().setValue(showName, dynamicObject.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(type)).get(0).get(columnName));
            }
        });
    }

    /**
     * 保存业务对象
     */
    private void saveBusinessObject() {
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long collectInfoId = (Long) customParams.get("collectInfoId");
        Long fileInfoId = (Long) customParams.get("fileInfoId");
        // 如果是新增操作是null，否则是修改的归档信息id值
        Long archiveId = Optional.ofNullable(this.transferStr2Long(this.getPageCache().get("archiveId"))).orElseGet(() -> (Long) customParams.get("archiveId"));
        String archiveInfoType = this.getArchiveInfoType();
        Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(archiveInfoType);
        if (fieldMap == null || fieldMap.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到类型对应的属性", "CustomBusinessInfoEditFormPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // Builds the reverse of initModelValue: column name to the current value of its form
        // field.
        fieldMap.forEach((columnName, showName) -> {
            jsonObject.put(columnName, this.getModel().getValue(showName));
        });
        DynamicObject archiveObj = archiveSaveService.save(archiveId, collectInfoId, fileInfoId, jsonObject, this);
        // The id is cached as a string only when save returns a record with a non-zero id.
        if (archiveObj != null && archiveObj.getLong("id") != 0) {
            this.getPageCache().put("archiveId", archiveObj.getString("id"));
        }
        // Sends the pending actions to the parent view.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private Long transferStr2Long(String str) {
        try {
            // Returns null when the text fails StringUtil.isNotEmpty, equals "0" or is not a valid
            // long; e.g. "123" gives 123L and "abc" gives null.
            if (!StringUtil.isNotEmpty(str) || StringUtil.equals("0", str)) {
                return null;
            }
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
