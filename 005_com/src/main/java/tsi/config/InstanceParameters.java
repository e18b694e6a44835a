package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.log.Debug;

public interface InstanceParameters<C> {
	
	String getClassName(Configuration config);
	
	boolean isRequired();
	
	Class<C> getSuperType();
	
	/**
	 * By default this uses reflection and needs an accessible no-argument constructor.
	 */
	default <T> T createInstance(Class<T> ofType) throws InstantiationException, IllegalAccessException {
		return ofType.newInstance();
	}
	
	default void logSevere(Throwable t, String message) {
		Debug.logSevere(t, message);
	}
	
	void logError(Throwable throwable, String message);
	
	/**
	 * This logs with no throwable.
	 */
	default void logError(String message) {
		logError(null, message);
	}
	
}
