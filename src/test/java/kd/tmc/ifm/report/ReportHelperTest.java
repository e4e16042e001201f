/*
 * Exercises the static helpers that the report forms share, against the example data. The helpers
 * cover default and authorized settlement centers, unit scaling, the org root and base currency,
 * and period lookup by date. They also cover per-currency exchange rate data sets and the inner
 * account filter built from a filter map. A test that needs other records edits a fresh copy of
 * the data and reloads it, and the base class reloads the example before each test, so no test
 * leaks into another.
 */
package kd.tmc.ifm.report;

import static kd.tmc.ifm.report.AccountBalanceReportTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.ifm.report.helper.BalanceReportFilterParamHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

class ReportHelperTest extends ReportTestBase {

    /**
     * Builds a one-column BigDecimal data set named by field, with one row per value in the given
     * order; duplicate values stay as separate rows.
     */
    private static DataSet ds(String field, Object... values) {
        return Algo.create("").createDataSet(List.of(values).stream().map(v -> new Object[] {v}).toList(),
                new RowMeta(new String[] {field}, new DataType[] {DataType.BigDecimalType}));
    }

    /**
     * Wraps one record loaded by primary key in a collection, which is the shape a multi-select
     * filter value takes in the filter map.
     */
    private static DynamicObjectCollection records(String entity, long id) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.add(BusinessDataServiceHelper.loadSingle(id, entity));
        return c;
    }

    @Test
    void finOrgDefaultIsTheOrgsClearingHouseElseTheFirstAuthorizedByCreateTime() {
        JSONObject d = data();
        // 11 (org 101) is no clearing house; 12 (org 102) was created before 10 (today-400).
        d.getJSONArray("bd_finorginfo").addAll(JSON.parseArray(
                "[{id:11,org:101,finorgtype:2},{id:12,org:102,finorgtype:1,createtime:'today-500'}]"));
        load(d);
        assertEquals("[10]", ids(ReportHelper.getFinOrgDefaultValue("ifm", "x").toArray()));
        // load() sets the org back to 1, so the switch to org 101 must follow it; org 101's own
        // center does not qualify, so the fallback by create time applies.
        RequestContext.get().setOrgId(101);
        assertEquals("[12]", ids(ReportHelper.getFinOrgDefaultValue("ifm", "x").toArray()));
        // Under an app other than ifm no default is given at all: the result is null rather than
        // an empty collection.
        assertNull(ReportHelper.getFinOrgDefaultValue("cas", "x"));
        // The authorized org ids for user 1 come back as a list of Long: org 1 and the two company
        // orgs 101 and 102.
        assertEquals(List.of(1L, 101L, 102L), ReportHelper.getAuthOrgIds(1, "ifm", "x"));
    }

    @Test
    void unitRootBaseCurrencyAndPeriod() {
        // 250000 / 10000 = 25
        assertAmount("25", ReportHelper.changeUnit(ds("a", 250000), "TenThousand", List.of("a")).iterator().next().get("a"));
        assertEquals("1", ReportHelper.getOrgRootId("01"));
        // Before the org setting names a casbasecurrency, org 1's base currency is 1; setting it
        // to 2 below changes the result, so the org setting takes precedence.
        assertEquals(1L, ReportHelper.getBaseCurrency(1L).getLong("id"));
        JSONObject d = data();
        d.getJSONArray("bd_orgsetting").getJSONObject(0).put("casbasecurrency", 2);
        // An adjustment period over today, ahead of P2.
        d.getJSONArray("bd_period").add(0, JSON.parseObject("{id:3,periodtype:1,isadjustperiod:true,begindate:'today',enddate:'today'}"));
        load(d);
        assertEquals(2L, ReportHelper.getBaseCurrency(1L).getLong("id"));
        // Period 3 covers today and is listed first but is not returned: today maps to period 2
        // and thirty days ago to period 1, so adjustment periods are skipped.
        assertEquals("[2, 1]", ids(ReportHelper.getPeriodByDate(day(0), 1L), ReportHelper.getPeriodByDate(day(-30), 1L)));
    }

    @Test
    void exchangeDataSetHasOneRatePerCurrencyOrNamesTheMissingOne() {
        // Currency 2 appears twice, yet the map holds two entries, so the result has one rate row
        // per distinct currency.
        DataSet currencies = ds("currency", 1, 2, 2);
        Map<Long, BigDecimal> rates = new HashMap<>();
        for (Row r : ReportHelper.getExChangeDataSet(currencies, null, 1L, 1L)) {
            rates.put(r.getLong("currency"), r.getBigDecimal("rate"));
        }
        // CNY to itself 1; USD to CNY 7.1 from org 1's table.
        assertEquals(2, rates.size());
        assertAmount("1", rates.get(1L));
        assertAmount("7.1", rates.get(2L));
        JSONObject d = data();
        // With every exchange rate removed there is no USD-to-CNY rate, so the same kind of call
        // throws a business error naming the missing pair instead of returning a data set.
        d.getJSONArray("bd_exrate").clear();
        load(d);
        assertEquals("总部找不到美元兑人民币的汇率", assertThrows(KDBizException.class,
                () -> ReportHelper.getExChangeDataSet(currencies, 1L, 1L, 1L)).getMessage());
    }

    @Test
    void accountFilterKeepsInnerOpenAccountsOfTheChosenCenterCompaniesCurrenciesAndKinds() {
        JSONObject d = data();
        JSONArray a = d.getJSONArray("bd_accountbanks");
        // Account 204 is a copy of account 201's JSON with only its id and status changed, so it
        // matches every later condition that 201 matches except the open-status one.
        a.add(JSON.parseObject(a.getString(0)).fluentPut("id", 204).fluentPut("acctstatus", "closed"));
        load(d);
        // The map must be mutable because filter keys are added step by step; filter_close false
        // keeps closed accounts out.
        Map<String, Object> p = new HashMap<>(Map.of("filter_close", false));
        assertEquals("[201, 202, 203]", keys(p));
        // Blank kinds and an empty usage selection add no filter.
        p.put("filter_acctprop", "");
        p.put("filter_accttype", "");
        p.put("filter_acctuseage", new DynamicObjectCollection());
        assertEquals("[201, 202, 203]", keys(p));
        // Turning filter_close on lets the closed copy 204 into the result.
        p.put("filter_close", true);
        assertEquals("[201, 202, 203, 204]", keys(p));
        // Company 101 drops 203, CNY drops 202; center, property, type and usage match the rest.
        p.put("filter_settlementcenter", BusinessDataServiceHelper.loadSingle(10L, "bd_finorginfo"));
        p.put("filter_company", records("bos_org", 101));
        p.put("filter_orgcurrency", records("bd_currency", 1));
        p.put("filter_acctprop", ",1,");
        p.put("filter_accttype", ",basic,");
        p.put("filter_acctuseage", records("bd_acctproperty", 1));
        assertEquals("[201, 204]", keys(p));
        // Choosing account 204 narrows the result to it alone, so the account condition is
        // combined with the others rather than replacing them.
        p.put("filter_bankaccount", records("bd_accountbanks", 204));
        assertEquals("[204]", keys(p));
        // Property 2 matches neither 201 nor its copy 204, so the list is empty.
        p.put("filter_acctprop", ",2,");
        assertEquals("[]", keys(p));
    }

    /**
     * Runs the built filter as a primary-key query on bd_accountbanks with a null order argument
     * and a limit of -1, and renders the keys as list text such as "[201, 204]".
     */
    private static String keys(Map<String, Object> p) {
        return QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", BalanceReportFilterParamHelper.buildAccountFilter(p),
                null, -1).toString();
    }
}
