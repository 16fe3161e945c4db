/*
 * List plugin for handover-accept records (eafc_handoveraccept), where archive packages are
 * received, parsed, re-parsed, removed and downloaded. Uploading a package through a modal form
 * creates a record with source A and status A, attaches the file, and runs the "filereceive"
 * operation on it. The re-accept and remove row operations only open a confirmation box in
 * afterDoOperation. The answer comes back to confirmCallBack, which uses the callback key to call
 * deleteAndReAccept or deleteRecFile. Both methods act on the focused row and clear the receive
 * detail linked to it by receiveid. packageData hides row buttons according to the same source and
 * status codes that these methods check.
 */
package kd.eafc.collect.formplugin.handoveraccept;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档信息解析接收
 *
 */

public class EafcHandoverAcceptListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(EafcHandoverAcceptListPlugin.class);
    /**
     * 批次号
     */
    private static final String F_LOT = "lot";
    /**
     * 接收单据信息表
     */
    private static final String EAFC_TRANSFER_RECEIVE_DIR = "eafc_transfer_receive_dir";
    /**
     * 重新解析 确认
     */
    private static final String RE_ACCEPT_CONFIRM_KEY = "RE_ACCEPT_CONFIRM_KEY";
    /**
     * 移除 确认
     */
    private static final String REMOVE_REC_FILE_CONFIRM_KEY = "REMOVE_REC_FILE_CONFIRM_KEY";
    /**
     * Shared attachment file service. It deletes stored package and bill files and resolves the
     * real path of a package for download.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * 设置行内按钮
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Runs for every cell. Only cells of the list's operation column are changed below.
        super.packageData(e);
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            // For the operation column, the format value is the list of row buttons. Hiding an
            // item removes it from this row only.
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
// 根据数据状态设置行内按钮可见不可见

            for (OperationColItem operationColItem : operationColItems) {
                // A row with any other source, including a null one, keeps the re-accept button
                // visible.
                if ("re_accept".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // 只有【A】手动解析才能重新解析
                    if ("B".equals(rowData.getString("source")) || "C".equals(rowData.getString("source"))) {
                        operationColItem.setVisible(false);
                    }
                } else if ("remove_rec_file".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Status A (still parsing) and D (already removed) are the same states that
                    // removeRecFile rejects. Hiding the button here keeps the two checks in step.
                    if ("B".equals(rowData.getString("source")) || "A".equals(rowData.getString("status")) || "D".equals(rowData.getString("status"))) {
                        operationColItem.setVisible(false);
                    }
                } else if ("downloadzip".equalsIgnoreCase(operationColItem.getOperationKey())
                        && StringUtil.isBlank(rowData.getString("fileurl"))) {
                    // downloadZip reads fileurl, so the button is offered only when a stored
                    // package exists.
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        // These handlers run after the platform operation itself has finished. re_accept and
        // remove_rec_file only ask for confirmation here; the real work starts in confirmCallBack.
        if ("re_accept".equals(operateKey)) {
            reAccept();
        } else if ("remove_rec_file".equals(operateKey)) {
            removeRecFile();
        } else if ("downloadzip".equals(operateKey)) {
            downloadZip();
        }
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        // Print preview is checked before it runs, so it can be cancelled.
        if ("printpreview".equals(itemKey)) {
            checkPrintPreview(evt);
        }
    }

    /**
     * Cancels print preview when any selected record has a status other than C. With no rows
     * selected, nothing is checked and the click goes ahead.
     */
    private void checkPrintPreview(final BeforeItemClickEvent evt) {
        final ListSelectedRowCollection selectedRows = getSelectedRows();
        final Set<Long> ids = new HashSet<>(16);
        for (final ListSelectedRow row : selectedRows) {
            // Assumes numeric primary keys. The key is turned into a string and parsed as a long.
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        // 检查是否可以下载
        if (ids.size() > 0) {
            final QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and(new QFilter("status", "!=", "C"));
            // For example, with ids {10, 11} where record 11 has status B, the exists query
            // matches and the preview is cancelled for both rows.
            final boolean isExist = QueryServiceHelper.exists("eafc_handoveraccept", qFilter.toArray());
            if (isExist) {
                // 只能选择状态已完成的数据进行下载
                getView().showErrorNotification(ResManager.loadKDString("只能选择状态已完成的数据进行下载", "EafcHandoverAcceptListPlugin_0", "eafc-collect", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("infoimportdata".equals(itemKey)) {
            // Opens the upload form modally. Its callback id "infoimportdata" is matched in
            // closedCallBack, which receives the uploaded file's data.
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eafc_attachmentupload");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setCloseCallBack(new CloseCallBack(this, "infoimportdata"));
            getView().showForm(lsp);
        }
    }

    private void reAccept() {
        // The callback key sends the user's answer to deleteAndReAccept in confirmCallBack. The
        // current selection is not checked here.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(RE_ACCEPT_CONFIRM_KEY, this);
        getView().showConfirm("重新接收会删除上次的接收明细，是否确认重新接收？", MessageBoxOptions.OKCancel, listener);
    }

    private void removeRecFile() {
        final ListSelectedRowCollection selectedRows = getSelectedRows();
        final int selectedRowsSize = selectedRows.size();
        // Exactly one row must be selected. Zero or several rows only show a tip, and no
        // confirmation opens.
        if (selectedRowsSize == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要移除的数据。", "EafcHandoverAcceptListPlugin_1", "eafc-collect", new Object[0]));
        } else if (selectedRowsSize > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行移除，暂不支持批量移除。", "EafcHandoverAcceptListPlugin_2", "eafc-collect", new Object[0]));
        } else {
            final ListSelectedRow selectedRow = selectedRows.get(0);
            final Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // The record is reloaded so the status check uses stored data, not the list cell.
            final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eafc_handoveraccept");
            final String status = dynamicObject.getString("status");
            if ("A".equals(status)) {
                getView().showTipNotification(ResManager.loadKDString("归档信息包解析检测中，请等待处理完毕之后再进行移除操作。", "EafcHandoverAcceptListPlugin_3", "eafc-collect", new Object[0]));
            } else if ("D".equals(status)) {
                getView().showTipNotification(ResManager.loadKDString("该数据已被移除，请勿重复操作。", "EafcHandoverAcceptListPlugin_4", "eafc-collect", new Object[0]));
            } else {
                // Only after every check passes does the confirmation open. Its answer is routed
                // to deleteRecFile.
                final ConfirmCallBackListener listener = new ConfirmCallBackListener(REMOVE_REC_FILE_CONFIRM_KEY, this);
                getView().showConfirm(ResManager.loadKDString("是否确认移除？", "EafcHandoverAcceptListPlugin_5", "eafc-collect", new Object[0]), MessageBoxOptions.OKCancel, listener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Both confirmations share this handler and are told apart by callback id. Only a Yes
        // result continues; any other answer does nothing.
        String callBackId = evt.getCallBackId();
        if (REMOVE_REC_FILE_CONFIRM_KEY.equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                deleteRecFile();
            }
        } else if (RE_ACCEPT_CONFIRM_KEY.equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                deleteAndReAccept();
            }
        }
    }

    /**
     * Removes what an earlier parse of the focused record produced. For each linked file-receive
     * row it deletes the derived bill or invoice and unlinks and recycles boxes, then marks the
     * row 4. It then deletes the linked volume and sets the record's status to D.
     */
    private void deleteRecFile() {
        // The removal runs in one required transaction. Any throw inside marks rollback, so
        // deleted bills, invoices, box relations and status changes from this call are all undone
        // together. Stored files are deleted only after the transaction has closed.
        final List<String> fileUrls = new ArrayList<>(16);
        try (final TXHandle h = TX.required()) {
            try {
                final Object focusRowPkId = getFocusRowPkId();
                final DynamicObject handOverAcceptDyn = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eafc_handoveraccept");
                final String source = handOverAcceptDyn.getString("source");
                // Each receive detail row points back to this record through receiveid. The same
                // filter later finds the volume receive row.
                QFilter filter = new QFilter("receiveid", "=", Long.valueOf(focusRowPkId.toString()));
                DynamicObject[] fileReceiveDynArray = BusinessDataServiceHelper.load("eafc_file_receive_dir",
                        "classify,base_bill_id,warehousingstatus", filter.toArray());
                for (DynamicObject fileRecDyn : fileReceiveDynArray) {
                    final Object businessTypeObj = fileRecDyn.get("classify");
                    // Rows with no classify, or whose classify has no eafc_billid, are skipped
                    // completely. They are not deleted and keep their current warehousingstatus.
                    if (Objects.isNull(businessTypeObj)) {
                        continue;
                    }
                    final DynamicObject businessType = (DynamicObject) businessTypeObj;
                    final Object entityName = businessType.get("eafc_billid");
                    if (Objects.isNull(entityName)) {
                        continue;
                    }
                    // 删除 有关联的数据
                    Object baseBillId = fileRecDyn.get("base_bill_id");
                    // A null, empty or "0" base_bill_id means no bill was created for this row.
                    // The row is still marked 4 below.
                    if (Objects.nonNull(baseBillId) && StringUtils.isNotEmpty(baseBillId.toString()) && !"0".equals(baseBillId.toString())) {
                        // Turned into a Long so that the load and the later box and invoice
                        // filters use the numeric id.
                        baseBillId = Long.parseLong(baseBillId.toString());
                        DynamicObject baseBillDyn = BusinessDataServiceHelper.loadSingle(baseBillId, entityName.toString());

                        if (!"eafc_invoice".equals(entityName)) {
                            // Files of source C records are not collected, so their stored files
                            // are kept.
                            if (!"C".equals(source)) {
                                final DynamicObjectCollection entryFileDynCollection = baseBillDyn
                                        .getDynamicObjectCollection("eafc_entryfile");
                                for (DynamicObject fileDyn : entryFileDynCollection) {
                                    fileUrls.add(fileDyn.getString("eafc_fileurl"));
                                }
                            }
                            // Deleting through the entity's delete operation runs its own checks.
                            // A failed result is thrown so the whole transaction rolls back.
                            final OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityName.toString(),
                                    new DynamicObject[]{baseBillDyn}, OperateOption.create());
                            if (!deleteResult.isSuccess()) {
                                throw new KDBizException(String.valueOf(deleteResult.getAllErrorOrValidateInfo()));
                            }
                        } else {
                            // 删除发票
                            Long invoiceType = baseBillDyn.getDynamicObject("invoice_type").getLong("id");
                            // The invoice type code picks the type-specific invoice entity. Rows
                            // of that entity are then matched by serial number together with
                            // archive organisation.
                            Long arcOrg = baseBillDyn.getDynamicObject("eafc_arcorg").getLong("id");
                            String serialNo = baseBillDyn.getString("serial_no");
                            InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(invoiceType);
                            String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
                            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                            QFilter arcOrgFilter = new QFilter("eafc_arcorg", "=", arcOrg);
                            // Invoices are deleted directly rather than through an operation.
                            // Their type-specific rows and bill/voucher links are cleared next,
                            // inside the same transaction.
                            DeleteServiceHelper.delete(baseBillDyn.getDataEntityType(), new Object[]{baseBillDyn});
                            DeleteServiceHelper.delete(sonEntityName, new QFilter[]{serialNoFilter, arcOrgFilter});
                            // 删除发票与单据/凭证的关系
                            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "=", baseBillId)});
                            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "=", baseBillId)});
                            if (!"C".equals(source)) {
                                fileUrls.add(baseBillDyn.getString("download_url"));
                            }
                        }
                        //判断是否有其他文件在用盒子
                        final DynamicObjectCollection billBoxList = QueryServiceHelper.query("eafc_bill_box",
                                "id,eafc_boxid", new QFilter[]{new QFilter("eafc_billid", "=", baseBillId)});
                        // Only bills that sit in a box have box relations to remove and boxes that
                        // may need recycling.
                        if (billBoxList.size() > 0) {
                            // 删除单据与盒子关系
                            DeleteServiceHelper.delete("eafc_bill_box",
                                    new QFilter[]{new QFilter("id", "in",
                                            billBoxList.stream().map(billBox -> billBox.get("id")).toArray())});
                            logger.info("删除单据盒子关系:{}", billBoxList.stream().map(billBox -> billBox.get("id")).collect(Collectors.toList()));
                            final List<Object> boxIdList = Lists.newArrayListWithExpectedSize(billBoxList.size());
                            for (final DynamicObject billBox : billBoxList) {
                                // This count runs after this bill's relations are deleted, so it
                                // counts links from other bills only. For example, a box shared by
                                // bills 1 and 2 still counts 1 after bill 1 is removed and is
                                // kept; a count of 0 marks it empty.
                                if (ORM.create().count(this.getClass().getName(), "eafc_bill_box", new QFilter[]{new QFilter("eafc_boxid", "=", billBox.get("eafc_boxid"))}) == 0) {
                                    boxIdList.add(billBox.get("eafc_boxid"));
                                }
                            }
                            // 回收盒子
                            if (boxIdList.size() > 0) {
                                // offShelf runs before the box is deleted because it loads the box
                                // to find its shelf location and give that slot back.
                                boxIdList.forEach(boxId -> offShelf(boxId));
                                // 删除盒子
                                DeleteServiceHelper.delete(EafcVoucherSoftBoxConstant.DT, boxIdList.toArray());
                                logger.info("删除盒子:{}", boxIdList);
                            }
                        }

                    }
                    // Status 4 marks the detail row as removed. deleteAndReAccept leaves out rows
                    // with this value when it looks for bills to delete.
                    fileRecDyn.set("warehousingstatus", "4");
                }
                SaveServiceHelper.save(fileReceiveDynArray);
                // At most one volume receive row is expected per record, found through the same
                // receiveid filter.
                final DynamicObject volumeReceiveDyn = BusinessDataServiceHelper.loadSingle("eafc_volume_receive_dir", filter.toArray());
                if (null != volumeReceiveDyn) {
                    final long volumeId = volumeReceiveDyn.getLong("volumeid");
                    final DynamicObject volumeDyn = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                    final String volumeStatus = volumeDyn.getString("eafc_volume_stauts");
                    // An archived volume throws. This rolls back every bill, invoice, box and
                    // status change already made in this call.
                    if (EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStatus)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("档案号：%s 已归档，请反归档后重新操作移除。", "EafcHandoverAcceptListPlugin_6", "eafc-collect", new Object[0]), volumeDyn.getString("eafc_archivenum")));
                    }
                    DeleteServiceHelper.delete("eafc_volume", new QFilter[]{new QFilter("id", "=", volumeId)});
                    volumeReceiveDyn.set("warehousingstatus", "4");
                    SaveServiceHelper.save(new DynamicObject[]{volumeReceiveDyn});
                }
                // Status D hides the remove button in packageData and blocks a second removal in
                // removeRecFile.
                handOverAcceptDyn.set("status", "D");
                SaveServiceHelper.save(new DynamicObject[]{handOverAcceptDyn});
            } catch (Throwable e) {
                // Rollback is marked before returning, so the collected files are not deleted and
                // no success message or refresh follows.
                h.markRollback();
                logger.error("移除归档信息包失败", e);
                getView().showErrorNotification(String.format(ResManager.loadKDString("移除失败，%s", "EafcHandoverAcceptListPlugin_7", "eafc-collect", new Object[0]), e.getMessage()));
                return;
            }
        }
        // Runs only after the transaction has committed. It removes the package's bill and invoice
        // files from the file service.
        for (final String fileUrl : fileUrls) {
            fileService.delete(fileUrl);
        }

        getView().invokeOperation("refresh");
        getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "EafcHandoverAcceptListPlugin_8", "eafc-collect", new Object[0]));
    }

    /**
     * Clears the previous parse of the focused record and runs "filereceive" again. Unlike
     * deleteRecFile it runs without a transaction and deletes stored files at once, so steps
     * already done stay done if a later one fails.
     */
    private void deleteAndReAccept() {
        final Object focusRowPkId = getFocusRowPkId();
        final QFilter filter = new QFilter("receiveid", "=", Long.valueOf(focusRowPkId.toString()));
        // Rows already marked 4 by a removal are left out, so bills that were already deleted are
        // not looked up again.
        final QFilter statusFilter = new QFilter("warehousingstatus", "!=", "4");
        // 先删除档案信息
        final DynamicObject volumeReceiveDyn = BusinessDataServiceHelper.loadSingle("eafc_volume_receive_dir", new QFilter[]{filter, statusFilter});
        // The volume is checked first. An archived volume stops the method before any record or
        // file has been deleted.
        if (null != volumeReceiveDyn) {
            final long volumeId = volumeReceiveDyn.getLong("volumeid");
            // queryOne returns null when the volume no longer exists. In that case only the
            // receive rows are cleared.
            final DynamicObject volumeDyn = QueryServiceHelper.queryOne("eafc_volume", "eafc_volume_stauts,eafc_archivenum", new QFilter[]{new QFilter("id", "=", volumeId)});
            if (null != volumeDyn) {
                final String volumeStatus = volumeDyn.getString("eafc_volume_stauts");
                if (EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStatus)) {
                    getView().showErrorNotification(String.format("档案号：%s 已归档，请反归档后重新操作移除。", volumeDyn.getString("eafc_archivenum")));
                    return;
                }
                DeleteServiceHelper.delete("eafc_volume", new QFilter[]{new QFilter("id", "=", volumeId)});
            }
        }
        // This uses the receiveid filter alone, so volume receive rows of every status are
        // deleted, including removed ones.
        DeleteServiceHelper.delete("eafc_volume_receive_dir", filter.toArray());
        final DynamicObject[] fileReceiveDynArray = BusinessDataServiceHelper.load("eafc_file_receive_dir",
                "classify,base_bill_id,warehousingstatus", new QFilter[]{filter, statusFilter});
        for (final DynamicObject fileRecDyn : fileReceiveDynArray) {
            final Object businessTypeObj = fileRecDyn.get("classify");
            if (Objects.isNull(businessTypeObj)) {
                continue;
            }
            final DynamicObject businessType = (DynamicObject) businessTypeObj;
            final Object entityName = businessType.get("eafc_billid");
            if (Objects.isNull(entityName)) {
                continue;
            }
            // 删除 有关联的数据
            final Object baseBillId = fileRecDyn.get("base_bill_id");
            // A null, empty or "0" base_bill_id means no bill exists for this row, so nothing is
            // deleted for it.
            if (Objects.nonNull(baseBillId) && StringUtils.isNotEmpty(baseBillId.toString()) && !"0".equals(baseBillId.toString())) {
                final DynamicObject baseBillDyn = BusinessDataServiceHelper.loadSingle(baseBillId, entityName.toString());
                if (!"eafc_invoice".equals(entityName)) {
                    final DynamicObjectCollection entryFileDynCollection = baseBillDyn.getDynamicObjectCollection("eafc_entryfile");
                    for (final DynamicObject fileDyn : entryFileDynCollection) {
                        // Non-invoice bills have their entry files deleted from the file service
                        // before the bill record itself.
                        fileService.delete(fileDyn.getString("eafc_fileurl"));
                    }
                }
                // Invoices also go through the entity's delete operation here. Their type-specific
                // rows and bill/voucher links are not touched by this method.
                OperationServiceHelper.executeOperate("delete", entityName.toString(), new DynamicObject[]{baseBillDyn}, OperateOption.create());
            }
        }
        // All receive detail rows for the record are deleted, whatever their status, so that
        // "filereceive" can rebuild them from the package.
        DeleteServiceHelper.delete("eafc_file_receive_dir", filter.toArray());
        OperationServiceHelper.executeOperate("filereceive", "eafc_handoveraccept", new Object[]{focusRowPkId}, OperateOption.create());
        getView().invokeOperation("refresh");
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // Only the upload form opened in itemClick uses this action id. A null return means the
        // user closed the form without uploading.
        if ("infoimportdata".equals(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            // 处理上传附件返回
            if (null != returnData) {
                // The return data is taken as the uploaded attachment's map. Its name and size
                // fill the new entry row, and the whole map is passed on as the attachment.
                final Map<String, Object> attachDynMap = (Map<String, Object>) returnData;
                // 保存接收文件
                final DynamicObject eafcHandoveraccept = ORM.create().newDynamicObject("eafc_handoveraccept");
                final Date now = TimeServiceHelper.now();
                // Source A and status A mark a manual upload that is still parsing. The random
                // UUID gives each upload its own lot value.
                eafcHandoveraccept.set("source", "A");
                eafcHandoveraccept.set("lot", UUID.randomUUID().toString());
                eafcHandoveraccept.set("startdate", now);
                eafcHandoveraccept.set("status", "A");
                final DynamicObjectCollection entryentity = eafcHandoveraccept.getDynamicObjectCollection("entryentity");
                final DynamicObject entry = entryentity.addNew();
                entry.set("zipname", attachDynMap.get("name"));
                entry.set("zipsize", attachDynMap.get("size"));
                entry.set("receivaestatus", "A");
                // Saving goes through the save operation so its checks apply. A failure throws
                // before any attachment is stored.
                final OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eafc_handoveraccept",
                        new DynamicObject[]{eafcHandoveraccept}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("保存失败:", "EafcHandoverAcceptListPlugin_9", "eafc-collect", new Object[0]) + operationResult.getAllErrorOrValidateInfo());
                }
                // One object was saved, so the first success id is the new record that receives
                // the attachment.
                final List<Object> successPkIds = operationResult.getSuccessPkIds();
                final Map<String, Object> attachMap = new HashMap<>(16);
                final List<Map<String, Object>> attachMList = new ArrayList<>(16);
                attachMList.add(attachDynMap);
                attachMap.put("attachmentpanelap", attachMList);
                // The temporary upload is stored as a permanent attachment of the new record under
                // the "attachmentpanelap" panel key.
                final DynamicObjectCollection attachCols = AttachmentServiceHelper.saveTempAttachments("eafc_handoveraccept", successPkIds.get(0),
                        null, attachMap);
                // With no stored attachment, the entry keeps an empty attachment url and id, but
                // "filereceive" still runs below.
                if (attachCols.size() > 0) {
                    final QFilter qFilter = new QFilter("id", "in", successPkIds);
                    final DynamicObject[] handoveracceptInfos = BusinessDataServiceHelper.load("eafc_handoveraccept",
                            "entryentity.attachmenturl,entryentity.attachmentid", qFilter.toArray());
                    for (final DynamicObject info : handoveracceptInfos) {
                        final DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
                        for (final DynamicObject row : entryCol) {
                            // Every entry row gets the first stored attachment's file id and
                            // attachment id. Each new record has a single entry row.
                            row.set("attachmenturl", attachCols.get(0).get("ffileid"));
                            row.set("attachmentid", attachCols.get(0).getLong("id"));
                        }
                    }
                    if (handoveracceptInfos.length > 0) {
                        SaveServiceHelper.save(handoveracceptInfos);
                    }
                }
                // 调用解析上传的数据操作
                OperationServiceHelper.executeOperate("filereceive", "eafc_handoveraccept", successPkIds.toArray(), OperateOption.create());
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 超链接按钮点击
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the lot column is handled. Cancelling it stops the default hyperlink action and
        // opens the detail list instead.
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case F_LOT:
                args.setCancel(true);
                // Assumes the list's primary keys are Long values.
                final Long focusRowPkId = (Long) this.getFocusRowPkId();
                this.openTransferReceiveDirList(focusRowPkId);
                break;
            default:
                break;
        }
    }

    private void openTransferReceiveDirList(final Long focusRowPkId) {
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_transfer_receive_dir");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The "lot" parameter carries the record's primary key, not its UUID lot value.
        formShowParameter.setCustomParam("lot", String.valueOf(focusRowPkId));
        getView().showForm(formShowParameter);
    }

    private void downloadZip() {
        // Reached only from the downloadzip button, which packageData shows only when fileurl is
        // not blank. fileurl holds the file-service path of the stored package.
        final Object focusRowPkId = getFocusRowPkId();
        final DynamicObject handOverAcceptDyn = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eafc_handoveraccept");
        final String fileId = handOverAcceptDyn.getString("fileurl");
        final String realPath = fileService.getFileServiceExt().getRealPath(fileId);
        // The real storage path is turned into a download url, which the view then sends to the
        // browser.
        final String downloadUrl = UrlServiceUtils.getDownloadUrl(realPath);
        getView().download(downloadUrl);
    }

    /**
     * Gives a box's slot back to its shelf. The floor location and the shelf each get one used box
     * fewer and one idle box more, and the box's entry rows are removed from both.
     */
    private void offShelf(Object eafcArchiveBoxId) {
        DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        DynamicObject eafcShelfLocation = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
        // A box that never had a shelf location has no counters to update.
        if (eafcShelfLocation == null) {
            return;
        }
        DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcShelfLocation.get("id"), "eafc_floor_config_base");
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle");
        eafcBoxIdle = eafcBoxIdle + 1;
        // For example, a floor with used 5 and idle 0 becomes used 4 and idle 1, and it is then
        // re-enabled below.
        eafcFloorPartConfig.set("eafc_box_used", eafcFloorPartConfig.getInt("eafc_box_used") - 1);
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);
        // Idle is always at least 1 after the increment when it started at 0 or more, so the floor
        // is re-enabled.
        if (eafcBoxIdle > 0) {
            eafcFloorPartConfig.set("enable", "1");
        }
        // 删除分录
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        // Entries are matched by comparing box ids as strings, because the stored id and the
        // passed id may be different types.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                dynamicObjectCollection.remove(i);
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{eafcFloorPartConfig});

        // The parent shelf is reached through the floor's eafc_shelf_fid and gets the same change
        // of one used to idle.
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), "eafc_shelf_config");
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") - 1);
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") + 1);
        SaveServiceHelper.update(eafcShelfConfig);
        // 删除分录
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        // Only the first matching entry on the shelf is removed. The shelf is then saved again so
        // the removal is stored along with the counters updated above.
        for (int i = 0; i < shelfCollection.size(); i++) {
            DynamicObject dynamicObject = shelfCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                shelfCollection.remove(i);
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});

    }


}
