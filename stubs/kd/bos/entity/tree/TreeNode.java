// Stand-in for the host platform's TreeNode: a node of a tree, known by its id.
package kd.bos.entity.tree;

public class TreeNode {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
