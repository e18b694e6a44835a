/*
 * An abstract login manager that hands every login operation to the LoginManager returned by
 * delegate(). Each override passes its arguments through unchanged, returns the delegate's result
 * and lets the delegate's exceptions propagate. A subclass therefore only has to supply delegate()
 * to gain the creation, lookup, prompting, setting and removal behavior of another manager.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

public abstract class ForwardingLoginManager extends AbstractLoginManager {
	/**
	 * This class calls it once per forwarded operation and caches nothing, so successive calls may
	 * reach different managers.
	 */
	protected abstract LoginManager delegate();

	@Override
	public Login<?> createLogin(final TractionRequest req, final String user, final char[] password,
			final ClientCertificate certificate) {
		// The password array is passed by reference, so the delegate works on the caller's array
		// itself.
		return delegate().createLogin(req, user, password, certificate);
	}

	@Override
	public boolean keepLogin(final TractionRequest req, final TractionResponse res, final User user) {
		return delegate().keepLogin(req, res, user);
	}

	@Override
	public Login<?> getLogin(final TractionRequest req, final TractionResponse res)
			throws UserDirectoryException, ViewCompleteException, MessageException {
		return delegate().getLogin(req, res);
	}

	@Override
	public void promptLogin(final TractionRequest req, final TractionResponse res, final Login<?> login,
			final FormattedMessage loginMessage, final String afterLoginURL)
			throws UserDirectoryException, IOException {
		delegate().promptLogin(req, res, login, loginMessage, afterLoginURL);
	}

	@Override
	public void setLogin(final TractionRequest req, final TractionResponse res, final Login<?> login, final long duration)
			throws UserDirectoryException, IOException, UnsupportedOperationException {
		// The duration, including negative codes such as DURATION_REMEMBER (-1) or DURATION_IGNORE
		// (-99), is interpreted only by the delegate.
		delegate().setLogin(req, res, login, duration);
	}

	@Override
	public void removeLogin(final TractionRequest req, final TractionResponse res)
			throws UserDirectoryException, IOException, ViewCompleteException {
		delegate().removeLogin(req, res);
	}
}
