package no.cylatra.inject;

import java.lang.reflect.Method;

/**
 * Generates the cache key of a bean method invocation
 */
public interface CacheKeyGenerator
{
    /**
     * The cache key of one invocation of the method with these arguments.
     */
    String generateKey(Method method, Object[] args);
}
