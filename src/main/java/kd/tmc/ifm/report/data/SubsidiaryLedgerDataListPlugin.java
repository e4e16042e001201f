/*
 * Builds the inner account subsidiary ledger for one currency. The date range comes either from
 * typed dates or from a begin and end period. Accounts are chosen by settlement center,
 * organization, account and closed status. Each transaction's running balance starts from the
 * opening balance before the begin date, then adds credits and subtracts debits in account, date
 * and time order.
 */
package kd.tmc.ifm.report.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.enums.AcctClassifyEnum;

/**
 * 内部账户分户账：结算中心或组织下内部账户某币种在日期范围内的交易明细，按记账顺序逐笔计算余额
 */
public class SubsidiaryLedgerDataListPlugin extends AbstractTmcListDataPlugin {

    /**
     * The aliases here match the first eleven names in FIELDS, which lets the row copy read each
     * column under its report name.
     */
    private static final String SELECT_FIELDS = "accountbank.id inneraccount,company.id company,currency.id currency,"
            + "billno transdetailbillno,sourcebillno,sourcebillid,sourcebilltype,bizdate,description,debitamount,creditamount";

    private static final String[] FIELDS = {"inneraccount", "company", "currency", "transdetailbillno", "sourcebillno",
            "sourcebillid", "sourcebilltype", "bizdate", "description", "debitamount", "creditamount", "balance"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
            DataType.StringType, DataType.LongType, DataType.StringType, DataType.DateType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date beginDate = (Date) paramMap.get("filter_begindate");
        Date endDate = (Date) paramMap.get("filter_enddate");
        // 按期间查询时取开始期间的开始日期至结束期间的结束日期
        if ("period".equals(paramMap.get("filter_querytype"))) {
            // In period mode both period references must be set, and they replace any typed dates.
            beginDate = ((DynamicObject) paramMap.get("filter_beginperiod")).getDate("begindate");
            endDate = ((DynamicObject) paramMap.get("filter_endperiod")).getDate("enddate");
        }
        // A currency must be chosen, because both the opening balances and the transactions are
        // limited to it.
        Long currencyId = ((DynamicObject) paramMap.get("filter_currency")).getLong("id");
        List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", buildAccountFilter(paramMap).toArray(), "", -1);
        // The returned map is later updated in place as each account's running balance, so each
        // account continues from its own last value.
        Map<String, BigDecimal> balances = StatementDataListPlugin.getOpeningBalances(acctIds, currencyId, beginDate);
        QFilter transFilter = new QFilter("accountbank", "in", acctIds).and("currency", "=", currencyId)
                .and("bizdate", ">=", DateUtils.getDataFormat(beginDate, true))
                .and("bizdate", "<=", DateUtils.getDataFormat(endDate, false));
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        // Ordering by account, then date, then time keeps each account's rows together and in
        // posting order, and the running balance depends on that order.
        for (DynamicObject detail : QueryServiceHelper.query("ifm_transdetail", SELECT_FIELDS, transFilter.toArray(),
                "accountbank, bizdate, biztime")) {
            String key = StatementDataListPlugin.key(detail.getLong("inneraccount"), currencyId);
            // For example, an opening of 1000 followed by a credit of 300 and then a debit of 500
            // gives balances of 1300 and 800.
            BigDecimal balance = balances.getOrDefault(key, BigDecimal.ZERO)
                    .add(detail.getBigDecimal("creditamount")).subtract(detail.getBigDecimal("debitamount"));
            balances.put(key, balance);
            Object[] row = new Object[FIELDS.length];
            // Every column except the last is copied by name, and the computed balance fills the
            // last one.
            for (int i = 0; i < FIELDS.length - 1; i++) {
                row[i] = detail.get(FIELDS[i]);
            }
            row[FIELDS.length - 1] = balance;
            builder.append(row);
        }
        return builder.build();
    }

    private QFilter buildAccountFilter(Map<String, Object> paramMap) {
        QFilter filter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        DynamicObject settleCenter = (DynamicObject) paramMap.get("filter_settlecenter");
        if (settleCenter != null) {
            filter.and("bank", "=", settleCenter.getPkValue());
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) paramMap.get("filter_org");
        if (EmptyUtil.isNoEmpty(orgs)) {
            // The organization and account filters are multi-select, and an empty selection adds
            // no restriction.
            filter.and("company", "in", orgs.stream().map(DataEntityBase::getPkValue).toArray());
        }
        DynamicObjectCollection accounts = (DynamicObjectCollection) paramMap.get("filter_inneraccount");
        if (EmptyUtil.isNoEmpty(accounts)) {
            filter.and("id", "in", accounts.stream().map(DataEntityBase::getPkValue).toArray());
        }
        // 不含已销户账户，除非勾选
        if (!Boolean.TRUE.equals(paramMap.get("filter_isincludeclose"))) {
            filter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        }
        return filter;
    }
}
