package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * Defines a throwable exception which, if unhandled, corresponds to a specific HTTP
 * response code.
 */
@Beta
public interface HasResponseCode {

	/**
	 * Gets the HTTP status code which identifies the condition.
	 * @return A response code suitable for a servlet.
	 */
	public int getHttpResponseStatusCode();

	/**
	 * Gets a boolean for whether this exception is worth reporting to system
	 * administrators.
	 * @return Whether exceptions should be reported.
	 */
	public boolean shouldBeReported();
}
