package kd.eafc.collect.service.impl;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.util.StringUtil;

public class FileHandleServiceImpl implements FileHandleService {

    private String getDelArchiveFailDescription(DynamicObject dataObj) {
        if (dataObj == null) {
            return "";
        }
        // Empty string means no blocking state matched, or no record given.
        String tips = "";
        String dataStauts = dataObj.getString("eafc_data_stauts");
        String stockStatus = dataObj.getString("fpy_storage_status");
        String boxStatus = dataObj.getString("eafc_box_status");
        // Checks run in priority order and only the first match is reported, so a record already
        // archived reports that even if it is also boxed or volumed.
        if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据正在归档中", "FileHandleServiceImpl_35", "eafc-collect");
        } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据已正式归档", "FileHandleServiceImpl_36", "eafc-collect");
        } else if (EafcBaseBillConstant.StockStatus.VAR_2.getName().equals(stockStatus)) {
            tips = ResManager.loadKDString("数据正在出库中", "FileHandleServiceImpl_38", "eafc-collect");
        } else if (EafcBaseBillConstant.BoxStatus.VAR_3.getName().equals(boxStatus)) {
            tips = ResManager.loadKDString("数据已装盒", "FileHandleServiceImpl_39", "eafc-collect");
        } else if (EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(dataStauts)) {
            tips = ResManager.loadKDString("数据已组卷", "FileHandleServiceImpl_40", "eafc-collect");
        }
        return tips;
    }

      private void updateIntegrateExecLogStatus(String batchNum, String status, String executedesc) {
        DynamicObject[] execLogObjs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id,modifytime,eafc_exec_status,fpy_executedesc", new QFilter[]{new QFilter("eafc_batch_num", "=", batchNum)});
        // Logs already in exec status VAR_5 are left untouched; every other log in the batch gets
        // the new status and time.
        SaveServiceHelper.update(Arrays.stream(execLogObjs).filter(t -> !EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(t.getString("eafc_exec_status"))).map(t -> {
                    t.set("modifytime", new Date());
                    t.set("eafc_exec_status", status);
                    // A blank description keeps the one already stored.
                    if (StringUtil.isNotBlank(executedesc)) {
                        t.set("fpy_executedesc", executedesc);
                    }
                    return t;
                }
        ).collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    private void updateArchiveLogStartTime(Map<String, Object> param) {
        DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(param.get("logId"), "eafc_archive_log");
        // Only the first call sets the start time; later calls keep it.
        if (null == archiveLog.getDate("starttime")) {
            archiveLog.set("starttime", new Date());
        }
        SaveServiceHelper.update(archiveLog);
    }

}
