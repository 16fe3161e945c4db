/*
 * Splits a list into consecutive slices and calls the callback once per slice, in order, on the
 * caller's thread.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * Runs work over a list page by page: each page of at most pageSize items is handed to
 * {@link IDataPagerExec#pageProvideList} with the shared parameter map, the index of its first
 * item and the index after its last one.
 */
public class DataPagerExecHelper<T> {

    private final List<T> dataList;

    private final int pageSize;

    private final Map<String, Object> params;

    public DataPagerExecHelper(List<T> dataList, int pageSize, Map<String, Object> params) {
        this.dataList = dataList == null ? Collections.emptyList() : dataList;
        // A zero or negative size falls back to 1000 items per page.
        this.pageSize = pageSize > 0 ? pageSize : 1000;
        this.params = params;
    }

    public void execProvidePager(IDataPagerExec<T> exec) {
        int total = dataList.size();
        // With 2500 items and pageSize 1000 the callback gets the ranges 0 to 1000, 1000 to 2000
        // and 2000 to 2500; an empty list makes no call at all.
        for (int start = 0; start < total; start += pageSize) {
            int end = Math.min(start + pageSize, total);
            // Each page is a fresh copy, so the callback may keep or change it without touching
            // dataList; params is the same map on every call.
            exec.pageProvideList(new ArrayList<>(dataList.subList(start, end)), params, start, end);
        }
    }
}
