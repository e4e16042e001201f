/*
 * Lists the loan contract bills of the chosen settlement centers, ordered by contract bill number,
 * for the loan contract report.
 */
package kd.tmc.ifm.report.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 借款协议报表：所选结算中心（未选时为有权限的结算中心id集合）下的借款协议
 */
public class LoanContractDataListPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Object settleCenters = transQueryParam(queryParam).get("settlecenter");
        // The settlecenter parameter may be a single value or a collection, and wrapping a single
        // value lets one loop handle both cases.
        Collection<?> values = settleCenters instanceof Collection ? (Collection<?>) settleCenters
                : Collections.singletonList(settleCenters);
        List<Object> settleCenterIds = new ArrayList<>();
        for (Object value : values) {
            // Entries may be loaded records or raw ids, so records are reduced to their primary
            // key and the in filter receives only ids.
            settleCenterIds.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "ifm_loancontractbill",
                "id,contractbillno,settlecenter.name settlecentername", new QFilter("settlecenter", "in", settleCenterIds).toArray(),
                "contractbillno");
    }
}
