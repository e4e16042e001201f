// Stand-in for the host platform's DecimalReportColumn: an amount column (its display settings are not kept).
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    public void setCurrencyField(String currencyField) {
    }

    public void setScale(int scale) {
    }

    public void setZeroShow(boolean zeroShow) {
    }
}
