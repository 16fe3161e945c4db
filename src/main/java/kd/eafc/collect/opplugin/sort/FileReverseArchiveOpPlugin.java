/*
 * Runs the reverse-archive work inside the operation's transaction, so an exception from doReverse
 * rolls it back together with the operation. All selected rows go to a single doReverse call with
 * dimension VAR_2.
 */
package kd.eafc.collect.opplugin.sort;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.service.DoReverseArchiveService;

/**
 * 文件反归档（分拣列表确认反归档后执行的 reverse_archive 操作）：已归档的文件退回归档前状态
 */
public class FileReverseArchiveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_2).doReverse(e.getDataEntities());
    }
}
