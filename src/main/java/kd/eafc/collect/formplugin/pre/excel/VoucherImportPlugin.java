/*
 * Imports accounting vouchers from a spreadsheet in batches. It fills derived header fields on
 * each row before the platform save. Afterwards, depending on the import type option, it writes
 * entry rows in a second pass and inspects the saved bills. save drives the flow:
 * fillDefaultFields prepares the rows, the platform save runs, and customAfterSaveOperation
 * reloads the saved records by id to rewrite entries and run inspection. currentImportType and
 * tmpEntryEntityList are instance state filled before the save and read after it, so the map must
 * be cleared at the end of every batch.
 */
package kd.eafc.collect.formplugin.pre.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public class VoucherImportPlugin extends BatchImportPlugin{

    /**
     * Values compared with the "importtype" context option. Any type other than new has its
     * entries held back; only override and overridenew write them back after the save.
     */
    private static final String IMPORT_TYPE_NEW = "new";
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    /**
     * The entry array of each held-back bill, by the bill's file code and period, so that each
     * saved voucher gets its own row's entries. It is cleared after every batch.
     */
    private final Map<String, JSONArray> tmpEntryEntityList = new HashMap<>();

    /**
     * Set from the context option at the start of each save batch and read after the save to
     * choose how held-back entries are written.
     */
    private String currentImportType;

    /**
     * Dimension value fields, paired by index with the tag fields below. fillCombinedField joins
     * each filled pair, so both arrays must keep the same length and order. Index 0 also receives
     * the joined result.
     */
    private final static String[] ACCOUNTING_DIMENSION_FILED_ARRAY = new String[]{
            "eafc_account_dimensions",
            "eafc_account_dimensions1",
            "eafc_account_dimensions2",
            "eafc_account_dimensions3",
            "eafc_account_dimensions4",
            "eafc_account_dimensions5",
            "eafc_account_dimensions6",
            "eafc_account_dimensions7",
            "eafc_account_dimensions8",
            "eafc_account_dimensions9",
            "eafc_account_dimensions10",
    };

    private final static String[] ACCOUNTING_DIMENSION_TAG_FILED_ARRAY = new String[]{
            "eafc_account_dimensions_tag",
            "eafc_account_dimensions1_tag",
            "eafc_account_dimensions2_tag",
            "eafc_account_dimensions3_tag",
            "eafc_account_dimensions4_tag",
            "eafc_account_dimensions5_tag",
            "eafc_account_dimensions6_tag",
            "eafc_account_dimensions7_tag",
            "eafc_account_dimensions8_tag",
            "eafc_account_dimensions9_tag",
            "eafc_account_dimensions10_tag",
    };

    /**
     * Comma-separated list of header fields returned to the batch import framework as its default
     * key fields.
     */
    public String getDefaultKeyFields() {
        return "eafc_period,eafc_voucher_type,eafc_vouchernum,eafc_account_date,org,eafc_book_type";
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return super.getSaveWebApi();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult convertApiResult(OperationResult saveResult) {
        return super.convertApiResult(saveResult);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        // Must run before super.save so the derived header fields and the removal of entry arrays
        // are in the rows the platform saves.
        fillDefaultFields(rowDataList);

        ApiResult save = super.save(rowDataList, logger);
        // Runs after the platform save because it needs the ids of the saved vouchers from the
        // result.
        this.customAfterSaveOperation(save);
        // Clearing here keeps one batch's held-back entries from being looked up for the next
        // batch's vouchers.
        this.tmpEntryEntityList.clear();
        return save;
    }

    private void fillDefaultFields(List<ImportBillData> rowDataList) {
        // Read once per batch. A missing option gives null, which is not "new", so entries are
        // then held back.
        this.currentImportType = (String) this.ctx.getOption().get("importtype");
        boolean newFlag = IMPORT_TYPE_NEW.equals(currentImportType);
        for (ImportBillData rowData : rowDataList) {
            JSONObject data = rowData.getData();

            // Derived only when the sheet has no value: voucher type followed by number, e.g. type
            // A and number 15 give "A15". A missing part is concatenated as the text "null".
            if (!data.containsKey("eafc_file_code")) {
                data.put("eafc_file_code", data.get("eafc_voucher_type") + "" + data.get("eafc_vouchernum"));
            }

            if (!data.containsKey("eafc_file_sign")) {
                // Keeps the period text up to its last hyphen and appends the voucher type, e.g. a
                // period of the form X-Y-Z with type A gives "X-YA". A period without a hyphen
                // makes lastIndexOf return -1 and substring throw.
                String period = String.valueOf(data.get("eafc_period"));
                data.put("eafc_file_sign", period.substring(0, period.lastIndexOf("-")) + data.get("eafc_voucher_type"));
            }
            // This value is half of the key for held-back entries, so it must be set before that
            // key is built below.
            data.put("eafc_period_new", PeriodUtils.formatPeriodNew(data.getDate("eafc_period")));

            // The source system is always overwritten with the localized label under key
            // VoucherImportPlugin_0, whatever the sheet holds.
            data.put("eafc_source_system", ResManager.loadKDString("手工", "VoucherImportPlugin_0", "eafc-collect", new Object[0]));

            JSONArray entryEntity = data.getJSONArray("eafc_entryentity");
            // Dimensions are joined before any hold-back, so entries saved with the bill and
            // entries written later both carry the combined fields.
            fillCombinedField(entryEntity);

            JSONObject baseDataJson = new JSONObject();
            baseDataJson.put("importprop", "id");
            // Category and business are both looked up by the number PZ, taking the first id
            // found; each row repeats these lookups.
            baseDataJson.put("id", VolumeUtil.getCategoryIdByNumber(new String[]{"PZ"}).get(0));
            data.put("eafc_basedatafield", baseDataJson);

            JSONObject businessJson = new JSONObject();
            businessJson.put("importprop", "id");
            businessJson.put("id", VolumeUtil.getBusinessIdByNumber(new String[]{"PZ"}).get(0));
            data.put("eafc_business", businessJson);

            // A new import keeps its entries in the row, so they are saved with the bill, and it
            // stamps fixed status constants plus the check-result label under key
            // VoucherImportPlugin_1.
            if (newFlag) {
                data.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                data.put("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
                data.put("eafc_check_result", ResManager.loadKDString("未挂载文件", "VoucherImportPlugin_1","eafc-collect", new Object[0]));
            } else {
                // entries are written after the bill itself has been saved
                tmpEntryEntityList.put(data.getString("eafc_file_code") + "|" + data.getString("eafc_period_new"), entryEntity);
                // The key is file code, a bar, then new period. Two rows with the same pair in one
                // batch leave only the later row's entries in the map.
                data.remove("eafc_entryentity");
            }
        }
    }

    /**
     * For each entry row, joins every dimension whose value and tag are both non-empty as
     * value:tag pairs separated by commas, e.g. pairs (A,x) and (C,z) give "A:x,C:z". The full
     * text goes to the first tag field and a copy cut to 200 characters goes to the first value
     * field, editing the row JSON in place.
     */
    private void fillCombinedField(JSONArray entryEntity) {
        for (Object object : entryEntity) {
            JSONObject jsonObject = (JSONObject) object;
            StringBuilder dimensionsStrBuilder = new StringBuilder();
            for (int i = 0; i < ACCOUNTING_DIMENSION_FILED_ARRAY.length; i++) {
                String tmpDimensions = jsonObject.getString(ACCOUNTING_DIMENSION_FILED_ARRAY[i]);
                String tmpDimensionsTag = jsonObject.getString(ACCOUNTING_DIMENSION_TAG_FILED_ARRAY[i]);
                if (StringUtil.isNotEmpty(tmpDimensions) && StringUtil.isNotEmpty(tmpDimensionsTag)) {
                    dimensionsStrBuilder.append(tmpDimensions).append(":").append(tmpDimensionsTag).append(",");
                }
            }
            String dimensions = "";
            // Drops the trailing comma the loop leaves. An empty builder has lastIndexOf -1, equal
            // to length minus 1, so the inner length check leaves the result empty.
            if (dimensionsStrBuilder.lastIndexOf(",") == dimensionsStrBuilder.length() - 1) {
                if (dimensionsStrBuilder.length() > 0) {
                    dimensions = dimensionsStrBuilder.substring(0, dimensionsStrBuilder.length() - 1);
                }
            } else {
                dimensions = dimensionsStrBuilder.toString();
            }
            // The value column holds at most 200 characters; the uncut text is kept in the tag
            // column.
            jsonObject.put("eafc_account_dimensions", dimensions.substring(0, Math.min(dimensions.length(), 200)));
            jsonObject.put("eafc_account_dimensions_tag", dimensions);
        }
    }

    private void customAfterSaveOperation(ApiResult save) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) save.getData();
        // Ids are read from the result data before success is checked, so this needs the data list
        // even when the save fails.
        Object[] pkArray = data.stream().map((item) -> item.get("id")).toArray();
        // Entries are written back only after a successful save with held-back entries, so a new
        // import never enters this block.
        if (save.getSuccess() && !tmpEntryEntityList.isEmpty()) {
            // Reloads full voucher objects by the saved ids so their entry collections can be
            // edited and saved a second time.
            DynamicObject[] vouchers = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_voucher"));
            if (IMPORT_TYPE_OVERRIDE.equals(currentImportType)) {
                customUpdateEntryEntity(vouchers);
            } else if (IMPORT_TYPE_OVERRIDENEW.equals(currentImportType)) {
                customSaveAndUpdateEntryEntity(vouchers);
            }
        }

        if (save.getSuccess()) {
            // The same ids are loaded as eafc_base_bill for inspection, which follows every
            // successful save whatever the import type.
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            inspectVouchers(baseBills);
        }
    }

    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * Replaces each voucher's entries with the rows held back for it.
     */
    private void customUpdateEntryEntity(DynamicObject[] vouchers) {
        for (int i = 0; i < vouchers.length; i++) {
            DynamicObject voucher = vouchers[i];
            // The key must match exactly the file code and new period built before the save, or no
            // entries are found for this voucher.
            JSONArray objects = tmpEntryEntityList.get(voucher.getString("eafc_file_code") + "|" + voucher.getString("eafc_period_new"));
            DynamicObjectCollection entryEntityCollection = voucher.getDynamicObjectCollection("eafc_entryentity");
            // Existing entries are removed first, so the voucher ends with exactly the imported
            // rows in their sheet order.
            entryEntityCollection.clear();
            for (int j = 0; j < objects.size(); j++) {
                DynamicObject dynamicObject = new DynamicObject(entryEntityCollection.getDynamicObjectType());
                JSONObject jsonObject = objects.getJSONObject(j);
                jsonObject.forEach((k, v) -> {
                    // rowNum is left out; every other key is set as an entry field of the same
                    // name, so the row keys must match the entry's field names.
                    if (!"rowNum".equals(k)) {
                        dynamicObject.set(k, v);
                    }
                });
                entryEntityCollection.add(dynamicObject);
            }
        }

        // All vouchers are saved in one call after each collection has been rebuilt.
        SaveServiceHelper.saveOperate("eafc_voucher", vouchers, OperateOption.create());
    }

    /**
     * Merges by position. Imported row j overwrites existing entry j, extra imported rows are
     * appended, and existing entries past the imported count stay unchanged. E.g. 3 existing and 5
     * imported update entries 1 to 3 and add 4 and 5, while 5 existing and 3 imported leave
     * entries 4 and 5 as they were.
     */
    private void customSaveAndUpdateEntryEntity(DynamicObject[] vouchers) {
        for (int i = 0; i < vouchers.length; i++) {
            DynamicObject voucher = vouchers[i];
            JSONArray objects = tmpEntryEntityList.get(voucher.getString("eafc_file_code") + "|" + voucher.getString("eafc_period_new"));
            DynamicObjectCollection entryEntityCollection = voucher.getDynamicObjectCollection("eafc_entryentity");
            for (int j = 0; j < objects.size(); j++) {
                JSONObject jsonObject = objects.getJSONObject(j);
                DynamicObject dynamicObject;
                if (j < entryEntityCollection.size()) {
                    dynamicObject = entryEntityCollection.get(j);
                } else {
                    dynamicObject = entryEntityCollection.addNew();
                    // Only appended rows get a seq, one-based from the import position, so the
                    // fourth imported row gets seq 4.
                    dynamicObject.set("seq", j + 1);
                }
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    if (!"rowNum".equals(entry.getKey())) {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        SaveServiceHelper.saveOperate("eafc_voucher", vouchers, OperateOption.create());
    }

    /**
     * Passes each non-null bill, one at a time, to AbstractFourInspect.startHandleInspect with a
     * null second argument. A null array does nothing.
     */
    private void inspectVouchers(DynamicObject[] vouchers) {
        if (vouchers == null) {
            return;
        }

        for (DynamicObject voucher : vouchers) {
            if (voucher != null) {
                AbstractFourInspect.startHandleInspect(voucher, null);
            }
        }
    }
}
