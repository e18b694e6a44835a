/*
 * Writes the login message from the server settings, reached through the scope's context, to the
 * output by way of write_if_not_null. The tag's children are not evaluated.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Inserts the server's login message into the output.
 */
public class LoginMessage extends Tag {

  public LoginMessage(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    write_if_not_null(out, scope.getContext().getServer().getSettings().getLoginMessage());
  }
}
