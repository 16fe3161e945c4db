/*
 * Drives an edit dialog whose visible fields depend on the "type" custom parameter. On new data it
 * sets the heading label from the type's name and hides every panel control not mapped for that
 * type. It then copies the organisation and book type parameters into the model and, when an
 * archiveId is given, fills the mapped fields from the stored record. The save button gathers the
 * mapped model values into a JSON object keyed by stored column name and passes it to
 * ArchiveOperateService.save. The returned id is kept in the page cache, so later saves in the
 * same page reuse it.
 */
package kd.eafc.collect.collect;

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

public class ArchiveInfoEditFormPlugin extends AbstractFormPlugin{

    /**
     * Key of the save button, the only control given a click listener here.
     */
    private static final String  SAVE_BUTTON = "eafc_save_buttonap";
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(SAVE_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String archiveInfoType = getArchiveInfoType();
        initLabelText(archiveInfoType);
        initModelValue(archiveInfoType);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if(SAVE_BUTTON.equals(source.getKey())){
            saveBusinessObject();
        }
    }

    private String getArchiveInfoType(){
        return (String)this.getView().getFormShowParameter().getCustomParam("type");
    }

    private void initLabelText(String type){
        Label label = (Label)this.getView().getControl("eafc_labelap");
        label.setText(EafcCollectConstant.getNameMap().get(type));
    }

    private void initModelValue(String type){
        // Keys are stored column names and values are the form field keys. The same map drives
        // hiding, loading and saving.
        Map<String,String> fieldMap  = ArchiveCommonField.getArchiveField(type);
        if(fieldMap==null || fieldMap.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("未找到类型对应的属性", "ArchiveInfoEditFormPlugin_0", "eafc-collect"));
            return;
        }
        Container container = this.getView().getControl("eafc_flexpanelap");
        List<String> itemKeyList = container.getItems().stream().map(Control::getKey).collect(Collectors.toList());
        // What remains is the panel controls not mapped for this type. Example: panel keys a, b, c
        // with mapped value b leave a and c, which are hidden.
        itemKeyList.removeAll(fieldMap.values());
        for(String key: itemKeyList){
            this.getView().setVisible(Boolean.FALSE,key);
        }

        // Set before the archiveId check so that new records get these values too.
        this.getModel().setValue("eafc_arcorg",this.getView().getFormShowParameter().getCustomParam("eafc_arcorg"));
        this.getModel().setValue("eafc_org",this.getView().getFormShowParameter().getCustomParam("eafc_org"));
        this.getModel().setValue("eafc_book_type",this.getView().getFormShowParameter().getCustomParam("eafc_book_type"));

        // Without an archiveId the dialog stays a new record with only the values above.
        Long archiveId = (Long)this.getView().getFormShowParameter().getCustomParam("archiveId");
        if(null==archiveId){
            return;
        }
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        DynamicObject dynamicObject= archiveSaveService.getArchiveInfoById(type, archiveId);
        if(dynamicObject==null){
            this.getView().showErrorNotification(ResManager.loadKDString("查询单据错误", "ArchiveInfoEditFormPlugin_1", "eafc-collect"));
            return;
        }
        fieldMap.forEach((columnName,showName)->{
            try{
                if("eafc_year".equals(columnName)){
                    // The year is stored as text and parsed with the pattern "yyyy" into a date
                    // for the form field.
                    this.getModel().setValue(showName, DateUtils.stringToDate(dynamicObject.getString(columnName), "yyyy"));
                }else{
                    this.getModel().setValue(showName, dynamicObject.get(columnName));
                }
            }catch (ORMDesignException e){
                // field not on the header: read it from the first entry row
                this.getModel().setValue(showName,
                        dynamicObject.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(type)).get(0).get(columnName));
            }
        });

    }

    private void saveBusinessObject(){
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long collectInfoId = (Long)customParams.get("collectInfoId");
        Long fileInfoId = (Long)customParams.get("fileInfoId");
        // A cached id wins over the opening parameter, so a second click updates the record the
        // first click saved. If the cache is empty or "0", the parameter is used.
        Long archiveId = Optional.ofNullable(transferStr2Long(this.getPageCache().get("archiveId"))).orElseGet(()-> (Long) customParams.get("archiveId"));
        String archiveInfoType = getArchiveInfoType();
        Map<String,String> fieldMap  = ArchiveCommonField.getArchiveField(archiveInfoType);
        if(fieldMap==null || fieldMap.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("未找到类型对应的属性", "ArchiveInfoEditFormPlugin_0", "eafc-collect"));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        fieldMap.forEach((columnName,showName)->{
           // Reverses the load mapping: each form field value is stored under its column name.
           jsonObject.put(columnName,this.getModel().getValue(showName));
        });
        DynamicObject archiveObj = archiveSaveService.save(archiveId,collectInfoId,fileInfoId,jsonObject,this);
        if(archiveObj!=null && archiveObj.getLong("id")!=0){
            // The id is kept as text; transferStr2Long turns it back into a number on the next
            // save.
            this.getPageCache().put("archiveId",archiveObj.getString("id"));
        }
        // Runs after every save attempt, whether or not an id came back.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 字符串转成整形，空串、"0"或非数字时返回null
     */
    private Long transferStr2Long(String str){
        try {
            if(!StringUtil.isNotEmpty(str) || StringUtil.equals("0",str)){
                return null;
            }
            // Text beyond the range of long also throws NumberFormatException, so it yields null
            // as well.
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }

    }
}
