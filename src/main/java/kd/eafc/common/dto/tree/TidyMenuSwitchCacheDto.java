package kd.eafc.common.dto.tree;

/**
 * State kept when the selected menu of a tree-tab form changes.
 */
public class TidyMenuSwitchCacheDto {
}
