package no.cylatra.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a bean method that creates a new instance each time the bean is asked for; with {@link Destroy} each such
 * instance is tracked for clean-up
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Instantiate
{
}
