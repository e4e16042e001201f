// Stand-in for the host platform's OrgUnitServiceHelper: org views from bos_org_structure rows of the stand-in store.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class OrgUnitServiceHelper {

    /** The root of the org view: its structure row without a parent; null when the view has no rows. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        QFilter filter = new QFilter("view", "=", param.getOrgViewNumber()).and("parent", "=", 0L);
        for (DynamicObject row : EntityStore.find("bos_org_structure", filter.toArray())) {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(row.getLong("org")));
            return node;
        }
        return null;
    }
}
