package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Determines if there is a login error in the URL.
 */
public class LoginError extends BooleanTag {

  public LoginError(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // Any error message decoded from the URL counts as a login error, whatever its content.
    if (LoginFormParser.getErrorMessage(scope.getContext().getUrl()) == null) {
      return false;
    }
    return true;
  }
}
