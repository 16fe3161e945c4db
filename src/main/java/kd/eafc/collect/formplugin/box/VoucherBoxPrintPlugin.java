/*
 * Turns the rows of a voucher volume print into display values, and adds one custom row that links
 * a second data source back to the volume. For each main data source row, afterLoadData reformats
 * the date and period fields by the request language. It builds a localized start to end
 * file-number range from the volume's vouchers and their voucher numbers. It then counts vouchers
 * and their attached files across related bills, bank receipts and invoices. The helpers load
 * records through BusinessDataServiceHelper and hand the computed range back through the
 * strFileNum and endFileNum fields.
 */
package kd.eafc.collect.formplugin.box;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;

/**
 * State is kept in fields between calls: ResultHolder writes strFileNum and endFileNum, and
 * afterLoadData reads them right after billNumRangeFormat returns, so those two steps must stay
 * together for each row.
 */
public class VoucherBoxPrintPlugin extends AbstractPrintPlugin {
    /**
     * Filled in the second pass of afterLoadData with the id of every main data source row, as
     * text, in row order.
     */
    private List<String> volumeIdList;

    /**
     * afterLoadData rewrites rows only for the data source with this name; rows of any other
     * source pass through unchanged.
     */
    private final static String MAIN_DS = "eafc_volume";

