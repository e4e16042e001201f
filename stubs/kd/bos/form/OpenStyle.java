// Stand-in for the host platform's OpenStyle: how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    @Override
    public String toString() {
        return showType == null ? "" : " " + showType;
    }
}
