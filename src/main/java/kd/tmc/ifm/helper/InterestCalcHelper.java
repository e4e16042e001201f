/*
 * Computes demand interest for an inner account and currency from its daily balance records, and
 * builds the interest detail rows that the deposit estimates reuse. callInt loads the enabled
 * internal interest object to get rates, walks day by day from the start date carrying the latest
 * balance forward, and closes a run whenever the balance changes. addDetail then picks normal or
 * overdraft interest for each run, and newDetail turns principal and days into accumulated
 * principal and interest.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 活期计息：按内部账户每日余额（ifm_accountbalance）计息。
 * 利率取计息对象（ifm_intobject）的年利率 intrate（正常）与 overintrate（透支），单位%，一年按360天计。
 */
public class InterestCalcHelper {

    /**
     * 36000 is 360 days times 100, so a single division turns a percent annual rate into interest
     * per day of principal.
     */
    private static final BigDecimal YEAR_PERCENT_DAYS = BigDecimal.valueOf(36000);

    /**
     * 计算账户某币种自 startDate 起至 endDate（不含）的利息：余额为正计正常利息，透支仅在 isCalOverInt 时计逾期利息；
     * 余额与利率不变的连续天数为一条明细，积数 = 余额 × 天数。
     */
    public static IntBillInfo callInt(DynamicObject bankAcct, DynamicObject currency, Date startDate, Date endDate, boolean isCalOverInt) {
        IntBillInfo intBill = new IntBillInfo();
        // end is normalized the same way as the loop's days, so both the balance query and the
        // loop bound compare whole days.
        Date end = DateUtils.getDataFormat(endDate, true);
        DynamicObject intObject = TmcDataServiceHelper.loadSingleFromCache("ifm_intobject",
                new QFilter[]{new QFilter("intobject", "=", bankAcct.getPkValue()),
                    new QFilter("biztype", "=", "Internal").and("enable", "=", "1")});
        // A TreeMap keyed by day lets floorEntry carry the most recent earlier balance into days
        // that have no record of their own, and because rows arrive ordered by bizdate, a later
        // record on the same day overwrites an earlier one.
        TreeMap<Date, BigDecimal> balances = new TreeMap<>();
        for (DynamicObject balance : QueryServiceHelper.query("ifm_accountbalance", "bizdate,amount", new QFilter[]{
                new QFilter("accountbank", "=", bankAcct.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
                new QFilter("bizdate", "<", end)}, "bizdate")) {
            balances.put(DateUtils.getDataFormat(balance.getDate("bizdate"), true), balance.getBigDecimal("amount"));
        }
        Date runStart = null;
        BigDecimal runBalance = null;
        for (Date day = DateUtils.getDataFormat(startDate, true); ; day = DateUtils.getNextDay(day, 1)) {
            // The loop runs one step past the last day, so the open run is closed at end before
            // the method returns.
            boolean last = !day.before(end);
            Map.Entry<Date, BigDecimal> entry = last ? null : balances.floorEntry(day);
            BigDecimal balance = entry == null ? null : entry.getValue();
            // A run ends on the first day whose balance differs, and days before the first record
            // have no balance, so they start no run. For example, balances of 100 on day 1 and 150
            // on day 4 over days 1 to 7 give runs [1,4) at 100 and [4,7) at 150.
            if (runStart != null && (balance == null || balance.compareTo(runBalance) != 0)) {
                addDetail(intBill, intObject, runStart, day, runBalance, isCalOverInt);
                runStart = null;
            }
            if (last) {
                return intBill;
            }
            if (runStart == null && balance != null) {
                runStart = day;
                runBalance = balance;
            }
        }
    }

    private static void addDetail(IntBillInfo intBill, DynamicObject intObject, Date beginDate, Date endDate,
            BigDecimal balance, boolean isCalOverInt) {
        // A zero balance gives no detail, and so does a negative one unless overdraft interest is
        // requested; an overdrawn run is charged on its absolute balance.
        InterTypeEnum intType = balance.signum() > 0 ? InterTypeEnum.normal
                : balance.signum() < 0 && isCalOverInt ? InterTypeEnum.overdue : null;
        if (intType == null) {
            return;
        }
        // Without an interest object the detail is still recorded, but with a null rate, which
        // newDetail turns into zero interest.
        BigDecimal rate = intObject == null ? null
                : intObject.getBigDecimal(intType == InterTypeEnum.normal ? "intrate" : "overintrate");
        intBill.getDetails().add(newDetail(intType, beginDate, endDate, balance.abs(), rate));
    }

    /** 一条计息明细：本金 × 天数为积数，积数 × 年利率% / 36000 为利息（保留两位）。 */
    static IntBillDetailInfo newDetail(InterTypeEnum intType, Date beginDate, Date endDate, BigDecimal principal, BigDecimal rate) {
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setIntType(intType);
        detail.setBeginDate(beginDate);
        detail.setEndDate(endDate);
        detail.setDays(DateUtils.getDiffDays(beginDate, endDate));
        // For example, a principal of 10000 over 30 days accumulates 300000, and at 3.6% that
        // gives 300000 × 3.6 / 36000 = 30.00.
        detail.setPrinciple(principal.multiply(BigDecimal.valueOf(detail.getDays())));
        detail.setAmount(rate == null ? BigDecimal.ZERO
                : detail.getPrinciple().multiply(rate).divide(YEAR_PERCENT_DAYS, 2, RoundingMode.HALF_UP));
        return detail;
    }
}
