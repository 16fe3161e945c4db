/*
 * Creates or edits the archive record behind one collected file, and deletes a whole collection
 * together with its archives, files and volumes. `save` loads the collection info
 * (`eafc_archive_info`) and the file node (`eafc_collect_tree`), then picks the archive entity
 * from the collection's business type number. When no existing record loads, it builds a new one
 * with business type, common fields and a file entry, then copies the JSON values onto it, checks
 * for duplicates, saves the file and the archive, starts inspection and writes a formatted period
 * back to the collection. On the new-record path `save` writes the archive id into the file's
 * comma-separated id tag. `deleteByCollectInfoId` later reads those ids back to find which
 * archives to delete.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * @Description 档案操作服务类
 */
public class ArchiveOperateService {
    /**
     * Returns null when an id is missing, a record does not load, the business type maps to no
     * entity, a duplicate exists or the save operation fails. It returns the saved archive object
     * on success. The duplicate, failure and success paths all notify through the plugin's parent
     * view.
     */
    public DynamicObject save(Long archiveId, Long collectInfoId, Long fileInfoId, JSONObject archiveJson, AbstractFormPlugin plugin){
        if(collectInfoId == null || fileInfoId == null){
            return null;
        }

        //归集信息
        DynamicObject collectInfo = getCollectInfo(collectInfoId);
        if(collectInfo == null){
            return null;
        }
        //文件
        DynamicObject fileInfo = getFileTreeInfo(fileInfoId);
        if(fileInfo == null){
            return null;
        }
        String archiveType = collectInfo.getString("eafc_business_type.number");
        // An empty entity name means the collection's business type number has no archive entity
        // mapped, so nothing is created.
        String entityName = EafcCollectConstant.getEntityMapByBusNum(archiveType);
        if(StringUtils.isEmpty(entityName)){
            return null;
        }
        DynamicObject archiveObj = null;
        // An id of 0 is treated like null, so the new-record branch below runs.
        if(archiveId != null && archiveId != 0 ){
            //编辑修改文件关联的编号单据信息
            archiveObj = BusinessDataServiceHelper.loadSingle(archiveId, entityName);
        }
        boolean addNewFlag = false;
        // Also reached when a non-zero archiveId loads nothing. A fresh global id is then
        // generated, but the caller's archiveId is still the one passed to the duplicate check
        // below.
        if(archiveObj == null){
            //新增文件关联的编号单据信息
            addNewFlag = true;
            Long pkValue = DBServiceHelper.genGlobalLongId();
            archiveObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            archiveObj.set("id", pkValue);

            // The return value is ignored here. For business types outside the listed groups the
            // method returns null after setting `eafc_business`, leaving `eafc_basedatafield`
            // unset.
            setBusinessType(archiveType, archiveObj);
            setCommonField(collectInfo, archiveObj);
            setFileProps(archiveObj, fileInfo);
            //设置文件标签值，用于删除
            fileInfo.set("eafc_file_detail_id_tag", String.valueOf(pkValue).concat(","));

        }
        setCustomProps(archiveObj, archiveJson, archiveType);
        archiveObj.set("modifytime",new Date());
        //查重
        if (ArchiveUtil.checkBusinessRepeat(archiveObj,archiveId)){
            plugin.getView().getParentView().showErrorNotification(ResManager.loadKDString("已存在重复数据，无法保存","ArchiveOperateService_0","eafc-collect",new Object[0]));
            return null;
        }

        //更新文件
        SaveServiceHelper.save(new DynamicObject[] { fileInfo });
        OperationResult operationResult = SaveServiceHelper.saveOperate(entityName, new DynamicObject[] { archiveObj },
                OperateOption.create());
        if(!operationResult.isSuccess()){
            plugin.getView().getParentView().showErrorNotification(ResManager.loadKDString("保存失败：","ArchiveOperateService_1","eafc-collect",new Object[0])+operationResult.getMessage());
            return null;
        }else{
            plugin.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","ArchiveOperateService_2","eafc-collect",new Object[0]));

            archiveId = archiveObj.getLong("id");
            // Inspection runs only if a record with the archive's id loads under `eafc_base_bill`.
            // Otherwise the step is skipped silently.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_base_bill");
            if (baseBill != null) {
                //开始排查
                AbstractFourInspect.startHandleInspect(baseBill, null);
            }

            // `eafc_period` is set directly by `setCustomProps` only for the report types. For
            // other types it holds a value only if `setProps` copied an `eafc_period` key from the
            // JSON.
            Date period = archiveObj.getDate("eafc_period");
            if (StringUtil.isNotEmpty(period)) {
                String format = "yyyy-MM";
                // Chinese sessions use a localized pattern. All other languages use "yyyy-MM",
                // which gives a four-digit year, a dash and a zero-padded month.
                if(RequestContext.get().getLang() == Lang.zh_CN){
                    format = ResManager.loadKDString("yyyy年MM月", "ArchiveOperateService_3", "eafc-collect", new Object[0]);
                }
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                String periodStr = sdf.format(period);
                collectInfo.set("eafc_data_period_str",periodStr);
                SaveServiceHelper.save(new DynamicObject[] { collectInfo });
            }
            return archiveObj;
        }
    }

