/*
 * Turns an AuthenticationException into a submit failure that reports HTTP 401. bail passes the
 * context to the wrapped exception's own bail.
 */
package com.bralatix.sdk.edit;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@Beta
public final class SubmitAuthenticationException extends SubmitException {

	private static final long serialVersionUID = -4961725411392156288L;
	
	public SubmitAuthenticationException(AuthenticationException cause) {
		// The message is copied from the cause.
		super(cause.getMessage(), cause, 3);
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
			return HttpServletResponse.SC_UNAUTHORIZED;
	}
	
	public final void bail(Context context) throws IOException {
		getCause().bail(context);
	}
	
	@Override
	public final AuthenticationException getCause() {
		// The cast holds because the only constructor takes an AuthenticationException as its
		// cause.
		return (AuthenticationException)super.getCause();
	}
}
