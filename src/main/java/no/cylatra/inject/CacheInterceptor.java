package no.cylatra.inject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Method interceptor that caches bean method results in a {@link CacheStore}
 */
public class CacheInterceptor implements MethodInterceptor
{
    private CacheStore cacheStore;

    public CacheInterceptor(CacheStore cacheStore)
    {
        this.cacheStore = cacheStore;
    }

    /**
     * Returns a copy of the cached result, or invokes the method and caches its result on a miss.
     */
    @Override
    public Object intercept(Object bean, Method method, Object[] args) throws Exception
    {
        String key = cacheStore.getKeyGenerator().generateKey(method, args);
        Object result = cacheStore.lookup(key);
        // A null result reads as a miss, so a method returning null runs on every call.
        if (result == null)
        {
            result = method.invoke(bean, args);
            // A result that is not Serializable fails this cast; it is stored with an empty index
            // map and a null expiry.
            cacheStore.store(key, (Serializable) result, new HashMap<String, Serializable>(), null);
        }
        return result;
    }
}
