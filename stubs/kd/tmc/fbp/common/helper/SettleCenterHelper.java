// Stand-in for the shared treasury library's settlement center helper: the centers (bd_finorginfo) of given orgs.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SettleCenterHelper {

    public static Set<Long> getAuthorizedSettleCenterIds(List<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject center : BusinessDataServiceHelper.load("bd_finorginfo", "id",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            ids.add(center.getLong("id"));
        }
        return ids;
    }

    /** The centers whose org the current user is granted for the app, entity and permission item. */
    public static Set<Long> hasPermissionSettleCenter(String appId, String entity, String permItem) {
        return getAuthorizedSettleCenterIds(TmcOrgDataHelper.getAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(), appId, entity, permItem));
    }
}
