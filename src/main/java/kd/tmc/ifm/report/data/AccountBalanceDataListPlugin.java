/*
 * Builds a balance report for each inner bank account and currency over a begin–end period. The
 * opening balance is the latest ifm_accountbalance row dated before the begin date, income and
 * expense are the summed credit and debit amounts of ifm_transdetail rows inside the period, and
 * the closing balance is opening plus income minus expense. query drives every step: it reads the
 * filter items into a map, loads accounts from bd_accountbanks and collects their ids, then
 * left-joins the balances and the transaction totals on account and currency. It then converts the
 * amounts into the report currency and display unit, and appends company subtotals and a grand
 * total keyed by reportcurrency.
 */
package kd.tmc.ifm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.report.helper.BalanceReportFilterParamHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * 余额方案为单日余额时取值：昨日余额
 */
public class AccountBalanceDataListPlugin extends AbstractTmcListDataPlugin {

    /**
      * 余额表选取字段(余额方案为单日余额时) id,accountbank,currency,lstbalance,amount,bizdate
      */
    private static final String SELECT_FIELDS="id,accountbank.id,currency.id currencyid,lstbalance,amount,bizdate";

    /**
     * 查询主函数
     * @param param
     * @param info
     * @return
     * @throws Throwable
     */
    public DataSet query(ReportQueryParam param, Object info) throws Throwable {
        //参数获取
        Map<String, Object> paramMap = transQueryParam(param);
        //报表币别
        Long currencyId=(Long) paramMap.get("filter_currency");

        // 获取所有银行账户
        DataSet accountDataSet=queryBankAccounts(paramMap);

        //获取所有内部账户id
        List<Long> innerAcctIds=getInnerIds(accountDataSet);
        // If no account matches, an empty dataset is returned at once, so the balance and
        // transaction queries never run with an empty "in" list.
        if(innerAcctIds.size()==0) {//该条件下无数据
            return ReportHelper.getEmptyDs();
        }

        //获取昨日余额
        DataSet balanceLastDataSet= getBalanceByDate(paramMap,innerAcctIds);

        // 银行账户与余额表的昨日余额连接
        DataSet resultDataSet=accountDataSet.leftJoin(balanceLastDataSet)
                .on("id","accountbankid").on("currencyid","currencyid")
                .select(new String[]{
                        "id accountbankid", "currencyid", "companyid","settlementcenter", "company","accountname", "account",
                        "accttype", "acctprop", "acctpurpose"
                    },
                    new String[]{ "amount yest_original"})
                .finish()
                .updateField("yest_original","case when yest_original is null then 0 else yest_original end");

        // 查询分组后交易明细
        DataSet transGroupDataSet=queryTransDetailDs(innerAcctIds,paramMap);

        //与交易明细聚合连接
        resultDataSet=resultDataSet.leftJoin(transGroupDataSet)
                .on("accountbankid","accountbankid").on("currencyid","currencyid")
                .select(new String[]{
                        "currencyid", "companyid","settlementcenter","company", "accountname", "account",
                        "accttype", "acctprop", "acctpurpose", "yest_original",
                        "case when creditamount is null then 0 else creditamount end income_original",
                        "case when debitamount is null then 0 else debitamount end expend_original",
                        "0 balan_original"})
                .finish()
                .updateField("balan_original","yest_original+income_original-expend_original");

        // 转报表币别
        resultDataSet=getDsFromRateAndUnit(resultDataSet,paramMap)
                .updateField("balan_original","case when balan_original is null then 0 else balan_original end")
                .addField("currencyid","originalcurrency")
                .addField(String.valueOf(currencyId),"reportcurrency");

        // 添加公司合计
        DataSet subTotalDs = addSubTotalDataSet(resultDataSet, Arrays.asList("company","reportcurrency"), getSumField(), "accountname");

        // 添加总合计
        DataSet totalDs = addAllTotalDataSet(resultDataSet, getSumField(),Collections.singletonList("reportcurrency"),"company");

        // Detail rows carry sumlevel 0 from getDsFromRateAndUnit, so sorting by company and then
        // sumlevel keeps each company's account rows together with its subtotal row. The grand
        // total is unioned after the sort rather than sorted with the rest.
        DataSet result = resultDataSet.union(subTotalDs)
                .orderBy(new String[]{"company", "sumlevel"});
        return result.union(totalDs);
    }

