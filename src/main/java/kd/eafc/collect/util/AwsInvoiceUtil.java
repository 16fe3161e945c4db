/*
 * Reads four groups of connection settings from ConfigHelper (invoice, issuing, image and
 * bank-receipt recognition), gets and caches an access token for each, and uses them to query
 * invoice and expense data, list and download scan-bill files into the attachment file service,
 * and post receipt files for document analysis. Each token getter returns the token cached under
 * its own key when there is one. Otherwise it reads its config group, posts a signed request to a
 * login path and caches a non-empty answer for CACHE_TIME_OUT. Each query method calls a token
 * getter first and then calls the config reader again. That second read supplies the base URL and
 * sets HttpClientUtil's per-thread proxy before the request, because a token getter skips the
 * config read when its cache hits. The invoice and expense queries AES-encrypt their JSON
 * parameters and record request details in the caller's InvoiceLogDto, with the token masked.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.common.constant.syset.EafcInvsmAwsConstant;
import kd.eafc.common.constant.syset.FpyRecognitionConfigConstant;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.AES128;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.MD5;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * 获取AWS云票的工具类
 *
 */
public class AwsInvoiceUtil {
	/**
	 * All members are static. Apart from the logger and the file service, the only state the
	 * methods touch is HttpClientUtil's per-thread proxy, which every config reader overwrites for
	 * the calling thread.
	 */
	private static Log logger = LogFactory.getLog(AwsInvoiceUtil.class);
	/**
	 * These paths are appended to the base "url" from a config group. The two token paths receive
	 * signed login bodies; the data paths get "?access_token=" plus the token in the query string.
	 */
	public static final String QUERY_INVOICE_URL = "/m6/bill/invoice/serialnos/query";
	public static final String GET_INVOICE_URL = "/m7/bill/invoice/group/query";
	public static final String TOKEN_URL = "/base/oauth/token";
	public static final String YX_TOKEN_URL = "/archivebase/scan/login/token";
	/**
	 * Every service keeps its token under its own cache key, so tokens issued for different client
	 * credentials never replace one another.
	 */
	public static final String TOKEN_CACHE = "aws_access_token";
	public static final String AWS_ISS_TOKEN_CACHE = "aws_iss_access_token";
	public static final String YX_TOKEN_CACHE = "aws_yx_access_token";
	// token缓存时间
	private static int CACHE_TIME_OUT = 10 * 60; // 10min
	public static final String YX_GET_INFO_URL = "/imgsys/bill/outside/scanbill/getInfo";
	public static final String YX_GET_FILE_URL = "/imgsys/bill/outside/scanbill/getFile";
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	/**
	 * Used by getScanFile's download loop, where it is the total number of attempts (three GETs at
	 * most), not the number of extra tries after the first.
	 */
	private static final int MAX_RETRIES = 3;

	/* 文档识别 */
	public static final String DOCUMENT_ANALYZE_URL = "/ai/knowledge/nlpService/document/analyze";
	public static final String REC_TOKEN_CACHE = "aws_rec_access_token";
	/**
	 * Expense lookup path used by getInvoiceByBillId, sent with the main invoice group's token and
	 * encryption key.
	 */
	public static final String THIRED_PARTY_API_PATH = "/m6/bill/expense/message/query/expenseId/thirdparty";

	/**
	 * 获取AWS系统访问令牌
	 * 
	 * @return String AWS系统访问令牌
	 */
	public static String getAwsToken() {
		// 尝试从缓存中获取令牌
		String token = CacheHelper.get(CacheDbEnum.EAFC, TOKEN_CACHE);
		// 如果缓存中存在令牌，则直接返回
		if (StringUtils.isNotEmpty(token)) {
			// A cache hit returns without reading config, so this path leaves the thread's proxy
			// untouched; callers therefore read the config again before sending their own request.
			return token;
		}

		// 获取AWS发票认证配置信息
		JSONObject configJson = getAwsInvoiceConfigInfo();
		// 如果配置信息为空，则返回空字符串
		if (configJson == null) {
			return "";
		}

		// 获取AWS系统访问令牌公用方法
		String access_token = getTokenCommon(configJson);
		// 如果成功获取到令牌，则将其缓存
		if (StringUtils.isNotEmpty(access_token)) {
			// Only a non-empty token is cached, so a failed login is attempted again on the next
			// call instead of being served from the cache.
			CacheHelper.put(CacheDbEnum.EAFC, TOKEN_CACHE, access_token, CACHE_TIME_OUT);
		}
		return access_token;
	}

	/**
	 * Same cache-then-login flow as getAwsToken, but with the issuing credentials from
	 * getIssAwsInvoiceConfigInfo and its own cache key, so the two tokens are kept apart.
	 */
	public static String getIssAwsToken() {
		// 尝试从缓存中获取令牌
		String token = CacheHelper.get(CacheDbEnum.EAFC, AWS_ISS_TOKEN_CACHE);
		// 如果缓存中存在令牌，则直接返回
		if (StringUtils.isNotEmpty(token)) {
			return token;
		}

		// 获取AWS发票认证配置信息
		JSONObject configJson = getIssAwsInvoiceConfigInfo();
		// 如果配置信息为空，则返回空字符串
		if (configJson == null) {
			return "";
		}

		// 获取AWS系统访问令牌公用方法
		String access_token = getTokenCommon(configJson);
		// 如果成功获取到令牌，则将其缓存
		if (StringUtils.isNotEmpty(access_token)) {
			CacheHelper.put(CacheDbEnum.EAFC, AWS_ISS_TOKEN_CACHE, access_token, CACHE_TIME_OUT);
		}
		return access_token;
	}

