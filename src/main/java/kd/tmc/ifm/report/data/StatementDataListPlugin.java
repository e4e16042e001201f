/*
 * Produces the statement report with one row per inner account and currency. It selects inner
 * accounts by the chosen account, company and settlement center, and takes each pair's opening
 * balance as the latest daily balance before the start date. It sums credits as income and debits
 * as payments over the date range, and derives closing = opening + income − payments.
 * getOpeningBalances and key are shared with the subsidiary ledger report.
 */
package kd.tmc.ifm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.enums.AcctClassifyEnum;

/**
 * 对账单查询：每个内部账户、币种一行，期初余额、本期收入、本期支出与期末余额
 */
public class StatementDataListPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date dateStart = (Date) paramMap.get("filter_datestart");
        Date dateEnd = (Date) paramMap.get("filter_dateend");
        QFilter acctFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        addIdFilter(acctFilter, "id", paramMap.get("filter_accountbank"));
        addIdFilter(acctFilter, "company", paramMap.get("filter_company"));
        addIdFilter(acctFilter, "bank", paramMap.get("filter_settcenter"));
        DataSet accountDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountbanks",
                "id,currency.fbasedataid currency", acctFilter.toArray(), "number");
        List<Object> acctIds = new ArrayList<>();
        // accountDs is iterated again when the output rows are built, so the ids are read from a
        // copy.
        for (Row row : accountDs.copy()) {
            acctIds.add(row.getLong("id"));
        }
        // Without a start date there is no opening balance, so every row opens at zero.
        Map<String, BigDecimal> amountStart = dateStart == null ? new HashMap<>()
                : getOpeningBalances(acctIds, null, dateStart);
        QFilter transFilter = new QFilter("accountbank", "in", acctIds);
        if (dateStart != null) {
            // Both date bounds are optional, and an omitted bound leaves that side of the range
            // open.
            transFilter.and("bizdate", ">=", DateUtils.getDataFormat(dateStart, true));
        }
        if (dateEnd != null) {
            transFilter.and("bizdate", "<=", DateUtils.getDataFormat(dateEnd, false));
        }
        Map<String, BigDecimal[]> incomePay = new HashMap<>();
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "ifm_transdetail",
                "accountbank.id accountbank,currency.id currency,creditamount,debitamount", transFilter.toArray(), null)) {
            // For each account and currency key, sums[0] accumulates credits as income and sums[1]
            // accumulates debits as payments.
            BigDecimal[] sums = incomePay.computeIfAbsent(key(row.getLong("accountbank"), row.getLong("currency")),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sums[0] = sums[0].add(row.getBigDecimal("creditamount"));
            sums[1] = sums[1].add(row.getBigDecimal("debitamount"));
        }
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("inneraccount", DataType.LongType),
                new Field("currency", DataType.LongType), new Field("datestart", DataType.DateType),
                new Field("dateend", DataType.DateType), new Field("amountstart", DataType.BigDecimalType),
                new Field("currincome", DataType.BigDecimalType), new Field("currpay", DataType.BigDecimalType),
                new Field("amountend", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (Row row : accountDs) {
            String key = key(row.getLong("id"), row.getLong("currency"));
            // A pair with no balance record or no transactions defaults to zero. For example, an
            // opening of 500 with 200 income and 50 paid closes at 650.
            BigDecimal start = amountStart.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal[] sums = incomePay.getOrDefault(key, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            builder.append(new Object[]{row.getLong("id"), row.getLong("currency"), dateStart, dateEnd, start,
                    sums[0], sums[1], start.add(sums[0]).subtract(sums[1])});
        }
        return builder.build();
    }

    /**
     * 各账户、币种在给定日期之前的最新余额（键为"账户id|币种id"），currencyId 为空时不限币种
     */
    static Map<String, BigDecimal> getOpeningBalances(List<Object> acctIds, Long currencyId, Date date) {
        // Only records strictly before the day count, and since rows arrive ordered by bizdate,
        // each later record overwrites an earlier one, leaving the latest balance per key.
        QFilter filter = new QFilter("accountbank", "in", acctIds).and("bizdate", "<", DateUtils.getDataFormat(date, true));
        if (currencyId != null) {
            filter.and("currency", "=", currencyId);
        }
        Map<String, BigDecimal> balances = new HashMap<>();
        for (Row row : QueryServiceHelper.queryDataSet(StatementDataListPlugin.class.getName(), "ifm_accountbalance",
                "accountbank.id accountbank,currency.id currency,amount,bizdate", filter.toArray(), "bizdate")) {
            balances.put(key(row.getLong("accountbank"), row.getLong("currency")), row.getBigDecimal("amount"));
        }
        return balances;
    }

    /**
     * The account id and currency id joined with | form the map key, and a null id prints as
     * "null".
     */
    static String key(Long acctId, Long currencyId) {
        return acctId + "|" + currencyId;
    }

    private static void addIdFilter(QFilter filter, String property, Object value) {
        if (value != null) {
            // Each of these filter parameters is a single reference, and its primary key is what
            // gets compared.
            filter.and(property, "=", ((DynamicObject) value).getPkValue());
        }
    }
}
