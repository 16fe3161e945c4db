package kd.eafc.collect.util;

/**
 * 常量
 */
public class Constant {

	/**
	 * addnew 新增
	 */
	public static final String XML_ADDNEW = "addnew";
	/**
	 * 更新
	 */
	public static final String XML_UPDATE = "update";
	/**
	 * 删除
	 */
	public static final String XML_DELETE = "delete";
}
