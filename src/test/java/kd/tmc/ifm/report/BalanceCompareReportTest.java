/*
 * Exercises the balance comparison report. It sets one day's balance for each account and currency
 * against the previous day and against the latest balance on or before the same day a month
 * earlier and a year earlier. Tests extend the data() fixture, load it and then open the form,
 * then search through the host and assert on the tips and rows it collected. Each difference is
 * the current amount minus the earlier one. Zero stands in for an earlier balance that does not
 * exist, so the difference then equals the current amount. A total row follows the accounts when a
 * single currency is queried.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class BalanceCompareReportTest extends ReportTestBase {

    /**
     * These are the form id and the keys of the settlement center and inner account filters. The
     * center key here is filter_settlecenter, not the average report's filter_settlementcenter.
     */
    private static final String F = "ifm_balancecomparerpt", C = "filter_settlecenter", A = "filter_inneracct";

    /**
     * This extracts keys the same way as in the average report test: multi-select rows are
     * unwrapped through fbasedataid, and an empty selection gives an empty list.
     */
    private static List<Object> ids(Object records) {
        return ((Collection<?>) records).stream().map(r -> (DynamicObject) r)
                .map(r -> r.containsProperty("fbasedataid") ? r.getDynamicObject("fbasedataid").getPkValue() : r.getPkValue())
                .collect(Collectors.toList());
    }

    @Test
    void openDefaultsChecksAndClearingTheAccount() {
        // Center 10 is preset on open but the date is not, so the first search fails on the date
        // alone.
        ReportView v = open(F);
        IDataModel m = v.getModel();
        assertEquals(List.of(10L), ids(m.getValue(C)));
        Host.search(v);
        // Clearing the center while setting the date makes the second search fail only on the
        // center. Its tip is therefore listed second.
        m.setValue(C, null);
        m.setValue("filter_date", day(0));
        Host.search(v);
        assertEquals(List.of("日期不能为空。", "结算中心不能为空。"), v.tips);
        assertTrue(Host.rows(v).isEmpty());
        // Each filter change must clear a chosen inner account. Setting the center back to 10
        // counts as a change even though it matches the preset.
        String[] keys = {C, "filter_company", "filter_currency", "filter_acctuseage", "filter_includeclose"};
        Object[] values = {10L, 101L, 1L, 1L, true};
        for (int i = 0; i < keys.length; i++) {
            m.setValue(A, 201L);
            assertEquals(List.of(201L), ids(m.getValue(A)));
            m.setValue(keys[i], values[i]);
            assertEquals(List.of(), ids(m.getValue(A)), keys[i]);
        }
    }

    @Test
    void pickersNarrowCentersAndInnerAccounts() {
        JSONObject d = data();
        // 11: not a clearinghouse type; 12: org 103 not the user's; 13: qualifies (no registration needed).
        JSONArray centers = d.getJSONArray("bd_finorginfo");
        centers.add(JSON.parse("{id:11,org:101,finorgtype:2}"));
        centers.add(JSON.parse("{id:12,org:103,finorgtype:1}"));
        centers.add(JSON.parse("{id:13,org:102,finorgtype:1}"));
        d.getJSONArray("bd_acctproperty").add(JSON.parse("{id:2}"));
        // Index 2 of the account list is marked closed; the picker assertions below show that this
        // is account 203.
        d.getJSONArray("bd_accountbanks").getJSONObject(2).put("acctstatus", "closed");
        load(d);
        ReportView v = open(F);
        IDataModel m = v.getModel();
        assertEquals(List.of(10L, 13L), ids(Host.pick(v, C)));
        // Center 13 qualifies for the center picker, but no inner account belongs to it.
        m.setValue(C, 13L);
        assertEquals(List.of(), ids(Host.pick(v, A)));
        m.setValue(C, 10L);
        // 203 is closed: listed only when closed accounts are included.
        assertEquals(List.of(201L, 202L), ids(Host.pick(v, A)));
        m.setValue("filter_includeclose", true);
        assertEquals(List.of(201L, 202L, 203L), ids(Host.pick(v, A)));
        // Company 101 and currency 2 leave only account 202; usage 2 then leaves none.
        m.setValue("filter_company", 101L);
        m.setValue("filter_currency", 2L);
        assertEquals(List.of(202L), ids(Host.pick(v, A)));
        m.setValue("filter_acctuseage", 2L);
        assertEquals(List.of(), ids(Host.pick(v, A)));
    }

    @Test
    void queryComparesWithPreviousDayMonthAndYearFallingBackToEarlierBalance() {
        JSONObject d = data();
        // Earlier dates are built from today's date, so the month and year offsets stay relative
        // whenever the test runs.
        LocalDate t = LocalDate.now();
        JSONArray bal = d.getJSONArray("ifm_accountbalance");
        bal.add(JSON.parse("{id:20,accountbank:202,company:101,currency:2,bizdate:'today',amount:95000,lstbalance:90000}"));
        // Same day last month: 201 has a balance on it, 202 only three days before.
        bal.add(JSON.parse("{id:21,accountbank:201,company:101,currency:1,bizdate:'" + t.minusMonths(1) + "',amount:800000}"));
        bal.add(JSON.parse("{id:22,accountbank:202,company:101,currency:2,bizdate:'" + t.minusMonths(1).minusDays(3) + "',amount:70000}"));
        // 203 (not on the date) falls back too; it must not crowd out 202's fallback.
        bal.add(JSON.parse("{id:23,accountbank:203,company:102,currency:1,bizdate:'" + t.minusMonths(2) + "',amount:1}"));
        // Same day last year: 201 falls back to the latest of two earlier balances; 202 has none.
        bal.add(JSON.parse("{id:24,accountbank:201,company:101,currency:1,bizdate:'" + t.minusYears(1).minusDays(5) + "',amount:600000}"));
        bal.add(JSON.parse("{id:25,accountbank:201,company:101,currency:1,bizdate:'" + t.minusYears(1).minusDays(40) + "',amount:100000}"));
        load(d);
        ReportView v = open(F);
        // The comparison date is today; without it, the search would only raise the date tip.
        v.getModel().setValue("filter_date", day(0));
        Host.search(v);
        // 201: 1030000; day 1030000-1050000 = -20000; month 1030000-800000 = 230000; year 1030000-600000 = 430000.
        // 202: 95000; day 95000-90000 = 5000; month 95000-70000 = 25000; year 95000-0 = 95000. Two currencies: no total.
        assertEquals(2, Host.rows(v).size());
        // Rows follow account order, 201 then 202. Each cell is checked against the figures traced
        // above.
        String[] f = {"amount", "predayamount", "premonthamount", "preyearamount"};
        String[][] expected = {{"1030000", "-20000", "230000", "430000"}, {"95000", "5000", "25000", "95000"}};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                assertAmount(expected[i][j], row(v, i).get(f[j]));
            }
        }
        // Currency 1 leaves only account 201, so a total row follows. The total is labelled in the
        // bank column and repeats 201's figures.
        v.getModel().setValue("filter_currency", 1L);
        Host.search(v);
        // CNY only: 201 and the total row.
        assertEquals(2, Host.rows(v).size());
        assertEquals("合计", row(v, 1).get("bank"));
        assertAmount("1030000", row(v, 1).get("amount"));
        assertAmount("230000", row(v, 1).get("premonthamount"));
        assertAmount("430000", row(v, 1).get("preyearamount"));
    }

    @Test
    void accountWithTwoCurrenciesKeepsOneRowPerCurrency() {
        JSONObject d = data();
        JSONArray bal = d.getJSONArray("ifm_accountbalance");
        LocalDate lastMonth = LocalDate.now().minusMonths(1), lastYear = LocalDate.now().minusYears(1);
        // Account 203 holds both currencies today, so the report has to keep one row for each
        // currency, not merge them.
        bal.add(JSON.parse("{id:30,accountbank:203,company:102,currency:1,bizdate:'today',amount:400}"));
        bal.add(JSON.parse("{id:31,accountbank:203,company:102,currency:2,bizdate:'today',amount:600}"));
        // Last month: CNY on the day itself, USD only ten days before. Last year: the currencies last moved on
        // different days before it, CNY later than USD.
        bal.add(JSON.parse("{id:32,accountbank:203,company:102,currency:1,bizdate:'" + lastMonth + "',amount:100}"));
        bal.add(JSON.parse("{id:33,accountbank:203,company:102,currency:2,bizdate:'" + lastMonth.minusDays(10) + "',amount:200}"));
        bal.add(JSON.parse("{id:34,accountbank:203,company:102,currency:1,bizdate:'" + lastYear.minusDays(5) + "',amount:50}"));
        bal.add(JSON.parse("{id:35,accountbank:203,company:102,currency:2,bizdate:'" + lastYear.minusDays(10) + "',amount:60}"));
        load(d);
        ReportView v = open(F);
        v.getModel().setValue("filter_date", day(0));
        // Company 102 limits the query to account 203.
        v.getModel().setValue("filter_company", 102L);
        Host.search(v);
        // Each currency against its own earlier balance: month CNY 400-100 = 300, USD 600-200 = 400;
        // year CNY 400-50 = 350, USD 600-60 = 540.
        assertEquals(2, Host.rows(v).size());
        // Row order is not asserted, so each row is matched by its currency.
        for (DynamicObject r : Host.rows(v)) {
            assertAmount(r.getLong("currency") == 1L ? "300" : "400", r.get("premonthamount"));
            assertAmount(r.getLong("currency") == 1L ? "350" : "540", r.get("preyearamount"));
        }
    }
}
