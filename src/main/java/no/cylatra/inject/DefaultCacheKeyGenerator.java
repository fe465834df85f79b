package no.cylatra.inject;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Keys an invocation by its method and the deep string form of its arguments
 */
public class DefaultCacheKeyGenerator implements CacheKeyGenerator
{
    @Override
    public String generateKey(Method method, Object[] args)
    {
        // Arguments with the same string form share a key; a null argument array appends "null".
        return method.toString() + Arrays.deepToString(args);
    }
}
