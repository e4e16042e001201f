// Stand-in for the host platform's ReportFilter: a report's filter panel; search runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

public class ReportFilter extends Control {

    public ReportFilter(String key, ReportView view) {
        super(key, view);
    }

    public void search() {
        ((ReportView) getView()).search();
    }
}
