/*
 * Serves a request for a directory by passing it to a redirect handler that is built once in the
 * constructor. The redirect target is a traction URL with type "cfi" and the directory path.
 * Equality and the hash code depend only on the directory path, so handlers for the same path are
 * interchangeable.
 */
package tsi.file;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class DirectoryViewRedirectFileRequestHandler implements FileRequestHandler {
	private final String directoryPath;
	private final RedirectFileRequestHandler redirectHandler;
	public DirectoryViewRedirectFileRequestHandler(String directoryPath) {
		// A blank path is rejected here, so equals and hashCode can use directoryPath without a
		// null check.
		if (StringUtils.isBlank(directoryPath)) {
			throw new IllegalArgumentException("Directory path must not be null or whitespace.");
		}
		this.directoryPath = directoryPath;
		// The path is added to the query string as given, without URL encoding.
		this.redirectHandler = new RedirectFileRequestHandler("/traction?type=cfi&path=" + directoryPath, true);
	}

	@Override
	public final String toString() {return "Directory view request with internal redirect override to "
			+ directoryPath;}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof DirectoryViewRedirectFileRequestHandler) {
			DirectoryViewRedirectFileRequestHandler otherHandler = (DirectoryViewRedirectFileRequestHandler)other;
			if (this.directoryPath.equals(otherHandler.directoryPath)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Uses only directoryPath, matching equals, so equal handlers always get the same hash.
		return 37 * this.directoryPath.hashCode();
	}

	@Override
	public final void handle(TsiServletRequest req, TsiServletResponse res) throws IOException {
		this.redirectHandler.handle(req, res);
	}
}
