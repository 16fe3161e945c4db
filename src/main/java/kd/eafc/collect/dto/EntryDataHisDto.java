/*
 * Builds the paged rows of a grid showing archive history records for one business type. The
 * constructor counts matching records once and sizes a DataPager with that count. When
 * isFilterBaseFilter and isPzCategory both hold, searchBaseFilterByDb collects voucher ids into
 * mainIds. Otherwise the count comes from the log entity eafc_arc_record_bil_log.
 * getCurrentPageData slices or queries one page of ids, loads archive data for them through
 * VolumeBackLogHelper with batchNum, caches it on the view, and maps each flagged history DTO to a
 * DynamicObject of entryType. The filter builders turn the same cacheFilterMap values into either
 * QFilter lists or SQL where-clauses.
 */
package kd.eafc.collect.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordBilLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;

/**
 * className: EntryDataHisDto
 **/
public class EntryDataHisDto extends AbstractEntryDataDto {

    /**
     * Batch number handed to VolumeBackLogHelper on every page load; the count queries in the
     * constructor do not use it.
     */
    private String batchNum;
    private final static Log log = LogFactory.getLog(EntryDataHisDto.class);

    public EntryDataHisDto(IFormView view, DynamicObjectType entryType, int querySize, String batchNum) {
        super(view, entryType, querySize);
        ORM orm = ORM.create();
        int pzCount = 0;
        // In this branch the count is the size of mainIds after searchBaseFilterByDb fills it, and
        // getCurrentPageData later slices that same list; the other branch leaves mainIds
        // untouched.
        if(isFilterBaseFilter() && isPzCategory()){
            pzCount = searchBaseFilterByDb();
        }
        else {
            // Counts the eafc_pkid values of log rows that match getBaseFilter, the same filter
            // getCurrentPageData uses for its paged query, so pages line up with the total.
            pzCount = orm.queryDataSet(this.getClass().getName(), "eafc_arc_record_bil_log", "eafc_pkid", getBaseFilter().toArray(new QFilter[0])).count("eafc_pkid", true);
        }
        this.batchNum = batchNum;
        // count must be set before the DataPager is built, because the pager is sized from it here
        // and nowhere else in this class.
        this.count = pzCount;
        dataPager = new DataPager(querySize, count);
    }

