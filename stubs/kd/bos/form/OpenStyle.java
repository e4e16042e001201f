// Stand-in for the host platform's OpenStyle: how a form opens.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
