/*
 * Prints the toString form of the login error message that LoginFormParser extracts from the
 * request URL. When the parser finds none it prints nothing, which is the same test LoginError
 * uses to become true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Inserts the login error message into the output.
 */
public class LoginErrorMessage extends Tag {

  public LoginErrorMessage(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    FormattedMessage message = LoginFormParser.getErrorMessage(scope.getContext().getUrl());
    if (message != null) {
      out.print(message.toString());
    }
  }
}
