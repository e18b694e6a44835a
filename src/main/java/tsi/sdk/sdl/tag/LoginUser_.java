/*
 * Prints a username for a login page, taken from the URL parameter "login_username", else
 * "username", else the context user's name.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginUser;

import java.io.IOException;
import java.io.PrintWriter;

public final class LoginUser_
	extends LoginUser {

	public LoginUser_(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		CTractionUrl url = scope.getContext().getUrl();
		String
			username = SimpleProperties.loadString(
				url, "login_username",
				SimpleProperties.loadString(url, "username", null)
			);
		// The user fallback applies only when neither URL parameter is present; if the user is
		// also null, nothing is written.
		if (username == null) {
			User user = scope.getContext().getUser();
			if (user != null) {
				username = user.getName();
			}
		}
		write_if_not_null(out, username);
	}
}
