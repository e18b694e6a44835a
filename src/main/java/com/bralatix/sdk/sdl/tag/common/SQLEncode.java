/*
 * Prints the input supplied by TransformingTag as an SQL string literal, passing it to JdbcUtil's
 * literal printer, which writes straight to the output writer.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

/**
 * Tag that prints its input as an SQL string literal.
 */
public final class SQLEncode extends TransformingTag {

  public SQLEncode(Configuration c) {
    super(c);
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    JdbcUtil.printSqlStringLiteral(out, input);
  }

}
