// Stand-in for the host platform's IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showErrorNotification(String msg);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);
}
