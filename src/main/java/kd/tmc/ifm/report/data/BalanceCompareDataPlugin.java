/*
 * Compares each account's balance on a chosen date with its earlier balances. query resolves
 * account ids through getBdBankAcctIds, reads the ifm_accountbalance rows of that exact date, and
 * left-joins the balances a month and a year earlier, which come from dealLastMonthOrYearDs, on
 * account and currency. Each comparison column is the current amount minus the earlier amount,
 * with a missing earlier amount counted as 0. predayamount is amount minus lstbalance. Rows are
 * ordered by company number and bank number, and dealResultDataSet appends a grand total only when
 * every row has the same currency.
 */
package kd.tmc.ifm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 余额对比报表：当前余额与上日、上月同日、上年同日余额对比
 */
public class BalanceCompareDataPlugin extends AbstractTmcListDataPlugin {

    // 选择字段 取bank得名称 bank净额即为银行名称 取banknumber得编号
    private static final String selectProp = "accountbank.bank.name as bank,accountbank.bank.number as banknumber"
        + ",company,company.number as companynumber,accountbank,currency,amount,amount- case when lstbalance is null then 0 else lstbalance end as predayamount";

    // 非第一日属性
    private static final String preDateProp = "company,accountbank,currency,amount";
  
    public DataSet query(ReportQueryParam reportQueryParam, Object info) throws Throwable {
        // 转换查询参数
        Map<String, Object> paraMap = transQueryParam(reportQueryParam);
        //获取银行账户
        List<Object>  bankAcctIds= getBdBankAcctIds(paraMap);
        // The same account-and-currency filter is passed to the month and year queries, so all
        // three datasets cover the same accounts.
        QFilter qFilter=new QFilter("accountbank","in",bankAcctIds);
    
        DynamicObjectCollection filterCols = (DynamicObjectCollection)paraMap.get("filter_currency");
        if(EmptyUtil.isNoEmpty(filterCols)){
            List<Long> currencyIds = filterCols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilter.and("currency", "in", currencyIds);
        }

        // 当前日期
        Date currDate = (Date)paraMap.get("filter_date");
        // An account without a balance row on exactly this date produces no report row, because
        // baseDs is the left side of both joins.
        QFilter currFilter = new QFilter("bizdate", "=", currDate);
        // 查询当前日期的数据
        DataSet baseDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "ifm_accountbalance", selectProp, new QFilter[] {qFilter,currFilter}, "");

        // 处理上月数据
        DataSet lastMonthDs = dealLastMonthOrYearDs(currDate,"month",qFilter,bankAcctIds);
        // 处理上年数据
        DataSet lastYearDs = dealLastMonthOrYearDs(currDate,"year",qFilter,bankAcctIds);

        // For example, an amount of 500 with a month-earlier amount of 300 gives a premonthamount
        // of 200. If no month-earlier amount is found, the left join leaves it null and the
        // difference becomes 500.
        DataSet tmpDs = baseDs.leftJoin(lastMonthDs).on("accountbank", "accountbank").on("currency", "currency")
            .select(baseDs.getRowMeta().getFieldNames(), new String[] {"amount as lastmonthamount" }).finish();
        DataSet joinedDs = tmpDs.leftJoin(lastYearDs).on("accountbank", "accountbank").on("currency", "currency")
            .select(tmpDs.getRowMeta().getFieldNames(), new String[] {"amount as lastyearamount" }).finish();
        // 设置层级 和当前余额，上日余额，当月余额，上年余额
        DataSet resultDs = joinedDs.select(
            "bank,banknumber,company,companynumber,accountbank,currency,amount,predayamount"
            + ",amount-case when lastmonthamount is null then 0 else lastmonthamount end as premonthamount"
            + ",amount-case when lastyearamount is null then 0 else lastyearamount end as preyearamount"
            + ",0 as sumlevel").orderBy(new String[] {"companynumber", "banknumber" });
        
