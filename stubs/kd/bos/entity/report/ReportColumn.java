// Stand-in for the host platform's ReportColumn: a report list column of one field (display settings not kept).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    public void setFieldType(String fieldType) {
    }

    public void setWidth(LocaleString width) {
    }
}
