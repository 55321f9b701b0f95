package kd.bos.cache;

/**
 * Stand-in for the host platform's cache high-availability policy; the in-memory cache needs none.
 */
public class DistributeCacheHAPolicy {
}
