/*
 * Base type for web server startup errors, extending TractionException; each constructor hands its
 * message and cause unchanged to the superclass, and WebServerConnectorsFailedToBindException
 * narrows it for connector binding failures.
 */
package core.traction.server;

import com.bralatix.sdk.TractionException;

/**
 * This exception indicates a problem encountered at server start-up.
 */
public class WebServerStartupFailureException extends TractionException {

	private static final long serialVersionUID = -7979064894456773269L;

	public WebServerStartupFailureException() {
		super();
	}

	public WebServerStartupFailureException(final String msg) {
		super(msg);
	}

	public WebServerStartupFailureException(final Throwable cause) {
		super(cause);
	}

	public WebServerStartupFailureException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

}
