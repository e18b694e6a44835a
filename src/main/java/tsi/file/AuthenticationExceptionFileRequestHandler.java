package tsi.file;

import com.bralatix.sdk.AuthenticationException;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A failed FileRequestHandler that indicates that the reason the requested file is not
 * available is an {@link AuthenticationException} thrown while checking read permission.
 *
 */
public final class AuthenticationExceptionFileRequestHandler
		extends
		AbstractSecurityExceptionFileRequestHandler<AuthenticationException> {

	public AuthenticationExceptionFileRequestHandler(final String Path,
			final AuthenticationException E) {
		super(Path, E);
	}

	@Override
	public final void handle(final TsiServletRequest Req, final TsiServletResponse Res)
			throws IOException {
		// The exception itself redirects the client instead of an error response being sent.
		this.e.sendRedirect(Req, Res);
	}

	@Override
	protected final String getDescription() {
		// Used as this handler's toString.
		return "AuthenticationException when checking read permission for " + this.path;
	}
}
