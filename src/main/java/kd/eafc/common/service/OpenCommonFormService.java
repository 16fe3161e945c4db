package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开公共表单的服务。
 */
public interface OpenCommonFormService {

    /**
     * 查看档案的存放位置（架位）
     */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveObj);
}
