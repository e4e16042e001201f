// Stand-in for the host platform's client: opens a report form, sets its filters, searches and prints the rows.
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.EntityStore;

/**
 * Usage: Example [dataFile|- [userId [orgId [formId [appId]]]]] [field=value ...]
 * ("-" or no data file: the classpath resource /example-data.json; form ifm_balancerpt, app ifm). Values:
 * ids for base data, comma-separated ids for multi-select, yyyy-MM-dd for dates, true/false, text.
 */
public class Example {

    public static void main(String[] args) {
        List<String> pos = new ArrayList<>();
        List<String[]> filters = new ArrayList<>();
        for (String arg : args) {
            if (arg.contains("=")) {
                filters.add(arg.split("=", 2));
            } else {
                pos.add(arg);
            }
        }
        String data = pos.size() > 0 ? pos.get(0) : "-";
        if ("-".equals(data)) {
            EntityStore.load(Example.class.getResourceAsStream("/example-data.json"));
        } else {
            EntityStore.load(Path.of(data));
        }
        if (pos.size() > 1) {
            RequestContext.get().setCurrUserId(Long.parseLong(pos.get(1)));
        }
        if (pos.size() > 2) {
            RequestContext.get().setOrgId(Long.parseLong(pos.get(2)));
        }
        ReportView view = Host.open(pos.size() > 3 ? pos.get(3) : "ifm_balancerpt", pos.size() > 4 ? pos.get(4) : "ifm", null);
        filters.forEach(f -> view.getModel().setValue(f[0], f[1]));
        Host.search(view);
        view.tips.forEach(t -> System.out.println("tip: " + t));
        view.errors.forEach(t -> System.out.println("error: " + t));
        System.out.println("filter: " + view.filterText);
        List<String> keys = Host.columnKeys(view);
        System.out.println(String.join("\t", keys));
        for (DynamicObject row : Host.rows(view)) {
            System.out.println(keys.stream().map(k -> ReportView.display(row.get(k))).map(s -> s == null ? "" : s)
                    .collect(Collectors.joining("\t")));
        }
        for (FormShowParameter p : view.shownForms) {
            System.out.println("open: " + p);
        }
    }
}
