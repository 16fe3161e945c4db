/*
 * Backs an archive collection form: it checks file names and PDFs, splits multi-page PDFs,
 * re-uploads files, edits the left file tree when the user turns files into vouchers, attachments
 * or covers, and decides whether a collection may be submitted. Each tree edit follows one order:
 * read the tree JSON from the page cache under ROOT_NODE_KEY, change the in-memory nodes, mirror
 * the change onto eafc_collect_tree records, push the tree to the TreeView and write the JSON
 * back. The plugin given to the constructor supplies the view, page cache and custom parameters,
 * and receives confirm answers by callback id.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PdfCutUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPageTree;

/**
 * 档案采集服务
 */
public class ArchiveCollectService {

    public static final Log logger = LogFactory.getLog(ArchiveCollectService.class);

    /**
     * Page cache key holding the whole file tree as JSON; each tree-editing method deserializes it
     * at the start and writes it back at the end, so the cached tree and the TreeView only stay in
     * step when both the control update and the cache write happen.
     */
    public static final String ROOT_NODE_KEY = "root_node_key";

    public static final String BUTTON_SET_VOUCHER = "eafc_voucher_set";

    public static final String BUTTON_SET_ATTACH = "eafc_attach_set";

    public static final String BUTTON_SET_COVER = "eafc_cover_set";

    public static final String BUTTON_SCANNER = "eafc_scanner_button";

    public static final String BUTTON_DELETE_NODE = "eafc_delete_node";

    public static final String BUTTON_SAVE = "eafc_save";

    public static final String BUTTON_SUBMIT = "eafc_submit";

    public static final String BUTTON_TEMP_SAVE = "eafc_temp_save";

    public static final String INVOICE_SAVE_BUTTON = "eafc_save_buttonap";

    public static final String BUTTON_UPLOAD_ATTACH = "eafc_upload_attach";

    public static final String BUTTON_UPLOAD_COVER = "eafc_upload_cover";

    public static final String BUTTON_UPLOAD = "eafc_import_local";

    public static final String BUTTON_UPLOAD_MULTI = "eafc_import_local_multi";

    public static final String BUTTON_UPLOAD_REAL = "eafc_upload";

    public static final String BUTTON_UPLOAD_PDF_ONLY = "eafc_upload_pdf_only";

    public static final String BUTTON_UPLOAD_MULTI_REAL = "eafc_upload_multi";

    public static final String BUTTON_UPLOAD_PDF = "eafc_pdf_upload";

    public static final String BUTTON_RE_RECOGNITION = "eafc_re_recog";

    public static final String BUTTON_SUBMIT_HAND = "eafc_submit_hand";

    public static final String BUTTON_SYN_IMAGE = "eafc_syn_bds_bill";

    public static final String BUTTON_REFRESH = "eafc_refresh";

    /**
     * Control key of the left TreeView; getFocusNodeId and setAttach read the focused node id from
     * this control.
     */
    public static final String LEFT_TREE_KEY = "eafc_treeviewap";

    public static final String CUSTOM_SCANNER_KEY = "eafc_custom_scanner";

    /**
     * Entity with one record per tree node; the tree node id is used as the record id, which is
     * why node ids are parsed as longs before records are loaded, saved or deleted.
     */
    public static final String TREE_ENTITY = "eafc_collect_tree";

    /**
     * Page cache key read by submitFile to choose the voucher check: "1" runs the album check, "3"
     * the single-voucher status check, and any other value the per-entry check.
     */
    public static final String CURRENT_DIMENSION = "current_dimension";

    /**
     * Page cache key holding the business type number that setAttach switches on: PZ, DY or a
     * custom type number.
     */
    public static final String CURRENT_CLASSIFICATION_TYPE = "current_classification_type";

    /**
     * Callback ids handed to showConfirmForm; the plugin tells the Yes/No answers of the different
     * checks apart by these values.
     */
    public static final String CONFIRM_SUBMIT = "confirmSubmit";

    public static final String VOUCHER_SUBMIT = "voucherSubmit";

    public static final String VOUCHER_TEMP_SAVE = "voucherTempSave";

    public static final String RECONG_SUBMIT = "confirmRecog";

    public static final String CLOSE_CONFIRM = "closeConfirm";

    public static String INVOICE_TYPE_COMBO = "eafc_invoice_type_combo";

    public static String INVOICE_CACHE_KEY = "invoice";

    public static String RADIO_GROUP_FIELD = "fpy_radiogroupfield";

    /**
     * Form plugin this service acts for; every view, page cache and custom parameter access goes
     * through it, so it must be bound to an open view before any method that shows messages or
     * touches the tree is called.
     */
    public AbstractFormPlugin plugin;

    public ArchiveCollectService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 解析文件名称是否符合规则，格式应该为：用户输入_账期_凭证字_凭证号.
     *
     * @param name
     * @return
     */
    public JSONObject validateFileName(String name) {
        // Returns an empty object for any name that does not fit, so callers test for emptiness
        // rather than catch errors. Trace for c_P_W_N.pdf: the extension is cut, splitting on
        // underscores gives four parts, so c becomes customStr and the period, word and number are
        // read from index 1 on. With three parts P_W_N, customStr stays empty and reading starts
        // at index 0. Any parts after the fourth are ignored.
        JSONObject voucherInfo = new JSONObject();
        if (StringUtils.isEmpty(name)) {
            return voucherInfo;
        }
        // 去除后缀
        if (name.contains(".")) {
            // Only the text after the last dot is removed, so a name like a.b.pdf keeps a.b as its
            // body.
            name = name.substring(0, name.lastIndexOf("."));
        }

        if (StringUtils.isEmpty(name)) {
            return voucherInfo;
        }
        String[] nameParams = name.split("_");
        if (nameParams == null || nameParams.length == 0) {
            return voucherInfo;
        }
        String customStr = "";
        // Fewer than three parts cannot hold a period, a voucher word and a voucher number.
        if (nameParams.length < 3) {
            return voucherInfo;
        } else {
            int index = 0;
            // A fourth part means the name starts with free text, so index shifts every later
            // lookup by one.
            if (nameParams.length > 3){
                customStr = nameParams[0];
                index = 1;
            }
            try {
                String periodStr = nameParams[index];
                if (StringUtils.isEmpty(periodStr)) {
                    return new JSONObject();
                }
                // The period part must parse with the yyyy-MM pattern; a parse failure lands in
                // the catch and the whole result is discarded instead of being returned half
                // filled.
                Date period = DateUtils.stringToDate(periodStr, "yyyy-MM");
                voucherInfo.put("period", period);
            } catch (Exception e) {
                logger.info("文件名称属期转换失败", e);
                return new JSONObject();
            }

            String voucherWord = nameParams[index + 1];
            if (StringUtils.isEmpty(voucherWord)) {
                return new JSONObject();
            }

            String voucherNo = nameParams[index + 2];
            if (StringUtils.isEmpty(voucherNo)) {
                return new JSONObject();
            }

            // The keys are written only after every part has passed, so a returned object holds
            // all four keys or none of them.
            voucherInfo.put("customStr", customStr);
            voucherInfo.put("voucherWord", voucherWord);
            voucherInfo.put("voucherNo", voucherNo);
            return voucherInfo;
        }
    }

    /**
     * 获取当前批次采集的文件中最大的一个索引.
     *
     * @return
     */
    public int getMaxUploadIndex(TreeNode rootNode, String classificationType) {
        // Collects the file nodes of the tree and returns the largest index stored in their data,
        // so new uploads can be numbered after it. An empty tree gives 0 and a root whose type is
        // not voucher_album gives -1; a tree with files but no usable data also ends at -1 through
        // getMaxIndex. classificationType must not be null, because equals is called on it.
        int index = 0;
        if (rootNode == null || rootNode.getChildren() == null || rootNode.getChildren().isEmpty()) {
            return index;
        }
        if (!"voucher_album".equals(rootNode.getType())) {
            return -1;
        }

        List<TreeNode> firstLevelChildren = rootNode.getChildren();
        List<TreeNode> allFiles = new ArrayList<>(8);
        // 获取自定义单据业务类型
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        // Custom business types are laid out like DY bills, with files one level deeper than for
        // other types, so both are tested in the loop below.
        List<String> busNumList = businessTypeConfig.getCustomBusNumList();
        for (TreeNode firstLevelChild : firstLevelChildren) {
            if (firstLevelChild == null) {
                continue;
            }
            if (firstLevelChild.getChildren() == null || firstLevelChild.getChildren().isEmpty()) {
                continue;
            }
            for (TreeNode secondLevelChild : firstLevelChild.getChildren()) {
                if (secondLevelChild == null) {
                    continue;
                }
                // 非单据类型，二级节点即为文件
                if (!classificationType.equals("DY") && !busNumList.contains(classificationType)) {
                    allFiles.add(secondLevelChild);
                    continue;
                }
                if (secondLevelChild.getChildren() == null || secondLevelChild.getChildren().isEmpty()) {
                        continue;
                }
                allFiles.addAll(secondLevelChild.getChildren());
            }
        }

        // DY also counts the first-level nodes, the bill nodes, so the next index lies past both
        // the bills and their files.
        if (classificationType.equals("DY")) {
            allFiles.addAll(firstLevelChildren);
        }
        return getMaxIndex(allFiles);
    }

    /**
     * 检查 PDF 输入流是否包含 JavaScript.
     *
     * @param input PDF 文件的输入流
     * @return 如果 PDF 包含 JavaScript 或无法解析则返回 true，否则返回 false
     */
    public boolean containsJavaScript(InputStream input) {
        // Treats any input it cannot parse as containing script, so callers that reject on true
        // also reject unreadable files.
        PDDocument document = null;
        try {
            document = PDDocument.load(input);
        } catch (IOException e) {
            logger.info("判断文件是否包含js脚本失败:" + e);
            return true;
        }
        if (document == null) {
            return true;
        }
        return containsJavaScript(document);
    }

