// Stand-in for the host platform's TreeView: a tree control; focus and node clicks are recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    /** Host records: the focused nodes, and the clicks as {parentId, nodeId}. */
    public final List<TreeNode> focused = new ArrayList<>();
    public final List<String[]> clicks = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        focused.add(node);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clicks.add(new String[] {parentId, nodeId});
    }

    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }
}
