// Stand-in for the host platform's Control: a control of a form, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final IFormView view;

    public Control(String key, IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
