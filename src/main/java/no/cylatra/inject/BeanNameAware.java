package no.cylatra.inject;

/**
 * Mark a class as wanting to know the name of the bean it was created as
 */
public interface BeanNameAware
{
    /**
     * Called by the injector with the bean's name once it has created the bean.
     */
    void setBeanName(String beanName);
}
