/*
 * Tag that writes the configured remember-me cookie duration straight to the output as printed by
 * the writer.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginRememberMe;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public final class LoginRememberMe_ extends LoginRememberMe {

	public LoginRememberMe_(Configuration config) {
		super(config);
	}

	@Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		// Printed whichever login manager is active, unlike the condition tags above.
		out.print(ServerAdmin.getServerDataInterpreter().getRememberMeCookieDuration());
	}
	
}
