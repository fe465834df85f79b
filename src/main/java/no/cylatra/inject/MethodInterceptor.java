package no.cylatra.inject;

import java.lang.reflect.Method;

/**
 * Intercept bean method invocation
 */
public interface MethodInterceptor {
	/**
	 * Intercept bean method invocation
	 *
	 * @param bean
	 *            the bean
	 * @param method
	 *            the bean method
	 * @param args
	 *            method invocation arguments
	 * @return result
	 * @throws Exception
	 *             problems
	 */
	Object intercept(Object bean, Method method, Object[] args) throws Exception;
}
