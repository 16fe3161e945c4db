// Stand-in of the host's print field holding a text.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }
}
