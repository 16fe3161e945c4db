/*
 * Fills the custom print data of an archived list with one row per base bill on that list. For the
 * eafc_base_bill data source, it finds the eafc_archived_file rows whose list id equals the
 * printed record's key and collects their bill ids. It loads those bills with the fields in
 * queryField and turns each one into a row of text fields. Storage period and secrecy level are
 * printed as enum display names instead of their stored codes.
 */
package kd.eafc.collect.formplugin.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.StringUtil;

/**
 * @描述 档案卷内目录打印统计
 */
public class ArchivedListPrintPlugin extends AbstractPrintPlugin {

    /**
     * Fields loaded for each bill. eafc_business is a reference, and its name is read below
     * through the dotted path.
     */
    private static final String queryField = "eafc_business,eafc_file_code,eafc_file_sign,eafc_attachment_count,eafc_storage_period," +
            "eafc_encrypt_type,eafc_desc";
    /**
     * Field on eafc_archived_file that holds the bill id. It is both the only field loaded and the
     * key read back from each row.
     */
    private static final String relationField = "eafc_billid";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        // Rows are added only for the eafc_base_bill data source, and only when the printed record
        // has a key.
        if(!("eafc_base_bill").equals(dataSource.getDsName())){
            return;
        }
        if(pkId == null){
            return;
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        QFilter qFilter = new QFilter("eafc_archivedlistid", "=", pkId);
        DynamicObject[] archivedBills = BusinessDataServiceHelper.load("eafc_archived_file", relationField, qFilter.toArray());
        // Every file row contributes one id, so a list with three file rows yields three bill ids,
        // loaded together in one query.
        List<Long> billIds = new ArrayList<>(archivedBills.length);
        for(DynamicObject archivedVolume : archivedBills){
            billIds.add(archivedVolume.getLong(relationField));
        }
        QFilter billQFilter = new QFilter("id", "in", billIds.toArray());
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", queryField, billQFilter.toArray());
        if(baseBills == null || baseBills.length <= 0){
            return;
        }
        for(DynamicObject baseBill : baseBills){
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("eafc_business", new TextField(baseBill.getString("eafc_business.name")));// 业务分类
            dataRowSet.put("eafc_file_code", new TextField(baseBill.getString("eafc_file_code")));  // 文件编号
            dataRowSet.put("eafc_file_sign", new TextField(baseBill.getString("eafc_file_sign")));  // 文件标志
            dataRowSet.put("eafc_attachment_count", new TextField(baseBill.getString("eafc_attachment_count")));  // 附件数量
            // The two coded fields are converted only when set, so an empty code leaves that cell
            // out of the row. The plain fields are always put, even when empty.
            if(!StringUtil.isEmpty(baseBill.getString("eafc_storage_period"))){
                dataRowSet.put("eafc_storage_period", new TextField((EafcBaseBillConstant.StoragePeriod.getEnumByValue(baseBill.getString("eafc_storage_period")).getName())));   // 保管期限
            }
            if(!StringUtil.isEmpty(baseBill.getString("eafc_encrypt_type"))){
                dataRowSet.put("eafc_encrypt_type", new TextField(EafcBaseBillConstant.EncryptType.getEnumByValue(baseBill.getString("eafc_encrypt_type")).getName()));  // 密级
            }
            dataRowSet.put("eafc_desc", new TextField(baseBill.getString("eafc_desc"))); // 描述
            // 放入到数据中
            customDataRows.add(dataRowSet);
        }
    }
}
