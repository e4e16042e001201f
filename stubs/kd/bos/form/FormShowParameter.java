// Stand-in for the host platform's FormShowParameter: which form to open, how, and with which parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    /** The "formId" entry names the form; the other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        params.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId((String) v);
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * In this stub the caption is dropped: the body is empty and nothing stores it, whereas the
     * platform's FormShowParameter keeps the caption for the form it opens.
     */
    public void setCaption(String caption) {
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public String toString() {
        return formId + customParams + (status == null ? "" : " " + status) + openStyle;
    }
}
