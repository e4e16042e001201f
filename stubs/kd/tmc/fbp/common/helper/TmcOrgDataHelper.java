// Stand-in for the host's permission service as the shared treasury library asks it: the orgs a user is granted,
// from the perm_userorg rows in the data (a row without an app grants the org for every app).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org,app",
                new QFilter[]{new QFilter("user", "=", userId)}, null)) {
            String app = grant.getString("app");
            if ((StringUtils.isEmpty(app) || app.equals(appId)) && !orgIds.contains(grant.getLong("org"))) {
                orgIds.add(grant.getLong("org"));
            }
        }
        return orgIds;
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The current org when the user is granted it, else the first org granted, else null. */
    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        List<Long> orgIds = getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        Long orgId = orgIds.contains(getCurrentOrgId()) ? Long.valueOf(getCurrentOrgId())
                : orgIds.isEmpty() ? null : orgIds.get(0);
        return orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
