// Stand-in of the host's open-API body deserializer plug-in: turns a request body into the parameter map.
package kd.bos.openapi.api.plugin;

import java.util.Map;

public interface ApiDeserializerPlugin {
    Map<String, Object> deserializer(String body, String apiName);
}
