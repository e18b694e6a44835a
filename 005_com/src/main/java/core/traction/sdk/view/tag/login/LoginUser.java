package core.traction.sdk.view.tag.login;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Print the user name given in the URL, or else the name of the current user.
 * </p>
 */
public final class LoginUser extends Tag {

    @Override
    public final void eval(Scope _scope, PrintWriter _out) throws IOException {
        CTractionUrl url = _scope.getContext().getUrl();
        // login_username takes precedence over username; the current user is used only when
        // neither is in the URL.
        String username = SimpleProperties.loadString(url, "login_username", SimpleProperties.loadString(url, "username"));
        if (username == null) {
            User user = _scope.getContext().getUser();
            if (user != null) {
                username = user.getName();
            }
        }
        // Nothing is printed for an anonymous request with no name in the URL.
        printIfNotEmpty(_out, username);
    }

}
