/*
 * Drives the archive collect page. initialize creates one ArchiveCollectService bound to this
 * plugin, registerListener hooks up the toolbar, every upload button and the left tree, and
 * afterBindData draws the tree and sets up the scanner control. drawTree is the only place that
 * builds the tree from the collect record; it writes the tree, the dimension and the business-type
 * number into the page cache. upload, treeNodeClick and deleteNode read the tree back from that
 * cache. Every change that adds or removes files ends by calling drawTree again, so the cache
 * matches the saved records.
 */
package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.RecognitionService;
import kd.eafc.collect.common.service.ScannerService;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.impl.BillServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.archive.BusinessTypeConfig;

import org.apache.commons.io.IOUtils;

/**
 * 档案采集页面（eafc_archive_collect）：打开时按采集批次（collectInfoPk）构建左侧文件树，
 * 工具栏按钮与提交确认交给 ArchiveCollectService；上传按钮把文件加入树，点击文件节点在右侧预览。
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeClickListener {

    /**
     * The toolbar whose item clicks are dispatched in itemClick.
     */
    private static final String TOOLBAR_KEY = "eafc_toolbarap";

    /**
     * 右侧文件预览控件，收到所点文件的预览地址列表。
     */
    private static final String PREVIEW_KEY = "eafc_previewap";

    /**
     * 文件来源：手工上传（与单据文件分录的 fpy_collect_type 取值一致）。
     */
    private static final String HAND_UPLOAD = "2";

    /**
     * Every button whose uploads end in upload. The cover and attach buttons among them also fix
     * the file type there.
     */
    private static final String[] UPLOAD_KEYS = {ArchiveCollectService.BUTTON_UPLOAD, ArchiveCollectService.BUTTON_UPLOAD_MULTI,
        ArchiveCollectService.BUTTON_UPLOAD_REAL, ArchiveCollectService.BUTTON_UPLOAD_PDF_ONLY, ArchiveCollectService.BUTTON_UPLOAD_MULTI_REAL,
        ArchiveCollectService.BUTTON_UPLOAD_PDF, ArchiveCollectService.BUTTON_UPLOAD_ATTACH, ArchiveCollectService.BUTTON_UPLOAD_COVER};

    /**
     * 有采集文件记录的树节点类型（FileTreeService.buildNewNode 所给），其余为记账册与目录节点。
     */
    private static final List<String> FILE_NODE_TYPES = Arrays.asList("cover", "voucher", "invoice", "bill", "attach");

    /**
     * Created in initialize and shared by every handler. It supplies the collect record, the
     * focused node id and the file helpers.
     */
    private ArchiveCollectService service;

    @Override
    public void initialize() {
        // Built here so that every later event handler finds it already set.
        service = new ArchiveCollectService(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listening on the toolbar makes itemClick receive its item keys.
        addItemClickListeners(TOOLBAR_KEY);
        // Each upload button gets this plugin as its listener, so they all end in upload, which
        // tells them apart by the source control's key.
        for (String key : UPLOAD_KEYS) {
            ((Button) getControl(key)).addUploadListener(this);
        }
        ((TreeView) getControl(ArchiveCollectService.LEFT_TREE_KEY)).addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        drawTree();
        // The scanner control is set up with this page's id; the toolbar's scanner item later
        // calls it with the same id.
        ScannerService.init(getControl(ArchiveCollectService.CUSTOM_SCANNER_KEY), getView().getPageId());
    }

    /**
     * 按采集记录重画左侧文件树，树与分类类型、编排维度记入页面缓存。
     */
    private void drawTree() {
        // Without a collect record, nothing is drawn or cached.
        DynamicObject collectInfo = service.getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        String dimension = collectInfo.getString("eafc_collect_dimension");
        // The tree is built from the record's eafc_archive_info_ent rows, arranged by the record's
        // dimension; the last argument is passed as null.
        TreeNode rootNode = new FileTreeService().buildFileTree(collectInfo,
                collectInfo.getDynamicObjectCollection("eafc_archive_info_ent"), dimension, null);
        TreeView tree = getControl(ArchiveCollectService.LEFT_TREE_KEY);
        tree.updateNode(rootNode);
        // cachedTree rebuilds the tree from this JSON for uploads, clicks and deletes, so this
        // entry must be rewritten whenever files change.
        getPageCache().put(ArchiveCollectService.ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
        getPageCache().put(ArchiveCollectService.CURRENT_DIMENSION, dimension);
        // In upload and treeNodeClick, the business-type number stored here decides whether files
        // become bills and whether invoices are loaded for preview.
        getPageCache().put(ArchiveCollectService.CURRENT_CLASSIFICATION_TYPE, collectInfo.getString("eafc_business_type.number"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Unknown keys are ignored. The two set buttons differ only in the string they pass
        // ("attach" or "cover"). The four submit buttons differ only in which of submitFile's
        // three flags is true: none for submit, the first for temporary save, the second for hand
        // submit and the third for re-recognition.
        switch (evt.getItemKey()) {
            case ArchiveCollectService.BUTTON_SET_VOUCHER:
                service.setVoucher();
                break;
            case ArchiveCollectService.BUTTON_SET_ATTACH:
                service.setAttach("attach");
                break;
            case ArchiveCollectService.BUTTON_SET_COVER:
                service.setAttach("cover");
                break;
            case ArchiveCollectService.BUTTON_SUBMIT:
                service.submitFile(false, false, false);
                break;
            case ArchiveCollectService.BUTTON_TEMP_SAVE:
                service.submitFile(true, false, false);
                break;
            case ArchiveCollectService.BUTTON_SUBMIT_HAND:
                service.submitFile(false, true, false);
                break;
            case ArchiveCollectService.BUTTON_RE_RECOGNITION:
                service.submitFile(false, false, true);
                break;
            case ArchiveCollectService.BUTTON_SYN_IMAGE:
                service.synImageBillInfo();
                break;
            case ArchiveCollectService.BUTTON_DELETE_NODE:
                deleteNode();
                break;
            case ArchiveCollectService.BUTTON_REFRESH:
                // Refresh only redraws the tree from the stored record.
                drawTree();
                break;
            case ArchiveCollectService.BUTTON_SCANNER:
                ScannerService.scanner(getControl(ArchiveCollectService.CUSTOM_SCANNER_KEY), getView().getPageId(),
                        ScannerService.OPERATE_ATTACH);
                break;
            default:
                break;
        }
    }

    /**
     * 同步影像单据（eafc_syn_bill_image）关闭时带回所选单据的保存参数，逐张保存为单据，再重画文件树。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the eafc_syn_bill_image dialog is handled; other dialogs are ignored.
        if (!"eafc_syn_bill_image".equals(e.getActionId())) {
            return;
        }
        // Return data that is not a List saves nothing, but the tree is still redrawn.
        if (e.getReturnData() instanceof List) {
            // The default scheme is fetched once and reused for every returned bill.
            CategoryScheme categoryScheme = new CategoryManagerHelper(0L, 0L).defaultScheme();
            for (Object bill : (List<?>) e.getReturnData()) {
                // Each returned item is turned into a JSONObject by fastjson before it is saved as
                // a bill.
                new BillServiceImpl().saveBillInfo(categoryScheme, (JSONObject) JSON.toJSON(bill), this);
            }
        }
        drawTree();
    }

    /**
     * 确认提交：采集任务置为待提交（识别类型先开始识别），刷新采集列表并关闭页面。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the three submit confirmations, answered Yes, go on; any other callback or answer
        // leaves the page as it is.
        boolean submit = ArchiveCollectService.VOUCHER_SUBMIT.equals(callBackId)
                || ArchiveCollectService.CONFIRM_SUBMIT.equals(callBackId)
                || ArchiveCollectService.RECONG_SUBMIT.equals(callBackId);
        if (!submit || e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        DynamicObject collectInfo = service.getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        // Re-recognition starts recognition for the batch number and leaves the task status
        // untouched. The other two confirmations set status "1" with the check-passed message and
        // save the record.
        if (ArchiveCollectService.RECONG_SUBMIT.equals(callBackId)) {
            new RecognitionService().startRecognition(collectInfo.getString("eafc_batch_no"));
        } else {
            collectInfo.set("eafc_task_status", "1");
            collectInfo.set("eafc_status_describe", ResManager.loadKDString("采集任务检测通过，可提交下一步",
                    "ArchiveCollectFormPlugin_0", "eafc-collect", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{collectInfo});
        }
        // Both paths refresh the parent list before the page closes.
        service.refreshParentView();
        getView().close();
    }

    /**
     * 上传文件：包含脚本的 PDF 及与本批次已采集文件重复的文件不上传；其余复制到采集目录，PDF 一页一个文件，
     * 存为聚焦节点所在记账册下的采集文件（封面目录下为封面；单据类型每个文件生成一张单据并作为其封面；
     * 封面、附件上传按钮挂在聚焦的单据下），再重画文件树。
     */
    @Override
    public void upload(UploadEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The cover button fixes file type "1" and the attach button fixes "3". Every other upload
        // button leaves it null, so the type is worked out per file below.
        String fileType = ArchiveCollectService.BUTTON_UPLOAD_COVER.equals(key) ? "1"
                : ArchiveCollectService.BUTTON_UPLOAD_ATTACH.equals(key) ? "3" : null;
        DynamicObject collectInfo = service.getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        TreeNode rootNode = cachedTree();
        // The bill and the album are the focused node itself or its nearest ancestor of that type;
        // with no focus, both are null.
        TreeNode focusNode = rootNode.getTreeNode(service.getFocusNodeId(), 5);
        TreeNode billNode = ancestor(rootNode, focusNode, "bill");
        TreeNode albumNode = ancestor(rootNode, focusNode, "voucher_album");
        // With no album in focus, the root's first child is used, so an upload without a selection
        // lands in the first album.
        if (albumNode == null && rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            albumNode = rootNode.getChildren().get(0);
        }
        // Every upload needs an album. Cover and attach uploads must also hang under a bill, so
        // they are refused without one.
        if (albumNode == null || (fileType != null && billNode == null)) {
            getView().showTipNotification(ResManager.loadKDString("请选中要上传文件的记账册或单据",
                    "ArchiveCollectFormPlugin_1", "eafc-collect", new Object[0]));
            return;
        }
        Map<String, List<String>> urlMaps = new LinkedHashMap<>(8);
        int scriptCount = 0;
        // Each PDF is opened and scanned for JavaScript, and each one that contains it is counted
        // and dropped. Other file types are kept without a scan.
        for (Object url : evt.getUrls()) {
            String path = url.toString();
            if ("pdf".equals(FileUtils.getFileTypeByUrl(FileUtils.getRealPath(path)))) {
                InputStream input = FileUtils.getAttachStream(path);
                boolean hasScript = service.containsJavaScript(input);
                // The stream is closed right after the scan, whether or not a script was found.
                IOUtils.closeQuietly(input);
                if (hasScript) {
                    scriptCount++;
                    continue;
                }
            }
            // Each kept URL maps to an empty list for now; the lists iterated below come from
            // processUrlMaps and splitPdfs.
            urlMaps.put(path, new ArrayList<>(1));
        }
        // The service checks these URLs against files already in this collect record. URLs it
        // names under needRemoveUrls are dropped, and its duplicateCount is reported.
        Map<String, Object> existMap = service.getExistFileHashMap(urlMaps, collectInfo.getPkValue());
        urlMaps.keySet().removeAll((Set<String>) existMap.get("needRemoveUrls"));
        int duplicateCount = (Integer) existMap.get("duplicateCount");
        // Example: two script PDFs and one duplicate give a single tip showing 2 and 1, and the
        // remaining files still upload.
        if (scriptCount > 0 || duplicateCount > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%1$s份文件包含脚本、%2$s份文件与已采集文件重复，未上传",
                    "ArchiveCollectFormPlugin_2", "eafc-collect", new Object[0]), scriptCount, duplicateCount));
        }
        String classificationType = getPageCache().get(ArchiveCollectService.CURRENT_CLASSIFICATION_TYPE);
        // Bill types are "DY" plus any number in the configured custom business list.
        boolean isBill = "DY".equals(classificationType) || new BusinessTypeConfig().getCustomBusNumList().contains(classificationType);
        // toCover is true when the focus sits inside a cover_catalog node.
        boolean toCover = ancestor(rootNode, focusNode, "cover_catalog") != null;
        // Numbering continues after the album's highest existing index and grows by one per
        // uploaded file. A bill and its cover share the same value.
        int index = service.getMaxUploadIndex(albumNode, classificationType);
        FileTreeService fileTreeService = new FileTreeService();
        List<DynamicObject> files = new ArrayList<>(8);
        for (Map.Entry<String, List<String>> urlMap : service.splitPdfs(service.processUrlMaps(urlMaps, null)).entrySet()) {
            for (String url : urlMap.getValue()) {
                index++;
                String archiveType = fileType;
                String parentId = billNode == null ? null : billNode.getId();
                // For a bill type without a fixed file type, each file first creates a bill record
                // under the album with a new id ("5" for DY, "7" for custom types). The file
                // itself is then saved as type "1" with that bill as its parent.
                if (archiveType == null && isBill) {
                    Long billPk = DBServiceHelper.genGlobalLongId();
                    files.add(fileTreeService.buildNewTreeObj(url, urlMap.getKey(), collectInfo, HAND_UPLOAD, billPk, albumNode.getId(),
                            "DY".equals(classificationType) ? "5" : "7", null, index, null));
                    archiveType = "1";
                    parentId = billPk.toString();
                } else if (archiveType == null) {
                    // Otherwise the type is "1" inside a cover catalog, "4" for FP and "3" for
                    // everything else, and the parent is the focused bill or null.
                    archiveType = toCover ? "1" : "FP".equals(classificationType) ? "4" : "3";
                }
                files.add(fileTreeService.buildNewTreeObj(url, urlMap.getKey(), collectInfo, HAND_UPLOAD, DBServiceHelper.genGlobalLongId(),
                        albumNode.getId(), archiveType, parentId, index, null));
            }
        }
        // All records are saved in one call before the tree is redrawn; with nothing left to
        // upload, an empty array is passed.
        SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
        drawTree();
    }

    /**
     * 点击文件节点：右侧预览该文件，发票类型带上文件识别出的各张发票。
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked id is looked up in the cached tree. Album or catalog nodes, and ids not in
        // the tree, do nothing.
        TreeNode node = cachedTree().getTreeNode(String.valueOf(evt.getNodeId()), 5);
        if (node == null || !FILE_NODE_TYPES.contains(node.getType())) {
            return;
        }
        // File node ids are the ids of TREE_ENTITY records, so parsing the node id is enough to
        // load the record.
        DynamicObject file = BusinessDataServiceHelper.loadSingle(Long.valueOf(node.getId()), ArchiveCollectService.TREE_ENTITY);
        String url = file.getString("eafc_file_url");
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // eafc_file_detail_id_tag holds comma-separated invoice ids, so "11,12" loads invoices 11
        // and 12. Invoices are loaded only for the FP type; otherwise null is passed.
        String detailIds = file.getString("eafc_file_detail_id_tag");
        DynamicObject[] invoices = null;
        if ("FP".equals(getPageCache().get(ArchiveCollectService.CURRENT_CLASSIFICATION_TYPE)) && StringUtils.isNotEmpty(detailIds)) {
            invoices = BusinessDataServiceHelper.load(Arrays.stream(detailIds.split(",")).map(Long::valueOf).toArray(),
                    EntityMetadataCache.getDataEntityType("eafc_invoice"));
        }
        CustomControl preview = getControl(PREVIEW_KEY);
        // The preview control receives the URL list built from the file URL and any invoices.
        preview.setData(service.getUrlList(url, invoices));
    }

    /**
     * 删除聚焦的文件节点及挂在它下面的文件，再重画文件树。
     */
    private void deleteNode() {
        // Only file nodes can be deleted; album and catalog nodes get a tip instead.
        TreeNode node = cachedTree().getTreeNode(service.getFocusNodeId(), 5);
        if (node == null || !FILE_NODE_TYPES.contains(node.getType())) {
            getView().showTipNotification(ResManager.loadKDString("请选中文件节点进行删除",
                    "ArchiveCollectFormPlugin_3", "eafc-collect", new Object[0]));
            return;
        }
        // A single delete removes the file record together with every record whose eafc_parentid
        // is its id, such as the cover under a bill.
        DeleteServiceHelper.delete(ArchiveCollectService.TREE_ENTITY,
                new QFilter("id", "=", Long.valueOf(node.getId())).or("eafc_parentid", "=", node.getId()).toArray());
        drawTree();
    }

    /**
     * Rebuilds the tree from the JSON that drawTree cached. Each call gives a fresh copy, so
     * changes made to it are not kept.
     */
    private TreeNode cachedTree() {
        return SerializationUtils.fromJsonString(getPageCache().get(ArchiveCollectService.ROOT_NODE_KEY), TreeNode.class);
    }

    /**
     * 节点本身或离它最近的该类型的上级节点，没有时为 null。
     */
    private static TreeNode ancestor(TreeNode rootNode, TreeNode node, String type) {
        // Walks up by parent id through the root's lookup; a parent id that is not in the tree
        // ends the walk with null.
        while (node != null && !type.equals(node.getType())) {
            node = rootNode.getTreeNode(node.getParentid(), 5);
        }
        return node;
    }
}
