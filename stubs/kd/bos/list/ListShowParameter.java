// Stand-in for the host platform's ListShowParameter: opens an entity's list (panel switches are not kept).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * The argument is dropped here, whereas the platform's list uses it to decide whether its
     * records are limited by organization.
     */
    public void setIsolationOrg(boolean isolationOrg) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " " + billFormId + " " + listFilterParameter.getQFilters();
    }
}
