/*
 * Declares JMX MBean registration of an object, optionally with a type name and identifier, each
 * overload returning a boolean.
 */
package com.bralatix.sdk.jmx;

public interface JmxRegistry {

	public boolean addMBean(final Object object);

	public boolean addMBean(final Object object, final String beanTypeName);

	public boolean addMBean(final Object object, final String beanTypeName, final String beanIdentifier);
}
