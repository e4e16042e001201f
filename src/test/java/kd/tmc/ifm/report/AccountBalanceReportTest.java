package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class AccountBalanceReportTest extends ReportTestBase {

    private static final String F = "ifm_balancerpt";

    /** The ids of records (null stays null), as "[a, b]". */
    static String ids(Object... records) {
        return Arrays.stream(records).map(r -> r == null ? null : ((DynamicObject) r).getPkValue()).toList().toString();
    }

    @Test
    void openFillsCenterCurrencyAndTodaysPeriodOrTodaysDates() {
        ReportView view = open(F);
        IDataModel m = view.getModel();
        // Org 1 is center 10's org; its settings: CNY (1), period type 1; today lies in P2 (today-20..today+10).
        assertEquals("[10, 1, 1, 2, 2]", ids(m.getValue("filter_settlementcenter"), m.getValue("filter_currency"),
                m.getValue("filter_periodtype"), m.getValue("filter_beginperiod"), m.getValue("filter_endperiod")));
        m.setValue("filter_querytype", "date");
        assertEquals("[null, null]", ids(m.getValue("filter_beginperiod"), m.getValue("filter_endperiod")));
        assertEquals(List.of(day(0), day(0)), List.of(m.getValue("filter_begindate"), m.getValue("filter_enddate")));
        // Org 101 has no center: the first authorized registered one, 10.
        RequestContext.get().setOrgId(101);
        assertEquals("[10]", ids(open(F).getModel().getValue("filter_settlementcenter")));
    }

    @Test
    void checksBeforeQueryShowTheirTipAndRunNoQuery() {
        ReportView noCenter = open(F), badOrder = open(F), noCurrency = open(F);
        noCenter.getModel().setValue("filter_settlementcenter", null);
        badOrder.getModel().setValue("filter_endperiod", 1L); // P1 ends today-21, P2 begins today-20
        noCurrency.getModel().setValue("filter_currency", null);
        JSONObject d = data();
        d.getJSONArray("bd_orgsetting").getJSONObject(0).remove("exratetable");
        load(d);
        Map.of(noCenter, "请填写“filter_settlementcenter”。", badOrder, "开始期间不能晚于结束期间",
                noCurrency, "请填写“filter_currency”。", open(F), "结算中心对应的业务单元未关联汇率表").forEach((v, tip) -> {
                    Host.search(v);
                    assertEquals(List.of(tip), v.tips);
                    assertTrue(Host.rows(v).isEmpty());
                });
    }

    @Test
    void queryGivesOneRowPerAccountAndCurrencyWithSubtotalsAndTotal() {
        ReportView view = open(F);
        Host.search(view);
        // 乙公司: 2001 CNY (+500000 -600000), 2001 USD (+20000), 小计; 甲公司: 1001 CNY, 1002 USD, 小计; 合计.
        assertEquals("[0, 0, 1, 0, 0, 1, 2]", Host.rows(view).stream().map(r -> r.getString("sumlevel")).toList().toString());
        assertEquals("乙公司 小计", row(view, 2).getString("company") + " " + row(view, 2).getString("accountname"));
        // USD at 7.1: 20000 -> 142000; 乙公司 income in CNY: 500000 + 142000 = 642000.
        assertAmount("142000", row(view, 1).get("income_report"));
        assertAmount("642000", row(view, 2).get("income_report"));
        // Closing in CNY: 乙 -100000 + 142000; 甲 1030000 + 90000 * 7.1 = 1669000; all 1711000.
        assertAmount("1669000", row(view, 5).get("balan_report"));
        assertAmount("1711000", row(view, 6).get("balan_report"));
    }

    @Test
    void openingIsTheLatestBalanceBeforeTheBeginDateAtTodaysRateInTenThousands() {
        JSONObject d = data();
        // USD 7.2 from yesterday: today's rate, not the 7.1 of the begin date.
        d.getJSONArray("bd_exrate").add(JSON.parseObject("{id:2,exratetable:1,orgcur:2,cur:1,excval:7.2,effectdate:'today-1'}"));
        load(d);
        ReportView view = open(F);
        view.getModel().setValue("filter_querytype", "date");
        view.getModel().setValue("filter_begindate", day(-2));
        view.getModel().setValue("filter_currencyunit", "TenThousand");
        Host.search(view);
        // 2001 CNY: opening 500000 (today-10; today-2's is not before), TD007 pays 600000: 50, 60, -10.
        assertAmount("50", row(view, 0).get("yest_original"));
        assertAmount("60", row(view, 0).get("expend_original"));
        assertAmount("-10", row(view, 0).get("balan_original"));
        // 1001 CNY: opening 1050000 (today-3, the latest before today-2).
        assertAmount("105", row(view, 3).get("yest_report"));
        // 1002 USD: opening 100000, pays 10000, closing 90000: 10 -> 72, 7.2, 64.8 in CNY.
        assertAmount("10", row(view, 4).get("yest_original"));
        assertAmount("72", row(view, 4).get("yest_report"));
        assertAmount("7.2", row(view, 4).get("expend_report"));
        assertAmount("64.8", row(view, 4).get("balan_report"));
        // Total: openings 50 + 2 * 7.2 + 105 + 72 = 241.4; closings -10 + 14.4 + 103 + 64.8 = 172.2.
        assertAmount("241.4", row(view, 6).get("yest_report"));
        assertAmount("172.2", row(view, 6).get("balan_report"));
    }

    @Test
    void pickersListAuthorizedCentersFilteredAccountsAndPeriodsOfTheType() {
        JSONObject d = data();
        // Unregistered center 11; accounts like 201 but closed (204), outer (205), at center 11 (206);
        // adjustment period 3 and period 4 of another type.
        d.getJSONArray("bd_finorginfo").add(JSON.parseObject("{id:11,org:101,finorgtype:1}"));
        JSONArray a = d.getJSONArray("bd_accountbanks");
        Object[][] odd = {{"acctstatus", "closed"}, {"acctclassify", "outer"}, {"bank", 11}};
        for (int i = 0; i < 3; i++) {
            a.add(JSON.parseObject(a.getString(0)).fluentPut("id", 204 + i).fluentPut((String) odd[i][0], odd[i][1]));
        }
        d.getJSONArray("bd_period").addAll(JSON.parseArray("[{id:3,periodtype:1,isadjustperiod:true},{id:4,periodtype:2}]"));
        load(d);
        ReportView view = open(F);
        IDataModel m = view.getModel();
        assertEquals("[10]", ids(Host.pick(view, "filter_settlementcenter").toArray()));
        assertEquals("[201, 202, 203]", ids(Host.pick(view, "filter_bankaccount").toArray()));
        m.setValue("filter_company", 101L);
        m.setValue("filter_orgcurrency", 1L);
        assertEquals("[201]", ids(Host.pick(view, "filter_bankaccount").toArray()));
        m.setValue("filter_close", true);
        assertEquals("[201, 204]", ids(Host.pick(view, "filter_bankaccount").toArray()));
        assertEquals("[1, 2]", ids(Host.pick(view, "filter_endperiod").toArray()));
    }

    @Test
    void detailsOpensTheLedgerForAnAccountOrASingleCurrencyCompanyElseTips() {
        ReportView view = open(F);
        Host.search(view);
        // Row 1: account 2001 (id 203) in USD (2).
        Host.operation(view, "details", 1);
        assertEquals("ifm_subsidiaryledger", view.shownForms.get(0).getFormId());
        Map<String, Object> p = view.shownForms.get(0).getCustomParams();
        assertEquals("[203] 2", p.get("filter_bankaccount") + " " + p.get("filter_orgcurrency"));
        assertFalse(Host.rows(view.openedViews.get(0)).isEmpty());
        // Row 2: 乙公司's subtotal over rows 0 (CNY) and 1 (USD); row 6: the total over both: tips, no form.
        Host.operation(view, "details", 2);
        Host.operation(view, "details", 6);
        assertEquals(List.of("开户公司乙公司存在不同币种的内部账户，不支持关联查询", "结算中心总部结算中心存在不同币种的内部账户，不支持关联查询"),
                view.tips);
        assertEquals(1, view.shownForms.size());
        // CNY only: 2001, 乙 小计, 1001, 甲 小计 (row 3), 合计: 甲公司 (101) in CNY.
        view.getModel().setValue("filter_orgcurrency", 1L);
        Host.search(view);
        Host.operation(view, "details", 3);
        p = view.shownForms.get(1).getCustomParams();
        assertEquals("[101] 1", p.get("filter_company") + " " + p.get("filter_orgcurrency"));
        // No current row: the ledger opens with the form's filters.
        Host.operation(view, "details", -1);
        assertEquals("ifm_subsidiaryledger", view.shownForms.get(2).getFormId());
    }
}
