/*
 * Builds one pooled HTTP connection manager and one request configuration at class load and
 * returns the same instances on every call, so all callers share one pool and one set of timeouts.
 */
package kd.eafc.collect.filecenter.config;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The HTTP connection pool and the timeouts shared by the document centre calls.
 */
public class CustomConfiguration {

    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER;

    /**
     * Milliseconds: 10 s to connect, 10 s to wait for a pooled connection, 60 s of socket
     * inactivity.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000)
            .setConnectionRequestTimeout(10000)
            .setSocketTimeout(60000)
            .build();

    static {
        CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();
        // Caps the pool at 200 connections in all and 50 per route.
        CONNECTION_MANAGER.setMaxTotal(200);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(50);
    }

    private CustomConfiguration() {
    }

    public static PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager() {
        return CONNECTION_MANAGER;
    }

    public static RequestConfig getRequestConfig() {
        return REQUEST_CONFIG;
    }
}
