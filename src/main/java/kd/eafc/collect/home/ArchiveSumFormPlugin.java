/*
 * Fills a dashboard form with four work-item totals and opens the voucher tidy or pre-archive
 * forms from its three buttons. When new data is created, sumCard walks every business type from
 * BusinessTypeConfig. For each one it counts matching records in that type's bill entity and in
 * eafc_volume, limited to the orgs and book types the user may see, and writes the totals into
 * model fields. getAggregLevel turns a business-type number into an aggregation level from the
 * default category scheme. That level decides which types feed which total and, for the PZ type,
 * which tab the buttons open or whether arranging is refused.
 */
package kd.eafc.collect.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.RespPermEntityDto;
import kd.eafc.common.util.EafcOrgUtil;

public class ArchiveSumFormPlugin  extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ArchiveSumFormPlugin.class);
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";
    private static final String CACHE_PERM_BOOK_TYPE_IDS = "CACHE_PERM_BOOK_TYPE_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only ones click() dispatches on; a button added to the form
        // must also be listed here, or its clicks never reach click().
        this.addClickListeners(new String[]{"eafc_archive_button", "eafc_arrange_button", "eafc_exception_button"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The totals are computed here, once per data creation, through initData and sumCard.
        this.initData();
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The exception button opens the pre-archive form on tab eafc_tabpageap1 with category PZ
        // and, unlike the other two buttons, never looks at the aggregation level.
        if("eafc_exception_button".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_pre_archive_recept");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB", "eafc_tabpageap1");
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY", "PZ");
            getView().showForm(formShowParameter);
        }else if("eafc_arrange_button".equals(key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_voucher_tidy_dy_form");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Level 2 for PZ stops here with the tip (its text says archiving by piece is not
            // supported) and opens nothing. Level 0, which getAggregLevel also returns when no PZ
            // business type exists, falls through and opens the form.
            Integer aggregLevel = getAggregLevel("PZ") ;

            if(aggregLevel == 2){
                getView().showTipNotification(ResManager.loadKDString("档案按件暂不支持","ArchiveSumFormPlugin_0","eafc-collect", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB", "eafc_tabpageap1");
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY", "PZ");
            getView().showForm(formShowParameter);
        }else if("eafc_archive_button".equals(key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_voucher_tidy_dy_form");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Integer aggregLevel = getAggregLevel("PZ");
            // Same form as the arrange button, but the level only picks the first tab: level 2
            // opens eafc_tabpageap4, and every other level, 0 included, opens eafc_tabpageap2.
            if(aggregLevel == 2){
                formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB", "eafc_tabpageap4");
            }else{
                formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB", "eafc_tabpageap2");
            }
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY", "PZ");
            getView().showForm(formShowParameter);
        }

    }

    private void initData() {
        sumCard();
    }

    private void sumCard(){

        // Running totals across all business types; each one ends up in its own model field.
        int sumCollectException = 0;
        int sumToBeArrange = 0;
        int sumRollArchived = 0;
        int sumPieceArchived = 0;

        // Built from the page cache; it supplies permitted org ids per app and entity, and the
        // book-type ids allowed for a given org list.
        RespPermEntityDto respPermEntityDto = EafcOrgUtil.getRespPermEntityDto(this.getView().getPageCache());

        // Per-type "name=count" entries kept only for the log lines at the end; the initial
        // capacity of 8 is just a sizing hint.
        List<String> sumCollectExceptionCollect = new ArrayList<String>(8);
        List<String> sumToBeArrangeCollect = new ArrayList<String>(8);
        List<String> sumRollArchivedCollect = new ArrayList<String>(8);
        List<String> sumPieceArchivedCollect = new ArrayList<String>(8);

        //获取所有业务类型
        BusinessTypeConfig typeConfig = new BusinessTypeConfig();
        List<BusinessTypeDto> businessDtoList = typeConfig.getBusinessDtoList();

        // Orgs for the volume entity do not depend on the business type, so they are fetched once
        // before the loop; volumeBookList below is derived from this same list.
        List<Long> volumeOrgList = respPermEntityDto.getPermOrgIds("ecollect", "eafc_volume");

        for(BusinessTypeDto businessTypeDto:businessDtoList){
            //业务类型对应的单据实体
            String entityId = businessTypeDto.getFormId();

            // Orgs where the user holds ecollect permission on this type's bill entity; they
            // narrow both the record counts and the book types used below.
            List<Long> orgList = respPermEntityDto.getPermOrgIds("ecollect", entityId);
            Set<Long> bookList = respPermEntityDto.getPermBookTypeIds(orgList);
            Set<Long> volumeBookList = respPermEntityDto.getPermBookTypeIds(volumeOrgList);


            //获取当前可以看到的组织ID
            QFilter orgFilter = new QFilter("eafc_arcorg", "in", orgList);
            QFilter volumeOrgFilter = new QFilter("eafc_arcorg", "in", volumeOrgList);

            // The OR with 0L also counts records whose book type is 0, whatever the user's
            // book-type permissions are.
            QFilter bookTypeFilter = new QFilter("eafc_book_type", "in", bookList).or("eafc_book_type","=",0L);

            String businessTypeNum = businessTypeDto.getNumber();
            // A type without a number adds nothing to any total, although the permission lookups
            // above have already run for it.
            if(StringUtils.isEmpty(businessTypeNum)){
                continue;
            }

            //根据业务类型获取档案汇总层级
            Integer aggregLevel = getAggregLevel(businessTypeNum);

            // Level 0, which is also what getAggregLevel returns for an unknown number, drops the
            // type from all four totals.
            if(aggregLevel == 0){
                continue;
            }
            //计数采集异常单行记录
            QFilter exceptionFilter = new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
            // Records with inspect status VAR_0 in the permitted orgs and book types. Every type
            // that passes the level check reaches this count, including FP, HD and DY.
            Integer exceptionObjsCount = ORM.create().count(this.getClass().getName(), entityId, new QFilter[]{exceptionFilter, orgFilter, bookTypeFilter});
            sumCollectException = sumCollectException + exceptionObjsCount;
            sumCollectExceptionCollect.add(businessTypeDto.getName() + "=" + exceptionObjsCount);

            //FP、HD、DY 类型不计算归档与组卷
            if("FP".equals(businessTypeNum) || "HD".equals(businessTypeNum) || "DY".equals(businessTypeNum)){
                continue;
            }

            QFilter pieceArchivedFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            // Records with data status VAR_2; this count is used only when the level is 2.
            Integer archivedObjsCount = ORM.create().count(this.getClass().getName(), entityId, new QFilter[]{pieceArchivedFilter, orgFilter, bookTypeFilter});


            // Example: a level-2 type with 5 VAR_2 records adds 5 to the piece total. A level-1
            // type with the same 5 records adds 5 to the to-be-arranged total instead.
            if(aggregLevel == 2){
                sumPieceArchived = sumPieceArchived + archivedObjsCount;
                sumPieceArchivedCollect.add(businessTypeDto.getName() + "=" + archivedObjsCount);
            }

            if( 1 == aggregLevel){
                //待组卷
                QFilter toBeArrangeFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                // This count uses the same VAR_2 data-status filter as archivedObjsCount, with the
                // same org and book-type filters.
                Integer toBeArrangeObjsCount = ORM.create().count(this.getClass().getName(), entityId, new QFilter[]{toBeArrangeFilter, orgFilter, bookTypeFilter});
                sumToBeArrange = sumToBeArrange + toBeArrangeObjsCount;
                sumToBeArrangeCollect.add(businessTypeDto.getName() + "=" + toBeArrangeObjsCount);

                //计数组卷单据

                QFilter bookTypeVolumeFilter = new QFilter("eafc_eafc_book_type", "in", volumeBookList);

                // A volume counts when its status is VAR_2, VAR_3 or VAR_7 and it belongs to this
                // business type. Long.parseLong throws NumberFormatException if the type id is not
                // numeric text.
                QFilter arrangedFilter = new QFilter("eafc_volume_stauts", "in", new String[]{EafcVolumeConstant.VolumeStauts.VAR_2.getValue(), EafcVolumeConstant.VolumeStauts.VAR_3.getValue(), EafcVolumeConstant.VolumeStauts.VAR_7.getValue()})
                        .and("eafc_eafc_business","=",Long.parseLong(businessTypeDto.getId()));
                Integer arrangedCount = ORM.create().count(this.getClass().getName(), "eafc_volume", new QFilter[]{arrangedFilter, volumeOrgFilter, bookTypeVolumeFilter});

                sumRollArchived = sumRollArchived + arrangedCount ;
                sumRollArchivedCollect.add(businessTypeDto.getName() + "=" + arrangedCount);

            }
        }

        // The per-type breakdowns go only to the log; the model receives just the four sums.
        logger.info("采集异常:" + sumCollectExceptionCollect);
        logger.info("待归档（按件）:"+sumPieceArchivedCollect);
        logger.info("待组卷:"+sumToBeArrangeCollect);
        logger.info("待归档（按卷）:"+sumRollArchivedCollect);
        this.getModel().setValue("eafc_collect_exception", sumCollectException);
        this.getModel().setValue("eafc_to_be_arrange", sumToBeArrange);
        this.getModel().setValue("eafc_roll_archived", sumRollArchived);
        this.getModel().setValue("eafc_piece_archived", sumPieceArchived);
    }



    /**
     * Returns 0 for an empty number, for no matching eafc_business_type row, or for a null first
     * key. Up to 10 keys are fetched but only the first is used, and it is cast to Long.
     */
    private Integer getAggregLevel(String businessNum){
        if(StringUtils.isEmpty(businessNum)){
            return 0;
        }

        List<Object> busIds  = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter("number", "=", businessNum).toArray(), null, 10);
        if(busIds.isEmpty()){
            return 0;
        }
        if(busIds.get(0) == null){
            return 0;
        }
        Long businessId = (Long) busIds.get(0);
        //查询当前单据对应档案管理标准
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        ManagementStandard manaStand = categoryScheme.getManagementStandard(businessId);
        return manaStand.getAggregLevel();
    }

    /**
     * Parses the current user id from the request context and returns the orgs
     * PermissionServiceHelper reports for that user.
     */
    private List<Long> getPermittedOrgs(){
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        //用户有权限的组织列表
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        return userHasPermOrgs.getHasPermOrgs();
    }


}
