/*
 * Builds an average-balance report over inner bank accounts for a day, month, quarter or year
 * range. query turns the filter into per-period column keys, loads the matching accounts from
 * bd_accountbanks and their balances from ifm_accountbalance, and then averages the amounts. It
 * pivots each account and currency onto one row with one column per period, and adds a total row
 * when only one currency is present. The column builders called from getColumns read monthCol and
 * seasonCol, which only query fills. So the month, quarter and year columns exist only after query
 * has run on the same instance.
 */
package kd.tmc.ifm.report.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.enums.DateTypeEnum;

/**
 * transQueryParam and addAllTotalDataSet are inherited from AbstractTmcListDataPlugin and are not
 * defined in this class.
 */
public class AvgBalanceDataListPlugin extends AbstractTmcListDataPlugin {

    private static Log logger = LogFactory.getLog(AvgBalanceDataListPlugin.class);
    /**
     * The seven fixed output fields, in the same order as DATATYPES. Each getAvgDataSetBy* method
     * except the daily one appends its period keys to this list before pivoting, so the pivoted
     * row layout is these seven fields followed by the period columns.
     */
    private List<String> dynamicColList =  new ArrayList<String>(){{
        add("settlementcenter");
        add("company");
        add("account");
        add("accountname");
        add("acctpurpose");
        add("currency");
        add("avgbalance");
    }};

