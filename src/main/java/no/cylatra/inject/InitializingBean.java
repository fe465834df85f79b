package no.cylatra.inject;

/**
 * Mark a class as requiring additional initialization after bean methods and injections have been invoked
 */
public interface InitializingBean
{
    /**
     * Called once injection is complete, so all injected fields may be used here.
     */
    void afterPropertiesSet();
}
