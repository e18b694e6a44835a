/*
 * Tag condition that reports whether login pages should allow remember-me, reading the server
 * setting only under the cookie login manager.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginAllowRememberMe;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;

public final class LoginAllowRememberMe_ extends LoginAllowRememberMe {

	public LoginAllowRememberMe_(Configuration config) {
		super(config);
	}

	@Override
    public final boolean isTrue(Scope scope) {
		if (AuthProvider.isCookieLoginManager()) {
			return ServerAdmin.getServerDataInterpreter().getRememberMeCookieOnLogin();
		} else {
			// Other login managers never offer remember-me, whatever the setting.
			return false;
		}
	}
}
