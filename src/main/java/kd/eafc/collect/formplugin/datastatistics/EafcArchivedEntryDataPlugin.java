/*
 * Fills a child page's fixed entry grid from data the parent page cached. The column keys arrive
 * as a Base64-serialized list in the "columns" custom parameter. The parent's page cache holds,
 * under "entryData", a serialized table of row key by column key to text. afterCreateNewData adds
 * one row per row key that is not skipped. afterBindData sets the preset columns' captions and
 * hides the unused ones.
 */
package kd.eafc.collect.formplugin.datastatistics;

import com.google.common.collect.Table;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.collect.EafcCollectConstant;

/**
 * 档案数据统计-子页面
 *
 */
public class EafcArchivedEntryDataPlugin extends AbstractFormPlugin {
    public static final String COLUMNS = "columns";
    // 页面预置的期间字段数量
    private static final Integer NUM = 24;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // This value is passed to getView to reach the parent's page cache; without it there is
        // nothing to fill.
        String pageId = showParameter.getParentFormId();
        if (pageId == null) {
            return;
        }
        String periods = (String) showParameter.getCustomParam(COLUMNS);
        // An empty parameter means no columns, so no rows are created.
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
        // 根据缓存的数据填充分录
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        for (String rowKey : entryData.rowKeySet()) {
            // Rows with these keys get no entry row.
            if (rowKey.equals("HD") || rowKey.equals("FP") || rowKey.equals("YJQC") || rowKey.equals("BGQC") || rowKey.equals("XHQC") || rowKey.equals("JDYJS")) {
                continue;
            }
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // The row key is turned into display text through the name map; a key missing from the
            // map sets null.
            this.getModel().setValue("businesstype", businessNumMap.get(rowKey), rowIndex);
            for (int index = 0; index < periodList.size(); index++) {
                String periodKey = periodList.get(index);
                // A cell with no cached value shows "-".
                String value = entryData.get(rowKey, periodKey) == null ? "-"
                        : entryData.get(rowKey, periodKey);
                this.getModel().setValue("field" + index, value, rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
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
        initFieldsName(periodList);
        initFieldsEnable(periodList);
        this.getView().updateView("entryentity");
    }

    private void initFieldsName(List<String> periodList) {
        for (int index = 0; index < periodList.size(); index++) {
            String periodKey = periodList.get(index);
            FieldEdit fieldEdit = this.getView().getControl("field" + index);
            fieldEdit.setCaption(new LocaleString(periodKey));
        }
    }

    // 隐藏不需要显示的字段
    private void initFieldsEnable(List<String> periodList) {
        // Hides every preset column past the used ones; with 5 periods, field5 to field23 are
        // hidden.
        for (int index = periodList.size(); index < NUM; index++) {
            this.getView().setVisible(Boolean.FALSE, "field" + index);
        }
    }
}
