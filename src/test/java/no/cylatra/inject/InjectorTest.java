/*
 * Tests the Injector against one Module holding an eager, a lazy, an ignored, an
 * Instantiate-with-Destroy and a failing bean. It also holds an intercepted SquareService whose
 * interceptor and cache bean share one CacheStore. JUnit creates a new test instance per test, so
 * each test gets a fresh Module and Injector, and the eager bean is already made when a test
 * starts. Counters on the module's objects show whether the real methods ran.
 */
package no.cylatra.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InjectorTest
{
    public interface Squares
    {
        Integer square(Integer x) throws IOException;

        void clear();
    }

    public static class SquareService implements Squares
    {
        /**
         * Injected by field name, which is this bean's own name, so it receives the proxy stored
         * for squares before injection.
         */
        @Inject
        Squares squares;
        /**
         * Counts real executions; a cached answer leaves it unchanged.
         */
        int calls;

        @Intercept("interceptor")
        public Integer square(Integer x) throws IOException
        {
            calls++;
            // The thrown IOException leaves nothing cached and must reach the caller unwrapped.
            if (x < 0)
            {
                throw new IOException("negative");
            }
            return x * x;
        }

        @InvalidateCaches("cache")
        public void clear()
        {
        }
    }

    public static class Client implements BeanNameAware, InitializingBean
    {
        @Inject
        private Squares squares;
        @Inject(bean = "squares")
        private Squares service;
        String beanName;
        boolean injectedBeforeInit;
        int closed;

        public void setBeanName(String beanName)
        {
            this.beanName = beanName;
        }

        public void afterPropertiesSet()
        {
            // True only if both Inject fields were set before the injector called this.
            injectedBeforeInit = squares != null && service != null;
        }

        public void close()
        {
            closed++;
        }
    }

    public static class Module
    {
        CacheStore cache = new CacheStore();
        /**
         * The raw service, read directly by tests to see its calls and its injected field.
         */
        SquareService service = new SquareService();
        /**
         * Records factory calls in order.
         */
        List<String> made = new ArrayList<String>();

        @Eager
        public Client eager()
        {
            made.add("eager");
            return new Client();
        }

        public Client lazy()
        {
            made.add("lazy");
            return new Client();
        }

        /**
         * Not registered, so asking for it fails like an unknown name.
         */
        @Ignore
        public Client ignored()
        {
            return new Client();
        }

        @Instantiate
        @Destroy("close")
        public Client fresh()
        {
            return new Client();
        }

        public Squares squares()
        {
            return service;
        }

        public CacheStore cache()
        {
            return cache;
        }

        public CacheInterceptor interceptor()
        {
            return new CacheInterceptor(cache);
        }

        public Client broken()
        {
            throw new IllegalStateException("broken");
        }
    }

    private Module module = new Module();
    private Injector injector = new Injector(module);

    @Test
    public void injectsByNameBeforeInitialization()
    {
        Client client = (Client) injector.getBean("lazy");
        // The name given through BeanNameAware matches the method name.
        assertEquals("lazy", client.beanName);
        assertTrue(client.injectedBeforeInit);
        assertSame(injector.getBean("squares"), client.squares);
        assertSame(client.squares, client.service);
        // The self-injected field holds the same proxy the client got.
        assertSame(client.squares, module.service.squares);
    }

    @Test
    public void eagerBeansAreMadeAtStartAndOthersOnRequest()
    {
        // Only the eager bean was made during construction.
        assertEquals(Arrays.asList("eager"), module.made);
        injector.getBean("lazy");
        assertEquals(Arrays.asList("eager", "lazy"), module.made);
    }

    @Test
    public void badRequestsAndFailingBeanMethodsThrow()
    {
        for (String name : Arrays.asList("ignored", "unknown"))
        {
            try
            {
                injector.getBean(name);
                fail(name);
            }
            catch (IllegalArgumentException expected)
            {
                assertTrue(expected.getMessage().contains(name));
            }
        }
        try
        {
            injector.getBean("broken");
            fail();
        }
        catch (IllegalStateException expected)
        {
            assertTrue(expected.getMessage().contains("broken"));
            assertEquals("broken", expected.getCause().getMessage());
        }
    }

    @Test
    public void instantiateGivesANewInstanceEachTime()
    {
        // Instantiate gives a new Client on each request, while an ordinary bean is made once.
        assertNotSame(injector.getBean("fresh"), injector.getBean("fresh"));
        assertSame(injector.getBean("lazy"), injector.getBean("lazy"));
    }

    @Test
    public void destroyCallsTheCallbackOnEachKeptInstanceOnce()
    {
        Client first = (Client) injector.getBean("fresh");
        Client second = (Client) injector.getBean("fresh");
        injector.destroy();
        // The second destroy finds nothing tracked, so each count stays at 1.
        injector.destroy();
        assertEquals(1, first.closed);
        assertEquals(1, second.closed);
    }

    @Test
    public void interceptedCallsAreCachedByArguments() throws Exception
    {
        Squares squares = (Squares) injector.getBean("squares");
        assertEquals(Integer.valueOf(4), squares.square(2));
        assertEquals(Integer.valueOf(4), squares.square(2));
        // The repeated argument was answered from the cache, so calls stays at 1; argument 3 is a
        // new key and runs the method.
        assertEquals(1, module.service.calls);
        assertEquals(Integer.valueOf(9), squares.square(3));
        assertEquals(2, module.service.calls);
    }

    @Test
    public void invalidateCachesClearsTheNamedCache() throws Exception
    {
        Squares squares = (Squares) injector.getBean("squares");
        squares.square(2);
        // clear empties the cache, so the second square(2) runs the method again, giving 2 calls.
        squares.clear();
        squares.square(2);
        assertEquals(2, module.service.calls);
    }

    /**
     * The IOException passes through the interceptor and the proxy as itself.
     */
    @Test(expected = IOException.class)
    public void beanMethodExceptionsComeOutUnwrapped() throws Exception
    {
        ((Squares) injector.getBean("squares")).square(-1);
    }
}
