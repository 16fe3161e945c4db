// Stand-in of the host platform's MessageBoxResult: the user's answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
