/*
 * Builds an entry grid whose columns are created at runtime, one per key in the Base64-serialized
 * "columns" custom parameter, and fills it from the table the parent page cached under
 * "entryData". The platform events each rebuild the key list and add one piece.
 * loadCustomControlMetas supplies the column layout and getEntityType registers a text property
 * per key on a cloned entity type. createNewData builds the rows, onGetControl hands out a
 * TextEdit for each key, beforeBindData adds runtime column controls to the grid and afterBindData
 * disables every dynamic cell. The key "businesstype" is handled as the category column in the
 * layout and the row data.
 */
package kd.eafc.collect.formplugin.datastatistics;

import com.google.common.collect.Table;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.eafc.common.constant.collect.EafcCollectConstant;

import org.apache.commons.collections.CollectionUtils;

/**
 * 档案数据统计-子页面
 */
public class EafcArchivedEntryPlugin extends AbstractFormPlugin {
    public static final String COLUMNS = "columns";
    /**
     * Entity number whose runtime metadata is loaded and attached to every generated text field.
     */
    public static final String EAFC_ALLDATA_PAGE = "eafc_alldata_page";

    /**
     * Returns a layout item with id entryentity and only the "columns" part of the generated entry
     * control, one column per key.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 根据传入的期间动态创建分录列，存入metas返回平台进行界面布局
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        // 获取实体元数据
        EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(EAFC_ALLDATA_PAGE, MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = createEntryAp(periodList, entityMetadata);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Registers the dynamic properties on a clone, leaving the original entity type unchanged; a
     * failed clone is rethrown wrapped in KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage())); // $NON-NLS-1$
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Builds the whole data entity here instead of on the default one. It creates one entry row
     * per cached row key except "HD" and "FP".
     */
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pageId = showParameter.getParentFormId();
        if (pageId == null) {
            return;
        }
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        IPageCache parentCache = this.getView().getView(pageId).getPageCache();
        String dataStr = parentCache.get("entryData");
        if (StringUtils.isEmpty(dataStr)) {
            return;
        }
        Table<String, String, String> entryData = SerializationUtils.deSerializeFromBase64(dataStr);
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        // The collection is fetched first because genEntryEntity takes the row type from it;
        // genEntryEntity does not add the row itself, so the add below is needed.
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // 根据缓存的数据填充返回的entityEntryData
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        for (String rowKey : entryData.rowKeySet()) {
            if (rowKey.equals("HD") || rowKey.equals("FP")) {
                continue;
            }
            DynamicObject newRow = genEntryEntity(entryData, periodList, rowKey, businessNumMap, rows);
            rows.add(newRow);
        }
        e.setDataEntity(dataEntity);
    }

    /**
     * Only keys in the column list get a created TextEdit; other controls are left to the
     * platform. "businesstype" is handled the same way when it is in the list.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pageId = showParameter.getParentFormId();
        if (pageId == null) {
            return;
        }
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        if (periodList.contains(key)) {
            createGetControlByType(e, key);
        }
    }

    /**
     * Rebuilds the same EntryAp as loadCustomControlMetas and adds its runtime child controls to
     * the grid's item list, each bound to this view, so the grid holds a control for every dynamic
     * column.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 取出所有动态显示的列，获取对应的实体
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        // 获取实体元数据
        EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(EAFC_ALLDATA_PAGE, MetaCategory.Entity), MetaCategory.Entity);
        EntryAp dynamicEntryAp = createEntryAp(periodList, entityMetadata);
        // 获取分录控件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // 创建控件的集合
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Disables every dynamic column cell in each existing row; an empty entry returns early.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryColl)) {
            return;
        }
        for (int index = 0; index < entryColl.size(); index++) {
            for (String field : periodList) {
                this.getView().setEnable(false, index, field);
            }
        }
    }

    // 为动态列创建文本控件
    private void createGetControlByType(OnGetControlArgs e, String key) {
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setEntryKey("entryentity");
        textEdit.setView(getView());
        textEdit.setFieldKey(key.toLowerCase());
        textEdit.setModel(getView().getModel());
        e.setControl(textEdit);
    }

    /**
     * Each key becomes a column with the key as id, key and caption. "businesstype" instead gets a
     * localized caption and a grey background. All columns are text fields and do not raise field
     * update events.
     */
    private EntryAp createEntryAp(List<String> periodList, EntityMetadata entityMetadata) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        for (String period : periodList) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(period);
            fieldAp.setKey(period);
            if ("businesstype".equals(period)) {
                fieldAp.setName(new LocaleString(ResManager.loadKDString("适用分类", "EafcArchivedEntryPlugin_0", "eafc-collect", new Object[]{})));
                fieldAp.setBackColor("#f5f5f5");
            } else {
                fieldAp.setName(new LocaleString(period));
            }
            fieldAp.setFireUpdEvt(false);
            // 用于控制字段类型，此处全部为文本类型
            createFieldByType(fieldAp, period, entityMetadata);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * The layout field allows null, has max length 50 and carries the loaded entity metadata; its
     * id and key equal the column key, matching the property name registered in
     * createPropertiesByType.
     */
    private void createFieldByType(EntryFieldAp fieldAp, String key, EntityMetadata entityMetadata) {
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        field.setEnableNull(true);
        field.setLockedEmptyTip(new LocaleString(""));
        field.setMaxLength(50);
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(new Features());

        fieldAp.setField(field);
    }

    // 将动态属性注册到分录实体中
    private void registDynamicProps(MainEntityType newMainType) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pageId = showParameter.getParentFormId();
        if (pageId == null) {
            return;
        }
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        if (periods.isEmpty()) {
            return;
        }
        List<String> periodList = SerializationUtils.deSerializeFromBase64(periods);
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        for (String period : periodList) {
            createPropertiesByType(period, entryType);
        }
    }

    /**
     * For the "businesstype" column it stores the mapped category name. Every other column takes
     * the cached cell for this row and column, or the localized "待采集" text when the table has
     * none.
     */
    private DynamicObject genEntryEntity(Table<String, String, String> baseBillData, List<String> monthsBetween, String rowKey, Map<String, String> businessNumMap, DynamicObjectCollection rows) {
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        //将key转换为适用分类
        for (String periodKey : monthsBetween) {
            if ("businesstype".equals(periodKey)) {
                newRow.set("businesstype", businessNumMap.get(rowKey));
                continue;
            }
            String value = baseBillData.get(rowKey, periodKey) == null ? ResManager.loadKDString("待采集", "EafcArchivedEntryPlugin_1", "eafc-collect", new Object[]{})
                    : baseBillData.get(rowKey, periodKey);
            newRow.set(periodKey, value);
        }
        return newRow;
    }

    /**
     * Each key becomes a text property on the entry type, so newRow.set(periodKey, ...) in
     * genEntryEntity has a property to write. It has an empty default, max length 100 and dbIgnore
     * set.
     */
    private void createPropertiesByType(String period, EntryType entryType) {
        // 创建属性
        TextProp textProp = new TextProp();
        textProp.setName(period);
        textProp.setDisplayName(new LocaleString(period));
        textProp.setDefaultValue("");
        textProp.setDbIgnore(true);
        textProp.setAlias(null);
        textProp.setMaxLenth(100);
        textProp.setEnableNull(true);
        textProp.setFeatures(new Features().getValue());
        // 将属性注册到实体中
        entryType.registerSimpleProperty(textProp);
    }
}
