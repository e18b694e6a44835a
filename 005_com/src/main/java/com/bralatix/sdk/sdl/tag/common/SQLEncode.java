/*
 * Writes its input to the output as a SQL string literal through JdbcUtil.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

public final class SQLEncode extends TransformingTag
{
  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String in)
  {
    JdbcUtil.printSqlStringLiteral(out, in);
  }
}
