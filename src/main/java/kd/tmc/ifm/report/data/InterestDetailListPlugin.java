/*
 * Produces the current-account interest detail report from current-interest bills. Bill entries
 * within the date range are summed per internal account, currency and interest type (normal or
 * overdue). Each account is padded so that both types appear, overdue amounts are made negative,
 * and each group gets its earliest start, latest end and an inclusive day count. Amounts are then
 * converted into the statistics currency, and subtotals and totals are added by settlement center
 * or company. query stores the merged parameters in paramMap, which the other methods read, so
 * getColumns depends on query having run first on the same instance.
 */
package kd.tmc.ifm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.report.helper.ReportHelper;

/*
 * 内部账户活期计息明细表
 */
public class InterestDetailListPlugin extends AbstractTmcListDataPlugin {

    /**
     * Null until query fills it.
     */
    private Map<String, Object> paramMap = null;

    /**
     * Each bill entry becomes one row, with the bill header fields repeated on it.
     */
    private final static String SELECT_FIELDS = new StringBuilder()
            .append("id,")
            .append("settlecenter.id as settlecenterid,")
            .append("settlecenter.name as settlecenter,")
            .append("intobject.id as intobjectid,")
            .append("intobject.name as intobject,")
            .append("inneracct.id as inneracctid,")
            .append("inneracct.company.name as company,")
            .append("inneracct.number as account,")
            .append("currency.id as currency,")
            .append("entry.inststartdate as startdate,")
            .append("entry.instenddate as enddate,")
            .append("entry.inttype as inttype,")
            .append("entry.instdays as instdays,")
            .append("entry.instprincipal as instprincipal,")
            .append("entry.instamount as instamount")
            .toString();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // For the company dimension the first three columns rotate: swap(2,0) and then swap(2,1)
        // turn A,B,C into C,A,B.
        String statdim = (String) paramMap.get("filter_statdim");
        if ("company".equals(statdim)) {
            //按公司统计时需要交换一下字段
            Collections.swap(columns, 2, 0);
            Collections.swap(columns, 2, 1);
        }
        return super.getColumns(columns);
    }

    @Override
    public DataSet query(ReportQueryParam param, Object info) throws Throwable {

        paramMap = this.transQueryParam (param);
        // The custom parameters are added after the translated ones, so on a key clash the custom
        // value wins.
        this.paramMap.putAll (param.getCustomParam ());
        //查询
        QFilter[] qFilters = this.buildFilter (paramMap);
        // The interest type is included in the selected entry columns so that normal and overdue
        // amounts can be grouped and signed separately.
        DataSet interestDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ifm_currentintbill", SELECT_FIELDS, qFilters, null);
        //获取明细的日期期间
        DataSet dateDataSet = interestDataSet.copy().groupBy(new String[]{"inneracctid", "inttype", "currency"})
                .min("startdate").max("enddate").finish();
        //按结算中心、内部账户、币种、计息类型、公司汇总
        DataSet totalDataGroupSet = interestDataSet.groupBy(new String[]{"settlecenterid", "settlecenter",
                "account", "inneracctid",  "intobjectid", "intobject", "currency", "inttype", "company"})
                .sum ("instprincipal").sum ("instamount")
                .finish ();
        //补齐每个内部账户的正常与逾期两类明细
        //将正常利息规则下的明细复制出来 作为逾期然后置0
        DataSet normalDataSet = totalDataGroupSet.copy().where ("inttype=\'normal\'");
        // Each normal group gets a zero-valued overdue copy. After regrouping, an account with
        // only normal entries shows a normal row plus a zero overdue row, while one with both
        // types keeps its sums unchanged, since zeros add nothing.
        DataSet normalDataSetCopy = normalDataSet.updateField ("inttype", "'overdue'")
                .updateField ("instprincipal", "0").updateField ("instamount", "0");
        //将逾期利息规则下的明细复制出来 作为正常然后置0
        DataSet overdueDataSet = totalDataGroupSet.copy().where ("inttype=\'overdue\'");
        // This is the mirror of the padding above, for accounts with only overdue entries. When
        // the regrouped rows are later signed, overdue principal is always negated, but overdue
        // interest is negated only when it is positive.
        DataSet overdueDataSetCopy = overdueDataSet.updateField ("inttype", "'normal'")
                .updateField ("instprincipal", "0").updateField ("instamount","0");

        //整合结果
        DataSet allResult = totalDataGroupSet
                .union (normalDataSetCopy, overdueDataSetCopy);
        //根据内部账户+计息类型+币种等字段重新分组
        DataSet allResultGroup = allResult.groupBy(new String[]{"settlecenterid", "settlecenter",
                "account", "inneracctid",  "intobjectid", "intobject", "currency", "inttype", "company"})
                .sum ("instprincipal").sum ("instamount")
                .finish ().addField("0","sumlevel");

        //逾期部分取负数
        allResultGroup = allResultGroup
                .updateField ("instprincipal","case when inttype='overdue' "+
                                         "then instprincipal*-1 else instprincipal end")
                .updateField ("instamount","case when inttype='overdue' and instamount >0 "+
                                        "then instamount*-1 else instamount "+"end");
        //关联明细的日期期间并计算计息天数
        allResultGroup = allResultGroup
                .leftJoin (dateDataSet)
                .on ("inneracctid", "inneracctid")
                .on ("inttype", "inttype")
                .on ("currency", "currency")
                .select (allResultGroup.getRowMeta ().getFieldNames (),
                        new String[]{"startdate","enddate"})
                .finish ()
                .orderBy (new String[]{"inneracctid", "inttype", "currency"})
                .addField ("DATEDIF(startdate,enddate,D)+1","instdays");

        //获取币种转换得到的汇率用于关联然后计算出目标币种累息
        DataSet exchangeRateDs = this.getExChangeDs (allResultGroup,param);
        // The left join keeps every grouped row even when no rate row matches its currency.
        DataSet exchangedDs = allResultGroup.leftJoin (exchangeRateDs)
                .on ("currency", "currency")
                .select (allResultGroup.getRowMeta ().getFieldNames (), new String[]{"tarcurrency","rate"})
                .finish ();
        //添加两个新计算出来的字段
        DataSet addResult = exchangedDs.addField ("instamount*rate",
                "instamountconvert")
                .addField ("instprincipal*rate",
                        "instprincipalconvert");
        // Subtotal and total rows are added according to the statistics dimension.
        DataSet result = this.getResultDataSet (addResult);

        String unit = (String) this.paramMap.get ("filter_currencyunit");
        // Both the original and converted amounts are rescaled; instdays is left as it is.
        result = ReportHelper.changeUnit (result, unit,Arrays.asList(new String[]{
                "instprincipal", "instprincipalconvert","instamount", "instamountconvert"
        }));
        return result;
    }

    private DataSet getResultDataSet(DataSet interestDataSet) {

        String statdim = (String) paramMap.get("filter_statdim");
        List<String> groupFields = new ArrayList<> (2);
        groupFields.add ("tarcurrency");
        String orderByField = "";
        String allSumField = "";

        // For any other dimension value, only tarcurrency groups the subtotals, and the sort and
        // total fields stay empty strings.
        switch(statdim){
            case "settlecenter":
                groupFields.add ("settlecenter");
                orderByField = "settlecenter";
                allSumField = "settlecenter";
                break;
            case "company":
                groupFields.add ("company");
                orderByField = "company";
                allSumField = "company";
                break;
        }

        // Subtotals sum only the converted amounts, which share tarcurrency within a group, while
        // the original amounts may be in different currencies.
        DataSet smallCalDs = this.addSubTotalDataSet (interestDataSet,groupFields,
               Arrays.asList (new String[]{"instprincipalconvert","instamountconvert"}) ,"intobject");
        DataSet resultDs = interestDataSet.union (smallCalDs).orderBy (new String[]{orderByField});
        // The grand total is grouped by tarcurrency and labelled in the dimension column.
        DataSet allCalDs = this.addAllTotalDataSet (resultDs,
                Arrays.asList (new String[]{"instprincipalconvert","instamountconvert"}),
                Collections.singletonList ("tarcurrency"), allSumField);

        resultDs = resultDs.union (allCalDs);

        // Returns a one-column empty DataSet in place of a null result.
        if (resultDs == null) {
            RowMeta emptyRowMeta = new RowMeta(
                    new String[]{"empty"}, new DataType[]{DataType.StringType});
            return Algo.create("EmptyDataSet").createDataSetBuilder(emptyRowMeta).build();
        }
        return resultDs;

    }

    private QFilter[] buildFilter(Map<String, Object> paramMap) {

        DynamicObject intobject = (DynamicObject) paramMap.get ("filter_intobject");
        Date startDate = (Date) paramMap.get ("filter_startdate");
        Date endDate = (Date) paramMap.get ("filter_enddate");
        // Rows need a non-zero settlement center, interest object and inner account and a
        // non-blank account number. The settlement center and company must also be in the
        // settlecenterIds and orgids lists from paramMap.
        QFilter qFilter = new QFilter("settlecenter", "!=", 0);
        qFilter.and("intobject", "!=", 0);
        qFilter.and("inneracct", "!=", 0);
        qFilter.and("inneracct.number", "!=", "");
        qFilter.and ("settlecenter", "in", paramMap.get ("settlecenterIds"));
        qFilter.and("inneracct.company.id", "in", paramMap.get("orgids"));
        //如果选择了内部账户
        if (EmptyUtil.isNoEmpty (intobject)) {
            qFilter.and("intobject", "=", intobject.getPkValue());
        }
        qFilter.and("biztype", "=", "currentint");
        // Both bounds include the boundary day of interestday.
        qFilter.and (new QFilter("interestday", ">=", startDate));
        qFilter.and (new QFilter("interestday", "<=", endDate));
        // Only the normal and overdue types are kept, the two that the padding step in query
        // handles.
        qFilter.and(new QFilter("entry.inttype", "in",
                Arrays.asList ("normal","overdue")));
        return qFilter.toArray();
    }

    private DataSet getExChangeDs(DataSet dataSet, ReportQueryParam param) {

        Long tarCurrencyId = (Long) paramMap.get ("filter_statcurrency");
        Long exChangeTableId = (Long) paramMap.get("exchageTableId");
        // org is read as a String and parsed with Long.valueOf, so it must hold a numeric value.
        String org = (String) paramMap.get("org");
        // Grouping by currency alone leaves one row per distinct currency, so each rate is
        // requested once.
        DataSet currencyDataSet = dataSet.copy().groupBy(new String[]{"currency"}).finish();
        return ReportHelper.getExChangeDataSet(currencyDataSet, exChangeTableId, tarCurrencyId, Long.valueOf(org));
    }
}
