/*
 * Creates formal archive bills from volume ids, or reverse archive bills when op is anything other
 * than "archive". createFormalArchive loads the volumes and groups them by archive org, book type
 * and business. createFormalArchiveByBatch then builds one bill per group, with header counts, the
 * context user and org, and one entry row per volume. It then updates the volumes' status, saves
 * the bill and logs the batch through ArchiveUtil, using a number from getBatchNo.
 */
package kd.eafc.collect.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FormalArchiveServiceHelper {
    /**
     * Cache key passed to UUID.getNumber when a bill number is generated.
     */
    protected static final String BASEINFO_CACHE_KEY = "FormalArchivePluginNumber";

    public void createFormalArchive(RequestContext context, List<Object> volumeIds, String op) {
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
       // 按归档组织-账套类型-业务类型分组
        Map<String, List<DynamicObject>> volumeMap = Arrays.stream(volumes).collect(Collectors.groupingBy(
                volume -> volume.get("eafc_arcorg") + "-" + volume.get("eafc_eafc_book_type") + "-" + volume.get("eafc_eafc_business")));
        // 遍历每个分组，生成正式归档单或生成反归档单
        volumeMap.forEach((key, value) -> {
            createFormalArchiveByBatch(context, value,op);
        });
    }

    /**
     * groupingBy only creates non-empty groups, so volumes[0] always exists here and supplies the
     * header fields for the whole group.
     */
    private void createFormalArchiveByBatch(RequestContext context, List<DynamicObject> volumeList, String op) {
        // 每个分组生成一张正式归档单或反归档单
        DynamicObject[] volumes = volumeList.stream().toArray(DynamicObject[]::new);
        DynamicObject dynamicObject = null;
        // Any op other than "archive", including null, counts as reverse archiving; the same test
        // picks the volume status and the log status below.
        if("archive".equals(op)){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_formal_archive");
            dynamicObject.set("optype", EafcFormalArchiveConstant.OpType.VAR_A.getValue());
        }else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_reverse_archive");
            dynamicObject.set("optype", EafcFormalArchiveConstant.OpType.VAR_B.getValue());
        }
        String batchNo = getBatchNo();
        dynamicObject.set("billno", batchNo);
        dynamicObject.set("eafc_arcorg", volumes[0].get("eafc_arcorg"));
        dynamicObject.set("eafc_user_org", volumes[0].get("eafc_arcorg"));
        dynamicObject.set("eafc_book_type", volumes[0].get("eafc_eafc_book_type"));
        dynamicObject.set("fpy_eafc_business", volumes[0].get("eafc_eafc_business"));
        dynamicObject.set("fpy_eafc_line_type", "1");

        //设置卷数据
         List<Long> volumeIds = Arrays.stream(volumes).filter(volumeItem -> {
             return volumeItem.getLong("id") != 0L;}
         ).map(volumeItem -> volumeItem.getLong("id")).collect(Collectors.toList());
        //设置文件数据
        QFilter filterFile = new QFilter("eafc_volume_relationid", "in", volumeIds );
        // Only primary keys of eafc_base_bill rows linked to these volumes are fetched, because
        // only their count is used.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filterFile.toArray(), null,-1);
        if (StringUtil.isNotEmpty(volumeIds)) {
            dynamicObject.set("fpy_eafc_volume_count", volumeIds.size());
            dynamicObject.set("fpy_eafc_dimension", "1");
        }
        if (StringUtil.isNotEmpty(fileIds)) {
            dynamicObject.set("fpy_eafc_file_count", fileIds.size());
        }
        //从上下文中取参数
        RequestContext.get().getUserId();
        // User and org references come from the passed context; the user id string must parse as a
        // long, or NumberFormatException is thrown.
        dynamicObject.set("fpy_eafc_archive_user", QueryUtil.getDynamicObjectOrId("bos_user",Long.valueOf(Long.parseLong(context.getUserId()))));
        dynamicObject.set("fpy_eafc_user_org", QueryUtil.getDynamicObjectOrId("bos_org",Long.valueOf(context.getOrgId())));
        dynamicObject.set("fpy_eafc_current_org", QueryUtil.getDynamicObjectOrId("bos_org",Long.valueOf(context.getOrgId())));
        DynamicObject arcOrgRef = volumes[0].getDynamicObject("eafc_arcorg");
        // The first volume's archive org is reloaded from eafc_arc_org so that its eafc_orgfield
        // can be copied onto the bill.
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(Long.valueOf(arcOrgRef.getLong("id")),EntityMetadataCache.getDataEntityType("eafc_arc_org"));
        dynamicObject.set("fpy_eafc_archive_org", arcOrg.getDynamicObject("eafc_orgfield"));
        dynamicObject.set("fpy_eafc_archive_date", new Date());
        // Every new bill starts in bill status VAR_A, whatever op is.
        dynamicObject.set("billstatus", EafcFormalArchiveConstant.Billstatus.VAR_A.getValue());

        //设置明细数据
        DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // One entry row per volume copies its attributes and stores its id in fpy_eafc_volume_id.
        for (DynamicObject volume : volumeList) {
            DynamicObject item = itemCollection.addNew();
            item.set("fpy_eafc_arcorg2", volume.get("eafc_arcorg"));
            item.set("fpy_eafc_volume_name", volume.get("eafc_volume_name"));
            item.set("fpy_eafc_volume", volume.get("eafc_eafc_volume"));
            item.set("fpy_eafc_period", volume.get("eafc_eafc_period"));
            item.set("fpy_eafc_entity_status", volume.get("eafc_eafc_eafc_entity_status"));
            item.set("fpy_eafc_encrypt_type", volume.get("eafc_eafc_encrypt_type"));
            item.set("fpy_eafc_storage_period", volume.get("eafc_eafc_storage_period"));
            item.set("fpy_eafc_open_log", volume.get("eafc_eafc_open_log"));
            item.set("fpy_eafc_location_volume", volume.get("eafc_save_location"));
            item.set("fpy_eafc_desc", volume.get("eafc_eafc_desc"));
            item.set("fpy_eafc_volume_id", volume.get("id"));
        }
        //	修改卷状态
        if (!volumeIds.isEmpty()){
            // Volumes are reloaded with only the id, status and modify-time fields that the status
            // change needs.
            DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_volume_stauts,modifytime", new QFilter("id", "in", volumeIds).toArray());
            if (volumesLoad.length > 0) {
                Arrays.stream(volumesLoad).forEach(volume -> {
                    if("archive".equals(op)){
                        // Archiving sets status VAR_3 and reverse archiving sets VAR_10; both
                        // stamp modifytime with the current time.
                        volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
                    }else {
                        volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_10.getValue());
                    }
                    volume.set("modifytime", new Date());
                });
                SaveServiceHelper.update(volumesLoad);
            }
        }
        // Volume statuses are updated before the bill is saved, so a failing save leaves the
        // volumes already changed unless an enclosing transaction rolls them back.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        //添加归档批次记录
        if(!volumeIds.isEmpty()){
            if("archive".equals(op)) {
                // The log ties this bill's batch number to every volume id, with status VAR_1 for
                // archive and VAR_4 for reverse.
                ArchiveUtil.updateVolumeLog(batchNo , volumeIds, EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            }else{
                ArchiveUtil.updateVolumeLog(batchNo , volumeIds, EafcArcRecordVolLogConstant.Status.VAR_4.getValue());
            }
        }

    }

    /**
     * 获取批次号：ZS+年月日为前缀生成流水号
     */
    private String getBatchNo(){
        // The prefix is ZS followed by the current date as eight yyyyMMdd digits; UUID.getNumber
        // builds the serial number from it against fpy_formal_archive billno.
        String pre = "ZS";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());

        return UUID.getNumber(pre + date, BASEINFO_CACHE_KEY, "fpy_formal_archive",
                "billno");
    }
}
