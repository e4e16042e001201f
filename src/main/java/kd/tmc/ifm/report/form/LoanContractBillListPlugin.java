/*
 * Drives the loan contract report. If the settlement-center filter item is present but empty,
 * beforeQuery fills it with the centers the user has permission for, or throws when there are
 * none. The settlement-center F7 uses the same permitted set. Clicking a contract number opens
 * that loan contract in view mode.
 */
package kd.tmc.ifm.report.form;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款协议报表插件
 */
public class LoanContractBillListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,
        BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        BasedataEdit settleCenter = this.getControl("settlecenter");
        settleCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        // This only applies when the filter item exists and has no value, so a user's explicit
        // selection is left unchanged.
        if (param.getFilter().getFilterItem("settlecenter") != null && param.getFilter().getFilterItem("settlecenter").getValue() == null) {
            Set<Long> idSet = getAuthorizedBankCenterIds();
            // An empty set, which also results when the app id is empty, stops the query with a
            // business exception instead of running it unfiltered.
            if (idSet.size() <= 0) {
                throw new TmcBizException(TmcErrorCode.COMMON, new String[]{ResManager.loadKDString("没有有查询权限的结算中心", "LoanContractBillListPlugin_0", "tmc-ifm-report", new Object[0])});
            }
            param.getFilter().getFilterItem("settlecenter").setValue(idSet);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row's "id" is cast to Long. The form opens only for the contract number column and
        // only when an id is present.
        Long id = (Long) evt.getRowData().get("id");
        if ("contractbillno".equals(evt.getFieldName()) && EmptyUtil.isNoEmpty(id)) {
            showLoanContractBillForm(id);
        }
    }

    /**
     * 根据id打开借款协议详情
     *
     * @param id 借款协议id
     */
    private void showLoanContractBillForm(Long id) {
        // The bill opens by primary key in VIEW status, so it is read-only, in a new main tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("ifm_loancontractbill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }


    /**
     * 获取可以查看的【结算中心】
     *
     * @return 结算中心id集合
     */
    private Set<Long> getAuthorizedBankCenterIds() {
        // Permitted centers are looked up by app id, report entity name and a fixed permission
        // item. Without an app id the result is empty.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNoEmpty(appId)) {
            return SettleCenterHelper.hasPermissionSettleCenter(appId, this.getModel().getDataEntityType().getName(),
                    "47150e89000000ac");
        }
        return Collections.emptySet();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("settlecenter".equals(evt.getProperty().getName())) {
            // The picker's list filter is set to ids in the permitted set. This is the same set
            // beforeQuery uses, so the picker and the default query agree.
            QFilter filter = new QFilter("id", "in", getAuthorizedBankCenterIds());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }
}
