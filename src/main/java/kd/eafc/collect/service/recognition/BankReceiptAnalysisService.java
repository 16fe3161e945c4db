/*
 * Reads stored collection files, runs bank-receipt recognition on them and saves each recognized
 * receipt as an eafc_bank_receipt record. saveBankReceipt(List, JSONObject) loads the file rows.
 * When AwsInvoiceUtil.isAwsBankRecognition() is true, it picks one of three paths from the
 * fpy_type_bank setting: a signed HTTP OCR service (ocrBankEntity, newupload, processSingleFile),
 * AWS (awsAnalyze) or the platform visual-recognition service (vrServiceBankEntity,
 * processVrSingleFile). Each path copies the file into a per-call temporary directory, splits it
 * into pages and recognizes every page, uploading each page and recording its URL, name and size
 * in the page result. The save methods map the recognized fields, answer a duplicate with
 * "repeat_" plus the existing id, and run the inspection on the matching eafc_base_bill. initParam
 * stores the HTTP settings in instance fields, so the HTTP path reads state set on this instance.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.filecenter.utils.MD5Sign;
import kd.eafc.collect.model.NodeFileDto;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBankReceiptConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.syset.FpyRecognitionConfigConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.CheckSignYjyUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.PDFToImageUtil;
import kd.eafc.common.util.PdfCutUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 银行回单识别入库
 */
public class BankReceiptAnalysisService {
    private static final Log logger = LogFactory.getLog(BankReceiptAnalysisService.class);
    //用户主目录
    private static final String USER_HOME = System.getProperty("user.home");
    //租户号
    private final String tenant_code = RequestContext.get().getTenantCode();
    /**
     * 租户号+应用编号
     */
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    //文件临时文件夹路径
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD"
            + File.separator + BIZ_APPNUMBER + File.separator + "BANK_RECEIPT_DOWNLOAD";
    //缓存
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    //银行回单实体名
    private final String bankReceiptEntityName = "eafc_bank_receipt";
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";
    /**
     * Base folder for uploaded page files; upload adds a random UUID folder and the page file name
     * below it.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("BANK_RECEIPT_CUT");
    //识别图片路径参数
    private String bankOcrUrl;
    //参数
    private String checkClientId, checkKey, jyjBaseUrl;
    /**
     * Prepended to the id of an existing receipt when a duplicate is found. Callers detect it with
     * String.valueOf(result).contains(...), and saveSingleBankReceipt strips it again.
     */
    private static final String REPEAT_ID_PREFIX = "repeat_";
    /**
     * Template code sent with every page to the visual-recognition OcrService call.
     */
    private static final String OCR_BANK_TEMPLATE = "OPM-BankReceipt";

    /**
     * Read once when the class loads, from bank_max_retry with default "1". processSingleFile
     * makes this many attempts in total, so "1" means a single try. A value of 0 or less gives no
     * attempt at all, and a non-numeric value makes Integer.parseInt throw during class
     * initialization.
     */
    private static final int MAX_RETRY_TIMES = Integer.parseInt(ConfigHelper.getValueIfEmpty("bank_max_retry", "1"));

