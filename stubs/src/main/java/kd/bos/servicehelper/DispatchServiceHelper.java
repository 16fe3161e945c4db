// Stand-in of the host platform's dispatch service: calls a service of another app of the host
// (cloud/app/service/method). The apps' stand-ins register their methods here (see standin.HostApps);
// each answers from the store.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> METHODS = new ConcurrentHashMap<>();

    static {
        standin.HostApps.registerAll();
    }

    public static void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> method) {
        METHODS.put(cloudId + "/" + appId + "/" + serviceName + "/" + methodName, method);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> method = METHODS.get(cloudId + "/" + appId + "/" + serviceName + "/" + methodName);
        if (method == null && "eafc".equals(cloudId)) {
            return invokeOwnApp(appId, serviceName, methodName, params);
        }
        if (method == null) {
            throw new KDBizException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        return method.apply(params);
    }

    /** A service of this module's own app: found through kd.eafc.<app>.servicehelper.ServiceFactory and called in process. */
    private static Object invokeOwnApp(String appId, String serviceName, String methodName, Object[] params) {
        // This stub calls the service in process by reflection rather than dispatching it through
        // the host. It takes the first public method with the given name and argument count, so
        // overloads with the same number of arguments are not told apart.
        try {
            Class<?> factory = Class.forName("kd.eafc." + appId + ".servicehelper.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (java.lang.reflect.Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service eafc/" + appId + "/" + serviceName + ": " + e);
        }
        throw new KDBizException("no service eafc/" + appId + "/" + serviceName + "." + methodName);
    }
}
