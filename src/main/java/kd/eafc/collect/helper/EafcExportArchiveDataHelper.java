/*
 * Exports per-organization archive counts as an Excel file and records the export as a finished
 * download task. export first calls buildExcelDownloadUrl, which writes the rows into memory with
 * EasyExcel, uploads the bytes to the attachment file service and returns the upload result as the
 * URL. export then loads the current user, fills a new eafc_download_mag record with that URL and
 * a generated bill number, and saves it. Any exception inside export is logged and turned into
 * false, so a failed upload also leaves no task record.
 */
package kd.eafc.collect.helper;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.EafcUtil;

public class EafcExportArchiveDataHelper {

    private static final Log logger = LogFactory.getLog(EafcExportArchiveDataHelper.class);
    /**
     * Attachment file service, obtained once when the class loads and shared by all instances.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * Used only for the two-digit suffix of bill numbers.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Directory key passed to EafcUtil.getInvoiceDir when the upload path is built.
     */
    public static final String ARCHIVE_DATA_EXPORT = "ARCHIVE_DATA_EXPORT";

    /**
     * 归档数据行
     */
    public static class ArchiveDataRow
    {
        /**
         * 组织名称
         */
        private String orgName;

        /**
         * 本期数量
         */
        private Integer currentCount;

        /**
         * 上期数量
         */
        private Integer lastCount;

        /**
         * A no-arg constructor plus setters lets a row be filled field by field; either count may
         * stay null.
         */
        public ArchiveDataRow(){}

        public ArchiveDataRow(String orgName,Integer currentCount,Integer lastCount){
            this.orgName = orgName;
            this.currentCount = currentCount;
            this.lastCount = lastCount;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public Integer getCurrentCount() {
            return currentCount;
        }

        public void setCurrentCount(Integer currentCount) {
            this.currentCount = currentCount;
        }

        public Integer getLastCount() {
            return lastCount;
        }

        public void setLastCount(Integer lastCount) {
            this.lastCount = lastCount;
        }
    }

    /**
     * 构建 Excel 的 Header 部分。
     *
     * @return 包含多个 Header 项的列表。
     */
    private List<List<String>> buildHead() {
        List<List<String>> head = new ArrayList<>();

        // 添加多个 Header 标题到列表中
        head.add(Arrays.asList(ResManager.loadKDString("组织名称", "EafcExportArchiveDataHelper_4", "eafc-collect", new Object[0])));
        // Each inner list is one single-level column header; the column order here must match the
        // value order in convertToData.
        head.add(Arrays.asList(ResManager.loadKDString("本期数量（条）", "EafcExportArchiveDataHelper_5", "eafc-collect", new Object[0])));
        head.add(Arrays.asList(ResManager.loadKDString("上期数量（条）", "EafcExportArchiveDataHelper_6", "eafc-collect", new Object[0])));

        return head;
    }

    /**
     * 将归档数据行列表转换为 Excel 的数据格式。
     *
     * @param dataList 归档数据行列表。
     * @return 包含多个数据行的列表。
     */
    private List<List<Object>> convertToData(List<ArchiveDataRow> dataList) {

        // 创建存储数据的列表
        List<List<Object>> data = new ArrayList<>();

        // 遍历归档数据行列表，构建数据行并添加到数据列表中
        for (ArchiveDataRow row : dataList) {
            // Values follow the header order: name, current count, last count. Null fields stay
            // null, and a null dataList throws NullPointerException.
            data.add(Arrays.asList(
                    row.getOrgName(),
                    row.getCurrentCount(),
                    row.getLastCount()
            ));
        }

        return data;
    }