    /**
     * 检查 PDF 文档是否包含 JavaScript.
     *
     * @param document PDF 文档对象
     * @return 如果 PDF 包含 JavaScript 则返回 true，否则返回 false
     */
    public boolean containsJavaScript(PDDocument document) {
        // 第一层：检查文档级JavaScript（异常隔离）
        try {
            // The catalog's names JavaScript entry, its open action and its document additional
            // actions are the catalog-level places where script can be attached; the two action
            // entries are walked in depth because actions can chain further actions through nested
            // dictionaries.
            PDDocumentCatalog catalog = document.getDocumentCatalog();
            if (catalog != null) {
                PDDocumentNameDictionary nameDict = catalog.getNames();
                if (nameDict != null && nameDict.getJavaScript() != null) {
                    logger.info("文档级检测到JavaScript");
                    return true;
                }
                // catalogVisited is shared by both action walks, so an object reachable from the
                // open action and from the additional actions is examined once.
                Set<COSBase> catalogVisited = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
                if (containsJsKey(catalog.getCOSObject().getDictionaryObject(COSName.OPEN_ACTION), catalogVisited)
                        || containsJsKey(catalog.getCOSObject().getDictionaryObject(COSName.AA), catalogVisited)) {
                    logger.info("文档级检测到JavaScript");
                    return true;
                }
            }
        } catch (Exception e) {
            // 异常隔离：捕获异常但不中断流程
            logger.error("检查文档级JavaScript异常: {}", e.getMessage());
        }

        // 第二层：检查页面级JavaScript，快速失败策略
        PDPageTree pages = document.getPages();
        if (pages == null) {
            return false;
        }

        int pageCount = pages.getCount();
        // One identity set serves every page. Page dictionaries link to their parent in the page
        // tree, so the walk from the first page may already reach other pages and their shared
        // resources; later pages then skip everything already seen, keeping the cost close to one
        // pass over all reachable objects.
        Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        for (int i = 0; i < pageCount; i++) {
            try {
                // The page dictionary is walked with indirect objects resolved, so a JS key
                // anywhere beneath it matches. The first hit returns, and a page that throws is
                // skipped.
                if (containsJsKey(pages.get(i).getCOSObject(), visited)) {
                    logger.info("第{}页检测到JavaScript", i + 1);
                    return true; // 快速失败：发现一页有JS即返回
                }
            } catch (Exception e) {
                // 单页异常不影响其他页
                logger.error("检查第{}页JS脚本异常: {}", i + 1, e.getMessage());
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any dictionary reachable from start has a JS key. Indirect
     * references are resolved before the visited check, so two references to one object count
     * once, and the identity-based set stops reference cycles from looping forever. A PDFBox
     * stream is also a COSDictionary, so stream dictionaries are checked as well; values that are
     * neither dictionaries nor arrays are leaves and are dropped.
     */
    private boolean containsJsKey(COSBase start, Set<COSBase> visited) {
        // Walked with a list of pending objects rather than recursion, so a long chain of
        // references, such as a link on every page to the next, cannot overflow the stack.
        List<COSBase> pending = new ArrayList<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            // Taking from the end makes the walk depth-first; the order changes only which match
            // is found first, not the answer.
            COSBase base = pending.remove(pending.size() - 1);
            if (base instanceof COSObject) {
                base = ((COSObject) base).getObject();
            }
            // A null start, a reference to a missing object or an object already seen is skipped;
            // add returns false on the second visit of the same instance.
            if (base == null || !visited.add(base)) {
                continue;
            }
            if (base instanceof COSDictionary) {
                COSDictionary dict = (COSDictionary) base;
                if (dict.containsKey(COSName.JS)) {
                    return true;
                }
                pending.addAll(dict.getValues());
            } else if (base instanceof COSArray) {
                pending.addAll(((COSArray) base).toList());
            }
        }
        return false;
    }

    /**
     * 遍历多个树节点，获取它们的索引中的最大值.
     *
     * @param nodeList
     * @return
     */
    public int getMaxIndex(List<TreeNode> nodeList) {
        // Starts at -1 so an empty or all-null list returns -1 and a caller adding one gets 0.
        // Every node with data must carry a map whose index entry parses as an int, or a runtime
        // exception escapes. Example: indexes 2, 7 and 4 give 7.
        int maxIndex = -1;
        if (nodeList == null || nodeList.isEmpty()) {
            return maxIndex;
        }
        for (TreeNode node : nodeList) {
            if (node == null) {
                continue;
            }
            Object data = node.getData();
            if (data == null) {
                continue;
            }
            Map<String, Object> dataMap = (Map<String, Object>) data;
            int index = Integer.parseInt(dataMap.get("index").toString());
            if (index > maxIndex) {
                maxIndex = index;
            }
        }
        return maxIndex;
    }

    /**
     * pdf文件拆分，一个文件里面如果有多个文件，需要拆分成一页一个文件.
     *
     * @param urlMaps 旧的文件地址
     * @return
     */
    public Map<String, List<String>> splitPdfs(Map<String, List<String>> urlMaps) {
        // Keeps the entries in input order. A key whose list already has exactly one element is
        // taken as final and copied; keys with a null, empty or longer list are split page by page
        // and the resulting addresses replace the list. A key whose split yields nothing, which
        // happens only for an empty key, is dropped.
        if (null == urlMaps || urlMaps.size() == 0) {
            return new LinkedHashMap<>();
        }
        Map<String, List<String>> allUrlMaps = new LinkedHashMap<>(8);
        for (Map.Entry<String, List<String>> urlMap : urlMaps.entrySet()) {
            String url = urlMap.getKey();
            List<String> changeUrl = urlMap.getValue();
            if (!CollectionUtils.isEmpty(changeUrl) && changeUrl.size() == 1) {
                allUrlMaps.put(url, changeUrl);
                continue;
            }
            Set<String> splitUrlList = splitPdf(url);
            if (!CollectionUtils.isEmpty(splitUrlList)) {
                allUrlMaps.put(url, new ArrayList(splitUrlList));
            }
        }
        return allUrlMaps;
    }

    /**
     * 处理文件URL映射，上传临时文件并返回新的URL映射
     *
     * @param urlMaps 原始文件URL映射
     * @param originalNames 文件名映射
     * @return 处理后的URL映射
     */
    public Map<String, List<String>> processUrlMaps(Map<String, List<String>> urlMaps,
                                                     Map<String, String> originalNames) {
        // Same as the three-argument form without recording the new-address-to-name pairs.
        return processUrlMaps(urlMaps, originalNames, null);
    }

    /**
     * 处理文件URL映射，上传临时文件并返回新的URL映射
     * 有原始文件名时使用原始文件名作为新文件名
     *
     * @param urlMaps 原始文件URL映射
     * @param originalNames 文件名映射
     * @param newUrlToNameResult 新文件URL与原文件名的映射结果（可选，传null则不记录）
     * @return 处理后的URL映射
     */
    public Map<String, List<String>> processUrlMaps(Map<String, List<String>> urlMaps,
                                                     Map<String, String> originalNames,
                                                     Map<String, String> newUrlToNameResult) {
        if (urlMaps == null || urlMaps.isEmpty()) {
            return new LinkedHashMap<>();
        }

        // LinkedHashMap keeps the upload order of the input; if two sources upload to the same new
        // address, the later entry replaces the earlier one.
        Map<String, List<String>> resultMap = new LinkedHashMap<>(16);

        for (Map.Entry<String, List<String>> entry : urlMaps.entrySet()) {
            String originalKey = entry.getKey();
            List<String> valueList = entry.getValue();

            // 获取原始文件名
            String originalFileName = originalNames != null ? originalNames.get(originalKey) : null;

            // 上传临时文件，使用原始文件名
            String newKey = uploadTempFile(originalKey, originalFileName);

            // A failed upload drops only this entry rather than stopping the loop, so the result
            // can be smaller than the input and callers must not assume matching sizes.
            if (StringUtils.isEmpty(newKey)) {
                logger.error("上传临时文件失败，URL: {}", originalKey);
                continue;
            }

            // 保持原有的列表结构
            resultMap.put(newKey, valueList);

            // 记录新文件URL与原文件名的映射
            if (newUrlToNameResult != null && StringUtils.isNotEmpty(originalFileName)) {
                newUrlToNameResult.put(newKey, originalFileName);
            }
        }

        return resultMap;
    }

    /**
     * 上传临时文件（使用URL中的原文件名）
     *
     * @param url 文件URL
     * @return 新文件URL，失败返回null
     */
    public String uploadTempFile(String url) {
        // Same as the two-argument form with the name taken from the URL.
        return uploadTempFile(url, null);
    }

    /**
     * 上传临时文件
     *
     * @param url 文件URL
     * @param originalFileName 原始文件名（优先使用，可为null）
     * @return 新文件URL，失败返回null
     */
    public String uploadTempFile(String url, String originalFileName) {
        // A blank URL, a null stream and any exception all return null, so null is the only
        // failure signal a caller gets.
        if (url == null || url.trim().isEmpty()) {
            return null;
        }

        InputStream inputStream = null;
        try {
            // 优先使用传入的原始文件名，否则使用URL中的文件名
            String newFileName;
            // A given original name wins; otherwise the text after the last slash is used, and a
            // URL without any slash is used whole because lastIndexOf returns -1 and the substring
            // starts at 0.
            if (StringUtils.isNotEmpty(originalFileName)) {
                newFileName = originalFileName;
            } else {
                // 从URL中提取文件名
                newFileName = url.substring(url.lastIndexOf("/") + 1);
            }

            inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);

            if (inputStream == null) {
                logger.error("从文件服务器获取的InputStream为null，URL: {}", url);
                return null;
            }

            // The file is placed under the collect directory returned by EafcUtil.getInvoiceDir,
            // with the chosen name as the last path segment.
            FileItem fileItem = new FileItem(newFileName, EafcUtil.getInvoiceDir("collect") + newFileName, inputStream);
            fileItem.setCreateNewFileWhenExists(false);

            return FileServiceFactory.getAttachmentFileService().upload(fileItem);

        } catch (Exception e) {
            // Any failure, upload errors included, returns null; the finally block closes the
            // source stream on every path.
            logger.error("uploadTempFile fail，URL: {}", url);
            return null;
        }finally {
            // 安全关闭输入流
            closeInputStream(inputStream, url);
        }
    }

    /**
     * 安全关闭输入流，避免资源泄漏
     *
     * @param inputStream 输入流
     * @param url 文件URL（用于日志）
     */
    private void closeInputStream(InputStream inputStream, String url) {
        // A close failure is logged and swallowed, so it never replaces the caller's return value
        // or exception.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                logger.error("关闭输入流时发生错误，URL: {}", url, e);
            }
        }
    }

    /**
     * 拆分pdf文件，每页上传为一个新文件，返回文件地址集合.
     *
     * @param url
     * @return
     */
    private Set<String> splitPdf(String url) {
        // The result is an ordered set: the original URL alone when no split is needed, one
        // uploaded address per page after a split, and the original URL added whenever anything
        // fails.
        Set<String> urlList = new LinkedHashSet<>(8);
        if (StringUtils.isEmpty(url)) {
            return urlList;
        }
        String realPath = url;
        // An address without a dot carries no extension, so the stored real path is looked up to
        // learn the file type before deciding whether to split.
        if (!url.contains(".")) {
            realPath = FileUtils.getRealPath(url);
        }

        // Only a path ending in pdf or PDF is split; any other ending, including mixed case,
        // passes through unchanged as a one-element set.
        if (!realPath.endsWith("pdf") && !realPath.endsWith("PDF")) {
            urlList.add(url);
            return urlList;
        }
        // 获取原始文件名
        String realName = realPath.substring(realPath.lastIndexOf("/") + 1);
        // The whole stream is read into memory before parsing, and try-with-resources closes the
        // stream even when reading or parsing throws.
        try (InputStream inputStream = FileUtils.getAttachStream(url)) {
            byte[] streamByte = FileUtils.getByte(inputStream);
            if (streamByte == null) {
                urlList.add(url);
                return urlList;
            }
            PDDocument pdDocument = PDDocument.load(streamByte);
            // A one-page document keeps its original address, so no identical copy is uploaded.
            if (pdDocument.getNumberOfPages() == 1) {
                urlList.add(url);
                return urlList;
            }

            // Splitter yields one document per page by default. Example: a three-page file becomes
            // three uploads named from PdfCutUtil.getFileNameWithoutExtension of the real name
            // plus _1.pdf, _2.pdf and _3.pdf, stored under the invoice directory and returned in
            // page order.
            Splitter splitter = new Splitter();
            List<PDDocument> docList = splitter.split(pdDocument);
            int i = 0;
            // 遍历PDDocument列表并上传每个文档
            for (PDDocument splitDoc : docList) {
                i++;
                // 生成新的文件名（原始文件名_序号.pdf）
                String newFileName = String.format("%s_%d.pdf", PdfCutUtil.getFileNameWithoutExtension(realName), i);
                // 使用ByteArrayOutputStream作为输出流
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Each page document is written to memory and re-read as a stream for the upload,
                // so no temporary file is created on disk.
                splitDoc.save(outputStream); // 保存到输出流而不是文件
                // 获取字节数据并包装为ByteBuffer
                byte[] bytes = outputStream.toByteArray();
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // 将ByteBuffer转换为InputStream
                InputStream newIn = new ByteArrayInputStream(buffer.array());

                FileItem fileItem = new FileItem(
                        newFileName,
                        EafcUtil.getInvoiceDir("invoice") + newFileName,
                        newIn);
                fileItem.setCreateNewFileWhenExists(false);

                String newUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);

                urlList.add(newUrl);
            }
        } catch (Exception e) {
            // On failure the original URL is added after any page addresses already uploaded, so
            // the set may hold some page addresses and the original together.
            logger.error("档案采集pdf文件切割失败:" + e);
            urlList.add(url);
        }
        return urlList;
    }

    /**
     * 初始化树节点.
     *
     * @param oldNode
     * @param isLeaf      是否为叶子节点
     * @param isOpen      是否展开
     * @param isExpend    是否展开
     * @param nodeType    节点类型
     * @param data        节点数据，为空时不设置
     * @param id          节点id，为空时不设置
     */
    public void setNodeInfo(TreeNode oldNode, boolean isLeaf, boolean isOpen, boolean isExpend, String nodeType, Object data, String id) {
        // Type, leaf, expand and open flags are always overwritten; data and id are applied only
        // when non-empty, so callers pass null for either to keep the node's existing value.
        oldNode.setType(nodeType);
        oldNode.setLeaf(isLeaf);
        oldNode.setExpend(isExpend);
        oldNode.setIsOpened(isOpen);
        if (!ObjectUtils.isEmpty(data)) {
            oldNode.setData(data);
        }
        if (StringUtils.isNotEmpty(id)) {
            oldNode.setId(id);
        }
    }

    /**
     * 获取当前节点之后的同级节点.
     *
     * @param currentNode
     * @param rootNode
     * @return
     */
    public List<TreeNode> getNextChildren(TreeNode currentNode, TreeNode rootNode) {
        // Returns the siblings that follow currentNode under its parent, in order. Example:
        // siblings a, b, c, d with b as current give c and d. currentNodeIndex starts at the list
        // size so nothing is added before the current node is met, and if it is never met the
        // result is empty. Children with a null or empty id are skipped.
        List<TreeNode> resultList = new ArrayList<>();
        if (currentNode == null) {
            return resultList;
        }

        String parentNodeId = currentNode.getParentid();
        if (StringUtils.isEmpty(parentNodeId)) {
            return resultList;
        }

        TreeNode parentNode = rootNode.getTreeNode(parentNodeId, 5);
        if (parentNode == null) {
            return resultList;
        }
        List<TreeNode> childrenNode = parentNode.getChildren();

        if (childrenNode == null || childrenNode.size() == 0) {
            return resultList;
        }

        int currentNodeIndex = childrenNode.size();

        for (int i = 0; i < childrenNode.size(); i++) {
            TreeNode childNode = childrenNode.get(i);
            if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
                continue;
            }
            if (currentNode.getId().equals(childNode.getId())) {
                currentNodeIndex = i;
            }
            if (i <= currentNodeIndex) {
                continue;
            }
            resultList.add(childNode);
        }
        return resultList;
    }

    /**
     * 获取文件的预览地址信息列表.
     *
     * @param url         文件路径
     * @param invoiceObjs 发票附件动态实体集合
     * @return
     */
    public List<Map<String, Object>> getUrlList(String url, DynamicObject[] invoiceObjs) {
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        // The address passes through three helpers in order, each result feeding the next, before
        // the file type used for the preview is read from it.
        url = kd.eafc.common.util.FileUtils.getRealPath(url);
        url = kd.eafc.common.util.FileUtils.getOfdToPdfUrl(url);
        url = kd.eafc.common.util.FileUtils.getXmlToTxtUrl(url);
        // Without invoice records a single preview entry is returned for the file.
        if (invoiceObjs == null || invoiceObjs.length == 0) {
            Map<String, Object> urlMap = new HashMap<>(4);
            String fileType = FileUtils.getFileTypeByUrl(url);
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
            urlMap.putAll(map);
            urlList.add(urlMap);
            return urlList;
        }
        // With invoice records there is one entry per non-null record, all for the same file, each
        // carrying that record's rotation angle, pixel and region values.
        for (DynamicObject invoiceObj : invoiceObjs) {
            if (invoiceObj == null) {
                continue;
            }
            Map<String, Object> urlMap = new HashMap<>(4);
            String fileType = FileUtils.getFileTypeByUrl(url);
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
            urlMap.putAll(map);
            urlMap.put("rotateDeg", invoiceObj.getInt("eafc_rotation_angle"));
            urlMap.put("pixel", invoiceObj.getString("eafc_pixel"));
            urlMap.put("region", invoiceObj.getString("eafc_region"));
            urlList.add(urlMap);
        }
        return urlList;
    }

    /**
     * 校验这个档案采集是否允许保存.
     *
     * @param voucherInfos 凭证信息动态实体集合
     * @return
     */
    public void validateVoucherAlbum(DynamicObjectCollection voucherInfos, DynamicObject collectInfo, boolean isTempSave) {
        // Checks a voucher-album collection before submit or temporary save. First each album
        // entry's start and end numbers become an inclusive range and the expected voucher count
        // is summed; then every album's voucher nodes are renumbered in tree order and saved; last
        // the stored voucher count is compared and the method asks for confirmation, explains the
        // refusal, or for a temporary save records the status and closes the form.
        if (voucherInfos == null || voucherInfos.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到凭证册信息，请先填入凭证册信息再提交", "ArchiveCollectService_0",
                    "eafc-collect", new Object[0]));
            return;
        }
        long allVoucherCount = 0;
        List<Long> voucherPkValues = new ArrayList<>(8);
        // 凭证册Id与流水号，凭证个数的映射
        Map<String, Object> voucherMap = new HashMap<>(2);

        for (DynamicObject voucherInfo : voucherInfos) {
            if (voucherInfo == null) {
                continue;
            }
            // Entry primary keys feed the later record count query and are the keys of voucherMap.
            Long pkValue = Long.valueOf(voucherInfo.getPkValue().toString());
            voucherPkValues.add(pkValue);
            String startNoStr = voucherInfo.getString("eafc_voucher_no_start");
            String endNoStr = voucherInfo.getString("eafc_voucher_no_end");
            // Both numbers are cut where StringUtil.getVoucherNoStartIndex says the numeric part
            // begins; -1 from either stops the whole check with a tip before anything is saved.
            int startIndex = StringUtil.getVoucherNoStartIndex(startNoStr);
            int endIndex = StringUtil.getVoucherNoStartIndex(endNoStr);
            if (-1 == startIndex || -1 == endIndex) {
                plugin.getView().showTipNotification(ResManager.loadKDString("凭证号输入不规范", "ArchiveCollectService_1",
                        "eafc-collect", new Object[0]), 2000);
                return;
            }
            String startNo = startNoStr.substring(startIndex);
            String endNo = endNoStr.substring(endIndex);
            if (!StringUtil.isLong(startNo) || !StringUtil.isLong(endNo)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("凭证号输入不规范", "ArchiveCollectService_1",
                        "eafc-collect", new Object[0]), 2000);
                return;
            }
            // The range is inclusive. Example: start 5 and end 8 add 4 to allVoucherCount.
            long start = Long.parseLong(startNo);
            long end = Long.parseLong(endNo);
            allVoucherCount = allVoucherCount + end - start + 1;
            JSONObject startEndInfo = new JSONObject();
            startEndInfo.put("start", start);
            startEndInfo.put("end", end);
            // voucherLen keeps the digit count of the start text so renumbered values are produced
            // with that length by UUID.getFixedNumber; the text before the number is kept as
            // voucherPrefix and put back in front.
            startEndInfo.put("voucherLen", startNo.length());
            if (startIndex > 0) {
                startEndInfo.put("voucherPrefix", startNoStr.substring(0, startIndex));
            }
            voucherMap.put(pkValue.toString(), startEndInfo);
        }

        // The album nodes are the direct children of the tree read from the page cache.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY),
                TreeNode.class);
        List<TreeNode> voucherAlbumNodes = rootNode.getChildren();
        if (voucherAlbumNodes == null || voucherAlbumNodes.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到凭证册节点， 无法提交", "ArchiveCollectService_2",
                    "eafc-collect", new Object[0]), 2000);
            return;
        }

        List<DynamicObject> voucherList = new ArrayList<>(8);
        FileTreeService fileTreeService = new FileTreeService();
        boolean voucherAlbumFlag = true;
        String voucherFlagDetail = "";
        boolean hasVoucher = false;
        int allFileNodeSizes = 0;
        boolean containsAttach = false;
        for (TreeNode voucherAlbumNode : voucherAlbumNodes) {
            if (voucherAlbumNode == null) {
                continue;
            }
            String voucherAlbumId = voucherAlbumNode.getId();
            // 遍历凭证册下面的文件，只能是凭证
            TreeNode fileCatalogNode = fileTreeService.getFileNodeVoucherAlbumNode(voucherAlbumNode);
            if (fileCatalogNode == null) {
                continue;
            }
            String voucherAlbumText = voucherAlbumNode.getText();
            String multilingualText = ResManager.loadKDString("待上传...", "ArchiveCollectService_66",
                    "eafc-collect", new Object[0]);
            // The pending-upload marker is stripped from the album text before it appears in
            // messages.
            if(voucherAlbumText.startsWith("【"+multilingualText+"】")){
                voucherAlbumText = voucherAlbumText.substring(8);
            }
            List<TreeNode> fileNodes = fileCatalogNode.getChildren();
            if (fileNodes == null || fileNodes.isEmpty()) {
                // An album with no files fails the check. Each failure overwrites
                // voucherFlagDetail, so only the last failing album's message is shown.
                voucherAlbumFlag = false;
                voucherFlagDetail = ResManager.loadKDString("凭证册【", "ArchiveCollectService_3", "eafc-collect", new Object[0]) + voucherAlbumText
                + ResManager.loadKDString("】采集的凭证小于设置的凭证数量", "ArchiveCollectService_4", "eafc-collect", new Object[0]);
                continue;
            }
            // Album node ids must equal the entry primary keys used as voucherMap keys for this
            // lookup to find the album's range.
            JSONObject startJson = (JSONObject)voucherMap.get(voucherAlbumId);
            long start = startJson.getLongValue("start");
            long end = startJson.getLongValue("end");
            int batchNoLen = startJson.getIntValue("voucherLen");
            String voucherPrefix = startJson.getString("voucherPrefix");
            // 凭证册下附件的凭证号设为起始凭证号
            String voucherNoStart = UUID.getFixedNumber(start, batchNoLen);
            if (StringUtils.isNotEmpty(voucherPrefix)) {
                voucherNoStart = voucherPrefix.concat(voucherNoStart);
            }
            // Runs before the voucher loop: it sets every type 3 record of the album entry to the
            // first number, and the per-voucher calls below then overwrite the attachments under
            // each voucher, so this order matters.
            setAttachVoucherNo(Long.parseLong(voucherAlbumId), voucherNoStart, true);
            for (TreeNode fileNode : fileNodes) {
                if (fileNode == null) {
                    continue;
                }
                allFileNodeSizes++;
                // Non-voucher nodes count as files and set containsAttach, but consume no voucher
                // number.
                String fileType = fileNode.getType();
                // 对当前节点为凭证的，重新给节点赋值
                if (!"voucher".equals(fileType)) {
                    // 不等于凭证， 不处理直接后移
                    containsAttach = true;
                    continue;
                }
                hasVoucher = true;
                String voucherId = fileNode.getId();
                DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(voucherId), TREE_ENTITY);
                if (voucherObj == null) {
                    continue;
                }
                // Vouchers are numbered consecutively in tree order from the range start. Example:
                // start 5 with three vouchers gives 5, 6 and 7 and leaves start at 8.
                String fixedNumber = UUID.getFixedNumber(start, batchNoLen);
                if (StringUtils.isNotEmpty(voucherPrefix)) {
                    fixedNumber = voucherPrefix.concat(fixedNumber);
                }
                voucherObj.set("eafc_voucher_no", fixedNumber);
                voucherList.add(voucherObj);
                // 凭证下的附件凭证号也要改变
                setAttachVoucherNo(Long.valueOf(voucherId), fixedNumber, false);
                start++;
            }
            // After the loop start is one past the last number used. Example: range 5 to 8 with
            // three vouchers ends with start 8, and end 8 is greater than 7, so one voucher is
            // missing; with five vouchers start ends at 10, end 8 is less than 9, and one voucher
            // is extra.
            if (end > start - 1) {
                voucherAlbumFlag = false;
                voucherFlagDetail = ResManager.loadKDString("凭证册【", "ArchiveCollectService_3", "eafc-collect", new Object[0]) + voucherAlbumText + 
                    ResManager.loadKDString("】采集凭证数量小于设置的凭证数量", "ArchiveCollectService_5", "eafc-collect", new Object[0]) + (end - start + 1) + 
                    ResManager.loadKDString("，请补充或将已设置的凭证全部转为附件", "ArchiveCollectService_6", "eafc-collect", new Object[0]);
            }
            if (end < start - 1) {
                voucherAlbumFlag = false;
                voucherFlagDetail = ResManager.loadKDString("凭证册【", "ArchiveCollectService_3", "eafc-collect", new Object[0]) + voucherAlbumText + 
                    ResManager.loadKDString("】采集的凭证数大于设置的凭证数量", "ArchiveCollectService_7", "eafc-collect", new Object[0]) + (start - 1 - end) + 
                    ResManager.loadKDString("，请删除多余的凭证", "ArchiveCollectService_8", "eafc-collect", new Object[0]);
            }
        }

        // 保存凭证信息
        if (!voucherList.isEmpty()) {
            // The renumbered vouchers are saved before the submit decision, so the new numbers
            // stay even when submission is refused below.
            SaveServiceHelper.save(voucherList.toArray(new DynamicObject[0]));
        }

        // Counts stored voucher records, archive type 2, under any of the album entries.
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherPkValues)
                .and("eafc_archive_type", "=", "2");
        DynamicObjectCollection voucherTreeObjs = QueryServiceHelper.query(TREE_ENTITY, "id", voucherTreeFilter.toArray());

        int factCount = voucherTreeObjs.size();

        // Submission is allowed when files exist but none is a voucher, or when the stored voucher
        // count equals the summed ranges and every album matched. Example: ranges 5 to 8 and 1 to
        // 3 expect 7 stored vouchers.
        boolean allowSubmit = (allFileNodeSizes > 0 && !hasVoucher) ||
                (factCount == allVoucherCount && voucherAlbumFlag);
        if (allowSubmit) {
            // Vouchers mixed with loose attachments are refused on submit with an OK-only box; a
            // temporary save instead records status 2 with the reason and closes the form.
            if (hasVoucher && containsAttach) {
                if (!isTempSave) {
                    showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                            "eafc-collect", new Object[0]), ResManager.loadKDString(
                            "凭证册下不允许有单独的附件，附件应挂于凭证下, 请检查后再提交。", "ArchiveCollectService_11", "eafc-collect", new Object[0]),
                            "");
                    return;
                } else {
                    String detail = ResManager.loadKDString("凭证册下不允许有单独的附件，附件应挂于凭证下", "ArchiveCollectService_9",
                            "eafc-collect", new Object[0]);
                    collectInfo.set("eafc_task_status", "2");
                    collectInfo.set("eafc_status_describe", detail);
                    trulyClose();
                }
            } else {
                showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]), ResManager.loadKDString("本次已采集【凭证册】数",
                                "ArchiveCollectService_14", "eafc-collect", new Object[0]) + factCount +
                                ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), VOUCHER_SUBMIT);
            }
            // Writes the status set by the temporary-save branch; on the confirm branch
            // collectInfo is unchanged at this point.
            SaveServiceHelper.update(new DynamicObject[] { collectInfo });

        } else {
            // A temporary save does not need a passing check: it stores status 2 with the last
            // failure text and closes the form.
            if (isTempSave) {
                // 采集中
                collectInfo.set("eafc_task_status", "2");
                collectInfo.set("eafc_status_describe", voucherFlagDetail);
                SaveServiceHelper.save(new DynamicObject[] { collectInfo });
                trulyClose();
            } else {
                // 凭证数量不匹配时提示
                if (!voucherAlbumFlag) {
                    showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                            "eafc-collect", new Object[0]), voucherFlagDetail.concat(
                            ResManager.loadKDString(",请检查后再提交。", "ArchiveCollectService_16", "eafc-collect", new Object[0])), "");
                }
            }
        }
    }

    /**
     * 校验是否允许是提交.
     *
     * @param voucherAlbumId 凭证册详情表主键
     * @return
     */
    public void validateVoucher(Long voucherAlbumId) {
        // Every tree record under the collection must have file status 0 before the Yes/No confirm
        // with VOUCHER_SUBMIT appears; the first record with any other status, null included,
        // stops with a tip.
        if(voucherAlbumId == null){
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到凭证目录节点，请确认信息是否正确", "ArchiveCollectService_17",
                    "eafc-collect", new Object[0]));
            return;
        }
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherAlbumId);
        DynamicObjectCollection voucherInfos = QueryServiceHelper.query(TREE_ENTITY, "eafc_file_status", voucherTreeFilter.toArray());
        if (voucherInfos == null || voucherInfos.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未采集任何凭证文件，无法提交", "ArchiveCollectService_18",
                    "eafc-collect", new Object[0]));
            return;
        }
        for (DynamicObject voucherInfo : voucherInfos) {
            if (voucherInfo == null) {
                continue;
            }
            String eafcFileStatus = voucherInfo.getString("eafc_file_status");
            if ("0".equals(eafcFileStatus)) {
                continue;
            }
            plugin.getView().showTipNotification(ResManager.loadKDString("存在异常文件，不允许提交，请先处理异常的凭证",
                    "ArchiveCollectService_19", "eafc-collect", new Object[0]));
            return;
        }

        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]), ResManager.loadKDString("本次已采集【凭证】数",
                        "ArchiveCollectService_20", "eafc-collect", new Object[0]) + voucherInfos.size() +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), VOUCHER_SUBMIT);
    }

    /**
     * 校验是否允许是提交.
     *
     * @param voucherInfos 凭证信息动态实体集合
     * @return
     */
    public void validateVoucher(DynamicObjectCollection voucherInfos, DynamicObject collectInfo) {
        // Only checks that at least one tree record exists under the given entries; no per-file
        // status is examined. The status fields are set on collectInfo in memory and this method
        // does not save them, and the count in the prompt is the number of entries, not of files.
        if (collectInfo == null || voucherInfos == null || voucherInfos.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到凭证册信息，请先填入凭证册信息再进行采集",
                    "ArchiveCollectService_23", "eafc-collect", new Object[0]));
            return;
        }
        List<Long> voucherPkValues = new ArrayList<>(voucherInfos.size());
        for (DynamicObject voucherInfo : voucherInfos) {
            if (voucherInfo == null) {
                continue;
            }
            voucherPkValues.add(Long.valueOf(voucherInfo.getPkValue().toString()));
        }
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherPkValues);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query(TREE_ENTITY, "", voucherTreeFilter.toArray());
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未采集任何文件，无法提交",
                    "ArchiveCollectService_21", "eafc-collect", new Object[0]));
            return;
        }
        String detail = ResManager.loadKDString("采集任务检测通过，可提交下一步", "ArchiveCollectService_22",
                "eafc-collect", new Object[0]);
        collectInfo.set("eafc_task_status", "1");
        collectInfo.set("eafc_status_describe", detail);

        // 检测通过，询问用户是否确认提交
        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]), ResManager.loadKDString("本次已采集【凭证】数",
                        "ArchiveCollectService_20", "eafc-collect", new Object[0]) + voucherInfos.size() +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), VOUCHER_SUBMIT);
    }

    /**
     * 校验是否允许是提交.
     *
     * @param collectInfo 采集信息
     * @return
     */
    public void validateBill(DynamicObject collectInfo) {

        // Checks a DY bill collection. Each bill record, archive type 5, needs a bill number and a
        // bill type; each cover record, archive type 1, names its bill in eafc_parentid. When
        // every bill is complete, removing the bills that have a cover leaves exactly the bills
        // without one, and any such bill blocks submit.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            // With nothing collected the parent list page is refreshed and no message is shown.
            this.refreshParentView();
            return;
        }

        // 定义标志变量，如果有一条采集数据的单据编号或单据类型为空，则不允许提交
        boolean billCompeleted = true;
        String uncompeleteTips = "";
        List<String> billIds = new ArrayList<>(8);
        List<String> coverBillIds = new ArrayList<>(8);
        int failCount = 0;
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            if ("5".equals(archiveType)) {
                String billNo = treeFile.getString("eafc_image_bill_no");
                String billType = treeFile.getString("eafc_bill_type");
                if (StringUtils.isEmpty(billNo)) {
                    uncompeleteTips = ResManager.loadKDString("单据编号为空", "ArchiveCollectService_24",
                            "eafc-collect", new Object[0]);
                    billCompeleted = false;
                    failCount++;
                    continue;
                } else if (StringUtils.isEmpty(billType)) {
                    uncompeleteTips = ResManager.loadKDString("单据类型为空", "ArchiveCollectService_25",
                            "eafc-collect", new Object[0]);
                    billCompeleted = false;
                    failCount++;
                    continue;
                } else {
                    billIds.add(treeFile.getString("id"));
                }
            } else if ("1".equals(archiveType)) {
                coverBillIds.add(treeFile.getString("eafc_parentid"));
            }
        }

        // Counted before removeAll, so it holds every complete bill record and is later subtracted
        // from the total to count only files.
        int billCount = billIds.size();

        if (billCompeleted) {
            // 如果能完全上传，则只需要排除没有独立封面的单据才可以提交
            billIds.removeAll(coverBillIds);
        }

        if (!billIds.isEmpty()) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("单据未上传封面，请检查后再提交",
                    "ArchiveCollectService_26", "eafc-collect", new Object[0]), "");
            return;
        }

        if (!billCompeleted) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("采集存在异常文件",
                    "ArchiveCollectService_27", "eafc-collect", new Object[0]) +
                    failCount + ResManager.loadKDString("条，请检查后再提交", "ArchiveCollectService_28", "eafc-collect", new Object[0]), "");
            return;
        }
        // 计算文件条数，需要减去单据节点的条数
        int fileCount = treeFiles.size() - billCount;
        // Example: two bills, each with one cover and one other file, give six records and a
        // reported count of four.
        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]), ResManager.loadKDString("本次已采集【业务单据】数",
                        "ArchiveCollectService_29", "eafc-collect", new Object[0]) + fileCount +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), CONFIRM_SUBMIT);
    }

    /**
     * 校验是否允许是提交.
     *
     * @param classificationType 分类类型
     * @param collectInfo        采集基础信息
     * @param submitHand         是否是手动提交
     * @param isRecognition      是否是重新识别
     * @return
     */
    public void validateInvoiceAndHd(String classificationType, DynamicObject collectInfo, boolean submitHand, boolean isRecognition) {
        // Checks FP and HD collections. With recognition enabled and no hand submit only a Yes/No
        // confirm with RECONG_SUBMIT is shown, its text depending on isRecognition. Otherwise
        // every record's detail ids are collected and each invoice or receipt is checked for
        // required fields before the submit confirm.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据为空，无法提交，请上传文件后提交",
                    "ArchiveCollectService_30", "eafc-collect", new Object[0]));
            return;
        }
        // 是否启用识别
        boolean enableRecog = collectInfo.getBoolean("eafc_enable_recog");
        // 启用识别且不是手动提交时，确认后进入识别/解析，否则校验文件后提交
        if (enableRecog && !submitHand) {
            if(isRecognition) {
                showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("仅针对异常文件【", "ArchiveCollectService_31", "eafc-collect", new Object[0]) + treeFiles.size() +
                                ResManager.loadKDString("份】重新识别/ 解析，是否继续？",
                                "ArchiveCollectService_32", "eafc-collect", new Object[0]), RECONG_SUBMIT);
            } else {
                showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]),
                        ResManager.loadKDString("本次已上传【", "ArchiveCollectService_33", "eafc-collect", new Object[0]) + treeFiles.size() +
                                ResManager.loadKDString("份】文件，提交后进入识别/ 解析异步任务处理，请确认是否继续提交？",
                                "ArchiveCollectService_34", "eafc-collect", new Object[0]), RECONG_SUBMIT);
            }
            return;
        }
        List<String> fileIds = new ArrayList<>(8);
        int exceptionNum = 0;
        for (DynamicObject treeFile : treeFiles) {
            // eafc_file_detail_id_tag holds comma-separated detail ids; a record without it counts
            // as an exception.
            String nodeIds = treeFile.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(nodeIds)) {
                exceptionNum++;
                continue;
            }
            String[] currentFileIdArray = nodeIds.split(",");
            // A tag made only of commas splits to an empty array, because String.split drops
            // trailing empty strings, and is counted as well. Example: "12,34" gives two ids, ","
            // gives none.
            if (currentFileIdArray.length == 0) {
                exceptionNum++;
            }
            fileIds.addAll(Arrays.asList(nodeIds.split(",")));
        }
        if (exceptionNum > 0) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("存在异常文件数量",
                    "ArchiveCollectService_35", "eafc-collect", new Object[0]) +
                    exceptionNum + ResManager.loadKDString("，请检查后再提交", "ArchiveCollectService_36", "eafc-collect", new Object[0]), "");
            return;
        }

        if (fileIds.isEmpty()) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("存在异常文件数量",
                    "ArchiveCollectService_35", "eafc-collect", new Object[0]) +
                    treeFiles.size() + ResManager.loadKDString("，请检查后再提交", "ArchiveCollectService_36", "eafc-collect", new Object[0]), "");
            return;
        }
        // 获取所有的必填变量
        RecognitionQueryService recognitionQueryService =  new RecognitionQueryService();
        // Required field names keyed by invoice type code.
        Map<Long, List<String>> mustFieldMap = InvoiceCollectField.getAllMustField();
        int deletionFileNum = 0;
        for (String fileId : fileIds) {
            if(StringUtils.isEmpty(fileId)) {
                continue;
            }
            // FP looks up each invoice by its detail id; an invoice without a type, or whose type
            // has no required fields, passes. The first missing or empty required field counts the
            // file once and the inner loop breaks.
            if ("FP".equals(classificationType)) {
                JSONObject invoiceJson = recognitionQueryService.queryInvoiceById(Long.valueOf(fileId));
                Long invoiceType = invoiceJson.getLong("invoice_type");
                if(invoiceType == null) {
                    continue;
                }
                List<String> mustFields = mustFieldMap.get(invoiceType);
                // 如果没有必填字段，继续校验下一个文件
                if(mustFields == null || mustFields.isEmpty()) {
                    continue;
                }
                // 如果存在任何一个必填字段没有填写，则当前采集条中包含了异常文件
                for(String mustField : mustFields) {
                    Object mustFieldValue = invoiceJson.get(mustField);
                    if(mustFieldValue == null || "".equals(mustFieldValue)) {
                        deletionFileNum++;
                        break;
                    }
                }
            } else {
                // 校验必填项：交易日交易金额是否存在
                JSONObject bankReceiptJson = recognitionQueryService.queryBankReceiptIdById(Long.valueOf(fileId));
                // A receipt passes only with a non-null, non-zero amount and a non-empty trade
                // date; anything else is counted as incomplete.
                if (bankReceiptJson.getLong("eafc_amount") != null && bankReceiptJson.getLong("eafc_amount") != 0
                        && !StringUtils.isEmpty(bankReceiptJson.getString("eafc_tradedate"))) {
                    continue;
                }

                deletionFileNum++;
            }
        }
        if (deletionFileNum > 0) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("采集存在异常文件数量",
                    "ArchiveCollectService_37", "eafc-collect", new Object[0]) +
                    deletionFileNum + ResManager.loadKDString("，请检查后再提交", "ArchiveCollectService_36", "eafc-collect", new Object[0]), "");
            return;
        }

        // 询问用户是否确认提交
        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]), ResManager.loadKDString("本次已采集文件数",
                        "ArchiveCollectService_38", "eafc-collect", new Object[0]) + treeFiles.size() +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), CONFIRM_SUBMIT);
    }

    /**
     * 自定义业务单据类型提交校验.
     *
     * @param collectInfo 采集信息
     */
    public void validateCusBusOtherType(DynamicObject collectInfo) {
        // Checks custom business types laid out like DY bills: archive type 7 records are the
        // bills and each needs detail ids, while cover records, archive type 1, name their bill in
        // eafc_parentid. Bills without a cover block submit first, then bills without detail ids
        // block it with their count.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            this.refreshParentView();
            return;
        }

        // 定义标志变量，如果有一条采集数据的文件id为空，则不允许提交
        boolean billCompeleted = true;
        String uncompeleteTips = "";
        List<String> billIds = new ArrayList<>(8);
        List<String> coverBillIds = new ArrayList<>(8);
        int failCount = 0;
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            if ("7".equals(archiveType)) {
                String detailId = treeFile.getString("eafc_file_detail_id_tag");
                if (StringUtils.isEmpty(detailId)) {
                    uncompeleteTips = ResManager.loadKDString("文件id为空", "ArchiveCollectService_39", "eafc-collect", new Object[0]);
                    billCompeleted = false;
                    failCount++;
                } else {
                    billIds.add(treeFile.getString("id"));
                }
            } else if ("1".equals(archiveType)) {
                coverBillIds.add(treeFile.getString("eafc_parentid"));
            }
        }
        int billCount = billIds.size();

        if (billCompeleted) {
            // 如果能完全上传，则只需要排除没有独立封面的单据才可以提交
            billIds.removeAll(coverBillIds);
        }

        if (!billIds.isEmpty()) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("单据未上传封面，请检查后再提交",
                    "ArchiveCollectService_26", "eafc-collect", new Object[0]), "");
            return;
        }

        if (!billCompeleted) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("采集存在未保存文件",
                            "ArchiveCollectService_40", "eafc-collect", new Object[0]) +
                    failCount + ResManager.loadKDString("条，请点击保存后再提交", "ArchiveCollectService_41", "eafc-collect", new Object[0]), "");
            return;
        }
        // The prompt shows the business type name and the number of complete bill records.
        String businessTypeName = collectInfo.getString("eafc_business_type.name");
        // 计算文件条数，需要减去单据节点的条数
        int fileCount = treeFiles.size() - billCount;
        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]),
                ResManager.loadKDString("本次已采集【", "ArchiveCollectService_42", "eafc-collect", new Object[0]) +
                        businessTypeName + ResManager.loadKDString("】数", "ArchiveCollectService_43", "eafc-collect", new Object[0]) +
                        billCount +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), CONFIRM_SUBMIT);
    }

    /**
     * 验证对应类型选择的文件的结构是否正确
     * 如果有采集内容缺少文件明细，则需要提醒用户先检查再提交
     *
     * @param collectInfo   采集基本信息
     */
    public void validateOtherType(DynamicObject collectInfo) {
        // Checks the remaining built-in types, where each tree record stands for one file and must
        // carry its detail id.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.size() == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据为空，无法提交，请上传文件后提交",
                    "ArchiveCollectService_30", "eafc-collect", new Object[0]));
            return;
        }
        String classificationType = collectInfo.getString("eafc_business_type.number");

        List<String> fileIds = new ArrayList<>(8);
        for (DynamicObject treeFile : treeFiles) {
            String nodeIds = treeFile.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(nodeIds)) {
                continue;
            }
            fileIds.addAll(Arrays.asList(nodeIds.split(",")));
        }
        // The total id count must equal the record count. Example: three records where one has no
        // tag and two have one id each give two ids, so the message reports one abnormal record.
        if (fileIds.isEmpty() || treeFiles.size() != fileIds.size()) {
            showOkConfirmForm(ResManager.loadKDString("关闭", "ArchiveCollectService_10",
                    "eafc-collect", new Object[0]), ResManager.loadKDString("采集内容中存在异常数据",
                    "ArchiveCollectService_44", "eafc-collect", new Object[0]) +
                    (treeFiles.size() - fileIds.size()) + ResManager.loadKDString("，请先补充缺失的必填字段并对应进行保存后，再提交。", "ArchiveCollectService_45", "eafc-collect", new Object[0]), "");
            return;
        }
        // The type's display name comes from EafcCollectConstant by business type number.
        showConfirmForm(ResManager.loadKDString("是", "ArchiveCollectService_12", "eafc-collect", new Object[0]),
                ResManager.loadKDString("否", "ArchiveCollectService_13", "eafc-collect", new Object[0]),
                ResManager.loadKDString("本次已采集【", "ArchiveCollectService_42", "eafc-collect", new Object[0]) +
                        EafcCollectConstant.getNameMap().get(classificationType) +
                        ResManager.loadKDString("】数", "ArchiveCollectService_43", "eafc-collect", new Object[0]) + treeFiles.size() +
                        ResManager.loadKDString("，是否确认提交？", "ArchiveCollectService_15", "eafc-collect", new Object[0]), CONFIRM_SUBMIT);
    }

    /**
     * 打开同步影像单据信息页面.
     *
     */
    public void synImageBillInfo() {
        // Opens the image bill sync form as a modal dialog for the first top-level tree node,
        // passing that node id and the collection key; its close callback returns to the plugin
        // under the key eafc_syn_bill_image.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY),
            TreeNode.class);
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("采集信息为空",
                    "ArchiveCollectService_46", "eafc-collect", new Object[0]));
            return;
        }
        collectInfo.getString("eafc_collect_dimension");
        List<TreeNode> voucherAlbumNodes = rootNode.getChildren();
        if (voucherAlbumNodes == null || voucherAlbumNodes.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到任何节点",
                    "ArchiveCollectService_47", "eafc-collect", new Object[0]));
            return;
        }
        // 只取第一个节点
        TreeNode currentAlbumNode = voucherAlbumNodes.get(0);

        FormShowParameter showParameter = new FormShowParameter();
        // 设置弹出页面的标识
        showParameter.setFormId("eafc_syn_bill_image");
        // 设置回调
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "eafc_syn_bill_image"));
        // 控制弹出窗口的打开方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("voucherAlbumId", currentAlbumNode.getId());
        showParameter.setCustomParam("collectInfoPk",
                plugin.getView().getFormShowParameter().getCustomParam("collectInfoPk"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 刷新父页面.
     */
    public void refreshParentView() {
        // When the form was opened with close set to "1", the parent view gets isQuit in its page
        // cache and is then closed. Next, if a list page id was passed and that view is found, it
        // runs its refresh operation and sendFormAction pushes the result to the client.
        String parentPageId = (String) plugin.getView().getFormShowParameter().getCustomParam("collectListPageId");
        if ("1".equals(plugin.getView().getFormShowParameter().getCustomParam("close"))) {
            plugin.getView().getParentView().getPageCache().put("isQuit", "1");
            plugin.getView().getParentView().close();
        }
        if (StringUtils.isEmpty(parentPageId)) {
            return;
        }
        IFormView parentView = plugin.getView().getView(parentPageId);
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 设置附件的凭证号.
     *
     * @param voucherAlbumId 凭证册id或者为凭证id
     * @param voucherNo      凭证号
     * @param isFileAttach   是否为文件下附件
     */
    public void setAttachVoucherNo(Long voucherAlbumId, String voucherNo, boolean isFileAttach) {
        // Loads only the voucher number field of matching attachment records, archive type 3, and
        // saves them with voucherNo. With isFileAttach true the id is an album entry and every
        // type 3 record of that entry changes; with false it is a voucher id and only attachments
        // whose parent is that voucher change.
        if (ObjectUtils.isEmpty(voucherAlbumId)) {
            return;
        }
        DynamicObject[] attachObjs;
        if (isFileAttach) {
            // 针对凭证册下的附件，需要过滤出凭证册下的附件
            QFilter fileAttachFilter = new QFilter("eafc_archive_entryid", "=", voucherAlbumId)
                    .and("eafc_archive_type", "=", "3");
            attachObjs = BusinessDataServiceHelper.load(TREE_ENTITY, "eafc_voucher_no", fileAttachFilter.toArray());
        } else {
            // 针对凭证下的附件，直接过滤出凭证下的附件，否则凭证册下的附件也会更改
            QFilter voucherAttachFilter = new QFilter("eafc_parentid", "=", voucherAlbumId.toString())
                    .and("eafc_archive_type", "=", "3");
            attachObjs = BusinessDataServiceHelper.load(TREE_ENTITY, "eafc_voucher_no", voucherAttachFilter.toArray());
        }
        if(attachObjs == null || attachObjs.length == 0) {
            return;
        }
        for (DynamicObject attachObj : attachObjs) {
            if(attachObj == null) {
                continue;
            }
            attachObj.set("eafc_voucher_no", voucherNo);
        }
        SaveServiceHelper.save(attachObjs);
    }

    /**
     * 点击【设置为凭证】的逻辑.
     *
     */
    public void setVoucher() {
        // Turns the focused attachment into a voucher and moves the later attachments under it.
        // Nodes and records are not edited in place: the focused node and each moved leaf get
        // copies with new ids, the copies are saved, and the old ids are removed from the tree and
        // deleted from the entity.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY),
                TreeNode.class);
        TreeView tree = plugin.getView().getControl(LEFT_TREE_KEY);
        String focusId = getFocusNodeId();
        if(StringUtils.isEmpty(focusId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选中节点进行设置",
                    "ArchiveCollectService_48", "eafc-collect", new Object[0]));
            return;
        }
        TreeNode focusNode = rootNode.getTreeNode(focusId, 5);

        if(focusNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选中节点进行设置",
                    "ArchiveCollectService_48", "eafc-collect", new Object[0]));
            return;
        }
        String focusNodeType = focusNode.getType();
        if (focusNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选中节点进行设置",
                    "ArchiveCollectService_48", "eafc-collect", new Object[0]));
            return;
        }
        String parentId = focusNode.getParentid();
        // 文件类别节点
        TreeNode parentNode = rootNode.getTreeNode(parentId, 5);
        // Only nodes of type attach can become vouchers.
        if (!"attach".equals(focusNodeType)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只能将附件设置为凭证",
                    "ArchiveCollectService_49", "eafc-collect", new Object[0]));
            return;
        }
        // 文件节点
        TreeNode fileNode;
        // fileNode is the parent when the parent is a file_catalog, otherwise the grandparent; the
        // new voucher is added to fileNode.
        if ("file_catalog".equals(parentNode.getType())) {
            fileNode = parentNode;
        } else {
            String grandParentId = parentNode.getParentid();
            TreeNode grandParentNode = rootNode.getTreeNode(grandParentId, 5);
            // 文件节点
            fileNode = grandParentNode;
        }

        List<TreeNode> fileNodeChildren = parentNode.getChildren();
        fileNode.setExpend(true);
        fileNode.setIsOpened(true);
        FileTreeService fileTreeService = new FileTreeService();
        // 先找到当前节点的索引
        int index = 0;
        int focusIndex = 0;
        // 当前节点之后的附件全部挂在新的凭证节点之下
        TreeNode newFocusNode = null;
        // 需要删除的节点id集合
        List<Long> needDeleteNode = new ArrayList<>(8);
        // The loop does not stop at the match; afterwards focusId holds the new voucher id, so no
        // later child matches again and index keeps counting harmlessly.
        for (TreeNode fileChild : fileNodeChildren) {
            String childId = fileChild.getId();
            if (!focusId.equals(childId)) {
                index += 1;
                continue;
            }
            // 将当前节点换成为凭证
            focusIndex = index;
            // 新的树节点
            String oldText = fileChild.getText();
            String newText = ResManager.loadKDString("凭证-", "ArchiveCollectService_50",
                    "eafc-collect", new Object[0]).concat(oldText);
            String fileId = fileChild.getId();
            needDeleteNode.add(Long.valueOf(fileId));
            // The voucher copy is parented to fileNode and its text gets the localized voucher
            // prefix in front of the old text.
            newFocusNode = fileTreeService.copyNewNode(fileChild, fileNode.getId(), false, true, newText);
            newFocusNode.setType("voucher");
            newFocusNode.setExpend(true);
            focusId = newFocusNode.getId();

            // The record is copied with the new node id, archive type 2, not a leaf, fileNode as
            // parent and its own id as long number; the copy is saved at once, while the old
            // record is deleted further down.
            DynamicObject oldFile = BusinessDataServiceHelper.loadSingle(Long.parseLong(fileId), TREE_ENTITY);
            // 创建新的凭证，需要改变
            DynamicObject newFile = fileTreeService.copyTreeNodeObj(oldFile);
            newFile.set("id", Long.valueOf(newFocusNode.getId()));
            newFile.set("eafc_is_leaf", "0");
            newFile.set("eafc_parentid", fileNode.getId());
            newFile.set("eafc_node_name", newText);
            newFile.set("eafc_archive_type", "2");
            newFile.set("eafc_long_number", newFocusNode.getId());
            SaveServiceHelper.save(new DynamicObject[] { newFile });
        }

        // 这里存放旧的树节点数据id到新的树节点的数据id
        Map<Long, String> oldNewFileMap = new HashMap<>(8);

        // Only leaf siblings after the focused position move, each as a copy under the new
        // voucher; non-leaf siblings such as other vouchers stay where they are.
        if (fileNodeChildren != null && fileNodeChildren.size() > 0) {
            for (int i = 0; i < fileNodeChildren.size(); i++) {
                if (i <= focusIndex) {
                    continue;
                }
                TreeNode fileChild = fileNodeChildren.get(i);
                // 以下逻辑是将附件挂在凭证的子节点，如果不是叶子节点，则不需要处理
                if (!fileChild.isLeaf() || newFocusNode == null) {
                    continue;
                }
                // 先把节点深度复制一份
                TreeNode newNode = fileTreeService.copyNewNode(fileChild, focusId, true, false, null);
                newFocusNode.addChild(newNode);
                // 需要删除的节点id集合
                needDeleteNode.add(Long.valueOf(fileChild.getId()));
                // 这里存放旧的树节点数据id到新的树节点的数据id
                oldNewFileMap.put(Long.valueOf(fileChild.getId()), newNode.getId());
            }
        }
        // 如果有子节点再获取动态实体集合
        if (oldNewFileMap.size() > 0) {
            DynamicObject[] oldFiles = BusinessDataServiceHelper.load(oldNewFileMap.keySet().toArray(),
            EntityMetadataCache.getDataEntityType(TREE_ENTITY));
        
            List<DynamicObject> newFileObjs = new ArrayList<>(8);
            for (int i = 0; i < oldFiles.length; i++) {
                DynamicObject oldFile = oldFiles[i];
                if (oldFile == null) {
                    continue;
                }
                String oldFileId = oldFile.getString("id");
                String newFileId = oldNewFileMap.get(Long.valueOf(oldFileId));

                // 创建新的凭证，需要改变
                DynamicObject newFileObj = fileTreeService.copyTreeNodeObj(oldFile);
                newFileObj.set("id", newFileId);
                if(null != newFocusNode) {
                    newFileObj.set("eafc_parentid", newFocusNode.getId());
                    if(StringUtils.isNotEmpty(newFocusNode.getId())
                            && StringUtils.isNotEmpty(newFileId)){
                        // A moved attachment's long number becomes voucherId.attachmentId.
                        newFileObj.set("eafc_long_number", newFocusNode.getId().concat("." ).concat(newFileId));
                    }
                }
                newFileObjs.add(newFileObj);
            }
            SaveServiceHelper.save(newFileObjs.toArray(new DynamicObject[0]));
        }

        // Old nodes are removed from parentNode, the list they were children of, and their records
        // are deleted in one call.
        for(Long nodeId : needDeleteNode) {
            parentNode.deleteChildNode(nodeId.toString());
        }

        QFilter deleteIdFilter = new QFilter("id", "in", needDeleteNode);
        DeleteServiceHelper.delete(TREE_ENTITY, deleteIdFilter.toArray());


        // The new voucher is added only after the old nodes are gone, and orderNode then sorts
        // fileNode's children by the index in their data.
        fileNode.addChild(newFocusNode);
        rootNode.setExpend(true);
        rootNode.setIsOpened(true);
        // 重置树节点之间的关系
        tree.setRootVisible(false);
        tree.setDroppable(true);

        orderNode(fileNode.getChildren());
        // 重新给每个树节点命名
        DynamicObject collectInfo = getCollectInfo();
        // Dimension "1" is the fallback when collection info cannot be loaded; the value steers
        // the renaming in setNewNodeName.
        String collectDimension = "1";
        if (collectInfo != null) {
            collectDimension = getCollectInfo().getString("eafc_collect_dimension");
        }
        fileTreeService.setNewNodeName(fileNode, collectDimension);
        // The updated tree goes to the control first and then back to the page cache, keeping both
        // in step.
        tree.updateNode(rootNode);
        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 设置某个节点为附件.
     *
     */
    public void setAttach(String targetNodeType) {
        // Dispatches on the business type in the page cache: PZ turns a voucher into an
        // attachment, DY and custom bill types move files between bills, and any other type does
        // nothing.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY),
            TreeNode.class);
        TreeView tree = plugin.getView().getControl(LEFT_TREE_KEY);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusId = treeState.getFocusNodeId();
        TreeNode focusNode = rootNode.getTreeNode(focusId, 5);
        if (focusNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选中节点进行设置",
                    "ArchiveCollectService_48", "eafc-collect", new Object[0]));
            return;
        }
        String classificationType =
            plugin.getView().getPageCache().get(CURRENT_CLASSIFICATION_TYPE);
        // 获取自定义单据业务类型
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        List<String> busNumList = businessTypeConfig.getCustomBusNumList();
        if ("PZ".equals(classificationType)) {
            setVoucherToAttach(focusNode, rootNode, tree);
        } else if ("DY".equals(classificationType)) {
            setBillAttach(focusNode, rootNode, tree, targetNodeType);
        } else if(busNumList.contains(classificationType)){
            // 自定义其他单据类型，也跟单据的设置逻辑一样
            setBillAttach(focusNode, rootNode, tree, targetNodeType);
        }
    }

    /**
     * 将凭证设置为附件.
     *
     * @param focusNode 当前节点
     * @param rootNode  根节点
     * @param tree      树节点
     */
    public void setVoucherToAttach(TreeNode focusNode, TreeNode rootNode, TreeView tree) {
        // Turns a voucher back into an attachment. Its child attachments, and the voucher itself
        // unless no voucher precedes it, move under the previous voucher; when no voucher precedes
        // it the children move up to the file node.
        FileTreeService fileTreeService = new FileTreeService();
        String focusNodeType = focusNode.getType();
        if (!"voucher".equals(focusNodeType)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只能将凭证设置为附件",
                    "ArchiveCollectService_51", "eafc-collect", new Object[0]));
            return;
        }
        String fileNodeId = focusNode.getParentid();
        // 文件节点
        TreeNode fileNode = rootNode.getTreeNode(fileNodeId, 5);
        Map<String, Object> data = (Map<String, Object>) focusNode.getData();
        // 凭证的业务主键
        Long focusPkValue = Long.parseLong(data.get("pkValue").toString());

        List<TreeNode> voucherChildren = focusNode.getChildren();
        // 当前点击的节点的上一个凭证节点的索引
        int preVoucherNodeIndex = -1;

        // Finds the last voucher before the focused one by comparing pkValue from node data, so
        // every child must carry pkValue. Example: children attach, voucher V1, attach, focused V2
        // give index 1, so V2 and its children go under V1.
        List<TreeNode> fileNodeChildren = fileNode.getChildren();
        for (int i = 0; i < fileNodeChildren.size(); i++) {
            TreeNode fileNodeChild = fileNodeChildren.get(i);
            if (fileNodeChild == null) {
                continue;
            }
            Map<String, Object> fileChildData = (Map<String, Object>) fileNodeChild.getData();
            Long fileChildPkValue = Long.parseLong(fileChildData.get("pkValue").toString());
            if (focusPkValue.equals(fileChildPkValue)) {
                break;
            }
            if ("voucher".equals(fileNodeChild.getType())) {
                preVoucherNodeIndex = i;
            }
        }

        // voucherChildren was read before this call, so the children survive even though
        // voucherToAttach clears the node's child list.
        voucherToAttach(focusNode, focusPkValue);

        String collectDimension = "1";
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo != null) {
            collectDimension = collectInfo.getString("eafc_collect_dimension");
        }

        // A first voucher without children only changes names; the node stays in place as an
        // attachment.
        boolean hasNoChildFile = preVoucherNodeIndex == -1
                && (voucherChildren == null || voucherChildren.isEmpty());
        if (hasNoChildFile) {
            fileTreeService.setNewNodeName(fileNode, collectDimension);
            tree.updateNode(rootNode);
            plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
            return;
        }

        TreeNode preVoucherNode;
        if (preVoucherNodeIndex == -1) {
            preVoucherNode = fileNode;
        } else {
            preVoucherNode = fileNodeChildren.get(preVoucherNodeIndex);
        }

        if (voucherChildren == null || voucherChildren.isEmpty()) {
            voucherChildren = new ArrayList<>(1);
        }
        List<TreeNode> newChildrenNode = new ArrayList<>(voucherChildren.size() + 1);
        List<Long> childPkValues = new ArrayList<>(8);
        // With a previous voucher the focused node also moves under it and is taken out of the
        // file node's list.
        if (preVoucherNodeIndex != -1) {
            voucherChildren.add(focusNode);
            fileNode.deleteChildNode(focusNode.getId());
        }
        for (TreeNode voucherChildNode : voucherChildren) {
            if (voucherChildNode == null) {
                continue;
            }
            // Each moved node becomes a closed leaf attachment parented to the target.
            voucherChildNode.setParentid(preVoucherNode.getId());
            setNodeInfo(voucherChildNode, true, false, false, "attach", null, null);
            newChildrenNode.add(voucherChildNode);
            String id = voucherChildNode.getId();
            if (StringUtils.isNotEmpty(id)) {
                childPkValues.add(Long.valueOf(id));
            }
        }
        // 将老的节点设置为null
        focusNode.setChildren(null);
        preVoucherNode.addChildren(newChildrenNode);

        if (!childPkValues.isEmpty()) {
            DynamicObject[] childNodeInfos =
                BusinessDataServiceHelper.load(childPkValues.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(TREE_ENTITY));
            for (int i = 0; i < childNodeInfos.length; i++) {
                DynamicObject childNodeInfo = childNodeInfos[i];
                childNodeInfo.set("eafc_parentid", preVoucherNode.getId());
                childNodeInfo.set("eafc_archive_type", "3");
                // Records get the target as parent, archive type 3 and the long number
                // fileNodeId.targetId.
                childNodeInfo.set("eafc_long_number", fileNodeId.concat("." ).concat(preVoucherNode.getId()));
            }
            SaveServiceHelper.save(childNodeInfos);
        }
        orderNode(fileNode.getChildren());

        fileTreeService.setNewNodeName(fileNode, collectDimension);
        tree.updateNode(rootNode);
        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));

    }

    /**
     * 将单据下的发票或者封面设置为另一个单据的附件.
     *
     * @param focusNode      当前节点
     * @param rootNode       根节点
     * @param tree           树节点组件
     * @param targetNodeType 目标节点的类型，是附件或者封面
     * @return
     */
    public void setBillAttach(TreeNode focusNode, TreeNode rootNode, TreeView tree, String targetNodeType) {
        // Handles two moves between bills. With target cover an attachment starts a new bill: it
        // becomes the new bill's cover and the siblings after it its attachments. With target
        // attach an invoice or cover ends its bill: it and that bill's attachments join the
        // previous bill's attachment catalog and the bill is removed.
        String focusNodeType = focusNode.getType();
        boolean isAttachCoverInvoice = "attach".equals(targetNodeType)
                && !"invoice".equals(focusNodeType)
                && !"cover".equals(focusNodeType);
        if (isAttachCoverInvoice) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只能将单据的发票或封面文件设置为附件",
                    "ArchiveCollectService_52", "eafc-collect", new Object[0]));
            return;
        }
        if (("cover".equals(targetNodeType)) && !"attach".equals(focusNodeType)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只能将单据的附件文件设置为封面",
                    "ArchiveCollectService_53", "eafc-collect", new Object[0]));
            return;
        }
        // 获取当前点击的文件的父节点id
        String focusParentId = focusNode.getParentid();
        if (StringUtils.isEmpty(focusParentId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到当前文件的父节点",
                    "ArchiveCollectService_54", "eafc-collect", new Object[0]));
            return;
        }
        TreeNode focusParentNode = rootNode.getTreeNode(focusParentId, 5);
        if (focusParentNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到当前文件的父节点",
                    "ArchiveCollectService_54", "eafc-collect", new Object[0]));
            return;
        }

        // 当前点击的文件父节点是单据
        TreeNode focusBillNode = null;
        // The bill is the parent or the grandparent of the focused file; a grandparent that is not
        // a bill stops with a tip.
        if ("bill".equals(focusParentNode.getType())) {
            focusBillNode = focusParentNode;
        }
        // 当前点击的文件的父节点不是单据，则取其父节点的父节点，且该节点需要是单据
        if (focusBillNode == null) {
            String parentParentNodeId = focusParentNode.getParentid();
            if (StringUtils.isEmpty(parentParentNodeId)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("找不到当前文件的父节点",
                        "ArchiveCollectService_54", "eafc-collect", new Object[0]));
                return;
            }
            TreeNode parentParentNode = rootNode.getTreeNode(parentParentNodeId, 5);
            if (parentParentNode != null) {
                if ("bill".equals(parentParentNode.getType())) {
                    focusBillNode = parentParentNode;
                } else {
                    plugin.getView().showTipNotification(ResManager.loadKDString("找不到单据编号节点",
                            "ArchiveCollectService_55", "eafc-collect", new Object[0]));
                    return;
                }
            } else {
                plugin.getView().showTipNotification(ResManager.loadKDString("找不到单据编号节点",
                        "ArchiveCollectService_55", "eafc-collect", new Object[0]));
                return;
            }
        }

        // 当前单据的父节点id
        String billParentNodeId = focusBillNode.getParentid();
        if (StringUtils.isEmpty(billParentNodeId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到单据节点的父节点",
                    "ArchiveCollectService_56", "eafc-collect", new Object[0]));
            return;
        }
        TreeNode billParentNode = rootNode.getTreeNode(billParentNodeId, 5);
        if (billParentNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到单据节点的父节点",
                    "ArchiveCollectService_56", "eafc-collect", new Object[0]));
            return;
        }

        // 包含的单据编号前缀模块(生成替换单据时，前缀要一样)
        String text = billParentNode.getChildren().get(0).getText();
        // Keeps the first bill's text up to and including its first underscore as the prefix for a
        // new bill name. Example: "IMG_001" gives "IMG_"; text without an underscore gives an
        // empty prefix because indexOf returns -1.
        text = text.substring(0, text.indexOf("_") + 1);

        String billNodeId = focusBillNode.getId();

        // 如果当前点击的是附件设置为封面，则当前节点之后的同级附件都需要设置为新单据的附件
        if ("cover".equals(targetNodeType)) {

            new FileTreeService();
            // The new bill's record id comes from the global id generator and doubles as its tree
            // node id.
            Long pkValue = DBServiceHelper.genGlobalLongId();
            String newBillNodePkStr = pkValue.toString();
            // 当前点击的文件节点
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(focusNode.getId(), "eafc_collect_tree");

            // 生成新的单据编号
            TreeNode newBillNode = new TreeNode(billParentNodeId, newBillNodePkStr, text + dynamicObject.getString("eafc_file_name"), true);
            // The new bill node is named with the prefix plus the focused file's stored file name
            // and copies the focused file's index, the value orderNode sorts on.
            newBillNode.setType("bill");
            JSONObject newBillData = new JSONObject();
            newBillData.put("pkValue", newBillNodePkStr);
            Map<String, Object> attachData  = (Map<String, Object>) focusNode.getData();
            newBillData.put("index", attachData.get("index"));
            setNodeInfo(newBillNode, false, true, true, "bill", newBillData, null);

            // 封面目录
            String coverParentId = newBillNodePkStr.concat("-0");
            // Catalog ids are the bill id plus -0 for covers and -2 for attachments, with index 0
            // and 2 so covers sort before attachments.
            TreeNode coverParentNode = new TreeNode(newBillNode.getId(), coverParentId,
                    ResManager.loadKDString("封面", "ArchiveCollectService_58",
                            "eafc-collect", new Object[0]), true);
            coverParentNode.setType("cover_catalog");
            JSONObject coverParentData = new JSONObject();
            coverParentData.put("index", 0);
            coverParentData.put("pkValue", coverParentId);
            coverParentNode.setData(coverParentData);
            newBillNode.addChild(coverParentNode);

            // 附件目录，没有需要移动的附件时不挂到新单据下
            String attachCatalogId = newBillNodePkStr.concat("-2");
            TreeNode attachParentNode = new TreeNode(newBillNode.getId(), attachCatalogId,
                    ResManager.loadKDString("附件", "ArchiveCollectService_59",
                            "eafc-collect", new Object[0]), true);


            // 获取所有需要移动到新的单据编号下面的兄弟节点
            List<TreeNode> needMoveNodes = getNextChildren(focusNode, rootNode);

            // 当前点击的节点的封面文件删除逻辑
            boolean removeOriginal = ifRemoveOrignalAttachTreeNode(focusNode, rootNode);
            // When the focused file is the first in its catalog, every file of that catalog leaves
            // with it, so the emptied catalog is removed from its bill.
            if (removeOriginal) {
                // 点击的节点的父节点id
                String attachNodeParentid = focusParentNode.getParentid();
                TreeNode originalParentNode = rootNode.getTreeNode(attachNodeParentid);
                // 删除当前点击节点原来所在的目录节点
                originalParentNode.deleteChildNode(focusParentNode.getId());
            }
            // 从老的树节点删除当前点击的节点，因为需要将当前点击的节点从原来的单据编号下面拆出来
            focusParentNode.deleteChildNode(focusNode.getId());

            // 如果没有需要移动的节点，则不需要建立单据的附件目录
            List<Long> oldAttachIdList = new ArrayList<>();
            // The attachment catalog is built and added only when later siblings exist; each
            // sibling is detached from its old catalog and re-parented to it.
            if (!needMoveNodes.isEmpty()) {
                JSONObject attachParentData = new JSONObject();
                attachParentNode.setType("attach_catalog");
                attachParentData.put("index", 2);
                attachParentData.put("pkValue", attachCatalogId);
                attachParentNode.setData(attachParentData);
                newBillNode.addChild(attachParentNode);

                for (TreeNode needMoveNode : needMoveNodes) {
                    oldAttachIdList.add(Long.valueOf(needMoveNode.getId()));
                    focusParentNode.deleteChildNode(needMoveNode.getId());
                    needMoveNode.setParentid(attachParentNode.getId());
                }
            }

            // 将当前点击的节点作为新的单据的封面文件
            focusNode.setParentid(coverParentNode.getId());
            focusNode.setType(targetNodeType);
            coverParentNode.addChild(focusNode);
            coverParentNode.setIsOpened(true);

            // addChildren runs even with an empty list; the catalog is visible only if it was
            // added to the bill above.
            attachParentNode.addChildren(needMoveNodes);
            attachParentNode.setIsOpened(true);

            billParentNode.addChild(newBillNode);

            // 查找当前被设置为封面的树节点对应的动态实体信息，用以创建新的单据信息
            DynamicObject focusAttachObj =
                    BusinessDataServiceHelper.loadSingle(focusNode.getId(), EntityMetadataCache.getDataEntityType(TREE_ENTITY));

            // Moved attachment records point to the new bill id itself, not to the attachment
            // catalog id.
            if (oldAttachIdList.size() > 0) {
                // 同时更改后面的附件的文件parentid
                DynamicObject[] focusNextAttachObjs = BusinessDataServiceHelper.load(
                        oldAttachIdList.toArray(new Long[0]),
                        EntityMetadataCache.getDataEntityType(TREE_ENTITY));
                if (focusNextAttachObjs != null && focusNextAttachObjs.length > 0) {
                    for (int attachIdx = 0; attachIdx < focusNextAttachObjs.length; attachIdx++) {
                        DynamicObject focusNextAttachObj = focusNextAttachObjs[attachIdx];
                        focusNextAttachObj.set("eafc_parentid", newBillNodePkStr);
                    }
                    SaveServiceHelper.save(focusNextAttachObjs);
                }
            }
            if (focusAttachObj == null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("数据库中找不到当前节点信息",
                        "ArchiveCollectService_60", "eafc-collect", new Object[0]));
                return;
            }
            // The focused record becomes a cover, archive type 1, under the new bill.
            focusAttachObj.set("eafc_parentid", newBillNodePkStr);
            focusAttachObj.set("eafc_archive_type", "1");

            // 新的树节点对应的单据档案数据
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject billObj = (DynamicObject) cloneUtils.clone(focusAttachObj);
            // 重新生成一个新的id
            billObj.set("id", pkValue);
            billObj.set("eafc_is_leaf", "0");
            // 单据编号
            billObj.set("eafc_node_name",
                    ResManager.loadKDString("影像单据编号", "ArchiveCollectService_57",
                            "eafc-collect", new Object[0]));
            billObj.set("eafc_archive_type", "5");

            SaveServiceHelper.save(new DynamicObject[] { focusAttachObj, billObj });
            // Sorting billParentNode's children places the new bill among its siblings by index.
            orderNode(billParentNode.getChildren());
            tree.updateNode(rootNode);
            plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
            return;
        }

        // 如果点击设置为附件，则逻辑需要更复杂一点
        // ① 找到当前点击的单据的前一个单据编号对应单据下标
        // ② 找到该编号是否包含附件目录，没有则新建,然后将当前的封面或者附件节点挂在该附件目录下
        // ③ 删除当前点击的单据编号
        // 前一个单据节点
        TreeNode preBillNode = null;
        // Finds the bill just before the focused one; the first bill has no predecessor and is
        // refused.
        for (int i = 0; i < billParentNode.getChildren().size(); i++) {
            TreeNode billSonNode = billParentNode.getChildren().get(i);
            // 找到当前点击的单据节点的前一个单据编号
            if (focusBillNode.getId().equals(billSonNode.getId())) {
                int preBillIndex = i - 1;
                if (preBillIndex < 0) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("第一个单据节点的封面不允许设置为附件",
                            "ArchiveCollectService_61", "eafc-collect", new Object[0]));
                    return;
                } else {
                    preBillNode = billParentNode.getChildren().get(preBillIndex);
                    break;
                }
            }
        }
        if (preBillNode == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到当前单据节点的上一个节点",
                    "ArchiveCollectService_62", "eafc-collect", new Object[0]));
            return;
        }
        String preBillNodeId = preBillNode.getId();

        List<TreeNode> preBillChildNode = preBillNode.getChildren();
        TreeNode targetAttachCatalogNode = null;
        // An existing attachment catalog of the previous bill is reused only when the target is
        // attach; otherwise a new one with id previousId-2 and index 2 is created.
        boolean isPreNodeNotEmpty = preBillChildNode != null
                && !preBillChildNode.isEmpty()
                && "attach".equals(targetNodeType);
        if(isPreNodeNotEmpty) {
            // 找到之前的单据编号的附件目录节点
            for (TreeNode preChildNode : preBillChildNode) {
                if (preChildNode == null) {
                    continue;
                }
                if (!"attach_catalog".equals(preChildNode.getType())) {
                    continue;
                }
                targetAttachCatalogNode = preChildNode;
                break;
            }
        }
        // 如果没有附件目录，则需要新建目录
        if (targetAttachCatalogNode == null) {
            JSONObject catalogData = new JSONObject();
            String attachCatalogId = preBillNodeId.concat("-2");
            targetAttachCatalogNode = new TreeNode(preBillNodeId, attachCatalogId, ResManager.loadKDString("附件",
                    "ArchiveCollectService_59", "eafc-collect", new Object[0]), true);
            catalogData.put("index", 2);
            catalogData.put("pkValue", attachCatalogId);
            preBillNode.addChild(targetAttachCatalogNode);
            targetAttachCatalogNode.setData(catalogData);
            targetAttachCatalogNode.setType("attach_catalog");
        }

        // 需要移动的附件树节点
        List<TreeNode> focusBillSonNodes = focusBillNode.getChildren();
        List<TreeNode> needMoveAttaches = null;
        // Takes the children of the focused bill's attachment catalog, the last one if there are
        // several. Only these and the focused file are carried over; removing the bill node below
        // takes its remaining children off the tree.
        for (TreeNode focusBillSonNode : focusBillSonNodes) {
            if (focusBillSonNode == null) {
                continue;
            }
            if (!"attach_catalog".equals(focusBillSonNode.getType())) {
                continue;
            }
            needMoveAttaches = focusBillSonNode.getChildren();
        }

        billParentNode.deleteChildNode(focusBillNode.getId());

        if (needMoveAttaches == null) {
            needMoveAttaches = new ArrayList<>(8);
        }
        // The focused file joins the moved list, so it lands under the previous bill together with
        // the attachments.
        needMoveAttaches.add(focusNode);

        List<Long> needMoveAttachIds = new ArrayList<>(8);
        for (TreeNode needMoveAttach : needMoveAttaches) {
            if (needMoveAttach == null) {
                continue;
            }
            needMoveAttach.setParentid(targetAttachCatalogNode.getId());
            needMoveAttach.setType(targetNodeType);
            targetAttachCatalogNode.addChild(needMoveAttach);
            needMoveAttachIds.add(Long.valueOf(needMoveAttach.getId()));
        }
        targetAttachCatalogNode.setIsOpened(true);

        // 更改后面的附件的文件parentid
        DynamicObject[] needMoveObjs =
                BusinessDataServiceHelper.load(needMoveAttachIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(TREE_ENTITY));
        for (int i = 0; i < needMoveObjs.length; i++) {
            DynamicObject needMoveObj = needMoveObjs[i];
            // Every moved record gets the previous bill as parent, archive type 3 and the long
            // number previousBillId.focusedFileId.
            needMoveObj.set("eafc_parentid", preBillNodeId);
            needMoveObj.set("eafc_archive_type", "3");
            needMoveObj.set("eafc_long_number", preBillNodeId.concat(".").concat(focusNode.getId()));
        }
        // The moved records are saved before the focused bill's record is deleted by its node id.
        SaveServiceHelper.save(needMoveObjs);
        // 删除该节点对应的单据
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TREE_ENTITY), new Object[] { Long.valueOf(billNodeId) });

        orderNode(focusBillNode.getChildren());
        tree.updateNode(rootNode);
        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 如果当前节点是其父节点下的第一个子节点，则原来的父节点需要删除.
     *
     * @param focusNode 点击的节点
     * @param rootNode  根节点
     * @return true表示需要删除，false表示不需要删除
     */
    public boolean ifRemoveOrignalAttachTreeNode(TreeNode focusNode, TreeNode rootNode) {
        // True only when focusNode is the first child of its parent; a missing node, parent id,
        // parent or child list gives false.
        if (focusNode == null) {
            return false;
        }
        String parentid = focusNode.getParentid();
        if (StringUtils.isEmpty(parentid)) {
            return false;
        }
        TreeNode parentNode = rootNode.getTreeNode(parentid);
        if (parentNode == null) {
            return false;
        }
        List<TreeNode> childrenNode = parentNode.getChildren();
        if (childrenNode == null || childrenNode.size() == 0) {
            return false;
        }

        if (childrenNode.get(0).getId().equals(focusNode.getId())) {
            return true;
        }
        return false;
    }

    /**
     * 提交文件逻辑.
     *
     * @param isTempSave          判断是否是暂存状态
     * @param submitHand          是否是手动提交
     * @param isRecognition       是否是识别文件，true表示是，false表示不是
     */
    public void submitFile(boolean isTempSave, boolean submitHand, boolean isRecognition) {
        // Loads the collection, stops silently at status 3 unless the type is FP or HD, then hands
        // off to one validation by business type: DY bills, FP or HD, the other built-in types,
        // custom types, and last the voucher path chosen by the dimension in the page cache.
        String collectDimension = plugin.getView().getPageCache().get(CURRENT_DIMENSION);
        // A second service over the same plugin; since plugin is its only state, it behaves like
        // calling the methods on this instance.
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(plugin);

        // 采集基础信息
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到采集信息",
                    "ArchiveCollectService_63", "eafc-collect", new Object[0]));
            return;
        }

        String oldTaskStatus = collectInfo.getString("eafc_task_status");
        // 分类类型
        String classificationType = collectInfo.getString("eafc_business_type.number");

        // 发票或回单
        boolean isFphd = "FP".equals(classificationType) || "HD".equals(classificationType);
        if ("3".equals(oldTaskStatus) && !isFphd) {
            return;
        }

        // 业务单据业务类型
        if ("DY".equals(classificationType)) {
            archiveCollectService.validateBill(collectInfo);
            return;
        }

        if (isFphd) {
            archiveCollectService.validateInvoiceAndHd(classificationType, collectInfo, submitHand, isRecognition);
            return;
        }

        // 获取实体映射
        BusinessTypeConfig config = new BusinessTypeConfig();
        // Removing PZ, FP, DY and HD leaves the other built-in types; custom types are excluded by
        // busNumList so they reach validateCusBusOtherType, and PZ or any type not in the map
        // falls through to the voucher checks.
        Map<String, String> copyMap = config.getEntityMap();
        copyMap.remove("PZ");
        copyMap.remove("FP");
        copyMap.remove("DY");
        copyMap.remove("HD");
        List<String> busNumList = config.getCustomBusNumList();
        // 其他类型
        if (copyMap.containsKey(classificationType) && !busNumList.contains(classificationType)) {
            archiveCollectService.validateOtherType(collectInfo);
            return;
        }

        // 自定义业务单据类型
        if(busNumList.contains(classificationType)) {
            archiveCollectService.validateCusBusOtherType(collectInfo);
            return;
        }

        // 凭证的时候再需要校验凭证
        DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // Dimension "1" checks voucher albums, "3" checks file status per voucher, and any other
        // value checks only that files exist for the entries.
        if ("1".equals(collectDimension)) {
            archiveCollectService.validateVoucherAlbum(voucherInfos, collectInfo, isTempSave);
        } else if ("3".equals(collectDimension)) {
            // 校验文件是否有异常
            archiveCollectService.validateVoucher(Long.valueOf(collectInfo.getLong("id")));
        } else {
            archiveCollectService.validateVoucher(voucherInfos, collectInfo);
        }
    }

    /**
     * 获取左侧树节点聚焦的节点id.
     *
     * @return 左侧树节点聚焦的节点id
     */
    public String getFocusNodeId() {
        // Returns the id the tree control reports as focused, which can be empty when nothing is
        // selected; setVoucher checks for that case.
        TreeView tree = plugin.getView().getControl(LEFT_TREE_KEY);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNodeId();
    }

    /**
     * 设置树节点为附件并且更新内存节点和数据库.
     *
     * @param focusNode
     * @param pkValue
     */
    private void voucherToAttach(TreeNode focusNode, Long pkValue) {
        // Clears the node's children, so callers that need them must read them first, as
        // setVoucherToAttach does.
        setNodeInfo(focusNode, true, false, false, "attach", null, null);
        focusNode.setChildren(null);
        // 替换名称

        String oldText = focusNode.getText();
        String newText = oldText;
        // The localized voucher prefix is removed only when the text starts with it, and the
        // resulting text is also saved as the record's node name.
        if (oldText.startsWith(ResManager.loadKDString("凭证-", "ArchiveCollectService_50",
                "eafc-collect", new Object[0]))) {
            newText = oldText.substring(3);
        }
        focusNode.setText(newText);

        // The record becomes archive type 3 with the current time as modify date and is saved at
        // once.
        DynamicObject nodeObj = BusinessDataServiceHelper.loadSingle(pkValue, TREE_ENTITY);
        nodeObj.set("eafc_modifydate", new Date());
        nodeObj.set("eafc_archive_type", "3");
        nodeObj.set("eafc_node_name", newText);
        SaveServiceHelper.save(new DynamicObject[] { nodeObj });
    }

    /**
     * 多个树节点集合根据这个树节点集合所对应的data对应的index进行排序.
     *
     * @param nodeList
     */
    public void orderNode(List<TreeNode> nodeList) {
        // Sorts a node list in place by the integer index in each node's data, ascending, after
        // sorting every non-empty child list the same way. Collections.sort is stable, so equal
        // indexes keep their order. Empty child lists are set to null, and only an empty top-level
        // list shows the no-file tip, because recursion is entered only for non-empty lists.
        if (nodeList == null || nodeList.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("文件节点下无任何文件信息",
                    "ArchiveCollectService_64", "eafc-collect", new Object[0]));
            return;
        }
        for (TreeNode node : nodeList) {
            if (node == null) {
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if (children == null || children.isEmpty()) {
                node.setChildren(null);
                continue;
            }
            // 递归进行排序
            orderNode(children);
        }

        // Every node in the list must have map data with an index entry. Example: indexes 2, 0 and
        // 1 reorder to 0, 1 and 2.
        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode node1, TreeNode node2) {
                Map<String, Object> data1 = (Map<String, Object>) node1.getData();
                Map<String, Object> data2 = (Map<String, Object>) node2.getData();
                int index1 = Integer.valueOf(data1.get("index").toString());
                int index2 = Integer.valueOf(data2.get("index").toString());
                return index1 - index2;
            }
        });
    }

    /**
     * 获取采集基础信息.
     *
     * @return 采集基础信息
     */
    public DynamicObject getCollectInfo() {
        // Loads eafc_archive_info by the collectInfoPk custom parameter; a missing parameter or
        // record shows a tip and returns null, so callers need only a null check.
        Object collectInfoPk = plugin.getView().getFormShowParameter().getCustomParam("collectInfoPk");
        if (collectInfoPk == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有传入采集信息的主键",
                    "ArchiveCollectService_65", "eafc-collect", new Object[0]));
            return null;
        }
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()),
                "eafc_archive_info");
        if (collectInfo == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("找不到采集信息",
                    "ArchiveCollectService_63", "eafc-collect", new Object[0]));
            return null;
        }
        return collectInfo;
    }

    /**
     * 只显示肯定按钮的弹出框.
     *
     * @param okBtnName
     * @param title
     * @param param
     */
    public void showOkConfirmForm(String okBtnName, String title, String param) {
        // Shows a box with a single OK button named okBtnName; title is shown as the message and
        // param is passed as the second showConfirm argument, which callers here leave empty. The
        // answer returns to the plugin under exit_confirm_back.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.OK.getValue(), okBtnName);
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("exit_confirm_back", plugin);
        plugin.getView().showConfirm(title, param, MessageBoxOptions.OK, ConfirmTypes.Default, callBackListener,
                btnNameMaps);
    }

    /**
     * 显示确认提示.
     *
     * @param title 标题
     */
    public void showConfirmForm(String yesBtnName, String noBtnName, String title, String callBackId) {
        // Shows a Yes/No box with the given button names; the answer returns to the plugin under
        // callBackId, such as VOUCHER_SUBMIT, CONFIRM_SUBMIT or RECONG_SUBMIT, which tells the
        // plugin which check asked.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesBtnName);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noBtnName);
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(callBackId, plugin);
        plugin.getView().showConfirm(title, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener,
                btnNameMaps);
    }

    /**
     * 关闭本单据.
     */
    private void trulyClose() {
        // Writes confirm_result as quit to the page cache before the view is closed.
        plugin.getView().getPageCache().put("confirm_result", "quit");
        plugin.getView().close();
    }

    /**
     * 统计待采集文件中与已采集文件或本批次其他文件重复的文件.
     *
     * @param urlMaps
     * @param collectInfoPk
     * @return 总数、重复数、新文件数以及需要移除的文件地址
     */
    public Map<String, Object> getExistFileHashMap(Map<String, List<String>> urlMaps, Object collectInfoPk) {
        // 查询已采集文件的hash值
        QFilter archiveIdFilter = new QFilter("eafc_archiveid", "=", collectInfoPk);
        // Collects the hash of every tree record of this collection; records with an empty hash
        // are ignored.
        DynamicObject[] archiveFiles =
                BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_file_hash", archiveIdFilter.toArray());

        Set<String> existFileHashSet = new HashSet<>(8);
        for (DynamicObject archiveFile : archiveFiles) {
            if (archiveFile == null) {
                continue;
            }
            String fileHash = archiveFile.getString("eafc_file_hash");
            if (StringUtils.isNotEmpty(fileHash)) {
                existFileHashSet.add(fileHash);
            }
        }

        // 计算新文件的哈希值
        Map<String, String> newFileUrlToHashMap = new HashMap<>(8);
        // Each candidate is read from the file service and hashed with SHA-256; a URL that cannot
        // be read is logged and left out, so it counts in totalCount but neither as duplicate nor
        // as new.
        for (Map.Entry<String, List<String>> urlMap : urlMaps.entrySet()) {
            String url = urlMap.getKey();
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                String fileHash = FileUtils.getSha256(inputStream);
                if (StringUtils.isNotEmpty(fileHash)) {
                    newFileUrlToHashMap.put(url, fileHash);
                }
            } catch (Exception e) {
                logger.error("getExistFileHashMap error url={} ", url, e);
            }
        }

        // 处理重复文件
        int totalCount = urlMaps.size();
        int duplicateCount = 0;
        //去掉和已经存在的文件的哈希值相同的文件
        int newCount = 0;
        Set<String> urlsToRemove = new HashSet<>();
        Set<String> newFileHashes = new HashSet<>(); // 记录新文件中的哈希值

        // A URL is a duplicate when its hash is already stored or was seen earlier in this batch.
        // HashMap iteration order is unspecified, so which of two identical new files is removed
        // is not fixed. Example: A matches a stored hash, B and B2 are identical, C cannot be
        // read: total 4, duplicates 2, new 1.
        for (Map.Entry<String, String> fileHashMap : newFileUrlToHashMap.entrySet()) {
            String url = fileHashMap.getKey();
            String fileHash = fileHashMap.getValue();

            // 检查是否与数据库中已有文件或本批次内其他文件重复
            if (existFileHashSet.contains(fileHash) || newFileHashes.contains(fileHash)) {
                urlsToRemove.add(url);
                duplicateCount++;
            } else {
                newCount++;
                newFileHashes.add(fileHash); // 记录新文件的哈希值，用于后续去重
            }
        }

        // needRemoveUrls holds the duplicate URLs for the caller to drop from its upload list.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("totalCount", totalCount);
        resultMap.put("duplicateCount", duplicateCount);
        resultMap.put("newCount", newCount);
        resultMap.put("needRemoveUrls", urlsToRemove);
        return resultMap;
    }


}
