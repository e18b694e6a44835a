package tsi.file;

import java.io.IOException;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A failed FileRequestHandler that indicates that the reason the requested file is not
 * available is an {@link AuthException} thrown while looking up the user.
 *
 */
public final class AuthExceptionFileRequestHandler
		extends AbstractSecurityExceptionFileRequestHandler<AuthException> {

	public AuthExceptionFileRequestHandler(final String Path, final AuthException E) {
		super(Path, E);
	}

	@Override
	protected final String getDescription() {
		// Used as this handler's toString.
		return "AuthException when looking up user in order to check read permission for " + this
				.path;
	}

	@Override
	public final void handle(final TsiServletRequest Req, final TsiServletResponse Res)
			throws IOException {
		// The response is left to the exception, which redirects the client, for example to
		// authentication.
		this.e.sendRedirect(Req, Res);
	}
}
