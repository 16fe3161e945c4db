/*
 * Two cache region names, EAFC and COLLECT, with no data of their own.
 */
package kd.eafc.common.enumz;

/**
 * Cache regions of the module; each region keeps its own keys.
 */
public enum CacheDbEnum {
    EAFC,
    COLLECT
}
