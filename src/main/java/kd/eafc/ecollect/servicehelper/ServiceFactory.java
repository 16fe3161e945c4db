/*
 * Resolves service instances by name, where a fixed table maps simple names to implementation
 * class names. The class-based overload looks up by the interface's simple name, unknown names
 * raise a localized business exception, and known names are handed to the type container.
 */
package kd.eafc.ecollect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 服务注册工厂
 */
public class ServiceFactory {
    private static Map<String, String> getEafcServiceMap() {
        // A new map is built on every call, so lookups share no state between calls.
        Map<String, String> serviceMap = new HashMap<>();

        // 业务模块服务注册
        serviceMap.put("FileHandleService", "kd.eafc.collect.service.impl.FileHandleServiceImpl");
        serviceMap.put("ArchiveAuthTokenService", "kd.eafc.collect.service.ArchiveAuthTokenService");
        serviceMap.put("UploadBigFileService", "kd.eafc.collect.service.impl.UploadBigFileServiceImpl");
        serviceMap.put("PermissionUpgradeService", "kd.eafc.collect.upgrade.service.PermissionUpgradeService");

        return serviceMap;
    }

    /**
     * 服务获取
     *
     * @param clazz 服务接口
     * @param <T>   服务接口
     * @return 服务实例
     */
    public static <T> T getService(Class<T> clazz) {
        // The key is the simple name only, so FileHandleService.class resolves to
        // "FileHandleService". The cast is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 服务获取
     *
     * @param serviceName 服务名称
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        String className = getEafcServiceMap().get(serviceName);
        if (className == null) {
            // The unmatched name is put into the message's placeholder.
            throw new KDBizException(String.format(ResManager.loadKDString("[%s]对应的服务实现未找到", "ServiceFactory_0", "eafc-collect", new Object[0]), serviceName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
