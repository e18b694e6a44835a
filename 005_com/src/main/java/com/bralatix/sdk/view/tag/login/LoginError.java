/*
 * A boolean tag that is true when the login form parser finds an error message for the current
 * context's URL.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.FormattedMessage;

public final class LoginError extends BooleanTag {
  @Override
  public final boolean isTrue(Scope scope) {
    String errorHash = scope.getContext().getUrl();
    FormattedMessage msg = LoginFormParser.getErrorMessage(errorHash);
    // Any non-null message counts as an error, whatever its text.
    return (msg != null) ? true : false;
  }
}
