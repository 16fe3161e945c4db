/*
 * Recursive helpers over a TreeNode tree: one collects the nodes at a given depth, the other
 * gathers numeric ids from file-type nodes across a whole subtree. Both treat a null root or a
 * null children list as empty.
 */
package kd.eafc.collect.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.eafc.common.util.StringUtil;

public class DataUtil {

	/**
	 * Depth counts from 1 at the root, so level 2 yields the children and level 3 the
	 * grandchildren, in child order. Zero or negative levels return an empty list.
	 */
	public static List<TreeNode> getNodesAtLevel(TreeNode root, int level) {
		List<TreeNode> nodes = new ArrayList<>();
		if (root == null) {
			return nodes;
		}
		if (level == 1) {
			nodes.add(root);
		} else if (level > 1) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				return nodes;
			}
			for (TreeNode child : children) {
				nodes.addAll(getNodesAtLevel(child, level - 1));
			}
		}
		return nodes;
	}

	/**
	 * Only nodes typed cover, attach or voucher whose id passes StringUtil.isLong contribute, and
	 * the set merges duplicate ids found in different branches.
	 */
	public static Set<Long> getNodeAllFileIds(TreeNode root) {
		Set<Long> ids = new HashSet<>();
		if (root == null) {
			return ids;
		}
		String type = root.getType();
		// 封面、附件或凭证
		if (("cover".equals(type) || "attach".equals(type) || "voucher".equals(type))
				&& StringUtil.isLong(root.getId())) {
			ids.add(Long.parseLong(root.getId()));
		}
		List<TreeNode> children = root.getChildren();
		if (children == null) {
			return ids;
		}
		for (TreeNode child : children) {
			ids.addAll(getNodeAllFileIds(child));
		}
		return ids;
	}
}
