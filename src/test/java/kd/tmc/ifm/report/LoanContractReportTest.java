/*
 * Checks the loan contract report against the example data that the base class loads. A search
 * with no settlement center chosen lists the contracts of the centers the current user may query,
 * and the center picker offers only those centers. A hyperlink on a contract number opens that
 * contract bill. A user with no authorized center gets a business error when searching.
 */
package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;

class LoanContractReportTest extends ReportTestBase {

    @Test
    void emptyCenterFilterShowsAuthorizedCentersContractsWhichOpenOnClick() {
        JSONObject d = data();
        // center 11 belongs to org 5, not granted to user 1: its contract LC003 stays out
        d.getJSONArray("bd_finorginfo").add(JSON.parseObject("{\"id\":11,\"org\":5}"));
        d.getJSONArray("ifm_loancontractbill").add(JSON.parseObject(
                "{\"id\":603,\"contractbillno\":\"LC003\",\"settlecenter\":11}"));
        load(d);
        ReportView v = open("ifm_loancontractrpt");
        Host.search(v);
        assertEquals(List.of("LC001", "LC002"), Host.rows(v).stream().map(r -> r.getString("contractbillno")).toList());
        // The center picker lists only center 10, the one center that user 1 may query.
        assertEquals(List.of(10L), Host.pick(v, "settlecenter").stream().map(o -> o.getLong("id")).toList());
        // Row 1 is LC002, so the bill shown first must be contract 602.
        Host.hyperlink(v, 1, "contractbillno");
        BillShowParameter p = (BillShowParameter) v.shownForms.get(0);
        assertEquals("ifm_loancontractbill", p.getFormId());
        assertEquals(602L, p.getPkId());
    }

    @Test
    void userWithoutAuthorizedCenterGetsAnError() {
        // load() resets the user to 1, so the switch to user 2 has to come after the base class's
        // load and before the form is opened.
        RequestContext.get().setCurrUserId(2); // no perm_userorg rows
        ReportView v = open("ifm_loancontractrpt");
        assertEquals("没有有查询权限的结算中心", assertThrows(KDBizException.class, () -> Host.search(v)).getMessage());
    }
}
