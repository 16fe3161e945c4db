/*
 * Builds the paged rows of an archive volume entry grid from base-bill records in the
 * eafc_base_bill entity, filtered by values read from the inherited cacheFilterMap. The
 * constructor first counts the matching records. When isFilterBaseFilter and isPzCategory both
 * hold, it collects voucher ids into mainIds with ORM or direct SQL; otherwise it asks the ORM to
 * count getBaseFilter matches. That count sizes the DataPager, which getCurrentPageData later uses
 * to take one page of ids, either as a slice of mainIds or as a paged ORM query. The page's ids
 * are loaded through BusRelationHelper, and each resulting DTO becomes one DynamicObject row of
 * entryType, with stored status codes turned into display names.
 */
package kd.eafc.collect.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.StringUtil;

/**
 * The count, and in the voucher-category path the id list too, are taken once at construction,
 * while the other path re-reads cacheFilterMap each time it queries a page.
 */
public class EntryDataVolDto extends AbstractEntryDataDto {

    private static final Log log = LogFactory.getLog(EntryDataVolDto.class);

    /**
     * Picks the counting method with the same isFilterBaseFilter and isPzCategory test that
     * getCurrentPageData uses, so the pager total matches the source that pages are later drawn
     * from.
     */
    public EntryDataVolDto(IFormView view, DynamicObjectType entryType, int querySize) {
        super(view, entryType, querySize);
        ORM orm = ORM.create();
        int pzCount = 0;
        if (super.isFilterBaseFilter() && super.isPzCategory()) {
            pzCount = searchBaseFilterByDb();
        } else {
            pzCount = orm.count(this.getClass().getName(), "eafc_base_bill",
                    getBaseFilter().toArray(new QFilter[]{}));
        }
        // count and dataPager are inherited fields; the pager is built from the page size and the
        // total just found.
        count = pzCount;
        dataPager = new DataPager(querySize, count);
    }

