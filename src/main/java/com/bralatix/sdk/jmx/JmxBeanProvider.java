package com.bralatix.sdk.jmx;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

/**
 * Base for configured elements that register one or more JMX beans; subclasses supply the beans
 * through registerJmxBeans.
 */
public abstract class JmxBeanProvider
	extends ConfiguredElement
{
    public JmxBeanProvider(Configuration config)
    {
        super(config);
    }
    
    /**
     * Invoked to register the bean(s) offered by this {@link JmxBeanProvider}.
     *
     * @param registry The {@link JmxRegistry} to register the bean(s) with.
     */
    public abstract void registerJmxBeans(JmxRegistry registry);
}
