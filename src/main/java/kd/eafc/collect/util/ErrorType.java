/*
 * Defines the fixed catalogue of result codes for the collection module. Each constant pairs a
 * string code with a message that ResManager.loadKDString fetches from the eafc-collect resource
 * bundle. Codes are strings, so leading zeros in values such as 0301 are kept. The messages are
 * loaded once, when the enum class is initialized, and are read afterwards through getDescription,
 * while getErrcode returns the code. Both fields are public and have setters, so the constants act
 * as shared mutable state for every caller.
 */
package kd.eafc.collect.util;

import kd.bos.dataentity.resource.ResManager;

public enum ErrorType {
	/**
	 * SUCCESS carries code 0000. ARCHIVE_MULTIPART_FILE_UPLOAD_COMPLETE and EXPORT_RESULT carry
	 * 0000 as well, so a check on the code string alone treats all three alike.
	 */
	SUCCESS("0000", ResManager.loadKDString("操作成功", "ErrorType_0", "eafc-collect")), 
	/**
	 * FAIL and DEAL_SERVER_0318 both load key ErrorType_1, so they always show the same localized
	 * text while keeping different codes, 1119 and 0318.
	 */
	FAIL("1119", ResManager.loadKDString("运行时异常", "ErrorType_1", "eafc-collect")), 
	GATEWAY_FAIL("0010", ResManager.loadKDString("[服务网关]数据同步异常", "ErrorType_2", "eafc-collect")),
	/**
	 * The 03xx series names standard JDK exception kinds by message text only, such as class cast,
	 * index out of bounds, end of file and number format. Nothing in this enum links an exception
	 * class to its constant.
	 */
	DEAL_SERVER_0301("0301",ResManager.loadKDString("类型强制转换异常","ErrorType_3", "eafc-collect")),
	DEAL_SERVER_0302("0302",ResManager.loadKDString("数组下标越界异常","ErrorType_4", "eafc-collect")),
	DEAL_SERVER_0303("0303",ResManager.loadKDString("文件已结束异常","ErrorType_5", "eafc-collect")),
	DEAL_SERVER_0304("0304",ResManager.loadKDString("文件未找到异常","ErrorType_6", "eafc-collect")),
	DEAL_SERVER_0305("0305",ResManager.loadKDString("字符串转换为数字异常","ErrorType_7", "eafc-collect")),
	DEAL_SERVER_0306("0306",ResManager.loadKDString("操作数据库异常","ErrorType_8", "eafc-collect")),
	DEAL_SERVER_0307("0307",ResManager.loadKDString("输入输出异常","ErrorType_9", "eafc-collect")),
	DEAL_SERVER_0308("0308",ResManager.loadKDString("方法未找到异常","ErrorType_10", "eafc-collect")),
	DEAL_SERVER_0309("0309",ResManager.loadKDString("违法的访问异常","ErrorType_11", "eafc-collect")),
	DEAL_SERVER_0310("0310",ResManager.loadKDString("枚举常量不存在异常","ErrorType_12", "eafc-collect")),
	DEAL_SERVER_0311("0311",ResManager.loadKDString("不支持克隆异常","ErrorType_13", "eafc-collect")),
	DEAL_SERVER_0312("0312",ResManager.loadKDString("找不到类异常","ErrorType_14", "eafc-collect")),
	DEAL_SERVER_0313("0313",ResManager.loadKDString("强制类型转换异常","ErrorType_15", "eafc-collect")),
	DEAL_SERVER_0314("0314",ResManager.loadKDString("数组存储异常","ErrorType_16", "eafc-collect")),
	DEAL_SERVER_0315("0315",ResManager.loadKDString("违法的线程状态异常","ErrorType_17", "eafc-collect")),
	DEAL_SERVER_0316("0316",ResManager.loadKDString("实例化异常","ErrorType_18", "eafc-collect")),
	DEAL_SERVER_0317("0317",ResManager.loadKDString("数组大小为负值异常","ErrorType_19", "eafc-collect")),
	DEAL_SERVER_0318("0318",ResManager.loadKDString("运行时异常","ErrorType_1", "eafc-collect")),
	DEAL_SERVER_0319("0319",ResManager.loadKDString("字符串索引越界异常","ErrorType_20", "eafc-collect")),
	DEAL_SERVER_0320("0320",ResManager.loadKDString("类型不存在异常","ErrorType_21", "eafc-collect")),
	DEAL_SERVER_0321("0321",ResManager.loadKDString("空指针异常类","ErrorType_22", "eafc-collect")),
	DEAL_SERVER_0322("0322",ResManager.loadKDString("网络异常","ErrorType_23", "eafc-collect")),
	COMPANY_SERVER_IS_ERROR("8888", ResManager.loadKDString("纳税主体服务内部异常", "ErrorType_24", "eafc-collect")),
	DEAL_USERKEY_IS_ERR("10444", ResManager.loadKDString(" USERKEY IS ERR(获取授权失败)", "ErrorType_25", "eafc-collect")),
	DEAL_SERVICE_IS_FAIL("10100", ResManager.loadKDString("服务错误,请联系管理员", "ErrorType_26", "eafc-collect")),
	DEAL_SERVICE_INTERFACE_FAIL("10101", ResManager.loadKDString("调用服务错误,请联系管理员", "ErrorType_27", "eafc-collect")),
	DEAL_PARAM_FAIL("10102", ResManager.loadKDString("传入参数错误", "ErrorType_28", "eafc-collect")),
	DEAL_PARAM_VALID_FAIL("10103", ResManager.loadKDString("参数校验不通过", "ErrorType_29", "eafc-collect")),
	DEAL_PARAM_IS_NULL("10110", ResManager.loadKDString("操作失败，请在归档来源系统检查传入参数并重新执行！", "ErrorType_30", "eafc-collect")),
	DEAL_BOOKID_IS_NULL("10111", ResManager.loadKDString("该用户未匹配到当前账簿", "ErrorType_31", "eafc-collect")),
	DEAL_ARCHIVE_IS_NULL("10112", ResManager.loadKDString("归档中心id不能为空", "ErrorType_32", "eafc-collect")),
	DEAL_VOUCHERID_IS_NULL("10113", ResManager.loadKDString("凭证id不能为空", "ErrorType_33", "eafc-collect")),
	DEAL_BOOK_PERMISSION_FAIL("10114", ResManager.loadKDString("账簿权限校验失败", "ErrorType_34", "eafc-collect")),
	DEAL_DELETE_ARCHIVING_VALID_FAIL("10104", ResManager.loadKDString("反归档失败，【电子档案系统】存在不可反归档状态的数据", "ErrorType_35", "eafc-collect")),
	DEAL_DELETE_ARCHIVED_VALID_FAIL("10105", ResManager.loadKDString("反归档失败，数据已正式归档，不可执行该操作，请先到【电子档案系统】中执行反归档处理！", "ErrorType_36", "eafc-collect")),
	/**
	 * The stored description keeps the %s literally, so the code that uses it must fill it in, for
	 * example String.format(DEAL_DELETE_FAIL.getDescription(), reason). Showing the text as it is
	 * displays a raw %s.
	 */
	DEAL_DELETE_FAIL("10106", ResManager.loadKDString("反归档失败，请到【电子档案系统】中检查失败原因，并在归档来源系统重新执行！:%s", "ErrorType_37", "eafc-collect")),
	DEAL_ARCHIVE_FAIL("10107", ResManager.loadKDString("归档失败，请到【电子档案系统】中检查失败原因，并在归档来源系统重新执行！:%s","ErrorType_38", "eafc-collect")),
	/**
	 * Like the two constants above, this message ends in a %s slot, here for the organization that
	 * failed validation.
	 */
	DEAL_ORG_VALID_FAIL("10108", ResManager.loadKDString("操作失败，归档组织不存在或被禁用，请先到【电子档案系统】中增加归档组织或启用归档组织:%s", "ErrorType_39", "eafc-collect")),
	DEAL_INVOICE_CODE_OR_NO_IS_NULL("10119", ResManager.loadKDString("发票代码或者发票号码为空", "ErrorType_40", "eafc-collect")),
	DEAL_INVOICE_TRAIN_PRINTING_SEQUENCE_NO_IS_NULL("10115", ResManager.loadKDString("火车票印刷序号为空", "ErrorType_41", "eafc-collect")),
	DEAL_INVOICE_AIR_PRINT_NUM_IS_NULL("10116", ResManager.loadKDString("飞机票印刷序列号为空", "ErrorType_42", "eafc-collect")),
	DEAL_INVOICE_TAX_PAID_PROOF_NO_IS_NULL("10117", ResManager.loadKDString("完税证明号码（发票号码）为空", "ErrorType_43", "eafc-collect")),
	DEAL_UPDATE_BILL_ERROR("10118", ResManager.loadKDString("更新台帐错误", "ErrorType_44", "eafc-collect")),
	UPLOAD_FILE_IS_FAIL("10120", ResManager.loadKDString("上传归档文件出错", "ErrorType_45", "eafc-collect")),
	PAGER_PARAM_ERROR("10121", ResManager.loadKDString("分页参数错误", "ErrorType_46", "eafc-collect")),
	/**
	 * The limit of 50 rows appears only in the message text; this enum does not enforce it.
	 */
	DEAL_PAGE_SIZE_ERROR("10122", ResManager.loadKDString("单页显示不能超过50条", "ErrorType_47", "eafc-collect")),
	DEAL_KEY_PARAM_IS_NULL("10123", ResManager.loadKDString("传入关键参数不能为空", "ErrorType_48", "eafc-collect")),
	QUERY_ARCHIVE_IS_NULL("10124", ResManager.loadKDString("查无此归档中心", "ErrorType_49", "eafc-collect")),
	CHECK_ARCHIVE_IS_FAIL("10125", ResManager.loadKDString("归档数据签名校验失败", "ErrorType_50", "eafc-collect")),
	DEAL_ARCHIVE_HAS_BOOK("10126", ResManager.loadKDString("归档中心已关联账簿，删除失败", "ErrorType_51", "eafc-collect")),
	DEAL_TENANT_IS_NULL("10127", ResManager.loadKDString("输入归档中心未获取租户授权,或token不正确", "ErrorType_52", "eafc-collect")),
	DEAL_REPOSITORY_PERMISSION_FAIL("10128", ResManager.loadKDString("电子档案归档校验失败", "ErrorType_53", "eafc-collect")),
	DEAL_TENANT_QUERY_FAIL("10129", ResManager.loadKDString("租户信息查询失败", "ErrorType_54", "eafc-collect")),
	DEAL_REPOSITORY_REPEATED_FAIL("10130", ResManager.loadKDString("电子归档重复录入", "ErrorType_55", "eafc-collect")),
	DEAL_REPOSITORY_UPLOAD_FAIL("10131", ResManager.loadKDString("电子归档扫描上传失败", "ErrorType_56", "eafc-collect")),
	DEAL_REPOSITORY_OCR_FAIL("10132", ResManager.loadKDString("电子归档ocr识别异常", "ErrorType_57", "eafc-collect")),
	DEAL_REPOSITORY_BOX_FAIL("10133", ResManager.loadKDString("该档案盒已存在", "ErrorType_58", "eafc-collect")),
	DEAL_REPOSITORY_BOX_TYPE_FAIL("10134", ResManager.loadKDString("该档案盒已存在其他类型中", "ErrorType_59", "eafc-collect")),
	/**
	 * These three constants reuse 10131 to 10133 from the DEAL_REPOSITORY constants just above. A
	 * code in that range therefore maps to two constants, and any lookup by code has to choose one
	 * of them.
	 */
	ARCHIVE_FILE_UPLOAD("10131", ResManager.loadKDString("不支持的文件上传格式", "ErrorType_60", "eafc-collect")),
	ARCHIVE_MULTIPART_FILE_UPLOAD("10132", ResManager.loadKDString("分片上传请求id已失效,或未进行上传，请重新获取分片上传请求id", "ErrorType_61", "eafc-collect")),
	ARCHIVE_MULTIPART_FILE_UPLOAD_CHUNK("10133", ResManager.loadKDString("分片数据不完整，请重新上传", "ErrorType_62", "eafc-collect")),
	ARCHIVE_MULTIPART_FILE_UPLOAD_COMPLETE("0000", ResManager.loadKDString("该文件已经上传完成", "ErrorType_63", "eafc-collect")),
	ARCHIVE_START_END("10140", ResManager.loadKDString("该批次数据已经在处理，请勿重复请求处理解析", "ErrorType_64", "eafc-collect")),
	ARCHIVE_EXPORT_SENDBILL_NULL("10141", ResManager.loadKDString("没有可导出的数据", "ErrorType_65", "eafc-collect")),
	ARCHIVE_HYSTRIX_ERROR("10999", ResManager.loadKDString("请求过于频繁，请稍后再试", "ErrorType_66", "eafc-collect")),
	ARCHIVE_EXPORT_ZIP_FILE("10998", ResManager.loadKDString("导出文件条数超出限制或者为空", "ErrorType_67", "eafc-collect")),
	INTEGRATE_PRINT_TEMPLATE_NOT_EXIST("10200",ResManager.loadKDString("套打模板不存在", "ErrorType_68", "eafc-collect")),
	ERROR_PARENT_EMPTY("10201",ResManager.loadKDString("异构系统组织父节点为空", "ErrorType_69", "eafc-collect")),
	ERROR_PROJECT_NOT_EXECUTE("10202",ResManager.loadKDString("异构系统方案状态为禁用状态", "ErrorType_70", "eafc-collect")),
	/**
	 * ERROR_NO_MAPPING loads the same key, ErrorType_70, as ERROR_PROJECT_NOT_EXECUTE. Both
	 * therefore display identical text, and only the codes 10202 and 10203 tell them apart.
	 */
	ERROR_NO_MAPPING("10203",ResManager.loadKDString("异构系统方案状态为禁用状态", "ErrorType_70", "eafc-collect")),
	ERROR_PROJECT_NOT_CONTENT("10204",ResManager.loadKDString("异构系统方案无归档内容", "ErrorType_71", "eafc-collect")),
	ERROR_PROJECT_FCODE_EXIST("10205",ResManager.loadKDString("方案编码不能重复", "ErrorType_72", "eafc-collect")),
	ERROR_PROJECT_NOT_EXIST("10206",ResManager.loadKDString("方案不存在", "ErrorType_73", "eafc-collect")),
	ERROR_ORG_IN_PROJECT("10207",ResManager.loadKDString("组织[%s]在方案中，不允许删除", "ErrorType_74", "eafc-collect")),
	ERROR_PROJECT_EXECUTED("10208",ResManager.loadKDString("方案在执行中或已执行", "ErrorType_75", "eafc-collect")),
	ERROR_ORG_UPDATE_NOT_CHILD("10209",ResManager.loadKDString("所属组织不能是自己的子组织", "ErrorType_76", "eafc-collect")),
	ERROR_ORG_UPDATE_NOT_SELF("10210",ResManager.loadKDString("所属组织不能是自己", "ErrorType_77", "eafc-collect")),
	ERROR_CALL_INTERFACESOURCE("10211",ResManager.loadKDString("请求接口方式错误", "ErrorType_78", "eafc-collect")),
	ERROR_CUSTOM_BILL_DESIGN_DELETE("10212",ResManager.loadKDString("单据[%s]已归档过，不允许修改或删除", "ErrorType_79", "eafc-collect")),
	ERROR_CUSTOM_BILL_DESIGN_USER_NOT_AUTH("10213",ResManager.loadKDString("用户无权限操作该自定义单据", "ErrorType_80", "eafc-collect")),
	ERROR_ARCHIVE_ROOM_UPDATE_FAIL("10215",ResManager.loadKDString("修改容量相关的参数有误", "ErrorType_81", "eafc-collect")),
	EXPORT_RESULT("0000",ResManager.loadKDString("数据正在导出中，请到下载列表查看导出情况", "ErrorType_82", "eafc-collect")),
	EXPORT_LAYER_CHECK("10216",ResManager.loadKDString("选择的档案层不存在或者容量不足，请更换档案层重试！", "ErrorType_83", "eafc-collect")),
	/**
	 * Declaration order, not code order, fixes ordinal() and the order of values(). That is why
	 * 10214 comes after 10216 in any iteration over the constants.
	 */
	ERROR_MANUAL_ARCHIVE_SAVE_REPEAT("10214",ResManager.loadKDString("该%s数据已经存在，不能重复录入", "ErrorType_84", "eafc-collect")),
	ERROR_MANUAL_ARCHIVE_NOT_EXIST_MAIN_FILE("10217",ResManager.loadKDString("%s没有主文件或数据不完整，不允许移交", "ErrorType_85", "eafc-collect")),
	/**
	 * Shares code 10217 with the constant just above, so the code alone cannot tell a missing main
	 * file from a record that has not been delivered.
	 */
	ERROR_MANUAL_NOT_DELIVER("10217",ResManager.loadKDString("%s还没有移交，不允许反移交", "ErrorType_86", "eafc-collect")),
	ERROR_ARCHIVE_SYSTEM_UPGRADE("10218",ResManager.loadKDString("系统正在升级，在此期间的归档记录会有延迟，待升级成功后可以正常查看。", "ErrorType_87", "eafc-collect")),
	ERROR_MATCH_SYNONYM_SAVE_REPEAT("10219",ResManager.loadKDString("该标准词已经存在，不能重复录入", "ErrorType_88", "eafc-collect")),
	ERROR_MANUAL_NOT_MATCH_VOUCHER("10220",ResManager.loadKDString("%s没有匹配凭证或数据不完整，不允许移交", "ErrorType_89", "eafc-collect")),
	ERROR_SEAL_ARCHIVE("10221",ResManager.loadKDString("已封档数据不允许操作", "ErrorType_90", "eafc-collect")),
	ERROR_SEAL_ARCHIVE_BATCH("10222",ResManager.loadKDString("存在数据对应的期属已封档,已封档数据不允许操作", "ErrorType_91", "eafc-collect")),
	ERROR_ARCHIVING("10223",ResManager.loadKDString("数据正在归档中,请稍后再试!", "ErrorType_92", "eafc-collect")),


