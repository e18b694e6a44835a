/*
 * Runtime exception for a failure to create a WebDAV-backed client file, and it carries the HTTP
 * status to report. The two factories choose that status. The too-many-attempts case copies the
 * status from the server exception, while any other error uses 500. getHttpResponseStatusCode
 * falls back to the superclass value whenever the stored status is zero or negative.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.TractionRuntimeException;

import javax.servlet.http.HttpServletResponse;

import org.apache.webdav.lib.methods.WebdavRequestServerException;

/**
 * Thrown when a SlideClientFile fails to be created for a specified URL.
 */
public final class SlideResourceCreationException extends
		TractionRuntimeException {

	private static final long serialVersionUID = -8912814068628729196L;

	private final int httpResponseStatusCode;
	
	/**
	 * This factory is used after repeated recoverable server errors, and the message names the
	 * requested URI.
	 */
	public final static SlideResourceCreationException createInstanceForTooManyAttempts(final WebdavRequestServerException cause, final String requestedUri) {
		return new SlideResourceCreationException("Too many attempts on recoverable errors attempting to load the resource for " + requestedUri, cause, cause.getHttpResponseStatusCode());
	}
	
	public final static SlideResourceCreationException createInstanceForOtherError(final Exception cause, final String requestedUri) {
		return new SlideResourceCreationException("An unexpected error occurred while attempting to load the resource for " + requestedUri, cause, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	public SlideResourceCreationException(final String message,
			final Throwable cause, final int httpResponseStatusCode) {
		super(message, cause, 0);
		// The status is stored separately from the value passed to the superclass constructor.
		this.httpResponseStatusCode = httpResponseStatusCode;
	}

	@Override
	public int getHttpResponseStatusCode() {
		// For example, if a server exception reported 0, the stored value is 0 and the superclass
		// status is returned instead.
		if (httpResponseStatusCode <= 0) {
			return super.getHttpResponseStatusCode();
		}
		else {
			return httpResponseStatusCode;
		}
	}
}
