/*
 * Fills in, restricts and checks the query filter of a subsidiary ledger report, then opens the
 * bills behind report rows. The view's app id picks the mode. When it equals the IFM app value, a
 * settlement center drives the filter; otherwise the selected organizations do. On new data the
 * form either takes filter values passed in by the caller and runs the search at once, or works
 * out a default settlement center or org, a currency, a period type, dates and periods. Property
 * changes work these out again, and F7 lookups are narrowed by the same mode. verifyQuery,
 * beforeQuery and afterQuery then run around each query, and hyperLinkClick opens the bill behind
 * a clicked cell.
 */
package kd.tmc.ifm.report.form;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

/**
 * Serves as the report's form plugin and as the listener for its own hyperlink clicks and F7
 * lookups; registerListener routes those events to hyperLinkClick and beforeF7Select.
 */
public class SubsidiaryLedgerListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

	private static Log logger = LogFactory.getLog(SubsidiaryLedgerListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportlist = this.getView().getControl("reportlistap");
		reportlist.addHyperClickListener(this);

		BasedataEdit settleCenter = this.getControl("filter_settlecenter");
		settleCenter.addBeforeF7SelectListener(this);

		BasedataEdit org = this.getControl("filter_org");
		org.addBeforeF7SelectListener(this);

		BasedataEdit inneraccount = this.getControl("filter_inneraccount");
		inneraccount.addBeforeF7SelectListener(this);

		BasedataEdit beginPeriod = this.getControl("filter_beginperiod");
		beginPeriod.addBeforeF7SelectListener(this);

		BasedataEdit endPeriod = this.getControl("filter_endperiod");
		endPeriod.addBeforeF7SelectListener(this);
	}

	
	/**
	 * Mode switch used throughout: true only when the form's app id equals the IFM app value; a
	 * null or any other app id means org mode.
	 */
	private boolean isSettleCenterSubsidiaryLedger(){
		String appId = this.getView().getFormShowParameter().getAppId();
		return TmcAppEnum.IFM.getValue().equals(appId);
	}

	@Override // 新建预加载
	public void afterCreateNewData(EventObject e) {
		if(setQueryFilterVal()) {
			return;
		}
		// Settlement center or org is set first, because the currency and date defaults below both
		// read it from the model.
		if(isSettleCenterSubsidiaryLedger()){
			// 默认结算中心
			this.getModel().setValue("filter_settlecenter", this.getDefaultSettleCenter());
		}else{
			// 默认当前组织
			String appId = this.getView().getFormShowParameter().getAppId();
			// Gets the current permitted org for the subsidiary ledger entity and wraps it in a
			// one-row collection, since filter_org is a multi-select field holding a collection.
			DynamicObject permOrg= TmcOrgDataHelper.getCurrentPermOrg(appId, "ifm_subsidiaryledger", "47150e89000000ac");
			DynamicObjectCollection orgs = new DynamicObjectCollection(permOrg.getDynamicObjectType(), null);
			orgs.add(permOrg);
			this.getModel().setValue("filter_org", orgs);
		}
		// 默认币种
		this.setDefaultCcy();
		// 默认期间
		this.setDefaultDateFilter();
	}

	@Override
	public void afterBindData(EventObject e) {
		if(!this.isSettleCenterSubsidiaryLedger()){
			// 除内部户子分类账外，隐藏结算中心字段和打印列表按钮
			TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"filter_settlecenter", "printlist"}, false);
		}
		this.registerMustInput();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Each branch resets the values that depend on the changed field so the filter stays
        // consistent.
        switch (propName) {
        // The inner account is cleared because accountF7 limits accounts to the chosen settlement
        // center, so an earlier pick may no longer match.
        case "filter_settlecenter": // 结算中心变更
            this.setDefaultCcy();
            this.getModel().setValue("filter_inneraccount", null);
            break;
        // Org drives currency, period type and dates in org mode, so all of them are worked out
        // again and the inner account is cleared.
        case "filter_org": // 组织变更
            this.setDefaultCcy();
            this.setDefaultDateFilter();
            this.getModel().setValue("filter_inneraccount", null);
            break;
        // Switching query type swaps which pair (periods or dates) is required and resets the
        // defaults; this case falls through to default, which only breaks.
        case "filter_querytype":
        	this.registerMustInput();
        	this.setDefaultDateFilter();
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String prop = evt.getProperty().getName();
		switch (prop) {
		case "filter_settlecenter":
			settlecenterF7(evt);
			break;
		case "filter_org":
			orgF7(evt);
			break;
		case "filter_inneraccount":
			accountF7(evt);
			break;
		// Both period lookups show only non-adjustment periods ("0") of the chosen period type;
		// with no period type the list filter is left unchanged.
		case "filter_beginperiod":
		case "filter_endperiod":
			// 过滤调整期间
        	DynamicObject periodType = (DynamicObject)this.getModel().getValue("filter_periodtype");
        	ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        	if(periodType != null) {
        		QFilter qFilter = new QFilter("periodtype", QCP.equals, periodType.getLong("id"));
        		qFilter.and("isadjustperiod", QCP.equals, "0");
            	showParameter.getListFilterParameter().setFilter(qFilter);
        	}
			break;
		}
	}

	private void settlecenterF7(BeforeF7SelectEvent evt){
		// An empty lookup app id falls back to the IFM app value; the list is then limited to
		// settlement centers registered and authorized for the current user.
		String appid = evt.getFormShowParameter().getAppId();
		if(EmptyUtil.isEmpty(appid)){
			appid = TmcAppEnum.IFM.getValue();
		}
		// 授权结算中心
		List<Long> scIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId() , appid,
				"ifm_subsidiaryledger","47150e89000000ac");
		QFilter filter = new QFilter("id", QCP.in, scIds);
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}

	private void orgF7(BeforeF7SelectEvent evt){
		// Only org mode limits the org lookup to authorized orgs; in settle-center mode it stays
		// unrestricted.
		if(!this.isSettleCenterSubsidiaryLedger()){
			// 授权组织
			List<Long> orgIds = this.getAuthorizedOrgIds();
			QFilter filter = new QFilter("id", QCP.in, orgIds);
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}
	/**
	 * Builds one AND-ed filter: inner accounts only, then by settlement center or authorized
	 * company, then by selected orgs, then open status. Example in org mode with orgs A and B and
	 * include-closed off: inneracct != 0 AND company in authorized AND company in {A, B} AND
	 * acctstatus != CLOSED.
	 */
	private void accountF7(BeforeF7SelectEvent evt){
		// 必须是内部户
		QFilter acctQF = new QFilter("inneracct", QCP.not_equals, 0);
		if(isSettleCenterSubsidiaryLedger()){
			// 结算中心
			DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("filter_settlecenter");
			// Without a settlement center the lookup is cancelled and a tip is shown, since the
			// account filter needs its id as the bank.
			if(settleCenter == null){
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先填写结算中心", "AvgBalanceReportFormListPlugin_15", "tmc-ifm-report", new Object[0]));
				return;
			}
			acctQF.and(new QFilter("bank", QCP.equals, settleCenter.getPkValue()));
		}else{
			// 授权组织
			acctQF.and(new QFilter("company", QCP.in, this.getAuthorizedOrgIds()));
		}
		// 组织过滤
		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("filter_org");
		// Each row of the multi-select collection holds the org under fbasedataid; when no org is
		// chosen this step is skipped and only the authorization filter limits the company.
		List<Object> orgIds = orgs.stream().map(v->v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
		if(EmptyUtil.isNoEmpty(orgIds)){
			acctQF.and(new QFilter("company",QCP.in, orgIds));
		}
		// 开户状态过滤
		Boolean isClose = (Boolean)this.getModel().getValue("filter_isincludeclose");
		// Closed accounts are left out unless the include-closed box is ticked.
		if(!isClose){
			acctQF.and(new QFilter("acctstatus", QCP.not_equals, BankAcctStatusEnum.CLOSED.getValue()));
		}
		
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.setCaption(ResManager.loadKDString("内部账户", "SubsidiaryLedgerListPlugin_2", "tmc-ifm-report", new Object[0]));
		showParameter.getListFilterParameter().getQFilters().add(acctQF);
	}

	/**
	 * Shared by orgF7 and accountF7; uses the same empty-app-id fallback as settlecenterF7 before
	 * asking for the user's authorized bank orgs.
	 */
	private List<Long> getAuthorizedOrgIds(){
		String appId = this.getView().getFormShowParameter().getAppId();
		if(EmptyUtil.isEmpty(appId)){
			appId = TmcAppEnum.IFM.getValue();
		}
		// 授权组织
		return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "ifm_subsidiaryledger", "47150e89000000ac");
	}


	/**
	 * First choice is the settlement center set up for the login org, taken from the first
	 * matching setting row; then the first authorized registered center, read from bd_finorginfo;
	 * otherwise null. This path passes the literal "ifm" app id.
	 */
	private DynamicObject getDefaultSettleCenter(){
		// 当前组织所属结算中心
		long orgId = RequestContext.get().getOrgId();
		QFilter qFilter = new QFilter("scorg.id", QCP.equals, orgId);
		DynamicObject[] settleCenters = TmcDataServiceHelper.load("ifm_settcentersetting", "settlecenter", qFilter.toArray());
		if (settleCenters != null && settleCenters.length > 0) {
			return settleCenters[0].getDynamicObject("settlecenter");
		}
		// 授权结算中心
		List<Long> scIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId() , "ifm",
				"ifm_subsidiaryledger","47150e89000000ac");
		if(scIds.size() > 0){
			return TmcDataServiceHelper.loadSingleFromCache(scIds.get(0), "bd_finorginfo");
		}
		return null;
	}

	private void setDefaultCcy(){
		// Always writes filter_currency at the end, so when no currency is found the field is
		// cleared.
		DynamicObject baseCcy = null;
		Long orgId;
		// 结算中心本位币
		if(isSettleCenterSubsidiaryLedger()){
			DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("filter_settlecenter");
			if(settleCenter != null){
				// The center is reloaded from bd_finorginfo to read its org, whose base currency
				// is then used.
				settleCenter = TmcDataServiceHelper.loadSingleFromCache(settleCenter.getPkValue(), "bd_finorginfo");
				DynamicObject scorg = settleCenter.getDynamicObject("org");
				orgId = scorg.getLong("id");
				baseCcy = this.getBaseCurrency(orgId);
			}
		}else{
			// 用第一个取得本位币的查询组织的本位币
			DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
			if(EmptyUtil.isNoEmpty(orgs)){
				// The first selected org that yields a currency wins; with orgs A (none found) and
				// B (found), B's currency is set and the loop stops.
				for(DynamicObject org: orgs){
					orgId = org.getDynamicObject("fbasedataid").getLong("id");
					baseCcy = this.getBaseCurrency(orgId);
					if(baseCcy != null){
						break;
					}
				}
			}
		}
		this.getModel().setValue("filter_currency",baseCcy);
	}

	/**
	 * Prefers getCasBaseCurrency and falls back to getBaseCurrency only when the first returns
	 * null.
	 */
	private DynamicObject getBaseCurrency(Long orgId){
		DynamicObject baseCcy = TmcBusinessBaseHelper.getCasBaseCurrency(orgId);
		if(baseCcy == null){
			baseCcy = TmcBusinessBaseHelper.getBaseCurrency(orgId);
		}
		return baseCcy;
	}

	private void setDefaultDateFilter(){
		// Settle-center mode sets both dates to the accept date of the first settings row for that
		// center and takes the period type from the system status control of the center's org.
		if(isSettleCenterSubsidiaryLedger()){
			DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("filter_settlecenter");
			if(settleCenter != null){
				Long finorgId = settleCenter.getLong("id");
				// 开始日期和结束日期默认取结算中心设置的日期
				DynamicObject[] scSettings = TmcDataServiceHelper.load("ifm_settcentersetting", "acceptdate",
						new QFilter[]{new QFilter("settlecenter", QCP.equals, finorgId)});
				if(EmptyUtil.isNoEmpty(scSettings)) {
					Date acceptDate = scSettings[0].getDate("acceptdate");
					this.getModel().setValue("filter_begindate", acceptDate);
					this.getModel().setValue("filter_enddate", acceptDate);
				}
				// 结算中心期间
				DynamicObject scOrg = settleCenter.getDynamicObject("org");
				if(scOrg != null) {
					DynamicObject casInit = TmcBusinessBaseHelper.getSystemStatusCtrol(scOrg.getLong("id"));
					if(casInit != null && casInit.getDynamicObject("periodtype") != null) {
						DynamicObject periodType = casInit.getDynamicObject("periodtype");
						this.getModel().setValue("filter_periodtype", periodType.getLong("id"));
					}
				}
			}
		}else{
			// 用查询组织的期间类型
			DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
			if(EmptyUtil.isNoEmpty(orgs)){
				// Every selected org with a period type writes it, so the last such org in the
				// collection wins; both dates are then set to today.
				for(DynamicObject org : orgs){
					DynamicObject casInit = TmcBusinessBaseHelper.getSystemStatusCtrol(org.getDynamicObject("fbasedataid").getLong("id"));
					if(casInit != null && casInit.getDynamicObject("periodtype") != null) {
						DynamicObject periodType = casInit.getDynamicObject("periodtype");
						this.getModel().setValue("filter_periodtype", periodType.getLong("id"));
					}
				}	
			}
			
			Date curDate = DateUtils.getCurrentDate();
			this.getModel().setValue("filter_begindate", curDate);
			this.getModel().setValue("filter_enddate", curDate);
		}
		
		// The period is looked up for today's date in both modes, using whatever period type is
		// now in the model, and fills both begin and end periods.
		DynamicObject period = this.getPeriodByDate(DateUtils.getCurrentDate());
		this.getModel().setValue("filter_beginperiod", period);
		this.getModel().setValue("filter_endperiod", period);
	}
	
	private DynamicObject getPeriodByDate(Date date) {
		DynamicObject periodType = (DynamicObject)this.getModel().getValue("filter_periodtype");
		// Without a period type, id 0 is used in the filter. The query returns the non-adjustment
		// bd_period of that type whose begin date is on or before the date and whose end date is
		// on or after it.
		Long periodTypeId = 0L;
		if(periodType != null) {
			periodTypeId = periodType.getLong("id");
		}
		QFilter[] filters = new QFilter[] {
				new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date),
				new QFilter("periodtype",QCP.equals, periodTypeId),
				new QFilter("isadjustperiod",QCP.equals, "0")
		};
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
		return period;
	}

	private void registerMustInput(){
		// Marks settlement center or org as required by mode. Query type "period" makes the period
		// pair required and the dates optional; any other value, null included, does the reverse.
		if(this.isSettleCenterSubsidiaryLedger()) {
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"filter_settlecenter"});
		}else {
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"filter_org"});
		}
		String queryType = (String)this.getModel().getValue("filter_querytype");
		if("period".equals(queryType)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"filter_beginperiod", "filter_endperiod"});
			TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"filter_begindate","filter_enddate" });
		}else {
			TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"filter_beginperiod", "filter_endperiod"});
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"filter_begindate","filter_enddate" });
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The result only ever turns false and every check still runs, so all missing fields are
		// flagged in one pass; the mode is read from the app id directly here.
		boolean verifyResult = true;
		String appId = this.getView().getFormShowParameter().getAppId();
		if(TmcAppEnum.IFM.getValue().equals(appId)){
			verifyResult = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, new String[]{"filter_settlecenter"});
		}else {
			verifyResult = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, new String[]{"filter_org"});
		}
		String queryType = (String)this.getModel().getValue("filter_querytype");
		if("period".equals(queryType)) {
			boolean hasInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, new String[]{"filter_beginperiod", "filter_endperiod"});
			if(!hasInput) {
				verifyResult = false;
			}else {
				// 验证开始期间和结束期间
				DynamicObject beginPeriod = (DynamicObject)this.getModel().getValue("filter_beginperiod");
				DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("filter_endperiod");
				// Compares the begin period's start with the end period's end, so choosing the
				// same period for both passes; a begin period starting after the end period ends
				// is rejected with a 3000 ms tip.
				if(beginPeriod.getDate("begindate").after(endPeriod.getDate("enddate"))) {
					this.getView().showTipNotification(ResManager.loadKDString("开始期间不能晚于结束期间", "SubsidiaryLedgerListPlugin_0", "tmc-ifm-report", new Object[0]), 3000);
					verifyResult = false;
				}
			}
		}else {
			boolean hasInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, new String[]{"filter_begindate","filter_enddate"});
			if(!hasInput) {
				verifyResult = false;
			}else {
				// 验证开始日期和结束日期
				Date beginDate = (Date)this.getModel().getValue("filter_begindate");
				Date endDate = (Date)this.getModel().getValue("filter_enddate");
				// Equal begin and end dates pass; only a begin date strictly after the end date is
				// rejected.
				if(beginDate.after(endDate)) {
					this.getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期", "SubsidiaryLedgerListPlugin_1", "tmc-ifm-report", new Object[0]), 3000);
					verifyResult = false;
				}
			}
		}

		// 必填：币种
		if(!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, "filter_currency")){
			verifyResult = false;
		}
		return verifyResult;
	}

	// 将页面ID和应用ID传入查询参数
	@Override
    public void beforeQuery(final ReportQueryParam queryParam) {
		String pageId = this.getView().getPageId();
		String appId = this.getView().getFormShowParameter().getAppId();
        // putIfAbsent keeps any page id or app id a caller already put in the custom params.
        queryParam.getCustomParam().putIfAbsent("pageid", pageId);
        queryParam.getCustomParam().putIfAbsent("appid", appId);
    }

    @Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		TreeView tree = this.getControl("reporttreeap");
		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("filter_org");
		DynamicObjectCollection accounts = (DynamicObjectCollection)this.getModel().getValue("filter_inneraccount");
		// The tree is steered only when exactly one org is selected and either no inner account or
		// more than one is chosen.
		if(EmptyUtil.isNoEmpty(orgs) && orgs.size() == 1 && (EmptyUtil.isEmpty(accounts) || accounts.size() > 1)) {
			// 组织默认要选择上
			String selectId = orgs.get(0).getDynamicObject("fbasedataid").getString("id");
			List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
			// The root node id "0" is dropped before comparing, so only a different real node
			// selection triggers focusing and clicking the org's node; with nothing else selected
			// nothing happens.
			selectedNodeIds.remove("0");
			if(EmptyUtil.isNoEmpty(selectedNodeIds) && !selectedNodeIds.get(0).equals(selectId)) {
				TreeNode node = new TreeNode();
				node.setId(selectId);
				tree.focusNode(node);
				tree.treeNodeClick("", selectId);
			}
		}
	}

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIdx);
        Long pkId = 0L;
        String formId = "";
        if ("sourcebillno".equals(evt.getFieldName())) {
            Long sourceBillId = rowData.getLong("sourcebillid");
            String sourceBillType = rowData.getString("sourcebilltype");
            if(EmptyUtil.isNoEmpty(sourceBillId)){
            	pkId = sourceBillId;
            	// A transaction handling bill is opened through the "ifm_transhandle_ps_l" form;
            	// any other source bill type is used as the form id itself.
            	formId = "ifm_transhandlebill".equals(sourceBillType) ? "ifm_transhandle_ps_l" : sourceBillType;
            }
        }else if("transdetailbillno".equals(evt.getFieldName())) {
        	// 交易明细单
        	String transDetailNo = rowData.getString("transdetailbillno");
        	// The detail bill is found by bill number; when none is found, nothing is set, as for
        	// a source bill without an id.
        	DynamicObject detail = TmcDataServiceHelper.loadSingle("ifm_transdetail", "id", new QFilter("billno", QCP.equals, transDetailNo).toArray());
        	if (EmptyUtil.isNoEmpty(detail)) {
        		pkId = detail.getLong("id");
        		formId = "ifm_transdetail";
        	}
        }
		// The form is always shown in view status in a new main tab; when no bill was resolved,
		// pkId stays 0 and formId stays empty.
		BillShowParameter sp = new BillShowParameter();
		sp.setPkId(pkId);
		sp.setStatus(OperationStatus.VIEW);
		sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		sp.setFormId(formId);
		this.getView().showForm(sp);
    }
    
    private boolean setQueryFilterVal() {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    	// The presence of filter_querytype in the custom params marks a call with preset filter
    	// values; without it, afterCreateNewData goes on to compute defaults.
    	if(!customParams.containsKey("filter_querytype")) {
    		return false;
    	}    	
		// Param keys differ from field names (filter_settlementcenter, filter_company,
		// filter_orgcurrency, filter_close, filter_bankaccount); company and bank account are read
		// as JSON arrays and converted to arrays for the multi-select fields.
		this.getModel().setValue("filter_settlecenter", customParams.get("filter_settlementcenter"));
		this.getModel().setValue("filter_org", ((JSONArray)customParams.get("filter_company")).toArray());
		this.getModel().setValue("filter_currency", customParams.get("filter_orgcurrency"));
		this.getModel().setValue("filter_isincludeclose",customParams.get("filter_close"));
		this.getModel().setValue("filter_inneraccount", ((JSONArray)customParams.get("filter_bankaccount")).toArray());
		this.getModel().setValue("filter_querytype", customParams.get("filter_querytype"));
		this.getModel().setValue("filter_beginperiod", customParams.get("filter_beginperiod"));
		this.getModel().setValue("filter_endperiod", customParams.get("filter_endperiod"));
		this.getModel().setValue("filter_begindate", customParams.get("filter_begindate"));
		this.getModel().setValue("filter_enddate", customParams.get("filter_enddate"));
		ReportFilter rptFilter = this.getControl("reportfilterap");
		// The search runs right away so the report opens already queried, and true tells
		// afterCreateNewData to skip the defaults.
		rptFilter.search();
		return true;
    }
}
