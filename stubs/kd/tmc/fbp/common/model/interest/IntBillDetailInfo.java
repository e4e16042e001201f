// Stand-in for the shared treasury library's interest detail line: a run of days at one principal and rate.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.InterTypeEnum;

public class IntBillDetailInfo {
    private Date beginDate;
    /** The day after the last day of the run. */
    private Date endDate;
    private int days;
    /** Principal times days: the accumulation. */
    private BigDecimal principle;
    private BigDecimal amount;
    private InterTypeEnum intType;

    public Date getBeginDate() { return beginDate; }
    public void setBeginDate(Date beginDate) { this.beginDate = beginDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public int getDays() { return days; }
    public void setDays(int days) { this.days = days; }
    public BigDecimal getPrinciple() { return principle; }
    public void setPrinciple(BigDecimal principle) { this.principle = principle; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public InterTypeEnum getIntType() { return intType; }
    public void setIntType(InterTypeEnum intType) { this.intType = intType; }
}
