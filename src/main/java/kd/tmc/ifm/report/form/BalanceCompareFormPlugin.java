/*
 * Balance-compare report filter form. It fills a default settlement center before binding data and
 * refuses queries that have no settlement center or no date. It also narrows two multi-select
 * pickers. Settlement centers are limited to organizations the current user is authorized for and
 * to finance-organization types from ReportHelper. Inner accounts are limited by the settlement
 * center, company, currency and account usage chosen on the form, and by the include-closed flag.
 * Changing any of those five fields clears the chosen inner accounts, so the selection stays
 * within what the account picker would offer.
 */
package kd.tmc.ifm.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * @Description: 余额对照表报表
 */
public class BalanceCompareFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit settleCenter = this.getControl("filter_settlecenter");
        settleCenter.addBeforeF7SelectListener(this);
        MulBasedataEdit innerAcct = this.getControl("filter_inneracct");
        innerAcct.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        // The app id is taken from the report form itself. It is used only for the
        // settlement-center authorization lookup.
        String appId = this.getView().getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> f7Filter = showParameter.getListFilterParameter().getQFilters();
        switch (field) {
            case "filter_settlecenter":
                // Conditions are added to the picker's own filter list, so they apply on top of
                // any existing list filters.
                setSettleCenterF7(f7Filter, currUserId,appId);
                break;
            case "filter_inneracct":
                setInnerAcctF7(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "filter_settlecenter":
            case "filter_company":
            case "filter_currency":
            case "filter_acctuseage":
            case "filter_includeclose":
                // Clears the inner accounts because each of these fields is a condition in
                // setInnerAcctF7.
                this.getModel().setValue("filter_inneracct", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // The default settlement center is set before binding, so it is already in the model when
        // the view first renders.
        this.getModel().setValue("filter_settlecenter", ReportHelper.getFinOrgDefaultValue(appId, this.getModel().getDataEntityType().getName()));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection settleCenterCols = filter.getDynamicObjectCollection("filter_settlecenter");

        // An empty collection means no settlement center is selected. The query is stopped with a
        // tip and the date is not checked.
        if (EmptyUtil.isEmpty(settleCenterCols)) {
            this.getView().showTipNotification(ResManager.loadKDString("结算中心不能为空。", "BalanceCompareFormPlugin_1", "tmc-ifm-report", new Object[0]));
            return false;
        }

        Date toDate = filter.getDate("filter_date");
        if (EmptyUtil.isEmpty(toDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("日期不能为空。", "BalanceCompareFormPlugin_2", "tmc-ifm-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    private void setInnerAcctF7Filter(List<QFilter> f7Filter, String field, String filterColumn) {
        // Reads a multi-select basedata field from the model. Each row holds the selected record
        // under "fbasedataid".
        DynamicObjectCollection filterCols = (DynamicObjectCollection)this.getModel().getValue(filterColumn);

        // No condition is added when nothing is selected, so the picker is not narrowed on that
        // field. For example, with no currency chosen, accounts in every currency are listed.
        if (EmptyUtil.isNoEmpty(filterCols)) {
            List<Long> ids = filterCols.stream()
                    .map(r -> r.getDynamicObject("fbasedataid"))
                    .map(r -> r.getLong("id"))
                    .collect(Collectors.toList());
            f7Filter.add(new QFilter(field, "in", ids));
        }
    }

    private void setInnerAcctF7(ListShowParameter showParameter) {
        List<QFilter> f7Filter = showParameter.getListFilterParameter().getQFilters();
        // Each call maps one form filter onto one account field. The resulting conditions sit
        // together in the same filter list.
        setInnerAcctF7Filter(f7Filter, "bank", "filter_settlecenter");
        setInnerAcctF7Filter(f7Filter, "company", "filter_company");
        setInnerAcctF7Filter(f7Filter, "currency.fbasedataid", "filter_currency");
        setInnerAcctF7Filter(f7Filter, "acctproperty", "filter_acctuseage");
        boolean isInclude = (boolean)this.getModel().getValue("filter_includeclose");
        if (!isInclude) {
            // Unless closed accounts are included, accounts whose status equals "closed" are left
            // out.
            f7Filter.add(new QFilter("acctstatus", "!=", "closed"));
        }
        showParameter.setCaption(ResManager.loadKDString("内部账户", "SubsidiaryLedgerListPlugin_2", "tmc-ifm-report", new Object[0]));
    }

    private void setSettleCenterF7(List<QFilter> f7Filter, long currUserId, String appId) {
        // Authorized organizations depend on the current user, the app and this report's entity
        // name.
        List<Long> orgIds = ReportHelper.getAuthOrgIds(currUserId, appId, this.getModel().getDataEntityType().getName());
        f7Filter.add(new QFilter("org", "in", orgIds));
        List<Object> finOrgTypeIds = ReportHelper.getFinOrgIds();
        f7Filter.add(new QFilter("finorgtype", "in", finOrgTypeIds));
    }
}