    public boolean export(List<ArchiveDataRow> dataList)
    {
        // Stays true only if every step in the try block completes.
        boolean result = true;
        try {
            // 构建 Excel 下载的 URL
            String url = buildExcelDownloadUrl(dataList);

            // 设置操作用户信息
            String userOptId = RequestContext.get().getUserId();
            DynamicObject userOptDyObj = null;
            // The user id is parsed as a long, and a non-numeric id throws into the catch below;
            // if no user row is found, eafc_opt_user is saved as null.
            if (userOptId != null) {
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                        new QFilter("id", "=", Long.parseLong(userOptId)).toArray());
                if (tmpObjs != null && tmpObjs.length > 0) {
                    userOptDyObj = tmpObjs[0];
                }
            }

            // 导出任务名称
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // This timestamp is formatted separately from the one in the file name, so the two can
            // differ by a second.
            String taskName = ResManager.loadKDString("档案采集数量", "EafcExportArchiveDataHelper_1", "eafc-collect", new Object[0]) + "_" + timestamp;

            // 创建 DynamicObject 并设置相关信息
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject("eafc_download_mag");
            // The bill number is a 14-digit timestamp followed by a two-digit random suffix from
            // 00 to 99; a draw of 7 gives "07", so the number is 16 characters long.
            magDyObj.set("billno", generateBillNo());
            magDyObj.set("eafc_name", taskName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            // Progress and status are written as finished, because the file is already uploaded
            // when this record is saved.
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_taskprocess", "100%");
            magDyObj.set("eafc_downloadurl", url);
            magDyObj.set("eafc_taskstatus", "2");
            magDyObj.set("eafc_des_status", ResManager.loadKDString("文件已生成", "EafcExportArchiveDataHelper_2", "eafc-collect", new Object[0]));

            // 保存 DynamicObject
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown; the caller learns of it only through the false
            // result.
            logger.error("EafcExportArchiveDataHelper export error", e);
            result = false;
        }
        return result;
    }

    /**
     * 构建 Excel 下载链接。
     *
     * @param dataList 归档数据行列表。
     * @return Excel 下载链接。
     */
    public String buildExcelDownloadUrl(List<ArchiveDataRow> dataList) {
        // 获取当前时间的时间戳
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The title serves both as the sheet name and as the file name prefix, giving a file name
        // of the form title_yyyyMMddHHmmss.xlsx.
        String sheetName = ResManager.loadKDString("档案采集数量", "EafcExportArchiveDataHelper_1", "eafc-collect", new Object[0]);
        // 组装文件名
        String fileName = sheetName + "_" + timestamp + ".xlsx";
        // 组装保存路径
        String savePath = EafcUtil.getInvoiceDir(ARCHIVE_DATA_EXPORT) + UUID.randomUUID() + "/" + fileName;

        // savePath puts each file in its own random UUID folder, so two exports in the same second
        // get different paths. The whole workbook is built in memory before it is uploaded.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 使用 EasyExcel 写入数据到输出流
            EasyExcel.write(out).registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()).head(buildHead()).sheet(sheetName).doWrite(convertToData(dataList));

            // 获取生成的 Excel 文件内容的字节数组
            byte[] bytes = out.toByteArray();

            // 创建 FileItem 对象
            FileItem fileItem = new FileItem(fileName, savePath, new ByteArrayInputStream(bytes));

            // 当文件已存在时创建新的文件
            fileItem.setCreateNewFileWhenExists(true);

            // 上传文件并获取下载链接
            return FILE_SERVICE.upload(fileItem);
        } catch (IOException e) {
            // IOException is wrapped in an unchecked exception, and the catch in export then turns
            // it into a false result.
            logger.error("EafcExportArchiveDataHelper buildExcelDownloadUrl error", e);
            // 封装 IOException 为 RuntimeException 抛出
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 生成单据编号。
     *
     * @return 生成的单据编号。
     */
    private String generateBillNo() {
        // 获取当前时间的时间戳
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // 生成随机的两位数用于单据编号的后缀
        int random = SECURE_RANDOM.nextInt(100);
        // 返回生成的单据编号
        return timestamp + String.format("%02d", random);
    }
}
