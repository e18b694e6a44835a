/*
 * Offers password recovery only when an SMTP server is configured and the server setting allows
 * recovery.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginAllowPasswordRecovery;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.ServerAdmin;

public final class LoginAllowPasswordRecovery_ extends LoginAllowPasswordRecovery {

	public LoginAllowPasswordRecovery_(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
		String s = serverData.getSMTPserver();
		// Only null and the empty string count as unconfigured, so a whitespace-only value passes
		// this check.
		boolean smtp_configured = null != s && !s.equals("");
		return smtp_configured && serverData.getAllowPasswordRecovery();
	}
}
