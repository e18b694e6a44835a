/*
 * Wraps a given Authenticator and exposes it to the forwarding base class through delegate(),
 * adding no behaviour of its own.
 */
package com.bralatix.admin;

import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ForwardingAuthenticator;

/**
 * Forwards all calls to a wrapped {@link Authenticator}.
 */
public final class SessionAuthenticator extends ForwardingAuthenticator
implements Authenticator {
	private final Authenticator authenticator;
	
	public SessionAuthenticator(final Authenticator authenticator) {
		 this.authenticator = authenticator;
	}
	
	/**
	 * Returns the constructor's instance on every call; the field is final, so the forwarding
	 * target never changes.
	 */
	@Override
	protected final Authenticator delegate() {
		return authenticator;
	}
}
