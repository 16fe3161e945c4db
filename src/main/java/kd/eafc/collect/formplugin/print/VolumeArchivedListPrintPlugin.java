/*
 * Fills the custom print data of an archived volume list with one row per volume on that list. For
 * the eafc_volume data source, it finds the eafc_archived_volume rows whose list id equals the
 * printed record's key and collects their volume ids. It loads those volumes with the fields in
 * queryField and turns each one into a row of text fields. Some values are printed under keys that
 * differ from their stored names, and the start and end dates are joined by concatRangeDate.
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
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.StringUtil;

/**
 * @描述 立卷案卷目录打印统计
 */
public class VolumeArchivedListPrintPlugin extends AbstractPrintPlugin {

    /**
     * The business, storage period, secrecy level and description fields on a volume carry the
     * eafc_eafc_ prefix. The business name is read through a dotted path.
     */
    private static final String queryField = "eafc_eafc_business.name,eafc_archivenum,eafc_volume_name,eafc_billnumrange," +
            "eafc_billdatestart,eafc_billdateend,eafc_eafc_storage_period,eafc_eafc_encrypt_type,eafc_filecount,eafc_eafc_desc";
    /**
     * Field on eafc_archived_volume that holds the volume id. It is both the only field loaded and
     * the key read back from each row.
     */
    private static final String relationField = "eafc_volumeid";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        // Rows are added only for the eafc_volume data source, and only when the printed record
        // has a key.
        if(!("eafc_volume").equals(dataSource.getDsName())){
            return;
        }
        if(pkId == null){
            return;
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        QFilter qFilter = new QFilter("eafc_archivedlistid", "=", pkId);
        DynamicObject[] archivedVolumes = BusinessDataServiceHelper.load("eafc_archived_volume", relationField, qFilter.toArray());
        List<Long> volumeIds = new ArrayList<>(archivedVolumes.length);
        for(DynamicObject archivedVolume : archivedVolumes){
            volumeIds.add(archivedVolume.getLong(relationField));
        }
        QFilter volumeQFilter = new QFilter("id", "in", volumeIds.toArray());
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", queryField, volumeQFilter.toArray());
        if(volumes == null || volumes.length <= 0){
            return;
        }
        for(DynamicObject volume : volumes){
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("eafc_business", new TextField(volume.getString("eafc_eafc_business.name")));// 业务分类
            // Print keys differ from the stored names here. The archive number goes to
            // eafc_volume_no, the number range to rangeNum, the joined dates to rangeTime and the
            // file count to eafc_ent_billcount.
            dataRowSet.put("eafc_volume_no", new TextField(volume.getString("eafc_archivenum")));  // 案卷代码
            dataRowSet.put("eafc_volume_name", new TextField(volume.getString("eafc_volume_name")));  // 标题
            dataRowSet.put("rangeNum", new TextField(volume.getString("eafc_billnumrange"))); // 起止号
            dataRowSet.put("rangeTime", new TextField(concatRangeDate(volume.getString("eafc_billdatestart"),
                    volume.getString("eafc_billdateend"))));//起止日期
            // Storage period and secrecy level are converted to enum names only when set. An empty
            // code leaves that cell out of the row.
            if(!StringUtil.isEmpty(volume.getString("eafc_eafc_storage_period"))){
                dataRowSet.put("eafc_storage_period", new TextField((EafcVolumeConstant.EafcStoragePeriod.
                        getEnumByValue(volume.getString("eafc_eafc_storage_period")).getName())));   // 保管期限
            }
            if(!StringUtil.isEmpty(volume.getString("eafc_eafc_encrypt_type"))){
                dataRowSet.put("eafc_encrypt_type", new TextField(EafcVolumeConstant.EafcEncryptType.
                        getEnumByValue(volume.getString("eafc_eafc_encrypt_type")).getName()));  // 密级
            }
            dataRowSet.put("eafc_ent_billcount", new TextField(volume.getString("eafc_filecount")));    // 件数(页)
            dataRowSet.put("eafc_desc", new TextField(volume.getString("eafc_eafc_desc"))); // 备注
            // 放入到数据中
            customDataRows.add(dataRowSet);
        }
    }

    /**
     * 起止日期拼接
     * @param startDate
     * @param endDate
     * @return
     */
    private String concatRangeDate(String startDate, String endDate){
        if(StringUtil.isEmpty(startDate)){
            startDate = "";
        }
        if(StringUtil.isEmpty(endDate)){
            endDate = "";
        }
        String start = startDate.substring(0, Math.min(10, startDate.length()));
        String end = endDate.substring(0, Math.min(10, endDate.length()));
        return start + " \u2014 " + end;
    }
}
