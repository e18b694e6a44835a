package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a universally unique identifier and adds it to the output stream.
 */
public final class NewUUID extends Tag {

  public NewUUID(Configuration c) {
    super(c);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out)
      throws IOException {

    // The identifier is produced by the database utility, so it follows that utility's id format.
    out.print(JdbcUtil.newIdString());
    
  }

}
