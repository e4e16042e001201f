// Stand-in for the host platform's ReportListModel: the rows of a report list (null outside them).
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;

public class ReportListModel implements IReportListModel {
    private List<DynamicObject> rows = new ArrayList<>();

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < Math.min(start + count, rows.size()); i++) {
            result.add(rows.get(i));
        }
        return result;
    }
}
