/*
 * Drives the average-balance report form through the test host. Each test opens the form, changes
 * filters through the model, searches, and then asserts on model values, picker metadata, tips,
 * column keys, captions and rows. Tests that need their own balances build the fixture with
 * data(), change it and call load before open, because the form reads whatever was loaded when it
 * opens. Each expected amount is traced by hand as the sum of the balance records falling in a
 * period divided by their count. A total row is checked when one currency is filtered and is shown
 * to be absent when both currencies appear.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class AvgBalanceReportTest extends ReportTestBase {

    /**
     * These are the keys of the start date, end date and period type filters. The masks asserted
     * after each switch show what the type values do: 1 gives days, 2 gives months (the default),
     * and 3 and 4 give years, with seasons as well under 3.
     */
    private static final String S = "filter_startdate", E = "filter_enddate", T = "filter_type";

    /** 201 CNY: 2024-11-15 100, 11-20 200, 12-01 600, 2025-01-10 1000; 203 CNY: 12-01 50, 12-25 150; 202 USD: 12-01 10. */
    private static ReportView openWithBalances() {
        // This starts from the shared fixture and replaces its balance table outright, because
        // JSONObject.put overwrites the key. Only the seven records described in the javadoc are
        // then present.
        JSONObject d = data();
        d.put("ifm_accountbalance", JSON.parse("[{id:1,accountbank:201,currency:1,bizdate:'2024-11-15',amount:100},"
                + "{id:2,accountbank:201,currency:1,bizdate:'2024-11-20',amount:200},"
                + "{id:3,accountbank:201,currency:1,bizdate:'2024-12-01',amount:600},"
                + "{id:4,accountbank:201,currency:1,bizdate:'2025-01-10',amount:1000},"
                + "{id:5,accountbank:203,currency:1,bizdate:'2024-12-01',amount:50},"
                + "{id:6,accountbank:203,currency:1,bizdate:'2024-12-25',amount:150},"
                + "{id:7,accountbank:202,currency:2,bizdate:'2024-12-01',amount:10}]"));
        // The fixture must be loaded before open, or the form's queries would not see these
        // balances.
        load(d);
        return open("ifm_avgbalancerpt");
    }

    /**
     * This turns a filter value into its list of primary keys. Multi-select rows wrap the
     * referenced record in fbasedataid, so that record's key is used; otherwise the row's own key
     * is used. The argument must be a Collection, or the cast throws. An empty collection yields
     * an empty list, which is how the tests detect a cleared filter.
     */
    private static List<Object> ids(Object records) {
        return ((Collection<?>) records).stream().map(r -> (DynamicObject) r)
                .map(r -> r.containsProperty("fbasedataid") ? r.getDynamicObject("fbasedataid").getPkValue() : r.getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * This returns the most recent metadata pushed for a control, so each assertion sees only the
     * effect of the latest filter change. It throws if no metadata was ever recorded for the key.
     */
    private static Object last(ReportView v, String key) {
        List<Map<String, Object>> list = v.controlMetadata.get(key);
        return list.get(list.size() - 1);
    }

    /**
     * This builds the expected metadata when a picker's mask and its zh_CN caption change
     * together, for comparison with last.
     */
    private static Map<String, Object> mask(String mask, String caption) {
        return Map.of("item", Map.of("mask", mask), "caption", Map.of("zh_CN", caption));
    }

    @Test
    void openDefaultsAndTypeSwitch() {
        // On open, settlement center 10 is preselected and the type is 2, so both pickers show a
        // year-month mask.
        ReportView v = open("ifm_avgbalancerpt");
        IDataModel m = v.getModel();
        assertEquals(List.of(10L), ids(m.getValue("filter_settlementcenter")));
        assertEquals("2", m.getValue(T));
        assertEquals(mask("YYYY-MM", "开始年月"), last(v, S));
        assertEquals(mask("YYYY-MM", "结束年月"), last(v, E));
        // The current season comes from integer division: month 11 gives (11+2)/3 = 4, month 3
        // gives 5/3 = 1, and month 4 gives 2.
        String quarter = String.valueOf((LocalDate.now().getMonthValue() + 2) / 3);
        // Switching to type 3 recaptions both pickers as years and fills the start season with the
        // current season.
        m.setValue(T, "3");
        assertEquals(mask("YYYY", "开始年份"), last(v, S));
        assertEquals(mask("YYYY", "结束年份"), last(v, E));
        assertEquals(quarter, m.getValue("filter_startseason"));
        // Type 1 returns to exact dates and empties both season fields, which type 3 had filled.
        m.setValue(T, "1");
        assertEquals(mask("YYYY-MM-DD", "开始日期"), last(v, S));
        assertEquals(mask("YYYY-MM-DD", "结束日期"), last(v, E));
        assertNull(m.getValue("filter_startseason"));
        assertNull(m.getValue("filter_endseason"));
        // Type 4 keeps the year mask and fills the end season with the current season.
        m.setValue(T, "4");
        assertEquals(mask("YYYY", "开始年份"), last(v, S));
        assertEquals(quarter, m.getValue("filter_endseason"));
        // The start date bounds the end picker from below, the end date the start picker from above.
        m.setValue(S, day(-5));
        assertEquals(Map.of("item", Map.of("min", day(-5))), last(v, E));
        m.setValue(E, day(0));
        assertEquals(Map.of("item", Map.of("max", day(0))), last(v, S));
    }

    @Test
    void narrowingFilterClearsChosenAccount() {
        // The loop re-selects account 201 before every change, so each of the five filters is
        // shown to clear the account on its own. Setting the center to null counts as a change
        // too. keys[i] names the failing filter in the assertion message.
        IDataModel m = open("ifm_avgbalancerpt").getModel();
        String[] keys = {"filter_company", "filter_settlementcenter", "filter_currency", "filter_acctuseage", "filter_isincludeclose"};
        Object[] values = {101L, null, 1L, 1L, true};
        for (int i = 0; i < keys.length; i++) {
            m.setValue("filter_bankaccount", 201L);
            assertEquals(List.of(201L), ids(m.getValue("filter_bankaccount")));
            m.setValue(keys[i], values[i]);
            assertEquals(List.of(), ids(m.getValue("filter_bankaccount")), keys[i]);
        }
    }

    @Test
    void checksBeforeQueryEachShowTheirTip() {
        ReportView v = open("ifm_avgbalancerpt");
        IDataModel m = v.getModel();
        // Five searches each fail one check, in turn: no center, no start date, no end date, no
        // end season, then start season 4 after end season 1. The tips collect in that order, and
        // no search produces rows.
        m.setValue("filter_settlementcenter", null);
        Host.search(v);
        m.setValue("filter_settlementcenter", 10L);
        Host.search(v);
        m.setValue(S, day(0));
        Host.search(v);
        m.setValue(E, day(0));
        m.setValue(T, "3");
        m.setValue("filter_endseason", null);
        Host.search(v);
        m.setValue("filter_startseason", "4");
        m.setValue("filter_endseason", "1");
        Host.search(v);
        assertEquals(List.of("结算中心不能为空。", "开始日期不能为空。", "结束日期不能为空。", "季度不能为空。", "开始季度不能大于结束季度。"), v.tips);
        assertTrue(Host.rows(v).isEmpty());
        // Q4 of last year to Q1 of this year: the order only counts within one year.
        m.setValue(S, day(-366));
        Host.search(v);
        // The tip count stays at five, which shows this search passed the season-order check.
        assertEquals(5, v.tips.size());
    }

    @Test
    void queryByMonthPivotsAveragesWithTotalForOneCurrency() {
        ReportView v = openWithBalances();
        IDataModel m = v.getModel();
        // In month mode the range 11-18 to 12-20 is widened to whole months. That is why the 11-15
        // balance still counts toward November.
        m.setValue(S, "2024-11-18");
        m.setValue(E, "2024-12-20");
        m.setValue("filter_currency", 1L);
        Host.search(v);
        // The first six columns are fixed; one pivot column per month follows, keyed m plus
        // yyyyMM.
        List<String> keys = Host.columnKeys(v);
        assertEquals(List.of("m202411", "m202412"), keys.subList(6, keys.size()));
        assertEquals("平均余额(2024-11)", v.getReportList().getColumns().get(6).getCaption().toString());
        // The filter summary shows both dates truncated to year and month.
        assertTrue(v.filterText.endsWith("开始日期: 2024-11; 结束日期: 2024-12"), v.filterText);
        // Whole months 11-01..12-31: 201 Nov (100+200)/2 = 150, Dec 600 (2025-01-10 out); 203 Dec (50+150)/2 = 100;
        // total 150, 700.
        assertEquals(3, Host.rows(v).size());
        // Rows come in the order account 201, account 203, then the total, and each pivot cell
        // holds a BigDecimal.
        assertAmount("150", row(v, 0).get("m202411"));
        assertTrue(row(v, 0).get("m202411") instanceof BigDecimal);
        assertAmount("600", row(v, 0).get("m202412"));
        // Account 203 has no November balance, so its November cell is null rather than zero.
        assertNull(row(v, 1).get("m202411"));
        assertAmount("100", row(v, 1).get("m202412"));
        assertEquals("合计", row(v, 2).get("settlementcenter"));
        assertAmount("150", row(v, 2).get("m202411"));
        assertAmount("700", row(v, 2).get("m202412"));
        // Both currencies: 201, 202 and 203 rows, no total.
        m.setValue("filter_currency", null);
        Host.search(v);
        // With the currency filter cleared, accounts 201, 202 and 203 each give a row.
        assertEquals(3, Host.rows(v).size());
        assertTrue(Host.rows(v).stream().noneMatch(r -> "合计".equals(r.get("settlementcenter"))));
    }

    @Test
    void queryByDaySeasonAndYear() {
        ReportView v = openWithBalances();
        IDataModel m = v.getModel();
        m.setValue("filter_currency", 1L);
        // Day mode uses the exact dates and replaces the pivot with a single avgbalance column.
        m.setValue(T, "1");
        m.setValue(S, "2024-11-20");
        m.setValue(E, "2024-12-01");
        Host.search(v);
        // 201: (200+600)/2 = 400; 203: 50 (12-25 out); total 450.
        assertEquals("avgbalance", Host.columnKeys(v).get(6));
        assertAmount("400", row(v, 0).get("avgbalance"));
        assertAmount("50", row(v, 1).get("avgbalance"));
        assertAmount("450", row(v, 2).get("avgbalance"));
        assertTrue(v.filterText.endsWith("开始日期: 2024-11-20; 结束日期: 2024-12-01"), v.filterText);

        m.setValue(T, "3");
        // The end date moves into 2025, so season mode spans two years: season 4 of 2024 to season
        // 1 of 2025.
        m.setValue(E, "2025-02-01");
        m.setValue("filter_startseason", "4");
        m.setValue("filter_endseason", "1");
        Host.search(v);
        // Q4 from 10-01, so 11-15 counts: 201 (100+200+600)/3 = 300, 203 (50+150)/2 = 100, total 400; 2025 Q1: 201 1000.
        List<String> keys = Host.columnKeys(v);
        // Season columns are keyed m plus the year and the season number, and each year's seasons
        // sit under one column group.
        assertEquals(List.of("m20244", "m20251"), keys.subList(6, keys.size()));
        ReportColumnGroup year = (ReportColumnGroup) v.getReportList().getColumns().get(6);
        assertEquals("2024年", year.getCaption().toString());
        assertEquals("4季度", year.getChildren().get(0).getCaption().toString());
        assertAmount("300", row(v, 0).get("m20244"));
        assertAmount("1000", row(v, 0).get("m20251"));
        assertAmount("400", row(v, 2).get("m20244"));
        assertTrue(v.filterText.contains("开始日期: 2024年4季度; 结束日期: 2025年1季度; "), v.filterText);

        // Type 4 reuses the dates already set, 2024-11-20 to 2025-02-01, giving one column per
        // whole year.
        m.setValue(T, "4");
        Host.search(v);
        // Whole years, the same balances: 2024 201 300; 2025 201 1000, total 1000.
        keys = Host.columnKeys(v);
        assertEquals(List.of("m2024", "m2025"), keys.subList(6, keys.size()));
        assertEquals("平均余额(2024)年", v.getReportList().getColumns().get(6).getCaption().toString());
        assertAmount("300", row(v, 0).get("m2024"));
        assertAmount("1000", row(v, 2).get("m2025"));
        assertTrue(v.filterText.contains("开始日期: 2024; 结束日期: 2025; "), v.filterText);

        // Seasons of one year: both dates hold the same day, each end keeps its own season.
        m.setValue(T, "3");
        // The same day is used for both dates, so only the two season fields tell the start and
        // end apart.
        m.setValue(S, "2024-01-01");
        m.setValue(E, "2024-01-01");
        m.setValue("filter_startseason", "1");
        m.setValue("filter_endseason", "2");
        Host.search(v);
        assertTrue(v.filterText.contains("开始日期: 2024年1季度; 结束日期: 2024年2季度; "), v.filterText);
    }

    @Test
    void pickersOfferAuthorizedCentersAndNeedACenterForAccounts() {
        JSONObject d = data();
        // 11 is registered but its org 103 is not the user's; 12 is the user's org's but not registered.
        d.getJSONArray("bd_finorginfo").add(JSON.parse("{id:11,org:103,finorgtype:1}"));
        d.getJSONArray("bd_finorginfo").add(JSON.parse("{id:12,org:101,finorgtype:1}"));
        d.getJSONArray("ifm_settcentersetting").add(JSON.parse("{id:2,scorg:103,settlecenter:11}"));
        load(d);
        ReportView v = open("ifm_avgbalancerpt");
        // Only center 10 is offered; the comment above explains why centers 11 and 12 are left
        // out.
        assertEquals(List.of(10L), ids(Host.pick(v, "filter_settlementcenter")));
        // With no center, the account picker returns null and raises a tip instead of listing
        // accounts.
        v.getModel().setValue("filter_settlementcenter", null);
        assertNull(Host.pick(v, "filter_bankaccount"));
        assertEquals(List.of("请先填写结算中心"), v.tips);
        v.getModel().setValue("filter_settlementcenter", 10L);
        // With center 10 and currency 2, the account picker lists accounts 202 and 203 in key
        // order.
        v.getModel().setValue("filter_currency", 2L);
        assertEquals(List.of(202L, 203L), ids(Host.pick(v, "filter_bankaccount")));
    }
}
