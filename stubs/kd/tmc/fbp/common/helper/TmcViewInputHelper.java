// Stand-in for the shared treasury library's view input helper: must-input checks and marks, visibility.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** False, with a tip naming the first empty field when showTip, as soon as one of the fields is empty. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean showTip, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                if (showTip) {
                    view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common", key));
                }
                return false;
            }
        }
        return true;
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }
}
