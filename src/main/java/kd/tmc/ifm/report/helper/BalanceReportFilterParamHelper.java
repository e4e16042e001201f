/*
 * Turns the balance report's filter map into ORM query conditions on account records.
 * buildAccountFilter reads each filter key in turn, adds a condition only when that key has a
 * value, and returns all conditions as one array for the account query; initOrgFilter supplies the
 * company part and can also be called on its own. Two conditions do not depend on a selection: the
 * inner-account classification is always required, and closed accounts are excluded unless
 * filter_close is true.
 */
package kd.tmc.ifm.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.AcctClassifyEnum;

/**
 * description: 余额报表过滤参数帮助类
 *
 */
public class BalanceReportFilterParamHelper {
    /**
     * description: 过滤组织
     * @return: QFilter
     */
    public static QFilter initOrgFilter(Map<String,Object> paramMap){
        // Each selected company row contributes getLong("id"); with no company selected the method
        // returns null rather than an empty in-condition.
        List<Object> comList = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(paramMap.get("filter_company"))){
            //获取组织
            DynamicObjectCollection companys = (DynamicObjectCollection)paramMap.get("filter_company");
            for (DynamicObject company : companys) {
                comList.add(company.getLong("id"));
            }
        }
        QFilter ofilter = null;
        if (comList.size() > 0){
            ofilter = new QFilter("company.id","in",comList);
        }
        return ofilter;
    }

    /**
     * The conditions are collected in a fixed order and are meant to apply together, each
     * narrowing the account set further.
     */
    public static QFilter[] buildAccountFilter(Map<String, Object> paramMap) {

        List<QFilter> filterList = new ArrayList<>();
        //组织
        filterList.add(initOrgFilter(paramMap));
        //关闭账户
        Boolean isClose = (Boolean)paramMap.get("filter_close");
        // filter_close true keeps closed accounts; false adds a condition excluding the closed
        // status value.
        if (!isClose){
            filterList.add(new QFilter("acctstatus", "not in", BankAcctStatusEnum.CLOSED.getValue()));
        }
        //账户分类
        filterList.add(new QFilter("acctclassify","=", AcctClassifyEnum.INNER_ACCOUNT.getValue()));
        //银行
        DynamicObject settlementCenter = (DynamicObject)paramMap.get("filter_settlementcenter");
        if (!Objects.isNull(settlementCenter)){
            // The chosen settlement center's primary key is matched against the account's bank
            // field, so only accounts at that center remain.
            filterList.add(new QFilter("bank", "=", settlementCenter.getPkValue()));
        }
        //银行账号
        DynamicObjectCollection bankAccount = (DynamicObjectCollection)paramMap.get("filter_bankaccount");
        if (!CollectionUtils.isEmpty(bankAccount)) {
            // Selected accounts are matched by their own primary keys.
            filterList.add(new QFilter("id", "in", bankAccount.stream().map(DataEntityBase::getPkValue).toArray()));
        }

        //币种
        DynamicObjectCollection currencys = (DynamicObjectCollection)paramMap.get("filter_orgcurrency");
        if (EmptyUtil.isNoEmpty(currencys)){
            // currency is matched through its fbasedataid column against the primary keys of the
            // selected currencies.
            filterList.add((new QFilter("currency.fbasedataid", "in", currencys.stream().map(DataEntityBase::getPkValue).toArray())));
        }

        //账户属性
        Object acctProp = paramMap.get("filter_acctprop");
        if (EmptyUtil.isNoEmpty(acctProp)){
            String acctPropStrOrig = acctProp.toString();
            // The value must start and end with a comma: ",1,3," gives "1,3" and then ["1","3"].
            // An empty value adds no filter; a value with no comma at all makes substring(0, -1) throw.
            String acctPropStr = acctPropStrOrig.substring(acctPropStrOrig.indexOf(',') + 1, acctPropStrOrig.lastIndexOf(','));
            // The pieces stay strings and feed an in-condition on accttype.
            List<String> acctPropList = Arrays.stream(acctPropStr.split(",")).collect(Collectors.toList());
            filterList.add(new QFilter("accttype","in", acctPropList));
        }

        //账户用途
        DynamicObjectCollection acctUseAge = (DynamicObjectCollection)paramMap.get("filter_acctuseage");
        if (EmptyUtil.isNoEmpty(acctUseAge)){
            // Selected account usages restrict acctproperty by their primary keys, each read as a
            // Long.
            filterList.add(new QFilter("acctproperty", "in", acctUseAge.stream().map(item->((Long) item.getPkValue())).collect(Collectors.toList())));
        }

        //账户类型
        Object acctType = paramMap.get("filter_accttype");
        if (EmptyUtil.isNoEmpty(acctType)){
            String acctTypeStrOrig = acctType.toString();
            // Uses the same comma-wrapped format as the account property value, so ",2," yields
            // ["2"]; the result restricts acctstyle, not accttype.
            String acctTypeStr = acctTypeStrOrig.substring(acctType.toString().indexOf(',') + 1, acctTypeStrOrig.lastIndexOf(','));
            List<String> acctTypeList = Arrays.stream(acctTypeStr.split(",")).collect(Collectors.toList());
            filterList.add(new QFilter("acctstyle", "in", acctTypeList));
        }
        return filterList.toArray(new QFilter[0]);
    }

}
