/*
 * Fills four current-month archiving counters for one archive organisation when the form is
 * created: archived volumes, archived cases, archived documents and boxes put on shelves. The
 * organisation comes from eafc_arcorg or, failing that, from the user's default organisation. The
 * statistics helper supplies the filters, splits business types into volume-based and file-based
 * ids, and returns maps from status to count, from which one status per map is read.
 */
package kd.eafc.collect.formplugin.datastatistics;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.collect.helper.EafcArchivedStatisticHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;

/**
 * 工作台当期档案汇总 Form Plugin
 */
public class EafcArchivedCurrentPeriodFormPlugin extends AbstractFormPlugin {

    /**
     * Key under which this view's page id is stored in the parent view's page cache.
     */
    public static final String EAFC_ARCHIVED_CURRPERIOD_PAGEID = "eafc_archived_currperiod_pageId";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String pageId = this.getView().getPageId();
        IFormView parentView = this.getView().getParentView();
        // Stored before the counts are loaded, so it is set even when initCurrentPeriodData
        // returns early.
        parentView.getPageCache().put(EAFC_ARCHIVED_CURRPERIOD_PAGEID,pageId);

        initCurrentPeriodData();
    }


    private void initCurrentPeriodData() {
        EafcArchivedStatisticHelper helper = new EafcArchivedStatisticHelper();
        LocalDate currentDate = LocalDate.now();
        LocalDate firstDayOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth());
        // The period is the first day of the current month; the helper calls below receive it with
        // null as the end argument.
        Date period = helper.convertLocalDateToDate(firstDayOfMonth);

        // 归档范围
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        List<Object> orgIds = new ArrayList<>();
        if(arcOrg != null) {
            orgIds.add(arcOrg.getLong("id"));
        } else {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            DynamicObject arcOrgObj = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter[]{new QFilter("eafc_orgfield", "=", mainOrgId)});
            // With neither a selected nor a default archive organisation, the method returns and
            // none of the four counters is set.
            if(arcOrgObj == null){
                return;
            }
            orgIds.add(arcOrgObj.getLong("id"));
        }
        List<QFilter> queryQFilters = helper.getQueryQFilters(orgIds,Boolean.TRUE,period,null);

        // The split map is read under the keys volumeBsTypeIds and fileBsTypeIds; volume counts
        // use the volume type ids and case counts use the file type ids.
        Map<String, List<Long>> splitBusinessTypeMap = helper.splitBusinessType();

        // 根据业务类型为组卷制来统计,获取已归档的組盒/组卷中已归档的组盒+组盒中已归档的案卷+案卷中已归档的文件
        List<Long> volumeBsTypeIds = splitBusinessTypeMap.get("volumeBsTypeIds");
        Map<String, Integer> volumeDataMap = helper.queryVolumeData(orgIds,volumeBsTypeIds,"eafc_volume_stauts",period,null);

        // 组盒/组卷中已归档的案卷 + 案卷中已归档的的文件
        List<Long> fileBsTypeIds = splitBusinessTypeMap.get("fileBsTypeIds");
        Map<String, Integer> fileDataMap = helper.getFilesData(queryQFilters, fileBsTypeIds, "eafc_data_stauts");

        //获取纸质单据、双电子、单电子已归档的件数
        Map<String, Integer> baseBillDataMap = helper.getElecDocData(queryQFilters, "eafc_data_stauts");

        //获取凭证软盒已上架的盒数
        Map<String, Integer> shelfLocationData = helper.getBoxPutOnShelves(orgIds,"eafc_box_status",period,null);

        // Each counter reads one status from its map and uses 0 when that status is absent; for
        // example, a volume map without the VAR_8 key sets archivedvolumecnt to 0.
        IFormView progressView = this.getView();
        IDataModel model = progressView.getModel();
        // 已归档的组卷件数
        int archivedVolumeCnt = volumeDataMap.get(EafcVolumeConstant.VolumeStauts.VAR_8.getValue()) == null
                ? 0:volumeDataMap.get(EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        model.setValue("archivedvolumecnt", archivedVolumeCnt);
        // 已归档的案卷件数
        int archivedCasesCnt = fileDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null
                ? 0:fileDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        model.setValue("archivedcasescnt",archivedCasesCnt);
        // 已归档的档案件数
        int archivedFileCnt = baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue()) == null
                ? 0:baseBillDataMap.get(EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        model.setValue("archivedfilecnt", archivedFileCnt);
        // 已归档的卷盒上架盒数
        int boxShelfLocationCnt = shelfLocationData.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue()) == null
                ? 0:shelfLocationData.get(EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue());
        model.setValue("archivedboxcnt", boxShelfLocationCnt);
    }

}
