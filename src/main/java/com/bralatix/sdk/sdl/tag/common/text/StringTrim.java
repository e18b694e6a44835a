/*
 * Tag transformation that writes the trimmed body text straight to the output writer through
 * StringWriteUtil.printTrimmed instead of returning a new string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;

/**
 * Trims excess whitespace
 */
public class StringTrim
  extends TransformingTag {

  public StringTrim(Configuration config) {
    super(config);
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    StringWriteUtil.printTrimmed(out, input);
  }
}
