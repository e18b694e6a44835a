/*
 * Describes a pluggable implementation of C: where its class name comes from in the configuration,
 * whether it is required, its supertype and its default type, plus reflective construction and
 * logging hooks that can be overridden.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.log.Debug;

import java.lang.reflect.InvocationTargetException;

public interface InstanceParameters<C> {
	
	String getClassName(Configuration config);
	
	boolean isRequired();
	
	Class<C> getSuperType();
	
	Class<? extends C> getDefaultType();
	
	/**
	 * By default this uses reflection and needs a public constructor taking the configuration.
	 */
	default <T extends C> T createInstance(Class<T> ofType, Configuration config)
			throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
		// Needs a public constructor taking one Configuration; otherwise NoSuchMethodException
		// reaches the caller.
		return ofType.getConstructor(Configuration.class).newInstance(config);
	}
	
	default void logSevere(Throwable t, String message) {
		Debug.logSevere(t, message);
	}
	
	void logError(Throwable throwable, String message);
	
	default void logError(String message) {
		// Passes a null throwable to the abstract overload, which implementers must define.
		logError(null, message);
	}
	
}
