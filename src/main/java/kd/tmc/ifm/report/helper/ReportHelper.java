/*
 * Shared helpers for treasury reports: picking a default finance organization for the filter,
 * dividing amount columns by a display unit, building a currency-to-target exchange rate data set,
 * and looking up periods, base currencies and org-tree roots. getFinOrgDefaultValue narrows
 * candidates through getFinOrgIds (clearing-type finance org types) and getAuthOrgIds
 * (organizations the user is authorized for). getExChangeDataSet reads currencies from a given
 * data set and returns a new one with one rate row per distinct currency. The methods keep no
 * state between calls.
 */
package kd.tmc.ifm.report.helper;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.ReportUnitEnum;

/**
 * description:报表帮助类
 *
 */
public class ReportHelper {


    //获取财务组织默认值
    public static DynamicObjectCollection getFinOrgDefaultValue(String appId,String entityName) {
        // Only the ifm application gets a default; any other appId returns null.
        if(StringUtils.equals("ifm",appId)) {
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObjectCollection finOrgCols = new DynamicObjectCollection();

            //先取当前用户财务组织关联的管理组织默认值
            long orgId = RequestContext.get().getOrgId();
            // First choice is the finance organization record linked to the user's current
            // organization, limited to clearing-type finance org types.
            QFilter finOrgFilter = new QFilter("org","=",orgId);
            //获取清算类型的财务组织类型
            List<Object> finOrgTypeIds = getFinOrgIds();
            QFilter finTypeFilter = new QFilter("finorgtype","in", finOrgTypeIds);
            DynamicObject finOrgDyn = TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo", new QFilter[]{finOrgFilter,finTypeFilter});
            if(EmptyUtil.isNoEmpty(finOrgDyn)){
                finOrgCols.add(finOrgDyn);
            }else {
                //当登录用户所在的管理组织无法关联到财务组织时，默认返回有权限的第一个财务组织
                List<Long> orgIds = getAuthOrgIds(currUserId, appId, entityName);
                // Fallback: among the organizations the user is authorized for in this app and
                // entity, primary keys are ordered by createtime with a limit of 1, so the
                // earliest created matching finance organization is chosen.
                QFilter allOrgFilter = new QFilter("org","in",orgIds);
                List<Object> finOrgIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[]{allOrgFilter,finTypeFilter}, "createtime", 1);

                if(EmptyUtil.isNoEmpty(finOrgIds)){
                    finOrgDyn = TmcDataServiceHelper.loadSingle(finOrgIds.get(0), "bd_finorginfo");
                    finOrgCols.add(finOrgDyn);
                }
            }
            // An empty result is returned as null, so callers test for null rather than for size.
            if(finOrgCols.size() == 0){
                return null;
            }else {
                return finOrgCols;
            }
        }
        return null;
    }

    /**
     * description: 查询清算类型的财务组织类型
     * @return: List<Object>
     */
    public static List<Object> getFinOrgIds(){
        //清算类型且已启用
        QFilter finOrgFilter = new QFilter("type","=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        // Only enabled types are kept; the flag is compared as the string "1".
        finOrgFilter.and("enable", "=", "1");
        List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorgtype", finOrgFilter.toArray(), "", -1);
        return finOrgTypeIds;
    }

    public static List<Long> getAuthOrgIds(long currUserId, String appId, String entityName) {
        // Delegates to the shared org helper, passing a fixed permission item id unchanged.
        return TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
    }


    /**
     * description: 根据不同单位改变金额
     * @return: DataSet
     */
    public static DataSet changeUnit(DataSet origDS,String unit,List<String> changeFields){
        // The divisor comes from ReportUnitEnum for the unit key, and each listed field is
        // rewritten with an expression string such as "amount/1000" when the divisor is "1000".
        DataSet ds = origDS.copy();
        String divisor = ReportUnitEnum.getValueByUnitKey(unit);
        for (String changeField:changeFields){
            // Fields are updated one after another, each update applied to a copy of the previous
            // result.
            ds = ds.copy().updateField(changeField,String.format("%s/%s",changeField,divisor));
        }
        return ds;
    }

    /**
     * description: 获取当前组织维度根节点ID
     * @return: String
     */
    public static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // Returns null when the view has no root node.
        return  rootNode != null ? rootNode.getId(): null;
    }

    /**
     * description: 查询组织维度默认汇率表
     * @return: Long
     */
    @Deprecated
    public static Long getExchageTableId(Long orgId) {
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }

    public static DynamicObject getBaseCurrency(Long orgId){
        DynamicObject baseCcy = TmcBusinessBaseHelper.getCasBaseCurrency(orgId);

        // The cas base currency is preferred; the general base currency is used only when it is
        // null.
        if(baseCcy == null) {
            baseCcy = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        }

        return  baseCcy ;
    }

    /**
     * description: 构建汇率转换数据集
     * @return: DataSet
     */
    public static DataSet getExChangeDataSet(DataSet currencyDataSet,Long exChangeTableId,Long tarCurrencyId,Long orgId){
        // Without a table id, the organization's default exchange table is used.
        if (EmptyUtil.isEmpty(exChangeTableId)) {
            exChangeTableId = TmcBusinessBaseHelper.getExchageTableId(orgId);
        }
        List<Field> field = new ArrayList<>();
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("tarcurrency", DataType.LongType));
        field.add(new Field("rate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        //规避重复查询外币币种汇率
        Map<Long,BigDecimal> rateMap = new HashMap<>();
        for (Row row : currencyDataSet) {
            Long currencyId = row.getLong("currency");
            // Each distinct currency is looked up once; later rows with the same currency reuse
            // the map entry.
            if(!rateMap.containsKey(currencyId)){
                // The target currency converts to itself at rate 1 without a lookup.
                if(currencyId.equals(tarCurrencyId)){
                    rateMap.put(currencyId,BigDecimal.ONE);
                }else {
                    // Reads the rate from the table for today's date, from the row's currency into
                    // the target currency.
                    BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exChangeTableId, currencyId,
                            tarCurrencyId, DateUtils.getCurrentDate());
                    // A missing rate stops the report with a business error naming the
                    // organization and both currencies.
                    if (exchangeRate == null) {
                        DynamicObject fromCurrency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency","name");
                        DynamicObject toCurrency = BusinessDataServiceHelper.loadSingleFromCache(tarCurrencyId,"bd_currency","name");
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org","name");
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s找不到%2$s兑%3$s的汇率", "ReportHelper_0", "tmc-ifm-report"),org.getString("name"),fromCurrency.getString("name"),toCurrency.getString("name")));
                    }
                    rateMap.put(currencyId,exchangeRate);
                }
            }
        }
        // Emits one (currency, tarcurrency, rate) row per distinct currency, in HashMap order
        // rather than input order; for input currencies 1, 1, 2 and target 2, two rows result and
        // currency 2 gets rate 1.
        for(Long currencyId : rateMap.keySet()){
            dsBuilder.append(new Object[]{currencyId, tarCurrencyId,rateMap.get(currencyId)});
        }

        return dsBuilder.build();
    }

    /**
     * description: 根据日期获取期间
     * @return: DynamicObject
     */
    public static DynamicObject getPeriodByDate(Date date,Long periodTypeId) {
        // Finds the period of the given type whose begin and end dates enclose the date, skipping
        // adjustment periods.
        QFilter[] filters = new QFilter[]{new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date), new QFilter("periodtype", "=", periodTypeId),new QFilter("isadjustperiod", "=", "0")};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    public static DataSet getEmptyDs(){
        // Builds a schema with one string column named empty and no rows, for use where a data set
        // is required but there is nothing to return.
        RowMeta emptyRowMeta = new RowMeta(new String[]{"empty"},new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(emptyRowMeta).build();
    }

    /**
     * description: 根据单位类型获取除数
     * @return: String
     */
    public static String getUnit(String currencyUnit){
        // 默认原币, 除以1
        String divisor = "1";
        // Unit names not listed keep the default "1"; for example "TenThousand" returns "10000"
        // and "Billion" returns "100000000".
        switch (currencyUnit) {
            // 原币
            case "Original":
                divisor = "1";
                break;
            // 千
            case "Thousand":
                divisor = "1000";
                break;
            // 万
            case "TenThousand":
                divisor = "10000";
                break;
            // 百万
            case "Million":
                divisor = "1000000";
                break;
            // 亿
            case "Billion":
                divisor = "100000000";
                break;
        }
        return divisor;
    }
}
