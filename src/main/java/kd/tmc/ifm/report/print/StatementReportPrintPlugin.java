/*
 * Builds print data for a statement report. Each print request is routed by its data source name.
 * The statement source turns the selected report row into one summary row. The transaction source
 * queries that account's transaction details and turns each one into a row with a running balance.
 * Both paths read the selected row from the report view found by the page ID, append their rows to
 * the template's data list, and set that list back on the print arguments; any other data source
 * keeps what the superclass produced.
 */
package kd.tmc.ifm.report.print;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class StatementReportPrintPlugin extends AbstractPrintServicePlugin {

    private static Log logger = LogFactory.getLog(StatementReportPrintPlugin.class);

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The superclass hook runs first, so its data entities are already in place before any
        // rows are appended.
        super.customPrintDataEntities(e);
        // 获取页面对象信息
        String pageId = e.getPageId();
        // 获取模板数据
        List<DynamicObject> dynS = e.getDataEntities();
        // 获取数据源名称
        String datasource = e.getDataSourceName();
        logger.info("对账单查询报表打印模板1");
        // Data source names are compared constant-first, so a null name falls through both
        // branches.
        if("ifm_statement_info".equals(datasource)) {
            DynamicObject selectedRowData = getSelectedRowData(pageId);
            // 初始化模板数据
            if(Objects.nonNull(selectedRowData)){
                initPrintStatementData(dynS, selectedRowData);
            }
            // The list is set back even when no row was selected, so the print then carries only
            // the rows already present.
            e.setDataEntities(dynS);
            logger.info("对账单查询报表打印模板2");
        }else if ("ifm_trans_info".equals(datasource)){
                DynamicObject selectedRowData = getSelectedRowData(pageId);
                if(Objects.nonNull(selectedRowData)){
                    initPrintTransData(dynS, selectedRowData);
                }
                e.setDataEntities(dynS);
                logger.info("对账单查询报表打印模板3");
        }
    }

    /**
     *获取列表选中行数据
     * @param pageId 页面ID
     * @return DynamicObject 列表选中行数据
     */
    private DynamicObject getSelectedRowData(String pageId) {
        // The view for the page ID is looked up twice: once as a form view to read its form ID,
        // and once cast to ReportView to reach its list. The page must therefore be a report view.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // 获取表单标识
        String formId = view.getFormShowParameter().getFormId();
        ReportList list;
        ReportView reportView = (ReportView)SessionManager.getCurrent().getView(pageId);
        list = reportView.getReportList();
        int[] selectRows = list.getEntryState().getSelectedRows();
        DynamicObject result = null;
        // Only the ifm_statementrpt form yields a row; for any other form the method returns null
        // and the callers add nothing.
        if ("ifm_statementrpt".equals(formId)) {
            //处理列表选择数据
            ReportListModel reportModel = (ReportListModel) list.getReportModel();
            // Only the first selected row is used, and at least one row must be selected.
            DynamicObjectCollection ds = reportModel.getRowData(selectRows[0], 1);
            result = ds.get(0);
        }
        return result;
    }

    /**
     *  初始化对账单打印模板数据
     * @param dynS 打印模板数据
     * @param selectedObj 查询结果
     */
    private void initPrintStatementData(List<DynamicObject> dynS, DynamicObject selectedObj) {
        // 定义动态对象类型
        DynamicObjectType dsDataType = new DynamicObjectType();
        // These property names must match the fields the print template binds; the two date
        // properties hold preformatted strings rather than dates.
        dsDataType.registerProperty("title",String.class,"",false);
        dsDataType.registerProperty("account",String.class,"",false);
        dsDataType.registerProperty("currency",String.class,"",false);
        dsDataType.registerProperty("datestart",String.class,null,false);
        dsDataType.registerProperty("dateend",String.class,null,false);
        dsDataType.registerProperty("amountstart", BigDecimal.class,null,false);
        dsDataType.registerProperty("amountend", BigDecimal.class,null,false);
        dsDataType.registerProperty("debitamountsum", BigDecimal.class,null,false);
        dsDataType.registerProperty("creditamountsum", BigDecimal.class,null,false);
        //根据选中数据获取相关日期属性
        Date dateStart = selectedObj.getDate("datestart");
        Date dateEnd = selectedObj.getDate("dateend");
        // 日期判断，如果未选择查询日期，默认取开户日至当前日期
        if(Objects.isNull(dateStart)){
            DynamicObject dbObj = TmcDataServiceHelper.loadSingle(selectedObj.get("inneraccount.id"), "am_accountbank");
            dateStart = dbObj.getDate("opendate");
        }
        if (Objects.isNull(dateEnd)) {
            dateEnd = new Date();
        }
        // Both dates print as year-month-day, so an empty end date prints as today's date in that
        // form.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        String dateStartStr = formatter.format(dateStart);
        String dateEndStr = formatter.format(dateEnd);
        //创建新对象，对象的属性需要和模板中使用的一致，字段数据取自选中数据
        DynamicObject newDynamicRow = new DynamicObject(dsDataType);
        // The title is a localized pattern whose first placeholder receives the inner account's
        // bank name.
        newDynamicRow.set("title",String.format(ResManager.loadKDString("%1$s对账单", "StatementReportPrintPlugin_0", "tmc-ifm-report",
                new Object[0]),selectedObj.getString("inneraccount.bank.name")));
        newDynamicRow.set("account",selectedObj.getString("inneraccount.number"));
        newDynamicRow.set("currency",selectedObj.getString("currency.name"));
        newDynamicRow.set("datestart",dateStartStr);
        newDynamicRow.set("dateend",dateEndStr);
        // All four amounts are rounded to two decimals half-up, so 1234.565 prints as 1234.57. The
        // debit sum is taken from currpay and the credit sum from currincome.
        newDynamicRow.set("amountstart",selectedObj.getBigDecimal("amountstart").setScale(2, RoundingMode.HALF_UP));
        newDynamicRow.set("amountend",selectedObj.getBigDecimal("amountend").setScale(2,RoundingMode.HALF_UP));
        newDynamicRow.set("debitamountsum",selectedObj.getBigDecimal("currpay").setScale(2,RoundingMode.HALF_UP));
        newDynamicRow.set("creditamountsum",selectedObj.getBigDecimal("currincome").setScale(2,RoundingMode.HALF_UP));
        dynS.add(newDynamicRow);
    }

    /**
     *  初始化序时账打印模板数据
     * @param dynS 打印模板数据
     * @param selectedObj 查询结果
     */
    private void initPrintTransData(List<DynamicObject> dynS, DynamicObject selectedObj) {
        // 定义动态对象类型
        DynamicObjectType dsDataType = new DynamicObjectType();
        // These property names must match the fields of the template's transaction table.
        dsDataType.registerProperty("bizdate", String.class,null,false);
        dsDataType.registerProperty("description", String.class,"",false);
        dsDataType.registerProperty("transdetailno", String.class,"",false);
        dsDataType.registerProperty("amountstart", BigDecimal.class,null,false);
        dsDataType.registerProperty("amountend", BigDecimal.class,null,false);
        dsDataType.registerProperty("currincome", BigDecimal.class,null,false);
        dsDataType.registerProperty("currpay", BigDecimal.class,null,false);

        // 定义过滤条件过滤银行账户
        List<QFilter> qFilterList = new ArrayList<>();
        // Account and currency filters always apply, but date bounds are added only for the ends
        // that were queried, so an empty start date leaves the lower bound open.
        QFilter accountFilter = new QFilter("accountbank","=",selectedObj.get("inneraccount.id"));
        // 币种
        QFilter currencyFilter = new QFilter("currency","=",selectedObj.get("currency.id"));
        qFilterList.add(accountFilter);
        qFilterList.add(currencyFilter);
        // 日期
        Date dateStart = selectedObj.getDate("datestart");
        Date dateEnd = selectedObj.getDate("dateend");
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        if (!Objects.isNull(dateStart)) {
            qFilterList.add(new QFilter("bizdate", ">=", DateUtils.getDataFormat(dateStart, true)));
        }
        if (!Objects.isNull(dateEnd)) {
            qFilterList.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(dateEnd, false)));
        }
        // 查询银行账户交易明细
        String selectField = "id,company.id,accountbank.id,accountbank.bankaccountnumber,currency.id,description," +
                "transbalance,creditamount,debitamount,bizdate,billno";
        // Sorting by business date and then time matters because each row's opening balance is the
        // previous row's closing balance.
        DynamicObjectCollection dataList = QueryServiceHelper.query("ifm_transdetail",
                selectField, qFilterList.toArray(new QFilter[0]), "bizdate asc, biztime asc");
        // The selected row's opening balance, rounded to two decimals, seeds the running balance.
        BigDecimal amountstart = selectedObj.getBigDecimal("amountstart").setScale(2, RoundingMode.HALF_UP);
        for(DynamicObject dynamicObject : dataList){
            DynamicObject newDynamicRow = new DynamicObject(dsDataType);
            BigDecimal debitAmount = dynamicObject.getBigDecimal("debitamount");
            BigDecimal creditAmount = dynamicObject.getBigDecimal("creditamount");
            // Closing balance = opening + credit - debit; for example, opening 100.00 with credit
            // 50.00 and debit 20.00 gives 130.00.
            BigDecimal transBalance =  amountstart.add(creditAmount).subtract(debitAmount);
            newDynamicRow.set("bizdate",formatter.format(dynamicObject.get("bizdate")));
            newDynamicRow.set("description",dynamicObject.get("description"));
            newDynamicRow.set("transdetailno",dynamicObject.get("billno"));
            newDynamicRow.set("amountstart",amountstart.setScale(2, RoundingMode.HALF_UP));
            newDynamicRow.set("amountend",transBalance.setScale(2,RoundingMode.HALF_UP));
            newDynamicRow.set("currincome",creditAmount.setScale(2,RoundingMode.HALF_UP));
            newDynamicRow.set("currpay",debitAmount.setScale(2,RoundingMode.HALF_UP));
            dynS.add(newDynamicRow);
            // Carrying the closing balance forward makes it the next row's opening balance, so in
            // the example above the next row opens at 130.00.
            amountstart = transBalance;
        }
    }

}
