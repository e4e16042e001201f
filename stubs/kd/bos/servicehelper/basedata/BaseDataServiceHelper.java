// Stand-in for the host platform's BaseDataServiceHelper: exchange rates (bd_exrate) and an org's accounting
// settings (bd_orgsetting) from the stand-in store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class BaseDataServiceHelper {

    /** The rate of the table from one currency to another effective on the date (latest effectdate not after it). */
    public static BigDecimal getExchangeRate(Long tableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcur", "=", fromCurrencyId)
                .and("cur", "=", toCurrencyId).and("effectdate", "<=", date);
        DynamicObject best = null;
        for (DynamicObject rate : EntityStore.find("bd_exrate", filter.toArray())) {
            if (best == null || rate.getDate("effectdate").after(best.getDate("effectdate"))) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    /** "baseCurrencyID" and "exchangeRateTableID" of the org's settings row; empty when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        for (DynamicObject s : EntityStore.find("bd_orgsetting", new QFilter("org", "=", orgId).toArray())) {
            if (s.getDynamicObject("basecurrency") != null) {
                info.put("baseCurrencyID", s.getLong("basecurrency"));
            }
            if (s.getDynamicObject("exratetable") != null) {
                info.put("exchangeRateTableID", s.getLong("exratetable"));
            }
            break;
        }
        return info;
    }
}
