/*
 * Imports store configurations from an uploaded spreadsheet. Each valid store is saved with its
 * area entries, its generated shelves and the layer-node records of each shelf. uploadStoreConfig
 * reads the file through a listener chosen by bill type and checks the row count. It then calls
 * validateStoreConfig, which runs validateHeaderFields and validateOtherFields (the area checks)
 * and then saveStoreConfigImport for each store. Saving opens a transaction. A saveEntryEntity
 * overload builds the area entries and keys them, addShelfObj builds shelves per area,
 * countBoxTotal sizes each shelf, and addNodeObj writes the nodes. The instance field errorRows is
 * shared by all these steps and is read and reset only by uploadStoreConfig, so two imports
 * running on one instance would mix their counts.
 */
package kd.eafc.collect.formplugin.pre.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.enums.CellExtraTypeEnum;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.toolkit.utils.StringUtils;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigBody;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigDTO;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigHeader;
import kd.eafc.collect.formplugin.pre.easyexcel.factory.ExcelListenerFactory;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;

/**
 * 库房导入方法
 */
public class StroreConfigImportService {

    private static final Log       logger           = LogFactory.getLog(StroreConfigImportService.class);
    /**
     * The five allowed place labels, from ones up to ten-thousands. validateHeaderFields uses a
     * label's index (0 to 4) to pick the maximum shelf count, from 9 to 99999.
     * getShelfSerialBitStr maps the same labels to the zero-padding widths "1" to "5" used in area
     * and shelf numbers.
     */
    private static final List<String>  shelfSerialBitList = Arrays.asList("个位", "十位", "百位", "千位", "万位");
    /**
     * Kept per instance. The validation and save steps add to it, and
     * uploadStoreConfig copies it into the result and then sets it back to 0.
     */
    private int                  errorRows        = 0;


