// Stand-in of the host platform's StyleCss: inline style of a form opened in a container.
package kd.bos.form;

public class StyleCss {
    private String marginLeft;
    private String marginRight;

    public String getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public String getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }
}
