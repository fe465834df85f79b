/*
 * Treats each public no-argument method of the module, apart from those declared by Object and
 * those marked Ignore, as the factory of a bean named after the method. getBean invokes the
 * factory and tells a BeanNameAware bean its name. It wraps the bean in a proxy when it has
 * Intercept or InvalidateCaches methods and caches the result unless Instantiate is set. It then
 * fills Inject fields through further getBean calls, runs afterPropertiesSet and records any
 * Destroy callback. Calls through the proxy go to invokeBean, which applies the named interceptor
 * and then clears the named caches.
 */
package no.cylatra.inject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds named beans from the public no-argument methods of a module object and injects them by name
 */
public class Injector
{
    private static Log logger = LogFactory.getLog(Injector.class);

    private Object              module;
    private Map<String, Method> beanMethods = new HashMap<String, Method>();
    /**
     * Holds what getBean hands out, the proxy where there is one, not the raw bean.
     */
    private Map<String, Object> beans       = new HashMap<String, Object>();
    /**
     * Instances whose bean method is marked with Destroy, to the name of their clean-up callback.
     */
    private Map<Object, String> destroyables = new IdentityHashMap<Object, String>();

    /**
     * Registers the module's bean methods and creates the Eager beans.
     */
    public Injector(Object module)
    {
        this.module = module;
        for (Method method : module.getClass().getMethods())
        {
            // No-argument methods only, since factories are invoked with no arguments; Object's
            // own methods such as hashCode would otherwise become beans.
            if (method.getParameterTypes().length == 0 && method.getDeclaringClass() != Object.class
                    && !method.isAnnotationPresent(Ignore.class))
            {
                beanMethods.put(method.getName(), method);
            }
        }
        // Eager beans are made only after every name is registered, so their Inject fields can
        // name any bean.
        for (Method method : beanMethods.values())
        {
            if (method.isAnnotationPresent(Eager.class))
            {
                getBean(method.getName());
            }
        }
    }

    /**
     * The bean of this name, created on first request, or on every request where its method is marked Instantiate.
     */
    public Object getBean(String name)
    {
        Object bean = beans.get(name);
        if (bean != null)
        {
            return bean;
        }
        Method method = beanMethods.get(name);
        if (method == null)
        {
            throw new IllegalArgumentException("No bean named " + name);
        }
        try
        {
            bean = method.invoke(module);
        }
        catch (InvocationTargetException e)
        {
            // The factory's own exception becomes the cause, so a factory throwing "broken" yields
            // a cause whose message is "broken".
            throw new IllegalStateException("Could not create bean " + name, e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Could not create bean " + name, e);
        }
        if (bean instanceof BeanNameAware)
        {
            ((BeanNameAware) bean).setBeanName(name);
        }
        Object handedOut = intercepted(bean);
        // Cached before injection so that an Inject field naming this same bean, as with a service
        // injecting itself, gets this object instead of calling the factory again.
        if (!method.isAnnotationPresent(Instantiate.class))
        {
            beans.put(name, handedOut);
        }
        // Fields are set on the raw bean, because the proxy only has the interface methods.
        inject(bean);
        if (bean instanceof InitializingBean)
        {
            ((InitializingBean) bean).afterPropertiesSet();
        }
        Destroy destroy = method.getAnnotation(Destroy.class);
        if (destroy != null)
        {
            // Keyed on the raw bean by identity, so each Instantiate instance is tracked
            // separately even if instances compare equal.
            destroyables.put(bean, destroy.value());
        }
        return handedOut;
    }

    /**
     * Invokes the Destroy callback of each tracked instance, then forgets them.
     */
    public void destroy()
    {
        for (Map.Entry<Object, String> destroyable : destroyables.entrySet())
        {
            try
            {
                // The callback must be a public no-argument method; a failure is logged and the
                // remaining callbacks still run.
                destroyable.getKey().getClass().getMethod(destroyable.getValue()).invoke(destroyable.getKey());
            }
            catch (Exception e)
            {
                logger.warn("Could not destroy " + destroyable.getKey(), e);
            }
        }
        // Cleared so a second destroy calls nothing.
        destroyables.clear();
    }

    private void inject(Object bean)
    {
        // Walks superclasses too, so inherited private fields are injected.
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass())
        {
            for (Field field : type.getDeclaredFields())
            {
                Inject inject = field.getAnnotation(Inject.class);
                if (inject != null)
                {
                    field.setAccessible(true);
                    try
                    {
                        // An empty bean name means the field name: a field named service with bean
                        // "squares" gets the squares bean.
                        field.set(bean, getBean(inject.bean().isEmpty() ? field.getName() : inject.bean()));
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException("Could not inject " + field, e);
                    }
                }
            }
        }
    }

    /**
     * A proxy over the bean's interfaces where a public method is marked Intercept or InvalidateCaches, else the bean.
     */
    private Object intercepted(final Object bean)
    {
        for (Method method : bean.getClass().getMethods())
        {
            if (method.isAnnotationPresent(Intercept.class) || method.isAnnotationPresent(InvalidateCaches.class))
            {
                Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
                for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass())
                {
                    // The set drops interfaces declared on more than one class in the chain, which
                    // Proxy would reject as repeated.
                    interfaces.addAll(Arrays.asList(type.getInterfaces()));
                }
                return Proxy.newProxyInstance(bean.getClass().getClassLoader(),
                        interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler()
                        {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                            {
                                return invokeBean(bean, method, args);
                            }
                        });
            }
        }
        return bean;
    }

    private Object invokeBean(Object bean, Method interfaceMethod, Object[] args) throws Throwable
    {
        // Annotations are read from the bean class's method, not from the interface method the
        // proxy receives; for Squares.square this finds the SquareService method carrying
        // Intercept.
        Method method = bean.getClass().getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
        Intercept intercept = method.getAnnotation(Intercept.class);
        Object result;
        try
        {
            result = intercept == null ? method.invoke(bean, args)
                    : ((MethodInterceptor) getBean(intercept.value())).intercept(bean, method, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps reflection's wrapper, also when it comes out of an interceptor's own invoke,
            // so a declared IOException reaches the caller as itself.
            throw e.getCause();
        }
        InvalidateCaches invalidateCaches = method.getAnnotation(InvalidateCaches.class);
        // Runs only after a call that returned; the empty map passed below clears the whole store.
        if (invalidateCaches != null)
        {
            for (String cache : invalidateCaches.value())
            {
                ((CacheStore) getBean(cache)).invalidate(new HashMap<String, Serializable>());
            }
        }
        return result;
    }
}
