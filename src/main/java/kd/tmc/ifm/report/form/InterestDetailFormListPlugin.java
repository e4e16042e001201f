/*
 * Checks the interest detail report's filter panel before each query and adds resolved
 * organization, settlement-center and exchange-table values to the query. A failed check shows a
 * tip and stops the query. After new data is created, the start date gets a default. The F7
 * pickers for company, settlement center and interest object only list records tied to
 * organizations the current user is authorized for. Changing the settlement center clears the
 * interest object. Changing a statistic option re-runs the search, and clicking a report hyperlink
 * opens the matching current-interest bills.
 */
package kd.tmc.ifm.report.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * @Description 利息明细表报表插件
 */
public class InterestDetailFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,
        BeforeF7SelectListener {

    /**
     * Returns false before the query runs when a date is missing, the dates are reversed or no
     * statistic currency is chosen. On success, filter items and custom params have already been
     * attached to queryParam.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // When the filter info is null, every check and enrichment below is skipped and only the
        // superclass check applies.
        if (filterInfo != null) {
            Object sdate = filterInfo.getValue("filter_startdate");
            if (sdate == null) {
                getView().showTipNotification(ResManager.loadKDString("结息开始日不能为空。", "InterestDetailFormListPlugin_0", "tmc-ifm-report", new Object[0]), 3000);
                return false;
            }
            Object edate = filterInfo.getValue("filter_enddate");
            if (edate == null) {
                getView().showTipNotification(ResManager.loadKDString("结息结束日不能为空。", "InterestDetailFormListPlugin_1", "tmc-ifm-report", new Object[0]), 3000);
                return false;
            }
            // The start must not be later than the end; a start equal to the end is a one-day range.
            if (((Date) sdate).getTime() > ((Date) edate).getTime()) {
                getView().showTipNotification(ResManager.loadKDString("结息开始日不能大于结息结束日。", "InterestDetailFormListPlugin_2", "tmc-ifm-report", new Object[0]), 3000);
                return false;
            }
            String appId = getView().getFormShowParameter().getAppId();
            long currUserId = RequestContext.get().getCurrUserId();
            // These are the organizations the user may access for this app and this report entity.
            // The same list is the fallback for both the company and settlement-center filters.
            List<Long> authOrgIds = ReportHelper.getAuthOrgIds(currUserId, appId, this.getModel().getDataEntityType().getName());
            // 获取用户的所属组织
            String orgRootId = String.valueOf(RequestContext.get().getOrgId());
            // The user's own organization id goes in as a string under "org". It also seeds the
            // exchange-table lookup below.
            queryParam.getFilter().addFilterItem("org", orgRootId);
            DynamicObjectCollection orgids = filterInfo.getDynamicObjectCollection("filter_company");
            // An empty company selection means every authorized organization, not no organization.
            // For example, picking no company with authOrgIds [10, 20] adds orgids [10, 20].
            if (EmptyUtil.isNoEmpty(orgids)) {
                List<Object> allOrgIds = orgids.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                queryParam.getFilter().addFilterItem("orgids", allOrgIds);
            } else {
                queryParam.getFilter().addFilterItem("orgids", authOrgIds);
            }
            List<Object> settlecenterIds = null;
            DynamicObjectCollection settlecenter = filterInfo.getDynamicObjectCollection("filter_settlecenter");
            if (EmptyUtil.isNoEmpty(settlecenter)) {
                settlecenterIds = settlecenter.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            } else {
                // With no settlement center chosen, the primary keys of all bd_finorginfo records
                // whose org is authorized are used instead.
                settlecenterIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[]{new QFilter("org", "in", authOrgIds)}, null, -1);
            }
            queryParam.getFilter().addFilterItem("settlecenterIds", settlecenterIds);
            Long exchageTableId = TmcBusinessBaseHelper.getExchageTableId(Long.parseLong(orgRootId == null ? "0" : orgRootId));
            queryParam.getFilter().addFilterItem("exchageTableId", exchageTableId);
            DynamicObject statcurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
            // The statistic currency is read from the model, not from filterInfo. A missing
            // currency blocks the query even though the filter items above were already added.
            if (EmptyUtil.isEmpty(statcurrency)) {
                getView().showTipNotification(ResManager.loadKDString("请选择统计币种。", "InterestDetailFormListPlugin_3", "tmc-ifm-report", new Object[0]));
                return false;
            }
            // Only the primary key of the currency is passed. The dimension and unit values go in
            // as the model holds them.
            queryParam.getCustomParam().put("filter_statcurrency", statcurrency.getPkValue());
            queryParam.getCustomParam().put("filter_statdim", this.getModel().getValue("filter_statdim"));
            queryParam.getCustomParam().put("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));

        }
        return super.verifyQuery(queryParam);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The start date is set to what DateUtils.getLastMonth returns for today with 1. The end
        // date is left for the user, so verifyQuery blocks the first query until it is filled.
        Date startdate = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1);
        this.getModel().setValue("filter_startdate", startdate);
    }

    /**
     * Routes report hyperlink clicks and the three basedata F7 pickers to this plugin.
     * beforeF7Select then tells the fields apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        BasedataEdit settleCenter = this.getControl("filter_settlecenter");
        settleCenter.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("filter_company");
        org.addBeforeF7SelectListener(this);
        BasedataEdit intobject = this.getControl("filter_intobject");
        intobject.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String prop = evt.getProperty().getName();
        // Properties other than these three open their F7 without added filters.
        switch (prop) {
            case "filter_intobject":
                this.intobjectF7(evt);
                break;
            case "filter_settlecenter":
                this.settlecenterF7(evt);
                break;
            case "filter_company":
                this.companyF7(evt);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "filter_settlecenter":
                // The interest object list depends on the chosen settlement centers, so an earlier
                // pick could fall outside the new centers.
                this.getModel().setValue("filter_intobject", null);
                break;
            case "filter_statdim":
            case "filter_statcurrency":
            case "filter_currencyunit":
                // The report refreshes as soon as one of these options changes, with no need to
                // press the search button.
                autoSearch();
                break;
            default:
                break;
        }
    }

    /**
     * 统计币种/统计维度 关联查询过滤面板查询按钮事件
     */
    private void autoSearch() {
        // Without the filter panel control there is nothing to search, so the method returns
        // quietly.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (EmptyUtil.isEmpty(rptFilter)) {
            return;
        }
        try {
            rptFilter.search();
        } catch (KDBizException bizEx) {
            // A business exception from the search is shown as an error notification instead of
            // propagating out of the property change.
            this.getView().showErrorNotification(bizEx.getMessage());
        }
    }

    /**
     * Builds one filter for the interest object picker: enabled, and within the chosen settlement
     * centers and companies. When either selection is empty, it falls back to authorized
     * organizations.
     */
    private void intobjectF7(BeforeF7SelectEvent evt) {
        String appId = getView().getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> authOrgIds = ReportHelper.getAuthOrgIds(currUserId, appId, this.getModel().getDataEntityType().getName());
        QFilter qf = new QFilter("enable", "=", "1");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObjectCollection settleCenter = (DynamicObjectCollection) this.getModel().getValue("filter_settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            // Each multi-select entry holds the picked record under "fbasedataid", so the primary
            // key is read from that record.
            List<Object> settleCenterIds = settleCenter.stream()
                    .map(v -> (v.getDynamicObject("fbasedataid")).getPkValue())
                    .collect(Collectors.toList());
            qf.and(new QFilter("settlecenter", "in", settleCenterIds));
        } else {
            // With no center chosen, the picker is limited to centers whose organization is
            // authorized.
            qf.and(new QFilter("settlecenter.org.id", "in", authOrgIds));
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_company");
        List<Object> orgIds = orgs.stream()
                .map(v -> (v.getDynamicObject("fbasedataid")).getPkValue())
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(orgIds)) {
            qf.and(new QFilter("org", "in", orgIds));
        } else {
            qf.and(new QFilter("org", "in", authOrgIds));
        }
        // The filter is appended, so any filters the picker already carries still apply.
        qFilters.add(qf);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int index = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The row index from the event picks the row in the report model. Its "account" and
        // "currency" values drive the filters below.
        DynamicObject rowData = reportModel.getRowData(index);
        List<QFilter> qFilters = new ArrayList(16);
        qFilters.add(new QFilter("inneracct.number", "=", rowData.getString("account")));
        qFilters.add(new QFilter("interestday", ">=", this.getModel().getValue("filter_startdate")));
        qFilters.add(new QFilter("interestday", "<=", this.getModel().getValue("filter_enddate")));
        qFilters.add(new QFilter("currency", "=", rowData.getDynamicObject("currency").getPkValue()));
        ListShowParameter showParameter = new ListShowParameter();
        // Organization isolation is turned off, and the list's own filter panels are hidden, so
        // only the filters built here limit the rows.
        showParameter.setIsolationOrg(false);
        showParameter.setBillFormId("ifm_currentintbill");
        showParameter.getListFilterParameter().setQFilters(qFilters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("isquerydefault", "no");
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }


    /**
     * Limits the settlement-center picker to centers whose organization id is in the authorized
     * list.
     */
    private void settlecenterF7(BeforeF7SelectEvent evt) {
        String appId = getView().getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> authOrgIds = ReportHelper.getAuthOrgIds(currUserId, appId, this.getModel().getDataEntityType().getName());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", authOrgIds));
    }

    /**
     * Limits the company picker by record id to the authorized organization ids.
     */
    private void companyF7(BeforeF7SelectEvent evt) {
        String appId = getView().getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> authOrgIds = ReportHelper.getAuthOrgIds(currUserId, appId, this.getModel().getDataEntityType().getName());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authOrgIds));
    }
}
