/*
 * Answers login settings from server data: password recovery, remember-me and IP-based cookies,
 * default cookie lengths, login messages and self-registration rules. The three cookie flags apply
 * only under the cookie login manager and are false otherwise. Most values come from the
 * interpreter fetched once when the instance is made. The three cookie flags instead ask
 * ServerAdmin for the interpreter again on each call.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.admin.SelfRegistrationRules;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;

public final class LoginRules_ implements LoginRules
{
	
	/* instance creation */
	public static final LoginRules_ getInstance()
		{ return new LoginRules_(ServerAdmin.getServerDataInterpreter()); }
	
	/* member */
	private final ServerDataInterpreter dataInterpreter;
	
	/* init */
	private LoginRules_(ServerDataInterpreter dataInterpreter)
		{ this.dataInterpreter = dataInterpreter; }
	
	@Override
	public final boolean allowPasswordRecovery()
	{
		// Recovery needs both outgoing mail enabled and the recovery setting turned on.
		if ((dataInterpreter.smtpIsEnabled() == true)
			&& (dataInterpreter.getAllowPasswordRecovery()))
			{ return true; }
		else { return false; }
	}

	@Override
	public final boolean allowPersistent()
	{
		if (AuthProvider.isCookieLoginManager())
			{ return ServerAdmin.getServerDataInterpreter().getRememberMeCookieOnLogin(); }
		else { return false; }
	}

	@Override
	public final boolean allowIpBased()
	{
		if (AuthProvider.isCookieLoginManager())
			{ return ServerAdmin.getServerDataInterpreter().getIpBasedCookieOnLogin(); }
		else { return false; }
	}

	@Override
	public final boolean ipBased()
	{
		if (AuthProvider.isCookieLoginManager())
			{ return ServerAdmin.getServerDataInterpreter().getIpBasedCookieDefault(); }
		else { return false; }
	}
	
	@Override
	public final int defaultCookieDuration()
	{
		// Starts at zero, meaning no remembered cookie, and takes the remember-me duration only
		// when that option is on.
		long duration = 0;
		if (dataInterpreter.getRememberMeCookieOnLogin())
			{ duration = dataInterpreter.getRememberMeCookieDuration(); }
		// When IP-based cookies are offered and on by default, a negative marker replaces the
		// duration: -100 if nothing was remembered, else -2. E.g. remember-me off gives -100, and
		// remember-me on with a duration of 30 gives -2.
		if ((dataInterpreter.getIpBasedCookieOnLogin() == true)
			&& (dataInterpreter.getIpBasedCookieDefault() == true))
		{
			// negative markers: IP-based only, or IP-based and remembered
			if (duration == 0)
				{ duration = -100L; }
			else { duration = -2L; }
		}
		// Narrowed from long to int to match the interface's return type.
		return (int) duration;
	}
	
	@Override
	public final int defaultPersistentCookieDuration()
		{ return dataInterpreter.getRememberMeCookieDuration(); }
	
	@Override
	public final String getMessage()
		{ return dataInterpreter.getLoginMessage(); }
	
	@Override
	public final String getRejectionMessage()
		{ return dataInterpreter.getLoginRejection(); }
	
	@Override
	public final SelfRegistrationRules getSelfRegistrationRules(Context context)
		{ return SelfRegistrationRules_.getInstance((Context_) context); }
	
}
