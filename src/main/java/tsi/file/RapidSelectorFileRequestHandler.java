/*
 * Answers a file request by handing the request, the response and the stored expression string to
 * RsServlet.handleRS. Equality and the hash code depend only on that expression, so handlers built
 * from the same expression are interchangeable.
 */
package tsi.file;

import java.io.IOException;
import java.util.Objects;

import tsi.RsServlet;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A {@link FileRequestHandler} that redirects to {@link RsServlet}.
 * 
 *
 */
public final class RapidSelectorFileRequestHandler implements FileRequestHandler {

	private final String rs;
	
	public RapidSelectorFileRequestHandler(final String rs) {
		this.rs = rs;
	}
	
	@Override
	public final String toString() {
		return "File request referred to RsServlet (expression: " + rs + ")";
	}

	/**
	 * A null expression is accepted; Objects.equals and Objects.hashCode treat two null
	 * expressions as equal.
	 */
	@Override
	public final boolean equals(final Object other) {
		if (other instanceof RapidSelectorFileRequestHandler otherRsHandler) {
			return Objects.equals(this.rs, otherRsHandler.rs);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hashCode(rs);
	}

	@Override
	public final void handle(final TsiServletRequest req, final TsiServletResponse res) throws IOException {
		RsServlet.handleRS(req, res, rs);
	}

}
