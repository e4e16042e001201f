/*
 * Tests the statement report for inner accounts. Opened with a transaction detail id, it presets
 * the account and company and searches at once. Its account and center pickers offer only inner,
 * open accounts of the chosen company and authorized, registered centers. Printing needs exactly
 * one selected row and yields a header record plus lines with a running balance.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class StatementReportTest extends ReportTestBase {

    private static final String FORM = "ifm_statementrpt";

    /**
     * Primary keys of the given records, in order, for comparing picker contents.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void openedWithTransactionDetailPresetsAccountAndCompanyAndSearches() {
        // Detail 1 is on account 201 of company 101.
        ReportView view = Host.open(FORM, "ifm", Map.of("selectedId", 1L));
        assertEquals(201L, ((DynamicObject) view.getModel().getValue("filter_accountbank")).getPkValue());
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("filter_company")).getPkValue());
        // No dates: opening 0, income 1000000 + 50000, pay 20000, end 1030000.
        assertEquals(1, Host.rows(view).size());
        DynamicObject row = row(view, 0);
        assertEquals(201L, row.getDynamicObject("inneraccount").getPkValue());
        assertAmount("0", row.get("amountstart"));
        assertAmount("1050000", row.get("currincome"));
        assertAmount("20000", row.get("currpay"));
        assertAmount("1030000", row.get("amountend"));
        // Changing the company clears the account, because the account preset belonged to the
        // former company.
        view.getModel().setValue("filter_company", 102L);
        assertNull(view.getModel().getValue("filter_accountbank"));
    }

    @Test
    void pickersListInnerOpenAccountsOfCompanyAndAuthorizedRegisteredCenters() {
        JSONObject data = data();
        // Center 11 is not registered; accounts 204-206 of company 101: closed, a bank account, at center 11.
        data.getJSONArray("bd_finorginfo").add(JSON.parseObject("{'id':11,'name':'未登记中心','org':101,'finorgtype':1}"));
        JSONArray accounts = data.getJSONArray("bd_accountbanks");
        // Each pair names a field and the value that makes one copy of account 201 fail one picker
        // rule; the copies get ids 204, 205 and 206.
        String[][] odd = {{"acctstatus", "closed"}, {"acctclassify", "bank"}, {"bank", "11"}};
        for (int i = 0; i < odd.length; i++) {
            // Parsing the string form of account 0 yields a separate copy each pass, so changes to
            // one copy reach neither the original nor the other copies.
            JSONObject account = JSON.parseObject(accounts.getString(0));
            account.put("id", 204 + i);
            account.put(odd[i][0], odd[i][1]);
            accounts.add(account);
        }
        load(data);
        ReportView view = open(FORM);
        // With no company chosen, none of the three odd copies is offered, only the example's
        // accounts 201 to 203.
        assertEquals(List.of(201L, 202L, 203L), ids(Host.pick(view, "filter_accountbank")));
        view.getModel().setValue("filter_company", 101L);
        // Choosing company 101 also drops 203, which belongs to another company.
        assertEquals(List.of(201L, 202L), ids(Host.pick(view, "filter_accountbank")));
        // The center picker shows only center 10; center 11 is excluded even though its finorgtype
        // is 1.
        assertEquals(List.of(10L), ids(Host.pick(view, "filter_settcenter")));
    }

    @Test
    void printNeedsOneRowAndFillsHeaderAndRunningBalance() {
        ReportView view = open(FORM);
        view.getModel().setValue("filter_company", 101L);
        view.getModel().setValue("filter_datestart", day(-5));
        view.getModel().setValue("filter_dateend", day(0));
        Host.search(view);
        // 1001 CNY: opening 1000000 (today-10), +50000 (today-3), -20000 (today), end 1030000.
        // 1002 USD: opening 100000 (today-10), -10000 (today-1), end 90000.
        assertEquals(2, Host.rows(view).size());
        assertAmount("1000000", row(view, 0).get("amountstart"));
        assertAmount("100000", row(view, 1).get("amountstart"));
        assertAmount("10000", row(view, 1).get("currpay"));
        assertAmount("90000", row(view, 1).get("amountend"));

        // Printing with no row selected and with two rows selected both return null and only add a
        // tip.
        assertNull(Host.print(view));
        Host.selectRows(view, 0, 1);
        assertNull(Host.print(view));
        assertEquals(List.of("请选择要执行的数据！", "只能选择一条记录打印。"), view.tips);

        Host.selectRows(view, 0);
        Map<String, List<DynamicObject>> print = Host.print(view);
        // The print data holds the header under ifm_statement_info and the lines under
        // ifm_trans_info.
        DynamicObject head = print.get("ifm_statement_info").get(0);
        assertEquals("总部结算中心对账单", head.getString("title"));
        assertEquals("A01-001", head.getString("account"));
        assertEquals("人民币", head.getString("currency"));
        // Header dates are the filter dates in display format.
        assertEquals(ReportView.display(day(-5)), head.getString("datestart"));
        assertEquals(ReportView.display(day(0)), head.getString("dateend"));
        assertAmount("1000000", head.get("amountstart"));
        // Credit and debit sums cover movements inside the date range only; the opening balance is
        // carried separately.
        assertAmount("50000", head.get("creditamountsum"));
        assertAmount("20000", head.get("debitamountsum"));
        assertAmount("1030000", head.get("amountend"));
        // Lines: 1000000 + 50000 = 1050000; 1050000 - 20000 = 1030000.
        List<DynamicObject> lines = print.get("ifm_trans_info");
        assertEquals(2, lines.size());
        // The first line opens at the range's opening balance, and each later line opens where the
        // previous one closed.
        assertEquals("TD002", lines.get(0).getString("transdetailno"));
        assertAmount("1000000", lines.get(0).get("amountstart"));
        assertAmount("1050000", lines.get(0).get("amountend"));
        assertAmount("1050000", lines.get(1).get("amountstart"));
        assertAmount("20000", lines.get(1).get("currpay"));
        assertAmount("1030000", lines.get(1).get("amountend"));
    }
}
