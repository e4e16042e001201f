/*
 * Average-balance report filter form: it validates the query filters, rewrites the shown filter
 * text to fit the chosen statistic type, and adjusts the date pickers as the type changes. It also
 * narrows the settlement-center and inner-account pickers. Everything goes through the form model.
 * Changing the type resets the date mask, the captions and the season fields. Changing settlement
 * center, company, currency, account usage or include-closed clears the chosen inner account,
 * because accountF7 builds the account picker's filter from those same fields. verifyQuery runs
 * before each query and blocks it with a tip when a required value is missing.
 */
package kd.tmc.ifm.report.form;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DateTypeEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.report.helper.ReportHelper;

public class AvgBalanceReportFormListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo == null) {
			return super.verifyQuery(queryParam);
		}

		// The checks run in order and stop at the first failure, so only one tip is shown per
		// attempt.
		Object sc = filterInfo.getValue("filter_settlementcenter");
		if (sc == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("结算中心不能为空。", "BalanceCompareFormPlugin_1", "tmc-ifm-report", new Object[0]));
			return false;
		}

		Object sdate = filterInfo.getValue("filter_startdate");
		if (sdate == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("开始日期不能为空。", "AvgBalanceReportFormListPlugin_1", "tmc-ifm-report", new Object[0]),
					Integer.valueOf(3000));
			return false;
		}

		Object edate = filterInfo.getValue("filter_enddate");
		if (edate == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("结束日期不能为空。", "AvgBalanceReportFormListPlugin_2", "tmc-ifm-report", new Object[0]),
					Integer.valueOf(3000));
			return false;
		}

		// 季度不能为空
		String type = (String) filterInfo.getValue("filter_type");
		// Seasons are read for every type but are only used when the type is season, since
		// setDateByType clears them for the other types.
		String startSeason = (String) filterInfo.getValue("filter_startseason");
		String endSeason = (String) filterInfo.getValue("filter_endseason");
		// In season mode both season fields must be filled. This also keeps the Integer.parseInt
		// calls below from receiving an empty value.
		if (DateTypeEnum.SEASON.getValue().equals(type)) {
			if (EmptyUtil.isEmpty(startSeason) || EmptyUtil.isEmpty(endSeason)) {
				this.getView().showTipNotification(ResManager.loadKDString("季度不能为空。", "AvgBalanceReportFormListPlugin_3",
						"tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
				return false;
			}
		}

		// 同年时，开始季度不能大于结束季度
		if (DateTypeEnum.SEASON.getValue().equals(type) && ((Date) sdate).getYear() == ((Date) edate).getYear()
				&& (Integer.parseInt(startSeason) > Integer.parseInt(endSeason))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("开始季度不能大于结束季度。", "AvgBalanceReportFormListPlugin_4",
							"tmc-ifm-report", new Object[0]), Integer.valueOf(3000));
			return false;
		}

		return super.verifyQuery(queryParam);
	}

	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		// 统计类型
		String type = (String) getModel().getValue("filter_type");
		// The platform formats the filter summary with full yyyy-MM-dd dates. This method replaces
		// each date with the part that matters for the type, so day mode keeps the full date.
		Date startDate = evt.getFilter().getFilterItem("filter_startdate").getDate();
		Date endDate = evt.getFilter().getFilterItem("filter_enddate").getDate();

		if ((Objects.nonNull(startDate)) && (Objects.nonNull(endDate))) {
			// 日期格式化
			SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
			String startDateStr = sdfs.format(startDate);
			String endDateStr = sdfs.format(endDate);
			String displayStr = evt.getFormatedFilterString();
			if (DateTypeEnum.MONTH.getValue().equals(type)) {
				// In month mode "2023-04-01" becomes "2023-04" (the first 7 characters).
				displayStr = displayStr.replace(startDateStr, startDateStr.substring(0, 7));
				displayStr = displayStr.replace(endDateStr, endDateStr.substring(0, 7));
			} else if (DateTypeEnum.SEASON.getValue().equals(type)) {
				String startSeason = evt.getFilter().getFilterItem("filter_startseason").getString();
				String endSeason = evt.getFilter().getFilterItem("filter_endseason").getString();
				String yearTrans = ResManager.loadKDString("年", "AvgBalanceReportFormListPlugin_5", "tmc-ifm-report",
						new Object[0]);
				String seasonTrans = ResManager.loadKDString("季度", "AvgBalanceReportFormListPlugin_6", "tmc-ifm-report",
						new Object[0]);
				// replaceFirst gives the start season only to the first occurrence. If start and
				// end are the same date, the second occurrence is left for the following replace
				// to label with the end season. For example, with 2023-01-01, 年 and 季度, and season
				// 2, the text becomes "2023年2季度".
				displayStr = displayStr.replaceFirst(startDateStr,
						startDateStr.substring(0, 4) + yearTrans + startSeason + seasonTrans);
				displayStr = displayStr.replace(endDateStr,
						endDateStr.substring(0, 4) + yearTrans + endSeason + seasonTrans);
			} else if (DateTypeEnum.YEAR.getValue().equals(type)) {
				// In year mode only the first 4 characters, the year, are kept.
				displayStr = displayStr.replace(startDateStr, startDateStr.substring(0, 4));
				displayStr = displayStr.replace(endDateStr, endDateStr.substring(0, 4));
			}
			evt.setFormatedFilterString(displayStr);
		}
	}

	/**
	 * New reports default to the month type with a year-month mask and captions. These mirror the
	 * month branch of setDateByType and must change along with it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		// 结算中心
		String appId = this.getView().getFormShowParameter().getAppId();
		// The default settlement center comes from ReportHelper, based on the app the form was
		// opened from and this form's entity name.
		getModel().setValue("filter_settlementcenter",
				ReportHelper.getFinOrgDefaultValue(appId, this.getModel().getDataEntityType().getName()));

		// 类型
		getModel().setValue("filter_type", DateTypeEnum.MONTH.getValue());

		Map<String, Object> dateformat = new HashMap<>(2);
		Map<String, Object> startText = new HashMap<>(2);
		Map<String, Object> endText = new HashMap<>(2);
		Map<String, Object> startItem = new HashMap<>(2);
		Map<String, Object> endItem = new HashMap<>(2);
		// The same map is used as the "item" of both date controls, so both get the year-month
		// mask.
		dateformat.put("mask", "YYYY-MM");
		startItem.put("item", dateformat);
		endItem.put("item", dateformat);
		startText.put("zh_CN",
				ResManager.loadKDString("开始年月", "AvgBalanceReportFormListPlugin_9", "tmc-ifm-report", new Object[0]));
		startItem.put("caption", startText);
		endText.put("zh_CN",
				ResManager.loadKDString("结束年月", "AvgBalanceReportFormListPlugin_10", "tmc-ifm-report", new Object[0]));
		endItem.put("caption", endText);
		this.getView().updateControlMetadata("filter_startdate", startItem);
		this.getView().updateControlMetadata("filter_enddate", endItem);
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// The company field also gets this listener, but beforeF7Select has no branch for it, so
		// its picker opens unfiltered.
		BasedataEdit sc = this.getControl("filter_settlementcenter");
		sc.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getControl("filter_company");
		org.addBeforeF7SelectListener(this);
		BasedataEdit inneraccount = this.getControl("filter_bankaccount");
		inneraccount.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		// These fields all feed the inner-account picker's filter in accountF7, so an account
		// chosen earlier may no longer match and is cleared.
		case "filter_company":
		case "filter_settlementcenter":
		case "filter_currency":
		case "filter_acctuseage":
		case "filter_isincludeclose":
			// 设置内部账户为空
			getModel().setValue("filter_bankaccount", null);
			break;
		case "filter_type":
			// Only the first change in the change set is used to pick the new type.
			this.setDateByType((String) e.getChangeSet()[0].getNewValue());
			break;
		case "filter_startdate":
			// 控制结束日期不能小于开始日期
			Date startdate = (Date) e.getChangeSet()[0].getNewValue();
			Map<String, Object> minMap = new HashMap<>(1);
			Map<String, Object> itemMap = new HashMap<>(1);
			// Sets the end-date picker's lower bound to the new start date, so an earlier end date
			// cannot be picked.
			minMap.put("min", startdate);
			itemMap.put("item", minMap);
			this.getView().updateControlMetadata("filter_enddate", itemMap);
			break;
		case "filter_enddate":
			// 控制开始日期不能大于结束日期
			Date enddate = (Date) e.getChangeSet()[0].getNewValue();
			Map<String, Object> maxMap = new HashMap<>(1);
			Map<String, Object> sitemMap = new HashMap<>(1);
			// Sets the start-date picker's upper bound in the same way from the end date.
			maxMap.put("max", enddate);
			sitemMap.put("item", maxMap);
			this.getView().updateControlMetadata("filter_startdate", sitemMap);
			break;
		}
	}

	/**
	 * 根据统计类型设置日期格式
	 * 
	 * @param type
	 *            统计类型
	 */
	private void setDateByType(String type) {
		// Seasons are cleared first so that day and month modes keep no season. The season and
		// year branch then refills them with the current season.
		getModel().setValue("filter_startseason", null);
		getModel().setValue("filter_endseason", null);

		Map<String, Object> dateformat = new HashMap<>(2);
		Map<String, Object> startText = new HashMap<>(2);
		Map<String, Object> endText = new HashMap<>(2);
		Map<String, Object> startItem = new HashMap<>(2);
		Map<String, Object> endItem = new HashMap<>(2);
		if (DateTypeEnum.DAY.getValue().equals(type)) {
			dateformat.put("mask", "YYYY-MM-DD");
			startItem.put("item", dateformat);
			endItem.put("item", dateformat);
			startText.put("zh_CN",
					ResManager.loadKDString("开始日期", "AvgBalanceReportFormListPlugin_7", "tmc-ifm-report", new Object[0]));
			startItem.put("caption", startText);
			endText.put("zh_CN",
					ResManager.loadKDString("结束日期", "AvgBalanceReportFormListPlugin_8", "tmc-ifm-report", new Object[0]));
			endItem.put("caption", endText);
		} else if (DateTypeEnum.MONTH.getValue().equals(type)) {
			dateformat.put("mask", "YYYY-MM");
			startItem.put("item", dateformat);
			endItem.put("item", dateformat);
			startText.put("zh_CN",
					ResManager.loadKDString("开始年月", "AvgBalanceReportFormListPlugin_9", "tmc-ifm-report", new Object[0]));
			startItem.put("caption", startText);
			endText.put("zh_CN",
					ResManager.loadKDString("结束年月", "AvgBalanceReportFormListPlugin_10", "tmc-ifm-report", new Object[0]));
			endItem.put("caption", endText);
		} else if (DateTypeEnum.SEASON.getValue().equals(type) || DateTypeEnum.YEAR.getValue().equals(type)) {
			dateformat.put("mask", "YYYY");
			startItem.put("item", dateformat);
			endItem.put("item", dateformat);
			startText.put("zh_CN",
					ResManager.loadKDString("开始年份", "AvgBalanceReportFormListPlugin_13", "tmc-ifm-report", new Object[0]));
			startItem.put("caption", startText);
			endText.put("zh_CN",
					ResManager.loadKDString("结束年份", "AvgBalanceReportFormListPlugin_14", "tmc-ifm-report", new Object[0]));
			endItem.put("caption", endText);

			// Both season fields default to the current quarter, so a fresh season query covers a
			// single quarter.
			String season = getCurrentSeason();
			getModel().setValue("filter_startseason", season);
			getModel().setValue("filter_endseason", season);
		}

		// When the type matches none of the branches, the maps are empty and the controls get
		// updates with no keys.
		this.getView().updateControlMetadata("filter_startdate", startItem);
		this.getView().updateControlMetadata("filter_enddate", endItem);
	}

	/**
	 * 设置结算中心核查权限过滤条件
	 */
	private void settlecenterF7(BeforeF7SelectEvent evt) {

		// The app id is read from the picker's show parameter, not from the form, and falls back
		// to IFM when empty.
		String appid = evt.getFormShowParameter().getAppId();
		if (EmptyUtil.isEmpty(appid)) {
			// 应用为空时默认取IFM应用
			appid = TmcAppEnum.IFM.getValue();
		}
		// Only settlement centers returned for the current user, this app, the report entity and
		// the fixed identifier are listed. An empty result gives an "in" over an empty list.
		List<Long> scIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(
				RequestContext.get().getCurrUserId(), appid, "ifm_avgbalancerpt",
				"47150e89000000ac");
		QFilter filter = new QFilter("id", "in", scIds);
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}

	/**
	 * 设置内部账户F7过滤条件
	 */
	private void accountF7(BeforeF7SelectEvent evt) {
		// 基础条件
		QFilter acctQF = new QFilter("inneracct", "!=", 0);
		DynamicObjectCollection settleCenter = (DynamicObjectCollection)getModel().getValue("filter_settlementcenter");
		// Without a settlement center the account picker is cancelled and does not open, because
		// every account condition is scoped by settlement center.
		if(EmptyUtil.isEmpty(settleCenter)) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先填写结算中心", "AvgBalanceReportFormListPlugin_15", "tmc-ifm-report", new Object[0]));
			return;
		}
		// 结算中心
		List<Object> settleCenterIds = settleCenter.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
		acctQF.and(new QFilter("bank", "in", settleCenterIds));
		
		// 企业
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_company");
		List<Object> orgIds = orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
		// An empty company selection adds no condition, so accounts of every company under the
		// chosen settlement centers are listed. Usage and currency below follow the same rule.
		if (EmptyUtil.isNoEmpty(orgIds)) {
			acctQF.and(new QFilter("company", "in", orgIds));
		}
		
		// 账户用途
		DynamicObjectCollection useAges = (DynamicObjectCollection) getModel().getValue("filter_acctuseage");
		List<Object> useIds = useAges.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
		if (EmptyUtil.isNoEmpty(useIds)) {
			acctQF.and(new QFilter("acctproperty", "in", useIds));
		}
		
		// 是否包含已销户
		if (!(boolean) (getModel().getValue("filter_isincludeclose"))) {
			acctQF.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
		}
		
		// 币种
		DynamicObjectCollection currencys = (DynamicObjectCollection)getModel().getValue("filter_currency");
		List<Object> currencyIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
		if (EmptyUtil.isNoEmpty(currencyIds)) {
			// Currency is compared through the multi-basedata path currency.fbasedataid.id.
			acctQF.and(new QFilter("currency.fbasedataid.id", "in", currencyIds));
		}
		
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.setCaption(
				ResManager.loadKDString("内部账户", "SubsidiaryLedgerListPlugin_2", "tmc-ifm-report", new Object[0]));
		// The combined conditions are appended to the picker's existing list filters rather than
		// replacing them.
		showParameter.getListFilterParameter().getQFilters().add(acctQF);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		String prop = evt.getProperty().getName();
		// Only settlement center and inner account get extra filters. Any other registered field
		// opens unchanged.
		switch(prop) {
		case "filter_settlementcenter":
			settlecenterF7(evt);
			break;
		case "filter_bankaccount":
			accountF7(evt);
			break;
		}
	}
	
	/**
	 * 获取当前季度
	 */
	private String getCurrentSeason() {
		Calendar now = Calendar.getInstance();
		String season = null;

		// Calendar.MONTH is zero-based, so 1 is added. For example, May is 4 + 1 = 5, which maps
		// to season "2".
		int month = now.get(Calendar.MONTH) + 1;
		if ((month == 1) || (month == 2) || (month == 3)) {
			season = "1";
		} else if ((month == 4) || (month == 5) || (month == 6)) {
			season = "2";
		} else if ((month == 7) || (month == 8) || (month == 9)) {
			season = "3";
		} else if ((month == 10) || (month == 11) || (month == 12)) {
			season = "4";
		}

		return season;
	}
}
