/*
 * Estimates the interest a fixed or notice deposit bill earns inside a report's date window. It
 * clips the window to the bill's value and expiry dates and passes the overlap to the shared
 * interest detail builder.
 */
package kd.tmc.ifm.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * 定期/通知存款（ifm_deposit）计息：本金 amount，年利率 interestrate（%），起息日 valuedate，到期日 expiredate。
 */
public class DepositHelper {

    /**
     * 存款单在 [startDate, endDate] 与其存期重叠部分的预估利息，为一条正常明细；无重叠则无明细。
     */
    public static IntBillInfo calcDepositBillIntForReport(DynamicObject depositBill, Date startDate, Date endDate) {
        IntBillInfo intBill = new IntBillInfo();
        Date valueDate = depositBill.getDate("valuedate");
        Date expireDate = depositBill.getDate("expiredate");
        // A null start means the estimate runs from the value date, and a null end means it runs
        // to the expiry date.
        Date beginDate = startDate == null || startDate.before(valueDate) ? valueDate : startDate;
        Date finishDate = endDate == null || endDate.after(expireDate) ? expireDate : endDate;
        // Only a span of positive length gives a detail. For example, a window that ends on the
        // value date makes beginDate equal finishDate, so the result is empty.
        if (beginDate.before(finishDate)) {
            intBill.getDetails().add(InterestCalcHelper.newDetail(InterTypeEnum.normal, beginDate, finishDate,
                    depositBill.getBigDecimal("amount"), depositBill.getBigDecimal("interestrate")));
        }
        return intBill;
    }
}
