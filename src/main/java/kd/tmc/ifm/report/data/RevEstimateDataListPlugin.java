/*
 * Builds the revenue estimate report. It loads deposit bills whose term overlaps the chosen
 * revenue window, estimates each bill's interest over that overlap with DepositHelper, and
 * collects the rows in an in-memory data set. It then converts the amounts into the statistics
 * currency by joining exchange rates, and sorts by the chosen statistic dimension when one is
 * given.
 */
package kd.tmc.ifm.report.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.helper.DepositHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * 收益预估：存期与收益日期范围重叠的存款单，按重叠区间预估利息并折算为统计币种
 */
public class RevEstimateDataListPlugin extends AbstractTmcListDataPlugin {

    /**
     * FIELDS and TYPES are parallel arrays in which the same index gives a column's name and type,
     * so they must change together.
     */
    private static final String[] FIELDS = {"id", "billno", "busitype", "revstartdate", "revenddate", "oricurrency",
            "oriestimateint", "orgname", "productname", "busitypename"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.DateType,
            DataType.DateType, DataType.LongType, DataType.BigDecimalType, DataType.StringType, DataType.StringType,
            DataType.StringType};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date startDate = (Date) paramMap.get("filter_revstartdate");
        Date endDate = (Date) paramMap.get("filter_revenddate");
        // Bills that start after the window end, or that expire before the window start when one
        // is given, are excluded. endDate has no null check here or in the clipping below, so it
        // must be supplied.
        QFilter filter = new QFilter("valuedate", "<=", endDate);
        if (startDate != null) {
            filter.and("expiredate", ">=", startDate);
        }
        // 业务类型为多选，形如",a,b,"
        String busiType = (String) paramMap.get("filter_busitype");
        if (EmptyUtil.isNoEmpty(busiType)) {
            // Splitting ",a,b," gives a leading empty piece, which the filter drops, leaving [a,
            // b].
            filter.and("busitype", "in", Arrays.stream(busiType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList()));
        }
        DynamicObject product = (DynamicObject) paramMap.get("filter_product");
        if (product != null) {
            filter.and("product", "=", product.getPkValue());
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        for (DynamicObject bill : BusinessDataServiceHelper.load("ifm_deposit",
                "id,billno,busitype,valuedate,expiredate,amount,interestrate,currency,org,product", filter.toArray())) {
            Date valueDate = bill.getDate("valuedate");
            Date expireDate = bill.getDate("expiredate");
            // The window is clipped to the bill's own term. For example, a window of 1 to 31 March
            // on a deposit valued on 10 March gives revstartdate 10 March.
            Date revStartDate = startDate == null || startDate.before(valueDate) ? valueDate : startDate;
            Date revEndDate = endDate.after(expireDate) ? expireDate : endDate;
            // Summing the details turns an empty result into zero.
            BigDecimal estimateInt = DepositHelper.calcDepositBillIntForReport(bill, revStartDate, revEndDate).getDetails()
                    .stream().map(IntBillDetailInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The busitype value fills both the busitype column and the busitypename column.
            builder.append(new Object[]{bill.getPkValue(), bill.getString("billno"), bill.getString("busitype"),
                    revStartDate, revEndDate, bill.getLong("currency.id"), estimateInt, bill.getString("org.name"),
                    bill.getString("product.name"), bill.getString("busitype")});
        }
        DataSet resultDs = builder.build();
        // 折算为统计币种
        Long statCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
        // Rates are looked up for each original currency in the rows against the statistics
        // currency, using the current request's organization. The copy leaves resultDs itself
        // available for the join below.
        DataSet rateDs = ReportHelper.getExChangeDataSet(resultDs.copy().select("oricurrency currency"), null,
                statCurrencyId, RequestContext.get().getOrgId());
        // The left join keeps the rows of every bill, and statestimateint is the original estimate
        // multiplied by the joined rate.
        resultDs = resultDs.leftJoin(rateDs).on("oricurrency", "currency")
                .select(FIELDS, new String[]{"oriestimateint*rate statestimateint"}).finish();
        // 按统计维度名称排序，同一维度的行排在一起
        String statDim = (String) paramMap.get("filter_statdim");
        // The dimension key plus "name" selects a column such as orgname, productname or
        // busitypename.
        return EmptyUtil.isEmpty(statDim) ? resultDs : resultDs.orderBy(new String[]{statDim + "name"});
    }
}
