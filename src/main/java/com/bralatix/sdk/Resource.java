package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.util.ResourceUtil;

/**
 * Interface for abstract type that allows creating controllable, pluggable components that cannot be created without
 * successful IO. This is always closeable/closed.
 * 
 *
 */
public interface Resource extends AutoCloseable {

	@Beta
	enum LoadErrorType {
		/**
		 * Names the step of loading that failed.
		 */
		SETUP,
		OPEN,
		CONFIRM,
		;
		
		/**
		 * Binds this error type to the given exception in a failed result.
		 */
		public final LoadAttemptResult createFailedAttemptResult(TractionRuntimeException fatalException) {
			return ResourceUtil.createFailedResult(this, fatalException);
		}
	}
	
	/**
	 * Result of an attempt to open a resource
	 */
	public interface LoadAttemptResult {
		
		default boolean wasSuccessful() {
			// Success is decided by the error type alone; a null error type counts as success.
			if (getErrorType() == null) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Retrieves the newly opened resource
		 *
		 * @return resource
		 */
		Resource getResource();

		/**
		 * Null when the attempt succeeded.
		 */
		LoadErrorType getErrorType();

		/**
		 * Retrieves a fatal exception if this loader attempt failed and no resource was opened
		 *
		 * @return fatal exception
		 */
		TractionRuntimeException getFatalException();
	}

	/**
	 * Closes this resource. This method declares no checked exceptions.
	 */
	@Override
	void close();

	/**
	 * Returns whether this resource is currently open for use, meaning that it has not yet been closed
	 * @return true if this resource is currently open for use
	 */
	boolean isOpen();
	
}
