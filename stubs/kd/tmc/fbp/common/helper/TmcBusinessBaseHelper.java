// Stand-in for the shared treasury library's base data helper: an org's currencies, rate table and period type,
// read from its settings row (bd_orgsetting) in the data.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {

    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject setting = getSystemStatusCtrol(orgId);
        return setting == null ? null : setting.getDynamicObject("basecurrency");
    }

    /** The cash management base currency, when the org sets one apart from its base currency. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        DynamicObject setting = getSystemStatusCtrol(orgId);
        return setting == null ? null : setting.getDynamicObject("casbasecurrency");
    }

    public static Long getExchageTableId(Long orgId) {
        DynamicObject setting = getSystemStatusCtrol(orgId);
        DynamicObject table = setting == null ? null : setting.getDynamicObject("exratetable");
        return table == null ? null : table.getLong("id");
    }

    /** The org's settings row; its "periodtype" is the period type the system was initialized with. */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_orgsetting", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
