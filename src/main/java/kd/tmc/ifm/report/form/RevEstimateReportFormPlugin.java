/*
 * Drives a revenue-estimate report over deposit bills, working through the filter fields of the
 * form model. registerListener attaches the product picker and the report-list hyperlink handlers.
 * The revenue start and end dates are checked twice: once when either field posts back, and again
 * in verifyQuery before a query runs. beforeQuery passes the statistic dimension into the query
 * filter and moves that dimension's name column to the front. Clicking a bill number opens the
 * deposit bill. Clicking the estimated interest recomputes interest for that row and shows it in a
 * modal detail form.
 */
package kd.tmc.ifm.report.form;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeFieldPostBackEvent;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.ServiceCategoryEnum;
import kd.tmc.ifm.helper.DepositHelper;

/**
 * @Description: 收益预估报表
 */
public class RevEstimateReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here lets addProductFilter narrow the product list by the chosen business
        // type each time the picker opens.
        BasedataEdit product = this.getControl("filter_product");
        product.addBeforeF7SelectListener(this);

        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "filter_busitype":
                // The product choices depend on the business type through addProductFilter, so a
                // product picked under the old type is cleared.
                this.getModel().setValue("filter_product", null);
                break;
            case "filter_statdim":
                // Changing the dimension reruns the search right away, so beforeQuery moves the
                // new dimension's name column to the front.
                ReportFilter rptFilter = getControl("reportfilterap");
                if (!EmptyUtil.isEmpty(rptFilter)) {
                    rptFilter.search();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String fieldName = e.getKey();
        switch (fieldName) {
            case "filter_revstartdate":
                // The field being posted back supplies its new value as a String, while the other
                // date is already a Date in the model. That is why each case calls a different
                // overload.
                this.validateStartEndDate(e, (String) e.getValue(), (Date) this.getModel().getValue("filter_revenddate"));
                break;
            case "filter_revenddate":
                this.validateStartEndDate(e, (Date) this.getModel().getValue("filter_revstartdate"), (String) e.getValue());
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // The cast assumes the picker opens a list. Filters added to this list restrict the rows
        // the user can choose from.
        List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();

        switch (fieldName) {
            case "filter_product":
                this.addProductFilter(qFilters);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        int rowIndex = event.getRowIndex();
        switch (fieldName) {
            case "billno":
                this.showDepositBill(reportModel, rowIndex);
                break;
            case "oriestimateint":
                this.showIntCalDetail(reportModel, rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // The end date is required, but the start date is optional.
        Date filterEndDate = filter.getDate("filter_revenddate");
        if (EmptyUtil.isEmpty(filterEndDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("收益结束日期不能为空。", "RevEstimateReportFormPlugin_2", "tmc-ifm-report", new Object[0]));
            return false;
        }

        Date filterstartDate = filter.getDate("filter_revstartdate");
        if (EmptyUtil.isNoEmpty(filterstartDate)) {
            // after() is strict, so a start date equal to the end date is rejected as well.
            if (!filterEndDate.after(filterstartDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("收益结束日期必须大于收益开始日期。", "RevEstimateReportFormPlugin_1", "tmc-ifm-report", new Object[0]));
                return false;
            }

        }

        // The currency is read from the form model rather than from the query filter.
        DynamicObject statCurrency = (DynamicObject) getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "RevEstimateReportFormPlugin_3", "tmc-ifm-report", new Object[0]));
            return false;
        }


        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // The query side receives the selected dimension through the filter, because the dimension
        // is added to the filter explicitly here.
        queryParam.getFilter().addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));

        // 将"统计维度名称"列移到第一列
        String statDim = (String) this.getModel().getValue("filter_statdim");
        ReportList listTable = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        ReportColumn tmpColumn = null;
        for (AbstractReportColumn perColumn : columns) {
            ReportColumn column = (ReportColumn)perColumn;
            if ((statDim + "name").equals(column.getFieldKey())) {
                tmpColumn = column;
                // Breaking right after remove leaves the for-each loop before it can fail on the
                // modified list.
                columns.remove(column);
                break;
            }
        }

        if (null != tmpColumn) {
            // If no column matches, the column order stays as it is.
            columns.add(0, tmpColumn);
        }
    }

    /**
     * The business-type field holds comma-separated values, and blank pieces are dropped. For
     * example, ",A," gives [A] and adds a servicecategory filter, while "A,B" gives two entries
     * and adds no filter. An empty field also adds no filter.
     */
    private void addProductFilter(List<QFilter> qFilters) {
        String busiType = (String) this.getModel().getValue("filter_busitype");

        if (EmptyUtil.isEmpty(busiType)) {
            return;
        }

        List<String> busiTypeList = Arrays.stream(busiType.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());

        if (busiTypeList.size() == 1) {
            QFilter qFilter = new QFilter("servicecategory", "in", busiTypeList);
            qFilters.add(qFilter);
        }
    }

    /**
     * This is used when the start date is posted back as a "yyyy-MM-dd" string. The check is
     * skipped until both dates are present.
     */
    private void validateStartEndDate(BeforeFieldPostBackEvent e, String startDate, Date endDate) {
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return;
        }

        Date beginDate = DateUtils.stringToDate(startDate, "yyyy-MM-dd");

        if (!endDate.after(beginDate)) {
            // Cancelling stops the new value from reaching the model, and updateView redraws the
            // field with its previous value.
            e.setCancel(true);
            // 收益结束日期必须大于收益开始日期。
            this.getView().showTipNotification(ResManager.loadKDString("收益结束日期必须大于收益开始日期。", "RevEstimateReportFormPlugin_1", "tmc-ifm-report", new Object[0]));
            this.getView().updateView(e.getKey());
        }
    }

    /**
     * This mirrors the overload above for when the end date is the field being posted back.
     */
    private void validateStartEndDate(BeforeFieldPostBackEvent e, Date startDate, String endDate) {
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return;
        }

        Date toDate = DateUtils.stringToDate(endDate, "yyyy-MM-dd");

        if (!toDate.after(startDate)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("收益结束日期必须大于收益开始日期。", "RevEstimateReportFormPlugin_1", "tmc-ifm-report", new Object[0]));
            this.getView().updateView(e.getKey());
        }
    }

    /**
     * The deposit bill form is chosen by the row's business type: notice deposits open the notice
     * deposit form, and every other type opens the general deposit form. The row's id is used as
     * the bill key, and the bill opens read-only in a new main tab.
     */
    private void showDepositBill(IReportListModel reportModel, int rowIndex) {
        DynamicObject selectData = reportModel.getRowData(rowIndex);
        //业务类型
        String busiType = selectData.getString("busitype");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);

        //通知存款
        String formId = (ServiceCategoryEnum.NOTICE.getValue()).equals(busiType) ? "ifm_notice_deposit" : "ifm_deposit";
        parameter.setFormId(formId);
        //传入单据ID
        parameter.setPkId(selectData.getLong("id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);

    }

    private void showIntCalDetail(IReportListModel reportModel, int rowIndex) {
        DynamicObject selectData = reportModel.getRowData(rowIndex);
        // The bill is reloaded by the row id under the ifm_deposit entity type. Interest is then
        // recalculated only over the row's revenue start and end dates.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle(selectData.getLong("id"), MetadataServiceHelper.getDataEntityType("ifm_deposit"));

        IntBillInfo intBillInfo = DepositHelper.calcDepositBillIntForReport(depositBill, selectData.getDate("revstartdate"), selectData.getDate("revenddate"));
        //创建表单参数
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("formId", "ifm_revestcaldetailca");
        // The detail form receives the interest result as a JSON custom parameter, together with
        // the primary key of the row's original currency.
        param.put("RevEstimateReport", SerializationUtils.toJsonString(intBillInfo)); //传递存款计息结果对象
        param.put("currency", selectData.getDynamicObject("oricurrency").getPkValue());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
