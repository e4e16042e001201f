/*
 * Looks up settlement centers that are registered in the settlement center settings. It returns
 * either every center whose organization the user may access, or the center registered for one
 * organization, and both paths read the settlecenter reference of the settings entity.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 结算中心帮助类：已在结算中心设置（ifm_settcentersetting）中登记的结算中心
 */
public class IfmSettleCenterHelper {

    /**
     * 用户有权限的已登记结算中心：登记的结算中心中，其所属组织在用户授权组织内的
     */
    public static List<Long> getAuthorizedRegisteredSettleCenterIds(long userId, String appId, String entityName, String permItem) {
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityName, permItem);
        List<Long> settleCenterIds = new ArrayList<>();
        for (DynamicObject setting : TmcDataServiceHelper.load("ifm_settcentersetting", "settlecenter",
                new QFilter[]{new QFilter("settlecenter.org", "in", orgIds)})) {
            Long settleCenterId = setting.getLong("settlecenter.id");
            // Several setting rows may name the same center, so the contains check keeps each id
            // once, in the order the load returns them.
            if (!settleCenterIds.contains(settleCenterId)) {
                settleCenterIds.add(settleCenterId);
            }
        }
        return settleCenterIds;
    }

    /**
     * 组织对应的结算中心（bd_finorginfo），无则返回null
     */
    public static DynamicObject getSettleFinByOrg(Long orgId) {
        DynamicObject[] settings = TmcDataServiceHelper.load("ifm_settcentersetting", "settlecenter",
                new QFilter("scorg", "=", orgId).toArray());
        // When several settings match the organization the first loaded one is used, and no match
        // gives null.
        return settings.length > 0 ? settings[0].getDynamicObject("settlecenter") : null;
    }
}
