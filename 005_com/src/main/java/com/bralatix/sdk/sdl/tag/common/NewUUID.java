package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Generates a new UUID and renders the string value of that UUID. */
public final class NewUUID extends Tag
{
  /**
   * Invokes the {@link JdbcUtil#newIdString()} method to generate a UUID and then
   * prints the resulting string value to the template output writer.
   */
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    // Each evaluation prints a fresh id, so two uses in one template produce different values.
    out.print(JdbcUtil.newIdString());
  }
}
