/*
 * Drives the archive record list. After the list binds, each row's operation buttons are shown or
 * hidden according to the record's status, and several operations open follow-up views.
 * Downloading needs exactly one selected record with status 2; that record is printed through a
 * print template into a PDF URL, which is then opened in its download form. Clicking a bill number
 * opens the archive process view as a modal, unless the record's status is 3 to 6. The
 * watch-detail operation opens the record log detail view with the selected ids and a serialized
 * copy of the first record. When the list is opened with CUS_TYPE set to
 * CUS_TYPE_RECORD_LOG_LIST_FG, the download button is hidden.
 */
package kd.eafc.collect.formplugin.rs;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * 归档记录列表插件
 */
public class RecordSaveListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();

        Object cusType = fsp.getCustomParam("CUS_TYPE");
        if ("CUS_TYPE_RECORD_LOG_LIST_FG".equals(cusType)) {
            this.getView().setVisible(false, "eafc_bar_download_record");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        // After an archive is stopped, the view is updated so that the changed record status is
        // shown.
        if ("stop_archive".equals(opKey)) {
            this.getView().updateView();
        } else if ("eafc_bar_download_record".equals(opKey)) {
            downloadRecord();
        }
    }

    private void downloadRecord() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // If zero or several rows are selected, a tip is shown and nothing is downloaded; a
        // download always handles exactly one record.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据！", "RecordSaveListPlugin_0", "eafc-collect", new Object[0]));
            return;
        }
        // 档案
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "eafc_record_save");
        // 只有已归档状态才可以导出
        if (2 != dynamicObject.getInt("eafc_status")) {
            this.getView().showTipNotification(ResManager.loadKDString("不是已归档状态！", "RecordSaveListPlugin_1", "eafc-collect", new Object[0]));
            return;
        }
        // If the print step yields a null or blank URL, the failure tip below is shown.
        String printUrl = recordTabArchive(dynamicObject);
        // 将打印地址转换为下载地址
        String downLoadUrl = printUrl == null ? null : printUrl.replaceAll("print.do\\?", "download.do?");
        // The regex replaces each occurrence of print.do? with download.do?, so .../print.do?id=1
        // becomes .../download.do?id=1. Because the dot is unescaped, it also matches any single
        // character.
        if (StringUtil.isNotBlank(downLoadUrl)) {
            this.getView().openUrl(downLoadUrl);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("打印文件失败", "RecordSaveListPlugin_2", "eafc-collect", new Object[0]));
        }
    }

    /**
     * Builds one print job in sample mode, using as its template the form metadata id looked up by
     * the number eafc_record_save_prt and the record's id as its only bill. It then asks the print
     * service for a PDF URL.
     */
    protected String recordTabArchive(final DynamicObject record) {
        PrintJob printJob = new PrintJob();
        String tplId = MetadataDao.getIdByNumber("eafc_record_save_prt", MetaCategory.Form);
        printJob.setTemplateId(tplId);
        printJob.setFormId("eafc_record_save");
        printJob.setBillIds(Collections.singletonList(record.getLong("id")));
        printJob.setSample(true);
        return PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "billno":
                FormShowParameter fsp = new FormShowParameter();
                // The primary key comes from the selected row whose row key equals the clicked row
                // index; if no selected row matches, get() throws NoSuchElementException.
                Object rsId = ((ListView) this.getView()).getSelectedRows().stream()
                        .filter(v -> v.getRowKey() == args.getRowIndex())
                        .map(v -> v.getPrimaryKeyValue())
                        .findFirst().get();
                // For records whose status is 3, 4, 5 or 6, the click is cancelled with a tip
                // instead of opening the process view. Here the status is compared as a string,
                // whereas downloadRecord reads it as an int.
                QFilter filter = new QFilter("eafc_status", "in", new String[] {"3", "4", "5", "6"});
                filter.and("id", "=", rsId);
                if (QueryServiceHelper.exists("eafc_record_save", filter.toArray())) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("反归档或归档失败的记录不可查看归档界面", "RecordSaveListPlugin_3", "eafc-collect", new Object[0]));
                    break;
                }
                // The process view receives the record id as rsId and opens as a modal dialog.
                fsp.setCustomParam("rsId", rsId);// 档案
                fsp.setFormId("eafc_rs_process");
                fsp.getOpenStyle().setShowType(ShowType.Modal); // 弹窗形式打开
                fsp.setShowTitle(true);
                this.getView().showForm(fsp);
                // The click is cancelled after the form is shown, so the list's default hyperlink
                // handling does not run as well.
                args.setCancel(true);
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        FormOperate source = (FormOperate) args.getSource();
        String optKey = source.getOperateKey();
        // The operation is cancelled with a tip when nothing is selected, or when any selected id
        // no longer exists. A missing id shows up as fewer rows returned than ids sent; for
        // example, 3 ids with only 2 rows found cancels the operation.
        if ("eafc_watch_detail".equals(optKey)) {
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            if (primaryKeys.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据!", "RecordSaveListPlugin_4", "eafc-collect", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", primaryKeys);
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_record_save", "id", qFilter.toArray());
            if (query.size() != primaryKeys.length) {
                getView().showTipNotification(ResManager.loadKDString("选择数据不存在,请刷新!", "RecordSaveListPlugin_5", "eafc-collect", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Only the first selected record is loaded and serialized with
            // EafcRecordSaveConstant.DT, even though every selected id goes into CUS_ID. That
            // record's billno is passed as the batch number.
            Object primaryKey = primaryKeys[0];
            DynamicObject recordSaveDyObj = BusinessDataServiceHelper.loadSingle(primaryKey, "eafc_record_save");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("eafc_record_log_detail");  // 记录日志
            fsp.getOpenStyle().setShowType(ShowType.Modal); // 弹窗形式打开
            Map<String, Object> param = Maps.newHashMap();
            param.put("CUS_ID", primaryKeys);
            param.put("CUS_DyObj", DynamicObjectSerializeUtil.serialize(new Object[] {recordSaveDyObj}, EafcRecordSaveConstant.DT));
            param.put("CUS_TYPE", "CUS_TYPE_RECORD_LOG_WATCH_DETAIL");
            param.put("CUS_BATCH_NUM", recordSaveDyObj.getString("billno"));
            fsp.setCustomParams(param);
            // On success the operation is not cancelled, so it continues after the detail form is
            // shown.
            this.getView().showForm(fsp);

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        showParameter.getCustomParam("CUS_TYPE");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        parameter.setFormId("");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The bill list's after-bind event is routed to afterBindData(AfterBindDataEvent) below,
        // where each row's buttons are adjusted.
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void afterBindData(AfterBindDataEvent evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("billlistap".equals(key)) {
            BillList billlistap = (BillList) this.getControl("billlistap");
            // The loop index doubles as the row index in the operation column, so the order of the
            // query result must match the order of the displayed rows.
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            for (int i = 0; i < queryColl.size(); i++) {
                DynamicObject dynamicObject = queryColl.get(i);
                String status = dynamicObject.getString("eafc_status");

                String[] elementsToAdd = new String[] {"eafc_watch_detail", "stop_archive"};
                ArrayList<String> elements = new ArrayList<>(Arrays.asList(elementsToAdd));
                // Starts from both operation keys and removes those the status allows; whatever
                // remains is hidden for that row. For example, VAR_4 allows both keys so nothing
                // is hidden, while VAR_1 leaves stop_archive hidden.
                List<String> opKeyHideList = getOpKeyShowList(i, status);
                elements.removeAll(opKeyHideList);
                if (!elements.isEmpty()) {
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }

            }
        }
    }

    /**
     * Maps a status value to the operation keys that stay visible. Each listed constant allows
     * eafc_watch_detail, and only VAR_4 also allows stop_archive. A value that matches none of the
     * constants yields an empty list, so both buttons are hidden.
     */
    protected List<String> getOpKeyShowList(int row, final String value) {
        List<String> ret = new ArrayList<>();
        EafcRecordSaveConstant.Status status = EafcRecordSaveConstant.Status.getEnumByValue(value);
        if (status == EafcRecordSaveConstant.Status.VAR_1) {
            ret.add("eafc_watch_detail");
        } else if (status == EafcRecordSaveConstant.Status.VAR_2) {
            ret.add("eafc_watch_detail");
        } else if (status == EafcRecordSaveConstant.Status.VAR_3) {
            ret.add("eafc_watch_detail");
        } else if (status == EafcRecordSaveConstant.Status.VAR_4) {
            ret.add("eafc_watch_detail");
            ret.add("stop_archive");
        } else if (status == EafcRecordSaveConstant.Status.VAR_5) {
            ret.add("eafc_watch_detail");
        } else if (status == EafcRecordSaveConstant.Status.VAR_6) {
            ret.add("eafc_watch_detail");
        }
        return ret;
    }
}
