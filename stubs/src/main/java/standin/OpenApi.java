// Part of the host stand-in: serves the app's open APIs as the host does. The app's APIs are declared in
// src/main/resources/openapi.json: "controllers" (classes with @ApiController/@ApiMapping whose
// @ApiPostMapping methods are served at mapping + "/" + value), "deserializer" (the app's body deserializer
// plug-in, handed the request bodies that are not a JSON object), "servlets" (path -> custom servlet) and
// "webApis" (number -> bill web API plug-in).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.service.context.ServiceApiContext;

public final class OpenApi {
    private OpenApi() {
    }

    private static JSONObject registry() {
        try (InputStream in = OpenApi.class.getResourceAsStream("/openapi.json")) {
            if (in == null) {
                throw new IllegalStateException("no openapi.json");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A POST of the body to the API at the path: the body becomes the parameter map (a JSON object as is,
     * anything else through the app's deserializer plug-in), the @ApiRequestBody parameter is bound to the
     * whole map and each other parameter to the map's value under its name; the method's answer is returned.
     */
    public static Object call(String path, String body) {
        JSONObject registry = registry();
        for (Object cls : registry.getJSONArray("controllers")) {
            Class<?> controller = load(cls.toString());
            ApiMapping mapping = controller.getAnnotation(ApiMapping.class);
            for (Method m : controller.getMethods()) {
                ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                if (post == null) {
                    continue;
                }
                for (String v : post.value()) {
                    if ((mapping.value() + "/" + v).equals(path)) {
                        return invoke(controller, m, params(registry, body, path));
                    }
                }
            }
        }
        throw new IllegalStateException("no open API at " + path);
    }

    private static Map<String, Object> params(JSONObject registry, String body, String path) {
        Object parsed = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parse(body);
        if (parsed instanceof JSONObject) {
            return (JSONObject) parsed;
        }
        String deserializer = registry.getString("deserializer");
        if (deserializer == null) {
            throw new IllegalStateException("the body of " + path + " is not a JSON object");
        }
        kd.bos.openapi.api.plugin.ApiDeserializerPlugin plugin = Host.instantiate(deserializer);
        return new JSONObject(plugin.deserializer(body, path));
    }

    private static Object invoke(Class<?> controller, Method m, Map<String, Object> params) {
        Parameter[] parameters = m.getParameters();
        Object[] args = new Object[parameters.length];
        JSONObject all = new JSONObject(params);
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            Object value = p.isAnnotationPresent(ApiRequestBody.class) ? all : all.get(p.getName());
            args[i] = value == null ? null : com.alibaba.fastjson.util.TypeUtils.cast(value, p.getParameterizedType(),
                    com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        ServiceApiContext.reset();
        try {
            return m.invoke(controller.getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HTTP status the API call set on its answer (200 unless it set another). */
    public static int status() {
        return ServiceApiContext.getResponse().getHttpStatus();
    }

    /** A POST of the body to the custom servlet at the path: the text it writes back. */
    public static String servlet(String path, String body) {
        String cls = registry().getJSONObject("servlets").getString(path);
        if (cls == null) {
            throw new IllegalStateException("no servlet at " + path);
        }
        kd.bos.openapi.common.spi.ICustomApiServlet servlet = Host.instantiate(cls);
        StringWriter out = new StringWriter();
        servlet.doAction(request(path, body), response(new PrintWriter(out)));
        return out.toString();
    }

    /** A call of the bill web API of that number with its parameters (passed through JSON, as the host's are). */
    public static kd.bos.entity.api.ApiResult webApi(String number, Map<String, Object> params) {
        String cls = registry().getJSONObject("webApis").getString(number);
        if (cls == null) {
            throw new IllegalStateException("no web API " + number);
        }
        kd.bos.bill.IBillWebApiPlugin plugin = Host.instantiate(cls);
        return plugin.doCustomService(JSON.parseObject(JSON.toJSONString(params)));
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpServletRequest request(String path, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ServletInputStream stream = new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() {
                return in.read();
            }
        };
        Map<String, Object> answers = new LinkedHashMap<>();
        answers.put("getInputStream", stream);
        answers.put("getMethod", "POST");
        answers.put("getRequestURI", path);
        answers.put("getContentType", "application/json;charset=UTF-8");
        answers.put("getCharacterEncoding", "UTF-8");
        answers.put("getContentLength", bytes.length);
        // Any request method not in the map, such as getHeader or getParameter, answers null here,
        // whereas a servlet container gives the request's values. A method with a primitive
        // result, such as isSecure or getIntHeader, throws NullPointerException, because a proxy
        // cannot return null for a primitive.
        return (HttpServletRequest) Proxy.newProxyInstance(OpenApi.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> answers.get(method.getName()));
    }

    private static HttpServletResponse response(PrintWriter writer) {
        // Only getWriter works here. setStatus and the header setters do nothing, getOutputStream
        // gives null and getStatus throws NullPointerException, so the status and headers the
        // servlet sets are lost, whereas a container sends them with the text.
        return (HttpServletResponse) Proxy.newProxyInstance(OpenApi.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
    }
}
