package core.traction.sdk.view.tag.login;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a plain string with the current users name (even if not logged in) to be
 * used in the login prompt field.
 *
 */
public final class LoginUser extends Tag {

  /**
   * Construct with the given configuration.
   * 
   * @param configuration
   */
  public LoginUser(Configuration configuration) {
    super(configuration);
  }

  // (non-Javadoc)
  // @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
  @Override
  public final void eval(Scope scope, PrintWriter writer) throws IOException {
    CTractionUrl url = scope.getContext().getUrl();
    // login_username wins over username. The current user's name is used only when neither URL
    // parameter gives a value. For example, with username=abc and no login_username, abc is
    // printed.
    String name = SimpleProperties.loadString(url,
        "login_username", 
        SimpleProperties.loadString(url, "username"));
    if (name == null) {
      User user = scope.getContext().getUser();
      // With no parameter and no user, name stays null and is still handed to printIfNotEmpty.
      if (user != null) {
        name = user.getName();
      }
    } 
    
    printIfNotEmpty(writer, name);
  }


}
