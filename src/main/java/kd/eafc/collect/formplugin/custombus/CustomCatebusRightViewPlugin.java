/*
 * Hosts the right-hand detail form for a custom business archive: it fills the form from launch
 * parameters and, for an existing archive, copies its stored fields into the form model. On save
 * it resolves the bill node focused in the parent view's tree, gathers that node's child file rows
 * and the collection record, and hands them with the form values to CustomBusinessServiceImpl. The
 * page cache key "archiveId" carries the archive id from loading to saving and is refreshed after
 * a successful save. The bill node's tree record is then stamped with the new archive id, and the
 * parent view is refreshed.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.constant.ArchiveCommonField;
import kd.eafc.collect.service.ArchiveOperateService;
import kd.eafc.collect.service.impl.CustomBusinessServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.PageUtils;

/**
 * 自定义业务类型：采集文件信息右侧插件
 */
public class CustomCatebusRightViewPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(CustomCatebusRightViewPlugin.class);
    /**
     * Key of the save toolbar control; registerListener subscribes to it and click matches the
     * event source against it.
     */
    private static final String SAVE_BUTTON = "eafc_save_buttonap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 系统默认赋值
        initLabelText();
        // 实体层赋值
        initModelValue();
        // 是否自动赋值
        String autoCustomBill = ConfigHelper.getValue("auto_custom_bill");
        // The bill number and name are filled only when the config value equals "true", ignoring
        // case; any other value, including null, leaves both fields for the user.
        if ("true".equalsIgnoreCase(autoCustomBill)) {
            // 赋值单据编号
            initBillNo();
            // 赋值单据名称
            initBillName();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(SAVE_BUTTON);
    }

    /**
     * Copies org, archive org and book type ids from the launch parameters, resolves the general
     * org from the archive org id, then loads the archive identified by archiveId within the
     * businessNum entity.
     */
    private void initModelValue() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        showParameter.getCustomParams();
        String businessNum = (String) showParameter.getCustomParam("businessNum");

        Long eafcOrgId = PageUtils.getParamLongVal(showParameter, "eafc_org");
        Long arcOrgId = PageUtils.getParamLongVal(showParameter, "eafc_arcorg");
        Long bookTypeId = PageUtils.getParamLongVal(showParameter, "eafc_book_type");
        Long archiveId = PageUtils.getParamLongVal(showParameter, "archiveId");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrgById(arcOrgId);
        this.getModel().setValue("eafc_general_org", generalOrg);
        this.getModel().setValue("eafc_arcorg", arcOrgId);
        this.getModel().setValue("eafc_org", eafcOrgId);
        this.getModel().setValue("eafc_book_type", bookTypeId);

        // A zero archiveId means a new archive: no fields are copied and nothing is cached, so the
        // later save runs its duplicate-number check without excluding any id.
        if (archiveId == 0L) {
            return;
        }
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        DynamicObject archiveInfo = archiveSaveService.getArchiveInfoById(businessNum, archiveId);
        if (archiveInfo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询单据错误", "CustomCatebusRightViewPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        DynamicObjectType entityDyType = archiveInfo.getDynamicObjectType();
        DynamicObjectType viewDyType = this.getModel().getDataEntityType();
        Map<String, String> fieldMap = ArchiveCommonField.getCusBusFiledMap(viewDyType, entityDyType);
        // The map pairs entity column names with form field names; eafc_year is read as a string
        // and parsed with pattern "yyyy" into a date for the form, while other columns are copied
        // unchanged.
        fieldMap.forEach((columnName, showName) -> {
            if ("eafc_year".equals(columnName)) {
                this.getModel().setValue(showName, DateUtils.stringToDate(archiveInfo.getString(columnName), "yyyy"));
            } else {
                this.getModel().setValue(showName, archiveInfo.get(columnName));
            }
        });

        // saveBusinessObject reads this id back, passes it to the save service and excludes it
        // from the duplicate bill number query.
        this.getPageCache().put("archiveId", archiveId + "");

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (SAVE_BUTTON.equals(source.getKey())) {
            saveBusinessObject();
        }
    }

    private void initLabelText() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String businessNum = (String) showParameter.getCustomParam("businessNum");
        Label label = this.getView().getControl("eafc_labelap");
        // The text is whatever display name the constant map holds for businessNum; a number
        // missing from the map sets the text to null.
        label.setText(EafcCollectConstant.getNameMap().get(businessNum));
    }


    /**
     * Validates the focused tree node, collects its child files and the collection record, builds
     * one JSON parameter object from them and the form values, rejects a duplicate bill number,
     * saves, then links the tree record to the saved bill.
     */
    private void saveBusinessObject() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String archiveIdStr = this.getPageCache().get("archiveId");
        String businessNum = (String) showParameter.getCustomParam("businessNum");
        String entityId = EafcCollectConstant.getEntityMapByBusNum(businessNum);
        // The parent view caches the whole tree as JSON under root_node_key; it is rebuilt here so
        // the focused node's type and data can be read.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("root_node_key"), TreeNode.class);
        TreeNode currentNode = this.getFocusNode(rootNode);
        Object currentNodeData = currentNode.getData();

        CategoryManagerHelper helper = new CategoryManagerHelper(0L, 0L);
        CategoryScheme categoryScheme = helper.defaultScheme();
        if (!"bill".equals(currentNode.getType())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中单据节点进行保存", "CustomCatebusRightViewPlugin_1", "eafc-collect", new Object[0]));
            return;
        }
        Object fileId = null;
        // Node data is either a map holding the record key under pkValue or the key itself as a
        // Long; any other shape leaves fileId null and stops the save below.
        if (currentNodeData instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) currentNode.getData();
            if (dataMap != null && !dataMap.isEmpty()) {
                // 获取文件id
                fileId = dataMap.get("pkValue");
            }
        } else if (currentNodeData instanceof Long) {
            fileId = currentNode.getData();
        }
        // A null id or the text "0" means the node has no stored tree record.
        if (fileId == null || "0".equals(fileId.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到文件的id", "CustomCatebusRightViewPlugin_2", "eafc-collect", new Object[0]));
            return;
        }
        // 查询所有的相关文件
        QFilter parentIdFilter = new QFilter("eafc_parentid", "=", fileId.toString());
        // Child rows of the bill node in eafc_collect_tree are its attached files.
        DynamicObjectCollection fileObjs = QueryServiceHelper.query("eafc_collect_tree", "eafc_archive_type,eafc_file_suffix,eafc_file_name,"
                + "eafc_file_url,createtime,modifytime,eafc_file_hash,eafc_file_size", parentIdFilter.toArray());

        JSONArray fileParamArray = new JSONArray();
        if (fileObjs != null && !fileObjs.isEmpty()) {
            for (DynamicObject fileObj : fileObjs) {
                if (fileObj == null) {
                    continue;
                }
                JSONObject fileParam = new JSONObject();
                String archiveType = fileObj.getString("eafc_archive_type");
                // Only archive types "1" and "3" are passed on, as file types "1" and "2"; rows
                // with any other type are skipped.
                if ("1".equals(archiveType)) {
                    fileParam.put("eafc_filetype", "1");
                } else if ("3".equals(archiveType)) {
                    fileParam.put("eafc_filetype", "2");
                } else {
                    continue;
                }
                fileParam.put("eafc_file_suffix", fileObj.getString("eafc_file_suffix"));
                fileParam.put("eafc_file_name", fileObj.getString("eafc_file_name"));
                fileParam.put("eafc_file_url", fileObj.getString("eafc_file_url"));
                fileParam.put("createtime", fileObj.getDate("createtime"));
                fileParam.put("modifytime", fileObj.getDate("modifytime"));
                fileParam.put("eafc_file_hash", fileObj.getString("eafc_file_hash"));
                fileParam.put("eafc_file_size", fileObj.getBigDecimal("eafc_file_size"));
                fileParamArray.add(fileParam);
            }
        }
        //  查询文件信息


        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(fileId.toString()), "eafc_collect_tree");
        // 保存电子档案信息和关联文件
        JSONObject saveParam = new JSONObject();
        // Each failing path inside getCollectInfo shows its own tip before returning null.
        DynamicObject collectInfo = this.getCollectInfo();
        if (collectInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到采集信息", "CustomCatebusRightViewPlugin_3", "eafc-collect", new Object[0]));
            return;
        }
        // A null archive id string is passed when the form was opened without an existing archive.
        saveParam.put("CustomBusiness_archvieIdStr", archiveIdStr);
        saveParam.put("relatedFileArray", fileParamArray);
        saveParam.put("eafc_batch_no", collectInfo.getString("eafc_batch_no"));
        saveParam.put("eafc_entity_status", collectInfo.getString("eafc_store_form"));
        if (collectInfo.getDynamicObject("eafc_org") != null) {
            saveParam.put("org", collectInfo.getDynamicObject("eafc_org"));
        }
        DynamicObjectType entityDyType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectType viewDyType = this.getModel().getDataEntityType();

        // Built from the target entity and this form exactly as in initModelValue, so the same
        // column and field pairs carry values back.
        Map<String, String> fieldMap = ArchiveCommonField.getCusBusFiledMap(viewDyType, entityDyType);
        // 获取eafc_year 转为date类型
        fieldMap.forEach((columnName, showName) -> {
            if ("eafc_year".equals(columnName)) {
                Object year = this.getModel().getValue(showName);
                // The year field may hold a Date or a string; a string is parsed with pattern
                // "yyyy" so the parameter always gets a date.
                saveParam.put(columnName, year instanceof Date ? year : DateUtils.stringToDate((String) year, "yyyy"));
            } else {
                saveParam.put(columnName, this.getModel().getValue(showName));
            }
        });
        String billNo = (String) this.getModel().getValue("eafc_billno");
        // An empty or null number skips the check. Otherwise, any other record of the entity with
        // the same number blocks the save.
        if (billNo != null && !billNo.isEmpty()) {
            QFilter qFilter = new QFilter("eafc_billno", "=", billNo);
            // When editing, the archive's own id is excluded so keeping its current number does
            // not count as a duplicate.
            if (archiveIdStr != null && !archiveIdStr.isEmpty()) {
                qFilter = qFilter.and(new QFilter("id", "!=", Long.valueOf(archiveIdStr)));
            }
            DynamicObjectCollection sameBillNoRows = QueryServiceHelper.query(entityId, "id", new QFilter[]{qFilter});
            if (sameBillNoRows != null && !sameBillNoRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("存在相同单据编号的文件，请重新设置单据编号！", "CustomCatebusRightViewPlugin_7", "eafc-collect", new Object[0]));
                return;
            }
        }
        // 保存
        CustomBusinessServiceImpl customBusService = new CustomBusinessServiceImpl(businessNum);
        DynamicObject[] billObjs = customBusService.saveBillInfo(categoryScheme, fieldMap, saveParam, this);
        if (billObjs == null || billObjs.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "CustomCatebusRightViewPlugin_4", "eafc-collect", new Object[0]));
            return;
        }
        // Only the first returned bill's id is kept, so a later save from this form passes that id
        // on.
        this.getView().getPageCache().put("archiveId", billObjs[0].getString("id"));
        // 更新文件信息
        fileInfo.set("eafc_modifydate", new Date());
        // Stamps the tree record with the modify time and the saved bill's id, linking the file
        // node to the archive.
        fileInfo.set("eafc_file_detail_id_tag", billObjs[0].get("id"));
        SaveServiceHelper.save(new DynamicObject[]{fileInfo});

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CustomCatebusRightViewPlugin_5", "eafc-collect", new Object[0]));
        // Sends the pending actions to the parent view so its tree and list show the saved state.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Reads the focused node id from the parent view's tree control and searches the rebuilt tree
     * for the node with that id.
     */
    private TreeNode getFocusNode(TreeNode rootNode) {
        // 获取树节点上取数据
        TreeView tree = this.getView().getParentView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        // 获取选中的节点
        String focusNodeId = treeState.getFocusNodeId();
        return rootNode.getTreeNode(focusNodeId, 5);
    }

    private DynamicObject getCollectInfo() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // collectInfoPk comes from the launch parameters; its text form must parse as a long.
        Object collectInfoPk = showParameter.getCustomParam("collectInfoPk");
        if (collectInfoPk == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有传入采集信息的主键", "CustomCatebusRightViewPlugin_6", "eafc-collect", new Object[0]));
            return null;
        }
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()), "eafc_archive_info");
        if (collectInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到采集信息", "CustomCatebusRightViewPlugin_3", "eafc-collect", new Object[0]));
            return null;
        }
        return collectInfo;
    }

    /**
     * 自动赋值单据名称
     * 文件名称.文件类型 去除最后一个"."后面的文件类型
     */
    private void initBillName() {
        // Any failure is logged and swallowed so that creating the form is never blocked by the
        // bill name.
        try {

            // 查询树信息
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object fileInfoId = showParameter.getCustomParam("fileInfoId");
            if (fileInfoId == null) {
                return;
            }
            DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(fileInfoId.toString()), "eafc_collect_tree", "eafc_file_name");
            if (fileInfo == null) {
                return;
            }
            String nodeName = fileInfo.getString("eafc_file_name");
            if (nodeName == null || nodeName.isEmpty()) {
                return;
            }
            int lastDotIndex = nodeName.lastIndexOf(".");
            // Strips only the last extension: "report.v2.pdf" gives "report.v2", while
            // ".gitignore" (dot at index 0) and "readme" (no dot) stay unchanged.
            if (lastDotIndex > 0) {
                nodeName = nodeName.substring(0, lastDotIndex);
            }
            this.getModel().setValue("eafc_billname", nodeName);

        } catch (Exception ex) {
            LOGGER.error("自动赋值单据名称失败", ex);
        }
    }

    private void initBillNo() {
        Object existBillNo = this.getModel().getValue("eafc_billno");
        // An existing non-empty number, such as one copied from a loaded archive, is never
        // overwritten.
        if (existBillNo != null && !existBillNo.toString().isEmpty()) {
            return;
        }
        // The hyphens are removed from the random UUID's text, leaving 32 hex characters, and the
        // first 20 are kept, for example "3f2a9c1e7b4d4e0f8a6b" from a UUID beginning
        // "3f2a9c1e-7b4d-4e0f-8a6b-".
        String billNo = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        this.getModel().setValue("eafc_billno", billNo);

    }
}
