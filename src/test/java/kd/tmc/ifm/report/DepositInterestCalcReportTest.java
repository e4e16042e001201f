package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class DepositInterestCalcReportTest extends ReportTestBase {

    private static final String FORM = "ifm_inerestcalculationrpt";

    /** Searched from today-12 to today-1 (the calculation runs to today, today-1 included). */
    private static ReportView searched() {
        ReportView v = open(FORM);
        v.getModel().setValue("filter_interestdatestart", day(-12));
        v.getModel().setValue("filter_interestdateend", day(-1));
        Host.search(v);
        return v;
    }

    private static long id(Object record) {
        return ((DynamicObject) record).getLong("id");
    }

    @Test
    void openPresetsCenterRateTableReportCurrencyAndChecksBlockTheQuery() {
        ReportView v = open(FORM);
        // org 1's center 10; bd_orgsetting of org 1: rate table 1; base currency of org 1: CNY (1)
        assertEquals(10, id(v.getModel().getValue("filter_settlecenter")));
        assertEquals(1, id(v.getModel().getValue("filter_exratetable")));
        // presetting the report currency already re-queried: no end date
        assertEquals(1, id(v.getModel().getValue("filter_reportcurrency")));
        v.getModel().setValue("filter_interestdatestart", day(0));
        v.getModel().setValue("filter_interestdateend", day(-1));
        Host.search(v);
        v.getModel().setValue("filter_interestdatestart", null);
        v.getModel().setValue("filter_exratetable", null);
        Host.search(v);
        v.getModel().setValue("filter_exratetable", 1);
        v.getModel().setValue("filter_reportcurrency", null); // re-queries at once
        v.getModel().setValue("filter_settlecenter", null); // clears the rate table too
        Host.search(v);
        assertEquals(List.of("计息结束日期条件不能为空", "计息结束日期不能早于计息开始日期", "请在核算组织本位币中设置汇率表。",
                "报告币条件不能为空。", "结算中心不能为空。"), v.tips);
        assertNull(v.getModel().getValue("filter_exratetable"));
        assertTrue(Host.rows(v).isEmpty());
    }

    @Test
    void queryGivesInterestPerObjectInReportCurrencyWithSubtotalsAndTotal() {
        JSONObject d = data();
        // A disabled object of 201, listed first at 9 %: the rates come from the enabled one.
        d.getJSONArray("ifm_intobject").add(0, JSON.parse("{id:400,biztype:'Internal',enable:false,intobject:201,intrate:9}"));
        load(d);
        ReportView v = searched();
        List<DynamicObject> rows = Host.rows(v);
        assertEquals(6, rows.size());
        // 甲 201 CNY 0.35%: no balance before today-10; today-10..-4: 7 × 1000000 = 7000000 → 68.06 (68.0556);
        // today-3..-1: 3 × 1050000 = 3150000 → 30.63 (30.625); days: start to end date, both counted, as the interest: 12
        assertEquals(12, rows.get(0).getInt("interestdays"));
        assertAmount("10150000", rows.get(0).get("accumulation"));
        assertAmount("98.69", rows.get(0).get("rptccy_interestamt"));
        // 甲 202 USD 0.2%: 9 × 100000 → 5.00; 1 × 90000 → 0.50; 5.50 × 7.1 = 39.05
        assertAmount("990000", rows.get(1).get("accumulation"));
        assertAmount("5.50", rows.get(1).get("origccy_interestamt"));
        assertAmount("39.05", rows.get(1).get("rptccy_interestamt"));
        assertEquals("甲公司-小计", rows.get(2).getString("companyname"));
        assertAmount("137.74", rows.get(2).get("rptccy_interestamt"));
        // 乙 203 (overdue counted): 8 × 500000 = 4000000 → 38.89 (38.889); overdrawn today-2..-1:
        // 2 × 100000 = 200000 at 5% → 27.78 (27.778); interest 38.89 − 27.78 = 11.11
        assertAmount("4000000", rows.get(3).get("accumulation"));
        assertAmount("200000", rows.get(3).get("overDraft"));
        assertAmount("11.11", rows.get(3).get("origccy_interestamt"));
        assertEquals("乙公司-小计", rows.get(4).getString("companyname"));
        assertEquals("合计", rows.get(5).getString("settlecentername"));
        assertAmount("148.85", rows.get(5).get("rptccy_interestamt"));

        v.getModel().setValue("filter_unit", "Thousand"); // re-queries: 10150000 / 1000, 148.85 / 1000
        assertAmount("10150", row(v, 0).get("accumulation"));
        assertAmount("0.14885", row(v, 5).get("rptccy_interestamt"));
        v.getModel().setValue("filter_reportcurrency", 2); // re-queries: no CNY → USD rate
        assertEquals(List.of("找不到账号A01-001的币种 人民币 到报告币种 美元 的汇率"), v.errors);
    }

    @Test
    void overdraftCountsOnlyWhenTheObjectCalculatesOverdueInterest() {
        JSONObject d = data();
        d.getJSONArray("ifm_intobject").getJSONObject(2).put("iscaloverint", false);
        load(d);
        ReportView v = searched();
        // 乙 203 overdrawn today-2..-1, not charged: normal 38.89 only, no overdraft accumulation
        assertAmount("0", row(v, 3).get("overDraft"));
        assertAmount("38.89", row(v, 3).get("origccy_interestamt"));
    }

    @Test
    void zeroRowsAreHiddenUnlessAsked() {
        JSONObject d = data();
        d.getJSONArray("ifm_accountbalance").removeIf(b -> ((JSONObject) b).getIntValue("accountbank") == 202);
        load(d);
        ReportView v = open(FORM);
        v.getModel().setValue("filter_interestdateend", day(-1));
        Host.search(v);
        // 202 has no balance → interest 0 → hidden: 甲 201, 小计, 乙 203, 小计, 合计
        assertEquals(5, Host.rows(v).size());
        // no start date: the day after lastintdate today-11
        assertEquals(day(-10), row(v, 0).getDate("interestdatestart"));
        v.getModel().setValue("filter_showzero", true);
        Host.search(v);
        assertEquals("A01-002", row(v, 1).getString("accountnum"));
        assertAmount("0", row(v, 1).get("origccy_interestamt"));
    }

    @Test
    void pickersListAuthorizedRegisteredCentersAndNarrowedInterestObjects() {
        JSONObject d = data();
        d.getJSONArray("bd_finorginfo").add(JSON.parseObject("{\"id\":11,\"org\":101}")); // not registered
        load(d);
        ReportView v = open(FORM);
        assertEquals(List.of(10L), Host.pick(v, "filter_settlecenter").stream().map(o -> id(o)).toList());
        v.getModel().setValue("filter_currency", 1);
        v.getModel().setValue("filter_company", 102);
        // center 10, CNY, 乙公司: 403 only
        assertEquals(List.of(403L), Host.pick(v, "filter_intobject").stream().map(o -> id(o)).toList());
    }

    @Test
    void interestHyperlinkOpensTheDetailFormWithTheCalculation() {
        ReportView v = searched();
        Host.hyperlink(v, 0, "origccy_interestamt");
        FormShowParameter p = v.shownForms.get(0);
        assertEquals("ifm_intbill_detail", p.getFormId());
        assertEquals(1, ((Number) p.getCustomParams().get("currency")).intValue());
        JSONArray details = JSON.parseObject((String) p.getCustomParams().get("intdetail")).getJSONArray("details");
        // 201: the first run starts at today-10 and is cut back to the row's start today-12: 9 days to today-3
        assertEquals(2, details.size());
        assertEquals(day(-12), details.getJSONObject(0).getDate("beginDate"));
        assertEquals(9, details.getJSONObject(0).getIntValue("days"));
        assertAmount("68.06", details.getJSONObject(0).get("amount"));
        assertEquals(3, details.getJSONObject(1).getIntValue("days"));
        assertAmount("3150000", details.getJSONObject(1).get("principle"));
    }
}