    /**
     * Returns a two-element list: the number of store DTOs read, then the number that failed
     * validation or saving. Any exception returns null, including the empty-file and too-many-rows
     * checks below. The caller therefore gets no message, only null.
     */
    public List<Integer> uploadStoreConfig(String fileUrl, String billType) {

        List<Integer> resultRows;
        //读取excel文件，读取xsltx文件，得到所有行数据，每一行都新增一个实体类
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            ExcelListenerFactory listenerFactory = new ExcelListenerFactory();
            ExcelValidateListener<?> validateListener = listenerFactory.getValidateListener(billType);
            // The first three rows are treated as headers. MERGE extra reading makes EasyExcel
            // pass merged-cell regions to the listener as well as cell data. doRead blocks until
            // the whole first sheet has been fed to the listener.
            EasyExcel.read(inputStream, validateListener.getDataClass(), validateListener).extraRead(CellExtraTypeEnum.MERGE).sheet().headRowNumber(3).doRead();
            // The count comes from the listener's counter of read rows. It can differ from the
            // number of store DTOs later taken from getResultList.
            int totalRows = validateListener.getCount().get();
            if (totalRows == 0) {
                // Thrown inside the try, so it is caught below and logged, and the method returns
                // null.
                throw new IllegalArgumentException(ResManager.loadKDString("请填写数据再上传","ImportRelationsFormPlugin_2","eafc-collect",new Object[0]));
            }
            //批量导入不能超过1000行
            else if (totalRows > 1000) {
                // Exactly 1000 rows is still accepted; 1001 is rejected through the same
                // catch-and-return-null path.
                throw new IllegalArgumentException(ResManager.loadKDString("单次导入限制不超过1000行","ImportRelationsFormPlugin_3","eafc-collect",new Object[0]));
            }
            //校验并保存导入的库房信息，统计导入失败行数
            List<StoreConfigDTO> resultList = validateListener.getResultList();
            // Validation and saving happen here. Each rejected store raises errorRows before it is
            // copied into the result.
            validateStoreConfig(resultList);
            //删除上传的文件
            fileService.delete(fileUrl);
            // The uploaded file is deleted only on this success path. Any earlier exception leaves
            // it in the file service.
            resultRows = new ArrayList<>();
            // The first element is the DTO count, so a store whose body spans several sheet rows
            // counts once.
            resultRows.add(resultList.size());
            resultRows.add(errorRows);
            // Reset so the next call on the same instance starts counting from zero.
            errorRows = 0;
        } catch (Exception e) {
            logger.error("引入库房的excel解析失败", e);
            return null;
        }
        return resultRows;
    }

    /**
     * Each store passes three steps in order. Failing either validation step skips saving that
     * store and raises errorRows. saveStoreConfigImport raises errorRows itself when it rejects or
     * fails.
     */
    public void validateStoreConfig(List<StoreConfigDTO> storeConfigDTOList){
        logger.info("开始校验库房信息");
        // An exception from one store, for example non-numeric text reaching Integer.parseInt,
        // counts that store in errorRows, and the loop moves on to the next store.
        for (StoreConfigDTO storeConfigDTO : storeConfigDTOList) {
            try {
                StoreConfigHeader header = storeConfigDTO.getHeader();
                List<StoreConfigBody> bodyList = storeConfigDTO.getBodyList();

                //校验除去三区信息之外的信息，错误直接跳出不保存
                boolean validateRequireFields = validateHeaderFields(header, bodyList);
                if (!validateRequireFields) {
                    errorRows++;
                    continue;
                }
                //对区域的三个字段分开控制
                boolean validateOtherFields = validateOtherFields(header, bodyList);
                if (!validateOtherFields) {
                    errorRows++;
                    //三区信息有误则跳过,不保存库房
                    continue;
                }
                //保存导入的库房信息
                saveStoreConfigImport(header, bodyList);
            } catch (Exception e) {
                // 捕获并打印异常信息
                logger.error("库房导入失败", e);
                errorRows++;
            }
        }
    }

        /**
         * Checks the required header fields in a fixed order, logs the first problem and returns
         * false at once. The logged row is header.getRowIndex() + 1. A non-numeric shelf count
         * makes Integer.parseInt throw rather than return false, and validateStoreConfig catches
         * that.
         */
        public boolean validateHeaderFields(StoreConfigHeader header, List<StoreConfigBody> bodyList) {
        //获取表头的行数
        Integer rowIndex = header.getRowIndex() + 1;
        //【必填】库房编码
        String number = header.getNumber();
        if (StringUtils.isBlank(number)) {
            logger.error("第{}行库房编码为空", rowIndex);
            return false;
        } else {
            // Codes of up to four characters pass. For example "K001" is accepted and "K0001" is
            // rejected.
            if (number.length() > 4) {
                logger.error("第{}行库房编码为：{}，超过五位数", rowIndex, header.getNumber());
                return false;
            }
        }
        //【必填】库房名称
        String name = header.getName();
        if (StringUtils.isBlank(name)) {
            logger.error("第{}行库房名称为空", rowIndex);
            return false;
        }
        //【必填】密集架流水号位制
        String shelfSerialBit = header.getShelfSerialBit();
        if (StringUtils.isBlank(shelfSerialBit)) {
            logger.error("第{}行密集架流水号位制为空", rowIndex);
            return false;
        } else {
            // Only the five labels in shelfSerialBitList are accepted, matched exactly with no
            // trimming.
            if (!shelfSerialBitList.contains(shelfSerialBit)) {
                logger.error("第{}行密集架流水号位制为：{}，不在允许范围内", rowIndex, shelfSerialBit);
                return false;
            }
        }
        //根据密集架流水号位制，判断密集架的最大允许组数
        int bitIndex = shelfSerialBitList.indexOf(shelfSerialBit);
        int maxShelfNum;
        switch (bitIndex) {
            case 0:
                maxShelfNum = 9;
                break;
            case 1:
                maxShelfNum = 99;
                break;
            case 2:
                maxShelfNum = 999;
                break;
            case 3:
                maxShelfNum = 9999;
                break;
            case 4:
                maxShelfNum = 99999;
                break;
            default:
                maxShelfNum = 0;
                break;
        }
        //【必填】密集架组数
        String shelfNum = header.getShelfNum();
        if (StringUtils.isBlank(shelfNum)) {
            logger.error("第{}行密集架组数为空", rowIndex);
            return false;
        } else {
            // For example, with a limit of 999, a shelf count of "1000" is rejected and "999"
            // passes.
            if (Integer.parseInt(shelfNum) > maxShelfNum) {
                logger.error("第{}行密集架组数为：{}，超过最大允许组数：{}", rowIndex, shelfNum, maxShelfNum);
                return false;
            }
        }
        //【必填】归档组织
        String arcOrgNum = header.getArcOrgNum();
        if (StringUtils.isBlank(arcOrgNum)) {
            logger.error("第{}行归档组织为空", rowIndex);
            return false;
        } else {
            QFilter qFilter = new QFilter("number", "=", arcOrgNum);
            // The archive organization must exist in eafc_arc_org with a number equal to the cell
            // text.
            boolean exists = QueryServiceHelper.exists("eafc_arc_org", qFilter.toArray());
            if (!exists) {
                logger.error("第{}行归档组织编码为：{}，不存在", rowIndex, arcOrgNum);
                return false;
            }
        }
        //【必填】是否设置区域
        String areaConfig = header.getAreaConfig();
        // Only non-blank is checked here. validateOtherFields compares the value with the
        // localized "是" to decide whether area rows are validated.
        if (StringUtils.isBlank(areaConfig)) {
            logger.error("第{}行是否设置区域为空", rowIndex);
            return false;
        }
        //【必填】档案控制策略
        String arcTrlStrategy = header.getArcTrlStrategy();
        if (StringUtils.isBlank(arcTrlStrategy)) {
            logger.error("第{}行档案控制策略为空", rowIndex);
            return false;
        } else {
            // The allocation-organization codes are required only under this strategy. Each code
            // must also exist.
            if (arcTrlStrategy.equals(ResManager.loadKDString("按组织分配", "ImportRelationsFormPlugin_10", "eafc-collect", new Object[0]))) {
                //按组织分配时，【必填】库房分配组织编码
                String arcorgPermission = header.getArcorgPermission();
                if (StringUtils.isBlank(arcorgPermission)) {
                    logger.error("第{}行库房分配组织编码为空", rowIndex);
                    return false;
                }
                // The permission cell holds comma-separated organization codes. Each is trimmed
                // before lookup, and the first missing one rejects the store; the log shows the
                // untrimmed code.
                for (String code : arcorgPermission.split(",")) {
                    if (!QueryServiceHelper.exists("eafc_arc_org", new QFilter("number", "=", code.trim()).toArray())) {
                        logger.error("第{}行库房分配组织编码为：{}，不存在", rowIndex, code);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    //校验区域中的编号和名称字段
    public boolean validateOtherFields(StoreConfigHeader header, List<StoreConfigBody> bodyList){
        //获取表头的行数
        Integer rowIndex = header.getRowIndex() + 1;
        //【选填】行政区划编码
        String area = header.getArea();
        // The administrative area and manager number are optional. Each is checked against its
        // base data only when it is present.
        if(!StringUtils.isBlank(area)){
            //判断行政区划编码存不存在
            QFilter qFilter = new QFilter("number", "=", area);
            boolean exists = QueryServiceHelper.exists("bd_admindivision", qFilter.toArray());
            if(!exists){
                logger.error("第{}行行政区划编码为：{}，不存在", rowIndex, area);
                return false;
            }
        }
        //【选填】管理员工号
        String managerNum = header.getManagerNum();
        if(!StringUtils.isBlank(managerNum)){
            QFilter qFilter = new QFilter("number", "=", managerNum);
            boolean exists = QueryServiceHelper.exists("bos_user", qFilter.toArray());
            if(!exists){
                logger.error("第{}行管理员工号为：{}，不存在", rowIndex, managerNum);
                return false;
            }
        }
        //【必填】是否设置区域
        if(header.getAreaConfig().equals(ResManager.loadKDString("是", "ImportRelationsFormPlugin_11", "eafc-collect", new Object[0]))){
            // Area body rows are validated only when area configuration is "是". Otherwise the body
            // rows are ignored here, and saving builds one default area instead.
            boolean validateBodyFields = validateBodyFields(header, bodyList);
            if(!validateBodyFields){
                return false;
            }
        }
        return true;
    }

    //区域面积之和
    public double countAreaSum(List<StoreConfigBody> bodyList){
        // Blank area cells count as 0. Non-numeric text throws NumberFormatException to the
        // caller. For example, cells "10.5", "" and "4" give 14.5.
        double areaSum = 0;
        for(StoreConfigBody body : bodyList){
            String areaNum = body.getAreaArea();
            if(!StringUtils.isBlank(areaNum)) {
                areaSum += Double.parseDouble(areaNum);
            }
        }
        return areaSum;
    }

    //区域密集架组数之和
    public int countShelfNumSum(List<StoreConfigBody> bodyList){
        // Blank shelf-count cells count as 0. For example, cells "3", "" and "5" give 8.
        // Non-numeric text throws.
        int shelfNumSum = 0;
        for(StoreConfigBody body : bodyList){
            String areaShelfNum = body.getAreaShelfNum();
            if(!StringUtils.isBlank(areaShelfNum)) {
                shelfNumSum += Integer.parseInt(areaShelfNum);
            }
        }
        return shelfNumSum;
    }


    //校验区域及区域表体
    public boolean validateBodyFields(StoreConfigHeader header, List<StoreConfigBody> bodyList){
        //获取表头的行数
        Integer rowIndex = header.getRowIndex() + 1;
        //【必填】区域表体
        for(StoreConfigBody body : bodyList){
            //【必填】区域名称
            String areaName = body.getAreaName();
            // Every body row needs an area name. The log shows that body row's own number, not the
            // header's.
            if(StringUtils.isBlank(areaName)){
                logger.error("第{}行区域名称为空", body.getRowIndex() + 1);
                return false;
            }
        }
        //区域面积之和和不能大于总面积
        String storeArea = header.getStoreArea();
        // The store area is optional. When present, it must be at least the sum of the area sizes.
        // For example, store area 100 with areas 60 and 50 (sum 110) is rejected.
        if(!StringUtils.isBlank(storeArea)){
            double storeAreaDouble = Double.parseDouble(storeArea);
            double areaSum = countAreaSum(bodyList);
            if(storeAreaDouble < areaSum){
                logger.error("第{}行库房面积为：{}，小于区域面积之和：{}", rowIndex, storeArea, areaSum);
                return false;
            }
        }
        //库房密集架组数应必须大于等于所有区域密集架组数之和
        String ShelfNum = header.getShelfNum();
        int shelfNumSum = countShelfNumSum(bodyList);
        // The header shelf count is known to be non-blank from validateHeaderFields. For example,
        // a store count of 20 with area counts 8 and 15 (sum 23) is rejected.
        if(Integer.parseInt(ShelfNum) < shelfNumSum){
            logger.error("第{}行密集架组数为：{}，小于区域密集架组数之和：{}", rowIndex, ShelfNum, shelfNumSum);
            return false;
        }
        // The per-row layout checks run only after the totals above pass.
        boolean latterPartOfBody = latterPartOfBody(bodyList);
        if(!latterPartOfBody){
            return false;
        }
        return true;
    }

    //限定范围的字段控制校验
    public boolean latterPartOfBody(List<StoreConfigBody> bodyList){
        //【限定范围】档案柜单双面
        for(StoreConfigBody body : bodyList){
            // Side type is required on every row. When it is "双面", the first/last cabinet field
            // must also be filled.
            String oneSide = body.getOneSide();
            if(StringUtils.isBlank(oneSide)){
                logger.error("第{}行档案柜单双面为空", body.getRowIndex() + 1);
                return false;
            }else{
                //【必填】双面时
                if(oneSide.equals("双面") && StringUtils.isBlank(body.getShelfSide())){
                    logger.error("第{}行档案柜首尾柜子为空", body.getRowIndex() + 1);
                    return false;
                }
            }
            //【必填】单面层数或单层节数
            if(StringUtils.isBlank(body.getFloorNum()) || StringUtils.isBlank(body.getPartNum())){
                // Layer count and nodes per layer are both required. saveEntryEntity and
                // addNodeObj parse them as integers.
                logger.error("第{}行单面层数或单层节数为空", body.getRowIndex() + 1);
                return false;
            }else{
                // A row needs either a preset box count, or both a preset width and a box
                // standard. For example, box count blank, width "30" and standard blank is
                // rejected.
                if(StringUtils.isBlank(body.getPartBoxNum()) && (StringUtils.isBlank(body.getPartWidth()) || StringUtils.isBlank(body.getBoxStandard()))){
                    logger.error("第{}行预设装盒数或预设宽度+规格为空,需设置预设装盒数或者设置预设宽度+规格", body.getRowIndex() + 1);
                    return false;
                }
            }
        }
        return true;
    }

    //保存导入的库房信息
    public void saveStoreConfigImport(StoreConfigHeader header, List<StoreConfigBody> bodyList){
        logger.info("开始保存导入的库房信息");
        // The shelves and nodes that saveEntryEntity saves, the store and its allocation share one
        // transaction. It is marked for rollback on any failure, so no shelf or node is kept
        // without its store.
        TXHandle tx = TX.required();
        try {
            //库房的编码
            String number = header.getNumber();
            //判断库房是否存在，如果存在，则跳过
            QFilter qFilter = new QFilter("number", "=", number);
            // A store code that already exists counts as a failure and returns before anything is
            // written. The finally block still closes the transaction.
            boolean exists = QueryServiceHelper.exists("eafc_store_config_base", qFilter.toArray());
            if(exists){
                logger.error("库房编码：{}已存在，无需重复导入", number);
                errorRows ++ ;
                return;
            }
            //新建库房基础单据并赋值
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_store_config_base");
            dynamicObject.set("number", number);
            dynamicObject.set("name", header.getName());
            //密集架流水号位制
            String shelfSerialBitStr = getShelfSerialBitStr(header.getShelfSerialBit());
            dynamicObject.set("eafc_shelf_serial_bit", shelfSerialBitStr);
            dynamicObject.set("eafc_shelf_num", header.getShelfNum());
            //将字符串转为基础资料对象
            String arcOrgNum = header.getArcOrgNum();
            // The organization was checked to exist during validation. Here only its id is loaded
            // and stored as the reference.
            DynamicObject arcOrgDynamicObject = BusinessDataServiceHelper.loadSingle("eafc_arc_org", "id", new QFilter("number", "=", arcOrgNum).toArray());
            dynamicObject.set("eafc_arcorg", arcOrgDynamicObject.getLong("id"));
            dynamicObject.set("eafc_store_area", header.getStoreArea());
            //通过编码查询行政区划基础资料
            if(!StringUtils.isEmpty(header.getArea())){
                DynamicObject areaDynamicObject = BusinessDataServiceHelper.loadSingle("bd_admindivision", "id", new QFilter("number", "=", header.getArea()).toArray());
                dynamicObject.set("eafc_area", areaDynamicObject.getLong("id"));
            }
            dynamicObject.set("eafc_address", header.getAddress());
            //通过编码查询管理员
            if(!StringUtils.isEmpty(header.getManagerNum())){
                DynamicObject managerDynamicObject = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter("number", "=", header.getManagerNum()).toArray());
                dynamicObject.set("eafc_manager", managerDynamicObject.getLong("id"));
                // When a manager is given, the manager also becomes the record's creator.
                dynamicObject.set("creator",managerDynamicObject.getLong("id"));
            }
            dynamicObject.set("eafc_telephone", header.getTelephone());
            dynamicObject.set("eafc_desc", header.getDesc());
            //是否设置区域，0-否，1-是
            dynamicObject.set("eafc_area_config", header.getAreaConfig().equals("是") ? "1" : "0");
            //档案控制策略，1-全局共享，2-按组织分配
            dynamicObject.set("fpy_arctrlstrategy", header.getArcTrlStrategy().equals("全局共享") ? "1" : "2");
            dynamicObject.set("status","C");
            //使用状态设为启用
            dynamicObject.set("enable","1");
            //创建组织和组织取当前组织，库房控制策略为5
            dynamicObject.set("createorg", RequestContext.get().getOrgId());
            // Both create org and org come from the current request context's organization.
            dynamicObject.set("org", RequestContext.get().getOrgId());
            dynamicObject.set("ctrlstrategy", "5");
            //区域分录
            DynamicObjectCollection eafcEntryentity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
            // Without area configuration, one default area covering the whole store is built.
            // Otherwise there is one area per body row. In both cases the shelves and nodes are
            // saved inside saveEntryEntity before the store itself is saved here.
            if(!dynamicObject.getBoolean("eafc_area_config")){
                boolean saveEntryEntity = saveEntryEntity(dynamicObject, eafcEntryentity);
                if(saveEntryEntity){
                    // The store and its entries are saved only after every shelf and node for it
                    // has been written successfully.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }else{
                    // Marking rollback discards the shelves and nodes already saved in this
                    // transaction for earlier areas.
                    tx.markRollback();
                    errorRows++;
                    return;
                }
            }else{
                boolean saveEntryEntity = saveEntryEntity(dynamicObject, eafcEntryentity, bodyList);
                if(saveEntryEntity){
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }else{
                    tx.markRollback();
                    errorRows++;
                    return;
                }
            }
            // Runs only after the store was saved. It uses the primary key
            // assigned inside saveEntryEntity.
            if(header.getArcTrlStrategy().equals("按组织分配")){
                saveRelArcorgData(header, dynamicObject);
            }

        } catch (Exception e) {
            // Any exception, including one from the store save or from saveRelArcorgData, rolls
            // back the whole store and counts it as failed.
            tx.markRollback();
            logger.error("保存导入的库房信息失败", e);
            errorRows++;
        } finally {
            // Runs on every path, including the early duplicate-code return, so the transaction
            // handle is always closed.
            tx.close();
        }
    }

    /**
     * 按组织分配时，增加组织数据分配表
     */
    private static void saveRelArcorgData(StoreConfigHeader header, DynamicObject dynamicObject) {
        // The key was assigned by ORM.setPrimaryKey inside saveEntryEntity. The allocation rows
        // reference it as fpy_data_pk.
        Long storeConfigId = (Long) dynamicObject.getPkValue();
        //按组织分配时，【必填】库房分配组织编码
        String[] arcorgPermissons = header.getArcorgPermission().split(",");
        DynamicObjectCollection relArcorgdynamicObjectCollection = new DynamicObjectCollection();
        for (String arcorgPermission : arcorgPermissons) {
            // Each code gives one allocation row, linking the organization id to this store under
            // form eafc_store_config_base with control strategy "2".
            DynamicObject arcOrgObject = BusinessDataServiceHelper.loadSingle("eafc_arc_org", "id", new QFilter("number", "=", arcorgPermission.trim()).toArray());
            DynamicObject relArcorgdynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_rel_arcorgdata");
            relArcorgdynamicObject.set("fpy_arcorg_pk", arcOrgObject.getLong("id"));
            relArcorgdynamicObject.set("fpy_data_pk", storeConfigId);
            relArcorgdynamicObject.set("fpy_formid", "eafc_store_config_base");
            relArcorgdynamicObject.set("fpy_ctrlstrategy", "2");
            relArcorgdynamicObjectCollection.add(relArcorgdynamicObject);
        }
        //保存组织数据分配
        SaveServiceHelper.save(relArcorgdynamicObjectCollection.toArray(new DynamicObject[0]));
    }

    /**
     * 未设置区域时，以整个库房作为一个默认区域
     */
    private static boolean saveEntryEntity(DynamicObject dynamicObject,  DynamicObjectCollection eafcEntryentity) {
        // Exactly one area entry is created, named after the store and holding all of its shelves.
        DynamicObject newEntry = eafcEntryentity.addNew();
        //区域分录序号
        String eafcShelfSerialBit = dynamicObject.getString("eafc_shelf_serial_bit");
        // The area number is 1, padded to the serial width. For example, width "3" gives format
        // "%03d" and number "001".
        newEntry.set("eafc_area_no", String.format("%0" + eafcShelfSerialBit + "d", 1));
        newEntry.set("eafc_area_name", dynamicObject.getString("name"));
        // A blank or missing store area counts as 0.
        String storeArea = dynamicObject.getString("eafc_store_area");
        newEntry.set("eafc_area_area", StringUtils.isBlank(storeArea) ? 0D : Double.parseDouble(storeArea));
        // The default area holds shelves 1 to the store's shelf count. For example, "12" gives
        // shelves 1 to 12.
        newEntry.set("eafc_area_shelf_num", Integer.parseInt(dynamicObject.getString("eafc_shelf_num")));
        newEntry.set("eafc_shelf_no_start", 1);
        newEntry.set("eafc_shelf_no_end", Integer.parseInt(dynamicObject.getString("eafc_shelf_num")));
        //是否单面
        newEntry.set("eafc_one_side", "1");
        //档案柜首尾柜子
        newEntry.set("eafc_shelf_side", "1");
        newEntry.set("eafc_left_no", "A");
        newEntry.set("eafc_right_no", "B");
        //单面层数
        newEntry.set("eafc_floor_num", 6);
        //单层节数
        newEntry.set("eafc_part_num", 6);
        //是否设置预设装盒数
        newEntry.set("eafc_is_pre_box_num", "1");
        //区域状态
        newEntry.set("eafc_area_status", "1");
        //预设装盒数
        newEntry.set("eafc_part_box_num", 1);
        //预设宽度
        newEntry.set("eafc_part_width", Double.parseDouble("0"));
        //规格
        newEntry.set("eafc_box_standard", "20");
        //为库房单据生成主键
        ORM.create().setPrimaryKey(dynamicObject);
        //分录的主键值
        Long areaPkValue = (Long) newEntry.getPkValue();
        //根据区域新建并添加密集架数据
        boolean shelvesAdded = addShelfObj(dynamicObject, newEntry, areaPkValue);
        // The result of shelf creation is returned as-is. false makes the caller roll back and
        // count the store as failed.
        if(shelvesAdded){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The store key is assigned first. Then each body gets an entry, a key and its shelves. The
     * method stops at the first area whose shelves fail; the caller then rolls back the shelves
     * already saved for earlier areas.
     */
    private static boolean saveEntryEntity(DynamicObject dynamicObject,  DynamicObjectCollection eafcEntryentity, List<StoreConfigBody> bodyList) {
        //先为库房基础单生成主键，方便后续分录关联
        ORM.create().setPrimaryKey(dynamicObject);
        //密集架流水号位制
        String eafcShelfSerialBit = dynamicObject.getString("eafc_shelf_serial_bit");
        // Area numbers start at index 0 here, unlike the default area's 1. For example, width "2"
        // gives "00", "01" and so on.
        for(int i = 0;i < bodyList.size();i++){
            StoreConfigBody body = bodyList.get(i);
            DynamicObject newEntry = eafcEntryentity.addNew();
            //区域分录序号
            //序列号位数
            newEntry.set("eafc_area_no", String.format("%0" + eafcShelfSerialBit + "d", i));
            newEntry.set("eafc_area_name", body.getAreaName());
            newEntry.set("eafc_area_area", StringUtils.isBlank(body.getAreaArea()) ? 0D : Double.parseDouble(body.getAreaArea()));
            // A blank area shelf count gives 0. Shelves then run from 1 to 0, so addShelfObj
            // creates none for that area.
            int areaShelfNum = StringUtils.isBlank(body.getAreaShelfNum()) ? 0 : Integer.parseInt(body.getAreaShelfNum());
            newEntry.set("eafc_area_shelf_num", areaShelfNum);
            newEntry.set("eafc_shelf_no_start", 1);
            newEntry.set("eafc_shelf_no_end", areaShelfNum);
            // "单面" is stored as "1" and anything else as "0". countBoxTotal and addNodeObj treat
            // "0" as double-sided.
            newEntry.set("eafc_one_side", body.getOneSide().equals("单面") ? "1" : "0");
            // Only "单面" is stored as "1". For a double-sided area, countBoxTotal counts one side's
            // boxes for "1" and both sides for "2".
            newEntry.set("eafc_shelf_side", "单面".equals(body.getShelfSide()) ? "1" : "2");
            newEntry.set("eafc_left_no", "A");
            newEntry.set("eafc_right_no", "B");
            // Both values were checked non-blank by latterPartOfBody, but non-numeric text still
            // throws here.
            newEntry.set("eafc_floor_num", Integer.parseInt(body.getFloorNum()));
            newEntry.set("eafc_part_num", Integer.parseInt(body.getPartNum()));
            //预设装盒数不为空时，勾选是否设置预设装盒数，预设宽度和规格取默认值
            if(!StringUtils.isBlank(body.getPartBoxNum())){
                //是否设置预设装盒数
                newEntry.set("eafc_is_pre_box_num", "1");
                //单元格装盒数
                newEntry.set("eafc_part_box_num", Integer.parseInt(body.getPartBoxNum()));
                //预设宽度默认输入0
                newEntry.set("eafc_part_width", Double.parseDouble("0"));
                //预设规格默认输入20
                newEntry.set("eafc_box_standard", "20");
            }else{
                newEntry.set("eafc_is_pre_box_num", "0");
                //单元格装盒数
                newEntry.set("eafc_part_box_num", 0);
                newEntry.set("eafc_part_width", Double.parseDouble(body.getPartWidth()));
                newEntry.set("eafc_box_standard", body.getBoxStandard());
            }
            //区域状态，默认可用
            newEntry.set("eafc_area_status", "1");
            // Each area entry is keyed before its shelves are built, because each shelf stores
            // this key as its area link.
            ORM.create().setPrimaryKey(newEntry);
            Long areaPkValue = (Long) newEntry.getPkValue();
            boolean shelvesAdded = addShelfObj(dynamicObject, newEntry, areaPkValue);
            // Stops at the first area whose shelves or nodes fail. Nothing more is built for this
            // store.
            if(!shelvesAdded){
                return false;
            }
        }
        return true;
    }

    /**
     * 新建并保存密集架的值
     */
    public static boolean addShelfObj(DynamicObject dynamicObject, DynamicObject newEntry, Long areaPkValue) {
        logger.info("开始写入密集架数据");
        try {
            // Every shelf input is read back from the entry and store just populated, so the
            // values match what will be saved.
            String areaNo = newEntry.getString("eafc_area_no");
            String startNo = newEntry.getString("eafc_shelf_no_start");
            String endNo = newEntry.getString("eafc_shelf_no_end");
            String areaName = newEntry.getString("eafc_area_name");
            // Shelf names take the form "storeName-areaName-" followed by the padded serial and a
            // localized suffix.
            String storeArea = dynamicObject.getString("name").concat("-").concat(areaName).concat("-");
            int start = Integer.parseInt(startNo);
            int end = Integer.parseInt(endNo);
            //密集架分录
            DynamicObjectCollection eafcShelfentity = new DynamicObjectCollection();
            // Both ends are inclusive. For example, start 1, end 3 and width "3" give serials
            // "001", "002" and "003".
            for (int j = start; j <= end; j++) {
                //遍历添加密集架子表
                String currentShelfNo = String.format("%0" + dynamicObject.getString("eafc_shelf_serial_bit") + "d", j);
                String shelfName = storeArea.concat(currentShelfNo).concat(ResManager.loadKDString("号柜", "StoreConfigProcessFormPlugin_8", "eafc-store", new Object[0]));
                //密集架名称生成失败则返回失败
                if(StringUtils.isBlank(shelfName)){
                    logger.error("密集架编号生成失败");
                    return false;
                }
                //【编号】规则:库房编码-区域编码-密集架序列号(例：K001-01-001)
                String shelfNo = dynamicObject.getString("number").concat("-").concat(areaNo).concat("-").concat(currentShelfNo);
                DynamicObject shelfObj = BusinessDataServiceHelper.newDynamicObject("eafc_shelf_config");
                // The id is generated up front rather than at save time, so each node can point at
                // its shelf before the shelf is saved.
                Long shelfPkValue = DBServiceHelper.genGlobalLongId();
                shelfObj.set("creator",RequestContext.get().getUserId());
                shelfObj.set("modifier",RequestContext.get().getUserId());
                shelfObj.set("createtime",new Date());
                shelfObj.set("modifytime",new Date());
                shelfObj.set("billno", shelfNo);
                shelfObj.set("eafc_shelf_name", shelfName);
                // Sets eafc_box_total and eafc_box_idle on the shelf, and returns how many nodes
                // it needs.
                int allNodeNum = countBoxTotal(dynamicObject, newEntry, shelfObj);
                shelfObj.set("eafc_box_used", 0);
                shelfObj.set("eafc_shelf_status", "1");
                shelfObj.set("eafc_area_fid", areaPkValue);
                shelfObj.set("id", shelfPkValue);
                //创建密集架下的层节数据
                boolean saveNodeSuccess = addNodeObj(allNodeNum, shelfPkValue, shelfNo, shelfName, newEntry, dynamicObject);
                if(!saveNodeSuccess){
                    return false;
                }
                eafcShelfentity.add(shelfObj);
            }
            // All shelves of one area are saved in a single batch, within the caller's
            // transaction.
            SaveServiceHelper.save(eafcShelfentity.toArray(new DynamicObject[0]));
            return true;
        }catch (Exception e){
            logger.error("保存导入的密集架信息失败",e);
            return false;
        }
    }

    /**
     * 根据节点总数，新建并写入节点的值
     */

    public static boolean addNodeObj(int allNodeNum, Long shelfPkValue, String shelfNo, String shelfName, DynamicObject newEntry, DynamicObject dynamicObject) {
        logger.info("开始写入层节数据");
        try {
            //获取基础信息
            boolean isSingleSide = newEntry.getBoolean("eafc_one_side");
            String leftCode = newEntry.getString("eafc_left_no");
            String rightCode = newEntry.getString("eafc_right_no");
            int preBoxNum = newEntry.getInt("eafc_part_box_num");
            int layerNodeNum = newEntry.getInt("eafc_part_num");
            //先新建集合，之后一起保存，出错直接返回
            DynamicObjectCollection nodeCollection = new DynamicObjectCollection();
            for (int m = 0; m < allNodeNum; m++) {
                // 当前层号和节号
                int currentLayer = m / layerNodeNum + 1;
                int currentNode = m % layerNodeNum + 1;
                String nodeName = ResManager.loadKDString("第", "StoreConfigProcessFormPlugin_10", "eafc-store", new Object[0]).concat(String.valueOf(currentLayer)).concat(ResManager.loadKDString("层_第", "StoreConfigProcessFormPlugin_11", "eafc-store", new Object[0])).concat(String.valueOf(currentNode)).concat(ResManager.loadKDString("节", "StoreConfigProcessFormPlugin_12", "eafc-store", new Object[0]));
                String nodeNo = shelfNo.concat("-").concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
                //双面时，后一半节点属于右面
                if (!isSingleSide && m >= (allNodeNum / 2)) {
                    currentLayer = (m - (allNodeNum / 2)) / layerNodeNum + 1;
                    currentNode = (m - (allNodeNum / 2)) % layerNodeNum + 1;
                    nodeName = rightCode.concat(ResManager.loadKDString("面第", "StoreConfigProcessFormPlugin_13", "eafc-store", new Object[0])).concat(String.valueOf(currentLayer)).concat(ResManager.loadKDString("层_第", "StoreConfigProcessFormPlugin_11", "eafc-store", new Object[0])).concat(String.valueOf(currentNode)).concat(ResManager.loadKDString("节", "StoreConfigProcessFormPlugin_12", "eafc-store", new Object[0]));
                    nodeNo = shelfNo.concat("-" + rightCode).concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
                } else if (!isSingleSide && m < (allNodeNum / 2)) {
                    // 双面时，前一半节点属于左面
                    nodeName = leftCode.concat(ResManager.loadKDString("面", "StoreConfigProcessFormPlugin_14", "eafc-store", new Object[0])).concat(nodeName);
                    nodeNo = shelfNo.concat("-" + leftCode).concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
                }
                //新建层节数据
                DynamicObject nodeObj = BusinessDataServiceHelper.newDynamicObject("eafc_floor_config_base");
                Long nodePkValue = DBServiceHelper.genGlobalLongId();
                nodeObj.set("creator",RequestContext.get().getUserId());
                nodeObj.set("modifier",RequestContext.get().getUserId());
                nodeObj.set("createtime",new Date());
                nodeObj.set("modifytime",new Date());
                nodeObj.set("id", nodePkValue);
                nodeObj.set("number", nodeNo);
                nodeObj.set("name", shelfName.concat("-").concat(nodeName));
                // Each node starts with its preset box count, all of it idle.
                nodeObj.set("eafc_box_total", preBoxNum);
                nodeObj.set("eafc_box_used", 0);
                nodeObj.set("eafc_box_idle", preBoxNum);
                nodeObj.set("enable", "1");
                nodeObj.set("eafc_shelf_fid", shelfPkValue);
                nodeCollection.add(nodeObj);
            }
            // All nodes of one shelf are saved in one batch. Any exception returns false to
            // addShelfObj.
            SaveServiceHelper.save(nodeCollection.toArray(new DynamicObject[0]));
            return true;
        }catch (Exception e){
            logger.error("写入层节数据失败",e);
            return false;
        }
    }


    /**
     * 统计当前的盒子数量，写入密集架的盒子总数和空盒数
     * @return 节点数（用于创建所有节点）
     */
    public static int countBoxTotal(DynamicObject dynamicObject, DynamicObject newEntry, DynamicObject shelfObj) {
        //剩余空盒和盒子总数，均代入预盒数计算
        int shelfSideNum = newEntry.getInt("eafc_floor_num") * newEntry.getInt("eafc_part_num") * newEntry .getInt("eafc_part_box_num");
        boolean eafcOneSide = newEntry.getBoolean("eafc_one_side");
        int totalSideNum;
        // Single-sided shelves, and double-sided ones whose shelf-side value is "1", count one
        // side. Other double-sided shelves count both sides, for example 36 × 2 = 72.
        if(eafcOneSide){
            totalSideNum = shelfSideNum;
        }else{
            String eafcShelfSide = newEntry.getString("eafc_shelf_side");
            if("1".equals(eafcShelfSide)){
                totalSideNum = shelfSideNum;
            }else{
                totalSideNum = shelfSideNum  * 2;
            }
        }
        // The node count depends only on the side type: layers × nodes per layer, doubled for
        // double-sided. The shelf-side value does not affect it.
        int allNodeNum = newEntry.getInt("eafc_floor_num") * newEntry.getInt("eafc_part_num");
        //双面时节点数翻倍
        if(!eafcOneSide){
            allNodeNum *= 2;
        }
        // Total and idle are set to the same value, because a new shelf starts with no used boxes.
        shelfObj.set("eafc_box_total", totalSideNum);
        shelfObj.set("eafc_box_idle", totalSideNum);
        return allNodeNum;
    }

    /**
     * Maps a place label to its padding width, for example "千位" to "4", which makes serials like
     * "0001". Callers pass only labels that validateHeaderFields has already accepted.
     */
    private static String getShelfSerialBitStr(String shelfSerialBit) {
        String shelfSerialBitStr = "";
        switch (shelfSerialBit) {
            case "个位":
                shelfSerialBitStr = "1";
                break;
            case "十位":
                shelfSerialBitStr = "2";
                break;
            case "百位":
                shelfSerialBitStr = "3";
                break;
            case "千位":
                shelfSerialBitStr = "4";
                break;
            case "万位":
                shelfSerialBitStr = "5";
                break;
            default:
                shelfSerialBitStr = "";
                break;
        }
        return shelfSerialBitStr;
    }

}
