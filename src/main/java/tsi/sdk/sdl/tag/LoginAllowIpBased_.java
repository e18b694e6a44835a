package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginAllowIpBased;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;

public final class LoginAllowIpBased_ extends LoginAllowIpBased {

   public LoginAllowIpBased_(Configuration config) { super(config); }

   /**
    * An implementation of the Tag interface. See base class Tag for description.
    */
   public final boolean isTrue(Scope scope) {
		// IP-based login is offered only with the cookie login manager and when the server data
		// allows it.
		if(AuthProvider.isCookieLoginManager()) {
			return ServerAdmin.getServerDataInterpreter().getIpBasedCookieOnLogin();
		}
		return false;
   }
}
