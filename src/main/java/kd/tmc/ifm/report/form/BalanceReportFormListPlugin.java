/*
 * Runs the filter panel of a balance report on internal accounts and opens a drill-down into the
 * "ifm_subsidiaryledger" report. One listener handles the picker (F7) lists for settlement center,
 * bank account and the two periods, and narrows each list from the current filter values. Changes
 * to properties cascade: a new settlement center clears company and account, then may set
 * currency, period type and default periods, and a new query type swaps which begin/end pair is in
 * use. verifyQuery and beforeQuery check the filter and turn it into the begin/end dates, exchange
 * table, currency and unit the query receives. On a successful "details" operation the filter is
 * copied, narrowed by the clicked row's sumlevel and checked for mixed currencies before the
 * ledger opens.
 */
package kd.tmc.ifm.report.form;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

/**
 * Implements BeforeF7SelectListener so this same instance receives the picker events that
 * registerListener wires up and beforeF7Select routes.
 */
public class BalanceReportFormListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Row level of a single internal-account row in the report; SUB_TOTAL marks a company
	 * subtotal row, and any other value is treated as a total row.
	 */
	public static final String SUMLEVEL = "0";
	public static final String SUB_TOTAL = "1";

	/**
	 * All four basedata pickers share this plugin as their listener, so a new picker needs both a
	 * registration here and a case in beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit settleCenterF7 = this.getControl("filter_settlementcenter");
		settleCenterF7.addBeforeF7SelectListener(this);
		BasedataEdit bankAccountF7 = this.getControl("filter_bankaccount");
		bankAccountF7.addBeforeF7SelectListener(this);
		BasedataEdit beginPeriodF7 = this.getControl("filter_beginperiod");
		beginPeriodF7.addBeforeF7SelectListener(this);
		BasedataEdit endPeriodF7 = this.getControl("filter_endperiod");
		endPeriodF7.addBeforeF7SelectListener(this);
	}
	
	/**
	 * When the user's current org resolves to a settlement center, that center is selected and its
	 * dependent fields are filled directly. Otherwise the first settlement center the user is
	 * authorized for is taken, and this branch calls neither helper itself.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject settleId = IfmSettleCenterHelper.getSettleFinByOrg(RequestContext.get().getOrgId());
		if (EmptyUtil.isNoEmpty(settleId)) {
			getModel().setValue("filter_settlementcenter", settleId.getPkValue());
			this.settleCenterProp();
			// Clears whichever begin/end pair the current query type does not use.
			this.queryTypeProp();
		} else {
			String appId = getView().getFormShowParameter().getAppId();
			List<Long> settleIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(), 
					appId, "ifm_balancerpt", "47150e89000000ac");
			if (EmptyUtil.isNoEmpty(settleIds))
				getModel().setValue("filter_settlementcenter", settleIds.get(0));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String prop = event.getProperty().getName();
		switch (prop) {
		case "filter_settlementcenter":
			settleF7Select(event);
			break;
		case "filter_bankaccount":
			bankAccountF7Select(event);
			break;
		case "filter_beginperiod":
		case "filter_endperiod":
			periodDate(event);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		switch (prop) {
		case "filter_settlementcenter":
			settleCenterProp();
			break;
		case "filter_querytype":
			queryTypeProp();
			defaultPeriod();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		boolean isCenter = TmcViewInputHelper.checkMustInput(getView(), getModel(), true,
				"filter_settlementcenter");
		if (!isCenter)
			return false;
		String queryType = (String) getModel().getValue("filter_querytype");
		Date beginDate = null;
		Date endDate = null;
		if ("period".equals(queryType)) {
			boolean mustCheck = TmcViewInputHelper.checkMustInput(getView(), getModel(), true,
					new String[] { "filter_beginperiod", "filter_beginperiod" });
			if (!mustCheck)
				return mustCheck;
			DynamicObject beginPeriod = (DynamicObject) getModel().getValue("filter_beginperiod");
			DynamicObject endPeriod = (DynamicObject) getModel().getValue("filter_endperiod");
			if (null == beginPeriod) {
				getView().showTipNotification(ResManager.loadKDString("开始期间不能为空", "BalanceReportFormListPlugin_5", "tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
				return false;
			}
			if (null == endPeriod) {
				getView().showTipNotification(ResManager.loadKDString("结束期间不能为空", "BalanceReportFormListPlugin_6", "tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
				return false;
			}

			// A period range becomes dates from the begin period's begindate to the end period's
			// enddate, so choosing periods P1 to P3 spans from the first day of P1 to the last day
			// of P3.
			beginDate = beginPeriod.getDate("begindate");
			endDate = endPeriod.getDate("enddate");
			// Only a start strictly after the end is rejected; the same period chosen for both
			// ends passes.
			if (beginDate.after(endDate)) {
				getView().showTipNotification(ResManager.loadKDString("开始期间不能晚于结束期间", "BalanceReportFormListPlugin_0", "tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
				return false;
			}
		} else {
			boolean mustCheck = TmcViewInputHelper.checkMustInput(getView(), getModel(), true,
					new String[] { "filter_begindate", "filter_enddate" });
			if (!mustCheck)
				return mustCheck;
			beginDate = (Date) getModel().getValue("filter_begindate");
			endDate = (Date) getModel().getValue("filter_enddate");
		}
		boolean mustCheck = TmcViewInputHelper.checkMustInput(getView(), getModel(), true,
				new String[] { "filter_currency", "filter_currencyunit" });
		if (!mustCheck)
			return false;
		// 将开始日期和结束日期放到filter
		filterInfo.addFilterItem("filter_begindate", beginDate);
		filterInfo.addFilterItem("filter_enddate", endDate);
		// The exchange table comes from the settlement center's org. A center whose org has no
		// table blocks the query.
		DynamicObject center = (DynamicObject) getModel().getValue("filter_settlementcenter");
		Long exchageTableId = TmcBusinessBaseHelper
				.getExchageTableId(center.getDynamicObject("org").getLong("id"));
		if (EmptyUtil.isEmpty(exchageTableId)) {
			getView().showTipNotification(ResManager.loadKDString("结算中心对应的业务单元未关联汇率表", "BalanceReportFormListPlugin_1", "tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
			return false;
		}
		filterInfo.addFilterItem("exchageTableId", exchageTableId);
		// The base check runs only after every check of this plugin has passed.
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		DynamicObject currency = (DynamicObject) getModel().getValue("filter_currency");
		String currencyUnit = (String) getModel().getValue("filter_currencyunit");
		FilterInfo filter = queryParam.getFilter();
		filter.addFilterItem("filter_currency", currency.getPkValue());
		filter.addFilterItem("filter_currencyunit", currencyUnit);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String opKey = evt.getOperateKey();
		if (opKey.equals("details")) {
			if (evt.getOperationResult().isSuccess()) {
				ReportList reportList = this.getControl("reportlistap");
				IReportListModel reportModel = reportList.getReportModel();
				int rowIdx = getView().getModel().getEntryCurrentRowIndex("reportlistap");
				DynamicObject rowData = reportModel.getRowData(rowIdx);
				ReportShowParameter param = new ReportShowParameter();
				Map<String, Object> customParams = param.getCustomParams();
				
				//查询条件-结算中心
				DynamicObject center = (DynamicObject)getModel().getValue("filter_settlementcenter");
				// The copied filter stores basedata as primary keys, and multi-select fields
				// become sets of the ids held under "fbasedataid", so the ledger receives ids and
				// not objects.
				customParams.put("filter_settlementcenter", center != null ? center.getPkValue() : center);
				//查询条件-开户公司
				DynamicObjectCollection companys = (DynamicObjectCollection)getModel().getValue("filter_company");
				Set<Object> companyIds = companys.parallelStream()
						.map(row -> row.getDynamicObject("fbasedataid").getPkValue())
						.collect(Collectors.toSet());
				customParams.put("filter_company", companyIds);
				customParams.put("filter_close", getModel().getValue("filter_close"));
				//查询条件-内部银行账号
				DynamicObjectCollection accounts = (DynamicObjectCollection)getModel().getValue("filter_bankaccount");
				Set<Object> accountIds = accounts.parallelStream()
						.map(row -> row.getDynamicObject("fbasedataid").getPkValue())
						.collect(Collectors.toSet());
				customParams.put("filter_bankaccount", accountIds);
				//查询条件-查询类型
				customParams.put("filter_querytype", getModel().getValue("filter_querytype"));
				//查询条件-期间类型
				DynamicObject periodType = (DynamicObject)getModel().getValue("filter_periodtype");
				customParams.put("filter_periodtype", periodType != null ? periodType.getPkValue() : null);
				//查询条件-开始期间
				DynamicObject beginPeriod = (DynamicObject)getModel().getValue("filter_beginperiod");
				customParams.put("filter_beginperiod", beginPeriod != null ? beginPeriod.getPkValue() : null);
				//查询条件-结束期间
				DynamicObject endPeriod = (DynamicObject)getModel().getValue("filter_endperiod");
				customParams.put("filter_endperiod", endPeriod != null ? endPeriod.getPkValue() : null);
				//查询条件-开始日期
				customParams.put("filter_begindate", getModel().getValue("filter_begindate"));
				//查询条件-结束日期
				customParams.put("filter_enddate", getModel().getValue("filter_enddate"));
				//查询条件-本位币
				customParams.put("filter_currency", getModel().getValue("filter_currency"));
				//查询条件-金额单位
				customParams.put("filter_currencyunit", getModel().getValue("filter_currencyunit"));
				
				// A missing row gives an empty sumlevel and falls to the last branch, which drills
				// into the whole selection.
				String sumlevel = EmptyUtil.isNoEmpty(rowData) ? rowData.getString("sumlevel") : "";
				String msg = "";
				if (SUMLEVEL.equals(sumlevel)) {
					//如果点中一行内部账户，则联查该账户的数据
					String bankAccount = rowData.getString("account");
					DynamicObject originalCurr = rowData.getDynamicObject("originalcurrency");
					// The row holds only the account number as text, so it is mapped back to an id
					// through bd_accountbanks. The account filter is replaced only when a match is
					// found.
					Long accountId = getBaseDataId(bankAccount, "bd_accountbanks", "bankaccountnumber");
					if (EmptyUtil.isNoEmpty(accountId))
						customParams.put("filter_bankaccount", Collections.singletonList(accountId));
					if (EmptyUtil.isNoEmpty(originalCurr))
						customParams.put("filter_orgcurrency", originalCurr.getPkValue());
				} else if (SUB_TOTAL.equals(sumlevel)) {
					//如果点中一行当前公司的统计行，则联查该公司的数据，还需要判断联查范围内的币种是否唯一
					String company = rowData.getString("company");
					// The company appears by name, so it is looked up in bos_org by name, and the
					// company filter is then narrowed to that single org.
					Long orgId = getBaseDataId(company, "bos_org", "name");
					if (EmptyUtil.isNoEmpty(orgId))
						customParams.put("filter_company", Collections.singletonList(orgId));
					msg = checkMultCurrency(customParams, rowIdx);
				} else {
					//点中一行内部账户的统计行，或者总计行，则联查页面上所选的所有公司的数据，还需要判断联查范围内的币种是否唯一
					msg = checkMultCurrency(customParams, rowIdx);
				}
				// A non-empty message shows a tip for 6000 ms and the ledger is not opened.
				if (EmptyUtil.isNoEmpty(msg)) {
					getView().showTipNotification(msg, Integer.valueOf(6000));
					return;
				}
				param.setFormId("ifm_subsidiaryledger");
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(param);
			}
		}
	}
	
	/**
	 * Rereads the clicked row and collects the original-currency ids of account rows above it. If
	 * more than one id is found it returns a message; otherwise it returns "". For a subtotal row
	 * the upward scan stops at the previous subtotal, so only that company's block is checked. For
	 * any other row it scans every row above and skips only subtotal rows.
	 */
	private String checkMultCurrency(Map<String, Object> customParams, int rowIdx) {
		ReportList reportList = this.getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIdx);
		String sumlevel = EmptyUtil.isNoEmpty(rowData) ? rowData.getString("sumlevel") : "";
		Set<Long> currencyIds = new HashSet<>();
		if (SUB_TOTAL.equals(sumlevel)) {
			//向上取当前选中行对应的公司，以内部账户为维度，判断币种是否唯一
			String companyName = rowData.getString("company");
			// Example: rows 0 (CNY account), 1 (USD account), 2 (subtotal A), 3 (CNY account), 4
			// (subtotal B). Clicking row 4 scans only row 3 and finds one currency. Clicking row 2
			// scans rows 1 and 0, finds two currencies and gets the message.
			for (int i = rowIdx - 1; i >= 0; i--) {
				rowData = reportModel.getRowData(i);
				sumlevel = rowData.getString("sumlevel");
				if (SUB_TOTAL.equals(sumlevel))
					break;
				DynamicObject rowCurrency = rowData.getDynamicObject("originalcurrency");
				if (EmptyUtil.isNoEmpty(rowCurrency))
					currencyIds.add(rowCurrency.getLong("id"));
			}
			if (currencyIds.size() > 1) 
				return ResManager.loadKDString("开户公司%s存在不同币种的内部账户，不支持关联查询", "BalanceReportFormListPlugin_2", "tmc-ifm-report", new Object[] { companyName });
		} else {
			//向上取全部行，以内部账户为维度，判断币种是否唯一
			for (int i = rowIdx - 1; i >= 0; i--) {
				rowData = reportModel.getRowData(i);
				sumlevel = rowData.getString("sumlevel");
				if (SUB_TOTAL.equals(sumlevel))
					continue;
				DynamicObject rowCurrency = rowData.getDynamicObject("originalcurrency");
				if (EmptyUtil.isNoEmpty(rowCurrency))
					currencyIds.add(rowCurrency.getLong("id"));
			}
			if (currencyIds.size() > 1) {
				DynamicObject center = (DynamicObject)getModel().getValue("filter_settlementcenter");
				return ResManager.loadKDString("结算中心%s存在不同币种的内部账户，不支持关联查询", "BalanceReportFormListPlugin_3", "tmc-ifm-report",
						new Object[] { center != null ? center.getString("name") : "" });
			}
		}
		// With exactly one currency it becomes filter_orgcurrency for the ledger; with none,
		// nothing is added.
		if (currencyIds.size() > 0)
			customParams.put("filter_orgcurrency", currencyIds.iterator().next());
		return "";
	}

	/**
	 * 切换查询类型时，清空另一种查询方式的开始和结束条件
	 */
	private void queryTypeProp() {
		// Example: a query type of "period" clears filter_begindate and filter_enddate; any other
		// value clears the two period fields.
		String queryType = (String) getModel().getValue("filter_querytype");
		boolean isPeriod = "period".equals(queryType);
		String beginField = isPeriod ? "filter_begindate" : "filter_beginperiod";
		String endField = isPeriod ? "filter_enddate" : "filter_endperiod";
		getModel().setValue(beginField, null);
		getModel().setValue(endField, null);
	}

	/**
	 * 期间F7按所选期间类型过滤，并排除调整期
	 */
	private void periodDate(BeforeF7SelectEvent event) {
		// With no period type chosen, the picker keeps its unfiltered list.
		DynamicObject periodType = (DynamicObject) getModel().getValue("filter_periodtype");
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (periodType != null) {
			QFilter qFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
			qFilter.and("isadjustperiod", "=", "0");
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * Conditions are appended to the picker's existing filter list: accounts at the chosen
	 * settlement center ("bank.id"), within the chosen companies and currencies, and of the
	 * internal-account class only.
	 */
	private void bankAccountF7Select(BeforeF7SelectEvent event) {
		ListShowParameter showPara = (ListShowParameter) event.getFormShowParameter();
		// Unboxed straight from the model, so the close flag is expected to hold a Boolean value.
		boolean isClose = (boolean) getModel().getValue("filter_close");
		List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
		DynamicObject finOrg = (DynamicObject) getModel().getValue("filter_settlementcenter");
		if (finOrg != null)
			qFilters.add(new QFilter("bank.id", "=", finOrg.getPkValue()));
		DynamicObjectCollection companyList = (DynamicObjectCollection) getModel().getValue("filter_company");
		if (EmptyUtil.isNoEmpty(companyList)) {
			List<Object> list = companyList.parallelStream()
					.map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
			qFilters.add(new QFilter("company.id", "in", list));
		}
		DynamicObjectCollection currencyList = (DynamicObjectCollection) getModel().getValue("filter_orgcurrency");
		if (EmptyUtil.isNoEmpty(currencyList)) {
			List<Object> list = currencyList.parallelStream()
					.map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
			qFilters.add(new QFilter("currency.fbasedataid", "in", list));
		}
		qFilters.add(new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()));
		// 银行账户状态非销户
		if (!isClose)
			qFilters.add(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
	}

	/**
	 * 结算中心f7过滤
	 */
	private void settleF7Select(BeforeF7SelectEvent event) {
		// Limits the list to the settlement centers the current user is authorized for, using the
		// same lookup as the fallback in afterCreateNewData.
		String appId = getView().getFormShowParameter().getAppId();
		ListShowParameter showPara = (ListShowParameter) event.getFormShowParameter();
		List<Long> settleIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(
				RequestContext.get().getCurrUserId(), appId, "ifm_balancerpt", "47150e89000000ac");
		showPara.getListFilterParameter().getQFilters().add(new QFilter("id", "in", settleIds));
	}

	/**
	 * 当结算中心发生变化时，自动设置关联的币别和期间类型，取当天的期间
	 */
	private void settleCenterProp() {
		// Company and account are cleared on every change, because both pickers are filtered by
		// the settlement center. Currency and period type are filled only in period mode and when
		// the center has an org.
		DynamicObject settle = (DynamicObject) getModel().getValue("filter_settlementcenter");
		getModel().setValue("filter_company", null);
		getModel().setValue("filter_bankaccount", null);
		String queryType = (String) getModel().getValue("filter_querytype");
		if (EmptyUtil.isNoEmpty(settle) && "period".equals(queryType)) {
			// 取所属组织的本位币
			DynamicObject org = settle.getDynamicObject("org");
			if (EmptyUtil.isNoEmpty(org)) {
				DynamicObject baseCurrency = ReportHelper.getBaseCurrency(org.getLong("id"));
				getModel().setValue("filter_currency", baseCurrency != null ? baseCurrency.getPkValue() : null);
				// 取系统初始化的期间类型和会计期间
				DynamicObject casInit = TmcBusinessBaseHelper.getSystemStatusCtrol(org.getLong("id"));
				// If the org has no system-status record or no period type, period querying cannot
				// work. The period fields are cleared and the query type falls back to "date".
				if (EmptyUtil.isEmpty(casInit) || EmptyUtil.isEmpty(casInit.getDynamicObject("periodtype"))) {
					getModel().setValue("filter_periodtype", null);
					getModel().setValue("filter_beginperiod", null);
					getModel().setValue("filter_endperiod", null);
					getModel().setValue("filter_querytype", "date");
				} else {
					DynamicObject periodType = casInit.getDynamicObject("periodtype");
					getModel().setValue("filter_periodtype", periodType.getLong("id"));
					// With the period type set, begin and end are defaulted to the period that
					// contains today.
					defaultPeriod();
				}
			}
		}
	}

	/**
	 * 设置默认期间，取系统当天的期间
	 */
	private void defaultPeriod() {
		// Both ends get the same value, today's period or today's date, so the default range
		// covers one period or one day. In period mode with no period type, the fields are left as
		// they are.
		String queryType = (String) getModel().getValue("filter_querytype");
		if ("period".equals(queryType)) {
			DynamicObject periodType = (DynamicObject) getModel().getValue("filter_periodtype");
			if (EmptyUtil.isEmpty(periodType))
				return;
			DynamicObject periodByDate = ReportHelper.getPeriodByDate(DateUtils.getCurrentDate(),
					periodType.getLong("id"));
			getModel().setValue("filter_beginperiod", periodByDate);
			getModel().setValue("filter_endperiod", periodByDate);
		} else {
			Date date = DateUtils.getCurrentDate();
			getModel().setValue("filter_begindate", date);
			getModel().setValue("filter_enddate", date);
		}
	}
	
	/**
	 * Loads id and number of the rows of entityName whose field equals the given text, and returns
	 * the id of the first entry the map yields, or null when nothing matches. When several rows
	 * share the text, which one is returned depends on the map's iteration order.
	 */
	private Long getBaseDataId(String name, String entityName, String field) {
		Map<Object, DynamicObject> bases = TmcDataServiceHelper.loadFromCache(entityName, "id,number", new QFilter[] {
				new QFilter(field, "=", name)
		});
		if (EmptyUtil.isNoEmpty(bases) && bases.size() > 0) {
			return bases.entrySet().iterator().next().getValue().getLong("id");
		}
		return null;
	}
	
}