    /**
     * The collection info must exist. Its business type and volume entries are read without a null
     * check once it is loaded.
     */
    public void deleteByCollectInfoId(Long collectInfoId){
        if(collectInfoId == null){
            return;
        }
        //归集信息
        DynamicObject collectInfo = getCollectInfo(collectInfoId);
        //删除关联文件
        QFilter archiveIdFilter = new QFilter("eafc_archiveid", "=", collectInfoId);
        DynamicObject[] archiveFiles = BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_file_detail_id_tag",
                archiveIdFilter.toArray());
        // With no files there are no archives to remove, so only the volumes and the collection
        // info are deleted before returning.
        if(archiveFiles == null || archiveFiles.length == 0){
            //删除卷册
            deleteVolumes(collectInfo);
            // 删除归集信息
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_archive_info"),
                    new Object[] { collectInfoId });
            return;
        }
        List<Long> allFileIds = new ArrayList<>(8);
        for(DynamicObject archiveFile:archiveFiles){
            if(archiveFile != null){
                String fileDetailIdsStr = archiveFile.getString("eafc_file_detail_id_tag");
                // A literal "null" is treated the same as an empty tag.
                if(StringUtils.isEmpty(fileDetailIdsStr) || "null".equals(fileDetailIdsStr)){
                    continue;
                }
                // A tag such as "123,456," yields ids 123 and 456, and empty pieces are skipped. A
                // non-numeric piece makes `Long.parseLong` throw before any deletion has happened.
                String[] fileIds = fileDetailIdsStr.split(",");
                if(fileIds.length == 0){
                    continue;
                }
                for(String fileId : fileIds){
                    if(!StringUtils.isEmpty(fileId)&& !"null".equals(fileId)){
                        allFileIds.add(Long.parseLong(fileId));
                    }
                }

            }
        }
        // Deletion order is archives, collection info, files, then volumes. The volumes are read
        // from the in-memory collection object loaded above, so its entries stay readable after
        // the record itself is deleted.
        String archiveType = collectInfo.getString("eafc_business_type.number");
        //删除各个档案
        deleteByFileIds(allFileIds, archiveType);
        //删除归集信息
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_archive_info"),
                new Object[] { collectInfoId });
        //删除关联的所有文件
        DeleteServiceHelper.delete("eafc_collect_tree", archiveIdFilter.toArray());
        //删除卷册
        deleteVolumes(collectInfo);
    }

    /**
     * 删除卷册
     */
    private void deleteVolumes(DynamicObject collectInfo) {
        // Each entry's `eafc_case_number` holds a volume id as text. The set keeps each volume
        // once even when several entries share it.
        DynamicObjectCollection archiveEnts = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // 归集维度不为“1”时不删除卷册
        if(!"1".equals(collectInfo.getString("eafc_collect_dimension"))){
            return;
        }
        Set<Long> volumeIdSet = new HashSet<>();
        for (int i = 0; i < archiveEnts.size(); i++) {
            DynamicObject archiveEnt = archiveEnts.get(i);
            String volumeIdStr = archiveEnt.getString("eafc_case_number");
            if (StringUtils.isNotBlank(volumeIdStr)) {
                volumeIdSet.add(Long.parseLong(volumeIdStr));
            }
        }
        if(volumeIdSet.size()>0){
            DynamicObject[] syncVolumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"),
                    new QFilter("id","in", volumeIdSet).toArray());
            // Volumes go through the "delete" operation rather than a direct delete, so that
            // operation's own rules run. Its result is not checked.
            OperationServiceHelper.executeOperate("delete", "eafc_volume", syncVolumes,OperateOption.create());
        }
    }

    /**
     * An empty id list or an unmapped business type returns before any load or delete.
     */
    private void deleteByFileIds(List<Long> fileIds, String archiveType) {
        if(CollectionUtils.isEmpty(fileIds)){
            return;
        }
        String entityName = EafcCollectConstant.getEntityMapByBusNum(archiveType);
        if(StringUtils.isEmpty(entityName)){
            return;
        }
        // Invoices ("FP") keep their detail rows in separate entities keyed by serial number, so
        // they take their own path. Other types clear `eafc_entryfile` and the item entry mapped
        // to the type, save, then delete by id.
        if("FP".equals(archiveType)){
            deleteInvoice(fileIds);
        }else{
            // 清空单据分录文件
            DynamicObject[] sonFileObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]),
                    EntityMetadataCache.getDataEntityType(EafcCollectConstant.getEntityMapByBusNum(archiveType)));
            if(sonFileObjs != null && sonFileObjs.length>0){
                for(DynamicObject sonFileObj : sonFileObjs){
                    if(sonFileObj != null){
                        sonFileObj.getDynamicObjectCollection("eafc_entryfile").clear();
                        if(!StringUtils.isEmpty(EafcCollectConstant.getEntityItemMap().get(archiveType))){
                            sonFileObj.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(archiveType)).clear();
                        }
                        sonFileObj.getDynamicObjectCollection("eafc_entryfile").clear();
                    }
                }
                SaveServiceHelper.save(sonFileObjs);
            }

        }
        // Every branch ends by deleting the archive records themselves by id from the entity
        // mapped to the business type.
        QFilter idFilter = new QFilter("id", "in", fileIds);
        // 删除档案文件
        DeleteServiceHelper.delete(entityName, idFilter.toArray());
    }

    /**
     * Each invoice's type selects the sub-entity and up to two entry names. All sub-records
     * sharing the invoice's serial number then have those entries cleared, saved and deleted.
     * Invoice types with no enum match are skipped.
     */
    private void deleteInvoice(List<Long> fileIds){
        DynamicObject[] mainInvoiceObjs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("eafc_invoice"));
        if(mainInvoiceObjs != null && mainInvoiceObjs.length != 0){
            for(DynamicObject mainObj : mainInvoiceObjs){
                if(mainObj != null){
                    Long invoiceType = mainObj.getLong("invoice_type.id");
                    String serialNo = mainObj.getString("serial_no");
                    String sonEntity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    InputInvoiceTypeEnum inputInvoiceTypeEnum =  InputInvoiceTypeEnum.getByCode(invoiceType);
                    if(inputInvoiceTypeEnum != null){
                        String entryName1 = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz1());
                        String entryName2 = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz2());
                        // The field list joins the entry names that are present. With names A and
                        // B it becomes "A,B"; with only B it becomes "B".
                        String itemFields = "";
                        if(!StringUtils.isEmpty(entryName1)){
                            itemFields = entryName1;
                        }
                        if(!StringUtils.isEmpty(entryName2)){
                            if (StringUtils.isEmpty(itemFields)) {
                                itemFields = entryName2;
                            } else {
                                itemFields = itemFields.concat(",").concat(entryName2);
                            }
                        }
                        DynamicObject[] allItems = BusinessDataServiceHelper.load(sonEntity, itemFields,
                                serialNoFilter.toArray());
                        for (DynamicObject items : allItems) {
                            if (items != null) {
                                if (!StringUtils.isEmpty(entryName1)) {
                                    items.getDynamicObjectCollection(entryName1).clear();
                                }
                                if (!StringUtils.isEmpty(entryName2)) {
                                    items.getDynamicObjectCollection(entryName2).clear();
                                }
                            }
                        }
                        // 通过清空分录，进行删除
                        deleteSonItems(allItems, sonEntity, serialNoFilter);
                    }

                }
            }
        }
    }

    private void deleteSonItems(DynamicObject[] allItems, String sonEntityName, QFilter serialNoFilter) {
        // Saving the cleared collections first removes the entry rows. The delete by serial number
        // then removes the sub-records themselves.
        SaveServiceHelper.save(allItems);
        DeleteServiceHelper.delete(sonEntityName, serialNoFilter.toArray());
    }

    /**
     * There is no check on the mapped entity name here. Callers pass a business type that has an
     * archive entity.
     */
    public DynamicObject getArchiveInfoById(String archiveType, Long archiveId){
        String entityName = EafcCollectConstant.getEntityMapByBusNum(archiveType);
        return BusinessDataServiceHelper.loadSingle(archiveId, entityName);
    }

    public static DynamicObject setBusinessType(String archiveType, DynamicObject archiveObj) {
        // The business type id is the first id returned for the type number. A category id is then
        // chosen by group: ledger types use "ZB", report types use "BB", and "DZD", "YETJB" and
        // "SWZL" use "QT".
        Long businessTypeId = (Long) VolumeUtil.getBusinessIdByNumber(new String[] { archiveType }).get(0);
        archiveObj.set("eafc_business", businessTypeId);
        if("ZZ".equals(archiveType)||"MXZ".equals(archiveType)
                || "XJRJZ".equals(archiveType) || "CKRJZ".equals(archiveType) || "GDZCKP".equals(archiveType)){
            Long id = (Long) VolumeUtil.getCategoryIdByNumber(new String[] { "ZB" }).get(0);
            archiveObj.set("eafc_basedatafield", id);
        }else if("YB".equals(archiveType) || "JB".equals(archiveType) || "BNB".equals(archiveType) || "NB".equals(archiveType)){
            archiveObj.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[] { "BB" }).get(0));
        }else if("DZD".equals(archiveType) || "YETJB".equals(archiveType) || "SWZL".equals(archiveType)){
            archiveObj.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[] { "QT" }).get(0));
        }else{
            return null;
        }
        return archiveObj;
    }

    /**
     * Org and book type must be present on the collection info, because their ids are read for the
     * category lookup at the end.
     */
    public void setCommonField(DynamicObject collectInfo, DynamicObject archiveObj) {
        Date createTime = new Date();
        DynamicObject org = collectInfo.getDynamicObject("eafc_org");
        DynamicObject bookType = collectInfo.getDynamicObject("eafc_book_type");
        collectInfo.getString("eafc_business_type.number");
        archiveObj.set("org", org);
        archiveObj.set("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg"));
        archiveObj.set("eafc_book_type", bookType);
        //批次号
        archiveObj.set("eafc_batchnum", collectInfo.getString("eafc_batch_no"));
        //创建档案管理员
        ArchiveUtil.createBookManager(org, bookType);

        DateUtils.formatDate(createTime, "yyyyMMdd");
        // 创建日期
        archiveObj.set("createtime", createTime);
        // 创建人
        archiveObj.set("creator", RequestContext.get().getUserId());
        //更新时间
        archiveObj.set("eafc_update_time", createTime);
        //数据状态
        archiveObj.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        //单据状态 ：手动
        archiveObj.set("eafc_entity_status", "1");
        //来源系统 ：手工
        archiveObj.set("eafc_source_system", ResManager.loadKDString("手工","ArchiveOperateService_4", "eafc-collect",new Object[0]));

        DynamicObject categoryDyObj = getCategoryDyObj(org.getLong("id"),bookType.getLong("id"),collectInfo.getDynamicObject("eafc_business_type").getLong("id"));
        if(categoryDyObj != null){
            // When the matching category has no open-log value, the default `VAR_1` is used. When
            // no category is found, the field is left as it is.
            archiveObj.set("eafc_open_log",  StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log"))? EafcCategoryEditConstant.OpenLog.VAR_1.getValue():categoryDyObj.getString("eafc_open_log"));
        }

    }
    /**
     * The category is looked up in the default scheme for the org and book type, matched by
     * business type id.
     */
    protected DynamicObject getCategoryDyObj(Long orgId, Long bookTypeId, Long businessTypeId) {
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(orgId,bookTypeId);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(businessTypeId);
    }
    // 设置自定义属性
    public void setCustomProps(DynamicObject archiveObj, JSONObject archiveJson, String archiveType) {
        // Monthly ("YB"), quarterly ("JB"), half-yearly ("BNB") and yearly ("NB") reports build
        // their period from the JSON year plus a start month. Every other type takes the JSON
        // `eafc_period` as it is.
        archiveObj.set("modifytime",new Date());
        archiveObj.set("eafc_update_time", new Date());
        DataEntityPropertyCollection properties = archiveObj.getDynamicObjectType().getProperties();
        // 设置基类字段值
        setProps(properties, archiveObj, archiveJson);
        //属期
        Date datePeriod = null;
        if("YB".equals(archiveType)||"JB".equals(archiveType)||"BNB".equals(archiveType)||"NB".equals(archiveType)){
            Date yearDate = archiveJson.getDate("eafc_year");
            String yearStr = DateUtils.format(yearDate, "yyyy");
            //默认1月
            String yearMonth = "01";
            // A one-digit month is zero-padded: "3" becomes "03", giving "yyyy03".
            if("YB".equals(archiveType) && StringUtils.isNotBlank(archiveJson.getString("eafc_month"))){
                yearMonth = archiveJson.getString("eafc_month");
                if (yearMonth.length() == 1) {
                    yearMonth = "0".concat(yearMonth);
                }
            }else if("JB".equals(archiveType) && StringUtils.isNotBlank(archiveJson.getString("eafc_season"))){
                // Season 2, 3 or 4 maps to months 04, 07 or 10. Season 1 or any other value keeps
                // 01. For example, season 3 builds "yyyy07", which parses to the first day of
                // July.
                if("2".equals(archiveJson.getString("eafc_season"))){
                    yearMonth = "04";
                }else if("3".equals(archiveJson.getString("eafc_season"))){
                    yearMonth = "07";
                }else if("4".equals(archiveJson.getString("eafc_season"))){
                    yearMonth = "10";
                }
            }else if("BNB".equals(archiveType) && StringUtils.isNotBlank(archiveJson.getString("eafc_half_year")) && "2".equals(archiveJson.getString("eafc_half_year"))){
                yearMonth = "07";
            }
            String datePeriodStr = yearStr.concat(yearMonth);
            datePeriod = DateUtils.stringToDate(datePeriodStr, "yyyyMM");
            //设置属期
            archiveObj.set("eafc_period", datePeriod);
        }else {
            datePeriod = archiveJson.getDate("eafc_period");
        }
        //设置新属期显示
        archiveObj.set("eafc_period_new", PeriodUtils.formatPeriodNew(datePeriod));
        // The item entry is replaced by exactly one new row filled from the same JSON. Item
        // properties named like header keys therefore receive the same values.
        if(!StringUtils.isEmpty(EafcCollectConstant.getEntityItemMap().get(archiveType))){
            DynamicObjectCollection archiveItems = archiveObj.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(archiveType));
            archiveItems.clear();
            DynamicObject archiveItem = archiveItems.addNew();
            DataEntityPropertyCollection itemProperties = archiveItem.getDynamicObjectType().getProperties();
            // 设置子项中的值
            setProps(itemProperties, archiveItem, archiveJson);
        }
    }

    private void setProps(DataEntityPropertyCollection properties, DynamicObject archiveObj, JSONObject archiveJson) {
        // Only properties whose names appear as JSON keys are set. Absent keys leave the existing
        // values untouched, so an edit can update just some fields.
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            if (archiveJson.containsKey(propName)) {
                // A non-null `eafc_year` is stored as a four-digit year string rather than a date.
                if("eafc_year".equals(propName) && archiveJson.getDate(propName) != null){
                    //处理年份特殊情况
                    archiveObj.set("eafc_year",DateUtils.format(archiveJson.getDate(propName), "yyyy"));
                }else{
                    // Date-time properties go through fastjson's `getDate` conversion. Other
                    // properties get the raw JSON value.
                    if(prop instanceof DateTimeProp){
                        Date date = archiveJson.getDate(propName);
                        archiveObj.set(propName,date);
                    }else {
                        archiveObj.set(propName,archiveJson.get(propName));
                    }

                }

            }
        }
    }

    public void setFileProps(DynamicObject archiveObj, DynamicObject fileObj){
        DynamicObjectCollection billObjs = archiveObj.getDynamicObjectCollection("eafc_entryfile");
        // The file entry is cleared first, so an archive always ends up with at most one file row.
        // A null file leaves the entry empty.
        billObjs.clear();
        if(fileObj == null){
            return;
        }
        DynamicObject newFileObj = billObjs.addNew();
        newFileObj.set("eafc_filetype", "1");
        newFileObj.set("eafc_filename", fileObj.getString("eafc_file_name"));
        newFileObj.set("eafc_fileurl", fileObj.getString("eafc_file_url"));
        newFileObj.set("eafc_file_createtime", fileObj.getDate("createtime"));
        newFileObj.set("eafc_file_updatetime", fileObj.getDate("modifytime"));
        String fileHash = fileObj.getString("eafc_file_hash");
        if(!StringUtils.isEmpty(fileHash)){
            // Hashes longer than 50 characters are cut to their first 49 characters. A
            // 64-character hash, for example, is stored as 49 characters.
            if(fileHash.length() > 50){
                fileHash = fileHash.substring(0, 49);
            }
            newFileObj.set("eafc_filehash", fileHash);
        }
        newFileObj.set("eafc_decimalfield", fileObj.getBigDecimal("eafc_file_size"));

    }

    /**
     * A null id returns null without querying. Otherwise the result is the loaded file node, or
     * null when nothing loads.
     */
    public DynamicObject getFileTreeInfo(Long fileTreeId){
        if(fileTreeId == null){
            return null;
        }
        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(fileTreeId, "eafc_collect_tree");
        if(fileInfo == null){
            return null;
        }
        return fileInfo;
    }

    /**
     * A null id returns null without querying. Otherwise the result is the loaded collection info,
     * or null when nothing loads.
     */
    public DynamicObject getCollectInfo(Long pkValue) {
        if(pkValue == null){
            return null;
        }
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_info");
        if(collectInfo == null){
            return null;
        }
        return collectInfo;
    }

}
