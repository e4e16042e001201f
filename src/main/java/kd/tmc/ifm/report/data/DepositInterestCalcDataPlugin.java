/*
 * Builds a trial calculation of deposit interest for enabled internal accounts. query first loads
 * the accounts that match the filters. calculateInterest runs the interest calculation for each
 * account over the chosen period and left-joins the per-account totals back. Rows with zero
 * original-currency interest can then be dropped, and doExchange joins a table with one row per
 * currency to add interest in the report currency. Amounts are rescaled to the chosen unit, and
 * subtotal and grand-total rows are appended last. Each step selects columns by the names the
 * previous step produced, so a renamed column must be changed in every select list.
 */
package kd.tmc.ifm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.helper.InterestCalcHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * <p>
 * 内部账户计息试算表插件<br/>
 * 多币种需要进行汇率转换
 * </p>
 */
public class DepositInterestCalcDataPlugin extends AbstractTmcListDataPlugin {
    /**
     * The aliases map the internal account record onto report columns. intobjectid is the join key
     * for the calculated rows, currency is the join key for exchange rates, and lastintdate
     * supplies the default period start.
     */
    private static final String QUERY_FIELD = "id as intobjectid,intobject.bank as settlecenterid, intobject.bank.name as settlecentername,"
     + "intobject as bankacctid,intobject.company as companyid,intobject.company.name as companyname, intobject.name as intobject, intobject.defaultcurrency as currency, intobject.number as accountnum, lastintdate, createtime";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object info) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 查询内部账户，币种，组织
        DataSet resultDS = QueryServiceHelper.queryDataSet("DepositInterestCalcDataPluginQuery",
                "ifm_intobject", QUERY_FIELD, getIntObjectFilter(customParam).toArray(), "createtime");
        // 计算累息金额、积数
        resultDS = calculateInterest(resultDS, customParam);
        // The value is cast and unboxed directly, so filter_showzero must be present as a Boolean.
        boolean showZero = (Boolean)customParam.get("filter_showzero");
        // 不显示零值时过滤累息为0的数据
        if(!showZero){
            // The zero test runs on the original-currency amount before conversion. An account
            // therefore keeps its row whenever its own-currency interest is non-zero, whatever its
            // rate.
            resultDS = resultDS.filter("origccy_interestamt != 0");
        }
        // 外汇转换
        resultDS = doExchange(resultDS, customParam);
        String unit = (String)customParam.get("filter_unit");
        // Only these four amount columns are rescaled; dates and interestdays keep their values.
        List<String> changeFields = Arrays.asList("accumulation", "overdraft", "origccy_interestamt", "rptccy_interestamt");
        resultDS = ReportHelper.changeUnit(resultDS, unit, changeFields);
        // 合计
        resultDS = addCalAllDataSet(resultDS, customParam);
        return resultDS;
    }

    /**
     * 构造内部账户实体查询过滤器
     */
    private QFilter getIntObjectFilter(Map<String, Object> customParam) {
        // Only accounts of the internal type that are enabled are ever queried.
        QFilter filter = new QFilter("biztype", "=", "Internal");
        filter.and(new QFilter("enable", "=", "1"));
        // 内部账户
        List<Object> intObjectIds = (List<Object>)customParam.get("filter_intobject");
        // A non-empty list of chosen accounts replaces the settlement center, currency and company
        // filters, which apply only when that list is empty.
        if(EmptyUtil.isNoEmpty(intObjectIds)){
            filter.and(new QFilter("id", "in", intObjectIds));
        }else{
            // 结算中心
            Object settleCenterId = customParam.get("filter_settlecenter");
            if(EmptyUtil.isNoEmpty(settleCenterId)){
                filter.and(new QFilter("intobject.bank", "=", settleCenterId));
            }
            // 币种
            List<Object> currencyIds = (List<Object>)customParam.get("filter_currency");
            if(EmptyUtil.isNoEmpty(currencyIds)){
                filter.and(new QFilter("intobject.defaultcurrency", "in", currencyIds));
            }
            // 公司
            List<Object> companyIds = (List<Object>)customParam.get("filter_company");
            if(EmptyUtil.isNoEmpty(companyIds)){
                filter.and(new QFilter("intobject.company", "in", companyIds));
            }
        }
        return filter;
    }
    /**
     *计算试算日区间的累息金额、积数
     *
     * @param dataSet：源数据集
     * @return DataSet
     */
    private DataSet calculateInterest(DataSet dataSet, Map<String, Object> customParam) {
        // The order of these fields must match the value array appended for each account further
        // down.
        List<Field> field = new ArrayList<>(8);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("interestdatestart", DataType.DateType));
        field.add(new Field("interestdateend", DataType.DateType));
        field.add(new Field("interestdays", DataType.IntegerType));
        field.add(new Field("accumulation", DataType.BigDecimalType));
        field.add(new Field("overdraft", DataType.BigDecimalType));
        field.add(new Field("origccy_interestamt", DataType.BigDecimalType));
        // 区间开始
        Date startDate = (Date)customParam.get("filter_interestdatestart");
        // 区间结束
        Date endDate = (Date)customParam.get("filter_interestdateend");
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        DataSetBuilder dataSetbuilder = Algo.create("buildCalcDataSet").createDataSetBuilder(rowMeta);
        List<Object> bankAcctIds = new ArrayList<>(16);
        List<Object> intObjectIds = new ArrayList<>(16);
        List<Object> currencyIds = new ArrayList<>(16);
        // 内部账户、币种
        for(Row row : dataSet.copy()) {
            bankAcctIds.add(row.get("bankacctid"));
            intObjectIds.add(row.get("intobjectid"));
            currencyIds.add(row.get("currency"));
        }
        // 银行账户
        Map<Object, DynamicObject> bankAcctMap =
                TmcDataServiceHelper.loadFromCache("bd_accountbanks", new QFilter[] {new QFilter("id", "in", bankAcctIds)});
        // 内部账户
        Map<Object, DynamicObject> intObjectMap =
            TmcDataServiceHelper.loadFromCache("ifm_intobject", new QFilter[] {new QFilter("id", "in", intObjectIds)});
        // 币种
        Map<Object, DynamicObject> currencyMap =
                TmcDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {new QFilter("id", "in", currencyIds)});

        for(Row row : dataSet.copy()) {
            // 内部账户
            Object rowId = row.get("intobjectid");
            // 区间开始
            Date lastIntDate = EmptyUtil.isEmpty(startDate)
                    ? DateUtils.getNextDay(row.getDate("lastintdate"), 1) : startDate;// 上次计息日+1天
            // 计息天数
            int interestDays = DateUtils.getDiffDays(lastIntDate, endDate) + 1;
            // 银行账户
            DynamicObject bankAcct = bankAcctMap.get(row.get("bankacctid"));
            // 币种
            DynamicObject currency = currencyMap.get(row.get("currency"));
            // 内部账户
            DynamicObject intObject = intObjectMap.get(row.get("intobjectid"));
            BigDecimal interestAmt = BigDecimal.ZERO;// 累息
            BigDecimal accumulation = BigDecimal.ZERO;// 积数
            BigDecimal overDraft = BigDecimal.ZERO;// 透支积数
            // 每个内部账户计算累息金额、积数、透支积数
            IntBillInfo intBill = InterestCalcHelper.callInt(bankAcct,
                currency, lastIntDate, DateUtils.getNextDay(endDate, 1), intObject.getBoolean("iscaloverint"));// 源币计息
            // When there is no bill, the account is still appended with zero totals. It can then
            // be removed only by the show-zero filter.
            if(EmptyUtil.isNoEmpty(intBill)){
                // 积数：计息明细：正常部分
                accumulation = intBill.getDetails().stream()
                        .filter(v -> v.getIntType() == InterTypeEnum.normal).map(IntBillDetailInfo::getPrinciple)
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 透支积数：计息明细：逾期部分
                overDraft = intBill.getDetails().stream()
                        .filter(v -> v.getIntType() == InterTypeEnum.overdue).map(IntBillDetailInfo::getPrinciple)
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 累息：正常部分-逾期部分
                interestAmt = intBill.getDetails().stream()
                        .map(v -> v.getIntType() == InterTypeEnum.normal ? v.getAmount() : new BigDecimal(-1).multiply(v.getAmount()))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            // The values follow the field order declared at the top of this method: id, start,
            // end, days, accumulation, overdraft, interest.
            dataSetbuilder.append(new Object[] {rowId, lastIntDate, endDate, interestDays, accumulation, overDraft, interestAmt});
        }
        // The left join keeps every queried account. The select drops lastintdate and createtime.
        // 合并计息结果
        return dataSet.leftJoin(dataSetbuilder.build()).on("intobjectid", "id").select(
            new String[] {"intobjectid", "settlecenterid", "settlecentername", "companyname", "intobject", "currency", "accountnum", "interestdatestart", "interestdateend", "interestdays", "bankacctid", "companyid",
                           "accumulation",  "overDraft", "origccy_interestamt", }).finish();
    }


    /**
     *
     * 外汇转换
     * 需要获取数据集中币种信息，外加用户选择汇率表，以及报告的指定币种
     * @param resultDataSet  结果集
     * @param customParam：参数
     * @return DataSet
     */
    private DataSet doExchange(DataSet resultDataSet, Map<String, Object> customParam) {
        // The join below is an inner join on currency. getExchangeRateDataSet either adds a row
        // for every currency it meets or throws, so no detail row is lost for lack of a rate.
        Long rateTableId = (Long) customParam.get("filter_exratetable");// 汇率表
        Long reportCurrencyId = (Long) customParam.get("reportCurrencyId");// 币种
        DataSet exchangerateDataSet = getExchangeRateDataSet(resultDataSet, reportCurrencyId,rateTableId );
        resultDataSet = resultDataSet.join(exchangerateDataSet)
                .on("currency", "currencyid").select(new String[] {"intobjectid", "settlecenterid", "settlecentername", "companyname", "intobject", "currency", "bankacctid", "companyid", "accountnum", "interestdatestart", "interestdateend", "interestdays", "accumulation",  "overDraft",
                    "origccy_interestamt", "origccy_interestamt * exchgRate as rptccy_interestamt", "rpt_currency", "0 as sumlevel"}).finish();
        return resultDataSet;
    }

    private DataSet addCalAllDataSet(DataSet resultDS, Map<String, Object> customParam) {
        Object reportCurrencyId = customParam.get("reportCurrencyId");// 币种
        // Builds a CONCAT expression so that each subtotal row shows the company name followed by
        // a localized subtotal suffix.
        StringBuilder lvalue = new StringBuilder("CONCAT(companyname,'-").append(ResManager.loadKDString("小计", "DepositInterestCalcDataPlugin_2", "tmc-ifm-report", new Object[]{})).append("') as companyname");
        // Subtotals group by settlement center and company and sum only the report-currency
        // interest, because original-currency amounts may be in different currencies. rpt_currency
        // is filled with the report currency id.
        DataSet subTotalDataSet = addSubTotalDataSet(resultDS, Arrays.asList("settlecenterid","companyid","companyname"), Collections.singletonList("rptccy_interestamt"), "companyname")
                .updateFields(new String[]{"companyname", "rpt_currency"},
                        new String[]{lvalue.toString(), reportCurrencyId + ""});//按结算中心、公司小计
        DataSet allTotalDataSet = addAllTotalDataSet(resultDS, Collections.singletonList("rptccy_interestamt"), "settlecentername");
        allTotalDataSet = allTotalDataSet.updateField("rpt_currency", reportCurrencyId + "");
        // Sorting by settlement center and then company places each subtotal among its company's
        // rows. The grand total is unioned after the sort rather than sorted with them.
        resultDS = resultDS.union(subTotalDataSet).orderBy(new String[]{"settlecenterid","companyid"});
        return resultDS.union(allTotalDataSet);
    }
    /**
     * 构造汇率函数的DataSet
     * @param sourceDataSet : 源数据，用于取源币种
     * @param targetCurrencyID：目标币种（指定报告币种）
     * @param exchangeRateTableId:汇率表
     * @return 汇率函数的DataSet
     */
    private DataSet getExchangeRateDataSet(DataSet sourceDataSet, Long targetCurrencyID, Long exchangeRateTableId) {
        // Produces one row per source currency, holding its rate into the report currency.
        List<Field> field = new ArrayList<>();
        field.add(new Field("currencyid", DataType.LongType));
        field.add(new Field("exchgRate", DataType.BigDecimalType));
        field.add(new Field("rpt_currency", DataType.LongType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        DataSetBuilder datasetBuilder = Algo.create("buildExchangerateDataSet").createDataSetBuilder(rowMeta);
        Set<Long> currencySet = new HashSet<>();
        Iterator<Row> it = sourceDataSet.copy().iterator();
        // Rates are taken as of the current date, not the end of the interest period.
        Date bizDate = DateUtils.getCurrentDate();
        while (it.hasNext()) {
            Row row = it.next();
            // 币种
            Long sCurrencyId = row.getLong("currency");
            // 每种币种都有一个汇率
            // Later rows of an already seen currency are skipped.
            if(!currencySet.add(sCurrencyId)) {continue;}
            Object[] obj;
            // A source currency equal to the report currency gets rate 1 without a lookup.
            if (targetCurrencyID.equals(sCurrencyId)){// 目标币种等于源币种
                obj = new Object[]{sCurrencyId, 1, targetCurrencyID};
            } else {
                // 不同获取外汇汇率
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sCurrencyId, targetCurrencyID, bizDate);
                // A missing rate aborts the whole report with an error that names the account
                // number and both currency names.
                if (exchangeRate == null) {
                    DynamicObject srcCcyDO = TmcDataServiceHelper.loadSingleFromCache(sCurrencyId, "bd_currency");
                    DynamicObject targetCcyDO = TmcDataServiceHelper.loadSingleFromCache(targetCurrencyID, "bd_currency");
                    String accountNum = row.getString("accountnum");
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("找不到账号%1$s的币种 %2$s 到报告币种 %3$s 的汇率",
                                    "DepositInterestCalcDataPlugin_0", "tmc-ifm-report", new Object[]{}), accountNum, srcCcyDO.getString("name"),
                            targetCcyDO.getString("name")));
                }
                obj = new Object[]{sCurrencyId, exchangeRate, targetCurrencyID};
            }
            datasetBuilder.append(obj);
        }
        return datasetBuilder.build();

    }
}
