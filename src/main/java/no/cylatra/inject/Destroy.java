package no.cylatra.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Accompanies the {@link Instantiate} annotation to track class instances and provide a callback mechanism for clean
 * up
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Destroy
{
    /**
     * Names the clean-up callback to invoke when a tracked instance is destroyed.
     */
    String value();
}
