package kd.eafc.collect.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

  private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

  /**
   * Resets the inspection result of the batch's files to normal, marks files without a finished
   * check result as passed and syncs the updated file records page by page.
   */
  @Override
  public void updateStatusToNormal(Map<String, Object> paramMap) {
    ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
    String batchNumber = (String)paramMap.get("batchNumber");
    LOGGER.info("将当前状态设置为正常 批次号:{}", batchNumber);
    Long arcOrgId = (Long)paramMap.get("arcOrgId");
    ArchiveUtil.setDefaultInspectResult(batchNumber, arcOrgId, Boolean.TRUE);
    List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
    // Only files of this batch that have a business reference and are in data status VAR_12 are
    // selected.
    QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber).and("eafc_business", "is not null", null)
        .and("eafc_data_stauts", "in", filterDataStatus);
    List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
    // Ids are handled in pages of 10000, so each load and sync covers at most that many records.
    DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds, 10000, new HashMap<>());
    dataHelper.execProvidePager(new IDataPagerExec<Object>() {
      @Override
      public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
        DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill",
            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,"
                + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,"
                + "eafc_sign_status,eafc_entity_status",
            new QFilter[] {new QFilter("id", "in", idList)});
        // A page loads nothing if its records were removed after the id query, and then nothing is
        // synced.
        if (fileList.length == 0) {
          LOGGER.info("将当前状态设置为正常 批次号:{},文件数为0", batchNumber);
          return;
        }
        for (DynamicObject file : fileList) {
          String checkResult = file.getString("eafc_check_result");
          String inspectStatus = file.getString("eafc_inspect_status");
          LOGGER.info("四性检测检测结果描述:{},检测状态:{}", checkResult, inspectStatus);
          // Missing, blank, single-space and localized "in progress" results all count as passed.
          // The label is compared in the current language, so a value stored under another
          // language will not match.
          if (StringUtils.isEmpty(checkResult) || ResManager.loadKDString("检测中", "FileHandleServiceImpl_13",
              "eafc-collect", new Object[0]).equals(checkResult) || " ".equals(checkResult)) {
            file.set("eafc_check_result", ResManager.loadKDString("检测通过", "FileHandleServiceImpl_14", "eafc-collect",
                new Object[0]));
          }
        }
        if (fileList.length > 0) {
          VolumeUtil.syncBaseBillData(fileList);
        }
      }
    });
    // This count is of the ids queried, not of the files whose check result was changed.
    LOGGER.info("当前状态已设置为正常 批次号:{},文件数量:{}", batchNumber, fileIds.size());
  }

}
