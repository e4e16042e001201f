/*
 * Tests the subsidiary ledger report. Under app ifm it opens keyed to a settlement center with the
 * date fields mandatory; under cas it is keyed to organizations and the center is hidden. A search
 * with several failed checks reports each failure as a tip. A drill from the balance report opens
 * a ledger for one account and currency. Queries run a balance from the opening amount, hyperlinks
 * open the source and detail bills, and the org tree follows the one chosen org after a query.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class SubsidiaryLedgerReportTest extends ReportTestBase {

    private static final String FORM = "ifm_subsidiaryledger";

    /**
     * True when the control for key is marked mandatory; the cast fails for a control that is not
     * a field edit.
     */
    private static boolean must(ReportView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    /**
     * Primary key of the first selected record in a multi-select base-data field, whose entries
     * hold the record under fbasedataid; fails on an empty selection.
     */
    private static Object first(ReportView view, String key) {
        return ((DynamicObjectCollection) view.getModel().getValue(key)).get(0).getDynamicObject("fbasedataid").getPkValue();
    }

    @Test
    void opensBySettlementCenterUnderIfmElseByOrg() {
        ReportView view = open(FORM);
        // Under ifm the form defaults to center 10, its currency 1 and today's begin date.
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("filter_settlecenter")).getPkValue());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("filter_currency")).getPkValue());
        assertEquals(day(0), view.getModel().getValue("filter_begindate"));
        // The default query type is by date, so the date fields are mandatory and the period
        // fields are not.
        assertTrue(must(view, "filter_settlecenter") && must(view, "filter_begindate") && must(view, "filter_enddate"));
        assertFalse(must(view, "filter_beginperiod") || must(view, "filter_org"));
        // Under ifm no control's visibility is changed.
        assertTrue(view.visible.isEmpty());
        // Switching to a period query moves the mandatory flag from the date fields to the period
        // fields.
        view.getModel().setValue("filter_querytype", "period");
        assertTrue(must(view, "filter_beginperiod") && must(view, "filter_endperiod"));
        assertFalse(must(view, "filter_begindate") || must(view, "filter_enddate"));

        // Opened under cas, the form defaults the org multi-select to the current org 1, hides the
        // center filter and the print list, and moves the mandatory flag from the center to the
        // org.
        view = Host.open(FORM, "cas", null);
        assertEquals(1L, first(view, "filter_org"));
        assertEquals(Map.of("filter_settlecenter", false, "printlist", false), view.visible);
        assertTrue(must(view, "filter_org"));
        assertFalse(must(view, "filter_settlecenter"));
    }

    @Test
    void checksShowEveryFailureWithItsTip() {
        ReportView view = open(FORM);
        // Clearing the center also clears its base currency.
        view.getModel().setValue("filter_settlecenter", null);
        // A begin date of tomorrow lies after the end date the form holds, which trips the date
        // check.
        view.getModel().setValue("filter_begindate", day(1));
        Host.search(view);
        // All three failures are reported by one search, so the checks do not stop at the first;
        // the tips for missing fields name the field key.
        assertEquals(List.of("请填写“filter_settlecenter”。", "开始日期不能晚于结束日期", "请填写“filter_currency”。"), view.tips);
        assertTrue(Host.rows(view).isEmpty());
    }

    @Test
    void balanceReportDrillOpensLedgerOfThatAccountAndCurrency() {
        ReportView balance = open("ifm_balancerpt");
        Host.search(balance);
        // Row 0: account 2001 (203) in CNY.
        Host.operation(balance, "details", 0);
        ReportView ledger = balance.openedViews.get(0);
        assertEquals(FORM, ledger.meta.formId);
        // The ledger is limited to that row's account 203 and currency 1.
        assertEquals(203L, first(ledger, "filter_inneraccount"));
        assertEquals(1L, ((DynamicObject) ledger.getModel().getValue("filter_currency")).getPkValue());
        // This period (today-20..today+10), no balance before: +500000 = 500000, -600000 = -100000.
        assertEquals(2, Host.rows(ledger).size());
        assertAmount("500000", row(ledger, 0).get("balance"));
        assertAmount("-100000", row(ledger, 1).get("balance"));
    }

    @Test
    void queryRunsBalanceFromOpeningAndHyperlinksOpenSourceAndDetail() {
        ReportView view = open(FORM);
        // Only the begin date changes; the center and currency keep their defaults.
        view.getModel().setValue("filter_begindate", day(-5));
        Host.search(view);
        // CNY, center 10: 1001 opening 1000000, +50000 = 1050000, -20000 = 1030000; 2001 opening 500000, -600000.
        assertEquals(3, Host.rows(view).size());
        // Rows are grouped by account, with 1001's rows before 2001's, so each running balance
        // restarts from its own account's opening amount.
        assertEquals("TD002", row(view, 0).getString("transdetailbillno"));
        assertAmount("1050000", row(view, 0).get("balance"));
        assertAmount("1030000", row(view, 1).get("balance"));
        assertEquals(203L, row(view, 2).getDynamicObject("inneraccount").getPkValue());
        assertAmount("-100000", row(view, 2).get("balance"));

        // The source bill number opens a form that depends on the source, a transaction handle
        // bill for row 0 and a pay bill for row 1; the detail number opens transaction detail 3.
        Host.hyperlink(view, 0, "sourcebillno");
        Host.hyperlink(view, 1, "sourcebillno");
        Host.hyperlink(view, 1, "transdetailbillno");
        String[] forms = {"ifm_transhandle_ps_l", "ifm_paybill", "ifm_transdetail"};
        long[] pks = {9002, 9003, 3};
        for (int i = 0; i < 3; i++) {
            assertEquals(forms[i], view.shownForms.get(i).getFormId());
            assertEquals(pks[i], ((BillShowParameter) view.shownForms.get(i)).getPkId());
        }
    }

    @Test
    void orgTreeFollowsTheOneChosenOrgAfterQuery() {
        ReportView view = Host.open(FORM, "cas", null);
        view.getModel().setValue("filter_org", 101L);
        TreeView tree = view.getControl("reporttreeap");
        // A node other than the chosen org is selected beforehand, so the assertions below show
        // that the query moves the tree to org 101.
        tree.getTreeState().getSelectedNodeId().add("102");
        Host.search(view);
        // Today, CNY, company 101: 1001 from 1050000 (today-3) less 20000.
        assertAmount("1030000", row(view, 0).get("balance"));
        // After the query the tree focuses on org 101 and fires a click on it; the node id is the
        // second element of the recorded click.
        assertEquals("101", tree.focused.get(0).getId());
        assertEquals("101", tree.clicks.get(0)[1]);
    }
}
