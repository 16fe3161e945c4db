/*
 * Prepares volume records from the eafc_volume print source for printing their archive box,
 * writing formatted text into display fields that reuse the fields named in the constants.
 * customPrintDataEntities loads the full volumes by primary key. It copies each volume's box,
 * looks up the archive code of each archive org, and looks up each volume's voucher type and
 * record date. It then runs the four format methods on every entity. formatNumberRange must run
 * before formatQrCode, because the QR text reads the number range field after it has been
 * rewritten.
 */
package kd.eafc.collect.formplugin.box;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.EafcGeneralArchiveBaseConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 分卷档案盒打印插件
 */
public class VoucherVolumeBoxPrintServicePlugin  extends AbstractPrintServicePlugin {
    /**档案编码显示字段*/
    private static final String SHOW_FILED_NAME_ARCHIVE_NO = "billno";
    /**凭证类型字段*/
    private static final String SHOW_FILED_NAME_VOUCHER_TYPE = "billstatus";
    /**单据编号区间字段*/
    private static final String SHOW_FILED_NAME_NUMBER_RANGE = "eafc_billnumrange";
    /**记录日期字段*/
    private static final String SHOW_FILED_NAME_RECORD_DATE = "createtime";
    /**日期字段*/
    private static final String SHOW_FILED_NAME_DATE = "eafc_errmsg";
    /**时间范围字段*/
    private static final String SHOW_FILED_NAME_TIME_RANGE = "eafc_maskmsg";
    /**保存位置二维码*/
    private static final String SHOW_FILED_NAME_QR_CODE = "eafc_save_location";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<DynamicObject> dataEntities = e.getDataEntities();
        // Any other data source, or an empty entity list, leaves the print data unchanged.
        if (CollectionUtils.isEmpty(dataEntities)
                || !"eafc_volume".equals(e.getDataSourceName())) {
            return;
        }
        // 查询档案组织id
        Set<Object> orgPkValueSet = dataEntities.stream().map(item -> item.getDynamicObject("eafc_arcorg").getPkValue()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(orgPkValueSet)) {
            return;
        }
        // The copy below pairs by primary key: each data entity gets the box of its own volume.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(e.getPkIds().toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
        // Collectors.toMap throws IllegalStateException if two loaded volumes share a primary key;
        // the map is reused below for the archive org lookup.
        Map<Object, DynamicObject> volumeMap = Arrays.stream(volumes)
                .collect(Collectors.toMap(item-> item.getPkValue(), item -> item));
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject volume = volumeMap.get(dataEntity.getPkValue());
            if (volume != null) {
                dataEntity.set("eafc_box", volume.get("eafc_box"));
            }
        }
        // 通用档案编码
        Map<Object, List<String>> archiveMap = getArchiveMap(orgPkValueSet);
        // 查询分卷下凭证类型及记录日期
        Map<String, Map> voucherMap = getVoucherMap(e.getPkIds());
        // 设置所需数据
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject volumeObj = volumeMap.get(dataEntity.getPkValue());
            // 档案编码
            if (archiveMap != null && volumeObj != null && volumeObj.getDynamicObject("eafc_arcorg") != null) {
                // The org is read from the loaded volume rather than from the print entity, and
                // archiveMap has no entry for an org without any enabled archive base record.
                Object eafcOrgValue = volumeObj.getDynamicObject("eafc_arcorg").getPkValue();
                if (archiveMap.get(eafcOrgValue) != null && !archiveMap.get(eafcOrgValue).isEmpty()) {
                    // When an org has several enabled archive base records, only the first number
                    // in load order is printed.
                    dataEntity.set(SHOW_FILED_NAME_ARCHIVE_NO, archiveMap.get(eafcOrgValue).get(0));
                }
            }
            // 凭证类型
            dataEntity.set(SHOW_FILED_NAME_VOUCHER_TYPE, voucherMap.get("voucherType").get(dataEntity.getPkValue()));
            // 记录日期
            dataEntity.set(SHOW_FILED_NAME_RECORD_DATE, voucherMap.get("recordDate").get(dataEntity.getPkValue()));
            // 格式化显示字段
            formatNumberRange(dataEntity);
            // Builds the period line from the period, the book total and the book sequence, then
            // overwrites the eafc_errmsg display field with it.
            formatShowDate(dataEntity);
            formatTimeRange(dataEntity);
            // The voucher type is read again from voucherMap and is null for a volume with no
            // vouchers; the org comes from the print entity itself, not from the loaded volume.
            formatQrCode(dataEntity
                    , voucherMap.get("voucherType").get(dataEntity.getPkValue())
                    , dataEntity.getDynamicObject("eafc_arcorg"));
        }
    }

    /**
     * 获取通用档案编码
     * @param orgPkValueSet
     * @return
     */
    private Map<Object, List<String>> getArchiveMap(Set<Object> orgPkValueSet){
        // Only enabled archive base records of the given orgs are considered.
        QFilter filter = new QFilter("enable", "=", EafcGeneralArchiveBaseConstant.Enable.VAR_1.getValue());
        filter.and(new QFilter("eafc_org", "in", orgPkValueSet));
        DynamicObject[] archiveArray = BusinessDataServiceHelper.load("eafc_general_archive_base"
                , "number,eafc_org", new QFilter[]{filter});
        // Groups archive numbers by org primary key, so an org with two enabled records maps to a
        // two-element list and an org with none is absent.
        return Arrays.stream(archiveArray)
                .collect(Collectors.groupingBy(item -> item.getDynamicObject("eafc_org").getPkValue()
                        , Collectors.mapping(item -> item.getString("number"), Collectors.toList())));
    }

    /**
     * 获取分卷下凭证类型及记录日期
     * @param pkIdList
     * @return
     */
    private Map<String, Map> getVoucherMap(List<Object> pkIdList){
        // 查询分卷下凭证
        QFilter filter1 = new QFilter("eafc_volume_relationid", "in", pkIdList);
        DynamicObject[] voucherArray = BusinessDataServiceHelper.load("eafc_voucher"
                , "eafc_volume_relationid, eafc_voucher_type, eafc_archivenum, modifytime", new QFilter[]{filter1});
        // Groups by the raw relation id, so these keys must equal the print entities' primary key
        // values for the lookups in customPrintDataEntities to hit.
        Map<Object, List<DynamicObject>> volumeRelationMap = Arrays.stream(voucherArray)
                .collect(Collectors.groupingBy(item -> item.get("eafc_volume_relationid")));

        // The outer map has exactly two keys, "voucherType" and "recordDate", each mapping volume
        // id to a value; volumes without vouchers are absent from both.
        Map<String, Map> paramMap = new HashMap<>(16);
        Map<Object, String> voucherTypeMap = new HashMap<>(16);
        Map<String, Object> archiveNumVolumeIdMap = new HashMap<>(16);
        volumeRelationMap.forEach((volumeId, voucherList) -> {
            // Sorts ascending by modify time, so index 0 is the voucher modified earliest.
            voucherList.sort(Comparator.comparing(oldDate -> oldDate.getDate("modifytime")));
            // 取修改时间最早的一条
            DynamicObject dynamicObject = voucherList.get(0);
            voucherTypeMap.put(volumeId, dynamicObject.getString("eafc_voucher_type"));
            String archiveNum = dynamicObject.getString("eafc_archivenum");
            // This earliest voucher's archive number is the only link from a volume to its record
            // date; if two volumes produce the same archive number, the later put replaces the
            // earlier volume id.
            archiveNumVolumeIdMap.put(archiveNum, volumeId);
        });
        Map<Object, Object> recordDateMap = getRecordDateMap(archiveNumVolumeIdMap);
        paramMap.put("voucherType", voucherTypeMap);
        paramMap.put("recordDate", recordDateMap);
        return paramMap;
    }

    /**
     * 获取记录成功日期
     * @param archiveNumVolumeIdMap
     * @return
     */
    private Map<Object, Object> getRecordDateMap(Map<String, Object> archiveNumVolumeIdMap) {
        Map<Object, Object> recordDateMap = new HashMap<>(16);
        ORM orm = ORM.create();
        // Considers failure-log rows for the collected archive numbers whose result status is "1".
        QFilter filter2 = new QFilter("eafc_archivenum", "in", archiveNumVolumeIdMap.keySet());
        filter2.and("eafc_result_status", "=", "1");
        DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_archivenum_fail",
                "eafc_archivenum as archiveNum, eafc_batchno", new QFilter[]{filter2});
        // Only record-save bills with status "2" supply a record date.
        QFilter filter3 = new QFilter("eafc_status", "=", "2");
        DataSet relation = orm.queryDataSet(this.getClass().getName(), "eafc_record_save",
                "billno, eafc_record_date as recordDate", new QFilter[]{filter3});
        // Joins each archive number's batch number to a record-save billno, keeping just the
        // archive number and the record date.
        dataSet = dataSet.join(relation).on("eafc_batchno", "billno").select(new String[]{"archiveNum", "recordDate"}).finish();
        for (Row row : dataSet) {
            Object archiveNum = row.get("archiveNum");
            Object recordDate = row.get("recordDate");
            // Maps the archive number back to its volume id; if several joined rows share an
            // archive number, the last row read wins.
            if (archiveNumVolumeIdMap.containsKey(archiveNum)) {
                recordDateMap.put(archiveNumVolumeIdMap.get(archiveNum), recordDate);
            }
        }
        return recordDateMap;
    }

    /**
     * 处理编号区间 自xxxx至xxxxx号
     * @param dynamicObject
     */
    private void formatNumberRange(DynamicObject dynamicObject) {
        String numberRange = dynamicObject.getString(SHOW_FILED_NAME_NUMBER_RANGE);
        if (StringUtil.isEmpty(numberRange)) {
            return;
        }
        // Splits on "-": "0001-0020" becomes "自 0001号至0020 号" (using the default resource texts)
        // and "0001" stays as is.
        String[] split = numberRange.split("-");
        String resultStr = null;
        if (split.length == 1) {
            resultStr = split[0];
        } else if (split.length == 2) {
            resultStr = ResManager.loadKDString("自 ", "VoucherVolumeBoxPrintServicePlugin_0", "eafc-collect", new Object[0])
                    + split[0]
                    + ResManager.loadKDString("号至","VoucherVolumeBoxPrintServicePlugin_1", "eafc-collect", new Object[0])
                    + split[1]
                    + ResManager.loadKDString(" 号", "VoucherVolumeBoxPrintServicePlugin_2", "eafc-collect", new Object[0]);
        }
        // With three or more parts resultStr stays null, so the field is cleared.
        dynamicObject.set(SHOW_FILED_NAME_NUMBER_RANGE, resultStr);
    }

    /**
     * 日期处理：期间日期及分卷册数说明
     * @param dynamicObject
     */
    private void formatShowDate(DynamicObject dynamicObject) {
        Date period = dynamicObject.getDate("eafc_eafc_period");
        String format = "yyyy-MM";
        // Non-Chinese sessions keep the numeric "yyyy-MM" pattern; Chinese sessions use the
        // localized pattern with year and month words.
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy 年 MM 月", "VoucherVolumeBoxPrintServicePlugin_3", "eafc-collect", new Object[0]);
        }
        String formatStr = DateUtils.format(period, format);
        String bookTotalShow = dynamicObject.getString("eafc_book_total_show");
        // 分卷序号
        String bookShow = dynamicObject.getString("eafc_book_show");
        // Joins the formatted period, the book total text, three spaces, "本卷装" and the book
        // sequence into one line.
        String result = formatStr + bookTotalShow + "   "
                + ResManager.loadKDString("本卷装", "VoucherVolumeBoxPrintServicePlugin_4", "eafc-collect", new Object[0])
                + bookShow;
        dynamicObject.set(SHOW_FILED_NAME_DATE, result);
    }

    /**
     * 业务日期范围：业务开始日期-业务结束日期
     * @param dynamicObject
     */
    private void formatTimeRange(DynamicObject dynamicObject) {
        Date startDate = dynamicObject.getDate("eafc_billdatestart");
        String format = "yyyy-MM-dd";
        // As in formatShowDate, only a zh_CN session switches to the localized pattern with year,
        // month and day words.
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy 年 MM 月 dd 日", "VoucherVolumeBoxPrintServicePlugin_5", "eafc-collect", new Object[0]);
        }
        String startDateStr = DateUtils.format(startDate, format);
        Date endDate = dynamicObject.getDate("eafc_billdateend");
        String endDateStr = DateUtils.format(endDate, format);
        // Produces "start起至end止", for example with both dates in the localized day pattern.
        String result = startDateStr
                + ResManager.loadKDString("起至", "VoucherVolumeBoxPrintServicePlugin_6", "eafc-collect", new Object[0])
                + endDateStr
                + ResManager.loadKDString("止", "VoucherVolumeBoxPrintServicePlugin_7", "eafc-collect", new Object[0]);
        dynamicObject.set(SHOW_FILED_NAME_TIME_RANGE, result);
    }

    /**
     * 处理二维码
     * @param dynamicObject
     */
    private void formatQrCode(DynamicObject dynamicObject, Object voucherType, DynamicObject org) {
        // 档案组织编码
        String number = org.getString("number");
        // If the passed org carries no number, the full eafc_arc_org record is loaded by its
        // primary key to read it.
        if (StringUtil.isEmpty(number)) {
            number = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "eafc_arc_org").getString("number");
        }
        // 最早业务日期 最晚业务日期
        Date startDate = dynamicObject.getDate("eafc_billdatestart");
        // Unlike formatTimeRange, the QR text always uses yyyy-MM-dd, whatever the session
        // language.
        String startDateStr = DateUtils.format(startDate, "yyyy-MM-dd");
        Date endDate = dynamicObject.getDate("eafc_billdateend");
        String endDateStr = DateUtils.format(endDate, "yyyy-MM-dd");
        // Yields "orgNumber、start~end、voucherType、range", where range is the text
        // formatNumberRange has already written.
        String result = number + "、" + startDateStr + "~" + endDateStr + "、"
                + voucherType + "、" + dynamicObject.get(SHOW_FILED_NAME_NUMBER_RANGE);
        dynamicObject.set(SHOW_FILED_NAME_QR_CODE, result);
    }

}
