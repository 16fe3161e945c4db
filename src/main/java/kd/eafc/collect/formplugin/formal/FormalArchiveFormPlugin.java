/*
 * Reacts to clicks on the entryentity grid by opening the clicked row's volume, read from
 * fpy_eafc_volume_id, in eafc_voucher_tree_dyform inside the fpy_eafc_advconchildpanel container.
 * When the form's entity is fpy_formal_archive, the click first makes sure eafc_arc_record_vol_log
 * holds a row for the header batch number (billno) and that volume. If it does not, the log is
 * updated through ArchiveUtil when the eafc_volume record exists. Otherwise the volume log rows
 * and eafc_arc_record_bil_log file rows that another batch holds for the volume are copied under
 * the current batch. Opened child pages are cached per volume id through PageUtils, so a volume
 * already shown is not opened a second time.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 卷档准备表单插件
 */
public class FormalArchiveFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // The base class registration runs first; the row listener is added only when the form has
        // an entryentity grid, so forms without that control register nothing extra.
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks from the entryentity grid are handled; a click whose control key is anything
        // else falls through the switch and does nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "entryentity" -> {
                int rowInde = evt.getRow();
                showVolumeInFileList(rowInde);
            }
        }
    }

    private void showVolumeInFileList(int rowIndex) {
        // A blank volume id cell ends the method, so rows without a volume neither repair nor open
        // anything.
        String volumeId = (String) getModel().getValue("fpy_eafc_volume_id", rowIndex);
        if (StringUtil.isNotBlank(volumeId)){
            //判断是卷档打开还是立卷归档历史查看打开
            DynamicObject dataEntity = this.getModel().getDataEntity();
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            String entityTypeName = dataEntityType.getName();
            // Repair runs before the volume form is opened, so any log rows it writes are saved
            // before getCachePageId shows the volume.
            if ("fpy_formal_archive".equals(entityTypeName)){
                //数据修复
                repairData(volumeId);
            }
            //显示案卷
            getCachePageId(volumeId);
        }
    }

    /**
     *@description 卷与案卷数据修复
     *@param  volumeId 卷ID
     */
    private void repairData(String volumeId){
        // The header billno serves as the batch number that every log row written by the repair is
        // tagged with.
        String batchNum = (String) getModel().getValue("billno");
        // Long.parseLong throws NumberFormatException when the cell is not a decimal number; the
        // blank case was already filtered out by the caller.
        Long volumeIdLong = Long.parseLong(volumeId);
        DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_arc_record_vol_log",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_archivenum,eafc_volume_name,eafc_volume,eafc_showperiod,eafc_catalogue,eafc_org,eafc_book_type,eafc_status,eafc_status_desc,eafc_pkid,eafc_eafc_basedatafield,eafc_business,eafc_arcorg",
                new QFilter("billno","=",batchNum)
                        .and("eafc_pkid","=" ,volumeIdLong).toArray());
        // An existing log row for this batch and volume means nothing needs repair; only an empty
        // result goes on to the checks below.
        if (volumeDyObjs.length == 0) {
            //查询卷数据
            DynamicObject volumeObj = QueryServiceHelper.queryOne("eafc_volume", "id",
                    new QFilter("id","=" ,volumeIdLong).toArray());
            // If the volume record exists, ArchiveUtil.updateVolumeLog gets a one-element id list
            // and the VAR_1 status; if it does not, the log is rebuilt from rows that other
            // batches hold for the same volume id.
            if (null != volumeObj) {
                List<Long> volumeIds = new ArrayList<>();
                volumeIds.add(Long.valueOf(volumeId));
                //更新卷档日志
                ArchiveUtil.updateVolumeLog(batchNum,volumeIds,EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            }else {
                //修复卷档日志
                repairVolumeLog(batchNum,Long.parseLong(volumeId));
            }
        }
    }

    /**
     *@description 修复卷日志
     *@param  batchNum 入库批次号
     *@param  volumeId 卷ID
     */
    private void repairVolumeLog(String batchNum,Long volumeId){
        // 创建卷与案卷日志
        DynamicObject[] recordDyObjs = BusinessDataServiceHelper.load("eafc_arc_record_vol_log",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_archivenum,eafc_volume_name,eafc_volume,eafc_showperiod,eafc_catalogue,eafc_org,eafc_book_type,eafc_status,eafc_status_desc,eafc_pkid,eafc_eafc_basedatafield,eafc_business,eafc_arcorg",
                new QFilter("eafc_pkid","=" ,volumeId).toArray());

        // No log rows for this volume id in any batch means there is nothing to copy, and the
        // method ends without saving.
        if (recordDyObjs.length > 0) {
            // Rows are grouped by billno and only one group is used, the first the map's iterator
            // yields; with logs from two batches, just one batch's rows are copied, chosen by the
            // map's iteration order.
            Map<String, List<DynamicObject>> recordDyIds = Arrays.stream(recordDyObjs)
                    .collect(Collectors.groupingBy(
                            dyObj -> {
                                return dyObj.getString("billno");
                            }));
            List<DynamicObject> recordDyObjNews = recordDyIds.values().iterator().next();
            List<DynamicObject> recordSaveLogList = new ArrayList<>();
            //出明细log
            recordDyObjNews.stream().forEach(dynamicObject ->{
                // Each copy is a new entity, so the source rows stay untouched; the copy takes the
                // current batch number, billstatus A and the VAR_1 status, while the descriptive
                // fields come from the source row.
                DynamicObject recordLog = BusinessDataServiceHelper.newDynamicObject("eafc_arc_record_vol_log");
                recordLog.set("eafc_status", EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
                recordLog.set("billno", batchNum);
                recordLog.set("billstatus", "A");
                recordLog.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
                recordLog.set("eafc_volume", dynamicObject.get("eafc_volume"));
                recordLog.set("eafc_volume_name", dynamicObject.get("eafc_volume_name"));
                recordLog.set("eafc_showperiod", dynamicObject.get("eafc_showperiod"));
                recordLog.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
                recordLog.set("eafc_book_type", dynamicObject.get("eafc_book_type"));
                recordLog.set("eafc_catalogue", dynamicObject.get("eafc_catalogue"));
                recordLog.set("eafc_pkid", dynamicObject.get("eafc_pkid"));
                recordLog.set("eafc_business", dynamicObject.get("eafc_business"));
                recordLog.set("eafc_status_desc", dynamicObject.get("eafc_status_desc"));
                recordSaveLogList.add(recordLog);

                //创建案卷日志
                repairFilesLog(batchNum,volumeId,recordLog);
            });
            // The volume logs are saved only after the loop, so the eafc_business value that
            // repairFilesLog sets on each one is part of the save.
            if (!recordSaveLogList.isEmpty()){
                SaveServiceHelper.save(recordSaveLogList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     *@description 修复案卷日志
     *@param  batchNum 入库批次号
     *@param  volumeId 卷ID
     *@param  recordVolLog 卷日志
     */
    private void repairFilesLog(String batchNum,Long volumeId,DynamicObject recordVolLog){

        // File log rows are linked to the volume through eafc_rel_volume_id, from any batch, and
        // serve as the source for the copies.
        DynamicObject[] recordDyObjs = BusinessDataServiceHelper.load("eafc_arc_record_bil_log",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_archivenum,eafc_catalogue,eafc_org,eafc_book_type,eafc_status_desc,eafc_code,eafc_file_sign,eafc_status,eafc_pkid,eafc_rel_volume_id,eafc_volume_serial_no,eafc_basedatafield,eafc_business,eafc_period,eafc_storage_period,eafc_entity_status,eafc_encrypt_type,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_source_system,eafc_open_log,eafc_arcorg",
                new QFilter("eafc_rel_volume_id","=" ,volumeId).toArray());

        // With no linked file log rows, neither the file logs nor the volume log's eafc_business
        // are written.
        if (recordDyObjs.length > 0) {
            Map<String, List<DynamicObject>> recordDyIds = Arrays.stream(recordDyObjs)
                    .collect(Collectors.groupingBy(
                            dyObj -> {
                                return dyObj.getString("billno");
                            }));
            if (recordDyObjs.length > 0) {
                // The volume log's business type is taken from the eafc_base_bill whose id is the
                // first file log row's eafc_pkid; when that bill no longer exists, the fixed id
                // below is used.
                DynamicObject fileDyObj = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        new QFilter("id","=" ,recordDyObjs[0].get("eafc_pkid")).toArray());
                if (null != fileDyObj){
                    //卷内有案卷才执行
                    recordVolLog.set("eafc_business", fileDyObj.get("eafc_business"));
                }else {
                    recordVolLog.set("eafc_business",Long.valueOf("1479686083028462592"));//默认业务类型

                }
            }

            // As with the volume logs, only the first billno group the map yields is copied.
            List<DynamicObject> recordDyObjNews = recordDyIds.values().iterator().next();
            // DataPagerExecHelper receives the rows with 1000 as its size argument and calls
            // pageProvideList for each slice; each slice is saved in one SaveServiceHelper.save
            // call.
            DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(recordDyObjNews, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                @Override
                public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {

                    List<DynamicObject> recordSaveLogList = new ArrayList<>();
                    for (DynamicObject billLog : pageList) {
                        // Each source row yields a new file log row under the current batch, with
                        // billstatus A and the VAR_1 status, copying its identifying, period and
                        // count fields.
                        DynamicObject recordLog = BusinessDataServiceHelper.newDynamicObject("eafc_arc_record_bil_log");
                        recordLog.set("eafc_status",EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
                        recordLog.set("billno",batchNum);
                        recordLog.set("billstatus","A");
                        recordLog.set("eafc_volume_serial_no",billLog.get("eafc_volume_serial_no"));
                        recordLog.set("eafc_archivenum",billLog.get("eafc_archivenum"));
                        recordLog.set("eafc_file_sign",billLog.get("eafc_file_sign"));
                        recordLog.set("eafc_code",billLog.get("eafc_code"));
                        recordLog.set("eafc_org",billLog.get("eafc_org"));
                        recordLog.set("eafc_arcorg",billLog.get("eafc_arcorg"));
                        recordLog.set("eafc_arcorg",billLog.get("eafc_arcorg"));
                        recordLog.set("eafc_book_type",billLog.get("eafc_book_type"));
                        recordLog.set("eafc_pkid",billLog.get("eafc_pkid"));
                        recordLog.set("eafc_rel_volume_id",billLog.get("eafc_rel_volume_id"));
                        recordLog.set("eafc_period",billLog.get("eafc_period"));
                        // These three fields are copied through getString, so the new row gets the
                        // string form of the source value.
                        recordLog.set("eafc_storage_period",billLog.getString("eafc_storage_period"));
                        recordLog.set("eafc_entity_status",billLog.getString("eafc_entity_status"));
                        recordLog.set("eafc_encrypt_type",billLog.getString("eafc_encrypt_type"));
                        recordLog.set("eafc_filecount",billLog.get("eafc_filecount"));
                        recordLog.set("eafc_pagecount",billLog.get("eafc_pagecount"));
                        recordLog.set("eafc_duty_user",billLog.get("eafc_duty_user"));
                        recordLog.set("eafc_source_system",billLog.get("eafc_source_system"));
                        recordLog.set("eafc_open_log",billLog.get("eafc_open_log"));
                        recordLog.set("eafc_status_desc",billLog.get("eafc_status_desc"));

                        recordSaveLogList.add(recordLog);
                        //自行回填数据
                        DynamicObject fileDyObj = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
                                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                                new QFilter("id","=" ,billLog.get("eafc_pkid")).toArray());
                        // When the file bill exists, its eafc_check_result replaces the
                        // eafc_status_desc copied above, and eafc_basedatafield and eafc_business
                        // come from the bill; otherwise only eafc_business is set to the fixed id
                        // and eafc_basedatafield stays unset.
                        if (null != fileDyObj){
                            //卷内有案卷才执行
                            recordLog.set("eafc_status_desc", fileDyObj.get("eafc_check_result"));

                            recordLog.set("eafc_basedatafield",fileDyObj.get("eafc_basedatafield"));
                            recordLog.set("eafc_business",fileDyObj.get("eafc_business"));
                        }else {
                            recordLog.set("eafc_business",Long.valueOf("1479686083028462592"));//默认业务类型
                        }
                    }
                    if (!recordSaveLogList.isEmpty()){
                        SaveServiceHelper.save(recordSaveLogList.toArray(new DynamicObject[0]));
                    }
                }
            });
        }
    }

    public void getCachePageId(String volumeId) {
        // The child page id is looked up under the volume id; when one is cached, nothing is
        // shown, so clicking the same volume again opens no second page.
        String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), volumeId);

        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("eafc_voucher_tree_dyform");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        String batchNum = (String)getModel().getValue("billno");
        String billstatus = (String) getModel().getValue("billstatus");
        if (StringUtils.isBlank(pageId)) {
            // The opened form receives the volume id as a long, the batch number and a view type,
            // and is placed inside the fpy_eafc_advconchildpanel container in edit status.
            lsp.setCustomParam("CUS_TYPE","CUS_TYPE_TREE_VOLUME_HISTORY_VIEW");
            lsp.setCustomParam("CUS_ID", Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);
            lsp.setCustomParam("CUS_BATCH_NUM",batchNum);
            lsp.getOpenStyle().setTargetKey("fpy_eafc_advconchildpanel");
            //隐藏模块标题
            lsp.setShowTitle(false);
            this.getView().showForm(lsp);
            // The page id is cached only after showForm, under the volume id, which is the key the
            // lookup above checks on later clicks.
            PageUtils.putChildPageIdCache(this.getView(),lsp.getPageId(), volumeId);
        }
    }

    /**
     * A new empty list is returned each call, so this plugin supplies no custom keys to the base
     * class.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList();
    }


}
