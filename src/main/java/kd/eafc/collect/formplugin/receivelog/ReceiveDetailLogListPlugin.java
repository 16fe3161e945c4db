/*
 * Drives the receive detail log list opened from one receive log row. When a "rowId" custom
 * parameter is present, the plugin loads that eafc_archive_log record, limits the list to rows
 * with the same batch number ordered by business then id, and shows the batch rerun button only
 * for request type "1". Period column values are reformatted as year-month text. The viewdesc
 * operation opens a modal description form. The batchrerun operation first checks the month for an
 * archive closure, then, under a distributed lock, resets upload XML data, deletes detail logs,
 * marks the parent log for rerun and queues its id.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 资料接收-接收明细日志
 */
public class ReceiveDetailLogListPlugin extends AbstractCommonListPlugin {

    private static Log logger = LogFactory.getLog(ReceiveDetailLogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object rowId = customParams.get("rowId");
        if (rowId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rowId, "eafc_archive_log");
            // The button stays visible only when fpy_request_type is exactly the string "1"; any
            // other value, including null, hides it, and without a rowId its visibility is left as
            // it is.
            getView().setVisible("1".equals(dynamicObject.getString("fpy_request_type")), "fpy_batch_rerun");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object rowId = customParams.get("rowId");
        if (rowId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rowId, "eafc_archive_log");
            List<QFilter> qFilters = e.getQFilters();

            // The filter is added to the event's own list, so the rows are narrowed to the
            // parent's batch; without a rowId no filter or ordering is added.
            qFilters.add(new QFilter("eafc_batch_num", "=", dynamicObject.get("eafc_batch_num")));
            e.setOrderBy("eafc_business,id");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc column = (ColumnDesc) e.getSource();
        // A null source means there is no column to format, so the value passes through unchanged.
        if (column == null) {
            return;
        }

        if (StringUtils.equals("eafc_period", column.getFieldKey())) {
            Object[] values = (Object[]) e.getFormatValue();
            // Only the first element is rewritten; null or short values such as "" or "-" are kept
            // as they are, so parsing is never tried on them.
            if (values[0] == null || values[0].toString().length() <= 3) {
                return;
            }

            String parseTime = values[0].toString();
            String format = "yyyy-MM";
            // The default pattern gives a four-digit year, a hyphen and a two-digit month; a
            // Simplified Chinese session uses a pattern loaded from the resource key instead.
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "ReceiveDetailLogListPlugin_0", "eafc-collect", new Object[0]);
            }
            values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), format);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if ("viewdesc".equals(operateKey)) {
            // Only the first successful primary key is shown, even when several rows were
            // selected.
            Object id = args.getOperationResult().getSuccessPkIds().get(0);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("fpy_view_log_desc");
            fsp.setCustomParam("id", id);
            fsp.setCustomParam("entityName", "eafc_archive_detail_log");
            fsp.setCustomParam("selectField", "fpy_desc_tag");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
        } else if ("batchrerun".equals(operateKey)) {
            // The closure check uses only the first selected row's period, organization and book
            // type, and its result blocks the whole selection.
            if (checkClosure(args.getOperationResult().getSuccessPkIds().get(0))) {
                this.getView().showTipNotification("数据已封档，无法进行操作！");
                return;
            }

            // tryLock does not wait, so if the lock is already held the user is asked to retry;
            // try-with-resources releases the lock on exit either way.
            try (DLock lock = DLock.create("ArchiveRequestTask_lock")) {
                //尝试获取锁
                if (lock.tryLock()) {
                    batchReRun(args.getOperationResult().getSuccessPkIds());
                    // The list control is refreshed so the deleted detail rows disappear.
                    this.getView().updateView("billlistap");
                    this.getView().showSuccessNotification("等待重新执行，请返回资料接收列表查看状态");
                } else {
                    this.getView().showTipNotification("重新执行失败，请稍候再试");
                }
            }
        }
    }

    /**
     * 重试单据
     *
     * @param ids 流水ID
     */
    private void batchReRun(List<Object> ids) {
        // The parent log is found later through the batch number of the first id only.
        DynamicObject detailLogObj = QueryServiceHelper.queryOne("eafc_archive_detail_log", "id,eafc_batch_num,eafc_uniqueid",
                new QFilter[]{new QFilter("id", "=", ids.get(0))});

        // Ids are processed in pages of up to 10000, so 25000 ids give pages of 10000, 10000 and
        // 5000; the params map passed to each page is empty.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(ids, 10000, new HashMap<>());
        // 按每组10000个id分段调用方法-----分段处理数据
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                        "id,eafc_uniqueid,eafc_batch_num,eafc_business.number",
                        new QFilter[]{new QFilter("id", "in", pageList)});

                // Rows whose business number is "FP" are kept out of both the status reset and the
                // deletion.
                List<DynamicObject> dynamicObjectList = dynamicObjects.stream().filter(dynamicObject -> !"FP".equals(dynamicObject.getString("eafc_business.number")))
                        .collect(Collectors.toList());

                Set<String> uniqueIdSet = dynamicObjectList.stream()
                        .map(dynamicObject -> dynamicObject.getString("eafc_uniqueid"))
                        .collect(Collectors.toSet());

                // The batch number comes from the page's first queried row, which may be an "FP"
                // row; upload XML rows of that batch whose unique id belongs to a non-FP row are
                // reset to status VAR_3.
                DynamicObject[] xmlDataObjs = BusinessDataServiceHelper.load("fpy_upload_xml_data", "id,fpy_status", new QFilter[]{
                        new QFilter("fpy_batch_num", "=", dynamicObjects.get(0).getString("eafc_batch_num")),
                        new QFilter("fpy_uniqueid", "in", uniqueIdSet)
                });
                for (DynamicObject xmlDataObj : xmlDataObjs) {
                    xmlDataObj.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_3.getValue());
                }
                SaveServiceHelper.update(xmlDataObjs);


                // 删除明细日志
                dynamicObjectList.forEach(detailLog -> DeleteServiceHelper.delete("eafc_archive_detail_log", new QFilter[]{
                        new QFilter("eafc_uniqueid", "=", detailLog.get("eafc_uniqueid")),
                        new QFilter("eafc_business.number", "=", detailLog.get("eafc_business.number"))
                }));

            }
        });

        // 修改对应主表状态和进度等信息
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle("eafc_archive_log",
                "id,fpy_request_param,fpy_request_param_tag,eafc_status,eafc_progress", new QFilter[]{
                        new QFilter("eafc_batch_num", "=", detailLogObj.getString("eafc_batch_num"))
                });


        // The full request JSON lives in fpy_request_param_tag; it is parsed, flagged with
        // reRunSingle and written back.
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(logObj.getString("fpy_request_param_tag"), Map.class);
        paramMap.put("reRunSingle", "true");
        String requestParam = SerializationUtils.toJsonString(paramMap);
        // The parent log returns to status VAR_10 and its progress is cleared to "-".
        logObj.set("eafc_status", EafcArchiveLogConstant.Status.VAR_10.getValue());
        logObj.set("eafc_progress", "-");

        // Only the display field is shortened: a 130-character JSON becomes its first 100
        // characters plus "...", 103 in all, while the tag keeps the full text.
        logObj.set("fpy_request_param", requestParam.length() <= 100 ? requestParam : requestParam.substring(0, 100) + "...");
        logObj.set("fpy_request_param_tag", requestParam);

        SaveServiceHelper.save(new DynamicObject[]{logObj});
        logger.info("ReceiveDetailLogListPlugin归档通知参数:{}", paramMap);
        // 清理缓存
        ReceiveLogListPlugin.removeCache(logObj.get("id"));
        // The parent id is queued as a string on request_task_wait_list after its cache entry is
        // removed.
        CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", logObj.get("id") + "");
    }

    /**
     * 判断是否封档
     *
     * @param id 流水ID
     */
    private boolean checkClosure(Object id) {
        // A closure matches when its period falls within the calendar month of this row's period
        // and its organization and book type match, with archived status "1".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_archive_detail_log");
        // 当月起始日，当月结束日；
        Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(dynamicObject.getDate("eafc_period"));

        QFilter archivalQFilter = new QFilter("eafc_period", ">=", periodStartAndEnd[0])
                .and("eafc_period", "<=", periodStartAndEnd[1])
                .and("eafc_arcorg", "=", dynamicObject.getLong("eafc_arcorg.id"))
                .and("eafc_book_type", "=", dynamicObject.getLong("eafc_book_type.id"))
                .and("eafc_archived_status", "=", "1");
        return QueryServiceHelper.exists("eafc_archive_closure", archivalQFilter.toArray());
    }

    /**
     * Empty override; unlike the other overrides here, it does not call super.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }
}
