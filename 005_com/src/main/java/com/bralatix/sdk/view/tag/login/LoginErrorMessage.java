/*
 * Prints the login error message that the form parser derives from the current context's URL, or
 * prints nothing when the parser returns none.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

public final class LoginErrorMessage extends Tag {
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    Context ctx = scope.getContext();
    String urlhash = ctx.getUrl();
    FormattedMessage errorMsg = LoginFormParser.getErrorMessage(urlhash);
    // With no message the tag writes no output at all, so the page is left unchanged.
    if (errorMsg != null) {
      out.print(errorMsg);
    }
  }
}
