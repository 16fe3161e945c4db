/*
 * Immutable pair binding a TreeNode to a DynamicObject: both fields are final and set once in the
 * constructor, which accepts nulls without checking.
 */
package kd.eafc.collect.model.archive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * One collect row to save: the file tree built for it and the collect bill itself.
 */
public class ArchiveVoucherDTO {
    private final TreeNode treeNode;
    private final DynamicObject billObj;

    public ArchiveVoucherDTO(TreeNode treeNode, DynamicObject billObj) {
        this.treeNode = treeNode;
        this.billObj = billObj;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }
}
