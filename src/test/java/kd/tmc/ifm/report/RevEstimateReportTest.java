/*
 * Tests the revenue estimate report. A query over a revenue date range lists the deposits whose
 * value-to-expiry span overlaps the range, clips each deposit's dates to it, and estimates
 * interest in the original and the statistical currency. Failed checks on search and on typed
 * dates add tips. A single business type narrows the product picker, and the statistical dimension
 * decides the first column and the row order. Hyperlinks open the deposit bill, or a calculation
 * form fed with a JSON payload.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class RevEstimateReportTest extends ReportTestBase {

    private static final String FORM = "ifm_revestimaterpt";
    /**
     * The tip shown whenever the end date does not fall after the start date, both on search and
     * when a date is typed.
     */
    private static final String OVER = "收益结束日期必须大于收益开始日期。";

    /**
     * Formats a date offset from today as ISO text (yyyy-MM-dd), the form in which a user types
     * into a date field on post back.
     */
    private static String text(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @Test
    void queryEstimatesOverlapAndHyperlinksOpenBillAndCalculation() {
        JSONObject data = data();
        // DP003 expired before the range starts: not listed.
        data.getJSONArray("ifm_deposit").add(JSON.parseObject("{'id':503,'billno':'DP003','busitype':'fixed','product':2,"
                + "'org':101,'currency':1,'amount':9000,'interestrate':2,'valuedate':'today-200','expiredate':'today-25'}"));
        load(data);
        ReportView view = open(FORM);
        // Interest counts only the overlap of each deposit with this range; DP001 spans past both
        // ends, so its days are 100 - (-20) = 120.
        view.getModel().setValue("filter_revstartdate", day(-20));
        view.getModel().setValue("filter_revenddate", day(100));
        view.getModel().setValue("filter_statcurrency", 1L);
        Host.search(view);
        // Ordered by org name: DP002 (乙公司) before DP001 (甲公司).
        assertEquals(2, Host.rows(view).size());
        // DP001 (today-30..today+335): today-20..today+100, 120 days, 1000000 * 1.35 * 120 / 36000 = 4500.
        assertEquals(day(-20), row(view, 1).getDate("revstartdate"));
        assertEquals(day(100), row(view, 1).getDate("revenddate"));
        // DP001's original and statistical amounts are equal because it is already in statistical
        // currency 1, so no conversion changes the figure.
        assertAmount("4500", row(view, 1).get("oriestimateint"));
        assertAmount("4500", row(view, 1).get("statestimateint"));
        // DP002 (today-10..today+80) clipped on both sides: 90 days, 50000 * 2 * 90 / 36000 = 250 USD, * 7.1 = 1775.
        assertEquals(day(-10), row(view, 0).getDate("revstartdate"));
        assertEquals(day(80), row(view, 0).getDate("revenddate"));
        assertAmount("250", row(view, 0).get("oriestimateint"));
        assertAmount("1775", row(view, 0).get("statestimateint"));

        // Row 1 (DP001) and row 0 (DP002) open different bill forms, so the form is chosen per
        // deposit rather than fixed for the report.
        Host.hyperlink(view, 1, "billno");
        Host.hyperlink(view, 0, "billno");
        // Clicking the estimated interest instead of the bill number opens the calculation detail
        // form, which lands third in shownForms.
        Host.hyperlink(view, 1, "oriestimateint");
        List<FormShowParameter> shown = view.shownForms;
        assertEquals("ifm_notice_deposit", shown.get(0).getFormId());
        assertEquals(501L, ((BillShowParameter) shown.get(0)).getPkId());
        assertEquals("ifm_deposit", shown.get(1).getFormId());
        assertEquals(502L, ((BillShowParameter) shown.get(1)).getPkId());
        FormShowParameter calc = shown.get(2);
        assertEquals("ifm_revestcaldetailca", calc.getFormId());
        // The currency parameter is some Number type, so it is compared through intValue rather
        // than by exact type.
        assertEquals(1, ((Number) calc.getCustomParams().get("currency")).intValue());
        // The calculation payload is a JSON string under the RevEstimateReport key; its first
        // detail repeats DP001's 120 days and 4500 interest from the query above.
        JSONObject detail = JSON.parseObject((String) calc.getCustomParams().get("RevEstimateReport"))
                .getJSONArray("details").getJSONObject(0);
        assertEquals(120, detail.getIntValue("days"));
        assertAmount("4500", detail.get("amount"));
    }

    @Test
    void checksBeforeQueryEachWithItsTip() {
        ReportView view = open(FORM);
        view.getModel().setValue("filter_statcurrency", 1L);
        // The first search lacks an end date, the second has a start equal to the end, and the
        // third lacks the statistical currency; each fails its own check and adds exactly one tip.
        Host.search(view);
        view.getModel().setValue("filter_revstartdate", day(5));
        view.getModel().setValue("filter_revenddate", day(5));
        Host.search(view);
        view.getModel().setValue("filter_revenddate", day(6));
        view.getModel().setValue("filter_statcurrency", null);
        Host.search(view);
        assertEquals(List.of("收益结束日期不能为空。", OVER, "统计币种不能为空。"), view.tips);
        // No failed search fills the grid.
        assertTrue(Host.rows(view).isEmpty());
    }

    @Test
    void typedDateIsCheckedOnPostBack() {
        ReportView view = open(FORM);
        // The start is set through the model rather than typed, so no post-back check runs for it.
        view.getModel().setValue("filter_revstartdate", day(0));
        // End typed before the start: refused, the field shown again with the held (empty) value.
        assertFalse(Host.postBack(view, "filter_revenddate", text(-5)));
        assertNull(view.getModel().getValue("filter_revenddate"));
        // A later end is accepted and parsed to midnight of that day, equal to day(5).
        assertTrue(Host.postBack(view, "filter_revenddate", text(5)));
        assertEquals(day(5), view.getModel().getValue("filter_revenddate"));
        // Start typed after the held end: the other overload refuses it.
        assertFalse(Host.postBack(view, "filter_revstartdate", text(6)));
        assertEquals(day(0), view.getModel().getValue("filter_revstartdate"));
        assertEquals(List.of(OVER, OVER), view.tips);
        // updatedViews records each refused field once, in refusal order; the accepted post back
        // adds nothing.
        assertEquals(List.of("filter_revenddate", "filter_revstartdate"), view.updatedViews);
    }

    @Test
    void productPickerNarrowsBySingleBusinessType() {
        ReportView view = open(FORM);
        view.getModel().setValue("filter_product", 2L);
        // Business types are a comma-delimited multi-select value with leading and trailing
        // commas.
        view.getModel().setValue("filter_busitype", ",notice,");
        // A new business type clears the chosen product.
        assertNull(view.getModel().getValue("filter_product"));
        // With only the notice type chosen, the picker offers product 1 alone.
        assertEquals(List.of(1L), Host.pick(view, "filter_product").stream().map(p -> p.getPkValue()).toList());
        // Two types, no narrowing: the fixed product is listed too.
        view.getModel().setValue("filter_busitype", ",notice,call,");
        assertEquals(2, Host.pick(view, "filter_product").size());
    }

    @Test
    void dimensionNameColumnComesFirstAndDimensionChangeQueriesAgain() {
        JSONObject data = data();
        // DP003 of 甲公司 (as DP001) and 一年定期存款 (as DP002), listed last: the rows are ordered by the dimension's name.
        data.getJSONArray("ifm_deposit").add(JSON.parseObject("{'id':503,'billno':'DP003','busitype':'fixed','product':2,"
                + "'org':101,'currency':1,'amount':9000,'interestrate':2,'valuedate':'today-5','expiredate':'today+60'}"));
        load(data);
        ReportView view = open(FORM);
        // Only the end date is set; the start keeps whatever value the form opened with, and the
        // three deposits still overlap the range.
        view.getModel().setValue("filter_revenddate", day(30));
        view.getModel().setValue("filter_statcurrency", 1L);
        Host.search(view);
        // The default statistical dimension is the org, so the org name column leads.
        assertEquals("orgname", Host.columnKeys(view).get(0));
        assertEquals(List.of("DP002", "DP001", "DP003"), billNos(view));
        // Changing filter_statdim alone runs the query again: no search call follows, yet the
        // first column and the row order both change.
        view.getModel().setValue("filter_statdim", "product");
        assertEquals("productname", Host.columnKeys(view).get(0));
        assertEquals(List.of("DP002", "DP003", "DP001"), billNos(view));
    }

    /**
     * Bill numbers of the displayed rows, in grid order.
     */
    private static List<String> billNos(ReportView view) {
        return Host.rows(view).stream().map(r -> r.getString("billno")).toList();
    }
}