         // 结果处理
         resultDs = dealResultDataSet(resultDs);
        return resultDs;
    }
    // 根据F7过滤项添加账户过滤条件
    private void setInnerAcctF7Filter(List<QFilter> qFilters, Map<String, Object> paraMap, String field, String filterColumn) {
        DynamicObjectCollection filterCols = (DynamicObjectCollection)paraMap.get(filterColumn);
        // Adds an "in" condition only when the F7 selection is non-empty; an empty selection
        // leaves that field unrestricted.
        if (EmptyUtil.isNoEmpty(filterCols)) {
            List<Long> ids = filterCols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter(field, "in", ids));
        }
    }
    // 转换得到bd_accountbanks的 Id列表
    private List<Object> getBdBankAcctIds(Map<String, Object> paraMap) {
        
        // 内部账户过滤，如筛选可直接返回
        DynamicObjectCollection innerAcctCols = (DynamicObjectCollection)paraMap.get("filter_inneracct");
        // An explicit inner-account selection is used as it stands, so the settlement center,
        // company, usage, currency and closed-account filters below are not applied.
        if (EmptyUtil.isNoEmpty(innerAcctCols)) {
            return innerAcctCols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        }
        // 设置过滤添加
        List<QFilter> innerAcctFilter = new ArrayList<>();
        setInnerAcctF7Filter(innerAcctFilter, paraMap, "bank", "filter_settlecenter");
        setInnerAcctF7Filter(innerAcctFilter, paraMap, "company", "filter_company");
        setInnerAcctF7Filter(innerAcctFilter, paraMap, "acctproperty", "filter_acctuseage");
        setInnerAcctF7Filter(innerAcctFilter, paraMap, "currency.fbasedataid", "filter_currency");
        // filter_includeclose is unboxed directly. A false value adds the acctstatus != "closed"
        // condition, so closed accounts are dropped.
        boolean isInclude = (boolean)paraMap.get("filter_includeclose");
        // 是否剔除销户
        if (!isInclude) {
            innerAcctFilter.add(new QFilter("acctstatus", "!=", "closed"));
        }
        return QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", innerAcctFilter.toArray(new QFilter[0]), "", -1);
    }
    private DataSet dealResultDataSet(DataSet resultDs) {
        // 币别去重，确认是否是同一币别
        Iterator<Row> iterator = resultDs.copy().iterator();
        // Collects the distinct currencies from a copy, leaving resultDs intact for the union.
        Set<Long> currencySet = new HashSet<>(1);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            currencySet.add(row.getLong("currency"));
        }
        // A total is added only for exactly one currency; an empty result or a mix of currencies
        // gets no total row.
        if (currencySet.size() == 1) {
            // 若币别为同一币别则添加合计
            List<String> sumFields = Arrays.asList("amount", "predayamount", "premonthamount", "preyearamount");
            DataSet sumAllDs = addAllTotalDataSet(resultDs, sumFields, Collections.singletonList("currency"), "bank");
            resultDs = resultDs.union(sumAllDs);
        }
        return resultDs;
    }

    /**
     * 处理上月或上年数据
     *
     * @param currDate
     *            当前日期
     * @param type
     *            日期计算方式,month-上月同天,year-上年同天
     * @param qFilter
     *            外部筛选条件
     * @param bankAcctIds
     *            bd_accountbanks筛选内部账户
     * @return
     */
    private DataSet dealLastMonthOrYearDs(Date currDate, String type, QFilter qFilter, List<Object> bankAcctIds) {
        // 计算日期
        Date lastMonthDate = "month".equals(type) ? DateUtils.getLastMonth(currDate, 1) : DateUtils.getLastYear(currDate, 1);
        QFilter lastMonthFilter = new QFilter("bizdate", "=", lastMonthDate);
        // 查询上月或上年同日的数据
        DataSet lastMonthDsEq = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ifm_accountbalance",
            preDateProp, new QFilter[] {qFilter,lastMonthFilter}, "");
        // 找出无余额表的账户id
 
        Iterator<Row> it = lastMonthDsEq.copy().iterator();
        // Keys have the form "<account>_<currency>". For example, account 1001 in currency 1 gives
        // "1001_1", the same form checked in the fallback loop.
        Set<Object> hasInitBalIds = new HashSet<>();
        while (it.hasNext()) {
            Row balRow = it.next();
            Long acctId = balRow.getLong("accountbank");
            hasInitBalIds.add(acctId + "_" + balRow.getLong("currency"));
        }
        // Accounts and currencies without a balance on that exact day fall back to their latest
        // balance on or before it.
        // 无余额表的账户按照日期取最新余额
        QFilter preBalFilter = new QFilter("accountbank", "in", bankAcctIds);
        // This lookup uses bankAcctIds and the date only, so the currency selection is applied
        // later, when qFilter is combined with the fallback conditions.
        preBalFilter.and(new QFilter("bizdate", "<=", lastMonthDate));
        DataSet preBizDateDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ifm_accountbalance",
            "accountbank, currency, bizdate", preBalFilter.toArray(), null);
        // Keeps the latest bizdate per account and currency.
        preBizDateDS = preBizDateDS.groupBy(new String[] {"accountbank", "currency" }).max("bizdate").finish();
        Iterator<Row> preIter = preBizDateDS.iterator();
        QFilter preQFilter = null;
        while (preIter.hasNext()) {
            Row balRow = preIter.next();
            if (hasInitBalIds.contains(balRow.getLong("accountbank") + "_" + balRow.getLong("currency"))) {
                continue;
            }
            QFilter qf = new QFilter("accountbank ", "=", balRow.getLong("accountbank"));
            qf.and("currency", "=", balRow.getLong("currency"));
            qf.and("bizdate", "=", balRow.getDate("bizdate"));
            // ORs together one (account, currency, date) condition per account and currency so that
            // one query fetches all fallback balances.
            if (preQFilter == null) {
                preQFilter = qf;
            } else {
                preQFilter.or(qf);
            }
        }
        // preQFilter remains null when every account and currency that has an earlier balance
        // already had one on the exact day, or when none has any; then the exact-day rows are the
        // whole result.
        if (preQFilter == null) {
            return lastMonthDsEq;
        }
        // Both filters in the array must hold, so the ORed fallback rows are also limited by the
        // account and currency selection in qFilter.
        DataSet lastMonthDsLess = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ifm_accountbalance",
            preDateProp, new QFilter[] {qFilter, preQFilter}, "");
        if (lastMonthDsLess == null) {
            return lastMonthDsEq;
        }
        // Exact-day rows and fallback rows cover disjoint account–currency pairs, so the union
        // gives at most one date's balance for each pair.
        return lastMonthDsEq.union(lastMonthDsLess);
    }
}