    @Override
    public DynamicObjectCollection getCurrentPageData(int curPage) {
        // The page position is set first because getCurrStart and getCurrSize read it.
        dataPager.setCurrentHtmlPages(curPage);
        int currStart = dataPager.getCurrStart();
        int currSize = dataPager.getCurrSize();
        DynamicObjectCollection dyObjCol = new DynamicObjectCollection();
        List<Long> voucherIds = new ArrayList<>();
        ORM orm = ORM.create();

        // Same condition as in the constructor, so the page comes from the same source the total
        // was counted from.
        boolean baseFilterOnly = isFilterBaseFilter() && isPzCategory();
        if(baseFilterOnly){
            // Returns an empty collection only when the page size is zero and the start lies
            // beyond mainIds, e.g. 10 ids, start 20, size 0.
            if(currSize == 0 && mainIds.size() < currStart){
                return dyObjCol;
            }
            // Example: start 20 and size 10 give subList(20, 30), the ids at positions 20 to 29;
            // subList is a view backed by mainIds.
            int currEnd = currStart + currSize;
            voucherIds = mainIds.subList(currStart, currEnd);
        }
        else {
            // Reads one page of log rows with start offset currStart and at most currSize rows,
            // with distinct on, under the same filter the constructor counted with.
            DataSet curDataSet = orm.queryDataSet(this.getClass().getName(), "eafc_arc_record_bil_log", "eafc_pkid,eafc_code", getBaseFilter().toArray(new QFilter[0]), null, currStart, currSize, WithDistinctable.get());

            // try-with-resources closes the DataSet once its rows are read.
            try (DataSet dataSet = curDataSet) {
                for (Row row : dataSet) {
                    voucherIds.add(row.getLong("eafc_pkid"));
                }
            }
        }

        ArcCollectionDataDto arcCollectionData = null;
        VolumeBackLogHelper backHelper = new VolumeBackLogHelper(batchNum);
        // The base-filter branch always passes "PZ", because searchBaseFilterByDb returns only
        // base bills whose business is the PZ id, whatever businessType is.
        if(baseFilterOnly) {
            arcCollectionData = backHelper.getArcCollectionData(voucherIds, "PZ", false);
        }
        else {
            arcCollectionData = backHelper.getArcCollectionData(voucherIds, businessType, false);
        }
        // Only the DTOs returned here become grid rows.
        List<ArcBaseDto> flagBaseDto = arcCollectionData.getFlagHistoryVoucherDtoList(false);
        // The collection data is kept on the instance and cached on the view before
        // queryHistoryData runs on the flagged list; the loop then reads each DTO's query object.
        this.curArcCollectionDataDto = arcCollectionData;
        putCacheArcCollectionDataDto(this.view, arcCollectionData);
        arcCollectionData.queryHistoryData(flagBaseDto);
        for (ArcBaseDto baseDto : flagBaseDto) {
            DynamicObject entryObject = new DynamicObject(entryType);
            ArcBaseDto arcBaseDto = baseDto;
            DynamicObject queryObj = arcBaseDto.getQueryObj();
            entryObject.set("pid", arcBaseDto.getParentId());
            entryObject.set("id", arcBaseDto.getUuid());
            // The id becomes a string by concatenation, so a null id would show as "null".
            entryObject.set("eafc_base_pk", arcBaseDto.getId() + "");
            entryObject.set("eafc_business", arcBaseDto.getText());
            // A DTO without a query object still yields a row, but only its parent id, uuid, id
            // and text are filled.
            if (queryObj == null) {
                dyObjCol.add(entryObject);
                continue;
            }

            entryObject.set("eafc_org_name", queryObj.get("eafc_arcorg.name"));
            entryObject.set("eafc_org_number", queryObj.get("eafc_arcorg.number"));
            entryObject.set("eafc_book_type_name", queryObj.get("eafc_book_type.name"));
            entryObject.set("eafc_book_type_number", queryObj.get("eafc_book_type.number"));
            // The volume serial number is filled only for voucher DTOs.
            if (arcBaseDto instanceof ArcVoucherDto) {
                entryObject.set("eafc_volume_serial_no", queryObj.getInt("eafc_volume_serial_no"));
            }
            entryObject.set("eafc_file_code", queryObj.get("eafc_code"));
            entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));
            entryObject.set("eafc_period", queryObj.get("eafc_period"));
            String storagePeriod = queryObj.getString("eafc_storage_period");
            // Stored codes are turned into display names through the enum; when the lookup gives
            // null the field stays unset. The encrypt type, entity status and open log fields
            // follow the same pattern below.
            EafcArcRecordBilLogConstant.StoragePeriod storagePeriodEnum = EafcArcRecordBilLogConstant.StoragePeriod.getEnumByValue(storagePeriod);
            if (storagePeriodEnum != null) {
                entryObject.set("eafc_storage_period", storagePeriodEnum.getName());
            }
            String encryptType = queryObj.getString("eafc_encrypt_type");
            EafcArcRecordBilLogConstant.EncryptType encryptTypeEnum = EafcArcRecordBilLogConstant.EncryptType.getEnumByValue(encryptType);
            if (encryptTypeEnum != null) {
                entryObject.set("eafc_encrypt_type", encryptTypeEnum.getName());
            }
            String entityStatus = queryObj.getString("eafc_entity_status");
            EafcArcRecordBilLogConstant.EntityStatus entityStatusEnum = EafcArcRecordBilLogConstant.EntityStatus.getEnumByValue(entityStatus);
            if (entityStatusEnum != null) {
                entryObject.set("eafc_entity_status", entityStatusEnum.getName());
                log.info("entityId:{};set eafc_entity_status:{}", entryObject.getString("id"), entityStatusEnum.getName());
            }
            entryObject.set("eafc_filecount", queryObj.get("eafc_filecount"));
            entryObject.set("eafc_pagecount", queryObj.get("eafc_pagecount"));
            entryObject.set("eafc_duty_user", queryObj.get("eafc_duty_user"));
            String openLog = queryObj.getString("eafc_open_log");
            EafcBaseBillConstant.OpenLog openLogEnum = EafcBaseBillConstant.OpenLog.getEnumByValue(openLog);
            if (openLogEnum != null) {
                entryObject.set("eafc_open_log", openLogEnum.getName());
            }

            // The source system is copied as stored, without any enum mapping.
            String sourceSystem = queryObj.getString("eafc_source_system");
            entryObject.set("eafc_source_system", sourceSystem);

