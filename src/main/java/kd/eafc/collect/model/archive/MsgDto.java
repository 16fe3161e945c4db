/*
 * Mutable result holder. A new instance reads as success with a null message, and only
 * setFlag(false) turns it into a failure.
 */
package kd.eafc.collect.model.archive;

/**
 * Result of a collect check or save: the flag stays true until a check fails, and the message
 * says why it failed.
 */
public class MsgDto {
    private boolean flag = true;
    private String msg;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