    /**
     * Types of the seven fixed fields by position: the settlement-center name is a string, the
     * next five hold ids or ids used as base data, and avgbalance is a decimal. getRowToColDataSet
     * relies on this length to tell fixed fields from period columns.
     */
    private DataType[] DATATYPES = {DataType.StringType, DataType.LongType,DataType.LongType,DataType.LongType,DataType.LongType,DataType.LongType,DataType.BigDecimalType};
    /**
     * Period keys for the MONTH type ("m" + year + month without leading zero) and for the YEAR
     * type ("m" + year). query fills it, and the monthly and yearly column and pivot methods read
     * it.
     */
    List<String> monthCol = new ArrayList<>(10);
    /**
     * Quarter keys of the form "m" + year + quarter digit, sorted, filled by query for the SEASON
     * type.
     */
    List<String> seasonCol = new ArrayList<>(10);

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
        // Only the filter_type item is read here; if it is absent, type stays empty and falls
        // through to the yearly columns.
        List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
        String type = "";
        for(FilterItemInfo filterItem : filterItems){
            if("filter_type".equals(filterItem.getPropName())){
                type = (String) filterItem.getValue();
                break;
            }
        }
        // Columns are appended to the list the caller passed in, and that same list is returned.
        createColumnsByType(columns, type);
        return columns;
    }

    /** 根据不同日期类型生成不同列 */
    private void createColumnsByType(List<AbstractReportColumn> columns, String type) {
        // Any type other than DAY, MONTH or SEASON, including an empty one, builds the yearly
        // columns.
        if(DateTypeEnum.DAY.getValue().equals(type)){
            getDynamicColByDay(columns);
        }else if(DateTypeEnum.MONTH.getValue().equals(type)){
            getDynamicColByMonth(columns);
        }else if(DateTypeEnum.SEASON.getValue().equals(type)){
            getDynamicColBySeason(columns);
        }else{
            getDynamicColByYear(columns);
        }
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // The filter values come from the inherited transQueryParam as a map keyed by the filter
        // field names used below.
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        DynamicObjectCollection bankAccount = (DynamicObjectCollection) paramMap.get("filter_bankaccount");
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_enddate");
        String type = (String) paramMap.get("filter_type");
        // The formatted strings feed both the year extraction below and getMonthBetweenDate, whose
        // "yyyy-MM" parser reads only their leading year and month.
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDatestr = sdfs.format(startDate);
        String endDatestr = sdfs.format(endDate);
        int startYear = Integer.parseInt(startDatestr.substring(0,4));
        int endYear = Integer.parseInt(endDatestr.substring(0,4));
        //获取动态列并取值
        if(DateTypeEnum.MONTH.getValue().equals(type)){
            List<String> months = getMonthBetweenDate(startDatestr, endDatestr);
            for(String month : months){
                String yearStr = month.substring(0,4);
                String monthStr = month.substring(5);
                //特殊处理：10月若去掉0会变成1，所以10月不替换
                if(!"10".equals(monthStr)){
                    monthStr = monthStr.replace("0","");
                }
                // Keys must equal the "m" + year + month string that getRowToColDataSet builds
                // from the numeric Month(bizdate) value, e.g. 2023-03 gives m20233, 2023-10 gives
                // m202310 and 2023-12 gives m202312.
                monthCol.add("m"+yearStr+monthStr);
            }
        }else if(DateTypeEnum.SEASON.getValue().equals(type)){
            // The quarter filters arrive as strings and are parsed to ints 1 to 4, combined with
            // the years of the chosen start and end dates.
            String startSeason = (String) paramMap.get("filter_startseason");
            String endSeason = (String) paramMap.get("filter_endseason");
            //根据季度开始截止日期取日期范围
            startDate = getFirstDateByYearSeason(startYear,Integer.parseInt(startSeason));
            Date tempDate = getFirstDateByYearSeason(endYear,Integer.parseInt(endSeason));
            // The end date becomes DateUtils.getLastSeasonDate of the first day of the end
            // quarter, so the balance window covers whole quarters.
            endDate = DateUtils.getLastSeasonDate(tempDate);
            //据日期范围获取动态列
            LocalDate sdate =  startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate edate =  endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // For example, a range from 2023-02-01 to 2024-03-31 yields m20231 through m20234 plus
            // m20241.
            seasonCol = getSeasonList(sdate, edate);
        }else if(DateTypeEnum.YEAR.getValue().equals(type)){
            //根据前端选中日期范围计算年份，确定年份动态列
            for(int i=0;i<endYear-startYear+1;i++){
                // For example, a range from 2021 to 2023 adds m2021, m2022 and m2023.
                monthCol.add("m"+(startYear + i));
            }
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) paramMap.get("filter_currency");
        //余额查询条件：银行账户+币别+日期
        List<QFilter> balQFilterList = new ArrayList<>();
        //根据选择时间维度查询不同时间日期
        balQFilterList.add(new QFilter("bizdate", ">=", getStartDate(startDate, type)));
        // The bizdate window is widened per type by getStartDate and getEndDate, so monthly and
        // yearly averages cover whole months and years.
        balQFilterList.add(new QFilter("bizdate", "<=", getEndDate(endDate, type)));
        if (!CollectionUtils.isEmpty(bankAccount)) {
            // The selected bank accounts are also applied in buildAccountFilter; the later
            // innerAcctIds filter narrows the balances to the accounts that pass every account
            // condition.
            balQFilterList.add(new QFilter("accountbank.id", "in", bankAccount.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        Object[] ccys = null;
        if (!CollectionUtils.isEmpty(currency)) {
            ccys = currency.stream().map(DataEntityBase::getPkValue).toArray();
            balQFilterList.add(new QFilter("currency.id", "in", ccys));
        }
        //获取账户（包含动态条件/内部账户大条件）
        QFilter[] innerAccountFilters = buildAccountFilter(paramMap);
        //查询符合上述条件的所有账户
        String selectFieldsAcct = "id,bank.name settlementcenter,company.id company,acctproperty.id acctpurpose";
        // Bank name is renamed settlementcenter and the property id is renamed acctpurpose, so the
        // join output matches the fixed field names in dynamicColList.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accountbanks", selectFieldsAcct, innerAccountFilters, null);

        //收集内部账户id，无账户时返回空数据集
        List<Long> innerAcctIds = new ArrayList<>(10);
        // A copy is iterated so that accountDataSet itself is still available for the join in
        // resultDataSetByType.
        Iterator<Row> innerAcctIdRow = accountDataSet.copy().iterator();
        while (innerAcctIdRow.hasNext()) {
            Row idRow = innerAcctIdRow.next();
            innerAcctIds.add(idRow.getLong("id"));
        }
        // With no matching account, a one-column "empty" data set with no rows is returned and the
        // balance query is skipped.
        if (innerAcctIds.size() == 0) {
            RowMeta emptyRowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
            return Algo.create("EmptyDataSet").createDataSetBuilder(emptyRowMeta).build();
        }
        // Balances are kept only for accounts that passed the inner-account, status, usage and
        // settlement-center conditions.
        balQFilterList.add(new QFilter("accountbank.id", "in", innerAcctIds));
        String selectFields = "id,accountbank.id,currency.id,amount,bizdate";
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ifm_accountbalance", selectFields,
                balQFilterList.toArray(new QFilter[0]), null);

        DataSet result = resultDataSetByType(balanceDataSet, accountDataSet, type);
        // An unknown type gives null from resultDataSetByType, and null or empty results are both
        // replaced by the same empty one-column data set.
        return result != null && !result.isEmpty() && result.hasNext() ? result
                : Algo.create("EmptyDataSet").createDataSetBuilder(new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType})).build();
    }

    /**
     * Dispatches on the date type; any value other than DAY, MONTH, SEASON or YEAR yields null.
     */
    private DataSet resultDataSetByType(DataSet balanceDataSet, DataSet accountDataSet, String type) {
        if(DateTypeEnum.DAY.getValue().equals(type)){
            return getAvgDataSetByDay(balanceDataSet, accountDataSet);
        }else if(DateTypeEnum.MONTH.getValue().equals(type)){
            return getAvgDataSetByMonth(balanceDataSet, accountDataSet);
        }else if(DateTypeEnum.SEASON.getValue().equals(type)){
            return getAvgDataSetBySeason(balanceDataSet, accountDataSet);
        }else if(DateTypeEnum.YEAR.getValue().equals(type)){
           return getAvgDataSetByYear(balanceDataSet, accountDataSet);
        }else{
            return null;
        }
    }

    /** 按天获取平均余额（账户余额取平均） */
    private DataSet getAvgDataSetByDay(DataSet balanceDataSet, DataSet accountDataSet){
        // One average per account and currency over every balance row in the window; for example,
        // rows of 100, 200 and 300 give an avgbalance of 200.
        DataSet balanceDataGroup = balanceDataSet.groupBy(new String[]{"accountbank.id", "currency.id"}).avg("amount", "avgbalance").finish();
        //账户表过滤数据
        DataSet resultDataSet = balanceDataGroup.join(accountDataSet, JoinType.INNER).on("accountbank.id", "id")
                .select(new String[]{"settlementcenter", "company","id account","id accountname","acctpurpose",
                        "currency.id currency","avgbalance"}).finish().addField("0", "sumlevel");
        //按天查询加一行合计
        Iterator<Row> iterator = resultDataSet.copy().iterator();
        // Distinct currencies are counted on a copy so that resultDataSet can still be unioned
        // afterwards.
        Set<Long> currencySet = new HashSet<>(1);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            currencySet.add(row.getLong("currency"));
        }
        // 合计行
        if (currencySet.size() == 1) {
            // The total row is added only when exactly one currency appears, so amounts in
            // different currencies are never combined into one total.
            DataSet sumAllDs = addAllTotalDataSet(resultDataSet, Collections.singletonList("avgbalance"),
                    Collections.singletonList("currency"), "settlementcenter");
            resultDataSet = resultDataSet.union(sumAllDs);
        }
        return resultDataSet;
    }

    /** 按月获取平均余额（账户余额按月取平均） */
    private DataSet getAvgDataSetByMonth(DataSet balanceDataSet, DataSet accountDataSet){
        // Year and month are derived from bizdate so that each group is one account, currency and
        // calendar month.
        DataSet avgbyMonth = balanceDataSet.addField("Year(bizdate)", "year").addField("Month(bizdate)", "month");
        // Each group average becomes one row that the pivot later places under key "m" + year +
        // month.
        DataSet avgbyMonthGroup = avgbyMonth.groupBy(new String[]{"accountbank.id", "currency.id","year","month"}).avg("amount", "avgbalance").finish();
        //账户表过滤数据
        DataSet resultDataSet = avgbyMonthGroup.join(accountDataSet, JoinType.INNER).on("accountbank.id","id")
                .select(new String[]{"settlementcenter","company","id account","id accountname","acctpurpose",
                        "currency.id currency","year","month","avgbalance"}).finish();
        // The month keys are appended after the seven fixed fields, giving the pivot its column
        // layout.
        dynamicColList.addAll(monthCol);
        // Rows are pivoted before the sumlevel marker is added, so every detail row carries
        // sumlevel "0".
        DataSet result = getRowToColDataSet(resultDataSet, dynamicColList, monthCol, "month").addField("0", "sumlevel");
        //按月查询加一行合计
        Iterator<Row> iterator = resultDataSet.copy().iterator();
        Set<Long> currencySet = new HashSet<>(1);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            currencySet.add(row.getLong("currency"));
        }
        // 合计行
        if (currencySet.size() == 1) {
            // The month columns are passed as the amounts to total on the pivoted rows.
            DataSet sumAllDs = addAllTotalDataSet(result, monthCol, Collections.singletonList("currency"), "settlementcenter");
            result = result.union(sumAllDs);
        }
        return result;
    }

    /** 按季度获取平均余额（账户余额按季取平均） */
    private DataSet getAvgDataSetBySeason(DataSet balanceDataSet, DataSet accountDataSet){
        // Months 1 to 3 map to '1', 4 to 6 to '2', 7 to 9 to '3' and all others to '4', matching
        // the last digit of the seasonCol keys.
        DataSet avgbySeason = balanceDataSet.addField("Year(bizdate)", "year")
                .addField("Month(bizdate)", "month").addField("case when month >=1 and month <= 3 then '1' when month >=4 and month <= 6 then '2' when month >= 7 and month <= 9 then '3' else '4' end", "season");
        // Grouping by year and quarter gives one average per account, currency and quarter.
        DataSet avgbySeasonGroup = avgbySeason.groupBy(new String[]{"accountbank.id", "currency.id","year","season"}).avg("amount", "avgbalance").finish();
        //账户表过滤数据
        DataSet resultDataSet = avgbySeasonGroup.join(accountDataSet, JoinType.INNER).on("accountbank.id","id")
                .select(new String[]{"settlementcenter","company","id account","id accountname","acctpurpose",
                        "currency.id currency","year","season","avgbalance"}).finish();
        //行转列
        dynamicColList.addAll(seasonCol);
        // The pivot looks up the "season" field, so a group for 2023 quarter 2 lands in column
        // m20232.
        DataSet result = getRowToColDataSet(resultDataSet, dynamicColList, seasonCol, "season").addField("0", "sumlevel");
        //按季查询加一行合计
        Iterator<Row> iterator = resultDataSet.copy().iterator();
        Set<Long> currencySet = new HashSet<>(1);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            currencySet.add(row.getLong("currency"));
        }
        // 合计行
        if (currencySet.size() == 1) {
            DataSet sumAllDs = addAllTotalDataSet(result, seasonCol, Collections.singletonList("currency"), "settlementcenter");
            result = result.union(sumAllDs);
        }
        return  result;
    }

    /** 按年获取平均余额（账户余额按年取平均） */
    private DataSet getAvgDataSetByYear(DataSet balanceDataSet, DataSet accountDataSet){
        // The month field added here is not part of the grouping key below.
        DataSet avgbyYear = balanceDataSet.addField("Year(bizdate)", "year").addField("Month(bizdate)", "month");
        // One average per account, currency and calendar year.
        DataSet avgbyYearGroup = avgbyYear.groupBy(new String[]{"accountbank.id", "currency.id","year"}).avg("amount", "avgbalance")
                .finish();
        //账户表过滤数据
        DataSet resultDataSet = avgbyYearGroup.join(accountDataSet, JoinType.INNER).on("accountbank.id","id")
                .select(new String[]{"settlementcenter","company","id account","id accountname","acctpurpose",
                        "currency.id currency","year","avgbalance"}).finish();
        //行转列
        dynamicColList.addAll(monthCol);
        // Passing "year" makes the pivot use an empty suffix, so a 2023 average lands in column
        // m2023.
        DataSet result = getRowToColDataSet(resultDataSet, dynamicColList, monthCol, "year").addField("0", "sumlevel");
        //按年查询加一行合计
        Iterator<Row> iterator = resultDataSet.copy().iterator();
        Set<Long> currencySet = new HashSet<>(1);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            currencySet.add(row.getLong("currency"));
        }
        // 合计行
        if (currencySet.size() == 1) {
            // The year columns are the amounts totalled in the extra row.
            DataSet sumAllDs = addAllTotalDataSet(result, monthCol, Collections.singletonList("currency"), "settlementcenter");
            result = result.union(sumAllDs);
        }
        return result;
    }

    /**
     * 获取动态条件起始日期
     */
    private Date getStartDate(Date startdate,String type) {
        // DAY and SEASON pass the date through DateUtils.getDataFormat with true; for SEASON,
        // query has already moved the start to the first day of the start quarter.
        if(DateTypeEnum.DAY.getValue().equals(type)){
            return DateUtils.getDataFormat(startdate, true);
        }else if(DateTypeEnum.MONTH.getValue().equals(type)){
            // MONTH widens the start to the first day of its month, and YEAR (below) to the first
            // day of its year.
            return DateUtils.getFirstDayOfMonth(startdate);
        }else if(DateTypeEnum.SEASON.getValue().equals(type)){
            return DateUtils.getDataFormat(startdate, true);
        }else if(DateTypeEnum.YEAR.getValue().equals(type)){
            return DateUtils.getFirstYearDate(startdate);
        }else{
            return null;
        }
    }

    /**
     * 获取动态条件截止日期
     */
    private Date getEndDate(Date enddate,String type) {
        // The end bound uses DateUtils.getDataFormat with false; MONTH and YEAR first move the
        // date to the last day of its month or year.
        if(DateTypeEnum.DAY.getValue().equals(type)){
            return DateUtils.getDataFormat(enddate, false);
        }else if(DateTypeEnum.MONTH.getValue().equals(type)){
            return DateUtils.getDataFormat(DateUtils.getLastDayOfMonth(enddate), false);
        }else if(DateTypeEnum.SEASON.getValue().equals(type)){
            return DateUtils.getDataFormat(enddate, false);
        }else if(DateTypeEnum.YEAR.getValue().equals(type)){
            return DateUtils.getDataFormat(DateUtils.getLastYearDate(enddate), false);
        }else{
            return null;
        }
    }

    /** 行转列：每个账户+币别一行，平均余额按年/月/季填入对应动态列 */
    private DataSet getRowToColDataSet(DataSet resultDataSet, List<String> dynamicColList, List<String> monthCol, String type) {
        // Output columns are the names in dynamicColList, which holds the seven fixed fields
        // followed by the period keys.
        String[] FIELDS = dynamicColList.toArray(new String[dynamicColList.size()]);
        DataType[] DATATYPES_MONTH = new DataType[monthCol.size()];
        for(int i=0; i<monthCol.size();i++){
            DATATYPES_MONTH[i] = DataType.BigDecimalType;
        }
        // The seven fixed types are followed by one decimal type per period column, so the types
        // line up by position with FIELDS.
        DataType[] DATATYPES_All = (DataType[])ArrayUtils.addAll(DATATYPES,DATATYPES_MONTH);
        Collection<Object[]> coll = new ArrayList<Object[]>();
        RowMeta createRowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES_All);
        // Arrays appended to coll further down become the rows of the returned data set, which is
        // built over this input.
        CollectionInput collectionInput = new CollectionInput(createRowMeta, coll);
        DataSet createDataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[] { collectionInput });
        // 按账户、币别排序，同一账户币别的行相邻，才能合并为一行
        resultDataSet = resultDataSet.copy().orderBy(new String[] {"account", "currency"});
        // The first row with both account and currency non-empty seeds the current group, so that
        // row joins the first array instead of opening a new one.
        String preAccount = null;
        String preCurrency = null;
        for (Row row : resultDataSet.copy()) {
            preAccount = row.getString("account");
            preCurrency = row.getString("currency");
            if (EmptyUtil.isNoEmpty(preAccount) && EmptyUtil.isNoEmpty(preCurrency)) {
                break;
            }
        }
        // The first array is added before the loop and is filled by the rows of the seeding
        // account and currency.
        Object[] tempData = new Object[FIELDS.length];
        coll.add(tempData);
        String tempAccount = null;
        String tempCurrency = null;
        // Rows are sorted by account and currency, so a change in either value starts a new output
        // array and each pair produces exactly one row.
        for (Row row : resultDataSet.copy()) {
            tempAccount = row.getString("account");
            tempCurrency = row.getString("currency");
            // StringUtils.equals is used because account or currency values may be null.
            if (!StringUtils.equals(preAccount, tempAccount) || !StringUtils.equals(preCurrency, tempCurrency)) {
                tempData = new Object[FIELDS.length];
                coll.add(tempData);
                preAccount = tempAccount;
                preCurrency = tempCurrency;
            }

            String typeValue = "";
            // MONTH and SEASON take the month or quarter value as the suffix; for "year" the
            // suffix stays empty.
            if(Objects.nonNull(type) && !"year".equals(type)){
                typeValue = row.getString(type);
            }
            for (int i = 0; i < FIELDS.length; i++) {
                // For example, a row with year 2023 and month 3 gives m20233, which is the key
                // built in query.
                String dateStr = "m" + row.getString("year") + typeValue;
                // Fixed fields are copied from each row of the group, so they end up holding the
                // values of the group's last row.
                if (i < DATATYPES.length) {
                    tempData[i] = row.get(FIELDS[i]);
                } else if (FIELDS[i].equals(dateStr)) {
                    tempData[i] = row.get("avgbalance");
                    break;
                }
            }
        }
        return createDataSet;
    }

    /**
     * 根据年季节获取日期（精确到天）
     * @param year：年
     * @param season：季节(实际为1234)
     * @return 日期（精确到天）
     */
    private Date getFirstDateByYearSeason(int year, int season){
        // Calendar starts at the current instant, and only the fields set below are changed.
        Calendar calendar = Calendar.getInstance();
        //加入年份
        calendar.set(Calendar.YEAR, year);
        //加入日期为1号
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        //取时间凌晨00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        //加入季节对应的月份
        if (season == 1) {
            // Calendar months are zero-based, so quarters 1 to 4 start at indexes 0, 3, 6 and 9
            // (January, April, July and October); any other value leaves the current month.
            calendar.set(Calendar.MONTH, 0);
        } else if (season == 2) {
            calendar.set(Calendar.MONTH, 3);
        } else if (season == 3) {
            calendar.set(Calendar.MONTH, 6);
        } else if (season == 4) {
            calendar.set(Calendar.MONTH, 9);
        }
        return calendar.getTime();
    }

    /**
     * 获取季度数据
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 季度列表
     */
    private List<String> getSeasonList(LocalDate startTime, LocalDate endTime) {
        // Both ends are moved to the first of their month so that stepping one month at a time
        // reaches endTime exactly and includes its month.
        startTime = LocalDate.of(startTime.getYear(), startTime.getMonthValue(), 1);
        endTime = LocalDate.of(endTime.getYear(), endTime.getMonthValue(), 1);
        Set<String> set = new HashSet<>(10);
        for (LocalDate mark = startTime; mark.isBefore(endTime) || mark.isEqual(endTime);
             mark = mark.plusMonths(1)) {
            // (month + 2) / 3 maps months 1 to 3 to 1, 4 to 6 to 2, 7 to 9 to 3 and 10 to 12 to 4;
            // for example, August 2023 gives m20233.
            String season = "m"+mark.getYear() + ((mark.getMonthValue() + 2) / 3);
            set.add(season);
        }
        // The set removes the repeated quarter of consecutive months; since every key has the same
        // length, string order is also chronological.
        return set.stream().sorted().collect(Collectors.toList());
    }

    /**
     * 获取两个日期之间的月份
     * @param startTime:开始日期
     * @param endTime:结束日期
     * @return：月份集合
     */
    private List<String> getMonthBetweenDate(String startTime,String endTime){
        // The inputs are full "yyyy-MM-dd HH:mm:ss" strings; this parser reads only their
        // year-month prefix, which gives the first day of each month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        List<String>list = new ArrayList<>(12);
        try {
            Date startDate = sdf.parse(startTime);
            Date endDate = sdf.parse(endTime);
            // Inclusive of both ends; for example, 2023-11-15 to 2024-02-03 yields 2023-11,
            // 2023-12, 2024-01 and 2024-02.
            while (startDate.getTime() <= endDate.getTime()) {
                list.add(sdf.format(startDate));
                startDate = DateUtils.getNextMonth(startDate, 1);
            }
        } catch (ParseException e) {
            // On a parse failure the error is logged and whatever months were gathered, possibly
            // none, are returned.
            logger.error(e);
        }
        return list;
    }

    /**
     * Public and static, so the account conditions can be built from a parameter map without an
     * instance; the result always includes the inner-account condition.
     */
    public static QFilter[] buildAccountFilter(Map<String, Object> paramMap) {
        //构建银行账户的过滤条件：内部账户，账户状态（是否包含已销户），结算中心，使用性质，指定银行账户
        List<QFilter> filterList = new ArrayList<>();
        // Only accounts classified as inner accounts are reported.
        filterList.add(new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()));
        //是否包含已销户账户
        Boolean isincludeclose = (Boolean) paramMap.get("filter_isincludeclose");

        //指定银行账户
        DynamicObjectCollection bankAccount = (DynamicObjectCollection) paramMap.get("filter_bankaccount");
        //使用性质
        DynamicObjectCollection acctUseAge = (DynamicObjectCollection) paramMap.get("filter_acctuseage");
        DynamicObjectCollection settlementCenter = (DynamicObjectCollection) paramMap.get("filter_settlementcenter");
        // Closed accounts are excluded unless the user chose to include them;
        // filter_isincludeclose is unboxed here, so the map must hold a Boolean.
        if (!isincludeclose) {
            filterList.add(new QFilter("acctstatus", "not in", BankAcctStatusEnum.CLOSED.getValue()));
        }
        if(!Objects.isNull(acctUseAge)) {
            // The usage filter is added whenever the collection is non-null, and the primary keys
            // are cast to Long.
            filterList.add(new QFilter("inneracct.acctuseage", "in",  acctUseAge.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toList())));
        }
        if (!CollectionUtils.isEmpty(settlementCenter)) {
            // Settlement centers match on the inner account's finorg.
            filterList.add(new QFilter("inneracct.finorg", "in", settlementCenter.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toList())));
        }
        if (!CollectionUtils.isEmpty(bankAccount)) {
            // The selected accounts limit the account ids directly.
            filterList.add(new QFilter("id", "in", bankAccount.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        return filterList.toArray(new QFilter[0]);
    }

    /** 动态列按天，金额是平均金额 */
    private void getDynamicColByDay(List<AbstractReportColumn> columns){
        // The daily report has one average column over the whole range, shown in each row's
        // currency with zero values displayed.
        DecimalReportColumn column = new DecimalReportColumn();
        column.setCurrencyField("currency");
        column.setCaption(new LocaleString(ResManager.loadKDString("平均余额","AvgBalanceDataListPlugin_0","tmc-ifm-report")));
        column.setFieldKey("avgbalance");
        column.setWidth(new LocaleString("100px"));
        column.setFieldType("amount");
        // The same scale of 10 and currency field are used for the daily, monthly, quarterly and
        // yearly amount columns.
        column.setScale(10);
        column.setZeroShow(true);
        columns.add(column);
    }

    /** 动态列按月，金额是月平均金额 */
    private void getDynamicColByMonth(List<AbstractReportColumn> columns){
        // One column per month key, in query's order; it is empty if query has not filled
        // monthCol.
        for(String month : monthCol){
            DecimalReportColumn column = new DecimalReportColumn();
            column.setCurrencyField("currency");
            column.setFieldKey(month);
            column.setWidth(new LocaleString("100px"));
            column.setFieldType("amount");
            column.setCurrencyField("currency");
            column.setScale(10);
            column.setZeroShow(true);
            // Caption parts are cut from the key, so m20233 shows as 2023-3.
            String yearStr = month.substring(1,5);
            String monthStr = month.substring(5);
            String captionFormat = ResManager.loadKDString("平均余额(%1$s)","AvgBalanceDataListPlugin_1","tmc-ifm-report");
            String colName = String.format(captionFormat,  yearStr+"-"+monthStr);
            column.setCaption(new LocaleString(colName));
            columns.add(column);
        }
    }

    /** 动态列按季，金额是季平均金额 */
    private void getDynamicColBySeason(List<AbstractReportColumn> columns){
        //取唯一年份用于分组
        Set<String> yearGroupSet = new LinkedHashSet<>(8);
        // LinkedHashSet keeps the years in seasonCol's sorted order while removing repeats.
        for (String year: seasonCol){
            yearGroupSet.add(year.substring(1,5));
        }
        for(String yearStr : yearGroupSet){
            String yearTrans = ResManager.loadKDString("年","AvgBalanceReportFormListPlugin_5","tmc-ifm-report");
            String seasonTrans =  ResManager.loadKDString("季度","AvgBalanceReportFormListPlugin_6","tmc-ifm-report");
            ReportColumnGroup yearCol = new ReportColumnGroup();
            // When there is only one quarter in total, the group caption also names that quarter,
            // e.g. year 2023 quarter 2 for m20232.
            if(seasonCol.size()==1){
                yearCol.setCaption(new LocaleString(yearStr + yearTrans + (seasonCol.get(0)).substring(5) + seasonTrans));
            }else{
                yearCol.setCaption(new LocaleString(yearStr+yearTrans ));
            }
            yearCol.setFieldKey(yearStr);
            // Each quarter key is placed under its own year's group and labelled by its quarter
            // digit.
            for(String items : seasonCol){
                String year = items.substring(1,5);
                String season = items.substring(5);
                if(year.equals(yearStr)){
                    DecimalReportColumn column = new DecimalReportColumn();
                    column.setFieldKey(items);
                    column.setCaption(new LocaleString(season + seasonTrans));
                    column.setWidth(new LocaleString("100px"));
                    column.setFieldType("amount");
                    column.setCurrencyField("currency");
                    column.setScale(10);
                    column.setZeroShow(true);
                    yearCol.getChildren().add(column);
                }
            }
            columns.add(yearCol);
        }
    }

    /** 动态列按年，金额是年平均金额 */
    private void getDynamicColByYear(List<AbstractReportColumn> columns){
        // One column per year key; captions take the four-digit year from characters 1 to 4 of the
        // key.
        for(String month : monthCol){
            DecimalReportColumn column = new DecimalReportColumn();
            column.setCurrencyField("currency");
            column.setFieldKey(month);
            column.setWidth(new LocaleString("100px"));
            column.setFieldType("amount");
            column.setScale(10);
            column.setZeroShow(true);
            // For example, m2023 yields 2023 inside the localized caption format.
            String yearStr = month.substring(1,5);
            String captionFormat = ResManager.loadKDString("平均余额(%1$s)年","AvgBalanceDataListPlugin_2","tmc-ifm-report");
            String colName = String.format(captionFormat,  yearStr);
            column.setCaption(new LocaleString(colName));
            columns.add(column);
        }
    }

}
