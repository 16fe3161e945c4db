/*
 * Supplies inspection level codes and two lookup tables between record field keys and their
 * localized display labels. getInspectField maps four field keys to labels, while getInspectField1
 * goes the other way for eleven labels and lets one label resolve to several field keys. Both
 * build a new collection on every call, so callers may change the result freely. Labels come from
 * ResManager with the same resource IDs in both methods, so within one locale a label from the
 * first table matches a key of the second.
 */
package kd.eafc.collect.common.constant;

import com.google.common.collect.ArrayListMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class InspectCommonConstant {

    /**
     * Levels are string codes "1" to "3" rather than numbers, so compare them with equals.
     */
    public static final String INSPECT_LEVEL_STRICT = "1";
    public static final String INSPECT_LEVEL_SERIOUS = "2";
    public static final String INSPECT_LEVEL_MILD = "3";

	/**
	 * Keyed by field key, each value is the label loaded for the current locale at call time; only
	 * these four fields are covered.
	 */
	public static Map<String, String> getInspectField() {
		 Map<String, String> inspectField = new HashMap<String, String>(4);
		 inspectField.put("eafc_file_code", ResManager.loadKDString("文件编号","InspectCommonConstant_0","eafc-collect"));
		 inspectField.put("eafc_file_sign", ResManager.loadKDString("文件题名","InspectCommonConstant_1","eafc-collect"));
		 inspectField.put("eafc_period", ResManager.loadKDString("年度","InspectCommonConstant_2","eafc-collect"));
		 inspectField.put("eafc_filecount", ResManager.loadKDString("附件数","InspectCommonConstant_3","eafc-collect"));
		return inspectField;
	 }
	
	/**
	 * Keyed by localized label; an ArrayListMultimap keeps every value for a label in insertion
	 * order, and Guava returns an empty list, not null, for a label with no entry.
	 */
	public static ArrayListMultimap<String, String> getInspectField1() {
		ArrayListMultimap<String, String> inspectField = ArrayListMultimap.create();
		inspectField.put(ResManager.loadKDString("文件编号", "InspectCommonConstant_0","eafc-collect"), "eafc_file_code");
		inspectField.put(ResManager.loadKDString("文件题名", "InspectCommonConstant_1","eafc-collect"), "eafc_file_sign");
		inspectField.put(ResManager.loadKDString("年度", "InspectCommonConstant_2","eafc-collect"), "eafc_period");
		inspectField.put(ResManager.loadKDString("附件数", "InspectCommonConstant_3","eafc-collect"), "eafc_filecount");
		inspectField.put(ResManager.loadKDString("页数", "InspectCommonConstant_4","eafc-collect"), "eafc_pagecount");
		inspectField.put(ResManager.loadKDString("主题词", "InspectCommonConstant_5","eafc-collect"), "eafc_subjectword");
		inspectField.put(ResManager.loadKDString("密级", "InspectCommonConstant_6","eafc-collect"), "eafc_encrypt_type");
		inspectField.put(ResManager.loadKDString("责任者", "InspectCommonConstant_7","eafc-collect"), "eafc_duty_user");
		// putAll stores both keys under one label, so get on this label yields a two-element list
		// in the order written here; the same holds for the next entry.
		inspectField.putAll(ResManager.loadKDString("保管期限", "InspectCommonConstant_8","eafc-collect"), Arrays.asList("eafc_storage_period","eafc_storage_peri"));
		inspectField.putAll(ResManager.loadKDString("存储形式", "InspectCommonConstant_9","eafc-collect"), Arrays.asList("eafc_entity_status","eafc_entity_statu"));
		inspectField.put(ResManager.loadKDString("备注", "InspectCommonConstant_10","eafc-collect"), "eafc_desc");

		return inspectField;
	}
}