    /**
     * 根据原币和汇率表获取折算币
     * @param resultDataSet
     * @param paramMap
     * @return
     */
    private DataSet getDsFromRateAndUnit(DataSet resultDataSet, Map<String, Object> paramMap){
        // Amounts are scaled by the unit chosen in filter_currencyunit and converted into
        // filter_currency using the table in exchageTableId.
        Long currencyId=(Long) paramMap.get("filter_currency");
        Long exTableId=(Long) paramMap.get("exchageTableId");
        String unit=ReportHelper.getUnit((String)paramMap.get("filter_currencyunit"));
        // Rates are looked up at the current date, not at the report's begin or end date. The unit
        // divisor is added as a constant column to every rate row so that the join below brings it
        // onto each account row.
        DataSet exRateByTableDataSet = getExRateByTableDataSet(resultDataSet,currencyId,exTableId,DateUtils.getCurrentDate()).addField(unit,"unit");
        // getExRateByTableDataSet emits one rate row for each distinct currencyid of this same
        // dataset, so each account row finds its rate in this join. For example, if the unit were
        // 10000 and the rate 7, an original balance of 50000 would show as 5 original and 35
        // report.
        DataSet resultDs=resultDataSet
                .leftJoin(exRateByTableDataSet).on("currencyid","currencyid")
                .select(new String[]{
                        "currencyid", "companyid","settlementcenter","company", "accountname", "account",
                        "accttype", "acctprop", "acctpurpose",
                        "yest_original/unit yest_original",
                        "yest_original*exchgRate/unit yest_report",
                        "income_original/unit income_original",
                        "income_original*exchgRate/unit income_report",
                        "expend_original/unit expend_original",
                        "expend_original*exchgRate/unit expend_report",
                        "balan_original/unit balan_original",
                        "balan_original*exchgRate/unit balan_report",
                        "0 sumlevel"}).finish();
        return resultDs;
    }

