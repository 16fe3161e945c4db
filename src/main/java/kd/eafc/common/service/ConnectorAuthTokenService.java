/*
 * Builds the variable map that fills {{name}} placeholders in an integrated system's request
 * templates, and performs the substitution. getAuthVariables copies the caller's parameters. When
 * no accessToken is given, it looks in the shared eafc cache for a token belonging to one of the
 * system's authorization data sources. replaceVariables then applies the map to any text, and the
 * single instance holds no mutable state.
 */
package kd.eafc.common.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 集成系统的授权变量：请求模板中的 {{变量名}} 由这些变量替换。
 * 变量为本次请求的参数，另加该系统授权接口已取得（缓存中未过期）的令牌 accessToken。
 */
public class ConnectorAuthTokenService {

    private static final ConnectorAuthTokenService INSTANCE = new ConnectorAuthTokenService();

    /** {{变量名}}：变量名不含空白与花括号 */
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{([^{}\\s]+)\\}\\}");

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /** 授权接口的接口类型编码 */
    private static final String AUTH_DS_TYPE = "1";

    private static final String ACCESS_TOKEN = "accessToken";

    private ConnectorAuthTokenService() {
    }

    public static ConnectorAuthTokenService getInstance() {
        return INSTANCE;
    }

    /**
     * 系统的授权变量
     *
     * @param systemId       集成系统（eafc_im_system）
     * @param externalParams 本次请求的参数
     */
    public Map<String, String> getAuthVariables(Object systemId, Map<String, String> externalParams) {
        Map<String, String> variables = new LinkedHashMap<>();
        if (externalParams != null) {
            variables.putAll(externalParams);
        }
        // A non-blank accessToken supplied by the caller is kept, and no cache lookup happens; a
        // null system id also skips the lookup.
        if (systemId != null && StringUtil.isBlank(variables.get(ACCESS_TOKEN))) {
            String tenantId = RequestContext.get().getTenantId();
            QFilter filter = new QFilter("group.id", "=", systemId).and("eafc_im_dstype.number", "=", AUTH_DS_TYPE);
            for (DynamicObject authDs : QueryServiceHelper.query("eafc_im_ds", "id", filter.toArray())) {
                // The cache key combines the tenant and the data source id, so tokens are kept per
                // tenant. The first non-blank token ends the search, and if none is found,
                // accessToken stays absent.
                String token = CACHE.get("eafc:" + tenantId + ":im:token:" + authDs.get("id"));
                if (StringUtil.isNotBlank(token)) {
                    variables.put(ACCESS_TOKEN, token);
                    break;
                }
            }
        }
        return variables;
    }

    /**
     * 把文本中的 {{变量名}} 换成变量值，没有该变量时换成空串
     */
    public static String replaceVariables(String text, Map<String, String> variables) {
        // Text without "{{", including null, is returned untouched.
        if (text == null || !text.contains("{{")) {
            return text;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables == null ? null : variables.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in values literal. Example: "Bearer
            // {{accessToken}}" with accessToken=abc gives "Bearer abc", an unknown name gives
            // "Bearer ", and "{{ a }}" stays as is because spaces do not match.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
