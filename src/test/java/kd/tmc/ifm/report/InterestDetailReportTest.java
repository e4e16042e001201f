/*
 * Tests the interest detail report, which gives each account a normal and an overdue interest row
 * with principal, days and amounts. A subtotal per group and a grand total follow, converted to
 * the chosen statistic currency. searched() opens the form, picks CNY and searches up to today.
 * Other tests change the fixture, load it and then open. Changing the statistic currency, currency
 * unit or grouping dimension re-runs the query at once, so assertions follow setValue with no
 * search. Clicking a hyperlink records the opened form in shownForms for inspection.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;

class InterestDetailReportTest extends ReportTestBase {

    private static final String FORM = "ifm_interestdetailrpt";

    /** Statistic currency CNY, searched from a month back to today. */
    private static ReportView searched() {
        ReportView v = open(FORM);
        v.getModel().setValue("filter_statcurrency", 1);
        v.getModel().setValue("filter_enddate", day(0));
        Host.search(v);
        return v;
    }

    /**
     * This returns the primary keys of the records in their order, read from the id property.
     */
    private static List<Long> ids(List<DynamicObject> records) {
        return records.stream().map(o -> o.getLong("id")).toList();
    }

    @Test
    void openStartsAMonthBackAndChecksBlockTheQuery() {
        ReportView v = open(FORM);
        // One month back from today, by the calendar.
        assertEquals(Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()),
                v.getModel().getValue("filter_startdate"));
        // The first search fails on the default's missing end date. The next three fail on the
        // missing start date, then on start after end, and then on the unset statistic currency,
        // because equal dates pass.
        Host.search(v);
        v.getModel().setValue("filter_startdate", null);
        v.getModel().setValue("filter_enddate", day(-1));
        Host.search(v);
        v.getModel().setValue("filter_startdate", day(0));
        Host.search(v);
        v.getModel().setValue("filter_startdate", day(-1)); // equal to the end: accepted
        Host.search(v);
        assertEquals(List.of("结息结束日不能为空。", "结息开始日不能为空。", "结息开始日不能大于结息结束日。", "请选择统计币种。"), v.tips);
        v.getModel().setValue("filter_statcurrency", 1); // re-queries: both bills fall on today-1
        assertEquals(6, Host.rows(v).size());
    }

    @Test
    void queryGivesNormalAndOverdueRowsPerAccountWithSubtotalAndTotal() {
        List<DynamicObject> rows = Host.rows(searched());
        // Six rows: a normal and an overdue row for each of the two bills, then the subtotal and
        // the total.
        assertEquals(6, rows.size());
        // bill 701 (A01-001): normal 7000000 + 3150000, 68.06 + 30.63; today-10..today-1 = 10 days
        assertEquals("A01-001", rows.get(0).getString("account"));
        assertEquals("normal", rows.get(0).getString("inttype"));
        assertEquals(10, rows.get(0).getInt("instdays"));
        assertAmount("10150000", rows.get(0).get("instprincipal"));
        assertAmount("98.69", rows.get(0).get("instamountconvert"));
        // no overdue entry: a zero overdue row
        assertEquals("overdue", rows.get(1).getString("inttype"));
        assertAmount("0", rows.get(1).get("instamount"));
        // bill 702 (B01-001): normal 4000000, 38.89 over 8 days; overdue today-2..today-1, negative
        assertEquals(8, rows.get(2).getInt("instdays"));
        assertEquals(2, rows.get(3).getInt("instdays"));
        // Overdue principal and interest are negative, so the subtotal subtracts them from the
        // normal figures.
        assertAmount("-200000", rows.get(3).get("instprincipal"));
        assertAmount("-27.78", rows.get(3).get("instamount"));
        // 总部结算中心: 10150000 + 4000000 − 200000 = 13950000; 98.69 + 38.89 − 27.78 = 109.80
        assertEquals("小计", rows.get(4).getString("intobject"));
        assertAmount("13950000", rows.get(4).get("instprincipalconvert"));
        assertEquals("合计", rows.get(5).getString("settlecenter"));
        assertAmount("109.80", rows.get(5).get("instamountconvert"));
    }

    @Test
    void statisticOptionsRequeryWithRateUnitAndCompanyFirst() {
        JSONObject d = data();
        // This adds a rate of 0.5 from currency 1 to currency 2, effective 60 days back, so that
        // switching the statistic currency to 2 can convert.
        d.getJSONArray("bd_exrate").add(JSON.parseObject(
                "{\"id\":2,\"exratetable\":1,\"orgcur\":1,\"cur\":2,\"excval\":0.5,\"effectdate\":\"today-60\"}"));
        load(d);
        ReportView v = searched();
        v.getModel().setValue("filter_statcurrency", 2); // 98.69 × 0.5
        assertAmount("49.345", row(v, 0).get("instamountconvert"));
        // Thousand divides converted amounts by 1000. Switching the dimension to company moves the
        // company column first and regroups the subtotals by company.
        v.getModel().setValue("filter_currencyunit", "Thousand");
        v.getModel().setValue("filter_statdim", "company");
        assertEquals(List.of("company", "settlecenter", "intobject"), Host.columnKeys(v).subList(0, 3));
        // 乙公司 sorts first: normal, overdue, 小计 (4000000 − 200000) × 0.5 / 1000 = 1900, then 甲公司's three rows
        assertEquals("乙公司", row(v, 2).getString("company"));
        assertEquals("小计", row(v, 2).getString("intobject"));
        assertAmount("1900", row(v, 2).get("instprincipalconvert"));
        assertEquals("甲公司", row(v, 5).getString("company"));
        // 109.80 × 0.5 / 1000
        assertEquals("合计", row(v, 6).getString("company"));
        assertAmount("0.0549", row(v, 6).get("instamountconvert"));
    }

    @Test
    void pickersOfferAuthorizedCentersCompaniesAndInterestObjects() {
        JSONObject d = data();
        d.getJSONArray("perm_userorg").remove(2); // user 1 loses org 102
        // Center 11 belongs to org 102, which the user no longer holds, so only center 10 is
        // offered.
        d.getJSONArray("bd_finorginfo").add(JSON.parseObject("{\"id\":11,\"org\":102}"));
        load(d);
        ReportView v = open(FORM);
        assertEquals(List.of(10L), ids(Host.pick(v, "filter_settlecenter")));
        assertEquals(List.of(1L, 101L), ids(Host.pick(v, "filter_company")));
        assertEquals(List.of(401L, 402L), ids(Host.pick(v, "filter_intobject")));
        v.getModel().setValue("filter_intobject", 402);
        v.getModel().setValue("filter_settlecenter", 10); // clears the interest object
        assertNull(v.getModel().getValue("filter_intobject"));
    }

    @Test
    void accountHyperlinkOpensTheCurrentInterestBillsOfThatAccountCurrencyAndDates() {
        ReportView v = searched();
        // Row 2 is the normal row of bill 702, whose account is B01-001.
        Host.hyperlink(v, 2, "account");
        ListShowParameter p = (ListShowParameter) v.shownForms.get(0);
        assertEquals("ifm_currentintbill", p.getBillFormId());
        // The list filter narrows current interest bills to that account number, the searched
        // start and end dates, and currency 1, in that order.
        assertEquals("[inneracct.number = B01-001, interestday >= " + v.getModel().getValue("filter_startdate")
                + ", interestday <= " + day(0) + ", currency = 1]",
                p.getListFilterParameter().getQFilters().toString());
    }
}
