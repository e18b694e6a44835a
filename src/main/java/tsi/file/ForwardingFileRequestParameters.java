/*
 * Passes each FileRequestParameters call unchanged to the instance from delegate(), so a subclass
 * can alter one answer, such as the requested path, by overriding only that method.
 */
package tsi.file;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.UserAgent;

import core.traction.journal.atom.User_;

import tsi.auth.AuthException;

public abstract class ForwardingFileRequestParameters extends ForwardingObject implements FileRequestParameters {

	/**
	 * Called afresh by every forwarded method, so it must return a non-null instance each time.
	 */
	@Override
	protected abstract FileRequestParameters delegate();
	
	@Override
	public String getMethod() {
		return delegate().getMethod();
	}

	@Override
	public String getRequestedPath() {
		return delegate().getRequestedPath();
	}

	@Override
	public String getFullRequestUrl() {
		return delegate().getFullRequestUrl();
	}

	@Override
	public User_ getUser() throws AuthException {
		return delegate().getUser();
	}

	@Override
	public UserAgent getUserAgent() {
		return delegate().getUserAgent();
	}
	
}
