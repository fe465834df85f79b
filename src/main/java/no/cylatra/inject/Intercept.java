package no.cylatra.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a bean method interceptor interface implementation by name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Intercept
{
    /**
     * Name of the bean implementing MethodInterceptor that wraps calls to this method.
     */
    String value();
}