            entryObject.set("eafc_business_number", queryObj.getString("eafc_business.number"));

            dyObjCol.add(entryObject);
        }

        return dyObjCol;
    }

    /**
     * Collects the ids of the vouchers linked to the filtered documents of the current business type
     * into mainIds and returns their count.
     */
    private int searchBaseFilterByDb(){
        // Every SQL branch runs on the route taken from EafcBaseBillConstant.DT.
        ORM orm = ORM.create();
        String routeKey = EafcBaseBillConstant.DT.getDBRouteKey();
        List<Object> sbbParams = new ArrayList<>();
        // Built once and used by the DY and HD branches; it holds the current business id,
        // optional status, code and sign placeholders, and the inline org and book type terms.
        String sbbFilter = getBaseFilterSql("sbb", sbbParams);
        // A missing volume relation id is bound as 0, so the outer queries compare against 0,
        // never against null.
        Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
        if(volumeRelationid == null){
            volumeRelationid = 0L;
        }
        // Every SQL branch binds this id as the outer bb.fk_eafc_business, so the returned ids are
        // always base bills of the PZ business.
        Long pzId = busMap.get("PZ");
        String sql = "";
        Set<Long> voucherIds = new HashSet<>();
        // PZ needs no join: it reads base bill ids straight through the ORM with getBaseFilter.
        if("PZ".equals(businessType)){
            DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code,eafc_business.number", getBaseFilter().toArray(new QFilter[0]));
            try (DataSet curDataSet = dataSet) {
                for (Row row : curDataSet) {
                    Long baseId = row.getLong("id");
                    voucherIds.add(baseId);
                }
            }
        }
        else if("DY".equals(businessType)) {
            // DY keeps vouchers that appear in voucher-bill links whose joined bill sbb passes
            // sbbFilter; the bound values are pzId, the volume id, then sbbParams.
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bill_id "
                    + sbbFilter + ")";
            DB.query(new DBRoute(routeKey), sql, queryParams(pzId, volumeRelationid, sbbParams), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }

        // HD does the same through voucher-bank links joined on the bank receipt id.
        if("HD".equals(businessType)) {
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucherid from tk_eafc_voucher_bank vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bank_receipt_id "
                    + sbbFilter + ")";
            DB.query(new DBRoute(routeKey), sql, queryParams(pzId, volumeRelationid, sbbParams), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }

        // FP filters invoices instead of bills. When no invoice filter is set, invFilter is empty
        // and the subqueries keep every link.
        if("FP".equals(businessType)) {
            List<Object> invParams = new ArrayList<>();
            String invFilter = getInvoiceFilterSql("inv", invParams);
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vi.fk_eafc_voucher_id from tk_eafc_voucher_invoice vi left join t_eafc_invoice inv on inv.fid = vi.fk_eafc_invoice_id "
                    + invFilter + ")";
            DB.query(new DBRoute(routeKey), sql, queryParams(pzId, volumeRelationid, invParams), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
            // This second query reaches invoices through bills linked to the voucher. Collecting
            // into a Set means a voucher found by both queries is counted once.
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_bill_invoice bi  on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id left join t_eafc_invoice inv on inv.fid = bi.fk_eafc_invoice_id "
                    + invFilter + ")";
            DB.query(new DBRoute(routeKey), sql, queryParams(pzId, volumeRelationid, invParams), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }
        // The ids are appended, so the returned size also counts anything mainIds already held.
        mainIds.addAll(voucherIds);
        return mainIds.size();
    }

    /**
     * The order must match the placeholders: the outer business and volume ids come first, then
     * the subquery filter values. Example: status "A" and code "X" give [pzId, volumeId, "A",
     * "X"].
     */
    private Object[] queryParams(Long pzId, Long volumeRelationid, List<Object> filterParams){
        List<Object> params = new ArrayList<>();
        params.add(pzId);
        params.add(volumeRelationid);
        params.addAll(filterParams);
        return params.toArray();
    }

    /**
     * The business id, org ids and book type are written into the text, while status, code and
     * sign are bound in that order. Because the business term is always there, the result always
     * starts with " where ".
     */
    private String getBaseFilterSql(String alise, List<Object> params){
        List<String> filterList = new ArrayList<>();
        filterList.add(alise + ".fk_eafc_business = " + busMap.get(this.businessType));
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if(StringUtil.isNotBlank(entityStatusNum)){
            filterList.add(alise + ".fk_eafc_entity_status = ?");
            params.add(entityStatusNum);
        }
        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if(StringUtil.isNotBlank(fileCode)){
            filterList.add(alise + ".fk_eafc_code = ?");
            params.add(fileCode);
        }
        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if(StringUtil.isNotBlank(fileSign)){
            filterList.add(alise + ".fk_eafc_file_sign = ?");
            params.add(fileSign);
        }
        filterList.addAll( getCommonFilterSql(alise));

        return " where " + String.join(" and ", filterList);
    }

    /**
     * Unlike getBaseFilterSql this has no business condition, and it returns "" when no filter
     * value is set.
     */
    private String getInvoiceFilterSql(String alise, List<Object> params){
        List<String> filterList = new ArrayList<>();
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if(StringUtil.isNotBlank(entityStatusNum)){
            filterList.add(alise + ".fk_eafc_entity_status = ?");
            params.add(entityStatusNum);
        }
        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if(StringUtil.isNotBlank(fileCode)){
            filterList.add(alise + ".fk_eafc_file_cod = ?");
            params.add(fileCode);
        }
        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if(StringUtil.isNotBlank(fileSign)){
            filterList.add(alise + ".fk_eafc_file_sign = ?");
            params.add(fileSign);
        }
        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if(orgListId != null){
            filterList.add(alise + ".fk_eafc_org in (" + orgListId.stream().map(item -> item + "").collect(Collectors.joining(",")) + ")");
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        if(bookType != null&&bookType != 0){
            filterList.add(alise + ".fk_eafc_book_type = " + bookType);
        }
        if(filterList.size() > 0) {
            return " where " + String.join(" and ", filterList);
        }
        return "";
    }

    /**
     * This filter is used both for the log entity and, in the PZ branch, for eafc_base_bill. The
     * volume id is only applied when non-zero.
     */
    private List<QFilter> getBaseFilter(){
        List<QFilter> filterList = new ArrayList<>();
        Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
        if(volumeRelationid != null&&volumeRelationid != 0) {
            filterList.add(new QFilter("eafc_rel_volume_id", "=", volumeRelationid));
        }
        filterList.add(new QFilter("eafc_business.number", "=", this.businessType));
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if(StringUtil.isNotBlank(entityStatusNum)){
            filterList.add(new QFilter("eafc_entity_status", "=", entityStatusNum));
        }
        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if(StringUtil.isNotBlank(fileCode)){
            // Code and sign match as contains-like here, e.g. "12" matches "A120"; the SQL
            // builders compare them by equality.
            filterList.add(new QFilter("eafc_code", "like", "%"+fileCode+"%"));
        }
        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if(StringUtil.isNotBlank(fileSign)){
            filterList.add(new QFilter("eafc_file_sign", "like", "%"+fileSign+"%"));
        }
        // The period range is applied only when both dates are present; a single date is ignored.
        Date startDate = (Date) cacheFilterMap.get("eafc_period_f_startdate");
        Date endDate = (Date) cacheFilterMap.get("eafc_period_f_enddate");
        if(startDate !=null && endDate != null) {
            filterList.add(new QFilter("eafc_period", ">=", startDate));
            filterList.add(new QFilter("eafc_period", "<=", endDate));
        }

        filterList.addAll(getCommonFilter());

        return filterList;
    }

    /**
     * The org condition is added whenever the list is non-null. The book type condition is added
     * only when it is non-null and non-zero.
     */
    private List<QFilter> getCommonFilter(){
        List<QFilter> filterList = new ArrayList<>();

        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if(orgListId != null){
            filterList.add(new QFilter("eafc_arcorg", "in", orgListId));
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        if(bookType != null&&bookType != 0){
            filterList.add(new QFilter("eafc_book_type", "in", bookType));
        }

        return filterList;
    }

    /**
     * This is the SQL-text form of getCommonFilter, with ids written into the string. Example:
     * orgs [1, 2] with alias sbb give "sbb.forgid in (1,2)".
     */
    private List<String> getCommonFilterSql(String alise){
        List<String> filterList = new ArrayList<>();

        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if(orgListId != null){
            filterList.add(alise + ".forgid in (" + orgListId.stream().map(item -> item + "").collect(Collectors.joining(",")) + ")");
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        if(bookType != null&&bookType != 0){
            filterList.add(alise + ".fk_eafc_book_type = " + bookType);
        }

        return filterList;
    }

}
