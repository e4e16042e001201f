/*
 * Drives the filter panel and drill-down of a deposit interest calculation report. Before binding
 * it fills in a default settlement center, that center's exchange-rate table and a report
 * currency. It then narrows the settlement center and interest object pick lists and keeps
 * dependent filters consistent as values change. Before a query runs it checks the filters and
 * copies their values into custom query parameters. Clicking a row's original-currency interest
 * recomputes that row's interest and opens the result in a modal, read-only detail form.
 */
package kd.tmc.ifm.report.form;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * function:存款计息报表表单
 */
public class DepositInterestCalcFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Hooks this plugin into the before-F7 event of three base data filters and into hyperlink
     * clicks on the report list; without these calls beforeF7Select and hyperLinkClick would never
     * fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 结算中心F7
        BasedataEdit settleCenterF7 = this.getControl("filter_settlecenter");
        settleCenterF7.addBeforeF7SelectListener(this);

        // 计息对象F7
        BasedataEdit intObjectF7 = this.getControl("filter_intobject");
        intObjectF7.addBeforeF7SelectListener(this);

        // 汇率表F7
        BasedataEdit exRateTableF7 = this.getControl("filter_exratetable");
        exRateTableF7.addBeforeF7SelectListener(this);

        ReportList reportListAp = this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are set here so they are already in the model when the filter panel is first
        // shown.
        initDefaultValue();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Only the settlement center and interest object get a list filter; filter_exratetable is
        // also registered but matches no case, so its list is left as is.
        switch (propName) {
            case "filter_settlecenter":// 结算中心F7
                setSettleCenterF7Filter(evt);
                break;
            case "filter_intobject":// 计息对象F7
                setIntObjectF7Filter(evt);
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //原币利息超链接
        String fieldName = event.getFieldName();
        // Only the original-currency interest column opens the drill-down; clicks on other
        // hyperlink fields do nothing.
        if (StringUtils.equals(fieldName, "origccy_interestamt")) {
            ReportList reportList = (ReportList) event.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            FormShowParameter parameter = new FormShowParameter();
            // The clicked row must carry bankacctid, intobjectid, currency, interestdatestart and
            // interestdateend, which initViewParam reads.
            DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
            initViewParam(rowData, parameter);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("ifm_intbill_detail");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "filter_settlecenter":// 结算中心F7
                // The interest object pick list is filtered by settlement center, currency and
                // company, so a change to any of them clears a choice that may no longer match.
                getModel().setValue("filter_intobject", null);
                DynamicObject settleCenter = (DynamicObject)e.getChangeSet()[0].getNewValue();
                // A cleared settlement center becomes id 0, and that value is still handed to
                // setExRateTable.
                Long settleCenterId = EmptyUtil.isEmpty(settleCenter) ? 0 : settleCenter.getLong("id");
                setExRateTable(settleCenterId);
                break;
            case "filter_currency":// 币种
            case "filter_company":// 法人
                getModel().setValue("filter_intobject", null);
                break;
            case "filter_unit":// 单位
            case "filter_reportcurrency":// 报告币
                // Unit and report currency only change how results are shown, so the query is
                // rerun at once instead of waiting for the user.
                autoSearch();
                break;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        initQueryParam(queryParam);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Checks run in a fixed order and the first failure shows a three-second tip and returns
        // false, which stops the query. The start date may be empty, but the end date may not.
        if (EmptyUtil.isNoEmpty(filterInfo)) {
            if (EmptyUtil.isEmpty(getModel().getValue("filter_settlecenter"))) {
                getView().showTipNotification(ResManager.loadKDString("结算中心不能为空。", "DepositInterestCalcFormPlugin_5", "tmc-ifm-report"), 3000);
                return false;
            }
            Date startDate = filterInfo.getFilterItem("filter_interestdatestart").getDate();
            Date endDate = filterInfo.getFilterItem("filter_interestdateend").getDate();
            if (EmptyUtil.isEmpty(endDate)) {
                getView().showTipNotification(ResManager.loadKDString("计息结束日期条件不能为空", "DepositInterestCalcFormPlugin_3", "tmc-ifm-report"),3000);
                return false;
            }
            // Example: start on the 10th and end on the 5th is rejected; equal dates pass because
            // before is strict.
            if (startDate != null && endDate.before(startDate)) {
                getView().showTipNotification(ResManager.loadKDString("计息结束日期不能早于计息开始日期", "DepositInterestCalcFormPlugin_4", "tmc-ifm-report"), 3000);
                return false;
            }
            DynamicObject exRateTable = (DynamicObject)filterInfo.getValue("filter_exratetable");
            if (exRateTable == null) {
                // The exchange-rate table is filled by setExRateTable from the accounting info of
                // the settlement center's organization, which is why the tip points there.
                getView().showTipNotification(ResManager.loadKDString("请在核算组织本位币中设置汇率表。", "DepositInterestCalcFormPlugin_6", "tmc-ifm-report"), 3000);
                return false;
            }
            if (EmptyUtil.isEmpty(getModel().getValue("filter_reportcurrency"))) {
                getView().showTipNotification(ResManager.loadKDString("报告币条件不能为空。", "DepositInterestCalcFormPlugin_2", "tmc-ifm-report"), 3000);
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    private void autoSearch() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                // A business exception from the search is shown as an error notification instead
                // of being thrown to the caller.
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    private void initQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Cleared first so that values from an earlier query cannot leak into this one.
        customParam.clear();
        // 报告币
        DynamicObject rptCurrency = (DynamicObject)this.getModel().getValue("filter_reportcurrency");
        // rptCurrency is read without a null check, so a report currency must be set when this
        // runs.
        customParam.put("reportCurrencyId", rptCurrency.getPkValue());
        // 单位
        String unit = (String)this.getModel().getValue("filter_unit");
        customParam.put("filter_unit", unit);

        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        // Empty values are skipped. A multi-select collection becomes a list of row primary keys,
        // a single base data record becomes its primary key, and anything else, such as a date, is
        // stored as is under the filter's property name.
        for (FilterItemInfo filterItem : filterItems) {
            Object filterValue = filterItem.getValue();
            if (EmptyUtil.isEmpty(filterValue)) {
                continue;
            }
            String propName = filterItem.getPropName();
            if (filterValue instanceof DynamicObjectCollection) {
                List<Object> idList =
                    ((DynamicObjectCollection)filterValue).stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                customParam.put(propName, idList);
            } else if (filterValue instanceof DynamicObject) {
                customParam.put(propName, ((DynamicObject)filterValue).getPkValue());
            } else {
                customParam.put(propName, filterValue);
            }
        }
    }

    private void initDefaultValue() {
        // 结算中心
        String appId = this.getView().getFormShowParameter().getAppId();
        // The string arguments identify the form and permission item, and the same pair is used
        // again in setSettleCenterF7Filter. The returned organization is read without a null
        // check.
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, "ifm_inerestcalculationrpt", "47150e89000000ac");
        Set<Long> settleCenterIds = SettleCenterHelper.getAuthorizedSettleCenterIds(Collections.singletonList(currentPermOrg.getLong("id")));
        if (EmptyUtil.isNoEmpty(settleCenterIds)) {
            // With several authorized centers, the default is whichever id the set's iterator
            // yields first.
            Long settleCenterId = settleCenterIds.iterator().next();
            getModel().setValue("filter_settlecenter", settleCenterId);

            // 汇率表
            setExRateTable(settleCenterId);
        }

        // 报告币
        long orgId = TmcOrgDataHelper.getCurrentOrgId();
        // The default report currency is the base currency of the current organization, not of the
        // settlement center.
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        if (EmptyUtil.isNoEmpty(currency)) {
            getModel().setValue("filter_reportcurrency", currency.get("id"));
        }
    }

    private void setSettleCenterF7Filter(BeforeF7SelectEvent evt) {
        ListShowParameter showPara = (ListShowParameter)evt.getFormShowParameter();
        // The settlement center list is limited to centers the current user may use in this app
        // for this form and permission item; an id "in" filter applies that list.
        List<Long> finOrgIdList = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(),
            TmcAppEnum.IFM.getValue(), "ifm_inerestcalculationrpt", "47150e89000000ac");
        QFilter finOrgIdFilter = new QFilter("id", QCP.in, finOrgIdList);
        showPara.getListFilterParameter().setFilter(finOrgIdFilter);
    }

    private void setIntObjectF7Filter(BeforeF7SelectEvent evt) {
        // Stays null until a condition applies, and each later condition is ANDed on. If nothing
        // is set, the pick list is not filtered at all.
        QFilter filter = null;
        // 结算中心
        DynamicObject settleCenter = (DynamicObject)getModel().getValue("filter_settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            filter = new QFilter("settlecenter", QCP.equals, settleCenter.getPkValue());
        }
        // 币种
        DynamicObjectCollection currencyCol = (DynamicObjectCollection)getModel().getValue("filter_currency");
        if (EmptyUtil.isNoEmpty(currencyCol)) {
            // Rows of a multi-select base data field hold the chosen record under fbasedataid, so
            // its primary key is what gets matched.
            QFilter currencyFilter = new QFilter("currency", QCP.in, currencyCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray());
            filter = null == filter ? currencyFilter : filter.and(currencyFilter);
        }
        // 法人
        DynamicObjectCollection companyCol = (DynamicObjectCollection)getModel().getValue("filter_company");
        if (EmptyUtil.isNoEmpty(companyCol)) {
            // Company is matched through the interest object's own company field.
            QFilter companyFilter = new QFilter("intobject.company", QCP.in, companyCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray());
            filter = null == filter ? companyFilter : filter.and(companyFilter);
        }
        if (EmptyUtil.isNoEmpty(filter)) {
            ListShowParameter showPara = (ListShowParameter)evt.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(filter);
        }
    }

    private void initViewParam(DynamicObject rowData, FormShowParameter parameter) {
        // The row holds only ids, so the bank account and interest object records are loaded to
        // feed the interest calculation.
        DynamicObject bankAcct = TmcDataServiceHelper.loadSingle(rowData.getLong("bankacctid"), "bd_accountbanks");
        DynamicObject intObject = TmcDataServiceHelper.loadSingle(rowData.getLong("intobjectid"), "ifm_intobject");
        DynamicObject currency = rowData.getDynamicObject("currency");
        Date startDate = rowData.getDate("interestdatestart");
        Date endDate = rowData.getDate("interestdateend");
        // Interest is recalculated for the row rather than read from stored results. The end
        // passed in is the row's end date moved forward by one day, and the overdue-interest flag
        // comes from the interest object.
        IntBillInfo intBill = InterestCalcHelper.callInt(bankAcct, currency, startDate, DateUtils.getNextDay(endDate, 1), intObject.getBoolean("iscaloverint"));
        if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())) {
            IntBillDetailInfo firstIntDetail = intBill.getDetails().get(0);
            // If the first detail starts on a different day from the row, its start is reset to
            // the row's start and its days are recomputed. Example: row start on the 1st and
            // detail from the 3rd to the 10th gives begin the 1st and days equal to getDiffDays of
            // the 1st and the 10th.
            if (DateUtils.getDiffDays(startDate, firstIntDetail.getBeginDate()) != 0) {
                firstIntDetail.setBeginDate(startDate);
                firstIntDetail.setDays(DateUtils.getDiffDays(startDate, firstIntDetail.getEndDate()));
            }
        }
        // The result is serialized even when it is null or has no details; the detail form reads
        // intdetail, currency and currentinttype from these params.
        parameter.getCustomParams().put("intdetail", SerializationUtils.toJsonString(intBill));
        parameter.getCustomParams().put("currency", currency.getPkValue());
        parameter.getCustomParams().put("currentinttype", "true");
    }

    private void setExRateTable(Long settleCenterId) {
        if (EmptyUtil.isEmpty(settleCenterId)) {
            getModel().setValue("filter_exratetable", null);
            return;
        }
        // The settlement center id is looked up as a bd_finorginfo record, and its organization's
        // accounting info supplies the table under the exchangeRateTableID key. If that info is
        // empty, the current filter_exratetable value is left unchanged.
        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(settleCenterId, "bd_finorginfo");
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(finOrgInfo.getLong("org.id"));
        if (EmptyUtil.isNoEmpty(baseAccountingInfo)) {
            Long exRateTableId = baseAccountingInfo.get("exchangeRateTableID");
            getModel().setValue("filter_exratetable", exRateTableId);
        }
    }
}
