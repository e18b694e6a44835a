/*
 * Signals a web server startup failure caused by connectors failing to bind; every constructor
 * forwards its arguments to WebServerStartupFailureException, so callers can catch either type.
 */
package core.traction.server;

public final class WebServerConnectorsFailedToBindException extends WebServerStartupFailureException {

	private static final long serialVersionUID = -7322481418890019715L;

	public WebServerConnectorsFailedToBindException() {
	}

	public WebServerConnectorsFailedToBindException(final String msg) {
		super(msg);
	}

	public WebServerConnectorsFailedToBindException(final Throwable cause) {
		super(cause);
	}

	public WebServerConnectorsFailedToBindException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
