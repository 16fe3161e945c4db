/*
 * Generic, serializable answer envelope whose data type T is fixed by the caller; it only holds
 * the three values and never inspects errcode.
 */
package kd.eafc.collect.filecenter.vo;

import java.io.Serializable;

/**
 * The document centre's answer: an error code ("0000" on success), its description and the data.
 */
public class FileCenterResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errcode;

    private String description;

    /**
     * May be null; toString prints it through data's own toString, so a large payload makes a long
     * log line.
     */
    private T data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "FileCenterResult{errcode=" + errcode + ", description=" + description + ", data=" + data + "}";
    }
}
