/*
 * Base for configured elements whose subclasses register their JMX beans with a supplied
 * JmxRegistry; configuration validation here always returns false.
 */
package com.bralatix.sdk.jmx;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

import java.io.PrintWriter;

public abstract class JmxBeanProvider extends ConfiguredElement {

	public JmxBeanProvider() {
	}

	public abstract void registerJmxBeans(JmxRegistry registry);

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

}
