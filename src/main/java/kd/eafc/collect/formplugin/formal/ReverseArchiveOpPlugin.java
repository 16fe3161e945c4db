/*
 * Acts after an audit or agree operation on reverse-archive bills has finished its transaction. It
 * reloads the full bills, then, for each volume id in their entryentity rows, unregisters archive
 * intents and resets management status to archived, both for the volume and for each
 * eafc_base_bill file linked to it. Finally it runs quick_reverse_archive on eafc_volume for all
 * those volumes in one batch. An error raised while cleaning up one volume is logged, and the loop
 * goes on with the next volume.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * 反归档接收单，审批通过操作插件
 */
public class ReverseArchiveOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ReverseArchiveOpPlugin.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Passes the bill's entity type to EafcUtil.addFields so that the fields it adds are
        // loaded with the data entities.
        MainEntityType billEntityType = this.billEntityType;
        //添加实体字段
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any other operation key does nothing here.
        if ("audit".equals(optKey) || "agree".equals(optKey)) {
            List<Long> ids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
            // Reloads each bill by id with the full eafc_reverse_archive type, so entryentity rows
            // are read and not only the properties prepared for the operation.
            DynamicObject[] archives = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eafc_reverse_archive"));
            // 反归档通过时清除管理状态
            clearMgmtStatusForReverseArchive(archives);
            // Runs after the clearing step, so intents and statuses are already reset when the
            // volume operation starts.
            pushRecerseArchiveData(archives);
        }
    }

    private void pushRecerseArchiveData(DynamicObject[] archives) {
        // Builds bare eafc_volume objects that carry only an id, one per entry row across all
        // bills, as input for a single batch operation.
        List<DynamicObject> volumes = new ArrayList<>();
        for (DynamicObject dynamicObject : archives) {
            DynamicObjectCollection volumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject volume : volumeCollection) {
                DynamicObject volumeDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
                // Unlike the clearing step, this loop does not skip empty ids. Each
                // fpy_eafc_volume_id must parse as a long, or Long.valueOf throws.
                volumeDynamicObject.set("id", Long.valueOf(volume.getString("fpy_eafc_volume_id")));
                volumes.add(volumeDynamicObject);
            }
        }
        //执行案卷快速反归档动作
        OperationServiceHelper.executeOperate("quick_reverse_archive", "eafc_volume",
                volumes.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * 反归档通过后, 反注册对应案卷/文件的意向并将管理状态重置为已归档
     *
     * @param archives 反归档接收单数组
     */
    private void clearMgmtStatusForReverseArchive(DynamicObject[] archives) {
        for (DynamicObject archive : archives) {
            DynamicObjectCollection volumeCollection = archive.getDynamicObjectCollection("entryentity");
            for (DynamicObject volumeEntry : volumeCollection) {
                String volumeIdStr = volumeEntry.getString("fpy_eafc_volume_id");
                // Rows with no volume id, or with an id of zero or less, are skipped. Long.valueOf
                // at this point sits outside the try block.
                if (volumeIdStr == null || volumeIdStr.isEmpty()) {
                    continue;
                }
                Long volumeId = Long.valueOf(volumeIdStr);
                if (volumeId <= 0) {
                    continue;
                }

                // The volume is handled first, then its files. If a file step throws, the volume
                // and any earlier files stay reset, the remaining files are not, and the loop
                // moves on.
                try {
                    // 反注册意向并重置状态为 ARCHIVED
                    IntentServiceHelper.unregisterIntentsByArchive(
                            volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
                    ArchiveMgmtStatusServiceHelper.resetToArchived(
                            volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());

                    // 反注册文件级状态
                    List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                            "eafc_base_bill",
                            new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                            null, -1);
                    if (fileIdObjs != null) {
                        for (Object pkObj : fileIdObjs) {
                            // Primary keys arrive as Object and are converted to Long through
                            // their string form.
                            Long fileId = Long.valueOf(pkObj.toString());
                            IntentServiceHelper.unregisterIntentsByArchive(
                                    fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                            ArchiveMgmtStatusServiceHelper.resetToArchived(
                                    fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                        }
                    }
                } catch (Exception ex) {
                    // 不阻断主流程
                    logger.warn("PRJ-00728741: 反归档状态清理异常, volumeId=" + volumeId, ex);
                }
            }
        }
    }
}
