/*
 * List plugin that lets users seal ("封档") or unseal selected archive-closure records from the
 * toolbar and that adjusts the accounting-period filter. Each toolbar action loads every selected
 * record on its own and flips eafc_archived_status between "1" and "0". It then stamps the
 * operation type, current user and time, saves the record by itself, reports counts and refreshes
 * the list. setFilter moves period filter values to the first day of their month before the query
 * runs.
 */
package kd.eafc.collect.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArchiveClosureConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ArchiveClosureListPlugin extends AbstractCommonListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three item keys reach itemClick below, so a new button needs its key here as
        // well as a case in the switch.
        addItemClickListeners("eafc_baritemap", "eafc_baritemap1", "eafc_refresh");
    }

    /**
     * 工具条点击事件
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // Keys not listed match no case and do nothing.
        switch (itemKey) {
            case "eafc_baritemap":
                archiveClosure();
                break;
            case "eafc_baritemap1":
                unArchiveClosure();
                break;
            case "eafc_refresh":
                getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * 列表按钮“封档”
     */
    public void archiveClosure() {
        // 获取列表选中行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected the method stops before any load or save.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("请至少勾选一行要封档的数据");
            return;
        }

        int count = 0;
        int noOperateCount = 0;
        // 执行封档操作
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object fid : primaryKeyValues) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.
                    loadSingle(fid, "eafc_archive_closure");
            // A missing or blank status counts as not yet sealed, so it is sealed the same way as
            // "0".
            if (dynamicObject.get("eafc_archived_status") == null
                    || StringUtil.isBlank(dynamicObject.getString("eafc_archived_status"))) {
                dynamicObject.set("eafc_archived_status", "1");
                count++;
            } else if (dynamicObject.getString("eafc_archived_status").equals("0")) {
                dynamicObject.set("eafc_archived_status", "1");
                count++;
            } else if (dynamicObject.getString("eafc_archived_status").equals("1")) {
                noOperateCount++;
                continue;
            }
            // A status that is not blank, "0" or "1" matches no branch: it is not counted, yet it
            // still gets these operator fields and is saved.
            dynamicObject.set("eafc_operate_type", EafcArchiveClosureConstant.ArchivedStatus.VAR_1.getName());
            dynamicObject.set("eafc_operator", RequestContext.get().getUserId());
            dynamicObject.set("eafc_operate_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // Failures are derived, not tracked: with 5 rows selected, 3 sealed and 1 already sealed,
        // the message reports 3 successes and 5 - 3 - 1 = 1 failure, which is the row with an
        // unrecognized status.
        this.getView().showSuccessNotification(count + "条数据封档成功，"
                + (selectedRows.size() - count - noOperateCount) + "条数据封档失败");
        // Refresh so the list shows the new statuses.
        getView().invokeOperation("refresh");
    }

    /**
     * 列表按钮“解封档”
     */
    public void unArchiveClosure() {
        // 获取列表选中行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("请至少勾选一行要反封档的数据");
            return;
        }

        int count = 0;
        int noOperateCount = 0;
        // 执行解封档操作
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object fid : primaryKeyValues) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.
                    loadSingle(fid, "eafc_archive_closure");
            // Mirrors sealing: a missing or blank status is treated as sealed and set to "0", a
            // status already "0" is skipped and counted apart, and other values are saved without
            // being counted.
            if (dynamicObject.get("eafc_archived_status") == null
                    || StringUtil.isBlank(dynamicObject.getString("eafc_archived_status"))) {
                dynamicObject.set("eafc_archived_status", "0");
                count++;
            } else if (dynamicObject.getString("eafc_archived_status").equals("1")) {
                dynamicObject.set("eafc_archived_status", "0");
                count++;
            } else if (dynamicObject.getString("eafc_archived_status").equals("0")) {
                noOperateCount++;
                continue;
            }
            dynamicObject.set("eafc_operate_type", EafcArchiveClosureConstant.ArchivedStatus.VAR_0.getName());
            dynamicObject.set("eafc_operator", RequestContext.get().getUserId());
            dynamicObject.set("eafc_operate_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // Same arithmetic as sealing: selected minus changed minus already unsealed.
        this.getView().showSuccessNotification(count + "条数据反封档成功，"
                + (selectedRows.size() - count - noOperateCount) + "条数据反封档失败");
        getView().invokeOperation("refresh");
    }

    /**
     * 设置过滤条件，过滤会计期间
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        List<QFilter> periodFilters = filters.stream().filter(k ->
                StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                // The value is cast to Date, so each period filter must carry a single date value.
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // Only the day field changes, so a value on the 17th becomes the 1st of the same
                // month and year, and the time of day is kept.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                date = calendar.getTime();

                // The filter object is changed in place, so the query built from e.getQFilters()
                // uses the adjusted date without the list being replaced.
                filterItem.__setValue(date);
            }
        }
    }

}
