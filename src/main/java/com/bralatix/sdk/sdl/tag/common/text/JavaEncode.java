/*
 * A transforming tag that writes its input as a Java string literal; JavaUtil.printStringLiteral
 * decides the quoting and escaping.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JavaUtil;

import java.io.PrintWriter;

public final class JavaEncode extends TransformingTag {
  public JavaEncode(Configuration config) {
    super(config);
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    JavaUtil.printStringLiteral(out, input);
  }
}
