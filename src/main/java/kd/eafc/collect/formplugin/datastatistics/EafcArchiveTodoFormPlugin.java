/*
 * Backs an archive to-do dashboard form for the current month. When new data is created, it stores
 * its own page id in the parent view's page cache and then builds month-to-date counts for one
 * archive organisation. Those counts go to EafcArchivedStatisticHelper, which writes the progress
 * values into this form's model. Five clickable containers each open a related list or form in a
 * new main tab, and click() chooses the target from the container key.
 */
package kd.eafc.collect.formplugin.datastatistics;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;

public class EafcArchiveTodoFormPlugin extends AbstractFormPlugin {

    /**
     * Cache key in the parent view's page cache under which afterCreateNewData stores this form's
     * page id.
     */
    public static final String EAFC_ARCHIVE_TODO_PAGEID = "eafc_archive_todo_pageId";
    /**
     * These values equal the container keys that registerListener looks up and that click compares
     * against.
     */
    public static final String ERRORDATA = "errordata";
    public static final String VOLUMEDATA = "volumedata";
    public static final String ARCHIVEDATA = "archivedata";
    public static final String BOXDATA = "boxdata";
    public static final String SHELFDATA = "shelfdata";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //异常处理点击事件
        Container errordata = (Container) this.getView().getControl("errordata");
        errordata.addClickListener(this);
        Container volumedata = (Container) this.getView().getControl("volumedata");
        volumedata.addClickListener(this);
        Container archivedata = (Container) this.getView().getControl("archivedata");
        archivedata.addClickListener(this);
        Container boxdata = (Container) this.getView().getControl("boxdata");
        boxdata.addClickListener(this);
        Container shelfdata = (Container) this.getView().getControl("shelfdata");
        shelfdata.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Requires a parent view: the page id is cached on the parent before any statistics are
        // loaded.
        String pageId = this.getView().getPageId();
        IFormView parentView = this.getView().getParentView();
        parentView.getPageCache().put(EAFC_ARCHIVE_TODO_PAGEID, pageId);
        initArchivedTodoData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Events from sources other than containers are ignored, and a container key outside the
        // five listed below opens nothing.
        if (source instanceof Container) {
            Container errordata = (Container)source;
            String key = errordata.getKey();
            if ("errordata".equals(key)) {
                // 打开「预归档」列表
                openNewPage("eafc_pre_archive_recept");
            }else if("volumedata".equals(key)){
                // The volume and archive containers both open the same voucher-tidy form, just as
                // the box and shelf containers share the shelf form.
                openNewPage("eafc_voucher_tidy_dy_form");
            }else if("archivedata".equals(key)){
                openNewPage("eafc_voucher_tidy_dy_form");
            }else if("boxdata".equals(key)){
                openNewPage("eafc_shelf_on_off");
            }else if("shelfdata".equals(key)){
                openNewPage("eafc_shelf_on_off");
            }
        }
    }

    private void openNewPage(String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // Opens the form as a new tab in the main page rather than as a dialog.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Resolves the archive organisation, queries this month's status counts through the helper,
     * folds them into numerator and denominator pairs, and has the helper write each progress into
     * the model.
     */
    private void initArchivedTodoData() {
        //当前月第一天
        LocalDate currentDate = LocalDate.now();
        // Month start serves as the period for every query, so the 17th of a month becomes the 1st
        // of that month.
        LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        Date period = helper.convertLocalDateToDate(firstDayOfMonth);
        //查询所有待办数据
        //1、获取当前组织信息
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        List<Object> orgIds = new ArrayList<>();
        if (arcOrg != null) {
            orgIds.add(arcOrg.getLong("id"));
        } else {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org",
                    new QFilter[]{new QFilter("eafc_orgfield", "=", mainOrgId)});
            if (arcOrgObj != null) {
                orgIds.add(arcOrgObj.getLong("id"));
            }else {
                return;
            }
        }
        //2、构建查询条件
        List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds, Boolean.TRUE, period, null);
        //3、查询当前月份各状态数据
        Map<String, Integer> baseBillDataMap = helper.getBaseBillData(queryQFilters, "eafc_data_stauts");
        // The helper splits business types into the "volumeBsTypeIds" and "fileBsTypeIds" lists;
        // volume ids feed both volume queries and file ids feed the file query.
        Map<String, List<Long>> splitBusinessTypeMap = helper.splitBusinessType();
        List<Long> volumeBsTypeIds = splitBusinessTypeMap.get("volumeBsTypeIds");
        Map<String, Integer> volumeDataMap = helper.queryVolumeData(orgIds, volumeBsTypeIds, "eafc_volume_stauts", period, null);
        List<Long> fileBsTypeIds = splitBusinessTypeMap.get("fileBsTypeIds");
        Map<String, Integer> fileDataMap = helper.getFilesData(queryQFilters, fileBsTypeIds, "eafc_data_stauts");
        Map<String, Integer> volumeBaseBillDataMap = helper.getVolumeBaseBillData(queryQFilters,
                volumeBsTypeIds, "eafc_data_stauts");
        //汇总各待办项数量并计算进度
        IFormView progressView = this.getView();
        IDataModel model = progressView.getModel();
        BigDecimal totalCnt = BigDecimal.ZERO;
        BigDecimal errorCnt = BigDecimal.ZERO;
        BigDecimal volumedCnt = BigDecimal.ZERO;
        BigDecimal volumeTotalCnt = BigDecimal.ZERO;
        BigDecimal archiveCnt = BigDecimal.ZERO;
        BigDecimal archiveTotalCnt = BigDecimal.ZERO;

        BigDecimal totalFileCnt = BigDecimal.ZERO;

        // Every status adds to totalCnt, and only VAR_9 and VAR_12 add to errorCnt; a null count
        // adds zero. With VAR_9=2, VAR_12=1 and one other status at 7, the total is 10 and the
        // error count is 3.
        for (String key : baseBillDataMap.keySet()) {
            BigDecimal value = baseBillDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(baseBillDataMap.get(key).intValue());
            totalCnt = totalCnt.add(value);
            if (EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(key) ||
                    EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(key)) {
                errorCnt = errorCnt.add(value);
            }
        }
        // Volume progress counts only VAR_2 and VAR_3: both add to the total, and only VAR_3
        // counts as done. With VAR_2=4 and VAR_3=6, the total is 10 and the done count is 6.
        for (String key : volumeBaseBillDataMap.keySet()) {
            BigDecimal value = volumeBaseBillDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(volumeBaseBillDataMap.get(key).intValue());
            if (EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)) {
                volumeTotalCnt = volumeTotalCnt.add(value);
            }
            if (EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(key)) {
                volumedCnt = volumedCnt.add(value);
                volumeTotalCnt = volumeTotalCnt.add(value);
            }
        }
        // For file bills, VAR_2 counts as archived, while VAR_2, VAR_4 and VAR_5 all count toward
        // the archive total.
        for (String key : fileDataMap.keySet()) {
            BigDecimal cnt = fileDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(fileDataMap.get(key).intValue());
            totalFileCnt = totalFileCnt.add(cnt);
            if (EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)) {
                archiveCnt = archiveCnt.add(cnt);
            }
            if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(key)
                    || EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(key)
                    || EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(key)) {
                archiveTotalCnt = archiveTotalCnt.add(cnt);
            }
        }
        // Volume statuses add to the same archive counters. With file VAR_2=3 and VAR_4=1, plus
        // volume VAR_2=2, VAR_9=5 and another status at 4, archiveCnt is 5 and archiveTotalCnt is
        // 3+1+2+4=10.
        for (String key : volumeDataMap.keySet()) {
            BigDecimal cnt = volumeDataMap.get(key) == null ? BigDecimal.ZERO
                    : BigDecimal.valueOf(volumeDataMap.get(key).intValue());
            if (EafcVolumeConstant.VolumeStauts.VAR_2.getValue().equals(key)) {
                archiveCnt = archiveCnt.add(cnt);
            }
            if (!EafcVolumeConstant.VolumeStauts.VAR_9.getValue().equals(key)) {
                archiveTotalCnt = archiveTotalCnt.add(cnt);
            }
        }
        // Argument order differs here: error progress takes part before total, while the volume
        // and archive calls take total before part.
        helper.calculateErrorProgress(errorCnt, totalCnt, model);
        helper.calculateVolumeProgress(volumeTotalCnt, volumedCnt, model);
        helper.calculateArchiveProgress(archiveTotalCnt, archiveCnt, model);
        // The helper computes box and shelf progress from the organisation ids and period itself,
        // not from the counts summed above.
        helper.calculateBoxedProgress(orgIds, splitBusinessTypeMap, queryQFilters, model, period);
        helper.calculateBoxPutOnShelvesProgress(orgIds, model, period, helper, null);
    }
}
