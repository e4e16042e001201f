/*
 * Drives a statement-data report whose account and settlement-centre pickers are limited to
 * settlement centres registered for the current user under this report. When it is opened with a
 * selectedId custom parameter, it loads that transaction-detail record, copies its account and
 * company into the filter, and searches. Printing needs exactly one selected row. Changing the
 * company clears the account, but only after initialization, as tracked by initFlag.
 */
package kd.tmc.ifm.report.form;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

/**
 * 对账单基础数据列表插件
 */
public class StatementDataListFormPlugin extends AbstractReportFormPlugin {
    /**
     * It is false while defaults are written and true afterwards.
     */
    private boolean initFlag = Boolean.FALSE; //报表初始化标志位

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is what routes toolbar clicks to beforeItemClick for the print
        // check.
        this.addItemClickListeners("toolbarap");
        this.setFinAccF7Filter();
        this.setFinOrgF7Filter();
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 打开报表时带入的交易明细行ID
        Object selectedId = this.getView().getFormShowParameter().getCustomParam("selectedId");
        // Keeping the flag false while defaults are written stops propertyChanged from clearing
        // the account. Otherwise, setting the company after the account would wipe the account
        // that was just filled in.
        initFlag = Boolean.FALSE;
        //带入了行ID时,按其账户和公司初始化默认查询条件,否则不处理
        if (selectedId != null) {
            // Only the account and company fields of the detail record are loaded. If the record
            // is not found, no defaults are set.
            DynamicObject selectedDynamicObject = BusinessDataServiceHelper.loadSingle(selectedId, "ifm_transdetail", "accountbank,company");
            if(!Objects.isNull(selectedDynamicObject)) {

                this.getModel().setValue("filter_accountbank", selectedDynamicObject.get("accountbank"));
                this.getModel().setValue("filter_company", selectedDynamicObject.get("company"));

                ReportFilter rptFilter = getControl("reportfilterap");
                if (!EmptyUtil.isEmpty(rptFilter)) {
                    rptFilter.search();
                }
            }
        }
        // From here on, a user change of company clears the account.
        initFlag = Boolean.TRUE;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_print".equals(itemKey)){
            ReportList list = this.getView().getControl("reportlistap");
            int[] selectedRows = list.getEntryState().getSelectedRows();
            // The two checks are independent. Zero rows triggers the first check and more than one
            // row triggers the second, so only a single selected row lets printing go ahead.
            if (selectedRows.length<1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "StatementDataListFormPlugin_0", "tmc-ifm-report",
                        new Object[0]), 3000);
                evt.setCancel(true);
            }
            if (selectedRows.length>1){
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录打印。", "StatementDataListFormPlugin_1", "tmc-ifm-report",
                        new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        if (fieldKey.equals("filter_company")){
            //获取修改之前的值
            DynamicObject oldValue = (DynamicObject)changeData[0].getOldValue();
            //获取修改之后的值
            DynamicObject newValue = (DynamicObject)changeData[0].getNewValue();

            // A null value is mapped to 0, so clearing or filling the company counts as a change.
            // The cast assumes the primary key is a Long.
            long oldId = oldValue == null? 0 : (long)oldValue.getPkValue();
            long newId = newValue == null? 0 : (long)newValue.getPkValue();

            // The account may belong to the previous company, so it is cleared when the company
            // actually changes after initialization.
            if(oldId != newId && initFlag == Boolean.TRUE){
                this.getModel().setValue("filter_accountbank", null);
            }
        }

    }

    /**
     * 设置资金账户的过滤条件
     */
    private void setFinAccF7Filter(){
        BasedataEdit finAcc = this.getControl("filter_accountbank");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The account list is limited to inner accounts that are not closed. If a company is
            // chosen, it is also limited to that company, and the account's bank must be one of
            // the authorized registered settlement centres. setFilter replaces the list filter
            // rather than adding to it.
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
            innerAccQFilter.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
            DynamicObject company = (DynamicObject) this.getModel().getValue("filter_company");
            if(company!=null){
                innerAccQFilter.and(new QFilter("company.id", "=", company.get("id")));
            }
            //添加已注册的结算中心过滤条件
            List<Long> finorgIdList = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(
                    Long.valueOf(RequestContext.get().getUserId()), TmcAppEnum.IFM.getValue(), "ifm_statementrpt", "47150e89000000ac");
            innerAccQFilter.and(new QFilter("bank.id", "in", finorgIdList));
            //获取过滤参数
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(innerAccQFilter);
        });
    }

    private void setFinOrgF7Filter(){
        BasedataEdit finOrg = this.getControl("filter_settcenter");
        finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            this.getView().getFormShowParameter().getAppId();
            //添加已注册的结算中心过滤条件
            List<Long> finorgIdList = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(
                    Long.valueOf(RequestContext.get().getUserId()), TmcAppEnum.IFM.getValue(), "ifm_statementrpt", "47150e89000000ac");
            // The settlement-centre picker shows only the authorized registered centres, using the
            // same lookup as the account picker.
            QFilter finOrgIdFilter = new QFilter("id", "in", finorgIdList );
            //获取过滤参数
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(finOrgIdFilter);
        });
    }

}