    /**
     * Gathers ids of PZ-business base bills in the current volume into mainIds and returns
     * mainIds.size() as the row count. Which vouchers qualify depends on businessType. PZ takes
     * the ORM matches of getBaseFilter directly. DY, HD and FP select vouchers linked to bills,
     * bank receipts or invoices that pass the cached filters. Any other businessType adds no ids.
     */
    private int searchBaseFilterByDb() {
        ORM orm = ORM.create();
        String routeKey = EafcBaseBillConstant.DT.getDBRouteKey();
        // Conditions on the linked record under alias sbb. Its business condition uses
        // businessType's id, so for DY or HD the linked record must itself have that business,
        // while the outer queries pin bb to the PZ business id.
        DbPreQueryValue sbbFilter = getBaseFilterSql("sbb");
        // A missing volume relation id becomes 0 because the SQL queries below always bind this
        // placeholder. With 0 they match only base bills whose relation column is 0, whereas
        // getBaseFilter drops the condition for null or 0.
        Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
        if (volumeRelationid == null) {
            volumeRelationid = 0L;
        }
        Long pzId = busMap.get("PZ");
        String sql = "";
        // A set, so a voucher reached through more than one link, for example by both FP queries,
        // is counted once.
        Set<Long> voucherIds = new HashSet<>();
        if ("PZ".equals(businessType)) {
            // The PZ path reuses the ORM filter, which also carries the volume relation and period
            // conditions; only the id column is read from each row.
            try (DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                    "id,eafc_file_code,eafc_business.number",
                    getBaseFilter().toArray(new QFilter[]{}))) {
                Iterator<Row> iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Long baseId = row.getLong("id");
                    voucherIds.add(baseId);
                }
            }
        } else if ("DY".equals(businessType)) {
            // Outer query: vouchers of the PZ business in this volume. Inner query: voucher ids
            // from tk_eafc_voucher_bill whose linked bill sbb passes sbbFilter. Since sbbFilter
            // always tests sbb's business column, links with no matching sbb row fail the where
            // clause despite the left join.
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? " +
                    "and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bill_id "
                    + sbbFilter.getSql() + ")";
            // Placeholders bind in textual order: pzId and volumeRelationid fill the two outer
            // ones, then sbbFilter's values fill its conditions, which is why the pair is handed
            // to margeValFront. The callback's return value of 0 is unused; results are collected
            // into voucherIds.
            DB.query(new DBRoute(routeKey), sql, sbbFilter.margeValFront(new Object[]{pzId, volumeRelationid}), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }
        // Same shape as DY, but the link table is tk_eafc_voucher_bank and sbb joins on the bank
        // receipt id.
        if ("HD".equals(businessType)) {
            // 回单
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? " +
                    "and bb.fid in (select vb.fk_eafc_voucherid from tk_eafc_voucher_bank vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bank_receipt_id "
                    + sbbFilter.getSql() + ")";
            DB.query(new DBRoute(routeKey), sql, sbbFilter.margeValFront(new Object[]{pzId, volumeRelationid}), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }
        if ("FP".equals(businessType)) {
            // 凭证直接关联的发票; 凭证关联单据所关联的发票
            DbPreQueryValue invFilter = getInvoiceFilterSql("inv");

            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
                    + "and bb.fid in (select vi.fk_eafc_voucher_id from tk_eafc_voucher_invoice vi left join t_eafc_invoice inv on inv.fid = vi.fk_eafc_invoice_id "
                    + invFilter.getSql() + ")";
            // The array holds only the two leading values; invFilter's own values, such as the
            // entity status text, follow them in order.
            DB.query(new DBRoute(routeKey), sql, invFilter.margeValFront(new Long[]{pzId, volumeRelationid}), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });

            // Second route: voucher to bill through tk_eafc_voucher_bill, bill to invoice through
            // tk_eafc_bill_invoice, then the invoice filter. Its ids merge into the same set as
            // the direct route.
            sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
                    + "and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_bill_invoice bi  on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id "
                    + "left join t_eafc_invoice inv on inv.fid = bi.fk_eafc_invoice_id " + invFilter.getSql() + ")";
            // invFilter is reused, so both FP queries bind the same value list after pzId and
            // volumeRelationid.
            DB.query(new DBRoute(routeKey), sql, invFilter.margeValFront(new Long[]{pzId, volumeRelationid}), rs -> {
                while (rs.next()) {
                    voucherIds.add(rs.getLong("bb_fid"));
                }
                return 0;
            });
        }

        // mainIds is inherited and appended to, so the returned size includes any ids it already
        // held. getCurrentPageData slices pages from it in the set's iteration order.
        mainIds.addAll(voucherIds);

        return mainIds.size();
    }

    /**
     * Business number PZ plus the org and book-type conditions of getCommonFilter, with no volume,
     * status or period condition.
     */
    private List<QFilter> getPzQfilters() {
        List<QFilter> filterPzList = new ArrayList<>();
        filterPzList.add(new QFilter("eafc_business.number", "=", "PZ"));
        filterPzList.addAll(getCommonFilter());
        return filterPzList;
    }


    /**
     * Turns the cached filters into a SQL where clause over table alias alise, pairing each ? with
     * a value in the same order. The business condition is always present, so the result always
     * starts with " where ". For example, alias sbb with only file code A1 set gives " where
     * sbb.fk_eafc_business = ? and sbb.fk_eafc_file_cod like ?" with values [business id, "%A1%"].
     */
    private DbPreQueryValue getBaseFilterSql(String alise) {
        DbPreQueryValue preQuery = new DbPreQueryValue();
        List<String> filterList = new ArrayList<>();
        List<Object> filterVal = new ArrayList<>();
        filterList.add(alise + ".fk_eafc_business = ?");
        // busMap turns the current business type code into the id compared with fk_eafc_business.
        filterVal.add(busMap.get(this.businessType));
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if (StringUtil.isNotBlank(entityStatusNum)) {

            filterList.add(alise + ".fk_eafc_entity_status = ?");
            filterVal.add(entityStatusNum);
        }

        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if (StringUtil.isNotBlank(fileCode)) {
            filterList.add(alise + ".fk_eafc_file_cod like ?");
            // Wrapped in % on both sides for a contains match, e.g. A1 becomes %A1%.
            filterVal.add("%" + fileCode + "%");
        }

        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if (StringUtil.isNotBlank(fileSign)) {
            filterList.add(alise + ".fk_eafc_file_sign like ?");
            filterVal.add("%" + fileSign + "%");
        }

        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if (orgListId != null) {
            // Org ids are written into the text as literal numbers, e.g. [11, 12] gives forgid in
            // (11,12), so nothing is added to filterVal.
            filterList.add(alise + ".forgid in (" + orgListId.stream().map(item -> item + "").collect(Collectors.joining(",")) + ")");
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        // A book type of 0 is treated the same as none.
        if (bookType != null && bookType != 0) {
            filterList.add(alise + ".fk_eafc_book_type = ?");
            filterVal.add(bookType);
        }
        String sql = " where " + String.join(" and ", filterList);
        preQuery.setSql(sql);
        preQuery.setValues(filterVal);
        return preQuery;
    }

    /**
     * Builds the same conditions as getBaseFilterSql for the invoice table, without the business
     * condition and with fk_eafc_org as the org column. Every condition is optional, so callers
     * append the result as it stands, whether or not it holds a clause.
     */
    private DbPreQueryValue getInvoiceFilterSql(String alise) {
        DbPreQueryValue preQuery = new DbPreQueryValue();
        List<String> filterList = new ArrayList<>();
        List<Object> filterVal = new ArrayList<>();
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if (StringUtil.isNotBlank(entityStatusNum)) {

           filterList.add(alise + ".fk_eafc_entity_status = ?");
           filterVal.add(entityStatusNum);
        }

        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if (StringUtil.isNotBlank(fileCode)) {
            filterList.add(alise + ".fk_eafc_file_cod like ?");
            filterVal.add("%" + fileCode + "%");
        }

        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
       if (StringUtil.isNotBlank(fileSign)) {
            filterList.add(alise + ".fk_eafc_file_sign like ?");
            filterVal.add("%" + fileSign + "%");
        }

        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if (orgListId != null) {
            filterList.add(alise + ".fk_eafc_org in (" + orgListId.stream().map(item -> item + "").collect(Collectors.joining(",")) + ")");
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        if (bookType != null && bookType != 0) {
            filterList.add(alise + ".fk_eafc_book_type = ?");
            filterVal.add(bookType);
        }
        // Only a non-empty list yields a where clause; joining an empty list would leave a bare "
        // where ".
        if (filterList.size() > 0) {
            String sql = " where " + String.join(" and ", filterList);
            preQuery.setSql(sql);
            preQuery.setValues(filterVal);
            return preQuery;
        }
        preQuery.setSql("");
        preQuery.setValues(new ArrayList<>());
        return preQuery;
    }

    /**
     * ORM counterpart of getBaseFilterSql for eafc_base_bill, used both for the count and for the
     * paged query. It also adds the volume relation and the period range, which the SQL builder
     * lacks. The relation is skipped for null or 0, and the period applies only when both dates
     * are cached, inclusive at each end.
     */
    private List<QFilter> getBaseFilter() {
        List<QFilter> filterList = new ArrayList<>();

        // 当前 volumeRelationid
        Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
        if (volumeRelationid != null && volumeRelationid != 0) {
            filterList.add(new QFilter("eafc_volume_relationid", "=", volumeRelationid));
        }

        // 业务类型 单据category
        filterList.add(new QFilter("eafc_business.number", "=", this.businessType));
        // 已电子化
        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if (StringUtil.isNotBlank(entityStatusNum)) {

            filterList.add(new QFilter("eafc_entity_status", "=", entityStatusNum));
        }

        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if (StringUtil.isNotBlank(fileCode)) {
            filterList.add(new QFilter("eafc_file_code", "like", "%" + fileCode + "%"));
        }

        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if (StringUtil.isNotBlank(fileSign)) {
            filterList.add(new QFilter("eafc_file_sign", "like", "%" + fileSign + "%"));
        }

        Date startDate = (Date) cacheFilterMap.get("eafc_period" + "_f_startdate");
        Date endDate = (Date) cacheFilterMap.get("eafc_period" + "_f_enddate");
        if (startDate != null && endDate != null) {
            filterList.add(new QFilter("eafc_period", ">=", startDate));
            filterList.add(new QFilter("eafc_period", "<=", endDate));
        }

        filterList.addAll(getCommonFilter());

        return filterList;
    }

    /**
     * QFilter form of the invoice conditions: status, file code and file sign, then org and book
     * type, with no business, volume or period condition.
     */
    private List<QFilter> getInvoiceFilter() {
        List<QFilter> filterList = new ArrayList<>();

        String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
        if (StringUtil.isNotBlank(entityStatusNum)) {

            filterList.add(new QFilter("eafc_entity_status", "=", entityStatusNum));
        }

        String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
        if (StringUtil.isNotBlank(fileCode)) {
            filterList.add(new QFilter("eafc_file_code", "like", "%" + fileCode + "%"));
        }

        String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
        if (StringUtil.isNotBlank(fileSign)) {
            filterList.add(new QFilter("eafc_file_sign", "like", "%" + fileSign + "%"));
        }

        filterList.addAll(getCommonFilter());

        return filterList;
    }

    /**
     * Org and book-type conditions appended to each of the ORM filter lists built here. The book
     * type is a single id passed with the in operator, and is skipped when null or 0.
     */
    private List<QFilter> getCommonFilter() {
        List<QFilter> filterList = new ArrayList<>();
        List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
        if (orgListId != null) {
            filterList.add(new QFilter("eafc_arcorg", "in", orgListId));
        }

        Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
        if (bookType != null && bookType != 0) {
            filterList.add(new QFilter("eafc_book_type", "in", bookType));
        }
        return filterList;
    }

    /**
     * Builds the rows for page curPage. The page's ids come from a slice of mainIds in the
     * voucher-category path, or otherwise from an ORM query ordered by eafc_volume_serial_no using
     * the pager's start and size. Either way they are loaded through BusRelationHelper, and each
     * DTO from loadDto yields exactly one row, in list order.
     */
    @Override
    public DynamicObjectCollection getCurrentPageData(int curPage) {
        // Setting the page first makes getCurrStart and getCurrSize describe curPage.
        dataPager.setCurrentHtmlPages(curPage);
        int currStart = dataPager.getCurrStart();
        int currSize = dataPager.getCurrSize();
        DynamicObjectCollection dyObjCol = new DynamicObjectCollection();

        List<Long> voucherIds = new ArrayList<>();
        ORM orm = ORM.create();
        if (super.isFilterBaseFilter() && super.isPzCategory()) {
            // An empty page that starts past the end of mainIds returns no rows instead of
            // slicing.
            if (currSize == 0 && mainIds.size() < currStart) {
                return dyObjCol;
            }
            // Takes the slice [currStart, currEnd) of the ids gathered at construction, e.g. start
            // 20 and size 10 take positions 20 to 29. Both ends must lie within mainIds, and
            // subList gives a view backed by mainIds, not a copy.
            int currEnd = currStart + currSize;
            voucherIds = mainIds.subList(currStart, currEnd);
        } else {
            // Only the id column is used here; the full records are loaded afterwards by
            // BusRelationHelper.
            try (DataSet curDataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code",
                    getBaseFilter().toArray(new QFilter[]{}), "eafc_volume_serial_no asc", currStart, currSize)) {
                // 主表
                Iterator<Row> iterator = curDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    voucherIds.add(row.getLong("id"));
                }
            }
        }

        ArcCollectionDataDto arcCollectionData = null;
        // The voucher-category path always loads its ids as PZ, since mainIds holds PZ-business
        // base bills whatever businessType is; the other path loads them as the current business
        // type.
        if (super.isFilterBaseFilter() && super.isPzCategory()) {
            arcCollectionData = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
        } else {
            arcCollectionData = BusRelationHelper.getArcCollectionData(voucherIds, this.businessType, false, false);
        }
        // loadDto gives the DTO list for these ids, and the same list is passed to loadDtoData
        // before any queryObj is read below.
        List<ArcBaseDto> flagBaseDto = arcCollectionData.loadDto();
        this.curArcCollectionDataDto = arcCollectionData;
        putCacheArcCollectionDataDto(view, arcCollectionData);
        arcCollectionData.loadDtoData(flagBaseDto);
        for (int i = 0; i < flagBaseDto.size(); i++) {
            DynamicObject entryObject = new DynamicObject(entryType);
            ArcBaseDto arcBaseDto = flagBaseDto.get(i);
            DynamicObject queryObj = arcBaseDto.getQueryObj();

            entryObject.set("pid", arcBaseDto.getParentId());
            entryObject.set("id", arcBaseDto.getUuid());
            // The base primary key is stored as text, e.g. id 1001 becomes "1001".
            entryObject.set("eafc_base_pk", arcBaseDto.getId() + "");
            entryObject.set("eafc_business", arcBaseDto.getText());
            // A DTO without a query object still gets a row, holding only parent id, uuid, primary
            // key and business text.
            if (queryObj == null) {
                dyObjCol.add(entryObject);
            } else {
                entryObject.set("eafc_org_name", queryObj.get("eafc_arcorg.name"));
                entryObject.set("eafc_org_number", queryObj.get("eafc_arcorg.number"));
                entryObject.set("eafc_book_type_name", queryObj.get("eafc_book_type.name"));
                entryObject.set("eafc_book_type_number", queryObj.get("eafc_book_type.number"));
                // Invoice DTOs map codes through EafcInvoiceConstant and get a fixed FP business
                // number; all other DTOs use EafcBaseBillConstant.
                if (arcBaseDto instanceof ArcInvoiceDto) {
                    entryObject.set("eafc_file_code", queryObj.get("eafc_file_code"));
                    entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));


                    // Stored codes are shown by enum name; a code with no matching enum leaves the
                    // field unset rather than showing the raw value.
                    String storagePeriod = queryObj.getString("eafc_storage_period");
                    EafcInvoiceConstant.StoragePeriod storagePeriodEnum = EafcInvoiceConstant.StoragePeriod.getEnumByValue(storagePeriod);
                    if (storagePeriodEnum != null) {
                        entryObject.set("eafc_storage_period", storagePeriodEnum.getName());
                    }

                    String encryptType = queryObj.getString("eafc_encrypt_type");
                    EafcInvoiceConstant.EncryptType encryptTypeEnum = EafcInvoiceConstant.EncryptType.getEnumByValue(encryptType);
                    if (encryptTypeEnum != null) {
                        entryObject.set("eafc_encrypt_type", encryptTypeEnum.getName());
                    }

                    String entityStatus = queryObj.getString("eafc_entity_status");
                    EafcInvoiceConstant.EntityStatus entityStatusEnum = EafcInvoiceConstant.EntityStatus.getEnumByValue(entityStatus);
                    if (entityStatusEnum != null) {
                        entryObject.set("eafc_entity_status", entityStatusEnum.getName());
                        // Each row that receives an entity status name is logged with its row
                        // uuid.
                        log.info("entityId:{};set eafc_entity_status:{}", entryObject.getString("id"), entityStatusEnum.getName());

                    }

                    // Invoice rows carry a page count but no file count, period or volume serial
                    // number.
                    entryObject.set("eafc_pagecount", queryObj.get("eafc_pagecount"));
                    entryObject.set("eafc_duty_user", queryObj.get("eafc_duty_user"));

                    String openLog = queryObj.getString("eafc_open_log");
                    EafcInvoiceConstant.OpenLog openLogEnum = EafcInvoiceConstant.OpenLog.getEnumByValue(openLog);
                    if (openLogEnum != null) {
                        entryObject.set("eafc_open_log", openLogEnum.getName());
                    }

                    String sourceSystem = queryObj.getString("eafc_source_system");
                    entryObject.set("eafc_source_system", sourceSystem);
                    entryObject.set("eafc_business_number", "FP");


                    String invoiceInspectStatusVal = queryObj.getString("eafc_inspect_status");
                    EafcInvoiceConstant.InspectStatus invoiceInspectStatusEnum = EafcInvoiceConstant.InspectStatus.getEnumByValue(invoiceInspectStatusVal);
                    if (invoiceInspectStatusEnum != null) {
                        entryObject.set("eafc_inspect_status", invoiceInspectStatusEnum.getName());
                    }

                    entryObject.set("eafc_check_result", queryObj.getString("eafc_check_result"));
                } else {
                    // Only voucher DTOs get a volume serial number, read as an int.
                    if (arcBaseDto instanceof ArcVoucherDto) {
                        entryObject.set("eafc_volume_serial_no", queryObj.getInt("eafc_volume_serial_no"));
                    }
                    entryObject.set("eafc_file_code", queryObj.get("eafc_file_code"));
                    entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));
                    entryObject.set("eafc_period", queryObj.get("eafc_period"));
                    entryObject.set("eafc_period_new", queryObj.get("eafc_period_new"));

                    String storagePeriod = queryObj.getString("eafc_storage_period");
                    EafcBaseBillConstant.StoragePeriod storagePeriodEnum = EafcBaseBillConstant.StoragePeriod.getEnumByValue(storagePeriod);
                    if (storagePeriodEnum != null) {
                        entryObject.set("eafc_storage_period", storagePeriodEnum.getName());
                    }

                    String encryptType = queryObj.getString("eafc_encrypt_type");
                    EafcBaseBillConstant.EncryptType encryptTypeEnum = EafcBaseBillConstant.EncryptType.getEnumByValue(encryptType);
                    if (encryptTypeEnum != null) {
                        entryObject.set("eafc_encrypt_type", encryptTypeEnum.getName());
                    }

                    String entityStatus = queryObj.getString("eafc_entity_status");
                    EafcBaseBillConstant.EntityStatus entityStatusEnum = EafcBaseBillConstant.EntityStatus.getEnumByValue(entityStatus);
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

                    String sourceSystem = queryObj.getString("eafc_source_system");
                    entryObject.set("eafc_source_system", sourceSystem);
                    // Unlike invoice rows, the business number here comes from the record's linked
                    // business.
                    entryObject.set("eafc_business_number", queryObj.getString("eafc_business.number"));


                    String inspectStatusVal = queryObj.getString("eafc_inspect_status");
                    EafcBaseBillConstant.InspectStatus inspectStatusEnum = EafcBaseBillConstant.InspectStatus.getEnumByValue(inspectStatusVal);
                    if (inspectStatusEnum != null) {
                        entryObject.set("eafc_inspect_status", inspectStatusEnum.getName());
                    }

                    entryObject.set("eafc_check_result", queryObj.getString("eafc_check_result"));
                }

                // Added once all fields are set, so the collection keeps the DTO order.
                dyObjCol.add(entryObject);
            }

        }
        return dyObjCol;
    }
}
