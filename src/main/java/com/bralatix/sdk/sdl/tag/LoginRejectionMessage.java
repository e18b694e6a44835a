/*
 * Writes the login rejection message from the server settings, reached through the scope's
 * context, to the output by way of write_if_not_null. The tag's children are not evaluated here.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Inserts the server's login rejection message into the output.
 */
public class LoginRejectionMessage extends Tag {

  public LoginRejectionMessage(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    write_if_not_null(out, scope.getContext().getServer().getSettings().getLoginRejectionMessage());
  }
}
