// Stand-in of the host platform's tree view control: keeps the node tree the plug-in last sent, the
// focused node (set by the user, see standin.Host.treeNodeClick) and the node click listeners.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private TreeNode root;
    private boolean rootVisible = true;
    private boolean droppable;
    private final java.util.List<kd.bos.form.control.events.TreeNodeClickListener> treeNodeClickListeners = new java.util.ArrayList<>();

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The node the user focuses. */
    public void focusNode(TreeNode node) {
        // Only records the node's id here; the platform's view also sends the focus to the client.
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    /** The plug-in sends a node (with its children) to the client. */
    public void updateNode(TreeNode node) {
        // Any node replaces the whole tree here, even one deep inside it; the platform refreshes
        // just that node on the client.
        root = node;
    }

    /** The tree the view shows. */
    public TreeNode getRoot() {
        return root;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    public boolean isDroppable() {
        return droppable;
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
