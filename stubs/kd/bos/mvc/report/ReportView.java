// Stand-in for the host platform's report view: opens a report form, runs its plug-ins and keeps what they did.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.host.FilterModel;
import kd.bos.host.FormMeta;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    public final FormMeta meta;
    public final FilterModel model;
    public final AbstractReportFormPlugin plugin;
    private final FormShowParameter param;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final Map<String, Control> controls = new HashMap<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    /** What the plug-ins did, for reading back. */
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<ReportView> openedViews = new ArrayList<>();
    public final Map<String, List<Map<String, Object>>> controlMetadata = new LinkedHashMap<>();
    public final List<String> updatedViews = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public String filterText;

    private ReportView(FormMeta meta, FormShowParameter param) {
        this.meta = meta;
        this.param = param;
        model = new FilterModel(meta);
        for (FormMeta.Field f : meta.fields.values()) {
            controls.put(f.key(), "multi".equals(f.type()) ? new MulBasedataEdit(f.key(), this)
                    : "basedata".equals(f.type()) ? new BasedataEdit(f.key(), this) : new FieldEdit(f.key(), this));
        }
        controls.put("reportlistap", new ReportList("reportlistap", this));
        controls.put("reportfilterap", new ReportFilter("reportfilterap", this));
        meta.trees.forEach(k -> controls.put(k, new TreeView(k, this)));
        getReportList().setColumns(metaColumns());
        plugin = FormMeta.create(meta.formPlugin);
        plugin.setView(this);
        model.setPlugin(plugin);
        SessionManager.getCurrent().addView(this);
    }

    /** Opens the form of the parameter: creates its plug-in and runs the opening events. */
    public static ReportView open(FormShowParameter param) {
        FormMeta meta = FormMeta.load(param.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata for " + param.getFormId());
        }
        ReportView view = new ReportView(meta, param);
        EventObject e = new EventObject(view);
        view.plugin.registerListener(e);
        view.plugin.initDefaultQueryParam(view.queryParam);
        view.plugin.afterCreateNewData(e);
        view.plugin.beforeBindData(e);
        view.plugin.afterBindData(e);
        return view;
    }

    private List<AbstractReportColumn> metaColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : meta.columns) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            columns.add(column);
        }
        return columns;
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    /**
     * The filter fields become the filter items (multi-select: the chosen records, null when none); then
     * verifyQuery, beforeQuery, the query plug-in's query and getColumns, the rows, the filter text, afterQuery.
     */
    public void search() {
        FilterInfo filter = new FilterInfo();
        for (FormMeta.Field f : meta.fields.values()) {
            Object v = model.getValue(f.key());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection records = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> records.add(row.getDynamicObject("fbasedataid")));
                v = records.isEmpty() ? null : records;
            }
            filter.addFilterItem(f.key(), v);
        }
        List<FilterItemInfo> fieldItems = new ArrayList<>(filter.getFilterItems());
        queryParam.setFilter(filter);
        if (!plugin.verifyQuery(queryParam)) {
            return;
        }
        ReportList list = getReportList();
        list.setColumns(metaColumns());
        plugin.beforeQuery(queryParam);
        AbstractReportListDataPlugin query = FormMeta.create(meta.queryPlugin);
        query.setQueryParam(queryParam);
        DataSet ds;
        try {
            ds = query.query(queryParam, null);
            list.setColumns(query.getColumns(list.getColumns()));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(meta.formId);
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                String entity = meta.baseColumns.get(name);
                row.set(name, entity == null ? r.get(name) : FilterModel.record(entity, r.get(name)));
            }
            rows.add(row);
        }
        list.getReportModel().setRows(rows);
        FormatShowFilterEvent event = new FormatShowFilterEvent(filter, formatFilter(fieldItems));
        plugin.formatDisplayFilterField(event);
        filterText = event.getFormatedFilterString();
        plugin.afterQuery(queryParam);
    }

    private String formatFilter(List<FilterItemInfo> items) {
        StringJoiner text = new StringJoiner("; ");
        for (FilterItemInfo item : items) {
            String value = display(item.getValue());
            if (value != null && !value.isEmpty()) {
                String caption = meta.fields.get(item.getPropName()).caption();
                text.add((caption == null ? item.getPropName() : caption) + ": " + value);
            }
        }
        return text.toString();
    }

    /** A value as text: dates yyyy-MM-dd, records their number (else name, else id), collections joined by ",". */
    public static String display(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object text = o.get("number") != null ? o.get("number") : o.get("name");
            return String.valueOf(text != null ? text : o.getPkValue());
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(ReportView::display).collect(Collectors.joining(","));
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? null : v.toString();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /**
     * Only appends the message to tips for reading back; nothing is shown to a user, as the
     * platform's client would.
     */
    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    /**
     * The duration is ignored and the message only recorded, unlike the client, which shows the
     * tip for that time.
     */
    @Override
    public void showTipNotification(String msg, Integer duration) {
        tips.add(msg);
    }

    /**
     * Recorded in errors only; the platform would show the user an error notification.
     */
    @Override
    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    /**
     * Each call is appended under its key and nothing is applied to the control itself, so a later
     * read of that control does not reflect the change as it would on the platform.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new ArrayList<>()).add(metadata);
    }

    /**
     * Only the key is recorded; no control is refreshed from the model as the client would do.
     */
    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /**
     * Visibility is only recorded per key, a later call overwriting an earlier one; no control is
     * actually hidden or shown.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Custom parameters pass through JSON as with the real client (records as their ids first). A form with
     * metadata here opens as a new view (under this view's app id unless the parameter names one); any other
     * is only recorded.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> params = new HashMap<>();
        parameter.getCustomParams().forEach((k, v) -> params.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        parameter.getCustomParams().clear();
        parameter.getCustomParams().putAll(JSON.parseObject(JSON.toJSONString(params)));
        shownForms.add(parameter);
        if (FormMeta.load(parameter.getFormId()) != null) {
            if (parameter.getAppId() == null) {
                parameter.setAppId(param.getAppId());
            }
            openedViews.add(open(parameter));
        }
    }
}
