// Stand-in for the host platform's client: what a user does on a report form, for examples and tests.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Set a field with view.getModel().setValue; read back from the view: tips, errors, shownForms (with
 * openedViews, the views of those that opened), controlMetadata, updatedViews, visible, filterText,
 * getReportList() (rows, columns, selection), getControl(key) (FieldEdit.isMustInput, TreeView.focused/clicks).
 */
public final class Host {

    private Host() {
    }

    public static ReportView open(String formId, String appId, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        return ReportView.open(param);
    }

    /** The records the field's picker lists, or null when a listener cancels it. */
    public static List<DynamicObject> pick(ReportView view, String fieldKey) {
        String entity = view.meta.field(fieldKey).entity();
        BasedataEdit edit = view.getControl(fieldKey);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entity);
        param.setAppId(view.getFormShowParameter().getAppId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, new FieldProp(fieldKey), param);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().getQFilters());
        if (param.getListFilterParameter().getFilter() != null) {
            filters.add(param.getListFilterParameter().getFilter());
        }
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0])));
    }

    /** A typed value: beforeFieldPostBack, then (unless cancelled) the value set; true when accepted. */
    public static boolean postBack(ReportView view, String key, String typed) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view, key, typed);
        view.plugin.beforeFieldPostBack(event);
        if (event.isCancel()) {
            return false;
        }
        view.getModel().setValue(key, typed);
        return true;
    }

    public static void search(ReportView view) {
        view.search();
    }

    public static void hyperlink(ReportView view, int rowIndex, String fieldKey) {
        if (!view.meta.hyperlinks.contains(fieldKey)) {
            throw new IllegalArgumentException(fieldKey + " is no hyperlink column of " + view.meta.formId);
        }
        ReportList list = view.getReportList();
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, fieldKey, rowIndex, list.getReportModel().getRowData(rowIndex));
        for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
            listener.hyperLinkClick(event);
        }
    }

    /** beforeItemClick of a toolbar item; true when no one cancelled it. */
    public static boolean toolbar(ReportView view, String itemKey) {
        if (!view.meta.toolbarItems.contains(itemKey)) {
            throw new IllegalArgumentException(itemKey + " is no toolbar item of " + view.meta.formId);
        }
        BeforeItemClickEvent event = new BeforeItemClickEvent(view, itemKey);
        view.plugin.beforeItemClick(event);
        return !event.isCancel();
    }

    /** Runs an operation (successfully) on a row: sets the current row of reportlistap, then afterDoOperation. */
    public static void operation(ReportView view, String opKey, int rowIndex) {
        if (!view.meta.operations.contains(opKey)) {
            throw new IllegalArgumentException(opKey + " is no operation of " + view.meta.formId);
        }
        view.model.setEntryCurrentRowIndex("reportlistap", rowIndex);
        view.plugin.afterDoOperation(new AfterDoOperationEventArgs(view, opKey, true));
    }

    public static void selectRows(ReportView view, int... rows) {
        view.getReportList().getEntryState().setSelectedRows(rows);
    }

    /** Clicks the print item; unless cancelled, the print plug-in fills each data source: source -> entities. */
    public static Map<String, List<DynamicObject>> print(ReportView view) {
        FormMeta.Print print = view.meta.print;
        if (print == null || !toolbar(view, print.item())) {
            return null;
        }
        AbstractPrintServicePlugin plugin = FormMeta.create(print.plugin());
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        for (String source : print.dataSources()) {
            CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(view.getPageId(), source, new ArrayList<>());
            plugin.customPrintDataEntities(args);
            result.put(source, args.getDataEntities());
        }
        return result;
    }

    public static List<DynamicObject> rows(ReportView view) {
        return view.getReportList().getReportModel().getRows();
    }

    /** The keys of the list columns, a group's children in place of the group. */
    public static List<String> columnKeys(ReportView view) {
        List<String> keys = new ArrayList<>();
        addKeys(view.getReportList().getColumns(), keys);
        return keys;
    }

    private static void addKeys(List<AbstractReportColumn> columns, List<String> keys) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                addKeys(((ReportColumnGroup) column).getChildren(), keys);
            } else {
                keys.add(column.getFieldKey());
            }
        }
    }
}