	/**
	 * 获取AWS token的公用方法
	 * 
	 * @param configJson 配置信息
	 * @return String token
	 */
	public static String getTokenCommon(JSONObject configJson) {
		// Expects the keys produced by the config readers. The sign is md5crypt of clientId,
		// clientSecret and the millisecond timestamp joined with no separator; for example
		// clientId "c1", secret "s1" and times 123 give md5crypt("c1s1123"). The same timestamp is
		// sent in the body next to the sign.
		String clientId = configJson.getString("clientId");
		String clientSecret = configJson.getString("clientSecret");
		String url = configJson.getString("url");
		// 当前时间戳
		long times = System.currentTimeMillis();
		// 组装参数
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("client_id", clientId);
		jsonObject.put("sign", MD5.md5crypt(clientId + clientSecret + times));
		jsonObject.put("timestamp", times);
		// 请求URL
		String requestUrl = url + TOKEN_URL;
		// 发送POST请求获取令牌
		String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());
		// 如果结果为空，则返回空字符串
		if (StringUtils.isEmpty(result)) {
			// A non-empty response with no access_token field makes getString return null rather
			// than "", and callers test with isNotEmpty, so null is neither cached nor used.
			return "";
		}
		// 解析结果并获取令牌
		return JSONObject.parseObject(result).getString("access_token");
	}

	/**
	 * 根据流水号获取一票数据
	 * 
	 * @param serialNos
	 * @return
	 */
	public static JSONArray getInvoiceBySerialNos(String serialNos, String invoiceCode, String invoiceNo,
			InvoiceLogDto logDto) {
		// 获取access_token，用于与AWS服务进行认证
		String token = getAwsToken();
		// 如果token为空，则记录错误日志并返回空
		if (StringUtils.isEmpty(token)) {
			// The method has three kinds of result: null when the token or config is unavailable
			// or the response is empty, the non-empty "data" array on success, and an empty
			// JSONArray when data is missing or empty or any exception is caught.
			logger.error("\u83b7\u53d6aws token\u5931\u8d25");
			return null;
		}

		// 获取AWS发票认证配置信息
		JSONObject configJson = getAwsInvoiceConfigInfo();
		// The config is read again even after a cached token, because this read sets the thread's
		// proxy used by the POST below.
		if (configJson == null) {
			return null;
		}

		// 从配置信息中获取AWS服务的URL
		String url = configJson.getString("url");
		try {
			// 请求参数
			JSONObject paramJson = new JSONObject();
			paramJson.put("serialNos", serialNos);
			paramJson.put("invoiceCode", invoiceCode);
			paramJson.put("invoiceNo", invoiceNo);

			// The plain parameters are logged before encryption; only the request body sent over
			// HTTP is encrypted, with the eafc_encryptkey value.
			logDto.setRequestParams(paramJson.toJSONString());

			// 加密请求参数
			String encryptStr = AES128.encrypt(paramJson.toJSONString(), ConfigHelper.getValue("eafc_encryptkey"));

			// 构建完整的请求URL
			String requestUrl = url + QUERY_INVOICE_URL + "?access_token=" + token;

			// The real request carries the full token, while the log DTO gets only the maskToken
			// form of the same URL.
			logDto.setRequestUrl(url + QUERY_INVOICE_URL + "?access_token=" + maskToken(token));
			Map<String, String> headerMap = new HashMap<>(4);
			// The encType value "2" goes with the AES-encrypted body in every encrypted query
			// here.
			headerMap.put("encType", "2");

			// 发送POST请求获取发票数据
			String result = HttpClientUtil.doPostException(requestUrl, encryptStr, headerMap,
					StandardCharsets.UTF_8.name());

			// The raw response is stored before any check, so the log also holds empty or failing
			// responses.
			logDto.setResult(result);

			// 检查请求结果是否为空，如果为空则记录日志并返回空
			if (StringUtils.isEmpty(result)) {
				logger.error("\u83b7\u53d6aws\u6536\u7968\u6570\u636e\u5931\u8d25");
				return null;
			}

			// 解析结果并提取数据部分
			JSONArray data = JSONObject.parseObject(result).getJSONArray("data");

			// 检查数据是否为空，如果不为空则返回数据
			if (null != data && !data.isEmpty()) {
				// Falling through to the empty JSONArray lets callers tell "setup failed" (null)
				// apart from "no rows or error" (empty array).
				return data;
			}

		} catch (Exception e) {
			// 记录异常日志
			logger.error("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5f02\u5e38", e);
		}
		// 返回空的JSON数组，表示未找到数据或发生异常
		return new JSONArray();
	}

	/**
	 * 获取AWS发票认证配置信息
	 * 
	 * @return 返回包含认证配置信息的JSONObject
	 */
	public static JSONObject getAwsInvoiceConfigInfo() {
		// 从配置中获取AWS状态，判断是否已配置或启用
		String status = ConfigHelper.getValue("eafc_aws_status");
		// 如果AWS状态为空或已停用，则记录错误日志并返回null
		if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
			// Any status other than empty or the STOP value counts as enabled; the same test
			// appears in isAwsInputSys.
			logger.error("\u672a\u914d\u7f6e\u6216\u542f\u7528aws\u53d1\u7968\u6388\u6743\u914d\u7f6e");
			return null;
		}

		// 构建包含认证信息的JSONObject
		JSONObject json = new JSONObject();
		// trimToEmpty turns a missing setting into "", so a missing base URL leaves request URLs
		// as the bare path.
		json.put("clientId", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_clientid")));
		json.put("clientSecret", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_clientsecret")));
		json.put("encryptKey", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_encryptkey")));
		json.put("url", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_aws_url")));
		// 代理 ip:port
		String proxy = ConfigHelper.getValue("eafc_proxy");
		// 如果代理不为空，则设置代理服务器的IP和端口
		if (StringUtils.isNotEmpty(proxy)) {
			logger.info("getAwsInvoiceConfigInfo proxy={}", proxy);
			int lastIndex = proxy.lastIndexOf(':');
			// 如果代理字符串中包含冒号，则分割IP和端口
			if (lastIndex != -1) {
				String hostname = proxy.substring(0, lastIndex);
				String port = proxy.substring(lastIndex + 1);
				// These are HttpClientUtil's per-thread proxy values, so reading any config in this
				// class changes the proxy for every later request this thread makes through it,
				// including requests to other services. Only the last colon splits host from port,
				// so a host part that itself holds colons keeps them all. The port must be decimal
				// digits, or Integer.valueOf throws NumberFormatException out of this method.
				HttpClientUtil.httpProxyIp.set(hostname);
				HttpClientUtil.httpProxyPort.set(Integer.valueOf(port));
			}
		} else {
			// 如果代理为空，则将代理服务器的IP设为null
			HttpClientUtil.httpProxyIp.set(null);
		}
		// 返回包含认证信息的JSONObject
		return json;
	}

	/**
	 * Gated by the same eafc_aws_status switch as the main invoice config, but it reads the
	 * eafc_iss_* credentials, URL and proxy, following the same proxy rules.
	 */
	public static JSONObject getIssAwsInvoiceConfigInfo() {
		// 从配置中获取AWS状态，判断是否已配置或启用
		String status = ConfigHelper.getValue("eafc_aws_status");
		// 如果AWS状态为空或已停用，则记录错误日志并返回null
		if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
			logger.error("\u672a\u914d\u7f6e\u6216\u542f\u7528aws\u53d1\u7968\u6388\u6743\u914d\u7f6e");
			return null;
		}

		// 构建包含认证信息的JSONObject
		JSONObject json = new JSONObject();
		json.put("clientId", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_iss_clientid")));
		json.put("clientSecret", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_iss_clientsecret")));
		json.put("encryptKey", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_iss_encryptkey")));
		json.put("url", StringUtils.trimToEmpty(ConfigHelper.getValue("eafc_aws_iss_url")));
		// 代理 ip:port
		String proxy = ConfigHelper.getValue("eafc_iss_proxy");
		// 如果代理不为空，则设置代理服务器的IP和端口
		if (StringUtils.isNotEmpty(proxy)) {
			logger.info("getIssAwsInvoiceConfigInfo proxy={}", proxy);
			int lastIndex = proxy.lastIndexOf(':');
			// 如果代理字符串中包含冒号，则分割IP和端口
			if (lastIndex != -1) {
				String hostname = proxy.substring(0, lastIndex);
				String port = proxy.substring(lastIndex + 1);
				HttpClientUtil.httpProxyIp.set(hostname);
				HttpClientUtil.httpProxyPort.set(Integer.valueOf(port));
			}
		} else {
			// 如果代理为空，则将代理服务器的IP设为null
			HttpClientUtil.httpProxyIp.set(null);
		}
		// 返回包含认证信息的JSONObject
		return json;
	}

	/**
	 * 获取AWS影像系统配置信息
	 *
	 * @return JSONObject 包含影像系统配置信息的JSON对象，如果配置为空或未启用，则返回空
	 */
	public static JSONObject getAwsYXConfigInfo() {
		// 从配置中获取AWS影像系统状态
		String status = ConfigHelper.getValue("eafc_image_status");
		// 检查配置是否为空或已停用，如果是则记录错误日志并返回null
		if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
			logger.error("\u672a\u914d\u7f6e\u6216\u542f\u7528aws\u53d1\u7968\u6388\u6743\u914d\u7f6e");
			return null;
		}

		JSONObject json = new JSONObject();
		// 填充配置信息到JSON对象，包括客户ID、客户端密钥、加密密钥和URL
		json.put("clientId", ConfigHelper.getValue("eafc_image_clientid"));
		json.put("clientSecret", ConfigHelper.getValue("eafc_image_clientsecret"));
		json.put("encryptKey", ConfigHelper.getValue("eafc_image_encryptkey"));
		json.put("url", ConfigHelper.getValue("eafc_image_url"));

		// 从配置中获取代理信息，并设置代理IP和端口
		String proxy = ConfigHelper.getValue("eafc_image_proxy");
		if (StringUtils.isNotEmpty(proxy)) {
			logger.info("getAwsYXConfigInfo proxy={}", proxy);
			int lastIndex = proxy.lastIndexOf(':');
			if (lastIndex != -1) {
				String hostname = proxy.substring(0, lastIndex);
				String port = proxy.substring(lastIndex + 1);
				HttpClientUtil.httpProxyIp.set(hostname);
				HttpClientUtil.httpProxyPort.set(Integer.valueOf(port));
			}
		} else {
			HttpClientUtil.httpProxyIp.set(null);
		}

		return json;
	}

	/**
	 * 判断AWS输入系统的配置状态
	 *
	 * @return boolean AWS系统是否可用
	 */
	public static boolean isAwsInputSys() {
		// 从配置中获取AWS发票授权状态
		String status = ConfigHelper.getValue("eafc_aws_status");
		// The same enabled test as getAwsInvoiceConfigInfo, but it neither builds the config nor
		// touches the thread's proxy.
		logger.info("isAwsInputSys aws_status :{}", status);
		// 如果状态不为空且不等于停止状态，则AWS系统可用
		if (!StringUtils.isEmpty(status) && !status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
			return true;
		}
		// 如果状态为空或等于停止状态，则AWS系统不可用
		return false;
	}

	/**
	 * 判断AWS影像系统是否存在
	 *
	 * @return boolean AWS影像系统的存在状态，true表示存在，false表示不存在
	 */
	public static boolean isAwsYXSys() {
		// 从配置文件中获取AWS影像状态
		String status = ConfigHelper.getValue("eafc_image_status");
		// The image-system counterpart of isAwsInputSys; it reads eafc_image_status and has no
		// side effects beyond logging.
		logger.info("isAwsYXSys aws_status :{}", status);
		// 如果配置状态不为空且不等于停止状态，则认为AWS影像系统存在
		if (!StringUtils.isEmpty(status) && !status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
			return true;
		}

		return false;
	}

	/**
	 * 获取用于访问AWS影像服务的令牌
	 *
	 * @return 返回AWS影像服务的访问令牌，如果无法获取则返回空字符串
	 */
	public static String getAwsYXToken() {
		// 尝试从缓存中获取令牌
		String token = CacheHelper.get(CacheDbEnum.EAFC, YX_TOKEN_CACHE);
		// 如果缓存中存在令牌，则直接返回
		if (StringUtils.isNotEmpty(token)) {
			return token;
		}

		// 获取AWS影像系统的配置信息
		JSONObject configJson = getAwsYXConfigInfo();
		// 如果配置信息为空，则无法获取令牌，返回空字符串
		if (configJson == null) {
			return "";
		}

		// 从配置信息中解析出客户ID、客户密钥和URL
		String clientId = configJson.getString("clientId");
		String clientSecret = configJson.getString("clientSecret");
		String url = configJson.getString("url");
		// 获取当前时间戳
		long times = System.currentTimeMillis();
		// 构建请求参数
		JSONObject jsonObject = new JSONObject();
		// The image login body differs from getTokenCommon: it uses the key clientId instead of
		// client_id and adds fsource, fuserName and fphoneNumber, but it builds the sign the same
		// way.
		jsonObject.put("clientId", clientId);
		jsonObject.put("sign", MD5.md5crypt(clientId + clientSecret + times));
		jsonObject.put("timestamp", times);
		jsonObject.put("fsource", 1);
		jsonObject.put("fuserName", "admin");
		jsonObject.put("fphoneNumber", "admin");
		// 构建完整的请求URL
		String requestUrl = url + YX_TOKEN_URL;
		// 发送POST请求获取令牌
		String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());
		// 如果响应结果为空，则返回空字符串
		if (StringUtils.isEmpty(result)) {
			return "";
		}

		// 解析响应结果
		JSONObject tokenResultJson = JSONObject.parseObject(result);
		// 检查错误代码，确保请求成功
		if (!"0000".equals(tokenResultJson.getString("errcode"))) {
			// A response is accepted only when errcode equals "0000"; any other code, or none,
			// yields "" and nothing is cached.
			return "";
		}

		// 从响应结果中提取访问令牌
		String access_token = tokenResultJson.getJSONObject("data").getString("accessToken");
		// 如果令牌不为空，则将其缓存
		if (StringUtils.isNotEmpty(access_token)) {
			// Here the token is read from data.accessToken instead of the top-level access_token
			// field that getTokenCommon uses.
			CacheHelper.put(CacheDbEnum.EAFC, YX_TOKEN_CACHE, access_token, CACHE_TIME_OUT);
		}

		return access_token;
	}

	/**
	 * 根据影像单据编号获取影像数据
	 *
	 * @param scanBillNo 影像单据编号
	 * @return List<ScanBillInfo> 影像文件信息列表，如果获取失败则返回null
	 */
	public static List<ScanBillInfo> getScanBillInfo(String scanBillNo) {
		// 初始化请求开始时间
		Long startTime = System.currentTimeMillis();

		// 获取访问AWS影像系统的token
		String token = getAwsYXToken();
		// Returns null on every failure path before the response is parsed, including a missing
		// token, disabled image config or empty response.
		if (StringUtils.isEmpty(token)) {
			logger.error("getScanBillInfo \u83b7\u53d6\u5f71\u50cf\u7cfb\u7edftoken\u5931\u8d25");
			return null;
		}

		// 获取AWS影像系统的配置信息
		JSONObject configJson = getAwsYXConfigInfo();
		if (configJson == null) {
			return null;
		}

		// 构建请求URL
		String url = configJson.getString("url");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("fscanBillNo", scanBillNo);
		// The scan bill number goes in the JSON body, and the token goes in the query string.
		String requestUrl = url + YX_GET_INFO_URL + "?access_token=" + token;

		// 发送POST请求获取影像数据
		String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());

		// 处理响应结果
		if (StringUtils.isEmpty(result)) {
			logger.error("getScanInfo \u83b7\u53d6aws\u5f71\u50cf\u660e\u7ec6\u6570\u636e\u5f02\u5e38");
			return null;
		}

		JSONObject billInfoResultJson = JSONObject.parseObject(result);
		// Errcode "0000" is required before the data is read, and any other code returns null.
		if (!"0000".equals(billInfoResultJson.getString("errcode"))) {
			logger.error("getScanInfo \u83b7\u53d6aws\u5f71\u50cf\u660e\u7ec6\u6570\u636e\u5931\u8d25");
			return null;
		}

		// 提取并返回影像数据
		JSONArray scanOutsideFileVoList = billInfoResultJson.getJSONObject("data")
				.getJSONArray("scanOutsideFileVoList");
		// Each element of data.scanOutsideFileVoList is mapped onto ScanBillInfo by a JSON
		// round-trip, so field names must match ScanBillInfo's properties.
		return JSONArray.parseArray(scanOutsideFileVoList.toJSONString(), ScanBillInfo.class);
	}

	/**
	 * 根据影像ID获取对应文件
	 *
	 * @param fileId   文件ID (不能为空)
	 * @param fileName 文件名称 (不能为空)
	 * @param fileType 文件类型 (PDF("1"), JPG("2"), XLSX("4"), DOCX("5"), PPTX("6"))
	 * @return String 文件的远程服务名称，如果下载失败则返回null
	 */
	public static String getScanFile(String fileId, String fileName, Integer fileType, Integer scanType, String scanBillNo) {
		// 获取API访问令牌
		String token = getAwsYXToken();
		// The token is fetched before the arguments are checked, and a blank fileId or fileName
		// then returns null without any download.
		if (StringUtils.isEmpty(token)) {
			logger.error("getScanFile \u83b7\u53d6\u5f71\u50cf\u7cfb\u7edftoken\u5931\u8d25");
			return null;
		}
		logger.info("getScanFile fileId:{}, fileName:{}, fileType:{}", fileId, fileName, fileType);

		// 校验参数
		if (StringUtils.isBlank(fileId) || StringUtils.isBlank(fileName)) {
			return null;
		}

		// 获取处理后的文件名称
		fileName = addSuffixIfMissing(fileName, fileType);
		// Blank here means the name had no extension and fileType has no mapped suffix (for
		// example 3), so nothing is downloaded.
		if (StringUtils.isBlank(fileName)) {
			logger.error("getScanFile getFileName error");
			return null;
		}

		// 获取AWS影像系统的配置信息
		JSONObject configJson = getAwsYXConfigInfo();
		if (configJson == null) {
			return null;
		}

		// 构建下载URL
		String url = configJson.getString("url");
		// fileId is appended to the query string as given, so it is sent without any encoding by
		// this method.
		String downLoadUrl = url + YX_GET_FILE_URL + "?access_token=" + token + "&fileId=" + fileId;

		// 下载并上传文件，最多重试3次
		for (int i = 0; i < MAX_RETRIES; i++) {
			// Each attempt issues a new GET and try-with-resources closes the response. A 200
			// reads the whole body into memory and returns upload's result, including "" if upload
			// fails, without further tries. A non-200 status or an exception moves on to the next
			// attempt, and after MAX_RETRIES misses the method returns null.
			try (CloseableHttpResponse closeableHttpResponse = HttpClientUtil.doHttpsGetHttpEntity(downLoadUrl,"utf-8")){
				if (closeableHttpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = closeableHttpResponse.getEntity();
					InputStream inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
					return upload(inputStream, fileName, scanType, scanBillNo);
				} else {
					logger.info("getScanFile \u4e0b\u8f7d\u6587\u4ef6\u8bf7\u6c42\u8fd4\u56de\u5f02\u5e38\uff0c\u8fd4\u56de\u7801={}", closeableHttpResponse.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				logger.error("getScanFile \u6839\u636e\u5f71\u50cfID:{}\u83b7\u53d6\u5bf9\u5e94\u6587\u4ef6:{}\u5931\u8d25! exp:{}", fileId, fileName, e);
			}
		}

		return null;
	}

	/**
	 * 根据枚举值在文件名末尾添加对应的后缀
	 *
	 * @param fileName 原文件名
	 * @param fileType 枚举值，表示文件类型
	 * @return 返回添加后缀后的文件名
	 */
	public static String addSuffixIfMissing(String fileName, Integer fileType) {
		// 创建 Path 对象
		Path path = Paths.get(fileName);

		// 获取文件名和后缀部分
		String fileNameWithoutExtension = path.getFileName().toString();
		// The extension is the second dot-separated piece of the last path element. "scan.pdf"
		// keeps its name. "scan" with type 2 becomes "scan.jpg". "dir/scan" with type 1 becomes
		// "scan.pdf", because only the last element is kept when a suffix is added.
		String extension = path.getFileName().toString().contains(".") ?
				path.getFileName().toString().split("\\.")[1] :
				""; // 获取后缀

		// 如果后缀为空，根据类型添加对应的后缀
		if (extension.isEmpty()) {
			// Unboxing fileType means it must not be null when the name has no dot. Only 1, 2, 4,
			// 5 and 6 are mapped, and any other value returns "".
			switch (fileType) {
				case 1:
					extension = "pdf";
					break;
				case 2:
					extension = "jpg";
					break;
				case 4:
					extension = "xlsx";
					break;
				case 5:
					extension = "docx";
					break;
				case 6:
					extension = "pptx";
					break;
				default:
					return "";
			}

			// 拼接新的文件名
			return fileNameWithoutExtension + "." + extension;
		}

		return fileName;
	}

	/**
	 * 上传文件
	 *
	 * @param stream     文件的输入流，用于读取文件内容
	 * @param fileName   上传的文件名，作为存储在文件系统中的文件名
	 * @param scanBillNo 影像单据编号
	 * @return 返回上传后的文件在文件服务器上的访问地址
	 */
	public static String upload(InputStream stream, String fileName, Integer scanType, String scanBillNo) {
		try {
			// The store path is built as invoice dir for "SCAN", then scanBillNo, separator,
			// scanType, separator and fileName. For example, bill "B1", type 2 and "x.jpg" end in
			// "B1/2/x.jpg" on a "/" separator system.
			String storePath = EafcUtil.getInvoiceDir("SCAN") +
					scanBillNo + File.separator +
					scanType + File.separator +
					fileName;
			logger.info("AwsInvoiceUtil upload storePath={}", storePath);
			// An existing path is returned without reading the stream, so one bill, type and name
			// is stored once and later downloads of it are not written.
			if (fileService.exists(storePath)) {
				return storePath;
			}
			FileItem fileItem = new FileItem(fileName, storePath, stream);

			if (fileService.exists(storePath)) {
				// 如果存在先删除
				fileService.delete(storePath);
			}

			// 调用文件服务上传文件，并接收返回的远程路径
			return fileService.upload(fileItem);
		} catch (Exception e) {
			// Errors are logged and end in "" rather than null, which getScanFile passes straight
			// back to its caller.
			logger.error("AwsInvoiceUtil upload error, fileName={}", fileName, e);
		}
		return "";
	}

	/**
	 * 分析银行回单文件
	 *
	 * @param file 待分析的银行回单文件
	 * @return 分析结果的Json对象，如果获取token失败则返回null
	 */
	public static JSONObject analyzeBankReceipt(File file, String contentType) {
		// 获取Aws系统的访问token
		String token = getAwsRecToken();
		// 如果token为空，记录日志并返回null
		if (StringUtils.isEmpty(token)) {
			logger.error("\u83b7\u53d6aws token\u5931\u8d25");
			return null;
		}

		//获取fpy系统配置
		JSONObject configJson = getAwsBankRecConfig();
		if (configJson == null) {
			return null;
		}

		// 构建请求URL
		String reqUrl = configJson.getString("url") + DOCUMENT_ANALYZE_URL + "?access_token=" + token;
		// 设置请求参数
		FileBody fileBody = new FileBody(file, ContentType.create(contentType, "utf-8"));
		// The multipart body always holds three parts: the file with the caller's content type,
		// templateId "2" and language "chs".
		StringBody templateIdBody = new StringBody("2", ContentType.TEXT_PLAIN);
		StringBody languageBody = new StringBody("chs", ContentType.TEXT_PLAIN);
		Map<String, ContentBody> reqParam = new HashMap<>(4);
		reqParam.put("file", fileBody);
		reqParam.put("templateId", templateIdBody);
		reqParam.put("language", languageBody);
		// 设置请求头
		Map<String, String> header = new HashMap<>(4);
		header.put("client-platform", "common");

		// 发送分析请求
		String result = HttpClientUtil.postMultiPartFile(header, reqUrl, reqParam);
		// The service response is parsed as returned, with no errcode check; callers must inspect
		// the result themselves.
		return JSONObject.parseObject(result);
	}

	/**
	 * 获取AWS银行回单识别的配置信息
	 *
	 * @return JSONObject 包含AWS银行回单识别配置信息的JSON对象，如果配置不完整或未启用，则返回null
	 */
	public static JSONObject getAwsBankRecConfig() {
		// 从配置中获取AWS银行回单识别的状态和类型
		String status = ConfigHelper.getValue("fpy_status_bank");
		// Status must be "true" in any letter case (Boolean.parseBoolean), and type must equal
		// FpyTypeBank.VAR_2's value; otherwise the result is null.
		String type = ConfigHelper.getValue("fpy_type_bank");

		// 如果状态为空或未启用，或类型不是期望的类型，则记录错误日志并返回null
		if (StringUtils.isEmpty(status) || !Boolean.parseBoolean(status) || !type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_2.getValue())) {
			logger.error("\u672a\u914d\u7f6eaws\u94f6\u884c\u56de\u5355\u8bc6\u522b");
			return null;
		}

		// 设置用于调用AWS银行回单识别服务的认证和访问信息
		JSONObject json = new JSONObject();
		json.put("clientId", ConfigHelper.getValue("fpy_clientid_bank"));
		json.put("clientSecret", ConfigHelper.getValue("fpy_clientsecret_bank"));
		json.put("encryptKey", ConfigHelper.getValue("fpy_encryptkey_bank"));
		json.put("url", ConfigHelper.getValue("fpy_url_bank"));

		// 处理代理信息，如果存在则解析并设置到HttpClientUtil中
		String proxy = ConfigHelper.getValue("fpy_proxy_bank");
		if (StringUtils.isNotEmpty(proxy)) {
			logger.info("getAwsBankRecConfig proxy={}", proxy);
			int lastIndex = proxy.lastIndexOf(':');
			if (lastIndex != -1) {
				String hostname = proxy.substring(0, lastIndex);
				String port = proxy.substring(lastIndex + 1);
				HttpClientUtil.httpProxyIp.set(hostname);
				HttpClientUtil.httpProxyPort.set(Integer.valueOf(port));
			}
		} else {
			// 如果代理为空，则清除HttpClientUtil中的代理设置
			HttpClientUtil.httpProxyIp.set(null);
		}

		return json;
	}

	/**
	 * 获取AWS银行回单识别系统的Token
	 *
	 * @return 银行回单识别系统的Token字符串
	 */
	public static String getAwsRecToken() {
		// 尝试从缓存中获取Token
		String token = CacheHelper.get(CacheDbEnum.EAFC, REC_TOKEN_CACHE);
		if (StringUtils.isNotEmpty(token)) {
			return token;
		}

		// 获取AWS银行回单的配置信息
		JSONObject configJson = getAwsBankRecConfig();
		if (configJson == null) {
			return "";
		}

		// 获取Token
		String access_token = getTokenCommon(configJson);
		// As with the other getters, an empty token is not cached, so the next call tries the
		// login again.
		if (StringUtils.isNotEmpty(access_token)) {
			// 将新获取的Token存入缓存
			CacheHelper.put(CacheDbEnum.EAFC, REC_TOKEN_CACHE, access_token, CACHE_TIME_OUT);
		}

		return access_token;
	}

	/**
	 * 判断是否启用了AWS银行回单识别功能。
	 *
	 * @return 如果启用了AWS银行回单识别功能，则返回true；否则返回false。
	 */
	public static boolean isAwsBankRecognition() {
		// 从配置中获取银行回单识别功能的状态
		String status = ConfigHelper.getValue("fpy_status_bank");
		// 判断状态是否非空且为true，如果满足条件则返回true，否则返回false 
		if (StringUtils.isNotEmpty(status) && Boolean.parseBoolean(status)) {
			// Only the status is checked, not the type, so this can return true while
			// getAwsBankRecConfig returns null and analyzeBankReceipt gives up.
			return true;
		}
		return false;

	}

	/**
	 * 根据流水号获取一票数据：售方
	 *
	 * @param serialNos 发票流水号
	 * @return JSONObject 一票数据。如果请求失败或数据为空，则返回空的JSONObject。
	 */
	public static JSONObject getInvoiceBySerialNosOutput(String serialNos, String invoiceCode, String invoiceNo,
			InvoiceLogDto logDto) {
		// 获取access_token，用于与AWS服务进行认证
		String token = getIssAwsToken();
		// 如果token为空，则记录错误日志并返回空
		if (StringUtils.isEmpty(token)) {
			// This issuing-side query never returns null: every failure, including a caught
			// exception, yields a new empty JSONObject.
			logger.error("\u83b7\u53d6aws token\u5931\u8d25");
			return new JSONObject();
		}

		// 获取AWS发票认证配置信息
		JSONObject configJson = getIssAwsInvoiceConfigInfo();
		if (configJson == null) {
			return new JSONObject();
		}

		// 从配置信息中获取AWS服务的URL
		String url = configJson.getString("url");
		try {
			// 请求参数
			JSONObject paramJson = new JSONObject();
			paramJson.put("serialNos", serialNos);
			paramJson.put("invoiceCode", invoiceCode);
			paramJson.put("invoiceNo", invoiceNo);

			// Parameters are encrypted with eafc_iss_encryptkey and sent to GET_INVOICE_URL rather
			// than the serial-number path used on the receiving side.
			logDto.setRequestParams(paramJson.toJSONString());

			// 加密请求参数
			String encryptStr = AES128.encrypt(paramJson.toJSONString(), ConfigHelper.getValue("eafc_iss_encryptkey"));

			// 构建完整的请求URL
			String requestUrl = url + GET_INVOICE_URL + "?access_token=" + token;

			logDto.setRequestUrl(url + GET_INVOICE_URL + "?access_token=" + maskToken(token));
			Map<String, String> headerMap = new HashMap<>(4);
			headerMap.put("encType", "2");

			// 发送POST请求获取发票数据
			String result = HttpClientUtil.doPostException(requestUrl, encryptStr, headerMap,
					StandardCharsets.UTF_8.name());

			logDto.setResult(result);

			// 检查请求结果是否为空，如果为空则记录日志并返回空
			if (StringUtils.isEmpty(result)) {
				logger.error("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5931\u8d25");
				return new JSONObject();
			}

			// 解析结果并提取数据部分
			JSONObject res = JSONObject.parseObject(result);
			// Unlike getInvoiceBySerialNos, this method requires errcode "0000" before it reads
			// data, and data here is an object, not an array.
			if (!"0000".equals(res.getString("errcode"))) {
				logger.error("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5931\u8d25");
				return new JSONObject();
			}
			JSONObject data = res.getJSONObject("data");

			if (null != data) {
				return data;
			}

		} catch (Exception e) {
			// 记录异常日志
			logger.error("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5f02\u5e38", e);
		}
		// 返回空的JSON对象，表示未找到数据或发生异常
		return new JSONObject();
	}

	public static JSONObject getInvoiceByBillId(String billId, InvoiceLogDto logDto) {
		// 获取access_token，用于与AWS服务进行认证
		String token = getAwsToken();

		// 如果token为空，则记录错误日志并返回空
		if (StringUtils.isEmpty(token)) {
			// Each early exit stores a localized message in logDto through ResManager before
			// returning null, so the caller's log explains the failure.
			logDto.setErrorMsg(ResManager.loadKDString("\u83b7\u53d6aws token\u5931\u8d25","AwsInvoiceUtil_1","eafc-collect",new Object[0]));
			logger.error("\u83b7\u53d6aws token\u5931\u8d25");
			return null;
		}

		// 获取AWS发票认证配置信息
		JSONObject configJson = getAwsInvoiceConfigInfo();
		if (configJson == null) {
			logDto.setErrorMsg(ResManager.loadKDString("\u672a\u914d\u7f6e\u6216\u542f\u7528aws\u53d1\u7968\u6388\u6743\u914d\u7f6e","AwsInvoiceUtil_2","eafc-collect",new Object[0]));
			return null;
		}

		// 从配置信息中获取AWS服务的URL
		String url = configJson.getString("url");
		try {
			// 请求参数
			JSONObject paramJson = new JSONObject();
			paramJson.put("expenseId", billId);

			// 加密请求参数
			String encryptStr = AES128.encrypt(paramJson.toJSONString(), ConfigHelper.getValue("eafc_encryptkey"));

			// 构建完整的请求URL
			String requestUrl = url + THIRED_PARTY_API_PATH + "?access_token=" + token;

			Map<String, String> headerMap = new HashMap<>(4);
			headerMap.put("encType", "2");

			// 发送POST请求获取报销信息
			String result = HttpClientUtil.doPostException(requestUrl, encryptStr, headerMap,
					StandardCharsets.UTF_8.name());

			// The URL and parameters are set on logDto only after the request returns, so an
			// exception thrown by the POST leaves them unset.
			String maskedAccessToken = maskToken(token);
			String maskedUrl = url + THIRED_PARTY_API_PATH + "?access_token="
					+ maskedAccessToken;
			logDto.setRequestUrl(maskedUrl);
			logDto.setRequestParams(paramJson.toJSONString());

			// 检查请求结果是否为空，如果为空则记录日志并返回空
			if (StringUtils.isEmpty(result)) {
				logDto.setSuccess(false);
				logDto.setErrorMsg(ResManager.loadKDString("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5931\u8d25,\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a","AwsInvoiceUtil_3","eafc-collect",new Object[0]));
				logger.error("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5931\u8d25");
				return null;
			}

			// 解析结果并提取数据部分
			JSONObject jsonResult = JSONObject.parseObject(result);
			if (!jsonResult.isEmpty()) {
				// The errcode is recorded for any non-empty reply, including failures. The result
				// and success are set only after the "0000" check passes.
				logDto.setStatusCode(jsonResult.getString("errcode"));
			}

			// A non-"0000" reply returns null without setting success or an error message, so
			// those fields keep whatever the caller put there.
			if (!"0000".equals(jsonResult.getString("errcode"))) {
				return null;
			}

			logDto.setResult(jsonResult.toJSONString());
			logDto.setSuccess(true);

			return jsonResult.getJSONObject("data");
		} catch (Exception e) {
			// 记录异常日志
			logger.info("\u83b7\u53d6aws\u53d1\u7968\u6570\u636e\u5f02\u5e38", e);
		}

		// A caught exception is logged at info level and also ends in null, the same as the other
		// failures.
		return null;
	}

	/**
	 * 隐藏token中间部分，只显示前后各5个字符，中间使用"..."表示隐藏。
	 *
	 * @param token 需要处理的token字符串
	 * @return 处理后的token字符串，如果token为空或长度不超过10个字符，则返回"***"
	 */
	private static String maskToken(String token) {
		// 检查token是否为空或长度小于等于10，如果是，则返回"***"
		if (token == null || token.length() <= 10) {
			// Tokens of 10 characters or fewer give "***", since showing five at each end would
			// reveal the whole token. For example, "abcdefghijklmno" (15 characters) becomes
			// "abcde...klmno".
			return "***";
		}

		// 截取token的前5个字符
		String start = token.substring(0, 5);
		// 截取token的最后5个字符
		String end = token.substring(token.length() - 5);
		// 将token的前5个字符、三个点"..."以及最后5个字符拼接成新的字符串
		return start + "..." + end;
	}

}
