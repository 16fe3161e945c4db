// Stand-in of the host platform's tree node click listener: hears the clicks on a tree view's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