    /**
     * 自定义数据源名称，与配置项名称对齐，用于界面数据源区分
     */
    private final static String CUSTOM_DS = "customData";
    //起始档号
    private String strFileNum;
    //结束档号
    private String endFileNum;


    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    /**
     * Adds exactly one row to the custom source, holding as text the id from the main data
     * visitor's row set, so the template can tie the custom source to the volume; other custom
     * sources get no rows from here.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        // 构建自定义多数据源的结构数据行集合
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // 判断自定义数据源是否为设定的【CUSTOM_DS】
        if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
            // 通过主数据源获取主模板数据行集
            DataRowSet mainRowSet = getMainDataVisitor().getDataRowSet();
            // 获取卷盒id
            String id = mainRowSet.getField("id").getValue().toString();
            // 构建自定义模型数据集
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("eafc_volume_id", new TextField(id));
            customDataRows.add(dataRowSet);
        }
    }

    /**
     * Works in two passes over the main source's rows: first it reformats dates and the
     * file-number range, then it fills voucher type, attachment count and voucher count.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {// 查询后操作
        PrtDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        if (MAIN_DS.equals(dsName)) {
            List<DataRowSet> dataRowSets = evt.getDataRowSets();
            for (DataRowSet dataRowSet : dataRowSets) {
                dataRowSet.getField("eafc_billdaterange");//凭证日期范围
                Field start = dataRowSet.getField("eafc_billdatestart");//凭证开始日期
                Field end = dataRowSet.getField("eafc_billdateend");//凭证结束日期
                Field period = dataRowSet.getField("eafc_eafc_period");//会计期间范围
                Field eafcVolumeTime = dataRowSet.getField("eafc_volume_time");//卷盒归档日期
                Field billNumRange = dataRowSet.getField("eafc_billnumrange");//档号起止范围
                try {
                    // Each field is replaced only when present and non-empty, and its string form
                    // must match yyyy-MM-dd HH:mm:ss or formatDate throws ParseException.
                    if (eafcVolumeTime != null && eafcVolumeTime.getValue() != null && !eafcVolumeTime.getValue().toString().isEmpty()) {
                        String volumeTime = formatDate(eafcVolumeTime.getValue().toString());
                        dataRowSet.put("eafc_volume_time", new TextField(volumeTime));
                    }
                    if (start != null && start.getValue() != null && !start.getValue().toString().isEmpty()) {
                        String startTime = formatDate(start.getValue().toString());
                        dataRowSet.put("eafc_billdatestart", new TextField(startTime));
                    }
                    if (end != null && end.getValue() != null && !end.getValue().toString().isEmpty()) {
                        String endTime = formatDate(end.getValue().toString());
                        dataRowSet.put("eafc_billdateend", new TextField(endTime));
                    }
                    // The accounting period uses the year-month pattern rather than the full date.
                    if (period != null && period.getValue() != null && !period.getValue().toString().isEmpty()) {
                        String periodStr = formateDateMouth(period.getValue().toString());
                        dataRowSet.put("eafc_eafc_period", new TextField(periodStr));
                    }
                    // The range is rebuilt only when the row already has some value here; that
                    // value is the file number the voucher numbers are searched in.
                    if (billNumRange != null && billNumRange.getValue() != null && !billNumRange.getValue().toString().isEmpty()) {
                        List<Long> voucherIds = new ArrayList<>(8);
                        Field volumeIds = dataRowSet.getField("id");
                        List<String> volumeIdList = new ArrayList<>();
                        volumeIdList.add(volumeIds.getValue().toString());
                        // Vouchers of this volume are those whose eafc_volume_relationid equals
                        // the row id; the cast requires the id value to be a Long.
                        DynamicObject[] vouchers = BusinessDataServiceHelper.load(
                                "eafc_voucher",
                                "id",
                                new QFilter("eafc_volume_relationid", "=", (Long) volumeIds.getValue()).toArray());
                        for (DynamicObject voucher : vouchers) {
                            voucherIds.add(voucher.getLong("id"));
                        }
                        // Sets strFileNum and endFileNum through ResultHolder, which the next
                        // statement reads to build the label.
                        billNumRangeFormat(billNumRange.getValue().toString(),voucherIds);
                        // The label is three localized fragments with the start and end file
                        // numbers placed between them.
                        dataRowSet.put("eafc_billnumrange", new TextField(ResManager.loadKDString("本册至第 ",
                                "VoucherBoxPrintPlugin_0", "eafc-collect", new Object[0])+strFileNum+ResManager.loadKDString(" 号至第 ", "VoucherBoxPrintPlugin_1",
                                "eafc-collect", new Object[0])+endFileNum+ResManager.loadKDString(" 号", "VoucherBoxPrintPlugin_2",
                                "eafc-collect", new Object[0])));
                    }

                } catch (ParseException e) {
                    // Any unparseable date stops the whole load, rethrown as an unchecked
                    // exception.
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

            }
            //统计凭证类型、附件数和凭证数
            this.volumeIdList = new ArrayList<>(8);
            // Second pass: queries the volume's vouchers again, this time with their type, and
            // derives the counts for each row.
            for (DataRowSet dataRowSet : dataRowSets) {
                //查询凭证id和数量
                Field volumeIds = dataRowSet.getField("id");
                volumeIdList.add(volumeIds.getValue().toString());
                DynamicObject[] vouchers = BusinessDataServiceHelper.load(
                        "eafc_voucher",
                        "id,eafc_voucher_type",
                        new QFilter("eafc_volume_relationid", "=", (Long) volumeIds.getValue()).toArray());
                // The type shown is that of the first voucher returned, or empty text when the
                // volume has no vouchers.
                List<Long> voucherIds = new ArrayList<>(8);
                for (DynamicObject voucher : vouchers) {
                    voucherIds.add(voucher.getLong("id"));
                }
                //凭证类型
                dataRowSet.put("eafc_voucher_type", new TextField(vouchers.length > 0 ? vouchers[0].getString("eafc_voucher_type") : ""));
                //获取凭证关联的单据、发票和银行回单
                ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(voucherIds);
                //获取本册关联的所有单据id
                Set<Object> billIds = relationFileDto.getBillIds();
                //过滤出 Long 类型的元素
                List<Long> billIdsList=billIds.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj).collect(Collectors.toList());
                // Only Long ids survive the filter above, so ids of any other type add nothing;
                // the count is the number of file entries across the loaded records, not the
                // number of records.
                DynamicObjectCollection billItemFiles = getItemFiles(billIdsList);
                int billNum = billItemFiles.size();
                //获取本册关联的所有银行回单id
                Set<Object> bankIds = relationFileDto.getBankIds();
                //过滤出 Long 类型的元素
                List<Object> bankIdList=bankIds.stream().collect(Collectors.toList());
                // Bank ids go through the same copy and Long filter as bill ids.
                List<Long> bankIdsList=bankIdList.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj).collect(Collectors.toList());
                // Bank receipt ids are loaded through getItemFiles, the same entity type used for
                // bills.
                DynamicObjectCollection bankItemFiles = getItemFiles(bankIdsList);
                int bankNum = bankItemFiles.size();
                //获取本册关联的所有发票id
                Set<Object> invoiceIds = relationFileDto.getInvoiceIds();
                //过滤出 Long 类型的元素
                List<Long> invoiceIdsList=invoiceIds.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj).collect(Collectors.toList());
                // Invoices are counted one per invoice that has a download url, not per file
                // entry.
                DynamicObjectCollection invoiceItemFiles = getInvoiceFiles(invoiceIdsList);
                int invoiceNum = invoiceItemFiles.size();
                // Voucher ids also go through getItemFiles, and the resulting entry count enters
                // the attachment total.
                DynamicObjectCollection voucherItemFiles = getItemFiles(voucherIds);
                int voucherItemFilesNum = voucherItemFiles.size();
                // 附件数 = 各类附件总数 - 凭证数
                Integer attachmentsNum = voucherItemFilesNum + billNum + bankNum + invoiceNum-voucherIds.size();
                // Example: 5 voucher file entries, 3 bill, 1 bank and 2 invoice, with 2 vouchers,
                // gives 5 + 3 + 1 + 2 - 2 = 9.
                dataRowSet.put("eafc_attachmentcount", new IntegerField(attachmentsNum));
                // The voucher count is simply how many vouchers reference this volume.
                Integer voucherSum = voucherIds.size();
                dataRowSet.put("eafc_certificates", new IntegerField(voucherSum));
            }
        }
    }
    /**
     * 根据凭证id获取关联的单据、发票和银行回单id
     */
    private ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIds) {
        // Fetches the related archive items for the vouchers under the "PZ" type and sorts each
        // item into the bill, invoice or bank id set by its runtime class.
        ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
        // 根据凭证IDs列表获取对应的关联数据
        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
        // 从关联数据中提取凭证关联列表
        List<ArcBaseDto> flagDtoList = dataDto.getFlagVoucherDtoList(false);
        // 遍历列表，将不同类型的数据id加入到相应的集合中
        flagDtoList.stream().forEach(item -> {
            // Items of any other class are skipped; because the targets are sets, an id that
            // appears twice is kept once.
            if (item instanceof ArcBillDto) {
                //Bill ID 加入到 billIds 集合中
                relationFileDto.getBillIds().add(item.getId());
            } else if (item instanceof ArcInvoiceDto) {
                //Invoice ID 加入到 invoiceIds 集合中
                relationFileDto.getInvoiceIds().add(item.getId());
            } else if (item instanceof ArcBankDto) {
                // Bank ID 加入到 bankIds 集合中
                relationFileDto.getBankIds().add(item.getId());
            }
        });
        return relationFileDto;
    }

    /**
     * 获取凭证 附件集合
     */
    private DynamicObjectCollection getVocherFiles(List<Long> idList) {
        // Loads the vouchers by primary key in one call and gathers the eafc_entryfile rows of
        // each; an empty id list or vouchers without files give an empty collection.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection files1 = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (!CollectionUtils.isEmpty(files1)) {
                    files.addAll(files1);
                }
            }
        }
        return files;
    }

    /**
     * 获取单据 附件集合
     */
    private DynamicObjectCollection getItemFiles(List<Long> idList) {
        // Loads eafc_base_bill records by primary key and merges their eafc_entryfile rows, so
        // callers use the size as a count of file entries.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection files1 = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (!CollectionUtils.isEmpty(files1)) {
                    files.addAll(files1);
                }
            }
        }
        return files;
    }

    /**
     * 获取发票 附件集合
     */
    private DynamicObjectCollection getInvoiceFiles(List<Long> idList) {
        // Adds the invoice record itself, not file rows, and only when download_url is non-empty.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String downloadUrl = dynamicObject.getString("download_url");
                if (!StringUtils.isEmpty(downloadUrl)) {
                    files.add(dynamicObject);
                }
            }
        }
        return files;
    }

    // 时间格式化为年月日 根据不同语种格式化为不同特定格式
    private String formatDate(String dateStr) throws ParseException {
        // Parses the full timestamp and keeps only the date part; for zh_CN the output pattern
        // comes from a resource string with Chinese year, month and day markers, otherwise
        // yyyy-MM-dd is used.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = "yyyy-MM-dd";
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy年MM月dd日", "VoucherBoxPrintPlugin_3", "eafc-collect", new Object[0]);
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);
        Date date = inputFormat.parse(dateStr);
        return outputFormat.format(date);
    }

    // 时间格式化为年月 根据不同语种格式化为不同特定格式
    private String formateDateMouth(String dateStr) throws ParseException {
        // Same parsing as formatDate, but the output keeps only year and month.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = "yyyy-MM";
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            format = ResManager.loadKDString("yyyy年MM月", "VoucherBoxPrintPlugin_4",
                    "eafc-collect", new Object[0]);
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);
        Date date = inputFormat.parse(dateStr);
        return outputFormat.format(date);
    }

    //会计凭证档号起止范围数据转换
    private void billNumRangeFormat(String fileNum, List<Long> voucherIds) {
        /*
         * 校验凭证号是否在档号中出现 是：按凭证号截取起止档号 否：取首尾凭证的档号
         */
        if (StringUtils.isEmpty(fileNum)) {
            // An empty file number returns without touching strFileNum or endFileNum.
            return;
        }
        // With no vouchers neither branch below runs, so the fields are not set here either.
        int size = voucherIds.size();
        // Issues one query per voucher, in the same order as voucherIds.
        List<String> voucherNumList = getVoucherNumbers(voucherIds);
        // 校验档号是否包含凭证号
        boolean flag = voucherNumList.stream()
                .anyMatch(voucherNum -> fileNum.contains(voucherNum));
        if (size > 1) {
            handleMultipleVouchers(fileNum, voucherNumList, flag, voucherIds);
        } else if (size == 1) {
            handleSingleVoucher(fileNum, voucherNumList, flag, voucherIds);
        }
    }
    //获取凭证号
    private List<String> getVoucherNumbers(List<Long> voucherIds) {
        List<String> voucherNumList = new ArrayList<>(8);
        for (Long voucherId : voucherIds) {
            // Reads element 0, so each id is expected to match a voucher.
            DynamicObject[] dynamicVoucherNum = BusinessDataServiceHelper.load(
                    "eafc_voucher",
                    "eafc_vouchernum",
                    new QFilter("id", "=", voucherId).toArray());
            voucherNumList.add(dynamicVoucherNum[0].getString("eafc_vouchernum"));
        }
        return voucherNumList;
    }
    //多张凭证号档号范围
    private void handleMultipleVouchers(String fileNum, List<String> voucherNumList, boolean flag, List<Long> voucherIds) {
        // Finds the voucher number that occurs earliest in the file number, takes the character
        // right after it as a separator, and cuts the start and end numbers around that voucher
        // number.
        if (flag) {
            // 获取所有凭证号在档号中的最小索引
            int minIndex = Integer.MAX_VALUE;
            String voucherNum = "";
            for (String v : voucherNumList) {
                int index = fileNum.indexOf(v);
                // The strict comparison means that when two numbers start at the same index, the
                // one earlier in the list is kept.
                if (index >= 0 && index < minIndex) {
                    minIndex = index;
                    voucherNum = v;
                }
            }
            // When the earliest number reaches the end of the file number there is no separator
            // character to read, so the first and last voucher file codes are used instead.
            if (minIndex + voucherNum.length() >= fileNum.length()) {
                handleMultipleVouchers(fileNum, voucherNumList, false, voucherIds);
                return;
            }
            char split = fileNum.charAt(minIndex + voucherNum.length());
            String[] parts = fileNum.split(String.valueOf(split));
            int minVoucherIndex = 0;
            StringBuilder str = new StringBuilder();
            StringBuilder end = new StringBuilder();

            // Looks for the first part exactly equal to the voucher number; if none matches, the
            // index stays 0.
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals(voucherNum)) {
                    minVoucherIndex = i;
                    break;
                }
            }
            // Example: file number K-12-X-15 with numbers 12 and 15; 12 is at index 2, the
            // separator is '-', parts are K, 12, X, 15, so start is "K12" and end is "15", joined
            // without separators.
            for (int i = 0; i <= minVoucherIndex; i++) {
                str.append(parts[i]);
            }
            // The part right after the voucher number is skipped, and the remaining parts form the
            // end number.
            for (int j = minVoucherIndex + 2; j < parts.length; j++) {
                end.append(parts[j]);
            }
            this.ResultHolder(str.toString(), end.toString());
            return;
        }
        // Fallback: start is the file code of the first voucher in list order and end that of the
        // last, each read from element 0 of its query.
        DynamicObject[] strCode = BusinessDataServiceHelper.load(
                "eafc_voucher",
                "eafc_file_code",
                new QFilter("id", "=", voucherIds.get(0)).toArray());
        DynamicObject[] endCode = BusinessDataServiceHelper.load(
                "eafc_voucher",
                "eafc_file_code",
                new QFilter("id", "=", voucherIds.get(voucherIds.size() - 1)).toArray());
        this.ResultHolder(strCode[0].getString("eafc_file_code"), endCode[0].getString("eafc_file_code"));
    }
    //1张凭证号档号范围
    private void handleSingleVoucher(String fileNum, List<String> voucherNumList, boolean flag, List<Long> voucherIds) {
        // For one voucher whose number appears in the file number, the whole file number is the
        // start and the end is empty; otherwise the voucher's own file code is used.
        if (flag) {
            this.ResultHolder(fileNum, "");
        } else {
            DynamicObject[] fileCode = BusinessDataServiceHelper.load(
                    "eafc_voucher",
                    "eafc_file_code",
                    new QFilter("id", "=", voucherIds.get(0)).toArray());
            this.ResultHolder(fileCode[0].getString("eafc_file_code"), "");
        }
    }

    //保存起止档号供展示
    private void ResultHolder(String str,String end){
        // Overwrites both fields on every call; afterLoadData builds the range label from whatever
        // they hold.
        strFileNum=str;
        endFileNum=end;
    }
}
