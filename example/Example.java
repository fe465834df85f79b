/*
 * Builds an Injector over Module and fetches the greeter, which comes back as a proxy because
 * GreeterService carries Intercept and InvalidateCaches. The first greet runs the method. The
 * second greet with the same argument is answered from the CacheStore that cacheInterceptor
 * shares. setGreeting then empties that store, so the next greet runs again. The connection bean
 * is Instantiate, so injecting it into the greeter and fetching it again each make a new
 * Connection, and destroy closes both.
 */
import no.cylatra.inject.CacheInterceptor;
import no.cylatra.inject.CacheStore;
import no.cylatra.inject.Destroy;
import no.cylatra.inject.Inject;
import no.cylatra.inject.Injector;
import no.cylatra.inject.Instantiate;
import no.cylatra.inject.Intercept;
import no.cylatra.inject.InvalidateCaches;

/**
 * A module with a cached service, run through the injector: a cached call, an invalidation and the clean-up
 */
public class Example
{
    public interface Greeter
    {
        String greet(String name);

        void setGreeting(String greeting);
    }

    public static class GreeterService implements Greeter
    {
        @Inject
        private Connection connection;
        private String greeting = "Hello";

        @Intercept("cacheInterceptor")
        public String greet(String name)
        {
            System.out.println("greet(" + name + ") runs on " + connection);
            return greeting + ", " + name;
        }

        @InvalidateCaches("cache")
        public void setGreeting(String greeting)
        {
            this.greeting = greeting;
        }
    }

    public static class Connection
    {
        private static int opened;
        /**
         * Numbers come from a shared static counter: the connection injected into the greeter is
         * number 1, and the one fetched in main is number 2.
         */
        private int number = ++opened;

        public void close()
        {
            System.out.println("closing " + this);
        }

        public String toString()
        {
            return "connection " + number;
        }
    }

    public static class Module
    {
        /**
         * One store shared by the cache bean and every interceptor, so invalidating the cache bean
         * clears what cacheInterceptor stored.
         */
        private CacheStore cache = new CacheStore();

        public CacheStore cache()
        {
            return cache;
        }

        public CacheInterceptor cacheInterceptor()
        {
            return new CacheInterceptor(cache);
        }

        public Greeter greeter()
        {
            return new GreeterService();
        }

        @Instantiate
        @Destroy("close")
        public Connection connection()
        {
            return new Connection();
        }
    }

    public static void main(String[] args)
    {
        Injector injector = new Injector(new Module());
        // Must be cast to the interface, because the proxy implements Greeter, not GreeterService.
        Greeter greeter = (Greeter) injector.getBean("greeter");
        System.out.println(greeter.greet("Ada"));
        System.out.println(greeter.greet("Ada") + " (cached: greet did not run)");
        greeter.setGreeting("Hi");
        System.out.println(greeter.greet("Ada") + " (after the cache was invalidated)");
        System.out.println("a new instance each time: " + injector.getBean("connection"));
        injector.destroy();
    }
}
