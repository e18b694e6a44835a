/*
 * Checks named-account access through the context's security manager and returns true only when
 * that check completes. When it fails with an authentication error, the result is false, and the
 * denied attribute decides whether a login prompt is also sent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * For a RESTful collection to enforce X-collection read authorization.
 */
public class Collector extends BooleanTag {
	public Collector(Configuration config) {
		super(config);
	}


	public static final String ATTR_DENIED = "denied";

	public static final String DENIED_ERROR = "error";

	public static final String DENIED_LOGIN = "login";

	@Override
	public boolean isTrue(Scope scope) throws IOException {
		Context context = scope.getContext();
		try {
			context.getSecurityManager().checkNamedAccountX();
			return true;
		} catch (AuthenticationException e) {
			String denied = this.getAttributeValue(ATTR_DENIED, scope,
					DENIED_ERROR);
			// Only the value "login" sends a prompt. A missing denied attribute defaults to
			// "error", and any other value just yields false.
			if (DENIED_LOGIN.equals(denied)) {
				TractionSecurityException.sendLoginPrompt(e, context);
			}
		}
		return false;
	}

}
