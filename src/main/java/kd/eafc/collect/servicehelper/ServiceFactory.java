/*
 * Resolves service singletons by name. A map from simple name to implementation class name is
 * rebuilt on each lookup, and TypesContainer returns the registered singleton for the mapped
 * class.
 */
package kd.eafc.collect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class ServiceFactory {
    private static Map<String, String> getEafcServiceMap() {
        Map<String,String> serviceMap =new HashMap<>();
        serviceMap.put("FileHandleService","kd.eafc.collect.service.impl.FileHandleServiceImpl");
        serviceMap.put("ArchiveAuthTokenService","kd.eafc.collect.service.ArchiveAuthTokenService");
        serviceMap.put("UploadBigFileService","kd.eafc.collect.service.impl.UploadBigFileServiceImpl");
        serviceMap.put("PermissionUpgradeService","kd.eafc.collect.upgrade.service.PermissionUpgradeService");
        return serviceMap;
    }

    public static <T> T getService(Class<T> clazz) {
        // The simple class name is the key, so a type named FileHandleService yields the
        // FileHandleServiceImpl singleton; the cast to T is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = getEafcServiceMap().get(serviceName);
        // A name missing from the map throws a KDBizException that includes the name, rather than
        // returning null.
        if (null == className) {
            throw new KDBizException(String.format(ResManager.loadKDString("[%s]对应的服务实现未找到", "ServiceFactory_0", "eafc-collect",
                    new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
