/*
 * A single-method contract; null and an empty array mean different things, so callers must test
 * for null first.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * Asks an outside system whether the files of the given volumes may be archived. The answer
 * holds the items that block archiving; null means the request failed.
 */
public interface CanArchivedService {

    JSONArray isCanArchived(List<Object> volumeIds);
}
