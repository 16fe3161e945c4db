/*
 * Builds the collection tree that a page shows for an archive collection record, and creates,
 * copies and updates the rows of the tree entity that hold each collected file. buildFileTree
 * picks one of three layouts: voucher albums with cover and file folders, a single voucher folder,
 * or archive-number albums that hold bills or one typed folder. Each layout reads the entity rows
 * of an album by eafc_archive_entryid and turns them into leaf nodes through buildNewNode. The
 * counts, the pending-upload marks and the ordering are added after the children are attached,
 * because each of them reads the finished children. Every node that orderNode sorts must carry a
 * data map with an "index" key.
 */
package kd.eafc.collect.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.io.IOUtils;

/**
 * @description 树形文件目录service
 */
public class FileTreeService {
    /**
     * Used only for info messages while a new file row is being built.
     */
    private static final Log logger = LogFactory.getLog(FileTreeService.class);
    /**
     * Depth bound passed to TreeNode.getTreeNode when buildVoucherChildNode looks for the parent
     * of a nested attachment under the file folder.
     */
    private static final int MAX_LEVEL = 5;
    /**
     * Entity name used by every query, new object and copy in this class.
     */
    private static final String TREE_ENTITY = "eafc_collect_tree";

    /**
     * Builds a fresh tree under a root with id "1", opened by default. A business type of "PZ"
     * with dimension "3" gives one voucher folder; "PZ" with any other dimension gives one album
     * per entry of voucherInfos; any other business type gives the bill layout. searchType is used
     * only on the bill layout, and only when the type does not use the bill sub-layout.
     */
    public TreeNode buildFileTree(DynamicObject collectInfo, DynamicObjectCollection voucherInfos, String collectDimension, String searchType) {
        String rootId = "1";
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "FileTreeService_0", "eafc-collect",
                new Object[0]), true);
        rootNode.setIsOpened(true);
        String classificationNum = collectInfo.getString("eafc_business_type.number");
        if ("PZ".equals(classificationNum)) {
            if ("3".equals(collectDimension)) {
                buildVoucherNameCatalog(rootNode, collectInfo);
            } else {
                buildVoucherCatalog(voucherInfos, collectDimension, rootNode);
            }
        } else {
            buildBillCatalog(collectInfo, collectDimension, rootNode, classificationNum, searchType);
        }
        return rootNode;
    }

    /**
     * @param voucherAlbumNode 第一层记账册封节点
     * @description 判断记账册的名称
     */
    public void setVoucherName(TreeNode voucherAlbumNode) {
        // Only called with a null node by a caller, so the guard keeps oldText from being read on
        // null.
        if (voucherAlbumNode == null) {
            return;
        }
        List<TreeNode> voucherChildren = voucherAlbumNode.getChildren();
        String oldText = voucherAlbumNode.getText();
        // Stays empty when the prefix already matches the state, so no setText call happens.
        String newText = "";
        String multilingualText = ResManager.loadKDString("待上传...", "FileTreeService_11", "eafc-collect",
                new Object[0]);
        String prefixText = "【" + multilingualText + "】";
        // Compared with the localized text, so a label prefixed under another locale is not
        // recognized and gets a second prefix.
        boolean hasPrefix = oldText.startsWith(prefixText);
        // An album counts as having files if any direct child is a voucher node or has children of
        // its own. For example, a cover folder with one file is enough, while empty cover and file
        // folders leave it empty.
        if (voucherChildren != null && !voucherChildren.isEmpty()) {
            boolean isEmptyFile = true;
            for (TreeNode voucherChild : voucherChildren) {
                if (voucherChild == null) {
                    continue;
                }
                if ("voucher".equals(voucherChild.getType())) {
                    isEmptyFile = false;
                    break;
                } else if (voucherChild.getChildren() != null && voucherChild.getChildren().size() > 0) {
                    isEmptyFile = false;
                    break;
                }
            }
            // Adds or removes the prefix only on a state change, so calling this repeatedly on the
            // same album is stable.
            if (isEmptyFile && !hasPrefix) {
                // 在前面添加提示字符
                newText = "【" + multilingualText + "】".concat(oldText);
            } else if (!isEmptyFile && hasPrefix) {
                // 去掉前面的提示字符
                newText = oldText.substring(prefixText.length());
            }
            if (StringUtils.isNotEmpty(newText)) {
                voucherAlbumNode.setText(newText);
            }
        } else {
            // An album with no children at all is always pending; if it already has the prefix,
            // nothing changes.
            if (!hasPrefix) {
                newText = "【" + multilingualText + "】".concat(oldText);
            }
            if (!StringUtils.isEmpty(newText)) {
                voucherAlbumNode.setText(newText);
            }
        }
    }

    /**
     * Returns the next free upload sequence for an album: the largest stored eafc_file_upload_seq
     * plus one. It returns 0 when the id is empty or the album has no rows. For example, stored
     * values 0, 3 and 1 give 4.
     */
    public int getMaxUploadIndex(Long voucherAlbumId) {
        if (ObjectUtils.isEmpty(voucherAlbumId)) {
            return 0;
        }
        QFilter filter = new QFilter("eafc_archive_entryid", "=", voucherAlbumId);
        // Reads all rows of the album and finds the maximum in memory instead of sorting in the
        // query.
        DynamicObjectCollection queryObjs = QueryServiceHelper.query(TREE_ENTITY, "eafc_file_upload_seq", filter.toArray());
        if (queryObjs != null && !queryObjs.isEmpty()) {
            int maxUploadIndex = 0;
            for (DynamicObject dynamicObject : queryObjs) {
                int uploadSed = dynamicObject.getInt("eafc_file_upload_seq");
                if (uploadSed > maxUploadIndex) {
                    maxUploadIndex = uploadSed;
                }
            }
            return maxUploadIndex + 1;
        }
        return 0;
    }

    /**
     * @description 记账册按名称构建目录结构
     */
    public void buildVoucherNameCatalog(TreeNode rootNode, DynamicObject collectInfo) {
        // The collect record's own key is both the node id and the eafc_archive_entryid that its
        // file rows are stored under, and it is cast to Long below.
        Object collectInfoId = collectInfo.getPkValue();
        TreeNode firstNode = new TreeNode(rootNode.getId(), String.valueOf(collectInfoId), ResManager.loadKDString("记账凭证", "FileTreeService_1", "eafc-collect",
                new Object[0]), true);
        firstNode.setData(collectInfoId);
        firstNode.setType("voucher_album");
        firstNode.setIsOpened(true);
        firstNode.setId(String.valueOf(collectInfoId));
        rootNode.addChild(firstNode);
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        // 构建记账册封面 -- 文件
        buildVoucherChildNode((Long) collectInfoId, null, firstNode, collectDimension);
    }

    /**
     * @description 记账册模式构建目录结构
     */
    public void buildVoucherCatalog(DynamicObjectCollection voucherInfos, String collectDimension, TreeNode rootNode) {
        // One album node per entry. Its id and data are the entry key, so file rows are looked up
        // by that key.
        for (int i = 0; i < voucherInfos.size(); i++) {
            DynamicObject voucherInfo = voucherInfos.get(i);
            Long voucherAlbumId = (Long) voucherInfo.getPkValue();
            // 构建记账册封面信息
            Date year = voucherInfo.getDate("eafc_account_year");
            String yearStr = DateUtils.format(year, "yyyy");
            int month = voucherInfo.getInt("eafc_account_month");
            String monthStr = String.valueOf(month);
            // Pads single-digit months, so month 7 becomes "07".
            if (month < 10) {
                monthStr = "0".concat(monthStr);
            }
            String voucherWord = voucherInfo.getString("eafc_voucher_word");
            String voucherStartStr = voucherInfo.getString("eafc_voucher_no_start");
            String voucherEndStr = voucherInfo.getString("eafc_voucher_no_end");
            // Label format is yyyy-MM_word_start. With dimension "1" it becomes
            // yyyy-MM_word_start-end, for example start "1" and end "50" give ..._1-50.
            String voucherAlbumNodeName = yearStr.concat("-").concat(monthStr).concat("_").concat(voucherWord).concat("_").concat(voucherStartStr);
            if ("1".equals(collectDimension)) {
                voucherAlbumNodeName = voucherAlbumNodeName.concat("-").concat(voucherEndStr);
            }
            //构建一级记账册目录
            TreeNode voucherAlbumNode = new TreeNode(rootNode.getId(), String.valueOf(voucherAlbumId), voucherAlbumNodeName, true);
            voucherAlbumNode.setData(voucherAlbumId);
            voucherAlbumNode.setType("voucher_album");
            voucherAlbumNode.setIsOpened(true);
            voucherAlbumNode.setId(String.valueOf(voucherAlbumId));
            rootNode.addChild(voucherAlbumNode);
            // 构建记账册封面 -- 文件
            String coverId = voucherAlbumId + "-0";
            String coverTextName = ResManager.loadKDString("封面", "FileTreeService_2", "eafc-collect",
                    new Object[0]);
            // Dimension "2" renames the folders to main file and attachments; only the labels
            // change, not the structure.
            if ("2".equals(collectDimension)) {
                coverTextName = ResManager.loadKDString("主文件", "FileTreeService_3", "eafc-collect",
                        new Object[0]);
            }
            TreeNode coverNode = new TreeNode(String.valueOf(voucherAlbumId), coverId, coverTextName, false);
            voucherAlbumNode.addChild(coverNode);
            coverNode.setCheckable(false);
            coverNode.setType("cover_catalog");
            coverNode.setIsOpened(true);
            String fileId = voucherAlbumId + "-1";
            String fileTextName = ResManager.loadKDString("文件", "FileTreeService_4", "eafc-collect",
                    new Object[0]);
            if ("2".equals(collectDimension)) {
                fileTextName = ResManager.loadKDString("附件", "FileTreeService_5", "eafc-collect",
                        new Object[0]);
            }
            TreeNode fileNode = new TreeNode(String.valueOf(voucherAlbumId), fileId, fileTextName, false);
            fileNode.setCheckable(false);
            fileNode.setType("file_catalog");
            fileNode.setIsOpened(true);
            voucherAlbumNode.addChild(fileNode);
            // Must run before setVoucherName, which decides the pending mark from the children
            // filled in here.
            buildVoucherChildNode(voucherAlbumId, coverNode, fileNode, collectDimension);
            setVoucherName(voucherAlbumNode);
        }
    }

    /**
     * @description 单据类型构建目录结构
     */
    public void buildBillCatalog(DynamicObject collectInfo, String collectDimension, TreeNode rootNode, String archiveType, String searchType) {
        String arcorgName = collectInfo.getString("eafc_arcorg.name");
        // The entries of the collect record become the archive-number albums.
        DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // For dimension "2" an extra entry keyed by the collect record itself is appended, so
        // files stored under that key get an album. This changes the in-memory collection of the
        // caller's object.
        if ("2".equals(collectDimension)) {
            DynamicObject newVoucherObj = voucherInfos.addNew();
            newVoucherObj.set("id", collectInfo.getPkValue());
        }
        for (int i = 0; i < voucherInfos.size(); i++) {
            DynamicObject voucherInfo = voucherInfos.get(i);
            Long albumId = (Long) voucherInfo.getPkValue();
            // 构建档号节点
            TreeNode albumNode = new TreeNode(rootNode.getId(), String.valueOf(albumId), arcorgName, true);
            albumNode.setData(albumId);
            albumNode.setType("voucher_album");
            albumNode.setIsOpened(true);
            albumNode.setId(String.valueOf(albumId));
            rootNode.addChild(albumNode);
            BusinessTypeConfig businessConfig = new BusinessTypeConfig();
            // Loaded again for each entry. Types listed there and "DY" use the bill sub-layout,
            // and all other types get one flat typed folder.
            List<String> busNumList = businessConfig.getCustomBusNumList();
            if ("DY".equals(archiveType) || busNumList.contains(archiveType)) {
                // 单据及自定义业务类型按单据构建子目录
                buildBillChildNode(albumId, albumNode);
            } else {
                buildInvoiceChildNode(albumId, albumNode, archiveType, searchType);
            }
            // 无文件时名称前加待上传提示
            setVoucherName(albumNode);
        }
    }

    /**
     * @param voucherAlbumNode 记账册节点
     * @description 获取记账凭证的主文件节点
     */
    public TreeNode getFileNodeVoucherAlbumNode(TreeNode voucherAlbumNode) {
        // Returns the first direct child typed file_catalog, which exists only on albums built by
        // buildVoucherCatalog. Otherwise it returns null, including for a null node or a node
        // without children.
        if (voucherAlbumNode == null) {
            return null;
        }
        List<TreeNode> childrenNodes = voucherAlbumNode.getChildren();
        if (childrenNodes == null || childrenNodes.isEmpty()) {
            return null;
        }
        for (TreeNode childNode : childrenNodes) {
            if (childNode == null) {
                continue;
            }
            String childType = childNode.getType();
            if (!StringUtils.isEmpty(childType)) {
                if ("file_catalog".equals(childType)) {
                    return childNode;
                }
            }
        }
        return null;
    }

    /**
     * @description 单据、凭证选择类型构建目录结构
     */
    private void buildInvoiceChildNode(Long albumId, TreeNode albumNode, String archiveType, String searchType) {
        // 根据父节点Id，查询其所有子节点
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", albumId);
        // All rows of the album. When there are none, no folder is added, so the album stays
        // childless and is marked pending.
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY,
                "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            return;
        }
        // Returns null only for a null album id, in which case nothing is added.
        TreeNode catalogNode = generateOtherCatalogNode(albumId, archiveType);
        if (catalogNode == null) {
            return;
        }
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            // 根据类型筛选，去除无文件的
            if (shouldSkipFile(treeFile, searchType)) {
                continue;
            }
            TreeNode fileNode = buildNewNode(treeFile, catalogNode.getId());
            catalogNode.addChild(fileNode);
        }
        orderNode(catalogNode.getChildren());
        // The folder is added even when the filter skipped every row, so the album then has one
        // empty folder.
        albumNode.addChild(catalogNode);
    }

    /**
     * @description 是否跳过筛选无文件的数据
     */
    private boolean shouldSkipFile(DynamicObject fileData, String searchType) {
        // Any other search type, including null, keeps every row.
        if ("2".equals(searchType)) {
            String fileStatus = fileData.getString("eafc_file_status");
            return StringUtils.isEmpty(fileStatus) || "0".equals(fileStatus);
        }
        return false;
    }

    /**
     * Builds the single folder for a non-bill album with id albumId-0 and index 0. Its label is
     * the invoice text for "FP" and otherwise the name mapped to archiveType by the constant name
     * map, which may be null if the type is not mapped.
     */
    private TreeNode generateOtherCatalogNode(Long albumId, String archiveType) {
        if (albumId == null) {
            return null;
        }
        String catalogId = albumId.toString().concat("-0");
        TreeNode catalogNode = null;
        if ("FP".equals(archiveType)) {
            catalogNode = new TreeNode(albumId.toString(), catalogId, ResManager.loadKDString("发票", "FileTreeService_6", "eafc-collect",
                    new Object[0]), false);
            catalogNode.setType("invoice_catalog");
        } else {
            Map<String, String> nameMap = EafcCollectConstant.getNameMap();
            catalogNode = new TreeNode(albumId.toString(), catalogId, nameMap.get(archiveType), false);
            catalogNode.setType("slip_catalog");
        }
        // Both branches have already assigned a node, so this check never returns here.
        if (catalogNode == null) {
            return null;
        }
        catalogNode.setIsOpened(true);
        // The index entry is what orderNode sorts by, and it is needed if this folder is ever in a
        // sorted list.
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("pkValue", catalogId);
        dataMap.put("index", 0);
        catalogNode.setData(dataMap);
        return catalogNode;
    }

    /**
     * @description 单据类型构建目录结构
     */
    private void buildBillChildNode(Long albumId, TreeNode albumNode) {
        // 根据父节点Id，查询其所有子节点
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", albumId);
        // Rows come in two kinds: types "5" and "7" are bills under the album, and all other rows
        // are files keyed by their stored parent id. They are split in one pass and joined
        // afterwards, so the row order from the query does not matter.
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY,
                "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            return;
        }
        // key是父节点id, value是父节点对应的子节点集合
        Map<String, List<TreeNode>> fileNodeMap = new HashMap<>(8);
        List<TreeNode> billNodeList = new ArrayList<>(8);
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            if ("5".equals(archiveType) || "7".equals(archiveType)) {
                // 单据类型
                TreeNode billNode = buildNewNode(treeFile, albumId.toString());
                // The three folders below get ids billId-0, billId-1 and billId-2 and indexes 0, 1
                // and 2, so sorting keeps cover, invoice and attachment in that order.
                String billNodeId =  billNode.getId();
                // 封面子目录节点
                String coverId = billNodeId.concat("-0");
                TreeNode coverCatalogNode = new TreeNode(billNodeId, coverId, ResManager.loadKDString("封面", "FileTreeService_2", "eafc-collect",
                        new Object[0]), false);
                coverCatalogNode.setType("cover_catalog");
                coverCatalogNode.setIsOpened(true);
                // 文件排序标识
                Map<String, Object> coverDataMap = new HashMap<>(2);
                coverDataMap.put("pkValue", coverId);
                coverDataMap.put("index", 0);
                coverCatalogNode.setData(coverDataMap);
                billNode.addChild(coverCatalogNode);
                // 发票子目录节点
                String invoiceId = billNodeId.concat("-1");
                TreeNode invoiceCatalogNode = new TreeNode(billNodeId, invoiceId, ResManager.loadKDString("发票", "FileTreeService_6", "eafc-collect",
                        new Object[0]), false);
                invoiceCatalogNode.setType("invoice_catalog");
                invoiceCatalogNode.setIsOpened(true);
                Map<String, Object> invoiceDataMap = new HashMap<>(2);
                invoiceDataMap.put("pkValue", invoiceId);
                invoiceDataMap.put("index", 1);
                invoiceCatalogNode.setData(invoiceDataMap);
                billNode.addChild(invoiceCatalogNode);
                // 附件子目录节点
                String attachId = billNodeId.concat("-2");
                TreeNode attachCatalogNode = new TreeNode(billNodeId, attachId, ResManager.loadKDString("附件", "FileTreeService_5", "eafc-collect",
                        new Object[0]), false);
                attachCatalogNode.setType("attach_catalog");
                attachCatalogNode.setIsOpened(true);
                Map<String, Object> attachDataMap = new HashMap<>(2);
                attachDataMap.put("pkValue", attachId);
                attachDataMap.put("index", 2);
                attachCatalogNode.setData(attachDataMap);
                billNode.addChild(attachCatalogNode);
                billNodeList.add(billNode);
            } else {
                // A file without a stored parent goes under a null key and never matches a bill
                // id, so it is not shown.
                String parentId = treeFile.getString("eafc_parentid");
                TreeNode fileNode = buildNewNode(treeFile, parentId);
                List<TreeNode> fileNodes = fileNodeMap.get(parentId);
                // Creates the group on first use; put is repeated each time, which is harmless
                // since it stores the same list.
                if (fileNodes == null || fileNodes.isEmpty()) {
                    fileNodes = new ArrayList<>(8);
                }
                fileNodes.add(fileNode);
                fileNodeMap.put(parentId, fileNodes);
            }
        }
        // Files without any bill row are not shown, and the album is left childless.
        if (billNodeList.isEmpty()) {
            return;
        }
        // 把对应的文件加入根据父节点id存入的fileNodeList中移动到对应的子目录节点下面
        for (TreeNode billNode : billNodeList) {
            if (billNode == null) {
                continue;
            }
            String billNodeId = billNode.getId();
            // Taken by position before any folder is deleted, which relies on the add order above.
            TreeNode coverCatalog = billNode.getChildren().get(0);
            TreeNode invoiceCatalog = billNode.getChildren().get(1);
            TreeNode attachCatalog = billNode.getChildren().get(2);
            // Only files whose parent id equals this bill's id are attached. A bill with none
            // keeps all three empty folders because of the continue.
            List<TreeNode> fileNodes = fileNodeMap.get(billNodeId);
            if (fileNodes == null || fileNodes.isEmpty()) {
                continue;
            }
            // Files typed voucher or bill are not placed in any folder and are dropped.
            for (TreeNode fileNode : fileNodes) {
                String nodeType = fileNode.getType();
                if ("cover".equals(nodeType)) {
                    fileNode.setParentid(coverCatalog.getId());
                    coverCatalog.addChild(fileNode);
                } else if ("invoice".equals(nodeType)) {
                    fileNode.setParentid(invoiceCatalog.getId());
                    invoiceCatalog.addChild(fileNode);
                } else if ("attach".equals(nodeType)) {
                    fileNode.setParentid(attachCatalog.getId());
                    attachCatalog.addChild(fileNode);
                }
            }
            // 移除空目录
            if (coverCatalog.getChildren() == null || coverCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(coverCatalog.getId());
            }
            if (invoiceCatalog.getChildren() == null || invoiceCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(invoiceCatalog.getId());
            }
            if (attachCatalog.getChildren() == null || attachCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(attachCatalog.getId());
            }
        }
        // 排序
        orderNode(billNodeList);
        // 加入到档号节点
        albumNode.addChildren(billNodeList);
    }

    /**
     * @param voucherAlbumId 记账册id
     * @description 根据记账册id，查询该记账册下的所有档案信息
     */
    private void buildVoucherChildNode(Long voucherAlbumId, TreeNode coverNode, TreeNode fileNode, String collectDimension) {
        // 根据父节点Id，查询其所有子节点
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", voucherAlbumId);
        // Rows are attached in two passes. Types "1" and "2" and unparented type "3" rows are
        // attached directly; parented type "3" rows are placed afterwards, once the voucher nodes
        // they belong to exist. Rows of other types are ignored.
        DynamicObjectCollection voucherNodes = QueryServiceHelper.query(TREE_ENTITY,
                "", voucherFilter.toArray());
        // Without rows the method returns before relabelling, so the folders keep their labels
        // without counts.
        if (voucherNodes == null || voucherNodes.isEmpty()) {
            return;
        }
        List<TreeNode> voucherChildList = new ArrayList<>(8);
        for (DynamicObject nodeInfo : voucherNodes) {
            if (nodeInfo == null) {
                continue;
            }
            String nodeType = nodeInfo.getString("eafc_archive_type");
            if ("1".equals(nodeType)) {
                // In the single-folder layout no cover folder exists, so cover rows share the file
                // folder.
                TreeNode coverTarget = coverNode != null ? coverNode : fileNode;
                coverTarget.addChild(buildNewNode(nodeInfo, coverTarget.getId()));
            } else if ("2".equals(nodeType)) {
                fileNode.addChild(buildNewNode(nodeInfo, fileNode.getId()));
            } else if ("3".equals(nodeType)) {
                String parentId = nodeInfo.getString("eafc_parentid");
                if (StringUtils.isEmpty(parentId)) {
                    fileNode.addChild(buildNewNode(nodeInfo, fileNode.getId()));
                } else {
                    voucherChildList.add(buildNewNode(nodeInfo, parentId));
                }
            }
        }
        for (TreeNode voucherChild : voucherChildList) {
            if (voucherChild == null) {
                continue;
            }
            // Looks only inside the file folder's subtree. Parents are searched in list order, so
            // a type "3" row whose parent is another deferred row placed later falls back to the
            // folder.
            TreeNode voucherNode = fileNode.getTreeNode(voucherChild.getParentid(), MAX_LEVEL);
            if (voucherNode == null) {
                // 当前树中找不到父节点时，挂到文件目录下
                voucherChild.setParentid(fileNode.getId());
                fileNode.addChild(voucherChild);
            } else {
                voucherNode.addChild(voucherChild);
            }
        }
        if (coverNode != null) {
            setNewNodeName(coverNode, collectDimension);
        }
        // Only the file folder's children are sorted. Cover rows keep query order unless the cover
        // and file folders are the same node.
        if (fileNode != null) {
            setNewNodeName(fileNode, collectDimension);
            orderNode(fileNode.getChildren());
        }
    }

    /**
     * @param node 封面-文件节点
     * @description 设置新的名称
     */
    public void setNewNodeName(TreeNode node, String collectDimension) {
        // 原来名称
        String oldText = node.getText();
        String newText = oldText;
        // 找到 ( 的下标
        int numIndex = oldText.indexOf("(");
        if (numIndex >= 0) {
            newText = oldText.substring(0, numIndex);
        }
        int childrenSize = 0;
        String nodeType = node.getType();
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            // For the file folder, vouchers are counted separately, and both the attachments
            // nested under vouchers and the direct non-voucher children are counted as
            // attachments. For example, two vouchers, one holding three attachments, plus one
            // loose file give "(凭证2份，附件4份)".
            if ("file_catalog".equals(nodeType)) {
                List<TreeNode> childrenNode = node.getChildren();
                int voucherSize = 0;
                int attachSize = 0;
                for (TreeNode childNode : childrenNode) {
                    if (childNode == null) {
                        continue;
                    }
                    if ("voucher".equals(childNode.getType())) {
                        voucherSize++;
                        if (childNode.getChildren() != null && !childNode.getChildren().isEmpty()) {
                            attachSize += childNode.getChildren().size();
                        }
                    } else {
                        attachSize++;
                    }
                }
                // Dimension "2" shows only the attachment total, for example "附件(4份)" for the same
                // children.
                if ("2".equals(collectDimension)) {
                    newText = newText.concat("(".concat(String.valueOf(attachSize))).concat(ResManager.loadKDString("份)", "FileTreeService_7", "eafc-collect",
                            new Object[0]));
                } else {
                    newText = newText.concat(ResManager.loadKDString("(凭证", "FileTreeService_8", "eafc-collect",
                            new Object[0])).concat(String.valueOf(voucherSize)).concat(ResManager.loadKDString("份，附件", "FileTreeService_9", "eafc-collect",
                            new Object[0])).concat(String.valueOf(attachSize)).concat(ResManager.loadKDString("份)", "FileTreeService_7", "eafc-collect",
                            new Object[0]));
                }
            } else {
                // Other folders count only their direct children, for example a cover folder with
                // one file becomes "封面(1份)".
                childrenSize = node.getChildren().size();
                newText = newText.concat("(").concat(String.valueOf(childrenSize)).concat(ResManager.loadKDString("份)", "FileTreeService_7", "eafc-collect",
                        new Object[0]));
            }
        }
        // With no children the label is set to the text without a count.
        node.setText(newText);
    }

    /**
     * Sorts the list in place by the "index" value in each node's data map, ascending. Children
     * are sorted first by recursion, so the whole subtree is ordered. A node whose data is not a
     * map or has no "index" fails the cast or throws on null.
     */
    private void orderNode(List<TreeNode> nodeList) {
        if (nodeList == null || nodeList.isEmpty()) {
            return;
        }
        for (TreeNode node : nodeList) {
            if (node == null) {
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if (children == null || children.isEmpty()) {
                continue;
            }
            orderNode(children);
        }
        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                Object data1 = o1.getData();
                Object data2 = o2.getData();
                Map<String, Object> dataMap1 = (Map<String, Object>) data1;
                Map<String, Object> dataMap2 = (Map<String, Object>) data2;
                int index1 = Integer.valueOf(dataMap1.get("index").toString());
                int index2 = Integer.valueOf(dataMap2.get("index").toString());
                // Subtraction gives the sign of the comparison. Equal indexes keep their relative
                // order because Collections.sort is stable.
                return index1 - index2;
            }
        });
    }

    /**
     * @param showUrlStr         显示图片的地址
     * @param originalUrlStr     真实图片的地址
     * @param archiveInfo        档案信息表的对象,用于传一些值
     * @param fileResource       文件来源
     * @param pkValue            某个文件主键Id
     * @param voucherAlbumNodeId 记账册的节点id
     * @param archiveType        档案类型
     * @param parentId           父节点id
     * @return DynamicObject
     * @description 构建树节点的Dto对象
     */
    public DynamicObject buildNewTreeObj(String showUrlStr, String originalUrlStr, DynamicObject
            archiveInfo, String fileResource, Object pkValue, Object voucherAlbumNodeId, String archiveType,
                                         String parentId, Integer uploadIndex, String longNumber) {
        String archiveId = String.valueOf(archiveInfo.getPkValue());
        String archiveBatchNo = archiveInfo.getString("eafc_batch_no");
        // The file name is the part after the last "/", for example "a/b/report.pdf" gives
        // "report.pdf" and the suffix "pdf".
        String name = showUrlStr.substring(showUrlStr.lastIndexOf("/") + 1);
        String fileSuffix = "";
        // A name without a dot is resolved through FileUtils.getRealPath, and both the name and
        // the suffix come from the result. If that has no dot either, the suffix stays empty.
        if (!name.contains(".")) {
            String realPath = FileUtils.getRealPath(name);
            logger.info("文件的真实地址为：" + realPath);
            if (StringUtils.isNotEmpty(realPath)) {
                if (realPath.contains(".")) {
                    fileSuffix = realPath.substring(realPath.lastIndexOf(".") + 1);
                    name = realPath.substring(realPath.lastIndexOf("/") + 1);
                }
            }
        } else {
            fileSuffix = name.substring(name.lastIndexOf(".") + 1);
        }
        // The suffix is limited to ten characters and is taken before the name is shortened, so it
        // comes from the full name.
        if (fileSuffix.length() > 10) {
            fileSuffix = fileSuffix.substring(0, 10);
        }
        DynamicObject fileTreeObj = BusinessDataServiceHelper.newDynamicObject(TREE_ENTITY);
        logger.info("档案采集文件保存地址：{}", showUrlStr);
        fileTreeObj.set("eafc_file_url", showUrlStr);
        fileTreeObj.set("eafc_original_file_url", originalUrlStr);
        // 名称最多保留后47个字符
        int nameLen = name.length();
        // Keeping the end of the name keeps the extension. For example, a 60-character name loses
        // its first 13 characters.
        if (nameLen > 47) {
            name = name.substring(nameLen - 47);
        }
        // An empty name, for example from a URL ending in "/", is replaced by a random UUID, so
        // the stored name is never blank.
        if (StringUtils.isEmpty(name)) {
            name =  UUID.randomUUID().toString();
        }
        InputStream fileInputStream = null;
        try {
            String fileHash = "";
            int fileSize = 0;
            // Without an original URL the size is 0 and the hash is empty. Otherwise the stream is
            // opened twice, once to count bytes and once for the SHA-256 hash, because the first
            // read uses up the stream.
            if (StringUtils.isNotEmpty(originalUrlStr)) {
                fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(originalUrlStr);
                byte[] fileByte = FileUtils.getByte(fileInputStream);
                fileSize = fileByte.length;
                IOUtils.closeQuietly(fileInputStream);
                fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(originalUrlStr);
                fileHash = FileUtils.getSha256(fileInputStream);
            }
            fileTreeObj.set("eafc_file_size", fileSize);
            fileTreeObj.set("eafc_file_hash", fileHash);
            fileTreeObj.set("eafc_file_name", name);
            fileTreeObj.set("eafc_file_suffix", fileSuffix);
            fileTreeObj.set("eafc_createdate", new Date());
            fileTreeObj.set("eafc_modifydate", new Date());
            if (StringUtils.isNotEmpty(parentId)) {
                fileTreeObj.set("eafc_parentid", parentId);
            }
            fileTreeObj.set("eafc_archive_type", archiveType);
            fileTreeObj.set("eafc_org", RequestContext.get().getOrgId());
            fileTreeObj.set("eafc_collect_type", fileResource);
            // 档案信息表的id
            fileTreeObj.set("eafc_archiveid", archiveId);
            // 档案批次号
            fileTreeObj.set("eafc_archive_batch_no", archiveBatchNo);
            // 记账册的采集信息表分录
            fileTreeObj.set("eafc_archive_entryid", Long.valueOf(voucherAlbumNodeId.toString()));
            fileTreeObj.set("eafc_node_name", name);
            if (StringUtils.isNotEmpty(longNumber)) {
                fileTreeObj.set("eafc_long_number", longNumber);
            }
            if (uploadIndex != null) {
                fileTreeObj.set("eafc_file_upload_seq", uploadIndex);
            }
            // Only bill rows of type "5" are stored as non-leaf. Type "7" bills are still non-leaf
            // in buildNewNode, which decides by type and not by this field.
            if ("5".equals(archiveType)) {
                fileTreeObj.set("eafc_is_leaf", "0");
            } else {
                fileTreeObj.set("eafc_is_leaf", "1");
            }
            // The caller supplies the primary key, so the same id can be referenced before the
            // object is saved.
            fileTreeObj.set("id", pkValue);
        } finally {
            // Closes the second stream, or the first one if the first read failed.
            IOUtils.closeQuietly(fileInputStream);
        }
        return fileTreeObj;
    }

    /**
     * @description 构建新的树节点dto对象
     */
    public TreeNode buildNewNode(DynamicObject nodeInfo, String parentid) {
        // Turns one stored row into a display node. Its data map holds the row id as pkValue and
        // the upload sequence as index, which is what orderNode sorts on.
        TreeNode treeNode = new TreeNode();
        treeNode.setId(nodeInfo.getString("id"));
        treeNode.setText(nodeInfo.getString("eafc_node_name"));
        treeNode.setIsOpened(true);
        // With an empty parent id the node's parent id is left unset.
        if (StringUtils.isNotEmpty(parentid)) {
            treeNode.setParentid(parentid);
        }
        // Any status other than empty or "0" counts as abnormal: the localized prefix is added and
        // the text is shown in red. recoverNormalNodeColor undoes this.
        if (!StringUtils.isEmpty(nodeInfo.getString("eafc_file_status")) && !"0".equals(nodeInfo.getString("eafc_file_status"))) {
            // 文件异常，加前缀并标红显示
            treeNode.setText(ResManager.loadKDString("【异常】", "FileTreeService_10", "eafc-collect",
                    new Object[0]).concat(nodeInfo.getString("eafc_node_name")));

            treeNode.setColor("#fb2323");
        }
        treeNode.setExpend(true);
        treeNode.setLeaf(true);
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("pkValue", nodeInfo.getLong("id"));
        dataMap.put("index", nodeInfo.getInt("eafc_file_upload_seq"));
        treeNode.setData(dataMap);
        String archiveType = nodeInfo.getString("eafc_archive_type");
        // Type codes map to node types: "1" cover, "2" voucher, "4" invoice, "5" and "7" bill, and
        // anything else attach. Only voucher and bill nodes can hold children.
        if ("1".equals(archiveType)) {
            treeNode.setType("cover");
        } else if ("2".equals(archiveType)) {
            treeNode.setType("voucher");
            treeNode.setLeaf(false);
        } else if ("4".equals(archiveType)) {
            treeNode.setType("invoice");
        } else if ("5".equals(archiveType)) {
            treeNode.setType("bill");
            treeNode.setLeaf(false);
        } else if ("7".equals(archiveType)) {
            treeNode.setType("bill");
            treeNode.setLeaf(false);
        } else {
            treeNode.setType("attach");
        }
        treeNode.setLongNumber(nodeInfo.getString("eafc_long_number"));
        return treeNode;
    }

    /**
     * Builds a new tree row from the listed fields of an old one. The id, file size, hash,
     * original file URL and file status are not carried over.
     */
    public DynamicObject copyTreeNodeObj(DynamicObject oldDynamicObj) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(TREE_ENTITY);
        newObj.set("eafc_parentid", oldDynamicObj.get("eafc_parentid"));
        newObj.set("eafc_is_leaf", oldDynamicObj.get("eafc_is_leaf"));
        newObj.set("eafc_node_level", oldDynamicObj.get("eafc_node_level"));
        newObj.set("eafc_parentid", oldDynamicObj.get("eafc_parentid"));
        newObj.set("eafc_node_name", oldDynamicObj.get("eafc_node_name"));
        newObj.set("eafc_node_no", oldDynamicObj.get("eafc_node_no"));
        newObj.set("eafc_label_param", oldDynamicObj.get("eafc_label_param"));
        newObj.set("eafc_long_number", oldDynamicObj.get("eafc_long_number"));
        newObj.set("eafc_file_url", oldDynamicObj.get("eafc_file_url"));
        newObj.set("eafc_file_name", oldDynamicObj.get("eafc_file_name"));
        newObj.set("eafc_file_suffix", oldDynamicObj.get("eafc_file_suffix"));
        newObj.set("eafc_archive_type", oldDynamicObj.get("eafc_archive_type"));
        newObj.set("eafc_bill_poster", oldDynamicObj.get("eafc_bill_poster"));
        newObj.set("eafc_bill_bookkeeper", oldDynamicObj.get("eafc_bill_bookkeeper"));
        newObj.set("eafc_bill_auditor", oldDynamicObj.get("eafc_bill_auditor"));
        newObj.set("eafc_bill_reviewer", oldDynamicObj.get("eafc_bill_reviewer"));
        newObj.set("eafc_bill_creater", oldDynamicObj.get("eafc_bill_creater"));
        newObj.set("eafc_createdate", oldDynamicObj.get("eafc_createdate"));
        newObj.set("eafc_creater", oldDynamicObj.get("eafc_creater"));
        newObj.set("eafc_org", oldDynamicObj.get("eafc_org"));
        newObj.set("eafc_modifydate", oldDynamicObj.get("eafc_modifydate"));
        newObj.set("eafc_collect_type", oldDynamicObj.get("eafc_collect_type"));
        newObj.set("eafc_file_seq", oldDynamicObj.get("eafc_file_seq"));
        newObj.set("eafc_file_upload_seq", oldDynamicObj.get("eafc_file_upload_seq"));
        newObj.set("eafc_archiveid", oldDynamicObj.get("eafc_archiveid"));
        newObj.set("eafc_archive_batch_no", oldDynamicObj.get("eafc_archive_batch_no"));
        newObj.set("eafc_archive_entryid", oldDynamicObj.get("eafc_archive_entryid"));
        return newObj;
    }

    /**
     * The parent id is kept when the new one is empty. The long number and the upload sequence are
     * always overwritten, even with null.
     */
    public void updateFileTreeObj(DynamicObject fileTreeObj, String nodeName, String parentId, String longNumber, int uploadIndex) {
        fileTreeObj.set("eafc_node_name", nodeName);
        if (StringUtils.isNotEmpty(parentId)) {
            fileTreeObj.set("eafc_parentid", parentId);
        }
        fileTreeObj.set("eafc_long_number", longNumber);
        fileTreeObj.set("eafc_file_upload_seq", uploadIndex);
    }

    /**
     * @description 判断树中文件是否存在并未被删除
     */
    public boolean checkTreeFile(String[] fileDetailIdArray, String fileType) {
        // Returns false for empty input, for any blank or "null" id, or when no record is found.
        // Ids must be numeric, or parseLong throws.
        if (fileDetailIdArray == null || fileDetailIdArray.length == 0) {
            return false;
        }
        List<Long> detailFileId = new ArrayList<>(fileDetailIdArray.length);
        for (String fileId : fileDetailIdArray) {
            if (StringUtils.isEmpty(fileId) || "null".equals(fileId)) {
                return false;
            }
            detailFileId.add(Long.parseLong(fileId));
        }
        QFilter filter = new QFilter("id", "in", detailFileId);
        DynamicObjectCollection fileDetailObjs;
        // "FP" checks invoice records; every other type checks bank receipt records.
        if ("FP".equals(fileType)) {
            fileDetailObjs = QueryServiceHelper.query("eafc_invoice", "eafc_delete", filter.toArray());
        } else {
            fileDetailObjs = QueryServiceHelper.query("eafc_bank_receipt", "eafc_delete", filter.toArray());
        }
        if (fileDetailObjs == null || fileDetailObjs.isEmpty()) {
            return false;
        }
        // True only when no returned record has eafc_delete equal to "0". Ids with no record do
        // not affect the result.
        boolean allAvailable = true;
        for (DynamicObject fileDetailObj : fileDetailObjs) {
            if (fileDetailObj == null) {
                continue;
            }
            if ("0".equals(fileDetailObj.getString("eafc_delete"))) {
                allAvailable = false;
                break;
            }
        }
        return allAvailable;
    }

    /**
     * @description 克隆树节点数据
     */
    public TreeNode copyNewNode(TreeNode oldNode, String parentId, boolean isLeaf, boolean isParent, String newText) {
        // The copy gets a new global id, which also becomes its pkValue as a string, while nodes
        // from buildNewNode hold a Long there. Children, color and long number are not copied.
        String newId = String.valueOf(DBServiceHelper.genGlobalLongId());
        String text = oldNode.getText();
        if (!StringUtils.isEmpty(newText)) {
            text = newText;
        }
        // A shallow copy of the old data map, so the index and other entries are shared and the
        // old node's map is left unchanged. The old data must be a non-null map.
        Map<String, Object> data = new HashMap<>((Map<String, Object>) oldNode.getData());
        data.put("pkValue", newId);
        TreeNode newNode = new TreeNode(parentId, newId, text, isParent);
        newNode.setLeaf(isLeaf);
        newNode.setData(data);
        newNode.setType(oldNode.getType());
        return newNode;
    }

    /**
     * Undoes the abnormal marking of buildNewNode: when the text starts with the localized prefix,
     * its first four characters are removed, and the color is reset to empty.
     */
    public void recoverNormalNodeColor(TreeNode node) {
        String oldText = node.getText();
        if (oldText.startsWith(ResManager.loadKDString("【异常】", "FileTreeService_10", "eafc-collect",
                new Object[0]))) {
            node.setText(oldText.substring(4));
        }
        node.setColor("");
    }
}
