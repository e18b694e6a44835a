/*
 * Wraps a login exception as the SDK's authentication exception, reusing its original message with
 * error code 3 and handing redirects back to it.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;

import tsi.auth.LoginException;

public final class AuthenticationException_ extends AuthenticationException {

	private static final long serialVersionUID = 4760929688904125587L;

	public AuthenticationException_(LoginException ae) {
		super(ae.getOriginalMessage().toString(), ae, 3);
	}


	@Override
	public void sendRedirect(TractionRequest req, TractionResponse res) throws IOException {
		getCause().sendRedirect(req, res);
	}

	/**
	 * Narrows the return type; the cast holds because the constructor always stores a
	 * LoginException as the cause.
	 */
	@Override
	public final LoginException getCause() {
		return (LoginException)super.getCause();
	}
}
