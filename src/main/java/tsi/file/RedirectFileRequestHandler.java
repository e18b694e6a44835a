/*
 * Answers a file request with a redirect to a fixed target URL. A flag set at construction picks
 * between an ordinary redirect through sendRedirect and an internal one through
 * sendInternalRedirect. The target and the flag together define equality and the hash code.
 */
package tsi.file;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A {@link FileRequestHandler} that simply issues a redirection to another URL.
 * 
 *
 */
public final class RedirectFileRequestHandler implements FileRequestHandler {
	
	private final String targetUrl;
	private final boolean internal; 
	
	public RedirectFileRequestHandler(final String targetUrl) {
		// Defaults to an ordinary, non-internal redirect.
		this(targetUrl, false);
	}
	
	public RedirectFileRequestHandler(final String targetUrl, final boolean internal) {
		// Rejects null, empty and whitespace-only targets, so targetUrl is never null and equals
		// can dereference it directly.
		if (StringUtils.isBlank(targetUrl)) {
			throw new IllegalArgumentException("Redirect URL must not be null or whitespace.");
		}
		this.targetUrl = targetUrl;
		this.internal = internal;
	}
	
	@Override
	public final String toString() {
		return "File request with redirect override to " + targetUrl + " (internal: " + internal + ")";
	}

	@Override
	public final boolean equals(final Object other) {
		if (other instanceof RedirectFileRequestHandler otherHandler) {
			return this.targetUrl.equals(otherHandler.targetUrl) &&
					this.internal == otherHandler.internal;
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(targetUrl, internal);
	}

	@Override
	public final void handle(final TsiServletRequest req, final TsiServletResponse res) throws IOException {
		// Logs the target and mode before dispatching, whichever branch follows.
		Debug.logInfo(Debug.http, "redirecting " + targetUrl + " (internal: " + internal + ")");
		if (internal) {
			res.sendInternalRedirect(targetUrl);
		}
		else {
			res.sendRedirect(targetUrl);
		}
	}
	
}
