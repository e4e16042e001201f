// Stand-in for the shared treasury library's report query plug-in base: filter parameters, subtotal and total rows.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {

    /** The filter items by name; a later item of the same name wins. */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /** One row per group with the sums of its detail rows, sumlevel 1 and "小计" in the label field. */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields, String labelField) {
        return totalRows(ds, groupFields, sumFields, labelField, 1,
                ResManager.loadKDString("小计", "AbstractTmcListDataPlugin_0", "tmc-fbp-report"));
    }

    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String labelField) {
        return addAllTotalDataSet(ds, sumFields, Collections.emptyList(), labelField);
    }

    /** One row per group (one row when there are no group fields) with sumlevel 2 and "合计" in the label field. */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String labelField) {
        return totalRows(ds, groupFields, sumFields, labelField, 2,
                ResManager.loadKDString("合计", "AbstractTmcListDataPlugin_1", "tmc-fbp-report"));
    }

    /**
     * Sums the detail rows (sumlevel 0 or none) per group into rows with the data set's own fields, so that they
     * union with it: group fields keep their values, sum fields hold the sums, the label field the label unless it
     * is a group field, sumlevel the level, and every other field null.
     */
    private DataSet totalRows(DataSet ds, List<String> groupFields, List<String> sumFields, String labelField,
            int sumLevel, String label) {
        List<String> fields = Arrays.asList(ds.getRowMeta().getFieldNames());
        boolean hasLevel = fields.contains("sumlevel");
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : ds.copy()) {
            if (hasLevel && row.get("sumlevel") != null && row.getBigDecimal("sumlevel").signum() != 0) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Object[] total = groups.computeIfAbsent(key,
                    k -> newTotalRow(fields, groupFields, sumFields, k, labelField, sumLevel, label));
            for (String field : sumFields) {
                BigDecimal value = row.getBigDecimal(field);
                int index = fields.indexOf(field);
                if (value != null) {
                    total[index] = ((BigDecimal) total[index]).add(value);
                }
            }
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(ds.getRowMeta());
        groups.values().forEach(builder::append);
        return builder.build();
    }

    private Object[] newTotalRow(List<String> fields, List<String> groupFields, List<String> sumFields, List<Object> key,
            String labelField, int sumLevel, String label) {
        Object[] total = new Object[fields.size()];
        for (String field : sumFields) {
            total[fields.indexOf(field)] = BigDecimal.ZERO;
        }
        if (fields.contains(labelField)) {
            total[fields.indexOf(labelField)] = label;
        }
        for (int i = 0; i < groupFields.size(); i++) {
            total[fields.indexOf(groupFields.get(i))] = key.get(i);
        }
        if (fields.contains("sumlevel")) {
            total[fields.indexOf("sumlevel")] = sumLevel;
        }
        return total;
    }
}
