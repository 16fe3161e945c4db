/*
 * With start inclusive and end exclusive, end minus start is the page size; e.g. start 200 and end
 * 300 cover 100 items.
 */
package kd.eafc.common.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Work done on one page of a long list: the page's items, the parameters shared by all pages,
 * and the page's bounds in the whole list (start inclusive, end exclusive).
 */
public interface IDataPagerExec<T> {

    void pageProvideList(List<T> pageList, Map<String, Object> params, int start, int end);
}
