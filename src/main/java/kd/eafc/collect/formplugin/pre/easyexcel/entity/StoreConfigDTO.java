/*
 * Pairs one StoreConfigHeader with the StoreConfigBody rows under it. Both fields are null until
 * set, and getBodyList returns the stored list itself, so changes made through it show up here.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

import java.util.List;

public class StoreConfigDTO {

    private StoreConfigHeader header;

    private List<StoreConfigBody> bodyList;

    public StoreConfigHeader getHeader() {
        return header;
    }

    public void setHeader(StoreConfigHeader header) {
        this.header = header;
    }

    public List<StoreConfigBody> getBodyList() {
        return bodyList;
    }

    public void setBodyList(List<StoreConfigBody> bodyList) {
        this.bodyList = bodyList;
    }
}