    /**
     * 银行回单识别
     *
     * @param fileIds - 文件ids
     * @return 识别结果
     */
    public Map<Long, List<Object>> saveBankReceipt(List<Long> fileIds, JSONObject jsonObject) {
        // Keyed by file row id. Rows that are skipped get no entry, and no row gets one while the
        // AWS recognition switch is off.
        Map<Long, List<Object>> resultMap = new HashMap<>(8);
        //数据加载
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("eafc_collect_tree");
        //加载文件数据
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), mainEntityType);
        // Only rows that the load returns are processed, so an id that matches no row just leaves
        // no entry.
        for (DynamicObject obj : objs) {
            Long fileId = obj.getLong("id");
            //文件url
            String fileUrl = obj.getString("eafc_file_url");
            //文件名称
            String fileName = obj.getString("eafc_file_name");
            //文件大小
            long fileSize = obj.getLong("eafc_file_size");
            //文件后缀
            String fileSuffix = obj.getString("eafc_file_suffix");
            // The URL, name and suffix are all needed later: the URL to download, the name to
            // build the local path and the suffix to find the MIME type.
            if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(fileSuffix)) {
                logger.info("文件参数为空,id：{}", fileId);
                continue;
            }
            NodeFileDto nodeFileDto = new NodeFileDto(fileName, fileUrl, fileSize, fileSuffix);
            //判断是否aws
            boolean isAwsRecognize = AwsInvoiceUtil.isAwsBankRecognition();
            //识别方式
            String type = ConfigHelper.getValue("fpy_type_bank");
            // Stays null when the setting matches none of the three known values; the file still
            // gets an entry, mapped to null.
            List<Object> jsonObjects = null;
            if (isAwsRecognize) {
                if (type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_1.getValue())) {
                    jsonObjects = saveBankReceipt(nodeFileDto, jsonObject);
                } else if (type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_2.getValue())) {
                    jsonObjects = saveBankReceiptFromAws(nodeFileDto, jsonObject);
                } else if (type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_3.getValue())) {
                    jsonObjects = saveBankReceiptFromVRService(nodeFileDto, jsonObject);
                }
                // Written only inside the switch branch, so the result map is empty whenever AWS
                // recognition is off.
                resultMap.put(fileId, jsonObjects);
            }
        }
        return resultMap;
    }


    /**
     * 视觉服务识别银行
     *
     * @param nodeFileDto  - 文件对象
     * @param jsonObject - 参数信息
     * @return 识别结果
     */
    private List<Object> saveBankReceiptFromVRService(NodeFileDto nodeFileDto, JSONObject jsonObject) {
        List<Object> resultList = new ArrayList<>(8);
        // One JSON object per page; the array is empty when the download or every page recognition
        // failed.
        JSONArray bankReceiptObjects = vrServiceBankEntity(nodeFileDto);
        if (CollectionUtils.isEmpty(bankReceiptObjects)) {
            return resultList;
        }

        for (Object bankReceiptObject : bankReceiptObjects) {
            JSONObject json = (JSONObject) bankReceiptObject;
            // A page counts as successful only when its errorCode is the string "0"; other pages
            // are logged and skipped, and the rest of the pages still go on.
            if (json == null || !json.getString("errorCode").equals("0")) {
                logger.error("视觉服务银行单张回单识别失败");
                continue;
            }
            // A page's data array can hold several receipts, and each one is saved as its own
            // record.
            JSONArray jsonArray = json.getJSONArray("data");
            // 单张识别后结果存储
            for (int index = 0; index < jsonArray.size(); index++) {
                JSONObject ticket = jsonArray.getJSONObject(index);
                JSONObject recongnizeDetail = ticket.getJSONObject("recongnizeDetail");
                // Without a recongnizeDetail no id is computed, and saveInsideBankReturn then
                // returns null for that ticket.
                String uniqueId = recongnizeDetail == null ? null : getUniqueId(recongnizeDetail);
                Object saveInsideBankReturn = saveInsideBankReturn(ticket, uniqueId, nodeFileDto, jsonObject);
                // On this path a null result, from a missing detail or a failed save, is added to
                // the list too.
                resultList.add(saveInsideBankReturn);
                // 非重复回单执行检查
                if (!String.valueOf(saveInsideBankReturn).contains(REPEAT_ID_PREFIX)) {
                    // The new receipt's pk is used to look up eafc_base_bill, and the inspection
                    // only starts if that lookup finds a row.
                    DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(saveInsideBankReturn, "eafc_base_bill");
                    if (baseBillObj != null) {
                        AbstractFourInspect.startHandleInspect(baseBillObj, null);
                    }
                }

            }

        }
        return resultList;
    }

    /**
     * 视觉服务银行回单识别接口调用
     *
     * @param nodeFileDto - 文件信息
     * @return 识别结果
     */
    private JSONArray vrServiceBankEntity(NodeFileDto nodeFileDto) {
        // Stays empty on any failure, so callers see no pages rather than an exception.
        JSONArray result = new JSONArray();
        // A random UUID gives each call its own folder, so two calls on files with the same name
        // do not collide in createLocalFile.
        String tmpDir = APP_NUMBERPATH + File.separator + UUID.randomUUID();
        File tmpDirFile = FileUtils.createNewFile(tmpDir);
        try {
            String fileUrl = nodeFileDto.getFileUrl();
            // The MIME type comes from the suffix stored on the row, not from the file's content.
            String contentType = ContentTypeEnum.getByExtension(nodeFileDto.getFileSuffix()).getMimeType();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fileService.getInputStream(fileUrl);

            // A file with no known MIME type yields an empty result; the finally block still
            // removes the temporary folder.
            if (contentType == null) {
                logger.error("文件contentType为空");
                return result;
            }
            logger.info("文件contentType：{}", contentType);

            // Copies the stored file under its original name; names that point outside the folder
            // or that already exist throw IOException, which lands in the catch below.
            File localFile = createLocalFile(inputStream, nodeFileDto, tmpDirFile);

            // When the split yields no pages, the downloaded file itself is recognized as the
            // single page.
            List<File> files = PDFToImageUtil.pdfSplitPages(localFile);
            if (files.isEmpty()) {
                files.add(localFile);
            }


            for (File file : files) {
                // A null here means the call, the parse or the page upload failed; that page is
                // dropped and the others go on.
                JSONObject jsonObject = processVrSingleFile(file);
                if (jsonObject != null) {
                    // The page result is passed to PdfCutUtil.splitSingleFileByOcr together with
                    // the page file before it is collected.
                    PdfCutUtil.splitSingleFileByOcr(file, jsonObject);
                    result.add(jsonObject);
                }
            }
        } catch (Exception e) {
            // An exception stops the page loop, but pages recognized before it stay in the result.
            logger.error("调用视觉识别服务银行回单识别出错", e);
        } finally {
            // 清理临时目录
            File[] files = tmpDirFile.listFiles();
            // listFiles returns null when the folder is missing. Only the folder's direct entries
            // are deleted, then the folder itself.
            if (files != null) {
                Arrays.stream(files).forEach(File::delete);
            }
            tmpDirFile.delete();
        }
        return result;
    }

    /**
     * Base64-encodes one page and sends it to the ai/cvp OcrService distinguishOcrImage call with
     * the entity name and template code. The JSON reply is parsed, the page is uploaded, and
     * itemUrl, itemFileName and itemFileSize are added. Returns null on an empty reply or any
     * exception.
     */
    private JSONObject processVrSingleFile(File file) {
        try {
            String imageData = FileUtils.encodeBase64File(file);
            // 调用视觉识别服务执行数据识别
            String jsonStr = (String) DispatchServiceHelper.invokeBizService(
                    "ai",
                    "cvp",
                    "OcrService",
                    "distinguishOcrImage",
                    new Object[]{"eafc_bank_receipt", OCR_BANK_TEMPLATE, imageData});
            logger.info("调用视觉识别服务返回：{}", jsonStr);
            // A null reply throws a NullPointerException on this call, which the catch below also
            // turns into null.
            if (jsonStr.isEmpty()) {
                logger.error("调用视觉识别服务异常");
                return null;
            }

            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            // upload returns null when the page cannot be read, so itemUrl can be null while
            // recognition still succeeded.
            String fileUrlItem = upload(file);
            jsonObject.put("itemUrl", fileUrlItem);
            jsonObject.put("itemFileName", file.getName());
            jsonObject.put("itemFileSize", file.length());

            return jsonObject;
        } catch (Exception e) {
            // The exception is logged with its stack trace, and null tells the caller to drop this
            // page.
            logger.error("处理文件出错", e);
            return null;
        }
    }

    /**
     * 回单写入实体
     */
    public List<Object> saveBankReceipt(NodeFileDto nodeFileDto, JSONObject entityObject) {
        List<Object> resultList = new ArrayList<>(8);
        // One result per recognized page, in page order; null when initParam or the call setup
        // threw.
        List<JSONObject> jsonObject = ocrBankEntity(nodeFileDto);
        // With no page results nothing is saved, and an empty list is returned.
        if (CollectionUtil.isEmpty(jsonObject)) {
            logger.error("回单识别失败");
            return resultList;
        }

        for (JSONObject onePdf : jsonObject) {
            // getIntValue gives 0 for a missing errorCode, so a page without that field counts as
            // successful here.
            if (onePdf == null || onePdf.getIntValue("errorCode") != 0) {
                logger.error("单张回单识别失败");
                continue;
            }
            JSONArray jsonArray = onePdf.getJSONArray("data");
            // 单张识别后结果存储
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element of data is one receipt; its fields sit under recongnizeDetail, and
                // it may carry its own itemUrl.
                JSONObject ticket = jsonArray.getJSONObject(i);
                JSONObject recongnizeDetail = ticket.getJSONObject("recongnizeDetail");
                String uniqueId = recongnizeDetail == null ? null : getUniqueId(recongnizeDetail);
                Object saveInsideBankReturn = saveInsideBankReturn(ticket, uniqueId, nodeFileDto, entityObject);
                // Unlike the visual-recognition path, null results from a missing detail or a
                // failed save are not added to the list.
                if (null != saveInsideBankReturn) {
                    resultList.add(saveInsideBankReturn);
                    // Receipts that were found as duplicates keep their prefix and are not
                    // inspected again.
                    if (!String.valueOf(saveInsideBankReturn).contains(REPEAT_ID_PREFIX)) {
                        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(saveInsideBankReturn, "eafc_base_bill");
                        if (baseBillObj != null) {
                            AbstractFourInspect.startHandleInspect(baseBillObj, null);
                        }
                    }

                }

            }

        }
        return resultList;
    }

    /**
     * aws银行回单识别写入实体
     */
    public List<Object> saveBankReceiptFromAws(NodeFileDto nodeFileDto, JSONObject entityObject) {
        List<Object> resultList = new ArrayList<>();
        // One JSON object per page, each already holding the uploaded page's itemUrl, itemFileName
        // and itemFileSize.
        JSONArray resultArray = awsAnalyze(nodeFileDto);
        if (CollectionUtil.isEmpty(resultArray)) {
            logger.error("AWS银行回单识别失败");
            return resultList;
        }
        for (Object obj : resultArray) {
            JSONObject json = (JSONObject) obj;
            // AWS pages count as successful only when errcode is the string "0000", which differs
            // from the errorCode checks of the other two paths.
            if (json == null || !json.getString("errcode").equals("0000")) {
                logger.error("AWS银行单张回单识别失败");
                continue;
            }
            JSONArray jsonArray = json.getJSONArray("data");
            // 单张识别后结果存储
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject ticket = jsonArray.getJSONObject(i);
                // AWS tickets are flat, so the id is hashed from the whole ticket rather than from
                // a recongnizeDetail child.
                String uniqueId = getUniqueId(ticket);
                // The page object json is passed along because the attachment row takes its file
                // name, URL and size from it.
                Object pkValue = saveAwsBankReturn(ticket, uniqueId, nodeFileDto, entityObject, json);
                // A failed save adds null here, which then does not carry the prefix and goes on
                // to the base-bill lookup.
                resultList.add(pkValue);
                if (!String.valueOf(pkValue).contains(REPEAT_ID_PREFIX)) {
                    DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                    if (baseBillObj != null) {
                        AbstractFourInspect.startHandleInspect(baseBillObj, null);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Finds an already stored receipt equal to the unsaved one: same archive org, book type, bank
     * number, trade id, trade date, currency, trade type, amount, both accounts, banks and names,
     * and abstract, with a data status other than VAR_9. eafc_arcorg and eafc_book_type must both
     * be set; if either is null, a NullPointerException is thrown before the query runs.
     */
    public DynamicObject getBankReceiptEntity(DynamicObject entityObject) {
        Object org = entityObject.getDynamicObject("eafc_arcorg").get("id");
        Object bookType = entityObject.getDynamicObject("eafc_book_type").getPkValue();
        QFilter repeatFilter = new QFilter("eafc_arcorg", "=", org).and("eafc_book_type", "=", bookType);
        repeatFilter.and("eafc_bank_no", "=", entityObject.getString("eafc_bank_no"))
                .and("eafc_tradeid", "=", entityObject.getString("eafc_tradeid"))
                .and("eafc_tradedate", "=", entityObject.getString("eafc_tradedate"))
                .and("eafc_currencyfield", "=", entityObject.get("eafc_currencyfield"))
                .and("eafc_tradetype", "=", entityObject.getString("eafc_tradetype"))
                .and("eafc_amount", "=", BigDecimalUtil.transDecimal(entityObject.getString("eafc_amount")))
                .and("eafc_paymentaccount", "=", entityObject.getString("eafc_paymentaccount"))
                .and("eafc_paymentbank", "=", entityObject.getString("eafc_paymentbank"))
                .and("eafc_paymentname", "=", entityObject.getString("eafc_paymentname"))
                .and("eafc_payeeaccount", "=", entityObject.getString("eafc_payeeaccount"))
                .and("eafc_payeebank", "=", entityObject.getString("eafc_payeebank"))
                .and("eafc_payeename", "=", entityObject.getString("eafc_payeename"))
                .and("eafc_abstract", "=", entityObject.getString("eafc_abstract"))
                .and("eafc_data_stauts", "!=", EafcBankReceiptConstant.DataStauts.VAR_9.getValue());

        // Only the id field is loaded; returns null when no record matches.
        return BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "id", repeatFilter.toArray());
    }

    /**
     * pc档案抽取
     *
     * @param recognizeDetail 档案内容
     * @return 会计档案id
     */
    public Object saveSingleBankReceipt(JSONObject recognizeDetail, NodeFileDto nodeFileDto,
                                        JSONObject collectInfoParam) {
        // The id is computed from the detail alone. The ticket built below has no itemUrl, so the
        // attachment row points to the whole source file.
        String uniqueId = getUniqueId(recognizeDetail);
        JSONObject ticket = new JSONObject();
        ticket.put("recongnizeDetail", recognizeDetail);
        Object saveResult = saveInsideBankReturn(ticket, uniqueId, nodeFileDto, collectInfoParam);
        // A duplicate is answered with the existing id rather than the prefixed string, e.g.
        // "repeat_123" becomes 123L, and that existing record is inspected again.
        if (String.valueOf(saveResult).contains(REPEAT_ID_PREFIX)) {
            saveResult = Long.valueOf(saveResult.toString().replace(REPEAT_ID_PREFIX, ""));
        }
        // The inspection runs for a new record and for a found duplicate alike.
        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(saveResult, "eafc_base_bill");
        if (baseBillObj != null) {
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }
        return saveResult;
    }

    /**
     * 银行回单内表实体
     *
     * @return 实体id
     */
    public Object saveInsideBankReturn(JSONObject ticket, String uniqueId, NodeFileDto nodeFileDto, JSONObject entityObject) {
        // Maps one recognized receipt onto a new eafc_bank_receipt record and saves it. Returns
        // the new pk, "repeat_" plus the pk of an equal stored receipt, or null when there is no
        // detail or the save fails. entityObject must supply bookType, arcorg and orgId, and
        // optionally storeForm.
        JSONObject recongnizeDetail = ticket.getJSONObject("recongnizeDetail");
        if (recongnizeDetail == null) {
            // 无识别明细时不保存
            return null;
        }

        // A fresh object every call; the entryfile collection is filled further down, after the
        // duplicate check passes.
        DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");

        //流水号
        String ftradeId = recongnizeDetail.getString("ftradeId");
        mainDynamicObject.set("eafc_tradeid", ftradeId);

        mainDynamicObject.set("eafc_payeebank", recongnizeDetail.getString("fpayeeBank"));
        mainDynamicObject.set("eafc_abstract", recongnizeDetail.getString("fabstract"));
        mainDynamicObject.set("eafc_payeeaccount", recongnizeDetail.getString("fpayeeAccount"));
        mainDynamicObject.set("eafc_payeename", recongnizeDetail.getString("fpayeeName"));
        mainDynamicObject.set("eafc_paymentaccount", recongnizeDetail.getString("fpaymentAccount"));
        // The amount and date are trimmed once here and used both for the status rule below and
        // for the stored values.
        String famount = StringUtil.trim(recongnizeDetail.getString("famount"));
        String ftradeDate = StringUtil.trim(recongnizeDetail.getString("ftradeDate"));
        // 金额和交易日期都有值时删除标识为1，否则设置检查状态且删除标识为0
        if (famount != null && !famount.isEmpty() && !"0E-10".equals(famount) && ftradeDate != null && !ftradeDate.isEmpty()) {
            // Both branches set data status 12; only the delete flag and inspect status differ.
            // For example, amount "1,200.00" with a trade date gives delete "1". An empty amount,
            // the string "0E-10" or a missing date gives delete "0" and inspect status VAR_0.
            mainDynamicObject.set("eafc_data_stauts", "12");
            mainDynamicObject.set("eafc_delete", "1");
        } else {
            mainDynamicObject.set("eafc_data_stauts", "12");
            mainDynamicObject.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
            mainDynamicObject.set("eafc_delete", "0");
        }
        // Thousands separators are stripped only for storage, e.g. "1,200.50" is stored as
        // "1200.50"; the status rule above saw the original string.
        if (famount != null) {
            //金额
            mainDynamicObject.set("eafc_amount", famount.replaceAll(",", ""));
        }


        //交易日期
        mainDynamicObject.set("eafc_tradedate", ftradeDate);
        //交易日期-日期格式
        Date tradeDateDate = DateUtils.parseDate(ftradeDate);
        // A date that DateUtils.parseDate cannot read leaves the date field null, and the period
        // below is then not set.
        mainDynamicObject.set("eafc_tradedate_date", tradeDateDate);

        //交易日期所在月的首日为会计期间
        if (tradeDateDate != null) {
            // The period is the first day of the trade month, e.g. a trade on the 17th maps to the
            // 1st of that month.
            mainDynamicObject.set("eafc_period", DateUtils.getFirstDateOfMonth(tradeDateDate));
        }

        //set账套
        mainDynamicObject.set("eafc_book_type"
                , BusinessDataServiceHelper.loadSingle(
                        entityObject.getLongValue("bookType")
                        , "eafc_book_type"));

        //设置 档号=交易日期+银行回单
        mainDynamicObject.set("eafc_file_sign", ftradeDate + ResManager.loadKDString("银行回单", "BankReceiptAnalysisService_0", "eafc-collect"));

        //付款行
        mainDynamicObject.set("eafc_paymentbank", recongnizeDetail.getString("fpaymentBank"));

        // The bank number comes from ftradeNumber and is also one of the duplicate-check fields.
        mainDynamicObject.set("eafc_bank_no", recongnizeDetail.getString("ftradeNumber"));
        //交易类型
        mainDynamicObject.set("eafc_tradetype", recongnizeDetail.getString("ftradeType"));

        //付款户名
        mainDynamicObject.set("eafc_paymentname", recongnizeDetail.getString("fpaymentName"));

        // Order of precedence: a status given in the detail, then the caller's storeForm, then
        // "1".
        if (StringUtils.isNotEmpty(recongnizeDetail.getString("eafc_entity_status"))) {
            //实体状态
            mainDynamicObject.set("eafc_entity_status", recongnizeDetail.getString("eafc_entity_status"));
        } else {
            if (StringUtils.isNotEmpty(entityObject.getString("storeForm"))) {
                mainDynamicObject.set("eafc_entity_status", entityObject.getString("storeForm"));
            } else {
                mainDynamicObject.set("eafc_entity_status", "1");
            }
        }

        //载体是凭证
        mainDynamicObject.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[]{"PZ"}).get(0));
        //业务类型是回单
        Long businessId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"HD"}).get(0);
        // The id of the "HD" business type is also used below to find the category that supplies
        // the log switch.
        mainDynamicObject.set("eafc_business", businessId);
        //唯一编号
        mainDynamicObject.set("eafc_uniqueid", uniqueId);
        //来源系统 手工
        mainDynamicObject.set("eafc_source_system", ResManager.loadKDString("手工", "BankReceiptAnalysisService_1", "eafc-collect"));
        //获取识别类型
        mainDynamicObject.set("fpy_recognition_type", EafcBankReceiptConstant.FpyRecognitionType.VAR_1.getValue());
        //获取业务单元
        mainDynamicObject.set("org", QueryUtil.getDynamicObjectOrId("bos_org", entityObject.getLongValue("orgId")));
        //会计主体
        mainDynamicObject.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(entityObject.getLongValue("arcorg"), "eafc_arc_org"));
        // 日志开关取档案分类配置
        DynamicObject categoryDyObj = getCategoryDyObj(entityObject.getLongValue("arcorg")
                , entityObject.getLongValue("bookType"), businessId);
        // When the category's eafc_open_log is empty, VAR_1 is used; when no category is found,
        // the field is left unset.
        if (null != categoryDyObj) {
            mainDynamicObject.set("eafc_open_log",
                    StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ?
                            EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
        }


        //币别
        String fcurrency = recongnizeDetail.getString("fcurrency");
        // The currency is matched by number or by name; no match leaves eafc_currencyfield empty,
        // and that empty value then takes part in the duplicate check.
        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", fcurrency).or("name", "=", fcurrency).toArray());
        if (currencyObject != null) {
            mainDynamicObject.set("eafc_currencyfield", currencyObject.get("id"));
        }
        // When no id is set, one is generated here, so getPkValue after the save returns this
        // value.
        long id = mainDynamicObject.getLong("id");
        if (id == 0) {
            id = ID.genLongId();
            mainDynamicObject.set("id", id);
        }
        // 重复性校验
        DynamicObject dynamicObject = getBankReceiptEntity(mainDynamicObject);
        // The duplicate check runs only after every compared field is set, and a match returns
        // before anything is saved.
        if (null != dynamicObject) {
            logger.info("回单已存在id：{}", dynamicObject.getPkValue());
            return REPEAT_ID_PREFIX + dynamicObject.getPkValue();
        }

        // Cleared and then filled with exactly one attachment row for this receipt.
        DynamicObjectCollection objectCollection = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");
        //附件
        //清除原有的附件
        objectCollection.clear();
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();

        DynamicObject fileDynamicObject = new DynamicObject(objectType);
        //附件类型
        fileDynamicObject.set("eafc_filetype", 1);
        fileDynamicObject.set("eafc_file_createtime", new Date());
        fileDynamicObject.set("eafc_file_updatetime", new Date());
        fileDynamicObject.set("eafc_filehash", "");
        // The source file size is set first, then overwritten by one of the two branches below.
        fileDynamicObject.set("eafc_decimalfield", nodeFileDto.getFileSize());
        // A per-receipt itemUrl, meaning its own uploaded page file, wins over the whole source
        // file.
        if (StringUtils.isNotEmpty(ticket.getString("itemUrl"))) {
            fileDynamicObject.set("eafc_filename", ticket.getString("itemFileName"));
            fileDynamicObject.set("eafc_fileurl", ticket.getString("itemUrl"));
            // The page size is stored as the string taken from the ticket.
            fileDynamicObject.set("eafc_decimalfield", ticket.getString("itemFileSize"));
        } else {
            fileDynamicObject.set("eafc_filename", nodeFileDto.getFileName());
            fileDynamicObject.set("eafc_fileurl", nodeFileDto.getFileUrl());
            fileDynamicObject.set("eafc_decimalfield", nodeFileDto.getFileSize());
        }
        DateUtils.getDate("yyyyMMdd");
        objectCollection.add(fileDynamicObject);
        //将要执行持久化操作则为新建的单据构建完整DynamicObject
        OperationResult operateResult = SaveServiceHelper.saveOperate("eafc_bank_receipt", new DynamicObject[]{mainDynamicObject}, OperateOption.create());

        // A failed save returns null, and the calling loops count null as not saved.
        if (operateResult == null || !operateResult.isSuccess()) {
            logger.error("插入银行回单主表{}失败:{}", "eafc_bank_receipt");
            return null;
        }
        return mainDynamicObject.getPkValue();

    }

    /**
     * Builds the default category scheme for the archive org and book type, and returns the
     * category for the business type, or whatever getCategoryDyObjByBusId gives when there is
     * none.
     */
    protected DynamicObject getCategoryDyObj(Long orgId, Long bookTypeId, Long businessTypeId) {
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(orgId, bookTypeId);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(businessTypeId);
    }

    /**
     * aws 银行回单识别写入实体
     */
    public Object saveAwsBankReturn(JSONObject recongnizeDetail, String uniqueId, NodeFileDto nodeFileDto, JSONObject entityObject, JSONObject json) {
        // Does the same mapping as saveInsideBankReturn, but reads AWS field names straight from
        // the flat ticket (tradeId, summary, recieptNum and so on), sets recognition type VAR_2
        // and takes the attachment from the page object json. Returns the new pk, the prefixed
        // existing pk or null, as that method does.
        DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");

        mainDynamicObject.set("eafc_tradeid", recongnizeDetail.getString("tradeId"));
        mainDynamicObject.set("eafc_payeebank", recongnizeDetail.getString("payeeBank"));
        mainDynamicObject.set("eafc_abstract", recongnizeDetail.getString("summary"));
        mainDynamicObject.set("eafc_payeeaccount", recongnizeDetail.getString("payeeAccount"));
        mainDynamicObject.set("eafc_payeename", recongnizeDetail.getString("payeeName"));
        mainDynamicObject.set("eafc_paymentaccount", recongnizeDetail.getString("paymentAccount"));
        // The same rule as the other save method: data status 12 always, and delete "1" only with
        // a usable amount and date.
        String amount = StringUtil.trim(recongnizeDetail.getString("amount"));
        String tradeDate = StringUtil.trim(recongnizeDetail.getString("tradeDate"));
        // 金额和交易日期都有值时删除标识为1，否则设置检查状态且删除标识为0
        if (amount != null && !amount.isEmpty() && !"0E-10".equals(amount) && tradeDate != null && !tradeDate.isEmpty()) {
            mainDynamicObject.set("eafc_data_stauts", "12");
            mainDynamicObject.set("eafc_delete", "1");
        } else {
            mainDynamicObject.set("eafc_data_stauts", "12");
            mainDynamicObject.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
            mainDynamicObject.set("eafc_delete", "0");
        }
        //金额
        if (amount != null) {
            // Commas are stripped for storage only, e.g. "3,000" becomes "3000".
            mainDynamicObject.set("eafc_amount", amount.replaceAll(",", ""));
        }

        mainDynamicObject.set("eafc_tradedate", tradeDate);
        //交易日期-日期格式
        Date tradeDateDate = DateUtils.parseDate(tradeDate);
        mainDynamicObject.set("eafc_tradedate_date", tradeDateDate);
        //交易日期所在月的首日为会计期间
        if (tradeDateDate != null) {
            // Only a date that DateUtils.parseDate can read yields a period, the first day of its
            // month.
            mainDynamicObject.set("eafc_period", DateUtils.getFirstDateOfMonth(tradeDateDate));
        }

        //set账套
        mainDynamicObject.set("eafc_book_type"
                , BusinessDataServiceHelper.loadSingle(
                        entityObject.getLongValue("bookType")
                        , "eafc_book_type"));

        //设置 档号=交易日期+银行回单
        mainDynamicObject.set("eafc_file_sign", tradeDate + ResManager.loadKDString("银行回单", "BankReceiptAnalysisService_0", "eafc-collect"));

        //付款行
        mainDynamicObject.set("eafc_paymentbank", recongnizeDetail.getString("paymentBank"));
        // The receipt number key is read exactly as spelled here; a ticket without it leaves
        // eafc_bank_no null, which is also compared in the duplicate check.
        mainDynamicObject.set("eafc_bank_no", recongnizeDetail.getString("recieptNum"));
        //交易类型
        mainDynamicObject.set("eafc_tradetype", recongnizeDetail.getString("tradeType"));

        //付款户名
        mainDynamicObject.set("eafc_paymentname", recongnizeDetail.getString("paymentName"));

        // Same precedence as the other save method: the ticket's status, then storeForm, then "1".
        if (StringUtils.isNotEmpty(recongnizeDetail.getString("eafc_entity_status"))) {
            //实体状态
            mainDynamicObject.set("eafc_entity_status", recongnizeDetail.getString("eafc_entity_status"));
        } else {
            if (StringUtils.isNotEmpty(entityObject.getString("storeForm"))) {
                mainDynamicObject.set("eafc_entity_status", (entityObject.getString("storeForm")));
            } else {
                mainDynamicObject.set("eafc_entity_status", "1");
            }
        }

        //载体是凭证
        mainDynamicObject.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[]{"PZ"}).get(0));
        //业务类型是回单
        Long businessId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"HD"}).get(0);
        // Reused below to look up the category that supplies the log switch.
        mainDynamicObject.set("eafc_business", businessId);
        //唯一编号
        mainDynamicObject.set("eafc_uniqueid", uniqueId);
        //来源系统 手工
        mainDynamicObject.set("eafc_source_system", ResManager.loadKDString("手工", "BankReceiptAnalysisService_1", "eafc-collect"));
        //获取识别类型
        mainDynamicObject.set("fpy_recognition_type", EafcBankReceiptConstant.FpyRecognitionType.VAR_2.getValue());
        //获取业务单元
        mainDynamicObject.set("org", QueryUtil.getDynamicObjectOrId("bos_org", entityObject.getLongValue("orgId")));
        //会计主体
        mainDynamicObject.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(entityObject.getLongValue("arcorg"), "eafc_arc_org"));

        String currency = recongnizeDetail.getString("currency");
        // The currency is matched by number or name; with no match the field stays empty for the
        // duplicate check as well.
        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
        if (currencyObject != null) {
            mainDynamicObject.set("eafc_currencyfield", currencyObject.get("id"));
        }
        long id = mainDynamicObject.getLong("id");
        // The id is set before the save so that the returned pk is this generated value.
        if (id == 0) {
            id = ID.genLongId();
            mainDynamicObject.set("id", id);
        }
        // 日志开关取档案分类配置
        DynamicObject categoryDyObj = getCategoryDyObj(entityObject.getLongValue("arcorg")
                , entityObject.getLongValue("bookType"), businessId);
        // An empty eafc_open_log on the category falls back to VAR_1; without a category the field
        // is not set.
        if (null != categoryDyObj) {
            mainDynamicObject.set("eafc_open_log",
                    StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ?
                            EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
        }

        // 重复性校验
        DynamicObject dynamicObject = getBankReceiptEntity(mainDynamicObject);
        // Returns before building the attachment or saving, so a duplicate writes nothing.
        if (null != dynamicObject) {
            logger.info("AWS银行回单已存在id：{}", dynamicObject.getPkValue());
            return REPEAT_ID_PREFIX + dynamicObject.getPkValue();
        }

        // Cleared and filled with one row taken from the page-level fields.
        DynamicObjectCollection objectCollection = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");
        //附件
        //清除原有的附件
        objectCollection.clear();
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();

        DynamicObject fileDynamicObject = new DynamicObject(objectType);
        //附件类型
        fileDynamicObject.set("eafc_filetype", 1);
        // Every receipt on the same page shares the page's uploaded file, name and size.
        fileDynamicObject.set("eafc_filename", json.getString("itemFileName"));
        fileDynamicObject.set("eafc_fileurl", json.getString("itemUrl"));
        fileDynamicObject.set("eafc_file_createtime", new Date());
        fileDynamicObject.set("eafc_file_updatetime", new Date());
        fileDynamicObject.set("eafc_filehash", "");
        fileDynamicObject.set("eafc_decimalfield", json.getString("itemFileSize"));

        objectCollection.add(fileDynamicObject);
        //将要执行持久化操作则为新建的单据构建完整DynamicObject
        OperationResult operateResult = SaveServiceHelper.saveOperate("eafc_bank_receipt", new DynamicObject[]{mainDynamicObject}, OperateOption.create());

        // Any failed or missing operation result gives null to the caller.
        if (operateResult == null || !operateResult.isSuccess()) {
            logger.error("aws插入银行回单主表{}失败:{}",  "eafc_bank_receipt");
            return null;
        }
        return mainDynamicObject.getPkValue();
    }



    /**
     * 实现对图片的识别处理，返回json数组
     *
     * @param nodeFileDto - 文件包装类
     * @return json
     */
    public List<JSONObject> ocrBankEntity(NodeFileDto nodeFileDto) {
        // Stays null only when something throws before newupload returns, because newupload itself
        // always returns a list.
        List<JSONObject> result = null;
        try {
            // Must run first: newupload and processSingleFile read bankOcrUrl, checkKey and
            // checkClientId from the fields that initParam sets.
            initParam();
            // The request URL is the base URL followed by the OCR path, and the same path also
            // goes into the request signature.
            String url = jyjBaseUrl + bankOcrUrl;
            // Passing null makes newupload use its default multipart part name.
            result = newupload(url, nodeFileDto, null);
            logger.info("银行回单查验服务返回：" + result);
            if (result == null) {
                logger.error("银行回单识别异常");
            }
        } catch (Exception e) {
            logger.error("银行回单识别出错", e);
        }
        return result;
    }


    /**
     * aws 识别
     *
     * @param nodeFileDto - 文件包装类
     * @return 识别结果
     */
    private JSONArray awsAnalyze(NodeFileDto nodeFileDto) {
        // A failure (a missing token or config, an unknown suffix) is logged and gives what was
        // read so far, as on the other two paths; the finally block removes the temp files.
        logger.info("AWS银行回单识别 fileUrl={}", nodeFileDto.getFileUrl());
        JSONArray result = new JSONArray();
        // A per-call folder, removed in the finally block even when a page fails.
        String tmpDir = APP_NUMBERPATH + File.separator + UUID.randomUUID();
        File tmpDirFile = FileUtils.createNewFile(tmpDir);
        // 转换nodefile
        try {

            String fileUrl = nodeFileDto.getFileUrl();
            String contentType = ContentTypeEnum.getByExtension(nodeFileDto.getFileSuffix()).getMimeType();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fileService.getInputStream(fileUrl);
            // Unknown suffixes return an empty array, which saveBankReceiptFromAws treats as a
            // failed recognition.
            if (contentType == null) {
                logger.error("文件contentType为空");
                return result;
            }
            logger.info("文件contentType：{}", contentType);

            File localFile = createLocalFile(inputStream, nodeFileDto, tmpDirFile);

            // An empty split falls back to recognizing the downloaded file as one page.
            List<File> files = PDFToImageUtil.pdfSplitPages(localFile);
            if (files.isEmpty()) {
                files.add(localFile);
            }

            for (File file : files) {
                // Each page is sent with the original file's MIME type, even when the split
                // produced separate page files.
                JSONObject jsonObject = AwsInvoiceUtil.analyzeBankReceipt(file, contentType);
                // Every page is uploaded so that its receipts can point to their own page file.
                String fileUrlItem = upload(file);
                jsonObject.put("itemUrl", fileUrlItem);
                jsonObject.put("itemFileName", file.getName());
                jsonObject.put("itemFileSize", file.length());
                result.add(jsonObject);
            }
        } catch (IOException | RuntimeException e) {
            // Only IOException and RuntimeException are caught; pages finished before the failure
            // stay in the result.
            logger.error("AWS银行回单识别接口调用异常", e);
        } finally {
            File[] files = tmpDirFile.listFiles();
            if (files != null) {
                // Only the folder's direct entries are removed before the folder itself.
                Arrays.stream(files).forEach(File::delete);
            }
            tmpDirFile.delete();//删除目录
        }
        // Logs how many page results will be handed back, which is zero when nothing succeeded.
        logger.info("aws银行回单识别返回数量={}", result.size());
        return result;
    }

    /**
     * Uploads one local file to the attachment service under fileserver_save_path plus a random
     * UUID folder and the file name. Pages with the same name therefore get different paths.
     * Returns the URL from fileService.upload, or null when the file cannot be read.
     */
    private String upload(File file) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream flieIn = Files.newInputStream(file.toPath())) {
            String attachmentUrl = fileserver_save_path + UUID.randomUUID() + "/" + file.getName();
            FileItem fileItem = new FileItem(file.getName(), attachmentUrl, flieIn);
            // Asks the file service to create a new file even if the path already exists.
            fileItem.setCreateNewFileWhenExists(true);
            return fileService.upload(fileItem);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * 银行回单查验调用新平台上传附件功能（pdf、ofd文件拆分单张调用），返回json
     *
     * @param httpUrl        - 地址
     * @param nodeFileDto    - 文件包装类
     * @param requestParams  - 附件参数
     * @return json - 返回识别结果
     */
    private List<JSONObject> newupload(String httpUrl, NodeFileDto nodeFileDto, String requestParams) {
        //上传图片类型
        if (null == requestParams) {
            // Default multipart part name for the uploaded page.
            requestParams = "requestFile";
        }
        List<JSONObject> result = new ArrayList<>();
        // A unique folder per call, so parallel recognitions of same-named files do not clash.
        String tmpDir = APP_NUMBERPATH + File.separator + UUID.randomUUID().toString();
        File tmpDirFile = FileUtils.createNewFile(tmpDir);
        try {
            String fileUrl = nodeFileDto.getFileUrl();
            String contentType = ContentTypeEnum.getByExtension(nodeFileDto.getFileSuffix()).getMimeType();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // Opened before the MIME check; the stream is copied and then closed in
            // createLocalFile.
            InputStream inputStream = fileService.getInputStream(fileUrl);

            // A file whose suffix has no MIME type is not sent, and an empty list comes back.
            if (contentType == null) {
                logger.info("文件contentType为空");
                return result;
            }
            logger.info("文件contentType：{}", contentType);

            // Throws IOException for names that point outside the folder or already exist, and the
            // catch below logs it.
            File localFile = createLocalFile(inputStream, nodeFileDto, tmpDirFile);
            List<File> files = PDFToImageUtil.pdfSplitPages(localFile);
            if (files.isEmpty()) {
                files.add(localFile);
            }
            for (File file : files) {
                // Null after every attempt has failed; that page is then left out of the result.
                JSONObject  singleResult = processSingleFile(file, httpUrl, requestParams, checkKey,
                        bankOcrUrl, checkClientId, contentType);
                if(null != singleResult){
                    // The page result is passed to PdfCutUtil.splitSingleFileByOcr with its page
                    // file before being collected.
                    PdfCutUtil.splitSingleFileByOcr(file,singleResult);
                    result.add(singleResult);
                }
            }
        } catch (Exception e) {
            // Logs the failure; the list keeps the pages finished before it.
            logger.error("银行回单识别接口调用异常", e);
        } finally {
            // 清理临时目录
            File[] files = tmpDirFile.listFiles();
            // Deletes the page and download files, then the folder.
            if (files != null) {
                Arrays.stream(files).forEach(File::delete);
            }
            tmpDirFile.delete();
        }
        return result;
    }

    /**
     * Posts one page to the signed OCR endpoint up to MAX_RETRY_TIMES times. An attempt fails on a
     * null body, a non-zero errorCode or errcode, or any exception. On success the page is
     * uploaded and itemUrl, itemFileName and itemFileSize are added. For example, with
     * MAX_RETRY_TIMES 3, two failures and then a success return the third reply; three failures
     * return null.
     */
    private JSONObject processSingleFile(File file, String httpUrl, String requestParams,
                                         String checkKey, String bankOcrUrl, String checkClientId,
                                         String contentType) {
        // The loop counts attempts, not retries: retryCount runs from 0 to MAX_RETRY_TIMES minus
        // one.
        for (int retryCount = 0; retryCount < MAX_RETRY_TIMES; retryCount++) {
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse response = null;
            HttpEntity responseEntity = null;
            String entityStr = null;

            try {
                // A new request per attempt, so each one gets a fresh signature, timestamp and
                // nonce.
                HttpPost httppost = getHttpPost(httpUrl, file, checkKey, bankOcrUrl, checkClientId);
                // 构建 Multipart 请求体
                FileBody fileBody = new FileBody(file, ContentType.create(contentType, "utf-8"));
                HttpEntity reqEntity = MultipartEntityBuilder.create()
                        .addPart(requestParams, fileBody)
                        .build();
                httppost.setEntity(reqEntity);

                // 执行请求
                httpClient = HttpClients.custom().build();
                response = httpClient.execute(httppost);
                responseEntity = response.getEntity();

                // continue still runs the finally block, so the response and client are closed
                // before the next attempt.
                if (responseEntity == null) {
                    logger.info("回单识别文件[{}]第{}次重试：响应实体为空", file.getName(), retryCount + 1);
                    continue;
                }

                // 读取响应内容
                entityStr = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);

                // 校验响应格式
                JSONObject jsonObject = JSON.parseObject(entityStr);
                // Both codes are optional: a missing field counts as no error, so {"errorCode":0}
                // and a body with neither field both succeed.
                Integer errorCode = jsonObject.getInteger("errorCode");
                Integer errcode = jsonObject.getInteger("errcode");

                // 判断是否存在错误码（非0即错误）
                boolean isBusinessError = errorCode != null && !errorCode.equals(0);
                // A non-zero gateway code, such as {"errcode":401}, fails the attempt even when
                // errorCode is 0.
                boolean isGatewayError = errcode != null && !errcode.equals(0);

                if (isBusinessError || isGatewayError) {
                    // The {} placeholders in this text are filled by the logger call below with
                    // the file name and attempt number.
                    StringBuilder errorMsg = new StringBuilder(
                            ResManager.loadKDString("回单识别文件[{}]第{}次重试：请求失败", "BankReceiptAnalysisService_2", "eafc-collect", new Object[0])
                    );
                    if (isBusinessError) {
                        errorMsg.append(ResManager.loadKDString("，业务错误码=", "BankReceiptAnalysisService_3", "eafc-collect", new Object[0]))
                                .append(errorCode);
                    }
                    if (isGatewayError) {
                        errorMsg.append(ResManager.loadKDString("，网关错误码=", "BankReceiptAnalysisService_4", "eafc-collect", new Object[0]))
                                .append(errcode);
                    }
                    // Only the first 200 characters of the body are logged.
                    errorMsg.append(ResManager.loadKDString("，原始报文=", "BankReceiptAnalysisService_5", "eafc-collect", new Object[0]))
                            .append(truncate(entityStr, 200));

                    // The logger fills the file name and attempt number (starting at 1) into the
                    // message.
                    logger.error(errorMsg.toString(), file.getName(), retryCount + 1);
                    continue;
                }

                // ========== 成功路径：处理并返回结果 ========== //
                String fileUrlItem = upload(file);
                // upload may return null, and that null is then stored as itemUrl while the
                // recognition still counts as a success.
                jsonObject.put("itemUrl", fileUrlItem);
                jsonObject.put("itemFileName", file.getName());
                jsonObject.put("itemFileSize", file.length());
                return jsonObject;

                // ========== 异常处理 ========== //
            } catch (IOException e) {
                // The last array element is the exception, so the log keeps the stack trace.
                logger.error("回单识别文件[{}]第{}次重试：网络/IO异常", new Object[]{file.getName(), retryCount + 1, e});
            } catch (JSONException e) {
                // Parsing failed after the body was read, so the raw text is logged to show what
                // came back.
                String truncatedContent = truncate(entityStr, 200);
                logger.error("回单识别文件[{}]第{}次重试：响应非JSON格式，原始内容={}",
                        new Object[]{file.getName(), retryCount + 1,
                                (truncatedContent != null ? truncatedContent : "null"), e});
            } catch (Exception e) {
                // Any other exception also just moves on to the next attempt.
                logger.error("回单识别文件[{}]第{}次重试：未知异常", new Object[]{file.getName(), retryCount + 1, e});
            } finally {
                // 统一关闭资源
                closeQuietly(response);
                // Closed quietly so that a close error cannot mask the attempt's outcome.
                closeQuietly(httpClient);
            }
        }

        // Reached only when every attempt failed, or when MAX_RETRY_TIMES is 0 or less.
        logger.error("回单识别文件[{}]最终失败：超过最大重试次数{}次", file.getName(), MAX_RETRY_TIMES);
        return null;
    }

    // ========== 工具方法 ========== //
    private HttpPost getHttpPost(String httpUrl, File file, String checkKey,
                                 String bankOcrUrl, String checkClientId) {
        // Builds the POST with timeouts and signature headers; the body is added by the caller.
        HttpPost httppost = new HttpPost(httpUrl);
        // Connect and socket timeouts are both 150000 ms, that is 150 seconds per attempt.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(150000)
                .setSocketTimeout(150000)
                .build();
        httppost.setConfig(requestConfig);

        // 设置签名头
        JSONObject signJson = CheckSignYjyUtil.getSign(checkKey, bankOcrUrl, checkClientId);
        // The signature values come from CheckSignYjyUtil.getSign, built from the key, the OCR
        // path and the client id.
        httppost.setHeader("Accept", "application/json;charset=UTF-8");
        // The client id is taken from the sign result rather than from the checkClientId argument.
        httppost.setHeader("X-Api-ClientID", signJson.getString("checkClientId"));
        httppost.setHeader("X-Api-Auth-Version", "2.0");
        httppost.setHeader("X-Api-TimeStamp", signJson.getString("xApiTimeStamp"));
        httppost.setHeader("X-Api-Nonce", signJson.getString("xApiNonce"));
        // Lists which headers the signature covers: the timestamp and the nonce.
        httppost.setHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce");
        httppost.setHeader("X-Api-Signature", signJson.getString("signature"));

        // Logs every request header, the signature included, with the file name.
        logger.info("回单识别文件[{}]请求头：{}", file.getName(), httppost.getAllHeaders());
        return httppost;
    }

    /**
     * Shortens a body for logging, e.g. a 250-character body becomes its first 200 characters plus
     * "...", 203 in total; null gives "null".
     */
    private String truncate(String str, int maxLength) {
        if (str == null) {
            return "null";
        }
        return str.length() > maxLength ? str.substring(0, maxLength) + "..." : str;
    }

    /**
     * Close errors are logged, not thrown, so closing the response cannot skip closing the client
     * or change the return value.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.error("资源关闭异常", e);
            }
        }
    }

    /**
     * 参数初始化
     */
    private void initParam() {
        //识别图片路径参数
        bankOcrUrl = ConfigHelper.getValue("bank_ocr_url");
        // Stored in instance fields that are overwritten on every ocrBankEntity call and then read
        // during the requests.
        checkClientId = ConfigHelper.getValue("jyj_check_clientId");
        checkKey = ConfigHelper.getValue("jyj_check_key");
        jyjBaseUrl = ConfigHelper.getValue("jyj_base_url");
    }

    /**
     * Builds the receipt's unique id as the MD5 of all values of the object joined in keySet
     * order, without the keys. So {"a":"1","b":"23"} and {"a":"12","b":"3"} both hash the string
     * "123". The same values under the same key order give the same id.
     */
    private String getUniqueId(JSONObject recongnizeDetail) {
        //文件唯一id
        StringBuilder stringBuilder = new StringBuilder();
        // Values are appended with no separator, and null values are appended as "null".
        for (String key : recongnizeDetail.keySet()) {
            stringBuilder.append(recongnizeDetail.get(key));
        }
        // This hash is stored as eafc_uniqueid; the duplicate check does not use it.
        return MD5Sign.md5(stringBuilder.toString());

    }


    /**
     * 获取统一接入开关配置
     *
     * @return 配置值，未配置时为2
     */
    private static String getUnifiedAccessSwitch() {
        //判断是否渠道使用统一接入
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        // Read through the cache by config key; when a row exists its eafc_configvalue is returned
        // as stored, even if empty.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }


    /**
     * Copies the stream into tmpDirFile under the row's file name and returns that file. Throws
     * IOException when the name resolves outside the folder, the folder cannot be created or the
     * file already exists.
     */
    private File createLocalFile(InputStream inputStream, NodeFileDto nodeFileDto, File tmpDirFile) throws IOException {
        String tmpDir = tmpDirFile.getPath();
        File downLoadFile = new File(tmpDir + File.separator + nodeFileDto.getFileName());
        // Canonical paths resolve ".." and links, so a name like "../x.pdf" falls outside the
        // folder and is rejected.
        String basePath = tmpDirFile.getCanonicalPath();
        if (!downLoadFile.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + nodeFileDto.getFileName());
        }
        // Creates the folder, with any missing parents, when it does not exist yet.
        if (!tmpDirFile.exists() && !tmpDirFile.mkdirs()) {
            throw new IOException("Failed to create directory: " + tmpDirFile.getAbsolutePath());
        }
        // Existing files are not overwritten; a second copy of the same name in one folder fails
        // here.
        if (downLoadFile.exists()) {
            throw new IOException("File already exists: " + downLoadFile.getAbsolutePath());
        }
        // Closing the BufferedInputStream also closes the service stream it wraps.
        try (BufferedInputStream bin = new BufferedInputStream(inputStream);
             BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(downLoadFile.toPath()))) {
            // Copies in 8192-byte blocks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        }
        // The returned file lives in the caller's temporary folder, which the caller deletes.
        return downLoadFile;
    }
}
