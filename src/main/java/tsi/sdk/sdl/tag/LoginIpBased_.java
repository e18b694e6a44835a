/*
 * Tag condition giving the default for IP-based login cookies, taken from server data only when
 * the cookie login manager is active.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginIpBased;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;

public final class LoginIpBased_ extends LoginIpBased {

	public LoginIpBased_(Configuration config) {
		super(config);
	}

	@Override
    public final boolean isTrue(Scope scope) {
		if (AuthProvider.isCookieLoginManager()) {
			return ServerAdmin.getServerDataInterpreter().getIpBasedCookieDefault();
		} else {
			// Without cookie login the IP-based default is false.
			return false;
		}
	}
}
