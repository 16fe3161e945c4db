// Stand-in of the host platform's field features (copy, import, export...) as a bit set; the default has none.
package kd.bos.entity;

public class Features {
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