    /**
     * 获取昨日余额表DataSet
     * @param paramMap
     * @param innerAcctIds
     * @return
     */
    private DataSet getBalanceByDate(Map<String, Object> paramMap, List<Long> innerAcctIds) {
        Date filterDate = (Date) paramMap.get("filter_begindate");
        // Only balances dated strictly before the begin date qualify, so the opening figure is the
        // last balance that precedes the period.
        QFilter filter = new QFilter("accountbank.id", "in", innerAcctIds).and(new QFilter("bizdate", "<", DateUtils.getDataFormat(filterDate, true)));
        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_orgcurrency");
        // The currency filter is optional; with no currency selected, balances in every currency
        // are read.
        if (EmptyUtil.isNoEmpty(currencys)) {
            filter.and(new QFilter("currency.id", "in", currencys.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ifm_accountbalance", SELECT_FIELDS, new QFilter[]{filter}, null);
        // getLastBalanceDs renames accountbank.id to accountbankid, which is the column name query
        // joins on.
        DataSet beginLastBalanceDs = getLastBalanceDs(balanceDataSet)
                .select(new String[]{"accountbankid", "currencyid", "amount"});
        return beginLastBalanceDs;
    }

    /**
     * Finds the row with the latest bizdate for each account and currency: groupBy/max yields that
     * date, and joining back on account, currency and date recovers the amount. A copy is grouped
     * so that balanceDataSet itself stays available as the join's right side. If two rows share
     * the same account, currency and latest date, both come through.
     */
    private DataSet getLastBalanceDs(DataSet balanceDataSet){
        DataSet balanceLastGroup = balanceDataSet.copy().groupBy(new String[] { "accountbank.id", "currencyid" }).max("bizdate").finish();
        DataSet balanceLastDataSet = balanceLastGroup.join(balanceDataSet, JoinType.LEFT)
                .on("accountbank.id", "accountbank.id")
                .on("currencyid", "currencyid")
                .on("bizdate", "bizdate")
                .select(new String[] { "id", "accountbank.id accountbankid", "currencyid", "amount", "bizdate" })
                .finish();
        return balanceLastDataSet;
    }

    /** 查询所有银行账户
     * @param paramMap
     * @return
     */
    private DataSet queryBankAccounts(Map<String, Object> paramMap) {
        QFilter[] innerAccountFilters = BalanceReportFilterParamHelper.buildAccountFilter(paramMap);
        // The column aliases here are the names that query's joins and selects refer to, such as
        // id, currencyid, company and accountname.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountbanks",
                "id,bank.name settlementcenter,company.id companyid,company.name company," +
                        "name accountname,bankaccountnumber account,acctstyle accttype," +
                        "accttype acctprop,acctproperty.name acctpurpose,currency.fbasedataid currencyid", innerAccountFilters, null);
        return accountDataSet;
    }

    /**
     * 获取查询到的所有内部账户的id
     * @param accountDataSet
     * @return
     */
    private List<Long> getInnerIds(DataSet accountDataSet){
        List<Long> innerAcctIds = new ArrayList<>(10);
        // Iterates a copy so that accountDataSet can still be used as the left side of the join in
        // query. Every row adds its id, even when it repeats.
        Iterator<Row> innerAcctIdRow = accountDataSet.copy().iterator();
        while(innerAcctIdRow.hasNext()) {
            Row idRow = innerAcctIdRow.next();
            innerAcctIds.add(idRow.getLong("id"));
        }
        return innerAcctIds;
    }

    /**
     * 获取期间内按账户、币别分组的收入与支出合计
     * @param innerAcctIds
     * @param paramMap
     * @return
     */
    private DataSet queryTransDetailDs(List<Long> innerAcctIds, Map<String, Object> paramMap){
        // Transactions are restricted to the collected accounts, to the optional currency
        // selection and to bizdate from the begin date to the end date.
        QFilter qFilter = new QFilter("accountbank.id", "in", innerAcctIds);
        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_orgcurrency");
        if (EmptyUtil.isNoEmpty(currencys)) {
            qFilter.and("currency.id", "in", currencys.stream().map(DataEntityBase::getPkValue).toArray());
        }
        Date beginDate = (Date) paramMap.get("filter_begindate");
        Date endDate=(Date) paramMap.get("filter_enddate");
        qFilter.and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(beginDate, true)));
        qFilter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)));

        String transSelectFields="id,accountbank.id accountbankid ,currency.id currencyid,debitamount,creditamount";
        DataSet transDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ifm_transdetail", transSelectFields, qFilter.toArray(), null);
        // Per account and currency, debit amounts are summed as expense and credit amounts as
        // income, following the mapping that query applies.
        DataSet transGroupDataSet = transDataSet.groupBy(new String[]{"accountbankid", "currencyid"}).sum("debitamount").sum("creditamount").finish();
        return transGroupDataSet;
    }

    /**
     * 根据给定日期...获取汇率表
     *
     * @param sourceDataSet     源币别dataset
     * @param currencyID        折算币别
     * @param exchangeRateTableId 汇率表id
     * @return
     */
    protected DataSet getExRateByTableDataSet(DataSet sourceDataSet, Long currencyID, Long exchangeRateTableId, Date bizDate) {
        // Builds an in-memory two-column dataset (currencyid, exchgRate) with one row for each
        // distinct source currency.
        List<Object[]> cnyList = new ArrayList<Object[]>();
        Set currencySet = new HashSet();
        DataSet newSourceDataSet = sourceDataSet.copy();
        Iterator<Row> it = newSourceDataSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            Long sCurrencyId = row.getLong("currencyid");
            // HashSet.add returns false for a currency already seen, so each currency is looked up
            // only once.
            if (!currencySet.add(sCurrencyId)) {
                continue;
            }
            Object[] obj = null;
            //币别相同的
            if (null != sCurrencyId && null != currencyID && sCurrencyId.equals(currencyID)) {
                obj = new Object[]{sCurrencyId, 1};
            }
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sCurrencyId, currencyID, bizDate);
            // When the exchange table has no rate for the pair, the rate falls back to 1, and the
            // report amount then equals the original amount divided by the unit.
            if (exchangeRate == null) {
                obj = new Object[]{sCurrencyId, 1};
            } else {
                obj = new Object[]{sCurrencyId, exchangeRate};
            }
            cnyList.add(obj);
        }
        // 构造查询结果表的结构
        List<Field> field = new ArrayList<Field>();
        field.add(new Field("currencyid", DataType.LongType));
        field.add(new Field("exchgRate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("");
        DataSet exChgRateDataSet = algo.createDataSet(cnyList, rowMeta);
        return exChgRateDataSet;
    }



    // 传入参数设置
    @Override
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        // Each filter item is stored under its property name, and a later item with the same name
        // overwrites an earlier one. Values stay in their raw types, and the callers cast them to
        // Long, Date or DynamicObjectCollection.
        Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (final FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
    /**
     * 设定sum字段
     * @return
     */
    private List<String> getSumField() {
        // Only the report-currency columns are totalled, because the original-currency columns can
        // mix currencies within a company.
        return Arrays.asList("yest_report", "income_report", "expend_report", "balan_report");
    }
}
