/*
 * Resolves a can-archive service by source key. The key is looked up in a map, rebuilt on every
 * call, whose only entry is EAS. The class name mapped to the key is then fetched from
 * TypesContainer as a singleton.
 */
package kd.eafc.collect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.eafc.collect.service.impl.EasCanArchiveServiceImpl;

/**
 * @title：是否可归档工厂类 
 */
public class CanArchivedFactory {

	/**
	 * 根据来源类型获取 是否可归档接口实现类
	 */
	private static Map<String, String> getEafcServiceMap() {
		Map<String, String> serviceMap = new HashMap<>();
		serviceMap.put("EAS", EasCanArchiveServiceImpl.class.getName());

		return serviceMap;
	}

	public static <T> T getService(Class<T> clazz) {
		// The class's simple name is the key, so only a type whose simple name matches a map entry
		// resolves.
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		String className = getEafcServiceMap().get(serviceName);
		if (null == className) {
			throw new KDBizException(String.format(ResManager.loadKDString("[%s]对应的服务实现未找到", "CanArchivedFactory_0", "eafc-collect",
					new Object[0]), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}

}