	/**
	 * The trigger series uses four-digit codes, 2001 to 2007, and resource keys named
	 * TriggerError_ followed by the same code, unlike the ErrorType_n keys above.
	 */
	TRIGGER_PARAM_INVALID("2001", ResManager.loadKDString("参数校验失败", "TriggerError_2001", "eafc-collect")),
	TRIGGER_SYSTEM_NOT_FOUND("2002", ResManager.loadKDString("集成系统不存在或已禁用", "TriggerError_2002", "eafc-collect")),
	TRIGGER_CONTENT_NOT_FOUND("2003", ResManager.loadKDString("集成内容不存在或已禁用", "TriggerError_2003", "eafc-collect")),
	TRIGGER_ARC_ORG_NOT_FOUND("2004", ResManager.loadKDString("归档组织不存在", "TriggerError_2004", "eafc-collect")),
	TRIGGER_TOKEN_INVALID("2005", ResManager.loadKDString("令牌无效或已过期", "TriggerError_2005", "eafc-collect")),
	TRIGGER_CONTENTS_EMPTY("2006", ResManager.loadKDString("内容分录列表不能为空", "TriggerError_2006", "eafc-collect")),
	TRIGGER_LOG_NOT_FOUND("2007", ResManager.loadKDString("执行记录不存在", "TriggerError_2007", "eafc-collect")),
	/**
	 * The semicolon ends the constant list. Java accepts the trailing comma before it, so a
	 * constant can be added above this line without editing the previous one.
	 */
	;

	/**
	 * These fields are public and not final, so any code can reassign them directly and bypass the
	 * setters. Each constant is a single shared instance, so such a change is seen by every later
	 * reader.
	 */
	public String errcode;
	public String description;
	public String getErrcode() {
		return errcode;
	}
	/**
	 * Changing the code here alters the constant for the whole application. For example, after
	 * setErrcode("9999") on SUCCESS, every later SUCCESS.getErrcode() returns 9999.
	 */
	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * Replaces the text loaded at initialization for every user of this constant. The new text is
	 * stored as given and gets no lookup through ResManager.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Runs once per constant, during enum initialization. The description parameter receives the
	 * string that loadKDString has already returned, so the getters never load the text again;
	 * they only return the stored field.
	 */
	private ErrorType(String errcode, String description) {
		this.errcode=errcode;
		this.description=description;
	}

}
