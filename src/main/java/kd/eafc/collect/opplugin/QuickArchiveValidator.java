/*
 * Runs before the quick-archive operations and checks each selected row against one status field.
 * The operation key decides which field that is: the volume status for quick_volume_archive, the
 * data status for quick_file_archive. A row gets a localized error message only when its status
 * equals the blocking value. Rows under any other operation key always pass.
 */
package kd.eafc.collect.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;

/**
 * 快捷归档校验：卷归档时跳过状态不可归档（VAR_7，见 QuickArchiveOpPlugin.getValidVolumes）的案卷，件归档时跳过已归档的档案。
 */
public class QuickArchiveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // The constant comes first in each equals call, so a null operation key or a null
            // status field simply fails the test instead of throwing.
            if ("quick_volume_archive".equals(opKey)
                    && EafcVolumeConstant.VolumeStauts.VAR_7.getValue().equals(data.getString("eafc_volume_stauts"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("案卷当前状态不可归档", "QuickArchiveValidator_0", "eafc-collect"));
            } else if ("quick_file_archive".equals(opKey)
                    && EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(data.getString("eafc_data_stauts"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("档案已归档", "QuickArchiveValidator_1", "eafc-collect"));
            }
        }
    }
}
